package com.vellara.analysis.rules.xml;

import com.vellara.analysis.rules.RuleSpecification;
import com.vellara.analysis.rules.SpecificationProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The rules read from an analyser bundle's definitions.xml.
 */
public class XmlDefinitions implements SpecificationProvider {

    /**
     * Held as given; getRuleSpecifications returns this same list, not a copy.
     */
    private final List<RuleSpecification> rules;

    /**
     * Construct empty definitions.
     */
    public XmlDefinitions() {
        // With no rules, the configuration factory gives empty defaults and rejects every rule.
        this(new ArrayList<RuleSpecification>());
    }

    /**
     * @param rules the rules, in definition order
     */
    public XmlDefinitions(List<RuleSpecification> rules) {
        this.rules = rules;
    }

    @Override
    public Collection<RuleSpecification> getRuleSpecifications() {
        return rules;
    }
}

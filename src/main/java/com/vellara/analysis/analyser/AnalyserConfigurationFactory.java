package com.vellara.analysis.analyser;

import com.vellara.analysis.rules.RuleConfiguration;
import com.vellara.analysis.rules.RuleSpecification;
import com.vellara.analysis.rules.SpecificationProvider;
import com.vellara.tools.common.AnalysisException;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Builds analyser configurations from the rules that an analyser specifies.
 */
public class AnalyserConfigurationFactory {

    private final SpecificationProvider specification;

    /**
     * @param specification the analyser's rules
     */
    public AnalyserConfigurationFactory(SpecificationProvider specification) {
        this.specification = specification;
    }

    /**
     * @return every specified rule, enabled, in definition order
     */
    public Set<RuleConfiguration> getDefaultRules() {
        // LinkedHashSet keeps definition order, so the ids in the analyser arguments follow the
        // definitions.
        Set<RuleConfiguration> rules = new LinkedHashSet<RuleConfiguration>();
        for (RuleSpecification rule : specification.getRuleSpecifications()) {
            rules.add(new RuleConfiguration(rule.getId(), true));
        }
        return rules;
    }

    /**
     * Create a configuration of the given rules.
     *
     * @param rules the rule configurations
     * @return the configuration
     * @throws AnalysisException if a rule is not specified by the analyser
     */
    public AnalyserConfiguration createConfiguration(Set<RuleConfiguration> rules)
            throws AnalysisException {
        // Ids go into a set so each rule is looked up once instead of in a scan of the
        // specifications.
        Set<String> known = new HashSet<String>();
        for (RuleSpecification rule : specification.getRuleSpecifications()) {
            known.add(rule.getId());
        }
        // Every rule must be known, enabled or not; the first unknown id throws and no
        // configuration is made. An empty set passes and gives a configuration with no rules.
        for (RuleConfiguration rule : rules) {
            if (!known.contains(rule.getRuleId())) {
                throw new AnalysisException("Unknown rule: " + rule.getRuleId());
            }
        }
        // The set is passed on as given, not copied.
        return new AnalyserConfiguration(rules);
    }
}

package com.vellara.analysis.rules;

import java.util.Collection;

/**
 * Supplies the rules that an analyser can check.
 */
public interface SpecificationProvider {

    /**
     * @return the rule specifications, in definition order
     */
    Collection<RuleSpecification> getRuleSpecifications();
}

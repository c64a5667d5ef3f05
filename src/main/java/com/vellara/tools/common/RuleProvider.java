package com.vellara.tools.common;

import com.vellara.analysis.rules.RuleConfiguration;

import java.util.Set;

/**
 * Supplies the rules, enabled or disabled, for an analysis run in place of the defaults.
 */
public interface RuleProvider {

    /**
     * @return the rule configurations
     * @throws AnalysisException if the rules cannot be provided
     */
    Set<RuleConfiguration> getRules() throws AnalysisException;
}

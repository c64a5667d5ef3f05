package com.vellara.analysis.analyser;

import com.vellara.analysis.rules.RuleConfiguration;
import com.vellara.tools.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * The rules of one analyser run, and the arguments that pass them to the analyser.
 */
public class AnalyserConfiguration {

    /**
     * Held as given, not copied; later changes to the set show in getArguments.
     */
    private final Set<RuleConfiguration> rules;

    /**
     * @param rules the rule configurations, all of them specified by the analyser
     */
    public AnalyserConfiguration(Set<RuleConfiguration> rules) {
        this.rules = rules;
    }

    /**
     * @return the rule configurations
     */
    public Set<RuleConfiguration> getRuleConfigurations() {
        return rules;
    }

    /**
     * @return the analyser arguments: {@code --rules=} and the ids of the enabled rules
     */
    public List<String> getArguments() {
        // Disabled rules are left out and enabled ones keep the set's order: A enabled, B
        // disabled, C enabled gives "--rules=A,C". The result is always a single argument.
        List<String> enabled = new ArrayList<String>();
        for (RuleConfiguration rule : rules) {
            if (rule.isEnabled()) {
                enabled.add(rule.getRuleId());
            }
        }
        return Collections.singletonList("--rules=" + StringUtils.join(enabled, ','));
    }
}

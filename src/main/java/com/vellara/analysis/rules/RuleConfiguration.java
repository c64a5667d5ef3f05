package com.vellara.analysis.rules;

/**
 * Whether a rule is checked in a run.
 */
public class RuleConfiguration {

    /**
     * Immutable. equals and hashCode are not overridden, so two instances with the same id are
     * separate members of a set.
     */
    private final String ruleId;
    private final boolean enabled;

    /**
     * @param ruleId the rule id
     * @param enabled whether the rule is checked
     */
    public RuleConfiguration(String ruleId, boolean enabled) {
        this.ruleId = ruleId;
        this.enabled = enabled;
    }

    /**
     * @return the rule id
     */
    public String getRuleId() {
        return ruleId;
    }

    /**
     * @return whether the rule is checked
     */
    public boolean isEnabled() {
        return enabled;
    }
}

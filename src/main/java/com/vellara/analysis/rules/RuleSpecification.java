package com.vellara.analysis.rules;

/**
 * A rule that the analyser can check.
 */
public class RuleSpecification {

    /**
     * The same string appears as the type of this rule's findings.
     */
    private final String id;

    /**
     * @param id the rule id, the type of its findings
     */
    public RuleSpecification(String id) {
        this.id = id;
    }

    /**
     * @return the rule id, the type of its findings
     */
    public String getId() {
        return id;
    }
}

package com.vellara.tools.common;

import com.vellara.analysis.rules.SpecificationProvider;

/**
 * An engine that runs analyses.
 */
public abstract class AnalysisEngine {

    private final boolean available;

    /**
     * @param available whether the engine can run analyses
     */
    protected AnalysisEngine(boolean available) {
        // Fixed at construction and never changes afterwards.
        this.available = available;
    }

    /**
     * @return whether the engine can run analyses
     */
    public boolean isAvailable() {
        return available;
    }

    /**
     * @return the rules the engine checks
     */
    public abstract SpecificationProvider getRules();

    /**
     * Run an analysis.
     *
     * @param request the analysis request
     * @throws AnalysisException if the request is invalid or the analysis fails
     */
    public abstract void run(AnalysisRequest request) throws AnalysisException;
}

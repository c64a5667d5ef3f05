package com.vellara.model.io;

import com.vellara.model.finding.Finding;

/**
 * The rest of a chain of finding filters.
 */
public interface FilterChain {

    /**
     * Hand a finding on to the next filter.
     *
     * @param finding the finding
     */
    void visitFinding(Finding finding);
}

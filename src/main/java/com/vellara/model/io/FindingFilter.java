package com.vellara.model.io;

import com.vellara.model.finding.Finding;

/**
 * A step in a chain of finding filters.
 */
public interface FindingFilter {

    /**
     * Look at a finding; hand it on through the chain to keep it, or do not to drop it.
     *
     * @param finding the finding
     * @param chain the filters after this one
     */
    void visitFinding(Finding finding, FilterChain chain);
}

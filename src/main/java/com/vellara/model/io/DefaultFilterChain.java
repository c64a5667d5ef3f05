package com.vellara.model.io;

import com.vellara.model.finding.Finding;

import java.util.List;

/**
 * A chain over a list of filters, visited in order.
 */
public class DefaultFilterChain implements FilterChain {

    private final List<FindingFilter> filters;

    /**
     * @param filters the filters, first to last
     */
    public DefaultFilterChain(List<FindingFilter> filters) {
        this.filters = filters;
    }

    /**
     * Hand a finding to the first filter, with a chain of the rest.
     *
     * @param finding the finding
     */
    @Override
    public void visitFinding(Finding finding) {
        // End of the chain: nothing follows, so the finding goes no further.
        if (filters.isEmpty()) {
            return;
        }
        // Each step wraps a subList view, not a copy. With 3 filters, filter 0 gets a chain over
        // [1,2] and filter 2 gets an empty chain. A filter that does not call the chain stops the
        // rest.
        filters.get(0).visitFinding(finding,
                new DefaultFilterChain(filters.subList(1, filters.size())));
    }
}

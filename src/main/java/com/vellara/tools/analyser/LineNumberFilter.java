/*
 * Fills in source line numbers for the field and method locations of each finding through the
 * resolver, then always passes the finding on down the chain. Any other location kind keeps the
 * line it already had.
 */
package com.vellara.tools.analyser;

import com.vellara.model.finding.Finding;
import com.vellara.model.finding.JField;
import com.vellara.model.finding.JMethod;
import com.vellara.model.finding.Location;
import com.vellara.model.io.FilterChain;
import com.vellara.model.io.FindingFilter;
import com.vellara.tools.common.LineNumberResolver;

/**
 * Applies line number resolution
 */
class LineNumberFilter
            implements FindingFilter {

    private final LineNumberResolver resolver;

    public LineNumberFilter(LineNumberResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void visitFinding(Finding finding, FilterChain chain) {
        visitFinding(finding);
        chain.visitFinding(finding);
    }

    private void visitFinding(Finding finding) {
        for (Location loc : finding.getLocations()) {
            if (loc instanceof JField || loc instanceof JMethod) {
                loc.setLine( resolver.lookup( loc ) );
            }
        }
    }


}

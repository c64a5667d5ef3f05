/*
 * Builds the ordered filter chain that every finding from an analyser passes through. A rule
 * filter comes first, followed by optional line-number and comment-suppression filters, then the
 * request's own filters, and finally the given output filter. Each optional filter uses the
 * resolver supplied by the request, or falls back to a QDox-based one when source directories are
 * set. One lazily built QDox model is shared by both fallbacks. If there is neither a resolver nor
 * any source directories, that filter is left out of the chain.
 */
package com.vellara.tools.analyser;

import com.vellara.analysis.rules.RuleConfiguration;
import com.vellara.analysis.rules.RuleSpecification;
import com.vellara.analysis.rules.SpecificationProvider;
import com.vellara.model.finding.Finding;
import com.vellara.model.io.DefaultFilterChain;
import com.vellara.model.io.FilterChain;
import com.vellara.model.io.FindingFilter;
import com.vellara.tools.common.AnalysisException;
import com.vellara.tools.common.AnalysisRequest;
import com.vellara.tools.common.LineNumberResolver;
import com.vellara.tools.common.RuleProvider;
import com.vellara.tools.common.SourceResolver;
import com.vellara.tools.qdox.QDoxBuilder;
import com.vellara.tools.qdox.QDoxLineNumberResolver;
import com.vellara.tools.qdox.QDoxSourceResolver;
import com.vellara.tools.suppressions.CommentSuppressionFilter;
import com.thoughtworks.qdox.JavaDocBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Encapsulates the configuration of a filter chain for a given analysis request.
 */
class FilterChainBuilder {

    private Analyser analyser;
    private AnalysisRequest request;
    /**
     * Built on first use by qdox() and reused afterwards.
     */
    private JavaDocBuilder qdox;

    FilterChainBuilder(Analyser analyser, AnalysisRequest request) {
        this.analyser = analyser;
        this.request = request;
    }

    /**
     * Order matters: the rule filter drops unwanted findings before any lookup work, and the
     * output sees findings only after their lines are set and suppressions applied.
     */
    FilterChain filters(FindingFilter output) throws AnalysisException {
        List<FindingFilter> filters = new ArrayList<FindingFilter>();
        
        filters.add(ruleFilter());
        addIfNotNull(filters, lineNumberFilter());
        addIfNotNull(filters, suppressionFilter());
        filters.addAll(request.getFilters());
        filters.add(output);
        return new DefaultFilterChain(filters);
    }

    
    private <T> void addIfNotNull(List<T> list, T element) {
        if (element != null)
            list.add(element);
    }

    /**
     * Scans the source directories, classpath and library classpath once, so the line and
     * suppression fallbacks share a single parsed model.
     */
    private JavaDocBuilder qdox() {
        if (qdox == null) {
            qdox = new QDoxBuilder()
                        .addSources(request.getSourceDirs())
                        .addClasspath(request.getClasspath())
                        .addClasspath(request.getLibClasspath())
                        .build();
        }
        return qdox;
    }

    private FindingFilter suppressionFilter() {
        SourceResolver resolver = request.getSourceResolver();
        // A resolver from the request takes precedence; a QDox resolver is built only when none is
        // given and source directories exist.
        if (resolver == null && request.getSourceDirs() != null) {
            resolver = new QDoxSourceResolver( qdox() );
        }
        
        if (resolver == null) {
            return null;
        } else {
            return new CommentSuppressionFilter( resolver );
        }
    }

    private FindingFilter lineNumberFilter() {
        LineNumberResolver resolver = request.getLineResolver();
        if (resolver == null && request.getSourceDirs() != null) {
            resolver = new QDoxLineNumberResolver( qdox() );
        }
        
        if (resolver == null) {
            return null;
        } else {
            return new LineNumberFilter( resolver );
        }
    }

    /**
     * Rules from the request's provider take precedence over the analyser's own rules.
     */
    private RuleFilter ruleFilter() throws AnalysisException {
        RuleProvider ruleProvider = request.getRuleProvider();
        RuleFilter filter;
        if (ruleProvider != null) {
            filter = new RuleFilter( ruleProvider.getRules() );
        } else {
            filter = new RuleFilter( analyser.getRules() );
        }
        return filter;
    }
    
    
    /**
     * Passes a finding on only when its type equals a collected rule id; any other finding stops
     * here, so no later filter or the output ever sees it.
     */
    static class RuleFilter implements FindingFilter {
        private final List<String> ruleIds = new ArrayList<String>();
        
        /**
         * Keeps the id of every rule specification.
         */
        RuleFilter(SpecificationProvider rules) {
            for (RuleSpecification rule : rules.getRuleSpecifications()) {
                ruleIds.add( rule.getId() );
            }
        }
        
        /**
         * Keeps ids of enabled configurations only, so a disabled rule's findings are dropped.
         */
        RuleFilter(Collection<RuleConfiguration> rules) {
            for(RuleConfiguration c : rules) {
                if (c.isEnabled()) {
                    ruleIds.add( c.getRuleId() );
                }
            }
        }

        public void visitFinding(Finding finding, FilterChain chain) {
            if (ruleIds.contains(finding.getType())) {
                chain.visitFinding(finding);
            }
        }
    }

}

package com.vellara.tools.suppressions;

import com.vellara.model.finding.Finding;
import com.vellara.model.finding.Location;
import com.vellara.model.io.FilterChain;
import com.vellara.model.io.FindingFilter;
import com.vellara.tools.common.SourceResolver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Drops a finding when the source line of one of its locations, or the line above it, has a
 * {@code //} comment that contains {@code suppress TYPE}, TYPE being the finding's type.
 */
public class CommentSuppressionFilter implements FindingFilter {

    private final SourceResolver resolver;
    /**
     * Lines of each source, keyed by URL text. Each source is read once and kept as long as the
     * filter lives, with no eviction and no locking.
     */
    private final Map<String, List<String>> sources = new HashMap<String, List<String>>();

    /**
     * @param resolver finds the source files of locations
     */
    public CommentSuppressionFilter(SourceResolver resolver) {
        this.resolver = resolver;
    }

    @Override
    public void visitFinding(Finding finding, FilterChain chain) {
        for (Location location : finding.getLocations()) {
            // A line of 0 or less means the line is unknown, so no source is read for it. One
            // suppressed location drops the whole finding.
            if (location.getLine() > 0 && isSuppressed(location, finding.getType())) {
                return;
            }
        }
        chain.visitFinding(finding);
    }

    private boolean isSuppressed(Location location, String type) {
        URL source = resolver.getSource(location);
        if (source == null) {
            return false;
        }
        List<String> lines = lines(source);
        int index = location.getLine() - 1;
        return suppresses(lines, index, type) || suppresses(lines, index - 1, type);
    }

    private static boolean suppresses(List<String> lines, int index, String type) {
        if (index < 0 || index >= lines.size()) {
            return false;
        }
        String line = lines.get(index);
        int comment = line.indexOf("//");
        // Only text after the first // counts, and the match is a plain substring, so a comment
        // with "suppress FOO_BAR" also suppresses type FOO.
        return comment >= 0 && line.indexOf("suppress " + type, comment) >= 0;
    }

    private List<String> lines(URL source) {
        List<String> lines = sources.get(source.toString());
        if (lines == null) {
            lines = new ArrayList<String>();
            try {
                // Decoded with the platform's default charset.
                BufferedReader reader = new BufferedReader(new InputStreamReader(source.openStream()));
                try {
                    String line;
                    while ((line = reader.readLine()) != null) {
                        lines.add(line);
                    }
                } finally {
                    reader.close();
                }
            } catch (IOException ex) {
                // A failure to read is unchecked and escapes from visitFinding.
                throw new IllegalStateException("Could not read " + source, ex);
            }
            sources.put(source.toString(), lines);
        }
        return lines;
    }
}

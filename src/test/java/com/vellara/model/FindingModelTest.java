package com.vellara.model;

import com.vellara.model.finding.Finding;
import com.vellara.model.finding.JField;
import com.vellara.model.finding.JMethod;
import com.vellara.model.finding.Location;
import com.vellara.model.io.DefaultFilterChain;
import com.vellara.model.io.FilterChain;
import com.vellara.model.io.FindingFilter;
import com.vellara.model.xml.FindingXmlReader;
import com.vellara.model.xml.FindingXmlWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * The findings format read back as written, and the filter chain's order and dropping.
 */
public class FindingModelTest {

    @Test
    public void findingsAreReadBackAsWritten() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        FindingXmlWriter writer = new FindingXmlWriter(out);
        writer.visitBegin();
        // A chain with no filters, so the writer's passing a finding on ends there.
        FilterChain end = new DefaultFilterChain(new ArrayList<FindingFilter>());
        writer.visitFinding(new Finding("NON_FINAL_FIELD",
                Arrays.<Location>asList(new JField("p.A$B", "n", 8))), end);
        writer.visitFinding(new Finding("SYNCHRONIZED_METHOD",
                Arrays.<Location>asList(new JMethod("p.A", "<add>", 0))), end);
        writer.visitEnd();

        assertEquals(Arrays.asList("NON_FINAL_FIELD JField p.A$B.n:8",
                "SYNCHRONIZED_METHOD JMethod p.A.<add>:0"), read(out.toByteArray()));
        assertEquals(Arrays.asList("NON_FINAL_FIELD JField p.A.n:0"), read(("<findings><finding "
                + "type=\"NON_FINAL_FIELD\"><field class=\"p.A\" name=\"n\"/></finding></findings>")
                .getBytes("UTF-8")));
    }

    @Test
    public void chainVisitsFiltersInOrderUntilOneDrops() {
        final List<String> visits = new ArrayList<String>();
        List<FindingFilter> filters = new ArrayList<FindingFilter>();
        // The filter named drop does not pass the finding on, so the one named never must not be
        // visited.
        for (final String name : new String[] {"first", "second", "drop", "never"}) {
            filters.add(new FindingFilter() {
                @Override
                public void visitFinding(Finding finding, FilterChain chain) {
                    visits.add(name);
                    if (!name.equals("drop")) {
                        chain.visitFinding(finding);
                    }
                }
            });
        }
        new DefaultFilterChain(filters).visitFinding(new Finding("X", new ArrayList<Location>()));
        assertEquals(Arrays.asList("first", "second", "drop"), visits);
    }

    /**
     * Renders each finding as "type kind class.member:line", using only its first location.
     */
    private static List<String> read(byte[] document) throws Exception {
        final List<String> findings = new ArrayList<String>();
        new FindingXmlReader(new ByteArrayInputStream(document)).accept(new FilterChain() {
            @Override
            public void visitFinding(Finding finding) {
                Location location = finding.getLocations().get(0);
                String name = location instanceof JField ? ((JField) location).getName()
                        : ((JMethod) location).getName();
                findings.add(finding.getType() + " " + location.getClass().getSimpleName() + " "
                        + location.getClassName() + "." + name + ":" + location.getLine());
            }
        });
        return findings;
    }
}

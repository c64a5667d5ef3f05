package com.vellara.analysis.analyser;

import com.vellara.analysis.rules.RuleSpecification;
import com.vellara.analysis.rules.xml.XmlDefinitions;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the rule definitions of an analyser bundle.
 */
public final class DefinitionLoader {

    /**
     * Only the static method is used; no instances are made.
     */
    private DefinitionLoader() {
    }

    /**
     * Read a definitions document: {@code <definitions><rule id="..."/>...</definitions>}.
     *
     * @param in the document
     * @return the rules it defines, in document order
     * @throws IOException if the document cannot be read or is malformed
     */
    public static XmlDefinitions loadDefinitions(InputStream in) throws IOException {
        try {
            // Finds rule elements at any depth, in document order, not only the direct children of
            // definitions.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in)
                    .getElementsByTagName("rule");
            List<RuleSpecification> rules = new ArrayList<RuleSpecification>();
            for (int i = 0; i < nodes.getLength(); i++) {
                // A DOM element with no id attribute returns an empty string, not null, so such a
                // rule gets an empty id.
                rules.add(new RuleSpecification(((Element) nodes.item(i)).getAttribute("id")));
            }
            return new XmlDefinitions(rules);
        } catch (SAXException ex) {
            // Both parser failures become IOException, so callers handle one type; the cause is
            // kept.
            throw new IOException("Malformed rule definitions", ex);
        } catch (ParserConfigurationException ex) {
            throw new IOException("No XML parser for rule definitions", ex);
        }
    }
}

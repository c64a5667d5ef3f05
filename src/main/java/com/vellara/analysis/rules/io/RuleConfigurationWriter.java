package com.vellara.analysis.rules.io;

import com.vellara.analysis.rules.RuleConfiguration;

import java.io.IOException;
import java.io.Writer;
import java.util.Set;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes rule configurations as a configuration document.
 */
public class RuleConfigurationWriter {

    /**
     * Write the configuration document.
     *
     * @param rules the rule configurations
     * @param out the target; it is flushed, not closed
     * @throws IOException if writing fails
     */
    public void writeConfiguration(Set<RuleConfiguration> rules, Writer out) throws IOException {
        try {
            XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
            writer.writeStartDocument();
            // The stream writer adds no line breaks, so the newlines and two-space indents are
            // written by hand.
            writer.writeCharacters("\n");
            writer.writeStartElement("configuration");
            for (RuleConfiguration rule : rules) {
                writer.writeCharacters("\n  ");
                // Attributes must follow the start tag directly. The output is, for example, <rule
                // id="A" enabled="true"/>.
                writer.writeEmptyElement("rule");
                writer.writeAttribute("id", rule.getRuleId());
                // Written as "true" or "false".
                writer.writeAttribute("enabled", String.valueOf(rule.isEnabled()));
            }
            writer.writeCharacters("\n");
            writer.writeEndElement();
            writer.writeEndDocument();
            // Only flushed, because the caller owns out and closes it.
            writer.flush();
        } catch (XMLStreamException ex) {
            throw new IOException("Could not write rule configuration", ex);
        }
    }
}

/*
 * Writes findings as a UTF-8 XML document while passing each on to the rest of the filter chain.
 * Calls must come in order: visitBegin once to open the findings root, visitFinding for each
 * finding, then visitEnd once to close the root and flush; the stream itself is left open. StAX
 * failures are rethrown unchecked because the filter interface declares no checked exceptions.
 */
package com.vellara.model.xml;

import com.vellara.model.finding.Finding;
import com.vellara.model.finding.JField;
import com.vellara.model.finding.JMethod;
import com.vellara.model.finding.Location;
import com.vellara.model.io.FilterChain;
import com.vellara.model.io.FindingFilter;

import java.io.OutputStream;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes the findings that reach it as a findings document in UTF-8, and hands them on.
 */
public class FindingXmlWriter implements FindingFilter {

    private final XMLStreamWriter writer;

    /**
     * @param out the target of the document
     */
    public FindingXmlWriter(OutputStream out) {
        try {
            writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
        } catch (XMLStreamException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Start the document.
     */
    public void visitBegin() {
        try {
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeCharacters("\n");
            writer.writeStartElement("findings");
            writer.writeCharacters("\n");
        } catch (XMLStreamException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Write a finding, then hand it on.
     *
     * @param finding the finding
     * @param chain the filters after this one
     */
    @Override
    public void visitFinding(Finding finding, FilterChain chain) {
        // The finding is written before it is handed on, so the document holds every finding that
        // reaches this filter, including any that later filters drop.
        try {
            writer.writeStartElement("finding");
            writer.writeAttribute("type", finding.getType());
            for (Location location : finding.getLocations()) {
                writeLocation(location);
            }
            writer.writeEndElement();
            writer.writeCharacters("\n");
        } catch (XMLStreamException ex) {
            throw new IllegalStateException(ex);
        }
        chain.visitFinding(finding);
    }

    /**
     * Any location that is not a JField is written as a method and cast to JMethod. Attributes
     * follow the empty element directly, as StAX requires, before any other output.
     */
    private void writeLocation(Location location) throws XMLStreamException {
        if (location instanceof JField) {
            writer.writeEmptyElement("field");
            writer.writeAttribute("class", location.getClassName());
            writer.writeAttribute("name", ((JField) location).getName());
        } else {
            writer.writeEmptyElement("method");
            writer.writeAttribute("class", location.getClassName());
            writer.writeAttribute("name", ((JMethod) location).getName());
        }
        // The line is always written, 0 when it is unknown.
        writer.writeAttribute("line", String.valueOf(location.getLine()));
    }

    /**
     * End the document and flush it to the stream.
     */
    public void visitEnd() {
        try {
            // Closes the findings root opened by visitBegin.
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
        } catch (XMLStreamException ex) {
            throw new IllegalStateException(ex);
        }
    }
}

/*
 * Streams a findings document with StAX and rebuilds each finding element into a Finding of its
 * type and its field and method locations. The finding being read is held in two locals that each
 * finding start resets. Each finding goes to the chain as soon as its end tag is read, so filters
 * see findings one at a time, in document order.
 */
package com.vellara.model.xml;

import com.vellara.model.finding.Finding;
import com.vellara.model.finding.JField;
import com.vellara.model.finding.JMethod;
import com.vellara.model.finding.Location;
import com.vellara.model.io.FilterChain;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Reads a findings document and visits each finding as it is read.
 */
public class FindingXmlReader {

    private final InputStream in;

    /**
     * @param in the findings document
     */
    public FindingXmlReader(InputStream in) {
        this.in = in;
    }

    /**
     * Read the whole document, handing each finding to the chain.
     *
     * @param chain the receiver of the findings
     * @throws XMLStreamException if the document is malformed
     */
    public void accept(FilterChain chain) throws XMLStreamException {
        XMLStreamReader reader = XMLInputFactory.newInstance().createXMLStreamReader(in);
        // Type and locations of the finding being read; they are replaced, not cleared, at each
        // finding start, so one finding's locations never carry into the next.
        String type = null;
        List<Location> locations = null;
        while (reader.hasNext()) {
            int event = reader.next();
            // Elements other than finding, field and method, such as the root findings element,
            // are skipped.
            if (event == XMLStreamReader.START_ELEMENT) {
                String element = reader.getLocalName();
                if (element.equals("finding")) {
                    type = reader.getAttributeValue(null, "type");
                    locations = new ArrayList<Location>();
                } else if (element.equals("field")) {
                    locations.add(new JField(reader.getAttributeValue(null, "class"),
                            reader.getAttributeValue(null, "name"), line(reader)));
                } else if (element.equals("method")) {
                    locations.add(new JMethod(reader.getAttributeValue(null, "class"),
                            reader.getAttributeValue(null, "name"), line(reader)));
                }
            } else if (event == XMLStreamReader.END_ELEMENT
                    && reader.getLocalName().equals("finding")) {
                chain.visitFinding(new Finding(type, locations));
            }
        }
        reader.close();
    }

    private static int line(XMLStreamReader reader) {
        String line = reader.getAttributeValue(null, "line");
        // A missing line attribute becomes 0, the value for an unknown line; a value that is not
        // an integer throws NumberFormatException.
        return line == null ? 0 : Integer.parseInt(line);
    }
}

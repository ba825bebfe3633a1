package prirotor.server.impl;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the reply as an XML document: elements and arrays become elements, named values become
 * child elements holding the text (or attributes, with writeAttribute before any content). With
 * whitespace on, every element starts on a line of its own, indented by depth.
 */
public final class XmlResponseWriter extends ResponseWriter.Buffered {

    private final boolean whitespace;

    /** Names of the open elements, outermost first. */
    private final ArrayList<String> open = new ArrayList<>();

    /** For each open element, whether it has child elements (its end tag then goes on a new line). */
    private final ArrayList<Boolean> nested = new ArrayList<>();

    /** The start tag of the innermost element still takes attributes: its '>' is not written. */
    private boolean tagOpen;

    public XmlResponseWriter(HttpServletResponse response, String encoding, boolean whitespace) {
        super(response, encoding, "text/xml");
        this.whitespace = whitespace;
    }

    @Override
    protected final String text() {
        // The declaration is joined on only here and never written into out, so out is still empty
        // at the first element and newLine adds no break before it.
        return "<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>" + (whitespace ? "\n" : "") + super.text();
    }

    private void closeTag() {
        if (tagOpen) {
            out.append('>');
            tagOpen = false;
        }
    }

    private void newLine(int depth) {
        if (whitespace && out.length() > 0) {
            out.append('\n');
            for (int i = 0; i < depth; i++) {
                out.append("  ");
            }
        }
    }

    private void escape(String s) {
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '&': out.append("&amp;"); break;
                case '<': out.append("&lt;"); break;
                case '>': out.append("&gt;"); break;
                // Attribute values are written between double quotes, so '"' has to be escaped as
                // well.
                case '"': out.append("&quot;"); break;
                default: out.append(c);
            }
        }
    }

    @Override
    public final void startElement(String name) {
        closeTag();
        // The parent now has a child element, so its end tag will go on a line of its own.
        if (!nested.isEmpty()) {
            nested.set(nested.size() - 1, Boolean.TRUE);
        }
        newLine(open.size());
        out.append('<').append(name);
        open.add(name);
        nested.add(Boolean.FALSE);
        tagOpen = true;
    }

    @Override
    public final void endElement() {
        final String name = open.remove(open.size() - 1);
        final boolean hadChildren = nested.remove(nested.size() - 1).booleanValue();
        // Nothing followed the start tag, so the element closes itself: writeElement("code", "")
        // gives <code/>.
        if (tagOpen) {
            out.append("/>");
            tagOpen = false;
        } else {
            if (hadChildren) {
                newLine(open.size());
            }
            out.append("</").append(name).append('>');
        }
    }

    @Override
    public final void writeAttribute(String name, String value) {
        if (name == null || name.isEmpty()) {
            writeText(value);
        } else if (tagOpen) {
            out.append(' ').append(name).append("=\"");
            escape(value == null ? "" : value);
            out.append('"');
        } else {
            // Content already follows the start tag, so the named value becomes a child element
            // instead of an attribute.
            writeElement(name, value);
        }
    }

    /** An attribute of the element just begun (GeocodeConnector reads a location's values as attributes). */
    @Override
    public final void addString(String name, String value) {
        writeAttribute(name, value);
    }

    @Override
    public final void addNumber(String name, String value) {
        writeAttribute(name, value);
    }

    @Override
    public final void writeElement(String name, String text) {
        startElement(name);
        if (text != null && text.length() > 0) {
            writeText(text);
        }
        endElement();
    }

    @Override
    public final void writeText(String text) {
        closeTag();
        escape(text == null ? "" : text);
    }

    @Override
    public final void endDocument() {
        while (!open.isEmpty()) {
            endElement();
        }
    }

    /** &lt;error&gt;&lt;code&gt;...&lt;/code&gt;&lt;message&gt;...&lt;/message&gt;&lt;/error&gt; */
    @Override
    public final void writeNumber(String code, String message, int status) throws IOException {
        // An error replaces the reply. The element stacks and any pending '>' are cleared along
        // with the buffer, so the error element starts at depth 0 and no end tag of the dropped
        // reply is written.
        reset();
        open.clear();
        nested.clear();
        tagOpen = false;
        response.setStatus(status);
        startElement("error");
        writeElement("code", code);
        writeElement("message", message);
        close();
    }
}

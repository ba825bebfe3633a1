package prirotor.server.impl;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the reply as one JSON object. An object begun at the top is that object itself (its name
 * is left out); anything else written at the top goes into an unnamed root object. Members of an
 * array are written without their names. An element whose first member has no name becomes an
 * array.
 */
public class JsonResponseWriter extends ResponseWriter.Buffered {

    private static final int OBJECT = 0;
    private static final int ARRAY = 1;
    /** Begun with startElement, nothing in it yet: '{' or '[' is decided by the first member. */
    private static final int UNDECIDED = 2;

    /** Kind and member count of each open container, outermost first. */
    private final ArrayList<int[]> open = new ArrayList<>();

    public JsonResponseWriter(HttpServletResponse response, String encoding) {
        this(response, encoding, "application/json");
    }

    protected JsonResponseWriter(HttpServletResponse response, String encoding, String contentType) {
        super(response, encoding, contentType);
    }

    /** Writes the separator and, inside an object, the name of the next member. */
    private void member(String name) {
        // A member written at the top with nothing open goes into an unnamed root object.
        if (open.isEmpty()) {
            out.append('{');
            open.add(new int[] {OBJECT, 0});
        }
        final int[] container = open.get(open.size() - 1);
        if (container[0] == UNDECIDED) {
            // The first member's name decides the kind: a null or empty name makes an array,
            // anything else an object.
            container[0] = name == null || name.isEmpty() ? ARRAY : OBJECT;
            out.append(container[0] == ARRAY ? '[' : '{');
        }
        // The count is tested before it is incremented, so a comma comes before every member
        // except the first.
        if (container[1]++ > 0) {
            out.append(',');
        }
        // Names are written only inside objects, which is why array members lose theirs.
        if (container[0] == OBJECT) {
            quote(name == null ? "" : name);
            out.append(':');
        }
    }

    private void quote(String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            switch (c) {
                case '"': out.append("\\\""); break;
                case '\\': out.append("\\\\"); break;
                case '\n': out.append("\\n"); break;
                case '\r': out.append("\\r"); break;
                case '\t': out.append("\\t"); break;
                case '\b': out.append("\\b"); break;
                case '\f': out.append("\\f"); break;
                default:
                    if (c < 0x20) {
                        out.append(String.format("\\u%04x", (int) c));
                    } else {
                        out.append(c);
                    }
            }
        }
        out.append('"');
    }

    private void string(String name, String value) {
        member(name);
        if (value == null) {
            out.append("null");
        } else {
            quote(value);
        }
    }

    @Override
    public final void startElement(String name) {
        // An element begun at the top is the root object itself, and its name is dropped.
        if (open.isEmpty()) {
            out.append('{');
            open.add(new int[] {OBJECT, 0});
        } else {
            member(name);
            open.add(new int[] {UNDECIDED, 0});
        }
    }

    @Override
    public final void beginArray(String name) {
        member(name);
        out.append('[');
        open.add(new int[] {ARRAY, 0});
    }

    @Override
    public final void endElement() {
        final int[] container = open.remove(open.size() - 1);
        // An element that received no members closes as "{}".
        out.append(container[0] == UNDECIDED ? "{}" : container[0] == ARRAY ? "]" : "}");
    }

    @Override
    public final void writeAttribute(String name, String value) {
        string(name, value);
    }

    @Override
    public final void writeElement(String name, String text) {
        string(name, text);
    }

    @Override
    public final void writeText(String text) {
        string(null, text);
    }

    @Override
    public final void writeNumber(String name, String value) {
        writeRawProperty(name, value);
    }

    @Override
    public final void writeRawProperty(String name, String value) {
        member(name);
        // The value goes out unquoted, so the caller must pass valid JSON text.
        out.append(value == null ? "null" : value);
    }

    /** With nothing written the document is "{}". */
    @Override
    public final void endDocument() {
        // When nothing was written at all, the document is "{}".
        if (open.isEmpty() && out.length() == 0) {
            out.append("{}");
        }
        while (!open.isEmpty()) {
            endElement();
        }
    }

    /** {"error":{"code":...,"message":...}} */
    @Override
    public final void writeNumber(String code, String message, int status) throws IOException {
        // Buffered output and the container stack are both discarded, so the error replaces any
        // partial reply.
        reset();
        open.clear();
        response.setStatus(status);
        // This first call opens the root, whose name is dropped; the second opens the "error"
        // member inside it.
        startElement("error");
        startElement("error");
        writeElement("code", code);
        writeElement("message", message);
        close();
    }
}

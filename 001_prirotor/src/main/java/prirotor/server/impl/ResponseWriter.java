package prirotor.server.impl;

import java.io.IOException;
import java.io.OutputStream;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes a structured reply (JSON, JSONP, XML or plain text, see ServerUtil.createOutput) as a
 * tree of named elements: objects, arrays and named values. The names of the members that mean the
 * same thing differ from caller to caller; the default methods map them onto one another and onto
 * the element model that every writer implements. Arrays and numbers only differ from objects and
 * strings in JSON, where JsonResponseWriter overrides them.
 */
public interface ResponseWriter {

    /** Begins a named element (a JSON object, an XML element). */
    void startElement(String name);

    /** Ends the innermost open element or array. */
    void endElement();

    /**
     * A named text value; in XML an attribute while the current element has no content yet. An
     * empty name gives an unnamed value.
     */
    void writeAttribute(String name, String value);

    /** A named text value; in XML a child element holding the text. */
    void writeElement(String name, String text);

    /** Text without a name: XML character data, an unnamed string in JSON, a line in text. */
    void writeText(String text);

    /** Ends every open element, completing the document. */
    void endDocument();

    /** Completes the document and sends it. Nothing reaches the response before this. */
    void close() throws IOException;

    /**
     * Replaces whatever was written with an error report carrying the code and message, sets the
     * HTTP status and sends it. This is the name ResponseFormatter and RouteServlet call;
     * writeError is the same.
     */
    void writeNumber(String code, String message, int status) throws IOException;

    /**
     * The int selects the overload: writeNumber with a status writes an error report, while
     * writeNumber with two strings writes a value.
     */
    default void writeError(String code, String message, int status) throws IOException {
        writeNumber(code, message, status);
    }

    /**
     * startObject, startEntry, beginElement and beginRoot all go through beginObject, so a writer
     * overriding it changes all of them. Arrays bypass it.
     */
    default void beginObject(String name) {
        startElement(name);
    }

    default void startObject(String name) {
        beginObject(name);
    }

    default void startEntry(String name) {
        beginObject(name);
    }

    default void beginElement(String name) {
        beginObject(name);
    }

    /** The root of the document; in JSON the outermost object, whose name is left out. */
    default void beginRoot(String name) {
        beginObject(name);
    }

    /**
     * endEntry and endRoot go through endObject, which ends at endElement, as arrays do.
     */
    default void endObject() {
        endElement();
    }

    default void endEntry() {
        endObject();
    }

    default void endRoot() {
        endObject();
    }

    /** Begins a list; in JSON an array, whose members' names are left out. */
    default void beginArray(String name) {
        startElement(name);
    }

    default void startList(String name) {
        beginArray(name);
    }

    default void beginGroup(String name) {
        beginArray(name);
    }

    default void endArray() {
        endElement();
    }

    default void endList() {
        endArray();
    }

    default void endGroup() {
        endArray();
    }

    /**
     * writeProperty, writeField and addString all go through writeString.
     */
    default void writeString(String name, String value) {
        writeElement(name, value);
    }

    default void writeProperty(String name, String value) {
        writeString(name, value);
    }

    default void writeField(String name, String value) {
        writeString(name, value);
    }

    default void addString(String name, String value) {
        writeString(name, value);
    }

    /** A number given as its text; unquoted in JSON. */
    default void writeNumber(String name, String value) {
        writeElement(name, value);
    }

    default void addNumber(String name, String value) {
        writeNumber(name, value);
    }

    /**
     * writeValue goes through writeNumber, so it is written like a number.
     */
    default void writeValue(String name, String value) {
        writeNumber(name, value);
    }

    /** A value written as it is, unquoted in JSON (a number, true, false or null). */
    default void writeRawProperty(String name, String value) {
        // Goes straight to writeElement rather than through writeNumber, so only a writer
        // overriding this method itself writes the value unquoted.
        writeElement(name, value);
    }

    default void finish() throws IOException {
        close();
    }

    /** Sends what was written; with nothing written, an empty document. */
    default void write() throws IOException {
        // finish and write both just close, so after one of them the other does nothing in
        // Buffered.
        close();
    }

    /**
     * The part the writers share: the document is kept in memory and sent in one piece on close,
     * so a writer that is dropped unfinished leaves the response untouched.
     */
    abstract class Buffered implements ResponseWriter {
        protected final HttpServletResponse response;

        protected final String encoding;

        private final String contentType;

        protected final StringBuilder out = new StringBuilder();

        private boolean closed;

        protected Buffered(HttpServletResponse response, String encoding, String contentType) {
            this.response = response;
            this.encoding = encoding;
            this.contentType = contentType;
        }

        /** The text sent on close. */
        protected String text() {
            return out.toString();
        }

        /** Forgets everything written so far. */
        protected void reset() {
            // Clears only the text; the closed state is kept.
            out.setLength(0);
        }

        @Override
        public final void close() throws IOException {
            if (closed) {
                return;
            }
            // Marked closed before anything can fail, so a second close never sends the document
            // twice, even after an exception below.
            closed = true;
            endDocument();
            // The same encoding names the charset and encodes the bytes, so header and body agree.
            // An unknown encoding name makes getBytes throw UnsupportedEncodingException.
            response.setContentType(contentType + "; charset=" + encoding);
            final OutputStream stream = response.getOutputStream();
            stream.write(text().getBytes(encoding));
            stream.close();
        }
    }
}

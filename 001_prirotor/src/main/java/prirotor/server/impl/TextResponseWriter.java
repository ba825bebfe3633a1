package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the reply as plain text: each value on a line of its own, in the order written, without
 * names; elements and arrays leave no trace. An error is the line "!ERROR!" followed by the code
 * and the message, as ServerUtil.writeError writes it.
 */
public final class TextResponseWriter extends ResponseWriter.Buffered {

    public TextResponseWriter(HttpServletResponse response, String encoding) {
        super(response, encoding, "text/plain");
    }

    @Override
    public final void startElement(String name) {
    }

    @Override
    public final void endElement() {
    }

    @Override
    public final void writeAttribute(String name, String value) {
        // The attribute's name is dropped and its value goes on a line of its own.
        writeText(value);
    }

    @Override
    public final void writeElement(String name, String text) {
        writeText(text);
    }

    @Override
    public final void writeText(String text) {
        // A value that itself holds line breaks spans several lines of the reply.
        out.append(text).append('\n');
    }

    @Override
    public final void endDocument() {
    }

    @Override
    public final void writeNumber(String code, String message, int status) throws IOException {
        reset();
        response.setStatus(status);
        // An error reply is three lines: !ERROR!, the code and the message.
        writeText("!ERROR!");
        writeText(code);
        writeText(message);
        close();
    }
}

package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStreamReader;

public final class LineReader {

    private final InputStreamReader reader;
    private char[] buffer;
    private int readCount = 0;
    private boolean eof = false;

    /**
     * Constructs an instance of this class.
     *
     * @param reader a character reader
     */
    public LineReader(InputStreamReader reader) {
        this.reader = reader;
    }

    /**
     * Accepts "\r", "\n" and "\r\n" as line ends; at end of stream it returns the partial last
     * line, and null once no character is left.
     */
    public final String readLine() throws IOException {
        if (eof) { return null; }
        String result = new String();
        if (buffer == null) { buffer = new char[1]; }

        if (readCount != 1) { readCount = reader.read(buffer, 0, 1); }
        if (readCount == -1) { eof = true; return null; }

        while (buffer[0] != '\r' && buffer[0] != '\n' && readCount != -1) {
            if (readCount == 1) { result += buffer[0]; }
            readCount = reader.read(buffer, 0, 1);
        }

        readCount = 0;
        // After a lone '\r' one character is read ahead; if it is not '\n' it stays in the buffer
        // and its read count is kept.
        if (buffer[0] == '\r') {
            readCount = reader.read(buffer, 0, 1);
            if (readCount == -1) { eof = true; }
            if (buffer[0] == '\n') { readCount = 0; }
        }

        return result;
    }

}

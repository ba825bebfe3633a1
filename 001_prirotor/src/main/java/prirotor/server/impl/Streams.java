package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A set of static methods to make InputStream more useful.
 */
public final class Streams {

    /**
     * An {@link OutputStream} that discards everything written to it.
     */
    public static final OutputStream NULL_STREAM = new OutputStream() {
        @Override
        public final void write(int b) throws IOException { }
    };

    /**
     * Reads the remainder of the <code>stream</code> and returns the resulting byte array.
     *
     * @param stream the stream to be fully read
     * @return the contents of <code>stream</code>
     * @throws IOException if an I/O error occurs
     */
    public static byte[] readAll(final InputStream stream) throws IOException {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(stream, out);
        return out.toByteArray();
    }

    /**
     * Reads <i>length</i> number of bytes and returns them as a new <code>byte[]</code> value.
     *
     * @param stream the stream to read the bytes from
     * @param length the number of bytes to read from <code>stream</code>
     * @return a newly created <code>byte[]</code> containing the bytes read from the stream
     * @throws IOException if an IO error occurs
     */
    public static byte[] readBytes(final InputStream stream, final int length)
            throws IOException {
        final byte[] bytes = new byte[length];
        readFully(stream, bytes);
        return bytes;
    }

    /**
     * Reads exactly <code>dest.length</code> bytes from <code>stream</code> and stores them in
     * <code>dest</code>.
     *
     * @param stream the stream to read from
     * @param dest the byte array to receive the copied bytes
     */
    public static void readFully(final InputStream stream, final byte[] dest)
            throws IOException {
        readFullyInto(stream, dest, 0, dest.length);
    }

    /**
     * Reads exactly <i>length</i> bytes from <code>stream</code>, and stores them in
     * <code>dest</code>.
     *
     * @param stream the stream to read from
     * @param dest the byte array to receive the copied bytes
     * @param offset the index into which the first read byte will be stored in <code>dest</code>
     * @param length the number of bytes to copy into <code>dest</code>
     * @throws IOException if the stream ends before <code>length</code> bytes have been read
     */
    public static void readFullyInto(final InputStream stream, final byte[] dest,
            final int offset, final int length) throws IOException {
        // Reading zero bytes does no looping and does not fail.
        int bytesRead = stream.read(dest, offset, length);
        if (bytesRead == -1) {
            throw new IOException("Premature end of stream.");
        }

        int bytesRemaining = length - bytesRead;
        int destOffset = offset + bytesRead;
        // A read may return fewer bytes than asked, so this loops until length bytes have arrived;
        // early end of stream throws and leaves dest partly filled.
        while (bytesRemaining > 0) {
            bytesRead = stream.read(dest, destOffset, bytesRemaining);
            if (bytesRead == -1) {
                throw new IOException("Premature end of stream.");
            }
            bytesRemaining -= bytesRead;
            destOffset += bytesRead;
        }
    }

    /**
     * Reads bytes from <code>in</code> until the end of the stream is reached and writes all of
     * those bytes to <code>out</code>.
     *
     * @param in a stream to be copied
     * @param out the destination of the bytes read from <code>in</code>
     * @throws IOException if an I/O error occurs while reading or writing
     */
    public static void copy(final InputStream in, final OutputStream out)
            throws IOException {
        // Copies in 512-byte chunks until end of stream; neither stream is closed.
        final byte[] b = new byte[512];
        while (true) {
            final int bytesRead = in.read(b, 0, b.length);
            if (bytesRead < 0) {
                break;
            } else {
                out.write(b, 0, bytesRead);
            }
        }
    }
}

package prirotor.server.impl;

/**
 * Reads the 10-byte header of a record from the server, as ServerUtil.encodeHeader writes it:
 * 24-bit length (or error code), 24-bit x and 32-bit y, each low byte first.
 */
final class ResponseParser {

    private ResponseParser() {
    }

    /** The length field, which holds an error code (999990 to 999999) on failure. */
    static int readCode(byte[] header) {
        return parseLength(header);
    }

    /**
     * Three bytes, low byte first, giving a range of 0 to 16777215; bytes 01 02 00 give 513.
     */
    static int parseLength(byte[] header) {
        return header[0] & 0xff | (header[1] & 0xff) << 8 | (header[2] & 0xff) << 16;
    }

    static int parseX(byte[] header) {
        return header[3] & 0xff | (header[4] & 0xff) << 8 | (header[5] & 0xff) << 16;
    }

    /**
     * All four bytes are used, so a set top bit makes y negative.
     */
    static int parseY(byte[] header) {
        return header[6] & 0xff | (header[7] & 0xff) << 8 | (header[8] & 0xff) << 16 | (header[9] & 0xff) << 24;
    }
}

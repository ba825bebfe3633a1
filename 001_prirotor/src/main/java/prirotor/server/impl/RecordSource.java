package prirotor.server.impl;

import prirotor.RaveException;

/**
 * A sequence of bytes that a cluster record is parsed from, segment by segment.
 */
public interface RecordSource {
    /**
     * Hands the next nBytes bytes to the reader as the segment it reads from next.
     *
     * @throws RaveException when the bytes can not be had
     */
    void fill(BitReader reader, int nBytes) throws RaveException;
}

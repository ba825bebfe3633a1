/*
 * Turns a one-letter reply extent code into nested bit flags: S sets 1, M sets 1 and 2, and L sets
 * all three. Any other letter, or a code that is not one character long, throws RuntimeException.
 */
package prirotor.server.impl;

/**
 * Parsed replyExtent code (S, M or L) held as bit flags.
 */
public final class ReplyExtent
{
    final int flags;

    private ReplyExtent(int flags)
    {
        this.flags = flags;
    }

    public static ReplyExtent parse(String code)
    {
        if (code.length() != 1)
            throw new RuntimeException("Invalid replyExtent " + code);
        final char ch = code.charAt(0);
        final int flags;
        switch (ch)
        {
            case 'S':
                flags = 1;
                break;
            case 'L':
                flags = 7;
                break;
            case 'M':
                flags = 3;
                break;
            default:
                throw new RuntimeException("Invalid replyExtent " + ch);
        }
        return new ReplyExtent(flags);
    }

    /**
     * True only for code L, the one extent with bit 4 set.
     */
    public final boolean isExtended()
    {
        return (flags & 4) != 0;
    }
}

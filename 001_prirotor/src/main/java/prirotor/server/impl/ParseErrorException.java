/*
 * Parse failure exception carrying a numeric error code: 470 unless it is built from a
 * StatusException, in which case it takes that exception's status code.
 */
package prirotor.server.impl;

public final class ParseErrorException extends InvalidQueryException
{
    private int errorCode;

    public ParseErrorException()
    {
        this.errorCode = 470;
    }

    public ParseErrorException(String message) {
        super(message);
        this.errorCode = 470;
    }

    public ParseErrorException(String message, StatusException se) {
        super(message);
        this.errorCode = se.getStatusCode();
    }

    public final int getErrorCode() {
        return this.errorCode;
    }
}

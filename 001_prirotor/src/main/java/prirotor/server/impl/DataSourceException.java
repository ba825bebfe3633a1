/*
 * Marks data source failures as a StatusException. The message, cause and message-with-cause
 * constructors set status code 471, and the constructor that takes a status code sets 473.
 */
package prirotor.server.impl;

public final class DataSourceException extends StatusException {
    public DataSourceException() {
    }

    public DataSourceException(String message) {
        super(message);
        this.statusCode = 471;
    }

    public DataSourceException(Throwable cause) {
        super(cause);
        this.statusCode = 471;
    }

    public DataSourceException(String message, int statusCode) {
        super(message);
        this.statusCode = 473;
    }

    public DataSourceException(String message, Throwable cause) {
        super(message, cause);
        this.statusCode = 471;
    }
}

/*
 * Checked wrapper that carries whatever failure stopped a configuration save.
 */
package prirotor.server.impl;

public final class SaveException extends Exception {
    public SaveException(Throwable cause) {
        super(cause);
    }
}

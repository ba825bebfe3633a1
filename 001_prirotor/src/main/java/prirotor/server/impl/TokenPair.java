/*
 * Holds two token arrays side by side, storing the arrays exactly as passed in, without copying.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public final class TokenPair {
    @NonNull
    public final String[] tokens;
    @NonNull
    public final String[] otherTokens;

    TokenPair(@NonNull final String[] tokens, @NonNull final String[] otherTokens) {
        this.tokens = tokens;
        this.otherTokens = otherTokens;
    }
}

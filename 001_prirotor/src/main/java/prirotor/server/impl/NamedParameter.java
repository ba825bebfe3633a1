package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * A named parameter with a title and a value.
 */
public final class NamedParameter {
    /**
     * The position of this parameter; the constructor stores it as given and nothing here checks
     * its range.
     */
    final int index;
    @NonNull final String name;
    @NonNull private final String value;
    @NonNull final String title;

    /**
     * Creates a named parameter object.
     * @param name the short identifier of the parameter
     * @param value the value of the parameter
     * @param title the descriptive title of the parameter
     */
    NamedParameter(@NonNull String name, @NonNull String value, @NonNull String title, int index) {
        this.name = name;
        this.value = value;
        this.title = title;
        this.index = index;
    }
    
    /**
     * Matching is on the value only, is case-sensitive, and is false for null.
     */
    public final boolean matches(@Nullable String o) {
        return value.equals(o);
    }
}

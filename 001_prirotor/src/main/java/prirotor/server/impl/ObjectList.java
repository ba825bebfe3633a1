/*
 * Wraps an object array as a value with element-wise equality, an order-insensitive XOR hash and a
 * bracketed listing; the array passed in is stored as is, so later writes to it change the list.
 */
package prirotor.server.impl;

public final class ObjectList {

    public static final ObjectList EMPTY;
    static {
        EMPTY = new ObjectList(new Object[0]);
    }

    public final Object[] elements;

    public ObjectList(final Object[] elements) {
        this.elements = elements;
    }

    /**
     * Each call returns the same shared EMPTY instance.
     */
    public static ObjectList empty() {
        return EMPTY;
    }

    @Override public final boolean equals(final Object obj) {
        if (!(obj instanceof ObjectList)) {
            return false;
        }

        final ObjectList objectList = (ObjectList) obj;
        if (elements.length != objectList.elements.length) {
            return false;
        }

        // Compares position by position with each element's own equals, so order matters.
        for (int i = 0; i < elements.length; ++i) {
            if (!elements[i].equals(objectList.elements[i])) {
                return false;
            }
        }

        return true;
    }

    @Override public final int hashCode() {
        int result = 31;

        for (int i = 0; i < elements.length; ++i) {
            // XOR ignores order, so [a, b] and [b, a] share a hash though unequal; an empty list
            // hashes to 31.
            result ^= elements[i].hashCode();
        }

        return result;
    }

    @Override public final String toString() {
        if (elements.length == 0) {
            return "[]";
        } else {
            final StringBuffer result = new StringBuffer("[");
            // The first element goes in alone so ", " falls only between elements, giving e.g. [1,
            // 2].
            result.append(elements[0].toString());
            for (int i = 1; i < elements.length; ++i) {
                result.append(", ");
                result.append(elements[i].toString());
            }
            result.append("]");
            return result.toString();
        }
    }
}

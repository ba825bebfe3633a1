/*
 * Wraps an Iterator as the raw Enumeration that ConfigNode.getNames returns, forwarding each call
 * so both advance together.
 */
package prirotor.server.impl;

import java.util.Enumeration;
import java.util.Iterator;

final class EnumerationAdapter implements Enumeration {
    private final Iterator iterator;
    
    EnumerationAdapter(Iterator iterator) {
        this.iterator = iterator;
    }
    
    public final boolean hasMoreElements() {
        return iterator.hasNext();
    }

    public final Object nextElement() {
        return iterator.next();
    }
}

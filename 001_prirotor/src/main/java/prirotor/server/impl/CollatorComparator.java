package prirotor.server.impl;

import java.io.Serializable;
import java.text.Collator;
import java.util.Comparator;

/**
 * Compares objects by their string forms using the default collator; null sorts first.
 */
public final class CollatorComparator
          implements Serializable, Comparator<Object> {

    @Override
    public final int compare(Object e1, Object e2) {
        int c;
        // Two nulls compare equal. A single null sorts before any non-null value.
        if (e1 == null || e2 == null) {
            c = e1 == e2 ? 0 : (e1 == null) ? -1 : 1;
        } else {
            String s1 = (e1).toString();
            String s2 = (e2).toString();
            // The collator uses the default locale, so the order can differ between JVMs with
            // different locales.
            c = Collator.getInstance().compare(s1, s2);
        }
        return c;
    }
}

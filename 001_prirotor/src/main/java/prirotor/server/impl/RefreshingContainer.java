/*
 * Hierarchical container that calls reset on every Resettable filter before each filtering pass,
 * then runs the inherited filtering.
 */
package prirotor.server.impl;

import com.vaadin.data.Container;
import com.vaadin.data.util.HierarchicalContainer;

public final class RefreshingContainer extends HierarchicalContainer {
    @Override
    protected boolean doFilterContainer(final boolean hasNewFilters) {
        for (final Container.Filter filter : getFilters()) {
            if (filter instanceof Resettable) {
                ((Resettable) filter).reset();
            }
        }

        return super.doFilterContainer(hasNewFilters);
    }
}

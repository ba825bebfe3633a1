/*
 * Decides which nodes of a key tree stay visible for a chosen expiry mode. Nodes whose "value"
 * property holds a ServiceKey are tested against the mode. Any other node is kept only if one of
 * its descendants passes the same test. The descendants come from the index that buildIndex fills
 * from the tree in the constructor.
 */
package prirotor.server.impl;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.ui.Tree;

import java.util.List;

public final class ExpiryKeyFilter extends DescendantIndex implements Container.Filter {

    private final String mode;
    private final Tree tree;

    public ExpiryKeyFilter(final String showOption, final Tree keyTree) {
        this.mode = showOption;
        this.tree = keyTree;
        buildIndex(keyTree);
    }

    @Override
    public boolean passesFilter(final Object itemId, final Item item) throws UnsupportedOperationException {
        final Item treeItem = tree.getItem(itemId);
        final Object value = treeItem == null ? null : treeItem.getItemProperty("value").getValue();

        if (value instanceof ServiceKey) {
            final ServiceKey key = (ServiceKey) value;
            switch (mode) {
                case "Show All":
                    return true;

                case "Show Almost Expired":
                    return KeyPanel.isAlmostExpired(key) && !key.isExpired();

                case "Show Expired":
                    return key.isExpired();

                case "Hide Expired":
                    return !key.isExpired();

                // An unrecognised mode hides every key.
                default:
                    return false;
            }
        } else if (mode.equals("Show All")) {
            return true;
        }

        // a non-key node passes if any of its descendants passes
        final List<Object> descendantList = descendants.get(itemId);
        if (descendantList != null) {
            for (final Object descendant : descendantList) {
                // The item argument is unused, so recursion passes null and looks each descendant
                // up in the tree again.
                if (passesFilter(descendant, null)) { return true; }
            }
        }

        return false;
    }

    @Override
    public boolean appliesToProperty(final Object propertyId) {
        return false;
    }

}

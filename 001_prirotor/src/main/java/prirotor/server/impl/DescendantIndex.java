package prirotor.server.impl;

import com.vaadin.ui.Tree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

/** Builds an index of all descendants of each tree item.
 */
public abstract class DescendantIndex {
	/** Index of descendant itemIds. */
	protected HashMap<Object, List<Object>> descendants;

	/** Build index using the specified tree. */
	protected final void buildIndex(final Tree tree) {
		// The index is rebuilt from scratch each time, so entries for removed items do not
		// persist.
		this.descendants = new HashMap<>();
		for (final Object itemId : tree.rootItemIds()) {
			collectDescendants(tree, itemId);
		}
	}

	/** Collect descendants recursively and record them in the index. */
	private List<Object> collectDescendants(final Tree tree, final Object itemId) {
		final List<Object> descendantList = new ArrayList<Object>();
		@SuppressWarnings("unchecked")
		final Collection <Object> children = (Collection<Object>) tree.getChildren(itemId);
		// Leaf items get an empty list rather than no entry, so every item reachable from a root
		// has an index entry.
		if (children != null) {
			descendantList.addAll(children);
			for (final Object child : children) {
				final List<Object> grandChildren = collectDescendants(tree, child);
				descendantList.addAll(grandChildren);
			}
		}

		// Each item maps to all its descendants at every depth, children first. For example, a
		// root with child A and grandchild B maps to [A, B].
		this.descendants.put(itemId, descendantList);
		return descendantList;
	}
}

package prirotor.server.impl;

import com.vaadin.data.Container;
import com.vaadin.data.Item;
import com.vaadin.data.util.filter.SimpleStringFilter;
import com.vaadin.ui.Tree;

import java.util.HashSet;

import org.eclipse.jdt.annotation.NonNull;

/**
 * A custom filter used for the tree of services in the window where users can chose a service to add to their jmapfiles.
 * As the normal simple string filter from vaadin only filters items who's names includes the search text, it does not include
 * children that does not include the search text. This filter will also match the children of items that matches the search text
 * whether or not it includes the search text.
 */
@SuppressWarnings("serial")
public final class TreeServiceFilter extends DescendantIndex implements Container.Filter, Resettable {
	private SimpleStringFilter stringFilter;
	private HashSet<Object> matchedItems;

	public TreeServiceFilter(final @NonNull String propertyId, final @NonNull String filterString, final boolean ignoreCase,
			final boolean onlyMatchPrefix, final @NonNull Tree tree) {
		// The ignoreCase and onlyMatchPrefix arguments are not used; matching is always
		// case-insensitive and by substring.
		stringFilter = new SimpleStringFilter(propertyId, filterString, true, false);
		buildIndex(tree);
	}

	/**
	 * Once an item matches, all its descendants pass too; this relies on parents being tested
	 * before children and on reset() having run first.
	 */
	@Override
	public final boolean passesFilter(final Object itemId, final Item item) throws UnsupportedOperationException {
		if (matchedItems.contains(itemId)) {
			if (descendants.get(itemId) != null) {
				matchedItems.addAll(descendants.get(itemId));
			}
			return true;
		}

		final boolean found = stringFilter.passesFilter(itemId, item);

		// If the item passes the filter as well as the string filter add it's descendants to the matchedItems collection
		if (found && descendants.get(itemId) != null) {
			matchedItems.addAll(descendants.get(itemId));
		}

		return found;
	}

	@Override
	public final boolean appliesToProperty(final Object propertyId) {
		return stringFilter.appliesToProperty(propertyId);
	}

	@Override
	public final void reset() {
		// Must be called before filtering starts, since passesFilter reads this set.
		matchedItems = new HashSet<Object>();
	}
}

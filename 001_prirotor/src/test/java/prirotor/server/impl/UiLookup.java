package prirotor.server.impl;

import com.vaadin.ui.Component;
import com.vaadin.ui.ComponentContainer;

import java.util.Iterator;

/**
 * Finds the parts of a window the way a user does: by type and caption.
 */
final class UiLookup
{
	private UiLookup()
	{}

	/** The first component of the given type (and caption, unless null) under the container. */
	static <T extends Component> T find(final ComponentContainer container, final Class<T> type, final String caption)
	{
		// Depth-first in iteration order: a container of the wanted type is returned before its
		// children are searched, and null comes back when nothing under the container matches.
		for (final Iterator<Component> it = container.getComponentIterator(); it.hasNext();)
		{
			final Component c = it.next();
			if (type.isInstance(c) && (caption == null || caption.equals(c.getCaption())))
				return type.cast(c);
			if (c instanceof ComponentContainer)
			{
				final T found = find((ComponentContainer)c, type, caption);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}

package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jdt.annotation.NonNull;

/**
 * The confirmation dialogs of the keys window that remove keys: a single key, a user with all of its
 * keys, or a selection of keys and users. Confirmed removals are saved through the key panel.
 */
public final class KeyDialogs
{
	/** The key store the keys are removed from. */
	private final KeyStore manager;
	/** The window the dialogs open in. */
	public final Window window;
	/** The panel whose tree holds the selection. */
	private final KeyPanel panel;
	/** A tree item id, or a collection of item ids. */
	private final Object selection;

	KeyDialogs(@NonNull final KeyStore manager, @NonNull final Window window, @NonNull final KeyPanel panel, final Object selection)
	{
		this.manager = manager;
		this.window = window;
		this.panel = panel;
		this.selection = selection;
	}

	/** Asks whether to remove the selected key and removes it. */
	final void showRemoveKeyDialog()
	{
		// Only a key item opens the dialog; a user node or no value returns without asking.
		final Object value = panel.getItemValue(selection);
		if (!(value instanceof ServiceKey))
			return;
		final ServiceKey key = (ServiceKey) value;
		// Key and user texts are escaped because the message is shown as HTML with <b> tags.
		window.addWindow(new ConfirmWindow("Remove Key",
				"Are you sure that you want to remove the key <b>" + html(key.key) + "</b> of user <b>" + html(key.user) + "</b>?",
				"Remove Key", "Cancel", new ConfirmWindow.Callback() {
					@Override
					public void confirm() {
						panel.resetFilters();
						manager.removeKey(key.key);
						panel.saveAndNotify("Key removed");
					}

					@Override
					public void cancel() {
					}
				}));
	}

	/** Asks whether to remove the selected user with all of its keys and removes them. */
	final void showRemoveUserDialog()
	{
		final Object value = panel.getItemValue(selection);
		if (!(value instanceof KeyPanel.UserNode))
			return;
		final KeyPanel.UserNode user = (KeyPanel.UserNode) value;
		// The keys are collected when the dialog opens. The count shown and the keys removed on
		// confirm come from this same list.
		final List<ServiceKey> keys = keysOf(user.name);
		window.addWindow(new ConfirmWindow("Remove User",
				"Are you sure that you want to remove the user <b>" + html(user.name) + "</b> and its " + keys.size() + " key(s)?",
				"Remove User", "Cancel", new ConfirmWindow.Callback() {
					@Override
					public void confirm() {
						panel.resetFilters();
						for (final ServiceKey key : keys)
							manager.removeKey(key.key);
						panel.saveAndNotify("User removed");
					}

					@Override
					public void cancel() {
					}
				}));
	}

	/**
	 * Collects the keys of the selected keys and users, grouped by user.
	 *
	 * @param keys receives the keys to remove
	 * @return an error text, or "" if the keys may be removed
	 */
	final @NonNull String checkKeys(@NonNull final HashMap<KeyPanel.UserNode, ArrayList<ServiceKey>> keys)
	{
		// A single item id that is not a collection counts as nothing selected.
		if (!(selection instanceof Collection<?>))
			return "Nothing is selected.";
		for (final Object itemId : (Collection<?>) selection)
		{
			final Object value = panel.getItemValue(itemId);
			if (value instanceof ServiceKey)
			{
				final ServiceKey key = (ServiceKey) value;
				// A selected key that is gone ends the check with an error, though the map may
				// already hold keys added before it.
				if (manager.getKey(key.key) == null)
					return "The key '" + key.key + "' no longer exists.";
				add(keys, key);
			}
			else if (value instanceof KeyPanel.UserNode)
			{
				// A user adds all of its stored keys. A selection of users without keys ends as
				// "No keys are selected."
				for (final ServiceKey key : keysOf(((KeyPanel.UserNode) value).name))
					add(keys, key);
			}
		}
		return keys.isEmpty() ? "No keys are selected." : "";
	}

	/** Asks whether to remove the given keys; the callback removes them. */
	final void removeKeys(@NonNull final HashMap<KeyPanel.UserNode, ArrayList<ServiceKey>> keys, @NonNull final RemovalCallback callback)
	{
		// The total over all users, e.g. lists of 2 and 1 keys give "3 key(s) of 2 user(s)".
		int count = 0;
		for (final ArrayList<ServiceKey> list : keys.values())
			count += list.size();
		window.addWindow(new ConfirmWindow("Remove Keys",
				"Are you sure that you want to remove " + count + " key(s) of " + keys.size() + " user(s)?",
				"Remove Keys", "Cancel", callback));
	}

	/** Removes the keys it holds when the removal is confirmed. */
	final class RemovalCallback implements ConfirmWindow.Callback
	{
		/** The keys to remove, grouped by user. */
		HashMap<KeyPanel.UserNode, ArrayList<ServiceKey>> keys;

		@Override
		public void confirm()
		{
			panel.resetFilters();
			// The keys field must be set before the dialog can be confirmed.
			for (final ArrayList<ServiceKey> list : keys.values())
				for (final ServiceKey key : list)
					manager.removeKey(key.key);
			panel.saveAndNotify("Keys removed");
		}

		@Override
		public void cancel()
		{
		}
	}

	/** The stored keys of a user; pseudo keys are left out. */
	private @NonNull List<ServiceKey> keysOf(@NonNull final String user)
	{
		final List<ServiceKey> result = new ArrayList<>();
		// LicenseKey2 entries are pseudo keys and are never offered for removal.
		for (final ServiceKey key : manager.getEntries().values())
			if (!(key instanceof LicenseKey2) && user.equals(key.user))
				result.add(key);
		return result;
	}

	private static void add(final HashMap<KeyPanel.UserNode, ArrayList<ServiceKey>> keys, final ServiceKey key)
	{
		// A new UserNode is made for each key, so grouping needs it to match the map's node for
		// the same user name.
		final KeyPanel.UserNode user = new KeyPanel.UserNode(key.user);
		ArrayList<ServiceKey> list = keys.get(user);
		if (list == null)
		{
			list = new ArrayList<>();
			keys.put(user, list);
		}
		// In the list view a key shows under each of its services, so it can be selected twice.
		if (!list.contains(key))
			list.add(key);
	}

	private static String html(final String text)
	{
		return StringEscapeUtils.escapeHtml4(text);
	}
}

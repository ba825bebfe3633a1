/*
 * Builds the route module's windows: an alias configuration window over the module, its scheme
 * names and alias store, plus a status view. Each getWindows call makes new instances, and the
 * alias window's listener refreshes its alias names from the module's routing schemes whenever its
 * model changes.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.routemodule.RouteModule1;

/**
 * Supplies the alias configuration window and the status view for the route module.
 */
public final class ModuleWindows
  implements WindowProvider
{
	private final ConfigStore<AliasMap> aliases;
	private final Collection<String> schemeNames;
	final RouteModule1 module;

	public ModuleWindows (@NonNull RouteModule1 module,
		              @NonNull Collection<String> schemeNames,
		              @NonNull ConfigStore<AliasMap> aliases)
	{
		this.module = module;
		this.schemeNames = schemeNames;
		this.aliases = aliases;
	}

	@Override
	@NonNull
	public final Collection<Window> getWindows ()
	{
		Collection<Window> result = new ArrayList<Window> ();

		final ModelWindow window = new ModelWindow (module, schemeNames, aliases);

		window.setModelListener (new ModelListener () {

			@Override
			public final void modelChanged ()
			{
				// Read at each change rather than once, so a registry set later is used; while it
				// is null, nothing is updated.
				final RoutingSchemes schemes = module.routeRegistry;

				if (schemes != null)
					window.setAliasNames (schemes.getSchemeNames ());
			}

		});

		result.add (window);
		result.add (new RouteModuleStatusView (module));

		return result;
	}
}

/*
 * Supplies the geocode module's components: a ModelWindow over the given names and alias store,
 * and a GeocodeStatusPanel. A listener reloads the window's alias names from module.schemes on
 * every model change. While schemes is null the window keeps its current names. Each getWindows
 * call builds new instances.
 */
package prirotor.server.impl;

import com.vaadin.ui.Window;

import java.util.ArrayList;
import java.util.Collection;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.geocodemodule.GeocodeModule2;

public final class GeocodeWindowProvider
  implements WindowProvider
{
	private final ConfigStore<AliasMap> items;
	private final Collection<String> names;
	final GeocodeModule2 module;

	public GeocodeWindowProvider (@NonNull GeocodeModule2 module, 
		                      @NonNull Collection<String> names,
		                      @NonNull ConfigStore<AliasMap> items)
	{
		this.module = module;
		this.names = names;
		this.items = items;
	}

	@Override
	@NonNull
	public final Collection<Window> getWindows ()
	{
		Collection<Window> result = new ArrayList<Window> ();
		
		final ModelWindow window = new ModelWindow (module, names, items);
		
		window.setModelListener (new ModelListener () {

			@Override
			public final void modelChanged ()
			{
				// Refresh the alias names from the current schemes
				final GeocodingSchemes schemes = module.schemes;
				
				if (schemes != null)
					window.setAliasNames (schemes.getSchemeNames ());
			}
			
		});
		
		result.add (window);
		result.add (new GeocodeStatusPanel (module));
		
		return result;
	}
}

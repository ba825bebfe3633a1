/*
 * Fills a panel with a status view of a geocode module. It adds a heading and an information list
 * with the module version. When the module has schemes, it also adds sorted lists of scheme names
 * with their parents and of scheme aliases. formatSchemes and formatAliases each collect one line
 * per entry, sort the lines alphabetically and wrap them in ul/li markup, which XHTML labels then
 * render.
 */
package prirotor.server.impl;

import com.vaadin.ui.Label;
import com.vaadin.ui.VerticalLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.geocodemodule.GeocodeModule2;

public final class GeocodeStatusPanel
  extends ModelPanel
{
	/**
	 * Passes the module to ModelPanel with the "module_status" identifier and the panel title.
	 */
	public GeocodeStatusPanel (GeocodeModule2 module)
	{
		super (module, "module_status", "Geocode Module Status");
	}


	private static String formatSchemes (GeocodingSchemes schemes)
	{
		StringBuilder schemeText = new StringBuilder ();
		schemeText.append ("<ul>");

		ArrayList<String> schemeLines = new ArrayList<String> ();
		
		// Each line reads "name" or "name based on parent", e.g. "B based on A".
		for (GeocodingScheme scheme : schemes.schemes.values ())
		{
			String line = scheme.name;
			if (scheme.parent != null)
				line += " based on " + scheme.parent.name;
			
			schemeLines.add (line);
		}
			
		Collections.sort (schemeLines);
		
		for (String schemeLine : schemeLines)
			schemeText.append ("<li>").append (schemeLine).append ("</li>");
		
		schemeText.append ("</ul>");
		
		return schemeText.toString ();
	}


	private static String formatAliases (GeocodingSchemes schemes)
	{
		StringBuilder aliasText = new StringBuilder ();
		aliasText.append ("<ul>");
					
		Collection<AliasEntry> aliases = schemes.registry.get ().getAliases ();
					
		ArrayList<String> aliasLines = new ArrayList<String> ();
		
		for (AliasEntry aliasEntry : aliases)
			aliasLines.add (aliasEntry.alias + " alias for " + aliasEntry.aliasFor);
		
		Collections.sort (aliasLines);		
		for (String aliasLine : aliasLines)
			aliasText.append ("<li>").append (aliasLine).append ("</li>");

		aliasText.append ("</ul>");
		
		return aliasText.toString ();
	}


	@Override
	public final void buildContent (@NonNull NormalServerModule serverModule, @NonNull VerticalLayout panel)
	{
		// The server module must be a GeocodeModule2; any other type throws ClassCastException.
		GeocodeModule2 module = (GeocodeModule2)serverModule;
		
		GeocodingSchemes schemes = module.schemes;
		
		panel.addComponent (ServiceSelectWindow.createHeading1 ("Geocode Module Status"));
		
		panel.addComponent (ServiceSelectWindow.createHeading2 ("Information"));
		panel.addComponent (new Label ("<ul>" + 
		                               "<li>Module Version: " + GeocodeModule2.getVersion() + "</li>" +
									   "</ul>", Label.CONTENT_XHTML));
		// With no schemes only the version is shown, and each later section appears only when it
		// has entries.
		if (schemes != null)
		{
			if (schemes.getSchemeNames ().size () > 0)
			{
				panel.addComponent (ServiceSelectWindow.createHeading2 ("Schemes"));
				panel.addComponent (new Label (formatSchemes (schemes), Label.CONTENT_XHTML));
				
			}
			if (schemes.registry.get ().getAliases ().size () > 0)
			{
				panel.addComponent (ServiceSelectWindow.createHeading2 ("Scheme Aliases"));
				panel.addComponent (new Label (formatAliases (schemes), Label.CONTENT_XHTML));
			}
		}
	}

}

/*
 * Temporarily shows only the named layers of a GeoMap and later puts back what was there.
 * showOnlyLayers records each layer's visibility, the length unit and the CRS, hides all layers,
 * then shows each layer whose name matches a requested name ignoring case. restore writes the
 * recorded values back and does nothing before the first showOnlyLayers call.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.RaveException;
import prirotor.map.GeoMap;

public final class LayerVisibilityState
{	
	@Nullable
	private boolean [] savedVisibility = null;
	 
	private String savedCrs;	
	private String savedUnit;
		
	final public void showOnlyLayers (@NonNull GeoMap map, @NonNull String [] showLayers) throws RaveException
	{
		// Store current values
		int layerCount = map.getLayerCount ();
		savedVisibility = new boolean[layerCount];
		for (int i = 0; i < layerCount; i++)
		{
			savedVisibility [i] = map.getLayer (i).isVisible ();
		}
		savedUnit = map.getLengthUnitCode ();
		savedCrs = map.getCrs ();
		
		// Reset all layers
		int layerCt = map.getLayerCount ();
		for (int i = 0; i < layerCt; i++)
			map.getLayer (i).setVisible (false);
		// Now only show what the user wants to see	
		for (String s : showLayers)
		{
			boolean found = false;
			for (int i = 0; i < layerCt; i++)
				if (map.getLayer (i).getName ().equalsIgnoreCase (s))
				{
					map.getLayer (i).setVisible (true);
					found = true;
				}
			// Layers are already hidden when an unknown name throws, but the saved state was
			// stored first, so restore still works.
			if (!found)
				throw new RaveException ("Unknown layer " + s);
		}			 		
	}
	
	
	final public void restore (@NonNull GeoMap map)
	{
		if (savedVisibility == null)
			return;
		
		int layerCount = map.getLayerCount ();
		// Visibility is restored by position, so the map must have the same layers in the same
		// order as when it was saved.
		for (int i = 0; i < layerCount; i++)
			map.getLayer (i).setVisible (savedVisibility [i]);
		map.setLengthUnitCode (savedUnit);
		map.setCrs (savedCrs);
	}
}

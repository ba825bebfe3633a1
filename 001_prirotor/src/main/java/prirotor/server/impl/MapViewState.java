/*
 * Holds the public state of one map view, with a repaint that forwards to the component at once
 * and a setter that admits sync modes 1 to 4 and throws on any other.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import prirotor.map.GeoMap;
import prirotor.map.MapComponent;
import prirotor.misc.ObjectArray;

public final class MapViewState
{
	
	static
	{
		Logger.get("prirotor.map.MapComponentImpl");
	}
	
	public final void repaint()
	{
		component.repaint(0L);
	}
	
	public final void setSyncMode(int mode)
	{
		if (mode > 0 && mode <= 4) syncMode = mode;
		else throw new IllegalArgumentException("Not a valid sync mode.");
	}
	
	public boolean enabled;
	public int syncMode;
	public GeoMap map;
	public MapComponent component;
	public ObjectArray objects;
	
}

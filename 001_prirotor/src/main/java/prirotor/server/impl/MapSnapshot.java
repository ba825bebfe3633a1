package prirotor.server.impl;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.map.GeoMap;
import prirotor.map.Layer;

/** Snapshot of a map. */
@SuppressWarnings("javadoc")
public final class MapSnapshot {
	
	/** The geo coordinates of the center of the map. */
	final double geoCenterX;
	final double geoCenterY;
	
	/** The minimum, current and maximum map scale. */
	final int minScale;
	final int scale;
	final int maxScale;
	
	/** The extent of the map, width-wise. */
	final double geoWidth;
	
	/** The length unit of the geographic coordinates. */
	@NonNull
	final String lengthUnitCode;
	
	/** The sorted, unique names of the GeoMap layers. */
	@NonNull
	final ImmutableList<String> layerNames;

	/** Constructor; throws if the map contains null layers. */
	@SuppressWarnings("null")
	public MapSnapshot(@NonNull GeoMap geoMap) {
		// Values are copied once, so later changes to geoMap do not show here.
		geoCenterX = geoMap.getGeoCenterX();
		geoCenterY = geoMap.getGeoCenterY();
		lengthUnitCode = geoMap.getLengthUnitCode();
		
		minScale = geoMap.getMinScale();
		scale = geoMap.getScale();
		maxScale = geoMap.getMaxScale();
		
		geoWidth = geoMap.getGeoWidth();
		
		// Sort the layer names.
		Set<String> sortedNames = collectLayerNames(geoMap);
		// Sorting the unique names makes the order stable, e.g. {"roads", "land", "roads"} becomes
		// [land, roads].
		String[] array = new String[sortedNames.size()];
		sortedNames.toArray(array);
		Arrays.sort(array);
		// ImmutableList.copyOf throws on a null element, so a layer named null fails the constructor.
		layerNames = ImmutableList.copyOf(array);
	}

	/** Returns a set of layer names. */
	private static @NonNull Set<String> collectLayerNames(@NonNull GeoMap geoMap) {
		Set<String> names = new HashSet<String>();
		// Layer count is reread on every pass; a null layer throws at getName.
		for (int layerIndex = 0; layerIndex < geoMap.getLayerCount(); layerIndex++)
			{
			final Layer layer = geoMap.getLayer(layerIndex);
			if (!names.contains(layer.getName()))
				names.add(layer.getName());
			}
		
		// Mutable.
		return names;
	}

}

package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

import prirotor.misc.ConfigNode;

/**
 * Geometry of a 2-D tile grid.
 * 
 */
public final class TileGrid
{
	/** X coordinate of the geo coordinate origin. */
	public double originX;

	/** Y coordinate of the geo coordinate origin. */
	public double originY;

	/** Tile width in pixels. */
	public int tileWidthPix;

	/** Tile height in pixels. */
	public int tileHeightPix;

	/** Copyright notice */
	@NonNull
	public String copyright;

	/** Tile width list at zoom level, in geo coordinate distance units. */
	@NonNull
	public final double[] tileWidthGeo;

	/** Tile height list at zoom level, in geo coordinate distance units. */
	@NonNull
	public final double[] tileHeightGeo;
	
	/**
	 * Meters per nominal unit. E.g. setting this to 1000.0 means that the configured distances units
	 * represent kilometers.
	 */
	public double nominalToMeter;
	
	/** Map coordinate projection name */
	@NonNull
	public String projection;
	
	/**
	 * Kept only to derive the projection name.
	 */
	@NonNull
	private String crs;

	/**
	 * Reads grid geometry from a tile producer configuration element.
	 * 
	 * @param config Configuration node. e.g. <Config>
	 * @param tileWidth Tile width list for each zoom step.
	 * @param tileHeight Tile height list for each zoom step.
	 */
	public TileGrid(@NonNull ConfigNode config, @NonNull double[] tileWidth, @NonNull double[] tileHeight) throws NumberFormatException, ConfigException
	{
		// The per-zoom-step arrays are stored as passed, so the caller and this grid share them.
		// Their length sets the number of valid zoom steps.
		this.tileWidthGeo = tileWidth;
		this.tileHeightGeo = tileHeight;

		originX = Double.parseDouble(config.getValue("originX"));
		originY = Double.parseDouble(config.getValue("originY"));

		nominalToMeter = Double.parseDouble(config.getValue("nominalToMeter"));

		tileWidthPix = Integer.parseInt(config.getValue("tileWidthPix"));
		tileHeightPix = Integer.parseInt(config.getValue("tileHeightPix"));

		copyright = config.getValue("copyright", "");

		// The crs is read from the GeoMap sub-node and defaults to the empty string.
		crs = ServerUtil.getValueOrDefault(config.getSubNode("GeoMap"), "crs", "");
		projection = projectionName(crs);
	}
	
	/**
	 * Constructs tile grid geometry.
	 * 
	 * @param originX Origin coordinate x.
	 * @param originY Origin coordinate y.
	 * @param nominalToMeter Distance unit length.
	 * @param tileWidthPix Tile width.
	 * @param tileHeightPix Tile height.
	 * @param tileWidthGeo Tile with at zoom step.
	 * @param tileHeightGeo Tile height at zoom step.
	 * @param copyright Copyright notice for the tiles.
	 * @param crs Map coordinate projection code.
	 */
	public TileGrid(double originX, double originY, double nominalToMeter, int tileWidthPix, int tileHeightPix, @NonNull double[] tileWidthGeo, @NonNull double[] tileHeightGeo, @NonNull String copyright, @NonNull String crs) throws NumberFormatException
	{
		this.originX = originX;
		this.originY = originY;
		
		this.nominalToMeter = nominalToMeter;
		
		this.tileWidthPix = tileWidthPix;
		this.tileHeightPix = tileHeightPix;
		
		this.tileWidthGeo = tileWidthGeo;
		this.tileHeightGeo = tileHeightGeo;
		
		this.copyright = copyright;
		
		this.crs = crs;
		this.projection = projectionName(crs);
	}
	
	@NonNull
	private static String projectionName(@NonNull String crs)
	{
		// Only the crs "EPSG:900913" maps to "mercator". Every other value, including the empty
		// default, maps to "carre".
		if("EPSG:900913".equals(crs)) {
			return "mercator";
		} else {
			return "carre";
		}
	}
}

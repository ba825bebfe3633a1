/*
 * Renders vector geometry from the configured readers into a grey-level raster of a requested
 * world rectangle. evaluate fills an image with the default category's level and stores the bounds
 * and scale in fields; each reader then calls back writeMultiLine, writeLine and writePoint, which
 * draw with a level from colorMapper. The callbacks depend on state set by evaluate, so they only
 * work while evaluate is running the readers, and one instance holds one evaluation's state at a
 * time. With quickSkip, a tile found to lie wholly in one category is reported by exception
 * instead of being rasterised.
 */
package prirotor.server.impl;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Map;

import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;

public final class RasterSource extends Stage implements PointSink {
	private GeometryReader[] readers;
	private Graphics graphics;
	private ServerUtil colorMapper;
	private String defaultCategory = "-void-";
	private double minX;
	private double minY;
	private double maxX;
	private double maxY;
	private double scaleX;
	private double scaleY;
	private boolean quickSkip = false;
	/**
	 * Every drawing callback that is not skipped sets this to "no category", and a polygon sets
	 * its own category only when it covers the whole tile; since evaluate starts it at
	 * defaultCategory, the final value shows whether the last drawn geometry covered the tile or
	 * nothing was drawn.
	 */
	private String category = "no category";

	private int polygonCount = 0;
	private int lineCount = 0;
	private int pointCount = 0;
	
	private static final Logger logger = Logger.getLogger("com.mivalor.areafiltering.Source");
	
	/**
	 * The source registers itself in the map under its label; any child that is not SQLReader or
	 * PriroTorReader aborts configuration.
	 */
	public RasterSource(ConfigNode settings, Map<String, Object> map) throws ConfigException {
		super(settings.getValue("name", "unnamed"), null);
		map.put(label, this);
		
		defaultCategory = settings.getValue("defaultCategory", defaultCategory);
		quickSkip = settings.getValue("quickSkip", quickSkip);
		
		ConfigNode[] readerNodes = settings.getSubNodes();
		readers = new GeometryReader[readerNodes.length];
		int i = 0;
		for (ConfigNode readerNode : readerNodes) {
			readers[i] = (
				readerNode.getName().equals("SQLReader") ? new SqlGeometryReader(readerNode) : 
				readerNode.getName().equals("PriroTorReader") ? new PriroTorReader(readerNode) : null);
			if (readers[i] == null) {
				throw new ConfigException("Unknown reader in source, " + readerNode.getName());
			}
			++i;
		}
	}

	public RasterSource(String name, String defaultCategory, boolean quickSkip, GeometryReader[] readers) throws ConfigException {
		super(name, null);
		this.defaultCategory = defaultCategory;
		this.quickSkip = true;
		this.readers = readers;
	}
	
	@Override
	public final ByteGrid evaluate(WorldRect coord, int dx, int dy, String categoryCode) throws EvaluationException {
		long time = System.currentTimeMillis();
		
		BufferedImage image = new BufferedImage(dx, dy, BufferedImage.TYPE_INT_RGB);
		graphics = image.getGraphics();
		
		colorMapper = new ServerUtil();
		int defColor = colorMapper.internString(defaultCategory);
		
		// Color rejects components outside 0–255, so internString has to return a value in that
		// range here and in the callbacks.
		graphics.setColor(new Color(defColor, defColor, defColor));
		graphics.fillRect(0, 0, dx, dy);
		
		category = defaultCategory;
		minX = coord.minX;
		minY = coord.minY;
		maxX = coord.getMaxX();
		maxY = coord.getMaxY();
		
		// Pixels per world unit: dx 256 over a width of 1000 gives 0.256, so x = minX + 500 lands
		// on column 128, and rows grow with y from minY.
		scaleX = (dx) / coord.width;
		scaleY = (dy) / coord.height;
		
		time = System.currentTimeMillis();
		
		polygonCount = 0;
		for (GeometryReader handler : readers) {
			handler.handle(coord, this);
		}
		
		// When the last drawn polygon covered the tile, or nothing was drawn and the default is
		// still set, that category is thrown as the message and no raster is built.
		if (quickSkip && category != "no category") {
			throw new EvaluationException(category);
		}

		// The clock restarts here, so the logged time covers only toRaster.
		time = System.currentTimeMillis();
		// toRaster needs colorMapper, so the fields are cleared only after it.
		ByteGrid raster = toRaster(image, dx, dy);
		graphics = null;
		colorMapper = null;
		long milli = System.currentTimeMillis();
		logger.trace("Made raster after reading in " + (milli - time) + "ms");
		return raster;
	}
	
	@Override
	public final void writeMultiLine(ArrayList<double[]> xCoords, ArrayList<double[]> yCoords, String category) {
		// Only the first ring is tested for overlap; a shape whose outer ring misses the tile is
		// neither drawn nor allowed to change category.
		if (ServerUtil.polygonDisjointFromRect(minX, minY, maxX, maxY, xCoords.get(0), yCoords.get(0))) {
			return;
		}
		
		this.category = "no category";
		
		double[] xPoints = xCoords.get(0);
		double[] yPoints = yCoords.get(0);
		
		boolean cover = false;
		// The outer ring covers the tile when it holds the tile's lower-left corner and none of
		// its edges crosses a tile side; the walk starts with the closing edge from the last point
		// to the first.
		if (ServerUtil.pointInPolygon(minX, minY, xPoints, yPoints)) {
			cover = true;
			double lastX = xPoints[xPoints.length - 1];
			double lastY = yPoints[xPoints.length - 1];
			for (int i = 0; i < xPoints.length; ++i) {
				double thisX = xPoints[i];
				double thisY = yPoints[i];
				
				if (ServerUtil.segmentsCross(lastX, lastY, thisX, thisY, minX, minY, maxX, minY)) {
					cover = false;
					break;
				}
				if (ServerUtil.segmentsCross(lastX, lastY, thisX, thisY, maxX, minY, maxX, maxY)) {
					cover = false;
					break;
				}
				if (ServerUtil.segmentsCross(lastX, lastY, thisX, thisY, maxX, maxY, minX, maxY)) {
					cover = false;
					break;
				}
				if (ServerUtil.segmentsCross(lastX, lastY, thisX, thisY, minX, maxY, minX, minY)) {
					cover = false;
					break;
				}
				lastX = thisX;
				lastY = thisY;
			}
		}
		
		if (cover) {
			boolean inSea = true;
			// Coverage counts only when no later ring touches the tile.
			for (int i = 1; i < xCoords.size(); ++i) {
				if (!ServerUtil.polygonDisjointFromRect(minX, minY, maxX, maxY, xCoords.get(i), yCoords.get(i))) {
					inSea = false;
					break;
				}
			}
			if (inSea) {
				this.category = category;
			}
		}

		++polygonCount;
		int level = colorMapper.internString(category);
		graphics.setColor(new Color(level, level, level));
		
		// One slot is reserved per ring for the return path, plus each ring's points, plus one for
		// each ring whose ends differ: a closed outer ring of 4 points and an open inner ring of 3
		// give 2 + 4 + 3 + 1 = 10.
		int vertexCount = xCoords.size();
		for (int i = 0; i < xCoords.size(); ++i) {
			double[] rx = xCoords.get(i);
			double[] ry = yCoords.get(i);
			vertexCount += rx.length;
			
			if (rx[0] != rx[rx.length - 1] || ry[0] != ry[ry.length - 1]) {
				++vertexCount;
			}
		}
		int[] xPointsInt = new int[vertexCount];
		int[] yPointsInt = new int[vertexCount];
		
        int index = 0;
		for (int i = 0; i < xCoords.size(); ++i) {
			double[] rx = xCoords.get(i);
			double[] ry = yCoords.get(i);
			int first = index;
			for (int j = 0; j < rx.length; ++j) {
				xPointsInt[index] = (int) Math.round((rx[j] - minX) * scaleX);
				yPointsInt[index] = (int) Math.round((ry[j] - minY) * scaleY);
				++index;
			}
			
			if (rx[0] != rx[rx.length - 1] || ry[0] != ry[ry.length - 1]) {
				xPointsInt[index] = xPointsInt[first];
				yPointsInt[index] = yPointsInt[first];
				++index;
			}
			// The last slots receive the ring starts in reverse order, so the single outline runs
			// back from the last ring to the first; in the example, slot 8 holds the inner start
			// and slot 9 the outer one, and even-odd filling leaves the inner ring as a hole.
			xPointsInt[xPointsInt.length - 1 - i] = xPointsInt[first];
			yPointsInt[yPointsInt.length - 1 - i] = yPointsInt[first];
		}
		graphics.fillPolygon(xPointsInt, yPointsInt, vertexCount);
	}

	@Override
	public final void writeLine(double[] xPoints, double[] yPoints, double r, String category) {
		this.category = "no category";
		
		++lineCount;
		int level = colorMapper.internString(category);
		graphics.setColor(new Color(level, level, level));
		
		int[] xPointsInt = new int[xPoints.length];
		int[] yPointsInt = new int[xPoints.length];
		for (int i = 0; i < xPoints.length; ++i) {
			xPointsInt[i] = (int) Math.round((xPoints[i] - minX) * scaleX);
			yPointsInt[i] = (int) Math.round((yPoints[i] - minY) * scaleY);
		}

		// The stroke width is the diameter scaled by scaleY and rounded, so r 10 with scaleY 0.256
		// gives 5.
		int width = (int) (2 * r * scaleY + .5);

		Graphics2D graphics2D = (Graphics2D) graphics;
		graphics2D.setStroke(new BasicStroke(width, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		graphics.drawPolyline(xPointsInt, yPointsInt, yPointsInt.length);
	}

	@Override
	public final void writePoint(double x, double y, double r, String category) {
        if ((x < minX) || (y < minY) || (x > maxX) || (y > maxY)) {
            return;
        }

		this.category = "no category";
		
		++pointCount;
		
		x = (int) Math.round((x - minX) * scaleX);
		y = (int) Math.round((y - minY) * scaleY);

		int w = (int) (2 * r * scaleY + .5);

		Graphics2D img = (Graphics2D) this.graphics;
		img.setStroke(new BasicStroke(w, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		int level = colorMapper.internString(category);
		graphics.setColor(new Color(level, level, level));
		// A two-point polyline at one spot with round caps draws a dot about w pixels across.
		graphics.drawPolyline(new int[] {(int) x, (int) x}, new int[] {(int) y, (int) y}, 2);
	}

	/**
	 * Red, green and blue are equal, so the low byte of each RGB value is the grey level: level 7
	 * is 0x070707 and becomes byte 7.
	 */
	private ByteGrid toRaster(BufferedImage image, int dx, int dy) {
		int[] intData = new int[dx * dy];
		image.getRGB(0, 0, dx, dy, intData, 0, dx);
	
		ByteGrid grid = new ByteGrid(dx, dy, colorMapper);
		for (int j = 0; j < dy; ++j) {
			for (int i = 0; i < dx; ++i) {
				grid.set(i, j, (byte) intData[i + j * dx]);
			}
		}
		return grid;
	}
}

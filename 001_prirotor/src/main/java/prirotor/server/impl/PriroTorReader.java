/*
 * Opens the configured database and dataset once, at construction, and throws ConfigException if
 * either cannot be had. Each handle call turns the world box into integer dataset bounds, iterates
 * the class's objects within them and scales each coordinate back to world units. It sends
 * polygons, points and all other types to different sink methods.
 */
package prirotor.server.impl;

import java.util.ArrayList;

import prirotor.ClassObject;
import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.GeoIterator;
import prirotor.GeoObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.misc.ConfigNode;

/**
 * Reads the objects of one class of a dataset in a PriroTor database within the requested extent
 * and passes them to the sink: polygons as their rings, lines and points with the configured
 * radius. The category is the value of the category attribute, or the class name when none is
 * configured.
 */
public final class PriroTorReader extends GeometryReader {
	private final GeoDataset dataset;
	private final String className;
	private final String categoryAttribute;
	private final int level;
	private double lineRadius = 0.0;
	private double pointRadius = 0.0;

	public PriroTorReader(ConfigNode config) throws ConfigException {
		className = config.getValue("class");
		categoryAttribute = config.getValue("categoryAttribute", (String) null);
		level = config.getValue("level", 0);
		// The radii keep their 0.0 initial values when the configuration gives none.
		lineRadius = config.getValue("lineRadius", lineRadius);
		pointRadius = config.getValue("pointRadius", pointRadius);
		try {
			GeoDatabase database = GeoDatabase.create(config.getAbsolutePathValue("database"), null, null);
			dataset = database.getDataset(config.getValue("dataset"));
		} catch (RaveException e) {
			throw new ConfigException("Failed to open database: " + e.getMessage());
		}
		if (dataset == null) {
			throw new ConfigException("No dataset " + config.getValue("dataset") + " in " + config.getValue("database"));
		}
	}

	@Override
	public final void handle(WorldRect bbox, PointSink pointOut) {
		// Dataset coordinates are world coordinates divided by the dataset's factor.
		double fx = dataset.getFactor(0);
		double fy = dataset.getFactor(1);
		// Floor on the minimum and ceiling on the maximum make the integer bounds cover the whole
		// box. For example, with factor 10, minX 105 gives 10 and maxX 115 gives 12.
		int[] min = { (int) Math.floor(bbox.minX / fx), (int) Math.floor(bbox.minY / fy) };
		int[] max = { (int) Math.ceil(bbox.maxX() / fx), (int) Math.ceil(bbox.maxY() / fy) };
		try {
			GeoIterator it = dataset.getIterator(className, min, max, level);
			// The object, points and parts are reused for every object. The arrays handed to the
			// sink are new for each object.
			GeoObject object = it.createGeoObject();
			PointArray points = new PointArray();
			IntArray parts = new IntArray();
			// Without a category attribute the id is INVALID_ATTRIBUTE_ID, so every object takes
			// the class name as its category.
			short aid = categoryAttribute == null ? ClassObject.INVALID_ATTRIBUTE_ID
					: it.getClassObject().getAttributeId(categoryAttribute);
			while (it.next(object)) {
				String category = aid == ClassObject.INVALID_ATTRIBUTE_ID ? className : object.getAttribute(aid).getString();
				int type = object.getClassObject().getBaseType();
				if (type == ClassObject.GEO_POLYGON_TYPE || type == ClassObject.GEO_SIMPLE_POLYGON_TYPE) {
					object.complexGeometry(points, parts);
					ArrayList<double[]> xs = new ArrayList<double[]>();
					ArrayList<double[]> ys = new ArrayList<double[]>();
					int start = 0;
					// Each entry of parts is the end index of a ring, exclusive. For example,
					// parts {4, 9} gives rings of points 0–3 and 4–8.
					for (int i = 0; i < parts.size(); i++) {
						int end = parts.get(i);
						double[] x = new double[end - start];
						double[] y = new double[end - start];
						for (int j = start; j < end; j++) {
							x[j - start] = points.getX(j) * fx;
							y[j - start] = points.getY(j) * fy;
						}
						xs.add(x);
						ys.add(y);
						start = end;
					}
					pointOut.writeMultiLine(xs, ys, category);
				} else if (type == ClassObject.GEO_POINT_TYPE || type == ClassObject.GEO_SIMPLE_POINT_TYPE) {
					int[] position = new int[2];
					object.pointGeometry(position);
					pointOut.writePoint(position[0] * fx, position[1] * fy, pointRadius, category);
				} else {
					object.lineGeometry(points);
					double[] x = new double[points.size()];
					double[] y = new double[points.size()];
					for (int j = 0; j < x.length; j++) {
						x[j] = points.getX(j) * fx;
						y[j] = points.getY(j) * fy;
					}
					pointOut.writeLine(x, y, lineRadius, category);
				}
			}
		} catch (RaveException e) {
			// handle declares no checked exception, so the RaveException is wrapped, keeping only
			// its message.
			throw new RuntimeException("PriroTor reader failed: " + e.getMessage());
		}
	}
}

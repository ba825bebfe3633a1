/*
 * Builds a table with one grid cell (bin) for each point of a named dataset, from a cell size, a
 * width-to-height ratio and a rectangular or hexagonal cell type read in the constructor. execute
 * computes the cells in Java: rectangles are snapped per point, while hexagons come from a grid
 * laid over the dataset envelope and tested point by point. executeEmpty returns an empty table of
 * the same shape and, for inline sources, adds a load script that computes the same kind of cells
 * inside the script engine. binLabels and centerPoints are shared state that execute, buildBins
 * and executeEmpty rewrite before createBinningTable reads them, so those steps must run first.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Envelope;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;

public final class BinningOperation extends Operation
{
	private static final Logger LOG = Logger.getLogger("com.mivalor.geoanalytics.operations.BinningOperation");

	// ====================================================================================================
	// Fields

	private String[] binLabels;
	/**
	 * Center of each bin, matched by index to binLabels and the polygons. With rectangles and no
	 * center points, its entries stay null.
	 */
	private Point[] centerPoints;

	private final String idField;
	private final String sourceField;
	private final Point[] points;
	private final double cellWidth;
	private final double cellHeight;
	private boolean rectangular = true;
	private final boolean withCenterPoints;
	/**
	 * Column name for the centers. It defaults to the grid name plus "_CenterPoint", but a
	 * requested column whose name ends in "CenterPoint" replaces it.
	 */
	private String centerPointField;

	/**
	 * When true, executeEmpty adds a script that bins rows from the source table by the mapped
	 * geometry or longitude/latitude columns.
	 */
	private final boolean inlineSource;
	private String tableName;
	private String xField;
	private String yField;
	private DataSet dataSet;

	// ====================================================================================================
	// Constructors

	public BinningOperation(final OperationRequest request) throws StatusException
	{
		this.dataSet = request.getDataSets().get(request.getRequiredParameter("dataset", "binning operation"));
		if(dataSet == null)
			throw new StatusException("Dataset named " + request.getRequiredParameter("dataset", "binning operation") + " not found in Binning operation.");
		
		String type = dataSet.metadata.get("_mainType");
		String crs = dataSet.metadata.get("crs");
		String geometryType = dataSet.metadata.get("geometryType");
		// A null crs makes the source not inline, and so does a LOCATIONNAMEDPOINT geometry type.
		// An inline source needs crs "auto" (any case) or an empty crs.
		inlineSource = "inline".equalsIgnoreCase(type) && !"LOCATIONNAMEDPOINT".equalsIgnoreCase(geometryType) && crs!=null && (crs.equalsIgnoreCase("auto") || crs.isEmpty());
		
		if(inlineSource){
			tableName = dataSet.metadata.get("tableName");
			ColumnMapping mapping = new ColumnMapping(dataSet.metadata);
			sourceField = mapping.geometryField;
			this.xField = mapping.longitudeField;
			this.yField = mapping.latitudeField;
		}else{
			this.sourceField = null;
		}
		// These labels line up with points by index. The rectangular path in execute relies on
		// that order.
		this.binLabels = dataSet.getIndexValues();
		this.idField = dataSet.getIndexColumnName();
		// Any failure while reading the point column, not only a type mismatch, is reported as a
		// missing point geometry.
		try{
			this.points = dataSet.getPointColumn(dataSet.getGeometryColumn());
		}catch(Exception e){
			throw new InvalidParameterException("The dataset in the binning operation must have point geometries.");
		}
		
		double sideLength;
		try
		{
			sideLength = ServerUtil.parseDecimal(request.getRequiredParameter("gridSize", "binning operation"));
		}
		catch(final NumberFormatException e)
		{
			throw new InvalidParameterException("The Side length parameter in the binning operation must be a number.");
		}
		// NaN, zero, negative and infinite sizes are all rejected here.
		if(!isPositiveFinite(sideLength))
			throw new InvalidParameterException("The Side length parameter in the binning operation must be a positive number.");

		double widthHeightRatio;
		try
		{
			widthHeightRatio = ServerUtil.parseDecimal(request.getRequiredParameter("gridWidthHeightRatio", "binning operation"));
		}
		catch(final NumberFormatException e)
		{
			throw new InvalidParameterException("The Cell width-height-ratio parameter in the binning operation must be a number.");
		}
		// The product is checked as well, because a valid size and ratio can still overflow or
		// underflow. For example, 1e200 × 1e200 is infinite and 1e-200 × 1e-200 is 0, and both are
		// rejected.
		if(!isPositiveFinite(widthHeightRatio) || !isPositiveFinite(sideLength * widthHeightRatio))
			throw new InvalidParameterException("The Cell width-height-ratio parameter in the binning operation must be a positive number.");
		// gridSize sets the height, and the ratio scales the width. For example, gridSize 2 with
		// ratio 1.5 gives cells 3 wide and 2 high.
		this.cellHeight = sideLength;
		this.cellWidth = sideLength * widthHeightRatio;

		// The comparison ignores case, and a missing "type" counts as rectangular. Every other
		// value selects hexagons.
		rectangular = "rect".equals(request.getParameterOrDefault("type", "RECT").toLowerCase());
		// This must come after rectangular, cellWidth and cellHeight are set, because the default
		// center field name is built from them.
		withCenterPoints = resolveCenterPointField(request.resource);
	}

	private static boolean isPositiveFinite(final double value)
	{
		return value > 0 && !Double.isInfinite(value) && !Double.isNaN(value);
	}

	/**
	 * Returns whether centers are produced. A null filter means no centers. ignoreUnlisted means
	 * centers under the default name. Otherwise, only a listed column ending in "CenterPoint"
	 * enables them, and the first such column gives the name.
	 */
	private boolean resolveCenterPointField(final ColumnFilter filter)
	{
		this.centerPointField = buildGridName(cellWidth, cellHeight, this.rectangular) + "_CenterPoint";
		if(filter == null)
			return false;
		if(filter.ignoreUnlisted)
			return true;

		for(final String cn : filter.getColumnNames())
			if(cn.endsWith("CenterPoint"))
			{
				this.centerPointField = cn;
				return true;
			}

		return false;
	}

	/**
	 * Turns a size into a name-safe label by replacing the decimal point. For example, 0.25
	 * becomes "0_25".
	 */
	private static String formatCellLabel(final double cellSize)
	{
		String d = formatNumber(cellSize);
		return d.replace('.', '_');
	}
	
	/**
	 * Rounds the exact binary value to 8 significant digits (HALF_DOWN), writes it without an
	 * exponent and trims trailing zeros and a trailing point. For example, 0.1 becomes
	 * "0.10000000" and then "0.1".
	 */
	static String formatNumber(double num){
		String result = new BigDecimal(num, new MathContext(8, RoundingMode.HALF_DOWN)).toPlainString();
		// Results with no decimal point, such as "2" or "1500", are returned unchanged.
		if(result.indexOf('.')<=0) return result;
		for(int i=result.length()-1; i>0; i--)
			if(result.charAt(i)!='0' && result.charAt(i)!='.')
				return result.substring(0, i+1);
		// Reached only when every character after the first is '0' or '.'. For example,
		// "5.0000000" returns "5".
		return result.substring(0, 1);
	}

	/**
	 * The first letter gives the type and the sizes follow height first. For example, rectangles 3
	 * wide and 2 high give "RH2W3", and hexagons 1 wide and 0.5 high give "HH0_5W1".
	 */
	private static String buildGridName(final double cellWidth, final double height, final boolean rectangular)
	{
		return (rectangular ? "R" : "H") + 'H' + formatCellLabel(height) + 'W' + formatCellLabel(cellWidth);
	}

	// ====================================================================================================
	// Operation

	@Override
	public final OperationResult execute() throws StatusException
	{
		final String gridName = buildGridName(cellWidth, cellHeight, rectangular);
		MultiPolygon[] binPolygons;
		if(rectangular){
			Point[] binPoints;
			// The loop length comes from binLabels, so points must have at least that many
			// entries.
			final int numPoints = binLabels.length;
			binPolygons = new MultiPolygon[binLabels.length];
			binPoints = new Point[binLabels.length];
			for (int i=0; i<numPoints; i++)
			{
				Point pt = points[i];
				// Snaps each coordinate down to a multiple of the cell size, with the grid
				// anchored at 0. For example, x = 7.4 with width 3 gives floor(2.47) × 3 = 6, so
				// the cell spans 6 to 9. x = -1 gives -3.
				double x0 = Math.floor(pt.getX()/cellWidth) * cellWidth;
				double y0 = Math.floor(pt.getY()/cellHeight) * cellHeight;
				Coordinate v0 = new Coordinate(x0, y0);
				// Repeating v0 closes the ring, which JTS requires for a polygon shell.
				Coordinate[] v = new Coordinate[]{
					v0,
					new Coordinate(x0, y0 + cellHeight),
					new Coordinate(x0 + cellWidth, y0 + cellHeight),
					new Coordinate(x0 + cellWidth, y0),
					v0
				};
				// Reuses the point's own GeometryFactory, so the cell takes the point's precision
				// model and SRID.
				binPolygons[i] = pt.getFactory().createMultiPolygon( new Polygon[]{
					pt.getFactory().createPolygon(v)
				});
				if(withCenterPoints){
					Coordinate center = new Coordinate(x0+cellWidth/2, y0+cellHeight/2);
					binPoints[i] = pt.getFactory().createPoint(center);
				}
			}
			this.centerPoints = binPoints;
		}else{
			// On the hexagonal path, binLabels and centerPoints are replaced as a side effect, so
			// their length follows the number of matches rather than the number of points.
			binPolygons = buildBins();
		}
		DataSet binningTable = createBinningTable(gridName, binPolygons);
		return new OperationResult(binningTable);
	}

	/**
	 * The column arrays are parallel, so binLabels, binPolygons and, when centers are on,
	 * centerPoints must have equal lengths. idField serves as both the first column and the key.
	 */
	private DataSet createBinningTable(String gridName, MultiPolygon[] binPolygons) throws DataSourceException {
		DataSet binningTable;
		if(withCenterPoints){
			binningTable = new DataSet(
					gridName + "BinningTable", 
					new String[]{idField, gridName, centerPointField}, 
					new DataSet.FieldType[]{DataSet.FieldType.STRING, DataSet.FieldType.POLYGON, DataSet.FieldType.POINT}, 
					idField,
					new Object[]{binLabels, binPolygons, centerPoints});
		}else{
			binningTable = new DataSet(
					gridName + "BinningTable", 
					new String[]{idField, gridName}, 
					new DataSet.FieldType[]{DataSet.FieldType.STRING, DataSet.FieldType.POLYGON}, 
					idField,
					new Object[]{binLabels, binPolygons});
		}
		return binningTable;
	}

	/**
	 * Lays a staggered hexagon grid over the dataset envelope and adds one row for each pair of a
	 * hexagon and a geometry it strictly contains. A point inside no hexagon, for example one
	 * exactly on an edge, gets no row, and a point inside several hexagons gets several.
	 */
	private MultiPolygon[] buildBins() throws DataSourceException{
		List<MultiPolygon> binPolygons = new ArrayList<MultiPolygon>();
		List<Point> binPoints = new ArrayList<Point>();
		Envelope extent = dataSet.getEnvelope();
		// Dividing by cos(30°) sets the 30° vertices at x offset ±cellWidth/2. For example,
		// cellWidth 2 gives a radius of about 1.155 and vx0 = 1.
		double hexRadiusX = cellWidth/2/Math.cos(Math.PI/6);
		// sin(90°) is 1, so the top vertex sits cellHeight/2 above the center. For example,
		// cellHeight 2 gives vy1 = 1 and vy0 = 0.5.
		double hexRadiusY = cellHeight/2/Math.sin(Math.PI/2);
		// Vertex offsets at 30°, 90°, 150°, 210°, 270° and 330°, which give a hexagon with a
		// vertex at top and bottom. vx1 and vx4 come out only a rounding error away from 0.
		final double vx0 = hexRadiusX * Math.cos(Math.PI/6);
		final double vx1 = hexRadiusX * Math.cos(Math.PI/2);
		final double vx2 = hexRadiusX * Math.cos(Math.PI * 5 / 6);
		// 7*PI/6
		final double vx3 = hexRadiusX * Math.cos(3.6651914291880923);
		final double vx4 = hexRadiusX * Math.cos(Math.PI * 3 / 2);
		final double vx5 = hexRadiusX * Math.cos(Math.PI * 11 / 6);
		final double vy0 = hexRadiusY * Math.sin(Math.PI/6);
		final double vy1 = hexRadiusY * Math.sin(Math.PI/2);
		final double vy2 = hexRadiusY * Math.sin(Math.PI * 5 / 6);
		final double vy3 = hexRadiusY * Math.sin(3.6651914291880923);
		final double vy4 = hexRadiusY * Math.sin(Math.PI * 3 / 2);
		final double vy5 = hexRadiusY * Math.sin(Math.PI * 11 / 6);
		// Padding the extent by one radius on each side keeps points near the envelope's edge
		// inside some hexagon.
		double minX = extent.getMinX() - hexRadiusX;
		double maxX = extent.getMaxX() + hexRadiusX;
		double minY = extent.getMinY() - hexRadiusY;
		double maxY = extent.getMaxY() + hexRadiusY;
		double gridWidth = maxX - minX;
		double gridHeight = maxY - minY;
		List<Polygon> hexPolygons = new ArrayList<Polygon>();
		List<Point> centerPoints = new ArrayList<Point>();
		GeometryFactory geomFactory = new GeometryFactory();
		// Columns step by cellWidth and rows by 0.75 × cellHeight. Each bound is fractional, so
		// the count rounds up. For example, gridWidth 7 with cellWidth 2 gives columns 0 to 3.
		for (int i=0; i<gridWidth/cellWidth; i++) {
			for (int j=0; j<gridHeight/(cellHeight*.75); j++){
				// Odd rows shift half a cell to the right. For example, i = 1, j = 1, minX 0 and
				// cellWidth 2 give centerX 3.
				double centerX = minX + (i * cellWidth) + ((j % 2) * cellWidth * 0.5);
				double centerY = minY + (j* cellHeight * 0.75);
				hexPolygons.add(geomFactory.createPolygon(new Coordinate[]{
						new Coordinate(centerX + vx0, centerY + vy0),
						new Coordinate(centerX + vx1, centerY + vy1),
						new Coordinate(centerX + vx2, centerY + vy2),
						new Coordinate(centerX + vx3, centerY + vy3),
						new Coordinate(centerX + vx4, centerY + vy4),
						new Coordinate(centerX + vx5, centerY + vy5),
						new Coordinate(centerX + vx0, centerY + vy0)
						}));
				centerPoints.add(geomFactory.createPoint(new Coordinate(centerX, centerY)));
			}
		}
		List<String> indexValues = new ArrayList<String>();
		for (int i=0; i<hexPolygons.size(); i++) {
			Polygon polygon = hexPolygons.get(i);
			Point point = centerPoints.get(i);
			// The envelope query only narrows the candidates, and contains then makes the exact
			// test.
			List<Integer> result = dataSet.findIntersecting(polygon.getEnvelopeInternal());
			for(Integer index : result){
				try {
					if(polygon.contains(dataSet.getGeometries()[index])){
						indexValues.add(dataSet.getIndexValues()[index]);
						MultiPolygon mp = geomFactory.createMultiPolygon(new Polygon[]{polygon});
						binPolygons.add(mp);
						binPoints.add(point);
					}
				} catch (DataSourceException e) {
					LOG.error(e);
				}
			}
		}
		this.binLabels = indexValues.toArray(new String[indexValues.size()]);
		this.centerPoints = binPoints.toArray(new Point[binPoints.size()]);
		return binPolygons.toArray(new MultiPolygon[binPolygons.size()]);
	}

	@Override
	public final OperationResult executeEmpty() throws StatusException
	{
		final String gridName = buildGridName(cellWidth, cellHeight, rectangular);
		// Zero-length centers keep the arrays at equal lengths when the table includes the center
		// column.
		this.centerPoints = new Point[0];

		DataSet binningTable = createBinningTable(gridName, new MultiPolygon[0]);
		OperationResult emptyBinning = new OperationResult(binningTable);

		if(inlineSource){

			// Keeps the text after the first '.', or the whole name if there is none. For example,
			// "Table.id" becomes "id".
			final String sid = idField.substring(idField.indexOf('.')+1, idField.length());
			final String script;
			// A latitude field means separate x and y columns. Otherwise, both coordinates are
			// parsed from "[x,y]" text in sourceField.
			if(yField != null){
				if(rectangular){
					// The same floor snapping as execute, written in the script language.
					// Locale.US and formatNumber keep '.' as the decimal separator.
					script = String.format(
							Locale.US,
							"[GridTempTable]:\n"
									+ "Load\n"
									+ "  [%2$s],\n"
									+ "  Floor([%3$s]/%5$s) * %5$s as x,\n"
									+ "  Floor([%4$s]/%6$s) * %6$s as y\n"
									+ "resident [%1$s]\n",
									tableName,
									sid,
									xField,
									yField,
									formatNumber(cellWidth),
									formatNumber(cellHeight))
								+ buildRectTable(sid, cellWidth, cellHeight, gridName)
								+ buildTagScript(sid, gridName);
				}else{
					// Both radii divide by 2·cos(30°) = √3. For example, cellWidth 3 gives a
					// radius of about 1.732.
					double hexRadiusX = cellWidth / (2*Math.cos(Math.PI/6));
					double hexRadiusY = cellHeight / (2*Math.cos(Math.PI/6));
					// qq and rr are axial hex coordinates: qq = (√3/3·x − 1/3·y) scaled by the
					// radii, and rr = 2/3·y/radius. %f writes six decimals with '.' because of
					// Locale.US.
					script = String.format(
							Locale.US,
							"[HexTemp1]:\n"
									+ "Load\n"
									+ "  %2$s,\n"
									+ "  sqrt(3)/3 * %3$s/%5$f - 1/3 * %4$s/%6$f as qq,\n"
									+ "  2/3 * %4$s/%6$f as rr\n"
									+ "Resident '%1$s'\n",
									tableName,
									sid,
									xField,
									yField,
									hexRadiusX,
									hexRadiusY)
								+ buildHexTable(sid, hexRadiusX, hexRadiusY, gridName)
								+ buildTagScript(sid, gridName);
				}
			}else{
				// subfield picks the first and second comma-separated values from the text between
				// the square brackets.
				if(rectangular){
					script = String.format(
							Locale.US,
							"[GridTempTable]:\n"
									+ "Load\n"
									+ "  [%2$s],\n"
									+ "  Floor(subfield(TextBetween([%3$s], '[', ']'), ',' ,1)/%4$s) * %4$s as x,\n"
									+ "  Floor(subfield(TextBetween([%3$s], '[', ']'), ',' ,2)/%5$s) * %5$s as y\n"
									+ "resident [%1$s]\n",
									tableName,
									sid,
									sourceField,
									formatNumber(cellWidth),
									formatNumber(cellHeight))
								+ buildRectTable(sid, cellWidth, cellHeight, gridName)
								+ buildTagScript(sid, gridName);
				}else{
					double hexRadiusX = cellWidth / (2*Math.cos(Math.PI/6));
					double hexRadiusY = cellHeight / (2*Math.cos(Math.PI/6));
					script = String.format(
							Locale.US,
							"[HexTemp1]:\n"
									+ "Load\n"
									+ "  %2$s,\n"
									+ "  sqrt(3)/3 * subfield(TextBetween(%3$s, '[', ']'), ',' ,1)/%4$f - 1/3 * subfield(TextBetween(%3$s, '[', ']'), ',' ,2)/%5$f as qq,\n"
									+ "  2/3 * subfield(TextBetween(%3$s, '[', ']'), ',' ,2)/%5$f as rr\n"
									+ "Resident '%1$s'\n",
									tableName,
									sid,
									sourceField,
									hexRadiusX,
									hexRadiusY)
								+ buildHexTable(sid, hexRadiusX, hexRadiusY, gridName)
								+ buildTagScript(sid, gridName);
				}
			}
			emptyBinning.addScript(script, OperationResult.ScriptMode.REPLACE);
		}
		
		return emptyBinning;
	}

	/**
	 * Builds a grid table from GridTempTable. The leading ";" ends the caller's preceding Load.
	 * Each row gets a closed five-corner ring text and a center at half width and half height from
	 * (x, y). The temporary table is dropped afterward.
	 */
	private static String buildRectTable(final String sid, final double cellWidth, final double cellHeight, final String gridName)
	{
		final String script = 
				";\n\n" +
					"[%6$sGridTable]:\n" +
					"Load\n" +
					"  [%1$s],\n" +
					"  '[[[[' & Num(x,'########','.') & ',' & Num(y,'########','.') & '],['\n" +
					"    & Num(x,'########','.') & ',' & Num(y+%3$s,'########','.') & '],['\n" +
					"    & Num(x+%2$s,'########','.') & ',' & Num(y+%3$s,'########','.') & '],['\n" +
					"    & Num(x+%2$s,'########','.') & ',' & Num(y,'########','.') & '],['\n" +
					"    & Num(x,'########','.') & ',' & Num(y,'########','.') & ']]]]' as %6$s,\n" +
					"    '[' & Num(x+%4$s,'########','.') & ',' & Num(y+%5$s,'########','.') & ']' as %6$s_CenterPoint\n" +
					"resident [GridTempTable]\n" +
					";\n\n" +
					"drop tables GridTempTable;\n";
		// Argument order: %1 is sid, %2 and %3 are width and height, %4 and %5 are their halves,
		// and %6 is the grid name.
		return String.format(Locale.US, script, sid, formatNumber(cellWidth), formatNumber(cellHeight), formatNumber(cellWidth/2), formatNumber(cellHeight/2), gridName);
	}

	/**
	 * Turns axial qq and rr into hexagon text in stages. First it adds ss = −qq − rr. Then it
	 * rounds all three and recomputes the component with the largest rounding error from the other
	 * two, so their sum stays 0. Last, it converts the rounded cell back to a center and adds the
	 * six vertex offsets. Each stage drops its input table.
	 */
	private static String buildHexTable(final String sid, final double hexRadiusX, final double hexRadiusY, final String gridName)
	{
		// Cosines of the same six vertex angles buildBins uses, from 30° to 330° in 60° steps.
		final double clockWise30DegreeSin = Math.cos(Math.PI/6),
		counterClockwise30DegreeSin = Math.cos(Math.PI/2),
		counterClockwise90DegreeSin = Math.cos(Math.PI * 5 / 6),
		// 7*PI/6
		counterClockwise150DegreeSin = Math.cos(3.6651914291880923),
		counterClockwise90DegreeCos = Math.cos(Math.PI * 3 / 2),
		clockWise30DegreeCos = Math.cos(Math.PI * 11 / 6);
		final double vx0 = hexRadiusX * clockWise30DegreeSin;
		final double vx1 = hexRadiusX * counterClockwise30DegreeSin;
		final double vx2 = hexRadiusX * counterClockwise90DegreeSin;
		final double vx3 = hexRadiusX * counterClockwise150DegreeSin;
		final double vx4 = hexRadiusX * counterClockwise90DegreeCos;
		final double vx5 = hexRadiusX * clockWise30DegreeCos;
		// Sines of those same six angles, in the same order.
		final double clockWise30DegreeCos2 = Math.sin(Math.PI/6),
			counterClockwise30DegreeCos2 = Math.sin(Math.PI/2),
			counterClockwise90DegreeCos2 = Math.sin(Math.PI * 5 / 6),
			counterClockwise150DegreeCos2 = Math.sin(3.6651914291880923),
			counterClockwise90DegreeSin2 = Math.sin(Math.PI * 3 / 2),
			clockWise30DegreeSin2 = Math.sin(Math.PI * 11 / 6);
		final double vy0 = hexRadiusY * clockWise30DegreeCos2;
		final double vy1 = hexRadiusY * counterClockwise30DegreeCos2;
		final double vy2 = hexRadiusY * counterClockwise90DegreeCos2;
		final double vy3 = hexRadiusY * counterClockwise150DegreeCos2;
		final double vy4 = hexRadiusY * counterClockwise90DegreeSin2;
		final double vy5 = hexRadiusY * clockWise30DegreeSin2;
		String script =
				";\n\n" +
					"[HexRoundTable1]:\n" +
					"Load\n" +
					"  %1$s,\n" +
					"  qq,\n" +
					"  rr,\n" +
					"  -qq - rr as ss\n" +
					"Resident [HexTemp1]\n" +
					";\n" +
					"drop table [HexTemp1];\n\n" +


					"[HexRoundTable2]:\n" +
					"Load\n" +
					"  %1$s,\n" +
					"  qq,\n" +
					"  rr,\n" +
					"  ss,\n" +
					"  fabs(Round(qq) - qq) as qDiff,\n" +
					"  fabs(Round(rr) - rr) as rDiff,\n" +
					"  fabs(Round(ss) - ss) as sDiff\n" +
					"Resident [HexRoundTable1]\n" +
					";\n" +
					"drop table [HexRoundTable1];\n\n" +


					"[HexRoundTable3]:\n" +
					"Load\n" +
					"  %1$s,\n" +
					"  If(qDiff > rDiff and qDiff > sDiff, -Round(rr) - Round(ss), Round(qq)) as rq,\n" +
					"  If(rDiff > sDiff and (qDiff <= rDiff or qDiff <= sDiff), -Round(qq) - Round(ss), Round(rr)) as rr,\n" +
					"  If((qDiff <= rDiff or qDiff <= sDiff) and (rDiff <= sDiff), -Round(qq) - Round(rr), Round(ss)) as rs\n" +
					"Resident [HexRoundTable2]\n" +
					";\n" +
					"drop table [HexRoundTable2];\n\n" +


					"[HexToCoordTable]:\n" +
					"Load\n" +
					"  %1$s,\n" +
					"  (sqrt(3) * rq + sqrt(3)/2 * rr) * %3$f as lon,\n" +
					"  (3/2 * rr) * %4$f as lat\n" +
					"Resident [HexRoundTable3]\n" +
					";\n" +
					"drop table [HexRoundTable3];\n\n" +


					"[%2$sGridTable]:\n" +
					"Load\n" +
					"  %1$s,\n" +
					"  '[[[['\n" +
					"    & Num(lon + %5$f,'########','.') & ',' & Num(lat + %11$f,'########','.') & '],['\n" +
					"    & Num(lon + %6$f,'########','.') & ',' & Num(lat + %12$f,'########','.') & '],['\n" +
					"    & Num(lon + %7$f,'########','.') & ',' & Num(lat + %13$f,'########','.') & '],['\n" +
					"    & Num(lon + %8$f,'########','.') & ',' & Num(lat + %14$f,'########','.') & '],['\n" +
					"    & Num(lon + %9$f,'########','.') & ',' & Num(lat + %15$f,'########','.') & '],['\n" +
					"    & Num(lon + %10$f,'########','.') & ',' & Num(lat + %16$f,'########','.') & '],['\n" +
					"    & Num(lon + %5$f,'########','.') & ',' & Num(lat + %11$f,'########','.')\n" +
					"    & ']]]]' as %2$s,\n" +
					"    '[' & Num(lon,'########','.') & ',' & Num(lat,'########','.') & ']' as %2$s_CenterPoint\n" +
					"Resident [HexToCoordTable]\n" +
					";\n" +
					"drop table [HexToCoordTable];\n";




		// Vertex k uses %(5+k) for x and %(11+k) for y. The ring closes by repeating %5 and %11.
		return String.format(Locale.US, script, sid, gridName, hexRadiusX, hexRadiusY, vx0, vx1, vx2, vx3, vx4, vx5, vy0, vy1, vy2, vy3, vy4, vy5);
	}

	/**
	 * The column names here must match the ones the grid table scripts create: the grid name and
	 * the grid name plus "_CenterPoint".
	 */
	private static String buildTagScript(final String sid, final String gridName)
	{
		final String fmt =
				"tag field [%2$s] with '$geopolygon';\n" +
				"tag field [%2$s_CenterPoint] with '$geopoint';\n";
		return String.format(Locale.US, fmt, sid, gridName);
	}

}

package prirotor.server.impl;

import java.awt.Graphics;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.StreamTokenizer;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.zip.Adler32;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

import javax.crypto.spec.SecretKeySpec;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.NullArgumentException;
import org.apache.commons.lang3.mutable.MutableLong;
import org.eclipse.jdt.annotation.NonNull;
import org.kabeja.dxf.DXFArc;
import org.kabeja.dxf.DXFCircle;
import org.kabeja.dxf.DXFLWPolyline;
import org.kabeja.dxf.DXFMLine;
import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFVertex;
import org.kabeja.dxf.helpers.MLineConverter;
import org.kabeja.dxf.helpers.Point;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.locationtech.jts.precision.GeometryPrecisionReducer;

import prirotor.ClassObject;
import prirotor.DataObject;
import prirotor.GeoObject;
import prirotor.IntArray;
import prirotor.PointArray;
import prirotor.RaveException;
import prirotor.Route;
import prirotor.SharedResources;
import prirotor.map.GeoMap;
import prirotor.misc.ConfigNode;
import prirotor.misc.CoordinateTransformer;
import prirotor.misc.ObjectArray;

public class ServerUtil {
	public String[] strings = new String[256];
	public HashMap<String, Integer> stringIndexes = new HashMap<>();
	
	@SuppressWarnings("serial")
	public static final class StringTableFullException extends RuntimeException {}
	
	public final int internString(String str) {
		Integer i = stringIndexes.get(str);
		if(i != null) return i;
		if(stringIndexes.size() >= 255) throw new StringTableFullException();
		strings[stringIndexes.size()] = str;
		stringIndexes.put(str, new Integer(stringIndexes.size()));
		return stringIndexes.size() - 1;
	}
	public final int lookupString(String str) {
		Integer i = stringIndexes.get(str);
		
		if(i != null) return i;
		else return Integer.MAX_VALUE;
	}
	
	public static void
	readArguments( ConfigNode config, Properties out ) throws ConfigException
	{
		ConfigNode[] nodes = config.getSubNodes("Argument");
		for( int i = 0, nl = nodes.length; i < nl; ++i ) {
			out.setProperty( nodes[i].getValue("name", "").trim(), nodes[i].getValue("value", "").trim() );
		}
	}
	
	public static int
	writeNode( ConfigNode node, int level, StringBuffer buf ) throws ConfigException {
		final ConfigNode[] nodes;
		final String cont;
		
		buf.append("E<").append(level).append(node.getName()).append("|");
		writeAttributes( node, level, buf );
		buf.append(">\n");
		
		nodes = node.getSubNodes();
		cont = node.getContents().trim();
		if( cont.length() > 0 ) {
			buf.append("C:").append(cont).append("\n");
		}
		for( int i = 0, nl = nodes.length; i < nl; i++ ) {
			level = writeNode( nodes[i], 1 + level, buf );
		}
		buf.append("</>\n");
		return level;
	}
	
	public static void
	writeAttributes( ConfigNode node, int level, StringBuffer buf ) throws ConfigException {
		final Enumeration<?> names = node.getNames();
		final List<String> attrs = new ArrayList<String>();
		
		while(names.hasMoreElements()) {
			final String name = (String) names.nextElement();
			final String value = node.getValue(name);
			attrs.add(name + "." + value);
		}
		Collections.sort( attrs );
		for( String s: attrs ) {
			buf.append("A").append(level).append(s).append(",");
		}
	}
	
	public static boolean
	hasSameAttributes( ConfigNode config1, ConfigNode config2 ) throws ConfigException {
		final Enumeration<?> e = config1.getNames();
		
		while( e.hasMoreElements() ) {
			final String name = (String) e.nextElement();
			
			if( !config2.hasValue(name) || !config1.getValue(name).equals( config2.getValue(name) ) ) {
				return false;
			}
		}
		return true;
	}
	
	public static boolean
	isSameNode( ConfigNode config1, ConfigNode config2 ) throws ConfigException {
		boolean same = true;
		if( config1.getName().equals( config2.getName() ) &&
				config1.getContents().equals( config2.getContents() ) &&
				hasSameAttributes( config1, config2 ) &&
				hasSameAttributes( config2, config1 ) ) {
		}
		else {
			same = false;
		}
		if( same ) {
			final ConfigNode[] left = config1.getSubNodes();
			final ConfigNode[] right = config2.getSubNodes();
			
			if( left.length == right.length ) {
				for( int i = 0, n = left.length; i < n; i++ ) {
					if( !isSameNode(left[i], right[i]) ) {
						return false;
					}
				}
				return true;
			}
		}
		return false;
	}
	
	// Only the first two names are checked.
	public static String
	getFirstValue( ConfigNode config, String[] names, String defval ) {
		for( int i = 0; i < 2; i++ ) {
			final String name = names[i];
			if( config.hasValue(name) ) {
				return config.getValue(name, (String)null );
			}
		}
		return defval;
	}
	
	// Only the first two names are checked.
	public static boolean
	getFirstBoolean( ConfigNode config, String[] names, boolean defval ) {
		for( int i = 0; i < 2; i++ ) {
			final String name = names[i];
			if( config.hasValue(name) ) {
				return config.getValue(name, false );
			}
		}
		return defval;
	}
	
	// Only the first two names are used.
	public static ConfigNode[] getAllSubNodes( ConfigNode config, String[] names ) throws ConfigException {
		final ArrayList<ConfigNode> nl = new ArrayList<ConfigNode>();
		
		for( int i = 0; i < 2; i++ ) {
			final String name = names[i];
			nl.addAll( Arrays.asList( config.getSubNodes(name) ) );
		}
		return( nl.toArray( new ConfigNode[0] ) );
	}
	
	public static String getValueOrDefault( ConfigNode cfg, String attr, String dflt ) {
		if( cfg == null ) {
			return dflt;
		}
		else {
			return cfg.getValue( attr, dflt );
		}
	}
	
	public static double parseDecimal( String s ) {
		return Double.parseDouble( s.replace(",", ".") );
	}
	
	public static MultiLineString arcToLine(DXFArc arc, GeometryFactory factory, Transform2D xform) {
		final double resolution = 15.0;
		ArrayList<Coordinate> coords = new ArrayList<>();
		double angle = 0.0;
		Point p = arc.getPointAt(arc.getStartAngle());
		coords.add(xform.transform(new Coordinate(p.getX(),p.getY())));
		while(angle + resolution <= arc.getTotalAngle()) {
			angle += resolution;
			p = arc.getPointAt(arc.getStartAngle() + angle);
			coords.add(xform.transform(new Coordinate(p.getX(),p.getY())));
		}
		p = arc.getPointAt(arc.getEndAngle());
		coords.add(xform.transform(new Coordinate(p.getX(),p.getY())));
		LineString[] lines = { factory.createLineString(coords.toArray(new Coordinate[0])) };
		return (factory.createMultiLineString(lines));
	}

	public static MultiLineString lwPolylineToLine(DXFLWPolyline polyline, GeometryFactory factory, Transform2D xform) throws StatusException {
		ArrayList<Coordinate> coords = new ArrayList<Coordinate>();
		try {
			for(int i = 0; i < polyline.getVertexCount(); i++) {
				DXFVertex v = polyline.getVertex(i);
				coords.add(xform.transform(new Coordinate(v.getX(),v.getY())));
				if(v.getBulge() != 0.0 && polyline.getVertexCount() > i + 1)
					coords.addAll(arcToCoordinates(bulgeToArc(polyline.getVertex(i),polyline.getVertex(i+1)), xform));
			}
		} catch(Exception e) {
			throw new StatusException("Error while parsing LWPolyLine." + e.getMessage());
		}
		if(polyline.isClosed()) {
			Coordinate c = coords.get(0);
			coords.add(new Coordinate(c.x, c.y));
		}
		if(coords.size() < 2) throw new StatusException("Too few coordinates for LWPolyLine.");
		LineString[] lines = { factory.createLineString(coords.toArray(new Coordinate[0])) };
		return (factory.createMultiLineString(lines));
	}

	public static MultiLineString polylineToLine(DXFPolyline polyline, GeometryFactory factory, Transform2D xform) throws StatusException {
		ArrayList<Coordinate> coords = new ArrayList<Coordinate>();
		try {
			for(int i = 0; i < polyline.getVertexCount(); i++) {
				DXFVertex v = polyline.getVertex(i);
				coords.add(xform.transform(new Coordinate(v.getX(),v.getY())));
				if(v.getBulge() != 0.0 && polyline.getVertexCount() > i + 1)
					coords.addAll(arcToCoordinates(bulgeToArc(polyline.getVertex(i),polyline.getVertex(i+1)), xform));
			}
		} catch(Exception e) {
			throw new StatusException("Error while parsing PolyLine");
		}
		if(polyline.isClosed()) {
			Coordinate c = coords.get(0);
			coords.add(new Coordinate(c.x, c.y));
		}
		if(coords.size() < 2) throw new StatusException("Too few coordinates for PolyLine.");
		LineString[] lines = { factory.createLineString(coords.toArray(new Coordinate[0])) };
		return (factory.createMultiLineString(lines));
	}

	public static MultiLineString circleToLine(DXFCircle circle, GeometryFactory factory, Transform2D xform) {
		Point p;
		int resolution = 15;
		ArrayList<Coordinate> coords = new ArrayList<Coordinate>();
		p = circle.getPointAt(0.0);
		coords.add(xform.transform(new Coordinate(p.getX(),p.getY())));
		for(int angle = resolution; angle + resolution <= 360; angle += resolution) {
			p = circle.getPointAt(angle);
			coords.add(xform.transform(new Coordinate(p.getX(),p.getY())));
		}
		p = circle.getPointAt(360.0);
		coords.add(xform.transform(new Coordinate(p.getX(),p.getY())));
		LineString[] lines = { factory.createLineString(coords.toArray(new Coordinate[0])) };
		return (factory.createMultiLineString(lines));
	}

	public static MultiLineString mlineToLine(DXFMLine mline, GeometryFactory factory, Transform2D xform) throws StatusException {
		LineString[] lines;
		DXFPolyline[] polylines = MLineConverter.toDXFPolyline(mline);
		lines = new LineString[polylines.length];
		for(int i = 0; i < polylines.length; i++)
			lines[i] = factory.createLineString(polylineToLine(polylines[i], factory, xform).getCoordinates());
		return (factory.createMultiLineString(lines));
	}
	
	public static DXFArc bulgeToArc(DXFVertex v1, DXFVertex v2) {
		double startAngle, endAngle;
		double bulge = v1.getBulge();
		double x1 = v1.getX();
		double y1 = v1.getY();
		double x2 = v2.getX();
		double y2 = v2.getY();
		double midx = (x1 + x2) / 2.0;
		double midy = (y1 + y2) / 2.0;
		double c = Math.sqrt(((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2)));
		double r = c / (2 * Math.sin(4 * Math.atan(Math.abs(v1.getBulge()))/2));
		double dx = Math.sqrt(Math.pow(r, 2) - Math.pow(c / 2, 2)) * (y1 - y2) / c;
		double dy = Math.sqrt(Math.pow(r, 2) - Math.pow(c / 2, 2)) * (x2 - x1) / c;
		double xc, yc;
		DXFArc arc = new DXFArc();
		if(bulge > 0.0) {
			xc = midx + dx;
			yc = midy + dy;
			startAngle = Math.toDegrees(Math.atan2(y1 - yc, x1 - xc));
			endAngle = Math.toDegrees(Math.atan2(y2 - yc, x2 - xc));
			arc.setCounterClockwise(false);
		} else {
			xc = midx - dx;
			yc = midy - dy;
			startAngle = Math.toDegrees(Math.atan2(y2 - yc, x2 - xc));
			endAngle = Math.toDegrees(Math.atan2(y1 - yc, x1 - xc));
			arc.setCounterClockwise(true);
		}
		Point c2d = new Point();
		c2d.setX(xc);
		c2d.setY(yc);
		arc.setRadius(r);
		arc.setCenterPoint(c2d);
		arc.setStartAngle(startAngle);
		arc.setEndAngle(endAngle);
		return (arc);
	}
	
	public static ArrayList<Coordinate> arcToCoordinates(DXFArc arc, Transform2D xform) {
		ArrayList<Coordinate> coords = new ArrayList<Coordinate>();
		Point point;
		double resolution = 15.0;
		double angle = 0.0;
		while(angle + resolution <= arc.getTotalAngle()) {
			angle += resolution;
			point = arc.getPointAt(arc.getStartAngle() + angle);
			coords.add(xform.transform(new Coordinate(point.getX(),point.getY())));
		}
		if(arc.isCounterClockwise()) Collections.reverse(coords);
		return(coords);
	}
	
	public static HashMap<String, Object> asMap(Object obj) {
		try {
			return (HashMap<String, Object>) obj;
		}
		catch(Exception e) {
			throw new RuntimeException("Expected object");
		}
	}
	
	public static ArrayList<Object> asList(Object obj) {
		try {
			return (ArrayList<Object>)obj;
		}
		catch(Exception e) {
			throw new RuntimeException("Expected array");
		}
	}
	
	public static Double asDouble(Object obj) {
		if(obj == null) return null;
		try {
			Number num = (Number) obj;
			return num.doubleValue();
		}
		catch(Exception e1) {
			try {
				return new Double(obj.toString());
			}
			catch(Exception e2) {
				throw new RuntimeException("Expected number");
			}
		}
	}
	
	public static Integer asInteger(Object obj) {
		if(obj == null) return null;
		try {
			Number num = (Number) obj;
			return num.intValue();
		}
		catch(Exception e) {
			try {
				return new Integer(obj.toString());
			}
			catch(Exception e1) {
				throw new RuntimeException("Expected number");
			}
		}
	}
	
	public static Boolean asBoolean(Object obj) {
		if(obj == null) return null;
		try {
			return (Boolean)obj;
		}
		catch(Exception e) {
			throw new RuntimeException("Expected boolean");
		}
	}
	
	public static TreeNode parseWkt(String wkt) throws DataSourceException {
		// Builds a tree of the WKT keywords, values and quoted names.
		StringReader r = null;
		StreamTokenizer st = null;
		Stack<TreeNode> stack;
		TreeNode root = null;
		TreeNode current = null;
		
		wkt = wkt.replace((char)8220, '"').replace((char)8221, '"');
		stack = new Stack<>();
		try {
			r = new StringReader(wkt);
			try {
				st = new StreamTokenizer(r);
				st.resetSyntax();
				st.wordChars('a', 'z');
				st.wordChars('A', 'Z');
				st.wordChars(' '+128, 255);
				st.wordChars('0', '9');
				st.wordChars('-', '-');
				st.wordChars('+', '+');
				st.wordChars('.', '.');
				st.whitespaceChars('\u0000','\u0020');
				st.commentChar('#');
				st.eolIsSignificant(false);
				st.quoteChar('"');
				while(st.nextToken() != StreamTokenizer.TT_EOF) {
					switch(st.ttype) {
					case StreamTokenizer.TT_WORD:
						current = new TreeNode(st.sval.toUpperCase());
						if(!stack.isEmpty()) stack.peek().children.add(current);
						else root = current;
						break;
					case '"':
						// Quoted names keep their case
						stack.peek().children.add(new TreeNode(st.sval));
						break;
					case '[':
						stack.push(current);
						break;
					case ']':
						stack.pop();
						break;
					default:
						break;
					}
				}
			}
			finally {
				r.close();
			}
		}
		catch(Exception e) {
			throw new DataSourceException("Could not parse WKT CRS. Please set manually.");
		}
		if( root == null ) return( new TreeNode("EMPTY") );
		return root;
	}
	
	public static void
	bindStringLists( PreparedStatement stmt,
			Set<String> queries, Set<String> allow, Set<String> deny,
			Set<String> allowOrg, ArrayList<GeocodeResult> results,
			int offset, int count
	) throws SQLException {
		int k = 1;
		PreparedStatement s = stmt;
		ArrayList<GeocodeResult> l = results;
		int i = offset;
		
		k = bindSetValues(s, k, queries);
		k = bindSetValues(s, k, allow);
		k = bindSetValues(s, k, deny);
		k = bindSetValues(s, k, allowOrg);
		// Now set list of results.
		while( i < count ) {
			s.setString(k++, l.get(i++).key);
		}
	}
	
	public static void
	bindStringSets( PreparedStatement ps, Set<String> allow, Set<String> deny ) throws SQLException {
		int k = 1;
		PreparedStatement s = ps;
		
		k = bindSetValues(s, k, allow);
		k = bindSetValues(s, k, deny);
	}

	public static Object
	buildLikeClause( String qpName, Set<String> allowDeny ) {
		if( allowDeny != null && !allowDeny.isEmpty() ) {
			StringBuilder sIn = new StringBuilder();
			StringBuilder sLike = new StringBuilder();
			StringBuilder s = sIn;
			
			for( String string : allowDeny ) {
				if( string.endsWith("*") ) {
					if( sLike.length() > 0 ) sLike.append(" or ");
					s = sLike;
					s.append(qpName).append(" like ?");
				}
				else {
					if( sIn.length() > 0 ) sIn.append(',');
					s = sIn;
					s.append('?');
				}
			}
			if( sIn.length() == 0 && sLike.length() == 0 ) return "";
			s = new StringBuilder(" and (");
			if( sIn.length() > 0 ) s.append(qpName).append(" in (").append(sIn).append(")");
			if( sLike.length() > 0 ) {
				if( sIn.length() > 0 ) s.append(" or ");
				s.append(sLike);
			}
			s.append(")");
			return s.toString();
		}
		return "";
	}
	
	public static int
	bindSetValues( PreparedStatement ps, int k, Set<String> allowDeny ) throws SQLException {
		if( allowDeny != null && !allowDeny.isEmpty() ) {
			boolean hasWildcard = false;
			// Go through values first. Wildcard patterns come later.
			for( String string : allowDeny ) {
				final String s = string;
				
				if( s.endsWith("*") ) {
					hasWildcard = true;
				}
				else {
					final int k0 = k;
					k = k0 + 1;
					ps.setString( k0, s.trim() );
				}
			}
			if( hasWildcard ) {
				for( final String string : allowDeny ) {
					final String s = string;
					if( s.endsWith("*") ) {
						final int k0 = k;
						k = k0 + 1;
						ps.setString( k0, s.trim().replace('*', '%') );
					}
				}
			}
		}
		return k;
	}
	
	public static String
	buildInClause( String qpName, int offset, int count ) {
		if( count > offset ) {
			final StringBuilder s = new StringBuilder();
			s.append(" and ").append(qpName).append(" in (?");
			for( int i = offset + 1; i < count; i++ ) {
				s.append(",?");
			}
			s.append(')');
			return s.toString();
		}
		return "";
	}
	
	public static Geometry makeValid(Geometry g) {
		if (!g.isValid()) {
			g = GeometryPrecisionReducer.reduce(g, new PrecisionModel(10000));
		}
		return g;
	}
	
	/**
	 * Removes holes with an area below 1.0 from each multipolygon in place.
	 * @param multipolygons The MultiPolygons that will have their small holes removed
	 * @param threshold Not used; the area limit is always 1.0
	 */
	public static void removeSmallHoles(MultiPolygon[] multipolygons, double threshold) {
		final double minArea = 1.0;
		for(int i = 0; i < multipolygons.length; i++) {
			MultiPolygon mp = multipolygons[i];
			for(int j = 0; j < mp.getNumGeometries(); j++) {
				Polygon p0 = (Polygon) mp.getGeometryN(j);
				Polygon p1 = dropSmallHoles(p0, minArea);
				if(p0 != p1) {
					Polygon[] polys = new Polygon[mp.getNumGeometries()];
					for(int x = 0; x < j; x++) {
						polys[x] = (Polygon) mp.getGeometryN(x);
					}
					polys[j] = p1;
					for(int x = j+1; x < mp.getNumGeometries(); x++) {
						polys[x] = dropSmallHoles((Polygon) mp.getGeometryN(x), minArea);
					}
					mp = mp.getFactory().createMultiPolygon(polys);
					break;
				}
			}
			multipolygons[i] = mp;
		}
	}
	
	public static Polygon dropSmallHoles(Polygon p0, double threshold) {
		List<LinearRing> drop = null;
		for(int i = 0; i < p0.getNumInteriorRing(); i++) {
			LinearRing hole = p0.getInteriorRingN(i);
			Polygon p1 = p0.getFactory().createPolygon(hole);
			if(p1.getArea() < threshold) {
				if(drop == null) drop = new ArrayList<>();
				drop.add(hole);
			}
		}
		if(drop == null) return p0;
		LinearRing[] holes = new LinearRing[p0.getNumInteriorRing() - drop.size()];
		int d = 0;
		for(int i = 0; i < p0.getNumInteriorRing(); i++) {
			LinearRing hole = p0.getInteriorRingN(i);
			if(drop.size() > d && drop.get(d) == hole) {
				d++;
			} else {
				holes[i - d] = hole;
			}
		}
		return p0.getFactory().createPolygon(p0.getExteriorRing(), holes);
	}

	public static boolean pointInPolygon(double x, double y, double[] xc, double[] yc) {
		boolean inside = false;
		int n = xc.length;
		double x1 = xc[n - 1];
		double y1 = yc[n - 1];
		for(int i = 0; i < n; i++) {
			double x2 = xc[i];
			double y2 = yc[i];
			if((y2 <= y && y < y1) || (y1 <= y && y < y2)) {
				double x3 = (x1 - x2) * (y - y2) / (y1 - y2) + x2;
				if(x < x3) inside = !inside;
			}
			x1 = x2;
			y1 = y2;
		}
		return inside;
	}
	
	/** Returns true if the rectangle and the polygon neither contain nor cross each other. */
	public static boolean polygonDisjointFromRect(double left, double bottom, double right, double top, double[] xc, double[] yc) {
		// Test if a corner of the rect is inside the polygon.
		if(pointInPolygon(left, bottom, xc, yc)) return false;
		// Test if the first polygon vertex is inside the rect.
		double x1 = xc[0];
		double y1 = yc[0];
		if(!(x1 < left) && !(x1 >= right) && !(y1 < bottom) && !(y1 >= top)) return false;
		x1 = xc[xc.length - 1];
		y1 = yc[xc.length - 1];
		// Test if any segment crosses the rectangle boundaries.
		for(int i = 0; i < xc.length; i++){
			double x2 = xc[i];
			double y2 = yc[i];
			if(segmentsCross(x1,y1,x2,y2,left,bottom,right,bottom)) return false;
			if(segmentsCross(x1,y1,x2,y2,right,bottom,right,top)) return false;
			if(segmentsCross(x1,y1,x2,y2,right,top,left,top)) return false;
			if(segmentsCross(x1,y1,x2,y2,left,top,left,bottom)) return false;
			x1 = x2;
			y1 = y2;
		}
		return true;
	}

	public static boolean segmentsCross(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy) {
		// Each segment's end points must lie on different sides of the other segment.
		if(isLeftTurn(ax,ay,cx,cy,dx,dy) != isLeftTurn(bx,by,cx,cy,dx,dy)) {
			if(isLeftTurn(ax,ay,bx,by,cx,cy) != isLeftTurn(ax,ay,bx,by,dx,dy))
				return true;
		}
		return false;
	}
	
	public static boolean isLeftTurn(double ax, double ay, double bx, double by, double cx, double cy) {
		if((cy - ay) * (bx - ax) > (by - ay) * (cx - ax)) return true;
		else return false;
	}
	
	/** Squared distance from p to the segment a-b. */
	public static double squaredDistanceToSegment(Vec2D p, Vec2D a, Vec2D b) {
		Vec2D segment = b.subtract(a);
		Vec2D ap = p.subtract(a);

		// Projection of ap onto segment
		double c1 = ap.x * segment.x + ap.y * segment.y;
		double c2 = squaredLength(segment);

		// Projects before a
		if(c1 <= 0.0) return squaredLength(p.subtract(a));

		// Projects after b
		if(c1 >= c2) return squaredLength(p.subtract(b));

		double projX = a.x + segment.x * c1 / c2;
		double projY = a.y + segment.y * c1 / c2;

		double pqx = p.x - projX;
		double pqy = p.y - projY;
		return pqx * pqx + pqy * pqy;
	}

	public static int
	simplifyLine( double[] x, double[] y, double x1, double y1, double x2, double y2,
			float epsilon, WorldRect isImportant
	) {
		final Vec2D[] vertices = new Vec2D[ x.length + 2 ];
		
		vertices[0] = new Vec2D(x1,y1);
		for( int i = 1; i < vertices.length - 1; i++ ) {
			vertices[i] = new Vec2D( x[i - 1], y[i - 1] );
		}
		vertices[vertices.length - 1] = new Vec2D(x2,y2);
		int kept = vertices.length;
		if( kept >= 3 ) {
			final boolean[] simplify = new boolean[kept];
			
			Arrays.fill( simplify, false );
			simplify[0] = true;
			simplify[simplify.length - 1] = true;
			// Keep bent vertices that share a coordinate with the special point.
			for( int i = 0 + 1; i < kept - 1; i++ ) {
				if( squaredDistanceToSegment(vertices[i], vertices[i-1], vertices[i+1]) > 0.0 ) {
					final WorldRect spec = isImportant;
					final Vec2D p = vertices[i];
					
					final boolean hasSpec = spec != null &&
						( p.x == spec.x || p.x == spec.getX() || p.y == spec.y || p.y == spec.getY() );
					if( hasSpec ) {
						simplify[i + 0] = true;
					}
				}
			}
			douglasPeucker( vertices, epsilon, 0, kept - 1, simplify, 0 );
			int n = 0;
			for( int i = 0; i < kept; i++ ) {
				if( !simplify[i + 0] ) {
					n += 1;
				}
				else {
					vertices[i + 0 - n] = vertices[i + 0];
				}
			}
			kept -= n;
		}
		final int simp = kept - 2;
		if( simp != vertices.length ) {
			for( int i = 1; i < simp + 1; i++ ) {
				x[i - 1] = vertices[i].x;
				y[i - 1] = vertices[i].y;
			}
		}
		return simp;
	}
	
	public static void
	douglasPeucker( Vec2D[] vertices, float epsilon, int begin, int end, boolean[] simplification, int hack ) {
		while( end > begin + 1 ) {
			double maxDist = 0.0;
			int maxi = begin;
			for( int i = begin + 1; i < end; i++ ) {
				double dist = squaredDistanceToSegment( vertices[i], vertices[begin], vertices[end] );
				if( !(dist <= maxDist) ) {
					maxDist = dist;
					maxi = i;
				}
			}
			if( !(maxDist > epsilon * epsilon) ) {
				return;
			}
			simplification[maxi - hack] = true;
			douglasPeucker( vertices, epsilon, begin, maxi, simplification, hack );
			begin = maxi;
		}
	}
	
	public static double squaredLength( Vec2D vec ) {
		return( vec.x * vec.x + vec.y * vec.y );
	}

	public static JsonElement toJsonValue( Object obj ) {
		if( obj instanceof JsonElement ) {
			return (JsonElement)obj;
		}
		else {
			if( obj instanceof Map ) {
				return JsonObject.fromMap( (Map<?,?>)obj );
			} else {
				if( obj instanceof Collection ) {
					return JsonArray.fromCollection( (Collection<?>)obj );
				} else {
					if( (obj==null)|( obj instanceof Number )|( obj instanceof Boolean ) ) {
						return new JsonValue( obj );
					}
					else {
						return JsonString.of(obj.toString());
					}
				}
			}
		}
	}
  
	public static ResponseWriter
	createOutput( HttpServletRequest req, HttpServletResponse response, String defaultOutput,
			String defaultEncoding, boolean useXmlWhitespace
	) {
		response.setHeader("Cache-Control", "no-cache");
		String prepend = null;
		String fmt = req.getParameter("outputFormat");

		if (fmt == null) {
			fmt = defaultOutput;
		}
		prepend = req.getParameter("prepend");
		return createOutputWriter(response, fmt, req.getParameter("append"), prepend,
				req.getParameter("callback"), defaultEncoding, useXmlWhitespace);
	}

	public static ResponseWriter createOutputWriter(HttpServletResponse response, String fmt,
			String epilog, String prolog, String callback, String defaultEncoding, boolean useXmlWhitespace) {
		response.setHeader("Cache-Control", "no-cache");
		if (defaultEncoding == null)
			defaultEncoding = "UTF-8";

		if ("javascript".equalsIgnoreCase(fmt)) {
			return new JsonpResponseWriter(response, prolog, epilog, defaultEncoding);
		}

		if ("jsonp".equalsIgnoreCase(fmt)) {
			// Only identifier characters may appear in the callback name
			String safeCallback = callback == null ? null : callback.replaceAll("[^A-Za-z0-9_$.]", "");
			return new JsonpResponseWriter(response, safeCallback + "(", ");", defaultEncoding);
		}

		if ("json".equalsIgnoreCase(fmt)) {
			return new JsonResponseWriter(response, defaultEncoding);
		}
		if ("xml".equalsIgnoreCase(fmt)) {
			return new XmlResponseWriter(response, defaultEncoding, useXmlWhitespace);
		}
		return new TextResponseWriter(response, defaultEncoding);
	}
	
	public static String
	requireParameter( HttpServletRequest request, String name ) throws ServletException {
		final String ps = request.getParameter(name);
		if( ps == null ) throw new ServletException("Missing required parameter \"" + name + "\".");
		else return ps;
	}
	
	public static String
	requireParameterOrError( HttpServletRequest request, String name, HttpServletResponse response ) throws IOException {
		final String s = request.getParameter(name);
		if( s != null ) return s;
		else {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter \"" + name + "\".");
			return null;
		}
	}
	
	public static String
	buildServerId( final Version version ) {
		requireNonNull( version, "version" );
		final Date instant = new Date();
		String host = "UnknownHost";
		try {
			host = InetAddress.getLocalHost().getHostName();
		}
		catch( UnknownHostException e ) {}
		final String cs = Integer.toHexString(
			(int)( instant.getTime() / ( 1000 * 60 * 60 * 24 ) )
		);
		final int processors = Runtime.getRuntime().availableProcessors();
		final String id = host +
			'/' + version.major +
			'/' + version.minor +
			'/' + version.patch +
			'/' + cs +
			'/' + processors +
			'/';
		return( id + Integer.toHexString( id.hashCode() ) );
	}
	
	public static void
	serveFileCached( File file, HttpServletRequest req, HttpServletResponse resp, long cacheAge ) throws IOException
	{
		final long lastModified = file.lastModified();
		if( req.getDateHeader("If-Modified-Since") > lastModified ) {
			resp.setStatus( HttpServletResponse.SC_NOT_MODIFIED );
			return;
		}
		try( OutputStream out = resp.getOutputStream() ) {
			if( cacheAge != Integer.MIN_VALUE ) {
				if( cacheAge > ( 60 * 60 * 24 * 365 ) ) {
					cacheAge = 60 * 60 * 24 * 365; /* maximum allowed by HTTP 1.1 */
				}
				else {
					if( cacheAge < 0 ) {
						cacheAge = 0;
					}
				}
				resp.setDateHeader( "Expires", cacheAge );
				resp.setHeader("Cache-Control", "max-age=" + cacheAge );
			}
			resp.setDateHeader("Last-Modified", lastModified );
			resp.setContentLength( (int)file.length() );
			copyFileTo( file, out );
		}
	}
	
	public static void setNoCacheHeaders( HttpServletResponse resp ) {
		resp.setHeader("Cache-Control","no-cache");
		resp.setHeader("Pragma","no-cache");
		resp.setDateHeader("Expires", 0);
	}
	
	public static boolean isBlank( String s ) {
		return( ( s == null || s.trim().equals("") ) );
	}
	
	public static String
	replaceAll( String src, String what, String by ) {
		int i = src.indexOf(what);
		if( i == -1 ) return src;
		else {
			final String beg = src.substring( 0, i );
			final String end = replaceAll( src.substring( i + what.length() ), what, by );
			return beg + by + end;
		}
	}
	
	public static List<String> readLines(File f) throws IOException {
		final FileInputStream fis = new FileInputStream(f);
		try {
			return readLinesFrom(fis);
		} finally {
			fis.close();
		}
	}

	public static List<String> readLinesFrom(InputStream is) throws IOException {
		List<String> r = new ArrayList<>();
		BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
		String l;
		while((l = br.readLine()) != null) r.add(l);
		return r;
	}
	
	public static <T> boolean arrayContains(T item, T[] array) {
		if(item == null) {
			for(T item2 : array) if(item2 == null) return true;
		}
		else {
			for(T item2 : array) if(item.equals(item2)) return true;
		}
		return false;
	}
	
	/**
	 * Builds a check code for a string and a size: the size and an Adler-32 checksum,
	 * each as 16 hexadecimal digits. Meant for integrity checks, not security.
	 */
	public static String computeChecksum(String s, long size) {
		Adler32 a32 = new Adler32();
		try {
			a32.update(s.getBytes("UTF-8"));
			a32.update((byte)size);
			a32.update((byte)(size >>> 8));
			a32.update((byte)(size >>> 16));
			a32.update((byte)(size >>> 24));
			a32.update((byte)(size >>> 32));
			a32.update((byte)(size >>> 40));
			a32.update((byte)(size >>> 48));
			a32.update((byte)(size >>> 56));
			a32.update("In a hole in the ground there lived a hobbit.".getBytes("UTF-8"));
			long crc32 = a32.getValue();
			return String.format("%016x", size) +
				String.format("%016x", crc32);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Verifies a check code made by {@link #computeChecksum(String, long)}.
	 * 
	 * @param s The string the code was made for
	 * @param crc The check code
	 * @return The size held in the code if it verified okay, else -1.
	 */
	public static long verifyChecksum(String s, String crc) {
		long size = Long.parseLong(crc.substring(0,16), 16);
		long crc32 = Long.parseLong(crc.substring(16,32), 16);
		
		Adler32 a32 = new Adler32();
		try {
			a32.update(s.getBytes("UTF-8"));
			a32.update((byte)size);
			a32.update((byte)(size >>> 8));
			a32.update((byte)(size >>> 16));
			a32.update((byte)(size >>> 24));
			a32.update((byte)(size >>> 32));
			a32.update((byte)(size >>> 40));
			a32.update((byte)(size >>> 48));
			a32.update((byte)(size >>> 56));
			a32.update("In a hole in the ground there lived a hobbit.".getBytes("UTF-8"));
			if(crc32 != a32.getValue()) return -1;
			else return size;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return -1;
		}
	}
	
	/**
	 * Shorthand for Url.parse(new File(path).getCanonicalPath()).
	 */
	public static Url toFileUrl(String path) {
		requireNonNull(path, "path");
		try {
			return Url.parse(new File(path).getCanonicalPath());
		}
		catch(IOException e) {
			throw new RuntimeException(e.getMessage());
		}
	}
	
	/**
	 * Reads a file into an array with a single read call.
	 * 
	 * @param f A file that can be opened by a FileInputStream
	 * @return An array sized to the file length
	 * @throws IOException
	 */
	public static byte[] readAllBytes(File f) throws IOException {
		byte[] r = new byte[(int)f.length()];
		final FileInputStream fis = new FileInputStream(f);
		try {
			fis.read(r);
			return r;
		} finally {
			fis.close();
		}
	}
	
	/**
	 * Throws exception if we cannot both read and write the folder.
	 * 
	 * @param f The folder
	 * @throws IOException If cannot access
	 */
	public static void checkReadWritable(File f) throws IOException {
		if(!f.canRead() || !f.canWrite()) {
			throw new IOException("Could not access a needed folder. Make sure that \"" +
				f.getAbsolutePath() + "\" is readable and writeable.");
		}
	}
	
	/**
	 * Copies the content of a file to an OutputStream.
	 * 
	 * @param file The file that should be copied.
	 * @param out The output stream
	 * @throws IOException
	 */
	public static void copyFileTo(File file, OutputStream out) throws IOException {
		FileInputStream fis = new FileInputStream(file);
		try {
			Streams.copy(fis, out);
		} finally {
			fis.close();
		}
	}
	
	/**
	 * Copies the content of an InputStream to a given file.
	 * 
	 * @param in The InputStream
	 * @param file The file
	 * @throws IOException
	 */
	public static void copyStreamToFile(InputStream in, File file) throws IOException {
		FileOutputStream fos = new FileOutputStream(file);
		try {
			Streams.copy(in, fos);
		} finally {
			fos.close();
		}
		fos.close();
	}
	
	/**
	 * Converts a file Url to a File.
	 * @param url Url that should be a file Url.
	 * @return The file at the Url's path
	 */
	public static File urlToFile(Url url) {
		requireNonNull(url, "path");
		if(!url.protocol.equals("file")) throw new IllegalArgumentException(
				"File protocol required for " + url);
		return new File(url.getPath());
	}
	
	public static void checkArgument(boolean condition, String message) {
		if(!condition) throw new IllegalArgumentException(message);
	}
	
	public static void requireNonNull(Object obj, String name) {
		if(obj == null) throw new NullArgumentException(name);
	}

	/** URL encodes a string. */
	public static String urlEncode(String f) {
		StringBuffer r = null;
		for(int i = 0; i < f.length(); i++) {
			char c;
			if((c = f.charAt(i)) >= 'a' && c <= 'z' ||
			   c >= 'A' && c <= 'Z' ||
			   c >= '0' && c <= '9' ||
			   c == '_' || c == '-' || c == '.') {
				// Safe
				if(r != null) r.append(f.charAt(i));
			}
			else {
				// Not safe, copy from 0..pos-1 if not copied yet
				if(r == null) {
					r = new StringBuffer(f.length() << 1);
					r.append(f.substring(0, i));
				}
				try {
					byte[] utf8 = Character.toString(c).getBytes("UTF-8");
					for(int x = 0; x < utf8.length; x++) {
						r.append("%");
						r.append(Integer.toHexString(utf8[x] & 0xFF));
					}
				} catch(UnsupportedEncodingException e) {
				}
			}
		}
		return r == null ? f : r.toString();
	}
	
	public static InputStreamReader utf8Reader(InputStream ins) {
		try {
			return new InputStreamReader(ins, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new Error(e);
		}
	}
	
	public static PrintStream utf8PrintStream(OutputStream out, boolean autoFlush) {
		try {
			return new PrintStream(out, false, "UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			throw utf8Unsupported();
		}
	}
	
	public static byte[] utf8Bytes(String str) {
		try {
			return str.getBytes("UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			throw utf8Unsupported();
		}
	}
	
	public static String utf8String(byte[] bytes) {
		try {
			return new String(bytes, "UTF-8");
		}
		catch(UnsupportedEncodingException e) {
			throw utf8Unsupported();
		}
	}
	
	public static Error utf8Unsupported() {
		return new Error("UTF-8 not supported by platform!");
	}

	public static long withKeyIndex(long key, int n) {
		final int depth = DatasetCluster.keyIndex( key );
		final int offset = DatasetCluster.keyOffset( key );
		return( DatasetCluster.makeKey( depth, offset, n ) );
	}
	
	public static long clearKeyIndex( long val ) {
		return DatasetCluster.makeKey(
			DatasetCluster.keyIndex(val), DatasetCluster.keyOffset(val), 0 );
	}
	
	public static int getRouteValue(Route route, int i) {
		return route.getIntValue(i, 5);
	}
	
	public static boolean connectsTo(int li, ClassCluster cl) {
		DataObject n = DataObject.createForFirstLevelAttribute(cl.table, (short) 1, cl, li);
		int left = n.getSubobject(0).getInt();
		int right = n.getSubobject(1).getInt();
		if((left == cl.getMaxCorner()[0] || left == cl.getMinCorner()[0]) &&
		   (right == cl.getMaxCorner()[1] || right == cl.getMinCorner()[1])) return true;
		else return false;
	}
	
	public static int splitEdge(ObjectArray edges, int index) {
		MeshEdge dst;
		MeshEdge src;
		int next = ((MeshEdge) edges.get(index)).nextIndex;
		if(next > index) {
			// Reuse existing edge
			dst = (MeshEdge) edges.get(next);
			src = (MeshEdge) edges.get(index);
			dst.startShape = src.startShape;
			dst.endShape = src.endShape;
			dst.startIndex = src.startIndex;
			dst.endIndex = src.endIndex;
			dst.startLink = src.startLink;
			dst.endLink = src.endLink;
			return next;
		}
		else {
			src = (MeshEdge) edges.get(index);
			dst = null;
			try {
				dst = (MeshEdge)src.clone();
			} catch(CloneNotSupportedException e) {
			}
			dst.startWeight = 0;
			dst.startSlot = 0;
			dst.endSlot = 0;
			dst.endWeight = 0;
			dst.startSide = 0;
			dst.endSide = 0;
			dst.nextIndex = next;
			edges.add(dst);
			src.nextIndex = edges.size() - 1;
			return edges.size() - 1;
		}
	}

	public static int[] getEndpoints(int direction, ClassCluster r0) {
		final int[] r = new int[r0.getDimension()];
		r[0] = direction != 0 && direction != 3 ? r0.getMinCorner()[0] : r0.getMaxCorner()[0];
		r[1] = direction > 1 ? r0.getMinCorner()[1] : r0.getMaxCorner()[1];
		return r;
	}
	
	public static void buildEdges(ObjectArray edges, ClassCluster r) {
		final int dim = r.getDimension();
		final int[] pt = new int[dim];
		final DataTable table = r.table;
		if(table == null) return;
		final int count = table.sizes[0];
		final boolean[] valid = (boolean[]) table.columns[0];
		r.links.resize(count, true);
		r.links.assign(-1);
		for(int i = 0; i < count; i++) {
			if(!valid[i]) continue;
			for(int k = 0; k < dim; k++) {
				pt[k] = ((int[]) table.columns[k + 1])[i];
			}
			// Find the first coordinate that lies on the cluster border
			boolean onBorder = false;
			boolean startAtMax = false;
			for(int k = 0; k < pt.length; k++) {
				if(pt[k] == r.getMaxCorner()[k]) {
					onBorder = true;
					startAtMax = true;
					break;
				}
				else if(pt[k] == r.getMinCorner()[k]) {
					onBorder = true;
					startAtMax = false;
					break;
				}
			}
			if(!onBorder) continue;
			final boolean endAtEq = (pt[0] == r.getMaxCorner()[0] || pt[0] == r.getMinCorner()[0])
					&& (pt[1] == r.getMaxCorner()[1] || pt[1] == r.getMinCorner()[1]);
			int ptIndex = -1;
			if(endAtEq) {
				// A corner node: look for a half-filled edge of another cluster at the same point
				for(int k = 0; k < edges.size(); k++) {
					MeshEdge e = (MeshEdge)edges.get(k);
					boolean s0 = e.startShape == null;
					boolean s1 = e.endShape == null;
					if(s0 && !s1 || !s0 && s1) {
						ClassCluster rx = e.startShape != null ? e.startShape : e.endShape;
						int nodeIndex = e.startShape == null ? e.endIndex : e.startIndex;
						if(rx != r) {
							boolean found = true;
							for(int c = 0; c < pt.length; c++) {
								if(pt[c] != ((int[]) rx.table.columns[c + 1])[nodeIndex - 1]) {
									found = false;
									break;
								}
							}
							if(found) {
								ptIndex = k;
								break;
							}
						}
					}
				}
			}
			else {
				for(int k = 0; k < edges.size(); k++) {
					MeshEdge e = (MeshEdge)edges.get(k);
					boolean flip = false;
					ClassCluster p = startAtMax ? e.endShape : e.startShape;
					ClassCluster p2 = startAtMax ? e.startShape : e.endShape;
					int endPtIndex;
					if(p != null) {
						if(!e.flipped || p2 != null) continue;
						endPtIndex = startAtMax ? e.endIndex : e.startIndex;
						p2 = p;
						flip = true;
					}
					else {
						endPtIndex = startAtMax ? e.startIndex : e.endIndex;
					}
					if(p2 == null) continue;
					boolean found = true;
					for(int c = 0; c < pt.length; c++) {
						if(pt[c] != ((int[]) p2.table.columns[c + 1])[endPtIndex - 1]) {
							found = false;
							break;
						}
					}
					if(!found) continue;
					if(flip) {
						ClassCluster swapShape = e.startShape;
						e.startShape = e.endShape;
						e.endShape = swapShape;
						int swapIndex = e.startIndex;
						e.startIndex = e.endIndex;
						e.endIndex = swapIndex;
						int swapLink = e.startLink;
						e.startLink = e.endLink;
						e.endLink = swapLink;
					}
					ptIndex = k;
					break;
				}
			}
			if(ptIndex < 0) {
				// Create a new edge
				edges.add(new MeshEdge());
				ptIndex = edges.size() - 1;
			}
			MeshEdge e = (MeshEdge) edges.get(ptIndex);
			if(endAtEq) {
				if(e.endShape != null) {
					e.startShape = r;
					e.startIndex = i + 1;
				}
				else {
					e.endShape = r;
					e.endIndex = i + 1;
				}
				e.flipped = true;
			}
			else {
				if(startAtMax) {
					e.endShape = r;
					e.endIndex = i + 1;
				}
				else {
					e.startShape = r;
					e.startIndex = i + 1;
				}
				e.flipped = false;
			}
			r.links.set(i, ptIndex);
		}
		// Attach the links to the edges of their end nodes
		final DataTable linkTable = r.linkTable;
		if(linkTable != null) {
			final int linkCount = linkTable.sizes[0];
			final int[] ps = (int[]) linkTable.columns[0];
			final int[] rs = (int[]) linkTable.columns[1];
			for(int x = 0; x < linkCount; x++) {
				setLinkEnd(edges, x + 1, r, ps[x]);
				setLinkEnd(edges, x + 1, r, rs[x]);
			}
		}
	}

	public static void setLinkEnd(ObjectArray edges, int index, ClassCluster r, int k) {
		if(r.links.get(k - 1) >= 0) {
			MeshEdge e = (MeshEdge)edges.get(r.links.get(k - 1));
			if(e.startShape == r) {
				if(e.startLink != 0) {
					r.links.set(k - 1, -1);
					return;
				}
				e.startLink = index;
				return;
			}
			if(e.endLink != 0) {
				r.links.set(k - 1, -1);
				return;
			}
			e.endLink = index;
		}
	}

	public static void linkRing(ObjectArray edges, int weight, ClassCluster r, int k, boolean start, short side) {
		if(r.links.get(k - 1) >= 0) {
			int ei = r.links.get(k - 1);
			MeshEdge e = (MeshEdge) edges.get(ei);
			if(e.startShape == r) {
				if(start) {
					// If side has been set and differs, create a split
					while(e.endSide != 0 && e.endSide != side) {
						ei = splitEdge(edges, ei);
						e = (MeshEdge) edges.get(ei);
					}
					if(e.startSlot != 0 && e.startSlot != weight) System.out.println("Error: Multiple rings at same connection (ring0right)");
					e.startSlot = weight;
					e.endSide = side;
					return;
				}
				while(e.startSide != 0 && e.startSide != side) {
					ei = splitEdge(edges, ei);
					e = (MeshEdge) edges.get(ei);
				}
				if(e.startWeight != 0 && e.startWeight != weight) System.out.println("Error: Multiple rings at same connection (ring0left)");
				e.startWeight = weight;
				e.startSide = side;
				return;
			}
			if(e.endShape == r) {
				if(start) {
					while(e.startSide != 0 && e.startSide != side) {
						ei = splitEdge(edges, ei);
						e = (MeshEdge) edges.get(ei);
					}
					if(e.endWeight != 0 && e.endWeight != weight) System.out.println("Error: Multiple rings at same connection (ring1right)");
					e.endWeight = weight;
					e.startSide = side;
					return;
				}
				while(e.endSide != 0 && e.endSide != side) {
					ei = splitEdge(edges, ei);
					e = (MeshEdge) edges.get(ei);
				}
				if(e.endSlot != 0 && e.endSlot != weight) System.out.println("Error: Multiple rings at same connection (ring1left)");
				e.endSlot = weight;
				e.endSide = side;
			}
		}
	}

	public static int findEdgeIndex(ObjectArray edges, int index, ClassCluster r) {
		MeshEdge e = (MeshEdge)edges.get(index);
		ClassCluster rx;
		int ptIndex;
		if(e.startShape == null) {
			rx = e.endShape;
			ptIndex = e.endIndex;
		}
		else {
			rx = e.startShape;
			ptIndex = e.startIndex;
		}
		DataObject v0 = DataObject.createForFirstLevelAttribute(rx.table, (short) 1, rx, ptIndex);
		return getEdgeDirection( v0.getSubobject(0).getInt(), v0.getSubobject(1).getInt(), r.getMaxCorner(), r.getMinCorner() );
	}

	public static int[] readEdgeNodes(MeshEdge edge) {
		ClassCluster r0 = edge.startShape != null ? edge.startShape : edge.endShape;
		int [] r = new int[r0.getDimension()];
		if(edge.startShape != null) {
			edge.startShape.readValues(DataObject.createFromLinkTable(edge.startShape, edge.startIndex), r);
		}
		else if(edge.endShape != null) {
			edge.endShape.readValues(DataObject.create(edge.endShape.table, edge.endShape, edge.endIndex), r);
		}
		return r;
	}

	public static int getLeftLink(ClassCluster r, int index) {
		int li = getLinkTableValue((short) 0, r, index);
		return r.links.get(li - 1);
	}

	public static int getRightLink(ClassCluster r, int index) {
		int li = getLinkTableValue((short) 1, r, index);
		return r.links.get(li - 1);
	}

	public static int[] getLeftNodes(ClassCluster r, int index) {
		return readLinkNodes(r, getLinkTableValue((short) 0, r, index));
	}

	public static int[] getRightNodes(ClassCluster r, int index) {
		return readLinkNodes(r, getLinkTableValue((short) 1, r, index));
	}

	public static int[] readLinkNodes(ClassCluster r, int index) {
		int[] nodes = new int[r.getDimension()];
		r.readValues(DataObject.createFromLinkTable(r, index), nodes);
		return(nodes);
	}

	public static int getLinkTableValue(short attrPath, ClassCluster r, int index) {
		if(r.linkTable == null) throw new Error("Fatal, can not get link table.");
		DataObject link = DataObject.create(r.linkTable, r, index);
		return link.getSubobject(attrPath).getInt();
	}

	public static void collectRingArcs(ObjectArray arcs, ClassCluster r, int index, int a, int b) {
		if(r.ringTable == null) return;
		DataObject bpath = DataObject.create(r.ringTable, r, index);
		DataObject links = bpath.getSubobject(0);
		int count = links.getArraySize();
		int[] arcIds = (int[])links.getArrayData((short) 0);
		boolean[] dirs = (boolean[])links.getArrayData((short) 1);
		int offset = links.getArrayStart();
		int endOffset = count;
		if(b > a) endOffset = Math.min(count, b);
		for(int i = a; i < endOffset; i++) {
			arcs.add(new Boundary.BoundarySegment(r, arcIds[offset + i], dirs[offset + i]));
		}
		// If b <= a the list wraps the start
		if(b <= a) {
			for(int i = 0; i < b; i++) {
				arcs.add(new Boundary.BoundarySegment(r, arcIds[offset + i], dirs[offset + i]));
			}
		}
	}

	public static boolean traceRing(ObjectArray arcs, ObjectArray edges, ObjectArray jobs, int pixels, ClassCluster r, int ringId,
			ObjectArray pathQueue, ObjectArray processed, ConnectionBuffer cb) {
		if(r == null) return false;
		if(ringId == 0) return false;
		if(arcs.size() == 1) {
			processed.add(new Boundary.BoundaryNode(r, ringId));
			return true;
		}
		Boundary.BoundaryNode p = new Boundary.BoundaryNode(r, ringId);
		for(int y = 0; y < processed.size(); y++) {
			if(p.sameAs((Boundary.BoundaryNode)processed.get(y))) return false;
		}
		DataTable bndrTable = r.ringTable;
		if(bndrTable == null) return false;
		DataTable linkTable = r.linkTable;
		processed.add(new Boundary.BoundaryNode(r, ringId));
		DataObject bpath = DataObject.create(bndrTable, r, ringId);
		DataObject ringNodes = bpath.getSubobject(0);
		int count = ringNodes.getArraySize();
		ObjectArray jobs0 = new ObjectArray();
		boolean noProgress = true;
		if(count == 0) {
			// A ring without arcs follows the whole cluster border
			Boundary.BoundaryNode r2 = new Boundary.BoundaryNode(r, ringId);
			boolean found = false;
			for(int z = 0; z < cb.visitedRings.size(); z++) {
				if(r2.sameAs((Boundary.BoundaryNode)cb.visitedRings.get(z))) {
					found = true;
					break;
				}
			}
			if(found) return false;
			short side = 0;
			for(int s = 0; s < jobs.size(); s++) {
				EdgeRecord seg = (EdgeRecord)jobs.get(s);
				if(seg.shape == r && seg.edgeIndex == ringId) {
					side = seg.side;
					break;
				}
			}
			if(arcs.size() > 1 && side == 0) return false;
			collectOverlaps(jobs, getEndpoints(0, r), true, getEndpoints(1, r), true, r, ringId, side, jobs0);
			collectOverlaps(jobs, getEndpoints(1, r), true, getEndpoints(2, r), true, r, ringId, side, jobs0);
			collectOverlaps(jobs, getEndpoints(2, r), true, getEndpoints(3, r), true, r, ringId, side, jobs0);
			collectOverlaps(jobs, getEndpoints(3, r), true, getEndpoints(0, r), true, r, ringId, side, jobs0);
			cb.visitedRings.add(new Boundary.BoundaryNode(r, ringId));
			noProgress = false;
		}
		else {
			int[] arcIds = (int[])ringNodes.getArrayData((short) 0);
			boolean[] dir = (boolean[])ringNodes.getArrayData((short) 1);
			int offset = ringNodes.getArrayStart();
			Candidate cand = new Candidate(r, ringId, 0);
			int yin = pathQueue.size();
			int y = 0;
			while(y < count) {
				int leftConnect = dir[offset + y] ?
						DataObject.createForFirstLevelAttribute(linkTable, (short) 0, r, arcIds[offset + y]).getInt() :
						DataObject.createForFirstLevelAttribute(linkTable, (short) 1, r, arcIds[offset + y]).getInt();
				int nextY = (y + 1) % count;
				int rightConnect = dir[offset + nextY] ?
						DataObject.createForFirstLevelAttribute(linkTable, (short) 1, r, arcIds[offset + nextY]).getInt() :
						DataObject.createForFirstLevelAttribute(linkTable, (short) 0, r, arcIds[offset + nextY]).getInt();
				if(leftConnect != rightConnect) {
					int tn2 = r.links.get(rightConnect - 1);
					int tn = r.links.get(leftConnect - 1);
					// Skip arcs whose nodes are not connected to an edge
					if(tn2 < 0 || tn < 0) {
						int[] r00 = new int[r.dataset.getDimension()];
						r.readValues(DataObject.create(r.table, r, leftConnect - 1), r00);
						y++;
						continue;
					}
					cand.rangeStart = y + 1;
					cand.firstEdge = r.links.get(leftConnect - 1);
					boolean gap = false;
					MeshEdge e = (MeshEdge) edges.get(cand.firstEdge);
					short side;
					if(r == e.startShape) {
						while(e.startWeight != ringId && e.nextIndex > cand.firstEdge) {
							cand.firstEdge = e.nextIndex;
							e = (MeshEdge) edges.get(cand.firstEdge);
						}
						if(e.startWeight != ringId) {
							gap = true;
							noProgress = false;
						}
						else if(cb.checkFlagA(cand.firstEdge) == 0) {
							noProgress = false;
							cb.setFlagA(cand.firstEdge);
							if(e.endShape != null) {
								jobs0.add(new JobLevelPair(e.endShape, e.endWeight));
							}
						}
						side = e.startSide;
					}
					else {
						while(e.endSlot != ringId && e.nextIndex > cand.firstEdge) {
							cand.firstEdge = e.nextIndex;
							e = (MeshEdge) edges.get(cand.firstEdge);
						}
						if(e.endSlot != ringId) {
							gap = true;
							noProgress = false;
						}
						else if(cb.checkFlagB(cand.firstEdge) == 0) {
							noProgress = false;
							cb.setFlagB(cand.firstEdge);
							if(e.startShape != null) {
								jobs0.add(new JobLevelPair(e.startShape, e.startSlot));
							}
						}
						side = e.endSide;
					}
					int pathSize0 = jobs0.size();
					// Collect rings of other clusters sharing the border between the two connections
					overlaps: if(arcs.size() >= 2) {
						int inx0, inxEnd;
						if(leftConnect == 0 && rightConnect == 0) {
							inx0 = 0;
							inxEnd = 0;
							collectOverlaps(jobs, getEndpoints(0, r), true, getEndpoints(1, r), true, r, ringId, side, jobs0);
						}
						else {
							if(rightConnect == leftConnect) break overlaps;
							int k1 = r.getEdgeKey(leftConnect);
							int k2 = r.getEdgeKey(rightConnect);
							if(k1 == Integer.MAX_VALUE || k2 == Integer.MAX_VALUE) break overlaps;
							inx0 = k1 >> 29;
							inxEnd = k2 >> 29;
							int distance = k2 >= k1 ? inxEnd - inx0 : inxEnd + 4 - inx0;
							if(distance <= 0) {
								int[] p0 = new int[r.dataset.getDimension()];
								int[] p1 = new int[r.dataset.getDimension()];
								r.fillPointCoords(leftConnect, p0);
								r.fillPointCoords(rightConnect, p1);
								if(Math.abs(k1 - k2) > pixels) collectOverlaps(jobs, p0, false, p1, false, r, ringId, side, jobs0);
								break overlaps;
							}
						}
						int[] p0 = new int[r.dataset.getDimension()];
						int[] p1 = getEndpoints((inx0 + 1) % 4, r);
						if(leftConnect != 0) {
							r.fillPointCoords(leftConnect, p0);
							if(manhattanDistance(p0, p1) > pixels)
								collectOverlaps(jobs, p0, false, p1, true, r, ringId, side, jobs0);
						}
						for(int quadrant = (inx0 + 1) % 4; quadrant != inxEnd; quadrant = (quadrant + 1) % 4) {
							p0 = p1;
							p1 = getEndpoints((quadrant + 1) % 4, r);
							collectOverlaps(jobs, p0, true, p1, true, r, ringId, side, jobs0);
						}
						if(rightConnect != 0) {
							r.fillPointCoords(rightConnect, p0);
							if(manhattanDistance(p0, p1) > pixels)
								collectOverlaps(jobs, p0, false, p1, true, r, ringId, side, jobs0);
						}
					}
					if(gap && jobs0.size() <= pathSize0) {
						y++;
						continue;
					}
					pathQueue.add(cand);
					cand = (Candidate) cand.clone();
					cand.rangeEnd = nextY;
					cand.lastEdge = r.links.get(rightConnect - 1);
					e = (MeshEdge) edges.get(cand.lastEdge);
					if(r == e.startShape) {
						while(e.startSlot != ringId && e.nextIndex > cand.lastEdge) {
							cand.lastEdge = e.nextIndex;
							e = (MeshEdge) edges.get(cand.lastEdge);
						}
						if(e.startSlot != ringId) {
							noProgress = false;
						}
						else if(cb.checkFlagB(cand.lastEdge) == 0) {
							noProgress = false;
							cb.setFlagB(cand.lastEdge);
							if(e.endShape != null) {
								jobs0.add(new JobLevelPair(e.endShape, e.endSlot));
							}
						}
					}
					else {
						while(e.endWeight != ringId && e.nextIndex > cand.lastEdge) {
							cand.lastEdge = e.nextIndex;
							e = (MeshEdge) edges.get(cand.lastEdge);
						}
						if(e.endWeight != ringId) {
							noProgress = false;
						}
						else if(cb.checkFlagA(cand.lastEdge) == 0) {
							noProgress = false;
							cb.setFlagA(cand.lastEdge);
							if(e.startShape != null) {
								jobs0.add(new JobLevelPair(e.startShape, e.startWeight));
							}
						}
					}
				}
				y++;
			}
			if(pathQueue.size() == yin) {
				noProgress = false;
				if(jobs0.size() == 0) return true;
			}
			else {
				// The first candidate of this ring ends where the last one ends
				Candidate previous = (Candidate) pathQueue.get(yin);
				previous.rangeEnd = cand.rangeEnd;
				previous.lastEdge = cand.lastEdge;
			}
		}

		for(int t = 0; t < jobs0.size(); t++) {
			JobLevelPair dest = (JobLevelPair)jobs0.get(t);
			if(dest.job != null && dest.level != 0)
				traceRing(arcs, edges, jobs, pixels, dest.job, dest.level, pathQueue, processed, cb);
		}
		return !noProgress;
	}

	public static boolean collectOverlaps(ObjectArray edges, int[] p0, boolean sFlag0, int[] p1, boolean eFlag0,
			ClassCluster r, int ringId, short side, ObjectArray paths) {
		boolean sf, ef;
		int a, b, c, d;
		final boolean vertical = p0[0] == p1[0];
		if(vertical) {
			a = Math.min(p0[1], p1[1]);
			b = Math.max(p0[1], p1[1]);
			if(a == p1[1]) {
				sf = eFlag0;
				ef = sFlag0;
			}
			else {
				sf = sFlag0;
				ef = eFlag0;
			}
		}
		else {
			a = Math.min(p0[0], p1[0]);
			b = Math.max(p0[0], p1[0]);
			if(a == p1[0]) {
				sf = eFlag0;
				ef = sFlag0;
			}
			else {
				sf = sFlag0;
				ef = eFlag0;
			}
		}
		for(int x = 0; x < edges.size(); x++) {
			EdgeRecord ex = (EdgeRecord)edges.get(x);
			if(ex.shape == r || ex.side != side) continue;
			boolean sf0, ef0;
			sf0 = ex.startFlag;
			ef0 = ex.endFlag;
			if(vertical) {
				if(ex.startPoint[0] != p0[0] || ex.endPoint[0] != p0[0]) continue;
				c = Math.min(ex.startPoint[1], ex.endPoint[1]);
				d = Math.max(ex.startPoint[1], ex.endPoint[1]);
				if(c == ex.endPoint[1]) {
					sf0 = ex.endFlag;
					ef0 = ex.startFlag;
				}
			}
			else {
				if(ex.startPoint[1] != p0[1] || ex.endPoint[1] != p0[1]) continue;
				c = Math.min(ex.startPoint[0], ex.endPoint[0]);
				d = Math.max(ex.startPoint[0], ex.endPoint[0]);
				if(c == ex.endPoint[0]) {
					sf0 = ex.endFlag;
					ef0 = ex.startFlag;
				}
			}
			// The segments must overlap, respecting which end points are included
			if(d <= a || c >= b) continue;
			if(d < b && !ef0) continue;
			if(c > a && !sf0) continue;
			if(b < d && !ef) continue;
			if(a < c && !sf) continue;
			JobLevelPair test = new JobLevelPair(ex.shape, ex.edgeIndex);
			for(int y = 0; y < paths.size(); y++) {
				test.equals((JobLevelPair)paths.get(y));
			}
			DataObject cRec = new DataObject();
			DataObject cRec2 = new DataObject();
			if(findAttributeObject(ex.shape, ex.edgeIndex, side, cRec) && findAttributeObject(r, ringId, side, cRec2)) {
				// Only rings with equal feature attributes are joined
				if(!cRec.equals(cRec2, r.dataset.classObjectById((short) 10).nAttributes())) {
					continue;
				}
			}
			paths.add(new JobLevelPair(ex.shape, ex.edgeIndex));
		}
		return false;
	}

	public static boolean findAttributeObject(ClassCluster r, int index, short attr, DataObject target) {
		DataTable tbl = r.getAttributeTable(attr);
		if(tbl == null) return false;
		for(int i = 0; i < tbl.sizes[0]; i++) {
			DataObject links = DataObject.createForFirstLevelAttribute(tbl, (short) 0, r, i + 1);
			if(links.getArraySize() > 0 && links.getArrayValue(0).getInt() == index) {
				target.initialize(DataObject.create(tbl, r, i + 1));
				return true;
			}
		}
		return false;
	}

	public static void addEdgeRecords(ObjectArray arcs, ObjectArray segments, int minLen, int leftLeaf, int rightLeaf,
			ClassCluster p, int ringIndex, short side) {
		int left, right;
		if(arcs.size() < 2) return;
		if(leftLeaf == 0 && rightLeaf == 0) {
			left = right = 0;
			segments.add(new EdgeRecord(getEndpoints(0, p), true, getEndpoints(1, p), true, p, ringIndex, side));
		}
		else {
			if(rightLeaf == leftLeaf) return;
			int k1 = p.getEdgeKey(leftLeaf);
			int k2 = p.getEdgeKey(rightLeaf);
			if(k1 == Integer.MAX_VALUE || k2 == Integer.MAX_VALUE) return;
			// The top three bits of the key give the border side
			left  = k1 >> 29;
			right = k2 >> 29;
			int diff = k2 >= k1 ? right - left : right + 4 - left;
			if(diff <= 0) {
				int[] p0 = new int[p.getDimension()];
				int[] p1 = new int[p.getDimension()];
				p.fillPointCoords(leftLeaf, p0);
				p.fillPointCoords(rightLeaf, p1);
				if(Math.abs(k1 - k2) > minLen) segments.add(new EdgeRecord(p0, false, p1, false, p, ringIndex, side));
				return;
			}
		}
		// Walk the border corners from the left side to the right side
		int[] p0 = new int[p.getDimension()];
		int[] p1 = getEndpoints((left + 1) % 4, p);
		if(leftLeaf != 0) {
			p.fillPointCoords(leftLeaf, p0);
			if(manhattanDistance(p0, p1) > minLen)
				segments.add(new EdgeRecord(p0, false, p1, true, p, ringIndex, side));
		}
		for(int quadrant = (left + 1) % 4; quadrant != right; quadrant = (quadrant + 1) % 4) {
			p0 = p1;
			p1 = getEndpoints((quadrant + 1) % 4, p);
			segments.add(new EdgeRecord(p0, true, p1, true, p, ringIndex, side));
		}
		if(rightLeaf != 0) {
			// A new array: p0 is held by a segment added above
			p0 = new int[p.getDimension()];
			p.fillPointCoords(rightLeaf, p0);
			if(manhattanDistance(p0, p1) > minLen)
				segments.add(new EdgeRecord(p0, false, p1, true, p, ringIndex, side));
		}
	}

	/**
	 * Looks back through the collected segments for a loop closing at the given edge.
	 * A loop with positive area is kept and flagged; otherwise it is removed.
	 */
	public static boolean tryCloseRing(ObjectArray edges, int capacity, int edgeIndex, ObjectArray segments, boolean[] positiveArea) {
		positiveArea[0] = false;
		int loopStart = -1;
		MeshEdge edge = (MeshEdge) edges.get(edgeIndex);
		if(edge.startShape != null && edge.endShape != null) {
			for(int i = segments.size() - 2; i >= 0; i--) {
				Boundary.BoundarySegment seg = (Boundary.BoundarySegment) segments.get(i);
				ClassCluster c = seg.cluster;
				int id = seg.index;
				if(c == edge.startShape && id == edge.startLink || c == edge.endShape && id == edge.endLink) {
					loopStart = i;
					break;
				}
				int leftIndex;
				MeshEdge leftEdge;
				int rightIndex;
				MeshEdge rightEdge;
				if((leftIndex = getLeftLink(c, id)) >= 0 && ((leftEdge = (MeshEdge) edges.get(leftIndex)).startShape == null || leftEdge.endShape == null)
						|| (rightIndex = getRightLink(c, id)) >= 0 && ((rightEdge = (MeshEdge) edges.get(rightIndex)).startShape == null || rightEdge.endShape == null)) {
					break;
				}
			}
		}
		if(loopStart >= 0) {
			PointArray pts = new PointArray(2, 0);
			for(int i = loopStart; i < segments.size(); i++) {
				Boundary.BoundarySegment seg = (Boundary.BoundarySegment) segments.get(i);
				pts.add(seg.reversed ? getRightNodes(seg.cluster, seg.index) : getLeftNodes(seg.cluster, seg.index));
				pts.add(seg.reversed ? getLeftNodes(seg.cluster, seg.index) : getRightNodes(seg.cluster, seg.index));
			}
			// Signed area (doubled) of the loop
			float area;
			if(pts.size() < 3) {
				area = 0.0F;
			}
			else {
				double sum = (double) pts.getX(0) * (pts.getY(1) - pts.getY(pts.size() - 1));
				int i;
				for(i = 1; i < pts.size() - 1; i++) {
					sum += (double) pts.getX(i) * (pts.getY(i + 1) - pts.getY(i - 1));
				}
				area = (float) (sum + (double) pts.getX(i) * (pts.getY(0) - pts.getY(i - 1)));
			}
			if(area > 0.0F) {
				positiveArea[0] = true;
				return false;
			}
			for(int i = segments.size() - 1; i >= loopStart; i--) {
				Boundary.BoundarySegment last = (Boundary.BoundarySegment) segments.getLast();
				getLeftLink(last.cluster, last.index);
				getRightLink(last.cluster, last.index);
				segments.removeLast();
			}
			return true;
		}
		return false;
	}
	
	public static int manhattanDistance(int[] p0, int[] p1) {
		return Math.abs(p1[0] - p0[0]) + Math.abs(p1[1] - p0[1]);
	}

	public static boolean overlapsBox(int[] p1, int[] p2, int[] p3, int[] p4) {
		for(int i = 0; i < p1.length; i++) {
			if(!(p2[i] > p3[i] && p1[i] < p4[i])) return false;
		}
		return true;
	}

	public static int getDirectionSide(int endp, ClassCluster r) {
		int x, y;
		x = r.table.getValue(endp, (short) 1);
		y = r.table.getValue(endp, (short) 2);
		if(y == r.getMaxCorner()[1]) return 0;
		else if(x == r.getMinCorner()[0]) return 1;
		else if(y == r.getMinCorner()[1]) return 2;
		else if(x == r.getMaxCorner()[0]) return 3;
		else return -1; // error
	}

	/** Position of a border point along the cluster border; the side is kept in the top bits. */
	public static int getEdgeDirection(int x, int y, int[] pnr, int[] pnr2) {
		if(y == pnr[1]) return x - pnr[0];
		if(x == pnr2[0]) return y + 536870912 - pnr[1];
		if(y == pnr2[1]) return 1073741824 + pnr2[0] - x;
		if(x == pnr[0]) return 1610612736 + pnr2[1] - y;
		return Integer.MAX_VALUE;
	}

	public static byte getDirectionMask(ClassCluster r, int ep0, int ep1) {
		if(ep0 == 0 || ep1 == 0) return 0;
		int side0, side1;
		side0 = getDirectionSide(ep0, r);
		side1 = getDirectionSide(ep1, r);
		if(side0 == -1 || side1 == -1) return 0;
		boolean wrap;
		byte m = 0;
		if(side0 == side1) {
			switch(side0) {
			case 0: wrap = r.table.getValue(ep0, (short) 1) > r.table.getValue(ep1, (short) 1);
					break;
			case 1: wrap = r.table.getValue(ep0, (short) 2) > r.table.getValue(ep1, (short) 2);
					break;
			case 2: wrap = r.table.getValue(ep0, (short) 1) < r.table.getValue(ep1, (short) 1);
					break;
			case 3: wrap = r.table.getValue(ep0, (short) 2) < r.table.getValue(ep1, (short) 2);
					break;
			default: throw new IllegalArgumentException();
			}
			if(wrap) {
				return 0x0F;
			}
		}
		int ps0 = side0;
		while(ps0 != side1) {
			m |= 1 << (ps0 % 4);
			ps0 = (ps0 + 1) % 4;
		}
		return m;
	}

	public static int bitLength(int v) {
		int l = 1;
		while((v < -(1 << l) || v > (1 << l) - 1) && l < 31) l++;
		return l + 1;
	}

	public static int packSignedBits(int v, int bitSize, int[] bl, int base) {
		int signDeviation = base - bitSize + 1;
		int group = (1 << signDeviation) - 2;
		if(signDeviation > 1) {
			v &= (1 << base - 1) - 1;
			base--;
		}
		v = (group << base) | (v & (0xFFFFFFFF >>> (32 - base)));
		bl[0] = base + signDeviation;
		return v;
	}

	public static void writeBitStream(BitStreamWriter bs, DataOutputStream out) throws IOException {
		int l = bs.byteLength();
		IntArray ia = bs.toIntArray();
		for(int i = 0; i < l / 4; i++) out.writeInt(
				ia.get(i));
		if((l / 4) << 2 < l) {
			int lastVal = ia.get(ia.size() - 1);
			int toWrite = l - ((l / 4) << 2);
			out.writeByte(lastVal >>> 24);
			if(toWrite > 1) {
				out.writeByte((lastVal >>> 16) & 0xFF);
				if(toWrite > 2) out.writeByte((lastVal >>> 8) & 0xFF);
			}
		}
	}

	public static void writeBits(int len, DataOutputStream out) throws IOException {
		BitStreamWriter r = new BitStreamWriter();
		r.writeValue(0, 16);
		r.writeValue(len, 16);
		r.writeValue(0, 16);
		ServerUtil.writeBitStream(r, out);
	}

	public static void writeClassIndexFile(DataObjectRow[] tables,
			ClassObject p, int extentId, int ref, int left, int top, OutputStream out) throws IOException,RaveException {
		ArrayList<DataObjectRow> v = new ArrayList<>();
		v.add(ClassIndexSection.create(p, extentId, ref, left, top));
		for(int i = 0; i < tables.length; i++) v.add(tables[i]);
		ArrayList<BitStreamWriter> encodedTables = new ArrayList<>();
		for(int i = 0; i < v.size(); i++) {
			if(v.get(i).sizes[0] > 0) {
				BitStreamWriter enc = new BitStreamWriter();
				v.get(i).writeTo(enc, TableCompressor.getInstance());
				encodedTables.add(enc);
			}
			else {
				encodedTables.add(null);
			}
		}
		BitStreamWriter header = buildClassIndex(v, encodedTables, null, TableCompressor.getInstance());
		// Write the class record pointers
		DataOutputStream dos = new DataOutputStream(out);
		ServerUtil.writeBits(header.byteLength(), dos);
		ServerUtil.writeBitStream(header, dos);
		for(int i = 0; i < encodedTables.size(); i++)
			if(encodedTables.get(i) != null) ServerUtil.writeBitStream(encodedTables.get(i), dos);
		dos.close();
	}

	public static BitStreamWriter
	buildClassIndex(ArrayList<DataObjectRow> tables, ArrayList<BitStreamWriter> encodedTables, ServerMarker cntr, TableCompressor compressor ) {
		BitStreamWriter r = new BitStreamWriter();
		DataObjectRow idx = new DataObjectRow(ClassObjectFactory.lookupType("ClassIndex"));
		idx.reset();
		int count = 0;
		for(int i = 0; i < encodedTables.size(); i++) {
			if(encodedTables.get(i) != null) count++;
		}
		idx.setCount(count);
		int k = 0;
		for(int i = 0; i < tables.size(); i++) {
			if(encodedTables.get(i) != null) {
				short classId;
				try {
					classId = tables.get(i).classObject.getId();
				} catch(Exception e) {
					throw new RuntimeException(e);
				}
				((short[]) idx.columns[0])[k] = classId;
				((int[]) idx.columns[1])[k] = encodedTables.get(i).byteLength();
				k++;
			}
		}
		idx.writeTo(r, compressor);
		return r;
	}

	public static int[] readIntArray(BitReader iBs, int bitsPerItem) {
		int size = iBs.readBits(8);
		if(size == 0) return null;
		int[] r = new int[size];
		EncodingHeader encoding = new EncodingHeader(iBs);
		final byte width = encoding.widths[0];
		switch(encoding.encoding) {
			case 0:
				for(int i = 0; i < size; i++) r[i] = iBs.readFixed(width);
				break;
			case 1:
				for(int i = 0; i < size; i++) r[i] = iBs.readBits(width);
				break;
			case 2:
				for(int i = 0; i < size; i++) r[i] = iBs.readUnsigned(width);
				break;
			case 3:
				for(int i = 0; i < size; i++) r[i] = iBs.readSigned(width);
				break;
			case 5:
				readBitPacked(iBs, bitsPerItem, size, r);
				break;
			case 6:
				r[0] = iBs.readUnsigned(32);
				for(int i = 1; i < size; i++) r[i] = iBs.readFixed(width);
				break;
			default: throw new Error("Unsupported encoding");
		}
		switch(encoding.filter0) {
			case 0: break;
			case 1: undoDeltaEncoding(r); break;
			default: throw new Error("Unsupported filter0 in encoding");
		}
		switch(encoding.filter1) {
			case 0: break;
			case 1: undoDeltaEncoding(r); break;
			default: throw new Error("Unsupported filter1 in encoding");
		}
		return r;
	}

	public static int[]
	readIntArrayDefault(BitReader iBs) {
		int size = iBs.readBits(8);
		if(size == 0) return null;
		int[] r = new int[size];
		EncodingHeader encoding = new EncodingHeader(iBs);
		final byte width = encoding.widths[0];
		switch(encoding.encoding) {
			case 0:
				for(int i = 0; i < size; i++) r[i] = iBs.readFixed(width);
				break;
			case 1:
				for(int i = 0; i < size; i++) r[i] = iBs.readBits(width);
				break;
			case 2:
				for(int i = 0; i < size; i++) r[i] = iBs.readUnsigned(width);
				break;
			case 3:
				for(int i = 0; i < size; i++) r[i] = iBs.readSigned(width);
				break;
			case 5:
				readBitPacked(iBs, 32, size, r);
				break;
			case 6:
				r[0] = iBs.readUnsigned(32);
				for(int i = 1; i < size; i++) r[i] = iBs.readFixed(width);
				break;
			default: throw new Error("Unsupported encoding");
		}
		switch(encoding.filter0) {
			case 0: break;
			case 1: undoDeltaEncoding(r); break;
			default: throw new Error("Unsupported filter0 in encoding");
		}
		switch(encoding.filter1) {
			case 0: break;
			case 1: undoDeltaEncoding(r); break;
			default: throw new Error("Unsupported filter1 in encoding");
		}
		return r;
	}

	public static void readBitPacked(BitReader iBs, int bitsPerItem, int size, int[] target) {
		int bytes = iBs.readBits(3);
		BitBuffer buf = iBs.state;
		byte[] packed = new byte[bytes];
		if(buf.bitOffset != 0 && buf.bitOffset != 32) buf.align(buf.bitOffset);
		// Take the zlib data bytewise from the word buffer
		for(int i = 0; i < bytes; i++) {
			switch(i % 4) {
				case 0:
					packed[i] = (byte) buf.words.get(buf.position + i / 4);
					break;
				case 1:
					packed[i] = (byte) (buf.words.get(buf.position + i / 4) >>> 8);
					break;
				case 2:
					packed[i] = (byte) (buf.words.get(buf.position + i / 4) >>> 16);
					break;
				case 3:
					packed[i] = (byte) (buf.words.get(buf.position + i / 4) >> 24);
					break;
				default:
					break;
			}
		}
		buf.position += (bytes + 3) / 4;
		byte[] unpacked = new byte[size * (bitsPerItem / 8)];
		requireNonNull(packed, "inData");
		requireNonNull(unpacked, "outData");
		checkArgument(packed.length >= 2 && packed[0] == 120 && packed[1] == -38, "Invalid zlib format");
		Inflater inflater = new Inflater();
		inflater.setInput(packed);
		try {
			inflater.inflate(unpacked);
			if(!inflater.finished()) {
				throw new IllegalArgumentException("Not enough memory allocated.");
			}
		} catch(DataFormatException e) {
			throw new IllegalArgumentException("Could not decompress invalid data (" + e.getMessage() + ")");
		}
		int bytesPerItem = bitsPerItem / 8;
		if(bytesPerItem > 2) {
			for(int i = 0; i < size; i++) {
				target[i] =
					(((int)unpacked[i * bytesPerItem + 0]) & 0xFF) |
					(((((int)unpacked[i * bytesPerItem + 1]) << 8)) & 0xFF00) |
					(((int)unpacked[i * bytesPerItem + 2] << 16) & 0xFF0000) |
					(((int)unpacked[i * bytesPerItem + 3] << 24) & 0xFF000000);
			}
		}
		else if(bytesPerItem > 1) {
			for(int i = 0; i < size; i++) {
				target[i] =
					((int)unpacked[i * bytesPerItem + 0]) & 0xFF |
					(((int)unpacked[i * bytesPerItem + 1] << 8) & 0xFF00);
			}
		}
		else {
			for(int i = 0; i < size; i++) target[i] = ((int)unpacked[i * bytesPerItem]) & 0xFF;
		}
	}

	public static void undoDeltaEncoding(int[] data) {
		for(int i = 1; i < data.length; i++) data[i] += data[i - 1];
	}

	public static String extractRouteId(String routeId) throws Exception
	{
		if(routeId.length() < 6) throw new Exception("Invalid id.");
		final String es = routeId.substring( 0, routeId.length() - 1 );
		final char ec = routeId.charAt( routeId.length() - 1 );
		final int rc2 = ( ( es.hashCode() ^ 0x37 ) & 0xffff ) % 25 + 'A';
		if( rc2 != ec ) {
			throw new Exception("Invalid id");
		}
		final String rid = routeId.substring(1, 4);
		if( es.indexOf('.') != -1 || es.indexOf('/') != -1 || es.indexOf('\\') != -1 ) {
			throw new Exception("Invalid id..");
		}

		return rid;
	}

	public static String formatRouteId( String routeId, int seqNo ) {
		String seqNoAsString;
		if( seqNo == -1 ) {
			seqNoAsString = "II";
		}
		else {
			seqNoAsString = Integer.toString(seqNo);
		}
		if( seqNoAsString.length() == 1 ) {
			seqNoAsString = "0" + seqNoAsString;
		}
		else if( seqNoAsString.length() > 2 ) {
			throw new Error("Too many parts in route");
		}
		final String ref = routeId.substring( 4, routeId.length() - 1 );
		routeId  = ref + seqNoAsString;
		return( routeId );
	}

	public static Url
	buildRouteUrl( Url ctx, String key, int seqNo ) {
		return( ctx.resolve( "GetRoute?id=" + key + "&seqno=" + seqNo ) );
	}
	
	public static GeoMap createGeoMap(ConfigNode config, MapSettings settings, DatasetOpener factory, SharedResources share) throws ConfigException, RaveException {
		return new GeoMap( config, settings, factory, share );
	}

	/**
	 * Draws a bent or straight arrow centred at (cx, cy) turning from angle0 to angle1 (degrees).
	 * s is the scale of the arrow.
	 */
	public static void drawArrow( int angle0, int angle1, int s, int cx, int cy, Graphics g, boolean strongArc ) {
		double a = (90 - angle0) * (Math.PI / 180);
		double b = (90 - angle1) * (Math.PI / 180);
		double x = b - a; // turn angle
		if( x >= Math.PI ) x -= 2.0 * Math.PI;
		if( x <= -Math.PI ) x += 2.0 * Math.PI;
		int le = (int) Math.round(Math.abs(x) * 10.0);
		if( !strongArc && le < 2 )
			return; // Nothing to draw for an almost straight arrow
		int l = s * 6 + le * 3 * s / 10, h = 3 * s, w = s;
		double coa = Math.cos(a), sia = Math.sin(a);
		double cob = Math.cos(b), sib = Math.sin(b);
		int half = l / 2;

		// (xb,yb) start of the arrow, (xa,ya) start of the head, (xc,yc) tip
		int xb = cx - (int) Math.round(half * coa);
		int yb = cy + (int) Math.round(half * sia);
		int xa = cx + (int) Math.round(half * cob);
		int ya = cy - (int) Math.round(half * sib);
		int xc = cx + (int) Math.round((half + h) * cob);
		int yc = cy - (int) Math.round((half + h) * sib);
		int hxb = -(int) Math.round(h * sib);
		int hyb = (int) Math.round(h * cob);
		int wxb = -(int) Math.round(w * sib);
		int wyb = (int) Math.round(w * cob);
		int wxa = -(int) Math.round(w * sia);
		int wya = (int) Math.round(w * coa);
		if( le <= 0 ) {
			g.drawLine(xb - wxa, yb + wya, xa - wxb, ya + wyb);
			g.drawLine(xb + wxa, yb - wya, xa + wxb, ya - wyb);
		}
		else {
			int rad = (int) Math.round(l / (2.0 * Math.tan(x / 2.0)));
			int xs = xb - (int) Math.round(rad * sia);
			int ys = yb - (int) Math.round(rad * coa);
			int rt = (rad >= 0 ? rad : -rad);
			int st = (x < 0.0 ? 90 : -90); // Start depends on arc direction
			int si = (int) Math.round(a / (Math.PI / 180)) + st;
			int se = (int) Math.round(x / (Math.PI / 180));
			g.drawArc(xs - rt + w, ys - rt + w, 2 * rt - 2 * w, 2 * rt - 2 * w, si, se );
			g.drawArc(xs - rt - w, ys - rt - w, 2 * rt + 2 * w, 2 * rt + 2 * w, si, se );
		}
		g.drawLine(xa + hxb, ya - hyb, xc, yc);
		g.drawLine(xa - hxb, ya + hyb, xc, yc);               // head tip
		g.drawLine(xa + hxb, ya - hyb, xa + wxb, ya - wyb);
		g.drawLine(xa - hxb, ya + hyb, xa - wxb, ya + wyb);   // head base
		g.drawLine(xb - wxa, yb + wya, xb + wxa, yb - wya);   // arrow base
	}
	
	public static Bounds2D readBounds( ConfigNode cn ) throws ConfigException {
		if( cn == null ) throw new NullArgumentException("config");
		final Coordinate2D min = parsePoint( cn.getValue("minPoint") );
		final Coordinate2D max = parsePoint( cn.getValue("maxPoint") );
		return( new Bounds2D( min, max ) );
	}
	
	public static Coordinate2D parsePoint( String s ) {
		final String[] xy = StringUtil.split( s, ' ' );
		final double x = Double.parseDouble( xy[ 0 ] );
		final double y = Double.parseDouble( xy[ 1 ] );
		return( new Coordinate2D( x, y ) );
	}
	
	public static Bounds2D getTransformedBounds( CoordinateTransformer p ) {
		final double[] bs = new double[4];
		p.getBounds( bs );
		return( new Bounds2D (
			new Coordinate2D( bs[0], bs[1] ),
			new Coordinate2D( bs[2], bs[3] )
		) );
	}
	
	public static double distance( double dx, double dy ) {
		return Math.sqrt( dx * dx + dy * dy );
	}
	
	public static long
	readCacheSize( ConfigNode args ) throws ConfigException {
		long maxCacheSize = 20000L;
		
		if( args.hasValue( "cacheSize" ) ) {
			maxCacheSize = Long.parseLong( args.getValue( "cacheSize" ) );
		}
		return( 1024L * maxCacheSize );
	}
	
	public static String attributeToString( GeoObject f, short attr, short type ) {
		String s = "";
		switch( type ) {
			case 0: // int
				s = Integer.toString(f.getInt(attr));
				break;
			case 2: // short
				s = Short.toString(f.getShort(attr));
				break;
			case 4: // byte
				s = Byte.toString(f.getByte(attr));
				break;
			case 12: // enumeration
				s = f.getAttribute(attr).getEnumerationString();
				break;
			case 13: // string
				s = f.getString(attr);
				break;
		}
		return( s );
	}
	
	public static short getAttributeType( ClassObject cc, short attr ) {
		if( cc.getAttributeClass(attr).isString() ) {
			return 13;
		}
		else {
			return cc.getAttributeClass(attr).getPrimitiveType();
		}
	}
	
	public static String getKeyParameter( HttpServletRequest request ) {
		String key = request.getParameter( "key" );
		return key;
	}
	
	/**
	 * Extracts the number after a colon at position 16 or 19 of an ID.
	 *
	 * @param userId the ID
	 * @return the numeric suffix as a long, or 0 if the format is unrecognized
	 */
	public static long parseIdSuffix( final String userId ) {
		final int colon = (userId == null) ? -1 : userId.indexOf( ':' );
		if( colon != 16 && colon != 19 ) return 0L;
		try {
			return Long.parseLong( userId.substring( colon + 1 ) );
		} catch( final NumberFormatException | NullPointerException | IndexOutOfBoundsException e ) {
			return 0L;
		}
	}

	/**
	 * Strips the part from a colon at position 16 or 19 of an ID.
	 *
	 * @param userId the ID
	 * @return the part before the colon, or the original string if there is no such colon
	 */
	public static String stripIdSuffix( final String userId ) {
		if( userId == null ) return null;
		final int colon = userId.indexOf( ':' );
		if( colon != 16 && colon != 19 ) return userId;
		return userId.substring( 0, colon );
	}

	/**
	 * Derives a 128-bit AES key from a string using SHA-256 truncated to 16 bytes.
	 *
	 * @param passphrase the passphrase string (UTF-8 encoded before hashing)
	 * @return a {@link SecretKeySpec} for AES-128
	 */
	public static @NonNull SecretKeySpec deriveAesKey( final String passphrase )
			throws NoSuchAlgorithmException, UnsupportedEncodingException {
		final byte[] bytes  = passphrase.getBytes( "UTF-8" );
		final MessageDigest sha256 = MessageDigest.getInstance( "SHA-256" );
		final byte[] hash   = sha256.digest( bytes );
		final byte[] aesKey = new byte[ 16 ];                  // take the first 16 bytes
		System.arraycopy( hash, 0, aesKey, 0, 16 );
		return new SecretKeySpec( aesKey, "AES" );
	}

	/**
	 * 16-bit CRC (reflected polynomial 0x8408, initial value 0xFFFF, inverted result)
	 * over the low 8 bits of each char, returned with its two bytes swapped.
	 */
	public static int crc16( String s ) {
		long crc = 65535L;
		for( char c : s.toCharArray() ) {
			for( int bit = 0; bit < 8; bit++ ) {
				if( ( (crc & 1L) ^ (c & 1) ) != 0L ) {
					crc = (crc >> 1) ^ 0x8408L;
				}
				else {
					crc >>= 1;
				}
				c >>= 1;
			}
		}
		long inverted = ~crc & 0xffffffffL;
		long swapped = (inverted << 8) | ((inverted >> 8) & 0xffL);
		return (int) (swapped & 0xffffL);
	}

	public static long rotl32Unsigned(int x, int n) {
		return (0xffffffffL & (x << n)) | (0xffffffffL & (x >>> (32 - n)));
	}
	
	public static long md5F(long b, long c, long d) { return((b & c) | (~b & d)); }
	public static long md5H(long b, long c, long d) { return((b | ~c) ^ d); }
	public static long md5G(long b, long c, long d) { return((b & d) | (c & ~d)); }
	public static long md5I(long b, long c, long d) { return(b ^ (c | (~d))); }

	public static void rmdRound1(MutableLong a, MutableLong b, MutableLong c, MutableLong d, MutableLong e, MutableLong x, int s) {
		a.setValue(a.longValue() + (b.longValue() ^ c.longValue() ^ d.longValue()) + x.longValue());
		a.setValue(rotl32Unsigned(a.intValue(), s) + e.longValue());
		c.setValue(rotl32Unsigned(c.intValue(), 10));
	}

	public static void rmdRound2(MutableLong a, MutableLong b, MutableLong c, MutableLong d, MutableLong e, MutableLong x, int s) {
		a.setValue(a.longValue() + md5F(b.longValue(), c.longValue(), d.longValue()) + x.longValue() + 1518500249L);
		a.setValue(rotl32Unsigned(a.intValue(), s) + e.longValue());
		c.setValue(rotl32Unsigned(c.intValue(), 10));
	}
	
	public static void rmdRound3(MutableLong a, MutableLong b, MutableLong c, MutableLong d, MutableLong e, MutableLong x, int s) {
		a.setValue(a.longValue() + md5H(b.longValue(), c.longValue(), d.longValue()) + x.longValue() + 1859775393L);
		a.setValue(rotl32Unsigned(a.intValue(), s) + e.longValue());
		c.setValue(rotl32Unsigned(c.intValue(), 10));
	}
	
	public static void rmdRound4(MutableLong a, MutableLong b, MutableLong c, MutableLong d, MutableLong e, MutableLong x, int s) {
		a.setValue(a.longValue() + md5G(b.longValue(), c.longValue(), d.longValue()) + x.longValue() + 2400959708L);
		a.setValue(rotl32Unsigned(a.intValue(), s) + e.longValue());
		c.setValue(rotl32Unsigned(c.intValue(), 10));
	}
	
	public static void rmdRound5(MutableLong a, MutableLong b, MutableLong c, MutableLong d, MutableLong e, MutableLong x, int s) {
		a.setValue(a.longValue() + md5I(b.longValue(), c.longValue(), d.longValue()) + x.longValue() + 2840853838L);
		a.setValue(rotl32Unsigned(a.intValue(), s) + e.longValue());
		c.setValue(rotl32Unsigned(c.intValue(), 10));
	}

	public static void rmdRound5Right(MutableLong a, MutableLong b, MutableLong c, MutableLong d, MutableLong e, MutableLong x, int s) {
		a.setValue(a.longValue() + (b.longValue() ^ c.longValue() ^ d.longValue()) + x.longValue());
		a.setValue(rotl32Unsigned(a.intValue(), s) + e.longValue());
		c.setValue(rotl32Unsigned(c.intValue(), 10));
	}
	
	public static void rmdRound4Right(MutableLong a, MutableLong b, MutableLong c, MutableLong d, MutableLong e, MutableLong x, int s) {
		a.setValue(a.longValue() + md5F(b.longValue(), c.longValue(), d.longValue()) + x.longValue() + 2053994217L);
		a.setValue(rotl32Unsigned(a.intValue(), s) + e.longValue());
		c.setValue(rotl32Unsigned(c.intValue(), 10));
	}
	
	public static void rmdRound3Right(MutableLong a, MutableLong b, MutableLong c, MutableLong d, MutableLong e, MutableLong x, int s) {
		a.setValue(a.longValue() + md5H(b.longValue(), c.longValue(), d.longValue()) + x.longValue() + 1836072691L);
		a.setValue(rotl32Unsigned(a.intValue(), s) + e.longValue());
		c.setValue(rotl32Unsigned(c.intValue(), 10));
	}
	
	public static void rmdRound2Right(MutableLong a, MutableLong b, MutableLong c, MutableLong d, MutableLong e, MutableLong x, int s) {
		a.setValue(a.longValue() + md5G(b.longValue(), c.longValue(), d.longValue()) + x.longValue() + 1548603684L);
		a.setValue(rotl32Unsigned(a.intValue(), s) + e.longValue());
		c.setValue(rotl32Unsigned(c.intValue(), 10));
	}
	
	public static void rmdRound1Right(MutableLong a, MutableLong b, MutableLong c, MutableLong d, MutableLong e, MutableLong x, int s) {
		a.setValue(a.longValue() + md5I(b.longValue(), c.longValue(), d.longValue()) + x.longValue() + 1352829926L);
		a.setValue(rotl32Unsigned(a.intValue(), s) + e.longValue());
		c.setValue(rotl32Unsigned(c.intValue(), 10));
	}

	/** RIPEMD-160 style compression of one 16-word block into the five-word state md. */
	public static void rmdCompressBlock(List<Long> md, MutableLong[] x) {
		MutableLong a = new MutableLong(md.get(0));
		MutableLong b = new MutableLong(md.get(1));
		MutableLong c = new MutableLong(md.get(2));
		MutableLong d = new MutableLong(md.get(3));
		MutableLong e = new MutableLong(md.get(4));
		MutableLong a1 = new MutableLong(md.get(0));
		MutableLong b1 = new MutableLong(md.get(1));
		MutableLong c1 = new MutableLong(md.get(2));
		MutableLong d1 = new MutableLong(md.get(3));
		MutableLong e1 = new MutableLong(md.get(4));

		rmdRound1(a, b, c, d, e, x[0], 11);
		rmdRound1(e, a, b, c, d, x[1], 14);
		rmdRound1(d, e, a, b, c, x[2], 15);
		rmdRound1(c, d, e, a, b, x[3], 12);
		rmdRound1(b, c, d, e, a, x[4], 5);
		rmdRound1(a, b, c, d, e, x[5], 8);
		rmdRound1(e, a, b, c, d, x[6], 7);
		rmdRound1(d, e, a, b, c, x[7], 9);
		rmdRound1(c, d, e, a, b, x[8], 11);
		rmdRound1(b, c, d, e, a, x[9], 13);
		rmdRound1(a, b, c, d, e, x[10], 14);
		rmdRound1(e, a, b, c, d, x[11], 15);
		rmdRound1(d, e, a, b, c, x[12], 6);
		rmdRound1(c, d, e, a, b, x[13], 7);
		rmdRound1(b, c, d, e, a, x[14], 9);
		rmdRound1(a, b, c, d, e, x[15], 8);

		rmdRound2(e, a, b, c, d, x[7], 7);
		rmdRound2(d, e, a, b, c, x[4], 6);
		rmdRound2(c, d, e, a, b, x[13], 8);
		rmdRound2(b, c, d, e, a, x[1], 13);
		rmdRound2(a, b, c, d, e, x[10], 11);
		rmdRound2(e, a, b, c, d, x[6], 9);
		rmdRound2(d, e, a, b, c, x[15], 7);
		rmdRound2(c, d, e, a, b, x[3], 15);
		rmdRound2(b, c, d, e, a, x[12], 7);
		rmdRound2(a, b, c, d, e, x[0], 12);
		rmdRound2(e, a, b, c, d, x[9], 15);
		rmdRound2(d, e, a, b, c, x[5], 9);
		rmdRound2(c, d, e, a, b, x[2], 11);
		rmdRound2(b, c, d, e, a, x[14], 7);
		rmdRound2(a, b, c, d, e, x[11], 13);
		rmdRound2(e, a, b, c, d, x[8], 12);

		rmdRound3(d, e, a, b, c, x[3], 11);
		rmdRound3(c, d, e, a, b, x[10], 13);
		rmdRound3(b, c, d, e, a, x[14], 6);
		rmdRound3(a, b, c, d, e, x[4], 7);
		rmdRound3(e, a, b, c, d, x[9], 14);
		rmdRound3(d, e, a, b, c, x[15], 9);
		rmdRound3(c, d, e, a, b, x[8], 13);
		rmdRound3(b, c, d, e, a, x[1], 15);
		rmdRound3(a, b, c, d, e, x[2], 14);
		rmdRound3(e, a, b, c, d, x[7], 8);
		rmdRound3(d, e, a, b, c, x[0], 13);
		rmdRound3(c, d, e, a, b, x[6], 6);
		rmdRound3(b, c, d, e, a, x[13], 5);
		rmdRound3(a, b, c, d, e, x[11], 12);
		rmdRound3(e, a, b, c, d, x[5], 7);
		rmdRound3(d, e, a, b, c, x[12], 5);

		rmdRound4(c, d, e, a, b, x[1], 11);
		rmdRound4(b, c, d, e, a, x[9], 12);
		rmdRound4(a, b, c, d, e, x[11], 14);
		rmdRound4(e, a, b, c, d, x[10], 15);
		rmdRound4(d, e, a, b, c, x[0], 14);
		rmdRound4(c, d, e, a, b, x[8], 15);
		rmdRound4(b, c, d, e, a, x[12], 9);
		rmdRound4(a, b, c, d, e, x[4], 8);
		rmdRound4(e, a, b, c, d, x[13], 9);
		rmdRound4(d, e, a, b, c, x[3], 14);
		rmdRound4(c, d, e, a, b, x[7], 5);
		rmdRound4(b, c, d, e, a, x[15], 6);
		rmdRound4(a, b, c, d, e, x[14], 8);
		rmdRound4(e, a, b, c, d, x[5], 6);
		rmdRound4(d, e, a, b, c, x[6], 5);
		rmdRound4(c, d, e, a, b, x[2], 12);

		rmdRound5(b, c, d, e, a, x[4], 9);
		rmdRound5(a, b, c, d, e, x[0], 15);
		rmdRound5(e, a, b, c, d, x[5], 5);
		rmdRound5(d, e, a, b, c, x[9], 11);
		rmdRound5(c, d, e, a, b, x[7], 6);
		rmdRound5(b, c, d, e, a, x[12], 8);
		rmdRound5(a, b, c, d, e, x[2], 13);
		rmdRound5(e, a, b, c, d, x[10], 12);
		rmdRound5(d, e, a, b, c, x[14], 5);
		rmdRound5(c, d, e, a, b, x[1], 12);
		rmdRound5(b, c, d, e, a, x[3], 13);
		rmdRound5(a, b, c, d, e, x[8], 14);
		rmdRound5(e, a, b, c, d, x[11], 11);
		rmdRound5(d, e, a, b, c, x[6], 8);
		rmdRound5(c, d, e, a, b, x[15], 5);
		rmdRound5(b, c, d, e, a, x[13], 6);

		// Parallel line
		rmdRound1Right(a1, b1, c1, d1, e1, x[5], 8);
		rmdRound1Right(e1, a1, b1, c1, d1, x[14], 9);
		rmdRound1Right(d1, e1, a1, b1, c1, x[7], 9);
		rmdRound1Right(c1, d1, e1, a1, b1, x[0], 11);
		rmdRound1Right(b1, c1, d1, e1, a1, x[9], 13);
		rmdRound1Right(a1, b1, c1, d1, e1, x[2], 15);
		rmdRound1Right(e1, a1, b1, c1, d1, x[11], 15);
		rmdRound1Right(d1, e1, a1, b1, c1, x[4], 5);
		rmdRound1Right(c1, d1, e1, a1, b1, x[13], 7);
		rmdRound1Right(b1, c1, d1, e1, a1, x[6], 7);
		rmdRound1Right(a1, b1, c1, d1, e1, x[15], 8);
		rmdRound1Right(e1, a1, b1, c1, d1, x[8], 11);
		rmdRound1Right(d1, e1, a1, b1, c1, x[1], 14);
		rmdRound1Right(c1, d1, e1, a1, b1, x[10], 14);
		rmdRound1Right(b1, c1, d1, e1, a1, x[3], 12);
		rmdRound1Right(a1, b1, c1, d1, e1, x[12], 6);

		rmdRound2Right(e1, a1, b1, c1, d1, x[6], 9);
		rmdRound2Right(d1, e1, a1, b1, c1, x[11], 13);
		rmdRound2Right(c1, d1, e1, a1, b1, x[3], 15);
		rmdRound2Right(b1, c1, d1, e1, a1, x[7], 7);
		rmdRound2Right(a1, b1, c1, d1, e1, x[0], 12);
		rmdRound2Right(e1, a1, b1, c1, d1, x[13], 8);
		rmdRound2Right(d1, e1, a1, b1, c1, x[5], 9);
		rmdRound2Right(c1, d1, e1, a1, b1, x[10], 11);
		rmdRound2Right(b1, c1, d1, e1, a1, x[14], 7);
		rmdRound2Right(a1, b1, c1, d1, e1, x[15], 7);
		rmdRound2Right(e1, a1, b1, c1, d1, x[8], 12);
		rmdRound2Right(d1, e1, a1, b1, c1, x[12], 7);
		rmdRound2Right(c1, d1, e1, a1, b1, x[4], 6);
		rmdRound2Right(b1, c1, d1, e1, a1, x[9], 15);
		rmdRound2Right(a1, b1, c1, d1, e1, x[1], 13);
		rmdRound2Right(e1, a1, b1, c1, d1, x[2], 11);

		rmdRound3Right(d1, e1, a1, b1, c1, x[15], 9);
		rmdRound3Right(c1, d1, e1, a1, b1, x[5], 7);
		rmdRound3Right(b1, c1, d1, e1, a1, x[1], 15);
		rmdRound3Right(a1, b1, c1, d1, e1, x[3], 11);
		rmdRound3Right(e1, a1, b1, c1, d1, x[7], 8);
		rmdRound3Right(d1, e1, a1, b1, c1, x[14], 6);
		rmdRound3Right(c1, d1, e1, a1, b1, x[6], 6);
		rmdRound3Right(b1, c1, d1, e1, a1, x[9], 14);
		rmdRound3Right(a1, b1, c1, d1, e1, x[11], 12);
		rmdRound3Right(e1, a1, b1, c1, d1, x[8], 13);
		rmdRound3Right(d1, e1, a1, b1, c1, x[12], 5);
		rmdRound3Right(c1, d1, e1, a1, b1, x[2], 14);
		rmdRound3Right(b1, c1, d1, e1, a1, x[10], 13);
		rmdRound3Right(a1, b1, c1, d1, e1, x[0], 13);
		rmdRound3Right(e1, a1, b1, c1, d1, x[4], 7);
		rmdRound3Right(d1, e1, a1, b1, c1, x[13], 5);

		rmdRound4Right(c1, d1, e1, a1, b1, x[8], 15);
		rmdRound4Right(b1, c1, d1, e1, a1, x[6], 5);
		rmdRound4Right(a1, b1, c1, d1, e1, x[4], 8);
		rmdRound4Right(e1, a1, b1, c1, d1, x[1], 11);
		rmdRound4Right(d1, e1, a1, b1, c1, x[3], 14);
		rmdRound4Right(c1, d1, e1, a1, b1, x[11], 14);
		rmdRound4Right(b1, c1, d1, e1, a1, x[15], 6);
		rmdRound4Right(a1, b1, c1, d1, e1, x[0], 14);
		rmdRound4Right(e1, a1, b1, c1, d1, x[5], 6);
		rmdRound4Right(d1, e1, a1, b1, c1, x[12], 9);
		rmdRound4Right(c1, d1, e1, a1, b1, x[2], 12);
		rmdRound4Right(b1, c1, d1, e1, a1, x[13], 9);
		rmdRound4Right(a1, b1, c1, d1, e1, x[9], 12);
		rmdRound4Right(e1, a1, b1, c1, d1, x[7], 5);
		rmdRound4Right(d1, e1, a1, b1, c1, x[10], 15);
		rmdRound4Right(c1, d1, e1, a1, b1, x[14], 8);

		rmdRound5Right(b1, c1, d1, e1, a1, x[12], 8);
		rmdRound5Right(a1, b1, c1, d1, e1, x[15], 5);
		rmdRound5Right(e1, a1, b1, c1, d1, x[10], 12);
		rmdRound5Right(d1, e1, a1, b1, c1, x[4], 9);
		rmdRound5Right(c1, d1, e1, a1, b1, x[1], 12);
		rmdRound5Right(b1, c1, d1, e1, a1, x[5], 5);
		rmdRound5Right(a1, b1, c1, d1, e1, x[8], 14);
		rmdRound5Right(e1, a1, b1, c1, d1, x[7], 6);
		rmdRound5Right(d1, e1, a1, b1, c1, x[6], 8);
		rmdRound5Right(c1, d1, e1, a1, b1, x[2], 13);
		rmdRound5Right(b1, c1, d1, e1, a1, x[13], 6);
		rmdRound5Right(a1, b1, c1, d1, e1, x[14], 5);
		rmdRound5Right(e1, a1, b1, c1, d1, x[0], 15);
		rmdRound5Right(d1, e1, a1, b1, c1, x[3], 13);
		rmdRound5Right(c1, d1, e1, a1, b1, x[9], 11);
		rmdRound5Right(b1, c1, d1, e1, a1, x[11], 11);
		// Combine both lines into the state
		d1.setValue(d1.longValue() + c.longValue() + md.get(1).longValue());
		md.set(1, md.get(2).longValue() + d.longValue() + e1.longValue());
		md.set(2, md.get(3).longValue() + e.longValue() + a1.longValue());
		md.set(3, md.get(4).longValue() + a.longValue() + b1.longValue());
		md.set(4, md.get(0).longValue() + b.longValue() + c1.longValue());
		md.set(0, d1.longValue());
	}

	/** Pads the last partial block of length bytes from key and compresses it into md. */
	public static void rmdUpdate(List<Long> md, byte[] key, long length, long unused) {
		MutableLong[] x =
		{
			new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L),
			new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L)};

		for(int i = 0; i < (length & 0x3F); i ++) {
			x[i >> 2].setValue(x[i >> 2].longValue() ^ (((int)key[i]) << (8 *(i & 0x03))));
		}
		x[((int) (length >> 2)) & 15].setValue(x[((int) (length >> 2)) & 15].longValue() ^ (1 << (int) (8L * (length & 3L) + 7L)));
		if((length & 0x3F) > 55) {
			rmdCompressBlock(md, x);
			x = new MutableLong[]
			{
				new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L),
				new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L), new MutableLong(0L)};
		}

		x[14].setValue(length << 3);
		x[15].setValue(length >> 29);
		rmdCompressBlock(md, x);
	}
	
	public static boolean hasSpecialFlag( short flagBuffer ) {
		if( ( flagBuffer & 0x0200 ) != 0 ) {
			return true;
		}
		return false;
	}
	
	public static void writeEncodedResponse( HttpServletResponse response, MapRequestHandler handler ) throws Exception {
		ImageEncoder encoder;
		byte[] data = (encoder = ImageEncoderFactory.forFormat(handler.getName())).encodeToBytes(handler.getImage());
		response.setContentType(encoder.getContentType());
		response.setContentLength(data.length);
		try (OutputStream out = response.getOutputStream()) {
			out.write(data);
		}
	}
	
	public static boolean isSubPath(File parent, File candidate) {
		Path p  = parent.toPath();
		Path p2 = candidate.toPath();
		if(p.equals(p2)) return true;
		return p2.toAbsolutePath().normalize().startsWith(p.toAbsolutePath().normalize());
	}
	
	public static void writeError(HttpServletRequest request, HttpServletResponse response, String code, String message) throws IOException {
		ResponseWriter w;
		String outputFormat;
		
		try (PrintStream ps = new PrintStream(response.getOutputStream())) {
			outputFormat = request.getParameter("outputFormat");
			if (outputFormat == null) {
				response.setContentType("text/plain");
				ps.println("!ERROR!");
				ps.println(code);
				ps.println(message);
			}
			else {
				boolean wrappedError = "javascript".equalsIgnoreCase(outputFormat) ||
										"json".equalsIgnoreCase(outputFormat);
				w = createOutput(request, response, "text", "UTF-8", false);
				if (wrappedError) {
					w.startEntry("error");
				}
				w.startEntry("error");
				w.writeField("code", code);
				w.writeField("message", message);
				w.endEntry();
				if (wrappedError) {
					w.endEntry();
				}
				w.finish();
			}
		}
	}

	public static void encodeHeader(int length, int left, int top, byte[] b) {
		b[0] = (byte) (length);
		b[1] = (byte) (length >>> 8);
		b[2] = (byte) (length >>> 16);
		b[3] = (byte) (left);
		b[4] = (byte) (left >>> 8);
		b[5] = (byte) (left >>> 16);
		b[6] = (byte) (top);
		b[7] = (byte) (top >>> 8);
		b[8] = (byte) (top >>> 16);
		b[9] = (byte) (top >>> 24);
	}

	public static void sendHeaderBlock(ServletOutputStream os, int length) throws IOException {
		byte[] b = new byte[10];
		ServerUtil.encodeHeader(length, 0, 0, b);
		os.write(b, 0, 10);
		os.flush();
		os.close();
	}

	public static short parseDottedCode(String code) {
		int pos = 0;
		int p = 0;
		short r = 0;
		for(int i = code.length() - 1; i >= 0; i--) {
			if(code.charAt(i) == '.') {
				p++;
			} else if(p > 1) {
				r += (code.charAt(i) - '0') << pos;
				if(pos < 12) pos += 2;
				else pos++;
			}
		}
		return r;
	}
	
	public static @NonNull HashSet<String> getWebmapNames(String contextUrl, ServiceAccessManager accessManager) {
		final HashSet<String> webmapNames = new HashSet<>();
		final Map<String,BaseService> services = accessManager.getServices();
		for (final String service: accessManager.getAccessibleServices(contextUrl)) {
			final BaseService bs = services.get(service);
			if (bs != null && bs.getModule().equals("webmap5") &&
					bs.getService().equals("map")) {
				webmapNames.add(ArtifactIds.stripVersion(accessManager.getServiceUrl(service)));
			}
		}
		return webmapNames;
	}
}

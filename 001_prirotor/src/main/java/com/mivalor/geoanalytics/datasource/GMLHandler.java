package com.mivalor.geoanalytics.datasource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.LinearRing;
import org.locationtech.jts.geom.Point;
import org.locationtech.jts.geom.Polygon;
import org.locationtech.jts.geom.PrecisionModel;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import prirotor.server.impl.DataSetBuilder;
import prirotor.server.impl.DataSourceException;

/**
 * SAX handler that turns each repeated key element into one row of the builder, using element
 * paths as column names and GML geometry as the geometry column.
 */
public final class GMLHandler extends DefaultHandler
{
	private static final Logger logger = Logger.getLogger(GMLHandler.class.getName());

	/**
	 * Keeps track of where in the document the parser is.
	 * <ul>
	 * <li>WAITING_FOR_KEY_ELEMENT is when it is not inside the repeated element.</li>
	 * <li>WAITING_FOR_DATA is when it is inside the repeated element but not currently reading geo data</li>
	 * <li>WAITING_FOR_GEOMETRY is when it is inside a geometry element.</li>
	 * </ul>
	 */
	enum State {WAITING_FOR_KEY_ELEMENT, WAITING_FOR_DATA, WAITING_FOR_GEOMETRY};

	/**
	 * Buffers the GML XML element with the content of the element, its name and attributes.
	 */
	static final class GeometryElement 
	{
		public String text;
		public String tagName;
		public HashMap<String,String> attributes;

		public GeometryElement(String text, String elementName, String tagName, HashMap<String,String> attributes) 
		{
			this.text = text;
			this.tagName = tagName;
			this.attributes = attributes;
		}
	}

	/**
	 * Geometries are stamped with SRID 4326 regardless of crsName.
	 */
	private final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING), 4326);
	private static final List<String> geometryTags =
			Arrays.asList("Point", "Polygon", "LineString", 
					"MultiPoint", "MultiPolygon", "MultiLineString", "MultiSurface");
	private State state;
	private StringBuilder text;
	private String keyElement;
	private Stack<GeometryElement> geometryParts;
	private Stack<Point> pendingPoints;
	private String geometryElement;
	private Stack<String> elementNames;
	private Stack<HashMap<String, String>> attributeStack;
	private ArrayList<String> usedNames;
	private DataSetBuilder sink;
	private String geometryKey;
	public String crsName;

	/**
	 * Constructor.
	 * @param keyElement The name of the element of the XML document which is repeated
	 * once for each row.
	 * @param s The data set builder to store the data in.
	 * @param geometryKey The column the geometries are stored in.
	 * @param autoCrs Whether the CRS is taken from the first srsName attribute found.
	 */
	public GMLHandler(String keyElement, DataSetBuilder s, String geometryKey, boolean autoCrs)
	{
		this.keyElement = keyElement;
		this.sink = s;
		this.geometryKey = geometryKey;
		geometryParts = new Stack<GeometryElement>();
		attributeStack = new Stack<HashMap<String, String>>();
		text = new StringBuilder();
		elementNames = new Stack<String>();
		usedNames = new ArrayList<String>();
		pendingPoints = new Stack<Point>();
		// "AUTO" is a sentinel that the first srsName seen replaces; null turns CRS checking off
		// entirely.
		crsName = autoCrs ? "AUTO" : null;
	}

	/**
	 * Initiates the handler by setting the state to waiting for key element.
	 * @throws org.xml.sax.SAXException
	 */
	@Override
	public final void startDocument() 
			throws SAXException
	{
		state = State.WAITING_FOR_KEY_ELEMENT;
	}

	@Override
	public final void startElement(String uri, String tagName, String elementName, Attributes attributes) 
			throws SAXException
	{
		// The text buffer is reset at every start tag, so only text after the last child start tag
		// belongs to an element with mixed content.
		text = new StringBuilder();
		// Check if this is the start of a new key element.
		if(state == State.WAITING_FOR_KEY_ELEMENT 
		&& tagName.equalsIgnoreCase(this.keyElement))
		{
			state = State.WAITING_FOR_DATA;
		}
		// If this is the start of a geometry tag, check if we are not nesting geometry and then continue in that state.
		if(state != State.WAITING_FOR_GEOMETRY 
		&& isGeometryTag(tagName) 
		&& state != State.WAITING_FOR_KEY_ELEMENT)
		{
			geometryElement = tagName;
			state = State.WAITING_FOR_GEOMETRY;
		}
		// The name and attribute stacks are pushed only inside a row, and endElement pops only in
		// that case, which keeps the two stacks balanced.
		if(state != State.WAITING_FOR_KEY_ELEMENT)
		{
			HashMap<String, String> attributeHashtable = new HashMap<String, String>();
			for(int i = 0; i < attributes.getLength(); i++)
			{
				attributeHashtable.put(attributes.getQName(i), attributes.getValue(i));
			}
			elementNames.push(tagName);
			attributeStack.push(attributeHashtable);
		}
	}

	/**
	 * Stores the elements content in the data set or the geometry queue on the stack based on 
	 *    what state the parser is in.
	 * @throws org.xml.sax.SAXException
	 */
	@Override
	public final void endElement(String uri, String tagName, String elementName) 
			throws SAXException
	{
		// Ignore all data outside the repeated parts.
		if(state != State.WAITING_FOR_KEY_ELEMENT)
		{
			String lastTagName = elementNames.pop();
			HashMap<String, String> attributes = attributeStack.pop();
			String content = text.toString();
			if(state == State.WAITING_FOR_DATA)
			{
				String name = "";
				if(!content.trim().isEmpty())
				{
					// Column names join the enclosing element names with '_' from index 1 onward,
					// e.g. row/address/city gives "address_city". Empty content leaves the name as
					// "", which addData ignores anyway.
					for(int i = 1; i < elementNames.size(); i++) // Skip the key element name since it is repeated
					{
						name += elementNames.get(i)+"_";
					}
					name += lastTagName;
				}
				try {
					this.addData(name, content);
					text = new StringBuilder();
				} catch(DataSourceException ex) {
					// A bad field is logged and skipped; the text buffer is not reset in that
					// case.
					logger.warn("Failed to parse data.", ex);
				} 
			}
			else if(state == State.WAITING_FOR_GEOMETRY)
			{
				geometryParts.push(new GeometryElement(content, elementName, tagName, attributes));
				if(tagName.equalsIgnoreCase(this.geometryElement)) 
				{
					try
					{
						emitGeometry();
					}
					catch(DataSourceException ex)
					{
						// SAX callbacks cannot throw DataSourceException, so it is wrapped here, and
						// parsing stops.
						throw new RuntimeException(ex.getMessage());
					}
					state = State.WAITING_FOR_DATA;
					geometryParts.clear();
				}
				text = new StringBuilder();
			}
			// The end of the key element closes the row, so usedNames is cleared and
			// duplicate-name numbering restarts for each row.
			if(tagName.equalsIgnoreCase(keyElement))
			{
				flushPoints();
				usedNames.clear();
				state = State.WAITING_FOR_KEY_ELEMENT;	
			}
		}
	}

	/**
	 * Allow the application to resolve external entities; beware that this might create an infinite loop.
	 * @throws java.io.IOException, org.xml.sax.SAXException
	 */
	@Override
	public final InputSource resolveEntity(String publicId, String systemId) 
			throws IOException, SAXException
	{
		// Every external entity resolves to an empty source, so no external content is fetched.
		return new InputSource("");
	}

	@Override
	public final void endDocument() 
			throws SAXException
	{
	}

	@Override
	public final void characters(char[] tmp, int start, int length) 
			throws SAXException
	{
		text = text.append(new String(tmp, start, length));
	}	

	/**
	 * Ends the current row and writes each pending extra point as a row of its own.
	 */
	private void flushPoints()
	{
		// Extra points from a multi-point geometry become extra rows holding only the geometry,
		// each padded via padLastValue.
		sink.endRow();
		
		while(!pendingPoints.empty())
		{
			Point point = pendingPoints.pop();
			try {
				sink.addPoint(geometryKey, point);
			} catch (DataSourceException e) {
				throw new RuntimeException(e.getMessage());
			}
			sink.padLastValue();
			sink.endRow();
		}
	}

	private void addData(String name, String content)
			throws DataSourceException
	{
		if(!content.trim().isEmpty())
		{
			if(usedNames.contains(name))
			{
				// A repeated name gets numbered suffixes starting at 2, e.g. "tag", "tag2",
				// "tag3".
				name = uniqueName(name, 2);
			}
			usedNames.add(name);
			sink.addString(name, content);
		}
	}

	private static boolean isGeometryTag(String tag)
	{
		for(String geometryTag : geometryTags)
		{
			if(tag.equalsIgnoreCase(geometryTag))
			{
				return true;
			}
		}
		return false;
	}

	private void emitGeometry()
			throws DataSourceException
	{
		ArrayList<Coordinate[]> parts = new ArrayList<>();
		ArrayList<Coordinate[]> holes = new ArrayList<>();
		ArrayList<ArrayList<Coordinate[]>> partHoles = new ArrayList<>();
		boolean interior = false;
		int dimension = 2;
		String geometryType = "";
		// Parts are popped in reverse document order, so the outer geometry tag is seen last and
		// sets geometryType. srsDimension is read there too, so it only affects coordinate text
		// parsed after it.
		while(!geometryParts.isEmpty())
		{
			GeometryElement part = geometryParts.pop();
			if(isGeometryTag(part.tagName))
			{
				geometryType = part.tagName;
			}
			else if(part.tagName.equals("interior") || part.tagName.equals("innerBoundaryIs"))
			{
				interior = true;
			}
			else if(part.tagName.equals("exterior") || part.tagName.equals("outerBoundaryIs"))
			{
				interior = false;
			}

			if(part.attributes.containsKey("srsDimension"))
			{
				dimension = Integer.parseInt(part.attributes.get("srsDimension"));
			}
			if(!part.text.trim().isEmpty())
			{
				if(interior)
				{
					holes.add(parseCoordinates(part, dimension, ' '));
				}
				else
				{
					// The holes of a polygon are popped before its exterior
					parts.add(parseCoordinates(part, dimension, ' '));
					partHoles.add(holes);
					holes = new ArrayList<>();
				}
			}

			String srs = null;
			if(crsName != null && (srs = part.attributes.get("srsName")) != null)
			{
				if(crsName.equals("AUTO"))
				{
					crsName = srs;
				}
				else if(!srs.equalsIgnoreCase(crsName))
				{
					throw new DataSourceException("Does not support GML with mixed CRSes.");
				}
			}
		}
		// geometryType is matched case-sensitively, so Multi* tags and differently cased names add
		// no geometry.
		switch(geometryType)
		{
		case "Point":
			for(int j = 0; j < parts.size(); j++)
			{
				// Only the first coordinate of each part is used. The first point goes into the
				// current row and the rest wait for flushPoints.
				Point p = geometryFactory.createPoint(parts.get(j)[0]);
				if(j == 0) {
					sink.addPoint(geometryKey, p);
				} else {
					pendingPoints.push(p);
				}
			}
			break;
		case "pointProperty":
			break;
		case "Box":
		case "boundedBy":
			break;
		case "LineString":
			LineString[] tmp = new LineString[parts.size()];
			for(int j = 0; j < parts.size(); j++)
			{
				tmp[j] = geometryFactory.createLineString(parts.get(j));
			}
			sink.addLine(geometryKey, geometryFactory.createMultiLineString(tmp));
			break;
		case "interior":
		case "exterior":
		case "outerBoundaryIs":
		case "innerBoundaryIs":
		case "LinearRing":
			break;
		case "Polygon":
			Polygon[] polygons = new Polygon[parts.size()];
			for(int k = 0; k < parts.size(); k++)
			{
				// Each exterior ring becomes a polygon shell; its interior rings are added to it as
				// holes.
				LinearRing[] holeRings = new LinearRing[partHoles.get(k).size()];
				for(int h = 0; h < holeRings.length; h++)
				{
					holeRings[h] = geometryFactory.createLinearRing(partHoles.get(k).get(h));
				}
				polygons[k] = geometryFactory.createPolygon(geometryFactory.createLinearRing(parts.get(k)), holeRings);
			}
			sink.addPolygon(geometryKey, geometryFactory.createMultiPolygon(polygons));
			break;
		}
	}

	private static Coordinate[] parseCoordinates(GeometryElement part, int dimension, char seperator) throws DataSourceException
	{
		int dim = 0;
		ArrayList<Coordinate> coordinates = new ArrayList<Coordinate>();
		String buf = "";
		String text = part.text.trim().replaceAll("\\s+", " ");
		switch(part.tagName)
		{
		case "pos":
		case "posList":
			// Space-separated numbers are grouped into tuples of dimension values, keeping x and
			// y. With dimension 3, "1 2 3 4 5 6" gives (1,2) and (4,5). Whitespace runs are
			// collapsed to single spaces beforehand.
			for(int i = 0; i < text.length(); i++)
			{
				buf += text.charAt(i);
				if(text.charAt(i) == ' ' || i == text.length()-1)
				{
					dim+=1;
					if(dim == dimension || i == text.length()-1)
					{
						try {
						    String[] coord = buf.split(" ");
						    double xCoord = Double.parseDouble(coord[0]);
						    double yCoord = Double.parseDouble(coord[1]);
						    coordinates.add(new Coordinate(xCoord, yCoord));
						    buf = "";
						    dim = 0;
						} catch (Exception e) {
							throw new DataSourceException("Failed to read coordinates. "+buf);
						}
					}
				}
			}
			break;
		case "coordinates":
		case "coord":
			// Tuples are separated by spaces and axes by commas, e.g. "1,2 3,4" gives (1,2) and
			// (3,4).
			String[] splitText = text.split(" ");
			for(String str : splitText)
			{
				try {
					String[] coord = str.split(",");
					double xCoord = Double.parseDouble(coord[0]);
					double yCoord = Double.parseDouble(coord[1]);
					coordinates.add(new Coordinate(xCoord, yCoord));
				}
				catch(Exception e)
				{
					throw new DataSourceException("Failed to read coordinate. " + str);
				}
			}
			break;
		}
		return coordinates.toArray(new Coordinate[coordinates.size()]);
	}

	/**
	 * Tries name+postfix, then increases the postfix until the name is not used in this row.
	 */
	private String uniqueName(String name, int postfix) 
	{
		String nameCandidate = name + Integer.toString(postfix);
		while(usedNames.contains(nameCandidate))
		{
			nameCandidate = name + Integer.toString(++postfix);
		}
		return nameCandidate;
	}
}

/*
 * Turns a GML document into a dataset. loadData downloads the whole file into memory and scans it
 * for the element that starts each row. It then runs a namespace-aware SAX parse in which
 * GMLHandler fills a DataSetBuilder, and finally takes over the CRS the handler found. canRead
 * lets the caller choose this reader from the dataset parameters before building one.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.GMLHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.io.IOUtils;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Reads a GML feature collection (GEOFILE dataset of type gml, or a URL ending in .gml or .xml)
 * through {@link GMLHandler}: one row for each featureMember (or WFS member), its elements as
 * columns and its geometry in the column "Geometry".
 */
public final class GmlReader extends GeoDataSource
{
	private final String url;
	private final String datasetName;
	private final String keyField;
	private final String encoding;

	public GmlReader(Map<String, String> params) throws StatusException
	{
		super(params);
		this.url = requireParam("url", params, "GML dataset");
		this.datasetName = params.get("_datasetName");
		this.keyField = params.get("keyField");
		this.encoding = params.get("encoding");
	}

	/** A dataset of type gml, or of type auto (or none) whose URL names a .gml or .xml file. */
	public static boolean canRead(Map<String, String> params)
	{
		final String type = params.get("type");
		// An explicit type other than auto decides on its own, without looking at the URL.
		if (type != null && !type.equalsIgnoreCase("auto"))
			return type.equalsIgnoreCase("gml");
		final String url = params.get("url");
		if (url == null)
			return false;
		// The query and fragment are cut before the extension test, so "a.GML?x=1" is read as
		// "a.gml" and accepted.
		final String path = url.toLowerCase(Locale.US).replaceAll("[?#].*$", "");
		return path.endsWith(".gml") || path.endsWith(".xml");
	}

	@Override
	public final DataSet loadData() throws StatusException
	{
		final byte[] document;
		try (InputStream in = new BufferedInputStream(GeoJsonUtil.openConnection(url).getInputStream())) {
			// The document is held as bytes so that it can be scanned for the row element and then
			// parsed a second time from memory.
			document = IOUtils.toByteArray(in);
		} catch (IOException | IllegalArgumentException e) {
			throw new DataSourceException("Failed to load " + url + ". " + e.getMessage());
		}
		// GML 2 and 3 repeat featureMember, WFS 2.0 member
		final String head = new String(document, StandardCharsets.ISO_8859_1);
		final String rowElement = head.contains("featureMember") ? "featureMember" : "member";

		final DataSetBuilder builder = new DataSetBuilder(keyField);
		final GMLHandler handler = new GMLHandler(rowElement, builder, GeoJsonReader.GEOMETRY_FIELD, isAutoCrs());
		try {
			final SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			// These features stop the parser from loading external general or parameter entities
			// and external DTDs that a document refers to.
			factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			final SAXParser parser = factory.newSAXParser();
			final InputSource source = new InputSource(new ByteArrayInputStream(document));
			// A configured encoding overrides the document's own declaration; otherwise the parser
			// works out the encoding from the bytes.
			if (encoding != null)
				source.setEncoding(encoding);
			parser.parse(source, handler);
		} catch (SAXException | ParserConfigurationException | IOException | RuntimeException e) {
			throw new DataSourceException("The file " + url + " could not be read as GML: " + e.getMessage());
		}
		// A missing or "AUTO" CRS from the handler leaves the CRS as it was.
		if (handler.crsName != null && !handler.crsName.equals("AUTO"))
			this.crs = handler.crsName;
		final DataSet ds = builder.buildDataSet(datasetName);
		ds.metadata = params;
		return ds;
	}
}

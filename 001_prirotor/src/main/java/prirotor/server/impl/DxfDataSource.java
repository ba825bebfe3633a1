/*
 * Reads one DXF file, every .dxf file in a directory, or a DXF document at a web address with the
 * Kabeja parser, and turns the entities that match the requested geometry kind into rows of a
 * DataSet. loadData first parses all documents, then for each one registers its blocks by name and
 * walks every layer's entity types. Each matching entity goes to convertEntity, which adds the
 * geometry; the caller then adds file, layer, type and id columns and ends the row. Block inserts
 * are expanded recursively through processBlockEntities with chained Transform2D placements, and
 * blocksInProgress stops a block from expanding inside itself.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;
import org.kabeja.dxf.DXFArc;
import org.kabeja.dxf.DXFBlock;
import org.kabeja.dxf.DXFCircle;
import org.kabeja.dxf.DXFDocument;
import org.kabeja.dxf.DXFEntity;
import org.kabeja.dxf.DXFInsert;
import org.kabeja.dxf.DXFLWPolyline;
import org.kabeja.dxf.DXFLayer;
import org.kabeja.dxf.DXFLine;
import org.kabeja.dxf.DXFMLine;
import org.kabeja.dxf.DXFMText;
import org.kabeja.dxf.DXFPoint;
import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFSpline;
import org.kabeja.dxf.DXFText;
import org.kabeja.dxf.helpers.DXFSplineConverter;
import org.kabeja.parser.ParseException;
import org.kabeja.parser.Parser;
import org.kabeja.parser.ParserBuilder;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.PrecisionModel;

/**
 * Contains objects parsed from DXF documents
 */
public final class DxfDataSource extends GeoDataSource {
    private final static Logger logger = Logger.getLogger("com.mivalor.geoanalytics.datasource.DXFReader");

    /**
     * Entity type names grouped by the geometry kind they yield; isRequestedType compares the
     * upper-cased type against the set that matches expectedGeomType.
     */
    private final static String[] pointTypes = new String[]{"POINT", "TEXT", "MTEXT"};
    private final static String[] lineTypes = new String[]{"ARC", "CIRCLE", "LINE", "POLYLINE", "ELLIPSE", "MLINE", "SPLINE", "XLINE", "LWPOLYLINE"};
    private final static String[] polygonTypes = new String[]{"3DFACE", "SOLID", "3DSOLID", "HATCH"};
    private final static String[] unsupportedTypes = new String[]{"ATTRIB", "DIMENSION", "INSERT", "SHAPE", "TRACE", "VIEWPORT", "BODY", "LEADER", "RAY", "REGION", "TOLERANCE", "IMAGE"};
    private final static HashSet<String> pointTypeSet = new HashSet<>(Arrays.asList(pointTypes));
    private final static HashSet<String> lineTypeSet = new HashSet<>(Arrays.asList(lineTypes));
    private final static HashSet<String> polygonTypeSet = new HashSet<>(Arrays.asList(polygonTypes));
    private final static HashSet<String> unsupportedTypeSet = new HashSet<>(Arrays.asList(unsupportedTypes));

    private final DataSetBuilder dataSetBuilder;
    /**
     * FLOATING precision keeps coordinates as full doubles, without snapping them to a grid.
     */
    private final GeometryFactory geometryFactory = new GeometryFactory(new PrecisionModel(PrecisionModel.FLOATING));
    /**
     * geometryLayerName is "roads_Geometry" when _datasetName is "roads", and plain "Geometry"
     * when no dataset name is given.
     */
    private final String url, datasetName, geometryLayerName;
    private final String encoding, expectedGeomType;
    /**
     * Filled from each document before that document's layers are walked, and never cleared
     * between documents. An insert whose block name is missing from its own file can therefore
     * resolve to a same-named block from a file processed earlier.
     */
    private final HashMap<String, DXFBlock> blocksByName;
    /**
     * Collects every entity type name passed to isRequestedType, plus the upper-cased names that
     * convertEntity rejects.
     */
    private final HashSet<String> seenEntityTypes;
    /**
     * Holds the blocks on the current expansion path: an entry is added when processBlockEntities
     * starts and removed in its finally. A block can thus be inserted many times side by side, but
     * not within its own expansion.
     */
    private final HashSet<DXFBlock> blocksInProgress = new HashSet<>();

    /**
     * See {@link GeoDataSource}.
     */
    public DxfDataSource(Map<String, String> dataSourceParameters) throws StatusException {
        super(dataSourceParameters);
        this.dataSetBuilder = new DataSetBuilder(dataSourceParameters.get("keyField"));
        this.url = requireParam("url", dataSourceParameters, "DXF dataset");
        this.datasetName = dataSourceParameters.get("_datasetName");
        this.geometryLayerName = datasetName == null ? "Geometry" : datasetName + '_' + "Geometry";
        // An empty encoding is passed straight to the Kabeja parser when no encoding parameter is
        // set.
        this.encoding = getParam("encoding", dataSourceParameters, "");
        this.blocksByName = new HashMap<>();
        // "auto" is matched case-insensitively and becomes "line". isRequestedType compares with
        // equals, so only lower-case "point", "line" or "polygon" select entities; "Line" selects
        // none.
        final String param = getParam("expectedGeomType", dataSourceParameters, "line");
        this.expectedGeomType = param.equalsIgnoreCase("auto") ? "line" : param;
        this.seenEntityTypes = new HashSet<>();
    }

    @Override
    public DataSet loadData() throws StatusException {
        // All files are parsed before any entity is read. A StatusException from any one file
        // therefore leaves loadData without building a data set.
        final HashMap<String, DXFDocument> documentsByFileName = loadDocuments();

        // The map is a HashMap, so the order in which files contribute rows is not fixed.
        for (String fileName : documentsByFileName.keySet()) {
            final DXFDocument dxfDocument = documentsByFileName.get(fileName);

            // Collect all blocks first
            for (Iterator iterator = dxfDocument.getDXFBlockIterator(); iterator.hasNext(); ) {
                final DXFBlock dxfBlock = (DXFBlock) iterator.next();
                // Within one document a later block with the same name replaces the earlier one.
                blocksByName.put(dxfBlock.getName(), dxfBlock);
            }

            // Iterate through all layers
            final ArrayList<DXFLayer> layers = new ArrayList<>();
            // The layer iterator is raw, so only DXFLayer elements are kept.
            for (Iterator iterator = dxfDocument.getDXFLayerIterator(); iterator.hasNext(); ) {
                final Object object = iterator.next();
                if (object instanceof DXFLayer) {
                    layers.add((DXFLayer) object);
                }
            }
            final Iterator<DXFLayer> layerIterator = layers.iterator();
            while (layerIterator.hasNext()) {
                final DXFLayer layer = layerIterator.next();
                final ArrayList<String> typeNames = toStringList(layer.getDXFEntityTypeIterator());

                // Convert all entities in the layer
                for (String entityType : typeNames) {
                    // Types that are not requested are still checked for INSERT below, so block
                    // contents are expanded whatever geometry kind is requested.
                    if (isRequestedType(entityType)) {
                        for (Object object : layer.getDXFEntities(entityType)) {
                            final DXFEntity dxfEntity = (DXFEntity) object;
                            try {
                                // The identity placement: translation 0, scale 1 and rotation 0
                                // give cos 1 and sin 0, so coordinates pass through unchanged.
                                this.convertEntity(object, entityType, new Transform2D(0, 0, 1, 1, 0));
                                // These columns go on the same row as the geometry just added. If
                                // convertEntity throws, they are skipped and endRow is not called.
                                // If convertEntity swallowed a DataSourceException, it returned
                                // normally, so the columns and endRow still run.
                                this.dataSetBuilder.addString("fileName", fileName);
                                this.dataSetBuilder.addString("layerName", dxfEntity.getLayerName());
                                this.dataSetBuilder.addString("entityType", entityType);
                                this.dataSetBuilder.addString("entityId", dxfEntity.getID());
                                this.dataSetBuilder.endRow();
                            } catch (StatusException e) {
                                // Unsupported types arrive here on every occurrence, so they are
                                // logged at trace level only.
                                logger.trace("Failed to parse geometry." + e.getMessage());
                            }
                        }
                    }
                    else if (entityType.equalsIgnoreCase("insert")) { // Handle inserts of blocks
                        for (Object o : layer.getDXFEntities(entityType)) {
                            final DXFInsert insert = (DXFInsert) o;
                            final DXFBlock block = this.blocksByName.get(insert.getBlockID());
                            // The placement comes from the insert point, the x and y scales and
                            // the rotation in degrees, with no parent, because this insert sits
                            // directly in a layer.
                            final Transform2D blockTransform = new Transform2D(
                                    insert.getPoint().getX(),
                                    insert.getPoint().getY(),
                                    insert.getScaleX(),
                                    insert.getScaleY(),
                                    insert.getRotate()
                            );
                            processBlockEntities(block, fileName, blockTransform);
                        }
                    }
                }
            }
        }

        // datasetName may be null here when _datasetName was not supplied. The metadata is the
        // parameter map held by the base class.
        final DataSet dataSet = this.dataSetBuilder.buildDataSet(datasetName);
        dataSet.metadata = this.params;
        return dataSet;
    }

    /**
     * Process blocks (inline geometry that is re-used)
     */
    private void processInsert(Object o, String fileName, Transform2D transform) {
        final DXFInsert insert = (DXFInsert) o;
        final String blockId = insert.getBlockID();
        final DXFBlock block = this.blocksByName.get(blockId);
        final Transform2D blockTransform = new Transform2D(
                insert.getPoint().getX(),
                insert.getPoint().getY(),
                insert.getScaleX(),
                insert.getScaleY(),
                insert.getRotate(),
                transform
        );
        processBlockEntities(block, fileName, blockTransform);
    }

    /**
     * Process entities recursively
     */
    private void processBlockEntities(DXFBlock block, String fileName, Transform2D transform) {
        // add returns false when the block is already on the expansion path. A block A that
        // inserts A, or A that inserts B that inserts A, is therefore cut off at the repeated
        // block with a warning.
        if (!this.blocksInProgress.add(block)) {
            logger.warn("Block '" + block.getName() + "' inserts itself, skipping nested insert.");
            return;
        }
        try {
            for (Iterator i = block.getDXFEntitiesIterator(); i.hasNext(); ) {
                final DXFEntity entity = (DXFEntity) i.next();
                String entityType = entity.getType();
                // Unlike layer entities, block entities are converted only when visible.
                if (isRequestedType(entityType) && entity.isVisibile()) {
                    try {
                        this.convertEntity(entity, entityType, transform);
                        this.dataSetBuilder.addString("fileName", fileName);
                        this.dataSetBuilder.addString("layerName", entity.getLayerName());
                        this.dataSetBuilder.addString("entityType", entityType);
                        this.dataSetBuilder.addString("entityId", entity.getID());
                        this.dataSetBuilder.endRow();
                    } catch (StatusException e) {
                        logger.trace("Failed to parse geometry." + e.getMessage());
                    }
                }
                else if (entityType.equalsIgnoreCase("INSERT")) {
                    processInsert(entity, fileName, transform);
                }
            }
        } finally {
            // Removing the block in finally keeps a later sibling insert of the same block
            // expandable, even when the loop ended by an exception.
            this.blocksInProgress.remove(block);
        }
    }

    /**
     * True if the entity type is one we are looking for
     */
    private boolean isRequestedType(String entityType) {
        this.seenEntityTypes.add(entityType);

        if (pointTypeSet.contains(entityType.toUpperCase()) && this.expectedGeomType.equals("point")) {
           return true;
        }
        else if (lineTypeSet.contains(entityType.toUpperCase()) && this.expectedGeomType.equals("line")) {
            return true;
        }
        else if (polygonTypeSet.contains(entityType.toUpperCase()) && this.expectedGeomType.equals("polygon")) {
            return true;
        }
        return false;
    }

    /**
     * Add Geometry to the DataSetBuilder and extract some attributes that may be attached to the entity.
     */
    private void convertEntity(Object object, String type, Transform2D transform) throws StatusException {
        final String typeUpper = type.toUpperCase();
        final DataSetBuilder dsb = this.dataSetBuilder;
        try {
            switch(typeUpper) {
                case "POINT": {
                    DXFPoint entity = (DXFPoint) object;
                    // Every geometry passes through the placement, so entities inside inserted
                    // blocks land at their drawing position.
                    dsb.addPoint(this.geometryLayerName, geometryFactory.createPoint(transform.transform(new Coordinate(entity.getX(), entity.getY()))));
                    break;
                }
                case "TEXT": {
                    final DXFText text = (DXFText) object;
                    // The text goes in a TEXT column on the same row as its insertion point.
                    dsb.addString("TEXT", text.getText());
                    dsb.addPoint(this.geometryLayerName, geometryFactory.createPoint(transform.transform(new Coordinate(text.getInsertPoint().getX(), text.getInsertPoint().getY()))));
                    break;
                }
                case "MTEXT": {
                    final DXFMText text = (DXFMText) object;
                    dsb.addString("TEXT", text.getText());
                    dsb.addPoint(this.geometryLayerName, geometryFactory.createPoint(transform.transform(new Coordinate(text.getInsertPoint().getX(), text.getInsertPoint().getY()))));
                    break;
                }
                case "ARC": {
                    DXFArc entity = (DXFArc) object;
                    dsb.addLine(this.geometryLayerName, ServerUtil.arcToLine(entity, geometryFactory, transform));
                    break;
                }
                case "CIRCLE": {
                    DXFCircle entity = (DXFCircle) object;
                    dsb.addLine(this.geometryLayerName, ServerUtil.circleToLine(entity, geometryFactory, transform));
                    break;
                }
                case "LINE": {
                    DXFLine entity = (DXFLine) object;
                    // The end point is listed before the start point, so the resulting line runs
                    // from end to start. It is wrapped as a one-part MultiLineString.
                    dsb.addLine(this.geometryLayerName, geometryFactory.createMultiLineString(new LineString[]{
                        geometryFactory.createLineString(new Coordinate[]{
                            transform.transform(new Coordinate(entity.getEndPoint().getX(), entity.getEndPoint().getY())),
                            transform.transform(new Coordinate(entity.getStartPoint().getX(), entity.getStartPoint().getY()))
                        })
                    }));

                    break;
                }
                case "POLYLINE": {
                    dsb.addLine(this.geometryLayerName, ServerUtil.polylineToLine((DXFPolyline) object, geometryFactory, transform));
                    break;
                }
                case "LWPOLYLINE": {
                    dsb.addLine(this.geometryLayerName, ServerUtil.lwPolylineToLine((DXFLWPolyline) object, geometryFactory, transform));
                    break;
                }
                case "SPLINE": {
                    DXFSpline entity = (DXFSpline) object;
                    // Kabeja first turns the spline into a polyline, which then takes the same
                    // path as POLYLINE.
                    final DXFPolyline dxfPolyline = DXFSplineConverter.toDXFPolyline(entity);
                    dsb.addLine(this.geometryLayerName, ServerUtil.polylineToLine(dxfPolyline, geometryFactory, transform));
                    break;
                }
                case "MLINE": {
                    dsb.addLine(this.geometryLayerName, ServerUtil.mlineToLine((DXFMLine) object, geometryFactory, transform));
                    break;
                }
                // Entity types without a conversion
                case "XLINE":
                case "ELLIPSE":
                case "3DFACE":
                case "3DSOLID":
                case "HATCH":
                case "SOLID":
                case "SHAPE":
                case "TRACE":
                case "VIEWPORT":
                case "RAY":
                case "REGION":
                case "TOLERANCE":
                case "IMAGE":
                case "BODY":
                case "LEADER":
                case "ATTRIB":
                case "DIMENSION":
                    // These names are recorded upper-cased, and the exception reaches the caller
                    // so that no columns are added and the row is not ended.
                    seenEntityTypes.add(typeUpper);
                    throw new StatusException("Entity type '" + typeUpper + "' is not supported.");
            }
        }
        catch (DataSourceException e)
        {
            logger.warn("Could not parse entity.", e);
        }
    }

    /**
     * Keeps only the String elements of a raw iterator; any other element is dropped.
     */
    private static ArrayList<String> toStringList(Iterator<?> iterator) {
        final ArrayList<String> list = new ArrayList<>();
        while(iterator.hasNext()) {
            final Object object = iterator.next();
            if (object instanceof String) list.add((String) object);
        }
        return list;
    }

    /**
     * Loads all DXF documents into Kabeja DXFDocument objects.
     */
    private HashMap<String, DXFDocument> loadDocuments() throws StatusException {
        final HashMap<String, DXFDocument> documentsByFileName = new HashMap<>();

        if (this.url.contains("file://")) {
            final File url = new File(this.url.replace("file://", ""));
            if (url.isDirectory()) {
                // listFiles returns null when the directory cannot be listed; that case yields an
                // empty map and so an empty data set.
                final File[] files = url.listFiles();
                if (files != null) {
                    for (File file : files) {
                        if (file.isFile() && file.getName().toLowerCase().endsWith(".dxf")) {
                            // "Roads.DXF" becomes "Roads". Files differing only in extension case,
                            // such as a.dxf and a.DXF, share the key "a", and the one listed later
                            // replaces the other.
                            final String key = file.getName().substring(0, file.getName().length() - 4);
                            final DXFDocument doc = DxfDataSource.parseFile(file, this.encoding);
                            documentsByFileName.put(key, doc);
                        }
                    }
                }
            }
            else
            {
                // A single file loses its last four characters whatever its extension.
                final String key = url.getName().substring(0, url.getName().length() - 4);
                final DXFDocument doc = DxfDataSource.parseFile(url, this.encoding);
                documentsByFileName.put(key, doc);
            }
        }
        else { // web address
            try {
                // Decoding and then rebuilding through the multi-argument URI constructor
                // re-quotes the characters a URL may not hold: "a%20b.dxf" decodes to "a b.dxf",
                // and the URI turns the space back into %20.
                final URL url = new URL(URLDecoder.decode(this.url, "UTF-8"));
                final URI uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef());
                final URL correctURL = uri.toURL();
                final DXFDocument doc = DxfDataSource.parseUrl(correctURL, this.encoding);
                documentsByFileName.put(this.url, doc);
            } catch (MalformedURLException | UnsupportedEncodingException | URISyntaxException e) {
                // The cause is not kept; each of the three failures yields the same message.
                throw new StatusException("Invalid URL");
            }
        }

        return documentsByFileName;
    }

    /**
     * Parses file to DXF Document
     */
    private static DXFDocument parseFile(File file, String encoding) throws StatusException {
        final Parser parser = ParserBuilder.createDefaultParser();
        try {
            parser.parse(new FileInputStream(file), encoding);
        } catch (ParseException | IOException e) {
            if (e.getMessage().contains("Resetting to invalid mark")) {
                throw new StatusException("The file " + file.getName() + " does not seem to be in the expected DXF format.");
            }
            throw new StatusException(e.getMessage());
        } catch (java.lang.NumberFormatException e) {
            throw new StatusException("The file " + file.getName() + " does not seem to be in the expected DXF format.");
        }
        return parser.getDocument();
    }

    /**
     * Parses the URL to DXF Document
     */
    private static DXFDocument parseUrl(URL url, String encoding) throws StatusException {
        final Parser parser = ParserBuilder.createDefaultParser();
        try {
            parser.parse(url.openStream(), encoding);
        } catch (IOException e) {
            throw new StatusException("Invalid URL " + url.toString());
        } catch (ParseException e) {
            if (e.getMessage().contains("Resetting to invalid mark")) {
                throw new StatusException("The file " + url.getFile() + " does not seem to be in the expected DXF format.");
            }
            throw new StatusException("Bad file " + url.toString());
        } catch (java.lang.NumberFormatException e) {
            throw new StatusException("The file " + url.getFile() + " does not seem to be in the expected DXF format.");
        }
        return parser.getDocument();
    }

    /**
     * True if the datasource parameters indicate that this is a DXF source
     */
    public static boolean isDxfSource(Map<String, String> params) throws DataSourceException {
        final String mainType = params.get("_mainType");
        if (mainType == null || !mainType.equalsIgnoreCase("GEOFILE"))
            return false;

        final String sourceType = params.get("type");
        if (sourceType == null || sourceType.equalsIgnoreCase("auto")) {
            final String url = params.get("url");
            if (url == null) {
                throw new DataSourceException("There needs to be a url parameter pointing at the DXF file(s).");
            }
            if (url.contains("file://")) {
                final File folder = new File(url.replace("file://", ""));
                if (folder.isDirectory()) {
                    final File[] files = folder.listFiles();
                    if (files != null) {
                        for (File file : files) {
                            if (file.isFile() && file.getName().toLowerCase().endsWith(".dxf")) {
                                return true;
                            }
                        }
                    }
                    // In this branch sourceType is null or "auto", so this is always false: a
                    // directory without .dxf files is not a DXF source.
                    return "dxf".equalsIgnoreCase(sourceType);
                }
                else {
                    return url.toLowerCase().contains("dxf");
                }
            }
            return url.toLowerCase().contains("dxf");
        }
        else {
            return "dxf".equalsIgnoreCase(sourceType);
        }
    }
}

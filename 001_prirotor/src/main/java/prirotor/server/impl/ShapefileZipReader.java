/*
 * Loads a zipped shapefile from a URL into a DataSet with a Geometry column and the attribute
 * columns. loadData streams the archive entry by entry: the .shp entry goes to readShapefile, the
 * .dbf entry to readDbf, and when the CRS is automatic the .prj text becomes crs. Both readers
 * append to recordTable, the one DataSetBuilder made in the constructor, which loadData copies
 * into the returned dataset. The configured encoding, UTF-8 by default, decodes entry names,
 * character fields and the .prj text.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.datasource.DataSet.FieldType;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.locationtech.jts.geom.Geometry;
import org.locationtech.jts.geom.MultiLineString;
import org.locationtech.jts.geom.MultiPolygon;
import org.locationtech.jts.geom.Point;

public final class ShapefileZipReader extends GeoDataSource {

    private final String geometryField;
    private final String url;
    private final String datasetName;
    private final String keyField;
    /**
     * Built once per reader and shared by readShapefile and readDbf, so values from both entries
     * land in the same builder.
     */
    private final DataSetBuilder recordTable;
    private final String encoding;

    public ShapefileZipReader(Map<String, String> params) throws StatusException {
        super(params);

        this.keyField = params.get("keyField");
        this.recordTable = new DataSetBuilder(keyField);
        // url is required, while keyField and _datasetName are read with no default and are null
        // when absent.
        this.url = requireParam("url", params, "GeoJSON dataset");
        this.datasetName = params.get("_datasetName");

        this.geometryField = "Geometry";
        this.encoding = getParam("encoding", params, "UTF-8");
    }

    @Override
    public final DataSet loadData() throws StatusException {
        try {
            URLConnection con = GeoJsonUtil.openConnection(url);
            boolean foundShp = false;
            boolean foundDbf = false;
            try (InputStream fs = con.getInputStream()) {
                Charset charset = Charset.forName(encoding);
                // The charset decodes entry names; a name that cannot be decoded surfaces as the
                // IllegalArgumentException handled below.
                ZipInputStream zis = new ZipInputStream(fs, charset);

                ZipEntry e = zis.getNextEntry();
                while (e != null) {
                    String fileName = e.getName().toLowerCase();
                    // Names are compared lowercased, so FILE.SHP matches; a second .shp or .dbf
                    // aborts the load rather than mixing two sources into recordTable.
                    if (fileName.endsWith(".shp")) {
                        if (foundShp) {
                            throw new DataSourceException("The zip archive contains two .shp files. Only expecting one.");
                        }
                        foundShp = true;
                        readShapefile(zis);
                    }
                    if (fileName.endsWith(".dbf")) {
                        if (foundDbf) {
                            throw new DataSourceException("The zip archive contains two .dbf files. Only expecting one.");
                        }
                        foundDbf = true;
                        readDbf(zis);
                    }
                    if (this.isAutoCrs() && fileName.endsWith(".prj")) {
                        this.crs = IOUtils.toString(zis, encoding);
                    }
                    // Closing the entry skips whatever a reader left unread and every entry of
                    // another kind before moving on.
                    zis.closeEntry();
                    e = zis.getNextEntry();
                }
            }
            // A .dbf is optional but a .shp is not; the check runs only after the whole archive
            // has been read.
            if (!foundShp) {
                throw new DataSourceException("The zip archive did not contain any .shp file.");
            }
            DataSet ds = recordTable.buildDataSetCopy(datasetName);
            ds.metadata = this.params;
            return ds;
        } catch (IOException ex) {
            // Failures while opening or reading the archive are reported with the URL and the
            // cause message.
            throw new DataSourceException("Failed to load " + this.url + ". " + ex.getMessage());
        } catch (IllegalArgumentException ex) {
            // A message starting with MALFORMED comes from undecodable bytes in an entry name and
            // is reported as a wrong encoding; any other argument error, such as an unknown
            // charset name, is wrapped as it is.
            if (ex.getMessage().startsWith("MALFORMED")) {
                throw new DataSourceException("The file does not seem to be encoded with " + this.encoding + ".");
            }
            throw new StatusException(ex);
        }
    }

    private void readShapefile(InputStream fs) throws StatusException {
        try {
            ShapefileReader sr = new ShapefileReader(fs);
            Geometry nextGeometry = null;
            // Reads until readGeometry returns null; a geometry other than Point, MultiLineString
            // or MultiPolygon is not added.
            while ((nextGeometry = sr.readGeometry()) != null) {
                if (nextGeometry instanceof Point) {
                    this.recordTable.addPoint(geometryField, (Point) nextGeometry);
                } else if (nextGeometry instanceof MultiLineString) {
                    this.recordTable.addLine(geometryField, (MultiLineString) nextGeometry);
                } else if (nextGeometry instanceof MultiPolygon) {
                    this.recordTable.addPolygon(geometryField, (MultiPolygon) nextGeometry);
                }
            }
        } catch (ShapefileFormatException | IOException e) {
            // Format and read errors are both rethrown as DataSourceException with the cause
            // attached.
            throw new DataSourceException(e);
        }
    }

    private void readDbf(InputStream fs) throws StatusException {
        try {
            // The zip stream stays open for the following entries
            DataInputStream in = new DataInputStream(fs);
            byte[] buff = null;

            // StreamReader reads the dBase header first; header.length serves as the record count
            // and header.records as the field list.
            StreamReader reader = new StreamReader(in);

            List<DbfField> columns = reader.header.records;
            int record = 0;

            // Now fill the dataset with records
            while (record < reader.header.length) {
                // Each record starts with a marker byte, and 0x1A, the dBase end-of-file marker,
                // seen before header.length records have been read means the file is cut short.
                byte marker = reader.nextMarker();
                if (marker == 0x1A) {
                    throw new DataSourceException("Unexpected end of dbf file. On row " + record + " of " + reader.header.length + ".");
                }
                for (DbfField column : columns) {
                    String name = column.name;
                    char fieldType = (char) column.type;
                    Object value = null;

                    // Each field takes exactly column.length bytes; readFully throws if the stream
                    // ends early, which lands in the corrupt-file handler.
                    buff = new byte[column.length];
                    in.readFully(buff);

                    switch (fieldType) {
                        case 'C': // Character field
                            // Character fields are decoded with the configured encoding and
                            // trimmed.
                            value = new String(buff, encoding).trim();
                            break;
                        case 'N': // Number
                            // Integer widths pick the smallest type that holds every value of that
                            // many digits: up to 4 digits (at most 9999) fit a short, up to 9 (at
                            // most 999999999) an int, and 10 or more go to a long, while any
                            // decimals make it a double.
                            if (column.decimalCount == 0) {
                                if (column.length < 5) {
                                    value = Integer.valueOf(DbfField.parseShort(buff));
                                } else if (column.length < 10) {
                                    value = Integer.valueOf(DbfField.parseInt(buff));
                                } else {
                                    value = Long.valueOf(DbfField.parseLong(buff));
                                }
                            } else {
                                value = DbfField.parseDouble(buff);
                            }
                            break;
                        case 'D': // Date
                            value = DbfField.parseDate(buff);
                            break;
                        case 'L': // Logical
                            value = DbfField.parseLogical(buff);
                            break;
                        case 'F': // Float
                            value = DbfField.parseFloat(buff);
                            break;
                    }

                    // A field type not handled above, or a parser that returns null, is stored as
                    // a null of the column's existing type, or STRING when the column has none
                    // yet.
                    if (value == null) {
                        FieldType columnType = this.recordTable.getColumnType(name);
                        if (columnType == null) {
                            columnType = FieldType.STRING;
                        }
                        this.recordTable.addNullValue(name, columnType);
                    } else if (value instanceof Integer) {
                        this.recordTable.addInt(name, (Integer) value);
                    } else if (value instanceof Double) {
                        this.recordTable.addNumber(name, (Double) value);
                    } else if (value instanceof Long) {
                        // Wide integer columns are kept whole: as text in the key, as numbers elsewhere
                        if (name.equals(this.keyField)) {
                            this.recordTable.addString(name, value.toString());
                        } else {
                            this.recordTable.addNumber(name, ((Long) value).doubleValue());
                        }
                    } else {
                        // Any other value a parser returns is stored as its toString text.
                        this.recordTable.addString(name, value.toString());
                    }
                }
                record++;
            }

        } catch (UnsupportedEncodingException ee) {
            // UnsupportedEncodingException is a kind of IOException, so its handler must come
            // first to give the encoding message.
            throw new DataSourceException("The character encoding '" + encoding + "' is not supported.");
        } catch (IOException ee) {
            throw new DataSourceException("Corrupt dBase file, can not read indata.", ee);
        }
    }
}

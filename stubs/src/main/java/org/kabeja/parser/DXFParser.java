/*
 * Stand-in for kabeja's DXF parser (kabeja is not served by Maven Central): a reader of ASCII DXF. It reads the
 * group code/value pairs, takes the layer names from the LAYER table, the blocks from the BLOCKS section and the
 * entities from the ENTITIES section. LINE, POINT, CIRCLE, ARC, TEXT, MTEXT, LWPOLYLINE, POLYLINE (with its
 * VERTEX entities up to SEQEND), INSERT (its ATTRIB entities are passed over), SPLINE and MLINE are read with
 * their geometry; other entity types are kept with their type, handle and layer only. A group code that is not a
 * number throws NumberFormatException, as for a file that is not DXF at all.
 */
package org.kabeja.parser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import org.kabeja.dxf.DXFArc;
import org.kabeja.dxf.DXFBlock;
import org.kabeja.dxf.DXFCircle;
import org.kabeja.dxf.DXFDocument;
import org.kabeja.dxf.DXFEntity;
import org.kabeja.dxf.DXFInsert;
import org.kabeja.dxf.DXFLWPolyline;
import org.kabeja.dxf.DXFLine;
import org.kabeja.dxf.DXFMLine;
import org.kabeja.dxf.DXFMText;
import org.kabeja.dxf.DXFPoint;
import org.kabeja.dxf.DXFPolyline;
import org.kabeja.dxf.DXFSpline;
import org.kabeja.dxf.DXFText;
import org.kabeja.dxf.DXFVertex;

public class DXFParser implements Parser
{
	private DXFDocument document;

	// Reading state
	private BufferedReader in;
	private String section;
	private String record;
	private DXFBlock block;
	private DXFEntity entity;
	/** True while the entity being read is held by another (a VERTEX by its POLYLINE) and is not placed itself. */
	private boolean held;
	private DXFEntity owner;

	@Override
	public void parse(final InputStream input, final String encoding) throws ParseException
	{
		final Charset cs = encoding == null || encoding.isEmpty() ? Charset.defaultCharset() : Charset.forName(encoding);
		document = new DXFDocument();
		section = null;
		record = null;
		block = null;
		entity = null;
		held = false;
		owner = null;
		try(BufferedReader r = new BufferedReader(new InputStreamReader(input, cs))) {
			in = r;
			String codeLine;
			boolean first = true;
			while((codeLine = in.readLine()) != null) {
				if(first) {
					if(codeLine.startsWith("AutoCAD Binary DXF")) throw new ParseException("Binary DXF is not supported.");
					if(codeLine.startsWith("\uFEFF")) codeLine = codeLine.substring(1);
					first = false;
				}
				if(codeLine.trim().isEmpty()) continue;
				final int code = Integer.parseInt(codeLine.trim());
				final String value = in.readLine();
				if(value == null) throw new ParseException("Unexpected end of DXF data after group code " + code + ".");
				if(code == 0) {
					if(!startRecord(value.trim())) break;
				}
				else {
					group(code, value);
				}
			}
			finish();
		}
		catch(IOException e) {
			throw new ParseException(e.getMessage(), e);
		}
		finally {
			in = null;
		}
	}

	@Override
	public DXFDocument getDocument()
	{
		return document;
	}

	/** Handles a group 0, which starts the next record. Returns false at the end of the file. */
	private boolean startRecord(final String type)
	{
		finish();
		record = type;
		switch(type) {
		case "EOF":
			return false;
		case "SECTION":
		case "ENDSEC":
			section = null;
			owner = null;
			return true;
		default:
			break;
		}
		if("BLOCKS".equals(section)) {
			if(type.equals("BLOCK")) {
				block = new DXFBlock();
				owner = null;
				return true;
			}
			if(type.equals("ENDBLK")) {
				if(block != null) document.addDXFBlock(block);
				block = null;
				owner = null;
				return true;
			}
		}
		if(!"BLOCKS".equals(section) && !"ENTITIES".equals(section)) return true;
		switch(type) {
		case "VERTEX":
			// A vertex of the polyline before it; it is not an entity of its own.
			final DXFVertex v = new DXFVertex();
			if(owner instanceof DXFPolyline) ((DXFPolyline) owner).addVertex(v);
			entity = v;
			held = true;
			return true;
		case "ATTRIB":
			// Belongs to the INSERT before it and is passed over
			entity = null;
			return true;
		case "SEQEND":
			owner = null;
			entity = null;
			return true;
		default:
			break;
		}
		entity = create(type);
		owner = entity instanceof DXFPolyline || entity instanceof DXFInsert ? entity : null;
		return true;
	}

	/** Handles a group other than 0 in the current record. */
	private void group(final int code, final String value)
	{
		if(section == null) {
			if("SECTION".equals(record) && code == 2) section = value.trim();
			return;
		}
		if("TABLES".equals(section)) {
			// The names of the LAYER table's entries (the table itself is record TABLE)
			if("LAYER".equals(record) && code == 2) document.getDXFLayer(value.trim());
			return;
		}
		if("BLOCK".equals(record) && block != null) {
			if(code == 2) block.setName(value.trim());
			return;
		}
		if(entity != null) entity.setGroup(code, value);
	}

	/** Puts the entity just read where it belongs. */
	private void finish()
	{
		if(entity != null && !held) {
			if("BLOCKS".equals(section)) {
				if(block != null) block.addDXFEntity(entity);
			}
			else if("ENTITIES".equals(section)) {
				document.addDXFEntity(entity);
			}
		}
		entity = null;
		held = false;
	}

	private static DXFEntity create(final String type)
	{
		switch(type) {
		case "LINE":
			return new DXFLine();
		case "POINT":
			return new DXFPoint();
		case "CIRCLE":
			return new DXFCircle();
		case "ARC":
			return new DXFArc();
		case "TEXT":
			return new DXFText();
		case "MTEXT":
			return new DXFMText();
		case "LWPOLYLINE":
			return new DXFLWPolyline();
		case "POLYLINE":
			return new DXFPolyline();
		case "INSERT":
			return new DXFInsert();
		case "SPLINE":
			return new DXFSpline();
		case "MLINE":
			return new DXFMLine();
		default:
			return new DXFEntity(type);
		}
	}
}

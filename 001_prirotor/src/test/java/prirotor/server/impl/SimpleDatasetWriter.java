package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;

import prirotor.ClassObject;
import prirotor.WritableDataObject;

/**
 * Writes simple datasets (docs/dataset-format.md) for tests: the schema, class by class, as rows of
 * the ClassInfo table, then a file of the header and one root record.
 */
public final class SimpleDatasetWriter
{
	/** The schema table, the first table of the root record. */
	public final DataObjectRow classInfo;
	private final WritableDataObject classWriter;
	private final ArrayList<ClassObject> classes = new ArrayList<>();

	public SimpleDatasetWriter()
	{
		// Must run before any findClassObject lookup, here and in defineClass.
		TypeTable.initialize();
		classInfo = new DataObjectRow(TypeTable.findClassObject("ClassInfo"));
		classWriter = new WritableDataObject(classInfo, null);
	}

	/**
	 * Defines a class: a row of the ClassInfo table (name, parent 0, attributes by class id) and
	 * the ClassObject the reader builds from it. Attributes are given as name, then a type name or
	 * class.
	 */
	public ClassObject defineClass(final String name, final Object... attributes)
	{
		// The class id is the number of classes defined before it, so ids run 0, 1, 2 in
		// definition order, matching the order of the ClassInfo rows.
		final ClassObject cls = new ClassObject(name, (short) classes.size());
		classWriter.next();
		classWriter.setString(name);
		classWriter.setShort((short) 2, (short) 0);
		final WritableDataObject list = classWriter.getWritableSubobject(3);
		// Two arguments per attribute, a name then its type, so the list has half as many entries
		// as arguments.
		list.arrayResize(attributes.length / 2);
		for (int i = 0; i < attributes.length; i += 2) {
			final ClassObject type = attributes[i + 1] instanceof String
					? TypeTable.findClassObject((String) attributes[i + 1]) : (ClassObject) attributes[i + 1];
			final WritableDataObject a = list.getWritableArrayValue(i / 2);
			a.setString((String) attributes[i]);
			// a short string (sstring) is a reference (layout 1) to the string table class -15
			a.setShort((short) 2, type.getId() == -25 ? -15 : type.getId());
			a.setByte((short) 3, (byte) (type.getId() == -25 ? 1 : 0));
			cls.addClassAttribute((String) attributes[i], type);
		}
		classes.add(cls);
		return cls;
	}

	/** Writes the header and a root record of the schema and the tables given, with no child clusters. */
	public void write(final File file, final DataObjectRow... tables) throws IOException
	{
		// Everything is encoded in memory first, so a failure while encoding leaves the file as it
		// was.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);
		final BitStreamWriter header = new BitStreamWriter();
		header.writeValue(0x65766172, 32);
		header.writeValue(0x2000000, 32);
		header.writeValue(2, 16);
		header.writeValue(0, 16);
		ServerUtil.writeBitStream(header, out);
		// ClassInfo is always the first table, followed by the given tables in argument order; the
		// index is built in that same order.
		final ArrayList<DataObjectRow> written = new ArrayList<>();
		final ArrayList<BitStreamWriter> streams = new ArrayList<>();
		written.add(classInfo);
		for (final DataObjectRow t : tables)
			written.add(t);
		for (final DataObjectRow t : written) {
			final BitStreamWriter b = new BitStreamWriter();
			t.writeTo(b, TableCompressor.getInstance());
			streams.add(b);
		}
		final BitStreamWriter index = ServerUtil.buildClassIndex(written, streams, null, TableCompressor.getInstance());
		// The index is preceded by its byte length and followed by the table streams.
		ServerUtil.writeBits(index.byteLength(), out);
		ServerUtil.writeBitStream(index, out);
		for (final BitStreamWriter b : streams)
			ServerUtil.writeBitStream(b, out);
		out.flush();
		Files.write(file.toPath(), bytes.toByteArray());
	}
}

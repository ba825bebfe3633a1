package prirotor.server.impl;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Writes the binary tile format: numbers in big-endian order, as DataOutput writes them. A
 * compressing writer passes its bytes through a zlib (deflate) stream. Closing the writer
 * finishes the compressed stream and closes the stream it writes to.
 */
public final class BinaryWriter extends FilterOutputStream
{
	@NonNull
	private final DataOutputStream data;

	private BinaryWriter(@NonNull OutputStream out)
	{
		// The superclass and data both wrap the same stream; writing goes through data, while
		// close, inherited, closes the wrapped stream, which for a DeflaterOutputStream finishes
		// the compressed data.
		super(out);
		this.data = new DataOutputStream(out);
	}

	/**
	 * @param compress True to deflate everything written.
	 */
	@NonNull
	public static BinaryWriter create(@NonNull OutputStream output, boolean compress)
	{
		// DeflaterOutputStream with its default deflater writes zlib-wrapped data.
		return new BinaryWriter(compress ? new DeflaterOutputStream(output) : output);
	}

	@Override
	public final void write(int b) throws IOException
	{
		this.data.write(b);
	}

	/**
	 * Overridden because FilterOutputStream would otherwise write the array one byte at a time.
	 */
	@Override
	public final void write(byte[] b, int off, int len) throws IOException
	{
		this.data.write(b, off, len);
	}

	public final void writeShort(int v) throws IOException
	{
		this.data.writeShort(v);
	}

	public final void writeChar(int v) throws IOException
	{
		this.data.writeChar(v);
	}

	public final void writeInt(int v) throws IOException
	{
		this.data.writeInt(v);
	}

	public final void writeFloat(float v) throws IOException
	{
		this.data.writeFloat(v);
	}

	public final void writeDouble(double v) throws IOException
	{
		this.data.writeDouble(v);
	}

	/**
	 * For a compressing writer this does not push out data still held by the deflater; only close
	 * ends the compressed stream.
	 */
	@Override
	public final void flush() throws IOException
	{
		this.data.flush();
	}
}

package prirotor.server.impl;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;

/** Abstract base class for image encoder implementations. */
public abstract class ImageEncoder {
	
	// Writes the image to an output stream. The stream is closed by the caller.
	public final void encode(@NonNull BufferedImage image, @NonNull OutputStream out) throws Exception {
		// Some formats support transparency, others need an opaque image.
		final boolean hasAlpha;
		// Only these four types count as having alpha; indexed or custom types with alpha are
		// treated as opaque.
		final int type = image.getType();
		if (type == BufferedImage.TYPE_INT_ARGB || type == BufferedImage.TYPE_INT_ARGB_PRE
			|| type == BufferedImage.TYPE_4BYTE_ABGR || type == BufferedImage.TYPE_4BYTE_ABGR_PRE)
			hasAlpha = true;
		else
			hasAlpha = false;
		
		// Write image to stream.
		writeImage(image, hasAlpha, out);
	}

	// Implemented by sub-classes to write an image.
	public abstract void writeImage(@NonNull BufferedImage image, boolean hasTransparency, @NonNull OutputStream output)
			throws Exception;
	
	/** Returns the image format as a mime string */
	public abstract @NonNull String getContentType();
	
	/** Converts to byte array. */
	public final @NonNull byte[] encodeToBytes(@NonNull BufferedImage tileImage) throws Exception {
		 // A 20000-byte initial buffer; larger images make it grow.
		 try (var out2 = new ByteArrayOutputStream(20000);)
		 	{
			encode(tileImage, out2);
			// The bytes are taken inside the try, before the stream is closed.
			final byte[] bytes = out2.toByteArray();
			return bytes;
		 	}
	}

}

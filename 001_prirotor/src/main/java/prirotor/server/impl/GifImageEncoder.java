/*
 * Encodes an image as GIF with ImageJ and ignores the transparency flag; the caller's stream is
 * left open.
 */
package prirotor.server.impl;

import ij.io.GifEncoder;
import ij.process.ColorProcessor;
import ij.process.MedianCut;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;

final class GifImageEncoder extends ImageEncoder {

	@Override
	public void writeImage(@NonNull BufferedImage image, @SuppressWarnings("unused") boolean hasTransparency, @NonNull OutputStream output)
			throws Exception {
		// GIF holds a palette of at most 256 colors, so the true-color input is reduced with
		// median-cut before the GIF encoder sees it.
		Image quantized = (new MedianCut(new ColorProcessor(image))).convert(256);
		GifEncoder encoder = new GifEncoder(quantized);
		encoder.write(output);
		// Must not close the output stream.
	}

	@Override
	public @NonNull String getContentType() {
		return "image/gif";
	}

}

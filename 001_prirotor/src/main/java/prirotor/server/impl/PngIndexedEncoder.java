/*
 * Writes an image as indexed-color PNG with the objectplanet PngEncoder. The encoder mode is
 * chosen by whether the image has an alpha channel, and the caller's stream is left open.
 */
package prirotor.server.impl;

import com.objectplanet.image.PngEncoder;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import org.eclipse.jdt.annotation.NonNull;

final class PngIndexedEncoder extends ImageEncoder {

	@Override
	public void writeImage(@NonNull BufferedImage image, @SuppressWarnings("unused") boolean hasTransparency, @NonNull OutputStream output)
			throws Exception {
		var encoder = new PngEncoder(hasTransparency ? 5 : 3);
		encoder.setIndexedColorMode(2);
		encoder.encode(image, output);
		// Must not close the output stream.
	}

	@Override
	public @NonNull String getContentType() {
		return "image/png";
	}

}

/*
 * Writes an image as JPEG through the platform's ImageIO writer. The compression quality is fixed
 * at construction from the format name: "jpg" keeps the writer's default settings, while "jpg_lq"
 * and "jpg_hq" set an explicit quality. The transparency flag is ignored, and the caller's stream
 * stays open.
 */
package prirotor.server.impl;

import java.awt.image.BufferedImage;
import java.io.OutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;

import org.eclipse.jdt.annotation.NonNull;

final class JpegEncoder extends ImageEncoder {

	/** JPEG quality levels as an enum */
	static final class JpegQuality {
		
		public static final int DEFAULT = 1;
		public static final int LOW = 2;
		public static final int HIGH = 3;
	}
	
	@NonNull
	private final int quality;

	/** Constructor */
	public JpegEncoder(@NonNull String format) {
		
		// Names match without regard to case, so "JPG_HQ" selects high quality. Any other name
		// throws, including a name such as "jpgx" that the factory passes here because it starts
		// with "jpg".
		if (format.equalsIgnoreCase("jpg"))
			{
			quality = JpegQuality.DEFAULT;
			}
		else if (format.equalsIgnoreCase("jpg_lq"))
			{
			quality = JpegQuality.LOW;
			}
		else if (format.equalsIgnoreCase("jpg_hq"))
			{
			quality = JpegQuality.HIGH;
			}
		else
			{
			throw new IllegalArgumentException("Unsupported format: " + format);
			}
	}

	@Override
	public void writeImage(@NonNull BufferedImage image, @SuppressWarnings("unused") boolean hasTransparency, @NonNull OutputStream output)
			throws Exception {
		var writers = ImageIO.getImageWritersByFormatName("jpeg");
		if (!writers.hasNext())
			throw new IllegalStateException("JPEG writer not available on platform!");
		
		var writer = writers.next();
		var param = writer.getDefaultWriteParam();
		
		// DEFAULT leaves the writer's own compression mode untouched. Only LOW and HIGH switch to
		// explicit mode, with 0.5 or 0.9 on ImageIO's scale from 0 to 1.
		if (quality != JpegQuality.DEFAULT)
			{
			param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
			if (quality == JpegQuality.HIGH)
				param.setCompressionQuality(0.9f);
			else if (quality == JpegQuality.LOW)
				param.setCompressionQuality(0.5f);
			}
		
		// Create image write session.
		var output2 = ImageIO.createImageOutputStream(output);
		// Closing the ImageIO wrapper flushes it but leaves the caller's stream open.
		writer.setOutput(output2);

		// Write the image, then dispose the writer. Do NOT close 'output'.
		writer.write(null, new IIOImage(image, null, null), param);
		output2.close();
		// Runs after the wrapper has been closed, so the encoded bytes are already flushed to
		// output when the writer is released.
		writer.dispose();
	}

	@Override
	public @NonNull String getContentType() {
		return "image/jpeg";
	}

}

package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/** Encodes BufferedImages to client formats like Png and Jpeg. */
public abstract class ImageEncoderFactory {
	
	/** Image formats */
	private static final String[] FORMAT_NAMES = { "png", "png8", "gif", "jpg", "jpg_lq", "jpg_hq" };

	/** Returns true if a value is a supported image format. */
	public static boolean isSupportedFormat(@Nullable String format) {
		// Comparison ignores case; a null format never matches and gives false.
		for (String element : FORMAT_NAMES)
			{
			if (element.equalsIgnoreCase(format))
				return true;
			}
		return false;
	}
	
	/**
	 * Matching ignores case; any name starting with "jpg" goes to JpegEncoder, which rejects
	 * unknown variants.
	 */
	public static ImageEncoder forFormat(@NonNull String imageFormat) {
		if (imageFormat.equalsIgnoreCase("png"))
			{
			return new PngTrueColorEncoder();
			}
		else if (imageFormat.equalsIgnoreCase("png8"))
			{
			return new PngIndexedEncoder();
			}
		else if (imageFormat.equalsIgnoreCase("gif"))
			{
			return new GifImageEncoder();
			}
		else if (imageFormat.toLowerCase().startsWith("jpg"))
			{
			return new JpegEncoder(imageFormat);
			}
		else
			throw new IllegalArgumentException("Unsupported format: " + imageFormat);
	}

}

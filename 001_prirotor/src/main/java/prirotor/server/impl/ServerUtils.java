/*
 * Static helpers for server setup: unpacking a skeleton zip into a folder, locating the home
 * directory, building the table from file extension to MIME type and encoding, checking the heap
 * limit, and choosing a response handler for an image named in a config attribute.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlParseException;

public final class ServerUtils
{
	public final static void copySkeleton(final String skeleton, final File output, final boolean fromBuildFolder) throws IOException {
		// With fromBuildFolder the zip is read from build/resources on disk; otherwise it is
		// looked up as a classpath resource relative to NormalServerModule.
		final URL url = fromBuildFolder ?
			new File("build/resources", skeleton).toURI().toURL() :
			NormalServerModule.class.getResource(skeleton);

		if (logger.isDebugEnabled())
			logger.debug("Using skeleton URL " + url.toExternalForm());

		final ZipExtractor ze = new ZipExtractor(url);
		// A skeleton that cannot be resolved is not an error: a warning is logged and the output
		// folder is left as it is.
		if (ze.url == null) {
			ZipExtractor.logger.warning("No skeleton for folder " + output.getAbsolutePath() + ".");
			return;
		}
		try (final ZipInputStream zis = new ZipInputStream(ze.url.openStream())) {
			ZipExtractor.extractZip(zis, output);
		}
	}

	public final static File getHomeFolder(final ServletContext context) throws IOException {
		final DirectoryLocator dlr = new DirectoryLocator("PRIROTOR_SERVER_HOME");
		dlr.addPathPart(".prirotor");
		dlr.addPathPart("server3");
		return dlr.getDirectory(context);
	}

	public final static ResourceMappings createMimeTypes() {
		final ResourceMappings ret = new ResourceMappings();
		// Extension lists are space-separated, so one call covers each listed extension. log gets
		// a MIME type but no encoding, while utf8 and latin1 get only an encoding.
		ret.addMimeType("text/html", "html xhtml");
		ret.addEncoding("UTF-8", "html xhtml");
		ret.addMimeType("text/xml", "xml");
		ret.addEncoding("UTF-8", "xml");
		ret.addMimeType("text/xml", "idoc igeo");
		ret.addEncoding("UTF-8", "idoc igeo");
		ret.addMimeType("text/css", "css");
		ret.addEncoding("UTF-8", "css");
		ret.addMimeType("text/plain", "log");
		ret.addMimeType("text/plain", "txt");
		ret.addEncoding("UTF-8", "txt");
		ret.addMimeType("text/plain", "java");
		ret.addEncoding("UTF-8", "java");
		ret.addMimeType("application/javascript", "js");
		ret.addEncoding("UTF-8", "js");
		ret.addMimeType("image/gif", "gif");
		ret.addMimeType("image/jpeg", "jpg jpeg");
		ret.addMimeType("image/png", "png");
		ret.addEncoding("UTF-8", "utf8");
		ret.addEncoding("ISO-8859-1", "latin1");
		// Cache time of one year, in milliseconds
		for (final String s : StringUtils.split("jar"))
			ret.registry.expiryTimes.put(s, 31536000000L);
		return ret;
	}

	public final static boolean isLowMemory() {
		// The threshold is 134217728 bytes; a heap with no limit reports Long.MAX_VALUE and so
		// never counts as low.
		if (Runtime.getRuntime().maxMemory() < 128L * 1024L * 1024L)
			return true;
		return false;
	}

	public static final ConfigStore<AliasMap> parseFile(final File file) throws ConfigException, XmlParseException, IOException {
		return FileConfigStore.open(file, new AliasMap());
	}

	/**
	 * @param imageNode The node holding the image attribute
	 * @param attr The name of the attribute with the image path
	 * @return Image response handler
	 */
	public static final ResponseHandler resolveImage(final ConfigNode imageNode, final String attr) {
		final String image = imageNode.getValue(attr, "");
		if (StringUtils.isEmpty(image))
			return new ResponseHandler.NotFoundHandler();
		// A value like redirect:/img/logo.png has its 9-character prefix stripped and redirects to
		// /img/logo.png. Other values are resolved against the node's own path and served from
		// disk, or answered as not found if no file exists there.
		if (image.startsWith("redirect:")) {
			return new ResponseHandler.RedirectHandler(image.substring(9));
		} else {
			final Url fullPath = Url.parse(imageNode.absolutePath(image));
			final File imageFile = ServerUtil.urlToFile(fullPath);
			if (!imageFile.exists()) {
				logger.error("Could not find file for image " + fullPath);
				return new ResponseHandler.NotFoundHandler();
			} else {
				return new ResponseHandler.ImageFileHandler(imageFile);
			}
		}
	}

	private final static Logger logger = Logger.getLogger("prirotor.server.PriroTorServerUtils");
}

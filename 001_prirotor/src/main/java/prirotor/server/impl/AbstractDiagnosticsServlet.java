package prirotor.server.impl;

import freemarker.template.Configuration;
import freemarker.template.DefaultObjectWrapper;
import freemarker.template.Template;
import freemarker.template.TemplateException;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Servlet component that loads page templates and fills them in with server-specific data.
 * 
 */
public abstract class AbstractDiagnosticsServlet extends HttpServlet {

	/**
	 * Logs under a fixed name rather than this class's name, so log configuration must use that
	 * name.
	 */
	private static final Logger	log				= Logger
														.getLogger("prirotor.server.misc.DiagnosticsPagesServlet");
	private final Configuration	templateConfig	= new Configuration();

	/**
	 * @param localDirectory The template path, relative to the local resource directory or to this class on the
	 *        class path.
	 * @param directHttpAccess True to load templates from the local source resource directory (used for
	 *        development). False to load them from the class path.
	 */
	public AbstractDiagnosticsServlet(final String localDirectory, final boolean directHttpAccess) {
		// Directory loading resolves against the working directory, so the server has to start
		// from the project root. A missing directory fails construction with a RuntimeException.
		if (directHttpAccess) {
			try {
				File base = new File("src/main/resources/");
				File resources = new File(base, localDirectory);
				templateConfig.setDirectoryForTemplateLoading(resources);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		} else
			templateConfig.setClassForTemplateLoading(AbstractDiagnosticsServlet.class, localDirectory);

		templateConfig.setObjectWrapper(new DefaultObjectWrapper());
	}

	/**
	 * GET and POST share one handler. Both are final, so subclasses only supply the model through
	 * buildModel.
	 */
	@Override
	protected final void doGet(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		doPost(request, response);
	}

	@Override
	protected final void doPost(final HttpServletRequest request, final HttpServletResponse response)
			throws ServletException, IOException {
		final String contextPath = request.getContextPath();
		final String requestPath = request.getRequestURI().substring(contextPath.length());
		if (log.isDebugEnabled())
			log.debug("Getting diagnostics page for " + requestPath);

		// Everything before the first slash becomes the sub path given to buildModel, and the
		// rest, slash included, names the template. For example, "stats/page.ftl" splits into
		// "stats" and "/page.ftl".
		final int separatorIndex = requestPath.indexOf('/');
		// A path without a slash has no template part, so it gets a 404 before any model is built.
		if (separatorIndex < 0) {
			log.warn(requestPath + " does not contain a slash character.");
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}

		final String subPath = requestPath.substring(0, separatorIndex);
		final String filePath = requestPath.substring(separatorIndex);
		final String key = ServerUtil.getKeyParameter(request);
		final Map<String, Object> rootMap;
		try {
			rootMap = buildModel(request, subPath);
			// The key is always in the model, as an empty string when the request has none, so
			// templates can use it without a null check.
			rootMap.put("key", key == null ? "" : key);
			final Template template = loadTemplate(subPath, filePath);
			// A template that cannot be loaded is reported as 404 rather than 500.
			if (template == null)
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			else
				renderTemplate(response, template, rootMap);
		} catch (HttpStatusException e) {
			// buildModel can reject a request with its own status code and message.
			response.sendError(e.statusCode, e.getMessage());
		}
	}

	/**
	 * Returns null on any load failure, after logging it.
	 */
	private Template loadTemplate(final String subPath, final String filePath) {
		try {
			return templateConfig.getTemplate(filePath);
		} catch (IOException e) {
			log.warn("Failed to load resource " + filePath + " for " + subPath, e);
		}
		return null;
	}

	/**
	 * @param request The server request.
	 * @param subPath The requested server location.
	 * @return A mapping of model elements to be inserted into an HTML page template.
	 */
	protected abstract Map<String, Object> buildModel(final HttpServletRequest request, final String subPath)
			throws HttpStatusException;

	/**
	 * Writes with the platform default charset. The writer, and the response stream with it, are
	 * closed once processing ends.
	 */
	private static void renderTemplate(final HttpServletResponse response, final Template template,
			final Map<String, Object> rootMap) throws IOException {
		try (Writer output = new OutputStreamWriter(response.getOutputStream())) {
			template.process(rootMap, output);
		} catch (TemplateException e) {
			log.error("Failure processing template.", e);
			response.sendError(HttpServletResponse.SC_NOT_FOUND);
		}
	}
}

package prirotor.server.impl;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Model of the diagnostics pages of map and WMS producers.
 */
public final class DiagnosticsPages {
	private static final String PAGES = "/diagnostics_pages/";

	private DiagnosticsPages() {
	}

	/**
	 * The address of the module the page belongs to, ending with a slash: the request address up
	 * to the part that owns the diagnostics pages, such as "mapproducer" or "wms".
	 *
	 * @param req the page request
	 * @param name the producer name in the address
	 */
	public static String getModuleUrl(final HttpServletRequest req, final String name) {
		// A request for ".../app/wms/diagnostics_pages/p" gives ".../app/".
		final String url = req.getRequestURL().toString();
		int end = url.indexOf(PAGES);
		if (end < 0) {
			// not under a diagnostics folder: the folder that holds the name
			end = url.indexOf("/" + name + "/");
			// With neither marker in the address, the whole request URL comes back, which need not
			// end with a slash.
			return end < 0 ? url : url.substring(0, end + 1);
		}
		// drop the owner part before the diagnostics folder
		final int ownerStart = url.lastIndexOf('/', end - 1);
		return url.substring(0, ownerStart + 1);
	}

	/**
	 * The values a page shows: name, moduleUrl, layerNames, lengthUnitCode, geoCenterX,
	 * geoCenterY, geoWidth, scale, minScale and maxScale.
	 */
	public static Map<String, Object> buildPageModel(final String name, final String moduleUrl, final MapSnapshot map) {
		// Numbers are boxed so that every value of the model is an object.
		final Map<String, Object> model = new HashMap<>();
		model.put("name", name);
		model.put("moduleUrl", moduleUrl);
		model.put("layerNames", map.layerNames);
		model.put("lengthUnitCode", map.lengthUnitCode);
		model.put("geoCenterX", Double.valueOf(map.geoCenterX));
		model.put("geoCenterY", Double.valueOf(map.geoCenterY));
		model.put("geoWidth", Double.valueOf(map.geoWidth));
		model.put("scale", Integer.valueOf(map.scale));
		model.put("minScale", Integer.valueOf(map.minScale));
		model.put("maxScale", Integer.valueOf(map.maxScale));
		return model;
	}
}

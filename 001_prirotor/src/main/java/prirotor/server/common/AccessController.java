package prirotor.server.common;

import java.util.Properties;

/**
 * Plug-in interface of a customer's access controller, which decides whether a map session may be
 * opened. The class is named in the module configuration (AccessController class="...") and created
 * through its public no-argument constructor.
 */
public interface AccessController {
	/**
	 * Configures the controller from the arguments of its configuration node.
	 */
	public void config(Properties properties) throws Exception;

	/**
	 * Decides whether a session may be opened.
	 *
	 * @param section the map (section) name
	 * @param key the key the caller gave
	 * @param url the calling page, prefixed with "applet|" or "tiled|"
	 * @param additional values the controller may hand back to the session
	 * @return 1 to allow, 2 to deny, 3 if access has expired, 0 to leave the decision to the
	 *         server's own checks
	 */
	public int openSession(String section, String key, String url, int[] additional);
}

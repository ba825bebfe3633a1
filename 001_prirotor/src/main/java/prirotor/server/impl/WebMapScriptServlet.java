/*
 * Serves JavaScript files from a classpath folder and, for paths starting with "webmap", first
 * checks the caller's access and appends a bootstrap script plus map-loading code. doGet and
 * doPost share one handler, which resolves the key and map set and then calls writeScript; each
 * failure path instead goes through writeError, which sends a bootstrap script with FAILED status.
 * Both writers set headers through setScriptHeaders with a precomputed byte length, so the bytes
 * written must add up to that length. Map code comes from the shared mapConfigs, and key checks
 * use the AccessKey table passed in at construction.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.server.webmap5module.WebMap5Module;

/**
 * Generates the bootstrap JavaScript code that reads the login key and loads the actual WebMap plugin.
 * <p>
 * Can be configured to load extra JavaScript plugins.
 */
public final class WebMapScriptServlet extends HttpServlet
{
    private static final Logger log = Logger.getLogger("prirotor.server.webmap5module.Script");
    /** Maps keys to their access configuration. */
    @NonNull
    private final HashMap<String, AccessKey> keys;
    /**
     * Consulted first for every webmap request; the AccessKey table is only a fallback when it
     * does not grant access.
     */
    @NonNull
    private final ServiceAccessManager accessControl;
    /** Available maps, load referenced maps when generating the JavaScript response. */
    @NonNull
    private final Map<String, WebMapConfig> mapConfigs;
    @NonNull
    private final String version;
    /** Set to true to use the HTTPS URL to the map file, unless the "force" parameter is "false". */
    private final boolean secure;


    public WebMapScriptServlet(
            @NonNull HashMap<String, AccessKey> keys,
            @NonNull ServiceAccessManager accessControl,
            @NonNull Map<String, WebMapConfig> mapConfigs,
            boolean secure)
    {
        // The maps are stored by reference without copying, so later changes by the caller are
        // seen by requests.
        this.keys = keys;
        this.mapConfigs = mapConfigs;
        this.accessControl = accessControl;
        final Version version = WebMap5Version.version;
        // A major.minor.patch string sent to the client in the bootstrap script.
        this.version = version.major + "." + version.minor + "." + version.patch;
        this.secure = secure;
    }


    @Override
    protected final void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // GET and POST are handled identically by the same code.
        doPost(req, resp);
    }


    @Override
    protected final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Declared outside the try so the catch block can still pass the key to the error script.
        String key = null;
        try
        {
            key = request.getParameter("key");
            final String path = RequestUtil.getTrimmedPathInfo(request);
            boolean loggedIn = false;

            if (key != null)
            {
                // Keys are trimmed and passed through ServerUtil.stripIdSuffix before lookup in
                // the key table and before being sent to the client.
                key = ServerUtil.stripIdSuffix(key.trim());
            }

            // Stays null for paths outside "webmap" and for failed logins; null later means no
            // map-loading code is sent.
            HashSet<String> maps = null;
            // Only paths starting with "webmap" require a login; any other resource is served
            // without a bootstrap script.
            if (path.startsWith("webmap"))
            {
                String referrer = request.getHeader("referer");
                ServiceAccessManager.AccessResult result =
                        this.accessControl.checkAccess(request, "webmap5", "login", "wm5", true);
                if (result.isGranted())
                {
                    // Get all allowed WebMap5 map names
                    final String mapsStr = request.getParameter("maps");
                    // allowedMaps is used only when no maps parameter is given.
                    final HashSet<String> allowedMaps = ServerUtil.getWebmapNames(key, this.accessControl);

                    // If maps have been explicitly requested, use those
                    maps = new HashSet<>();
                    // Each requested map is checked on its own and the first refused one aborts
                    // the whole response with an error script; empty entries, as in "a,,b", are
                    // skipped.
                    if (mapsStr != null)
                    {
                        for (String map : mapsStr.split(","))
                        {
                            if (map.isEmpty()) continue;
                            if (!this.accessControl.checkAccess(request, "webmap5", "map", map, false).isGranted())
                            {
                                writeError(request, response, key, "Unknown or not allowed map: " + map);
                                return;
                            }
                            else
                            {
                                // The set holds service URLs rather than bare names; writeScript
                                // looks them up in mapConfigs with these same strings.
                                maps.add(this.accessControl.getServiceUrlFor("webmap5", "map", map));
                            }
                        }
                    }
                    else
                    {
                        for (String map : allowedMaps)
                        {
                            maps.add(this.accessControl.getServiceUrlFor("webmap5", "map", map));
                        }
                    }
                }
                
                // Falls back to the AccessKey table when the access manager refuses; with no key
                // or an unknown key, the manager's result is kept and reported in the switch.
                if (!result.isGranted())
                {
                    if (key != null)
                    {
                        final AccessKey keyCfg = this.keys.get(key);
                        if (keyCfg != null)
                        {
                            final Calendar expiration = Calendar.getInstance();
                            expiration.setTime(keyCfg.expiration);
                            // Adding a day makes the key valid through its whole expiration day:
                            // the parsed date is midnight at its start, so access ends at the
                            // following midnight.
                            expiration.add(Calendar.DAY_OF_YEAR, 1);
                    
                            // Using !before means a time exactly at the limit also counts as
                            // expired.
                            if (!new Date().before(expiration.getTime()))
                            {
                                result = ServiceAccessManager.AccessResult.EXPIRED;
                            }
                            else if (!keyCfg.resources.contains("webmap"))
                            {
                                // The resource entry must be exactly "webmap", since the list is
                                // not trimmed.
                                result = ServiceAccessManager.AccessResult.BAD_SERVICE;
                            }
                            else
                            {
                                // A null pattern means referer is not checked
                                // (happens when no allowed referrer is configured).
                                boolean referrerOk = true;
                                if (keyCfg.referrerPattern != null)
                                {
                                    // If no referrer is given, match against an empty string,
                                    // which still fails to match existing patterns.
                                    String matchedReferrer = referrer;
                                    if (matchedReferrer == null)
                                    {
                                        matchedReferrer = "";
                                    }

                                    // matches() needs the whole referrer to match, not a
                                    // substring, so a pattern without wildcards only accepts that
                                    // exact header value.
                                    referrerOk = keyCfg.referrerPattern.matcher(matchedReferrer).matches();
                                }

                                if (!referrerOk)
                                {
                                    result = ServiceAccessManager.AccessResult.BAD_REFERER;
                                }
                                else
                                {
                                    result = ServiceAccessManager.AccessResult.OK;
                                    // Usage is recorded only for logins through the key table,
                                    // with the normalized client address and a count of 1.
                                    this.accessControl.recordUsage(WebMap5Module.loginKey, keyCfg.user, keyCfg.key, referrer,
                                            RequestUtil.getNormalizedClientAddress(request), 1);
                                    // If no maps were explicitly requested, give default maps
                                    if (maps == null)
                                    {
                                        // Here maps is still null, since the granted branch never
                                        // ran for this result, so key-table logins get the three
                                        // built-in maps "default", "plain" and "tiledraster".
                                        maps = new HashSet();
                                        maps.add(this.accessControl.getServiceUrlFor("webmap5", "map", "default"));
                                        maps.add(this.accessControl.getServiceUrlFor("webmap5", "map", "plain"));
                                        maps.add(this.accessControl.getServiceUrlFor("webmap5", "map", "tiledraster"));
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Only OK continues to writeScript; every other result sends an error script and
                // returns, with the default branch covering any result not listed, such as other
                // refusals from the access manager.
                switch (result)
                {
                    case OK:
                    {
                        if (log.isTraceEnabled()) log.trace("Logging in with key: " + key);
                        loggedIn = true;
                        break;
                    }
                    case KEY_NOT_FOUND:
                    {
                        writeError(request, response, key, "Invalid key.");
                        if (log.isTraceEnabled()) log.trace("Key does not exist: " + key);
                        return;
                    }
                    case EXPIRED:
                    {
                        writeError(request, response, key, "The key has expired.");
                        if (log.isTraceEnabled()) log.trace("The key '" + key + "' has expired.");
                        return;
                    }
                    case BAD_SERVICE:
                    {
                        writeError(request, response, key, "Key '" + key + "' is not allowed to use WebMap5");
                        if (log.isTraceEnabled())
                            log.trace("Key '" + key + "' is not allowed to use the resource WebMap5");
                        return;
                    }
                    case BAD_REFERER:
                    {
                        writeError(request, response, key, "Not allowed on this site.");
                        if (log.isTraceEnabled()) log.trace("Invalid referer for key '" + key + "'");
                        return;
                    }
                    default:
                    {
                        writeError(request, response, key, "Error.");
                        if (log.isTraceEnabled()) log.trace("Unknown error for key '" + key + "'");
                        return;
                    }
                }
            }

            // The opt parameter names extra scripts, comma-separated; a missing value means none.
            String extra = request.getParameter("opt");
            if (extra == null)
            {
                extra = "";
            }

            writeScript(loggedIn, key, path, extra, maps, request, response);
        }
        catch (Exception e)
        {
            // Any exception, including one from writeScript, is logged and answered with a generic
            // error script.
            log.error("Error processing request.", e);
            writeError(request, response, key, "Error processing request.");
        }
    }


    /**
     * Reads the requested resource, then gathers the bootstrap, map and extra scripts and sums
     * their sizes before any output, since Content-Length is set before the body is written.
     */
    private void writeScript(
            boolean loggedIn,
            @Nullable String key,
            @NonNull String path,
            @Nullable String scripts,
            @Nullable HashSet<String> maps,
            @NonNull HttpServletRequest request,
            @NonNull HttpServletResponse response) throws Exception
    {
        // webmap.js is served from webmap.nocache.js, so the main entry point never gets the long
        // cache headers.
        if ("webmap.js".equals(path))
        {
            path = "webmap.nocache.js";
        }
        final byte[] script;
        try (InputStream stream = openResource(path))
        {
            // openResource returns null both for missing files and for paths containing "..".
            if (stream == null)
            {
                writeError(request, response, key, "'" + path + "' not found.");
                return;
            }
            
            script = Streams.readAll(stream);
        }
        int length = script.length;

        // Only files without ".nocache." in their name are cached for 100 days (8640000 seconds =
        // 100 × 86400); the L suffix makes the millisecond product long, since 8640000000 would
        // overflow int.
        if (!path.contains(".nocache."))
        {
            response.setDateHeader("Expires", System.currentTimeMillis() + 100 * 24 * 60 * 60 * 1000L); // 100 days
            response.setHeader("Cache-Control", "max-age=8640000"); // 100 days 
            response.setDateHeader("Date", System.currentTimeMillis());
        }
        
        byte[] keyScript = null;

        // The bootstrap script is added only after a successful login; it creates
        // window.mivalor.Connection with the delayedInit array the map code pushes into.
        if (loggedIn)
        {
            final String keyScriptStr = buildBootstrapScript(request, key, this.version, null);
            keyScript = keyScriptStr.getBytes("UTF-8");
            length += keyScript.length;
        }
        
        // Send the webmap construction code
        ArrayList<byte[]> dataToSend = new ArrayList<>();
        if (maps != null && maps.size() > 0)
        {
            // All map scripts are wrapped in one function pushed onto delayedInit, so they are
            // queued in the array the bootstrap script creates instead of running immediately.
            String mapLoadScript = "window.mivalor.Connection.delayedInit.push(function(){";
            for (String map : maps)
            {
                WebMapConfig cfg = this.mapConfigs.get(map);
                // Maps without a loaded config are skipped, so if none match, only the empty
                // wrapper is sent.
                if (cfg != null)
                {
                    mapLoadScript += cfg.script;
                }
            }
            mapLoadScript += "});";
            byte[] buffer = mapLoadScript.getBytes("UTF-8");
            dataToSend.add(buffer);
            length += buffer.length;
        }

        // Send the additional scripts
        if (scripts != null && scripts.length() > 0)
        {
            for (String script2 : scripts.split(","))
            {
                // Each name is trimmed, lower-cased with Locale.US and given a .js suffix, so "
                // Foo" loads foo.js.
                InputStream stream2 = openResource(script2.trim().toLowerCase(Locale.US) + ".js");
                if (stream2 == null)
                {
                    // A missing optional script replaces the whole response with an error script.
                    writeError(request, response, key, "Optional script '" + script2 + "' not found.");
                    return;
                }
                try
                {
                    byte[] extraScript = Streams.readAll(stream2);
                    length += extraScript.length;
                    dataToSend.add(extraScript);
                }
                finally
                {
                    stream2.close();
                }
            }
        }
        
        setScriptHeaders(response, length);
        try (OutputStream out = response.getOutputStream())
        {
            // Write order is main script, bootstrap, map code, then extra scripts; the bootstrap
            // must come before the map code, which refers to window.mivalor.Connection.
            out.write(script);

            if (keyScript != null)
            {
                out.write(keyScript);
            }

            if (dataToSend.size() > 0)
            {
                for (byte[] extraScript2 : dataToSend)
                {
                    out.write(extraScript2);
                }
            }

            out.flush();
        }
        catch (IOException e)
        {
            // Do nothing
        }
    }


    /**
     * Sends only a bootstrap script with FAILED status and the message, which the script passes to
     * window.onMivalorWebMapError or alert and to the console.
     */
    private void writeError(
        @NonNull HttpServletRequest request,
        @NonNull HttpServletResponse response,
        @Nullable String key,
        @NonNull String error) throws IOException
    {
        byte[] script = buildBootstrapScript(request, key, this.version, error).getBytes("UTF-8");
        setScriptHeaders(response, script.length);
        try (OutputStream out = response.getOutputStream()) {
            out.write(script);
            out.flush();
        }
        catch (IOException e) {
            // Do nothing
        }
    }

    
    /**
     * Content-Length is fixed here, so callers must pass exactly the number of bytes they then
     * write.
     */
    private static void setScriptHeaders(@NonNull HttpServletResponse response, int length)
    {
        response.setContentType("application/javascript;charset=UTF-8");
        response.setContentLength(length);
        // Allow cross-origin GET requests from any origin
        RequestUtil.setCorsHeaders(response, "*", "GET");
    }

    
    @NonNull
    private static String stripLastPathSegment(@NonNull String url)
    {
        // Example: "x/a/b" gives "x/a"; a string without '/' comes back unchanged, with a warning.
        final int p = url.lastIndexOf('/');
        if (p < 0)
        {
            log.warn("Can not remove last part of url to get base url: " + url);
            return url;
        }
        else
        {
            return url.substring(0, p);
        }
    }


    // Escapes a value for use inside a double-quoted JavaScript string literal
    @NonNull
    private static String escapeJsString(@NonNull String value)
    {
        // Backslashes are doubled first, because doing it later would also double the backslashes
        // added for quotes; the text a"b becomes a\"b.
        return value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
    
    
    @NonNull
    private String buildBootstrapScript(
            @NonNull HttpServletRequest request,
            @Nullable String key,
            @NonNull String version,
            @Nullable String error)
    {
        // A random hex session id from 0 up to Integer.MAX_VALUE, which repeats are not excluded
        // from.
        final String uniqueId = Integer.toHexString((int)(Math.random() * Integer.MAX_VALUE));
        // Builds code that fills window.mivalor.Connection, creating both objects if missing and
        // keeping any existing delayedInit queue. baseUrl is the request URL with its last two
        // path segments removed, switched from http to https when secure is set unless
        // force=false; a URL ending in /s/webmap.js yields everything before /s. Key and error
        // text go through escapeJsString.
        return "(function(i){" +
               "(function(c){" +
               "c.baseUrl=\"" + stripLastPathSegment(stripLastPathSegment(secure && !"false".equalsIgnoreCase(request.getParameter("force")) ? request.getRequestURL().toString().trim().replaceFirst("^http://", "https://") : request.getRequestURL().toString().trim())) + "\";" +
               "c.status=\"" + (error == null ? "LOADING" : "FAILED") + "\";" +
               (error == null ? "" : "c.message=\"" + escapeJsString(error) + "\";(window.onMivalorWebMapError||window.alert)(c.message);console&&((console.error||console.log).call(console,c.message));") +
               "c.session=\"" + uniqueId + "\";" +
               "c.key=" + (key == null ? "null" : "\"" + escapeJsString(key) + "\"") + ";" +
               "c.version=\"" + version + "\";" +
               "c.delayedInit=c.delayedInit||[];" +
               "})(i.Connection=i.Connection||{});" +
               "})(window.mivalor=window.mivalor||{});";
    }
    
    
    @Nullable
    private InputStream openResource(@NonNull String path)
    {
        if (path.contains(".."))
        {
            // Reject paths leaving the script resource folder
            return null;
        }
        // The leading slash makes getResourceAsStream resolve from the classpath root rather than
        // from this class's package.
        return getClass().getResourceAsStream("/prirotor/server/webmap5module/res/script/" + path);
    }
}

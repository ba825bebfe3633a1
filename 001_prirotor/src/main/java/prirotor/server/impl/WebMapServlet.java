/*
 * Serves a single generated JavaScript bundle over HTTP. The constructor configures a ScriptWriter
 * with the search folder, the primary script name, the minify flag and a debug call text for its
 * compressor. It also sets a version string, read from a build file, as a text replacement. Each
 * GET or POST loads the script tree reachable from every configured namespace and orders the
 * scripts by their dependencies. The writer then emits their sources and package names to the
 * response.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class WebMapServlet extends HttpServlet implements Servlet {
    private final ScriptWriter generator;
    
    // Debug section markers; compiled but not kept
    static {
        Pattern.compile("\\s*//\\s*#\\s*START_DEBUG\\s*");
        Pattern.compile("\\s*//\\s*#\\s*END_DEBUG\\s*");
    }
    
    public WebMapServlet(File searchFolder, String primaryScript, boolean minify) {
        // Build
        this.generator = new ScriptWriter(searchFolder);
        generator.namespaces.add(primaryScript);
        generator.minify = minify;
        generator.compressor.text = "prirotor.internal.Debug.println";
        generator.replacer.replacements.put(
                "PRIROTOR_WEB_MAP_VERSION", readVersion());
    }
    
    @Override
    protected final void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {
        // GET is handled exactly like POST.
        doPost(req, resp);
    }
    
    @Override
    protected final void doPost(HttpServletRequest req,
            HttpServletResponse resp)
            throws ServletException, IOException {
        // Adjust content type
        resp.setContentType("text/javascript; charset=UTF-8");
        // Get writer
        final PrintWriter out = resp.getWriter();
        final File folder = generator.searchFolder;
        // Checked on every request; the folder comes from the constructor argument.
        if (folder == null) {
            throw new IllegalArgumentException("searchFolder may not be null");
        }
        // Collect the scripts starting from each requested name
        final HashMap<String, ScriptFile> scripts = new HashMap<String, ScriptFile>();
        for (String name : generator.namespaces) {
            // All namespaces fill one shared map, so the sort and the write below see the union of
            // their trees.
            DependencyResolver.loadScriptTree(folder, name, scripts);
        }
        final List<String> order = DependencyResolver.sortByDependency(scripts);
        // The order from sortByDependency is reversed before writing, so write receives it in the
        // opposite sequence.
        Collections.reverse(order);
        final DependencyResolver set = new DependencyResolver(scripts, order);
        generator.writeScripts(set.collectSources(), set.getPackageNames(), out);
        // Closing the writer ends the response once the bundle is written.
        out.close();
    }
    
    private static String readVersion() {
        // A relative path, resolved against the process working directory; a read failure surfaces
        // as a RuntimeException, so construction of the servlet fails.
        final File file = new File("build/webmap/uuid.version.txt");
        try {
            return ServerUtil.utf8String(ServerUtil.readAllBytes(file))
                    .trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}

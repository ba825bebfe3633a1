/*
 * Serves module administration over HTTP, with GET handled the same as POST. The "command"
 * parameter selects one of several actions: list all modules as JSON, report one module's started
 * flag, or start, stop or restart the module named by the "clazz" parameter through the
 * ModuleManager given at construction. Every response gets no-cache headers first. The
 * state-changing commands answer with an empty JSON body once the module call returns, while a
 * failing module call is logged and rethrown as ServletException. A missing or unknown command
 * produces no body.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * A servlet that lists modules as JSON and starts, stops and restarts them.
 * <p>
 * The action is chosen by the "command" parameter.
 */
public final class ModuleServlet
          extends HttpServlet {

    private final ModuleManager modules;
    private static final Logger logger = Logger.getLogger("prirotor.server.admin.ModulesInfo");

    public ModuleServlet(ModuleManager modules) {
        this.modules = modules;
    }

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String command = request.getParameter("command");

        ServerUtil.setNoCacheHeaders(response);

        if ("list".equals(command)) {
            // list modules and optionally show their links
            final boolean showLinks = "true".equalsIgnoreCase(request.getParameter("links"));
            final boolean startedOnly = "true".equalsIgnoreCase(request.getParameter("startedOnly"));

            // The modules are copied into a new list, so sorting does not reorder the manager's
            // own collection.
            List<ModuleHolder> modules = new ArrayList<>();
            modules.addAll(this.modules.getModules());

            // sort the list by display name
            Collections.sort(modules, new Comparator() {
                @Override
                public int compare(Object obj1, Object obj2) {
                    ModuleHolder holder1 = (ModuleHolder) obj1;
                    ModuleHolder holder2 = (ModuleHolder) obj2;
                    // Plain String compareTo is used, so the order is case-sensitive and follows
                    // character codes rather than locale collation.
                    return holder1.getDisplayName().compareTo(holder2.getDisplayName());
                }
            });

            ResponseWriter out = ServerUtil.createOutput(request, response, "json", "UTF-8", true);
            out.beginArray("items");
            for (ModuleHolder item : modules) {
                // The filter runs after sorting, so the started modules keep their display-name
                // order.
                if (startedOnly && !item.started)
                    continue;

                String clazz = item.moduleClass;
                out.beginObject("item");

                out.writeProperty("clazz", clazz);
                out.writeProperty("displayName", item.getDisplayName());

                if (showLinks) {
                    out.beginArray("links");
                    List<DocLink> links = item.module.getResources();
                    String name = item.getName();
                    // Relative icon paths resolve against the module's folder one level up; for
                    // example, module "foo" with icon "img/a.png" gives "../foo/img/a.png".
                    String baseUrl = "../" + name;

                    for (DocLink link : links) {
                        out.beginObject("link");
                        out.writeProperty("title", link.title);
                        out.writeProperty("icon", joinUrl(baseUrl, link.icon));
                        out.writeProperty("url", resolveLink(name, link.url));
                        out.endObject();
                    }
                    out.endArray();
                }
                out.endObject();
            }
            out.endArray();
            out.close();

        } else if ("info".equals(command)) {
            // fetch info about module corresponding to class in parameter "clazz"
            String clazz = request.getParameter("clazz");
            ModuleHolder item = this.modules.getModule(clazz);

            ResponseWriter out = ServerUtil.createOutput(request, response, "javascript", "UTF-8", true);
            out.beginObject("module");
            // The status is 1 for a started module and 0 otherwise. This response uses the
            // "javascript" output type rather than "json".
            out.writeRawProperty("status", item.started ? "1" : "0");
            out.endObject();
            out.close();

        } else if ("start".equals(command)) {
            String clazz = request.getParameter("clazz");
            ModuleHolder item = this.modules.getModule(clazz);
            try {
                item.start();
            } catch (Exception e) {
                logger.error("Failed to start module.", e);
                throw new ServletException("Failed to start module.", e);
            }
            finishJsonResponse(request, response);

        } else if ("stop".equals(command)) {
            String clazz = request.getParameter("clazz");
            ModuleHolder item = this.modules.getModule(clazz);
            try {
                item.stop();
            } catch (Exception e) {
                logger.error("Failed to stop module.", e);
                throw new ServletException("Failed to stop module.", e);
            }
            finishJsonResponse(request, response);

        } else if ("restart".equals(command)) {
            String clazz = request.getParameter("clazz");
            ModuleHolder item = this.modules.getModule(clazz);
            try {
                // Stop runs before start. If stop throws, start is never attempted and the failure
                // is reported as a restart failure.
                item.stop();
                item.start();
            } catch (Exception e) {
                logger.error("Failed to restart module.", e);
                throw new ServletException("Failed to restart module.", e);
            }
            finishJsonResponse(request, response);
        }
    }

    /**
     * Creating the JSON output and closing it at once gives the client a response with no data,
     * which signals success.
     */
    private static void finishJsonResponse(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Writes an empty JSON response.
        final ResponseWriter writer = ServerUtil.createOutput(request, response, "json", "UTF-8", true);
        writer.close();
    }

    static String resolveLink(String name, String url) {
        // "%VAADIN%/" is 9 characters long, so substring(9) drops exactly that prefix; name "foo"
        // with url "%VAADIN%/icons/x.png" gives "../vaadin/foo__icons/x.png".
        if (url.startsWith("%VAADIN%/")) {

            // translate to a working url
            url = url.substring(9);
            return "../vaadin/" + name + "__" + url;

        } else {
            return joinUrl("../" + name, url);
        }
    }

    static String joinUrl(String base, String url) {
        // URLs with a scheme or a leading slash pass through unchanged, and anything else is
        // appended to the base; for example, base "../foo" with "doc.html" gives
        // "../foo/doc.html".
        return url.contains("://") || url.startsWith("/")
                  ? url
                  : base + "/" + url;
    }
}

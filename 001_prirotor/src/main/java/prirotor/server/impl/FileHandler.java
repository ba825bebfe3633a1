/*
 * Serves files below a fixed root directory, and optionally HTML listings of its directories, for
 * the sub-path a router hands it. handle resolves the path against the root. Anything that
 * normalizes outside the root or does not exist returns false, so the router can try later routes.
 * Every other case is answered here: a redirect adding a trailing slash, a listing, a 404, or the
 * file with headers from the shared CacheTimes.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.file.Path;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jdt.annotation.NonNull;

public final class FileHandler implements HttpRequestHandler {

    private final @NonNull File root;
    private final @NonNull CacheTimes headers;

    /**
     * When false, a directory request that ends in a slash gets 404 instead of a listing.
     */
    private final boolean listing;


    public FileHandler(@NonNull File root, @NonNull CacheTimes headers, boolean listing) {
        this.root = root;
        this.headers = headers;
        this.listing = listing;
    }

    /** {@inheritDoc} */
    @Override
    public final boolean handle(HttpServletRequest request, HttpServletResponse response, String path) throws IOException {

        // A null path maps to the root itself.
        final @NonNull File file = path == null ? root : new File(root, path);

        if (isWithinRoot(file) && file.exists()) {
            if (file.isDirectory()) {
                // Redirecting "/docs" to "/docs/" makes the relative hrefs printed in the listing
                // resolve inside the directory.
                if (!request.getRequestURI().endsWith("/")) {
                    response.sendRedirect(request.getRequestURI() + "/");
                } else if (listing) {
                    response.setContentType("text/html; charset=UTF-8");
                    try (ServletOutputStream out = response.getOutputStream()) {
                        out.println("<html><body>");
                        // listFiles returns null when the directory cannot be read, so a null or
                        // empty result skips that whole section.
                        final File[] directories = file.listFiles(directoryFilter);
                        if (directories != null && directories.length > 0) {
                            printFolders(directories, out);
                        }
                        final File[] files = file.listFiles(fileFilter);
                        if (files != null && files.length > 0) {
                            printFiles(files, out);
                        }
                        out.println("</body></html>");
                    }
                } else {
                    response.sendError(HttpServletResponse.SC_NOT_FOUND);
                }
            } else {
                // Headers are set before the body is written, because they cannot change once the
                // response is committed.
                headers.setCacheHeaders(response, file.getName());
                ServerUtil.serveFileCached(file, request, response, Integer.MIN_VALUE);
            }
            // Returning true stops the router, even after a redirect or a 404.
            return true;
        } else {
            return false;
        }
    }


    private boolean isWithinRoot(@NonNull File file) {
        // Both sides are made absolute and normalized so "a/../../x" collapses before the check.
        // startsWith compares whole path elements, so root "/srv/www" does not contain
        // "/srv/wwwold".
        final Path base = root.toPath().toAbsolutePath().normalize();
        final Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base);
    }


    private static FileFilter directoryFilter = File::isDirectory;


    private static FileFilter fileFilter = pathname -> !pathname.isDirectory();


    private static void printFolders(File[] directories, ServletOutputStream out) throws IOException {
        out.println("<h1>Folders</h1>");
        for (File file : directories) {
            out.print("<a href=\"");
            // The href carries the URL-encoded name plus a slash, so following it needs no
            // redirect. The visible text is HTML-escaped.
            out.print(ServerUtil.urlEncode(file.getName()));
            out.print("/\">");
            out.print(StringEscapeUtils.escapeHtml4(file.getName()));
            out.print("</a>");
            out.println("<br/>");
        }
    }


    private void printFiles(@NonNull File[] files, ServletOutputStream out) throws IOException {
        out.println("<h1>Files</h1>");
        for (File file : files) {
            out.print("<a href=\"");
            out.print(ServerUtil.urlEncode(file.getName()));
            out.print("\">");
            out.print(StringEscapeUtils.escapeHtml4(file.getName()));
            out.print("</a>");
            out.print(" : " + StringUtil.formatBytes(file.length()));
            out.print(" : " + headers.describe(file.getName()));
            out.println("<br/>");
        }
    }


    @Override
    public final void destroy() {

    }
}

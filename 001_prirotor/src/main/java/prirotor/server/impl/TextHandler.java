/*
 * Answers GET and POST with one fixed text body, optionally setting a content type.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class TextHandler implements HttpRequestHandler {

    private final String text;
    private final String contentType;

    public TextHandler(String text, String contentType) {
        this.text = text;
        this.contentType = contentType;
    }


    @Override
    public final boolean handle(HttpServletRequest request, HttpServletResponse response, String path)
            throws IOException {

        if (!request.getMethod().equals("GET") && !request.getMethod().equals("POST")) {
            // Any other method returns false, so a later route may answer it.
            return false;
        }
        // A null content type leaves the response's type as it was.
        if (contentType != null) {
            response.setContentType(contentType);
        }
        // Closing the writer ends the body once the text is written.
        try (PrintWriter writer = response.getWriter()){
            writer.print(text);
        }

        return true;
    }


    @Override
    public final void destroy() {

    }
}

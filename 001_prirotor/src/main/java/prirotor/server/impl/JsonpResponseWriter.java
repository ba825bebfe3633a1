package prirotor.server.impl;

import javax.servlet.http.HttpServletResponse;

/**
 * Writes the reply as JSON placed between a prolog and an epilog, such as "callback(" and ");"
 * for JSONP. A null prolog or epilog is left out.
 */
public final class JsonpResponseWriter extends JsonResponseWriter {

    private final String prolog;

    private final String epilog;

    public JsonpResponseWriter(HttpServletResponse response, String prolog, String epilog, String encoding) {
        super(response, encoding, "application/javascript");
        // A null prolog or epilog becomes "", so text() never writes the word null around the
        // JSON.
        this.prolog = prolog == null ? "" : prolog;
        this.epilog = epilog == null ? "" : epilog;
    }

    @Override
    protected final String text() {
        return prolog + super.text() + epilog;
    }
}

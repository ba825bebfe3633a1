/*
 * Handles HTTP requests by lowercasing the path and dispatching to one of four actions: a
 * connectivity ping, expression evaluation, execution of a parsed operation request, and a JSON
 * description of available operations and data sources. Each request first gets CORS headers and
 * UTF-8 encodings, then a RequestContext built from the key parameter, referer, client address and
 * version, which the query processor, parser, runner and describers all receive. Each of the four
 * named actions checks the protocol version before doing any work. Failures with a known status
 * write their message and code into the body, while anything else ends in a 500 through sendError.
 */
package prirotor.server.impl;

import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;

import prirotor.server.geoanalyticsmodule.GeoAnalyticsModule;

public final class GeoAnalyticsServlet extends HttpServlet {
    /**
     * Encoded with the platform default charset by getBytes() and written unchanged as the whole
     * body of the testconnection action.
     */
    private static byte[] welcomeMessage = "Welcome to your friendly GeoAnalytics servlet."
            .getBytes();
    /**
     * Logs request-level failures only; per-phase timing and memory figures for execute go to
     * IqlService.logger instead.
     */
    private static final Logger logger = Logger.getLogger("prirotor.server.geoanalyticsmodule.ConnectorServlet");
    /**
     * Source of the service registry that every request reads its parser, runner and data source
     * provider from.
     */
    private GeoAnalyticsModule module;

    public GeoAnalyticsServlet(GeoAnalyticsModule module) {
        this.module = module;
    }

    @Override
    protected final void doGet(final @NonNull HttpServletRequest req, final @NonNull HttpServletResponse resp)
            throws ServletException, IOException {
        // GET shares all POST handling; only the evaluate action looks at the actual method, to
        // decide where the query text comes from.
        this.doPost(req, resp);
    }

    @Override
    protected final void doPost(final @NonNull HttpServletRequest req,
            final @NonNull HttpServletResponse resp) throws ServletException, IOException {
        // Set first, before any body bytes, because headers can no longer be added once the
        // response is committed.
        RequestUtil.setCorsHeaders(resp, "*", "GET,POST");

        // Lowercasing makes the dispatch case-insensitive, so a path of "Execute" selects the same
        // branch as "execute".
        final String pathInfo = RequestUtil.getTrimmedPathInfo(req).toLowerCase();

        final @NonNull IqlService service = module.serviceRegistry;

        resp.setCharacterEncoding("UTF-8");
        // Default content type for every action; testconnection replaces it with text/html.
        resp.setContentType("application");
        // Must come before any parameter is read, which the context construction below does
        // through the key and version parameters.
        req.setCharacterEncoding("UTF-8");
        // Both streams stay open for the inner handlers, so their error messages can still be
        // written to the body, and are closed when handling ends.
        try (@NonNull OutputStream out = resp.getOutputStream();
            @NonNull InputStream in = req.getInputStream()) {
            try {
                // The final true flag is stored in the context and later passed as the enabled
                // argument of operation access checks.
                final RequestContext context = new RequestContext(
                        ServerUtil.getKeyParameter(req),
                        "geoanalytics",
                        req.getHeader("referer"),
                        RequestUtil.getNormalizedClientAddress(req),
                        req.getParameter("version"),
                        true);
                String version = req.getParameter("version");

                switch (pathInfo) {

                // simple test ping point to test site operation. No key needed.
                case "testconnection":
                    IqlService.checkProtocolVersion(version);
                    resp.setContentType("text/html");
                    resp.setStatus(HttpServletResponse.SC_OK);
                    out.write(welcomeMessage);
                    break;

                // Utility for evaluating expressions on input data. GET takes the query from the
                // "query" parameter, POST from the request body.
                case "evaluate":
                    IqlService.checkProtocolVersion(version);
                    // For GET the "query" parameter is re-encoded as UTF-8 bytes; if that
                    // parameter is absent, getParameter returns null, the getBytes call throws
                    // NullPointerException and the outer handler answers 500.
                    final @NonNull InputStream is =
                            req.getMethod().equals("GET")
                                    ? new ByteArrayInputStream(req
                                            .getParameter("query").getBytes("UTF-8"))
                                    : in;
                    service.processQuery(is, out, context);
                    break;

                // Main GA operation target
                case "execute":
                    IqlService.checkProtocolVersion(version);
                    // These casts hold because out and in came from getOutputStream and
                    // getInputStream.
                    final ServletOutputStream servletOut = (ServletOutputStream) out;
                    final ServletInputStream servletIn = (ServletInputStream) in;
                    try {
                        // Three timestamps split the work into parse, execute and post-process
                        // phases, each logged with the request id.
                        final long parseStart = System.currentTimeMillis();
                        final OperationRequest operationRequest =
                                service.requestParser.parse(servletIn, context, false);
                        final long parseEnd = System.currentTimeMillis();
                        // The guard keeps estimateSize from running when debug output is off.
                        if (IqlService.logger.isDebugEnabled()) {
                            IqlService.logger.debug("[Timing],[Parse],[" + operationRequest.id + "],["
                                    + (parseEnd - parseStart) + "]");
                            IqlService.logger.debug("[MemPerf],[Indata],[" + operationRequest.id + "],["
                                    + IqlService.estimateSize(operationRequest) + "]");
                        }
                        final OperationResult result =
                                service.operationRunner.create(operationRequest, context).execute();
                        final long executeEnd = System.currentTimeMillis();
                        if (IqlService.logger.isDebugEnabled()) {
                            IqlService.logger.debug("[Timing],[Execute],[" + operationRequest.id + "],["
                                    + (executeEnd - parseEnd) + "]");
                            IqlService.logger.debug("[MemPerf],[OutData],[" + operationRequest.id + "],["
                                    + IqlService.estimateSize(result) + "]");
                        }
                        final OperationResult processed = service.postProcess(result, operationRequest);
                        service.writeResult(processed, operationRequest, servletOut, false, context.version);
                        IqlService.logger.debug("[Timing],[Postprocess],[" + operationRequest.id + "],["
                                + (System.currentTimeMillis() - executeEnd) + "]");
                    } catch (final StatusException e) {
                        // StatusException passes through unchanged to keep its own status,
                        // InvalidQueryException becomes an InvalidParameterException, and every
                        // other exception is logged and wrapped in a StatusException.
                        throw e;
                    } catch (final InvalidQueryException e) {
                        throw new InvalidParameterException("Failed to process query: " + e.getMessage(), e);
                    } catch (final Exception e) {
                        IqlService.logger.error("Failed to process query.", e);
                        throw new StatusException("Failed to process query: " + e.getMessage(), e);
                    }
                    break;

                case "capabilities":
                    IqlService.checkProtocolVersion(version);
                    // The operations and dataSources parts are appended without quoting or
                    // escaping, so both describe calls must already return JSON.
                    final StringBuilder sb = new StringBuilder("{\"version\":\"1.3\", \"operations\": ");
                    sb.append(service.operationRunner.describeOperations(context))
                            .append(", \"dataSources\": ")
                            .append(service.dataSourceProvider.describeSources(context, IqlService.client))
                            .append("}");
                    out.write(sb.toString().getBytes());
                    break;

                default:
                    // Any other path gets 400 through sendError and no body from this code.
                    resp.sendError(HttpServletResponse.SC_BAD_REQUEST);
                }

                out.flush();
            } catch (InvalidParameterException e) {
                // Logged only at trace level; the message becomes the body and the exception's own
                // status code the response status.
                logger.trace("Error processing request.", e);
                out.write(e.getMessage().getBytes());
                resp.setStatus(e.getStatusCode());
            } catch (StatusException e) {
                logger.debug("Error processing request.", e);
                out.write(e.getMessage().getBytes());
                resp.setStatus(e.getStatusCode());
            } catch (OutOfMemoryError ex) {
                // Caught here so a readable message still reaches the client while the output
                // stream is open.
                logger.error("Server having memory problem!", ex);
                out.write(
                        "Server having memory problems, please try again later."
                                .getBytes());
                resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        } catch (final Exception e) {
            // Reached for failures outside the inner handlers, such as stream errors; sendError
            // sets 500 with the exception message.
            logger.error("Error processing request.", e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    e.getMessage());
        } catch (final OutOfMemoryError e) {
            logger.error("Server having memory problem!", e);
            resp.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                    "Server having memory problems, please try again later.");
        }
    }
    }

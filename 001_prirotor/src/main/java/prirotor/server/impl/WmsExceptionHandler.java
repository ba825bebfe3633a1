package prirotor.server.impl;

import java.io.IOException;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;

/**
 * Writes an exception XML representation to the servlet response.
 */
public final class WmsExceptionHandler {
    @NonNull final String version;
    @NonNull private final HttpServletResponse response;
    
    /**
     * This is an instance field, one lookup per handler, under a fixed name that is not this
     * class's name.
     */
    private final Logger logger = Logger.getLogger("prirotor.server.mapmodule.wms.WmsExceptionHandler");
    
    /**
     * Creates a new exception handler.
     * @param version the negotiated WMS version, or null for the default
     * @param response servlet response to write to
     */
    public WmsExceptionHandler(@Nullable final String version, @NonNull final HttpServletResponse response) {
        this.response = response;
        
        if(version == null) {
            // The default format is taken from the third entry of the supported version list, so
            // reordering that array changes the default.
            this.version = WmsServlet.SUPPORTED_VERSIONS[2];
        } else {
            this.version = version;
        }
    }
    
    /**
     * Writes the specified exception to the servlet stream
     * @param chainLink configuration node with exception information
     * @throws IOException in case of IO failure
     */
    void writeException(@NonNull final ConfigNode chainLink) throws IOException {
        // The try-with-resources closes the response stream even when serialization fails. After a
        // ConfigException the client may receive a partial or empty body.
        try (final ServletOutputStream out = response.getOutputStream()) {
            final XmlConfigWriter writer = new XmlConfigWriter(chainLink);
            // The true flag is passed through to XmlConfigWriter.write.
            writer.write(out, true);
        } catch (final ConfigException e) {
            logger.error("Failed to serialize XML.", e);
        }
    }
    
    /**
     * Obtains a mandatory parameter from the request and handles exceptional case.
     * @param parameter the name of the desired parameter
     * @param req servlet request
     * @return a non-null parameter value
     * @throws ParameterException when the value is missing
     */
    @NonNull
    public static String getRequiredParameter(@NonNull final String parameter, @NonNull final HttpServletRequest req) throws ParameterException {
        final String value;
        
        // An empty value is returned as is; only an absent parameter fails.
        if((value = req.getParameter(parameter)) != null) {
            return value;
        } else {
            // The parameter name goes only into the message, while the parameterName field is left
            // null.
            throw new ParameterException("Missing parameter: " + parameter, null);
        }
    }
}

/*
 * Changes a configured service's enabled state over HTTP, with GET handled the same as POST. The
 * "service" parameter names the service, which is looked up in the MetaServiceRegistry held by a
 * ConfigStore, and the trimmed path info holds the command. For start, stop and restart, the
 * registry entry is replaced when needed, the store is saved, and a plain UTF-8 confirmation text
 * is written. A missing or unknown service, an unknown command, or any exception thrown along the
 * way ends in a 400 response.
 */
package prirotor.server.impl;

import com.mivalor.debug.Logger;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import prirotor.misc.XmlParseException;

/**
 * A servlet that allows for changing the states of services.
 * <p>
 * The service name must be passed as url parameter "service". Valid commands
 * are "start", "stop" and "restart".
 */
public final class ServiceServlet extends HttpServlet {

    private final ConfigStore<MetaServiceRegistry> serviceManager;

    private static final Logger logger = Logger.get("prirotor.server.admin.ServiceServlet");

    public ServiceServlet(ConfigStore<MetaServiceRegistry> serviceManager) {
        this.serviceManager = serviceManager;
    }

    @Override
    public final void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        doPost(request, response);
    }

    @Override
    public final void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        try {
            Map<?,?> params = request.getParameterMap();
            // getParameterMap values are String arrays; when the parameter repeats, only the first
            // value is used.
            String[] serviceNames = (String[]) params.get("service");

            if (serviceNames == null || serviceNames.length <= 0) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "No service specified.");
                return;
            }

            final MetaServiceRegistry serviceManagerRaw = this.serviceManager.get();
            final Map<String, ServiceConfig> services = serviceManagerRaw.services;
            ServiceConfig service = services.get(serviceNames[0]);
            if (service == null) {
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Could not find service '" + serviceNames[0] +"'.");
                return;
            }

            // The command comes from the request path, not from a parameter.
            final String command = RequestUtil.getTrimmedPathInfo(request);

            switch (command) {
            case "start":
                // Starting a service that is already enabled changes nothing in the registry, but
                // the store is still saved and "SERVICE STARTED" is still reported.
                changeServiceState(service, true, false);
                logger.info("Service '" + service.getName() +"' started via servlet.");
                this.serviceManager.save();
                writeText(response, "SERVICE STARTED");
                break;

            case "stop":
                changeServiceState(service, false, false);
                logger.info("Service '" + service.getName() +"' stopped via servlet.");
                this.serviceManager.save();
                writeText(response, "SERVICE STOPPED");
                break;

            case "restart":
                // Passing newstate true with restart forces a replacement even when the service is
                // already enabled, and a disabled service ends up enabled.
                changeServiceState(service, true, true);
                logger.info("Service '" + service.getName() +"' restarted via servlet.");
                this.serviceManager.save();
                writeText(response, "SERVICE RESTARTED");
                break;

            default:
                response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Unknown command.");
            }
        } catch (Exception e) {
            // Catches everything, including save and replace failures, and reports the exception
            // message as a 400.
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, "ERROR: " + e.getMessage());
        }
    }

    private void changeServiceState(ServiceConfig service, boolean newstate, boolean restart) throws ConfigException, IOException, XmlParseException, ValidationException {
        // The entry is rebuilt only for a restart or a real state change. For example, stop on a
        // disabled service has newstate false and enabled false, so the registry is left as is.
        if (restart || newstate != service.enabled) {
            // state change or restart required
            MetaServiceRegistry registryRaw = this.serviceManager.get();
            // The replacement copies the module, service, name and file path, and differs only in
            // the enabled flag.
            registryRaw.replaceService(service, new ServiceConfig(service.getModule(), service.getService(), service.name, service.getFilePath(), newstate));
        }
    }

    private static int writeText(HttpServletResponse response, String message) throws IOException {
        // try-with-resources closes the output stream after writing, which ends the response body.
        try (ServletOutputStream os = response.getOutputStream()) {
            byte[] data = message.getBytes("UTF-8");
            os.write(data);
            return data.length;
        }
    }

}

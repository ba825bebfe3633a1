/*
 * Renders an HTML status page for the module: version, host name, server ID and user limit, then
 * configuration rows, database aliases and exported datasets with their encoded keys. A GET with
 * reloadConfig=true first reloads the module, so the page shows the reloaded state. A reload
 * failure is logged and rethrown as ServletException before any output is written. If the local
 * host name cannot be resolved, only an abort message is shown, and the remaining tables and the
 * reload link are skipped.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import prirotor.server.vectormodule.VectorModule2;

public final class ServerInfoServlet extends HttpServlet {
	private static final Logger LOG = Logger.getLogger("prirotor.server.vectormodule.admin.ServerInfo");
	
	private final VectorModule2 module;
	
	public ServerInfoServlet(VectorModule2 module) {
		this.module = module;
	}

	@Override
	public final void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException, ServletException {
		ServerUtil.setNoCacheHeaders(resp);
		
		// Only the exact lower-case string true triggers a reload, because the comparison uses
		// equals.
		final String reloadConfig = req.getParameter("reloadConfig");
		if ("true".equals(reloadConfig)) {
			try {
				module.reload();
			} catch (Exception e) {
				LOG.warn(e);
				throw new ServletException(e);
			}
		}
		
		resp.setContentType("text/html; charset=UTF-8");
		
		final HtmlWriter writer = new HtmlWriter(resp.getWriter());
		try {
			writer.writeDoctype();
			writer.writeHead("Vector Module Status");
			writer.beginBody();
			writer.writeHeading("Module Status");
			
			writer.beginTable();
			writer.writeTableHeader("License");
			writer.writeLine("<tr class=\"tablerow\">");
			writer.writeLine("<td style=\"width: 400px;\">");
			// The host name lookup gates the rest of the page: null leaves out the license details
			// and every later section.
			final String hostName = getLocalHostName();
			final boolean hostNameGotOk;
			if (hostName != null) {
				hostNameGotOk = true;
				writer.writeLine("Version: "+VectorModule2.getVersion().toString()+"<br />");
				writer.writeLine("Server name: "+hostName+"<br />");
				// The server ID is built by ServerUtil from the module version.
				String serverId = ServerUtil.buildServerId(VectorModule2.getVersion());
				writer.writeLine("Server ID: "+serverId+"<br />");
				writer.writeLine("Maximum allowed concurrent users: "+String.valueOf(module.maxUsers)+"<br />");
			} else {
				writer.writeLine("Can not get server name, aborting!");
				hostNameGotOk = false;
			}
			writer.writeLine("</td>");
			writer.writeLine("</tr>");
			writer.endTable();
			
			if (hostNameGotOk) {
				writer.beginTable();
				writer.writeTableHeader("Configuration");
				writer.writeTableRow("Default database key", module.defaultDatabaseKey);
				writeConfigRow(writer, module.getStore().getAccessLog(), "accessLogFile");
				writeConfigRow(writer, module.getStore().getSecondaryAccessLog(), "accessLogFile2");
				int speed = module.service.throttleFactor;
				// The speed row appears only when a nonzero throttle factor is set.
				if (speed != 0) {
					writer.writeTableRow("Speed", speed==0?"unlimited":"<span style=\"color: #FF0000;\">"+speed+" kB/s </span>");
				}
				writer.endTable();
				writer.writeSpacer();
				
				writeAliases(writer);
				writer.writeSpacer();
				
				writeExportedDatabases(writer);
				writer.writeSpacer();
				
				// The button requests ModuleStatus with reloadConfig=true, the same parameter this
				// method checks before rendering.
				final String link = "ModuleStatus?reloadConfig=true", label = "Reload Config";
				writer.out.println("<div class=\"buttonscontainer\"><div class=\"buttons\">");
				writer.out.println("<a href=\""+link+"\" style=\"text-align: center; color: #EE3333;\">"+label+"</a>");
				writer.out.println("</div></div>");
			}
			
			writer.endBody();
			writer.endHtml();
		} finally {
			writer.out.close();
		}
	}
	
	/**
	 * Returns null instead of throwing when the local host cannot be resolved, and doGet treats
	 * that as the abort case.
	 */
	private static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			return null;
		}
	}
	
	private static void writeConfigRow(HtmlWriter writer, Url url, String title) {
		// A null URL is shown as disabled.
		writer.writeTableRow(title, url==null?"disabled":url.toString());
	}
	
	private void writeAliases(HtmlWriter writer) {
		writer.writeHeading("Database aliases");
		
		writer.beginTable();
		
		final String target = "Alias for", name = "Name";
		
		writer.out.println("<tr class=\"tableheader\">");
		writer.out.println("<td style=\"width: 140px;\" class=\"tableheader\">"+name+"</td>");
		writer.out.println("<td style=\"width: 260px;\">"+target+"</td>");
		writer.out.println("</tr>");
		
		// Each alias is listed next to the value it maps to, looked up key by key.
		for (String alias : Collections.unmodifiableCollection(module.service.aliases.keySet())) {
			writer.writeTableRow(alias, module.service.aliases.get(alias));
		}
		
		writer.endTable();
	}
	
	private void writeExportedDatabases(HtmlWriter writer) {
		writer.writeHeading("Exported databases");
		
		writer.beginTable();
		
		writer.writeLine("<tr class=\"tableheader\">");
		writer.writeLine("<td style=\"width: 150px;\" class=\"tableheader\">"+"Name"+"</td>");
		writer.writeLine("<td style=\"width: 230px;\">"+"Key"+"</td>");
		writer.writeLine("<td style=\"width: 20px;\">"+"SSL"+"</td>");
		writer.writeLine("</tr>");
		
		// One row is written per dataset, with its name, its key encoded by AuthEncoder and an SSL
		// column.
		for (DatabaseInfo di : module.service.getDatasets()) {
			writer.writeLine("<tr class=\"tablerow\"><td style=\"width: 150px;\">"+di.name+"</td>");
			writer.writeLine("<td style=\"width: 230px;\">"+AuthEncoder.getInstance().encode(di.key)+"</td>");
			// The last column shows a tick when the dataset requires SSL and a cross otherwise.
			if (di.requireSsl) {
				writer.writeLine("<td style=\"width: 20px;\"><img src=\"tick.png\" alt=\"yes\" /></td>");
			} else {
				writer.writeLine("<td style=\"width: 20px;\"><img src=\"cross.png\" alt=\"no\" /></td>");
			}
			writer.writeLine("</tr>");
		}
		
		writer.endTable();
	}
}

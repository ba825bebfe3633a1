/*
 * Builds one PriroTorApplication per call to createApplication and gives it a window holder for
 * each module the server's module manager lists, plus an AdminApplicationCreator. It tracks every
 * application that is still open in a shared set. Each application removes itself from that set
 * through the close listener attached here. As a result, updateWindows only pushes a module's
 * replacement windows into applications that have not been closed.
 */
package prirotor.server.impl;

import com.vaadin.Application;
import com.vaadin.ui.Window;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletException;

final class ApplicationFactory implements ApplicationServlet.ApplicationProvider
{
	/**
	 * Backed by a ConcurrentHashMap, whose weakly consistent iteration lets updateWindows loop
	 * over the set while applications are added or removed concurrently, without a
	 * ConcurrentModificationException.
	 */
	final Set<PriroTorApplication> applications = Collections.newSetFromMap(new ConcurrentHashMap<PriroTorApplication, Boolean>());

	@Override
	public final Application createApplication() throws ServletException {
		PriroTorApplication application = new PriroTorApplication();
		application.closeListener = new PriroTorApplication.CloseListener()
			{
				@Override
				public final void onClose() {
					ApplicationFactory.this.applications.remove(application);
					if (PriroTorServer.LOG.isDebugEnabled())
						PriroTorServer.LOG.debug("Closing Vaading application, number of running applications: " + ApplicationFactory.this.applications.size());
				}
			};

		for (final ModuleInfo wh : this.server.moduleManager.getModules())
			application.addWindowHolder(wh);

		final AdminApplicationCreator wh = new AdminApplicationCreator(this.server, this.skinSources, this.registry, this.licenses);
		application.addWindowHolder(wh);

		// The application is registered only after all holders are attached, and the size logged
		// next already counts it.
		this.applications.add(application);
		if (PriroTorServer.LOG.isDebugEnabled())
			PriroTorServer.LOG.debug("Starting Vaading application, number of running applications: " + this.applications.size());
		return application;
	}

	@Override
	public final Class<? extends Application> getApplicationType() {
		return PriroTorApplication.class;
	}

	public final void updateWindows(final ModuleInfo wh) {

		for (final PriroTorApplication application : this.applications) {
			final String whName = wh.getName();
			for (final Window whWindow : wh.getWindows()) {
				whWindow.setName(whName + "__" + whWindow.getName());
				// Drops the window currently registered under the prefixed name, such as the one
				// init added, before the new instance is attached under that name.
				application.removeWindow(application.getWindow(whWindow.getName()));
				application.removeWindow(whWindow);
				application.addWindow(whWindow);
			}
			if (PriroTorApplication.logger.isDebugEnabled())
				PriroTorApplication.logger.debug("Updating Vaadin windows for " + wh.toString());
		}
	}

	public ApplicationFactory(final PriroTorServer server, final ConfigStore<ServerSettings> skinSources, final ModuleManager registry, final ConfigStore<MetaServiceRegistry> licenses) {
		this.server = server;
		this.skinSources = skinSources;
		this.registry = registry;
		this.licenses = licenses;
	}

	private final PriroTorServer server;
	private final ConfigStore<ServerSettings> skinSources;
	private final ModuleManager registry;
	private final ConfigStore<MetaServiceRegistry> licenses;
}

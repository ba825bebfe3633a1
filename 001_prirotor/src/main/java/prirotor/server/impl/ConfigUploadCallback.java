/*
 * Handles an uploaded XML config string. It parses the string, decides what to do from the root
 * tag name, adds any resulting services to the service registry, saves the registry and reports
 * the outcome on the admin window. The registry, the access manager and the window are all reached
 * through the owning AddServicesListener's window field.
 */
package prirotor.server.impl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import prirotor.misc.XmlConfig;
import prirotor.misc.XmlParseException;

final class ConfigUploadCallback implements AddServiceWindow.ServiceSaveHandler
{
	private AddServicesListener owner;

	ConfigUploadCallback(final AddServicesListener owner)
	{this.owner = owner;}

	@Override
	public final void save(final String xmlString)
	{
		try
		{
			final XmlConfig xml = new XmlConfig(xmlString, null);
			final MetaServiceRegistry registry = this.owner.window.configHolder.get();
			final ServiceAccessManager accessManager = this.owner.window.context.getAccessConfig();
			final boolean privateFlag = true;
			final ArrayList<MetaServiceRegistry.ServiceUpdate> updates = new ArrayList<>();

			final String name;
			// A PriroTorServices root adds every parsed service and then notifies listeners once
			// with all the collected updates. The two alias roots are only passed to
			// parseServices.
			switch (name = xml.getName())
			{
				case "ServiceAlias":
					// fall through
				case "MultiAlias":
					MetaServiceRegistry.parseServices(xml, accessManager, privateFlag);
					break;
				case "PriroTorServices":
					final List<ServiceConfig> services = MetaServiceRegistry.parseServices(xml, accessManager, privateFlag);
					for (final ServiceConfig cfg : services)
						registry.addService(cfg, updates);
					registry.notifyListeners(updates);
					break;
				// Any other root tag is looked up in each module's tag map from
				// registry.attributes. For example, root "foo" with the entry "modA" →
				// {"foo"→"svcX"} adds a disabled ServiceConfig for module modA and service svcX,
				// with no name and the document name as its path. When nothing matches, the switch
				// ends with the ConfigParseException below.
				default:
					try
					{
						boolean success = false;
						for (final Map.Entry<String, Map<String, String>> entry : registry.attributes.entrySet())
						{
							final Map<String, String> tagMap = entry.getValue();
							final String serviceName = tagMap.get(name);
							if (serviceName == null)
								continue;
							final ServiceConfig cfg = new ServiceConfig(entry.getKey(), serviceName, null, xml.getDocumentName(), false);
							registry.addService(cfg, updates);
							success = true;
						}
						if (success)
						{
							registry.notifyListeners(updates);
							break;
						}
					}
					catch (XmlParseException | IOException e)
					{
						throw new ConfigParseException(xml, e.getMessage());
					}
					throw new ConfigParseException(xml, "'" + name + "' is not a known root tag.");
			}
			// The registry is only saved when the switch finished without throwing.
			this.owner.window.configHolder.save();
			this.owner.window.showNotification("Services added");
		}
		catch (final SaveException e)
		{
			this.owner.window.showError("Failed to save data", e);
			ServiceAdminWindow.log.error("Failed to save data", e);
		}
		catch (final ValidationException e)
		{
			this.owner.window.showError("Failed to add services", e);
			ServiceAdminWindow.log.error("Failed to add meta services", e);
		}
		catch (Exception e)
		{
			this.owner.window.showError("Failed to parse config", e);
			ServiceAdminWindow.log.error("Failed to parse configuration", e);
		}
	}
}

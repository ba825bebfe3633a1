/*
 * Keeps the access rules of each page by name and answers access checks against them. configure
 * fills the map from an AccessInfoMap node, and checkAccess reads it through getAccessInfo.
 * getConfig writes back whatever the map holds at that moment, including the empty entries that
 * getAccessInfo created for unknown page names.
 */
package prirotor.server.impl;

import java.util.Date;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

import prirotor.misc.ConfigNode;

public final class AccessInfoMap implements Configurable {

	private final HashMap<String, AccessInfo> accessInfos = new HashMap<String, AccessInfo>();

	@SuppressWarnings("resource")
	@Override
	public final void configure(ConfigNode node) throws ConfigException {
		if (!node.getName().equals("AccessInfoMap")) {
			throw new ConfigException("This configurable map must be configured using a \"AccessInfoMap\" configuration.");
		}

		// A later AccessInfo with the same name replaces the earlier one.
		for (ConfigNode el : node.getSubNodes("AccessInfo")) {
			AccessInfo accessInfo = new AccessInfo(el);
			this.accessInfos.put(accessInfo.name, accessInfo);
		}
	}

	@SuppressWarnings("resource")
	@Override
	public final ConfigNode getConfig() {
		ConfigBuilder mapBuilder = ConfigBuilder.create("AccessInfoMap");

		for (AccessInfo accessInfo : accessInfos.values()) {
			ConfigBuilder accessInfoBuilder = mapBuilder.child("AccessInfo")
					.set("name", accessInfo.name)
					.set("allowNotReferred", Boolean.toString(accessInfo.allowNotReferred));

			for (AllowedSite site : accessInfo.allowedSites) {
				ConfigBuilder siteBuilder =
						ConfigBuilder.create("AllowedSite")
							.set("prefix", site.prefix)
							.set("expireDate", Iso8601Dates.formatMillis(site.expireDate))
							.set("comment", site.comment);
				accessInfoBuilder.addNode(siteBuilder.node);
			}
		}

		return mapBuilder.node;
	}

	/**
	 * Checks if access is allowed to the given page with the provided URL.
	 * Returns 1 if allowed, 3 if the matching site has expired and 2 otherwise.
	 */
	public final int checkAccess(String pageName, String origin) {
		AccessInfo acess = getAccessInfo(pageName);

		// A blank origin (null, empty or whitespace) counts as not referred, so only the page's
		// allowNotReferred flag decides.
		if (StringUtils.isBlank(origin)) {
			if (acess.allowNotReferred)
				return 1;
			else
				return 2;
		}

		for (AllowedSite site : acess.allowedSites) {
			if (origin.startsWith(site.prefix)) {
				if (site.expireDate < new Date().getTime())
					return 3;
				else
					return 1;
			}
		}

		return 2;
	}

	final AccessInfo getAccessInfo(String pageName) {
		if (pageName == null)
			return null;
		
		AccessInfo acess = accessInfos.get(pageName);
		// An unknown name gets an empty entry, which is stored so that later calls return the same
		// object; it allows nothing until it is changed.
		if (acess == null) {
			acess = new AccessInfo(pageName);
			accessInfos.put(pageName, acess);
		}

		return acess;
	}

}

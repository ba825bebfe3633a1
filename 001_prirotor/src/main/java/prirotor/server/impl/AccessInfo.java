/*
 * Holds the access rules of one page: whether requests without an origin may open it, and which
 * site prefixes may refer to it, read from an AccessInfo config node.
 */
package prirotor.server.impl;

import java.util.ArrayList;
import java.util.List;

import prirotor.misc.ConfigNode;

public final class AccessInfo {

	public final String name;
	public final List<AllowedSite> allowedSites = new ArrayList<AllowedSite>();
	public boolean allowNotReferred = false;

	AccessInfo(ConfigNode node) throws ConfigException {
		this.name = node.getValue("name");
		this.allowNotReferred = node.getValue("allowNotReferred", false);

		for (ConfigNode el : node.getSubNodes("AllowedSite")) {
			this.allowedSites.add(new AllowedSite(el));
		}
	}
	
	AccessInfo(String name) {
		this.name = name;
	}

}

/*
 * One site prefix that may refer to a page, with its expiry time in milliseconds and a comment,
 * built from an AllowedSite node or from direct values.
 */
package prirotor.server.impl;

import java.util.Date;

import prirotor.misc.ConfigNode;

public final class AllowedSite {

	final String prefix;
	final long expireDate;
	final String comment;

	public AllowedSite(ConfigNode node) throws ConfigException {
		this(node.getValue("prefix"), 
				 Iso8601Dates.parseDate(node.getValue("expireDate")),
				 node.getValue("comment", ""));
	}
	
	public AllowedSite(String prefix, Date expireDate, String comment) {
		this.prefix = prefix.trim();
		this.expireDate = expireDate.getTime();
		this.comment = (comment == null)? "" : comment;
	}
	
	/**
	 * Returns a new Date on each call, so callers cannot change the stored time.
	 */
	public final Date getExpireDate() {
		return new Date(this.expireDate);
	}

}

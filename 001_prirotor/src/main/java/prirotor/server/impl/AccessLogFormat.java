package prirotor.server.impl;

/**
 * How an {@link AccessLog} file is kept: one plain file, or a file rolled over every month.
 */
public enum AccessLogFormat {
	PLAIN,
	ROLLING,
	/**
	 * AccessLog treats this like ROLLING, because only PLAIN selects the plain file.
	 */
	DEFAULT
}

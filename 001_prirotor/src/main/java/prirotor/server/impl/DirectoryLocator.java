/*
 * Finds a directory from a setting named envName, looked up in the environment, then in system
 * properties, then in servlet init parameters. When none is found it falls back to the user home
 * plus the added path parts, and getDirectory creates and checks the result.
 */
package prirotor.server.impl;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.ServletContext;

import org.apache.commons.lang3.SystemUtils;

public final class DirectoryLocator {

	private final String envName;
	/**
	 * Path parts appended to the user's home directory when no setting is found
	 */
	private List<String> pathParts = new ArrayList<String>();

	public DirectoryLocator(String envName) {
		this.envName = envName;
	}

	public final synchronized void addPathPart(String part) {
		pathParts.add(part);
	}

	/**
	 * Sharing this lock with addPathPart keeps the path parts from changing while the directory is
	 * built.
	 */
	public final synchronized File getDirectory(ServletContext context) throws IOException {
		String dir = lookupSetting(context);
		File result;

		result = toDirectory(dir);

		result.mkdirs();
		ServerUtil.checkReadWritable(result);

		return result;
	}

	private synchronized File toDirectory(String given) {
		if (given != null) {
			return new File(given);
		}

		File home = SystemUtils.getUserHome();
		// Parts are appended in insertion order, so parts a then b give home/a/b.
		for (String pathPart : pathParts) {
			home = new File(home, pathPart);
		}
		return home;
	}

	/**
	 * Checks the environment, the system properties and the context init parameters, in that order
	 */
	private synchronized String lookupSetting(ServletContext context) {
		String result = StringUtil.nullIfEmpty(System.getenv(envName));
		if (result != null) {
			return result;
		}

		result = StringUtil.nullIfEmpty(System.getProperty(envName));
		if (result != null) {
			return result;
		}

		return StringUtil.nullIfEmpty(context.getInitParameter(envName));
	}
}

package prirotor.server.impl;

import java.io.File;
import java.io.FilenameFilter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

import org.apache.log4j.Logger;

/**
 * This class loads all the plug-ins.
 *
 */
public final class PluginClassLoader extends URLClassLoader
{
	/** Log. */
	private final static Logger LOG = Logger.getLogger("prirotor.server.PriroTorServerClassLoader");

	/**
	 * Initializes a new instance of this class.
	 *
	 * @param rootFolder The root folder of the server.
	 */
	public PluginClassLoader(File rootFolder)
	{
		// Parent is this class's loader, so classes it can see win over plug-in copies.
		super(buildClassPath(rootFolder), PluginClassLoader.class.getClassLoader());
	}

	/**
	 * Builds class path for plug-ins.
	 *
	 * @param rootFolder The root folder of the server.
	 */
	private static URL[] buildClassPath(File rootFolder)
	{
		// Create array of all jars.

		/** Folder that contains class files. */
		final File classes = new File(rootFolder, "classes");

		/** Array of all jar files in lib folder. */
		final File lib = new File(rootFolder, "lib");
		File[] files = lib.listFiles(new FilenameFilter()
		{
			@Override
			public final boolean accept(File dir, String name)
			{
				return name.endsWith(".jar");
			}
		});

		// Create null-safe array.
		if (files == null)
		{
			// listFiles returns null when "lib" is missing, leaving just the classes folder.
			files = new File[0];
		}

		// The classes folder comes first, followed by the jar files.
		URL[] urls = new URL[1 + files.length];
		try
		{
			urls[0] = classes.toURI().toURL();
			int i = 1;
			for (File file : files)
			{
				urls[i] = file.toURI().toURL();
				++i;
			}
			return urls;
		}
		catch (MalformedURLException e)
		{
			LOG.error("Failed to create class loader for plugins.", e);
			// Any bad URL drops the whole class path, not only the failing entry.
			return new URL[0];
		}
	}

	/**
	 * Loads the class with the specified name.
	 *
	 * @param name The name of the class to load.
	 */
	@Override
	public final Class<?> loadClass(String name) throws ClassNotFoundException
	{
		LOG.trace("Loading " + name);

		return super.loadClass(name);
	}
}

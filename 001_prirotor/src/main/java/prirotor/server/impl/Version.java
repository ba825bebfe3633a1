package prirotor.server.impl;

/**
 * A release version: major, minor and patch numbers and the build it comes from.
 */
public final class Version
{
	public final int major;
	public final int minor;
	public final int patch;
	public final String build;

	public Version(final int major, final int minor, final int patch, final String build)
	{
		this.major = major;
		this.minor = minor;
		this.patch = patch;
		this.build = build;
	}

	@Override
	public String toString()
	{
		// For example major 2, minor 4, patch 9 and build "b1" print as "2.4.9 (b1)"; a null build
		// prints as "null".
		return major + "." + minor + "." + patch + " (" + build + ")";
	}
}

package prirotor.server.impl;

import java.util.Comparator;

/**
 * Raw comparator: the casts throw if anything but ModuleHolder is passed in. The window argument
 * is ignored.
 */
final class ModuleNameComparator implements Comparator
{
	ModuleNameComparator(final ModuleAdminWindow moduleAdminWindow)
	{}

	@Override
	public final int compare(final Object o11, final Object o2)
	{
		final ModuleHolder o1 = (ModuleHolder)o11;
		final ModuleHolder moduleHolder = (ModuleHolder)o2;
		return o1.getDisplayName().compareTo(moduleHolder.getDisplayName());
	}
}

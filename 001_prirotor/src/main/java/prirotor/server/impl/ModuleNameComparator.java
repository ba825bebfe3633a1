/*
 * Orders ModuleHolder objects by display name using String.compareTo, which is case-sensitive, so
 * "Zeta" sorts before "alpha".
 */
package prirotor.server.impl;

import java.util.Comparator;

final class ModuleNameComparator implements Comparator
{
	ModuleNameComparator(final ModuleAdminWindow moduleAdminWindow)
	{}

	@Override
	public final int compare(final Object obj1, final Object obj2)
	{
		final ModuleHolder holder1 = (ModuleHolder)obj1;
		final ModuleHolder holder2 = (ModuleHolder)obj2;
		return holder1.getDisplayName().compareTo(holder2.getDisplayName());
	}
}

/*
 * Opens a named dataset from the given database by calling getDataset with true as its second
 * argument; the result may be null.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.GeoDatabase;
import prirotor.GeoDataset;

public final class GeoDatasetResolver
  implements DatasetOpener
{
	@Override
	@Nullable
	public final GeoDataset openDataset (@NonNull GeoDatabase database, @NonNull String name)
	{
		return database.getDataset (name, true);
	}

}

/*
 * Caches one configured dynamic data source per caller-supplied key and creates it on first
 * request. Creation looks up the dataset configuration and loads the data source class through the
 * service's class loader. It then opens the geo database at the given path just long enough to
 * read the dataset's factors and class objects, configures the source, and stores the entry.
 * Failures are logged and rethrown as plain exceptions, and nothing is cached for them.
 */
package prirotor.server.impl;

import java.util.HashMap;
import java.util.Properties;

import org.apache.log4j.Logger;

import prirotor.ClassObject;
import prirotor.GeoDatabase;
import prirotor.GeoDataset;
import prirotor.SharedResources;
import prirotor.server.vectormodule.dynamic.DynamicDataSource;

public final class DynamicSourceCache {
	private static final Logger logger = Logger.getLogger("prirotor.server.vectormodule.dynamic.DynamicDataSources");
	/**
	 * Entries are keyed by the caller's key, not by database and dataset name, so one dataset
	 * under two keys gets two entries.
	 */
	final HashMap<String, DynamicSourceEntry> sources = new HashMap<>();
	private final VectorService context;

	public DynamicSourceCache(VectorService context) {
		this.context = context;
	}

	/**
	 * The lookup and the creation both run under this lock, so concurrent callers with one key
	 * create a single entry, but a slow creation blocks every other lookup.
	 */
	synchronized DynamicSourceEntry getOrCreate(DatabaseInfo database, String dataset, String tablesPath, String key, SharedResources sharedResources) throws Exception {
		DynamicSourceEntry bundle = sources.get(key);

		if (bundle == null) return createSource(database, dataset, tablesPath, key, sharedResources);

		return bundle;
	}

	private DynamicSourceEntry createSource(DatabaseInfo db, String dataset, String path, String key, SharedResources sharedResources) throws Exception {
		Properties properties;
		GeoDatabase database = null;
		DatasetConfig datasetConfig;
		DynamicDataSource dataSource;

		datasetConfig = db.getDataset(dataset);
		if (datasetConfig == null || datasetConfig.dataSourceClass == null) {
			logger.warn("Dataset configuration invalid, dynamicDataSource missing for dynamic dataset " + db.name + "." + dataset);
			throw new Exception("Dataset configuration invalid.");
		}
		try {
			// newInstance needs an accessible no-argument constructor. Any loading, instantiation
			// or cast failure becomes a generic exception, and its cause is kept only in the log.
			Class<?> classLoad = context.classLoader.loadClass(datasetConfig.dataSourceClass);
			dataSource = (DynamicDataSource) classLoad.newInstance();
		} catch (Exception e) {
			logger.warn("Dataset configuration invalid, failed to create dynamic data source for " + db.name + "." + dataset + ".", e);
			throw new Exception("Dynamic dataset configuration invalid");
		}

		try {
			properties = datasetConfig.properties;
			database = GeoDatabase.create(path, null, null, sharedResources);
			GeoDataset d = database.getDataset(dataset, true);

			DynamicSourceEntry bundle = new DynamicSourceEntry();
			bundle.dataSource = dataSource;
			// Only the axis-0 factor is kept in the entry. The axis-1 factor is only handed to
			// config.
			bundle.factor = d.getFactor(0);
			bundle.classes = new ClassObject[d.nClasses()];

			bundle.info = d.classObjectByName("DatasetInfoItem");
			for (int i = 0; i < bundle.classes.length; i++) bundle.classes[i] = d.classObjectByIndex(i);

			// Each axis is passed its own factor.
			dataSource.config(db.name, dataset, properties, new double[] {bundle.factor, d.getFactor(1)});

			// The entry is stored only after config succeeds, so a failing source is retried on
			// the next call.
			sources.put(key, bundle);
			return bundle;
		} catch (Exception e) {
			logger.warn("Failed to configure dynamic data source for " + db.name + "." + dataset + " (" + e.getMessage() + ")");
			throw new Exception("Dynamic dataset configuration invalid: " + e.getMessage());
		} finally {
			// The database is closed in every case. The entry keeps only objects read from it, not
			// the database itself.
			if (database != null) database.close();
		}
	}
}

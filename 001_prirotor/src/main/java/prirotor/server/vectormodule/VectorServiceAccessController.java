package prirotor.server.vectormodule;

import java.util.Properties;

/**
 * Plug-in interface of a customer's access controller for the vector data service, which decides
 * whether a database, a dataset or a tile may be read. The class is named in the module
 * configuration (AccessController class="...") and created through its public no-argument
 * constructor. Each check returns 1 to allow; any other value refuses.
 */
public interface VectorServiceAccessController {
	/**
	 * Configures the controller from the arguments of its configuration node.
	 */
	public void config(Properties properties) throws Exception;

	/**
	 * Returns 1 to allow reading the layer's tile at this lod and extent; any other value refuses.
	 */
	public int readTile(int tileSource, String dataset, String layer, int lod,
			double minX, double minY, double maxX, double maxY);

	public int openDataset(int tileSource, String dataset, String database);

	/**
	 * Returns 1 to open the database; any other value refuses.
	 */
	public int openDatabase(int tileSource, long checksum, String database);
}

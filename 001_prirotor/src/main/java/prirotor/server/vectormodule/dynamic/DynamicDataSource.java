package prirotor.server.vectormodule.dynamic;

import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import prirotor.WritableDataObject;

/**
 * Plug-in interface of a customer's source of dynamic data for a vector dataset (DatasetDynamic).
 * The class is named by the dataset's dynamicDataSource value and created through its public
 * no-argument constructor, once per database and dataset.
 */
public interface DynamicDataSource {
	/**
	 * Configures the source.
	 *
	 * @param database the name of the database
	 * @param dataset the name of the dataset
	 * @param properties the arguments of the dataset's configuration
	 * @param factors the coordinate factors of the dataset, x then y
	 */
	public void config(String database, String dataset, Properties properties, double[] factors) throws Exception;

	/**
	 * Adds the rows of a request, each class's rows to the object of its class index.
	 *
	 * @return the extent of the rows added: minimum x, maximum x, minimum y, maximum y
	 */
	public int[] addData(HttpServletRequest request, WritableDataObject[] objects) throws Exception;
}

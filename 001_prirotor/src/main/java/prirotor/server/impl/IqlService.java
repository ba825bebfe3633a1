package prirotor.server.impl;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.locationtech.jts.geom.Geometry;

import prirotor.misc.ConfigNode;

/**
 * The query service behind the geo-analytics api routes: parses a query into an operation request
 * (with its datasets), runs the operation, narrows the result to the selected columns and writes
 * the result tables as text.
 * <p>
 * The result is written as: the number of tables; for each table its name (as a length-prefixed
 * text), its row count and the table itself (header line {@code name:TYPE} separated by tabs, then
 * one line a row); then the script mode and the number of scripts, and each script as a
 * length-prefixed text.
 */
public final class IqlService
{
	public static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.IqlService");

	/** The protocol versions of the clients served, oldest first; the last is this server's. */
	private static final String[] protocolVersions = { "1.0", "1.1", "1.2", "1.3" };

	/** The kind of client the module serves (module setting "client"), for scripts and capabilities. */
	public static OperationRequest.Client client = OperationRequest.Client.QLIK;

	public final DataSourceConfig datasetRegistry;
	public final OperationFactory operationRunner;
	public final DataSourceCatalog dataSourceProvider;
	public final RequestParser requestParser;
	/** Resolves service names to the addresses they are published under. */
	public final NameResolver resolver;

	/**
	 * @param config the module configuration: "client" (QLIK or OTHER), "defaultRowLimit" (rows
	 *        a dataset of a route operation may have for a key without the licensed limit) and
	 *        "licensedRowLimit" (rows of any dataset, unless the key has no limit)
	 */
	public IqlService(ConfigNode config, AccessChecker checker, NameResolver resolver)
	{
		this.resolver = resolver;
		// This field is static, so the module constructed last sets it for everyone. The value is
		// trimmed and upper-cased, so "qlik " works, but any unknown name makes valueOf throw
		// IllegalArgumentException.
		client = OperationRequest.Client.valueOf(config.getValue("client", "QLIK").trim().toUpperCase(Locale.US));
		final int defaultLimit = config.getValue("defaultRowLimit", 1000);
		final int licensedLimit = config.getValue("licensedRowLimit", 100000);
		// Order matters here: the registry comes before the runner and the catalog, and the parser
		// needs the catalog.
		datasetRegistry = new DataSourceConfig(config);
		operationRunner = new OperationFactory(checker, datasetRegistry, defaultLimit, licensedLimit);
		dataSourceProvider = new DataSourceCatalog(checker, datasetRegistry, licensedLimit);
		requestParser = new RequestParser(dataSourceProvider);
	}

	/**
	 * Refuses a client that speaks a protocol version this server does not know. A client that
	 * names no version gets the newest.
	 */
	public static void checkProtocolVersion(String version) throws InvalidParameterException
	{
		// A null or empty version is accepted as it stands.
		if (version == null || version.isEmpty())
			return;
		for (String known : protocolVersions) {
			// The version is trimmed before the comparison, so " 1.2 " is accepted.
			if (known.equals(version.trim()))
				return;
		}
		throw new InvalidParameterException("Unsupported protocol version " + version + ". This server supports the versions "
				+ StringUtil.join(protocolVersions, ", ") + ".");
	}

	/**
	 * Rough size in bytes of the tables a request or a result holds, for the memory log.
	 */
	public static long estimateSize(Object o)
	{
		final List<DataSet> dataSets = new ArrayList<>();
		// Any other kind of object counts as 0 bytes.
		if (o instanceof OperationRequest) {
			dataSets.addAll(((OperationRequest) o).getDataSets().values());
		} else if (o instanceof OperationResult) {
			dataSets.addAll(((OperationResult) o).dataSets);
			dataSets.addAll(((OperationResult) o).extraDataSets);
		} else if (o instanceof DataSet) {
			dataSets.add((DataSet) o);
		}
		long size = 0;
		for (DataSet ds : dataSets) {
			if (ds == null)
				continue;
			for (int col = 0; col < ds.data.length; col++) {
				for (Object value : (Object[]) ds.data[col]) {
					// Every cell, including a null one, costs 8 bytes for its reference. "abc"
					// adds 40 + 6, giving 54 bytes in all.
					size += 8;
					if (value instanceof String) {
						size += 40 + 2 * ((String) value).length();
					} else if (value instanceof Geometry) {
						size += 80 + 40 * ((Geometry) value).getNumPoints();
					} else if (value != null) {
						size += 16;
					}
				}
			}
		}
		return size;
	}

	/**
	 * Evaluates a query without running its operation: the datasets are read (location datasets
	 * only as far as their columns), and the empty result of the operation, with the scripts it
	 * hands the client, is written with the table headers only.
	 */
	public final void processQuery(InputStream in, OutputStream out, RequestContext context) throws StatusException, IOException
	{
		final OperationRequest request;
		try {
			request = requestParser.parse(in, context, true);
		} catch (InvalidQueryException e) {
			// A query that cannot be understood is answered as a bad parameter, with status 400.
			throw new InvalidParameterException("Failed to process query: " + e.getMessage(), e);
		}
		OperationResult result = operationRunner.create(request, context).executeEmpty();
		// A null result becomes an empty result, so the counts and script mode are still written.
		if (result == null)
			result = new OperationResult();
		writeResult(postProcess(result, request), request, out, true, context.version);
	}

	/**
	 * Narrows the result tables to the columns of the request's SELECT and gives them their
	 * aliases. A table none of whose columns is selected is left out; without a SELECT the tables
	 * pass unchanged.
	 */
	public final OperationResult postProcess(OperationResult result, OperationRequest request) throws StatusException
	{
		final ColumnFilter filter = request.resource;
		// Without a filter, or with ignoreUnlisted set, the tables pass unchanged.
		if (filter == null || filter.ignoreUnlisted)
			return result;
		final List<DataSet> selected = new ArrayList<>();
		for (DataSet dataSet : result.dataSets)
			selected.addAll(OperationFactory.forDataSetPassThrough(dataSet, filter).execute().dataSets);
		final OperationResult processed = OperationFactory.forDataSets(selected, filter).execute();
		// Extra tables, scripts and script mode are carried over without any filtering.
		processed.extraDataSets.addAll(result.extraDataSets);
		processed.scripts.addAll(result.scripts);
		processed.scriptMode = result.scriptMode;
		return processed;
	}

	/**
	 * Writes the result tables (see the class description) in the format of the client's
	 * protocol version.
	 *
	 * @param headersOnly write the table headers without rows
	 */
	public final void writeResult(OperationResult result, OperationRequest request, OutputStream out, boolean headersOnly, String version) throws IOException
	{
		// No auto-flush here. The stream is flushed at the end but never closed, so the caller's
		// stream stays open.
		final PrintStream ps = new PrintStream(out, false, "UTF-8");
		// The output order is dataSets first, then extraDataSets, and the table count covers both.
		final List<DataSet> tables = new ArrayList<>(result.dataSets);
		tables.addAll(result.extraDataSets);
		ps.print(tables.size());
		for (DataSet table : tables) {
			TextExporter.writeStringValue(table.datasetName, ps);
			TextExporter.writeNewline(ps);
			// The row count is 0 when only headers are written or when the table has no columns.
			ps.print(headersOnly || table.columnNames.length == 0 ? 0 : table.getRowCount());
			TextExporter.writeNewline(ps);
			if (headersOnly)
				TextExporter.writeDataSet(table, ps);
			else
				TextExporter.writeDataSetWithVersion(table, ps, version);
		}
		// This newline separates the last table from the script mode.
		TextExporter.writeNewline(ps);
		ps.print(result.scriptMode.name());
		TextExporter.writeNewline(ps);
		ps.print(result.scripts.size());
		for (String script : result.scripts)
			TextExporter.writeStringValue(script, ps);
		ps.flush();
	}

	public static String[] getOperationNames()
	{
		return OperationFactory.getCategories();
	}

	public static String[] getDataSourceNames()
	{
		return DataSourceCatalog.getSourceTypeNames();
	}
}

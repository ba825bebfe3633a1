package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The location routes of the geo-analytics module (location/lookupip, location/lookuplocation):
 * their own registry of the geometry and IP lookup services, which the module fills beside the
 * query service's, and the permission checks of the key.
 * <p>
 * A lookupip request body is one item a line: the name of the IP lookup service, the number of
 * addresses, then that many addresses (IPv4 or IPv6). The reply is the table "IPTable" as text
 * (header line {@code name:TYPE} separated by tabs, then one line a row) with the columns IP,
 * IP_Geometry ([longitude,latitude]), CountryIso2, IP_Adm1Code and IP_City; an address that the
 * database does not hold gets no row.
 */
public final class LocationRoutes {
	public static final Logger logger = Logger.getLogger("com.mivalor.geoanalytics.location.IpLookupService");

	/** The services by name; its settings are unused (null). */
	public final DataSourceConfig registry = new DataSourceConfig(null);
	public final AccessChecker config;

	public LocationRoutes(AccessChecker checker) {
		this.config = checker;
	}

	/**
	 * Reads the next count lines.
	 *
	 * @throws StatusException when the request ends before them
	 */
	public static List<String> readLines(LineReader reader, int count) throws IOException, StatusException {
		final List<String> lines = new ArrayList<>();
		// A count of 0 gives an empty list. Lines are kept as read, without trimming.
		for (int i = 0; i < count; i++) {
			final String line = reader.readLine();
			if (line == null)
				throw new StatusException("The request ends after " + i + " of its " + count + " names.");
			lines.add(line);
		}
		return lines;
	}

	/**
	 * Answers a lookupip request (see the class description). The key needs the permission of the
	 * iplookup operation.
	 */
	public final void processIpLookup(InputStream in, OutputStream out, RequestContext context) throws StatusException, IOException {
		final LineReader reader = new LineReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		final String service = reader.readLine();
		if (service == null || service.isEmpty())
			throw new StatusException("The first line must be the name of the IP lookup service you want to use.");

		config.checkAccess("iplookup", context, true);

		final int count;
		try {
			// A missing line becomes "null" through String.valueOf, so it fails like any other
			// non-number.
			count = Integer.parseInt(String.valueOf(reader.readLine()).trim());
		} catch (NumberFormatException e) {
			throw new StatusException("The second line must be the number of addresses in the request.");
		}
		// A count of 0 is allowed and looks up no addresses.
		if (count < 0)
			throw new StatusException("The second line must be the number of addresses in the request.");
		// The addresses are read before the service is looked up, so a short body is reported
		// before an unknown service name.
		final List<String> addresses = readLines(reader, count);

		final LocationLookupService lookup = registry.ipLookupServices.get(service);
		if (lookup == null)
			throw new StatusException("Unknown IP lookup service '" + service + "'");

		final List<IpLookupResult> results = lookup.lookup(addresses.toArray(new String[addresses.size()]));
		if (logger.isDebugEnabled())
			logger.debug("Located " + results.size() + " of " + count + " addresses with " + service);
		TextExporter.writeDataSetWithVersion(IpLookupOperation.buildTable(results, "IP", "IP"),
				new PrintStream(out, false, "UTF8"), context.version);
	}
}

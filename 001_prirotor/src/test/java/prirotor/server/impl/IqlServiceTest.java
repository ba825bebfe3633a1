/*
 * Builds one IqlService from a configuration with a row limit of 3 and the stub KeyPermissions,
 * then drives it with query text. The query text is parsed into an OperationRequest, run through
 * operationRunner, passed to postProcess, and writeResult puts it into a byte buffer, which the
 * tests split into lines. The service and context are static and set up once before all tests, so
 * every test shares them. One test exercises Cluster directly, without the service.
 */
package prirotor.server.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalor.geoanalytics.datasource.DataSet;
import com.mivalor.geoanalytics.operations.OperationRequest;
import com.mivalor.geoanalytics.operations.OperationResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.Point;

/**
 * The query service as the geo-analytics module builds it: the query language, datasets read from
 * INLINE data and CSV files, operations run on them and the result tables written for the client.
 */
class IqlServiceTest
{
	/** Two shops and a store, tab separated, geometry as [lon,lat]. */
	private static final String SHOPS = "Shops INLINE(geometryType='POINT', tableFields='ShopId,Pos') {ShopId\tPos\n"
			+ "s1\t[13.0,55.0]\ns2\t[13.5,55.0]}\n";
	/**
	 * The single store lies 0.01 degrees east of shop s1 and 0.49 degrees west of s2, so Closest
	 * must pair it with s1.
	 */
	private static final String STORES = "Stores INLINE(tableFields='StoreId,Pos') {StoreId\tPos\nx\t[13.01,55.0]}\n";

	/**
	 * One temporary folder is shared by all tests; clusterOnCsvFile writes stores.csv into it and
	 * reads it back through a file URL.
	 */
	@TempDir
	static File dir;

	private static IqlService service;
	/**
	 * The same context goes into parsing, running and writing; execute passes its version field on
	 * to writeResult.
	 */
	private static final RequestContext context = new RequestContext("key", "geoanalytics", null, "127.0.0.1", "1.3", false);

	/**
	 * The permissions of the test key, by the names the access module checks:
	 * geoanalytics:operations:geometrics and geoanalytics:datasets:inline and :file, file URLs
	 * allowed, no route or geometry services.
	 */
	private static final class KeyPermissions implements AccessChecker
	{
		/**
		 * checkAccess lowercases the operation name before looking it up, so "Closest" matches
		 * "closest"; Dissolve is not in the set.
		 */
		private final Set<String> operations = new HashSet<>(Arrays.asList("closest", "cluster", "load", "within"));
		/**
		 * checkWrite also lowercases the name: DATABASE becomes "database", which is not listed,
		 * so the DATABASE dataset in refusedRequestsCarryTheirStatus is refused with this message.
		 */
		private final Set<String> datasets = new HashSet<>(Arrays.asList("inline", "csv", "geofile"));

		@Override
		public boolean checkAccess(String operation, RequestContext ctx, boolean throwOnMissing) throws StatusException
		{
			if (operations.contains(operation.toLowerCase()))
				return true;
			// When throwOnMissing is false, an unknown operation gives false rather than an
			// exception.
			if (throwOnMissing)
				throw new OperationFailedException("You are not allowed to use the " + operation + " operation: denied");
			return false;
		}

		@Override
		public boolean checkWrite(String datasetType, RequestContext ctx, boolean throwOnMissing) throws DataSourceException
		{
			if (datasets.contains(datasetType.toLowerCase()))
				return true;
			if (throwOnMissing)
				throw new DataSourceException("You are not allowed to use the " + datasetType + " dataset type: denied");
			return false;
		}

		@Override
		public boolean checkDelete(String service, RequestContext ctx, boolean throwOnMissing) throws StatusException
		{
			// Throws whatever throwOnMissing says, so any call to it fails.
			throw new DataSourceException("You are not allowed to use the " + service + " geometry service");
		}

		@Override
		public boolean checkAdmin(String service, RequestContext ctx, boolean throwOnMissing)
		{
			return false;
		}

		@Override
		public boolean isValid(RequestContext ctx)
		{
			return false;
		}

		@Override
		public boolean isValidFor(RequestContext ctx, boolean throwOnMissing)
		{
			return false;
		}

		@Override
		public boolean checkUser(String url, RequestContext ctx)
		{
			// Accepts every URL, which lets the CSV dataset read its file: URL.
			return true;
		}

		@Override
		public void recordUsage(String operation, RequestContext ctx, int usage)
		{
		}
	}

	@BeforeAll
	static void build()
	{
		final ConfigElement config = new ConfigElement("GeoAnalyticsModule");
		// Three rows is the limit: the four-row INLINE dataset in refusedRequestsCarryTheirStatus
		// fails to parse, while SHOPS, with two rows, passes.
		config.putValue("licensedRowLimit", "3");
		service = new IqlService(config, new KeyPermissions(), null);
	}

	private static OperationRequest parse(String query) throws Exception
	{
		return service.requestParser.parse(new ByteArrayInputStream(query.getBytes(StandardCharsets.UTF_8)), context, false);
	}

	/** Runs the query as api/execute does and gives the text written to the client. */
	private static String execute(String query) throws Exception
	{
		final OperationRequest request = parse(query);
		// The result is post-processed before it is written; this is the order execute follows
		// throughout.
		final OperationResult result = service.operationRunner.create(request, context).execute();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		service.writeResult(service.postProcess(result, request), request, out, false, context.version);
		return out.toString("UTF-8");
	}

	@Test
	void queryNamesOperationParametersSelectionAndDatasets() throws Exception
	{
		// The doubled quote in 'it''s' stands for one quote. The distance 500 is kept as the
		// string "500". The second SELECT becomes subRequests.get(0).
		final OperationRequest request = parse("SELECT [Shops_ShopId] AS Shop, Distance FROM Closest(dataset1='Shops', note='it''s', distance=500)\n"
				+ "SELECT ShopId, Pos FROM " + SHOPS);

		assertEquals("Closest", request.name);
		assertEquals("it's", request.parameters.get("note"));
		assertEquals("500", request.parameters.get("distance"));
		assertEquals("Shop", request.resource.getColumnAlias("Shops_ShopId"));
		assertEquals(Arrays.asList("Shops_ShopId", "Distance"), request.resource.getColumnNames());
		final DataSet shops = request.getDataSets().get("Shops");
		// The index values come from the first table field, ShopId.
		assertEquals(Arrays.asList("s1", "s2"), Arrays.asList(shops.getIndexValues()));
		assertEquals(DataSet.FieldType.POINT, shops.getColumnType("Pos"));
		assertEquals("Shops", request.subRequests.get(0).name);
		assertEquals(Arrays.asList("ShopId", "Pos"), request.subRequests.get(0).getColumnNames());
	}

	@Test
	void syntaxErrorsAreReportedWithHints()
	{
		// Two parameters without a comma between them must fail with a hint about commas, not a
		// generic error.
		final String comma = assertThrows(ParseErrorException.class, () -> parse("Load(dataset='a' x='1')")).getMessage();
		assertTrue(comma.contains("Please check your commas"), comma);
		final String reserved = assertThrows(ParseErrorException.class, () -> parse("SELECT Store, from Name FROM Load(dataset='a')")).getMessage();
		assertTrue(reserved.contains("'from' is a reserved word"), reserved);
	}

	@Test
	void closestBirdDistanceOnInlineDatasets() throws Exception
	{
		final String[] lines = execute("SELECT StoreId, ShopId, Stores_Shops_Distance AS Meters FROM "
				+ "Closest(dataset1='Stores', dataset2='Shops', distance=5000)\n" + STORES + SHOPS).split("\n");

		assertEquals("1", lines[0]);
		assertEquals("StoreId:STRING\tShopId:STRING\tMeters:NUMBER", lines[4]);
		final String[] row = lines[5].split("\t");
		// The column alias Meters replaces Stores_Shops_Distance in the header. Worked example:
		// 0.01 degrees × 111.3 km × cos 55° ≈ 638 m.
		assertEquals(Arrays.asList("x", "s1"), Arrays.asList(row[0], row[1]));
		// 0.01 degrees of longitude at latitude 55 are about 640 m
		assertEquals(640, Double.parseDouble(row[2]), 10);
	}

	@Test
	void clusterOnCsvFile() throws Exception
	{
		final File csv = new File(dir, "stores.csv");
		// Stores a and b are 0.001 degrees of longitude apart, about 64 m at 55 N, which is within
		// the 1000 m distance. Store c is a whole degree away. That gives one cluster of 2 points
		// and one of 1.
		Files.write(csv.toPath(), ("id;lat;lon\na;55.0;13.0\nb;55.0;13.001\nc;56.0;14.0\n").getBytes(StandardCharsets.UTF_8));
		final String text = execute("SELECT Clusters_ClusterID, Clusters_PointCount FROM Cluster(points='Stores', distance=1000, requestTable='Clusters') "
				+ "Stores CSV(url='" + csv.toURI() + "', keyField='id', geometryField='lat,lon', geometryType='POINTLATLON', fieldSeparator='SEMICOLON')");
		final List<String> lines = Arrays.asList(text.split("\n"));

		assertEquals("Clusters_ClusterID:STRING\tClusters_PointCount:INT", lines.get(4));
		// The point counts are sorted so the check does not depend on the order in which the
		// clusters are written.
		assertEquals(Arrays.asList("1", "2"), Arrays.asList(lines.get(5).split("\t")[1], lines.get(6).split("\t")[1]).stream().sorted().collect(java.util.stream.Collectors.toList()));
	}

	@Test
	void pointTakenByANearerClusterMovesTheCentresOfBoth()
	{
		final GeometryFactory f = new GeometryFactory();
		final Point[] points = { f.createPoint(new Coordinate(0.5, 0.5)),
				f.createPoint(new Coordinate(1.9, 0.5)), f.createPoint(new Coordinate(2.2, 0.5)) };
		final HashMap<String, Cluster> cells = new HashMap<>();
		final Cluster a = new Cluster(0, 0), b = new Cluster(2, 0);
		cells.put(Cluster.cellKey(0, 0), a);
		cells.put(Cluster.cellKey(2, 0), b);
		// Point 0 (x 0.5) and point 1 (x 1.9) start in a, and point 2 (x 2.2) starts in b; the
		// sums are kept by hand, as the centroids are computed from them.
		for (final int i : new int[] { 0, 1, 2 }) {
			final Cluster c = i < 2 ? a : b;
			c.pointIndices.add(i);
			c.sumX += points[i].getX();
			c.sumY += points[i].getY();
		}
		// a's centroid x is (0.5+1.9)/2 = 1.2, so point 1 lies 0.7 from it but only 0.3 from b's
		// centroid at 2.2.
		a.absorbPoints(cells, points, 1, 1);

		// Point 1 is appended to b after b's own point 2. The sums of both clusters follow the
		// move: a keeps 0.5/1 = 0.5, and b gets (2.2+1.9)/2 = 2.05.
		assertEquals(Arrays.asList(2, 1), b.pointIndices);
		assertEquals(0.5, a.centroid().x, 1e-9);
		assertEquals(2.05, b.centroid().x, 1e-9);
	}

	@Test
	void evaluateWritesTheResultHeadersOnly() throws Exception
	{
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		service.processQuery(new ByteArrayInputStream(("SELECT StoreId, ShopId FROM Closest(dataset1='Stores', dataset2='Shops', distance=5000) "
				+ STORES + SHOPS).getBytes(StandardCharsets.UTF_8)), out, context);

		// processQuery writes the same leading lines as execute, up to the column line, then two
		// closing lines and no data rows.
		assertEquals(Arrays.asList("1", "19", "ClosestAssociations", "0", "StoreId:STRING\tShopId:STRING", "NONE", "0"), Arrays.asList(out.toString("UTF-8").split("\n")));
	}

	@Test
	void refusedRequestsCarryTheirStatus() throws Exception
	{
		// The status code travels on the exception. A missing parameter is reported by name when
		// the request is run, whereas a disallowed dataset type or an oversized INLINE dataset
		// already fails at parse time.
		assertEquals(570, assertThrows(StatusException.class, () -> execute("Dissolve(dissolveDef='Shops') " + SHOPS)).getStatusCode());
		assertTrue(assertThrows(StatusException.class, () -> execute("Closest(dataset1='Shops') " + SHOPS)).getMessage().contains("Missing parameter 'distance'"));
		final String denied = assertThrows(ParseErrorException.class, () -> parse("Load(dataset='d') d DATABASE(url='jdbc:derby:memory:x')")).getMessage();
		assertTrue(denied.contains("not allowed to use the DATABASE dataset type"), denied);
		final String tooBig = assertThrows(ParseErrorException.class, () -> parse("Load(dataset='d') d INLINE {k\tPos\n1\t[0,0]\n2\t[0,0]\n3\t[0,0]\n4\t[0,0]}")).getMessage();
		assertTrue(tooBig.contains("higher than maximum size"), tooBig);
	}
}

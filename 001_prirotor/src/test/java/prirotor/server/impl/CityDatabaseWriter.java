package prirotor.server.impl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes a small IP lookup database in the MaxMind DB format (a GeoIP2-City database of IPv4
 * networks, 24-bit records), as the geoip2 reader reads it: the search tree, 16 zero bytes, the
 * data section and the metadata. Values are strings, doubles, Integer (uint16), Long (uint32),
 * BigInteger (uint64, below 256), maps and arrays, each shorter than 29 (its size fits the control
 * byte).
 */
final class CityDatabaseWriter
{
	/**
	 * Each node holds two records: -1 is empty, -2 - offset points at data, and 0 or more is a
	 * node index.
	 */
	private final List<int[]> nodes = new ArrayList<>();
	private final ByteArrayOutputStream data = new ByteArrayOutputStream();

	CityDatabaseWriter()
	{
		// Node 0 is the root of the search tree.
		nodes.add(new int[] { -1, -1 });
	}

	/** A city record: {city, country, location, subdivisions}. */
	static Map<String, Object> city(String city, String countryIso, String country, String subdivisionIso, double lat, double lon)
	{
		final Map<String, Object> record = new LinkedHashMap<>();
		record.put("city", map("names", map("en", city)));
		record.put("country", map("iso_code", countryIso, "names", map("en", country)));
		record.put("location", map("latitude", lat, "longitude", lon));
		record.put("subdivisions", Arrays.asList(map("iso_code", subdivisionIso)));
		return record;
	}

	static Map<String, Object> map(Object... keysAndValues)
	{
		final Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2)
			m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	/** Points the network (an IPv4 address and its prefix length) at the record. */
	CityDatabaseWriter add(String network, int prefix, Map<String, Object> record) throws Exception
	{
		final byte[] ip = InetAddress.getByName(network).getAddress();
		// The offset is taken before encoding. Each add encodes its record again, even one added
		// before.
		final int offset = data.size();
		encode(data, record);
		int node = 0;
		// Bits are walked from the most significant, one level each, and the record of the last
		// prefix bit gets the data.
		for (int bit = 0; bit < prefix; bit++) {
			final int side = (ip[bit / 8] >> (7 - bit % 8)) & 1;
			if (bit == prefix - 1) {
				nodes.get(node)[side] = -2 - offset;
			} else {
				// Networks must not nest: a longer one added under a shorter one would find a data
				// record here instead of a node.
				if (nodes.get(node)[side] == -1) {
					nodes.add(new int[] { -1, -1 });
					nodes.get(node)[side] = nodes.size() - 1;
				}
				node = nodes.get(node)[side];
			}
		}
		return this;
	}

	void write(File file) throws Exception
	{
		final int count = nodes.size();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (final int[] node : nodes) {
			for (final int record : node) {
				// empty: the node count; data: past the nodes and the 16 zero bytes
				final int value = record == -1 ? count : record < -1 ? count + 16 + (-2 - record) : record;
				// Each write keeps only the low 8 bits, so every value must stay below 2^24.
				out.write(value >> 16);
				out.write(value >> 8);
				out.write(value);
			}
		}
		out.write(new byte[16]);
		data.writeTo(out);
		// This marker starts the metadata, which ends the file.
		out.write(new byte[] { (byte) 0xAB, (byte) 0xCD, (byte) 0xEF });
		out.write("MaxMind.com".getBytes(StandardCharsets.US_ASCII));
		// node_count is passed as a Long so that it is written as uint32.
		encode(out, map("binary_format_major_version", 2, "binary_format_minor_version", 0, "build_epoch", BigInteger.ONE,
				"database_type", "GeoIP2-City", "description", map("en", "Test cities"), "ip_version", 4,
				"languages", Arrays.asList("en"), "node_count", (long) count, "record_size", 24));
		Files.write(file.toPath(), out.toByteArray());
	}

	private static void encode(ByteArrayOutputStream out, Object value)
	{
		if (value instanceof String) {
			final byte[] text = ((String) value).getBytes(StandardCharsets.UTF_8);
			// The type sits in the top 3 bits and the length in the low 5, so a string of 29 bytes
			// or more would spill into the type.
			out.write(2 << 5 | text.length);
			out.write(text, 0, text.length);
		} else if (value instanceof Double) {
			out.write(3 << 5 | 8);
			final long bits = Double.doubleToLongBits((Double) value);
			for (int shift = 56; shift >= 0; shift -= 8)
				out.write((int) (bits >> shift));
		} else if (value instanceof Integer) {
			// uint16
			out.write(5 << 5 | 2);
			out.write((Integer) value >> 8);
			out.write((Integer) value);
		} else if (value instanceof Long) {
			// uint32
			out.write(6 << 5 | 4);
			for (int shift = 24; shift >= 0; shift -= 8)
				out.write((int) ((Long) value >> shift));
		} else if (value instanceof BigInteger) {
			// uint64, an extended type: 9 - 7
			out.write(1);
			out.write(2);
			out.write(((BigInteger) value).intValue());
		} else if (value instanceof Map) {
			out.write(7 << 5 | ((Map<?, ?>) value).size());
			for (final Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				encode(out, entry.getKey());
				encode(out, entry.getValue());
			}
		} else {
			// an array is an extended type: 11 - 7
			out.write(((List<?>) value).size());
			out.write(4);
			for (final Object item : (List<?>) value)
				encode(out, item);
		}
	}
}

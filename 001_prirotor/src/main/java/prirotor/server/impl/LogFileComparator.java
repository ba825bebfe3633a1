/*
 * Orders log file names so that recognised logs come first, with main before external and, within
 * a type, the plain name before its numbered rotations in ascending order; every other name
 * follows in plain string order.
 */
package prirotor.server.impl;

import com.google.common.collect.ImmutableList;

import java.util.Comparator;

import org.apache.commons.lang3.StringUtils;

public final class LogFileComparator implements Comparator {
	static final class LogName {
		final String name;
		final int number;
		
		public LogName(String name, int number) {
			this.name = name;
			this.number = number;
		}
	}
	
	private static final ImmutableList<String> logTypes = ImmutableList.of("main", "external");
	
	/**
	 * Accepts type.log or type.log.N with N a non-negative integer and returns null for anything
	 * else; StringUtils.split drops empty tokens, so main..log is read like main.log.
	 */
	private static LogName parseLogName(String fileName) {
		String[] parts = StringUtils.split(fileName, ".");
		
		// Make sure we support the format we're expecting.
		if ((parts.length < 2) || (parts.length > 3)) {
			return null;
		}
		if (!logTypes.contains(parts[0]) || !parts[1].equals("log")) {
			return null;
		}
		if (parts.length == 2) {
			return new LogName(parts[0], 0);
		}
		try {
			int number = Integer.parseInt(parts[2]);
			if (number < 0) {
				return null;
			}
			return new LogName(parts[0], number);
		} catch (NumberFormatException ignored) {
			return null;
		}
	}
	
	@Override
	public final int compare(Object o1, Object o2) {
		String f1 = (String)o1;
		String f2 = (String)o2;
		if ((f1 == null) || (f2 == null)) {
			throw new IllegalArgumentException("File names may not be null.");
		}
		if (f1.isEmpty() || f2.isEmpty()) {
			throw new IllegalArgumentException("File names may not be empty.");
		}
		LogName ln1 = parseLogName(f1);
		LogName ln2 = parseLogName(f2);
		if (ln1 == null) {
			if (ln2 != null) {
				return 1;
			}
			return f1.compareTo(f2);
		}
		if (ln2 == null) {
			return -1;
		}
		int val1 = logTypes.indexOf(ln1.name);
		int val2 = logTypes.indexOf(ln2.name);
		int cmp = val1 - val2;
		if (cmp != 0) {
			return cmp;
		}
		return ln1.number - ln2.number;
	}
}

/*
 * Parses LEF text into a LefConfig. Carriage returns are dropped and the first line becomes the
 * header. Each following line that contains ';' becomes a LefEntry, and the first line without
 * one, or an empty line, is kept as the remainder.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public final class LefParser {
	public @NonNull LefConfig result;

	private static String readLine(StringBuffer buffer) {
		if (buffer.length() == 0)
			return "";

		int first = buffer.indexOf("\n");

		String line;

		if (first < 0) {
			line = buffer.toString();
			buffer.setLength(0);
		}
		else {
			line = buffer.substring(0, first);
			buffer.delete(0, first + 1);
		}
		return line;
	}

	/**
	 * Returns false when nothing follows the entries or when LefConfig.isValid fails. result is
	 * replaced on each call and filled even then, with blacklisted set by any entry whose
	 * BLACKLISTED flag is YES.
	 */
	public final boolean parse(@NonNull String data) {
		result = new LefConfig();

		data = data.replaceAll("\r", "").trim();

		StringBuffer buffer = new StringBuffer(data);

		String line = readLine(buffer);

		if (line.length() > 0)
			result.header = line.trim();

		line = readLine(buffer);

		while (line.length() > 0) {
			if (line.indexOf(';') < 0)
				break;

			LefEntry entry = new LefEntry(line);
			if (!StringUtil.isBlank(entry.key)) {
				result.entries.add(entry);
				if (LefUtils.isFlagYes(entry, "BLACKLISTED"))
					result.blacklisted = true;
			}
			line = readLine(buffer);
		}

		result.remainder = line.trim();

		if (StringUtil.isBlank(result.remainder))
			return false;

		if (!result.isValid())
			return false;

		return true;
	}
}

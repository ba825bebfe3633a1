package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * One entry line of a LEF licence: key, value and an optional date range (yyyy-MM-dd), separated
 * by ';'. Missing fields are empty.
 */
public final class LefEntry {
	public final @NonNull String key;
	public final @NonNull String value;
	public final @Nullable String startDate;
	public final @Nullable String endDate;

	public LefEntry(@NonNull String line) {
		// A limit of -1 keeps trailing empty fields. Absent fields become "", so "X;YES" gives
		// empty dates, never null.
		final String[] parts = line.split(";", -1);
		this.key = field(parts, 0);
		this.value = field(parts, 1);
		this.startDate = field(parts, 2);
		this.endDate = field(parts, 3);
	}

	private static @NonNull String field(String[] parts, int index) {
		return index < parts.length ? parts[index].trim() : "";
	}
}

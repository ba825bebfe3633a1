/*
 * Helpers that test LefEntry values and key strings. The flag and number checks match the
 * attribute name case-insensitively, and the date helpers parse yyyy-MM-dd strings and clip an
 * expiration to an entry's date range.
 */
package prirotor.server.impl;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Objects;
import java.util.regex.Pattern;

import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class LefUtils {
	private static final Logger log = Logger.getLogger("prirotor.server.accessmodule.lef.LefUtils");

	private static FastDateFormat dateFormat = FastDateFormat.getInstance("yyyy-MM-dd");

	/**
	 * Matches four groups of four digits, each optionally followed by one space, e.g. "1111 2222
	 * 3333 4444" or "1111222233334444".
	 */
	private static Pattern keyPattern = Pattern.compile("^([0-9]{4} ?){4}$");

	public static final Pattern keyPrefixPattern = Pattern.compile("^([0-9]{4} ?){4}\\s+");

	public static boolean isFlagYes(@Nullable LefEntry entry, @NonNull String attributeName) {
		if (entry == null)
			return false;
		if (entry.key.equalsIgnoreCase(attributeName))
			if (entry.value.equalsIgnoreCase("YES"))
				return true;
		return false;
	}

	/**
	 * Values that don't parse as a base-10 int, including ones beyond the int range, count as not
	 * positive.
	 */
	public static boolean isPositiveNumber(@Nullable LefEntry entry, @NonNull String attributeName) {
		if (entry == null)
			return false;
		if (entry.key.equalsIgnoreCase(attributeName)) {
			try {
				if (Integer.parseInt(entry.value, 10) > 0)
					return true;
			}
			catch (Exception e) {
				// ...intentionally ignored
			}
		}
		return false;
	}

	/**
	 * A malformed date is logged and then treated like a missing one, so in applyDateRange it
	 * lifts that bound rather than rejecting the entry.
	 */
	@Nullable
	public static Date parseDate(@Nullable String value) {
		if (value == null || value.isEmpty())
			return null;
		try {
			return dateFormat.parse(value);
		}
		catch (ParseException e) {
			log.error("Problem with date in LEF file", e);
			return null;
		}
	}

	/**
	 * Returns null before the start date, or once the day after the end date has begun, so the end
	 * date itself stays valid all day. Otherwise it returns the earlier of expiration and the end
	 * date.
	 */
	@Nullable
	public static Date applyDateRange(@NonNull LefEntry entry, @NonNull Date expiration) {
		Date now = new Date();
		Date startDate = parseDate(entry.startDate);
		if (startDate != null && now.before(startDate))
			return null;

		Date endDate = parseDate(entry.endDate);
		if (endDate == null)
			return expiration;

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(endDate);
		calendar.add(Calendar.DAY_OF_YEAR, 1);
		if (now.after(calendar.getTime()))
			return null;

		if (expiration.before(endDate))
			return expiration;
		else
			return endDate;
	}

	public static boolean isKeyFormat(@Nullable String key) {
		if (key != null && keyPattern.matcher(key).matches())
			return true;
		return false;
	}

	/**
	 * Only the exact strings "90" and "50" pass; null fails.
	 */
	public static boolean isValidKeySize(@Nullable String keySize) {
		if (!Objects.equals(keySize, "90") && !Objects.equals(keySize, "50"))
			return false;
		return true;
	}
}

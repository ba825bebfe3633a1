package prirotor.server.impl;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

public final class Iso8601Dates {

    /**
     * Splitting on 'T' or 'Z' leaves the date in part 0 and the time in part 1; an input without
     * 'T' makes parts[1] throw.
     */
    private static final Pattern DATE_SEPARATOR_PATTERN = Pattern.compile("[TZ]");

    /**
     * A long-form UTC date format.
     */
    private static final DateFormat httpDateFormat;
    static {
        httpDateFormat = new SimpleDateFormat("EEEE, yyyy-MM-dd HH:mm:ss z", Locale.US);
        httpDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Shared between calls, so every use must lock it, as maxDate does.
     */
    private static final Calendar utcCalendar = newUtcCalendar();

    /**
     * Returns the current date in the format <code>"YYYYMMDDThhmmZ"</code>.
     *
     * @return the current date in the format <code>"YYYYMMDDThhmmZ"</code>
     */
    public static String formatNow() {
        final Calendar calendar = newUtcCalendar();
        return format(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, // Unlike Date, Calendar's months start with 0
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    private static GregorianCalendar newUtcCalendar() {
        return new GregorianCalendar(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Returns an ISO 8601 date in the format <code>"YYYYMMDDThhmmZ"</code>.
     *
     * @param year the year
     * @param month (1-12)
     * @param day (1-31)
     * @param hours (0-23)
     * @param minutes (0-59)
     * @return an ISO 8601 date string
     */
    private static String format(
            int year, int month, final int day, final int hours, final int minutes) {
        checkArgument(month > 0 && month <= 12, "Illegal range for month.");
        boolean isOK = false;
        if (day > 0) {
            final int daysInMonth;
            switch (month) {
                case 2:
                    boolean isLeapYear;
                    // Gregorian rule: 2000 is a leap year, 1900 is not, and 2024 is.
                    if (year % 400 == 0) {
                        isLeapYear = true;
                    } else if (year % 100 == 0) {
                        isLeapYear = false;
                    } else if (year % 4 == 0) {
                        isLeapYear = true;
                    } else {
                        isLeapYear = false;
                    }
                    daysInMonth = isLeapYear ? 29 : 28;
                    break;

                case 4:
                case 6:
                case 9:
                case 11:
                    daysInMonth = 30;
                    break;

                default:
                    daysInMonth = 31;
            }
            isOK = day <= daysInMonth;
        }
        checkArgument(isOK, "Illegal range for date.");
        checkArgument(hours >= 0 && hours <= 23, "Illegal range for hours.");
        checkArgument(minutes >= 0 && minutes <= 59, "Illegal range for date.");

        final StringBuffer gedcomDate = new StringBuffer();
        // Years are padded to four digits; years below zero get '-' and years above 9999 get '+',
        // e.g. 5 gives "0005".
        int absYear = year;
        if (absYear < 0) {
            gedcomDate.append("-");
            absYear = -absYear;
        } else if (absYear > 9999) {
            gedcomDate.append("+");
        }
        if (absYear < 1000) {
            gedcomDate.append("0");
        }
        if (absYear < 100) {
            gedcomDate.append("0");
        }
        if (absYear < 10) {
            gedcomDate.append("0");
        }
        gedcomDate.append(absYear);

        if (month < 10) {
            gedcomDate.append("0");
        }
        gedcomDate.append(month);

        if (day < 10) {
            gedcomDate.append("0");
        }
        gedcomDate.append(day);

        gedcomDate.append('T');

        if (hours < 10) {
            gedcomDate.append("0");
        }
        gedcomDate.append(hours);

        if (minutes < 10) {
            gedcomDate.append("0");
        }
        gedcomDate.append(minutes);

        gedcomDate.append("Z");

        return gedcomDate.toString();
    }

    private static void checkArgument(final boolean condition, final String message) {
        ServerUtil.checkArgument(condition, message);
    }

    /**
     * Returns the specified time in milliseconds as an ISO 8601-formatted timestamp.
     *
     * @param millis a time in milliseconds (as returned by <code>System.currentTimeMillis()</code>
     * @return the specified time in milliseconds as an ISO 8601-formatted timestamp
     */
    public static String formatMillis(final long millis) {
        final Calendar calendar = newUtcCalendar();
        calendar.setTimeInMillis(millis);
        return format(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH) + 1, // Unlike Date, Calendar's months start with 0
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE));
    }

    /**
     * Parses the specified ISO 8601 date string returning a matching <code>Date</code> object if
     * successful.
     *
     * @param date a string containing a formatted ISO 8601 date
     * @return a matching <code>Date</code> object
     */
    public static Date parseDate(final String date) {
        final String[] parts = DATE_SEPARATOR_PATTERN.split(date);
        final String dateString = parts[0];
        final String timeString = parts[1];

        final GregorianCalendar cal = newUtcCalendar();

        final String yearString;
        final String monthString;
        final String dayString;
        // An 8-character date is "YYYYMMDD"; any other length is read as "YYYY-MM-DD".
        if (dateString.length() == 8) {
            yearString = dateString.substring(0, 4);
            monthString = dateString.substring(4, 6);
            dayString = dateString.substring(6);
        } else {
            yearString = dateString.substring(0, 4);
            monthString = dateString.substring(5, 7);
            dayString = dateString.substring(8);
        }

        final int year = Integer.parseInt(yearString);
        // Calendar is lenient by default, so out-of-range fields roll over instead of failing.
        final int month = Integer.parseInt(monthString) - 1; // Calendar's months start with 0
        final int day = Integer.parseInt(dayString);
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);

        final String hourString;
        if (timeString.indexOf(':') == -1) {
            hourString = timeString.substring(0, 2);
            setHours(hourString, cal);

            if (timeString.length() > 2) { // set minutes
                final String minuteString = timeString.substring(2, 4);
                setMinutes(minuteString, cal);

                // set seconds and millis
                if (timeString.length() > 4) {
                    final String secs = timeString.substring(4);
                    setSecondsAndMillis(secs, cal);
                }
            }
        } else {
            final String[] timeParts = StringUtil.split(timeString, ':');
            hourString = timeParts[0];
            setHours(hourString, cal);

            if (timeParts.length > 1) {
                final String minuteString = timeParts[1];
                setMinutes(minuteString, cal);

                if (timeParts.length > 2) {
                    setSecondsAndMillis(timeParts[2], cal);
                }
            }
        }

        return cal.getTime();
    }

    private static void setHours(final String hourString, final GregorianCalendar cal) {
        final int hours = Integer.parseInt(hourString);
        cal.set(Calendar.HOUR_OF_DAY, hours);
    }

    private static void setMinutes(final String minuteString, final GregorianCalendar cal) {
        final int minutes = Integer.parseInt(minuteString);
        cal.set(Calendar.MINUTE, minutes);
    }

    private static void setSecondsAndMillis(final String secs, final GregorianCalendar cal) {
        String seconds = secs;
        int millis = 0;
        int millisIndex = secs.indexOf('.');
        if (millisIndex == -1) {
            millisIndex = secs.indexOf(',');
        }
        if (millisIndex != -1) {
            // Seconds are expected as two digits followed by the separator.
            millis = Integer.parseInt((secs.substring(3) + "00").substring(0, 3));
            seconds = secs.substring(0, 2);
        }
        cal.set(Calendar.MILLISECOND, millis);

        final int secondNumber = Integer.parseInt(seconds);
        cal.set(Calendar.SECOND, secondNumber);
    }

    /**
     * Returns the maximum valid date according to this class.
     *
     * @return the maximum valid date according to this class
     */
    public static Date maxDate() {
        synchronized (utcCalendar) {
            // clear() resets every field, so the result is midnight of 1 January 9999 UTC.
            utcCalendar.clear();
            utcCalendar.set(Calendar.YEAR, 9999);
            return utcCalendar.getTime();
        }
    }

    /**
     * Determines whether the specified date is <i>at</i> or <i>after</i> the maximum valid date
     * according to this class.
     *
     * @param date the date to be tested
     * @return <code>true</code> if and only if <code>date</code> is at or after {@link #maxDate}
     */
    public static boolean isAtOrAfterMaxDate(final Date date) {
        final int dateComparison = date.compareTo(maxDate());

        return dateComparison >= 0;
    }
}

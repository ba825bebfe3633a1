/*
 * Holds one session's statistics: its number, type, address, accumulated request count, start and
 * last access times, and two name lists. It turns them into log lines or an HTML table row. format
 * and formatDefaultWithValues read the same one-letter codes; the static form fills in
 * placeholders for requests that have no record. Records sort by last access time, most recent
 * first.
 */
package prirotor.server.impl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;

import javax.servlet.ServletException;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * This class maintains information about an active user of the server.
 */
public final class UserRecord
  implements Comparable
{
    /**
     * Shared by every record and by the static formatters; they serve the d/D, t/T and S codes and
     * the HTML row's time columns.
     */
    private static final SimpleDateFormat
      dateFormat = new SimpleDateFormat("yyyy-MM-dd"),
      timeFormat = new SimpleDateFormat("HH:mm:ss"),
      dayHourFormat = new SimpleDateFormat("ddHH"),
      dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    //
    // Session details and statistics
    //

    private final int sessionNumber;
    private final short sessionType;
    private final String ipAddress;
    private int requestCount;
    private final long startTime;
    /**
     * Package-visible, moved forward by addCount and used by compareTo for ordering.
     */
    long lastAccessTime;

    //
    // Authenticated and shared user names.
    //

    final StringList
      primaryNames, secondaryNames;
    /**
     * Drives the O and R codes and the yes/no cell in toHtmlRow; nothing in this class sets it to
     * true.
     */
    boolean authenticated = false;

    public UserRecord(final int sessionNumber, final short sessionType,
                      final String ipAddress)
    {
        this.sessionNumber = sessionNumber;
        this.sessionType = sessionType;
        this.ipAddress = ipAddress;
        this.requestCount = 0;
        // Both times come from one clock read, so a fresh record has equal start and last access
        // times.
        this.startTime = this.lastAccessTime = System.currentTimeMillis();
        this.primaryNames = new StringList();
        this.secondaryNames = new StringList();
    }

    /**
     * Adds the given amount rather than one, for example a request's tile count, and marks the
     * record as just used.
     */
    public final void addCount (final int count)
    {
        this.requestCount+= count;
        this.lastAccessTime = System.currentTimeMillis();
    }

    /**
     * lookupUrl must not be null because equals is called on it. An empty string shows the escaped
     * address as plain text instead of a link.
     */
    public final String toHtmlRow (final String lookupUrl)
    {
        final StringBuilder b = new StringBuilder();

        b.append("<tr class=\"tablerow\"><td>");
        b.append(this.sessionNumber);
        b.append("</td><td>");
        b.append(this.sessionType);
        b.append("</td><td>");

        final String htmlAddress =
            StringEscapeUtils.escapeHtml4(this.ipAddress);
        if (!lookupUrl.equals(""))
        {
            final String url = lookupUrl.replaceAll("\\$ip",
                Matcher.quoteReplacement(htmlAddress));
            b.append("<a href=\"");
            b.append(url);
            b.append("\">");
            b.append(htmlAddress);
            b.append("</a>");
        }
        else
            b.append(htmlAddress);

        b.append("</td><td>");
        b.append(this.requestCount);
        b.append("</td><td>");
        b.append(dateTimeFormat.format(new Date(this.startTime)));
        b.append("</td><td>");
        b.append(dateTimeFormat.format(new Date(this.lastAccessTime)));
        b.append("</td><td>");
        // Only when there are no primary names does the row get the authentication cell followed
        // by the decoded secondary names. Otherwise the primary names go straight into the cell
        // already opened.
        if (this.primaryNames.size == 0)
        {
            if (this.authenticated)
                b.append("yes</td><td>");
            else
                b.append("no</td><td>");
            for (int i = 0; i < this.secondaryNames.size; i++)
            {
                // A handle that fails to decode shows as "unknown", so one bad name does not abort
                // the whole row.
                try
                {
                    b.append(StringEscapeUtils.escapeHtml4(
                        VectorModuleUtils.decodeHandle(
                            this.secondaryNames.items[i])));
                }
                catch (final ServletException ex)
                {
                    b.append("unknown");
                }
                b.append("<br>");
            }
        }

        for (int i = 0; i < this.primaryNames.size; i++)
        {
            try
            {
                b.append(StringEscapeUtils.escapeHtml4(
                    VectorModuleUtils.decodeHandle(
                        this.primaryNames.items[i])));
            }
            catch (final ServletException ex)
            {
                b.append("unknown");
            }
            b.append("<br>");
        }
        b.append("</td></tr>");
        return b.toString();
    }

    /**
     * Delegates with no values, a result count of -1 and no extended info, so X prints nothing, L
     * prints -1 and E prints "null".
     */
    public final String format (final String logFormat,
                                final boolean extendedRequest,
                                final int servers,
                                final String ip)
        { return format(logFormat, extendedRequest, servers, ip, null, -1,
          null); }

    /**
     * Walks logFormat one character at a time and treats each as a code. Unrecognised characters,
     * such as ";", are copied as they are. With "U;Y;I;B", for example, the output is servers,
     * session type, normalised ip and request count, joined by semicolons.
     */
    public final String format (final String logFormat,
                                final boolean extendedRequest,
                                final int servers,
                                final String ip,
                                final double[] values,
                                final int resultCount,
                                final String extendedInfo)
    {
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < logFormat.length(); i++)
        {
            final char c = logFormat.charAt(i);
            switch (c)
            {
            // H writes the first secondary name still encoded, while A decodes every secondary
            // name and joins them with commas.
            case 'H':
                if (this.secondaryNames.size > 0)
                    b.append(this.secondaryNames.items[0]);
                break;

            case 'A':
                for (int j = 0; j < this.secondaryNames.size; j++)
                {
                    if (j > 0)
                        b.append(",");
                    try
                    {
                        b.append(VectorModuleUtils.decodeHandle(
                            this.secondaryNames.items[j]));
                    }
                    catch (final ServletException ex)
                    {
                        b.append("unknown");
                    }
                }
                break;

            case 'I':
                b.append(RequestUtil.normalizeAddress(ip));
                break;

            case 'Y':
                b.append(this.sessionType);
                break;

            case 'B':
                b.append(this.requestCount);
                break;

            case 'd':
                b.append(dateFormat.format(new Date(this.startTime)));
                break;

            case 'D':
                b.append(dateFormat.format(new Date(this.lastAccessTime)));
                break;

            case 'S':
                b.append(dayHourFormat.format(new Date(this.lastAccessTime)));
                break;

            case 't':
                b.append(timeFormat.format(new Date(this.startTime)));
                break;

            case 'T':
                b.append(timeFormat.format(new Date(this.lastAccessTime)));
                break;

            case 'O':
                b.append(this.authenticated ? "yes" : "no");
                break;

            case 'R':
                // R gives "T" when authenticated, otherwise "R" for an extended request and "L"
                // for any other.
                b.append(this.authenticated ? "T" :
                         (extendedRequest ? "R" : "L"));
                break;

            case 'U':
                b.append(servers);
                break;

            case 'N':
                b.append('\n');
                break;

            case 'X':
                // Reads exactly values[0] to values[3], so a non-null array needs at least four
                // elements.
                if (values != null)
                    b.append(values[0]).append(" ").
                      append(values[1]).append(" ").
                      append(values[2]).append(" ").
                      append(values[3]);
                break;

            case 'L':
                b.append(resultCount);
                break;

            case 'E':
                b.append(extendedInfo);
                break;

            // P prints nothing; AccessTracker.setLogFormat only checks for its presence to switch
            // on local logging.
            case 'P':
                break;

            default:
                b.append(c);
                break;
            }
        }
        return b.toString();
    }

    /**
     * Delegates to formatDefaultWithValues with no values, a result count of -1 and no extended
     * info.
     */
    public static String formatDefault (final String logFormat,
                                        final String name,
                                        final boolean extendedRequest,
                                        final int servers,
                                        final String ip)
        { return formatDefaultWithValues(logFormat, name, false,
            servers, ip, null, -1, null); }

    /**
     * Has the same codes as format but for a request without a record. The date and time codes use
     * the current time, Y and B print -1, A prints "unknown", O prints "no", and H prints the
     * given name.
     */
    public static String formatDefaultWithValues
        (final String logFormat, final String name,
         final boolean extendedRequest,
         final int servers,
         final String ip,
         final double[] values,
         final int resultCount,
         final String extendedInfo)
    {
        final StringBuilder b = new StringBuilder();
        for (int i = 0; i < logFormat.length(); i++)
        {
            final char c = logFormat.charAt(i);
            switch (c)
            {
            case 'H':
                b.append(name);
                break;

            case 'A':
                b.append("unknown");
                break;

            case 'I':
                b.append(RequestUtil.normalizeAddress(ip));
                break;

            case 'Y':
                b.append(-1);
                break;

            case 'B':
                b.append(-1);
                break;

            case 'd':
            case 'D':
                b.append(dateFormat.format(new Date()));
                break;

            case 'S':
                b.append(dayHourFormat.format(new Date()));
                break;

            case 't':
            case 'T':
                b.append(timeFormat.format(new Date()));
                break;

            case 'O':
                b.append("no");
                break;

            case 'R':
                b.append(extendedRequest ? "R" : "L");
                break;

            case 'U':
                b.append(servers);
                break;

            case 'N':
                b.append('\n');
                break;

            case 'X':
                if (values != null)
                    b.append(values[0]).append(" ").
                        append(values[1]).append(" ").
                        append(values[2]).append(" ").
                        append(values[3]);
                break;

            case 'L':
                b.append(resultCount);
                break;

            case 'E':
                b.append(extendedInfo);
                break;

            case 'P':
                break;

            default:
                b.append(c);
                break;
            }
        }
        return b.toString();
    }

    @Override
    public final int compareTo (final Object o)
    {
        // The subtraction runs in long and only its sign is returned, so nothing is truncated to
        // int. For example, if this record was last used at 1000 and the other at 2000, comp is
        // 1000 and the method returns 1, so the more recent record sorts first.
        final long comp = ((UserRecord)o).lastAccessTime - this.lastAccessTime;
        if (comp < 0)
            return -1;
        else if (comp > 0)
            return 1;
        else
            return 0;
    }
}

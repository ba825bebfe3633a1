package prirotor.server.impl;

/**
 * The base tracker keeps no user records. It only writes access logs, and the single timedOutUser
 * collects counts.
 */
public class AccessTracker
{
    //
    // Tracked users and associated information about them.
    //

    /** This pseudo-user accumulates counts for requests that have no user
     * record. */
    final UserRecord timedOutUser;

    //
    // Access logging.
    //

    final AccessLog accessLog = new AccessLog();
    /**
     * The secondary log gets only extended requests that carry values, written with
     * secondaryLogFormat.
     */
    final AccessLog secondaryAccessLog = new AccessLog();
    String
        logFormat = "U;Y;I;B;d;t;D;T;O;AN",
        secondaryLogFormat = "U;Y;I;X;L;EN";
    /**
     * These flags are derived from the format strings by the setters below and must be kept in
     * step with them. The defaults match the default formats, which contain neither 'R' nor 'P'
     * but do contain 'X'.
     */
    boolean
        logRemote = false,
        logLocal = false,
        logSimple = true,
        logExtended = true;

    /**
     * This constructor is used when an access tracker is created that does not
     * track users.
     */
    public AccessTracker()
    {
        // The address text appears in place of an IP when this record is formatted.
        this.timedOutUser = new UserRecord(0, (short)0, "timed out user");
    }

    //////////////////////////////////////////////////////////////////////////
    // Access logging
    //////////////////////////////////////////////////////////////////////////

    /**
     * Get the access log URL.
     *
     * @return  the access log URL, or null if not set.
     */
    public Url getAccessLog()
        { return accessLog.getUrl(); }

    /**
     * Get the secondary access log URL.
     *
     * @return  the secondary access log URL, or null if not set.
     */
    public Url getSecondaryAccessLog()
        { return secondaryAccessLog.getUrl(); }

    /**
     * Set the access log URL.
     *
     * @param logPath   path of log file
     */
    public synchronized void setAccessLog (final Url logPath)
        { accessLog.setUrl(logPath); }

    /**
     * Set the secondary access log URL.
     *
     * @param logPath   path of log file
     */
    public synchronized void setSecondaryAccessLog (final Url logPath)
        { secondaryAccessLog.setUrl(logPath); }

    /**
     * Set the access log format. This has effect for future requests.
     *
     * @param logFormat   log format as per documentation.
     */
    public synchronized void setLogFormat (final String logFormat)
    {
        // The flags are reset first so a format without 'R' or 'P' clears settings left over from
        // an earlier format.
        this.logFormat = logFormat;
        logRemote = logLocal = false;
        logSimple = true;
        if (logFormat.indexOf('R') >= 0)
            logRemote = true;
        // 'P' turns off simple logging in log() and logRecord(), and turns on logging of
        // non-remote users in recordUser().
        if (logFormat.indexOf('P') >= 0)
        {
            logSimple = false;
            logLocal = true;
        }
    }

    /**
     * Set the secondary access log format. This has effect for future requests.
     *
     * @param logFormat   log format as per documentation.
     */
    public synchronized void setSecondaryLogFormat (final String logFormat)
    {
        this.secondaryLogFormat = logFormat;
        // logExtended is true only when the secondary format contains 'X', the values field.
        logExtended = (logFormat.indexOf('X') >= 0);
    }

    /**
     * Render HTML describing the tracked users.
     *
     * @param query unused by this implementation.
     * @return  HTML stating that users are not being tracked.
     */
    public String renderNotTracked (final String query)
        { return "<div>Users are not being tracked.</div>"; }

    /**
     * Render secondary HTML describing the tracked users.
     *
     * @param query unused by this implementation.
     * @return  HTML stating that users are not being tracked.
     */
    public String renderNotTrackedSecondary (final String query)
        { return "<div>Users are not being tracked.</div>"; }

    //////////////////////////////////////////////////////////////////////////
    // Tracking methods
    //////////////////////////////////////////////////////////////////////////

    /**
     * Track a user from a handle string.
     *
     * @param userId     session number of the user
     * @param versionId  unused by this implementation
     * @param type       session type
     * @param ip         the IP address of the client
     * @param handle     handle being tracked
     * @param itemToken  whether the request is a remote one
     * @return the handle.
     */
    public synchronized String trackUser (final int userId,
                                          final int versionId, final short type,
                                          final String ip,
                                          final String handle,
                                          final boolean itemToken)
    {
        // A null record is passed, so a fresh UserRecord is made on each call and is not kept.
        recordUser(null, userId, type, ip, handle, itemToken);
        return handle;
    }

    /**
     * Log an extended request.
     *
     * @param handle       user handle (if any)
     * @param tileCount    tile count for the request
     * @param values       optional values (if any)
     * @param resultCount  number of results
     * @param extendedInfo extra information to log
     * @param logNumber    log number
     * @param remoteAddr   the IP address of the client.
     */
    public synchronized void logWithValues (final String handle,
                                 final int tileCount,
                                 final double[] values,
                                 final int resultCount,
                                 final String extendedInfo,
                                 final int logNumber, final String remoteAddr)
        { logRecordExtended(null, handle, tileCount, values, resultCount,
          extendedInfo, logNumber, remoteAddr); }

    /**
     * Log a simple request.
     *
     * @param handle       user handle (if any)
     * @param nred         if true, nothing is logged
     * @param logNumber    log number
     * @param remoteAddr   the IP address of the client.
     */
    public synchronized void log (final String handle, final boolean nred,
                                  final int logNumber, final String remoteAddr)
    {
        // Logging is skipped when nred is set, when 'P' is in the format, or when the log is
        // disabled.
        if (!nred && logSimple)
        {
             if (accessLog.isEnabled())
                accessLog.write(UserRecord.formatDefault(logFormat, handle, false,
                  logNumber, remoteAddr));
        }
    }

    /**
     * Determine whether the extended log format needed for X reporting is in
     * use.
     *
     * @return  true if the extended access log is enabled, false otherwise.
     */
    public boolean isExtended()
        { return logExtended; }

    //
    // Maintenance
    //

    /**
     * Close any open resources. This closes the primary and secondary access
     * logs.
     */
    public void close()
    {
        this.accessLog.close();
        this.secondaryAccessLog.close();
    }

    // Internal method to record the user's names and log the record if
    // necessary.
    protected UserRecord recordUser (UserRecord userRecord, final int userId,
                                     final short type, final String ip,
                                     final String handle,
                                     final boolean itemToken)
    {
        // A null record is replaced by a new one built from userId, type and ip.
        if (userRecord == null)
            userRecord = new UserRecord(userId, type, ip);

        final boolean auth = itemToken;
        final String name = handle;

        // Add the name to the lists of names unless it is already known.
        names:
        {
            // Names are compared by reference (==), not equals, so an equal but different String
            // object is added again.
            for (int i = 0; i < userRecord.primaryNames.size; i++)
            {
                if (userRecord.primaryNames.items[i] == name)
                    break names;
            }
            userRecord.primaryNames.add(name);

            // For a remote (itemToken) request, the name goes to the secondary list only while
            // that list is empty. Finding a duplicate there skips the add.
            if (!auth ||
                (userRecord.secondaryNames.size == 0))
            {
                for (int i = 0; i < userRecord.secondaryNames.size; i++)
                {
                    if (userRecord.secondaryNames.items[i] == name)
                        break names;
                }
                userRecord.secondaryNames.add(name);
            }
        }

        //
        // Log the user record if necessary.
        //

        if (((logLocal && !itemToken) || (logRemote && itemToken)) &&
            accessLog.isEnabled())
        {
            // userId is passed as the 'U' value where other call sites pass a log number.
            accessLog.write(userRecord.format(logFormat, itemToken,
                userId, ip));
        }
        return userRecord;
    }

    protected void logRecord (final UserRecord userRecord, final int logNumber,
                              final String remoteAddr)
    {
        if (logSimple &&
            accessLog.isEnabled())
        {
            accessLog.write(userRecord.format(logFormat, false, logNumber,
                remoteAddr));
        }
    }

    protected void logRecordExtended (UserRecord userRecord, final String handle,
                                      final int tileCount,
                                      final double[] values,
                                      final int resultCount,
                                      final String extendedInfo,
                                      final int logNumber,
                                      final String remoteAddr)
    {
        // Requests without a user record add their tile count to timedOutUser. The line is written
        // with the default formatter, using the handle as the name.
        if (userRecord == null)
        {
            // Update the timed out user stats and optionally log them.
            this.timedOutUser.addCount(tileCount);
            if (this.secondaryAccessLog.isEnabled() &&
                values != null)
            {
                this.secondaryAccessLog.write(
                    UserRecord.formatDefaultWithValues(this.secondaryLogFormat,
                    handle, false, logNumber, remoteAddr, values, resultCount,
                    extendedInfo));
            }
        }
        else
        {
            userRecord.addCount(tileCount);
            if (this.secondaryAccessLog.isEnabled() &&
                values != null)
            {
                this.secondaryAccessLog.write(
                    userRecord.format(this.secondaryLogFormat, false, logNumber,
                    remoteAddr, values, resultCount, extendedInfo));
            }
        }
    }
}

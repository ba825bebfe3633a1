package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * An access tracker that keeps a record of every current user, limits the number of concurrent
 * users to the licensed maximum, and remembers the users whose sessions have timed out.
 */
public final class TrackingUserController extends AccessTracker
{
    /** A user idle for longer than this (30 minutes) is logged out. */
    private static final long USER_TIMEOUT = 30L * 60L * 1000L;

    /** The number of logged-out users remembered for the listing. */
    private static final int MAX_LOGGED_OUT_USERS = 100;

    /** The number of users that may be tracked at the same time. */
    private final int maxUsers;

    /** Current users by session number. */
    private final HashMap<Integer, UserRecord> currentUsers = new HashMap<>();

    /** Current users by the handles they were tracked with. */
    private final HashMap<String, UserRecord> usersByHandle = new HashMap<>();

    /** Logged-out users, most recently logged out first. */
    private final LinkedList<UserRecord> loggedOutUsers = new LinkedList<>();

    /**
     * @param maxUsers the maximum number of concurrent users
     */
    public TrackingUserController (final int maxUsers)
    {
        // No check is made on maxUsers, so zero or less refuses every session that is not yet
        // tracked.
        this.maxUsers = maxUsers;
    }

    /**
     * Track a user from a handle string. A session that is not yet tracked is refused while the
     * maximum number of users are tracked.
     *
     * @return the handle, or null if the maximum number of concurrent users is reached.
     */
    @Override
    public synchronized String trackUser (final int userId,
                                          final int versionId, final short type,
                                          final String ip,
                                          final String handle,
                                          final boolean itemToken)
    {
        // Idle users are expired first, so they free their places before the limit is checked, and
        // a timed-out session comes back as a new one.
        expireUsers();
        UserRecord userRecord = this.currentUsers.get(userId);
        // Only a session that is not yet tracked is refused at the limit; a tracked one is always
        // taken again.
        if (userRecord == null && this.currentUsers.size() >= this.maxUsers)
            return null;

        userRecord = recordUser(userRecord, userId, type, ip, handle, itemToken);
        userRecord.addCount(0);
        this.currentUsers.put(userId, userRecord);
        // A null handle leaves the user out of the handle map, so requests for it are logged by
        // the superclass.
        if (handle != null)
            this.usersByHandle.put(handle, userRecord);
        // Null is returned both for a refused session and for one tracked without a handle.
        return handle;
    }

    /**
     * Log a simple request, against the user record of the handle when there is one.
     */
    @Override
    public synchronized void log (final String handle, final boolean nred,
                                  final int logNumber, final String remoteAddr)
    {
        // findUser expires idle users first, so the handle of a timed-out user is logged as
        // untracked.
        final UserRecord userRecord = findUser(handle);
        if (userRecord == null)
            super.log(handle, nred, logNumber, remoteAddr);
        else if (!nred)
        {
            // Requests flagged nred for a tracked user are neither counted nor logged.
            userRecord.addCount(1);
            logRecord(userRecord, logNumber, remoteAddr);
        }
    }

    /**
     * Log an extended request, against the user record of the handle when there is one.
     */
    @Override
    public synchronized void logWithValues (final String handle,
                                            final int tileCount,
                                            final double[] values,
                                            final int resultCount,
                                            final String extendedInfo,
                                            final int logNumber, final String remoteAddr)
    {
        // The record is null for a null, unknown or timed-out handle; the handle is passed on as
        // well.
        logRecordExtended(findUser(handle), handle, tileCount, values,
            resultCount, extendedInfo, logNumber, remoteAddr);
    }

    /**
     * Render an HTML table of the current users.
     *
     * @param query the whois lookup URL, in which "$ip" stands for the address; null for none.
     */
    @Override
    public synchronized String renderNotTracked (final String query)
    {
        expireUsers();
        // The values are copied because renderTable sorts its list in place.
        return renderTable(new ArrayList<>(this.currentUsers.values()), query);
    }

    /**
     * Render an HTML table of the logged-out users.
     *
     * @param query the whois lookup URL, in which "$ip" stands for the address; null for none.
     */
    @Override
    public synchronized String renderNotTrackedSecondary (final String query)
    {
        expireUsers();
        // The list is copied so that sorting for display keeps the logged-out order, most recent
        // first.
        return renderTable(new ArrayList<>(this.loggedOutUsers), query);
    }

    private UserRecord findUser (final String handle)
    {
        // A null handle finds nothing and expires nobody.
        if (handle == null)
            return null;
        expireUsers();
        return this.usersByHandle.get(handle);
    }

    /** Moves the users idle for longer than the timeout to the logged-out users. */
    private void expireUsers ()
    {
        // One clock reading serves the whole pass.
        final long now = System.currentTimeMillis();
        final Iterator<UserRecord> it = this.currentUsers.values().iterator();
        while (it.hasNext())
        {
            final UserRecord userRecord = it.next();
            // Strictly longer: a user idle for exactly 1,800,000 ms stays.
            if (now - userRecord.lastAccessTime > USER_TIMEOUT)
            {
                // The removal goes through the iterator; removing through the map while iterating
                // would throw ConcurrentModificationException.
                it.remove();
                // Each handle a user was tracked with adds an entry, so every entry holding this
                // record is removed, compared by identity.
                this.usersByHandle.values().removeIf(r -> r == userRecord);
                this.loggedOutUsers.addFirst(userRecord);
                // Past 100 entries the user logged out longest ago is dropped.
                if (this.loggedOutUsers.size() > MAX_LOGGED_OUT_USERS)
                    this.loggedOutUsers.removeLast();
            }
        }
    }

    /**
     * Sorts the given list in place, so callers pass a copy.
     */
    @SuppressWarnings("unchecked")
    private static String renderTable (final List<UserRecord> users,
                                       final String query)
    {
        // Most recent access first.
        Collections.sort(users);
        final StringBuilder b = new StringBuilder();
        b.append("<div>").append(users.size()).append(" users.</div>");
        b.append("<table><tr><th>Session</th><th>Type</th><th>Address</th>"
            + "<th>Requests</th><th>Started</th><th>Last access</th>"
            + "<th>Users</th></tr>");
        for (final UserRecord userRecord : users)
            b.append(userRecord.toHtmlRow(query == null ? "" : query));
        b.append("</table>");
        return b.toString();
    }
}

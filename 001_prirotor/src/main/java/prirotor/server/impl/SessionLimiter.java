package prirotor.server.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import prirotor.server.impl.ServiceAccessManager.AccessResult;

/** Limits the number of simultaneous connections from the same user from different clients. */
public final class SessionLimiter {
	private static final Logger logger = Logger.getLogger("prirotor.server.accessmodule.MultiAccessService");
	// key is the user id.
	private Map<String, ArrayList<Session>> sessions = new ConcurrentHashMap<>();
	/** Number of hosts allowed to connect for the same user at the same time. */
	private int userLimit;
	/** Access module name. */
	public String moduleName;

	/** Create new session limiter.
	 * @param serviceConfig
	 * @throws ConfigException
	 */
	public SessionLimiter(ServiceConfig serviceConfig) throws ConfigException {
		this.moduleName = serviceConfig.getName();
		// The limit defaults to 2 sessions per user when the "users" value is absent.
		this.userLimit = serviceConfig.config.getValue("users", 2);
	}

	/** Registers a user session from a host. Sessions idle for more than 30 minutes are dropped
	 * before the limit is checked.
	 * @param user
	 * @param host
	 * @param serviceType
	 * @return the access decision for the session.
	 */
	public final AccessResult acquireSession(final String user, final String host, final String serviceType) {

		// Any service type other than "server" is admitted without registering a session, so such
		// callers never count toward the limit.
		if (!serviceType.equalsIgnoreCase("server")) {
			// only server sessions are limited
			return AccessResult.OK;
		}
		if (host == null) {
			return AccessResult.BAD_HOSTNAME;
		}
		// A returning host only refreshes its timestamp; expiry and the limit check run only when
		// a new host appears for a known user.
		if (this.sessions.containsKey(user)) {
			final ArrayList<Session> sessions = this.sessions.get(user);
			final String hostName = host;
			boolean hostFound = false;
			for (final Session session : sessions) {
				if (session.host != null && session.host.equalsIgnoreCase(hostName)) {
					hostFound = true;
					break;
				}
			}
			if (hostFound) {
				final Session found = sessions.stream().filter((s) -> s.host.equalsIgnoreCase(hostName)).findFirst().orElse(null);
				found.lastAccess = System.currentTimeMillis();
				return AccessResult.OK;
			}

			// Remove expired
			final long now = System.currentTimeMillis();

			final Iterator<Session> it = sessions.iterator();
			while (it.hasNext()) {
				// Sessions idle longer than 30 * 60 * 1000 = 1,800,000 ms (30 minutes) are dropped
				// before counting, so a stale host frees its slot.
				if (now - it.next().lastAccess > 30 * 60 * 1000) {
					it.remove();
				}
			}

			// If we still have too many
			if (sessions.size() >= this.userLimit) {
				return AccessResult.TOO_MANY_USERS;
			}
			// If all is well. Add a session
			else {
				sessions.add(this.new Session(System.currentTimeMillis(), host, user, serviceType, "ip"));
				return AccessResult.OK;
			}
		} else {
			// A user's first session is admitted without checking the limit, so even a limit of 0
			// lets one host in.
			final ArrayList<Session> sessions = new ArrayList<>();
			final Session session = this.new Session(System.currentTimeMillis(), host, user, serviceType, "ip");
			sessions.add(session);
			this.sessions.put(user, sessions);
			return AccessResult.OK;
		}
	}

	/** Class for holding user sessions.
	 *
	 */
	final class Session {
		/** Time the session was last accessed. */
		public long lastAccess;
		/** Associated host, for IP based sessions. */
		public String host;
		/**
		 * User, service type and address type are accepted but not stored; only the time and host
		 * are kept.
		 */
		public Session(final long time, final String host, final String user, final String serviceType, final String addressType) {
			this.lastAccess = time;
			this.host = host;
		}
	}

}

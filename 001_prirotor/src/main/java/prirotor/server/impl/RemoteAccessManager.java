package prirotor.server.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.log4j.Logger;
import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import prirotor.misc.ConfigNode;
import prirotor.misc.XmlParseException;

/**
* Synchronizes keys and services with a remote access module on a regular interval.
*/
public final class RemoteAccessManager extends Timer {

	/** Log4j logger. */
	private static final Logger logger = Logger.getLogger("prirotor.server.accessmodule.RemoteAccessManager");

	/** URL of remote server. */
	@NonNull public final String remoteUrl;
	/** User name and password used to authenticate with the remote server. */
	@Nullable private final String remoteAuth;
	/** Key map to use for buffering data returned from remote server. */
	@NonNull private final ConfigStore<KeyStore> keyMap;
	/** Service map to use for buffering data returned from remote server. */
	@NonNull private final ConfigStore<ServiceMap> serviceMap;

	public RemoteAccessManager(@NonNull final ConfigStore<KeyStore> keyMap,
			@NonNull final ConfigStore<ServiceMap> serviceMap, @NonNull final ConfigNode node, final boolean isAutoLoadEnabled)throws RouteInitException {
		super("Access Sync", true);

		try{
			// Removes one trailing slash so that appending "/prirotor/access/api/" does not produce
			// a double slash.
			this.remoteUrl = node.getValue("remoteUrl").replaceAll("/$", "");

		}
		catch (final ConfigException e) {
			throw new RouteInitException(node, e.getMessage());
		}

		this.remoteAuth = node.getValue("remoteAuth", (String)null);

		// Credentials need at least one character on each side of a colon, for example "a:b".
		if (this.remoteAuth != null && !this.remoteAuth.matches(".+:.+")) {
			final String message = "Invalid value for remoteAuth. Needs to be in the form 'user:password'.";
			logger.error(message);
			throw new RouteInitException(node, message);
		}
		this.keyMap = keyMap;
		this.serviceMap = serviceMap;

		// Synchronize immediately
		final int syncInterval = node.getValue("syncInterval", 15);
		this.scheduleAtFixedRate(new TimerTask() {
			@Override
			public final void run() {
				syncAll();
			}
		}, 0, syncInterval * 1000L * 60);
	}


	/** Synchronizes all data with remote server. */
	public final synchronized void syncAll() {

		if (logger.isInfoEnabled()) {
			logger.info("Synchronizing access data with server at: "+ this.remoteUrl);
		}
		try {
			// An IOException on keys skips the services sync for this round.
			syncData("Keys", this.keyMap);
			syncData("Services", this.serviceMap);
		}
		catch (final IOException e) {
			logger.error("Error synchronizing data with remote access module.", e);
		}
	}

	/** Synchronize data with remote server.
	 * @param typeName
	 * @param holder
	 * @throws IOException
	 */
	private <T extends ConfigurableMap> void syncData(final @NonNull String typeName, final @NonNull ConfigStore<T> holder) throws IOException {

		try {
			final T map = holder.get();
			// Sends the local lastModified value so the server can answer 304 when nothing
			// changed.
			final String[] parameters = { "timestamp", String.valueOf(map.lastModified) };

			try (InputStream in = openRequest("get"+typeName, parameters)) {
				if (in != null) {
					if (logger.isInfoEnabled()) {logger.info(String.format("Loading new '%s' from remote server.", typeName.toLowerCase()));}
					holder.get().loadFromStream(in, this.remoteUrl);
					holder.save();
				}
				else {
					if (logger.isInfoEnabled()) {logger.info(String.format("'%s' have not changed since last synchronization.", typeName));}
				}
			}
		}
		catch (final ConfigException e) {
			logger.error("Error reading XML.", e);
		}
		catch (final XmlParseException e) {
			logger.error("Error parsing XmlConfig.", e);
		}
		catch (final SaveException e) {
			logger.error(String.format("Error saving '%s'.", typeName.toLowerCase()), e);
		}
	}

	/** Open request to remote server.
	 * @param function
	 * @param params to include in request.
	 * @return response stream. Can be null if 304 Not Modified is returned.
	 * @throws IOException
	 */
	private @Nullable
	InputStream openRequest(final @NonNull String function, final @NonNull String[] params) throws IOException {
		try {
			URL url;
			final String urlString = this.remoteUrl + "/prirotor/access/api/" + function;
			final UrlBuilder builder = new UrlBuilder(urlString);
			// Params are name/value pairs, so an odd-length array throws
			// ArrayIndexOutOfBoundsException.
			for (int i = 0; i < params.length; i+=2) {
				builder.addParameter(params[i], params[i+1]);
			}

			url = new URL(builder.toString());

			final HttpURLConnection conn = (HttpURLConnection)url.openConnection();
			conn.setRequestMethod("GET");

			conn.setDoInput(true);

			// enable basic authentication if credentials are configured
			if (this.remoteAuth != null) {
				final String auth = this.remoteAuth;
				final AuthEncoder codec = AuthEncoder.getInstance();
				conn.setRequestProperty("Authorization", "Basic "+codec.encode(auth.getBytes("UTF-8")));
			}

			conn.connect();

			final int responseCode = conn.getResponseCode();
			// Null signals "not modified" to syncData, which then leaves the local data untouched.
			if (responseCode ==HttpURLConnection.HTTP_NOT_MODIFIED) {
				return null;
			}

			return conn.getInputStream();
		}
		catch (final IOException e) {
			logger.error(String.format("Failed to request '%s' at '%s'.",
					function, this.remoteUrl), e);
			throw e;
		}
	}
}

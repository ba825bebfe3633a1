package prirotor.server.impl;

/**
 * Who is asking: the key and account the permissions are checked for, where the request comes
 * from, and the protocol version the client speaks.
 */
public final class RequestContext
{
	public final String apiKey;
	public final String account;
	public final String referer;
	public final String forwardedFor;
	public final String version;
	/** Whether the operation check records the request as usage of the key. */
	public final boolean enabled;

	/**
	 * The values are stored exactly as given, with no checks. Every field is final, so a context
	 * never changes once it is built.
	 */
	public RequestContext(String apiKey, String account, String referer, String forwardedFor, String version, boolean enabled)
	{
		this.apiKey = apiKey;
		this.account = account;
		this.referer = referer;
		this.forwardedFor = forwardedFor;
		this.version = version;
		this.enabled = enabled;
	}
}

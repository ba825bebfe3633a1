package prirotor.server.impl;

/**
 * What a vector handle holds once decoded: the public name of the database it opened and the
 * number of its session.
 */
public final class HandleInfo {
	public final String publicCode;
	public final int handleNumber;

	/**
	 * Both values are stored as given, with no checks on either.
	 */
	public HandleInfo(final String publicCode, final int handleNumber) {
		this.publicCode = publicCode;
		this.handleNumber = handleNumber;
	}
}

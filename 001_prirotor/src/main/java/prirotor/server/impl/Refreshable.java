package prirotor.server.impl;

/** Implemented by classes whose content can be refreshed. */
public interface Refreshable {
	
	/**
	 * Implementations should rebuild their shown state from current data.
	 */
	void refresh();
}

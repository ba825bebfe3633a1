package prirotor.server.impl;

/**
 * Reacts to changes in a shared model.
 * 
 */
public interface ModelListener {

	/**
	 * Respond to changes in an internal model.
	 */
	public void modelChanged();
}

/*
 * Declares one operation that clears an object's accumulated state.
 */
package prirotor.server.impl;

public interface Resettable {
	void reset();
}

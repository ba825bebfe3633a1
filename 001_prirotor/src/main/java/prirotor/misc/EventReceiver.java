package prirotor.misc;

/**
 * Receives the events of a long-running operation, such as the loading of data: a successful
 * step through {@link #event}, a failure through {@link #error}.
 */
public interface EventReceiver
{
	/**
	 * @param source the object the event comes from, or an event token
	 * @param property what happened, or the id the operation was started with
	 * @param oldValue the value before, if any
	 * @param newValue the value after, if any
	 */
	void event(Object source, Object property, Object oldValue, Object newValue);

	/**
	 * @param source the object the error comes from, or an event token
	 * @param property the id the operation was started with
	 * @param oldValue the value before, if any
	 * @param message what went wrong
	 */
	void error(Object source, Object property, Object oldValue, String message);
}

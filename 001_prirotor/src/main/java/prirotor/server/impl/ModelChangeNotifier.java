package prirotor.server.impl;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

/**
 * Manages a list of listeners to react to a change in the model.
 * 
 */
public class ModelChangeNotifier {
  private static final Logger					logger		= Logger
																.getLogger("prirotor.server.misc.ModelListeners");
  /**
   * Copy-on-write lets notification iterate a snapshot while listeners are added or removed,
   * including by a listener during its own callback.
   */
  private final CopyOnWriteArrayList<ModelListener>	listeners	= new CopyOnWriteArrayList<ModelListener>();
  
	/**
	 * Adds the given listener if it hasn't already been added.
	 * 
	 * @param listener The listener to add. May be null.
	 */
	public final void addListener(final ModelListener listener) {
		// The lock makes the check and the add one step, so a listener is registered at most once.
		synchronized (listeners) {
			if (listener == null || listeners.contains(listener))
				return;

			listeners.add(listener);
		}
	}

	/**
	 * Removes the given listener.
	 * 
	 * @param listener Any ModelListener that has been registered.
	 */
	public final void removeListener(final ModelListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	/**
	 * @param listener the ModelListener to check if it has been already added.
	 * @return true if the listener is already in the current list.
	 */
	public final boolean hasListener(final ModelListener listener) {
		synchronized (listeners) {
			return listeners.contains(listener);
		}
	}

  /**
   * Notifies model listeners that values have changed.
   */
  public void notifyListeners() {
	  // The iterator sees the list as it was when obtained. Listeners added during notification
	  // are not called this round.
	  Iterator<ModelListener> it = listenerIterator();
	  while (it.hasNext()) {
		  try {
			  it.next().modelChanged();
		  } catch (Exception e) {
			  logger.error("Exception when trying to notify listener of model change",
					  e);
		  }
  	  }
  }
  
  /**
   * Get an iterator over the listeners in a synchronized block
   *
   * @return The iterator over the current list of listeners
   */
  private Iterator<ModelListener> listenerIterator() {
	  synchronized(listeners) {
		  return listeners.iterator();
	  }
  }
}

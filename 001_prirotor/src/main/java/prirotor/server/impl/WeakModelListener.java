package prirotor.server.impl;

import java.lang.ref.WeakReference;

import org.eclipse.jdt.annotation.NonNull;

/**
 *  Keeps weak reference to a listener and unregisters wrapped listener as soon as it is no longer referenced.
 *  
 */
public final class WeakModelListener extends WeakReference<ModelListener> implements ModelListener {

  /**
   * Held strongly so the wrapper can remove itself once its delegate is gone.
   */
  private final ModelChangeNotifier     notifier;
  
  public WeakModelListener(@NonNull final ModelListener delegate, 
		  @NonNull final ModelChangeNotifier notifier) {
	  super(delegate);
	  this.notifier = notifier;
  }

  @Override
  public final void modelChanged() {
    // After the delegate is collected, the first notification removes this wrapper; until then it
    // stays registered.
    ModelListener listener = get();
    if (listener != null) {
      listener.modelChanged();
    } else {
      notifier.removeListener(this);
    }
  }
}

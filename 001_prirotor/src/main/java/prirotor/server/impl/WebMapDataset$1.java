package prirotor.server.impl;

import prirotor.misc.EventReceiver;

/**
 * Wakes every thread waiting on lock on both success and error. Waiters recheck their own
 * condition, so an error does not leave them blocked.
 */
final class WebMapDataset$1 implements EventReceiver {
	private Object lock;

	WebMapDataset$1(WebMapDataset this$0, Object lock) {
		this.lock = lock;
	}

	@Override
	public final void event(Object sender, Object source, Object info, Object user_info) {
		notifyLock();
	}

	@Override
	public final void error(Object sender, Object source, Object user_info, String ex) {
		notifyLock();
	}

	private void notifyLock() {
		synchronized (lock) {
			lock.notifyAll();
		}
	}
}

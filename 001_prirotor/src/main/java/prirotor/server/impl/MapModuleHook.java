package prirotor.server.impl;

/**
 * Prepares the server for map rendering: unless the server was started with its own setting,
 * AWT runs headless, since maps are drawn into images without a display.
 */
public final class MapModuleHook implements Runnable {
	@Override
	public final void run() {
		// A value given at startup is left as it is, even when it is false.
		if (System.getProperty("java.awt.headless") == null) {
			System.setProperty("java.awt.headless", "true");
		}
	}
}

/*
 * Thrown when following aliases and multi alias members revisits an id.
 */
package prirotor.server.impl;

import org.eclipse.jdt.annotation.NonNull;

public final class ServiceLoopException extends Exception {
	ServiceLoopException(@NonNull String message) {
		super(message);
	}
}

package prirotor.app;

import org.eclipse.jetty.server.handler.ErrorHandler;

/**
 * Error handler that shows no stack traces to clients.
 */
final class e extends ErrorHandler
{
	/**
	 * Stack traces are switched off when the handler is built, so every use of it hides them.
	 */
	e()
	{
		setShowStacks(false);
	}
}

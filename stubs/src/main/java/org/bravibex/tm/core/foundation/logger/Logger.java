// Host stand-in: the host's logging facade, over SLF4J.
package org.bravibex.tm.core.foundation.logger;

public class Logger {
	private final org.slf4j.Logger delegate;

	Logger(org.slf4j.Logger delegate) {
		this.delegate = delegate;
	}

	public void debug(String message) {
		delegate.debug(message);
	}

	public void error(String message, Throwable cause) {
		delegate.error(message, cause);
	}
}

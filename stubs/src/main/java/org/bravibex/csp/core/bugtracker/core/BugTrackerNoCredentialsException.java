// Host stand-in: a bug tracker could not be reached with the credentials the host holds.
package org.bravibex.csp.core.bugtracker.core;

public class BugTrackerNoCredentialsException extends RuntimeException {
	public BugTrackerNoCredentialsException(String message, Throwable cause) {
		super(message, cause);
	}
}

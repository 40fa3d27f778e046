// Host stand-in: raised when a plug-in can't do its work with the project's settings.
package org.bravibex.tm.api.plugin;

public class PluginValidationException extends Exception {
	public PluginValidationException(String message) {
		super(message);
	}
}

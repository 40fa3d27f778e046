package org.bravibex.tm.plugin.workflow.automjira.exception;

/**
 * The host's callback URL could not be read.
 */
public class CallbackUrlException extends RuntimeException {
}

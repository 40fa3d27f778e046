// Jira REST client library replacement: an error answer of Jira, or a failed call to it.
package workflowautomjira.com.atlassian.jira.rest.client.api;

public class RestClientException extends RuntimeException {
	private final Integer statusCode;

	public RestClientException(Integer statusCode, String message, Throwable cause) {
		super(message, cause);
		this.statusCode = statusCode;
	}

	/** The HTTP status Jira answered with, null when no answer came. */
	public Integer getStatusCode() {
		return statusCode;
	}
}

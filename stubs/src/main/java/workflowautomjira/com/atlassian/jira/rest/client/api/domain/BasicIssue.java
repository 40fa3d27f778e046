// Jira REST client library replacement: the key of an issue Jira created.
package workflowautomjira.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

import lombok.Value;

@Value
public class BasicIssue {
	URI self;
	String key;
	Long id;
}

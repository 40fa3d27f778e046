// Jira REST client library replacement: the status of a Jira issue.
package workflowautomjira.com.atlassian.jira.rest.client.api.domain;

import lombok.Value;

@Value
public class Status {
	String name;
}

// Jira REST client library replacement: a Jira issue as read.
package workflowautomjira.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

import lombok.Value;

@Value
public class Issue {
	URI self;
	String key;
	Status status;
	User assignee;
}

// Jira REST client library replacement: a Jira user.
package workflowautomjira.com.atlassian.jira.rest.client.api.domain;

import lombok.Value;

@Value
public class User {
	String displayName;
}

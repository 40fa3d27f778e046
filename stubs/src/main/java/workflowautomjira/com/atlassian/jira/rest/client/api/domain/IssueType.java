// Jira REST client library replacement: an issue (request) type of a Jira project.
package workflowautomjira.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

import lombok.Value;

@Value
public class IssueType {
	URI self;
	Long id;
	String name;
	boolean isSubtask;
	String description;
	URI iconUri;
}

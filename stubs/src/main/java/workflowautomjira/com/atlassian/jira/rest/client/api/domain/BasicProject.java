// Jira REST client library replacement: a Jira project as listed.
package workflowautomjira.com.atlassian.jira.rest.client.api.domain;

import java.net.URI;

import lombok.Value;

@Value
public class BasicProject {
	URI self;
	String key;
	Long id;
	String name;
}

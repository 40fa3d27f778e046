// Jira REST client library replacement: the fields of an issue to create, by Jira field id.
package workflowautomjira.com.atlassian.jira.rest.client.api.domain.input;

import java.util.Map;

import lombok.Value;

@Value
public class IssueInput {
	Map<String, Object> fields;
}

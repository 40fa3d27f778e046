package org.bravibex.tm.plugin.workflow.automjira.domain;

import java.util.List;

import lombok.Data;

/**
 * A project's Jira automation workflow settings: the Jira server, project and request type that
 * tickets are created in, the state in which a ticket counts as automated, and the values of the
 * request type's mandatory custom fields.
 */
@Data
public class ConfigurationForProject {
	private Long projectId;
	private Long serverJira;
	private String projectKey;
	private Long requestType;
	private String finalState;
	private List<CustomFieldInfo> listCufs;
}

package org.bravibex.tm.plugin.workflow.automjira.domain;

import java.util.Collection;
import java.util.List;

import lombok.Data;

import workflowautomjira.com.atlassian.jira.rest.client.api.domain.BasicProject;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.IssueType;

/**
 * What the configuration page offers: the servers, the chosen server's Jira projects and the chosen
 * project's request types.
 */
@Data
public class Configuration {
	private Collection<RestThirdPartyServer> servers;
	private List<BasicProject> projects;
	private List<IssueType> requestTypes;
}

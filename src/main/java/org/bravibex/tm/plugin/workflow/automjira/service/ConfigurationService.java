/*
 * Defines the plugin's configuration operations: reading and saving a project's settings, building
 * the server, project and request-type choices for the settings page, querying a remote Jira
 * server for projects, request types, issues and mandatory custom fields, and removing the
 * configuration. The init methods take the stored settings map and turn it into selectable lists,
 * while the get-by methods query the remote server directly.
 */
package org.bravibex.tm.plugin.workflow.automjira.service;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.plugin.workflow.automjira.domain.Configuration;
import org.bravibex.tm.plugin.workflow.automjira.domain.ConfigurationForProject;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;
import org.bravibex.tm.plugin.workflow.automjira.domain.RestThirdPartyServer;

import workflowautomjira.com.atlassian.jira.rest.client.api.RestClientException;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.BasicProject;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.Issue;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.IssueType;

public interface ConfigurationService {
	Configuration getConfigurationPage(Long projectId);
	ConfigurationForProject getConfigurationForProject(Long projectId);
	void configurePlugin(Long projectId, ConfigurationForProject config);
	Collection<RestThirdPartyServer> toRestServers(List<BugTracker> btrackers);
	List<IssueType> initListRequestType(Map<String, String> conf);
	List<BasicProject> initListProjects(Map<String, String> conf);
	List<BasicProject> initEmptyListProjectsJira();
	List<IssueType> initEmptyListRequestType();
	/**
	 * Declares RestClientException for failures of the remote project query.
	 */
	List<BasicProject> getProjectByIdServer(Long idServer) throws RestClientException;

	List<IssueType> getRequestTypesByProject(String projectKey, Long serverId);

	void removeConfigurationPlugin(Long projectId);

	Issue getRemoteIssueKey(String remoteIssueKey, Long serverId) throws RestClientException;

	/**
	 * Expects conf to hold the keys written by PluginDao.storeConfigurationForProject, with
	 * serverForProject parseable as a number.
	 */
	void addRemoteSynchronisation(Long projectId, Map<String, String> conf);

	List<CustomFieldInfo> getMandatoryCustomFieldsByIssueTypeId(String projectKey, Long issueTypeId, Long idServer);
}

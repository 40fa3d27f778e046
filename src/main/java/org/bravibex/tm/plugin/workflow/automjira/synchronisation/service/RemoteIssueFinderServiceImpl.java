/*
 * Each lookup takes a fresh prototype JiraClient from the provider, authenticates it against the
 * given server and reads the issue. Try-with-resources closes the client on every path. A 404 from
 * Jira becomes null, and every other failure propagates.
 */
package org.bravibex.tm.plugin.workflow.automjira.synchronisation.service;

import jakarta.inject.Provider;

import org.springframework.stereotype.Service;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.plugin.workflow.automjira.client.JiraClient;

import workflowautomjira.com.atlassian.jira.rest.client.api.RestClientException;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.Issue;

@Service
public class RemoteIssueFinderServiceImpl implements RemoteIssueFinderService {
	private static final int NOT_FOUND = 404;
	private final Provider<JiraClient> provider;

	public RemoteIssueFinderServiceImpl(Provider<JiraClient> provider) {
		this.provider = provider;
	}

	@Override
	public Issue findRemoteIssueByKey(String key, BugTracker server) {
		try (JiraClient jiraClient = provider.get()) {
			jiraClient.jiraClientAuthentication(server);
			return jiraClient.getIssueJira(key);
		} catch (RestClientException ex) {
			// Comparing through Integer.equals handles the null status of an unreachable server
			// without unboxing.
			if (Integer.valueOf(NOT_FOUND).equals(ex.getStatusCode())) {
				return null;
			}
			throw ex;
		}
	}
}

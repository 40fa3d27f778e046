package org.bravibex.tm.plugin.workflow.automjira.synchronisation.service;

import org.bravibex.tm.domain.bugtracker.BugTracker;

import workflowautomjira.com.atlassian.jira.rest.client.api.domain.Issue;

/**
 * Reads a Jira issue by its key.
 */
public interface RemoteIssueFinderService {
	/**
	 * Null when the server no longer has the issue.
	 */
	Issue findRemoteIssueByKey(String key, BugTracker server);
}

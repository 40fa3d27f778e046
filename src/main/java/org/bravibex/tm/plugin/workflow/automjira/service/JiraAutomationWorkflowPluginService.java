/*
 * Declares two operations: creating a new ticket on the remote server with a given id, and
 * creating a test case's remote automation request extender when none exists.
 */
package org.bravibex.tm.plugin.workflow.automjira.service;

import java.io.IOException;

import org.bravibex.tm.api.plugin.PluginValidationException;

public interface JiraAutomationWorkflowPluginService {
	String createNewTicketRemoteServer(Long serverId) throws PluginValidationException, IOException;
	void createRemoteAutomationRequestExtenderForTestCaseIfNotExist(String key, Long testCaseId);
}

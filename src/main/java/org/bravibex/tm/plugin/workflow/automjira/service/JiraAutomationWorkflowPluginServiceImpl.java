/*
 * Creates Jira issues for test case automation requests and links existing issues to them. Both
 * public methods read the project's plugin configuration for the test case workspace and resolve
 * the configured bug tracker server from it. Any path that calls the server takes a Jira client
 * from the provider, authenticates it first and closes it when done. createNewTicketRemoteServer
 * decides whether a new issue is needed and returns its key.
 * createRemoteAutomationRequestExtenderForTestCaseIfNotExist records an existing issue against the
 * automation request as a persisted extender. Error messages are localized with one locale fixed
 * at construction.
 */
package org.bravibex.tm.plugin.workflow.automjira.service;

import jakarta.inject.Provider;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.springframework.stereotype.Service;
import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.tm.api.plugin.PluginValidationException;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.core.foundation.logger.Logger;
import org.bravibex.tm.core.foundation.logger.LoggerFactory;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.testcase.TestCase;
import org.bravibex.tm.domain.tf.automationrequest.AutomationRequest;
import org.bravibex.tm.domain.tf.automationrequest.RemoteAutomationRequestExtender;
import org.bravibex.tm.domain.tf.automationrequest.SynchronizableIssueStatus;
import org.bravibex.tm.plugin.workflow.automjira.client.JiraClient;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;
import org.bravibex.tm.plugin.workflow.automjira.helpers.LocaleWithFallback;
import org.bravibex.tm.plugin.workflow.automjira.repository.SynchronisationDao;
import org.bravibex.tm.plugin.workflow.automjira.synchronisation.service.IssueProcessingHelperService;
import org.bravibex.tm.plugin.workflow.automjira.synchronisation.service.RemoteIssueFinderService;
import org.bravibex.tm.service.bugtracker.BugTrackerFinderService;
import org.bravibex.tm.service.internal.repository.CustomTestCaseDao;
import org.bravibex.tm.service.internal.repository.RemoteAutomationRequestExtenderDao;
import org.bravibex.tm.service.project.GenericProjectManagerService;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

import workflowautomjira.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.Issue;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.Status;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.input.IssueInput;

@Service
public class JiraAutomationWorkflowPluginServiceImpl implements JiraAutomationWorkflowPluginService {
	/**
	 * Keys read from the plugin configuration map: the server id, the Jira status name treated as
	 * final, the Jira project key, the issue type id, and a JSON array of custom field
	 * descriptions.
	 */
	private static final String SERVER_FOR_PROJECT = "serverForProject";
	private static final String FINAL_STATE = "finalState";
	private static final String PROJECT_JIRA = "projectKey";
	private static final String REQUEST_TYPE = "requestType";
	private static final String LIST_CUFS = "listCufs";
	/**
	 * The id selects the configuration to read. The name constant is used only as a message key in
	 * the missing-configuration error.
	 */
	private static final String PLUGIN_ID = "henix.plugin.automation.workflow.automjira";
	private static final String PLUGIN_NAME = "henix.plugin.automation.workflow.automjira";
	private static final Logger LOGGER = LoggerFactory.getLogger(JiraAutomationWorkflowPluginServiceImpl.class);
	/**
	 * Source of Jira clients. Each method here that obtains one closes it before returning.
	 */
	private final Provider<JiraClient> provider;
	private final InternationalizationHelper i18nHelper;
	private final CustomTestCaseDao testCaseDao;
	private final BugTrackerFinderService serverFinder;
	private final RemoteAutomationRequestExtenderDao remoteAutomationRequestExtenderDao;
	private final GenericProjectManagerService projectManager;
	private final SynchronisationDao syncDao;
	private final RemoteIssueFinderService remoteIssueFinderService;
	private final Locale locale;
	private final IssueProcessingHelperService issueProcessingHelperService;

	public JiraAutomationWorkflowPluginServiceImpl(Provider<JiraClient> provider, InternationalizationHelper i18nHelper,
			CustomTestCaseDao testCaseDao, BugTrackerFinderService serverFinder,
			RemoteAutomationRequestExtenderDao remoteAutomationRequestExtenderDao,
			GenericProjectManagerService projectManager, SynchronisationDao syncDao,
			RemoteIssueFinderService remoteIssueFinderService,
			IssueProcessingHelperService issueProcessingHelperService) {
		this.provider = provider;
		this.i18nHelper = i18nHelper;
		this.testCaseDao = testCaseDao;
		this.serverFinder = serverFinder;
		this.remoteAutomationRequestExtenderDao = remoteAutomationRequestExtenderDao;
		this.projectManager = projectManager;
		this.syncDao = syncDao;
		this.remoteIssueFinderService = remoteIssueFinderService;
		// Resolved once and reused for every localized message this service throws.
		this.locale = LocaleWithFallback.getLocaleWithFallback();
		this.issueProcessingHelperService = issueProcessingHelperService;

	}

	/**
	 * Returns the key of a newly created Jira issue for the test case, or null when none is
	 * created. Without an existing extender a new issue is always created. With one, a new issue
	 * is created only if the linked issue cannot be found or is already automated, and the old
	 * extender is removed first.
	 */
	@Override
	public String createNewTicketRemoteServer(Long testCaseId) throws PluginValidationException, IOException {
		final TestCase testCase = testCaseDao.findById(testCaseId);
		final Map<String, String> pluginConfiguration = projectManager.getPluginConfigurationWithoutCheck(
				testCase.getProject().getId(), WorkspaceType.TEST_CASE_WORKSPACE, PLUGIN_ID);
		// An empty map means the plugin is not configured for this project, so no server or
		// project can be resolved. The message joins two localized texts.
		if (pluginConfiguration.isEmpty()) {
			String msg = i18nHelper.internationalize("automation.workflow.jira.message.erreur.configuration", locale)
					+ ": " + i18nHelper.internationalize(PLUGIN_NAME, locale);
			throw new PluginValidationException(msg);
		}
		// Long.parseLong throws NumberFormatException if the server key is absent or not numeric.
		final long serverId = Long.parseLong(pluginConfiguration.get(SERVER_FOR_PROJECT));
		final BugTracker bugtracker = serverFinder.findById(serverId);
		final AutomationRequest automationRequest = testCase.getAutomationRequest();
		// With no automation request there is nothing to track, so null is returned before any
		// remote call.
		if (automationRequest == null) {
			return null;
		}
		if (automationRequest.getRemoteAutomationRequestExtender() != null) {
			final RemoteAutomationRequestExtender rare = automationRequest.getRemoteAutomationRequestExtender();
			final Issue issue = this.remoteIssueFinderService.findRemoteIssueByKey(rare.getRemoteIssueKey(),
					bugtracker);
			// A found issue that has not reached the final state is still in progress, so the
			// extender is kept and nothing is created.
			if (issue != null && !isIssueAutomated(issue.getStatus(), rare.getSynchronizableIssueStatus(),
					pluginConfiguration.get(FINAL_STATE))) {
				LOGGER.debug("[AUTOM-JIRA-TICKET-CREATION] - The ticket already exists;");
				return null;
			}
			syncDao.removeRemoteAutomationRequestExtender(rare);
		}
		return createNewTicketJira(bugtracker, pluginConfiguration, testCase);
	}

	/**
	 * Links an existing Jira issue, given by its key, to the test case's automation request,
	 * unless a link already exists. If the test case has no automation request, an Error is thrown
	 * with a localized message.
	 */
	@Override
	public void createRemoteAutomationRequestExtenderForTestCaseIfNotExist(final String remoteIssueKey,
			final Long testCaseId) {
		final TestCase testCase = testCaseDao.findById(testCaseId);
		final AutomationRequest automationRequest = testCase.getAutomationRequest();
		if (automationRequest == null) {
			final String msgError = i18nHelper.internationalize("workflow.automation.jira.error.automation.request.null",
					locale);
			throw new Error(msgError);
		}
		if (automationRequest.getRemoteAutomationRequestExtender() != null) {
			LOGGER.debug("[AUTOM-JIRA-TICKET-CREATION] - Extender already exists");
			return;
		}
		// Obtained before the try, so the finally block closes it even if the configuration
		// lookup, authentication or save fails.
		final JiraClient jiraClient = provider.get();
		try {
			Map<String, String> conf = projectManager.getPluginConfigurationWithoutCheck(testCase.getProject().getId(),
					WorkspaceType.TEST_CASE_WORKSPACE, PLUGIN_ID);
			BugTracker bugtracker = serverFinder.findById(Long.parseLong(conf.get(SERVER_FOR_PROJECT)));

			final RemoteAutomationRequestExtender remoteRequestExtender = new RemoteAutomationRequestExtender();
			jiraClient.jiraClientAuthentication(bugtracker);
			final Issue issueJira = jiraClient.getIssueJira(remoteIssueKey);
			this.saveRemoteAutomRequestExtender(remoteRequestExtender, testCase, issueJira, bugtracker, jiraClient);
			// Sets the saved extender on the in-memory automation request, so this object reports
			// the link without being reloaded.
			testCase.getAutomationRequest().setRemoteAutomationRequestExtender(remoteRequestExtender);
		} catch (BugTrackerNoCredentialsException ex) {
			final String message = i18nHelper.internationalize("thirdpartyserver.admin.messages.testcreds.fail", locale);
			throw new BugTrackerNoCredentialsException(message, ex);
		} finally {
			if (jiraClient != null) {
				jiraClient.close();
			}
		}
	}

	/**
	 * Builds and submits an issue in the configured Jira project with the configured issue type,
	 * and returns the new issue's key. Long.valueOf throws NumberFormatException if the issue type
	 * key is missing.
	 */
	private String createNewTicketJira(BugTracker bugtracker, Map<String, String> pluginConfiguration, TestCase testCase)
			throws IOException {
		List<CustomFieldInfo> listCufInfo = null;
		final Long issueTypeId = Long.valueOf(pluginConfiguration.get(REQUEST_TYPE));
		String projectKey = pluginConfiguration.get(PROJECT_JIRA);
		try (JiraClient jiraClient = provider.get()) {
			// Custom field mappings are optional. When the key is absent, the list stays null and
			// is passed as null to getIssueInput.
			if (pluginConfiguration.get(LIST_CUFS) != null) {
				listCufInfo = new JsonMapper().readValue(pluginConfiguration.get(LIST_CUFS),
						new TypeReference<List<CustomFieldInfo>>() {
						});
			}
			// The same client is authenticated, then builds the input and creates the issue.
			// Try-with-resources closes it.
			jiraClient.jiraClientAuthentication(bugtracker);
			IssueInput issueInput = jiraClient.getIssueInput(projectKey, issueTypeId, testCase, listCufInfo);
			final BasicIssue remoteIssue = jiraClient.createIssue(issueInput);
			return remoteIssue.getKey();
		} catch (BugTrackerNoCredentialsException ex) {
			final String message = i18nHelper.internationalize("thirdpartyserver.admin.messages.testcreds.fail", locale);
			throw new BugTrackerNoCredentialsException(message, ex);
		}
	}

	/**
	 * Fills the extender from the fetched issue and persists it. A missing status or assignee is
	 * stored as "N/A". The sync value is a JSON snapshot built by the helper service from the test
	 * case.
	 */
	private void saveRemoteAutomRequestExtender(RemoteAutomationRequestExtender remoteRequestExtender,
			final TestCase testCase, final Issue issueJira, final BugTracker bugtracker,
			final JiraClient jiraClient) {
		final String valueSentForSync = issueProcessingHelperService.getValueSentForSync(testCase);
		remoteRequestExtender.setAutomationRequest(testCase.getAutomationRequest());
		remoteRequestExtender.setRemoteIssueKey(issueJira.getKey());
		remoteRequestExtender.setRemoteRequestStatus(issueJira.getStatus() != null ? issueJira.getStatus().getName() : "N/A");
		try {
			remoteRequestExtender.setRemoteRequestUrl(jiraClient.makeViewIssueUrl(bugtracker, issueJira).toString());
		} catch (MalformedURLException e) {
			remoteRequestExtender.setRemoteRequestUrl(issueJira.getSelf().toString());
		}
		remoteRequestExtender.setRemoteAssignedTo(
				issueJira.getAssignee() != null ? issueJira.getAssignee().getDisplayName() : "N/A");
		remoteRequestExtender.setServer(bugtracker);
		remoteRequestExtender.setAutomationRequest(testCase.getAutomationRequest());
		remoteRequestExtender.setSentValueForSync(valueSentForSync);
		remoteAutomationRequestExtenderDao.save(remoteRequestExtender);

	}

	/**
	 * True only when all three values are present, the extender is marked TO_SYNCHRONIZE, and the
	 * issue status name equals the configured final state, ignoring case. Example: final state
	 * "Done", issue status "done", TO_SYNCHRONIZE gives true. Any null gives false.
	 */
	private boolean isIssueAutomated(final Status issueStatus,
			final SynchronizableIssueStatus rareSynchronizableIssueStatus,
			final String pluginConfigurationStatus) {
		if (issueStatus != null && rareSynchronizableIssueStatus != null && pluginConfigurationStatus != null) {
            return SynchronizableIssueStatus.TO_SYNCHRONIZE.equals(rareSynchronizableIssueStatus)
                    && pluginConfigurationStatus.equalsIgnoreCase(issueStatus.getName());
        }
		return false;
	}
}

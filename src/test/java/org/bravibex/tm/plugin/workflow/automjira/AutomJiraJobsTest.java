/*
 * Drives the plug-in's jobs end to end as text commands to ExampleHost.execute, against a Jira
 * server started once for the class from jira-seed.json. Before each test, every Jira-kind bug
 * tracker is pointed at that server's port and the user is reset to admin. Assertions read the
 * JSON text that execute prints, or its "error: <class>: <message>" form. Ids and values in the
 * expectations come from the seeded host database and the Jira seed.
 */
package org.bravibex.tm.plugin.workflow.automjira;

import static org.assertj.core.api.Assertions.assertThat;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Base64;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.transaction.annotation.Transactional;

import examplehost.ExampleHost;
import jirastandin.JiraServer;

/**
 * The plug-in's jobs, typed as commands to the example host (host stand-in, plug-in loaded through
 * its start) against a Jira stand-in on a free port. Each test's changes to the host are rolled back.
 */
@SpringBootTest(classes = ExampleHost.class)
@Transactional
class AutomJiraJobsTest {
	/**
	 * This is used both as the configure argument and as the expected stored value, so the saved
	 * list must round-trip with the same field order.
	 */
	private static final String TEAM_QA = "[{\"id\":\"customfield_10100\",\"name\":\"Team\",\"value\":\"QA\"}]";
	private static JiraServer jira;
	private static int port;
	@Autowired
	private ExampleHost host;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	@BeforeAll
	static void startJira() throws Exception {
		jira = new JiraServer(AutomJiraJobsTest.class.getResourceAsStream("/jira-seed.json"));
		// Port 0 asks for any free port; the port actually bound is returned and used in every URL
		// below.
		port = jira.start(0);
	}

	@AfterAll
	static void stopJira() {
		jira.stop();
	}

	@BeforeEach
	void pointTrackersAtJiraAndActAsAdmin() {
		// Runs inside the test transaction, so it is rolled back with everything else. Only
		// trackers whose kind starts with "jira" are redirected.
		jdbcTemplate.update("update bug_tracker set url = ? where kind like 'jira%'", "http://localhost:" + port);
		// The host is one shared bean that keeps its current user between calls, so a test that
		// switched user must not leak into the next one.
		host.execute("as admin ROLE_ADMIN");
	}

	@Test
	void pageOffersServersWithCredentialsThenTheSavedServersProjectsAndRequestTypes() {
		// With nothing saved, the page shows a single "None" placeholder project (key "", id 0)
		// and no request types. containsSubsequence also checks the server order: a server whose
		// password Jira refuses is still offered, while one without credentials and a non-Jira
		// tracker are not.
		assertThat(host.execute("page 1")).contains("\"projects\":[{\"self\":null,\"key\":\"\",\"id\":0,\"name\":\"None\"}]",
				"\"requestTypes\":null").containsSubsequence("\"id\":0,\"name\":\"None\"", "Jira Server", "Jira refusing the password",
				"Jira Cloud").doesNotContain("Jira without credentials", "Mantis");
		assertThat(host.execute("page 3")).contains("\"key\":\"ABC\"", "\"key\":\"XYZ\"", "\"name\":\"Automation request\"");
	}

	@Test
	void pageGivesNoRequestTypesWhenTheSavedProjectIsNoLongerOnJira() {
		// A saved key that Jira no longer knows still yields the project list, with null request
		// types instead of an error.
		host.execute("configure 1 1 GONE 10001 Done");
		assertThat(host.execute("page 1")).contains("\"key\":\"ABC\"", "\"requestTypes\":null");
	}

	@Test
	void configureStoresTheSettingsAndUpdatesTheProjectsSynchronisation() {
		assertThat(host.execute("configure 1 1 ABC 10001 Done " + TEAM_QA)).isEqualTo("\"ok\"");
		assertThat(host.execute("conf 1")).contains("\"listCufs\":" + TEAM_QA, "\"projectKey\":\"ABC\"", "\"serverJira\":1");
		String sync = "sql select id, select_value from remote_synchronisation where project_id = 1";
		// Comparing the whole row after the text replacement proves the existing synchronisation
		// is updated in place: same id, no new row. For example, "project =ABC AND issuetype =
		// 10001" becomes "project =XYZ AND issuetype = 10003".
		String first = host.execute(sync);
		assertThat(first).contains("project =ABC AND issuetype = 10001");
		host.execute("configure 1 1 XYZ 10003 Closed");
		assertThat(host.execute(sync)).isEqualTo(first.replace("ABC", "XYZ").replace("10001", "10003"));
	}

	@Test
	void confGivesTheSavedConfigurationOrAnEmptyOne() {
		// The exact text is compared, so key order and every field matter; an unconfigured project
		// gives an object with only projectId set.
		assertThat(host.execute("conf 3")).isEqualTo("{\"finalState\":\"Done\",\"listCufs\":" + TEAM_QA
				+ ",\"projectId\":3,\"projectKey\":\"ABC\",\"requestType\":10001,\"serverJira\":1}");
		assertThat(host.execute("conf 2")).isEqualTo("{\"finalState\":null,\"listCufs\":null,\"projectId\":2,"
				+ "\"projectKey\":null,\"requestType\":null,\"serverJira\":null}");
		// The word "null" typed as the request type is saved as a null request type.
		host.execute("configure 2 1 ABC null Done");
		assertThat(host.execute("conf 2")).contains("\"projectKey\":\"ABC\",\"requestType\":null");
	}

	@Test
	void removeClearsTheSettingsTheSynchronisationsAndTheExtenders() {
		host.execute("remove 3");
		assertThat(host.execute("conf 3")).contains("\"projectKey\":null");
		assertThat(host.execute("sql select count(*) n from remote_synchronisation where project_id = 3")).isEqualTo("[{\"N\":0}]");
		// Counts every extender row, not only those of project 3.
		assertThat(host.execute("sql select count(*) n from remote_automation_request_extender")).isEqualTo("[{\"N\":0}]");
	}

	@Test
	void projectsListsJiraProjectsOrGivesTheLocalizedNoCredentialsMessage() {
		assertThat(host.execute("projects 1")).contains("\"key\":\"ABC\"", "\"key\":\"XYZ\"");
		// The argument is a server id. Server 4 has credentials that Jira refuses, and
		// jiraClientAuthentication turns that 401 or 403 into the same no-credentials message as a
		// missing login.
		assertThat(host.execute("projects 3")).startsWith("error: ").contains("BugTrackerNoCredentialsException",
				"from the server Jira without credentials.");
		assertThat(host.execute("projects 4")).contains("from the server Jira refusing the password.");
	}

	@Test
	void usersWithoutRightsAreRefused() {
		// A user with no authorities is refused by method security on every service call;
		// MANAGE_PROJECT is enough to read a configuration.
		host.execute("as someone");
		for (String command : new String[] {"page 1", "conf 1", "configure 1 1 ABC 10001 Done", "projects 1"}) {
			assertThat(host.execute(command)).startsWith("error: ").endsWith("Access Denied");
		}
		host.execute("as jdoe MANAGE_PROJECT");
		assertThat(host.execute("conf 1")).contains("\"projectId\":1");
	}

	@Test
	void typesListsTheRequestTypesOfAJiraProject() {
		// The host passes these words as (project key, server id).
		assertThat(host.execute("types 1 ABC")).contains("\"id\":10001,\"name\":\"Automation request\"", "\"id\":10002,\"name\":\"Bug\"");
	}

	@Test
	void fieldsListsOnlyTheRequiredCustomFields() {
		// Non-required and non-custom fields are filtered out, and the value comes back as "".
		assertThat(host.execute("fields 1 ABC 10001")).isEqualTo("[{\"id\":\"customfield_10100\",\"name\":\"Team\",\"value\":\"\"}]");
	}

	@Test
	void issueGivesStatusAndAssigneeOrNullWhenJiraHasNone() {
		assertThat(host.execute("issue 1 ABC-1")).contains("\"key\":\"ABC-1\"", "\"status\":{\"name\":\"In Progress\"}",
				"\"assignee\":{\"displayName\":\"Jira Bot\"}");
		// Jira answers 404 for this key, and RemoteIssueFinderServiceImpl turns that into null.
		assertThat(host.execute("issue 1 ABC-404")).isEqualTo("null");
	}

	@Test
	void ticketCreatesTheJiraIssueFromTheTestCaseAndTheConfiguration() throws Exception {
		// execute prints the key as a JSON string, so the quotes are stripped before matching.
		String key = host.execute("ticket 3").replace("\"", "");
		assertThat(key).matches("ABC-\\d+");
		// Reads the created issue straight from Jira with the tracker's login, to check what was
		// posted: summary and description from test case 3, the custom field value from project
		// 3's configuration, and the issue type id as a string.
		HttpRequest read = HttpRequest.newBuilder(URI.create("http://localhost:" + port + "/rest/api/2/issue/" + key))
				.header("Authorization", "Basic " + Base64.getEncoder().encodeToString("tm-bot:tm-secret".getBytes())).build();
		assertThat(HttpClient.newHttpClient().send(read, HttpResponse.BodyHandlers.ofString()).body()).contains(
				"\"summary\":\"KW-3 - Search items\"", "Test case ID: 3", "features/3_Search_items.feature",
				"\"customfield_10100\":\"QA\"", "\"issuetype\":{\"id\":\"10001\"}", "\"status\":{\"name\":\"To Do\"}");
	}

	@Test
	void ticketKeepsALiveLinkedTicketAndReplacesAGoneOrAutomatedOne() {
		// Test cases 5 and 6 get new keys, 4 keeps its ticket and gets none, and test case 7,
		// which has no automation request, gives null. Afterwards only automation request 4 still
		// has an extender.
		assertThat(host.execute("ticket 4")).isEqualTo("null");
		assertThat(host.execute("ticket 5")).matches("\"ABC-\\d+\"");
		assertThat(host.execute("ticket 6")).matches("\"ABC-\\d+\"");
		assertThat(host.execute("sql select automation_request_id from remote_automation_request_extender"))
				.isEqualTo("[{\"AUTOMATION_REQUEST_ID\":4}]");
		assertThat(host.execute("ticket 7")).isEqualTo("null");
	}

	@Test
	void ticketOnAnUnconfiguredProjectGivesTheConfigurationError() {
		assertThat(host.execute("ticket 1")).isEqualTo("error: org.bravibex.tm.api.plugin.PluginValidationException: "
				+ "The Jira automation workflow is not configured for this project: Jira automation workflow");
	}

	@Test
	void linkStoresTheExtenderOnceOrFailsWithoutAutomationRequest() {
		String extender = "sql select remote_issue_key, remote_request_status, remote_request_url, remote_assigned_to, server_id, "
				+ "sent_value_for_sync from remote_automation_request_extender where automation_request_id = 3";
		// A second link with another key leaves the stored row unchanged. sent_value_for_sync
		// holds JSON inside a JSON result, hence the escaped quotes in the expected text.
		assertThat(host.execute("link 3 ABC-1")).isEqualTo("\"ok\"");
		String linked = host.execute(extender);
		assertThat(linked).contains("\"REMOTE_ISSUE_KEY\":\"ABC-1\"", "\"REMOTE_REQUEST_STATUS\":\"In Progress\"",
				"\"REMOTE_REQUEST_URL\":\"http://localhost:" + port + "/browse/ABC-1\"", "\"REMOTE_ASSIGNED_TO\":\"Jira Bot\"",
				"\"SERVER_ID\":1", "\\\"reference\\\":\\\"KW-3\\\"");
		host.execute("link 3 ABC-2");
		assertThat(host.execute(extender)).isEqualTo(linked);
		assertThat(host.execute("link 7 ABC-1")).isEqualTo("error: java.lang.Error: The test case has no automation request.");
	}

	@Test
	void describeGivesAStandardTestCasesSummaryAndDescription() {
		// The eight backslashes in the Java literal are four in the output, which JSON escaping
		// makes from two backslashes in the description text after the id.
		assertThat(host.execute("describe 1")).contains("\"summary\":\"TC-12 - Login\"", "Test case ID: 1\\\\\\\\",
				"Test case UUID: 5f0c3a52-0001", "Test case URL: http://localhost:8080/tm/test-case-workspace/test-case/1",
				"Automated test script: /Alpha/tests/login.robot", "Priority: 3", "Transmitted by: jdoe",
				"\\\"scriptTA\\\":\\\"/Alpha/tests/login.robot\\\"");
	}

	@Test
	void describeGivesAGherkinTestCasesScmPathWithItsFolders() {
		// Without a priority or transmitter, "N/A" is shown. The SCM path is built from the test
		// case's folders and GetFilenameTestCaseVisitor's file name, accents stripped, and the
		// exact match includes the trailing space.
		assertThat(host.execute("describe 2")).contains("\"summary\":\"Créer un compte\"", "Priority: N/A", "Transmitted by: N/A",
				"\"scmPath\":\"https://git.example.org/tests-repo/blob/main/features/Dossier_e/Cas_1/2_Creer_un_compte.feature \"");
	}

	@Test
	void newtxOpensAnIndependentTransactionAndCommitsIt() {
		// createTransaction gives a new transaction even though execute already runs inside one,
		// and the host's commit completes it.
		assertThat(host.execute("newtx")).isEqualTo("{\"completed\":true,\"newTransaction\":true}");
	}
}

/*
 * Wraps the Jira REST API v2 calls the plug-in needs, using java.net.http with basic
 * authentication. jiraClientAuthentication must run first: it sets serverUrl and the Authorization
 * header, and send reads both on every request. Each public call goes through send, which builds
 * the URL, turns a failed exchange or any status of 400 or more into a RestClientException, and
 * returns the parsed JSON tree. The callers then map that tree into the jira-rest-client domain
 * objects through text and uri. The bean is prototype-scoped, so each instance owns its own
 * HttpClient, which close releases.
 */
package org.bravibex.tm.plugin.workflow.automjira.client;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.bravibex.csp.core.bugtracker.core.BugTrackerNoCredentialsException;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.servers.StoredCredentials;
import org.bravibex.tm.domain.testcase.TestCase;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;
import org.bravibex.tm.plugin.workflow.automjira.synchronisation.service.IssueProcessingHelperService;
import org.bravibex.tm.service.servers.CredentialsProvider;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;

import workflowautomjira.com.atlassian.jira.rest.client.api.RestClientException;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.BasicIssue;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.BasicProject;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.Issue;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.IssueType;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.Status;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.User;
import workflowautomjira.com.atlassian.jira.rest.client.api.domain.input.IssueInput;

/**
 * Talks to one Jira server through its REST API v2, with basic authentication. A new client is
 * taken for each call and authenticated with jiraClientAuthentication before any other request.
 * Any answer of 400 or more gives a RestClientException carrying the status and Jira's messages.
 */
@Component
@Scope(ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class JiraClient implements AutoCloseable {
	/**
	 * Joined between serverUrl and each relative path, so "project" becomes
	 * "<server>/rest/api/2/project".
	 */
	private static final String API = "/rest/api/2/";
	/**
	 * Only required fields whose id has this prefix are reported, so a required system field such
	 * as "summary" is skipped.
	 */
	private static final String CUSTOM_FIELD_PREFIX = "customfield_";
	private final CredentialsProvider credentialsProvider;
	private final IssueProcessingHelperService issueProcessingHelperService;
	/**
	 * Created with the instance and released only by close, so a caller that takes a client should
	 * close it, as with try-with-resources.
	 */
	private final HttpClient httpClient = HttpClient.newHttpClient();
	private final JsonMapper mapper = new JsonMapper();
	/**
	 * Both stay null until jiraClientAuthentication succeeds in setting them; send uses them
	 * without checking.
	 */
	private String serverUrl;
	private String authorization;

	public JiraClient(CredentialsProvider credentialsProvider, IssueProcessingHelperService issueProcessingHelperService) {
		this.credentialsProvider = credentialsProvider;
		this.issueProcessingHelperService = issueProcessingHelperService;
	}

	/**
	 * Uses the server's application-level credentials, and checks them on Jira.
	 */
	public void jiraClientAuthentication(BugTracker bugtracker) {
		// An empty Optional fails here, before any network call, with the exception callers treat
		// as missing credentials.
		StoredCredentials credentials = credentialsProvider.getAppLevelCredentials(bugtracker)
				.orElseThrow(() -> new BugTrackerNoCredentialsException("No credentials for " + bugtracker.getName(), null));
		// The trailing slash is dropped so that joining with API gives one slash: "x/" becomes
		// "x", then "x/rest/api/2/...".
		serverUrl = StringUtils.removeEnd(bugtracker.getUrl(), "/");
		// This is the HTTP basic scheme: "Basic " followed by the Base64 of "login:password"
		// encoded as UTF-8.
		authorization = "Basic " + Base64.getEncoder().encodeToString(
				(credentials.getLogin() + ":" + credentials.getPassword()).getBytes(StandardCharsets.UTF_8));
		try {
			// The "myself" call only proves that Jira accepts the credentials; its body is
			// discarded.
			send("GET", "myself", null);
		} catch (RestClientException ex) {
			// The status is null when Jira could not be reached (see send), so it is checked
			// before unboxing. Only 401 and 403 become a no-credentials error; any other failure
			// is rethrown unchanged.
			if (ex.getStatusCode() != null && (ex.getStatusCode() == 401 || ex.getStatusCode() == 403)) {
				throw new BugTrackerNoCredentialsException("Jira refused the credentials for " + bugtracker.getName(), ex);
			}
			throw ex;
		}
	}

	public Iterable<BasicProject> getAllVisibleProjects() {
		List<BasicProject> projects = new ArrayList<>();
		for (JsonNode project : send("GET", "project", null)) {
			projects.add(new BasicProject(uri(project.path("self")), text(project.path("key")),
					project.path("id").asLong(), text(project.path("name"))));
		}
		return projects;
	}

	public Iterable<IssueType> getRequestTypesByProject(String projectKey) {
		List<IssueType> issueTypes = new ArrayList<>();
		// The createmeta answer is a page object whose "values" array holds the types. When
		// "values" is absent, path gives a missing node, which iterates as empty, so the list is
		// empty.
		for (JsonNode type : send("GET", "issue/createmeta/" + projectKey + "/issuetypes", null).path("values")) {
			issueTypes.add(new IssueType(uri(type.path("self")), type.path("id").asLong(), text(type.path("name")),
					type.path("subtask").asBoolean(), text(type.path("description")), uri(type.path("iconUrl"))));
		}
		return issueTypes;
	}

	/**
	 * The required custom fields of the issue type, each with an empty value.
	 */
	public List<CustomFieldInfo> listMandatoryCufsInfoForIssueType(String projectKey, Long issueTypeId) {
		List<CustomFieldInfo> cufs = new ArrayList<>();
		String path = "issue/createmeta/" + projectKey + "/issuetypes/" + issueTypeId;
		// Example: a required "customfield_10100" named "Team" is kept as ("customfield_10100",
		// "Team", ""); a field that is not required, or "summary", is skipped.
		// StringUtils.startsWith gives false for a null fieldId.
		for (JsonNode field : send("GET", path, null).path("values")) {
			String fieldId = text(field.path("fieldId"));
			if (field.path("required").asBoolean() && StringUtils.startsWith(fieldId, CUSTOM_FIELD_PREFIX)) {
				cufs.add(new CustomFieldInfo(fieldId, text(field.path("name")), ""));
			}
		}
		return cufs;
	}

	public Issue getIssueJira(String issueKey) {
		// Jira sends "assignee": null when nobody is assigned; path on that null node gives a
		// missing node, so text returns null and the Issue gets no User. The same holds for
		// status.
		JsonNode issue = send("GET", "issue/" + issueKey, null);
		JsonNode fields = issue.path("fields");
		String status = text(fields.path("status").path("name"));
		String assignee = text(fields.path("assignee").path("displayName"));
		return new Issue(uri(issue.path("self")), text(issue.path("key")), status != null ? new Status(status) : null,
				assignee != null ? new User(assignee) : null);
	}

	public URL makeViewIssueUrl(BugTracker bugtracker, Issue issue) throws MalformedURLException {
		try {
			// Example: url "x/" and key "ABC-1" give "x/browse/ABC-1". URI.create and toURL throw
			// IllegalArgumentException on bad syntax or a relative URI, and the catch rethrows
			// that as the declared MalformedURLException.
			return URI.create(StringUtils.removeEnd(bugtracker.getUrl(), "/") + "/browse/" + issue.getKey()).toURL();
		} catch (IllegalArgumentException ex) {
			throw new MalformedURLException(ex.getMessage());
		}
	}

	/**
	 * The summary and description come from the test case; each custom field's value is sent under
	 * its Jira field id.
	 */
	public IssueInput getIssueInput(String projectKey, Long issueTypeId, TestCase testCase, List<CustomFieldInfo> cufs) {
		// Insertion order is kept, so the JSON lists project, issuetype, summary and description
		// before the custom fields. A custom field whose id repeats an earlier key replaces that
		// value, and the last duplicate in cufs wins.
		Map<String, Object> fields = new LinkedHashMap<>();
		fields.put("project", Map.of("key", projectKey));
		// The id is sent as a JSON string, so 10001 becomes {"id":"10001"}.
		fields.put("issuetype", Map.of("id", String.valueOf(issueTypeId)));
		fields.put("summary", issueProcessingHelperService.buildIssueSummary(testCase));
		fields.put("description", issueProcessingHelperService.buildIssueDescription(testCase));
		// A null list sends no custom fields at all.
		if (cufs != null) {
			cufs.forEach(cuf -> fields.put(cuf.getId(), cuf.getValue()));
		}
		return new IssueInput(fields);
	}

	public BasicIssue createIssue(IssueInput issueInput) {
		// The body is serialized by the same mapper; from Jira's answer only self, key and id are
		// read.
		JsonNode issue = send("POST", "issue", issueInput);
		return new BasicIssue(uri(issue.path("self")), text(issue.path("key")), issue.path("id").asLong());
	}

	@Override
	public void close() {
		httpClient.close();
	}

	/**
	 * The path is appended as given, so it must already be valid URI text, or URI.create throws
	 * IllegalArgumentException. A JSON body is sent only when body is non-null; otherwise the
	 * request carries no body.
	 */
	private JsonNode send(String method, String path, Object body) {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(serverUrl + API + path))
				.header("Authorization", authorization).header("Accept", "application/json");
		if (body != null) {
			request.header("Content-Type", "application/json")
					.method(method, HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(body)));
		} else {
			request.method(method, HttpRequest.BodyPublishers.noBody());
		}
		HttpResponse<String> response;
		try {
			response = httpClient.send(request.build(), HttpResponse.BodyHandlers.ofString());
		} catch (IOException ex) {
			// A null status marks a transport failure; callers test for null before comparing
			// codes.
			throw new RestClientException(null, "Jira at " + serverUrl + " could not be reached: " + ex.getMessage(), ex);
		} catch (InterruptedException ex) {
			// Restores the interrupt flag cleared by the exception, so code further up can still
			// see the interruption.
			Thread.currentThread().interrupt();
			throw new RestClientException(null, "Interrupted while calling Jira", ex);
		}
		if (response.statusCode() >= 400) {
			throw new RestClientException(response.statusCode(), errorMessage(response), null);
		}
		return mapper.readTree(response.body());
	}

	private String errorMessage(HttpResponse<String> response) {
		List<String> messages = new ArrayList<>();
		try {
			// Jira reports errors as an "errorMessages" array plus an "errors" object of field to
			// message. Example: 400 with {"errorMessages":["Bad"],"errors":{"summary":"required"}}
			// gives "Jira answered 400: Bad; summary: required". Missing parts iterate as empty.
			JsonNode error = mapper.readTree(response.body());
			error.path("errorMessages").forEach(message -> messages.add(message.asString()));
			error.path("errors").properties().forEach(field -> messages.add(field.getKey() + ": " + field.getValue().asString()));
		} catch (RuntimeException ex) {
			messages.add(response.body());
		}
		return "Jira answered " + response.statusCode() + ": " + String.join("; ", messages);
	}

	/**
	 * Null unless the node is a JSON string, so a missing field, a JSON null or a number all give
	 * null.
	 */
	private static String text(JsonNode node) {
		return node.stringValue(null);
	}

	/**
	 * Null for any node that is not a string; a malformed string still makes URI.create throw
	 * IllegalArgumentException.
	 */
	private static URI uri(JsonNode node) {
		return node.isString() ? URI.create(node.stringValue()) : null;
	}
}

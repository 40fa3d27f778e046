// Jira server stand-in: a small in-memory Jira REST API v2 server, on the JDK's HttpServer, that
// answers the calls the plug-in's JiraClient makes. It starts from a JSON seed file (users, projects
// with their issue types and fields, issues) and asks for basic authentication on every call.
// Start: JiraServer PORT SEED_FILE
package jirastandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import tools.jackson.databind.JsonNode;
import tools.jackson.databind.json.JsonMapper;
import tools.jackson.databind.node.ObjectNode;

public class JiraServer {
	private static final String API = "/rest/api/2/";
	private final JsonMapper mapper = new JsonMapper();
	private final JsonNode seed;
	private final Map<String, ObjectNode> issues = new LinkedHashMap<>();
	private HttpServer server;

	public JiraServer(InputStream seedJson) {
		seed = mapper.readTree(seedJson);
		seed.path("issues").forEach(issue -> issues.put(text(issue.path("key")), (ObjectNode) issue));
	}

	public static void main(String[] args) throws IOException {
		try (InputStream seedJson = new FileInputStream(args[1])) {
			int port = new JiraServer(seedJson).start(Integer.parseInt(args[0]));
			System.out.println("Jira stand-in listening on http://localhost:" + port);
		}
	}

	/** Listens on the loopback address; port 0 takes a free port. Gives the port. */
	public int start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private record Answer(int status, Object body) {
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		JsonNode user = authenticatedUser(exchange);
		if (user == null) {
			answer = error(401, "You are not authenticated. Authentication required to perform this operation.");
		} else {
			answer = route(exchange, user);
		}
		byte[] body = mapper.writeValueAsBytes(answer.body());
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(answer.status(), body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private JsonNode authenticatedUser(HttpExchange exchange) {
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		String[] login = new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2);
		for (JsonNode user : seed.path("users")) {
			if (login.length == 2 && text(user.path("name")).equals(login[0]) && text(user.path("password")).equals(login[1])) {
				return user;
			}
		}
		return null;
	}

	private Answer route(HttpExchange exchange, JsonNode user) throws IOException {
		String base = "http://" + exchange.getRequestHeaders().getFirst("Host");
		String path = exchange.getRequestURI().getPath();
		String[] parts = path.startsWith(API) ? path.substring(API.length()).split("/") : new String[] {""};
		boolean get = exchange.getRequestMethod().equals("GET");
		if (get && path.equals(API + "myself")) {
			return new Answer(200, Map.of("name", text(user.path("name")), "displayName", text(user.path("displayName"))));
		}
		if (get && path.equals(API + "project")) {
			List<Object> projects = new ArrayList<>();
			seed.path("projects").forEach(project -> projects.add(Map.of("self", base + API + "project/" + text(project.path("id")),
					"id", text(project.path("id")), "key", text(project.path("key")), "name", text(project.path("name")))));
			return new Answer(200, projects);
		}
		if (get && parts.length >= 4 && parts[0].equals("issue") && parts[1].equals("createmeta") && parts[3].equals("issuetypes")) {
			return createMeta(base, parts);
		}
		if (exchange.getRequestMethod().equals("POST") && path.equals(API + "issue")) {
			return createIssue(base, mapper.readTree(exchange.getRequestBody()).path("fields"));
		}
		if (get && parts.length == 2 && parts[0].equals("issue")) {
			return readIssue(base, parts[1]);
		}
		return error(404, "No resource at " + path);
	}

	private Answer createMeta(String base, String[] parts) {
		JsonNode project = project(parts[2]);
		if (project == null) {
			return error(404, "No project could be found with key '" + parts[2] + "'.");
		}
		List<Object> values = new ArrayList<>();
		if (parts.length == 4) {
			project.path("issueTypes").forEach(type -> values.add(Map.of("self", base + API + "issuetype/" + text(type.path("id")),
					"id", text(type.path("id")), "name", text(type.path("name")), "description", text(type.path("description")),
					"subtask", type.path("subtask").asBoolean(), "iconUrl", base + "/images/icons/issuetypes/" + text(type.path("id")) + ".png")));
		} else {
			JsonNode type = issueType(project, parts[4]);
			if (type == null) {
				return error(404, "No issue type with id '" + parts[4] + "' in project '" + parts[2] + "'.");
			}
			type.path("fields").forEach(values::add);
		}
		// Jira pages this list by the startAt and maxResults query parameters; the stub ignores
		// them and sends every value at once, with startAt 0 and maxResults 50 even when total is
		// higher.
		return new Answer(200, Map.of("maxResults", 50, "startAt", 0, "total", values.size(), "values", values));
	}

	private Answer createIssue(String base, JsonNode fields) {
		Map<String, String> errors = new LinkedHashMap<>();
		JsonNode project = project(text(fields.path("project").path("key")));
		JsonNode type = project == null ? null : issueType(project, text(fields.path("issuetype").path("id")));
		if (project == null) {
			errors.put("project", "valid project is required");
		} else if (type == null) {
			errors.put("issuetype", "valid issue type is required");
		} else {
			type.path("fields").forEach(field -> {
				// Only a non-null scalar counts as given, so an object value such as {"name":
				// "High"}, which Jira accepts, is reported missing here; unknown fields, which
				// Jira rejects, pass.
				if (field.path("required").asBoolean() && text(fields.path(text(field.path("fieldId")))).isBlank()) {
					errors.put(text(field.path("fieldId")), text(field.path("name")) + " is required.");
				}
			});
		}
		if (!errors.isEmpty()) {
			return new Answer(400, Map.of("errorMessages", List.of(), "errors", errors));
		}
		String prefix = text(project.path("key")) + "-";
		// Jira numbers keys from a per-project counter; here it is one more than the stored keys
		// with this prefix, so with PROJ-1 and PROJ-2 stored the new key is PROJ-3.
		String key = prefix + (issues.keySet().stream().filter(existing -> existing.startsWith(prefix)).count() + 1);
		ObjectNode issue = mapper.createObjectNode();
		issue.put("key", key);
		issue.put("status", "To Do");
		issue.set("fields", fields);
		issues.put(key, issue);
		return new Answer(201, Map.of("id", id(key), "key", key, "self", base + API + "issue/" + key));
	}

	private Answer readIssue(String base, String key) {
		ObjectNode issue = issues.get(key);
		if (issue == null) {
			return error(404, "Issue does not exist or you do not have permission to see it.");
		}
		ObjectNode fields = ((ObjectNode) issue.path("fields")).deepCopy();
		fields.putObject("status").put("name", text(issue.path("status")));
		if (text(issue.path("assignee")).isEmpty()) {
			fields.putNull("assignee");
		} else {
			fields.putObject("assignee").put("displayName", text(issue.path("assignee")));
		}
		return new Answer(200, Map.of("id", id(key), "key", key, "self", base + API + "issue/" + key, "fields", fields));
	}

	private String id(String key) {
		// Jira stores a numeric id per issue; here the id is 10000 plus the key's place in
		// insertion order, seeded issues first, so the third issue gets 10002.
		return String.valueOf(10000 + new ArrayList<>(issues.keySet()).indexOf(key));
	}

	private JsonNode project(String key) {
		for (JsonNode project : seed.path("projects")) {
			if (text(project.path("key")).equals(key)) {
				return project;
			}
		}
		return null;
	}

	private static JsonNode issueType(JsonNode project, String id) {
		for (JsonNode type : project.path("issueTypes")) {
			if (text(type.path("id")).equals(id)) {
				return type;
			}
		}
		return null;
	}

	private static Answer error(int status, String message) {
		return new Answer(status, Map.of("errorMessages", List.of(message), "errors", Map.of()));
	}

	private static String text(JsonNode node) {
		return node.isValueNode() && !node.isNull() ? node.asString() : "";
	}
}

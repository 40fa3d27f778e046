// Example host: starts the host stand-in with the plug-in loaded through its start (Spring Boot's
// auto-configuration) and reaches the plug-in's services by their interfaces, then reads one command a line from standard input, runs it in a transaction
// as the current user and prints its result as JSON, or "error: <exception>: <message>".
package examplehost;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.UndeclaredThrowableException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import lombok.SneakyThrows;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.context.ApplicationContext;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.persistence.autoconfigure.EntityScan;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.annotation.method.configuration.EnableMethodSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.support.TransactionTemplate;
import org.bravibex.tm.domain.testcase.TestCase;
import org.bravibex.tm.service.internal.repository.CustomTestCaseDao;

import tools.jackson.databind.json.JsonMapper;

@SpringBootApplication(scanBasePackages = {"org.bravibex.tm.service", "org.bravibex.tm.web"})
@EntityScan("org.bravibex.tm.domain")
@EnableJpaRepositories("org.bravibex.tm.service.internal.repository")
@EnableMethodSecurity
public class ExampleHost {
	private final JsonMapper mapper = new JsonMapper();
	private Authentication currentUser = authentication("admin", "ROLE_ADMIN");
	private static final String PLUGIN_PACKAGE = "org.bravibex.tm.plugin.workflow.automjira.";
	private static final String CONFIGURATION = "service.ConfigurationService";
	private static final String WORKFLOW = "service.JiraAutomationWorkflowPluginService";
	private static final String HELPER = "synchronisation.service.IssueProcessingHelperService";
	@Autowired
	private ApplicationContext context;
	@Autowired
	private CustomTestCaseDao testCaseDao;
	@Autowired
	private PlatformTransactionManager transactionManager;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public static void main(String[] args) throws Exception {
		ExampleHost host = SpringApplication.run(ExampleHost.class, args).getBean(ExampleHost.class);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		System.out.println("ready");
		for (String line = in.readLine(); line != null; line = in.readLine()) {
			if (!line.isBlank()) {
				System.out.println(host.execute(line));
			}
		}
		System.exit(0);
	}

	/** A summary of what the plug-in sends to Jira for a test case. */
	public record Description(String summary, String description, String url, String scmPath, String valueSentForSync) {
	}

	public String execute(String line) {
		// At most seven words are kept, so the seventh word of a configure line, the JSON list of
		// custom field values, stays whole even if it holds spaces.
		String[] words = line.trim().split("\\s+", 7);
		if (words[0].equals("as")) {
			String[] all = line.trim().split("\\s+");
			currentUser = authentication(all[1], Arrays.copyOfRange(all, 2, all.length));
			return "ok";
		}
		SecurityContextHolder.getContext().setAuthentication(currentUser);
		try {
			return mapper.writeValueAsString(new TransactionTemplate(transactionManager).execute(status -> run(words, line.trim())));
		} catch (Throwable thrown) {
			// TransactionTemplate wraps a checked exception from the callback in
			// UndeclaredThrowableException, so its cause is the one reported.
			Throwable cause = thrown instanceof UndeclaredThrowableException undeclared ? undeclared.getCause() : thrown;
			return "error: " + cause.getClass().getName() + ": " + cause.getMessage();
		} finally {
			SecurityContextHolder.clearContext();
		}
	}

	@SneakyThrows
	private Object run(String[] words, String line) {
		return switch (words[0]) {
			case "page" -> call(CONFIGURATION, "getConfigurationPage", words[1]);
			case "conf" -> call(CONFIGURATION, "getConfigurationForProject", words[1]);
			case "configure" -> {
				Map<String, Object> conf = new HashMap<>(Map.of("serverJira", words[2], "projectKey", words[3],
						"requestType", words[4], "finalState", words[5]));
				if (words.length > 6) {
					conf.put("listCufs", mapper.readTree(words[6]));
				}
				yield call(CONFIGURATION, "configurePlugin", words[1], conf);
			}
			case "remove" -> call(CONFIGURATION, "removeConfigurationPlugin", words[1]);
			case "projects" -> call(CONFIGURATION, "getProjectByIdServer", words[1]);
			case "types" -> call(CONFIGURATION, "getRequestTypesByProject", words[2], words[1]);
			case "fields" -> call(CONFIGURATION, "getMandatoryCustomFieldsByIssueTypeId", words[2], words[3], words[1]);
			case "issue" -> call(CONFIGURATION, "getRemoteIssueKey", words[2], words[1]);
			case "ticket" -> call(WORKFLOW, "createNewTicketRemoteServer", words[1]);
			case "link" -> call(WORKFLOW, "createRemoteAutomationRequestExtenderForTestCaseIfNotExist", words[2], words[1]);
			case "describe" -> {
				TestCase testCase = testCaseDao.findById(Long.valueOf(words[1]));
				yield new Description((String) call(HELPER, "buildIssueSummary", testCase),
						(String) call(HELPER, "buildIssueDescription", testCase), (String) call(HELPER, "getUrlToTestCase", testCase),
						(String) call(HELPER, "getFullPathSharingServer", testCase), (String) call(HELPER, "getValueSentForSync", testCase));
			}
			case "newtx" -> {
				TransactionStatus transaction = (TransactionStatus) call(HELPER, "createTransaction");
				boolean isNew = transaction.isNewTransaction();
				// The helper's transaction is committed here, so completed tells whether that
				// commit ended it.
				transactionManager.commit(transaction);
				yield new TreeMap<>(Map.of("newTransaction", isNew, "completed", transaction.isCompleted()));
			}
			case "sql" -> jdbcTemplate.queryForList(line.substring(4));
			default -> throw new IllegalArgumentException("unknown command: " + words[0]);
		};
	}

	/**
	 * Calls a method of one of the plug-in's services, as the host reaches it: by its interface, with
	 * the words typed converted to the method's parameter types.
	 */
	private Object call(String service, String method, Object... args) throws Throwable {
		Object bean = context.getBean(Class.forName(PLUGIN_PACKAGE + service));
		for (Method candidate : bean.getClass().getMethods()) {
			if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
				Object[] values = new Object[args.length];
				for (int i = 0; i < args.length; i++) {
					Class<?> type = candidate.getParameterTypes()[i];
					// A word that is not already of the parameter's type goes through Jackson, so
					// the word "12" becomes 12L for a Long parameter.
					values[i] = type.isInstance(args[i]) ? args[i] : mapper.convertValue(args[i], type);
				}
				try {
					Object result = candidate.invoke(bean, values);
					// A void method gives "ok", so each command prints a line.
					return candidate.getReturnType() == void.class ? "ok" : result;
				} catch (InvocationTargetException ex) {
					throw ex.getCause();
				}
			}
		}
		throw new IllegalArgumentException("no method " + method + " in " + service);
	}

	private static Authentication authentication(String login, String... authorities) {
		return UsernamePasswordAuthenticationToken.authenticated(login, null, AuthorityUtils.createAuthorityList(authorities));
	}
}

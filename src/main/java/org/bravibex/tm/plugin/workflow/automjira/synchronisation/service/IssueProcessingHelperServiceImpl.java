/*
 * Turns a test case into the strings used for a Jira issue and for its stored sync record. The
 * description reuses the URL, repository path, script label and priority helpers of this class. It
 * shows the repository path for non-standard test case kinds and the automated test label for
 * standard ones. getValueSentForSync gathers similar values into a SynchronizedField serialized as
 * JSON. URLs are built from the callback URL, or from the servlet context path when that is null.
 * Repository paths come from the project's SCM settings.
 */
package org.bravibex.tm.plugin.workflow.automjira.synchronisation.service;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.DefaultTransactionDefinition;
import org.springframework.web.servlet.support.ServletUriComponentsBuilder;
import org.bravibex.tm.core.foundation.logger.Logger;
import org.bravibex.tm.core.foundation.logger.LoggerFactory;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.scm.ScmRepository;
import org.bravibex.tm.domain.testautomation.AutomatedTest;
import org.bravibex.tm.domain.testcase.GetKindTestCaseVisitor;
import org.bravibex.tm.domain.testcase.TestCase;
import org.bravibex.tm.domain.testcase.TestCaseKind;
import org.bravibex.tm.domain.users.User;
import org.bravibex.tm.plugin.workflow.automjira.domain.GetFilenameTestCaseVisitor;
import org.bravibex.tm.plugin.workflow.automjira.domain.SynchronizedField;
import org.bravibex.tm.plugin.workflow.automjira.exception.CallbackUrlException;
import org.bravibex.tm.service.internal.configuration.CallbackUrlProvider;
import org.bravibex.tm.service.internal.library.PathService;
import org.bravibex.tm.service.internal.repository.AutomatedTestDao;
import org.bravibex.tm.service.internal.repository.ProjectDao;
import org.bravibex.tm.service.internal.repository.UserDao;
import org.bravibex.tm.web.i18n.InternationalizationHelper;

import tools.jackson.databind.json.JsonMapper;

@Service
@Transactional
public class IssueProcessingHelperServiceImpl implements IssueProcessingHelperService {
	private static final Logger LOGGER = LoggerFactory.getLogger(IssueProcessingHelperServiceImpl.class);
	/**
	 * Matches any character other than ASCII letters, digits, underscore, hyphen and slash.
	 * normalizeFilePath replaces each match with an underscore.
	 */
	private static final String TEST_CASE_PATH_ILLEGAL_PATTERN = "[^a-zA-Z0-9\\_\\-\\/]";

	/**
	 * Used only as the URL base when the callback URL string is null.
	 */
	@Value("${server.servlet.context-path}")
	private String servletContext;
	private final CallbackUrlProvider callbackUrlProvider;
	private final AutomatedTestDao automatedTestDao;
	private final ProjectDao projectDao;
	private final UserDao userDao;
	private final PathService pathService;
	private final PlatformTransactionManager transactionManager;
	private final InternationalizationHelper i18nHelper;

	public IssueProcessingHelperServiceImpl(CallbackUrlProvider callbackUrlProvider,
			AutomatedTestDao automatedTestDao, ProjectDao projectDao, UserDao userDao, PathService pathService,
			PlatformTransactionManager transactionManager,InternationalizationHelper i18nHelper) {
		this.callbackUrlProvider = callbackUrlProvider;
		this.automatedTestDao = automatedTestDao;
		this.projectDao = projectDao;
		this.userDao = userDao;
		this.pathService = pathService;
		this.transactionManager = transactionManager;
		this.i18nHelper=i18nHelper;
	}

	/**
	 * Adds the reference as a prefix when it is not blank. Reference "TC-12" and name "Login" give
	 * "TC-12 - Login". A blank reference gives "Login".
	 */
	@Override
	public String buildIssueSummary(final TestCase testCase) {
		final StringBuilder builder = new StringBuilder();
		if (!StringUtils.isBlank(testCase.getReference())) {
			builder.append(testCase.getReference()).append(" - ");
		}
		builder.append(testCase.getName());
		return builder.toString();
	}

	/**
	 * Builds the description as labelled lines, with labels localized in the JVM default locale.
	 * The test case must have an automation request, because its transmitter and priority are
	 * read.
	 */
	@Override
	public String buildIssueDescription(final TestCase testCase) {
		// line break in Jira wiki markup
		final String newLine = "\\\\";
		final Locale defaultLocale = Locale.getDefault();
		final String id = i18nHelper.internationalize("workflow.automation.jira.id.test.case", defaultLocale);
		final String uuid = i18nHelper.internationalize("workflow.automation.jira.uuid.test.case", defaultLocale);
		final String url = i18nHelper.internationalize("workflow.automation.jira.url.test.case", defaultLocale);
		final String pathSharingServer = i18nHelper.internationalize("workflow.automation.jira.chemin.sharing.server", defaultLocale);
		final String pathScriptTa = i18nHelper.internationalize("workflow.automation.jira.chemin.script.ta", defaultLocale);
		final String priorite = i18nHelper.internationalize("workflow.automation.jira.priorite", defaultLocale);
		final String responsable = i18nHelper.internationalize("workflow.automation.jira.responsable", defaultLocale);
		// Stays "N/A" when there is no transmitter, the transmitter has no id, or no login is
		// found for that id.
		String user = "N/A";
		final User transmittedBy = testCase.getAutomationRequest().getTransmittedBy();
		if (transmittedBy != null && transmittedBy.getId() != null) {
			final String userLogin=userDao.findUserLoginById(transmittedBy.getId());
			if(userLogin!=null){
				user =userLogin;
			}
		}

		StringBuilder builder = new StringBuilder();
		builder.append(id).append(" ").append(testCase.getId());
		builder.append(newLine);
		builder.append(uuid).append(" ").append(testCase.getUuid());
		builder.append(newLine);
		builder.append(url).append(" ").append(this.getUrlToTestCase(testCase) + " ");
		builder.append(newLine);
		final GetKindTestCaseVisitor kindVisitor = new GetKindTestCaseVisitor();
		testCase.accept(kindVisitor);
		// Non-standard kinds point to a file in the project's repository. Standard kinds show the
		// label of the first automated test bound to this test case, or "N/A" when none is bound.
		if (!TestCaseKind.STANDARD.equals(kindVisitor.getKind())) {
			String pathCompletSharingServer = null;
			// Without an SCM repository on the project, the path line reads "N/A".
			if(testCase.getProject().getScmRepository()!=null){
				pathCompletSharingServer = this.getFullPathSharingServer(testCase);
			}
			builder.append(pathSharingServer).append(" ").append(pathCompletSharingServer!=null?pathCompletSharingServer:"N/A");
			builder.append(newLine);

		} else {
			final List<AutomatedTest> automatedTests = automatedTestDao
					.findByTestCases(Collections.singletonList(testCase.getId()));
			final AutomatedTest automatedTest = automatedTests.isEmpty() ? null : automatedTests.getFirst();
			final String pathScript = this.getPathScriptTA(automatedTest);
			builder.append(pathScriptTa).append(" ").append(pathScript);
			builder.append(newLine);
		}
		builder.append(priorite).append(" ").append(this.getTestCasePriority(testCase));
		builder.append(newLine);
		builder.append(responsable).append(" ").append(user);
		builder.append(newLine);
		return builder.toString();
	}

	/**
	 * Any failure while reading the callback URL is logged and rethrown as CallbackUrlException.
	 * Example: callback base B and test case id 42 give B/test-case-workspace/test-case/42. The id
	 * is expanded into the {tcId} template variable.
	 */
	@Override
	public String getUrlToTestCase(final TestCase testCase) {
		String contextPath;
		try {
			contextPath = this.callbackUrlProvider.getCallbackUrl().toString();
		} catch (Exception e) {
			LOGGER.error("Failed to retrieve callback url", e);
			throw new CallbackUrlException();
		}
		String url;
		if (contextPath != null) {
			url = ServletUriComponentsBuilder.fromUriString(contextPath)
											 .path("/test-case-workspace/test-case/{tcId}").buildAndExpand(testCase.getId()).toString();
		} else {

			url = ServletUriComponentsBuilder.fromPath(this.servletContext)
											 .path("/test-case-workspace/test-case/{tcId}")
											 .buildAndExpand(testCase.getId()).toString();
		}
		return url;
	}

	/**
	 * Serializes the reference, name, URL, repository path, automated test label and priority into
	 * JSON. The path is empty for standard kinds, and the label is "N/A" without an automated
	 * test. Here String.valueOf turns a missing priority into the text "null", whereas
	 * getTestCasePriority gives "N/A".
	 */
	@Override
	public String getValueSentForSync(final TestCase testCase) {
		final String urlTestCase = this.getUrlToTestCase(testCase);
		final GetKindTestCaseVisitor kindVisitor = new GetKindTestCaseVisitor();
		testCase.accept(kindVisitor);
		final String pathCompletSharingServer = TestCaseKind.STANDARD.equals(kindVisitor.getKind()) ? "" : this.getFullPathSharingServer(testCase);
		final String scriptTA = testCase.getAutomatedTest() != null ? testCase.getAutomatedTest().getFullLabel()
				: "N/A";
		final String priorite = String.valueOf(testCase.getAutomationRequest().getAutomationPriority());
		final SynchronizedField synchronizedField = new SynchronizedField(testCase.getReference(), testCase.getName(), urlTestCase,
				pathCompletSharingServer, scriptTA, priorite);
		return new JsonMapper().writeValueAsString(synchronizedField);
	}

	@Override
	public String getPathScriptTA(final AutomatedTest automatedTest) {
		return automatedTest != null ? automatedTest.getFullLabel() : "N/A";
	}

	@Override
	public String getTestCasePriority(final TestCase testCase) {
		return testCase.getAutomationRequest().getAutomationPriority() != null ? String.valueOf(
				testCase.getAutomationRequest().getAutomationPriority()) : "N/A";
	}

	/**
	 * Joins the server URL, repository name, "blob", working branch, working folder, the optional
	 * sanitized folder tree and the visitor's file name, and ends with a space. Example: URL S,
	 * repo r, branch main, folder tests, no tree and file a.feature give
	 * "S/r/blob/main/tests/a.feature ". The repository comes from the project loaded by id, while
	 * the tree option is read from the test case's own project.
	 */
	@Override
	public String getFullPathSharingServer(final TestCase testCase) {
		final Project project = projectDao.getReferenceById(testCase.getProject().getId());
		final StringBuilder builder = new StringBuilder();
		String treeStructure = "";
		String fullPath = "";
		final GetFilenameTestCaseVisitor filenameVisitor = new GetFilenameTestCaseVisitor();
		testCase.accept(filenameVisitor);
		final String pathSharingServer = filenameVisitor.getFileName();
		final ScmRepository scmRepo = project.getScmRepository();
		if (scmRepo != null) {
			if (testCase.getProject().isUseTreeStructureInScmRepo()) {
				treeStructure = this.getFoldersPath(testCase);
			}
			fullPath = builder.append(scmRepo.getScmServer().getUrl()).append("/").append(scmRepo.getName())
							  .append("/blob/").append(scmRepo.getWorkingBranch()).append("/")
							  .append(scmRepo.getWorkingFolderPath()).append("/").append(treeStructure)
							  .append(pathSharingServer).append(" ").toString();
		}
		return fullPath;
	}

	/**
	 * Always starts a new transaction and suspends any active one. The caller must end the
	 * returned status with commit or rollback on the transaction manager.
	 */
	@Override
	public TransactionStatus createTransaction() {
		final DefaultTransactionDefinition transactionDefinition = new DefaultTransactionDefinition();
		transactionDefinition.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRES_NEW);
		return transactionManager.getTransaction(transactionDefinition);
	}

	/**
	 * Returns the test case's folder path, sanitized and ending in a slash. It returns an empty
	 * string when the tree option is off or the path service returns null.
	 */
	private String getFoldersPath(final TestCase testCase) {
		if (!testCase.getProject().isUseTreeStructureInScmRepo()) {
			return "";
		}
		final String testCaseFoldersPath = pathService.buildTestCaseFoldersPath(testCase.getId());
		if (testCaseFoldersPath != null) {
			return this.normalizeFilePath(testCaseFoldersPath) + "/";
		}
		return "";
	}

	/**
	 * Accents are stripped before sanitizing, so accented letters stay as plain letters.
	 * "Régression/Cas 1" becomes "Regression/Cas_1".
	 */
	private String normalizeFilePath(final String path) {
		return StringUtils.stripAccents(path).replaceAll(TEST_CASE_PATH_ILLEGAL_PATTERN, "_");
	}
}

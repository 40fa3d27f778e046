/*
 * Declares helpers that derive, from a test case, the text, links and JSON snapshot placed in
 * remote issues or stored with them, plus a way to open a separate transaction.
 */
package org.bravibex.tm.plugin.workflow.automjira.synchronisation.service;

import org.springframework.transaction.TransactionStatus;
import org.bravibex.tm.domain.testautomation.AutomatedTest;
import org.bravibex.tm.domain.testcase.TestCase;

public interface IssueProcessingHelperService {

	String buildIssueDescription(TestCase testCase);

	String buildIssueSummary(TestCase testCase);

	String getFullPathSharingServer(TestCase testCase);

	String getUrlToTestCase(TestCase testCase);

	String getValueSentForSync(final TestCase testCase);

	String getPathScriptTA(final AutomatedTest automatedTest);

	String getTestCasePriority(final TestCase testCase);

	TransactionStatus createTransaction();
}

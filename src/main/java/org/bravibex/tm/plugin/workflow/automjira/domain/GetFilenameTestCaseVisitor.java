package org.bravibex.tm.plugin.workflow.automjira.domain;

import org.apache.commons.lang3.StringUtils;
import org.bravibex.tm.domain.testcase.KeywordTestCase;
import org.bravibex.tm.domain.testcase.ScriptedTestCase;
import org.bravibex.tm.domain.testcase.TestCase;
import org.bravibex.tm.domain.testcase.TestCaseVisitor;

/**
 * Gives the name of the file a Gherkin or keyword test case has in the SCM repository, for example
 * "12_Creer_un_compte.feature" for test case 12 named "Créer un compte". A standard test case has
 * none.
 */
public class GetFilenameTestCaseVisitor implements TestCaseVisitor {
	private static final String FILE_NAME_ILLEGAL_PATTERN = "[^a-zA-Z0-9\\_\\-]";
	private String fileName;

	public String getFileName() {
		return fileName;
	}

	@Override
	public void visit(TestCase testCase) {
		fileName = null;
	}

	@Override
	public void visit(ScriptedTestCase testCase) {
		fileName = featureFileName(testCase);
	}

	@Override
	public void visit(KeywordTestCase testCase) {
		fileName = featureFileName(testCase);
	}

	private String featureFileName(TestCase testCase) {
		return testCase.getId() + "_" + StringUtils.stripAccents(testCase.getName()).replaceAll(FILE_NAME_ILLEGAL_PATTERN, "_")
				+ ".feature";
	}
}

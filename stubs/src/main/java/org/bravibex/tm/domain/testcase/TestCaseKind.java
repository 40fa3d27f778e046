// Host stand-in: the kinds of test case.
package org.bravibex.tm.domain.testcase;

public enum TestCaseKind {
	STANDARD, GHERKIN, KEYWORD
}

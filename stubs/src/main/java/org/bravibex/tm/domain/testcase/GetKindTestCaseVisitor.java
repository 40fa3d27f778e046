// Host stand-in: tells the kind of the test case it visits.
package org.bravibex.tm.domain.testcase;

public class GetKindTestCaseVisitor implements TestCaseVisitor {
	private TestCaseKind kind;

	public TestCaseKind getKind() {
		return kind;
	}

	@Override
	public void visit(TestCase testCase) {
		kind = TestCaseKind.STANDARD;
	}

	@Override
	public void visit(ScriptedTestCase testCase) {
		kind = TestCaseKind.GHERKIN;
	}

	@Override
	public void visit(KeywordTestCase testCase) {
		kind = TestCaseKind.KEYWORD;
	}
}

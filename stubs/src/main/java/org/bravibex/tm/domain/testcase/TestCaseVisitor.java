// Host stand-in: visits a test case according to its kind.
package org.bravibex.tm.domain.testcase;

public interface TestCaseVisitor {
	void visit(TestCase testCase);

	void visit(ScriptedTestCase testCase);

	void visit(KeywordTestCase testCase);
}

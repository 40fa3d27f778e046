// Host stand-in: a Gherkin test case.
package org.bravibex.tm.domain.testcase;

import jakarta.persistence.Entity;

@Entity
public class ScriptedTestCase extends TestCase {
	@Override
	public void accept(TestCaseVisitor visitor) {
		visitor.visit(this);
	}
}

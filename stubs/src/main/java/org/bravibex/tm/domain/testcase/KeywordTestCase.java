// Host stand-in: a keyword test case.
package org.bravibex.tm.domain.testcase;

import jakarta.persistence.Entity;

@Entity
public class KeywordTestCase extends TestCase {
	@Override
	public void accept(TestCaseVisitor visitor) {
		visitor.visit(this);
	}
}

// Host stand-in: a test case; the subclasses are its other kinds.
package org.bravibex.tm.domain.testcase;

import jakarta.persistence.*;
import lombok.Getter;
import lombok.Setter;
import org.bravibex.tm.domain.project.Project;
import org.bravibex.tm.domain.testautomation.AutomatedTest;
import org.bravibex.tm.domain.tf.automationrequest.AutomationRequest;

@Entity
@Getter
@Setter
public class TestCase {
	@Id
	private Long id;
	private String uuid;
	private String name;
	private String reference;
	/** The folders the test case sits in, separated by "/"; read by PathService. */
	private String folderPath;
	@ManyToOne
	private Project project;
	@OneToOne
	private AutomationRequest automationRequest;
	@ManyToOne
	private AutomatedTest automatedTest;

	public void accept(TestCaseVisitor visitor) {
		visitor.visit(this);
	}
}

// Host stand-in: links an automation request to its ticket on a remote server.
package org.bravibex.tm.domain.tf.automationrequest;

import jakarta.persistence.*;
import lombok.Getter;
import lombok.Setter;
import org.bravibex.tm.domain.bugtracker.BugTracker;

@Entity
@Getter
@Setter
public class RemoteAutomationRequestExtender {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@OneToOne
	private AutomationRequest automationRequest;
	private String remoteIssueKey;
	private String remoteRequestStatus;
	private String remoteRequestUrl;
	private String remoteAssignedTo;
	@ManyToOne
	private BugTracker server;
	@Column(length = 4000)
	private String sentValueForSync;
	@Enumerated(EnumType.STRING)
	private SynchronizableIssueStatus synchronizableIssueStatus;
}

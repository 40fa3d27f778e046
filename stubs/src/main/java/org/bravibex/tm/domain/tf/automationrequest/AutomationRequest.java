// Host stand-in: a test case's request to be automated.
package org.bravibex.tm.domain.tf.automationrequest;

import jakarta.persistence.*;
import lombok.Getter;
import lombok.Setter;
import org.bravibex.tm.domain.users.User;

@Entity
@Getter
@Setter
public class AutomationRequest {
	@Id
	private Long id;
	@ManyToOne
	private User transmittedBy;
	private Integer automationPriority;
	@OneToOne(mappedBy = "automationRequest")
	private RemoteAutomationRequestExtender remoteAutomationRequestExtender;
}

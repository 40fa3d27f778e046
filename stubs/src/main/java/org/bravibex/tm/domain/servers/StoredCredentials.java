// Host stand-in: the application-level login and password the host keeps for a server.
package org.bravibex.tm.domain.servers;

import jakarta.persistence.*;
import lombok.Getter;
import lombok.Setter;
import org.bravibex.tm.domain.bugtracker.BugTracker;

@Entity
@Getter
@Setter
public class StoredCredentials {
	@Id
	private Long id;
	@OneToOne
	private BugTracker server;
	private String login;
	private String password;
}

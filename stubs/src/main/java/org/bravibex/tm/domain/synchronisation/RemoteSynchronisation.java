// Host stand-in: a project's synchronisation with a remote server.
package org.bravibex.tm.domain.synchronisation;

import jakarta.persistence.*;
import lombok.Getter;
import lombok.Setter;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.project.Project;

@Entity
@Getter
@Setter
public class RemoteSynchronisation {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	private String kind;
	private String name;
	@ManyToOne
	private Project project;
	@ManyToOne
	private BugTracker server;
	private String selectType;
	private String selectValue;
	private boolean synchronisationEnable;
}

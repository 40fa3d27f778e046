// Host stand-in: a bug tracker server known to the host.
package org.bravibex.tm.domain.bugtracker;

import jakarta.persistence.*;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class BugTracker {
	@Id
	private Long id;
	private String name;
	private String url;
	private String kind;
}

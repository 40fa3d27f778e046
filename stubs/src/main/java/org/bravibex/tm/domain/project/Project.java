// Host stand-in: a project of the host.
package org.bravibex.tm.domain.project;

import jakarta.persistence.*;
import lombok.Getter;
import lombok.Setter;
import org.bravibex.tm.domain.scm.ScmRepository;

@Entity
@Getter
@Setter
public class Project {
	@Id
	private Long id;
	private String name;
	@ManyToOne
	private ScmRepository scmRepository;
	private boolean useTreeStructureInScmRepo;
}

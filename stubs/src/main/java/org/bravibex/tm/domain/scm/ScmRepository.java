// Host stand-in: a repository on a source code management server.
package org.bravibex.tm.domain.scm;

import jakarta.persistence.*;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class ScmRepository {
	@Id
	private Long id;
	private String name;
	private String workingBranch;
	private String workingFolderPath;
	@ManyToOne
	private ScmServer scmServer;
}

// Host stand-in: a source code management server.
package org.bravibex.tm.domain.scm;

import jakarta.persistence.*;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class ScmServer {
	@Id
	private Long id;
	private String url;
}

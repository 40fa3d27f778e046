// Host stand-in: a user of the host.
package org.bravibex.tm.domain.users;

import jakarta.persistence.*;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
@Table(name = "core_user")
public class User {
	@Id
	private Long id;
	private String login;
}

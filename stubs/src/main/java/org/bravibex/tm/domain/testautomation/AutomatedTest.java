// Host stand-in: an automated test script known to the host.
package org.bravibex.tm.domain.testautomation;

import jakarta.persistence.*;
import lombok.Getter;
import lombok.Setter;

@Entity
@Getter
@Setter
public class AutomatedTest {
	@Id
	private Long id;
	private String fullLabel;
}

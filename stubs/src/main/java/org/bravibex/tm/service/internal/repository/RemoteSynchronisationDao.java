// Host stand-in: the host's remote synchronisation repository.
package org.bravibex.tm.service.internal.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;

public interface RemoteSynchronisationDao extends JpaRepository<RemoteSynchronisation, Long> {
	List<RemoteSynchronisation> findByProjectIdAndKind(Long projectId, String kind);
}

// Host stand-in: lists the bug trackers of one kind.
package org.bravibex.tm.service.bugtracker;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.List;

import org.springframework.stereotype.Service;
import org.bravibex.tm.domain.bugtracker.BugTracker;

@Service
public class BugTrackerManagerService {
	@PersistenceContext
	private EntityManager em;

	public List<BugTracker> findByKind(String kind) {
		return em.createQuery("from BugTracker b where b.kind = :kind order by b.id", BugTracker.class)
				.setParameter("kind", kind).getResultList();
	}
}

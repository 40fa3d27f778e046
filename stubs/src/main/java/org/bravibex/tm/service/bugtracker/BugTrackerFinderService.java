// Host stand-in: finds a bug tracker by its id.
package org.bravibex.tm.service.bugtracker;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.bravibex.tm.domain.bugtracker.BugTracker;

@Service
public class BugTrackerFinderService {
	@PersistenceContext
	private EntityManager em;

	public BugTracker findById(Long id) {
		return em.find(BugTracker.class, id);
	}
}

// Host stand-in: the application-level credentials the host keeps for each server.
package org.bravibex.tm.service.servers;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.Optional;

import org.springframework.stereotype.Service;
import org.bravibex.tm.domain.bugtracker.BugTracker;
import org.bravibex.tm.domain.servers.StoredCredentials;

@Service
public class CredentialsProvider {
	@PersistenceContext
	private EntityManager em;

	public Optional<StoredCredentials> getAppLevelCredentials(BugTracker server) {
		return em.createQuery("from StoredCredentials c where c.server = :server", StoredCredentials.class)
				.setParameter("server", server).getResultStream().findFirst();
	}

	public boolean hasAppLevelCredentials(BugTracker server) {
		return getAppLevelCredentials(server).isPresent();
	}
}

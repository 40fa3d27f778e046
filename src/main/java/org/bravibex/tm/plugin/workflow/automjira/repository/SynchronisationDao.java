package org.bravibex.tm.plugin.workflow.automjira.repository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.bravibex.tm.domain.tf.automationrequest.RemoteAutomationRequestExtender;

@Repository
public class SynchronisationDao {

	@PersistenceContext
	private EntityManager em;

	/**
	 * Unlinks the extender from its automation request, so that the request shows none for the rest
	 * of the transaction, and deletes it.
	 */
	public void removeRemoteAutomationRequestExtender(RemoteAutomationRequestExtender extender) {
		extender.getAutomationRequest().setRemoteAutomationRequestExtender(null);
		em.remove(extender);
		em.flush();
	}
}

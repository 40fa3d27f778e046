// Host stand-in: the host's test case repository.
package org.bravibex.tm.service.internal.repository;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Repository;
import org.bravibex.tm.domain.testcase.TestCase;

@Repository
public class CustomTestCaseDao {
	@PersistenceContext
	private EntityManager em;

	public TestCase findById(Long id) {
		return em.find(TestCase.class, id);
	}
}

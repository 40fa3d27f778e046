// Host stand-in: the folders a test case sits in, within its library.
package org.bravibex.tm.service.internal.library;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import org.springframework.stereotype.Service;
import org.bravibex.tm.domain.testcase.TestCase;

@Service
public class PathService {
	@PersistenceContext
	private EntityManager em;

	public String buildTestCaseFoldersPath(Long testCaseId) {
		return em.find(TestCase.class, testCaseId).getFolderPath();
	}
}

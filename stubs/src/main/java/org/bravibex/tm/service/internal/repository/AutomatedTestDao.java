// Host stand-in: the host's automated test repository.
package org.bravibex.tm.service.internal.repository;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.bravibex.tm.domain.testautomation.AutomatedTest;

public interface AutomatedTestDao extends JpaRepository<AutomatedTest, Long> {
	@Query("select tc.automatedTest from TestCase tc where tc.id in :testCaseIds")
	List<AutomatedTest> findByTestCases(List<Long> testCaseIds);
}

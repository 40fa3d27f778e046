// Host stand-in: the host's repository of remote automation request extenders.
package org.bravibex.tm.service.internal.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.bravibex.tm.domain.tf.automationrequest.RemoteAutomationRequestExtender;

public interface RemoteAutomationRequestExtenderDao extends JpaRepository<RemoteAutomationRequestExtender, Long> {
	@Modifying(flushAutomatically = true, clearAutomatically = true)
	@Query("delete from RemoteAutomationRequestExtender e where e.automationRequest in "
			+ "(select tc.automationRequest from TestCase tc where tc.project.id = :projectId)")
	void deleteAllByProjectId(Long projectId);
}

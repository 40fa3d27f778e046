// Host stand-in: the host's user repository.
package org.bravibex.tm.service.internal.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.bravibex.tm.domain.users.User;

public interface UserDao extends JpaRepository<User, Long> {
	@Query("select u.login from User u where u.id = :id")
	String findUserLoginById(Long id);
}

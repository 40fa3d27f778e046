// Host stand-in: the host's permission checks. An authority named as the permission, or ROLE_ADMIN,
// grants it on every project.
package org.bravibex.tm.service.security;

import java.io.Serializable;

import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.access.PermissionEvaluator;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class PermissionEvaluationService implements PermissionEvaluator {

	public void checkAtLeastOneProjectManagementPermissionOrAdmin() {
		if (!hasPermission(SecurityContextHolder.getContext().getAuthentication(), null, "MANAGE_PROJECT")) {
			throw new AccessDeniedException("Access Denied");
		}
	}

	@Override
	public boolean hasPermission(Authentication authentication, Object target, Object permission) {
		return authentication != null && authentication.getAuthorities().stream()
				.anyMatch(granted -> granted.getAuthority().equals(permission) || granted.getAuthority().equals("ROLE_ADMIN"));
	}

	@Override
	public boolean hasPermission(Authentication authentication, Serializable targetId, String targetType, Object permission) {
		return hasPermission(authentication, null, permission);
	}
}

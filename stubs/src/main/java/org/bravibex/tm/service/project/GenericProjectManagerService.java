// Host stand-in: a project's plug-in settings (the properties of its plug-in binding) and its remote
// automation request extenders.
package org.bravibex.tm.service.project;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.project.LibraryPluginBinding;
import org.bravibex.tm.service.internal.repository.RemoteAutomationRequestExtenderDao;

@Service
@Transactional
public class GenericProjectManagerService {
	@PersistenceContext
	private EntityManager em;
	private final RemoteAutomationRequestExtenderDao extenderDao;

	public GenericProjectManagerService(RemoteAutomationRequestExtenderDao extenderDao) {
		this.extenderDao = extenderDao;
	}

	@PreAuthorize("hasPermission(#projectId, 'org.bravibex.tm.domain.project.Project', 'MANAGE_PROJECT') or hasRole('ROLE_ADMIN')")
	public Map<String, String> getPluginConfiguration(Long projectId, WorkspaceType workspace, String pluginId) {
		return getPluginConfigurationWithoutCheck(projectId, workspace, pluginId);
	}

	public Map<String, String> getPluginConfigurationWithoutCheck(Long projectId, WorkspaceType workspace, String pluginId) {
		return findBinding(projectId, pluginId).map(binding -> new HashMap<>(binding.getProperties())).orElseGet(HashMap::new);
	}

	/** The plug-in must be bound to the project. */
	@PreAuthorize("hasPermission(#projectId, 'org.bravibex.tm.domain.project.Project', 'MANAGE_PROJECT') or hasRole('ROLE_ADMIN')")
	public void setPluginConfiguration(Long projectId, WorkspaceType workspace, String pluginId, Map<String, String> conf) {
		Map<String, String> properties = findBinding(projectId, pluginId).orElseThrow().getProperties();
		properties.clear();
		properties.putAll(conf);
	}

	public void deleteAllRemoteAutomationRequestExtenders(Long projectId) {
		extenderDao.deleteAllByProjectId(projectId);
	}

	private Optional<LibraryPluginBinding> findBinding(Long projectId, String pluginId) {
		return em.createQuery("from LibraryPluginBinding b where b.project.id = :projectId and b.pluginId = :pluginId",
				LibraryPluginBinding.class).setParameter("projectId", projectId).setParameter("pluginId", pluginId)
				.getResultStream().findFirst();
	}
}

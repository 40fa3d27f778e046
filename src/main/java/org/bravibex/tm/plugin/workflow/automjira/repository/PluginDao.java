/*
 * Persists and reads back a project's plugin settings as a flat string map in the test-case
 * workspace, and removes them again. storeConfigurationForProject flattens a
 * ConfigurationForProject into that map, writing the custom field list as JSON, and returns the
 * map it saved. loadConfigurationForProject reverses this through the apply helpers, and each
 * helper leaves its field untouched when its key is absent or empty. Both directions share the
 * same key names, so renaming a key on one side means renaming it on the other.
 */
package org.bravibex.tm.plugin.workflow.automjira.repository;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.springframework.stereotype.Repository;
import org.bravibex.tm.api.plugin.PluginType;
import org.bravibex.tm.api.workspace.WorkspaceType;
import org.bravibex.tm.domain.project.LibraryPluginBinding;
import org.bravibex.tm.domain.synchronisation.RemoteSynchronisation;
import org.bravibex.tm.plugin.workflow.automjira.domain.ConfigurationForProject;
import org.bravibex.tm.plugin.workflow.automjira.domain.CustomFieldInfo;
import org.bravibex.tm.service.internal.repository.ProjectDao;
import org.bravibex.tm.service.internal.repository.RemoteSynchronisationDao;
import org.bravibex.tm.service.project.GenericProjectManagerService;

import tools.jackson.core.type.TypeReference;
import tools.jackson.databind.json.JsonMapper;

@Repository
public class PluginDao {

	@Inject
	private GenericProjectManagerService projectManager;

	@Inject
	private RemoteSynchronisationDao remoteSynchronisationDao;

	@PersistenceContext
	private EntityManager em;
	@Inject
	private ProjectDao projectDao;

	/**
	 * A null request type is stored as an empty string, which applyRequestType later skips, so on
	 * reload it comes back as unset.
	 */
	public Map<String, String> storeConfigurationForProject(Long projectId, ConfigurationForProject confForProject) {
		Map<String, String> storageConf = new HashMap<>();
		storageConf.put("serverForProject", String.valueOf(confForProject.getServerJira()));
		storageConf.put("projectKey", confForProject.getProjectKey());
		storageConf.put("requestType", Objects.toString(confForProject.getRequestType(), ""));
		storageConf.put("finalState", confForProject.getFinalState());
		// The custom field list is written as a JSON array string because the stored configuration
		// map only holds strings.
		JsonMapper mapper = new JsonMapper();
		String listCufs = mapper.writeValueAsString(confForProject.getListCufs());
		storageConf.put("listCufs", listCufs);

		projectManager.setPluginConfiguration(projectId, WorkspaceType.TEST_CASE_WORKSPACE, "henix.plugin.automation.workflow.automjira", storageConf);
		return storageConf;
	}

	public ConfigurationForProject loadConfigurationForProject(Long projectId) {
		ConfigurationForProject config = new ConfigurationForProject();
		Map<String, String> conf = projectManager.getPluginConfiguration(projectId, WorkspaceType.TEST_CASE_WORKSPACE,
				"henix.plugin.automation.workflow.automjira");
		// With no stored settings the caller gets a blank configuration rather than null.
		if (conf.isEmpty()){
			return config;
		}

		applyServerJira(conf, config);
		applyProjectKey(conf, config);
		applyRequestType(conf, config);
		applyListCufs(conf, config);

		config.setFinalState(conf.get("finalState"));
		return config;
	}

	/**
	 * A non-numeric stored value makes Long.valueOf throw NumberFormatException.
	 */
	private void applyServerJira(Map<String, String> conf, ConfigurationForProject config) {
		String value = conf.get("serverForProject");
		if (value != null && !value.isEmpty()){
			config.setServerJira(Long.valueOf(value));
		}
	}

	private void applyProjectKey(Map<String, String> conf, ConfigurationForProject config) {
		String value = conf.get("projectKey");
		if (value != null && !value.isEmpty()){
			config.setProjectKey(value);
		}
	}

	private void applyRequestType(Map<String, String> conf, ConfigurationForProject config) {
		String value = conf.get("requestType");
		if (value != null && !value.isEmpty()){
			config.setRequestType(Long.valueOf(value));
		}
	}

	private void applyListCufs(Map<String, String> conf, ConfigurationForProject config) {
		String value = conf.get("listCufs");
		if (value != null && !value.isEmpty()){
			JsonMapper mapper = new JsonMapper();
			// The anonymous TypeReference keeps the element type, so entries are built as
			// CustomFieldInfo instances instead of generic maps.
			List<CustomFieldInfo> listCufs = mapper.readValue(value, new TypeReference<List<CustomFieldInfo>>() {});
			config.setListCufs(listCufs);
		}
	}

	/**
	 * Assumes the project has an automation plugin binding. Its properties are cleared first, then
	 * each remote synchronisation of this plugin's kind is deleted one by one, and finally the
	 * project's remote automation request extenders are removed.
	 */
	public void removeConfigurationPlugin(Long projectId) {
		LibraryPluginBinding lpb = projectDao.findPluginForProject(projectId, PluginType.AUTOMATION);
		this.projectDao.removeLibraryPluginBindingProperty(lpb.getId());
		List<RemoteSynchronisation> listRemoteSync = remoteSynchronisationDao.findByProjectIdAndKind(projectId,
				"henix.plugin.automation.workflow.automjira");
		listRemoteSync.forEach(remoteSync -> remoteSynchronisationDao.delete(remoteSync));
		projectManager.deleteAllRemoteAutomationRequestExtenders(projectId);
	}
}

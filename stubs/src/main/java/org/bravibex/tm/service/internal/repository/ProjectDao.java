// Host stand-in: the host's project repository.
package org.bravibex.tm.service.internal.repository;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.bravibex.tm.api.plugin.PluginType;
import org.bravibex.tm.domain.project.LibraryPluginBinding;
import org.bravibex.tm.domain.project.Project;

public interface ProjectDao extends JpaRepository<Project, Long> {
	@Query("select b from LibraryPluginBinding b where b.project.id = :projectId and b.pluginType = :pluginType")
	LibraryPluginBinding findPluginForProject(Long projectId, PluginType pluginType);

	@Modifying(flushAutomatically = true, clearAutomatically = true)
	@Query(value = "delete from library_plugin_binding_property where plugin_binding_id = :bindingId", nativeQuery = true)
	void removeLibraryPluginBindingProperty(Long bindingId);
}

// Host stand-in: a plug-in bound to a project, with its settings.
package org.bravibex.tm.domain.project;

import jakarta.persistence.*;
import lombok.Getter;
import lombok.Setter;
import java.util.HashMap;
import java.util.Map;

import org.bravibex.tm.api.plugin.PluginType;

@Entity
@Getter
@Setter
public class LibraryPluginBinding {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;
	@ManyToOne
	private Project project;
	private String pluginId;
	@Enumerated(EnumType.STRING)
	private PluginType pluginType;
	@ElementCollection
	@CollectionTable(name = "library_plugin_binding_property", joinColumns = @JoinColumn(name = "plugin_binding_id"))
	@MapKeyColumn(name = "property_name")
	@Column(name = "property_value", length = 4000)
	private Map<String, String> properties = new HashMap<>();
}

// Host stand-in: the kinds of plug-in a project can be bound to.
package org.bravibex.tm.api.plugin;

public enum PluginType {
	AUTOMATION
}

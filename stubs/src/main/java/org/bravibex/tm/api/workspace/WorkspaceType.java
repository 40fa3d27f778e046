// Host stand-in: the host's workspaces a plug-in configuration belongs to.
package org.bravibex.tm.api.workspace;

public enum WorkspaceType {
	TEST_CASE_WORKSPACE
}

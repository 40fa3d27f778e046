package org.bravibex.tm.plugin.workflow.automjira.domain;

import lombok.Value;

/**
 * The test case values sent to Jira, kept as JSON on the remote automation request extender.
 */
@Value
public class SynchronizedField {
	String reference;
	String name;
	String urlTestCase;
	String pathSharingServer;
	String scriptTA;
	String priority;
}

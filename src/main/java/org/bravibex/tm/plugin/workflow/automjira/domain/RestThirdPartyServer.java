package org.bravibex.tm.plugin.workflow.automjira.domain;

import lombok.Value;

/**
 * A server as offered on the configuration page.
 */
@Value
public class RestThirdPartyServer {
	Long id;
	String name;
	String url;
}

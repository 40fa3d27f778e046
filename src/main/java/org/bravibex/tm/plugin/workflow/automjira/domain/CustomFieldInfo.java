package org.bravibex.tm.plugin.workflow.automjira.domain;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * A mandatory Jira custom field (id such as "customfield_10100") and the value configured for it.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class CustomFieldInfo {
	private String id;
	private String name;
	private String value;
}

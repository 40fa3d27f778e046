package org.bravibex.tm.plugin.workflow.automjira;

import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;

/**
 * The plug-in's start: the host loads it through
 * META-INF/spring/org.springframework.boot.autoconfigure.AutoConfiguration.imports.
 */
@Configuration
@ComponentScan
public class AutomJiraPluginConfiguration {
}

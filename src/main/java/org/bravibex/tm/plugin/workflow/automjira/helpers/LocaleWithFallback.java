package org.bravibex.tm.plugin.workflow.automjira.helpers;

import java.util.Locale;

import org.springframework.context.i18n.LocaleContextHolder;

public final class LocaleWithFallback {
	private LocaleWithFallback() {
	}

	/**
	 * The current locale, or English when it names no language.
	 */
	public static Locale getLocaleWithFallback() {
		Locale locale = LocaleContextHolder.getLocale();
		return locale.getLanguage().isEmpty() ? Locale.ENGLISH : locale;
	}
}

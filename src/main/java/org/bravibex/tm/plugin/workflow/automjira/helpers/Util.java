package org.bravibex.tm.plugin.workflow.automjira.helpers;

import java.util.ArrayList;
import java.util.List;

public final class Util {
	private Util() {
	}

	/**
	 * A new list that the caller may change.
	 */
	public static <T> List<T> toList(Iterable<T> iterable) {
		List<T> list = new ArrayList<>();
		iterable.forEach(list::add);
		return list;
	}
}

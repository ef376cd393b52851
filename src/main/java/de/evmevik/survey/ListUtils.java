package de.evmevik.survey;

import java.util.List;

public class ListUtils {

	/** The last element, or null for an empty list. */
	public static <T> T lastElement(List<T> list) {
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	public static void removeLast(List<?> list) {
		if (!list.isEmpty()) list.remove(list.size() - 1);
	}
}

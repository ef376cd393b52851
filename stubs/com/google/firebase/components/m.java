/*
 * Stand-in written from its callers, the component runtime com.google.firebase.components.l and
 * its event bus n (firebase-components is on the class path, but its types are not these).
 */
package com.google.firebase.components;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Checks that the components' dependencies form no cycle; returns the list as it is. */
class m {
	static List<a_2<?>> a(List<a_2<?>> components) {
		Map<Class<?>, a_2<?>> byType = new HashMap<>();
		for (a_2<?> component : components) {
			for (Class<?> type : component.a()) byType.put(type, component);
		}
		Set<a_2<?>> done = new HashSet<>();
		for (a_2<?> component : components) visit(component, byType, new HashSet<>(), done);
		return components;
	}

	private static void visit(a_2<?> component, Map<Class<?>, a_2<?>> byType, Set<a_2<?>> path, Set<a_2<?>> done) {
		if (done.contains(component)) return;
		if (!path.add(component)) throw new i("Dependency cycle at " + component);
		for (f dependency : component.b()) {
			a_2<?> next = byType.get(dependency.a());
			if (next != null) visit(next, byType, path, done);
		}
		path.remove(component);
		done.add(component);
	}
}

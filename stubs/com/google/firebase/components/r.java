/*
 * Stand-in written from its callers, the component runtime com.google.firebase.components.l and
 * its event bus n (firebase-components is on the class path, but its types are not these).
 */
package com.google.firebase.components;

/** The container a component's factory sees: only the types it declared as dependencies. */
class r implements b_2 {
	private final a_2<?> component;
	private final b_2 container;

	r(a_2<?> component, b_2 container) {
		this.component = component;
		this.container = container;
	}

	private void check(Class<?> type) {
		for (f dependency : component.b()) {
			if (dependency.a() == type) return;
		}
		throw new IllegalArgumentException(component + " did not declare a dependency on " + type);
	}

	@Override
	public <T> com.google.firebase.b.a_2<T> b(Class<T> type) {
		check(type);
		return container.b(type);
	}

	@Override
	public Object a(Class type) {
		check(type);
		return container.a(type);
	}
}

/*
 * Stand-in written from its callers, the component runtime ClassComponentRuntime and its event
 * bus ClassEventBus: firebase-components is on the class path, but its types of the same role are
 * keyed by Qualified, not by Class.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** The container a component's factory sees: only the types it declared as dependencies. */
class RestrictedClassComponentContainer implements ClassComponentContainer {
	private final ClassComponent<?> component;
	private final ClassComponentContainer container;

	RestrictedClassComponentContainer(ClassComponent<?> component, ClassComponentContainer container) {
		this.component = component;
		this.container = container;
	}

	private void check(Class<?> type) {
		for (ClassDependency dependency : component.getDependencies()) {
			if (dependency.getInterface() == type) return;
		}
		throw new IllegalArgumentException(component + " did not declare a dependency on " + type);
	}

	@Override
	public <T> Provider<T> getProvider(Class<T> type) {
		check(type);
		return container.getProvider(type);
	}

	@Override
	public Object get(Class type) {
		check(type);
		return container.get(type);
	}
}

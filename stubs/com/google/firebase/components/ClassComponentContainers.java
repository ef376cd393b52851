/*
 * Stand-in written from its callers, the component runtime ClassComponentRuntime and its event
 * bus ClassEventBus: firebase-components is on the class path, but its types of the same role are
 * keyed by Qualified, not by Class.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** The instance of a type from a container, or null when it has no provider. */
class ClassComponentContainers {
	static Object get(ClassComponentContainer container, Class type) {
		Provider<?> provider = container.getProvider(type);
		return provider == null ? null : provider.get();
	}
}

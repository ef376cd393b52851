/*
 * Stand-in written from its callers, the component runtime com.google.firebase.components.l and
 * its event bus n (firebase-components is on the class path, but its types are not these).
 */
package com.google.firebase.components;

/** The instance of a type from a container, or null when it has no provider. */
class c {
	static Object a(b_2 container, Class type) {
		com.google.firebase.b.a_2<?> provider = container.b(type);
		return provider == null ? null : provider.get();
	}
}

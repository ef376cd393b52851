/*
 * Stand-in written from its callers, the component runtime com.google.firebase.components.l and
 * its event bus n (firebase-components is on the class path, but its types are not these).
 */
package com.google.firebase.components;

/** A dependency of a component: on the type a(), required b() or optional. */
public class f {
	private final Class<?> type;
	private final boolean required;

	public f(Class<?> type, boolean required) {
		this.type = type;
		this.required = required;
	}

	public Class<?> a() {
		return type;
	}

	public boolean b() {
		return required;
	}
}

/*
 * Stand-in written from its callers, the component runtime ClassComponentRuntime and its event
 * bus ClassEventBus: firebase-components is on the class path, but its types of the same role are
 * keyed by Qualified, not by Class.
 */
package com.google.firebase.components;

/** A dependency of a component: on a type, required or optional. */
public class ClassDependency {
	private final Class<?> type;
	private final boolean required;

	public ClassDependency(Class<?> type, boolean required) {
		this.type = type;
		this.required = required;
	}

	public Class<?> getInterface() {
		return type;
	}

	public boolean isRequired() {
		return required;
	}
}

/*
 * Stand-in written from its callers, the component runtime ClassComponentRuntime and its event
 * bus ClassEventBus: firebase-components is on the class path, but its types of the same role are
 * keyed by Qualified, not by Class.
 */
package com.google.firebase.components;

import com.google.firebase.inject.Provider;

/** A container: the provider of a type, and its instance. */
public interface ClassComponentContainer {
	<T> Provider<T> getProvider(Class<T> type);

	Object get(Class type);
}

/*
 * Stand-in written from its callers, the component runtime com.google.firebase.components.l and
 * its event bus n (firebase-components is on the class path, but its types are not these).
 */
package com.google.firebase.components;

/** A container: b(type) its provider, a(type) its instance. */
public interface b_2 {
	<T> com.google.firebase.b.a_2<T> b(Class<T> type);

	Object a(Class type);
}

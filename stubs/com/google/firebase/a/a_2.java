/*
 * Stand-in written from its callers, the component runtime com.google.firebase.components.l and
 * its event bus n (firebase-components is on the class path, but its types are not these).
 */
package com.google.firebase.a;

/** An event: its type a() and its payload b(). */
public class a_2<T> {
	private final Class<T> type;
	private final T payload;

	public a_2(Class<T> type, T payload) {
		this.type = type;
		this.payload = payload;
	}

	public Class<T> a() {
		return type;
	}

	public T b() {
		return payload;
	}
}

/*
 * Stand-in written from its callers, the component runtime com.google.firebase.components.l and
 * its event bus n (firebase-components is on the class path, but its types are not these).
 */
package com.google.firebase.components;

/** Makes the instance on the first get() and keeps it. */
class p<T> implements com.google.firebase.b.a_2<T> {
	private final a_2.Factory<T> factory;
	private final b_2 container;
	private volatile T instance;

	p(a_2.Factory<T> factory, b_2 container) {
		this.factory = factory;
		this.container = container;
	}

	@Override
	public T get() {
		if (instance == null) {
			synchronized (this) {
				if (instance == null) instance = factory.create(container);
			}
		}
		return instance;
	}
}

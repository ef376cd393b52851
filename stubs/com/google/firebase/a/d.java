/*
 * Stand-in written from its callers, the component runtime com.google.firebase.components.l and
 * its event bus n (firebase-components is on the class path, but its types are not these).
 */
package com.google.firebase.a;

import java.util.concurrent.Executor;

/** Subscribes handlers to the events of a type, on an executor or the default one. */
public interface d {
	<T> void a(Class<T> type, Executor executor, b_2<? super T> handler);

	<T> void a(Class<T> type, b_2<? super T> handler);
}

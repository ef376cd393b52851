/*
 * Stand-in written from its callers, the component runtime com.google.firebase.components.l and
 * its event bus n (firebase-components is on the class path, but its types are not these).
 */
package com.google.firebase.components;

/** A dependency that no component satisfies, or a cycle of them. */
public class i extends RuntimeException {
	public i(String message) {
		super(message);
	}
}

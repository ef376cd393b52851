/*
 * Stand-in written from its callers, the component runtime com.google.firebase.components.l and
 * its event bus n (firebase-components is on the class path, but its types are not these).
 */
package com.google.firebase.components;

import java.util.List;

/** Registers components. */
public interface e {
	List<a_2<?>> getComponents();
}

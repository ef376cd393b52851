/*
 * Stand-in written from its callers, the component runtime ClassComponentRuntime and its event
 * bus ClassEventBus: firebase-components is on the class path, but its types of the same role are
 * keyed by Qualified, not by Class.
 */
package com.google.firebase.components;

import java.util.List;

/** Registers components. */
public interface ClassComponentRegistrar {
	List<ClassComponent<?>> getComponents();
}

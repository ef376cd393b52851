/*
 * Stand-in written from its callers, the component runtime ClassComponentRuntime and its event
 * bus ClassEventBus: firebase-components is on the class path, but its types of the same role are
 * keyed by Qualified, not by Class.
 */
package com.google.firebase.components;

import java.util.List;

/** The components in the order the runtime registers them: the list as it is. */
class ComponentOrder {
	static List<ClassComponent<?>> of(List<ClassComponent<?>> components) {
		return components;
	}
}

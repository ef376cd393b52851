/*
 * Stand-in written from its caller, the component runtime com.google.firebase.components.l
 * (firebase-components is on the class path, but its types are not these).
 */
package com.google.firebase.components;

import java.util.List;

/** The components in the order the runtime registers them: the list as it is. */
class m {
	static List<a_2<?>> a(List<a_2<?>> components) {
		return components;
	}
}

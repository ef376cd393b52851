/*
 * Stand-in written from its callers, the component runtime com.google.firebase.components.l and
 * its event bus n (firebase-components is on the class path, but its types are not these).
 */
package com.google.firebase.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A component: the types it provides a(), its dependencies b(), its factory c(), and whether it
 * is created eagerly always e() or in the default app only f().
 */
public class a_2<T> {
	/** Makes the component's instance from the container it may ask for its dependencies. */
	public interface Factory<T> {
		T create(b_2 container);
	}

	private final Set<Class<? super T>> types;
	private final Set<f> dependencies;
	private final Factory<T> factory;
	private final boolean alwaysEager, eagerInDefaultApp;

	public a_2(Set<Class<? super T>> types, Set<f> dependencies, Factory<T> factory, boolean alwaysEager, boolean eagerInDefaultApp) {
		this.types = Collections.unmodifiableSet(types);
		this.dependencies = Collections.unmodifiableSet(dependencies);
		this.factory = factory;
		this.alwaysEager = alwaysEager;
		this.eagerInDefaultApp = eagerInDefaultApp;
	}

	/** A component that is the given instance, under its type and the further ones. */
	@SafeVarargs
	public static <T> a_2<T> a(final T instance, Class<T> type, Class<? super T>... more) {
		Set<Class<? super T>> types = new LinkedHashSet<>();
		types.add(type);
		types.addAll(Arrays.asList(more));
		return new a_2<>(types, Collections.<f>emptySet(), container -> instance, false, false);
	}

	public Set<Class<? super T>> a() {
		return types;
	}

	public Set<f> b() {
		return dependencies;
	}

	public Factory<T> c() {
		return factory;
	}

	public boolean e() {
		return alwaysEager;
	}

	public boolean f() {
		return eagerInDefaultApp;
	}

	@Override
	public String toString() {
		return "Component" + types;
	}
}

/*
 * Stand-in written from its callers, the component runtime ClassComponentRuntime and its event
 * bus ClassEventBus: firebase-components is on the class path, but its types of the same role are
 * keyed by Qualified, not by Class.
 */
package com.google.firebase.components;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A component: the types it provides, its dependencies, its factory, and whether it is created
 * eagerly always or in the default app only.
 */
public class ClassComponent<T> {
	/** Makes the component's instance from the container it may ask for its dependencies. */
	public interface Factory<T> {
		T create(ClassComponentContainer container);
	}

	private final Set<Class<? super T>> types;
	private final Set<ClassDependency> dependencies;
	private final Factory<T> factory;
	private final boolean alwaysEager, eagerInDefaultApp;

	public ClassComponent(Set<Class<? super T>> types, Set<ClassDependency> dependencies, Factory<T> factory, boolean alwaysEager, boolean eagerInDefaultApp) {
		this.types = Collections.unmodifiableSet(types);
		this.dependencies = Collections.unmodifiableSet(dependencies);
		this.factory = factory;
		this.alwaysEager = alwaysEager;
		this.eagerInDefaultApp = eagerInDefaultApp;
	}

	/** A component that is the given instance, under its type and the further ones. */
	@SafeVarargs
	public static <T> ClassComponent<T> of(final T instance, Class<T> type, Class<? super T>... more) {
		Set<Class<? super T>> types = new LinkedHashSet<>();
		types.add(type);
		types.addAll(Arrays.asList(more));
		return new ClassComponent<>(types, Collections.<ClassDependency>emptySet(), container -> instance, false, false);
	}

	public Set<Class<? super T>> getProvidedInterfaces() {
		return types;
	}

	public Set<ClassDependency> getDependencies() {
		return dependencies;
	}

	public Factory<T> getFactory() {
		return factory;
	}

	public boolean isAlwaysEager() {
		return alwaysEager;
	}

	public boolean isEagerInDefaultApp() {
		return eagerInDefaultApp;
	}

	@Override
	public String toString() {
		return "Component" + types;
	}
}

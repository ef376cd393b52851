/*
 * Tests ClassComponentRuntime and ClassEventBus. A registrar's components are wired so a provider
 * receives its dependency, a required dependency that nothing provides makes construction throw,
 * and events published before the bus is enabled are held back, then delivered in order. Each
 * runtime and bus is given Runnable::run as executor, which runs every task at once on the calling
 * thread.
 */
package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.google.firebase.events.Event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The component runtime and its event bus. */
public class ComponentRuntimeTest {
	static class Store {
	}

	static class Survey {
		final Store store;

		Survey(Store store) {
			this.store = store;
		}
	}

	/**
	 * Set.of throws on duplicate elements, so the dependencies passed in must all differ.
	 */
	static <T> ClassComponent<T> component(Class<T> type, ClassComponent.Factory<T> factory, ClassDependency... dependencies) {
		return new ClassComponent<T>(Set.of(type), Set.of(dependencies), factory, false, false);
	}

	@Test
	public void providerResolvesItsDependencyFromARegistrar() {
		final Store store = new Store();
		// Store's factory returns the one captured instance, so assertSame below can prove
		// Survey's factory got exactly that object from the container.
		ClassComponentRegistrar registrar = () -> List.of(component(Store.class, container -> store),
				component(Survey.class, container -> new Survey((Store) container.get(Store.class)), new ClassDependency(Store.class, true)));
		ClassComponentRuntime runtime = new ClassComponentRuntime(Runnable::run, List.of(registrar));
		assertSame(store, runtime.getProvider(Survey.class).get().store);
		// The provider's result and runtime.get must be the same object, and a type no registrar
		// provides yields a null provider, not an exception.
		assertSame(runtime.getProvider(Survey.class).get(), runtime.get(Survey.class));
		assertNull(runtime.getProvider(String.class));
	}

	@Test
	public void missingRequiredDependencyIsRefused() {
		// Survey marks Store as required (true) but nothing provides Store, so construction itself
		// must throw MissingDependencyException.
		ClassComponentRegistrar registrar = () -> List.of(component(Survey.class, container -> new Survey(null), new ClassDependency(Store.class, true)));
		try {
			new ClassComponentRuntime(Runnable::run, List.of(registrar));
			fail("a missing dependency must be refused");
		} catch (MissingDependencyException expected) {
		}
	}

	@Test
	public void eventBusHoldsEventsUntilItIsEnabled() {
		ClassEventBus bus = new ClassEventBus(Runnable::run);
		List<String> delivered = Collections.synchronizedList(new ArrayList<>());
		bus.subscribe(String.class, event -> delivered.add(event.getPayload()));
		// Until enablePublishingAndFlushPending runs, a published event must not reach the
		// subscriber; afterwards the held event comes first and the direct one second.
		bus.publish(new Event<>(String.class, "queued"));
		assertEquals(List.of(), delivered);
		bus.enablePublishingAndFlushPending();
		bus.publish(new Event<>(String.class, "direct"));
		assertEquals(List.of("queued", "direct"), delivered);
	}
}

package com.google.firebase.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.Test;

/** The component runtime l and its event bus n. */
public class ComponentRuntimeTest {
	static class Store {
	}

	static class Survey {
		final Store store;

		Survey(Store store) {
			this.store = store;
		}
	}

	static <T> a_2<T> component(Class<T> type, a_2.Factory<T> factory, f... dependencies) {
		return new a_2<T>(Set.of(type), Set.of(dependencies), factory, false, false);
	}

	@Test
	public void providerResolvesItsDependencyFromARegistrar() {
		final Store store = new Store();
		e registrar = () -> List.of(component(Store.class, container -> store),
				component(Survey.class, container -> new Survey((Store) container.a(Store.class)), new f(Store.class, true)));
		l runtime = new l(Runnable::run, List.of(registrar));
		assertSame(store, runtime.b(Survey.class).get().store);
		assertSame(runtime.b(Survey.class).get(), runtime.a(Survey.class));
		assertNull(runtime.b(String.class));
	}

	@Test
	public void missingRequiredDependencyIsRefused() {
		e registrar = () -> List.of(component(Survey.class, container -> new Survey(null), new f(Store.class, true)));
		try {
			new l(Runnable::run, List.of(registrar));
			fail("a missing dependency must be refused");
		} catch (i expected) {
		}
	}

	@Test
	public void eventBusHoldsEventsUntilItIsEnabled() {
		n bus = new n(Runnable::run);
		List<String> delivered = Collections.synchronizedList(new ArrayList<>());
		bus.a(String.class, event -> delivered.add(event.b()));
		bus.a(new com.google.firebase.a.a_2<>(String.class, "queued"));
		assertEquals(List.of(), delivered);
		bus.a();
		bus.a(new com.google.firebase.a.a_2<>(String.class, "direct"));
		assertEquals(List.of("queued", "direct"), delivered);
	}
}

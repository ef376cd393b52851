package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;
import com.google.firebase.inject.Provider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Builds a type-to-provider map from every registrar's components plus the extra ones. Required
 * dependencies are checked once, during construction.
 */
public final class ClassComponentRuntime implements ClassComponentContainer {

    private final Map<Class<?>, Lazy<?>> providers = new HashMap<>();
    private final ClassEventBus eventBus;
    private final List<ClassComponent<?>> components;

    public ClassComponentRuntime(Executor executor, Iterable<ClassComponentRegistrar> registrars, ClassComponent<?>... additionalComponents) {
        eventBus = new ClassEventBus(executor);
        List list = new ArrayList<>();
        // eventBus is registered as a component itself, so it is found under ClassEventBus,
        // Subscriber and Publisher like any other.
        list.add(ClassComponent.of(eventBus, ClassEventBus.class, Subscriber.class, Publisher.class));
        for (ClassComponentRegistrar registrar : registrars) {
            list.addAll(registrar.getComponents());
        }
        Collections.addAll(list, additionalComponents);
        components = Collections.unmodifiableList(ComponentOrder.of(list));
        for (ClassComponent<?> component : components) {
            register(component);
        }
        // Runs only after every component is in providers, so the order among components does
        // not affect the check.
        validateDependencies();
    }

    @Override
    public final <T> Provider<T> getProvider(Class<T> type) {
        Preconditions.checkNotNull(type, "Null interface requested.");
        return (Provider<T>) providers.get(type);
    }

    public final void initializeEagerComponents(boolean includeFlagged) {
        for (ClassComponent<?> component : components) {
            // Requests the first listed type of components that are always eager. Components
            // eager in the default app are included only when includeFlagged is set. Queued
            // events are released afterwards.
            if (!component.isAlwaysEager() && (!component.isEagerInDefaultApp() || !includeFlagged)) {
                continue;
            }
            get((Class) component.getProvidedInterfaces().iterator().next());
        }
        eventBus.enablePublishingAndFlushPending();
    }

    private <T> void register(ClassComponent<T> component) {
        Lazy provider = new Lazy<>(() -> component.getFactory().create(new RestrictedClassComponentContainer(component, this)));
        for (Class<? super T> type : component.getProvidedInterfaces()) {
            // A type listed by several components maps to whichever component was registered last.
            providers.put(type, provider);
        }
    }

    private void validateDependencies() {
        for (ClassComponent<?> component : components) {
            for (ClassDependency dependency : component.getDependencies()) {
                // Optional dependencies are not checked.
                if (dependency.isRequired() && !providers.containsKey(dependency.getInterface())) {
                    throw new MissingDependencyException(String.format("Unsatisfied dependency for component %s: %s", component, dependency.getInterface()));
                }
            }
        }
    }

    @Override
    public final Object get(Class type) {
        return ClassComponentContainers.get(this, type);
    }
}

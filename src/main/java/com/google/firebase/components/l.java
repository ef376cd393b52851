package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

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
public final class l implements b_2 {

    private final Map<Class<?>, p<?>> b = new HashMap<>();
    private final n c_3;
    private final List<a_2<?>> a;

    public l(Executor executor, Iterable<e> registrars, a_2<?>... additionalComponents) {
        c_3 = new n(executor);
        List list = new ArrayList<>();
        // c_3 is registered as a component itself, so it is found under n, d and c like any other.
        list.add(a_2.a(c_3, n.class, com.google.firebase.a.d.class, com.google.firebase.a.c.class));
        for (e registrar : registrars) {
            list.addAll(registrar.getComponents());
        }
        Collections.addAll(list, additionalComponents);
        a = Collections.unmodifiableList(m.a(list));
        for (a_2<?> component : a) {
            a(component);
        }
        // Runs only after every component is in b, so the order among components does not affect
        // the check.
        a();
    }

    @Override
    public final <T> com.google.firebase.b.a_2<T> b(Class<T> type) {
        Preconditions.checkNotNull(type, "Null interface requested.");
        return (com.google.firebase.b.a_2<T>) b.get(type);
    }

    public final void a(boolean includeFlagged) {
        for (a_2<?> component : a) {
            // Requests the first listed type of components where e() is true. Components where f()
            // is true are included only when includeFlagged is set. Queued events are released
            // afterwards.
            if (!component.e() && (!component.f() || !includeFlagged)) {
                continue;
            }
            a((Class) component.a().iterator().next());
        }
        c_3.a();
    }

    private <T> void a(a_2<T> component) {
        p provider = new p<>(component.c(), new r(component, this));
        for (Class<? super T> type : component.a()) {
            // A type listed by several components maps to whichever component was registered last.
            b.put(type, provider);
        }
    }

    private void a() {
        for (a_2<?> component : a) {
            for (f dependency : component.b()) {
                // Dependencies whose b() is false are not checked.
                if (dependency.b() && !b.containsKey(dependency.a())) {
                    throw new i(String.format("Unsatisfied dependency for component %s: %s", component, dependency.a()));
                }
            }
        }
    }

    @Override
    public final Object a(Class type) {
        return c.a(this, type);
    }
}

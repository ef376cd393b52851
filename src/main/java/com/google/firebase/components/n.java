package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Until a() runs, published events are held in b. After that they go straight to subscribers.
 */
class n implements com.google.firebase.a.c, com.google.firebase.a.d {

    private final Map<Class<?>, ConcurrentHashMap<com.google.firebase.a.b_2<Object>, Executor>> a = new HashMap<>();
    private Queue<com.google.firebase.a.a_2<?>> b = new ArrayDeque<>();
    private final Executor c;

    n(Executor executor) {
        c = executor;
    }

    public void a(com.google.firebase.a.a_2<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // events are queued until the pending queue has been drained
            if (b != null) {
                b.add(event);
                return;
            }
        }
        // Dispatch runs outside the lock, with each subscriber called on its own executor. The set
        // is a live ConcurrentHashMap view, so a subscriber added meanwhile may or may not be
        // seen.
        for (Map.Entry entry : b(event)) {
            ((Executor) entry.getValue()).execute(() -> ((com.google.firebase.a.b_2) entry.getKey()).a(event));
        }
    }

    private synchronized Set<Map.Entry<com.google.firebase.a.b_2<Object>, Executor>> b(com.google.firebase.a.a_2<?> event) {
        Map map = a.get(event.a());
        if (map == null) {
            return Collections.emptySet();
        }
        return map.entrySet();
    }

    /**
     * Registering the same subscriber again for a type replaces its executor.
     */
    public synchronized <T> void a(Class<T> type, Executor executor, com.google.firebase.a.b_2<? super T> subscriber) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(executor);
        if (!a.containsKey(type)) {
            a.put(type, new ConcurrentHashMap<>());
        }
        a.get(type).put((com.google.firebase.a.b_2) subscriber, executor);
    }

    @Override
    public <T> void a(Class<T> type, com.google.firebase.a.b_2<? super T> subscriber) {
        // Uses the executor given at construction.
        a(type, c, subscriber);
    }

    final void a() {
        Queue pending;
        synchronized (this) {
            // Setting b to null under the lock makes later publishes dispatch directly. A second
            // call finds null and does nothing.
            if (this.b != null) {
                pending = this.b;
                this.b = null;
            } else {
                pending = null;
            }
        }
        if (pending != null) {
            for (com.google.firebase.a.a_2 event : (Queue<com.google.firebase.a.a_2>) pending) {
                // b is null by now, so this call dispatches instead of queueing again.
                a(event);
            }
        }
    }
}

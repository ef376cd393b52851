package com.google.firebase.components;

import com.google.android.gms.common.internal.Preconditions;
import com.google.firebase.events.Event;
import com.google.firebase.events.EventHandler;
import com.google.firebase.events.Publisher;
import com.google.firebase.events.Subscriber;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

/**
 * Until enablePublishingAndFlushPending() runs, published events are held in pendingEvents. After
 * that they go straight to subscribers.
 */
class ClassEventBus implements Publisher, Subscriber {

    private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap = new HashMap<>();
    private Queue<Event<?>> pendingEvents = new ArrayDeque<>();
    private final Executor defaultExecutor;

    ClassEventBus(Executor executor) {
        defaultExecutor = executor;
    }

    public void publish(Event<?> event) {
        Preconditions.checkNotNull(event);
        synchronized (this) {
            // events are queued until the pending queue has been drained
            if (pendingEvents != null) {
                pendingEvents.add(event);
                return;
            }
        }
        // Dispatch runs outside the lock, with each subscriber called on its own executor. The set
        // is a live ConcurrentHashMap view, so a subscriber added meanwhile may or may not be
        // seen.
        for (Map.Entry entry : getHandlers(event)) {
            ((Executor) entry.getValue()).execute(() -> ((EventHandler) entry.getKey()).handle(event));
        }
    }

    private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
        Map map = handlerMap.get(event.getType());
        if (map == null) {
            return Collections.emptySet();
        }
        return map.entrySet();
    }

    /**
     * Registering the same subscriber again for a type replaces its executor.
     */
    public synchronized <T> void subscribe(Class<T> type, Executor executor, EventHandler<? super T> subscriber) {
        Preconditions.checkNotNull(type);
        Preconditions.checkNotNull(subscriber);
        Preconditions.checkNotNull(executor);
        if (!handlerMap.containsKey(type)) {
            handlerMap.put(type, new ConcurrentHashMap<>());
        }
        handlerMap.get(type).put((EventHandler) subscriber, executor);
    }

    @Override
    public <T> void subscribe(Class<T> type, EventHandler<? super T> subscriber) {
        // Uses the executor given at construction.
        subscribe(type, defaultExecutor, subscriber);
    }

    @Override
    public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> subscriber) {
        if (handlerMap.containsKey(type)) {
            handlerMap.get(type).remove(subscriber);
        }
    }

    final void enablePublishingAndFlushPending() {
        Queue pending;
        synchronized (this) {
            // Setting pendingEvents to null under the lock makes later publishes dispatch
            // directly. A second call finds null and does nothing.
            if (this.pendingEvents != null) {
                pending = this.pendingEvents;
                this.pendingEvents = null;
            } else {
                pending = null;
            }
        }
        if (pending != null) {
            for (Event event : (Queue<Event>) pending) {
                // pendingEvents is null by now, so this call dispatches instead of queueing again.
                publish(event);
            }
        }
    }
}

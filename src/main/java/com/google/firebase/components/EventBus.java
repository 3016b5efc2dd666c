package com.google.firebase.components;

import androidx.annotation.GuardedBy;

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
 * A simple event bus that dispatches events to subscribed handlers based on event type.
 */
class EventBus implements Publisher, Subscriber {

  /**
   * Executor used by the two-argument subscribe, which takes none from the caller.
   */
  private final Executor defaultExecutor;

  @GuardedBy("this")
  private final Map<Class<?>, ConcurrentHashMap<EventHandler<Object>, Executor>> handlerMap =
      new HashMap<>();

  /**
   * Non-null while events are held back: publish queues into it until
   * enablePublishingAndFlushPending() swaps it for null, and publishing dispatches at once after
   * that.
   */
  @GuardedBy("this")
  private Queue<Event<?>> pendingEvents = new ArrayDeque<>();

  EventBus(Executor executor) {
    this.defaultExecutor = executor;
  }

  /**
   * Returns the live entry set of a ConcurrentHashMap, so publish can iterate it outside the lock
   * while handlers are added or removed. An unsubscribed type yields an empty set.
   */
  private synchronized Set<Map.Entry<EventHandler<Object>, Executor>> getHandlers(Event<?> event) {
    Map<EventHandler<Object>, Executor> handlers = handlerMap.get(event.getType());
    if (handlers == null) {
      return Collections.emptySet();
    }
    return handlers.entrySet();
  }

  /** Publishes the provided {@link Event} to all subscribed handlers. */
  @Override
  public void publish(Event<?> event) {
    Preconditions.checkNotNull(event);
    synchronized (this) {
      if (pendingEvents != null) {
        pendingEvents.add(event);
        return;
      }
    }
    for (Map.Entry<EventHandler<Object>, Executor> handler : getHandlers(event)) {
      // Lookup is by exact event type, and each handler runs on the executor it subscribed with.
      handler.getValue().execute(() -> handler.getKey().handle(event));
    }
  }

  @Override
  public <T> void subscribe(Class<T> type, EventHandler<? super T> handler) {
    subscribe(type, this.defaultExecutor, handler);
  }

  @Override
  public synchronized <T> void subscribe(
      Class<T> type, Executor executor, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    Preconditions.checkNotNull(executor);

    if (!handlerMap.containsKey(type)) {
      handlerMap.put(type, new ConcurrentHashMap<>());
    }

    // The handler is the key, so subscribing it again for the same type only replaces its
    // executor.
    handlerMap.get(type).put((EventHandler<Object>) handler, executor);
  }

  @Override
  public synchronized <T> void unsubscribe(Class<T> type, EventHandler<? super T> handler) {
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(handler);
    if (!handlerMap.containsKey(type)) {
      return;
    }
    Map<EventHandler<Object>, Executor> handlers = handlerMap.get(type);
    handlers.remove(handler);
    if (handlers.isEmpty()) {
      handlerMap.remove(type);
    }
  }

  /**
   * For internal use only. Causes the {@link EventBus} to dispatch any pending events queued by
   * calls to {@link #publish(Event)}.
   */
  final void enablePublishingAndFlushPending() {
    Queue<Event<?>> queue = null;
    synchronized (this) {
      if (pendingEvents != null) {
        queue = pendingEvents;
        // Nulled under the lock so that any concurrent publish dispatches directly. Otherwise its
        // event would land in a queue that is never read again.
        pendingEvents = null;
      }
    }
    if (queue != null) {
      for (Event<?> event : queue) {
        publish(event);
      }
    }
  }
}

/*
 * Broadcasts an integer code with a payload to every registered listener, always on the main
 * thread, through one static listener set.
 */
package com.common.lib.event;

import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class EventBus {
    public interface EventListener {
        void onMessage(int what, Object obj);
    }

    /**
     * Copy-on-write set: registering the same listener twice keeps one entry, and adding or
     * removing during a delivery never disturbs that loop.
     */
    private static final Set<EventListener> listeners = new CopyOnWriteArraySet<>();

    public static void register(EventListener listener) {
        listeners.add(listener);
    }

    public static void unregister(EventListener listener) {
        listeners.remove(listener);
    }

    public static void post(int what, Object obj) {
        // Delivery is deferred to the main looper, so listeners run after post returns, and only
        // those registered when the task runs are called.
        new Handler(Looper.getMainLooper()).post(() -> {
            for (EventListener listener : listeners) {
                listener.onMessage(what, obj);
            }
        });
    }
}

package com.common.lib.event;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {
    public interface EventListener {
        void onMessage(int what, Object obj);
    }

    private static final List<EventListener> listeners = new CopyOnWriteArrayList<>();

    public static void register(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void unregister(EventListener listener) {
        listeners.remove(listener);
    }

    public static void post(int what, Object obj) {
        new Handler(Looper.getMainLooper()).post(() -> {
            for (EventListener listener : listeners) {
                listener.onMessage(what, obj);
            }
        });
    }
}

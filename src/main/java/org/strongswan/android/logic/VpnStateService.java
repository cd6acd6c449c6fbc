/*
 * Bound service that tracks an IKEv2 connection as one of five states and notifies registered
 * listeners after each change. Local clients bind to get the service object through LocalBinder.
 * Every change is posted to the main thread, so getState returns the old value until that task
 * runs.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStateService extends Service {
    public enum State {
        DISABLED, CONNECTING, CONNECTED, DISCONNECTING, ERROR
    }

    public interface VpnStateListener {
        void stateChanged();
    }

    public class LocalBinder extends Binder {
        public VpnStateService getService() {
            return VpnStateService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    private final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private volatile State state = State.DISABLED;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public void registerListener(VpnStateListener listener) {
        listeners.add(listener);
    }

    public State getState() {
        return state;
    }

    public void connect(String host) {
        setState(State.CONNECTING);
        // Initiation runs on its own thread and yields CONNECTED or ERROR; CONNECTING is queued
        // first, so listeners always see it before the outcome.
        new Thread(() -> setState(Charon.initiate(host) ? State.CONNECTED : State.ERROR)).start();
    }

    public void disconnect() {
        // Both changes are queued back to back, so listeners see DISCONNECTING then DISABLED with
        // no work in between.
        setState(State.DISCONNECTING);
        setState(State.DISABLED);
    }

    private void setState(State newState) {
        new Handler(Looper.getMainLooper()).post(() -> {
            state = newState;
            for (VpnStateListener listener : listeners) {
                listener.stateChanged();
            }
        });
    }
}

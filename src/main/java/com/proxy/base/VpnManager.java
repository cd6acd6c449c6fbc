/*
 * Facade over a WireGuard client and an IKEv2 client that picks one by the stored connect mode and
 * fans their state callbacks out to UI listeners on the main thread. All state is static. The
 * clients are built in addStateListener, so connect needs at least one listener to have been added
 * first. The shared state listener sets connected and notifies listeners in the same main-thread
 * task, so isConnected agrees with what listeners were just told.
 */
package com.proxy.base;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import com.proxy.base.manager.ConnectModeStore;
import com.proxy.base.model.Server;
import com.proxy.base.monitor.TrafficMonitor;
import com.wireguard.WGClient;

import common.app.base.AppContextProvider;
import common.vpn.client.StateListener;
import common.vpn.client.VpnClient;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.strongswan.android.logic.IKEV2Client;

public class VpnManager {
    public interface VpnStateListener {
        void onConnected();

        void onConnectFailed();

        void onDisconnect();
    }

    /**
     * Copy-on-write, so listeners can be added or released while a notification is iterating.
     */
    private static final List<VpnStateListener> listeners = new CopyOnWriteArrayList<>();
    private static Application application;
    private static VpnClient wireGuard;
    private static VpnClient ikev2;
    private static VpnClient client;
    private static boolean connected;

    private static final StateListener stateListener = new StateListener() {
        @Override
        public void onConnected() {
            // Traffic logging is restarted on every successful connect.
            TrafficMonitor.start();
            post(true, VpnStateListener::onConnected);
        }

        @Override
        public void onDisconnected() {
            post(false, VpnStateListener::onDisconnect);
        }

        @Override
        public void onError() {
            post(false, VpnStateListener::onConnectFailed);
        }
    };

    private static void post(boolean up, Consumer<VpnStateListener> call) {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = up;
            listeners.forEach(call);
        });
    }

    public static void addStateListener(VpnStateListener listener) {
        // Compared by identity, so the clients are rebuilt and connected is reset whenever a
        // different Application is installed; later listeners on the same application reuse the
        // existing clients.
        if (application != AppContextProvider.getApplication()) {
            application = AppContextProvider.getApplication();
            connected = false;
            wireGuard = new WGClient();
            wireGuard.setStateListener(stateListener);
            ikev2 = new IKEV2Client();
            ikev2.setStateListener(stateListener);
        }
        listeners.add(listener);
    }

    public static void connect(Server server) {
        // Mode 2 selects WireGuard; any other stored value, including the default 1, selects
        // IKEv2. The chosen client is kept so disconnect reaches the same one.
        client = ConnectModeStore.getMode() == 2 ? wireGuard : ikev2;
        client.connect(server);
    }

    public static void disconnect() {
        if (client != null) {
            client.disconnect();
        }
    }

    public static boolean isConnected() {
        return connected;
    }

    /**
     * Only drops listeners; the clients, the current client and the connected flag remain.
     */
    public static void release() {
        listeners.clear();
    }
}

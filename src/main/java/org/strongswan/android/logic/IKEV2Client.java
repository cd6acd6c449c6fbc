/*
 * IKEv2 client that binds to VpnStateService when constructed and forwards connect and disconnect
 * to it. Because binding is asynchronous, a connect made before onServiceConnected is stored as a
 * pending host and replayed once the service arrives. Service state changes come back through
 * stateChanged and are mapped onto the StateListener callbacks.
 */
package org.strongswan.android.logic;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import common.app.base.AppContextProvider;
import common.vpn.client.StateListener;
import common.vpn.client.VpnClient;

import com.proxy.base.model.Server;

import java.security.Security;

import org.strongswan.android.security.LocalCertificateKeyStoreProvider;

public class IKEV2Client implements VpnClient, ServiceConnection, VpnStateService.VpnStateListener {

    private VpnStateService service;
    private StateListener listener;
    private String pendingHost;

    public IKEV2Client() {
        // Installs the local certificate keystore provider in java.security before the service is
        // bound.
        Security.addProvider(new LocalCertificateKeyStoreProvider());
        bindService(AppContextProvider.getApplication());
    }

    private void bindService(Context context) {
        Intent intent = new Intent(context, VpnStateService.class);
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void connect(Server server) {
        connect(server.getHost());
    }

    public void connect(String host) {
        if (service != null) {
            service.connect(host);
        } else {
            // Only the latest host is kept, so a second early connect overwrites the first.
            pendingHost = host;
        }
    }

    @Override
    public void disconnect() {
        // Clearing the pending host stops a connect queued before binding from running once the
        // service attaches.
        pendingHost = null;
        if (service != null) {
            service.disconnect();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder serviceBinder) {
        try {
            service = ((VpnStateService.LocalBinder)serviceBinder).getService();
            if (service != null) {
                service.registerListener(this);
                // Since the service field is now set, connect goes straight to the service; the
                // pending host is cleared afterwards so it is replayed only once.
                if (pendingHost != null) {
                    connect(pendingHost);
                    pendingHost = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Later connect calls are queued as pending until onServiceConnected runs again.
        service = null;
    }

    @Override
    public void setStateListener(StateListener stateListener) {
        listener = stateListener;
    }

    @Override
    public void stateChanged() {
        if (service == null || listener == null) {
            return;
        }
        VpnStateService.State state = service.getState();
        Log.d("ESA", "ikev2 state=" + state);
        switch (state) {
            case CONNECTING:
                break;
            case CONNECTED:
                if (listener != null) {
                    listener.onConnected();
                }
                break;
            case DISABLED:
            case DISCONNECTING:
                if (listener != null) {
                    listener.onDisconnected();
                }
                break;
            // ERROR tears the connection down before reporting onError; CONNECTING reports
            // nothing, and any state not listed is treated as an error.
            case ERROR:
                disconnect();
                if (listener != null) {
                    listener.onError();
                }
                break;
            default:
                if (listener != null) {
                    listener.onError();
                }
                break;
        }
    }
}

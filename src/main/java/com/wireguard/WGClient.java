/*
 * Drives the WireGuard tunnel only through intents to GoBackend.VpnService: connect sends a
 * "start" action carrying the server host as "address", and disconnect sends "stop". State
 * callbacks go through a static listener field on GoBackend that every instance shares.
 */
package com.wireguard;

import android.app.Application;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import common.app.base.AppContextProvider;
import common.vpn.client.StateListener;
import common.vpn.client.VpnClient;

import com.proxy.base.model.Server;
import com.wireguard.android.backend.GoBackend;

public class WGClient implements VpnClient {

    @Override
    public void connect(Server server) {

        Application tunnelApp = AppContextProvider.getApplication();
        Intent intent = new Intent(tunnelApp, GoBackend.VpnService.class);
        intent.setAction("start");
        intent.putExtra("address", server.getHost());
        ContextCompat.startForegroundService(tunnelApp, intent);
    }

    @Override
    public void disconnect() {
        Application tunnelApp = AppContextProvider.getApplication();
        Intent intent = new Intent(tunnelApp, GoBackend.VpnService.class);
        intent.setAction("stop");
        ContextCompat.startForegroundService(tunnelApp, intent);
    }

    @Override
    public void setStateListener(StateListener listener) {
        // Static assignment, so the last client to set a listener replaces any earlier one.
        GoBackend.listener = listener;
    }
}

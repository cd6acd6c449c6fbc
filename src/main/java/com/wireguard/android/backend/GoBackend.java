/*
 * Android VPN service that brings up a WireGuard tunnel from a text config of key = value lines
 * and reports the outcome through one static StateListener. A start intent parses the config for
 * the given address on a new thread, builds the interface, excludes apps and hands the tunnel
 * descriptor to the native side; a stop intent tears it down. The handle and tunnel are shared by
 * start and turnOff, which are synchronized so they cannot interleave.
 */
package com.wireguard.android.backend;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.ParcelFileDescriptor;

import com.proxy.base.util.SettingsStore;
import com.wireguard.android.util.LoadConfig;

import common.vpn.client.StateListener;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public final class GoBackend {
    /**
     * Must be set before any start or stop intent arrives, since every outcome is reported through
     * it.
     */
    public static StateListener listener;

    public static class VpnService extends android.net.VpnService {
        private ParcelFileDescriptor tunnel;
        /**
         * -1 means no native tunnel is running; turnOn signals failure with a negative value.
         */
        private int handle = -1;

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Runs for every command, start or stop, so the service is in the foreground before
            // any work begins.
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel("vpn", "VPN", NotificationManager.IMPORTANCE_LOW));
            startForeground(1, new Notification.Builder(this, "vpn").setSmallIcon(android.R.drawable.ic_dialog_info)
                    .setContentTitle("VPN").build());
            if ("start".equals(intent.getAction())) {
                String address = intent.getStringExtra("address");
                new Thread(() -> start(address)).start();
            } else if ("stop".equals(intent.getAction())) {
                turnOff();
                stopSelf();
                listener.onDisconnected();
            }
            return START_NOT_STICKY;
        }

        private synchronized void start(String address) {
            try {
                Map<String, String> config = new HashMap<>();
                for (String line : LoadConfig.loadRefreshConfig(this, address).split("\n")) {
                    // Splitting at the first equals sign keeps values that contain one themselves;
                    // lines without an equals sign, such as section headers, are skipped.
                    String[] pair = line.split("=", 2);
                    if (pair.length == 2) {
                        config.put(pair[0].trim(), pair[1].trim());
                    }
                }
                Builder builder = new Builder();
                // Address must be in CIDR form and is split into host and prefix length; a missing
                // key, missing prefix or bad number throws and ends in onError.
                String[] ip = config.get("Address").split("/");
                builder.addAddress(InetAddress.getByName(ip[0]), Integer.parseInt(ip[1]));
                builder.addDnsServer(InetAddress.getByName(config.get("DNS")));
                // AllowedIPs is a comma-separated list of CIDR routes; spaces around each entry
                // are trimmed.
                for (String route : config.get("AllowedIPs").split(",")) {
                    String[] net = route.trim().split("/");
                    builder.addRoute(InetAddress.getByName(net[0]), Integer.parseInt(net[1]));
                }
                // Exclusions from the config and from settings are merged; a package name that is
                // not installed throws and is skipped on its own.
                Set<String> apps = LoadConfig.getDisallowApps(this);
                apps.addAll(SettingsStore.getDisallowedApps());
                for (String app : apps) {
                    try {
                        builder.addDisallowedApplication(app);
                    } catch (Exception notInstalled) {
                    }
                }
                // establish returns null when VPN permission is missing, and getFd then throws,
                // which leads to the error path.
                tunnel = builder.establish();
                handle = WireGuardGo.turnOn("wg0", tunnel.getFd(), config);
                if (handle >= 0) {
                    listener.onConnected();
                    return;
                }
            } catch (Exception failed) {
            }
            // Reached on any exception or a negative handle; turnOff releases whatever was set up
            // before onError is reported.
            turnOff();
            listener.onError();
        }

        private synchronized void turnOff() {
            WireGuardGo.turnOff(handle);
            handle = -1;
            try {
                // Throws when no tunnel was established, which is ignored so turnOff can run in
                // any state.
                tunnel.close();
            } catch (Exception noTunnel) {
            }
            tunnel = null;
        }
    }
}

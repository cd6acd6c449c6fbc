/*
 * Typed getters and setters over one private preferences file named settings, covering server
 * auto-selection, the chosen host, connection counters and apps excluded from the tunnel. Every
 * call fetches the preferences again through the application context. Writes use apply, so they
 * finish in the background but are visible to the next read at once.
 */
package com.proxy.base.util;

import android.content.Context;
import android.content.SharedPreferences;

import common.app.base.AppContextProvider;

import java.util.HashSet;
import java.util.Set;

public class SettingsStore {
    public static SharedPreferences prefs() {
        return AppContextProvider.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static boolean isAutoSelect() {
        return prefs().getBoolean("auto_select", true);
    }

    public static void setAutoSelect(boolean auto) {
        prefs().edit().putBoolean("auto_select", auto).apply();
    }

    public static String getSelectedHost() {
        return prefs().getString("selected_host", null);
    }

    public static void setSelectedHost(String host) {
        prefs().edit().putString("selected_host", host).apply();
    }

    public static void recordConnectSuccess() {
        prefs().edit().putLong("last_success", System.currentTimeMillis()).apply();
    }

    public static int getConnectCount() {
        return prefs().getInt("connect_count", 0);
    }

    public static void increaseConnectCount() {
        // A missing counter reads as 0, so the first increment stores 1.
        prefs().edit().putInt("connect_count", getConnectCount() + 1).apply();
    }

    public static int getFailCount() {
        return prefs().getInt("fail_count", 0);
    }

    public static void increaseFailCount() {
        prefs().edit().putInt("fail_count", getFailCount() + 1).apply();
    }

    public static Set<String> getDisallowedApps() {
        // Returns a copy because the set from getStringSet must not be modified; callers may edit
        // the copy and hand it back to setDisallowedApps.
        return new HashSet<>(prefs().getStringSet("disallowed_apps", new HashSet<>()));
    }

    public static void setDisallowedApps(Set<String> apps) {
        prefs().edit().putStringSet("disallowed_apps", apps).apply();
    }
}

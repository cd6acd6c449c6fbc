/*
 * Persists the connect mode in settings and builds backend URLs from a string-resource base
 * followed by a path. The mode reads as 1 when nothing is stored.
 */
package com.proxy.base.manager;

import com.common.lib.parser.Node;
import com.proxy.base.util.SettingsStore;
import com.unblock.proxy.freevpn.R;

import common.app.base.AppContextProvider;
import common.app.base.http.HttpUtils;

public class ConnectModeStore {
    public static int getMode() {
        return SettingsStore.prefs().getInt("mode", 1);
    }

    public static void setMode(int mode) {
        SettingsStore.prefs().edit().putInt("mode", mode).apply();
    }

    public static String api(String path) {
        return AppContextProvider.getApplication().getString(R.string.backend_url) + path;
    }

    /**
     * A null ip requests /ip with no query; a failed request, a null reply or unparsable XML all
     * return null instead of throwing.
     */
    public static Node queryIpInfo(String ip) {
        try {
            String reply = HttpUtils.HttpClient.get(api(ip == null ? "/ip" : "/ip?ip=" + ip));
            return reply == null ? null : Node.parse(reply);
        } catch (Exception e) {
            return null;
        }
    }
}

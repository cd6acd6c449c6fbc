/*
 * Reads this package's version name from the package manager, returning an empty string if the
 * lookup throws.
 */
package com.proxy.base.util;

import android.app.Application;

import common.app.base.AppContextProvider;

public class AppInfo {
    public static String getVersionName() {
        Application app = AppContextProvider.getApplication();
        try {
            return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }
}

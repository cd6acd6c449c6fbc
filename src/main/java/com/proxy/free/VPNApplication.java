/*
 * Registers itself as the global application before anything else reads it, then starts loading
 * the start ads so they are cached early. The static helpers open a feedback mail and the store
 * page from the application context.
 */
package com.proxy.free;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.proxy.base.ldvm.AppViewModel;

import common.app.base.AppContextProvider;

public class VPNApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppContextProvider.setApplication(this);
        new AppViewModel().getAds("start");
    }

    public static void sendFeedback() {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@freevpn.example"));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Free VPN feedback");
        start(intent);
    }

    public static void rateApp() {
        start(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + AppContextProvider.getApplication().getPackageName())));
    }

    private static void start(Intent intent) {
        // Required because the application context is not an activity; without a new-task flag,
        // startActivity from it throws.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContextProvider.getApplication().startActivity(intent);
    }
}

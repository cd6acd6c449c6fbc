/*
 * Logs the outcome of showing banners and rebroadcasts start ads on the event bus, one post per ad
 * with code 69.
 */
package com.proxy.base.manager;

import com.common.lib.AppLog;
import com.common.lib.event.EventBus;
import com.proxy.base.model.AdData;

import java.util.List;

public class AdDisplay {
    public static void onBannerShown(List<AdData> ads) {
        // Expects a non-null list, unlike onBannerFailed, which counts null as zero ads.
        AppLog.info("AdDisplay", "banner shown: " + ads.size() + " ads");
    }

    public static void onBannerFailed(List<AdData> ads) {
        AppLog.warn("AdDisplay", "banner failed: " + (ads == null ? 0 : ads.size()) + " ads");
    }

    public static void handleStartAds(List<AdData> ads) {
        for (AdData ad : ads) {
            EventBus.post(69, ad);
        }
    }
}

/*
 * Replaces a container's views with one text view per banner ad, ignoring entries that are not
 * banners.
 */
package com.proxy.base.util;

import android.view.ViewGroup;
import android.widget.TextView;

import com.proxy.base.model.AdData;

import java.util.List;

public class AdHelper {
    /**
     * Clears the container even when ads is null or holds no banners, and returns true only if at
     * least one banner was added, so callers can tell an empty result from a shown one.
     */
    public static boolean showBanners(ViewGroup container, List<AdData> ads) {
        container.removeAllViews();
        boolean shown = false;
        if (ads != null) {
            for (AdData ad : ads) {
                if (ad.isBanner) {
                    showBanner(container, ad);
                    shown = true;
                }
            }
        }
        return shown;
    }

    public static void showBanner(ViewGroup container, AdData ad) {
        TextView banner = new TextView(container.getContext());
        banner.setText(ad.text);
        container.addView(banner);
    }
}

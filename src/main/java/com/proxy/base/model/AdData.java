/*
 * Immutable ad record filled from JSON, where a missing key becomes an empty string or false, not
 * an error.
 */
package com.proxy.base.model;

import org.json.JSONObject;

public class AdData {
    public final String place;
    public final boolean isBanner;
    public final String text;

    public AdData(JSONObject json) {
        place = json.optString("place");
        isBanner = json.optBoolean("banner");
        text = json.optString("text");
    }
}

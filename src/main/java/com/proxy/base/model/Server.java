/*
 * Server entry built from a backend JSON object or restored from a Parcel so it can travel in
 * Intent extras. The Parcel constructor must read fields in exactly the order writeToParcel writes
 * them: host, country, country_name, timeOut.
 */
package com.proxy.base.model;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

public class Server implements Parcelable {
    public String host;
    public String country;
    public String country_name;
    public int timeOut;

    /**
     * Missing keys give empty strings and a timeOut of 0, so such a server wins the lowest-timeOut
     * choice in AppViewModel.
     */
    public Server(JSONObject json) {
        host = json.optString("host");
        country = json.optString("country");
        country_name = json.optString("country_name");
        timeOut = json.optInt("timeOut");
    }

    private Server(Parcel in) {
        host = in.readString();
        country = in.readString();
        country_name = in.readString();
        timeOut = in.readInt();
    }

    public String getHost() {
        return host;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(host);
        dest.writeString(country);
        dest.writeString(country_name);
        dest.writeInt(timeOut);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Server> CREATOR = new Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in);
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };
}

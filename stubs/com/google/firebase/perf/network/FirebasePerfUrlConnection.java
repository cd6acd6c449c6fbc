// Stand-in for Firebase Performance's URL connection tracing, which the registries don't serve:
// the connection is handed back as it is, untraced.
package com.google.firebase.perf.network;

import java.net.URLConnection;

public class FirebasePerfUrlConnection {
    public static URLConnection instrument(URLConnection connection) {
        return connection;
    }
}

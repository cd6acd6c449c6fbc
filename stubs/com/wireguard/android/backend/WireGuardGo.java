// Stand-in for the native wireguard-go library that GoBackend hands the tunnel to: no packets move, but
// turning on checks the tunnel descriptor, the two keys and the peer's endpoint, as the library would.
package com.wireguard.android.backend;

import java.net.InetAddress;
import java.util.Base64;
import java.util.Map;

public class WireGuardGo {
    // The running tunnel's handle (its descriptor), or -1
    public static int turnOn(String name, int fd, Map<String, String> config) {
        try {
            String endpoint = config.get("Endpoint");
            InetAddress.getByName(endpoint.substring(0, endpoint.lastIndexOf(':')));
            if (fd < 0 || Base64.getDecoder().decode(config.get("PrivateKey")).length != 32
                    || Base64.getDecoder().decode(config.get("PublicKey")).length != 32) {
                return -1;
            }
            return fd;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Does nothing in this stub, whereas the library's turn-off tears down the tunnel behind the
     * handle.
     */
    public static void turnOff(int handle) {
    }
}

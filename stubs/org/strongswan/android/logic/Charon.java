// Stand-in for strongSwan's native charon IKEv2 daemon: no tunnel is made; an initiation succeeds
// when the server's host resolves.
package org.strongswan.android.logic;

import java.net.InetAddress;

public class Charon {
    public static boolean initiate(String host) {
        try {
            InetAddress.getByName(host);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}

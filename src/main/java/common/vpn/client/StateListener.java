/*
 * Callbacks a VPN client uses to report a tunnel coming up, going down or failing.
 */
package common.vpn.client;

public interface StateListener {
    void onConnected();

    void onDisconnected();

    void onError();
}

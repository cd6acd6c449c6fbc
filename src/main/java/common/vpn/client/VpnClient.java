/*
 * Connect, disconnect and state-callback contract shared by the VPN implementations.
 */
package common.vpn.client;

import com.proxy.base.model.Server;

public interface VpnClient {
    void connect(Server server);

    void disconnect();

    void setStateListener(StateListener listener);
}

// Stand-in for a Velocity proxy (a host program, not rebuilt): just what the plugin's code calls.
package standin;

import com.velocitypowered.api.proxy.ProxyServer;

public class VelocityProxyStandIn implements ProxyServer {
}

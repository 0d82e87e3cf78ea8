// Stand-in for BungeeCord's proxy internals (not served by any registry): only the members that the project calls.
package net.md_5.bungee;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.HashMap;
import java.util.Map;

public class ConnectionThrottle {

    private final int throttleTime;
    private final int throttleLimit;
    private final Map<InetAddress, long[]> connections = new HashMap<>();

    public ConnectionThrottle(int throttleTime, int throttleLimit) {
        this.throttleTime = throttleTime;
        this.throttleLimit = throttleLimit;
    }

    /** Counts a connection from the address; true when it is over the limit within the throttle time. */
    public synchronized boolean throttle(SocketAddress socketAddress) {
        if (!(socketAddress instanceof InetSocketAddress inet))
            return false;
        long now = System.currentTimeMillis();
        long[] entry = connections.get(inet.getAddress());
        if (entry == null || now - entry[1] > throttleTime) {
            entry = new long[]{0, now};
            connections.put(inet.getAddress(), entry);
        }
        return ++entry[0] > throttleLimit;
    }
}

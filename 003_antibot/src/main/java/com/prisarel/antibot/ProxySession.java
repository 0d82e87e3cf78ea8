/*
 * Contract for a session that reports its connection state and name and can be closed.
 */
package com.prisarel.antibot;

public interface ProxySession extends LogBase {

    boolean isConnected();

    String getName();

    void close();

}

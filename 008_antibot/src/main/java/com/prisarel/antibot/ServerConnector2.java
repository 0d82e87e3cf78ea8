/*
 * Server-side connector contract: open sessions from check data, report status, connect, and look
 * up a PlayerSender by name.
 */
package com.prisarel.antibot;

public interface ServerConnector2 extends Supplier2 {

    TabCompleteSupport openSession(AbstractCheck<?> data);

    StringHandler getStatus();

    void connect();

    PlayerSender findChannel(String name);

}

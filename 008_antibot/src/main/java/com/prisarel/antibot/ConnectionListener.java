/*
 * Connection callback contract: the connect and disconnect hooks default to doing nothing, so only
 * handle and getState must be written.
 */
package com.prisarel.antibot;

public interface ConnectionListener {

    default void onConnect() {}

    void handle(ByteWriter in);

    default void onDisconnect() {}

    BotPhase getState();

}

/*
 * Declares what a controller exposes: getters for its collaborators, activation, reset and clear
 * steps, a flag check, and stop and dispose.
 */
package com.prisarel.antibot;

public interface ChannelController {

    ProjectInfo getStatus();

    MessageSink4 getTimer();

    MessageCodec getConfigValue();

    ServerBridge getQueue();

    NameResolver getSettingsMap();

    void activate();

    void resetAll();

    void clearState();

    boolean hasFlag(String flag);

    void stop();

    void dispose();
}

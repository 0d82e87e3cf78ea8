/*
 * Contract for an antibot component with lifecycle calls (reset, pause, flush, start, stop),
 * getters for its collaborating objects, and a per-string blocked check.
 */
package com.prisarel.antibot;

public interface AntiBotListener {

    void reset();

    void pause();

    void flush();

    void start();

    void stop();

    ChannelCallback getStatus();

    StringDecryptor getConfig();

    BotVerifier getResult();

    TaskScheduler getConnections();

    StorageProvider getChallenges();

    ResolvedResult getSession();

    ChannelCallback getPlayerState();

    StorageTarget[] getPlayers();

    boolean isBlocked(String interClass);

}

/*
 * Declares accessors for handlers, a plugin service, two message keys, profile settings, a framer
 * and a scheduler chosen by flag, plus no-argument control methods.
 */
package com.prisarel.antibot;

public interface PacketHandler {

    EncryptedStringHolder getChannelHandler();

    void reset();

    PluginService getPluginService();

    MessageKey getMessageKey();

    void close();

    ProfileSettings[] getProfileSettings();

    void reload();

    void flush();

    boolean isEnabled(String key);

    PacketFramer getFramer();

    MessageKey getSecondaryMessageKey();

    TaskScheduler getScheduler(boolean async);

    void stop();

    void init();
}

/*
 * Declares lifecycle calls, a permission check and accessors that implementations must supply; the
 * interface itself fixes no behaviour or call order.
 */
package com.prisarel.antibot;

public interface ChallengeHandler {

    void reset();

    void start();

    void stop();

    void flush();

    ObjectHandler getPrimaryHandler();

    ObjectHandler getSecondaryHandler();

    ConfigAccessor getSettings();

    DataFileNaming[] getPlugins();

    void refresh();

    boolean hasPermission(String permission);

    ProfileRegistry getConfig();

    AntiBotCipherText getScheduler();

    PayloadCodec getStorage();

    TaskScheduler configure(boolean removeEnv);
}

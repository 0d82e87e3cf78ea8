/*
 * Declares lifecycle calls, a per-name allow check and accessors for the service's components.
 */
package com.prisarel.antibot;

public interface AntiBotApi {

    void start();

    boolean isAllowed(String name);

    void shutdown();

    CommandRegistry getSettings();

    ProjectInfo getListener();

    MessageSink4 getStatistics();

    void reset();

    void refresh();

    ServerBridge getStorage();

    TaskScheduler5 getLogger();

}

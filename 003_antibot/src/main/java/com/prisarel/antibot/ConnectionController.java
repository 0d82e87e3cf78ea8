/*
 * Contract for a connection filter: lifecycle hooks, a per-IP allowance check, and accessors for
 * its settings, statistics and registries.
 */
package com.prisarel.antibot;

public interface ConnectionController {

    void open();

    void close();

    boolean isAllowed(String ip);

    ConnectionSettings getState();

    ProtectionConfig getHandler();

    JsonFrameCodec getStatistics();

    TaskScheduler setVerbose(boolean verbose);

    void refresh();

    DataFileSource[] getListeners();

    UserRegistry getProfile();

    ConnectionSettings getConfig();

    void reset();

    void shutdown();
}

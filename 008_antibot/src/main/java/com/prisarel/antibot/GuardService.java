package com.prisarel.antibot;

/**
 * Declares the central service contract: lifecycle operations, a per-name block check, and
 * accessors that hand out the collaborating objects behind the service.
 */
public interface GuardService {

    void reset();

    MessageCodec getCache();

    boolean isBlocked(String name);

    PathProvider[] getEntries();

    void flush();

    MessageSink4 getSender();

    NameResolver getLimiter();

    ProjectInfo getMonitor();

    MessageSink4 getConfig();

    void refresh();

    void start();

    void stop();

    ServerBridge getTimer();

    TaskScheduler5 getRegistry();

}

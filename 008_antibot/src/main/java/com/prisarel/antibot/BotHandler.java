/*
 * Declares lifecycle calls, accessors for the bridge, resolver, scheduler, sink and codec, and a
 * yes-or-no check on a string.
 */
package com.prisarel.antibot;

public interface BotHandler {

    void loadData();

    ProjectInfo getProjectInfo();

    void init();

    void shutdown();

    void stop();

    void flush();

    ServerBridge getBridge();

    NameResolver getResolver();

    TaskScheduler5 getScheduler();

    MessageSink4 getSink();

    MessageCodec getCodec();

    boolean isAllowed(String paramString);
}

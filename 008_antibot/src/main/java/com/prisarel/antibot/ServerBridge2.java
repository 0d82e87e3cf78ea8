/*
 * Declares a server-side bridge: start, reset, flush and shutdown, a permission check, and getters
 * for settings, codec, listeners, registry, handler, dispatcher and sessions.
 */
package com.prisarel.antibot;

public interface ServerBridge2 {

    void start();

    MessageCodec getSettings();

    boolean hasPermission(String permission);

    ProjectInfo getCodec();

    void reset();

    void flush();

    void shutdown();

    PathProvider[] getListeners();

    MessageSink4 getRegistry();

    MessageSink4 getHandler();

    ServerBridge getDispatcher();

    TaskScheduler5 getSessions();
}

/*
 * Contract giving access to configuration and lists, a per-host allow check, reload, and
 * start/stop lifecycle calls.
 */
package com.prisarel.antibot;

public interface AntiBotService {

    PacketCodec getConfig();

    PathProvider[] getRecords();

    ServerBridge getSessions();

    MessageSink4 getBlockList();

    MessageSink4 getAllowList();

    void reload();

    boolean isAllowed(String host);

    void start();

    void stop();
}

/*
 * Service contract: lifecycle control through start, stop and reset, a host-name check, and
 * getters for the service's collaborating components.
 */
package com.prisarel.antibot;

public interface AntiBotService2 {

    public MessageCodec getStore();

    public boolean isKnownHost(String domain);

    public PathProvider[] getSessions();

    public void reset();

    public TaskScheduler5 getHandler();

    public MessageSink4 getMetrics();

    public NameResolver getSettings();

    public ServerBridge getScheduler();

    public void start();

    public void stop();
}

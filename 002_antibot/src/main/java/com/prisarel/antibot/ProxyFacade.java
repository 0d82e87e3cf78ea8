package com.prisarel.antibot;

public interface ProxyFacade {
    ServerHandle getServer();
    Registrar getCommands();
    PlatformDelegate getDelegate();
    void reload();
    void publishServers();
    void stop();
    void flush();
    void close();
    VersionInfo getVersionInfo();
    ConsoleHandle getConsole();
    Registrar getListeners();
    ConfigHandle getConfig(boolean async);
    boolean hasPermission(String permission);
    WorldInfo[] getWorlds();
}

package com.prisarel.antibot;

public interface EventRegistry {

    void enable();

    void disable();

    boolean check(String value);

    void reload();

    PluginTask[] getTasks();

    DataStore getStorage();

    ConfigHolder getConfig();

    ComponentLogger getPlatform();

    void reset();

    ResultHandler getCallback();

    ResultHandler getErrorCallback();

    PluginContext getContext();

    void flush();

    BotController getSession();
}

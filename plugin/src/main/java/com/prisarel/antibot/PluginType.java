package com.prisarel.antibot;

/**
 * The host a plugin runs on; each bootstrap names its own in the ProjectInfo it reports.
 */
public enum PluginType {
    BUKKIT,
    BUNGEE,
    VELOCITY
}

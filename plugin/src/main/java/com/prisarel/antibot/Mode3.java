package com.prisarel.antibot;

/**
 * Where a plugin message goes: BUKKIT to the player's own client, BUNGEE to the server the player is
 * connected to.
 */
public enum Mode3 {
    BUKKIT,
    BUNGEE
}

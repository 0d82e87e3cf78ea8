/*
 * Immutable pair of a PacketType and an int index, both package-visible.
 */
package com.prisarel.antibot;

public class ConfigSlot {

    final PacketType config;

    final int index;

    public ConfigSlot(PacketType config, int index) {
        this.config = config;
        this.index = index;
    }
}

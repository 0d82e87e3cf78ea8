/*
 * Packet carrying a single boolean, primaryHand, wrapped in a PacketHandler. read builds a new
 * PacketHandler from the boolean, and write emits settings.primaryHand; both ignore the protocol
 * number.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class SettingsPacket implements Packet {

    private PacketHandler settings;

    public PacketHandler getSettings() {
        return settings;
    }

    @Override
    public void write(ByteBuf buffer, int protocol) {
        // settings must already be set, by the one-argument constructor or by read, or this
        // dereferences null.
        buffer.writeBoolean(settings.primaryHand);
    }

    public SettingsPacket() {
    }

    public SettingsPacket(PacketHandler settings) {
        this.settings = settings;
    }

    @Override
    public void read(ByteBuf buffer, int protocol) {
        boolean primaryHand = buffer.readBoolean();
        settings = new PacketHandler(primaryHand);
    }
}

/*
 * Serializes a Toggle as a single boolean, ignoring the protocol version; read replaces settings
 * with a new Toggle.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class ToggleSettingsCodec implements Packet {

    private Toggle settings;

    public ToggleSettingsCodec(Toggle settings) {
        this.settings = settings;
    }

    public Toggle getSettings() {
        return settings;
    }

    /**
     * settings stays null until read runs, so write before then throws NullPointerException.
     */
    public ToggleSettingsCodec() {
    }

    @Override
    public void read(ByteBuf buf, int version) {
        boolean enabled = buf.readBoolean();
        settings = new Toggle(enabled);
    }

    @Override
    public void write(ByteBuf buf, int version) {
        buf.writeBoolean(settings.enabled);
    }
}

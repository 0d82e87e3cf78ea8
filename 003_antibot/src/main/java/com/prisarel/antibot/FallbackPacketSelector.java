/*
 * Picks one of three prebuilt frames by client protocol version and can flush every frame it
 * holds; the Lombok constructor takes them in order fallback, secondary, primary.
 */
package com.prisarel.antibot;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class FallbackPacketSelector implements VersionedPacket {
    protected final Frame fallback, secondary, primary;

    @Nullable
    public Frame select(ProtocolVersion version) {
        if (version.isAtLeast(ProtocolVersion.V1_13)) {
            return this.primary;
        }
        // Versions from 1.8 up to but not including 1.13 get secondary, anything older gets
        // fallback, and null comes back if that slot was never filled.
        return version.isAtLeast(ProtocolVersion.V1_8) ? this.secondary : this.fallback;
    }

    public void release() {
        if (this.fallback != null) {
            this.fallback.flush();
        }

        if (this.secondary != null) {
            this.secondary.flush();
        }

        if (this.primary != null) {
            this.primary.flush();
        }
    }
}

/*
 * Holds a handshake made of a host, a protocol version and a two-string profile. write and read
 * use the same order: host, a 16-bit version, then the profile's first and second strings. Neither
 * method uses its protocolVersion parameter.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public class HandshakePacket implements Packet {
    private String serverHost;
    private int protocolVersion;
    private PlayerProfile2 profile;

    @Override
    public void write(ByteBuf buf, int protocolVersion) {
        ByteArrayReader.writeString(buf, this.serverHost);
        // Only the low 16 bits are written and they are read back unsigned, so values from 0 to
        // 65535 round-trip; 70000 would come back as 4464.
        buf.writeShort(this.protocolVersion);
        // The profile must be set before writing, or this line fails.
        ByteArrayReader.writeString(buf, this.profile.getFirst());
        ByteArrayReader.writeString(buf, this.profile.getSecond());
    }

    @Override
    public void read(ByteBuf buf, int protocolVersion) {
        this.serverHost = ByteArrayReader.readStringValue(buf);
        this.protocolVersion = buf.readUnsignedShort();
        // Java evaluates arguments left to right, so the first string read becomes the profile's
        // first value, matching write.
        this.profile = new PlayerProfile2(ByteArrayReader.readStringValue(buf), ByteArrayReader.readStringValue(buf));
    }

    public String getServerHost() {
        return this.serverHost;
    }

    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    public PlayerProfile2 getProfile() {
        return this.profile;
    }

    /**
     * Used when reading, where read fills every field afterwards.
     */
    public HandshakePacket() {
    }

    public HandshakePacket(String serverHost, int protocolVersion, PlayerProfile2 profile) {
        this.serverHost = serverHost;
        this.protocolVersion = protocolVersion;
        this.profile = profile;
    }
}

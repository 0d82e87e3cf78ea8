/*
 * Reads an address from a Netty buffer. The concrete type is chosen by protocol version and, above
 * version 3, by the length of a byte array read from the buffer; that object then reads the rest
 * of its fields itself.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface IpAddress3 {
    byte[] getAddress();

    /**
     * A 4-byte array yields EncryptedAddress and a 16-byte array yields PacketAddress. Any other
     * length throws IllegalArgumentException with the length appended, before readFrom runs.
     */
    static PacketCodec2 readAddress(ByteBuf in, int version) {
        PacketCodec2 addr = null;
        // Version 3 or lower reads no byte array here, so HostnamePacket takes all its data in
        // readFrom.
        if (version <= 3) {
            addr = new HostnamePacket();
        } else {
            byte[] raw = VarIntReader.readByteArray(in);
            switch (raw.length) {
                case 4:
                    addr = new EncryptedAddress(raw);
                    break;
                case 16:
                    addr = new PacketAddress(raw);
                    break;
                default:
                    throw new IllegalArgumentException(StringCipher.decode("\u052a\u0550\u0559\u0545\u0551\u054f\u054b\u0508\u054a\u054e\u054f\u055e\u0552\u0561\u0562\u0510\u055d\u0557\u0561\u055b\u0569\u055e\u0518\u0518", (byte) 100, 67) + raw.length);
            }
        }
        addr.readFrom(in, version);
        return addr;
    }

    void readFrom(ByteBuf in, int version);
}

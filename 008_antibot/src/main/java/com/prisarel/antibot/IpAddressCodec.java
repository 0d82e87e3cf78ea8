package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

/**
 * An IP address (IPv4 or IPv6) that can be read from and written to a buffer.
 */
public interface IpAddressCodec {

    InetAddress getAddress();

    byte[] getAddressBytes();

    void writeTo(ByteBuf byteBuf, int version);

    void readFrom(ByteBuf byteBuf, int version);

    static PacketCodec2 fromAddress(InetAddress address) {
        byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) {
            return new EncryptedAddress(bytes);
        } else if (address instanceof Inet6Address) {
            return new PacketAddress(bytes);
        } else {
            throw new IllegalArgumentException(DecoderZeta.decode("", (byte) 14, 70) +
                    address.getClass().getCanonicalName());
        }
    }
}

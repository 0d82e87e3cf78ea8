/*
 * Describes an IP address that can be written to and read from a Netty ByteBuf. It also offers a
 * factory that picks a PacketCodec2 type by address family.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public interface IpAddressAdapter {

    public InetAddress getAddress();

    public byte[] getRawAddress();

    void writeTo(ByteBuf buffer, int value);

    void readFrom(ByteBuf buffer, int value);

    /**
     * Passes the raw address bytes, 4 for IPv4 or 16 for IPv6, to EncryptedAddress or
     * PacketAddress depending on the concrete InetAddress subclass.
     */
    static PacketCodec2 wrap(InetAddress address) {
        byte[] raw = address.getAddress();
        if (address instanceof Inet4Address) {
            return new EncryptedAddress(raw);
        }
        if (address instanceof Inet6Address) {
            return new PacketAddress(raw);
        }
        // Any other InetAddress subclass is rejected, and the message ends with its canonical
        // class name.
        throw new IllegalArgumentException(StringDecoderE2.decode("", (byte)111, 65) + address.getClass().getCanonicalName());
    }
}

/*
 * An address that writes itself and a port into a ByteBuf. Its factory picks EncryptedAddress for
 * IPv4 and PacketAddress for IPv6 by the concrete InetAddress subclass.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public interface IpAddressWrapper {
    InetAddress getAddress();
    void writeAddress(ByteBuf buf, int value);
    void writePort(ByteBuf buf, int value);
    byte[] getBytes();

    static PacketCodec2 of(InetAddress address) {
        // The raw address bytes are 4 long for IPv4 and 16 for IPv6.
        byte[] parts = address.getAddress();
        if (address instanceof Inet4Address) return new EncryptedAddress(parts);
        if (address instanceof Inet6Address) return new PacketAddress(parts);
        // Any other InetAddress subclass is rejected, with its canonical class name appended to
        // the message.
        throw new IllegalArgumentException(StringDecryptor8.decrypt("\u054e\u0568\u056e\u0571\u056d\u056e\u056e\u0572\u0575\u0567\u0567\u0524\u0566\u056a\u056b\u057a\u056e\u057d\u057e\u052d\u052d", (byte) 61, 69) + address.getClass().getCanonicalName());
    }
}

/*
 * Turns raw address bytes into an IpAddress, picking the implementation by address family or byte
 * length. read pulls a byte array from a Netty buffer when version exceeds 3 and otherwise builds
 * a HostnamePacket, then calls writeTo on that same buffer before returning.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface IpAddress {

    static IpAddress read(ByteBuf buf, int version) {
        IpAddress address;
        // For version 3 or lower no bytes are taken from the buffer.
        if (version > 3) {
            byte[] bytes = PacketCodec.readByteArray(buf);
            // Length 4 selects IpAddressHolder and length 16 selects IpPacket; any other length,
            // such as 5, throws with that length appended.
            address = switch (bytes.length) {
                case 4 -> new IpAddressHolder(bytes);
                case 16 -> new IpPacket(bytes);
                default -> throw new IllegalArgumentException(AddressStringDecoder.invalidLengthMessage("", (byte)'x', 67) + bytes.length);
            };
        } else {
            address = new HostnamePacket();
        }
        address.writeTo(buf, version);
        return address;
    }

    static IpAddress of(InetAddress address) {
        // getAddress yields 4 bytes for IPv4 and 16 for IPv6, matching the lengths read accepts.
        byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) {
            return new IpAddressHolder(bytes);
        }
        if (address instanceof Inet6Address) {
            return new IpPacket(bytes);
        }
        throw new IllegalArgumentException(Cipher16.unsupportedAddressMessage("", (byte)7, 69) + address.getClass().getCanonicalName());
    }

    void writeTo(ByteBuf buf, int version);

    void writeHeader(ByteBuf buf, int version);

    byte[] toBytes();

    InetAddress toInetAddress() throws UnknownHostException;
}

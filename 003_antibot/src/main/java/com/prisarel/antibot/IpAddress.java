/*
 * Builds an IP address value either from a Netty packet buffer or from a java.net InetAddress. The
 * implementing class is picked by address length: 4 bytes for IPv4 and 16 for IPv6. For protocol
 * versions 3 and below, no address bytes are read at all. Every address read from a buffer is
 * written back into that same buffer, with its prefix, before it is returned.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface IpAddress {

    static IpAddress readAddress(ByteBuf buf, int protocolVersion) {
        IpAddress address;
        if (protocolVersion <= 3) {
            address = new EncryptedHost();
        } else {
            // The byte array is read through PacketCodec2.readByteArray, and its length alone
            // selects the type. For example, a 4-byte array becomes EncodedStringTable and a
            // 16-byte array becomes EncryptedAddress.
            byte[] bytes = PacketCodec2.readByteArray(buf);
            switch (bytes.length) {
                case 4:
                    address = new EncodedStringTable(bytes);
                    break;
                case 16:
                    address = new EncryptedAddress(bytes);
                    break;
                default:
                    // Any other length is rejected, and the actual length is appended to the
                    // message. For example, a 5-byte array fails with "...5".
                    throw new IllegalArgumentException(EncodedStringDecoder2.decode("", (byte) 48, 68) + bytes.length);
            }
        }
        // This runs for both branches, so the protocol version 3 and below case also writes to the
        // buffer.
        address.writeWithPrefix(buf, protocolVersion);
        return address;
    }

    byte[] toBytes();

    void writeTo(ByteBuf buf, int protocolVersion);

    void writeWithPrefix(ByteBuf buf, int protocolVersion);

    InetAddress toInetAddress() throws UnknownHostException;

    static IpAddress fromInetAddress(InetAddress address) {
        // getAddress returns 4 bytes for an Inet4Address and 16 bytes for an Inet6Address, which
        // matches the lengths readAddress accepts.
        byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) {
            return new EncodedStringTable(bytes);
        } else if (address instanceof Inet6Address) {
            return new EncryptedAddress(bytes);
        } else {
            // Only the two standard InetAddress subclasses are mapped; any other class is
            // rejected, and its canonical name goes into the message.
            throw new IllegalArgumentException(ChannelStringsF.decode("", (byte) 1, 66) + address.getClass().getCanonicalName());
        }
    }

}

/*
 * Reads and writes network addresses in a Netty buffer, using a wire format chosen by a version
 * number. readFrom picks the implementation: for version 3 or lower it builds a HostnamePacket,
 * and otherwise a length-prefixed byte array selects EncodedAddress for 4 bytes or EncodedAddress2
 * for 16 bytes. In both cases the chosen object then reads the rest itself. fromInetAddress maps a
 * JDK address onto the same two encoded types.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface NetworkAddress {
    void read(ByteBuf buf, int version);

    void write(ByteBuf buf, int version);

    InetAddress getInetAddress() throws UnknownHostException;

    byte[] toBytes();

    static NetworkAddress readFrom(ByteBuf buf, int version) {
        NetworkAddress address;
        // For version 3 or lower nothing is taken from the buffer here, so the HostnamePacket's
        // own read starts at the current position.
        if (version <= 3) {
            address = new HostnamePacket();
        } else {
            // These bytes are consumed before read is called, so read continues after them.
            byte[] bytes = PacketIO.readBytes(buf);
            // 4 bytes for IPv4, 16 bytes for IPv6
            switch (bytes.length) {
                case 4:
                    address = new EncodedAddress(bytes);
                    break;
                case 16:
                    address = new EncodedAddress2(bytes);
                    break;
                default:
                    // Any other length, such as 5, is rejected with the length appended to the
                    // message.
                    throw new IllegalArgumentException(StringCipher.decrypt("\u0518\u053e\u0547\u0533\u053f\u053d\u0539\u04f6\u0538\u053c\u053d\u054c\u0540\u054f\u0550\u04fe\u054b\u0545\u054f\u0549\u0557\u054c\u0506\u0506",
                            (byte) 19, 69)
                            + bytes.length);
            }
        }
        // Both branches share this step, so every path reads after construction.
        address.read(buf, version);
        return address;
    }

    static NetworkAddress fromInetAddress(InetAddress inetAddress) {
        byte[] bytes = inetAddress.getAddress();
        if (inetAddress instanceof Inet4Address) {
            return new EncodedAddress(bytes);
        } else if (inetAddress instanceof Inet6Address) {
            return new EncodedAddress2(bytes);
        }
        // Any other InetAddress subclass is rejected, and its class name is appended to the
        // message.
        throw new IllegalArgumentException(StringDecoder.decode("\u01c4\u01de\u01e4\u01e7\u01e3\u01e4\u01e4\u01e8\u01eb\u01dd\u01dd\u019a\u01dc\u01e0\u01e1\u01f0\u01e4\u01f3\u01f4\u01a3\u01a3",
                (byte) 120, 65) + inetAddress.getClass()
                .getCanonicalName());
    }
}

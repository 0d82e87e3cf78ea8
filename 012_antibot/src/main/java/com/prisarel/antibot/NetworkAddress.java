/*
 * Defines an address that reads and writes itself on a Netty buffer, with two factories that
 * choose the implementation. decode chooses by protocol version and, from version 4 on, by the
 * length of a byte array read first. of chooses by the family of a JDK InetAddress.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface NetworkAddress {

    byte[] getBytes();

    static NetworkAddress decode(ByteBuf buf, int version) {
        NetworkAddress address;
        // Versions 3 and below read no byte array here; EncryptedHostAddress gets nothing from
        // this method, and its read parses the data.
        if (version <= 3) {
            address = new EncryptedHostAddress();
        } else {
            byte[] bytes = BufferIo.readBytes(buf);
            // Lengths 4 and 16 are the IPv4 and IPv6 sizes; any other length, 0 included, throws
            // with the length appended.
            switch (bytes.length) {
                case 4:
                    address = new EncodedAddress(bytes);
                    break;
                case 16:
                    address = new IpAddress(bytes);
                    break;
                default:
                    throw new IllegalArgumentException(DescriptorDecryptor.decode("\u0413\u0439\u0442\u042e\u043a\u0438\u0434\u03f1\u0433\u0437\u0438\u0447\u043b\u044a\u044b\u03f9\u0446\u0440\u044a\u0444\u0452\u0447\u0401\u0401",
                            (byte) 7, 67) + bytes.length);
            }
        }

        // For version 4 and up the byte array has already been consumed, so read goes on from the
        // bytes after it.
        address.read(buf, version);
        return address;
    }

    void read(ByteBuf buf, int version);

    InetAddress getInetAddress() throws UnknownHostException;

    void write(ByteBuf buf, int version);

    static NetworkAddress of(InetAddress address) {
        byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) {
            return new EncodedAddress(bytes);
        }
        if (address instanceof Inet6Address) {
            return new IpAddress(bytes);
        }
        // Only Inet4Address and Inet6Address are mapped; any other subclass throws, naming its
        // class.
        throw new IllegalArgumentException(DescriptorDecryptor.decodeAlt("\u00f2\u010c\u0112\u0115\u0111\u0112\u0112\u0116\u0119\u010b\u010b\u00c8\u010a\u010e\u010f\u011e\u0112\u0121\u0122\u00d1\u00d1",
                (byte) 15, 66) + address.getClass().getCanonicalName());
    }

}

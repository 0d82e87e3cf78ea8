/*
 * Turns an IP address into one of the AddressKeys types, either from a buffer or from a JDK
 * InetAddress, and declares what each type must provide. read chooses the type from the protocol
 * version and the raw array length, then passes the rest of the buffer to readFrom.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface AddressKeys {

    static AddressKeys read(ByteBuf in, int protocolVersion) {
        AddressKeys addressKeys;
        // At protocol version 3 or lower no byte array is read here, so LegacyIpAddress.readFrom
        // starts at the buffer's current position.
        if (protocolVersion <= 3) {
            addressKeys = new LegacyIpAddress();
        } else {
            byte[] raw = ByteArrayReader.readByteArray(in);
            // Only 4-byte and 16-byte arrays are accepted; any other length, including 0, throws
            // with the length appended to the message.
            switch (raw.length) {
                case 4 -> addressKeys = new IPv4Address(raw);
                case 16 -> addressKeys = new IPv6Address(raw);
                default -> throw new IllegalArgumentException(MessageCatalogR.entry("",
                    (byte) 61, 67) + raw.length);
            }
        }
        addressKeys.readFrom(in, protocolVersion);
        return addressKeys;
    }

    static AddressKeys of(InetAddress inetAddress) {
        byte[] bytes = inetAddress.getAddress();
        if (inetAddress instanceof Inet4Address) {
            return new IPv4Address(bytes);
        }

        if (inetAddress instanceof Inet6Address) {
            return new IPv6Address(bytes);
        }

        throw new IllegalArgumentException(MessageCatalogO.entry("",
            (byte) 120, 67) + inetAddress.getClass().getCanonicalName());
    }

    InetAddress getAddress() throws UnknownHostException;

    byte[] getRawAddress();

    void writeTo(ByteBuf out, int protocolVersion);

    void readFrom(ByteBuf buf, int protocolVersion);

}

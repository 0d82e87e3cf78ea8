/*
 * Read and serialize an IP address, and choose a concrete type by address family. of picks the
 * IPv4 or IPv6 implementation from the raw bytes returned by InetAddress.getAddress. Any other
 * InetAddress subclass is rejected.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public interface IpAddress {

    InetAddress getAddress();

    byte[] getAddressBytes();

    void writeTo(ByteBuf buf, int protocolVersion);

    static PacketCodec2 of(InetAddress address) {
        // The raw bytes are 4 long for IPv4 and 16 for IPv6, and are handed to the chosen
        // constructor.
        byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) {
            return new EncryptedAddress(bytes);
        } else if (address instanceof Inet6Address) {
            return new PacketAddress(bytes);
        }
        // The message ends with the class name of the unsupported address.
        throw new IllegalArgumentException(BitDecoder.unscramble("\u00f6\u0110\u0116\u0119\u0115\u0116\u0116\u011a\u011d\u010f\u010f\u00cc\u010e\u0112\u0113\u0122\u0116\u0125\u0126\u00d5\u00d5", (byte) 17, 65) + address.getClass().getCanonicalName());
    }

}

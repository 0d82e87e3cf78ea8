/*
 * Builds IP address values for packets, choosing the implementation from the packet type or from
 * the address length.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface IpAddress {

    byte[] getBytes();

    InetAddress getInetAddress() throws UnknownHostException;

    void readFrom(ByteBuf buf, int protocolPacketType);

    void writeTo(ByteBuf buf, int protocolPacketType);

    /**
     * Protocol types up to 3 skip the length-prefixed byte array and let HostAddressPacket read
     * everything itself. Newer types read the array first and pick the class from its size, 4
     * bytes for IPv4 and 16 for IPv6. Any other size, such as a 5-byte array, throws with its
     * length appended.
     */
    static IpAddress read(ByteBuf buf, int protocolPacketType) {
        IpAddress result;
        if (protocolPacketType <= 3) {
            result = new HostAddressPacket();
        } else {
            byte[] ipAddress = BufferCodec.readByteArray(buf);
            switch (ipAddress.length) {
                case 4:
                    result = new IpAddress2(ipAddress);
                    break;
                case 16:
                    result = new SpoofedAddress(ipAddress);
                    break;
                default:
                    throw new IllegalArgumentException(DecoderEleven.decode("\u0134\u015a\u0163\u014f\u015b\u0159\u0155\u0112\u0154\u0158\u0159\u0168\u015c\u016b\u016c\u011a\u0167\u0161\u016b\u0165\u0173\u0168\u0122\u0122", (byte) 54, 66) + ipAddress.length);
            }
        }
        // This runs for both branches, so the chosen implementation reads whatever it decodes
        // after the address bytes.
        result.readFrom(buf, protocolPacketType);
        return result;
    }

    /**
     * Maps a Java address to the same two classes that read uses; any other InetAddress subclass
     * throws, naming that class.
     */
    static IpAddress of(InetAddress address) {
        byte[] ipAddress = address.getAddress();
        if (address instanceof Inet4Address)
            return new IpAddress2(ipAddress);
        if (address instanceof Inet6Address)
            return new SpoofedAddress(ipAddress);
        throw new IllegalArgumentException(DecoderEight.decode("\u0513\u052d\u0533\u0536\u0532\u0533\u0533\u0537\u053a\u052c\u052c\u04e9\u052b\u052f\u0530\u053f\u0533\u0542\u0543\u04f2\u04f2", (byte) 2, 70) + address.getClass().getCanonicalName());
    }
}

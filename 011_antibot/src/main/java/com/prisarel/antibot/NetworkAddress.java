/*
 * Builds NetworkAddress instances from a Netty buffer or from a JDK InetAddress, choosing an
 * implementation by address width: 4 bytes go to IpAddressPacket and 16 bytes to ByteAddress. Each
 * implementation exposes its raw bytes, an InetAddress view and two methods that write into a
 * buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface NetworkAddress {

    static NetworkAddress readFrom(ByteBuf bb, int bf) {
        NetworkAddress NetworkAddress;
        // When bf is 3 or less, nothing is read from bb and a HostAddress is used instead.
        if (bf <= 3) {
            NetworkAddress = new HostAddress();
        } else {
            byte[] ab = PacketIO.readByteArray(bb);
            // The length of the array picks the type, so a 4-byte array gives IpAddressPacket. Any
            // other length, such as 0 or 8, throws IllegalArgumentException with that length
            // appended.
            switch (ab.length) {
                case 16: {
                    NetworkAddress = new ByteAddress(ab);
                    break;
                }
                case 4: {
                    NetworkAddress = new IpAddressPacket(ab);
                    break;
                }
                default: {
                    throw new IllegalArgumentException(MessageTextL.decodeMessage("", (byte) 13, 65) + ab.length);
                }
            }
        }
        // Before it is returned, the chosen instance runs writeTo against the same buffer and bf.
        NetworkAddress.writeTo(bb, bf);
        return NetworkAddress;
    }

    static NetworkAddress fromAddress(InetAddress address) {
        byte[] ab = address.getAddress();
        // Only the two JDK subclasses are accepted, and any other InetAddress subtype throws with
        // its class name in the message.
        if (address instanceof Inet4Address) {
            return new IpAddressPacket(ab);
        }
        if (address instanceof Inet6Address) {
            return new ByteAddress(ab);
        }
        throw new IllegalArgumentException(StringDecoderC.decodeMessage("", (byte) 10, 65) + address.getClass().getCanonicalName());
    }

    byte[] toBytes();

    InetAddress getAddress() throws UnknownHostException;

    void writeHeader(ByteBuf bb, int bf);

    void writeTo(ByteBuf bb, int bf);
}

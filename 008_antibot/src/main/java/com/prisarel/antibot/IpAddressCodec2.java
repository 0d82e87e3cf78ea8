/*
 * Builds address packets in two forms chosen by raw byte length: 4 bytes go to EncryptedAddress
 * and 16 bytes to PacketAddress. read takes a byte array from a Netty buffer through VarIntReader,
 * picks the type, then lets that instance read the rest of its body; fromAddress picks the same
 * two types from a java.net address instead.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public interface IpAddressCodec2 {

    InetAddress getAddress();

    byte[] getRawAddress();

    void write(ByteBuf out, int protocolVersion);

    static PacketCodec2 read(ByteBuf in, int protocolVersion) {
        PacketCodec2 packet;
        // For protocol version 3 or lower no address array is read from the buffer; a
        // HostnamePacket is created and left to read the whole body itself.
        if (protocolVersion <= 3) {
            packet = new HostnamePacket();
        } else {
            byte[] address = VarIntReader.readByteArray(in);
            // Only lengths 4 and 16 are accepted; any other length, for example 5, throws
            // IllegalArgumentException with the length appended to the message.
            switch (address.length) {
                case 4:
                    packet = new EncryptedAddress(address);
                    break;
                case 16:
                    packet = new PacketAddress(address);
                    break;
                default:
                    throw new IllegalArgumentException(StringDecoder.decode("\u0440\u0466\u046f\u045b\u0467\u0465\u0461\u041e\u0460\u0464\u0465\u0474\u0468\u0477\u0478\u0426\u0473\u046d\u0477\u0471\u047f\u0474\u042e\u042e",
                            (byte) 22, 67) + address.length);
            }
        }
        // Body reading runs after type selection in every branch and gets the same protocol
        // version, so the buffer position is just past the address array when it starts.
        packet.readBody(in, protocolVersion);
        return packet;
    }

    void readBody(ByteBuf in, int protocolVersion);

    static PacketCodec2 fromAddress(InetAddress address) {
        byte[] rawAddress = address.getAddress();
        // Inet4Address maps to EncryptedAddress and Inet6Address to PacketAddress, matching the 4-
        // and 16-byte cases in read; any other subclass throws with its canonical class name
        // appended.
        if (address instanceof Inet4Address) {
            return new EncryptedAddress(rawAddress);
        } else if (address instanceof Inet6Address) {
            return new PacketAddress(rawAddress);
        } else {
            throw new IllegalArgumentException(TextDecoder.decode("\u01be\u01d8\u01de\u01e1\u01dd\u01de\u01de\u01e2\u01e5\u01d7\u01d7\u0194\u01d6\u01da\u01db\u01ea\u01de\u01ed\u01ee\u019d\u019d",
                    (byte) 117, 65) + address.getClass().getCanonicalName());
        }
    }

}

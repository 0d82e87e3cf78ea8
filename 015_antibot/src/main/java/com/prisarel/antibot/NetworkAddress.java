/*
 * Models an IP address that is read from and written to a Netty ByteBuf according to a protocol
 * version. Factories pick the implementation either from the address family or from the length of
 * the byte array read from the buffer, and read then calls readFrom so the chosen object consumes
 * its remaining fields.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface NetworkAddress {

    void writeTo(ByteBuf packetWrapper, int protocolVersion);

    /**
     * Inet4Address maps to AddressPacket and Inet6Address to EncodedAddress; any other subclass
     * throws IllegalArgumentException naming its class.
     */
    static NetworkAddress fromAddress(InetAddress address) {
        byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) {
            return new AddressPacket(bytes);
        } else if (address instanceof Inet6Address) {
            return new EncodedAddress(bytes);
        }
        throw new IllegalArgumentException(StringCatalog.decode("", (byte) 72, 65) + address.getClass().getCanonicalName());
    }

    byte[] getAddressBytes();

    InetAddress toInetAddress() throws UnknownHostException;

    static NetworkAddress read(ByteBuf packetWrapper, int protocolVersion) {

        // older versions carry no address bytes
        if (protocolVersion <= 3) {
            NetworkAddress result = new LegacyAddress();
            result.readFrom(packetWrapper, protocolVersion);
            return result;
        }

        NetworkAddress result;
        byte[] bytes = PacketIO.readByteArray(packetWrapper);
        // The length picks the family, 4 for IPv4 and 16 for IPv6; an empty array or any other
        // length throws with that length in the message.
        switch (bytes.length) {
            case 4: {
                result = new AddressPacket(bytes);
                break;
            }
            case 16: {
                result = new EncodedAddress(bytes);
                break;
            }
            default: {
                throw new IllegalArgumentException(StringIndex.decode("", (byte) 55, 67) + bytes.length);
            }
        }

        // Runs after construction so each implementation can consume the fields that follow the
        // address bytes.
        result.readFrom(packetWrapper, protocolVersion);
        return result;
    }

    void readFrom(ByteBuf packetWrapper, int protocolVersion);
}

/*
 * Turns network addresses into IpAddress2 values by choosing an implementation for each address
 * family. of picks one from the runtime class of a Java InetAddress. read builds one for a Netty
 * buffer, and above client version 3 it chooses by the length of the byte array read. Each
 * implementation gives its raw bytes, writes itself for a given client version and converts back
 * to InetAddress.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface IpAddress2 {

    byte[] getAddressBytes();

    void writeAddress(ByteBuf buf, int clientVersion);

    void writePrefixed(ByteBuf buf, int clientVersion);

    InetAddress toInetAddress() throws UnknownHostException;

    /**
     * Creates a new IP address from a standard Java {@link InetAddress}.
     *
     * @param address the address to convert
     * @return the new IP address
     * @throws IllegalArgumentException if the address is neither IPv4 nor IPv6
     */
    static IpAddress2 of(InetAddress address) {
        byte[] full = address.getAddress();
        if (address instanceof Inet4Address) {
            return new EncryptedAddress(full);
        } else if (address instanceof Inet6Address) {
            return new IpAddress(full);
        }
        throw new IllegalArgumentException(StringDecoderL.decrypt("", (byte) 117, 65) + address.getClass().getCanonicalName());
    }

    static IpAddress2 read(ByteBuf buf, int clientVersion) {
        IpAddress2 address;
        // Client versions 3 and below read no bytes in this method; a HostnamePacket is created
        // directly.
        if (clientVersion <= 3) {
            address = new HostnamePacket();
        } else {
            byte[] addr = ByteBufCodec2.readByteArray(buf);
            // A length of 4 selects EncryptedAddress and 16 selects IpAddress; any other length,
            // such as 5, throws with that length appended to the message.
            switch (addr.length) {
                case 4:
                    address = new EncryptedAddress(addr);
                    break;
                case 16:
                    address = new IpAddress(addr);
                    break;
                default:
                    throw new IllegalArgumentException(StringDecoder15.decrypt("", (byte) 1, 69) + addr.length);
            }
        }
        // The chosen address is written back into the same buffer, with its prefix and the same
        // client version, before it is returned.
        address.writePrefixed(buf, clientVersion);
        return address;
    }

}

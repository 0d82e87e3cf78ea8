/*
 * Reads and writes a client address in a Netty buffer, choosing an implementation by protocol
 * version and by the length of the address bytes. read builds the right instance and then lets it
 * read the rest from the same buffer. of does the same from a java.net address without a buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface AddressSource {
    static AddressSource read(ByteBuf buffer, int protocolVersion) {
        AddressSource addressSource;
        // Versions up to 3 use the host-name form, and no byte array is read before readFrom.
        if (protocolVersion <= 3) {
            addressSource = new HostNamePacket();
        } else {
            byte[] addressBytes = ByteBufReader.readByteArray(buffer);
            // The array length picks the family: 4 bytes give the IPv4 form, 16 the IPv6 form, and
            // any other length, such as 5, throws.
            switch (addressBytes.length) {
                case 4:
                    addressSource = new IpAddressBytes(addressBytes);
                    break;
                case 16:
                    addressSource = new IPv6Address(addressBytes);
                    break;
                default:
                    throw new IllegalArgumentException(CipherStringDecoderC.decode("", (byte) 59, 69) + addressBytes.length);
            }
        }

        // readFrom runs only after any address bytes were consumed, so it continues from the
        // buffer's current read position.
        addressSource.readFrom(buffer, protocolVersion);
        return addressSource;
    }

    void readFrom(ByteBuf buf, int protocolVersion);

    void writeTo(ByteBuf buf, int protocolVersion);

    /**
     * Uses the raw bytes from getAddress. Only the IPv4 and IPv6 subclasses are accepted, and any
     * other subclass throws with its class name.
     */
    static AddressSource of(InetAddress address) {
        byte[] addressBytes = address.getAddress();
        if (address instanceof Inet4Address) {
            return new IpAddressBytes(addressBytes);
        } else if (address instanceof Inet6Address) {
            return new IPv6Address(addressBytes);
        } else {
            throw new IllegalArgumentException(StringDecoderG.decode("", (byte) 7, 65) + address.getClass().getCanonicalName());
        }
    }

    byte[] getAddressBytesCopy();

    InetAddress getAddress() throws UnknownHostException;
}

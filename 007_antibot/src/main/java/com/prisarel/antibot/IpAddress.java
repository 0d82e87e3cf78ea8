/*
 * Represents an IP address that is written to and read from a Netty ByteBuf in a layout chosen by
 * a protocol version. readAddress picks the concrete type and then lets it read the rest, while
 * fromInetAddress builds one from a JDK address.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface IpAddress {

    void write(ByteBuf buffer, int version);

    void read(ByteBuf buffer, int version);

    static IpAddress readAddress(ByteBuf buffer, int version) {
        IpAddress address;
        // Versions 3 and below leave all reading to HostAddressCodec. Later versions first read a
        // byte array through PacketCodec and choose the type by its length (4 gives IPv4, 16 gives
        // IPv6, any other length throws). read is still called afterwards on either path.
        if (version <= 3) {
            address = new HostAddressCodec();
        } else {
            byte[] rawAddress = PacketCodec.readByteArray(buffer);
            switch (rawAddress.length) {
                case 4: {
                    address = new NetworkAddressHolder(rawAddress);
                    break;
                }
                case 16: {
                    address = new Ipv6Address(rawAddress);
                    break;
                }
                default: throw new IllegalArgumentException(ChatMessageTable.decode("",(byte) 93, 65) + rawAddress.length);
            }
        }
        address.read(buffer, version);
        return address;
    }

    byte[] getAddressBytes();

    InetAddress toInetAddress() throws UnknownHostException;

    /**
     * Only Inet4Address and Inet6Address are handled; any other subclass throws, naming its class.
     */
    static IpAddress fromInetAddress(InetAddress inetAddress) {
        byte[] rawAddress = inetAddress.getAddress();
        if (inetAddress instanceof Inet4Address) {
            return new NetworkAddressHolder(rawAddress);
        }
        if (inetAddress instanceof Inet6Address) {
            return new Ipv6Address(rawAddress);
        }
        throw new IllegalArgumentException(StringDecoderF.decipher("",(byte) 94, 67) + inetAddress.getClass().getCanonicalName());
    }
}

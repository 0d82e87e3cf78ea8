/*
 * Reads and creates IP address values for the network code: read picks the concrete type from the
 * protocol variant and, for variants above 3, from the length of a byte array read first, then
 * lets that object read the rest of its data. fromAddress maps a Java InetAddress to the matching
 * type.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface IpAddress {

    InetAddress getAddress() throws UnknownHostException;

    void writeTo(ByteBuf buf, int variant);

    void readFrom(ByteBuf buf, int variant);

    byte[] getBytes();

    static IpAddress read(ByteBuf buf, int variant) {
        IpAddress ip;
        // For variants 3 and below no address bytes are read here; HostField reads its own data.
        if (variant <= 3) {
            ip = new HostField();
        } else {
            byte[] addr = StringArrayCodec.readByteArray(buf);
            // A 4-byte array is taken as IPv4 and a 16-byte array as IPv6; any other length
            // throws.
            switch (addr.length) {
                case 4:
                    ip = new Ipv4Address(addr);
                    break;
                case 16:
                    ip = new IpAddressPayload(addr);
                    break;
                default:
                    throw new IllegalArgumentException(StringDecoderAlpha.D("", (byte)44, 68) + addr.length);
            }
        }

        // Both branches call readFrom, so each type reads whatever follows in the buffer for this
        // variant.
        ip.readFrom(buf, variant);
        return ip;
    }

    static IpAddress fromAddress(InetAddress address) {
        byte[] addr = address.getAddress();
        if (address instanceof Inet4Address) {
            return new Ipv4Address(addr);
        }
        if (address instanceof Inet6Address) {
            return new IpAddressPayload(addr);
        }
        // Any InetAddress that is neither Inet4Address nor Inet6Address is rejected with its class
        // name in the message.
        throw new IllegalArgumentException(CaptionText.B("", (byte)38, 66) + address.getClass().getCanonicalName());
    }
}

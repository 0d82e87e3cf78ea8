/*
 * Builds address records for packets. readFrom picks a PacketCodec2 class from the type and, for
 * higher types, from the length of a byte array read off the buffer. It then calls read on the
 * chosen object before returning it. fromAddress builds the same two address classes from a
 * java.net address.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public interface AddressCodec {

    void write(ByteBuf buf, int type);

    static PacketCodec2 readFrom(ByteBuf buf, int type) {
        PacketCodec2 address;

        // Types 3 and below get a HostnamePacket and read no byte array here.
        if (type <= 3) {
            address = new HostnamePacket();
        } else {
            byte[] ip = VarIntReader.readByteArray(buf);
            // A 4-byte array gives EncryptedAddress and a 16-byte one gives PacketAddress. Any
            // other length, such as 0 or 5, throws with the length appended.
            switch (ip.length) {
                case 4:
                    address = new EncryptedAddress(ip);
                    break;
                case 16:
                    address = new PacketAddress(ip);
                    break;
                default:
                    throw new IllegalArgumentException(DecoderZeta.decode("\u042e\u0454\u045d\u0449\u0455\u0453\u044f\u040c\u044e\u0452\u0453\u0462\u0456\u0465\u0466\u0414\u0461\u045b\u0465\u045f\u046d\u0462\u041c\u041c",
                            (byte) 16, 67) + ip.length);
            }
        }

        // The object reads its remaining fields with the same type, so the buffer must still hold
        // them after the array.
        address.read(buf, type);
        return address;
    }

    void read(ByteBuf buf, int type);

    static PacketCodec2 fromAddress(InetAddress inetAddress) {
        byte[] address = inetAddress.getAddress();
        // The choice follows the address subclass, not the array length.
        if (inetAddress instanceof Inet4Address) {
            return new EncryptedAddress(address);
        } else if (inetAddress instanceof Inet6Address) {
            return new PacketAddress(address);
        } else {
            throw new IllegalArgumentException(StringDecryptor7.decode(
                    "\u013e\u0158\u015e\u0161\u015d\u015e\u015e\u0162\u0165\u0157\u0157\u0114\u0156\u015a\u015b\u016a\u015e\u016d\u016e\u011d\u011d", (byte) 53, 66) + inetAddress.getClass().getCanonicalName());
        }
    }
}

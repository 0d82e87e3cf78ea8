/*
 * Builds address codecs either from a Netty buffer or from an InetAddress. decode picks a codec by
 * protocol version and, for newer versions, by the length of a byte array read first, then lets
 * the codec read its remaining fields. fromAddress picks the same 4- or 16-byte types by address
 * class.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public interface NetworkAddress {
    static PacketCodec2 decode(ByteBuf buf, int version) {
        PacketCodec2 codec;
        // For version 3 or below no byte array is read first, and HostnamePacket fills itself in
        // codec.read below.
        if (version <= 3) {
            codec = new HostnamePacket();
        } else {
            byte[] bytes = VarIntReader.readByteArray(buf);
            // An array of 6 bytes, for example, reaches default and throws with 6 appended to the
            // message.
            switch(bytes.length) {
                case 4:
                    codec = new EncryptedAddress(bytes);
                    break;
                case 16:
                    codec = new PacketAddress(bytes);
                    break;
                default:
                    throw new IllegalArgumentException(StringDecoder.decode("\u0425\u044b\u0454\u0440\u044c\u044a\u0446\u0403\u0445\u0449\u044a\u0459\u044d\u045c\u045d\u040b\u0458\u0452\u045c\u0456\u0464\u0459\u0413\u0413", (byte)13, 68) + bytes.length);
            }
        }

        // This runs on every branch, so each codec reads its own fields from buf after any bytes
        // consumed above.
        codec.read(buf, version);
        return codec;
    }

    InetAddress getAddress();

    byte[] getAddressBytes();

    static PacketCodec2 fromAddress(InetAddress address) {
        // getAddress yields 4 bytes for Inet4Address and 16 for Inet6Address, the same lengths
        // decode dispatches on.
        byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) {
            return new EncryptedAddress(bytes);
        } else if (address instanceof Inet6Address) {
            return new PacketAddress(bytes);
        } else {
            throw new IllegalArgumentException(TextDecoder.decode("\u00ec\u0106\u010c\u010f\u010b\u010c\u010c\u0110\u0113\u0105\u0105\u00c2\u0104\u0108\u0109\u0118\u010c\u011b\u011c\u00cb\u00cb", (byte)12, 66) + address.getClass().getCanonicalName());
        }
    }
}

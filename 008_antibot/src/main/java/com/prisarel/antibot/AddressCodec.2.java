/*
 * Builds address codecs either from a network buffer, picking the class by protocol number and by
 * how many address bytes arrive, or from a Java InetAddress, picking by its address family; each
 * codec then reads or writes itself through the three instance methods declared below.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public interface AddressCodec {

    static PacketCodec2 read(ByteBuf buf, int protocol) {
        PacketCodec2 address;
        // Protocols 3 and below read no length-prefixed bytes here, so HostnamePacket reads
        // everything itself in readFrom.
        if (protocol <= 3) {
            address = new HostnamePacket();
        } else {
            byte[] data = VarIntReader.readByteArray(buf);
            // Only 4-byte and 16-byte arrays are accepted; any other length throws, with the
            // length appended to the message.
            switch (data.length) {
                case 4:
                    address = new EncryptedAddress(data);
                    break;
                case 16:
                    address = new PacketAddress(data);
                    break;
                default:
                    throw new IllegalArgumentException(StringDecoder.decode("\u0138\u015e\u0167\u0153\u015f\u015d\u0159\u0116\u0158\u015c\u015d\u016c\u0160\u016f\u0170\u011e\u016b\u0165\u016f\u0169\u0177\u016c\u0126\u0126", (byte) 56, 65) + data.length);
            }
        }

        // For newer protocols the byte array has already been consumed, so readFrom continues from
        // the following position in the same buffer.
        address.readFrom(buf, protocol);
        return address;
    }

    static PacketCodec2 of(InetAddress address) {
        byte[] data = address.getAddress();
        if (address instanceof Inet4Address) {
            return new EncryptedAddress(data);
        }
        if (address instanceof Inet6Address) {
            return new PacketAddress(data);
        }

        throw new IllegalArgumentException(TextDecoder.decode("\u019e\u01b8\u01be\u01c1\u01bd\u01be\u01be\u01c2\u01c5\u01b7\u01b7\u0174\u01b6\u01ba\u01bb\u01ca\u01be\u01cd\u01ce\u017d\u017d", (byte) 101, 66) + address.getClass().getCanonicalName());
    }

    void readFrom(ByteBuf buf, int protocol);

    byte[] toBytes();

    void writeTo(ByteBuf buf, int protocol);
}

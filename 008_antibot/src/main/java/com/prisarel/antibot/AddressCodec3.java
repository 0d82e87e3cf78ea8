/*
 * Builds address values for packets, choosing the concrete type by protocol number and address
 * length. decode picks a type from the buffer, then passes the same buffer and protocol to that
 * object's writeBody before returning it. fromInetAddress maps a Java address to the matching type
 * without touching any buffer.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public interface AddressCodec3 {
    InetAddress getAddress();

    void writeAddress(ByteBuf buf, int protocol);

    void writeBody(ByteBuf buf, int protocol);

    static PacketCodec2 decode(ByteBuf buf, int protocol){
        PacketCodec2 addr;

        // Protocol 3 or lower, including negative values, takes the hostname form and reads
        // nothing here. From 4 up, a 4-byte array gives EncryptedAddress and a 16-byte array gives
        // PacketAddress.
        if (protocol <= 3) {
            addr = new HostnamePacket();
        } else {
            // the buffer holds a 4 or 16 length byte array
            byte[] bytes = VarIntReader.readByteArray(buf);
            switch(bytes.length){
                case 4:
                    addr = new EncryptedAddress(bytes);
                    break;
                case 16:
                    addr = new PacketAddress(bytes);
                    break;
                // Any other length, such as 0 or 5, is rejected, and the length is appended to the
                // message.
                default:
                    throw new IllegalArgumentException(CountDecoder.decode("\u0500\u0526\u052f\u051b\u0527\u0525\u0521\u04de\u0520\u0524\u0525\u0534\u0528\u0537\u0538\u04e6\u0533\u052d\u0537\u0531\u053f\u0534\u04ee\u04ee",
                            (byte) 86, 68) + bytes.length);
            }
        }

        addr.writeBody(buf, protocol);
        return addr;
    }

    static PacketCodec2 fromInetAddress(InetAddress address){
        byte[] addrbytes = address.getAddress();
        if(address instanceof Inet4Address) return new EncryptedAddress(addrbytes);
        if(address instanceof Inet6Address) return new PacketAddress(addrbytes);
        throw new IllegalArgumentException(Decoder4.decode("\u0160\u017a\u0180\u0183\u017f\u0180\u0180\u0184\u0187\u0179\u0179\u0136\u0178\u017c\u017d\u018c\u0180\u018f\u0190\u013f\u013f",
                (byte) 70, 66) + address.getClass().getCanonicalName());
    }
}

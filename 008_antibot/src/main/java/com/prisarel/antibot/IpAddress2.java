/*
 * Builds address codec objects from either a Netty buffer or a JDK InetAddress. Four-byte data
 * maps to EncryptedAddress and sixteen-byte data maps to PacketAddress. When pv is 3 or less, read
 * consumes no bytes and returns a HostnamePacket.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public interface IpAddress2 {
    static PacketCodec2 read(ByteBuf buf, int pv) {
        PacketCodec2 c;
        // The byte array is length-prefixed, and only lengths 4 and 16 are accepted; any other
        // length throws with that length appended to the message.
        if (pv > 3) {
            byte[] addressData = VarIntReader.readByteArray(buf);
            switch(addressData.length) {
                case 4:
                    c = new EncryptedAddress(addressData);
                    break;
                case 16:
                    c = new PacketAddress(addressData);
                    break;
                default: throw new IllegalArgumentException(Decoder12.decode("\u0146\u016c\u0175\u0161\u016d\u016b\u0167\u0124\u0166\u016a\u016b\u017a\u016e\u017d\u017e\u012c\u0179\u0173\u017d\u0177\u0185\u017a\u0134\u0134", (byte) 63, 65) + addressData.length);
            }
        } else c = new HostnamePacket();
        // Every branch ends here, so the chosen codec has writeTo called with the same buffer and
        // pv before it is returned.
        c.writeTo(buf, pv);
        return c;
    }

    void writeTo(ByteBuf buf, int pv);

    /**
     * The subclass of addr picks the codec; any other InetAddress subclass throws, naming its
     * canonical class name.
     */
    static PacketCodec2 fromAddress(InetAddress addr) {
        byte[] addressData = addr.getAddress();
        if (addr instanceof Inet4Address) return new EncryptedAddress(addressData);
        else if (addr instanceof Inet6Address) return new PacketAddress(addressData);
        throw new IllegalArgumentException(CipherFailureFactory.decode("\u058f\u05a9\u05af\u05b2\u05ae\u05af\u05af\u05b3\u05b6\u05a8\u05a8\u0565\u05a7\u05ab\u05ac\u05bb\u05af\u05be\u05bf\u056e\u056e", (byte) 126, 70) + addr.getClass().getCanonicalName());
    }
}

/*
 * Builds IpAddress values either from a JDK InetAddress or from a Netty buffer, choosing a 4-byte
 * or 16-byte implementation by address type or length. After read picks an implementation, it
 * calls readFrom with the same protocol number, so each implementation finishes its own decoding.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface IpAddress {

    static IpAddress of(InetAddress address) {
        byte[] bytes = address.getAddress();
        if (address instanceof Inet4Address) {
            return new EncryptedAddress(bytes);
        } else if (address instanceof Inet6Address) {
            return new IpAddressPacket(bytes);
        } else {
            // Any other InetAddress subclass is rejected, and its class name goes into the
            // message.
            throw new IllegalArgumentException((CipherStringsOne.unscramble("", (byte)52, 67)) + address.getClass().getCanonicalName());
        }
    }

    static IpAddress read(ByteBuf buf, int protocol) {
        IpAddress result;
        // At protocol 3 or below no address byte array is read first; HostPacket decodes
        // everything through readFrom.
        if (protocol <= 3) {
            result = new HostPacket();
        } else {
            byte[] address = PacketCodec.readByteArray(buf);
            switch (address.length) {
                case 4:
                    result = new EncryptedAddress(address);
                    break;
                case 16:
                    result = new IpAddressPacket(address);
                    break;
                default:
                    throw new IllegalArgumentException((DecoderThree.decipher("", (byte)80, 68)) + address.length);
            }
        }
        // Runs on every branch, so the chosen implementation reads its remaining data right after
        // the address bytes.
        result.readFrom(buf, protocol);
        return result;
    }

    void writeTo(ByteBuf buf, int protocol);

    void readFrom(ByteBuf buf, int protocol);

    InetAddress toInetAddress() throws UnknownHostException;

    byte[] toBytes();

}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface ElementReader {

    static ElementReader fromInetAddress(InetAddress address) {
        byte[] data = address.getAddress();
        if (address instanceof Inet4Address) {
            return new IpAddress(data);
        } else if (address instanceof Inet6Address) {
            return new EncryptedAddress(data);
        } else {
            throw new IllegalArgumentException(StringDecoderF.reveal("", (byte) 29, 69) + address.getClass().getCanonicalName());
        }
    }

    static ElementReader read(ByteBuf buf, int protocol) {
        ElementReader address;
        if (protocol <= 3) {
            address = new HostAddress2();
        } else {
            byte[] data = VarIntStringCodec.readByteArray(buf);
            switch (data.length) {
                case 4:
                    address = new IpAddress(data);
                    break;
                case 16:
                    address = new EncryptedAddress(data);
                    break;
                default:
                    throw new IllegalArgumentException(StringDecoderG.decode("", (byte) 44, 66) + data.length);
            }
        }
        address.decode4(buf, protocol);
        return address;
    }

    byte[] toBytes();

    void encode(ByteBuf buf, int version);

    void decode4(ByteBuf buf, int version);

    InetAddress toInetAddress() throws UnknownHostException;
}

/*
 * Models an address field that reports its InetAddress and raw bytes and writes itself to a Netty
 * buffer for a given protocol version. read builds the matching PacketCodec2 and then lets it read
 * the rest of the field, while of wraps an existing address; versions 3 and below always use
 * HostnamePacket.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public interface AddressCodec2 {

   InetAddress getAddress();

   byte[] getBytes();

   void write(ByteBuf buf, int protocolVersion);

   static PacketCodec2 read(ByteBuf buf, int protocolVersion) {
      PacketCodec2 addressField;
      if (protocolVersion <= 3) {
         addressField = new HostnamePacket();
      } else {
         byte[] bytes = VarIntReader.readByteArray(buf);
         // The byte count picks the type: 4 bytes gives EncryptedAddress, 16 gives PacketAddress,
         // and any other length throws with the length appended.
         switch (bytes.length) {
            case 4:
               addressField = new EncryptedAddress(bytes);
               break;
            case 16:
               addressField = new PacketAddress(bytes);
               break;
            default:
               throw new IllegalArgumentException(StringDecoderC.B("", (byte) 123, 66) + bytes.length);
         }
      }

      addressField.read(buf, protocolVersion);
      return addressField;
   }

   static PacketCodec2 of(InetAddress addr) {
      byte[] bytes = addr.getAddress();
      if (addr instanceof Inet4Address) {
         return new EncryptedAddress(bytes);
      }
      if (addr instanceof Inet6Address) {
         return new PacketAddress(bytes);
      }
      throw new IllegalArgumentException(StringDecoderD.D("", (byte) 31, 68) + addr.getClass().getCanonicalName());
   }
}

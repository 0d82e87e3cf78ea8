/*
 * Reads an address record from a Netty ByteBuf. The static decode picks an implementation from the
 * protocol version and the length of a prefixed byte array, then lets that object read its own
 * remaining fields. Implementations can also write their fields back and return raw bytes.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

public interface ByteBufCodec3 {
   static PacketCodec2 decode(ByteBuf buf, int protocolVersion) {
      PacketCodec2 client;
      // For versions 3 and below, no byte array is read before HostnamePacket is chosen.
      if (protocolVersion <= 3) {
         client = new HostnamePacket();
      } else {
         byte[] address = VarIntReader.readByteArray(buf);
         // The array length picks the type: 4 goes to EncryptedAddress and 16 to PacketAddress.
         // Any other length, zero included, throws with that length appended to the message.
         switch (address.length) {
            case 4:
               client = new EncryptedAddress(address);
               break;
            case 16:
               client = new PacketAddress(address);
               break;
            default:
               throw new IllegalArgumentException(
                     CipherFailureFactory.decode(
                           "\u019a\u01c0\u01c9\u01b5\u01c1\u01bf\u01bb\u0178\u01ba\u01be\u01bf\u01ce\u01c2\u01d1\u01d2\u0180\u01cd\u01c7\u01d1\u01cb\u01d9\u01ce\u0188\u0188",
                           (byte)105,
                           65
                        )
                        + address.length
                  );
         }
      }

      // This runs after any length-prefixed array has been consumed, so readFields continues from
      // the bytes that follow it.
      client.readFields(buf, protocolVersion);
      return client;
   }

   void readFields(ByteBuf buf, int protocolVersion);

   void writeFields(ByteBuf buf, int protocolVersion);

   byte[] toBytes();
}

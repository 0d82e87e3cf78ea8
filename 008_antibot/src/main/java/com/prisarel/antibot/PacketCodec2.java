/*
 * Picks and builds an address codec from a buffer or an InetAddress. Older packet versions get a
 * HostnamePacket with no address bytes read, and newer ones choose a codec by address length. A
 * codec made from a buffer runs writeHeader on that same buffer before it is returned.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

public interface PacketCodec2 {

  InetAddress toInetAddress() throws UnknownHostException;

  byte[] getAddressBytes();

  void write(ByteBuf buffer, int protocolVersion);

  static PacketCodec2 readAddress(ByteBuf buf, int packetVersion) {
    PacketCodec2 codec;
    // Versions up to 3 read no address bytes here, so HostnamePacket is built without data.
    if (packetVersion <= 3) {
      codec = new HostnamePacket();
    } else {
      byte[] data = VarIntReader.readByteArray(buf);
      // The array length picks the codec: 4 bytes gives EncryptedAddress and 16 gives
      // PacketAddress; any other length, including 0, throws, with the length at the end of the
      // message.
      switch (data.length) {
        case 4:
          codec = new EncryptedAddress(data);
          break;
        case 16:
          codec = new PacketAddress(data);
          break;
        default:
          throw new IllegalArgumentException(StringDecoder1.decode("\u0567\u058d\u0596\u0582\u058e\u058c\u0588\u0545\u0587\u058b\u058c\u059b\u058f\u059e\u059f\u054d\u059a\u0594\u059e\u0598\u05a6\u059b\u0555\u0555", (byte) 98, 69) + data.length);
      }
    }
    // The header step runs on the same buffer and version for every codec branch, after any
    // address bytes have been read.
    codec.writeHeader(buf, packetVersion);
    return codec;
  }

  void writeHeader(ByteBuf buffer, int protocolVersion);

  /**
   * Selects the codec by the address subclass rather than by the array length, so it needs no
   * buffer and skips writeHeader.
   */
  static PacketCodec2 fromInetAddress(InetAddress address) {
    byte[] data = address.getAddress();
    if (address instanceof Inet4Address) {
      return new EncryptedAddress(data);
    } else if (address instanceof Inet6Address) {
      return new PacketAddress(data);
    } else {
      throw new IllegalArgumentException(Decoder14.decode("\u0539\u0553\u0559\u055c\u0558\u0559\u0559\u055d\u0560\u0552\u0552\u050f\u0551\u0555\u0556\u0565\u0559\u0568\u0569\u0518\u0518", (byte) 40, 69) + address.getClass().getCanonicalName());
    }
  }
}

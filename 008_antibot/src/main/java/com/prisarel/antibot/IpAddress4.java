/*
 * Reads or builds an address packet. For protocol versions above 3, read consumes a
 * length-prefixed byte array and picks the type by its size before readInto parses the rest. For
 * version 3 or below it reads no array first. Only 4-byte and 16-byte arrays are accepted. The
 * rest fail with an IllegalArgumentException that ends in the length. of maps an InetAddress to
 * the same two types.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public interface IpAddress4 {

  InetAddress getAddress();

  static PacketCodec2 read(ByteBuf buf, int protocolVersion) {
    PacketCodec2 packet;
    // At version 3 or below no byte array is read here, so HostnamePacket.readInto consumes
    // everything itself.
    if (protocolVersion <= 3) {
      packet = new HostnamePacket();
    } else {
      byte[] bytes = VarIntReader.readByteArray(buf);
      // A 16-byte array, as from an IPv6 address, takes the PacketAddress branch. Any other size,
      // such as 0 or 5, throws.
      switch (bytes.length) {
        case 4:
          packet = new EncryptedAddress(bytes);
          break;
        case 16:
          packet = new PacketAddress(bytes);
          break;
        default:
          throw new IllegalArgumentException(StringDecoderN2.decode("\u046a\u0490\u0499\u0485\u0491\u048f\u048b\u0448\u048a\u048e\u048f\u049e\u0492\u04a1\u04a2\u0450\u049d\u0497\u04a1\u049b\u04a9\u049e\u0458\u0458", (byte) 36, 68) + bytes.length);
      }
    }
    // Runs only after the address bytes, if any, have been consumed, so readInto continues from
    // the buffer's current reader index.
    packet.readInto(buf, protocolVersion);
    return packet;
  }

  void readInto(ByteBuf buf, int protocolVersion);

  static PacketCodec2 of(InetAddress address) {
    byte[] addressBytes = address.getAddress();
    // Chosen by runtime class, not byte length. Types other than Inet4Address or Inet6Address fall
    // through to the exception.
    if (address instanceof Inet4Address) {
      return new EncryptedAddress(addressBytes);
    } else if (address instanceof Inet6Address) {
      return new PacketAddress(addressBytes);
    } else {
      throw new IllegalArgumentException(StringDecoderF3.decode("\u0528\u0542\u0548\u054b\u0547\u0548\u0548\u054c\u054f\u0541\u0541\u04fe\u0540\u0544\u0545\u0554\u0548\u0557\u0558\u0507\u0507", (byte) 23, 69) + address.getClass().getCanonicalName());
    }
  }
}

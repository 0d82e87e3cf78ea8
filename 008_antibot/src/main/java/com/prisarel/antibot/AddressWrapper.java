/*
 * Wraps raw IP address bytes and writes them into a Netty buffer; the factory picks the IPv4 or
 * IPv6 implementation from the runtime type of an InetAddress.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;

public interface AddressWrapper {

  byte[] getAddressBytes();

  /**
   * Any other InetAddress subclass is rejected with an IllegalArgumentException that names its
   * class.
   */
  static NetworkAddress of(InetAddress address) {
    byte[] bytes = address.getAddress();
    if (address instanceof Inet4Address) {
      return new Ipv4NetworkAddress(bytes);
    }
    if (address instanceof Inet6Address) {
      return new Ipv6NetworkAddress(bytes);
    }
    throw new IllegalArgumentException(StringEncryptor5.decrypt("\u052d\u0547\u054d\u0550\u054c\u054d\u054d\u0551\u0554\u0546\u0546\u0503\u0545\u0549\u054a\u0559\u054d\u055c\u055d\u050c\u050c",
        (byte) 28, 70) + address.getClass().getCanonicalName());
  }

  void write(ByteBuf out, int filter);

}

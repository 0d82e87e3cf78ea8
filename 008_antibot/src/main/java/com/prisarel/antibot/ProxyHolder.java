/*
 * Keeps one NameResolver in a static field, replaced on each setProxy call.
 */
package com.prisarel.antibot;

public class ProxyHolder {
   private static NameResolver proxy;

   public static void setProxy(NameResolver proxy) {
      ProxyHolder.proxy = proxy;
   }
}

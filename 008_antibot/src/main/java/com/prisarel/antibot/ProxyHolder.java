package com.prisarel.antibot;

public class ProxyHolder {
   private static CheckState proxy;

   /**
    * Each call replaces the previous value. Null is stored as given.
    */
   public static void setProxy(CheckState proxy) {
      ProxyHolder.proxy = proxy;
   }
}

/*
 * Holds a key string and a value string, each set only once by the constructor.
 */
package com.prisarel.antibot;

public class StringPair {
   final String key;
   final String value;

   public String getValue() {
      return this.value;
   }

   public String getKey() {
      return this.key;
   }

   public StringPair(String key, String value) {
      this.key = key;
      this.value = value;
   }
}

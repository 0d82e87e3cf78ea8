/*
 * Holds checked connection settings for a server: host, port, name, token, path and a Properties
 * object, built only through create or parse. The error messages and the address separator are
 * kept as Base64 ciphertext in a seven-slot table, which the static initializer fills and which is
 * decrypted on first use and then cached. Every lookup of message text goes through decrypt.
 * decrypt calls a and turns any checked exception into an unchecked throw through rethrow. The
 * fields are final, and the Properties reference is stored exactly as passed in.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class ServerAddress {

   /**
    * Assigned in initStrings, which masks it with the same 64-bit constant that a uses to build
    * key material.
    */
   private static long keySeed;
   /**
    * Keys passed to decrypt. Several are equal: B, L, N, separatorKey and U give one key, and E ^
    * F equals H ^ I.
    */
   private static final long keyPartB = Long.reverse(-6779309225722145493L);
   private static final long keyPartE = Long.reverse(5758712136877315371L);
   private static final long keyPartF = Long.reverse(-1297036692682702848L);
   private static final long keyPartH = Long.reverse(5758712136877315371L);
   private static final long indexI = Long.reverse(-1297036692682702848L);
   private static final long keyPartL = Long.reverse(-6779309225722145493L);
   private static final long keyPartN = Long.reverse(-6779309225722145493L);
   private static final long separatorKey = Long.reverse(-6779309225722145493L);
   private static final long keyPartU = Long.reverse(-6779309225722145493L);
   /**
    * Each int here folds to a fixed value by rotation or bit reversal. For example, portRangeD
    * rotates 65536 right by 16 (176 mod 32) to 1. The slots used are 0 for the host check, 1 for
    * the port range, 2 for the name, 3 for the token (bitFlagJ & lengthMask, since lengthMask is
    * -1), 4 for the path, 5 for the separator and 6 for a bad port.
    */
   private static final int nullMask = ((0 << -240) | (0 >>> 240));
   /**
    * Integer.reverse of 0xFFFF0000 gives 0x0000FFFF, so ports must lie in 1 to 65535.
    */
   private static final int maxPort = Integer.reverse(-65536);
   private static final int portRangeD = ((65536 << ~176 + 1) | (65536 >>> 176));
   private static final int bitFlagG = Integer.reverse(1073741824);
   private static final int bitFlagJ = Integer.reverse(-1073741824);
   private static final int lengthMask = ((-1 << ~152 + 1) | (-1 >>> 152));
   private static final int bitFlagM = Integer.reverse(536870912);
   private static final int separatorMask = ((81920 << ~206 + 1) | (81920 >>> 206));
   private static final int separatorOffset = Integer.reverse(-1);
   /**
    * Both constants reverse Integer.MIN_VALUE to 1, so parse needs more than one part and reads
    * the port from the second part.
    */
   private static final int partCountThreshold = Integer.reverse(Integer.MIN_VALUE);
   private static final int portIndex = Integer.reverse(Integer.MIN_VALUE);
   private static final int errorCodeT = ((3 << ~255 + 1) | (3 >>> 255)) & ~0;
   private static final int fallbackIndex = ((1024 << ~74 + 1) | (1024 >>> 74)) & ~0;
   private static final int firstPartIndex = Integer.reverse(0);
   /**
    * Rotating 0x38000000 right by 27 (123 mod 32) gives 7, which matches encryptedTableSize, the
    * reverse of 0xE0000000.
    */
   private static final int stringTableSize = (939524096 << -123) | (939524096 >>> 123);
   private static final int encryptedTableSize = Integer.reverse(-536870912);
   /**
    * Plaintext cache indexed the same way as encryptedStrings; a null slot means that entry has
    * not been decrypted yet.
    */
   private static final String[] decryptedCache = new String[stringTableSize];
   private static final String[] encryptedStrings = new String[encryptedTableSize];

   @Getter
   private final String host;
   @Getter
   private final int port;
   @Getter
   private final String name;
   @Getter
   private final String token;
   @Getter
   private final String path;
   @Getter
   private final Properties properties;

   /**
    * The only direct way to build an instance; all checks run in the private constructor and
    * report failures as IllegalArgumentException.
    */
   public static ServerAddress create(String host, int port, String name, String token, String path, Properties properties) {
      return new ServerAddress(host, port, name, token, path, properties);
   }

   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Removes the per-call masking by XORing the caller's key with 0x77 and the 64-bit constant
      // that initStrings also uses.
      key = key ^ 0x77 ^ 0x2e70030747e54a30L;
      // Each slot is decrypted once and later calls return the cached string. A slot whose
      // decryption fails stays null and is retried on the next call.
      if (decryptedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            throw new RuntimeException(CipherErrorSource.cipherUnavailable("", (byte)47, 70));
         }

         // Spreads the 64-bit key into eight bytes, most significant byte first. Byte i is (key <<
         // 8i) >>> 56, so for i = 1 the shift by 8 drops the top byte and the >>> 56 brings the
         // next byte to the bottom.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(key >>> 56);

         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so the same slot and key
         // always give the same plaintext.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The table entry is Base64 text, which is decoded, decrypted and read as UTF-8 before it
         // is cached.
         decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedCache[index];
   }

   // Fetches a string table entry, passing any checked exception on unchanged.
   private static String decrypt(int index, long key) {
      try {
         return a(index, key);
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Runs from the static initializer and loads the ciphertext table before any decrypt call can
    * happen. Any failure, checked or not, escapes through rethrow.
    */
   private static void initStrings() {
      try {
         keySeed = -3122768815500240910L;
         long key = keySeed ^ 0x2e70030747e54a30L;
         Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(int)(key >>> 56);

         for (int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)(int)(key << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int passes = 1;

         for (int pass = 0; pass < passes; ++pass) {
            switch (pass) {
               case 0:
                  // The slot order here fixes the indices that the constructor and parse pass to
                  // decrypt.
                  encryptedStrings[0] = HostErrorSource.hostError("", (byte)58, 65);
                  encryptedStrings[1] = PortRangeErrorSource.portRangeError("", (byte)58, 66);
                  encryptedStrings[2] = NameErrorSource.nameError("", (byte)58, 65);
                  encryptedStrings[3] = TokenErrorSource.tokenError("", (byte)58, 68);
                  encryptedStrings[4] = PathErrorSource.pathError("", (byte)58, 65);
                  encryptedStrings[5] = TokenErrorSource.separator("", (byte)58, 65);
                  encryptedStrings[6] = PortFormatErrorSource.portFormatError("", (byte)58, 67);
                  break;
               case 1:
                  encryptedStrings[0] = AlternateHostErrorSource.hostErrorAlternate("", (byte)58, 67);
                  encryptedStrings[1] = TokenErrorSource.portRangeErrorAlternate("", (byte)58, 69);
                  encryptedStrings[2] = NameErrorSource.nameErrorAlternate("", (byte)58, 69);
                  encryptedStrings[3] = AlternateTokenErrorSource.tokenErrorAlternate("", (byte)58, 66);
                  encryptedStrings[4] = AlternatePathErrorSource.pathErrorAlternate("", (byte)58, 66);
                  encryptedStrings[5] = AlternatePathErrorSource.separatorAlternate("", (byte)58, 68);
                  encryptedStrings[6] = AlternatePortFormatErrorSource.portFormatErrorAlternate("", (byte)58, 67);
                  break;
               case 2:
                  encryptedStrings[0] = AlternatePortFormatErrorSource.portFormatErrorAlternate("", (byte)58, 67);
                  break;
               case 4:
                  encryptedStrings[0] = FallbackHostErrorSource.hostErrorFallback("", (byte)58, 69);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   /**
    * Checks run in a fixed order and the first failure wins: host null or empty, port outside 1 to
    * 65535, name null or empty, token null, path null. An empty token or path is accepted.
    */
   private ServerAddress(String host, int port, String name, String token, String path, Properties properties) {
      if (host == null || host.isEmpty()) {
         throw new IllegalArgumentException(decrypt(nullMask, keyPartB));
      } else if (port > 0 && port <= maxPort) {
         if (name != null && !name.isEmpty()) {
            if (token == null) {
               throw new IllegalArgumentException(decrypt(bitFlagJ & lengthMask, keyPartL));
            } else if (path == null) {
               throw new IllegalArgumentException(decrypt(bitFlagM, keyPartN));
            } else {
               this.host = host;
               this.port = port;
               this.name = name;
               this.token = token;
               this.path = path;
               this.properties = properties;
            }
         } else {
            throw new IllegalArgumentException(decrypt(bitFlagG, keyPartH ^ indexI));
         }
      } else {
         // The rejected port is appended to the message, so a port of 0 or 70000 fails here with
         // its value at the end.
         throw new IllegalArgumentException(decrypt(portRangeD, keyPartE ^ keyPartF) + port);
      }
   }

   public static ServerAddress parse(String address, String name, String token, String path, Properties properties, int defaultPort) {
      // The slot-5 text is used as a String.split regular expression. A null address throws
      // NullPointerException here.
      String[] array = address.split(decrypt(separatorMask & separatorOffset, separatorKey));

      int port;
      try {
         // Example: if the address splits into "example" and "8080", the port is 8080 and the host
         // is "example". A single part falls back to defaultPort, and parts after the second are
         // ignored.
         port = array.length > partCountThreshold ? Integer.parseInt(array[portIndex]) : defaultPort;
      } catch (NumberFormatException exception) {
         // array[1] always exists here, because parsing only happens when there are at least two
         // parts. The text that would not parse is appended to the message.
         throw new IllegalArgumentException(decrypt(errorCodeT, keyPartU) + array[fallbackIndex]);
      }

      // split returns an empty array when the address holds only separator matches; in that case
      // the whole address is passed on as the host.
      return create(array.length > 0 ? array[firstPartIndex] : address, port, name, token, path, properties);
   }

   /**
    * Builds a MutableCallSite by finding a static method of this class. The method is located by
    * name and by a descriptor from DescriptorSource, resolved with this class's loader, and then
    * adapted to the requested type with asType. Any failure becomes a RuntimeException whose
    * message includes the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String s, MethodType methodType) {
      try {
         return new MutableCallSite(lookup.findStatic(ServerAddress.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorSource.targetDescriptor("", (byte)111, 67), ServerAddress.class.getClassLoader())).asType(methodType));
      } catch (Exception exception) {
         throw new RuntimeException(BootstrapErrorSource.failurePrefix("", (byte)111, 66) + s + BootstrapErrorDetailSource.typeSeparator("", (byte)111, 65) + methodType.toString(), exception);
      }
   }

   /**
    * Throws the given Throwable unchanged. Because T is inferred as RuntimeException at the call
    * sites and the cast is unchecked after erasure, checked exceptions pass without a throws
    * clause. The return type only lets callers write throw rethrow(...) so the compiler treats the
    * branch as ended.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   static {
      // Static initializers run in textual order, so both arrays above already exist when this
      // runs. A failure here surfaces as ExceptionInInitializerError.
      initStrings();
   }
}

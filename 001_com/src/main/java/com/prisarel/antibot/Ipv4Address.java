/*
 * Holds a raw address as a byte array, writes it to a Netty buffer as a byte array, and turns it
 * into an InetAddress on demand. Its text form is built from two strings kept encrypted in a
 * static table. The static initializer fills that table, and each lookup decrypts one entry with a
 * key derived from a long seed, then caches the plain text. A method-handle bootstrap can bind
 * call sites to that lookup method. Reading from a buffer leaves the object unchanged.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class Ipv4Address implements IpAddress {


   /**
    * Stored as passed in and returned as is by getBytes and getRawBytes, so callers share this
    * array.
    */
   private final byte[] addressBytes;

   private static int errorMessageIndex = 8192 >>> 109 | 8192 << 51, commandMapKeyLow = Integer.reverse(1073741824), commandMapKey = 134217728 >>> 122 | 134217728 << 6, decryptCache = Integer.reverse(0);
   /**
    * Cache of plain strings, indexed like encryptedStrings; a null slot means not yet decrypted.
    */
   private static String[] decryptedStrings = new String[commandMapKey];
   private static String[] encryptedStrings = new String[commandMapKeyLow];
   private static long firstFontSize = Long.reverse(-3456893771864097729L), firstFontNameKey = Long.reverse(4179340454199820288L), decryptMode = Long.reverse(-1583396326877971393L), cipherSeed;

   Ipv4Address(byte[] addressBytes) {
      this.addressBytes = addressBytes;
   }

   @Override
   public void writeTo(ByteBuf buf, int protocol) {
      ByteBufCodec.writeByteArray(buf, addressBytes);
   }

   @Override
   public void readFrom(ByteBuf buf, int protocol) {
   }

   @Override
   public byte[] getBytes() {
      return addressBytes;
   }

   @Override
   public InetAddress getAddress() throws UnknownHostException {
      return InetAddress.getByAddress(addressBytes);
   }

   public byte[] getRawBytes() {
      return addressBytes;
   }

   static {
      initStrings();
   }

   private static void initStrings() {
      cipherSeed = -270810055528062889L;
      long descrambledValue = cipherSeed ^ 0x6C049E8E0702029AL;
      try {
         Cipher descrambler = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] key = new byte[8];
         // Key bytes are taken most significant first: key[i] is byte i counting from the top of
         // the long.
         key[0] = (byte) (descrambledValue >>> 56);
         for (int i = 1; i < 8; i++) {
            key[i] = (byte) (descrambledValue << i * 8 >>> 56);
         }
         descrambler.init(Cipher.DECRYPT_MODE,
                  keyFactory.generateSecret(new DESKeySpec(key)),
                  new IvParameterSpec(new byte[8]));
         // Runs once with str equal to 0, so only the first case executes.
         for(int str = 0; str < 1; str++) {
            switch (str) {
               case 0:
                  encryptedStrings[0] = EncodedTextM.decodeValue("", (byte) 94, 67);
                  encryptedStrings[1] = MessageBundleSeven.decodeEntry("", (byte) 94, 69);
                  break;
               case 1:
                  encryptedStrings[0] = CipherStrings.decodeString("", (byte) 94, 66);
                  encryptedStrings[1] = ProtocolStrings.decodeText("", (byte) 94, 65);
                  break;
               case 2:
                  encryptedStrings[0] = FooterText.decodeEntry("", (byte) 94, 69);
                  break;
               case 4:
                  encryptedStrings[0] = FooterText.decodeEntry("", (byte) 94, 69);
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure propagates out of the static initializer, so the class fails to initialize.
         throw rethrow(thrown);
      }
   }

   @Override
   public String toString() {
      // The seed for the first string is the XOR of two stored longs; the second string uses
      // firstFontSize directly, and a() mixes in further constants before building its key.
      long cipherSeed = decryptMode ^ (firstFontNameKey);
      try {
         return a(decryptCache, cipherSeed) + Arrays.toString(getRawBytes()) + a(errorMessageIndex, firstFontSize);
      } catch (GeneralSecurityException e) {
         throw rethrow(e);
      }
   }

   // looked up by its name "a" in bootstrap
   private static String a(int stringIndex, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
      // The seed is XORed with two fixed constants before its eight bytes form the key, so the
      // same seed always yields the same key.
      long cipherSeed = seed ^ 0x5C ^ 0x6C049E8E0702029AL;
      // Decrypts only while the slot is null; later calls return the cached string.
      if (decryptedStrings[stringIndex] == null) {
         Cipher descrambler;
         SecretKeyFactory keyFactory;
         try {
            descrambler = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(DetailText.decodeMessage("", (byte) 103, 70));
         }
         byte[] key = new byte[8];
         key[0] = (byte) (cipherSeed >>> 56);
         for (int i = 1; i < 8; ++i) {
            key[i] = (byte) (cipherSeed << i * 8 >>> 56);
         }
         descrambler.init(Cipher.DECRYPT_MODE,
                  keyFactory.generateSecret(new DESKeySpec(key)),
                  new IvParameterSpec(new byte[8]));
         // The entry is Base64 text; it is decoded to bytes, decrypted, and read as UTF-8.
         decryptedStrings[stringIndex] = new String(descrambler.doFinal(Base64.getDecoder().decode(encryptedStrings[stringIndex])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[stringIndex];
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Resolves a static method of this class from an encoded name and descriptor, then adapts
         // it with asType to the call site's requested type; a MutableCallSite lets its target be
         // replaced later.
         return new MutableCallSite(lookup.findStatic(Ipv4Address.class,
                  new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(StringDecrypterC.decodeEntry("", (byte) 103, 69), Ipv4Address.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(MessageBundleFour.decodeValue("", (byte) 103, 67) + name + ReasonMessages.decodeText("", (byte) 103, 65) + type.toString(), e);
      }
   }

   // rethrows any throwable without declaring it
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}

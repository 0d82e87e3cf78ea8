/*
 * Holds a raw IP address as a byte array for packet code: write puts it on a Netty buffer through
 * VarIntReader.writeByteArray, and toInetAddress turns it into an InetAddress. toString wraps
 * Arrays.toString of the bytes between two strings produced at run time. Class initialization
 * fills a two-slot table of Base64 DES ciphertexts. Each slot is decrypted on first use and cached
 * in decodedStrings. Callers reach the decrypting method through CallSite objects built by
 * bootstrap and kept in CallSiteLinkage's atomic cells, so later calls reuse the first stored link
 * instead of linking again.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketAddress implements PacketCodec2 {
   /**
    * The array given to the constructor is stored as is and handed out unchanged by both
    * accessors, so any holder that writes to it changes what this object reports.
    */
   final byte[] address;

   /**
    * Adds no header bytes, so write is the only method here that puts data on the buffer.
    */
   @Override
   public void writeHeader(ByteBuf buf, int version) {

   }

   @Override
   public InetAddress toInetAddress() throws UnknownHostException {
      // getByAddress does no lookup; it accepts 4 bytes for IPv4 or 16 for IPv6 and throws
      // UnknownHostException for any other length.
      return InetAddress.getByAddress(address);
   }

   @Override
   public void write(ByteBuf buf, int version) {
      VarIntReader.writeByteArray(buf, address);
   }

   PacketAddress(byte[] address) {
      this.address = address;
   }

   @Override
   public String toString() {
      // index picks slot 0 for the prefix and offset picks slot 1 for the suffix; key and key2 are
      // passed along and mixed into the DES key inside a.
      return decryptSiteA(index, key) + Arrays.toString(this.getAddressCopy()) + decryptSiteB(offset, key2);
   }

   @Override
   public byte[] getAddressBytes() {
      return this.address;
   }

   /**
    * Integer.reverse(0) is 0, so decryptSiteA reads the first table slot.
    */
   static int index = Integer.reverse(0);
   /**
    * Base64 ciphertexts written by initStrings; decodedStrings holds their plain text once
    * decrypted.
    */
   static String[] encryptedStrings;
   static int decodedCapacity;
   /**
    * Decryption cache: a slot stays null until a first decrypts it, after which the stored string
    * is returned directly.
    */
   static String[] decodedStrings;
   /**
    * Shift counts are taken mod 32, so 122 acts as 26 and -122 as 6: 2^26 >>> 26 is 1 and 2^26 <<
    * 6 overflows to 0, giving 1, the second slot.
    */
   static int offset = 67108864 >>> 122 | 67108864 << -122;
   static int encryptedCount;
   /**
    * Equal to key2; a XORs the value with 0x23 and a fixed constant to get the 64 DES key bits.
    */
   static long key = Long.reverse(7919666124148477226L);
   /**
    * Set inside initStrings before the key bits there are derived from it.
    */
   static long seed;
   static long key2 = Long.reverse(7919666124148477226L);

   public byte[] getAddressCopy() {
      return this.address;
   }

   // Decrypts the string at the given slot once and caches it; reached through the call sites linked by bootstrap
   private static String a(int slot, long mixedKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Both key and key2 reduce to the same keyBits here, because the same constants are XORed
      // into each one.
      long keyBits = mixedKey ^ 0x23L ^ 0x7349d51d6149fd62L;
      // DES with a fixed key and IV gives the same text each time, so two threads filling the same
      // slot only repeat work.
      if (decodedStrings[slot] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoderE3.reveal("", (byte) 53, 67));
         }

         // Splits keyBits big-endian into 8 bytes. For example, keyBits 0x0102030405060708 gives
         // {1,2,3,4,5,6,7,8}: byte i is bits 63-8i down to 56-8i.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBits >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the 8-byte zero IV matches the DES block size;
         // DESKeySpec needs at least 8 key bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Ciphertext goes Base64 decode, then decrypt, then UTF-8 decode before it is cached.
         decodedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[slot])), StandardCharsets.UTF_8);
      }

      return decodedStrings[slot];
   }

   // Binds a call site to the static method named "a" of this class
   static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // asType adapts the found method to the requested type and throws if it cannot; site
         // later checks that the target type equals that request.
         return new MutableCallSite(lookup.findStatic(PacketAddress.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD2.decode("", (byte) 25, 68), PacketAddress.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Any lookup or adaptation failure is rethrown with the requested name and type appended
         // for context.
         throw new RuntimeException(CipherFailureFactory.decrypt("", (byte) 25, 69) + name + StringDecoderE3.unscramble("", (byte) 25, 66) + type.toString(), e);
      }
   }

   /**
    * The unchecked cast lets a checked Throwable leave a method that declares none; it never
    * returns normally, and the RuntimeException return type only lets callers write throw.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 caches this site's CallSite, or its linkage error. invokeExact then needs the (int,
    * long) arguments and the String cast to match decryptType exactly, or it throws
    * WrongMethodTypeException.
    */
   private static String decryptSiteA(int slot, long mixedKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(0, null, error);
         }
      }

      try {
         return (String)((CallSite) linked.get()).getTarget().invokeExact(slot, mixedKey);
      } catch (Throwable thrown) {
         // pass rethrows the original throwable unchanged, so checked crypto exceptions from a
         // reach callers without wrapping.
         throw CallSiteLinkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle of the bootstrap method shared by both decrypt sites; a failed
    * lookup is stored as a LinkageError and rethrown on each later call.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketAddress.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * (int, long)String, the signature of a, which both sites must present to invokeExact.
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Write-once holder per cell: each cell ends up with either a linked value or the LinkageError
    * that linking produced.
    */
   private static final class CallSiteLinkage {
      CallSiteLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets only the first writer fill the cell; reading the cell back makes racing
       * threads all use that same winner.
       */
      static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
         CallSiteLinkage linkage = new CallSiteLinkage(value, error);
         cells.compareAndSet(cell, null, linkage);
         return cells.get(cell);
      }

      /**
       * A stored error is thrown again on every call, so a failed link keeps failing the same way.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] must be the requested MethodType. The result must be a CallSite whose target
       * has exactly that type. Errors pass through as they are, and any other throwable is wrapped
       * in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Needs a bootstrap whose first parameter is a Lookup and which takes at least two
       * parameters. Its result passes through an identity handle for the class in arguments[2],
       * which casts or unboxes it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
       * Otherwise IllegalAccess, NoSuchMethod and NoSuchField get their matching errors, and
       * anything else becomes IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the original's own cause when present, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }

      /**
       * Cell 0 is decryptSiteA's CallSite, 1 the bootstrap handle, 2 decryptSiteB's CallSite.
       */
      static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
      final Object value;
      final LinkageError error;
   }

   /**
    * (Lookup, String, MethodType)Object, the shape of bootstrap that bootstrapHandle looks up.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Same as decryptSiteA but on cell 2, so each site links and keeps its own CallSite.
    */
   private static String decryptSiteB(int slot, long mixedKey) {
      CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinkage.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite) linked.get()).getTarget().invokeExact(slot, mixedKey);
      } catch (Throwable thrown) {
         throw CallSiteLinkage.pass(thrown);
      }
   }

   static {
      // Integer.reverse moves bit 30 to bit 1, so 2^30 becomes 2. Both tables therefore get two
      // slots, matching the slots 0 and 1 used by toString.
      decodedCapacity = Integer.reverse(1073741824);
      // 222 mod 32 is 30, so MIN_VALUE >>> 30 is 2; the left shift by -222 (2 mod 32) pushes the
      // bit out, leaving 2.
      encryptedCount = Integer.MIN_VALUE >>> 222 | Integer.MIN_VALUE << ~222 + 1;
      decodedStrings = new String[decodedCapacity];
      encryptedStrings = new String[encryptedCount];
      // Must run after both arrays exist, since it writes into encryptedStrings.
      initStrings();
   }

   /**
    * The loop runs a single round, so only case 0 runs and fills slots 0 and 1. Any failure is
    * rethrown unchecked; during class initialization a non-Error surfaces as
    * ExceptionInInitializerError.
    */
   static void initStrings() {
      try {
         seed = 6102669606658381717L;
         long keyBits = seed ^ 0x7349d51d6149fd62L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBits >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         int rounds = 1;
         for(int round = 0; round < rounds; ++round) {
            switch (round) {
               case 0:
                  encryptedStrings[0] = StringDecoderB.decrypt("", (byte)25, 69);
                  encryptedStrings[1] = StringDecoderH.unmask("", (byte)25, 70);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoderF3.decode("", (byte)25, 68);
                  encryptedStrings[1] = StringDecoderD2.decode("", (byte)25, 68);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoderB.unmask("", (byte)25, 70);
                  break;
               case 4:
                  encryptedStrings[0] = StringDecryptor7.decipher("", (byte)25, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }
}

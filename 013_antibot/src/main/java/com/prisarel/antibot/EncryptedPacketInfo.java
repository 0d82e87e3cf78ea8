/*
 * Reads a packet body that keeps only its first byte, then skips a fixed number of bytes and, when
 * the EXTENDED option is set, a VarInt. Its toString text is built from two table strings that are
 * Base64-decoded, DES-decrypted and cached on first use. Each string fetch goes through a lazily
 * linked call site: a bootstrap method finds the static decrypting method and wraps it in a
 * MutableCallSite, and IndyLinkage cells keep that site, or the linkage error, for reuse. The
 * static initializer must set the key parts and table sizes, then build the tables, before
 * initStrings and the byte constants.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class EncryptedPacketInfo implements Message2 {
   /**
    * Set by initStrings and XORed with a fixed mask there to form the DES key.
    */
   private static long cipherSeed;
   private static int tagValue;
   private static long keyPartB;
   private static long keyPartA;
   private static long keyPartC;
   /**
    * Base64 cipher texts, indexed the same way as decryptedStrings and filled by initStrings.
    */
   private static String[] encryptedStrings;
   /**
    * Plain-text cache; a null slot means that index has not been decrypted yet.
    */
   private static String[] decryptedStrings;
   private static int trailerSkipCount = (4 >>> 98 | 4 << ~98 + 1) & ~0;
   private static int stringIndexB;
   private static int stringIndexC;
   /**
    * Filled by read and later exposed by leadingByte() and toString.
    */
   private byte leadingByte;
   public static final byte TAG_BYTE;
   private static int headerSkipCount = 32 >>> 34 | 32 << -34;
   private static int stringIndexA;
   private static int cacheSize;
   private static int encryptedCount;
   private static int flagValue;
   public static final byte FLAG_BYTE;

   @Override
   public String toString() {
     // The result is prefix text, then the leading byte, then suffix text; only the first fetch of
     // each index pays for decryption.
     return decryptFirst(stringIndexA & stringIndexB, keyPartA) + this.leadingByte() + decryptSecond(stringIndexC, keyPartB ^ keyPartC);
   }

   public byte leadingByte() {
      return this.leadingByte;
   }

   private static void initStrings() {
      try {
         cipherSeed = 9156757155577230087L;
         long key = cipherSeed ^ 0xea3ac0cd81ee2bc9L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Key bytes are big-endian: byte 0 takes bits 63–56, and for index i the left shift by
         // 8*i lifts byte i to the top before >>> 56 brings it down, so index 1 takes bits 55–48.
         keyBytes[0] = (byte)((int)(key >>> 56));
      for (int index = 1; index < 8; ++index) {
            keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
         }
      SecretKey secretKey = keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes));
      // DES works on 8-byte blocks, so the IV is 8 bytes, all zero.
      cipher.init(Cipher.DECRYPT_MODE, secretKey, new javax.crypto.spec.IvParameterSpec(new byte[8]));
      // With count at 1, only case 0 runs; the other cases are never reached.
      int count = 1;
      for (int step = 0; step < count; ++step) {
         switch (step) {
            case 0:
               encryptedStrings[0] = MessageCatalogB.decode("", (byte)7, 65);
               encryptedStrings[1] = MessageCatalogV.unscramble("", (byte)7, 68);
               break;
            case 1:
               encryptedStrings[0] = ExceptionMessages.decrypt("", (byte)7, 66);
               encryptedStrings[1] = MessageCatalogG.unscramble("", (byte)7, 68);
               break;
            case 2:
               encryptedStrings[0] = SecondaryMessageCatalog.decode("", (byte)7, 65);
               break;
            case 4:
               encryptedStrings[0] = StringDecoderC2.decipher("", (byte)7, 67);
               break;
            default:
               break;
            }
      }
      } catch (Throwable thrown) {
         // Rethrows the original throwable unchanged; thrown from the static initializer, a
         // non-Error surfaces as ExceptionInInitializerError.
         throw sneakyThrow(thrown);
      }
   }

   @Override
   public void read(ByteBuf buf, OptionSet options) {
      // Order matches the wire layout: the leading byte, then both fixed skips, then the optional
      // VarInt.
      this.leadingByte = buf.readByte();
      buf.skipBytes(headerSkipCount);
      buf.skipBytes(trailerSkipCount);
      if (options.includes(OptionSet.EXTENDED)) {
         // The VarInt is read only to move the reader index past it; its value is dropped.
         PacketBuffers.readVarInt(buf);
      }
   }

   // Looked up by name from bootstrap; decodes and caches the string at the given index
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The seed argument is XORed with 109 and the same mask initStrings uses, so only a matching
      // seed yields a working DES key.
      long key = seed ^ 109L ^ 0xea3ac0cd81ee2bc9L;
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CaseTextDecoderC.unscramble("", (byte) 97, 68));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));
         for (int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         SecretKey secretKey = keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes));
         cipher.init(Cipher.DECRYPT_MODE, secretKey, new javax.crypto.spec.IvParameterSpec(new byte[8]));
         // Cipher text is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
         decryptedStrings[index] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[index];
   }

   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Looks up a static method of this class by a one-byte name, with its descriptor built
         // from a StringDecoder11 string.
         MethodHandle handle = lookup.findStatic(EncryptedPacketInfo.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder11.reveal("", (byte) 55, 70), EncryptedPacketInfo.class.getClassLoader()));
         // asType adapts the handle to the requested call-site type; that type is checked again in
         // IndyLinkage.site.
         return new MutableCallSite(handle.asType(type));
      } catch (Exception e) {
         // The message carries the requested name and type to help trace a failed link.
         throw new RuntimeException(StringDecoder10.decipher("", (byte) 55, 67) + name + StringCipher2.unmask("", (byte) 55, 69) + type.toString(), e);
      }
   }
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
      // The cast is unchecked and erased, so t is thrown as is even when it is a checked
      // exception.
      throw (T) t;
   }

   static {
      // Order matters: sizes come before the arrays, and the arrays must exist before initStrings
      // writes into encryptedStrings.
      stringIndexA = Integer.reverse(0);
      stringIndexB = -1 >>> 157 | -1 << ~157 + 1;
      keyPartA = Long.reverse(6255021639829473534L);
      stringIndexC = Integer.reverse(Integer.MIN_VALUE);
      keyPartB = Long.reverse(-2247774456646022914L);
      keyPartC = Long.reverse(-5332261958806667264L);
      cacheSize = Integer.reverse(1073741824);
      encryptedCount = (67108864 >>> 89 | 67108864 << -89) & ~0;
      tagValue = 98304 >>> 47 | 98304 << -47;
      flagValue = Integer.reverse(536870912);
     decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      initStrings();
      // The narrowing cast keeps only the low 8 bits of the int.
      TAG_BYTE = (byte)tagValue;
      FLAG_BYTE = (byte)flagValue;
   }

   private static String decryptFirst(int index, long key) {
      // Cell 0 holds the call site for this method; it is read without a lock, and keep makes
      // every thread use the first stored entry.
      IndyLinkage linked = IndyLinkage.cells.get(0);
      if (linked == null) {
         try {
             // The lookup, an empty name and decryptType are passed as bootstrap arguments, and
             // site rejects a call site whose target type differs from decryptType.
             Object site = IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
            linked = IndyLinkage.keep(0, site, null);
         } catch (LinkageError error) {
            // Storing the error makes every later call rethrow that same LinkageError from get.
            linked = IndyLinkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long) → String shape, which the argument types and
         // the String cast give.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw, checked or not, without wrapping it.
         throw IndyLinkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the bootstrap handle that decryptFirst and decryptSecond share.
      IndyLinkage linked = IndyLinkage.cells.get(1);
      MethodHandle handle;
      if (linked == null) {
         try {
            handle = MethodHandles.lookup().findStatic(EncryptedPacketInfo.class, "", bootstrapType());
            linked = IndyLinkage.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures become LinkageErrors so they can be cached like other
            // link errors.
            linked = IndyLinkage.keep(1, null, IndyLinkage.failure(error));
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(1, null, error);
         }
      }
      handle = (MethodHandle)linked.get();
      return handle;
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptSecond(int index, long key) {
      // Cell 2 gives decryptSecond its own call site, apart from decryptFirst's.
      IndyLinkage linked = IndyLinkage.cells.get(2);
      if (linked == null) {
         try {
            Object site = IndyLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType());
            linked = IndyLinkage.keep(2, site, null);
         } catch (LinkageError error) {
            linked = IndyLinkage.keep(2, null, error);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw IndyLinkage.pass(thrown);
      }
   }

   private static final class IndyLinkage {
      /**
       * Three cells: 0 for decryptFirst's site, 1 for the bootstrap handle, 2 for decryptSecond's
       * site.
       */
      static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      IndyLinkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static IndyLinkage keep(int cell, Object value, LinkageError error) {
         // Only the first entry stored in a cell stays; a thread that loses the race gets the
         // winner's entry back.
         cells.compareAndSet(cell, null, new IndyLinkage(value, error));
         IndyLinkage kept = cells.get(cell);
         return kept;
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // The bootstrap result must be a CallSite whose target type equals the requested type,
            // the third argument.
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

      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            // The bootstrap needs at least two parameters, with a Lookup first.
            if (bootstrap.type().parameterCount() < 2) {
               throw new BootstrapMethodError();
            } else if (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               // Passing the result through identity for the type in arguments[2] casts it to that
               // type.
               MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
               return identity.invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         // A LinkageError cause is returned directly rather than wrapped.
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
            return error;
         } else {
            // IncompatibleClassChangeError is the default, replaced by the matching error for
            // access, method or field failures.
            error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            // The cause is the original cause when one exists, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

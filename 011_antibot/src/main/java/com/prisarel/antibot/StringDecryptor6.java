/*
 * Turns an (index, seed) pair into a string by DES-decrypting a Base64 entry from a static table
 * and caching each result; that routine is reached through a lazily linked CallSite. The static
 * initializer sizes the table and cache, then calls initStrings() to fill the table. toString()
 * goes through callSite(), which gets the bootstrap handle from bootstrapHandle(), links a
 * MutableCallSite with it and invokes the target with the pair. Linkage keeps each linked object,
 * or the LinkageError from linking it, in a shared two-cell array. The first stored result is
 * reused by every later call. write() sends nothing and state() always returns DEFAULT.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor6 implements Packable {

   /**
    * toString() XORs these two reversed longs to form the seed it passes along with siteKey.
    */
   private static long zeroOffset = Long.reverse(-8266418130581342755L);
   private static long seedD = Long.reverse(-3602879701896396800L);
   private static long cipherKeySeed;
   /**
    * Holds Base64 ciphertexts written by initStrings(). decryptedStringCache holds the plaintext
    * for an index once a() has decrypted it, and null before that.
    */
   private static String[] encryptedStrings;
   private static String[] decryptedStringCache;
   private static int intSeedF;
   private static int emptyArrayLength;
   private static int siteKey;

   /**
    * Writes nothing to the buffer in either direction.
    */
   @Override
   public void write(ByteBuf buf, ProtocolDirection direction) {
   }

   // Prepares the DES cipher and fills the table of encrypted strings.
   private static void initStrings() {
      try {
         // cipherKeySeed gets its value here, not at declaration, so it is only set once the
         // static initializer has run initStrings().
         cipherKeySeed = -4923107776997891407L;
         long key = cipherKeySeed ^ 0xe1258a6fc7e1a525L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         // Splits the 64-bit key into 8 bytes, most significant first. Byte i is the key shifted
         // left by 8*i with its top 8 bits kept, so 0x0102030405060708 gives bytes 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         // Mode 2 is Cipher.DECRYPT_MODE. This cipher is a local variable and is not kept after
         // the method returns.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count at 1 the loop runs once, takes case 0 and stores slot 0 of the table.
         int count = 1;

         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  encryptedStrings[0] = TextDecoder.unmask("", (byte)4, 68);
                  break;
               case 1:
                  encryptedStrings[0] = SymbolDecoder.decipher("", (byte)4, 67);
                  break;
               case 2:
                  encryptedStrings[0] = ConstantDecoder.unmask("", (byte)4, 68);
                  break;
               case 4:
                  encryptedStrings[0] = PhraseDecoder.decode("", (byte)4, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow() lets checked exceptions from the cipher setup leave this method without being
         // wrapped or declared.
         throw rethrow(thrown);
      }
   }

   @Override
   public String toString() {
      // Passes siteKey as the index and the XOR of the two long fields as the seed to the linked
      // call site.
      return callSite(siteKey, zeroOffset ^ seedD);
   }

   @Override
   public PacketState state() {
      return PacketState.DEFAULT;
   }

   // Links the call site to the static method named "a".
   private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String key, MethodType type) {
      // The found handle is adapted with asType to the requested type, so the MutableCallSite's
      // target type equals that type, which linkSite() checks. Any lookup failure becomes a
      // RuntimeException whose message includes the key and the type.
      try {
         CallSite site = new MutableCallSite(
            lookup.findStatic(StringDecryptor6.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderH.decode("", (byte)89, 66), StringDecryptor6.class.getClassLoader())).asType(type)
         );
         return site;
      } catch (Exception e) {
         throw new RuntimeException(StringDecoderH.unmask("", (byte)89, 68) + key + LiteralDecoderNine.decode("", (byte)89, 66) + type.toString(), e);
      }
   }

   // Found by name from bootstrap(), so the name stays "a".
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key mixes the caller's seed with two fixed constants, so a different seed for the
      // same index gives a different key.
      long key = seed ^ 115L ^ 0xe1258a6fc7e1a525L;
      // Decryption runs only on the first request for an index; later calls return the cached
      // string. The check is not synchronized, so two threads may both decrypt an index and store
      // the same result.
      if (decryptedStringCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failure to obtain the cipher or key factory surfaces as an unchecked
            // RuntimeException.
            throw new RuntimeException(LiteralDecoderTwo.decipher("", (byte)64, 67));
         }

         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the table entry, decrypts it and reads the bytes as UTF-8. An index
         // beyond either array's length throws ArrayIndexOutOfBoundsException.
         decryptedStringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }

      return decryptedStringCache[index];
   }

   static {
      // Both arrays must exist before initStrings() writes into encryptedStrings, so that call
      // comes last in this block.
      siteKey = 0 >>> 7 | 0 << ~7 + 1;
      emptyArrayLength = 32768 >>> 143 | 32768 << ~143 + 1;
      intSeedF = Integer.reverse(-2147483648);
      decryptedStringCache = new String[emptyArrayLength];
      encryptedStrings = new String[intSeedF];
      initStrings();
   }

   /**
    * The unchecked cast lets any Throwable, checked or not, leave a method that declares none. The
    * RuntimeException return type lets call sites write "throw rethrow(x)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   private static String callSite(int index, long seed) {
      // Cell 0 holds the linked CallSite. On first use it is linked with the handle from
      // bootstrapHandle() and the type from siteType(). A LinkageError from linking is stored
      // instead, so later calls rethrow it without trying to link again.
      StringDecryptor6.Linkage linked = StringDecryptor6.Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = StringDecryptor6.Linkage.keep(
               0,
               StringDecryptor6.Linkage.linkSite(
                  bootstrapHandle(),
                  MethodHandles.lookup(),
                  "",
                  siteType()
               ),
               null
            );
         } catch (LinkageError error) {
            linked = StringDecryptor6.Linkage.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) to String shape, which the String cast and the
         // primitive arguments supply. Any Throwable from the target passes through unwrapped.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw StringDecryptor6.Linkage.passThrough(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 caches the handle of a static method of this class with bootstrapType(). Reflective
      // failures are turned into the matching LinkageError by failure() and cached, so every later
      // call throws that same error.
      StringDecryptor6.Linkage linked = StringDecryptor6.Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = StringDecryptor6.Linkage.keep(
               1,
               MethodHandles.lookup().findStatic(StringDecryptor6.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            linked = StringDecryptor6.Linkage.keep(1, null, StringDecryptor6.Linkage.failure(error));
         } catch (LinkageError error) {
            linked = StringDecryptor6.Linkage.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Shape (Lookup, String, MethodType) to Object, matching the parameters of bootstrap().
    */
   private static MethodType bootstrapType() {
      return MethodType.methodType(Object.class, new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, MethodType.class});
   }

   /**
    * Shape (int, long) to String, the shape of a() and of the call made in callSite().
    */
   private static MethodType siteType() {
      return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
   }

   /**
    * Each cell holds one Linkage carrying either a value or an error, and get() throws the error
    * when one is present.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<StringDecryptor6.Linkage> cells = new AtomicReferenceArray<>(2);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only while the cell is still null. When threads race, the first
       * stored Linkage wins, and every caller gets that one back rather than the one it built.
       */
      static StringDecryptor6.Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new StringDecryptor6.Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Requires the bootstrap result to be a CallSite whose target type equals arguments[2], the
       * requested type. Errors pass through unchanged, and other Throwables are wrapped in
       * BootstrapMethodError.
       */
      static Object linkSite(MethodHandle bootstrap, Object... arguments) {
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

      static Object linkConstant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Uses the cause directly if it is already a LinkageError. Otherwise it picks
       * IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception type and falls back
       * to IncompatibleClassChangeError. For example, a NoSuchMethodException becomes a
       * NoSuchMethodError with the same message.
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

            // Keeps the original cause, or the exception itself when it has no cause.
            error.initCause(thrown.getCause() == null ? (Throwable)thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Works like rethrow() and is used for Throwables raised by the call site's target.
       */
      static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
         throw (T)thrown;
      }
   }
}

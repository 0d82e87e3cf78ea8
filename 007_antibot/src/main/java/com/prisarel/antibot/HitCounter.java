/*
 * Keeps two thread-safe running totals, hits and misses, and on snapshot turns each into display
 * text: the total is read and zeroed in one atomic step, formatted by FileSizeFormatter, and
 * followed by a suffix string. The suffixes are stored as Base64 DES ciphertext and are decrypted
 * and cached per index on first use. Each suffix is fetched through a lazily linked method-handle
 * call site whose target is the static method a. CallSiteCache keeps the first linked site, or the
 * linkage error, per cell.
 */
package com.prisarel.antibot;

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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.LongBinaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

@Getter
public class HitCounter {
   /**
    * Long::sum, assigned last in the static block, is the accumulator for addHits and addMisses.
    */
   private static final LongBinaryOperator SUM;
   private final AtomicLong hits = new AtomicLong();
   private final AtomicLong misses = new AtomicLong();
   /**
    * Set in the static block: firstIndex is 0, selector 1 and keyMask -1, so snapshot asks for
    * suffix 0 for hits and 1 (1 & -1) for misses.
    */
   private static int firstIndex;
   private static long seed;
   private static long firstKey;
   private static int selector;
   private static int keyMask;
   private static long secondKey;
   private static int decryptedCount;
   private static int encryptedCount;
   /**
    * Both arrays have length 2: encryptedStrings holds Base64 text filled by initDecryptTable, and
    * decryptedStrings caches the plain text at the same index, staying null until it is first
    * decrypted.
    */
   private static String[] decryptedStrings;
   private static String[] encryptedStrings;
   private String hitsText;
   private String missesText;

   public void snapshot() {
      // getAndSet reads and zeroes in one atomic step, so a hit added concurrently lands in either
      // this snapshot or the next and is not lost.
      this.hitsText = FileSizeFormatter.formatSize(this.hits.getAndSet(0L)) + decryptFirst(firstIndex, firstKey);
      this.missesText = FileSizeFormatter.formatSize(this.misses.getAndSet(0L)) + decryptSecond(selector & keyMask, secondKey);
   }

   public void addMisses(long misses) {
      // Zero is skipped to avoid a needless atomic update; negative values are added as given.
      if (misses != 0L) {
         this.misses.getAndAccumulate(misses, SUM);
      }

   }

   public void addHits(long hits) {
      if (hits != 0L) {
         this.hits.accumulateAndGet(hits, SUM);
      }

   }

   // Looked up by the name "a" from bootstrapCallSite, so the name must stay.
   private static String a(int keyIndex, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key is the caller's seed XORed with two constants; once an index is cached, later
      // calls return the stored string without using the seed.
      long key = keySeed ^ 0x10L ^ 0xcd54c40e3c8cffb1L;
      if (decryptedStrings[keyIndex] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A cipher lookup failure becomes an unchecked exception, so the declared checked
            // exceptions come only from key building, init and decryption.
            throw new RuntimeException(StringArchive.decode("", (byte)21, 65));
         }

         // Packs the 64-bit key big-endian: byte 0 is bits 63..56, and for i = 1 shifting left 8
         // then right 56 yields bits 55..48, and so on.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64 is decoded before decryption, and the plain bytes are read as UTF-8.
         decryptedStrings[keyIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[keyIndex])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[keyIndex];
   }

   /**
    * Called from the static block after both arrays are allocated, since it writes into
    * encryptedStrings.
    */
   private static void initDecryptTable() {
      try {
         seed = 7370836590365294592L;
         long key = seed ^ 0xcd54c40e3c8cffb1L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)(key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte)(key << i * 8 >>> 56);
         }

         cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // count is 1, so the loop runs once and case 0 fills both encryptedStrings slots.
         int count = 1;
         for (int i = 0; i < count; i++) {
            switch (i) {
               case 0:
                  encryptedStrings[0] = StringStore.decode("", (byte)98, 65);
                  encryptedStrings[1] = StringPool.decode("", (byte)98, 69);
                  break;
               case 1:
                  encryptedStrings[0] = StringBank.decode("", (byte)98, 67);
                  encryptedStrings[1] = StringVault.decode("", (byte)98, 65);
                  break;
               case 2:
                  encryptedStrings[0] = StringLedger.decode("", (byte)98, 65);
                  break;
               case 4:
                  encryptedStrings[0] = StringSource.decodeEntry("", (byte)98, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets any failure leave the static initializer unchanged; there a non-Error
         // surfaces as ExceptionInInitializerError.
         throw rethrow(thrown);
      }
   }

   /**
    * Uses the standard (Lookup, String, MethodType) bootstrap shape: it finds a static method of
    * this class, adapts it with asType to the requested type, and wraps it in a MutableCallSite.
    * Any failure becomes a RuntimeException naming the requested name and type.
    */
   private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         MethodHandle handle = lookup.findStatic(HitCounter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringSource.decode("", (byte)49, 68), HitCounter.class.getClassLoader()));
         return new MutableCallSite(handle.asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringTable.decode("", (byte)49, 70) + name + StringStore.decode("", (byte)49, 65) + type.toString(), e);
      }
   }

   static {
      // Integer.reverse moves MIN_VALUE's top bit to bit 0, giving 1, and leaves -1 unchanged.
      firstIndex = 0 >>> 29 | 0 << ~29 + 1;
      selector = Integer.reverse(Integer.MIN_VALUE);
      keyMask = Integer.reverse(-1);
      firstKey = Long.reverse(577362737498051174L);
      secondKey = Long.reverse(577362737498051174L);
      // Java masks int shift counts to 5 bits: 1 >>> 255 is 1 >>> 31 = 0 and 1 << -255 is 1 << 1 =
      // 2, giving 2. For encryptedCount, 131072 >>> 16 = 2 and 131072 << 16 overflows to 0, giving
      // 2 as well.
      decryptedCount = (1 >>> 255 | 1 << -255) & ~0;
      encryptedCount = 131072 >>> 16 | 131072 << ~16 + 1;
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initDecryptTable();
      SUM = Long::sum;
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 holds decryptFirst's call site, cell 1 the bootstrap handle, and cell 2
    * decryptSecond's call site. Each entry holds either a value or the LinkageError that linking
    * produced.
    */
   private static final class CallSiteCache {
      static final AtomicReferenceArray<CallSiteCache> cells;
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet fills only an empty cell, so when threads race the first stored entry wins
       * and every caller receives that same entry.
       */
      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // A cached failure is rethrown as the same error object on every later use, so linking
            // is not retried.
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * arguments[2] must be the MethodType the caller expects. A result that is not a CallSite,
       * or whose target type differs, is rejected. Errors pass through unchanged, and any other
       * Throwable is wrapped in BootstrapMethodError.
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
       * Maps reflective failures to the matching linkage error, e.g. NoSuchMethodException to
       * NoSuchMethodError, falling back to IncompatibleClassChangeError. A LinkageError cause is
       * returned as is. Otherwise the new error's cause is the original cause, or the exception
       * itself when it has none.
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

            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }

      static {
         cells = new AtomicReferenceArray<>(3);
      }
   }


    /**
     * Return the metadata for a method handle call.
     */
    private static MethodType decryptType() {
        // The type (int, long) returning String matches a, and invokeExact in the decrypt methods
        // relies on that exact type.
        Class<?>[] params = new Class<?>[] {
            int.class,long.class,
        };
        return MethodType.methodType(String.class, params);
    }

    /**
     * Return the bootstrap method handle, resolving it once.
     */
    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle, or the failure to find it, so the lookup is attempted until
        // one result is stored.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache != null) {
            return (MethodHandle) cache.get();
        }
        try {
            // Looks up a static of this class with bootstrapType's signature; failure converts a
            // ReflectiveOperationException to a LinkageError before it is cached.
            return (MethodHandle) CallSiteCache.keep(1, MethodHandles.lookup().findStatic(HitCounter.class, "", bootstrapType()), null).get();
        } catch (ReflectiveOperationException e) {
            return (MethodHandle) CallSiteCache.keep(1, null, CallSiteCache.failure(e)).get();
        } catch (LinkageError e) {
            return (MethodHandle) CallSiteCache.keep(1, null, e).get();
        }
    }

    /**
     * Return the metadata for a bootstrap call.
     */
    private static MethodType bootstrapType() {
        // This shape matches bootstrapCallSite's parameters and Object return, and site calls it
        // with a lookup, name and type.
        Class<?>[] params = new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class,
        };
        return MethodType.methodType(Object.class, params);
    }

/**
 * snapshot calls this with index 0 and firstKey, and calls decryptSecond with index 1 and
 * secondKey.
 */
private static String decryptFirst(int index, long key) {
        // Links the call site on first use, then invokes its target.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact requires the call's static type to equal the target's exactly: an int
            // and a long argument and a String cast, as site already checked against decryptType.
            return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            // pass rethrows whatever the target threw, including checked cipher exceptions from a,
            // without wrapping.
            throw CallSiteCache.pass(e);
        }
    }
private static String decryptSecond(int index, long key) {
        // Links the call site on first use, then invokes its target.
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                // Uses cell 2, so this method links its own call site separate from
                // decryptFirst's.
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }
}

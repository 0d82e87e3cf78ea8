/*
 * Provides Base64 helpers for bytes and strings, plus a slot table of encrypted strings that are
 * decrypted on demand and cached. The static initializer computes seed and mask values, sizes the
 * decoded and encoded arrays, and then calls initStrings to fill encoded. After that, a() decrypts
 * one slot with a key derived from its long argument. When the Base64 helpers fail, they build
 * their exception messages through the messageSite methods. Each of these links a call site once
 * through bootstrapHandle, keeps it or its linkage error in the shared CallSiteCache cells, and
 * invokes its target with an int and a long.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class StringCodec {
   static int nullFlag = Integer.reverse(0);
   static int flagH = Integer.reverse(1073741824);
   /**
    * Plaintext cache indexed by slot id; a null entry means that slot has not been decrypted yet.
    */
   static String[] decoded;
   /**
    * Base64 text of each slot's ciphertext, filled by initStrings.
    */
   static String[] encoded;
   /**
    * Set in initStrings and XORed with a fixed constant to form that method's key.
    */
   static long desKeySeed;
   static int flagE = Integer.reverse(-2147483648);
   /**
    * The seed fields are passed, some XORed in pairs, as the long argument of the messageSite
    * calls.
    */
   static long seedB;
   static long seedD;
   static int maskK;
   static int maskF;
   static int maskL;
   static long seedG;
   static long seedI;
   static long seedJ;
   static long seedM;
   static int tableSize;
   static int cacheSize;

   // Looked up by its name "a" from bootstrap(); decrypts and caches the string in slot id.
   private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The working key is the argument XORed with two fixed constants, and all 64 of its bits
      // become the eight key bytes.
      long masked = key ^ 0x35L ^ 0x398692c60d14279fL;
      // Decryption happens only on the first request for an id; later calls return the cached
      // string, and the key passed then is not used.
      if (decoded[id] == null) {
         Cipher des;
         SecretKeyFactory keyFactory;
         try {
            // A new cipher and key factory are built on each cache miss, and a failure to obtain
            // either becomes a RuntimeException.
            des = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(Decoder12.D("", (byte) 91, 68));
         }

         // Key bytes are the masked key, most significant byte first
         byte[] keyBytes = new byte[8];
         // Key bytes are filled from the top byte down, so for a masked value of
         // 0x0102030405060708 the array becomes 1, 2, 3, 4, 5, 6, 7, 8.
         keyBytes[0] = (byte) ((int) (masked >>> 56));

         for (int i = 1; i < 8; i++) {
            // Shifting left by 8*i drops the higher bytes and the unsigned shift right by 56 keeps
            // byte i: for i = 1, 0x0102030405060708 becomes 0x0203040506070800, then 0x02.
            keyBytes[i] = (byte) ((int) (masked << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a fixed array of eight zero bytes.
         des.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The id must be a valid index in both arrays, which are sized separately. The slot text
         // is Base64-decoded, decrypted, and read as UTF-8.
         decoded[id] = new String(des.doFinal(Base64.getDecoder().decode(encoded[id])), StandardCharsets.UTF_8);
      }

      return decoded[id];
   }

   public static byte[] base64Decode(byte[] value) {
      try {
         return Base64.getDecoder().decode(value);
      } catch (Exception e) {
         // Any decoder failure is wrapped with the original kept as cause, including illegal
         // characters and the NullPointerException that Base64 raises for null input.
         throw new RuntimeException(messageSite0(flagE & maskF, seedG), e);
      }
   }

   public static String base64Encode(byte[] value) {
      if (value == null) {
         // Null is rejected before encoding. Base64 output is ASCII, so building the String with
         // the default charset, e.g. bytes 0x66 0x6F giving "Zm8=", depends on that charset
         // mapping ASCII directly.
         throw new IllegalArgumentException(messageSite1(maskK & maskL, seedM));
      } else {
         return new String(Base64.getEncoder().encode(value));
      }
   }

   // Binds a call site to the static method of this class named "a"
   static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // The descriptor is resolved with this class's loader, and asType adapts the found handle
         // to the requested type. Any lookup or adaptation failure is rethrown with the name and
         // type in the message.
         return new MutableCallSite(lookup.findStatic(StringCodec.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoderH.B("", (byte) 14, 66), StringCodec.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoder10.A("", (byte) 14, 65) + name + ExceptionStrings.C("", (byte) 14, 67) + type.toString(), e);
      }
   }

   public static String encodeString(String value) {
      if (value == null) {
         throw new IllegalArgumentException(messageSite2(flagH, seedI ^ seedJ));
      } else {
         // Encodes the UTF-8 bytes, so "é" (0xC3 0xA9) becomes "w6k=".
         return base64Encode(value.getBytes(StandardCharsets.UTF_8));
      }
   }

   public static String decodeString(String value) {
      if (value == null) {
         throw new IllegalArgumentException(messageSite3(nullFlag, seedB ^ seedD));
      } else {
         // The decoded bytes are turned into a String with the platform default charset, whereas
         // encodeString encodes with UTF-8.
         return new String(base64Decode(value.getBytes(StandardCharsets.UTF_8)));
      }
   }

   /**
    * Called from the static initializer after both arrays exist. Any throwable, checked crypto
    * exceptions included, leaves through rethrow unwrapped and aborts class initialization.
    */
   static void initStrings() {
      try {
         desKeySeed = -4724229926342391958L;
         // Derives the key the same way as a(), with the same fixed mask.
         long k = desKeySeed ^ 0x398692c60d14279fL;
         Cipher des = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (k >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) ((int) (k << i * 8 >>> 56));
         }

         des.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int kf = 1;

         for (int i = 0; i < kf; i++) {
            switch (i) {
               case 0:
                  // Writes slots 0 to 3, so encoded must hold at least four entries.
                  encoded[0] = CipherStrings.B("", (byte) 77, 66);
                  encoded[1] = CodeDecoder.A("", (byte) 77, 65);
                  encoded[2] = Decryptor.C("", (byte) 77, 67);
                  encoded[3] = ErrorStrings.F("", (byte) 77, 70);
                  break;
               case 1:
                  encoded[0] = Decoder4.E("", (byte) 77, 69);
                  encoded[1] = CodeDecoder.A("", (byte) 77, 65);
                  encoded[2] = CodeDecoder.E("", (byte) 77, 69);
                  encoded[3] = Decoder15.D("", (byte) 77, 68);
                  break;
               case 2:
                  encoded[0] = Decoder14.C("", (byte) 77, 67);
                  break;
               default:
                  break;
               case 4:
                  encoded[0] = DecryptorA.B("", (byte) 77, 66);
            }
         }
      } catch (Throwable thrown) {
         throw rethrow(thrown);
      }
   }

   static {
      // Runs at class load in a fixed order: seeds and masks, then array sizes, then initStrings.
      // Moving initStrings before the allocations would make its writes to encoded throw
      // NullPointerException.
      seedB = Long.reverse(6260540999745146493L);
      seedD = Long.reverse(-6052837899185946624L);
      // Each x >>> n | x << -n pair is an int rotation by n mod 32, and & ~0 leaves the value
      // unchanged.
      maskF = -1 >>> 49 | -1 << ~49 + 1;
      seedG = Long.reverse(-368757651744223619L);
      seedI = Long.reverse(6260540999745146493L);
      seedJ = Long.reverse(-6052837899185946624L);
      maskK = (12288 >>> 204 | 12288 << -204) & ~0;
      maskL = (-1 >>> 65 | -1 << ~65 + 1) & ~0;
      seedM = Long.reverse(-368757651744223619L);
      tableSize = Integer.reverse(536870912);
      cacheSize = (2097152 >>> 147 | 2097152 << -147) & ~0;
      // decoded and encoded get separate sizes, while a() indexes both with the same id.
      decoded = new String[cacheSize];
      encoded = new String[tableSize];
      initStrings();
   }

   // Throws a checked exception without declaring it
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      // The cast to T is erased, so the original throwable propagates as is; callers write "throw
      // rethrow(x)" only to satisfy flow analysis.
      throw (T) thrown;
   }

   /**
    * The first call links slot 0 by invoking the bootstrap handle with a fresh lookup and the
    * (int, long) to String type. The resulting call site, or the LinkageError from linking, is
    * stored, so later calls reuse it and a failed link rethrows the same error each time.
    */
   private static String messageSite0(int flags, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs exactly the static types int and long and a String result, so the
         // cast and the parameter types must stay as written.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(flags, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 caches the bootstrap handle shared by every messageSite method.
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringCodec.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are mapped to the matching LinkageError, which is stored so that
            // every later caller sees it.
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Must match the invokeExact signature in the messageSite methods, because CallSiteCache.site
    * compares the linked target's type with it.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same as messageSite0 but uses slot 2; the messageSite methods and bootstrapHandle each need a
    * distinct index among the five cells.
    */
   private static String messageSite1(int flags, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(flags, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same linking pattern, in slot 3.
    */
   private static String messageSite2(int flags, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(flags, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Same linking pattern, in slot 4.
    */
   private static String messageSite3(int flags, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(flags, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   // Holds, per slot, the linked value or the error raised while linking it
   private static final class CallSiteCache {
      /**
       * Slots 0 and 2 to 4 hold call sites, and slot 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteCache keep(int index, Object value, LinkageError error) {
         // compareAndSet lets only the first writer store an entry; a racing thread reads back the
         // winner's entry, so every thread sees one outcome per slot.
         cells.compareAndSet(index, null, new CallSiteCache(value, error));
         return cells.get(index);
      }

      Object get() {
         // A stored error is rethrown on every call, so a slot whose linking failed is never
         // retried.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      static Object site(MethodHandle handle, Object... args) {
         try {
            // args[2] is the requested MethodType. A result that is not a CallSite, or whose
            // target type differs, raises an exception that the catch below wraps in
            // BootstrapMethodError, while Errors pass through unchanged.
            Object site = handle.invokeWithArguments(args);
            if (!(site instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
               throw new WrongMethodTypeException();
            } else {
               return site;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static Object constant(MethodHandle handle, Object... args) {
         try {
            // The handle must take at least two parameters, the first a Lookup. Its result is
            // passed through an identity handle for the class in args[2], which casts it, so a
            // mismatch surfaces as a wrapped BootstrapMethodError.
            if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException exception) {
         // A LinkageError cause is returned as is. Otherwise the exception type chooses the error:
         // IllegalAccessError, NoSuchMethodError or NoSuchFieldError, with
         // IncompatibleClassChangeError as the fallback.
         if (exception.getCause() instanceof LinkageError) {
            return (LinkageError) exception.getCause();
         } else {
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
               error = new IllegalAccessError(exception.getMessage());
            }

            if (exception instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(exception.getMessage());
            }

            if (exception instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(exception.getMessage());
            }

            // The cause becomes the exception's own cause when it has one, otherwise the exception
            // itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         // Like rethrow, the erased cast lets any throwable escape undeclared.
         throw (T) throwable;
      }
   }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decrypt(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unmask(String text, int key, int mode) {
        return text;
    }
}

/*
 * Dumps a gzip-compressed NBT file, named by the first argument, as SNBT text on standard output.
 * With no arguments it prints two messages to standard error instead. Those messages come from a
 * DES-decrypted string table. The Base64 ciphertexts are placed in encodedStrings during class
 * initialization. They are decrypted on first use by a(int, long) and cached in decodedCache. Each
 * of the two print calls reaches a(int, long) through a method-handle call site that is linked
 * lazily. Linkage keeps the first link result, or the failure, for each slot in a shared atomic
 * array.
 */
package com.prisarel.antibot.captcha.nbt;

import com.prisarel.antibot.StringDecoder08;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder05;
import com.prisarel.antibot.Descriptor;
import com.prisarel.antibot.MessageCodec;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoder06;
import com.prisarel.antibot.LogCodec;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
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
import java.util.zip.GZIPInputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DumpNBT {
   /**
    * Plain text for each index. A null entry means a(int, long) has not decrypted it yet.
    */
   private static String[] decodedCache;
   /**
    * Base64 ciphertext for each index, written once during class initialization.
    */
   private static String[] encodedStrings;
   private static long seed = Long.reverse(5380143519935875856L);
   private static int zero = (0 >>> 84 | 0 << -84) & ~0;
   private static int mask = Integer.reverse(0);
   private static long key = Long.reverse(5380143519935875856L);
   private static int bufferSize = 8388608 >>> 118 | 8388608 << ~118 + 1;
   private static int cacheSize = 8192 >>> 76 | 8192 << ~76 + 1 & ~0;
   /**
    * Set by decodeStrings before it derives its key.
    */
   private static long keyBits;
   private static int flagMask = -1 >>> 203 | -1 << 203;
   private static int flagValue = Integer.reverse(Integer.MIN_VALUE);

   /**
    * The nested try/finally blocks close the streams innermost first. A close failure is added as
    * a suppressed exception when a primary exception is already in flight, so it never hides that
    * exception. This is the same behaviour as try-with-resources.
    */
   public static void main(String[] args) throws IOException {
      if (args.length > 0) {
         // Any shift of 0 is still 0, so zero selects the first argument as the file path.
         FileInputStream fileInputStream = new FileInputStream(args[zero]);
         Throwable throwable = null;

         try {
            // A file that is not gzip-compressed fails here with an IOException before any NBT is
            // read.
            GZIPInputStream gzipInputStream = new GZIPInputStream(fileInputStream);
            Throwable throwable1 = null;

            try {
               DataInputStream dataInputStream = new DataInputStream(gzipInputStream);
               Throwable throwable2 = null;

               try {
                  // Only the single tag returned here is converted and printed.
                  NbtTag2 root = NamedTag.readTag(dataInputStream);
                  System.out.println(root.toSnbt());
               } catch (Throwable thrown) {
                  throwable2 = thrown;
                  // The exception is recorded before being rethrown so the finally block can
                  // attach close errors to it.
                  throw thrown;
               } finally {
                  if (dataInputStream != null) {
                     if (throwable2 != null) {
                        try {
                           dataInputStream.close();
                        } catch (Throwable closeError) {
                           throwable2.addSuppressed(closeError);
                        }
                     } else {
                        dataInputStream.close();
                     }
                  }

               }
            } catch (Throwable thrown) {
               throwable1 = thrown;
               throw thrown;
            } finally {
               if (gzipInputStream != null) {
                  if (throwable1 != null) {
                     try {
                        gzipInputStream.close();
                     } catch (Throwable closeError) {
                        throwable1.addSuppressed(closeError);
                     }
                  } else {
                     gzipInputStream.close();
                  }
               }

            }
         } catch (Throwable thrown) {
            throwable = thrown;
            throw thrown;
         } finally {
            if (fileInputStream != null) {
               if (throwable != null) {
                  try {
                     fileInputStream.close();
                  } catch (Throwable closeError) {
                     throwable.addSuppressed(closeError);
                  }
               } else {
                  fileInputStream.close();
               }
            }

         }
      } else {
         // The first argument of each call picks an index in the string table and the second is
         // the key seed passed through to a(int, long).
         System.err.println(decryptSiteA(mask, key));
         System.err.println(decryptSiteB(flagValue & flagMask, seed));
      }

   }

   // Fills the table of encoded strings that a(int, long) decrypts on demand.
   private static void decodeStrings() {
      try {
         keyBits = 636034823646369087L;
         // The same XOR constant appears in a(int, long), so the two key derivations must change
         // together.
         long keyValue = keyBits ^ 0x6f3290db5daae096L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Packs the 64-bit value into 8 bytes, most significant first: byte i is the value
         // shifted left by i*8 and then right by 56. For example, 0x0102030405060708 gives the
         // bytes 01 02 03 04 05 06 07 08.
         keyBytes[0] = (byte) (keyValue >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int count = 1;
         for (int index = 0; index < count; index++) {
            switch (index) {
               case 0:
                  encodedStrings[0] = MessageCodec.decode("", (byte) 43, 69);
                  encodedStrings[1] = StringDecoder1.decode("", (byte) 43, 69);
                  break;
               case 1:
                  encodedStrings[0] = Descriptor.decode("", (byte) 43, 70);
                  encodedStrings[1] = LogCodec.decode("", (byte) 43, 69);
                  break;
               case 2:
                  encodedStrings[0] = StringDecoder05.decode("", (byte) 43, 69);
                  break;
               case 4:
                  encodedStrings[0] = StringDecoder10.decode("", (byte) 43, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure here happens inside the static initializer, so the class fails to
         // initialize and later uses of it fail too.
         throw rethrow(thrown);
      }
   }

   // Bootstrap for the decryption call sites; binds them to a(int, long).
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(lookup.findStatic(DumpNBT.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(StringDecoder08.decode("", (byte) 33, 68),
                     DumpNBT.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(StringDecoder06.decode("", (byte) 33, 69) + name
               + Descriptor.decodeAlternate("", (byte) 33, 65) + type.toString(), e);
      }
   }

   // Decrypts and caches the string at the given index.
   private static String a(int index, long keySeed) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key depends on the seed each caller passes, so the same index read with a different
      // seed yields a different key.
      long keyValue = keySeed ^ 0x6dL ^ 0x6f3290db5daae096L;
      // Decryption runs only on a cache miss; later calls for the same index return the stored
      // string.
      if (decodedCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder8.decode("", (byte) 79, 65));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (keyValue >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The Base64 text is decoded to bytes, decrypted, and the result is read as UTF-8.
         decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
               StandardCharsets.UTF_8);
      }
      return decodedCache[index];
   }

   /**
    * Called inside an unchecked context, T is inferred as RuntimeException, which lets a checked
    * Throwable be thrown unchanged without a throws clause. It never returns normally; the
    * RuntimeException return type only allows callers to write "throw rethrow(e)".
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * The first call links slot 0: it calls the bootstrap handle with a lookup, an empty name and
    * the (int, long) to String type, then stores the call site or the LinkageError. Later calls
    * reuse the stored result.
    */
   private static String decryptSiteA(int index, long keySeed) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact requires the call's static types to be exactly (int, long) returning
         // String. The asType in bootstrap and the type check in Linkage.site guarantee this.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keySeed);
      } catch (Throwable thrown) {
         // Exceptions from a(int, long), checked ones included, reach the caller unwrapped.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Slot 1 holds the handle to the bootstrap method. A reflective failure is converted into the
    * matching LinkageError, so every later call rethrows that same error instead of retrying the
    * lookup.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(DumpNBT.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Identical to decryptSiteA but uses slot 2, so the two sites are linked, cached and
    * retargetable independently.
    */
   private static String decryptSiteB(int index, long keySeed) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keySeed);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   static {
      // Static fields are initialized in textual order, so cacheSize and bufferSize are already
      // set here. Both arrays must exist before decodeStrings writes into encodedStrings.
      decodedCache = new String[cacheSize];
      encodedStrings = new String[bufferSize];
      decodeStrings();
   }

   /**
    * Immutable holder for either a linked value or the LinkageError from linking. The cells slots
    * are 0 for decryptSiteA, 1 for the bootstrap handle and 2 for decryptSiteB.
    */
   private static final class Linkage {
      static final AtomicReferenceArray<Linkage> cells;
      final Object value;
      final LinkageError error;

      static {
         cells = new AtomicReferenceArray(3);
      }

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int slot, Object value, LinkageError error) {
         // The compareAndSet from null means the first stored result wins. If two threads link
         // slot 0 at the same time, both build call sites, but only the first is kept and both
         // threads use that one.
         cells.compareAndSet(slot, null, new Linkage(value, error));
         return cells.get(slot);
      }

      Object get() {
         // A cached failure is thrown again on every use rather than triggering a new link
         // attempt.
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Follows the invokedynamic linkage rules. The result must be a CallSite whose target type
       * equals the requested type in arguments[2]. Errors pass through unchanged and any other
       * throwable becomes a BootstrapMethodError.
       */
      static Object site(MethodHandle boot, Object... arguments) {
         try {
            Object out = boot.invokeWithArguments(arguments);
            if (!(out instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)out).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return out;
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Accepts only a bootstrap handle with at least two parameters whose first is a Lookup. The
       * bootstrap result is passed through an identity handle of the requested class in
       * arguments[2], which checks or converts it to that type.
       */
      static Object constant(MethodHandle boot, Object... arguments) {
         try {
            if (boot.type().parameterCount() >= 2 && boot.type().parameterType(0) == MethodHandles.Lookup.class) {
               Object out = boot.invokeWithArguments(arguments);
               return MethodHandles.identity((Class<?>) arguments[2]).invoke(out);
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
       * A LinkageError cause is returned as is. Otherwise the error defaults to
       * IncompatibleClassChangeError and is narrowed by exception type, with the original cause,
       * or the exception itself, as its cause. For example, a NoSuchMethodException without a
       * cause becomes a NoSuchMethodError caused by that exception.
       */
      static LinkageError failure(ReflectiveOperationException error) {
         if (error.getCause() instanceof LinkageError) {
            return (LinkageError)error.getCause();
         } else {
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
               out = new IllegalAccessError(error.getMessage());
            }

            if (error instanceof NoSuchMethodException) {
               out = new NoSuchMethodError(error.getMessage());
            }

            if (error instanceof NoSuchFieldException) {
               out = new NoSuchFieldError(error.getMessage());
            }

            ((LinkageError)out).initCause(error.getCause() == null ? error : error.getCause());
            return (LinkageError)out;
         }
      }

      /**
       * Uses the same generic trick as rethrow to throw any Throwable without wrapping it.
       */
      static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
         throw (T) t;
      }
   }
}

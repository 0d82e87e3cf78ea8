/*
 * Wraps a string; toString places it between two fixed strings that are decrypted on first use and
 * cached. The static block fills encoded with Base64 text through initialize. a(int, long) turns a
 * 64-bit key into a DES key, decrypts the entry with that index and stores the text in cache.
 * invokeDecryptA and invokeDecryptB link a call site through the bootstrap method c once, keep it
 * in CallSiteLinker's shared cells, and invoke its target with an index and key. The static block
 * must finish before any toString, since it creates both arrays.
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

public class ProtectedValue implements NameProvider {
   /**
    * Key parts for the two decryptions: toString passes seedMask ^ secretMask for entry 0 and salt
    * for entry 1.
    */
   static long secretMask;
   static int offsetA;
   static String[] cache;
   static String[] encoded;
   static int cacheSize;
   static long seed;
   static int encodedSize;
   static long salt;
   static int maskB;
   /**
    * The wrapped text, returned by getName and placed between the decrypted prefix and suffix by
    * toString.
    */
   final String value;
   static long seedMask;
   /**
    * Integer.reverse(0) is 0, so toString's prefix comes from entry 0.
    */
   static int index = Integer.reverse(0);


   ProtectedValue(String value) {
      this.value = value;
   }

   static {
      seedMask = Long.reverse(-350046835368290359L);
      secretMask = Long.reverse(4035225266123964416L);
      // The two shifts rotate 32 right by 133 mod 32 = 5 bits: 32 >>> 5 is 1 and 32 << 27
      // overflows to 0, so offsetA is 1.
      offsetA = 32 >>> 133 | 32 << ~133 + 1;
      // Reversing all 32 one bits gives -1, so offsetA & maskB stays 1.
      maskB = Integer.reverse(-1);
      salt = Long.reverse(-4385272101492254775L);
      // 1073741824 is 2^30; reversing moves that bit to position 1, so cacheSize is 2.
      cacheSize = Integer.reverse(1073741824);
      // Same rotation as offsetA, by 83 mod 32 = 19 bits: 2^20 >>> 19 is 2 and 2^20 << 13
      // overflows to 0, so encodedSize is 2.
      encodedSize = 1048576 >>> 83 | 1048576 << ~83 + 1;
      // Both arrays must exist before initialize writes encoded[0] and encoded[1]; cache starts
      // all null, which a reads as not yet decrypted.
      cache = new String[cacheSize];
      encoded = new String[encodedSize];
      initialize();
   }

   // Bootstrap method: links each call site to a(int, long).
   static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
      Class<?> ownerClass = ProtectedValue.class;
      try {
         // asType adapts the found static method to the requested type, so CallSiteLinker.site's
         // check that the target type equals that type passes.
         return new MutableCallSite(caller.findStatic(
         ownerClass, new String(new byte[] {97}, StandardCharsets.UTF_8),
         MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u050b\u052d\u052f\u050f\u0533\u0552\u054a\u0560\u054c\u051b\u0559\u054f\u055d\u0557\u0520\u0545\u0567\u0566\u055e\u0564\u055e\u0533",
                                               (byte) 39, 69), ownerClass.getClassLoader()
         )).asType(type));
      } catch (Exception exception) {
         // Any lookup or type failure becomes a RuntimeException whose message ends with the
         // requested name and type; name is used nowhere else in c.
         throw new RuntimeException(ErrorMessageDecoder.decode("\u0130\u013d\u013c\u00ff\u013f\u013b\u0136\u013f\u014a\u0139\u0106\u0139\u0147\u014e\u0144\u013e\u014c\u0152\u010e\u0492\u0497\u0497\u04a4\u049b\u0488\u04a5\u04a2\u04ab\u049a\u04a6\u0125"
                                    , (byte) 39, 66) + name + MessagePartDecoder.decode("\u0107", (byte) 39, 65) + type.toString(), exception);
      }
   }

   static void initialize() {
      try {
         seed = -7788420575931259681L;
         long seedKey = seed ^ 0xE454C249A7740247L;
         Cipher cipher = Cipher.getInstance(new String(new byte[] {
            (byte)43 + 25, (byte)36 + 33, (byte)55 + 28, (byte)47, (byte)67, (byte)6 + 60, (byte)24 + 43, (byte)9 + 38, (byte)51 + 29, (byte)7 + 68, (byte)9 + 58, (byte)47
            + 36, (byte)4 + 49, (byte)35 + 45, (byte)76 + 21, (byte)29 + 71, (byte)75 + 25, (byte)28 + 77, (byte)98 + 12, (byte)37 + 66
         }, StandardCharsets.UTF_8));
         SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {(byte)51 + 17, 69, 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         int pos = 0;
         byte shift = 56;
         keyBytes[pos] = (byte)((int)(seedKey >>> shift));

         for(int j = 1; j < 8; ++j) {
            keyBytes[j] = (byte)((int)(seedKey << j * 8 >>> 56));
         }
         cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With mod fixed at 1 the loop runs once, for i = 0, and fills both slots of encoded.
         int mod = 1;

         for(int i = 0; i < mod; ++i) {
            switch(i) {
               case 0:
                 encoded[0] = PayloadDecoder.decode("\u054c\u0547\u053d\u053f\u0548\u0537\u054c\u0555\u0516\u0557\u0551\u0555\u054e\u0558\u0561\u0555\u052d\u0558\u0564\u0535\u0561\u0537\u0539\u0549\u0566\u054d\u0558\u0563\u055d\u052d\u0570\u0532\u052e\u0567\u054b\u0545\u0544\u054f\u0574\u0567\u056b\u055c\u055d\u0542",
                    (byte) 30, 70);
                 encoded[1] = PayloadPartDecoder.decode("\u012a\u012c\u0136\u012a\u0128\u0116\u010a\u010b\u0111\u012c\u011e\u0103",
                    (byte) 30, 65);
                 break;
               case 1:
                 encoded[0] = EncodedStringDecoder.decode("\u054c\u0547\u053d\u053f\u0548\u0537\u054c\u0555\u0516\u0557\u0551\u0555\u054e\u0558\u0561\u0555\u052d\u0558\u0564\u0535\u0561\u0537\u0539\u0549\u0566\u054d\u0558\u0563\u055d\u052d\u0570\u0532\u052c\u054c\u0572\u056d\u054e\u056e\u0566\u0565\u0574\u055d\u056f\u0542",
                    (byte) 30, 69);
                 encoded[1] = EncodedPartDecoder.decode("\u0120\u0120\u0136\u0133\u0120\u0125\u011a\u010f\u0134\u0112\u0112\u0103",
                    (byte) 30, 66);
                 break;
               case 2:
                 encoded[0] = CipherTextDecoder.decode("\u051c\u0532\u0547\u0535\u0528\u054f\u050b\u0511\u0549\u0552\u0538\u0530\u0533\u0516\u0521\u052a\u0520\u052f\u055c\u0523\u0563\u0546\u0546\u0565\u0535\u053a\u0541\u0562\u052b\u056b\u056c\u055d",
                    (byte) 30, 70);
                 break;
               case 3:
               default:
                  break;
               case 4:
                 encoded[0] = EncodedStringDecoder.decodeAlternate("\u012d\u0126\u0105\u010b\u0121\u0101\u010a\u00f3\u0137\u0139\u012e\u0135\u00ff\u0138\u010b\u0133\u0102\u0145\u00ff\u011d\u0142\u0138\u0101\u0121\u0146\u0129\u012e\u0142\u0148\u0143\u012a\u0154",
                    (byte) 30, 66);
            }
         }
      } catch (Throwable e) {
         // rethrow throws e itself, unwrapped; leaving the static block, anything but an Error
         // then surfaces as ExceptionInInitializerError.
         throw rethrow(e);
      }
   }

   /**
    * Returns the plain wrapped text, without the decrypted prefix and suffix that toString adds.
    */
   @Override
   public String getName() {
      return value;
   }

   // Decrypts the entry at the given index once and caches the result.
   private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with 28 and a fixed constant, so a given key always yields the
      // same DES key.
      long usedKey = key ^ 28L ^ 0xE454C249A7740247L;
      // Once cache[id] is set, later calls return it without decrypting; id must be 0 or 1, since
      // both arrays have length 2.
      if (cache[id] == null) {
         Cipher cipher;
         SecretKeyFactory secretKeyFactory;
         try {
            cipher = Cipher.getInstance(
            new String(new byte[] { 
               (byte)67 + 1, (byte)60 + 9, (byte)35 + 48, (byte)30 + 17, (byte)26 + 41, (byte)50 + 16, (byte)65 + 2, (byte)34 + 13, (byte)57
               + 23, (byte)23 + 52, (byte)41 + 26, (byte)23 + (byte)60, (byte)38 + 15, 80, (byte)92 + 5, (byte)27 + 73, (byte)84 + 16, (byte)27
               + (byte)78, 110, (byte)48 + 55
            },
                       StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, (byte)26 + 43, 83 }, StandardCharsets.UTF_8));
         } catch (Exception exception) {
            // Failure to get the cipher or key factory becomes an unchecked exception with a fixed
            // message.
            throw new RuntimeException(SetupErrorDecoder.decode("\u050b\u0518\u0517\u04da\u051a\u0516\u0511\u051a\u0525\u0514\u04e1\u0514\u0522\u0529\u051f\u0519\u0527\u052d\u04e9\u086d\u0872\u0872\u087f\u0876\u0863\u0880\u087d\u0886\u0875\u0881", (byte)81, 68));
         }
         byte[] keyBytes = new byte[8];
         int pos = 0;
         byte shift = 56;
         // keyBytes holds usedKey big-endian: byte 0 is the top 8 bits, and shifting left by i*8
         // then right by 56 keeps the i-th byte from the top. For usedKey 0x0102030405060708 the
         // bytes are 01 through 08.
         keyBytes[pos] = (byte)((int)(usedKey >>> shift));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(usedKey << i * 8 >>> 56));
         }
         // The IV is eight zero bytes, so key and IV must both match whatever produced the
         // ciphertext in encoded.
         cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded, decrypted and read as UTF-8; malformed Base64 throws
         // IllegalArgumentException.
         cache[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[id])), StandardCharsets.UTF_8);
      }
      return cache[id];
   }

   /**
    * The prefix is entry 0 decrypted with seedMask ^ secretMask, the suffix entry 1 with salt,
    * since offsetA & maskB is 1 & -1 = 1. For value "x" the result is prefix + "x" + suffix.
    */
   @Override
   public String toString() {
      return invokeDecryptA(index, seedMask ^ secretMask) + this.value + invokeDecryptB(offsetA & maskB, salt);
   }

   /**
    * The cast to T is erased, so any Throwable, checked or not, is thrown unwrapped; the
    * RuntimeException return type lets callers write throw rethrow(e).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String invokeDecryptA(int id, long key) {
      // Cell 0 holds the prefix call site; a LinkageError is stored too, so later calls rethrow it
      // instead of linking again.
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long)String shape, hence the String cast and
         // primitive arguments; any other shape throws WrongMethodTypeException.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         // pass rethrows whatever the target threw, including checked decryption exceptions,
         // without wrapping.
         throw CallSiteLinker.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the handle to c shared by both call sites; a failed lookup is stored and
      // rethrown by get on every call.
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ProtectedValue.class, "c", bootstrapType()), null);
         } catch (ReflectiveOperationException exception) {
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(exception));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      // Must match c's (Lookup, String, MethodType)Object signature, or findStatic fails and cell
      // 1 keeps a NoSuchMethodError.
      Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType decryptType() {
      Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String invokeDecryptB(int id, long key) {
      // Same as invokeDecryptA, but cell 2 holds the suffix call site.
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(id, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Holds a linked value or the LinkageError from linking it; get returns the value or rethrows
    * the error.
    */
   private static final class CallSiteLinker {
      /**
       * Cell 0 is the prefix call site, cell 1 the bootstrap handle, cell 2 the suffix call site.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray(3);
      final Object value;
      final LinkageError error;

      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         // compareAndSet fills only an empty cell, so when threads race the first stored result
         // wins and the re-read hands every caller that one.
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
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
            // arguments are (lookup, name, type): a result that is not a CallSite, or whose target
            // type differs from arguments[2], ends as a BootstrapMethodError.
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
               return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // A LinkageError cause is returned as is; otherwise the exception type picks the error,
         // with IncompatibleClassChangeError as default, so NoSuchMethodException becomes
         // NoSuchMethodError.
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

            // The cause is the original cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrow, used for failures of the invoked target.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

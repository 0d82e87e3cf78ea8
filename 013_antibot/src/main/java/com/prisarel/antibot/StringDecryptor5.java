/*
 * Supplies random numbers and random strings, and turns stored Base64 ciphertext into text with a
 * DES cipher keyed from a long. At class load the static block sets the numeric fields, allocates
 * both string arrays, fills encryptedStrings and only then creates the two generators. a decrypts
 * one slot and caches it in decryptedStrings. randomBetween gets its error messages through
 * decryptMessage, decryptMessage1 and decryptMessage2. Each of them links a MutableCallSite once
 * through bootstrapHandle, keeps that site or its linkage error in its own CallSiteCache cell, and
 * invokes the site's target with an int and a long.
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
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringDecryptor5 {
   /**
    * Indexed like encryptedStrings; a null slot means a has not yet decrypted that index.
    */
   private static String[] decryptedStrings;
   private static final Random random;
   private static final SecureRandom secureRandom;
   /**
    * It has an initializer, so it is set before the static block runs initStrings, which reads it.
    */
   private static long desKey = 2597010445692431116L;
   private static long keyMask;
   private static long keyHigh;
   private static int limitCode;
   /**
    * Rotating -1 by any count gives -1 again, and & ~0 changes nothing, so every bit is set and
    * masking with this value leaves an int unchanged.
    */
   private static int allBits = (-1 >>> 65 | -1 << -65) & ~0;
   private static long keyLow;
   private static long keyBound;
   private static int decryptedCount;
   private static int startIndex;
   private static int boundCode;
   private static int zeroValue = Integer.reverse(0);
   private static int zeroBound = Integer.reverse(0);
   private static long siteSeed = Long.reverse(7410566146538491940L);
   private static int encryptedCount;
   private static String[] encryptedStrings;

   /**
    * Picks each of length characters uniformly from pattern with secureRandom. startIndex is 0, so
    * a length of 0 or less gives an empty string, while an empty pattern with a positive length
    * makes nextInt(0) throw IllegalArgumentException.
    */
   public static String randomString(char[] pattern, int length) {
      StringBuilder builder = new StringBuilder();
      int index = startIndex;

      while(index < length) {
         builder.append(pattern[secureRandom.nextInt(pattern.length)]);
         ++index;
      }

      return builder.toString();
   }

   private static void initStrings() {
      try {
         long k = desKey ^ 0xd115a64926fc0f29L;
         Cipher c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory f = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] b = new byte[8];
         // The key long is split into eight bytes, most significant first: for k =
         // 0x0102030405060708, b[0] is 0x01 and b[1] = (k << 8) >>> 56 = 0x02.
         b[0] = (byte)((int)(k >>> 56));

         for(int i = 1; i < 8; ++i) {
            b[i] = (byte)((int)(k << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte IV of zeros.
         c.init(2, f.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
         int ix = 1;
         int ixx = 0;

         // ix is 1, so the loop body runs once with ixx = 0, and case 0 fills slots 0 to 2.
         while(true) {
            if (ixx >= ix) {
               return;
            }

            switch(ixx) {
            case 0:
               encryptedStrings[0] = StringDecoder09.decrypt("", (byte)86, 66);
               encryptedStrings[1] = StringDecoderA.unmask("", (byte)86, 68);
               encryptedStrings[2] = MessageCatalogG.unscramble("", (byte)86, 69);
               break;
            case 1:
               encryptedStrings[0] = MessageCatalogB.unmask("", (byte)86, 68);
               encryptedStrings[1] = MessageCatalogP.unscramble("", (byte)86, 69);
               encryptedStrings[2] = MessageCatalogE.decode("", (byte)86, 65);
               break;
            case 2:
               encryptedStrings[0] = MessageCatalogP.decode("", (byte)86, 65);
               break;
            case 4:
               encryptedStrings[0] = MessageCatalogG.unscramble("", (byte)86, 69);
            }

            ++ixx;
         }
      } catch (Throwable thrown) {
         // The original throwable is rethrown unwrapped; since this runs from the static block, a
         // non-Error reaches callers as ExceptionInInitializerError.
         throw sneakyThrow(thrown);
      }
   }

   public static int nextBounded(int bound) {
      // Random.nextInt rejects bounds that are not positive, so a bound of 0 returns zeroBound,
      // which is 0; a negative bound still throws.
      return bound == 0 ? zeroBound : random.nextInt(bound);
   }

   // Resolved by name from the bootstrap method.
   private static String a(int idx, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The argument is mixed with two constants and then split into key bytes the same way as in
      // initStrings; idx must be valid for both arrays.
      k = k ^ 106L ^ 0xd115a64926fc0f29L;
      // Decryption runs only on the first request for a slot; later calls return the cached
      // string.
      if (decryptedStrings[idx] == null) {
         Cipher c;
         SecretKeyFactory f;
         try {
            c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            f = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ExceptionMessages.decode("", (byte)126, 65));
         }

         byte[] b = new byte[8];
         b[0] = (byte)((int)(k >>> 56));

         for(int i = 1; i < 8; ++i) {
            b[i] = (byte)((int)(k << i * 8 >>> 56));
         }

         c.init(2, f.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
         // The slot's Base64 text is decoded to bytes, decrypted, and read as UTF-8.
         decryptedStrings[idx] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
      }

      return decryptedStrings[idx];
   }

   public static String randomString(String pattern, int length) {
      return randomString(pattern.toCharArray(), length);
   }

   public static String randomString(CharacterSet pattern, int length) {
      return randomString(pattern.characters, length);
   }

   public static Random getRandom() {
      return random;
   }

   /**
    * Returns a value in [min, max), swapping the bounds first if min is larger. Equal bounds, a
    * negative min or a max of 0 or less throw IllegalArgumentException, with messages obtained
    * through linked call sites.
    */
   public static int randomBetween(int min, int max) {
      if (min == max) {
         throw new IllegalArgumentException(decryptMessage(zeroValue & allBits, siteSeed));
      } else if (min < 0) {
         throw new IllegalArgumentException(decryptMessage1(limitCode, keyHigh ^ keyLow));
      } else if (max <= 0) {
         throw new IllegalArgumentException(decryptMessage2(boundCode, keyBound ^ keyMask));
      } else {
         if (min > max) {
            int tmp = max;
            max = min;
            min = tmp;
         }

         // Example: randomBetween(7, 3) swaps to min 3 and max 7, then returns 3 + nextBounded(4),
         // which is 3 to 6.
         return min + nextBounded(max - min);
      }
   }

   /**
    * Finds a static method of this class by name, with a type parsed from a descriptor string, and
    * adapts it with asType so the site's type is exactly the requested one. Any failure becomes a
    * RuntimeException whose message includes the requested name and type.
    */
   private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
      try {
         return new MutableCallSite(caller.findStatic(StringDecryptor5.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogV.decrypt("", (byte)25, 66), StringDecryptor5.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         throw new RuntimeException(MessageCatalogF.unmask("", (byte)25, 68) + name + MessageCatalogB.unmask("", (byte)25, 68) + type.toString(), e);
      }
   }

   /**
    * The cast to T is erased, so even a checked cause is thrown undeclared. The RuntimeException
    * return type only lets callers write throw sneakyThrow(t); the method never returns.
    */
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable cause) throws T {
      throw (T) cause;
   }

   /**
    * On the first call, cell 0 gets a site linked with the (int, long) String type, or the
    * LinkageError from linking it, so a failed link fails the same way on every later call.
    * decryptMessage1 and decryptMessage2 do the same with cells 2 and 3.
    */
   private static String decryptMessage(int code, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType());
            linked = CallSiteCache.keep(0, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, (Object)null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int, long) String, which
         // CallSiteCache.site checked at link time; anything the target throws passes through
         // unchanged.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the bootstrap handle that all three message methods share; a reflective failure
    * is first turned into the matching LinkageError.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            Object handle = MethodHandles.lookup().findStatic(StringDecryptor5.class, "", bootstrapType());
            linked = CallSiteCache.keep(1, handle, (LinkageError)null);
         } catch (ReflectiveOperationException error) {
            linked = CallSiteCache.keep(1, (Object)null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, (Object)null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType messageType() {
      Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, parameters);
   }

   private static String decryptMessage1(int code, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType());
            linked = CallSiteCache.keep(2, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String decryptMessage2(int code, long seed) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            Object site = CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType());
            linked = CallSiteCache.keep(3, site, (LinkageError)null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, (Object)null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(code, seed);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   static {
      // These counts are set first because the arrays below take their lengths from them.
      encryptedCount = 48 >>> 100 | 48 << -100;
      limitCode = 536870912 >>> 253 | 536870912 << -253;
      keyHigh = Long.reverse(3519456068490383396L);
      keyLow = Long.reverse(6196953087261802496L);
      boundCode = (8 >>> 226 | 8 << -226) & ~0;
      keyBound = Long.reverse(3519456068490383396L);
      keyMask = Long.reverse(6196953087261802496L);
      startIndex = Integer.reverse(0);
      decryptedCount = Integer.reverse(-1073741824);
      // Both arrays must exist before initStrings writes into encryptedStrings.
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      initStrings();
      random = new Random();
      secureRandom = new SecureRandom();
   }

   /**
    * Each cell is written at most once: 0, 2 and 3 hold the message call sites and 1 holds the
    * bootstrap handle.
    */
   private static final class CallSiteCache {
      static final AtomicReferenceArray<StringDecryptor5.CallSiteCache> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static StringDecryptor5.CallSiteCache keep(int cell, Object value, LinkageError error) {
         // compareAndSet only fills an empty cell, so when two threads link at once, the first
         // entry stored wins and both threads return it.
         cells.compareAndSet(cell, null, new StringDecryptor5.CallSiteCache(value, error));
         return cells.get(cell);
      }

      /**
       * A cached error is rethrown on every call; linking is never retried.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Checks that the bootstrap returns a CallSite whose target type equals arguments[2], the
       * requested type. An Error passes through, and any other throwable is wrapped in
       * BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         Object made;
         try {
            made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }

         return made;
      }

      /**
       * Accepts only a bootstrap with at least two parameters whose first is a Lookup. Its result
       * goes through an identity handle of the class in arguments[2], so the result must convert
       * to that class.
       */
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

      /**
       * A LinkageError cause is reused as it is. Otherwise the three listed exception types get
       * their matching error and anything else becomes IncompatibleClassChangeError, with the
       * original's cause, or the original itself, as the cause.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         LinkageError error;
         if (thrown.getCause() instanceof LinkageError) {
            error = (LinkageError)thrown.getCause();
         } else {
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

            Throwable cause = thrown.getCause() == null ? thrown : thrown.getCause();
            error.initCause(cause);
         }

         return error;
      }

      /**
       * Works like sneakyThrow: it rethrows without wrapping, and the return type only serves
       * throw pass(t).
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

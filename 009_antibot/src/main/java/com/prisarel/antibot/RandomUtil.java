/*
 * Random-value helpers built on one shared Random and one SecureRandom, with argument errors whose
 * messages come through lazily linked method-handle call sites. The static initializer must finish
 * its index, key and table setup before the random sources exist. randomInRange sends each failing
 * case to its own linkedEntry method and slot. CallSiteCell keeps each linked result or linkage
 * failure per slot, so linking runs at most once per slot and a failure is rethrown on later
 * calls.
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

public class RandomUtil {
   private static final Random random;
   private static final SecureRandom secureRandom;
   /**
    * This expression evaluates to 0, and randomBelow returns it for a zero bound.
    */
   private static int zero = (0 >>> 191 | 0 << ~191 + 1) & ~0;
   private static String[] decodedCache;
   private static String[] encodedStrings;
   private static long cipherKey;
   private static int equalBoundsIndex;
   private static long equalBoundsKey;
   private static long equalBoundsMask;
   private static int negativeMinIndex;
   private static long negativeMinKey;
   private static long negativeMinMask;
   private static int nonPositiveMaxIndex;
   private static long nonPositiveMaxKey;
   private static long nonPositiveMaxMask;
   private static int startIndex;
   private static int decodedCacheSize;
   private static int encodedStringsSize;

   static {
      equalBoundsIndex = Integer.reverse(0);
      equalBoundsKey = Long.reverse(9207171081095442468L);
      equalBoundsMask = Long.reverse(-2882303761517117440L);
      negativeMinIndex = Integer.reverse(Integer.MIN_VALUE);
      negativeMinKey = Long.reverse(9207171081095442468L);
      negativeMinMask = Long.reverse(-2882303761517117440L);
      nonPositiveMaxIndex = Integer.reverse(1073741824);
      nonPositiveMaxKey = Long.reverse(9207171081095442468L);
      nonPositiveMaxMask = Long.reverse(-2882303761517117440L);
      startIndex = 0 >>> 37 | 0 << -37;
      decodedCacheSize = -2147483647 >>> 255 | -2147483647 << -255;
      encodedStringsSize = (6291456 >>> 117 | 6291456 << ~117 + 1) & ~0;
      decodedCache = new String[decodedCacheSize];
      encodedStrings = new String[encodedStringsSize];
      initEncodedStrings();
      random = new Random();
      secureRandom = new SecureRandom();
   }

   public static int randomBelow(int bound) {
      // A zero bound returns 0 instead of calling nextInt, which would throw for 0; a negative
      // bound still reaches nextInt and throws IllegalArgumentException.
      return bound == 0 ? zero : random.nextInt(bound);
   }

   public static Random random() {
      return random;
   }

   // Decrypts and caches an encoded entry; the bootstrap method finds it by the name "a"
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The decrypted text is cached per index, so the cipher setup below runs only the first time
      // an index is requested.
      long k = key ^ 0x1bL ^ 0x601d0e025eb1bd90L;
      if (decodedCache[index] == null) {
         Cipher c;
         SecretKeyFactory f;
         try {
            c = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            f = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 42, 65));
         }

         // Spreads the 64-bit key into 8 DES key bytes in big-endian order: byte 0 is the top 8
         // bits and byte i is taken by shifting the key left 8*i bits and keeping the top 8.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (k >>> 56));

         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) ((int) (k << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, used with an all-zero 8-byte IV; the stored entry is
         // Base64-decoded, decrypted and read back as UTF-8.
         c.init(2, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         decodedCache[index] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedCache[index];
   }

   public static String decryptString(StringTable tableEntry, int expectedKey) {
      // Returns a random string of expectedKey characters drawn from the entry's characters;
      // nothing is decrypted here, as the call goes straight to randomString.
      return randomString(tableEntry.characters, expectedKey);
   }

   public static String decryptString(String value, int expectedKey) {
      // Same as the StringTable overload, picking expectedKey random characters from the given
      // string.
      return randomString(value.toCharArray(), expectedKey);
   }

   private static void initEncodedStrings() {
      try {
         cipherKey = 2598171611124098046L;
         long k = cipherKey ^ 0x601d0e025eb1bd90L;
         Cipher dummy = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) ((int) (k >>> 56));

         // Same big-endian key expansion as in the method a.
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) ((int) (k << i * 8 >>> 56));
         }

         dummy.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int size = 1;

         for (int i = 0; i < size; i++) {
            switch (i) {
               case 0:
                  encodedStrings[0] = PrimaryEntryDecoder.decode("", (byte) 31, 67);
                  encodedStrings[1] = SecondEntryDecoder.decode("", (byte) 31, 65);
                  encodedStrings[2] = ThirdEntryDecoder.decode("", (byte) 31, 68);
                  break;
               case 1:
                  encodedStrings[0] = PrimaryEntryDecoder.decode("", (byte) 31, 67);
                  encodedStrings[1] = AltSecondEntryDecoder.decode("", (byte) 31, 69);
                  encodedStrings[2] = AltThirdEntryDecoder.decode("", (byte) 31, 68);
                  break;
               case 2:
                  encodedStrings[0] = SparePrimaryDecoder.decode("", (byte) 31, 66);
                  break;
               case 4:
                  encodedStrings[0] = ExtraPrimaryDecoder.decode("", (byte) 31, 69);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable undeclared) {
         // Any failure, checked or not, is rethrown unchanged as if unchecked, so class
         // initialisation fails with the original exception.
         throw rethrow(undeclared);
      }
   }

   public static int randomInRange(int min, int max) {
      // Rejects equal bounds, a negative min and a non-positive max in that order, each with its
      // own message slot. The order decides which message wins, so min = max = -1 reports the
      // equal-bounds case.
      if (min == max) {
         throw new IllegalArgumentException(linkedEntry(equalBoundsIndex, equalBoundsKey ^ equalBoundsMask));
      } else if (min < 0) {
         throw new IllegalArgumentException(linkedEntryB(negativeMinIndex, negativeMinKey ^ negativeMinMask));
      } else if (max <= 0) {
         throw new IllegalArgumentException(linkedEntryC(nonPositiveMaxIndex, nonPositiveMaxKey ^ nonPositiveMaxMask));
      } else {
         // Reversed bounds are accepted and swapped, for example (5, 2) becomes min 2, max 5.
         if (min > max) {
            int temp = max;
            max = min;
            min = temp;
         }

         // The result lies in [min, max), max exclusive: (2, 5) gives 2 + nextInt(3), so 2, 3 or
         // 4. Both bounds are non-negative here, so max - min cannot overflow.
         return min + randomBelow(max - min);
      }
   }

   // Bootstrap for the emulated call sites: binds them to the decrypting method
   private static Object bootstrap(MethodHandles.Lookup caller, String invokedName, MethodType invokedType) {
      try {
         MethodType mt = MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 118, 67), RandomUtil.class.getClassLoader());
         // asType adapts the found handle to the type requested at the call site, and the
         // MutableCallSite wraps it as that site's target.
         return new MutableCallSite(caller.findStatic(RandomUtil.class, new String(new byte[]{97}, StandardCharsets.UTF_8), mt).asType(invokedType));
      } catch (Exception e) {
         // The failure message includes the requested name and type so a linking error can be
         // traced to its call site.
         throw new RuntimeException(
            AltThirdEntryDecoder.decode("", (byte) 118, 68) + invokedName + SeparatorDecoder.decode("", (byte) 118, 67) + invokedType.toString(), e
         );
      }
   }

   public static String randomString(char[] chars, int length) {
      // Picks characters independently with SecureRandom, so repeats are possible; a length at or
      // below startIndex yields an empty string, and an empty chars array throws from nextInt once
      // any character is needed.
      StringBuilder sb = new StringBuilder();

      for (int i = startIndex; i < length; i++) {
         int randomIndex = secureRandom.nextInt(chars.length);
         sb.append(chars[randomIndex]);
      }

      return sb.toString();
   }

   /**
    * T is inferred as RuntimeException at the call site, so a checked exception passes without
    * being declared; the return type lets callers write throw rethrow(...) so the compiler sees
    * the path end.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String linkedEntry(int index, long key) {
      // Slot 0 holds this method's call site; slot 1 holds the shared bootstrap handle, and slots
      // 2 and 3 belong to linkedEntryB and linkedEntryC.
      RandomUtil.CallSiteCell cell = RandomUtil.CallSiteCell.cells.get(0);
      if (cell == null) {
         try {
            Object ctx = RandomUtil.CallSiteCell.site(linkedHandle(), MethodHandles.lookup(), "", entryType());
            cell = RandomUtil.CallSiteCell.keep(0, ctx, null);
         } catch (LinkageError error) {
            // A linkage failure is stored in the slot, so every later call rethrows the same error
            // instead of linking again.
            cell = RandomUtil.CallSiteCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the static types to match entryType exactly, (int, long) returning
         // String, which is why the result is cast to String right at the call.
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw RandomUtil.CallSiteCell.<RuntimeException>pass(thrown);
      }
   }

   private static MethodHandle linkedHandle() {
      // Slot 1 caches the bootstrap handle that all three linkedEntry methods share; a reflective
      // failure is turned into a LinkageError first so the slot can store it.
      RandomUtil.CallSiteCell cell = RandomUtil.CallSiteCell.cells.get(1);
      if (cell == null) {
         try {
            cell = RandomUtil.CallSiteCell.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(RandomUtil.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            cell = RandomUtil.CallSiteCell.keep(1, null, RandomUtil.CallSiteCell.failure(error));
         } catch (LinkageError error) {
            cell = RandomUtil.CallSiteCell.keep(1, null, error);
         }
      }

      return (MethodHandle)cell.get();
   }

   private static MethodType bootstrapType() {
      // Matches the standard bootstrap shape: a lookup, a name and a method type, returning
      // Object.
      Class<?>[] paramArray = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, paramArray);
   }

   private static MethodType entryType() {
      // The exact type every linked entry site must have, checked again by site before the call
      // site is accepted.
      Class<?>[] paramArray = new Class<?>[]{Integer.TYPE, Long.TYPE};
      return MethodType.methodType(String.class, paramArray);
   }

   private static String linkedEntryB(int index, long key) {
      // Same lazy link-once pattern as linkedEntry, using slot 2.
      RandomUtil.CallSiteCell cell = RandomUtil.CallSiteCell.cells.get(2);
      if (cell == null) {
         try {
            Object ctx = RandomUtil.CallSiteCell.site(linkedHandle(), MethodHandles.lookup(), "", entryType());
            cell = RandomUtil.CallSiteCell.keep(2, ctx, null);
         } catch (LinkageError error) {
            cell = RandomUtil.CallSiteCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw RandomUtil.CallSiteCell.<RuntimeException>pass(thrown);
      }
   }

   private static String linkedEntryC(int index, long key) {
      // Same lazy link-once pattern as linkedEntry, using slot 3.
      RandomUtil.CallSiteCell cell = RandomUtil.CallSiteCell.cells.get(3);
      if (cell == null) {
         try {
            Object ctx = RandomUtil.CallSiteCell.site(linkedHandle(), MethodHandles.lookup(), "", entryType());
            cell = RandomUtil.CallSiteCell.keep(3, ctx, null);
         } catch (LinkageError error) {
            cell = RandomUtil.CallSiteCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)cell.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw RandomUtil.CallSiteCell.<RuntimeException>pass(thrown);
      }
   }

   private static final class CallSiteCell {
      /**
       * Four slots, indexed 0 to 3 as used by the linkedEntry methods and linkedHandle.
       */
      static final AtomicReferenceArray<RandomUtil.CallSiteCell> cells = new AtomicReferenceArray<>(4);
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet installs the new cell only if the slot is still empty and then rereads the
       * slot, so when threads race, all of them use whichever cell was stored first.
       */
      static RandomUtil.CallSiteCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new RandomUtil.CallSiteCell(value, error));
         return cells.get(cell);
      }

      Object get() {
         // A cached failure wins over any value, so a slot that failed to link keeps throwing the
         // same error.
         if (this.error != null) {
            throw this.error;
         }

         return this.value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // arguments[2] is the requested MethodType; a result that is not a CallSite, or whose
            // target type differs from it, is rejected. Errors pass through unchanged and any
            // other throwable is wrapped in BootstrapMethodError.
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
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            } else {
               Class<?> returnType = (Class<?>)arguments[2];
               return MethodHandles.identity(returnType).invoke(bootstrap.invokeWithArguments(arguments));
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      static LinkageError failure(ReflectiveOperationException thrown) {
         // Maps reflective exceptions to matching linkage errors: a cause that is already a
         // LinkageError is returned as is; otherwise the default IncompatibleClassChangeError is
         // replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError by exception
         // type.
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

            // Chains the original cause when there is one, otherwise the reflective exception
            // itself, so no detail is lost.
            error.initCause(thrown.getCause() != null ? thrown.getCause() : thrown);
            return error;
         }
      }

      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         // Same unchecked rethrow as RandomUtil.rethrow, letting linkedEntry callers rethrow any
         // throwable from invokeExact without declaring it.
         throw (T) thrown;
      }
   }
}

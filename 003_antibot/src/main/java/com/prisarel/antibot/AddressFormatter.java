/*
 * Turns raw IP address bytes into text: a four-byte array becomes its four masked octets joined by
 * three separators, a sixteen-byte array becomes hex groups joined by a group separator, and any
 * other length throws. The separators and the error message are not literals. Each comes from a
 * per-purpose method that lazily links a MutableCallSite to the string routine a, which
 * Base64-decodes and DES-decrypts an entry of encodedStrings once and then serves it from
 * decodedStrings. The static initializer must finish first, because it sets every index, mask and
 * key field and fills encodedStrings through loadStrings.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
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

/**
 * Holds only static state, so every caller shares the string caches and the linkage cells.
 */
public class AddressFormatter {
   private static long groupSeparatorKeyPart;
   private static int invalidLengthIndex;
   private static long invalidLengthKey;
   private static int secondOctetMask;
   private static int lowByteIndexShift;
   private static int thirdOctetIndex;
   private static long secondSeparatorKeyPart;
   private static int thirdSeparatorIndex;
   private static long thirdSeparatorKeyMask;
   private static int highByteMask;
   private static long thirdSeparatorKeyPart;
   private static int lowByteMask;
   private static int firstSeparatorIndex;
   private static int secondSeparatorIndex;
   private static long secondSeparatorKeyMask;
   private static int decodedCount;
   private static int secondOctetIndex;
   private static int firstGroup;
   /**
    * Base64 ciphertexts, filled by loadStrings; slot i is decrypted into decodedStrings slot i.
    */
   private static String[] encodedStrings;
   /**
    * Decrypted text cache; a slot stays null until a decrypts it, and after that it is reused.
    */
   private static String[] decodedStrings;
   private static int groupCount;
   private static int fourthOctetMask;
   private static int firstOctetMask;
   private static int lowByteOffset;
   private static long firstSeparatorKey;
   private static int encodedCount;
   private static int firstOctetIndex;
   private static int groupSeparatorIndex;
   /**
    * Initial capacity of the StringBuilder used for sixteen-byte addresses, computed the same
    * rotated way as the fields below.
    */
   private static int builderCapacity = 327155712 >>> 247 | 327155712 << -247;
   private static int highByteShift;
   private static int highByteIndexShift;
   private static long seed;
   private static int lastGroup;
   private static int invalidLengthIndexMask;
   private static int fourthOctetIndex;
   private static int thirdOctetMask;
   private static long groupSeparatorKeyMask;

   static {
      // Each value is a literal passed through Integer.reverse or Long.reverse, or rotated by a
      // shift pair; Java masks int shift distances to their low five bits, so x >>> n | x << -n is
      // a right rotation by n & 31.
      firstGroup = 0 >>> 201 | 0 << ~201 + 1;
      groupCount = 128 >>> 4 | 128 << ~4 + 1;
      highByteIndexShift = Integer.reverse(Integer.MIN_VALUE);
      highByteShift = (32768 >>> 140 | 32768 << -140) & ~0;
      highByteMask = Integer.reverse(16711680);
      lowByteIndexShift = (524288 >>> 179 | 524288 << ~179 + 1) & ~0;
      lowByteOffset = 4194304 >>> 150 | 4194304 << ~150 + 1;
      lowByteMask = Integer.reverse(-16777216);
      lastGroup = 469762048 >>> 250 | 469762048 << -250;
      groupSeparatorIndex = (0 >>> 143 | 0 << -143) & ~0;
      groupSeparatorKeyPart = Long.reverse(-8232419381840667636L);
      groupSeparatorKeyMask = Long.reverse(6773413839565225984L);
      firstOctetIndex = Integer.reverse(0);
      firstOctetMask = -536870881 >>> 61 | -536870881 << ~61 + 1;
      firstSeparatorIndex = Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << -95;
      firstSeparatorKey = Long.reverse(-3188387799185712116L);
      secondOctetIndex = 131072 >>> 81 | 131072 << -81;
      secondOctetMask = Integer.reverse(-16777216);
      secondSeparatorIndex = Integer.reverse(1073741824);
      secondSeparatorKeyPart = Long.reverse(-8232419381840667636L);
      secondSeparatorKeyMask = Long.reverse(6773413839565225984L);
      thirdOctetIndex = (256 >>> 167 | 256 << ~167 + 1) & ~0;
      thirdOctetMask = (16711680 >>> 48 | 16711680 << -48) & ~0;
      thirdSeparatorIndex = Integer.reverse(-1073741824);
      thirdSeparatorKeyPart = Long.reverse(-8232419381840667636L);
      thirdSeparatorKeyMask = Long.reverse(6773413839565225984L);
      fourthOctetIndex = -1073741824 >>> 94 | -1073741824 << ~94 + 1;
      fourthOctetMask = (33423360 >>> 49 | 33423360 << -49) & ~0;
      invalidLengthIndex = Integer.reverse(536870912);
      invalidLengthIndexMask = (-1 >>> 13 | -1 << -13) & ~0;
      invalidLengthKey = Long.reverse(-3188387799185712116L);
      // Both arrays are sized by the same expression, so they have equal length, and any index
      // passed to a must fall below it.
      decodedCount = Integer.reverse(-1610612736);
      encodedCount = Integer.reverse(-1610612736);
      decodedStrings = new String[decodedCount];
      encodedStrings = new String[encodedCount];
      // Must run after both arrays exist, since loadStrings writes into encodedStrings.
      loadStrings();
   }

   /**
    * Uses the address's raw byte form; a null address throws NullPointerException here.
    */
   public static String formatAddress(InetAddress address) {
      return formatBytes(address.getAddress());
   }

   /**
    * Fills encodedStrings before any formatting call can reach a; any failure escapes the static
    * initializer unchecked through rethrow.
    */
   private static void loadStrings() {
      try {
         seed = 3474838265923175345L;
         long key = seed ^ 0xca9bf4e552cd90c0L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Big-endian split: key >>> 56 takes the top byte, and for index 1 the shift left by 8
         // drops the top byte so >>> 56 yields the next one, and so on down to the lowest byte at
         // index 7.
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int index = 1; index < 8; index++) {
            keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Because count is 1, the loop runs only step 0, which fills slots 0 to 4.
         int count = 1;
         for (int step = 0; step < count; step++) {
            switch (step) {
               case 0:
                  // Each helper receives a string, a byte and an int and returns one slot's stored
                  // text.
                  encodedStrings[0] = TextDecoder.decode("",
                        (byte) 118, 65);
                  encodedStrings[1] = StringDecoder.expand("",
                        (byte) 118, 69);
                  encodedStrings[2] = CharDecoder.reveal("",
                        (byte) 118, 68);
                  encodedStrings[3] = ByteDecoder.unpack("",
                        (byte) 118, 66);
                  encodedStrings[4] = SymbolDecoder.unscramble("",
                        (byte) 118, 67);
                  break;
               case 1:
                  encodedStrings[0] = LiteralDecoder.reveal("",
                        (byte) 118, 68);
                  encodedStrings[1] = MessageDecoder.restore("",
                        (byte) 118, 70);
                  encodedStrings[2] = TokenDecoder.expand("",
                        (byte) 118, 69);
                  encodedStrings[3] = CharDecoder.decode("",
                        (byte) 118, 65);
                  encodedStrings[4] = ValueDecoder.unscramble("",
                        (byte) 118, 67);
                  break;
               case 2:
                  encodedStrings[0] = PoolDecoder.restore("",
                        (byte) 118, 70);
                  break;
               case 4:
                  encodedStrings[0] = StringDecoder.decode("",
                        (byte) 118, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow's type parameter lets any Throwable, checked or not, propagate without a throws
         // clause; it never returns, and the throw only satisfies the compiler.
         throw rethrow(thrown);
      }
   }

   // Bootstrap for the string call sites: links them to a(int, long).
   private static Object bootstrapSite(MethodHandles.Lookup lookup, String name, MethodType type) {
      // asType adapts the found handle to the requested site type, so the later invokeExact calls
      // with (int, long) returning String match exactly.
      try {
         return new MutableCallSite(lookup.findStatic(AddressFormatter.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(DescriptorDecoder.unscramble("",
               (byte) 5, 67), AddressFormatter.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // The message joins two decrypted fragments with the requested name and type, and the
         // original exception is kept as the cause.
         throw new RuntimeException(MessageDecoder.reveal("",
               (byte) 5, 68) + name + LiteralDecoder.expand("", (byte) 5, 69)
               + type.toString(), e);
      }
   }

   /**
    * A null array throws NullPointerException at address.length before any case is chosen.
    */
   public static String formatBytes(byte[] address) {
      switch (address.length) {
         case 4:
            // Java bytes are signed, so each byte is promoted to int and the mask then decides
            // which bits are printed. The second and third separator keys are the XOR of two
            // fields, combined at call time.
            return (address[firstOctetIndex] & firstOctetMask) + firstSeparator(firstSeparatorIndex, firstSeparatorKey)
                  + (address[secondOctetIndex] & secondOctetMask)
                  + secondSeparator(secondSeparatorIndex, secondSeparatorKeyPart ^ secondSeparatorKeyMask)
                  + (address[thirdOctetIndex] & thirdOctetMask)
                  + thirdSeparator(thirdSeparatorIndex, thirdSeparatorKeyPart ^ thirdSeparatorKeyMask)
                  + (address[fourthOctetIndex] & fourthOctetMask);
         case 16:
            {
               StringBuilder result = new StringBuilder(builderCapacity);
               // Each pass builds one hex group from two array elements: the first is shifted and
               // masked into the high part, and the second, at an index offset by lowByteOffset,
               // is masked into the low part.
               for (int group = firstGroup; group < groupCount; group++) {
                  // Integer.toHexString prints no leading zeros, so each group may be shorter than
                  // a fixed width.
                  result.append(Integer.toHexString(address[group << highByteIndexShift] << highByteShift & highByteMask
                        | address[(group << lowByteIndexShift) + lowByteOffset] & lowByteMask));
                  // A separator follows a group only while the group number is below lastGroup.
                  if (group < lastGroup) {
                     result.append(groupSeparator(groupSeparatorIndex, groupSeparatorKeyPart ^ groupSeparatorKeyMask));
                  }
               }
               return result.toString();
            }
         default:
            // Every other length, including 0 for an empty array, throws; the decrypted message
            // prefix is followed by the actual length.
            throw new IllegalArgumentException(invalidLengthMessage(invalidLengthIndex & invalidLengthIndexMask,
                  invalidLengthKey) + address.length);
      }
   }

   // Decrypts and caches the string at the given index, keyed from the given long.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The slot's DES key is derived from the caller's long, so each call site passes its own key
      // along with its index.
      long mixedKey = key ^ 0x7aL ^ 0xca9bf4e552cd90c0L;
      // Decryption happens only on a cache miss; later calls for the same index return the stored
      // string.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{},
                  StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failing to obtain the cipher or key factory becomes an unchecked RuntimeException
            // with a decrypted message.
            throw new RuntimeException(LiteralDecoder.reveal("",
                  (byte) 116, 68));
         }
         byte[] keyBytes = new byte[8];
         // The same big-endian byte split as in loadStrings, applied to mixedKey.
         keyBytes[0] = (byte) (int) (mixedKey >>> 56);
         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte) (int) (mixedKey << position * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64 decode, decrypt, then read the result as UTF-8. An index outside the arrays
         // throws ArrayIndexOutOfBoundsException.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
               StandardCharsets.UTF_8);
      }
      return decodedStrings[index];
   }

   /**
    * The unchecked cast to T hides checked exceptions from the compiler, so callers can write
    * throw rethrow(x) without declaring them.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 caches either the linked call site or the LinkageError raised while linking it, so a
    * failed link is rethrown on every later call instead of being retried.
    */
   private static String firstSeparator(int index, long key) {
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact (int, long) String type, which the String cast and the
         // primitive arguments supply.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Passes any Throwable from the target, such as a checked crypto exception from a,
         // through unchanged.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to the bootstrap method that all five string sites share. Reflective
    * lookup failures are first turned into LinkageErrors so they can be cached like the others.
    */
   private static MethodHandle bootstrapHandle() {
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup().findStatic(AddressFormatter.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Matches bootstrapSite's signature: (Lookup, String, MethodType) returning Object.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Matches a's parameters, and site checks the linked target against this type.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as firstSeparator, but with its own cell, 2, so each site links independently.
    */
   private static String secondSeparator(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern, cell 3.
    */
   private static String thirdSeparator(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern, cell 4; on the sixteen-byte path it is called once per separator but links only
    * once.
    */
   private static String groupSeparator(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Same pattern, cell 5; it is reached only from the invalid-length branch.
    */
   private static String invalidLengthMessage(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites and handles, caching either the value or the linkage failure.
   private static final class Linkage {
      /**
       * Cells 0 and 2 to 5 hold call sites and cell 1 holds the bootstrap handle; a null cell
       * means not linked yet.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
      final Object value;
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // Only the first writer succeeds, and reading the cell back makes a thread that lost the
         // race use the winner's entry, so all threads agree.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is thrown again on each access, never wrapped.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Callers pass lookup, name and type, so arguments[2] is the requested MethodType that the
       * new site's target must equal.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Requires a bootstrap whose first of at least two parameters is Lookup. Treats arguments[2]
       * as a Class and casts the bootstrap's result to it through an identity handle.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * A cause that is already a LinkageError is returned unchanged. Otherwise the exception's
       * kind picks the matching error, with IncompatibleClassChangeError as the default.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError) thrown.getCause();
         }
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
         // The cause is the original cause when there is one, otherwise the reflective exception
         // itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * The same unchecked-rethrow trick as rethrow, used after invoking call-site targets.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

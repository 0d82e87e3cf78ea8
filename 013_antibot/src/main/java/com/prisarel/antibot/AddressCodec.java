/*
 * Turns a raw IP address into text. Four-byte addresses become masked octets joined by three
 * separators, sixteen-byte addresses become hexadecimal groups joined by a group separator, and
 * any other length raises IllegalArgumentException. None of the separators or the error prefix is
 * a literal: each comes from an accessor that, on first use, asks a bootstrap handle for a call
 * site of type (int, long) String and then invokes it with an index and a key. The static
 * initializer must run before formatting, because it sets every index, shift and mask and fills
 * the encoded table. Linkage keeps each linked site, or the error raised while linking it, in a
 * shared atomic array, so a site is linked once and then reused.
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

public class AddressCodec {

   private static int firstOctetIndex;
   private static long groupSeparatorKey;
   private static int firstSeparatorIndex;
   private static int highByteShift;
   private static int groupSeparatorIndex;
   private static long thirdSeparatorKey;
   private static int encodedCount;
   private static int fourthOctetIndex;
   /**
    * Cache of decrypted text for each index. An entry stays null until a fills it, and is then
    * returned without decrypting again.
    */
   private static String[] decoded;
   /**
    * Base64 ciphertext for each index, read by a. Any index passed to a must be below the sizes
    * set in the static initializer.
    */
   private static String[] encoded;
   private static int groupCount;
   private static int secondSeparatorIndex;
   private static int firstGroup;
   private static int thirdOctetIndex;
   private static int highByteMask;
   /**
    * Only the starting capacity of the builder for sixteen-byte addresses. A different value
    * changes how often the builder grows, not the text it produces.
    */
   private static int ipv6Capacity = (156 >>> 98 | 156 << ~98 + 1) & ~0;
   private static long secondSeparatorKeyMask;
   private static long secondSeparatorKey;
   private static long lengthErrorKeyMask;
   private static int lowByteShift;
   private static int fourthOctetMask;
   private static int lengthErrorIndex;
   private static int secondOctetIndex;
   private static int thirdSeparatorIndex;
   private static long groupSeparatorKeyMask;
   private static int lowByteOffset;
   private static long firstSeparatorKey;
   private static int thirdOctetMask;
   private static int byteShift;
   private static int firstOctetMask;
   /**
    * Set in initStrings, where its XOR with a fixed constant gives the key for that method's
    * cipher.
    */
   private static long seed;
   private static int lastGroup;
   private static int secondOctetMask;
   private static long lengthErrorKey;
   private static int decodedCount;
   private static long thirdSeparatorKeyMask;
   private static int lowByteMask;

   // Indices, shifts, masks and string keys used by the formatting code.
   static {
      firstGroup = Integer.reverse(0);
      groupCount = Integer.reverse(268435456);
      highByteShift = (524288 >>> 211 | 524288 << -211) & ~0;
      byteShift = Integer.reverse(268435456);
      highByteMask = 8355840 >>> 199 | 8355840 << -199;
      lowByteShift = (131072 >>> 209 | 131072 << -209) & ~0;
      lowByteOffset = Integer.reverse(Integer.MIN_VALUE);
      lowByteMask = (32640 >>> 71 | 32640 << -71) & ~0;
      lastGroup = Integer.reverse(-536870912);
      groupSeparatorIndex = (0 >>> 222 | 0 << -222) & ~0;
      groupSeparatorKey = Long.reverse(4987808090762029751L);
      groupSeparatorKeyMask = Long.reverse(2305843009213693952L);
      firstOctetIndex = Integer.reverse(0);
      firstOctetMask = Integer.reverse(-16777216);
      firstSeparatorIndex = Integer.reverse(Integer.MIN_VALUE);
      firstSeparatorKey = Long.reverse(7293651099975723703L);
      secondOctetIndex = Integer.reverse(Integer.MIN_VALUE);
      secondOctetMask = (1069547520 >>> 118 | 1069547520 << -118) & ~0;
      secondSeparatorIndex = 512 >>> 168 | 512 << ~168 + 1;
      secondSeparatorKey = Long.reverse(4987808090762029751L);
      secondSeparatorKeyMask = Long.reverse(2305843009213693952L);
      thirdOctetIndex = 1024 >>> 73 | 1024 << -73;
      thirdOctetMask = Integer.reverse(-16777216);
      thirdSeparatorIndex = Integer.reverse(-1073741824);
      thirdSeparatorKey = Long.reverse(4987808090762029751L);
      thirdSeparatorKeyMask = Long.reverse(2305843009213693952L);
      fourthOctetIndex = Integer.reverse(-1073741824);
      fourthOctetMask = Integer.reverse(-16777216);
      lengthErrorIndex = (65536 >>> 110 | 65536 << -110) & ~0;
      lengthErrorKey = Long.reverse(4987808090762029751L);
      lengthErrorKeyMask = Long.reverse(2305843009213693952L);
      decodedCount = Integer.reverse(-1610612736);
      encodedCount = Integer.reverse(-1610612736);
      // Both arrays must exist before initStrings writes into encoded and before a reads or fills
      // decoded.
      decoded = new String[decodedCount];
      encoded = new String[encodedCount];
      initStrings();
   }

   // Fills the encoded string table; only the first round runs.
   private static void initStrings() {
      try {
         seed = -1345154018476680030L;
         // Key bytes are taken big-endian from this long. For example, 0x0102030405060708L yields
         // the bytes 01 02 03 04 05 06 07 08.
         long key = seed ^ 0x78d9da7608f90bfeL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
               StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            // Shifting left by 8*i drops the higher bytes, and the unsigned shift right by 56 then
            // leaves byte i alone in the low eight bits.
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With rounds set to 1 the loop body runs once, with round 0, so only case 0 writes the
         // table.
         int rounds = 1;
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  // Entries 0 to 4 are produced by helper classes from a string, a byte and an
                  // int, and each one is later Base64-decoded and decrypted by a.
                  encoded[0] = GroupSeparatorText.decode("",
                        (byte) 26, 69);
                  encoded[1] = FirstSeparatorText.decode("",
                        (byte) 26, 65);
                  encoded[2] = SecondSeparatorText.decode("",
                        (byte) 26, 66);
                  encoded[3] = ThirdSeparatorText.decode("",
                        (byte) 26, 66);
                  encoded[4] = LengthErrorText.decode("",
                        (byte) 26, 70);
                  break;
               case 1:
                  encoded[0] = AlternateGroupSeparatorText.decode("",
                        (byte) 26, 68);
                  encoded[1] = AlternateFirstSeparatorText.decode("",
                        (byte) 26, 67);
                  encoded[2] = AlternateSecondSeparatorText.decode("",
                        (byte) 26, 67);
                  encoded[3] = AlternateThirdSeparatorText.decode("",
                        (byte) 26, 68);
                  encoded[4] = AlternateLengthErrorText.decode("",
                        (byte) 26, 67);
                  break;
               case 2:
                  encoded[0] = SpareGroupSeparatorText.decode("",
                        (byte) 26, 67);
                  break;
               case 4:
                  encoded[0] = ReserveGroupSeparatorText.decode("",
                        (byte) 26, 68);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Throws the original throwable unchanged, checked or not. Because this runs inside the
         // static initializer, the class then fails to initialize.
         throw rethrow(thrown);
      }
   }

   public static String toAddressString(InetAddress addr) {
      // getAddress returns four bytes for IPv4 and sixteen for IPv6, which selects the branch in
      // formatAddress.
      return formatAddress(addr.getAddress());
   }

   public static String formatAddress(byte[] addr) {
      // A null array throws NullPointerException here, before any branch is taken.
      switch (addr.length) {
         case 4:
            // Java bytes are signed, so each byte is ANDed with its mask field before it is
            // concatenated. A byte promoted to int without a mask would print negative numbers for
            // high values.
            return (addr[firstOctetIndex] & firstOctetMask) + firstSeparator(firstSeparatorIndex, firstSeparatorKey)
                  + (addr[secondOctetIndex] & secondOctetMask)
                  + secondSeparator(secondSeparatorIndex, secondSeparatorKey ^ secondSeparatorKeyMask)
                  + (addr[thirdOctetIndex] & thirdOctetMask)
                  + thirdSeparator(thirdSeparatorIndex, thirdSeparatorKey ^ thirdSeparatorKeyMask)
                  + (addr[fourthOctetIndex] & fourthOctetMask);
         case 16: {
            StringBuilder builder = new StringBuilder(ipv6Capacity);
            for (int group = firstGroup; group < groupCount; group++) {
               // Each group is one int built from two bytes of the array, each shifted and masked
               // by its own fields. Integer.toHexString prints no leading zeros, so the width of a
               // group's text varies with its value.
               builder.append(Integer.toHexString(addr[group << highByteShift] << byteShift & highByteMask
                     | addr[(group << lowByteShift) + lowByteOffset] & lowByteMask));
               // The separator is added only for groups below lastGroup, so whether a trailing
               // separator appears depends on lastGroup relative to groupCount.
               if (group < lastGroup) {
                  builder.append(groupSeparator(groupSeparatorIndex, groupSeparatorKey ^ groupSeparatorKeyMask));
               }
            }
            return builder.toString();
         }
         default:
            // The message is the decoded prefix followed by the rejected length. For example, a
            // five-byte array produces the prefix followed by "5".
            throw new IllegalArgumentException(lengthErrorPrefix(lengthErrorIndex, lengthErrorKey ^ lengthErrorKeyMask)
                  + addr.length);
      }
   }

   // Decrypts the string at the given index once and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The decryption key depends on the key argument. Once decoded[index] is set, later calls
      // return the cached text and never use key.
      long derived = key ^ 4L ^ 0x78d9da7608f90bfeL;
      // The check and the store are not synchronized. Concurrent first calls can both decrypt, and
      // each writes its own result into the same slot.
      if (decoded[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A failed cipher or key-factory lookup becomes an unchecked exception, so callers
            // only declare the decryption exceptions.
            throw new RuntimeException(CipherFailureText.decode("",
                  (byte) 42, 69));
         }
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (derived >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (derived << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64 decoding, padding and block-size failures propagate to the caller, and nothing
         // is cached when they occur.
         decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
      }
      return decoded[index];
   }

   // Links a call site to the string decoder above.
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Looks up a static method of this class whose name and descriptor are built at run time,
         // then adapts it with asType to the type the caller asked for. asType throws when the
         // types cannot be converted, and that failure reaches the catch below.
         return new MutableCallSite(lookup.findStatic(AddressCodec.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(BootstrapDescriptorText.decode("",
                     (byte) 75, 66), AddressCodec.class.getClassLoader()))
               .asType(type));
      } catch (Exception e) {
         // The message names the requested site and its type, and the original exception is kept
         // as the cause.
         throw new RuntimeException(BootstrapFailurePrefixText.decode("",
               (byte) 75, 70) + name
               + BootstrapFailureInfixText.decode("", (byte) 75, 66)
               + type.toString(), e);
      }
   }

   /**
    * T is inferred at the call site, so a checked throwable can be thrown without wrapping or
    * declaring it. The RuntimeException return type only allows callers to write "throw
    * rethrow(x)".
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   private static String firstSeparator(int index, long key) {
      // Cell 0 holds this accessor's call site, or the LinkageError from linking it. A stored
      // error is rethrown on every later call, and linking is not tried again.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // If two threads link at the same time, both continue with whichever Linkage keep
            // stored first.
            linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
         } catch (LinkageError error) {
            linked = Linkage.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs the exact static types (int, long) returning String, which match
         // siteType. Any other shape throws WrongMethodTypeException.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Anything thrown by the target, including checked exceptions, reaches the caller
         // unchanged.
         throw Linkage.pass(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Cell 1 holds the handle that every accessor passes to Linkage.site, so it is looked up
      // once and shared by all five sites.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            linked = Linkage.keep(1,
                  MethodHandles.lookup()
                        .findStatic(AddressCodec.class, "", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into LinkageErrors so they can be cached and rethrown
            // the same way as other linking errors.
            linked = Linkage.keep(1, null, Linkage.failure(error));
         } catch (LinkageError error) {
            linked = Linkage.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   private static MethodType bootstrapType() {
      // This must match the bootstrap signature (Lookup, String, MethodType) returning Object, or
      // findStatic fails.
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType siteType() {
      // Every call site is created with this type, and Linkage.site rejects a site whose target
      // type differs from it.
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String secondSeparator(int index, long key) {
      // Works the same way as firstSeparator, cached in cell 2.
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

   private static String thirdSeparator(int index, long key) {
      // Works the same way as firstSeparator, cached in cell 3.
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

   private static String groupSeparator(int index, long key) {
      // Works the same way as firstSeparator, cached in cell 4.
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

   private static String lengthErrorPrefix(int index, long key) {
      // Works the same way as firstSeparator, cached in cell 5.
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

   // Caches each linked call site, or the error raised while linking it.
   private static final class Linkage {
      /**
       * Cells 0 and 2 to 5 hold call sites, and cell 1 holds the bootstrap handle.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
      final Object value;
      /**
       * When error is set, get throws it instead of returning value.
       */
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static Linkage keep(int cell, Object value, LinkageError error) {
         // The first writer wins, because compareAndSet only succeeds while the cell is still
         // null. The returned entry is whatever is stored, which may have come from another
         // thread.
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            // The arguments are the lookup, the name and the type, in that order. The bootstrap
            // must return a CallSite whose target type equals arguments[2].
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            // Errors pass through unchanged, while every other throwable is wrapped in
            // BootstrapMethodError, the same form the JVM uses for failed call-site bootstraps.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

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

      static LinkageError failure(ReflectiveOperationException thrown) {
         // An existing LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         // NoSuchMethodException and NoSuchFieldException map to their matching Error types, and
         // any other exception maps to IncompatibleClassChangeError.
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
         // The cause is the original exception's cause when it has one, and otherwise the
         // exception itself.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * This uses the same unchecked rethrow as AddressCodec.rethrow.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

/*
 * Reads the Netty artifact version when the class loads, or else a string from a decryptor reached
 * through a lazily linked MutableCallSite, and offers parsing of that version into integers plus
 * two range checks. The static initializer sets every index and limit field, allocates both string
 * tables, fills the encoded table with initStrings and only then assigns version, so later methods
 * see all fields set. parseVersionNumbers splits version on a separator obtained the same way, and
 * isLegacyVersion and isNewVersion compare chosen parts against stored limits. Each lazily linked
 * value lives in one slot of CallSiteCell.cells, where only the first stored result or linkage
 * error is kept and reused.
 */
package com.prisarel.antibot;

import io.netty.util.Version;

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
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All members are static, so state is shared across the whole class loader and set once during
 * class initialization.
 */
public class VersionChecker {
   static int secondPartIndex;
   static int protocolPartIndex;
   static int secondValueSlot;
   static int firstPartIndex;
   static int decryptCacheSize;
   static int majorPartIndex;
   static String[] encodedStrings;
   static int partCount;
   static int thirdValueSlot;
   static int firstValueSlot;
   static int fallbackFlag;
   static String[] decodedStrings;
   static long bootstrapSeedB;
   static int majorLimit;
   static int buildLimit;
   static long cipherKey;
   static long separatorSeed;
   /**
    * Index passed to the decryptor when fetching the separator used by parseVersionNumbers.
    */
   static int separatorCode = (0 >>> 236 | 0 << ~236 + 1) & ~0;
   static int thirdPartIndex;
   static int patchPartIndex;
   static int partKeyIndex;
   static final String version;
   static int bootstrapIndex;
   static int protocolValue;
   static int minorLimit;
   static int legacyFlag;
   static int buildPartIndex;
   static int encodedStringCount;
   static int newMinorLimit;
   static int newMinorPartIndex;
   static long partSeed;
   static int minPartCount;
   static int matchFlag;
   static int mismatchFlag;
   static int patchPartIndexY;
   static int minorPartIndex;
   static int patchLimit;
   static long bootstrapSeedA;
   static int minorValue;

   static {
      // Int fields below come from Integer.reverse or from a rotation of the form x >>> n | x <<
      // -n, where Java masks shift counts to five bits for int and six for long; separatorSeed and
      // partSeed reverse the same constant, so they are equal.
      separatorSeed = Long.reverse(6138921497236791614L);
      minPartCount = 25165824 >>> 247 | 25165824 << -247;
      firstPartIndex = Integer.reverse(0);
      secondPartIndex = Integer.reverse(Integer.MIN_VALUE);
      thirdPartIndex = 524288 >>> 210 | 524288 << ~210 + 1;
      partCount = (49152 >>> 142 | 49152 << -142) & ~0;
      firstValueSlot = 0 >>> 212 | 0 << ~212 + 1;
      secondValueSlot = 512 >>> 105 | 512 << -105;
      thirdValueSlot = (1048576 >>> 83 | 1048576 << ~83 + 1) & ~0;
      partKeyIndex = (8192 >>> 109 | 8192 << -109) & ~0;
      partSeed = Long.reverse(6138921497236791614L);
      majorPartIndex = Integer.reverse(0);
      majorLimit = Integer.reverse(536870912);
      minorPartIndex = Integer.reverse(0);
      minorValue = Integer.reverse(536870912);
      patchPartIndex = (268435456 >>> 60 | 268435456 << ~60 + 1) & ~0;
      patchLimit = 32768 >>> 15 | 32768 << -15;
      buildPartIndex = (256 >>> 103 | 256 << -103) & ~0;
      minorLimit = (196 >>> 2 | 196 << ~2 + 1) & ~0;
      legacyFlag = (512 >>> 105 | 512 << -105) & ~0;
      mismatchFlag = Integer.reverse(0);
      protocolPartIndex = Integer.reverse(0);
      protocolValue = Integer.reverse(536870912);
      newMinorPartIndex = 256 >>> 232 | 256 << ~232 + 1;
      newMinorLimit = (128 >>> 199 | 128 << -199) & ~0;
      patchPartIndexY = Integer.reverse(1073741824);
      buildLimit = 2240 >>> 102 | 2240 << ~102 + 1;
      matchFlag = Integer.reverse(Integer.MIN_VALUE);
      fallbackFlag = Integer.reverse(0);
      decryptCacheSize = 96 >>> 101 | 96 << -101;
      encodedStringCount = (786432 >>> 242 | 786432 << ~242 + 1) & ~0;
      bootstrapIndex = Integer.reverse(1073741824);
      bootstrapSeedA = Long.reverse(-2940335351542128322L);
      bootstrapSeedB = Long.reverse(-9079256848778919936L);
      // Both arrays must exist before initStrings writes encodedStrings and before a() reads and
      // fills decodedStrings; decodedStrings' length bounds the indexes a() accepts.
      decodedStrings = new String[decryptCacheSize];
      encodedStrings = new String[encodedStringCount];
      // Must precede the version assignment, because the fallback path decrypts an entry of
      // encodedStrings.
      initStrings();
      // Use the Netty artifact version if one is found, otherwise a built-in fallback
      Map versions = Version.identify(Version.class.getClassLoader());
      // With several Netty artifacts found, the map's iteration order decides whose version is
      // used; the fallback decrypts entry bootstrapIndex with the XOR of the two seeds as its key
      // input.
      version = !versions.isEmpty() ? ((Version) versions.values().iterator().next()).artifactVersion() : linkFallbackVersion(bootstrapIndex, bootstrapSeedA ^ bootstrapSeedB);
   }

   // Decrypts the encoded string at the given index once and caches the result; looked up by name from bootstrap
   private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // Derives the 64-bit key from the caller's seed; the same seed always yields the same key
      // and so the same plaintext.
      long key = seed ^ 0x41L ^ 0xab216e5645e17a48L;
      // The null check is the cache; it is not synchronized, so two threads may both decrypt, each
      // storing an equal string.
      if (decodedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Any failure to obtain the cipher or key factory becomes a RuntimeException without
            // the original cause.
            throw new RuntimeException(ConfigStrings.decode("", (byte)33, 68));
         }

         // Splits the key big-endian: byte i is taken by shifting left 8*i bits and then
         // unsigned-right 56, so 0x0102030405060708 gives bytes 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the eight key bytes built above.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes the stored text, decrypts it and reads the result as UTF-8.
         decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
      }

      return decodedStrings[index];
   }

   /**
    * Returns null when version is null, when the split yields fewer than minPartCount parts, or
    * when any of the three chosen parts fails to parse, logging only in the last case.
    */
   @Nullable
   public static int[] parseVersionNumbers() {
      if (version != null) {
         // String.split treats the separator as a regular expression, so regex metacharacters in
         // it are not literal.
         String[] parts = version.split(linkSeparator(separatorCode, separatorSeed));
         if (parts.length >= minPartCount) {
            Integer first = StringCipher2.parseInteger(parts[firstPartIndex]);
            Integer second = StringCipher2.parseInteger(parts[secondPartIndex]);
            Integer third = StringCipher2.parseInteger(parts[thirdPartIndex]);
            // A null from parseInteger counts as unparsable; one bad part rejects the whole
            // version.
            if (first == null || second == null || third == null) {
               ConsoleLogger.log(linkErrorPrefix(partKeyIndex, partSeed) + version);
               return null;
            }

            // The array length and slot fields decide where each parsed part lands; the check
            // methods read it through their own index fields, which must stay below partCount.
            int[] numbers = new int[partCount];
            numbers[firstValueSlot] = first;
            numbers[secondValueSlot] = second;
            numbers[thirdValueSlot] = third;
            return numbers;
         }
      }

      return null;
   }

   public static String getVersion() {
      return version;
   }

   /**
    * Null numbers fall to the second branch; each outcome is the low bit of a stored flag rather
    * than a literal boolean.
    */
   public static boolean isLegacyVersion() {
      int[] numbers = parseVersionNumbers();
      // Since && binds tighter than ||, this reads: major below majorLimit, or minor equal to
      // minorValue together with patch below patchLimit or build below minorLimit.
      return numbers != null && (numbers[majorPartIndex] < majorLimit || numbers[minorPartIndex] == minorValue && (numbers[patchPartIndex] < patchLimit || numbers[buildPartIndex] < minorLimit))
         ? (legacyFlag & 1) != 0
         : (mismatchFlag & 1) != 0;
   }

   /**
    * All three comparisons must hold for the first flag; null numbers or any failed comparison
    * give the low bit of fallbackFlag.
    */
   public static boolean isNewVersion() {
      int[] numbers = parseVersionNumbers();
      return numbers != null && numbers[protocolPartIndex] == protocolValue && numbers[newMinorPartIndex] < newMinorLimit && numbers[patchPartIndexY] < buildLimit
         ? (matchFlag & 1) != 0
         : (fallbackFlag & 1) != 0;
   }

   // Links a call site to the string decryptor
   static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         // Finds a static method by the name in the byte array and a descriptor from
         // MessageDecoderF, then asType adapts it to the caller's requested type before it becomes
         // the call site target.
         return new MutableCallSite(lookup.findStatic(VersionChecker.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoderF.decode("", (byte)47, 67), VersionChecker.class.getClassLoader()))
            .asType(type));
      } catch (Exception e) {
         // The message includes the requested name and type, and the original exception is kept as
         // the cause.
         throw new RuntimeException(ExceptionStrings.decode("", (byte)47, 70) + name + Decoder10.decode("", (byte)47, 65) + type.toString(), e);
      }
   }

   /**
    * Builds a decrypting DES cipher from cipherKey the same way a() does, then fills
    * encodedStrings.
    */
   static void initStrings() {
      try {
         cipherKey = 8973267577663622379L;
         long key = cipherKey ^ 0xab216e5645e17a48L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(key >>> 56));

         for (int position = 1; position < 8; position++) {
            keyBytes[position] = (byte)((int)(key << position * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

         // With rounds fixed at 1, only case 0 runs, filling slots 0 to 2.
         int rounds = 1;
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  encodedStrings[0] = Decoder5.decode("", (byte)19, 68);
                  encodedStrings[1] = CodeDecoder.decode("", (byte)19, 69);
                  encodedStrings[2] = Decoder11.decode("", (byte)19, 66);
                  break;
               case 1:
                  encodedStrings[0] = Decoder12.decode("", (byte)19, 66);
                  encodedStrings[1] = Decoder5.decodeAlternate("", (byte)19, 66);
                  encodedStrings[2] = Decoder6.decode("", (byte)19, 67);
                  break;
               case 2:
                  encodedStrings[0] = ExceptionStrings.decodeAlternate("", (byte)19, 67);
                  break;
               case 4:
                  encodedStrings[0] = Decryptor.decode("", (byte)19, 65);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Passes any throwable on unchanged, checked ones included, so class initialization fails
         // with the original exception.
         throw rethrow(thrown);
      }
   }

   /**
    * The cast to T is erased, so a checked exception escapes without being declared; the return
    * type lets callers write throw rethrow(...).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T)thrown;
   }

   /**
    * Slot 0 caches the call site for the fallback version; the first call links it and later calls
    * reuse it.
    */
   private static String linkFallbackVersion(int index, long seed) {
      CallSiteCell linked = CallSiteCell.cells.get(0);
      if (linked == null) {
         try {
            // Runs the bootstrap handle with a lookup, an empty name and the (int, long) to String
            // type, the same arguments bootstrap expects.
            linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            // The linkage error is stored so every later call rethrows it instead of relinking.
            linked = CallSiteCell.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int, long) to String;
         // CallSiteCell.site has already checked this.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Slot 1 caches the handle to the bootstrap method shared by all three linking methods.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCell linked = CallSiteCell.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(VersionChecker.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into the matching LinkageError before caching, so
            // get() can rethrow them unchecked.
            linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   /**
    * Matches bootstrap's parameters: a lookup, a name and a requested method type.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The type every linked call site must have, matching a(int, long).
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same linking pattern as linkFallbackVersion, kept in slot 2 for the version separator.
    */
   private static String linkSeparator(int index, long seed) {
      CallSiteCell linked = CallSiteCell.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   /**
    * Same linking pattern, kept in slot 3 for the text logged before an unparsable version.
    */
   private static String linkErrorPrefix(int index, long seed) {
      CallSiteCell linked = CallSiteCell.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCell.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, seed);
      } catch (Throwable thrown) {
         throw CallSiteCell.pass(thrown);
      }
   }

   // Holds a linked value or the linkage error for one call site slot
   private static final class CallSiteCell {
      /**
       * Four slots, indexes 0 to 3, one per linking method above.
       */
      static final AtomicReferenceArray<VersionChecker.CallSiteCell> cells;
      final Object value;
      final LinkageError error;

      CallSiteCell(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet from null lets only the first writer win; reading back gives losing threads
       * the winner's cell, value or error.
       */
      static VersionChecker.CallSiteCell keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new VersionChecker.CallSiteCell(value, error));
         return cells.get(cell);
      }

      /**
       * A cached error is thrown again on every access.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Rejects a bootstrap result that is not a CallSite or whose target type differs from
       * arguments[2], the requested type; Errors pass through, other throwables are wrapped in
       * BootstrapMethodError.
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

      /**
       * Needs at least two parameters with a Lookup first; the identity handle for arguments[2]
       * casts the bootstrap result to that class.
       */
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
       * A LinkageError cause is returned as is; otherwise the default IncompatibleClassChangeError
       * is replaced by the subtype matching the exception.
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

            // The cause is the original exception's cause if it has one, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow as rethrow, used after invokeExact so target exceptions reach the
       * caller unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T)thrown;
      }

      static {
         // Slots start null, meaning not yet linked.
         cells = new AtomicReferenceArray<VersionChecker.CallSiteCell>(4);
      }
   }
}

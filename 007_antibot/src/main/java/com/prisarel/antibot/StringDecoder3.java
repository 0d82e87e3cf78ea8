/*
 * Builds, when the class loads, a table of three resource-location records and two text constants
 * from encrypted string entries, then passes that table to a ClassDefiner for matching or
 * class-loader lookup. Each string is fetched through a call site that is linked lazily and
 * targets the decrypting method. A resolve helper links a MutableCallSite through the bootstrap
 * method once, stores it in a shared atomic cell, and invokes it with an index and key. The
 * decrypting method turns the key into an 8-byte DES key, decrypts the Base64 entry, and caches
 * the plaintext by index. The static initializer fills the encrypted table before any resolve
 * helper runs, and that order is required.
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

public class StringDecoder3 {
   private static int thirdFlag;
   private static int locationCount;
   private static int internalTextIndex;
   private static long thirdQuaternaryKeyMask;
   private static int secondQuaternaryIndex;
   private static long firstSecondaryKey;
   private static long secondTertiaryKeyMask;
   private static int thirdTertiaryIndex;
   private static int firstSecondaryIndex;
   private static long secondSecondaryKey;
   private static int internalTextIndexMask;
   private static long thirdSecondaryKeyMask;
   private static int secondTertiaryIndex;
   private static long internalTextKey;
   private static int thirdQuaternaryIndex;
   private static long thirdSecondaryKey;
   private static int secondFlag;
   private static long thirdTertiaryKey;
   private static long thirdQuaternaryKey;
   /**
    * Decrypted once in the static initializer through resolveDisplayText, so its value is fixed
    * for the life of the class.
    */
   public static final String DISPLAY_TEXT;
   private static long secondTertiaryKey;
   private static int thirdAttributeCount;
   private static int secondPrimaryIndex;
   private static int firstPrimaryIndex;
   private static long secondQuaternaryKey;
   private static int firstQuaternaryIndexMask;
   private static int thirdTertiaryIndexMask;
   private static int firstQuaternaryIndex;
   /**
    * Holds exactly three DefaultResourceLocation entries, built in the static initializer and
    * shared by matches and resolveHandler; the array itself is never replaced after class
    * initialization.
    */
   private static final ResourceLocation[] locations;
   private static int displayTextIndex;
   /**
    * Sizes decryptedStrings, so every index passed to the decrypting method must be below it. The
    * expression x >>> n | x << -n is a 32-bit rotation, because Java masks int shift counts to
    * their low five bits.
    */
   private static int cacheSize = (-536870912 >>> 156 | -536870912 << -156) & ~0;
   private static final String INTERNAL_TEXT;
   /**
    * Base64 ciphertexts indexed the same way as decryptedStrings; filled by loadEncryptedStrings
    * and read by the decrypting method.
    */
   private static String[] encryptedStrings;
   private static long thirdPrimaryKey;
   private static int firstSlot;
   private static long firstPrimaryKey;
   private static int firstFlag;
   private static long displayTextKey;
   private static long firstTertiaryKey;
   private static int secondSlot;
   private static int firstAttributeCount;
   private static int secondAttributeCount;
   private static int secondSecondaryIndexMask;
   private static int secondSecondaryIndex;
   /**
    * Sizes encryptedStrings. It uses the same rotate-by-shift form, and the trailing & ~0 masks
    * leave the value unchanged.
    */
   private static int encryptedCount = ~0 & (229376 >>> 46 | 229376 << ~46 + 1) & ~0;
   private static int thirdSlot;
   private static long firstQuaternaryKey;
   private static long secondPrimaryKey;
   private static int thirdPrimaryIndex;
   /**
    * Plaintext cache: a null slot means that index has not been decrypted yet.
    */
   private static String[] decryptedStrings;
   private static long thirdPrimaryKeyMask;
   private static int firstTertiaryIndex;
   private static int thirdSecondaryIndex;
   /**
    * Assigned inside loadEncryptedStrings and XORed with a constant there to form that method's
    * key.
    */
   private static long seed;

   static {
      // Each index and key below is recomputed from a constant by a rotation or by
      // Integer/Long.reverse, which mirrors the bits. The key fields with a Mask partner are XORed
      // with it at the call site, and index fields with a Mask partner are ANDed with it.
      internalTextIndex = 0 >>> 176 | 0 << ~176 + 1;
      internalTextIndexMask = (-1 >>> 255 | -1 << ~255 + 1) & ~0;
      internalTextKey = Long.reverse(-2269836171452757679L);
      displayTextIndex = Integer.reverse(Integer.MIN_VALUE);
      displayTextKey = Long.reverse(-2269836171452757679L);
      locationCount = Integer.reverse(-1073741824);
      firstSlot = (0 >>> 191 | 0 << -191) & ~0;
      firstPrimaryIndex = 1073741824 >>> 61 | 1073741824 << ~61 + 1;
      firstPrimaryKey = Long.reverse(-2269836171452757679L);
      firstSecondaryIndex = Integer.reverse(-1073741824);
      firstSecondaryKey = Long.reverse(-2269836171452757679L);
      firstTertiaryIndex = (33554432 >>> 23 | 33554432 << ~23 + 1) & ~0;
      firstTertiaryKey = Long.reverse(-2269836171452757679L);
      firstQuaternaryIndex = 167772160 >>> 185 | 167772160 << ~185 + 1;
      firstQuaternaryIndexMask = -1 >>> 246 | -1 << -246;
      firstQuaternaryKey = Long.reverse(-2269836171452757679L);
      firstFlag = Integer.reverse(0);
      firstAttributeCount = (0 >>> 54 | 0 << ~54 + 1) & ~0;
      secondSlot = 64 >>> 6 | 64 << ~6 + 1;
      secondPrimaryIndex = Integer.reverse(1610612736);
      secondPrimaryKey = Long.reverse(-2269836171452757679L);
      secondSecondaryIndex = Integer.reverse(-536870912);
      secondSecondaryIndexMask = (-1 >>> 214 | -1 << ~214 + 1) & ~0;
      secondSecondaryKey = Long.reverse(-2269836171452757679L);
      secondTertiaryIndex = (Integer.MIN_VALUE >>> 252 | Integer.MIN_VALUE << -252) & ~0;
      secondTertiaryKey = Long.reverse(-7313867754107713199L);
      secondTertiaryKeyMask = Long.reverse(8791026472627208192L);
      secondQuaternaryIndex = (73728 >>> 173 | 73728 << -173) & ~0;
      secondQuaternaryKey = Long.reverse(-2269836171452757679L);
      secondFlag = 0 >>> 96 | 0 << -96;
      secondAttributeCount = Integer.reverse(0);
      thirdSlot = 8 >>> 2 | 8 << ~2 + 1;
      thirdPrimaryIndex = (5242880 >>> 211 | 5242880 << ~211 + 1) & ~0;
      thirdPrimaryKey = Long.reverse(-7313867754107713199L);
      thirdPrimaryKeyMask = Long.reverse(8791026472627208192L);
      thirdSecondaryIndex = 180224 >>> 206 | 180224 << ~206 + 1;
      thirdSecondaryKey = Long.reverse(-7313867754107713199L);
      thirdSecondaryKeyMask = Long.reverse(8791026472627208192L);
      thirdTertiaryIndex = Integer.reverse(805306368);
      thirdTertiaryIndexMask = Integer.reverse(-1);
      thirdTertiaryKey = Long.reverse(-2269836171452757679L);
      thirdQuaternaryIndex = 218103808 >>> 120 | 218103808 << ~120 + 1;
      thirdQuaternaryKey = Long.reverse(-7313867754107713199L);
      thirdQuaternaryKeyMask = Long.reverse(8791026472627208192L);
      thirdFlag = Integer.reverse(0);
      thirdAttributeCount = (0 >>> 203 | 0 << ~203 + 1) & ~0;
      // Both arrays must exist before loadEncryptedStrings writes into them and before any resolve
      // helper reads them, so these allocations must stay ahead of the calls below.
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      // Must run before INTERNAL_TEXT and the locations are built, because every resolve helper
      // ends in the decrypting method, which reads encryptedStrings.
      loadEncryptedStrings();
      INTERNAL_TEXT = resolveInternalText(internalTextIndex & internalTextIndexMask, internalTextKey);
      DISPLAY_TEXT = resolveDisplayText(displayTextIndex, displayTextKey);
      // The array length and the three slot indices come from the fields above. A slot outside the
      // array would raise ArrayIndexOutOfBoundsException during class initialization and leave the
      // class unusable.
      ResourceLocation[] resourceLocations = new ResourceLocation[locationCount];
      // Each location gets four decrypted strings, a boolean flag taken from a nonzero test, and
      // an empty-slot ResourceAttribute array whose length is the matching attribute count.
      resourceLocations[firstSlot] = new DefaultResourceLocation(resolveFirstPrimary(firstPrimaryIndex, firstPrimaryKey),
            resolveFirstSecondary(firstSecondaryIndex, firstSecondaryKey),
            resolveFirstTertiary(firstTertiaryIndex, firstTertiaryKey),
            resolveFirstQuaternary(firstQuaternaryIndex & firstQuaternaryIndexMask, firstQuaternaryKey),
            firstFlag != 0, new ResourceAttribute[firstAttributeCount]);
      resourceLocations[secondSlot] = new DefaultResourceLocation(resolveSecondPrimary(secondPrimaryIndex, secondPrimaryKey),
            resolveSecondSecondary(secondSecondaryIndex & secondSecondaryIndexMask, secondSecondaryKey),
            resolveSecondTertiary(secondTertiaryIndex, secondTertiaryKey ^ secondTertiaryKeyMask),
            resolveSecondQuaternary(secondQuaternaryIndex, secondQuaternaryKey), secondFlag != 0,
            new ResourceAttribute[secondAttributeCount]);
      resourceLocations[thirdSlot] = new DefaultResourceLocation(resolveThirdPrimary(thirdPrimaryIndex, thirdPrimaryKey ^ thirdPrimaryKeyMask),
            resolveThirdSecondary(thirdSecondaryIndex, thirdSecondaryKey ^ thirdSecondaryKeyMask),
            resolveThirdTertiary(thirdTertiaryIndex & thirdTertiaryIndexMask, thirdTertiaryKey),
            resolveThirdQuaternary(thirdQuaternaryIndex, thirdQuaternaryKey ^ thirdQuaternaryKeyMask), thirdFlag != 0,
            new ResourceAttribute[thirdAttributeCount]);
      // Published only after all three slots are filled, so callers of matches or resolveHandler
      // see a complete table.
      locations = resourceLocations;
   }

   /**
    * Delegates the whole check to the definer, passing the shared three-entry table.
    */
   public static boolean matches(ClassDefiner definer) {
      return definer.matchesAny(locations);
   }

   // Bootstrap for the dynamic call sites: links them to the string decryption method "a"
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Wraps the found handle in a MutableCallSite after adapting it with asType to the requested
      // type. CallSiteCache.site later rejects the result if the target type differs from what the
      // caller asked for.
      try {
         MutableCallSite callSite = new MutableCallSite(
            lookup.findStatic(
                  StringDecoder3.class,
                  new String(new byte[]{97}, StandardCharsets.UTF_8),
                  MethodType.fromMethodDescriptorString(StringCipherI.unscramble("", (byte)107, 70), StringDecoder3.class.getClassLoader())
               )
               .asType(type)
         );
         return callSite;
      } catch (Exception e) {
         // Any lookup or type failure is rethrown unchecked. The message is built from the
         // requested name and type, and the original exception is kept as the cause.
         throw new RuntimeException(EncodedStringTable4.decode("", (byte)107, 65) + name + StringCipherI.decrypt("", (byte)107, 66) + type.toString(), e);
      }
   }

   // Decrypts the string at the given index once and caches the result
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with two constants, so the same stored key always yields the
      // same DES key.
      long derivedKey = key ^ 0x5eL ^ 0xaa3d9822c9c3787cL;
      // Decryption runs only on the first request for an index; later calls return the cached
      // plaintext without touching the cipher.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder2.reveal("", (byte)76, 68));
         }

         // Splits the long into eight bytes, most significant first. For example, derivedKey
         // 0x0102030405060708 gives bytes 01,02,...,08, because shifting left by i*8 and then
         // right by 56 isolates byte i.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(derivedKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(derivedKey << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes. A wrong key or damaged
         // ciphertext surfaces as BadPaddingException or IllegalBlockSizeException from doFinal.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The Base64 text is decoded to raw bytes before decryption, and the plaintext bytes are
         // read as UTF-8.
         decryptedStrings[index] = new String(
            cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
            StandardCharsets.UTF_8
         );
      }

      return decryptedStrings[index];
   }

   /**
    * Like matches, this hands the shared table to the definer and returns whatever class loader it
    * resolves.
    */
   public static DriverClassLoader resolveHandler(ClassDefiner definer) {
      return definer.resolve(locations);
   }

   /**
    * Fills encryptedStrings by index. Any failure, checked or not, is rethrown unchanged through
    * rethrow and aborts class initialization.
    */
   private static void loadEncryptedStrings() {
      try {
         seed = -8461247283466863015L;
         long key = seed ^ 0xaa3d9822c9c3787cL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         // Same big-endian byte split as in the decrypting method, here applied to seed XOR the
         // constant.
         keyBytes[0] = (byte)((int)(key >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The stage loop runs once per value below count and dispatches on the stage number
         // through the switch.
         int count = 1;

         for(int stage = 0; stage < count; ++stage) {
            switch (stage) {
               case 0:
                  encryptedStrings[0] = CipherTextSource.decrypt("", (byte)86, 66);
                  encryptedStrings[1] = EncodedLiteralSource.restore("", (byte)86, 69);
                  encryptedStrings[2] = SealedStringSource.unscramble("", (byte)86, 70);
                  encryptedStrings[3] = ObscuredTextSource.reveal("", (byte)86, 68);
                  encryptedStrings[4] = MaskedStringSource.decrypt("", (byte)86, 66);
                  encryptedStrings[5] = HiddenTextSource.unmask("", (byte)86, 67);
                  encryptedStrings[6] = StringCipherI.unscramble("", (byte)86, 70);
                  encryptedStrings[7] = ScrambledTextSource.reveal("", (byte)86, 68);
                  encryptedStrings[8] = PackedStringSource.unscramble("", (byte)86, 70);
                  encryptedStrings[9] = EncodedStringTable4.unscramble("", (byte)86, 70);
                  encryptedStrings[10] = WrappedTextSource.restore("", (byte)86, 69);
                  encryptedStrings[11] = CodedStringSource.unmask("", (byte)86, 67);
                  encryptedStrings[12] = CodedStringSource.unscramble("", (byte)86, 70);
                  encryptedStrings[13] = PackedStringSource.unmask("", (byte)86, 67);
                  break;
               case 1:
                  encryptedStrings[0] = CipherStringSource.decrypt("", (byte)86, 66);
                  encryptedStrings[1] = EncryptedTextSource.restore("", (byte)86, 69);
                  encryptedStrings[2] = LockedStringSource.unmask("", (byte)86, 67);
                  encryptedStrings[3] = VeiledTextSource.unmask("", (byte)86, 67);
                  encryptedStrings[4] = GuardedStringSource.reveal("", (byte)86, 68);
                  encryptedStrings[5] = LockedStringSource.unmask("", (byte)86, 67);
                  encryptedStrings[6] = CipherStringSource.decode("", (byte)86, 65);
                  encryptedStrings[7] = ShieldedTextSource.unscramble("", (byte)86, 70);
                  encryptedStrings[8] = ProtectedStringSource.unscramble("", (byte)86, 70);
                  encryptedStrings[9] = ConcealedTextSource.reveal("", (byte)86, 68);
                  encryptedStrings[10] = DescriptorDecoder2.reveal("", (byte)86, 68);
                  encryptedStrings[11] = CodedStringSource.decrypt("", (byte)86, 66);
                  encryptedStrings[12] = CipherStringSource.restore("", (byte)86, 69);
                  encryptedStrings[13] = ObscuredTextSource.reveal("", (byte)86, 68);
                  break;
               case 2:
                  encryptedStrings[0] = CipherTextSource.unmask("", (byte)86, 67);
                  break;
               case 4:
                  encryptedStrings[0] = EncipheredStringSource.unmask("", (byte)86, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Written as throw rethrow(...) so the compiler sees a thrown expression and accepts the
         // method ending here.
         throw rethrow(thrown);
      }
   }

   /**
    * Generic erasure makes the cast unchecked at run time, so checked exceptions pass without
    * being declared or wrapped. The RuntimeException return type exists only so callers can write
    * throw.
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 caches the linked call site for this helper; on first use the site is created through
    * the bootstrap handle with decryptType.
    */
   private static String resolveInternalText(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(0);
      if (cached == null) {
         try {
            // A LinkageError during linking is stored instead of a site, so every later call
            // rethrows that same error rather than retrying.
            cached = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the target type to be exactly (int,long)String. CallSiteCache.site
         // has already checked this, and the cast to String plus the int/long arguments must keep
         // matching it.
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Rethrows whatever the target threw, including the decrypting method's checked crypto
         // exceptions, without wrapping.
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 1 is shared by every resolve helper, so the bootstrap handle is looked up once and
    * reused for all fourteen call sites.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache cached = CallSiteCache.cells.get(1);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(
               1,
               MethodHandles.lookup()
                  .findStatic(StringDecoder3.class, "", bootstrapType()),
               null
            );
         } catch (ReflectiveOperationException error) {
            // Reflective lookup exceptions are converted to the matching LinkageError subtype by
            // failure before being cached.
            cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(1, null, error);
         }
      }

      // Throws the cached LinkageError if the lookup failed; otherwise returns the handle.
      return (MethodHandle)cached.get();
   }

   /**
    * Matches the signature of the bootstrap method: Lookup, name and MethodType in, Object out.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Matches the signature of the decrypting method, (int,long)String, which every call site must
    * have.
    */
   private static MethodType decryptType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern as resolveInternalText, but it owns cell 2. Each resolve helper has its own
    * cell, from 0 and 2 through 14, so their call sites never collide.
    */
   private static String resolveDisplayText(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(2);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 3. Feeds the first string argument of the first location.
    */
   private static String resolveFirstPrimary(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(3);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String resolveFirstSecondary(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(4);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String resolveFirstTertiary(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(5);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String resolveFirstQuaternary(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(6);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 7. Starts the second location; cells 7 to 10 cover its four strings in order.
    */
   private static String resolveSecondPrimary(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(7);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String resolveSecondSecondary(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(8);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String resolveSecondTertiary(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(9);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String resolveSecondQuaternary(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(10);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 11. Starts the third location; cells 11 to 14 cover its four strings in order.
    */
   private static String resolveThirdPrimary(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(11);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String resolveThirdSecondary(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(12);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(12, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String resolveThirdTertiary(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(13);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(13, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   private static String resolveThirdQuaternary(int index, long key) {
      CallSiteCache cached = CallSiteCache.cells.get(14);
      if (cached == null) {
         try {
            cached = CallSiteCache.keep(14, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
         } catch (LinkageError error) {
            cached = CallSiteCache.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)cached.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Holds either a linked value or the LinkageError raised while linking it, so a failure is
    * remembered and replayed the same way on every later access.
    */
   private static final class CallSiteCache {
      /**
       * Fifteen cells: cell 1 for the bootstrap handle and the other fourteen for the resolve
       * helpers' call sites.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(15);
      final Object cachedValue;
      final LinkageError error;

      CallSiteCache(Object cachedValue, LinkageError error) {
         this.cachedValue = cachedValue;
         this.error = error;
      }

      /**
       * compareAndSet only installs the entry if the cell is still empty. If two threads race,
       * both get back the one entry that won, so every caller sees the same site.
       */
      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      /**
       * Either returns the value or throws the stored error; exactly one of the two is expected to
       * be set.
       */
      Object get() {
         if (error != null) {
            throw error;
         }

         return cachedValue;
      }

      /**
       * Calls the bootstrap with (lookup, name, type), so arguments[2] is the requested
       * MethodType. The result is accepted only if it is a CallSite whose target has exactly that
       * type.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }

            if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
       * Checks that the bootstrap takes at least two parameters with a Lookup first, invokes it,
       * then passes the result through an identity handle of the class in arguments[2], which
       * casts it to that type.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
       * A LinkageError cause is reused as is. Otherwise the checks run in sequence, and each
       * matching subtype overrides the default IncompatibleClassChangeError, so
       * NoSuchMethodException becomes NoSuchMethodError.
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

            // Keeps the deepest available cause for diagnosis: the wrapped cause if one exists,
            // otherwise the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
         }
      }

      /**
       * Same unchecked rethrow trick as the outer rethrow, which lets resolve helpers pass the
       * target's checked exceptions straight through.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

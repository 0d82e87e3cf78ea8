/*
 * Reports the running Netty version and a usable buffer allocator, and turns the version into
 * integer parts that isBlocked and isFlagged compare against stored thresholds. Class
 * initialization first fills a table of Base64 cipher texts, then reads the version through
 * Netty's Version.identify and picks an allocator; both results land in static finals that the
 * getters return. Text needed by the checks and log calls comes from linkedString0 to
 * linkedString5. Each of these links once, through the bootstrap c, to a(int, long), which
 * decrypts one table entry with a DESKeySpec key and caches it. LinkedCallSite keeps each linked
 * handle, or the error from linking it, in one of seven atomic slots so later calls reuse the
 * first stored outcome.
 */
package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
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

public class VersionChecker {
   /**
    * These int and long fields are read below as array lengths, array indices, comparison
    * thresholds and low-bit booleans, and as the int/long argument pairs handed to the
    * linkedString methods. All are fixed by their initializers before the static block runs.
    */
   private static int counters = 0 >>> 37 | 0 << 64 - 37;
   private static int firstFilter = -1 >>> 65 | -1 << -65;
   private static long seedD = Long.reverse(3996242986440554131L);
   private static int emptyArrayLength = Integer.reverse(-1073741824);
   private static int intSeedF = Integer.reverse(0);
   private static int seedG = 1024 >>> 8 | 1024 << -8 & -1;
   private static int seedH = 33554432 >>> 57 | 33554432 << 64 - 57 & -1;
   private static int intSeedI = 0 >>> 29 | 0 << -29 & -1;
   private static int seedJ = Integer.reverse(1073741824);
   private static int timeSeedB = 0 >>> 144 | 0 << -144 & -1;
   private static int zeroFlag = 8192 >>> 45 | 8192 << -45;
   private static int listSizeHint = Integer.reverse(-1);
   private static long intSeedN = Long.reverse(3996242986440554131L);
   private static int seedO = 3 >>> 128 | 3 << -128 & -1;
   private static int seedP = Integer.reverse(0);
   private static int limitTable = Integer.reverse(Integer.MIN_VALUE);
   private static int maskAll = 1 >>> 95 | 1 << 96 - 95 & -1;
   private static int seedS = 48 >>> 228 | 48 << -228 & -1;
   private static int keyByteT = Integer.reverse(0);
   private static int intTableIndexE = 256 >>> 200 | 256 << 64 - 200 & -1;
   private static int timeSeedA = Integer.reverse(1073741824);
   private static int seedW = 131072 >>> 240 | 131072 << 64 - 240 & -1;
   private static int allowedFlags = Integer.reverse(-1);
   private static long hostNameDefaultFlags = Long.reverse(3996242986440554131L);
   private static int blockedFlags = 0 >>> 165 | 0 << -165 & -1;
   private static int defaultAddressFlags = Integer.reverse(0);
   private static int intervalMillis = Integer.reverse(536870912);
   private static int trueResult = 0 >>> 14 | 0 << 128 - 14;
   private static int deniedResult = Integer.reverse(536870912);
   private static int resetValue = 0 >>> 231 | 0 << -231 & -1;
   private static int stringCacheSize = Integer.reverse(Integer.MIN_VALUE);
   private static int encryptedStringCount = 4096 >>> 76 | 4096 << -76 & -1;
   private static int seventhIndex = 32768 >>> 207 | 32768 << -207 & -1;
   private static int intTableIndexJ = 134217728 >>> 123 | 134217728 << 64 - 123 & -1;
   private static int ninthIndex = 16 >>> 68 | 16 << 96 - 68 & -1;
   private static int keyByteU = Integer.reverse(Integer.MIN_VALUE);
   private static int firstCounterIndex = 25690112 >>> 147 | 25690112 << -147 & -1;
   private static int counterArrayLength = Integer.reverse(1073741824);
   private static int fifthIndex = 16384 >>> 238 | 16384 << 128 - 238 & -1;
   private static int fourthCounterIndex = Integer.reverse(0);
   private static int sixthIndex = Integer.reverse(0);
   private static int secondListEnabled = Integer.reverse(Integer.MIN_VALUE);
   private static int active = 2097152 >>> 115 | 2097152 << 64 - 115 & -1;
   private static int eighthIndex = Integer.reverse(1073741824);
   private static int intTableIndexG = 8 >>> 3 | 8 << -3;
   private static int intTableIndexK = 293601280 >>> 119 | 293601280 << 64 - 119 & -1;
   private static int intTableIndexC = 0 >>> 40 | 0 << -40 & -1;
   private static int intTableIndexI = 262144 >>> 114 | 262144 << 64 - 114 & -1;
   private static int intTableIndexH = Integer.reverse(1610612736);
   private static int intTableIndexD = 1610612736 >>> 60 | 1610612736 << 96 - 60;
   private static long longTableIndexA = Long.reverse(8463813816792086163L);
   private static long longTableIndexB = Long.reverse(4755801206503243776L);
   private static int longTableSize = Integer.reverse(-1073741824);
   private static long longSeedE = Long.reverse(3996242986440554131L);
   private static int intTableIndexB = 1024 >>> 72 | 1024 << 96 - 72;
   private static int sizeIndex = Integer.reverse(-1);
   private static long longSeedG = Long.reverse(8463813816792086163L);
   private static int intSeedBf = Integer.reverse(-1610612736);
   private static long longSeedH = Long.reverse(4755801206503243776L);
   /**
    * A null entry means a() has not yet decrypted that index. Field initializers run before the
    * static block in textual order, so this array and encodedStrings already exist when the static
    * block starts.
    */
   private static String[] decryptedStringCache = new String[intTableIndexH];
   /**
    * Base64 cipher texts, one per index, read by a() on a cache miss; initEncodedStrings fills
    * them before any lookup can happen.
    */
   private static String[] encodedStrings = new String[intTableIndexD];
   /**
    * Assigned once in the static block; parseVersionParts still checks it for null before use.
    */
   private static final String nettyVersion;
   private static long cipherKeySeed;
   private static final ByteBufAllocator allocator;

   /**
    * Both getters return values fixed during class initialization, so the first call to either
    * triggers the static block.
    */
   public static ByteBufAllocator getAllocator() {
      return allocator;
   }

   public static String getNettyVersion() {
      return nettyVersion;
   }

   // Fills the encrypted string table that a(int, long) decrypts on demand
   private static void initEncodedStrings() {
      // Any throwable, checked or not, leaves through rethrowUnchecked unchanged, so a failure
      // here aborts class initialization with an ExceptionInInitializerError.
      try {
         cipherKeySeed = -3931933444577055058L;
         long keyBits = cipherKeySeed ^ 0xcf33b10bf4a610dbL;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (20 + 48), (byte) (31 + 38),
                 (byte) (6 + 77), (byte) (32 + 15), 67, (byte) (37 + 29), (byte) (41 + 26), (byte) (23 + 24),
                 (byte) (46 + 34), (byte) (19 + 56), (byte) (19 + 48), (byte) (3 + 80), (byte) (38 + 15),
                 (byte) (39 + 41), 97, (byte) (36 + 64), (byte) (94 + 6), (byte) (84 + 21), (byte) (88 + 22),
                 (byte) (17 + 86)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (54 + 14),
                 (byte) (22 + 47), 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBits >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
         byte rounds = 1;
         int round = 0;

         while(round < rounds) {
            switch(round) {
               case 0:
                  // Each entry comes from a helper taking the literal and two numeric arguments;
                  // a() later Base64-decodes and decrypts whatever text is stored here.
                  encodedStrings[0] = LiteralDecoderSeven.decipher("\u04fa\u0507\u04eb\u04f7\u0502\u04ff\u052a\u051a\u04fa\u0523\u0514\u04f9", (byte)84, 68);
                  encodedStrings[1] = DescriptorDecoder.unscramble("\u052a\u04eb\u0508\u0525\u051b\u052f\u0522\u052d\u050f\u0501\u052a\u04f9", (byte)84, 67);
                  encodedStrings[2] = LabelDecoder.deobfuscate("\u0585\u0580\u0560\u056b\u056a\u0588\u0578\u0559\u0559\u0572\u0574\u0562\u058e\u057e\u058a\u0550\u0556\u059b\u057a\u0564\u0573\u056c\u057e\u0588\u056d\u0590\u0593\u055b\u0582\u05a7\u0580\u0595", (byte)84, 70);
                  encodedStrings[3] = LiteralDecoderNine.deobfuscate("\u056a\u0555\u057c\u0569\u0568\u0547\u0565\u0550\u0568\u0573\u0589\u0558", (byte)84, 70);
                  encodedStrings[4] = DescriptorDecoder.unscramble("\u0512\u04fe\u04f7\u04f7\u0526\u052c\u050f\u04f9\u052a\u0511\u052c\u0502\u0513\u0518\u0520\u0527\u04f5\u050f\u0525\u052e\u0539\u053d\u0536\u0529\u0516\u04fc\u0530\u0514\u0540\u0538\u0505\u0544\u0513\u054a\u050a\u051b\u053e\u0537\u051a\u052e\u053a\u054b\u054f\u0551\u054b\u0558\u052f\u0525\u0529\u0517\u050e\u0525\u054f\u0551\u0528\u0539\u055a\u053e\u051e\u0556\u0544\u053a\u0562\u054a\u0528\u056c\u0555\u0547\u0547\u054e\u0563\u053d\u0568\u054b\u0554\u0552\u056d\u054c\u0552\u0536\u0539\u0564\u0559\u056a\u054a\u0547\u0544\u0545", (byte)84, 67);
                  encodedStrings[5] = ChannelDecoder.deobfuscate("\u0559\u0566\u054a\u0556\u0561\u055e\u0589\u0579\u0559\u0582\u0573\u0558", (byte)84, 70);
                  break;
               case 1:
                  encodedStrings[0] = LiteralDecoderFive.unscramble("\u051a\u052c\u04f5\u04e5\u04f6\u04f9\u04fa\u04fe\u0527\u04ff\u04f4\u0521\u04ee\u0522\u0501\u0531\u050e\u050b\u0512\u0518\u0531\u0507\u0504\u0505", (byte)84, 67);
                  encodedStrings[1] = EncodedTextDecoder.decipher("\u0500\u04fc\u051b\u0527\u0501\u04fb\u0530\u052a\u0510\u04ec\u051e\u04f9", (byte)84, 68);
                  encodedStrings[2] = MessageTextQ.decode("\u019c\u0197\u0177\u0182\u0181\u019f\u018f\u0170\u0170\u0189\u018b\u0179\u01a5\u0195\u01a1\u0167\u016d\u01b2\u0191\u017b\u018a\u0185\u0180\u0196\u01aa\u016f\u0188\u0184\u01bd\u01ae\u019b\u01b2\u01b1\u01b6\u01af\u01b0\u01b0\u0191\u0182\u0185\u01c6\u0188\u01c8\u018f", (byte)84, 65);
                  encodedStrings[3] = ChannelDecoder.decipher("\u0521\u0515\u04f4\u04e6\u0524\u0508\u0525\u0509\u04fc\u0524\u050e\u0515\u0533\u0504\u04f2\u04f6\u0518\u04f7\u0535\u053b\u052b\u0507\u0504\u0505", (byte)84, 68);
                  encodedStrings[4] = LabelDecoder.decipher("\u0512\u04fe\u04f7\u04f7\u0526\u052c\u050f\u04f9\u052a\u0511\u052c\u0502\u0513\u0518\u0520\u0527\u04f5\u050f\u0525\u052e\u0539\u053d\u0536\u0529\u0516\u04fc\u0530\u0514\u0540\u0538\u0505\u0544\u0513\u054a\u050a\u051b\u053e\u0537\u051a\u052e\u053a\u054b\u054f\u0551\u054b\u0558\u052f\u0525\u0529\u0517\u050e\u0525\u054f\u0551\u0528\u0539\u055a\u053e\u051e\u0556\u0544\u053a\u0562\u054a\u0528\u056c\u0555\u0547\u0547\u054e\u0563\u053d\u0568\u054b\u0554\u056d\u0544\u056f\u0535\u057a\u056c\u054e\u054a\u057b\u0556\u057d\u0544\u0545", (byte)84, 68);
                  encodedStrings[5] = StringDecoderC.decode("\u019e\u018a\u0182\u0182\u019e\u0173\u01a3\u0185\u0186\u0166\u019c\u018b\u0199\u017a\u017c\u019c\u019a\u0185\u0191\u0194\u0171\u01a3\u017a\u017b", (byte)84, 65);
                  break;
               case 2:
                  encodedStrings[0] = ErrorMessageDecoder.decrypt("\u017a\u0197\u0196\u0170\u0199\u0173\u01a2\u0179\u0197\u0172\u01a0\u016f", (byte)84, 66);
               default:
                  break;
               case 4:
                  encodedStrings[0] = ErrorDecoder.decode("\u016a\u017a\u0158\u017a\u0172\u0194\u01a0\u017c\u017b\u0180\u0198\u016f", (byte)84, 65);
            }

            ++round;
         }
      } catch (Throwable thrown) {
         throw rethrowUnchecked(thrown);
      }
   }

   /**
    * The first matching test wins. Null parts answers first; then the element at
    * defaultAddressFlags above intervalMillis; then trueResult below deniedResult; then
    * encryptedStringCount below seventhIndex. Each of those early branches answers whether a
    * stored int is nonzero. Every index used must lie inside the array parseVersionParts returned,
    * or an ArrayIndexOutOfBoundsException is thrown.
    */
   public static boolean isBlocked() {
      int[] parts = parseVersionParts();
      if(parts == null) {
         return blockedFlags != 0;
      } else if(parts[defaultAddressFlags] > intervalMillis) {
         return resetValue != 0;
      } else if(parts[trueResult] < deniedResult) {
         return stringCacheSize != 0;
      } else if(parts[encryptedStringCount] < seventhIndex) {
         return intTableIndexJ != 0;
      } else {
         // Here only bit 0 of fifthIndex or sixthIndex decides the answer: a stored 6 gives false,
         // a stored 7 gives true.
         return parts[keyByteU] == ninthIndex && parts[counterArrayLength] < firstCounterIndex ? (fifthIndex & 1) != 0 : (sixthIndex & 1) != 0;
      }
   }

   public static boolean isFlagged() {
      int[] parts = parseVersionParts();
      // A null result short-circuits the && chain before any indexing, so an unparseable or
      // missing version always takes the low bit of intTableIndexC.
      return parts != null && parts[fourthCounterIndex] == active && parts[secondListEnabled] < intTableIndexG && parts[eighthIndex] < intTableIndexK ? (intTableIndexI & 1) != 0 : (intTableIndexC & 1) != 0;
   }

   @Nullable
   public static int[] parseVersionParts() {
      if(nettyVersion != null) {
         // A version equal to this linked string gets a preset array instead of being split; any
         // slots not assigned below stay zero.
         if(linkedString3(counters & firstFilter, seedD).equals(nettyVersion)) {
            int[] fixedParts = new int[emptyArrayLength];
            fixedParts[intSeedF] = seedG;
            fixedParts[seedH] = intSeedI;
            fixedParts[seedJ] = timeSeedB;
            return fixedParts;
         }

         // String.split treats the separator as a regular expression and drops trailing empty
         // pieces; for example "a,b,," split on a comma pattern yields two pieces, not four.
         String[] pieces = nettyVersion.split(linkedString4(zeroFlag & listSizeHint, intSeedN));
         // Fewer than seedO pieces returns null silently, without the log line below.
         if(pieces.length >= seedO) {
            Integer major = SafeParser.safeParseInt(pieces[seedP]);
            Integer minor = SafeParser.safeParseInt(pieces[limitTable]);
            Integer patch = SafeParser.safeParseInt(pieces[maskAll]);
            // The code treats a null from SafeParser as unparseable. If any of the three is null,
            // no array is built, the raw version is logged, and the method falls through to return
            // null.
            if(major != null && minor != null && patch != null) {
               int[] parts = new int[seedS];
               parts[keyByteT] = major;
               parts[intTableIndexE] = minor;
               parts[timeSeedA] = patch;
               return parts;
            }

            ConsoleLogger.info(linkedString5(seedW & allowedFlags, hostNameDefaultFlags) + nettyVersion);
         }
      }

      return null;
   }

   // Looked up by name from the call-site bootstrap c(...)
   private static String a(int index, long x) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The key is x combined with 66 and a fixed constant by XOR, so the same x always yields the
      // same eight key bytes.
      long keyBits = x ^ 66L ^ 0xcf33b10bf4a610dbL;
      // Only the first call per index decrypts; later calls return the cached text whatever x they
      // pass. Two threads missing at once each decrypt and store, and the later write replaces the
      // earlier one.
      if (decryptedStringCache[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (20 + 48), (byte) (37 + 32),
                    (byte) (13 + 70), (byte) (4 + 43), (byte) (52 + 15), (byte) (31 + 35), (byte) (38 + 29), 47,
                    (byte) (46 + 34), (byte) (69 + 6), (byte) (8 + 59), (byte) (50 + 33), (byte) (19 + 34),
                    (byte) (67 + 13), (byte) (65 + 32), (byte) (23 + 77), 100, (byte) (104 + 1), (byte) (21 + 89),
                    (byte) (24 + 79)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (42 + 41)},
                    StandardCharsets.UTF_8));
         } catch (Exception e) {
            // A missing cipher or key factory surfaces as an unchecked RuntimeException rather
            // than the declared checked exceptions.
            throw new RuntimeException(MessageTextG.decrypt("\u010e\u011b\u011a\u00dd\u011d\u0119\u0114\u011d\u0128\u0117\u00e4\u0117\u0125\u012c\u0122\u011c\u012a\u0130\u00ec\u0459\u0476\u0471\u047b\u048a\u046b\u047b\u0483\u047d", (byte)22, 66));
         }

         // Splits keyBits big-endian, one byte per shift. For example, with keyBits
         // 0x0102030405060708, byte 0 is 0x01 from the top eight bits, and byte 1 is (keyBits <<
         // 8) >>> 56 = 0x02, down to byte 7 = 0x08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(keyBits >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(keyBits << i * 8 >>> 56));
         }

         DESKeySpec keySpec = new DESKeySpec(keyBytes);
         // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh eight-byte array, so every entry is
         // decrypted with the same IV and differs only by key.
         cipher.init(2, keyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
         // Malformed Base64 throws IllegalArgumentException; wrong key or padding makes doFinal
         // throw BadPaddingException, and nothing is cached in either case.
         byte[] encrypted = Base64.getDecoder().decode(encodedStrings[index]);
         decryptedStringCache[index] = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
      }

      return decryptedStringCache[index];
   }

   /**
    * Erasure makes the cast to T unchecked, so the original throwable propagates as-is without a
    * throws clause. The RuntimeException return type lets callers write throw rethrowUnchecked(x)
    * so the compiler sees the path end.
    */
   private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable x) throws T {
      throw (T) x;
   }

   // Call-site bootstrap, looked up by name; binds each site to the static method named "a"
   private static Object c(MethodHandles.Lookup lk, String name, MethodType mt) throws RuntimeException {
      try {
         // The descriptor string fixes the target's own type; asType then adapts it to the type
         // the caller asked for, which createSite later checks against the requested type. The
         // class loader resolves any class names in the descriptor.
         return new MutableCallSite(lk.findStatic(VersionChecker.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LiteralDecoderFive.decode("\u00df\u0101\u0103\u00e3\u0107\u0126\u011e\u0134\u0120\u00ef\u012d\u0123\u0131\u012b\u00f4\u0119\u013b\u013a\u0132\u0138\u0132\u0107", (byte)28, 65), VersionChecker.class.getClassLoader())).asType(mt));
      } catch (Exception e) {
         // The name argument is used only in this message. Failed lookups, bad descriptors and
         // asType mismatches all end here, with the original exception kept as the cause.
         throw new RuntimeException(MessageDecoder.decipher("\u046c\u0479\u0478\u043b\u047b\u0477\u0472\u047b\u0486\u0475\u0442\u0475\u0483\u048a\u0480\u047a\u0488\u048e\u044a\u07b7\u07d4\u07cf\u07d9\u07e8\u07c9\u07d9\u07e1\u07db\u045f", (byte)28, 68) + name + LiteralDecoderOne.decode("\u00f1", (byte)28, 65) + mt.toString(), e);
      }
   }

   static {
      // Must run before the version lookup, because the fallback and warning strings below are
      // read through a(), which reads encodedStrings.
      initEncodedStrings();
      String version;
      try {
         // When several artifacts are found, the version of whichever entry the map iterates first
         // is used.
         Map<String, Version> versions = Version.identify(Version.class.getClassLoader());
         version = !versions.isEmpty() ? versions.values().iterator().next().artifactVersion() : linkedString0(longTableSize, longTableIndexA ^ longTableIndexB);
      } catch (NoClassDefFoundError e) {
         ConsoleLogger.warn(linkedString1(intTableIndexB & sizeIndex, longSeedE));
         version = linkedString2(intSeedBf, longSeedG ^ longSeedH);
      }

      nettyVersion = version;
      ByteBufAllocator resolvedAllocator;
      try {
         // Where the DEFAULT field is absent, this access fails with NoSuchFieldError at link
         // time.
         resolvedAllocator = ByteBufAllocator.DEFAULT;
      } catch (NoSuchFieldError e) {
         // A throwaway unpooled buffer reveals the allocator that created it, and releasing it
         // returns its memory at once.
         ByteBuf buffer = Unpooled.buffer();
         resolvedAllocator = buffer.alloc();
         buffer.release();
      }

      allocator = resolvedAllocator;
   }

   /**
    * Slot 0 caches the linked site. A failed link is cached too, so every later call rethrows the
    * same LinkageError instead of retrying the bootstrap.
    */
   private static String linkedString0(int first, long second) {
      VersionChecker.LinkedCallSite linked = (VersionChecker.LinkedCallSite)VersionChecker.LinkedCallSite.cells.get(0);
      if (linked == null) {
         try {
            linked = VersionChecker.LinkedCallSite.keep(
               0, VersionChecker.LinkedCallSite.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = VersionChecker.LinkedCallSite.keep(0, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         // invokeExact needs exactly (int,long)String, which createSite already verified against
         // stringSiteType. Any throwable from a() reaches the caller unwrapped through
         // passThrough.
         return (String)site.getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw VersionChecker.LinkedCallSite.passThrough(thrown);
      }
   }

   private static String linkedString4(int first, long second) {
      // Same pattern as linkedString0, but kept in slot 5 so its site is linked independently.
      VersionChecker.LinkedCallSite linked = (VersionChecker.LinkedCallSite)VersionChecker.LinkedCallSite.cells.get(5);
      if (linked == null) {
         try {
            linked = VersionChecker.LinkedCallSite.keep(
               5, VersionChecker.LinkedCallSite.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = VersionChecker.LinkedCallSite.keep(5, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw VersionChecker.LinkedCallSite.passThrough(thrown);
      }
   }

   private static MethodHandle bootstrapHandle() {
      // Slot 1 holds the handle to c shared by all six linkedString methods, so the reflective
      // lookup happens once.
      VersionChecker.LinkedCallSite linked = (VersionChecker.LinkedCallSite)VersionChecker.LinkedCallSite.cells.get(1);
      if (linked == null) {
         try {
            MethodType type = bootstrapType();
            MethodHandle handle = MethodHandles.lookup().findStatic(VersionChecker.class, "c", type);
            linked = VersionChecker.LinkedCallSite.keep(1, handle, null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into a LinkageError so they can be cached and
            // rethrown like the other link errors.
            linked = VersionChecker.LinkedCallSite.keep(1, null, VersionChecker.LinkedCallSite.failure(error));
         } catch (LinkageError error) {
            linked = VersionChecker.LinkedCallSite.keep(1, null, error);
         }
      }

      return (MethodHandle)linked.get();
   }

   private static MethodType bootstrapType() {
      Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      // Matches c's declared parameters exactly; findStatic fails with NoSuchMethodException if
      // they differ.
      return MethodType.methodType(Object.class, parameters);
   }

   private static MethodType stringSiteType() {
      // Both the type passed to c and the exact type every invokeExact call uses.
      Class[] parameters = new Class[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   private static String linkedString1(int first, long second) {
      // Same pattern as linkedString0, using slot 2.
      VersionChecker.LinkedCallSite linked = (VersionChecker.LinkedCallSite)VersionChecker.LinkedCallSite.cells.get(2);
      if (linked == null) {
         try {
            linked = VersionChecker.LinkedCallSite.keep(
               2, VersionChecker.LinkedCallSite.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = VersionChecker.LinkedCallSite.keep(2, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw VersionChecker.LinkedCallSite.passThrough(thrown);
      }
   }

   private static String linkedString2(int first, long second) {
      // Same pattern as linkedString0, using slot 3.
      VersionChecker.LinkedCallSite linked = (VersionChecker.LinkedCallSite)VersionChecker.LinkedCallSite.cells.get(3);
      if (linked == null) {
         try {
            linked = VersionChecker.LinkedCallSite.keep(
               3, VersionChecker.LinkedCallSite.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = VersionChecker.LinkedCallSite.keep(3, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw VersionChecker.LinkedCallSite.passThrough(thrown);
      }
   }

   private static String linkedString3(int first, long second) {
      // Same pattern as linkedString0, using slot 4; parseVersionParts compares its result with
      // the version.
      VersionChecker.LinkedCallSite linked = (VersionChecker.LinkedCallSite)VersionChecker.LinkedCallSite.cells.get(4);
      if (linked == null) {
         try {
            linked = VersionChecker.LinkedCallSite.keep(
               4, VersionChecker.LinkedCallSite.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = VersionChecker.LinkedCallSite.keep(4, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw VersionChecker.LinkedCallSite.passThrough(thrown);
      }
   }

   private static String linkedString5(int first, long second) {
      // Same pattern as linkedString0, using slot 6; its text prefixes the unparseable-version log
      // line.
      VersionChecker.LinkedCallSite linked = (VersionChecker.LinkedCallSite)VersionChecker.LinkedCallSite.cells.get(6);
      if (linked == null) {
         try {
            linked = VersionChecker.LinkedCallSite.keep(
               6, VersionChecker.LinkedCallSite.createSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null
            );
         } catch (LinkageError error) {
            linked = VersionChecker.LinkedCallSite.keep(6, null, error);
         }
      }

      try {
         CallSite site = (CallSite)linked.get();
         return (String)site.getTarget().invokeExact(first, second);
      } catch (Throwable thrown) {
         throw VersionChecker.LinkedCallSite.passThrough(thrown);
      }
   }

   /**
    * Immutable pair holding either a linked value or the LinkageError raised while linking it;
    * exactly one of the two is expected to be set.
    */
   private static final class LinkedCallSite {
      /**
       * Seven slots: 0 and 2 through 6 hold the sites of the six linkedString methods, and 1 holds
       * the bootstrap handle.
       */
      static final AtomicReferenceArray<VersionChecker.LinkedCallSite> cells = new AtomicReferenceArray<>(7);
      final Object value;
      final LinkageError error;

      LinkedCallSite(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      static VersionChecker.LinkedCallSite keep(int cell, Object value, LinkageError error) {
         // The first writer wins. A losing thread drops its own entry and returns the winner's, so
         // every caller of a slot sees one outcome even if linking ran twice.
         cells.compareAndSet(cell, null, new VersionChecker.LinkedCallSite(value, error));
         return cells.get(cell);
      }

      Object get() {
         if (this.error != null) {
            // Rethrows the stored error on every call, so a failed slot stays failed for the life
            // of the class.
            throw this.error;
         }
         return this.value;
      }

      /**
       * The arguments are (lookup, name, type), so arguments[2] is the type the caller requested.
       */
      static Object createSite(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // A site whose target type differs from the requested one is rejected here, which is
            // what makes the later invokeExact calls type-safe.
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
       * Requires a bootstrap taking a Lookup first and at least two parameters. Its result is
       * passed through identity for the class in arguments[2], which converts it to that class or
       * throws.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            Object result = bootstrap.invokeWithArguments(arguments);
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(result);
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Same erasure trick as rethrowUnchecked: throws the given throwable unchanged, and the
       * declared return type only serves throw expressions.
       */
      static <T extends Throwable> RuntimeException passThrough(Throwable thrown) throws T {
         throw (T) thrown;
      }

      /**
       * Keeps a LinkageError cause as is. Otherwise the exception type picks the error:
       * IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
       * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
       * IncompatibleClassChangeError.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         Object error;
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

            // The new error's cause is the exception's own cause when present, else the exception
            // itself, so the trace always leads back to the reflective failure.
            Throwable cause = thrown.getCause() == null ? thrown : thrown.getCause();
            ((LinkageError)error).initCause(cause);
         }

         return (LinkageError)error;
      }
   }
}

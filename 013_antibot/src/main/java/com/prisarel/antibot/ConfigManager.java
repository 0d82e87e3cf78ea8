/*
 * Holds a Bukkit server version as a major.minor.patch triple. The static block builds seventeen
 * fixed constants, from 1.8.0 to 1.20.6, and parses the running server's version once into
 * CURRENT, so callers can write tests such as getCurrent().isAtLeast(V1_13_0). Comparisons order
 * versions field by field. Parsing and toString get their delimiter and message texts from small
 * helpers. Each helper links a call site once, caches it in CallSiteCache, and reaches the private
 * method a, which decrypts and memoises entries of encryptedStrings. The static block must
 * therefore fill encryptedStrings before any of those helpers run.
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

import org.bukkit.Bukkit;

/**
 * Instances are immutable. The constructor and of are private and are called only in the static
 * block, so the constants and CURRENT are the only instances.
 */
public class ConfigManager {
   /**
    * Fixed release constants that callers compare CURRENT against. Each is built through of in the
    * static block, after the string tables have been loaded.
    */
   public static final ConfigManager V1_20_6;
   public static final ConfigManager V1_20_2;
   public static final ConfigManager V1_20_0;
   public static final ConfigManager V1_19_4;
   public static final ConfigManager V1_19_3;
   public static final ConfigManager V1_19_0;
   public static final ConfigManager V1_18_0;
   public static final ConfigManager V1_17_0;
   public static final ConfigManager V1_16_0;
   public static final ConfigManager V1_15_0;
   public static final ConfigManager V1_14_0;
   public static final ConfigManager V1_13_0;
   public static final ConfigManager V1_12_0;
   public static final ConfigManager V1_11_0;
   public static final ConfigManager V1_10_0;
   public static final ConfigManager V1_9_0;
   public static final ConfigManager V1_8_0;
   /**
    * Components compared lexicographically by the ordering methods, so 1.9.0 is older than 1.10.0
    * even though the text "9" sorts after "10".
    */
   private final int major;
   private final int minor;
   private final int patch;
   /**
    * Version of the running server, parsed from Bukkit.getVersion() during class initialisation
    * and never changed afterwards.
    */
   private static final ConfigManager CURRENT;
   /**
    * Lazily filled cache, indexed like encryptedStrings. A null slot means a has not yet decrypted
    * that entry.
    */
   private static String[] decryptedStrings;
   /**
    * Base64 cipher text for indexes 0 to 10, filled by loadEncryptedStrings. Both tables have
    * length 11, so an index outside 0 to 10 throws ArrayIndexOutOfBoundsException in a.
    */
   private static String[] encryptedStrings;
   /**
    * Seed for the key that loadEncryptedStrings derives by mixing it with a fixed constant.
    */
   private static long stringSeed;

   static {
      // The tables are created and filled first because every string helper below ends in a, which
      // reads encryptedStrings[index]. Running those helpers earlier would hit a null array or a
      // null entry.
      decryptedStrings = new String[11];
      encryptedStrings = new String[11];
      loadEncryptedStrings();
      V1_20_6 = of(1, 20, 6);
      V1_20_2 = of(1, 20, 2);
      V1_20_0 = of(1, 20, 0);
      V1_19_4 = of(1, 19, 4);
      V1_19_3 = of(1, 19, 3);
      V1_19_0 = of(1, 19, 0);
      V1_18_0 = of(1, 18, 0);
      V1_17_0 = of(1, 17, 0);
      V1_16_0 = of(1, 16, 0);
      V1_15_0 = of(1, 15, 0);
      V1_14_0 = of(1, 14, 0);
      V1_13_0 = of(1, 13, 0);
      V1_12_0 = of(1, 12, 0);
      V1_11_0 = of(1, 11, 0);
      V1_10_0 = of(1, 10, 0);
      V1_9_0 = of(1, 9, 0);
      V1_8_0 = of(1, 8, 0);
      // Parse the running server version out of Bukkit's version string.
      String version = Bukkit.getVersion();
      // The marker is table entry 4. If the Bukkit version string lacks it, the exception fails
      // class initialisation, which the JVM reports as ExceptionInInitializerError, and later uses
      // of the class as NoClassDefFoundError.
      String marker = versionMarker(4, Long.reverse(219427839108667030L));
      int markerIndex = version.indexOf(marker);
      if (markerIndex == -1) {
         throw new IllegalArgumentException(missingMarkerMessage(5, Long.reverse(219427839108667030L)) + version);
      }
      // tail starts at the marker. It is cut down to the text between the marker's end and the
      // terminator (entry 6) only when the terminator is found. Otherwise the marker stays at the
      // front of tail.
      String tail = version.substring(markerIndex);
      int endIndex = tail.indexOf(versionTerminator(6, Long.reverse(219427839108667030L)));
      if (endIndex != -1) {
         tail = tail.substring(marker.length(), endIndex);
      }
      // The separator (entry 7) goes to String.split, so it is read as a regular expression, not
      // as literal text.
      String[] parts = tail.split(versionSeparator(7, Long.reverse(363543027184522902L) ^ Long.reverse(432345564227567616L)));
      // Major and minor are required. A third part is optional and anything past it is ignored.
      // Two parts such as "1" and "20" give 1.20.0.
      if (parts.length < 2) {
         throw new IllegalArgumentException(shortVersionMessage(8, Long.reverse(219427839108667030L)) + version
               + partCountMessage(9, Long.reverse(363543027184522902L) ^ Long.reverse(432345564227567616L)) + parts.length);
      }
      int parsedMajor;
      int parsedMinor;
      int parsedPatch;
      // Any non-numeric part aborts initialisation. The thrown message carries the whole Bukkit
      // version but not the NumberFormatException as its cause.
      try {
         parsedMajor = Integer.parseInt(parts[0]);
         parsedMinor = Integer.parseInt(parts[1]);
         parsedPatch = parts.length >= 3 ? Integer.parseInt(parts[2]) : 0;
      } catch (NumberFormatException e) {
         throw new RuntimeException(badNumberMessage(10, Long.reverse(219427839108667030L)) + version);
      }
      CURRENT = new ConfigManager(parsedMajor, parsedMinor, parsedPatch);
   }

   /**
    * Sets stringSeed, derives an 8-byte key, and prepares a decrypting cipher. It then stores into
    * all 11 encryptedStrings slots the results of helpers in other classes, each given a literal,
    * a byte and an int. Any failure escapes through rethrow and fails class initialisation.
    */
   private static void loadEncryptedStrings() {
      try {
         stringSeed = 7596138536253378720L;
         // Key used only for the cipher prepared in this method. a builds its own key from its key
         // argument instead.
         long key = stringSeed ^ 0xd0f48d0f4022d5a7L;
         Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (64 + 5), (byte) (19 + 64),
               (byte) (15 + 32), (byte) (8 + 59), (byte) (38 + 28), (byte) (29 + 38), (byte) (25 + 22), 80,
               (byte) (70 + 5), (byte) (10 + 57), (byte) (53 + 30), (byte) (37 + 16), (byte) (56 + 24),
               (byte) (52 + 45), (byte) (96 + 4), (byte) (20 + 80), (byte) (24 + 81), (byte) (91 + 19),
               (byte) (5 + 98)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (5 + 63), 69, 83},
               StandardCharsets.UTF_8));
         // Splits the 64-bit key big-endian, byte i being (key << 8i) >>> 56. For example
         // 0x0102030405060708 gives the bytes 01, 02, …, 08 in that order.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         int rounds = 1;
         // With rounds set to 1, only round 0 runs. Its assignments fix which text sits at each
         // index, and the callers of a rely on that when they pass an index.
         for (int round = 0; round < rounds; round++) {
            switch (round) {
               case 0:
                  encryptedStrings[0] = TextCodec.restore("\u04fa\u0538\u051b\u0521\u053d\u0547\u0519\u0503\u0501\u054b\u0549\u054e\u0542\u0520\u053a\u051d\u050d\u0553\u0536\u054d\u052a\u050e\u052f\u0531\u0515\u0535\u0529\u0529\u0547\u0549\u053b\u055d\u052c\u053f\u0523\u0520\u0561\u0566\u055e\u0543\u053f\u0569\u0563\u0532",
                        (byte) 14, 70);
                  encryptedStrings[1] = StringShield.unmask("\u0441\u045a\u0417\u0416\u0459\u0439\u045e\u045a\u043d\u0430\u0460\u0451\u0443\u0438\u0434\u045f\u0426\u0421\u0427\u0461\u0438\u0445\u0432\u0433",
                        (byte) 14, 67);
                  encryptedStrings[2] = LiteralVault.unmask("\u0425\u042c\u0423\u0436\u0425\u0445\u043e\u044d\u0416\u0454\u042a\u045b\u0450\u0452\u0446\u0427\u0423\u043b\u0468\u0439\u0465\u045b\u0432\u0433",
                        (byte) 14, 67);
                  encryptedStrings[3] = CipherText.decipher("\u00cb\u00f3\u0110\u00ee\u00f0\u00eb\u0114\u0118\u00e8\u00eb\u00d5\u00e3",
                        (byte) 14, 65);
                  encryptedStrings[4] = MessageCatalogP.decode("\u0108\u0114\u0110\u00d7\u00f2\u00f1\u010e\u00ee\u00f0\u0116\u00d9\u00e3",
                        (byte) 14, 66);
                  encryptedStrings[5] = SecretText.unmask("\u042f\u0417\u044f\u042a\u0445\u0433\u043e\u0435\u041d\u0441\u0452\u0440\u041d\u0431\u0452\u041d\u045a\u0443\u0455\u0445\u0448\u045a\u044d\u043c\u0467\u0423\u046c\u0470\u0463\u042d\u046f\u0443\u0478\u0435\u0435\u0433\u0467\u0435\u045e\u0436\u0471\u043b\u0452\u0447",
                        (byte) 14, 67);
                  encryptedStrings[6] = MessageCatalogP.unscramble("\u04fa\u0522\u053f\u051d\u051f\u051a\u0543\u0547\u0517\u051a\u0504\u0512",
                        (byte) 14, 69);
                  encryptedStrings[7] = LiteralVault.unmask("\u0448\u0451\u0439\u044e\u0425\u0456\u044d\u0434\u0436\u0459\u042a\u0427",
                        (byte) 14, 67);
                  encryptedStrings[8] = ExceptionMessages.decode("\u00eb\u00d3\u010b\u00e6\u0101\u00ef\u00fa\u00f1\u00d9\u00fd\u010e\u00fc\u00d9\u00ed\u010e\u00d9\u0116\u00ff\u0111\u0101\u0104\u0116\u0109\u00f8\u0123\u00df\u0128\u012c\u011f\u00e9\u012b\u00ff\u0134\u00f1\u00f1\u00ef\u0123\u00f1\u011a\u00f2\u012d\u00f7\u010e\u0103",
                        (byte) 14, 66);
                  encryptedStrings[9] = HiddenText.reveal("\u0432\u044b\u0428\u0454\u043c\u0430\u041a\u0436\u045d\u041d\u041d\u0427",
                        (byte) 14, 68);
                  encryptedStrings[10] = LiteralVault.unscramble("\u0539\u0516\u052d\u04fe\u0519\u0543\u0526\u053d\u0523\u054c\u0529\u0521\u0530\u0551\u0503\u052e\u0540\u0544\u0548\u0512\u053f\u0559\u0514\u0548\u0511\u0526\u0515\u0552\u0552\u0528\u053a\u0520\u0550\u052c\u0552\u053a\u0568\u0532\u0535\u0547\u0569\u0547\u0555\u056f\u0563\u0568\u0565\u0529\u0552\u0546\u0553\u0554\u0566\u0544\u055a\u054f\u0532\u0536\u0548\u055d\u0578\u056f\u057d\u0559\u0564\u0564\u0585\u0551\u0580\u057f\u053f\u0542\u0557\u0568\u0549\u0559\u0583\u0565\u0570\u0568\u057e\u057e\u056b\u0570\u0572\u0570\u055d\u055e",
                        (byte) 14, 69);
                  break;
               case 1:
                  encryptedStrings[0] = ExceptionMessages.decode("\u00cb\u0109\u00ec\u00f2\u010e\u0118\u00ea\u00d4\u00d2\u011c\u011a\u011f\u0113\u00f1\u010b\u00ee\u00de\u0124\u0107\u011e\u00fb\u00df\u0100\u0102\u00e6\u0106\u00fa\u00fa\u0118\u011a\u010c\u012e\u0115\u012c\u00f1\u0110\u0104\u0134\u0113\u010f\u00f2\u00fc\u010a\u0103",
                        (byte) 14, 66);
                  encryptedStrings[1] = MaskedText.unscramble("\u052c\u0545\u0502\u0501\u0544\u0524\u0549\u0545\u0528\u051b\u054d\u0548\u0547\u0506\u0539\u0525\u0511\u052b\u0530\u0547\u0510\u0530\u0537\u0528\u0526\u0538\u0513\u0530\u053e\u0536\u0518\u053d",
                        (byte) 14, 69);
                  encryptedStrings[2] = EncodedText.unmask("\u0425\u042c\u0423\u0436\u0425\u0445\u043e\u044d\u0416\u0454\u042c\u042c\u0450\u0439\u0456\u0450\u0462\u0425\u0433\u044b\u0443\u0445\u0432\u0433",
                        (byte) 14, 67);
                  encryptedStrings[3] = ScrambledText.unmask("\u0415\u044f\u0439\u0426\u0413\u041c\u0415\u0440\u042a\u0452\u044c\u0427",
                        (byte) 14, 67);
                  encryptedStrings[4] = ObscuredText.reveal("\u0454\u042a\u0436\u0454\u043a\u045e\u0452\u0452\u042d\u0430\u0436\u0427",
                        (byte) 14, 68);
                  encryptedStrings[5] = PackedText.reveal("\u042f\u0417\u044f\u042a\u0445\u0433\u043e\u0435\u041d\u0441\u0452\u0440\u041d\u0431\u0452\u041d\u045a\u0443\u0455\u0445\u0448\u045a\u044d\u043c\u0467\u0423\u046c\u0470\u0463\u042d\u046f\u0443\u0458\u0433\u0451\u044e\u0453\u0474\u0458\u044a\u0453\u0459\u0450\u046b\u0474\u0471\u0461\u0460\u047e\u0446\u0457\u0467\u0449\u0465\u0452\u0453",
                        (byte) 14, 68);
                  encryptedStrings[6] = PackedText.decode("\u010e\u0101\u00d5\u00e9\u00f4\u0109\u00ea\u00d2\u00d8\u00f3\u010c\u00e3",
                        (byte) 14, 66);
                  encryptedStrings[7] = MessageCatalogN.unmask("\u0440\u040b\u0425\u043c\u0435\u041c\u0435\u041d\u0455\u0433\u0442\u0427",
                        (byte) 14, 67);
                  encryptedStrings[8] = TextCodec.reveal("\u042f\u0417\u044f\u042a\u0445\u0433\u043e\u0435\u041d\u0441\u0452\u0440\u041d\u0431\u0452\u041d\u045a\u0443\u0455\u0445\u0448\u045a\u044d\u043c\u0467\u0423\u046c\u0470\u0463\u042d\u046f\u0443\u0443\u0474\u0436\u044a\u0438\u0458\u0478\u0453\u044d\u0476\u043b\u047e\u0478\u0472\u047d\u0476\u0470\u0447\u0455\u0441\u047c\u0455\u0452\u0453",
                        (byte) 14, 68);
                  encryptedStrings[9] = MaskedText.unmask("\u0457\u0453\u045a\u044c\u041c\u0415\u0453\u042a\u0456\u0441\u043e\u0427",
                        (byte) 14, 67);
                  encryptedStrings[10] = SecretText.decode("\u010a\u00e7\u00fe\u00cf\u00ea\u0114\u00f7\u010e\u00f4\u011d\u00fa\u00f2\u0101\u0122\u00d4\u00ff\u0111\u0115\u0119\u00e3\u0110\u012a\u00e5\u0119\u00e2\u00f7\u00e6\u0123\u0123\u00f9\u010b\u00f1\u0121\u00fd\u0123\u010b\u0139\u0103\u0106\u0118\u013a\u0118\u0126\u0140\u0134\u0139\u0136\u00fa\u0123\u0117\u0124\u0125\u0137\u0115\u012b\u0120\u0103\u0107\u0119\u012e\u0149\u0140\u014e\u012a\u0135\u0135\u0156\u0122\u0151\u0150\u0110\u0113\u0128\u0139\u011c\u013c\u014f\u014f\u015a\u0123\u0150\u0142\u014f\u0136\u0168\u0131\u012e\u012f",
                        (byte) 14, 66);
                  break;
               case 2:
                  encryptedStrings[0] = GuardedText.unscramble("\u0534\u0513\u053c\u051e\u0536\u053f\u0548\u0502\u0515\u0507\u0524\u051b\u050e\u052a\u053f\u050e\u0526\u0543\u0549\u0554\u0525\u0546\u051d\u051e",
                        (byte) 14, 69);
                  break;
               case 4:
                  encryptedStrings[0] = SealedText.decode("\u0112\u00f0\u00ce\u00f6\u0107\u00fa\u00fb\u010b\u00ea\u010d\u00f6\u00e3",
                        (byte) 14, 66);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // rethrow lets checked and unchecked throwables escape unchanged, without wrapping.
         throw rethrow(thrown);
      }
   }

   public int getMajor() {
      return this.major;
   }

   /**
    * Always returns the same instance parsed in the static block.
    */
   public static ConfigManager getCurrent() {
      return CURRENT;
   }

   /**
    * True when this version equals or exceeds other. For 1.20.6 against V1_20_2, isOlderThan is
    * false, so this returns true, and equal versions also return true. A null other throws
    * NullPointerException.
    */
   public boolean isAtLeast(ConfigManager other) {
      return !this.isOlderThan(other);
   }

   // Looked up by name from the call site bootstrap below.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // XORs the caller's key with 0x60 and with the same constant loadEncryptedStrings uses.
      // Callers pass one of two fixed key expressions, and the result must match the key each
      // entry was produced with.
      long desKey = key ^ 0x60L ^ 0xd0f48d0f4022d5a7L;
      // Each index is decrypted only the first time it is requested. Later calls return the cached
      // text without touching the cipher.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (15 + 54),
                  (byte) (19 + 64), (byte) (6 + 41), (byte) (39 + 28), (byte) (2 + 64), (byte) (37 + 30),
                  (byte) (7 + 40), 80, (byte) (53 + 22), (byte) (42 + 25), (byte) (67 + 16), (byte) (2 + 51),
                  (byte) (72 + 8), (byte) (86 + 11), (byte) (42 + 58), (byte) (81 + 19), (byte) (72 + 33),
                  (byte) (74 + 36), (byte) (76 + 27)}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (12 + 57), (byte) (7 + 76)},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            // Failure to obtain the cipher or key factory becomes an unchecked RuntimeException,
            // whose message comes from a helper in another class.
            throw new RuntimeException(MessageCatalogU.reveal("\u043c\u0449\u0448\u040b\u044b\u0447\u0442\u044b\u0456\u0445\u0412\u0445\u0453\u045a\u0450\u044a\u0458\u045e\u041a\u07a0\u07a7\u07b3\u07a1\u0796\u079a\u07a3\u07ba\u079d\u07a7",
                  (byte) 12, 68));
         }
         // Same big-endian split as in loadEncryptedStrings, so byte 0 is the top byte of desKey.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (desKey >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
         }
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // Base64-decodes entry index, decrypts it in one doFinal call, and reads the bytes as
         // UTF-8. A wrong key gives wrong text or a decryption exception, which reaches the string
         // helper that called a.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      return decryptedStrings[index];
   }

   /**
    * Compares major, then minor, then patch, and stops at the first difference. For 1.19.4 against
    * 1.20.0 the majors tie and 19 < 20, so this returns true without looking at patch. Equal
    * versions return false.
    */
   public boolean isOlderThan(ConfigManager other) {
      if (this.major < other.major) {
         return true;
      }
      if (this.major > other.major) {
         return false;
      }
      if (this.minor < other.minor) {
         return true;
      }
      if (this.minor > other.minor) {
         return false;
      }
      return this.patch < other.patch;
   }

   /**
    * Compares all three components, so it agrees with hashCode. The canEqual call follows the
    * usual pattern that lets the other side refuse and keeps equals symmetric.
    */
   @Override
   public boolean equals(Object o) {
      if (o == this) {
         return true;
      }
      if (!(o instanceof ConfigManager)) {
         return false;
      }
      ConfigManager other = (ConfigManager) o;
      if (!other.canEqual((Object) this)) {
         return false;
      }
      if (this.getMajor() != other.getMajor()) {
         return false;
      }
      if (this.getMinor() != other.getMinor()) {
         return false;
      }
      if (this.getPatch() != other.getPatch()) {
         return false;
      }
      return true;
   }

   @Override
   public String toString() {
      // Joins table entries 0 to 3 with the three components. The first call decrypts those
      // entries, so toString can throw if the tables or keys are wrong.
      return majorLabel(0, Long.reverse(219427839108667030L)) + this.getMajor()
            + minorLabel(1, Long.reverse(363543027184522902L) ^ Long.reverse(432345564227567616L)) + this.getMinor()
            + patchLabel(2, Long.reverse(363543027184522902L) ^ Long.reverse(432345564227567616L)) + this.getPatch()
            + closingLabel(3, Long.reverse(363543027184522902L) ^ Long.reverse(432345564227567616L));
   }

   // Bootstrap for the string call sites; looked up by name.
   private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Builds a MutableCallSite whose target is a static method of this class, named by a byte
      // array and typed by a descriptor string from a helper. The target is adapted with asType to
      // the requested type. name is used only in the failure message.
      try {
         return new MutableCallSite(lookup.findStatic(ConfigManager.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(MessageCatalogP.unmask("\u0482\u04a4\u04a6\u0486\u04aa\u04c9\u04c1\u04d7\u04c3\u0492\u04d0\u04c6\u04d4\u04ce\u0497\u04bc\u04de\u04dd\u04d5\u04db\u04d5\u04aa",
               (byte) 55, 67), ConfigManager.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // Wraps any lookup failure in a RuntimeException naming the requested site name and type,
         // and keeps the original exception as its cause.
         throw new RuntimeException(ExceptionMessages.decode("\u0150\u015d\u015c\u011f\u015f\u015b\u0156\u015f\u016a\u0159\u0126\u0159\u0167\u016e\u0164\u015e\u016c\u0172\u012e\u04b4\u04bb\u04c7\u04b5\u04aa\u04ae\u04b7\u04ce\u04b1\u04bb\u0144",
               (byte) 55, 66) + name + MessageCatalogN.unmask("\u0494", (byte) 55, 67)
               + type.toString(), e);
      }
   }

   /**
    * Mixes the components with multiplier 59. For 1.20.6: (1·59 + 1)·59 = 3540, plus 20 is 3560,
    * times 59 is 210040, plus 6 is 210046.
    */
   @Override
   public int hashCode() {
      int prime = 59;
      return ((1 * prime + this.getMajor()) * prime + this.getMinor()) * prime + this.getPatch();
   }

   public int getPatch() {
      return this.patch;
   }

   /**
    * Components are stored without validation, so negative values would be accepted.
    */
   private ConfigManager(int major, int minor, int patch) {
      this.major = major;
      this.minor = minor;
      this.patch = patch;
   }

   /**
    * Returns true for any ConfigManager. equals calls it on the other object.
    */
   protected boolean canEqual(Object other) {
      return other instanceof ConfigManager;
   }

   /**
    * Private factory used only by the static block for the fixed constants.
    */
   private static ConfigManager of(int major, int minor, int patch) {
      return new ConfigManager(major, minor, patch);
   }

   /**
    * Mirror of isOlderThan: the first differing field decides. For 1.20.6 against 1.20.2 the
    * majors and minors tie and 6 > 2, so this returns true.
    */
   public boolean isNewerThan(ConfigManager other) {
      if (this.major > other.major) {
         return true;
      }
      if (this.major < other.major) {
         return false;
      }
      if (this.minor > other.minor) {
         return true;
      }
      if (this.minor < other.minor) {
         return false;
      }
      return this.patch > other.patch;
   }

   /**
    * True for equal or older versions. For example V1_8_0.isAtMost(V1_8_0) is true because
    * isNewerThan returns false.
    */
   public boolean isAtMost(ConfigManager other) {
      return !this.isNewerThan(other);
   }

   public int getMinor() {
      return this.minor;
   }

   /**
    * The unchecked generic cast lets a checked Throwable be thrown without a throws clause. The
    * method never returns, and the RuntimeException return type only lets callers write throw
    * rethrow(x).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 stores this helper's call site. The first call links it through bootstrapHandle and
    * CallSiteCache.site, and later calls reuse it. A LinkageError is cached as well, so every
    * later call rethrows the same error.
    */
   private static String versionMarker(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(0);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(0, null, error);
         }
      }
      try {
         // invokeExact needs exactly (int, long)String at this point. The int and long arguments
         // and the String cast supply that shape, and changing any of them makes the call throw
         // WrongMethodTypeException.
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to c, looked up with the (Lookup, String, MethodType)Object shape.
    * All string helpers share this one handle.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteCache linked = CallSiteCache.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(1,
                  MethodHandles.lookup().findStatic(ConfigManager.class, "c", bootstrapType()),
                  null);
         } catch (ReflectiveOperationException error) {
            // Reflective lookup failures are converted into the matching LinkageError before
            // caching, so get rethrows an Error on every later call.
            linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(1, null, error);
         }
      }
      return (MethodHandle) linked.get();
   }

   /**
    * Must match c's parameter list exactly, or findStatic fails with NoSuchMethodException.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * Shape (int, long)String, matching a's parameters. site checks the linked target against it.
    */
   private static MethodType siteType() {
      Class<?>[] parameters = {int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Same pattern on cell 2. It supplies the message prefix thrown when the marker is missing
    * (entry 5).
    */
   private static String missingMarkerMessage(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(2, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 3. It supplies the terminator that ends the version text (entry 6).
    */
   private static String versionTerminator(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(3, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 4. It supplies the split separator (entry 7), which String.split reads as a regular
    * expression.
    */
   private static String versionSeparator(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(4, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 5. It supplies the first part of the short-version message (entry 8).
    */
   private static String shortVersionMessage(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(5, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 6. It supplies the text before the part count in the short-version message (entry 9).
    */
   private static String partCountMessage(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(6, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 7. It supplies the prefix for a non-numeric version message (entry 10).
    */
   private static String badNumberMessage(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(7, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 8. It supplies the toString text before major (entry 0).
    */
   private static String majorLabel(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(8, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 9. It supplies the toString text between major and minor (entry 1).
    */
   private static String minorLabel(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(9, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(9, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 10. It supplies the toString text between minor and patch (entry 2).
    */
   private static String patchLabel(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(10, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(10, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   /**
    * Cell 11. It supplies the closing toString text (entry 3).
    */
   private static String closingLabel(int index, long key) {
      CallSiteCache linked = CallSiteCache.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteCache.keep(11, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
         } catch (LinkageError error) {
            linked = CallSiteCache.keep(11, null, error);
         }
      }
      try {
         return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteCache.pass(thrown);
      }
   }

   // Caches each linked call site (or its linkage failure) once per cell.
   private static final class CallSiteCache {
      /**
       * Twelve slots. Slot 1 holds the bootstrap handle, and slots 0 and 2 to 11 each hold one
       * helper's call site. A slot stays null until its first use.
       */
      static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(12);
      final Object value;
      final LinkageError error;

      CallSiteCache(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet lets the first writer win, and the method returns whatever the slot then
       * holds. Threads that link the same cell at once therefore all use one entry and discard
       * their own.
       */
      static CallSiteCache keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteCache(value, error));
         return cells.get(cell);
      }

      /**
       * Rethrows a cached linkage failure on every call instead of retrying the link.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         }
         return this.value;
      }

      /**
       * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite. Any non-Error
       * failure is wrapped in BootstrapMethodError.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // arguments[2] is the MethodType passed by the helper. The site's target must have
            // exactly that type, or WrongMethodTypeException is thrown.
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
       * Accepts only a bootstrap whose first parameter is a Lookup and that takes at least two
       * parameters.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // Invokes the bootstrap and passes the result through an identity handle for the class
            // in arguments[2], so the result is converted to that type or the call fails.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Reuses the cause when it is already a LinkageError. Otherwise it picks IllegalAccessError,
       * NoSuchMethodError, NoSuchFieldError, or else IncompatibleClassChangeError to match the
       * exception type.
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
         // The new error carries the original cause, or the reflective exception itself when it
         // has none.
         error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
         return error;
      }

      /**
       * Same unchecked-cast rethrow as rethrow. Throwables from the call-site target propagate
       * unchanged.
       */
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

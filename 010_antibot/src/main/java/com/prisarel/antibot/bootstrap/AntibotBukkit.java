/*
 * Bukkit-side startup for the anti-bot plugin, built on PluginBootstrap and ServerPlatform. The
 * static initializer computes its numeric constants through bit rotations and reversals, fills a
 * 29-entry table of encoded text, and builds three ConnectionProfile constants. Every literal
 * comes from a numbered stringSite method, which lazily links a call site through bootstrap method
 * g and ends in method a, which decrypts one table entry with a DES key and caches it. At run time
 * the constructor builds the integrity checker from table entries 0 to 7. close registers the
 * player listener, patches a YAML file two folders above the data folder, reloads config and picks
 * connection profiles by server version. The static arrays must exist and be filled before any
 * stringSite call, which the initializer's order ensures.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.PluginBootstrap;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.ResourceIntegrityChecker;
import com.prisarel.antibot.TaggedString;
import com.prisarel.antibot.CaptchaLogStringDecoder;
import com.prisarel.antibot.VersionChecker;
import com.prisarel.antibot.PacketWriter;
import com.prisarel.antibot.LookupMessages;
import com.prisarel.antibot.StringDecoder08;
import com.prisarel.antibot.ChannelHandler2;
import com.prisarel.antibot.BotSession;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoderA2;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoder02;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.ArrayDecoder;
import com.prisarel.antibot.BotGuard;
import com.prisarel.antibot.PipelineInjector2;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.ReflectionNames;
import com.prisarel.antibot.ExceptionMessages;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.Listener2;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.PlayerEventListener;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.StringDecoder112;
import com.prisarel.antibot.ProfileSettings;
import com.prisarel.antibot.StringDecoder17;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.ConnectionProfile;
import com.prisarel.antibot.StringDecoder07;
import com.prisarel.antibot.StringDecoderTwo;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.AntiBotHelper;
import com.prisarel.antibot.ComponentEncoder;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.GuardSettings;

import io.netty.channel.Channel;

import java.io.File;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

public class AntibotBukkit
extends PluginBootstrap
implements ServerPlatform {
   /**
    * Fields named siteNKey, siteNKeyPart and siteNKeyMask hold the long passed to stringSiteN.
    * Either a single reversed constant is used, or Part and Mask are combined with XOR at the
    * call.
    */
   private static long site10Key;
   private static long site5Key;
   /**
    * Rotated from 0 to 0, so close calls BotGuard.refresh with false.
    */
   private static int refreshFlag;
   private static int minorIndex;
   private static int encryptedCount;
   /**
    * Long.reverse sets bits 4, 8, 9, 10 and 13, giving 16+256+512+1024+8192 = 10000 milliseconds.
    * close sleeps this long after a failed profile load.
    */
   private static long loadFailDelayMillis;
   private static int legacyTagCount;
   private static int legacySlot;
   private static int loadWarnArgCount;
   private static int site11Index;
   private static long site23KeyPart;
   private static int site14Index;
   private static long site13KeyPart;
   private static int legacyCompatTagCount;
   private static long site7KeyPart;
   private static long site0Key;
   private static long site22KeyMask;
   private static int site9Index;
   private static long site14KeyMask;
   private static int site26Index;
   private static int site1Index;
   private static long site23KeyMask;
   /**
    * Computed as 0, so createCommands returns an empty array.
    */
   private static int commandCount;
   private static int site10Index;
   private static long site21Key;
   private static long site22KeyPart;
   private static int site2Index;
   private static long site20Key;
   private static int modernProfileSlot;
   /**
    * Integer.reverse(Integer.MIN_VALUE) is 1, so canEnable returns true when neither helper check
    * is set.
    */
   private static int resultByDefault;
   /**
    * Long.reverse sets bits 3, 7, 8, 9 and 12, giving 8+128+256+512+4096 = 5000 milliseconds.
    * canEnable blocks for this long before refusing.
    */
   private static long waitMillis;
   private static int site17Index;
   private static int site16Index;
   /**
    * Reversed MIN_VALUE gives 1: a parsed minor number of 1 or more selects the modern profile,
    * and 0 selects the two legacy profiles.
    */
   private static int modernMinorVersion;
   private static int site21Index;
   /**
    * Assigned only inside loadEncryptedStrings, which XORs it with a fixed mask to get that
    * method's DES key.
    */
   private static long cryptKey;
   /**
    * Built in the static initializer from table entries 21 to 24, with an empty TaggedString
    * array. It is placed in slot 0 of the two-element legacy selection.
    */
   private static final ProfileSettings legacyCompatProfile;
   private static int majorIndex;
   private static int site13Index;
   private static int site18Index;
   private static int site0Index;
   private static int site10IndexMask;
   private static long site8KeyPart;
   private static long site15KeyMask;
   private static int versionWarnArgCount;
   private static int saveErrorArgCount;
   private static final ProfileSettings legacyProfile;
   private static long site3Key;
   private static long site1KeyPart;
   private static int site24Index;
   private static long site1KeyMask;
   private static int site5IndexMask;
   private static long site25KeyPart;
   private static int fallbackProfileCount;
   private static long site26KeyPart;
   private static int site12IndexMask;
   private static int fallbackProfileSlot;
   /**
    * Reversing 0 keeps 0. This is the one site index set in its declaration, so it is ready before
    * the static block runs.
    */
   private static int site12Index = Integer.reverse(0);
   private static long site25KeyMask;
   private static long site11KeyPart;
   private static long site28Key;
   private static long site27Key;
   private static long site24KeyMask;
   private static long site14KeyPart;
   private static long site9Key;
   private static int site15Index;
   private static long site18Key;
   private static long site11KeyMask;
   private static int site5Index;
   private static int site6Index;
   private static long site13KeyMask;
   private static int site23Index;
   private static long site16KeyPart;
   private static long site4KeyPart;
   private static int unknownVersionArgCount;
   private static int resultWhenFlagged;
   private static int site7Index;
   private static int site18IndexMask;
   private static long site24KeyPart;
   private static long site19Key;
   private static int site3Index;
   private static long site26KeyMask;
   private static long site2KeyMask;
   private static int site28IndexMask;
   private static int site19Index;
   private static int site4Index;
   /**
    * Cache of plain text, one slot per table entry. A null slot means method a has not yet
    * decrypted that entry.
    */
   private static String[] decryptedStrings;
   private static int site20Index;
   private static long site6KeyMask;
   private static int modernProfileCount;
   /**
    * Rotates 256 right by 8 to give 1, so close calls loadConfig(true).
    */
   private static int reloadFlag;
   /**
    * Base64 cipher text per entry, written by loadEncryptedStrings and read by method a. It must
    * be filled before any stringSite call.
    */
   private static String[] encryptedStrings;
   private static long site16KeyMask;
   /**
    * Computed as 0. onStop passes it to setStatus when either helper check is set.
    */
   private static int stopStatus;
   private static int waitLogArgCount;
   private static int listenerCount;
   private static int legacyCompatSlot;
   private static long site4KeyMask;
   private static int site28Index;
   private static long site6KeyPart;
   private static int site8Index;
   private static int modernTagCount;
   private static int site27Index;
   /**
    * 973078528 is 0x3A000000. Rotating it right by 25 gives 29, which matches encryptedCount, so
    * every index that fits one array also fits the other.
    */
   private static int cacheSize;
   private static int legacyProfileCount;
   private static long site8KeyMask;
   /**
    * Rotating -1 by any count gives -1. close writes -1 into the YAML file.
    */
   private static int configValue;
   private static long site12Key;
   private static long site7KeyMask;
   /**
    * 32 rotated right by 3 gives 4. close treats a parsed major number below 4 as unsupported.
    */
   private static int minMajorVersion;
   private static long site15KeyPart;
   private static long site2KeyPart;
   private static long site17Key;
   private static int site25Index;
   private static int site22Index;
   private static final ProfileSettings modernProfile;

   static {
      // For ints, x >>> n | x << -n rotates x right by n mod 32, since Java masks shift counts to
      // five bits, ~n+1 equals -n, and & ~0 changes nothing. Here -1 stays -1 under any rotation,
      // so the mask keeps every bit of index 0.
      site12IndexMask = -1 >>> 163 | -1 << ~163 + 1;
      // Sites 12, 17, 18, 19 and others with a lone Key field use this same reversed constant.
      // Sites with Part and Mask fields pass Part XOR Mask instead.
      site12Key = Long.reverse(-7069894094248271511L);
      // 32 rotated right by 101 mod 32 = 5 gives 1, and the left shift by 27 overflows to 0, so
      // site 13 reads entry 1.
      site13Index = (32 >>> 101 | 32 << -101) & ~0;
      site13KeyPart = Long.reverse(1144671626075513193L);
      site13KeyMask = Long.reverse(-7926335344172072960L);
      // Integer.reverse moves bit 30 to bit 1, giving 2. The same trick gives sites 14 to 18
      // indices 2 to 6.
      site14Index = Integer.reverse(1073741824);
      site14KeyPart = Long.reverse(1144671626075513193L);
      site14KeyMask = Long.reverse(-7926335344172072960L);
      site15Index = Integer.reverse(-1073741824);
      site15KeyPart = Long.reverse(1144671626075513193L);
      site15KeyMask = Long.reverse(-7926335344172072960L);
      site16Index = Integer.reverse(536870912);
      site16KeyPart = Long.reverse(1144671626075513193L);
      site16KeyMask = Long.reverse(-7926335344172072960L);
      site17Index = Integer.reverse(-1610612736);
      site17Key = Long.reverse(-7069894094248271511L);
      site18Index = Integer.reverse(1610612736);
      site18IndexMask = Integer.reverse(-1);
      site18Key = Long.reverse(-7069894094248271511L);
      // 0x0E000000 rotated right by 89 mod 32 = 25 gives 7, so site 19 reads entry 7.
      site19Index = 234881024 >>> 89 | 234881024 << -89;
      site19Key = Long.reverse(-7069894094248271511L);
      stopStatus = Integer.reverse(0);
      commandCount = Integer.reverse(0);
      // 256 rotated right by 165 mod 32 = 5 gives 8. Site 28, used by canEnable, reads entry 8.
      site28Index = 256 >>> 165 | 256 << -165;
      site28IndexMask = -1 >>> 111 | -1 << -111;
      site28Key = Long.reverse(-7069894094248271511L);
      waitLogArgCount = Integer.reverse(0);
      waitMillis = Long.reverse(1281274093986906112L);
      resultWhenFlagged = (0 >>> 163 | 0 << ~163 + 1) & ~0;
      resultByDefault = Integer.reverse(Integer.MIN_VALUE);
      listenerCount = Integer.reverse(0);
      // 2^29+1 rotated right by 29 gives 1 | 8 = 9. Sites 20 to 27 then use entries 9 to 16.
      site20Index = 536870913 >>> 253 | 536870913 << ~253 + 1;
      site20Key = Long.reverse(-7069894094248271511L);
      site21Index = Integer.reverse(1342177280);
      site21Key = Long.reverse(-7069894094248271511L);
      configValue = (-1 >>> 56 | -1 << -56) & ~0;
      site22Index = Integer.reverse(-805306368);
      site22KeyPart = Long.reverse(1144671626075513193L);
      site22KeyMask = Long.reverse(-7926335344172072960L);
      saveErrorArgCount = (0 >>> 246 | 0 << ~246 + 1) & ~0;
      // 256 rotated right by 40 mod 32 = 8 gives 1, which close turns into true.
      reloadFlag = (256 >>> 40 | 256 << -40) & ~0;
      majorIndex = 0 >>> 113 | 0 << ~113 + 1;
      // Reversed MIN_VALUE gives 1, so version[1] is the minor number while majorIndex 0 picks
      // version[0].
      minorIndex = Integer.reverse(Integer.MIN_VALUE);
      minMajorVersion = (32 >>> 67 | 32 << ~67 + 1) & ~0;
      site23Index = Integer.reverse(805306368);
      site23KeyPart = Long.reverse(1144671626075513193L);
      site23KeyMask = Long.reverse(-7926335344172072960L);
      versionWarnArgCount = 0 >>> 40 | 0 << -40;
      modernMinorVersion = Integer.reverse(Integer.MIN_VALUE);
      // 4096 rotated right by 76 mod 32 = 12 gives 1: the modern selection is a one-element array.
      modernProfileCount = 4096 >>> 76 | 4096 << ~76 + 1;
      modernProfileSlot = (0 >>> 210 | 0 << ~210 + 1) & ~0;
      // Reversing bit 30 gives 2, so the legacy selection holds two profiles, in slots 0 and 1.
      legacyProfileCount = Integer.reverse(1073741824);
      legacyCompatSlot = 0 >>> 249 | 0 << -249;
      legacySlot = Integer.reverse(Integer.MIN_VALUE);
      site24Index = (1073741827 >>> 158 | 1073741827 << ~158 + 1) & ~0;
      site24KeyPart = Long.reverse(1144671626075513193L);
      site24KeyMask = Long.reverse(-7926335344172072960L);
      unknownVersionArgCount = Integer.reverse(0);
      fallbackProfileCount = Integer.reverse(Integer.MIN_VALUE);
      fallbackProfileSlot = 0 >>> 41 | 0 << ~41 + 1;
      site25Index = (229376 >>> 110 | 229376 << -110) & ~0;
      site25KeyPart = Long.reverse(1144671626075513193L);
      site25KeyMask = Long.reverse(-7926335344172072960L);
      site26Index = Integer.reverse(-268435456);
      site26KeyPart = Long.reverse(1144671626075513193L);
      site26KeyMask = Long.reverse(-7926335344172072960L);
      site27Index = Integer.reverse(134217728);
      site27Key = Long.reverse(-7069894094248271511L);
      loadWarnArgCount = Integer.reverse(0);
      // Both long delays use Long.reverse, which mirrors bit i to bit 63-i.
      loadFailDelayMillis = Long.reverse(640637046993453056L);
      refreshFlag = 0 >>> 76 | 0 << ~76 + 1;
      cacheSize = (973078528 >>> 153 | 973078528 << ~153 + 1) & ~0;
      // 0xB8000000 has bits 31, 29, 28 and 27. Reversed they become bits 0, 2, 3 and 4, giving 29
      // encrypted entries.
      encryptedCount = Integer.reverse(-1207959552);
      // 0x88000000 reversed gives 1+16 = 17. Sites 0 to 11 read entries 17 to 28 in order.
      site0Index = Integer.reverse(-2013265920);
      site0Key = Long.reverse(-7069894094248271511L);
      site1Index = Integer.reverse(1207959552);
      site1KeyPart = Long.reverse(1144671626075513193L);
      site1KeyMask = Long.reverse(-7926335344172072960L);
      // 0x60000002 rotated right by 29 gives 3 | 16 = 19, so site 2 reads entry 19.
      site2Index = (1610612738 >>> 29 | 1610612738 << -29) & ~0;
      site2KeyPart = Long.reverse(1144671626075513193L);
      site2KeyMask = Long.reverse(-7926335344172072960L);
      site3Index = 160 >>> 227 | 160 << ~227 + 1;
      site3Key = Long.reverse(-7069894094248271511L);
      legacyTagCount = (0 >>> 103 | 0 << -103) & ~0;
      site4Index = Integer.reverse(-1476395008);
      site4KeyPart = Long.reverse(1144671626075513193L);
      site4KeyMask = Long.reverse(-7926335344172072960L);
      site5Index = Integer.reverse(1744830464);
      site5IndexMask = -1 >>> 93 | -1 << ~93 + 1;
      site5Key = Long.reverse(-7069894094248271511L);
      site6Index = Integer.reverse(-402653184);
      site6KeyPart = Long.reverse(1144671626075513193L);
      site6KeyMask = Long.reverse(-7926335344172072960L);
      site7Index = Integer.reverse(402653184);
      site7KeyPart = Long.reverse(1144671626075513193L);
      site7KeyMask = Long.reverse(-7926335344172072960L);
      legacyCompatTagCount = (0 >>> 126 | 0 << -126) & ~0;
      site8Index = Integer.reverse(-1744830464);
      site8KeyPart = Long.reverse(1144671626075513193L);
      site8KeyMask = Long.reverse(-7926335344172072960L);
      site9Index = Integer.reverse(1476395008);
      site9Key = Long.reverse(-7069894094248271511L);
      // 0x8000000D rotated right by 31 gives 1 | 26 = 27, so site 10 reads entry 27.
      site10Index = -2147483635 >>> 63 | -2147483635 << -63;
      site10IndexMask = Integer.reverse(-1);
      site10Key = Long.reverse(-7069894094248271511L);
      site11Index = Integer.reverse(939524096);
      site11KeyPart = Long.reverse(1144671626075513193L);
      site11KeyMask = Long.reverse(-7926335344172072960L);
      modernTagCount = 0 >>> 53 | 0 << ~53 + 1;
      // Both arrays must be allocated here, before loadEncryptedStrings writes into one and the
      // profile constructors below decrypt through the other.
      decryptedStrings = new String[cacheSize];
      encryptedStrings = new String[encryptedCount];
      // Must run before the profile constants, since each stringSite call ends in method a reading
      // encryptedStrings. Any exception here surfaces as ExceptionInInitializerError.
      loadEncryptedStrings();
      // Entries 17 to 20 become the four strings of the legacy profile. Its tag array has length
      // 0, since legacyTagCount is 0.
      legacyProfile = new ConnectionProfile(stringSite0(site0Index, site0Key), stringSite1(site1Index, site1KeyPart ^ site1KeyMask),
            stringSite2(site2Index, site2KeyPart ^ site2KeyMask), stringSite3(site3Index, site3Key), new TaggedString[legacyTagCount]);
      // Entries 21 to 24 build the legacy-compatible profile. site5Index & -1 leaves index 22
      // unchanged.
      legacyCompatProfile = new ConnectionProfile(stringSite4(site4Index, site4KeyPart ^ site4KeyMask), stringSite5(site5Index & site5IndexMask, site5Key),
            stringSite6(site6Index, site6KeyPart ^ site6KeyMask), stringSite7(site7Index, site7KeyPart ^ site7KeyMask), new TaggedString[legacyCompatTagCount]);
      // Entries 25 to 28 build the modern profile, which close uses both for minor numbers of 1
      // and up and when the version cannot be parsed.
      modernProfile = new ConnectionProfile(stringSite8(site8Index, site8KeyPart ^ site8KeyMask), stringSite9(site9Index, site9Key),
            stringSite10(site10Index & site10IndexMask, site10Key), stringSite11(site11Index, site11KeyPart ^ site11KeyMask),
            new TaggedString[modernTagCount]);
   }

   // Decrypts the string table entry at the given index and caches it.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
         InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The DES key is derived on every call, but it is only used when the slot is empty. Once an
      // entry is cached, the key argument has no effect.
      long derivedKey = key ^ 0x49L ^ 0xa890d22fe508575bL;
      // The index must be 0 to 28. Any other value throws ArrayIndexOutOfBoundsException before
      // any decryption.
      if (decryptedStrings[index] == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // The cipher and key factory are looked up by names built from byte arrays on each
            // cache miss. A lookup failure is turned into an unchecked RuntimeException.
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (7 + 61), (byte) (5 + 64), (byte) (32 + 51),
                  (byte) (13 + 34), (byte) (52 + 15), 66, 67, (byte) (9 + 38), (byte) (71 + 9), (byte) (37 + 38),
                  (byte) (2 + 65), (byte) (10 + 73), (byte) (36 + 17), (byte) (43 + 37), (byte) (72 + 25),
                  (byte) (56 + 44), (byte) (26 + 74), (byte) (45 + 60), (byte) (81 + 29), (byte) (50 + 53)},
                  StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (32 + 51)},
                  StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(ArrayDecoder.unscramble("\u0547\u0554\u0553\u0516\u0556\u0552\u054d\u0556\u0561\u0550\u051d\u0550\u055e\u0565\u055b\u0555\u0563\u0569\u0525\u0559\u0567\u0568\u056e\u056e\u0570\u056f\u055f\u056f\u052f\u0542\u0570\u0577\u056d\u0567\u0575\u057b\u054a\u057e\u0575\u0576\u0575\u0581",
                  (byte) 101, 68));
         }
         // Packs the long big-endian into eight bytes: a derived key of 0x0102030405060708 gives
         // bytes 01 through 08.
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (derivedKey >>> 56);
         for (int i = 1; i < 8; i++) {
            // Shifting left by 8*i and then unsigned right by 56 isolates byte i counted from the
            // most significant end.
            keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
         }
         // Mode 2 is Cipher.DECRYPT_MODE. The IV is a new eight-byte array, and DESKeySpec takes
         // the eight key bytes as the DES key.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The entry is Base64-decoded, decrypted, read as UTF-8 and cached. Malformed Base64
         // throws IllegalArgumentException, and a wrong key or padding surfaces as
         // BadPaddingException.
         decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
      }
      // Every later call with the same index returns this cached string without touching the
      // cipher.
      return decryptedStrings[index];
   }

   // Bootstrap that links each string call site to the decryptor above.
   private static Object g(MethodHandles.Lookup lookup, String name, MethodType type) {
      // Resolves a static method of this class, named by a one-byte array, with a descriptor
      // decoded at run time. asType adapts it to the requested type before wrapping it in a
      // MutableCallSite.
      try {
         return new MutableCallSite(lookup.findStatic(AntibotBukkit.class,
               new String(new byte[]{97}, StandardCharsets.UTF_8),
               MethodType.fromMethodDescriptorString(CaptchaLogStringDecoder.decrypt("\u014b\u016d\u016f\u014f\u0173\u0192\u018a\u01a0\u018c\u015b\u0199\u018f\u019d\u0197\u0160\u0185\u01a7\u01a6\u019e\u01a4\u019e\u0173",
               (byte) 82, 66), AntibotBukkit.class.getClassLoader())).asType(type));
      } catch (Exception e) {
         // On failure, the message joins a decoded prefix, the requested name, a decoded separator
         // and the requested type, keeping the original exception as the cause.
         throw new RuntimeException(ErrorMessageDecoder.decode("\u0186\u0193\u0192\u0155\u0195\u0191\u018c\u0195\u01a0\u018f\u015c\u018f\u019d\u01a4\u019a\u0194\u01a2\u01a8\u0164\u0198\u01a6\u01a7\u01ad\u01ad\u01af\u01ae\u019e\u01ae\u016e\u0181\u01af\u01b6\u01ac\u01a6\u01b4\u01ba\u0189\u01bd\u01b4\u01b5\u01b4\u01c0\u0187",
               (byte) 82, 65) + name
               + StringDecoder07.decode("\u015d", (byte) 82, 65)
               + type.toString(), e);
      }
   }

   /**
    * Looks up the player's network channel through the plugin's injector. It needs getInjector to
    * return a PipelineInjector2 and the session's player to be a Bukkit Player, or a cast fails.
    */
   @Override
   public Channel openChannel(BotSession botSession) {
      return ((PipelineInjector2)((AntiBotPlugin)this.getPlugin()).getInjector()).getChannel((Player)botSession.getPlayer());
   }

   /**
    * commandCount is 0, so this returns an empty array rather than null.
    */
   @Override
   protected ProfileSettings[] createCommands() {
      return new ProfileSettings[commandCount];
   }

   /**
    * Runs after the static initializer, so every string site can already decrypt its entry.
    */
   public AntibotBukkit(BukkitLoader bukkitLoader) {
      // Entry 0 is the second super argument, and entries 1 to 7, from sites 13 to 19, feed the
      // ResourceIntegrityChecker in order.
      super(bukkitLoader, stringSite12(site12Index & site12IndexMask, site12Key),
            new ResourceIntegrityChecker(stringSite13(site13Index, site13KeyPart ^ site13KeyMask), stringSite14(site14Index, site14KeyPart ^ site14KeyMask),
            stringSite15(site15Index, site15KeyPart ^ site15KeyMask), stringSite16(site16Index, site16KeyPart ^ site16KeyMask), stringSite17(site17Index, site17Key),
            stringSite18(site18Index & site18IndexMask, site18Key), stringSite19(site19Index, site19Key)));
      // The plugin is created only after the superclass constructor returns, so that constructor
      // cannot reach it through getPlugin.
      this.setPlugin(new AntiBotPlugin(this));
   }

   /**
    * Besides its name, this method registers listeners, patches a YAML file, reloads config and
    * selects connection profiles, in that order.
    */
   @Override
   public void close() {
      AntiBotPlugin antiBotPlugin = (AntiBotPlugin)this.getPlugin();
      // Registers a single PlayerEventListener. The extra listener array is empty because
      // listenerCount is 0.
      this.registerListeners(new PlayerEventListener(antiBotPlugin, this), new Listener2[listenerCount]);
      // Two getParentFile calls climb two levels above the plugin data folder, and the file name
      // there comes from entry 9.
      File file = new File(this.getDataFolder().getParentFile().getParentFile(), stringSite20(site20Index, site20Key));
      // If the file is missing, nothing is created or written and startup goes on.
      if (file.exists()) {
         YamlConfiguration yamlConfiguration = YamlConfiguration.loadConfiguration(file);
         // Sets the key from entry 10 to -1, keeping the other contents loaded from the file.
         yamlConfiguration.set(stringSite21(site21Index, site21Key), configValue);
         try {
            yamlConfiguration.save(file);
         } catch (IOException iOException) {
            // A failed save is only logged with the message from entry 11 and an empty argument
            // array. Startup carries on.
            Logger2.error(stringSite22(site22Index, site22KeyPart ^ site22KeyMask), iOException, new Object[saveErrorArgCount]);
         }
      }
      // loadConfig(true) returns a future, and the manager starts only after it completes. The
      // profile steps below do not wait for it.
      this.loadConfig(reloadFlag != 0).thenRun(() -> antiBotPlugin.getManager().start());
      if (GuardSettings.PROFILES_ENABLED.isEnabled()) {
         // A null result means the version could not be parsed, which is handled by the fallback
         // branch below.
         int[] version = VersionChecker.parseVersion();
         ProfileSettings[] profileSettingsArray;
         if (version != null) {
            int major = version[majorIndex];
            int minor = version[minorIndex];
            // With minMajorVersion 4, a parsed [4, 0] passes and [3, 5] fails. A negative minor
            // also fails.
            if (major >= minMajorVersion && minor >= 0) {
               ProfileSettings[] selected;
               // Minor 1 or more selects only the modern profile, and minor 0 selects
               // legacy-compatible in slot 0 and legacy in slot 1.
               if (minor >= modernMinorVersion) {
                  selected = new ProfileSettings[modernProfileCount];
                  selected[modernProfileSlot] = modernProfile;
               } else {
                  selected = new ProfileSettings[legacyProfileCount];
                  selected[legacyCompatSlot] = legacyCompatProfile;
                  selected[legacySlot] = legacyProfile;
               }
               profileSettingsArray = selected;
            } else {
               // The unsupported case logs entry 12 plus the raw version string and leaves the
               // array null, so no profile load is tried.
               Logger2.warn(stringSite23(site23Index, site23KeyPart ^ site23KeyMask)
                     + VersionChecker.getVersion(), new Object[versionWarnArgCount]);
               profileSettingsArray = null;
            }
         } else {
            // Logs entry 13, then falls back to the modern profile alone.
            Logger2.warn(stringSite24(site24Index, site24KeyPart ^ site24KeyMask), new Object[unknownVersionArgCount]);
            ProfileSettings[] selected = new ProfileSettings[fallbackProfileCount];
            selected[fallbackProfileSlot] = modernProfile;
            profileSettingsArray = selected;
         }
         // Runs only when there is a selection and the profile manager reports failure. A
         // successful load skips the warning and the delay.
         if (profileSettingsArray != null && !this.getProfileManager().load(profileSettingsArray)) {
            // Joins the chosen display names with entry 14 as the separator, such as two names for
            // the legacy pair.
            String string = Arrays.stream(profileSettingsArray)
                  .map(ProfileSettings::getDisplayName)
                  .collect(Collectors.joining(stringSite25(site25Index, site25KeyPart ^ site25KeyMask)));
            // The warning wraps the joined names between entries 15 and 16 and passes no format
            // arguments.
            Logger2.warn(stringSite26(site26Index, site26KeyPart ^ site26KeyMask) + string + stringSite27(site27Index, site27Key),
                  new Object[loadWarnArgCount]);
            try {
               // Blocks the calling thread for 10000 ms. An interrupt aborts startup with a
               // RuntimeException wrapping the InterruptedException.
               Thread.sleep(loadFailDelayMillis);
            } catch (InterruptedException interruptedException) {
               throw new RuntimeException(interruptedException);
            }
         }
         // Reached whenever profiles are enabled, whether or not the load succeeded. refreshFlag 0
         // passes false.
         BotGuard.refresh(antiBotPlugin, refreshFlag != 0);
      }
   }

   /**
    * Sets status 0 only when either AntiBotHelper check holds, then always runs the superclass
    * stop.
    */
   @Override
   protected void onStop() {
      if (AntiBotHelper.isFlagSet() || AntiBotHelper.isConfigEnabled()) {
         this.setStatus(stopStatus);
      }
      super.onStop();
   }

   /**
    * Each call builds and injects a new PipelineInjector2 and returns it. It is never null,
    * despite the annotation.
    */
   @Override
   public @Nullable ChannelHandler2 getHandler() {
      PipelineInjector2 pipelineInjector2 = new PipelineInjector2((AntiBotPlugin)this.getPlugin());
      pipelineInjector2.inject();
      return pipelineInjector2;
   }

   @Override
   public int getProtocolVersion() {
      return this.getServer().getPort();
   }

   /**
    * Returns a new ComponentEncoder on each call, with no state shared between callers.
    */
   @Override
   public PacketWriter getSession() {
      return new ComponentEncoder();
   }

   // Fills the encrypted string table; only the first branch runs.
   private static void loadEncryptedStrings() {
      try {
         // The key is rebuilt here from a fixed value and a mask each time the method runs.
         cryptKey = -7600724738552543248L;
         long key = cryptKey ^ 0xa890d22fe508575bL;
         // The cipher and key factory are named by byte arrays and set up with the same big-endian
         // key packing as method a.
         Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (34 + 34), (byte) (2 + 67),
               (byte) (36 + 47), (byte) (26 + 21), (byte) (2 + 65), (byte) (19 + 47), (byte) (33 + 34),
               (byte) (11 + 36), (byte) (56 + 24), (byte) (54 + 21), (byte) (19 + 48), (byte) (69 + 14),
               (byte) (7 + 46), (byte) (72 + 8), (byte) (10 + 87), 100, (byte) (53 + 47), 105, (byte) (81 + 29),
               (byte) (78 + 25)}, StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (28 + 40),
               (byte) (21 + 48), 83}, StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte) (int) (key >>> 56);
         for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
         }
         // Initialized in Cipher.DECRYPT_MODE with a new eight-byte IV. Any exception in this
         // block leaves through rethrow.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // With count 1 the loop body runs once with step 0. Cases 1, 2 and 4 only take effect if
         // count is raised.
         int count = 1;
         for (int step = 0; step < count; step++) {
            switch (step) {
               case 0:
                  // Each entry is produced by a different decoder class called with the byte 69
                  // and a small selector. The result must be Base64 for method a to decode it.
                  encryptedStrings[0] = StringDecoderB.decode("\u015c\u0158\u0154\u0161\u0138\u0158\u017c\u0142\u0164\u0161\u0161\u0181\u0147\u016b\u0171\u0163\u0151\u017e\u016a\u0152\u0171\u0195\u015c\u015d",
                        (byte) 69, 65);
                  encryptedStrings[1] = StringDecoder02.unscramble("\u04b3\u04c6\u04b6\u04d6\u04b9\u04ed\u04d1\u04fd\u04ff\u04cf\u04ef\u04f3\u04e6\u04f5\u04e0\u04da\u04e6\u04ce\u050a\u0502\u04e6\u0510\u04f3\u04ce\u04ed\u04d5\u0509\u0504\u04e4\u04ed\u04f7\u0505",
                        (byte) 69, 68);
                  encryptedStrings[2] = DescriptorStrings.unmask("\u04f6\u04f4\u04f6\u04d6\u04d8\u04b8\u04b5\u04d8\u04d9\u04e1\u04c7\u0507\u04e2\u04f9\u0502\u04eb\u0507\u04c8\u04cb\u04c9\u050c\u04de\u04e2\u04cf\u04e3\u04d0\u04ee\u04e1\u0508\u04e7\u04db\u04e4\u04f6\u04ee\u04df\u0500\u050d\u051d\u04ee\u0516\u04d7\u04fa\u04f4\u04f5\u0507\u0507\u04f7\u04e3\u04ec\u051a\u0530\u050b\u050e\u0501\u0534\u0503\u0500\u0526\u050b\u0507\u04f6\u04f0\u0513\u050a\u050e\u052b\u04fc\u0533\u04ff\u052e\u0512\u050f\u0500\u052e\u0510\u0501\u0508\u0502\u0506\u053a\u0506\u051b\u054f\u0551\u0510\u053e\u0552\u0534\u0512\u0531\u0558\u0515\u0542\u0554\u0557\u0519",
                        (byte) 69, 67);
                  encryptedStrings[3] = StringDecoder11.unmask("\u04dd\u04ed\u04fa\u04ea\u04d6\u04de\u04dd\u04c0\u04f7\u04c0\u04f8\u04fe\u04d1\u04d4\u04c9\u04eb\u04ee\u04fb\u04da\u050b\u0512\u0500\u04fe\u0510\u050b\u04ce\u04ef\u04ee\u050c\u04d6\u04da\u04f4\u050f\u04e6\u04fd\u051d\u051b\u0510\u051d\u0502\u04ee\u04dc\u0518\u04fc\u051a\u0505\u051b\u04f6\u050a\u050c\u04f7\u051c\u04f1\u0524\u04eb\u050e\u0535\u0532\u052a\u04ee\u04eb\u0534\u0510\u0526\u04f8\u052c\u050f\u0528\u0536\u0535\u051f\u0513\u0502\u0541\u051d\u053f\u052a\u051b\u054b\u0546\u051a\u054f\u0527\u052f\u0510\u0527\u052c\u0552\u0551\u0541\u054e\u0556\u0538\u0534\u0527\u0546",
                        (byte) 69, 67);
                  encryptedStrings[4] = StringDecoder08.reveal("\u0579\u0537\u0537\u053d\u056d\u0553\u053c\u0571\u0559\u0578\u056c\u0556\u0575\u057d\u0565\u0557\u057c\u0568\u056a\u0584\u0544\u0545\u0569\u0582\u054f\u0566\u0592\u0594\u056b\u0556\u0578\u056a\u056f\u0568\u056f\u0589\u0579\u0578\u0596\u0578\u0591\u0583\u0573\u057e\u0594\u0590\u0573\u0576\u0563\u0579\u0599\u0578\u0564\u056f\u0585\u0579\u0572\u0583\u0572\u058e\u058f\u059f\u0583\u0598\u05b8\u0576\u05a4\u058e\u05b9\u05b0\u0597\u058e\u05a1\u05c1\u05b4\u058d\u05bb\u05c0\u0586\u057b\u05b2\u05bf\u05a2\u0588\u058b\u05cc\u058e\u05d0\u058f\u058c\u05a9\u0595\u05a0\u05c9\u05cb\u05c1",
                        (byte) 69, 69);
                  encryptedStrings[5] = CaptchaLogStringDecoder.decode("\u0177\u016e\u013d\u0162\u0182\u0176\u0141\u0153\u0156\u016a\u0184\u0164\u0187\u0190\u015e\u015d\u0182\u0182\u0167\u0183\u0153\u016e\u0170\u018f\u0167\u0176\u0156\u0155\u0155\u018e\u0193\u019a\u016c\u0161\u01a1\u01a3\u019a\u0183\u01a0\u0174\u01a0\u01aa\u0189\u0185\u0187\u0185\u01a2\u0189\u0186\u017b\u0172\u01a4\u0181\u016d\u018d\u01b3\u01ae\u01b4\u0186\u0196\u018d\u0191\u017f\u018a\u01a3\u01b9\u0197\u01b1\u01a7\u01c3\u017a\u0189\u01a4\u01b9\u0194\u01c9\u0198\u01cf\u01cf\u01cd\u01aa\u01c2\u01d1\u01c0\u01d6\u01b7\u01c4\u01ba\u01b0\u01b4\u01db\u01b2\u01cb\u01cf\u01d8\u0199",
                        (byte) 69, 65);
                  encryptedStrings[6] = MessageStrings.decode("\u0178\u0155\u0156\u014d\u0177\u0168\u0177\u015e\u0176\u0175\u014a\u0146\u017a\u0164\u018f\u018f\u017f\u014c\u0185\u016c\u017f\u0185\u0195\u0183\u0199\u0173\u0158\u0179\u0193\u018e\u0181\u017f\u018b\u0159\u019a\u01a1\u0190\u0195\u0171\u0197\u0165\u0183\u015e\u019e\u01a3\u016c\u01a6\u01a2\u0169\u01a0\u0174\u0195\u0194\u0191\u01b9\u01ba\u01ad\u01ac\u0179\u0175\u0193\u019b\u019e\u019e\u0174\u018d\u017b\u01ad\u01a1\u0183\u01b8\u01a7\u019d\u01ba\u018a\u01bf\u01ce\u019a\u01ad\u01a7\u019c\u01bd\u01c9\u01c4\u01ad\u01c2\u0197\u0191\u01c3\u01b0\u01ac\u01ae\u01b1\u01be\u01d3\u01dc",
                        (byte) 69, 65);
                  encryptedStrings[7] = ExceptionMessages.unscramble("\u04c6\u04bd\u04d2\u04d8\u04df\u0501\u04e1\u04c2\u04ce\u0502\u04d5\u0508\u04fe\u04fd\u04cb\u04be\u04c7\u04d6\u0507\u04da\u04f0\u04f1\u0512\u04cd\u0503\u050a\u0504\u04eb\u0509\u0509\u04ef\u04ee\u04d3\u04ed\u0519\u04ff\u04fd\u050c\u04f9\u04fc\u051e\u04fb\u051b\u04e0\u04fe\u0502\u04ff\u052d\u0522\u04ea\u0523\u0520\u052e\u0511\u04e5\u04ef\u04f0\u0517\u0512\u0512\u050e\u052f\u0530\u0513\u053a\u050b\u0511\u04fd\u0529\u0513\u0533\u051e\u04fd\u0532\u053d\u0534\u0538\u053b\u050a\u0534\u054b\u052f\u0524\u0506\u0522\u051a\u0509\u0530\u054e\u0534\u054f\u0555\u0541\u0523\u0528\u0538",
                        (byte) 69, 68);
                  encryptedStrings[8] = ReflectionNames.decode("\u015c\u0158\u0154\u0161\u0138\u0158\u017c\u0142\u0164\u0161\u0163\u018c\u0185\u0190\u016b\u0184\u018c\u016e\u0162\u0174\u0173\u0161\u0175\u016f\u0182\u016e\u017d\u017d\u016d\u018c\u016a\u018c\u0171\u019f\u01a0\u016f\u0181\u01a8\u0178\u0197\u0172\u0183\u0180\u0168\u018c\u01ab\u0170\u0192\u0181\u019d\u016e\u0185\u0185\u018f\u0188\u01a3\u01b8\u017b\u01ad\u017b\u01a9\u017b\u018b\u01a9",
                        (byte) 69, 65);
                  encryptedStrings[9] = MessageDecoder.unscramble("\u04c9\u04de\u04fd\u04c9\u04cc\u04f2\u04da\u04e1\u04e2\u0501\u04c5\u04fd\u0505\u04f8\u04e9\u04c6\u04d6\u0501\u04da\u050c\u04f2\u04ea\u04d7\u04d8",
                        (byte) 69, 68);
                  encryptedStrings[10] = StringDecoder07.decode("\u0140\u0158\u017e\u0144\u013e\u017f\u0163\u0152\u0165\u0155\u016a\u017b\u014d\u0168\u0178\u0179\u015d\u0153\u0181\u0160\u0169\u0186\u0197\u0163\u0199\u0178\u0157\u0172\u017c\u0197\u016d\u0170\u0171\u016c\u015d\u017c\u0193\u0179\u0164\u0189\u0181\u019f\u0163\u0171",
                        (byte) 69, 65);
                  encryptedStrings[11] = ExceptionMessages.decrypt("\u017e\u0173\u013b\u0178\u0138\u0188\u0157\u015a\u014a\u015b\u0164\u014a\u0168\u0146\u0179\u017d\u018a\u0172\u0152\u0188\u016d\u018f\u014e\u014b\u0151\u0177\u0165\u017b\u019c\u0151\u019a\u0176\u0199\u019d\u0174\u0199\u016e\u019d\u0177\u0186\u01a1\u016a\u019b\u01ac\u01a8\u016b\u01a4\u018d\u018b\u0193\u01a3\u0190\u017f\u01b8\u01b3\u0172\u0197\u018b\u01bd\u0178\u018c\u01ae\u01ba\u01b8",
                        (byte) 69, 66);
                  encryptedStrings[12] = ReflectionNames.unmask("\u04cb\u04c9\u04f3\u04f8\u04d9\u04f7\u04f3\u04fa\u04c0\u04e7\u0505\u04d5\u04fc\u04d5\u04ec\u04db\u04e3\u04cd\u04f9\u04e1\u050e\u04da\u04db\u0505\u04cf\u04f4\u0515\u0504\u0508\u0509\u0513\u0510\u0511\u04fa\u051a\u04ed\u051e\u051a\u04f0\u0512\u04e2\u0523\u04ff\u0509\u0509\u052b\u0524\u052b\u050e\u0519\u0523\u04fe\u04ee\u04fa\u051d\u04f4\u0530\u050a\u0504\u052f\u0522\u051a\u0513\u0508\u04f5\u052b\u050d\u053a\u050c\u0530\u053f\u053b\u0545\u051f\u0502\u0531\u0521\u051c\u0533\u04fe\u053f\u0542\u0541\u0531\u0552\u052e\u0527\u054a\u0531\u053f\u0557\u0544\u054c\u0537\u0517\u053b",
                        (byte) 69, 67);
                  encryptedStrings[13] = ReflectionNames.unscramble("\u04f0\u04bc\u04d1\u04f6\u04da\u04d4\u04eb\u04ed\u04c4\u04e3\u04d1\u04c3\u04e9\u0502\u0506\u04de\u04ec\u04c6\u04e9\u04c6\u04db\u0502\u04df\u0511\u04fd\u0517\u04ef\u0518\u04f9\u0514\u04e7\u04e4\u04cf\u0513\u04d6\u04dc\u0522\u04f2\u0518\u0502\u04e4\u051a\u0501\u04f3\u04df\u04fb\u0505\u051f\u04e3\u0508\u050d\u052e\u0510\u04fe\u0533\u0534\u051e\u0515\u0515\u0505\u0539\u04f3\u0519\u051a\u04fb\u04fe\u053b\u053e\u0535\u0540\u0521\u052c\u051c\u053c\u0539\u050c",
                        (byte) 69, 68);
                  encryptedStrings[14] = StringDecoder17.unscramble("\u04b8\u04b0\u04bb\u04b7\u0500\u04be\u04d8\u04ce\u04f6\u04f5\u04d7\u04cc",
                        (byte) 69, 68);
                  encryptedStrings[15] = StringDecoderTwo.unmask("\u04f0\u04bc\u04d1\u04f6\u04da\u04d4\u04eb\u04ed\u04c4\u04e3\u04d0\u04c1\u0508\u050a\u04fa\u050b\u04e7\u04de\u050f\u04fb\u04fd\u0510\u04d7\u04d8",
                        (byte) 69, 67);
                  encryptedStrings[16] = CaptchaLogStringDecoder.decrypt("\u017c\u0180\u016e\u015c\u0142\u0160\u0171\u0151\u015f\u017a\u016a\u017b\u014b\u0165\u017e\u0164\u016b\u016c\u0185\u0154\u0176\u0177\u0164\u0167\u0158\u0151\u017c\u015c\u018e\u017d\u016a\u0178",
                        (byte) 69, 66);
                  encryptedStrings[17] = LookupMessages.decrypt("\u0139\u0164\u015f\u0155\u0177\u0172\u017a\u0165\u0189\u0182\u015f\u0145\u0157\u017f\u015b\u018a\u015c\u0173\u0162\u0160\u017f\u0195\u015c\u015d",
                        (byte) 69, 66);
                  encryptedStrings[18] = StringDecoderB.restore("\u056f\u0551\u0533\u0553\u0568\u053b\u0550\u055d\u0571\u0535\u056f\u0541\u054e\u0580\u0560\u057b\u0588\u0560\u0549\u0567\u0576\u057a\u057e\u0563\u0580\u0566\u058c\u054f\u0554\u057f\u0572\u0598",
                        (byte) 69, 70);
                  encryptedStrings[19] = StringDecoder17.restore("\u0542\u056f\u056f\u054d\u054f\u0557\u055c\u055e\u0538\u054b\u0565\u0566\u057e\u0547\u0580\u055f\u0564\u056b\u0582\u0562\u0549\u0567\u0554\u0555",
                        (byte) 69, 70);
                  encryptedStrings[20] = ExceptionMessages.decode("\u0139\u0164\u015f\u0155\u0177\u0172\u017a\u0165\u0189\u0182\u015f\u0156\u0148\u0188\u015c\u0189\u018c\u0164\u0192\u016d\u0172\u0190\u0171\u0155\u0169\u0173\u019a\u0197\u016d\u019d\u017a\u017f\u0161\u0193\u0171\u0163\u019c\u0179\u019b\u019e\u017f\u0167\u01a2\u019e\u0160\u019e\u017d\u0189\u0170\u0184\u0192\u0167\u01b7\u0177\u0197\u0198\u01aa\u01ae\u01bd\u019b\u01a7\u01c0\u0195\u019b\u017a\u017f\u0194\u01b2\u01c5\u01b1\u0198\u01c4\u0180\u0181\u0198\u0191",
                        (byte) 69, 65);
                  encryptedStrings[21] = StringDecoderTwo.reveal("\u0531\u055c\u0557\u054d\u056f\u056a\u0572\u055d\u0581\u057a\u0557\u053d\u054f\u0577\u0553\u0582\u0554\u056b\u055a\u0558\u0577\u058d\u0554\u0555",
                        (byte) 69, 69);
                  encryptedStrings[22] = MessageDecoder.decode("\u014b\u015b\u0140\u0162\u0164\u0162\u0154\u0151\u0168\u0174\u0167\u0157\u016a\u0170\u015a\u017b\u018e\u015b\u0189\u0166\u014f\u0192\u0193\u018e\u016d\u018a\u015a\u016e\u015d\u0158\u017c\u0176\u0160\u015e\u019b\u018d\u0171\u0198\u0180\u01a6\u018a\u0179\u019e\u0171",
                        (byte) 69, 65);
                  encryptedStrings[23] = ReflectionNames.reveal("\u0542\u056f\u056f\u054d\u054f\u0557\u055c\u055e\u0538\u054b\u0565\u0566\u057e\u0547\u0580\u055f\u0564\u056b\u0582\u0562\u0549\u0567\u0554\u0555",
                        (byte) 69, 69);
                  encryptedStrings[24] = StringDecoder1.restore("\u0531\u055c\u0557\u054d\u056f\u056a\u0572\u055d\u0581\u057a\u0557\u054e\u0540\u0580\u0554\u0581\u0584\u055c\u058a\u0565\u056a\u0582\u0571\u056b\u055a\u054c\u058d\u0576\u0574\u054e\u0586\u0552\u0575\u058c\u056e\u057e\u059e\u056a\u0592\u059b\u0580\u0577\u0575\u059f\u057d\u0572\u0593\u059b\u056a\u058a\u057e\u056b\u0576\u059e\u0582\u058e\u05b3\u057c\u056d\u059e\u05ad\u0583\u0574\u05b4",
                        (byte) 69, 70);
                  encryptedStrings[25] = MessageStrings.restore("\u0531\u055c\u0557\u054d\u056f\u056a\u0572\u055d\u0581\u057a\u0557\u053d\u054f\u0577\u0553\u0582\u0554\u056b\u055a\u0558\u0577\u058d\u0554\u0555",
                        (byte) 69, 70);
                  encryptedStrings[26] = CaptchaLogStringDecoder.unscramble("\u04f2\u04d4\u04b6\u04d6\u04eb\u04be\u04d3\u04e0\u04f4\u04b8\u04f2\u04c4\u04d1\u0503\u04e3\u04fe\u050b\u04e3\u04cc\u04ea\u04f9\u04fd\u0501\u04e6\u0503\u04e9\u050f\u04d2\u04d7\u0502\u04f5\u051b",
                        (byte) 69, 68);
                  encryptedStrings[27] = CaptchaLogStringDecoder.decrypt("\u0141\u0151\u0150\u0156\u015c\u0173\u0177\u0189\u0157\u0183\u0146\u0156\u018e\u0177\u014a\u017b\u018c\u016c\u0187\u0180\u0162\u015f\u015c\u015d",
                        (byte) 69, 66);
                  encryptedStrings[28] = StringDecoder07.reveal("\u0531\u055c\u0557\u054d\u056f\u056a\u0572\u055d\u0581\u057a\u0557\u054e\u0540\u0580\u0554\u0581\u0584\u055c\u058a\u0565\u056a\u0588\u0569\u054d\u0561\u056b\u0592\u058f\u0565\u0595\u0572\u0577\u0559\u058b\u0569\u055b\u0594\u0571\u0593\u0596\u0577\u055f\u059a\u0596\u0558\u0596\u0575\u0581\u0568\u057c\u058a\u055f\u05af\u056f\u058f\u0590\u05a2\u05a6\u05b5\u0593\u059f\u05b8\u058d\u0593\u0572\u0577\u058c\u05aa\u05bd\u05a9\u0590\u05bc\u0578\u0579\u0590\u0589",
                        (byte) 69, 69);
                  // Case 0 has now written all 29 slots, 0 to 28, matching encryptedCount.
                  break;
               // Writes another full set of 29 entries with other decoders, reached only at step
               // 1.
               case 1:
                  encryptedStrings[0] = DescriptorStrings.unscramble("\u04d7\u04d3\u04cf\u04dc\u04b3\u04d3\u04f7\u04bd\u04df\u04dc\u04dc\u0500\u0501\u0503\u04f4\u04d7\u04de\u04ea\u04db\u04cc\u04cd\u0510\u04d7\u04d8",
                        (byte) 69, 68);
                  encryptedStrings[1] = StringDecoder17.reveal("\u0530\u0543\u0533\u0553\u0536\u056a\u054e\u057a\u057c\u054c\u056c\u0570\u0563\u0572\u055d\u0557\u0563\u054b\u0587\u057f\u0563\u058f\u0565\u0566\u0560\u0582\u0571\u058e\u0567\u0571\u0564\u0591",
                        (byte) 69, 69);
                  encryptedStrings[2] = StringDecoder11.reveal("\u0573\u0571\u0573\u0553\u0555\u0535\u0532\u0555\u0556\u055e\u0544\u0584\u055f\u0576\u057f\u0568\u0584\u0545\u0548\u0546\u0589\u055b\u055f\u054c\u0560\u054d\u056b\u055e\u0585\u0564\u0558\u0561\u0573\u056b\u055c\u057d\u058a\u059a\u056b\u0593\u0554\u0577\u0571\u0572\u0584\u0584\u0574\u0560\u0569\u0597\u05ad\u0588\u058b\u057e\u05b1\u0580\u057d\u05a3\u0588\u0584\u0573\u056d\u0590\u0587\u058b\u05a8\u0579\u05b0\u057c\u05ab\u058f\u058c\u057d\u05ab\u058d\u057e\u0585\u057f\u0583\u05b7\u0583\u0598\u05cc\u05ce\u058d\u05a9\u05b0\u05cf\u05c5\u058c\u05a9\u05c9\u05d0\u05a1\u05d7\u058f",
                        (byte) 69, 69);
                  encryptedStrings[3] = DescriptorDecoder.decode("\u0162\u0172\u017f\u016f\u015b\u0163\u0162\u0145\u017c\u0145\u017d\u0183\u0156\u0159\u014e\u0170\u0173\u0180\u015f\u0190\u0197\u0185\u0183\u0195\u0190\u0153\u0174\u0173\u0191\u015b\u015f\u0179\u0194\u016b\u0182\u01a2\u01a0\u0195\u01a2\u0187\u0173\u0161\u019d\u0181\u019f\u018a\u01a0\u017b\u018f\u0191\u017c\u01a1\u0176\u01a9\u0170\u0193\u01ba\u01b7\u01af\u0173\u0170\u01b9\u0195\u01ab\u017d\u01b1\u0194\u01ad\u01bb\u01ba\u01a4\u0198\u0187\u01c6\u01a2\u01c4\u01af\u01a0\u01d0\u01cb\u019f\u01d4\u01ac\u01b4\u0195\u01aa\u01af\u01a4\u01c2\u01aa\u01ad\u01c6\u01a7\u01bb\u01d5\u01a9",
                        (byte) 69, 65);
                  encryptedStrings[4] = ErrorMessageDecoder.reveal("\u0579\u0537\u0537\u053d\u056d\u0553\u053c\u0571\u0559\u0578\u056c\u0556\u0575\u057d\u0565\u0557\u057c\u0568\u056a\u0584\u0544\u0545\u0569\u0582\u054f\u0566\u0592\u0594\u056b\u0556\u0578\u056a\u056f\u0568\u056f\u0589\u0579\u0578\u0596\u0578\u0591\u0583\u0573\u057e\u0594\u0590\u0573\u0576\u0563\u0579\u0599\u0578\u0564\u056f\u0585\u0579\u0572\u0583\u0572\u058e\u058f\u059f\u0583\u0598\u05b8\u0576\u05a4\u058e\u05b9\u05b0\u0597\u058e\u05a1\u05c1\u05b4\u058d\u05bb\u05c0\u0586\u057b\u05b2\u05bf\u05a2\u0588\u058b\u05cc\u05ba\u0587\u05c9\u058e\u05d5\u05a4\u05b5\u05c4\u05a2\u05c3",
                        (byte) 69, 69);
                  encryptedStrings[5] = StringDecoder112.reveal("\u056f\u0566\u0535\u055a\u057a\u056e\u0539\u054b\u054e\u0562\u057c\u055c\u057f\u0588\u0556\u0555\u057a\u057a\u055f\u057b\u054b\u0566\u0568\u0587\u055f\u056e\u054e\u054d\u054d\u0586\u058b\u0592\u0564\u0559\u0599\u059b\u0592\u057b\u0598\u056c\u0598\u05a2\u0581\u057d\u057f\u057d\u059a\u0581\u057e\u0573\u056a\u059c\u0579\u0565\u0585\u05ab\u05a6\u05ac\u057e\u058e\u0585\u0589\u0577\u0582\u059b\u05b1\u058f\u05a9\u059f\u05bb\u0572\u0581\u059c\u05b1\u058c\u05c1\u0590\u05c7\u05c7\u05c5\u05a2\u05ba\u05c9\u05b8\u05ce\u05b8\u05ce\u05bb\u059f\u05b4\u05c9\u05c9\u05d4\u05d6\u05af\u05b2",
                        (byte) 69, 69);
                  encryptedStrings[6] = StringDecoderB.restore("\u0570\u054d\u054e\u0545\u056f\u0560\u056f\u0556\u056e\u056d\u0542\u053e\u0572\u055c\u0587\u0587\u0577\u0544\u057d\u0564\u0577\u057d\u058d\u057b\u0591\u056b\u0550\u0571\u058b\u0586\u0579\u0577\u0583\u0551\u0592\u0599\u0588\u058d\u0569\u058f\u055d\u057b\u0556\u0596\u059b\u0564\u059e\u059a\u0561\u0598\u056c\u058d\u058c\u0589\u05b1\u05b2\u05a5\u05a4\u0571\u056d\u058b\u0593\u0596\u0596\u056c\u0585\u0573\u05a5\u0599\u057b\u05b0\u059f\u0595\u05b2\u0582\u05b7\u05c6\u0592\u05a5\u059f\u0594\u05b5\u05c1\u05bc\u05a5\u05ae\u0589\u05ab\u059d\u05a8\u05a5\u05cd\u05d1\u05b5\u05b3\u05b3",
                        (byte) 69, 70);
                  encryptedStrings[7] = StringDecoder112.reveal("\u0543\u053a\u054f\u0555\u055c\u057e\u055e\u053f\u054b\u057f\u0552\u0585\u057b\u057a\u0548\u053b\u0544\u0553\u0584\u0557\u056d\u056e\u058f\u054a\u0580\u0587\u0581\u0568\u0586\u0586\u056c\u056b\u0550\u056a\u0596\u057c\u057a\u0589\u0576\u0579\u059b\u0578\u0598\u055d\u057b\u057f\u057c\u05aa\u059f\u0567\u05a0\u059d\u05ab\u058e\u0562\u056c\u056d\u0594\u058f\u058f\u058b\u05ac\u05ad\u0590\u05b7\u0588\u058e\u057a\u05a6\u0590\u05b0\u059b\u057a\u05af\u05ba\u05b1\u05b5\u05b8\u0587\u05b1\u05c8\u05ac\u05a1\u0583\u059f\u05a2\u05b1\u05a3\u05c3\u05a1\u05cc\u05b4\u05c5\u05c3\u05b2\u0597",
                        (byte) 69, 69);
                  encryptedStrings[8] = StringDecoder10.decrypt("\u015c\u0158\u0154\u0161\u0138\u0158\u017c\u0142\u0164\u0161\u0163\u018c\u0185\u0190\u016b\u0184\u018c\u016e\u0162\u0174\u0173\u0161\u0175\u016f\u0182\u016e\u017d\u017d\u016d\u018c\u016a\u018c\u0171\u019f\u01a0\u016f\u0181\u01a8\u0178\u0197\u0172\u0183\u0180\u0168\u018c\u01ab\u0170\u0192\u0181\u019d\u016e\u0185\u0185\u0196\u0177\u0177\u01b1\u01b6\u016e\u0176\u0195\u0197\u0190\u019d\u01b6\u01ad\u01b2\u01a4\u019e\u0195\u01b9\u0185\u01cb\u01bb\u01a4\u0191",
                        (byte) 69, 66);
                  encryptedStrings[9] = StringDecoderG.decode("\u014e\u0163\u0182\u014e\u0151\u0177\u015f\u0166\u0167\u0186\u0147\u0184\u0164\u0187\u014e\u0182\u0169\u0169\u016f\u0152\u0187\u015f\u015c\u015d",
                        (byte) 69, 65);
                  encryptedStrings[10] = StringDecoderH.decrypt("\u0140\u0158\u017e\u0144\u013e\u017f\u0163\u0152\u0165\u0155\u016a\u017b\u014d\u0168\u0178\u0179\u015d\u0153\u0181\u0160\u0169\u0186\u0197\u0163\u0199\u0178\u0157\u0172\u017c\u0197\u016d\u0170\u017c\u0175\u0178\u017b\u0165\u019d\u01a2\u0174\u01aa\u0184\u0180\u0171",
                        (byte) 69, 66);
                  encryptedStrings[11] = StringDecoder17.decrypt("\u017e\u0173\u013b\u0178\u0138\u0188\u0157\u015a\u014a\u015b\u0164\u014a\u0168\u0146\u0179\u017d\u018a\u0172\u0152\u0188\u016d\u018f\u014e\u014b\u0151\u0177\u0165\u017b\u019c\u0151\u019a\u0176\u0199\u019d\u0174\u0199\u016e\u019d\u0177\u0186\u01a1\u016a\u019b\u01ac\u01a8\u016b\u01a4\u018d\u018b\u0193\u01a3\u0190\u017f\u0169\u0176\u01a5\u016c\u01b0\u0172\u01aa\u019d\u01bc\u018e\u01b9",
                        (byte) 69, 66);
                  encryptedStrings[12] = StringDecoderF.unscramble("\u04cb\u04c9\u04f3\u04f8\u04d9\u04f7\u04f3\u04fa\u04c0\u04e7\u0505\u04d5\u04fc\u04d5\u04ec\u04db\u04e3\u04cd\u04f9\u04e1\u050e\u04da\u04db\u0505\u04cf\u04f4\u0515\u0504\u0508\u0509\u0513\u0510\u0511\u04fa\u051a\u04ed\u051e\u051a\u04f0\u0512\u04e2\u0523\u04ff\u0509\u0509\u052b\u0524\u052b\u050e\u0519\u0523\u04fe\u04ee\u04fa\u051d\u04f4\u0530\u050a\u0504\u052f\u0522\u051a\u0513\u0508\u04f5\u052b\u050d\u053a\u050c\u0530\u053f\u053b\u0545\u051f\u0502\u0531\u0521\u051c\u0533\u04fe\u053f\u0542\u0541\u0531\u0552\u052b\u054f\u0551\u0513\u0511\u0516\u0522\u0557\u0510\u055b\u0553",
                        (byte) 69, 68);
                  encryptedStrings[13] = StringDecoder08.unscramble("\u04f0\u04bc\u04d1\u04f6\u04da\u04d4\u04eb\u04ed\u04c4\u04e3\u04d1\u04c3\u04e9\u0502\u0506\u04de\u04ec\u04c6\u04e9\u04c6\u04db\u0502\u04df\u0511\u04fd\u0517\u04ef\u0518\u04f9\u0514\u04e7\u04e4\u04cf\u0513\u04d6\u04dc\u0522\u04f2\u0518\u0502\u04e4\u051a\u0501\u04f3\u04df\u04fb\u0505\u051f\u04e3\u0508\u050d\u052e\u0510\u04fe\u0533\u0534\u051e\u0515\u0515\u0505\u0539\u04f3\u0519\u051a\u0535\u0529\u04f7\u0513\u0537\u051d\u051b\u04fb\u053f\u0515\u053d\u050c",
                        (byte) 69, 68);
                  encryptedStrings[14] = StringDecoderF.reveal("\u054c\u0548\u0566\u0549\u057d\u056a\u057e\u056e\u0571\u0541\u055e\u055d\u055c\u055c\u0564\u0565\u0577\u054b\u0583\u054c\u054d\u0567\u0554\u0555",
                        (byte) 69, 69);
                  encryptedStrings[15] = ReflectionNames.restore("\u056d\u0539\u054e\u0573\u0557\u0551\u0568\u056a\u0541\u0560\u054d\u0561\u057d\u0574\u057a\u0567\u0544\u0559\u0587\u054d\u0540\u055d\u0585\u0589\u0568\u0586\u056d\u0569\u0567\u0590\u0593\u0570",
                        (byte) 69, 70);
                  encryptedStrings[16] = LookupMessages.decode("\u017c\u0180\u016e\u015c\u0142\u0160\u0171\u0151\u015f\u017a\u016a\u017b\u014b\u0165\u017e\u0164\u016b\u016c\u0185\u0154\u0176\u0171\u018d\u0183\u017b\u0168\u019c\u015a\u015b\u019c\u019d\u0177\u016e\u0159\u0184\u016f\u0161\u0195\u0189\u0172\u0195\u0181\u0167\u0171",
                        (byte) 69, 65);
                  encryptedStrings[17] = ByteStringDecoder.restore("\u0531\u055c\u0557\u054d\u056f\u056a\u0572\u055d\u0581\u057a\u0555\u053c\u057a\u0581\u0563\u0569\u056b\u0559\u0545\u0556\u0580\u0567\u0554\u0555",
                        (byte) 69, 70);
                  encryptedStrings[18] = LookupMessages.restore("\u056f\u0551\u0533\u0553\u0568\u053b\u0550\u055d\u0571\u0535\u056f\u0541\u054e\u0580\u0560\u057b\u0588\u0560\u0549\u0567\u0576\u056f\u0549\u055e\u0589\u0567\u058e\u057e\u0563\u0592\u056c\u058c",
                        (byte) 69, 70);
                  encryptedStrings[19] = StringDecoder08.restore("\u0542\u056f\u056f\u054d\u054f\u0557\u055c\u055e\u0538\u054b\u0565\u056d\u0583\u0579\u0565\u0563\u0564\u0542\u0578\u0563\u056f\u0557\u0554\u0555",
                        (byte) 69, 70);
                  encryptedStrings[20] = StringDecoder15.restore("\u0531\u055c\u0557\u054d\u056f\u056a\u0572\u055d\u0581\u057a\u0557\u054e\u0540\u0580\u0554\u0581\u0584\u055c\u058a\u0565\u056a\u0588\u0569\u054d\u0561\u056b\u0592\u058f\u0565\u0595\u0572\u0577\u0559\u058b\u0569\u055b\u0594\u0571\u0593\u0596\u0577\u055f\u059a\u0596\u0558\u0596\u0575\u0581\u0568\u057c\u058a\u055f\u05af\u056f\u058f\u0590\u05a2\u05a6\u05b5\u0593\u059f\u05b8\u058d\u0593\u05b6\u0595\u0574\u05b5\u0597\u058d\u05b4\u0592\u05a2\u059b\u05b6\u0589",
                        (byte) 69, 70);
                  encryptedStrings[21] = MessageStrings.decrypt("\u0139\u0164\u015f\u0155\u0177\u0172\u017a\u0165\u0189\u0182\u015f\u018c\u0144\u0147\u0190\u0186\u017e\u0182\u0193\u0186\u014d\u016f\u015c\u015d",
                        (byte) 69, 66);
                  encryptedStrings[22] = DescriptorDecoder.unscramble("\u04c6\u04d6\u04bb\u04dd\u04df\u04dd\u04cf\u04cc\u04e3\u04ef\u04e2\u04d2\u04e5\u04eb\u04d5\u04f6\u0509\u04d6\u0504\u04e1\u04ca\u050d\u050e\u0509\u04e8\u0505\u04d5\u04e9\u04d8\u04d3\u04f7\u04f1\u04f2\u04ee\u04eb\u0517\u050d\u04db\u04f0\u04f8\u04f8\u0521\u0525\u0519\u04e8\u04e4\u0503\u0509\u051e\u04e7\u04ec\u050c\u04e9\u050a\u04f7\u04f8",
                        (byte) 69, 68);
                  encryptedStrings[23] = StringDecoderA2.decode("\u014a\u0177\u0177\u0155\u0157\u015f\u0164\u0166\u0140\u0153\u016c\u015e\u014c\u016e\u0184\u0151\u015f\u017b\u016f\u0191\u018a\u0185\u015c\u015d",
                        (byte) 69, 65);
                  encryptedStrings[24] = StringDecoderF2.restore("\u0531\u055c\u0557\u054d\u056f\u056a\u0572\u055d\u0581\u057a\u0557\u054e\u0540\u0580\u0554\u0581\u0584\u055c\u058a\u0565\u056a\u0582\u0571\u056b\u055a\u054c\u058d\u0576\u0574\u054e\u0586\u0552\u0575\u058c\u056e\u057e\u059e\u056a\u0592\u059b\u0580\u0577\u0575\u059f\u057d\u0572\u0593\u059b\u056a\u058a\u057e\u056b\u0576\u05a4\u0587\u056c\u059f\u058f\u05ac\u05ad\u05a2\u05ab\u0587\u05a3\u0575\u0588\u05b9\u05a7\u05b2\u0598\u0580\u059b\u05bf\u05bd\u0583\u0589",
                        (byte) 69, 70);
                  encryptedStrings[25] = StringDecoder17.decrypt("\u0139\u0164\u015f\u0155\u0177\u0172\u017a\u0165\u0189\u0182\u015d\u0148\u017b\u015d\u0149\u0168\u014f\u018b\u015f\u016a\u0191\u0195\u015c\u015d",
                        (byte) 69, 66);
                  encryptedStrings[26] = StringDecoder15.unmask("\u04f2\u04d4\u04b6\u04d6\u04eb\u04be\u04d3\u04e0\u04f4\u04b8\u04f2\u04c4\u04d1\u0503\u04e3\u04fe\u050b\u04e3\u04cc\u04ea\u04f9\u04ff\u04f4\u0507\u04ce\u04ff\u04f2\u04cf\u04f8\u04d0\u04f9\u04f6",
                        (byte) 69, 67);
                  encryptedStrings[27] = ByteStringDecoder.unscramble("\u04bc\u04cc\u04cb\u04d1\u04d7\u04ee\u04f2\u0504\u04d2\u04fe\u04c0\u04dc\u04c4\u04f2\u04c8\u04d9\u04c3\u050c\u050b\u04fc\u04ca\u0510\u04d7\u04d8",
                        (byte) 69, 68);
                  encryptedStrings[28] = StringDecoderB.unscramble("\u04b4\u04df\u04da\u04d0\u04f2\u04ed\u04f5\u04e0\u0504\u04fd\u04da\u04d1\u04c3\u0503\u04d7\u0504\u0507\u04df\u050d\u04e8\u04ed\u050b\u04ec\u04d0\u04e4\u04ee\u0515\u0512\u04e8\u0518\u04f5\u04fa\u04dc\u050e\u04ec\u04de\u0517\u04f4\u0516\u0519\u04fa\u04e2\u051d\u0519\u04db\u0519\u04f8\u0504\u04eb\u04ff\u050d\u04e2\u0532\u04f2\u0512\u0513\u0525\u0529\u0538\u0516\u0522\u053b\u0510\u0516\u050a\u04f0\u0533\u051b\u0531\u050a\u051a\u0522\u0532\u0540\u050f\u050c",
                        (byte) 69, 68);
                  break;
               // Would overwrite only entry 0, leaving the entries written by earlier steps in
               // place.
               case 2:
                  encryptedStrings[0] = StringDecoderD.unmask("\u04ba\u04b0\u04ce\u04f7\u04b7\u04d0\u04d7\u04d2\u04fc\u04e3\u04c6\u0500\u04fd\u04c1\u04e7\u04e8\u04fa\u04ca\u04c7\u04ec\u04fe\u04de\u04ce\u04e9\u04e9\u04ea\u04ce\u04e6\u04ea\u04d2\u04ef\u04db",
                        (byte) 69, 67);
                  break;
               // Likewise replaces only entry 0. No step value of 3 has a case, so it would fall
               // to default.
               case 4:
                  encryptedStrings[0] = DescriptorDecoder.unmask("\u04eb\u04fe\u04f5\u04f2\u04dd\u04bb\u04e1\u04d0\u04f0\u04c1\u04f8\u04f8\u04e8\u04ca\u04e4\u04fb\u0500\u0503\u04f9\u04e6\u0509\u04ea\u04d7\u04d8",
                        (byte) 69, 67);
                  break;
               // Unknown steps change nothing.
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Passes any Throwable, checked or not, straight out of the static initializer without
         // wrapping it.
         throw rethrow(thrown);
      }
   }

   /**
    * Returns true when neither AntiBotHelper check holds. Otherwise it logs a severe message,
    * waits five seconds and returns false.
    */
   @Override
   public boolean canEnable() {
      try {
         // Both checks must be false for the quick path, so either one alone triggers the delay.
         if (!AntiBotHelper.isFlagSet() && !AntiBotHelper.isConfigEnabled()) {
            // resultByDefault is 1, so this returns true.
            return resultByDefault != 0;
         }
         // Logs entry 8, from site 28, with an empty argument array before the pause.
         Logger2.severe(stringSite28(site28Index & site28IndexMask, site28Key), new Object[waitLogArgCount]);
         // The 5000 ms sleep blocks the thread that called canEnable.
         Thread.sleep(waitMillis);
         // resultWhenFlagged is 0, so the flagged path returns false.
         return resultWhenFlagged != 0;
      } catch (Throwable thrown) {
         // An InterruptedException from the sleep leaves unwrapped, through rethrow.
         throw rethrow(thrown);
      }
   }

   /**
    * The unchecked cast to T is erased, so the Throwable is thrown as is without the compiler
    * requiring a checked declaration. The RuntimeException return type lets callers write throw
    * rethrow(t).
    */
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Cell 0 holds this site's linkage. Its only caller passes index 17 with the shared single key,
    * so it yields entry 17.
    */
   private static String stringSite0(int index, long key) {
      // A non-null cell means an earlier call already linked or failed, so the bootstrap never
      // runs twice for this site.
      Linkage linked = Linkage.cells.get(0);
      if (linked == null) {
         try {
            // Calls bootstrap g with this class's lookup, a site name and the (int,long)String
            // type. Linkage.link checks that the result is a CallSite of that exact type.
            linked = Linkage.keep(0, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
         } catch (LinkageError linkageError) {
            // A LinkageError is stored rather than thrown, so every later call rethrows the same
            // error from get.
            linked = Linkage.keep(0, null, linkageError);
         }
      }
      try {
         // invokeExact needs the argument and result types to match the target exactly, which the
         // type check in link ensures. The call reaches method a.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // Checked exceptions from method a, such as BadPaddingException, pass through without
         // being declared.
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Cell 1 caches the handle to bootstrap method g, which every string site shares. This is why
    * string sites use cells 0 and 2 to 29.
    */
   private static MethodHandle bootstrapHandle() {
      // Reads cell 1 first, so the handle is looked up only once.
      Linkage linked = Linkage.cells.get(1);
      if (linked == null) {
         try {
            // findStatic looks up g by its name and the (Lookup,String,MethodType)Object type from
            // bootstrapType.
            linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotBukkit.class, "g", bootstrapType()), null);
         } catch (ReflectiveOperationException reflectiveError) {
            // A reflective failure is turned into the matching LinkageError and cached like a
            // direct LinkageError.
            linked = Linkage.keep(1, null, Linkage.failure(reflectiveError));
         } catch (LinkageError linkageError) {
            // A LinkageError thrown by the lookup itself is cached unchanged.
            linked = Linkage.keep(1, null, linkageError);
         }
      }
      // Throws the cached error, if any, otherwise returns the handle.
      return (MethodHandle)linked.get();
   }

   /**
    * Builds the (Lookup, String, MethodType) to Object type that the findStatic lookup of g must
    * match.
    */
   private static MethodType bootstrapType() {
      Class<?>[] args = new Class[3];
      args[0] = MethodHandles.Lookup.class;
      args[1] = String.class;
      args[2] = MethodType.class;
      return MethodType.methodType(Object.class, args);
   }

   /**
    * Builds (int, long) to String, the type every string site links and invokes, and the type link
    * compares against.
    */
   private static MethodType stringType() {
      Class<?>[] args = new Class[2];
      args[0] = Integer.TYPE;
      args[1] = Long.TYPE;
      return MethodType.methodType(String.class, args);
   }

   /**
    * Uses cell 2. Its caller passes index 18 with a Part XOR Mask key, so it yields entry 18.
    */
   private static String stringSite1(int index, long key) {
      Linkage linked = Linkage.cells.get(2);
      if (linked == null) {
         try {
            linked = Linkage.keep(2, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(2, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 3, and its caller passes index 19.
    */
   private static String stringSite2(int index, long key) {
      Linkage linked = Linkage.cells.get(3);
      if (linked == null) {
         try {
            linked = Linkage.keep(3, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(3, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 4, and its caller passes index 20 with a single key.
    */
   private static String stringSite3(int index, long key) {
      Linkage linked = Linkage.cells.get(4);
      if (linked == null) {
         try {
            linked = Linkage.keep(4, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(4, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 5, and its caller passes index 21, the first string of the legacy-compatible
    * profile.
    */
   private static String stringSite4(int index, long key) {
      Linkage linked = Linkage.cells.get(5);
      if (linked == null) {
         try {
            linked = Linkage.keep(5, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(5, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 6, and its caller passes 22 & -1, which stays 22.
    */
   private static String stringSite5(int index, long key) {
      Linkage linked = Linkage.cells.get(6);
      if (linked == null) {
         try {
            linked = Linkage.keep(6, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(6, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 7, and its caller passes index 23.
    */
   private static String stringSite6(int index, long key) {
      Linkage linked = Linkage.cells.get(7);
      if (linked == null) {
         try {
            linked = Linkage.keep(7, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(7, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 8, and its caller passes index 24, the last legacy-compatible string.
    */
   private static String stringSite7(int index, long key) {
      Linkage linked = Linkage.cells.get(8);
      if (linked == null) {
         try {
            linked = Linkage.keep(8, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(8, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 9, and its caller passes index 25, the first modern-profile string.
    */
   private static String stringSite8(int index, long key) {
      Linkage linked = Linkage.cells.get(9);
      if (linked == null) {
         try {
            linked = Linkage.keep(9, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(9, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 10, and its caller passes index 26 with a single key.
    */
   private static String stringSite9(int index, long key) {
      Linkage linked = Linkage.cells.get(10);
      if (linked == null) {
         try {
            linked = Linkage.keep(10, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(10, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 11, and its caller passes 27 & -1, which is 27.
    */
   private static String stringSite10(int index, long key) {
      Linkage linked = Linkage.cells.get(11);
      if (linked == null) {
         try {
            linked = Linkage.keep(11, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(11, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 12, and its caller passes index 28, the last table entry.
    */
   private static String stringSite11(int index, long key) {
      Linkage linked = Linkage.cells.get(12);
      if (linked == null) {
         try {
            linked = Linkage.keep(12, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(12, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 13. The constructor passes 0 & -1, which is 0, for the superclass string argument.
    * It shares a site name with site 0 but links in its own cell.
    */
   private static String stringSite12(int index, long key) {
      Linkage linked = Linkage.cells.get(13);
      if (linked == null) {
         try {
            linked = Linkage.keep(13, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(13, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 14. The constructor passes index 1, the first ResourceIntegrityChecker string.
    */
   private static String stringSite13(int index, long key) {
      Linkage linked = Linkage.cells.get(14);
      if (linked == null) {
         try {
            linked = Linkage.keep(14, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(14, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 15, and the constructor passes index 2.
    */
   private static String stringSite14(int index, long key) {
      Linkage linked = Linkage.cells.get(15);
      if (linked == null) {
         try {
            linked = Linkage.keep(15, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(15, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 16, and the constructor passes index 3.
    */
   private static String stringSite15(int index, long key) {
      Linkage linked = Linkage.cells.get(16);
      if (linked == null) {
         try {
            linked = Linkage.keep(16, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(16, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 17, and the constructor passes index 4.
    */
   private static String stringSite16(int index, long key) {
      Linkage linked = Linkage.cells.get(17);
      if (linked == null) {
         try {
            linked = Linkage.keep(17, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(17, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 18, and the constructor passes index 5 with a single key.
    */
   private static String stringSite17(int index, long key) {
      Linkage linked = Linkage.cells.get(18);
      if (linked == null) {
         try {
            linked = Linkage.keep(18, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(18, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 19, and the constructor passes 6 & -1, which is 6.
    */
   private static String stringSite18(int index, long key) {
      Linkage linked = Linkage.cells.get(19);
      if (linked == null) {
         try {
            linked = Linkage.keep(19, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(19, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 20, and the constructor passes index 7, the last integrity-checker string.
    */
   private static String stringSite19(int index, long key) {
      Linkage linked = Linkage.cells.get(20);
      if (linked == null) {
         try {
            linked = Linkage.keep(20, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(20, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 21, and close passes index 9 for the YAML file name.
    */
   private static String stringSite20(int index, long key) {
      Linkage linked = Linkage.cells.get(21);
      if (linked == null) {
         try {
            linked = Linkage.keep(21, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(21, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 22, and close passes index 10 for the YAML key set to -1.
    */
   private static String stringSite21(int index, long key) {
      Linkage linked = Linkage.cells.get(22);
      if (linked == null) {
         try {
            linked = Linkage.keep(22, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(22, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 23, and close passes index 11 for the failed-save message.
    */
   private static String stringSite22(int index, long key) {
      Linkage linked = Linkage.cells.get(23);
      if (linked == null) {
         try {
            linked = Linkage.keep(23, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(23, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 24, and close passes index 12 as the prefix of the unsupported-version warning.
    */
   private static String stringSite23(int index, long key) {
      Linkage linked = Linkage.cells.get(24);
      if (linked == null) {
         try {
            linked = Linkage.keep(24, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(24, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 25, and close passes index 13 for the unknown-version warning.
    */
   private static String stringSite24(int index, long key) {
      Linkage linked = Linkage.cells.get(25);
      if (linked == null) {
         try {
            linked = Linkage.keep(25, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(25, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 26, and close passes index 14 as the separator between profile display names.
    */
   private static String stringSite25(int index, long key) {
      Linkage linked = Linkage.cells.get(26);
      if (linked == null) {
         try {
            linked = Linkage.keep(26, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(26, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 27, and close passes index 15, the text before the joined names.
    */
   private static String stringSite26(int index, long key) {
      Linkage linked = Linkage.cells.get(27);
      if (linked == null) {
         try {
            linked = Linkage.keep(27, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(27, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 28, and close passes index 16, the text after the joined names.
    */
   private static String stringSite27(int index, long key) {
      Linkage linked = Linkage.cells.get(28);
      if (linked == null) {
         try {
            linked = Linkage.keep(28, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(28, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   /**
    * Uses cell 29, the last cell, and canEnable passes 8 & -1, which is 8.
    */
   private static String stringSite28(int index, long key) {
      Linkage linked = Linkage.cells.get(29);
      if (linked == null) {
         try {
            linked = Linkage.keep(29, Linkage.link(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
         } catch (LinkageError linkageError) {
            linked = Linkage.keep(29, null, linkageError);
         }
      }
      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw Linkage.pass(thrown);
      }
   }

   // Lazily linked call sites, one cell per site.
   private static final class Linkage {
      /**
       * Thirty cells: cell 0 and cells 2 to 29 hold string sites, and cell 1 holds the bootstrap
       * handle. Each cell starts null and is set at most once.
       */
      static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(30);
      /**
       * The CallSite or MethodHandle, or null when linking failed.
       */
      final Object value;
      /**
       * When not null, the LinkageError that get rethrows on every access.
       */
      final LinkageError error;

      Linkage(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * compareAndSet stores only into an empty cell. Under a race the first result wins, and each
       * caller gets back the winner, not its own object.
       */
      static Linkage keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new Linkage(value, error));
         return cells.get(cell);
      }

      /**
       * A cached failure is rethrown on each access, so a site that failed once fails the same way
       * every time.
       */
      Object get() {
         if (error != null) {
            throw error;
         }
         return value;
      }

      /**
       * Runs the bootstrap with (lookup, name, type). arguments[2] must be the expected
       * MethodType, since the target type is compared to it.
       */
      static Object link(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            // A bootstrap result that is not a CallSite is rejected with ClassCastException, which
            // is then wrapped below.
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            }
            // The target's type must equal the requested type exactly, or invokeExact at the site
            // would fail later instead.
            if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            }
            return made;
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            // Any other Throwable becomes a BootstrapMethodError, which is a LinkageError, so
            // stringSite methods can store it.
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * Runs a bootstrap and returns its value converted to the class in arguments[2]. The
       * bootstrap needs at least two parameters with Lookup first.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() < 2
                  || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
               throw new BootstrapMethodError();
            }
            // identity of the target class followed by invoke converts the bootstrap result,
            // failing with ClassCastException if it does not fit.
            return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
         } catch (Error error) {
            throw error;
         } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
         }
      }

      /**
       * Converts a reflective failure into a LinkageError: the cause if it is already one,
       * otherwise the matching error type.
       */
      static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
         if (reflectiveOperationException.getCause() instanceof LinkageError) {
            return (LinkageError) reflectiveOperationException.getCause();
         }
         // IncompatibleClassChangeError is the default. The checks below replace it for access,
         // method and field failures.
         LinkageError error = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
         if (reflectiveOperationException instanceof IllegalAccessException) {
            error = new IllegalAccessError(reflectiveOperationException.getMessage());
         }
         if (reflectiveOperationException instanceof NoSuchMethodException) {
            error = new NoSuchMethodError(reflectiveOperationException.getMessage());
         }
         if (reflectiveOperationException instanceof NoSuchFieldException) {
            error = new NoSuchFieldError(reflectiveOperationException.getMessage());
         }
         // Chains the original cause, or the exception itself when it has no cause, so the stack
         // trace keeps the root failure.
         error.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
         return error;
      }

      /**
       * Same unchecked throw as rethrow in the outer class: the Throwable leaves as is, and
       * callers write throw pass(t) so the compiler sees the method end.
       */
      static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
         throw (T) throwable;
      }
   }
}

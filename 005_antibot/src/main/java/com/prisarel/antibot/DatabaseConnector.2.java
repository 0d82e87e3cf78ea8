/*
 * Configures a Hikari connection pool for a remote database, supplying the driver class name, the
 * JDBC URL and twelve connection properties from strings held encrypted in a static table and
 * decrypted when first looked up. Class initialization computes every table index and key,
 * allocates the two string arrays and then fills the encrypted table through initStringTable. Each
 * accessor such as urlPart1Site links a MutableCallSite through the bootstrap method c on its
 * first call, caches it in CallSiteLinkage.keys and invokes its target with an index and a key.
 * configurePool drives the flow by calling getDriverClassName and buildJdbcUrl, and
 * applyTimeoutProperty adds the property pairs after the superclass has run.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * The constructor is private, so instances come only from the create and createPlain factories;
 * the class declares no instance fields, and every field below is static and shared by all
 * instances.
 */
public class DatabaseConnector extends AbstractDatabaseConnector {

  /**
   * The index, mask and key fields form one group per table entry. Before a lookup, an index may
   * be ANDed with its int mask and a key may be XORed with its long key mask, so editing any one
   * field changes which slot is read or which cipher key is derived for it.
   */
  private static long property12NameKey;
  private static long property6NameKey;
  private static long urlPart1Key;
  private static long property9NameKeyMask;
  /**
   * Each int mask is ANDed with its index before a lookup; every int mask assigned in the static
   * block evaluates to -1, so the AND leaves the index unchanged.
   */
  private static int property1NameMask;
  private static int property3ValueIndex;
  private static int property8NameIndex;
  private static int property11NameIndex;
  private static int property6NameIndex;
  private static long property8ValueKeyMask;
  private static int property12NameIndex;
  private static long property3NameKeyMask;
  private static long property11NameKey;
  /**
   * Assigned at the start of initStringTable, where it is XORed with the same 64-bit constant that
   * a also folds into each lookup key.
   */
  private static long cipherSeed;
  private static int property10NameIndex;
  private static long property5NameKey;
  private static long property7NameKey;
  private static int property4NameIndex;
  private static long property4NameKey;
  private static int urlPart2Mask;
  private static int property11ValueIndex;
  /**
   * Length of encryptedStrings. The static block computes it as 28, which matches the 28 slots
   * that initStringTable fills.
   */
  private static int encryptedStringCount;
  /**
   * Cache that runs parallel to encryptedStrings: a null slot means the entry has not been
   * decrypted yet, and a stores the plain text there on first use.
   */
  private static String[] decryptedStrings;
  private static int property9ValueIndex;
  private static long urlPart2Key;
  private static long property2NameKeyMask;
  private static long property4NameKeyMask;
  /**
   * Base64 text for each table entry, written once during class initialization and decoded by a
   * for the slot with the same index.
   */
  private static String[] encryptedStrings;
  private static int property6NameMask;
  private static long property6ValueKey;
  private static long urlPart3KeyMask;
  private static int property2ValueIndex;
  private static int property9NameIndex;
  private static long property12ValueKeyMask;
  private static int property7NameIndex;
  private static int property1ValueIndex;
  private static long property7ValueKey;
  private static long property7ValueKeyMask;
  private static long property5ValueKey;
  private static int property12ValueIndex;
  private static int property4ValueIndex;
  private static int property7NameMask;
  private static int urlPart2Index;
  private static int urlPart1Index;
  private static long property3ValueKey;
  private static long property3ValueKeyMask;
  private static long property11ValueKey;
  private static long property1ValueKey;
  private static long property5NameKeyMask;
  private static int urlPart1Mask;
  /**
   * Also evaluates to 28, so both arrays share the index range 0 to 27; an index outside that
   * range makes a fail with ArrayIndexOutOfBoundsException.
   */
  private static int decryptedStringCount;
  private static long property8ValueKey;
  private static int property10ValueIndex;
  private static int property6ValueIndex;
  private static long property12NameKeyMask;
  /**
   * Integer.reverse(0) is 0, so the driver class name uses table slot 0. As a field initializer it
   * runs before the static block, because the declarations come first in the source.
   */
  private static int driverClassNameIndex = Integer.reverse(0);
  private static int property3NameIndex;
  private static long urlPart3Key;
  private static int property11NameMask;
  private static long property1NameKey;
  private static int property2NameIndex;
  private static long property10NameKeyMask;
  private static long property4ValueKeyMask;
  private static int property8ValueIndex;
  private static long property9ValueKey;
  private static long property8NameKey;
  private static long property2ValueKey;
  private static int urlPart3Index;
  private static int property5NameIndex;
  private static long property4ValueKey;
  private static long property11ValueKeyMask;
  /**
   * Also set by a field initializer ahead of the static block; several other key fields reuse this
   * reversed constant, so lookups given the unmodified key all pass a the same key value.
   */
  private static long driverClassNameKey = Long.reverse(3518804430444360750L);
  private static long property2NameKey;
  private static int property1NameIndex;
  private static long property12ValueKey;
  private static int property5ValueIndex;
  private static long property3NameKey;
  private static long property10NameKey;
  private static int property7ValueIndex;
  private static long property10ValueKey;
  private static long property9NameKey;
  private static long property5ValueKeyMask;

  static {
    // The form x >>> n | x << -n is a right rotation, and Java keeps only the low five bits of an
    // int shift distance: 251 becomes 27 and -251 becomes 5. 134217728 is 2 to the 27th, so
    // rotating it right by 27 gives 1, and the trailing & ~0 keeps every bit. The three URL pieces
    // thus read slots 1, 2 and 3.
    urlPart1Index = (134217728 >>> 251 | 134217728 << ~251 + 1) & ~0;
    // Integer.reverse(-1) is -1 because every bit is set, so this mask keeps all bits of the index
    // it is ANDed with.
    urlPart1Mask = Integer.reverse(-1);
    urlPart1Key = Long.reverse(3518804430444360750L);
    // 120 masked to five bits is 24; rotating 2 to the 25th right by 24 gives 2, the table slot of
    // the second URL piece.
    urlPart2Index = 33554432 >>> 120 | 33554432 << ~120 + 1;
    urlPart2Mask = Integer.reverse(-1);
    urlPart2Key = Long.reverse(3518804430444360750L);
    // Reversing 0xC0000000 moves its top two bits to the bottom and gives 3, the slot of the third
    // URL piece.
    urlPart3Index = Integer.reverse(-1073741824);
    urlPart3Key = Long.reverse(-2389918280665730002L);
    urlPart3KeyMask = Long.reverse(-1297036692682702848L);
    // Integer.reverse(536870912) moves bit 29 to bit 2 and gives 4. The name and value indexes
    // then continue in pairs, for example property6 name at 14 and property12 value at 27, so the
    // twelve properties cover slots 4 to 27.
    property1NameIndex = Integer.reverse(536870912);
    property1NameMask = (-1 >>> 254 | -1 << ~254 + 1) & ~0;
    property1NameKey = Long.reverse(3518804430444360750L);
    property1ValueIndex = Integer.reverse(-1610612736);
    property1ValueKey = Long.reverse(3518804430444360750L);
    property2NameIndex = 12288 >>> 235 | 12288 << -235;
    property2NameKey = Long.reverse(-2389918280665730002L);
    property2NameKeyMask = Long.reverse(-1297036692682702848L);
    property2ValueIndex = 14336 >>> 203 | 14336 << -203;
    property2ValueKey = Long.reverse(3518804430444360750L);
    property3NameIndex = Integer.reverse(268435456);
    property3NameKey = Long.reverse(-2389918280665730002L);
    property3NameKeyMask = Long.reverse(-1297036692682702848L);
    property3ValueIndex = Integer.reverse(-1879048192);
    property3ValueKey = Long.reverse(-2389918280665730002L);
    property3ValueKeyMask = Long.reverse(-1297036692682702848L);
    property4NameIndex = Integer.reverse(1342177280);
    property4NameKey = Long.reverse(-2389918280665730002L);
    property4NameKeyMask = Long.reverse(-1297036692682702848L);
    property4ValueIndex = 92274688 >>> 183 | 92274688 << ~183 + 1;
    property4ValueKey = Long.reverse(-2389918280665730002L);
    property4ValueKeyMask = Long.reverse(-1297036692682702848L);
    property5NameIndex = Integer.reverse(805306368);
    property5NameKey = Long.reverse(-2389918280665730002L);
    property5NameKeyMask = Long.reverse(-1297036692682702848L);
    property5ValueIndex = Integer.reverse(-1342177280);
    property5ValueKey = Long.reverse(-2389918280665730002L);
    property5ValueKeyMask = Long.reverse(-1297036692682702848L);
    // Rotating 7 right by 31 (191 masked to five bits) is the same as rotating it left by 1, which
    // gives 14 for the sixth property's name.
    property6NameIndex = (7 >>> 191 | 7 << ~191 + 1) & ~0;
    property6NameMask = (-1 >>> 144 | -1 << -144) & ~0;
    property6NameKey = Long.reverse(3518804430444360750L);
    property6ValueIndex = Integer.reverse(-268435456);
    property6ValueKey = Long.reverse(3518804430444360750L);
    property7NameIndex = Integer.reverse(134217728);
    property7NameMask = (-1 >>> 84 | -1 << ~84 + 1) & ~0;
    property7NameKey = Long.reverse(3518804430444360750L);
    property7ValueIndex = Integer.reverse(-2013265920);
    property7ValueKey = Long.reverse(-2389918280665730002L);
    property7ValueKeyMask = Long.reverse(-1297036692682702848L);
    property8NameIndex = Integer.reverse(1207959552);
    property8NameKey = Long.reverse(3518804430444360750L);
    property8ValueIndex = Integer.reverse(-939524096);
    property8ValueKey = Long.reverse(-2389918280665730002L);
    property8ValueKeyMask = Long.reverse(-1297036692682702848L);
    property9NameIndex = (-1610612736 >>> 59 | -1610612736 << ~59 + 1) & ~0;
    property9NameKey = Long.reverse(-2389918280665730002L);
    property9NameKeyMask = Long.reverse(-1297036692682702848L);
    property9ValueIndex = (704643072 >>> 249 | 704643072 << ~249 + 1) & ~0;
    property9ValueKey = Long.reverse(3518804430444360750L);
    property10NameIndex = 369098752 >>> 184 | 369098752 << ~184 + 1;
    property10NameKey = Long.reverse(-2389918280665730002L);
    property10NameKeyMask = Long.reverse(-1297036692682702848L);
    property10ValueIndex = Integer.reverse(-402653184);
    property10ValueKey = Long.reverse(3518804430444360750L);
    property11NameIndex = Integer.reverse(402653184);
    property11NameMask = Integer.reverse(-1);
    property11NameKey = Long.reverse(3518804430444360750L);
    property11ValueIndex = 26214400 >>> 52 | 26214400 << ~52 + 1;
    property11ValueKey = Long.reverse(-2389918280665730002L);
    property11ValueKeyMask = Long.reverse(-1297036692682702848L);
    property12NameIndex = 53248 >>> 203 | 53248 << ~203 + 1;
    property12NameKey = Long.reverse(-2389918280665730002L);
    property12NameKeyMask = Long.reverse(-1297036692682702848L);
    // 111 masked to five bits is 15; rotating 0xD8000 right by 15 leaves bits 0, 1, 3 and 4, which
    // gives 27, the last table slot.
    property12ValueIndex = (884736 >>> 111 | 884736 << ~111 + 1) & ~0;
    property12ValueKey = Long.reverse(-2389918280665730002L);
    property12ValueKeyMask = Long.reverse(-1297036692682702848L);
    // 939524096 has bits 27 to 29 set; Integer.reverse maps them onto bits 4 to 2, which gives 28.
    decryptedStringCount = Integer.reverse(939524096);
    // 117 masked to five bits is 21; rotating 58720256 right by 21 also yields 28, so both arrays
    // get the same length.
    encryptedStringCount = (58720256 >>> 117 | 58720256 << ~117 + 1) & ~0;
    // Both arrays must exist before initStringTable runs, because it writes encryptedStrings and a
    // later reads both arrays.
    decryptedStrings = new String[decryptedStringCount];
    encryptedStrings = new String[encryptedStringCount];
    // This is the last step of class initialization. A throwable raised here makes initialization
    // of the class fail, and later attempts to use the class then raise NoClassDefFoundError.
    initStringTable();
  }

  /**
   * Builds a connector with the STANDARD flag and the caller's customizer; a null customizer is
   * passed to the superclass as it is.
   */
  public static DatabaseConnector create(PluginWrapper<?> plugin, ServerEntry serverEntry, Consumer<HikariConfig> customConfig) {
    return new DatabaseConnector(plugin, serverEntry, customConfig, ConfigFlags.STANDARD);
  }

  /**
   * Delegates to the three-argument factory with a null customizer.
   */
  public static DatabaseConnector create(PluginWrapper<?> plugin, ServerEntry serverEntry) {
    return create(plugin, serverEntry, null);
  }

  // Decrypts the table entry at the given index on first use and caches it
  private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
      InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    // Two constants are folded into the caller's key. For any slot, only the key given on the
    // first call affects the result, because later calls return the cached string without using
    // derivedKey.
    long derivedKey = key ^ 0x77L ^ 0x255b8cfc4f165d72L;
    // A null slot marks an entry that has not been decrypted yet; once a slot is filled, the
    // cached string is returned straight away.
    if (decryptedStrings[index] == null) {
      Cipher cipher;
      SecretKeyFactory keyFactory;
      try {
        // The cipher and the key factory are looked up by names built from byte values at runtime.
        // A failed lookup becomes a RuntimeException whose message text comes from
        // DecoderSix.unscramble.
        cipher = Cipher.getInstance(new String(new byte[]{(byte) (3 + 65), (byte) (23 + 46), (byte) (20 + 63),
            (byte) (19 + 28), (byte) (66 + 1), (byte) (18 + 48), (byte) (63 + 4), 47, (byte) (49 + 31),
            (byte) (69 + 6), (byte) (39 + 28), (byte) (65 + 18), (byte) (6 + 47), (byte) (20 + 60),
            (byte) (87 + 10), 100, (byte) (20 + 80), (byte) (93 + 12), (byte) (40 + 70), (byte) (100 + 3)},
            StandardCharsets.UTF_8));
        keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (47 + 21), 69, 83},
            StandardCharsets.UTF_8));
      } catch (Exception e) {
        throw new RuntimeException(DecoderSix.unscramble("\u0469\u0476\u0475\u0438\u0478\u0474\u046f\u0478\u0483\u0472\u043f\u0472\u0480\u0487\u047d\u0477\u0485\u048b\u0447\u07d9\u07cf\u07d1\u07bf\u07e3\u07d7\u07d6\u07e3\u07e1\u07e0\u07e9\u07da",
            (byte) 27, 68));
      }
      // The 64-bit derived key is split big-endian into the eight bytes DESKeySpec reads. For a
      // key of 0x0102030405060708, byte 0 is the top byte 0x01; for byteIndex 3 the value is
      // shifted left 24 bits and then right 56 bits unsigned, which leaves 0x04.
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (derivedKey >>> 56);
      for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
        keyBytes[byteIndex] = (byte) (int) (derivedKey << byteIndex * 8 >>> 56);
      }
      // Mode 2 is Cipher.DECRYPT_MODE. The key factory turns the eight-byte DESKeySpec into a
      // SecretKey, and IvParameterSpec wraps a freshly allocated eight-byte array.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      // The stored text is Base64-decoded, decrypted and read as UTF-8. An error from doFinal
      // leaves as one of the declared checked exceptions before the cache slot is written, so the
      // next call tries again.
      decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
  }

  /**
   * Builds a connector with the PLAIN flag and no customizer.
   */
  public static DatabaseConnector createPlain(PluginWrapper<?> plugin, ServerEntry serverEntry) {
    return new DatabaseConnector(plugin, serverEntry, null, ConfigFlags.PLAIN);
  }

  @Override
  protected String getDriverClassName() {
    // Reads table slot 0 through its linked call site; its index and key come from field
    // initializers rather than from the static block.
    return driverClassNameSite(driverClassNameIndex, driverClassNameKey);
  }

  @Override
  protected void configurePool(HikariConfig config, ServerEntry serverEntry) {
    // The driver is set before the URL. The user name is the entry's token and the password is its
    // secret, and both are passed to HikariConfig without change.
    config.setDriverClassName(getDriverClassName());
    config.setJdbcUrl(buildJdbcUrl(serverEntry));
    config.setUsername(serverEntry.getToken());
    config.setPassword(serverEntry.getSecret());
  }

  private DatabaseConnector(PluginWrapper<?> plugin, ServerEntry serverEntry, Consumer<HikariConfig> customConfig, ConfigFlags stockEnabled) {
    // Every instance is tied to ConnectionPool.REMOTE; the plugin, entry, customizer and flag go
    // straight to the superclass.
    super(ConnectionPool.REMOTE, plugin, serverEntry, customConfig, stockEnabled);
  }

  // Fills the encrypted string table; only the first case runs
  private static void initStringTable() {
    // Any throwable, including checked crypto exceptions, leaves through rethrow without being
    // wrapped, so class initialization fails with it.
    try {
      cipherSeed = 8371960218203106171L;
      // seedKey is derived from cipherSeed with the same XOR constant that a uses, and it is split
      // into eight big-endian bytes below.
      long seedKey = cipherSeed ^ 0x255b8cfc4f165d72L;
      Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (46 + 22), (byte) (41 + 28), 83,
          (byte) (42 + 5), (byte) (12 + 55), (byte) (30 + 36), (byte) (47 + 20), (byte) (16 + 31),
          (byte) (53 + 27), (byte) (30 + 45), (byte) (36 + 31), (byte) (12 + 71), (byte) (13 + 40),
          (byte) (4 + 76), (byte) (50 + 47), (byte) (88 + 12), (byte) (35 + 65), (byte) (97 + 8), 110,
          (byte) (11 + 92)}, StandardCharsets.UTF_8));
      SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (50 + 18),
          (byte) (66 + 3), 83}, StandardCharsets.UTF_8));
      byte[] keyBytes = new byte[8];
      keyBytes[0] = (byte) (int) (seedKey >>> 56);
      for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
        keyBytes[byteIndex] = (byte) (int) (seedKey << byteIndex * 8 >>> 56);
      }
      // Initializes the cipher in decrypt mode. If the provider lookup or the key setup fails, the
      // table fill stops before any slot is written.
      cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
      int variantCount = 1;
      for (int variant = 0; variant < variantCount; variant++) {
        switch (variant) {
          case 0:
            // Each slot takes the return value of a helper class called with a literal, the byte
            // 114 and an int. The result must be Base64 text, because a Base64-decodes the slot
            // with the matching index.
            encryptedStrings[0] = StringDecoderNine.unmask("\u054f\u0558\u0544\u0568\u0582\u053f\u0567\u0580\u0546\u055f\u056f\u0563\u057e\u055a\u056f\u0588\u054e\u0552\u0564\u0551\u0554\u0561\u0571\u0595\u054e\u0589\u0556\u057e\u0570\u057b\u055c\u058e\u059f\u05a4\u05a0\u057a\u059b\u05a3\u0582\u0593\u0575\u05aa\u0587\u0584\u05a1\u0580\u057e\u058c\u0573\u057d\u0586\u0591\u058b\u0585\u0592\u05ba\u0576\u05b5\u058d\u05c0\u0580\u0597\u05b3\u05a3",
                (byte) 114, 67);
            encryptedStrings[1] = StringDecoderC2.decode("\u01d6\u0198\u01de\u01a8\u0198\u01cc\u01d9\u01d0\u01b3\u019e\u01df\u019d\u01e1\u01c4\u01c7\u01e9\u01db\u01db\u01ba\u01e0\u01c6\u01df\u01b6\u01b7",
                (byte) 114, 65);
            encryptedStrings[2] = StringDecoder152.restore("\u0599\u057e\u0568\u05a0\u056b\u057a\u0569\u058c\u0583\u05a5\u056c\u0576",
                (byte) 114, 70);
            encryptedStrings[3] = StringDecoderE2.restore("\u0590\u0579\u0599\u0574\u0561\u057a\u0564\u056e\u05ab\u05a8\u059b\u0576",
                (byte) 114, 70);
            encryptedStrings[4] = StringDecoderG.decode("\u01b4\u01d7\u01b7\u01d5\u01bb\u01d5\u019e\u01d6\u01ce\u01af\u01a6\u01e0\u01a1\u01a1\u01eb\u01a1\u01a9\u01c9\u01a6\u01d7\u01bd\u01c9\u01b6\u01b7",
                (byte) 114, 65);
            encryptedStrings[5] = StringDecoder26.decode("\u01ba\u0197\u01d8\u019c\u01af\u01b0\u0194\u01d2\u01be\u01de\u01c2\u01ab",
                (byte) 114, 65);
            encryptedStrings[6] = StringDecoderE2.unmask("\u053a\u0584\u055d\u0562\u0556\u0580\u0556\u057f\u055e\u058c\u0579\u0547\u054e\u055c\u0591\u0587\u058b\u0566\u058c\u054e\u0584\u0589\u0590\u0574\u0557\u059c\u0591\u056b\u056a\u057c\u056d\u059d",
                (byte) 114, 67);
            encryptedStrings[7] = Base64Decoder.reveal("\u0567\u0575\u05a6\u0563\u0582\u0577\u0575\u0583\u057b\u0580\u05ab\u0576",
                (byte) 114, 69);
            encryptedStrings[8] = StringDecoderG.unscramble("\u053a\u0584\u055d\u0562\u0556\u0580\u0556\u057f\u055e\u058c\u0578\u054b\u0560\u055e\u058d\u058d\u0568\u0567\u058b\u0557\u0575\u0572\u0567\u054d\u057b\u055d\u056c\u056a\u057b\u058f\u056d\u057d",
                (byte) 114, 68);
            encryptedStrings[9] = StringDecoderH.decode("\u0193\u01af\u01af\u01d3\u01d5\u01da\u01df\u01c1\u01c3\u01da\u01d8\u01ab",
                (byte) 114, 65);
            encryptedStrings[10] = StringCipherBeta.reveal("\u0584\u057d\u059b\u059d\u057c\u0564\u0576\u05ad\u05b0\u0587\u059a\u05a5\u05a0\u059d\u05b1\u059f\u05a3\u058a\u05a6\u0595\u0597\u0572\u05a6\u059c\u05b9\u05b2\u05c2\u0580\u0583\u05c3\u059d\u0598",
                (byte) 114, 69);
            encryptedStrings[11] = CipherErrorMessages.unmask("\u0562\u053f\u0580\u0544\u0557\u0558\u053c\u057a\u0566\u0586\u056a\u0553",
                (byte) 114, 67);
            encryptedStrings[12] = DecoderTen.unscramble("\u055e\u053e\u0587\u0553\u0553\u055e\u0554\u0557\u057c\u0565\u056f\u054c\u057a\u0571\u0585\u056a\u0588\u0547\u0560\u056c\u0592\u058f\u0556\u0586\u057b\u058e\u0557\u0576\u055a\u057a\u058d\u0592",
                (byte) 114, 68);
            encryptedStrings[13] = StringDecryptor13.reveal("\u0585\u0562\u05a3\u0567\u057a\u057b\u055f\u059d\u0589\u05a9\u058d\u0576",
                (byte) 114, 69);
            encryptedStrings[14] = StringDecoder26.decode("\u01b6\u01b9\u01b0\u01d9\u01b9\u01e2\u01ac\u019f\u01b2\u01d5\u01b5\u01b2\u01b1\u01de\u01a7\u01b9\u019e\u01c6\u01b7\u01a1\u01f1\u01dd\u01d3\u01c8\u01aa\u01cb\u01ad\u01c5\u01c8\u01e9\u01c2\u01d1\u01ae\u01d9\u01dc\u01f6\u01ba\u01bd\u01fa\u01ec\u01c3\u01d9\u0204\u01cb",
                (byte) 114, 65);
            // Slot 15 is filled from the same literal as slot 5, but through a different helper
            // and a different final argument, so the two slots are not assumed to hold the same
            // text.
            encryptedStrings[15] = StringDecoderC2.decrypt("\u01ba\u0197\u01d8\u019c\u01af\u01b0\u0194\u01d2\u01be\u01de\u01c2\u01ab",
                (byte) 114, 66);
            encryptedStrings[16] = StringDecoder06.decode("\u01dc\u01c8\u01c6\u01c8\u01cc\u01e0\u01bd\u01c4\u01e5\u01c1\u01a4\u01d2\u01dc\u01b4\u01eb\u01bc\u01aa\u01b5\u01df\u01a6\u01e5\u01aa\u01ea\u01ea\u01c8\u01c9\u01cd\u01e4\u01c2\u01e8\u01c2\u01e5",
                (byte) 114, 65);
            encryptedStrings[17] = StringDecoder06.unscramble("\u0562\u053f\u0580\u0544\u0557\u0558\u053c\u057a\u0566\u0586\u056a\u0553",
                (byte) 114, 68);
            encryptedStrings[18] = StringDecoderH.restore("\u05a1\u057c\u057e\u0567\u056b\u056b\u0568\u0588\u0579\u0584\u0581\u058f\u059d\u0573\u057d\u0594\u0574\u0595\u0596\u0599\u0571\u057a\u0585\u0595\u05ac\u05b1\u059e\u059c\u05a2\u05c0\u05bc\u05b4\u05a1\u0585\u05b9\u05c0\u0595\u05b5\u05bf\u0580\u05c1\u0588\u0590\u0596",
                (byte) 114, 70);
            encryptedStrings[19] = DecoderTen.decrypt("\u01ba\u0197\u01d8\u019c\u01af\u01b0\u0194\u01d2\u01be\u01de\u01c2\u01ab",
                (byte) 114, 66);
            encryptedStrings[20] = StringDecoderD.decode("\u01c5\u01a7\u0195\u01bb\u019c\u01cf\u01bc\u01b7\u01e3\u01b5\u01ae\u01d1\u01b9\u01bb\u01b7\u01a7\u01a4\u01de\u01a0\u01e2\u01f1\u01ba\u01df\u01ae\u01e9\u01d6\u01ea\u01b7\u01b3\u01b1\u01f9\u01e6",
                (byte) 114, 65);
            encryptedStrings[21] = DecoderTen.restore("\u0585\u0562\u05a3\u0567\u057a\u057b\u055f\u059d\u0589\u05a9\u058d\u0576",
                (byte) 114, 70);
            encryptedStrings[22] = CipherMessages.unscramble("\u054f\u0584\u0563\u0561\u0553\u0583\u055e\u0556\u057b\u0579\u0583\u058b\u0569\u0580\u0570\u0581\u0571\u0584\u0554\u0598\u0577\u0587\u056d\u058a\u0587\u0585\u0587\u057b\u0570\u0575\u055e\u0573",
                (byte) 114, 68);
            encryptedStrings[23] = StringDecryptor13.decode("\u01aa\u01cb\u01cd\u01cb\u01cb\u01b0\u01d7\u01c0\u01cd\u01bb\u01e4\u01ab",
                (byte) 114, 65);
            encryptedStrings[24] = StringDecoder04.unscramble("\u0544\u0571\u0567\u0577\u0572\u0586\u0588\u0573\u0559\u0548\u0585\u056b\u0559\u0583\u057e\u0569\u0546\u0590\u0590\u056a\u0593\u0594\u0573\u056f\u057c\u055d\u056f\u0574\u057c\u058a\u0559\u0563",
                (byte) 114, 68);
            encryptedStrings[25] = StringDecoderK.decrypt("\u01aa\u01cb\u01cd\u01cb\u01cb\u01b0\u01d7\u01c0\u01cd\u01bb\u01e4\u01ab",
                (byte) 114, 66);
            encryptedStrings[26] = StringCipherC4.unmask("\u057b\u0575\u0572\u053f\u0561\u0544\u0546\u058a\u055d\u057b\u0566\u0583\u058c\u0582\u055f\u057e\u0585\u056b\u0595\u0566\u058e\u054b\u0579\u0572\u057c\u055b\u055b\u05a0\u055f\u0571\u055f\u0559",
                (byte) 114, 67);
            encryptedStrings[27] = CipherMessages.restore("\u0585\u0562\u05a3\u0567\u057a\u057b\u055f\u059d\u0589\u05a9\u058d\u0576",
                (byte) 114, 70);
            break;
          case 1:
            encryptedStrings[0] = ConfigStrings.unmask("\u054f\u0558\u0544\u0568\u0582\u053f\u0567\u0580\u0546\u055f\u056f\u0563\u057e\u055a\u056f\u0588\u054e\u0552\u0564\u0551\u0554\u0561\u0571\u0595\u054e\u0589\u0556\u057e\u0570\u057b\u055c\u058e\u059f\u05a4\u05a0\u057a\u059b\u05a3\u0582\u0593\u0575\u05aa\u0587\u0584\u05a1\u0580\u057e\u058c\u0573\u057d\u0586\u0591\u058b\u0582\u058b\u05bc\u05a4\u05b4\u059c\u0595\u059f\u05ac\u057a\u05be",
                (byte) 114, 67);
            encryptedStrings[1] = ErrorStrings.unmask("\u057e\u0540\u0586\u0550\u0540\u0574\u0581\u0578\u055b\u0546\u0585\u0579\u0571\u0562\u054e\u0589\u055d\u0560\u054c\u057f\u0560\u0571\u055e\u055f",
                (byte) 114, 67);
            encryptedStrings[2] = StringDecoder06.restore("\u0577\u0560\u0582\u05a8\u0576\u05a7\u059f\u0596\u059a\u05ab\u05af\u0576",
                (byte) 114, 70);
            encryptedStrings[3] = StringDecoder12.decode("\u01c9\u01b0\u01aa\u01cb\u01ba\u0193\u01bc\u01af\u01af\u01d8\u01d0\u01ab",
                (byte) 114, 65);
            encryptedStrings[4] = ErrorMessages.decode("\u01b4\u01d7\u01b7\u01d5\u01bb\u01d5\u019e\u01d6\u01ce\u01af\u0198\u01e2\u01a7\u01c2\u01ca\u01ec\u01bd\u01ec\u01cd\u01ac\u01f1\u01d0\u01bd\u01e0\u01cf\u01be\u01c2\u01ea\u01aa\u01e3\u01cf\u01b2",
                (byte) 114, 65);
            encryptedStrings[5] = DecoderTen.decode("\u01ab\u01ba\u01ba\u01cf\u01bc\u01d0\u01bf\u01dd\u01a4\u01b3\u01b2\u01ab",
                (byte) 114, 65);
            encryptedStrings[6] = StringDecoder4.decode("\u0192\u01dc\u01b5\u01ba\u01ae\u01d8\u01ae\u01d7\u01b6\u01e4\u01d1\u019f\u01a6\u01b4\u01e9\u01df\u01e3\u01be\u01e4\u01a6\u01dc\u01e2\u01bb\u01a9\u01d0\u01c6\u01d2\u01f5\u01e8\u01c4\u01cf\u01b2",
                (byte) 114, 65);
            encryptedStrings[7] = StringDecoder12.reveal("\u0559\u05a7\u059e\u0564\u056a\u057a\u0581\u058e\u058a\u0562\u059f\u0576",
                (byte) 114, 69);
            encryptedStrings[8] = StringDecoderK.reveal("\u055d\u05a7\u0580\u0585\u0579\u05a3\u0579\u05a2\u0581\u05af\u059b\u056e\u0583\u0581\u05b0\u05b0\u058b\u058a\u05ae\u057a\u0598\u05a7\u057b\u058f\u0575\u05b5\u0590\u057a\u059c\u05ae\u0599\u0593\u059a\u05a6\u05c9\u0593\u05a9\u0596\u05b9\u0584\u05c5\u05ad\u05a9\u0596",
                (byte) 114, 69);
            encryptedStrings[9] = StringDecoderD.unscramble("\u0577\u0576\u053d\u0587\u0558\u057b\u0545\u0557\u056a\u055b\u055e\u057e\u0586\u0543\u0568\u0553\u0572\u0550\u0568\u0595\u0576\u0597\u055e\u055f",
                (byte) 114, 68);
            encryptedStrings[10] = StringDecoderK.reveal("\u0584\u057d\u059b\u059d\u057c\u0564\u0576\u05ad\u05b0\u0587\u059a\u05a5\u05a0\u059d\u05b1\u059f\u05a3\u058a\u05a6\u0595\u0597\u0575\u05ab\u059b\u059a\u0596\u05a2\u05be\u05ae\u05a5\u05b0\u05a6",
                (byte) 114, 69);
            encryptedStrings[11] = StringDecoderD.unmask("\u0583\u053c\u0542\u0585\u0555\u0586\u0589\u0557\u057d\u054a\u0589\u055b\u054e\u057f\u0590\u0569\u057f\u058f\u055f\u0578\u0593\u0571\u055e\u055f",
                (byte) 114, 67);
            encryptedStrings[12] = StringDecoder15.unscramble("\u055e\u053e\u0587\u0553\u0553\u055e\u0554\u0557\u057c\u0565\u056f\u054c\u057a\u0571\u0585\u056a\u0588\u0547\u0560\u056c\u0592\u058d\u0554\u0594\u058e\u0576\u058d\u056c\u0557\u059b\u0562\u059d",
                (byte) 114, 68);
            encryptedStrings[13] = StringDecoder06.restore("\u0563\u05a4\u0579\u0599\u05a2\u0596\u05a2\u0567\u058a\u0581\u058d\u0576",
                (byte) 114, 70);
            encryptedStrings[14] = StringDecoder12.decrypt("\u01b6\u01b9\u01b0\u01d9\u01b9\u01e2\u01ac\u019f\u01b2\u01d5\u01b5\u01b2\u01b1\u01de\u01a7\u01b9\u019e\u01c6\u01b7\u01a1\u01f1\u01dd\u01d3\u01c8\u01aa\u01cb\u01ad\u01c5\u01c8\u01e9\u01c2\u01d1\u01b2\u01bb\u01d7\u01ca\u01d5\u01f9\u01e2\u0202\u01f6\u01d6\u0200\u01cb",
                (byte) 114, 66);
            encryptedStrings[15] = StringDecoderD.decrypt("\u0193\u01a7\u01d4\u01ae\u01e1\u01ba\u01b5\u01b3\u01bd\u01d7\u01d8\u01ab",
                (byte) 114, 66);
            encryptedStrings[16] = CipherMessages.restore("\u05a7\u0593\u0591\u0593\u0597\u05ab\u0588\u058f\u05b0\u058c\u056f\u059d\u05a7\u057f\u05b6\u0587\u0575\u0580\u05aa\u0571\u05b0\u05ba\u0586\u057c\u057a\u0595\u0581\u05b3\u05ba\u05c5\u05c1\u05b7\u05af\u05be\u05b9\u05a1\u05c2\u05ad\u05c8\u05a8\u05be\u05a2\u05bf\u0596",
                (byte) 114, 70);
            encryptedStrings[17] = StringDecoder06.unmask("\u0536\u0579\u055e\u053e\u055e\u0541\u056b\u0558\u0554\u0558\u0545\u0559\u0559\u057f\u057b\u054f\u057f\u0582\u0564\u0553\u0579\u0571\u055e\u055f",
                (byte) 114, 67);
            encryptedStrings[18] = StringDecoder4.unmask("\u057e\u0559\u055b\u0544\u0548\u0548\u0545\u0565\u0556\u0561\u055e\u056c\u057a\u0550\u055a\u0571\u0551\u0572\u0573\u0576\u054e\u0557\u0562\u0572\u0589\u058e\u057b\u0579\u057f\u059d\u0599\u0591\u05a3\u0586\u0593\u0596\u05a7\u0568\u0562\u057e\u0589\u059a\u05a8\u0573",
                (byte) 114, 67);
            encryptedStrings[19] = ConfigStrings.unscramble("\u057f\u0551\u055d\u057d\u0548\u0585\u0583\u058c\u057b\u057f\u0578\u0553",
                (byte) 114, 68);
            encryptedStrings[20] = DecoderSix.reveal("\u0590\u0572\u0560\u0586\u0567\u059a\u0587\u0582\u05ae\u0580\u0579\u059c\u0584\u0586\u0582\u0572\u056f\u05a9\u056b\u05ad\u05bc\u0589\u059b\u058b\u0587\u0598\u05bb\u0582\u0590\u057f\u0577\u05ae",
                (byte) 114, 69);
            encryptedStrings[21] = DecoderEleven.reveal("\u056f\u059e\u0589\u0569\u059c\u0586\u0565\u056a\u05a4\u05a2\u05a7\u0576",
                (byte) 114, 69);
            encryptedStrings[22] = StringDecoderA.decode("\u01a7\u01dc\u01bb\u01b9\u01ab\u01db\u01b6\u01ae\u01d3\u01d1\u01db\u01e3\u01c1\u01d8\u01c8\u01d9\u01c9\u01dc\u01ac\u01f0\u01cf\u01e3\u01ca\u01d0\u01bf\u01f5\u01be\u01e6\u01eb\u01ec\u01ec\u01ee",
                (byte) 114, 65);
            encryptedStrings[23] = StringDecoderG.unmask("\u055b\u0581\u0564\u053d\u0559\u056a\u0562\u0541\u054a\u058b\u058d\u0589\u055e\u0589\u055d\u056b\u056d\u0581\u056a\u0564\u056f\u0597\u055e\u055f",
                (byte) 114, 67);
            encryptedStrings[24] = StringDecryptor.reveal("\u0567\u0594\u058a\u059a\u0595\u05a9\u05ab\u0596\u057c\u056b\u05a8\u058e\u057c\u05a6\u05a1\u058c\u0569\u05b3\u05b3\u058d\u05b6\u05ab\u05b6\u05a6\u05a8\u05a1\u0577\u057c\u0581\u059b\u057e\u05b7\u05b5\u0597\u05be\u05a8\u05c6\u0585\u05bf\u0598\u059c\u05bf\u0599\u0596",
                (byte) 114, 69);
            encryptedStrings[25] = StringDecoder06.unscramble("\u054f\u057e\u057c\u0553\u0543\u0552\u057b\u057d\u0578\u056b\u055e\u0553",
                (byte) 114, 68);
            encryptedStrings[26] = MessageDecoder.restore("\u059e\u0598\u0595\u0562\u0584\u0567\u0569\u05ad\u0580\u059e\u0589\u05a6\u05af\u05a5\u0582\u05a1\u05a8\u058e\u05b8\u0589\u05b1\u057b\u0577\u0586\u059c\u059e\u058a\u0578\u05c3\u057c\u05a1\u059c",
                (byte) 114, 70);
            encryptedStrings[27] = DecoderEleven.unmask("\u057e\u056d\u0579\u0583\u057a\u0575\u057f\u0579\u056c\u058a\u058c\u0553",
                (byte) 114, 67);
            break;
          case 2:
            encryptedStrings[0] = StringDecoder15.decrypt("\u01b4\u0198\u019b\u01c8\u01c1\u01b5\u01c2\u01dd\u019b\u01d6\u01b8\u01d3\u01c4\u01d2\u01bc\u01e2\u01de\u01e5\u01ed\u01cf\u01bc\u01b9\u01b6\u01b7",
                (byte) 114, 66);
            break;
          case 4:
            encryptedStrings[0] = StringDecoderD.unmask("\u054f\u056d\u0571\u0580\u0563\u055b\u057e\u0587\u058a\u0576\u0578\u0553",
                (byte) 114, 67);
            break;
          default:
            break;
        }
      }
    } catch (Throwable thrown) {
      // rethrow only declares that it returns a RuntimeException; the throw in front of the call
      // tells the compiler that this path ends.
      throw rethrow(thrown);
    }
  }

  // Bootstrap that links every call site to the string decryptor "a"
  private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
    try {
      // Resolves a static method of this class from a name and a descriptor built at runtime,
      // loading the descriptor's types through this class's loader. The handle is adapted with
      // asType to the requested type and wrapped in a MutableCallSite. The name parameter plays no
      // part in the lookup and appears only in the failure message.
      return new MutableCallSite(lookup.findStatic(DatabaseConnector.class,
          new String(new byte[]{97}, StandardCharsets.UTF_8),
          MethodType.fromMethodDescriptorString(StringDecoder12.unscramble("\u0425\u0447\u0449\u0429\u044d\u046c\u0464\u047a\u0466\u0435\u0473\u0469\u0477\u0471\u043a\u045f\u0481\u0480\u0478\u047e\u0478\u044d",
              (byte) 24, 68), DatabaseConnector.class.getClassLoader()))
          .asType(type));
    } catch (Exception e) {
      // A lookup or adaptation failure becomes a RuntimeException whose message joins decoded
      // text, the requested name and the type, with the original exception as its cause.
      throw new RuntimeException(StringDecoderG.decode("\u0112\u011f\u011e\u00e1\u0121\u011d\u0118\u0121\u012c\u011b\u00e8\u011b\u0129\u0130\u0126\u0120\u012e\u0134\u00f0\u0482\u0478\u047a\u0468\u048c\u0480\u047f\u048c\u048a\u0489\u0492\u0483\u0108",
          (byte) 24, 65) + name + StringDecoderNine.unmask("\u0437", (byte) 24, 67)
          + type.toString(), e);
    }
  }

  @Override
  protected String buildJdbcUrl(ServerEntry serverEntry) {
    // Joins URL piece, entry name, URL piece, port, URL piece and host, in that order. The first
    // two pieces AND their index with a mask, while the third XORs its key with a key mask
    // instead. String concatenation turns a null name or host into the text null.
    return urlPart1Site(urlPart1Index & urlPart1Mask, urlPart1Key) + serverEntry.getName()
        + urlPart2Site(urlPart2Index & urlPart2Mask, urlPart2Key) + serverEntry.getPort()
        + urlPart3Site(urlPart3Index, urlPart3Key ^ urlPart3KeyMask) + serverEntry.getHost();
  }

  @Override
  protected void applyTimeoutProperty(Properties properties, boolean hasApplied) {
    // The superclass runs first, so anything it stored is kept: putIfAbsent below never replaces a
    // key that is already present.
    super.applyTimeoutProperty(properties, hasApplied);
    // When hasApplied is false, nothing is added beyond what the superclass did.
    if (hasApplied) {
      // Each of the twelve calls reads a name from one table slot and its value from the next
      // slot, covering slots 4 to 27. The name lookup runs before the value lookup, so the first
      // decryption of each pair happens in that order.
      properties.putIfAbsent(property1NameSite(property1NameIndex & property1NameMask, property1NameKey),
          property1ValueSite(property1ValueIndex, property1ValueKey));
      properties.putIfAbsent(property2NameSite(property2NameIndex, property2NameKey ^ property2NameKeyMask),
          property2ValueSite(property2ValueIndex, property2ValueKey));
      properties.putIfAbsent(property3NameSite(property3NameIndex, property3NameKey ^ property3NameKeyMask),
          property3ValueSite(property3ValueIndex, property3ValueKey ^ property3ValueKeyMask));
      properties.putIfAbsent(property4NameSite(property4NameIndex, property4NameKey ^ property4NameKeyMask),
          property4ValueSite(property4ValueIndex, property4ValueKey ^ property4ValueKeyMask));
      properties.putIfAbsent(property5NameSite(property5NameIndex, property5NameKey ^ property5NameKeyMask),
          property5ValueSite(property5ValueIndex, property5ValueKey ^ property5ValueKeyMask));
      properties.putIfAbsent(property6NameSite(property6NameIndex & property6NameMask, property6NameKey),
          property6ValueSite(property6ValueIndex, property6ValueKey));
      properties.putIfAbsent(property7NameSite(property7NameIndex & property7NameMask, property7NameKey),
          property7ValueSite(property7ValueIndex, property7ValueKey ^ property7ValueKeyMask));
      properties.putIfAbsent(property8NameSite(property8NameIndex, property8NameKey),
          property8ValueSite(property8ValueIndex, property8ValueKey ^ property8ValueKeyMask));
      properties.putIfAbsent(property9NameSite(property9NameIndex, property9NameKey ^ property9NameKeyMask),
          property9ValueSite(property9ValueIndex, property9ValueKey));
      properties.putIfAbsent(property10NameSite(property10NameIndex, property10NameKey ^ property10NameKeyMask),
          property10ValueSite(property10ValueIndex, property10ValueKey));
      properties.putIfAbsent(property11NameSite(property11NameIndex & property11NameMask, property11NameKey),
          property11ValueSite(property11ValueIndex, property11ValueKey ^ property11ValueKeyMask));
      properties.putIfAbsent(property12NameSite(property12NameIndex, property12NameKey ^ property12NameKeyMask),
          property12ValueSite(property12ValueIndex, property12ValueKey ^ property12ValueKeyMask));
    }
  }

  /**
   * Throws its argument unchanged while declaring no checked exception: the cast to T is erased
   * and never checked at runtime, so checked exceptions escape without being wrapped.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }

  /**
   * Slot 0 of CallSiteLinkage.keys caches either the linked call site or the LinkageError raised
   * while linking it, so a failed link is thrown again on every later call and never retried.
   */
  private static String driverClassNameSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(0);
    if (linked == null) {
      try {
        // Linking gets the handle to c from bootstrapHandle and runs it with a lookup, a name and
        // the (int, long) String type. Only LinkageError is caught here, but site turns other
        // failures into BootstrapMethodError, which is itself a LinkageError.
        linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(0, null, error);
      }
    }
    try {
      // invokeExact needs the static call shape to match the target's type exactly, so the
      // arguments stay int and long and the result is cast to String; site has already checked
      // that the target's type equals siteType().
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      // pass rethrows whatever the target throws, including checked crypto exceptions, without
      // wrapping it.
      throw CallSiteLinkage.pass(thrown);
    }
  }

  private static MethodHandle bootstrapHandle() {
    // Slot 1 caches the handle to c, which every accessor shares, so the reflective lookup runs
    // once. Slot 0 and slots 2 to 28 hold the call sites.
    CallSiteLinkage linked = CallSiteLinkage.keys.get(1);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(1,
            MethodHandles.lookup().findStatic(DatabaseConnector.class, "c", bootstrapType()), null);
      } catch (ReflectiveOperationException error) {
        // A reflective failure is mapped to the matching LinkageError before it is cached, so this
        // method never throws a checked exception.
        linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(1, null, error);
      }
    }
    return (MethodHandle) linked.get();
  }

  /**
   * Matches the signature of c: a lookup, a name and a MethodType, returning Object.
   */
  private static MethodType bootstrapType() {
    Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
    return MethodType.methodType(Object.class, parameters);
  }

  /**
   * The shape every accessor links against, (int, long) returning String; site compares each
   * linked target's type with it.
   */
  private static MethodType siteType() {
    Class<?>[] parameters = {int.class, long.class};
    return MethodType.methodType(String.class, parameters);
  }

  /**
   * Link slot 2, called with table index 1 for the first URL piece. Each accessor's link slot is
   * one above the table index it is called with. The name literal given to site differs between
   * some accessors, but c uses it only in error messages.
   */
  private static String urlPart1Site(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(2);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(2, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 3, called with table index 2 for the URL piece placed between the entry name and the
   * port.
   */
  private static String urlPart2Site(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(3);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(3, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 4, called with table index 3 for the URL piece placed between the port and the host.
   */
  private static String urlPart3Site(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(4);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(4, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 5, called with table index 4, the first property's name.
   */
  private static String property1NameSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(5);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(5, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 6, called with table index 5, the first property's value.
   */
  private static String property1ValueSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(6);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(6, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 7, called with table index 6; this caller XORs the key with a key mask.
   */
  private static String property2NameSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(7);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(7, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 8, called with table index 7 for the second property's value.
   */
  private static String property2ValueSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(8);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(8, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 9, called with table index 8 for the third property's name.
   */
  private static String property3NameSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(9);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(9, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 10, called with table index 9 for the third property's value.
   */
  private static String property3ValueSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(10);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(10, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 11, called with table index 10 for the fourth property's name.
   */
  private static String property4NameSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(11);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(11, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 12, called with table index 11 for the fourth property's value.
   */
  private static String property4ValueSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(12);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(12, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 13, called with table index 12 for the fifth property's name.
   */
  private static String property5NameSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(13);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(13, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 14, called with table index 13 for the fifth property's value.
   */
  private static String property5ValueSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(14);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(14, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 15, called with table index 14 for the sixth property's name.
   */
  private static String property6NameSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(15);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(15, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 16, called with table index 15 for the sixth property's value.
   */
  private static String property6ValueSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(16);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(16, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 17, called with table index 16 for the seventh property's name.
   */
  private static String property7NameSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(17);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(17, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 18, called with table index 17 for the seventh property's value.
   */
  private static String property7ValueSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(18);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(18, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 19, called with table index 18 for the eighth property's name, with the key passed
   * unmasked.
   */
  private static String property8NameSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(19);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(19, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 20, called with table index 19 for the eighth property's value.
   */
  private static String property8ValueSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(20);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(20, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 21, called with table index 20 for the ninth property's name.
   */
  private static String property9NameSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(21);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(21, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 22, called with table index 21 for the ninth property's value.
   */
  private static String property9ValueSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(22);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb3", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(22, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 23, called with table index 22 for the tenth property's name.
   */
  private static String property10NameSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(23);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb6", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(23, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 24, called with table index 23 for the tenth property's value.
   */
  private static String property10ValueSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(24);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3eb9", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(24, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 25, called with table index 24 for the eleventh property's name.
   */
  private static String property11NameSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(25);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebc", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(25, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 26, called with table index 25 for the eleventh property's value.
   */
  private static String property11ValueSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(26);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ebf", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(26, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 27, called with table index 26 for the twelfth property's name.
   */
  private static String property12NameSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(27);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec2", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(27, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Link slot 28, the last slot in keys, called with table index 27, the last entry of the string
   * table.
   */
  private static String property12ValueSite(int index, long key) {
    CallSiteLinkage linked = CallSiteLinkage.keys.get(28);
    if (linked == null) {
      try {
        linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ec5", siteType()), null);
      } catch (LinkageError error) {
        linked = CallSiteLinkage.keep(28, null, error);
      }
    }
    try {
      return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
    } catch (Throwable thrown) {
      throw CallSiteLinkage.pass(thrown);
    }
  }

  /**
   * Holds one link result. keep is called either with a site and a null error or with a null site
   * and an error, and get throws the error whenever one is stored.
   */
  private static final class CallSiteLinkage {
    /**
     * 29 slots: 0 for the driver name, 1 for the bootstrap handle and 2 to 28 for the URL and
     * property accessors. AtomicReferenceArray makes the first stored entry visible to every
     * thread.
     */
    static final AtomicReferenceArray<CallSiteLinkage> keys = new AtomicReferenceArray<>(29);
    final Object site;
    final LinkageError failure;

    CallSiteLinkage(Object site, LinkageError failure) {
      this.site = site;
      this.failure = failure;
    }

    static CallSiteLinkage keep(int index, Object site, LinkageError failure) {
      // compareAndSet writes only into an empty slot, so if two threads link at once, the second
      // result is dropped and both threads return the entry that was stored first.
      keys.compareAndSet(index, null, new CallSiteLinkage(site, failure));
      return keys.get(index);
    }

    Object get() {
      if (this.failure != null) {
        // Throws the same LinkageError object on every call after a failed link.
        throw this.failure;
      } else {
        return this.site;
      }
    }

    static Object site(MethodHandle bootstrap, Object... args) {
      try {
        // args holds the lookup, the name and the type in that order, which is why args[2] is the
        // expected MethodType.
        Object site = bootstrap.invokeWithArguments(args);
        if (!(site instanceof CallSite)) {
          throw new ClassCastException();
        } else if (!((CallSite) site).getTarget().type().equals(args[2])) {
          throw new WrongMethodTypeException();
        } else {
          return site;
        }
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static Object constant(MethodHandle bootstrap, Object... args) {
      try {
        if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
          throw new BootstrapMethodError();
        }

        return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
      } catch (Error error) {
        throw error;
      } catch (Throwable thrown) {
        throw new BootstrapMethodError(thrown);
      }
    }

    static LinkageError failure(ReflectiveOperationException thrown) {
      // A LinkageError cause is returned as it is. Otherwise the exception type picks the error:
      // IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
      // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and any other type gives
      // IncompatibleClassChangeError.
      if (thrown.getCause() instanceof LinkageError) {
        return (LinkageError) thrown.getCause();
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

        // The error's cause is set to the original cause when there is one and to the exception
        // itself otherwise; initCause can run here because each error is created without a cause.
        error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
        return error;
      }
    }

    /**
     * The same unchecked rethrow as the outer rethrow; the RuntimeException return type only lets
     * callers write throw pass(...).
     */
    static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
      throw (T) thrown;
    }
  }

}

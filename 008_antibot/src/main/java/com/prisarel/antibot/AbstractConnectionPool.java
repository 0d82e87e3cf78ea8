/*
 * Provides a database connection source that reads the plugin's settings for a dialect, fills
 * default connection properties, splits an address into host and second part, and then builds one
 * delegate. The constructor's byte flag chooses the delegate: 0 builds a HikariConfig and wraps a
 * SqlDatabase2 in a ConnectionHandle3, and 1 adds user, password and driver settings and builds a
 * DriverConnectionSource from a JDBC URL. Every SqlDatabase3 method forwards to that delegate.
 * Messages and property keys come from a 14-slot encrypted table that the static block fills,
 * which a decrypts and caches on first use. Each text accessor reaches a through a call site that
 * the bootstrap method c links, and the site or any linking error is kept in a shared Linkage
 * cell.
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
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Subclasses supply the driver class name, the default database, the JDBC URL and the Hikari
 * configuration. All static state is shared by every instance and holds only constants and the two
 * string tables.
 */
public abstract class AbstractConnectionPool implements SqlDatabase3 {

    /**
     * These statics get their values in the static block. Each ...Index int selects a slot of the
     * 14-entry string tables. Each Seed, XORed with its Mask where one exists, is the key passed
     * along with that index.
     */
    static long timeoutKeySeed;
    static long poolNameSuffixSeed;
    static int firstPartIndex;
    static int minimumIdle;
    static String[] encodedStrings;
    static long firstDefaultValueSeed;
    static long loadFailureSuffixSeed;
    static int secondDefaultKeyIndexMask;
    static int loadFailurePrefixIndex;
    static int secondDefaultKeyIndex;
    static int minPartCount;
    static long secondDefaultValueSeed;
    /**
     * Assigned exactly once in the constructor, on either switch branch. The default branch throws
     * first, so every constructed instance has a non-null delegate.
     */
    final SqlDatabase3 delegate;
    static int driverMissingPrefixIndex;
    /**
     * Integer.reverse moves bit 31 to bit 0, so this is 1. It is the length of the path-provider
     * array built in the constructor.
     */
    static int settingsCount = Integer.reverse(Integer.MIN_VALUE);
    static long addressSeparatorSeed;
    static int firstDefaultKeyIndex;
    static int driverTimeoutEnabled;
    static long driverMissingPrefixSeed;
    static int timeoutKeyIndex;
    static int maximumPoolSize;
    static int flagByte;
    static long driverMissingPrefixMask;
    static int userKeyIndex;
    static long unsupportedTypeMessageSeed;
    static int encodedCacheSize;
    static int defaultMarkerByte;
    static int addressSeparatorIndexMask;
    static int driverMissingSuffixIndex;
    static int passwordKeyIndex;
    static long timeoutKeyMask;
    static int firstDefaultValueIndex;
    /**
     * flagByte is 0, so defaultFlag is 0, the value that selects the Hikari branch of the
     * constructor's switch. defaultMarker below is 1, the value that selects the driver branch.
     */
    public static final byte defaultFlag;
    static long passwordKeySeed;
    static long userKeySeed;
    static int addressSeparatorIndex;
    static long maxLifetimeMinutes;
    static long connectionTimeoutSeconds;
    static int secondPartIndex;
    static int hikariTimeoutEnabled;
    static int secondDefaultValueIndex;
    static String[] decryptedStrings;
    static int decryptedCacheSize;
    static long timeoutSeconds;
    public static final byte defaultMarker;
    static long passwordKeyMask;
    static long secondDefaultValueMask;
    static int unsupportedTypeMessageIndex;
    static long driverMissingSuffixSeed;
    static long firstDefaultKeySeed;
    static int poolNameSuffixIndex;
    /**
     * Shifting zero either way gives zero, so firstIndex is 0. That is the only slot of the
     * one-element path-provider array.
     */
    static int firstIndex = (0 >>> 222 | 0 << ~222 + 1) & ~0;
    static long secondDefaultKeySeed;
    static long loadFailureSuffixMask;
    static long firstDefaultValueMask;
    static int loadFailureSuffixIndex;
    static long loadFailurePrefixSeed;
    static long keySeed;

    static {
        // The slot indices assigned below are all distinct and cover 0 to 13. The load-failure
        // prefix is 0 and its suffix 1, the first default key 2 and its value 3, the second key 4
        // and its value 5, the address separator 6, the pool-name suffix 7, the user key 8, the
        // password key 9, the unsupported-type message 10, the driver-missing prefix 11 and suffix
        // 12, and the timeout key 13.
        loadFailurePrefixIndex = 0 >>> 73 | 0 << -73;
        loadFailurePrefixSeed = Long.reverse(2525455682229185873L);
        // Int shift counts use only the low five bits, so >>> 55 acts as >>> 23 and << -55 acts as
        // << 9. 8388608 is 2^23, so the right shift gives 1 and the left shift overflows to 0,
        // which gives 1.
        loadFailureSuffixIndex = 8388608 >>> 55 | 8388608 << -55;
        loadFailureSuffixSeed = Long.reverse(-645078455439643311L);
        loadFailureSuffixMask = Long.reverse(-3170534137668829184L);
        // Integer.reverse maps bit k to bit 31-k. 1073741824 is 2^30, so the result is 2^1 = 2.
        firstDefaultKeyIndex = Integer.reverse(1073741824);
        firstDefaultKeySeed = Long.reverse(2525455682229185873L);
        // -1073741824 is 0xC0000000, with bits 31 and 30 set. These reverse to bits 0 and 1, which
        // gives 3.
        firstDefaultValueIndex = Integer.reverse(-1073741824);
        firstDefaultValueSeed = Long.reverse(-645078455439643311L);
        firstDefaultValueMask = Long.reverse(-3170534137668829184L);
        // 524288 is 2^19. The shift counts become 49 & 31 = 17 and -49 & 31 = 15, so the rotation
        // gives 2^2 = 4 and the left part overflows to 0.
        secondDefaultKeyIndex = 524288 >>> 49 | 524288 << -49;
        // reverse(-1) is -1, so ANDing index 4 with this mask leaves it unchanged.
        secondDefaultKeyIndexMask = Integer.reverse(-1);
        secondDefaultKeySeed = Long.reverse(2525455682229185873L);
        secondDefaultValueIndex = Integer.reverse(-1610612736);
        secondDefaultValueSeed = Long.reverse(-645078455439643311L);
        secondDefaultValueMask = Long.reverse(-3170534137668829184L);
        addressSeparatorIndex = Integer.reverse(1610612736);
        // -1 >>> 17 is 0x00007FFF and -1 << 15 is 0xFFFF8000. Their OR is -1, so this mask also
        // leaves index 6 unchanged.
        addressSeparatorIndexMask = (-1 >>> 145 | -1 << ~145 + 1) & ~0;
        addressSeparatorSeed = Long.reverse(2525455682229185873L);
        firstPartIndex = Integer.reverse(0);
        // 2048 is 2^11 and the rotation is right by 43 & 31 = 11, which gives 1. The second
        // address part is used only when the split yields more than one piece.
        minPartCount = (2048 >>> 43 | 2048 << -43) & ~0;
        secondPartIndex = Integer.reverse(Integer.MIN_VALUE);
        poolNameSuffixIndex = Integer.reverse(-536870912);
        poolNameSuffixSeed = Long.reverse(2525455682229185873L);
        // 1342177280 is 0x50000000, with bits 30 and 28 set. These reverse to bits 1 and 3, so at
        // most 10 pooled connections.
        maximumPoolSize = Integer.reverse(1342177280);
        // 5 >>> 31 is 0, and 5 << (-159 & 31 = 1) is 10. So minimumIdle equals maximumPoolSize,
        // both 10.
        minimumIdle = 5 >>> 159 | 5 << -159;
        // The top byte 0x78 sets bits 62 to 59, which reverse to bits 1 to 4: 2 + 4 + 8 + 16 = 30
        // minutes. The Hikari branch turns this into 1,800,000 ms.
        maxLifetimeMinutes = Long.reverse(8646911284551352320L);
        // -6917529027641081856 is 0xA000000000000000, with bits 63 and 61 set. These reverse to
        // bits 0 and 2, so 5 seconds, or 5000 ms at use.
        connectionTimeoutSeconds = Long.reverse(-6917529027641081856L);
        // This is 1, so the Hikari branch adds the timeout property. driverTimeoutEnabled below is
        // 0, so the driver branch does not add it.
        hikariTimeoutEnabled = Integer.reverse(Integer.MIN_VALUE);
        userKeyIndex = Integer.reverse(268435456);
        userKeySeed = Long.reverse(2525455682229185873L);
        passwordKeyIndex = Integer.reverse(-1879048192);
        passwordKeySeed = Long.reverse(-645078455439643311L);
        passwordKeyMask = Long.reverse(-3170534137668829184L);
        driverTimeoutEnabled = (0 >>> 113 | 0 << -113) & ~0;
        unsupportedTypeMessageIndex = Integer.reverse(1342177280);
        unsupportedTypeMessageSeed = Long.reverse(2525455682229185873L);
        driverMissingPrefixIndex = Integer.reverse(-805306368);
        driverMissingPrefixSeed = Long.reverse(-645078455439643311L);
        driverMissingPrefixMask = Long.reverse(-3170534137668829184L);
        driverMissingSuffixIndex = (3145728 >>> 18 | 3145728 << -18) & ~0;
        driverMissingSuffixSeed = Long.reverse(2525455682229185873L);
        timeoutKeyIndex = Integer.reverse(-1342177280);
        timeoutKeySeed = Long.reverse(-645078455439643311L);
        timeoutKeyMask = Long.reverse(-3170534137668829184L);
        // This has the same bit pattern as maxLifetimeMinutes, so it is 30. applyTimeoutProperty
        // stores it as the string "30000".
        timeoutSeconds = Long.reverse(8646911284551352320L);
        // 0x70000000 reverses to bits 1, 2 and 3, so both tables have 14 slots, one for each index
        // 0 to 13.
        decryptedCacheSize = Integer.reverse(1879048192);
        encodedCacheSize = Integer.reverse(1879048192);
        // 2048 >>> (107 & 31 = 11) is 1, and the left shift by 21 overflows to 0, so this is 1.
        // flagByte below evaluates to 0.
        defaultMarkerByte = 2048 >>> 107 | 2048 << ~107 + 1;
        flagByte = (0 >>> 46 | 0 << -46) & ~0;
        // Both arrays must exist before initEncodedStrings writes into encodedStrings. Otherwise
        // the first store fails and class initialization fails with it.
        decryptedStrings = new String[decryptedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        // This runs during class initialization, so a failure here leaves the class unusable.
        // Every text accessor depends on encodedStrings already being filled.
        AbstractConnectionPool.initEncodedStrings();
        defaultMarker = (byte) defaultMarkerByte;
        defaultFlag = (byte) flagByte;
    }

    /**
     * Loading the class named by getDriverClassName comes before the URL is built on the driver
     * branch. A missing class becomes a RuntimeException whose message puts the dialect name
     * between slots 11 and 12, with the original exception kept as the cause.
     */
    protected void loadDriver(String host, String secondPart, String database, String user, String password) {
        try {
            Class.forName(this.getDriverClassName());
            return;
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException(driverMissingPrefix(driverMissingPrefixIndex, driverMissingPrefixSeed ^ driverMissingPrefixMask) + this.getDialect().getName() + driverMissingSuffix(driverMissingSuffixIndex, driverMissingSuffixSeed), e);
        }
    }

    /**
     * The same name is used both to load the driver and to decide which registered drivers
     * deregisterDrivers removes. It must exactly match the driver's runtime class name.
     */
    protected abstract String getDriverClassName();

    /**
     * This and the other interface methods only forward to delegate and add no behaviour of their
     * own.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return this.delegate.getConnection();
    }

    /**
     * Fills all 14 slots of encodedStrings. a later Base64-decodes each slot and decrypts it, so
     * every stored value must be Base64 text encrypted under the key a derives for that slot.
     */
    private static void initEncodedStrings() {
        try {
            keySeed = -8451916470625226513L;
            // keySeed is XORed with a fixed constant to form the 64 bits of key material.
            long keyBits = keySeed ^ 0xcf3b6d39cdc5163aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));
            byte[] encodedKey = new byte[8];
            // Key bytes are taken big-endian: byte 0 is bits 63 to 56. For i = 1, shifting left by
            // 8 and then >>> 56 isolates bits 55 to 48, and so on down to byte 7.
            encodedKey[0] = (byte)(keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                encodedKey[i] = (byte)(keyBits << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(encodedKey);
            SecretKey key = factory.generateSecret(keySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, key, ivParameterSpec);
            // With rounds set to 1, the loop runs once with round 0, and the case 0 branch stores
            // slots 0 through 13.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each slot is produced by a codec call from a literal plus two small
                        // numbers. The slot position, not the codec, decides which accessor later
                        // reads it.
                        encodedStrings[0] = StringCodec.decode("\u0167\u016c\u0146\u016c\u0129\u0150\u0151\u0160\u013f\u0167\u0165\u0153\u013f\u014d\u0167\u016a\u016e\u016c\u015d\u016c\u015d\u016d\u0144\u0145",
                                (byte) 57, 66);
                        encodedStrings[1] = TextCodec.reveal("\u053e\u052a\u056e\u053d\u0524\u054b\u0551\u0573\u053e\u0550\u0577\u0536\u0565\u0554\u0532\u0578\u0557\u0558\u0580\u0550\u054c\u0584\u057e\u054e\u0554\u0570\u0544\u0569\u058a\u0562\u0554\u0547",
                                (byte) 57, 70);
                        encodedStrings[2] = CharCodec.unscramble("\u04b9\u04d8\u04b1\u04b5\u04ae\u04de\u04b8\u04dd\u04bd\u04cf\u04a0\u04ae\u049f\u04bf\u04ba\u04c4\u04bc\u04e7\u04c4\u04a7\u04eb\u04c6\u04b3\u04b4",
                                (byte) 57, 67);
                        encodedStrings[3] = SymbolCodec.decode("\u0169\u013f\u0129\u016e\u0139\u016d\u0147\u015a\u0147\u0143\u0154\u0139",
                                (byte) 57, 66);
                        encodedStrings[4] = StringCodec.decode("\u0122\u0128\u0161\u014d\u014c\u0125\u014c\u013f\u0149\u0146\u0140\u0148\u0177\u0129\u0131\u014d\u015a\u016d\u0177\u015b\u015e\u015f\u016a\u0154\u014f\u017a\u017a\u0176\u017d\u0143\u0144\u0165",
                                (byte) 57, 66);
                        encodedStrings[5] = LiteralCodec.decipher("\u04c9\u04d5\u04a9\u04ce\u04cc\u04b8\u049d\u04de\u04da\u04be\u04b7\u04a8",
                                (byte) 57, 68);
                        encodedStrings[6] = MessageCodec.reveal("\u0566\u0540\u0550\u056b\u0548\u053b\u0530\u0549\u0560\u056f\u056e\u053d",
                                (byte) 57, 70);
                        encodedStrings[7] = LabelCodec.reveal("\u053b\u0563\u0530\u056f\u0553\u0566\u0545\u056c\u0531\u0540\u0541\u0577\u053a\u053a\u0573\u055e\u054a\u0552\u056a\u0558\u053e\u054b\u0548\u0549",
                                (byte) 57, 70);
                        encodedStrings[8] = TokenCodec.decipher("\u04a2\u04d0\u0499\u04ae\u04d4\u04c8\u04ad\u04d7\u04b6\u04bb\u04bb\u04a8",
                                (byte) 57, 68);
                        encodedStrings[9] = WordCodec.reveal("\u0563\u0569\u0539\u0561\u0542\u0550\u055d\u0550\u0563\u052e\u052e\u0547\u0565\u0548\u0575\u0533\u054a\u053e\u057f\u056b\u0560\u054b\u0548\u0549",
                                (byte) 57, 70);
                        encodedStrings[10] = TokenCodec.decipher("\u04ac\u04d9\u04cf\u04c5\u04a8\u0494\u049b\u04c8\u0493\u04db\u04e2\u04ce\u04dd\u04cf\u04b6\u04b1\u04b9\u04e1\u04eb\u04b5\u04c7\u04ce\u04a1\u04ea\u04c7\u04e1\u04e0\u04e2\u04e1\u04ce\u04e4\u04e2",
                                (byte) 57, 68);
                        encodedStrings[11] = PhraseCodec.reveal("\u056b\u0570\u054a\u0570\u052d\u0554\u0555\u0564\u0543\u056b\u0569\u0557\u0543\u0551\u056b\u056e\u0572\u0570\u0561\u0570\u0561\u0571\u0548\u0549",
                                (byte) 57, 70);
                        encodedStrings[12] = TextCodec.reveal("\u052e\u053c\u055f\u0569\u0566\u0541\u056f\u055d\u0543\u054e\u0559\u0548\u0544\u0577\u0549\u055b\u057d\u056d\u055f\u0555\u054a\u055b\u0548\u0549",
                                (byte) 57, 70);
                        encodedStrings[13] = LabelCodec.unscramble("\u04ba\u0498\u04a6\u04c4\u04a9\u04d6\u04c8\u049c\u04d9\u04b0\u04d9\u04b8\u04d5\u04a6\u04e3\u04de\u04a1\u04de\u04dd\u04be\u04db\u04b6\u04b3\u04b4",
                                (byte) 57, 67);
                        break;
                    case 1:
                        encodedStrings[0] = GlyphCodec.reveal("\u056b\u0570\u054a\u0570\u052d\u0554\u0555\u0564\u0543\u056b\u0569\u057a\u0538\u0579\u0566\u0575\u0566\u057e\u054b\u0555\u054d\u057f\u0550\u0573\u0550\u0587\u0575\u053b\u0545\u058a\u0579\u0563",
                                (byte) 57, 70);
                        encodedStrings[1] = MessageCodec.restore("\u053e\u052a\u056e\u053d\u0524\u054b\u0551\u0573\u053e\u0550\u0577\u0536\u0565\u0554\u0532\u0578\u0557\u0558\u0580\u0550\u054c\u0539\u0562\u055e\u055c\u055b\u0553\u0572\u0561\u0559\u0564\u0561",
                                (byte) 57, 69);
                        encodedStrings[2] = SequenceCodec.decipher("\u04b9\u04d8\u04b1\u04b5\u04ae\u04de\u04b8\u04dd\u04bd\u04cf\u04a1\u04ad\u04db\u04e3\u04c3\u04d1\u04a3\u04a1\u04a5\u04b6\u04b9\u04c6\u04b3\u04b4",
                                (byte) 57, 68);
                        encodedStrings[3] = ValueCodec.restore("\u0566\u0565\u054d\u055b\u053e\u0565\u0567\u0565\u0572\u0577\u052f\u053d",
                                (byte) 57, 69);
                        encodedStrings[4] = TermCodec.decipher("\u0491\u0497\u04d0\u04bc\u04bb\u0494\u04bb\u04ae\u04b8\u04b5\u04af\u04b7\u04e6\u0498\u04a0\u04bc\u04c9\u04dc\u04e6\u04ca\u04cd\u04d7\u04de\u04c6\u04d2\u04cb\u04bc\u04b3\u04de\u04ce\u04d5\u04c1",
                                (byte) 57, 68);
                        encodedStrings[5] = ValueCodec.decode("\u0158\u015d\u014a\u013e\u014c\u0141\u015d\u015c\u015f\u0145\u012f\u0139",
                                (byte) 57, 66);
                        encodedStrings[6] = PhraseCodec.decipher("\u04ce\u04b1\u04d5\u04b9\u0497\u049a\u04a9\u04ad\u04d7\u04ac\u04af\u04a8",
                                (byte) 57, 68);
                        encodedStrings[7] = ConstantCodec.decipher("\u04a6\u04ce\u049b\u04da\u04be\u04d1\u04b0\u04d7\u049c\u04ab\u04ac\u04e0\u04c5\u04db\u0499\u04d8\u04b7\u04b5\u04d3\u04c6\u04a4\u04b6\u04b3\u04b4",
                                (byte) 57, 68);
                        encodedStrings[8] = ResourceCodec.decipher("\u04af\u04a2\u04a5\u049c\u04ca\u04af\u049c\u04c0\u04c2\u0498\u049c\u04bd\u04e0\u04bf\u04e2\u04e4\u04c3\u04c9\u04c3\u04cb\u04ce\u04ec\u04b3\u04b4",
                                (byte) 57, 68);
                        encodedStrings[9] = ResourceCodec.decipher("\u04ce\u04d4\u04a4\u04cc\u04ad\u04bb\u04c8\u04bb\u04ce\u0499\u0499\u049a\u04b8\u04e4\u04c4\u04a8\u04c7\u04e3\u04e8\u04dc\u04e3\u04b6\u04b3\u04b4",
                                (byte) 57, 68);
                        encodedStrings[10] = TokenCodec.decode("\u013d\u016a\u0160\u0156\u0139\u0125\u012c\u0159\u0124\u016c\u0173\u015f\u016e\u0160\u0147\u0142\u014a\u0172\u017c\u0146\u0158\u016c\u0152\u0174\u0156\u013a\u017d\u0181\u0186\u015e\u0156\u015b",
                                (byte) 57, 66);
                        encodedStrings[11] = ScriptCodec.unscramble("\u04d6\u04db\u04b5\u04db\u0498\u04bf\u04c0\u04cf\u04ae\u04d6\u04d1\u04cf\u04b4\u04be\u04b5\u04dd\u04ca\u04d4\u04ea\u04e7\u04a9\u04a0\u04b8\u04e9\u04e4\u04c2\u04a5\u04e6\u04f3\u04f3\u04d4\u04e3",
                                (byte) 57, 67);
                        encodedStrings[12] = CharCodec.decode("\u012a\u0138\u015b\u0165\u0162\u013d\u016b\u0159\u013f\u014a\u015d\u0175\u0146\u0143\u014d\u014e\u014c\u016e\u017c\u0165\u0172\u0157\u0144\u0145",
                                (byte) 57, 66);
                        encodedStrings[13] = SnippetCodec.unscramble("\u04ba\u0498\u04a6\u04c4\u04a9\u04d6\u04c8\u049c\u04d9\u04b0\u04dc\u04d1\u04b3\u04dd\u04c1\u04bc\u04c4\u04a5\u04ec\u04df\u04cd\u04da\u04e9\u04cd\u04ec\u04e9\u04bb\u04c0\u04b3\u04e8\u04cd\u04cd",
                                (byte) 57, 67);
                        break;
                    case 2:
                        encodedStrings[0] = PhraseCodec.restore("\u056f\u0543\u0538\u0560\u0561\u0549\u0573\u054d\u056a\u0562\u0559\u0546\u0537\u0532\u0569\u0567\u053d\u053c\u0553\u057b\u0559\u054b\u0548\u0549",
                                (byte) 57, 69);
                        break;
                    case 4:
                        encodedStrings[0] = FragmentCodec.unmask("\u015e\u014a\u0167\u014c\u0158\u0159\u0161\u0167\u014f\u0132\u0150\u0139",
                                (byte) 57, 65);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // sneakyThrow rethrows the original throwable unchanged, checked crypto exceptions
            // included, so it surfaces from the static initializer as is.
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches the text at the given index; looked up by name from the bootstrap method c.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x2b and a fixed constant, so each accessor's Seed, with
        // its Mask, must match the key used for its slot. A null entry in decryptedStrings means
        // the slot has not been decrypted yet. After the first call, the cached text is returned
        // with no further cryptography. There is no lock, so two threads may both decrypt a slot,
        // but both compute from the same inputs.
        long keyBits = key ^ 0x2bL ^ 0xcf3b6d39cdc5163aL;
        if (AbstractConnectionPool.decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 'P', 'K', 'C', 'S', '5', 'P', 'a', 'd', 'd', 'i', 'n', 'g'}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{'D', 'E', 'S'}, StandardCharsets.UTF_8));
            }
            catch (Exception invalidOperationException) {
                // If the cipher or key factory cannot be obtained, the failure becomes a
                // RuntimeException with a fixed message, and the original exception is not kept.
                throw new RuntimeException(TokenCodec.decipher("\u04ab\u04b8\u04b7\u047a\u04ba\u04b6\u04b1\u04ba\u04c5\u04b4\u0481\u04b4\u04c2\u04c9\u04bf\u04b9\u04c7\u04cd\u0489\u07fb\u081d\u080f\u0823\u081e\u0825\u081f\u0805\u0829\u0819\u0829\u082d\u081c",
                        (byte) 49, 68));
            }
            byte[] encodedKey = new byte[8];
            encodedKey[0] = (byte)(keyBits >>> 56);
            // This is the same big-endian byte split as in initEncodedStrings.
            for (int p = 1; p < 8; p++) {
                encodedKey[p] = (byte)(keyBits << p * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(encodedKey);
            SecretKey key2 = factory.generateSecret(keySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, key2, ivParameterSpec);
            // The slot is Base64-decoded, then decrypted, then read as UTF-8, and the result is
            // stored before being returned.
            AbstractConnectionPool.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AbstractConnectionPool.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return AbstractConnectionPool.decryptedStrings[index];
    }

    // Bootstrap method: links a call site to the static method a(int, long).
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        // Resolves the static method a with a descriptor string and wraps it in a MutableCallSite,
        // adapted with asType to the requested type. name is used only in the error message. Any
        // lookup or adaptation failure becomes a RuntimeException that carries the name and type,
        // with the cause kept.
        try {
            return new MutableCallSite(caller.findStatic(AbstractConnectionPool.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LiteralCodec.decode("\u00c1\u00e3\u00e5\u00c5\u00e9\u0108\u0100\u0116\u0102\u00d1\u010f\u0105\u0113\u010d\u00d6\u00fb\u011d\u011c\u0114\u011a\u0114\u00e9",
                    (byte) 13, 66), AbstractConnectionPool.class.getClassLoader())).asType(type));
        }
        catch (Exception cause) {
            throw new RuntimeException(LineCodec.decode("\u00fc\u0109\u0108\u00cb\u010b\u0107\u0102\u010b\u0116\u0105\u00d2\u0105\u0113\u011a\u0110\u010a\u0118\u011e\u00da\u044c\u046e\u0460\u0474\u046f\u0476\u0470\u0456\u047a\u046a\u047a\u047e\u046d\u00f3",
                    (byte) 13, 66) + name + SnippetCodec.unmask("\u00d3", (byte) 13, 65) + type.toString(), cause);
        }
    }

    @Override
    public void commit() throws SQLException {
        this.delegate.commit();
    }

    /**
     * Called on the Hikari branch before the fixed pool size, idle count, lifetime and timeout are
     * set, so those four overwrite anything configure sets. The optional consumer runs afterwards
     * and can override everything.
     */
    protected abstract void configure(HikariConfig config, String host, String secondPart, String database, String user, String password);

    /**
     * Used only on the driver branch, after loadDriver has succeeded.
     */
    protected abstract String buildJdbcUrl(String host, String secondPart, String database);

    @Override
    public DatabaseSettings getDialect() {
        return this.delegate.getDialect();
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        this.delegate.releaseConnection(connection);
    }

    /**
     * Subclass overrides called from here (getDefaultDatabase, configure, getDriverClassName,
     * buildJdbcUrl) run before the subclass's own field initializers. They must not rely on those
     * fields. The properties object passed in is modified in place.
     */
    protected AbstractConnectionPool(DatabaseSettings databaseSettings, BotPlugin<?> pluginWrapper2, String address, String database, String user, String password, Properties properties, @Nullable Consumer<HikariConfig> consumer, byte DefaultFlag) {
        FileLocation fileLocation = pluginWrapper2.getPluginConfig();
        PathProvider[] pathProviderArray = new PathProvider[settingsCount];
        pathProviderArray[firstIndex] = databaseSettings.getPathProvider();
        // loadAll must return true. Otherwise construction stops with a message that puts the
        // settings name between slots 0 and 1.
        if (!fileLocation.loadAll(pathProviderArray)) {
            throw new RuntimeException(loadFailurePrefix(loadFailurePrefixIndex, loadFailurePrefixSeed) + databaseSettings.getName()
                    + loadFailureSuffix(loadFailureSuffixIndex, loadFailureSuffixSeed ^ loadFailureSuffixMask));
        }
        // putIfAbsent keeps any value the caller already set, so the defaults in slots 2 to 5 only
        // fill gaps.
        properties.putIfAbsent(firstDefaultKey(firstDefaultKeyIndex, firstDefaultKeySeed), firstDefaultValue(firstDefaultValueIndex, firstDefaultValueSeed ^ firstDefaultValueMask));
        properties.putIfAbsent(secondDefaultKey(secondDefaultKeyIndex & secondDefaultKeyIndexMask, AbstractConnectionPool.secondDefaultKeySeed), secondDefaultValue(secondDefaultValueIndex, secondDefaultValueSeed ^ secondDefaultValueMask));
        // String.split takes a regular expression. An address with one separator yields two parts,
        // so host is the first and secondPart the second. An address with none yields one part,
        // and since 1 is not greater than minPartCount (1), getDefaultDatabase supplies
        // secondPart. An empty address gives the single part "".
        String[] parts = address.split(addressSeparator(AbstractConnectionPool.addressSeparatorIndex & addressSeparatorIndexMask, addressSeparatorSeed));
        String host = parts[firstPartIndex];
        String secondPart = parts.length > minPartCount ? parts[secondPartIndex] : this.getDefaultDatabase();
        // Flag 0 builds the Hikari pool and 1 builds the driver-based source. Any other value
        // throws UnsupportedOperationException with the flag appended, before delegate is
        // assigned.
        switch (DefaultFlag) {
            case 0: {
                HikariConfig config = new HikariConfig();
                // Locale.ENGLISH keeps the lowercased pool name independent of the default locale.
                // Slot 7 is appended to it.
                config.setPoolName(pluginWrapper2.getVersion().toLowerCase(Locale.ENGLISH) + poolNameSuffix(poolNameSuffixIndex, poolNameSuffixSeed));
                this.configure(config, host, secondPart, database, user, password);
                config.setMaximumPoolSize(maximumPoolSize);
                config.setMinimumIdle(minimumIdle);
                // 30 minutes converts to 1,800,000 ms and 5 seconds to 5000 ms.
                config.setMaxLifetime(TimeUnit.MINUTES.toMillis(maxLifetimeMinutes));
                config.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeoutSeconds));
                // hikariTimeoutEnabled is 1, so the timeout key is added unless already present.
                // This happens before properties are passed to the config.
                this.applyTimeoutProperty(properties, hikariTimeoutEnabled != 0);
                config.setDataSourceProperties(properties);
                // consumer is optional. When present, it sees the config after every setting
                // above.
                if (consumer != null) {
                    consumer.accept(config);
                }
                // The pool is built only after the consumer has run, so any changes it makes are
                // part of the configuration passed in.
                SqlDatabase2 sqlDatabase = new SqlDatabase2(config);
                this.delegate = new ConnectionHandle3(databaseSettings, sqlDatabase);
                break;
            }
            case 1: {
                // Only this branch writes user and password into properties, under slots 8 and 9.
                // The Hikari branch passes them to configure instead.
                properties.putIfAbsent(userKey(userKeyIndex, userKeySeed), user);
                properties.putIfAbsent(passwordKey(passwordKeyIndex, passwordKeySeed ^ passwordKeyMask), password);
                // driverTimeoutEnabled is 0, so this call adds nothing on the driver branch.
                this.applyTimeoutProperty(properties, driverTimeoutEnabled != 0);
                // A missing driver class fails here, before a URL is built or delegate is
                // assigned.
                this.loadDriver(host, secondPart, database, user, password);
                String url = this.buildJdbcUrl(host, secondPart, database);
                this.delegate = new DriverConnectionSource(databaseSettings, url, properties);
                break;
            }
            default:
                throw new UnsupportedOperationException(unsupportedTypeMessage(unsupportedTypeMessageIndex, unsupportedTypeMessageSeed) + DefaultFlag);
        }
        // Runs after either branch has set delegate, and removes registered drivers of this
        // subclass's driver class.
        this.deregisterDrivers();
    }

    /**
     * Supplies the second address part when the address does not contain one.
     */
    protected abstract String getDefaultDatabase();

    /**
     * When enabled, it adds slot 13 as the key with String.valueOf(TimeUnit.SECONDS.toMillis(30)),
     * which is "30000". The call does nothing when false or when the key is already present.
     */
    protected void applyTimeoutProperty(Properties properties, boolean enabled) {
        if (enabled) {
            properties.putIfAbsent(timeoutKey(timeoutKeyIndex, timeoutKeySeed ^ timeoutKeyMask), String.valueOf(TimeUnit.SECONDS.toMillis(timeoutSeconds)));
        }
    }

    /**
     * Walks DriverManager's driver list and deregisters only drivers whose class name equals
     * getDriverClassName exactly. Subclasses of that driver and other drivers stay registered. An
     * SQLException from one driver is ignored so the loop continues with the rest.
     */
    protected void deregisterDrivers() {
        Enumeration<Driver> enumeration = DriverManager.getDrivers();
        while (enumeration.hasMoreElements()) {
            Driver driver = enumeration.nextElement();
            if (!driver.getClass().getName().equals(this.getDriverClassName())) continue;
            try {
                DriverManager.deregisterDriver(driver);
            }
            catch (SQLException ignored) {}
        }
    }

    /**
     * The cast to T is erased at runtime, so the original throwable is thrown without wrapping
     * even if it is checked. The RuntimeException return type lets callers write throw
     * sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each of the following resolves its text once through a call site linked by c.
    private static String driverMissingPrefix(int index, long seed) {
        // Uses cell 0 and reads slot 11. The first call links a call site through the shared
        // bootstrap handle, and a LinkageError is stored so later calls rethrow it instead of
        // relinking.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // decodeType gives (int,long)String, the type Linkage.site requires of the linked
                // target. The name string only reaches c's error message.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's static type to be exactly (int,long)String. The
            // (String) cast is part of that type, and without it the call would not match the
            // target and would throw WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Anything the target throws, including a's checked crypto exceptions, is rethrown
            // unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle that every accessor shares. The lookup runs until a
        // result or error has been stored, and keep makes all racing callers use the same stored
        // result.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AbstractConnectionPool.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A ReflectiveOperationException is converted to a LinkageError so it can be
                // stored and rethrown by get.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType)Object matches c exactly, which findStatic requires.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int,long)String matches a and the argument list of every accessor.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses cell 2 and reads slot 12, following the same link-once pattern as driverMissingPrefix.
     */
    private static String driverMissingSuffix(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 3 and reads slot 0, the prefix of the settings-load failure message.
     */
    private static String loadFailurePrefix(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 4 and reads slot 1. The constructor passes the seed XORed with its mask.
     */
    private static String loadFailureSuffix(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 5 and reads slot 2, a property key filled only when absent.
     */
    private static String firstDefaultKey(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 6 and reads slot 3, the value paired with slot 2.
     */
    private static String firstDefaultValue(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 7 and reads slot 4.
     */
    private static String secondDefaultKey(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 8 and reads slot 5, the value paired with slot 4.
     */
    private static String secondDefaultValue(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 9 and reads slot 6. The result is used as a split regular expression, so its text
     * is read as a pattern.
     */
    private static String addressSeparator(int index, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 10 and reads slot 7, the suffix appended to the lowercased pool name.
     */
    private static String poolNameSuffix(int index, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 11 and reads slot 8, used only on the driver branch.
     */
    private static String userKey(int index, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 12 and reads slot 9, used only on the driver branch.
     */
    private static String passwordKey(int index, long seed) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 13 and reads slot 10, which starts the message for an unknown flag.
     */
    private static String unsupportedTypeMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 14 and reads slot 13, the key written by applyTimeoutProperty.
     */
    private static String timeoutKey(int index, long seed) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds a lazily linked value (call site or handle) or the error raised while linking it.
    private static final class Linkage {
        /**
         * There are 15 cells: 0 and 2 to 14 hold the fourteen accessors' call sites, and 1 holds
         * the bootstrap handle. A null cell means nothing has been linked yet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(15);
        /**
         * Exactly one of value and error is used. get throws error when it is non-null and
         * otherwise returns value.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs a result only into an empty cell. A losing thread's result is
         * discarded and the stored winner is returned, so every thread sees one outcome, including
         * a stored error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type. The result must be a CallSite whose
         * target type equals the requested type (arguments[2]). A ClassCastException or
         * WrongMethodTypeException raised here is wrapped in BootstrapMethodError, while Errors
         * propagate unchanged.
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
         * Requires a bootstrap with at least two parameters whose first is Lookup. It invokes the
         * bootstrap and passes the result through an identity handle for the class in
         * arguments[2], which casts the value to that class. Non-Error failures are wrapped in
         * BootstrapMethodError.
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
         * A LinkageError already present as the cause is returned as is. Otherwise the exception
         * type picks the error, with IncompatibleClassChangeError as the fallback.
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
            // The new error's cause is the original cause when one exists, and otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Uses the same erased-cast rethrow as sneakyThrow, so the target's throwable reaches the
         * accessor's caller without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Reports which Netty version is loaded, splits it into numeric parts and answers two
 * below-a-threshold questions about it, and also exposes a ByteBuf allocator. The static
 * initializer first fills a table of encoded strings. It then reads the version through Netty's
 * Version.identify and picks an allocator, falling back when a Netty class or field is missing.
 * Each text literal is fetched through a linkedCall method, which lazily links a MutableCallSite
 * through bootstrap method c and caches both the link and the decoded string. parseVersion feeds
 * is4_0Below35 and isBelow4_1_49, whose slots and thresholds all live in static int fields set at
 * class load.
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

public class BotVerifier {

    /**
     * Index, key and result length for the exact-match branch of parseVersion; the index and key
     * go straight to linkedCall3, and the length sizes the array that branch returns.
     */
    private static int fixedVersionIndex = 0 >>> 107 | 0 << -107;
    private static long fixedVersionKey = Long.reverse(-5684976941573766141L);
    private static int fixedVersionLength = 25165824 >>> 119 | 25165824 << -119;
    /**
     * Slots and values written into that exact-match array; like the fields below they are
     * assigned in the static block, so code running before it would see zeros.
     */
    private static int fixedBaseSlot;
    private static int fixedBase;
    private static int fixedCountSlot;
    private static int fixedCount;
    private static int fixedDateSlot;
    private static int fixedDate;
    /**
     * separatorIndex is ANDed with separatorMask at the call site, and separatorKey is passed as
     * the decryption key for the split pattern.
     */
    private static int separatorIndex;
    private static int separatorMask;
    private static long separatorKey;
    /**
     * minParts is the fewest groups the split must yield, the three slots pick which groups are
     * parsed, and the result slots and partsLength shape the array that is returned.
     */
    private static int minParts;
    private static int baseSlot;
    private static int countSlot;
    private static int dateSlot;
    private static int partsLength;
    private static int resultBaseSlot;
    private static int resultCountSlot;
    private static int resultDateSlot;
    /**
     * parseErrorKey is XORed with parseErrorMask before use, so the stored key alone is not what
     * reaches the decryptor.
     */
    private static int parseErrorIndex;
    private static long parseErrorKey;
    private static long parseErrorMask;
    /**
     * Slots and thresholds read by isBelow4_1_49; modernTrue and modernFalse give the result
     * through their lowest bit only.
     */
    private static int modernBaseSlot;
    private static int modernBase;
    private static int modernMatchSlot;
    private static int modernMatch;
    private static int modernCountSlot;
    private static int modernCount;
    private static int modernDateSlot;
    private static int modernDate;
    private static int modernTrue;
    private static int modernFalse;
    /**
     * Slots and thresholds read by is4_0Below35, with legacyTrue and legacyFalse used through
     * their lowest bit in the same way.
     */
    private static int legacyBaseSlot;
    private static int legacyBase;
    private static int legacyCountSlot;
    private static int legacyCount;
    private static int legacyDateSlot;
    private static int legacyDate;
    private static int legacyTrue;
    private static int legacyFalse;
    /**
     * cacheSize sizes decryptedCache and encryptedCount sizes encryptedStrings; any index handed
     * to a must fit both arrays.
     */
    private static int cacheSize;
    private static int encryptedCount;
    /**
     * Index and key pairs for the fallback version, the missing-Netty warning (whose key is XORed
     * with its mask) and the substitute version string.
     */
    private static int fallbackVersionIndex;
    private static long fallbackVersionKey;
    private static int missingNettyIndex;
    private static long missingNettyKey;
    private static long missingNettyMask;
    private static int missingVersionIndex;
    private static long missingVersionKey;
    /**
     * Assigned at the start of initStrings and XORed there with a fixed constant to form the
     * table's cipher key.
     */
    private static long stringKeySeed;

    /**
     * Base64 text filled by initStrings and read by a, which decodes and decrypts one entry at a
     * time.
     */
    private static final String[] encryptedStrings;
    /**
     * A null slot means that entry has not been decrypted yet; a fills it on first request.
     */
    private static final String[] decryptedCache;

    /**
     * Set once in the static block; null only if the chosen source yields null.
     */
    private static final String version;
    private static final ByteBufAllocator allocator;

    static {
        fixedBaseSlot = Integer.reverse(0);
        fixedBase = (131072 >>> 175 | 131072 << -175) & ~0;
        fixedCountSlot = Integer.reverse(Integer.MIN_VALUE);
        fixedCount = (0 >>> 2 | 0 << ~2 + 1) & ~0;
        fixedDateSlot = Integer.reverse(1073741824);
        fixedDate = Integer.reverse(0);
        separatorIndex = Integer.reverse(Integer.MIN_VALUE);
        separatorMask = Integer.reverse(-1);
        separatorKey = Long.reverse(-5684976941573766141L);
        minParts = Integer.reverse(-1073741824);
        baseSlot = 0 >>> 154 | 0 << -154;
        countSlot = Integer.reverse(Integer.MIN_VALUE);
        dateSlot = (256 >>> 199 | 256 << ~199 + 1) & ~0;
        partsLength = (6144 >>> 75 | 6144 << ~75 + 1) & ~0;
        resultBaseSlot = Integer.reverse(0);
        resultCountSlot = Integer.reverse(Integer.MIN_VALUE);
        resultDateSlot = Integer.reverse(1073741824);
        parseErrorIndex = Integer.reverse(1073741824);
        parseErrorKey = Long.reverse(-5973207317725477885L);
        parseErrorMask = Long.reverse(2017612633061982208L);
        modernBaseSlot = Integer.reverse(0);
        modernBase = (64 >>> 132 | 64 << ~132 + 1) & ~0;
        modernMatchSlot = 0 >>> 234 | 0 << ~234 + 1;
        modernMatch = (128 >>> 5 | 128 << -5) & ~0;
        modernCountSlot = 256 >>> 136 | 256 << -136;
        modernCount = Integer.reverse(Integer.MIN_VALUE);
        modernDateSlot = Integer.reverse(1073741824);
        modernDate = (196 >>> 226 | 196 << ~226 + 1) & ~0;
        modernTrue = 67108864 >>> 90 | 67108864 << -90;
        modernFalse = Integer.reverse(0);
        legacyBaseSlot = Integer.reverse(0);
        legacyBase = 32768 >>> 77 | 32768 << -77;
        legacyCountSlot = Integer.reverse(Integer.MIN_VALUE);
        legacyCount = 134217728 >>> 123 | 134217728 << ~123 + 1;
        legacyDateSlot = Integer.reverse(1073741824);
        legacyDate = Integer.reverse(-1006632960);
        legacyTrue = (4194304 >>> 22 | 4194304 << ~22 + 1) & ~0;
        legacyFalse = 0 >>> 236 | 0 << ~236 + 1;
        cacheSize = Integer.reverse(1610612736);
        encryptedCount = (384 >>> 70 | 384 << ~70 + 1) & ~0;
        fallbackVersionIndex = Integer.reverse(-1073741824);
        fallbackVersionKey = Long.reverse(-5684976941573766141L);
        missingNettyIndex = (128 >>> 101 | 128 << ~101 + 1) & ~0;
        missingNettyKey = Long.reverse(-5973207317725477885L);
        missingNettyMask = Long.reverse(2017612633061982208L);
        missingVersionIndex = 1073741825 >>> 94 | 1073741825 << -94;
        missingVersionKey = Long.reverse(-5684976941573766141L);
        // Both tables must exist before initStrings writes encryptedStrings and before any
        // linkedCall reaches a, which reads both; creating them later would make those steps throw
        // NullPointerException.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();

        String version1;
        try {
            // identify returns one entry per Netty artifact it finds; the first value in the map's
            // iteration order supplies the version, and an empty map falls back to a decrypted
            // default.
            Map<String, Version> modules = Version.identify(Version.class.getClassLoader());
            version1 = !modules.isEmpty() ? modules.values().iterator().next().artifactVersion()
                    : linkedCall0(fallbackVersionIndex, fallbackVersionKey);
        } catch (NoClassDefFoundError e) {
            // Reached when Netty's Version class cannot be loaded: a warning is logged and a
            // substitute string is stored in place of a real artifact version.
            Logger2.warn(linkedCall1(missingNettyIndex, missingNettyKey ^ missingNettyMask));
            version1 = linkedCall2(missingVersionIndex, missingVersionKey);
        }
        version = version1;

        ByteBufAllocator allocator1;
        try {
            // NoSuchFieldError means the loaded Netty has no DEFAULT field; a throwaway unpooled
            // buffer is then made only to read its allocator and is released at once.
            allocator1 = ByteBufAllocator.DEFAULT;
        } catch (NoSuchFieldError e) {
            ByteBuf buf = Unpooled.buffer();
            allocator1 = buf.alloc();
            buf.release();
        }
        allocator = allocator1;
    }

    // Fills the encrypted string table; only the first case runs.
    private static void initStrings() {
        try {
            // The key is rebuilt from this seed on every call, so the seed and the XOR constant
            // below must stay paired with the table's encrypted data.
            stringKeySeed = -4602207601501448011L;
            long key = stringKeySeed ^ 0x81da48017c334cb3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            // The long is split into eight bytes from most to least significant; for key
            // 0x0102030405060708, i = 1 shifts left 8 and then right 56, giving 0x02, and the
            // array ends up as 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, so decryption depends only on the key and the
            // ciphertext.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Each step value selects one switch case; steps with no matching case fall through to
            // default and change nothing.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Case 0 fills slots 0 to 5, each through a different codec helper that
                        // gets its literal, the byte 62 and its own offset.
                        encryptedStrings[0] = TextCodec.recover("\u056e\u0572\u0553\u0575\u0551\u0557\u0532\u0578\u0569\u0570\u056f\u0542",
                                (byte) 62, 70);
                        encryptedStrings[1] = StringCodec.unpack("\u04e1\u04b4\u04a3\u04c2\u04bb\u04e8\u04b6\u04bd\u04c7\u04e0\u04a9\u04b7",
                                (byte) 62, 67);
                        encryptedStrings[2] = CharCodec.decode("\u0133\u014c\u013e\u0170\u0153\u0163\u014a\u016a\u016f\u016b\u015b\u0135\u0155\u0155\u014c\u0178\u0152\u0143\u0184\u013e\u0174\u0171\u014a\u016b\u0167\u0181\u0187\u0164\u015f\u015e\u0152\u018e",
                                (byte) 62, 65);
                        encryptedStrings[3] = SymbolCodec.restore("\u04c2\u04a8\u04e5\u04dd\u04d6\u04c9\u04ea\u04ee\u04de\u04d1\u04ca\u04b7",
                                (byte) 62, 68);
                        encryptedStrings[4] = GlyphCodec.decode("\u0169\u0141\u013e\u016e\u012a\u0173\u014f\u0164\u015a\u015c\u0168\u0169\u013f\u013d\u015f\u017e\u0150\u015a\u0187\u0146\u0163\u017d\u0153\u0168\u0165\u0178\u018c\u0145\u0168\u0151\u0149\u0174\u0185\u0168\u0186\u0156\u0177\u0163\u0167\u0151\u017d\u0179\u0192\u0179\u019e\u017c\u0174\u018e\u0160\u017e\u019c\u019f\u01a1\u0175\u01a2\u0193\u018a\u0180\u018a\u01af\u019c\u016d\u01b0\u018f\u01a8\u019e\u0176\u018d\u01a4\u0170\u0194\u017b\u0189\u0179\u01af\u017c\u0177\u017b\u01b7\u01a1\u018e\u019c\u01c7\u019c\u019f\u01c7\u018e\u018f",
                                (byte) 62, 65);
                        encryptedStrings[5] = LetterCodec.decode("\u016f\u0173\u0154\u0176\u0152\u0158\u0133\u0179\u016a\u0171\u0170\u0143",
                                (byte) 62, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = WordCodec.reveal("\u0150\u0173\u016f\u014d\u0145\u0137\u016d\u0149\u0171\u014f\u0147\u013c\u014c\u014a\u0180\u013c\u0170\u0163\u0170\u0170\u0141\u0161\u014e\u014f",
                                (byte) 62, 66);
                        encryptedStrings[1] = PhraseCodec.unscramble("\u053f\u0563\u052c\u0534\u0554\u0578\u0545\u054f\u0548\u0535\u056b\u0542",
                                (byte) 62, 69);
                        encryptedStrings[2] = LineCodec.unpack("\u04a7\u04c0\u04b2\u04e4\u04c7\u04d7\u04be\u04de\u04e3\u04df\u04cf\u04a9\u04c9\u04c9\u04c0\u04ec\u04c6\u04b7\u04f8\u04b2\u04e8\u04e9\u04d5\u04d8\u04f6\u04cc\u04ce\u04bb\u04da\u04cd\u04c5\u04df\u0501\u04c9\u0501\u04f4\u04e0\u04e1\u04f9\u04cd\u04e5\u04d1\u04cd\u04d7",
                                (byte) 62, 67);
                        encryptedStrings[3] = TokenCodec.unpack("\u04c3\u04e0\u04a7\u04bd\u04c1\u04e3\u04ba\u04ab\u04ab\u04e5\u04cf\u04d1\u04c9\u04b3\u04ad\u04f0\u04c0\u04e4\u04c4\u04db\u04bc\u04eb\u04c2\u04c3",
                                (byte) 62, 67);
                        encryptedStrings[4] = MessageCodec.restore("\u04dd\u04b5\u04b2\u04e2\u049e\u04e7\u04c3\u04d8\u04ce\u04d0\u04dc\u04dd\u04b3\u04b1\u04d3\u04f2\u04c4\u04ce\u04fb\u04ba\u04d7\u04f1\u04c7\u04dc\u04d9\u04ec\u0500\u04b9\u04dc\u04c5\u04bd\u04e8\u04f9\u04dc\u04fa\u04ca\u04eb\u04d7\u04db\u04c5\u04f1\u04ed\u0506\u04ed\u0512\u04f0\u04e8\u0502\u04d4\u04f2\u0510\u0513\u0515\u04e9\u0516\u0507\u04fe\u04f4\u04fe\u0523\u0510\u04e1\u0524\u0503\u051c\u0512\u04ea\u0501\u0518\u04e4\u0508\u04ef\u04fd\u04ed\u0522\u0514\u0500\u04f4\u04f2\u0515\u0530\u052d\u0529\u051b\u04f5\u052b\u0502\u0503",
                                (byte) 62, 68);
                        encryptedStrings[5] = LabelCodec.restore("\u04c1\u04d8\u04c8\u04a5\u04e3\u04e2\u04c6\u04cc\u04f0\u04cc\u04ed\u04cb\u04cc\u04d3\u04d1\u04e9\u04d4\u04f6\u04ce\u04d3\u04ed\u04eb\u04c2\u04c3",
                                (byte) 62, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = SymbolCodec.recover("\u0554\u0551\u052d\u0570\u0573\u0553\u0569\u0564\u0564\u056a\u0538\u0536\u054d\u053f\u0539\u0579\u0574\u055e\u055d\u0555\u0567\u0586\u054d\u054e",
                                (byte) 62, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = LineCodec.unscramble("\u0572\u0561\u0563\u0546\u054d\u0537\u0542\u053a\u054a\u0569\u057e\u0572\u057d\u0555\u0559\u053e\u057a\u0584\u0575\u054f\u0583\u055a\u0563\u0569\u058a\u0576\u0567\u0564\u058c\u054d\u0587\u0564",
                                (byte) 62, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure is rethrown unchanged, checked or not; because this runs inside the
            // static initializer, the class then fails to initialize.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns the string fixed at class load; parseVersion reads the same field.
     */
    public static String getVersion() {
        return version;
    }

    /**
     * Returns three parsed numbers, or null when there is no version, the split gives too few
     * groups, or a group is not numeric.
     */
    @Nullable
    public static int[] parseVersion() {
        if (version != null) {
            // An exact match against one known string skips parsing and returns the preset array
            // from the fixed fields.
            if (linkedCall3(fixedVersionIndex, fixedVersionKey).equals(version)) {
                int[] values = new int[fixedVersionLength];
                values[fixedBaseSlot] = fixedBase;
                values[fixedCountSlot] = fixedCount;
                values[fixedDateSlot] = fixedDate;
                return values;
            }
            // String.split treats its argument as a regular expression, so the decrypted separator
            // is used as a pattern, not as plain text.
            String[] groups = version.split(linkedCall4(separatorIndex & separatorMask, separatorKey));
            // With fewer groups than minParts the method falls through to null without logging.
            if (groups.length >= minParts) {
                Integer baseVersion = TextUtils.parseInteger(groups[baseSlot]);
                Integer count = TextUtils.parseInteger(groups[countSlot]);
                Integer date = TextUtils.parseInteger(groups[dateSlot]);
                // TextUtils.parseInteger may return null, so the array is built only when all
                // three groups parse; otherwise the error is logged with the raw version appended
                // and the method returns null.
                if (baseVersion != null && count != null && date != null) {
                    int[] values = new int[partsLength];
                    values[resultBaseSlot] = baseVersion;
                    values[resultCountSlot] = count;
                    values[resultDateSlot] = date;
                    return values;
                } else {
                    Logger2.error(linkedCall5(parseErrorIndex, parseErrorKey ^ parseErrorMask) + version);
                }
            }
        }
        return null;
    }

    // True for a 4.0.x version below 4.0.35.
    public static boolean is4_0Below35() {
        // Requires a parsed result, a base equal to legacyBase, and both the count and date below
        // their limits; a null parse takes the false branch.
        int[] values = parseVersion();
        return values != null && values[legacyBaseSlot] == legacyBase && values[legacyCountSlot] < legacyCount
                && values[legacyDateSlot] < legacyDate ? (legacyTrue & 1) != 0 : (legacyFalse & 1) != 0;
    }

    // Bootstrap that links every call site to the string decryptor.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class by the name in the byte array and by the
            // descriptor the codec returns, then adapts it with asType so the call site's target
            // has exactly the requested type.
            return new MutableCallSite(lookup.findStatic(BotVerifier.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorCodec.unpack("\u0467\u0489\u048b\u046b\u048f\u04ae\u04a6\u04bc\u04a8\u0477\u04b5\u04ab\u04b9\u04b3\u047c\u04a1\u04c3\u04c2\u04ba\u04c0\u04ba\u048f",
                    (byte) 46, 67), BotVerifier.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup failure becomes a RuntimeException whose message carries the requested
            // name and type, so a bad link shows which site failed.
            throw new RuntimeException(MessageCodec.decode("\u013e\u014b\u014a\u010d\u014d\u0149\u0144\u014d\u0158\u0147\u0114\u0147\u0155\u015c\u0152\u014c\u015a\u0160\u011c\u0489\u04a6\u04a1\u04ab\u04ba\u049b\u04ab\u04b3\u04ad\u0131",
                    (byte) 46, 65) + name + NameCodec.decode("\u0115", (byte) 46, 65)
                    + type.toString(), e);
        }
    }

    /**
     * Returns the allocator chosen at class load, either ByteBufAllocator.DEFAULT or the one taken
     * from an unpooled buffer.
     */
    public static ByteBufAllocator getAllocator() {
        return allocator;
    }

    // Decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The cipher key is the caller's key XORed with 0x38 and with the same constant
        // initStrings uses, so callers pass keys already offset by those values.
        long desKey = key ^ 0x38L ^ 0x81da48017c334cb3L;
        // Decryption runs only on the first request for an index; without locking, two threads may
        // both decrypt it, each gets an equal string, and the last write stays.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory is turned into an unchecked exception, so
                // callers never see that checked failure.
                throw new RuntimeException(CharCodec.decode("\u018a\u0197\u0196\u0159\u0199\u0195\u0190\u0199\u01a4\u0193\u0160\u0193\u01a1\u01a8\u019e\u0198\u01a6\u01ac\u0168\u04d5\u04f2\u04ed\u04f7\u0506\u04e7\u04f7\u04ff\u04f9",
                        (byte) 84, 65));
            }
            // Same big-endian split as in initStrings: byte i is taken from bits 63 - 8i down to
            // 56 - 8i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8; a wrong key or corrupt
            // entry throws BadPaddingException out of this method.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    // True for a version below 4.1.49.
    public static boolean isBelow4_1_49() {
        // True when a parsed base is below modernBase, or when the match slot equals modernMatch
        // and either the count or date is below its limit; a null parse takes the false branch.
        int[] values = parseVersion();
        return values != null && (values[modernBaseSlot] < modernBase || values[modernMatchSlot] == modernMatch
                && (values[modernCountSlot] < modernCount || values[modernDateSlot] < modernDate))
                ? (modernTrue & 1) != 0 : (modernFalse & 1) != 0;
    }

    /**
     * T is inferred as an unchecked type and the cast is erased, so the original throwable, even a
     * checked one, leaves unwrapped; the return type lets callers write throw rethrow(thrown).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0; the site is linked once and kept, and a link failure is kept too, so later
     * calls rethrow the same LinkageError without linking again.
     */
    private static String linkedCall0(int j, long k) {
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                // The name passed here only shows up in the bootstrap's failure message; the
                // target is chosen by the bootstrap's fixed lookup.
                cell = CallSiteLinker.keep(0, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(0, null, error);
            }
        }
        String value;
        try {
            // invokeExact needs the target type to be exactly (int, long) to String, which site
            // checks and c's asType ensures.
            value = (String) ((CallSite) cell.get()).getTarget().invokeExact(j, k);
            return value;
        } catch (Throwable throwable) {
            // pass rethrows whatever the target threw, including checked decryption exceptions,
            // without wrapping.
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the handle to bootstrap c for all linkedCall methods; a reflective failure is
     * first turned into a LinkageError so get can rethrow it.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(BotVerifier.class, "c", BotVerifier.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linker = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linker.get();
    }

    /**
     * Matches c's signature of Lookup, String and MethodType returning Object; findStatic fails if
     * the two drift apart.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String type that each linked call site must have.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        MethodType type = MethodType.methodType(String.class, parameters);
        return type;
    }

    /**
     * Same pattern on cell 2, used for the missing-Netty warning.
     */
    private static String linkedCall1(int j, long k) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(2, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(2, null, error);
            }
        }
        String value;
        try {
            value = (String) ((CallSite) cell.get()).getTarget().invokeExact(j, k);
            return value;
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 3, used for the substitute version string.
     */
    private static String linkedCall2(int j, long k) {
        CallSiteLinker cell = CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(3, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(3, null, error);
            }
        }
        String value;
        try {
            value = (String) ((CallSite) cell.get()).getTarget().invokeExact(j, k);
            return value;
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 4; it passes the same name as linkedCall0 but keeps its own site in its
     * own cell.
     */
    private static String linkedCall3(int j, long k) {
        CallSiteLinker cell = CallSiteLinker.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(4, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(4, null, error);
            }
        }
        String value;
        try {
            value = (String) ((CallSite) cell.get()).getTarget().invokeExact(j, k);
            return value;
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 5, used for the split separator.
     */
    private static String linkedCall4(int j, long k) {
        CallSiteLinker cell = CallSiteLinker.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(5, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(5, null, error);
            }
        }
        String value;
        try {
            value = (String) ((CallSite) cell.get()).getTarget().invokeExact(j, k);
            return value;
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Same pattern on cell 6, used for the parse error message.
     */
    private static String linkedCall5(int j, long k) {
        CallSiteLinker cell = CallSiteLinker.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(6, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(6, null, error);
            }
        }
        String value;
        try {
            value = (String) ((CallSite) cell.get()).getTarget().invokeExact(j, k);
            return value;
        } catch (Throwable throwable) {
            throw CallSiteLinker.pass(throwable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so success and failure are
     * both cached per slot.
     */
    private static final class CallSiteLinker {
        /**
         * Seven slots: 0 and 2 to 6 for the linkedCall sites and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(6 + 1);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer store a cell; the returned cell is re-read, so
         * racing threads all use the winner's value.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on each access instead of being retried.
         */
        Object get() {
            if (this.error != null) throw this.error;
            return this.value;
        }

        /**
         * Same unchecked rethrow trick as rethrow, for use by the linked calls.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {throw (T) throwable;}

        /**
         * Calls the bootstrap with lookup, name and type, then rejects a result that is not a
         * CallSite or whose target type differs from args[2]; Errors pass through and other
         * throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle boot, Object... args) throws WrongMethodTypeException {
            try {
                Object out = boot.invokeWithArguments(args);
                if (!(out instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) out).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return out;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Demands a bootstrap whose first of at least two parameters is Lookup, then passes its
         * result through an identity handle of the type in args[2], which checks that the result
         * fits that type.
         */
        static Object constant(MethodHandle boot, Object... args) throws BootstrapMethodError, ClassCastException {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(boot.invokeWithArguments(args));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, reusing a LinkageError cause
         * when there is one and otherwise keeping the root cause attached.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) return (LinkageError) error.getCause();
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) out = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException) out = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException) out = new NoSuchFieldError(error.getMessage());
            out.initCause(error.getCause() == null ? error : error.getCause());
            return out;
        }
    }
}

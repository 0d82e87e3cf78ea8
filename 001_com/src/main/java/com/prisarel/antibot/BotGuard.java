/*
 * Reports which Netty release is on the classpath and gives out a shared buffer allocator, with
 * the text it needs held as encrypted Base64 and decrypted on demand. The static initializer fills
 * the key and index fields, allocates the string tables, runs initStrings, then reads the Netty
 * version and picks an allocator. Version text goes through siteString0 to siteString5. Each
 * builds a cached call site whose bootstrap c binds it to a, which decrypts one table entry.
 * loadState turns the version into an int array, and isLegacyVersion and isModernVersion test
 * slots of that array.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All public methods are static and read state fixed during class initialization, so the class is
 * used without instances and the first call to any member triggers the whole static block.
 */
public class BotGuard {
    /**
     * These ints and longs are set once in the static initializer and then read as array sizes,
     * slot indices, bounds, flag bits and key parts. The exceptions are keyLongA, which
     * initStrings assigns, and zeroMask, which is set at its declaration. Changing one changes
     * which slot, bound or key the methods below use.
     */
    private static int secondFieldIndex;
    private static int limitSlotA;
    private static int limitSlotB;
    private static int zeroSlot;
    private static long maskLongB;
    private static long keyLongA;
    private static long seedLongC;
    private static int minPartCount;
    private static long seedLongA;
    private static int flagTrueA;
    private static int maxBound;
    private static int boundHigh;
    private static int firstFieldIndex;
    private static int stringCacheSize;
    private static int thirdPartIndex;
    private static int thirdFieldIndex;
    private static int arrayIndexZero;
    private static int equalTarget;
    private static int secondStateIndex;
    private static int stateZero;
    private static long maskLongE;
    private static int resultArraySize;
    private static int flagFalseA;
    private static long maskLongC;
    private static int versionOffsetA;
    private static int versionOffsetB;
    private static final String artifactVersion;
    private static int stateIndexA;
    private static int versionMagic;
    private static int stateIndexB;
    private static int stateIndexC;
    private static int stateIndexD;
    private static int trueValue;
    private static int stateIndexE;
    private static int stateValueA;
    private static int thresholdB;
    private static int flagFalseB;
    private static int encodedCount;
    private static int stateValueD;
    private static int stateValueC;
    private static int stateIndexG;
    private static final ByteBufAllocator bufferAllocator;
    private static String[] encodedStrings;
    private static int thresholdC;
    private static int zeroMask = Integer.reverse(0);
    private static long maskLongD;
    private static String[] decodedStrings;
    private static int stateIndexF;
    private static long seedLongB;
    private static int stateArraySize;
    private static int maskIntC;
    private static int thresholdA;
    private static int maskIntB;
    private static long seedLongD;
    private static long keyLongB;

    static {
        // The values come from Long.reverse, Integer.reverse and shift-or expressions at class
        // load. Later calls often XOR two of these longs to form the key passed to a string site,
        // so the pairs must stay matched.
        seedLongA = Long.reverse(5907886915586596178L);
        keyLongB = Long.reverse(-5188146770730811392L);
        stateArraySize = 48 >>> 164 | 48 << ~164 + 1;
        arrayIndexZero = Integer.reverse(0);
        stateValueA = Integer.reverse(536870912);
        stateIndexG = Integer.reverse(Integer.MIN_VALUE);
        stateZero = Integer.reverse(0);
        stateIndexD = Integer.reverse(1073741824);

        zeroSlot = 0 >>> 152 | 0 << ~152 + 1;
        maskIntB = (Integer.MIN_VALUE >>> 255 | Integer.MIN_VALUE << ~255 + 1) & ~0;
        seedLongB = Long.reverse(-1586102864357909166L);
        minPartCount = Integer.reverse(-1073741824);
        firstFieldIndex = Integer.reverse(0);
        secondFieldIndex = (8 >>> 35 | 8 << -35) & ~0;
        thirdFieldIndex = Integer.reverse(1073741824);

        resultArraySize = (12582912 >>> 86 | 12582912 << ~86 + 1) & ~0;
        stateIndexF = Integer.reverse(0);
        stateIndexE = Integer.reverse(Integer.MIN_VALUE);
        thirdPartIndex = 524288 >>> 82 | 524288 << -82;
        versionMagic = (4 >>> 1 | 4 << ~1 + 1) & ~0;

        seedLongD = Long.reverse(5907886915586596178L);
        maskLongD = Long.reverse(-5188146770730811392L);
        stateIndexA = (0 >>> 57 | 0 << -57) & ~0;
        thresholdA = 4194304 >>> 20 | 4194304 << ~20 + 1;
        secondStateIndex = 0 >>> 74 | 0 << ~74 + 1;

        stateValueD = Integer.reverse(536870912);
        stateIndexC = 16777216 >>> 120 | 16777216 << ~120 + 1;
        boundHigh = Integer.reverse(Integer.MIN_VALUE);
        stateValueC = Integer.reverse(1073741824);
        thresholdB = (25690112 >>> 19 | 25690112 << ~19 + 1) & ~0;

        trueValue = (134217728 >>> 91 | 134217728 << -91) & ~0;
        flagFalseA = (0 >>> 133 | 0 << ~133 + 1) & ~0;
        stateIndexB = 0 >>> 191 | 0 << ~191 + 1;
        equalTarget = (1048576 >>> 242 | 1048576 << ~242 + 1) & ~0;
        limitSlotA = (32768 >>> 207 | 32768 << -207) & ~0;

        maxBound = Integer.reverse(Integer.MIN_VALUE);
        thresholdC = (16777216 >>> 55 | 16777216 << ~55 + 1) & ~0;
        limitSlotB = Integer.reverse(-1006632960);
        flagTrueA = Integer.reverse(Integer.MIN_VALUE);
        flagFalseB = 0 >>> 154 | 0 << -154;

        stringCacheSize = (6 >>> 0 | 6 << ~0 + 1) & ~0;
        encodedCount = Integer.reverse(1610612736);
        versionOffsetA = Integer.reverse(-1073741824);
        maskLongE = Long.reverse(-1586102864357909166L);
        maskIntC = Integer.reverse(536870912);

        maskLongB = Long.reverse(-1586102864357909166L);
        versionOffsetB = (5 >>> 96 | 5 << ~96 + 1) & ~0;
        seedLongC = Long.reverse(5907886915586596178L);
        maskLongC = Long.reverse(-5188146770730811392L);
        // Both tables must exist before initStrings runs, because initStrings writes
        // encodedStrings and a reads and caches into decodedStrings by the same index.
        decodedStrings = new String[stringCacheSize];
        encodedStrings = new String[encodedCount];
        // This must run before the version lookup below, since every siteString call ends in a,
        // which decrypts entries of encodedStrings filled here.
        initStrings();
        String version;
        try {
            // Version.identify returns the Netty artifacts found through that class loader. When
            // the map is not empty, the artifactVersion of the first value its iterator yields is
            // used.
            Map<String,Version> versions = Version.identify(Version.class.getClassLoader());
            // An empty map yields a decrypted fallback text instead, so artifactVersion is set
            // whenever the static block completes.
            version = !versions.isEmpty() ? versions.values().iterator().next().artifactVersion() : siteString0(versionOffsetA, maskLongE);
        } catch (NoClassDefFoundError e) {
            // NoClassDefFoundError means Netty's Version class cannot be loaded. A warning is
            // logged and a second decrypted fallback becomes the version.
            Logger3.warn(siteString1(maskIntC, maskLongB));
            version = siteString2(versionOffsetB, seedLongC ^ maskLongC);
        }
        // The final field is assigned only after both branches, so each path gives it exactly one
        // value.
        artifactVersion = version;

        ByteBufAllocator allocator;
        try {
            // NoSuchFieldError is caught in case the Netty on the classpath lacks the DEFAULT
            // field.
            allocator = ByteBufAllocator.DEFAULT;
        } catch (NoSuchFieldError ee) {
            // In that case a throwaway unpooled buffer is allocated only to learn which allocator
            // created it. It is released at once so it does not stay allocated.
            ByteBuf buf = Unpooled.buffer();
            allocator = buf.alloc();
            buf.release();
        }
        bufferAllocator = allocator;
    }

    /**
     * This test and isModernVersion call loadState afresh each time, so every call re-splits and
     * re-parses the version string.
     */
    public static boolean isLegacyVersion() {
        int[] encodedInfo = loadState();
        // A null state (version missing or unparseable) gives the false branch. Both results come
        // from the low bit of a stored int flag rather than a literal.
        return encodedInfo != null && (encodedInfo[stateIndexA] < thresholdA || encodedInfo[secondStateIndex] == stateValueD
                && (encodedInfo[stateIndexC] < boundHigh || encodedInfo[stateValueC] < thresholdB))
                ? (trueValue & 1) != 0 : (flagFalseA & 1) != 0;
    }

    // Decrypts the encoded string at the given index once and caches it; resolved by name from c().
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants. The key stored at a call site is
        // therefore not the key handed to the cipher, and both constants must match those used
        // when the text was encrypted.
        key = key ^ 0x1DL ^ 0x0f5ceac6bab9a283L;
        // Decryption happens only on the first request for an index. Later calls return the cached
        // string, and two threads racing here both compute a string from the same input.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Cipher and key factory are looked up by transformation and algorithm names
                // assembled from byte values. Any lookup failure is replaced by a RuntimeException
                // with a fixed message.
                cipher = Cipher.getInstance(new String(new byte[]{68, 41 + 28, 64 + 19, 47, 4 + 63, 47 + 19, 22 + 45, 5 + 42, 10 + 70, 55 + 20, 62 + 5, 45 + 38, 21 + 32, 64 + 16, 3 + 94, 43 + 57, 74 + 26, 66 + 39, 78 + 32, 99 + 4}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 13 + 56, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorTextTable.reveal("\u04ae\u04bb\u04ba\u047d\u04bd\u04b9\u04b4\u04bd\u04c8\u04b7\u0484\u04b7\u04c5\u04cc\u04c2\u04bc\u04ca\u04d0\u048c\u07f9\u0816\u0811\u081b\u082a\u080b\u081b\u0823\u081d", (byte) 50, 67));
            }
            // The long is split big-endian into eight key bytes. For key 0x0102030405060708, byte
            // 0 is key >>> 56 = 0x01, and for i = 2, key << 16 >>> 56 = 0x03.
            byte[] keyData = new byte[8];
            keyData[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte)(key << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes of the array as the DES key material.
            DESKeySpec keySpec = new DESKeySpec(keyData);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            // The initialization vector is eight zero bytes, so every entry is decrypted with the
            // same IV.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // The stored entry is Base64-decoded, decrypted and read as UTF-8. A wrong key or
            // corrupted entry surfaces as one of the declared checked exceptions rather than
            // returning garbage text.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Returns true only when loadState gives an array whose slots meet one equality and two upper
     * bounds. A null state yields the low bit of flagFalseB.
     */
    public static boolean isModernVersion() {
        int[] encodedInfo = loadState();
        return encodedInfo != null && encodedInfo[stateIndexB] == equalTarget && encodedInfo[limitSlotA] < maxBound && encodedInfo[thresholdC] < limitSlotB
                ? (flagTrueA & 1) != 0 : (flagFalseB & 1) != 0;
    }

    /**
     * Returns the text chosen by the static initializer, which may be one of the decrypted
     * fallbacks rather than a real Netty version.
     */
    public static String getVersion() {
        return artifactVersion;
    }

    /**
     * Fills encodedStrings with the ciphertexts that a decrypts. Each entry is produced by a
     * helper call on an encoded literal with a byte and an int argument.
     */
    private static void initStrings() {
        try {
            // keyLongA is assigned here rather than in the static block. The key below is this
            // value XORed with the same constant that a also applies.
            keyLongA = 5384595467908726666L;
            long key = keyLongA ^ 0x0f5ceac6bab9a283L;
            // The cipher initialized in this method is not used to fill the table. The entries
            // come from the helper calls in the loop.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{49 + 19, 42 + 27, 41 + 42, 29 + 18, 26 + 41, 10 + 56, 21 + 46, 36 + 11, 67 + 13, 28 + 47, 67, 83, 41 + 12, 54 + 26, 44 + 53, 16 + 84, 17 + 83, 103 + 2, 20 + 90, 77 + 26}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{5 + 63, 69, 83}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte)(key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyData);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // With i fixed at 1, the loop runs once with j = 0, so the case 0 assignments are the
            // ones that take effect.
            for (int j = 0, i = 1; j < i; j++) {
                switch (j) {
                    case 0:
                        // The index of each entry must equal the index that a siteString call
                        // later passes to a.
                        encodedStrings[0] = TextVault.decode("\u01b1\u016f\u017d\u01ae\u0198\u01bf\u0180\u019a\u0194\u019a\u01b0\u018b", (byte) 98, 65);
                        encodedStrings[1] = CipherStrings.reveal("\u0555\u0513\u0556\u0547\u0513\u052a\u0516\u0526\u055d\u053e\u052a\u0523", (byte) 98, 67);
                        encodedStrings[2] = EncodedText.unscramble("\u01b4\u0177\u018f\u01c0\u01aa\u01af\u018b\u01b2\u0180\u01c4\u01b5\u019b\u0195\u01b3\u0193\u01b9\u0198\u0198\u019e\u01ba\u019c\u01be\u018f\u01c2\u01a8\u01be\u01c9\u01c0\u0198\u0199\u0198\u01b6", (byte) 98, 66);
                        encodedStrings[3] = StringMask.unscramble("\u0179\u01b2\u01bf\u0178\u017e\u0189\u01a2\u019b\u01a2\u01b9\u017d\u018b", (byte) 98, 66);
                        encodedStrings[4] = ScrambledText.unscramble("\u0197\u0192\u01a6\u018f\u017a\u01ad\u0199\u01af\u017b\u01ba\u0193\u0194\u0197\u019a\u01c2\u019e\u01ca\u01ba\u01c7\u01c7\u018c\u01a4\u019c\u019c\u01b1\u01a5\u01cc\u01cf\u01d5\u01a7\u01c5\u01b8\u01d5\u01a8\u01d2\u01ae\u01d5\u01d4\u01cc\u01b8\u01a3\u01af\u01e4\u01d4\u01e2\u01d9\u01b9\u01e3\u01ec\u01eb\u01a7\u01ea\u01da\u01b0\u01ad\u01c4\u01d0\u01c4\u01de\u01c5\u01e3\u01ab\u01ba\u01c7\u01f2\u01f8\u01d4\u01d9\u01fa\u0201\u01bd\u01c1\u01dd\u01f1\u01c0\u01cf\u01c0\u0209\u01e3\u01eb\u01db\u01eb\u01e3\u01f8\u01fa\u01d9\u01d6\u01d7", (byte) 98, 66);
                        encodedStrings[5] = ShiftedStrings.unshift("\u058c\u054a\u0558\u0589\u0573\u059a\u055b\u0575\u056f\u0575\u058b\u0566", (byte) 98, 70);
                        break;
                    case 1:
                        encodedStrings[0] = HiddenText.decode("\u01b9\u01b2\u01ba\u0198\u019e\u0192\u01c3\u01b2\u01ac\u018d\u0198\u01b1\u01b0\u01b6\u01c6\u01bd\u018a\u01a3\u0197\u018a\u01bc\u01bf\u0196\u0197", (byte) 98, 65);
                        encodedStrings[1] = HiddenText.unscramble("\u017c\u01b9\u0174\u017f\u017a\u0194\u01a0\u01c0\u01ad\u0183\u01b8\u018b", (byte) 98, 66);
                        encodedStrings[2] = AlertText.decode("\u01b4\u0177\u018f\u01c0\u01aa\u01af\u018b\u01b2\u0180\u01c4\u01b5\u019b\u0195\u01b3\u0193\u01b9\u0198\u0198\u019e\u01ba\u019c\u01ae\u018c\u01a1\u01ae\u01a4\u019f\u01ac\u01c2\u01b1\u0199\u01ca\u01d1\u019c\u0190\u01cb\u01d7\u01db\u01cc\u01e0\u01d3\u01bf\u01ae\u01ab", (byte) 98, 65);
                        encodedStrings[3] = EncodedText.decode("\u01a4\u01b7\u01b6\u01ae\u01b4\u01af\u01a0\u0180\u0195\u01b6\u01b8\u01b5\u01b7\u01c7\u0183\u0181\u0187\u0186\u01a1\u019f\u01aa\u01a9\u0196\u0197", (byte) 98, 65);
                        encodedStrings[4] = ShiftedStrings.unshift("\u0572\u056d\u0581\u056a\u0555\u0588\u0574\u058a\u0556\u0595\u056e\u056f\u0572\u0575\u059d\u0579\u05a5\u0595\u05a2\u05a2\u0567\u057f\u0577\u0577\u058c\u0580\u05a7\u05aa\u05b0\u0582\u05a0\u0593\u05b0\u0583\u05ad\u0589\u05b0\u05af\u05a7\u0593\u057e\u058a\u05bf\u05af\u05bd\u05b4\u0594\u05be\u05c7\u05c6\u0582\u05c5\u05b5\u058b\u0588\u059f\u05ab\u059f\u05b9\u05a0\u05be\u0586\u0595\u05a2\u05cd\u05d3\u05af\u05b4\u05d5\u05dc\u0598\u059c\u05b8\u05cc\u0599\u05d4\u059d\u05b9\u05b5\u05c3\u05ba\u05d5\u05b2\u05b6\u05bb\u05c4\u05b1\u05b2", (byte) 98, 70);
                        encodedStrings[5] = MessageBundleFour.restore("\u054d\u0597\u054f\u058c\u0574\u0574\u055a\u058b\u0559\u056d\u0576\u0593\u059a\u0582\u055e\u0570\u05a6\u05a5\u0580\u05a5\u057d\u059a\u0571\u0572", (byte) 98, 69);
                        break;
                    case 2:
                        encodedStrings[0] = MaskedStrings.unmask("\u053f\u054c\u0526\u0554\u0545\u050f\u0555\u0526\u054d\u0559\u051a\u052f\u0530\u054c\u055e\u0560\u0551\u0533\u052e\u0535\u0523\u0524\u056b\u0558\u0555\u0540\u052c\u056f\u0542\u0528\u055c\u052d", (byte) 98, 68);
                        break;
                    case 3:
                        break;
                    case 4:
                        encodedStrings[0] = ObscuredText.reveal("\u050e\u0544\u052f\u0544\u0515\u0522\u0548\u0545\u0515\u055c\u0527\u051d\u0535\u053e\u0537\u0563\u053d\u0539\u0566\u0550\u0555\u055e\u0529\u056b\u055d\u0525\u055f\u0528\u054d\u052a\u0553\u052e", (byte) 98, 67);
                }
            }
        } catch (Throwable throwable) {
            // Any failure, including checked cipher exceptions, is rethrown unchanged through
            // rethrow. During class initialization this fails loading of the class.
            throw rethrow(throwable);
        }
    }

    /**
     * Returns a new array on each call, or null when there is no version, too few parts, or an
     * unparsable field. Callers must check for null and may modify the array freely.
     */
    @Nullable
    public static int[] loadState() {
        // artifactVersion is null only if the chosen version text was null. That case falls
        // through to return null.
        if (artifactVersion != null) {
            // A version equal to one specific decrypted string skips parsing and returns an array
            // filled from fixed constants.
            if (siteString3(zeroMask, seedLongA ^ keyLongB).equals(artifactVersion)) {
                int[] encodedInfo = new int[stateArraySize];
                encodedInfo[arrayIndexZero] = stateValueA;
                encodedInfo[stateIndexG] = stateZero;
                encodedInfo[stateIndexD] = zeroSlot;
                return encodedInfo;
            }
            // The version is split with a decrypted separator pattern, which String.split treats
            // as a regular expression.
            String[] parts = artifactVersion.split(siteString4(maskIntB, seedLongB));
            // Too few parts returns null with no log entry, unlike the unparsable case below.
            if (parts.length >= minPartCount) {
                Integer majorVersion = NumberParser.parseInt(parts[firstFieldIndex]);
                Integer minorVersion = NumberParser.parseInt(parts[secondFieldIndex]);
                Integer patchVersion = NumberParser.parseInt(parts[thirdFieldIndex]);
                // NumberParser.parseInt yields null for a field it cannot read. If any of the
                // three is null, nothing is returned except the null at the end.
                if (majorVersion != null && minorVersion != null && patchVersion != null) {
                    // The three parsed numbers go into slots chosen by the index fields.
                    // isLegacyVersion and isModernVersion read those slots back.
                    int[] encodedInfo = new int[resultArraySize];
                    encodedInfo[stateIndexF] = majorVersion;
                    encodedInfo[stateIndexE] = minorVersion;
                    encodedInfo[thirdPartIndex] = patchVersion;
                    return encodedInfo;
                } else {
                    // The log entry is a decrypted prefix followed by the raw version, and then
                    // the method returns null.
                    Logger3.error(siteString5(versionMagic, seedLongD ^ maskLongD) + artifactVersion);
                }
            }
        }
        return null;
    }

    /**
     * Always the allocator fixed during class initialization, either ByteBufAllocator.DEFAULT or
     * the one taken from the probe buffer.
     */
    public static ByteBufAllocator getAllocator() {
        return bufferAllocator;
    }

    // Bootstrap for the string call sites; binds them to the decrypting method a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The target is found with the caller's lookup by a name built from bytes and a descriptor
        // decoded from text. It must resolve to a static method of this class.
        try {
            MethodHandle handle = lookup.findStatic(BotGuard.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageBundleFour.unscramble("\u015b\u017d\u017f\u015f\u0183\u01a2\u019a\u01b0\u019c\u016b\u01a9\u019f\u01ad\u01a7\u0170\u0195\u01b7\u01b6\u01ae\u01b4\u01ae\u0183", (byte) 90, 66), BotGuard.class.getClassLoader()));
            // asType adapts the handle to the type the site requested. The mutable call site then
            // holds it, and siteString methods read its target on every call.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, which is the only use of name here.
            throw new RuntimeException(ProtocolStrings.unscramble("\u0196\u01a3\u01a2\u0165\u01a5\u01a1\u019c\u01a5\u01b0\u019f\u016c\u019f\u01ad\u01b4\u01aa\u01a4\u01b2\u01b8\u0174\u04e1\u04fe\u04f9\u0503\u0512\u04f3\u0503\u050b\u0505\u0189", (byte) 90, 66) + name + AlertText.unscramble("\u016d", (byte) 90, 66) + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased, so any throwable, checked or not, leaves without being
     * declared. The RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Builds on first use the call site for slot 0, stores it, then invokes its target with the
     * index and key. siteString1 to siteString5 follow the same steps with slots 2 to 6.
     */
    private static String siteString0(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap is given a fresh lookup, a name and the (int, long) to String
                // type. CallSiteLinkage.site checks the returned site has exactly that type.
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType());
                // keep stores the site only if the slot is still empty, so concurrent first calls
                // all end up using the single stored value.
                linkage = CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError error) {
                // A linkage failure is also stored, so later calls rethrow the same error instead
                // of retrying the bootstrap.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the int and long arguments and the String cast to match the site
            // type exactly. Any mismatch throws WrongMethodTypeException.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Errors stored in the cell and exceptions thrown by the target propagate unchanged
            // through pass.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Caches in slot 1 the handle to bootstrap method c. All six string sites share it, so it is
     * looked up at most once per successful first store.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // The lookup type must match c's declared signature exactly, as built by
                // bootstrapType, or findStatic fails.
                MethodHandle handle = MethodHandles.lookup().findStatic(BotGuard.class, "c", bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup exception is converted to the matching LinkageError by
                // failure before it is cached.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the three-argument bootstrap signature of c: lookup, name and requested type,
     * returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Both the type each site requests and the type of every invokeExact call. A change here must
     * match a's parameter and return types.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = int.class;
        parameterTypes[1] = long.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Uses slot 2 of the cell array for its call site.
     */
    private static String siteString1(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType());
                linkage = CallSiteLinkage.keep(2, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses slot 3 of the cell array for its call site.
     */
    private static String siteString2(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType());
                linkage = CallSiteLinkage.keep(3, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses slot 4. The name it passes matches siteString0, but the slot and cached site are its
     * own.
     */
    private static String siteString3(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType());
                linkage = CallSiteLinkage.keep(4, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses slot 5 of the cell array for its call site.
     */
    private static String siteString4(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType());
                linkage = CallSiteLinkage.keep(5, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Uses slot 6, the last of the seven cells.
     */
    private static String siteString5(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType());
                linkage = CallSiteLinkage.keep(6, site, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * One cell holds either a resolved value or the LinkageError from trying to resolve it, never
     * retried. It emulates the one-time linking of a bootstrapped call site.
     */
    private static final class CallSiteLinkage {
        final LinkageError error;
        final Object value;
        /**
         * Seven slots: 0 and 2 to 6 for the string sites, and 1 for the bootstrap handle. A new
         * site needs a new index and a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
            // compareAndSet from null means the first stored cell wins. The follow-up get returns
            // that winner even when this caller's cell was discarded.
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return cells.get(idx);
        }

        /**
         * A cell holding an error throws the same error object on every call, so a failed link
         * fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args are passed to the bootstrap in order, so args[2] must be the MethodType the caller
         * wants the site to have.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                // A bootstrap result that is not a CallSite is rejected. Since ClassCastException
                // is not an Error, it reaches the caller wrapped in BootstrapMethodError.
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly, not merely be convertible
                // to it.
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Like site, but for a bootstrap that produces a value rather than a call site. The
         * bootstrap must take a Lookup as its first of at least two parameters.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in args[2] is invoked with the bootstrap's
                // result, which checks that the value can be cast to that class.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is, keeping the original error
            // type.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the default. The checks below replace it for access,
            // missing-method and missing-field failures.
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
            // The cause is the exception's own cause if present, otherwise the exception itself,
            // so the reflective detail is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrow in the outer class. It never returns, and callers
         * write throw pass(x) to end the statement.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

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

import lombok.Generated;

import org.bukkit.Bukkit;

public class PluginSettings {

    public static final PluginSettings V1_21_7;
    public static final PluginSettings V1_20_6;
    public static final PluginSettings V1_20_2;
    public static final PluginSettings V1_20;
    public static final PluginSettings V1_19_4;
    public static final PluginSettings V1_19_3;
    public static final PluginSettings V1_19;
    public static final PluginSettings V1_18;
    public static final PluginSettings V1_17;
    public static final PluginSettings V1_16;
    public static final PluginSettings V1_15;
    public static final PluginSettings V1_14;
    public static final PluginSettings V1_13;
    public static final PluginSettings V1_12;
    public static final PluginSettings V1_11;
    public static final PluginSettings V1_10;
    public static final PluginSettings V1_9;
    public static final PluginSettings V1_8;
    private static final PluginSettings CURRENT;
    private final int major;
    private final int minor;
    private final int patch;

    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long stringKeySeed;

    private static int atLeastIfNotLess = Integer.reverse(Integer.MIN_VALUE);
    private static int atLeastIfLess = Integer.reverse(0);
    private static int atMostIfNotGreater;
    private static int atMostIfGreater;

    private static int gtMajorHigher;
    private static int gtMajorLower;
    private static int gtMinorHigher;
    private static int gtMinorLower;
    private static int gtPatchHigher;
    private static int gtPatchOther;

    private static int ltMajorLower;
    private static int ltMajorHigher;
    private static int ltMinorLower;
    private static int ltMinorHigher;
    private static int ltPatchLower;
    private static int ltPatchOther;

    private static int headIndex;
    private static long headKey;
    private static long headKeyMask;
    private static int afterMajorIndex;
    private static long afterMajorKey;
    private static int afterMinorIndex;
    private static long afterMinorKey;
    private static int tailIndex;
    private static long tailKey;

    private static int sameResult;
    private static int otherTypeResult;
    private static int cannotEqualResult;
    private static int majorDiffResult;
    private static int minorDiffResult;
    private static int patchDiffResult;
    private static int equalResult;

    private static int hashSeed;
    private static int hashStart;
    private static int majorMultiplier;
    private static int minorMultiplier;
    private static int patchMultiplier;

    private static int decodedCount;
    private static int encodedCount;

    private static int v1_21_7Major;
    private static int v1_21_7Minor;
    private static int v1_21_7Patch;
    private static int v1_20_6Major;
    private static int v1_20_6Minor;
    private static int v1_20_6Patch;
    private static int v1_20_2Major;
    private static int v1_20_2Minor;
    private static int v1_20_2Patch;
    private static int v1_20Major;
    private static int v1_20Minor;
    private static int v1_20Patch;
    private static int v1_19_4Major;
    private static int v1_19_4Minor;
    private static int v1_19_4Patch;
    private static int v1_19_3Major;
    private static int v1_19_3Minor;
    private static int v1_19_3Patch;
    private static int v1_19Major;
    private static int v1_19Minor;
    private static int v1_19Patch;
    private static int v1_18Major;
    private static int v1_18Minor;
    private static int v1_18Patch;
    private static int v1_17Major;
    private static int v1_17Minor;
    private static int v1_17Patch;
    private static int v1_16Major;
    private static int v1_16Minor;
    private static int v1_16Patch;
    private static int v1_15Major;
    private static int v1_15Minor;
    private static int v1_15Patch;
    private static int v1_14Major;
    private static int v1_14Minor;
    private static int v1_14Patch;
    private static int v1_13Major;
    private static int v1_13Minor;
    private static int v1_13Patch;
    private static int v1_12Major;
    private static int v1_12Minor;
    private static int v1_12Patch;
    private static int v1_11Major;
    private static int v1_11Minor;
    private static int v1_11Patch;
    private static int v1_10Major;
    private static int v1_10Minor;
    private static int v1_10Patch;
    private static int v1_9Major;
    private static int v1_9Minor;
    private static int v1_9Patch;
    private static int v1_8Major;
    private static int v1_8Minor;
    private static int v1_8Patch;

    private static int markerIndex;
    private static long markerKey;
    private static int notFound;
    private static int missingMarkerIndex;
    private static long missingMarkerKey;
    private static int endMarkerIndex;
    private static int endMarkerMask;
    private static long endMarkerKey;
    private static int endNotFound;
    private static int separatorIndex;
    private static long separatorKey;
    private static long separatorKeyMask;
    private static int minParts;
    private static int tooFewPartsIndex;
    private static long tooFewPartsKey;
    private static long tooFewPartsKeyMask;
    private static int partCountIndex;
    private static int partCountMask;
    private static long partCountKey;
    private static int majorPart;
    private static int minorPart;
    private static int partsWithPatch;
    private static int patchPart;
    private static int defaultPatch;
    private static int badNumberIndex;
    private static long badNumberKey;

    static {
        gtMajorHigher = Integer.reverse(Integer.MIN_VALUE);
        gtMajorLower = Integer.reverse(0);
        gtMinorHigher = (8388608 >>> 183 | 8388608 << -183) & ~0;
        gtMinorLower = (0 >>> 128 | 0 << -128) & ~0;
        gtPatchHigher = Integer.reverse(Integer.MIN_VALUE);
        gtPatchOther = Integer.reverse(0);
        atMostIfNotGreater = (Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << -95) & ~0;
        atMostIfGreater = Integer.reverse(0);
        ltMajorLower = Integer.reverse(Integer.MIN_VALUE);
        ltMajorHigher = (0 >>> 247 | 0 << ~247 + 1) & ~0;
        ltMinorLower = Integer.reverse(Integer.MIN_VALUE);
        ltMinorHigher = (0 >>> 220 | 0 << -220) & ~0;
        ltPatchLower = (536870912 >>> 157 | 536870912 << -157) & ~0;
        ltPatchOther = Integer.reverse(0);
        headIndex = Integer.reverse(0);
        headKey = Long.reverse(-6366227423003765103L);
        headKeyMask = Long.reverse(-5764607523034234880L);
        afterMajorIndex = Integer.reverse(Integer.MIN_VALUE);
        afterMajorKey = Long.reverse(1704223109244163729L);
        afterMinorIndex = Integer.reverse(1073741824);
        afterMinorKey = Long.reverse(1704223109244163729L);
        tailIndex = Integer.reverse(-1073741824);
        tailKey = Long.reverse(1704223109244163729L);
        sameResult = Integer.reverse(Integer.MIN_VALUE);
        otherTypeResult = Integer.reverse(0);
        cannotEqualResult = Integer.reverse(0);
        majorDiffResult = Integer.reverse(0);
        minorDiffResult = (0 >>> 122 | 0 << ~122 + 1) & ~0;
        patchDiffResult = Integer.reverse(0);
        equalResult = Integer.reverse(Integer.MIN_VALUE);
        hashSeed = 7552 >>> 71 | 7552 << ~71 + 1;
        hashStart = Integer.reverse(Integer.MIN_VALUE);
        majorMultiplier = 60416 >>> 170 | 60416 << ~170 + 1;
        minorMultiplier = 1610612743 >>> 29 | 1610612743 << ~29 + 1;
        patchMultiplier = Integer.reverse(-603979776);
        decodedCount = (2883584 >>> 178 | 2883584 << ~178 + 1) & ~0;
        encodedCount = Integer.reverse(-805306368);
        v1_21_7Major = Integer.reverse(Integer.MIN_VALUE);
        v1_21_7Minor = Integer.reverse(-1476395008);
        v1_21_7Patch = Integer.reverse(-536870912);
        v1_20_6Major = Integer.reverse(Integer.MIN_VALUE);
        v1_20_6Minor = Integer.reverse(671088640);
        v1_20_6Patch = Integer.reverse(1610612736);
        v1_20_2Major = 16777216 >>> 184 | 16777216 << ~184 + 1;
        v1_20_2Minor = 5120 >>> 232 | 5120 << -232;
        v1_20_2Patch = 16777216 >>> 151 | 16777216 << ~151 + 1;
        v1_20Major = Integer.reverse(Integer.MIN_VALUE);
        v1_20Minor = Integer.reverse(671088640);
        v1_20Patch = (0 >>> 192 | 0 << ~192 + 1) & ~0;
        v1_19_4Major = Integer.reverse(Integer.MIN_VALUE);
        v1_19_4Minor = Integer.reverse(-939524096);
        v1_19_4Patch = Integer.reverse(536870912);
        v1_19_3Major = 4 >>> 162 | 4 << ~162 + 1;
        v1_19_3Minor = (2490368 >>> 113 | 2490368 << ~113 + 1) & ~0;
        v1_19_3Patch = 100663296 >>> 121 | 100663296 << -121;
        v1_19Major = 33554432 >>> 249 | 33554432 << ~249 + 1;
        v1_19Minor = Integer.reverse(-939524096);
        v1_19Patch = Integer.reverse(0);
        v1_18Major = Integer.reverse(Integer.MIN_VALUE);
        v1_18Minor = Integer.reverse(1207959552);
        v1_18Patch = Integer.reverse(0);
        v1_17Major = Integer.reverse(Integer.MIN_VALUE);
        v1_17Minor = Integer.reverse(-2013265920);
        v1_17Patch = 0 >>> 88 | 0 << -88;
        v1_16Major = (128 >>> 167 | 128 << ~167 + 1) & ~0;
        v1_16Minor = Integer.reverse(134217728);
        v1_16Patch = (0 >>> 57 | 0 << ~57 + 1) & ~0;
        v1_15Major = (268435456 >>> 28 | 268435456 << ~28 + 1) & ~0;
        v1_15Minor = (15360 >>> 42 | 15360 << ~42 + 1) & ~0;
        v1_15Patch = 0 >>> 214 | 0 << ~214 + 1;
        v1_14Major = (8 >>> 35 | 8 << -35) & ~0;
        v1_14Minor = Integer.reverse(1879048192);
        v1_14Patch = Integer.reverse(0);
        v1_13Major = Integer.reverse(Integer.MIN_VALUE);
        v1_13Minor = (-1610612735 >>> 125 | -1610612735 << -125) & ~0;
        v1_13Patch = 0 >>> 73 | 0 << -73;
        v1_12Major = 67108864 >>> 122 | 67108864 << ~122 + 1;
        v1_12Minor = Integer.reverse(805306368);
        v1_12Patch = Integer.reverse(0);
        v1_11Major = 262144 >>> 242 | 262144 << ~242 + 1;
        v1_11Minor = (704 >>> 102 | 704 << ~102 + 1) & ~0;
        v1_11Patch = Integer.reverse(0);
        v1_10Major = (131072 >>> 241 | 131072 << ~241 + 1) & ~0;
        v1_10Minor = Integer.reverse(1342177280);
        v1_10Patch = 0 >>> 86 | 0 << ~86 + 1;
        v1_9Major = 32768 >>> 175 | 32768 << -175;
        v1_9Minor = 603979776 >>> 218 | 603979776 << ~218 + 1;
        v1_9Patch = (0 >>> 242 | 0 << -242) & ~0;
        v1_8Major = Integer.reverse(Integer.MIN_VALUE);
        v1_8Minor = Integer.reverse(268435456);
        v1_8Patch = Integer.reverse(0);
        markerIndex = Integer.reverse(536870912);
        markerKey = Long.reverse(1704223109244163729L);
        notFound = Integer.reverse(-1);
        missingMarkerIndex = Integer.reverse(-1610612736);
        missingMarkerKey = Long.reverse(1704223109244163729L);
        endMarkerIndex = 24576 >>> 44 | 24576 << -44;
        endMarkerMask = Integer.reverse(-1);
        endMarkerKey = Long.reverse(1704223109244163729L);
        endNotFound = -1 >>> 64 | -1 << ~64 + 1;
        separatorIndex = Integer.reverse(-536870912);
        separatorKey = Long.reverse(-6366227423003765103L);
        separatorKeyMask = Long.reverse(-5764607523034234880L);
        minParts = (32768 >>> 14 | 32768 << -14) & ~0;
        tooFewPartsIndex = (16 >>> 225 | 16 << ~225 + 1) & ~0;
        tooFewPartsKey = Long.reverse(-6366227423003765103L);
        tooFewPartsKeyMask = Long.reverse(-5764607523034234880L);
        partCountIndex = Integer.reverse(-1879048192);
        partCountMask = -1 >>> 182 | -1 << -182;
        partCountKey = Long.reverse(1704223109244163729L);
        majorPart = 0 >>> 128 | 0 << ~128 + 1;
        minorPart = (1073741824 >>> 254 | 1073741824 << -254) & ~0;
        partsWithPatch = Integer.reverse(-1073741824);
        patchPart = (33554432 >>> 184 | 33554432 << -184) & ~0;
        defaultPatch = Integer.reverse(0);
        badNumberIndex = Integer.reverse(1342177280);
        badNumberKey = Long.reverse(1704223109244163729L);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initStrings();
        V1_21_7 = of(v1_21_7Major, v1_21_7Minor, v1_21_7Patch);
        V1_20_6 = of(v1_20_6Major, v1_20_6Minor, v1_20_6Patch);
        V1_20_2 = of(v1_20_2Major, v1_20_2Minor, v1_20_2Patch);
        V1_20 = of(v1_20Major, v1_20Minor, v1_20Patch);
        V1_19_4 = of(v1_19_4Major, v1_19_4Minor, v1_19_4Patch);
        V1_19_3 = of(v1_19_3Major, v1_19_3Minor, v1_19_3Patch);
        V1_19 = of(v1_19Major, v1_19Minor, v1_19Patch);
        V1_18 = of(v1_18Major, v1_18Minor, v1_18Patch);
        V1_17 = of(v1_17Major, v1_17Minor, v1_17Patch);
        V1_16 = of(v1_16Major, v1_16Minor, v1_16Patch);
        V1_15 = of(v1_15Major, v1_15Minor, v1_15Patch);
        V1_14 = of(v1_14Major, v1_14Minor, v1_14Patch);
        V1_13 = of(v1_13Major, v1_13Minor, v1_13Patch);
        V1_12 = of(v1_12Major, v1_12Minor, v1_12Patch);
        V1_11 = of(v1_11Major, v1_11Minor, v1_11Patch);
        V1_10 = of(v1_10Major, v1_10Minor, v1_10Patch);
        V1_9 = of(v1_9Major, v1_9Minor, v1_9Patch);
        V1_8 = of(v1_8Major, v1_8Minor, v1_8Patch);
        String fullVersion = Bukkit.getVersion();
        String marker = linkedString0(markerIndex, markerKey);
        int startIndex = fullVersion.indexOf(marker);
        if (startIndex == notFound) {
            throw new IllegalArgumentException(
                    linkedString1(missingMarkerIndex, missingMarkerKey) + fullVersion
            );
        }

        String actualVersion = fullVersion.substring(startIndex);
        int endIndex = actualVersion.indexOf(
                linkedString2(endMarkerIndex & endMarkerMask, endMarkerKey)
        );
        if (endIndex != endNotFound) {
            actualVersion = actualVersion.substring(
                    marker.length(),
                    endIndex
            );
        }

        String[] split = actualVersion.split(
                linkedString3(separatorIndex, separatorKey ^ separatorKeyMask)
        );
        if (split.length < minParts) {
            throw new IllegalArgumentException(
                    linkedString4(tooFewPartsIndex, tooFewPartsKey ^ tooFewPartsKeyMask) +
                            fullVersion +
                            linkedString5(partCountIndex & partCountMask, partCountKey) +
                            split.length
            );
        }

        int major;
        int minor;
        int patch;
        try {
            major = Integer.parseInt(split[majorPart]);
            minor = Integer.parseInt(split[minorPart]);
            patch = split.length >= partsWithPatch ? Integer.parseInt(split[patchPart]) : defaultPatch;
        } catch (NumberFormatException e) {
            throw new RuntimeException(
                    linkedString6(badNumberIndex, badNumberKey) + fullVersion
            );
        }
        CURRENT = new PluginSettings(major, minor, patch);
    }

    @Override
    @Generated
    public String toString() {
        return linkedString7(headIndex, headKey ^ headKeyMask) +
                major() +
                linkedString8(afterMajorIndex, afterMajorKey) +
                minor() +
                linkedString9(afterMinorIndex, afterMinorKey) +
                patch() +
                linkedString10(tailIndex, tailKey);
    }

    @Generated
    private PluginSettings(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public boolean isAtMost(PluginSettings other) {
        if (!isGreaterThan(other)) {
            return (atMostIfNotGreater & 1) != 0;
        } else return (atMostIfGreater & 1) != 0;
    }

    public boolean isAtLeast(PluginSettings other) {
        if (!isLessThan(other)) {
            return (atLeastIfNotLess & 1) != 0;
        } else return (atLeastIfLess & 1) != 0;
    }

    public boolean isLessThan(PluginSettings other) {
        if (major < other.major) {
            return ltMajorLower != 0;
        }
        if (major > other.major) {
            return ltMajorHigher != 0;
        }
        if (minor < other.minor) {
            return ltMinorLower != 0;
        }
        if (minor > other.minor) {
            return ltMinorHigher != 0;
        }
        return patch < other.patch ? (ltPatchLower & 1) != 0 : (ltPatchOther & 1) != 0;
    }

    public boolean isGreaterThan(PluginSettings other) {
        if (major > other.major) {
            return gtMajorHigher != 0;
        }
        if (major < other.major) {
            return gtMajorLower != 0;
        }
        if (minor > other.minor) {
            return gtMinorHigher != 0;
        }
        if (minor < other.minor) {
            return gtMinorLower != 0;
        }
        return patch > other.patch ? (gtPatchHigher & 1) != 0 : (gtPatchOther & 1) != 0;
    }

    private static void initStrings() {
        try {
            stringKeySeed = -8545227148783688219L;
            long keyMaterial = stringKeySeed ^ 0xf69196edfb98b93aL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (35 + 33), (byte) (34 + 35),
                    (byte) (70 + 13), (byte) (5 + 42), (byte) (61 + 6), (byte) (27 + 39), 67, (byte) (13 + 34),
                    (byte) (74 + 6), (byte) (54 + 21), (byte) (11 + 56), (byte) (40 + 43), (byte) (2 + 51),
                    (byte) (79 + 1), (byte) (77 + 20), (byte) (50 + 50), (byte) (58 + 42), (byte) (8 + 97),
                    (byte) (102 + 8), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (28 + 41), 83},
                    StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyMaterial >>> 56);
            for (int shift = 1; shift < 8; shift += 1) {
                keyBytes[shift] = (byte) (keyMaterial << shift * 8 >>> 56);
            }
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8])
            );

            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0: {
                        encodedStrings[0] = TextMasker.unmask("\u0147\u0176\u018b\u018b\u016d\u016b\u015e\u018b\u0148\u018d\u0168\u0149\u017c\u014c\u0182\u0190\u016b\u0181\u016e\u019b\u016b\u015a\u018d\u016e\u015d\u01a0\u015a\u0171\u0192\u0164\u0173\u0199\u0164\u0171\u017c\u01aa\u0196\u017a\u0198\u016f\u01aa\u017d\u0169\u0177",
                                (byte) 72, 65);
                        encodedStrings[1] = TextFolder.unscramble("\u04db\u04de\u04dd\u04c4\u04c3\u04c4\u04e3\u04c7\u04da\u0500\u04c6\u04dd\u04ce\u04ec\u04e1\u04d2\u04d3\u04df\u0501\u04e4\u04d9\u0519\u04e0\u04e1",
                                (byte) 72, 67);
                        encodedStrings[2] = TextWrapper.unwrap("\u0557\u054c\u0531\u0548\u055a\u053b\u055e\u056e\u0537\u0585\u0540\u0557\u0558\u058b\u0587\u0575\u0562\u0582\u054f\u0547\u056f\u056a\u0557\u0558",
                                (byte) 72, 69);
                        encodedStrings[3] = TextPacker.unshift("\u0181\u0179\u015b\u0185\u0143\u0158\u0180\u015c\u014a\u0185\u018c\u0157",
                                (byte) 72, 66);
                        encodedStrings[4] = CharCipher.unfold("\u0501\u04c3\u04f5\u04db\u04d6\u0506\u04e0\u04c4\u04f7\u04cc\u04e4\u04d5",
                                (byte) 72, 68);
                        encodedStrings[5] = CharScrambler.unfold("\u04e7\u04c7\u04e2\u0508\u04e8\u04ea\u0509\u04da\u04ce\u04ce\u04f8\u050c\u04e4\u04de\u04e4\u0516\u050d\u04df\u0507\u050a\u04e9\u0517\u0519\u050d\u04eb\u050e\u0519\u0510\u04f7\u04e3\u04ec\u0516\u04f1\u04f0\u0518\u04db\u050a\u04e3\u0519\u0508\u051c\u04ff\u052a\u04f5",
                                (byte) 72, 68);
                        encodedStrings[6] = TextScrambler.unscramble("\u04ff\u04f7\u04d9\u0503\u04c1\u04d6\u04fe\u04da\u04c8\u0503\u050a\u04d5",
                                (byte) 72, 67);
                        encodedStrings[7] = CharShifter.unfold("\u0504\u04b9\u04c8\u04e5\u04dd\u0508\u04f7\u04e2\u04e9\u04f9\u04e8\u04d5",
                                (byte) 72, 68);
                        encodedStrings[8] = CharCipher.unfold("\u04e7\u04c7\u04e2\u0508\u04e8\u04ea\u0509\u04da\u04ce\u04ce\u04f8\u050c\u04e4\u04de\u04e4\u0516\u050d\u04df\u0507\u050a\u04e9\u0517\u0519\u050d\u04eb\u050e\u0519\u0510\u04f7\u04e3\u04ec\u0516\u04f1\u04f0\u0518\u04db\u050a\u04e3\u0519\u0508\u051c\u04ff\u052a\u04f5",
                                (byte) 72, 68);
                        encodedStrings[9] = CharMasker.unmask("\u015f\u0182\u0142\u018c\u0182\u015d\u0156\u0160\u015c\u0168\u016a\u0157",
                                (byte) 72, 65);
                        encodedStrings[10] = CharFolder.unscramble("\u0502\u04f3\u04c6\u04c1\u04f9\u04ca\u04f7\u04e2\u0506\u04e1\u04d8\u04dc\u04e4\u0504\u050b\u04dd\u04e7\u04cd\u04f1\u050a\u04d8\u04fc\u04da\u04e9\u04ea\u04f9\u0516\u0522\u04fc\u04fd\u0502\u051b\u0513\u0518\u0505\u04f2\u0514\u051d\u04ea\u04f5\u04fc\u04ee\u04ef\u052c\u04f2\u04fb\u04f4\u050a\u04ff\u0517\u050d\u0531\u04f9\u04ed\u053b\u053a\u053c\u04f1\u051f\u052f\u0537\u0541\u052e\u0513\u053b\u0518\u053d\u0506\u0546\u0502\u0507\u050c\u0538\u050f\u053e\u0532\u054d\u050c\u0525\u0520\u0528\u050e\u0541\u055a\u0538\u0549\u0520\u0521",
                                (byte) 72, 67);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = CharWrapper.unfold("\u04c5\u04f4\u0509\u0509\u04eb\u04e9\u04dc\u0509\u04c6\u050b\u04e6\u04c7\u04fa\u04ca\u0500\u050e\u04e9\u04ff\u04ec\u0519\u04e9\u04d8\u050b\u04ec\u04db\u051e\u04d8\u04ef\u0510\u04e2\u04f1\u0517\u04ee\u04f2\u0519\u0501\u0521\u04fe\u050a\u04fa\u052b\u04ef\u0504\u04f5",
                                (byte) 72, 68);
                        encodedStrings[1] = CharMasker.unpack("\u0552\u0555\u0554\u053b\u053a\u053b\u055a\u053e\u0551\u0577\u0539\u0542\u0589\u0548\u0562\u0589\u0585\u055b\u056b\u057b\u058a\u0583\u0593\u0593\u0571\u0580\u058f\u0554\u054f\u0563\u059a\u059b",
                                (byte) 72, 70);
                        encodedStrings[2] = TextShifter.unpack("\u0557\u054c\u0531\u0548\u055a\u053b\u055e\u056e\u0537\u0585\u0541\u0543\u0542\u055c\u057c\u057e\u0588\u054b\u057a\u055b\u0562\u056a\u0557\u0558",
                                (byte) 72, 70);
                        encodedStrings[3] = CharPacker.unfold("\u04bf\u0504\u04c5\u04f8\u04f5\u04db\u04c2\u04fe\u04e9\u04e3\u050e\u04d5",
                                (byte) 72, 68);
                        encodedStrings[4] = CharCipher.unwrap("\u0554\u0549\u057d\u0537\u054f\u0552\u056c\u054c\u057a\u0555\u0575\u054c",
                                (byte) 72, 69);
                        encodedStrings[5] = TextPacker.unshift("\u0169\u0149\u0164\u018a\u016a\u016c\u018b\u015c\u0150\u0150\u017a\u018e\u0166\u0160\u0166\u0198\u018f\u0161\u0189\u018c\u016b\u0199\u019b\u018f\u016d\u0190\u019b\u0192\u0179\u0165\u016e\u0198\u019f\u0191\u0193\u0163\u0184\u015f\u01a2\u0185\u018c\u0192\u018b\u0183\u01a3\u018d\u01b4\u0198\u01ad\u0174\u01b1\u019b\u018f\u0195\u0182\u0183",
                                (byte) 72, 66);
                        encodedStrings[6] = TextScrambler.unscramble("\u04ef\u04f6\u04f3\u04f4\u04c2\u04e6\u04fb\u04e1\u0509\u050f\u04e4\u04d5",
                                (byte) 72, 67);
                        encodedStrings[7] = GlyphCipher.unshift("\u0146\u0151\u0161\u0180\u0179\u015a\u0162\u0187\u0185\u0151\u0149\u0157",
                                (byte) 72, 66);
                        encodedStrings[8] = TextScrambler.unwrap("\u055e\u053e\u0559\u057f\u055f\u0561\u0580\u0551\u0545\u0545\u056f\u0583\u055b\u0555\u055b\u058d\u0584\u0556\u057e\u0581\u0560\u058e\u0590\u0584\u0562\u0585\u0590\u0587\u056e\u055a\u0563\u058d\u054f\u057a\u0572\u057d\u0589\u056e\u055e\u0585\u058f\u0593\u0588\u0587\u0574\u05a5\u057d\u0585\u05ab\u05a0\u0580\u05a4\u0586\u05b0\u0577\u0578",
                                (byte) 72, 69);
                        encodedStrings[9] = GlyphScrambler.unshift("\u0146\u0148\u0180\u0142\u016c\u0160\u015a\u0165\u018f\u0167\u018c\u0157",
                                (byte) 72, 66);
                        encodedStrings[10] = CharShifter.unmask("\u0184\u0175\u0148\u0143\u017b\u014c\u0179\u0164\u0188\u0163\u015a\u015e\u0166\u0186\u018d\u015f\u0169\u014f\u0173\u018c\u015a\u017e\u015c\u016b\u016c\u017b\u0198\u01a4\u017e\u017f\u0184\u019d\u0195\u019a\u0187\u0174\u0196\u019f\u016c\u0177\u017e\u0170\u0171\u01ae\u0174\u017d\u0176\u018c\u0181\u0199\u018f\u01b3\u017b\u016f\u01bd\u01bc\u01be\u0173\u01a1\u01b1\u01b9\u01c3\u01b0\u0195\u01bd\u019a\u01bf\u0188\u01c8\u0184\u0189\u018e\u01ba\u0191\u01c1\u01ab\u01a9\u01cf\u0192\u018d\u01a0\u01cd\u01c5\u01b7\u0198\u01cb\u01a2\u01a3",
                                (byte) 72, 65);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = GlyphScrambler.unshift("\u0170\u0188\u0181\u0185\u0148\u0175\u0182\u0159\u0186\u018d\u0192\u0190\u0183\u0196\u0191\u0166\u0160\u018b\u0186\u0184\u0189\u0165\u0162\u0163",
                                (byte) 72, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = GlyphShifter.unwrap("\u0551\u0536\u0576\u053c\u0559\u0572\u053a\u057b\u0537\u0546\u055d\u055e\u0580\u0583\u0573\u0589\u0556\u0540\u057f\u0578\u054f\u055a\u0557\u0558",
                                (byte) 72, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // reflective handler
    private static Object c(MethodHandles.Lookup caller, String name, MethodType methodType) {
        try {
            return new MutableCallSite(
                    caller.findStatic(PluginSettings.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    TextScrambler.unshift("\u0145\u0167\u0169\u0149\u016d\u018c\u0184\u019a\u0186\u0155\u0193\u0189\u0197\u0191\u015a\u017f\u01a1\u01a0\u0198\u019e\u0198\u016d",
                                            (byte) 79, 66),
                                    PluginSettings.class.getClassLoader())
                    ).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(
                    TextCipher.unscramble("\u0505\u0512\u0511\u04d4\u0514\u0510\u050b\u0514\u051f\u050e\u04db\u050e\u051c\u0523\u0519\u0513\u0521\u0527\u04e3\u0869\u0870\u087c\u086a\u085f\u0863\u086c\u0883\u0866\u0870\u04f9",
                            (byte) 79, 67) + name + TextShifter.unmask("\u0157", (byte) 79, 65)
                            + methodType.toString(), e);
        }
    }

    public static PluginSettings current() {
        return CURRENT;
    }

    private static PluginSettings of(int major, int minor, int patch) {
        return new PluginSettings(major, minor, patch);
    }

    private static <T extends Throwable> RuntimeException rethrow(
            Throwable t
    ) throws T {
        throw (T) t;
    }

    private static String linkedString0(
            int key0,
            long key1
    ) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key0, key1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(PluginSettings.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] p0 = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p0);
    }

    private static MethodType stringSiteType() {
        Class<?>[] p1 = {int.class, long.class};
        return MethodType.methodType(String.class, p1);
    }

    private static String linkedString1(
            int key0,
            long key1
    ) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺃", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key0, key1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedString2(
            int key0,
            long key1
    ) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺆", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key0, key1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedString3(
            int key0,
            long key1
    ) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺉", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key0, key1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedString4(
            int key0,
            long key1
    ) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺌", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key0, key1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedString5(
            int key0,
            long key1
    ) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺏", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key0, key1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedString6(
            int key0,
            long key1
    ) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺒", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key0, key1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedString7(
            int key0,
            long key1
    ) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺀", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key0, key1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedString8(
            int key0,
            long key1
    ) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺃", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key0, key1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedString9(
            int key0,
            long key1
    ) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺆", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key0, key1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String linkedString10(
            int key0,
            long key1
    ) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "㺉", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key0, key1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    @Generated
    protected boolean canEqual(final Object other) {
        return other instanceof PluginSettings;
    }

    @Generated
    public int minor() {
        return this.minor;
    }

    @Generated
    public int major() {
        return this.major;
    }

    @Generated
    public int patch() {
        return this.patch;
    }

    @Override
    @Generated
    public boolean equals(final Object o) {
        if (o == this) return (sameResult != 0);
        if (!(o instanceof PluginSettings)) return (otherTypeResult != 0);
        final PluginSettings other = (PluginSettings) o;
        if (!other.canEqual((Object) this)) return (cannotEqualResult != 0);
        if (this.major() != other.major()) return (majorDiffResult != 0);
        if (this.minor() != other.minor()) return (minorDiffResult != 0);
        if (this.patch() != other.patch()) return (patchDiffResult != 0);
        return (equalResult != 0);
    }

    @Override
    @Generated
    public int hashCode() {
        int seed = hashSeed;
        return ((hashStart * majorMultiplier + this.major()) * minorMultiplier + this.minor()) * patchMultiplier + this.patch();
    }

    // looked up by name from c() as the target of the string call sites
    private static String a(int stringIndex, long p0) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyMat = p0 ^ 0xdL ^ 0xf69196edfb98b93aL;

        if (decodedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (35 + 33), (byte) (61 + 8), (byte) (58 + 25),
                        (byte) (45 + 2), (byte) (40 + 27), (byte) (3 + 63), (byte) (13 + 54), (byte) (41 + 6),
                        (byte) (60 + 20), 75, (byte) (3 + 64), (byte) (60 + 23), (byte) (8 + 45), (byte) (28 + 52),
                        (byte) (13 + 84), (byte) (10 + 90), (byte) (71 + 29), (byte) (42 + 63), (byte) (77 + 33), 103},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (61 + 7), 69, (byte) (44 + 39)},
                        StandardCharsets.UTF_8));
            } catch (Exception exception1) {
                throw new RuntimeException(
                        TextCipher.unmask("\u00f6\u0103\u0102\u00c5\u0105\u0101\u00fc\u0105\u0110\u00ff\u00cc\u00ff\u010d\u0114\u010a\u0104\u0112\u0118\u00d4\u045a\u0461\u046d\u045b\u0450\u0454\u045d\u0474\u0457\u0461",
                                (byte) 10, 65)
                );
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (keyMat >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                keyData[shift] = (byte) (keyMat << shift * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

            byte[] encrypted = Base64.getDecoder().decode(encodedStrings[stringIndex]);
            byte[] decrypted = cipher.doFinal(encrypted);
            decodedStrings[stringIndex] = new String(decrypted, StandardCharsets.UTF_8);
        }

        return decodedStrings[stringIndex];
    }

    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(12);

        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error bsmE) {
                throw bsmE;
            } catch (Throwable bsmT) {
                throw new BootstrapMethodError(bsmT);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error bsmE) {
                throw bsmE;
            } catch (Throwable bsmT) {
                throw new BootstrapMethodError(bsmT);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) return (LinkageError) cause.getCause();
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) error = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException) error = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException) error = new NoSuchFieldError(cause.getMessage());
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

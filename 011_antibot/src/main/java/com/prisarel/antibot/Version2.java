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

/**
 * Represents the server's Minecraft version with major, minor, and patch components,
 * parsed from {@link Bukkit#getVersion()}.
 * Provides methods for version comparison and checks against specific versions.
 */
public class Version2 {
    private static int olderIfMajorLess;
    private static long tooFewPartsKey;
    private static int atLeastIfOlder;
    private static int missingMarkerIndexMask;
    private static int v1_16Patch;
    private static int v1_16Minor;
    private static int patchPart;
    private static int atLeastIfNotOlder = (524288 >>> 179 | 524288 << -179) & ~0;
    private static int equalsIfPatchDiffers;
    private static int v1_20_2Patch;
    /**
     * Patch version component
     */
    private final int patch;
    private static int v1_12Major;
    private static int olderIfMinorLess;
    private static int v1_18Major;
    private static int minimumParts;
    private static int v1_11Minor;
    private static int v1_14Patch;
    private static String[] encryptedStrings;
    private static int v1_19_3Minor;
    public static final Version2 V1_8;
    private static int newerIfMajorGreater;
    private static long separatorMask;
    private static int olderIfPatchNotLess;
    private static int hashInitial;
    public static final Version2 V1_12;
    private static int markerIndex;
    public static final Version2 V1_16;
    /**
     * Minor version component
     */
    private final int minor;
    private static int v1_20_6Major;
    private static int v1_13Patch;
    public static final Version2 V1_9;
    private static int invalidNumberIndex;
    private static int v1_19Major;
    private static int atMostIfNotNewer;
    private static int partsCountIndex;
    private static int olderIfMajorGreater;
    private static int v1_20_2Minor;
    private static int v1_19Minor;
    private static int v1_19_4Patch;
    private static int v1_20_2Major;
    public static final Version2 V1_13;
    private static long partsCountMask;
    private static int atMostIfNewer;
    public static final Version2 V1_19_4;
    private static int v1_16Major;
    private static int tooFewPartsIndex;
    private static int newerIfPatchNotGreater;
    private static int newerIfMajorLess;
    private static int newerIfMinorGreater;
    private static int v1_13Major;
    private static int missingMarkerIndexBits;
    private static int v1_11Major;
    public static final Version2 V1_18;
    private static int v1_9Patch;
    public static final Version2 V1_15;
    private static int v1_20Patch;
    private static int encryptedStringCount;
    private static int v1_9Minor;
    public static final Version2 V1_14;
    private static int v1_20_6Minor;
    private static long tooFewPartsMask;
    private static int v1_19_4Minor;
    private static int equalsIfMinorDiffers;
    public static final Version2 V1_20_2;
    private static int v1_20Major;
    private static int v1_8Minor;
    private static int defaultPatch;
    private static int toStringPrefixIndex;
    private static int v1_19_3Major;
    private static int endNotFound;
    private static long invalidNumberKey;
    private static int v1_11Patch;
    private static int v1_10Major;
    private static int v1_19_4Major;
    private static int v1_18Patch;
    private static int equalsIfOtherType;
    public static final Version2 V1_11;
    private static int partsWithPatch;
    private static long toStringPrefixKey;
    private static long toStringPrefixMask;
    private static int v1_15Patch;
    private static int v1_17Minor;
    private static int v1_14Minor;
    private static int v1_15Minor;
    private static String[] decryptedStrings;
    public static final Version2 V1_19;
    private static long markerKey;
    private static int newerIfMinorLess;
    private static int minorPart;
    private static long partsCountKey;
    private static int v1_18Minor;
    private static long toStringMinorMask;
    private static int newerIfPatchGreater;
    private static int v1_10Patch;
    private static int v1_20Minor;
    private static int v1_8Major;
    private static int equalsIfAllMatch;
    private static int v1_19_3Patch;
    public static final Version2 V1_20;
    private static int endIndex;
    private static int hashPrimePatch;
    private static int olderIfPatchLess;
    private static int equalsIfCannotEqual;
    private static int majorPart;
    private static int hashScratch;
    private static int v1_17Patch;
    private static int v1_10Minor;
    private static int v1_14Major;
    private static int v1_12Minor;
    private static int decryptedStringCount;
    private static int markerNotFound;
    private static long endMask;
    private static int v1_17Major;
    private static long keySeed;
    private static long toStringSuffixMask;
    private static int v1_9Major;
    private static int v1_12Patch;
    public static final Version2 V1_20_6;
    public static final Version2 V1_10;
    /**
     * Major version component
     */
    private final int major;
    private static int v1_15Major;
    private static long toStringPatchKey;
    private static int hashPrimeMajor;
    private static int hashPrimeMinor;
    private static long toStringPatchMask;
    private static int toStringMinorIndex;
    private static int equalsIfSame;
    public static final Version2 V1_19_3;
    private static int toStringPatchIndex;
    private static int olderIfMinorGreater;
    private static long toStringMinorKey;
    private static final Version2 current;
    private static int v1_8Patch;
    private static long endKey;
    private static long missingMarkerKey;
    private static int v1_19Patch;
    private static int separatorIndex;
    private static int v1_13Minor;
    private static long markerMask;
    private static int v1_20_6Patch;
    private static int toStringSuffixIndex;
    private static long separatorKey;
    private static long toStringSuffixKey;
    private static int equalsIfMajorDiffers;
    public static final Version2 V1_17;

    static {
        // Each expression folds to a plain number through bit rotations and reversals
        atLeastIfOlder = 0 >>> 133 | 0 << ~133 + 1;
        newerIfMajorGreater = Integer.reverse(Integer.MIN_VALUE);
        newerIfMajorLess = (0 >>> 208 | 0 << -208) & ~0;
        newerIfMinorGreater = Integer.reverse(Integer.MIN_VALUE);
        newerIfMinorLess = Integer.reverse(0);
        newerIfPatchGreater = (131072 >>> 177 | 131072 << -177) & ~0;
        newerIfPatchNotGreater = Integer.reverse(0);
        atMostIfNotNewer = 512 >>> 105 | 512 << ~105 + 1;
        atMostIfNewer = (0 >>> 62 | 0 << -62) & ~0;
        olderIfMajorLess = Integer.reverse(Integer.MIN_VALUE);
        olderIfMajorGreater = Integer.reverse(0);
        olderIfMinorLess = (512 >>> 73 | 512 << ~73 + 1) & ~0;
        olderIfMinorGreater = Integer.reverse(0);
        olderIfPatchLess = Integer.reverse(Integer.MIN_VALUE);
        olderIfPatchNotLess = 0 >>> 204 | 0 << -204;
        toStringPrefixIndex = Integer.reverse(0);
        toStringPrefixKey = Long.reverse(6005473939643418317L);
        toStringPrefixMask = Long.reverse(-720575940379279360L);
        toStringMinorIndex = Integer.reverse(Integer.MIN_VALUE);
        toStringMinorKey = Long.reverse(6005473939643418317L);
        toStringMinorMask = Long.reverse(-720575940379279360L);
        toStringPatchIndex = (2097152 >>> 20 | 2097152 << -20) & ~0;
        toStringPatchKey = Long.reverse(6005473939643418317L);
        toStringPatchMask = Long.reverse(-720575940379279360L);
        toStringSuffixIndex = 768 >>> 232 | 768 << -232;
        toStringSuffixKey = Long.reverse(6005473939643418317L);
        toStringSuffixMask = Long.reverse(-720575940379279360L);
        equalsIfSame = Integer.reverse(Integer.MIN_VALUE);
        equalsIfOtherType = Integer.reverse(0);
        equalsIfCannotEqual = (0 >>> 203 | 0 << ~203 + 1) & ~0;
        equalsIfMajorDiffers = 0 >>> 9 | 0 << -9;
        equalsIfMinorDiffers = (0 >>> 165 | 0 << -165) & ~0;
        equalsIfPatchDiffers = (0 >>> 29 | 0 << ~29 + 1) & ~0;
        equalsIfAllMatch = Integer.reverse(Integer.MIN_VALUE);
        hashScratch = (7733248 >>> 209 | 7733248 << ~209 + 1) & ~0;
        hashInitial = 64 >>> 102 | 64 << ~102 + 1;
        hashPrimeMajor = 989855744 >>> 120 | 989855744 << -120;
        hashPrimeMinor = Integer.reverse(-603979776);
        hashPrimePatch = (1933312 >>> 79 | 1933312 << ~79 + 1) & ~0;
        decryptedStringCount = Integer.reverse(-805306368);
        encryptedStringCount = Integer.reverse(-805306368);
        v1_20_6Major = 268435456 >>> 92 | 268435456 << ~92 + 1;
        v1_20_6Minor = 20 >>> 192 | 20 << ~192 + 1;
        v1_20_6Patch = 1572864 >>> 242 | 1572864 << ~242 + 1;
        v1_20_2Major = 2097152 >>> 213 | 2097152 << -213;
        v1_20_2Minor = Integer.reverse(671088640);
        v1_20_2Patch = (1024 >>> 105 | 1024 << -105) & ~0;
        v1_20Major = Integer.reverse(Integer.MIN_VALUE);
        v1_20Minor = 2560 >>> 39 | 2560 << -39;
        v1_20Patch = (0 >>> 248 | 0 << -248) & ~0;
        v1_19_4Major = Integer.reverse(Integer.MIN_VALUE);
        v1_19_4Minor = 4980736 >>> 146 | 4980736 << -146;
        v1_19_4Patch = Integer.reverse(536870912);
        v1_19_3Major = Integer.reverse(Integer.MIN_VALUE);
        v1_19_3Minor = (2490368 >>> 241 | 2490368 << -241) & ~0;
        v1_19_3Patch = 1536 >>> 105 | 1536 << ~105 + 1;
        v1_19Major = Integer.reverse(Integer.MIN_VALUE);
        v1_19Minor = (77824 >>> 12 | 77824 << -12) & ~0;
        v1_19Patch = 0 >>> 149 | 0 << -149;
        v1_18Major = Integer.reverse(Integer.MIN_VALUE);
        v1_18Minor = (-2147483644 >>> 30 | -2147483644 << -30) & ~0;
        v1_18Patch = 0 >>> 248 | 0 << ~248 + 1;
        v1_17Major = 2 >>> 161 | 2 << -161;
        v1_17Minor = 536870914 >>> 93 | 536870914 << -93;
        v1_17Patch = 0 >>> 210 | 0 << ~210 + 1;
        v1_16Major = 65536 >>> 112 | 65536 << -112;
        v1_16Minor = Integer.reverse(134217728);
        v1_16Patch = (0 >>> 190 | 0 << -190) & ~0;
        v1_15Major = (1048576 >>> 84 | 1048576 << -84) & ~0;
        v1_15Minor = (491520 >>> 47 | 491520 << ~47 + 1) & ~0;
        v1_15Patch = (0 >>> 45 | 0 << ~45 + 1) & ~0;
        v1_14Major = 128 >>> 71 | 128 << ~71 + 1;
        v1_14Minor = Integer.reverse(1879048192);
        v1_14Patch = (0 >>> 179 | 0 << ~179 + 1) & ~0;
        v1_13Major = Integer.reverse(Integer.MIN_VALUE);
        v1_13Minor = Integer.reverse(-1342177280);
        v1_13Patch = (0 >>> 144 | 0 << -144) & ~0;
        v1_12Major = Integer.reverse(Integer.MIN_VALUE);
        v1_12Minor = 201326592 >>> 184 | 201326592 << -184;
        v1_12Patch = Integer.reverse(0);
        v1_11Major = (Integer.MIN_VALUE >>> 95 | Integer.MIN_VALUE << -95) & ~0;
        v1_11Minor = Integer.reverse(-805306368);
        v1_11Patch = Integer.reverse(0);
        v1_10Major = Integer.reverse(Integer.MIN_VALUE);
        v1_10Minor = Integer.reverse(1342177280);
        v1_10Patch = Integer.reverse(0);
        v1_9Major = 512 >>> 201 | 512 << -201;
        v1_9Minor = 36 >>> 130 | 36 << ~130 + 1;
        v1_9Patch = (0 >>> 82 | 0 << ~82 + 1) & ~0;
        v1_8Major = Integer.reverse(Integer.MIN_VALUE);
        v1_8Minor = 33554432 >>> 54 | 33554432 << ~54 + 1;
        v1_8Patch = 0 >>> 42 | 0 << ~42 + 1;
        markerIndex = (1073741824 >>> 252 | 1073741824 << ~252 + 1) & ~0;
        markerKey = Long.reverse(6005473939643418317L);
        markerMask = Long.reverse(-720575940379279360L);
        markerNotFound = (-1 >>> 107 | -1 << ~107 + 1) & ~0;
        missingMarkerIndexBits = Integer.reverse(-1610612736);
        missingMarkerIndexMask = (-1 >>> 28 | -1 << ~28 + 1) & ~0;
        missingMarkerKey = Long.reverse(-6532547422956042547L);
        endIndex = 196608 >>> 47 | 196608 << ~47 + 1;
        endKey = Long.reverse(6005473939643418317L);
        endMask = Long.reverse(-720575940379279360L);
        endNotFound = Integer.reverse(-1);
        separatorIndex = Integer.reverse(-536870912);
        separatorKey = Long.reverse(6005473939643418317L);
        separatorMask = Long.reverse(-720575940379279360L);
        minimumParts = 8192 >>> 44 | 8192 << ~44 + 1;
        tooFewPartsIndex = 67108864 >>> 215 | 67108864 << -215;
        tooFewPartsKey = Long.reverse(6005473939643418317L);
        tooFewPartsMask = Long.reverse(-720575940379279360L);
        partsCountIndex = Integer.reverse(-1879048192);
        partsCountKey = Long.reverse(6005473939643418317L);
        partsCountMask = Long.reverse(-720575940379279360L);
        majorPart = 0 >>> 111 | 0 << ~111 + 1;
        minorPart = Integer.reverse(Integer.MIN_VALUE);
        partsWithPatch = 12288 >>> 76 | 12288 << -76;
        patchPart = Integer.reverse(1073741824);
        defaultPatch = (0 >>> 211 | 0 << -211) & ~0;
        invalidNumberIndex = (327680 >>> 175 | 327680 << -175) & ~0;
        invalidNumberKey = Long.reverse(-6532547422956042547L);
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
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
        String versionStr = Bukkit.getVersion();
        String contextMarker = markerString(markerIndex, markerKey ^ markerMask);
        int startIdx = versionStr.indexOf(contextMarker);
        if (startIdx == markerNotFound) {
            throw new IllegalArgumentException(
                    missingMarkerMessage(missingMarkerIndexBits & missingMarkerIndexMask, missingMarkerKey) + versionStr);
        }
        String versionPart = versionStr.substring(startIdx);
        int endQIdx = versionPart.indexOf(endString(endIndex, endKey ^ endMask));
        if (endQIdx != endNotFound) {
            versionPart = versionPart.substring(contextMarker.length(), endQIdx);
        }
        String[] parts = versionPart.split(separatorString(separatorIndex, separatorKey ^ separatorMask));
        if (parts.length < minimumParts) {
            throw new IllegalArgumentException(
                    tooFewPartsMessage(tooFewPartsIndex, tooFewPartsKey ^ tooFewPartsMask) + versionStr
                            + partsCountMessage(partsCountIndex, partsCountKey ^ partsCountMask) + parts.length);
        }
        int versionIndex;
        int minorVersionIndex;
        int patchVersionIndex;
        try {
            versionIndex = Integer.parseInt(parts[majorPart]);
            minorVersionIndex = Integer.parseInt(parts[minorPart]);
            patchVersionIndex = parts.length >= partsWithPatch ? Integer.parseInt(parts[patchPart]) : defaultPatch;
        } catch (NumberFormatException ex) {
            throw new RuntimeException(invalidNumberMessage(invalidNumberIndex, invalidNumberKey) + versionStr);
        }
        current = new Version2(versionIndex, minorVersionIndex, patchVersionIndex);
    }

    @Override
    @Generated
    public int hashCode() {
        int scratch = Version2.hashScratch;
        return ((hashInitial * hashPrimeMajor + getMajor()) * hashPrimeMinor + getMinor()) * hashPrimePatch + getPatch();
    }

    /**
     * Bootstrap for the string call sites; links them to the static decryptor {@code a(int, long)}.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(Version2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decodeZeta("",
                    (byte) 53, 70), Version2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorStrings.decodeBeta("",
                    (byte) 53, 66) + name
                    + LinkTypeStrings.decodeZeta("", (byte) 53, 70)
                    + type.toString(), e);
        }
    }

    private static Version2 of(int major, int minor, int patch) {
        return new Version2(major, minor, patch);
    }

    @Generated
    protected boolean canEqual(Object other) {
        return other instanceof Version2;
    }

    /**
     * Fills the table of encrypted (Base64) strings.
     */
    private static void initStrings() {
        try {
            keySeed = -5520302587601098038L;
            long key = keySeed ^ 0x6daeeb7c2d741a79L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int variants = 1;
            for (int variant = 0; variant < variants; variant++) {
                switch (variant) {
                    case 0:
                        encryptedStrings[0] = SlotZeroStrings.decodeEpsilon("",
                                (byte) 20, 69);
                        encryptedStrings[1] = LinkErrorStrings.decodeAlpha("",
                                (byte) 20, 65);
                        encryptedStrings[2] = SlotTwoStrings.decodeDelta("",
                                (byte) 20, 68);
                        encryptedStrings[3] = SlotThreeStrings.decodeBeta("",
                                (byte) 20, 66);
                        encryptedStrings[4] = SlotTwoStrings.decodeZeta("",
                                (byte) 20, 70);
                        encryptedStrings[5] = SlotFiveStrings.decodeGamma("",
                                (byte) 20, 67);
                        encryptedStrings[6] = SlotSixStrings.decodeBeta("",
                                (byte) 20, 66);
                        encryptedStrings[7] = LinkErrorStrings.decodeDelta("",
                                (byte) 20, 68);
                        encryptedStrings[8] = SlotEightStrings.decodeEpsilon("",
                                (byte) 20, 69);
                        encryptedStrings[9] = SlotNineStrings.decodeDelta("",
                                (byte) 20, 68);
                        encryptedStrings[10] = SlotEightStrings.decodeDelta("",
                                (byte) 20, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = AlternateSlotZeroStrings.decodeAlpha("",
                                (byte) 20, 65);
                        encryptedStrings[1] = AlternateSlotOneStrings.decodeBeta("",
                                (byte) 20, 66);
                        encryptedStrings[2] = SlotThreeStrings.decodeGamma("",
                                (byte) 20, 67);
                        encryptedStrings[3] = SlotTwoStrings.decodeDelta("",
                                (byte) 20, 68);
                        encryptedStrings[4] = CipherErrorStrings.decodeGamma("",
                                (byte) 20, 67);
                        encryptedStrings[5] = SlotEightStrings.decodeEpsilon("",
                                (byte) 20, 69);
                        encryptedStrings[6] = AlternateSlotSixStrings.decodeBeta("",
                                (byte) 20, 66);
                        encryptedStrings[7] = SlotEightStrings.decodeDelta("",
                                (byte) 20, 68);
                        encryptedStrings[8] = AlternateSlotEightStrings.decodeDelta("",
                                (byte) 20, 68);
                        encryptedStrings[9] = AlternateSlotNineStrings.decodeAlpha("",
                                (byte) 20, 65);
                        encryptedStrings[10] = DescriptorStrings.decodeAlpha("",
                                (byte) 20, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = SlotEightStrings.decodeEpsilon("",
                                (byte) 20, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorStrings.decodeZeta("",
                                (byte) 20, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Generated
    public int getMajor() {
        return major;
    }

    public boolean isAtLeast(Version2 other) {
        return !isOlderThan(other) ? (atLeastIfNotOlder & 1) != 0 : (atLeastIfOlder & 1) != 0;
    }

    @Override
    @Generated
    public String toString() {
        return toStringPrefix(toStringPrefixIndex, toStringPrefixKey ^ toStringPrefixMask) + getMajor()
                + toStringMinorLabel(toStringMinorIndex, toStringMinorKey ^ toStringMinorMask) + getMinor()
                + toStringPatchLabel(toStringPatchIndex, toStringPatchKey ^ toStringPatchMask) + getPatch()
                + toStringSuffix(toStringSuffixIndex, toStringSuffixKey ^ toStringSuffixMask);
    }

    public boolean isAtMost(Version2 other) {
        return !isNewerThan(other) ? (atMostIfNotNewer & 1) != 0 : (atMostIfNewer & 1) != 0;
    }

    public static Version2 getCurrent() {
        return current;
    }

    /**
     * Decrypts and caches the string at the given table index.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x6fL ^ 0x6daeeb7c2d741a79L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.decodeZeta("",
                        (byte) 106, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Generated
    private Version2(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    @Generated
    public int getPatch() {
        return patch;
    }

    public boolean isNewerThan(Version2 other) {
        if (major > other.major) {
            return newerIfMajorGreater != 0;
        }
        if (major < other.major) {
            return newerIfMajorLess != 0;
        }
        if (minor > other.minor) {
            return newerIfMinorGreater != 0;
        }
        if (minor < other.minor) {
            return newerIfMinorLess != 0;
        }
        return patch > other.patch ? (newerIfPatchGreater & 1) != 0 : (newerIfPatchNotGreater & 1) != 0;
    }

    @Generated
    public int getMinor() {
        return minor;
    }

    public boolean isOlderThan(Version2 other) {
        if (major < other.major) {
            return olderIfMajorLess != 0;
        }
        if (major > other.major) {
            return olderIfMajorGreater != 0;
        }
        if (minor < other.minor) {
            return olderIfMinorLess != 0;
        }
        if (minor > other.minor) {
            return olderIfMinorGreater != 0;
        }
        return patch < other.patch ? (olderIfPatchLess & 1) != 0 : (olderIfPatchNotLess & 1) != 0;
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            return equalsIfSame != 0;
        }
        if (!(o instanceof Version2)) {
            return equalsIfOtherType != 0;
        }
        Version2 other = (Version2) o;
        if (!other.canEqual(this)) {
            return equalsIfCannotEqual != 0;
        }
        if (getMajor() != other.getMajor()) {
            return equalsIfMajorDiffers != 0;
        }
        if (getMinor() != other.getMinor()) {
            return equalsIfMinorDiffers != 0;
        }
        if (getPatch() != other.getPatch()) {
            return equalsIfPatchDiffers != 0;
        }
        return equalsIfAllMatch != 0;
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String markerString(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(Version2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String missingMarkerMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String endString(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String separatorString(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String tooFewPartsMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String partsCountMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String invalidNumberMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringPrefix(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringMinorLabel(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringPatchLabel(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String toStringSuffix(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown on use.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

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

public class MinecraftVersion {

    // --- Constant versions --- //

    public static final MinecraftVersion V1_21_7;
    public static final MinecraftVersion V1_20_6;
    public static final MinecraftVersion V1_20_2;
    public static final MinecraftVersion V1_20_0;
    public static final MinecraftVersion V1_19_4;
    public static final MinecraftVersion V1_19_3;
    public static final MinecraftVersion V1_19_0;
    public static final MinecraftVersion V1_18_0;
    public static final MinecraftVersion V1_17_0;
    public static final MinecraftVersion V1_16_0;
    public static final MinecraftVersion V1_15_0;
    public static final MinecraftVersion V1_14_0;
    public static final MinecraftVersion V1_13_0;
    public static final MinecraftVersion V1_12_0;
    public static final MinecraftVersion V1_11_0;
    public static final MinecraftVersion V1_10_0;
    public static final MinecraftVersion V1_9_0;
    public static final MinecraftVersion V1_8_0;

    private static final MinecraftVersion CURRENT;

    // Obfuscated constants for the comparison results
    private static int atLeastTrue = Integer.reverse(Integer.MIN_VALUE);
    private static int atLeastFalse;
    private static int afterMajorTrue;
    private static int afterMajorFalse;
    private static int afterMinorTrue;
    private static int afterMinorFalse;
    private static int afterPatchTrue;
    private static int afterPatchFalse;
    private static int atMostTrue;
    private static int atMostFalse;
    private static int beforeMajorTrue;
    private static int beforeMajorFalse;
    private static int beforeMinorTrue;
    private static int beforeMinorFalse;
    private static int beforePatchTrue;
    private static int beforePatchFalse;

    // Obfuscated arguments of the encrypted toString texts
    private static int headTextIndex;
    private static long headTextKey;
    private static int minorTextIndex;
    private static long minorTextKey;
    private static long minorTextMask;
    private static int patchTextIndex;
    private static long patchTextKey;
    private static long patchTextMask;
    private static int tailTextIndex;
    private static long tailTextKey;

    // Obfuscated constants for equals and hashCode
    private static int equalsSame;
    private static int equalsOtherType;
    private static int equalsCannotEqual;
    private static int equalsMajorDiffers;
    private static int equalsMinorDiffers;
    private static int equalsPatchDiffers;
    private static int equalsMatch;
    private static int hashPrime;
    private static int hashSeed;
    private static int hashMajorFactor;
    private static int hashMinorFactor;
    private static int hashPatchFactor;

    private static int decryptedCount;
    private static int encryptedCount;

    // Obfuscated components of the constant versions
    private static int v1_21_7Major;
    private static int v1_21_7Minor;
    private static int v1_21_7Patch;
    private static int v1_20_6Major;
    private static int v1_20_6Minor;
    private static int v1_20_6Patch;
    private static int v1_20_2Major;
    private static int v1_20_2Minor;
    private static int v1_20_2Patch;
    private static int v1_20_0Major;
    private static int v1_20_0Minor;
    private static int v1_20_0Patch;
    private static int v1_19_4Major;
    private static int v1_19_4Minor;
    private static int v1_19_4Patch;
    private static int v1_19_3Major;
    private static int v1_19_3Minor;
    private static int v1_19_3Patch;
    private static int v1_19_0Major;
    private static int v1_19_0Minor;
    private static int v1_19_0Patch;
    private static int v1_18_0Major;
    private static int v1_18_0Minor;
    private static int v1_18_0Patch;
    private static int v1_17_0Major;
    private static int v1_17_0Minor;
    private static int v1_17_0Patch;
    private static int v1_16_0Major;
    private static int v1_16_0Minor;
    private static int v1_16_0Patch;
    private static int v1_15_0Major;
    private static int v1_15_0Minor;
    private static int v1_15_0Patch;
    private static int v1_14_0Major;
    private static int v1_14_0Minor;
    private static int v1_14_0Patch;
    private static int v1_13_0Major;
    private static int v1_13_0Minor;
    private static int v1_13_0Patch;
    private static int v1_12_0Major;
    private static int v1_12_0Minor;
    private static int v1_12_0Patch;
    private static int v1_11_0Major;
    private static int v1_11_0Minor;
    private static int v1_11_0Patch;
    private static int v1_10_0Major;
    private static int v1_10_0Minor;
    private static int v1_10_0Patch;
    private static int v1_9_0Major;
    private static int v1_9_0Minor;
    private static int v1_9_0Patch;
    private static int v1_8_0Major;
    private static int v1_8_0Minor;
    private static int v1_8_0Patch;

    // Obfuscated constants for parsing the server version
    private static int prefixTextIndex;
    private static long prefixTextKey;
    private static long prefixTextMask;
    private static int notFound;
    private static int missingTextIndex;
    private static long missingTextKey;
    private static long missingTextMask;
    private static int endTextIndex;
    private static long endTextKey;
    private static long endTextMask;
    private static int endNotFound;
    private static int separatorTextIndex;
    private static long separatorTextKey;
    private static int minParts;
    private static int tooFewTextIndex;
    private static long tooFewTextKey;
    private static long tooFewTextMask;
    private static int partsTextIndex;
    private static long partsTextKey;
    private static long partsTextMask;
    private static int majorIndex;
    private static int minorIndex;
    private static int partsWithPatch;
    private static int patchIndex;
    private static int defaultPatch;
    private static int invalidTextIndex;
    private static int invalidIndexMask;
    private static long invalidTextKey;

    private static long cipherKey;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    static {
        atLeastFalse = Integer.reverse(0);
        afterMajorTrue = Integer.MIN_VALUE >>> 191 | Integer.MIN_VALUE << -191;
        afterMajorFalse = Integer.reverse(0);
        afterMinorTrue = Integer.reverse(Integer.MIN_VALUE);
        afterMinorFalse = 0 >>> 154 | 0 << ~154 + 1;
        afterPatchTrue = 32768 >>> 47 | 32768 << -47;
        afterPatchFalse = (0 >>> 141 | 0 << ~141 + 1) & ~0;
        atMostTrue = (Integer.MIN_VALUE >>> 31 | Integer.MIN_VALUE << -31) & ~0;
        atMostFalse = (0 >>> 9 | 0 << -9) & ~0;
        beforeMajorTrue = Integer.reverse(Integer.MIN_VALUE);
        beforeMajorFalse = Integer.reverse(0);
        beforeMinorTrue = 524288 >>> 115 | 524288 << ~115 + 1;
        beforeMinorFalse = 0 >>> 110 | 0 << ~110 + 1;
        beforePatchTrue = (1 >>> 192 | 1 << ~192 + 1) & ~0;
        beforePatchFalse = Integer.reverse(0);
        headTextIndex = (0 >>> 130 | 0 << -130) & ~0;
        headTextKey = Long.reverse(-8557240696005550824L);
        minorTextIndex = Integer.reverse(Integer.MIN_VALUE);
        minorTextKey = Long.reverse(7007199616186883352L);
        minorTextMask = Long.reverse(-1729382256910270464L);
        patchTextIndex = Integer.MIN_VALUE >>> 62 | Integer.MIN_VALUE << ~62 + 1;
        patchTextKey = Long.reverse(7007199616186883352L);
        patchTextMask = Long.reverse(-1729382256910270464L);
        tailTextIndex = 192 >>> 166 | 192 << -166;
        tailTextKey = Long.reverse(-8557240696005550824L);
        equalsSame = 1024 >>> 234 | 1024 << ~234 + 1;
        equalsOtherType = 0 >>> 107 | 0 << -107;
        equalsCannotEqual = Integer.reverse(0);
        equalsMajorDiffers = Integer.reverse(0);
        equalsMinorDiffers = Integer.reverse(0);
        equalsPatchDiffers = 0 >>> 195 | 0 << -195;
        equalsMatch = 8 >>> 3 | 8 << ~3 + 1;
        hashPrime = (-335544320 >>> 250 | -335544320 << -250) & ~0;
        hashSeed = (16 >>> 132 | 16 << ~132 + 1) & ~0;
        hashMajorFactor = Integer.reverse(-603979776);
        hashMinorFactor = 1933312 >>> 207 | 1933312 << -207;
        hashPatchFactor = Integer.reverse(-603979776);
        decryptedCount = (23068672 >>> 181 | 23068672 << -181) & ~0;
        encryptedCount = Integer.reverse(-805306368);
        v1_21_7Major = (8388608 >>> 247 | 8388608 << ~247 + 1) & ~0;
        v1_21_7Minor = Integer.reverse(-1476395008);
        v1_21_7Patch = 56 >>> 131 | 56 << -131;
        v1_20_6Major = Integer.reverse(Integer.MIN_VALUE);
        v1_20_6Minor = 1073741825 >>> 60 | 1073741825 << -60;
        v1_20_6Patch = Integer.reverse(1610612736);
        v1_20_2Major = (2 >>> 129 | 2 << ~129 + 1) & ~0;
        v1_20_2Minor = Integer.reverse(671088640);
        v1_20_2Patch = Integer.reverse(1073741824);
        v1_20_0Major = 512 >>> 105 | 512 << -105;
        v1_20_0Minor = Integer.reverse(671088640);
        v1_20_0Patch = 0 >>> 53 | 0 << ~53 + 1;
        v1_19_4Major = Integer.reverse(Integer.MIN_VALUE);
        v1_19_4Minor = Integer.reverse(-939524096);
        v1_19_4Patch = 2097152 >>> 51 | 2097152 << ~51 + 1;
        v1_19_3Major = Integer.reverse(Integer.MIN_VALUE);
        v1_19_3Minor = 608 >>> 197 | 608 << -197;
        v1_19_3Patch = (1572864 >>> 147 | 1572864 << ~147 + 1) & ~0;
        v1_19_0Major = Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << -63;
        v1_19_0Minor = Integer.reverse(-939524096);
        v1_19_0Patch = Integer.reverse(0);
        v1_18_0Major = Integer.reverse(Integer.MIN_VALUE);
        v1_18_0Minor = 1207959552 >>> 26 | 1207959552 << -26;
        v1_18_0Patch = 0 >>> 227 | 0 << -227;
        v1_17_0Major = Integer.reverse(Integer.MIN_VALUE);
        v1_17_0Minor = (-2013265920 >>> 123 | -2013265920 << -123) & ~0;
        v1_17_0Patch = Integer.reverse(0);
        v1_16_0Major = 2048 >>> 75 | 2048 << -75;
        v1_16_0Minor = Integer.reverse(134217728);
        v1_16_0Patch = Integer.reverse(0);
        v1_15_0Major = 134217728 >>> 59 | 134217728 << -59;
        v1_15_0Minor = 503316480 >>> 25 | 503316480 << ~25 + 1;
        v1_15_0Patch = Integer.reverse(0);
        v1_14_0Major = (8192 >>> 109 | 8192 << -109) & ~0;
        v1_14_0Minor = Integer.reverse(1879048192);
        v1_14_0Patch = 0 >>> 178 | 0 << ~178 + 1;
        v1_13_0Major = (536870912 >>> 29 | 536870912 << -29) & ~0;
        v1_13_0Minor = 1744830464 >>> 219 | 1744830464 << ~219 + 1;
        v1_13_0Patch = 0 >>> 190 | 0 << -190;
        v1_12_0Major = Integer.reverse(Integer.MIN_VALUE);
        v1_12_0Minor = (25165824 >>> 149 | 25165824 << -149) & ~0;
        v1_12_0Patch = (0 >>> 6 | 0 << ~6 + 1) & ~0;
        v1_11_0Major = 1 >>> 96 | 1 << ~96 + 1;
        v1_11_0Minor = Integer.reverse(-805306368);
        v1_11_0Patch = (0 >>> 40 | 0 << -40) & ~0;
        v1_10_0Major = Integer.reverse(Integer.MIN_VALUE);
        v1_10_0Minor = (20 >>> 225 | 20 << ~225 + 1) & ~0;
        v1_10_0Patch = (0 >>> 52 | 0 << ~52 + 1) & ~0;
        v1_9_0Major = 32768 >>> 143 | 32768 << -143;
        v1_9_0Minor = (1073741826 >>> 158 | 1073741826 << -158) & ~0;
        v1_9_0Patch = Integer.reverse(0);
        v1_8_0Major = Integer.reverse(Integer.MIN_VALUE);
        v1_8_0Minor = (512 >>> 166 | 512 << ~166 + 1) & ~0;
        v1_8_0Patch = Integer.reverse(0);
        prefixTextIndex = (4 >>> 224 | 4 << -224) & ~0;
        prefixTextKey = Long.reverse(7007199616186883352L);
        prefixTextMask = Long.reverse(-1729382256910270464L);
        notFound = -1 >>> 65 | -1 << ~65 + 1;
        missingTextIndex = 10485760 >>> 117 | 10485760 << ~117 + 1;
        missingTextKey = Long.reverse(7007199616186883352L);
        missingTextMask = Long.reverse(-1729382256910270464L);
        endTextIndex = Integer.reverse(1610612736);
        endTextKey = Long.reverse(7007199616186883352L);
        endTextMask = Long.reverse(-1729382256910270464L);
        endNotFound = -1 >>> 205 | -1 << ~205 + 1;
        separatorTextIndex = (7168 >>> 10 | 7168 << -10) & ~0;
        separatorTextKey = Long.reverse(-8557240696005550824L);
        minParts = (1 >>> 31 | 1 << -31) & ~0;
        tooFewTextIndex = Integer.reverse(268435456);
        tooFewTextKey = Long.reverse(7007199616186883352L);
        tooFewTextMask = Long.reverse(-1729382256910270464L);
        partsTextIndex = Integer.reverse(-1879048192);
        partsTextKey = Long.reverse(7007199616186883352L);
        partsTextMask = Long.reverse(-1729382256910270464L);
        majorIndex = Integer.reverse(0);
        minorIndex = 4194304 >>> 22 | 4194304 << -22;
        partsWithPatch = Integer.reverse(-1073741824);
        patchIndex = 256 >>> 199 | 256 << ~199 + 1;
        defaultPatch = 0 >>> 213 | 0 << ~213 + 1;
        invalidTextIndex = Integer.reverse(1342177280);
        invalidIndexMask = (-1 >>> 184 | -1 << ~184 + 1) & ~0;
        invalidTextKey = Long.reverse(-8557240696005550824L);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        V1_21_7 = of(v1_21_7Major, v1_21_7Minor, v1_21_7Patch);
        V1_20_6 = of(v1_20_6Major, v1_20_6Minor, v1_20_6Patch);
        V1_20_2 = of(v1_20_2Major, v1_20_2Minor, v1_20_2Patch);
        V1_20_0 = of(v1_20_0Major, v1_20_0Minor, v1_20_0Patch);
        V1_19_4 = of(v1_19_4Major, v1_19_4Minor, v1_19_4Patch);
        V1_19_3 = of(v1_19_3Major, v1_19_3Minor, v1_19_3Patch);
        V1_19_0 = of(v1_19_0Major, v1_19_0Minor, v1_19_0Patch);
        V1_18_0 = of(v1_18_0Major, v1_18_0Minor, v1_18_0Patch);
        V1_17_0 = of(v1_17_0Major, v1_17_0Minor, v1_17_0Patch);
        V1_16_0 = of(v1_16_0Major, v1_16_0Minor, v1_16_0Patch);
        V1_15_0 = of(v1_15_0Major, v1_15_0Minor, v1_15_0Patch);
        V1_14_0 = of(v1_14_0Major, v1_14_0Minor, v1_14_0Patch);
        V1_13_0 = of(v1_13_0Major, v1_13_0Minor, v1_13_0Patch);
        V1_12_0 = of(v1_12_0Major, v1_12_0Minor, v1_12_0Patch);
        V1_11_0 = of(v1_11_0Major, v1_11_0Minor, v1_11_0Patch);
        V1_10_0 = of(v1_10_0Major, v1_10_0Minor, v1_10_0Patch);
        V1_9_0 = of(v1_9_0Major, v1_9_0Minor, v1_9_0Patch);
        V1_8_0 = of(v1_8_0Major, v1_8_0Minor, v1_8_0Patch);

        String bukkitVersion = Bukkit.getVersion();
        String search = linkText0(prefixTextIndex, prefixTextKey ^ prefixTextMask);
        int detail = bukkitVersion.indexOf(search);
        if (detail == notFound) {
            throw new IllegalArgumentException(linkText1(missingTextIndex, missingTextKey ^ missingTextMask) + bukkitVersion);
        }
        String version = bukkitVersion.substring(detail);

        String minor = linkText2(endTextIndex, endTextKey ^ endTextMask);
        int mcver = version.indexOf(minor);

        if (mcver != endNotFound) {
            version = version.substring(search.length(), mcver);
        }

        String[] _split = version.split(linkText3(separatorTextIndex, separatorTextKey));
        if (_split.length < minParts) {
            throw new IllegalArgumentException(linkText4(tooFewTextIndex, tooFewTextKey ^ tooFewTextMask) + bukkitVersion + linkText5(partsTextIndex, partsTextKey ^ partsTextMask) + _split.length);
        }

        int major;
        int minor_;
        int patch;

        try {
            major = Integer.parseInt(_split[majorIndex]);
            minor_ = Integer.parseInt(_split[minorIndex]);
            patch = _split.length >= partsWithPatch ? Integer.parseInt(_split[patchIndex]) : defaultPatch;
        } catch (NumberFormatException e) {
            throw new RuntimeException(linkText6(invalidTextIndex & invalidIndexMask, invalidTextKey) + bukkitVersion);
        }
        CURRENT = new MinecraftVersion(major, minor_, patch);
    }

    private final int major, minor, patch;

    @Generated
    private MinecraftVersion(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    public static MinecraftVersion current() {
        return CURRENT;
    }

    @Generated
    public int getMajor() {
        return major;
    }

    @Generated
    public int getMinor() {
        return minor;
    }

    @Generated
    public int getPatch() {
        return patch;
    }

    public boolean isAtMost(MinecraftVersion o) {
        return !isAfter(o) ? (atMostTrue & 1) != 0 : (atMostFalse & 1) != 0;
    }

    public boolean isAtLeast(MinecraftVersion o) {
        return !isBefore(o) ? (atLeastTrue & 1) != 0 : (atLeastFalse & 1) != 0;
    }

    public boolean isBefore(MinecraftVersion o) {
        if (major < o.major) {
            return beforeMajorTrue != 0;
        } else if (major > o.major) {
            return beforeMajorFalse != 0;
        }
        if (minor < o.minor) {
            return beforeMinorTrue != 0;
        } else if (minor > o.minor) {
            return beforeMinorFalse != 0;
        }
        return patch < o.patch ? (beforePatchTrue & 1) != 0 : (beforePatchFalse & 1) != 0;
    }

    public boolean isAfter(MinecraftVersion o) {
        if (major > o.major) {
            return afterMajorTrue != 0;
        } else if (major < o.major) {
            return afterMajorFalse != 0;
        }
        if (minor > o.minor) {
            return afterMinorTrue != 0;
        } else if (minor < o.minor) {
            return afterMinorFalse != 0;
        }
        return patch > o.patch ? (afterPatchTrue & 1) != 0 : (afterPatchFalse & 1) != 0;
    }

    @Override
    @Generated
    public boolean equals(Object o) {
        if (o == this) {
            return equalsSame != 0;
        }
        if (!(o instanceof MinecraftVersion)) {
            return equalsOtherType != 0;
        }
        MinecraftVersion other = (MinecraftVersion) o;
        if (!other.canEqual(this)) {
            return equalsCannotEqual != 0;
        }
        if (getMajor() != other.getMajor()) {
            return equalsMajorDiffers != 0;
        }
        if (getMinor() != other.getMinor()) {
            return equalsMinorDiffers != 0;
        }
        if (getPatch() != other.getPatch()) {
            return equalsPatchDiffers != 0;
        }
        return equalsMatch != 0;
    }

    @Generated
    protected boolean canEqual(Object o) {
        return o instanceof MinecraftVersion;
    }

    @Override
    @Generated
    public int hashCode() {
        int hashPrime = MinecraftVersion.hashPrime;
        return ((hashSeed * hashMajorFactor + getMajor()) * hashMinorFactor + getMinor()) * hashPatchFactor + getPatch();
    }

    @Override
    @Generated
    public String toString() {
        return linkText7(headTextIndex, headTextKey) + getMajor() + linkText8(minorTextIndex, minorTextKey ^ minorTextMask) + getMinor()
                + linkText9(patchTextIndex, patchTextKey ^ patchTextMask) + getPatch() + linkText10(tailTextIndex, tailTextKey);
    }

    private static MinecraftVersion of(int major, int minor, int patch) {
        return new MinecraftVersion(major, minor, patch);
    }

    private static void initEncryptedStrings() {
        try {
            cipherKey = 1781534959086435462L;
            long genKey = cipherKey ^ 0x25575ef87068334dL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (54 + 14), (byte) (62 + 7),
                    (byte) (70 + 13), (byte) (35 + 12), (byte) (33 + 34), (byte) (9 + 57), (byte) (12 + 55),
                    (byte) (27 + 20), (byte) (63 + 17), (byte) (66 + 9), (byte) (7 + 60), 83, (byte) (43 + 10),
                    (byte) (24 + 56), (byte) (52 + 45), (byte) (31 + 69), (byte) (4 + 96), 105, (byte) (92 + 18),
                    (byte) (45 + 58)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (41 + 42)},
                    StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            for (int i = 0; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (genKey >>> 8 * (7 - i));
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // Only the first variant of the encrypted table is loaded
            int variantCount = 1;
            for (int i = 0; i < variantCount; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = TextCodec.unshift("\u0585\u0563\u057f\u054b\u0558\u0590\u055b\u0566\u0569\u0580\u0547\u0567\u0584\u0566\u054f\u0573\u0590\u0573\u059d\u0566\u0556\u055a\u056e\u0571\u05a3\u057e\u0582\u05a7\u059f\u0561\u05a2\u0584\u0574\u056c\u056b\u057f\u0565\u05b0\u05b2\u0569\u0587\u059d\u058d\u057a",
                                (byte) 86, 69);
                        encryptedStrings[1] = GlyphDecoder.restore("\u058b\u0568\u056e\u055b\u0578\u055a\u0547\u0592\u0591\u0550\u0592\u0582\u0555\u0581\u0571\u0550\u0570\u058e\u056e\u0559\u0592\u058e\u0565\u0566",
                                (byte) 86, 70);
                        encryptedStrings[2] = SymbolMapper.decode("\u050d\u0509\u052d\u0508\u0515\u0500\u04ef\u0523\u050f\u050a\u0507\u04f9\u053a\u0513\u051e\u04f8\u0514\u0536\u051a\u0514\u0503\u0533\u050a\u050b",
                                (byte) 86, 67);
                        encryptedStrings[3] = LetterCipher.unscramble("\u019e\u0181\u018f\u019d\u0176\u0185\u0168\u01a9\u01a6\u0186\u017a\u0173",
                                (byte) 86, 66);
                        encryptedStrings[4] = StringUnmasker.unshift("\u0545\u0575\u0543\u0567\u056c\u056b\u0590\u058a\u0574\u0550\u055d\u055a",
                                (byte) 86, 69);
                        encryptedStrings[5] = TokenDecoder.unscramble("\u01a5\u0170\u017d\u0173\u0189\u01a8\u0164\u0181\u01a1\u0165\u0182\u018e\u017f\u01a2\u016e\u0184\u0190\u0186\u018e\u0194\u0185\u019a\u01af\u0190\u016e\u0195\u017e\u01b2\u01b9\u018c\u0191\u0179\u01c3\u01c3\u0197\u01b7\u01c7\u0196\u01ca\u0193\u0186\u018a\u0189\u0193",
                                (byte) 86, 66);
                        encryptedStrings[6] = LetterCipher.decipher("\u052a\u050d\u051b\u0529\u0502\u0511\u04f4\u0535\u0532\u0512\u0506\u04ff",
                                (byte) 86, 68);
                        encryptedStrings[7] = CodePointShifter.restore("\u055c\u054c\u055c\u0567\u055d\u0571\u0550\u054e\u055d\u0587\u054c\u055a",
                                (byte) 86, 70);
                        encryptedStrings[8] = TokenDecoder.decode("\u0531\u04fc\u0509\u04ff\u0515\u0534\u04f0\u050d\u052d\u04f1\u050e\u051a\u050b\u052e\u04fa\u0510\u051c\u0512\u051a\u0520\u0511\u0526\u053b\u051c\u04fa\u0521\u050a\u053e\u0545\u0518\u051d\u0505\u054f\u054f\u0523\u0543\u0553\u0522\u0556\u051f\u0512\u0516\u0515\u051f",
                                (byte) 86, 67);
                        encryptedStrings[9] = TextCodec.restore("\u057b\u0561\u053f\u0576\u0547\u0588\u056a\u0591\u0585\u0570\u058b\u055a",
                                (byte) 86, 70);
                        encryptedStrings[10] = ScrambledText.unshift("\u0547\u0584\u0582\u0544\u0585\u055a\u0569\u0583\u0580\u0575\u0564\u0586\u0593\u0597\u058e\u0588\u0590\u0598\u059c\u0557\u0559\u056c\u059d\u059b\u0579\u059c\u055d\u05a1\u059c\u0579\u0592\u057f\u0580\u05ab\u05ab\u059a\u058b\u05b1\u0579\u058b\u0571\u05a2\u05b1\u0568\u058e\u0578\u05a9\u05bb\u05af\u05a6\u057d\u05ac\u05b8\u058f\u059a\u05a0\u05af\u057f\u059e\u05be\u05a1\u0580\u05c6\u05b3\u05bd\u05ab\u0598\u058a\u05b7\u05a3\u05a5\u05c5\u05bb\u05af\u05d2\u0588\u0595\u05cf\u05a2\u05c7\u0593\u05db\u05ba\u05bb\u05d4\u05de\u05a5\u05a6",
                                (byte) 86, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = MaskedText.decode("\u052a\u0508\u0524\u04f0\u04fd\u0535\u0500\u050b\u050e\u0525\u04ec\u050c\u0529\u050b\u04f4\u0518\u0535\u0518\u0542\u050b\u04fb\u04ff\u0513\u0516\u0548\u0523\u0527\u054c\u0544\u0506\u0547\u0529\u052f\u050e\u051b\u051d\u052f\u054b\u0515\u052c\u0542\u0549\u0536\u051f",
                                (byte) 86, 67);
                        encryptedStrings[1] = HiddenText.unmask("\u01a4\u0181\u0187\u0174\u0191\u0173\u0160\u01ab\u01aa\u0169\u01a9\u018e\u01ae\u017c\u019c\u018d\u016a\u0193\u018e\u01a0\u018b\u01ad\u019b\u0179\u01bb\u019e\u0174\u01bf\u0179\u0199\u017d\u01b8",
                                (byte) 86, 65);
                        encryptedStrings[2] = ObscuredText.restore("\u0568\u0564\u0588\u0563\u0570\u055b\u054a\u057e\u056a\u0565\u0562\u0551\u0557\u0555\u0585\u0585\u0556\u0577\u0578\u056b\u0568\u0568\u0565\u0566",
                                (byte) 86, 70);
                        encryptedStrings[3] = PackedText.unscramble("\u018e\u015c\u017a\u0184\u0186\u0160\u0179\u019b\u0199\u019e\u01a0\u0173",
                                (byte) 86, 66);
                        encryptedStrings[4] = StringUnmasker.unshift("\u0567\u0556\u0582\u056d\u056d\u055f\u0569\u0580\u0580\u058f\u0565\u055a",
                                (byte) 86, 69);
                        encryptedStrings[5] = EncodedText.unscramble("\u01a5\u0170\u017d\u0173\u0189\u01a8\u0164\u0181\u01a1\u0165\u0182\u018e\u017f\u01a2\u016e\u0184\u0190\u0186\u018e\u0194\u0185\u019a\u01af\u0190\u016e\u0195\u017e\u01b2\u01b9\u018c\u0191\u0179\u01ba\u019f\u01ae\u01bf\u0195\u01c2\u01c7\u01a1\u0196\u019e\u01cd\u019a\u01bf\u018c\u01af\u0192\u01cf\u01b5\u01cb\u01ce\u01c2\u01b1\u019e\u019f",
                                (byte) 86, 66);
                        encryptedStrings[6] = ObscuredText.restore("\u055c\u057c\u0549\u057a\u058c\u0584\u0585\u056e\u0552\u0572\u054c\u055a",
                                (byte) 86, 70);
                        encryptedStrings[7] = StringVault.unmask("\u01a0\u017d\u0174\u0172\u0199\u01aa\u0165\u0167\u01ad\u0198\u017a\u0173",
                                (byte) 86, 65);
                        encryptedStrings[8] = StringCodec.restore("\u058c\u0557\u0564\u055a\u0570\u058f\u054b\u0568\u0588\u054c\u0569\u0575\u0566\u0589\u0555\u056b\u0577\u056d\u0575\u057b\u056c\u0581\u0596\u0577\u0555\u057c\u0565\u0599\u05a0\u0573\u0578\u0560\u05a4\u059e\u057a\u0560\u056c\u059b\u057e\u058e\u059e\u05a8\u057e\u0572\u0588\u0587\u058c\u0588\u05bb\u058b\u05be\u05b2\u0592\u0598\u0585\u0586",
                                (byte) 86, 70);
                        encryptedStrings[9] = DescriptorDecoder3.decipher("\u0526\u0527\u0523\u04ff\u04e6\u0507\u04ef\u050f\u050a\u050a\u0516\u04ff",
                                (byte) 86, 68);
                        encryptedStrings[10] = ShiftedText.restore("\u0547\u0584\u0582\u0544\u0585\u055a\u0569\u0583\u0580\u0575\u0564\u0586\u0593\u0597\u058e\u0588\u0590\u0598\u059c\u0557\u0559\u056c\u059d\u059b\u0579\u059c\u055d\u05a1\u059c\u0579\u0592\u057f\u0580\u05ab\u05ab\u059a\u058b\u05b1\u0579\u058b\u0571\u05a2\u05b1\u0568\u058e\u0578\u05a9\u05bb\u05af\u05a6\u057d\u05ac\u05b8\u058f\u059a\u05a0\u05af\u057f\u059e\u05be\u05a1\u0580\u05c6\u05b3\u05bd\u05ab\u0598\u058a\u05b7\u05a3\u05a5\u05c5\u05bb\u05af\u05d2\u0591\u05a0\u05ae\u05d3\u058c\u0599\u05cf\u05af\u059d\u05bb\u05de\u05a5\u05a6",
                                (byte) 86, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = ScrambledText.restore("\u053d\u056c\u056d\u0578\u054e\u0548\u0588\u0587\u0591\u058c\u0587\u055e\u058e\u056c\u0568\u058d\u057a\u0595\u058f\u0590\u055b\u0568\u0565\u0566",
                                (byte) 86, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = LetterCipher.restore("\u057c\u0543\u0560\u0545\u0549\u054a\u0570\u0561\u0572\u0570\u0580\u0554\u0587\u0566\u0592\u056f\u0584\u0568\u057b\u0588\u0598\u0559\u057c\u057d\u059d\u0585\u056d\u0595\u0581\u059e\u0567\u0599",
                                (byte) 86, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method c
    private static String a(int i, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long genKey = key ^ 0x17L ^ 0x25575ef87068334dL;

        if (decryptedStrings[i] == null) {
            Cipher cipher = null;
            SecretKeyFactory factory = null;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (49 + 19), (byte) (54 + 15),
                        (byte) (30 + 53), (byte) (5 + 42), (byte) (47 + 20), 66, (byte) (37 + 30), (byte) (39 + 8),
                        (byte) (54 + 26), (byte) (11 + 64), (byte) (2 + 65), (byte) (41 + 42), (byte) (4 + 49),
                        (byte) (12 + 68), (byte) (70 + 27), (byte) (41 + 59), (byte) (32 + 68), (byte) (14 + 91),
                        (byte) (60 + 50), 103}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (62 + 6), 69, 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CharCodec.decipher("\u04b1\u04be\u04bd\u0480\u04c0\u04bc\u04b7\u04c0\u04cb\u04ba\u0487\u04ba\u04c8\u04cf\u04c5\u04bf\u04cd\u04d3\u048f\u082a\u07f5\u07fe\u080c\u0805\u082f\u080d\u0828\u0811\u0831\u0831\u081e",
                        (byte) 51, 68));
            }

            byte[] keyBytes = new byte[8];
            for (int i1 = 0; i1 < keyBytes.length; i1++) {
                keyBytes[i1] = (byte) (genKey >>> 8 * (7 - i1));
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    private static String linkText0(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e80", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle linkHandle() {
        String name;
        Class<?> owner;
        MethodHandles.Lookup lookup;
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                lookup = MethodHandles.lookup();
                owner = MinecraftVersion.class;
                name = "c";
                cached = CallSiteCache.keep(1, lookup.findStatic(owner, name, linkBootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType linkBootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType linkSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkText1(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e83", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkText2(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e86", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkText3(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(4, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e89", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkText4(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(5, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e8c", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkText5(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(6, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e8f", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkText6(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(7, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e92", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkText7(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(8);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(8, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e80", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkText8(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(9);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(9, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e83", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkText9(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(10);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(10, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e86", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkText10(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(11);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(11, CallSiteCache.site(linkHandle(), MethodHandles.lookup(), "\u3e89", linkSiteType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Bootstrap method that binds each string call site to the decryption method
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        MutableCallSite mutableCallSite;
        try {
            mutableCallSite = new MutableCallSite(lookup.findStatic(MinecraftVersion.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringsC.decode("\u041c\u043e\u0440\u0420\u0444\u0463\u045b\u0471\u045d\u042c\u046a\u0460\u046e\u0468\u0431\u0456\u0478\u0477\u046f\u0475\u046f\u0444",
                    (byte) 21, 67), MinecraftVersion.class.getClassLoader()))
                    .asType(type));
            return mutableCallSite;
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder3.unmask("\u010c\u0119\u0118\u00db\u011b\u0117\u0112\u011b\u0126\u0115\u00e2\u0115\u0123\u012a\u0120\u011a\u0128\u012e\u00ea\u0485\u0450\u0459\u0467\u0460\u048a\u0468\u0483\u046c\u048c\u048c\u0479\u0102",
                    (byte) 21, 65) + name + EncodedStringTable11.decode("\u042e", (byte) 21, 67) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Lazily linked call sites and method handles, one cell per site
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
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

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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

/*
 * Models a server version as a major, minor and patch triple, with ordering checks, equals and
 * hashCode, and a static current() value parsed from Bukkit.getVersion() when the class
 * initializes. Text used in parsing and in toString is never stored as plain literals: the static
 * block fills encryptedStrings through loadEncryptedStrings, and each decodeSiteN call links, on
 * first use, a call site whose target decrypts one table entry and caches it in decodedStrings.
 * CallSiteLinkage holds each linked call site, or the LinkageError from linking it, in one shared
 * slot array. The static block must fill both tables before any version constant is built or any
 * text is decoded.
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
 * Instances are immutable, since all three parts are final and set only by the private
 * constructor. New values come only from create, the static block or code inside this class.
 */
public class PluginState {
    private static int v1_19Major;
    private static long prefixKeyMask;
    private static int v1_19_3Major;
    private static int isNewerMajorBelow;
    private static int v1_16Major;
    private static int isNewerMajorAbove;
    private static int v1_20_6Patch;
    private static int isNewerPatchAbove;
    public static final PluginState V1_16;
    private static int v1_10Major;
    private static int toStringPrefixIndex;
    private static int v1_19_4Major;
    private static int v1_20_2Minor;
    private static int encryptedCount;
    private static int v1_10Patch;
    private static int v1_11Major;
    private static long toStringSuffixKeyMask;
    private static int v1_14Minor;
    private static int v1_9Major;
    private static int v1_19_4Patch;
    private static long toStringBeforeMinorKey;
    private static int invalidVersionIndex;
    private static int hashPrimeBeforeMajor;
    private static int prefixMissing;
    private static long tooFewPartsKey;
    private static int suffixIndex;
    private static int v1_17Minor;
    private static int isOlderMinorBelow;
    private static int toStringBeforePatchIndex;
    public static final PluginState V1_19_3;
    private static int tooFewPartsMask;
    private static int toStringBeforeMinorMask;
    private static int v1_20_2Major;
    private static int v1_15Major;
    private static int patchPartMinLength;
    private static int minParts;
    private static int v1_13Patch;
    private static long prefixKey;
    /**
     * Cache of decrypted text, indexed like encryptedStrings. A null entry means that index has
     * not been decrypted yet; a decrypts it and stores the result.
     */
    private static String[] decodedStrings;
    private static int v1_16Minor;
    private static int v1_15Minor;
    private static long suffixKeyMask;
    private static int v1_20Minor;
    private static int v1_8Major;
    public static final PluginState V1_10;
    private static long separatorKey;
    private static long toStringPrefixKey;
    private static int equalsMajorDiffers;
    private static int v1_17Major;
    private static long invalidVersionKeyMask;
    /**
     * Base64 ciphertext for each table index. It is sized in the static block and filled by
     * loadEncryptedStrings, which must run before a reads any entry.
     */
    private static String[] encryptedStrings;
    private static int v1_12Minor;
    private static int v1_8Patch;
    private static int v1_20_6Minor;
    private static int v1_19Patch;
    private static int suffixMissing;
    private static int toStringPrefixMask;
    private static int equalsAllMatch;
    /**
     * Set once at the end of the static block from the parsed server version and returned by
     * current(). If parsing throws, class initialization fails, so this field is never seen unset.
     */
    private static final PluginState currentVersion;
    private static int isOlderMajorAbove;
    public static final PluginState V1_20_2;
    private static int equalsMinorDiffers;
    private static int olderOrEqualIfNewer;
    private static int v1_9Patch;
    private static int decodedCacheSize;
    private static int minorPartIndex;
    private static int hashInitial;
    private static int v1_15Patch;
    private static int isNewerMinorBelow;
    private static long missingPrefixKey;
    private static int equalsCannotEqual;
    public static final PluginState V1_11;
    private static int olderOrEqualIfNotNewer;
    public static final PluginState V1_8;
    private static int v1_18Minor;
    private static int missingPrefixIndex;
    private static int hashPrimeBeforeMinor;
    public static final PluginState V1_20_6;
    private static long toStringBeforePatchKey;
    private static int v1_18Major;
    private static int v1_18Patch;
    private static int isOlderMinorAbove;
    /**
     * This and the next field get their values from their initializers, which run in textual order
     * ahead of the static block. They are therefore set before isNewerOrEqual can read them.
     */
    private static int newerOrEqualIfNotOlder = (256 >>> 200 | 256 << ~200 + 1) & ~0;
    private static int newerOrEqualIfOlder = (0 >>> 134 | 0 << -134) & ~0;
    private static int majorPartIndex;
    public static final PluginState V1_19;
    public static final PluginState V1_15;
    private static int isNewerMinorAbove;
    /**
     * Version parts as parsed. No range check is applied, so any int that Integer.parseInt accepts
     * can land here.
     */
    private final int major;
    private static int equalsPatchDiffers;
    private static int toStringBeforeMinorIndex;
    private static int v1_11Minor;
    public static final PluginState V1_13;
    private static int isOlderMajorBelow;
    private static long toStringSuffixKey;
    private static int v1_16Patch;
    private static long partCountKey;
    private static int toStringSuffixIndex;
    private static int defaultPatch;
    private static int v1_14Patch;
    private static int v1_20_2Patch;
    public static final PluginState V1_9;
    private static int isOlderPatchNotBelow;
    private final int minor;
    /**
     * Written by loadEncryptedStrings and mixed with a fixed constant to form that method's 64-bit
     * key.
     */
    private static long keySeed;
    private static int v1_12Major;
    public static final PluginState V1_14;
    private static int v1_17Patch;
    private static int v1_19_4Minor;
    private static int v1_20Patch;
    private static int v1_12Patch;
    private static int v1_19Minor;
    private static int v1_14Major;
    private static int hashSeed;
    private static int equalsSame;
    public static final PluginState V1_18;
    private static int hashPrimeBeforePatch;
    private static int v1_10Minor;
    private static int v1_19_3Minor;
    public static final PluginState V1_20;
    private static int v1_8Minor;
    private static int v1_9Minor;
    private static int missingPrefixMask;
    private static long suffixKey;
    private static int v1_19_3Patch;
    private static int equalsOtherType;
    private static int v1_13Major;
    private static int isNewerPatchNotAbove;
    private static int separatorIndex;
    public static final PluginState V1_17;
    private static int partCountIndex;
    private static int v1_20_6Major;
    private static int v1_11Patch;
    private static int v1_20Major;
    public static final PluginState V1_19_4;
    private static int v1_13Minor;
    public static final PluginState V1_12;
    private static int tooFewPartsIndex;
    private static int isOlderPatchBelow;
    private static int patchPartIndex;
    private static int prefixIndex;
    private static long invalidVersionKey;
    private final int patch;

    static {
        // Each flag assigned here is one comparison or equals outcome. The comparison methods
        // return whether the flag is nonzero, or whether its low bit is set, so changing a flag's
        // value changes the boolean that its branch returns.
        isNewerMajorAbove = Integer.reverse(Integer.MIN_VALUE);
        isNewerMajorBelow = 0 >>> 9 | 0 << -9;
        isNewerMinorAbove = Integer.reverse(Integer.MIN_VALUE);
        isNewerMinorBelow = Integer.reverse(0);
        isNewerPatchAbove = Integer.reverse(Integer.MIN_VALUE);
        isNewerPatchNotAbove = Integer.reverse(0);
        olderOrEqualIfNotNewer = Integer.reverse(Integer.MIN_VALUE);
        olderOrEqualIfNewer = (0 >>> 227 | 0 << ~227 + 1) & ~0;
        isOlderMajorBelow = Integer.reverse(Integer.MIN_VALUE);
        isOlderMajorAbove = (0 >>> 179 | 0 << ~179 + 1) & ~0;
        isOlderMinorBelow = Integer.reverse(Integer.MIN_VALUE);
        isOlderMinorAbove = 0 >>> 253 | 0 << ~253 + 1;
        isOlderPatchBelow = Integer.reverse(Integer.MIN_VALUE);
        isOlderPatchNotBelow = (0 >>> 88 | 0 << ~88 + 1) & ~0;
        toStringPrefixIndex = Integer.reverse(0);
        toStringPrefixMask = -1 >>> 199 | -1 << -199;
        toStringPrefixKey = Long.reverse(1032408197741331560L);
        toStringBeforeMinorIndex = 16777216 >>> 216 | 16777216 << -216;
        toStringBeforeMinorMask = -1 >>> 136 | -1 << -136;
        toStringBeforeMinorKey = Long.reverse(1032408197741331560L);
        toStringBeforePatchIndex = (262144 >>> 145 | 262144 << -145) & ~0;
        toStringBeforePatchKey = Long.reverse(1032408197741331560L);
        toStringSuffixIndex = Integer.reverse(-1073741824);
        toStringSuffixKey = Long.reverse(-3579277820686056344L);
        toStringSuffixKeyMask = Long.reverse(-4611686018427387904L);
        equalsSame = (4 >>> 66 | 4 << ~66 + 1) & ~0;
        equalsOtherType = 0 >>> 145 | 0 << ~145 + 1;
        equalsCannotEqual = Integer.reverse(0);
        equalsMajorDiffers = 0 >>> 214 | 0 << -214;
        equalsMinorDiffers = Integer.reverse(0);
        equalsPatchDiffers = 0 >>> 166 | 0 << -166;
        equalsAllMatch = Integer.reverse(Integer.MIN_VALUE);
        // Inputs to hashCode. hashSeed is read into a local there but does not affect the result.
        hashSeed = (15466496 >>> 210 | 15466496 << -210) & ~0;
        hashInitial = (8388608 >>> 119 | 8388608 << -119) & ~0;
        hashPrimeBeforeMajor = (494927872 >>> 151 | 494927872 << -151) & ~0;
        hashPrimeBeforeMinor = Integer.reverse(-603979776);
        hashPrimeBeforePatch = Integer.reverse(-603979776);
        // Array sizes for the two string tables. Both arrays are allocated below, before
        // loadEncryptedStrings writes into encryptedStrings.
        decodedCacheSize = Integer.reverse(-805306368);
        encryptedCount = 1408 >>> 231 | 1408 << ~231 + 1;
        // Raw major/minor/patch parts for each public version constant, consumed by the create
        // calls that follow.
        v1_20_6Major = 8 >>> 99 | 8 << -99;
        v1_20_6Minor = Integer.reverse(671088640);
        v1_20_6Patch = Integer.reverse(1610612736);
        v1_20_2Major = Integer.reverse(Integer.MIN_VALUE);
        v1_20_2Minor = (-2147483646 >>> 221 | -2147483646 << ~221 + 1) & ~0;
        v1_20_2Patch = Integer.reverse(1073741824);
        v1_20Major = (2 >>> 161 | 2 << ~161 + 1) & ~0;
        v1_20Minor = Integer.reverse(671088640);
        v1_20Patch = 0 >>> 130 | 0 << ~130 + 1;
        v1_19_4Major = Integer.reverse(Integer.MIN_VALUE);
        v1_19_4Minor = Integer.reverse(-939524096);
        v1_19_4Patch = Integer.reverse(536870912);
        v1_19_3Major = Integer.reverse(Integer.MIN_VALUE);
        v1_19_3Minor = (9961472 >>> 51 | 9961472 << -51) & ~0;
        v1_19_3Patch = Integer.reverse(-1073741824);
        v1_19Major = Integer.reverse(Integer.MIN_VALUE);
        v1_19Minor = Integer.reverse(-939524096);
        v1_19Patch = Integer.reverse(0);
        v1_18Major = 32768 >>> 47 | 32768 << ~47 + 1;
        v1_18Minor = (288 >>> 164 | 288 << -164) & ~0;
        v1_18Patch = 0 >>> 39 | 0 << -39;
        v1_17Major = Integer.reverse(Integer.MIN_VALUE);
        v1_17Minor = 4352 >>> 104 | 4352 << ~104 + 1;
        v1_17Patch = 0 >>> 122 | 0 << ~122 + 1;
        v1_16Major = Integer.reverse(Integer.MIN_VALUE);
        v1_16Minor = Integer.reverse(134217728);
        v1_16Patch = Integer.reverse(0);
        v1_15Major = Integer.reverse(Integer.MIN_VALUE);
        v1_15Minor = (60 >>> 226 | 60 << -226) & ~0;
        v1_15Patch = (0 >>> 240 | 0 << ~240 + 1) & ~0;
        v1_14Major = Integer.reverse(Integer.MIN_VALUE);
        v1_14Minor = Integer.reverse(1879048192);
        v1_14Patch = (0 >>> 241 | 0 << -241) & ~0;
        v1_13Major = Integer.reverse(Integer.MIN_VALUE);
        v1_13Minor = 1073741827 >>> 62 | 1073741827 << -62;
        v1_13Patch = Integer.reverse(0);
        v1_12Major = Integer.reverse(Integer.MIN_VALUE);
        v1_12Minor = Integer.reverse(805306368);
        v1_12Patch = Integer.reverse(0);
        v1_11Major = Integer.reverse(Integer.MIN_VALUE);
        v1_11Minor = Integer.reverse(-805306368);
        v1_11Patch = 0 >>> 183 | 0 << -183;
        v1_10Major = 16777216 >>> 184 | 16777216 << -184;
        v1_10Minor = (1342177280 >>> 91 | 1342177280 << ~91 + 1) & ~0;
        v1_10Patch = Integer.reverse(0);
        v1_9Major = (33554432 >>> 153 | 33554432 << -153) & ~0;
        v1_9Minor = Integer.reverse(-1879048192);
        v1_9Patch = Integer.reverse(0);
        v1_8Major = Integer.reverse(Integer.MIN_VALUE);
        v1_8Minor = (8388608 >>> 84 | 8388608 << -84) & ~0;
        v1_8Patch = (0 >>> 100 | 0 << ~100 + 1) & ~0;
        // Indices and key parts for the text decoded while parsing, plus the bounds that parsing
        // checks. Key parts whose names end in Mask are XORed with their key, or ANDed with their
        // index, at the call.
        prefixIndex = 8192 >>> 75 | 8192 << -75;
        prefixKey = Long.reverse(-3579277820686056344L);
        prefixKeyMask = Long.reverse(-4611686018427387904L);
        prefixMissing = (-1 >>> 116 | -1 << ~116 + 1) & ~0;
        missingPrefixIndex = Integer.reverse(-1610612736);
        missingPrefixMask = (-1 >>> 138 | -1 << ~138 + 1) & ~0;
        missingPrefixKey = Long.reverse(1032408197741331560L);
        suffixIndex = (1610612736 >>> 124 | 1610612736 << -124) & ~0;
        suffixKey = Long.reverse(-3579277820686056344L);
        suffixKeyMask = Long.reverse(-4611686018427387904L);
        suffixMissing = -1 >>> 175 | -1 << -175;
        separatorIndex = Integer.reverse(-536870912);
        separatorKey = Long.reverse(1032408197741331560L);
        minParts = (Integer.MIN_VALUE >>> 190 | Integer.MIN_VALUE << -190) & ~0;
        tooFewPartsIndex = 32 >>> 226 | 32 << -226;
        tooFewPartsMask = -1 >>> 86 | -1 << -86;
        tooFewPartsKey = Long.reverse(1032408197741331560L);
        partCountIndex = 37748736 >>> 54 | 37748736 << -54;
        partCountKey = Long.reverse(1032408197741331560L);
        majorPartIndex = Integer.reverse(0);
        minorPartIndex = Integer.reverse(Integer.MIN_VALUE);
        patchPartMinLength = 24576 >>> 77 | 24576 << -77;
        patchPartIndex = 33554432 >>> 152 | 33554432 << -152;
        defaultPatch = Integer.reverse(0);
        invalidVersionIndex = (1310720 >>> 49 | 1310720 << ~49 + 1) & ~0;
        invalidVersionKey = Long.reverse(-3579277820686056344L);
        invalidVersionKeyMask = Long.reverse(-4611686018427387904L);
        // Allocation and loading must happen before the first decodeSite call, because a reads
        // both arrays by index.
        decodedStrings = new String[decodedCacheSize];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
        // The public constants are built after the string tables exist. create itself decodes
        // nothing, but this order keeps table setup ahead of all later use.
        V1_20_6 = create(v1_20_6Major, v1_20_6Minor, v1_20_6Patch);
        V1_20_2 = create(v1_20_2Major, v1_20_2Minor, v1_20_2Patch);
        V1_20 = create(v1_20Major, v1_20Minor, v1_20Patch);
        V1_19_4 = create(v1_19_4Major, v1_19_4Minor, v1_19_4Patch);
        V1_19_3 = create(v1_19_3Major, v1_19_3Minor, v1_19_3Patch);
        V1_19 = create(v1_19Major, v1_19Minor, v1_19Patch);
        V1_18 = create(v1_18Major, v1_18Minor, v1_18Patch);
        V1_17 = create(v1_17Major, v1_17Minor, v1_17Patch);
        V1_16 = create(v1_16Major, v1_16Minor, v1_16Patch);
        V1_15 = create(v1_15Major, v1_15Minor, v1_15Patch);
        V1_14 = create(v1_14Major, v1_14Minor, v1_14Patch);
        V1_13 = create(v1_13Major, v1_13Minor, v1_13Patch);
        V1_12 = create(v1_12Major, v1_12Minor, v1_12Patch);
        V1_11 = create(v1_11Major, v1_11Minor, v1_11Patch);
        V1_10 = create(v1_10Major, v1_10Minor, v1_10Patch);
        V1_9 = create(v1_9Major, v1_9Minor, v1_9Patch);
        V1_8 = create(v1_8Major, v1_8Minor, v1_8Patch);
        // Parse the running server version out of Bukkit.getVersion()
        String version = Bukkit.getVersion();
        // The prefix text marks where the version number starts inside the full server string. An
        // absent prefix makes indexOf return -1, which is compared with prefixMissing.
        String prefix = PluginState.decodeSite0(prefixIndex, prefixKey ^ prefixKeyMask);
        int indexOf = version.indexOf(prefix);
        if (indexOf == prefixMissing) {
            throw new IllegalArgumentException(PluginState.decodeSite1(missingPrefixIndex & missingPrefixMask, missingPrefixKey) + version);
        }
        // The substring still begins with the prefix, because it starts at the match position and
        // not after it.
        String suffix = version.substring(indexOf);
        int indexOf1 = suffix.indexOf(PluginState.decodeSite2(suffixIndex, suffixKey ^ suffixKeyMask));
        // When the end marker is found, the text is cut from just past the prefix up to the
        // marker. indexOf1 is measured inside suffix, which itself begins at the prefix.
        if (indexOf1 != suffixMissing) {
            suffix = suffix.substring(prefix.length(), indexOf1);
        }
        // String.split treats its argument as a regular expression and drops trailing empty
        // pieces. So "20.4." splits into two parts, not three.
        String[] parts = suffix.split(PluginState.decodeSite3(separatorIndex, separatorKey));
        // Having fewer than minParts pieces is rejected with a message that carries the full
        // server string and the count actually found.
        if (parts.length < minParts) {
            throw new IllegalArgumentException(PluginState.decodeSite4(tooFewPartsIndex & tooFewPartsMask, tooFewPartsKey) + version + PluginState.decodeSite5(partCountIndex, partCountKey) + parts.length);
        }
        int major;
        int minor;
        int patch;
        try {
            major = Integer.parseInt(parts[majorPartIndex]);
            minor = Integer.parseInt(parts[minorPartIndex]);
            // The patch is optional: it is parsed only when there are at least patchPartMinLength
            // pieces, and otherwise defaultPatch is used.
            patch = parts.length >= patchPartMinLength ? Integer.parseInt(parts[patchPartIndex]) : defaultPatch;
        } catch (NumberFormatException ex) {
            throw new RuntimeException(PluginState.decodeSite6(invalidVersionIndex, invalidVersionKey ^ invalidVersionKeyMask) + version);
        }
        currentVersion = new PluginState(major, minor, patch);
    }

    public int getMajor() {
        return this.major;
    }

    /**
     * Plain factory used by the static block for the public constants. Each call returns a new
     * instance, so the constants are distinct objects.
     */
    private static PluginState create(int major, int minor, int patch) {
        return new PluginState(major, minor, patch);
    }

    // Looked up by name from createCallSite; decrypts and caches the string at the given index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-entry key is the caller's seed XORed with 3 and a fixed constant. A wrong seed
        // gives a wrong key, and decryption then fails or returns garbage.
        long key = seed ^ 3L ^ 0xa6fb2887de967d36L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string. The check-then-store is not synchronized.
        if (decodedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ErrorStrings.unmask("", (byte) 21, 69));
            }

            // Splits the 64-bit key into eight bytes, most significant first. For i = 1, key << 8
            // >>> 56 takes bits 55 to 48, and so on down to bits 7 to 0 at i = 7.
            byte[] bytes = new byte[8];
            bytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key comes from a DESKeySpec over the eight bytes,
            // and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted, read as UTF-8 and cached under the
            // same index.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private PluginState(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Checks run in a fixed order: identity, type, canEqual, then major, minor and patch. Each
     * branch returns whether its flag is nonzero, and the first difference found decides the
     * result.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return equalsSame != 0;
        }
        if (!(o instanceof PluginState)) {
            return equalsOtherType != 0;
        }
        final PluginState that = (PluginState) o;
        // Asks the other object whether it accepts this one, so that a subclass overriding
        // canEqual can refuse and keep equals symmetric.
        if (!that.canEqual(this)) {
            return equalsCannotEqual != 0;
        }
        if (this.getMajor() != that.getMajor()) {
            return equalsMajorDiffers != 0;
        }
        if (this.getMinor() != that.getMinor()) {
            return equalsMinorDiffers != 0;
        }
        if (this.getPatch() != that.getPatch()) {
            return equalsPatchDiffers != 0;
        }
        return equalsAllMatch != 0;
    }

    /**
     * Defined as the complement of isOlder. Each branch returns the low bit of its flag, so it
     * stays consistent with isOlder whenever those flags are set accordingly.
     */
    public boolean isNewerOrEqual(PluginState v) {
        return !this.isOlder(v) ? (newerOrEqualIfNotOlder & 1) != 0 : (newerOrEqualIfOlder & 1) != 0;
    }

    public int getMinor() {
        return this.minor;
    }

    /**
     * Builds the text as decoded piece, major, decoded piece, minor, decoded piece, patch, then a
     * final decoded piece. Each piece comes from a separate decodeSite call, so the first toString
     * call can trigger up to four linkages and decryptions.
     */
    @Override
    public String toString() {
        return PluginState.decodeSite7(toStringPrefixIndex & toStringPrefixMask, toStringPrefixKey) + this.getMajor()
                + PluginState.decodeSite8(toStringBeforeMinorIndex & toStringBeforeMinorMask, toStringBeforeMinorKey) + this.getMinor()
                + PluginState.decodeSite9(toStringBeforePatchIndex, toStringBeforePatchKey) + this.getPatch()
                + PluginState.decodeSite10(toStringSuffixIndex, toStringSuffixKey ^ toStringSuffixKeyMask);
    }

    public static PluginState current() {
        return PluginState.currentVersion;
    }

    /**
     * Builds a key the same way a does, from keySeed XOR a fixed constant, and fills
     * encryptedStrings from helper calls selected by the switch. Any failure, checked exceptions
     * included, is rethrown unchanged through rethrow. This makes the static initializer fail with
     * the original exception wrapped in ExceptionInInitializerError.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = 1595199561139997299L;
            long key = keySeed ^ 0xa6fb2887de967d36L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // Same big-endian byte split as in a: byte k holds bits (63 - 8k) down to (56 - 8k) of
            // the key.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) (key << k * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, skf.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            int stages = 1;
            for (int i = 0; i < stages; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringTableB.decode("", (byte) 110, 66);
                        encryptedStrings[1] = ButtonStrings.decrypt("", (byte) 110, 67);
                        encryptedStrings[2] = StringDecoderD.unmask("", (byte) 110, 69);
                        encryptedStrings[3] = ButtonText.decrypt("", (byte) 110, 67);
                        encryptedStrings[4] = ChunkStringDecoder.decode("", (byte) 110, 66);
                        encryptedStrings[5] = ErrorStrings.reveal("", (byte) 110, 65);
                        encryptedStrings[6] = StringDecryptor4.decrypt("", (byte) 110, 67);
                        encryptedStrings[7] = ButtonStrings.unscramble("", (byte) 110, 68);
                        encryptedStrings[8] = StringDecoder01.decrypt("", (byte) 110, 67);
                        encryptedStrings[9] = StringDecoder14.decode("", (byte) 110, 66);
                        encryptedStrings[10] = MessageStrings.restore("", (byte) 110, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = FooterText.unscramble("", (byte) 110, 68);
                        encryptedStrings[1] = CaptionText.decode("", (byte) 110, 66);
                        encryptedStrings[2] = ErrorTextTable.decode("", (byte) 110, 66);
                        encryptedStrings[3] = EncodedTextM.restore("", (byte) 110, 70);
                        encryptedStrings[4] = StringTableB.decode("", (byte) 110, 66);
                        encryptedStrings[5] = EncodedTextH.reveal("", (byte) 110, 65);
                        encryptedStrings[6] = HintText.unscramble("", (byte) 110, 68);
                        encryptedStrings[7] = HintText.unscramble("", (byte) 110, 68);
                        encryptedStrings[8] = StringDecoder01.restore("", (byte) 110, 70);
                        encryptedStrings[9] = EncodedTextP.unmask("", (byte) 110, 69);
                        encryptedStrings[10] = StringTableB.decode("", (byte) 110, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorText.unscramble("", (byte) 110, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderD.unscramble("", (byte) 110, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Compares parts lexicographically: major first, then minor, and patch only when both are
     * equal. For 1.19.4 against 1.20.0, the majors match and minor 19 < 20, so the
     * isNewerMinorBelow branch decides.
     */
    public boolean isNewer(PluginState v) {
        if (this.major > v.major) {
            return isNewerMajorAbove != 0;
        }
        if (this.major < v.major) {
            return isNewerMajorBelow != 0;
        }
        if (this.minor > v.minor) {
            return isNewerMinorAbove != 0;
        }
        if (this.minor < v.minor) {
            return isNewerMinorBelow != 0;
        }
        // Equal patches fall into the not-above branch, so comparing a version with itself takes
        // the isNewerPatchNotAbove flag.
        return this.patch > v.patch ? (isNewerPatchAbove & 1) != 0 : (isNewerPatchNotAbove & 1) != 0;
    }

    public int getPatch() {
        return this.patch;
    }

    /**
     * Polynomial hash ((hashInitial * p + major) * p + minor) * p + patch, with one multiplier per
     * step. int overflow wraps silently, and the result depends only on the three parts, as equals
     * requires.
     */
    @Override
    public int hashCode() {
        int seed = PluginState.hashSeed;
        return ((hashInitial * hashPrimeBeforeMajor + this.getMajor()) * hashPrimeBeforeMinor + this.getMinor()) * hashPrimeBeforePatch + this.getPatch();
    }

    // Bootstrap for the decodeSite call sites: binds them to the string decryption method
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            final MethodHandle mh = lookup.findStatic(PluginState.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringTableB.decrypt("", (byte) 13, 67), PluginState.class.getClassLoader()));
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped in a RuntimeException whose message
            // includes the requested name and type, with the original exception kept as its cause.
            throw new RuntimeException(EncodedTextP.decode("", (byte) 13, 66) + name + StringTableB.restore("", (byte) 13, 70) + type.toString(), e);
        }
    }

    /**
     * Complement of isNewer, decided by the low bit of the matching flag. Equal versions take the
     * not-newer branch.
     */
    public boolean isOlderOrEqual(PluginState v) {
        return !this.isNewer(v) ? (olderOrEqualIfNotNewer & 1) != 0 : (olderOrEqualIfNewer & 1) != 0;
    }

    /**
     * Mirror of isNewer with the comparisons reversed. For 1.20.0 against 1.19.4, major is equal
     * and 20 > 19, so the isOlderMinorAbove flag decides.
     */
    public boolean isOlder(PluginState v) {
        if (this.major < v.major) {
            return isOlderMajorBelow != 0;
        }
        if (this.major > v.major) {
            return isOlderMajorAbove != 0;
        }
        if (this.minor < v.minor) {
            return isOlderMinorBelow != 0;
        }
        if (this.minor > v.minor) {
            return isOlderMinorAbove != 0;
        }
        return this.patch < v.patch ? (isOlderPatchBelow & 1) != 0 : (isOlderPatchNotBelow & 1) != 0;
    }

    /**
     * Part of the equals contract: a subclass can override this to refuse equality with plain
     * instances.
     */
    protected boolean canEqual(Object v) {
        return v instanceof PluginState;
    }

    /**
     * The cast to T is erased at run time, so the original throwable, checked or not, propagates
     * without wrapping. The declared RuntimeException return type only lets callers write "throw
     * rethrow(x)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Slot 0 caches the linked call site for this caller. On first use the bootstrap handle is
     * invoked with a lookup, an empty name and the (int, long) -> String type, and the resulting
     * site is stored through keep.
     */
    private static String decodeSite0(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to match (int, long) -> String exactly. site has
            // already checked this, so an adapted target cannot fail here with
            // WrongMethodTypeException.
            return (String) ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(index, key);
        } catch (Throwable thrown) {
            // Errors thrown by the target, including crypto exceptions from decryption, are passed
            // through unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle once and caches it in slot 1, which all decodeSite methods
     * share. Its type is (Lookup, String, MethodType) -> Object, the same shape as createCallSite.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PluginState.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted into the matching LinkageError by failure, so
                // the cached error has the type that the bytecode linker would raise.
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The exact type every decode target must have. site compares the call site's target type
     * against this value.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and caching scheme as decodeSite0, using slot 2.
     */
    private static String decodeSite1(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decodeSite0, using slot 3.
     */
    private static String decodeSite2(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decodeSite0, using slot 4. Its result is the separator that parsing passes to
     * split.
     */
    private static String decodeSite3(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decodeSite0, using slot 5.
     */
    private static String decodeSite4(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decodeSite0, using slot 6.
     */
    private static String decodeSite5(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decodeSite0, using slot 7.
     */
    private static String decodeSite6(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decodeSite0, using slot 8, and first reached from toString.
     */
    private static String decodeSite7(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decodeSite0, using slot 9.
     */
    private static String decodeSite8(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decodeSite0, using slot 10.
     */
    private static String decodeSite9(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same scheme as decodeSite0, using slot 11, the last index of the twelve-slot array.
     */
    private static String decodeSite10(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get())
                    .getTarget()
                    .invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, never both as passed by the
     * callers here. Slot 0 and slots 2 to 11 belong to the decodeSite methods, and slot 1 to
     * bootstrapHandle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(12);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, and the slot is then re-read. When threads
         * race, all of them use whichever entry was stored first, and a losing thread's result is
         * discarded.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails every caller the same
         * way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the requested MethodType. A result that is not a CallSite, or whose
         * target type differs from it, is rejected. Errors pass through, and any other throwable
         * is wrapped in BootstrapMethodError, as the JVM does for a failed bootstrap.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first, invokes the bootstrap,
         * then passes the result through MethodHandles.identity for the class in arguments[2],
         * which casts it to that class. Failures are reported the same way as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Reuses a LinkageError cause if one is present. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, and anything
         * else to IncompatibleClassChangeError, keeping the deepest known cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Throws the given throwable unchanged through an erased generic cast, like rethrow in the
         * outer class.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

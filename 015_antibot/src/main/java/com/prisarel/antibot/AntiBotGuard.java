/*
 * Finds which Netty release is on the classpath when the class loads, keeps that version text and
 * a shared ByteBufAllocator, and turns the version into a three-int array that two predicates test
 * against fixed bounds. The static initializer first computes its integer constants, then sizes
 * and fills the encrypted string table, and only then resolves the version and the allocator.
 * Fallback and log texts are decrypted by index through method a. Each text helper links once
 * through Linkage: it gets the bootstrap handle, calls it to build a call site whose target
 * decrypts an (index, seed) pair, and caches either the site or the linkage error in a shared
 * atomic cell.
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

public class AntiBotGuard {

    /**
     * Cache of decrypted texts, indexed like encryptedStrings; a slot stays null until method a
     * first decrypts it.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts filled by initEncryptedStrings; method a reads a slot by index.
     */
    private static String[] encryptedStrings;
    private static final ByteBufAllocator sharedAllocator;
    /**
     * Evaluates to 0 in the field initializer, which runs before the static block; it serves as
     * text index 0 for knownVersionText.
     */
    private static int zeroMaskInt = (0 >>> 62 | 0 << -62) & ~0;
    private static int parsedLength;
    private static long keyMaskLongA;
    private static final String artifactVersion;
    private static long keyMaskLongB;
    private static int statusLength;
    private static int firstIndexZero;
    private static long keyMaskLongC;
    private static int secondIndexZero;
    private static int lowLimitFlag;
    private static int fourthIndexFlag;
    private static long keyMaskLongD;
    private static int secondIndexLimit;
    private static long keyMaskLongE;
    private static int decodedCacheSize;
    private static int firstIndexExpected;
    private static int thirdIndexFlag;
    private static long keyMaskLongF;
    private static int zeroFlagValue;
    private static int minusOneValue;
    private static int statusMinLength;
    private static int thirdIndexZero;
    private static long keyMaskLongG;
    private static int statusExpected;
    private static int secondLimitFlag;
    private static int thirdIndexExpected;
    private static int firstFlagMask;
    private static int fourthLimitValue;
    private static int fallbackFlagB;
    private static int minusOneValueB;
    private static int minValueFlag;
    private static int fourthFlagMask;
    private static int zeroIntValue;
    private static int fallbackFlagC;
    private static int secondIndexExpected;
    private static int decodeMaskA;
    private static int zeroValue;
    private static int thirdFlagMask;
    private static int highIndexLimit;
    private static int lowLimitValue;
    private static int fourthIndexExpected;
    private static int highLimitFlag;
    private static long keyMaskLongH;
    private static long keyMaskLongI;
    private static int maxValueFlag;
    private static int fallbackFlagA;
    private static int expectedStatusValue;
    private static int thirdLimitFlag;
    private static int powerOfTwoValue;
    private static int signedMinValue;
    private static int encryptedStringCount;
    private static int secondIndexZeroB;
    private static int secondIndexFlag;
    private static int secondIndexLimitB;
    private static int thirdIndexLimit;
    private static int firstLimitValue;
    private static int encodedCount;
    private static int thirdLimitValue;
    private static int secondLimitValue;
    private static int lowLimitFlagB;
    private static int warningArgCount;
    private static long keyLong;

    static {
        // Every int constant here comes from Integer.reverse or a rotate, and Java masks int shift
        // distances to their low five bits. Example: rotating 2048 (2^11) right by 41 shifts right
        // by 9, giving 4, while the left part shifts by 23 and overflows to 0. All of these must
        // be set before the arrays below are sized.
        keyMaskLongA = Long.reverse(5550484303296610156L);
        keyMaskLongB = Long.reverse(720575940379279360L);
        // Integer.reverse of 0xC0000000 moves bits 31 and 30 to bits 0 and 1, giving 3, which is
        // the length of the status array.
        statusLength = Integer.reverse(-1073741824);
        secondIndexZero = (0 >>> 111 | 0 << ~111 + 1) & ~0;
        expectedStatusValue = (2048 >>> 41 | 2048 << -41) & ~0;
        minValueFlag = Integer.reverse(-2147483648);
        zeroValue = Integer.reverse(0);
        powerOfTwoValue = Integer.reverse(1073741824);
        zeroFlagValue = Integer.reverse(0);
        maxValueFlag = Integer.reverse(-2147483648);
        minusOneValue = Integer.reverse(-1);
        keyMaskLongC = Long.reverse(5118138739069042540L);
        statusMinLength = (402653184 >>> 187 | 402653184 << ~187 + 1) & ~0;
        encodedCount = 0 >>> 72 | 0 << -72;
        secondIndexLimitB = Integer.reverse(-2147483648);
        thirdIndexLimit = 32768 >>> 142 | 32768 << ~142 + 1;
        parsedLength = Integer.reverse(-1073741824);
        firstIndexZero = (0 >>> 231 | 0 << ~231 + 1) & ~0;
        thirdIndexZero = Integer.reverse(-2147483648);
        secondIndexFlag = (32768 >>> 14 | 32768 << ~14 + 1) & ~0;
        thirdIndexFlag = Integer.reverse(1073741824);
        keyMaskLongD = Long.reverse(5550484303296610156L);
        keyMaskLongE = Long.reverse(720575940379279360L);
        warningArgCount = 0 >>> 136 | 0 << ~136 + 1;
        fallbackFlagA = (0 >>> 79 | 0 << ~79 + 1) & ~0;
        thirdIndexExpected = Integer.reverse(0);
        highIndexLimit = (131072 >>> 239 | 131072 << -239) & ~0;
        highLimitFlag = (0 >>> 105 | 0 << -105) & ~0;
        secondIndexZeroB = (0 >>> 78 | 0 << ~78 + 1) & ~0;
        lowLimitValue = Integer.reverse(536870912);
        lowLimitFlag = Integer.reverse(-2147483648);
        secondLimitFlag = (512 >>> 233 | 512 << ~233 + 1) & ~0;
        thirdLimitFlag = Integer.reverse(-2147483648);
        lowLimitFlagB = Integer.reverse(-2147483648);
        fourthIndexExpected = (8192 >>> 237 | 8192 << -237) & ~0;
        fourthIndexFlag = (2097152 >>> 53 | 2097152 << ~53 + 1) & ~0;
        secondIndexExpected = Integer.reverse(1073741824);
        // 1605632 is 49·2^15, so the right shift by 15 gives 49 and the left shift by 17 overflows
        // to 0.
        fourthLimitValue = 1605632 >>> 15 | 1605632 << ~15 + 1;
        thirdFlagMask = Integer.reverse(-2147483648);
        fallbackFlagC = Integer.reverse(0);
        firstIndexExpected = Integer.reverse(0);
        statusExpected = Integer.reverse(536870912);
        secondIndexLimit = (131072 >>> 49 | 131072 << ~49 + 1) & ~0;
        firstLimitValue = 32768 >>> 111 | 32768 << -111;
        thirdLimitValue = Integer.reverse(1073741824);
        // 1146880 is 35·2^15, so this gives 35, the upper bound tested by isFlaggedStatus.
        secondLimitValue = 1146880 >>> 111 | 1146880 << -111;
        firstFlagMask = Integer.reverse(-2147483648);
        fallbackFlagB = Integer.reverse(0);
        // 0x18000000 shifted right by 26 gives 6, matching encryptedStringCount (reverse of
        // 0x60000000, also 6); both tables use slots 0 to 5.
        decodedCacheSize = 402653184 >>> 122 | 402653184 << -122;
        encryptedStringCount = Integer.reverse(1610612736);
        decodeMaskA = Integer.reverse(-1073741824);
        minusOneValueB = Integer.reverse(-1);
        keyMaskLongF = Long.reverse(5118138739069042540L);
        // Integer.MIN_VALUE shifted right by 29 gives 4, the text index of the missing-Netty log
        // message.
        signedMinValue = Integer.MIN_VALUE >>> 221 | Integer.MIN_VALUE << ~221 + 1;
        keyMaskLongG = Long.reverse(5550484303296610156L);
        keyMaskLongH = Long.reverse(720575940379279360L);
        zeroIntValue = Integer.reverse(0);
        // 0x28000000 shifted right by 27 gives 5, the text index of the missing-Netty version
        // fallback.
        fourthFlagMask = (671088640 >>> 187 | 671088640 << -187) & ~0;
        keyMaskLongI = Long.reverse(5118138739069042540L);
        decodedStrings = new String[decodedCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        // This must run before the version lookup, because both fallback branches decrypt from
        // encryptedStrings.
        initEncryptedStrings();
        String version;
        try {
            // Version.identify returns a map of artifact id to Version for the Netty artifacts the
            // loader can see.
            Map versionMap = Version.identify(Version.class.getClassLoader());
            // Uses the first entry's artifactVersion. On an empty map it uses the decrypted text
            // at index 3 (3 & -1).
            version = !versionMap.isEmpty()
                    ? ((Version) versionMap.values().iterator().next()).artifactVersion()
                    : emptyMapVersion(decodeMaskA & minusOneValueB, keyMaskLongF);
        } catch (NoClassDefFoundError e) {
            // This is reached when Netty's Version class cannot load. It logs decrypted text 4
            // with an empty argument array (zeroIntValue is 0) and carries on with a fallback
            // version.
            ErrorReporter.error(noNettyLogMessage(signedMinValue, keyMaskLongG ^ keyMaskLongH), new Object[zeroIntValue]);
            version = noNettyVersion(fourthFlagMask, keyMaskLongI);
        }
        artifactVersion = version;
        ByteBufAllocator allocator;
        try {
            // The NoSuchFieldError catch below is the fallback when this static field is absent.
            allocator = ByteBufAllocator.DEFAULT;
        } catch (NoSuchFieldError e) {
            // Older Netty without ByteBufAllocator.DEFAULT: borrow the allocator of a throwaway buffer
            ByteBuf buffer = Unpooled.buffer();
            allocator = buffer.alloc();
            // The buffer exists only so its allocator can be read, so it is released right away.
            buffer.release();
        }
        sharedAllocator = allocator;
    }

    /**
     * Returns the version fixed during class initialization; it never changes afterwards.
     */
    public static String getArtifactVersion() {
        return artifactVersion;
    }

    public static ByteBufAllocator getAllocator() {
        return sharedAllocator;
    }

    /**
     * Returns true only for a parsed status of the form [4, below 1, below 35]. Example: [4,0,34]
     * gives true, while [4,0,35], [4,1,0] or null give false. The version is parsed again on every
     * call.
     */
    public static boolean isFlaggedStatus() {
        int[] status = parseStatusValues();
        // The indices are 0, 1 and 2, and the limits are 4, 1 and 35. The results come from the
        // low bit of firstFlagMask (1) or fallbackFlagB (0).
        if (status != null && status[firstIndexExpected] == statusExpected && status[secondIndexLimit] < firstLimitValue && status[thirdLimitValue] < secondLimitValue) {
            return (firstFlagMask & 1) != 0;
        }
        return (fallbackFlagB & 1) != 0;
    }

    /**
     * The checks run in order and the first match decides. Null gives false, a first value above 4
     * gives false, below 4 gives true, a second value below 1 gives true, a second value of 1 with
     * a third below 49 gives true, and anything else gives false. Example: [4,1,48] gives true and
     * [4,2,0] gives false.
     */
    public static boolean isSuspiciousStatus() {
        int[] status = parseStatusValues();
        if (status == null) {
            return fallbackFlagA != 0;
        }
        // Index 0 is compared with 4, and highLimitFlag is 0.
        if (status[thirdIndexExpected] > highIndexLimit) {
            return highLimitFlag != 0;
        }
        if (status[secondIndexZeroB] < lowLimitValue) {
            return lowLimitFlag != 0;
        }
        // Both the index and the bound here are 1, so this is true when the second value is 0 or
        // negative.
        if (status[secondLimitFlag] < thirdLimitFlag) {
            return lowLimitFlagB != 0;
        }
        // The indices are 1 and 2, the expected value is 1 and the bound is 49.
        if (status[fourthIndexExpected] == fourthIndexFlag && status[secondIndexExpected] < fourthLimitValue) {
            return (thirdFlagMask & 1) != 0;
        }
        return (fallbackFlagC & 1) != 0;
    }

    // Decrypts the string at the given index once and caches it; the bootstrap looks this method up by name.
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two fixed masks to give the 64-bit key for this text.
        long decryptionKey = seed ^ 0x50L ^ 0xf645e14372970599L;
        // The first call for an id decrypts the text and stores it; later calls return the cached
        // String. Each call builds its own Cipher, so callers share no cipher state.
        if (decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // Any failure to get the cipher or key factory becomes an unchecked exception with
                // a decrypted message.
                throw new RuntimeException(AntiBotConst.reveal("", (byte) 27, 68));
            }
            // Splits the key big-endian into 8 bytes. Example: at index 1 the shift left by 8 and
            // then right by 56 keeps the second-highest byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(decryptionKey >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte)(decryptionKey << index * 8 >>> 56);
            }
            // The DESKeySpec takes those 8 bytes, and the IV is a fresh 8-byte array.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored ciphertext is Base64-decoded, decrypted and read as UTF-8 before it is
            // cached.
            decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decodedStrings[id];
    }

    /**
     * Acts as the bootstrap for the text call sites. It finds a static method of this class by a
     * name and a decrypted descriptor, adapts it with asType to the requested type, and wraps it
     * in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotGuard.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.restore("", (byte) 11, 69), AntiBotGuard.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // The failure message includes the requested name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(ErrorStrings.decrypt("", (byte) 11, 66) + name + MessageStrings.unscramble("", (byte) 11, 70) + type.toString(), e);
        }
    }

    /**
     * Fills every slot of encryptedStrings. The loop runs once, and its case 0 writes slots 0 to
     * 5, matching the table size of 6.
     */
    private static void initEncryptedStrings() {
        try {
            keyLong = 3962049155363430578L;
            long key = keyLong ^ 0xf645e14372970599L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte)(key << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; ++pass) {
                switch(pass) {
                case 0:
                    encryptedStrings[0] = PayloadStrings.reveal("", (byte) 19, 68);
                    encryptedStrings[1] = CipherStrings.restore("", (byte) 19, 69);
                    encryptedStrings[2] = EncodedStrings.restore("", (byte) 19, 69);
                    encryptedStrings[3] = HiddenStrings.decode("", (byte) 19, 65);
                    encryptedStrings[4] = MessageStrings.unscramble("", (byte) 19, 70);
                    encryptedStrings[5] = PayloadStrings.decrypt("", (byte) 19, 66);
                    break;
                case 1:
                    encryptedStrings[0] = EncodedStrings.decrypt("", (byte) 19, 66);
                    encryptedStrings[1] = MaskedStrings.unmask("", (byte) 19, 67);
                    encryptedStrings[2] = PackedStrings.unscramble("", (byte) 19, 70);
                    encryptedStrings[3] = SealedStrings.unscramble("", (byte) 19, 70);
                    encryptedStrings[4] = DescriptorStrings.unscramble("", (byte) 19, 70);
                    encryptedStrings[5] = ScrambledStrings.unscramble("", (byte) 19, 70);
                    break;
                case 2:
                    encryptedStrings[0] = StoredStrings.unmask("", (byte) 19, 67);
                    break;
                case 4:
                    encryptedStrings[0] = WrappedStrings.restore("", (byte) 19, 69);
                    break;
                default:
                    break;
                }
            }
        }
        catch (Throwable thrown) {
            // rethrow lets checked exceptions from the cipher setup escape the static initializer
            // without being wrapped.
            throw rethrow(thrown);
        }
    }

    /**
     * Returns a fresh three-element array on each call, or null when the version is null, has
     * fewer than three pieces, or has a piece that does not parse.
     */
    @Nullable
    public static int [] parseStatusValues() {
        if (artifactVersion != null) {
            // A version equal to decrypted text 0 skips parsing and is reported as [4,0,0].
            if (knownVersionText(zeroMaskInt, keyMaskLongA ^ keyMaskLongB).equals(artifactVersion)) {
                // The array has length 3; index 0 receives 4, while indices 1 (minValueFlag) and 2
                // (powerOfTwoValue) receive 0.
                int[] arr = new int[statusLength];
                arr[secondIndexZero] = expectedStatusValue;
                arr[minValueFlag] = zeroValue;
                arr[powerOfTwoValue] = zeroFlagValue;
                return arr;
            }
            // The separator is decrypted text 1. String.split treats it as a regular expression.
            String[] pieces = artifactVersion.split(versionSeparator(maxValueFlag & minusOneValue, keyMaskLongC));
            // At least three pieces are needed, and pieces after the third are ignored.
            if (pieces.length >= statusMinLength) {
                Integer major = ObfuscatedStrings.parseInteger(pieces[encodedCount]);
                Integer middle = ObfuscatedStrings.parseInteger(pieces[secondIndexLimitB]);
                Integer minor = ObfuscatedStrings.parseInteger(pieces[thirdIndexLimit]);
                // A null from parseInteger for any of the three pieces rejects the whole version.
                if (major == null || middle == null || minor == null) {
                    // Logs decrypted text 2 followed by the raw version, with an empty argument
                    // array.
                    ErrorReporter.warn(parseFailurePrefix(thirdIndexFlag, keyMaskLongD ^ keyMaskLongE) + artifactVersion, new Object[warningArgCount]);
                    return null;
                }
                // Stores major, middle and minor at indices 0, 1 and 2 (firstIndexZero,
                // thirdIndexZero and secondIndexFlag).
                int[] arr = new int[parsedLength];
                arr[firstIndexZero] = major;
                arr[thirdIndexZero] = middle;
                arr[secondIndexFlag] = minor;
                return arr;
            }
        }
        return null;
    }

    /**
     * Generic sneaky throw: T is inferred as unchecked, so any Throwable is thrown unwrapped.
     * Callers write "throw rethrow(x)" so the compiler knows control ends there.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Gets text 3 through call-site cell 0. The first caller links the site, a LinkageError is
     * cached in the cell, and later calls reuse whichever outcome was stored.
     */
    private static String emptyMapVersion(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The String cast is part of the invokeExact signature (int,long)String. Without it
            // the call would fail with WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Errors from the stored result or from decryption are passed through unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle of this class's static method of bootstrapType.
     * ReflectiveOperationExceptions are turned into matching LinkageErrors so that they can be
     * cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotGuard.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the signature of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Matches the signature of method a, (int, long) returning String. Linkage.site requires the
     * call site's target to have exactly this type.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as emptyMapVersion but with cell 2; it is used for text 4.
     */
    private static String noNettyLogMessage(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Same pattern with cell 3; it is used for text 5.
     */
    private static String noNettyVersion(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Same pattern with cell 4; it is used for text 0.
     */
    private static String knownVersionText(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Same pattern with cell 5; it is used for text 1.
     */
    private static String versionSeparator(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
     * Same pattern with cell 6; it is used for text 2.
     */
    private static String parseFailurePrefix(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    // Emulates invokedynamic linkage: each cell holds a linked value or the error that linking raised.
    private static final class Linkage {
        /**
         * There are seven cells: 1 holds the bootstrap handle, and 0 and 2 to 6 hold the text call
         * sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The compareAndSet stores only into an empty cell, so the first writer wins. Returning
         * the cell's contents gives every racing caller the same value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a link that failed keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type). It rejects a result that is not a
         * CallSite, or whose target type differs from the requested type at arguments[2].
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
                // Errors propagate as they are, and any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. It passes the bootstrap's result through an identity handle of the class
         * given at arguments[2], which converts the result to that type.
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
         * Reuses a LinkageError cause when there is one. Otherwise it maps IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException to their Error counterparts, and anything
         * else to IncompatibleClassChangeError.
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
            // The cause is the original's cause when present, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as AntiBotGuard.rethrow, used by the text helpers.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

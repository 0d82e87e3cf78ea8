/*
 * Finds the Netty version on the classpath and tests whether it falls within a required range. The
 * static initializer sets the index and limit fields and fills a table of encoded strings. It then
 * reads the version that Netty's Version.identify reports or, when none is reported, a string
 * returned through a lazily linked call site. parseVersionParts splits that version into major,
 * minor and patch integers, and isTargetVersion compares them with the stored limits. Call sites
 * and the bootstrap handle are linked once and cached in Linkage cells, so later calls reuse them
 * or rethrow the same linkage error.
 */
package com.prisarel.antibot;

import io.netty.util.Version;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * All fields are static and assigned in the static initializer; decodedStrings is the exception,
 * since decryptString fills its entries one at a time.
 */
public class VersionCheck {
    private static int minorPartIndex;
    private static int majorCheckSlot;
    private static int minorSlot;
    private static int majorPartIndex;
    private static int decodedCacheSize;
    private static int spareZero;
    /**
     * Base64 ciphertexts written by loadEncodedStrings and read by index in decryptString.
     */
    private static String[] encodedStrings;
    private static int patchSlot;
    private static int majorSlot;
    private static int mismatchResult;
    /**
     * Per-index cache of decrypted text; a null entry means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static long fallbackVersionMask;
    private static int spareFour;
    private static int patchLimit;
    private static long seed;
    private static long delimiterKey;
    private static int patchPartIndex;
    private static int malformedMessageIndex;
    /**
     * Assigned once in the static block; parseVersionParts treats a null value as an unknown
     * version and returns null.
     */
    private static final String nettyVersion;
    private static int requiredMajor;
    private static int thirdOne;
    private static int spareTwo;
    private static int encodedCount;
    private static int minorLimit;
    private static long malformedMessageKey;
    private static int minPartCount;
    private static int matchResult;
    private static int thirdZero;
    private static int otherZero;
    private static int otherOne;
    private static long fallbackVersionKey;
    private static int otherFour;
    private static int delimiterIndex;
    private static int partCount;
    private static int spareOne;
    private static int spareFortyNine;
    private static int minorCheckSlot;
    private static int patchCheckSlot;
    private static int fallbackVersionIndex;

    static {
        // Each constant is computed at load time by bit rotation or Integer/Long.reverse; shift
        // counts beyond 31 still work because Java masks int shift distances to their low five
        // bits and long distances to six.
        delimiterIndex = (0 >>> 236 | 0 << ~236 + 1) & ~0;
        // Evaluates to the same value as malformedMessageKey, which is built from the identical
        // literal.
        delimiterKey = Long.reverse(6138921497236791614L);
        minPartCount = 25165824 >>> 247 | 25165824 << -247;
        majorPartIndex = Integer.reverse(0);
        minorPartIndex = Integer.reverse(Integer.MIN_VALUE);
        patchPartIndex = 524288 >>> 210 | 524288 << ~210 + 1;
        partCount = (49152 >>> 142 | 49152 << -142) & ~0;
        majorSlot = 0 >>> 212 | 0 << ~212 + 1;
        minorSlot = 512 >>> 105 | 512 << -105;
        patchSlot = (1048576 >>> 83 | 1048576 << ~83 + 1) & ~0;
        malformedMessageIndex = (8192 >>> 109 | 8192 << -109) & ~0;
        malformedMessageKey = Long.reverse(6138921497236791614L);
        spareZero = Integer.reverse(0);
        spareFour = Integer.reverse(536870912);
        otherZero = Integer.reverse(0);
        otherFour = Integer.reverse(536870912);
        spareOne = (268435456 >>> 60 | 268435456 << ~60 + 1) & ~0;
        otherOne = 32768 >>> 15 | 32768 << -15;
        spareTwo = (256 >>> 103 | 256 << -103) & ~0;
        spareFortyNine = (196 >>> 2 | 196 << ~2 + 1) & ~0;
        thirdOne = (512 >>> 105 | 512 << -105) & ~0;
        thirdZero = Integer.reverse(0);
        majorCheckSlot = Integer.reverse(0);
        requiredMajor = Integer.reverse(536870912);
        minorCheckSlot = 256 >>> 232 | 256 << ~232 + 1;
        minorLimit = (128 >>> 199 | 128 << -199) & ~0;
        patchCheckSlot = Integer.reverse(1073741824);
        patchLimit = 2240 >>> 102 | 2240 << ~102 + 1;
        matchResult = Integer.reverse(Integer.MIN_VALUE);
        mismatchResult = Integer.reverse(0);
        decodedCacheSize = 96 >>> 101 | 96 << -101;
        encodedCount = (786432 >>> 242 | 786432 << ~242 + 1) & ~0;
        fallbackVersionIndex = Integer.reverse(1073741824);
        fallbackVersionKey = Long.reverse(-2940335351542128322L);
        // Kept apart from fallbackVersionKey; the two are XORed together only when the fallback
        // resolver is called.
        fallbackVersionMask = Long.reverse(-9079256848778919936L);
        // Both arrays must exist before loadEncodedStrings runs, because it writes into
        // encodedStrings and decryptString reads both.
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCount];
        try {
            loadEncodedStrings();
        } catch (GeneralSecurityException ex) {
            // Any checked security failure aborts class initialization, so later uses of
            // VersionCheck in the same class loader fail with NoClassDefFoundError.
            throw new ExceptionInInitializerError(ex);
        }
        // Netty's own artifact version, or a built-in fallback when none is reported
        Map versions = Version.identify(Version.class.getClassLoader());
        // If several artifacts are reported, the version comes from whichever entry the map's
        // iterator yields first.
        nettyVersion = !versions.isEmpty()
                ? ((Version) versions.values().iterator().next()).artifactVersion()
                : resolveFallbackVersion(fallbackVersionIndex, fallbackVersionKey ^ fallbackVersionMask);
    }

    /**
     * Decrypts encodedStrings[index] on first request and returns the cached text afterwards; the
     * DES key is keyPart XORed with two fixed constants, so each index needs the keyPart that
     * matches its ciphertext.
     */
    private static String decryptString(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = keyPart ^ 0x41L ^ 0xab216e5645e17a48L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A failed cipher or key-factory lookup is rethrown unchecked, carrying a message
                // built by CharMixer.unmix.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), (byte) (65 + 4), (byte) (33 + 50),
                        (byte) (40 + 7), 67, 66, (byte) (50 + 17), (byte) (24 + 23), (byte) (41 + 39), (byte) (53 + 22),
                        (byte) (29 + 38), (byte) (29 + 54), (byte) (31 + 22), (byte) (37 + 43), (byte) (16 + 81),
                        (byte) (41 + 59), (byte) (76 + 24), (byte) (11 + 94), (byte) (62 + 48), (byte) (81 + 22)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (63 + 6), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CharMixer.unmix("\u04c0\u04cd\u04cc\u048f\u04cf\u04cb\u04c6\u04cf\u04da\u04c9\u0496\u04c9\u04d7\u04de\u04d4\u04ce\u04dc\u04e2\u049e\u0803\u0829\u0823\u0816\u0825\u082b\u082c\u082d",
                        (byte) 56, 68));
            }
            // Key bytes are the 64-bit key in big-endian order, e.g. for key 0x0102030405060708
            // byte 2 is (key << 16) >>> 56, which is 0x03.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, then read as UTF-8; a wrong key
            // surfaces as BadPaddingException to the caller.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Returns a new array of partCount slots with major, minor and patch stored at their slot
     * indices, or null when the version is unknown, has too few pieces, or any of the three pieces
     * does not parse.
     */
    @Nullable
    public static int[] parseVersionParts() {
        if (nettyVersion != null) {
            // String.split reads the delimiter as a regular expression, so regex metacharacters in
            // it take effect.
            String[] parts = nettyVersion.split(resolveDelimiter(delimiterIndex, delimiterKey));
            // Guards the three index reads below against ArrayIndexOutOfBoundsException when the
            // version has fewer pieces.
            if (parts.length >= minPartCount) {
                Integer major = StringCipher2.parseInteger(parts[majorPartIndex]);
                Integer minor = StringCipher2.parseInteger(parts[minorPartIndex]);
                Integer patch = StringCipher2.parseInteger(parts[patchPartIndex]);
                // StringCipher2.parseInteger returning null marks a piece as unparseable, so all
                // three must be non-null before the array is built.
                if (major != null && minor != null && patch != null) {
                    int[] version = new int[partCount];
                    version[majorSlot] = major;
                    version[minorSlot] = minor;
                    version[patchSlot] = patch;
                    return version;
                }
                // Logged only when the piece count passes but parsing fails; too few pieces
                // returns null without a message.
                ConsoleLogger.error(resolveMalformedMessage(malformedMessageIndex, malformedMessageKey) + nettyVersion);
            }
        }
        return null;
    }

    // true for Netty 4.0.x releases below patch 35
    public static boolean isTargetVersion() {
        // A null result counts as a mismatch; otherwise all three comparisons must hold, and the
        // answer is the low bit of matchResult or mismatchResult.
        int[] version = parseVersionParts();
        return version != null && version[majorCheckSlot] == requiredMajor
                && version[minorCheckSlot] < minorLimit
                && version[patchCheckSlot] < patchLimit
                ? (matchResult & 1) != 0 : (mismatchResult & 1) != 0;
    }

    /**
     * Fills encodedStrings through the helper decoders, whose output is Base64 text that
     * decryptString later decrypts with the key for its index.
     */
    private static void loadEncodedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            InvalidKeySpecException, NoSuchPaddingException {
        seed = 8973267577663622379L;
        long key = seed ^ 0xab216e5645e17a48L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (44 + 24), (byte) (54 + 15), (byte) (59 + 24),
                (byte) (15 + 32), (byte) (20 + 47), (byte) (35 + 31), (byte) (27 + 40), (byte) (23 + 24),
                (byte) (54 + 26), (byte) (54 + 21), (byte) (62 + 5), (byte) (20 + 63), (byte) (5 + 48),
                (byte) (32 + 48), (byte) (65 + 32), (byte) (73 + 27), (byte) (41 + 59), 105, 110, (byte) (85 + 18)},
                StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (53 + 16), 83},
                StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (int) (key >>> 56);
        for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
            keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE, with a key built the same way as in decryptString.
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int count = 1;
        for (int step = 0; step < count; step++) {
            switch (step) {
                case 0:
                    encodedStrings[0] = CharScrambler.decode("\u05a8\u057f\u0583\u05a8\u0598\u0581\u058c\u0584\u0584\u05a6\u0578\u0582",
                            (byte) 126, 69);
                    encodedStrings[1] = CharShifter.decode("\u05a0\u0587\u05a2\u0571\u0593\u05b7\u0590\u05ba\u05a5\u05aa\u05bd\u05a9\u057e\u05aa\u05a2\u05b7\u05ad\u0584\u05a2\u05a2\u058f\u0597\u059e\u05a2\u05bf\u059e\u05b5\u05cd\u058c\u05a2\u05a2\u05a4",
                            (byte) 126, 69);
                    encodedStrings[2] = CharRotator.decode("\u0581\u05a2\u05a5\u058f\u0587\u05b4\u0599\u05b0\u05b7\u05a8\u0591\u0582",
                            (byte) 126, 69);
                    break;
                case 1:
                    encodedStrings[0] = CharSwapper.decode("\u0584\u0584\u05a2\u0576\u058d\u05a3\u0565\u0577\u0562\u0590\u0582\u0577",
                            (byte) 126, 67);
                    encodedStrings[1] = CharFolder.decode("\u05a0\u0587\u05a2\u0571\u0593\u05b7\u0590\u05ba\u05a5\u05aa\u05bd\u05a9\u057e\u05aa\u05a2\u05b7\u05ad\u0584\u05a2\u05a2\u058f\u0595\u05a6\u05ba\u05c0\u05a0\u0596\u058c\u0588\u05ae\u05c5\u05c0\u05a8\u05ce\u05c3\u05a1\u05cc\u05d2\u05da\u05aa\u05cd\u05b8\u05b5\u05a2",
                            (byte) 126, 69);
                    encodedStrings[2] = CharMixer.unshuffle("\u05af\u0593\u05ad\u0591\u0584\u05a9\u05b9\u05a8\u05ad\u059c\u0577\u0592\u05b7\u05a8\u058f\u059f\u05a1\u05b8\u05c5\u05be\u05a4\u05a0\u058d\u058e",
                            (byte) 126, 70);
                    break;
                case 2:
                    encodedStrings[0] = CharMasker.decode("\u05af\u0572\u05a4\u059f\u058a\u0573\u058e\u05b4\u05b1\u05b3\u05b1\u058f\u0588\u05b8\u0577\u05a1\u0596\u05b0\u059f\u0578\u05c8\u0587\u05be\u05bf\u0583\u05ac\u05c6\u05bf\u05af\u05c8\u0589\u05c6",
                            (byte) 126, 69);
                    break;
                case 4:
                    encodedStrings[0] = CharFlipper.decode("\u055a\u05aa\u05ab\u0585\u057f\u05a8\u056d\u057e\u05a5\u05a4\u056b\u05af\u0582\u05a8\u05ad\u05b1\u05a2\u05a3\u05b9\u05b8\u05b2\u0595\u0582\u0583",
                            (byte) 126, 68);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Returns the raw string with no parsing, so the result may be null.
     */
    public static String getVersion() {
        return nettyVersion;
    }

    // Each call site is linked once through the class's bootstrap method and cached in a cell
    private static String resolveFallbackVersion(int index, long key) {
        // Cell 0 is reserved for this resolver; once filled, keep never replaces it, so linking
        // happens at most once per cell.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Links through bootstrapHandle with this class's lookup, a name string and an
                // (int, long) to String type; a LinkageError is stored so every later call
                // rethrows the same error.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact call type, so the String cast and the int and long
            // arguments must match stringSiteType or a WrongMethodTypeException is thrown.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked exceptions included, without wrapping
            // it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Looks up static method c with bootstrapType and caches the handle in cell 1; reflective
     * failures become the matching LinkageError through Linkage.failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(VersionCheck.class, "c", bootstrapType()), null);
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

    /**
     * Linkage.site compares the linked target's type with this exact type, so changing it here
     * breaks linking for all three resolvers.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveDelimiter(int index, long key) {
        // Same linking pattern as resolveFallbackVersion, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resolveMalformedMessage(int index, long key) {
        // Same pattern with cell 3 and a different name string, so it links to its own call site.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking; the four cells are
     * used by the three resolvers and bootstrapHandle.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins: compareAndSet installs only into an empty cell, and reading
            // the cell back makes racing threads share one stored result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on each call instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and type, then requires the result to be a
         * CallSite whose target type equals arguments[2]. Errors pass through unchanged, while
         * other throwables, including both check failures, become BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters whose first is a Lookup, runs it, and
         * passes the result through an identity handle for the class in arguments[2], which casts
         * or unboxes it to that type.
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
         * Prefers a LinkageError cause. Otherwise it maps the reflective exception to its Error
         * counterpart, defaulting to IncompatibleClassChangeError (e.g. NoSuchMethodException
         * becomes NoSuchMethodError), and attaches the original cause, or the exception itself
         * when there is none.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The unchecked cast is erased, so any Throwable, checked ones included, is thrown without
         * being declared; the RuntimeException return type lets callers write throw pass(...) so
         * the compiler sees that path end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

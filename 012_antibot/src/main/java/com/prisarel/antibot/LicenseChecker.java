/*
 * Works out once, during class initialization, which Netty version is on the classpath, and
 * exposes it together with a shared ByteBufAllocator. The version string comes from Netty's
 * Version.identify, or from encrypted string constants when Netty reports no artifacts or its
 * classes cannot be loaded. Those constants are DES-decrypted lazily by a, which is reached
 * through MutableCallSite objects that are linked on first use and cached in CallSiteLinkage.
 * parseHostInfo turns the version into an int triple, and isBlockedHost and isVerifiedHost compare
 * that triple against bounds held in static int fields that are set in the static initializer.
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

/**
 * All state is static; apart from the decrypted-string cache and the linkage cells, which fill on
 * demand, every field is written only while the class initializes.
 */
public class LicenseChecker {

    private static int delimiterIndex;
    private static int microPartIndex;
    private static int olderMajorResult;
    private static long fallbackKey;
    /**
     * One Base64 ciphertext per slot, filled by initEncryptedStrings; a decodes and decrypts the
     * entry at the index it is given.
     */
    private static String[] encryptedStrings;
    private static final String nettyVersion;
    private static long errorPrefixKey;
    private static final ByteBufAllocator allocator;
    private static int resultMinorIndex;
    private static int legacyMajorIndex;
    private static int newerMajorResult;
    private static int olderMinorIndex;
    private static int missingVersionIndex;
    private static int markerMicro;
    private static int olderMicroResult;
    private static int fallbackIndex;
    private static int fallbackIndexMask;
    private static int maxMajor;
    private static int legacyMinorIndex;
    private static int legacyMicro;
    private static int patchMicroIndex;
    private static int minMicro;
    private static int newerMajorIndex;
    private static int markerIndex = Integer.reverse(0);
    private static int modernResult;
    private static long keySeed;
    private static long delimiterKey;
    private static int legacyMinor;
    private static int noVersionResult;
    private static int resultMicroIndex;
    private static int currentResult;
    private static int olderMajorIndex;
    private static int legacyResult;
    private static long errorPrefixKeyMask;
    private static int minMajor;
    private static int minMinor;
    private static int olderMinorResult;
    private static int resultLength;
    private static int missingNettyIndex;
    private static int minPartCount;
    private static long markerKey = Long.reverse(-2411122268703257979L);
    private static int markerMicroIndex;
    private static int patchMinorIndex;
    private static long delimiterKeyMask;
    private static int resultMajorIndex;
    private static int encryptedCount;
    private static int legacyMicroIndex;
    private static long missingNettyKey;
    private static int missingNettyIndexMask;
    private static long missingVersionKey;
    private static int markerMinor;
    private static int minorPartIndex;
    private static int decryptedCount;
    private static int missingNettyArgCount;
    private static int legacyMajor;
    private static int majorPartIndex;
    private static int markerMajor;
    private static int markerMinorIndex;
    private static int errorArgCount;
    /**
     * Lazy cache parallel to encryptedStrings: a null entry means that slot has not been decrypted
     * yet.
     */
    private static String[] decryptedStrings;
    private static int errorPrefixIndex;
    private static int patchMinor;
    private static int markerMajorIndex;
    private static long missingVersionKeyMask;
    /**
     * The x >>> n | x << -n idiom is a 32-bit rotate right by n mod 32, and & ~0 changes nothing;
     * here 48 rotated right by 68 mod 32 = 4 gives 3, so the marker triple has three entries.
     */
    private static int markerLength = (48 >>> 68 | 48 << -68) & ~0;

    static {
        // The order matters: constants first, then the two arrays, then initEncryptedStrings, and
        // only then the version lookup, because the fallback paths call a, which reads
        // encryptedStrings.
        markerMajorIndex = (0 >>> 207 | 0 << -207) & ~0;
        markerMajor = Integer.reverse(536870912);
        markerMinorIndex = (512 >>> 137 | 512 << ~137 + 1) & ~0;
        markerMinor = Integer.reverse(0);
        markerMicroIndex = Integer.reverse(1073741824);
        markerMicro = 0 >>> 238 | 0 << ~238 + 1;
        delimiterIndex = Integer.reverse(Integer.MIN_VALUE);
        // Key and mask are kept apart and combined by XOR only at the call in parseHostInfo; the
        // other key/mask pairs below work the same way.
        delimiterKey = Long.reverse(-1690546328323978619L);
        delimiterKeyMask = Long.reverse(3891110078048108544L);
        minPartCount = (-1073741824 >>> 126 | -1073741824 << ~126 + 1) & ~0;
        // Integer.reverse mirrors the bit order, so 0 stays 0, Integer.MIN_VALUE (bit 31 only)
        // becomes 1 and 1073741824 (bit 30 only) becomes 2; the three part indexes therefore pick
        // the first, second and third pieces of the split version.
        majorPartIndex = Integer.reverse(0);
        minorPartIndex = Integer.reverse(Integer.MIN_VALUE);
        microPartIndex = Integer.reverse(1073741824);
        // -1073741824 has bits 31 and 30 set, which reverse to bits 0 and 1, so the parsed-version
        // array has length 3.
        resultLength = Integer.reverse(-1073741824);
        resultMajorIndex = (0 >>> 111 | 0 << ~111 + 1) & ~0;
        resultMinorIndex = (131072 >>> 241 | 131072 << -241) & ~0;
        resultMicroIndex = 2 >>> 160 | 2 << ~160 + 1;
        errorPrefixIndex = (8388608 >>> 246 | 8388608 << -246) & ~0;
        errorPrefixKey = Long.reverse(-1690546328323978619L);
        errorPrefixKeyMask = Long.reverse(3891110078048108544L);
        errorArgCount = 0 >>> 132 | 0 << -132;
        noVersionResult = Integer.reverse(0);
        newerMajorIndex = Integer.reverse(0);
        maxMajor = (524288 >>> 177 | 524288 << -177) & ~0;
        newerMajorResult = 0 >>> 140 | 0 << ~140 + 1;
        olderMajorIndex = Integer.reverse(0);
        minMajor = (8388608 >>> 85 | 8388608 << ~85 + 1) & ~0;
        olderMajorResult = Integer.reverse(Integer.MIN_VALUE);
        olderMinorIndex = Integer.reverse(Integer.MIN_VALUE);
        minMinor = Integer.reverse(Integer.MIN_VALUE);
        olderMinorResult = (16384 >>> 110 | 16384 << ~110 + 1) & ~0;
        patchMinorIndex = (262144 >>> 146 | 262144 << -146) & ~0;
        patchMinor = 134217728 >>> 219 | 134217728 << ~219 + 1;
        patchMicroIndex = Integer.reverse(1073741824);
        minMicro = Integer.reverse(-1946157056);
        olderMicroResult = Integer.reverse(Integer.MIN_VALUE);
        currentResult = Integer.reverse(0);
        legacyMajorIndex = (0 >>> 45 | 0 << -45) & ~0;
        legacyMajor = 2 >>> 127 | 2 << -127;
        legacyMinorIndex = Integer.reverse(Integer.MIN_VALUE);
        legacyMinor = (Integer.MIN_VALUE >>> 191 | Integer.MIN_VALUE << ~191 + 1) & ~0;
        legacyMicroIndex = Integer.reverse(1073741824);
        legacyMicro = Integer.reverse(-1006632960);
        legacyResult = Integer.reverse(Integer.MIN_VALUE);
        modernResult = Integer.reverse(0);
        decryptedCount = Integer.reverse(1610612736);
        // Both counts come from the same expression, so the two arrays have equal length and a can
        // use one index for both.
        encryptedCount = Integer.reverse(1610612736);
        fallbackIndex = 805306368 >>> 220 | 805306368 << ~220 + 1;
        fallbackIndexMask = Integer.reverse(-1);
        fallbackKey = Long.reverse(-2411122268703257979L);
        missingNettyIndex = Integer.MIN_VALUE >>> 157 | Integer.MIN_VALUE << -157;
        missingNettyIndexMask = -1 >>> 166 | -1 << -166;
        missingNettyKey = Long.reverse(-2411122268703257979L);
        missingNettyArgCount = (0 >>> 195 | 0 << ~195 + 1) & ~0;
        missingVersionIndex = (335544320 >>> 154 | 335544320 << -154) & ~0;
        missingVersionKey = Long.reverse(-1690546328323978619L);
        missingVersionKeyMask = Long.reverse(3891110078048108544L);
        // Both arrays must exist before initEncryptedStrings writes into encryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        String version;
        try {
            // Version.identify maps artifact ids to Version objects; only the first entry in the
            // map's iteration order is used.
            Map engineVersions = Version.identify(Version.class.getClassLoader());
            if (!engineVersions.isEmpty()) {
                Version engineVersion = (Version) engineVersions.values().iterator().next();
                version = engineVersion.artifactVersion();
            } else {
                // fallbackIndexMask is Integer.reverse(-1), which is -1 with all bits set, so the
                // AND leaves the slot index unchanged.
                version = fallbackVersion(fallbackIndex & fallbackIndexMask, fallbackKey);
            }
        } catch (NoClassDefFoundError ex) {
            Logger2.info(logNoClassMessage(missingNettyIndex & missingNettyIndexMask, missingNettyKey),
                    new Object[missingNettyArgCount]);
            version = fallbackNettyVersion(missingVersionIndex, missingVersionKey ^ missingVersionKeyMask);
        }
        // nettyVersion is final, and each path through the try block assigns version exactly once
        // before this line.
        nettyVersion = version;
        // Computed after the version so that a missing allocator field does not prevent the
        // version from being recorded.
        allocator = getByteBufAllocator();
    }

    public static String getNettyVersion() {
        return nettyVersion;
    }

    public static ByteBufAllocator getAllocator() {
        return allocator;
    }

    /**
     * Returns Netty's default allocator, or, when the loaded Netty has no DEFAULT field, the
     * allocator behind a throwaway unpooled buffer, which is released at once so its reference
     * count does not leak.
     */
    private static ByteBufAllocator getByteBufAllocator() {
        try {
            return ByteBufAllocator.DEFAULT;
        } catch (NoSuchFieldError ex) {
            ByteBuf buf = Unpooled.buffer();
            ByteBufAllocator alloc = buf.alloc();
            buf.release();
            return alloc;
        }
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = -6822645588171976425L;
            // Same key derivation as in a, except that a also XORs its seed with 0x6c.
            long key = keySeed ^ 0x7db15c20626f6e83L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight big-endian bytes: shifting left by 8*i and then unsigned
            // right by 56 isolates byte i, so 0x0102030405060708 gives {1,2,3,4,5,6,7,8}.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }
            // DES works on 8-byte blocks, so the IV must be exactly eight bytes long.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int steps = 1;
            for (int elementarySwitch = 0;
                    elementarySwitch < steps;
                    elementarySwitch++) {

                switch (elementarySwitch) {
                    case 0:
                        encryptedStrings[0] = StringDecoder.unmask("",
                                (byte) 31, 69);
                        encryptedStrings[1] = TextDecoder.reveal("",
                                (byte) 31, 68);
                        encryptedStrings[2] = StringCipher.restore("",
                                (byte) 31, 70);
                        encryptedStrings[3] = TextCipher.unmask("",
                                (byte) 31, 69);
                        encryptedStrings[4] = StringScrambler.restore("",
                                (byte) 31, 70);
                        encryptedStrings[5] = TextDecoder.reveal("",
                                (byte) 31, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringCipherF.unscramble("",
                                (byte) 31, 67);
                        encryptedStrings[1] = TextScrambler.restore("",
                                (byte) 31, 70);
                        encryptedStrings[2] = StringMask.restore("",
                                (byte) 31, 70);
                        encryptedStrings[3] = TextMask.decode("",
                                (byte) 31, 65);
                        encryptedStrings[4] = ConstantDecoder.reveal("",
                                (byte) 31, 68);
                        encryptedStrings[5] = ButtonTextDecoder.restore("",
                                (byte) 31, 70);
                        break;
                    case 2:
                        encryptedStrings[0]
                                = StringScrambler.decrypt("",
                                        (byte) 31, 66);
                        break;
                    case 4:
                        encryptedStrings[0]
                                = StringCipherF.decrypt("",
                                        (byte) 31, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unwrapped, so class initialization fails with the
            // real cause rather than a generic wrapper.
            throw rethrowUnchecked(throwable);
        }
    }

    // Looked up by name ("a") from the call site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The 64-bit DES key is the caller's seed XOR 0x6c XOR a fixed constant, so each call site
        // passes the seed matching its slot.
        long key = seed ^ 0x6cL ^ 0x7db15c20626f6e83L;

        // Decryption happens only on the first request for a slot; if it throws, the slot stays
        // null and the next call tries again.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Only failures to obtain the cipher or key factory are wrapped here; key and
                // padding errors later in the method propagate as the declared checked exceptions.
                throw new RuntimeException(StringDecryptorD.restore("", (byte) 48, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in one doFinal call, and the plaintext
            // bytes are read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Compares the detected Netty version (major, minor, micro) against fixed bounds.
    public static boolean isBlockedHost() {
        // Checks run in a fixed order and the first one that matches decides the answer; a missing
        // or unparsable version returns noVersionResult.
        int[] parsedVersion = parseHostInfo();

        if (parsedVersion == null) {
            return noVersionResult != 0;
        }

        // The major number is checked against the upper bound before the lower bound, so a version
        // above maxMajor never reaches the later checks.
        if (parsedVersion[newerMajorIndex] > maxMajor) {
            return newerMajorResult != 0;
        }

        if (parsedVersion[olderMajorIndex] < minMajor) {
            return olderMajorResult != 0;
        }

        // The minor bound is checked whether or not the major number equals minMajor.
        if (parsedVersion[olderMinorIndex] < minMinor) {
            return olderMinorResult != 0;
        }

        // Only the low bit of olderMicroResult or currentResult is tested, whereas the earlier
        // flags count as true when any bit is set.
        return parsedVersion[patchMinorIndex] == patchMinor && parsedVersion[patchMicroIndex] < minMicro
                ? (olderMicroResult & 1) != 0
                : (currentResult & 1) != 0;
    }

    /**
     * && binds tighter than ?:, so the whole conjunction chooses between legacyResult and
     * modernResult, and a null triple falls through to modernResult; the legacy branch needs an
     * exact major match plus minor and micro below their bounds.
     */
    public static boolean isVerifiedHost() {
        int[] parsedVersion = parseHostInfo();
        return parsedVersion != null
                && parsedVersion[legacyMajorIndex] == legacyMajor
                && parsedVersion[legacyMinorIndex] < legacyMinor
                && parsedVersion[legacyMicroIndex] < legacyMicro
                        ? (legacyResult & 1) != 0
                        : (modernResult & 1) != 0;
    }

    @Nullable
    public static int[] parseHostInfo() {
        // No version means no triple; both callers treat null as its own case.
        if (nettyVersion == null) {
            return null;
        }
        // A version equal to the decrypted marker string bypasses parsing and returns a fixed
        // triple; nettyVersion is non-null here, so equals cannot throw.
        if (markerValue(markerIndex, markerKey).equals(nettyVersion)) {
            int[] undefinedHostVersion = new int[markerLength];
            undefinedHostVersion[markerMajorIndex] = markerMajor;
            undefinedHostVersion[markerMinorIndex] = markerMinor;
            undefinedHostVersion[markerMicroIndex] = markerMicro;
            return undefinedHostVersion;
        }

        // String.split treats its argument as a regular expression, so the decrypted delimiter is
        // matched as a pattern.
        String[] splitVersion = nettyVersion
                .split(splitDelimiter(delimiterIndex, delimiterKey ^ delimiterKeyMask));
        // Fewer than minPartCount pieces yields null; pieces after the third are ignored, so a
        // suffix such as a build qualifier after the third delimiter does not matter.
        if (splitVersion.length < minPartCount)
            return null;
        Integer parsedIndexZero = StringDecryptor5.parseInteger(splitVersion[majorPartIndex]);
        Integer parsedIndexOne = StringDecryptor5.parseInteger(splitVersion[minorPartIndex]);
        Integer parsedIndexTwo = StringDecryptor5.parseInteger(splitVersion[microPartIndex]);
        // parseInteger signals an unparsable piece with null; the whole version is then logged at
        // debug level and rejected.
        if (parsedIndexZero == null || parsedIndexOne == null || parsedIndexTwo == null) {
            Logger2.debug(errorPrefix(errorPrefixIndex, errorPrefixKey ^ errorPrefixKeyMask) + nettyVersion,
                    new Object[errorArgCount]);
            return null;
        }

        // A new array is built on every call, so a caller can change the returned triple without
        // affecting later calls.
        int[] result = new int[resultLength];
        result[resultMajorIndex] = parsedIndexZero;
        result[resultMinorIndex] = parsedIndexOne;
        result[resultMicroIndex] = parsedIndexTwo;
        return result;
    }

    /**
     * Resolves the static target by name with the descriptor decrypted below, adapts it to the
     * requested call-site type with asType, and wraps it in a MutableCallSite; any lookup or
     * adaptation failure becomes a RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(LicenseChecker.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherF.unmask("", (byte) 60, 69),
                            LicenseChecker.class.getClassLoader()))
                    .asType(methodType));
        } catch (Exception ex) {
            throw new RuntimeException(ButtonTextDecoder.decrypt("", (byte) 60, 66) + name
                    + MessageCipher.reveal("", (byte) 60, 68)
                    + methodType.toString(), ex);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable escape without being declared or wrapped;
     * the method never returns, and callers write throw before the call only to satisfy the
     * compiler.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable)
            throws T {
        throw (T) throwable;
    }

    /**
     * The exact (int, long) to String type every string call site must have, because invokeExact
     * in the accessors needs an exact match.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Resolves the bootstrap method handle once and keeps it in cell 1; reflective failures are
     * converted to matching LinkageErrors and cached, so every later call rethrows the same error
     * instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(LicenseChecker.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * Holds each linked value, or the LinkageError raised while linking it, in one of seven slots:
     * cell 1 for the bootstrap handle and cells 0 and 2 to 6 for the six string accessors.
     */
    private static final class CallSiteLinkage {

        private static final AtomicReferenceArray<CallSiteLinkage> cells
                = new AtomicReferenceArray<>(7);

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // Only the first store into a slot wins; a thread that loses the race gets the value
            // another thread stored, so every caller sees the same linkage.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is thrown again on every use, so a slot that failed once keeps failing.
         */
        private Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                MethodType bootstrapType = bootstrap.type();
                boolean validConstantBootstrap = bootstrapType.parameterCount() >= 2
                        && bootstrapType.parameterType(0) == MethodHandles.Lookup.class;
                if (!validConstantBootstrap) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                // Accepts the bootstrap result only if it is a CallSite whose target type equals
                // the requested type in args[2]; Errors pass through and any other throwable is
                // wrapped in BootstrapMethodError.
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Uses the cause directly when it already is a LinkageError; otherwise the error type
         * follows the exception type (IllegalAccessException to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * anything else to IncompatibleClassChangeError), with the original cause, or the
         * exception itself, attached.
         */
        private static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, so exceptions thrown by a, including its
         * checked ones, reach the caller unchanged.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable t)
                throws T {
            throw (T) t;
        }
    }

    /**
     * Links a call site in cell 0 on the first call, caching either the site or the LinkageError,
     * then calls its target with the caller's index and seed; the other five string accessors
     * follow the same pattern, each with its own cell.
     */
    private static String fallbackVersion(int seed0, long seed1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType());
                cached = CallSiteLinkage.keep(0, site, null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // The (String) cast and the int and long argument types form the exact signature
            // invokeExact checks against stringSiteType; changing either causes
            // WrongMethodTypeException.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(seed0, seed1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 2: text for the log entry written when Netty classes cannot be loaded.
     */
    private static String logNoClassMessage(int seed0, long seed1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType());
                cached = CallSiteLinkage.keep(2, site, null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(seed0, seed1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 3: version string used when Netty classes cannot be loaded.
     */
    private static String fallbackNettyVersion(int seed0, long seed1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType());
                cached = CallSiteLinkage.keep(3, site, null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(seed0, seed1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 4: the marker version that parseHostInfo maps to a fixed triple.
     */
    private static String markerValue(int seed0, long seed1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(4);
        if (cached == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType());
                cached = CallSiteLinkage.keep(4, site, null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(seed0, seed1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 5: the pattern used to split the version into parts.
     */
    private static String splitDelimiter(int seed0, long seed1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(5);
        if (cached == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType());
                cached = CallSiteLinkage.keep(5, site, null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(seed0, seed1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 6: prefix of the debug message logged for an unparsable version.
     */
    private static String errorPrefix(int seed0, long seed1) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(6);
        if (cached == null) {
            try {
                Object site = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType());
                cached = CallSiteLinkage.keep(6, site, null);
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(seed0, seed1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

}

/*
 * Holds a table of Base64 ciphertexts filled during class initialization and decrypts entries on
 * demand with a key built as a DESKeySpec, keeping each plaintext in a cache array. Lookups go
 * through lazily linked method-handle call sites: each decodeLinked method resolves its site once
 * through the bootstrap handle, stores the site or the LinkageError in its own slot of
 * CallSiteCache.cells, then invokes the site's target with an index and a seed. formatCount picks
 * a prefix text by comparing a count against a ladder of limits and appends the raw or formatted
 * count, while sum totals an AtomicIntegerArray.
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
import java.util.concurrent.atomic.AtomicIntegerArray;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringCrypt {

    /**
     * The *Limit fields are the thresholds formatCount tests, and each *Index and *Key pair, with
     * a mask where present, selects and unlocks the prefix text for one tier.
     */
    private static long highKey;
    private static long lowLimit;
    private static int topIndex;
    private static int lowIndexMask;
    private static int lowIndex;
    private static int separatorIndex;
    private static int highIndex;
    private static int startIndex;
    private static int topIndexMask;
    private static long plainLimit;
    private static long topKey;
    private static long desKeySeed;
    private static int mediumIndex;
    private static int cacheSize;
    private static long mediumKeyMask;
    private static long zeroKey;
    private static long mediumKey;
    private static int plainIndexMask;
    private static int zeroIndex = Integer.reverse(0);
    private static long mediumLimit;
    private static long separatorKey;
    /**
     * Final, so it is assigned exactly once, at the end of the static block.
     */
    private static final String separator;
    private static int plainIndex;
    private static long lowKey;
    /**
     * Plaintext per index, null until a() decodes that index; cacheSize must cover every index
     * passed to a().
     */
    private static String[] decodedCache;
    private static int encodedCount;
    private static long highLimit;
    private static long separatorKeyMask;
    private static long zeroKeyMask;
    private static long plainKey;
    /**
     * Base64 ciphertexts, indexed the same way as decodedCache.
     */
    private static String[] encodedStrings;

    static {
        // Order matters below: both arrays must exist before initEncodedStrings fills one of them,
        // and separator is decoded last because its lookup reads the filled table and links call
        // site 0.
        zeroKey = Long.reverse(4463545715102052901L);
        zeroKeyMask = Long.reverse(-3314649325744685056L);
        plainLimit = Long.reverse(3422735716801576960L);
        plainIndex = 2048 >>> 107 | 2048 << -107;
        plainIndexMask = (-1 >>> 171 | -1 << ~171 + 1) & ~0;
        plainKey = Long.reverse(-1156946619856326107L);
        lowLimit = Long.reverse(4296434044511453184L);
        lowIndex = Integer.reverse(1073741824);
        lowIndexMask = (-1 >>> 32 | -1 << ~32 + 1) & ~0;
        lowKey = Long.reverse(-1156946619856326107L);
        mediumLimit = Long.reverse(7309342195222315008L);
        mediumIndex = Integer.reverse(-1073741824);
        mediumKey = Long.reverse(4463545715102052901L);
        mediumKeyMask = Long.reverse(-3314649325744685056L);
        highLimit = Long.reverse(3654671097611157504L);
        highIndex = Integer.reverse(536870912);
        highKey = Long.reverse(-1156946619856326107L);
        topIndex = Integer.reverse(-1610612736);
        topIndexMask = -1 >>> 54 | -1 << ~54 + 1;
        topKey = Long.reverse(-1156946619856326107L);
        startIndex = 0 >>> 226 | 0 << ~226 + 1;
        cacheSize = (229376 >>> 175 | 229376 << ~175 + 1) & ~0;
        encodedCount = (1792 >>> 72 | 1792 << -72) & ~0;
        separatorIndex = Integer.reverse(1610612736);
        separatorKey = Long.reverse(4463545715102052901L);
        separatorKeyMask = Long.reverse(-3314649325744685056L);
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        separator = decodeLinked0(separatorIndex, separatorKey ^ separatorKeyMask);
    }

    // Bootstrap for the linked decode calls: binds them to the method named "a" below.
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves a static method of this class by name and descriptor, adapts it with asType to
        // the type the caller asked for and wraps it in a MutableCallSite; any failure becomes a
        // RuntimeException whose message carries the requested name and type.
        try {
            return new MutableCallSite(lookup.findStatic(
                    StringCrypt.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorTexts.decode("", (byte) ('&'), 65), StringCrypt.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextsA.reveal("", (byte) (38), 70) + name + BootstrapTextsH.unmask("", (byte) (38), 68) + type.toString(), e);
        }
    }

    // Decrypts and caches the entry at the given index with a DES key derived from the seed.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Only the first decode of an index is cached, so later calls return that text whatever
        // seed they pass.
        long deriveKey = seed ^ 0x4bL ^ 0xc01c8e064db2534cL;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original exception is not attached as the cause here.
                throw new RuntimeException(AccountTexts.unmask("", (byte) ('w'), 68));
            }
            // The key is laid out big-endian: byte i holds bits 63-8i down to 56-8i, so
            // 0x0102030405060708L gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (deriveKey >>> 56);
            for (int position = 1; position < 8; position++) {
                // Shifting left by 8*position drops the higher bytes and the unsigned shift by 56
                // leaves the wanted one; for position 2 and 0x0102030405060708L, << 16 gives
                // 0x0304050607080000L and >>> 56 gives 0x03.
                keyBytes[position] = (byte) (deriveKey << (position * 8) >>> 56);
            }
            // The IV is eight zero bytes for every entry.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded to bytes, decrypted in one doFinal call and read as UTF-8
            // before it is cached.
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    /**
     * Adds elements from startIndex to the end into a long, which cannot overflow: even the
     * largest possible array of extreme int values stays near 2^62. Each element is read
     * separately, so under concurrent updates the total is not a snapshot of one moment.
     */
    public static long sum(AtomicIntegerArray array) {
        long total = 0;
        for (int index = startIndex; index < array.length(); ++index) total += array.get(index);
        return total;
    }

    /**
     * Fills encodedStrings from the helper decoders; any throwable, checked or not, is rethrown
     * unchanged through rethrow, so a failure here surfaces from the static initializer and class
     * initialization fails.
     */
    private static void initEncodedStrings() {
        try {
            desKeySeed = -6606786375510552644L;
            long deriveKey = desKeySeed ^ 0xc01c8e064db2534cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (deriveKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (deriveKey << (position * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each slot gets the Base64 text that a() later decrypts for that index.
                        encodedStrings[0x0] = CipherStringDecryptor.unwrap("", (byte) 3, 69);
                        encodedStrings[0x1] = BootstrapTextsH.decode("", (byte) 3, 65);
                        encodedStrings[0x2] = MessageStringDC.unmask("", (byte) 3, 68);
                        encodedStrings[0x3] = EncodedStrings01.decipher("", (byte) 3, 66);
                        encodedStrings[0x4] = BootstrapTextsF.unscramble("", (byte) 3, 67);
                        encodedStrings[0x5] = PathStringC.decode("", (byte) 3, 65);
                        encodedStrings[0x6] = BootstrapTextsA.decipher("", (byte) 3, 66);
                        break;
                    case 1:
                        encodedStrings[0x0] = DescriptorText.decipher("", (byte) 3, 66);
                        encodedStrings[0x1] = MessageStringDC.reveal("", (byte) 3, 70);
                        encodedStrings[0x2] = BootstrapTextsF.reveal("", (byte) 3, 70);
                        encodedStrings[0x3] = StringDecoderC.decipher("", (byte) 3, 66);
                        encodedStrings[0x4] = ErrorTextsA.decipher("", (byte) 3, 66);
                        encodedStrings[0x5] = ErrorMessageDecoder.decipher("", (byte) 3, 66);
                        encodedStrings[0x6] = ChecksumDecoder.unwrap("", (byte) 3, 69);
                        break;
                    case 2:
                        encodedStrings[0x0] = BitDecoder.decipher("", (byte) 3, 66);
                        break;
                    case 4:
                        encodedStrings[0x0] = ByteStringReader.unmask("", (byte) 3, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Written as throw so the compiler sees this path end; rethrow itself never returns.
            throw rethrow(thrown);
        }
    }

    /**
     * Tiers are tested in the order written and the first limit the count is below wins: a count
     * of zero or below, such as -5, gets only its own text, a count below plainLimit gets a prefix
     * plus its decimal digits, and larger counts get a tier prefix plus DurationFormatter's
     * rendering, the last tier taking everything at or above highLimit.
     */
    public static String formatCount(long count) {
        if (count <= 0L) {
            return decodeLinked1(zeroIndex, zeroKey ^ zeroKeyMask);
        }
        if (count < plainLimit) {
            // String concatenation renders the long in decimal, so a count of 42 appears as the
            // prefix followed by 42.
            return decodeLinked2(plainIndex & plainIndexMask, plainKey) + count;
        }
        // Formatted once before the tier is chosen, since every remaining branch appends it.
        String displayText = DurationFormatter.formatCount(count);
        if (count < lowLimit) {
            return decodeLinked3(lowIndex & lowIndexMask, lowKey) + displayText;
        } else if (count < mediumLimit) {
            return decodeLinked4(mediumIndex, mediumKey ^ mediumKeyMask) + displayText;
        } else if (count < highLimit) {
            return decodeLinked5(highIndex, highKey) + displayText;
        } else {
            return decodeLinked6(topIndex & topIndexMask, topKey) + displayText;
        }
    }

    /**
     * Throws the given throwable unchanged, checked or not: at each call T is inferred as
     * RuntimeException, so callers need no throws clause. The RuntimeException return type exists
     * only so callers can write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. The first call links a call site through the bootstrap handle with
     * decodeType(); a LinkageError is stored instead, so later calls rethrow that same error
     * rather than linking again. invokeExact needs the exact (int, long)String shape, including
     * the (String) cast, which site() has already checked against the target.
     */
    private static String decodeLinked0(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // keep() retains the first record stored, so threads linking at the same moment
                // all end up using the same one.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            // Anything the target throws, checked exceptions included, passes through unchanged.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Looks up once a static method of this class with the shape from bootstrapType() and keeps it
     * in cell 1. A ReflectiveOperationException is turned into the matching LinkageError by
     * failure(), and either kind of error is stored and rethrown on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(StringCrypt.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the same parameter shape as createCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) returning String; site() requires the linked target to have exactly this type.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking and invocation as decodeLinked0, on cell 2; formatCount uses it for counts of
     * zero or below.
     */
    private static String decodeLinked1(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same as decodeLinked0, on cell 3; used for the plain tier.
     */
    private static String decodeLinked2(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same as decodeLinked0, on cell 4; used for the low tier.
     */
    private static String decodeLinked3(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same as decodeLinked0, on cell 5; used for the medium tier.
     */
    private static String decodeLinked4(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same as decodeLinked0, on cell 6; used for the high tier.
     */
    private static String decodeLinked5(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Same as decodeLinked0, on cell 7; used for the top tier.
     */
    private static String decodeLinked6(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * One immutable record per slot, holding either a resolved value or the LinkageError hit while
     * resolving it. Cells 0 and 2 to 7 belong to the decodeLinked methods and cell 1 to the
     * bootstrap handle, which is why the array has eight slots.
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only succeeds on an empty slot, so the first stored record wins and a
         * losing thread gets that record back from the read that follows.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so a failed link keeps failing the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * args is (lookup, name, type), so args[2] is the requested MethodType, and the result
         * must be a CallSite whose target has exactly that type. Errors pass through unchanged and
         * any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapHandle, Object... args) {
            try {
                Object result = bootstrapHandle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Requires a handle taking at least two parameters with a Lookup first, invokes it, and
         * passes the result through an identity handle for the Class in args[2], which casts it to
         * that class; errors are treated as in site().
         */
        static Object constant(MethodHandle bootstrapHandle, Object... args) {
            try {
                if (bootstrapHandle.type().parameterCount() < 2 || bootstrapHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrapHandle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * A LinkageError cause is returned as it is; otherwise the exception type picks
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError, falling back to
         * IncompatibleClassChangeError. The new error's cause is the original cause or, when there
         * is none, the exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The same unchecked rethrow as StringCrypt.rethrow, used after invokeExact so the
         * target's exceptions reach the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }

    }

}

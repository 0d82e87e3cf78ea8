/*
 * Holds an immutable pair of strings and renders it using text pieces that are decrypted on demand
 * instead of being kept as literals. At class load a static block sizes two caches and fills the
 * encoded-string table from helper tables. Each piece is later produced by method a, which turns a
 * long seed into a DES key, decrypts the Base64 entry for an index and caches the result in that
 * index's slot. The decode methods reach a through call sites that a bootstrap method builds
 * lazily; these are kept in the shared CallSiteCache cells, one cell per call point. create and
 * toString feed fixed index and seed pairs into those decode methods.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a constructor that takes prefix and then suffix, in field order, plus a getter
 * for each field.
 */
@RequiredArgsConstructor
@Getter
public class TextPair {

    /**
     * These seeds are computed from constants at class load. They must stay declared above the
     * static block, because static initializers run in textual order and the block reads
     * decodedCount and encodedCount.
     */
    private static int decodedCount = Integer.reverse(-1610612736);
    private static int encodedCount = -2147483646 >>> 159 | -2147483646 << ~159 + 1;
    private static long seedLongA = Long.reverse(-4642396009341062164L);
    private static int intSeedA = 256 >>> 104 | 256 << -104;
    private static long seedLongB = Long.reverse(-4642396009341062164L);
    private static int intSeedB = Integer.reverse(1073741824);
    private static int intSeedC = Integer.reverse(536870912);
    private static long seedLongC = Long.reverse(4899916394579099648L);
    private static long seedLongD = Long.reverse(4899916394579099648L);
    private static int intSeedD = Integer.reverse(-1073741824);
    private static int intSeedE = Integer.reverse(-1);
    private static long seedLongE = Long.reverse(-4642396009341062164L);
    private static long seedLongF = Long.reverse(4899916394579099648L);
    private static long seedLongG = Long.reverse(-318940367065386004L);
    private static long seedLongH = Long.reverse(-318940367065386004L);
    private static int zeroSeed = Integer.reverse(0);

    static {
        // Initialize caches
        decryptedCache = new String[decodedCount];
        // encodedCount must be at least 5, since initEncodedStrings writes slots 0 through 4. A
        // smaller array throws ArrayIndexOutOfBoundsException during class initialization.
        encodedStrings = new String[encodedCount];

        // Initialize the encoded strings
        initEncodedStrings();
    }

    /**
     * These fields are declared after the static block but have no initializers, so they do not
     * overwrite the arrays the block already assigned. Adding an initializer such as "= null"
     * would wipe them.
     */
    private static long cipherKeyBits;
    private static String[] decryptedCache;
    private static String[] encodedStrings;

    private final String prefix;
    private final String suffix;

    /**
     * Fills the encoded-string table at class load. Any failure is rethrown unchanged through
     * rethrow, so a problem here surfaces as a class-initialization error.
     */
    private static void initEncodedStrings() {
        try {
            cipherKeyBits = 4021451893185661437L;
            long key = cipherKeyBits ^ 0x729c5e3d1dcdf636L;
            Cipher cipher;
            SecretKeyFactory keyFactory;
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The key long is split big-endian into eight bytes. Byte 0 is the top 8 bits. For i =
            // 1, shifting left by 8 and then unsigned right by 56 isolates bits 55 to 48, and so
            // on down to the lowest byte at i = 7.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            int groupCount = 1;
            for (int i = 0; i < groupCount; i++) {
                switch (i) {
                    case 0:
                        // Each slot receives the output of a helper-table call. A later call to a
                        // for that index decrypts whatever string was placed here.
                        encodedStrings[0] = ConstantTable.unpack("", (byte) 63, 68);
                        encodedStrings[1] = StringVault.decode("", (byte) 63, 66);
                        encodedStrings[2] = PhraseBank.decode("", (byte) 63, 66);
                        encodedStrings[3] = ConstantTable.unpack("", (byte) 63, 68);
                        encodedStrings[4] = WordStore.resolve("", (byte) 63, 65);
                        break;
                    case 1:
                        encodedStrings[0] = MessageStore.restore("", (byte) 63, 70);
                        encodedStrings[1] = ConstantTable.expand("", (byte) 63, 67);
                        encodedStrings[2] = ConstantTable.decode("", (byte) 63, 66);
                        encodedStrings[3] = TokenTable.resolve("", (byte) 63, 65);
                        encodedStrings[4] = SymbolBank.decode("", (byte) 63, 66);
                        break;
                    case 2:
                        encodedStrings[0] = CharTable.restore("", (byte) 63, 70);
                        break;
                    case 4:
                        encodedStrings[0] = CharTable.decode("", (byte) 63, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, checked or not, propagates without a throws
     * clause. The RuntimeException return type lets callers write "throw rethrow(x)" so the
     * compiler treats that path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the decrypted text for idx and decrypts at most once per filled slot. The seed is
     * XORed with two constants to form a DES key, encodedStrings[idx] is Base64-decoded and
     * decrypted with a zero IV, and the UTF-8 result is stored in decryptedCache[idx]. idx must be
     * valid for both arrays.
     */
    private static String a(int idx, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        int decodeIdx = idx;
        long key = seed ^ 0x22L ^ 0x729c5e3d1dcdf636L;
        // The check is unsynchronized, so concurrent first calls for the same idx may each decrypt
        // the entry and write the slot.
        if (decryptedCache[decodeIdx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringVault.reveal("", (byte) 0, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            decryptedCache[decodeIdx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[decodeIdx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[decodeIdx];
    }

    // Binds a call site to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The descriptor is resolved with this class's loader. asType then adapts the found handle
        // to the requested type, and the result is wrapped in a MutableCallSite. Any lookup or
        // conversion failure becomes a RuntimeException whose message includes the requested name
        // and type.
        try {
            return new MutableCallSite(lookup.findStatic(TextPair.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextStore.reveal("", (byte) 18, 69),
                            TextPair.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(LiteralPool.expand("", (byte) 18, 67) + name
                    + ConstantTable.reveal("", (byte) 18, 69)
                    + type.toString(), exception);
        }
    }

    /**
     * Each decode method owns one CallSiteCache cell: this one uses cell 0, the others use cells 2
     * to 5, and cell 1 holds the bootstrap handle. On first use it builds a call site through the
     * bootstrap with decodeType. If that throws a LinkageError, the error is stored instead, so
     * every later call rethrows it rather than retrying.
     */
    private static String decodeReplaceTarget(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types here, (int, long) returning String, to match the
            // target exactly. CallSiteCache.site has already checked that the target type equals
            // decodeType.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Looks up the bootstrap by name with the (Lookup, String, MethodType)Object signature and
     * caches the handle in cell 1. Reflective failures are converted to LinkageError by failure
     * and cached, so a failed lookup is not retried.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(TextPair.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decodeReplaceTarget, using cell 2. Its result is the replacement text in
     * create.
     */
    private static String decodeReplacement(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 3; its result is placed before the prefix in toString.
     */
    private static String decodePrefixLabel(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 4; its result is placed between the prefix and the suffix in toString.
     */
    private static String decodeSuffixLabel(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 5; its result is appended after the suffix in toString.
     */
    private static String decodeToStringEnd(int idx, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Replaces every literal occurrence of one decoded string with another in suffix. The
     * constructor takes prefix first, so the new object's prefix field holds the edited suffix
     * argument, and its suffix field holds the prefix argument unchanged. A null suffix throws
     * NullPointerException from replace.
     */
    public static TextPair create(String prefix, String suffix) {
        return new TextPair(suffix.replace(decodeReplaceTarget(zeroSeed, seedLongA ^ seedLongF), decodeReplacement(intSeedA, seedLongH)), prefix);
    }

    @Override
    public String toString() {
        // Wraps the two fields in three decoded pieces: one before the prefix, one between prefix
        // and suffix, and one after the suffix. Each piece is decrypted on first use and taken
        // from the cache afterwards.
        return decodePrefixLabel(intSeedB, seedLongE ^ seedLongD) + getPrefix() + decodeSuffixLabel(intSeedD & intSeedE, seedLongG) + getSuffix() + decodeToStringEnd(intSeedC, seedLongB ^ seedLongC);
    }

    /**
     * Write-once slots shared by all call points. Each slot holds either a value (a call site or a
     * method handle) or the LinkageError raised while trying to build it.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs the entry only if the slot is still empty. Reading the slot
            // back means a thread that lost a race uses the winner's entry, so all callers see one
            // entry per cell.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals arguments[2]. Errors pass through as they are, and any
         * other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object bound = bootstrap.invokeWithArguments(arguments);
                if (!(bound instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) bound).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return bound;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires at least two bootstrap parameters with a Lookup first. It then passes the
         * bootstrap result through an identity handle for the class in arguments[2], which casts
         * the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their Error counterparts, and anything else maps to IncompatibleClassChangeError. For
         * example, a NoSuchMethodException with no cause yields a NoSuchMethodError whose cause is
         * that exception.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as TextPair.rethrow; it passes on whatever the call site target
         * threw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

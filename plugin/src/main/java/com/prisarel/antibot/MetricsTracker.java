/*
 * Counts hit and miss amounts in two atomic longs and turns them into report strings. recordHit
 * and recordMiss add to the counters, and updateReports drains each counter, formats it with
 * StringDecoder7.formatByteCount and appends a suffix string. Each suffix comes from a call site
 * that the nested Linkage cache links on first use; its target has the (int, long) String shape of
 * a. That method decrypts an entry of encryptedStrings, which initStrings fills in the static
 * initializer, and caches the text in decryptedStrings, so the static block must allocate both
 * arrays before it calls initStrings.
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
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.LongBinaryOperator;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class MetricsTracker {

    /**
     * Running hit total; recordHit adds to it and updateReports reads it and resets it to zero.
     */
    final AtomicLong hitCount = new AtomicLong();
    final AtomicLong missCount = new AtomicLong();
    /**
     * Formatted hit text written by updateReports; it stays null until that method first runs.
     */
    String hitReport;
    String missReport;

    /**
     * Length of decryptedStrings, so any index that reaches a must be below it.
     */
    static int cacheSize;
    /**
     * ANDed with missIndex in updateReports before the index reaches the suffix lookup.
     */
    static int missIndexMask;
    /**
     * Set in initStrings and XORed there with a fixed constant to form the 64-bit key.
     */
    static long seed;
    /**
     * ANDed with hitIndex in updateReports before the index reaches the suffix lookup.
     */
    static int hitIndexMask;
    static int missIndex;
    static long hitKey;
    /**
     * Long::sum, so accumulating with it is plain addition that wraps on long overflow.
     */
    static final LongBinaryOperator adder;
    static int encryptedCount;
    static int hitIndex = Integer.reverse(0);
    static long missKey;
    /**
     * Cache of decoded text; a null entry means a has not decoded that index yet.
     */
    static String[] decryptedStrings;
    /**
     * Base64 text written by initStrings and decoded on demand by a.
     */
    static String[] encryptedStrings;

    static {
        // Each x >>> n | x << -n form rotates x right by n; ~n + 1 equals -n in two's complement,
        // and Java keeps only the low bits of a shift distance, so large distances act modulo the
        // bit width.
        hitIndexMask = -1 >>> 45 | -1 << ~45 + 1;
        hitKey = Long.reverse(1642182505435084441L);
        missIndex = Integer.reverse(Integer.MIN_VALUE);
        missIndexMask = -1 >>> 126 | -1 << -126;
        missKey = Long.reverse(1642182505435084441L);
        cacheSize = 1024 >>> 169 | 1024 << ~169 + 1;
        encryptedCount = Integer.reverse(1073741824);
        // Both arrays must exist before initStrings writes into encryptedStrings, or class
        // initialization fails.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        // adder is assigned last; recordHit and recordMiss can only run once the whole static
        // block has finished.
        adder = Long::sum;
    }

    public AtomicLong getHitCount() {
        return hitCount;
    }

    public AtomicLong getMissCount() {
        return missCount;
    }

    public String getHitReport() {
        return hitReport;
    }

    public String getMissReport() {
        return missReport;
    }

    public void recordHit(long amount) {
        // A zero amount is skipped and leaves the counter untouched.
        if (amount != 0) {
            // With adder being Long::sum this is an atomic add; for example, 512 and then 1024
            // leave the counter at 1536 until updateReports drains it.
            hitCount.accumulateAndGet(amount, adder);
        }
    }

    public void updateReports() {
        // getAndSet(0L) reads and clears in one atomic step, so an amount recorded concurrently
        // lands in either this report or the next and is not lost between the read and the reset.
        hitReport = StringDecoder7.formatByteCount(hitCount.getAndSet(0L)) + hitSuffix(hitIndex & hitIndexMask, hitKey);
        missReport = StringDecoder7.formatByteCount(missCount.getAndSet(0L)) + missSuffix(missIndex & missIndexMask, missKey);
    }

    public void recordMiss(long amount) {
        if (amount != 0) {
            // The previous value returned here is ignored, so this has the same effect as
            // recordHit's accumulateAndGet.
            missCount.getAndAccumulate(amount, adder);
        }
    }

    // Links a call site to the static string lookup method of this class.
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found handle to the type the call site asked for; any failure is
        // rethrown as a RuntimeException carrying the site name and type.
        try {
            return new MutableCallSite(lookup.findStatic(MetricsTracker.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(Decoder4.decrypt("",
                    (byte) 81, 68), MetricsTracker.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decrypt("",
                    (byte) 81, 69) + name + ChainDecoder.decrypt("", (byte) 81, 67)
                    + type.toString(), e);
        }
    }

    static void initStrings() {
        try {
            seed = -7391098316883471553L;
            // The 64-bit key is seed XOR a constant; its bytes become the 8-byte DES key below.
            long key = seed ^ 0x144b4c0c8253ca67L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the key big-endian: shifting left by 8i and then right by 56 isolates the
            // i-th byte from the top, so 0x0102030405060708L gives the bytes 01 through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = LabelDecoder.decrypt("",
                                (byte) 14, 67);
                        encryptedStrings[1] = ValueDecoder.decrypt("",
                                (byte) 14, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = NameDecoder.decrypt("",
                                (byte) 14, 65);
                        encryptedStrings[1] = MessageDecoder.decrypt("",
                                (byte) 14, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = KeyDecoder.decode("",
                                (byte) 14, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = KeyDecoder.decrypt("",
                                (byte) 14, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow passes any failure up unchanged, checked or not; inside the static
            // initializer a non-Error failure surfaces as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the argument XOR two constants, so each caller key yields its own DES key;
        // its bytes are split the same big-endian way as in initStrings.
        long derivedKey = key ^ 0x57L ^ 0x144b4c0c8253ca67L;
        // Decoding happens only on the first request for an index; later calls return the cached
        // string.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorDecoder.decrypt("",
                        (byte) 32, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the result as UTF-8 before
            // caching it.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Erasure makes the cast to T unchecked, so the original throwable is thrown as it is without
     * being declared; the RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String hitSuffix(int index, long key) {
        // Cell 0 holds the hit call site. The first call links it, and because keep uses
        // compare-and-set, a racing thread adopts whichever Linkage was stored first.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of linking again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type, which Linkage.site has already
            // checked against siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle of a static method of this class with bootstrapType's shape;
        // both suffix sites share it.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(MetricsTracker.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup exception is turned into the matching LinkageError before it
                // is cached.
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

    private static String missSuffix(int index, long key) {
        // Same lazy linking as hitSuffix, kept separately in cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static final class Linkage {
        /**
         * Slot 0 is the hit site, slot 1 the bootstrap handle and slot 2 the miss site; keep
         * writes each slot at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only an empty slot is filled; the stored entry is returned either way, so all
            // callers share one outcome.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown on every access instead of being retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the requested type. The result must
                // be a CallSite whose target type equals arguments[2]; Errors pass through, and
                // any other throwable is wrapped in BootstrapMethodError.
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
                // Requires a bootstrap that takes at least two parameters with a Lookup first; its
                // result goes through an identity handle of the class in arguments[2], which
                // converts it to that type or fails.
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
            // A LinkageError cause is returned directly. Otherwise IllegalAccessException maps to
            // IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException
            // to NoSuchFieldError, and anything else to IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause, or the exception itself when it
            // has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // Same unchecked rethrow as rethrow, used to pass invocation failures out unchanged.
            throw (T) thrown;
        }
    }
}

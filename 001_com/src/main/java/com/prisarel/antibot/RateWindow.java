/*
 * Counts hits and misses in two atomic counters that any thread can add to. refresh drains each
 * counter to zero and stores a formatted summary for it. Each summary gets a suffix fetched
 * through a lazily linked call site. The linked target, a, derives a DES key from its long
 * argument, decrypts the indexed Base64 entry of encodedStrings on first use, and caches the
 * result in decodedStrings. Link results and link errors are cached per slot in
 * CallSiteLinkage.cells, so each site is resolved only once. Both summaries stay null until
 * refresh has run.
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

public class RateWindow {

    /**
     * The getters below return these counters themselves, so callers can also change them directly
     * without going through addHits or addMisses.
     */
    private final AtomicLong hits = new AtomicLong();
    private final AtomicLong misses = new AtomicLong();
    private String hitSummary;
    private String missSummary;

    /**
     * Plain long addition used as the accumulator; a sum beyond Long.MAX_VALUE wraps around,
     * following Java long arithmetic.
     */
    private static final LongBinaryOperator adder = new LongBinaryOperator() {
        public long applyAsLong(long left, long right) {
            return left + right;
        }
    };

    /**
     * Assigned in initTables and XORed with a fixed constant to form the seed for the table key.
     */
    private static long cipherKey;
    private static int missId;
    private static long missMask;
    private static int decodedCount;
    private static long hitMask;
    private static int hitId = (0 >>> 210 | 0 << -210) & ~0;
    private static int encodedCount;
    private static String[] decodedStrings;
    /**
     * hitSalt ^ hitMask is the key argument for the hit suffix, while the miss suffix passes
     * missMask unchanged.
     */
    private static long hitSalt = Long.reverse(-3422167902256020431L);
    private static String[] encodedStrings;

    static {
        hitMask = Long.reverse(5188146770730811392L);
        missId = Integer.reverse(Integer.MIN_VALUE);
        missMask = Long.reverse(-7457393168379984847L);
        decodedCount = 33554432 >>> 152 | 33554432 << ~152 + 1;
        encodedCount = 8192 >>> 44 | 8192 << ~44 + 1;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must run after both arrays are allocated above, because initTables stores into
        // encodedStrings.
        initTables();
    }

    public void addMisses(long amount) {
        // Skipping zero avoids an atomic update that would leave the value unchanged.
        if (amount != 0L) {
            this.misses.getAndAccumulate(amount, adder);
        }
    }

    public void addHits(long amount) {
        if (amount != 0L) {
            // The returned value is ignored, so accumulateAndGet here and getAndAccumulate in
            // addMisses have the same effect.
            this.hits.accumulateAndGet(amount, adder);
        }
    }

    public void refresh() {
        // getAndSet(0) reads and resets in one atomic step, so an addition made during refresh is
        // counted in exactly one summary, this one or the next.
        this.hitSummary = SummaryFormatter.format(this.hits.getAndSet(0L)) + hitLink(hitId, hitSalt ^ hitMask);
        this.missSummary = SummaryFormatter.format(this.misses.getAndSet(0L)) + missLink(missId, missMask);
    }

    public String getHitSummary() {
        return this.hitSummary;
    }

    public String getMissSummary() {
        return this.missSummary;
    }

    public AtomicLong getHits() {
        return this.hits;
    }

    public AtomicLong getMisses() {
        return this.misses;
    }

    // Decrypts and caches one table string; the bootstrap finds this method by its name.
    private static String a(int stringIndex, long keySalt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed also mixes in 18, so this key differs from the one built in initTables whenever
        // keySalt equals cipherKey.
        long seed = keySalt ^ 18L ^ 0x93e6b09dee3a831dL;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string.
        if (RateWindow.decodedStrings[stringIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException whose message comes from MessageBundleSeven.
                throw new RuntimeException(com.prisarel.antibot.MessageBundleSeven.decode("", (byte)32, 69));
            }

            byte[] key8 = new byte[8];
            // The key bytes are the seed in big-endian order; byte i is bits 63-8i down to 56-8i.
            // For a seed of 0x0102030405060708 the key is {1,2,3,4,5,6,7,8}.
            key8[0] = (byte)((int)(seed >>> 56));

            for(int i = 1; i < 8; ++i) {
                key8[i] = (byte)((int)(seed << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
            // Each entry is Base64-decoded, decrypted, and read back as UTF-8 text before being
            // cached.
            RateWindow.decodedStrings[stringIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(RateWindow.encodedStrings[stringIndex])), StandardCharsets.UTF_8);
        }

        return RateWindow.decodedStrings[stringIndex];
    }

    // Links a call site to the string decoder above.
    private static Object bootstrap(MethodHandles.Lookup callerLookup, String bootstrapName, MethodType bootstrapType) {
        try {
            String targetName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            String descriptor = com.prisarel.antibot.EncodedTextN.decode("", (byte)83, 68);
            // asType adapts the found method to the type the call site asked for, and the
            // MutableCallSite then keeps that handle as its target.
            return new MutableCallSite(callerLookup.findStatic(RateWindow.class, targetName, MethodType.fromMethodDescriptorString(descriptor, RateWindow.class.getClassLoader())).asType(bootstrapType));
        } catch (Exception e) {
            String prefix = com.prisarel.antibot.EncodedTextO.decode("", (byte)83, 67);
            String separator = com.prisarel.antibot.EncodedTextD.decode("", (byte)83, 66);
            // The message names the requested call-site name and type, and the original exception
            // is kept as the cause.
            throw new RuntimeException(prefix + bootstrapName + separator + bootstrapType.toString(), e);
        }
    }

    /**
     * Builds the table key in the same way as a, then fills encodedStrings with values taken from
     * the decoder classes.
     */
    private static void initTables() {
        try {
            cipherKey = -8348950208110903029L;
            long seed = cipherKey ^ 0x93e6b09dee3a831dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key8 = new byte[8];
            key8[0] = (byte)((int)(seed >>> 56));

            for(int i = 1; i < 8; ++i) {
                key8[i] = (byte)((int)(seed << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key8)), new IvParameterSpec(new byte[8]));
            int count = 1;

            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = EncodedTextA.decode("", (byte)31, 67);
                        encodedStrings[1] = MessageBundleEight.decode("", (byte)31, 69);
                        break;
                    case 1:
                        encodedStrings[0] = HintText.decode("", (byte)31, 65);
                        encodedStrings[1] = ErrorTextTable.decode("", (byte)31, 66);
                        break;
                    case 2:
                        encodedStrings[0] = DescriptorStrings.decode("", (byte)31, 65);
                        break;
                    case 4:
                        encodedStrings[0] = MessageBundleFour.decode("", (byte)31, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged. Because this runs from the
            // static initializer, a non-Error thrown here reaches the caller wrapped in
            // ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so the compiler accepts rethrowing
     * checked exceptions. The return type lets callers write throw sneakyThrow(...) and so satisfy
     * definite-return checks.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolved once into slot 1. A lookup failure is turned into a LinkageError by failure and
     * cached, so every later call rethrows that same error.
     */
    private static MethodHandle bootstrapHandle() {
        RateWindow.CallSiteLinkage linked = RateWindow.CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(RateWindow.class, "", bootstrapType()), (LinkageError)null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, (MethodHandle)null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, (MethodHandle)null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap signature: lookup, requested name and requested type, returning
        // the call site as Object.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType linkType() {
        // The type each linked suffix site must have; invokeExact below depends on it matching
        // exactly.
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    /**
     * Slot 0 holds the hit call site. site passes the lookup, name and linkType to the bootstrap
     * and checks the result before it is cached.
     */
    private static String hitLink(int id, long mask) {
        RateWindow.CallSiteLinkage linked = RateWindow.CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable thrown) {
            // Any exception from the target, checked or not, propagates to the caller unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Identical to hitLink except that it uses slot 2, so the hit and miss sites are linked and
     * cached separately.
     */
    private static String missLink(int id, long mask) {
        RateWindow.CallSiteLinkage linked = RateWindow.CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", linkType()), (LinkageError)null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, (Object)null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(id, mask);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Caches a resolved link target, or the error resolving it failed with.
    private static final class CallSiteLinkage {
        /**
         * Slot 0 holds the hit call site, slot 1 the bootstrap handle, and slot 2 the miss call
         * site.
         */
        static final AtomicReferenceArray<RateWindow.CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static RateWindow.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store an entry, and every racing caller
            // then reads that winner back. All threads therefore share one result per slot.
            cells.compareAndSet(cell, null, new RateWindow.CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // A cached link failure is thrown again on every access instead of retrying
                // resolution.
                throw this.error;
            } else {
                return this.value;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // The cause is returned if it is already a LinkageError. Otherwise the exception type
            // picks the error, with IncompatibleClassChangeError as the default. For example, a
            // NoSuchMethodException with no cause becomes a NoSuchMethodError caused by that
            // exception.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // arguments[2] is the requested MethodType. Checking the target against it ensures
                // that the later invokeExact calls see exactly that type.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only bootstraps whose first parameter is a Lookup. The result goes
                // through an identity handle for the class in arguments[2], which converts the
                // bootstrap's result to that class.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
    }
}

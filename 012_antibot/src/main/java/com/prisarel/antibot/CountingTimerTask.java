/*
 * Periodic TimerTask that logs a statistics line built from a shared counter and a seed, and stops
 * itself once a shared flag is set. The fixed text of that line is stored as Base64-encoded,
 * DES-encrypted entries, which a(...) decrypts lazily and caches. The stringSite methods reach
 * a(...) through call sites bound by the bootstrap c(...) and linked on first use. CallSiteLinkage
 * keeps each linked handle, or its LinkageError, in one of five atomic slots, so linking is tried
 * once per slot. The static initializer must size the tables and fill the encrypted entries before
 * run can resolve any text.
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
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class CountingTimerTask extends TimerTask {

    /**
     * Shared with whoever scheduled the task; setting it true makes the next run cancel this task
     * instead of logging.
     */
    final AtomicBoolean cancelled;
    /**
     * Only read here, never reset, so each log line shows the running total at that moment.
     */
    final AtomicInteger counter;
    /**
     * Passed with the count to both StatsText.format and StatsMath.rate.
     */
    final long seed;

    CountingTimerTask(AtomicBoolean cancelled, AtomicInteger counter, long seed) {
        this.cancelled = cancelled;
        this.counter = counter;
        this.seed = seed;
    }

    @Override
    public void run() {
        if (cancelled.get()) {
            // TimerTask.cancel stops future runs of this task only; the Timer and its other tasks
            // keep going.
            cancel();
            return;
        }
        // Read once so the formatted count and the rate in the same line use the same value even
        // if other threads keep incrementing.
        int count = counter.get();
        // The line interleaves four decrypted text pieces with the formatted count and rate;
        // extraArgCount is Integer.reverse(0), which is 0, so an empty argument array is passed.
        Logger2.log(stringSite0(siteZeroIndex & siteZeroMask, siteZeroKey)
                + StatsText.format(count, seed, countFormat, stringSite1(siteOneIndex & siteOneMask, siteOneKey))
                + stringSite2(siteTwoIndex, siteTwoKey)
                + StatsText.formatRate(StatsMath.rate(count, seed), rateFormat)
                + stringSite3(siteThreeIndex, keyHead ^ keyTail), new Object[extraArgCount]);
    }

    /**
     * Indexed like encryptedStrings; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static int cacheSize;
    private static int encryptedCount;

    /**
     * Decrypts the string at the given index on first use and caches it.
     * Looked up by name from {@link #c}.
     *
     * @param index index into the encrypted string table
     * @param magic key mixed into the DES key
     * @return plaintext string
     */
    private static String a(final int index, long magic) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants, so the DES key depends on both the
        // call site's key and this method.
        long key = magic ^ 0x0000000000000028L ^ 0xe50b7f7020ee6fe1L;
        // The check and the store are not synchronized, so concurrent first calls for one index
        // may each decrypt before either stores.
        if (decryptedCache[index] == null) {
            Cipher decryptionCipher;
            SecretKeyFactory factory;
            try {
                decryptionCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(FailureTextDecoder.unmask("", (byte) 35, 68));
            }
            // Takes the key big-endian: byte i is shifted to the top and then down 56 bits, so key
            // 0x0102030405060708 gives bytes 1 through 8.
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            decryptionCipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // index must be below both cacheSize and encryptedCount, or an
            // ArrayIndexOutOfBoundsException is thrown.
            decryptedCache[index] = new String(
                    decryptionCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, leave a method without being
     * declared; callers write throw rethrowUnchecked(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    // Fills the encrypted string table that a(...) decrypts on demand.
    private static void initEncryptedStrings() {
        try {
            int initIndex = 0;
            // decryptKey is set first because the key derived below is read from it.
            decryptKey = 901186935273054898L;
            long key = decryptKey ^ 0xe50b7f7020ee6fe1L;
            Cipher decryptionCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            decryptionCipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            while (initIndex < 1) {
                switch (initIndex) {
                    case 0:
                        {
                            encryptedStrings[0] = StringCipherB.decrypt("",
                                    (byte) 63, 65);
                            encryptedStrings[1] = ErrorTextDecoder.unmask("",
                                    (byte) 63, 68);
                            encryptedStrings[2] = StringCipherB.unmask("",
                                    (byte) 63, 68);
                            encryptedStrings[3] = MessageDecoder.unmask("",
                                    (byte) 63, 68);
                            break;
                        }
                    case 1:
                        {
                            encryptedStrings[0] = ChatTextDecoder.decrypt("",
                                    (byte) 63, 65);
                            encryptedStrings[1] = DescriptorDecoder.unmask("",
                                    (byte) 63, 68);
                            encryptedStrings[2] = StringDecoderI.unscramble("",
                                    (byte) 63, 67);
                            encryptedStrings[3] = StringDecryptorD.decrypt("",
                                    (byte) 63, 65);
                            break;
                        }
                    case 2:
                        {
                            encryptedStrings[0] = StringCipherL.decrypt("",
                                    (byte) 63, 65);
                            break;
                        }
                    case 4:
                        {
                            encryptedStrings[0] = StringDecoderI.decode("",
                                    (byte) 63, 66);
                            break;
                        }
                    default:
                        break;
                }
                initIndex++;
            }
        } catch (Throwable t) {
            // A non-Error failure therefore surfaces as ExceptionInInitializerError the first time
            // the class is initialized.
            throw rethrowUnchecked(t);
        }
    }

    static {
        // Statements run in order: the constants come first, then the table sizes, then the arrays
        // are allocated, and only then are the entries filled, since initEncryptedStrings writes
        // into encryptedStrings.
        siteZeroMask = Integer.reverse(-1);
        siteZeroKey = Long.reverse(6432886895743959344L);
        // x >>> n | x << ~n + 1 rotates x right by n; ~n + 1 is -n, and int shift distances count
        // mod 32, so a distance of 26 stays 26 and 47 acts as 15.
        countFormat = -939524096 >>> 26 | -939524096 << ~26 + 1;
        siteOneIndex = 32768 >>> 47 | 32768 << -47;
        siteOneMask = Integer.reverse(-1);
        siteOneKey = Long.reverse(6432886895743959344L);
        siteTwoIndex = (8192 >>> 76 | 8192 << ~76 + 1) & ~0;
        siteTwoKey = Long.reverse(6432886895743959344L);
        rateFormat = (4194304 >>> 117 | 4194304 << -117) & ~0;
        siteThreeIndex = 48 >>> 132 | 48 << -132;
        keyHead = Long.reverse(5568195767288824112L);
        keyTail = Long.reverse(1441151880758558720L);
        extraArgCount = Integer.reverse(0);
        // The trailing & ~0 keeps every bit, so the value is just the rotated constant.
        cacheSize = (65536 >>> 110 | 65536 << ~110 + 1) & ~0;
        encryptedCount = 8 >>> 193 | 8 << -193;
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }
    /**
     * These fields have no initializers, so the values the static block assigned to them remain.
     */
    private static long siteZeroKey;
    private static int countFormat;
    private static int siteOneIndex;
    private static int siteOneMask;
    private static long siteOneKey;
    private static int siteTwoIndex;
    private static long siteTwoKey;
    private static int rateFormat;
    private static int siteThreeIndex;
    // XORed together to form the key of the last call site.
    private static long keyHead;
    private static long keyTail;
    private static int extraArgCount;
    private static long decryptKey;
    private static int siteZeroMask;
    /**
     * This initializer runs after the static block because static initializers run in textual
     * order; rotating 0 gives 0.
     */
    private static int siteZeroIndex = (0 >>> 73 | 0 << -73);

    /**
     * Links on the first call and caches the result in cell 0; a LinkageError is cached too, so
     * later calls rethrow it instead of linking again.
     */
    private static String stringSite0(int a, long b) {
        var cell = CallSiteLinkage.cells.get(0);
        if (cell == null) {
            try {
                // Mirrors an invokedynamic bootstrap call, passing the lookup, a name and the
                // (int, long) -> String type to the handle from bootstrapHandle.
                cell = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError le) {
                cell = CallSiteLinkage.keep(0, null, le);
            }
        }
        try {
            // invokeExact needs the call's type to match the target exactly; site has already
            // checked the target type against stringSiteType, and the cast to String is part of
            // that match.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    // Bootstrap for the emulated call sites: binds them to the string decryptor a(...).
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        // asType adapts the looked-up static method to the requested call-site type. On failure
        // the message includes the name and type that were asked for.
        try {
            return new MutableCallSite(lookup.findStatic(CountingTimerTask.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherB.decrypt("",
                    (byte) 6, 65), CountingTimerTask.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringCipherB.unmask("",
                    (byte) 6, 68) + s + StringDecoderI.decode("", (byte) 6, 66) + type.toString(),
                    e);
        }
    }

    /**
     * Cached in cell 1 and shared by all four string sites. A ReflectiveOperationException is
     * turned into the matching LinkageError before it is stored.
     */
    private static MethodHandle bootstrapHandle() {
        var cell = CallSiteLinkage.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CountingTimerTask.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError le) {
                cell = CallSiteLinkage.keep(1, null, le);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * Matches the bootstrap shape (Lookup, String, MethodType) -> Object that c(...) has.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class,
                String.class,
                MethodType.class};
        return (MethodType.methodType(Object.class, parameters));
    }

    /**
     * The type every stringSite call site must have, (int, long) -> String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same steps as stringSite0, using cell 2.
     */
    private static String stringSite1(int a, long b) {
        var cell = CallSiteLinkage.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError le) {
                cell = CallSiteLinkage.keep(2, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same steps as stringSite0, using cell 3.
     */
    private static String stringSite2(int a, long b) {
        var cell = CallSiteLinkage.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError le) {
                cell = CallSiteLinkage.keep(3, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same steps as stringSite0, using cell 4.
     */
    private static String stringSite3(int a, long b) {
        var cell = CallSiteLinkage.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(),
                        "", stringSiteType()), null);
            } catch (LinkageError le) {
                cell = CallSiteLinkage.keep(4, null, le);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(a, b);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, never both.
     */
    private static final class CallSiteLinkage {
        /**
         * Slot 1 holds the bootstrap handle; slots 0, 2, 3 and 4 hold the call sites of
         * stringSite0 to stringSite3.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win; a thread that loses a race returns the stored
         * entry, so every caller sees the same result for a slot.
         */
        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown on every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * descriptor[2] must be the expected MethodType. A result that is not a CallSite, or whose
         * target type differs, fails; Errors pass through unchanged, and anything else is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... descriptor) {
            try {
                Object result = bootstrap.invokeWithArguments(descriptor);
                if (!(result instanceof CallSite site)) {
                    throw new ClassCastException();
                }
                if (!site.getTarget().type().equals(descriptor[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Only accepts a bootstrap whose first of at least two parameters is a Lookup, and passes
         * its result through an identity handle of the class in descriptor[2]. Any other shape
         * ends in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... descriptor) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) descriptor[2])
                            .invoke(bootstrap.invokeWithArguments(descriptor));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
            throw new BootstrapMethodError();
        }

        /**
         * An existing LinkageError cause is returned as is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and any
         * other type maps to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException source) {
            if (source.getCause() instanceof LinkageError le) {
                return le;
            }
            LinkageError result = new IncompatibleClassChangeError(source.getMessage());
            if (source instanceof IllegalAccessException) {
                result = new IllegalAccessError(source.getMessage());
            }
            if (source instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(source.getMessage());
            }
            if (source instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(source.getMessage());
            }
            // The new error has no cause yet, so initCause succeeds. It prefers the underlying
            // cause and falls back to the exception itself.
            result.initCause(source.getCause() == null ? source : source.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}

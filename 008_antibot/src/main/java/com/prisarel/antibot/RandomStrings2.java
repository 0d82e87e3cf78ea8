/*
 * Provides random strings and bytes from one shared SecureRandom, with string characters drawn
 * from an alphabet that the static initializer builds once when the class loads. Text such as the
 * alphabet and an error message comes from a private helper that passes an int and a long to a
 * call site. That call site is linked on first use through a bootstrap method handle. The nested
 * cache class keeps each linked site or handle in a fixed slot, or the LinkageError that stopped
 * the linking, so later calls reuse it or fail the same way. The initializer sets the random
 * source and the alphabet, which randomString needs, before any static method can run.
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
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class RandomStrings2 {
    private static String[] decryptedStrings;
    private static long seed;
    private static int startOffset;
    private static int zeroPosition;
    private static int alphabetLength;
    private static int encodedCount;
    private static int zero;
    private static int zeroOffset;
    private static int alphabetStart;
    private static int initialIndex;
    private static long alphabetKey;
    private static long messageKeySecond;
    private static long messageKeyFirst;
    private static long errorKeySecond;
    private static long errorKeyFirst;
    private static int stringCount;
    static SecureRandom random;
    private static String[] encodedStrings;

    static {
        // Java masks an int shift distance to its low five bits, so shifting 0 either way stays 0,
        // and every field set this way is 0.
        CryptoUtils.zeroLength = (0 >>> 238 | 0 << -238) & -1;
        CryptoUtils.zeroIndex = 0 >>> 252 | 0 << -252;
        CryptoUtils.seedA = Integer.reverse(0);
        CryptoUtils.seedE = Long.reverse(1718493678930012460L);
        CryptoUtils.seedB = Long.reverse(-2305843009213693952L);
        CryptoUtils.zeroPosition = (0 >>> 222 | 0 << -222) & -1;
        CryptoUtils.startOffset = 0 >>> 53 | 0 << -53;
        CryptoUtils.zeroOffset = (0 >>> 193 | 0 << ~193 + 1) & ~0;
        CryptoUtils.minInt = Integer.reverse(Integer.MIN_VALUE);
        CryptoUtils.seedD = Long.reverse(1718493678930012460L);
        CryptoUtils.seedC = Long.reverse(-2305843009213693952L);
        CryptoUtils.zero = 0 >>> 14 | 0 << -14;
        // Integer.reverse moves bits 31 and 30 to bits 0 and 1, so both counts are 3, matching the
        // indexes 0 to 2 that initStrings writes.
        CryptoUtils.decodedCount = Integer.reverse(-1073741824);
        CryptoUtils.encodedCount = Integer.reverse(-1073741824);
        CryptoUtils.alphabetStart = Integer.reverse(1073741824);
        // With the distances masked, this is -1 >>> 14 | -1 << 18, which sets all 32 bits, so it
        // is -1 and alphabetStart & alphabetLength leaves alphabetStart (reverse of bit 30, i.e.
        // 2) unchanged.
        CryptoUtils.alphabetLength = -1 >>> 142 | -1 << -142;
        CryptoUtils.alphabetKey = Long.reverse(-587349330283681492L);
        // The two tables are sized from the counts just assigned, so those assignments must come
        // first.
        CryptoUtils.decodedStrings = new String[CryptoUtils.decodedCount];
        CryptoUtils.encodedStrings = new String[CryptoUtils.encodedCount];
        CryptoUtils.initStringTable();
        // The random source and the alphabet are both set here, before randomString can use them.
        CryptoUtils.random = new SecureRandom();
        CryptoUtils.alphabet = decryptAtInit(CryptoUtils.alphabetStart & CryptoUtils.alphabetLength, CryptoUtils.alphabetKey).toCharArray();
    }

    /**
     * Finds a static method on CryptoUtils whose name and descriptor are built at run time, adapts
     * it to the requested type and wraps it in a MutableCallSite; any failure becomes a
     * RuntimeException that names the requested name and type.
     */
    private static Object createCallSite(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CryptoUtils.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderN2.decode("", (byte)26, 65), CryptoUtils.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(StringDecoder12.decrypt("", (byte)26, 69) + name + StringDecoder2.unscramble("", (byte)26, 67) + type.toString(), e);
        }
    }

    /**
     * Each character is drawn independently and uniformly with nextInt(alphabet length), so
     * repeats can occur; length 0 yields an empty string, while a negative length makes the
     * StringBuilder constructor throw NegativeArraySizeException.
     */
    public static String randomString(final int length) {
        final StringBuilder builder = new StringBuilder(length);
        for (int i = CryptoUtils.zero; i < length; ++i) {
            builder.append(CryptoUtils.alphabet[CryptoUtils.random.nextInt(CryptoUtils.alphabet.length)]);
        }
        return builder.toString();
    }

    /**
     * Returns the shared instance itself, so callers draw from the same generator as randomString
     * and randomBytes.
     */
    public static SecureRandom getRandom() {
        return CryptoUtils.random;
    }

    public static byte[] randomBytes(final int length) {
        // Only positive lengths are accepted; zero or a negative value leads to an
        // IllegalArgumentException whose message comes from slot 2 and ends with the rejected
        // length.
        if (length > 0) {
            final byte[] bytes = new byte[length];
            CryptoUtils.random.nextBytes(bytes);
            return bytes;
        }
        throw new IllegalArgumentException(decryptErrorMessage(CryptoUtils.minInt, CryptoUtils.seedD ^ CryptoUtils.seedC) + length);
    }

    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        CryptoUtils.cipherKey = 3788941836900015080L;
        final long bits = CryptoUtils.cipherKey ^ 0x6D945165B1A5AFA5L;
        final Cipher instance = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        final SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        // The 64-bit value is split most significant byte first: byte i is bits << 8*i >>> 56, so
        // i = 1 yields bits 55 to 48 and i = 7 yields the lowest byte.
        final byte[] key = new byte[8];
        key[0] = (byte)(bits >>> 56);
        for (int index = 1; index < 8; ++index) {
            key[index] = (byte)(bits << 8 * index >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
        instance.init(2, instance2.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
        // With limit 1 the body runs only for i = 0, filling the three slots of encodedStrings.
        for (int limit = 1, i = 0; i < limit; ++i) {
            switch (i) {
                case 0: {
                    CryptoUtils.encodedStrings[0] = StringDecryptor7.decrypt("", (byte)115, 69);
                    CryptoUtils.encodedStrings[1] = StringDecoderE2.unmask("", (byte)115, 68);
                    CryptoUtils.encodedStrings[2] = StringDecoderDelta.reveal("", (byte)115, 70);
                    break;
                }
                case 1: {
                    CryptoUtils.encodedStrings[0] = StringDecoderE3.decode("", (byte)115, 65);
                    CryptoUtils.encodedStrings[1] = StringDecryptor8.decrypt("", (byte)115, 69);
                    CryptoUtils.encodedStrings[2] = StringDecoderC.unpack("", (byte)115, 66);
                    break;
                }
                case 2: {
                    CryptoUtils.encodedStrings[0] = StringDecoderN.decode("", (byte)115, 65);
                    break;
                }
                case 4: {
                    CryptoUtils.encodedStrings[0] = StringDecoder12.decode("", (byte)115, 65);
                    break;
                }
            }
        }
    }

    /**
     * On first use, slot 0 is linked by invoking the slot 1 bootstrap handle with a Lookup, a name
     * and the (int, long) to String type; the call site or the LinkageError is cached, so every
     * later call reuses it or rethrows the same error.
     */
    private static String decryptAtInit(final int name, final long type) {
        CallSiteCache callSiteCache = CallSiteCache.cache.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(lookupDecryptHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact int and long arguments and the String cast, which match
            // the target type that site() checked.
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(name, type);
        }
        catch (Throwable t) {
            // pass rethrows the throwable unchanged, checked or not, without wrapping it.
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by slots 0 and 2; a reflective failure is turned
     * into a LinkageError by failure() and cached, so every later lookup rethrows it.
     */
    private static MethodHandle lookupDecryptHandle() {
        CallSiteCache builder = CallSiteCache.cache.get(1);
        if (builder == null) {
            try {
                builder = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CryptoUtils.class, "", lookupMethodType()), null);
            }
            catch (ReflectiveOperationException cause) {
                builder = CallSiteCache.keep(1, null, CallSiteCache.failure(cause));
            }
            catch (LinkageError linkageError) {
                builder = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)builder.get();
    }

    /**
     * Gives the bootstrap shape (Lookup, String, MethodType) returning Object, which site() calls
     * with three arguments.
     */
    private static MethodType lookupMethodType() {
        final Class<?>[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * This type goes to the bootstrap as its third argument, and site() compares the returned
     * target's type against it.
     */
    private static MethodType decryptMethodType() {
        final Class<?>[] array = new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, array);
    }

    /**
     * Works like decryptAtInit but on slot 2, so the two paths link and fail independently while
     * sharing the slot 1 handle.
     */
    private static String decryptErrorMessage(final int key, final long location) {
        CallSiteCache callSiteCache = CallSiteCache.cache.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(lookupDecryptHandle(), MethodHandles.lookup(), "", decryptMethodType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(key, location);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    // Lazily links and caches the call sites and method handles used above, one slot per use.
    private static final class CallSiteCache
    {
        /**
         * Index 0 serves decryptAtInit, 1 the bootstrap handle and 2 decryptErrorMessage.
         */
        static final AtomicReferenceArray<CallSiteCache> cache;
        /**
         * When set, get() throws this in place of returning value.
         */
        final LinkageError failure;
        final Object value;

        CallSiteCache(final Object value, final LinkageError failure) {
            this.value = value;
            this.failure = failure;
        }

        static CallSiteCache keep(final int cell, final Object value, final LinkageError failure) {
            // compareAndSet stores only into an empty slot, so when threads race, the first entry
            // wins and every caller gets that stored entry back.
            CallSiteCache.cache.compareAndSet(cell, null, new CallSiteCache(value, failure));
            return CallSiteCache.cache.get(cell);
        }

        Object get() {
            if (this.failure != null) {
                throw this.failure;
            }
            return this.value;
        }

        /**
         * keyId[2] must be the expected MethodType; a result that is not a CallSite, or whose
         * target type differs, raises ClassCastException or WrongMethodTypeException, which like
         * any non-Error is wrapped in BootstrapMethodError, while Errors pass through as they are.
         */
        static Object site(final MethodHandle acquire, final Object... keyId) {
            try {
                final Object invokeWithArguments = acquire.invokeWithArguments(keyId);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(keyId[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle acquire, final Object... keyId) {
            try {
                if (acquire.type().parameterCount() < 2 || acquire.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)keyId[2]).invoke(acquire.invokeWithArguments(keyId));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other to IncompatibleClassChangeError.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the exception's own cause when present, else the exception itself, so
            // the reflective detail is kept.
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        /**
         * The unchecked cast to T lets a checked throwable escape undeclared; it never returns,
         * and the RuntimeException return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }

        static {
            cache = new AtomicReferenceArray<>(3);
        }
    }
}

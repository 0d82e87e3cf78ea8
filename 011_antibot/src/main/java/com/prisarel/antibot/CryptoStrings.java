/*
 * Provides one shared SecureRandom behind randomBytes and randomString, a byte-array concat, and
 * message strings stored as Base64 DES cipher text. Static init sets the numeric fields, allocates
 * the cipher-text table and the plaintext cache, fills the table, and only then resolves the
 * alphabet. Messages come through linkedString0, linkedString1 and linkedString2. Each links an
 * (int, long) -> String call site once, caches the site or its linkage error in CallSiteCache, and
 * then invokes it. createCallSite builds such a site aimed at a, which decrypts table entries by
 * index and memoises them.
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
import java.security.SecureRandom;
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

public class CryptoStrings {
    /**
     * Characters that randomString draws from; assigned once, as the last step of static init.
     */
    private static final char[] alphabet;
    static final SecureRandom random = new SecureRandom();
    private static int srcOffset;
    private static String[] encryptedStrings;
    private static long key2;
    private static long keyHigh;
    private static int saltOffset;
    private static int copyStart;
    private static int randomStart;
    private static long keyLow;
    /**
     * Plaintext per table index for a; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedCache;
    private static int mask3;
    private static int mask1;
    private static int startIndex;
    private static int tableSize;
    private static int mask2;
    private static int copyOffset;
    private static int mask0;
    private static long keyPart;
    private static int stringCount;
    private static long desKeySeed;
    private static int baseLength;

    public static SecureRandom getRandom() {
        return random;
    }

    /**
     * Builds an 8-byte DES key from desKeySeed XORed with a fixed mask, most significant byte
     * first, just as a derives its keys, then fills encryptedStrings.
     */
    private static void initEncryptedStrings() {
        try {
            desKeySeed = 9197857154216461687L;
            byte[] desKeyBytes = new byte[8];
            long masked = desKeySeed ^ 0x1f100b384b44a386L;
            desKeyBytes[0] = (byte) (masked >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by i*8 and then unsigned right by 56 isolates byte i counted from
                // the top; for i = 1 this yields bits 48 to 55.
                desKeyBytes[i] = (byte) (masked << i * 8 >>> 56);
            }
            Cipher cipher;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            DESKeySpec desKeySpec = new DESKeySpec(desKeyBytes);
            cipher.init(2, factory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            int i;
            // i starts at 0 (the length of an empty literal) and the bound allows one pass, so
            // case 0 fills slots 0 to 2.
            for (i = "".length(); i < 1; ++i) {
                switch (i) {
                    case 0: {
                        CryptoStrings.encryptedStrings[0] = StringDecoderC4.decode("", (byte)107, 67);
                        CryptoStrings.encryptedStrings[1] = StringCipherB.decode("", (byte)107, 67);
                        CryptoStrings.encryptedStrings[2] = StringDecoder6.unscramble("", (byte)107, 68);
                        continue;
                    }
                    case 1: {
                        CryptoStrings.encryptedStrings[0] = StringDecoderB2.reveal("", (byte)107, 69);
                        CryptoStrings.encryptedStrings[1] = StringDecoderC4.decode("", (byte)107, 67);
                        CryptoStrings.encryptedStrings[2] = StringDecoderC.reveal("", (byte)107, 69);
                        continue;
                    }
                    case 2: {
                        CryptoStrings.encryptedStrings[0] = StringDecoder14.restore("", (byte)107, 65);
                        continue;
                    }
                    case 4: {
                        CryptoStrings.encryptedStrings[0] = StringDecoderF4.decrypt("", (byte)107, 66);
                        continue;
                    }
                }
            }
        } catch (Throwable undeclared) {
            // rethrow lets checked crypto exceptions leave a method with no throws clause; inside
            // static init, a non-Error throwable then surfaces as ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    static {
        CryptoStrings.mask0 = Integer.reverse(0);
        CryptoStrings.mask1 = Integer.reverse(-1);
        CryptoStrings.baseLength = Integer.rotateLeft(0, 25);
        CryptoStrings.keyLow = Long.reverse(-5719048371384441346L);
        CryptoStrings.startIndex = Integer.reverse(0);
        CryptoStrings.copyOffset = Integer.reverse(0);
        CryptoStrings.copyStart = Integer.reverse(0);
        CryptoStrings.srcOffset = 0 >>> 132 | 0 << -132;
        CryptoStrings.mask3 = Integer.reverse(Integer.MIN_VALUE);
        CryptoStrings.mask2 = (-1 >>> 112 | -1 << -112) & ~0;
        CryptoStrings.key2 = Long.reverse(-5719048371384441346L);
        CryptoStrings.randomStart = Integer.reverse(0);
        CryptoStrings.stringCount = Integer.reverse(-1073741824);
        CryptoStrings.tableSize = (393216 >>> 17 | 393216 << -17) & ~0;
        CryptoStrings.saltOffset = Integer.reverse(1073741824);
        CryptoStrings.keyPart = Long.reverse(-1251477541032909314L);
        CryptoStrings.keyHigh = Long.reverse(6773413839565225984L);
        // stringCount and tableSize both come to 3 (the bit-reverse of 0xC0000000, and 393216
        // rotated right by 17), so the cache and the table line up index for index.
        CryptoStrings.decryptedCache = new String[stringCount];
        CryptoStrings.encryptedStrings = new String[tableSize];
        initEncryptedStrings();
        // Kept last, so the table and cache exist before the first linked string lookup runs; the
        // key argument is keyPart XOR keyHigh.
        alphabet = linkedString0(saltOffset, keyPart ^ keyHigh).toCharArray();
    }

    /**
     * Works in two passes. The first sums the lengths, starting from baseLength (0), and rejects
     * any empty part; the second copies each part at the running offset. For example, {1,2} and
     * {3} give {1,2,3}. No parts at all give an empty array, and a null part throws
     * NullPointerException.
     */
    public static byte[] concat(final byte[]... array) {
        int n = baseLength;
        for (int i = startIndex; i < array.length; ++i) {
            final byte[] array2 = array[i];
            if (array2.length == 0) {
                // The index argument is mask0 & mask1, that is 0 & -1 = 0.
                throw new IllegalArgumentException(linkedString1(mask0 & mask1, keyLow));
            }
            n += array2.length;
        }
        final byte[] array3 = new byte[n];
        int n2 = copyOffset;
        for (int i = copyStart; i < array.length; ++i) {
            final byte[] array4 = array[i];
            System.arraycopy(array4, srcOffset, array3, n2, array4.length);
            n2 += array4.length;
        }
        return array3;
    }

    /**
     * Returns n bytes from the shared SecureRandom; for n <= 0 it throws and appends n to the
     * message.
     */
    public static byte[] randomBytes(final int n) {
        if (n > 0) {
            final byte[] array = new byte[n];
            CryptoStrings.random.nextBytes(array);
            return array;
        }
        // mask3 is 1, and mask2 is -1 rotated by 16, which stays -1, so the index is 1 & -1 = 1.
        throw new IllegalArgumentException(linkedString2(CryptoStrings.mask3 & mask2, key2) + n);
    }

    /**
     * Has the bootstrap shape (Lookup, String, MethodType). It returns a MutableCallSite whose
     * target is a, found with a descriptor from ErrorMessages and adapted by asType to the
     * requested type. Lookup failures become a RuntimeException whose message includes the
     * requested name and type.
     */
    private static Object createCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            // Binds the call site to the string decryptor, which is looked up by its name "a"
            return new MutableCallSite(lookup.findStatic(CryptoStrings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorMessages.decode("", (byte)91, 67), CryptoStrings.class.getClassLoader())).asType(methodType));
        }
        catch (final Exception ex) {
            throw new RuntimeException(StringCipherB.decrypt("", (byte)91, 66) + s + LabelDecoder.decrypt("", (byte)91, 66) + methodType.toString(), ex);
        }
    }

    // Keeps the name "a": it is resolved reflectively by createCallSite
    private static String a(final int n, final long n2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is the caller's value XORed with 122 and a fixed mask, laid out in 8 bytes,
        // most significant first.
        final long n3 = n2 ^ 122L ^ 0x1f100b384b44a386L;
        // Only a cache miss builds a cipher. Once slot n is set, later calls return it and ignore
        // n2, and an n outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        if (CryptoStrings.decryptedCache[n] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (final Exception ex) {
                throw new RuntimeException(StringDecoderG.unmask("", (byte)57, 70));
            }
            final byte[] array = new byte[8];
            array[0] = (byte)(n3 >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte)(n3 << i * 8 >>> 56);
            }
            final DESKeySpec desKeySpec = new DESKeySpec(array);
            final SecretKey secret = factory.generateSecret(desKeySpec);
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secret, new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded before decryption; a malformed entry throws
            // IllegalArgumentException from the decoder.
            final byte[] doFinal = cipher.doFinal(Base64.getDecoder().decode(CryptoStrings.encryptedStrings[n]));
            CryptoStrings.decryptedCache[n] = new String(doFinal, StandardCharsets.UTF_8);
        }
        return CryptoStrings.decryptedCache[n];
    }

    /**
     * Picks each of the n characters independently and uniformly from alphabet. n = 0 gives an
     * empty string, and a negative n fails in the StringBuilder constructor.
     */
    public static String randomString(final int n) {
        final StringBuilder sb = new StringBuilder(n);
        for (int i = CryptoStrings.randomStart; i < n; ++i) {
            sb.append(CryptoStrings.alphabet[CryptoStrings.random.nextInt(CryptoStrings.alphabet.length)]);
        }
        return sb.toString();
    }

    /**
     * The cast to an unchecked type parameter lets any Throwable, checked or not, be thrown
     * unchanged; the RuntimeException return type only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedString0(final int n, final long n2) {
        // Slot 0 of CallSiteCache belongs to this caller. The first use links through
        // bootstrapHandle with the (int, long) -> String type. If linking throws a LinkageError,
        // that error is cached instead, so every later call rethrows it without trying to link
        // again.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs exact static types: an int, a long and a cast to String, which
            // match the type that site checked.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            // pass rethrows whatever the target threw, checked exceptions included, without
            // wrapping it.
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by the three linkedString methods. It may hold
        // an error instead: a LinkageError is stored as is, and failure turns a
        // ReflectiveOperationException into the matching LinkageError.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CryptoStrings.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Parameter and return types match createCallSite.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static String linkedString1(final int n, final long n2) {
        // Same scheme as linkedString0, but with its own slot 2, so this caller links and keeps a
        // separate call site.
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String linkedString2(final int n, final long n2) {
        // Same scheme with slot 3.
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            }
            catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    /**
     * Immutable pair holding either a linked value or the error from linking it. The four atomic
     * cells are slots 0, 2 and 3 for the linkedString sites and slot 1 for the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(final int i, final Object value, final LinkageError error) {
            // compareAndSet keeps only the first entry stored; a thread that loses the race
            // returns the winner's entry, so all callers see one outcome.
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }

        Object get() {
            // A cached error is thrown again on every call, rather than the link being retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type). It then checks that the result is a
         * CallSite whose target type equals array[2], the requested type. Errors pass through
         * unchanged, and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)invokeWithArguments).getTarget().type().equals(array[2])) {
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

        /**
         * For a bootstrap that returns a plain value: the handle must take at least two
         * parameters, with a Lookup first. Its result is passed through identity of the class in
         * array[2], which converts it to that type.
         */
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError. A LinkageError cause is returned as is.
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException become their
         * Error counterparts, anything else becomes IncompatibleClassChangeError, and the
         * underlying cause is attached.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                t = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(ex.getMessage());
            }
            t.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return t;
        }

        /**
         * Same unchecked rethrow as rethrow.
         */
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}

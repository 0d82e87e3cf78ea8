/*
 * Supplies random strings and random integers. Invalid arguments are rejected with messages taken
 * from an encrypted string table. The static initializer sizes the encrypted and decrypted tables
 * and fills the encrypted one before creating the two generators. Each message is fetched through
 * a linkedDecrypt helper, which builds and caches a call site whose target is the decrypting
 * method. That method decrypts one table slot with DES in CBC mode and keeps the plaintext so
 * later requests skip the cipher. CallSiteCell caches each call site, or the LinkageError from
 * building it, so every later call sees the same outcome.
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
import java.util.Random;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class StringCipherUtil {
    private static long seedLong;
    private static final Random random;
    private static long keyLong;
    private static int charSourceIndex;
    private static final SecureRandom secureRandom;
    private static long keyMaskLong;
    private static int stringTableSize;
    private static int zeroValue;
    private static int flagIntA;
    private static int startIndex;
    private static int maskInt;
    private static long keyMaskLongB;
    private static String[] encryptedStrings;
    private static int keyMaskIntB;
    private static long seedMaskLong;
    private static String[] decryptedStrings;
    private static int decryptedStringsSize;
    private static long seedMaskLongB;

    /**
     * Picks each character uniformly from source with SecureRandom, so characters can repeat. The
     * loop runs length - startIndex times, and startIndex is built from shifts of zero, so it is
     * zero and yields exactly length characters. A length of zero or less gives an empty string.
     * An empty source makes nextInt(0) throw IllegalArgumentException once at least one character
     * is requested.
     */
    public static String randomString(char[] source, int length) {
        StringBuilder stringBuilder = new StringBuilder();
        int i = StringCipherUtil.startIndex;
        while (i < length) {
            stringBuilder.append(source[StringCipherUtil.secureRandom.nextInt(source.length)]);
            ++i;
        }
        return stringBuilder.toString();
    }

    /**
     * Returns a value in the half-open range from the smaller bound up to the larger one, so the
     * larger bound is never returned. Equal bounds, a negative start or an end at or below zero
     * each throw with a decrypted message. For example, (10, 3) swaps to start 3 and upper 10, and
     * returns 3 + randomBelow(7), which is 3 to 9.
     */
    public static int randomIntInRange(int start, int end) {
        if (start == end) {
            throw new IllegalArgumentException(linkedDecryptA(StringCipherUtil.charSourceIndex, StringCipherUtil.seedMaskLong ^ StringCipherUtil.keyMaskLong));
        }
        if (start < 0) {
            throw new IllegalArgumentException(linkedDecryptB(StringCipherUtil.keyMaskIntB, StringCipherUtil.keyMaskLongB ^ StringCipherUtil.seedMaskLongB));
        }
        if (end <= 0) {
            throw new IllegalArgumentException(linkedDecryptC(StringCipherUtil.flagIntA & StringCipherUtil.maskInt, StringCipherUtil.seedLong));
        }
        int upper;
        if (start > end) {
            int lower = end;
            upper = start;
            start = lower;
        }
        else {
            upper = end;
        }
        return start + randomBelow(upper - start);
    }

    // Looked up by name ("a") from createCallSite.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming seed is mixed with two constants to form the 64-bit DES key. Each index
        // decrypts at most once, and the result is cached in decryptedStrings. Two threads racing
        // on the same empty slot can both decrypt, but they store equal strings.
        seed = (seed ^ 4L);
        long key = seed ^ 0x482054536c263245L;
        if (StringCipherUtil.decryptedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception ex) {
                throw new RuntimeException(Decoder.decodeA("", (byte)67, 68));
            }
            final byte[] keyBytes = new byte[8];
            // Splits key into big-endian bytes. Byte i is the key shifted left by 8*i bits and
            // then right by 56 bits, so a key of 0x0102030405060708 gives the bytes 01 through 08.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so decrypting needs only
            // the key and the Base64 text stored in encryptedStrings.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            StringCipherUtil.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(StringCipherUtil.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return StringCipherUtil.decryptedStrings[index];
    }

    public static Random getRandom() {
        return StringCipherUtil.random;
    }

    public static String randomString(CharSourceHolder charSourceHolder, int length) {
        return randomString(charSourceHolder.encodedStrings, length);
    }

    /**
     * Resolves the decrypting method with a descriptor string from DescriptorDecoder and adapts it
     * with asType to the type the caller requests. The handle is wrapped in a MutableCallSite. Any
     * lookup or adaptation failure becomes a RuntimeException whose message includes the requested
     * name and type.
     */
    private static Object createCallSite(final MethodHandles.Lookup lookup, final String s, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringCipherUtil.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeB("", (byte)64, 66), (StringCipherUtil.class).getClassLoader())).asType(type));
        }
        catch (Exception ex) {
            throw new RuntimeException(Decoder.decodeD("", (byte)64, 70) + s + EncodedStrings04.decodeE("", (byte)64, 65) + type.toString(), ex);
        }
    }

    static {
        StringCipherUtil.charSourceIndex = (0 >>> 30 | 0 << -30);
        StringCipherUtil.seedMaskLong = Long.reverse(4446969669297444303L);
        StringCipherUtil.keyMaskLong = Long.reverse(2305843009213693952L);
        StringCipherUtil.zeroValue = (0 >>> 47 | 0 << 47);
        StringCipherUtil.keyMaskIntB = Integer.reverse(Integer.MIN_VALUE);
        StringCipherUtil.keyMaskLongB = Long.reverse(4446969669297444303L);
        StringCipherUtil.seedMaskLongB = Long.reverse(2305843009213693952L);
        StringCipherUtil.flagIntA = Integer.reverse(1073741824);
        StringCipherUtil.maskInt = (-1 >>> 168 | -1 << 168);
        StringCipherUtil.seedLong = Long.reverse(2141126660083750351L);
        StringCipherUtil.startIndex = (0 >>> 142 | 0 << 142);
        StringCipherUtil.decryptedStringsSize = (100663296 >>> 121 | 100663296 << 121);
        StringCipherUtil.stringTableSize = Integer.reverse(-1073741824);
        // Both arrays must exist before initStringTable writes into encryptedStrings. They are
        // sized separately, so any index passed to the decrypting method must be within both of
        // them.
        StringCipherUtil.decryptedStrings = new String[StringCipherUtil.decryptedStringsSize];
        StringCipherUtil.encryptedStrings = new String[StringCipherUtil.stringTableSize];
        initStringTable();
        // Both generators are assigned after the table is built. Nothing in initStringTable
        // depends on them, and they are final, so this is their only assignment.
        random = new Random();
        secureRandom = new SecureRandom();
    }

    public static String randomString(String s, int length) {
        return randomString(s.toCharArray(), length);
    }

    /**
     * A bound of zero returns zeroValue, which is built from shifts of zero and so is zero. Any
     * other bound goes to Random.nextInt, which throws IllegalArgumentException for a negative
     * bound.
     */
    public static int randomBelow(int bound) {
        return (bound == 0) ? StringCipherUtil.zeroValue : StringCipherUtil.random.nextInt(bound);
    }

    /**
     * Stores the Base64 ciphertexts that the decrypting method later reads by index. Every
     * Throwable, checked or not, is rethrown unchanged through sneakyThrow, so a failure here
     * aborts class initialization.
     */
    private static void initStringTable() {
        try {
            StringCipherUtil.keyLong = -889295353890509380L;
            long key = StringCipherUtil.keyLong ^ 0x482054536c263245L;
            final byte[] cipherNameBytes = new byte[0];
            final byte[] keyFactoryNameBytes = new byte[0];
            final Cipher cipher = Cipher.getInstance(new String(cipherNameBytes, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(keyFactoryNameBytes, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With j set to 1, the loop body runs once, for k = 0, which fills slots 0 to 2.
            int j = 1;
            for (int k = 0; k < j; ++k) {
                switch (k) {
                    case 4: {
                        StringCipherUtil.encryptedStrings[0] = CipherStringsEight.decodeC("", (byte)65, 67);
                        break;
                    }
                    case 2: {
                        StringCipherUtil.encryptedStrings[0] = DecoderEight.decodeF("", (byte)65, 70);
                        break;
                    }
                    case 1: {
                        StringCipherUtil.encryptedStrings[0] = CipherStringsFour.decodeB("", (byte)65, 66);
                        StringCipherUtil.encryptedStrings[1] = EncodedStrings04.decodeF("", (byte)65, 70);
                        StringCipherUtil.encryptedStrings[2] = EncodedStrings09.decodeF("", (byte)65, 70);
                        break;
                    }
                    case 0: {
                        StringCipherUtil.encryptedStrings[0] = DecoderTwo.decodeB("", (byte)65, 66);
                        StringCipherUtil.encryptedStrings[1] = CipherStringsEight.decodeF("", (byte)65, 70);
                        StringCipherUtil.encryptedStrings[2] = EncodedStrings05.decodeF("", (byte)65, 70);
                        break;
                    }
                }
            }
        }
        catch (Throwable ex) {
            throw sneakyThrow(ex);
        }
    }

    /**
     * The cast to the type variable is erased at run time, so any Throwable, checked ones
     * included, leaves without being declared. The RuntimeException return type lets callers write
     * "throw sneakyThrow(ex)" so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Uses cell 0 to cache either the call site or the LinkageError raised while building it, so a
     * failed link fails the same way on every later call. The target must have exactly type (int,
     * long)String, because invokeExact checks the call's static types against it.
     */
    private static String linkedDecryptA(int selector, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(selector, seed);
        }
        catch (final Throwable thrown) {
            // pass rethrows the original throwable unchanged, including checked exceptions from
            // decryption, without wrapping it.
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle that all three linkedDecrypt helpers share. Reflective
     * lookup failures are converted by failure into the matching LinkageError and cached, so later
     * calls rethrow that same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(StringCipherUtil.class, "", bootstrapType()), null);
            }
            catch (final ReflectiveOperationException error) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            }
            catch (final LinkageError error2) {
                cell = CallSiteCell.keep(1, null, error2);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Builds (MethodHandles.Lookup, String, MethodType)Object, which matches the parameter and
     * return types of createCallSite.
     */
    private static MethodType bootstrapType() {
        final Class[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(Object.class, array);
    }

    /**
     * Builds (int, long)String, which matches the decrypting method's parameters and the
     * invokeExact calls in the linkedDecrypt helpers.
     */
    private static MethodType stringSiteType() {
        final Class[] array = new Class[2];
        array[0] = int.class;
        array[1] = long.class;
        return MethodType.methodType(String.class, array);
    }

    /**
     * Works like linkedDecryptA but caches its call site in cell 2, so each helper links its own
     * site while sharing the bootstrap handle.
     */
    private static String linkedDecryptB(int selector, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(selector, seed);
        }
        catch (final Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Works like linkedDecryptA but uses cell 3, the last slot of the four-element cells array.
     */
    private static String linkedDecryptC(int selector, long seed) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            }
            catch (final LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(selector, seed);
        }
        catch (final Throwable thrown) {
            throw CallSiteCell.<RuntimeException>pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. The cells array is indexed
     * by fixed slots: 0, 2 and 3 for the decrypt call sites and 1 for the bootstrap handle.
     */
    private static final class CallSiteCell
    {
        static final AtomicReferenceArray<CallSiteCell> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet only installs a cell into an empty slot, so when threads race on first
         * use, the first writer wins. Every caller then gets back that same stored cell, not
         * necessarily its own.
         */
        static CallSiteCell keep(final int index, final Object value, final LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals arguments[2], the requested type. Errors pass through
         * unchanged, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * Requires a bootstrap with at least two parameters whose first is a Lookup. The
         * bootstrap's result is passed through an identity handle for the class in arguments[2],
         * which converts or checks it against that type.
         */
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (final Error error) {
                throw error;
            }
            catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        /**
         * A LinkageError cause is returned as is. Otherwise, IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and
         * anything else becomes IncompatibleClassChangeError. The cause is set to the original
         * cause when there is one, or to the exception itself.
         */
        static LinkageError failure(final ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T)thrown;
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteCell>(4);
        }
    }
}

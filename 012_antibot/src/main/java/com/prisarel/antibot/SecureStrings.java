/*
 * Supplies a shared SecureRandom, random byte arrays, random strings drawn from a decoded
 * character alphabet, and byte array concatenation. The static initializer fills a table of Base64
 * text and a decrypted-string cache, then decodes the alphabet. Message and alphabet lookups go
 * through a method-handle call site that is linked lazily on first use. CallSiteLinkage keeps each
 * linking result in one of four cells, so every later call reuses it. The method a decrypts one
 * table entry with a DES key derived from its long argument and caches the text by index.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SecureStrings {

    /**
     * Records the outcome of linking one resource: either a usable value or the LinkageError it
     * failed with. A failure is remembered, so later uses rethrow it instead of linking again.
     */
    private static final class CallSiteLinkage {

        /**
         * Cell 0 belongs to decodeString, 1 to bootstrapHandle, 2 to decodeMessage and 3 to
         * decodeError. Each cell is written at most once, through keep.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new record only while the cell is still null. Because the
         * method returns whatever the cell holds, threads that race all end up with the first
         * stored record, whether it holds a value or an error.
         */
        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link never turns into a null
         * value.
         */
        Object get() {
            if (this.error != null)
                throw this.error;

            return this.value;
        }

        /**
         * The arguments are the lookup, a name and the wanted MethodType, with the type at index
         * 2. The bootstrap result must be a CallSite whose target has exactly that type. Errors
         * pass through as they are, and any other throwable is wrapped in a BootstrapMethodError.
         */
        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object value = bootstrap.invokeWithArguments(arguments);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();

                final CallSite callSite = (CallSite)value;
                if (!callSite.getTarget().type().equals(arguments[2]))
                    throw new WrongMethodTypeException();

                return callSite;
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        @SuppressWarnings("unused")
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                final Object value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(value);
            } catch (final Error error) {
                throw error;
            } catch (final Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error:
         * NoSuchMethodException becomes NoSuchMethodError, NoSuchFieldException becomes
         * NoSuchFieldError, IllegalAccessException becomes IllegalAccessError, and any other
         * becomes IncompatibleClassChangeError. Each keeps the message and takes the original
         * cause, or the exception itself, as its cause.
         */
        static LinkageError failure(final ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError)
                return (LinkageError)exception.getCause();

            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException)
                error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException)
                error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException)
                error = new NoSuchFieldError(exception.getMessage());

            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

    private static int emptyArrayErrorCode;
    private static long argKeyA;
    private static long argKeyB;
    private static int initialLength = Integer.reverse(0);
    private static long charsetSeed;
    private static long desKeySeed;
    private static int decryptedCacheSize;
    /**
     * Filled lazily by a; a slot stays null until the entry at the same index in encryptedStrings
     * has been decrypted.
     */
    private static String[] decryptedStrings;
    private static int copyOffset;
    static final SecureRandom secureRandom;
    private static int encryptedCount;
    private static int destOffset;
    private static int startIndex = (0 >>> 41 | 0 << -41) & ~0;
    private static int loopStart;
    private static int indexArg;
    private static int cipherKeyA;
    private static long emptyMsgKey;
    private static long errorKey;
    private static final char[] alphabet;
    private static String[] encryptedStrings;
    private static int randomStart;

    static {
        emptyArrayErrorCode = Integer.reverse(0);
        errorKey = Long.reverse(-8674781191483083493L);
        argKeyB = Long.reverse(-4035225266123964416L);
        destOffset = (0 >>> 218 | 0 << -218) & ~0;
        loopStart = Integer.reverse(0);
        copyOffset = Integer.reverse(0);
        indexArg = 4 >>> 66 | 4 << ~66 + 1;
        emptyMsgKey = Long.reverse(-8674781191483083493L);
        argKeyA = Long.reverse(-4035225266123964416L);
        randomStart = Integer.reverse(0);
        decryptedCacheSize = (24576 >>> 45 | 24576 << ~45 + 1) & ~0;
        encryptedCount = Integer.reverse(-1073741824);
        cipherKeyA = 524288 >>> 178 | 524288 << ~178 + 1;
        charsetSeed = Long.reverse(5736737616102503707L);
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        secureRandom = new SecureRandom();
        alphabet = decodeString(cipherKeyA, charsetSeed).toCharArray();
    }

    private static void initEncryptedStrings() {
        try {
            desKeySeed = -2833724563550946847L;
            long key = desKeySeed ^ 0x57ba20ab0a181c7cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // DES key bytes, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the bytes above byte i, and >>> 56 keeps the next
                // one. For key 0x0102030405060708 at i = 3, this gives 0x04.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count set to 1, the loop runs only index 0, so only the three entries set in
            // case 0 are written.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = EntryDecoder.decode("", (byte) 59, 65);
                        encryptedStrings[1] = KeyDecoder.unscramble("", (byte) 59, 67);
                        encryptedStrings[2] = ValueDecoder.unscramble("", (byte) 59, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = PayloadDecoder.unmask("", (byte) 59, 68);
                        encryptedStrings[1] = PayloadDecoder.decipher("", (byte) 59, 66);
                        encryptedStrings[2] = BlockDecoder.decipher("", (byte) 59, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = SegmentDecoder.reveal("", (byte) 59, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = ConstantDecoder.unscramble("", (byte) 59, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrow lets any Throwable, checked ones included, leave this method unwrapped.
            throw rethrow(e);
        }
    }

    // Bootstrap for the string call sites; links them to the static method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds the static target by name and by a descriptor resolved with this class's
            // loader. asType adapts it to the type the caller asked for, and the MutableCallSite
            // wraps the adapted handle.
            return new MutableCallSite(lookup.findStatic(SecureStrings.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.unscramble("", (byte) 5, 67),
                            SecureStrings.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any reflective or descriptor failure becomes a RuntimeException whose message
            // includes the requested name and type.
            throw new RuntimeException(MessageDecoder.reveal("", (byte) 5, 70) + name
                    + SuffixDecoder.decode("", (byte) 5, 65) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants. The result is split into bytes the same
        // way as in initEncryptedStrings.
        long derivedKey = key ^ 0x13L ^ 0x57ba20ab0a181c7cL;
        // The key is used only on the first call for an index. After that the cached text is
        // returned, even if a different key is passed. Two threads may both decrypt the same slot,
        // and the later write replaces the earlier one.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ConstantDecoder.decode("", (byte) 28, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, then decrypted under a zero IV, and the plaintext bytes
            // are read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Returns the same instance that randomBytes and randomString draw from.
     */
    public static SecureRandom getSecureRandom() {
        return secureRandom;
    }

    public static byte[] randomBytes(int length) {
        // Zero or negative lengths are rejected. For example, randomBytes(0) throws
        // IllegalArgumentException with a decoded message ending in 0, while randomBytes(16)
        // returns 16 fresh random bytes.
        if (length > 0) {
            byte[] bytes = new byte[length];
            secureRandom.nextBytes(bytes);
            return bytes;
        } else {
            throw new IllegalArgumentException(decodeMessage(indexArg, emptyMsgKey ^ argKeyA) + length);
        }
    }

    public static String randomString(int length) {
        // A negative length makes this StringBuilder constructor throw NegativeArraySizeException,
        // and a length of 0 returns an empty string. Each character is picked uniformly from
        // alphabet.
        StringBuilder builder = new StringBuilder(length);

        for(int i = randomStart; i < length; ++i) {
            builder.append(alphabet[secureRandom.nextInt(alphabet.length)]);
        }

        return builder.toString();
    }

    public static byte[] concat(byte[]... arrays) {
        // The first pass checks every part and adds up the lengths before anything is allocated.
        // An empty part aborts with IllegalArgumentException, a null part fails at .length, and no
        // arguments give an empty array. If the total passes Integer.MAX_VALUE, the sum wraps and
        // the allocation below fails.
        int reversedLength = initialLength;
        byte[][] sources = arrays;
        int count = sources.length;

        for(int index = startIndex; index < count; ++index) {
            byte[] array = sources[index];
            if (array.length == 0) {
                throw new IllegalArgumentException(decodeError(emptyArrayErrorCode, errorKey ^ argKeyB));
            }

            reversedLength += array.length;
        }

        byte[] merged = new byte[reversedLength];
        int writePos = destOffset;
        byte[][] parts = arrays;
        int partCount = parts.length;

        // The second pass copies each part in argument order and moves writePos forward by that
        // part's length. For example, concat({1,2},{3}) allocates 3 bytes and returns {1,2,3}.
        for(int index = loopStart; index < partCount; ++index) {
            byte[] array = parts[index];
            System.arraycopy(array, copyOffset, merged, writePos, array.length);
            writePos += array.length;
        }

        return merged;
    }

    /**
     * Works like CallSiteLinkage.pass: the generic throw lets a checked Throwable escape
     * undeclared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    private static String decodeString(int index, long key) {
        // Links cell 0 on first use, binding the bootstrap handle with this class's lookup and
        // stringType. A LinkageError is stored as well, so every later call fails the same way.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the exact (int, long) to String shape. The primitive arguments
            // and the String cast match stringType, so they must stay as they are.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Resolves the static bootstrap method once and shares it among the three decode methods.
        // Reflective failures are turned into matching LinkageErrors by failure before they are
        // stored.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(SecureStrings.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the parameters that CallSiteLinkage.site passes: a lookup, a name and a
        // MethodType.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringType() {
        return MethodType.methodType(String.class, new Class<?>[]{Integer.TYPE, Long.TYPE});
    }

    private static String decodeMessage(int index, long key) {
        // Same linking and call path as decodeString, but kept in cell 2. It produces the message
        // that randomBytes uses.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decodeError(int index, long key) {
        // Same linking and call path as decodeString, but kept in cell 3. It produces the message
        // for an empty part in concat.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }
}

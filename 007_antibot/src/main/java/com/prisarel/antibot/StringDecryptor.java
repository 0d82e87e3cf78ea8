/*
 * Holds a token string and builds its text form by wrapping the token between two strings that are
 * decrypted on first use and then cached. The static initializer sizes the string arrays and fills
 * encryptedStrings with Base64 cipher text before any call is made. toString reaches the
 * decrypting method only through a MutableCallSite, which bootstrap links to it, and both that
 * call site and the bootstrap handle are built once and stored in CallSiteCache cells. Linking
 * failures are stored too, so every later call throws the same error.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a package-private constructor that takes the final token field.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class StringDecryptor implements PacketHeader {

    /**
     * Set inside initEncryptedStrings and XORed with a constant there to form the DES key.
     */
    private static long cipherKey;

    private static long seed;
    private static int baseShift;
    private static int mask;
    private static int entryIndex;
    private static long checksumKey;
    private static int encryptedCount;
    private static int stringCount;

    private static String[] encryptedStrings;
    private static String[] decryptedStrings;

    static {
        // Shifting zero in either direction gives 0, so entryIndex is 0, the id that toString
        // passes to callSite0.
        entryIndex = 0 >>> '°' | 0 << ~'°' + 1;
        checksumKey = Long.reverse(8121099385178581454L);

        // The pattern x >>> n | x << ~n + 1 is a rotate right, since ~n + 1 equals -n. Shift
        // distances use only the low five bits, so '_' (95) acts as 31, and rotating MIN_VALUE
        // right by 31 gives 1.
        baseShift = Integer.MIN_VALUE >>> '_' | Integer.MIN_VALUE << ~'_' + 1;
        // Rotating -1 by any distance leaves -1, and & ~0 keeps every bit, so mask is -1 and
        // baseShift & mask stays 1.
        mask = (-1 >>> 230 | -1 << ~230 + 1) & ~0;
        seed = Long.reverse(8121099385178581454L);

        // stringCount and encryptedCount share a value, so every id that is valid for one array is
        // valid for the other.
        stringCount = Integer.reverse(1073741824);
        encryptedCount = Integer.reverse(1073741824);

        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[encryptedCount];

        // Must run after both arrays are allocated, because it writes into encryptedStrings.
        initEncryptedStrings();
    }

    /**
     * Final, so the Lombok constructor requires it, and the instance never changes it.
     */
    private final String token;

    private static void initEncryptedStrings() {
        try {
            cipherKey = 8328964273335160082L;
            final long key = cipherKey ^ 0x86862e04167422baL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // Spread the 64-bit key over 8 DES key bytes, most significant first
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Takes byte i counting from the most significant; for key 0x0102030405060708 and
                // i = 2, the left shift by 16 gives 0x0304050607080000 and >>> 56 leaves 0x03.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 1: {
                        encryptedStrings[0] =
                                EncodedStringsD.decode("", (byte) 30, 67);
                        encryptedStrings[index] = EncodedStringsE.decode("", (byte) 30, 65);
                        break;
                    }
                    case 0: {
                        // Case 0 fills slots 0 and 1, the two ids that toString decrypts.
                        encryptedStrings[0] =
                                EncodedStringTable2.decode("", (byte) 30, 65);
                        encryptedStrings[1] = EncodedStringsL.decode("", (byte) 30, 65);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = EncodedStringTable1.decode("", (byte) 30, 'E');
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = EncodedStringsL.decodeAlternate("", (byte) 30, 'B');
                    }
                }
            }
            return;
        } catch (Throwable throwable) {
            // Lets checked crypto exceptions leave the static initializer, so class initialization
            // fails instead of leaving the arrays half filled.
            throw rethrow(throwable);
        }
    }

    // Throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(final Throwable throwable) throws T {
        // Generic erasure turns the cast on T into a no-op, so the compiler allows a checked
        // throwable to be thrown without a throws clause.
        throw (T) throwable;
    }

    /**
     * Lombok generates a constructor taking value and error, in that order.
     */
    @RequiredArgsConstructor
    private static final class CallSiteCache {
        /**
         * Cell 0 holds the call site for callSite0, cell 1 the bootstrap handle, and cell 2 the
         * call site for callSite1.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        static CallSiteCache keep(final int index, final Object value, final LinkageError error) {
            // compareAndSet stores only into an empty cell, so the first entry wins, and racing
            // threads read that same entry back instead of their own.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored linkage failure is thrown again on each use rather than retrying the
            // lookup.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle bootstrap, final Object... arguments) {
            try {
                final Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Accepts the site only when its target type equals the requested type in
                // arguments[2]; callers depend on this because they use invokeExact.
                if (((CallSite) site).getTarget().type().equals(arguments[2])) {
                    return site;
                }
                throw new WrongMethodTypeException();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                // Errors pass through unchanged, and any other throwable from the bootstrap is
                // wrapped as a BootstrapMethodError.
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // The bootstrap must take at least two parameters and begin with a Lookup.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle for the class in arguments[2]
                // checks that it is of that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, defaulting to
         * IncompatibleClassChangeError; an existing LinkageError cause is returned as it is.
         */
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the original's own cause when it has one, otherwise the exception
            // itself.
            error.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    @Override
    public String getToken() {
        return this.token;
    }

    @Override
    public String toString() {
        // Concatenates string 0, the token and string 1; baseShift & mask works out to 1.
        return callSite0(entryIndex, checksumKey) + this.token + callSite1(StringDecryptor.baseShift & StringDecryptor.mask, StringDecryptor.seed);
    }

    // Looked up by name from the bootstrap method
    private static String a(final int stringID, final long checksum) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The checksum is XORed with two constants to give the key; a wrong checksum yields a
        // wrong key, and doFinal then fails or returns other bytes.
        final long key = checksum ^ 0x1cL ^ 0x86862e04167422baL;
        // Decrypts each id at most once per cached value, and later calls return the stored
        // String.
        if (StringDecryptor.decryptedStrings[stringID] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessages.decode("", (byte) 111, 70));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int i;
            for (i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted and read as UTF-8.
            StringDecryptor.decryptedStrings[stringID] = new String(cipher.doFinal(Base64.getDecoder().decode(StringDecryptor.encryptedStrings[stringID])), StandardCharsets.UTF_8);
        }
        return StringDecryptor.decryptedStrings[stringID];
    }

    // Links a call site to the decryption method
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String attributionMethod, final MethodType type) {
        try {
            // Finds a static method of this class whose name comes from a byte array and whose
            // type comes from a decoded descriptor, then adapts it with asType to the requested
            // type.
            return new MutableCallSite(lookup.findStatic(StringDecryptor.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderI.decode("", (byte) 57, 67),
                            StringDecryptor.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The error message includes the requested name and type, and the lookup failure is
            // kept as its cause.
            throw new RuntimeException(BootstrapMessages.decode("", (byte) 57, 70) + attributionMethod
                    + LinkageMessages.decode("", (byte) 57, 68) + type.toString(), e);
        }
    }

    private static String callSite0(final int stringID, final long checksum) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // Builds the site through the shared bootstrap handle with type (int, long)
                // String; a LinkageError is cached in place of the site.
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types, which is why the arguments are int and
            // long and the result is cast to String.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(stringID, checksum);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                // The bootstrap handle is shared by both call sites, so it is looked up only once.
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(StringDecryptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are first converted to a LinkageError so that get can throw
                // them unchecked.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        // Matches the signature of bootstrap: Lookup, String and MethodType in, Object out.
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        // Matches the decrypting method that takes an int id and a long checksum and returns a
        // String.
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String callSite1(final int stringID, final long checksum) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                // Same steps as callSite0, but cached in cell 2 so each call site is linked
                // separately.
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(stringID, checksum);
        } catch (Throwable throwable) {
            // Rethrows whatever the target throws, including the checked exceptions of the
            // decrypting method, without wrapping it.
            throw CallSiteCache.pass(throwable);
        }
    }
}

/*
 * Decrypts embedded strings through a lazily linked method handle. The static initialiser sizes
 * the caches, fills the single ciphertext slot and then resolves decodedTag through linkDecrypt.
 * linkDecrypt gets a CallSite from a looked-up bootstrap method and invokes its (int, long) →
 * String target. The bootstrap handle and the call site are each stored once in CallSiteCache
 * cells, failures included. decryptEntry decrypts a Base64 entry with a seed-derived DES key and
 * memoises the UTF-8 text per index.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * String decoder that DES-decrypts the embedded ciphertext via the JCE.
 */
public class StringDecoder6 {

    public static final String decodedTag;
    private static int decodedCapacity;
    private static int cacheSize;
    private static int keyStamp;
    private static long encKey;
    private static String[] encodedStrings;
    private static int zeroFlag;
    private static long tagSeed;
    public static final int sizeLimit;
    public static final int maxSlot;
    private static int mask;
    private static String[] decodedStrings;
    private static long loadTime;

    static {
        // Each expression is a 32-bit rotate with shift distances masked to five bits. 16 >>> 132
        // is 16 >>> 4 = 1, and 16 << -132 is 16 << 28, which overflows to 0, so cacheSize is 1.
        // The same working gives decodedCapacity 1, keyStamp 1 and mask 6.
        cacheSize = 16 >>> 132 | 16 << ~132 + 1;
        decodedCapacity = 32 >>> 5 | 32 << -5;
        keyStamp = 67108864 >>> 218 | 67108864 << -218;
        zeroFlag = Integer.reverse(0);
        tagSeed = Long.reverse(-8344542267277776486L);
        mask = (1610612736 >>> 60 | 1610612736 << -60) & ~0;
        // Both arrays have one slot, so 0 is the only usable index. They must exist before
        // initCiphers and linkDecrypt run below.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[decodedCapacity];

        // a failing cipher setup aborts class initialisation
        try {
            initCiphers();
        } catch (GeneralSecurityException e) {
            // Wrapping the checked exception fails class initialisation, and later uses of the
            // class then fail with NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }

        maxSlot = keyStamp;
        // Runs after initCiphers has stored the ciphertext, using index zeroFlag (0) and seed
        // tagSeed.
        decodedTag = linkDecrypt(zeroFlag, tagSeed);
        sizeLimit = mask;
        loadTime = System.currentTimeMillis();
    }

    /**
     * Sets encKey and derives an 8-byte key from it to initialise a local decrypting cipher with a
     * zero IV; the ciphertext ends up in encodedStrings[0].
     */
    private static void initCiphers() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        byte[] keyData = new byte[8];
        encKey = 6455687514066537506L;
        long key = encKey ^ 0x9b3eef8be7371e7fL;

        Cipher cipher = Cipher.getInstance("");
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("");

        // Splits the key most-significant byte first: shifting left by i*8 and then right by 56
        // leaves byte i, so keyData[7] holds bits 7–0.
        keyData[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyData[i] = (byte) ((key << (i * 8) >>> 56));
        }

        DESKeySpec desKeySpec = new DESKeySpec(keyData);
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));

        // The loop runs once, with index 0, so case 0 stores BitDecoder.decodeB's result.
        for (int index = 0; index < 1; index++) {
            switch (index) {
                case 0 ->
                        encodedStrings[0] = BitDecoder.decodeB("", (byte) 80, 66);

                case 1 ->
                        encodedStrings[0] = BitDecoder.decodeA("", (byte) 80, 65);

                case 2 ->
                        encodedStrings[0] = MessageDecoderH.decode("", (byte) 80, 68);

                case 4 ->
                        encodedStrings[0] = ErrorStrings.decode("", (byte) 80, 69);

                default ->
                {
                }
            }
        }
    }

    /**
     * Returns the cached text for index if present. Otherwise it derives the key from seed ^ 0x13
     * ^ initCiphers' constant, decrypts the Base64-decoded entry and caches it. An index of 1 or
     * more throws ArrayIndexOutOfBoundsException.
     */
    private static String decryptEntry(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        byte[] keyData = new byte[8];
        long key = seed ^ 0x13L ^ 0x9b3eef8be7371e7fL;

        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance("");
                keyFactory = SecretKeyFactory.getInstance("");
            } catch (Exception e) {
                throw new RuntimeException(ChainDecoder.decode("", (byte) 114, 69));
            }

            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) ((key << (i * 8) >>> 56));
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyData);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Holds one linking outcome per cell, either a value or a LinkageError: cell 0 holds the call
     * site and cell 1 the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty cell, so when threads race, the first result
         * stored wins and every caller gets that instance back.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is rethrown on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Accepts only a CallSite whose target type equals arguments[2]. Errors pass through
         * unchanged, and any other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite callSite = (CallSite) made;
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable threwUndeclared) {
                throw new BootstrapMethodError(threwUndeclared);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first, then passes its
         * result through an identity handle for the class in arguments[2], which casts it to that
         * type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2)
                        || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(arguments);
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable threwUndeclared) {
                throw new BootstrapMethodError(threwUndeclared);
            }
        }

        /**
         * Maps a reflective failure onto the matching LinkageError, so NoSuchMethodException
         * becomes NoSuchMethodError and unlisted types become IncompatibleClassChangeError. A
         * cause that is already a LinkageError is returned as is.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause((failure.getCause() == null) ? failure : failure.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable, checked ones included, without wrapping, because the cast to T
         * is erased. The return type lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

    /**
     * invokeExact needs the exact (int, long) → String types from decryptType, hence the String
     * cast on the result.
     */
    private static String linkDecrypt(int index, long seed) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                Object value = CallSiteCache.site(linkBootstrap(), MethodHandles.lookup(), "",
                        decryptType());
                linked = CallSiteCache.keep(0, value, null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable failure) {
            throw CallSiteCache.<RuntimeException>pass(failure);
        }
    }

    /**
     * Caches the static method with bootstrapType's signature in cell 1; a
     * ReflectiveOperationException is cached as the LinkageError from failure.
     */
    private static MethodHandle linkBootstrap() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                MethodHandle value = MethodHandles.lookup().findStatic(StringDecoder6.class, "", bootstrapType());
                linked = CallSiteCache.keep(1, value, null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * Same shape as decryptEntry's (int index, long seed) → String.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String decode(String text, int key, int mode) {
        // key and mode are ignored, so every call returns its first argument.
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String unscramble(String text, int key, int mode) {
        return text;
    }
}

/*
 * Provides UTF-8 Base64 helpers whose exception messages come from an encrypted string table that
 * is decrypted on demand. Each message is fetched through one of four stringSite methods, which
 * links a call site once, caches the result or the failure in CallSiteLinkage.cells, and invokes
 * its target with an int index and a long key. createCallSite binds such a site to method a, which
 * DES-decrypts one Base64 entry of encryptedStrings and caches the plain text in decryptedStrings.
 * The static initializer sizes both arrays and fills encryptedStrings before any public method can
 * run.
 */
package com.prisarel.antibot;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public final class StringCodec {

    private static int maskA = (0 >>> 206 | 0 << ~206 + 1) & ~0;
    /**
     * Integer.reverse(-1) is -1, so ANDing maskA with allBits leaves maskA unchanged when it is
     * passed as the table index.
     */
    private static int allBits = Integer.reverse(-1);

    private static long nullMessageKey = Long.reverse(-8891665494655157545L);
    private static int nullMessageIndex = Integer.reverse(1073741824);

    private static long decodeErrorSalt = Long.reverse(-8891665494655157545L);
    private static int errorIndex = Integer.reverse(Integer.MIN_VALUE);
    private static int decodeErrorMask = (-1 >>> 224 | -1 << -224) & ~0;

    private static long nullMessageSalt = Long.reverse(-821214962407228713L);
    private static long nullMessageSaltB = Long.reverse(8070450532247928832L);
    private static int nullMessageIndexB = 49152 >>> 46 | 49152 << ~46 + 1;
    private static long nullMessageKeyB = Long.reverse(-8891665494655157545L);
    private static int cacheSize = Integer.reverse(536870912);
    private static int stringCount = 512 >>> 7 | 512 << ~7 + 1;
    /**
     * Cache parallel to encryptedStrings; a null slot means that entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    /**
     * Assigned in initEncryptedStrings; its XOR with the shared constant yields the key material
     * used there.
     */
    private static long desKeySeed;

    // Name must stay "a": the call site bootstrap looks this method up by that name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with two constants, and the result rather than the argument
        // becomes the DES key material, so callers must pass the matching key for each index.
        long decryptKey = key ^ 0xeL ^ 0xd5792914a814fa24L;

        // Decryption runs only on the first request for an index; later calls return the cached
        // string without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.unmask("", (byte) 82, 66));
            }

            // The long is split big-endian into eight bytes: byte 0 holds bits 63..56, and for i =
            // 1, shifting left by 8 and then unsigned right by 56 keeps bits 55..48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (decryptKey << i * 8 >>> 56);
            }

            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);

            SecretKey key1 = secretKeyFactory.generateSecret(desKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, key1, iv);

            // Table entries are stored as Base64, so they are decoded first; a wrong key usually
            // surfaces here as BadPaddingException, which propagates as a declared checked
            // exception.
            byte[] encryptedStringBytes = Base64.getDecoder().decode(encryptedStrings[index]);
            byte[] decryptedBytes = cipher.doFinal(encryptedStringBytes);
            String decryptedString = new String(decryptedBytes, StandardCharsets.UTF_8);
            decryptedStrings[index] = decryptedString;
        }

        return decryptedStrings[index];
    }

    /**
     * Runs only from the static initializer, after both arrays exist; the cipher is built with the
     * same key derivation that method a uses.
     */
    private static void initEncryptedStrings() {
        try {
            desKeySeed = -1487069007110579921L;
            long seed = desKeySeed ^ 0xd5792914a814fa24L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // This local shadows the field of the same name, so the loop bound is 1 and not the
            // field's value.
            int cacheSize = 1;
            for (int i = 0; i < cacheSize; ++i) {
                switch (i) {
                    case 0: {
                        // Fills the first four table slots from decoder helpers, each called with
                        // a fixed byte and int argument.
                        encryptedStrings[0] = PayloadDecoder.decode("", (byte) 93, 69);
                        encryptedStrings[1] = SegmentDecoder.unscramble("", (byte) 93, 70);
                        encryptedStrings[2] = FragmentDecoder.restore("", (byte) 93, 68);
                        encryptedStrings[3] = ChunkDecoder.decode("", (byte) 93, 69);
                        continue;
                    }
                    case 1: {
                        encryptedStrings[0] = BlockDecoder.restore("", (byte) 93, 68);
                        encryptedStrings[1] = ErrorTextDecoder.unwrap("", (byte) 93, 67);
                        encryptedStrings[2] = PayloadDecoder.unwrap("", (byte) 93, 67);
                        encryptedStrings[3] = TokenDecoder.decode("", (byte) 93, 69);
                        continue;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderF.unscramble("", (byte) 93, 70);
                        continue;
                    }
                    case 4: {
                        encryptedStrings[0] = TokenDecoder.reveal("", (byte) 93, 65);
                        continue;
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * The string is turned into UTF-8 bytes, decoded through decodeBase64, and the result is read
     * back as UTF-8; for example "aGk=" gives "hi". A null input gets an IllegalArgumentException
     * whose message comes from the table.
     */
    public static String decodeBase64String(String base64) {
        if (base64 == null) throw new IllegalArgumentException(stringSite0(maskA & allBits, nullMessageKey));
        byte[] decodedBytes = decodeBase64(base64.getBytes(StandardCharsets.UTF_8));
        return new String(decodedBytes, StandardCharsets.UTF_8);
    }

    public static String encodeBase64(byte[] data) {
        // The result is built with the platform default charset; Base64 output is ASCII, so bytes
        // {104, 105} give "aGk=".
        if (data == null) throw new IllegalArgumentException(stringSite1(nullMessageIndexB, nullMessageKeyB));
        byte[] encodedBytes = Base64.getEncoder().encode(data);
        return new String(encodedBytes);
    }

    public static byte[] decodeBase64(byte[] data) {
        // Decoder failures, including the NullPointerException that Base64.Decoder throws for null
        // input, are wrapped with a table message and keep the original as cause.
        try {
            return Base64.getDecoder().decode(data);
        } catch (Exception e) {
            throw new RuntimeException(stringSite2(errorIndex & decodeErrorMask, decodeErrorSalt), e);
        }
    }

    public static String encodeBase64String(String string) {
        // The table key is formed by XORing two salts at call time rather than being stored as one
        // field.
        if (string == null) throw new IllegalArgumentException(stringSite3(nullMessageIndex, nullMessageSalt ^ nullMessageSaltB));
        return encodeBase64(string.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The cast to T is erased, so the original throwable is thrown as-is while the compiler treats
     * it as unchecked; the RuntimeException return type lets callers write "throw rethrow(...)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        // Must run after the field initializers above, which set cacheSize and stringCount, and
        // before initEncryptedStrings, which writes into encryptedStrings.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];

        initEncryptedStrings();
    }

    /**
     * Holds the outcome of one resolution, either a value or a LinkageError. Cell 1 holds the
     * bootstrap handle, and cells 0, 2, 3 and 4 hold the four string call sites.
     */
    private static final class CallSiteLinkage {

        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, and the cell is then read back, so
         * threads racing on first use all end up with the same stored result.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached error is thrown again on every call, so a link that failed once fails the same
         * way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), rejects a result that is not a CallSite
         * or whose target type differs from arguments[2], lets Errors through, and wraps anything
         * else in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup, and passes its
         * result through identity of the class in arguments[2], which checks that the value has
         * that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Maps a reflective exception onto the matching LinkageError: IllegalAccessException
         * becomes IllegalAccessError, NoSuchMethodException NoSuchMethodError,
         * NoSuchFieldException NoSuchFieldError, and anything else IncompatibleClassChangeError.
         * An existing LinkageError cause is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Finds the static method whose name is the single byte 97, "a", with a type parsed from a
     * descriptor, adapts it to the requested type through asType, and wraps it in a
     * MutableCallSite. A failure message includes the requested name and type.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            Class<?> caller = StringCodec.class;
            String methodName = new String(new byte[]{97}, StandardCharsets.UTF_8);
            MethodType mt = MethodType.fromMethodDescriptorString(
                    StringDecoderF.reveal("", (byte) 47, 65),
                    caller.getClassLoader()
            );
            MethodHandle handle = lookup.findStatic(caller, methodName, mt).asType(methodType);
            return new MutableCallSite(handle);
        } catch (Exception e) {
            throw new RuntimeException(LogTextDecoder.unscramble("", (byte) 47, 70) + string + ErrorTextDecoder.decode("", (byte) 47, 69) + methodType.toString(), e);
        }
    }

    /**
     * Resolves the bootstrap handle once into cell 1; a reflective failure is converted by
     * failure(), and a LinkageError is cached as it is.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage resolved = CallSiteLinkage.cells.get(1);
        if (resolved == null) {
            try {
                resolved = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringCodec.class, "", bootstrapType()), null);
            } catch (java.lang.ReflectiveOperationException errorCause) {
                resolved = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(errorCause));
            } catch (java.lang.LinkageError error) {
                resolved = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) resolved.get();
    }

    /**
     * (Lookup, String, MethodType)Object is the shape that CallSiteLinkage.site invokes with three
     * arguments.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(java.lang.Object.class, types);
    }

    /**
     * (int, long)String is passed as arguments[2], so site confirms that the target has exactly
     * this type, which invokeExact below requires.
     */
    private static MethodType stringSiteType() {
        Class<?>[] types = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Links on first use through cell 0 and reuses the cached site afterwards; the arguments are
     * already exactly int and long, which invokeExact needs.
     */
    private static String stringSite0(int arg0, long arg1) {
        CallSiteLinkage resolved = CallSiteLinkage.cells.get(0);
        if (resolved == null) {
            try {
                resolved = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (java.lang.LinkageError error) {
                resolved = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) resolved.get()).getTarget().invokeExact(arg0, arg1);
        } catch (java.lang.Throwable linkageFailure) {
            throw CallSiteLinkage.pass(linkageFailure);
        }
    }

    private static String stringSite1(int arg0, long arg1) {
        // Same as stringSite0 but uses cell 2, so this message site links and fails independently.
        CallSiteLinkage resolved = CallSiteLinkage.cells.get(2);
        if (resolved == null) {
            try {
                resolved = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (java.lang.LinkageError error) {
                resolved = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) resolved.get()).getTarget().invokeExact(arg0, arg1);
        } catch (java.lang.Throwable linkageFailure) {
            throw CallSiteLinkage.pass(linkageFailure);
        }
    }

    private static String stringSite2(int arg0, long arg1) {
        // Uses cell 3 for the decodeBase64 error message.
        CallSiteLinkage resolved = CallSiteLinkage.cells.get(3);
        if (resolved == null) {
            try {
                resolved = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (java.lang.LinkageError error) {
                resolved = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) resolved.get()).getTarget().invokeExact(arg0, arg1);
        } catch (java.lang.Throwable linkageFailure) {
            throw CallSiteLinkage.pass(linkageFailure);
        }
    }

    private static String stringSite3(int arg0, long arg1) {
        // Uses cell 4 for the encodeBase64String null message.
        CallSiteLinkage resolved = CallSiteLinkage.cells.get(4);
        if (resolved == null) {
            try {
                resolved = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (java.lang.LinkageError error) {
                resolved = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) resolved.get()).getTarget().invokeExact(arg0, arg1);
        } catch (java.lang.Throwable linkageFailure) {
            throw CallSiteLinkage.pass(linkageFailure);
        }
    }
}

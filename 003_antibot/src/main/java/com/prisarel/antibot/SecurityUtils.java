/*
 * Supplies random strings and random bytes from one shared SecureRandom, and joins byte arrays.
 * The alphabet and error messages it needs are stored as Base64 ciphertext and decrypted on
 * demand. The static block sizes the two string tables, fills the ciphertext table, creates the
 * generator and then decrypts the alphabet, so the tables must be ready before that last call.
 * Each decrypt helper lazily links a call site through a bootstrap handle with bootstrapCallSite's
 * signature, caches it in its own slot of CallSiteLinkage.sites, and invokes it with an index and
 * a long key.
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

public class SecurityUtils {

    private static int seedOffset = (4 >>> 97 | 4 << ~97 + 1) & ~0;
    private static int stringCount = 6291456 >>> 85 | 6291456 << ~85 + 1;
    private static int zeroIndex = Integer.reverse(0);
    /**
     * Ciphertext by index, filled by initStrings; a Base64-decodes and decrypts the entry at the
     * requested index.
     */
    private static String[] encryptedStrings;
    /**
     * Plaintext cache parallel to encryptedStrings; a non-null slot is returned without decrypting
     * again.
     */
    private static String[] decryptedStrings;
    private static int zeroOffset = Integer.reverse(0);
    private static int maxLength = 32 >>> 101 | 32 << ~101 + 1;
    private static long cipherKey;
    private static int encryptedCount = Integer.reverse(-1073741824);
    private static int startIndex = 0 >>> 188 | (0 << ( - 188)) & (~0);
    private static int alphabetStart = 0 >>> 4 | 0 << -4;
    /**
     * Shared by getRandom, randomString and randomBytes.
     */
    static final SecureRandom random;
    private static int zeroValue = Integer.reverse(0);
    /**
     * Characters randomString picks from, decrypted once during class initialization.
     */
    private static final char[] alphabet;
    private static long saltA = Long.reverse(335361043154910489L);
    private static long saltB = Long.reverse(335361043154910489L);
    private static long keyA = Long.reverse(7397005258871848217L);
    private static int maskB = -1 >>> 188 | -1 << ~188 + 1;
    private static long keyB = Long.reverse(7061644215716937728L);
    private static int maskA = -1 >>> 142 | -1 << ~142 + 1;
    private static int totalLength = 0 >>> 158 | 0 << ~158 + 1;
    private static int zeroCount = 0 >>> 88 | 0 << ~88 + 1 & (~0);

    static {
        // Both tables must exist before initStrings writes into encryptedStrings and before the
        // alphabet is decrypted through them.
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        random = new SecureRandom();
        // Runs last because the decryption reads the ciphertext initStrings stored; an exception
        // here fails class initialization.
        alphabet = decryptAlphabet(seedOffset & maskB, saltB).toCharArray();
    }

    private static void initStrings() {
        try {
            cipherKey = -7440787633895185050L;
            long decrypted = cipherKey ^ 0x181F0CA9FC816572L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // 8-byte DES key taken from the long, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (decrypted >>> (7 * 8));
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (decrypted << (8 * i) >>> (7 * 8));

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        // Stores the ciphertext entries that are later decrypted by index.
                        encryptedStrings[0] = ChannelStringsH.unscramble("", (byte) 22, 68);
                        encryptedStrings[1] = CipherTextDecoder.decode("", (byte) 22, 65);
                        encryptedStrings[2] = ChannelStringsC.reveal("", (byte) 22, 70);
                        break;

                    case 1:
                        encryptedStrings[0] = MethodDescriptorDecoder.decrypt("", (byte) 22, 66);
                        encryptedStrings[1] = StringDecoderG.decrypt("", (byte) 22, 66);
                        encryptedStrings[2] = StringDecoder7.decrypt("", (byte) 22, 66);
                        break;

                    case 2:
                        encryptedStrings[0] = StringDecoderB.reveal("", (byte) 22, 70);
                        break;

                    case 4:
                        encryptedStrings[0] = StringDecoder7.decipher("", (byte) 22, 67);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves through rethrow unwrapped, so class
            // initialization sees the original exception.
            throw rethrow(thrown);
        }
    }

    public static SecureRandom getRandom() {
        return random;
    }

    /**
     * Each character is drawn independently and uniformly from alphabet. A length of zero gives an
     * empty string, while a negative length makes new StringBuilder throw
     * NegativeArraySizeException.
     */
    public static String randomString(int length) {
        StringBuilder stringBuilder = new StringBuilder(length);
        for (int i = alphabetStart; i < length; i++)
            stringBuilder.append(alphabet[random.nextInt(alphabet.length)]);
        return stringBuilder.toString();
    }

    // looked up by name from bootstrapCallSite
    private static String a(int key, long lockKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key material is lockKey XORed with 0x46 and then with the same mask initStrings
        // uses. It is computed before the cache check but used only on a miss.
        long decrypted = (lockKey ^ 0x46L) ^ 0x181F0CA9FC816572L;
        // A cached hit returns at once without touching the cipher.
        if (decryptedStrings[key] != null)
            return decryptedStrings[key];

        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // Failure to obtain the cipher or key factory becomes an unchecked exception with a
            // decoded message.
            throw new RuntimeException(MethodTypeDecoder.unscramble("", (byte) 2, 68));
        }

        byte[] keyBytes = new byte[8];
        // Example: for 0x0102030405060708 the top byte gives 0x01. For i = 1, shifting left by 8
        // moves byte 0x02 to the top and >>> 56 brings it down, so keyBytes ends as 01..08.
        keyBytes[0] = (byte) (decrypted >>> (7 * 8));
        for (int i = 1; i < 8; i++)
            keyBytes[i] = (byte) (decrypted << (8 * i) >>> (7 * 8));

        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // Base64-decodes the stored ciphertext, decrypts it in one doFinal call, reads the bytes
        // as UTF-8 and caches the result. A wrong key or corrupt data surfaces as
        // BadPaddingException or IllegalBlockSizeException.
        decryptedStrings[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[key])), StandardCharsets.UTF_8);

        return decryptedStrings[key];
    }

    /**
     * Bootstrap shape used for the decrypt helpers: returns a MutableCallSite whose target is
     * adapted with asType to the requested type. name appears only in the error message.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(SecurityUtils.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ChannelStringsE.decipher("", (byte) 19, 67), SecurityUtils.class.getClassLoader())
            ).asType(type));
        } catch (Exception ex) {
            // Lookup or adaptation failures carry the requested name and type in the message;
            // binder then wraps this RuntimeException in a BootstrapMethodError.
            throw new RuntimeException(StringDecoderG.reveal("", (byte) 19, 70)
                    + name
                    + MessageSender.reveal("", (byte) 19, 70)
                    + type.toString(), ex);
        }
    }

    /**
     * A positive length is required: 16 returns 16 fresh bytes, while 0 or -3 throws
     * IllegalArgumentException whose message ends with that length.
     */
    public static byte[] randomBytes(int length) {
        if (length > 0) {
            byte[] result = new byte[length];
            random.nextBytes(result);
            return result;
        }
        throw new IllegalArgumentException(decryptLengthMessage(maxLength, keyA ^ keyB) + length);
    }

    /**
     * Joins the arrays in argument order, so ({1,2},{3}) gives {1,2,3}. The first pass sizes the
     * result and rejects any empty element; a null element throws NullPointerException on its
     * length.
     */
    public static byte[] concatBytes(byte[]... src) {
        int totalSize = SecurityUtils.totalLength;

        for (int index = SecurityUtils.startIndex; index < src.length; index++) {
            byte[] array = src[index];
            if (array.length == 0) {
                throw new IllegalArgumentException(decryptEmptyMessage(zeroValue & maskA, saltA));
            }
            // Sizes are summed in an int, so a total above Integer.MAX_VALUE wraps, and the
            // allocation or copy below then throws.
            totalSize += array.length;
        }

        byte[] result = new byte[totalSize];
        int offset = SecurityUtils.zeroIndex;
        // The second pass walks the arrays in the same order as the sizing pass, copying each one
        // at the running offset, so the result is filled exactly.
        for (int index = SecurityUtils.zeroCount; index < src.length; index++) {
            byte[] array = src[index];
            System.arraycopy(array, SecurityUtils.zeroOffset, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }

    /**
     * Throws t unchanged. The cast to T is erased, so checked exceptions pass without a throws
     * clause, and the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptAlphabet(int index, long key) {
        // Slot 0 holds this helper's call site, linked on first use; later calls reuse it or
        // rethrow the cached linkage error.
        CallSiteLinkage linked = CallSiteLinkage.sites.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.set(0,
                        CallSiteLinkage.binder(bootstrapHandle(), MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.set(0, null, error);
            }
        }

        try {
            // invokeExact needs the target type to be exactly (int, long) String, which binder has
            // already checked against decryptType.
            return (String) ((CallSite) linked.getTarget()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    /**
     * Looks up a static method of this class with bootstrapType's signature and caches it in slot
     * 1, shared by all three helpers. Reflective failures are turned into matching LinkageErrors
     * by linkage and cached, so later calls rethrow the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.sites.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.set(1,
                        MethodHandles.lookup()
                                .findStatic(SecurityUtils.class,
                                        "",
                                        bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.set(1, null, CallSiteLinkage.linkage(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.set(1, null, error);
            }
        }

        return (MethodHandle) linked.getTarget();
    }

    /**
     * (Lookup, String, MethodType) Object, the signature bootstrapHandle looks up, matching
     * bootstrapCallSite's.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * (int, long) String: the exact type each helper's call site must have.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptLengthMessage(int index, long key) {
        // Same linking scheme as decryptAlphabet, in slot 2; randomBytes uses it for its error
        // message.
        CallSiteLinkage linked = CallSiteLinkage.sites.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.set(2,
                        CallSiteLinkage.binder(bootstrapHandle(), MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.set(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.getTarget()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    private static String decryptEmptyMessage(int index, long key) {
        // Slot 3 variant of the same scheme, used for the message concatBytes throws on an empty
        // array.
        CallSiteLinkage linked = CallSiteLinkage.sites.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.set(3,
                        CallSiteLinkage.binder(bootstrapHandle(), MethodHandles.lookup(),
                                "",
                                decryptType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.set(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.getTarget()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.rethrow(thrown);
        }
    }

    // Caches each linked call site or handle, or the error raised while linking it
    private static final class CallSiteLinkage {
        /**
         * Four slots: 0, 2 and 3 hold the decrypt helpers' call sites, and 1 holds the shared
         * bootstrap handle; a null slot means not yet linked.
         */
        static final AtomicReferenceArray<CallSiteLinkage> sites = new AtomicReferenceArray<>(4);
        final Object target;
        final LinkageError error;

        CallSiteLinkage(Object target, LinkageError error) {
            this.target = target;
            this.error = error;
        }

        static CallSiteLinkage set(int slot, Object target, LinkageError error) {
            // Only the first entry stored in a slot survives. A thread that loses the race gets
            // the winner's entry back, so every caller of a slot sees the same target or the same
            // error.
            sites.compareAndSet(slot, null, new CallSiteLinkage(target, error));
            return sites.get(slot);
        }

        Object getTarget() {
            // A cached linkage failure is rethrown on every use rather than retried.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.target;
            }
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals arguments[2]. Errors pass through unchanged, and other throwables become
         * BootstrapMethodError.
         */
        static Object binder(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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

        static Object value(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts a bootstrap whose first parameter is a Lookup and which takes at least
                // two parameters. The identity handle for class arguments[2] casts the result, so
                // a value of another class throws ClassCastException, which is then wrapped as
                // BootstrapMethodError.
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object valueType = arguments[2];
                    return MethodHandles.identity((Class<?>) valueType).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError linkage(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is. Otherwise the exception type picks the
            // error, for example NoSuchMethodException becomes NoSuchMethodError, and any unlisted
            // type becomes IncompatibleClassChangeError, each keeping the message.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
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

                // The cause is the exception's own cause when it has one, else the exception
                // itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as the outer one, used for invocation failures so the decrypt
         * helpers pass them on unwrapped.
         */
        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

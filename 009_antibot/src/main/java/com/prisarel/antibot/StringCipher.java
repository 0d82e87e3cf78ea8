/*
 * Supplies random bytes and strings from one shared SecureRandom, joins byte arrays, and resolves
 * its own message texts by decrypting Base64 entries with a DESKeySpec key built from a long. The
 * static initializer sizes both string tables, fills the encoded one, then builds the
 * random-string alphabet through linkDecryptA. Each linkDecrypt method links once through
 * CallLinkage: bootstrapHandle finds the bootstrap method, site calls it to get a CallSite whose
 * target decrypts by index and key, and the site or the linkage error is kept in a shared cell for
 * reuse. Decrypted texts are cached per index.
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

public class StringCipher {

    /**
     * Characters that randomString draws from, itself produced by a decrypting call.
     */
    private static final char[] alphabet;
    /**
     * Base64 ciphertexts, indexed the same way as decryptedStrings.
     */
    private static final String[] encodedStrings;

    /**
     * Per-index plaintext cache; a null slot means the entry has not been decrypted yet.
     */
    private static final String[] decryptedStrings;

    private static final SecureRandom random = new SecureRandom();

    public static SecureRandom getRandom() {
        return random;
    }

    /**
     * Two passes: the first sums the lengths starting from 0 and rejects any empty array, the
     * second copies each array in argument order. Example: inputs of 2 and 3 bytes give a 5-byte
     * array with the second input starting at offset 2. No arguments give an empty array.
     */
    public static byte[] concat(byte[]... arrays) {
        int i = totalLength;
        byte[][] source = arrays;
        int count = source.length;

        int index;
        byte[] array;
        for(index = joinStart; index < count; ++index) {
            array = source[index];
            if (array.length == 0) {
                // The message comes from a decrypting call site, so an empty input also triggers
                // linking if it has not happened yet.
                throw new IllegalArgumentException(linkDecryptB(separatorLength, errorKey));
            }

            i += array.length;
        }

        byte[] ret = new byte[i];
        int pos = writeOffset;
        source = arrays;
        count = source.length;

        for(index = joinIndex; index < count; ++index) {
            array = source[index];
            // pos advances by each length, so the arrays land back to back with no gaps.
            System.arraycopy(array, copyOffset, ret, pos, array.length);
            pos += array.length;
        }

        return ret;
    }

    public static byte[] randomBytes(int size) {
        // Zero or negative sizes throw, with the rejected size appended to the decrypted message.
        if (size > 0) {
            byte[] bytes = new byte[size];
            random.nextBytes(bytes);
            return bytes;
        }

        throw new IllegalArgumentException(linkDecryptC(maskBits & mask, keyPart) + size);
    }

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);

        // Each character is picked uniformly from alphabet; a length of zero gives an empty
        // string, while a negative length makes the StringBuilder constructor throw.
        for(int i = randomStart; i < length; ++i) {
            builder.append(alphabet[random.nextInt(alphabet.length)]);
        }

        return builder.toString();
    }

    // Looked up by name from the bootstrap method; decrypts and caches one string.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two constants to get the key material; initEncodedStrings
        // XORs with the same second constant.
        key ^= 0x22L;
        key ^= 0x6d78157f54ce85abL;
        byte[] keyBytes;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        // Decryption runs only on a cache miss; a hit returns the stored string without touching
        // the cipher.
        if (decryptedStrings[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 64, 66));
            }
            keyBytes = new byte[8];
            // Key bytes are the long in big-endian order. Byte 0 is the top 8 bits, and byte i is
            // isolated by shifting left i*8 and then right 56. For 0x0102030405060708 this gives
            // bytes 01, 02 and so on up to 08.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded before decryption and the plaintext is read as UTF-8.
            // Storing it lets the next call with this index skip the cipher.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Runs from the static initializer before anything reads encodedStrings.
     */
    private static void initEncodedStrings() {
        encodedKey = 7184070281765482134L;
        long base = encodedKey;
        long xored = base ^ 0x6d78157f54ce85abL;
        Cipher cipher;
        SecretKeyFactory keyFactory;

        try {
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            // rethrow lets a checked exception escape a method that declares none.
            throw rethrow(e);
        }

        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte)((int)(xored >>> 56));

        for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(xored << i * 8 >>> 56));
        }

        try {
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        } catch (Exception e) {
            throw rethrow(e);
        }

        int phase = 0;

        // With turns fixed at 1, the loop runs phase 0 alone, which fills slots 0 to 2.
        for(int turns = 1; phase < turns; ++phase) {
            switch (phase) {
                case 0:
                    encodedStrings[0] = ChannelTextDecoder.decode("", (byte) 39, 70);
                    encodedStrings[1] = StringDecoderC.decode("", (byte) 39, 67);
                    encodedStrings[2] = StringDecoderF.decode("", (byte) 39, 66);
                    break;
                case 1:
                    encodedStrings[0] = StringDecoderE.decode("", (byte) 39, 67);
                    encodedStrings[1] = Cipher11.decode("", (byte) 39, 65);
                    encodedStrings[2] = Cipher10.decode("", (byte) 39, 70);
                    break;
                case 2:
                    encodedStrings[0] = MessageKeys.decode("", (byte) 39, 70);
                    break;
                case 4:
                    encodedStrings[0] = StringDecoderE.decodeAlternate("", (byte) 39, 68);
            }
        }

    }

    /**
     * The cast to T is erased, so the original Throwable is thrown unchanged. The RuntimeException
     * return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, looked up by name
     * and adapted with asType to the requested type. Any lookup failure is wrapped in a
     * RuntimeException that includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(StringCipher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Cipher17.decode("", (byte) 9, 67), StringCipher.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decodeAlternate("", (byte) 9, 67) + name + Cipher20.decode("", (byte) 9, 68) + type.toString(), e);
        }
    }

    private static long encodedKey;

    private static final int totalLength = 0 >>> 218 | 0 << ~218 + 1;

    private static final int joinStart = Integer.reverse(0);

    private static final int separatorLength = Integer.reverse(0);

    private static final long errorKey = Long.reverse(3275885235242225094L);

    private static final int writeOffset = 0 >>> 198 | 0 << -198;

    private static final int joinIndex = Integer.reverse(0);

    private static final int copyOffset = Integer.reverse(0);

    private static final int maskBits = Integer.reverse(Integer.MIN_VALUE);

    private static final int mask = (-1 >>> 70 | -1 << -70) & ~0;

    private static final long keyPart = Long.reverse(3275885235242225094L);

    private static final int randomStart = Integer.reverse(0);

    private static final int cacheSize = Integer.reverse(-1073741824);

    private static final int encodedCount = 12582912 >>> 54 | 12582912 << -54;

    private static final int siteSalt = (262144 >>> 81 | 262144 << -81) & ~0;

    private static final long keyHigh = Long.reverse(7599340877517901254L);

    private static final long keyLow = Long.reverse(4899916394579099648L);

    static {
        // Order matters: both tables must exist, and the encoded one must be filled, before
        // linkDecryptA decrypts the alphabet.
        decryptedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        alphabet = linkDecryptA(siteSalt, keyHigh ^ keyLow).toCharArray();
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, one cell per call
     * site, so a failed link is rethrown on each later use instead of being retried.
     */
    private static final class CallLinkage {

        /**
         * Cell 1 holds the bootstrap handle; cells 0, 2 and 3 hold the call sites of linkDecryptA,
         * linkDecryptB and linkDecryptC.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray(4);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first result when threads race. A losing thread's
            // object is dropped, and every caller returns whatever the cell holds.
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, and requires a CallSite whose target
         * type equals args[2]. A mismatch throws WrongMethodTypeException, and a non-CallSite
         * result throws ClassCastException. Errors pass through, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (result instanceof CallSite) {
                    CallSite site = (CallSite) result;
                    if (!site.getTarget().type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Requires at least two bootstrap parameters with a Lookup first. The bootstrap
                // result is then cast to the class in args[2] through an identity handle.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A wrapped LinkageError is returned as is. Otherwise IllegalAccessException,
            // NoSuchMethodException and NoSuchFieldException map to their Error counterparts,
            // anything else becomes IncompatibleClassChangeError, and the wrapped cause, when
            // present, becomes the cause.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <X extends Throwable> RuntimeException pass(Throwable cause) throws X {
            throw (X) cause;
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodHandle bootstrapHandle() {
        // Resolved on the first call. Later calls read the cached handle or rethrow the stored
        // error.
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                    1,
                    MethodHandles.lookup().findStatic(StringCipher.class, "", bootstrapType()),
                    null
                );
            } catch (ReflectiveOperationException error) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkDecryptA(int index, long key) {
        // Links on the first call. A LinkageError is stored in cell 0, so it recurs on every later
        // call.
        CallLinkage linkage = CallLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                    0,
                    CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null
                );
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which site has already
            // checked against decryptType. Any Throwable from the target propagates unchanged
            // through pass.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkDecryptB(int index, long key) {
        // Same linking scheme as linkDecryptA, kept in cell 2.
        CallLinkage linkage = CallLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                    2,
                    CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null
                );
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String linkDecryptC(int index, long key) {
        // Same linking scheme as linkDecryptA, kept in cell 3.
        CallLinkage linkage = CallLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(
                    3,
                    CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                    null
                );
            } catch (LinkageError error) {
                linkage = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }
}

/*
 * Supplies random strings and bytes drawn from CryptoUtils.random, joins byte arrays, and turns
 * Base64 entries of CryptoUtils.encodedStrings into text with a DES cipher keyed from a long,
 * caching each result in CryptoUtils.decodedStrings. initEncryptedStrings fills the encoded table
 * that decryptString reads, so it has to run before any decryption of those entries. Error
 * messages come from linkCallSite0 and linkCallSite1, which get a bootstrap method handle from
 * CryptoUtils, build a CallSite from it once, and cache either the site or the linkage error in
 * CallSiteLinkage.cells so later calls reuse it.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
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

public class CryptoHelper2 {

    private static long seedHigh;
    private static long seedLow;
    private static int startIndex;
    private static long keyMixA;
    private static char[] alphabet;
    private static String[] encryptedStrings;
    static SecureRandom secureRandom;
    private static int keyMixB;
    private static int keyMixC;
    private static long keyMixD;
    private static int loopStart;
    private static long keyMixE;
    private static int randomStart;
    private static int errorCode;
    private static int copyOffset;
    private static long keyMixF;
    private static int decryptedCache;
    private static int concatStart;
    /**
     * Appends one random character from CryptoUtils.alphabet per loop step from CryptoUtils.zero
     * up to i; a negative i fails in the StringBuilder constructor with
     * NegativeArraySizeException.
     */
    public static String randomString(int i) {
        StringBuilder builder = new StringBuilder(i);
        for (int l = CryptoUtils.zero; l < i; l++) {
            builder.append(CryptoUtils.alphabet[CryptoUtils.random.nextInt(CryptoUtils.alphabet.length)]);
        }
        return builder.toString();
    }
    /**
     * Sums the part lengths in a first pass so the result is allocated once at its final size,
     * then copies the parts in order in a second pass. An empty part throws
     * IllegalArgumentException before anything is allocated, and a null part fails when its length
     * is read. With both loop counters starting at zero, {1, 2} and {3} give a total of 3 and the
     * result {1, 2, 3}.
     */
    public static byte[] concatBytes(byte[]... bs) {
        int totalLength = CryptoUtils.zeroLength;
        byte[][] parts = bs;
        int length = parts.length;
        for (int index = CryptoUtils.zeroIndex; index < length; index++) {
            byte[] part = parts[index];
            if (part.length == 0) {
                throw new IllegalArgumentException(linkCallSite0(CryptoUtils.seedA, CryptoUtils.seedE ^ CryptoUtils.seedB));
            }
            totalLength += part.length;
        }
        byte[] result = new byte[totalLength];
        int offset = CryptoUtils.zeroPosition;
        byte[][] sources = bs;
        int length1 = sources.length;
        for (int index = CryptoUtils.startOffset; index < length1; index++) {
            byte[] part = sources[index];
            System.arraycopy(part, CryptoUtils.zeroOffset, result, offset, part.length);
            // Advancing by each copied length places the parts back to back with no gaps or
            // overlap.
            offset += part.length;
        }
        return result;
    }
    // Decrypts the string at the given index once, using a DES key derived from the given value, and caches it.
    private static String decryptString(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's value with two constants before it becomes key material, so the same
        // long always yields the same key.
        long l1 = l ^ 7L ^ 0x6d945165b1a5afa5L;
        // A cached entry skips cipher setup and is returned directly.
        if (CryptoUtils.decodedStrings[i] == null) {
            Cipher instance;
            SecretKeyFactory instance1;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance1 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessageDecoder.decode("", (byte) 56, 65));
            }
            // Spreads l1 into eight key bytes, most significant first: shifting left by 8 * i1 and
            // then right by 56 isolates byte i1, so 0x0102030405060708 gives {1, 2, 3, 4, 5, 6, 7,
            // 8}.
            byte[] bs = new byte[8];
            bs[0] = (byte) (int) (l1 >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                bs[i1] = (byte) (int) (l1 << i1 * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE and the IV is eight zero bytes, so the same input and
            // key always decrypt to the same text.
            instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            // Base64 decoding runs first, so an entry that is null or not valid Base64 fails here
            // and nothing is cached for that index.
            CryptoUtils.decodedStrings[i] = new String(instance.doFinal(Base64.getDecoder().decode(CryptoUtils.encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return CryptoUtils.decodedStrings[i];
    }
    public static SecureRandom getSecureRandom() {
        return CryptoUtils.random;
    }
    public static byte[] randomBytes(int i) {
        if (i > 0) {
            byte[] bs = new byte[i];
            CryptoUtils.random.nextBytes(bs);
            return bs;
        } else {
            throw new IllegalArgumentException(linkCallSite1(CryptoUtils.minInt, CryptoUtils.seedD ^ CryptoUtils.seedC) + i);
        }
    }
    /**
     * Stores a fixed cipherKey in CryptoUtils, mixes it with a constant, spreads it into eight key
     * bytes as decryptString does, initializes a cipher for decryption, and then assigns entries
     * of CryptoUtils.encodedStrings.
     */
    private static void initEncryptedStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        CryptoUtils.cipherKey = 3788941836900015080L;
        long l = CryptoUtils.cipherKey ^ 0x6d945165b1a5afa5L;
        Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory instance1 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        byte[] bs = new byte[8];
        bs[0] = (byte) (int) (l >>> 56);
        for (int i = 1; i < 8; i++) {
            bs[i] = (byte) (int) (l << i * 8 >>> 56);
        }
        instance.init(2, instance1.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
        // With the bound at 1 the loop runs only for i1 = 0, so only the case 0 branch assigns,
        // filling entries 0 to 2.
        int i = 1;
        for (int i1 = 0; i1 < i; i1++) {
            switch(i1) {
                case 0:
                    CryptoUtils.encodedStrings[0] = StringDecoder1.decipher("", (byte) 100, 69);
                    CryptoUtils.encodedStrings[1] = StringDecoder1.decrypt("", (byte) 100, 68);
                    CryptoUtils.encodedStrings[2] = Decoder5.decrypt("", (byte) 100, 68);
                    break;
                case 1:
                    CryptoUtils.encodedStrings[0] = Decoder5.decipher("", (byte) 100, 69);
                    CryptoUtils.encodedStrings[1] = MessageDecoderH.unmask("", (byte) 100, 70);
                    CryptoUtils.encodedStrings[2] = StringDecoder10.decode("", (byte) 100, 65);
                    break;
                case 2:
                    CryptoUtils.encodedStrings[0] = MessageDecoderF.decodeText("", (byte) 100, 67);
                    break;
                case 4:
                    CryptoUtils.encodedStrings[0] = MessageDecoderE.decrypt("", (byte) 100, 68);
                    break;
            }
        }
    }

    // Links the call site through the bootstrap method on first use, then invokes it.
    private static String linkCallSite0(int index, long key) {
        // Cell 0 holds this call site; the first caller links it, and every later call reuses the
        // stored CallSiteLinkage.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so later calls rethrow the same error
                // through get instead of retrying.
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs int and long arguments and the String cast to match callSiteType
            // exactly; anything the target throws is rethrown unchanged through pass.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Looks up a static method in CryptoUtils with bootstrapType and caches the handle in cell 1,
     * where both call sites share it. Reflective failures are turned into the matching
     * LinkageError by failure, and a cached error is rethrown by get on every later call.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CryptoUtils.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Describes a bootstrap that takes a Lookup, a name and a MethodType; it returns Object, so
     * site must check that the result really is a CallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String shape both call sites expose; site compares the linked target's
     * type against it.
     */
    private static MethodType callSiteType() {
        Class<?>[] parameters = new Class[2];
        parameters[0] = int.class;
        parameters[1] = long.class;
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links the same way as linkCallSite0 but is kept in cell 2, so this call site is linked
     * separately while sharing the bootstrap handle.
     */
    private static String linkCallSite1(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Caches the linked value, or the linkage error, for each call site slot.
    private static final class CallSiteLinkage {
        /**
         * Three slots: 0 and 2 hold the two call sites and 1 holds the bootstrap method handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        /**
         * Each call to keep passes either a value with a null error or a null value with an error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race the first stored
         * entry wins and every caller gets that same entry back from the read.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed link stays failed for the life of
         * the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with the lookup, name and type, then requires a CallSite whose target
         * type equals the requested MethodType in arguments[2]. Errors pass through unchanged, and
         * any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup, runs it, and
         * passes the result through an identity handle for the class in arguments[2], which casts
         * or unboxes it to that type; failures are wrapped as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * Converts a reflective exception into a LinkageError. A cause that is already a
         * LinkageError is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to IllegalAccessError,
         * NoSuchMethodError and NoSuchFieldError, and any other type maps to
         * IncompatibleClassChangeError.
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
            // The new error's cause is the original cause when there is one, or else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any throwable without wrapping it. T is inferred as RuntimeException at the call,
         * so checked exceptions escape undeclared. The return type exists only so callers can
         * write throw pass(thrown).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

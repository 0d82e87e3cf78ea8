/*
 * Keeps a table of Base64 ciphertexts, decrypts entries on demand with a DES key derived from a
 * long, and caches each plaintext. It also offers byte-array concatenation and random bytes or
 * strings from one SecureRandom. Decryption is reached through method-handle call sites:
 * alphabetString, concatErrorMessage and sizeErrorMessage each link a MutableCallSite once in
 * their own CallSiteLinkage slot and invoke its (int, long) String target. The static block must
 * run in order: seeds and array sizes first, then initStrings to fill the ciphertext table, then
 * the random source, then the alphabet.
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

public class StringDecoder3 {

    /**
     * Shared by randomString and randomBytes and created in the static block.
     */
    static final SecureRandom random;
    /**
     * Characters randomString draws from, produced by alphabetString during class initialization.
     */
    private static final char[] alphabet;

    /**
     * Plaintexts indexed like encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedCache;
    private static String[] encryptedStrings;
    private static long keyBase;

    private static void initStrings() {
        try {
            keyBase = 4477634002747021817L;

            // Masked with the same constant that a applies to its key argument.
            long key = keyBase ^ 0x0f902d64380f0042L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // DES key bytes are taken from the long, most significant byte first
            byte[] encodedKeyBytes = new byte[8];
            encodedKeyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 0x8; i++) {
                encodedKeyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(encodedKeyBytes)),
                    new IvParameterSpec(new byte[8]));

            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0: {
                        // Fills the first three ciphertext slots, which a later Base64-decodes and
                        // decrypts.
                        encryptedStrings[0] = StringDecoder04.decode("", (byte) 85, 68);
                        encryptedStrings[1] = StringDecoderK.decode("", (byte) 85, 69);
                        encryptedStrings[2] = CipherMessages.decode("", (byte) 85, 65);
                    }
                    break;

                    case 1:
                        encryptedStrings[0] = ConfigStrings.decode("", (byte) 85, 65);
                        encryptedStrings[1] = StringDecoder26.decode("", (byte) 85, 69);
                        encryptedStrings[2] = StringDecoderG.decode("", (byte) 85, 67);
                        break;

                    case 2:
                        encryptedStrings[0] = StringDecoder1.decode("", (byte) 85, 66);
                        break;

                    case 4:
                        encryptedStrings[0] = ErrorMessages.decode("", (byte) 85, 69);
                        break;

                }
            }
        } catch (Throwable t) {
            // rethrow passes the original throwable on unwrapped; raised from the static
            // initializer, it makes class initialization fail.
            throw rethrow(t);
        }
    }

    /**
     * Joins arrays in argument order into one new array: the first pass sums lengths and rejects
     * any empty array, and the second copies each array after the previous one. sumStart,
     * startIndex, copyPos, copyStart and copyOffset are all zero, so both passes start at the
     * first array. For example, {1,2} and {3} give {1,2,3}; no arguments give an empty array, and
     * a null element fails on its length.
     */
    public static byte[] concat(byte[]... arrays) {
        int lengthSum = sumStart;
        for (int i = startIndex; i < arrays.length; i++) {
            byte[] array = arrays[i];
            if (array.length == 0) {
                // The message text is fetched through the call site linked in slot 2.
                throw new IllegalArgumentException(concatErrorMessage(baseIndex, messageSeed));
            }
            lengthSum += array.length;
        }
        byte[] output = new byte[lengthSum];
        int outputPos = copyPos;
        for (int i = copyStart; i < arrays.length; i++) {
            byte[] array = arrays[i];
            System.arraycopy(array, copyOffset, output, outputPos, array.length);
            outputPos += array.length;
        }
        return output;
    }

    public static SecureRandom getRandom() {
        return random;
    }

    // Bootstrap for the string call sites: resolves the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Resolves the target with a descriptor string decoded by StringDecoder1 against this
            // class's loader, then asType adapts it to the requested type, which site later
            // checks.
            return new MutableCallSite(lookup.findStatic(StringDecoder3.class, String.valueOf((char) 'a'),
                    MethodType.fromMethodDescriptorString(StringDecoder1.decodeDescriptor("", (byte) 35, 68),
                            StringDecoder3.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup or adaptation failure becomes a RuntimeException naming the requested name
            // and type, with the cause kept.
            throw new RuntimeException(LinkageStrings.decodePrefix("", (byte) 35, 65) + name
                    + LinkageStrings.decodeSeparator("", (byte) 35, 70) + type.toString(), e);
        }
    }

    /**
     * Appends size characters, each picked uniformly from alphabet by random.nextInt; size 0 gives
     * an empty string, and the StringBuilder constructor rejects a negative size.
     */
    public static String randomString(int size) {
        StringBuilder sb = new StringBuilder(size);
        for (int i = loopStart; i < size; i++) {
            sb.append(alphabet[random.nextInt(alphabet.length)]);
        }
        return sb.toString();
    }

    public static byte[] randomBytes(int size) {
        // Zero or negative sizes are rejected, and the size is appended to the message fetched
        // through slot 3, so -1 ends the text with -1.
        if (size <= 0) {
            throw new IllegalArgumentException(sizeErrorMessage(errorCode, combinedSeed ^ firstSeed) + size);
        }
        byte[] randomBytes = new byte[size];
        random.nextBytes(randomBytes);
        return randomBytes;
    }

    // Named "a" because the call-site bootstrap looks the target up by that name
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two XOR masks turn the caller's key into the DES key; because XOR undoes itself, a
        // caller must pass the real key XORed with both masks.
        key ^= 0x0000000000000041L;
        key ^= 0x0f902d64380f0042L;
        // Only the first call for an index decrypts, and later calls return the cached string
        // without checking their key against the one that filled the slot.
        if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original cause is not attached to this exception.
                throw new RuntimeException(StringDecoder1.decodeError("", (byte) 22, 70));
            }
            byte[] encodedKeyBytes = new byte[8];
            // Byte 0 is the top eight bits; for i from 1 to 7, the left shift drops i higher bytes
            // and >>> 56 keeps the next, so 0x0102030405060708L yields bytes 01 through 08.
            encodedKeyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 0x8; i++) {
                encodedKeyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, the same one initStrings uses.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(encodedKeyBytes)),
                    new IvParameterSpec(new byte[8]));

            // If the key is wrong or an entry is corrupt, doFinal throws and the slot stays null,
            // so the next call for that index tries again.
            decryptedCache[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedCache[idx];
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked throwable escapes
     * undeclared, and the RuntimeException return type lets callers write throw rethrow(t) so the
     * compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds one linked value, or the LinkageError from linking it, per slot, so each slot is
     * linked at most once.
     */
    private static final class CallSiteLinkage {
        /**
         * Four slots: 0 alphabetString, 1 bootstrapHandle, 2 concatErrorMessage, 3
         * sizeErrorMessage.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(0x4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object o, LinkageError e) {
            // compareAndSet stores only the first cell, so all threads racing to link read back
            // the same winner.
            cells.compareAndSet(i, null, new CallSiteLinkage(o, e));
            return cells.get(i);
        }

        Object get() {
            // A stored failure is thrown again on every use instead of linking again.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals args[2]; Errors pass through unchanged and anything
         * else becomes BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError: a cause that already is one is
         * returned as is; access, missing-method and missing-field failures get their own errors;
         * anything else becomes IncompatibleClassChangeError, with the cause, or else the
         * exception itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used for failures from invoking a linked
         * target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static int startIndex;
    private static int baseIndex;
    /**
     * Set by its declaration initializer before the static block runs, and always zero.
     */
    private static int sumStart = 0 >>> 248 | 0 << ~248 + 1;
    private static int alphabetSeed;
    private static long highSeed;
    private static int errorCode;
    private static long lowSeed;
    private static long messageSeed;
    private static long combinedSeed;
    private static long firstSeed;
    private static int copyPos;
    private static int copyStart;
    private static int copyOffset;
    private static int loopStart;
    private static int cacheSize;
    private static int cipherCount;

    private static String alphabetString(int index, long key) {
        // The first use links slot 0, and a LinkageError from linking is stored too, so later
        // calls rethrow it.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call shape to be exactly (int, long) String; the String cast
            // and the int and long arguments give that shape, which site has already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Handle for a static method of this class with bootstrapType's signature, looked up once
        // and shared by all three call sites; lookup failures are stored as LinkageErrors.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(StringDecoder3.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's (Lookup, String, MethodType) parameters and Object return.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // Matches a's (int, long) parameters and String return; site compares each linked target
        // with this type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String concatErrorMessage(int index, long key) {
        // Same lazy linking as alphabetString, held in slot 2.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String sizeErrorMessage(int index, long key) {
        // Same lazy linking as alphabetString, held in slot 3.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Constants / seeds
    static {
        // Starting indices and offsets
        startIndex = 0 >>> 162 | 0 << ((~162 + 1)) & ~0;
        baseIndex = 0 >>> 18 | 0 << ((~18 + 1)) & ~0;

        // Message seeds
        messageSeed = Long.reverse(2133105228780913788L);
        copyPos = 0 >>> 74 | 0 << (-74);
        copyStart = Integer.reverse(0);
        copyOffset = 0 >>> 58 | 0 << (-58);
        errorCode = Integer.reverse(Integer.MIN_VALUE);
        combinedSeed = Long.reverse(-6946151619998006148L);
        firstSeed = Long.reverse(-9079256848778919936L);
        loopStart = Integer.reverse(0);
        cacheSize = Integer.reverse(-1073741824);
        cipherCount = (-1073741824 >>> 94 | -1073741824 << (-94));
        alphabetSeed = 67108864 >>> 57 | 67108864 << (-57) & ~0;
        // highSeed and lowSeed repeat the expressions of combinedSeed and firstSeed, so
        // alphabetString and randomBytes' error message receive the same key.
        highSeed = Long.reverse(-6946151619998006148L);
        lowSeed = Long.reverse(-9079256848778919936L);

        // Both arrays must exist before initStrings writes ciphertexts and before any string is
        // decrypted.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[cipherCount];
        initStrings();
        random = new SecureRandom();
        // Runs after initStrings because the linked decrypting target reads the ciphertext table.
        alphabet = alphabetString(alphabetSeed, highSeed ^ lowSeed).toCharArray();
    }
}

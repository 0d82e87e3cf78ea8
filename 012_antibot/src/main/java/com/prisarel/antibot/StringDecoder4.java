/*
 * Provides Base64 encoding and decoding for strings and byte arrays, rejecting null input with
 * IllegalArgumentException and wrapping decoder failures in RuntimeException. The exception
 * messages are kept as DES-encrypted Base64 text: the static initializer sizes two tables and
 * fills the encrypted one through initStrings, and each error path asks one of four decryptSite
 * methods for its message. A site links a call site on first use through decryptBootstrap and
 * bootstrap, caches the result or its LinkageError in the shared DynamicCallSite.SITES array, and
 * invokes the target with a slot index and a key seed. The target, method a, decrypts that table
 * entry once and caches the plain text.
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

/**
 * Base64 helpers whose error messages are decrypted lazily from a DES-protected string table.
 */
public final class StringDecoder4 {

    /**
     * Base64 ciphertext indexed by slot; it is sized by encodedCapacity and must be filled by
     * initStrings before a reads from it.
     */
    private static String[] encryptedStrings;
    /**
     * Decrypted text indexed by the same slot as encryptedStrings; a null entry means that slot
     * has not been decrypted yet.
     */
    private static String[] decryptedCache;
    /**
     * Set in initStrings and XORed there with a fixed mask to give the eight DES key bytes.
     */
    private static long desKeyMaterial;
    /**
     * Each Slot and Seed pair is the argument pair one error path passes to its decryptSite
     * method: the slot picks the table entry, and the seed is turned into the DES key inside a.
     */
    private static int nullBytesSlot;
    private static long nullBytesSeed;
    private static int nullTextSlot;
    /**
     * This key and nullTextKeyB are XORed together at the call in encodeText to form that
     * message's seed.
     */
    private static long nullTextKeyA;
    private static long nullTextKeyB;
    private static int encodeErrorSlot;
    private static long encodeErrorSeed;
    private static int decodeErrorSlot;
    private static long decodeErrorSeed;
    /**
     * Length of decryptedCache; any slot passed to a must be below both this and encodedCapacity.
     */
    private static int cacheCapacity;
    private static int encodedCapacity;

    static {
        // The pattern x >>> n | x << (~n + 1) is a rotate right by n, since ~n + 1 equals -n and
        // int shifts use only the low five bits of the distance.
        nullBytesSlot = (0 >>> 175 | 0 << (~175 + 1)) & ~0;
        // nullBytesSeed, encodeErrorSeed and decodeErrorSeed come from the same constant, so their
        // messages decrypt with the same DES key.
        nullBytesSeed = Long.reverse(59831989492092853L);
        nullTextSlot = Integer.reverse(1073741824);
        nullTextKeyA = Long.reverse(-2390126207797456971L);
        nullTextKeyB = Long.reverse(-2449958197289549824L);
        encodeErrorSlot = 402653184 >>> 123 | 402653184 << (-123);
        encodeErrorSeed = Long.reverse(59831989492092853L);
        decodeErrorSlot = Integer.reverse(Integer.MIN_VALUE);
        decodeErrorSeed = Long.reverse(59831989492092853L);
        cacheCapacity = 8388608 >>> 181 | 8388608 << (~181 + 1);
        encodedCapacity = 33554432 >>> 247 | 33554432 << (~247 + 1);
        // Both arrays must exist before initStrings runs, because it writes into encryptedStrings.
        decryptedCache = new String[cacheCapacity];
        encryptedStrings = new String[encodedCapacity];
        initStrings();
    }

    /**
     * Decodes a Base64 string.
     *
     * @param input the Base64 text
     * @return the decoded bytes as a string in the platform charset
     * @throws IllegalArgumentException if the input is null
     */
    public static String decodeText(String input) {
        // Checked before getBytes so null yields the documented IllegalArgumentException rather
        // than a NullPointerException.
        if (input == null) {
            throw new IllegalArgumentException(decryptSite0(nullBytesSlot, nullBytesSeed));
        }
        byte[] encodedBytes = input.getBytes(StandardCharsets.UTF_8);
        // Malformed Base64 surfaces from here as the RuntimeException thrown by decodeBase64.
        byte[] data = decodeBase64(encodedBytes);
        return new String(data);
    }

    /**
     * Bootstrap with the Lookup, String, MethodType shape given by bootstrapType; it finds a
     * static method of this class whose descriptor comes from DescriptorCipher.decode, adapts it
     * to the requested type with asType, and wraps it in a MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, java.lang.invoke.MethodType type) {
        try {
            CallSite callSite = new MutableCallSite(lookup.findStatic(StringDecoder4.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    java.lang.invoke.MethodType.fromMethodDescriptorString(DescriptorCipher.decode("",
                            (byte) 0x1c, 0x0045), StringDecoder4.class.getClassLoader())
            ).asType(type));
            return callSite;
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, keeping the original as cause.
            throw new RuntimeException(StringCipherB3.decipher("",
                    (byte) 0x1c, 0x0043) + name
                    + ConstantDecoder.unscramble("",
                    (byte) 0x1c, 0x0042) + type.toString(), e);
        }
    }

    /**
     * Decodes Base64 data and fails fast on malformed input.
     */
    public static byte[] decodeBase64(byte[] input) {
        try {
            // The basic RFC 4648 decoder rejects characters outside the Base64 alphabet and bad
            // padding by throwing IllegalArgumentException.
            return Base64.getDecoder().decode(input);
        } catch (Exception e) {
            // Catching Exception keeps the decoder's exception as the cause while giving callers
            // one unchecked type.
            throw new RuntimeException(decryptSite1(decodeErrorSlot, decodeErrorSeed), e);
        }
    }

    /**
     * Encodes the UTF-8 bytes of a string as Base64.
     */
    public static String encodeText(String value) {
        if (value == null) {
            // The seed is computed per call as nullTextKeyA ^ nullTextKeyB.
            throw new IllegalArgumentException(decryptSite2(nullTextSlot, nullTextKeyA ^ nullTextKeyB));
        }
        // UTF-8 is fixed here so the encoded output does not depend on the platform charset.
        byte[] rawBytes = value.getBytes(StandardCharsets.UTF_8);
        return encodeBase64(rawBytes);
    }

    /**
     * Runs once from the static initializer; it sets the key material, builds a DES decrypt cipher
     * the way a does, and stores the Base64 ciphertext entries.
     */
    private static void initStrings() {
        try {
            desKeyMaterial = -5912795332126102661L;
            // Uses the same 64-bit mask as a; the eight bytes of the result, most significant
            // first, become the DES key.
            long desKeyMask = desKeyMaterial ^ 0x5c9b6d376eda1866L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKeyMask >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i * 8 and then unsigned right by 56 isolates byte i counted
                // from the top; for i = 1 it keeps bits 55 to 48.
                keyBytes[i] = (byte) (desKeyMask << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Only the first part of the table is ever filled.
            int partCount = 1;
            for (int part = 0; part < partCount; part++) {
                switch (part) {
                    case 0:
                        // Table entries 0 to 3 are filled, each from a different helper given the
                        // same byte and its own int argument.
                        encryptedStrings[0] = MessageCipher.decode("",
                                (byte) 0x24, 0x0045);
                        encryptedStrings[1] = StringCipherG2.decipher("",
                                (byte) 0x24, 0x0043);
                        encryptedStrings[2] = ChatTextDecoder.decode("",
                                (byte) 0x24, 0x0045);
                        encryptedStrings[3] = MenuTextDecoder.unscramble("",
                                (byte) 0x24, 0x0042);
                        break;
                    case 1:
                        encryptedStrings[0] = StringCipherC2.reveal("",
                                (byte) 0x24, 0x0046);
                        encryptedStrings[1] = ErrorTextDecoder.decrypt("",
                                (byte) 0x24, 0x0041);
                        encryptedStrings[2] = MessageCipher.decrypt("",
                                (byte) 0x24, 0x0041);
                        encryptedStrings[3] = StringCipherH.decode("",
                                (byte) 0x24, 0x0045);
                        break;
                    case 2:
                        encryptedStrings[0] = StringCipherC.decipher("",
                                (byte) 0x24, 0x0043);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherA2.decode("",
                                (byte) 0x24, 0x0045);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Passes checked crypto exceptions out without wrapping; thrown from the static
            // initializer, they reach callers as ExceptionInInitializerError.
            throw throwUnchecked(thrown);
        }
    }

    /**
     * Decrypts and caches one entry of the string table; found by name from {@link #bootstrap}.
     */
    private static String a(int idx, long keySeed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with 0x7b and then with the mask used in initStrings, and the
        // resulting 64-bit value is split into key bytes below.
        long masked = keySeed ^ 0x7bL ^ 0x5c9b6d376eda1866L;
        // Decryption runs only on the first request for a slot; there is no lock, so two threads
        // may both decrypt and store the same slot.
        if (decryptedCache[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCipherF.decrypt("",
                        (byte) 0x77, 0x0041));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (masked >>> 56);
            int i = 1;
            while (i < 8) {
                // Same byte extraction as initStrings: byte i of masked, counted from the most
                // significant byte.
                keyBytes[i] = (byte) (masked << i * 8 >>> 56);
                i = i + 1;
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            byte[] decoded = Base64.getDecoder().decode(encryptedStrings[idx]);
            // A wrong key or bad padding throws BadPaddingException here; it travels out through
            // invokeExact and DynamicCallSite.rethrow unchanged.
            byte[] value = cipher.doFinal(decoded);
            decryptedCache[idx] = new String(value, StandardCharsets.UTF_8);
        }

        return decryptedCache[idx];
    }

    /**
     * Encodes binary data as Base64 text.
     *
     * @param data the bytes to encode
     * @return the Base64 text
     * @throws IllegalArgumentException if the input is null
     */
    public static String encodeBase64(byte[] data) {
        if (data == null) {
            // Checked first so null gives IllegalArgumentException instead of a
            // NullPointerException from the encoder.
            throw new IllegalArgumentException(decryptSite3(encodeErrorSlot, encodeErrorSeed));
        }
        byte[] encodedBytes = Base64.getEncoder().encode(data);
        return new String(encodedBytes);
    }

    /**
     * T is inferred as RuntimeException at the call, so a checked Throwable can be thrown without
     * being declared; the return type lets callers write throw throwUnchecked(x) so the compiler
     * treats that path as ending.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException throwUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links on first use: if SITES index 0 is empty, it invokes the bootstrap handle with a
     * lookup, a name and decryptType, and stores either the call site or the LinkageError. Later
     * calls reuse the stored entry, and a stored error is thrown again on each call.
     */
    private static String decryptSite0(int slot, long keySeed) {
        DynamicCallSite linked = DynamicCallSite.SITES.get(0);
        if (linked == null) {
            try {
                linked = DynamicCallSite.keep(0, DynamicCallSite.site(decryptBootstrap(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = DynamicCallSite.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact signature of int and long returning String; site has
            // already checked the target against decryptType, and the String cast is part of that
            // exact type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keySeed);
        } catch (Throwable e) {
            // Checked exceptions from a, such as BadPaddingException, pass through unchanged.
            throw DynamicCallSite.rethrow(e);
        }
    }

    /**
     * Caches in SITES index 1 the handle to bootstrap, found with bootstrapType; reflective
     * failures are converted by failure into the matching LinkageError and cached, so every later
     * call throws that same error.
     */
    private static MethodHandle decryptBootstrap() {
        DynamicCallSite linked = DynamicCallSite.SITES.get(1);
        if (linked == null) {
            try {
                linked = DynamicCallSite.keep(1,
                        MethodHandles.lookup().findStatic(StringDecoder4.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = DynamicCallSite.keep(1, null, DynamicCallSite.failure(error));
            } catch (LinkageError error) {
                linked = DynamicCallSite.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    /**
     * Matches a: an int slot and a long seed, returning String.
     */
    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    /**
     * Same linking as decryptSite0 but uses SITES index 2; decodeBase64 calls it.
     */
    private static String decryptSite1(int slot, long keySeed) {
        DynamicCallSite linked = DynamicCallSite.SITES.get(2);
        if (linked == null) {
            try {
                linked = DynamicCallSite.keep(2, DynamicCallSite.site(decryptBootstrap(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = DynamicCallSite.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keySeed);
        } catch (Throwable e) {
            throw DynamicCallSite.rethrow(e);
        }
    }

    /**
     * Uses SITES index 3; encodeText calls it.
     */
    private static String decryptSite2(int slot, long keySeed) {
        DynamicCallSite linked = DynamicCallSite.SITES.get(3);
        if (linked == null) {
            try {
                linked = DynamicCallSite.keep(3, DynamicCallSite.site(decryptBootstrap(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = DynamicCallSite.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keySeed);
        } catch (Throwable e) {
            throw DynamicCallSite.rethrow(e);
        }
    }

    /**
     * Uses SITES index 4; encodeBase64 calls it.
     */
    private static String decryptSite3(int slot, long keySeed) {
        DynamicCallSite linked = DynamicCallSite.SITES.get(4);
        if (linked == null) {
            try {
                linked = DynamicCallSite.keep(4, DynamicCallSite.site(decryptBootstrap(), MethodHandles.lookup(), "",
                        decryptType()), null);
            } catch (LinkageError error) {
                linked = DynamicCallSite.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, keySeed);
        } catch (Throwable e) {
            throw DynamicCallSite.rethrow(e);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so a result or a failure is
     * decided once per index.
     */
    private static final class DynamicCallSite {

        /**
         * Indices 0, 2, 3 and 4 belong to the four decryptSite methods, and index 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<DynamicCallSite> SITES = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        DynamicCallSite(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static DynamicCallSite keep(int index, Object value, LinkageError error) {
            // compareAndSet installs an entry only into an empty slot, so when threads race the
            // first entry stored wins and every caller gets that entry back from the get.
            SITES.compareAndSet(index, null, new DynamicCallSite(value, error));
            return SITES.get(index);
        }

        Object get() {
            // A stored failure is thrown again on every use instead of linking being retried.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type. The result must be a CallSite whose
         * target type equals arguments[2], otherwise a ClassCastException or
         * WrongMethodTypeException is wrapped in BootstrapMethodError; Errors pass through
         * unwrapped.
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
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and Lookup first, runs it, and passes
         * the result through an identity handle for the class in arguments[2], which casts it to
         * that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Returns the cause directly if it is already a LinkageError; otherwise it maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their matching
         * errors and any other type to IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when it has one, or the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same unchecked-throw technique as throwUnchecked, used by the decryptSite methods.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

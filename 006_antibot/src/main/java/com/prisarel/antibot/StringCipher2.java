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
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Offers byte-array encryption and decryption with a caller-supplied key and IV. The cipher
 * transformation and key-algorithm names are not literals: they come from lazily linked call sites
 * that route to a(), which decrypts and caches entries of encryptedStrings.
 */
public class StringCipher2 {

    /**
     * Java masks int shift distances to their low five bits, so the form x >>> n | x << ~n + 1 (or
     * x << -n) rotates x right by n mod 32; rotating or bit-reversing zero gives zero, so these
     * five offsets are all 0.
     */
    private static int srcOffset = 0 >>> 175 | 0 << ~175 + 1;
    private static int destOffset = Integer.reverse(0);
    private static int inputOffset = (0 >>> 220 | 0 << -220) & ~0;
    private static int prefixOffset = Integer.reverse(0);
    private static int outOffset = 0 >>> 118 | 0 << ~118 + 1;
    /**
     * Worked rotation: 79 mod 32 is 15, and 65536 >>> 15 is 2, while 65536 << 17 overflows to 0,
     * so this field holds 2; the mode fields below follow the same pattern and are passed as the
     * mode argument to createCipher.
     */
    private static int prefixDecryptMode = (65536 >>> 79 | 65536 << ~79 + 1) & ~0;
    private static int encryptMode = Integer.reverse(Integer.MIN_VALUE);
    private static int encryptModeCode = (2097152 >>> 213 | 2097152 << ~213 + 1) & ~0;
    private static int decryptMode = 64 >>> 37 | 64 << ~37 + 1;
    private static int transformMaskA = Integer.reverse(0);
    /**
     * Rotating -1 leaves -1, so transformMaskA & transformMaskB in createCipher evaluates to 0 &
     * -1, which is 0.
     */
    private static int transformMaskB = (-1 >>> 140 | -1 << -140) & ~0;
    /**
     * transformSeed and keyNameSeed are reversed from the same literal, so both pass the same seed
     * to a().
     */
    private static long transformSeed = Long.reverse(-5804131679024471522L);
    private static int keyAlgoSeed = Integer.reverse(Integer.MIN_VALUE);
    private static long keyNameSeed = Long.reverse(-5804131679024471522L);
    /**
     * 3 rotated by 96 mod 32, which is 0, stays 3, so the decrypted-string cache has three slots.
     */
    private static int cacheSize = 3 >>> 96 | 3 << ~96 + 1;
    /**
     * 196608 is 3 << 16, and rotating it right by 208 mod 32, which is 16, gives 3, matching the
     * three indexes that loadEncryptedStrings fills.
     */
    private static int encryptedStringCount = (196608 >>> 208 | 196608 << ~208 + 1) & ~0;
    /**
     * 2^26 rotated right by 57 mod 32, which is 25, gives 2, so transformName is resolved from
     * index 2.
     */
    private static int linkKey = (67108864 >>> 57 | 67108864 << ~57 + 1) & ~0;
    private static long xorSeedA = Long.reverse(4283931486285439518L);
    private static long xorSeedB = Long.reverse(-7782220156096217088L);
    private static String[] decryptedStrings = new String[cacheSize];
    private static String[] encryptedStrings = new String[encryptedStringCount];
    /**
     * Set during loadEncryptedStrings; a() builds its key from a local of the same name, not from
     * this field.
     */
    private static long desKeyBits;

    // The encrypted table must be filled before the first linked lookup below.
    static {
        loadEncryptedStrings();
    }

    /**
     * Static initializers run in source order, so this field initializer runs after the static
     * block above, then links call-site slot 0 and decrypts index 2 while the class initializes.
     */
    private static final String transformName = linkTransformName(linkKey, xorSeedA ^ xorSeedB);

    /**
     * Builds an eight-byte DES key from desKeyBits XOR a constant and initializes a decrypt-mode
     * cipher with it. It then fills encryptedStrings through external decoders, and any throwable
     * escapes unchecked through rethrow.
     */
    private static void loadEncryptedStrings() {
        try {
            desKeyBits = 8666584067630288604L;
            long key = desKeyBits ^ 0xC536C8EA2DCA2660L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{
                    (byte)(0x41 + 3), 0x45, (byte)(0x4E + 5), (byte)(0x24 + 11),
                    (byte)(0x23 + 32), (byte)(0x27 + 27), (byte)(0x40 + 3), 0x2F,
                    (byte)(0x10 + 64), (byte)(0x49 + 2), (byte)(0x10 + 51), (byte)(0x46 + 13),
                    (byte)(0x12 + 35), (byte)(0x35 + 27), (byte)(0x46 + 27), (byte)(0x36 + 46),
                    (byte)(0x1B + 73), (byte)(0x2F + 58), (byte)(0x56 + 24), (byte)(0x5E + 9)
            }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{
                    0x44, (byte)(0x17 + 46), 0x53
            }, StandardCharsets.UTF_8));
            // Splits the long big-endian, so byte i is bits 63-8i down to 56-8i; for example
            // 0x0102030405060708 yields {1,2,3,4,5,6,7,8}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int i = 1;
            for (; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is eight zero bytes, and DESKeySpec reads the first eight bytes of keyBytes.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            i = 0;
            int count = 1;
            // Only the first case is reached; the others never run.
            for (; i < count; i++) {
                switch (i) {
                    case 0:
                        // a() Base64-decodes these entries and then decrypts them, so each stored
                        // value must be valid Base64 ciphertext for that key.
                        encryptedStrings[0] = MessageStringsR.decode("\u048a\u0495\u04b5\u04a7\u0477\u04b8\u04bf\u047e\u049c\u04b6\u04a0\u048f\u04a5\u0498\u04b3\u0492\u04b2\u0492\u04a4\u04a3\u0484\u04bd\u0488\u0486\u04ce\u048f\u04aa\u04b4\u0486\u0490\u0490\u04c7",
                                (byte) 46, 68);
                        encryptedStrings[1] = DecoderEight.decode("\u0155\u0112\u0135\u012e\u0144\u014d\u0112\u0153\u012a\u0128\u013e\u0123",
                                (byte) 46, 66);
                        encryptedStrings[2] = DecoderSix.decode("\u0126\u0131\u0151\u0143\u0113\u0154\u015b\u011a\u0138\u0152\u013c\u012b\u0141\u0134\u014f\u012e\u014e\u012e\u0140\u013f\u0120\u0159\u0124\u0122\u016a\u012b\u0146\u0150\u0122\u012c\u012c\u0163",
                                (byte) 46, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = DecoderEight.unscramble("\u0535\u0540\u0560\u0552\u0522\u0563\u056a\u0529\u0547\u0561\u054b\u053a\u0550\u0543\u055e\u053d\u055d\u053d\u054f\u054e\u052f\u056c\u056e\u053a\u0572\u054c\u0569\u053c\u0547\u0536\u0552\u054f\u054d\u0576\u057d\u0542\u0585\u057a\u0554\u0552\u0555\u057b\u054c\u0552",
                                (byte) 46, 69);
                        encryptedStrings[1] = DecoderThree.decode("\u0544\u0523\u0523\u0563\u0523\u0546\u0545\u051c\u0541\u0542\u0549\u0532",
                                (byte) 46, 70);
                        encryptedStrings[2] = CipherStringsTwo.decode("\u048a\u0495\u04b5\u04a7\u0477\u04b8\u04bf\u047e\u049c\u04b6\u04a0\u048f\u04a5\u0498\u04b3\u0492\u04b2\u0492\u04a4\u04a3\u0484\u04c5\u04c8\u04b9\u04c3\u04a3\u04b0\u04a3\u04a4\u048d\u04cf\u04c2\u04b4\u04b5\u04b3\u04ad\u04b6\u0498\u04c7\u04ae\u04b8\u049d\u04a1\u04a7",
                                (byte) 46, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = BootstrapMessageText.decode("\u04b2\u048d\u0493\u04a3\u04bc\u04b4\u049c\u0495\u0496\u047d\u04b6\u04a0\u04a0\u04b0\u04bb\u0499\u04c1\u0493\u049d\u0484\u04c7\u04a5\u0492\u0493",
                                (byte) 46, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = Decoder.decode("\u0543\u0524\u0539\u0518\u0531\u0531\u0527\u055d\u051d\u056b\u054a\u0543\u0563\u053d\u053e\u052c\u0568\u053f\u0556\u054b\u0546\u0550\u053d\u053e",
                                (byte) 46, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Inside a static initializer, a thrown non-Error surfaces to the first user of the
            // class wrapped in ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    /**
     * Acts as the bootstrap for the emulated call sites. It finds a static method of this class
     * named by the single byte 97, with a descriptor decoded at runtime, adapts it to the
     * requested type with asType, and wraps it in a MutableCallSite; the name argument only
     * reaches the error message.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle bridge = lookup.findStatic(StringCipher2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CipherStringsTen.decode("\u0470\u0492\u0494\u0474\u0498\u04b7\u04af\u04c5\u04b1\u0480\u04be\u04b4\u04c2\u04bc\u0485\u04aa\u04cc\u04cb\u04c3\u04c9\u04c3\u0498",
                                    (byte) 49, 67),
                            StringCipher2.class.getClassLoader()));
            // asType makes the target's type equal the requested type, which CallSiteCell.site
            // then checks against linkType().
            return new MutableCallSite(bridge.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherStringsFour.decode("\u04ab\u04b8\u04b7\u047a\u04ba\u04b6\u04b1\u04ba\u04c5\u04b4\u0481\u04b4\u04c2\u04c9\u04bf\u04b9\u04c7\u04cd\u0489\u0823\u0820\u0824\u0826\u0816\u07fb\u0823\u0813\u082b\u080c\u0818\u04a0",
                    (byte) 49, 67) + name + DecoderEight.unmask("\u0482", (byte) 49, 67) + type.toString(), e);
        }
    }

    /**
     * Returns the IV followed by the ciphertext, so decryptWithEmbeddedIv can undo it with the
     * same ivSize. The buffer is sized as ivSize plus getOutputSize, and a mismatch surfaces as
     * ShortBufferException.
     */
    public static byte[] encryptWithRandomIv(byte[] data, byte[] key, int ivSize) throws InvalidAlgorithmParameterException,
            InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, ShortBufferException {
        byte[] iv = SecureUtils.randomBytes(ivSize);
        Cipher cipher = createCipher(encryptMode, key, iv); // encrypt
        byte[] result = new byte[iv.length + cipher.getOutputSize(data.length)];
        System.arraycopy(iv, srcOffset, result, destOffset, iv.length);
        // Ciphertext is written starting at offset iv.length, directly after the copied IV.
        cipher.doFinal(data, inputOffset, data.length, result, iv.length);
        return result;
    }

    /**
     * Creates a fresh Cipher on every call; the transformation name comes from slot 2 with index
     * 0, and the key algorithm from slot 3 with index 1, decrypted by a() on first use and cached
     * afterwards.
     */
    private static Cipher createCipher(int cipherMode, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException {
        Cipher cipher = Cipher.getInstance(linkTransform(transformMaskA & transformMaskB, transformSeed));
        cipher.init(cipherMode, new SecretKeySpec(key, linkKeyAlgorithm(keyAlgoSeed, keyNameSeed)), new IvParameterSpec(iv));
        return cipher;
    }

    /**
     * Caches a handle to c() in slot 1. A lookup failure is stored as a LinkageError, so every
     * later call rethrows the same error instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup()
                        .findStatic(StringCipher2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Converts the reflective exception into its matching LinkageError, because a cell
                // can only record errors of that type.
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        // get() throws the recorded error if linking failed, otherwise it returns the handle.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType linkType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Links slot 0 once, then invokes its target with (key, value), which reaches a() with key as
     * the string index and value as its seed.
     */
    private static String linkTransformName(int key, long value) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e80", linkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the exact (int, long)String type, which linkType() supplies and
            // site() has already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, value);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked exceptions from a() included, without
            // wrapping it.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern as linkTransformName, but it uses slot 2, so it is linked and cached
     * separately.
     */
    private static String linkTransform(int key, long value) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e80", linkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same pattern again, using slot 3.
     */
    private static String linkKeyAlgorithm(int key, long value) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(),
                        "\u3e83", linkType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(key, value);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Uses the caller's IV and returns only the ciphertext; the IV must be kept separately to
     * decrypt.
     */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return createCipher(encryptModeCode, key, iv).doFinal(data);
    }

    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        return createCipher(decryptMode, key, iv).doFinal(data);
    }

    /**
     * Treats the first ivSize bytes of data as the IV and decrypts the rest. If data is shorter
     * than ivSize, arraycopy throws, and that exception is passed on unchecked.
     */
    public static byte[] decryptWithEmbeddedIv(byte[] data, byte[] key, int ivSize) {
        try {
            byte[] iv = new byte[ivSize];
            System.arraycopy(data, prefixOffset, iv, outOffset, iv.length);
            // The input offset is iv.length and the length is data.length - iv.length, so the
            // prefix is never fed to the cipher.
            return createCipher(prefixDecryptMode, key, iv).doFinal(data, iv.length, data.length - iv.length);
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    /**
     * At call sites T is inferred as RuntimeException, so the compiler demands no throws clause;
     * because the cast is erased, the original throwable propagates unchanged. The return type
     * lets callers write throw rethrow(t) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Looked up by name from c(); decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two constants to form the DES key; since the cache is checked
        // next, the seed only matters on the first call for each index.
        long desKeyBits = seed ^ 0x29L ^ 0xC536C8EA2DCA2660L;
        if (decryptedStrings[index] != null) {
            return decryptedStrings[index];
        }

        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{
                    (byte)(0x0F + 53), (byte)(0x19 + 44), (byte)(0x1A + 57), 0x2F,
                    (byte)(0x07 + 60), (byte)(0x1D + 37), (byte)(0x29 + 26), (byte)(0x0C + 35),
                    (byte)(0x42 + 14), (byte)(0x1E + 45), 0x43, (byte)(0x1A + 57),
                    (byte)(0x0E + 39), (byte)(0x48 + 8), (byte)(0x29 + 56), (byte)(0x4A + 26),
                    (byte)(0x30 + 52), (byte)(0x27 + 66), (byte)(0x4F + 31), (byte)(0x1C + 75)
            }, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{0x44, (byte)(0x14 + 49), 0x53}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(CipherStringsNine.decode("\u015a\u0167\u0166\u0129\u0169\u0165\u0160\u0169\u0174\u0163\u0130\u0163\u0171\u0178\u016e\u0168\u0176\u017c\u0138\u04d2\u04cf\u04d3\u04d5\u04c5\u04aa\u04d2\u04c2\u04da\u04bb\u04c7",
                    (byte) 60, 65));
        }
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (desKeyBits >>> 56);
        int i = 1;
        for (; i < 8; i++) {
            keyBytes[i] = (byte) (desKeyBits << i * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        // Decodes the stored Base64 text, decrypts it, and caches the UTF-8 string so that later
        // calls for this index skip the cipher.
        decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        return decryptedStrings[index];
    }

    /**
     * Holds one immutable value-or-error record per slot. Slot 0 serves transformName, slot 1 the
     * bootstrap handle, slot 2 the transformation, and slot 3 the key algorithm.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int slot, Object value, LinkageError error) {
            // compareAndSet keeps the first record stored. A thread that loses a race discards its
            // own record and returns the winner's, so every caller of a slot sees the same result.
            cells.compareAndSet(slot, null, new CallSiteCell(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * criteria are (lookup, name, type), so criteria[2] is the expected MethodType. A result
         * that is not a CallSite, or whose target type differs, is rejected.
         */
        static Object site(MethodHandle bsm, Object... criteria) {
            try {
                Object result = bsm.invokeWithArguments(criteria);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(criteria[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bsm, Object... criteria) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) criteria[2]).invoke(bsm.invokeWithArguments(criteria));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Prefers an existing LinkageError cause. Otherwise it picks IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, defaulting to
         * IncompatibleClassChangeError.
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
            // The cause is the original exception's cause when there is one, and the exception
            // itself otherwise.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Works the same way as rethrow in the outer class: an unchecked-looking rethrow of any
         * throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Supplies random bytes and random strings from one shared SecureRandom and joins byte arrays. The
 * message texts and the random-string alphabet are kept as Base64 ciphertexts and decrypted on
 * first use. The static initializer sizes both string tables, fills the encoded table through
 * initStrings and only then reads the alphabet, so that order must hold. Each text is reached
 * through a stringSite method, which links a MutableCallSite from the bootstrap method c once per
 * slot and invokes it with an index and a key. The method a decrypts that index and caches the
 * result, and Linkage keeps each link, or its failure, in a shared atomic slot.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class SecureUtils {

    /**
     * The same generator backs randomBytes and randomString and is handed out by getRandom, so
     * every caller draws from one instance.
     */
    static final SecureRandom random;
    private static final char[] alphabet;
    static private final int offset = Integer.reverse(0);

    /**
     * One Base64 ciphertext per text index, filled by initStrings and read by a.
     */
    private static String[] encodedStrings;
    /**
     * Cache of decrypted texts indexed like encodedStrings; a null slot means it has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;

    static private final long desKey = 3656368822251786642L;

    static private final int zeroIndex = (0 >>> 111 | 0 << ~111+1) & ~0;
    static private final int firstIndex = (0 >>> 110 | 0 << -110) & ~0;
    /**
     * Reversing 0xC0000000 (bits 31 and 30) gives bits 1 and 0, which is 3: one cache slot per
     * encoded entry.
     */
    static private final int cacheSize = Integer.reverse(-1073741824);
    /**
     * Shift counts are masked to five bits, so 24576 (bits 13 and 14) is shifted right by 13,
     * giving 3. The left shift by 19 pushes both bits past bit 31 and adds 0.
     */
    static private final int encodedCount = 24576 >>> 45 | 24576 << -45;
    static private final long errorKey = Long.reverse(975456248873909580L);
    /**
     * 16 >>> 4 is 1, and 16 << 28 moves bit 4 out of the int, so this is index 1, the text used by
     * randomBytes.
     */
    static private final int messageCode = (16 >>> 4 | 16 << ~4+1) & ~0;
    static private final long messageKey = Long.reverse(975456248873909580L);
    static private final int writeOffset = 0 >>> 38 | 0 << -38;
    /**
     * Index 0 is the text used by concat's empty-array error.
     */
    static private final int errorCode = Integer.reverse(0);
    static private final int initialLength = 0 >>> 235 | 0 << -235;
    /**
     * 161 masks to 1, so 4 >>> 1 is 2, and 4 << 31 is 0, giving index 2, the alphabet text.
     */
    private static final int alphabetCode = (4 >>> 161 | 4 << ~161+1) & ~0;
    private static final long alphabetKey = Long.reverse(975456248873909580L);
    static private final int startIndex = Integer.reverse(0);

    static {
        // Both arrays must exist before initStrings writes into encodedStrings and before any
        // lookup reads decodedStrings.
        SecureUtils.decodedStrings = new String[cacheSize];
        SecureUtils.encodedStrings = new String[encodedCount];
        initStrings();
        random = new SecureRandom();
        // This step must follow initStrings, because decrypting index 2 needs encodedStrings[2].
        alphabet = stringSite0(alphabetCode, alphabetKey).toCharArray();
    }

    public static byte[] randomBytes(int length) {
        // Zero and negative lengths are rejected, and the message ends with the offending length.
        if (length > 0) {
            byte[] bytes = new byte[length];
            random.nextBytes(bytes);
            return bytes;
        }
        throw new IllegalArgumentException(stringSite1(messageCode, SecureUtils.messageKey) + length);
    }

    public static String randomString(int length) {
        StringBuilder builder = new StringBuilder(length);
        // Each character is drawn independently and uniformly from alphabet. A length of 0 returns
        // an empty string, and a negative length makes the StringBuilder constructor throw
        // NegativeArraySizeException.
        for (int i = startIndex; i < length; i++) {
            builder.append(alphabet[random.nextInt(alphabet.length)]);
        }
        return builder.toString();
    }

    // Linked to the call sites by the bootstrap method c
    private static String a(int id, long key)
    throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is folded with two fixed constants, and the resulting 64 bits become
        // the eight DES key bytes below.
        key = key ^ 34L ^ 0x4680076fbfa1bd01L;
        // A filled slot is returned without decrypting again. An id outside the array bounds
        // throws ArrayIndexOutOfBoundsException.
        if (decodedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;

            // If either engine cannot be obtained, the checked lookup failure becomes an unchecked
            // RuntimeException.
            try {
                cipher = Cipher.getInstance(new String(new byte[] {68, (byte) (55 + 14), (byte) (30 + 53), (byte) (17 + 30), (byte) (36 + 31), (byte) (3 + 63), (byte) (20 + 47), (byte) (10 + 37), (byte) (47 + 33), (byte) (3 + 72), (byte) (24 + 43), (byte) (24 + 59), (byte) (47 + 6), (byte) (33 + 47), (byte) (13 + 84), 100, (byte) (36 + 64), (byte) (45 + 60), (byte) (44 + 66), (byte) (75 + 28)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {68, 69, (byte) (18 + 65)}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherStringsNine.decode("\u0190\u019d\u019c\u015f\u019f\u019b\u0196\u019f\u01aa\u0199\u0166\u0199\u01a7\u01ae\u01a4\u019e\u01ac\u01b2\u016e\u04e3\u0502\u04dd\u04f8\u04d7\u04fc\u04da\u04f9\u050f\u0512\u04ff\u0514\u04f2\u050b", (byte) 87, 65));
            }

            int keyLength = 8;
            byte[] desKeyBytes = new byte[keyLength];
            desKeyBytes[0] = (byte)(key >>> 56);

            // Byte i is taken from the top of key after shifting it left by 8*i, giving big-endian
            // order: key 0x0102030405060708 yields bytes 1 through 8.
            for (int i = 1; i < keyLength; ++i) {
                desKeyBytes[i] = (byte)(key << i*keyLength >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(desKeyBytes);
            SecretKey secretKey = factory.generateSecret(keySpec);
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so the same ciphertext
            // and key always give the same text.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The entry is Base64-decoded, decrypted and read as UTF-8, then stored for later
            // calls.
            decodedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[id])), StandardCharsets.UTF_8);
        }

        return decodedStrings[id];
    }

    public static SecureRandom getRandom() {
        return random;
    }

    public static byte[] concat(byte[] ... bytes) {
        // The first pass only sums lengths, so target can be allocated once at its exact size
        // before the copy pass.
        int totalLength = initialLength;
        byte[][] array = bytes;
        int i = array.length;

        for (int z = zeroIndex; z < i; ++z) {
            byte[] value = array[z];
            // An empty part is rejected with the index-0 text, and a null part throws
            // NullPointerException when its length is read. Calling with no arguments returns an
            // empty array.
            if (value.length == zeroIndex) {
                throw new IllegalArgumentException(stringSite2(errorCode, errorKey));
            }

            totalLength += value.length;
        }

        byte[] target = new byte[totalLength];
        int offset = writeOffset;
        byte[][] array2 = bytes;
        int length2 = array2.length;

        // Example: parts {1,2} and {3} are copied at offsets 0 and 2 into a 3-byte result.
        for (int j = firstIndex; j < length2; ++j) {
            byte[] value = array2[j];
            System.arraycopy(value, SecureUtils.offset, target, offset, value.length);
            offset += value.length;
        }

        return target;
    }

    // Bootstrap method of the call sites below; looked up by name
    private static Object c(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        // Finds a static method of this class from a name and descriptor built at run time. It
        // adapts that method to the caller's requested type with asType, which throws
        // WrongMethodTypeException if the types cannot be converted. Any failure is wrapped with
        // the requested name and type in the message.
        try {
            MethodHandle handle = lookup.findStatic(
                    SecureUtils.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DecoderEight.decode("\u04e5\u0507\u0509\u04e9\u050d\u052c\u0524\u053a\u0526\u04f5\u0533\u0529\u0537\u0531\u04fa\u051f\u0541\u0540\u0538\u053e\u0538\u050d", (byte) 88, 67), SecureUtils.class.getClassLoader()));

            // A MutableCallSite is returned so Linkage.site can read its target and compare it
            // against the requested type.
            return new MutableCallSite(handle.asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(CipherStringsTwo.decode("\u0192\u019f\u019e\u0161\u01a1\u019d\u0198\u01a1\u01ac\u019b\u0168\u019b\u01a9\u01b0\u01a6\u01a0\u01ae\u01b4\u0170\u04e5\u0504\u04df\u04fa\u04d9\u04fe\u04dc\u04fb\u0511\u0514\u0501\u0516\u04f4\u050d\u018a", (byte) 88, 66) + methodName + MessageStringsH.decode("\u04f7", (byte) 88, 68) + methodType.toString(), exception);
        }
    }

    private static void initStrings() {
        try {
            // The key is derived from desKey with the same constant that a uses.
            long key = desKey ^ 0x4680076fbfa1bd01L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {(byte) (66 + 2), (byte) (59 + 10), (byte) (71 + 12), (byte) (43 + 4), (byte) (32 + 35), (byte) (9 + 57), (byte) (51 + 16), (byte) (35 + 12), (byte) (16 + 64), 75, (byte) (14 + 53), (byte) (41 + 42), (byte) (34 + 19), (byte) (52 + 28), (byte) (9 + 88), (byte) (57 + 43), (byte) (90 + 10), 105, (byte) (67 + 43), (byte) (97 + 6)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {68, (byte) (42 + 27), 83}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // count is 1, so the loop runs only once, for case 0, which fills all three encoded
            // slots.
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = Decoder.decode("\u0543\u0561\u054a\u053f\u053a\u0568\u0564\u056e\u0561\u056f\u0572\u0540\u0550\u0546\u0554\u0531\u0567\u053b\u054d\u057a\u0538\u057f\u0546\u0547", (byte) 106, 67);
                        encodedStrings[1] = Decoder.decodeAlternate("\u0537\u0527\u0560\u0545\u0568\u054b\u055d\u052b\u0534\u056b\u0528\u0549\u0550\u0548\u0568\u053b\u055d\u054f\u0535\u054b\u0577\u054f\u0542\u0539\u053e\u055d\u0586\u057d\u053e\u057e\u0576\u0563", (byte) 106, 68);
                        encodedStrings[2] = CipherStringsSix.decode("\u059e\u058a\u05a0\u057c\u055b\u0564\u0576\u058e\u055e\u05a0\u05a3\u059a\u0562\u0583\u05a3\u05ab\u059f\u05a2\u0570\u056d\u0584\u05a8\u057d\u05ac\u05a5\u0588\u05b5\u0579\u05ba\u05b4\u05ad\u0587\u05bd\u058f\u058a\u05bb\u057b\u058c\u05a1\u0596\u05af\u059b\u057b\u059d\u05b6\u059b\u05b8\u05cb\u0587\u059d\u05c8\u05c3\u058f\u05b3\u05a1\u05a7\u05d3\u0596\u05c7\u0598\u05d3\u05ac\u05b3\u05b5\u05ab\u05b2\u05d3\u05d2\u05cb\u05c0\u059f\u05be\u05a0\u05a6\u05d8\u05b8\u05dc\u05a4\u05c5\u05ea\u05d7\u05c8\u05ee\u05a8\u05db\u05e2\u05b9\u05ba", (byte) 106, 70);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorDecoder.decode("\u0576\u0594\u057d\u0572\u056d\u059b\u0597\u05a1\u0594\u05a2\u05a6\u0568\u0564\u0569\u0597\u0586\u05ad\u05a7\u0569\u0587\u057f\u057c\u0579\u057a", (byte) 106, 69);
                        encodedStrings[1] = StringDecoderN.decode("\u0197\u0187\u01c0\u01a5\u01c8\u01ab\u01bd\u018b\u0194\u01cb\u0188\u01a9\u01b0\u01a8\u01c8\u019b\u01bd\u01af\u0195\u01ab\u01d7\u01b5\u01d3\u019d\u0196\u01e6\u01e4\u01c7\u01dd\u01b2\u01d6\u01c8", (byte) 106, 65);
                        encodedStrings[2] = EncodedStrings04.decode("\u01cb\u01b7\u01cd\u01a9\u0188\u0191\u01a3\u01bb\u018b\u01cd\u01d0\u01c7\u018f\u01b0\u01d0\u01d8\u01cc\u01cf\u019d\u019a\u01b1\u01d5\u01aa\u01d9\u01d2\u01b5\u01e2\u01a6\u01e7\u01e1\u01da\u01b4\u01ea\u01bc\u01b7\u01e8\u01a8\u01b9\u01ce\u01c3\u01dc\u01c8\u01a8\u01ca\u01e3\u01c8\u01e5\u01f8\u01b4\u01ca\u01f5\u01f0\u01bc\u01e0\u01ce\u01d4\u0200\u01c3\u01f4\u01c5\u0200\u01d9\u01e0\u01e2\u01d8\u01df\u0200\u01ff\u01f8\u01ed\u01cc\u01eb\u01cd\u01d3\u0204\u01d0\u01ce\u01f8\u01e7\u0209\u0218\u01d9\u01f1\u01f0\u020b\u0219\u0200\u0215\u0221\u01db\u01f2\u01f1\u0220\u0225\u0225\u01ff", (byte) 106, 66);
                        break;
                    case 2:
                        encodedStrings[0] = DecoderTwo.decode("\u054c\u054c\u0527\u0563\u0559\u052f\u055f\u0529\u054e\u0564\u053e\u053b", (byte) 106, 68);
                        break;
                    case 4:
                        encodedStrings[0] = DecoderTen.decode("\u053b\u0542\u0548\u0529\u0529\u0540\u053f\u054e\u0575\u052b\u0531\u0530\u0566\u0567\u0546\u0544\u056a\u056e\u055b\u0574\u0555\u0570\u0550\u053c\u0540\u0570\u0544\u0577\u0557\u0575\u0583\u058a", (byte) 106, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Every failure leaves through rethrow unchanged. Raised from the static initializer,
            // it makes initialization of SecureUtils fail.
            throw rethrow(thrown);
        }
    }

    /**
     * Because of erasure the cast to T is never checked, so checked Throwables escape without
     * being declared. The RuntimeException return type lets callers write "throw rethrow(x)" so
     * the compiler treats that path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle bootstrapHandle$site() {
        // Slot 1 holds the handle to c, shared by all three stringSite methods.
        Linkage linked = Linkage.Sites.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(SecureUtils.class, "c", bootstrapType$site()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup errors are mapped to the matching LinkageError and stored, so
                // later calls fail the same way instead of retrying.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        // item() rethrows a stored error on every call rather than returning null.
        return (MethodHandle) linked.item();
    }

    private static MethodType bootstrapType$site() {
        // findStatic needs this exact shape, (Lookup, String, MethodType) returning Object, to
        // match c.
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static String stringSite0(int code, long key) {
        // Slot 0 belongs to this site. It is linked on first call, and later calls reuse the
        // stored CallSite.
        Linkage linked = Linkage.Sites.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives a lookup, a name and a type. Linkage.site checks the
                // built target against arguments[2], the (int, long) to String type.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle$site(), MethodHandles.lookup(), "\u3e80", decryptType$site()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the call shape to match the target exactly, so both the (String)
            // cast and the int and long argument types are required.
            return (String) ((CallSite) linked.item()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrown(thrown);
        }
    }

    private static MethodType decryptType$site() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String stringSite1(int code, long key) {
        // This is the same linking pattern as stringSite0, kept in slot 2.
        Linkage linked = Linkage.Sites.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle$site(), MethodHandles.lookup(), "\u3e80", decryptType$site()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.item()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrown(thrown);
        }
    }

    private static String stringSite2(int code, long key) {
        // This is the same linking pattern as stringSite0, kept in slot 3.
        Linkage linked = Linkage.Sites.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle$site(), MethodHandles.lookup(), "\u3e80", decryptType$site()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.item()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw Linkage.rethrown(thrown);
        }
    }

    private static final class Linkage {
        /**
         * Slots 0, 2 and 3 hold the call sites of the three stringSite methods, and slot 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> Sites = new AtomicReferenceArray<>(4);
        final Object item;
        final LinkageError error;

        Linkage(Object item, LinkageError error) {
            this.item = item;
            this.error = error;
        }

        static Linkage keep(int cell, Object item, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot. Reading the slot back returns
            // that winner, so every thread uses one shared link or one shared error.
            Sites.compareAndSet(cell, null, new Linkage(item, error));
            return Sites.get(cell);
        }

        Object item() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.item;
            }
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals arguments[2].
         * Errors pass through unchanged, and any other Throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters, the first a Lookup. Its result
                // is passed through an identity handle of the class in arguments[2], which checks
                // that the result fits that class.
                if (bootstrap.type().parameterCount() < 2
                    || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is reused as is. Otherwise the later instanceof checks override
            // the default IncompatibleClassChangeError with a more specific error type.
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

                // The cause is the original exception's own cause when it has one, and otherwise
                // the exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as SecureUtils.rethrow, used for failures coming out of
         * invokeExact.
         */
        static <T extends Throwable> RuntimeException rethrown(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class PluginInfo {

    /**
     * Holds one Base64 ciphertext per index; a() reads it only when decryptedCache has no entry at
     * that index.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedCache;
    /**
     * The seed and mask pairs feed toString: each fragment's key is its seed, XORed with its mask
     * for fragments 1 to 3. Changing any value changes the key a() derives, and that fragment no
     * longer decrypts to its stored text.
     */
    private static long cipherKey, maskOne = Long.reverse(-6341068275337658368L), maskTwo = Long.reverse(-6341068275337658368L), maskThree = Long.reverse(-6341068275337658368L), seedZero = Long.reverse(-1672653067420231240L), seedOne = Long.reverse(4668415207917427128L), seedTwo = Long.reverse(4668415207917427128L), seedThree = Long.reverse(4668415207917427128L), seedFour = Long.reverse(-1672653067420231240L);
    /**
     * These are table indexes. sizeOne rotates 4096 right by 140 mod 32 = 12 bits, giving 1; the
     * left half shifts out to 0. The sizes run 0 to 4, and cacheSize and encryptedCount both
     * reverse to 5.
     */
    private static int sizeZero = Integer.reverse(0), sizeOne = 4096 >>> 140 | 4096 << -140, sizeTwo = Integer.reverse(1073741824), sizeThree = (196608 >>> 144 | 196608 << ~144 + 1) & ~0, sizeFour = Integer.reverse(536870912), cacheSize = Integer.reverse(-1610612736), encryptedCount = Integer.reverse(-1610612736);

    static {
        // This block must stay after the field initializers: moved above them, both sizes read 0
        // and the first store into encryptedStrings goes out of bounds.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    private final String prefix;
    private final String suffix;
    private final List<String> tokens;
    @Nullable private final Path path;

    @Override
    public String toString() {
        // Five decrypted fragments are interleaved with the fields. A null path is concatenated as
        // "null".
        return linkedDecrypt0(sizeZero, seedZero)
                + getPrefix()
                + linkedDecrypt1(sizeOne, seedOne ^ maskOne)
                + getSuffix()
                + linkedDecrypt2(sizeTwo, seedTwo ^ maskTwo)
                + getTokens()
                + linkedDecrypt3(sizeThree, seedThree ^ maskThree)
                + getPath()
                + linkedDecrypt4(sizeFour, seedFour);
    }

    /**
     * Any failure, checked or not, escapes the static initializer, so PluginInfo cannot be
     * initialized and later uses fail.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKey = 2132682905742316290L;
            long mixedKey = cipherKey ^ 0x87bbefa211cc491aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {16 + 52, 47 + 22, 11 + 72, 16 + 31, 21 + 46, 30 + 36, 58 + 9, 24 + 23, 36 + 44, 47 + 28, 45 + 22, 83, 42 + 11, 65 + 15, 55 + 42, 74 + 26, 82 + 18, 30 + 75, 4 + 106, 57 + 46}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {67 + 1, 69, 15 + 68}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                // Takes the key's bytes from the most significant down: 0x0102030405060708 becomes
                // 01 02 … 08.
                keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(keySpec);
            // The IV is eight zero bytes. a() uses the same IV, so both places stay in step.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecryptor2.decode("\u054a\u054f\u055b\u0512\u053a\u0551\u0534\u0538\u053e\u053d\u0558\u0558\u0521\u0532\u055c\u053a\u052a\u0560\u052b\u0566\u0552\u0524\u054d\u054d\u0530\u0540\u0543\u056a\u0534\u055a\u056a\u0556\u0533\u0556\u055b\u0570\u0569\u053f\u057d\u057d\u055e\u0560\u0579\u054c", (byte) 40, 69);
                        encryptedStrings[1] = StringCipherAlpha.decode("\u0480\u0459\u0472\u0478\u0480\u0485\u047e\u048a\u049c\u04a1\u0481\u0491\u0482\u0486\u0493\u04aa\u0471\u048e\u0490\u0496\u048e\u0493\u0480\u0481", (byte) 40, 67);
                        encryptedStrings[2] = StringCipherEpsilon.decode("\u0495\u0473\u04a5\u0480\u04a1\u0462\u04a6\u0482\u047e\u04af\u0480\u0484\u0469\u04b3\u0493\u0470\u048c\u0494\u04b4\u049a\u048d\u0493\u0480\u0481", (byte) 40, 67);
                        encryptedStrings[3] = StringCipherEpsilon.decodeAlternate("\u0130\u0129\u0104\u011d\u0119\u0128\u0138\u012b\u014b\u011f\u0126\u0117", (byte) 40, 66);
                        encryptedStrings[4] = DecoderSix.decode("\u054c\u0535\u0551\u0558\u0559\u0520\u054f\u051e\u054f\u053c\u0547\u052c", (byte) 40, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecryptor1.decode("\u0493\u0498\u04a4\u045b\u0483\u049a\u047d\u0481\u0487\u0486\u04a1\u04a1\u046a\u047b\u04a5\u0483\u0473\u04a9\u0474\u04af\u049b\u046d\u0496\u0496\u0479\u0489\u048c\u04b3\u047d\u04a3\u04b3\u049f\u04c2\u04a3\u04a3\u04a9\u04b6\u04b9\u04c7\u04ad\u04be\u04ac\u04a3\u04ce\u04c5\u04ad\u04a3\u0492\u04bf\u04ca\u0490\u04a9\u04c5\u04a3\u04a0\u04a1", (byte) 40, 67);
                        encryptedStrings[1] = StringCipherEpsilon.decodeAlternate("\u0122\u00fb\u0114\u011a\u0122\u0127\u0120\u012c\u013e\u0143\u0122\u012f\u012d\u014f\u0123\u0142\u0136\u0114\u013b\u0128\u011b\u0125\u0122\u0123", (byte) 40, 66);
                        encryptedStrings[2] = StringDecoderTwo.decode("\u0137\u0115\u0147\u0122\u0143\u0104\u0148\u0124\u0120\u0151\u0125\u0134\u0131\u014f\u0135\u0145\u0130\u0114\u0156\u0148\u0151\u0125\u0122\u0123", (byte) 40, 65);
                        encryptedStrings[3] = StringDecoderFour.decode("\u0533\u053c\u052e\u051e\u053c\u0560\u055c\u054f\u051e\u051c\u0559\u0561\u053d\u0525\u054c\u052b\u0525\u0563\u055d\u0550\u0542\u054a\u0537\u0538", (byte) 40, 70);
                        encryptedStrings[4] = StringDecoderThree.decode("\u0110\u011c\u0103\u0128\u012c\u0147\u0138\u0122\u012e\u014f\u014c\u0117", (byte) 40, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecryptor3.decode("\u0530\u0527\u053d\u0531\u0518\u0550\u0522\u053c\u054d\u055f\u0558\u0540\u053e\u055d\u053a\u0535\u052a\u0548\u0539\u055c\u0566\u0570\u0537\u0538", (byte) 40, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderFive.decode("\u0458\u0480\u0473\u049b\u0476\u0495\u04a8\u046d\u049f\u04a0\u0480\u046a\u04a2\u049b\u0473\u048e\u04af\u0490\u048b\u04b5\u0490\u0491\u048f\u04bb\u0488\u049a\u04a8\u04b3\u048a\u04b1\u04a5\u0482", (byte) 40, 67);
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    // Bootstrap for the call sites used by toString; binds them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found method to the type requested for the call site. The name
            // argument is used only in the error message below.
            return new MutableCallSite(lookup.findStatic(PluginInfo.class, new String(new byte[] {97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(MessageDecoder1.decode("\u0410\u0432\u0434\u0414\u0438\u0457\u044f\u0465\u0451\u0420\u045e\u0454\u0462\u045c\u0425\u044a\u046c\u046b\u0463\u0469\u0463\u0438", (byte) 17, 68), PluginInfo.class.getClassLoader())).asType(type));

        } catch (Exception e) {
            throw new RuntimeException(Decoder5.decode("\u0104\u0111\u0110\u00d3\u0113\u010f\u010a\u0113\u011e\u010d\u00da\u010d\u011b\u0122\u0118\u0112\u0120\u0126\u00e2\u046d\u047c\u0477\u045f\u0472\u046e\u047a\u0480\u047a\u00f7", (byte) 17, 66) + name + Decoder1.decode("\u00db", (byte) 17, 66) + type.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method c
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Combined with the seed and mask XOR in toString, this yields the DES key material. The
        // key only matters on the first call for an index; later calls return the cached string
        // whatever key is passed.
        key ^= 0x15L ^ 0x87bbefa211cc491aL;
        // The cache is not synchronized. Two threads can both decrypt the same index; given the
        // same stored text and key they store equal strings.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{55 + 13, 23 + 46, 39 + 44, 43 + 4, 67, 65 + 1, 26 + 41, 30 + 17, 80, 21 + 54, 2 + 65, 36 + 47, 21 + 32, 21 + 59, 50 + 47, 25 + 75, 64 + 36, 37 + 68, 91 + 19, 69 + 34}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 12 + 57, 83}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(Decoder9.decode("\u0118\u0125\u0124\u00e7\u0127\u0123\u011e\u0127\u0132\u0121\u00ee\u0121\u012f\u0136\u012c\u0126\u0134\u013a\u00f6\u0481\u0490\u048b\u0473\u0486\u0482\u048e\u0494\u048e", (byte) 27, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);

            for(int i = 1; i < 8; ++i) {
                // Same big-endian byte order as in initEncryptedStrings; both must agree or
                // decryption no longer yields the stored text.
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            final String encoded = encryptedStrings[index];
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded)), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    /**
     * Always throws. T is inferred as an unchecked type, so checked exceptions pass without a
     * throws clause. The return type lets callers write "throw" so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T)(t);
    }

    /**
     * Cell 0 caches this site. The first link attempt decides for good: a later call reuses either
     * the site or the same LinkageError.
     */
    private static String linkedDecrypt0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // A failure cached by bootstrapHandle is rethrown by get() as a LinkageError,
                // caught below, and cached for this site too.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. site() has already checked that
            // the target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(PluginInfo.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedDecrypt1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedDecrypt2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedDecrypt3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String linkedDecrypt4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links call sites and the bootstrap handle, caching either the result or the linkage error
    private static final class Linkage {
        /**
         * Cell 1 holds the bootstrap handle; cells 0 and 2 to 5 hold the five call sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins. A losing thread gets the stored entry, so every caller sees
            // one site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the requested MethodType, because callers pass lookup, name,
                // type.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The first parameter must be a Lookup. arguments[2] must then be a Class, against
                // which the identity handle checks the result.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The default is used when no narrower error matches. The three exception types are
            // disjoint, so at most one override applies.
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
            // Keeps the deepest known cause so the original reflective failure stays visible.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}

package com.prisarel.antibot;

import com.prisarel.antibot.lib.json.JSONObject;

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

import lombok.Generated;
import lombok.Getter;

public class HashVerifier {

    private static int encodedCount;
    private static long cipherSeed;
    private static String[] decodedStrings;
    private static int decodedCount;
    private static int suffixSourceOffset;
    private static int prefixTargetOffset;
    private static long stringKey;
    private static int indexMask;
    private static int prefixSourceOffset;
    private static int bodyLeadChar;
    private static int indexBase = (0 >>> 196 | 0 << ~196 + 1) & ~0;
    private static int bodyOffset;
    private static int saltSourceOffset;
    private static int bodySourceOffset;
    private static String[] encodedStrings;

    @Getter private final String prefix, suffix;

    static {
        indexMask = -1 >>> 141 | -1 << ~141 + 1;
        stringKey = Long.reverse(-9032421647951406023L);
        bodyLeadChar = Integer.reverse(-570425344);
        bodyOffset = 320 >>> 162 | 320 << ~162 + 1;
        prefixSourceOffset = Integer.reverse(0);
        prefixTargetOffset = Integer.reverse(0);
        saltSourceOffset = Integer.reverse(0);
        bodySourceOffset = Integer.reverse(0);
        suffixSourceOffset = Integer.reverse(0);
        decodedCount = Integer.reverse(Integer.MIN_VALUE);
        encodedCount = Integer.reverse(Integer.MIN_VALUE);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    // Looked up by name from the call site bootstrap below.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mixedKey = key ^ 0x47L ^ 0x4502de91c5643127L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (40 + 28), (byte) (39 + 30),
                        (byte) (15 + 68), (byte) (12 + 35), (byte) (51 + 16), (byte) (28 + 38), (byte) (3 + 64),
                        (byte) (36 + 11), (byte) (58 + 22), (byte) (48 + 27), 67, (byte) (23 + 60), (byte) (38 + 15),
                        (byte) (64 + 16), (byte) (88 + 9), (byte) (58 + 42), (byte) (5 + 95), (byte) (33 + 72), 110,
                        (byte) (74 + 29)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (24 + 45), (byte) (10 + 73)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringUnscrambler.decode("\u013c\u0149\u0148\u010b\u014b\u0147\u0142\u014b\u0156\u0145\u0112\u0145\u0153\u015a\u0150\u014a\u0158\u015e\u011a\u0494\u048d\u04a4\u04af\u0484\u04ad\u04b4\u04b0\u04ad\u04a8\u04ba\u04b0\u04a9\u04b2\u048d",
                        (byte) 45, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (mixedKey >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (mixedKey << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Hashes prefix + salt + body + suffix and compares the result with the value stored in the response.
    public boolean verify(JSONObject response, String content, byte[] salt) {
        String expected = response.getString(decryptSite(indexBase & indexMask, stringKey));
        byte[] body = ((char) bodyLeadChar + content.substring(bodyOffset)).getBytes(StandardCharsets.UTF_8);
        byte[] bpref = this.prefix.getBytes(StandardCharsets.UTF_8);
        byte[] bsuff = this.suffix.getBytes(StandardCharsets.UTF_8);
        byte[] combined = new byte[bpref.length + salt.length + body.length + bsuff.length];
        System.arraycopy(bpref, prefixSourceOffset, combined, prefixTargetOffset, bpref.length);
        System.arraycopy(salt, saltSourceOffset, combined, bpref.length, salt.length);
        System.arraycopy(body, bodySourceOffset, combined, bpref.length + salt.length, body.length);
        System.arraycopy(bsuff, suffixSourceOffset, combined, bpref.length + salt.length + body.length, bsuff.length);
        return Hashing.DEFAULT.hash(combined).equals(expected);
    }

    @Generated
    public HashVerifier(String prefix, String suffix) {
        this.prefix = prefix;
        this.suffix = suffix;
    }

    private static void loadEncodedStrings() {
        try {
            cipherSeed = -7189026830854757114L;
            long key = cipherSeed ^ 0x4502de91c5643127L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (54 + 15), (byte) (7 + 76),
                    (byte) (36 + 11), (byte) (51 + 16), (byte) (31 + 35), 67, (byte) (45 + 2), (byte) (23 + 57),
                    (byte) (45 + 30), (byte) (55 + 12), (byte) (72 + 11), (byte) (13 + 40), (byte) (28 + 52),
                    (byte) (67 + 30), (byte) (25 + 75), (byte) (37 + 63), (byte) (11 + 94), (byte) (12 + 98),
                    (byte) (87 + 16)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (42 + 41)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDeobfuscator.decode("\u0481\u0479\u0464\u0467\u0490\u049f\u047e\u04ae\u0493\u0485\u0475\u0489\u0481\u0471\u048f\u04ac\u046e\u048e\u0494\u049b\u04a0\u0489\u0486\u0487",
                                (byte) 42, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringDescrambler.decode("\u0481\u0479\u0464\u0467\u0490\u049f\u047e\u04ae\u0493\u0485\u0475\u04b7\u046a\u04b7\u04b1\u0490\u0496\u048c\u0494\u049b\u0498\u04bf\u0486\u0487",
                                (byte) 42, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringCipherG.decode("\u055b\u051c\u0539\u0552\u054c\u0560\u055d\u0525\u0559\u0528\u0567\u0558\u0548\u054c\u0556\u052a\u0528\u0530\u055a\u056d\u056a\u054c\u0539\u053a",
                                (byte) 42, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringUnmasker.decode("\u052d\u054a\u055c\u0542\u0560\u0544\u0536\u0559\u0566\u055c\u0528\u055b\u0542\u054d\u0567\u0545\u0570\u053d\u0544\u052d\u0548\u0562\u0539\u053a",
                                (byte) 42, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the linked call site; looked up by name in bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(HashVerifier.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringRestorer.decode("\u0488\u04aa\u04ac\u048c\u04b0\u04cf\u04c7\u04dd\u04c9\u0498\u04d6\u04cc\u04da\u04d4\u049d\u04c2\u04e4\u04e3\u04db\u04e1\u04db\u04b0",
                    (byte) 57, 68), HashVerifier.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringCipherA.decode("\u04c3\u04d0\u04cf\u0492\u04d2\u04ce\u04c9\u04d2\u04dd\u04cc\u0499\u04cc\u04da\u04e1\u04d7\u04d1\u04df\u04e5\u04a1\u081b\u0814\u082b\u0836\u080b\u0834\u083b\u0837\u0834\u082f\u0841\u0837\u0830\u0839\u0814\u04bc",
                    (byte) 57, 68) + name + StringCipherC2.decode("\u049a", (byte) 57, 67)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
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
                        MethodHandles.lookup()
                        .findStatic(HashVerifier.class, "c", bootstrapType()),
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

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

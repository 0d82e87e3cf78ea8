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
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ExpiryConfig implements Cloneable {
    private static int labelIndex;
    private static String[] decrypted;
    String label;
    private static int decryptedCount = Integer.reverse(1073741824);
    private static String[] encrypted;
    private static int keyIndexValue;
    private static long cipherKey;
    TimeUnit unit;
    private static long labelSeedMask;
    private static int encryptedCount = 1048576 >>> 243 | 1048576 << -243;
    private static long labelSeedPart;
    String key;
    private static long keySeed;
    private static int keyIndexMask;
    int duration;
    private static int timeout;
    static ExpiryConfig DEFAULT;

    static {
        keyIndexValue = 0 >>> 76 | 0 << -76;
        keyIndexMask = (-1 >>> 47 | -1 << ~47 + 1) & ~0;
        keySeed = Long.reverse(-7041140387837176639L);
        labelIndex = Integer.reverse(Integer.MIN_VALUE);
        labelSeedPart = Long.reverse(6505687291293275329L);
        labelSeedMask = Long.reverse(-4323455642275676160L);
        timeout = 100663296 >>> 89 | 100663296 << -89;
        decrypted = new String[decryptedCount];
        encrypted = new String[encryptedCount];
        initStrings();
        DEFAULT = new ExpiryConfig(decryptAtFirstSite(keyIndexValue & keyIndexMask, keySeed),
                decryptAtSecondSite(labelIndex, labelSeedPart ^ labelSeedMask), TimeUnit.MILLISECONDS, timeout);
    }

    // Decrypts the encrypted string at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyValue = seed ^ 0x23L ^ 0xa173bdf519ee04aeL;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (63 + 5), (byte) (50 + 19), (byte) (12 + 71),
                        (byte) (30 + 17), (byte) (22 + 45), (byte) (20 + 46), (byte) (52 + 15), 47, (byte) (12 + 68),
                        (byte) (7 + 68), (byte) (14 + 53), (byte) (29 + 54), (byte) (48 + 5), (byte) (10 + 70), 97,
                        (byte) (40 + 60), (byte) (95 + 5), (byte) (42 + 63), (byte) (50 + 60), (byte) (54 + 49)},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (43 + 40)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextCodec.decode("\u044e\u045b\u045a\u041d\u045d\u0459\u0454\u045d\u0468\u0457\u0424\u0457\u0465\u046c\u0462\u045c\u046a\u0470\u042c\u07c2\u07b8\u07c0\u07c6\u07a8\u07b7\u07ad\u07c2\u07b8",
                        (byte) 18, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyValue >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (keyValue << pos * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    private static void initStrings() {
        try {
            cipherKey = -8995673559810764198L;
            long seed = cipherKey ^ 0xa173bdf519ee04aeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (30 + 38), (byte) (41 + 28),
                    (byte) (29 + 54), (byte) (33 + 14), (byte) (4 + 63), 66, (byte) (45 + 22), (byte) (22 + 25),
                    (byte) (15 + 65), (byte) (39 + 36), 67, (byte) (12 + 71), (byte) (42 + 11), (byte) (6 + 74),
                    (byte) (3 + 94), (byte) (74 + 26), (byte) (32 + 68), (byte) (27 + 78), (byte) (13 + 97),
                    (byte) (89 + 14)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (36 + 32), 69, 83},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int pos = 1; pos < 8; pos++) {
                keyBytes[pos] = (byte) (int) (seed << pos * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encrypted[0] = StringCodec.decode("\u0466\u0426\u046d\u044a\u044f\u0462\u0451\u042b\u0429\u0473\u0468\u046a\u046d\u0466\u0449\u0474\u0448\u0437\u047d\u0438\u046a\u0470\u0470\u0438\u046b\u047e\u0484\u043c\u043c\u0458\u0466\u0452\u045f\u0448\u0446\u047f\u047d\u0466\u0480\u048f\u0450\u046f\u0474\u0495\u0468\u048d\u0480\u047a\u046b\u049b\u0491\u0495\u046c\u045e\u046c\u0477\u04a2\u0476\u0477\u047b\u0496\u0480\u0473\u0468\u0499\u04ac\u046c\u047f\u04aa\u0481\u0480\u04a5\u046a\u04b4\u049e\u0479",
                                (byte) 20, 67);
                        encrypted[1] = SymbolCodec.decode("\u0537\u0519\u051a\u051f\u0509\u0522\u050e\u0541\u0539\u052f\u051e\u052c\u0533\u0548\u0526\u0541\u0525\u054c\u0539\u0530\u0525\u0526\u0523\u0524",
                                (byte) 20, 69);
                        break;
                    case 1:
                        encrypted[0] = StringCodec.decodeAlternate("\u0545\u0505\u054c\u0529\u052e\u0541\u0530\u050a\u0508\u0552\u0547\u0549\u054c\u0545\u0528\u0553\u0527\u0516\u055c\u0517\u0549\u054f\u054f\u0517\u054a\u055d\u0563\u051b\u051b\u0537\u0545\u0531\u053e\u0527\u0525\u055e\u055c\u0545\u055f\u056e\u052f\u054e\u0553\u0574\u0547\u056c\u055f\u0559\u054a\u057a\u0570\u0574\u054b\u053d\u054b\u0556\u0581\u0555\u0556\u055a\u0575\u055f\u0552\u0547\u0541\u0549\u055e\u0560\u0543\u058f\u055d\u056b\u058e\u0569\u056b\u0558",
                                (byte) 20, 70);
                        encrypted[1] = GlyphCodec.decode("\u010e\u00f0\u00f1\u00f6\u00e0\u00f9\u00e5\u0118\u0110\u0106\u00f2\u0124\u011a\u00df\u0125\u0106\u0108\u0129\u012d\u0104\u00f2\u0122\u010d\u0100\u0127\u0114\u00ec\u0129\u0127\u0139\u00f6\u011b",
                                (byte) 20, 65);
                        break;
                    case 2:
                        encrypted[0] = CharCodec.decode("\u00dd\u0110\u00f7\u00fc\u00e1\u0115\u0123\u00e2\u00e6\u0125\u00e1\u00f7\u0102\u0128\u012d\u012b\u00ef\u00e9\u011b\u012b\u0124\u0123\u00fa\u00fb",
                                (byte) 20, 66);
                        break;
                    case 4:
                        encrypted[0] = GlyphCodec.decode("\u00f4\u0113\u00da\u0111\u0115\u0116\u00f4\u0128\u00e7\u0102\u0116\u010c\u00e3\u011e\u0121\u010a\u0118\u00e8\u0108\u0107\u0128\u00fd\u00fa\u00fb",
                                (byte) 20, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Generated
    public ExpiryConfig(String key, String label, TimeUnit unit, int duration) {
        this.key = key;
        this.label = label;
        this.unit = unit;
        this.duration = duration;
    }

    @Generated
    public ExpiryConfig setKey(String key) {
        this.key = key;
        return this;
    }

    @Generated
    public ExpiryConfig setLabel(String label) {
        this.label = label;
        return this;
    }

    @Generated
    public ExpiryConfig setDuration(int duration) {
        this.duration = duration;
        return this;
    }

    @Generated
    public ExpiryConfig setUnit(TimeUnit unit) {
        this.unit = unit;
        return this;
    }

    public static ExpiryConfig copyDefault() {
        try {
            return (ExpiryConfig) DEFAULT.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException(e);
        }
    }

    // Bootstrap method, resolved by its name "c" in bootstrapHandle().
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ExpiryConfig.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LetterCodec.decode("\u012d\u014f\u0151\u0131\u0155\u0174\u016c\u0182\u016e\u013d\u017b\u0171\u017f\u0179\u0142\u0167\u0189\u0188\u0180\u0186\u0180\u0155",
                    (byte) 67, 66), ExpiryConfig.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LetterCodec.decodeAlternate("\u04e1\u04ee\u04ed\u04b0\u04f0\u04ec\u04e7\u04f0\u04fb\u04ea\u04b7\u04ea\u04f8\u04ff\u04f5\u04ef\u04fd\u0503\u04bf\u0855\u084b\u0853\u0859\u083b\u084a\u0840\u0855\u084b\u04d4",
                    (byte) 67, 67) + name + RuneCodec.decode("\u04b8", (byte) 67, 68)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptAtFirstSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ExpiryConfig.class, "c", bootstrapType()),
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

    private static String decryptAtSecondSite(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, or the error raised while linking them.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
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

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

import lombok.Generated;

public class ArchiveEntry {

    private final boolean enabled;
    private final int code;
    private final long value;
    private final Throwable decodedStrings;

    // Index and key pairs of the encrypted labels used by toString
    private static int labelIndex0 = Integer.reverse(0);
    private static long labelKey0 = Long.reverse(-9024179649839655989L);
    private static long labelMask0;
    private static int labelIndex1;
    private static long labelKey1;
    private static int labelIndex2;
    private static long labelKey2;
    private static long labelMask2;
    private static int labelIndex3;
    private static long labelKey3;
    private static long labelMask3;
    private static int labelIndex4;
    private static long labelKey4;
    private static long labelMask4;
    private static int decodedCacheSize;
    private static int encodedCacheSize;
    private static long cipherKey;
    private static String[] decodedCache;
    private static String[] encodedCache;

    static {
        labelMask0 = Long.reverse(-5188146770730811392L);
        labelIndex1 = 8 >>> 227 | 8 << -227;
        labelKey1 = Long.reverse(4234417653139084235L);
        labelIndex2 = Integer.reverse(1073741824);
        labelKey2 = Long.reverse(-9024179649839655989L);
        labelMask2 = Long.reverse(-5188146770730811392L);
        labelIndex3 = 3 >>> 32 | 3 << ~32 + 1;
        labelKey3 = Long.reverse(-9024179649839655989L);
        labelMask3 = Long.reverse(-5188146770730811392L);
        labelIndex4 = 524288 >>> 177 | 524288 << -177;
        labelKey4 = Long.reverse(-9024179649839655989L);
        labelMask4 = Long.reverse(-5188146770730811392L);
        decodedCacheSize = 10240 >>> 11 | 10240 << ~11 + 1;
        encodedCacheSize = Integer.reverse(-1610612736);
        decodedCache = new String[decodedCacheSize];
        encodedCache = new String[encodedCacheSize];
        loadEncodedStrings();
    }

    @Override
    @Generated
    public String toString() {
        return label0(labelIndex0, labelKey0 ^ labelMask0) + isEnabled() + label1(labelIndex1, labelKey1)
                + getCode() + label2(labelIndex2, labelKey2 ^ labelMask2) + getValue()
                + label3(labelIndex3, labelKey3 ^ labelMask3) + getDecodedStrings()
                + label4(labelIndex4, labelKey4 ^ labelMask4);
    }

    @Generated
    public ArchiveEntry(boolean enabled, int code, long value, Throwable decodedStrings) {
        this.enabled = enabled;
        this.code = code;
        this.value = value;
        this.decodedStrings = decodedStrings;
    }

    public ArchiveEntry(boolean enabled, int code, long value) {
        this(enabled, code, value, null);
    }

    @Generated
    public int getCode() {
        return code;
    }

    @Generated
    public boolean isEnabled() {
        return enabled;
    }

    @Generated
    public long getValue() {
        return value;
    }

    @Generated
    public Throwable getDecodedStrings() {
        return decodedStrings;
    }

    // Decrypts the string at the given index once and caches it; linked by name from c
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0x1dL ^ 0xa091b3e16387f415L;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (59 + 9), (byte) (22 + 47), (byte) (43 + 40),
                        (byte) (46 + 1), (byte) (51 + 16), (byte) (44 + 22), (byte) (30 + 37), (byte) (13 + 34),
                        (byte) (79 + 1), (byte) (17 + 58), (byte) (22 + 45), (byte) (29 + 54), (byte) (27 + 26), 80,
                        (byte) (43 + 54), (byte) (77 + 23), 100, (byte) (3 + 102), (byte) (50 + 60), (byte) (26 + 77)},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (55 + 14), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.decode("\u0116\u0123\u0122\u00e5\u0125\u0121\u011c\u0125\u0130\u011f\u00ec\u011f\u012d\u0134\u012a\u0124\u0132\u0138\u00f4\u048d\u0483\u0484\u048d\u0484\u0494\u0484\u0494",
                        (byte) 26, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0x0] = (byte) (derivedKey >>> 0x38);
            for (int i = 0x01; i < 0x08; i++) {
                keyBytes[i] = (byte) (derivedKey << (8 * i) >>> 0x38);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedCache[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    // Bootstrap method that links the label call sites to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ArchiveEntry.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageDecoder.unwrap("\u04ee\u0510\u0512\u04f2\u0516\u0535\u052d\u0543\u052f\u04fe\u053c\u0532\u0540\u053a\u0503\u0528\u054a\u0549\u0541\u0547\u0541\u0516",
                    (byte) 10, 70), ArchiveEntry.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextDecoder.unmask("\u00f6\u0103\u0102\u00c5\u0105\u0101\u00fc\u0105\u0110\u00ff\u00cc\u00ff\u010d\u0114\u010a\u0104\u0112\u0118\u00d4\u046d\u0463\u0464\u046d\u0464\u0474\u0464\u0474\u00e8",
                    (byte) 10, 66) + name + TextUnmasker.reveal("\u040d", (byte) 10, 68) + type.toString(),
                    e);
        }
    }

    // Fills the table of encrypted strings
    private static void loadEncodedStrings() {
        try {
            cipherKey = -3185734104939904191L;
            long key = cipherKey ^ 0xa091b3e16387f415L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (27 + 41), 69, (byte) (12 + 71), 47,
                    (byte) (40 + 27), (byte) (5 + 61), (byte) (49 + 18), (byte) (37 + 10), (byte) (5 + 75),
                    (byte) (40 + 35), (byte) (61 + 6), (byte) (49 + 34), (byte) (30 + 23), (byte) (75 + 5),
                    (byte) (24 + 73), (byte) (16 + 84), (byte) (87 + 13), (byte) (8 + 97), (byte) (85 + 25),
                    (byte) (101 + 2)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (30 + 39),
                    (byte) (46 + 37)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0x0] = (byte) (key >>> 0x38);
            for (int index = 0x01; index < 0x08; index++) {
                keyBytes[index] = (byte) (key << (8 * index) >>> 0x38);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int stageCount = 1;
            for (int stage = 0x00; stage < stageCount; stage++) {
                switch (stage) {
                    case 0x0:
                        encodedCache[0x0] = StringUnscrambler.restore("\u049f\u04a6\u049d\u04c5\u04c1\u04e7\u04ec\u04e3\u04e4\u04d9\u04c3\u04c5\u04cb\u04d1\u04dd\u04f5\u04c5\u04be\u04e3\u04b7\u04ee\u04f6\u04e6\u04b9\u04cf\u04e8\u04b8\u04ec\u04de\u04f2\u04b9\u04e0",
                                (byte) 61, 67);
                        encodedCache[0x01] = CharShifter.restore("\u04b3\u04b9\u04c7\u04df\u04dd\u04a6\u04db\u04b4\u04bc\u04b6\u04be\u04c1\u04c7\u04c4\u04e6\u04e1\u04af\u04c3\u04f1\u04ee\u04b0\u04d2\u04bf\u04c0",
                                (byte) 61, 67);
                        encodedCache[0x02] = StringRestorer.reveal("\u04b1\u04b8\u04a2\u04da\u04b9\u04d5\u04db\u04b4\u04db\u04e6\u04ed\u04dd\u04e9\u04c8\u04df\u04c8\u04e5\u04f6\u04d0\u04f2\u04fa\u04ac\u04b6\u04d7\u04c6\u04e6\u04ec\u04df\u04d0\u04d9\u04d3\u04bd",
                                (byte) 61, 68);
                        encodedCache[0x03] = MessageDecoder.unscramble("\u0553\u0569\u0551\u0530\u0552\u0529\u056a\u0543\u0530\u0555\u056f\u0537\u0570\u0535\u0580\u055a\u054f\u0579\u055e\u057e\u0583\u055f\u054c\u054d",
                                (byte) 61, 69);
                        encodedCache[0x04] = CharShifter.decode("\u012f\u012d\u0161\u0155\u0148\u0148\u0159\u017a\u013a\u0131\u017a\u0141",
                                (byte) 61, 65);
                        break;
                    case 0x1:
                        encodedCache[0x0] = StringRestorer.decode("\u012c\u0133\u012a\u0152\u014e\u0174\u0179\u0170\u0171\u0166\u0150\u0152\u0158\u015e\u016a\u0182\u0152\u014b\u0170\u0144\u017b\u0179\u0180\u0151\u0157\u0153\u013e\u015e\u0169\u0189\u014e\u0172\u017e\u0169\u0165\u014e\u0169\u0185\u016b\u018c\u0186\u0174\u017c\u0161",
                                (byte) 61, 65);
                        encodedCache[0x01] = TextDecoder.restore("\u04b3\u04b9\u04c7\u04df\u04dd\u04a6\u04db\u04b4\u04bc\u04b6\u04bc\u04af\u04d2\u04bf\u04f4\u04d4\u04c0\u04ee\u04b3\u04cc\u04c6\u04d1\u04c5\u04eb\u04ee\u04dc\u04db\u04cd\u04ed\u04ce\u04fc\u04e3",
                                (byte) 61, 67);
                        encodedCache[0x02] = GlyphDecoder.unmask("\u013e\u0145\u012f\u0167\u0146\u0162\u0168\u0141\u0168\u0173\u017a\u016a\u0176\u0155\u016c\u0155\u0172\u0183\u015d\u017f\u0187\u0188\u0170\u0173\u0175\u0158\u0157\u014c\u017c\u018f\u0179\u014f",
                                (byte) 61, 66);
                        encodedCache[0x03] = CodeUnscrambler.unmask("\u0153\u0169\u0151\u0130\u0152\u0129\u016a\u0143\u0130\u0155\u0171\u014e\u015e\u0171\u0157\u014a\u0158\u015c\u013b\u0141\u0155\u0145\u0184\u0156\u0156\u0145\u0154\u0147\u018b\u017f\u0189\u014e",
                                (byte) 61, 66);
                        encodedCache[0x04] = TextDecoder.unwrap("\u0565\u052e\u0540\u055e\u0562\u056b\u0575\u0568\u053a\u055a\u0548\u0541",
                                (byte) 61, 70);
                        break;
                    case 0x2:
                        encodedCache[0x0] = StringUnscrambler.unscramble("\u0547\u0554\u053d\u0574\u0532\u0568\u0534\u056d\u0559\u0535\u0532\u052f\u0537\u0578\u053c\u054f\u0572\u0577\u057e\u0560\u054f\u0565\u055c\u0571\u0568\u0553\u054b\u058d\u058a\u0561\u0548\u057c",
                                (byte) 61, 69);
                        break;
                    case 0x4:
                        encodedCache[0x0] = StringUnwrapper.decode("\u0152\u0131\u016d\u016c\u0153\u0166\u0170\u015a\u0176\u0138\u0175\u0179\u0169\u0147\u016b\u0149\u013a\u015d\u017f\u015f\u0180\u014f\u014c\u014d",
                                (byte) 61, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String label0(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0x00);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0x00, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", labelType()), null);
            } catch (LinkageError thrown) {
                linkage = CallSiteLinkage.keep(0x00, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String label1(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0x02);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0x02, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", labelType()), null);
            } catch (LinkageError thrown) {
                linkage = CallSiteLinkage.keep(0x02, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String label2(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0x03);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0x03, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", labelType()), null);
            } catch (LinkageError thrown) {
                linkage = CallSiteLinkage.keep(0x03, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String label3(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0x04);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0x04, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", labelType()), null);
            } catch (LinkageError thrown) {
                linkage = CallSiteLinkage.keep(0x04, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String label4(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0x05);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0x05, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", labelType()), null);
            } catch (LinkageError thrown) {
                linkage = CallSiteLinkage.keep(0x05, null, thrown);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {

        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(0x06);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle configurator, Object... args) {
            try {
                Object built = configurator.invokeWithArguments(args);
                if (!(built instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) built).getTarget().type().equals(args[0x02])) {
                    throw new WrongMethodTypeException();
                }
                return built;
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle configurator, Object... args) {
            try {
                if (configurator.type().parameterCount() < 0x2
                        || configurator.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[0x02]).invoke(configurator.invokeWithArguments(args));
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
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

        static <X extends Throwable> RuntimeException pass(Throwable thrown) throws X {
            throw (X) thrown;
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0x01);
        if (linkage == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodHandle configurator = lookup.findStatic(ArchiveEntry.class, "c", bootstrapType());
                linkage = CallSiteLinkage.keep(0x01, configurator, null);
            } catch (ReflectiveOperationException thrown) {
                linkage = CallSiteLinkage.keep(0x01, null, CallSiteLinkage.failure(thrown));
            } catch (LinkageError thrown) {
                linkage = CallSiteLinkage.keep(0x01, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodType labelType() {
        Class<?>[] args = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, args);
    }

}

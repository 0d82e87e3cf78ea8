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

public class EncryptedStrings implements ProtocolSupplier {

    private static String[] decodedStrings;

    private final String name;
    private static int intSeed = Integer.reverse(0);
    private static int keyD = Integer.reverse(-1);
    private static long keyE = Long.reverse(-5208896927886668555L);
    private static long longSeed = Long.reverse(-5208896927886668555L);
    private static int maskC = Integer.reverse(Integer.MIN_VALUE);
    private static int maskF = 16384 >>> 173 | 16384 << -173;
    private static int maskG = Integer.reverse(1073741824);
    private static long cipherKey;

    private static String[] encodedStrings;

    static {
        decodedStrings = new String[maskF];
        encodedStrings = new String[maskG];
        initStrings();
    }

    // Decrypts the string at the given index on first use and caches it.
    // Looked up by name from the call site bootstrap below.
    private static String a(int i, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = j ^ 0x3a ^ 0xeda5179f5a7e8a5aL;
        if (decodedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (15 + 53), (byte) (53 + 16),
                        (byte) (10 + 73), (byte) (35 + 12), (byte) (4 + 63), (byte) (47 + 19), (byte) (19 + 48),
                        (byte) (20 + 27), (byte) (2 + 78), (byte) (56 + 19), 67, (byte) (40 + 43), 53, (byte) (69 + 11),
                        (byte) (37 + 60), (byte) (6 + 94), (byte) (41 + 59), (byte) (86 + 19), (byte) (51 + 59),
                        (byte) (68 + 35)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderB3.D("\u04b1\u04be\u04bd\u0480\u04c0\u04bc\u04b7\u04c0\u04cb\u04ba\u0487\u04ba\u04c8\u04cf\u04c5\u04bf\u04cd\u04d3\u048f\u0819\u0825\u080c\u082c\u07f8\u0822\u0821\u0828\u081e\u0827\u0833\u0815", (byte) 51, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (key << (index * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return decodedStrings[i];
    }

    @Override
    public String getName() {
        return name;
    }

    @Generated
    EncryptedStrings(String name) {
        this.name = name;
    }

    @Override
    @Generated
    public String toString() {
        return callDecodeFirst(intSeed, longSeed) + name + callDecodeSecond(maskC & keyD, keyE);
    }


    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    // Bootstrap for the call sites used in toString(); looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String method, MethodType type) {
        try {
            return
                    new MutableCallSite(
                            lookup.findStatic(
                                    EncryptedStrings.class,
                                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(ExceptionMessageDecoder2.C("\u0443\u0465\u0467\u0447\u046b\u048a\u0482\u0498\u0484\u0453\u0491\u0487\u0495\u048f\u0458\u047d\u049f\u049e\u0496\u049c\u0496\u046b", (byte) 34, 67), EncryptedStrings.class.getClassLoader()))
                                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ArrayStringHelper.B("\u0126\u0133\u0132\u00f5\u0135\u0131\u012c\u0135\u0140\u012f\u00fc\u012f\u013d\u0144\u013a\u0134\u0142\u0148\u0104\u048e\u049a\u0481\u04a1\u046d\u0497\u0496\u049d\u0493\u049c\u04a8\u048a\u011c", (byte) 34, 66) + method + StringDecoderNine.E("\u0518", (byte) 34, 69) + type.toString(), e);
        }
    }

    private static String callDecodeSecond(int i, long j) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decodeType()), null);
            } catch (LinkageError e) {
                linkage = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage =
                        Linkage.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                EncryptedStrings.class, "c", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError e) {
                linkage = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static void initStrings() {
        try {
            cipherKey = -5822998522883838505L;
            long key = cipherKey ^ 0xeda5179f5a7e8a5aL;
            Cipher cipher =
                    Cipher.getInstance(
                            new String(
                                    new byte[] {(byte) (44 + 24), (byte) (12 + 57),
                                            (byte) (56 + 27), 47, (byte) (47 + 20), (byte) (3 + 63), (byte) (14 + 53), (byte) (42 + 5),
                                            (byte) (14 + 66), (byte) (13 + 62), 67, (byte) (17 + 66), (byte) (26 + 27), (byte) (17 + 63),
                                            (byte) (66 + 31), (byte) (47 + 53), (byte) (80 + 20), (byte) (80 + 25), (byte) (26 + 84),
                                            (byte) (52 + 51)},
                                    StandardCharsets.UTF_8));

            SecretKeyFactory keyFactory =
                    SecretKeyFactory.getInstance(
                            new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
        for (int index = 1; index < 8; index++) {
            keyBytes[index] = (byte) (key << index * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int count = 1;
        int step = 0;
        while (step < count) {
            switch (step) {
                case 0:
                    encodedStrings[0] = StringDecoder22.A("\u0149\u0164\u0165\u013a\u0166\u016b\u016d\u017f\u013c\u0141\u0179\u015e\u0163\u0163\u0152\u0144\u0187\u016c\u0157\u0147\u015c\u0189\u0183\u017b\u0144\u0167\u014c\u0188\u0166\u018e\u0169\u0186\u0182\u018d\u0159\u016c\u0198\u0179\u019c\u015a\u018d\u016f\u016c\u0169", (byte) 65, 65);
                    encodedStrings[1] = ChunkStringHelper.D("\u04de\u04bc\u04cf\u04cc\u04f2\u04b6\u04e6\u04c5\u04e3\u04cb\u04ed\u04c0", (byte) 65, 68);
                    break;
                case 1:
                    encodedStrings[0] = StringCrypt.D("\u04c0\u04db\u04dc\u04b1\u04dd\u04e2\u04e4\u04f6\u04b3\u04b8\u04f0\u04d5\u04da\u04da\u04c9\u04bb\u04fe\u04e3\u04ce\u04be\u04d3\u0500\u04fa\u04f2\u04bb\u04de\u04c3\u04ff\u04dd\u0505\u04e0\u04fd\u04de\u0510\u04cd\u0505\u04e8\u0504\u04ee\u04f3\u04d8\u04f4\u0510\u04e4\u0516\u04dc\u0511\u04f5\u050c\u050b\u04f1\u0505\u04db\u0514\u04eb\u04ec", (byte) 65, 68);
                    encodedStrings[1] = StringDecoderB3.C("\u04c6\u04b2\u04bb\u04ca\u04c9\u04f2\u04ed\u04d6\u04ed\u04ec\u04c7\u04c0", (byte) 65, 67);
                    break;
                case 2:
                    encodedStrings[0] = ExceptionMessageDecoder1.A("\u0165\u0178\u013c\u014c\u017c\u016d\u0161\u0151\u0160\u0155\u017e\u0163\u0152\u015e\u0173\u0185\u017a\u014a\u0179\u0183\u016b\u016c\u018a\u016d\u017d\u0149\u0162\u014e\u0183\u015f\u0166\u014b", (byte) 65, 65);
                    break;
                case 4:
                    encodedStrings[0] = DigestStringHelper.F("\u054c\u052f\u054b\u0545\u054d\u0567\u0545\u0559\u0537\u057e\u057e\u0537\u0554\u053d\u0557\u0537\u0538\u0585\u0561\u0541\u0588\u055b\u056b\u054a\u056e\u0583\u057d\u0580\u0569\u058b\u055d\u0553", (byte) 65, 70);
                    break;
            }
            step++;
        }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static MethodType decodeType() {
        Class<?>[] v = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, v);
    }

    private static MethodType bootstrapType() {
        Class<?>[] v = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, v);
    }

    private static String callDecodeFirst(int i, long j) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decodeType()), null);
            } catch (LinkageError t) {
                linkage = Linkage.keep(0, null, t);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, j);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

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
            if (this.error != null) {
                throw this.error;
            }

            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (
                        bootstrap.type().parameterCount() < 2
                                || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class
                ) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }

            err.initCause(e.getCause() == null ? e : e.getCause());
            return err;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

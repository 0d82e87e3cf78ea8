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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class EncryptedStringHolder {

    private final String prefix;
    private final String label;
    private final String version;
    private final CipherSettings settings;
    private final boolean enabled;

    private static int indexZero = 0 >>> 239 | 0 << ~239 + 1;
    private static long keyOne = Long.reverse(-845679023274756202L);
    private static long keyTwo = Long.reverse(3746994889972252672L);
    private static int indexOne = 1073741824 >>> 62 | 1073741824 << -62;
    private static long keyThree = Long.reverse(-845679023274756202L);
    private static long keyFour = Long.reverse(3746994889972252672L);
    private static int indexTwo = Integer.reverse(1073741824);
    private static long keyFive = Long.reverse(-845679023274756202L);
    private static long keySix = Long.reverse(3746994889972252672L);
    private static int maskFive = Integer.reverse(-1073741824);
    private static int maskSix = (-1 >>> 25 | -1 << ~25 + 1) & ~0;
    private static long keyNine = Long.reverse(-4592673913247008874L);
    private static int indexThree = (512 >>> 39 | 512 << ~39 + 1) & ~0;
    private static long keyTen = Long.reverse(-4592673913247008874L);
    private static int indexFour = (2560 >>> 41 | 2560 << -41) & ~0;
    private static long keySeven = Long.reverse(-845679023274756202L);
    private static long keyEight = Long.reverse(3746994889972252672L);
    private static int decodedCount = 49152 >>> 141 | 49152 << -141;
    private static int encodedCount = Integer.reverse(1610612736);
    private static String[] decodedStrings = new String[decodedCount];
    private static String[] encodedStrings = new String[encodedCount];
    private static long keySeed;

    static {
        EncryptedStringHolder.initEncodedStrings();
    }

    // Decrypts the encoded string at the given index once and caches the result.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 0x2cL ^ 0xffc9f3f34e463f3cL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (36 + 32), (byte) (40 + 29),
                        (byte) (29 + 54), 47, (byte) (44 + 23), (byte) (57 + 9), (byte) (14 + 53), (byte) (17 + 30),
                        (byte) (30 + 50), 75, (byte) (38 + 29), (byte) (52 + 31), (byte) (10 + 43), (byte) (51 + 29),
                        (byte) (59 + 38), (byte) (53 + 47), (byte) (47 + 53), (byte) (53 + 52), (byte) (84 + 26),
                        (byte) (58 + 45)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (66 + 17)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder15.C(
                        "\u0457\u0464\u0463\u0426\u0466\u0462\u045d\u0466\u0471\u0460\u042d\u0460\u046e\u0475" +
                                "\u046b\u0465\u0473\u0479\u0435\u07b0\u07c1\u07c1\u07c5\u07c9\u07bd" +
                                "\u07d5\u07d3\u07c7\u07a4\u07a5\u07d3\u07d0\u07d2\u07d9", (byte) 21, 67));
            }
            byte[] bytesKey = new byte[8];
            bytesKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                bytesKey[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(bytesKey);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap that binds each call site to the string decryptor a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EncryptedStringHolder.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderG.D("\u04bb\u04dd\u04df\u04bf\u04e3\u0502\u04fa\u0510\u04fc\u04cb\u0509\u04ff\u050d\u0507\u04d0\u04f5\u0517\u0516\u050e\u0514\u050e\u04e3", (byte) 74, 68), EncryptedStringHolder.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(ExceptionMessages.D("\u04f6\u0503\u0502\u04c5\u0505\u0501\u04fc\u0505\u0510\u04ff\u04cc\u04ff\u050d\u0514\u050a\u0504\u0512\u0518" +
                    "\u04d4\u084f\u0860\u0860\u0864\u0868\u085c\u0874\u0872\u0866\u0843\u0844\u0872" +
                    "\u086f\u0871\u0878\u04ef", (byte) 74, 68) + name + ExceptionMessages.A("\u014d", (byte) 74, 65) + type.toString(), ex);
        }
    }

    @Override
    @Generated
    public String toString() {
        return decryptSite0(indexZero, keyOne ^ keyTwo) + getPrefix()+ decryptSite1(indexOne, keyThree ^ keyFour) + getLabel()+ decryptSite2(indexTwo, keyFive ^ keySix) + getVersion()+ decryptSite3(maskFive & maskSix, keyNine) + getSettings()+ decryptSite4(indexThree, keyTen) + isEnabled()+ decryptSite5(indexFour, keySeven ^ keyEight);
    }

    // Fills the encoded string table; the loop only ever runs the first branch.
    private static void initEncodedStrings() {
        try {
            keySeed = 7633229686601007663L;
            final long key = keySeed ^ 0xffc9f3f34e463f3cL;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (40 + 29), (byte) (54 + 29),
                    (byte) (21 + 26), (byte) (27 + 40), (byte) (36 + 30), (byte) (56 + 11), (byte) (38 + 9), 80,
                    (byte) (70 + 5), (byte) (15 + 52), (byte) (59 + 24), (byte) (32 + 21), (byte) (43 + 37),
                    (byte) (45 + 52), (byte) (67 + 33), (byte) (10 + 90), (byte) (27 + 78), (byte) (49 + 61),
                    (byte) (59 + 44)}, StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (54 + 15), 83}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            int i = 1;
            for (; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            final DESKeySpec keySpec = new DESKeySpec(keyBytes);
            final SecretKey secretKey = secretKeyFactory.generateSecret(keySpec);
            final IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);

            for (int index = 0; index < 1; ++index) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = MessageStrings.F("\u057f\u058e\u0598\u056f\u0596\u0566\u059d\u0578\u057c\u0597\u05a8\u0586\u057c\u0588\u05a6\u058a\u05a2\u0581\u05b0\u0571\u058a\u05ae\u05b6\u0596\u05a8\u05bd\u0574\u059e\u05c0\u05b2\u0592\u05be", (byte) 111, 70);
                        encodedStrings[1] = DescriptorDecoder.E("\u0578\u055b\u05a2\u0572\u05a0\u055b\u055c\u056a\u056c\u05a9\u058e\u058f\u057d\u05a6\u059e\u056d\u05a9\u056e\u0580\u05b0\u05a9\u0581\u057e\u057f", (byte) 111, 69);
                        encodedStrings[2] = ExceptionMessages.E("\u0575\u0585\u057f\u05a5\u0591\u05a7\u0573\u057a\u0566\u05a5\u056e\u0569\u056e\u057a\u0592\u05a5\u05b0\u05b1\u0573\u0588\u058a\u0591\u057e\u057f", (byte) 111, 69);
                        encodedStrings[3] = StringDecoder17.B("\u01ad\u01a0\u01d2\u01b1\u01d0\u01cd\u01a9\u01be\u01ab\u01d7\u01da\u01a5", (byte) 111, 66);
                        encodedStrings[4] = DescriptorStrings.A("\u01b7\u01a9\u01d9\u01b5\u01d5\u01ab\u01c4\u01ae\u01b3\u01b9\u01d6\u01da\u019b\u01dc\u01cc\u01cd\u0198\u019d\u01e9\u01e2\u01e7\u01d9\u01b0\u01b1", (byte) 111, 65);
                        encodedStrings[5] = MessageDecoder.C("\u0555\u0576\u0545\u056e\u0572\u0577\u0539\u053a\u057f\u056c\u055d\u054a", (byte) 111, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder07.F("\u057f\u058e\u0598\u056f\u0596\u0566\u059d\u0578\u057c\u0597\u05a8\u0586\u057c\u0588\u05a6\u058a\u05a2\u0581\u05b0\u0571\u058a\u05b6\u0575\u05a4\u05b9\u0598\u05a8\u05c0\u0578\u0577\u057a\u05a3\u057c\u059a\u057c\u057f\u0581\u05a5\u0595\u0584\u05bf\u05c6\u05a2\u0593", (byte) 111, 70);
                        encodedStrings[1] = MethodDescriptorDecoder.D("\u054f\u0532\u0579\u0549\u0577\u0532\u0533\u0541\u0543\u0580\u056d\u057c\u057a\u0546\u0581\u0547\u0560\u0547\u056a\u056d\u054f\u0568\u0555\u0556", (byte) 111, 68);
                        encodedStrings[2] = StringDecoderA2.B("\u01a7\u01b7\u01b1\u01d7\u01c3\u01d9\u01a5\u01ac\u0198\u01d7\u019f\u019a\u01e2\u01b8\u01a2\u01df\u01ba\u01a7\u01b6\u01b9\u01cb\u01e1\u01e6\u01df\u01ee\u01c5\u01ba\u01c1\u01e5\u01e5\u01ee\u01e0", (byte) 111, 66);
                        encodedStrings[3] = MessageDecoder.F("\u055f\u0577\u05a5\u0571\u0593\u0598\u0568\u0597\u0574\u059f\u05ad\u0580\u0580\u05a9\u05a1\u0584\u0593\u05b3\u05ae\u0571\u0577\u05b7\u057e\u057f", (byte) 111, 70);
                        encodedStrings[4] = StringDecoderH.A("\u01b7\u01a9\u01d9\u01b5\u01d5\u01ab\u01c4\u01ae\u01b3\u01b9\u01d9\u019b\u01a1\u01cd\u01bc\u01be\u01be\u01d4\u01b1\u01d1\u01e7\u01c3\u01b0\u01b1", (byte) 111, 65);
                        encodedStrings[5] = StringDecoder15.C("\u0572\u0549\u0578\u057b\u055f\u0551\u053f\u057e\u057b\u053f\u0583\u054a", (byte) 111, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder17.B("\u01a6\u0189\u01a5\u01a7\u01d4\u01ab\u01cb\u01cf\u01ca\u01e0\u01ce\u01d4\u01ba\u01d7\u019f\u01e0\u01a1\u01d5\u01d6\u01e0\u01a6\u01b3\u01a3\u01c0\u01ea\u01e0\u01ce\u01bb\u01e0\u01c6\u01f4\u01f1", (byte) 111, 66);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder10.D("\u054a\u056a\u0551\u0552\u053b\u054c\u054d\u057c\u0580\u057e\u056d\u0579\u055c\u0585\u0584\u0587\u0555\u055f\u0585\u0581\u0585\u0558\u0555\u0556", (byte) 111, 68);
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
    public String getPrefix() {
        return this.prefix;
    }

    @Generated
    public CipherSettings getSettings() {
        return this.settings;
    }

    @Generated
    public String getVersion() {
        return this.version;
    }

    @Generated
    public boolean isEnabled() {
        return this.enabled;
    }

    @Generated
    public String getLabel() {
        return this.label;
    }

    @Generated
    public EncryptedStringHolder(String prefix, String label, String version, CipherSettings settings, boolean enabled) {
        this.prefix = prefix;
        this.label = label;
        this.version = version;
        this.settings = settings;
        this.enabled = enabled;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptSite0(int idx, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(EncryptedStringHolder.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", EncryptedStringHolder.decryptType()));
            } catch (LinkageError error) {
                linked = Linkage.keep(0, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup()
                        .findStatic(EncryptedStringHolder.class, "c", EncryptedStringHolder.bootstrapType()));
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int idx, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(EncryptedStringHolder.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", EncryptedStringHolder.decryptType()));
            } catch (LinkageError error) {
                linked = Linkage.keep(2, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite2(int idx, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(EncryptedStringHolder.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", EncryptedStringHolder.decryptType()));
            } catch (LinkageError error) {
                linked = Linkage.keep(3, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite3(int idx, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(EncryptedStringHolder.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", EncryptedStringHolder.decryptType()));
            } catch (LinkageError error) {
                linked = Linkage.keep(4, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite4(int idx, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(EncryptedStringHolder.bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", EncryptedStringHolder.decryptType()));
            } catch (LinkageError error) {
                linked = Linkage.keep(5, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptSite5(int idx, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(EncryptedStringHolder.bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", EncryptedStringHolder.decryptType()));
            } catch (LinkageError error) {
                linked = Linkage.keep(6, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(idx, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(7);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int idx, Object value) {
            Linkage.cells.compareAndSet(idx, (Linkage) null, new Linkage(value, (LinkageError) null));
            return Linkage.cells.get(idx);
        }

        static Linkage keep(int idx, LinkageError error) {
            Linkage.cells.compareAndSet(idx, (Linkage) null, new Linkage((Object) null, error));
            return Linkage.cells.get(idx);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object made = bsm.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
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
            }
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

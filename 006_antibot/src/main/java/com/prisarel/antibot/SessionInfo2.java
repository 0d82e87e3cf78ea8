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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;
import lombok.Getter;

@Getter
public class SessionInfo2 {

    private final String name;
    private final String address;
    private final List<String> entries;

    @Nullable @Getter
    private final Path path;

    @Generated
    public SessionInfo2(String name, String address, List<String> entries, @Nullable Path path) {
        this.name = name;
        this.address = address;
        this.entries = entries;
        this.path = path;
    }

    private static long maskN;
    private static long maskL;
    private static long maskO;
    private static long maskK;
    private static long maskG;
    private static long maskF;
    private static long maskI;
    private static long desKeySeed;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;

    private static int maskB;
    private static int sizeA;
    private static int sizeB;
    private static int flagE;
    private static int flagH;
    private static int shiftJ;
    private static long maskD;
    private static int shiftA = (0 >>> 230 | 0 << -230) & ~0;

    private static int shiftM;

    static {
        maskB = (-1 >>> 131 | -1 << -131) & ~0;
        maskD = Long.reverse(-6386454270928532277L);
        flagE = Integer.reverse(Integer.MIN_VALUE);
        maskF = Long.reverse(-333616371742585653L);
        maskG = Long.reverse(6629298651489370112L);
        flagH = Integer.reverse(1073741824);
        maskI = Long.reverse(-6386454270928532277L);
        shiftJ = 100663296 >>> 185 | 100663296 << -185;
        maskK = Long.reverse(-333616371742585653L);
        maskL = Long.reverse(6629298651489370112L);
        shiftM = Integer.reverse(536870912);
        maskN = Long.reverse(-333616371742585653L);
        maskO = Long.reverse(6629298651489370112L);
        sizeA = Integer.reverse(-1610612736);
        sizeB = 83886080 >>> 184 | 83886080 << -184;
        decryptedStrings = new String[sizeA];
        encryptedStrings = new String[sizeB];

        initEncryptedStrings();
    }

    // Fills the table of encrypted strings; only the first step of the loop runs.
    private static void initEncryptedStrings() {
        try {
            desKeySeed = -3228270632659354913L;
            long keyBits = desKeySeed ^ 0x8ad2f97d3082b985L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (55 + 13), (byte) (68 + 1), 83,
                    (byte) (46 + 1), (byte) (26 + 41), (byte) (3 + 63), (byte) (18 + 49), (byte) (6 + 41),
                    (byte) (10 + 70), 75, (byte) (9 + 58), (byte) (68 + 15), (byte) (39 + 14), (byte) (56 + 24),
                    (byte) (40 + 57), (byte) (84 + 16), (byte) (98 + 2), (byte) (71 + 34), (byte) (13 + 97),
                    (byte) (55 + 48)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (5 + 78)},
                    StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            bs[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoder.decode("\u0569\u054a\u058f\u0580\u0585\u0564\u0584\u0590\u054f\u0586\u0564\u057c\u0573\u0570\u055d\u056f\u058c\u056b\u056d\u0580\u0563\u05a3\u0565\u0595\u0583\u0586\u0568\u0581\u057d\u05ae\u05a3\u056c\u056c\u056f\u0582\u05a1\u0574\u056b\u0571\u0583\u05b7\u058f\u0582\u057f",
                                (byte) 118, 67);
                        encryptedStrings[1] = StringUnmasker.unmask("\u058c\u0566\u056b\u05a7\u05ab\u0584\u05ab\u05a5\u05a4\u05b3\u0595\u0595\u0596\u05aa\u05b3\u05a4\u058d\u0588\u0588\u05b9\u058e\u0598\u0585\u0586",
                                (byte) 118, 70);
                        encryptedStrings[2] = StringDescrambler.descramble("\u0547\u0569\u0564\u054a\u0575\u0589\u0553\u0562\u0557\u056f\u0599\u058d\u056a\u0559\u0574\u0568\u059c\u057c\u0576\u056e\u0597\u057d\u056a\u056b",
                                (byte) 118, 68);
                        encryptedStrings[3] = TextDecoder.decode("\u0597\u05aa\u05ac\u056d\u0577\u05aa\u057f\u057f\u05ad\u056e\u05a3\u057a",
                                (byte) 118, 69);
                        encryptedStrings[4] = TextUnmasker.unmask("\u01e2\u01b4\u01dd\u01b7\u01d7\u01e3\u01ea\u01a7\u01eb\u01b8\u01e8\u01b3",
                                (byte) 118, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = CharDecoder.decode("\u0569\u054a\u058f\u0580\u0585\u0564\u0584\u0590\u054f\u0586\u0564\u057c\u0573\u0570\u055d\u056f\u058c\u056b\u056d\u0580\u0563\u05a3\u0565\u0595\u0583\u0586\u0568\u0581\u057d\u05ae\u05a3\u056c\u05a2\u057d\u0568\u0590\u056b\u058e\u05b4\u056e\u0580\u05ab\u05a2\u05b3\u05a8\u0598\u057c\u058a\u058e\u05b7\u05b1\u057c\u0598\u059d\u058a\u058b",
                                (byte) 118, 67);
                        encryptedStrings[1] = CharUnmasker.unmask("\u01c5\u019f\u01a4\u01e0\u01e4\u01bd\u01e4\u01de\u01dd\u01ec\u01cf\u01ab\u01e9\u01ec\u01d2\u01c9\u01c0\u01f3\u01e0\u01c3\u01f4\u01c1\u01be\u01bf",
                                (byte) 118, 65);
                        encryptedStrings[2] = KeyedDecoder.decode("\u0562\u0584\u057f\u0565\u0590\u05a4\u056e\u057d\u0572\u058a\u05b5\u05a5\u0580\u0592\u05ad\u059b\u0576\u0587\u05af\u05a7\u05b6\u0598\u0585\u0586",
                                (byte) 118, 69);
                        encryptedStrings[3] = KeyedUnmasker.unmask("\u057e\u057a\u054c\u054d\u0554\u056d\u055f\u0552\u0595\u0568\u0555\u055b\u0594\u0579\u055a\u0592\u055d\u0577\u057b\u0561\u059f\u0593\u056a\u056b",
                                (byte) 118, 68);
                        encryptedStrings[4] = TextDecoder.unmask("\u057f\u054a\u055f\u058f\u058b\u0592\u0591\u0569\u0591\u056e\u0555\u055f",
                                (byte) 118, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = ShiftDecoder.decode("\u0548\u0592\u0552\u054f\u0553\u0576\u0554\u0563\u0573\u0566\u0555\u055f",
                                (byte) 118, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = ShiftUnmasker.unmask("\u01a1\u01a1\u01d0\u01dc\u01da\u01bc\u01db\u01de\u01ed\u01bf\u01dd\u01c1\u01ba\u01d2\u01df\u01bb\u01ab\u01ec\u01b1\u01d4\u01f8\u01e7\u01be\u01bf",
                                (byte) 118, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyBits = key ^ 0x3aL ^ 0x8ad2f97d3082b985L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (37 + 31), (byte) (32 + 37), (byte) (78 + 5),
                        47, (byte) (36 + 31), (byte) (52 + 14), (byte) (37 + 30), (byte) (34 + 13), (byte) (12 + 68),
                        75, (byte) (51 + 16), (byte) (8 + 75), (byte) (20 + 33), (byte) (53 + 27), (byte) (81 + 16),
                        (byte) (77 + 23), (byte) (3 + 97), (byte) (29 + 76), (byte) (22 + 88), (byte) (76 + 27)},
                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (48 + 21), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.decode("\u04c9\u04d6\u04d5\u0498\u04d8\u04d4\u04cf\u04d8\u04e3\u04d2\u049f\u04d2\u04e0\u04e7\u04dd\u04d7\u04e5\u04eb\u04a7\u0837\u083f\u0838\u083a\u082f\u083a\u0846\u0835",
                        (byte) 59, 67));
            }
            byte[] bs = new byte[8];
            bs[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(bs)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    @Generated
    public String toString() {
        return linkedString0(shiftA & maskB, maskD) + getName() + linkedString1(flagE, maskF ^ maskG) + getAddress()
                + linkedString2(flagH, maskI) + getEntries() + linkedString3(shiftJ, maskK ^ maskL) + getPath()
                + linkedString4(shiftM, maskN ^ maskO);
    }

    // Bootstrap method for the linked string call sites; looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(SessionInfo2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CharDecoder.unmask("\u054b\u056d\u056f\u054f\u0573\u0592\u058a\u05a0\u058c\u055b\u0599\u058f\u059d\u0597\u0560\u0585\u05a7\u05a6\u059e\u05a4\u059e\u0573",
                    (byte) 103, 70), SessionInfo2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decode("\u01b0\u01bd\u01bc\u017f\u01bf\u01bb\u01b6\u01bf\u01ca\u01b9\u0186\u01b9\u01c7\u01ce\u01c4\u01be\u01cc\u01d2\u018e\u051e\u0526\u051f\u0521\u0516\u0521\u052d\u051c\u01a2",
                    (byte) 103, 65) + s + TextUnmasker.decode("\u055d", (byte) 103, 70)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedString0(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(SessionInfo2.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkedString1(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString2(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString3(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String linkedString4(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, kept once per cell together with any linkage error.
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}

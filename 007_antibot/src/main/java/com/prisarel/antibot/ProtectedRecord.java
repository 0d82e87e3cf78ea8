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

@lombok.Getter
@lombok.AllArgsConstructor
public class ProtectedRecord {

    private static int seedA;
    private static long seedB;
    private static long seedC;
    private static int seedD;
    private static int seedE;
    private static long seedF;
    private static int seedG;
    private static long seedH;
    private static long seedI;
    private static int seedJ;
    private static long seedK;
    private static int seedL;
    private static int seedM;
    private static long seedN;
    private static int seedO;
    private static long seedP;
    private static long seedQ;
    private static long keyMaterial;
    private static int cacheLength;
    private static int encodedLength;
    private static String[] decodedCache;
    private static String[] encodedStrings;

    static {
        seedA = 0 >>> 132 | 0 << ~132 + 1;
        seedB = Long.reverse(1712646868976627863L);
        seedC = Long.reverse(-1873497444986126336L);
        seedD = Integer.reverse(Integer.MIN_VALUE);
        seedE = (-1 >>> 254 | -1 << -254) & ~0;
        seedF = Long.reverse(-1025541704464633705L);
        seedG = (16384 >>> 173 | 16384 << -173) & ~0;
        seedH = Long.reverse(1712646868976627863L);
        seedI = Long.reverse(-1873497444986126336L);
        seedJ = Integer.reverse(-1073741824);
        seedK = Long.reverse(-1025541704464633705L);
        seedL = Integer.reverse(536870912);
        seedM = -1 >>> 147 | -1 << -147;
        seedN = Long.reverse(-1025541704464633705L);
        seedO = Integer.reverse(-1610612736);
        seedP = Long.reverse(1712646868976627863L);
        seedQ = Long.reverse(-1873497444986126336L);
        cacheLength = Integer.reverse(1610612736);
        encodedLength = Integer.reverse(1610612736);
        decodedCache = new String[cacheLength];
        encodedStrings = new String[encodedLength];
        initEncodedStrings();
    }

    private final String prefix;
    private final String name;
    private final String suffix;
    private final RecordSettings settings;
    private final boolean enabled;

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long keyMaterial) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = keyMaterial ^ 0x67L ^ 0xad31a7c22a6fb80dL;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{
                        (byte)(39 + 29), (byte)(15 + 54), 83, (byte)(33 + 14), (byte)(24 + 43), (byte)(12 + 54),
                        (byte)(52 + 15), (byte)(19 + 28), (byte)(73 + 7), (byte)(7 + 68), (byte)(22 + 45),
                        83, (byte)(45 + 8), (byte)(48 + 32), (byte)(27 + 70), (byte)(64 + 36),
                        (byte)(34 + 66), (byte)(39 + 66), (byte)(7 + 103), (byte)(84 + 19)
                }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{
                        (byte)(38 + 30), 69, 83
                }, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecryptorD.unscramble("\u04a2\u04af\u04ae\u0471\u04b1\u04ad\u04a8\u04b1\u04bc\u04ab\u0478\u04ab\u04b9\u04c0\u04b6\u04b0\u04be\u04c4\u0480\u0809\u07fb\u080f\u080e\u081a\u081d\u081d\u0817\u081f\u080d\u07fc\u07f0\u0822\u0812\u081a", (byte)46, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static void initEncodedStrings() {
        try {
            keyMaterial = -1653224742878895128L;
            long key = keyMaterial ^ 0xad31a7c22a6fb80dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (63 + 5), (byte) (32 + 37), 83, (byte) (19 + 28), (byte) (35 + 32), (byte) (14 + 52), (byte) (44 + 23), (byte) (28 + 19), (byte) (8 + 72), (byte) (12 + 63), (byte) (49 + 18), (byte) (35 + 48), (byte) (25 + 28), (byte) (34 + 46), 97, (byte) (28 + 72), (byte) (21 + 79), (byte) (63 + 42), (byte) (41 + 69), (byte) (55 + 48)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (58 + 10), 69, 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoder17.decode("\u00f8\u00d5\u00de\u00df\u0127\u011f\u0111\u0129\u0106\u00f3\u00fb\u0109\u00eb\u012d\u0119\u00fb\u0102\u0106\u0125\u010c\u00f5\u00f6\u012e\u0135\u0127\u0125\u013c\u00fd\u0135\u010a\u0100\u012e", (byte) 21, 65);
                        encodedStrings[1] = EncodedStringTable10.unscramble("\u0456\u0426\u043a\u0449\u046c\u0467\u042f\u0430\u0469\u0448\u044e\u0474\u0468\u0449\u0468\u0474\u045e\u045a\u0448\u0480\u0459\u045a\u0447\u0448", (byte) 21, 67);
                        encodedStrings[2] = StringDecoder13.decode("\u00ee\u0124\u00f0\u0112\u0125\u0100\u00de\u00f3\u00fe\u00fc\u0115\u00ec\u00e9\u0126\u00ef\u010f\u011b\u011c\u0112\u012e\u0122\u00ff\u00fc\u00fd", (byte) 21, 65);
                        encodedStrings[3] = StringDecoderI.resolve("\u0540\u0505\u0542\u0543\u051f\u050e\u050a\u0530\u0528\u0550\u051c\u0519", (byte) 21, 70);
                        encodedStrings[4] = EncodedStringTable7.resolve("\u0546\u052c\u0522\u0504\u0548\u050b\u054c\u054c\u054e\u051b\u052b\u0546\u050c\u0528\u0548\u0549\u0531\u050d\u055b\u0546\u052f\u0537\u0524\u0525", (byte) 21, 70);
                        encodedStrings[5] = StringDecoderA.unscramble("\u0446\u0428\u0441\u0439\u0428\u0442\u042a\u042e\u0466\u0434\u0432\u043c", (byte) 21, 67);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedStringsE.unscramble("\u0443\u0420\u0429\u042a\u0472\u046a\u045c\u0474\u0451\u043e\u0446\u0454\u0436\u0478\u0464\u0446\u044d\u0451\u0470\u0457\u0440\u043b\u044d\u0440\u0455\u047a\u0439\u0465\u0444\u0469\u0441\u0443", (byte) 21, 67);
                        encodedStrings[1] = EncodedStringTable4.reveal("\u0456\u0426\u043a\u0449\u046c\u0467\u042f\u0430\u0469\u0448\u044c\u0446\u046d\u0431\u0443\u047b\u0447\u047e\u0471\u0475\u044e\u045a\u0447\u0448", (byte) 21, 68);
                        encodedStrings[2] = StringCipherI.resolve("\u0516\u054c\u0518\u053a\u054d\u0528\u0506\u051b\u0526\u0524\u0534\u050b\u054f\u051f\u0532\u052c\u0557\u0523\u0514\u0554\u0531\u0533\u051f\u0532\u052f\u055a\u055a\u0535\u051d\u0530\u0539\u0536", (byte) 21, 70);
                        encodedStrings[3] = StringCipherG.restore("\u0547\u0528\u0503\u0509\u051a\u050d\u0541\u054a\u053f\u0543\u054e\u0507\u0511\u052d\u0521\u0517\u0526\u0513\u054a\u051a\u0529\u054d\u0524\u0525", (byte) 21, 69);
                        encodedStrings[4] = StringDecoder13.unmask("\u011e\u0104\u00fa\u00dc\u0120\u00e3\u0124\u0124\u0126\u00f3\u0102\u0105\u010d\u010a\u011f\u00f9\u012b\u010c\u0108\u0112\u012d\u0135\u00fc\u00fd", (byte) 21, 66);
                        encodedStrings[5] = StringCipherG.decode("\u00fd\u00f2\u00da\u00ef\u00ff\u0119\u00ff\u00f3\u00ea\u00fb\u00e7\u00f1", (byte) 21, 65);
                        break;
                    case 2:
                        encodedStrings[0] = ConnectionTexts.decode("\u0102\u010e\u00e4\u0110\u0118\u0114\u0115\u00e7\u0127\u0123\u010c\u0116\u0105\u0100\u010e\u0112\u0103\u0132\u0111\u0126\u0126\u010f\u00fc\u00fd", (byte) 21, 65);
                        break;
                    case 4:
                        encodedStrings[0] = PoolTexts.unmask("\u00dd\u0122\u010f\u0113\u0122\u011d\u00f6\u00fe\u00e8\u00fc\u0104\u00f1", (byte) 21, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw com.prisarel.antibot.ProtectedRecord.rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    // Looked up by name; links a call site to the string decryption method.
    private static Object c(MethodHandles.Lookup callerLookup, String member, MethodType methodType) {
        try {
            return new MutableCallSite(callerLookup.findStatic(ProtectedRecord.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.resolve("\u04e5\u0507\u0509\u04e9\u050d\u052c\u0524\u053a\u0526\u04f5\u0533\u0529\u0537\u0531\u04fa\u051f\u0541\u0540\u0538\u053e\u0538\u050d", (byte)1, 70), ProtectedRecord.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(EncodedStringsE.unmask("\u00e4\u00f1\u00f0\u00b3\u00f3\u00ef\u00ea\u00f3\u00fe\u00ed\u00ba\u00ed\u00fb\u0102\u00f8\u00f2\u0100\u0106\u00c2\u044b\u043d\u0451\u0450\u045c\u045f\u045f\u0459\u0461\u044f\u043e\u0432\u0464\u0454\u045c\u00dd", (byte)1, 66) + member + EncodedStringsE.unmask("\u00bb", (byte)1, 66) + methodType.toString(), exception);
        }
    }

    @Override
    @Generated
    public String toString() {
        return ProtectedRecord.prefixSite(seedA, seedB ^ seedC) + this.getPrefix() + ProtectedRecord.nameSite(seedD & seedE, seedF) + this.getName() + ProtectedRecord.suffixSite(seedG, seedH ^ seedI) + this.getSuffix() + ProtectedRecord.settingsSite(seedJ, seedK) + this.getSettings() + ProtectedRecord.enabledSite(seedL & seedM, seedN) + this.isEnabled() + ProtectedRecord.tailSite(seedO, seedP ^ seedQ);
    }

    private static String prefixSite(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(ProtectedRecord.bootstrapHandle(), MethodHandles.lookup(), "\u3e80", ProtectedRecord.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ProtectedRecord.class, "c", ProtectedRecord.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String nameSite(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(ProtectedRecord.bootstrapHandle(), MethodHandles.lookup(), "\u3e83", ProtectedRecord.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String suffixSite(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(ProtectedRecord.bootstrapHandle(), MethodHandles.lookup(), "\u3e86", ProtectedRecord.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String settingsSite(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(ProtectedRecord.bootstrapHandle(), MethodHandles.lookup(), "\u3e89", ProtectedRecord.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String enabledSite(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(ProtectedRecord.bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", ProtectedRecord.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String tailSite(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(ProtectedRecord.bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", ProtectedRecord.decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);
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
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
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

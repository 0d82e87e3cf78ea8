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
import lombok.Getter;

@Getter
public class CipherStrings {

    private static long cipherKey;
    private static int cacheCount;
    private static int encryptedCount;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    private static long titlePrefixKey = Long.reverse(-5770410368766796699L);
    private static int titlePrefixIndex = Integer.reverse(0);
    private final String title;
    private static long summaryPrefixKey = Long.reverse(-5770410368766796699L);
    private static int summaryPrefixIndex = Integer.reverse(Integer.MIN_VALUE);
    private final String summary;
    private static long detailPrefixKey = Long.reverse(-5770410368766796699L);
    private static int detailPrefixIndex = Integer.reverse(1073741824);
    private final String detail;
    private static long modePrefixKey = Long.reverse(-5770410368766796699L);
    private static int modePrefixIndex = Integer.reverse(-1073741824);
    private static int modePrefixMask = -1 >>> 0 | -1 << ~0 + 1;
    private final CheckMode mode;
    private static long enabledPrefixKey = Long.reverse(-5770410368766796699L);
    private static int enabledPrefixIndex = Integer.reverse(536870912);
    private static int enabledPrefixMask = -1 >>> 176 | -1 << ~176 + 1;
    @Getter
    private final boolean enabled;
    private static long closingSuffixKey = Long.reverse(-5770410368766796699L);
    private static int closingSuffixIndex = (167772160 >>> 121 | 167772160 << ~121 + 1) & ~0;
    private static int closingSuffixMask = Integer.reverse(-1);

    static {
        cacheCount = 12 >>> 1 | 12 << -1;
        encryptedCount = 786432 >>> 241 | 786432 << ~241 + 1;
        decryptedCache = new String[cacheCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    // Bootstrap that links each call site to the decrypting method "a".
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(CipherStrings.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCodec.unscramble("\u0145\u0167\u0169\u0149\u016d\u018c\u0184\u019a\u0186\u0155\u0193\u0189\u0197\u0191\u015a\u017f\u01a1\u01a0\u0198\u019e\u0198\u016d", (byte) 79, 66), CipherStrings.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextCodec.decode("\u0180\u018d\u018c\u014f\u018f\u018b\u0186\u018f\u019a\u0189\u0156\u0189\u0197\u019e\u0194\u018e\u019c\u01a2\u015e\u04d0\u04f7\u04fa\u04db\u04d7\u04d5\u04f3\u04d2\u04d8\u0173", (byte) 79, 65) + name + StringCodec.decipher("\u0545", (byte) 79, 70) + type.toString(), e);
        }
    }

    // Decrypts the string stored at the given index once and caches it.
    private static String a(int key, long value) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long funcKey = value ^ 0x4aL ^ 0xb18d778c2dc71b2L;
        if (decryptedCache[key] == null) {
            Cipher cipher;
            SecretKeyFactory desKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (14 + 54), (byte) (11 + 58),
                        (byte) (61 + 22), (byte) (43 + 4), (byte) (56 + 11), 66, (byte) (11 + 56), (byte) (3 + 44),
                        (byte) (33 + 47), (byte) (44 + 31), (byte) (59 + 8), (byte) (72 + 11), (byte) (18 + 35),
                        (byte) (32 + 48), (byte) (8 + 89), (byte) (26 + 74), (byte) (22 + 78), (byte) (85 + 20),
                        (byte) (90 + 20), 103}, StandardCharsets.UTF_8));
                desKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (65 + 18)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringCodec.decode("\u0188\u0195\u0194\u0157\u0197\u0193\u018e\u0197\u01a2\u0191\u015e\u0191\u019f\u01a6\u019c\u0196\u01a4\u01aa\u0166\u04d8\u04ff\u0502\u04e3\u04df\u04dd\u04fb\u04da\u04e0", (byte) 83, 65));
            }
            byte[] cipherKey = new byte[8];
            cipherKey[0] = (byte) (funcKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                cipherKey[i] = (byte) (funcKey << i * 8 >>> 56);
            }
            cipher.init(2, desKeyFactory.generateSecret(new DESKeySpec(cipherKey)), new IvParameterSpec(new byte[8]));
            decryptedCache[key] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[key])), StandardCharsets.UTF_8);
        }
        return decryptedCache[key];
    }

    private static void initStrings() {
        try {
            cipherKey = -6469079406592206913L;
            long funcKey = cipherKey ^ 0xb18d778c2dc71b2L;
            Cipher cipher = Cipher.getInstance(new String(
                    new byte[]{
                            (byte) (52 + 16),
                            (byte) (58 + 11),
                            (byte) (19 + 64),
                            (byte) (21 + 26),
                            (byte) (21 + 46),
                            (byte) (26 + 40),
                            (byte) (17 + 50),
                            (byte) (14 + 33),
                            (byte) (18 + 62),
                            75,
                            67,
                            (byte) (43 + 40),
                            (byte) (13 + 40),
                            (byte) (41 + 39),
                            (byte) (74 + 23),
                            (byte) (13 + 87),
                            (byte) (59 + 41),
                            (byte) (4 + 101),
                            (byte) (2 + 108),
                            (byte) (70 + 33)
                    },
                    StandardCharsets.UTF_8));
            SecretKeyFactory desKeyFactory = SecretKeyFactory.getInstance(
                    new String(new byte[]{(byte) (55 + 13), 69, 83}, StandardCharsets.UTF_8));
            byte[] cipherKey = new byte[8];
            cipherKey[0] = (byte) (funcKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                cipherKey[i] = (byte) (funcKey << i * 8 >>> 56);
            }
            cipher.init(2, desKeyFactory.generateSecret(new DESKeySpec(cipherKey)), new IvParameterSpec(new byte[8]));
            int iteration = 1;
            for (int index = 0; index < iteration; ++index) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = CharCodec.unscramble("\u01a1\u01da\u01b4\u01c9\u01c0\u01ca\u01c5\u01ca\u01c2\u01ed\u01ce\u01dd\u01d2\u01cc\u01ef\u01e9\u01ba\u01c6\u01d2\u01f5\u01dc\u01f5\u01e9\u01de\u01f1\u01c0\u01cc\u01dc\u01ff\u01df\u01fe\u01f1", (byte) 121, 66);
                        encryptedStrings[1] = TextCodec.unscramble("\u01eb\u01a5\u01b7\u01b5\u01ca\u01df\u01e9\u01aa\u01ef\u01b1\u01dc\u01ac\u01d7\u01af\u01e0\u01c7\u01b4\u01f8\u01ee\u01fb\u01d5\u01c7\u01c4\u01c5", (byte) 121, 66);
                        encryptedStrings[2] = SymbolCodec.restore("\u05a8\u0590\u059a\u05a8\u059f\u05ae\u056f\u05a6\u0586\u05ac\u056f\u05b2\u058b\u0588\u057c\u058f\u05ab\u0599\u05b9\u05a0\u05bb\u05b1\u0588\u0589", (byte) 121, 69);
                        encryptedStrings[3] = GlyphCodec.decode("\u01d6\u01c7\u01be\u01c1\u01e0\u01e6\u01cb\u01ab\u01c4\u01ae\u01bc\u01b9", (byte) 121, 65);
                        encryptedStrings[4] = StringCodec.decipher("\u057a\u0588\u058e\u05b0\u05af\u0585\u05a2\u059e\u05ae\u05a4\u05ae\u0570\u058e\u05af\u0595\u05ae\u05b1\u05b9\u059d\u058a\u059c\u05b1\u0588\u0589", (byte) 121, 70);
                        encryptedStrings[5] = LiteralCodec.reveal("\u0572\u058f\u058e\u0552\u0559\u057d\u056d\u057d\u0592\u057a\u055a\u0568", (byte) 121, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCodec.decipher("\u0565\u059e\u0578\u058d\u0584\u058e\u0589\u058e\u0586\u05b1\u0592\u05a1\u0596\u0590\u05b3\u05ad\u057e\u058a\u0596\u05b9\u05a0\u05b5\u05b5\u0592\u05af\u059e\u05a0\u0586\u059d\u0599\u0588\u05bf\u05bc\u05ac\u059d\u05a8\u05aa\u05be\u05ca\u0587\u058f\u05cf\u0597\u059d", (byte) 121, 70);
                        encryptedStrings[1] = PhraseCodec.restore("\u05af\u0569\u057b\u0579\u058e\u05a3\u05ad\u056e\u05b3\u0575\u0599\u05a5\u05a5\u058b\u0573\u059d\u05a6\u05b8\u05b8\u059e\u0590\u05c1\u0588\u0589", (byte) 121, 69);
                        encryptedStrings[2] = WordCodec.decode("\u01e4\u01cc\u01d6\u01e4\u01db\u01ea\u01ab\u01e2\u01c2\u01e8\u01ab\u01af\u01ae\u01f2\u01cf\u01fa\u01d8\u01d4\u01c4\u01f3\u01f3\u01c7\u01fe\u01d3\u01fe\u01c1\u01ec\u01cf\u01bc\u01d5\u01e2\u01c6", (byte) 121, 65);
                        encryptedStrings[3] = TokenCodec.reveal("\u056d\u0575\u0597\u059b\u0558\u0590\u0567\u0578\u0592\u0583\u057e\u0579\u0599\u057d\u0594\u0564\u05a8\u057b\u0581\u05ab\u0563\u059c\u0573\u0574", (byte) 121, 68);
                        encryptedStrings[4] = CharCodec.reveal("\u0565\u0573\u0579\u059b\u059a\u0570\u058d\u0589\u0599\u058f\u059b\u055a\u057e\u055f\u0586\u0587\u0581\u05a2\u0587\u0567\u0589\u0586\u0573\u0574", (byte) 121, 68);
                        encryptedStrings[5] = LabelCodec.unscramble("\u01a2\u01a1\u01e3\u01bc\u01bd\u01ad\u01bb\u01e8\u01a4\u01bc\u01c0\u01b9", (byte) 121, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = SymbolCodec.decode("\u01c1\u01cb\u01c2\u019f\u01b7\u01cf\u01cf\u01cf\u01f0\u01c4\u01be\u01e9\u01de\u01ee\u01e7\u01b6\u01f9\u01e7\u01fc\u01db\u01d6\u01be\u01da\u01fc\u01e2\u01df\u01ff\u01d0\u01d1\u0200\u01df\u01f2", (byte) 121, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageCodec.unmask("\u054b\u058a\u0579\u056e\u0557\u059c\u056e\u057f\u0598\u059b\u056b\u055c\u0572\u05a0\u0567\u0573\u05a8\u056a\u059e\u058a\u0568\u059c\u0573\u0574", (byte) 121, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    @Override
    @Generated
    public String toString() {
        return titlePrefix(titlePrefixIndex, titlePrefixKey) + getTitle()
                + summaryPrefix(summaryPrefixIndex, summaryPrefixKey) + getSummary()
                + detailPrefix(detailPrefixIndex, detailPrefixKey) + getDetail()
                + modePrefix(modePrefixIndex & modePrefixMask, modePrefixKey) + getMode()
                + enabledPrefix(enabledPrefixIndex & enabledPrefixMask, enabledPrefixKey) + isEnabled()
                + closingSuffix(closingSuffixIndex & closingSuffixMask, closingSuffixKey);
    }

    private static String titlePrefix(int obs, long data) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(obs, data);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    private static String summaryPrefix(int obs, long data) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(obs, data);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    private static String detailPrefix(int obs, long data) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(obs, data);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(CipherStrings.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(exception));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] argumentTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, argumentTypes);
    }

    private static MethodType siteType() {
        Class<?>[] argumentTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, argumentTypes);
    }

    private static String modePrefix(int obs, long data) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(obs, data);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    private static String enabledPrefix(int obs, long data) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(obs, data);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    private static String closingSuffix(int obs, long data) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(obs, data);
        } catch (Throwable e) {
            throw CallSiteCache.pass(e);
        }
    }

    @Generated
    public CipherStrings(String title, String summary, String detail, CheckMode mode, boolean enabled) {
        this.title = title;
        this.summary = summary;
        this.detail = detail;
        this.mode = mode;
        this.enabled = enabled;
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
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object callSite = bootstrap.invokeWithArguments(arguments);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

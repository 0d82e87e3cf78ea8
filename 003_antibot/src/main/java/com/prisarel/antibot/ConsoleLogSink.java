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

public class ConsoleLogSink implements BotLogSink {
    private static int encryptedSize;

    private static long keySeed;

    private static long nameKey;

    private static int nameIndex = Integer.reverse(0);

    private static long nameKeyMask;

    public static final ConsoleLogSink instance;

    private static int activeFlag;

    private static String[] encrypted;

    private static int cacheSize;

    private static String[] decrypted;

    private static int colorFlag;

    static {
        nameKey = Long.reverse(497727955774636620L);
        nameKeyMask = Long.reverse(-2305843009213693952L);
        activeFlag = Integer.reverse(Integer.MIN_VALUE);
        colorFlag = Integer.reverse(Integer.MIN_VALUE);
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        encryptedSize = (32 >>> 5 | 32 << -5) & ~0;

        decrypted = new String[cacheSize];
        encrypted = new String[encryptedSize];

        initCachedString();

        instance = new ConsoleLogSink();
    }

    @Override
    public <T> T fetchValue() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String decodeSecret() {
        return invokeSite(nameIndex, nameKey ^ nameKeyMask);
    }

    // Decrypts the encrypted string at the given index once and caches the result.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 7L ^ 0x45915c9e40bf8652L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (26 + 42), (byte) (30 + 39),
                        (byte) (32 + 51), 47, (byte) (28 + 39), (byte) (13 + 53), (byte) (58 + 9), (byte) (8 + 39),
                        (byte) (46 + 34), (byte) (44 + 31), (byte) (65 + 2), (byte) (25 + 58), 53, (byte) (39 + 41),
                        (byte) (33 + 64), (byte) (62 + 38), (byte) (19 + 81), (byte) (88 + 17), (byte) (68 + 42),
                        (byte) (71 + 32)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (47 + 22), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(LiteralDecoder.decode("\u04e7\u04f4\u04f3\u04b6\u04f6\u04f2\u04ed\u04f6\u0501\u04f0\u04bd\u04f0\u04fe\u0505\u04fb\u04f5\u0503\u0509\u04c5\u084f\u085b\u0852\u0862\u0854\u0830\u0854\u0854\u0866\u0851\u0857\u085c",
                        (byte) 69, 67));
            }
            byte k[] = new byte[8];
            k[0] = (byte) (key >>> 56);
            for (int i = 1; i < k.length; i++) {
                k[i] = (byte) (key << (i << 3) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    // Bootstrap that links a call site to the static decryption method above.
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType mt) {
        try {
            return new MutableCallSite(lookup.findStatic(ConsoleLogSink.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("\u00db\u00fd\u00ff\u00df\u0103\u0122\u011a\u0130\u011c\u00eb\u0129\u011f\u012d\u0127\u00f0\u0115\u0137\u0136\u012e\u0134\u012e\u0103",
                    (byte) 26, 66), ConsoleLogSink.class.getClassLoader()))
                    .asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decode("\u0116\u0123\u0122\u00e5\u0125\u0121\u011c\u0125\u0130\u011f\u00ec\u011f\u012d\u0134\u012a\u0124\u0132\u0138\u00f4\u047e\u048a\u0481\u0491\u0483\u045f\u0483\u0483\u0495\u0480\u0486\u048b\u010c",
                    (byte) 26, 65) + s + SymbolDecoder.decode("\u00ed", (byte) 26, 65) + mt.toString(), e);
        }
    }

    @Override
    public void printLine(String text) {
        System.out.println(TextDecoder.replaceFormatCodes(text, colorFlag != 0));
    }

    @Override
    public void sendUnsupported(String text) {
        throw new UnsupportedOperationException();
    }

    @Generated
    private ConsoleLogSink() {
    }

    @Override
    public boolean isActive(String feature) {
        return activeFlag != 0;
    }

    private static void initCachedString() {
        try {
            keySeed = 3621278319843088224L;
            long key = keySeed ^ 0x45915c9e40bf8652L;

            // Getting the cipher object
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (10 + 58), 69, (byte) (52 + 31),
                    (byte) (38 + 9), (byte) (60 + 7), (byte) (18 + 48), (byte) (29 + 38), (byte) (29 + 18),
                    (byte) (7 + 73), (byte) (6 + 69), (byte) (4 + 63), (byte) (18 + 65), (byte) (49 + 4),
                    (byte) (77 + 3), (byte) (47 + 50), 100, (byte) (80 + 20), (byte) (23 + 82), (byte) (33 + 77),
                    (byte) (51 + 52)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (66 + 2), 69, 83},
                    StandardCharsets.UTF_8));
            byte k[] = new byte[8];
            k[0] = (byte) (key >>> 56);
            for (int i = 1; i < k.length; i++) {
                k[i] = (byte) (key << (i << 3) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));

            for (int i = 0, sz = 1; i < sz; i++) {
                    switch (i) {
                        case 0:
                            encrypted[0] =
                                        PayloadDecoder.decode("\u055c\u054a\u0547\u0544\u052e\u0543\u0547\u0558\u0569\u0578\u055b\u0540",
                                                (byte) 60, 70);
                            break;
                        case 1:
                            encrypted[0] =
                                        LiteralDecoder.unscramble("\u0161\u0171\u0146\u0130\u0174\u0160\u0176\u016c\u0149\u012b\u0165\u0171\u0173\u0149\u014c\u017c\u0177\u016e\u016f\u0164\u0141\u0183\u014a\u014b",
                                                (byte) 60, 65);
                            break;
                        case 2:
                            encrypted[0] =
                                        BlockDecoder.decode("\u04d3\u04df\u04c5\u04d3\u04be\u04b5\u04b4\u04c5\u04b6\u04b5\u04e7\u04c3\u04da\u04c3\u04cc\u04e4\u04c3\u04e1\u04de\u04d0\u04f1\u04b0\u04b8\u04e5\u04ca\u04cd\u04d3\u04f5\u04f1\u04f0\u04cf\u04bd",
                                                (byte) 60, 68);
                            break;
                        case 4:
                            encrypted[0] =
                                        ChunkDecoder.decode("\u04b3\u04d8\u04a3\u04a3\u049d\u04dc\u04d5\u04be\u04e5\u04ec\u04d6\u04b1",
                                                (byte) 60, 67);
                            break;
                        default:
                            break;
                    }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }


    private static String invokeSite(int arg1, long arg2) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", siteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(arg1, arg2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConsoleLogSink.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] p = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    private static MethodType siteType() {
        Class<?>[] p = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, p);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                Object c = mh.invokeWithArguments(args);
                if (!(c instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) c).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return c;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0)!= MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException t1) {
            if (t1.getCause() instanceof LinkageError) {
                return (LinkageError) t1.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(t1.getMessage());
            if (t1 instanceof IllegalAccessException) {
                error = new IllegalAccessError(t1.getMessage());
            }
            if (t1 instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(t1.getMessage());
            }
            if (t1 instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(t1.getMessage());
            }
            error.initCause(t1.getCause() == null ? t1 : t1.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

}

package com.prisarel.antibot;

import com.prisarel.antibot.loader.MemClassLoader;

import java.io.InputStream;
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
import lombok.SneakyThrows;

public class ResourceLocator {
    // Key passed to every string call site.
    private static final long STRING_KEY = Long.reverse(-2894775501203464785L);

    private static long seed;
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    private final String prefix;
    private final String valueA;
    private final String valueB;
    private final String valueC;
    private final String valueD;
    private final String valueE;
    private final String valueF;
    private boolean loaded;
    private String resolvedName;

    @Generated
    public ResourceLocator(String prefix,
            String valueA,
            String valueB,
            String valueC,
            String valueD,
            String valueE,
            String valueF) {
        this.prefix = prefix;
        this.valueA = valueA;
        this.valueB = valueB;
        this.valueC = valueC;
        this.valueD = valueD;
        this.valueE = valueE;
        this.valueF = valueF;
    }

    static {
        decodedStrings = new String[19];
        encodedStrings = new String[19];
        loadStrings();
    }

    @SneakyThrows
    private static void loadStrings() {
        seed = -740347035801236510L;
        long key = seed ^ 0x6f2aad09ed21a2f4L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (key << i * 8 >>> 56);
        }
        cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int passes = 1;
        for (int pass = 0; pass < passes; pass++) {
            switch (pass) {
                case 0:
                    encodedStrings[0] = AlphaStrings.unmask("", (byte) 1, 65);
                    encodedStrings[1] = BetaStrings.unwrap("", (byte) 1, 67);
                    encodedStrings[2] = GammaStrings.unwrap("", (byte) 1, 67);
                    encodedStrings[3] = DeltaStrings.unveil("", (byte) 1, 70);
                    encodedStrings[4] = EpsilonStrings.unseal("", (byte) 1, 66);
                    encodedStrings[5] = ZetaStrings.unmask("", (byte) 1, 65);
                    encodedStrings[6] = EtaStrings.unpack("", (byte) 1, 68);
                    encodedStrings[7] = ThetaStrings.unmask("", (byte) 1, 65);
                    encodedStrings[8] = IotaStrings.unscramble("", (byte) 1, 69);
                    encodedStrings[9] = AlphaStrings.unmask("", (byte) 1, 65);
                    encodedStrings[10] = EpsilonStrings.unseal("", (byte) 1, 66);
                    encodedStrings[11] = EpsilonStrings.unmask("", (byte) 1, 65);
                    encodedStrings[12] = KappaStrings.unscramble("", (byte) 1, 69);
                    encodedStrings[13] = LambdaStrings.unveil("", (byte) 1, 70);
                    encodedStrings[14] = IotaStrings.unseal("", (byte) 1, 66);
                    encodedStrings[15] = MuStrings.unwrap("", (byte) 1, 67);
                    encodedStrings[16] = NuStrings.unwrap("", (byte) 1, 67);
                    encodedStrings[17] = XiStrings.unpack("", (byte) 1, 68);
                    encodedStrings[18] = OmicronStrings.unmask("", (byte) 1, 65);
                    break;
                case 1:
                    encodedStrings[0] = XiStrings.unscramble("", (byte) 1, 69);
                    encodedStrings[1] = GammaStrings.unmask("", (byte) 1, 65);
                    encodedStrings[2] = BetaStrings.unmask("", (byte) 1, 65);
                    encodedStrings[3] = PiStrings.unwrap("", (byte) 1, 67);
                    encodedStrings[4] = IotaStrings.unwrap("", (byte) 1, 67);
                    encodedStrings[5] = RhoStrings.unscramble("", (byte) 1, 69);
                    encodedStrings[6] = KappaStrings.unseal("", (byte) 1, 66);
                    encodedStrings[7] = MuStrings.unseal("", (byte) 1, 66);
                    encodedStrings[8] = NuStrings.unwrap("", (byte) 1, 67);
                    encodedStrings[9] = KappaStrings.unmask("", (byte) 1, 65);
                    encodedStrings[10] = NuStrings.unscramble("", (byte) 1, 69);
                    encodedStrings[11] = SigmaStrings.unmask("", (byte) 1, 65);
                    encodedStrings[12] = TauStrings.unseal("", (byte) 1, 66);
                    encodedStrings[13] = UpsilonStrings.unscramble("", (byte) 1, 69);
                    encodedStrings[14] = XiStrings.unpack("", (byte) 1, 68);
                    encodedStrings[15] = UpsilonStrings.unwrap("", (byte) 1, 67);
                    encodedStrings[16] = ZetaStrings.unscramble("", (byte) 1, 69);
                    encodedStrings[17] = PhiStrings.unwrap("", (byte) 1, 67);
                    encodedStrings[18] = UpsilonStrings.unpack("", (byte) 1, 68);
                    break;
                case 2:
                    encodedStrings[0] = TauStrings.unwrap("", (byte) 1, 67);
                    break;
                case 4:
                    encodedStrings[0] = ChiStrings.unseal("", (byte) 1, 66);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decrypts and caches the string stored at the given index.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 9L ^ 0x6f2aad09ed21a2f4L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(UpsilonStrings.unseal("", (byte) 90, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    /**
     * Checks each (name, checksum) pair against the bundled resources and returns an error
     * message for the first missing or mismatching one, or null if all match.
     */
    @SneakyThrows
    private String dumpPlugin(ClassLoader classLoader, String... keys) {
        if (keys.length % 2 != 0) {
            throw new IllegalArgumentException(site$0(13, STRING_KEY));
        }
        for (int i = 0; i < keys.length; i += 2) {
            String key = keys[i];
            String fileName = (prefix + site$1(14, STRING_KEY) + key).replace('.', '/') + site$2(15, STRING_KEY);
            String checksum = keys[i + 1];

            InputStream inputStream = classLoader.getResourceAsStream(fileName);
            try {
                if (inputStream == null) {
                    return site$3(16, STRING_KEY) + key + site$4(17, STRING_KEY);
                }
                if (!ChecksumUtil.INSTANCE.matches(inputStream, checksum)) {
                    return site$5(18, STRING_KEY) + i / 2;
                }
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
            }
        }

        return null;
    }

    /**
     * Bootstrap method for the string call sites.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ResourceLocator.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ChiStrings.unpack("", (byte) 81, 68),
                            ResourceLocator.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(PsiStrings.unscramble("", (byte) 81, 69) + name
                    + DeltaStrings.unmask("", (byte) 81, 65) + type.toString(), e);
        }
    }

    @Generated
    public String getResolvedName() {
        return this.resolvedName;
    }

    public void inject(String basename, MemClassLoader classLoader) {
        String key = dumpPlugin(basename, classLoader.getParentLoader());
        if (key != null) {
            ConsoleLogger.log(site$6(0, STRING_KEY), new Object[0]);
            ConsoleLogger.log(site$7(1, STRING_KEY), new Object[0]);
            ConsoleLogger.log(site$8(2, STRING_KEY) + basename + site$9(3, STRING_KEY) + key
                    + site$10(4, STRING_KEY), new Object[0]);
            ConsoleLogger.log(site$11(5, STRING_KEY), new Object[0]);
            ConsoleLogger.log(site$12(6, STRING_KEY), new Object[0]);
            try {
                Thread.sleep(2500L);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            loaded = true;
            resolvedName = key;
        }
    }

    @Generated
    public boolean isLoaded() {
        return this.loaded;
    }

    private String dumpPlugin(String basename, ClassLoader classLoader) {
        String[] keys = new String[12];
        keys[0] = site$13(7, STRING_KEY);
        keys[1] = valueA;
        keys[2] = site$14(8, STRING_KEY);
        keys[3] = valueB;
        keys[4] = site$15(9, STRING_KEY);
        keys[5] = valueC;
        keys[6] = site$16(10, STRING_KEY);
        keys[7] = valueD;
        keys[8] = String.format(site$17(11, STRING_KEY), basename);
        keys[9] = valueE;
        keys[10] = String.format(site$18(12, STRING_KEY), basename);
        keys[11] = valueF;

        return dumpPlugin(classLoader, keys);
    }

    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ResourceLocator.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$4(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$5(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$6(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$7(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$8(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$9(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$10(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$11(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$12(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$13(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$14(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$15(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$16(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$17(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$18(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Lazily linked call site target, or the error raised while linking it.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

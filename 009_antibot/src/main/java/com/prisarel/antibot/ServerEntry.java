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
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ServerEntry {

    private static int nameErrorCodeA = (0 >>> 33) | (0 << -33);
    private static long nameErrorKeyB = Long.reverse(9130227281104094993L);

    private static int portErrorCodeA = Integer.reverse(Integer.MIN_VALUE);
    private static long portErrorKeyA = Long.reverse(-1390181448433383663L);
    private static long portErrorKeyB = Long.reverse(-7926335344172072960L);
    private static int maxPort = (524280 >>> 131 | 524280 << ~131 + 1) & ~0;

    private static int domainErrorCodeA = (524288 >>> 82) | (524288 << -82);
    private static int domainErrorCodeB = Integer.reverse(-1);
    private static long domainErrorKeyA = Long.reverse(9130227281104094993L);

    private static int pathErrorCodeA = (192 >>> 102 | 192 << -102);
    private static long pathErrorKeyA = Long.reverse(-1390181448433383663L);
    private static long pathErrorKeyB = Long.reverse(-7926335344172072960L);

    private static int keyErrorCodeA = Integer.reverse(536870912);
    private static int keyErrorCodeB = (-1 >>> 229 | -1 << -229) & ~0;
    private static long keyErrorKeyA = Long.reverse(9130227281104094993L);

    private static int separatorCode = (10 >>> 193 | 10 << -193) & ~0;
    private static long separatorKeyA = Long.reverse(-1390181448433383663L);
    private static long separatorKeyB = Long.reverse(-7926335344172072960L);

    private static int fieldCountMin = 2097152 >>> 21 | 2097152 << -21;
    private static int portIndex = (8 >>> 131 | 8 << ~131 + 1);

    private static int parseErrorCodeA = Integer.reverse(1610612736);
    private static long parseErrorKeyA = Long.reverse(-1390181448433383663L);
    private static long parseErrorKeyB = Long.reverse(-7926335344172072960L);

    private static int partIndexOne = (268435456 >>> 124 | 268435456 << -124);
    private static int nameIndex = Integer.reverse(0);

    private final String name;
    private final int port;
    private final String domain;
    private final String path;
    private final String key;
    private final Properties properties;

    private ServerEntry(String name, int port, String domain, String path, String key, Properties properties) {
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException(decryptE(nameErrorCodeA, nameErrorKeyB));
        }

        if (port <= 0 || port > maxPort) {
            throw new IllegalArgumentException(decryptD(portErrorCodeA, portErrorKeyA ^ portErrorKeyB) + port);
        }

        if (domain == null || domain.isEmpty()) {
            throw new IllegalArgumentException(decryptC(domainErrorCodeA & domainErrorCodeB, domainErrorKeyA));
        }

        if (path == null) {
            throw new IllegalArgumentException(decryptA(pathErrorCodeA, pathErrorKeyA ^ pathErrorKeyB));
        }

        if (key == null) {
            throw new IllegalArgumentException(decryptB(keyErrorCodeA & keyErrorCodeB, keyErrorKeyA));
        }

        this.name = name;
        this.port = port;
        this.domain = domain;
        this.path = path;
        this.key = key;
        this.properties = properties;
    }

    public static ServerEntry create(String name, int port, String domain, String path, String key, Properties properties) {
        return new ServerEntry(name, port, domain, path, key, properties);
    }

    public static ServerEntry parse(String str, String defaultDomain, String defaultPath, String key, Properties properties, int defaultPort) {
        String[] splitServer = str.split(decryptF(separatorCode, separatorKeyA ^ separatorKeyB));

        int port;
        try {
            port = splitServer.length > fieldCountMin ? Integer.parseInt(splitServer[portIndex]) : defaultPort;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(decryptG(parseErrorCodeA, parseErrorKeyA ^ parseErrorKeyB) + splitServer[partIndexOne]);
        }

        String name = splitServer.length > 0 ? splitServer[nameIndex] : str;
        return ServerEntry.create(name, port, defaultDomain, defaultPath, key, properties);
    }

    private static long desKeySeed;

    @Generated public String getKey() {
        return this.key;
    }

    // Links a call site to the static method "a" of this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ServerEntry.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA4.A("", (byte) 30, 65), ServerEntry.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderG.E("", (byte) 30, 69) + name + StringDecoderMessage.D("", (byte) 30, 68) + type.toString(), e);
        }
    }

    private static String[] encryptedStrings;
    @Generated public Properties getProperties() {
        return this.properties;
    }

    private static void initEncryptedStrings() {
        try {
            desKeySeed = -8583206639905493705L;
            long keyBits = desKeySeed ^ 0xdede9b3097418772L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (keyBits >>> 56));
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) ((int) (keyBits << index * 8 >>> 56));
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            int stages = 1;

            for (int stage = 0; stage < stages; ++stage) {
                switch (stage) {
                    case 0:
                        encryptedStrings[0] = StringDecoderG.D("", (byte) 3, 68);
                        encryptedStrings[1] = StringDecoderB.C("", (byte) 3, 67);
                        encryptedStrings[2] = DescriptorDecoder.F("", (byte) 3, 70);
                        encryptedStrings[3] = StringDecoderN.A("", (byte) 3, 65);
                        encryptedStrings[4] = StringDecoderA.F("", (byte) 3, 70);
                        encryptedStrings[5] = StringDecoderA4.D("", (byte) 3, 68);
                        encryptedStrings[6] = StringDecoderF.C("", (byte) 3, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderA4.F("", (byte) 3, 70);
                        encryptedStrings[1] = StringDecoderB.C("", (byte) 3, 67);
                        encryptedStrings[2] = StringDecoder2.F("", (byte) 3, 70);
                        encryptedStrings[3] = StringDecoderF.C("", (byte) 3, 67);
                        encryptedStrings[4] = StringDecoderC.D("", (byte) 3, 68);
                        encryptedStrings[5] = StringDecoderC3.C("", (byte) 3, 67);
                        encryptedStrings[6] = StringDecoderD3.E("", (byte) 3, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderN.E("", (byte) 3, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderN.C("", (byte) 3, 67);
                        break;
                    default:
                        break;
                }
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Generated public String getDomain() {
        return this.domain;
    }
    private static int decryptedCacheSize = (7 >>> 192 | 7 << ~192 + 1) & ~0;
    private static int encryptedCount = 1835008 >>> 146 | 1835008 << ~146 + 1;
    private static String[] decryptedCache;

    static {
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    @Generated public String getPath() {
        return this.path;
    }

    @Generated public String getName() {
        return this.name;
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyBits = seed ^ 73L ^ 0xdede9b3097418772L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderCipher.E("", (byte) 107, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (keyBits >>> 56));
            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) ((int) (keyBits << position * 8 >>> 56));
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    @Generated public int getPort() {
        return this.port;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptA(int code, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ServerEntry.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptB(int code, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptC(int code, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptD(int code, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptE(int code, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptF(int code, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String decryptG(int code, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each linked call site, or the error from linking it, per cell
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells;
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
            } else {
                return this.value;
            }
        }

        static {
            cells = new AtomicReferenceArray<>(8);
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(made);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

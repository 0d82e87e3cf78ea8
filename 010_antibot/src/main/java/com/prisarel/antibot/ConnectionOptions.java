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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

@Getter
public class ConnectionOptions {

    private final String name;
    private final int port;
    private final String host;
    private final String user;
    private final String token;

    private final Properties extras;

    // Decrypted string cache and its encrypted source table
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    // Index and key pairs of the encrypted strings used below
    private static int nameMessageIndex = Integer.reverse(0);
    private static long nameMessageKey;
    private static long stringTableKey;
    private static int maxPort;
    private static int portMessageIndex;
    private static long portMessageKey;
    private static long portMessageKeyMask;
    private static int hostMessageIndex;
    private static int hostMessageMask;
    private static long hostMessageKey;
    private static int userMessageIndex;
    private static int userMessageMask;
    private static long userMessageKey;
    private static int tokenMessageIndex;
    private static int tokenMessageMask;
    private static long tokenMessageKey;
    private static int separatorIndex;
    private static long separatorKey;
    private static int portPartThreshold;
    private static int portPartIndex;
    private static int invalidPortMessageIndex;
    private static long invalidPortMessageKey;
    private static long invalidPortMessageKeyMask;
    private static int invalidPartIndex;
    private static int namePartIndex;
    private static int decodedStringCount;
    private static int encodedStringCount;

    static {
        nameMessageKey = Long.reverse(-1264365895115904654L);
        maxPort = -16776961 >>> 216 | -16776961 << ~216 + 1;
        portMessageIndex = 4096 >>> 44 | 4096 << -44;
        portMessageKey = Long.reverse(-1552596271267616398L);
        portMessageKeyMask = Long.reverse(288230376151711744L);
        hostMessageIndex = 512 >>> 72 | 512 << ~72 + 1;
        hostMessageMask = -1 >>> 9 | -1 << -9;
        hostMessageKey = Long.reverse(-1264365895115904654L);
        userMessageIndex = Integer.reverse(-1073741824);
        userMessageMask = Integer.reverse(-1);
        userMessageKey = Long.reverse(-1264365895115904654L);
        tokenMessageIndex = (65536 >>> 206 | 65536 << ~206 + 1) & ~0;
        tokenMessageMask = Integer.reverse(-1);
        tokenMessageKey = Long.reverse(-1264365895115904654L);
        separatorIndex = Integer.reverse(-1610612736);
        separatorKey = Long.reverse(-1264365895115904654L);
        portPartThreshold = Integer.reverse(Integer.MIN_VALUE);
        portPartIndex = Integer.reverse(Integer.MIN_VALUE);
        invalidPortMessageIndex = Integer.reverse(1610612736);
        invalidPortMessageKey = Long.reverse(-1552596271267616398L);
        invalidPortMessageKeyMask = Long.reverse(288230376151711744L);
        invalidPartIndex = Integer.reverse(Integer.MIN_VALUE);
        namePartIndex = 0 >>> 33 | 0 << -33;
        decodedStringCount = (14680064 >>> 53 | 14680064 << -53) & ~0;
        encodedStringCount = (-536870912 >>> 189 | -536870912 << -189) & ~0;
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        loadEncodedStrings();
    }

    private ConnectionOptions(String name, int port, String host, String user, String token, Properties extras) {
        if (name == null || name.isEmpty()) throw new IllegalArgumentException(site$4(nameMessageIndex, nameMessageKey));
        if (port <= 0 || port > maxPort) throw new IllegalArgumentException(site$3(portMessageIndex, portMessageKey ^ portMessageKeyMask) + port);
        if (host == null || host.isEmpty()) throw new IllegalArgumentException(site$2(hostMessageIndex & hostMessageMask, hostMessageKey));
        if (user == null) throw new IllegalArgumentException(site$0(userMessageIndex & userMessageMask, userMessageKey));
        if (token == null) throw new IllegalArgumentException(site$1(tokenMessageIndex & tokenMessageMask, tokenMessageKey));

        this.name = name;
        this.port = port;
        this.host = host;
        this.user = user;
        this.token = token;
        this.extras = extras;
    }

    public static ConnectionOptions create(
            String name,
            int port,
            String host,
            String user,
            String token,
            Properties extras
    ) {
        return new ConnectionOptions(name, port, host, user, token, extras);
    }

    public static ConnectionOptions parse(
            String url,
            String host,
            String user,
            String token,
            Properties properties,
            int defaultPort
    ) {
        String[] split = url.split(site$5(separatorIndex, separatorKey));

        int i;
        try {
            i = split.length > portPartThreshold ? Integer.parseInt(split[portPartIndex]) : defaultPort;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(site$6(invalidPortMessageIndex, invalidPortMessageKey ^ invalidPortMessageKeyMask) + split[invalidPartIndex]);
        }

        String name = split.length > 0 ? split[namePartIndex] : url;
        return create(name, i, host, user, token, properties);
    }

    // Decrypts and caches an entry of the string table; looked up by name in bootstrapDecoder
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x20L ^ 0x1a7fe7b89990bb13L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.decodeEpsilon("",
                        (byte) 112, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void loadEncodedStrings() {
        try {
            stringTableKey = 5662993730765336151L;
            long desKey = stringTableKey ^ 0x1a7fe7b89990bb13L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = CommonStrings.decodeBeta("",
                                (byte) 44, 66);
                        encodedStrings[1] = PortErrorStrings.decodeDelta("",
                                (byte) 44, 68);
                        encodedStrings[2] = HostErrorStrings.decodeGamma("",
                                (byte) 44, 67);
                        encodedStrings[3] = UserErrorStrings.decodeGamma("",
                                (byte) 44, 67);
                        encodedStrings[4] = TokenErrorStrings.decodeGamma("",
                                (byte) 44, 67);
                        encodedStrings[5] = SeparatorStrings.decodeEpsilon("",
                                (byte) 44, 69);
                        encodedStrings[6] = PortFormatStrings.decodeDelta("",
                                (byte) 44, 68);
                        break;
                    case 1:
                        encodedStrings[0] = AlternateNameStrings.decodeZeta("",
                                (byte) 44, 70);
                        encodedStrings[1] = AlternatePortStrings.decodeAlpha("",
                                (byte) 44, 65);
                        encodedStrings[2] = PortFormatStrings.decodeZeta("",
                                (byte) 44, 70);
                        encodedStrings[3] = AlternateUserStrings.decodeEpsilon("",
                                (byte) 44, 69);
                        encodedStrings[4] = AlternateTokenStrings.decodeEpsilon("",
                                (byte) 44, 69);
                        encodedStrings[5] = AlternateSeparatorStrings.decodeEpsilon("",
                                (byte) 44, 69);
                        encodedStrings[6] = AlternatePortFormatStrings.decodeBeta("",
                                (byte) 44, 66);
                        break;
                    case 2:
                        encodedStrings[0] = CommonStrings.decodeEpsilon("",
                                (byte) 44, 69);
                        break;
                    case 4:
                        encodedStrings[0] = TokenErrorStrings.decodeAlpha("",
                                (byte) 44, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow$(thrown);
        }
    }

    // Bootstrap that links each call site to the string decryption method
    private static Object bootstrapDecoder(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionOptions.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decodeGamma("",
                    (byte) 58, 67), ConnectionOptions.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorStrings.decodeDelta("",
                    (byte) 58, 68) + name + CommonStrings.decodeGamma("", (byte) 58, 67)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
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
                        MethodHandles.lookup().findStatic(ConnectionOptions.class, "", type$0()),
                        null);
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

    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(8);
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

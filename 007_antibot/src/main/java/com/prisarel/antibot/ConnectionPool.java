package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;
import com.prisarel.antibot.lib.hikari.HikariDataSource;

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
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ConnectionPool {
    private static String[] cipherStrings;
    private static long keySeed;
    private static int failureCode;
    private final HikariDataSource dataSource;
    private static String[] plainStrings;
    private static long maskA;
    private static int plainStringCount;
    private static int cipherStringCount;
    private static int closedCode = Integer.reverse(0);
    private static long maskB;
    private static long maskC;

    static {
        maskA = Long.reverse(-6540649167547692079L);
        maskB = Long.reverse(-4035225266123964416L);
        failureCode = 32768 >>> 47 | 32768 << ~47 + 1;
        maskC = Long.reverse(7870869640037895121L);
        plainStringCount = 512 >>> 72 | 512 << -72;
        cipherStringCount = (4 >>> 97 | 4 << ~97 + 1) & ~0;
        plainStrings = new String[plainStringCount];
        cipherStrings = new String[cipherStringCount];
        init();
    }

    /**
     * @param config The Hikari config.
     */
    public ConnectionPool(HikariConfig config) {
        dataSource = new HikariDataSource(config);
    }

    /**
     * Closes the connection pool.
     *
     * @throws IllegalStateException If the pool is already closed.
     */
    public void close() {
        if (dataSource.isClosed()) {
            throw new IllegalStateException(site$0(closedCode, maskA ^ maskB));
        }
        dataSource.close();
    }

    private static void init() {
        try {
            keySeed = -8371703634776335195L;
            long key = keySeed ^ 0x47d642477dd0731dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        cipherStrings[0] = StringCipherI.decryptF("",
                                (byte) 37, 70);
                        cipherStrings[1] = ChannelIdentifierFactory.decryptC("",
                                (byte) 37, 67);
                        break;
                    case 1:
                        cipherStrings[0] = EncodedStringsA.decryptC("",
                                (byte) 37, 67);
                        cipherStrings[1] = EncodedStringsE.decryptE("",
                                (byte) 37, 69);
                        break;
                    case 2:
                        cipherStrings[0] = DescriptorDecoder3.decryptF("",
                                (byte) 37, 70);
                        break;
                    case 4:
                        cipherStrings[0] = DescriptorDecoder.decryptA("",
                                (byte) 37, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Obtain a connection from the pool.
     *
     * @return A SQL connection.
     */
    public Connection getConnection() {
        try {
            try {
                return dataSource.getConnection();
            } catch (Exception e) {
                throw new SQLException(site$1(ConnectionPool.failureCode, maskC), e);
            }
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    // Found by name through bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long signature) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = signature ^ 0x13L ^ 0x47d642477dd0731dL;
        if (plainStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherStrings.decryptC("",
                        (byte) 43, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (key << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            plainStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(cipherStrings[index])), StandardCharsets.UTF_8);
        }
        return plainStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ConnectionPool.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decryptB("",
                    (byte) 98, 66), ConnectionPool.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder.decryptA("",
                    (byte) 98, 65) + name + MessageStrings.decryptE("", (byte) 98, 69) + type.toString(),
                    e);
        }
    }

    /**
     * @return The underlying connection pool.
     */
    @Generated
    public HikariDataSource getDataSource() {
        return dataSource;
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
                        MethodHandles.lookup().findStatic(ConnectionPool.class, "", type$0()),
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

    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(3);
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

/*
 * Wraps a Hikari data source built from a config, hands out its connections and closes it, turning
 * failures into exceptions with messages looked up at run time. Each message comes from a call
 * site that is linked on first use. A cached handle to the static bootstrap method builds a
 * MutableCallSite aimed at method a, which decrypts one Base64 entry of encryptedStrings with a
 * DES key derived from the key argument. The static initializer must size both string tables and
 * run initStrings before any message is requested. Link results, including failures, are kept in a
 * three-slot AtomicReferenceArray, so each slot is linked once and a failed link is rethrown on
 * every later call.
 */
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

import lombok.Getter;

/**
 * Lombok generates a getter only for the instance field, so this adds getDataSource().
 */
@Getter
public class DatabaseConnectionPool {
    /**
     * These keys are stored bit-reversed. connectionErrorKey is XORed with connectionErrorMask
     * before it is passed on, while closedKey is passed as is.
     */
    private static long connectionErrorKey = Long.reverse(8022225082918707673L);
    private static long closedKey = Long.reverse(6725188390236004825L);
    private static long connectionErrorMask = Long.reverse(3602879701896396800L);
    /**
     * encryptedStrings holds Base64 ciphertext filled by initStrings. decryptedStrings caches
     * plaintext at the same index, and null there means the entry has not been decrypted yet.
     */
    private static String[] encryptedStrings;
    private static long stringSeed;
    private static int connectionErrorIndex;
    private static String[] decryptedStrings;
    private static int encryptedCount;
    private static int closedIndex = Integer.reverse(0);

    static {
        connectionErrorIndex = 33554432 >>> 249 | 33554432 << ~249 + 1;
        encryptedCount = Integer.reverse(1073741824);
        // Both arrays must exist before initStrings runs, because initStrings writes into
        // encryptedStrings and a() reads and writes both tables by index.
        encryptedStrings = new String[encryptedCount];
        decryptedStrings = new String[(Integer.MIN_VALUE >>> 158 | Integer.MIN_VALUE << -158) & ~0];
        initStrings();
    }

    /**
     * The pool is created in the constructor and shut down by close().
     */
    private final HikariDataSource dataSource;

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two constants before it becomes the DES key. The second
        // constant is also used by initStrings to derive its seed.
        key ^= 76L;
        key ^= 0x5531300c9a15dc42L;
        // Decryption runs only on the first request for an index, and later calls return the
        // cached plaintext.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA.decode("", (byte) 118, 66));
            }

            // The long is split big-endian into eight key bytes. For example, the key
            // 0x0102030405060708 gives the bytes 01 to 08: byte i is the top byte left after
            // shifting the key left by i*8 bits.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted, read as UTF-8 and cached at the same
            // index.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static void initStrings() {
        try {
            stringSeed = -7240493071998833930L;
            long seed = stringSeed ^ 0x5531300c9a15dc42L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (seed >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (seed << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs only index 0 and only case 0 executes, which fills
            // slots 0 and 1.
            int count = 1;

            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = ConfigTextLookup.decode("", (byte) 125, 69);
                        encryptedStrings[1] = StringDecoderD.decode("", (byte) 125, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder1.decode("", (byte) 125, 67);
                        encryptedStrings[1] = StringDecoderC3.decode("", (byte) 125, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC.decode("", (byte) 125, 68);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderC2.decode("", (byte) 125, 70);
                }
            }

        } catch (Throwable thrown) {
            // Any failure, checked or not, escapes unchanged, which makes initialization of the
            // class fail.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Any exception from the pool is wrapped in an SQLException with a looked-up message. It is
     * then rethrown through rethrowUnchecked, so callers receive an SQLException even though the
     * method declares none.
     */
    public Connection getConnection() {
        try {
            try {
                return dataSource.getConnection();
            } catch (Exception e) {
                // The message is built only on this failure path, so the call site for slot 0 is
                // linked the first time a connection fails.
                throw new SQLException(connectionErrorMessage(connectionErrorIndex, connectionErrorKey ^ connectionErrorMask), e);
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    public DatabaseConnectionPool(HikariConfig config) {
        // Creates the Hikari data source from the given config.
        dataSource = new HikariDataSource(config);
    }

    // Links the string call sites to the decrypting method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The bootstrap resolves the static method named by the one-byte array in this class,
        // using a descriptor decoded at run time. It adapts that method to the requested type and
        // wraps it in a MutableCallSite.
        try {
            String descriptor = StringDecoderE.decode("", (byte) 103, 67);
            MethodHandle target = lookup.findStatic(DatabaseConnectionPool.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(descriptor, DatabaseConnectionPool.class.getClassLoader()));
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and type to help trace which link
            // failed.
            throw new RuntimeException(StringDecoderB.decode("", (byte) 103, 70) + name + StringDecoderI.decode("", (byte) 103, 66) + type.toString(), e);
        }
    }

    public void close() {
        // Closing an already closed pool throws IllegalStateException instead of doing nothing.
        if (dataSource.isClosed()) {
            throw new IllegalStateException(closedMessage(closedIndex, closedKey));
        } else {
            dataSource.close();
        }
    }

    /**
     * T is inferred as RuntimeException at each call site, so a checked Throwable is thrown
     * without being declared. The method never returns, and callers write throw in front of it
     * only to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String connectionErrorMessage(int index, long key) {
        // Slot 0 caches this call site. A LinkageError during linking is cached as well, so every
        // later call rethrows it instead of relinking.
        DatabaseConnectionPool.CallSiteLinkage callSiteLinkage = DatabaseConnectionPool.CallSiteLinkage.cells.get(0);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = DatabaseConnectionPool.CallSiteLinkage.keep(0, DatabaseConnectionPool.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = DatabaseConnectionPool.CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int,long)String type, which site() has already checked
            // against messageType().
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever the target throws is rethrown unchanged.
            throw DatabaseConnectionPool.CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle, which both message methods share. Reflective lookup
        // failures are turned into a LinkageError by failure() and cached.
        DatabaseConnectionPool.CallSiteLinkage callSiteLinkage = DatabaseConnectionPool.CallSiteLinkage.cells.get(1);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = DatabaseConnectionPool.CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DatabaseConnectionPool.class, "", $callSiteType()), null);
            } catch (ReflectiveOperationException error) {
                callSiteLinkage = DatabaseConnectionPool.CallSiteLinkage.keep(1, null, DatabaseConnectionPool.CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                callSiteLinkage = DatabaseConnectionPool.CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) callSiteLinkage.get();
    }

    /**
     * This is the signature the bootstrap method must have: (Lookup, String, MethodType) returning
     * Object.
     */
    private static MethodType $callSiteType() {
        Class<?>[] p = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, p);
    }

    /**
     * This type matches the (int, long) parameters of a() and its String result.
     */
    private static MethodType messageType() {
        Class<?>[] p = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, p);
    }

    private static String closedMessage(int index, long key) {
        // This works like connectionErrorMessage but uses slot 2, so the two messages get separate
        // call sites.
        DatabaseConnectionPool.CallSiteLinkage callSiteLinkage = DatabaseConnectionPool.CallSiteLinkage.cells.get(2);
        if (callSiteLinkage == null) {
            try {
                callSiteLinkage = DatabaseConnectionPool.CallSiteLinkage.keep(2, DatabaseConnectionPool.CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                callSiteLinkage = DatabaseConnectionPool.CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) callSiteLinkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw DatabaseConnectionPool.CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. Each slot in cells is
     * written at most once.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<DatabaseConnectionPool.CallSiteLinkage> cells =
                new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static DatabaseConnectionPool.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // The first writer wins. The stored entry is read back, so threads that race to link
            // the same slot all use one result even if their own attempts differed.
            cells.compareAndSet(cell, null, new DatabaseConnectionPool.CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is rethrown on every access.
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are lookup, name and type. The result must be a CallSite whose
                // target type equals arguments[2], the type requested. Errors pass through, and
                // any other Throwable becomes a BootstrapMethodError.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }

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
                // The bootstrap must take at least two parameters, and the first must be Lookup.
                // Its result is passed through an identity handle of type arguments[2], which
                // checks and casts it to that class.
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
            // A LinkageError cause is returned as is. Otherwise the exception maps by type:
            // IllegalAccessException to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and any other to
            // IncompatibleClassChangeError.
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

                // The cause of the new error is set to the original exception's cause, or to the
                // exception itself when it has none.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        /**
         * This throws the given Throwable unchanged, in the same way as rethrowUnchecked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Wraps a Hikari data source that hands out JDBC connections, and keeps its two error messages as
 * encrypted text that is decrypted only when an error is raised. The static initializer sizes the
 * string tables and fills the encrypted one. getConnection and close do not call the decrypt
 * method a directly: they reach it through call sites that CallSiteLinkage builds from bootstrap
 * on first use and stores in an atomic array. Checked exceptions leave through generic rethrow
 * helpers instead of being declared.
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
 * Lombok generates getters only for instance fields, so this adds just getDataSource, which
 * exposes the pool itself.
 */
@Getter
public class ConnectionPool {
    private static long stringKeyA;
    private static int cacheSize;
    private static long desKey;
    private static int stringIndexA;
    private final HikariDataSource dataSource;
    private static int maskA = 0 >>> 252 | 0 << -252;
    private static long stringKeyB;
    private static int encryptedCount;
    /**
     * Holds the plain text for each slot of encryptedStrings; a null entry means that slot has not
     * been decrypted yet.
     */
    private static String[] decryptedCache;
    private static int maskB = Integer.reverse(-1);
    private static String[] encryptedStrings;

    static {
        stringKeyA = Long.reverse(-2777437059909546832L);
        stringIndexA = Integer.reverse(Integer.MIN_VALUE);
        stringKeyB = Long.reverse(-2777437059909546832L);
        // Integer.reverse moves bit 30 to bit 1, so cacheSize and encryptedCount are both 2,
        // matching slots 0 and 1 filled in initCipher.
        cacheSize = Integer.reverse(1073741824);
        encryptedCount = Integer.reverse(1073741824);
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays are created, because initCipher writes into encryptedStrings.
        initCipher();
    }

    /**
     * Looks up a static method of this class by a name built from bytes and a descriptor from
     * ByteStringHelper. It wraps that method in a MutableCallSite adapted to the requested type;
     * any lookup failure becomes a RuntimeException carrying the name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionPool.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ByteStringHelper.decode("", (byte)119, 67), ConnectionPool.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoder3.decode("", (byte)119, 66) + name + CipherStringHelper.decode("", (byte)119, 67) + type.toString(), ex);
        }
    }

    /**
     * Any failure from the pool is wrapped in an SQLException whose message is slot 1
     * (stringIndexA is Integer.reverse(MIN_VALUE), which is 1). The outer catch passes it through
     * rethrow, so the checked exception escapes without a throws clause.
     */
    public Connection getConnection() {
        try {
            try {
                return dataSource.getConnection();
            } catch (Exception ex) {
                throw new SQLException(decryptSiteOne(stringIndexA, stringKeyB), ex);
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Closing twice is rejected. The message comes from slot 0, since maskA is 0 and 0 & -1 is 0.
     */
    public void close() {
        if (dataSource.isClosed()) {
            throw new IllegalStateException(decryptSiteTwo(maskA & maskB, stringKeyA));
        }
        dataSource.close();
    }

    public ConnectionPool(HikariConfig config) {
        dataSource = new HikariDataSource(config);
    }

    private static void initCipher() {
        try {
            desKey = 950374169855471267L;
            long mixedKey = desKey ^ 0xbd3fe780e381be89L;
            Cipher cipher;
            SecretKeyFactory keyFactory;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits mixedKey big-endian into eight DES key bytes: byte i is (mixedKey << 8i) >>>
            // 56, so 0x0102030405060708L yields 01, 02, ... 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(mixedKey << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With a bound of 1 only the j == 0 branch executes, so slots 0 and 1 are filled from
            // the case 0 helpers.
            int i = 1;
            for (int j = 0; j < i; j++) {
                switch (j) {
                    case 0 -> {
                        encryptedStrings[0] = StringDecoder16.decode("", (byte)51, 70);
                        encryptedStrings[1] = ArrayStringHelper.decode("", (byte)51, 70);
                    }
                    case 1 -> {
                        encryptedStrings[0] = DescriptorDecoder.decodeD("", (byte)51, 68);
                        encryptedStrings[1] = StringDecoder13.decode("", (byte)51, 67);
                    }
                    case 2 -> encryptedStrings[0] = StringDecoder10.decode("", (byte)51, 69);
                    case 4 -> encryptedStrings[0] = StringDecryptorB.decode("", (byte)51, 66);
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's long with two constants, so the same index decrypts correctly
        // only with the key its call site passes.
        long mixedKey = key ^ 0x38L ^ 0xbd3fe780e381be89L;
        // Decryption happens on the first request for a slot, and later calls return the cached
        // text. An index outside 0..1 fails with ArrayIndexOutOfBoundsException.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(DecryptionErrors.decode("", (byte)40, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(mixedKey << (i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it and reads the result as UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Caches the outcome of each lazy linkage step, whether a value or the LinkageError it raised,
     * so later calls reuse it instead of linking again.
     */
    private static final class CallSiteLinkage {
        /**
         * Cell 0 serves decryptSiteOne, cell 1 the bootstrap handle and cell 2 decryptSiteTwo.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first thread's result stick; a thread that loses the race
         * returns the winner's entry.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a stored error, so a failed linkage fails the same way on every later call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap and accepts only a CallSite whose target type equals arguments[2],
         * the requested MethodType. Errors pass through as is, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in arguments[2] casts the bootstrap result to
                // that type, and throws if it does not fit.
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception onto the matching LinkageError: access goes to
         * IllegalAccessError, a missing method to NoSuchMethodError, a missing field to
         * NoSuchFieldError, and anything else to IncompatibleClassChangeError. A cause that is
         * already a LinkageError is returned as is.
         */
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

        /**
         * The cast to T is erased, so any throwable, checked or not, is thrown unchanged. The
         * return type only lets callers write throw pass(...).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Links cell 0 on first use, then calls the site's target. invokeExact needs the call to match
     * decryptType, (int, long) returning String, exactly, which the int and long arguments and the
     * String cast provide.
     */
    private static String decryptSiteOne(int i, long j) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Resolves a static handle with bootstrapType's signature and caches it in cell 1, which both
     * decrypt sites share. Reflective failures are converted through failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionPool.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linked.get();
    }

    /**
     * Matches the (Lookup, String, MethodType) -> Object signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as decryptSiteOne, but linked and cached in cell 2.
     */
    private static String decryptSiteTwo(int i, long j) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(i, j);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}

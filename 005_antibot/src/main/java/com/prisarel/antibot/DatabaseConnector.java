/*
 * Opens JDBC connections to a database kept in one local file, either through a driver class
 * loaded by name and used via DriverManager or through a driver constructor loaded from an
 * isolated class loader. The static factory create builds the connector, which picks one of the
 * two paths at construction, makes sure the file's directory exists and keeps the absolute path;
 * openConnection then forms the URL by prepending a decrypted prefix to that path. The driver
 * class names, error texts and URL prefixes are held as Base64 ciphertext, decrypted with a DES
 * key by a(int, long) and reached through call sites cached by the nested CallSiteCache and the
 * decryptCall methods. The static initializer sizes both string tables and fills the ciphertexts,
 * so it must finish before any of these methods run.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Extends AbstractConnectionProvider by supplying the dialect and the raw connection; the static
 * fields below are shared by all instances and set once during class initialization.
 */
@SuppressWarnings({"StringOperationCanBeSimplified", "StringConcatenationMissingWhitespace"})
public class DatabaseConnector extends AbstractConnectionProvider {
    private static long keySeed;
    // Base64 ciphertexts for indices 0 to 6, filled by initEncryptedStrings and read by a(int,
    // long).
    private static String[] encryptedStrings;
    // Lazy cache parallel to encryptedStrings: a null slot means that index has not been decrypted
    // yet.
    private static String[] decryptedStrings;
    private final String filePath;
    private final Properties properties;
    // Null when the driver was loaded by name for DriverManager; otherwise the driver's (String,
    // String, Properties) constructor, which openConnection calls directly.
    private final Constructor<?> driverConstructor;
    private DatabaseConnector(PluginWrapper<?> plugin, File file, Properties properties) {
        // Only a bundled environment that is also available takes the by-name path; any other
        // kind, or an unavailable bundled one, loads the driver through the plugin's path
        // configuration.
        if (plugin.getEnvironment().getKind() == ActionKind.BUNDLED && plugin.getEnvironment().isAvailable()) {
            try {
                // Loading the class by name runs its static initializer, which is how a JDBC
                // driver registers itself with DriverManager. The index is decodeKeyB & xorKeyA,
                // that is 0 & -1, which is 0.
                Class.forName(decryptCall0(decodeKeyB & xorKeyA, decodeKeyA));
            } catch (ClassNotFoundException e) {
                // Index 1: xorKeyE rotates 524288 (1 << 19) right by 19 to 1, and masking with -1
                // keeps it. The ClassNotFoundException is kept as the cause.
                throw new RuntimeException(decryptCall1(DatabaseConnector.xorKeyE & xorKeyD, xorKeyF), e);
            }
            this.driverConstructor = null;
        } else {
            // Driver is loaded through an isolated class loader built from the listed entries
            PathConfig pathConfig = plugin.getPathConfig();
            IsolatedClassLoader classLoader = pathConfig.createClassLoader(StorageKeys.DRIVER, StorageKeys.RUNTIME, StorageKeys.SUPPORT);
            try {
                // Integer.reverse(1073741824) moves bit 30 to bit 1, giving index 2. The
                // constructor lookup on the next line fails unless the class declares a public
                // (String, String, Properties) constructor, and that failure is rethrown
                // unchecked.
                Class<?> loadedCls = classLoader.loadClass(decryptCall2(Integer.reverse(1073741824), index4));
                this.driverConstructor = loadedCls.getConstructor(String.class, String.class, Properties.class);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        // The directory is created before the path is stored so later connections do not meet a
        // missing folder; the exists check comes first because mkdirs also returns false for a
        // directory that is already there.
        File parent = file.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            // The message is a decrypted prefix (index 3, since Integer.reverse of 0xC0000000 is
            // 3), then the directory, then a decrypted suffix (index 4, since 1 << 25 rotated
            // right by 23 is 4).
            throw new RuntimeException(decryptCall3(xorKeyB & mask0, decodeKeyC) + parent + decryptCall4(mask1 & mask2, decodeKeyD));
        }

        // The absolute path keeps the URL built in openConnection independent of the working
        // directory at connect time.
        this.filePath = file.getAbsolutePath();
        this.properties = properties;
    }

    // Returns the plaintext for index, decrypting at most once per slot. The seed is XORed with
    // 0x3c and a fixed mask and then split big-endian into the 8-byte DES key; for example a
    // transformed seed of 0x0102030405060708 yields key bytes 1, 2, ..., 8. Later calls for the
    // same index return the cached string without touching the cipher. An index outside 0 to 6
    // throws ArrayIndexOutOfBoundsException at the cache check.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long savedSeed = seed;
        seed = savedSeed ^ 0x3cL ^ 0xe2e300dbeb774b22L;
        if (decryptedStrings[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;

            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Base64Decoder.decode("", (byte) 22, 65));
            }

            byte[] keyBytes = new byte[8];

            for (int i = 0; i < 8; ++i) {
                // Shifting left by 8i puts byte i of the seed on top and >>> 56 brings it down, so
                // i = 0 takes the most significant byte.
                keyBytes[i] = (byte) ((int) (seed << 8 * i >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // A wrong seed or damaged ciphertext surfaces here as BadPaddingException or
            // IllegalBlockSizeException, both declared by this method.
            byte[] bytes = cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index]));
            decryptedStrings[index] = new String(bytes, StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    // The only way to build a connector, since the constructor is private; driver loading and
    // directory creation both happen here, so their failures are thrown from create.
    public static DatabaseConnector create(PluginWrapper<?> plugin, File file, Properties properties) {
        return new DatabaseConnector(plugin, file, properties);
    }

    @Override
    public DatabaseKinds getDialect() {
        return DatabaseKinds.FILE;
    }

    @Override
    protected Connection openConnection() throws SQLException {
        // The constructor's choice decides the path: a non-null driver constructor bypasses
        // DriverManager entirely.
        if (this.driverConstructor != null) {
            try {
                // The URL is the prefix at index 5 (Integer.reverse of 0xA0000000 is 5, seed
                // urlKeyB ^ urlKeyC) followed by the absolute path; the path and properties also
                // go in as the second and third constructor arguments.
                return (Connection)this.driverConstructor.newInstance(decryptCall5(urlKeyA, urlKeyB ^ urlKeyC) + this.filePath, this.filePath, this.properties);
            } catch (ReflectiveOperationException e) {
                // Constructor.newInstance wraps anything the constructor throws in
                // InvocationTargetException, so an SQLException cause is unwrapped to keep this
                // method's SQLException contract; other reflective failures become unchecked.
                if (e.getCause() instanceof SQLException) {
                    throw (SQLException)e.getCause();
                } else {
                    throw new RuntimeException(e);
                }
            }
        } else {
            // Index 6 comes from xorKeyC, set in the static initializer. DriverManager must find a
            // registered driver that accepts this URL, or it throws SQLException.
            return DriverManager.getConnection(decryptCall6(xorKeyC, urlKeyD ^ urlKeyE) + this.filePath, this.properties);
        }
    }

    // Stores the seed and fills the ciphertext table; it writes into encryptedStrings, so that
    // array has to be allocated before this runs.
    private static void initEncryptedStrings() {
        try {
            keySeed = 1099512879463926387L;
            long savedSeed = keySeed;
            long seed = savedSeed ^ 0xe2e300dbeb774b22L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];

            for (int i = 0; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (seed << 8 * i >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int total = 1;

            for (int index = 0; index < total; ++index) {
                switch (index) {
                    case 0:
                        // Slots 0 to 6 receive the ciphertexts that a(int, long) later decrypts,
                        // with the decrypt index equal to the slot.
                        encryptedStrings[0] = StringDecoderC4.decode("", (byte) 0, 65);
                        encryptedStrings[1] = StringDecoderC2.decode("", (byte) 0, 65);
                        encryptedStrings[2] = StringDecoder26.unpack("", (byte) 0, 66);
                        encryptedStrings[3] = StringDecoderC4.reveal("", (byte) 0, 69);
                        encryptedStrings[4] = StringDecoderA2.unscramble("", (byte) 0, 67);
                        encryptedStrings[5] = StringDecoderG.unpack("", (byte) 0, 66);
                        encryptedStrings[6] = StringDecoderH.unpack("", (byte) 0, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder4.unmask("", (byte) 0, 68);
                        encryptedStrings[1] = CipherErrorMessages.unpack("", (byte) 0, 66);
                        encryptedStrings[2] = ErrorMessages.unpack("", (byte) 0, 66);
                        encryptedStrings[3] = Base64Decoder.unscramble("", (byte) 0, 67);
                        encryptedStrings[4] = StringDecoderC2.unmask("", (byte) 0, 68);
                        encryptedStrings[5] = StringDecoderC3.reveal("", (byte) 0, 69);
                        encryptedStrings[6] = StringDecoderA2.reveal("", (byte) 0, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderD.reveal("", (byte) 0, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ErrorMessages.unmask("", (byte) 0, 68);
                }
            }
        } catch (Throwable e) {
            // Any failure leaves the static initializer, which makes class initialization fail;
            // the JVM reports a non-Error throwable as ExceptionInInitializerError.
            throw sneakyThrow(e);
        }
    }

    // The cast to the type variable is erased, so t is thrown unchanged while the compiler treats
    // the call as unchecked; the RuntimeException return type lets callers write throw
    // sneakyThrow(e).
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T{
        throw (T) t;
    }

    // Write-once slots holding either a resolved value or the LinkageError raised while resolving
    // it. Cell 1 holds the bootstrap handle, and cells 0 and 2 to 7 hold the call sites used by
    // decryptCall0 to decryptCall6.
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets the first thread to resolve a cell win; a racing thread
            // drops its own result and returns the stored one, so all callers see the same entry.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is rethrown on each access, so a cell that failed once keeps failing
         * without retrying the lookup.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs a bootstrap method with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals arguments[2]. This check is what lets invokeExact in
         * the decryptCall methods succeed. Errors pass through unchanged, and other throwables
         * become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object created = bootstrap.invokeWithArguments(arguments);
                if (!(created instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)created).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return created;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Variant for constant bootstraps: it requires at least two parameters with a Lookup
         * first, then passes the result through an identity handle for the class in arguments[2],
         * which casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object created = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(created);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Turns a reflective exception into a LinkageError. A LinkageError cause is returned as it
         * is; otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
         * to IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else maps to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                // The cause is the underlying exception when there is one, else the reflective
                // exception itself.
                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }

        /**
         * The same erased-cast rethrow as sneakyThrow, so a Throwable from invokeExact leaves the
         * decryptCall methods unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Bootstrap for the string call sites: binds them to the static decrypt method a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found handle to the requested type and throws WrongMethodTypeException
        // if no conversion exists; the MutableCallSite wraps the adapted handle as its target.
        try {
            return new MutableCallSite(lookup.findStatic(DatabaseConnector.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ErrorMessages.restore("", (byte) 107, 70),
                            DatabaseConnector.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A lookup or descriptor failure is reported with the requested name and type in the
            // message and the original exception as the cause.
            throw new RuntimeException(StringDecoderH.unmask("", (byte) 107, 68) + name
                    + Base64Decoder.restore("", (byte) 107, 70) + type.toString(), e);
        }
    }

    private static final MethodHandle bootstrapHandle() {
        // All seven decryptCall methods share this handle; a lookup failure is converted by
        // CallSiteCache.failure and cached, so it is rethrown on every later call.
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(DatabaseConnector.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = CallSiteCache.keep(1, null, linkageError);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static final MethodType bootstrapType() {
        // The invokedynamic bootstrap shape: (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static final MethodType decryptType() {
        // (int, long) returning String, the shape of a(int, long); CallSiteCache.site rejects call
        // sites of any other type.
        Class<?>[] parameters = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Resolves the call site in cell 0 on first use, then invokes its target with an index and a
    // seed to get the decrypted string. The methods decryptCall1 to decryptCall6 repeat this with
    // cells 2 to 7, each with its own cell.
    private static final String decryptCall0(int col1, long col2) {
        CallSiteCache deciphered = CallSiteCache.cells.get(0);
        if (deciphered == null) {
            try {
                deciphered = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                deciphered = CallSiteCache.keep(0, null, linkageError);
            }
        }

        try {
            // invokeExact needs the static types int, long and a String cast to match the call
            // site type exactly, which site already verified.
            return (String)((CallSite)deciphered.get()).getTarget().invokeExact(col1, col2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Cell 2; the constructor uses it for the driver-not-found message, index 1.
    private static final String decryptCall1(int col1, long col2) {
        CallSiteCache deciphered = CallSiteCache.cells.get(2);
        if (deciphered == null) {
            try {
                deciphered = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                deciphered = CallSiteCache.keep(2, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)deciphered.get()).getTarget().invokeExact(col1, col2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Cell 3; the constructor uses it for the class name loaded through the isolated class loader,
    // index 2.
    private static final String decryptCall2(int col1, long col2) {
        CallSiteCache deciphered = CallSiteCache.cells.get(3);
        if (deciphered == null) {
            try {
                deciphered = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                deciphered = CallSiteCache.keep(3, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)deciphered.get()).getTarget().invokeExact(col1, col2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Cell 4; the constructor uses it for the directory error prefix, index 3.
    private static final String decryptCall3(int col1, long col2) {
        CallSiteCache deciphered = CallSiteCache.cells.get(4);
        if (deciphered == null) {
            try {
                deciphered = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                deciphered = CallSiteCache.keep(4, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)deciphered.get()).getTarget().invokeExact(col1, col2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Cell 5; the constructor uses it for the directory error suffix, index 4.
    private static final String decryptCall4(int col1, long col2) {
        CallSiteCache deciphered = CallSiteCache.cells.get(5);
        if (deciphered == null) {
            try {
                deciphered = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                deciphered = CallSiteCache.keep(5, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)deciphered.get()).getTarget().invokeExact(col1, col2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Cell 6; openConnection uses it for the URL prefix passed to the driver constructor, index 5.
    private static final String decryptCall5(int col1, long col2) {
        CallSiteCache deciphered = CallSiteCache.cells.get(6);
        if (deciphered == null) {
            try {
                deciphered = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                deciphered = CallSiteCache.keep(6, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)deciphered.get()).getTarget().invokeExact(col1, col2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Cell 7; openConnection uses it for the URL prefix passed to DriverManager, index 6.
    private static final String decryptCall6(int col1, long col2) {
        CallSiteCache deciphered = CallSiteCache.cells.get(7);
        if (deciphered == null) {
            try {
                deciphered = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                deciphered = CallSiteCache.keep(7, null, linkageError);
            }
        }

        try {
            return (String)((CallSite)deciphered.get()).getTarget().invokeExact(col1, col2);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Values here come from bit reversals and rotations: for an int, x >>> n | x << -n rotates x
    // right by n mod 32, and ~n + 1 equals -n. These initializers run before the static block
    // because static initialization follows textual order.
    private static int xorKeyA = Integer.reverse(-1);
    private static int decodeKeyB = (0 >>> 228 | 0 << ~228 + 1) & ~0;
    // The seeds read with indices 0 to 4 (decodeKeyA, xorKeyF, index4, decodeKeyC, decodeKeyD) all
    // share one initializer.
    private static long decodeKeyA = Long.reverse(-986193250291137808L);
    private static int xorKeyE = 524288 >>> 243 | 524288 << ~243 + 1;
    private static int xorKeyD = Integer.reverse(-1);
    private static long xorKeyF = Long.reverse(-986193250291137808L);
    private static long index4 = Long.reverse(-986193250291137808L);
    private static int xorKeyB = Integer.reverse(-1073741824);
    private static int mask1 = (33554432 >>> 119 | 33554432 << -119) & ~0;
    private static int mask0 = (-1 >>> 252 | -1 << -252) & ~0;
    private static long decodeKeyC = Long.reverse(-986193250291137808L);
    private static int mask2 = Integer.reverse(-1);
    private static long decodeKeyD = Long.reverse(-986193250291137808L);
    private static int urlKeyA = Integer.reverse(-1610612736);
    // urlKeyB ^ urlKeyC and urlKeyD ^ urlKeyE seed the two URL prefixes; the pairs have identical
    // initializers, so both prefixes use the same seed.
    private static long urlKeyB = Long.reverse(-3580266635656543504L);
    private static long urlKeyC = Long.reverse(4323455642275676160L);
    // Zero until the static block sets it to 6.
    private static int xorKeyC;
    private static long urlKeyD = Long.reverse(-3580266635656543504L);
    private static long urlKeyE = Long.reverse(4323455642275676160L);
    private static int cacheSize;
    private static int encryptedCount;

    static {
        // 458752 is 7 << 16; rotating it right by 48 mod 32 = 16 gives 7, one cache slot per
        // ciphertext.
        cacheSize = (458752 >>> 48 | 458752 << -48) & ~0;
        // 28 rotated right by 194 mod 32 = 2 gives 7, matching slots 0 to 6.
        encryptedCount = (28 >>> 194 | 28 << -194) & ~0;
        // 25165824 is 3 << 23; rotating it right by 182 mod 32 = 22 gives 6, the index of the
        // DriverManager URL prefix.
        xorKeyC = 25165824 >>> 182 | 25165824 << ~182 + 1;
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // Runs last because it writes into encryptedStrings, which is allocated on the line above.
        initEncryptedStrings();
    }
}

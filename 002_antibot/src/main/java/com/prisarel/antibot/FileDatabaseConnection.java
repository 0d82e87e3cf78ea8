/*
 * Opens connections to a file-backed SQL database by loading a driver class through a loader that
 * the adapter's config holder builds for the chosen DriverKind. The constructor picks one of two
 * public constructor shapes on that class, and openConnection calls it on each request with a URL
 * made of a prefix string plus the file's absolute path. The driver class name, URL prefix and
 * directory error text come from helper methods. Each helper links a MutableCallSite once, caches
 * it in a CallSiteCache slot, and calls a static method that decrypts and caches an entry of the
 * ciphertext table. The static initializer must fill that table before any helper runs.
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
 * Each instance is bound to one file path, one dialect and one resolved driver constructor, so
 * every connection it opens uses the same driver and URL.
 */
public class FileDatabaseConnection extends AbstractConnectionProvider {

    private final String filePath;
    private final DriverKind dialect;
    private final Constructor<?> driverConstructor;
    private final Properties connectionProperties;

    /**
     * Reorders the arguments for the private constructor, which does all the driver lookup and
     * directory work, so any failure there surfaces here as a RuntimeException.
     */
    public static FileDatabaseConnection create(PluginFacade<?> adapter, DriverKind dialect, File file, Properties connectionProperties) {
        return new FileDatabaseConnection(adapter, dialect, connectionProperties, file);
    }

    @Override
    public ConfigSource getDataSource() {
        return ConfigSource.FILE;
    }

    // Bootstrap that links a call site to a static method of this class.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(FileDatabaseConnection.class, (new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8)), MethodType.fromMethodDescriptorString(ErrorTextDecoder.reveal("", (byte) 46, 68), FileDatabaseConnection.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderK.restore("", (byte) 46, 69)
                    + name + StringDecoderF.decode("", (byte) 46, 65) + type.toString(), e);
        }
    }

    // Obfuscated constants used as array sizes, indexes and decryption keys.
    private static int slotZero = Integer.reverse(0);
    private static int singleArrayLength = Integer.reverse(Integer.MIN_VALUE);
    private static int driverNameKey = 0 >>> 46 | 0 << ~46 + 1;
    private static long classKeyHigh = Long.reverse(-6800223580423972217L);
    private static long classKeyLow = Long.reverse(-1008806316530991104L);
    private static int propertiesArraySize = Integer.reverse(1073741824);
    private static int seedG = (0 >>> 87 | 0 << -87) & ~0;
    private static int seedH = Integer.reverse(Integer.MIN_VALUE);
    private static int extendedArraySize = Integer.reverse(-1610612736);
    private static int zeroJ = 0 >>> 70 | 0 << -70;
    private static int shiftK = Integer.reverse(Integer.MIN_VALUE);
    private static int maskL = Integer.reverse(1073741824);
    private static int objectParamIndex = 6291456 >>> 53 | 6291456 << -53;
    private static int boolParamIndex = 128 >>> 165 | 128 << -165;
    private static int messageSeedInt = Integer.reverse(Integer.MIN_VALUE);
    private static long prefixSeedLong = Long.reverse(-6800223580423972217L);
    private static long prefixKeyLong = Long.reverse(-1008806316530991104L);
    private static int suffixSeedInt = Integer.reverse(1073741824);
    private static long suffixKeyHigh = Long.reverse(-6800223580423972217L);
    private static long suffixKeyLow = Long.reverse(-1008806316530991104L);
    private static int urlStringIndex = Integer.reverse(-1073741824);
    private static long urlKeyHigh = Long.reverse(-6800223580423972217L);
    private static long urlKeyLow = Long.reverse(-1008806316530991104L);
    private static int extendedArgCount = 5 >>> 64 | 5 << ~64 + 1;
    private static int emptyArgCount = (0 >>> 145 | 0 << -145) & ~0;
    private static int shiftAc = Integer.reverse(Integer.MIN_VALUE);
    private static int seedAd = Integer.reverse(1073741824);
    private static int seedAe = Integer.reverse(-1073741824);
    private static int maskAf = (64 >>> 100 | 64 << -100) & ~0;
    private static int maskAg = 0 >>> 222 | 0 << ~222 + 1;
    private static int stringCacheSize = (1048576 >>> 146 | 1048576 << -146) & ~0;
    private static int encryptedStringCount = (131072 >>> 143 | 131072 << ~143 + 1) & ~0;
    /**
     * Set inside initStrings and XORed there with a fixed mask to form the 64-bit DES key used to
     * set up that method's cipher.
     */
    private static long desKeyMaterial;
    /**
     * Lazily filled cache of decrypted strings, indexed like ciphertextStrings. A null slot means
     * it has not been decrypted yet.
     */
    private static String[] plaintextStrings;
    private static String[] ciphertextStrings;

    static {
        plaintextStrings = new String[stringCacheSize];
        ciphertextStrings = new String[encryptedStringCount];
        initStrings();
    }

    /**
     * The driver is resolved before the parent directory is touched. If the driver class or
     * constructor cannot be found, no directories are created and no fields are set.
     */
    private FileDatabaseConnection(PluginFacade<?> adapter, DriverKind dialect, Properties connectionProperties, File file) {
        ConfigHolder configHolder = adapter.getConfigHolder();
        LogFileLayout[] requiredConfigs = new LogFileLayout[singleArrayLength];
        requiredConfigs[slotZero] = dialect.layout;
        // The config holder turns the single-entry layout array into a target whose class loader
        // can see the driver for this dialect.
        ResolvedTarget processed = configHolder.buildTarget(requiredConfigs);

        try {
            // ClassNotFoundException and NoSuchMethodException are both
            // ReflectiveOperationExceptions. They are caught below and wrapped, so callers only
            // see a RuntimeException.
            Class<?> driverClass = processed.loadClass(decryptDriverClassName(driverNameKey, classKeyHigh ^ classKeyLow));

            // Legacy drivers take (String, Properties); others take (String, Properties, String, Object, boolean).
            Constructor<?> constructor;
            // The array sizes and slot indexes come from the static int fields. The legacy shape
            // must resolve to (String, Properties), and the other to (String, Properties, String,
            // Object, boolean), matching the argument arrays built in openConnection.
            if (dialect == DriverKind.LEGACY) {
                Class[] paramTypes = new Class[propertiesArraySize];
                paramTypes[seedG] = String.class;
                paramTypes[seedH] = Properties.class;
                constructor = driverClass.getConstructor(paramTypes);
            } else {
                Class[] paramTypes = new Class[extendedArraySize];
                paramTypes[zeroJ] = String.class;
                paramTypes[shiftK] = Properties.class;
                paramTypes[maskL] = String.class;
                paramTypes[objectParamIndex] = Object.class;
                paramTypes[boolParamIndex] = Boolean.TYPE;
                constructor = driverClass.getConstructor(paramTypes);
            }

            this.driverConstructor = constructor;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }

        // The directory is created only when it is missing. A false return from mkdirs is treated
        // as failure. The exception message is the decrypted prefix, the directory path and the
        // decrypted suffix.
        File parentDir = file.getParentFile();
        if (!parentDir.exists() && !parentDir.mkdirs()) {
            throw new RuntimeException(decryptPathMessage(messageSeedInt, prefixSeedLong ^ prefixKeyLong) + parentDir
                    + decryptPathSuffix(suffixSeedInt, suffixKeyHigh ^ suffixKeyLow));
        }

        this.dialect = dialect;
        // The absolute path is stored so the connection URL does not depend on the working
        // directory at the time openConnection runs.
        this.filePath = file.getAbsolutePath();
        this.connectionProperties = connectionProperties;
    }

    @Override
    protected Connection openConnection() throws SQLException {
        try {
            Object connection;
            if (this.dialect == DriverKind.LEGACY) {
                // The URL is the decrypted prefix followed directly by the absolute file path,
                // with no separator added. The same prefix string is reused from the cache after
                // the first decryption.
                connection = this.driverConstructor.newInstance(new Object[]{decryptUrlPrefix(urlStringIndex, urlKeyHigh ^ urlKeyLow)
                        + this.filePath, this.connectionProperties});
            } else {
                Constructor ctor = this.driverConstructor;
                Object[] args = new Object[extendedArgCount];
                // Only the URL and properties carry data. The two Object-typed slots are null, and
                // the boolean slot is true only when maskAg is non-zero.
                args[emptyArgCount] = decryptUrlPrefix(urlStringIndex, urlKeyHigh ^ urlKeyLow) + this.filePath;
                args[shiftAc] = this.connectionProperties;
                args[seedAd] = null;
                args[seedAe] = null;
                args[maskAf] = maskAg != 0;
                connection = ctor.newInstance(args);
            }

            return (Connection) connection;
        } catch (ReflectiveOperationException e) {
            // When the driver constructor itself throws, reflection wraps the error in an
            // InvocationTargetException. An SQLException cause is unwrapped so callers see the
            // driver's own SQL error. Anything else is wrapped unchecked.
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Builds an 8-byte DES key from the 64-bit value and sets up a decrypting cipher with an
     * all-zero IV. It then fills ciphertextStrings through the switch on index. Any Throwable,
     * checked or not, is rethrown unchanged from the static initializer.
     */
    private static void initStrings() {
        try {
            desKeyMaterial = -2208987152513825403L;
            long key = desKeyMaterial ^ 0xAFEEADED4E2664BFL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the key big-endian: byte i is bits (63-8i) down to (56-8i). For example, a
            // key of 0x0102030405060708 yields the bytes 01, 02, 03, 04, 05, 06, 07, 08.
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int index = 0;
            byte prime = 1;

            while (true) {
                while (index < prime) {
                    switch (index) {
                        case 0:
                            ciphertextStrings[0] = CipherStringDecoder.unmask("", (byte) 119, 66);
                            ciphertextStrings[1] = StringDecoderB2.reveal("", (byte) 119, 68);
                            ciphertextStrings[2] = StringDecoderB2.reveal("", (byte) 119, 68);
                            ciphertextStrings[3] = ErrorStringDecoder.decode("", (byte) 119, 65);
                            break;
                        case 1:
                            ciphertextStrings[0] = Base64TextDecoder.decode("", (byte) 119, 65);
                            ciphertextStrings[1] = StringDecoderD.unmask("", (byte) 119, 66);
                            ciphertextStrings[2] = CipherStringDecoder.decode("", (byte) 119, 65);
                            ciphertextStrings[3] = StringDecoderB.reveal("", (byte) 119, 68);
                            break;
                        case 2:
                            ciphertextStrings[0] = StringDecoderE.unscramble("", (byte) 119, 67);
                            break;
                        case 4:
                            ciphertextStrings[0] = ArrayStringDecoder.unmask("", (byte) 119, 66);
                            break;
                        default:
                            break;
                    }

                    ++index;
                }

                return;
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Looked up by name from the bootstrap method.
    private static String a(int index, long secret) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Callers pass high ^ low, which this method XORs with two more constants, so the DES key
        // is four values XORed together. The key is derived on every call, but decryption runs
        // only on a cache miss.
        long key = (secret ^ 0x4FL ^ 0xAFEEADED4E2664BFL);
        // A slot is decrypted at most once when calls come one at a time. After that, the cached
        // plaintext is returned without creating a Cipher.
        if (plaintextStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA.decode("", (byte) 10, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted, and read as UTF-8. A bad padding or
            // block size exception propagates out of this method as a checked exception.
            plaintextStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(ciphertextStrings[index])), StandardCharsets.UTF_8);
        }

        return plaintextStrings[index];
    }

    /**
     * The unchecked generic cast lets a checked Throwable escape without being declared. The
     * RuntimeException return type only lets callers write throw; this method never returns
     * normally.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 of CallSiteCache holds the linked call site for this helper. Slot 1 holds the
     * bootstrap handle. Slots 2, 3 and 4 belong to the other three decrypt helpers.
     */
    private static String decryptUrlPrefix(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // If linking fails with a LinkageError, that error is cached in the slot. Every
                // later call then rethrows the same error from linked.get() instead of retrying.
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the target type to be exactly (int, long) returning String.
            // This holds because site() rejects any call site whose target type differs from
            // decryptType().
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Finds the bootstrap method once and caches the handle in slot 1. Reflective failures are
     * converted to the matching LinkageError so they can be cached and rethrown like link errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(FileDatabaseConnection.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Must match the bootstrap method's parameter list of Lookup, String and MethodType returning
     * Object, or findStatic throws NoSuchMethodException.
     */
    private static MethodType bootstrapType() {
        Class[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * This is the call-site type every decrypt helper invokes with, and the type the bootstrap
     * adapts its target to.
     */
    private static MethodType decryptType() {
        Class[] types = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Same linking and caching pattern as decryptUrlPrefix, using slot 2. The constructor uses it
     * to get the name of the driver class to load.
     */
    private static String decryptDriverClassName(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 3. Produces the text placed before the directory path in the mkdirs failure message.
     */
    private static String decryptPathMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Slot 4. Produces the text placed after the directory path in the same failure message.
     */
    private static String decryptPathSuffix(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from trying to link it, one per slot, so a
     * link attempt succeeds or fails once and every later call sees the same outcome.
     */
    private static final class CallSiteCache {
        /**
         * Fixed at five slots. Indexes outside 0 to 4 throw IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps the first entry stored. If two threads race, the loser's entry
            // is dropped, and both return whatever is in the slot.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * A cached failure is rethrown on every access, so a slot that failed to link stays
         * failed.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * args is lookup, name and type, so args[2] is the requested MethodType. The result must
         * be a CallSite whose target has exactly that type. Errors pass through unchanged, and
         * other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return result;
        }

        /**
         * Accepts only bootstrap handles with at least two parameters whose first is a Lookup. It
         * passes the bootstrap result through an identity handle of the class in args[2], which
         * casts it to that type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * An existing LinkageError cause is reused as is. Otherwise the error type matches the
         * exception: IllegalAccessError, NoSuchMethodError, NoSuchFieldError, or
         * IncompatibleClassChangeError as the default. The original cause, or the exception
         * itself, is attached as the cause.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            LinkageError le;
            if (ex.getCause() instanceof LinkageError) {
                le = (LinkageError) ex.getCause();
            } else {
                le = new IncompatibleClassChangeError(ex.getMessage());
                if (ex instanceof IllegalAccessException) {
                    le = new IllegalAccessError(ex.getMessage());
                }

                if (ex instanceof NoSuchMethodException) {
                    le = new NoSuchMethodError(ex.getMessage());
                }

                if (ex instanceof NoSuchFieldException) {
                    le = new NoSuchFieldError(ex.getMessage());
                }

                le.initCause(ex.getCause() == null ? ex : ex.getCause());
            }

            return le;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, so Throwables from invokeExact reach callers
         * without being wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

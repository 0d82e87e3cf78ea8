/*
 * Opens JDBC connections to a database file for ConnectionHolder, using one of two paths. In the
 * first, a driver class is loaded by name and DriverManager builds the connection. In the second,
 * a driver class is loaded through a class loader made from three dependencies, and its (String,
 * String, Properties) constructor is called reflectively. Fixed strings such as class names and
 * error messages are kept encrypted in a static table. Each is fetched through a decode method
 * that links a call site once per LinkageCell slot and invokes it, reaching method a, which
 * decrypts the entry and caches it. The static initializer must fill encryptedStrings before any
 * decode call, and all of this state is static and shared by every instance.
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
 * Supplies connections for ConnectionHolder; instances are built only through create, and the
 * choice of driver path is fixed at construction.
 */
public class DriverConnection extends ConnectionHolder {

    /**
     * Each index and key pair below is passed to one decode method; where a mask field exists, the
     * key is XORed with it (or, for jdbcUrlIndex, the index is ANDed with it) at the call site
     * before use.
     */
    private static int jdbcPrefixIndex;
    private static long jdbcPrefixKey;
    private static int jdbcUrlIndex;
    private static int jdbcUrlIndexMask;
    private static long jdbcUrlKey;
    private static int driverNameIndex = (0 >>> 54 | 0 << ~54 + 1) & ~0;
    private static long driverNameKey = Long.reverse(2214657409576793934L);
    private static int driverErrorIndex;
    private static long driverErrorKey;
    private static long driverErrorMask;
    private static int driverClassIndex;
    private static long driverClassKey;
    private static long driverClassMask;
    private static int dirErrorIndex;
    private static long dirErrorKey;
    private static long dirErrorMask;
    private static int fileErrorIndex;
    private static long fileErrorKey;
    private static long fileErrorMask;
    /**
     * Lengths of decryptedStrings and encryptedStrings; a reads both arrays at the same index, so
     * an index must be in range for both.
     */
    private static int decryptedCacheSize;
    private static int encryptedCount;
    /**
     * Seed from which initStringTable derives its DES key; it is set inside initStringTable
     * itself, not at declaration.
     */
    private static long stringKeySeed;
    // Lazily filled cache of decrypted strings, indexed like encryptedStrings
    private static String[] decryptedStrings;
    // Base64 encoded, DES encrypted strings
    private static String[] encryptedStrings;

    /**
     * Holds the absolute path of the database file, not a full URL; openConnection prepends a
     * decoded string to it.
     */
    private final String jdbcUrl;
    /**
     * Null selects the DriverManager path in openConnection; otherwise this is the driver's
     * (String, String, Properties) constructor.
     */
    private final Constructor<?> driverConstructor;
    /**
     * Passed unchanged to every connection opened by this instance.
     */
    private final Properties connectionProperties;

    static {
        // Index and key fields are assigned before the arrays are sized and before initStringTable
        // runs, because the table fill writes into encryptedStrings.
        driverErrorIndex = 2097152 >>> 245 | 2097152 << ~245 + 1;
        driverErrorKey = Long.reverse(2791118161880217422L);
        driverErrorMask = Long.reverse(4035225266123964416L);
        driverClassIndex = (32 >>> 132 | 32 << ~132 + 1) & ~0;
        driverClassKey = Long.reverse(2791118161880217422L);
        driverClassMask = Long.reverse(4035225266123964416L);
        dirErrorIndex = (-2147483647 >>> 63 | -2147483647 << -63) & ~0;
        dirErrorKey = Long.reverse(2791118161880217422L);
        dirErrorMask = Long.reverse(4035225266123964416L);
        fileErrorIndex = Integer.reverse(536870912);
        fileErrorKey = Long.reverse(2791118161880217422L);
        fileErrorMask = Long.reverse(4035225266123964416L);
        jdbcPrefixIndex = 655360 >>> 17 | 655360 << -17;
        jdbcPrefixKey = Long.reverse(2214657409576793934L);
        jdbcUrlIndex = -1073741824 >>> 61 | -1073741824 << ~61 + 1;
        jdbcUrlIndexMask = Integer.reverse(-1);
        jdbcUrlKey = Long.reverse(2214657409576793934L);
        decryptedCacheSize = Integer.reverse(-536870912);
        encryptedCount = 1792 >>> 72 | 1792 << -72;
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCount];
        // Runs last so that both arrays already exist when the table is filled.
        initStringTable();
    }

    /**
     * Builds a DES decrypting cipher and fills encryptedStrings; any failure escapes unchecked
     * through rethrow, so class initialization fails.
     */
    private static void initStringTable() {
        try {
            stringKeySeed = 8281909314836249956L;
            // XORs the seed with the same constant that a also applies, giving the 64-bit DES key.
            long key = stringKeySeed ^ 0x85b3dfc65257693aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the key big-endian: for 0x0102030405060708 the bytes come out 01 through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the i higher bytes, and >>>56 brings byte i down, so
                // for i = 1 the example gives 0x02.
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec uses the first eight key bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passes set to 1, only pass 0 runs, so the case 0 assignments are the ones that
            // fill the table.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encryptedStrings[0] = EncodedLabels.decode("",
                                (byte) 5, 70);
                        encryptedStrings[1] = EncodedMessages.unmask("",
                                (byte) 5, 66);
                        encryptedStrings[2] = EncodedNames.decipher("",
                                (byte) 5, 69);
                        encryptedStrings[3] = EncodedPaths.unscramble("",
                                (byte) 5, 67);
                        encryptedStrings[4] = EncodedDescriptors.decipher("",
                                (byte) 5, 69);
                        encryptedStrings[5] = EncodedKeys.decode("",
                                (byte) 5, 70);
                        encryptedStrings[6] = EncodedLabels.unscramble("",
                                (byte) 5, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedValues.decipher("",
                                (byte) 5, 69);
                        encryptedStrings[1] = EncodedTokens.restore("",
                                (byte) 5, 68);
                        encryptedStrings[2] = EncodedTexts.decipher("",
                                (byte) 5, 69);
                        encryptedStrings[3] = EncodedEntries.restore("",
                                (byte) 5, 68);
                        encryptedStrings[4] = EncodedFields.unmask("",
                                (byte) 5, 66);
                        encryptedStrings[5] = EncodedSymbols.restore("",
                                (byte) 5, 68);
                        encryptedStrings[6] = EncodedValues.reveal("",
                                (byte) 5, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedConstants.restore("",
                                (byte) 5, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedPaths.unscramble("",
                                (byte) 5, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked Throwable leave without a throws clause; the JVM then reports
            // the failure from this static initializer.
            throw rethrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrapCallSite
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with 0x1c and the initStringTable constant, so callers must
        // pass a key that produces the right DES key after both XORs.
        long desKey = key ^ 0x1cL ^ 0x85b3dfc65257693aL;
        // A non-null entry is reused, so each index is decrypted at most once while it stays
        // cached.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception
                // with a decoded message, and the original exception is not attached as its cause.
                throw new RuntimeException(ButtonText.decode("",
                        (byte) 88, 70));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in initStringTable.
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it, reads the bytes as UTF-8 and caches
            // the result at the same index.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    protected Connection openConnection() throws SQLException {
        if (driverConstructor != null) {
            try {
                // The driver constructor receives the decoded prefix joined to the path, the bare
                // path, and the properties, in that order.
                return (Connection) driverConstructor.newInstance(
                        decodeJdbcPrefix(jdbcPrefixIndex, jdbcPrefixKey) + jdbcUrl, jdbcUrl, connectionProperties);
            } catch (ReflectiveOperationException e) {
                // newInstance wraps exceptions from the constructor, so an SQLException is
                // unwrapped to reach callers as thrown; other reflective failures become
                // unchecked.
                if (e.getCause() instanceof SQLException) {
                    throw (SQLException) e.getCause();
                }
                throw new RuntimeException(e);
            }
        }
        // DriverManager path: the URL is a decoded string joined to the absolute path, and it
        // relies on a driver having been registered by the Class.forName call in the constructor.
        return DriverManager.getConnection(decodeJdbcUrl(jdbcUrlIndex & jdbcUrlIndexMask, jdbcUrlKey) + jdbcUrl, connectionProperties);
    }

    @Override
    public ConnectionConfig getSource() {
        return ConnectionConfig.FILE;
    }

    /**
     * Picks the driver path, makes sure the database directory exists, then stores the path and
     * properties.
     */
    private DriverConnection(ClassSourceRef<?> databaseProps, File newFile, Properties connectionProperties) {
        // The system driver is used only in BUNDLED mode with preferSystemDriver set; every other
        // combination takes the isolated loader path.
        if (databaseProps.getSettings().getMode() == ProtectionMode.BUNDLED && databaseProps.getSettings().preferSystemDriver()) {
            try {
                // Loading the class by name initializes it; a missing class becomes an unchecked
                // exception carrying a decoded message and the original error.
                Class.forName(decodeDriverName(driverNameIndex, driverNameKey));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(decodeDriverError(driverErrorIndex, driverErrorKey ^ driverErrorMask), e);
            }
            driverConstructor = null;
        } else {
            EntryProvider entry = databaseProps.getEntryProvider();
            // Builds a class loader from the three driver dependencies so the driver class is
            // loaded from those artifacts.
            ClassLoaderHolder classLoader = entry.createClassLoader(new Dependency[]{
                    BootstrapConstants.DRIVER_CORE, BootstrapConstants.DRIVER_API, BootstrapConstants.DRIVER_RUNTIME});
            try {
                Class<?> driverClass = classLoader.loadClass(decodeDriverClass(driverClassIndex, driverClassKey ^ driverClassMask));
                // The driver must expose a public constructor taking (String, String, Properties),
                // which openConnection calls.
                driverConstructor = driverClass.getConstructor(String.class, String.class, Properties.class);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        File parent = newFile.getParentFile();
        // mkdirs runs only when the directory is missing; if it returns false, construction fails
        // with a message that includes the parent path.
        if (!parent.exists() && !parent.mkdirs()) {
            throw new RuntimeException(decodeDirError(dirErrorIndex, dirErrorKey ^ dirErrorMask)
                    + parent + decodeFileError(fileErrorIndex, fileErrorKey ^ fileErrorMask));
        }

        // getAbsolutePath fixes the path at construction, so later changes to the working
        // directory do not affect it.
        jdbcUrl = newFile.getAbsolutePath();
        this.connectionProperties = connectionProperties;
    }

    /**
     * The only way to build an instance, since the constructor is private.
     */
    public static DriverConnection create(ClassSourceRef<?> databaseProps, File newFile, Properties connectionProperties) {
        return new DriverConnection(databaseProps, newFile, connectionProperties);
    }

    /**
     * Finds static method a with a type parsed from a decoded descriptor, adapts it with asType to
     * the requested type, and wraps it in a MutableCallSite; failures are reported with the name
     * and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(DriverConnection.class, "a",
                    MethodType.fromMethodDescriptorString(EncodedDescriptors.decode("", (byte) 79, 70),
                            DriverConnection.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(EncodedErrors.unmask("", (byte) 79, 66) + name
                    + EncodedSeparators.reveal("", (byte) 79, 65) + type.toString(), exception);
        }
    }

    /**
     * Returns RuntimeException only so callers can write throw rethrow(...); the unchecked cast
     * makes any Throwable escape undeclared.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links slot 0 on first use: the bootstrap handle builds a call site of type (int, long)
     * String, and keep stores the site or the LinkageError so later calls reuse it or rethrow the
     * same error.
     */
    private static String decodeJdbcPrefix(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(0);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) String; the String cast and the int and
            // long arguments give that, and site has already checked the target type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Passes the target's exceptions, checked ones included, to the caller unchanged.
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Looks up a static method of type bootstrapType in this class and caches the handle, or the
     * mapped LinkageError, in slot 1; every decode method links through this handle.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell linked = LinkageCell.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(1,
                        MethodHandles.lookup()
                        .findStatic(DriverConnection.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into the matching LinkageError so callers
                // see one kind of error.
                linked = LinkageCell.keep(1, null, LinkageCell.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrapCallSite's (Lookup, String, MethodType) parameters with an Object
        // result.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decoderType() {
        // Matches a's (int, long) parameters and String result; site compares the linked target
        // against this type.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decodeJdbcPrefix, using slot 2; its result is joined to the path on
     * the DriverManager path.
     */
    private static String decodeJdbcUrl(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(2, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 3; the result is the class name loaded by Class.forName.
     */
    private static String decodeDriverName(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(3, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 4; the result is the message used when the driver class is
     * missing.
     */
    private static String decodeDriverError(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(4);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(4, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 5; the result is the class name loaded through the
     * dependency class loader.
     */
    private static String decodeDriverClass(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(5);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(5, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 6; the result is the text placed before the parent path in
     * the directory error.
     */
    private static String decodeDirError(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(6);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(6, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    /**
     * Same linking pattern, using slot 7; the result is the text placed after the parent path in
     * the directory error.
     */
    private static String decodeFileError(int index, long key) {
        LinkageCell linked = LinkageCell.cells.get(7);
        if (linked == null) {
            try {
                linked = LinkageCell.keep(7, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError error) {
                linked = LinkageCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw LinkageCell.pass(thrown);
        }
    }

    // Holds a linked call site or handle per slot, or the error that linking raised
    private static final class LinkageCell {
        /**
         * Eight slots: 0 and 2 to 7 for the decode methods, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet installs a cell only if the slot is empty, so when two threads link at
            // once both get the cell that won, and a stored error is never retried.
            cells.compareAndSet(cell, null, new LinkageCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cell that recorded a failure throws that same error each time it is read.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap, then checks that the result is a CallSite whose target type
         * equals arguments[2], the requested type.
         */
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

        /**
         * Requires a bootstrap with at least two parameters whose first is Lookup, then passes its
         * result through an identity handle for the class in arguments[2].
         */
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

        /**
         * Returns a LinkageError cause as it is; otherwise it chooses IllegalAccessError,
         * NoSuchMethodError or NoSuchFieldError by exception type, falling back to
         * IncompatibleClassChangeError.
         */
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
            // Keeps the underlying cause when there is one, otherwise the exception itself, so the
            // original trace survives.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, used to pass a call site target's
         * exceptions through.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}

/*
 * Opens JDBC connections to a local database file through a driver class loaded in its own class
 * loader, with the driver class name, URL prefix and error text held as encrypted table entries.
 * The constructor loads the driver class from the connector type's resource location, picks a
 * constructor that fits that type and makes sure the file's parent directory exists.
 * openConnection then calls that constructor with the URL prefix plus the absolute path and the
 * given properties. Each string comes from a decode helper that links a call site once, and its
 * target decrypts one Base64 entry and caches the plain text by index.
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

public class ConnectionFactory extends AbstractConnectionProvider {

    /**
     * Absolute path of the database file, appended to the decrypted URL prefix on every
     * connection.
     */
    private final String path;
    /**
     * Properties handed unchanged to the driver constructor on each connection.
     */
    private final Properties decodedStrings;
    /**
     * Driver constructor chosen once by connector type; its parameter list must match the argument
     * array built in openConnection.
     */
    private final Constructor<?> zeroB;
    private final ConnectorType connectorType;

    /**
     * Set in initTables; XORed with a fixed constant there to form the 8 DES key bytes.
     */
    private static long decodedCache;
    /**
     * Integer.reverse moves the sign bit to bit 0, so this is 1: the location array holds exactly
     * one entry.
     */
    private final static int typeCount = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Reverse of 0 is 0, the slot that receives the connector's location.
     */
    private final static int encodedStrings = Integer.reverse(0);
    /**
     * Both shifts of 0 give 0, so the driver class name is table entry 0.
     */
    private final static int classNameIndex = 0 >>> 215 | 0 << ~215 + 1;
    private final static long encodedStrings2 = Long.reverse(825736583759661901L);
    private final static long driverNameIndex = Long.reverse(-864691128455135232L);
    /**
     * The pattern x >>> n | x << ~n + 1 rotates x right by n (~n + 1 is -n, and shifts use n mod
     * 32); with 1 and 224 mod 32 = 0 this stays 1, and ANDed with maskP (reverse of -1, which is
     * -1) gives index 1 for the message prefix.
     */
    private final static int maskO = (1 >>> 224 | 1 << ~224 + 1) & ~0;
    private final static int maskP = Integer.reverse(-1);
    private final static long seedQ = Long.reverse(-38954544695473331L);
    /**
     * 2^20 rotated right by 115 mod 32 = 19 gives 2; -1 rotates to -1, so the message suffix is
     * index 2.
     */
    private final static int countR = (1048576 >>> 115 | 1048576 << ~115 + 1) & ~0;
    private final static int seedHighA = (-1 >>> 206 | -1 << ~206 + 1) & ~0;
    /**
     * Same expression as seedQ, so prefix and suffix are decrypted with the same key argument.
     */
    private final static long keyHighPart = Long.reverse(-38954544695473331L);
    /**
     * 0x60000000 (bits 29 and 30) rotated right by 93 mod 32 = 29 lands on bits 0 and 1, giving
     * index 3 for the URL prefix.
     */
    private final static int cacheSize = 1610612736 >>> 93 | 1610612736 << -93;
    /**
     * flagV and countW repeat encodedStrings2 and driverNameIndex, so the URL prefix and the class
     * name get the same key.
     */
    private final static long flagV = Long.reverse(825736583759661901L);
    private final static long countW = Long.reverse(-864691128455135232L);
    /**
     * 2^13 rotated right by 139 mod 32 = 11 gives 4.
     */
    private final static int seedAh = 8192 >>> 139 | 8192 << -139;
    /**
     * Reversing bit 29 sets bit 2, so this is also 4, matching the four table slots 0 to 3.
     */
    private final static int encodedSize = Integer.reverse(536870912);
    /**
     * Plain-text cache, one slot per encrypted entry; null means not yet decrypted.
     */
    private static String[] zeroIndex = new String[seedAh];
    private static String[] encodedValues = new String[encodedSize];

    static {
        // Must run before any decode helper, because a() reads encodedValues by index.
        initTables();
    }

    @Override
    public DatabaseType getType() {
        return DatabaseType.LOCAL_FILE;
    }

    /**
     * Static factory; only reorders the arguments for the private constructor.
     */
    public static ConnectionFactory create(PluginBridge<?> bridge, ConnectorType connectorType, File file, Properties properties) {
        return new ConnectionFactory(bridge, connectorType,
                properties, file);
    }

    // Fills the table of encrypted strings that a(int, long) decrypts on demand.
    private static void initTables() {
        try {
            decodedCache = -5561856950987542832L;
            long seed = decodedCache;
            seed ^= 0x8eb6f8d36a0c39e8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are the long in big-endian order: byte 0 is the top 8 bits, and byte i is
            // bits shifted left by 8*i then taken from the top.
            keyBytes[0] = (byte)((int)(seed >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(seed << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encodedValues[0] = StringCipherB.decode("", (byte)92, 68);
                        encodedValues[1] = ConnectionTexts.decode("", (byte)92, 70);
                        encodedValues[2] = CipherStringsDelta.decode("", (byte)92, 69);
                        encodedValues[3] = CipherTextDecoderOne.decode("", (byte)92, 68);
                        break;
                    case 1:
                        encodedValues[0] = StringDecoderF.decode("", (byte)92, 68);
                        encodedValues[1] = StringDecoder17.decode("", (byte)92, 70);
                        encodedValues[2] = StringDecoder7.decode("", (byte)92, 70);
                        encodedValues[3] = StringDecoder2.decode("", (byte)92, 67);
                        break;
                    case 2:
                        encodedValues[0] = StringDecoder5.decode("", (byte)92, 66);
                        break;
                    case 4:
                        encodedValues[0] = StringDecoder12.decode("", (byte)92, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged as an unchecked throw, so class initialization fails
            // with the same throwable.
            throw rethrow(thrown);
        }
    }

    @Override
    protected Connection openConnection() throws SQLException {
        try {
            // Index 3 (see cacheSize) selects the URL prefix; the file path follows it directly.
            String url = decodeUrlPrefix(cacheSize, flagV ^ countW) + this.path;

            // BASIC drivers take (url, properties); the other type takes five arguments, here two
            // nulls and false after url and properties, matching the constructor chosen in the
            // constructor.
            Object connection = connectorType == ConnectorType.BASIC ?
                    zeroB.newInstance(new Object[]{url, this.decodedStrings}) :
                    zeroB.newInstance(new Object[]{url, this.decodedStrings, null, null, false});

            return (Connection)connection;
        } catch (ReflectiveOperationException exception) {
            // Constructor failures arrive wrapped in InvocationTargetException; an SQLException
            // cause is unwrapped so callers see the driver's own error.
            if (exception.getCause() instanceof SQLException) {
                throw (SQLException)exception.getCause();
            } else {
                throw new RuntimeException(exception);
            }
        }
    }

    private ConnectionFactory(PluginBridge<?> broker, ConnectorType connectorType, Properties properties, File file) {
        ClassDefinerHelper classDefiner = broker.getClassDefiner();
        // One slot (typeCount is 1), filled at index 0 with the connector's location, so the
        // loader sees only that resource.
        ResourceLocation[] locations = new ResourceLocation[typeCount];
        locations[encodedStrings] = connectorType.location;
        DriverClassLoader classLoader = classDefiner.createClassLoader(locations);

        try {
            // Entry 0 of the table is the driver class name, loaded through the isolated loader
            // rather than this class's loader.
            Class<?> driverClass = classLoader.loadClass(decodeClassName(classNameIndex, encodedStrings2 ^
                    driverNameIndex));

            zeroB = connectorType == ConnectorType.BASIC ? driverClass.getConstructor(new Class<?>[]{String.class, Properties.class}) :
                    driverClass.getConstructor(new Class<?>[]{
                            String.class,
                            Properties.class,
                            String.class,
                            Object.class,
                            boolean.class
                    });
        } catch (ReflectiveOperationException exception) {
            throw new RuntimeException(exception);
        }

        File parent = file.getParentFile();
        // mkdirs is tried only when the parent is missing; a false result there means the
        // directory could not be created, and construction stops with entries 1 and 2 wrapped
        // around the path.
        if (!parent.exists() && !parent.mkdirs()) {
            throw new RuntimeException(decodeMessagePrefix(maskO &
                    maskP, seedQ) + parent + decodeMessageSuffix(countR & seedHighA, keyHighPart));
        } else {
            this.connectorType = connectorType;
            this.path = file.getAbsolutePath();
            this.decodedStrings = properties;
        }
    }

    // Decrypts and caches an entry of the string table; found by its name "a" in bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The passed key is XORed with 47 and then the same constant as in initTables, so the
        // caller's value is not the raw DES key.
        key ^= 47L;
        key ^= 0x8eb6f8d36a0c39e8L;
        // Decrypts at most once per index under normal use; later calls return the cached string,
        // though two threads may both decrypt the same slot.
        if (zeroIndex[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ChatMessageTable.decode("", (byte)40, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded, decrypted and read as UTF-8 before being cached.
            zeroIndex[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedValues[index])), StandardCharsets.UTF_8);
        }

        return zeroIndex[index];
    }

    /**
     * Links any call site to a(int, long), adapted with asType to the requested site type;
     * failures report the site name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringsTheta.decode("", (byte) 124, 68), ConnectionFactory.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(StringDecoderC.decode("", (byte) 124, 68) + name + TextDecoderC.decode("", (byte)124, 65) + type.toString(), exception);
        }
    }

    /**
     * Unchecked cast to the type variable is erased, so any Throwable, checked or not, escapes
     * without a throws clause; the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeUrlPrefix(int index, long key) {
        // Cell 0 caches this helper's call site; the first call links it, and a LinkageError is
        // cached too, so every later call rethrows it.
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, CallSiteLinker.site(lookupBootstrap(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                linker = CallSiteLinker.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type that site checks against
            // siteType.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle lookupBootstrap() {
        // Cell 1 caches the bootstrap handle shared by all four decode helpers.
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ConnectionFactory.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // Reflective lookup errors are turned into the matching LinkageError before
                // caching, so callers only ever see errors from get.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure));
            } catch (LinkageError failure) {
                linker = CallSiteLinker.keep(1, null, failure);
            }
        }
        return (MethodHandle) linker.get();
    }

    private static MethodType bootstrapType() {
        // Standard invokedynamic bootstrap signature: lookup, site name, site type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decodeClassName(int index, long key) {
        // Cell 2: same linking pattern as decodeUrlPrefix, used for the driver class name.
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.site(lookupBootstrap(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                linker = CallSiteLinker.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeMessagePrefix(int index, long key) {
        // Cell 3: same pattern, used for the start of the directory error text.
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.site(lookupBootstrap(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                linker = CallSiteLinker.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decodeMessageSuffix(int index, long key) {
        // Cell 4: same pattern, used for the end of the directory error text.
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.site(lookupBootstrap(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError failure) {
                linker = CallSiteLinker.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the error that linking produced; five cells cover four call
     * sites and one bootstrap handle.
     */
    private final static class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first stored result; the winner is read back, so racing
            // threads all use one value.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the cached error on each call instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // arguments[2] is the requested site type, so a site whose target type differs is
                // rejected with WrongMethodTypeException.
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
                // Requires a lookup-first bootstrap with at least two parameters, then converts
                // its result through identity on the class in arguments[2].
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2])
                            .invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the error type follows the
            // exception type, with IncompatibleClassChangeError as the default.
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
            // The cause points at the original exception, or its own cause when it has one.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-throw trick as rethrow, for link and invoke failures.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

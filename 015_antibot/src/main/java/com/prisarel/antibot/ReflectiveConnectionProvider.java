/*
 * Opens database connections by loading a driver class through a plugin class loader and calling
 * one of its constructors reflectively, treating the new object as a JDBC Connection. The
 * constructor resolves the driver class name, picks a two- or five-argument constructor by dialect
 * and makes sure the database file's directory exists. openConnection builds a URL from a
 * decrypted prefix plus the file's absolute path. Each literal comes from decryptString0 to
 * decryptString3, which link a call site once, cached in Linkage.cells, whose target is method a;
 * a decrypts one entry of encodedStrings and caches it.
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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Instances come only from the static create methods because the constructor is private; each
 * instance resolves one driver constructor and reuses it for every connection.
 */
public class ReflectiveConnectionProvider extends AbstractConnectionProvider {

    /**
     * Set inside initEncodedStrings and read only there, where it is XORed with a fixed mask to
     * form that method's key.
     */
    private static long cipherKey;

    /**
     * Count and slots for the two-parameter (String, Properties) constructor lookup used when the
     * dialect is FIRST; simpleUrlIndex is the URL slot for the matching two-value argument array.
     */
    private static int simpleCtorArgCount;
    private static long driverNameKey;
    private static int driverNameSalt;
    private static int stringSimpleIndex;
    private static int simpleUrlIndex;
    private static int propertiesSimpleIndex;

    /**
     * Count and slots for the five-parameter signature looked up for every other dialect: String,
     * Properties, String, Object, boolean.
     */
    private static int simpleParamCount;
    private static int stringParamIndex;
    private static int propertiesParamIndex;
    private static int boolParamIndex;
    private static int paramIndexThree;
    private static int objectParamIndex;

    /**
     * Slots for the five values passed in openConnection; their order must match the parameter
     * order above, for example label goes to slot 2, which the lookup typed as String.
     */
    private static int ctorArgCount;
    private static int urlArgIndex;
    private static int propertiesArgSlot;
    private static int urlArgSlot;
    private static int extraArgIndex;
    private static int boolArgIndex;

    /**
     * simpleArgCount and propertiesArgIndex build the two-value argument array; siteArgOne,
     * siteArgTwo and siteArgSeven are table indices handed to the decrypt methods.
     */
    private static int simpleArgCount;
    private static int propertiesArgIndex;
    private static int siteArgSeven;
    private static int siteArgOne;
    private static int siteArgTwo;

    /**
     * Turned into a boolean by testing against zero, so its value 0 becomes false in the last
     * constructor argument.
     */
    private static int autoCommitFlag;

    /**
     * Seeds for the decrypt methods, some used directly and some in XOR pairs; a derives the
     * decryption key from the seed, so changing a seed changes the key used for its index.
     */
    private static long siteKeyOne;
    private static long siteKeyTwo;
    private static long siteKeyThree;
    private static long siteKeyFour;
    private static long siteKeyFive;

    /**
     * All bits set, so siteArgOne & siteMaskOne leaves the index unchanged: 1 & -1 = 1.
     */
    private static int siteMaskOne;

    /**
     * Length of the data-file array passed to createClassLoader, which holds just the dialect's
     * data file.
     */
    private static int stringArrayLength;
    /**
     * Both tables have four slots, so valid indices for a are 0 to 3; decodedStrings starts all
     * null, which a reads as not yet decrypted.
     */
    private static int decodedCount;
    private static int encodedCount;
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    static {
        // Long.reverse flips the bit order of each literal, so every stored seed is the
        // bit-reversed form of the number written here.
        stringArrayLength = 1;
        simpleCtorArgCount = 2;
        driverNameSalt = 0;
        driverNameKey = Long.reverse(4369606233185110559L);
        stringSimpleIndex = 0;
        propertiesSimpleIndex = 1;
        simpleParamCount = 5;
        stringParamIndex = 0;
        propertiesParamIndex = 1;
        paramIndexThree = 2;
        objectParamIndex = 3;
        boolParamIndex = 4;
        siteArgOne = 1;
        siteMaskOne = -1;
        siteKeyTwo = Long.reverse(4369606233185110559L);
        siteArgTwo = 2;
        siteKeyOne = Long.reverse(-962655725621556705L);
        siteKeyFive = Long.reverse(-3602879701896396800L);
        siteArgSeven = 3;
        siteKeyThree = Long.reverse(-962655725621556705L);
        siteKeyFour = Long.reverse(-3602879701896396800L);
        ctorArgCount = 5;
        urlArgIndex = 0;
        propertiesArgSlot = 1;
        urlArgSlot = 2;
        extraArgIndex = 3;
        boolArgIndex = 4;
        autoCommitFlag = 0;
        simpleArgCount = 2;
        simpleUrlIndex = 0;
        propertiesArgIndex = 1;
        decodedCount = 4;
        encodedCount = 4;
        // The tables must be allocated before initEncodedStrings runs, since it writes into
        // encodedStrings.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    /**
     * label and extra are passed unchanged as the third and fourth constructor arguments when the
     * dialect is SECOND or later; either may be null.
     */
    @Nullable
    private final String label;
    @Nullable
    private final Object extra;

    /**
     * Decides which constructor signature was resolved and which argument array openConnection
     * builds.
     */
    private final Dialect dialect;

    private final String absolutePath;
    private final Properties properties;

    /**
     * Resolved once in the constructor and invoked for every new connection.
     */
    private final Constructor<?> driverConstructor;

    // Constructor methods
    private ReflectiveConnectionProvider(
            PluginBridge<?> pluginBridge,
            Dialect dialect,
            File dbFile,
            Properties properties,
            @Nullable String sslVersion,
            @Nullable Object sslSocketFactory
    ) {
        super();

        // Builds a class loader over a one-entry array holding the dialect's data file; the driver
        // class is loaded through it.
        ClassChecker classChecker = pluginBridge.getServerInfo();
        PluginDataFile[] requiredDatabaseDrivers = new PluginDataFile[stringArrayLength];
        requiredDatabaseDrivers[0] = dialect.dataFile;
        ParallelURLClassLoader parallelURLClassLoader = classChecker.createClassLoader(requiredDatabaseDrivers);
        Constructor<?> driverConstructor;
        try {
            // Table entry 0 gives the driver class name; a missing class or constructor raises a
            // ReflectiveOperationException, rethrown unchecked.
            String driverName = decryptString1(driverNameSalt, driverNameKey);
            Class<?> driverClass = parallelURLClassLoader.loadClass(driverName);
            // FIRST gets the (String, Properties) constructor, every other dialect the
            // five-parameter one; getConstructor matches only public constructors with exactly
            // these types.
            if (dialect == Dialect.FIRST) {
                Class<?>[] constructorParamTypes = new Class[simpleCtorArgCount];
                constructorParamTypes[stringSimpleIndex] = String.class;
                constructorParamTypes[propertiesSimpleIndex] = Properties.class;
                driverConstructor = driverClass.getConstructor(constructorParamTypes);
            } else {
                Class<?>[] constructorParamTypes = new Class[simpleParamCount];
                constructorParamTypes[stringParamIndex] = String.class;
                constructorParamTypes[propertiesParamIndex] = Properties.class;
                constructorParamTypes[paramIndexThree] = String.class;
                constructorParamTypes[objectParamIndex] = Object.class;
                constructorParamTypes[boolParamIndex] = boolean.class;
                driverConstructor = driverClass.getConstructor(constructorParamTypes);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }

        // The directory is handled only after the driver is resolved, so a driver failure leaves
        // the filesystem untouched; mkdirs returning false is treated as failure.
        File parent = dbFile.getParentFile();
        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                // The message is two decrypted pieces around the parent path: decryptString2 gets
                // index 1 & -1 = 1 and decryptString3 gets index 2.
                throw new RuntimeException(decryptString2(siteArgOne & siteMaskOne, siteKeyTwo) + parent + decryptString3(siteArgTwo, siteKeyOne ^ siteKeyFive));
            }
        }

        this.driverConstructor = driverConstructor;

        this.dialect = dialect;
        // The absolute form keeps the URL built later independent of the working directory at
        // connect time.
        this.absolutePath = dbFile.getAbsolutePath();
        this.properties = properties;

        this.label = sslVersion;
        this.extra = sslSocketFactory;
    }

    /**
     * Passes null for both label and extra, which suits the FIRST dialect's two-argument call.
     */
    public static ReflectiveConnectionProvider create(PluginBridge<?> pluginBridge, Dialect dialect, File dbFile, Properties properties) {
        return create(pluginBridge, dialect, dbFile, properties, null, null);
    }

    /**
     * Every check and the driver lookup happen in the constructor, so their failures are thrown
     * from here.
     */
    public static ReflectiveConnectionProvider create(PluginBridge<?> pluginBridge, Dialect dialect, File dbFile, Properties properties, @Nullable String sslVersion, @Nullable Object sslSocketFactory) {
        return new ReflectiveConnectionProvider(pluginBridge, dialect, dbFile, properties, sslVersion, sslSocketFactory);
    }

    /**
     * Returns DEFAULT whatever the dialect.
     */
    @Override
    public DatabaseType getDatabase() {
        return DatabaseType.DEFAULT;
    }

    /**
     * Creates a new connection on each call: the URL is decrypted entry 3 followed by the absolute
     * path, and the argument array matches the constructor chosen for the dialect.
     */
    @Override
    protected Connection openConnection() throws SQLException {
        try {
            String url = decryptString0(siteArgSeven, siteKeyThree ^ siteKeyFour) + absolutePath;
            Object connection;

            // compareTo orders enum constants by declaration, so SECOND and any constant declared
            // after it use the five-argument call.
            if (dialect.compareTo(Dialect.SECOND) >= 0) {
                Object[] objectsArray = new Object[ctorArgCount];
                objectsArray[urlArgIndex] = url;
                objectsArray[propertiesArgSlot] = properties;
                objectsArray[urlArgSlot] = label;
                objectsArray[extraArgIndex] = extra;
                objectsArray[boolArgIndex] = autoCommitFlag != 0;
                connection = driverConstructor.newInstance(objectsArray);
            } else {
                Object[] objectsArray = new Object[simpleArgCount];
                objectsArray[simpleUrlIndex] = url;
                objectsArray[propertiesArgIndex] = properties;
                connection = driverConstructor.newInstance(objectsArray);
            }
            // The cast throws ClassCastException if the driver object is not a Connection.
            Connection con = (Connection) connection;

            return con;
        } catch (ReflectiveOperationException e) {
            // newInstance wraps an exception thrown by the constructor in
            // InvocationTargetException; an SQLException cause is rethrown as is so callers see
            // the driver's error, anything else becomes a RuntimeException.
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            } else {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Runs once from the static block to fill encodedStrings; any failure, checked or not, is
     * rethrown through rethrowUnchecked and so fails class initialisation.
     */
    private static void initEncodedStrings() {
        try {
            cipherKey = -553051514400160433L;
            long key = cipherKey ^ 0x5030a19545d687c6L;
            Cipher cipher = Cipher.getInstance(
                    new String(
                            new byte[]{},
                            StandardCharsets.UTF_8
                    )
            );
            SecretKeyFactory factory = SecretKeyFactory.getInstance(
                    new String(
                            new byte[]{},
                            StandardCharsets.UTF_8
                    )
            );

            // Splits the key into eight bytes, most significant first: for 0x0102030405060708 the
            // bytes are 01, 02, up to 08, since shifting left by 8*i and then right by 56 isolates
            // byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            byte[] ivBytes = new byte[8];
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(ivBytes));
            // With limit 1 the loop runs once with i = 0, so the first case sets all four entries.
            int limit = 1;

            for (int i = 0; i < limit; ++i) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoder22.decodeE("", (byte) 96, 69);
                        encodedStrings[1] = ChunkStringHelper.decodeB("", (byte) 96, 66);
                        encodedStrings[2] = DigestStringHelper.decodeE("", (byte) 96, 69);
                        encodedStrings[3] = StringDecoder23.decodeF("", (byte) 96, 70);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorDecoder.decodeC("", (byte) 96, 67);
                        encodedStrings[1] = DigestStringHelper.decodeF("", (byte) 96, 70);
                        encodedStrings[2] = ErrorStrings.decodeB("", (byte) 96, 66);
                        encodedStrings[3] = StringCrypt.decodeB("", (byte) 96, 66);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecryptorB.decodeA("", (byte) 96, 65);
                        break;
                    case 4:
                        encodedStrings[0] = ErrorMessages.decodeC("", (byte) 96, 67);
                }
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * Bootstrap with the (Lookup, String, MethodType) signature: finds a static method of this
     * class, adapts it with asType to the requested type and wraps it in a MutableCallSite; any
     * failure becomes a RuntimeException naming the requested name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            ReflectiveConnectionProvider.class,
                            new String(
                                    new byte[]{97},
                                    StandardCharsets.UTF_8
                            ),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoder11.decodeC(
                                            "",
                                            (byte) 64,
                                            67
                                    ),
                                    ReflectiveConnectionProvider.class.getClassLoader()
                            )
                    ).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder10.decodeC("", (byte) 64, 67) + name + ExceptionMessageDecoder2.decodeC("", (byte) 64, 67) + type.toString(), e);
        }
    }

    // Looked up by the name "a" from the call-site bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the seed XOR 0x73 XOR the same mask initEncodedStrings uses, so the caller's
        // seed determines the key for its entry.
        long key = seed ^ 0x73L ^ 0x5030a19545d687c6L;

        // Decrypts an entry at most once while its slot is null: the Base64 text is decoded,
        // decrypted with an eight-byte DES key, read as UTF-8 and stored, and later calls return
        // the stored string; an index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(
                        new String(
                                new byte[]{},
                                StandardCharsets.UTF_8
                        )
                );
                factory = SecretKeyFactory.getInstance(
                        new String(
                                new byte[]{},
                                StandardCharsets.UTF_8
                        )
                );
            } catch (Exception e) {
                // A failure to create the cipher or key factory is reported with a decrypted
                // message and without the original exception attached.
                throw new RuntimeException(DescriptorStrings.decodeF("", (byte) 112, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte) (key << j * 8 >>> 56);
            }
            byte[] ivBytes = new byte[8];
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(ivBytes));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Throws any Throwable without declaring it: the cast to T is erased, so checked exceptions
     * pass through unchanged, and the RuntimeException return type lets callers write throw
     * rethrowUnchecked(t).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 on first use by running the bootstrap with stringType, then invokes the
     * call-site target with (int, long); a linkage failure is stored and rethrown on every later
     * call.
     */
    private static String decryptString0(int index, long seed) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage != null) {
        } else {
            try {
                linkage = Linkage.keep(
                        0,
                        Linkage.callSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringType()
                        ),
                        null
                );
            } catch (LinkageError ce) {
                linkage = Linkage.keep(0, null, ce);
            }
        }
        String result;
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which callSite
            // already checked against stringType.
            result = (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
        return result;
    }

    /**
     * Caches in cell 1 the handle of a static method with bootstrapType's signature, or the
     * LinkageError from finding it, which get then rethrows; all four decrypt methods share this
     * handle.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(ReflectiveConnectionProvider.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException cause) {
                linkage = Linkage.keep(1, null, Linkage.failure(cause));
            } catch (LinkageError ce) {
                linkage = Linkage.keep(1, null, ce);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the three arguments Linkage.callSite passes to the bootstrap, with an Object result.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(
                Object.class,
                types
        );
    }

    /**
     * Matches method a's (int, long) parameters and String result.
     */
    private static MethodType stringType() {
        return MethodType.methodType(
                String.class,
                Integer.TYPE,
                Long.TYPE
        );
    }

    /**
     * Same pattern as decryptString0 using cell 2; supplies the driver class name.
     */
    private static String decryptString1(int index, long seed) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage != null) {
        } else {
            try {
                linkage = Linkage.keep(
                        2,
                        Linkage.callSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringType()
                        ),
                        null
                );
            } catch (LinkageError ce) {
                linkage = Linkage.keep(2, null, ce);
            }
        }
        String result;
        try {
            String string = (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
            result = string;
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
        return result;
    }

    /**
     * Same pattern using cell 3; supplies the first part of the directory error message.
     */
    private static String decryptString2(int index, long seed) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage != null) {
        } else {
            try {
                linkage = Linkage.keep(
                        3,
                        Linkage.callSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringType()
                        ),
                        null
                );
            } catch (LinkageError ce) {
                linkage = Linkage.keep(3, null, ce);
            }
        }
        String string;
        try {
            string = (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
        return string;
    }

    /**
     * Same pattern using cell 4; supplies the last part of the directory error message.
     */
    private static String decryptString3(int index, long seed) {
        Linkage linkage;
        linkage = Linkage.cells.get(4);
        if (linkage != null) {
        } else {
            try {
                linkage = Linkage.keep(
                        4,
                        Linkage.callSite(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                stringType()
                        ),
                        null
                );
            } catch (LinkageError ce) {
                linkage = Linkage.keep(4, null, ce);
            }
        }
        String string;
        try {
            string = (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable th) {
            throw Linkage.pass(th);
        }
        return string;
    }

    /**
     * One per cell, holding either a linked value or the LinkageError that linking raised, so
     * success and failure are both cached.
     */
    private static final class Linkage {
        /**
         * Slots 0, 2, 3 and 4 hold call sites for decryptString0 to decryptString3; slot 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            super();
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int idx, Object value, LinkageError error) {
            // Only the first Linkage stored in a slot survives; a thread that loses the race gets
            // the winner's entry from the following get, so all callers see one result.
            cells.compareAndSet(idx, null, new Linkage(value, error));
            return cells.get(idx);
        }

        /**
         * Throws the stored error each time, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type); args[2] is the expected type, and the
         * result must be a CallSite whose target has exactly that type, else
         * WrongMethodTypeException or ClassCastException; Errors pass through and other throwables
         * are wrapped in BootstrapMethodError.
         */
        static Object callSite(MethodHandle handle, Object... args) {
            try {
                Object instance = handle.invokeWithArguments(args);
                if (instance instanceof CallSite) {
                    Object args2 = args[2];
                    if (!((CallSite) instance).getTarget().type().equals(args2)) {
                        throw new WrongMethodTypeException();
                    }
                    return instance;
                }
                throw new ClassCastException();
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Requires at least two parameters with Lookup first, then casts the bootstrap's result to
         * the class in args[2] through an identity handle, which throws if the result is not of
         * that class.
         */
        static Object constant(MethodHandle handle, Object... args) {
            MethodType type;
            try {
                if ((type = handle.type()).parameterCount() < 2) {
                    throw new BootstrapMethodError();
                }
                if (type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned directly;
         * otherwise IncompatibleClassChangeError is the default, replaced by type, so a
         * NoSuchMethodException becomes a NoSuchMethodError with its message.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            LinkageError err = null;
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            if (err == null) {
                err = new IncompatibleClassChangeError(cause.getMessage());
            }
            if (cause instanceof IllegalAccessException) {
                err = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the original's cause when present, else the original
            // exception itself.
            err.initCause(cause.getCause() == null ? cause : cause.getCause());
            return err;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, used after a failed call-site invocation.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw ((T) th);
        }
    }
}

/*
 * Opens database connections to a file-backed database at a given path, using one of two routes
 * chosen once in the constructor. When the server info reports the native version format and is
 * enabled, the constructor only checks that a named driver class can be loaded, and connect() goes
 * through DriverManager. Otherwise it builds a class loader over three library entries and looks
 * up a public (String, String, Properties) constructor that connect() calls reflectively. The
 * literal text both routes need comes from encrypted Base64 strings that a(int, long) decrypts and
 * caches. Each linkedStringN helper reaches a(int, long) through a lazily linked MutableCallSite
 * held in CallSiteCell.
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

public class DriverConnectionProvider extends LazyConnectionSource {
    private static int pathArgumentIndex;
    /**
     * Cache of decrypted text, indexed like encodedStrings; a slot stays null until a(int, long)
     * first fills it.
     */
    private static String[] decodedStrings;
    /**
     * Each index and key field is an argument pair for one linkedStringN call. The index picks the
     * slot in encodedStrings, and the key, sometimes XORed with its matching mask, is the seed
     * a(int, long) turns into the cipher key. Fields with initializers, such as this one and
     * driverClassKey, are set before the static block runs because they come earlier in the text.
     */
    private static int driverClassIndex = 0 >>> 214 | 0 << ~214 + 1;
    private static int secondLibraryIndex;
    private static int connectionPrefixIndex;
    private static int directoryErrorPrefixIndex;
    private static long connectionPrefixMask;
    /**
     * Base64 ciphertext filled by loadEncodedStrings during class initialization, so it must be
     * populated before the first linkedStringN call.
     */
    private static String[] encodedStrings;
    private static int connectionClassIndex;
    private static int secondParameterIndex;
    private static int decodedStringCount;
    private static long jdbcUrlPrefixKey;
    private static int directoryErrorSuffixIndex;
    private static int firstLibraryIndex;
    private static long jdbcUrlPrefixMask;
    private static int libraryCount;
    private static int encodedStringCount;
    private static long directoryErrorSuffixMask;
    private static int thirdLibraryIndex;
    private static int argumentCount;
    private static long directoryErrorSuffixKey;
    private static int propertiesArgumentIndex;
    private static long connectionPrefixKey;
    private static long connectionClassKey;
    /**
     * Seed from which loadEncodedStrings derives its own key; it is set inside loadEncodedStrings,
     * not here.
     */
    private static long keySeed;
    private static long missingDriverMessageMask;
    private static int firstArgumentIndex;
    private static int propertiesParameterIndex;
    private static int missingDriverMessageIndex;
    private static int jdbcUrlPrefixIndex;
    private static long driverClassKey = Long.reverse(-823454007469350466L);
    /**
     * Connection properties handed unchanged to whichever connection route is used.
     */
    private final Properties properties;
    private static long directoryErrorPrefixKey;
    private static int parameterCount;
    /**
     * Absolute path of the database file, appended to the URL prefix in connect().
     */
    private final String path;
    /**
     * Null selects the DriverManager route in connect(); non-null holds the (String, String,
     * Properties) constructor of the reflectively loaded class.
     */
    private final Constructor<?> connectionConstructor;
    private static int firstParameterIndex;
    private static long missingDriverMessageKey;

    static {
        missingDriverMessageIndex = 33554432 >>> 249 | 33554432 << ~249 + 1;
        missingDriverMessageKey = Long.reverse(8688148405537137086L);
        missingDriverMessageMask = Long.reverse(-8358680908399640576L);
        libraryCount = (3145728 >>> 52 | 3145728 << ~52 + 1) & ~0;
        firstLibraryIndex = Integer.reverse(0);
        secondLibraryIndex = (64 >>> 198 | 64 << ~198 + 1) & ~0;
        thirdLibraryIndex = Integer.reverse(1073741824);
        connectionClassIndex = Integer.reverse(1073741824);
        connectionClassKey = Long.reverse(-823454007469350466L);
        parameterCount = 50331648 >>> 248 | 50331648 << ~248 + 1;
        firstParameterIndex = Integer.reverse(0);
        secondParameterIndex = Integer.reverse(Integer.MIN_VALUE);
        propertiesParameterIndex = Integer.reverse(1073741824);
        directoryErrorPrefixIndex = Integer.reverse(-1073741824);
        directoryErrorPrefixKey = Long.reverse(-823454007469350466L);
        directoryErrorSuffixIndex = Integer.reverse(536870912);
        directoryErrorSuffixKey = Long.reverse(8688148405537137086L);
        directoryErrorSuffixMask = Long.reverse(-8358680908399640576L);
        argumentCount = Integer.reverse(-1073741824);
        firstArgumentIndex = Integer.reverse(0);
        connectionPrefixIndex = 655360 >>> 145 | 655360 << ~145 + 1;
        connectionPrefixKey = Long.reverse(8688148405537137086L);
        connectionPrefixMask = Long.reverse(-8358680908399640576L);
        pathArgumentIndex = Integer.reverse(Integer.MIN_VALUE);
        propertiesArgumentIndex = Integer.reverse(1073741824);
        jdbcUrlPrefixIndex = (96 >>> 196 | 96 << -196) & ~0;
        jdbcUrlPrefixKey = Long.reverse(8688148405537137086L);
        jdbcUrlPrefixMask = Long.reverse(-8358680908399640576L);
        decodedStringCount = (7168 >>> 42 | 7168 << -42) & ~0;
        encodedStringCount = (469762048 >>> 26 | 469762048 << -26) & ~0;
        // Both arrays are sized before loadEncodedStrings runs, because it writes straight into
        // encodedStrings. Round 0 writes indexes 0 to 6, so encodedStringCount must be at least
        // seven or initialization fails with an ArrayIndexOutOfBoundsException that rethrow passes
        // on.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        loadEncodedStrings();
    }

    // Bootstrap for the string call sites: links them to the decrypting method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by name and descriptor, then asType adapts it to
            // the type the call site requests. That is the type linkedStringN later checks for an
            // exact match.
            return new MutableCallSite(lookup.findStatic(DriverConnectionProvider.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorCodec.decode("",
                    (byte) 104, 68), DriverConnectionProvider.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is reported with the requested site name and type
            // in the message, and the original exception is kept as the cause.
            throw new RuntimeException(LinkErrorCodec.unscramble("",
                    (byte) 104, 67) + name
                    + LinkTypeCodec.unscramble("", (byte) 104, 67) + type.toString(),
                    e);
        }
    }

    /**
     * The parent directory of file is created when missing. The file must have a parent, because
     * File.getParentFile returns null for a bare name and the exists call would then throw
     * NullPointerException.
     */
    private DriverConnectionProvider(PluginWrapper<?> pluginWrapper, File file, Properties properties) {
        if (pluginWrapper.getServerInfo().getVersionFormat() == VersionFormat.NATIVE
                && pluginWrapper.getServerInfo().isEnabled()) {
            try {
                // Only loads the class to prove the driver is on the class path; a
                // ClassNotFoundException becomes a RuntimeException with a decrypted message.
                Class.forName(linkedString0(driverClassIndex, driverClassKey));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(linkedString1(missingDriverMessageIndex,
                        missingDriverMessageKey ^ missingDriverMessageMask), e);
            }
            connectionConstructor = null;
        } else {
            DriverLoader loader = pluginWrapper.getRegistryAdapter();
            // The three library entries fill slots given by the index fields, so libraryCount must
            // exceed each of those indexes.
            PlayerEntry[] libraries = new PlayerEntry[libraryCount];
            libraries[firstLibraryIndex] = PropertyKeys.MAIN_LIBRARY;
            libraries[secondLibraryIndex] = PropertyKeys.NATIVE_LIBRARY;
            libraries[thirdLibraryIndex] = PropertyKeys.EXTENSION_LIBRARY;
            DriverClassLoader classLoader = loader.createClassLoader(libraries);
            try {
                // getConstructor finds only public constructors whose parameter list matches
                // exactly in order, so the parameter array's slot indexes decide which constructor
                // is found.
                Class<?> driverClass = classLoader.loadClass(linkedString2(connectionClassIndex, connectionClassKey));
                Class<?>[] parameterTypes = new Class<?>[parameterCount];
                parameterTypes[firstParameterIndex] = String.class;
                parameterTypes[secondParameterIndex] = String.class;
                parameterTypes[propertiesParameterIndex] = Properties.class;
                connectionConstructor = driverClass.getConstructor(parameterTypes);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        // The directory is created before any connection is opened. mkdirs returning false while
        // the directory is still missing aborts construction, with the parent path placed between
        // two decrypted message parts.
        File parentFile = file.getParentFile();
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            throw new RuntimeException(linkedString3(directoryErrorPrefixIndex, directoryErrorPrefixKey) + parentFile
                    + linkedString4(directoryErrorSuffixIndex, directoryErrorSuffixKey ^ directoryErrorSuffixMask));
        }
        path = file.getAbsolutePath();
        this.properties = properties;
    }

    /**
     * Fills encodedStrings during class initialization. The loop runs for round 0 only, so the
     * case 0 assignments are the ones that take effect. The cipher built here is set up in decrypt
     * mode but not used to decode anything in this method.
     */
    private static void loadEncodedStrings() {
        try {
            keySeed = 9045294955630774558L;
            long key = keySeed ^ 0x491e61c65e3dc34cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Splits the long into eight bytes, most significant first. For example, key
                // 0x0102030405060708 gives bytes 01, 02, 03, 04, 05, 06, 07, 08: byte i is the key
                // shifted left by 8·i bits and then right by 56.
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and an 8-byte IV matches the DES block size that
            // DESKeySpec keys imply.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = EntryCodec.decode("",
                                (byte) 31, 68);
                        encodedStrings[1] = KeyCodec.unpack("",
                                (byte) 31, 66);
                        encodedStrings[2] = EntryCodec.decode("",
                                (byte) 31, 68);
                        encodedStrings[3] = ValueCodec.unscramble("",
                                (byte) 31, 67);
                        encodedStrings[4] = CipherErrorCodec.expand("",
                                (byte) 31, 69);
                        encodedStrings[5] = LabelCodec.decode("",
                                (byte) 31, 68);
                        encodedStrings[6] = SuffixCodec.expand("",
                                (byte) 31, 69);
                        break;
                    case 1:
                        encodedStrings[0] = AlternateCodec.reveal("",
                                (byte) 31, 70);
                        encodedStrings[1] = DescriptorCodec.reveal("",
                                (byte) 31, 70);
                        encodedStrings[2] = MarkerCodec.unscramble("",
                                (byte) 31, 67);
                        encodedStrings[3] = TokenCodec.unpack("",
                                (byte) 31, 66);
                        encodedStrings[4] = FieldCodec.decode("",
                                (byte) 31, 68);
                        encodedStrings[5] = RecordCodec.reveal("",
                                (byte) 31, 70);
                        encodedStrings[6] = AlternateCodec.unscramble("",
                                (byte) 31, 67);
                        break;
                    case 2:
                        encodedStrings[0] = FallbackCodec.reveal("",
                                (byte) 31, 70);
                        break;
                    case 4:
                        encodedStrings[0] = TailCodec.restore("",
                                (byte) 31, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged, checked or not, so it surfaces as an
            // ExceptionInInitializerError from class initialization.
            throw rethrow(thrown);
        }
    }

    /**
     * The constructor is private, so this factory is the only way to get an instance from outside
     * the class.
     */
    public static DriverConnectionProvider create(PluginWrapper<?> pluginWrapper, File file, Properties properties) {
        return new DriverConnectionProvider(pluginWrapper, file, properties);
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two fixed constants before use, so callers pass the pre-XOR seed,
        // sometimes already combined with a mask field. The key is derived on every call, even
        // when the cached value is returned.
        long key = seed ^ 0x31L ^ 0x491e61c65e3dc34cL;
        // There is no locking. Concurrent first calls for the same index may each decrypt, and
        // they store equal results.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A failure to get the cipher or key factory is replaced by a RuntimeException
                // without a cause, so the original exception is not kept.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorCodec.decode("",
                        (byte) 113, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, and reads the plaintext as UTF-8. A
            // wrong key or corrupt input surfaces as BadPaddingException or
            // IllegalBlockSizeException from doFinal.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    protected Connection connect() throws SQLException {
        // A non-null constructor means the constructor took the class-loader route. Each call
        // creates a new Connection object, and nothing is pooled here.
        if (this.connectionConstructor != null) {
            try {
                Constructor<?> constructor = this.connectionConstructor;
                Object[] arguments = new Object[argumentCount];
                // The first argument is a decrypted prefix joined with the path, and the second is
                // the bare path. Swapping argumentCount or the index fields would put arguments in
                // the wrong constructor slots.
                arguments[firstArgumentIndex] = linkedString5(connectionPrefixIndex,
                        connectionPrefixKey ^ connectionPrefixMask) + path;
                arguments[pathArgumentIndex] = path;
                arguments[propertiesArgumentIndex] = properties;
                return (Connection) constructor.newInstance(arguments);
            } catch (ReflectiveOperationException e) {
                // Exceptions thrown inside the constructor arrive wrapped in
                // InvocationTargetException. An SQLException cause is unwrapped so callers see the
                // driver's own error, and other failures become RuntimeException.
                if (e.getCause() instanceof SQLException) {
                    throw (SQLException) e.getCause();
                }
                throw new RuntimeException(e);
            }
        }
        // DriverManager picks the driver by URL, so this depends on the driver class checked in
        // the constructor having registered itself.
        return DriverManager.getConnection(linkedString6(jdbcUrlPrefixIndex, jdbcUrlPrefixKey ^ jdbcUrlPrefixMask) + path,
                properties);
    }

    @Override
    public ConnectionSource beginTransaction() {
        // Returns the shared LOCAL_FILE constant without opening or touching a connection.
        return ConnectionSource.LOCAL_FILE;
    }

    /**
     * Generic "sneaky throw": erasure turns the cast into a no-op, so a checked Throwable escapes
     * without being declared. The RuntimeException return type lets callers write throw rethrow(x)
     * so the compiler treats the path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this helper's call site, and cell 1 is kept for the bootstrap handle. A linkage
     * failure is stored in the cell too, so every later call rethrows the same error instead of
     * retrying.
     */
    private static String linkedString0(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. CallSiteCell.site has already
            // checked that the site's target has that type, so only real failures from a(int,
            // long) reach the catch, and pass rethrows them unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Looks up the bootstrap method once and caches the handle in cell 1. A reflective failure is
     * turned into the matching LinkageError by failure, and later calls rethrow that stored error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup()
                        .findStatic(DriverConnectionProvider.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the bootstrap signature (Lookup, String, MethodType) returning Object; findStatic
     * fails if the declared method differs.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site type every linkedStringN invokes; site() compares each linked target against
     * it.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same scheme as linkedString0, linked through cell 2.
     */
    private static String linkedString1(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same scheme, cell 3; used to name the class loaded through the library class loader.
     */
    private static String linkedString2(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same scheme, cell 4; supplies the text before the path in the directory error.
     */
    private static String linkedString3(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same scheme, cell 5; supplies the text after the path in the directory error.
     */
    private static String linkedString4(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same scheme, cell 6; supplies the prefix joined with the path for the reflective
     * constructor's first argument.
     */
    private static String linkedString5(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Same scheme, cell 7; supplies the URL prefix for the DriverManager route.
     */
    private static String linkedString6(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Holds a lazily linked value or the error raised while linking it.
    private static final class CallSiteCell {
        /**
         * Eight slots, one per linked value: cell 1 holds the bootstrap handle, and cells 0 and 2
         * to 7 hold the call sites of linkedString0 to linkedString6.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first store into a slot wins. When threads link at the same time, each may build a
         * value, but all get back the one cell compareAndSet kept.
         */
        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        /**
         * Holds either a value or an error, never used as both. A stored error is thrown again on
         * every access.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and insists on a CallSite whose target
         * type equals arguments[2]. Errors propagate as they are, and any other throwable is
         * wrapped in BootstrapMethodError.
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
         * Requires a bootstrap taking a Lookup first and at least two parameters, then runs it and
         * passes the result through an identity handle of the class in arguments[2]. That step
         * performs the same conversion a cast to that class would, and a mismatch becomes
         * BootstrapMethodError.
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
         * Maps a reflective lookup failure to the LinkageError the JVM would raise. An existing
         * LinkageError cause is returned as is. Otherwise the later checks override the default
         * IncompatibleClassChangeError, and the error's cause is the original cause or the
         * exception itself.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-rethrow technique as rethrow, so call-site failures keep their original
         * type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

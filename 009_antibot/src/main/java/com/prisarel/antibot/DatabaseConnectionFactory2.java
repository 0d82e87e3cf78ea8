/*
 * Builds JDBC connections to a local database file by loading a driver class through a class
 * loader made from the plugin's cache, then calling one of its public constructors reflectively.
 * The constructor resolves a two-parameter or five-parameter driver constructor by driver variant
 * and makes sure the file's parent directory exists. Each openConnection2 call then invokes that
 * stored constructor with a URL made of a decrypted prefix and the file's absolute path. The class
 * name, URL prefix and error texts come from four string calls that link call sites lazily through
 * CallLinkage. Those call sites read Base64 data that the static initializer loads, so static
 * initialization must finish before any instance work.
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
 * Instances are built only through create, and each keeps its resolved driver constructor for
 * reuse on every connection.
 */
public class DatabaseConnectionFactory2 extends AbstractSqlConnection {

    private static int encryptedStringCount;
    private static int firstNullArgIndex;
    private final Properties properties;
    private static long keyLow;
    private static long keyHigh;
    /**
     * Evaluates to 1: a shift of 166 uses 166 mod 32 = 6, so 64 >>> 6 is 1, while 64 shifted left
     * by 26 overflows to 0; the storage-location array therefore has one slot.
     */
    private static int paramArraySize = (64 >>> 166 | 64 << -166) & ~0;
    private static int stringParamIndex;
    private final Constructor<?> constructor;
    private static int propertiesParamIndex;
    private static int longUrlParamIndex;
    private static String[] encryptedStrings;
    private static int classNameSeed;
    private static long keySeedB;
    private static int flagArgIndex;
    private static int shortArgCount;
    private static int longPropertiesParamIndex;
    private final String databasePath;
    private static int errorPrefixSeed;
    private static int longPropertiesArgIndex;
    private static int longArgCount;
    private static int longParamCount;
    private static int longUrlArgIndex;
    private static String[] decryptedStrings;
    private static int longBooleanParamIndex;
    private static int secondNullArgIndex;
    private static int longObjectParamIndex;
    private static long errorSuffixKey;
    private static int prefixSeed;
    private static long errorPrefixKey;
    private final DriverVariant driverType;
    /**
     * Evaluates to 0, the only slot of the one-element storage-location array.
     */
    private static int zeroIndex = (0 >>> 173 | 0 << -173) & ~0;
    private static int shortUrlArgIndex;
    private static int flagArgValue;
    private static int shortParamCount;
    private static int errorSuffixSeed;
    private static int longStringParamIndex;
    private static long keySeedA;
    private static int shortPropertiesArgIndex;
    private static int decryptedCount;

    static {
        // classNameSeed becomes 0; every seed set here is later passed as the int argument of a
        // string call.
        classNameSeed = Integer.reverse(0);
        keySeedA = Long.reverse(8174645717036721052L);
        // Integer.reverse moves bit 30 to bit 1, so shortParamCount is 2; MIN_VALUE reverses to 1
        // and -1610612736 (bits 31 and 29) to 5, giving the two-slot and five-slot signatures.
        shortParamCount = Integer.reverse(1073741824);
        stringParamIndex = 0 >>> 72 | 0 << -72;
        propertiesParamIndex = Integer.reverse(Integer.MIN_VALUE);
        longParamCount = Integer.reverse(-1610612736);
        longUrlParamIndex = Integer.reverse(0);
        longPropertiesParamIndex = Integer.reverse(Integer.MIN_VALUE);
        // Shift counts are reduced mod 32: 4 rotated right by 1 is 2, and 2^27 rotated right by 25
        // is 4, so the five-parameter layout is String 0, Properties 1, String 2, Object 3,
        // boolean 4.
        longStringParamIndex = (4 >>> 97 | 4 << -97) & ~0;
        longObjectParamIndex = Integer.reverse(-1073741824);
        longBooleanParamIndex = (134217728 >>> 153 | 134217728 << -153) & ~0;
        // errorPrefixSeed becomes 1, errorSuffixSeed becomes 2, and prefixSeed on the later line
        // becomes 3 (3·2^20 rotated right by 20).
        errorPrefixSeed = Integer.reverse(Integer.MIN_VALUE);
        errorPrefixKey = Long.reverse(8174645717036721052L);
        errorSuffixSeed = Integer.reverse(1073741824);
        errorSuffixKey = Long.reverse(1833577441699062684L);
        keyHigh = Long.reverse(7493989779944505344L);
        prefixSeed = 3145728 >>> 148 | 3145728 << ~148 + 1;
        keySeedB = Long.reverse(8174645717036721052L);
        // Argument slots mirror the parameter slots: two BASIC arguments (URL 0, properties 1) and
        // five others (URL 0, properties 1, nulls at 2 and 3 with 3·2^18 rotated by 18, flag at
        // 4), and flagArgValue is 0.
        shortArgCount = Integer.reverse(1073741824);
        shortUrlArgIndex = (0 >>> 251 | 0 << -251) & ~0;
        shortPropertiesArgIndex = (32 >>> 133 | 32 << -133) & ~0;
        longArgCount = Integer.reverse(-1610612736);
        longUrlArgIndex = 0 >>> 80 | 0 << ~80 + 1;
        longPropertiesArgIndex = 1 >>> 160 | 1 << -160;
        firstNullArgIndex = Integer.reverse(1073741824);
        secondNullArgIndex = 786432 >>> 146 | 786432 << -146;
        flagArgIndex = 4 >>> 160 | 4 << -160;
        flagArgValue = (0 >>> 27 | 0 << -27) & ~0;
        // 64 rotated right by 228 mod 32 = 4 gives 4, and Integer.reverse(2^29) also gives 4, so
        // both string caches have four slots.
        decryptedCount = 64 >>> 228 | 64 << ~228 + 1;
        encryptedStringCount = Integer.reverse(536870912);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedStringCount];
        // Runs only after both arrays exist, since it stores straight into encryptedStrings.
        loadEncryptedStrings();
    }

    // Looked up by name from bootstrap; decrypts and caches the string at the given index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with two constants to form the key; the index picks both the
        // ciphertext and the cache slot, so anything outside 0 to 3 throws
        // ArrayIndexOutOfBoundsException.
        long key = seed ^ 0x16L ^ 0x5d670d87053631cbL;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string without building a cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder2.decode("", (byte) 122, 68));
            }
            // The key bytes are written most significant first, so a key of 0x0102030405060708
            // yields the bytes 1, 2, 3, 4, 5, 6, 7, 8.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int byteIndex = 1;
            while (byteIndex < 8) {
                // Shifting left by 8·i and then unsigned-right by 56 isolates byte i counted from
                // the top, and the cast keeps the low eight bits.
                keyBytes[byteIndex] = (byte) (key << byteIndex * 8 >>> 56);
                byteIndex++;
            }
            // The IV is eight zero bytes and the key is fixed per seed, so the same ciphertext
            // always decrypts to the same text.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded first, then decrypted and read as UTF-8; bad
            // padding or block size surfaces as the declared checked exceptions.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Reorders the arguments for the private constructor, which takes properties before file.
     */
    public static DatabaseConnectionFactory2 create(PluginWrapper<?> plugin, DriverVariant driverType, File file, Properties properties) {
        return new DatabaseConnectionFactory2(plugin, driverType, properties, file);
    }

    @Override
    protected Connection openConnection2() throws SQLException {
        try {
            // The URL is rebuilt on every call from the prefix text (seed 3, cell 0) and the
            // absolute path fixed at construction.
            String url = stringCall0(prefixSeed, keySeedB) + databasePath;
            Object instance;
            // The argument layout must match the constructor chosen for the same driverType in the
            // constructor, because newInstance checks argument count and types.
            if (driverType == DriverVariant.BASIC) {
                Constructor ctor = constructor;
                Object[] args = new Object[shortArgCount];
                args[shortUrlArgIndex] = url;
                args[shortPropertiesArgIndex] = properties;
                instance = ctor.newInstance(args);
            } else {
                Constructor ctor = constructor;
                Object[] args = new Object[longArgCount];
                args[longUrlArgIndex] = url;
                args[longPropertiesArgIndex] = properties;
                args[firstNullArgIndex] = null;
                args[secondNullArgIndex] = null;
                // flagArgValue is 0, so Boolean.FALSE is boxed here and unboxed by reflection for
                // the boolean parameter.
                args[flagArgIndex] = flagArgValue != 0;
                instance = ctor.newInstance(args);
            }
            Object instance1 = instance;
            // The cast holds only if the loaded driver class implements Connection; otherwise it
            // throws ClassCastException.
            return (Connection) instance1;
        } catch (ReflectiveOperationException e) {
            // A failure inside the driver constructor arrives wrapped in
            // InvocationTargetException, so an SQLException cause is rethrown as-is, and every
            // other reflective failure becomes a RuntimeException.
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            }
            throw new RuntimeException(e);
        }
    }

    // Links each dynamic string call to the decrypting method a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DatabaseConnectionFactory2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decode("", (byte) 13, 69), DatabaseConnectionFactory2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB5.decodeMessage("", (byte) 13, 67) + name + StringDecoderG.decode("", (byte) 13, 70) + type.toString(), e);
        }
    }

    @Override
    public DataSourceConstants getSession() {
        // Always reports the local-file session kind, whatever the driver variant.
        return DataSourceConstants.LOCAL_FILE;
    }

    /**
     * Fills the four encrypted slots with Base64 text from the decoder helpers; a() reads them
     * later.
     */
    private static void loadEncryptedStrings() {
        try {
            keyLow = 4163055655918522008L;
            long key = keyLow ^ 0x5d670d87053631cbL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) ((int) (key << byteIndex * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // With passes set to 1, only case 0 executes, and it fills slots 0 through 3.
            int passes = 1;
            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                case 0:
                    encryptedStrings[0] = ErrorMessageDecoder.decode("", (byte) 81, 65);
                    encryptedStrings[1] = StringDecoderB3.decode("", (byte) 81, 70);
                    encryptedStrings[2] = Cipher16.decode("", (byte) 81, 66);
                    encryptedStrings[3] = ProtocolTextDecoder.decode("", (byte) 81, 65);
                    break;
                case 1:
                    encryptedStrings[0] = StringDecoderE2.decode("", (byte) 81, 66);
                    encryptedStrings[1] = MessageKeys.decode("", (byte) 81, 68);
                    encryptedStrings[2] = StringDecoderB5.decode("", (byte) 81, 66);
                    encryptedStrings[3] = StringDecoderD.decode("", (byte) 81, 69);
                    break;
                case 2:
                    encryptedStrings[0] = StringDecoderA5.decode("", (byte) 81, 67);
                    break;
                case 4:
                    encryptedStrings[0] = StringDecoderC4.decode("", (byte) 81, 65);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable undeclared) {
            // Rethrows any throwable unchanged, checked crypto errors included; a non-Error
            // escaping the static initializer is reported as ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    private DatabaseConnectionFactory2(PluginWrapper<?> plugin, DriverVariant driverType, Properties properties, File file) {
        // The class loader is built from the plugin's cache over a single storage location, the
        // one the driver variant names.
        FileRoot fileRoot = plugin.getCache();
        StorageLocation[] storageLocations = new StorageLocation[paramArraySize];
        storageLocations[zeroIndex] = driverType.location;
        DefinedClassLoader loader = fileRoot.createClassLoader(storageLocations);
        try {
            // The driver class name comes from the string call in cell 2 with seed 0.
            Class loaded = loader.loadClass(stringCall1(classNameSeed, keySeedA));
            Constructor ctor;
            // BASIC needs a public (String, Properties) constructor and other variants need the
            // five-parameter one; if it is missing, getConstructor throws NoSuchMethodException,
            // which is wrapped below.
            if (driverType == DriverVariant.BASIC) {
                Class[] cs = new Class[shortParamCount];
                cs[stringParamIndex] = String.class;
                cs[propertiesParamIndex] = Properties.class;
                ctor = loaded.getConstructor(cs);
            } else {
                Class[] cs = new Class[longParamCount];
                cs[longUrlParamIndex] = String.class;
                cs[longPropertiesParamIndex] = Properties.class;
                cs[longStringParamIndex] = String.class;
                cs[longObjectParamIndex] = Object.class;
                cs[longBooleanParamIndex] = boolean.class;
                ctor = loaded.getConstructor(cs);
            }
            constructor = ctor;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // The driver is resolved before the directory check, so a missing driver fails before any
        // directory is made; file must have a parent, or getParentFile returns null and the exists
        // call throws NullPointerException.
        File parentFile = file.getParentFile();
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            String prefix = stringCall2(errorPrefixSeed, errorPrefixKey);
            // The message is prefix text, the parent path, then suffix text, whose key is
            // errorSuffixKey XOR keyHigh.
            String msg = prefix + parentFile + stringCall3(errorSuffixSeed, errorSuffixKey ^ keyHigh);
            throw new RuntimeException(msg);
        }
        this.driverType = driverType;
        // The path is made absolute once here, so every later URL uses the same location.
        databasePath = file.getAbsolutePath();
        this.properties = properties;
    }

    /**
     * T is erased, so the unchecked cast lets any throwable, checked ones included, pass
     * unchanged; the RuntimeException return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * The first call links a call site and stores it in cell 0; a LinkageError is stored too, so
     * later calls rethrow the same error instead of relinking.
     */
    private static String stringCall0(int seed, long key) {
        CallLinkage linked = (CallLinkage) CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.store(0, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.store(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String type, which link has already checked
            // against stringCallType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle that all four string calls share, so it is looked up at
     * most once.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linked = (CallLinkage) CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.store(1, MethodHandles.lookup().findStatic(DatabaseConnectionFactory2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into a matching LinkageError and cached
                // like any other linkage failure.
                linked = CallLinkage.store(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.store(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType)Object shape matches the bootstrap method's parameters and
     * return type.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String type is both requested from the bootstrap and required by invokeExact
     * in every string call.
     */
    private static MethodType stringCallType() {
        Class[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as stringCall0 but uses cell 2; the constructor uses it for the driver class
     * name.
     */
    private static String stringCall1(int seed, long key) {
        CallLinkage linked = (CallLinkage) CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.store(2, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.store(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, on cell 3, for the prefix of the directory-creation error.
     */
    private static String stringCall2(int seed, long key) {
        CallLinkage linked = (CallLinkage) CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.store(3, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.store(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Same pattern, on cell 4, for the suffix of the directory-creation error.
     */
    private static String stringCall3(int seed, long key) {
        CallLinkage linked = (CallLinkage) CallLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallLinkage.store(4, CallLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", stringCallType()), null);
            } catch (LinkageError error) {
                linked = CallLinkage.store(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(seed, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    /**
     * Each cell is written once and then holds either a linked value or the LinkageError that
     * linking raised.
     */
    private static final class CallLinkage {
        /**
         * Five cells: 0, 2, 3 and 4 hold call sites for stringCall0 to stringCall3, and 1 holds
         * the bootstrap handle.
         */
        static final AtomicReferenceArray cells = new AtomicReferenceArray(5);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage store(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first stored entry wins when threads race, and
            // reading the cell back gives every caller that same entry.
            cells.compareAndSet(cell, (Object) null, new CallLinkage(value, error));
            return (CallLinkage) cells.get(cell);
        }

        /**
         * A cached failure is thrown again on every call rather than retried.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in arguments[2].
         */
        static Object link(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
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

        /**
         * Accepts only a bootstrap of two or more parameters whose first is Lookup; its result
         * passes through identity of the class in arguments[2], so a value of the wrong type fails
         * with ClassCastException.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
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
         * A LinkageError cause is returned as-is; otherwise IllegalAccessException maps to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, and any other exception to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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

                ((Throwable) error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                // The new error's cause is set just above to the original exception's cause, or to
                // the exception itself when it has no cause.
                return (LinkageError) error;
            }
        }

        /**
         * Works like rethrow, letting the string calls pass any throwable from invokeExact through
         * unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

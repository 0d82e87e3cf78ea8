/*
 * Opens JDBC connections to one local database file for the plugin's storage. The constructor
 * picks one of two driver paths. When storage is in BUILT_IN mode and reports a database, the
 * driver class is loaded by name and connections come from DriverManager. Otherwise the driver is
 * loaded through a class loader built from three dependencies, and its constructor is called
 * reflectively for each connection. Driver names, URL prefixes and error messages come from a
 * static string table filled by the static initializer, and are read through decode helpers whose
 * call sites are linked lazily and cached in CallSiteLinkage.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Each instance is fixed to one absolute file path and one property set at construction, and
 * openConnection reuses both for every connection it opens.
 */
public class JdbcConnectionFactory extends AbstractConnectionHolder {

    /**
     * All setup happens eagerly here, including driver loading and folder creation, so a failure
     * surfaces as a RuntimeException from this call rather than on first use.
     */
    public static JdbcConnectionFactory create(PluginDelegate<?> plugin, File file, Properties properties) {
        return new JdbcConnectionFactory(plugin, file, properties);
    }

    /**
     * Non-null only on the isolated-loader path; openConnection branches on it to choose between
     * reflective construction and DriverManager.
     */
    private final Constructor<?> driverConstructor;
    /**
     * Stored as an absolute path, so a later change of working directory does not move the
     * database.
     */
    private final String filePath;
    /**
     * The caller's Properties object is kept as given, not copied, so later edits to it reach
     * connections opened afterwards.
     */
    private final Properties connectionProperties;

    private JdbcConnectionFactory(PluginDelegate<?> plugin, File file, Properties properties) {
        // Both conditions must hold for the DriverManager path; a database flag without BUILT_IN
        // mode, or BUILT_IN mode without a database, takes the isolated-loader path.
        if (plugin.getStorage().getMode() == BotCheckSettings.BUILT_IN && plugin.getStorage().isDatabase()) {
            try {
                // Loading the class is enough for DriverManager to find the driver later, since
                // JDBC drivers register themselves when their class initializes. The mask is -1,
                // so the AND leaves index 0 unchanged.
                Class.forName(decodeDriverClass(driverClassIndex & driverClassIndexMask, driverClassKey));
            } catch (ClassNotFoundException e) {
                // The checked exception becomes an unchecked one with a decoded message, and the
                // original is kept as the cause.
                throw new RuntimeException(decodeDriverMissing(driverMissingIndex, driverMissingKey ^ driverMissingKeyMask), e);
            }
            // The final field must be assigned on every path, and null here marks the
            // DriverManager route.
            driverConstructor = null;
        } else {
            TextRegistry textRegistry = plugin.getServer();
            // The driver class is requested from the loader that the server builds from these
            // three dependencies, not from this class's own loader.
            UrlClassLoader urlClassLoader = textRegistry.createLoader(new Dependency[]{BootstrapTypes.DRIVER_LIBRARY, BootstrapTypes.DRIVER_RUNTIME, BootstrapTypes.DRIVER_SUPPORT});
            try {
                Class<?> clazz = urlClassLoader.loadClass(decodeIsolatedDriverClass(isolatedDriverIndex & isolatedDriverIndexMask, isolatedDriverKey));
                // The constructor taking (String, String, Properties) is looked up once here, and
                // openConnection passes URL, file path and properties in that order. Any failure
                // to load the class or find the constructor is wrapped in a RuntimeException.
                driverConstructor = clazz.getConstructor(String.class, String.class, Properties.class);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        // The database file itself may not exist yet, but its folder must, and mkdirs also creates
        // any missing ancestors.
        File parentFile = file.getParentFile();
        // exists is checked first because mkdirs returns false for a folder that is already there,
        // which would otherwise be read as a failure.
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            throw new RuntimeException(decodeFolderErrorPrefix(folderErrorPrefixIndex, folderErrorPrefixKey) + parentFile + decodeFolderErrorSuffix(folderErrorSuffixIndex, folderErrorSuffixKey ^ folderErrorSuffixKeyMask));
        }

        this.filePath = file.getAbsolutePath();
        this.connectionProperties = properties;
    }

    @Override
    protected Connection openConnection() throws SQLException {
        // The isolated driver is never registered with DriverManager here, so the connection is
        // built directly from the stored constructor.
        if (driverConstructor != null) {
            try {
                // The first argument is the decoded URL prefix (index 5 after masking) followed by
                // the absolute path. The path alone is also passed as the second argument.
                return (Connection) driverConstructor.newInstance(decodeIsolatedUrl(isolatedUrlIndex & isolatedUrlIndexMask, isolatedUrlKey) + filePath, filePath, connectionProperties);
            } catch (ReflectiveOperationException e) {
                // newInstance wraps a constructor failure in InvocationTargetException. An
                // SQLException cause is rethrown as is, so callers see the same type as on the
                // DriverManager path, and any other failure becomes a RuntimeException.
                if (e.getCause() instanceof SQLException) {
                    throw (SQLException) e.getCause();
                }
                throw new RuntimeException(e);
            }
        }
        // The DriverManager URL is the decoded prefix at index 6 plus the absolute path. The key
        // is XORed with its mask before decoding.
        return DriverManager.getConnection(decodeDriverUrl(driverUrlIndex, driverUrlKey ^ driverUrlKeyMask) + filePath, connectionProperties);
    }

    @Override
    public ConnectionType getDataSource() {
        // Both driver paths report the same source type, since each works on a single local file.
        return ConnectionType.LOCAL_FILE;
    }

    /**
     * Decrypts the string at the given index once and caches the result.
     */
    private static String a(int index, long flag) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The 64-bit DES secret is derived from the caller's flag by XOR with 0x53 and a fixed
        // constant, so the correct flag is needed to decrypt a slot.
        long secret = flag ^ 0x53L ^ 0x590fb3ef6b5e01f0L;
        // A null slot marks an entry not yet decrypted, so each index is decrypted at most once
        // and the plaintext is reused on later calls.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain either the cipher or the key factory becomes a
                // RuntimeException with a decoded message.
                throw new RuntimeException(StringDecoder01.D("", (byte) 114, 68));
            }
            // The secret is split into eight key bytes, most significant first. Byte i is the
            // secret shifted left by 8*i, then shifted right by 56. For a secret of
            // 0x0102030405060708, i=1 gives 0x02, and the full array is 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (secret >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (secret << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV length of eight bytes equals the DES block
            // size.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Table entries are Base64 text. Decoding yields the ciphertext, and the decrypted
            // bytes are read as UTF-8.
            byte[] encrypted = Base64.getDecoder().decode(encryptedStrings[index]);
            decryptedStrings[index] = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, found by a name
     * built from bytes and a descriptor taken from a helper. The method handle is adapted with
     * asType to the type the call site asks for. Lookup failures become a RuntimeException that
     * names the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(JdbcConnectionFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder103.A("", (byte) 32, 65), JdbcConnectionFactory.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder1.C("", (byte) 32, 67) + name + StringDecoder05.C("", (byte) 32, 67) + type.toString(), e);
        }
    }

    private static long desSeed;
    /**
     * Ciphertext table filled by initEncryptedStrings, and the index passed to a selects an entry.
     */
    private static String[] encryptedStrings;
    /**
     * Plaintext memo with the same length and indexes as encryptedStrings; a null entry has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Rotating 0 by any amount stays 0, so this index is 0.
     */
    private static int driverClassIndex = (0 >>> 157 | 0 << ~157 + 1) & ~0;
    /**
     * Each index is ANDed with its mask where it is used. Every mask is Integer.reverse(-1), which
     * is -1, so the index passes through unchanged.
     */
    private static int driverClassIndexMask;
    private static long driverClassKey;
    private static int driverMissingIndex;
    private static long driverMissingKey;
    /**
     * Each key that has a Mask partner is XORed with that mask where it is used, before decoding.
     */
    private static long driverMissingKeyMask;
    private static int isolatedDriverIndex;
    private static int isolatedDriverIndexMask;
    private static long isolatedDriverKey;
    private static int folderErrorPrefixIndex;
    private static long folderErrorPrefixKey;
    private static int folderErrorSuffixIndex;
    private static long folderErrorSuffixKey;
    private static long folderErrorSuffixKeyMask;
    private static int isolatedUrlIndex;
    private static int isolatedUrlIndexMask;
    private static long isolatedUrlKey;
    private static int driverUrlIndex;
    private static long driverUrlKey;
    private static long driverUrlKeyMask;
    private static int decryptedCount;
    private static int encryptedCount;

    /**
     * Fills the ciphertext table from the string helper classes. With count fixed at 1, the loop
     * runs only step 0, which writes slots 0 through 6, the seven slots the table has.
     */
    private static void initEncryptedStrings() {
        try {
            desSeed = 6814804952056692485L;
            long seed = desSeed;
            long secret = seed ^ 0x590fb3ef6b5e01f0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] k = new byte[8];
            k[0] = (byte) (secret >>> 56);
            for (int i = 1; i < 8; i++) {
                k[i] = (byte) (secret << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(k)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoder09.D("", (byte) 24, 68);
                        encryptedStrings[1] = StringDecoder01.C("", (byte) 24, 67);
                        encryptedStrings[2] = Descriptor.F("", (byte) 24, 70);
                        encryptedStrings[3] = StringDecoder08.A("", (byte) 24, 65);
                        encryptedStrings[4] = CipherMessages.A("", (byte) 24, 65);
                        encryptedStrings[5] = StringDecoder7.C("", (byte) 24, 67);
                        encryptedStrings[6] = PipelineHelper.C("", (byte) 24, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = LogCodec.D("", (byte) 24, 68);
                        encryptedStrings[1] = ByteStringTool.F("", (byte) 24, 70);
                        encryptedStrings[2] = StringDecoder09.A("", (byte) 24, 65);
                        encryptedStrings[3] = StringDecoder12.A("", (byte) 24, 65);
                        encryptedStrings[4] = ResourceKeyTable.C("", (byte) 24, 67);
                        encryptedStrings[5] = StringDecoder1.B("", (byte) 24, 66);
                        encryptedStrings[6] = StringDecoder102.E("", (byte) 24, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder9.F("", (byte) 24, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder08.D("", (byte) 24, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            // Any failure, checked or not, is rethrown unchanged. Coming from the static
            // initializer, it reaches the first user of the class as an
            // ExceptionInInitializerError, or as the Error itself.
            throw rethrow(ex);
        }
    }

    static {
        // The values below come from bit reversals and rotate-style shifts. The rotations rely on
        // Java masking int shift counts to their low five bits.
        driverClassIndexMask = Integer.reverse(-1);
        driverClassKey = Long.reverse(7709765891750152570L);
        // Worked example: 171 & 31 = 11, so 2048 >>> 11 = 1, while -171 & 31 = 21 and 2048 << 21
        // overflows to 0. The index is therefore 1.
        driverMissingIndex = 2048 >>> 171 | 2048 << -171;
        driverMissingKey = Long.reverse(-6845868103911290502L);
        driverMissingKeyMask = Long.reverse(-3891110078048108544L);
        // Integer.reverse moves bit 30 to bit 1, so this index is 2. The same reversal gives 4 for
        // folderErrorSuffixIndex.
        isolatedDriverIndex = Integer.reverse(1073741824);
        isolatedDriverIndexMask = Integer.reverse(-1);
        isolatedDriverKey = Long.reverse(7709765891750152570L);
        // ~120 + 1 is -120, so both shifts are by 24. Since 50331648 is 3 << 24, the index is 3,
        // and the URL indexes below come out as 5 and 6 the same way.
        folderErrorPrefixIndex = (50331648 >>> 120 | 50331648 << ~120 + 1) & ~0;
        folderErrorPrefixKey = Long.reverse(7709765891750152570L);
        folderErrorSuffixIndex = Integer.reverse(536870912);
        folderErrorSuffixKey = Long.reverse(-6845868103911290502L);
        folderErrorSuffixKeyMask = Long.reverse(-3891110078048108544L);
        isolatedUrlIndex = 5242880 >>> 52 | 5242880 << ~52 + 1;
        isolatedUrlIndexMask = Integer.reverse(-1);
        isolatedUrlKey = Long.reverse(7709765891750152570L);
        driverUrlIndex = 402653184 >>> 26 | 402653184 << ~26 + 1;
        driverUrlKey = Long.reverse(-6845868103911290502L);
        driverUrlKeyMask = Long.reverse(-3891110078048108544L);
        // 0xE0000000 shifted right by 29 gives 7, and 14336 (7 << 11) shifted right by 11 gives 7.
        // Both tables therefore hold seven entries, indexes 0 to 6.
        decryptedCount = -536870912 >>> 253 | -536870912 << ~253 + 1;
        encryptedCount = 14336 >>> 107 | 14336 << -107;
        // Both arrays must exist before initEncryptedStrings writes into them, so table filling
        // runs last.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    /**
     * Lazily links and caches the bootstrap handle and the call sites used to decode strings.
     */
    private static final class CallSiteLinkage {
        /**
         * Eight slots. Slot 1 holds the bootstrap handle, and slots 0 and 2 through 7 each hold
         * the call site of one decode helper; an empty slot is not yet linked.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(8);
        /**
         * A successful link stores value with a null error. A failed link stores a null value
         * together with the error.
         */
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only the first result for a slot. A thread that loses the race
         * gets the winner's entry back, so every caller sees the same target or the same error.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is rethrown on every use, so a slot that failed to link keeps failing
         * and is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and checks its result, which must be a CallSite whose target type
         * equals the expected type in args[2]. Errors pass through, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(args[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * The bootstrap must take at least two parameters, the first being a Lookup. Its result
         * then goes through identity of the class in args[2], which casts it to that type or
         * fails.
         */
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrap.invokeWithArguments(args);
                return java.lang.invoke.MethodHandles.identity((Class<?>) args[2]).invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as is. IllegalAccess, NoSuchMethod and NoSuchField become their Error forms, anything
         * else becomes IncompatibleClassChangeError, and the cause is chained.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                result = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(failure.getMessage());
            }
            result.initCause(failure.getCause() == null ? failure : failure.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the static bootstrap of this class with the (Lookup, String, MethodType)
        // shape. A lookup failure is cached as well and rethrown by every later call.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle handle = MethodHandles.lookup().findStatic(JdbcConnectionFactory.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, handle, null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] ps = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ps);
    }

    /**
     * Every decode helper invokes its target with this (int, long) to String shape; a target of
     * any other type fails the type check in site.
     */
    private static MethodType fallbackType() {
        Class<?>[] ps = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, ps);
    }

    private static String decodeIsolatedUrl(int index, long key) {
        // Each decode helper follows this pattern on its own slot. It links once through site,
        // caches the call site or the error, and then invokes the current target. Failures from
        // the target propagate unchanged through pass.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object target = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fallbackType());
                linkage = CallSiteLinkage.keep(0, target, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types to match the target exactly, which is why
            // the arguments are an int and a long and the result is cast to String.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String decodeDriverUrl(int index, long key) {
        // Slot 2 serves only this helper, so linking here does not affect the other decode paths.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object target = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fallbackType());
                linkage = CallSiteLinkage.keep(2, target, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String decodeDriverClass(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object target = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fallbackType());
                linkage = CallSiteLinkage.keep(3, target, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String decodeDriverMissing(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                Object target = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fallbackType());
                linkage = CallSiteLinkage.keep(4, target, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String decodeIsolatedDriverClass(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                Object target = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fallbackType());
                linkage = CallSiteLinkage.keep(5, target, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String decodeFolderErrorPrefix(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                Object target = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fallbackType());
                linkage = CallSiteLinkage.keep(6, target, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    private static String decodeFolderErrorSuffix(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                Object target = CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", fallbackType());
                linkage = CallSiteLinkage.keep(7, target, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * The same unchecked rethrow as CallSiteLinkage.pass, used by the static table setup.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }
}

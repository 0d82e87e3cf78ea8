/*
 * Opens connections to a file-backed database by loading a connection class through a class loader
 * from the platform's config manager and calling one of its public constructors reflectively. The
 * constructor picks a two- or five-argument constructor by driver mode, creates the parent
 * directory, and builds the database path from the file's absolute path and strings fetched
 * through the decodeSite helpers. Each decodeSiteN lazily links a call site, caches it in a shared
 * CallSiteLinker cell, and invokes it with an (int, long) pair shaped like the arguments of a. The
 * static initializer must set every key field and allocate both string arrays before initStrings
 * runs, because all later lookups read them.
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

public class ReflectiveConnectionFactory extends AbstractSqlDatabase {
    @Override
    public ConnectionInfo getDriverVersion() {
        // The same value is returned for every instance, whatever mode or file it was built with.
        return ConnectionInfo.EMBEDDED;
    }

    /**
     * Fills strings with the encoded text that a later decrypts by index, and sets initKey. It
     * runs once, from the static initializer.
     */
    private static void initStrings() {
        try {
            // initKey gets its value here, not at its declaration, so it holds this value only
            // once the static initializer has called this method.
            initKey = -7077694371323978695L;
            long key = initKey ^ 0x5256e40b3efdd2b8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // Splits key into eight bytes, most significant first: byte 0 is bits 63 to 56, and
            // byte i comes from shifting left by 8*i bits and keeping the top byte, so byte 7 is
            // the low byte.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; ++index) {
                keyBytes[index] = (byte) (int) (key << (index * 8) >>> 56);
            }
            // DESKeySpec reads the first eight bytes of keyBytes as the key, and the IV is eight
            // zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passes set to 1, only pass 0 runs, and it writes all six slots of strings, so
            // strings must already hold at least six slots.
            int passes = 1;
            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0:
                        strings[0] = StringDecoder.decode(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 65);
                        strings[1] = TextDecoder.unmask(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 68);
                        strings[2] = MessageDecoder.unmask(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 68);
                        strings[3] = LiteralDecoder.restore(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 70);
                        strings[4] = MessageStrings.decode(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 65);
                        strings[5] = ConstantDecoder.decrypt(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 66);
                        break;
                    case 1:
                        strings[0] = ByteStringDecoder.decrypt(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 66);
                        strings[1] = MessageDecoder.reveal(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 69);
                        strings[2] = ArrayDecoder.decode(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 65);
                        strings[3] = ValueDecoder.reveal(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 69);
                        strings[4] = ErrorMessageDecoder.restore(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 70);
                        strings[5] = MessageStrings.unscramble(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 67);
                        break;
                    case 2:
                        strings[0] = NameDecoder.restore(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 70);
                        break;
                    case 4:
                        strings[0] = KeyDecoder.decrypt(new String(new byte[0], StandardCharsets.UTF_8), (byte) 15, 66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original Throwable, checked or not, without wrapping it, so a failure
            // here surfaces from the static initializer unchanged.
            throw throwAsUncheckedException(thrown);
        }
    }
    private static long initKey;

    @Override
    protected Connection openConnection() throws SQLException {
        try {
            // compareTo uses enum declaration order, so CURRENT and every mode declared after it
            // take the five-argument constructor. flagValue is 0, so the boolean argument is
            // false.
            if (mode.compareTo(DriverMode.CURRENT) >= 0) {
                return (Connection) connectionConstructor.newInstance(databasePath, properties, sourceName, context, flagValue != 0);
            } else {
                return (Connection) connectionConstructor.newInstance(databasePath, properties);
            }
        } catch (ReflectiveOperationException e) {
            // A constructor that throws comes back as InvocationTargetException, and this unwraps
            // its cause so callers see the driver's own SQLException. Any other reflective failure
            // becomes unchecked.
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            } else {
                throw new RuntimeException(e);
            }
        }
    }
    /**
     * The decoded prefix from slot 5 followed by the file's absolute path, with the slot-3 suffix
     * stripped when present.
     */
    private final String databasePath;
    private final Properties properties;
    private final DriverMode mode;
    /**
     * Set in the constructor: it takes (String, Properties) for LEGACY and (String, Properties,
     * String, Object, boolean) for every other mode.
     */
    private final Constructor<?> connectionConstructor;
    @Nullable
    private final String sourceName;
    @Nullable
    private final Object context;
    /**
     * Encoded entries, indexed 0 to 5, that a decodes. Each index corresponds to one use in the
     * constructor.
     */
    private static String[] strings;

    private ReflectiveConnectionFactory(Platform<?> platform, DriverMode mode, File file, Properties properties, @Nullable String sourceName, @Nullable Object context) {
        ClassLoaderProvider loaderProvider = platform.getConfigManager();
        // settingsCount is 1 and settingsIndex is 0, so the loader gets a one-element array
        // holding this mode's settings.
        ProfileSettings[] settings = new ProfileSettings[settingsCount];
        settings[settingsIndex] = mode.settings;
        ParallelUrlClassLoader loader = loaderProvider.createLoader(settings);
        try {
            // The class name comes from decodeSite0 with index 0, so loading depends on the
            // call-site cell 0 linking successfully.
            Class connectionClass = loader.loadClass(ReflectiveConnectionFactory.decodeSite0(decodeIndex, nameKeyA ^ ReflectiveConnectionFactory.nameKeyB));
            // Only LEGACY uses the two-argument constructor. The parameter type arrays must match
            // the argument order that openConnection later passes.
            if (mode == DriverMode.LEGACY) {
                Class[] parameterTypes = new Class[shortCtorLength];
                parameterTypes[shortCtorDatabaseIndex] = String.class;
                parameterTypes[shortCtorPropertiesIndex] = Properties.class;
                this.connectionConstructor = connectionClass.getConstructor(parameterTypes);
            } else {
                Class[] parameterTypes = new Class[longCtorLength];
                parameterTypes[longCtorDatabaseIndex] = String.class;
                parameterTypes[longCtorPropertiesIndex] = Properties.class;
                parameterTypes[longCtorSourceIndex] = String.class;
                parameterTypes[longCtorContextIndex] = Object.class;
                parameterTypes[longCtorFlagIndex] = Boolean.TYPE;
                this.connectionConstructor = connectionClass.getConstructor(parameterTypes);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // file must have a parent directory component. If the directory is absent and mkdirs
        // fails, construction aborts with a message built from decoded slots 1 and 2 around the
        // directory path.
        File parentFile = file.getParentFile();
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            // errorIndexA & errorMask is 1 & -1, which is 1, so the message begins with decoded
            // slot 1 and ends with slot 2.
            throw new RuntimeException(ReflectiveConnectionFactory.decodeSite1(errorIndexA & errorMask, errorKeyA) + parentFile + ReflectiveConnectionFactory.decodeSite2(errorIndexB, errorKeyB ^ errorKeyC));
        }
        String absolutePath = file.getAbsolutePath();
        // suffixIndex & suffixMask is 3 & -1, which is 3. When the path ends with the slot-3 text,
        // the number of characters removed is the length of the slot-4 text. substringStart is 0,
        // so only the tail is removed.
        if (absolutePath.endsWith(ReflectiveConnectionFactory.decodeSite3(suffixIndex & suffixMask, suffixKey))) {
            absolutePath = absolutePath.substring(substringStart, absolutePath.length() - ReflectiveConnectionFactory.decodeSite4(suffixTrimIndex, suffixTrimKeyA ^ suffixTrimKeyB).length());
        }
        this.mode = mode;
        // The prefix comes from slot 5, and the path has already had the suffix trimmed.
        this.databasePath = ReflectiveConnectionFactory.decodeSite5(prefixIndex, prefixKeyA ^ prefixKeyB) + absolutePath;
        this.properties = properties;
        this.sourceName = sourceName;
        this.context = context;
    }

    /**
     * Passes null for both the source name and the context. openConnection passes these nulls only
     * when the mode takes the five-argument constructor.
     */
    public static ReflectiveConnectionFactory create(Platform<?> platform, DriverMode mode, File file, Properties properties) {
        return create(platform, mode, file, properties, (String) null, (Object) null);
    }

    public static ReflectiveConnectionFactory create(Platform<?> platform, DriverMode mode, File file, Properties properties, @Nullable String sourceName, @Nullable Object context) {
        return new ReflectiveConnectionFactory(platform, mode, file, properties, sourceName, context);
    }
    /**
     * The key fields are XORed in pairs, or used alone, as the long argument to the decodeSite
     * calls. The int fields are indices into the decoded strings or constructor parameter slots,
     * all set in the static initializer.
     */
    private static long nameKeyA;
    private static long nameKeyB;
    private static int settingsCount;
    private static int settingsIndex;
    private static int decodeIndex;
    private static int shortCtorLength;
    private static int shortCtorDatabaseIndex;
    private static int shortCtorPropertiesIndex;
    private static int longCtorLength;
    private static int longCtorDatabaseIndex;
    private static int longCtorPropertiesIndex;
    private static int longCtorSourceIndex;
    private static int longCtorContextIndex;
    private static int longCtorFlagIndex;
    private static int errorIndexA;
    private static int errorMask;
    private static long errorKeyA;
    private static int errorIndexB;
    private static long errorKeyB;
    private static long errorKeyC;
    private static int suffixIndex;
    private static int suffixMask;
    private static long suffixKey;
    private static int substringStart;
    private static int suffixTrimIndex;
    private static long suffixTrimKeyA;
    private static long suffixTrimKeyB;
    private static int prefixIndex;
    private static long prefixKeyA;
    private static long prefixKeyB;
    /**
     * Passed to the long constructor as flagValue != 0. It is 0, so the argument is false.
     */
    private static int flagValue;
    private static int decodedCount;
    private static int stringCount;
    /**
     * Cache of decrypted text, parallel to strings. A null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decodedStrings;

    /**
     * Has the (Lookup, String, MethodType) to Object shape used as a bootstrap. It finds a static
     * method of this class from a decoded descriptor and wraps it, adapted to the requested type,
     * in a MutableCallSite.
     */
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle handle = lookup.findStatic(ReflectiveConnectionFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decrypt(new String(new byte[0], StandardCharsets.UTF_8), (byte) 20, 66), ReflectiveConnectionFactory.class.getClassLoader()));
            // asType adapts the handle so the call site's type equals the requested type, which
            // CallSiteLinker.site checks.
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is reported with the requested name and type
            // appended, so the failing link site can be identified.
            throw new RuntimeException(FailureMessageDecoder.decrypt(new String(new byte[0], StandardCharsets.UTF_8), (byte) 20, 66) + name + ErrorTextDecoder.unmask(new String(new byte[0], StandardCharsets.UTF_8), (byte) 20, 68) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it; looked up by name as "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants before use. The same byte split as in
        // initStrings then turns it into a cipher key.
        long derivedKey = key ^ 0x26L ^ 0x5256e40b3efdd2b8L;
        // Decryption happens only when the slot is empty. Later calls with the same index return
        // the cached string without using the key. There is no locking, so concurrent first calls
        // may each decrypt.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorTextDecoder.reveal(new String(new byte[0], StandardCharsets.UTF_8), (byte) 105, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (derivedKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the entry, decrypts it, and reads the result as UTF-8. index must be
            // 0 to 5, the size of both arrays.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(strings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Uses generic erasure to throw any Throwable without declaring it. The return type lets
     * callers write throw for flow analysis, but the method never returns.
     */
    private static <T extends Throwable> RuntimeException throwAsUncheckedException(Throwable thrown) throws T {
        throw (T) thrown;
    }
    static {
        // Each key is stored bit-reversed with Long.reverse. Several pairs use the same two
        // constants, so their XOR is identical across those sites.
        nameKeyA = Long.reverse(-7188925812347804743L);
        nameKeyB = Long.reverse(7205759403792793600L);
        settingsCount = 1;
        settingsIndex = 0;
        decodeIndex = 0;
        shortCtorLength = 2;
        shortCtorDatabaseIndex = 0;
        shortCtorPropertiesIndex = 1;
        longCtorLength = 5;
        longCtorDatabaseIndex = 0;
        longCtorPropertiesIndex = 1;
        longCtorSourceIndex = 2;
        longCtorContextIndex = 3;
        longCtorFlagIndex = 4;
        errorIndexA = 1;
        errorMask = -1;
        errorKeyA = Long.reverse(-559627160858434631L);
        errorIndexB = 2;
        errorKeyB = Long.reverse(-7188925812347804743L);
        errorKeyC = Long.reverse(7205759403792793600L);
        suffixIndex = 3;
        suffixMask = -1;
        suffixKey = Long.reverse(-559627160858434631L);
        substringStart = 0;
        suffixTrimIndex = 4;
        suffixTrimKeyA = Long.reverse(-7188925812347804743L);
        suffixTrimKeyB = Long.reverse(7205759403792793600L);
        prefixIndex = 5;
        prefixKeyA = Long.reverse(-7188925812347804743L);
        prefixKeyB = Long.reverse(7205759403792793600L);
        flagValue = 0;
        // Both arrays are allocated with six slots before initStrings is called. Calling
        // initStrings earlier would fail on the null strings array.
        decodedCount = 6;
        stringCount = 6;
        decodedStrings = new String[decodedCount];
        strings = new String[stringCount];
        initStrings();
    }

    // Lazily links and caches the call sites that decrypt strings.
    private static final class CallSiteLinker {
        /**
         * Seven cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 6 hold the call
         * sites for decodeSite0 to decodeSite5. A cell holds either a linked value or the error
         * from linking it.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored result. Racing threads all read back the
         * winner, so a cell never changes after it is set, even when it holds a failure.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is rethrown on every call, so a site that failed to link keeps failing
         * the same way.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * arguments[2] must be the expected MethodType. The result must be a CallSite whose target
         * type matches it exactly, which the invokeExact calls in decodeSiteN depend on. Errors
         * pass through unchanged, and anything else becomes BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first. The bootstrap's result is
         * passed through an identity handle of the class in arguments[2], which casts it to that
         * class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) throw new BootstrapMethodError();
                return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the exception maps to
         * IllegalAccessError, NoSuchMethodError, NoSuchFieldError or IncompatibleClassChangeError,
         * with the cause set to the original's cause or to the original itself.
         */
        static LinkageError failure(ReflectiveOperationException bootstrapException) {
            if ((bootstrapException.getCause() instanceof LinkageError)) return (LinkageError)bootstrapException.getCause();
            LinkageError error = new IncompatibleClassChangeError(bootstrapException.getMessage());
            if (bootstrapException instanceof IllegalAccessException) error = new IllegalAccessError(bootstrapException.getMessage());
            if (bootstrapException instanceof NoSuchMethodException) error = new NoSuchMethodError(bootstrapException.getMessage());
            if (bootstrapException instanceof NoSuchFieldException) error = new NoSuchFieldError(bootstrapException.getMessage());
            error.initCause(bootstrapException.getCause() == null ? bootstrapException : bootstrapException.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as throwAsUncheckedException, used after invokeExact so its
         * Throwable need not be declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Links cell 0 on first use. If bootstrapHandle holds a failure, get throws it while the
     * arguments are being evaluated, and the catch stores that same error in cell 0.
     */
    private static String decodeSite0(int arg0, long arg1) {
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinker.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the static types (int, long) returning String to match decodeType
            // exactly. site has already checked the target against that type.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Looks up a static method of this class with bootstrapType, once. Reflective failures are
     * converted through failure before being cached, so every caller sees a LinkageError.
     */
    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(1, java.lang.invoke.MethodHandles.lookup().findStatic(ReflectiveConnectionFactory.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(failure));
            } catch (LinkageError failure) {
                cell = CallSiteLinker.keep(1, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle) cell.get();
    }

    /**
     * (Lookup, String, MethodType) returning Object, the shape that createCallSite has.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        Class[] parameterTypes = new Class[]{java.lang.invoke.MethodHandles.Lookup.class, String.class, java.lang.invoke.MethodType.class};
        return java.lang.invoke.MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * (int, long) returning String, matching the parameters of a and the arguments passed to every
     * decodeSite method.
     */
    private static java.lang.invoke.MethodType decodeType() {
        Class[] parameterTypes = new Class[]{Integer.TYPE, Long.TYPE};
        return java.lang.invoke.MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same scheme as decodeSite0, using cell 2. The constructor uses it for the start of the
     * directory-creation error message.
     */
    private static String decodeSite1(int arg0, long arg1) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinker.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same scheme using cell 3. It supplies the end of the directory-creation error message.
     */
    private static String decodeSite2(int arg0, long arg1) {
        CallSiteLinker cell = CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinker.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same scheme using cell 4. It supplies the suffix tested against the absolute path.
     */
    private static String decodeSite3(int arg0, long arg1) {
        CallSiteLinker cell = CallSiteLinker.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinker.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same scheme using cell 5. Only the length of its result is used, to decide how many
     * characters to trim.
     */
    private static String decodeSite4(int arg0, long arg1) {
        CallSiteLinker cell = CallSiteLinker.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinker.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same scheme using cell 6. It supplies the prefix placed before the database path.
     */
    private static String decodeSite5(int arg0, long arg1) {
        CallSiteLinker cell = CallSiteLinker.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError failure) {
                cell = CallSiteLinker.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
}

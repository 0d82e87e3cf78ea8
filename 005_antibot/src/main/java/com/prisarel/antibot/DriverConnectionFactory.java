/*
 * Opens JDBC connections by reflectively constructing a connection class that is loaded through an
 * isolated class loader built from the chosen driver version's storage config. The private
 * constructor resolves that class and one of its constructors once, creates the database file's
 * parent directory if it is missing, and builds the connection URL from a prefix plus the file's
 * absolute path, cutting off a trailing suffix when present. openConnection then calls the stored
 * constructor with a two- or five-element argument array, depending on the version. The class
 * name, URL prefix, suffixes and directory error text come from a six-entry table of Base64 DES
 * ciphertexts. The static initializer fills that table, and a decrypts entries lazily, reached
 * through call sites cached in CallSiteCache. The static block must finish setting the index
 * constants and allocating both arrays before any instance is built.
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
 * Connection provider for the DRIVER dialect; every instance shares the static string table and
 * call-site cache below.
 */
public class DriverConnectionFactory extends AbstractConnectionProvider {
    private static int urlSeed;
    private static int paramUrl;
    private static int trimSeed;
    private static int argFlag;
    private static long errKey;
    /**
     * Full connection URL, built once in the constructor and passed unchanged to every new
     * connection.
     */
    private final String url;
    private static int argUrl;
    private static int shortParamCount;
    private static int encryptedCount;
    private static int paramUser;
    private static int errSeed;
    private static int substringStart;
    private static int shortArgProperties;
    private static int paramProperties;
    private static int decryptedCount;
    private static int argUser;
    private static int argProperties;
    private static int argCount;
    /**
     * Passed through to the five-argument constructor as is; null when built through
     * createDefault.
     */
    @Nullable private final Object password;
    private static long trimKeyA;
    @Nullable private final String user;
    private static int suffixMask;
    /**
     * Chooses the constructor at build time and the argument layout in openConnection, so both
     * must agree for a given value.
     */
    private final DriverVersion version;
    private static int shortParamUrl;
    private static long trimKeyB;
    private static int argPassword;
    private static int shortParamProperties;
    private static int paramPassword;
    private static int paramFlag;
    private static int classNameSeed;
    /**
     * Constructor of the class loaded from the isolated loader; it is resolved once and invoked on
     * each openConnection.
     */
    private final Constructor<?> constructor;
    private static long dirKeyB;
    private static int dirSeed;
    private static int flagValue;
    private final Properties properties;
    /**
     * Base64 ciphertexts, indexed by the same ids that the *Site helpers pass to a.
     */
    private static String[] encryptedStrings;
    private static long classNameKey;
    /**
     * Plaintext cache parallel to encryptedStrings; a null slot means that entry has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int paramCount;
    private static long dirKeyA;
    private static int suffixSeed;
    private static int zeroIndex;
    /**
     * 64 rotated right by 70 mod 32 = 6 gives 1, so the storage config array has one slot.
     */
    private static int storageConfigCount = 64 >>> 70 | 64 << -70;
    private static int shortArgCount;
    private static long urlKey;
    private static int shortArgUrl;
    private static long initKey;
    private static long suffixKey;
    
    static {
        // Each constant is fixed by a bit reversal or rotation; Java takes int shift distances mod
        // 32, so 32768 >>> 175 shifts by 15 while 32768 << -175 shifts by 17 and overflows to 0,
        // giving 1.
        zeroIndex = Integer.reverse(0);
        classNameSeed = (0 >>> 10 | 0 << ~10 + 1) & ~0;
        classNameKey = Long.reverse(5504951743561681810L);
        // Integer.reverse moves bit 30 to bit 1, giving 2 constructor parameter slots for the
        // short form.
        shortParamCount = Integer.reverse(1073741824);
        shortParamUrl = (0 >>> 37 | 0 << -37) & ~0;
        shortParamProperties = (32768 >>> 175 | 32768 << -175) & ~0;
        // -1610612736 is 0xA0000000 (bits 31 and 29); reversed these become bits 0 and 2, giving 5
        // slots. Url, properties, user, password and flag then land at indices 0, 1, 2, 3 and 4.
        paramCount = Integer.reverse(-1610612736);
        paramUrl = (0 >>> 23 | 0 << ~23 + 1) & ~0;
        paramProperties = 16384 >>> 206 | 16384 << ~206 + 1;
        paramUser = (4194304 >>> 53 | 4194304 << -53) & ~0;
        // 25165824 is 2^24 + 2^23; rotated right by 183 mod 32 = 23 this gives 3, the password
        // slot.
        paramPassword = (25165824 >>> 183 | 25165824 << ~183 + 1) & ~0;
        paramFlag = 2097152 >>> 147 | 2097152 << -147;
        // Seeds pick string table entries: classNameSeed 0, dirSeed 1, errSeed 2, suffixSeed 3,
        // trimSeed 4 and urlSeed 5, each forwarded as the id argument of a.
        dirSeed = Integer.reverse(Integer.MIN_VALUE);
        dirKeyA = Long.reverse(6946103624320240530L);
        dirKeyB = Long.reverse(3170534137668829184L);
        errSeed = (1048576 >>> 83 | 1048576 << ~83 + 1) & ~0;
        errKey = Long.reverse(5504951743561681810L);
        suffixSeed = Integer.reverse(-1073741824);
        // -1 rotated by any distance stays -1, so suffixSeed & suffixMask is still 3.
        suffixMask = (-1 >>> 53 | -1 << ~53 + 1) & ~0;
        suffixKey = Long.reverse(5504951743561681810L);
        substringStart = Integer.reverse(0);
        trimSeed = Integer.reverse(536870912);
        trimKeyA = Long.reverse(6946103624320240530L);
        trimKeyB = Long.reverse(3170534137668829184L);
        urlSeed = Integer.reverse(-1610612736);
        urlKey = Long.reverse(5504951743561681810L);
        argCount = Integer.reverse(-1610612736);
        argUrl = (0 >>> 156 | 0 << ~156 + 1) & ~0;
        argProperties = (16384 >>> 206 | 16384 << ~206 + 1) & ~0;
        argUser = Integer.reverse(1073741824);
        argPassword = (402653184 >>> 155 | 402653184 << -155) & ~0;
        argFlag = Integer.reverse(536870912);
        // Evaluates to 0, so openConnection passes false as the flag argument.
        flagValue = (0 >>> 59 | 0 << ~59 + 1) & ~0;
        shortArgCount = Integer.reverse(1073741824);
        shortArgUrl = (0 >>> 164 | 0 << ~164 + 1) & ~0;
        shortArgProperties = (33554432 >>> 217 | 33554432 << ~217 + 1) & ~0;
        // 192 >>> (229 mod 32 = 5) is 6 and the left part overflows to 0; encryptedCount likewise
        // works out to 6, so both tables have six entries.
        decryptedCount = 192 >>> 229 | 192 << -229;
        encryptedCount = (25165824 >>> 54 | 25165824 << -54) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays are allocated, because it writes into encryptedStrings.
        initStrings();
    }

    // Links a call site to the static string lookup method "a"
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Looks up a static (int, long) -> String method of this class and adapts it with
            // asType to the type the caller asked for, wrapping it in a MutableCallSite whose
            // target can be swapped later.
            return new MutableCallSite(caller.findStatic(DriverConnectionFactory.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8), MethodType
                    .fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 56, 68), DriverConnectionFactory.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and type, with the original kept as the cause.
            throw new RuntimeException(ConfigStrings.decode("", (byte) 56, 67) + name
                    + SharedStrings.decodeMessage("", (byte) 56, 69) + type.toString(), e);
        }
    }

    public static DriverConnectionFactory create(PluginWrapper<?> pw, DriverVersion version,
                                                 File dbFile, Properties properties,
                                                 @Nullable String user, @Nullable Object password) {
        return new DriverConnectionFactory(pw, version, dbFile, properties, user, password);
    }

    @Override
    public DatabaseKinds getDialect() {
        return DatabaseKinds.DRIVER;
    }

    private DriverConnectionFactory(PluginWrapper<?> pw, DriverVersion version,
                                   File dbFile, Properties properties,
                                   @Nullable String user, @Nullable Object password) {
        // The loader is built from a one-slot array whose slot 0 holds the version's storage
        // config, so the driver classes come only from that config.
        PathConfig script = pw.getPathConfig();
        StorageConfig[] storageConfigs = new StorageConfig[storageConfigCount];
        storageConfigs[zeroIndex] = version.storageConfig;
        IsolatedClassLoader loader = script.createClassLoader(storageConfigs);

        try {
            // Entry 0 of the string table supplies the binary name of the connection class.
            Class<?> connClass = loader.loadClass(classNameSite(classNameSeed, classNameKey));
            Constructor<?> constructor;
            // LEGACY resolves a (String, Properties) constructor; every other version resolves
            // (String, Properties, String, Object, boolean).
            if (version == DriverVersion.LEGACY) {
                Class[] cs = new Class[shortParamCount];
                cs[shortParamUrl] = String.class;
                cs[shortParamProperties] = Properties.class;
                constructor = connClass.getConstructor(cs);
            } else {
                Class[] cs = new Class[paramCount];
                cs[paramUrl] = String.class;
                cs[paramProperties] = Properties.class;
                cs[paramUser] = String.class;
                cs[paramPassword] = Object.class;
                cs[paramFlag] = boolean.class;
                constructor = connClass.getConstructor(cs);
            }
            this.constructor = constructor;
        } catch (ReflectiveOperationException e) {
            // Missing classes or constructors are rethrown unchecked, so construction fails before
            // any directory is created.
            throw new RuntimeException(e);
        }

        // dbFile must have a parent, because the result of getParentFile is dereferenced right
        // away.
        File parentFile = dbFile.getParentFile();
        // Checking exists first matters because mkdirs returns false for a directory that already
        // exists, which would otherwise throw here. The error message is entry 1, then the path,
        // then entry 2.
        if (!parentFile.exists() && !parentFile.mkdirs())
            throw new RuntimeException(dirErrorSite(dirSeed, dirKeyA ^ dirKeyB) + parentFile + errorSuffixSite(errSeed, errKey));

        String absolutePath = dbFile.getAbsolutePath();
        // When the path ends with entry 3, the path is cut short by the length of entry 4. For
        // example, with a 3-character entry 4, "/x/db.abc" becomes "/x/db".
        if (absolutePath.endsWith(suffixSite(suffixSeed & suffixMask, suffixKey)))
            absolutePath = absolutePath.substring(substringStart, absolutePath.length()
                    - trimSite(trimSeed, trimKeyA ^ trimKeyB).length());

        this.version = version;
        // Entry 5 is the URL prefix placed before the absolute path.
        this.url = urlSite(urlSeed, urlKey) + absolutePath;
        this.properties = properties;
        this.user = user;
        this.password = password;
    }

    // Decrypts the string with the given index once and caches it
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The id selects the cache slot, while the caller's key is XORed with two fixed constants
        // to form the 64-bit DES key material.
        long mixedKey = key ^ 0x34L ^ 0xf17fff2cf3ab6afbL;
        // Decrypts only on the first request for an id; later calls return the cached plaintext.
        if (decryptedStrings[id] == null) {
            Cipher des;
            SecretKeyFactory skf;
            try {
                des = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is reported as one
                // RuntimeException, and the original exception is not attached.
                throw new RuntimeException(Base64Decoder.decode("", (byte) 107, 66));
            }

            // The key bytes are mixedKey in big-endian order. For i = 1, shifting left 8 drops the
            // top byte, and >>> 56 then isolates the next one.
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++)
                desKeyData[i] = (byte) ((mixedKey << i * 8) >>> 56);

            DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes.
            des.init(2, skf.generateSecret(desKeySpec), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, then read as UTF-8 before it is
            // cached.
            decryptedStrings[id] = new String(des.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    public static DriverConnectionFactory createDefault(PluginWrapper<?> pw, DriverVersion version,
                                                        File dbFile, Properties properties) {
        // Delegates with a null user and password, so the five-argument constructor receives nulls
        // in those slots.
        return DriverConnectionFactory.create(pw, version, dbFile, properties, null, null);
    }

    @Override
    protected Connection openConnection() throws SQLException {
        try {
            Object connection;
            // MODERN and later versions use the five-slot layout in the same index order as the
            // constructor parameters resolved earlier.
            if (this.version.compareTo(DriverVersion.MODERN) >= 0) {
                Object[] args = new Object[argCount];
                args[argUrl] = url;
                args[argProperties] = properties;
                args[argUser] = user;
                args[argPassword] = password;
                // Boxed as a Boolean, which reflection unboxes for the primitive boolean
                // parameter.
                args[argFlag] = flagValue != 0;
                connection = constructor.newInstance(args);
            } else {
                Object[] args = new Object[shortArgCount];
                args[shortArgUrl] = url;
                args[shortArgProperties] = properties;
                connection = constructor.newInstance(args);
            }

            // The loaded class must implement java.sql.Connection, otherwise this cast throws
            // ClassCastException.
            return (Connection) connection;
        } catch (ReflectiveOperationException e) {
            // A driver constructor that throws SQLException arrives wrapped in
            // InvocationTargetException; unwrapping it lets callers handle it as a normal SQL
            // error.
            if (e.getCause() instanceof SQLException)
                throw (SQLException) e.getCause();
            // Any other reflective failure, such as access or instantiation errors, is wrapped
            // unchecked.
            throw new RuntimeException(e);
        }
    }

    private static void initStrings() {
        try {
            initKey = 5319478201488090630L;
            // Unlike a, the key here is mixed with a single constant.
            long mixedKey = initKey ^ 0xf17fff2cf3ab6afbL;
            Cipher des = Cipher.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (mixedKey >>> 56);
            int i = 1;

            // The loop fills key bytes 1 to 7 one per pass. When i reaches 8 it initializes the
            // cipher, loads the table and breaks out.
            while (true) {
                if (i >= 8) {
                    des.init(2, skf.generateSecret(new DESKeySpec(desKeyData)), new IvParameterSpec(new byte[8]));
                    // Resetting i to 1 makes the for loop below run once, with index 0, so case 0
                    // fills all six encryptedStrings slots.
                    i = 1;

                    for (int index = 0; index < i; index++) {
                        switch (index) {
                            case 0:
                                encryptedStrings[0] = SharedStrings.decode("", (byte) 89, 65);
                                encryptedStrings[1] = PayloadStrings.decode("", (byte) 89, 67);
                                encryptedStrings[2] = CipherMessages.decode("", (byte) 89, 70);
                                encryptedStrings[3] = EncodedStrings.decode("", (byte) 89, 65);
                                encryptedStrings[4] = PackedStrings.decode("", (byte) 89, 69);
                                encryptedStrings[5] = PackedStrings.decodeNext("", (byte) 89, 70);
                                continue;
                            case 1:
                                encryptedStrings[0] = StoredStrings.decode("", (byte) 89, 65);
                                encryptedStrings[1] = HiddenStrings.decode("", (byte) 89, 68);
                                encryptedStrings[2] = MaskedStrings.decode("", (byte) 89, 65);
                                encryptedStrings[3] = ErrorStrings.decode("", (byte) 89, 67);
                                encryptedStrings[4] = SealedStrings.decode("", (byte) 89, 68);
                                encryptedStrings[5] = MessageDecoder.decode("", (byte) 89, 70);
                                continue;
                            case 2:
                                encryptedStrings[0] = WrappedStrings.decode("", (byte) 89, 65);
                                continue;
                            case 4:
                                encryptedStrings[0] = ScrambledStrings.decode("", (byte) 89, 67);
                            default:
                                continue;
                        }
                    }
                    // Leaves the while loop once the table is loaded, since i no longer controls
                    // it.
                    break;
                }
                desKeyData[i] = (byte) ((mixedKey << i * 8) >>> 56);
                i++;
            }
        } catch (Throwable thrown) {
            // Rethrows the original Throwable unwrapped, even when it is checked, so class
            // initialization fails with it.
            throw rethrow(thrown);
        }
    }

    /**
     * Unchecked cast to a generic Throwable type lets a checked exception escape without a throws
     * clause. The declared RuntimeException return only lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Slot 0 caches the linked call site, or the LinkageError raised while linking it. Later calls
     * reuse the site or rethrow the same error, and invokeExact requires exactly (int, long) ->
     * String.
     */
    private static String classNameSite(int p0, long p1) {
        CallSiteCache s = CallSiteCache.cells.get(0);
        if (s == null) try { s = CallSiteCache.keep(0, CallSiteCache.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { s = CallSiteCache.keep(0, null, e); }
        try { return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw CallSiteCache.pass(t); }
    }

    /**
     * Slot 1 caches the bootstrap handle shared by all the *Site helpers. A reflective lookup
     * failure is turned into the matching LinkageError and cached, so it is not retried.
     */
    private static MethodHandle decryptHandle() { CallSiteCache s = CallSiteCache.cells.get(1); if (s == null) try { s = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(DriverConnectionFactory.class, "", bootstrapType()), null); } catch (ReflectiveOperationException e) { s = CallSiteCache.keep(1, null, CallSiteCache.failure(e)); } catch (LinkageError e) { s = CallSiteCache.keep(1, null, e); } return (MethodHandle) s.get(); }

    /**
     * Signature of a bootstrap method: (Lookup, String, MethodType) -> Object.
     */
    private static MethodType bootstrapType() { Class<?>[] p = { MethodHandles.Lookup.class, String.class, MethodType.class }; return MethodType.methodType(Object.class, p); }

    /**
     * Call-site type matching a: (int, long) -> String.
     */
    private static MethodType decryptType() { Class<?>[] p = { int.class, long.class }; return MethodType.methodType(String.class, p); }

    /**
     * Same pattern as classNameSite on slot 2; supplies the directory-creation error prefix.
     */
    private static String dirErrorSite(int p0, long p1) { CallSiteCache s = CallSiteCache.cells.get(2); if (s == null) try { s = CallSiteCache.keep(2, CallSiteCache.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { s = CallSiteCache.keep(2, null, e); } try { return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw CallSiteCache.pass(t); } }

    /**
     * Slot 3; supplies the text placed after the path in that error.
     */
    private static String errorSuffixSite(int p0, long p1) { CallSiteCache s = CallSiteCache.cells.get(3); if (s == null) try { s = CallSiteCache.keep(3, CallSiteCache.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { s = CallSiteCache.keep(3, null, e); } try { return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw CallSiteCache.pass(t); } }

    /**
     * Slot 4; supplies the suffix tested against the absolute path.
     */
    private static String suffixSite(int p0, long p1) { CallSiteCache s = CallSiteCache.cells.get(4); if (s == null) try { s = CallSiteCache.keep(4, CallSiteCache.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { s = CallSiteCache.keep(4, null, e); } try { return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw CallSiteCache.pass(t); } }

    /**
     * Slot 5; its length decides how many characters are trimmed from the path.
     */
    private static String trimSite(int p0, long p1) { CallSiteCache s = CallSiteCache.cells.get(5); if (s == null) try { s = CallSiteCache.keep(5, CallSiteCache.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { s = CallSiteCache.keep(5, null, e); } try { return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw CallSiteCache.pass(t); } }

    /**
     * Slot 6; supplies the URL prefix.
     */
    private static String urlSite(int p0, long p1) { CallSiteCache s = CallSiteCache.cells.get(6); if (s == null) try { s = CallSiteCache.keep(6, CallSiteCache.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null); } catch (LinkageError e) { s = CallSiteCache.keep(6, null, e); } try { return (String) ((CallSite) s.get()).getTarget().invokeExact(p0, p1); } catch (Throwable t) { throw CallSiteCache.pass(t); } }

    private static final class CallSiteCache {
        /**
         * Seven slots: 0 and 2 to 6 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);
        final Object value; final LinkageError error;
        CallSiteCache(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet lets the first stored entry win, so racing threads all read back the same
         * site or error.
         */
        static CallSiteCache keep(int slot, Object value, LinkageError error) { cells.compareAndSet(slot, null, new CallSiteCache(value, error)); return cells.get(slot); }
        /**
         * Rethrows a cached linkage failure on every access instead of retrying.
         */
        Object get() { if (error != null) throw error; return value; }
        static Object constant(MethodHandle bootstrap, Object... args) { try { if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) { throw new BootstrapMethodError(); } return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args)); } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        /**
         * Rejects a bootstrap result that is not a CallSite, or whose target type differs from the
         * requested type in args[2]. Errors pass through unchanged, and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) { try { Object site = bootstrap.invokeWithArguments(args); if (!(site instanceof CallSite)) throw new ClassCastException(); if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException(); return site; } catch (Error e) { throw e; } catch (Throwable t) { throw new BootstrapMethodError(t); } }
        /**
         * Maps each reflective exception to its linkage counterpart, for example
         * NoSuchMethodException to NoSuchMethodError. It keeps the underlying cause, or the
         * exception itself when there is none.
         */
        static LinkageError failure(ReflectiveOperationException e) { if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause(); LinkageError error = new IncompatibleClassChangeError(e.getMessage()); if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage()); if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage()); if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage()); error.initCause(e.getCause() == null ? e : e.getCause()); return error; }
        /**
         * Same unchecked-rethrow trick as rethrow, used to propagate whatever the call-site target
         * throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }
}

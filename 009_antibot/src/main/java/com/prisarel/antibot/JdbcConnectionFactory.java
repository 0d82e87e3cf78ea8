/*
 * Opens JDBC connections to a file-backed database, either through a driver constructor loaded by
 * a separate class loader or through DriverManager after a driver class is loaded from the class
 * path. The constructor picks the path from the database config and creates the file's parent
 * directories, and openConnection2 builds the URL from a text constant plus the absolute file
 * path. Text constants come from decryptLinked0 to decryptLinked6, which each link a call site
 * once through bootstrapHandle and CallSiteLinker and reuse it afterwards. The static initializer
 * must run first, because it sizes and fills the string tables those lookups read.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JdbcConnectionFactory extends ConnectionFactoryBase {

    private static int loadedClassIndex;
    /**
     * Zero shifted either way and masked with ~0 stays 0, so this selects slot 0 of the string
     * tables.
     */
    private static int driverClassIndex = (0 >>> 245 | 0 << ~245 + 1) & ~0;
    private static int mkdirsErrorIndex;
    /**
     * Absolute path of the database file, fixed at construction and appended to the URL prefix on
     * every openConnection2 call.
     */
    private final String filePath;
    private final Properties connectionProperties;
    private static long driverClassMask;
    private static long driverUrlKey;
    private static long desSeed;
    private static long urlPrefixKey;
    private static String[] encryptedStrings;
    private static long mkdirsSuffixMask;
    private static int encryptedCount;
    private static long mkdirsErrorKey;
    private static long driverErrorKey;
    private static int driverUrlIndex;
    private static int urlPrefixIndex;
    private static int driverUrlMask;
    private static long mkdirsSuffixKey;
    /**
     * Null means the class-path branch was taken, so openConnection2 falls back to DriverManager;
     * otherwise it is the (String, String, Properties) constructor of the separately loaded class.
     */
    private final Constructor<?> driverConstructor;
    private static long driverErrorMask;
    private static long driverClassKey = Long.reverse(-38593143705581732L);
    private static int mkdirsErrorMask;
    private static int decryptedCount;
    private static long loadedClassKey;
    private static int driverErrorIndex;
    private static int mkdirsSuffixIndex;
    /**
     * Cache of decoded results indexed like encryptedStrings; a null slot means that index has not
     * been decoded yet.
     */
    private static String[] decryptedStrings;

    // Indices and keys of the encrypted string constants
    static {
        // Index expressions of the form (x >>> a | x << b) rotate an int, because Java uses only
        // the low five bits of an int shift count: for 1024 with 106 and -106 the shifts are 10
        // and 22, giving 1 | 0, so driverErrorIndex is 1.
        driverClassMask = Long.reverse(-8791026472627208192L);
        driverErrorIndex = (1024 >>> 106 | 1024 << -106) & ~0;
        driverErrorKey = Long.reverse(-38593143705581732L);
        driverErrorMask = Long.reverse(-8791026472627208192L);
        loadedClassIndex = 134217728 >>> 250 | 134217728 << -250;
        loadedClassKey = Long.reverse(8752433328921626460L);
        // Integer.reverse mirrors the bit order, so 0xC0000000 (-1073741824) becomes 3; by the
        // same rule the mkdirs suffix index becomes 4 and the driver URL index becomes 6.
        mkdirsErrorIndex = Integer.reverse(-1073741824);
        // Integer.reverse(-1) is still -1, so masking the index with it leaves the index
        // unchanged.
        mkdirsErrorMask = Integer.reverse(-1);
        mkdirsErrorKey = Long.reverse(8752433328921626460L);
        mkdirsSuffixIndex = Integer.reverse(536870912);
        mkdirsSuffixKey = Long.reverse(-38593143705581732L);
        mkdirsSuffixMask = Long.reverse(-8791026472627208192L);
        // 10240 is 5 shifted left by 11; rotating right by 235 (taken as 11) gives 5, and the left
        // shift by -235 (taken as 21) pushes every bit out, so the URL prefix uses slot 5.
        urlPrefixIndex = (10240 >>> 235 | 10240 << -235) & ~0;
        urlPrefixKey = Long.reverse(8752433328921626460L);
        driverUrlIndex = Integer.reverse(1610612736);
        driverUrlMask = Integer.reverse(-1);
        driverUrlKey = Long.reverse(8752433328921626460L);
        // 0xE0000000 reversed is 7, and the rotate on the next line also yields 7, so both tables
        // get seven slots, one per index 0 to 6.
        decryptedCount = Integer.reverse(-536870912);
        encryptedCount = (917504 >>> 113 | 917504 << -113) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must come after both arrays are allocated, since it writes into encryptedStrings.
        initEncryptedStrings();
    }

    /**
     * The choice of branch decides how openConnection2 connects later, so driverConstructor is
     * assigned on every path that does not throw.
     */
    private JdbcConnectionFactory(DatabaseConfig<?> databaseConfig,
                                  File databasePath,
                                  Properties connectionProperties) {
        // Driver loaded through a separate class loader
        if (databaseConfig.getCommandMap().getType() != StorageType.BUNDLED || !databaseConfig.getCommandMap().isEnabled()) {
            // Bootstrap arguments are passed in lookup, name, type order, the same shape the
            // call-site bootstrap methods in this class take.
            ClassBytesLoader cache = databaseConfig.getCache();
            BootstrapArgument[] args = new BootstrapArgument[] {
                    MethodHandleConstants.LOOKUP,
                    MethodHandleConstants.NAME,
                    MethodHandleConstants.TYPE
            };

            DefinedClassLoader definedClassLoader = cache.defineLoader(args);
            try {
                // The class name comes from slot 2; a load or constructor lookup failure is
                // wrapped unchecked, so construction aborts.
                Class<?> driverClass = definedClassLoader.loadClass(decryptLinked2(loadedClassIndex, loadedClassKey));
                driverConstructor = driverClass.getConstructor(String.class, String.class, Properties.class);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Driver already on the class path
            try {
                // Loading the class by name runs its static initializer; the result is not kept,
                // and only success matters before DriverManager is used.
                Class.forName(decryptLinked0(driverClassIndex, driverClassKey ^ driverClassMask));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(decryptLinked1(driverErrorIndex, driverErrorKey ^ driverErrorMask), e);
            }
            driverConstructor = null;
        }

        // Directories are created before any connection is opened, so the driver finds an existing
        // folder for the file.
        File parent = databasePath.getParentFile();

        if (!parent.exists()) {
            if (!parent.mkdirs()) {
                // The message wraps the parent path between two text constants from slots 3 and 4.
                throw new RuntimeException(decryptLinked3(mkdirsErrorIndex & mkdirsErrorMask, mkdirsErrorKey) + parent
                        + decryptLinked4(mkdirsSuffixIndex, mkdirsSuffixKey ^ mkdirsSuffixMask));
            }
        }

        this.filePath = databasePath.getAbsolutePath();
        this.connectionProperties = connectionProperties;
    }

    /**
     * Static entry point that forwards to the private constructor, so callers never use new
     * directly.
     */
    public static JdbcConnectionFactory create(DatabaseConfig<?> databaseConfig,
                                               File databasePath,
                                               Properties connectionProperties) {
        return new JdbcConnectionFactory(databaseConfig, databasePath, connectionProperties);
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class, found by a one-byte
     * name and a descriptor, with its type adapted through asType to the type requested at the
     * call site.
     */
    private static Object bootstrap(MethodHandles.Lookup caller,
                                    String name,
                                    MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(
                    JdbcConnectionFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipher.reveal("", (byte) 27, 68),
                            JdbcConnectionFactory.class.getClassLoader())
            ).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes an unchecked exception whose message
            // includes the requested name and type.
            throw new RuntimeException(StringCipher.resolve("", (byte) 27, 70) + name
                    + StringDecoderF.decode("", (byte) 27, 65) + type.toString(), e);
        }
    }

    /**
     * The URL is built on every call from the prefix constant plus filePath, so each call opens a
     * new connection.
     */
    @Override
    protected Connection openConnection2() throws SQLException {
        if (driverConstructor != null) {
            try {
                return (Connection) driverConstructor.newInstance(decryptLinked5(urlPrefixIndex, urlPrefixKey) + filePath,
                        filePath, connectionProperties);
            } catch (ReflectiveOperationException e) {
                // Reflective construction wraps exceptions from the constructor; an SQLException
                // cause is rethrown as is, so callers see the driver's own error instead of a
                // reflection wrapper.
                if (e.getCause() instanceof SQLException) {
                    throw (SQLException) e.getCause();
                }
                throw new RuntimeException(e);
            }
        } else {
            // Here slot 6 supplies the URL prefix, and DriverManager picks whichever registered
            // driver accepts it.
            return DriverManager.getConnection(decryptLinked6(driverUrlIndex & driverUrlMask, driverUrlKey) + filePath,
                    connectionProperties);
        }
    }

    /**
     * Reports this factory's driver kind to callers of the base type.
     */
    @Override
    public DriverKind getSession() {
        return DriverKind.JDBC;
    }

    /**
     * Fills encryptedStrings once at class load; any failure is rethrown unchanged through
     * rethrow, so class initialization fails.
     */
    private static void initEncryptedStrings() {
        try {
            desSeed = 4243399383502515967L;
            // The seed is combined with a fixed constant; method a XORs its own keys with the same
            // constant.
            long key = desSeed ^ 0x6c06c75e360f5946L;
            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory skf = SecretKeyFactory.getInstance("");
            byte[] keyBytes = new byte[8];
            // The long is split big-endian: byte i is bits 63-8i down to 56-8i, so
            // 0x0102030405060708 yields bytes 01 through 08.
            keyBytes[0] = (byte)(key >>> 56);
            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            SecretKey sk = skf.generateSecret(new DESKeySpec(keyBytes));
            // An all-zero IV, the same one method a uses, so data decoded here and there uses one
            // setup.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, sk, iv);
            // (1 & ~m) | (1 & m) recombines every bit of 1 for any mask m, so c is 1 and the loop
            // runs with i = 0, filling slots 0 to 6.
            int c = 1 & ~0x381ebf89 | 1 & 0x381ebf89;
            for (int i = 0; i < c; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = TextDecoder.reveal("", (byte) 115, 68);
                        encryptedStrings[1] = StringCodec.unpack("", (byte) 115, 66);
                        encryptedStrings[2] = TextCipher.unpack("", (byte) 115, 66);
                        encryptedStrings[3] = TextCipher.unpack("", (byte) 115, 66);
                        encryptedStrings[4] = StringCipher.unscramble("", (byte) 115, 67);
                        encryptedStrings[5] = TextUnscrambler.unscramble("", (byte) 115, 67);
                        encryptedStrings[6] = StringUnscrambler.unscramble("", (byte) 115, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = TextVault.decode("", (byte) 115, 65);
                        encryptedStrings[1] = StringCodec.decode("", (byte) 115, 65);
                        encryptedStrings[2] = StringVault.decode("", (byte) 115, 65);
                        encryptedStrings[3] = StringUnscrambler.restore("", (byte) 115, 69);
                        encryptedStrings[4] = TextRestorer.resolve("", (byte) 115, 70);
                        encryptedStrings[5] = StringUnscrambler.unpack("", (byte) 115, 66);
                        encryptedStrings[6] = StringCodec.resolve("", (byte) 115, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringRestorer.unscramble("", (byte) 115, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = TextResolver.restore("", (byte) 115, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    // Looked up by name from the call site bootstrap
    private static String a(int index, long key2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is XORed with 0x61 and the shared constant before the bytes are
        // derived; callers first XOR some keys with a mask field.
        long key = key2 ^ 0x61L ^ 0x6c06c75e360f5946L;
        // Decoding happens once per index; later calls return the cached string, so repeated
        // connections do not repeat cipher work.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance("");
                skf = SecretKeyFactory.getInstance("");
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception with
                // a fixed message.
                throw new RuntimeException(StringUnscrambler.unscramble("", (byte) 37, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            SecretKey sk = skf.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, sk, iv);
            // Slot content is Base64-decoded, run through the cipher, and read as UTF-8 before
            // being cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * The unchecked cast to T is erased, so any Throwable, checked or not, leaves without being
     * wrapped; the RuntimeException return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T { throw (T)t; }

    /**
     * Uses cell 0; the first call links a call site of type (int, long) -> String through
     * bootstrapHandle, and later calls reuse it.
     */
    private static String decryptLinked0(int p0, long p1) {
        CallSiteLinker cell = CallSiteLinker.cells.get(0);
        if (cell == null) {
            try {
                // keep stores with compare-and-set, so if two threads link at once both end up
                // using whichever cell was stored first.
                cell = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached too, so every later call rethrows the same error
                // instead of retrying.
                cell = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String signature, which
            // CallSiteLinker.site has already checked against the target type.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by the seven decryptLinked methods, looked up once
     * as a static method of bootstrapType in this class.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker cell = CallSiteLinker.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(JdbcConnectionFactory.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError before
                // caching, so get() can throw them unchecked.
                cell = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    /**
     * The (Lookup, String, MethodType) -> Object shape that bootstrap and the defined loader's
     * arguments follow.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) -> String shape shared by all decryptLinked call sites and method a.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as decryptLinked0, cached in cell 2.
     */
    private static String decryptLinked1(int p0, long p1) {
        CallSiteLinker cell = CallSiteLinker.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 3.
     */
    private static String decryptLinked2(int p0, long p1) {
        CallSiteLinker cell = CallSiteLinker.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 4.
     */
    private static String decryptLinked3(int p0, long p1) {
        CallSiteLinker cell = CallSiteLinker.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 5.
     */
    private static String decryptLinked4(int p0, long p1) {
        CallSiteLinker cell = CallSiteLinker.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 6.
     */
    private static String decryptLinked5(int p0, long p1) {
        CallSiteLinker cell = CallSiteLinker.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same pattern, cell 7, the last of the eight cells.
     */
    private static String decryptLinked6(int p0, long p1) {
        CallSiteLinker cell = CallSiteLinker.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Immutable holder for either a linked value or the LinkageError raised while linking, stored
     * once per slot.
     */
    private static final class CallSiteLinker {

        /**
         * Eight slots: 0 and 2 to 7 hold call sites for decryptLinked0 to decryptLinked6, and 1
         * holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(8);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int id, Object value, LinkageError error) {
            // Only an empty slot is written; the return reads the slot again, so a loser of the
            // race gets the winner's cell.
            cells.compareAndSet(id, null, new CallSiteLinker(value, error));
            return cells.get(id);
        }

        /**
         * A cached error is thrown on every access, so a failed link never looks like a null
         * value.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }

        /**
         * args follow the bootstrap order lookup, name, type, so args[2] is the MethodType the
         * call site must match.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // A call site with any other target type is rejected here, before invokeExact
                // could fail at the call.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Resolves a constant instead of a call site: the bootstrap must take at least two
         * parameters with a Lookup first, and its result is passed through an identity handle for
         * args[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                MethodHandle identity = MethodHandles.identity((Class<?>) args[2]);
                return identity.invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A LinkageError cause is returned directly; otherwise the exception type chooses the
         * error: IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to
         * their matching errors, and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The original cause, or the exception itself when it has none, becomes the cause so
            // the trace is kept.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-cast throw as rethrow, used by the call-site methods to pass on whatever
         * the linked target throws.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

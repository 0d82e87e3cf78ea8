/*
 * Opens JDBC connections to a database stored in a local file, either through DriverManager or
 * through a driver class loaded in an isolated class loader. The constructor picks the path: a
 * matching messenger type that needs a driver loads the driver class by name, and any other case
 * reflects a (String, String, Properties) constructor from the isolated loader. openConnection
 * then uses that constructor when present, else DriverManager. Each driver and error string comes
 * from a decryptSiteN helper, which links a cached CallSite once and then calls method a to
 * decrypt and cache one entry of the string table that initStrings fills during static
 * initialization.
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
 * Supplies connections to AbstractSqlDatabase through openConnection, using the dialect from
 * getDialect.
 */
public class JdbcConnectionFactory extends AbstractSqlDatabase {

    /**
     * Decrypted strings, indexed the same way as encryptedStrings and filled lazily by a on first
     * request for each index.
     */
    private static String[] decryptCache;

    /**
     * Base64 ciphertexts filled by initStrings; a decodes and decrypts entry i into
     * decryptCache[i].
     */
    private static String[] encryptedStrings;

    private static int decryptCacheSize;

    private static int encryptedStringsSize;

    /**
     * Set inside initStrings and XORed with a constant to derive the key that method builds.
     */
    private static long stringTableSeed;

    /**
     * Integer.reverse(0) is 0, so this selects table entry 0.
     */
    private static int driverClassIndex = Integer.reverse(0);

    /**
     * ~13 + 1 is -13, so this rotates -1 by 13 bits, which is still -1; ANDing an index with it
     * leaves the index unchanged.
     */
    private static int indexMask = -1 >>> 13 | -1 << ~ 13 + 1;

    private static long driverClassKey;

    private static int driverErrorIndex;

    private static int driverErrorMask;

    private static long driverErrorKey;

    private static int implClassIndex;

    private static long implClassKey;

    private static int folderErrorIndex;

    private static long folderErrorKey;

    private static long folderErrorMask;

    private static int folderSuffixIndex;

    private static long folderSuffixKey;

    private static long folderSuffixMask;

    private static int urlPrefixIndex;

    private static long urlPrefixKey;

    private static long urlPrefixMask;

    private static int driverUrlPrefixIndex;

    private static long driverUrlPrefixKey;

    private static long driverUrlPrefixMask;

    static {
        driverClassKey = Long.reverse(9067003493316672393L);
        // Rotates 8 right by 67 mod 32 = 3 bits: 8 >>> 3 = 1, and 8 << 29 overflows to 0, giving
        // index 1.
        driverErrorIndex = 8 >>> 67 | 8 << ~ 67 + 1;
        // A rotation of -1 is -1, so this mask keeps driverErrorIndex at 1.
        driverErrorMask = -1 >>> 162 | -1 << ~ 162 + 1;
        driverErrorKey = Long.reverse(9067003493316672393L);
        // 131072 is 2^17; shifting right 16 gives 2 and shifting left 16 overflows to 0, so the
        // index is 2.
        implClassIndex = (131072 >>> 16 | 131072 << (-16)) & ~ 0;
        implClassKey = Long.reverse(9067003493316672393L);
        // -1073741824 is 0xC0000000; reversing its top two bits moves them to bits 0 and 1, giving
        // index 3.
        folderErrorIndex = Integer.reverse(-1073741824);
        folderErrorKey = Long.reverse(-1885750800448373879L);
        folderErrorMask = Long.reverse(-7493989779944505344L);
        // 536870912 is bit 29 alone, which reverses to bit 2, giving index 4.
        folderSuffixIndex = Integer.reverse(536870912);
        folderSuffixKey = Long.reverse(-1885750800448373879L);
        folderSuffixMask = Long.reverse(-7493989779944505344L);
        // -1610612736 is 0xA0000000 with bits 31 and 29 set, which reverse to bits 0 and 2, giving
        // index 5.
        urlPrefixIndex = Integer.reverse(-1610612736);
        urlPrefixKey = Long.reverse(-1885750800448373879L);
        urlPrefixMask = Long.reverse(-7493989779944505344L);
        // 805306368 is 3 << 28; rotating right by 91 mod 32 = 27 gives 3 << 1 = 6, and the left
        // part overflows to 0.
        driverUrlPrefixIndex = (805306368 >>> 91 | 805306368 << ~ 91 + 1) & ~ 0;
        driverUrlPrefixKey = Long.reverse(-1885750800448373879L);
        driverUrlPrefixMask = Long.reverse(-7493989779944505344L);
        // Both tables hold seven entries, matching indices 0 to 6 used by the seven decrypt sites,
        // and both arrays must exist before initStrings writes into them.
        decryptCacheSize = 7;
        encryptedStringsSize = 7;
        decryptCache = new String[decryptCacheSize];
        encryptedStrings = new String[encryptedStringsSize];
        initStrings();
    }

    /**
     * Static factory that only forwards to the private constructor, so all setup and failure cases
     * are the constructor's.
     */
    public static JdbcConnectionFactory create(Platform<?> platform, File file, Properties properties) {
        return new JdbcConnectionFactory(platform, file, properties);
    }

    // Looked up by name from the call-site bootstrap; decrypts and caches one string table entry.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the eight-byte key from the caller's seed, so each call site gets its key from
        // the seed it passes rather than from a stored value.
        long key = seed ^ 0x19L ^ 0x845072b51c35825bL;
        // Decryption runs only on the first request for an index; later calls return the cached
        // string.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextCodec.reveal("", (byte) 60, 69));
            }
            // Splits the key into bytes from most to least significant, e.g. 0x0102030405060708
            // gives bytes 01, 02 up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the bytes pass through DESKeySpec, which requires at
            // least eight key bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    /**
     * Bootstrap for the decrypt sites: returns a MutableCallSite whose target is the static
     * decrypt method, adapted by asType to the requested call type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String callSite, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(JdbcConnectionFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(SegmentCodec.restore("", (byte) 32, 70), JdbcConnectionFactory.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Reports the site name and requested type so a failed link can be traced to its
            // caller.
            throw new RuntimeException(PieceCodec.reveal("", (byte) 32, 69) + callSite + ScrapCodec.unmask("", (byte) 32, 67) + type.toString(), e);
        }
    }
    /**
     * Runs once from the static initializer and fills encryptedStrings; any failure is rethrown
     * unchecked, which makes class initialization fail.
     */
    private static void initStrings() {
        try {
            stringTableSeed = -7935982206765356121L;
            long key = stringTableSeed ^ 0x845072b51c35825bL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Builds key bytes in the same big-endian order as method a.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringCodec.decode("", (byte) 109, 66);
                        encryptedStrings[1] = TextCodec.decode("", (byte) 109, 66);
                        encryptedStrings[2] = CharCodec.restore("", (byte) 109, 70);
                        encryptedStrings[3] = SymbolCodec.reveal("", (byte) 109, 69);
                        encryptedStrings[4] = LiteralCodec.restore("", (byte) 109, 70);
                        encryptedStrings[5] = TokenCodec.reveal("", (byte) 109, 69);
                        encryptedStrings[6] = GlyphCodec.restore("", (byte) 109, 70);
                        continue;
                    case 1:
                        encryptedStrings[0] = WordCodec.unpack("", (byte) 109, 68);
                        encryptedStrings[1] = PhraseCodec.decode("", (byte) 109, 66);
                        encryptedStrings[2] = SnippetCodec.restore("", (byte) 109, 70);
                        encryptedStrings[3] = TokenCodec.restore("", (byte) 109, 70);
                        encryptedStrings[4] = TextCodec.unmask("", (byte) 109, 67);
                        encryptedStrings[5] = FragmentCodec.unmask("", (byte) 109, 67);
                        encryptedStrings[6] = LiteralCodec.unpack("", (byte) 109, 68);
                        continue;
                    case 2:
                        encryptedStrings[0] = WordCodec.unpack("", (byte) 109, 68);
                        continue;
                    case 4:
                        encryptedStrings[0] = ChunkCodec.unpack("", (byte) 109, 68);
                        continue;
                    default:
                        continue;
                }
            }
        } catch (Throwable $ex) {
            throw sneakyThrow($ex);
        }
    }

    /**
     * Decides how connections will be made and fixes the database path; creating the parent
     * directory here means openConnection can assume it exists.
     */
    private JdbcConnectionFactory(Platform<?> platform, File file, Properties properties) {
        // Only when the messenger reports this type and says a driver is needed is the driver
        // loaded by name for DriverManager; every other case goes through the isolated loader.
        if (platform.getMessenger().getType() == CipherSettings.MYSQL && platform.getMessenger().requiresDriver()) {
            try {
                // Loading the class by name lets the driver register itself with DriverManager,
                // which openConnection relies on when driverConstructor is null.
                Class.forName(decryptSite0(driverClassIndex & indexMask, driverClassKey));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(decryptSite1(driverErrorIndex & driverErrorMask, driverErrorKey), e);
            }
            // A null constructor is what tells openConnection to use DriverManager.
            driverConstructor = null;
        } else {
            ClassLoaderProvider classLoaderProvider = platform.getClassLoaderProvider();
            // The class loader is built for the three given steps, and the implementation class is
            // resolved through it rather than through this class's loader.
            ParallelUrlClassLoader loader = classLoaderProvider.createClassLoader(new Step[]{StepKind.PREPARE, StepKind.LOAD, StepKind.CONNECT});
            try {
                Class<?> clazz = loader.loadClass(decryptSite2(implClassIndex, implClassKey));
                // openConnection calls this constructor as (url, file path, properties), so the
                // loaded class must declare exactly that signature.
                driverConstructor = clazz.getConstructor(String.class, String.class, Properties.class);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        File parent = file.getParentFile();
        // Fails only when the directory is missing and mkdirs cannot create it; an existing
        // directory is accepted as is.
        if (!parent.exists() && !parent.mkdirs()) {
            throw new RuntimeException(decryptSite3(folderErrorIndex, folderErrorKey ^ folderErrorMask) + parent + decryptSite4(folderSuffixIndex, folderSuffixKey ^ folderSuffixMask));
        }
        // The absolute path is stored so both connection paths build the same URL whatever the
        // working directory.
        this.filePath = file.getAbsolutePath();
        this.properties = properties;
    }

    @Override
    public ConnectionInfo getDialect() {
        return ConnectionInfo.properties;
    }

    /**
     * Each call opens a new connection; no connection is cached here.
     */
    @Override
    protected Connection openConnection() throws SQLException {
        if (driverConstructor != null) {
            try {
                // The URL is a decrypted prefix followed by the file path, and the path is also
                // passed on its own as the second argument.
                return (Connection) driverConstructor.newInstance(decryptSite5(urlPrefixIndex, urlPrefixKey ^ urlPrefixMask) + filePath, filePath, properties);
            } catch (ReflectiveOperationException e) {
                // Reflection wraps constructor failures, so a wrapped SQLException is rethrown as
                // is and callers see the driver's own error.
                if (e.getCause() instanceof SQLException) {
                    throw (SQLException) e.getCause();
                }
                throw new RuntimeException(e);
            }
        }
        // Used when the constructor set driverConstructor to null, relying on the driver that was
        // loaded by name.
        return DriverManager.getConnection(decryptSite6(driverUrlPrefixIndex, driverUrlPrefixKey ^ driverUrlPrefixMask) + filePath, properties);
    }
    private final Properties properties;
    private final Constructor<?> driverConstructor;
    private final String filePath;

    /**
     * Links its CallSite once and stores it in Linkage cell 0; a link failure is stored too, so
     * every later call rethrows that same error instead of trying again.
     */
    private static String decryptSite0(int site, long seed) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call type to match (int, long) returning String exactly, which
            // is why the arguments and result are cast.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) site, (long) seed);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the shared bootstrap handle, which is why the decrypt sites use cells 0 and 2
     * to 7.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(JdbcConnectionFactory.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Converts the reflective exception into the matching LinkageError so it can be
                // stored and rethrown like other link failures.
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    /**
     * The (int, long) to String type must match method a, since bootstrap adapts a to this type.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same linking scheme as decryptSite0, using cell 2; the constructor calls it for the
     * driver-load error message.
     */
    private static String decryptSite1(int site, long seed) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) site, (long) seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 3; it supplies the implementation class name loaded by the
     * constructor.
     */
    private static String decryptSite2(int site, long seed) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) site, (long) seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 4; it supplies the text before the folder path in the
     * directory-creation error.
     */
    private static String decryptSite3(int site, long seed) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) site, (long) seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 5; it supplies the text after the folder path in that error.
     */
    private static String decryptSite4(int site, long seed) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) site, (long) seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 6; it supplies the URL prefix passed to the reflected
     * constructor.
     */
    private static String decryptSite5(int site, long seed) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) site, (long) seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same linking scheme, using cell 7; it supplies the URL prefix passed to DriverManager.
     */
    private static String decryptSite6(int site, long seed) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) site, (long) seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds one linked value or the LinkageError from linking it; cells has eight slots, one for
     * the bootstrap handle and seven for the decrypt sites.
     */
    private final static class Linkage {

        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, so when threads race, every one returns
         * whichever result was stored first.
         */
        static Linkage keep(int site, Object value, LinkageError error) {
            cells.compareAndSet(site, null, new Linkage(value, error));
            return cells.get(site);
        }

        /**
         * Throws the stored error on each access, so a failed link fails the same way every time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and rejects any result that is not a
         * CallSite or whose target type differs from the requested type in values[2].
         */
        static Object site(MethodHandle bootstrap, Object... values) {
            try {
                Object result = bootstrap.invokeWithArguments(values);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(values[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... values) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0)
                    != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) values[2]).invoke(bootstrap.invokeWithArguments(values));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their
         * LinkageError counterparts, and any other reflective exception to
         * IncompatibleClassChangeError; an existing LinkageError cause is returned directly.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                result = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(thrown.getMessage());
            }
            result.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return result;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable $ex) throws T{
        throw (T) $ex;
    }

}

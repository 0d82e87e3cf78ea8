/*
 * Opens JDBC connections to a database stored in a single file, choosing between the system driver
 * through DriverManager and a driver class loaded from downloaded dependencies and built through
 * its (String, String, Properties) constructor. Class names, the URL prefix and error text are
 * kept as Base64 DES ciphertexts and decoded on first use by a(), which each linkedStringN reaches
 * through a call site cached in one CallSiteCell slot. The static block must fill the ciphertext
 * table before any linkedStringN runs. Callers use create, and each later openConnection2 builds a
 * new connection from the stored path and properties.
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

public class JdbcConnectionProvider extends AbstractConnectionHolder {

    /**
     * Null when the constructor takes the system-driver branch; openConnection2 tests this null to
     * choose DriverManager over reflective construction.
     */
    private final Constructor<?> driverConstructor;
    /**
     * Absolute file path only, not a full JDBC URL; a decoded prefix is prepended at connect time.
     */
    private final String url;

    private final Properties properties;

    private JdbcConnectionProvider(PluginAccess<?> api, File file, Properties properties) {
        // Both conditions must hold; otherwise the driver comes from the dependency class loader,
        // even at NATIVE level.
        if (api.getConfig2().getCheckLevel() == CheckLevel.NATIVE && api.getConfig2().useSystemDriver()) {
            try {
                // Initializing the driver class here lets DriverManager find it later in
                // openConnection2; keyIndexA is 0, so string index 0 is decoded.
                Class.forName(linkedString0(keyIndexA, classKeyA ^ classKeyB));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(linkedString1(classNameIndex, classNameKey), e);
            }
            driverConstructor = null;
        } else {
            ConfigLoaderFactory configLoaderFactory = api.getCommands();
            // The three artifacts go to one loader, so the driver class can resolve classes from
            // the library and runtime jars.
            Dependency[] dependencies = new Dependency[]{Dependencies.DATABASE_DRIVER, Dependencies.DRIVER_LIBRARY, Dependencies.DRIVER_RUNTIME};
            DriverClassLoader classLoader = configLoaderFactory.createClassLoader(dependencies);
            try {
                Class<?> driverClass = classLoader.loadClass(linkedString2(driverKeyIndex, driverKeyLong));
                // The signature must match the newInstance call in openConnection2, which passes
                // the prefixed URL, the bare path and the properties.
                driverConstructor = driverClass.getConstructor(String.class, String.class, Properties.class);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        File parentFile = file.getParentFile();
        // Checking exists first matters because mkdirs returns false for a directory that already
        // exists, which would otherwise be reported as a failure.
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            throw new RuntimeException(linkedString3(parentDirKey, parentDirKeyLong) + parentFile + linkedString4(errorKeyIndex, errorKeyA ^ errorKeyB));
        }
        this.url = file.getAbsolutePath();
        this.properties = properties;
    }

    /**
     * The A and B halves are XORed at each call site, and the result becomes the seed that a()
     * turns into a DES key.
     */
    private static long classKeyA = Long.reverse(-8459439735699861483L);
    private static long classKeyB = Long.reverse(720575940379279360L);
    private static long classNameKey = Long.reverse(-9180015676079140843L);
    /**
     * Evaluates to 0, since 0 shifted by any amount stays 0.
     */
    private static int keyIndexA = 0 >>> 107 | 0 << -107;
    /**
     * 1 >>> 32 shifts by 32 mod 32 = 0, and ~32+1 is -32, also a zero shift, so the value is 1.
     */
    private static int classNameIndex = (1 >>> 32 | 1 << ~32 + 1) & ~0;

    private static long driverKeyLong = Long.reverse(-9180015676079140843L);
    /**
     * Integer.reverse moves bit 30 to bit 1, giving index 2.
     */
    private static int driverKeyIndex = Integer.reverse(1073741824);
    private static long parentDirKeyLong = Long.reverse(-9180015676079140843L);
    private static long errorKeyA = Long.reverse(-8459439735699861483L);
    private static long errorKeyB = Long.reverse(720575940379279360L);
    private static long urlPrefixKeyA = Long.reverse(-8459439735699861483L);
    private static long urlPrefixKeyB = Long.reverse(720575940379279360L);
    private static long urlKeyHigh = Long.reverse(-9180015676079140843L);

    /**
     * -1 ORed with -1 is -1, so masking jdbcKeyIndex with it leaves 6 unchanged.
     */
    private static int jdbcKeyMask = -1 >>> 32 | -1 << -32;
    private static long cipherKey;

    @Override
    protected Connection openConnection2() throws SQLException {
        if (driverConstructor != null) {
            try {
                // The constructor receives the prefixed URL and the bare path as separate
                // arguments.
                return (Connection) driverConstructor.newInstance(linkedString5(urlPrefixIndex, urlPrefixKeyA ^ urlPrefixKeyB) + url, url, properties);
            } catch (ReflectiveOperationException e) {
                // The constructor's own SQLException arrives wrapped as the cause and is rethrown
                // unwrapped, so callers see the driver's real error.
                if (e.getCause() instanceof SQLException) {
                    throw (SQLException) e.getCause();
                }
                throw new RuntimeException(e);
            }
        }
        // DriverManager picks the driver registered by the Class.forName call in the constructor.
        return DriverManager.getConnection(linkedString6(jdbcKeyIndex & jdbcKeyMask, urlKeyHigh) + url, properties);
    }

    /**
     * Base64 ciphertexts indexed 0 to 6, written once by initStrings and read by a().
     */
    private static final String[] encryptedStrings;

    // Links each string call site to the decryptor method named "a".
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType descriptor) {
        try {
            // asType adapts a(int, long) to the type the call site requests, which must match
            // stringSiteType for the later invokeExact.
            return new MutableCallSite(lookup.findStatic(JdbcConnectionProvider.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherD.unmask("", (byte) 119, 67), JdbcConnectionProvider.class.getClassLoader())).asType(descriptor));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderL.unmask("", (byte) 119, 67) + name + MessageTextD.unscramble("", (byte) 119, 66) + descriptor.toString(), e);
        }
    }

    /**
     * Per-index cache of decoded text; a null entry means a() has not decoded that index yet.
     */
    private static final String[] decryptedStrings;

    /**
     * 7340032 is 7·2^20; >>> 52 shifts by 20, giving 7, and << -52 shifts by 12, pushing the bits
     * past bit 31 to 0, so the table has 7 slots.
     */
    private static int decryptedCount = 7340032 >>> 52 | 7340032 << ~52 + 1;
    /**
     * 28 >>> 98 shifts by 2, giving 7, and 28 << -98 shifts by 30 and overflows to 0, so there are
     * 7 ciphertext slots for indices 0 to 6.
     */
    private static int encryptedCount = (28 >>> 98 | 28 << ~98 + 1) & ~0;

    /**
     * 3·2^20 >>> 20 is 3 and the << 12 side overflows to 0, giving index 3.
     */
    private static int parentDirKey = 3145728 >>> 180 | 3145728 << -180;

    /**
     * Bit 29 reverses to bit 2, giving index 4.
     */
    private static int errorKeyIndex = Integer.reverse(536870912);

    /**
     * 0x60000000 has bits 30 and 29, which reverse to bits 1 and 2, giving index 6.
     */
    private static int jdbcKeyIndex = Integer.reverse(1610612736);

    /**
     * 0xA0000000 has bits 31 and 29, which reverse to bits 0 and 2, giving index 5.
     */
    private static int urlPrefixIndex = Integer.reverse(-1610612736);
    static {
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * Each call builds a new provider, repeating driver loading and directory creation.
     */
    public static JdbcConnectionProvider create(PluginAccess<?> api, File file, Properties properties) {
        return new JdbcConnectionProvider(api, file, properties);
    }

    private static void initStrings() {
        try {
            cipherKey = -6338654544417760943L;
            long key = cipherKey ^ 0xc233c2480ec48d05L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyArray = new byte[8];
            // Big-endian split: byte 0 takes bits 63–56, and for i = 1, key << 8 drops the top
            // byte so >>> 56 yields bits 55–48.
            keyArray[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyArray[i] = (byte) (key << (i * 8) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyArray);
            SecretKey secretKey = secretKeyFactory.generateSecret(desKeySpec);
            // The all-zero IV matches the one a() uses.
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            int it = 1;
            for (int round = 0; round < it; round++) {
                switch (round) {
                    case 0:
                        // Fills all seven ciphertext slots read later by index.
                        encryptedStrings[0] = LabelDecoder.decode("", (byte) 37, 65);
                        encryptedStrings[1] = DescriptorDecoder.unscramble("", (byte) 37, 66);
                        encryptedStrings[2] = StringDecoderE.restore("", (byte) 37, 69);
                        encryptedStrings[3] = MessageTextK.decipher("", (byte) 37, 70);
                        encryptedStrings[4] = ErrorDecoder.decode("", (byte) 37, 65);
                        encryptedStrings[5] = ChannelDecoder.reveal("", (byte) 37, 68);
                        encryptedStrings[6] = MessageTextT.reveal("", (byte) 37, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderD.decode("", (byte) 37, 65);
                        encryptedStrings[1] = StringDecoderJ.unscramble("", (byte) 37, 66);
                        encryptedStrings[2] = ErrorDecoder.decipher("", (byte) 37, 70);
                        encryptedStrings[3] = ErrorMessages.restore("", (byte) 37, 69);
                        encryptedStrings[4] = LiteralDecoderTwo.decode("", (byte) 37, 65);
                        encryptedStrings[5] = MessageTextX.decipher("", (byte) 37, 70);
                        encryptedStrings[6] = StringDecoderC.restore("", (byte) 37, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderJ.decipher("", (byte) 37, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB.unmask("", (byte) 37, 67);
                        break;
                }

            }

        } catch (Throwable thrown) {
            // Because this runs from the static block, a non-Error throwable surfaces as
            // ExceptionInInitializerError and the class cannot initialize.
            throw sneakyThrow(thrown);
        }
    }

    // Looked up by name from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on the seed, so each index must be paired with the seed its
        // ciphertext was made with.
        long key = seed ^ 80L ^ 0xc233c2480ec48d05L;
        // After the first decode, later calls return the cached text without touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ChannelDecoder.decipher("", (byte) 74, 70));
            }
            byte[] secretKey = new byte[8];
            secretKey[0] = (byte) (key >>> 56);
            // Same big-endian byte split as in initStrings.
            for (int i = 1; i < 8; i++) {
                secretKey[i] = (byte) (key << (i * 8) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(secretKey);
            SecretKey secretKey_f = secretKeyFactory.generateSecret(desKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey_f, new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted, and read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public ConnectionSettings getConnectionSource() {
        return ConnectionSettings.FILE;
    }

    /**
     * Holds one link outcome for a slot, either a value or the LinkageError raised while making
     * it.
     */
    private static final class CallSiteCell {
        /**
         * Slot 1 holds the bootstrap handle, and slots 0 and 2–7 hold one call site each for
         * linkedString0 to linkedString6.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<CallSiteCell>(8);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // Only the first writer wins, so threads racing to link the same slot all end up using
            // one cell.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            // Re-reading returns the winning cell, which may come from another thread rather than
            // from this call.
            return cells.get(index);
        }

        Object get() {
            // A failed link is cached and rethrown on every use, so linking is not retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType; a target of any other type would fail the
                // later invokeExact.
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error e) {
                // Errors pass through unchanged, while other throwables become
                // BootstrapMethodError.
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                // A bootstrap must take a Lookup first and at least two parameters.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle over args[2] checks that the bootstrap result can be cast to
                // the requested class.
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Converts a reflective exception into the matching LinkageError, or returns an existing
         * LinkageError cause directly.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            }
            // This is the default when no more specific case below matches.
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The inner cause is chained when present; otherwise the reflective exception itself
            // is.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            // Generic erasure removes the cast, so checked throwables leave without a throws
            // clause; the return type lets callers write throw.
            throw (T) cause;
        }
    }

    /**
     * Same rethrow trick, used by initStrings.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkedString0(int key, long hash) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // Links slot 0 on first use and stores any LinkageError so later calls fail the
                // same way.
                cell = CallSiteCell.keep(0, CallSiteCell.site(JdbcConnectionProvider.bootstrapHandle(), MethodHandles.lookup(), "", JdbcConnectionProvider.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs exactly (int, long)String, which is why the key and hash keep
            // those primitive types.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(key, hash);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Resolves and caches the bootstrap handle in slot 1 for all string slots.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(JdbcConnectionProvider.class, "", JdbcConnectionProvider.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // A lookup failure becomes its matching LinkageError and stays cached.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle)cell.get();
    }

    /**
     * Matches the Lookup, String, MethodType signature of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * The call-site type for every linkedStringN, namely (int, long)String.
     */
    private static MethodType stringSiteType() {
        Class<?>[] types = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }

    /**
     * Slot 2; decodes the message for a missing system driver class.
     */
    private static String linkedString1(int key, long hash) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(JdbcConnectionProvider.bootstrapHandle(), MethodHandles.lookup(), "", JdbcConnectionProvider.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(key, hash);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 3; decodes the driver class name for the dependency loader.
     */
    private static String linkedString2(int key, long hash) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(JdbcConnectionProvider.bootstrapHandle(), MethodHandles.lookup(), "", JdbcConnectionProvider.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(key, hash);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 4; decodes the text placed before the directory path in the mkdirs error.
     */
    private static String linkedString3(int key, long hash) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(JdbcConnectionProvider.bootstrapHandle(), MethodHandles.lookup(), "", JdbcConnectionProvider.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(key, hash);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 5; decodes the text placed after the directory path.
     */
    private static String linkedString4(int key, long hash) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(JdbcConnectionProvider.bootstrapHandle(), MethodHandles.lookup(), "", JdbcConnectionProvider.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(key, hash);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 6; decodes the URL prefix for the reflective constructor.
     */
    private static String linkedString5(int key, long hash) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(JdbcConnectionProvider.bootstrapHandle(), MethodHandles.lookup(), "", JdbcConnectionProvider.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(key, hash);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    /**
     * Slot 7; decodes the URL prefix handed to DriverManager.
     */
    private static String linkedString6(int key, long hash) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(JdbcConnectionProvider.bootstrapHandle(), MethodHandles.lookup(), "", JdbcConnectionProvider.stringSiteType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(7, null, e);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(key, hash);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
}

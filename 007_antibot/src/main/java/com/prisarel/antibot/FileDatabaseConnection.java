/*
 * Opens JDBC connections to a database kept in a local file, using one of two driver routes chosen
 * at construction. When the plugin configuration selects FILE mode and is enabled, the driver
 * class is loaded by name and connections come from DriverManager. Otherwise the driver class is
 * loaded through a separate class loader built from three resource locations, and its (String,
 * String, Properties) constructor is kept and called for each connection. The literal texts the
 * class uses, such as URL prefixes, class names and message parts, are decrypted at run time from
 * a static table and cached, reached through call sites linked lazily into CallSiteCache cells.
 * The static initializer must run first, since it sizes both string arrays and fills the encrypted
 * table.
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

public class FileDatabaseConnection
        extends AbstractConnectionProvider {
    /**
     * Base64 ciphertexts, one per string slot, written once by initEncryptedStrings and afterwards
     * only read by a.
     */
    private static String[] encryptedStrings;
    /**
     * Plain texts produced by a, indexed like encryptedStrings; a null slot means that string has
     * not been decrypted yet.
     */
    private static String[] strCache;
    /**
     * Seed set in initEncryptedStrings and XORed with a fixed mask to build the key used there.
     */
    private static long cipherKeySeed;

    /**
     * Constants computed in the static initializer by bit reversal and rotation; the int values
     * serve as array sizes, array slots or string indexes, and the long values are XORed in pairs
     * to form the seed passed alongside each string index.
     */
    private static int classNameIndex;
    private static long classNameKey;
    private static long keyC;
    private static int keyE;
    private static int mask;
    private static long keyB;
    private static int sizeH;
    private static int indexOne;
    private static int indexJ;
    private static int indexK;
    private static int typeConstantA;
    private static long keyMaskA;
    private static long keyD;
    private static int paramCount;
    private static int zeroIndex;
    private static int indexTwo;
    private static int indexProps2;
    private static int pathErrorKey;
    private static long seedE;
    private static long seedB;
    private static int keyF;
    private static long seedD;
    private static int arrayLength;
    private static int indexZero;
    private static int offsetZ;
    private static long seedA;
    private static long seedF;
    private static int indexFour;
    private static int indexProps;
    private static int maskC;
    private static int maskB;
    private static long seedC;
    private static int cacheSize;
    private static int encryptedCount;

    /**
     * Set only on the separate-loader route; null makes openConnection fall back to DriverManager.
     */
    private final Constructor<?> driverConstructor;
    /**
     * Absolute path of the database file, appended to the URL prefix for each connection.
     */
    private final String path;
    /**
     * Handed unchanged to every connection opened.
     */
    private final Properties connectionProperties;

    // Bootstrap for the string call sites: binds them to the decrypting method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the requested call-site type, so a target
            // that cannot be converted to (int, long) String fails here and is wrapped in the
            // RuntimeException below.
            return new MutableCallSite(lookup.findStatic(FileDatabaseConnection.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder13.C("", (byte) 59, 67), FileDatabaseConnection.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message carries the requested name and type so one failed link can be told apart
            // from another.
            throw new RuntimeException(StringDecoderA.E("", (byte) 59, 69) + name + StringDecoderC.A("", (byte) 59, 65) + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key for a slot depends on both the index and the seed the caller passes, so each
        // call keeps the two as a pair.
        long key = seed ^ 0x79L ^ 0x8abcbfdd12439683L;
        // Decryption runs only on the first request for a slot; later calls return the cached text
        // without building a cipher.
        if (strCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception.
                throw new RuntimeException(StringDecoderC.F("", (byte) 114, 70));
            }
            // Key bytes are taken big-endian from the 64-bit key: shifting left by idx*8 and then
            // right by 56 isolates byte idx counted from the top. For key 0x0102030405060708 the
            // array becomes 01, 02, 03, 04, 05, 06, 07, 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes of the array as key material.
            SecretKey specKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, so a given ciphertext
            // and key decrypt to the same text on each run.
            cipher.init(2, specKey, new IvParameterSpec(new byte[8]));
            // The table entry is Base64 text; it is decoded to raw bytes, decrypted, and the
            // result read as UTF-8.
            strCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return strCache[index];
    }

    /**
     * Fills encryptedStrings with data produced by helper methods, after preparing a decrypt-mode
     * cipher keyed from cipherKeySeed. It writes into encryptedStrings, so it may run only after
     * that array is allocated, which the static initializer ensures by calling it last.
     */
    private static void initEncryptedStrings() {
        try {
            int iterationCount = 1;
            cipherKeySeed = 7731634239318016579L;
            // Same mask as in a, but without the extra 0x79 term.
            long key = cipherKeySeed ^ 0x8abcbfdd12439683L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }
            SecretKey specKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(2, specKey, new IvParameterSpec(new byte[8]));
            // iterationCount is 1, so the loop runs once with iter 0 and that branch writes slots
            // 0 through 6, matching the seven slots allocated for encryptedStrings.
            for (int iter = 0; iter < iterationCount; ++iter) {
                switch (iter) {
                    case 2: {
                        byte[] strData = new byte[]{};
                        encryptedStrings[0] = ChatMessageTable.A(new String(strData), (byte) 34, 65);
                        break;
                    }
                    case 4: {
                        byte[] strData = new byte[]{};
                        encryptedStrings[0] = LookupStringDecoder.B(new String(strData), (byte) 34, 66);
                        break;
                    }
                    case 0: {
                        byte[] strData = new byte[]{};
                        encryptedStrings[0] = StringDecoderA.D(new String(strData), (byte) 34, 68);
                        strData = new byte[]{};
                        encryptedStrings[1] = TextDecoderC.D(new String(strData), (byte) 34, 68);
                        strData = new byte[]{};
                        encryptedStrings[2] = StringDecoderD.E(new String(strData), (byte) 34, 69);
                        strData = new byte[]{};
                        encryptedStrings[3] = StringDecoderH.B(new String(strData), (byte) 34, 66);
                        strData = new byte[]{};
                        encryptedStrings[4] = StringDecryptorD.E(new String(strData), (byte) 34, 69);
                        strData = new byte[]{};
                        encryptedStrings[5] = StringDecoder17.E(new String(strData), (byte) 34, 69);
                        strData = new byte[]{};
                        encryptedStrings[6] = StringDecoderD2.A(new String(strData), (byte) 34, 65);
                        break;
                    }
                    case 1: {
                        byte[] strData = new byte[]{};
                        encryptedStrings[0] = StringDecoder8.F(new String(strData), (byte) 34, 70);
                        strData = new byte[]{};
                        encryptedStrings[1] = StringDecoderJ.C(new String(strData), (byte) 34, 67);
                        strData = new byte[]{};
                        encryptedStrings[2] = StringDecoderA2.E(new String(strData), (byte) 34, 69);
                        strData = new byte[]{};
                        encryptedStrings[3] = StringDecoderC.F(new String(strData), (byte) 34, 70);
                        strData = new byte[]{};
                        encryptedStrings[4] = StringDecoder11.E(new String(strData), (byte) 34, 69);
                        strData = new byte[]{};
                        encryptedStrings[5] = StringDecoderC.E(new String(strData), (byte) 34, 69);
                        strData = new byte[]{};
                        encryptedStrings[6] = CipherStringsDelta.C(new String(strData), (byte) 34, 67);
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any throwable, checked or not, is rethrown unwrapped through rethrow, so class
            // initialization fails with it.
            throw FileDatabaseConnection.rethrow(throwable);
        }
    }

    @Override
    public DatabaseType getDatabase() {
        return DatabaseType.FILE;
    }

    /**
     * Only forwards to the private constructor, where driver selection and the directory check
     * happen; callers get an exception rather than a partly built provider.
     */
    public static FileDatabaseConnection create(PluginBridge<?> bridge, File file, Properties properties) {
        return new FileDatabaseConnection(bridge, file, properties);
    }

    /**
     * With T inferred as an unchecked type at the call site, the cast has no runtime check and the
     * original throwable, even a checked one, is thrown as is; the RuntimeException return type
     * lets callers write throw in front of the call.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    @Override
    protected Connection openConnection() throws SQLException {
        // A non-null constructor means the driver class came through the separate loader, so a new
        // instance is created here for each connection instead of going through DriverManager.
        if (driverConstructor != null) {
            try {
                // Arguments follow the (String, String, Properties) constructor order: string 5
                // plus the path as the URL, the bare path, and the stored properties.
                return (Connection) driverConstructor.newInstance(decodeUrlPrefix(offsetZ, seedA ^ seedF) + path, path, connectionProperties);
            } catch (ReflectiveOperationException e) {
                // Constructor.newInstance wraps what the constructor throws in an
                // InvocationTargetException; an SQLException cause is unwrapped so callers see the
                // same type as on the DriverManager route, while other reflective failures become
                // unchecked.
                if (e.getCause() instanceof SQLException) {
                    throw (SQLException) e.getCause();
                }
                throw new RuntimeException(e);
            }
        }
        // FILE route, whose driver class was loaded in the constructor; maskC & maskB is 6 & -1 =
        // 6, so the URL is string 6 plus the path.
        return DriverManager.getConnection(decodeJdbcPrefix(maskC & maskB, seedC) + path, connectionProperties);
    }

    private FileDatabaseConnection(PluginBridge<?> bridge, File file, Properties properties) {
        // Both conditions must hold for the DriverManager route; any other mode, or a disabled
        // configuration, takes the separate-loader route.
        if (bridge.getConfig().getActionMode() == ActionMode.FILE && bridge.getConfig().isEnabled()) {
            try {
                // Loading the class by name runs its static initialization before any connection
                // is requested; the string index is 0 and the seed classNameKey XOR keyC.
                Class.forName(decodeDriverClass(classNameIndex, classNameKey ^ keyC));
            } catch (ClassNotFoundException e) {
                // keyE & mask is 1 & -1 = 1, so the message is string 1 with the original
                // exception as cause.
                throw new RuntimeException(decodeDriverError(keyE & mask, keyB), e);
            }
            driverConstructor = null;
        } else {
            ClassDefinerHelper helper = bridge.getDefinerHelper();
            // sizeH is 3 and indexOne, indexJ, indexK are 0, 1, 2, so all three slots are filled.
            // For indexK, 512 rotated right by 168 mod 32 = 8 gives 2.
            ResourceLocation[] locations = new ResourceLocation[sizeH];
            locations[indexOne] = BootstrapConstants.seedL;
            locations[indexJ] = BootstrapConstants.seedM;
            locations[indexK] = BootstrapConstants.countW;
            DriverClassLoader loader = helper.createLoader(locations);
            try {
                // String index 2; its seed keyMaskA XOR keyD equals the seed used for string 0,
                // since both pairs reverse the same constants.
                Class<?> driverClass = loader.loadClass(decodeLoaderClass(typeConstantA, keyMaskA ^ keyD));
                // paramCount is 3 and zeroIndex, indexTwo, indexProps2 are 0, 1, 2, giving
                // (String, String, Properties), the order openConnection passes arguments in. For
                // indexTwo, 32768 rotated right by 239 mod 32 = 15 gives 1.
                Class<?>[] constructorTypes = new Class<?>[paramCount];
                constructorTypes[zeroIndex] = String.class;
                constructorTypes[indexTwo] = String.class;
                constructorTypes[indexProps2] = Properties.class;
                driverConstructor = driverClass.getConstructor(constructorTypes);
            } catch (ReflectiveOperationException e) {
                // A missing class or constructor aborts construction, so no instance exists
                // without a driver constructor on this route.
                throw new RuntimeException(e);
            }
        }
        // The parent directory is made before the path is stored; an existing directory is
        // accepted, and failure to create it aborts construction with a message built from strings
        // 3 and 4 around the parent path.
        File parent = file.getParentFile();
        if (!parent.exists() && !parent.mkdirs()) {
            throw new RuntimeException(decodeMkdirsPrefix(pathErrorKey, seedE ^ seedB) + parent + decodeMkdirsSuffix(keyF, seedD));
        }
        // Stored absolute so the URL does not depend on the process working directory.
        path = file.getAbsolutePath();
        connectionProperties = properties;
    }

    static {
        // A rotation written as x >>> n | x << -n rotates right by n mod 32, since Java masks int
        // shift counts to five bits. For example sizeH reverses 0xC0000000 to 3, and offsetZ
        // rotates 20 right by 34 mod 32 = 2, giving 5.
        classNameIndex = Integer.reverse(0);
        classNameKey = Long.reverse(-4448936350131801386L);
        keyC = Long.reverse(-7061644215716937728L);
        keyE = Integer.reverse(Integer.MIN_VALUE);
        mask = (-1 >>> 206 | -1 << -206) & ~0;
        keyB = Long.reverse(6647933131709100758L);
        sizeH = Integer.reverse(-1073741824);
        int n = 0;
        n |= 0 >>> 188 | 0 << -188;
        n |= 0 >>> 188 | 0 << -188;
        indexOne = n;
        indexJ = Integer.reverse(Integer.MIN_VALUE);
        indexK = 512 >>> 168 | 512 << ~168 + 1;
        typeConstantA = 4194304 >>> 245 | 4194304 << -245;
        keyMaskA = Long.reverse(-4448936350131801386L);
        keyD = Long.reverse(-7061644215716937728L);
        paramCount = 6291456 >>> 149 | 6291456 << ~149 + 1;
        zeroIndex = Integer.reverse(0);
        indexTwo = 32768 >>> 239 | 32768 << ~239 + 1;
        indexProps2 = 16 >>> 227 | 16 << -227;
        pathErrorKey = Integer.reverse(-1073741824);
        seedE = Long.reverse(-4448936350131801386L);
        seedB = Long.reverse(-7061644215716937728L);
        keyF = Integer.reverse(536870912);
        seedD = Long.reverse(6647933131709100758L);
        arrayLength = (49152 >>> 142 | 49152 << ~142 + 1) & ~0;
        indexZero = Integer.reverse(0);
        offsetZ = 20 >>> 34 | 20 << -34;
        seedA = Long.reverse(-4448936350131801386L);
        seedF = Long.reverse(-7061644215716937728L);
        indexFour = 268435456 >>> 60 | 268435456 << ~60 + 1;
        indexProps = 131072 >>> 208 | 131072 << -208;
        maskC = 6291456 >>> 52 | 6291456 << -52;
        maskB = (-1 >>> 84 | -1 << ~84 + 1) & ~0;
        seedC = Long.reverse(6647933131709100758L);
        cacheSize = (57344 >>> 237 | 57344 << ~237 + 1) & ~0;
        // cacheSize is 57344 rotated right by 237 mod 32 = 13, giving 7, and encryptedCount
        // reverses 0xE0000000 to 7, so both arrays hold the string indexes 0 to 6.
        encryptedCount = Integer.reverse(-536870912);
        // Both arrays must exist before initEncryptedStrings writes into encryptedStrings and
        // before any decode method reaches a.
        strCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        FileDatabaseConnection.initEncryptedStrings();
    }

    /**
     * Holds one linking result per cell, either a value or the LinkageError raised while producing
     * it, so each handle or call site is linked once and a failure repeats the same error.
     */
    private static final class CallSiteCache {

        /**
         * Cell 1 holds the bootstrap handle; cells 0 and 2 through 7 hold the call sites of the
         * seven decode methods.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(8);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError e) {
            // compareAndSet stores only into an empty cell, so when two threads link at once the
            // first result wins and both return that stored entry.
            cells.compareAndSet(cell, null, new CallSiteCache(value, e));
            return cells.get(cell);
        }

        Object get() {
            // A stored failure is thrown again on every use rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals the requested type in arguments[2]; Errors pass
         * through and other throwables are wrapped in BootstrapMethodError.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * A LinkageError cause is returned as is; otherwise the error type follows the exception
         * kind, defaulting to IncompatibleClassChangeError, and keeps the underlying cause.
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
         * Same unchecked-throw helper as rethrow, letting a target's throwables leave the decode
         * methods without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * (int, long) String is the shape of a and of every decode call site.
     */
    private static MethodType callSiteType() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = Integer.TYPE;
        parameterTypes[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Matches the bootstrap method's signature, which findStatic needs to locate it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * Looks up the bootstrap method once and caches it in cell 1; a lookup failure is cached as a
     * LinkageError and rethrown on later calls.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache c = CallSiteCache.cells.get(1);
        if (c == null) {
            try {
                c = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(FileDatabaseConnection.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                c = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                c = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    /**
     * Links its call site into cell 0 on first use through the shared bootstrap handle, then
     * invokes the target; openConnection passes 5 and seedA XOR seedF.
     */
    private static String decodeUrlPrefix(int seedA1, long seedB1) {
        CallSiteCache c = CallSiteCache.cells.get(0);
        if (c == null) {
            try {
                c = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call's static types to be exactly (int, long) String, which
            // the parameter types and the String cast give; changing either throws
            // WrongMethodTypeException.
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seedA1, seedB1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 2; openConnection passes index 6 with seedC.
     */
    private static String decodeJdbcPrefix(int seedA1, long seedB1) {
        CallSiteCache c = CallSiteCache.cells.get(2);
        if (c == null) {
            try {
                c = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seedA1, seedB1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 3; the constructor passes index 0.
     */
    private static String decodeDriverClass(int seedA1, long seedB1) {
        CallSiteCache c = CallSiteCache.cells.get(3);
        if (c == null) {
            try {
                c = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seedA1, seedB1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 4; the constructor passes index 1 for its driver-loading error message.
     */
    private static String decodeDriverError(int seedA1, long seedB1) {
        CallSiteCache c = CallSiteCache.cells.get(4);
        if (c == null) {
            try {
                c = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seedA1, seedB1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 5; the constructor passes index 2 for the class name given to the
     * separate loader.
     */
    private static String decodeLoaderClass(int seedA1, long seedB1) {
        CallSiteCache c = CallSiteCache.cells.get(5);
        if (c == null) {
            try {
                c = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seedA1, seedB1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 6; index 3 supplies the text before the parent path in the directory
     * error.
     */
    private static String decodeMkdirsPrefix(int seedA1, long seedB1) {
        CallSiteCache c = CallSiteCache.cells.get(6);
        if (c == null) {
            try {
                c = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seedA1, seedB1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern on cell 7; index 4 with seedD supplies the text after the parent path.
     */
    private static String decodeMkdirsSuffix(int seedA1, long seedB1) {
        CallSiteCache c = CallSiteCache.cells.get(7);
        if (c == null) {
            try {
                c = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(seedA1, seedB1);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

}

/*
 * Opens JDBC connections to a file-backed embedded database by loading a driver class in a
 * dedicated class loader and calling one of its constructors reflectively. The private constructor
 * picks the constructor shape for the given DriverMode and makes sure the database folder exists.
 * openConnection then fills an argument array of the matching shape, with the URL built from a
 * decoded prefix plus the file's absolute path. Text such as the class name, URL prefix and folder
 * error message is produced at run time. Four decode methods each lazily link a call site through
 * CallSiteLinker and bootstrap to method a, which decrypts and caches an entry of
 * encryptedStrings. The static initializer must finish first, because it sets every numeric field
 * used as array size, index or decode argument and then fills encryptedStrings.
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
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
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

public class DriverConnection extends AbstractSqlConnection {

    /**
     * The static int and long fields below are set only in the static initializer. They serve as
     * array lengths, array indexes and the (id, seed) arguments of the decode methods, so each
     * must keep the value its use site expects.
     */
    private static long packedInt31;

    private static int packedLong40;

    private static int packedLong44;

    private static int packedLong33;

    private static int packedInt88;

    private static long packedInt54;

    private static int packedLong43;

    private static int packedInt94;

    private static int packedInt99;

    private static int packedLong73;

    private static int packedInt65;

    private static int packedLong64;

    /**
     * Base64 text filled by initEncryptedStrings. Its slots are read by index in method a, so its
     * length must cover every index passed to the decode methods.
     */
    private static String[] encryptedStrings;

    private static int packedLong58;

    private static int packedInt35;

    private static int packedLong97;

    private static int packedInt67;

    private static int packedInt08;

    private static int packedLong50;

    private static long packedLong70;

    /**
     * Rotating 512 right by 233 (233 mod 32 = 9) gives 1, the length of the path array passed to
     * the class loader factory.
     */
    private static int cachedConfigSource = (512 >>> 233 | 512 << -233) & ~0;

    private static long packedLong67;

    /**
     * Cache of plain strings, parallel to encryptedStrings. A null slot means that entry has not
     * been decrypted yet.
     */
    private static String[] decryptedStrings;

    private static int packedInt22;

    private static long packedInt102;

    private static int packedLong90;

    private static int packedInt36;

    private static int packedInt139;

    /**
     * Rotating 0 by any distance stays 0, so the single driver library path goes into slot 0.
     */
    private static int zeroIndex = (0 >>> 167 | 0 << -167) & ~0;

    private static long packedInt83;

    private static int packedLong29;

    private static int packedInt26;

    private static int packedInt135;

    private static int packedInt25;

    private static int packedInt110;

    /**
     * Assigned in initEncryptedStrings. That method derives its key bytes from this value, while
     * method a derives them from its own seed argument.
     */
    private static long key;

    private static int decodedNames;

    /**
     * Either the two-argument or the five-argument driver constructor, depending on the mode.
     * openConnection must build an argument array of the same length and order.
     */
    private final Constructor<?> driverConstructor;

    /**
     * The absolute database file path. openConnection appends it to the decoded URL prefix.
     */
    private final String url;

    private final Properties properties;

    /**
     * Chooses both the constructor shape at build time and the argument layout in openConnection,
     * so the two branches must stay in step.
     */
    private final DriverMode dialect;

    /**
     * Builds a new Connection for each call by invoking the stored driver constructor. The URL is
     * the decoded prefix (string slot 3, since 1572864 rotated right by 243 mod 32 = 19 is 3)
     * followed by the file path.
     */
    @Override
    protected Connection openConnection() throws SQLException {
        try {
            String jdbcUrl = decodeUrlPrefix(packedLong33, packedLong67) + url;
            Object obj;
            // LEGACY uses the (String, Properties) constructor. Integer.reverse(1073741824) moves
            // bit 30 to bit 1, giving length 2, and the slots work out to 0 and 1.
            if (dialect == DriverMode.LEGACY) {
                Object[] args = new Object[packedInt67];
                args[packedLong44] = jdbcUrl;
                args[packedInt94] = properties;
                Constructor ctor = driverConstructor;
                obj = ctor.newInstance(args);
            } else {
                // The other modes use the five-parameter constructor (String, Properties, String,
                // Object, boolean). The length works out to 5, and slots 2 and 3 get null while
                // slot 4 gets the boolean.
                Object[] args = new Object[packedInt22];
                args[packedInt135] = jdbcUrl;
                args[packedInt88] = properties;
                args[packedInt26] = null;
                args[packedLong40] = null;
                // packedInt08 is 0, so this boxes to false for the boolean parameter.
                args[packedLong50] = packedInt08 != 0;
                Constructor ctor = driverConstructor;
                obj = ctor.newInstance(args);
            }
            return (Connection) obj;
        } catch (ReflectiveOperationException e) {
            // InvocationTargetException is a ReflectiveOperationException. An SQLException thrown
            // inside the driver constructor is unwrapped here, so callers see the driver's own SQL
            // error.
            if (e.getCause() instanceof SQLException) {
                throw (SQLException) e.getCause();
            }
            // Any other reflective failure, such as access or instantiation errors, surfaces
            // unchecked, with the original as its cause.
            throw new RuntimeException(e);
        }
    }

    /**
     * Always reports the embedded dialect, whatever the DriverMode.
     */
    @Override
    public ConnectionDialect getDatabase() {
        return ConnectionDialect.EMBEDDED;
    }

    // Links the call sites to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookupX, String name, MethodType type) {
        try {
            byte[] initString = new byte[1];
            initString[0] = (byte) 97;
            byte[] initString2 = new byte[] {};
            byte[] initString3 = new byte[1];
            initString3[0] = (byte) 122;
            // asType(type) adapts the found method handle to the requested call-site type. That
            // lets the decode methods call invokeExact with (int, long) returning String, and it
            // satisfies the type-equality check in CallSiteLinker.site.
            return new MutableCallSite(lookupX
                    .findStatic(
                            DriverConnection.class,
                            new String(initString, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderE.A(new String(initString2, StandardCharsets.UTF_8), initString3[0], 65),
                                    DriverConnection.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            byte[] initString7 = new byte[] {};
            byte[] initString8 = new byte[1];
            initString8[0] = (byte) 122;
            byte[] initString9 = new byte[] {};
            // The failure message is built from decoded fragments plus the requested name and
            // type, and the lookup exception is kept as the cause.
            throw new RuntimeException(BootstrapTextsH.E(new String(initString7, StandardCharsets.UTF_8), initString8[0], 69) + name +
                    ReflectionUtil.E(new String(initString9, StandardCharsets.UTF_8), initString8[0], 69) +
                    type.toString(), e);
        }
    }

    /**
     * The factory takes the file before the properties, while the constructor takes them in the
     * opposite order, so arguments are reordered here.
     */
    public static DriverConnection create(BotPlugin<?> plugin, DriverMode mode, File file, Properties properties) {
        return new DriverConnection(plugin, mode, properties, file);
    }

    static {
        // The order matters: the numeric fields must be set before the two string arrays are
        // sized, and both arrays must exist before initEncryptedStrings writes into them.
        packedInt36 = Integer.reverse(0);
        packedLong64 = Integer.reverse(-1);
        packedInt31 = Long.reverse(-3474835747155464505L);
        packedLong73 = (2 >>> 32 | 2 << -32) & ~0;
        packedInt25 = Integer.reverse(0);
        packedLong43 = (8 >>> 227 | 8 << -227) & ~0;
        packedLong97 = 10485760 >>> 21 | 10485760 << ~21 + 1;
        packedInt35 = (0 >>> 76 | 0 << -76) & ~0;
        packedLong90 = (4194304 >>> 214 | 4194304 << ~214 + 1) & ~0;
        packedInt139 = (2 >>> 192 | 2 << ~192 + 1) & ~0;
        decodedNames = (49152 >>> 14 | 49152 << ~14 + 1) & ~0;
        packedLong29 = Integer.reverse(536870912);
        packedInt65 = 16384 >>> 14 | 16384 << -14;
        packedInt83 = Long.reverse(2145656587802914503L);
        packedInt102 = Long.reverse(-3314649325744685056L);
        packedLong58 = (134217728 >>> 58 | 134217728 << -58) & ~0;
        packedLong70 = Long.reverse(2145656587802914503L);
        packedInt54 = Long.reverse(-3314649325744685056L);
        packedLong33 = (1572864 >>> 243 | 1572864 << -243) & ~0;
        packedLong67 = Long.reverse(-3474835747155464505L);
        packedInt67 = Integer.reverse(1073741824);
        packedLong44 = (0 >>> 112 | 0 << ~112 + 1) & ~0;
        packedInt94 = Integer.reverse(Integer.MIN_VALUE);
        packedInt22 = 10 >>> 225 | 10 << -225;
        packedInt135 = Integer.reverse(0);
        packedInt88 = (1024 >>> 106 | 1024 << ~106 + 1) & ~0;
        packedInt26 = Integer.reverse(1073741824);
        packedLong40 = Integer.reverse(-1073741824);
        packedLong50 = (134217728 >>> 121 | 134217728 << ~121 + 1) & ~0;
        packedInt08 = 0 >>> 217 | 0 << -217;
        packedInt110 = 1048576 >>> 82 | 1048576 << -82;
        packedInt99 = Integer.reverse(536870912);
        // 1048576 rotated right by 82 (mod 32 = 18) is 4, and Integer.reverse(536870912) is also
        // 4, so both arrays have four slots, indexes 0 through 3.
        decryptedStrings = new String[packedInt110];
        encryptedStrings = new String[packedInt99];
        initEncryptedStrings();
    }

    private static void initEncryptedStrings() {
        try {
            key = -2056984331122416712L;
            // The key bytes come from the stored key XORed with a fixed mask.
            long keyBits = key ^ 0x2630be1bbb5b2673L;
            byte[] initString = new byte[] {};
            byte[] initString2 = new byte[] {};
            byte[] initString3 = new byte[1];
            initString3[0] = (byte) 13;
            byte[] initString7 = new byte[] {};
            byte[] initString10 = new byte[] {};
            byte[] initString13 = new byte[] {};
            Cipher cipher = Cipher.getInstance(new String(initString, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(initString2, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The loop packs keyBits into 8 bytes, most significant first. For example, with i =
            // 1, shifting left by 8 and then right by 56 keeps the second-highest byte, which
            // fills the 8 bytes a DESKeySpec reads.
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            AlgorithmParameterSpec ips = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes.
            cipher.init(2, key, ips);
            int source = 1;
            // With source = 1 the loop runs once, with x = 0, filling slots 0 to 3 of
            // encryptedStrings.
            for (int x = 0; x < source; x++) {
                switch (x) {
                    default:
                        break;
                    case 0:
                        encryptedStrings[0] = CipherStringDecoderE.F(new String(initString7, StandardCharsets.UTF_8), initString3[0], 70);
                        encryptedStrings[1] = StringDecoderD.B(new String(initString7, StandardCharsets.UTF_8), initString3[0], 66);
                        encryptedStrings[2] = StringDecoderC3.A(new String(initString10, StandardCharsets.UTF_8), initString3[0], 65);
                        encryptedStrings[3] = StringDecoder10.B(new String(initString13, StandardCharsets.UTF_8), initString3[0], 66);
                        break;
                    case 1:
                        encryptedStrings[0] = EncodedStrings01.C(new String(initString, StandardCharsets.UTF_8), initString3[0], 67);
                        encryptedStrings[1] = StringDecoder10.C(new String(initString7, StandardCharsets.UTF_8), initString3[0], 67);
                        encryptedStrings[2] = DescriptorDecoder.C(new String(initString10, StandardCharsets.UTF_8), initString3[0], 67);
                        encryptedStrings[3] = StringDecoderI.C(new String(initString13, StandardCharsets.UTF_8), initString3[0], 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder9.D(new String(initString2, StandardCharsets.UTF_8), initString3[0], 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderF.F(new String(initString2, StandardCharsets.UTF_8), initString3[0], 70);
                        break;
                }
            }
        } catch (Throwable t) {
            // Rethrows any failure unchanged, checked or not, so class initialization fails with
            // the original exception.
            throw rethrow(t);
        }
    }

    /**
     * Loads the driver class, picks its constructor, prepares the database folder and stores the
     * connection settings. A reflective failure or a folder that cannot be created aborts
     * construction with a RuntimeException.
     */
    private DriverConnection(BotPlugin<?> plugin, DriverMode dialect, Properties properties, File file) {
        ClassLoaderFactory classLoaderFactory = plugin.getClassLoaderFactory();
        FileStorage[] paths = new FileStorage[cachedConfigSource];
        paths[zeroIndex] = dialect.driverLibrary;
        // The driver is loaded only through this loader, which is built from the mode's
        // driverLibrary alone.
        DriverClassLoader classLoader = classLoaderFactory.createClassLoader(paths);
        try {
            // packedInt36 & packedLong64 is 0 & -1 = 0, so the class name comes from string slot
            // 0.
            Class<?> clazz = classLoader.loadClass(decodeClassName(packedInt36 & packedLong64, packedInt31));
            Constructor<?> constructor;
            if (dialect == DriverMode.LEGACY) {
                Class<?>[] parameters = new Class<?>[packedLong73];
                parameters[packedInt25] = String.class;
                parameters[packedLong43] = Properties.class;
                constructor = clazz.getConstructor(parameters);
            } else {
                // 10485760 is 5 × 2^21, and rotating right by 21 gives an array length of 5. The
                // indexes below work out to 0 through 4 in parameter order.
                Class<?>[] parameters = new Class<?>[packedLong97];
                parameters[packedInt35] = String.class;
                parameters[packedLong90] = Properties.class;
                parameters[packedInt139] = String.class;
                parameters[decodedNames] = Object.class;
                parameters[packedLong29] = boolean.class;
                constructor = clazz.getConstructor(parameters);
            }
            // The final field is set only inside the try. The catch always throws, so no instance
            // exists without a constructor.
            driverConstructor = constructor;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // The file must have a parent path; otherwise getParentFile returns null and the next line
        // fails.
        File dbFolder = file.getParentFile();
        // mkdirs runs only when the folder is missing. Construction stops when it returns false.
        if (!dbFolder.exists() && !dbFolder.mkdirs()) {
            // The message is the decoded text from slot 1, then the folder, then the decoded
            // suffix from slot 2 (134217728 rotated right by 58 mod 32 = 26 is 2).
            throw new RuntimeException(decodeDirMessage(packedInt65, packedInt83 ^ packedInt102) + dbFolder + decodeDirSuffix(packedLong58, packedLong70 ^ packedInt54));
        }
        this.dialect = dialect;
        this.url = file.getAbsolutePath();
        this.properties = properties;
    }

    // Decrypts the string at the given index once and caches it; found by name from the bootstrap method.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key comes from the caller's seed XORed with 75 and the same mask
        // initEncryptedStrings uses, so each slot decrypts only with its matching seed.
        long keyBits = seed ^ 75L ^ 0x2630be1bbb5b2673L;
        byte[] initString = new byte[] {};
        byte[] initString2 = new byte[] {};
        // A slot is decrypted only the first time. Later calls return the cached string without
        // touching the cipher.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(initString, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(initString2, StandardCharsets.UTF_8));
            } catch (Exception e) {
                byte[] initString9 = new byte[1];
                initString9[0] = (byte) 83;
                byte[] initString10 = new byte[] {};
                // A missing cipher or key-factory algorithm becomes an unchecked error with a
                // decoded message.
                throw new RuntimeException(StringDecryptorP.C(new String(initString10, StandardCharsets.UTF_8), initString9[0], 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            SecretKey key = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            AlgorithmParameterSpec ips = new IvParameterSpec(new byte[8]);
            cipher.init(2, key, ips);
            // Base64-decodes the stored entry, decrypts it, and reads the result as UTF-8. A wrong
            // key or corrupt text raises BadPaddingException or IllegalBlockSizeException to the
            // caller.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Generic erasure lets a checked Throwable escape without a throws clause. Callers write throw
     * rethrow(t) so the compiler sees the method end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T)x;
    }

    /**
     * Cell 0 holds this method's call site. On first use it is built by running the bootstrap
     * handle with a lookup, name and the (int, long) String type. A LinkageError is stored
     * instead, so every later call throws the same error.
     */
    private static String decodeUrlPrefix(int id, long version) {
        CallSiteLinker site = CallSiteLinker.cells.get(0);
        if (site == null) {
            try {
                Object boot = CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), 
                    new String(new byte[]{}, StandardCharsets.UTF_8), decodeType());
                // keep returns whichever entry won the race, so concurrent first calls all use one
                // call site.
                site = CallSiteLinker.keep(0, boot, null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) returning String type, which bootstrap's
            // asType guarantees.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(id, version);
        } catch (Throwable t) {
            // Errors from linking or decryption are thrown unwrapped, including checked ones.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle for all four call sites. A failed lookup is turned into a
     * LinkageError and cached, so it is rethrown on every later use.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if (link == null) {
            try {
                MethodHandle h = MethodHandles.lookup().findStatic(
                    DriverConnection.class, new String(new byte[]{}, StandardCharsets.UTF_8), linkHandleType());
                link = CallSiteLinker.keep(1, h, null);
            } catch (ReflectiveOperationException error) {
                link = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    /**
     * Matches bootstrap's signature (Lookup, String, MethodType) returning Object. findStatic
     * needs this exact type.
     */
    private static MethodType linkHandleType() {
        Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * The call-site type shared by all decode methods: (int, long) returning String.
     */
    private static MethodType decodeType() {
        Class<?>[] classes = {int.class, long.class};
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Same lazy linking as decodeUrlPrefix, but through cell 2. It supplies the driver class name.
     */
    private static String decodeClassName(int id, long version) {
        CallSiteLinker site = CallSiteLinker.cells.get(2);
        if (site == null) {
            try {
                Object boot = CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), 
                    new String(new byte[]{}, StandardCharsets.UTF_8), decodeType());
                site = CallSiteLinker.keep(2, boot, null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(id, version);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same pattern through cell 3. It supplies the text placed before the folder path in the
     * folder-creation error.
     */
    private static String decodeDirMessage(int id, long version) {
        CallSiteLinker site = CallSiteLinker.cells.get(3);
        if (site == null) {
            try {
                Object boot = CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), 
                    new String(new byte[]{}, StandardCharsets.UTF_8), decodeType());
                site = CallSiteLinker.keep(3, boot, null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(id, version);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same pattern through cell 4. It supplies the text placed after the folder path in that
     * error.
     */
    private static String decodeDirSuffix(int id, long version) {
        CallSiteLinker site = CallSiteLinker.cells.get(4);
        if (site == null) {
            try {
                Object boot = CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), 
                    new String(new byte[]{}, StandardCharsets.UTF_8), decodeType());
                site = CallSiteLinker.keep(4, boot, null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(id, version);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    // Lazily linked call sites and handles, or the error raised while linking them.
    private static final class CallSiteLinker {
        /**
         * Slots 0, 2, 3 and 4 hold call sites and slot 1 the bootstrap handle. Each slot is
         * written at most once, by compareAndSet.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null keeps the first entry stored, so a later success never replaces
         * an earlier failure, and the reverse holds too.
         */
        static CallSiteLinker keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinker(value, error));
            return cells.get(i);
        }

        Object get() {
            // A cached linking error is rethrown on each access instead of retrying the link.
            if (error != null) throw error;
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type). It requires a CallSite result whose
         * target type equals args[2]. Any checked failure is wrapped in BootstrapMethodError,
         * while Errors pass through.
         */
        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Checks that the bootstrap takes at least two parameters with a Lookup first. It runs the
         * bootstrap and passes the result through an identity handle of the class in args[2],
         * which casts it to that type.
         */
        static Object constant(MethodHandle boot, Object... args) {
            try {
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                MethodHandle id = MethodHandles.identity((Class<?>) args[2]);
                return id.invoke(boot.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup exception into the matching LinkageError. An existing
         * LinkageError cause is returned as-is, and otherwise IllegalAccess, NoSuchMethod and
         * NoSuchField map to their Error forms, with IncompatibleClassChangeError as the fallback.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError r = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) r = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) r = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) r = new NoSuchFieldError(e.getMessage());
            // The cause is the exception's own cause when present, else the exception itself, so
            // the detail survives the conversion.
            r.initCause(e.getCause() == null ? e : e.getCause());
            return r;
        }

        /**
         * The same erasure-based rethrow as the outer rethrow, used so decode failures leave with
         * their original type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

/*
 * Opens JDBC connections to a database file by loading a driver class through a class loader
 * obtained from the server, then calling that driver's constructor reflectively on every
 * openConnection call. The DriverVariant picks between a two-argument and a five-argument
 * constructor, and that choice is remembered for later calls. The driver class name, the URL
 * prefix and the directory error text are fetched through the linkString helpers. Each helper
 * builds and caches a call site in a CallSiteLinker slot, and that call site's target is method a,
 * which decrypts one entry of encryptedStrings. The static initializer must finish first, because
 * it sets the index and key fields, sizes both string arrays and fills encryptedStrings through
 * initStrings.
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
import java.security.Key;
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

public class DriverConnectionFactory extends AbstractDatabaseConnection {
    /**
     * Assigned inside initStrings and XORed with a constant to form the eight key bytes built
     * there; no other shown code reads it.
     */
    private static long stringsKey;
    private static int ctorArgsLength;
    private static int decodedArrayLength;
    private static int ctorArgsLengthB;
    private static int firstNullIndex;
    private static int decryptedArrayLength;
    private static int nameStringIndex;
    /**
     * Holds the Base64 text for slots 0 to 3, filled once by initStrings; method a decrypts one
     * slot on demand.
     */
    private static String[] encryptedStrings;
    private static int dirErrorIndexMask;
    private static long dirErrorSuffixKey;
    private static long dirErrorSuffixKeyMask;
    private static int booleanArgIndex;
    private static long driverClassKey;
    private static int zeroIndex;
    private static int propsParamIndex;
    private static long dirErrorKey;
    private static int urlPrefixIndex;
    private static int secondNullIndex;
    private static long urlPrefixKey;
    private static int stringArgIndex;
    private static int urlPrefixIndexMask;
    /**
     * Rotates 2^20 right by 20 bits (212 mod 32 is 20, and the left shift by 12 overflows to 0),
     * giving 1, so the constructor's profile source array has a single slot.
     */
    private static int oneLength = 1048576 >>> 212 | 1048576 << ~212 + 1;
    private static int ctorParamsLength;
    private static int ctorPropsArgIndex;
    private static int ctorBooleanIndex;
    private static int dirErrorIndex;
    private static int ctorPropsIndex;
    private static int ctorParamsLengthB;
    /**
     * The variant chosen at construction; openConnection checks it to pick the argument list that
     * matches the stored constructor.
     */
    private final DriverVariant offsetBase;
    private static int dirErrorSuffixIndex;
    /**
     * Set to 0 in the static block, so openConnection passes false as the last argument of the
     * five-argument constructor.
     */
    private static int booleanArgValue;
    private static int ctorObjIndex;
    private static int ctorFirstIndex;
    private static int ctorStringIndex;
    /**
     * Absolute path of the database file, appended to the URL prefix each time a connection is
     * opened.
     */
    private final String absolutePath;
    private static int ctorStringIndexB;
    private final Properties properties;
    private static int stringParamIndexB;
    /**
     * Either the (String, Properties) or the five-argument driver constructor, depending on
     * offsetBase; the two must always agree.
     */
    private final Constructor<?> constructor;
    /**
     * Cache of plaintext results with the same index as encryptedStrings; a null slot means the
     * string has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    private static int ctorPropsIndexB;

    static {
        // Integer.reverse mirrors the bit order, so a single high bit becomes a small index:
        // reverse(Integer.MIN_VALUE) is 1, reverse(1073741824) is 2 and reverse(-1073741824) is 3.
        zeroIndex = Integer.reverse(0);
        nameStringIndex = Integer.reverse(0);
        driverClassKey = Long.reverse(1140475367792456606L);
        ctorParamsLengthB = 1024 >>> 169 | 1024 << ~169 + 1;
        ctorFirstIndex = Integer.reverse(0);
        propsParamIndex = Integer.reverse(Integer.MIN_VALUE);
        ctorParamsLength = (20971520 >>> 150 | 20971520 << -150) & ~0;
        ctorStringIndex = (0 >>> 191 | 0 << -191) & ~0;
        ctorPropsIndex = Integer.reverse(Integer.MIN_VALUE);
        stringParamIndexB = Integer.reverse(1073741824);
        ctorObjIndex = (24 >>> 195 | 24 << -195) & ~0;
        ctorBooleanIndex = 2097152 >>> 179 | 2097152 << ~179 + 1;
        // dirErrorIndex becomes 1, and it is ANDed with dirErrorIndexMask, which is reverse(-1) =
        // -1, so the mask keeps it at 1.
        dirErrorIndex = Integer.reverse(Integer.MIN_VALUE);
        dirErrorIndexMask = Integer.reverse(-1);
        dirErrorKey = Long.reverse(1140475367792456606L);
        // 2^24 rotated right by 23 bits (183 mod 32) gives 2; the left part shifts out to 0. This
        // selects slot 2, the suffix of the directory error.
        dirErrorSuffixIndex = (16777216 >>> 183 | 16777216 << ~183 + 1) & ~0;
        dirErrorSuffixKey = Long.reverse(-444791701041957986L);
        dirErrorSuffixKeyMask = Long.reverse(-720575940379279360L);
        // reverse(0xC0000000) is 3, and masking with -1 keeps it, so the URL prefix comes from
        // slot 3.
        urlPrefixIndex = Integer.reverse(-1073741824);
        urlPrefixIndexMask = Integer.reverse(-1);
        urlPrefixKey = Long.reverse(1140475367792456606L);
        ctorArgsLength = Integer.reverse(1073741824);
        stringArgIndex = (0 >>> 167 | 0 << ~167 + 1) & ~0;
        ctorPropsArgIndex = Integer.reverse(Integer.MIN_VALUE);
        ctorArgsLengthB = (5120 >>> 202 | 5120 << -202) & ~0;
        ctorStringIndexB = 0 >>> 44 | 0 << -44;
        ctorPropsIndexB = (4 >>> 130 | 4 << ~130 + 1) & ~0;
        firstNullIndex = Integer.reverse(1073741824);
        secondNullIndex = -1073741824 >>> 190 | -1073741824 << -190;
        booleanArgIndex = Integer.reverse(536870912);
        booleanArgValue = Integer.reverse(0);
        // Both shift distances are 0, so the value is 4, one cache entry per encrypted slot.
        decryptedArrayLength = (4 >>> 0 | 4 << ~0 + 1) & ~0;
        // 2^23 shifted right by 21 gives 4 and the left shift by 11 overflows to 0, so
        // encryptedStrings also has 4 slots, matching the cache.
        decodedArrayLength = 8388608 >>> 53 | 8388608 << -53;
        decryptedStrings = new String[decryptedArrayLength];
        encryptedStrings = new String[decodedArrayLength];
        // Must run after both arrays are allocated, because it writes into encryptedStrings; any
        // failure escapes the static initializer, and the JVM reports a non-Error there as
        // ExceptionInInitializerError.
        initStrings();
    }

    // Decrypts and caches string constant n; the bootstrap method c resolves this method by its name.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        Cipher decrypter;
        SecretKeyFactory factory;
        byte key[];
        // Mixes the caller's long with fixed constants; the result supplies the eight DES key
        // bytes below, so each call site must pass the key that matches its index.
        l ^= 0x6fL ^ 0xfba8b00833b67da4L;
        // A cached slot returns at once, so each string is decrypted at most once in a
        // single-threaded run; the check is not synchronized, so racing threads may both decrypt
        // the same slot.
        if (decryptedStrings[n] == null) {
            try {
                decrypter = Cipher.getInstance(new String(new byte[]{(byte) (51 + 17), (byte) (31 + 38), (byte) (74 + 9),
                        47, (byte) (14 + 53), (byte) (5 + 61), (byte) (35 + 32), (byte) (35 + 12), (byte) (21 + 59),
                        (byte) (52 + 23), (byte) (61 + 6), (byte) (7 + 76), (byte) (36 + 17), (byte) (69 + 11),
                        (byte) (13 + 84), (byte) (21 + 79), (byte) (45 + 55), (byte) (18 + 87), (byte) (41 + 69), 103},
                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (32 + 51)}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(CaptchaStringDecoder.decode("\u017c\u0189\u0188\u014b\u018b\u0187\u0182\u018b\u0196\u0185\u0152\u0185\u0193\u019a\u0190\u018a\u0198\u019e\u015a\u04f0\u04f3\u04e6\u04f6\u04c4\u04e2\u04d5\u04e6\u04f8\u04fb\u04f8", (byte) 77, 65));
            }
            // Splits the long into big-endian bytes: for l = 0x0102030405060708 the key becomes
            // {1,2,3,4,5,6,7,8}. The first byte is written before the loop, and the loop starts at
            // index 1.
            key = new byte[8];
            int n2 = 0;
            key[n2++] = (byte)(l >>> 56);
            while (n2 < 8) {
                key[n2] = (byte)(l << n2 * 8 >>> 56);
                ++n2;
            }
            Key key2 = factory.generateSecret(new DESKeySpec(key));
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, so the ciphertext must
            // have been produced with the same IV.
            decrypter.init(2, key2, new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot, decrypts it, reads the bytes as UTF-8 and stores the result
            // so later calls skip the cipher work.
            decryptedStrings[n] = new String(decrypter.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    private static void initStrings() {
        int n;
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        byte[] byArray;
        try {
            stringsKey = 8776488934735858591L;
            long l = stringsKey ^ 0xfba8b00833b67da4L;
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (59 + 9), (byte) (47 + 22),
                    (byte) (27 + 56), (byte) (20 + 27), (byte) (39 + 28), (byte) (11 + 55), 67, 47, (byte) (16 + 64),
                    (byte) (50 + 25), (byte) (9 + 58), (byte) (49 + 34), (byte) (10 + 43), (byte) (35 + 45),
                    (byte) (43 + 54), (byte) (64 + 36), (byte) (25 + 75), (byte) (102 + 3), (byte) (106 + 4),
                    (byte) (57 + 46)}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, 83}, StandardCharsets.UTF_8));
            byArray = new byte[8];
            n = 0;
            byArray[n++] = (byte)(l >>> 56);
            while (n < 8) {
                byArray[n] = (byte)(l << n * 8 >>> 56);
                ++n;
            }
            Key key = secretKeyFactory.generateSecret(new DESKeySpec(byArray));
            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            // Because the bound is 1, the loop body runs once with n at 0, and that branch fills
            // slots 0 through 3.
            n = 0;
            while (n < 1) {
                switch (n) {
                    case 0: {
                        DriverConnectionFactory.encryptedStrings[0] = StringDecoderC4.decodeString("\u0426\u0424\u0405\u0408\u0436\u0427\u043a\u044e\u044b\u0421\u0428\u0445\u0410\u043f\u0424\u0411\u0449\u0429\u040f\u0448\u044b\u0412\u0432\u0417\u042e\u041c\u043a\u0440\u0436\u0423\u0445\u041c\u0433\u0424\u0465\u0420\u0464\u045f\u0441\u043f\u0439\u044f\u0448\u0435", (byte) 8, 68);
                        DriverConnectionFactory.encryptedStrings[1] = StringDecoderE.decodeText("\u04f5\u050d\u052f\u0541\u051f\u051b\u0501\u0522\u0526\u0522\u0517\u0506\u053d\u051a\u0540\u0506\u0528\u0519\u053f\u0545\u0543\u054a\u0527\u0530\u0515\u0514\u0557\u0544\u0522\u0544\u0547\u0556\u051d\u055c\u0556\u052d\u051b\u0554\u0556\u0539\u0539\u053c\u053f\u052c", (byte) 8, 69);
                        DriverConnectionFactory.encryptedStrings[2] = StringDecoderE.decodeChars("\u053a\u050f\u052d\u052b\u051c\u053b\u0530\u053d\u0500\u04f8\u051f\u050c", (byte) 8, 70);
                        DriverConnectionFactory.encryptedStrings[3] = ErrorMessages2.decode("\u00be\u010a\u00df\u0103\u00df\u00e7\u00ea\u00c9\u00cd\u010c\u00fc\u00f1\u00ed\u0105\u00ea\u00f0\u00ce\u00e5\u0109\u0103\u0113\u011b\u00e2\u00e3", (byte) 8, 65);
                        break;
                    }
                    case 1: {
                        DriverConnectionFactory.encryptedStrings[0] = StringDecoderSeven.decode("\u00e8\u00e6\u00c7\u00ca\u00f8\u00e9\u00fc\u0110\u010d\u00e3\u00ea\u0107\u00d2\u0101\u00e6\u00d3\u010b\u00eb\u00d1\u010a\u010d\u00d4\u00f4\u00d9\u00f0\u00de\u00fc\u0102\u00f8\u00e5\u0107\u00de\u0113\u0119\u011f\u00fc\u00f8\u00fb\u0126\u0107\u0121\u0121\u0106\u00f7", (byte) 8, 65);
                        DriverConnectionFactory.encryptedStrings[1] = DecoderSeven.decode("\u00c0\u00d8\u00fa\u010c\u00ea\u00e6\u00cc\u00ed\u00f1\u00ed\u00e2\u00d1\u0108\u00e5\u010b\u00d1\u00f3\u00e4\u010a\u0110\u010e\u0115\u00f2\u00fb\u00e0\u00df\u0122\u010f\u00ed\u010f\u0112\u0121\u0127\u00fc\u0124\u0103\u00e3\u0106\u0122\u00e1\u0109\u00e3\u0112\u00f7", (byte) 8, 65);
                        DriverConnectionFactory.encryptedStrings[2] = ErrorMessages2.decodeChars("\u0515\u0531\u051e\u050d\u053c\u0523\u04fe\u0544\u050d\u0526\u051f\u050c", (byte) 8, 70);
                        DriverConnectionFactory.encryptedStrings[3] = DecoderTen.decodeString("\u03fc\u0448\u041d\u0441\u041d\u0425\u0428\u0407\u040b\u044a\u043b\u0424\u0426\u0434\u040b\u0424\u0454\u042b\u0437\u0428\u0417\u0459\u0420\u0421", (byte) 8, 68);
                        break;
                    }
                    case 2: {
                        DriverConnectionFactory.encryptedStrings[0] = ErrorMessages.decodeText("\u050a\u051c\u053c\u0515\u0510\u052b\u051d\u0541\u0502\u0542\u0540\u0543\u051e\u053b\u04fd\u053c\u0537\u0543\u050f\u050c\u0540\u051a\u0517\u0518", (byte) 8, 69);
                        break;
                    }
                    case 4: {
                        DriverConnectionFactory.encryptedStrings[0] = ErrorMessages2.decodeChars("\u04f7\u0536\u0529\u052c\u0509\u0532\u052e\u0542\u04fe\u04fd\u0503\u0504\u0515\u0538\u0529\u053c\u0515\u0516\u0519\u0507\u0532\u052a\u0517\u0518", (byte) 8, 70);
                    }
                }
                ++n;
            }
        }
        catch (Throwable throwable) {
            // rethrow throws the original Throwable unchanged, even a checked one, so the real
            // cause reaches class initialization without being wrapped.
            throw DriverConnectionFactory.rethrow(throwable);
        }
    }

    private DriverConnectionFactory(PluginAccess<?> pluginAccess, DriverVariant dataSourcePriority, Properties properties, File file) {
        ProfileSource[] profileSourceArray;
        block13: {
            // Asks the server for a loader built from the variant's source, so the driver class
            // comes from that loader and not from this class's own loader.
            PlayerProfile sharedPlatform = pluginAccess.getServer();
            profileSourceArray = new ProfileSource[oneLength];
            profileSourceArray[zeroIndex] = dataSourcePriority.source;
            Result classLoader = sharedPlatform.createLoader(profileSourceArray);
            try {
                // Slot 0 holds the driver class name; a missing class or constructor becomes a
                // RuntimeException that wraps the reflective exception.
                Class<?> sqliteClass = classLoader.loadClass(DriverConnectionFactory.linkString0(nameStringIndex, driverClassKey));
                // The labeled break skips the five-argument lookup, so the final constructor field
                // is assigned exactly once on each path.
                if (dataSourcePriority == DriverVariant.LEGACY) {
                    this.constructor = sqliteClass.getConstructor(String.class, Properties.class);
                    break block13;
                }
                this.constructor = sqliteClass.getConstructor(String.class, Properties.class, String.class, Object.class, Boolean.TYPE);
            }
            catch (ReflectiveOperationException exception) {
                throw new RuntimeException(exception);
            }
        }
        // The file must have a parent directory: getParentFile returns null for a bare name, and
        // exists() on null would throw NullPointerException.
        File sqliteFilePath = file.getParentFile();
        if (!sqliteFilePath.exists() && !sqliteFilePath.mkdirs()) {
            // Directory creation failed, so the message places the directory path between string
            // slots 1 and 2.
            throw new RuntimeException(DriverConnectionFactory.linkString1(dirErrorIndex & dirErrorIndexMask, dirErrorKey) + sqliteFilePath + DriverConnectionFactory.linkString2(dirErrorSuffixIndex, dirErrorSuffixKey ^ dirErrorSuffixKeyMask));
        }
        this.offsetBase = dataSourcePriority;
        this.absolutePath = file.getAbsolutePath();
        this.properties = properties;
    }

    @Override
    protected Connection openConnection() throws SQLException {
        try {
            // Slot 3 supplies the URL prefix; the stored absolute path is appended on every call,
            // so the URL is rebuilt each time.
            String url = DriverConnectionFactory.linkString3(urlPrefixIndex & urlPrefixIndexMask, urlPrefixKey) + this.absolutePath;
            if (this.offsetBase == DriverVariant.LEGACY) {
                return (Connection)this.constructor.newInstance(url, this.properties);
            }
            // Non-legacy drivers receive two nulls for the String and Object parameters, and the
            // boolean derived from booleanArgValue, which is false.
            return (Connection)this.constructor.newInstance(url, this.properties, null, null, booleanArgValue != 0);
        }
        catch (ReflectiveOperationException ex) {
            // When the driver's constructor fails, reflection wraps the failure in
            // InvocationTargetException; unwrapping it lets callers see the driver's own
            // SQLException, while any other reflective failure becomes unchecked.
            if (ex.getCause() instanceof SQLException) {
                throw (SQLException)ex.getCause();
            }
            throw new RuntimeException(ex);
        }
    }

    @Override
    public ConnectionFactory getDataSource() {
        // Always reports the DRIVER kind, whichever variant was chosen.
        return ConnectionFactory.DRIVER;
    }

    // Bootstrap method: binds each string call site to the decrypting method a.
    private static Object c(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // asType adapts the found handle to the requested call type, so the invokeExact calls
            // in the linkString helpers match (int, long) String exactly; any lookup failure
            // becomes a RuntimeException that names the requested name and type.
            return new MutableCallSite(lookup.findStatic(DriverConnectionFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CaptchaStringDecoder.decodeString("\u04b2\u04d4\u04d6\u04b6\u04da\u04f9\u04f1\u0507\u04f3\u04c2\u0500\u04f6\u0504\u04fe\u04c7\u04ec\u050e\u050d\u0505\u050b\u0505\u04da", (byte) 71, 68), DriverConnectionFactory.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            throw new RuntimeException(StringDecoderD.decodeText("\u0566\u0573\u0572\u0535\u0575\u0571\u056c\u0575\u0580\u056f\u053c\u056f\u057d\u0584\u057a\u0574\u0582\u0588\u0544\u08da\u08dd\u08d0\u08e0\u08ae\u08cc\u08bf\u08d0\u08e2\u08e5\u08e2\u055b", (byte) 71, 69) + string + StringDecoderE.decodeString("\u04c4", (byte) 71, 68) + methodType.toString(), exception);
        }
    }

    /**
     * Argument order differs from the private constructor: the file comes before the properties
     * here and after them there.
     */
    public static DriverConnectionFactory create(PluginAccess<?> pluginAccess, DriverVariant dataSourcePriority, File sqlitePath, Properties properties) {
        return new DriverConnectionFactory(pluginAccess, dataSourcePriority, properties, sqlitePath);
    }

    /**
     * Because T is erased, the cast is unchecked and any Throwable, checked or not, leaves the
     * method as it is; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkString0(int n, long l) {
        MethodHandle methodHandle;
        // Slot 0 caches the call site for the driver class name. The first call creates it through
        // the bootstrap handle, and later calls reuse it.
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(DriverConnectionFactory.linkHandle(), MethodHandles.lookup(), "\u3e80", DriverConnectionFactory.linkStringType()), null);
            } catch (LinkageError linkageError) {
                // A link failure is cached too, so every later call rethrows the same LinkageError
                // instead of linking again.
                callSiteLinker = CallSiteLinker.keep(0, null, linkageError);
            }
        }
        try {
            methodHandle = ((CallSite) callSiteLinker.get()).getTarget();
            // invokeExact needs the exact (int, long) String signature; pass lets a checked
            // exception from method a, such as BadPaddingException, escape unchanged.
            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable localThrowable) {
            throw CallSiteLinker.pass(localThrowable);
        }
    }

    /**
     * Slot 1 caches the handle to bootstrap method c, shared by all four string helpers, so c is
     * looked up at most once.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinker callSiteLinker = (CallSiteLinker) CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(DriverConnectionFactory.class, "c", DriverConnectionFactory.linkHandleType()), null);
            } catch (ReflectiveOperationException linkageError) {
                // failure turns the reflective exception into the matching LinkageError before it
                // is cached.
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(linkageError));
            } catch (LinkageError localLinkageError) {
                callSiteLinker = CallSiteLinker.keep(1, null, localLinkageError);
            }
        }
        return (MethodHandle) callSiteLinker.get();
    }

    private static MethodType linkHandleType() {
        // Matches c's parameters; findStatic fails with NoSuchMethodException if c's signature
        // changes.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType linkStringType() {
        // Matches method a's (int, long) String signature, and site compares the call site target
        // against it.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkString1(int n, long l) {
        MethodHandle methodHandle;
        // Same scheme as linkString0, using slot 2, which the directory error prefix at index 1
        // goes through.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(2);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(2, CallSiteLinker.site(DriverConnectionFactory.linkHandle(), MethodHandles.lookup(), "\u3e83", DriverConnectionFactory.linkStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(2, null, linkageError);
            }
        }
        try {
            methodHandle = ((CallSite) callSiteLinker.get()).getTarget();
            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable localThrowable) {
            throw CallSiteLinker.pass(localThrowable);
        }
    }

    private static String linkString2(int n, long l) {
        MethodHandle methodHandle;
        // Same scheme using slot 3, used for the directory error suffix at index 2.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(3);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(3, CallSiteLinker.site(DriverConnectionFactory.linkHandle(), MethodHandles.lookup(), "\u3e86", DriverConnectionFactory.linkStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(3, null, linkageError);
            }
        }
        try {
            methodHandle = ((CallSite) callSiteLinker.get()).getTarget();
            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable localThrowable) {
            throw CallSiteLinker.pass(localThrowable);
        }
    }

    private static String linkString3(int n, long l) {
        MethodHandle methodHandle;
        // Same scheme using slot 4, used for the URL prefix at index 3; each helper needs its own
        // slot so the cached call sites do not collide.
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(4);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(4, CallSiteLinker.site(DriverConnectionFactory.linkHandle(), MethodHandles.lookup(), "\u3e80", DriverConnectionFactory.linkStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteLinker = CallSiteLinker.keep(4, null, linkageError);
            }
        }
        try {
            methodHandle = ((CallSite) callSiteLinker.get()).getTarget();
            return (String) methodHandle.invokeExact(n, l);
        } catch (Throwable localThrowable) {
            throw CallSiteLinker.pass(localThrowable);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so success or failure is
     * decided once per slot.
     */
    private static final class CallSiteLinker {
        /**
         * Five slots: 0, 2, 3 and 4 hold the string call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError linkageError) {
            this.value = value;
            this.error = linkageError;
        }

        static CallSiteLinker keep(int index, Object value, LinkageError linkageError) {
            // compareAndSet keeps only the first stored entry; when threads race, the loser's
            // result is discarded and every caller gets the winner from get(index).
            cells.compareAndSet(index, null, new CallSiteLinker(value, linkageError));
            return cells.get(index);
        }

        Object get() {
            // A cached failure always wins over the value, which is null in that case.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type at index 2.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object;
                object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Throwable throwable) {
                // Errors pass through as they are; any other throwable, including the
                // ClassCastException and WrongMethodTypeException raised above, is wrapped in
                // BootstrapMethodError.
                if (throwable instanceof Error) {
                    throw (Error)throwable;
                }
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Requires a bootstrap with at least two parameters whose first is a Lookup;
                // otherwise it fails before invoking anything.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the class at index 2 checks that the
                // result can be converted to that type.
                return MethodHandles.identity((Class<?>) objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Throwable throwable) {
                if (throwable instanceof Error) {
                    throw (Error)throwable;
                }
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error, for example a NoSuchMethodException with no cause becomes a NoSuchMethodError
            // whose cause is that exception, and unmatched types become
            // IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked-cast throw as rethrow, used by the string helpers so anything invokeExact
         * throws reaches the caller unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

/*
 * Opens JDBC connections to a database kept in a single file. The constructor picks one of two
 * drivers: a driver already on the classpath, reached through DriverManager, or a driver class
 * loaded from plugin data files through its own class loader and called through its (String,
 * String, Properties) constructor. The constructor also creates the file's parent directory and
 * stores the absolute path and the caller's properties, which openConnection reuses on every call.
 * Literal strings come from a chain of static helpers: class initialization fills a table of
 * Base64 ciphertexts, and each linkedString method lazily links a call site whose target decrypts
 * and caches one entry.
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
 * Connection provider for a file-backed database; one instance serves every connection to one
 * file.
 */
public class FileConnectionFactory extends AbstractConnectionProvider {

    /**
     * Absolute path of the database file, appended to a URL prefix when connecting.
     */
    private final String databasePath;
    /**
     * The same Properties object the caller passed to create, not a copy, so later changes the
     * caller makes to it show up in connections opened afterwards.
     */
    private final Properties connectionProperties;
    /**
     * Public constructor of the plugin-loaded driver class, taking (String, String, Properties).
     * It is null when the classpath driver is used, and openConnection branches on that null.
     */
    private final Constructor<?> driverConstructor;

    private static int driverClassSeedInt;
    private static long urlSeedLong;
    private static long messageSeedLongB;
    private static long errorSeedLong;
    private static int bootstrapArgCount;
    private static int jdbcUrlSeedInt;
    private static int secondParamIndex;
    /**
     * Decrypted strings by index. Slots start null and are filled on first use. Its length comes
     * from decryptCacheSize, so any index passed to the decryptor must be below it.
     */
    private static String[] decryptCache;
    private static int argIndex0;
    /**
     * Base64 ciphertexts by index, filled by initEncryptedStrings during class initialization. Its
     * length comes from encryptedStringCount.
     */
    private static String[] encryptedStrings;
    private static long jdbcUrlSeedLong;
    private static long urlMaskLong;
    private static int errorPrefixSeedInt;
    private static int propsArgIndex;
    private static int messageSeedIntB;
    private static int firstParamIndex;
    private static long messageMaskLongB;
    private static long forNameSeedLong;
    private static int ctorParamCount;
    private static int errorSeedInt;
    private static int thirdParamIndex;
    private static int argIndex2;
    private static long driverClassSeedLong;
    private static int pathArgIndex;
    private static long forNameMaskLong;
    private static int missingDriverSeedInt;
    private static long missingDriverSeedLong;
    /**
     * Field initializers and static blocks run in textual order, so this value is set before the
     * static block below reads any seed.
     */
    private static int forNameSeedInt = (0 >>> 103 | 0 << -103) & ~0;
    private static long missingDriverMaskLong;
    private static int urlArgIndex;
    private static int argIndex1;
    private static int decryptCacheSize;
    private static int urlSeedInt;
    private static int ctorArgCount;
    private static long cipherKeyLong;
    private static int encryptedStringCount;

    // Obfuscated constant table: indices, sizes and string-site seeds.
    static {
        // Each long seed or mask is the bit-reversed form of its literal. The same seed and mask
        // pairs are reused by several string sites.
        forNameSeedLong = Long.reverse(307705310730558690L);
        forNameMaskLong = Long.reverse(-3602879701896396800L);
        missingDriverSeedInt = 1 >>> 64 | 1 << -64;
        missingDriverSeedLong = Long.reverse(307705310730558690L);
        missingDriverMaskLong = Long.reverse(-3602879701896396800L);
        // Sizes the driver-source array in the constructor. It must be large enough for the three
        // argIndex values.
        bootstrapArgCount = (3145728 >>> 180 | 3145728 << ~180 + 1) & ~0;
        argIndex0 = (0 >>> 50 | 0 << ~50 + 1) & ~0;
        argIndex1 = Integer.reverse(Integer.MIN_VALUE);
        argIndex2 = 1073741824 >>> 221 | 1073741824 << ~221 + 1;
        driverClassSeedInt = Integer.reverse(1073741824);
        driverClassSeedLong = Long.reverse(-3871635143469261598L);
        ctorParamCount = Integer.reverse(-1073741824);
        firstParamIndex = 0 >>> 158 | 0 << ~158 + 1;
        secondParamIndex = (8388608 >>> 55 | 8388608 << ~55 + 1) & ~0;
        thirdParamIndex = (32 >>> 36 | 32 << -36) & ~0;
        errorPrefixSeedInt = Integer.reverse(-1073741824);
        errorSeedInt = -1 >>> 152 | -1 << ~152 + 1;
        errorSeedLong = Long.reverse(-3871635143469261598L);
        messageSeedIntB = 8388608 >>> 181 | 8388608 << -181;
        messageSeedLongB = Long.reverse(307705310730558690L);
        messageMaskLongB = Long.reverse(-3602879701896396800L);
        ctorArgCount = Integer.reverse(-1073741824);
        urlArgIndex = (0 >>> 149 | 0 << ~149 + 1) & ~0;
        urlSeedInt = Integer.reverse(-1610612736);
        urlSeedLong = Long.reverse(307705310730558690L);
        urlMaskLong = Long.reverse(-3602879701896396800L);
        pathArgIndex = Integer.reverse(Integer.MIN_VALUE);
        propsArgIndex = Integer.reverse(1073741824);
        jdbcUrlSeedInt = Integer.reverse(1610612736);
        jdbcUrlSeedLong = Long.reverse(-3871635143469261598L);
        decryptCacheSize = 229376 >>> 143 | 229376 << -143;
        encryptedStringCount = Integer.reverse(-536870912);
        // Both arrays are allocated before initEncryptedStrings runs, because that method writes
        // into encryptedStrings and would fail on a null array.
        decryptCache = new String[decryptCacheSize];
        encryptedStrings = new String[encryptedStringCount];
        initEncryptedStrings();
    }

    /**
     * Static factory; the constructor is private, so every instance is built through here.
     */
    public static FileConnectionFactory create(PluginFacade<?> plugin, File file, Properties properties) { return new FileConnectionFactory(plugin, file, properties); }

    private FileConnectionFactory(PluginFacade<?> plugin, File file, Properties properties) {
        // Both conditions must hold for the classpath driver path. Otherwise the driver is loaded
        // from the plugin's data files.
        if (plugin.getSettings().getDefaults() == DefaultsHolder.PLATFORM && plugin.getSettings().useBuiltInDriver()) {
            try {
                // Class.forName initializes the named class, which lets a JDBC driver register
                // itself with DriverManager for the later getConnection call.
                Class.forName(linkedString0(forNameSeedInt, forNameSeedLong ^ forNameMaskLong));
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(linkedString1(missingDriverSeedInt, missingDriverSeedLong ^ missingDriverMaskLong), e);
            }
            // A null constructor marks the DriverManager path for openConnection.
            this.driverConstructor = null;
        } else {
            ClassLoaderFactory classLoaderFactory = plugin.getClassLoaderFactory();
            // The three distinct index fields place the driver, its support files and its runtime
            // into one array that is handed to the class loader factory.
            DataFileSource[] dataFileSources = new DataFileSource[bootstrapArgCount];
            dataFileSources[argIndex0] = DataFileSources.DRIVER;
            dataFileSources[argIndex1] = DataFileSources.DRIVER_SUPPORT;
            dataFileSources[argIndex2] = DataFileSources.DRIVER_RUNTIME;
            DriverClassLoader driverClassLoader = classLoaderFactory.createClassLoader(dataFileSources);

            try {
                // The driver class is resolved through the dedicated loader, so it does not need
                // to be on the plugin's own classpath.
                Class driverClass = driverClassLoader.loadClass(linkedString2(driverClassSeedInt, driverClassSeedLong));
                Class[] paramTypes = new Class[ctorParamCount];
                paramTypes[firstParamIndex] = String.class;
                paramTypes[secondParamIndex] = String.class;
                paramTypes[thirdParamIndex] = Properties.class;
                // getConstructor finds only a public constructor with exactly these three
                // parameter types. Any reflective failure aborts construction with an unchecked
                // exception.
                this.driverConstructor = driverClass.getConstructor(paramTypes);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }

        // The file needs a parent path. Only a missing directory is created, and an existing one
        // is left untouched.
        File parentFile = file.getParentFile();
        // The && short-circuits, so mkdirs is tried only when the directory is absent. A false
        // result from mkdirs aborts construction.
        if (!parentFile.exists() && !parentFile.mkdirs()) {
            // The message joins two decrypted fragments around the directory path. The first site
            // receives the two int seeds combined with a bitwise AND.
            throw new RuntimeException(linkedString3(errorPrefixSeedInt & errorSeedInt, errorSeedLong) + parentFile + linkedString4(messageSeedIntB, messageSeedLongB ^ messageMaskLongB));
        }

        // The absolute path keeps the connection target independent of the process working
        // directory.
        databasePath = file.getAbsolutePath();
        connectionProperties = properties;
    }

    @Override
    protected Connection openConnection() throws SQLException {
        // The plugin driver path calls the driver's constructor directly, with the URL, the path
        // and the properties.
        if (driverConstructor != null) {
            try {
                Constructor constructor = driverConstructor;
                Object[] args = new Object[ctorArgCount];
                // The first argument is a decrypted URL prefix followed by the database path; the
                // path is also passed on its own as the second argument.
                args[urlArgIndex] = linkedString5(urlSeedInt, urlSeedLong ^ urlMaskLong) + databasePath;
                args[pathArgIndex] = databasePath;
                args[propsArgIndex] = connectionProperties;
                // Each call builds a new Connection object. No connection is reused here.
                return (Connection) constructor.newInstance(args);
            } catch (ReflectiveOperationException e) {
                // Constructor.newInstance wraps exceptions thrown by the constructor in
                // InvocationTargetException, so an SQLException cause is unwrapped to reach
                // callers as declared.
                if (e.getCause() instanceof SQLException) {
                    throw (SQLException) e.getCause();
                }
                // Any other reflective failure, such as access or instantiation errors, becomes
                // unchecked.
                throw new RuntimeException(e);
            }
        }
        // The classpath path relies on the driver registered by Class.forName in the constructor;
        // the URL is a decrypted prefix plus the absolute path.
        return DriverManager.getConnection(linkedString6(jdbcUrlSeedInt, jdbcUrlSeedLong) + databasePath, connectionProperties);
    }

    @Override
    public ConfigTarget getDatabaseConfig() { return ConfigTarget.FILE; }

    // Bootstrap for the string call sites; binds them to the static decryptor "a". Looked up by name.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // A MutableCallSite is returned with the looked-up static handle adapted by asType to
            // the site's type, because CallSiteLinkage.site rejects a target whose type differs
            // from the requested one. The method name and descriptor are built from encoded data
            // at run time.
            return new MutableCallSite(lookup.findStatic(FileConnectionFactory.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ReflectionUtil.decodeText("\u0528\u054a\u054c\u052c\u0550\u056f\u0567\u057d\u0569\u0538\u0576\u056c\u057a\u0574\u053d\u0562\u0584\u0583\u057b\u0581\u057b\u0550", (byte) 68, 69), FileConnectionFactory.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown unchecked, with the site's name and
            // type appended to the message.
            throw new RuntimeException(ConnectionLimiter.decodeText("\u04e4\u04f1\u04f0\u04b3\u04f3\u04ef\u04ea\u04f3\u04fe\u04ed\u04ba\u04ed\u04fb\u0502\u04f8\u04f2\u0500\u0506\u04c2\u083a\u0838\u0847\u0860\u0849\u0841\u085d\u083b\u0854\u084e\u04d8", (byte) 68, 68) + name + MethodTypeDecoder.decode("\u0141", (byte) 68, 66) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; resolved by name from the bootstrap.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the call's seed with two fixed constants. The index selects both the cache
        // slot and the ciphertext, so it must be valid for both arrays.
        long key = seed ^ 0x73L ^ 0x9dcf16560ea0d3deL;
        // Only the first call for an index decrypts. Later calls return the cached string. Two
        // threads racing on an empty slot each decrypt the same ciphertext with the same key.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The cipher transformation and key factory names are built from byte arrays at
                // run time.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (37 + 31), (byte) (26 + 43), 83,
                        (byte) (24 + 23), (byte) (39 + 28), (byte) (6 + 60), (byte) (18 + 49), (byte) (25 + 22),
                        (byte) (24 + 56), (byte) (10 + 65), (byte) (60 + 7), (byte) (50 + 33), (byte) (42 + 11),
                        (byte) (68 + 12), (byte) (19 + 78), (byte) (90 + 10), (byte) (43 + 57), (byte) (60 + 45),
                        (byte) (96 + 14), 103}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (54 + 15), 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain either provider object is turned into an unchecked exception.
                throw new RuntimeException(ReflectionUtil.decode("\u0198\u01a5\u01a4\u0167\u01a7\u01a3\u019e\u01a7\u01b2\u01a1\u016e\u01a1\u01af\u01b6\u01ac\u01a6\u01b4\u01ba\u0176\u04ee\u04ec\u04fb\u0514\u04fd\u04f5\u0511\u04ef\u0508\u0502", (byte) 91, 66));
            }

            // The key bytes are taken from the long in big-endian order. For 0x0102030405060708
            // the first byte is 0x01, and for i = 1 the shift left by 8 then unsigned shift right
            // by 56 yields 0x02, up to 0x08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec takes the eight key bytes, and the IV is
            // eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted and read as UTF-8. Storing it in the
            // cache lets later calls skip this work.
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptCache[index];
    }

    /**
     * Runs once, from the static block, to fill the ciphertext table before any string site is
     * used.
     */
    private static void initEncryptedStrings() {
        try {
            cipherKeyLong = 5132161500949815840L;
            // The key here is cipherKeyLong mixed with one constant, without the extra 0x73 mask
            // the per-index decryptor adds.
            long key = cipherKeyLong ^ 0x9dcf16560ea0d3deL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (54 + 14), (byte) (19 + 50),
                    (byte) (72 + 11), (byte) (28 + 19), (byte) (54 + 13), (byte) (27 + 39), (byte) (47 + 20),
                    (byte) (18 + 29), (byte) (13 + 67), (byte) (12 + 63), (byte) (17 + 50), (byte) (57 + 26), 53,
                    (byte) (70 + 10), (byte) (34 + 63), (byte) (10 + 90), (byte) (23 + 77), (byte) (62 + 43), 110,
                    (byte) (29 + 74)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (49 + 19),
                    (byte) (51 + 18), 83}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in the per-index decryptor.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int variantCount = 1;
            // The switch chooses which set of encoded values fills the table. With variantCount at
            // 1 the loop body runs for variant 0.
            for (int variant = 0; variant < variantCount; variant++) {
                switch (variant) {
                    case 0:
                        // Each entry is produced by a helper from another class, given an encoded
                        // literal and two small parameters.
                        encryptedStrings[0] = ConnectionLimiter.decode("\u0436\u0451\u0438\u0474\u043c\u0470\u0440\u0457\u046f\u0471\u047d\u0472\u0456\u043f\u0474\u0475\u047f\u0463\u048c\u0446\u046a\u0469\u0456\u0457", (byte) 26, 67);
                        encryptedStrings[1] = MethodTypeDecoder.decodeText("\u0550\u0538\u0550\u0512\u0521\u050d\u0528\u0524\u0526\u0534\u052f\u0547\u0524\u0545\u051d\u053c\u0557\u0518\u053d\u053a\u0535\u051b\u053e\u0547\u053d\u0565\u0522\u0532\u055b\u0539\u052d\u052c\u055c\u0568\u0548\u055d\u056d\u0545\u0565\u053f\u0555\u0578\u0549\u053e", (byte) 26, 70);
                        encryptedStrings[2] = StringDecoderC.decode("\u00e6\u0101\u00e8\u0124\u00ec\u0120\u00f0\u0107\u011f\u0121\u012d\u00ed\u0133\u0103\u0127\u0126\u010e\u00fa\u011d\u0109\u0100\u012a\u010f\u011b\u0110\u00fe\u0122\u0128\u011b\u014a\u0121\u013a\u014a\u0124\u0141\u014c\u0138\u011a\u014e\u010e\u0148\u0150\u0131\u0147\u0117\u0134\u0147\u0111\u0135\u0155\u011a\u012d\u015a\u014f\u0126\u0127", (byte) 26, 65);
                        encryptedStrings[3] = EncodedStringDecoder2.decode("\u0433\u0476\u0448\u0437\u047f\u0474\u0478\u0459\u0442\u0453\u0455\u0459\u0489\u0487\u0447\u048a\u0468\u0477\u0456\u0469\u0460\u045a\u0480\u0485\u048c\u047f\u046c\u048d\u046c\u0497\u0492\u048c\u0496\u045d\u0491\u0495\u0472\u046e\u049b\u0495\u04a1\u0457\u0472\u046b", (byte) 26, 68);
                        encryptedStrings[4] = StringDecoderG.decode("\u011f\u00ed\u00e7\u010e\u011e\u0119\u0108\u00f1\u010b\u0127\u0120\u00fb", (byte) 26, 65);
                        encryptedStrings[5] = StringDecoder7.decode("\u00eb\u0107\u00fb\u0125\u00e2\u00f0\u00fd\u00eb\u0131\u010b\u012e\u0130\u0116\u0126\u0108\u0138\u010d\u00f9\u00fb\u0113\u012e\u012f\u0106\u0107", (byte) 26, 65);
                        encryptedStrings[6] = ChannelStringsC.decode("\u043b\u0457\u044b\u0475\u0432\u0440\u044d\u043b\u0481\u045b\u047e\u0480\u0466\u0476\u0458\u0488\u045d\u0449\u044b\u0463\u047e\u047f\u0456\u0457", (byte) 26, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = ChannelStringsH.decode("\u0509\u0524\u050b\u0547\u050f\u0543\u0513\u052a\u0542\u0544\u054f\u0525\u0513\u055a\u0525\u0510\u0538\u0550\u052d\u0537\u053b\u051a\u0556\u0547\u0554\u0547\u0524\u0556\u055e\u0558\u0540\u052b", (byte) 26, 69);
                        encryptedStrings[1] = StringDecoderB.decode("\u047d\u0465\u047d\u043f\u044e\u043a\u0455\u0451\u0453\u0461\u045c\u0474\u0451\u0472\u044a\u0469\u0484\u0445\u046a\u0467\u0462\u0448\u046b\u0474\u046a\u0492\u044f\u045f\u0488\u0466\u045a\u0459\u048d\u046d\u0488\u0458\u045a\u0459\u0462\u046f\u04a2\u0481\u04a0\u046b", (byte) 26, 67);
                        encryptedStrings[2] = EncodedStringDecoder2.decodeText("\u0509\u0524\u050b\u0547\u050f\u0543\u0513\u052a\u0542\u0544\u0550\u0510\u0556\u0526\u054a\u0549\u0531\u051d\u0540\u052c\u0523\u054d\u0532\u053e\u0533\u0521\u0545\u054b\u053e\u056d\u0544\u055d\u056d\u0547\u0564\u056f\u055b\u053d\u0571\u0531\u056b\u0573\u0553\u0554\u0552\u0568\u055e\u055d\u0574\u055a\u0533\u054b\u053d\u055c\u0549\u054a", (byte) 26, 69);
                        encryptedStrings[3] = MessageSender.decode("\u00e3\u0126\u00f8\u00e7\u012f\u0124\u0128\u0109\u00f2\u0103\u0105\u0109\u0139\u0137\u00f7\u013a\u0118\u0127\u0106\u0119\u0110\u010a\u0130\u0135\u013c\u012f\u011c\u013d\u011c\u0147\u0142\u013c\u013b\u0123\u010e\u011c\u0118\u012c\u010c\u0125\u011c\u0150\u0148\u011b", (byte) 26, 65);
                        encryptedStrings[4] = CipherUtil.decode("\u0109\u0105\u010e\u00e9\u0130\u0105\u0111\u0112\u00f1\u0124\u0134\u00fb", (byte) 26, 66);
                        encryptedStrings[5] = ChannelStringsG.decode("\u050e\u052a\u051e\u0548\u0505\u0513\u0520\u050e\u0554\u052e\u0550\u0523\u0552\u0556\u051d\u0538\u053a\u053c\u054d\u055a\u0523\u054d\u0521\u0552\u0568\u0539\u053b\u0540\u0567\u0536\u0537\u0524", (byte) 26, 70);
                        encryptedStrings[6] = StringDecoderG.decodeText("\u050e\u052a\u051e\u0548\u0505\u0513\u0520\u050e\u0554\u052e\u0551\u0518\u0515\u052d\u052a\u0517\u0511\u0553\u0553\u0555\u051c\u0552\u0529\u052a", (byte) 26, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder7.decodeText("\u052f\u0527\u0532\u053b\u0552\u0523\u054e\u0526\u050d\u0551\u0553\u0554\u053c\u0559\u052a\u051c\u0560\u0519\u055b\u051f\u054d\u053c\u0529\u052a", (byte) 26, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageSender.decodeText("\u0530\u0539\u052f\u052e\u0530\u050d\u0554\u050c\u0514\u0538\u055a\u0546\u0528\u052b\u0530\u055b\u0540\u052b\u0513\u053c\u0562\u052c\u0529\u052a", (byte) 26, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Every throwable, checked or not, leaves unchanged. Escaping static initialization,
            // it makes the JVM report ExceptionInInitializerError for exceptions and leave the
            // class unusable.
            throw rethrow(thrown);
        }
    }

    /**
     * The cast to T is erased at run time, so the original throwable is thrown as is, without a
     * checked-exception declaration. The RuntimeException return type only lets callers write
     * throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T)thrown;
    }

    /**
     * Each string accessor owns one cell of CallSiteLinkage.cells. On first use it links a call
     * site through the bootstrap handle and stores the site, or the LinkageError, in that cell.
     */
    private static String linkedString0(int seedIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The site arguments are the lookup, a site name and the (int, long) String type.
                // CallSiteLinkage.site checks the returned target against that type.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                // A link failure is cached as well, so every later call rethrows the same error
                // instead of trying to link again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long) String signature; the cast to String and the
            // int and long arguments supply it.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(seedIndex, seed);
        } catch (Throwable thrown) {
            // Whatever the target throws, including checked crypto exceptions from the decryptor,
            // is passed through unchanged.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves and caches, in cell 1, a handle to the static bootstrap c with the (Lookup, String,
     * MethodType) Object type. The string accessors share it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(FileConnectionFactory.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted into the matching LinkageError so it
                // can be cached and rethrown like other link errors.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        // get rethrows a cached failure, so every string accessor fails the same way if the
        // bootstrap cannot be found.
        return (MethodHandle)linked.get();
    }

    /**
     * Must match the parameters of c exactly for findStatic to succeed.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type of every string site: an int and a long in, a String out, matching the decryptor's
     * parameters.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link-then-invoke steps as linkedString0, using cell 2.
     */
    private static String linkedString1(int seedIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(seedIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps as linkedString0, using cell 3; its caller passes the long seed without a mask.
     */
    private static String linkedString2(int seedIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(seedIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps as linkedString0, using cell 4.
     */
    private static String linkedString3(int seedIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(seedIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps as linkedString0, using cell 5.
     */
    private static String linkedString4(int seedIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(seedIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps as linkedString0, using cell 6. It passes the same site name as linkedString0 but
     * keeps its own cached site.
     */
    private static String linkedString5(int seedIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(seedIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Same steps as linkedString0, using cell 7.
     */
    private static String linkedString6(int seedIndex, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(seedIndex, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, one per cell, so a
     * result or a failure is computed once and reused.
     */
    private static final class CallSiteLinkage {
        /**
         * Eight cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 7 hold the call
         * sites of the seven string accessors.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(8);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs the new entry only if the cell is still empty. Returning the
         * cell's current content makes threads that raced to link all use the first entry stored.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on each access; otherwise the linked value is returned.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * arguments[2] is the requested site type, since callers pass lookup, name and type in
         * that order.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A non-CallSite result or a target of the wrong type is rejected before it can be
                // cached.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                // Errors pass through unchanged. Any other throwable becomes BootstrapMethodError,
                // so callers see link failures only as LinkageError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Accepts only a bootstrap with at least two parameters whose first is Lookup.
                // arguments[2] must be a Class, whose identity handle converts the bootstrap
                // result to that type.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    MethodHandle identity = MethodHandles.identity((Class)arguments[2]);
                    return identity.invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // A LinkageError cause is returned as is. Otherwise the exception type is mapped, and
            // later checks override earlier ones: IllegalAccessException gives IllegalAccessError,
            // NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
            // NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError)thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                // The new error's cause is the exception's own cause when present, otherwise the
                // exception itself.
                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            }

            return error;
        }

        /**
         * Same erased-cast throw as rethrow, letting checked throwables from an invoked target
         * escape unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T)thrown;
        }
    }
}

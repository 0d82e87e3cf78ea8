/*
 * Sets up SQL access for a plugin in one of two modes and then forwards every SqlExecutor call to
 * the object it built. The constructor first checks the dialect's data file and adds default
 * connection properties. It then takes one of two paths: it builds a pooled HikariConfig and
 * ConnectionPool, or it loads the JDBC driver class itself and wraps it with a fixed URL and
 * properties. Literal text is stored encrypted and fetched through numbered decodeString helpers.
 * Each helper resolves a cached call site in Linkage and then calls the static decrypting method,
 * which fills a per-index string cache. The static initializer must fill the encoded table before
 * any helper runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Subclasses supply the JDBC URL, the driver class name and extra Hikari settings; all connection
 * work after construction goes to the single delegate chosen in the constructor.
 */
public abstract class AbstractHikariPool implements SqlExecutor {

    /**
     * Set exactly once in the constructor's switch, either to a ConnectionAccessor over a pool or
     * to a JdbcConnectionProvider2 over a raw driver; the four SqlExecutor methods only forward to
     * it.
     */
    private final SqlExecutor delegate;

    /**
     * Length of the data file array handed to the checker in the constructor, with the dialect's
     * file stored at firstIndex.
     */
    private static int stringTableSize = Integer.reverse(Integer.MIN_VALUE);
    private static int firstIndex;
    /**
     * Each decodeStringN call receives an index and a key built from these fields: paired IdxA and
     * IdxB fields are ANDed into the index, and paired KeyA and KeyB fields are XORed into the
     * key, while single fields are passed as they are.
     */
    private static int str0IdxA;
    private static int str0IdxB;
    private static long str0Key;
    private static int str1Idx;
    private static long str1Key;
    private static int str2IdxA;
    private static int str2IdxB;
    private static long str2Key;
    private static int str3Idx;
    private static long str3KeyA;
    private static long str3KeyB;
    private static int str4Idx;
    private static long str4KeyA;
    private static long str4KeyB;
    private static int str5IdxA;
    private static int str5IdxB;
    private static long str5Key;
    private static int str6Idx;
    private static long str6KeyA;
    private static long str6KeyB;
    private static int str7Idx;
    private static long str7KeyA;
    private static long str7KeyB;
    private static int str8Idx;
    private static long str8Key;
    /**
     * Pool tuning used only on the pooled path: the sizes go straight to HikariConfig, and the
     * lifetime and timeout are converted from minutes and seconds to milliseconds there.
     */
    private static int maxPoolSize;
    private static int minIdle;
    private static long maxLifetimeMinutes;
    private static long connectionTimeoutSeconds;
    /**
     * A nonzero value makes putValidationTimeout add its property on the pooled path;
     * validationTimeoutFlag does the same on the raw-driver path.
     */
    private static int hikariValidationTimeoutFlag;
    private static int str9IdxA;
    private static int str9IdxB;
    private static long str9Key;
    private static int str10Idx;
    private static long str10KeyA;
    private static long str10KeyB;
    private static int str11IdxA;
    private static int str11IdxB;
    private static long str11Key;
    private static int str12Idx;
    private static long str12Key;
    private static int str13Idx;
    private static long driverPropertyKey;
    private static int str14IdxA;
    private static int str14IdxB;
    private static long str14Key;
    private static int validationTimeoutFlag;
    private static int str15Idx;
    private static long str15KeyA;
    private static long str15KeyB;
    private static int str16Idx;
    private static long str16KeyA;
    private static long str16KeyB;
    /**
     * Converted from seconds to milliseconds and stored as a string property by
     * putValidationTimeout.
     */
    private static long validationTimeoutSeconds;
    private static int str17Idx;
    private static long str17KeyA;
    private static long str17KeyB;
    private static int str18IdxA;
    private static int str18IdxB;
    private static long str18Key;
    /**
     * Length of the decrypted-string cache; the index a() receives must stay below both this and
     * encodedStringCount.
     */
    private static int stringCacheSize;
    /**
     * Length of the encoded table that initDecryptionTable fills and a() reads.
     */
    private static int encodedStringCount;
    /**
     * Cache of the decrypted strings, filled on first use.
     */
    private static String[] strings;
    /**
     * The encoded strings, indexed like the cache.
     */
    private static String[] localizedStrings;
    /**
     * Seed from which the table cipher key is derived.
     */
    private static long decryptionKey;

    static {
        // All values are computed at class load with Integer.reverse, Long.reverse and the
        // rotation idiom (x >>> n | x << -n), so every field is set before the string tables are
        // created below.
        firstIndex = Integer.reverse(0);
        str2IdxA = Integer.reverse(0);
        str2IdxB = -1 >>> 190 | -1 << ~190 + 1;
        str2Key = Long.reverse(7060373498569828990L);
        str3Idx = (Integer.MIN_VALUE >>> 127 | Integer.MIN_VALUE << -127) & ~0;
        str3KeyA = Long.reverse(-1874768162133235074L);
        str3KeyB = Long.reverse(-8935141660703064064L);
        str4Idx = Integer.reverse(1073741824);
        str4KeyA = Long.reverse(-1874768162133235074L);
        str4KeyB = Long.reverse(-8935141660703064064L);
        str5IdxA = (12288 >>> 76 | 12288 << ~76 + 1) & ~0;
        str5IdxB = (-1 >>> 233 | -1 << -233) & ~0;
        str5Key = Long.reverse(7060373498569828990L);
        str6Idx = Integer.reverse(536870912);
        str6KeyA = Long.reverse(-1874768162133235074L);
        str6KeyB = Long.reverse(-8935141660703064064L);
        str7Idx = Integer.reverse(-1610612736);
        str7KeyA = Long.reverse(-1874768162133235074L);
        str7KeyB = Long.reverse(-8935141660703064064L);
        str8Idx = 98304 >>> 142 | 98304 << ~142 + 1;
        str8Key = Long.reverse(7060373498569828990L);
        maxPoolSize = (160 >>> 196 | 160 << -196) & ~0;
        minIdle = (160 >>> 100 | 160 << -100) & ~0;
        maxLifetimeMinutes = Long.reverse(8646911284551352320L);
        connectionTimeoutSeconds = Long.reverse(-6917529027641081856L);
        hikariValidationTimeoutFlag = (32 >>> 5 | 32 << -5) & ~0;
        str9IdxA = (112 >>> 228 | 112 << ~228 + 1) & ~0;
        str9IdxB = -1 >>> 122 | -1 << -122;
        str9Key = Long.reverse(7060373498569828990L);
        str10Idx = Integer.reverse(268435456);
        str10KeyA = Long.reverse(-1874768162133235074L);
        str10KeyB = Long.reverse(-8935141660703064064L);
        str11IdxA = 301989888 >>> 57 | 301989888 << ~57 + 1;
        str11IdxB = Integer.reverse(-1);
        str11Key = Long.reverse(7060373498569828990L);
        str12Idx = 20971520 >>> 21 | 20971520 << -21;
        str12Key = Long.reverse(7060373498569828990L);
        str13Idx = 184549376 >>> 216 | 184549376 << -216;
        driverPropertyKey = Long.reverse(7060373498569828990L);
        str14IdxA = 12 >>> 32 | 12 << -32;
        str14IdxB = Integer.reverse(-1);
        str14Key = Long.reverse(7060373498569828990L);
        validationTimeoutFlag = 0 >>> 108 | 0 << -108;
        str15Idx = (53248 >>> 140 | 53248 << -140) & ~0;
        str15KeyA = Long.reverse(-1874768162133235074L);
        str15KeyB = Long.reverse(-8935141660703064064L);
        str17Idx = Integer.reverse(1879048192);
        str17KeyA = Long.reverse(-1874768162133235074L);
        str17KeyB = Long.reverse(-8935141660703064064L);
        str18IdxA = 31457280 >>> 85 | 31457280 << ~85 + 1;
        str18IdxB = -1 >>> 191 | -1 << -191;
        str18Key = Long.reverse(7060373498569828990L);
        str16Idx = Integer.reverse(134217728);
        str16KeyA = Long.reverse(-1874768162133235074L);
        str16KeyB = Long.reverse(-8935141660703064064L);
        validationTimeoutSeconds = Long.reverse(8646911284551352320L);
        stringCacheSize = (4864 >>> 168 | 4864 << ~168 + 1) & ~0;
        encodedStringCount = Integer.reverse(-939524096);
        str0IdxA = Integer.reverse(-2013265920);
        str0IdxB = Integer.reverse(-1);
        str0Key = Long.reverse(7060373498569828990L);
        str1Idx = (-1879048192 >>> 27 | -1879048192 << ~27 + 1) & ~0;
        str1Key = Long.reverse(7060373498569828990L);
        // The two arrays must exist before initDecryptionTable writes into localizedStrings and
        // before the first decodeString call writes into strings, so these lines must stay ahead
        // of both.
        strings = new String[stringCacheSize];
        localizedStrings = new String[encodedStringCount];
        initDecryptionTable();
        try {
            // Loads a class named by a decoded string; if it is missing, class initialization
            // fails with a RuntimeException whose message is also decoded, and no instance can be
            // made.
            Class.forName(decodeString0(str0IdxA & str0IdxB, str0Key));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(decodeString1(str1Idx, str1Key), e);
        }
    }

    /**
     * The steps run in a fixed order: verify the data file, add property defaults, build the
     * delegate for the chosen pool type, then remove matching drivers from DriverManager.
     */
    protected AbstractHikariPool(ConnectionSettings dialect, PluginBridge<?> plugin, ServerEndpoint endpoint,
                                 @Nullable Consumer<HikariConfig> consumer, PoolType poolType) {
        ClassChecker checker = plugin.getServerInfo();
        // Only the slot at firstIndex is filled here; any other slots stay null when the array
        // reaches verify.
        PluginDataFile[] dataFiles = new PluginDataFile[stringTableSize];
        dataFiles[firstIndex] = dialect.getDataFile();
        // A failed check stops construction before any properties are changed or connections are
        // made, and the message includes the dialect name.
        if (!checker.verify(dataFiles)) {
            throw new RuntimeException(decodeString2(str2IdxA & str2IdxB, str2Key) + dialect.getName() + decodeString3(str3Idx, str3KeyA ^ str3KeyB));
        }

        // The endpoint's Properties object is changed in place. putIfAbsent keeps any value the
        // endpoint already holds, so these act only as defaults.
        Properties properties = endpoint.getProperties();
        properties.putIfAbsent(decodeString4(str4Idx, str4KeyA ^ str4KeyB), decodeString5(str5IdxA & str5IdxB, str5Key));
        properties.putIfAbsent(decodeString6(str6Idx, str6KeyA ^ str6KeyB), decodeString7(str7Idx, str7KeyA ^ str7KeyB));

        // The switch uses the enum's ordinal: 0 takes the pooled path and 1 takes the raw-driver
        // path. Any other constant throws, so delegate is always assigned when the switch ends
        // normally.
        switch (poolType.ordinal()) {
            case 0: {
                HikariConfig config = new HikariConfig();
                // Uses Locale.ENGLISH so that the lowercased pool name does not change with the
                // JVM's default locale.
                config.setPoolName(plugin.getVersion().toLowerCase(Locale.ENGLISH) + decodeString8(str8Idx, str8Key));

                // The subclass hook runs before the fixed pool sizes and timeouts below. Any of
                // those four settings it makes is overwritten, while its other settings remain.
                configure(config, endpoint);

                config.setMaximumPoolSize(maxPoolSize);
                config.setMinimumIdle(minIdle);

                config.setMaxLifetime(TimeUnit.MINUTES.toMillis(maxLifetimeMinutes));
                config.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeoutSeconds));

                putValidationTimeout(properties, hikariValidationTimeoutFlag != 0);
                config.setDataSourceProperties(properties);
                // The optional consumer runs last, so it can override anything set above,
                // including the data source properties.
                if (consumer != null) {
                    consumer.accept(config);
                }

                // The pool is created only after the config is complete; changes made to the
                // config after this point are not shown here.
                ConnectionPool connectionPool = new ConnectionPool(config);
                delegate = new ConnectionAccessor(dialect, connectionPool);
                break;
            }
            case 1: {
                // The driver is loaded through the class loader of the concrete subclass, so it
                // must be visible to the plugin's own loader.
                ClassLoader loader = this.getClass().getClassLoader();

                Driver driver;
                try {
                    // The driver is instantiated directly instead of being obtained from
                    // DriverManager, and the instance is passed to JdbcConnectionProvider2 below.
                    driver = (Driver) loader.loadClass(getDriverClassName()).newInstance();
                } catch (ClassNotFoundException e) {
                    // A missing class is reported with the driver name and the loader's class
                    // name; the original exception is not attached as the cause.
                    throw new RuntimeException(decodeString9(str9IdxA & str9IdxB, str9Key) + getDriverClassName() + decodeString10(str10Idx, str10KeyA ^ str10KeyB) + loader.getClass().getCanonicalName());
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(decodeString11(str11IdxA & str11IdxB, str11Key) + getDriverClassName() + decodeString12(str12Idx, str12Key), e);
                }

                // The endpoint's token and secret are added under decoded property names, and only
                // if those names are not already set.
                properties.putIfAbsent(decodeString13(str13Idx, driverPropertyKey), endpoint.getToken());
                properties.putIfAbsent(decodeString14(str14IdxA & str14IdxB, str14Key), endpoint.getSecret());

                putValidationTimeout(properties, validationTimeoutFlag != 0);

                // Runs after the properties are complete and before the URL is built; it fails
                // construction if Class.forName cannot find the driver name.
                checkDriver(endpoint);

                String jdbcUrl = getJdbcUrl(endpoint);
                delegate = new JdbcConnectionProvider2(dialect, driver, jdbcUrl, properties);
                break;
            }
            default:
                throw new UnsupportedOperationException(decodeString15(str15Idx, str15KeyA ^ str15KeyB) + poolType);
        }

        // Runs on both paths once the delegate exists. Any DriverManager entry whose class name
        // equals getDriverClassName() is removed, including one registered when the driver class
        // was loaded above.
        deregisterDrivers();
    }

    /**
     * Walks every driver DriverManager reports and removes those whose class name matches exactly;
     * nothing happens if none match.
     */
    protected void deregisterDrivers() {
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            if (driver.getClass().getName().equals(getDriverClassName())) {
                try {
                    // A failure here is swallowed so that the loop can still check the remaining
                    // drivers.
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        return delegate.getConnection();
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        delegate.releaseConnection(connection);
    }

    /**
     * Closing is entirely up to the delegate; this class holds no connections or state of its own
     * to release.
     */
    @Override
    public void close() throws SQLException {
        delegate.close();
    }

    @Override
    public ConnectionSettings getDatabase() {
        return delegate.getDatabase();
    }

    /**
     * Called only on the raw-driver path, once, after checkDriver has succeeded.
     */
    protected abstract String getJdbcUrl(ServerEndpoint endpoint);

    // Decrypts the string at the given index once and caches it.
    private static String a(int xorMask, long decodingId) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key comes from XORing the decodingId argument with two constants; xorMask
        // is used only as the index into both string arrays.
        long key = decodingId ^ 0x21L ^ 0x776a80552f217a7bL;

        // A slot is decrypted only when it is first requested, and later calls with the same index
        // return the cached String.
        if (strings[xorMask] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder4.decodeC("", (byte) 104, 67));
            }

            // Splits the long into eight big-endian bytes: keyBytes[0] is the top byte, and each
            // shift left by 8*i followed by >>> 56 picks the i-th byte from the top. For example,
            // 0x0102030405060708L gives the bytes 01 to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i = i + 1) {
                keyBytes[i] = (byte) (key << 8 * i >>> 56);
            }

            // The eight bytes become a DESKeySpec, and decryption uses an all-zero eight-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // The encoded entry is Base64-decoded, decrypted and read as UTF-8. A bad entry or a
            // wrong key throws one of the checked crypto exceptions in the signature.
            strings[xorMask] = new String(cipher.doFinal(Base64.getDecoder().decode(localizedStrings[xorMask])), StandardCharsets.UTF_8);
        }
        return strings[xorMask];
    }

    /**
     * Called once from the static initializer, after localizedStrings is allocated. It fills that
     * array by index so that a() can later decrypt each slot on demand.
     */
    private static void initDecryptionTable() {
        try {
            // The seed is stored in the static field before the key is derived from it.
            decryptionKey = 9103019323659575207L;
            long key = decryptionKey ^ 0x776a80552f217a7bL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i = i + 1) {
                keyBytes[i] = (byte) (key << 8 * i >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                new IvParameterSpec(new byte[8]));

            // With stage at 1, the loop body runs only for swap 0, so the case 0 assignments fill
            // slots 0 to 18.
            int stage = 1;
            for (int swap = 0; swap < stage; swap++) {
                switch (swap) {
                    case 0:
                        localizedStrings[0] = DigestStringHelper.decodeD("", (byte) 103, 68);
                        localizedStrings[1] = MethodDescriptorParser.decodeC("", (byte) 103, 67);
                        localizedStrings[2] = DigestStringHelper.decodeC("", (byte) 103, 67);
                        localizedStrings[3] = StringDecoder2.decodeC("", (byte) 103, 67);
                        localizedStrings[4] = StringDecoder22.decodeB("", (byte) 103, 66);
                        localizedStrings[5] = StringDecoder3.decodeF("", (byte) 103, 70);
                        localizedStrings[6] = StringDecoder19.decodeA("", (byte) 103, 65);
                        localizedStrings[7] = KeyStrings.decodeD("", (byte) 103, 68);
                        localizedStrings[8] = ErrorMessages.decodeC("", (byte) 103, 67);
                        localizedStrings[9] = KeyStrings.decodeA("", (byte) 103, 65);
                        localizedStrings[10] = ExceptionMessages.decodeE("", (byte) 103, 69);
                        localizedStrings[11] = StringDecoder1.decodeF("", (byte) 103, 70);
                        localizedStrings[12] = MethodDescriptorParser.decodeA("", (byte) 103, 65);
                        localizedStrings[13] = ByteStringHelper.decodeB("", (byte) 103, 66);
                        localizedStrings[14] = StringCrypt.decodeD("", (byte) 103, 68);
                        localizedStrings[15] = ErrorMessages.decodeA("", (byte) 103, 65);
                        localizedStrings[16] = ExceptionMessageDecoder1.decodeA("", (byte) 103, 65);
                        localizedStrings[17] = ExceptionMessageDecoder1.decodeF("", (byte) 103, 70);
                        localizedStrings[18] = MethodDescriptorParser.decodeE("", (byte) 103, 69);
                        break;

                    case 1:
                        localizedStrings[0] = StringDecoder2.decodeD("", (byte) 103, 68);
                        localizedStrings[1] = StringDecoder2.decodeF("", (byte) 103, 70);
                        localizedStrings[2] = DecryptionErrors.decodeD("", (byte) 103, 68);
                        localizedStrings[3] = KeyStrings.decodeC("", (byte) 103, 67);
                        localizedStrings[4] = StringDecoder3.decodeF("", (byte) 103, 70);
                        localizedStrings[5] = ChunkStringHelper.decodeE("", (byte) 103, 69);
                        localizedStrings[6] = StringDecoder16.decodeC("", (byte) 103, 67);
                        localizedStrings[7] = KeyStrings.decodeD("", (byte) 103, 68);
                        localizedStrings[8] = StringDecoder16.decodeF("", (byte) 103, 70);
                        localizedStrings[9] = MethodDescriptorParser.decodeC("", (byte) 103, 67);
                        localizedStrings[10] = StringCrypt.decodeD("", (byte) 103, 68);
                        localizedStrings[11] = StringDecoder11.decodeB("", (byte) 103, 66);
                        localizedStrings[12] = StringDecoder16.decodeE("", (byte) 103, 69);
                        localizedStrings[13] = StringDecoder3.decodeC("", (byte) 103, 67);
                        localizedStrings[14] = StringDecoder23.decodeA("", (byte) 103, 65);
                        localizedStrings[15] = StringDecoder2.decodeD("", (byte) 103, 68);
                        localizedStrings[16] = ChunkStringHelper.decodeC("", (byte) 103, 67);
                        localizedStrings[17] = KeyStrings.decodeD("", (byte) 103, 68);
                        localizedStrings[18] = StringDecryptorB.decodeA("", (byte) 103, 65);
                        break;

                    case 2:
                        localizedStrings[0] = ErrorMessages.decodeB("", (byte) 103, 66);
                        break;

                    case 4:
                        localizedStrings[0] = ExceptionMessageDecoder1.decodeC("", (byte) 103, 67);
                        break;

                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow passes any failure on unchanged, including checked crypto exceptions, which
            // then surfaces as a class-initialization failure.
            throw rethrow(t);
        }
    }

    // Bootstrap for the string call sites: binds them to the static decryption method.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        // Used as the bootstrap for each string call site: it finds a static method of this class,
        // adapts its handle to the requested call-site type and returns it in a MutableCallSite.
        try {
            Class<?> clazz = AbstractHikariPool.class;
            // The method type is parsed from a decoded descriptor with this class's loader, and
            // asType then converts it to the type the caller asked for.
            return new MutableCallSite(caller.findStatic(clazz, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ByteStringHelper.decodeD("", (byte) 7, 68),
                            clazz.getClassLoader())).asType(type));

        } catch (Exception e) {
            // A lookup or type failure is wrapped with the requested name and type in the message,
            // keeping the original exception as the cause.
            throw new RuntimeException(CipherErrorStrings.decodeF("", (byte) 7, 70) + name + StringDecoder23.decodeE("", (byte) 7, 69) + type.toString(), e);
        }
    }

    /**
     * Used both to load the driver on the raw-driver path and to pick which DriverManager entries
     * to remove.
     */
    protected abstract String getDriverClassName();

    protected void checkDriver(ServerEndpoint endpoint) {
        try {
            // Class.forName with one argument resolves through the loader of this class, which may
            // not be the loader used to instantiate the driver.
            Class.forName(getDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(decodeString17(str17Idx, str17KeyA ^ str17KeyB) + getDatabase().getName() + decodeString18(str18IdxA & str18IdxB, str18Key), e);
        }
    }

    /**
     * Adds the timeout in milliseconds as a string property, and only if the flag is true and the
     * property is not already present.
     */
    protected void putValidationTimeout(Properties properties, boolean validationTimeout) {
        if (validationTimeout) {
            properties.putIfAbsent(decodeString16(str16Idx, str16KeyA ^ str16KeyB), String.valueOf(TimeUnit.SECONDS.toMillis(validationTimeoutSeconds)));
        }
    }

    protected abstract void configure(HikariConfig config, ServerEndpoint endpoint);

    /**
     * Casting to the inferred type parameter lets a checked Throwable be thrown without a throws
     * clause; the declared RuntimeException return value is never produced.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolves the bootstrap method handle once and keeps it in cell 1, shared by every decode
     * cell.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        // On a cache miss the lookup runs, and either its handle or the converted error is stored.
        // If another thread stored first, keep returns that thread's entry.
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AbstractHikariPool.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError and stored, so
                // every later call rethrows the same error instead of retrying.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get throws the stored error if there is one; otherwise it returns the handle.
        return (MethodHandle) linked.get();
    }

    /**
     * The (Lookup, String, MethodType) to Object shape that the bootstrap lookup expects.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String shape each call site must have; Linkage.site checks it, and
     * invokeExact in decode needs it exactly.
     */
    private static MethodType decodeType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Resolves the call site kept in the given cell and invokes it.
    private static String decode(int cell, int index, long key) {
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            // invokeExact requires the call site's target to be exactly (int, long) to String,
            // which Linkage.site has already checked.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any Throwable from the target, including checked crypto exceptions, is rethrown
            // unchanged without being wrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static String decodeString0(int index, long key) {
        return decode(0, index, key);
    }

    /**
     * Skips cell 1 because bootstrapHandle uses it; helpers 1 to 18 map to cells 2 to 19.
     */
    private static String decodeString1(int index, long key) {
        return decode(2, index, key);
    }

    private static String decodeString2(int index, long key) {
        return decode(3, index, key);
    }

    private static String decodeString3(int index, long key) {
        return decode(4, index, key);
    }

    private static String decodeString4(int index, long key) {
        return decode(5, index, key);
    }

    private static String decodeString5(int index, long key) {
        return decode(6, index, key);
    }

    private static String decodeString6(int index, long key) {
        return decode(7, index, key);
    }

    private static String decodeString7(int index, long key) {
        return decode(8, index, key);
    }

    private static String decodeString8(int index, long key) {
        return decode(9, index, key);
    }

    private static String decodeString9(int index, long key) {
        return decode(10, index, key);
    }

    private static String decodeString10(int index, long key) {
        return decode(11, index, key);
    }

    private static String decodeString11(int index, long key) {
        return decode(12, index, key);
    }

    private static String decodeString12(int index, long key) {
        return decode(13, index, key);
    }

    private static String decodeString13(int index, long key) {
        return decode(14, index, key);
    }

    private static String decodeString14(int index, long key) {
        return decode(15, index, key);
    }

    private static String decodeString15(int index, long key) {
        return decode(16, index, key);
    }

    private static String decodeString16(int index, long key) {
        return decode(17, index, key);
    }

    private static String decodeString17(int index, long key) {
        return decode(18, index, key);
    }

    private static String decodeString18(int index, long key) {
        return decode(19, index, key);
    }

    /**
     * A write-once cache entry holding either a linked value or the LinkageError met while linking
     * it, so a result or a failure is computed at most once per cell.
     */
    private static final class Linkage {
        /**
         * Twenty cells, used as cell 0 and cells 2 to 19 for the string helpers and cell 1 for the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first entry stored in a cell, and reading the cell back
            // means racing threads all get the winning entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * If an error was stored, it is thrown on every call, so a cell that failed to link never
         * yields a value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with the lookup, name and type, then requires a CallSite whose
         * target type equals the requested type in arguments[2].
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

        /**
         * Requires a bootstrap with at least two parameters, the first a Lookup. Its result is
         * then passed through an identity handle for the class in arguments[2], which fails if the
         * result does not fit that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * Maps a reflective failure to the LinkageError a JVM link failure would raise. A
         * LinkageError cause is returned as it is, and otherwise the checks below keep the last
         * matching subtype.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback when the exception is none of the three
            // specific kinds.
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
            // Uses the underlying cause when there is one, and otherwise the reflective exception
            // itself, as the cause of the new error.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws its argument unchecked by the same generic cast as rethrow, so decode need not
         * declare Throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}

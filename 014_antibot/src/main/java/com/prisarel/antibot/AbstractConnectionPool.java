/*
 * Builds a SQL database backend in one of two modes and forwards every SqlDatabase call to it. The
 * constructor checks a requirement through the plugin's server and seeds default connection
 * properties. It then either configures a HikariConfig and wraps a ConnectionPool, or creates a
 * JDBC driver instance and wraps it, with a URL and the properties, in a DriverConnectionSource;
 * subclasses supply the pool hook, the URL and the driver class name. Message texts and property
 * names come from a static table of 19 Base64 ciphertexts, each read through a lazily linked
 * method-handle call site and decrypted at most once per slot. The static block must finish before
 * any constructor runs, because the constructor reads the static settings and that table.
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
 * Every SqlDatabase method delegates to the single backend chosen in the constructor; subclasses
 * shape how that backend is built only through the three abstract hooks.
 */
public abstract class AbstractConnectionPool implements SqlDatabase {

    /**
     * Backend chosen by the connection mode; each constructor path that does not throw assigns it
     * exactly once, so a constructed object always has one.
     */
    private final SqlDatabase database;

    protected AbstractConnectionPool(ConfigConstants type, PluginDelegate<?> plugin, ServerEndpoint info, @Nullable Consumer<HikariConfig> customizer, ConnectionMode connectionMode) {
        TextRegistry registry = plugin.getServer();
        // requirementCount is Integer.reverse(Integer.MIN_VALUE): the single set bit 31 moves to
        // bit 0, so the array has one slot, and requirementIndex works out to 0, the slot that
        // receives this type's requirement.
        Requirement[] requirements = new Requirement[requirementCount];
        requirements[requirementIndex] = type.getRequirement();
        // Fails before any property or pool work when the server rejects the requirement; the
        // message puts the type's name between two decrypted fragments.
        if (!registry.validate(requirements)) {
            throw new RuntimeException(linkedString3(missingPrefixIndex, missingPrefixKey) + type.getName() + linkedString4(missingSuffixIndex, missingSuffixKey ^ missingSuffixMask));
        }

        Properties properties = info.getProperties();
        // putIfAbsent keeps any value the endpoint already holds for these two keys, so endpoint
        // settings win over these defaults.
        properties.putIfAbsent(linkedString5(firstPropertyNameIndex, firstPropertyNameKey), linkedString6(firstPropertyValueIndex, firstPropertyValueKey ^ firstPropertyValueMask));
        properties.putIfAbsent(linkedString7(secondPropertyNameIndex, secondPropertyNameKey ^ secondPropertyNameMask), linkedString8(secondPropertyValueIndex & secondPropertyValueMask, secondPropertyValueKey));

        // Each handled case assigns the final database field, and any other mode throws, so
        // construction never ends without a backend.
        switch (connectionMode) {
            case HIKARI_POOL: {
                HikariConfig config = new HikariConfig();
                String poolName = plugin.getName2().toLowerCase(Locale.ENGLISH) + linkedString9(poolSuffixIndex, poolSuffixKey ^ poolSuffixMask);
                config.setPoolName(poolName);

                // The subclass hook runs first, so the four fixed settings below override anything
                // it sets for pool size, idle count, lifetime and connection timeout; the
                // customizer runs last and can override all of them.
                configurePool(config, info);
                // With maximumPoolSize and minimumIdle both computed as 10 in the static block,
                // the pool keeps a fixed ten connections.
                config.setMaximumPoolSize(maximumPoolSize);
                config.setMinimumIdle(minimumIdle);
                // maxLifetimeMinutes is Long.reverse of a value with bits 59 to 62 set, which land
                // on bits 1 to 4, giving 30 minutes or 1800000 ms; connectionTimeoutSeconds
                // reverses bits 63 and 61 onto bits 0 and 2, giving 5 seconds or 5000 ms.
                config.setMaxLifetime(TimeUnit.MINUTES.toMillis(maxLifetimeMinutes));
                config.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeoutSeconds));
                // poolTimeoutFlag is 1, so in this mode the timeout property is added, and it is
                // added before setDataSourceProperties hands the properties to the config.
                applyIdleTimeout(properties, poolTimeoutFlag != 0);
                config.setDataSourceProperties(properties);
                // A null customizer is allowed and skipped; when one is given it sees the fully
                // configured object, and its changes are the last ones applied.
                if (customizer != null) customizer.accept(config);

                ConnectionPool source = new ConnectionPool(config);
                this.database = new ConnectionHolder(type, source);
                break;
            }
            case DRIVER_MANAGER: {
                // The driver class is resolved through the loader that loaded this class, not
                // through DriverManager, and the instance is built directly.
                ClassLoader classLoader = getClass().getClassLoader();
                Driver driver;
                try {
                    // Class.newInstance needs an accessible no-argument constructor; the two
                    // reflective failures caught below become RuntimeExceptions, and a missing
                    // class gets its own message.
                    driver = (Driver) classLoader.loadClass(getDriverClassName()).newInstance();
                } catch (ClassNotFoundException e) {
                    // The message names the class that was not found and the canonical name of the
                    // loader that was searched, so a wrong class name can be told apart from a
                    // loader that lacks the class.
                    throw new RuntimeException(linkedString10(driverNotFoundIndex, driverNotFoundKey ^ driverNotFoundMask) + getDriverClassName() + linkedString11(classLoaderSuffixIndex, classLoaderSuffixKey ^ classLoaderSuffixMask) + classLoader.getClass().getCanonicalName());
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(linkedString12(driverInstanceIndex & driverInstanceMask, driverInstanceKey) + getDriverClassName() + linkedString13(driverInstanceSuffixIndex & driverInstanceSuffixMask, driverInstanceSuffixKey), e);
                }

                // Credential and path only fill gaps; Properties is a Hashtable, so a null
                // credential or path makes putIfAbsent throw NullPointerException.
                properties.putIfAbsent(linkedString14(credentialPropertyIndex & credentialPropertyMask, credentialPropertyKey), info.getCredential());
                properties.putIfAbsent(linkedString15(pathPropertyIndex & pathPropertyMask, pathPropertyKey), info.getPath());
                // driverTimeoutFlag is 0, so this call passes false and adds nothing in this mode.
                applyIdleTimeout(properties, driverTimeoutFlag != 0);
                // Runs after the driver was already instantiated from the same name, and also
                // resolves it with Class.forName.
                checkDriverAvailable(info);

                // The subclass builds the URL from the endpoint once all properties are in place,
                // and the driver, URL and properties go to the source together.
                String jdbcUrl = buildJdbcUrl(info);
                this.database = new DriverConnectionSource(type, driver, jdbcUrl, properties);
                break;
            }
            default:
                // Reached for any mode other than the two handled; the message appends the mode's
                // string form.
                throw new UnsupportedOperationException(linkedString16(unsupportedModeIndex, unsupportedModeKey ^ unsupportedModeMask) + connectionMode);
        }


        // Runs only once a backend exists: DriverManager entries with this pool's driver class
        // name are removed, while the driver-manager backend keeps the Driver instance it was
        // handed directly.
        deregisterDrivers();
    }

    @Override
    public ConfigConstants getDataSource() {
        return this.database.getDataSource();
    }

    @Override
    public Connection getConnection() throws SQLException {
        // The matching releaseConnection forwards to the same backend, so a connection taken here
        // goes back to the pool or source that produced it.
        return this.database.getConnection();
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        this.database.releaseConnection(connection);
    }

    /**
     * Shutdown is whatever the chosen backend does; this class holds no other resource of its own
     * to release.
     */
    @Override
    public void close() throws SQLException {
        this.database.close();
    }

    /**
     * Class.forName also runs the driver class's static initializer; a missing class becomes a
     * RuntimeException that carries the original exception as its cause.
     */
    protected void checkDriverAvailable(ServerEndpoint info) {
        try {
            Class.forName(getDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(linkedString17(driverMissingIndex, driverMissingKey ^ driverMissingMask) + this.getDataSource().getName() + linkedString18(driverMissingSuffixIndex, driverMissingSuffixKey), e);
        }
    }

    /**
     * Called only in the pooled mode, after the pool name is set and before the fixed sizes and
     * timeouts, so its values for those four settings are overwritten.
     */
    protected abstract void configurePool(HikariConfig config, ServerEndpoint info);

    /**
     * Called only in the driver-manager mode, after the properties are complete, to produce the
     * URL handed to the driver source.
     */
    protected abstract String buildJdbcUrl(ServerEndpoint info);

    /**
     * Read when loading the driver, in the Class.forName check and in deregisterDrivers, which
     * compares it with the binary class name of each registered driver, so the two must match
     * exactly.
     */
    protected abstract String getDriverClassName();

    /**
     * The added value is timeoutSeconds in milliseconds: that field reverses bits 59 to 62 onto
     * bits 1 to 4, giving 30, so the stored string is "30000"; an existing entry wins, and false
     * adds nothing.
     */
    protected void applyIdleTimeout(Properties properties, boolean usePoolSettings) {
        if (usePoolSettings) {
            properties.putIfAbsent(linkedString2(timeoutPropertyIndex, timeoutPropertyKey), String.valueOf(TimeUnit.SECONDS.toMillis(timeoutSeconds)));
        }
    }

    /**
     * DriverManager.getDrivers lists only drivers visible to the caller's class loader; a
     * SQLException from one removal is ignored so the remaining drivers are still checked.
     */
    protected void deregisterDrivers() {
        Enumeration<Driver> driverEnumeration = DriverManager.getDrivers();
        while (driverEnumeration.hasMoreElements()) {
            Driver driver = driverEnumeration.nextElement();
            if (driver.getClass().getName().equals(getDriverClassName())) {
                try {
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * The static fields below are set only in the static block: Index fields pick a slot of the
     * string table, Key fields, some XORed with a Mask, travel with the index to the string
     * lookup, and every int Mask ANDed with an index is -1, which leaves the index unchanged.
     */
    private static int requirementIndex;

    private static int missingPrefixIndex;

    private static long missingPrefixKey;

    private static int missingSuffixIndex;

    private static long missingSuffixKey;

    private static long missingSuffixMask;

    private static int firstPropertyNameIndex;

    private static long firstPropertyNameKey;

    private static int firstPropertyValueIndex;

    private static long firstPropertyValueKey;

    private static long firstPropertyValueMask;

    private static int secondPropertyNameIndex;

    private static long secondPropertyNameKey;

    private static long secondPropertyNameMask;

    private static int secondPropertyValueIndex;

    private static int secondPropertyValueMask;

    private static long secondPropertyValueKey;

    private static int poolSuffixIndex;

    private static long poolSuffixKey;

    private static long poolSuffixMask;

    /**
     * Fixed pooled-mode settings; their worked values are traced in the static block and at their
     * use in the constructor.
     */
    private static int maximumPoolSize;

    private static int minimumIdle;

    private static long maxLifetimeMinutes;

    private static long connectionTimeoutSeconds;

    /**
     * Nonzero means applyIdleTimeout adds its property; poolTimeoutFlag computes to 1 and
     * driverTimeoutFlag to 0.
     */
    private static int poolTimeoutFlag;

    private static int driverNotFoundIndex;

    private static long driverNotFoundKey;

    private static long driverNotFoundMask;

    private static int classLoaderSuffixIndex;

    private static long classLoaderSuffixKey;

    private static long classLoaderSuffixMask;

    private static int driverInstanceIndex;

    private static int driverInstanceMask;

    private static long driverInstanceKey;

    private static int driverInstanceSuffixIndex;

    private static int driverInstanceSuffixMask;

    private static long driverInstanceSuffixKey;

    private static int credentialPropertyIndex;

    private static int credentialPropertyMask;

    private static long credentialPropertyKey;

    private static int pathPropertyIndex;

    private static int pathPropertyMask;

    private static long pathPropertyKey;

    private static int driverTimeoutFlag;

    private static int unsupportedModeIndex;

    private static long unsupportedModeKey;

    private static long unsupportedModeMask;

    private static int driverMissingIndex;

    private static long driverMissingKey;

    private static long driverMissingMask;

    private static int driverMissingSuffixIndex;

    private static long driverMissingSuffixKey;

    private static int timeoutPropertyIndex;

    private static long timeoutPropertyKey;

    private static long timeoutSeconds;

    /**
     * cacheSize and fileCount are both Integer.reverse(-939524096): bits 31, 30 and 27 move to 0,
     * 1 and 4, so each table has 19 slots, the same slots 0 to 18 that decryptStrings fills.
     */
    private static int cacheSize;

    private static int fileCount;

    private static int requiredClassIndex;

    private static long requiredClassKey;

    private static int requiredClassErrorIndex;

    private static long requiredClassErrorKey;

    /**
     * Plain texts produced by a(), null until first requested; slot i holds the decryption of
     * fileHelper[i].
     */
    private static String[] decryptedCache;

    /**
     * Base64 ciphertexts, filled by decryptStrings during class initialization and read by a() by
     * index.
     */
    private static String[] fileHelper;

    /**
     * Set inside decryptStrings and XORed with the same constant a() uses, to form eight key
     * bytes.
     */
    private static long desKeySeed;

    /**
     * Initialized in its declaration, which runs before the static block in source order; its
     * value is 1 and the constructor uses it as the requirement array length.
     */
    private static int requirementCount = Integer.reverse(Integer.MIN_VALUE);

    // Fills the table of encrypted strings.
    private static void decryptStrings() {
        // Any failure in this method, checked or not, is thrown unchanged by rethrow and so fails
        // class initialization.
        try {
            desKeySeed = -5813871647348348200L;
            long seed = desKeySeed ^ 0x6227addc3c3376f0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are the seed in big-endian order: byte i is (seed << 8i) >>> 56, so a seed
            // of 0x0102030405060708 gives the bytes 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // Initializing a cipher here makes an unavailable algorithm or unusable key fail
            // during class initialization rather than at the first lookup.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passes at 1 the loop body runs once, for pass 0, and case 0 stores one
            // ciphertext in each of slots 0 to 18.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each codec call yields the ciphertext for one slot; the slot number here
                        // is the index later passed with a key to read the plain text.
                        fileHelper[0] = StringCodec.unscramble("", (byte) 0, 68);
                        fileHelper[1] = TextCodec.decode("", (byte) 0, 65);
                        fileHelper[2] = MessageCodec.unmask("", (byte) 0, 66);
                        fileHelper[3] = LabelCodec.decode("", (byte) 0, 65);
                        fileHelper[4] = NameCodec.unshift("", (byte) 0, 67);
                        fileHelper[5] = NameCodec.decode("", (byte) 0, 65);
                        fileHelper[6] = KeyCodec.unmask("", (byte) 0, 66);
                        fileHelper[7] = ValueCodec.unfold("", (byte) 0, 70);
                        fileHelper[8] = TextCodec.unwrap("", (byte) 0, 69);
                        fileHelper[9] = PhraseCodec.decode("", (byte) 0, 65);
                        fileHelper[10] = TokenCodec.unmask("", (byte) 0, 66);
                        fileHelper[11] = ValueCodec.unwrap("", (byte) 0, 69);
                        fileHelper[12] = StringCodec.unmask("", (byte) 0, 66);
                        fileHelper[13] = SymbolCodec.unwrap("", (byte) 0, 69);
                        fileHelper[14] = WordCodec.unfold("", (byte) 0, 70);
                        fileHelper[15] = NameCodec.unscramble("", (byte) 0, 68);
                        fileHelper[16] = ValueCodec.decode("", (byte) 0, 65);
                        fileHelper[17] = LiteralCodec.unfold("", (byte) 0, 70);
                        fileHelper[18] = MessageCodec.unscramble("", (byte) 0, 68);
                        break;
                    case 1:
                        fileHelper[0] = ConstantCodec.unwrap("", (byte) 0, 69);
                        fileHelper[1] = PhraseCodec.unwrap("", (byte) 0, 69);
                        fileHelper[2] = Descriptor.unwrap("", (byte) 0, 69);
                        fileHelper[3] = KeyCodec.unmask("", (byte) 0, 66);
                        fileHelper[4] = ValueCodec.unmask("", (byte) 0, 66);
                        fileHelper[5] = ValueCodec.decode("", (byte) 0, 65);
                        fileHelper[6] = EntryCodec.decode("", (byte) 0, 65);
                        fileHelper[7] = ValueCodec.unscramble("", (byte) 0, 68);
                        fileHelper[8] = SymbolCodec.unscramble("", (byte) 0, 68);
                        fileHelper[9] = PathCodec.unwrap("", (byte) 0, 69);
                        fileHelper[10] = WordCodec.decode("", (byte) 0, 65);
                        fileHelper[11] = Descriptor.unfold("", (byte) 0, 70);
                        fileHelper[12] = FieldCodec.unscramble("", (byte) 0, 68);
                        fileHelper[13] = TokenCodec.unshift("", (byte) 0, 67);
                        fileHelper[14] = KeyCodec.unfold("", (byte) 0, 70);
                        fileHelper[15] = PathCodec.unscramble("", (byte) 0, 68);
                        fileHelper[16] = StringCodec.unscramble("", (byte) 0, 68);
                        fileHelper[17] = WordCodec.decode("", (byte) 0, 65);
                        fileHelper[18] = FieldCodec.unmask("", (byte) 0, 66);
                        break;
                    case 2:
                        fileHelper[0] = ResourceCodec.unshift("", (byte) 0, 67);
                        break;
                    case 4:
                        fileHelper[0] = BundleCodec.unshift("", (byte) 0, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow throws its argument itself, so the throw keyword here only satisfies the
            // compiler's flow analysis.
            throw rethrow(throwable);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each slot's key mixes the caller's key with 0x54 and the shared constant, so slots can
        // use different keys; the bytes are laid out big-endian as in decryptStrings.
        long seed = key ^ 0x54L ^ 0x6227addc3c3376f0L;
        // Only the first request for a slot decrypts; later calls return the cached String, and
        // threads racing on an empty slot decrypt the same input and store equal texts.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is replaced by a RuntimeException
                // carrying a fixed message.
                throw new RuntimeException(StringCodec.unwrap("", (byte) 113, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The ciphertext is Base64-decoded, decrypted in one doFinal and read as UTF-8; a null
            // table entry would make the decoder throw NullPointerException.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(fileHelper[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    static {
        // These expressions are bit rotations or reversals; Java masks int shift distances to 5
        // bits, so x >>> 78 | x << -78 rotates right by 14, and with x = 0 the result here is 0.
        requirementIndex = (0 >>> 78 | 0 << ~78 + 1) & ~0;
        missingPrefixIndex = 0 >>> 55 | 0 << -55;
        missingPrefixKey = Long.reverse(3554580751613627125L);
        missingSuffixIndex = (134217728 >>> 219 | 134217728 << -219) & ~0;
        missingSuffixKey = Long.reverse(1969313682779212533L);
        missingSuffixMask = Long.reverse(3026418949592973312L);
        firstPropertyNameIndex = Integer.reverse(1073741824);
        firstPropertyNameKey = Long.reverse(3554580751613627125L);
        firstPropertyValueIndex = Integer.reverse(-1073741824);
        firstPropertyValueKey = Long.reverse(1969313682779212533L);
        firstPropertyValueMask = Long.reverse(3026418949592973312L);
        secondPropertyNameIndex = Integer.reverse(536870912);
        secondPropertyNameKey = Long.reverse(1969313682779212533L);
        secondPropertyNameMask = Long.reverse(3026418949592973312L);
        secondPropertyValueIndex = Integer.reverse(-1610612736);
        secondPropertyValueMask = (-1 >>> 68 | -1 << -68) & ~0;
        secondPropertyValueKey = Long.reverse(3554580751613627125L);
        poolSuffixIndex = Integer.reverse(1610612736);
        poolSuffixKey = Long.reverse(1969313682779212533L);
        poolSuffixMask = Long.reverse(3026418949592973312L);
        // 40 >>> 34 shifts by 2, giving 10, and 40 << -34 shifts by 30, pushing every set bit out,
        // so maximumPoolSize is 10; likewise minimumIdle rotates 10485760 right by 20, also giving
        // 10.
        maximumPoolSize = 40 >>> 34 | 40 << -34;
        minimumIdle = 10485760 >>> 244 | 10485760 << -244;
        maxLifetimeMinutes = Long.reverse(8646911284551352320L);
        connectionTimeoutSeconds = Long.reverse(-6917529027641081856L);
        // 1073741824 is 2 to the 30th; rotating right by 30 (158 masked to 5 bits) gives 1.
        poolTimeoutFlag = (1073741824 >>> 158 | 1073741824 << -158) & ~0;
        driverNotFoundIndex = Integer.reverse(-536870912);
        driverNotFoundKey = Long.reverse(1969313682779212533L);
        driverNotFoundMask = Long.reverse(3026418949592973312L);
        classLoaderSuffixIndex = 33554432 >>> 22 | 33554432 << -22;
        classLoaderSuffixKey = Long.reverse(1969313682779212533L);
        classLoaderSuffixMask = Long.reverse(3026418949592973312L);
        driverInstanceIndex = Integer.reverse(-1879048192);
        driverInstanceMask = Integer.reverse(-1);
        driverInstanceKey = Long.reverse(3554580751613627125L);
        driverInstanceSuffixIndex = Integer.reverse(1342177280);
        driverInstanceSuffixMask = Integer.reverse(-1);
        driverInstanceSuffixKey = Long.reverse(3554580751613627125L);
        credentialPropertyIndex = Integer.reverse(-805306368);
        credentialPropertyMask = Integer.reverse(-1);
        credentialPropertyKey = Long.reverse(3554580751613627125L);
        pathPropertyIndex = Integer.reverse(805306368);
        pathPropertyMask = (-1 >>> 228 | -1 << -228) & ~0;
        pathPropertyKey = Long.reverse(3554580751613627125L);
        driverTimeoutFlag = 0 >>> 237 | 0 << -237;
        unsupportedModeIndex = (425984 >>> 47 | 425984 << ~47 + 1) & ~0;
        unsupportedModeKey = Long.reverse(1969313682779212533L);
        unsupportedModeMask = Long.reverse(3026418949592973312L);
        driverMissingIndex = Integer.reverse(1879048192);
        driverMissingKey = Long.reverse(1969313682779212533L);
        driverMissingMask = Long.reverse(3026418949592973312L);
        driverMissingSuffixIndex = (-1073741821 >>> 222 | -1073741821 << -222) & ~0;
        driverMissingSuffixKey = Long.reverse(3554580751613627125L);
        timeoutPropertyIndex = 16384 >>> 10 | 16384 << ~10 + 1;
        timeoutPropertyKey = Long.reverse(3554580751613627125L);
        timeoutSeconds = Long.reverse(8646911284551352320L);
        cacheSize = Integer.reverse(-939524096);
        fileCount = Integer.reverse(-939524096);
        requiredClassIndex = (4352 >>> 104 | 4352 << -104) & ~0;
        requiredClassKey = Long.reverse(3554580751613627125L);
        requiredClassErrorIndex = Integer.reverse(1207959552);
        requiredClassErrorKey = Long.reverse(3554580751613627125L);
        // Both tables are allocated after their sizes are set and before decryptStrings writes
        // fileHelper or any lookup reads decryptedCache.
        decryptedCache = new String[cacheSize];
        fileHelper = new String[fileCount];
        decryptStrings();
        // If the required class cannot be found, class initialization fails with this
        // RuntimeException, which reaches the first user as ExceptionInInitializerError; later
        // uses of the class then fail with NoClassDefFoundError.
        try {
            Class.forName(linkedString0(requiredClassIndex, requiredClassKey));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(linkedString1(requiredClassErrorIndex, requiredClassErrorKey), e);
        }
    }

    /**
     * T is erased, so the cast is unchecked and any Throwable, including a checked exception,
     * leaves without being declared; the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Bootstrap for the string call sites: it looks up a static method of this class whose name is
     * built from a byte array and whose descriptor comes from Descriptor.decode, adapts it to the
     * site's type with asType and wraps it in a MutableCallSite; any failure becomes a
     * RuntimeException naming the site and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            MethodHandle handle = caller.findStatic(AbstractConnectionPool.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Descriptor.decode("", (byte) 37, 65), AbstractConnectionPool.class.getClassLoader()));
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(Descriptor.unwrap("", (byte) 37, 69) + name + StringDecoder.decode("", (byte) 37, 68) + type.toString(), e);
        }
    }

    /**
     * Memo for linked call sites and the bootstrap handle: each of the 20 cells holds either a
     * value or the LinkageError raised while producing it, so a failed link is reported the same
     * way on every later call.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache store(int index, Object value, LinkageError error) {
            // compareAndSet fills only an empty cell, and the re-read returns whichever entry won,
            // so concurrent first calls all end up with the same value or error.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A stored error is rethrown as is on every call instead of retrying the link.
                throw error;
            }
            return value;
        }

        /**
         * Invokes a bootstrap handle with (lookup, name, type) and requires a CallSite whose
         * target type equals args[2] exactly; Errors pass through unchanged and any other
         * throwable is wrapped in BootstrapMethodError.
         */
        static Object link(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * For bootstraps that yield a constant: the handle must take at least two parameters with
         * Lookup first, and the value goes through an identity handle for the class in args[2],
         * which casts it and unboxes it for a primitive class.
         */
        static Object linkConstant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = handle.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned directly;
         * otherwise IllegalAccess, NoSuchMethod and NoSuchField map to their Error forms and
         * anything else to IncompatibleClassChangeError, with the underlying exception set as
         * cause.
         */
        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked throw as the outer rethrow, used after invokeExact so exceptions from the
         * target propagate without wrapping.
         */
        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    // Each linkedString method lazily links its own call site slot and invokes the string decryptor.
    private static String linkedString0(int index, long key) {
        // Cell 0 serves this method, cell 1 holds the shared bootstrap handle and cells 2 to 19
        // serve linkedString1 to linkedString18, so each string site links at most once.
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                // Linking passes this class's Lookup, a name and the (int, long) to String type;
                // link checks the site's target has exactly that type, so invokeExact below can
                // match it.
                cached = CallSiteCache
                        .store(
                                0,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                // Only LinkageErrors are cached; link turns other failures into
                // BootstrapMethodError, which is one, while any other Error propagates uncached.
                cached = CallSiteCache.store(0, null, error);
            }
        }

        try {
            // invokeExact needs the call shape (int, long) to String exactly, which the two
            // primitive arguments and the String cast provide; exceptions from the target go out
            // unchanged.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Resolves and caches in cell 1 the bootstrap handle of type (Lookup, String, MethodType) to
     * Object shared by all string sites; a ReflectiveOperationException is turned into the
     * matching LinkageError and cached too.
     */
    private static MethodHandle lookupFactory() {
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                1,
                                MethodHandles.lookup().findStatic(AbstractConnectionPool.class, "", bootstrapType()),
                                null);
            } catch (ReflectiveOperationException exception) {
                cached = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(exception));
            } catch (LinkageError error) {
                cached = CallSiteCache.store(1, null, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    /**
     * findStatic matches the bootstrap method only if its signature equals this type exactly.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Type of each string call site: an int index and a long key in, a String out.
     */
    private static MethodType stringSiteType() {
        Class<?>[] params = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same steps as linkedString0 on cell 2; it supplies the error message used when the required
     * class is missing.
     */
    private static String linkedString1(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                2,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 3; supplies the idle-timeout property name used by applyIdleTimeout.
     */
    private static String linkedString2(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                3,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 4; supplies the text placed before the type name when the requirement check fails.
     */
    private static String linkedString3(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(4);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                4,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 5; supplies the text placed after the type name in that same failure message.
     */
    private static String linkedString4(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(5);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                5,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 6; supplies the name of the first default connection property.
     */
    private static String linkedString5(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(6);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                6,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 7; supplies the value of the first default connection property.
     */
    private static String linkedString6(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(7);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                7,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 8; supplies the name of the second default connection property.
     */
    private static String linkedString7(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(8);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                8,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 9; supplies the value of the second default connection property.
     */
    private static String linkedString8(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(9);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                9,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 10; supplies the suffix appended to the lower-cased plugin name to form the pool name.
     */
    private static String linkedString9(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(10);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                10,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 11; supplies the text placed before the class name when the driver class is not found.
     */
    private static String linkedString10(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(11);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                11,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 12; supplies the text placed before the class loader's name in that not-found message.
     */
    private static String linkedString11(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(12);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                12,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 13; supplies the text placed before the class name when the driver cannot be
     * instantiated.
     */
    private static String linkedString12(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(13);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                13,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(13, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 14; supplies the text placed after the class name in that instantiation message.
     */
    private static String linkedString13(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(14);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                14,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 15; supplies the property name under which the endpoint's credential is stored.
     */
    private static String linkedString14(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(15);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                15,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(15, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 16; supplies the property name under which the endpoint's path is stored.
     */
    private static String linkedString15(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(16);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                16,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 17; supplies the text placed before the mode in the unsupported-mode message.
     */
    private static String linkedString16(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(17);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                17,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(17, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 18; supplies the text placed before the data source name when Class.forName fails.
     */
    private static String linkedString17(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(18);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                18,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(18, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }

    /**
     * Cell 19, the last of the 20 cells; supplies the text placed after the data source name in
     * that message.
     */
    private static String linkedString18(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(19);
        if (cached == null) {
            try {
                cached = CallSiteCache
                        .store(
                                19,
                                CallSiteCache.link(lookupFactory(), MethodHandles.lookup(), "", stringSiteType()),
                                null);
            } catch (LinkageError error) {
                cached = CallSiteCache.store(19, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteCache.rethrowUnchecked(throwable);
        }
    }
}

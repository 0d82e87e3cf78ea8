/*
 * Sets up a pooled or plain JDBC connection source for a database backend and forwards commit,
 * getDataSource, getConnection and releaseConnection to it. Static initialisation fills a numeric
 * configuration table, prepares an encrypted string table and then checks that a required class
 * can be loaded. The constructor then checks backend support, adds default connection properties
 * and builds either a HikariConfig-backed ConnectionHolder or a JdbcConnectionSource around a
 * driver instance. All message and property-key text comes from private accessors. Each accessor
 * links an invokedynamic-style call site once through a shared bootstrap handle, caches it in a
 * SiteLink cell and then calls the static method a with an index and a seed.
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
 * Subclasses supply the driver class name, the JDBC URL and any pool tuning. This base class
 * decides which of the two connection sources backs the instance, and that source then stays fixed
 * for the object's life.
 */
public abstract class AbstractDatabase implements SqlDatabase {

    /**
     * Assigned exactly once in the constructor, either a ConnectionHolder or a
     * JdbcConnectionSource, and every overridden data-access method below forwards to it.
     */
    private final SqlDatabase delegate;

    /**
     * Length of the DatabaseType array the constructor passes to the server's supports check;
     * requiredTypeIndex must stay below it or the store throws ArrayIndexOutOfBoundsException.
     */
    private static int requiredTypeCount = Integer.reverse(Integer.MIN_VALUE);
    private static int requiredTypeIndex;
    private static int checkPrefixIndex;
    /**
     * Fields ending in Key or Seed are paired with a Mask field and combined with XOR before being
     * passed to a string accessor, so changing either one alone changes which text comes back.
     */
    private static long checkPrefixKey;
    private static long checkPrefixMask;
    private static int checkSuffixIndex;
    private static long checkSuffixKey;
    private static long checkSuffixMask;
    private static int firstKeyIndex;
    private static long firstKeySeed;
    private static long firstKeyMask;
    private static int firstValueIndex;
    private static long firstValueKey;
    private static int secondKeyIndex;
    private static long secondKeySeed;
    private static long secondKeyMask;
    private static int secondValueIndex;
    private static long secondValueKey;
    private static int poolSuffixIndex;
    private static long poolSuffixKey;
    private static long poolSuffixMask;
    /**
     * These four numbers are written into every Hikari configuration after applyPoolSettings runs,
     * so subclasses cannot override them through that hook, only through the optional hikariHook.
     */
    private static int maxPoolSize;
    private static int minIdle;
    /**
     * Held in minutes and seconds respectively and converted to milliseconds at the point of use,
     * because the HikariConfig setters take milliseconds.
     */
    private static long maxLifetimeMinutes;
    private static long connectionTimeoutSeconds;
    /**
     * Treated as a flag: applyLoginTimeout adds the timeout property on the Hikari path only when
     * this is non-zero; jdbcLoginTimeout plays the same role on the plain JDBC path.
     */
    private static int hikariLoginTimeout;
    private static int notFoundPrefixIndex;
    private static long notFoundPrefixKey;
    private static int notFoundMiddleIndex;
    private static long notFoundMiddleKey;
    private static long notFoundMiddleMask;
    private static int createFailedPrefixIndex;
    private static long createFailedPrefixKey;
    private static int createFailedSuffixIndex;
    private static int createFailedSuffixIndexMask;
    private static long createFailedSuffixKey;
    private static int tokenKeyIndex;
    private static int tokenKeyIndexMask;
    private static long tokenKeySeed;
    private static int secretKeyIndex;
    private static long secretKeySeed;
    private static int jdbcLoginTimeout;
    private static int unsupportedIndex;
    private static int unsupportedIndexMask;
    private static long unsupportedKey;
    private static int missingPrefixIndex;
    private static long missingPrefixKey;
    private static long missingPrefixMask;
    private static int missingSuffixIndex;
    private static long missingSuffixKey;
    private static long missingSuffixMask;
    private static int loginTimeoutKeyIndex;
    private static long loginTimeoutKeySeed;
    private static long loginTimeoutSeconds;
    /**
     * Sizes of decryptedStrings and encryptedStrings; every index handed to the method a must be
     * below both, or the array access throws.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static int requiredClassIndex;
    private static int requiredClassIndexMask;
    private static long requiredClassKey;
    private static int requiredClassMessageIndex;
    private static int requiredClassMessageIndexMask;
    private static long requiredClassMessageKey;
    /**
     * Set inside decryptStrings before that method derives its key from it, so its value only
     * exists after static initialisation has reached that call.
     */
    private static long keySeed;
    /**
     * Per-index cache for the method a: a null slot means the entry has not been decoded yet, and
     * a filled slot is returned without touching the cipher again.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 text of each encrypted entry, written by decryptStrings during class initialisation
     * and read by the method a.
     */
    private static String[] encryptedStrings;

    static {
        // Each index and key below is computed at class-load time by a bit rotation written as a
        // pair of shifts or by Integer.reverse / Long.reverse. Rotating zero gives zero, so this
        // first index is 0.
        requiredTypeIndex = (0 >>> 97 | 0 << -97) & ~0;
        checkPrefixIndex = 0 >>> 242 | 0 << -242;
        checkPrefixKey = Long.reverse(5440362054880980394L);
        checkPrefixMask = Long.reverse(2594073385365405696L);
        checkSuffixIndex = (134217728 >>> 123 | 134217728 << -123) & ~0;
        checkSuffixKey = Long.reverse(5440362054880980394L);
        checkSuffixMask = Long.reverse(2594073385365405696L);
        firstKeyIndex = (512 >>> 40 | 512 << -40) & ~0;
        firstKeySeed = Long.reverse(5440362054880980394L);
        firstKeyMask = Long.reverse(2594073385365405696L);
        firstValueIndex = Integer.reverse(-1073741824);
        firstValueKey = Long.reverse(8034435440246386090L);
        secondKeyIndex = Integer.reverse(536870912);
        secondKeySeed = Long.reverse(5440362054880980394L);
        secondKeyMask = Long.reverse(2594073385365405696L);
        secondValueIndex = Integer.reverse(-1610612736);
        secondValueKey = Long.reverse(8034435440246386090L);
        poolSuffixIndex = 6291456 >>> 244 | 6291456 << -244;
        poolSuffixKey = Long.reverse(5440362054880980394L);
        poolSuffixMask = Long.reverse(2594073385365405696L);
        maxPoolSize = Integer.reverse(1342177280);
        minIdle = Integer.reverse(1342177280);
        maxLifetimeMinutes = Long.reverse(8646911284551352320L);
        connectionTimeoutSeconds = Long.reverse(-6917529027641081856L);
        hikariLoginTimeout = 16 >>> 100 | 16 << -100;
        notFoundPrefixIndex = (1879048192 >>> 156 | 1879048192 << ~156 + 1) & ~0;
        notFoundPrefixKey = Long.reverse(8034435440246386090L);
        notFoundMiddleIndex = (134217728 >>> 88 | 134217728 << -88) & ~0;
        notFoundMiddleKey = Long.reverse(5440362054880980394L);
        notFoundMiddleMask = Long.reverse(2594073385365405696L);
        createFailedPrefixIndex = (294912 >>> 143 | 294912 << ~143 + 1) & ~0;
        createFailedPrefixKey = Long.reverse(8034435440246386090L);
        createFailedSuffixIndex = 40960 >>> 12 | 40960 << -12;
        createFailedSuffixIndexMask = -1 >>> 99 | -1 << ~99 + 1;
        createFailedSuffixKey = Long.reverse(8034435440246386090L);
        tokenKeyIndex = Integer.reverse(-805306368);
        tokenKeyIndexMask = Integer.reverse(-1);
        tokenKeySeed = Long.reverse(8034435440246386090L);
        secretKeyIndex = (201326592 >>> 184 | 201326592 << ~184 + 1) & ~0;
        secretKeySeed = Long.reverse(8034435440246386090L);
        jdbcLoginTimeout = Integer.reverse(0);
        unsupportedIndex = 26624 >>> 75 | 26624 << -75;
        unsupportedIndexMask = Integer.reverse(-1);
        unsupportedKey = Long.reverse(8034435440246386090L);
        missingPrefixIndex = (-2147483645 >>> 126 | -2147483645 << -126) & ~0;
        missingPrefixKey = Long.reverse(5440362054880980394L);
        missingPrefixMask = Long.reverse(2594073385365405696L);
        missingSuffixIndex = (30720 >>> 107 | 30720 << -107) & ~0;
        missingSuffixKey = Long.reverse(5440362054880980394L);
        missingSuffixMask = Long.reverse(2594073385365405696L);
        loginTimeoutKeyIndex = Integer.reverse(134217728);
        loginTimeoutKeySeed = Long.reverse(8034435440246386090L);
        loginTimeoutSeconds = Long.reverse(8646911284551352320L);
        decryptedCount = Integer.reverse(-939524096);
        encryptedCount = 608 >>> 5 | 608 << -5;
        requiredClassIndex = Integer.reverse(-2013265920);
        requiredClassIndexMask = Integer.reverse(-1);
        requiredClassKey = Long.reverse(8034435440246386090L);
        requiredClassMessageIndex = 37748736 >>> 53 | 37748736 << -53;
        requiredClassMessageIndexMask = (-1 >>> 228 | -1 << ~228 + 1) & ~0;
        requiredClassMessageKey = Long.reverse(8034435440246386090L);
        // The arrays have to exist before decryptStrings writes into encryptedStrings, which is
        // why allocation comes first.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run before the Class.forName check below, because that check's class name and error
        // text are read from encryptedStrings through the method a.
        decryptStrings();
        try {
            // If the class is missing, the RuntimeException thrown during static initialisation
            // surfaces as ExceptionInInitializerError, and later uses of this class then fail with
            // NoClassDefFoundError.
            Class.forName(requiredClassName(requiredClassIndex & requiredClassIndexMask, requiredClassKey));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(requiredClassMissingMessage(requiredClassMessageIndex & requiredClassMessageIndexMask,
                    requiredClassMessageKey), e);
        }
    }

    /**
     * Builds the delegate from the pool type. HIKARI yields a ConnectionHolder over a
     * DatabaseConnector, PLAIN_JDBC yields a JdbcConnectionSource over a freshly created Driver,
     * and any other value throws UnsupportedOperationException.
     */
    protected AbstractDatabase(
            ConnectionFactory factory,
            PluginAccess<?> plugin,
            ServerEndpoint endpoint,
            @Nullable Consumer<HikariConfig> hikariHook,
            PoolType poolType) {
        PlayerProfile serverService = plugin.getServer();
        // The server is asked whether it supports an array of DatabaseType that carries the
        // factory's type at requiredTypeIndex; any other slots stay null.
        DatabaseType[] requiredTypes = new DatabaseType[requiredTypeCount];
        requiredTypes[requiredTypeIndex] = factory.getType();
        if (!serverService.supports(requiredTypes)) {
            // The error text is the decoded prefix, then the factory's name, then the decoded
            // suffix, so a failure names the backend that was rejected.
            throw new RuntimeException(checkFailedPrefix(checkPrefixIndex, checkPrefixKey ^ checkPrefixMask)
                    + factory.getName() + checkFailedSuffix(checkSuffixIndex, checkSuffixKey ^ checkSuffixMask));
        }
        // Every later property write in this constructor uses putIfAbsent, so any value already
        // present in the endpoint's properties takes precedence over these defaults.
        Properties properties = endpoint.getProperties();
        properties.putIfAbsent(firstPropertyKey(firstKeyIndex, firstKeySeed ^ firstKeyMask),
                firstPropertyValue(firstValueIndex, firstValueKey));
        properties.putIfAbsent(secondPropertyKey(secondKeyIndex, secondKeySeed ^ secondKeyMask),
                secondPropertyValue(secondValueIndex, secondValueKey));
        switch (poolType) {
            case HIKARI: {
                HikariConfig config = new HikariConfig();
                config.setPoolName(plugin.getName().toLowerCase(Locale.ENGLISH)
                        + poolNameSuffix(poolSuffixIndex, poolSuffixKey ^ poolSuffixMask));
                // Runs before the four fixed settings below, so anything it sets for pool size,
                // idle count, max lifetime or connection timeout is overwritten.
                applyPoolSettings(config, endpoint);
                config.setMaximumPoolSize(maxPoolSize);
                config.setMinimumIdle(minIdle);
                config.setMaxLifetime(TimeUnit.MINUTES.toMillis(maxLifetimeMinutes));
                config.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeoutSeconds));
                // Must come before setDataSourceProperties so the login-timeout entry is already
                // in the properties the config receives.
                applyLoginTimeout(properties, hikariLoginTimeout != 0);
                config.setDataSourceProperties(properties);
                // The hook runs after every other setting, so it is the last word on the Hikari
                // configuration, including the fixed pool numbers above.
                if (hikariHook != null) {
                    hikariHook.accept(config);
                }

                // Built only after the configuration is complete, because the config object is
                // handed over here.
                DatabaseConnector connector = new DatabaseConnector(config);
                this.delegate = new ConnectionHolder(factory, connector);
                break;
            }
            case PLAIN_JDBC: {
                // The loader of the concrete subclass is used, so the driver class must be visible
                // to whatever loaded that subclass.
                ClassLoader classLoader = this.getClass().getClassLoader();
                Driver driver;
                try {
                    // Class.newInstance calls the public no-argument constructor; a missing class
                    // and a failed construction are reported separately below.
                    driver = (Driver) classLoader.loadClass(getDriverClassName()).newInstance();
                } catch (ClassNotFoundException e) {
                    // The message includes the loader's class name, so a wrong loader can be told
                    // apart from a missing driver jar.
                    throw new RuntimeException(driverNotFoundPrefix(notFoundPrefixIndex, notFoundPrefixKey)
                            + getDriverClassName()
                            + driverNotFoundMiddle(notFoundMiddleIndex, notFoundMiddleKey ^ notFoundMiddleMask)
                            + classLoader.getClass().getCanonicalName());
                } catch (InstantiationException | IllegalAccessException e) {
                    // The original exception is kept as the cause so the reason the driver could
                    // not be instantiated stays visible.
                    throw new RuntimeException(driverCreateFailedPrefix(createFailedPrefixIndex, createFailedPrefixKey)
                            + getDriverClassName()
                            + driverCreateFailedSuffix(createFailedSuffixIndex & createFailedSuffixIndexMask,
                                    createFailedSuffixKey), e);
                }

                // The endpoint's token and secret are added only under keys that are still absent,
                // so caller-supplied credentials in the properties win.
                properties.putIfAbsent(tokenPropertyKey(tokenKeyIndex & tokenKeyIndexMask, tokenKeySeed),
                        endpoint.getToken());
                properties.putIfAbsent(secretPropertyKey(secretKeyIndex, secretKeySeed), endpoint.getSecret());
                applyLoginTimeout(properties, jdbcLoginTimeout != 0);

                // Runs a second lookup through Class.forName, using this class's defining loader
                // instead of the subclass loader used above.
                checkDriverAvailable(endpoint);
                String url = getDriverUrl(endpoint);
                // The Driver object created above is passed in directly instead of being looked up
                // through DriverManager.
                this.delegate = new JdbcConnectionSource(factory, driver, url, properties);
                break;
            }
            default:
                // Reached for any PoolType other than HIKARI and PLAIN_JDBC; the decoded message
                // is followed by the enum constant's name.
                throw new UnsupportedOperationException(unsupportedPoolTypeMessage(unsupportedIndex & unsupportedIndexMask,
                        unsupportedKey) + poolType);
        }
        // Runs after either branch has succeeded. It removes from DriverManager every registered
        // driver whose class name equals getDriverClassName().
        deregisterDrivers();
    }

    /**
     * Called only on the HIKARI path, before the fixed pool numbers and the data source properties
     * are applied.
     */
    protected abstract void applyPoolSettings(HikariConfig config, ServerEndpoint endpoint);

    /**
     * Throws a RuntimeException wrapping the ClassNotFoundException when the driver class cannot
     * be found. The message combines the decoded prefix, the data source's name and the decoded
     * suffix.
     */
    protected void checkDriverAvailable(ServerEndpoint endpoint) {
        try {
            Class.forName(getDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(driverMissingPrefix(missingPrefixIndex, missingPrefixKey ^ missingPrefixMask)
                    + getDataSource().getName()
                    + driverMissingSuffix(missingSuffixIndex, missingSuffixKey ^ missingSuffixMask), e);
        }
    }

    /**
     * Used for loading, the availability check and the DriverManager cleanup, so it must return
     * the fully qualified binary class name that Class.getName would report.
     */
    protected abstract String getDriverClassName();

    /**
     * Called only on the PLAIN_JDBC path, after the driver has been created and its availability
     * checked.
     */
    protected abstract String getDriverUrl(ServerEndpoint endpoint);

    /**
     * When enabled, adds the login timeout converted from seconds to milliseconds as a decimal
     * string, unless the key is already set.
     */
    protected void applyLoginTimeout(Properties properties, boolean enabled) {
        if (enabled) {
            properties.putIfAbsent(loginTimeoutKey(loginTimeoutKeyIndex, loginTimeoutKeySeed),
                    String.valueOf(TimeUnit.SECONDS.toMillis(loginTimeoutSeconds)));
        }
    }

    /**
     * Matches by class name rather than by class identity, so a same-named driver class loaded by
     * another loader is removed too. A SQLException from one deregistration is ignored and the
     * loop continues.
     */
    protected void deregisterDrivers() {
        Enumeration<Driver> it = DriverManager.getDrivers();
        while (it.hasMoreElements()) {
            Driver driver = it.nextElement();
            if (driver.getClass().getName().equals(getDriverClassName())) {
                try {
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * commit, getDataSource, getConnection and releaseConnection add no logic of their own; their
     * behaviour is entirely that of the delegate chosen in the constructor.
     */
    @Override
    public void commit() throws SQLException {
        delegate.commit();
    }

    @Override
    public ConnectionFactory getDataSource() {
        return delegate.getDataSource();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return delegate.getConnection();
    }

    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        delegate.releaseConnection(connection);
    }

    // Bootstrap that binds a call site to the static string decryption method "a".
    private static Object bootstrap(
            MethodHandles.Lookup lookup,
            String name,
            MethodType type) {
        // findStatic resolves the method a against the descriptor given here, and asType adapts it
        // to the type the caller asked for. A MutableCallSite is returned so the caller can read
        // its target.
        try {
            return new MutableCallSite(lookup.findStatic(
                AbstractDatabase.class,
                new String(new byte[]{97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(ShroudedStrings.unwrap("", (byte) 83, 68),
                AbstractDatabase.class.getClassLoader()))
        .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped in a RuntimeException whose text
            // contains the requested name and the requested method type.
            throw new RuntimeException(CloakedStrings.unseal("", (byte) 83, 69)
                    + name + GuardedStrings.unwrap("", (byte) 83, 68) + type.toString(), e);
        }
    }

    // Decrypts the DES-encrypted table entry at the given index once and caches it.
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is folded with two fixed constants, so the same seed always yields the same
        // 64-bit DES key material.
        long key = seed ^ 0x24L ^ 0xfd0f128847a1ca15L;
        // Only the first call for an index does cipher work; later calls return the cached string.
        if (decryptedStrings[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;

            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(SealedStrings.unpack("", (byte) 118, 67));
            }

            // Splits the key into eight bytes, most significant first: shifting left by i*8 and
            // then right by 56 isolates byte i. For example, 0x0102030405060708 becomes 01 02 03
            // 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            // A cipher and key factory are built on every cache miss, and the IV is eight zero
            // bytes, so decryption needs only the derived key and the stored text.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The table text is Base64-decoded, decrypted and read as UTF-8. A wrong key or
            // corrupt text raises BadPaddingException or IllegalBlockSizeException, which this
            // method declares.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Generic erasure lets a checked Throwable leave a method that does not declare it. The
     * RuntimeException return type only lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Fills encryptedStrings and sets keySeed during class initialisation. It must finish before
     * the method a reads any table entry.
     */
    private static void decryptStrings() {
        try {
            keySeed = 6176560786252497362L;
            // Derives the key the same way as the method a, except that seed is XORed only with
            // the second constant.
            long key = keySeed ^ 0xfd0f128847a1ca15L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The loop runs rounds times, and each iteration picks the switch case matching its
            // round number.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        // Each slot is filled by a static helper call that takes a string, a byte
                        // and an int; slots not assigned here stay null.
                        encryptedStrings[0] = CipherStrings.unmask("", (byte) 76, 66);
                        encryptedStrings[1] = EncodedStrings.decode("", (byte) 76, 65);
                        encryptedStrings[2] = MaskedStrings.unscramble("", (byte) 76, 70);
                        encryptedStrings[3] = SealedStrings.decode("", (byte) 76, 65);
                        encryptedStrings[4] = PackedStrings.unpack("", (byte) 76, 67);
                        encryptedStrings[5] = HiddenStrings.unwrap("", (byte) 76, 68);
                        encryptedStrings[6] = EncodedStrings.unwrap("", (byte) 76, 68);
                        encryptedStrings[7] = PackedStrings.decode("", (byte) 76, 65);
                        encryptedStrings[8] = PackedStrings.unmask("", (byte) 76, 66);
                        encryptedStrings[9] = WrappedStrings.decode("", (byte) 76, 65);
                        encryptedStrings[10] = ScrambledStrings.unwrap("", (byte) 76, 68);
                        encryptedStrings[11] = ObscuredStrings.unpack("", (byte) 76, 67);
                        encryptedStrings[12] = CodedStrings.decode("", (byte) 76, 65);
                        encryptedStrings[13] = EncodedStrings.unscramble("", (byte) 76, 70);
                        encryptedStrings[14] = VeiledStrings.unpack("", (byte) 76, 67);
                        encryptedStrings[15] = LockedStrings.unpack("", (byte) 76, 67);
                        encryptedStrings[16] = CodedStrings.unwrap("", (byte) 76, 68);
                        encryptedStrings[17] = CloakedStrings.decode("", (byte) 76, 65);
                        encryptedStrings[18] = GuardedStrings.unpack("", (byte) 76, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = ShroudedStrings.unseal("", (byte) 76, 69);
                        encryptedStrings[1] = CoveredStrings.unwrap("", (byte) 76, 68);
                        encryptedStrings[2] = BlindStrings.unscramble("", (byte) 76, 70);
                        encryptedStrings[3] = CryptStrings.unmask("", (byte) 76, 66);
                        encryptedStrings[4] = DisguisedStrings.decode("", (byte) 76, 65);
                        encryptedStrings[5] = CipherStrings.unpack("", (byte) 76, 67);
                        encryptedStrings[6] = CoveredStrings.unwrap("", (byte) 76, 68);
                        encryptedStrings[7] = CryptStrings.unscramble("", (byte) 76, 70);
                        encryptedStrings[8] = WrappedStrings.unscramble("", (byte) 76, 70);
                        encryptedStrings[9] = EncodedStrings.unpack("", (byte) 76, 67);
                        encryptedStrings[10] = CryptStrings.unmask("", (byte) 76, 66);
                        encryptedStrings[11] = CryptStrings.unwrap("", (byte) 76, 68);
                        encryptedStrings[12] = MaskedStrings.unwrap("", (byte) 76, 68);
                        encryptedStrings[13] = BlindStrings.unseal("", (byte) 76, 69);
                        encryptedStrings[14] = HiddenStrings.unscramble("", (byte) 76, 70);
                        encryptedStrings[15] = CloakedStrings.unpack("", (byte) 76, 67);
                        encryptedStrings[16] = ObscuredStrings.unscramble("", (byte) 76, 70);
                        encryptedStrings[17] = ConcealedStrings.unseal("", (byte) 76, 69);
                        encryptedStrings[18] = ScrambledStrings.unpack("", (byte) 76, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = VeiledStrings.unwrap("", (byte) 76, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = WrappedStrings.unscramble("", (byte) 76, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Uses cell 0. Like every accessor below, it links a call site on first use and then invokes
     * that site's target with the given index and seed, returning the resulting string.
     */
    private static String requiredClassName(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(0);
        if (linked == null) {
            try {
                // A LinkageError during linking is stored in the cell as well, so every later call
                // rethrows the same error instead of retrying the link.
                linked = SiteLink.keep(0, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the symbolic type (int,long)String to match the target exactly;
            // the String cast and the int and long arguments provide that.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, without wrapping, including checked exceptions
            // from the method a.
            throw SiteLink.pass(thrown);
        }
    }

    // Handle of the bootstrap method, resolved once and cached in cell 1.
    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle rather than a call site, so the string accessors skip
        // that index.
        SiteLink linked = SiteLink.cells.get(1);
        if (linked == null) {
            try {
                linked = SiteLink.keep(1,
                        MethodHandles.lookup().findStatic(AbstractDatabase.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is turned into a LinkageError by SiteLink.failure so
                // it fits the cell's error slot and is rethrown on every later call.
                linked = SiteLink.keep(1, null, SiteLink.failure(error));
            } catch (LinkageError error) {
                linked = SiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the bootstrap method's signature, (Lookup, String, MethodType) returning Object,
     * or findStatic will not find it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Describes (int,long)String, the signature of the method a. SiteLink.site checks each linked
     * target against this type.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; supplies the text of the RuntimeException thrown when the class check in the static
     * initializer fails.
     */
    private static String requiredClassMissingMessage(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(2);
        if (linked == null) {
            try {
                linked = SiteLink.keep(2, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 3; supplies the property key that applyLoginTimeout writes the millisecond timeout
     * under.
     */
    private static String loginTimeoutKey(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(3);
        if (linked == null) {
            try {
                linked = SiteLink.keep(3, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 4; first part of the message thrown when the server does not support the factory's
     * database type.
     */
    private static String checkFailedPrefix(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(4);
        if (linked == null) {
            try {
                linked = SiteLink.keep(4, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 5; the part placed after the factory name in that same unsupported-type message.
     */
    private static String checkFailedSuffix(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(5);
        if (linked == null) {
            try {
                linked = SiteLink.keep(5, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 6; key of the first default connection property added on both pool paths.
     */
    private static String firstPropertyKey(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(6);
        if (linked == null) {
            try {
                linked = SiteLink.keep(6, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 7; value stored under the first default property key when that key is absent.
     */
    private static String firstPropertyValue(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(7);
        if (linked == null) {
            try {
                linked = SiteLink.keep(7, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 8; key of the second default connection property.
     */
    private static String secondPropertyKey(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(8);
        if (linked == null) {
            try {
                linked = SiteLink.keep(8, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 9; value stored under the second default property key when absent.
     */
    private static String secondPropertyValue(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(9);
        if (linked == null) {
            try {
                linked = SiteLink.keep(9, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 10; text appended to the lower-cased plugin name to form the Hikari pool name.
     */
    private static String poolNameSuffix(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(10);
        if (linked == null) {
            try {
                linked = SiteLink.keep(10, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 11; start of the message thrown when the subclass loader cannot find the driver class.
     */
    private static String driverNotFoundPrefix(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(11);
        if (linked == null) {
            try {
                linked = SiteLink.keep(11, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 12; text placed between the driver class name and the loader's class name in that
     * message.
     */
    private static String driverNotFoundMiddle(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(12);
        if (linked == null) {
            try {
                linked = SiteLink.keep(12, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 13; start of the message thrown when the driver class is found but cannot be
     * instantiated.
     */
    private static String driverCreateFailedPrefix(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(13);
        if (linked == null) {
            try {
                linked = SiteLink.keep(13, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 14; text that ends that instantiation-failure message, after the driver class name.
     */
    private static String driverCreateFailedSuffix(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(14);
        if (linked == null) {
            try {
                linked = SiteLink.keep(14, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 15; property key under which the endpoint token is stored on the plain JDBC path.
     */
    private static String tokenPropertyKey(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(15);
        if (linked == null) {
            try {
                linked = SiteLink.keep(15, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 16; property key under which the endpoint secret is stored on the plain JDBC path.
     */
    private static String secretPropertyKey(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(16);
        if (linked == null) {
            try {
                linked = SiteLink.keep(16, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 17; prefix of the UnsupportedOperationException message, followed by the pool type.
     */
    private static String unsupportedPoolTypeMessage(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(17);
        if (linked == null) {
            try {
                linked = SiteLink.keep(17, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 18; start of the message thrown by checkDriverAvailable.
     */
    private static String driverMissingPrefix(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(18);
        if (linked == null) {
            try {
                linked = SiteLink.keep(18, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    /**
     * Cell 19; the highest cell index in use, so it must stay below the length of cells.
     */
    private static String driverMissingSuffix(int index, long seed) {
        SiteLink linked = SiteLink.cells.get(19);
        if (linked == null) {
            try {
                linked = SiteLink.keep(19, SiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = SiteLink.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw SiteLink.pass(thrown);
        }
    }

    // Lazily linked call site or linkage failure, stored once per cell.
    private static final class SiteLink {
        /**
         * Holds twenty slots, indices 0 through 19, one per accessor plus the bootstrap handle;
         * adding an accessor needs a larger array.
         */
        static final AtomicReferenceArray<SiteLink> cells = new AtomicReferenceArray<>(20);
        final Object value;

        /**
         * Exactly one of value and error is meant to carry the result: a non-null error makes get
         * throw instead of returning value.
         */
        final LinkageError error;

        SiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer fill a cell. A thread that loses a race gets
         * the winner's entry back, so all threads share one link result.
         */
        static SiteLink keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new SiteLink(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored LinkageError on every call, so a failed link keeps failing the same
         * way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap handle with lookup, name and type. It rejects a result that is not a
         * CallSite, or whose target type differs from args[2], the requested MethodType.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object site = handle.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is Lookup. It calls the
         * handle and passes the result through an identity handle of the class in args[2], which
         * converts the result to that type.
         */
        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2
                        || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * If the reflective exception already wraps a LinkageError, that error is returned as is.
         * Otherwise the exception is mapped to the closest LinkageError subtype:
         * NoSuchMethodException becomes NoSuchMethodError with the same message, and unknown kinds
         * become IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                e = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                e = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                e = new NoSuchFieldError(cause.getMessage());
            }
            // The new error's cause is the wrapped cause when one exists, else the reflective
            // exception itself.
            e.initCause(cause.getCause() == null ? cause : cause.getCause());
            return e;
        }

        /**
         * Same erasure trick as rethrow: the throwable leaves unchanged, and the declared return
         * type only lets callers write throw in front of the call.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

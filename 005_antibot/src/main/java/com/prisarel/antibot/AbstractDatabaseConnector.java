/*
 * Base class for database connectors. Its constructor checks that the plugin accepts the pool's
 * storage type and adds default connection properties. It then builds one of two delegates from
 * the ConfigFlags ordinal: a pool made from the bundled HikariConfig, or a single JDBC Driver
 * instance with a URL. Every SqlExecutor call is forwarded to that delegate. Subclasses supply the
 * driver class name, the JDBC URL and pool settings. Message texts and property keys come from
 * accessor methods that link, once each, to the static method a(int, long), which decrypts a slot
 * of encryptedStrings and caches the result.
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

public abstract class AbstractDatabaseConnector implements SqlExecutor {
    /**
     * The static fields are (slot, seed, mask) triples, one triple per accessor call below. The
     * slot is combined with its mask using &, and the seed with its mask using ^, and then both
     * are passed to the accessor. A field name's position in this list says nothing about when it
     * is set: all of them are assigned in the static initializer.
     */
    private static long unsupportedPoolSuffixSeedMask;
    private static long passwordPropertyKeySeed;
    private static int unsupportedPoolSuffixSlot;
    private static int poolNameSuffixSlotMask;
    private static long initKeySeed;
    private static int unsupportedPoolPrefixSlot;
    private static long driverInstantiationSuffixSeedMask;
    private static long unsupportedPoolPrefixSeed;
    private static int passwordPropertyKeySlot;
    private static int requiredClassMissingSlotMask;
    /**
     * Size of encryptedStrings. Integer.reverse(-939524096) gives 19, because 0xC8000000 has bits
     * 31, 30 and 27 set, which map to bits 0, 1 and 4 (1 + 2 + 16).
     */
    private static int encryptedStringCount;
    private static long requiredClassSeed;
    private static int requiredClassMissingSlot;
    private static int poolNameSuffixSlot;
    private static long unsupportedModeSeedMask;
    /**
     * Minimum idle connections for the pooled mode, worked out to 10 in the static initializer.
     */
    private static int minimumIdle;
    private static long timeoutPropertyKeySeed;
    private static long unsupportedPoolSuffixSeed;
    /**
     * Size of the decryptedStrings cache. It must be at least as large as encryptedStrings,
     * because a(int, long) uses the same slot for both arrays.
     */
    private static int decryptedStringCount;
    private static int driverNotFoundInfixSlotMask;
    private static int timeoutPropertyKeySlot;
    /**
     * Seconds, converted to milliseconds, for the pool's connection timeout. The static
     * initializer sets it to 5.
     */
    private static long connectionTimeoutSeconds;
    private static long poolNameSuffixSeed;
    private static long requiredClassMissingSeed;
    private static long driverInstantiationPrefixSeedMask;
    private static long unsupportedModeSeed;
    private static int storageArrayIndex;
    private static long secondPropertyKeySeed;
    private static long driverMissingSuffixSeedMask;
    /**
     * The object that does the real work, chosen once by the constructor's mode switch. It is
     * final, so every SqlExecutor call on this connector reaches the same pool or driver
     * connection for the object's whole life.
     */
    private final SqlExecutor delegate;
    private static long firstPropertyValueSeed;
    /**
     * Length of the storage array handed to PathConfig.accepts. Integer.reverse(Integer.MIN_VALUE)
     * moves bit 31 to bit 0, giving 1, so the array holds exactly the pool's own StorageConfig.
     */
    private static int storageArrayLength = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Ciphertext strings, held as Base64 text, indexed by slot. They are filled by
     * initEncryptedStrings and read only by a(int, long).
     */
    private static String[] encryptedStrings;
    /**
     * Seconds used by applyTimeoutProperty. The property value is written as milliseconds, so 30
     * seconds becomes the text "30000".
     */
    private static long timeoutSeconds;
    private static long driverMissingSuffixSeed;
    /**
     * Per-slot cache of plaintext. A null entry means the slot has not been decrypted yet. Once it
     * is filled, a(int, long) returns it without running the cipher again.
     */
    private static String[] decryptedStrings;
    private static int driverMissingPrefixSlotMask;
    private static long usernamePropertyKeySeed;
    private static int unsupportedModeSlot;
    private static int driverNotFoundPrefixSlot;
    private static int requiredClassSlot;
    private static int driverMissingSuffixSlot;
    private static int driverInstantiationPrefixSlot;
    private static long firstPropertyKeySeed;
    /**
     * Maximum pool size for the pooled mode, worked out to 10 in the static initializer.
     */
    private static int maximumPoolSize;
    private static long driverInstantiationPrefixSeed;
    /**
     * Nonzero means pooled mode adds the timeout property. The value is 1, so pooled mode always
     * asks applyTimeoutProperty to add it.
     */
    private static int pooledTimeoutFlag;
    private static long driverNotFoundPrefixSeed;
    private static int secondPropertyValueSlot;
    private static long secondPropertyValueSeed;
    private static int driverNotFoundInfixSlot;
    private static long requiredClassSeedMask;
    private static long driverNotFoundInfixSeed;
    private static int driverMissingPrefixSlot;
    private static int driverNotFoundPrefixSlotMask;
    private static long timeoutPropertyKeySeedMask;
    private static int unsupportedPoolPrefixSlotMask;
    private static int firstPropertyValueSlot;
    private static long driverInstantiationSuffixSeed;
    private static long driverMissingPrefixSeed;
    private static int driverInstantiationSuffixSlot;
    private static long firstPropertyValueSeedMask;
    private static long usernamePropertyKeySeedMask;
    private static int usernamePropertyKeySlot;
    /**
     * Pool connection lifetime in minutes, converted to milliseconds for setMaxLifetime. The
     * static initializer sets it to 30.
     */
    private static long maxLifetimeMinutes;
    /**
     * Timeout flag for direct-driver mode. It works out to 0, so the base applyTimeoutProperty
     * adds nothing in that mode unless a subclass overrides it.
     */
    private static int directTimeoutFlag;
    private static int secondPropertyKeySlot;
    private static int firstPropertyKeySlot;

    static {
        // Integer.reverse(0) is 0, so the pool's StorageConfig goes into the first and only
        // element of the storage array.
        storageArrayIndex = Integer.reverse(0);
        unsupportedPoolPrefixSlot = Integer.reverse(0);
        // Integer.reverse(-1) is -1, so a mask of this kind leaves the slot unchanged when
        // combined with &.
        unsupportedPoolPrefixSlotMask = Integer.reverse(-1);
        // Long.reverse puts each seed in its final form. Some seeds are later XORed with a
        // matching mask field before they reach an accessor, and others are passed as they are.
        unsupportedPoolPrefixSeed = Long.reverse(8055166157682114614L);
        unsupportedPoolSuffixSlot = Integer.reverse(Integer.MIN_VALUE);
        unsupportedPoolSuffixSeed = Long.reverse(-3041703324158787530L);
        unsupportedPoolSuffixSeedMask = Long.reverse(-5044031582654955520L);
        // Integer.reverse(1073741824) moves bit 30 to bit 1, giving slot 2. By the same rule the
        // next three slot lines give 3, 4 and 5.
        firstPropertyKeySlot = Integer.reverse(1073741824);
        firstPropertyKeySeed = Long.reverse(8055166157682114614L);
        firstPropertyValueSlot = Integer.reverse(-1073741824);
        firstPropertyValueSeed = Long.reverse(-3041703324158787530L);
        firstPropertyValueSeedMask = Long.reverse(-5044031582654955520L);
        secondPropertyKeySlot = Integer.reverse(536870912);
        secondPropertyKeySeed = Long.reverse(8055166157682114614L);
        secondPropertyValueSlot = Integer.reverse(-1610612736);
        secondPropertyValueSeed = Long.reverse(8055166157682114614L);
        // The pattern x >>> n | x << -n rotates x right by n modulo 32. Here n = 106 reduces to
        // 10, so 6144 (0x1800) becomes 6 and the left shift by 22 drops out, giving slot 6.
        poolNameSuffixSlot = 6144 >>> 106 | 6144 << -106;
        poolNameSuffixSlotMask = Integer.reverse(-1);
        poolNameSuffixSeed = Long.reverse(8055166157682114614L);
        // Rotation by 224, which is 0 modulo 32, leaves the value unchanged, so the maximum pool
        // size is 10.
        maximumPoolSize = 10 >>> 224 | 10 << ~224 + 1;
        // 10485760 is 10 × 2^20. Rotating right by 20 gives 10, and the matching left shift by 12
        // overflows to 0, so the minimum idle count is 10.
        minimumIdle = 10485760 >>> 20 | 10485760 << ~20 + 1;
        // 8646911284551352320 is 0x7800000000000000, with bits 62 to 59 set. Long.reverse maps
        // these to bits 1 to 4, giving 30 minutes.
        maxLifetimeMinutes = Long.reverse(8646911284551352320L);
        // -6917529027641081856 is 0xA000000000000000, with bits 63 and 61 set. Reversing gives
        // bits 0 and 2, so the value is 5 seconds.
        connectionTimeoutSeconds = Long.reverse(-6917529027641081856L);
        // Reversing Integer.MIN_VALUE gives 1, so pooled mode has the timeout flag on.
        pooledTimeoutFlag = Integer.reverse(Integer.MIN_VALUE);
        driverNotFoundPrefixSlot = Integer.reverse(-536870912);
        // Rotating -1 by any amount still gives -1, so this mask keeps the slot as it is. The same
        // holds for the other rotated -1 masks below.
        driverNotFoundPrefixSlotMask = -1 >>> 205 | -1 << ~205 + 1;
        driverNotFoundPrefixSeed = Long.reverse(8055166157682114614L);
        driverNotFoundInfixSlot = (131072 >>> 238 | 131072 << ~238 + 1) & ~0;
        driverNotFoundInfixSlotMask = Integer.reverse(-1);
        driverNotFoundInfixSeed = Long.reverse(8055166157682114614L);
        driverInstantiationPrefixSlot = (4718592 >>> 147 | 4718592 << -147) & ~0;
        driverInstantiationPrefixSeed = Long.reverse(-3041703324158787530L);
        driverInstantiationPrefixSeedMask = Long.reverse(-5044031582654955520L);
        driverInstantiationSuffixSlot = Integer.reverse(1342177280);
        driverInstantiationSuffixSeed = Long.reverse(-3041703324158787530L);
        driverInstantiationSuffixSeedMask = Long.reverse(-5044031582654955520L);
        usernamePropertyKeySlot = Integer.reverse(-805306368);
        usernamePropertyKeySeed = Long.reverse(-3041703324158787530L);
        usernamePropertyKeySeedMask = Long.reverse(-5044031582654955520L);
        passwordPropertyKeySlot = Integer.reverse(805306368);
        passwordPropertyKeySeed = Long.reverse(8055166157682114614L);
        // Rotating 0 gives 0, so direct-driver mode has the timeout flag off.
        directTimeoutFlag = 0 >>> 34 | 0 << ~34 + 1;
        unsupportedModeSlot = (1664 >>> 7 | 1664 << ~7 + 1) & ~0;
        unsupportedModeSeed = Long.reverse(-3041703324158787530L);
        unsupportedModeSeedMask = Long.reverse(-5044031582654955520L);
        driverMissingPrefixSlot = Integer.reverse(1879048192);
        driverMissingPrefixSlotMask = (-1 >>> 33 | -1 << ~33 + 1) & ~0;
        driverMissingPrefixSeed = Long.reverse(8055166157682114614L);
        driverMissingSuffixSlot = Integer.reverse(-268435456);
        driverMissingSuffixSeed = Long.reverse(-3041703324158787530L);
        driverMissingSuffixSeedMask = Long.reverse(-5044031582654955520L);
        timeoutPropertyKeySlot = (Integer.MIN_VALUE >>> 123 | Integer.MIN_VALUE << ~123 + 1) & ~0;
        timeoutPropertyKeySeed = Long.reverse(-3041703324158787530L);
        timeoutPropertyKeySeedMask = Long.reverse(-5044031582654955520L);
        // Long.reverse of 0x7800000000000000 gives 30, the number of seconds that
        // applyTimeoutProperty writes.
        timeoutSeconds = Long.reverse(8646911284551352320L);
        // Rotation by 96, which is 0 modulo 32, keeps 19, so the cache has the same 19 slots as
        // the ciphertext array.
        decryptedStringCount = 19 >>> 96 | 19 << -96;
        encryptedStringCount = Integer.reverse(-939524096);
        requiredClassSlot = (1114112 >>> 16 | 1114112 << -16) & ~0;
        requiredClassSeed = Long.reverse(-3041703324158787530L);
        requiredClassSeedMask = Long.reverse(-5044031582654955520L);
        requiredClassMissingSlot = (18 >>> 0 | 18 << ~0 + 1) & ~0;
        requiredClassMissingSlotMask = (-1 >>> 9 | -1 << -9) & ~0;
        requiredClassMissingSeed = Long.reverse(8055166157682114614L);
        // Both arrays must be created before initEncryptedStrings runs and before any accessor is
        // called. Otherwise a(int, long) would index a null array.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // The ciphertext table must be in place before the class check below, because building
        // that check's message already calls an accessor.
        initEncryptedStrings();
        try {
            // The class named by the decrypted slot must be loadable, or this class fails to
            // initialize. The RuntimeException thrown during static initialization reaches callers
            // as an ExceptionInInitializerError.
            Class.forName(requiredClassName(requiredClassSlot, requiredClassSeed ^ requiredClassSeedMask));
        } catch (ClassNotFoundException e) {
            // The ClassNotFoundException is kept as the cause. The message text is decrypted only
            // on this failure path.
            throw new RuntimeException(requiredClassMissingMessage(requiredClassMissingSlot & requiredClassMissingSlotMask,
                    requiredClassMissingSeed), e);
        }
    }

    /**
     * Fully qualified name of the JDBC driver class. It is used for the class check, for loading
     * the driver in direct mode, and for matching DriverManager registrations to remove.
     */
    protected abstract String getDriverClassName();

    /**
     * Adds the timeout property only when the flag is set and the key is still absent, so any
     * value already present in the server entry's properties takes precedence. Subclasses may
     * override this to use a different key or unit.
     */
    protected void applyTimeoutProperty(Properties dataSourceProperties, boolean timeoutInMsRequired) {
        if (timeoutInMsRequired) {
            // The stored value is text, because Properties is passed to JDBC as string pairs.
            // TimeUnit.SECONDS.toMillis(30) gives 30000.
            dataSourceProperties.putIfAbsent(timeoutPropertyKey(timeoutPropertyKeySlot, timeoutPropertyKeySeed ^ timeoutPropertyKeySeedMask), String.valueOf(TimeUnit.SECONDS.toMillis(timeoutSeconds)));
        }

    }

    /**
     * Confirms the driver class can be loaded through Class.forName before a URL is built in
     * direct mode. The error message names the pool from getPool(), which reads the delegate, so
     * this method must run only after the delegate is set.
     */
    protected void verifyDriverClass(ServerEntry serverEntry) {
        try {
            Class.forName(this.getDriverClassName());
        } catch (ClassNotFoundException e) {
            // The pool name sits between a decrypted prefix and a decrypted suffix, and the
            // original ClassNotFoundException is kept as the cause.
            throw new RuntimeException((driverMissingPrefix(driverMissingPrefixSlot & driverMissingPrefixSlotMask, driverMissingPrefixSeed) + this.getPool().getName()) + driverMissingSuffix(driverMissingSuffixSlot, driverMissingSuffixSeed ^ driverMissingSuffixSeedMask), e);
        }
    }

    /**
     * Builds the JDBC URL from the server entry. Only the direct-driver mode calls it.
     */
    protected abstract String buildJdbcUrl(ServerEntry var1);

    /**
     * Lets a subclass set data source, URL and credentials on the config. It runs before the base
     * class sets pool sizes and timeouts, so those base settings overwrite any the subclass made.
     */
    protected abstract void configurePool(HikariConfig var1, ServerEntry var2);

    /**
     * The callback may be null. When present, it receives the finished pool config and can
     * override any setting before the pool is created. The mode ordinal picks pooled (0) or direct
     * driver (1), and any other ordinal throws.
     */
    protected AbstractDatabaseConnector(ConnectionPool pool, PluginWrapper<?> plugin, ServerEntry serverEntry, @Nullable Consumer<HikariConfig> callback, ConfigFlags mode) {
        PathConfig pluginPathConfig = plugin.getPathConfig();
        // The storage array has one element, index 0 of length 1, so accepts sees only this pool's
        // storage config.
        StorageConfig[] storages = new StorageConfig[storageArrayLength];
        storages[storageArrayIndex] = pool.getStorageConfig();
        if (!pluginPathConfig.accepts(storages)) {
            // The rejection message is decrypted prefix, pool name, decrypted suffix. No delegate
            // exists at this point, so construction stops.
            throw new RuntimeException(((unsupportedPoolPrefix(unsupportedPoolPrefixSlot & unsupportedPoolPrefixSlotMask, unsupportedPoolPrefixSeed) + pool.getName()) + unsupportedPoolSuffix(unsupportedPoolSuffixSlot, unsupportedPoolSuffixSeed ^ unsupportedPoolSuffixSeedMask)));
        } else {
            // This Properties object comes from the server entry and is changed in place. The
            // defaults below and the credentials added in direct mode are written into that same
            // object.
            Properties sharedProps = serverEntry.getProperties();
            HikariConfig config;
            Driver driverInstance;
            DatabaseConnection2 databaseConnection2;
            // putIfAbsent keeps any value the server entry already defines, so these two entries
            // act only as defaults. Properties is a Hashtable, so a null key or value here would
            // throw NullPointerException.
            sharedProps.putIfAbsent(firstPropertyKey(firstPropertyKeySlot, firstPropertyKeySeed), firstPropertyValue(firstPropertyValueSlot, firstPropertyValueSeed ^ firstPropertyValueSeedMask));
            sharedProps.putIfAbsent(secondPropertyKey(secondPropertyKeySlot, secondPropertyKeySeed), secondPropertyValue(secondPropertyValueSlot, secondPropertyValueSeed));
            // Uses the enum's ordinal, so reordering the ConfigFlags constants would change which
            // branch each mode takes.
            switch (mode.ordinal()) {
                case 0:
                    config = new HikariConfig();
                    // The pool name is the plugin name in lower case, using the English locale so
                    // the result does not depend on the platform locale, followed by a decrypted
                    // suffix.
                    config.setPoolName(plugin.getName().toLowerCase(Locale.ENGLISH) + poolNameSuffix(poolNameSuffixSlot & poolNameSuffixSlotMask, poolNameSuffixSeed));
                    // The subclass configures first, and the four setters below then force the
                    // sizes and timeouts. Example: a subclass value of 20 for the maximum pool
                    // size is replaced by 10.
                    this.configurePool(config, serverEntry);
                    config.setMaximumPoolSize(maximumPoolSize);
                    config.setMinimumIdle(minimumIdle);
                    config.setMaxLifetime(TimeUnit.MINUTES.toMillis(maxLifetimeMinutes));
                    config.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeoutSeconds));
                    // The timeout default is added before the properties are attached to the
                    // config. The callback can still replace the data source properties
                    // afterwards.
                    this.applyTimeoutProperty(sharedProps, pooledTimeoutFlag != 0);
                    config.setDataSourceProperties(sharedProps);
                    if (callback != null) {
                        // The callback sees the config after every base setting, so its changes
                        // win over both the subclass and the base values.
                        callback.accept(config);
                    }

                    // The pool is built from the final config, and PooledConnection pairs it with
                    // the ConnectionPool that getPool() later returns.
                    DatabaseConnectionPool quarkSQLPool = new DatabaseConnectionPool(config);
                    this.delegate = new PooledConnection(pool, quarkSQLPool);
                    break;
                case 1:
                    // The driver is loaded through this class's own loader rather than the thread
                    // context loader. That loader's class name appears in the not-found message.
                    ClassLoader loader = this.getClass().getClassLoader();

                    try {
                        // Class.newInstance calls the no-argument constructor. The result is cast
                        // to Driver, so a loaded class that is not a Driver fails with
                        // ClassCastException, which neither catch clause below handles.
                        driverInstance = (Driver)loader.loadClass(this.getDriverClassName()).newInstance();
                    } catch (ClassNotFoundException e) {
                        // The message gives the driver class name and the loader's canonical class
                        // name. The ClassNotFoundException itself is not attached as the cause.
                        throw new RuntimeException(driverNotFoundPrefix(driverNotFoundPrefixSlot & driverNotFoundPrefixSlotMask, driverNotFoundPrefixSeed) + this.getDriverClassName() + driverNotFoundInfix(driverNotFoundInfixSlot & driverNotFoundInfixSlotMask, driverNotFoundInfixSeed) + loader.getClass().getCanonicalName());
                    } catch (InstantiationException | IllegalAccessException e) {
                        // Both reflective failures are wrapped with the driver name, and the
                        // original exception is kept as the cause.
                        throw new RuntimeException(driverInstantiationPrefix(driverInstantiationPrefixSlot, driverInstantiationPrefixSeed ^ driverInstantiationPrefixSeedMask) + this.getDriverClassName() + driverInstantiationSuffix(driverInstantiationSuffixSlot, driverInstantiationSuffixSeed ^ driverInstantiationSuffixSeedMask), e);
                    }

                    // Credentials are added only if the properties do not already hold these keys.
                    // Because Properties is a Hashtable, a null username or password from the
                    // server entry throws NullPointerException here.
                    sharedProps.putIfAbsent(usernamePropertyKey(usernamePropertyKeySlot, usernamePropertyKeySeed ^ usernamePropertyKeySeedMask), serverEntry.getUsername());
                    sharedProps.putIfAbsent(passwordPropertyKey(passwordPropertyKeySlot, passwordPropertyKeySeed), serverEntry.getPassword());
                    // directTimeoutFlag is 0, so the base implementation adds no timeout property
                    // in direct mode.
                    this.applyTimeoutProperty(sharedProps, directTimeoutFlag != 0);
                    // This reads getPool(), which reads this.delegate, but the delegate is only
                    // assigned a few lines further down.
                    this.verifyDriverClass(serverEntry);
                    String jdbcUrl = this.buildJdbcUrl(serverEntry);
                    // The single Driver instance, URL and properties are handed to
                    // DatabaseConnection2, which becomes the delegate.
                    databaseConnection2 = new DatabaseConnection2(pool, driverInstance, jdbcUrl, sharedProps);
                    this.delegate = databaseConnection2;
                    break;
                default:
                    // Reached for any ordinal other than 0 or 1. The mode's toString is appended
                    // to a decrypted message.
                    throw new UnsupportedOperationException(unsupportedModeMessage(unsupportedModeSlot, unsupportedModeSeed ^ unsupportedModeSeedMask) + mode);
            }

            // Runs in both modes once the delegate exists. It removes DriverManager's global
            // registration of this driver class, which loading the driver may have created.
            this.deregisterDrivers();
        }
    }

    /**
     * Walks every driver registered with DriverManager and deregisters each one whose runtime
     * class name equals getDriverClassName(). A failure for one driver is ignored so the loop can
     * go on to the rest.
     */
    protected void deregisterDrivers() {
        Enumeration<Driver> drivers = DriverManager.getDrivers();

        while(drivers.hasMoreElements()) {
            Driver d = (Driver)drivers.nextElement();
            // The match is by class name only, so a driver of the same name loaded by another
            // class loader is also removed, if DriverManager lists it to this caller.
            if (d.getClass().getName().equals(this.getDriverClassName())) {
                try {
                    DriverManager.deregisterDriver(d);
                } catch (SQLException ignored) {
                }
            }
        }

    }

    /**
     * Delegates to the pool or the direct driver connection, depending on which one the
     * constructor chose.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return this.delegate.getConnection();
    }

    /**
     * Shutdown is forwarded without any extra cleanup in this class.
     */
    @Override
    public void shutdown() throws SQLException {
        this.delegate.shutdown();
    }

    /**
     * The connection should be one obtained from this connector, so the delegate can release it
     * the way it handed it out.
     */
    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        this.delegate.releaseConnection(connection);
    }

    /**
     * Returns the delegate's pool, so calling this before the constructor assigns the delegate
     * throws NullPointerException.
     */
    @Override
    public ConnectionPool getPool() {
        return this.delegate.getPool();
    }

    // Bootstrap that links every string call site to the static decryptor a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The name argument is not used to find the target. Every call site gets the same static
        // method, found by its descriptor, and asType adapts it to the call site's type. The
        // MutableCallSite allows the target to be replaced later.
        try {
            return new MutableCallSite(lookup.findStatic(AbstractDatabaseConnector.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextCodec.decode("\u0189\u01ab\u01ad\u018d\u01b1\u01d0\u01c8\u01de\u01ca\u0199\u01d7\u01cd\u01db\u01d5\u019e\u01c3\u01e5\u01e4\u01dc\u01e2\u01dc\u01b1",
                    (byte) 113, 65), AbstractDatabaseConnector.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // On any lookup or adaptation failure, the call-site name and type are appended to the
            // message so the failing link can be identified.
            throw new RuntimeException(MessageCodec.reveal("\u056b\u0578\u0577\u053a\u057a\u0576\u0571\u057a\u0585\u0574\u0541\u0574\u0582\u0589\u057f\u0579\u0587\u058d\u0549\u08c3\u08c4\u08cf\u08e3\u08da\u08de\u08d8\u08df\u08e6\u08dc\u055f",
                    (byte) 113, 68) + name + SymbolCodec.decode("\u019b", (byte) 113, 65) + type.toString(),
                    e);
        }
    }

    // Decrypts the string in the given slot once and caches it.
    private static String a(int slot, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived from the seed each call but used only on a cache miss. Different
        // seeds give different keys, so each slot must be read with the seed its ciphertext was
        // made with.
        long key = seed ^ 0x5dL ^ 0xba1703acb761e572L;
        // Checking the cache first means the cipher is set up and run at most once per slot, as
        // long as calls do not overlap.
        if (decryptedStrings[slot] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (3 + 65), (byte) (55 + 14), (byte) (61 + 22),
                        47, (byte) (16 + 51), (byte) (44 + 22), (byte) (7 + 60), (byte) (38 + 9), (byte) (66 + 14), 75,
                        (byte) (5 + 62), (byte) (2 + 81), (byte) (18 + 35), (byte) (67 + 13), (byte) (82 + 15),
                        (byte) (3 + 97), (byte) (59 + 41), (byte) (67 + 38), (byte) (102 + 8), (byte) (83 + 20)},
                        StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (9 + 60), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to get the cipher or key factory is turned into an unchecked exception
                // with a decrypted message. The original exception is not attached.
                throw new RuntimeException(FaultCodec.reveal("\u04ba\u04c7\u04c6\u0489\u04c9\u04c5\u04c0\u04c9\u04d4\u04c3\u0490\u04c3\u04d1\u04d8\u04ce\u04c8\u04d6\u04dc\u0498\u0812\u0813\u081e\u0832\u0829\u082d\u0827\u082e\u0835\u082b",
                        (byte) 54, 68));
            }
            // The key is split into 8 bytes, most significant first, for DESKeySpec. Example: key
            // 0x0102030405060708 gives the bytes 1, 2, 3 … 8, because shifting left by 8i and then
            // right by 56 isolates byte i.
            byte[] b = new byte[8];
            b[0] = (byte) (int) (key >>> 56);
            for (int i0 = 1; i0 < 8; i0++) {
                b[i0] = (byte) (int) (key << i0 * 8 >>> 56);
            }
            // The IV is eight zero bytes, so the same key and ciphertext always decrypt to the
            // same text.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            // The slot's Base64 text is decoded, decrypted and read as UTF-8. A null or malformed
            // slot entry throws here, and nothing is cached for that slot.
            decryptedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[slot])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[slot];
    }

    /**
     * Fills encryptedStrings, slots 0 to 18, with Base64 text produced by helper codec calls. Any
     * failure is rethrown unchanged through rethrow, which makes the static initializer fail.
     */
    private static void initEncryptedStrings() {
        long var5;
        Cipher cipher;
        SecretKeyFactory factory;
        byte[] b;

        try {
            // The key derived here uses a different XOR than a(int, long), which adds 0x5d.
            initKeySeed = 7782262884835103659L;
            var5 = initKeySeed ^ 0xba1703acb761e572L;
            cipher = Cipher.getInstance(new String(new byte[]{(byte) (40 + 28), (byte) (3 + 66),
                    (byte) (37 + 46), (byte) (31 + 16), (byte) (3 + 64), (byte) (6 + 60), (byte) (54 + 13),
                    (byte) (34 + 13), (byte) (71 + 9), 75, (byte) (46 + 21), (byte) (41 + 42), (byte) (49 + 4),
                    (byte) (30 + 50), (byte) (72 + 25), (byte) (83 + 17), (byte) (64 + 36), (byte) (50 + 55), 110,
                    (byte) (31 + 72)}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (18 + 50), 69,
                    (byte) (29 + 54)}, StandardCharsets.UTF_8));
            b = new byte[8];
            b[0] = (byte) (int) (var5 >>> 56);

            for (int i1 = 1; i1 < 8; ++i1) {
                b[i1] = (byte) (int) (var5 << i1 * 8 >>> 56);
            }

            // This cipher is set up once here with its own derived key. The accessor path uses
            // a(int, long), which builds its own cipher for each slot it decrypts.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));

            // With len at 1, the loop body runs once, for i equal to 0.
            int len = 1;
            for (int i = 0; i < len; ++i) {
                switch (i) {
                    case 0:
                        // Each slot's text comes from a codec call whose last two arguments select
                        // the decoding. Slot indices here must match the slot fields set in the
                        // static initializer.
                        encryptedStrings[0] = KeyCodec.reveal("\u0521\u0516\u0512\u0531\u052f\u0509\u0528\u04fd\u04f9\u04fa\u0537\u052a\u04fa\u053e\u053b\u0546\u0546\u0512\u0533\u0528\u0512\u0549\u0510\u0511",
                                (byte) 88, 68);
                        encryptedStrings[1] = ValueCodec.reveal("\u0529\u0521\u0531\u050e\u050f\u04f7\u0537\u04fa\u052c\u04f1\u051c\u050b\u04fe\u0511\u0518\u0502\u053b\u0527\u0527\u0501\u0519\u0546\u0547\u0537\u0537\u0549\u052e\u0542\u0521\u0547\u052f\u0521",
                                (byte) 88, 68);
                        encryptedStrings[2] = LabelCodec.reveal("\u051e\u0506\u052d\u04f4\u0532\u0511\u051d\u052d\u04f7\u053d\u0538\u0500\u050b\u04fc\u051d\u0515\u0502\u0526\u051d\u0539\u0521\u0539\u0510\u0511",
                                (byte) 88, 68);
                        encryptedStrings[3] = PhraseCodec.reveal("\u04f1\u0533\u04f1\u051a\u052b\u051a\u0511\u053e\u0535\u04fc\u04f7\u0505",
                                (byte) 88, 68);
                        encryptedStrings[4] = TokenCodec.reveal("\u04f1\u0511\u0505\u0515\u0516\u0536\u0506\u0519\u0515\u052a\u0508\u04fd\u04fd\u053f\u052f\u0542\u04f8\u0526\u0547\u0538\u0534\u0526\u051b\u052d\u0527\u050c\u0508\u051f\u0543\u0551\u051e\u0531",
                                (byte) 88, 68);
                        encryptedStrings[5] = ValueCodec.restore("\u0564\u057e\u058b\u0590\u0559\u058e\u057d\u0564\u054d\u058a\u055f\u055c",
                                (byte) 88, 69);
                        encryptedStrings[6] = SymbolCodec.reveal("\u0534\u0532\u052a\u051a\u04f8\u04f6\u0531\u0513\u0527\u0539\u052e\u053d\u04fa\u04fc\u050e\u0515\u051e\u0532\u0543\u0545\u0526\u0513\u0510\u0511",
                                (byte) 88, 68);
                        encryptedStrings[7] = WordCodec.reveal("\u0506\u04f4\u0530\u050b\u051a\u0530\u051b\u0533\u04fe\u053c\u04f8\u0532\u053b\u0515\u0515\u04fd\u0515\u0517\u0536\u0509\u051c\u0549\u0510\u0511",
                                (byte) 88, 68);
                        encryptedStrings[8] = EntryCodec.unmask("\u0517\u04e9\u04f6\u0507\u0538\u053c\u0507\u0518\u053f\u0529\u0510\u052a\u0514\u04f5\u0536\u0513\u0514\u052f\u0524\u04ff\u0507\u0541\u0504\u050d\u050c\u0530\u0540\u0520\u051a\u053e\u0546\u0531\u0515\u0557\u0537\u052b\u0515\u055b\u050e\u053a\u0510\u0539\u051a\u052b\u053a\u0541\u0537\u053b\u0558\u0526\u0556\u0568\u0563\u0533\u0530\u0531",
                                (byte) 88, 67);
                        encryptedStrings[9] = RecordCodec.restore("\u055d\u054b\u0587\u0562\u0571\u0587\u0572\u058a\u0555\u0593\u054f\u0589\u0592\u056c\u056c\u0554\u056c\u056e\u058d\u0560\u0573\u05a0\u0567\u0568",
                                (byte) 88, 69);
                        encryptedStrings[10] = FieldCodec.unscramble("\u019f\u01a4\u0177\u01a3\u019e\u01ad\u01a4\u016e\u01ae\u0186\u019c\u0180\u01a4\u017d\u0193\u01a6\u0192\u01b4\u01a6\u0195\u01a6\u017d\u01bf\u0194\u0191\u0178\u019b\u01bf\u018e\u01b9\u01a6\u01a8\u01a0\u01a5\u01c5\u01be\u01a3\u0186\u018c\u01a6\u01a7\u01bf\u01c4\u0197",
                                (byte) 88, 66);
                        encryptedStrings[11] = ValueCodec.unmask("\u052e\u050d\u052f\u050b\u04fa\u04f2\u051c\u04f5\u04f9\u051d\u0514\u0505",
                                (byte) 88, 67);
                        encryptedStrings[12] = NoteCodec.unwrap("\u0588\u055e\u0589\u055e\u055d\u0570\u0594\u0568\u0587\u0568\u0566\u0595\u0586\u0590\u0599\u0593\u0594\u057a\u056d\u0558\u0592\u05a0\u0567\u0568",
                                (byte) 88, 70);
                        encryptedStrings[13] = HintCodec.reveal("\u050b\u0517\u04f8\u0513\u04f3\u0538\u0519\u0506\u053a\u050a\u0541\u04f7\u0517\u053d\u052d\u0513\u0523\u0517\u0514\u0523\u0504\u0545\u052a\u053b\u0507\u0540\u052f\u051f\u050a\u052c\u052b\u0536",
                                (byte) 88, 68);
                        encryptedStrings[14] = RecordCodec.reveal("\u0521\u0516\u0512\u0531\u052f\u0509\u0528\u04fd\u04f9\u04fa\u0537\u052a\u04fa\u053e\u053b\u0546\u0546\u0512\u0533\u0528\u0512\u0549\u0510\u0511",
                                (byte) 88, 68);
                        encryptedStrings[15] = TermCodec.reveal("\u0503\u052d\u04f5\u0530\u0518\u0517\u04f5\u0514\u04f8\u050a\u051c\u0520\u04f4\u0523\u051e\u0501\u04f8\u0535\u0514\u0514\u0524\u0549\u0510\u0511",
                                (byte) 88, 68);
                        encryptedStrings[16] = NameCodec.reveal("\u050f\u052f\u04f2\u0510\u04f7\u04fa\u0538\u052f\u051c\u053c\u04fe\u0501\u052d\u0515\u04fe\u0516\u0544\u0548\u0544\u0532\u0519\u0523\u0510\u0511",
                                (byte) 88, 68);
                        encryptedStrings[17] = WordCodec.reveal("\u0535\u052f\u04f7\u052d\u0529\u0506\u053b\u050b\u052c\u0527\u04fd\u04fa\u04f4\u0521\u051f\u053f\u0539\u0543\u0526\u0536\u053b\u0536\u0548\u051c\u0516\u052a\u054b\u0503\u052b\u053b\u0555\u051f",
                                (byte) 88, 68);
                        encryptedStrings[18] = LineCodec.restore("\u057c\u0564\u054f\u054b\u055e\u054c\u0589\u0553\u057e\u0550\u0570\u0563\u0551\u056b\u056c\u0579\u059d\u055a\u0557\u0574\u055d\u05a3\u058b\u0579\u05a2\u0565\u057e\u0590\u0579\u0578\u0596\u0586\u0579\u058a\u05a1\u0568\u05b0\u05b1\u0584\u05a8\u05a0\u05b2\u058d\u0581\u0574\u05b6\u0584\u057c\u0590\u05b3\u059f\u0580\u0594\u05b0\u0587\u0588",
                                (byte) 88, 69);
                        // After this break every slot from 0 to 18 has been assigned, which
                        // matches the array length of 19.
                        break;
                    case 1:
                        encryptedStrings[0] = QuoteCodec.unmask("\u0521\u0516\u0512\u0531\u052f\u0509\u0528\u04fd\u04f9\u04fa\u0536\u052c\u0523\u053d\u0541\u0541\u0511\u0518\u053d\u053b\u0529\u0508\u0514\u0538\u0540\u0506\u0546\u051e\u0529\u0521\u0526\u0527",
                                (byte) 88, 67);
                        encryptedStrings[1] = GlyphCodec.unwrap("\u0580\u0578\u0588\u0565\u0566\u054e\u058e\u0551\u0583\u0548\u0573\u0562\u0555\u0568\u056f\u0559\u0592\u057e\u057e\u0558\u0570\u0592\u057e\u058d\u0593\u0565\u0594\u0583\u0573\u05a5\u0597\u057f",
                                (byte) 88, 70);
                        encryptedStrings[2] = TitleCodec.unscramble("\u0190\u0178\u019f\u0166\u01a4\u0183\u018f\u019f\u0169\u01af\u01aa\u0170\u0172\u01ac\u019e\u018c\u01a2\u0188\u0172\u0197\u01a7\u0185\u0182\u0183",
                                (byte) 88, 66);
                        encryptedStrings[3] = CaptionCodec.restore("\u0545\u0557\u0566\u0565\u054e\u058b\u0550\u057e\u054b\u056c\u056b\u055c",
                                (byte) 88, 69);
                        encryptedStrings[4] = ValueCodec.restore("\u0548\u0568\u055c\u056c\u056d\u058d\u055d\u0570\u056c\u0581\u055f\u0554\u0554\u0596\u0586\u0599\u054f\u057d\u059e\u058f\u058b\u058c\u056b\u0591\u0599\u05a0\u0580\u059a\u0595\u0589\u056a\u05ac",
                                (byte) 88, 69);
                        encryptedStrings[5] = MessageCodec.restore("\u0558\u058d\u0546\u0571\u0567\u0580\u056d\u0553\u055d\u058c\u055f\u055c",
                                (byte) 88, 69);
                        encryptedStrings[6] = PromptCodec.unmask("\u0534\u0532\u052a\u051a\u04f8\u04f6\u0531\u0513\u0527\u0539\u0530\u052f\u0521\u04f9\u0522\u0539\u0520\u0540\u0520\u0545\u0525\u0513\u0510\u0511",
                                (byte) 88, 67);
                        encryptedStrings[7] = NoticeCodec.decode("\u0178\u0166\u01a2\u017d\u018c\u01a2\u018d\u01a5\u0170\u01ae\u016c\u0180\u019f\u017e\u017f\u01ae\u018f\u0179\u01b8\u0187\u0187\u01b7\u01ad\u01bc\u01ac\u01b2\u01b1\u0175\u01ad\u019f\u01ae\u01b1",
                                (byte) 88, 65);
                        encryptedStrings[8] = RecordCodec.reveal("\u0517\u04e9\u04f6\u0507\u0538\u053c\u0507\u0518\u053f\u0529\u0510\u052a\u0514\u04f5\u0536\u0513\u0514\u052f\u0524\u04ff\u0507\u0541\u0504\u050d\u050c\u0530\u0540\u0520\u051a\u053e\u0546\u0531\u0515\u0557\u0537\u052b\u0515\u055b\u050e\u053a\u0510\u0539\u0518\u055e\u052f\u052c\u0538\u053f\u051d\u053e\u0541\u0566\u0563\u054c\u0540\u055f\u0540\u055e\u0522\u056d\u0543\u0531\u0575\u052c",
                                (byte) 88, 68);
                        encryptedStrings[9] = BannerCodec.unwrap("\u055d\u054b\u0587\u0562\u0571\u0587\u0572\u058a\u0555\u0593\u054e\u0560\u0578\u059b\u0575\u059d\u058b\u055c\u0555\u0573\u058a\u058e\u0576\u0575\u0592\u0591\u0580\u059a\u0583\u0586\u05a4\u058b",
                                (byte) 88, 70);
                        encryptedStrings[10] = NoticeCodec.unmask("\u052d\u0532\u0505\u0531\u052c\u053b\u0532\u04fc\u053c\u0514\u052a\u050e\u0532\u050b\u0521\u0534\u0520\u0542\u0534\u0523\u0534\u050b\u054d\u0522\u051f\u0506\u0529\u054d\u051c\u0547\u0534\u0536\u0543\u0522\u0513\u0548\u0547\u0513\u054c\u0557\u0546\u0554\u0528\u0525",
                                (byte) 88, 67);
                        encryptedStrings[11] = WordCodec.reveal("\u050c\u0513\u0512\u04f0\u0526\u0528\u052c\u051a\u04f5\u052c\u050c\u0505",
                                (byte) 88, 68);
                        encryptedStrings[12] = LabelCodec.unwrap("\u0588\u055e\u0589\u055e\u055d\u0570\u0594\u0568\u0587\u0568\u0566\u0570\u0565\u0592\u0574\u055a\u055b\u0599\u058c\u0570\u055b\u0590\u0567\u0568",
                                (byte) 88, 70);
                        encryptedStrings[13] = TextCodec.unwrap("\u0562\u056e\u054f\u056a\u054a\u058f\u0570\u055d\u0591\u0561\u0598\u054e\u056e\u0594\u0584\u056a\u057a\u056e\u056b\u057a\u055b\u059c\u0590\u055b\u057f\u0591\u05a8\u057f\u05a9\u059c\u05a9\u057c",
                                (byte) 88, 70);
                        encryptedStrings[14] = TitleCodec.unscramble("\u0193\u0188\u0184\u01a3\u01a1\u017b\u019a\u016f\u016b\u016c\u01a9\u0190\u019e\u017f\u0180\u01b0\u01a9\u0182\u01b5\u018d\u0191\u0173\u019c\u0187\u01b9\u018f\u019d\u01b3\u01af\u01a2\u0183\u01a7",
                                (byte) 88, 66);
                        encryptedStrings[15] = LabelCodec.reveal("\u0503\u052d\u04f5\u0530\u0518\u0517\u04f5\u0514\u04f8\u050a\u051c\u04fc\u0500\u0543\u0530\u051c\u0526\u053f\u053f\u051c\u0545\u0539\u0510\u0511",
                                (byte) 88, 68);
                        encryptedStrings[16] = StatusCodec.decode("\u0181\u01a1\u0164\u0182\u0169\u016c\u01aa\u01a1\u018e\u01ae\u016f\u01a5\u0184\u0192\u016d\u0185\u018c\u01a9\u0171\u019b\u01bb\u01bb\u01b0\u0198\u01bd\u017e\u017f\u01c0\u019d\u01c3\u0184\u017d",
                                (byte) 88, 65);
                        encryptedStrings[17] = StatusCodec.unwrap("\u058c\u0586\u054e\u0584\u0580\u055d\u0592\u0562\u0583\u057e\u0554\u0551\u054b\u0578\u0576\u0596\u0590\u059a\u057d\u058d\u0592\u057f\u0555\u0592\u059f\u05a4\u059c\u0586\u057e\u0575\u057a\u059b",
                                (byte) 88, 70);
                        encryptedStrings[18] = ReportCodec.decode("\u0197\u017f\u016a\u0166\u0179\u0167\u01a4\u016e\u0199\u016b\u018b\u017e\u016c\u0186\u0187\u0194\u01b8\u0175\u0172\u018f\u0178\u01be\u01a6\u0194\u01bd\u0180\u0199\u01ab\u0194\u0193\u01b1\u01a1\u0194\u01a5\u01bc\u0183\u01cb\u01cc\u019f\u01c3\u01bb\u01cd\u01a8\u01a1\u018a\u01bd\u0193\u01c2\u01b9\u01af\u01b4\u0195\u01a4\u01b5\u01a2\u01a3",
                                (byte) 88, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = NoticeCodec.decode("\u0177\u0164\u015c\u019d\u0185\u019a\u0199\u0161\u0189\u017f\u0172\u01a7\u01a9\u0188\u019f\u016f\u0183\u0189\u018c\u0176\u01ba\u0189\u0191\u018e\u018f\u017d\u01ba\u01c0\u01c5\u0193\u01a2\u01a2",
                                (byte) 88, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = TextCodec.restore("\u0588\u054c\u054e\u0550\u056f\u0581\u057e\u0572\u0590\u0582\u056b\u055c",
                                (byte) 88, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable var15) {
            // rethrow's generic throw lets checked exceptions leave this void method without being
            // declared or wrapped. The static initializer then fails with the original throwable.
            throw rethrow(var15);
        }
    }

    /**
     * Throws the given throwable as an unchecked type through generic erasure. The declared
     * RuntimeException return type lets callers write "throw rethrow(t)" so the compiler sees the
     * method ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds the linked call site. The first call links it through the bootstrap handle, and
     * a LinkageError is stored so later calls rethrow the same error instead of trying again.
     * Every accessor below follows this pattern with its own cell.
     */
    private static String requiredClassName(int slot, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Only the first value stored in cell 0 is kept, so when two threads link at the
                // same time both end up using the same call site.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String type. The Linkage.site check compares
            // the target type with decryptorType() so this call matches it.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            // Exceptions from decryption, including checked crypto exceptions, pass through
            // unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches a handle to the bootstrap method c. A reflective failure is converted by
     * Linkage.failure and stored as a LinkageError, so every accessor that needs the handle sees
     * the same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AbstractDatabaseConnector.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get() throws the stored error if linking failed, so callers only ever receive a usable
        // handle.
        return (MethodHandle) linked.get();
    }

    /**
     * Matches c's signature: a lookup, a name and a method type, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The accessor signature, (int, long) returning String. It must equal the parameter and return
     * types of a(int, long) after asType.
     */
    private static MethodType decryptorType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Builds the message for the failed required-class check, using cell 2. A linking failure
     * cached here is thrown again from the static initializer's catch block.
     */
    private static String requiredClassMissingMessage(int slot, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3 supplies the text that comes before the pool name when the driver class check in
     * verifyDriverClass fails.
     */
    private static String driverMissingPrefix(int slot, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4 supplies the text that comes after the pool name in the same driver-check message.
     */
    private static String driverMissingSuffix(int slot, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5 gives the property key that applyTimeoutProperty fills with the millisecond timeout.
     */
    private static String timeoutPropertyKey(int slot, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6 gives the start of the message thrown when the plugin does not accept the pool's
     * storage config.
     */
    private static String unsupportedPoolPrefix(int slot, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7 gives the end of that rejection message, placed after the pool name.
     */
    private static String unsupportedPoolSuffix(int slot, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8 gives the key of the first default connection property, which is added only if it is
     * absent.
     */
    private static String firstPropertyKey(int slot, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9 gives the value stored under the first default key.
     */
    private static String firstPropertyValue(int slot, long seed) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10 gives the key of the second default connection property.
     */
    private static String secondPropertyKey(int slot, long seed) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11 gives the value for the second default property, decrypted with the seed as it
     * stands and no mask.
     */
    private static String secondPropertyValue(int slot, long seed) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12 gives the suffix added to the lower-case plugin name to form the pool name.
     */
    private static String poolNameSuffix(int slot, long seed) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13 gives the text before the driver class name when the direct-mode driver cannot be
     * loaded.
     */
    private static String driverNotFoundPrefix(int slot, long seed) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14 gives the text between the driver class name and the class loader's name in that
     * message.
     */
    private static String driverNotFoundInfix(int slot, long seed) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15 gives the text before the driver class name when the driver cannot be instantiated
     * or accessed.
     */
    private static String driverInstantiationPrefix(int slot, long seed) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16 gives the text after the driver class name in the instantiation failure message.
     */
    private static String driverInstantiationSuffix(int slot, long seed) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 17 gives the property key under which direct mode stores the username.
     */
    private static String usernamePropertyKey(int slot, long seed) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 18 gives the property key under which direct mode stores the password.
     */
    private static String passwordPropertyKey(int slot, long seed) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 19, the last of the 20 cells, gives the message for a mode ordinal other than 0 or 1.
     */
    private static String unsupportedModeMessage(int slot, long seed) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", decryptorType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(slot, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and bootstrap handle, one cell each.
    private static final class Linkage {
        /**
         * Twenty cells: cell 1 holds the bootstrap handle and the other 19 hold one call site per
         * accessor. Entries are only ever set from null, so once written a cell never changes.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of value and error is meaningful. A non-null error means linking failed.
         */
        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Compare-and-set from null means the first writer wins. Reading the cell back returns the
         * winner's entry, not necessarily the one this caller made.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A cached failure is thrown on every use, so a broken link fails the same way each time
         * rather than being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with its arguments in order: lookup, name, type. The result must be
         * a CallSite whose target type equals the requested type, which is arguments[2]. Other
         * failures are wrapped in BootstrapMethodError, while Errors are passed on unchanged.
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
         * Checks that the bootstrap takes a Lookup first and has at least two parameters, then
         * runs it and passes the result through an identity handle of the class in arguments[2].
         * That converts the result to that type or fails.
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
         * Maps a reflective exception to the matching LinkageError. A LinkageError cause is
         * returned directly. Otherwise the later checks replace the default
         * IncompatibleClassChangeError, and the cause is the original exception's cause when there
         * is one.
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
         * Same unchecked rethrow as the outer rethrow. It lets accessors rethrow any Throwable
         * from invokeExact without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

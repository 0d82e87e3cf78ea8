/*
 * Builds the SQL connection source for a plugin's database layer, then forwards every SqlExecutor
 * call to it. The constructor has the plugin's class-loader factory load the configured dependency
 * and adds default data-source properties. By the factory kind's ordinal it then either configures
 * a HikariCP pool or loads a JDBC Driver directly, with subclasses supplying the driver class
 * name, the JDBC URL and extra Hikari settings. Property keys and message texts come from static
 * decodeSite methods, each linked once through a call site cached in CallSiteLinkage and backed by
 * the decrypting lookup a. The static initializer needs its steps in order: numeric fields, array
 * sizing, initCrypto, then a class check that stops class initialization if the decoded class is
 * absent.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Subclasses choose the driver, and after construction everything is delegation to the single
 * dataSource, so the branch taken in the constructor decides how getConnection, releaseConnection
 * and disconnect behave for the object's whole life.
 */
public abstract class AbstractConnectionPool implements SqlExecutor {

    /**
     * Assigned once in the constructor switch: a SqlConnectionHolder around a Hikari pool for
     * ordinal 0, or a PooledDatabaseConnection over a raw Driver for ordinal 1. Any other ordinal
     * throws before assignment, so a constructed instance never holds null here.
     */
    private final SqlExecutor dataSource;

    /**
     * Used by the direct-driver branch to load the Driver, by checkDriverClass and by
     * deregisterDrivers; all three load or compare by this exact binary name, so it must return
     * the same fully qualified class name every time.
     */
    protected abstract String getDriverClassName();

    /**
     * Only the direct-driver branch calls this, after checkDriverClass has passed; the Hikari
     * branch does not call it.
     */
    protected abstract String getJdbcUrl(ConnectionInfoSource connectionInfo);

    /**
     * Called in the Hikari branch after the pool name is set but before the fixed size, lifetime
     * and timeout settings, so values the subclass writes for those four are overwritten; the
     * optional configManipulator runs after it and can override anything.
     */
    protected abstract void applyConfig(HikariConfig config, ConnectionInfoSource connectionInfo);

    /**
     * The factory kind is switched on by ordinal, so reordering the DataSourceFactoryKind
     * constants changes which branch each kind takes. configManipulator may be null and is
     * consulted only by ordinal 0.
     */
    protected AbstractConnectionPool(
            ConfigTarget databaseConfig,
            PluginFacade<?> plugin,
            ConnectionInfoSource connectionInfoSource,
            @Nullable Consumer<HikariConfig> configManipulator,
            DataSourceFactoryKind factoryKind
    ) {
        ClassLoaderFactory lang = plugin.getLang();

        // dependencyCount and dependencyIndex evaluate to 1 and 0 in the static block, so this is
        // a one-element array holding only the configured database dependency.
        Dependency[] dependencies = new Dependency[dependencyCount];
        dependencies[dependencyIndex] = databaseConfig.getDependency();
        // A false result aborts construction with a RuntimeException whose message puts the
        // config's display name between two decoded texts; no data source has been built at this
        // point.
        if (!lang.loadDependencies(dependencies)) {
            throw new RuntimeException(decodeSite2(keyPart22, keyPart43) + databaseConfig.getDisplayName() + decodeSite3(keyPart20, keyPart3));
        }

        // The entries added below go into the object returned by getProperties.
        Properties dataSourceProperties = connectionInfoSource.getProperties();
        // putIfAbsent makes the decoded pair only a default: if the connection info already maps
        // this key, that value survives untouched.
        dataSourceProperties.putIfAbsent(decodeSite4(keyPart6 & keyPart12, keyPart46), decodeSite5(keyPart9, keyPart5 ^ seedLow));
        // Second default entry, with the same keep-what-is-there rule.
        dataSourceProperties.putIfAbsent(decodeSite6(keyPart41, keyPart36 ^ keyPart48), decodeSite7(keyPart17 & keyPart10, keyPart45));

        switch (factoryKind.ordinal()) {
            // pooled through HikariCP
            case 0: {
                HikariConfig config = new HikariConfig();
                // Lowercasing with Locale.ENGLISH keeps the pool name independent of the server's
                // default locale, where for example a Turkish locale maps 'I' to a dotless 'ı'; a
                // decoded suffix is then appended.
                config.setPoolName(plugin.getName2().toLowerCase(Locale.ENGLISH) + decodeSite8(poolNameSuffix, keyPart34 ^ keyPart4));
                applyConfig(config, connectionInfoSource);
                // maximumPoolSize and minimumIdle both evaluate to 10 in the static block, so the
                // pool is sized at a fixed ten connections.
                config.setMaximumPoolSize(maximumPoolSize);
                config.setMinimumIdle(minimumIdle);
                // maxLifetimeMinutes is 30, giving 1,800,000 ms; connectionTimeoutSeconds on the
                // next line is 5, giving 5,000 ms.
                config.setMaxLifetime(TimeUnit.MINUTES.toMillis(maxLifetimeMinutes));
                config.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeoutSeconds));
                // autoCommitEnabled is 1, so this branch passes true and the decoded timeout entry
                // is added unless the properties already hold one; the field has no other use.
                applyOptionalTimeout(dataSourceProperties, autoCommitEnabled != 0);
                // Handed over only after all defaults are merged in, so the pool sees the final
                // property set.
                config.setDataSourceProperties(dataSourceProperties);
                // Runs after every fixed setting, so the manipulator has the last word on the
                // config before the pool is built.
                if (configManipulator != null) {
                    configManipulator.accept(config);
                }
                DatabaseConnectionPool dataSource1 = new DatabaseConnectionPool(config);
                // The holder is given the database config as well, so getDatabaseConfig can answer
                // through it.
                dataSource = new SqlConnectionHolder(databaseConfig, dataSource1);
                break;
            }
            // direct connections through the JDBC driver
            case 1: {
                // The concrete subclass's loader resolves the driver, so the driver class must be
                // visible to that loader.
                ClassLoader classLoader = getClass().getClassLoader();
                Driver driver;
                try {
                    Class<?> driverClass = classLoader.loadClass(getDriverClassName());
                    // Class.newInstance needs an accessible no-argument constructor; its
                    // InstantiationException and IllegalAccessException are wrapped with the cause
                    // kept, while ClassNotFoundException is wrapped without one.
                    driver = (Driver) driverClass.newInstance();
                } catch (ClassNotFoundException e) {
                    // The loader's class name goes into the message so it is clear which loader
                    // could not see the driver.
                    throw new RuntimeException(decodeSite9(keyPart7 & keyPart15, keyPart35) + getDriverClassName() + decodeSite10(keyPart19, keyPart1 ^ keyPart23) + classLoader.getClass().getCanonicalName());
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(decodeSite11(keyPart47, keyPart21) + getDriverClassName() + decodeSite12(keyPart27 & keyPart2, keyPart42), e);
                }

                // Credentials go in as defaults under decoded keys, so credentials already present
                // are not replaced. A null user or password throws NullPointerException here,
                // because Properties, being a Hashtable, rejects null values.
                dataSourceProperties.putIfAbsent(decodeSite13(keyPart28, keyPart31 ^ keyPart26), connectionInfoSource.getUser());
                dataSourceProperties.putIfAbsent(decodeSite14(keyPart49, keyPart25 ^ keyPart29), connectionInfoSource.getPassword());
                // cachePrepStmts is 0, so this branch passes false and the timeout default is not
                // added; the field has no other use.
                applyOptionalTimeout(dataSourceProperties, cachePrepStmts != 0);

                // This check uses Class.forName, which resolves through AbstractConnectionPool's
                // own loader rather than the subclass loader used above; a miss throws a
                // RuntimeException naming the database config.
                checkDriverClass(connectionInfoSource);
                String jdbcUrl = getJdbcUrl(connectionInfoSource);
                // The Driver instance, URL and merged properties are passed on directly, without
                // going through DriverManager.
                PooledDatabaseConnection dataSource1 = new PooledDatabaseConnection(databaseConfig, driver, jdbcUrl, dataSourceProperties);
                dataSource = dataSource1;
                break;
            }
            default: {
                // Any ordinal other than 0 or 1 throws, naming the kind through its toString.
                throw new UnsupportedOperationException(decodeSite15(unsupportedSeed & unsupportedMask, keyPart8) + factoryKind);
            }
        }

        // Reached only when a branch completed. Any DriverManager registration of the same driver
        // class is removed, so later DriverManager lookups cannot pick it up; the direct branch
        // keeps its own Driver object, which it did not obtain from DriverManager.
        deregisterDrivers();
    }

    /**
     * The default implementation only checks that the driver class name resolves; connectionInfo
     * is not read.
     */
    protected void checkDriverClass(ConnectionInfoSource connectionInfo) {
        try {
            Class.forName(getDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(decodeSite16(keyPart37, keyPart13 ^ keyPart14) + getDatabaseConfig().getDisplayName() + decodeSite17(keyPart11, keyPart50 ^ keyPart40), e);
        }
    }

    /**
     * The added value is keyPart44 seconds in milliseconds; keyPart44 is 30 in the static block,
     * so the entry is the string "30000". A value already present is kept because of putIfAbsent.
     */
    protected void applyOptionalTimeout(Properties properties, boolean useTimeout) {
        if (useTimeout) {
            properties.putIfAbsent(decodeSite18(keyPart18, keyPart39 ^ keyPart51), String.valueOf(TimeUnit.SECONDS.toMillis(keyPart44)));
        }
    }

    protected void deregisterDrivers() {
        // removes every registered driver of this pool's driver class from the DriverManager
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        // DriverManager.getDrivers lists only drivers the caller's class loader can access, so
        // drivers registered from unrelated loaders stay registered.
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            // Matching is by class-name string, not Class identity, so a listed driver with the
            // same name from another loader is removed as well.
            if (driver.getClass().getName().equals(getDriverClassName())) {
                try {
                    // A failed deregistration is swallowed so the loop still reaches the remaining
                    // drivers.
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Plain delegation: pooling, timeouts and errors are whatever dataSource provides.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return dataSource.getConnection();
    }

    /**
     * Pairs with getConnection; the delegate decides what releasing means for its kind of
     * connection.
     */
    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        dataSource.releaseConnection(connection);
    }

    /**
     * Forwarded with no cleanup of its own; driver deregistration already happened at
     * construction.
     */
    @Override
    public void disconnect() throws SQLException {
        dataSource.disconnect();
    }

    /**
     * Answered by the delegate, which both branches constructed with databaseConfig.
     */
    @Override
    public ConfigTarget getDatabaseConfig() {
        return dataSource.getDatabaseConfig();
    }

    /**
     * Base64 ciphertexts, filled by initCrypto at indices 0 to 18 and read by a.
     */
    private static String[] encodedStrings;
    /**
     * Per-index cache of decrypted text, sharing indices with encodedStrings; a null slot means
     * not decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Both counts evaluate to 19 in the static block and set the lengths of the two arrays.
     */
    private static int encodedStringCount;
    private static int decodedStringCount;
    /**
     * Assigned in initCrypto and XORed with a fixed constant to form that method's key.
     */
    private static long desKeySeed;

    /**
     * Prepares a cipher and key the same way a does, then fills encodedStrings; any failure,
     * checked or not, is rethrown unchanged through sneakyThrow and so surfaces from the static
     * initializer.
     */
    private static void initCrypto() {
        try {
            desKeySeed = -4886696663129674440L;
            // a XORs the same constant, plus 0x2D, into the long it is given.
            long key = desKeySeed ^ 0x35F5428DAAB53341L;

            byte[] encodedString = {};
            byte[] decodedString = {};

            Cipher cipher = Cipher.getInstance(new String(encodedString, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(decodedString, StandardCharsets.UTF_8));
            // Splits the 64-bit key into eight bytes, most significant first: shifting left by 8·i
            // moves byte i to the top and >>> 56 brings it back down. For 0x0102030405060708 the
            // array is 01, 02, 03, 04, 05, 06, 07, 08.
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < desKey.length; i++) {
                desKey[i] = (byte) (key << (i * 8) >>> 56);
            }
            // DESKeySpec takes the first eight bytes of the array as the key.
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(desKey));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            // With a bound of 1, the loop runs once with j equal to 0, and that pass fills slots 0
            // to 18, so encodedStrings must already hold at least 19 slots.
            int i = 1;
            for (int j = 0; j < i; ++j) {
                switch (j) {
                    case 0:
                        encodedStrings[0] = StringDecoderB.decodeValue("", (byte) 43, 69);
                        encodedStrings[1] = ChannelStringsD.decodeString("", (byte) 43, 65);
                        encodedStrings[2] = ErrorMessageDecoder.decodeEntry("", (byte) 43, 70);
                        encodedStrings[3] = EncodedStringDecoder2.decodeValue("", (byte) 43, 69);
                        encodedStrings[4] = StringDecoderB.decodeString("", (byte) 43, 65);
                        encodedStrings[5] = StringDecoder8.decodeValue("", (byte) 43, 69);
                        encodedStrings[6] = ChannelStringsD.decodeMessage("", (byte) 43, 68);
                        encodedStrings[7] = StringDecoder8.decodeString("", (byte) 43, 65);
                        encodedStrings[8] = KeyedTextDecoder.decodeText("", (byte) 43, 66);
                        encodedStrings[9] = CipherUtil.decodeValue("", (byte) 43, 69);
                        encodedStrings[10] = StringDecoderG.decodeString("", (byte) 43, 65);
                        encodedStrings[11] = StringDecoder7.decodeMessage("", (byte) 43, 68);
                        encodedStrings[12] = AddressFilter.decodeText("", (byte) 43, 66);
                        encodedStrings[13] = ChannelStringsG.decodeText("", (byte) 43, 66);
                        encodedStrings[14] = StringDecoder22.decodeValue("", (byte) 43, 69);
                        encodedStrings[15] = MethodDescriptorDecoder.decodeMessage("", (byte) 43, 68);
                        encodedStrings[16] = ReflectionUtil.decodeText("", (byte) 43, 66);
                        encodedStrings[17] = CipherUtil.decodeName("", (byte) 43, 67);
                        encodedStrings[18] = KeyedTextDecoder.decodeName("", (byte) 43, 67);
                        break;
                    case 1:
                        encodedStrings[0] = ChannelStringsD.decodeString("", (byte) 43, 65);
                        encodedStrings[1] = ConnectionLimiter.decodeMessage("", (byte) 43, 68);
                        encodedStrings[2] = ConnectionLimiter.decodeMessage("", (byte) 43, 68);
                        encodedStrings[3] = ChannelStringsF.decodeName("", (byte) 43, 67);
                        encodedStrings[4] = ChallengeStore.decodeText("", (byte) 43, 66);
                        encodedStrings[5] = StringDecoderG.decodeValue("", (byte) 43, 69);
                        encodedStrings[6] = MethodDescriptorDecoder.decodeEntry("", (byte) 43, 70);
                        encodedStrings[7] = MethodDescriptorDecoder.decodeMessage("", (byte) 43, 68);
                        encodedStrings[8] = ChannelStringsG.decodeEntry("", (byte) 43, 70);
                        encodedStrings[9] = EncodedStringDecoder.decodeEntry("", (byte) 43, 70);
                        encodedStrings[10] = ChannelStringsG.decodeText("", (byte) 43, 66);
                        encodedStrings[11] = StringDecoderC.decodeMessage("", (byte) 43, 68);
                        encodedStrings[12] = EncodedStringDecoder2.decodeText("", (byte) 43, 66);
                        encodedStrings[13] = CipherTextDecoder.decodeEntry("", (byte) 43, 70);
                        encodedStrings[14] = ConnectionLimiter.decodeMessage("", (byte) 43, 68);
                        encodedStrings[15] = StringDecoderA.decodeEntry("", (byte) 43, 70);
                        encodedStrings[16] = StringDecoder7.decodeEntry("", (byte) 43, 70);
                        encodedStrings[17] = ErrorMessageDecoder.decodeValue("", (byte) 43, 69);
                        encodedStrings[18] = CipherUtil.decodeEntry("", (byte) 43, 70);
                        break;
                    case 2:
                        encodedStrings[0] = EncodedStringDecoder2.decodeValue("", (byte) 43, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoder.decodeString("", (byte) 43, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // sneakyThrow lets a checked exception leave this method even though it declares none.
            throw sneakyThrow(t);
        }
    }

    /**
     * Takes a Lookup, a name and a MethodType. It finds the static method of this class named by
     * the single character 'a', with a type read from a decoded descriptor, adapts it with asType
     * to the requested type, and wraps it in a MutableCallSite, whose target could later be
     * swapped.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            AbstractConnectionPool.class,
                            new String(new byte[]{(byte) 'a'}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(ChallengeStore.decodeMessage("", (byte) 109, 68), AbstractConnectionPool.class.getClassLoader())
                    ).asType(type)
            );
        } catch (Exception ex) {
            // Lookup or adaptation failures are wrapped with the requested name and type in the
            // message.
            throw new RuntimeException(ChannelStringsD.decodeMessage("", (byte) 109, 68) + name + CipherUtil.decodeString("", (byte) 109, 65) + type.toString(), ex);
        }
    }

    // looked up by its name "a" from the bootstrap method; decrypts and caches the string at the given index
    private static String a(int i, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The long argument is XORed with 0x2D and with the constant initCrypto uses to form the
        // key; decodeSite0, for example, reaches here with driverClassKeyHigh ^ driverClassKeyLow
        // as its long.
        long key = seed ^ 0x2DL ^ 0x35F5428DAAB53341L;
        // Only the first request for an index decrypts and later ones return the cached string. An
        // index outside 0 to 18 fails here with ArrayIndexOutOfBoundsException, since both arrays
        // have 19 slots.
        if (decodedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                byte[] cache = {};
                byte[] cache1 = {};

                cipher = Cipher.getInstance(new String(cache, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(cache1, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A failure to obtain the cipher or key factory becomes a RuntimeException with a
                // decoded message; the caught exception is not attached.
                throw new RuntimeException(MethodDescriptorDecoder.decodeText("", (byte) 80, 66));
            }
            // Same most-significant-first byte split as in initCrypto.
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (key >>> 56);
            for (int i1 = 1; i1 < desKey.length; i1++) {
                desKey[i1] = (byte) (key << (i1 * 8) >>> 56);
            }

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(desKey));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));

            // The stored text is Base64-decoded, decrypted with the prepared cipher and read back
            // as UTF-8 before being cached.
            decodedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }

        return decodedStrings[i];
    }

    /**
     * Integer.reverse moves the single sign bit of MIN_VALUE to bit 0, giving 1, the length of the
     * dependency array.
     */
    private static int dependencyCount = Integer.reverse(Integer.MIN_VALUE);
    /**
     * Every term shifts 0, so this is 0, the only slot of that array.
     */
    private static int dependencyIndex = 0 >>> 232 | 0 << ~232 + 1;

    /**
     * The fields from here on are filled in the static block. Most int and long pairs are passed
     * to one decodeSite method as its (int, long) arguments, sometimes combined with & or ^ first,
     * as the constructor shows. The rest set pool sizing and two flags.
     */
    private static int keyPart22;
    private static long keyPart43;
    private static int keyPart20;
    private static long keyPart3;
    private static int keyPart6;
    private static int keyPart12;
    private static long keyPart46;
    private static int keyPart9;
    private static long keyPart5;
    private static long seedLow;
    private static int keyPart41;
    private static long keyPart36;
    private static long keyPart48;
    private static int keyPart17;
    private static int keyPart10;
    private static long keyPart45;
    private static int poolNameSuffix;
    private static long keyPart34;
    private static long keyPart4;
    private static int maximumPoolSize;
    private static int minimumIdle;
    private static long maxLifetimeMinutes;
    private static long connectionTimeoutSeconds;
    private static int autoCommitEnabled;
    private static int keyPart7;
    private static int keyPart15;
    private static long keyPart35;
    private static int keyPart19;
    private static long keyPart1;
    private static long keyPart23;
    private static int keyPart47;
    private static long keyPart21;
    private static int keyPart27;
    private static int keyPart2;
    private static long keyPart42;
    private static int keyPart28;
    private static long keyPart31;
    private static long keyPart26;
    private static int keyPart49;
    private static long keyPart25;
    private static long keyPart29;
    private static int cachePrepStmts;
    private static int unsupportedSeed;
    private static int unsupportedMask;
    private static long keyPart8;
    private static int keyPart37;
    private static long keyPart13;
    private static long keyPart14;
    private static int keyPart11;
    private static long keyPart50;
    private static long keyPart40;
    private static int keyPart18;
    private static long keyPart39;
    private static long keyPart51;
    private static long keyPart44;
    private static int driverClassIndex;
    private static long driverClassKeyHigh;
    private static long driverClassKeyLow;
    private static int driverMissingIndex;
    private static long driverMissingKeyHigh;
    private static long driverMissingKeyLow;

    static {
        // Each value comes from a fixed bit operation: a rotation written as x >>> n | x << -n,
        // with shift counts taken mod 32 for int and mod 64 for long, sometimes masked with & ~0,
        // which changes nothing, or a bit reversal.
        keyPart22 = (0 >>> 237 | 0 << -237) & ~0;
        keyPart43 = Long.reverse(-6289971043462319043L);
        keyPart20 = (1048576 >>> 148 | 1048576 << -148) & ~0;
        keyPart3 = Long.reverse(-6289971043462319043L);
        keyPart6 = 1048576 >>> 211 | 1048576 << ~211 + 1;
        keyPart12 = (-1 >>> 47 | -1 << -47) & ~0;
        keyPart46 = Long.reverse(-6289971043462319043L);
        keyPart9 = 25165824 >>> 87 | 25165824 << -87;
        keyPart5 = Long.reverse(2068709864937321533L);
        seedLow = Long.reverse(-5476377146882523136L);
        keyPart41 = 134217728 >>> 57 | 134217728 << -57;
        keyPart36 = Long.reverse(2068709864937321533L);
        keyPart48 = Long.reverse(-5476377146882523136L);
        keyPart17 = Integer.reverse(-1610612736);
        keyPart10 = (-1 >>> 68 | -1 << ~68 + 1) & ~0;
        keyPart45 = Long.reverse(-6289971043462319043L);
        poolNameSuffix = (-1073741824 >>> 253 | -1073741824 << ~253 + 1) & ~0;
        keyPart34 = Long.reverse(2068709864937321533L);
        keyPart4 = Long.reverse(-5476377146882523136L);
        // 10240 is 10·2^10; shifting right by 10 gives 10 and shifting left by 22 pushes every set
        // bit out, so maximumPoolSize is 10.
        maximumPoolSize = 10240 >>> 10 | 10240 << -10;
        // 1342177280 is 0x50000000, with bits 30 and 28 set; reversed they land on bits 1 and 3,
        // so minimumIdle is 2 + 8 = 10.
        minimumIdle = Integer.reverse(1342177280);
        // 8646911284551352320 is 0x7800000000000000, bits 59 to 62; reversed they become bits 1 to
        // 4, so maxLifetimeMinutes is 2 + 4 + 8 + 16 = 30.
        maxLifetimeMinutes = Long.reverse(8646911284551352320L);
        // -6917529027641081856 is 0xA000000000000000, bits 63 and 61; reversed they are bits 0 and
        // 2, so connectionTimeoutSeconds is 5.
        connectionTimeoutSeconds = Long.reverse(-6917529027641081856L);
        // The shift counts reduce to 10 and 22, turning 1024 into 1 and 0, so autoCommitEnabled is
        // 1.
        autoCommitEnabled = 1024 >>> 170 | 1024 << ~170 + 1;
        keyPart7 = 28672 >>> 140 | 28672 << ~140 + 1;
        keyPart15 = Integer.reverse(-1);
        keyPart35 = Long.reverse(-6289971043462319043L);
        keyPart19 = Integer.reverse(268435456);
        keyPart1 = Long.reverse(2068709864937321533L);
        keyPart23 = Long.reverse(-5476377146882523136L);
        keyPart47 = (150994944 >>> 120 | 150994944 << -120) & ~0;
        keyPart21 = Long.reverse(-6289971043462319043L);
        keyPart27 = Integer.reverse(1342177280);
        keyPart2 = -1 >>> 211 | -1 << -211;
        keyPart42 = Long.reverse(-6289971043462319043L);
        keyPart28 = (704 >>> 6 | 704 << -6) & ~0;
        keyPart31 = Long.reverse(2068709864937321533L);
        keyPart26 = Long.reverse(-5476377146882523136L);
        keyPart49 = Integer.reverse(805306368);
        keyPart25 = Long.reverse(2068709864937321533L);
        keyPart29 = Long.reverse(-5476377146882523136L);
        // Every term shifts 0, so cachePrepStmts is 0.
        cachePrepStmts = (0 >>> 110 | 0 << -110) & ~0;
        unsupportedSeed = (13 >>> 160 | 13 << ~160 + 1) & ~0;
        unsupportedMask = (-1 >>> 85 | -1 << ~85 + 1) & ~0;
        keyPart8 = Long.reverse(-6289971043462319043L);
        keyPart37 = 7340032 >>> 19 | 7340032 << -19;
        keyPart13 = Long.reverse(2068709864937321533L);
        keyPart14 = Long.reverse(-5476377146882523136L);
        keyPart11 = Integer.reverse(-268435456);
        keyPart50 = Long.reverse(2068709864937321533L);
        keyPart40 = Long.reverse(-5476377146882523136L);
        keyPart18 = (64 >>> 98 | 64 << ~98 + 1) & ~0;
        keyPart39 = Long.reverse(2068709864937321533L);
        keyPart51 = Long.reverse(-5476377146882523136L);
        // Same bits as maxLifetimeMinutes, so keyPart44 is 30 and the timeout property becomes
        // "30000".
        keyPart44 = Long.reverse(8646911284551352320L);
        // -939524096 is 0xC8000000, bits 31, 30 and 27; reversed they are bits 0, 1 and 4, so
        // there are 19 cache slots.
        decodedStringCount = Integer.reverse(-939524096);
        // 38912 is 19·2^11, and the shift counts reduce to 11 and 21, so this is also 19, one more
        // than the highest index initCrypto writes.
        encodedStringCount = (38912 >>> 139 | 38912 << ~139 + 1) & ~0;
        driverClassIndex = (278528 >>> 238 | 278528 << -238) & ~0;
        driverClassKeyHigh = Long.reverse(2068709864937321533L);
        driverClassKeyLow = Long.reverse(-5476377146882523136L);
        driverMissingIndex = Integer.reverse(1207959552);
        driverMissingKeyHigh = Long.reverse(2068709864937321533L);
        driverMissingKeyLow = Long.reverse(-5476377146882523136L);

        // Both arrays must exist before initCrypto writes into encodedStrings and before any
        // decodeSite call reaches a.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];

        initCrypto();

        try {
            // Resolves a class whose name comes from decodeSite0 through this class's loader. If
            // it is missing, the RuntimeException escapes the static initializer, class
            // initialization fails, and no instance can be built.
            Class.forName(decodeSite0(driverClassIndex, driverClassKeyHigh ^ driverClassKeyLow));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(decodeSite1(driverMissingIndex, driverMissingKeyHigh ^ driverMissingKeyLow), e);
        }
    }

    /**
     * The cast to T is erased, so t is thrown as it is, checked or not; callers write throw
     * sneakyThrow(t) so the statement counts as a throw for Java's reachability rules.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Per-slot memo of linking results. Each cell holds either the linked object or the
     * LinkageError that the first attempt produced, so a failed link keeps failing the same way
     * instead of being retried.
     */
    private static final class CallSiteLinkage {

        /**
         * Twenty slots: 0 for decodeSite0, 1 for the bootstrap handle, and 2 to 19 for decodeSite1
         * to decodeSite18; adding a site needs a larger array.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(20);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, so when two threads link the same slot at
         * once the first result wins and both get that one back.
         */
        static CallSiteLinkage keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return cells.get(i);
        }

        /**
         * Every call on a failed cell rethrows the same stored error object.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with lookup, name and type, and accepts the result only if
         * it is a CallSite whose target type equals args[2]. Errors pass through unchanged; any
         * other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective failure into a LinkageError. A LinkageError cause is returned as it
         * is; otherwise IncompatibleClassChangeError is the default, replaced by
         * IllegalAccessError, NoSuchMethodError or NoSuchFieldError according to the exception's
         * type. For example, a NoSuchMethodException with no cause becomes a NoSuchMethodError
         * whose cause is that exception.
         */
        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(failure.getMessage());
            }
            // The new error was built without a cause, so initCause succeeds here; it is set to
            // the reflective exception's own cause when there is one, else to the exception
            // itself.
            linkage.initCause(failure.getCause() == null ? failure : failure.getCause());
            return linkage;
        }

        /**
         * The same erased-cast rethrow as sneakyThrow; the decodeSite methods use it so a
         * throwable from invokeExact leaves without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Looks up, once, in cell 1, a static method of this class with the (Lookup, String,
     * MethodType)Object shape from bootstrapType. A lookup failure is stored as a LinkageError, so
     * every later call rethrows it.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // Racing threads may each perform the lookup, but keep stores only the first
                // result and hands that one back to all of them.
                linkage = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(
                                AbstractConnectionPool.class,
                                "",
                                bootstrapType()
                        ),
                        null
                );
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(1, null, failure);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the three arguments that CallSiteLinkage.site passes to the bootstrap: lookup, name
     * and type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    /**
     * On first use, links cell 0 by running the bootstrap handle with this class's lookup and the
     * (int, long)String type, then calls the call site's current target with the given int and
     * long. invokeExact needs the String cast and the primitive argument types to match that type
     * exactly, or it throws WrongMethodTypeException. The result names the class the static
     * initializer checks for.
     */
    private static String decodeSite0(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);

        // A LinkageError during linking is cached in the cell, so later calls fail the same way.
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decodeSiteType()
                        ),
                        null
                );
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            // getTarget is read on every call, so a changed MutableCallSite target would be picked
            // up.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            // Throwables from the target, checked or not, are rethrown unchanged.
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * The type every decodeSite call site must have, int then long returning String; site rejects
     * a call site whose target type differs.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] classes = {
                int.class, long.class
        };
        return MethodType.methodType(String.class, classes);
    }

    /**
     * Uses cell 2, not 1, because cell 1 holds the bootstrap handle; its string is the message of
     * the static initializer's missing-class error.
     */
    private static String decodeSite1(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);

        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decodeSiteType()
                        ),
                        null
                );
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 3; gives the text placed before the display name in the dependency-load error.
     */
    private static String decodeSite2(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        3,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decodeSiteType()
                        ),
                        null
                );
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 4; gives the text placed after the display name in that error.
     */
    private static String decodeSite3(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        4,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null
                );
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 5; gives the key of the first default property the constructor adds.
     */
    private static String decodeSite4(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        5,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decodeSiteType()
                        ),
                        null
                );
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 6; gives the value for that first default key.
     */
    private static String decodeSite5(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        6,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null
                );
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 7; gives the key of the second default property.
     */
    private static String decodeSite6(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        7,
                        CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                "",
                                decodeSiteType()
                        ),
                        null
                );
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 8; gives the value for the second default key.
     */
    private static String decodeSite7(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        8,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null
                );
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 9; gives the suffix appended to the lowercase plugin name to form the Hikari pool name.
     */
    private static String decodeSite8(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        9,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null
                );
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 10; gives the start of the driver-not-found message.
     */
    private static String decodeSite9(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        10,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null
                );
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 11; gives the text between the driver class name and the class loader's name.
     */
    private static String decodeSite10(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        11,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null
                );
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 12; gives the start of the driver-instantiation error.
     */
    private static String decodeSite11(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        12,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null
                );
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 13; gives the end of the driver-instantiation error.
     */
    private static String decodeSite12(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(13, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 14; gives the property key under which the user name is stored.
     */
    private static String decodeSite13(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(14, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 15; gives the property key under which the password is stored.
     */
    private static String decodeSite14(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(15, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 16; gives the prefix of the unsupported-kind message.
     */
    private static String decodeSite15(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        16,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null
                );
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(16, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 17; gives the start of checkDriverClass's error message.
     */
    private static String decodeSite16(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(17, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 18; gives the text after the display name in checkDriverClass's error.
     */
    private static String decodeSite17(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(18, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Cell 19, the last slot; gives the key of the timeout default that applyOptionalTimeout adds.
     */
    private static String decodeSite18(int i, long l) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(19, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}

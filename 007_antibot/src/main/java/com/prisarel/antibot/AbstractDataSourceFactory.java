/*
 * Builds a DatabaseAccess whose four interface methods forward to a delegate chosen in the
 * constructor. The delegate is either a HikariConfig-driven ConnectionPool wrapped in
 * PooledConnectionSource, or a JDBC Driver loaded by class name and wrapped in
 * JdbcConnectionFactory. Subclasses supply the driver class name, the JDBC URL and pool settings.
 * Message texts and property keys come from private static accessors taking an int id and a long
 * seed. Each accessor links once, through a bootstrap method and shared atomic Linkage slots, to a
 * decoder that decrypts entries of the encoded table and caches them in decoded. The static
 * initializer must fill encoded before any accessor runs.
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
 * Subclasses fix the database flavour through getDriverClassName, getJdbcUrl and configurePool.
 * The constructor calls all three before any subclass constructor body runs, so implementations
 * must not read subclass instance fields.
 */
public abstract class AbstractDataSourceFactory implements DatabaseAccess {
    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1 and Integer.reverse(0) is 0, so the constructor
     * builds a one-element dependency array with the settings' dependency in slot 0.
     */
    private static int dependencyCount = Integer.reverse(Integer.MIN_VALUE);
    private static int dependencyIndex = Integer.reverse(0);
    /**
     * Each id and seed pair, here and below, is handed to the accessor of the matching name. Where
     * a Mask field exists, the id is ANDed with it, and where a SeedMask field exists, the seed is
     * XORed with it, before the call. All of them are assigned only in the static initializer.
     */
    private static int dependencyErrorId;
    private static int dependencyErrorMask;
    private static long dependencyErrorSeed;
    private static int dependencySuffixId;
    private static int dependencySuffixMask;
    private static long dependencySuffixSeed;
    private static int firstPropertyNameId;
    private static long firstPropertyNameSeed;
    private static int firstPropertyValueId;
    private static int firstPropertyValueMask;
    private static long firstPropertyValueSeed;
    private static int secondPropertyNameId;
    private static long secondPropertyNameSeed;
    private static int secondPropertyValueId;
    private static long secondPropertyValueSeed;
    private static long secondPropertyValueSeedMask;
    private static int poolSuffixId;
    private static int poolSuffixMask;
    private static long poolSuffixSeed;
    /**
     * Pool sizing and timeouts are applied only in the pooled branch of the constructor, after
     * configurePool, so they replace whatever a subclass set for these four settings.
     */
    private static int maximumPoolSize;
    private static int minimumIdle;
    private static long maxLifetimeMinutes;
    private static long connectionTimeoutSeconds;
    /**
     * Used as a flag: any non-zero value makes putLoginTimeout add the login-timeout property in
     * the pooled branch; directLoginTimeout does the same for the direct-driver branch.
     */
    private static int pooledLoginTimeout;
    private static int driverNotFoundId;
    private static long driverNotFoundSeed;
    private static long driverNotFoundSeedMask;
    private static int driverNotFoundSuffixId;
    private static long driverNotFoundSuffixSeed;
    private static int driverInstantiationId;
    private static long driverInstantiationSeed;
    private static long driverInstantiationSeedMask;
    private static int driverInstantiationSuffixId;
    private static int driverInstantiationSuffixMask;
    private static long driverInstantiationSuffixSeed;
    private static int secretPropertyId;
    private static long secretPropertySeed;
    private static long secretPropertySeedMask;
    private static int identifierPropertyId;
    private static long identifierPropertySeed;
    private static int directLoginTimeout;
    private static int unsupportedId;
    private static long unsupportedSeed;
    private static int missingDriverId;
    private static long missingDriverSeed;
    private static long missingDriverSeedMask;
    private static int missingDriverSuffixId;
    private static int missingDriverSuffixMask;
    private static long missingDriverSuffixSeed;
    private static int loginTimeoutKeyId;
    private static int loginTimeoutKeyMask;
    private static long loginTimeoutKeySeed;
    private static long loginTimeoutSeconds;
    /**
     * These sizes fix the lengths of decoded and encoded. encoded needs at least 19 slots because
     * loadEncodedStrings writes indices 0 to 18, and decoded must cover every index that is passed
     * to the decoder.
     */
    private static int decodedCount;
    private static int encodedCount;
    private static int requiredClassId;
    private static long requiredClassSeed;
    private static long requiredClassSeedMask;
    private static int requiredClassErrorId;
    private static long requiredClassErrorSeed;
    private static long requiredClassErrorSeedMask;
    /**
     * Assigned in loadEncodedStrings. The decoder derives its key from its seed argument, not from
     * this field.
     */
    private static long keySeed;
    /**
     * Index-parallel cache: decoded[i] holds the plaintext of encoded[i] once the decoder has
     * produced it, and null until then.
     */
    private static String[] decoded;
    private static String[] encoded;
    /**
     * Assigned exactly once in each constructor branch that completes; the default branch throws,
     * so a constructed instance always has a delegate.
     */
    private final DatabaseAccess delegate;

    static {
        // Values are built with Integer.reverse, Long.reverse and the idiom x >>> n | x << ~n + 1,
        // which rotates x right by n. Since ~n + 1 equals -n and int shift counts are taken mod
        // 32, rotating 1 right by 1 gives Integer.MIN_VALUE.
        dependencyErrorId = Integer.reverse(0);
        dependencyErrorMask = -1 >>> 148 | -1 << ~148 + 1;
        dependencyErrorSeed = Long.reverse(-4488342091979425365L);
        dependencySuffixId = (32768 >>> 15 | 32768 << ~15 + 1) & ~0;
        dependencySuffixMask = -1 >>> 243 | -1 << ~243 + 1;
        dependencySuffixSeed = Long.reverse(-4488342091979425365L);
        firstPropertyNameId = Integer.reverse(1073741824);
        firstPropertyNameSeed = Long.reverse(-4488342091979425365L);
        firstPropertyValueId = Integer.reverse(-1073741824);
        firstPropertyValueMask = Integer.reverse(-1);
        firstPropertyValueSeed = Long.reverse(-4488342091979425365L);
        secondPropertyNameId = 512 >>> 103 | 512 << ~103 + 1;
        secondPropertyNameSeed = Long.reverse(-4488342091979425365L);
        secondPropertyValueId = Integer.reverse(-1610612736);
        secondPropertyValueSeed = Long.reverse(-1894268706614019669L);
        secondPropertyValueSeedMask = Long.reverse(2594073385365405696L);
        poolSuffixId = 96 >>> 100 | 96 << -100;
        poolSuffixMask = Integer.reverse(-1);
        poolSuffixSeed = Long.reverse(-4488342091979425365L);
        maximumPoolSize = Integer.reverse(1342177280);
        minimumIdle = (20971520 >>> 213 | 20971520 << -213) & ~0;
        maxLifetimeMinutes = Long.reverse(8646911284551352320L);
        connectionTimeoutSeconds = Long.reverse(-6917529027641081856L);
        pooledLoginTimeout = Integer.reverse(Integer.MIN_VALUE);
        driverNotFoundId = (3670016 >>> 179 | 3670016 << -179) & ~0;
        driverNotFoundSeed = Long.reverse(-1894268706614019669L);
        driverNotFoundSeedMask = Long.reverse(2594073385365405696L);
        driverNotFoundSuffixId = Integer.reverse(268435456);
        driverNotFoundSuffixSeed = Long.reverse(-4488342091979425365L);
        driverInstantiationId = Integer.reverse(-1879048192);
        driverInstantiationSeed = Long.reverse(-1894268706614019669L);
        driverInstantiationSeedMask = Long.reverse(2594073385365405696L);
        driverInstantiationSuffixId = 20 >>> 129 | 20 << ~129 + 1;
        driverInstantiationSuffixMask = -1 >>> 181 | -1 << ~181 + 1;
        driverInstantiationSuffixSeed = Long.reverse(-4488342091979425365L);
        secretPropertyId = Integer.reverse(-805306368);
        secretPropertySeed = Long.reverse(-1894268706614019669L);
        secretPropertySeedMask = Long.reverse(2594073385365405696L);
        identifierPropertyId = Integer.reverse(805306368);
        identifierPropertySeed = Long.reverse(-4488342091979425365L);
        directLoginTimeout = Integer.reverse(0);
        unsupportedId = Integer.reverse(-1342177280);
        unsupportedSeed = Long.reverse(-4488342091979425365L);
        missingDriverId = Integer.reverse(1879048192);
        missingDriverSeed = Long.reverse(-1894268706614019669L);
        missingDriverSeedMask = Long.reverse(2594073385365405696L);
        missingDriverSuffixId = Integer.reverse(-268435456);
        missingDriverSuffixMask = -1 >>> 14 | -1 << ~14 + 1;
        missingDriverSuffixSeed = Long.reverse(-4488342091979425365L);
        loginTimeoutKeyId = Integer.reverse(134217728);
        loginTimeoutKeyMask = -1 >>> 93 | -1 << ~93 + 1;
        loginTimeoutKeySeed = Long.reverse(-4488342091979425365L);
        loginTimeoutSeconds = Long.reverse(8646911284551352320L);
        decodedCount = 1216 >>> 70 | 1216 << ~70 + 1;
        encodedCount = (-2147483639 >>> 127 | -2147483639 << ~127 + 1) & ~0;
        requiredClassId = Integer.reverse(-2013265920);
        requiredClassSeed = Long.reverse(-1894268706614019669L);
        requiredClassSeedMask = Long.reverse(2594073385365405696L);
        requiredClassErrorId = Integer.reverse(1207959552);
        requiredClassErrorSeed = Long.reverse(-1894268706614019669L);
        requiredClassErrorSeedMask = Long.reverse(2594073385365405696L);
        // Both arrays must exist before loadEncodedStrings fills encoded and before any accessor
        // reaches the decoder, so this allocation has to stay ahead of those calls.
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        loadEncodedStrings();
        try {
            // Loads a class whose name comes from the decoder. A ClassNotFoundException aborts
            // class initialization, which the JVM reports as ExceptionInInitializerError, and then
            // every later use of this class fails.
            Class.forName(requiredClassName(requiredClassId, requiredClassSeed ^ requiredClassSeedMask));
        } catch (ClassNotFoundException e) {
            // The error text comes from a second accessor, so it also goes through the decoder. A
            // failure inside it replaces this RuntimeException.
            throw new RuntimeException(requiredClassError(requiredClassErrorId,
                    requiredClassErrorSeed ^ requiredClassErrorSeedMask), e);
        }
    }

    /**
     * Pure forwarding: pooling or direct-driver behaviour depends entirely on which delegate the
     * constructor built.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return delegate.getConnection();
    }

    /**
     * Adds the login-timeout property only when the flag is true. putIfAbsent keeps any value the
     * caller already set, and the value is the seconds field converted to milliseconds as a
     * string, so 5 seconds would store "5000".
     */
    protected void putLoginTimeout(Properties properties, boolean is) {
        if (is) properties.putIfAbsent(loginTimeoutKey(loginTimeoutKeyId & loginTimeoutKeyMask, loginTimeoutKeySeed), String.valueOf(TimeUnit.SECONDS.toMillis(loginTimeoutSeconds)));
    }

    /**
     * Fills the encoded table at class initialization. Any Throwable, checked or not, leaves
     * through rethrow unchanged and therefore fails class initialization.
     */
    private static void loadEncodedStrings() {
        try {
            keySeed = -3053576252667695705L;
            // XORing the seed with a fixed constant gives the 64-bit key that is split into DES
            // key bytes below.
            long key = keySeed ^ 0x8cf6bc6e49a07d47L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the long into eight bytes, most significant first: key >>> 56 takes the top
            // byte, and each later step shifts byte i to the top before taking it.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            // Worked example: for key 0x0102030405060708 and i = 1, key << 8 is
            // 0x0203040506070800, and >>> 56 yields 0x02, so keyBytes becomes 01 02 03 04 05 06 07
            // 08.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with a DES key and an IV of eight bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int variants = 1;
            for (int variant = 0; variant < variants; variant++) {
                switch (variant) {
                    case 0:
                        // Each entry is produced by a static method of a helper table class.
                        // Indices 0 to 18 must line up with the ids that the accessors pass to the
                        // decoder.
                        encoded[0] = EncodedStringTable1.decodeFirst("", (byte) 63, 65);
                        encoded[1] = EncodedStringTable2.decodeFirst("", (byte) 63, 65);
                        encoded[2] = EncodedStringTable3.decodeFourth("", (byte) 63, 68);
                        encoded[3] = EncodedStringTable4.decodeSecond("", (byte) 63, 66);
                        encoded[4] = EncodedStringTable5.decodeFifth("", (byte) 63, 69);
                        encoded[5] = EncodedStringTable13.decodeFirst("", (byte) 63, 65);
                        encoded[6] = EncodedStringTable6.decodeThird("", (byte) 63, 67);
                        encoded[7] = EncodedStringTable4.decodeSixth("", (byte) 63, 70);
                        encoded[8] = EncodedStringTable7.decodeFirst("", (byte) 63, 65);
                        encoded[9] = EncodedStringTable8.decodeFourth("", (byte) 63, 68);
                        encoded[10] = EncodedStringTable5.decodeSecond("", (byte) 63, 66);
                        encoded[11] = EncodedStringTable13.decodeFifth("", (byte) 63, 69);
                        encoded[12] = EncodedStringTable9.decodeFourth("", (byte) 63, 68);
                        encoded[13] = EncodedStringTable5.decodeFirst("", (byte) 63, 65);
                        encoded[14] = EncodedStringTable10.decodeFourth("", (byte) 63, 68);
                        encoded[15] = EncodedStringTable11.decodeFirst("", (byte) 63, 65);
                        encoded[16] = EncodedStringTable12.decodeFifth("", (byte) 63, 69);
                        encoded[17] = EncodedStringTable14.decodeThird("", (byte) 63, 67);
                        encoded[18] = EncodedStringTable15.decodeSecond("", (byte) 63, 66);
                        break;
                    case 1:
                        encoded[0] = EncodedStringTable11.decodeThird("", (byte) 63, 67);
                        encoded[1] = EncodedStringTable16.decodeFourth("", (byte) 63, 68);
                        encoded[2] = EncodedStringTable17.decodeSixth("", (byte) 63, 70);
                        encoded[3] = EncodedStringTable18.decodeFourth("", (byte) 63, 68);
                        encoded[4] = EncodedStringTable19.decodeSecond("", (byte) 63, 66);
                        encoded[5] = EncodedStringTable13.decodeSecond("", (byte) 63, 66);
                        encoded[6] = EncodedStringTable8.decodeFirst("", (byte) 63, 65);
                        encoded[7] = EncodedStringTable9.decodeFirst("", (byte) 63, 65);
                        encoded[8] = EncodedStringTable20.decodeSecond("", (byte) 63, 66);
                        encoded[9] = EncodedStringTable14.decodeFourth("", (byte) 63, 68);
                        encoded[10] = EncodedStringTable13.decodeFirst("", (byte) 63, 65);
                        encoded[11] = EncodedStringTable14.decodeSecond("", (byte) 63, 66);
                        encoded[12] = EncodedStringTable10.decodeFifth("", (byte) 63, 69);
                        encoded[13] = EncodedStringTable21.decodeFirst("", (byte) 63, 65);
                        encoded[14] = EncodedStringTable18.decodeSixth("", (byte) 63, 70);
                        encoded[15] = EncodedStringTable1.decodeFifth("", (byte) 63, 69);
                        encoded[16] = EncodedStringTable6.decodeThird("", (byte) 63, 67);
                        encoded[17] = EncodedStringTable16.decodeSixth("", (byte) 63, 70);
                        encoded[18] = EncodedStringTable2.decodeThird("", (byte) 63, 67);
                        break;
                    case 2:
                        encoded[0] = EncodedStringTable22.decodeSecond("", (byte) 63, 66);
                        break;
                    case 4:
                        encoded[0] = EncodedStringTable13.decodeFourth("", (byte) 63, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Callers write throw before rethrow so the compiler sees the block end, while rethrow
            // itself throws the original Throwable unwrapped.
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the lazily linked call sites; binds them to the string decoder.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by a name built from bytes, with a type parsed
            // from a descriptor string using this class's loader. It then adapts the method with
            // asType to the type requested for the site. Linkage.site later checks that the
            // resulting target type equals that request.
            return new MutableCallSite(lookup.findStatic(AbstractDataSourceFactory.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringTable13.decodeSecond("",
                    (byte) 93, 66), AbstractDataSourceFactory.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or parse failure is wrapped with the site name and type appended to a
            // message from the helper table.
            throw new RuntimeException(EncodedStringTable8.decodeSixth("",
                    (byte) 93, 70) + name + EncodedStringTable18.decodeSecond("", (byte) 93, 66)
                    + type.toString(), e);
        }
    }

    /**
     * Returning a connection goes back through the same delegate that produced it, so a pooled
     * source can take it back.
     */
    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        delegate.releaseConnection(connection);
    }

    /**
     * Control runs in a fixed order: load the dependency, add default properties, build the
     * delegate for the chosen handle, then deregister matching drivers from DriverManager. The cf
     * consumer may be null, in which case no caller customisation of the pool config takes place.
     */
    protected AbstractDataSourceFactory(SettingsBase settings, AntiBotContext2<?> context, DatabaseCredentials credentials, @Nullable Consumer<HikariConfig> cf, BootstrapHandles handle) {
        ClassDefiner definer = context.getClassDefiner();
        Dependency[] dependencies = new Dependency[dependencyCount];
        dependencies[dependencyIndex] = settings.getDependency();

        // A false return from the class definer aborts construction, with the settings' display
        // name placed between two message parts.
        if (!definer.load(dependencies)) {
            throw new RuntimeException(dependencyError(dependencyErrorId & dependencyErrorMask, dependencyErrorSeed) + settings.getDisplayName() + dependencySuffix(dependencySuffixId & dependencySuffixMask, dependencySuffixSeed));
        }

        // Both defaults use putIfAbsent, so properties already present in the credentials win over
        // these values.
        Properties properties = credentials.getProperties();
        properties.putIfAbsent(firstPropertyName(firstPropertyNameId, firstPropertyNameSeed), firstPropertyValue(firstPropertyValueId & firstPropertyValueMask, firstPropertyValueSeed));
        properties.putIfAbsent(secondPropertyName(secondPropertyNameId, secondPropertyNameSeed), secondPropertyValue(secondPropertyValueId, secondPropertyValueSeed ^ secondPropertyValueSeedMask));

        // The handle's ordinal selects the backend: 0 builds a pooled source, 1 builds a direct
        // driver source, and any other ordinal is rejected.
        switch (handle.ordinal()) {
            case 0: {
                // The pool name is the context label lowercased with Locale.ENGLISH plus a suffix;
                // the fixed locale keeps the name stable whatever the default locale is.
                HikariConfig config = new HikariConfig();
                config.setPoolName(context.label().toLowerCase(Locale.ENGLISH) + poolSuffix(poolSuffixId & poolSuffixMask, poolSuffixSeed));
                // Subclass configuration runs first, and the four fixed settings that follow
                // overwrite anything it set for pool size, idle count, lifetime or connection
                // timeout.
                configurePool(config, credentials);
                config.setMaximumPoolSize(maximumPoolSize);
                config.setMinimumIdle(minimumIdle);
                config.setMaxLifetime(TimeUnit.MINUTES.toMillis(maxLifetimeMinutes));
                config.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeoutSeconds));
                // The login timeout has to be added before the properties are handed to the config
                // on the next line.
                putLoginTimeout(properties, pooledLoginTimeout != 0);
                config.setDataSourceProperties(properties);
                // The caller's consumer runs last, so it can override every earlier setting,
                // including the fixed pool limits.
                if (cf != null) cf.accept(config);
                ConnectionPool pool = new ConnectionPool(config);
                this.delegate = new PooledConnectionSource(settings, pool);
                break;
            }
            // Direct mode creates one Driver instance from this class's own loader and passes it
            // to JdbcConnectionFactory together with the URL and properties.
            case 1: {
                ClassLoader loader = getClass().getClassLoader();
                Driver driver;

                try {
                    // newInstance needs a public no-argument constructor. Its checked failures are
                    // mapped to the two RuntimeExceptions below.
                    driver = (Driver) loader.loadClass(getDriverClassName()).newInstance();
                } catch (ClassNotFoundException e) {
                    // The loader's class name is added to the message to show which loader failed
                    // to find the driver. The cause is not attached here, unlike the instantiation
                    // case.
                    throw new RuntimeException(driverNotFound(driverNotFoundId, driverNotFoundSeed ^ driverNotFoundSeedMask) + getDriverClassName() + driverNotFoundSuffix(driverNotFoundSuffixId, driverNotFoundSuffixSeed) + loader.getClass().getCanonicalName());
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(driverInstantiation(driverInstantiationId, driverInstantiationSeed ^ driverInstantiationSeedMask) + getDriverClassName() + driverInstantiationSuffix(driverInstantiationSuffixId & driverInstantiationSuffixMask, driverInstantiationSuffixSeed), e);
                }

                // The credentials' secret and identifier are added only when the caller has not
                // already set those keys.
                properties.putIfAbsent(secretProperty(secretPropertyId, secretPropertySeed ^ secretPropertySeedMask), credentials.getSecret());
                properties.putIfAbsent(identifierProperty(identifierPropertyId, identifierPropertySeed), credentials.getIdentifier());
                putLoginTimeout(properties, directLoginTimeout != 0);
                // This check resolves the driver through Class.forName, which is a different
                // loader path from the loader.loadClass call above.
                checkDriverPresent(credentials);

                // The URL is taken only after the properties are complete, and the same Properties
                // object goes to the factory.
                String url = getJdbcUrl(credentials);
                this.delegate = new JdbcConnectionFactory(settings, driver, url, properties);
                break;
            }
            default: {
                // The handle itself is appended to the message, so the unsupported constant shows
                // up in the error text.
                throw new UnsupportedOperationException(unsupported(unsupportedId, unsupportedSeed) + handle);
            }
        }
        // Runs only after a delegate was built, because every failing branch throws before
        // reaching this line.
        deregisterMatchingDrivers();
    }

    /**
     * Called in pooled mode before the fixed pool limits are applied, so values it sets for those
     * four settings do not survive.
     */
    protected abstract void configurePool(HikariConfig hikariConfig, DatabaseCredentials credentials);

    /**
     * Walks DriverManager's registered drivers and deregisters each one whose runtime class name
     * exactly equals getDriverClassName. A subclass or wrapper driver with another name is left
     * registered.
     */
    protected void deregisterMatchingDrivers() {
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            if (driver.getClass().getName().equals(getDriverClassName())) {
                try {
                    // A failure to deregister one driver is ignored, so the loop still goes on to
                    // the remaining drivers.
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Answered by the delegate, which receives the settings object in both construction branches.
     */
    @Override
    public SettingsBase getDatabase() {
        return delegate.getDatabase();
    }

    // Decrypts and caches the string at the given index of the encoded table.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each entry has its own key: the seed is XORed with 0x24 and with the same constant
        // loadEncodedStrings uses, then split into bytes the same way.
        long key = seed ^ 0x24L ^ 0x8cf6bc6e49a07d47L;
        // Only a null slot triggers decryption, so each index normally decrypts once. Two threads
        // racing on the same empty slot may both decrypt it, and each stores the string it
        // computed.
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is reported as a RuntimeException
                // with a message from the helper table, and the original exception is dropped.
                throw new RuntimeException(EncodedStringTable13.decodeFifth("", (byte) 109, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            // Cipher mode 2 is Cipher.DECRYPT_MODE. The Cipher and key factory are created anew on
            // every cache miss and are not kept.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The entry is Base64-decoded, decrypted and read as UTF-8. A null encoded entry, or
            // an index past either array, fails here instead of returning null.
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])), StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    /**
     * Called once in direct mode after all properties are set; the returned URL is handed
     * unchanged to JdbcConnectionFactory.
     */
    protected abstract String getJdbcUrl(DatabaseCredentials credentials);

    /**
     * Closing is delegated; this class holds no connections of its own.
     */
    @Override
    public void disconnect() throws SQLException {
        delegate.disconnect();
    }

    /**
     * Resolves the driver name with Class.forName. The error path calls getDatabase, which reads
     * the delegate.
     */
    protected void checkDriverPresent(DatabaseCredentials credentials) {
        try {
            Class.forName(getDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(missingDriver(missingDriverId, missingDriverSeed ^ missingDriverSeedMask) + getDatabase().getDisplayName() + missingDriverSuffix(missingDriverSuffixId & missingDriverSuffixMask, missingDriverSuffixSeed), e);
        }
    }

    /**
     * Used by direct-mode loading, by checkDriverPresent and by driver deregistration, so all
     * three must agree on the same fully qualified name.
     */
    protected abstract String getDriverClassName();

    /**
     * T is inferred as RuntimeException at the call site, which lets a checked Throwable pass out
     * of a method that does not declare it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Each call site below links once to the decoder and then invokes it.
    private static String requiredClassName(int p0, long p1) {
        // Slot 0 belongs to this accessor. Slot 1 holds the bootstrap handle and slots 2 to 19
        // belong to the other accessors, one slot each, filling all 20 slots of Linkage.cells.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Linking calls bootstrap with this class's lookup, an empty name and the (int,
                // long) to String type. Whichever result keep stores first is the one every caller
                // then uses.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // BootstrapMethodError from site and any LinkageError raised while getting the
                // bootstrap handle are both stored, so every later call rethrows the same error
                // from get.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's exact shape (int, long) returning String. The String
            // cast and the primitive arguments supply that shape, matching siteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Exceptions from the decoder, including checked ones, leave unchanged and unwrapped.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the MethodHandle for bootstrap. It is fetched again whenever a new
        // accessor slot links, and its stored error spreads into that accessor's slot.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AbstractDataSourceFactory.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into a matching LinkageError, so that Linkage.get
                // can rethrow it without a checked exception.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches bootstrap's signature of Lookup, String and MethodType returning Object. findStatic
     * needs this exact type to find it.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The one site type every accessor uses, and the type that Linkage.site checks each call site
     * target against.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String requiredClassError(int p0, long p1) {
        // Slot 2; it builds only the message for the static initializer's failed class check.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String loginTimeoutKey(int p0, long p1) {
        // Slot 3; putLoginTimeout uses it for the property key in both construction branches.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String dependencyError(int p0, long p1) {
        // Slot 4; it gives the text placed before the settings' display name when the dependency
        // fails to load.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String dependencySuffix(int p0, long p1) {
        // Slot 5; it gives the text placed after the display name in that same error.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String firstPropertyName(int p0, long p1) {
        // Slot 6; it gives the key of the first default property added to the credentials.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String firstPropertyValue(int p0, long p1) {
        // Slot 7; it gives the value of that first default property.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secondPropertyName(int p0, long p1) {
        // Slot 8; it gives the key of the second default property.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secondPropertyValue(int p0, long p1) {
        // Slot 9; it gives the value of the second default property.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String poolSuffix(int p0, long p1) {
        // Slot 10; it gives the suffix added to the lowercased context label to form the pool
        // name.
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String driverNotFound(int p0, long p1) {
        // Slot 11; it gives the start of the message for a driver class that cannot be found.
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String driverNotFoundSuffix(int p0, long p1) {
        // Slot 12; it gives the text placed between the driver class name and the loader's class
        // name.
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String driverInstantiation(int p0, long p1) {
        // Slot 13; it gives the start of the message for a driver that cannot be instantiated.
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String driverInstantiationSuffix(int p0, long p1) {
        // Slot 14; it gives the end of that instantiation message.
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String secretProperty(int p0, long p1) {
        // Slot 15; it gives the property key under which the credentials' secret is added.
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String identifierProperty(int p0, long p1) {
        // Slot 16; it gives the property key under which the credentials' identifier is added.
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String unsupported(int p0, long p1) {
        // Slot 17; it gives the message placed before an unsupported handle.
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String missingDriver(int p0, long p1) {
        // Slot 18; it gives the start of checkDriverPresent's error message.
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String missingDriverSuffix(int p0, long p1) {
        // Slot 19; it gives the end of that message, after the database display name.
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Immutable result of one linking attempt: either a value or the LinkageError that prevented
     * it, never re-attempted once stored.
     */
    private static final class Linkage {
        /**
         * Its 20 slots cover indices 0 to 19 used above. Any new accessor needs both a fresh index
         * and a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means only the first result stored per slot survives.
            // Reading the slot back makes racing threads all return that same winner, even when
            // their own attempt differed.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link fails the same way each
         * time instead of being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are the lookup, the name and the requested MethodType, and arguments[2] is
         * compared to the call site target's type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A result that is not a CallSite, or one with the wrong target type, raises a
                // runtime exception inside the try. The catch below wraps it as
                // BootstrapMethodError.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is. Otherwise the exception type picks the
            // error: IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else
            // gives IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when there is one, or else the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow. It lets the accessors pass the decoder's
         * Throwables through while declaring none.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

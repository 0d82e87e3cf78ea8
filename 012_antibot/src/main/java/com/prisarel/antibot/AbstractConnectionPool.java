/*
 * Builds the SQL backend for a plugin and forwards every SqlDatabase call to one delegate chosen
 * when the object is built. The constructor loads the source's dependency and fills default
 * connection properties. By pool type it then either sets up a HikariConfig and wraps a
 * ConnectionPool in a ConnectionWrapper, or creates a JDBC Driver itself and wraps it in a
 * DriverConnection. Subclasses supply the driver class name, the JDBC URL and extra Hikari
 * settings. Text constants come from small static accessors that each link a call site, once, to a
 * cached lookup that decrypts Base64 entries filled in by the static initializer, so class
 * initialization must finish before any constructor runs.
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
 * Subclasses pick the driver and URL; this class owns the choice between a pooled and a
 * direct-driver backend and keeps that choice fixed for the object's life.
 */
public abstract class AbstractConnectionPool implements SqlDatabase {

    /**
     * Set exactly once per constructor path (Hikari or driver) before the switch ends; every
     * public method forwards to it, so it is never replaced.
     */
    private final SqlDatabase delegate;

    /**
     * Order matters: the dependency must load before either backend is built, shared properties
     * are filled before the per-type ones, and drivers are deregistered only after the delegate
     * exists. The abstract getDriverClassName and getJdbcUrl are called from here, before subclass
     * fields are set, so implementations must not read subclass instance state.
     */
    protected AbstractConnectionPool(
            ConnectionPool2 source,
            PluginContext<?> pluginContext,
            ServerAddress serverAddress,
            @Nullable Consumer<HikariConfig> hikariConfigFunction,
            PoolType type
    ) {
        // The factory puts the source's driver jar on a class path; a false return means it could
        // not, and construction stops.
        ClassLoaderFactory classLoaderFactory = pluginContext.getClassLoaderFactory();
        // dependencyCount evaluates to 1 and dependencySlot to 0, so this is a one-element array
        // holding just the source's dependency.
        Dependency[] dependencies = new Dependency[dependencyCount];
        dependencies[dependencySlot] = source.getDependency();
        if (!classLoaderFactory.load(dependencies)) {
            // The message is the decoded prefix, the source name, then the decoded suffix; no
            // delegate exists yet, so nothing needs closing.
            throw new RuntimeException(dependencyMessagePrefix(dependencyMessagePrefixIndex, dependencyMessagePrefixKey) + source.getName()
                    + dependencyMessageSuffix(dependencyMessageSuffixIndex, dependencyMessageSuffixKey));
        }

        // Two defaults are added with putIfAbsent, so any value already in the address's
        // properties wins over them.
        Properties properties = serverAddress.getProperties();
        properties.putIfAbsent(firstPropertyName(firstPropertyNameIndex, firstPropertyNameKey),
                firstPropertyValue(firstPropertyValueIndex & firstPropertyValueIndexMask, firstPropertyValueKey));
        properties.putIfAbsent(secondPropertyName(secondPropertyNameIndex & secondPropertyNameIndexMask, secondPropertyNameKey),
                secondPropertyValue(secondPropertyValueIndex, secondPropertyValueKey ^ secondPropertyValueMask));

        // 0: HikariCP pool, 1: plain JDBC driver
        switch (type.ordinal()) {
            // Hikari path: the subclass hook runs first and the four fixed pool values are set
            // after it, so the fixed values replace whatever the hook set for those four; the
            // optional consumer runs last and can override anything.
            case 0: {
                HikariConfig config = new HikariConfig();
                // The plugin prefix is lower-cased with Locale.ENGLISH so the pool name does not
                // change with the default locale (for example the Turkish dotted and dotless i).
                config.setPoolName(pluginContext.getPrefix().toLowerCase(Locale.ENGLISH)
                        + poolNameSuffix(poolNameSuffixIndex & poolNameSuffixIndexMask, poolNameSuffixKey));
                configureHikari(config, serverAddress);

                // maximumPoolSize and minimumIdle both evaluate to 10 in the static initializer,
                // so the pool keeps ten connections and never shrinks below that.
                config.setMaximumPoolSize(maximumPoolSize);
                config.setMinimumIdle(minimumIdle);
                // maxLifetimeMinutes evaluates to 30, giving 1,800,000 ms;
                // connectionTimeoutSeconds evaluates to 5, giving 5,000 ms.
                config.setMaxLifetime(TimeUnit.MINUTES.toMillis(maxLifetimeMinutes));
                config.setConnectionTimeout(TimeUnit.SECONDS.toMillis(connectionTimeoutSeconds));

                // hikariTimeoutFlag is 1, so this path always adds the timeout property (30,000
                // ms) unless the caller already set it.
                applyPoolTimeout(properties, hikariTimeoutFlag != 0);
                // Properties are handed over only after the timeout default is added, so the pool
                // sees it.
                config.setDataSourceProperties(properties);

                // A null consumer means no extra tuning, and the config is used as built above.
                if (hikariConfigFunction != null) {
                    hikariConfigFunction.accept(config);
                }

                // The pool is created from the finished config; later changes to config would not
                // be part of this construction.
                ConnectionPool pool = new ConnectionPool(config);
                this.delegate = new ConnectionWrapper(source, pool);
                break;
            }
            // Direct-driver path: no pooling, one Driver instance is created here and given to
            // DriverConnection with the URL and properties.
            case 1: {
                // The driver is loaded through this class's own loader, the one that can see the
                // jar loaded by the dependency step.
                ClassLoader classLoader = getClass().getClassLoader();
                Driver driver;
                try {
                    // newInstance needs a public no-argument constructor on the driver class, or
                    // the second catch below fires.
                    driver = (Driver) classLoader.loadClass(getDriverClassName()).newInstance();
                } catch (ClassNotFoundException exception) {
                    // The message names the missing class and the class of the loader that failed
                    // to find it, which helps tell loader mix-ups apart from a missing jar.
                    throw new RuntimeException(driverNotFoundMessagePrefix(driverNotFoundMessagePrefixIndex, driverNotFoundMessagePrefixKey ^ driverNotFoundMessagePrefixMask)
                            + getDriverClassName()
                            + driverNotFoundMessageSuffix(driverNotFoundMessageSuffixIndex & driverNotFoundMessageSuffixIndexMask, driverNotFoundMessageSuffixKey)
                            + classLoader.getClass().getCanonicalName());
                } catch (InstantiationException | IllegalAccessException exception) {
                    // Instantiation and access failures keep the original exception as the cause.
                    throw new RuntimeException(driverInstantiationMessagePrefix(driverInstantiationMessagePrefixIndex, driverInstantiationMessagePrefixKey ^ driverInstantiationMessagePrefixMask)
                            + getDriverClassName()
                            + driverInstantiationMessageSuffix(driverInstantiationMessageSuffixIndex & driverInstantiationMessageSuffixIndexMask, driverInstantiationMessageSuffixKey), exception);
                }
                // Token and path from the server address are added only if the caller did not
                // already set those property names.
                properties.putIfAbsent(tokenPropertyName(tokenPropertyIndex, tokenPropertyKey), serverAddress.getToken());
                properties.putIfAbsent(pathPropertyName(pathPropertyIndex, pathPropertyKey ^ pathPropertyMask), serverAddress.getPath());
                // driverTimeoutFlag is 0, so on this path applyPoolTimeout adds nothing.
                applyPoolTimeout(properties, driverTimeoutFlag != 0);

                // Loading by name also runs the driver's static initializer; getJdbcUrl runs only
                // after this has succeeded.
                loadDriverClass(serverAddress);

                String jdbcUrl = getJdbcUrl(serverAddress);
                this.delegate = new DriverConnection(source, driver, jdbcUrl, properties);
                break;
            }
            // Only ordinals 0 and 1 are handled; any other pool type fails before a delegate is
            // set.
            default: throw new UnsupportedOperationException(unsupportedTypeMessage(unsupportedTypeMessageIndex, unsupportedTypeMessageKey ^ unsupportedTypeMessageMask) + type);
        }

        // Runs on both paths once the delegate exists, so the drivers found here are the ones
        // registered while this constructor ran or earlier.
        deregisterDrivers();
    }

    /**
     * Called on the Hikari path before the fixed pool sizes and before the caller's consumer, so
     * settings made here for those fields can be overwritten.
     */
    protected abstract void configureHikari(HikariConfig hikariConfig, ServerAddress serverAddress);

    /**
     * Connection lifecycle calls pass straight through; pooling, if any, happens inside the
     * delegate.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return delegate.getConnection();
    }

    /**
     * Connections should be handed back here rather than closed directly, so the delegate can
     * decide whether to return them to a pool.
     */
    @Override
    public void releaseConnection(Connection connection) throws SQLException {
        delegate.releaseConnection(connection);
    }

    /**
     * Closing forwards to the delegate, which on the Hikari path owns the pool created in the
     * constructor.
     */
    @Override
    public void close() throws SQLException {
        delegate.close();
    }

    /**
     * Returns the delegate's source, which is the ConnectionPool2 given to the constructor on both
     * paths.
     */
    @Override
    public ConnectionPool2 getSource() {
        return delegate.getSource();
    }

    /**
     * Used for loading, instantiating and deregistering the driver, so it must return the same
     * fully qualified name every time.
     */
    protected abstract String getDriverClassName();

    /**
     * Called only on the direct-driver path, after loadDriverClass has succeeded.
     */
    protected abstract String getJdbcUrl(ServerAddress serverAddress);

    /**
     * Adds the timeout property, with timeoutSeconds of 30 turned into the string "30000", only
     * when pooled is true and the name is not already present.
     */
    protected void applyPoolTimeout(Properties properties, boolean pooled) {
        if (pooled) {
            properties.putIfAbsent(timeoutPropertyName(timeoutPropertyNameIndex & timeoutPropertyNameIndexMask, timeoutPropertyNameKey),
                    String.valueOf(TimeUnit.SECONDS.toMillis(timeoutSeconds)));
        }
    }

    /**
     * Class.forName uses the loader that defined this class; the not-found case becomes a
     * RuntimeException that keeps the cause. Subclasses may override this to load differently.
     */
    protected void loadDriverClass(ServerAddress serverAddress) {
        try {
            Class.forName(getDriverClassName());
        } catch (ClassNotFoundException exception) {
            throw new RuntimeException(driverMissingMessagePrefix(driverMissingMessagePrefixIndex & driverMissingMessagePrefixIndexMask, driverMissingMessagePrefixKey)
                    + getSource().getName()
                    + driverMissingMessageSuffix(driverMissingMessageSuffixIndex, driverMissingMessageSuffixKey ^ driverMissingMessageSuffixMask), exception);
        }
    }

    /**
     * DriverManager lists only drivers visible to the caller's class loader, so drivers loaded
     * elsewhere are left alone.
     */
    protected void deregisterDrivers() {
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            // Matching is by exact class name, so subclasses or other drivers in the same jar stay
            // registered.
            if (driver.getClass().getName().equals(getDriverClassName())) {
                try {
                    // A failed deregistration is ignored so the loop still checks the remaining
                    // drivers.
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Static field initializers and the static block run in textual order, so this value is set
     * before the block below. Integer.reverse moves bit 31 to bit 0, giving 1.
     */
    private static int dependencyCount = Integer.reverse(Integer.MIN_VALUE);
    private static int dependencySlot;
    private static int dependencyMessagePrefixIndex;
    private static long dependencyMessagePrefixKey;
    private static int dependencyMessageSuffixIndex;
    private static long dependencyMessageSuffixKey;
    private static int firstPropertyNameIndex;
    private static long firstPropertyNameKey;
    private static int firstPropertyValueIndex;
    private static int firstPropertyValueIndexMask;
    private static long firstPropertyValueKey;
    private static int secondPropertyNameIndex;
    private static int secondPropertyNameIndexMask;
    private static long secondPropertyNameKey;
    private static int secondPropertyValueIndex;
    private static long secondPropertyValueKey;
    private static long secondPropertyValueMask;
    private static int poolNameSuffixIndex;
    private static int poolNameSuffixIndexMask;
    private static long poolNameSuffixKey;
    /**
     * The fields below are filled by the static block and read by the constructor; the index
     * fields pick slots in the string tables and the key and mask fields are combined before
     * decryption.
     */
    private static int maximumPoolSize;
    private static int minimumIdle;
    private static long maxLifetimeMinutes;
    private static long connectionTimeoutSeconds;
    /**
     * Read as a boolean through != 0; the static block sets it to 1, so the Hikari path always
     * applies the timeout default.
     */
    private static int hikariTimeoutFlag;
    private static int driverNotFoundMessagePrefixIndex;
    private static long driverNotFoundMessagePrefixKey;
    private static long driverNotFoundMessagePrefixMask;
    private static int driverNotFoundMessageSuffixIndex;
    private static int driverNotFoundMessageSuffixIndexMask;
    private static long driverNotFoundMessageSuffixKey;
    private static int driverInstantiationMessagePrefixIndex;
    private static long driverInstantiationMessagePrefixKey;
    private static long driverInstantiationMessagePrefixMask;
    private static int driverInstantiationMessageSuffixIndex;
    private static int driverInstantiationMessageSuffixIndexMask;
    private static long driverInstantiationMessageSuffixKey;
    private static int tokenPropertyIndex;
    private static long tokenPropertyKey;
    private static int pathPropertyIndex;
    private static long pathPropertyKey;
    private static long pathPropertyMask;
    /**
     * Set to 0 by the static block, so the direct-driver path never adds the timeout property.
     */
    private static int driverTimeoutFlag;
    private static int unsupportedTypeMessageIndex;
    private static long unsupportedTypeMessageKey;
    private static long unsupportedTypeMessageMask;
    private static int driverMissingMessagePrefixIndex;
    private static int driverMissingMessagePrefixIndexMask;
    private static long driverMissingMessagePrefixKey;
    private static int driverMissingMessageSuffixIndex;
    private static long driverMissingMessageSuffixKey;
    private static long driverMissingMessageSuffixMask;
    private static int timeoutPropertyNameIndex;
    private static int timeoutPropertyNameIndexMask;
    private static long timeoutPropertyNameKey;
    private static long timeoutSeconds;
    /**
     * Both counts evaluate to 19, so the decoded cache and the encrypted table have the same
     * length and any index in 0..18 fits both.
     */
    private static int stringCount;
    private static int encodedStringCount;
    private static int requiredClassNameIndex;
    private static long requiredClassNameKey;
    private static long requiredClassNameMask;
    private static int requiredClassMissingMessageIndex;
    private static long requiredClassMissingMessageKey;
    private static long requiredClassMissingMessageMask;
    /**
     * Assigned inside loadEncodedStrings, not here, so its value exists only after that method has
     * run.
     */
    private static long keySeed;

    /**
     * Lazily filled cache of decrypted text; a null slot means that index has not been decrypted
     * yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 text for each index, filled once by loadEncodedStrings and read by a(int, long).
     */
    private static String[] encodedStrings;

    // Constants are kept in scrambled form and unscrambled when the class loads.
    static {
        // Integer.reverse(0) is 0 and Integer.reverse(Integer.MIN_VALUE) is 1, so the dependency
        // message uses slots 0 and 1.
        dependencySlot = Integer.reverse(0);
        dependencyMessagePrefixIndex = Integer.reverse(0);
        dependencyMessagePrefixKey = Long.reverse(-2442392918145936715L);
        dependencyMessageSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        dependencyMessageSuffixKey = Long.reverse(-2442392918145936715L);
        firstPropertyNameIndex = Integer.reverse(1073741824);
        firstPropertyNameKey = Long.reverse(-2442392918145936715L);
        // The pattern x >>> n | x << -n rotates x right by n mod 32, and ~n + 1 equals -n. Here
        // 199 mod 32 is 7, and 384 >>> 7 is 3 while 384 << 25 overflows to 0, giving 3; the & ~0
        // changes nothing.
        firstPropertyValueIndex = (384 >>> 199 | 384 << ~199 + 1) & ~0;
        firstPropertyValueIndexMask = Integer.reverse(-1);
        firstPropertyValueKey = Long.reverse(-2442392918145936715L);
        secondPropertyNameIndex = Integer.reverse(536870912);
        // Rotating or reversing -1 leaves all bits set, so each mask of -1 used with & leaves its
        // index unchanged.
        secondPropertyNameIndexMask = -1 >>> 245 | -1 << -245;
        secondPropertyNameKey = Long.reverse(-2442392918145936715L);
        secondPropertyValueIndex = (167772160 >>> 25 | 167772160 << ~25 + 1) & ~0;
        secondPropertyValueKey = Long.reverse(-1721816977766657355L);
        secondPropertyValueMask = Long.reverse(3891110078048108544L);
        poolNameSuffixIndex = Integer.reverse(1610612736);
        poolNameSuffixIndexMask = (-1 >>> 97 | -1 << -97) & ~0;
        poolNameSuffixKey = Long.reverse(-2442392918145936715L);
        // 100 mod 32 is 4: 160 >>> 4 is 10 and 160 << 28 overflows to 0, so maximumPoolSize is 10.
        maximumPoolSize = 160 >>> 100 | 160 << ~100 + 1;
        // 178 mod 32 is 18: 2621440 is 10·2^18, so the right shift gives 10 and the left shift by
        // 14 overflows to 0.
        minimumIdle = (2621440 >>> 178 | 2621440 << -178) & ~0;
        // The argument has bits 59 to 62 set; reversing them yields bits 1 to 4, which is 30.
        // timeoutSeconds further down uses the same value.
        maxLifetimeMinutes = Long.reverse(8646911284551352320L);
        // The argument has bits 61 and 63 set; reversing yields bits 0 and 2, so the connection
        // timeout is 5 seconds.
        connectionTimeoutSeconds = Long.reverse(-6917529027641081856L);
        // Reversing Integer.MIN_VALUE gives 1, turning the Hikari timeout on.
        hikariTimeoutFlag = Integer.reverse(Integer.MIN_VALUE);
        driverNotFoundMessagePrefixIndex = 469762048 >>> 154 | 469762048 << ~154 + 1;
        driverNotFoundMessagePrefixKey = Long.reverse(-1721816977766657355L);
        driverNotFoundMessagePrefixMask = Long.reverse(3891110078048108544L);
        driverNotFoundMessageSuffixIndex = Integer.reverse(268435456);
        driverNotFoundMessageSuffixIndexMask = (-1 >>> 46 | -1 << -46) & ~0;
        driverNotFoundMessageSuffixKey = Long.reverse(-2442392918145936715L);
        driverInstantiationMessagePrefixIndex = Integer.reverse(-1879048192);
        driverInstantiationMessagePrefixKey = Long.reverse(-1721816977766657355L);
        driverInstantiationMessagePrefixMask = Long.reverse(3891110078048108544L);
        driverInstantiationMessageSuffixIndex = 10 >>> 32 | 10 << ~32 + 1;
        driverInstantiationMessageSuffixIndexMask = -1 >>> 152 | -1 << ~152 + 1;
        driverInstantiationMessageSuffixKey = Long.reverse(-2442392918145936715L);
        tokenPropertyIndex = (45056 >>> 172 | 45056 << ~172 + 1) & ~0;
        tokenPropertyKey = Long.reverse(-2442392918145936715L);
        pathPropertyIndex = (1536 >>> 167 | 1536 << -167) & ~0;
        pathPropertyKey = Long.reverse(-1721816977766657355L);
        pathPropertyMask = Long.reverse(3891110078048108544L);
        // Any rotation of 0 is 0, so the direct-driver timeout stays off.
        driverTimeoutFlag = (0 >>> 16 | 0 << -16) & ~0;
        unsupportedTypeMessageIndex = (13312 >>> 202 | 13312 << ~202 + 1) & ~0;
        unsupportedTypeMessageKey = Long.reverse(-1721816977766657355L);
        unsupportedTypeMessageMask = Long.reverse(3891110078048108544L);
        driverMissingMessagePrefixIndex = 917504 >>> 48 | 917504 << -48;
        driverMissingMessagePrefixIndexMask = Integer.reverse(-1);
        driverMissingMessagePrefixKey = Long.reverse(-2442392918145936715L);
        driverMissingMessageSuffixIndex = Integer.reverse(-268435456);
        driverMissingMessageSuffixKey = Long.reverse(-1721816977766657355L);
        driverMissingMessageSuffixMask = Long.reverse(3891110078048108544L);
        timeoutPropertyNameIndex = 1073741824 >>> 250 | 1073741824 << -250;
        timeoutPropertyNameIndexMask = (-1 >>> 33 | -1 << -33) & ~0;
        timeoutPropertyNameKey = Long.reverse(-2442392918145936715L);
        timeoutSeconds = Long.reverse(8646911284551352320L);
        // 199 mod 32 is 7 and 2432 is 19·2^7, so stringCount is 19; the next line likewise gives
        // 19·2^22 >>> 22, which is 19.
        stringCount = 2432 >>> 199 | 2432 << -199;
        encodedStringCount = (79691776 >>> 214 | 79691776 << ~214 + 1) & ~0;
        requiredClassNameIndex = Integer.reverse(-2013265920);
        requiredClassNameKey = Long.reverse(-1721816977766657355L);
        requiredClassNameMask = Long.reverse(3891110078048108544L);
        requiredClassMissingMessageIndex = 75497472 >>> 182 | 75497472 << ~182 + 1;
        requiredClassMissingMessageKey = Long.reverse(-1721816977766657355L);
        requiredClassMissingMessageMask = Long.reverse(3891110078048108544L);
        // Both arrays must exist before loadEncodedStrings fills one and before any accessor reads
        // the other.
        decodedStrings = new String[stringCount];
        encodedStrings = new String[encodedStringCount];
        // Must run before the Class.forName check below, because the required class name and its
        // error message are themselves decrypted from this table.
        loadEncodedStrings();
        try {
            // If the class cannot be found, class initialization fails, and every later use of
            // this class fails with it.
            Class.forName(requiredClassName(requiredClassNameIndex, requiredClassNameKey ^ requiredClassNameMask));
        } catch (ClassNotFoundException exception) {
            throw new RuntimeException(requiredClassMissingMessage(requiredClassMissingMessageIndex, requiredClassMissingMessageKey ^ requiredClassMissingMessageMask), exception);
        }
    }

    /**
     * Fills the encrypted-text table; any failure is rethrown unchanged and aborts class
     * initialization.
     */
    private static void loadEncodedStrings() {
        try {
            keySeed = -5959704921413036009L;

            // The key is the seed mixed with a fixed constant; its eight bytes are taken below,
            // most significant first.
            final long key = keySeed ^ 0x6fcaf08efc8cb30eL;

            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            // DESKeySpec reads the first eight bytes of this array as the key.
            final byte[] keyBytes = new byte[8];

            // Byte 0 is the top byte; byte i comes from shifting left by 8·i and then right by 56.
            // For a key of 0x1122334455667788, keyBytes[2] is 0x33.
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // actions is 1, so the loop body runs once with i equal to 0, and case 0 fills slots 0
            // to 18, matching the 19 slots allocated.
            for (int i = 0, actions = 1; i < actions; i++) {
                switch (i) {
                    case 0: {
                        // Slot numbers here are the indexes that a(int, long) later decrypts; each
                        // accessor's index argument must point at one of these slots.
                        encodedStrings[0] = TextDecoder.unmask("", (byte) 38, 67);
                        encodedStrings[1] = StringDecoder.restore("", (byte) 38, 70);
                        encodedStrings[2] = LabelDecoder.reveal("", (byte) 38, 69);
                        encodedStrings[3] = MessageDecoder.decipher("", (byte) 38, 66);
                        encodedStrings[4] = NameDecoder.decipher("", (byte) 38, 66);
                        encodedStrings[5] = KeyDecoder.decipher("", (byte) 38, 66);
                        encodedStrings[6] = NameDecoder.decode("", (byte) 38, 65);
                        encodedStrings[7] = StringDecoder.unmask("", (byte) 38, 67);
                        encodedStrings[8] = ValueDecoder.decipher("", (byte) 38, 66);
                        encodedStrings[9] = LabelDecoder.decode("", (byte) 38, 65);
                        encodedStrings[10] = PropertyDecoder.unmask("", (byte) 38, 67);
                        encodedStrings[11] = ResourceDecoder.decode("", (byte) 38, 65);
                        encodedStrings[12] = TextDecoder.unscramble("", (byte) 38, 68);
                        encodedStrings[13] = KeyDecoder.restore("", (byte) 38, 70);
                        encodedStrings[14] = SymbolDecoder.reveal("", (byte) 38, 69);
                        encodedStrings[15] = TokenDecoder.unmask("", (byte) 38, 67);
                        encodedStrings[16] = PhraseDecoder.restore("", (byte) 38, 70);
                        encodedStrings[17] = WordDecoder.unmask("", (byte) 38, 67);
                        encodedStrings[18] = LiteralDecoder.decode("", (byte) 38, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = ConstantDecoder.decode("", (byte) 38, 65);
                        encodedStrings[1] = TokenDecoder.decipher("", (byte) 38, 66);
                        encodedStrings[2] = EntryDecoder.unscramble("", (byte) 38, 68);
                        encodedStrings[3] = PhraseDecoder.reveal("", (byte) 38, 69);
                        encodedStrings[4] = FieldDecoder.restore("", (byte) 38, 70);
                        encodedStrings[5] = RecordDecoder.decipher("", (byte) 38, 66);
                        encodedStrings[6] = ErrorTextDecoder.restore("", (byte) 38, 70);
                        encodedStrings[7] = CaptionDecoder.reveal("", (byte) 38, 69);
                        encodedStrings[8] = NoticeDecoder.unmask("", (byte) 38, 67);
                        encodedStrings[9] = ValueDecoder.restore("", (byte) 38, 70);
                        encodedStrings[10] = TitleDecoder.reveal("", (byte) 38, 69);
                        encodedStrings[11] = NameDecoder.decipher("", (byte) 38, 66);
                        encodedStrings[12] = LabelDecoder.unscramble("", (byte) 38, 68);
                        encodedStrings[13] = PhraseDecoder.decipher("", (byte) 38, 66);
                        encodedStrings[14] = LiteralDecoder.decipher("", (byte) 38, 66);
                        encodedStrings[15] = TermDecoder.unscramble("", (byte) 38, 68);
                        encodedStrings[16] = EntryDecoder.unmask("", (byte) 38, 67);
                        encodedStrings[17] = EntryDecoder.unscramble("", (byte) 38, 68);
                        encodedStrings[18] = SymbolDecoder.unmask("", (byte) 38, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = WordDecoder.unmask("", (byte) 38, 67);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ValueDecoder.unmask("", (byte) 38, 67);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets checked crypto exceptions leave without a wrapper; from the static
            // block they surface as an initialization error.
            throw rethrow(throwable);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks it up by name.
    private static String a(
            final int index,
            final long key
    ) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // The same index and key always give the same key bytes, which keeps the cached result
        // valid for later calls.
        final long derivedKey = key ^ 0x6cL ^ 0x6fcaf08efc8cb30eL;

        // Only the first call per index decrypts; later calls return the cached string. Nothing
        // locks the slot, so two threads may both decrypt it and store the same text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to obtain the cipher or key factory is reported with a fixed decoded
                // message, and the original exception is dropped.
                throw new RuntimeException(NoticeDecoder.unscramble("", (byte) 84, 68));
            }

            final byte[] keyBytes = new byte[8];

            // Key bytes are built the same big-endian way as in loadEncodedStrings.
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }

            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The entry is Base64-decoded, decrypted and read as UTF-8, so a wrong key or a
            // corrupt entry throws from doFinal instead of returning text.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Links each string call site to the lookup method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // The target is a static method of this class whose type comes from a decoded descriptor;
        // asType adapts it to the requested call-site type, which CallSiteLinkage.site then
        // checks.
        try {
            return new MutableCallSite(lookup.findStatic(AbstractConnectionPool.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(PhraseDecoder.decode("", (byte) 55, 65),
                            AbstractConnectionPool.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            // Failures name the requested call-site name and type, with the cause attached.
            throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 55, 65) + name
                    + DetailDecoder.restore("", (byte) 55, 70) + type.toString(), exception);
        }
    }

    /**
     * Because of type erasure the cast is unchecked, so the throwable leaves unwrapped; the
     * RuntimeException return type lets callers write throw rethrow(t) so the compiler sees the
     * branch end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Accessor pattern shared by all the string accessors below: a fixed cell in
     * CallSiteLinkage.cells holds the linked call site or the linkage error; the first call links
     * it, and every call then invokes the target with the index and key. This one uses cell 0 and
     * serves the static block's class check.
     */
    private static String requiredClassName(int index, long key) {
        // A null cell means no thread has finished linking yet; keep resolves races so all threads
        // use the first stored entry.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The bootstrap receives this class's lookup, a name and the (int, long) to String
                // type from siteType.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                // A linkage failure is cached too, so later calls rethrow the same error through
                // get() instead of linking again.
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact type (int, long) to String; the String cast and the int
            // and long arguments give that type, and changing either would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // pass rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 1 caches the handle of the bootstrap method shared by every string accessor, so the
     * method is looked up once.
     */
    private static MethodHandle bootstrapHandle() {
        // Uses the same null-means-unlinked rule as the string cells.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(AbstractConnectionPool.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown like the others.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        // get() throws the cached error if the lookup failed, so callers never receive a null
        // handle.
        return (MethodHandle) linked.get();
    }

    /**
     * Signature of the bootstrap: lookup, name and call-site type in, Object out.
     */
    private static java.lang.invoke.MethodType bootstrapType() {
        java.lang.Class<?>[] params = new java.lang.Class<?>[] { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
        return java.lang.invoke.MethodType.methodType(Object.class, params);
    }

    /**
     * Every string call site has this type, and CallSiteLinkage.site requires the linked target to
     * match it exactly.
     */
    private static java.lang.invoke.MethodType siteType() {
        java.lang.Class<?>[] params = new java.lang.Class<?>[] { int.class, long.class };
        return java.lang.invoke.MethodType.methodType(String.class, params);
    }

    /**
     * Cell 2; serves the error message raised when the required class check in the static block
     * fails.
     */
    private static String requiredClassMissingMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cells 3 and 4 serve loadDriverClass's error message.
     */
    private static String driverMissingMessagePrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String driverMissingMessageSuffix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 5; serves applyPoolTimeout's property name.
     */
    private static String timeoutPropertyName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cells 6 and 7 serve the constructor's dependency failure message.
     */
    private static String dependencyMessagePrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String dependencyMessageSuffix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cells 8 to 11 serve the two default property names and values set with putIfAbsent in the
     * constructor.
     */
    private static String firstPropertyName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String firstPropertyValue(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String secondPropertyName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String secondPropertyValue(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 12; serves the suffix appended to the lower-cased plugin prefix for the Hikari pool
     * name.
     */
    private static String poolNameSuffix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cells 13 and 14 serve the message for a driver class that cannot be found.
     */
    private static String driverNotFoundMessagePrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String driverNotFoundMessageSuffix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cells 15 and 16 serve the message for a driver that cannot be instantiated.
     */
    private static String driverInstantiationMessagePrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(15, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String driverInstantiationMessageSuffix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(16, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cells 17 and 18 serve the token and path property names on the direct-driver path.
     */
    private static String tokenPropertyName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(17, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String pathPropertyName(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(18, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 19, the last of the 20 cells, serves the message for an unsupported pool type.
     */
    private static String unsupportedTypeMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(19, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * An immutable pair of a linked value or a linkage error, stored per cell so each link
     * attempt, successful or not, is made once and then reused.
     */
    private static final class CallSiteLinkage {

        /**
         * 20 cells: 0 and 2 to 19 for the string accessors, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(20);

        /**
         * The linked CallSite or MethodHandle; null whenever error is set.
         */
        final Object value;

        /**
         * A non-null error means linking failed; get() throws it on every call.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty cell, so when threads race the first entry wins
         * and each caller gets back that stored entry, not its own.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error unchanged, so every caller sees the same failure.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name and type; the result must be a CallSite whose target type
         * equals arguments[2], otherwise a ClassCastException or WrongMethodTypeException is
         * raised and wrapped.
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
                // Errors pass through as they are; any other throwable, including the two checks
                // above, becomes a BootstrapMethodError.
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Runs a bootstrap that yields a constant and passes the result through an identity handle
         * for the class in arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, or linking
                // fails at once.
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
         * Maps a reflective exception to the matching LinkageError: an existing LinkageError cause
         * is returned as it is, otherwise the error kind follows the exception type.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it for
            // access, missing-method and missing-field exceptions.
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
            // The new error's cause is the underlying cause when there is one, otherwise the
            // reflective exception itself.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, kept here for the accessors' invoke
         * failures.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Builds a database access object for the plugin in one of two ways and then forwards every
 * SqlExecutor call to it. The constructor first checks the data source's type against the plugin's
 * options and adds default connection properties. It then either configures a HikariConfig pool
 * wrapped in a ConnectionWrapper, or loads a JDBC Driver and hands it to a
 * DriverConnectionProvider, and finally removes matching drivers from DriverManager. Subclasses
 * supply the driver class name, the connection URL and extra pool settings. The constructor's
 * message texts and property names come from a table of encrypted strings that the static
 * initializer fills; each is decrypted on first use through a lazily linked CallSite that ends in
 * method a.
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
 * Implements SqlExecutor by holding another SqlExecutor chosen in the constructor, so subclasses
 * only provide the three abstract hooks and inherit the forwarding methods.
 */
public abstract class AbstractDatabase implements SqlExecutor {

    /**
     * Assigned once in the constructor, to either a ConnectionWrapper over a pool or a
     * DriverConnectionProvider. All four SqlExecutor methods forward to it.
     */
    private final SqlExecutor delegate;

    /**
     * Order matters here. The type check runs first, so an unsupported source fails before any
     * pool or driver is created. Defaults are added with putIfAbsent. deregisterDrivers runs last
     * and only if the chosen branch finished without throwing. configConsumer may be null and is
     * used only in the POOLED branch.
     */
    protected AbstractDatabase(ConfigSource dataSource, PluginFacade<?> plugin, BotConfig config, @Nullable Consumer<HikariConfig> configConsumer, ConfigFactories factory) {
        DatabaseOptions options = plugin.getConfig();
        // A one-element array (see settingCount) whose single slot, index settingIndex which is 0,
        // holds the source's type.
        SourceType[] types = new SourceType[settingCount];
        types[settingIndex] = dataSource.getType();
        // A rejected type aborts construction with a RuntimeException that names the data source;
        // nothing has been opened yet, so there is nothing to release.
        if (!options.accepts(types)) {
            throw new RuntimeException(linkedString2(unsupportedPrefixIndex & unsupportedPrefixMask, unsupportedPrefixKey) + dataSource.getName() + linkedString3(unsupportedSuffixIndex, unsupportedSuffixKey ^ unsupportedSuffixKeyMask));
        }

        // Both defaults below use putIfAbsent, so a key the configuration already sets keeps its
        // own value.
        Properties properties = config.getProperties();
        properties.putIfAbsent(linkedString4(firstPropertyNameIndex, firstPropertyNameKey ^ firstPropertyNameKeyMask), linkedString5(firstPropertyValueIndex & firstPropertyValueMask, firstPropertyValueKey));
        properties.putIfAbsent(linkedString6(secondPropertyNameIndex, secondPropertyNameKey ^ secondPropertyNameKeyMask), linkedString7(secondPropertyValueIndex & secondPropertyValueMask, secondPropertyValueKey));

        // Only POOLED and DRIVER build a delegate; any other ConfigFactories value throws
        // UnsupportedOperationException naming that value.
        switch (factory) {
            case POOLED:
                HikariConfig poolConfig = new HikariConfig();
                poolConfig.setPoolName(plugin.getName().toLowerCase(Locale.ENGLISH) + linkedString8(poolSuffixIndex, poolSuffixKey ^ poolSuffixKeyMask));
                // The subclass hook runs before the four fixed settings below, so any pool size,
                // idle count, lifetime or connection timeout it sets is overwritten; its other
                // settings survive.
                configurePool(poolConfig, config);
                // Maximum size and minimum idle are both 10, so the pool aims to keep ten
                // connections open rather than growing and shrinking.
                poolConfig.setMaximumPoolSize(10);
                poolConfig.setMinimumIdle(10);
                // HikariConfig takes milliseconds: 30 minutes becomes 1,800,000 ms here and 5
                // seconds becomes 5,000 ms on the next line.
                poolConfig.setMaxLifetime(TimeUnit.MINUTES.toMillis((long) 30));
                poolConfig.setConnectionTimeout(TimeUnit.SECONDS.toMillis(5L));
                // dataSourceFlag is 1, so this branch always adds the timeout property when it is
                // absent. It runs before the properties are handed to the pool configuration, so
                // the key is already present then.
                applyTimeoutIfSet(properties, dataSourceFlag != 0);
                poolConfig.setDataSourceProperties(properties);
                // The optional consumer runs last, so it can override anything set above,
                // including the fixed pool sizes.
                if (configConsumer != null) {
                    configConsumer.accept(poolConfig);
                }
                DatabasePool pool = new DatabasePool(poolConfig);
                // ConnectionWrapper receives both the data source and the pool; its getDataSource
                // then answers getDataSource for this class.
                delegate = new ConnectionWrapper(dataSource, pool);
                break;

            case DRIVER:
                Driver driver;
                // getClass() is the concrete subclass, so the driver is looked up through the
                // loader of that subclass, not the thread context loader.
                ClassLoader loader = getClass().getClassLoader();
                try {
                    // Class.newInstance calls the public no-argument constructor; a missing class
                    // and a failed instantiation are reported separately below.
                    driver = (Driver) loader.loadClass(getDriverClassName()).newInstance();
                } catch (ClassNotFoundException e) {
                    // The message names both the driver class and the loader's class, which shows
                    // which loader could not see the driver.
                    throw new RuntimeException(linkedString9(driverNotFoundIndex, driverNotFoundKey ^ driverNotFoundKeyMask) + getDriverClassName() + linkedString10(classLoaderLabelIndex & classLoaderLabelMask, classLoaderLabelKey) + loader.getClass().getCanonicalName());
                } catch (InstantiationException | IllegalAccessException e) {
                    // Only this message keeps the original exception as its cause; the not-found
                    // message above drops it.
                    throw new RuntimeException(linkedString11(driverInstanceErrorIndex & driverInstanceErrorMask, driverInstanceErrorKey) + getDriverClassName() + linkedString12(driverInstanceSuffixIndex, driverInstanceSuffixKey), e);
                }
                // Username and password are added only if not already present. Properties rejects
                // null values with NullPointerException, so a null username or password fails
                // here.
                properties.putIfAbsent(linkedString13(userPropertyIndex, userPropertyKey), config.getUsername());
                properties.putIfAbsent(linkedString14(passwordPropertyIndex, passwordPropertyKey ^ passwordPropertyKeyMask), config.getPassword());
                // driverTimeoutFlag is 0, so on this path nothing is added and the timeout
                // property is present only if the configuration supplied it.
                applyTimeoutIfSet(properties, driverTimeoutFlag != 0);
                // Class.forName here resolves through AbstractDatabase's own loader, which may
                // differ from the subclass loader used above.
                checkDriverPresent(config);
                // The subclass builds the JDBC URL; the Driver instance, the URL and the merged
                // properties then go to DriverConnectionProvider.
                String url = resolveSetting(config);
                delegate = new DriverConnectionProvider(dataSource, driver, url, properties);
                break;

            default: throw new UnsupportedOperationException(linkedString15(unsupportedTypeIndex, unsupportedTypeKey) + factory);
        }

        // Runs after either branch succeeds. In the DRIVER branch the delegate already holds its
        // own Driver instance, so removing the registered one does not take that reference away.
        deregisterDrivers();
    }

    /**
     * Supplies the connection URL; only the DRIVER branch calls it.
     */
    protected abstract String resolveSetting(BotConfig config);

    /**
     * Used by the DRIVER branch, by checkDriverPresent and by deregisterDrivers; deregistration
     * finds a driver only if this equals the driver's runtime class name exactly.
     */
    protected abstract String getDriverClassName();

    /**
     * Called only in the POOLED branch, before the fixed pool limits are applied.
     */
    protected abstract void configurePool(HikariConfig poolConfig, BotConfig config);

    /**
     * The config argument is not read; the method only confirms the driver class resolves, and
     * wraps a ClassNotFoundException in a RuntimeException.
     */
    protected void checkDriverPresent(BotConfig config) {
        try {
            Class.forName(getDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(linkedString17(driverMissingPrefixIndex, driverMissingPrefixKey ^ driverMissingPrefixKeyMask) + getDataSource().getName() + linkedString18(driverMissingSuffixIndex & driverMissingSuffixMask, driverMissingSuffixKey), e);
        }
    }

    /**
     * When enabled and the key is not yet set, stores 30 seconds as the decimal string "30000"
     * (milliseconds); when disabled it does nothing.
     */
    protected void applyTimeoutIfSet(Properties properties, boolean enabled) {
        if (enabled) {
            properties.putIfAbsent(linkedString16(timeoutPropertyIndex, timeoutPropertyKey), String.valueOf(TimeUnit.SECONDS.toMillis(30L)));
        }
    }

    /**
     * Matching is by exact class name, so each registered instance of that driver class is
     * removed. A failed deregistration is ignored and leaves that driver registered.
     */
    protected void deregisterDrivers() {
        Enumeration<Driver> drivers = DriverManager.getDrivers();
        while (drivers.hasMoreElements()) {
            Driver driver = drivers.nextElement();
            if (driver.getClass().getName().equals(getDriverClassName())) {
                try {
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException ignored) {}
            }
        }
    }

    /**
     * This and the next three methods pass straight through to the delegate chosen in the
     * constructor.
     */
    @Override
    public ConfigSource getDataSource() {
        return delegate.getDataSource();
    }

    @Override
    public Connection getConnection() throws SQLException {
        return delegate.getConnection();
    }

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        delegate.closeConnection(connection);
    }

    /**
     * Closing is left to the delegate; this class holds no other resource to release.
     */
    @Override
    public void close() throws SQLException {
        delegate.close();
    }

    /**
     * Integer.reverse(Integer.MIN_VALUE) is 1, because the only set bit moves from bit 31 to bit
     * 0; this is the length of the type array in the constructor.
     */
    private static int settingCount = Integer.reverse(Integer.MIN_VALUE);
    private static int settingIndex;
    /**
     * Nonzero makes the POOLED branch add the default timeout; the static initializer sets it to
     * 1.
     */
    private static int dataSourceFlag;
    /**
     * Zero makes the DRIVER branch skip the default timeout.
     */
    private static int driverTimeoutFlag;

    /**
     * From here to timeoutPropertyKey, each group is an index into the string tables plus a long
     * key, sometimes with an int mask ANDed into the index or a long mask XORed into the key. Each
     * group is passed to one linkedString method at a single use in the constructor,
     * checkDriverPresent or applyTimeoutIfSet.
     */
    private static int unsupportedPrefixIndex;
    private static int unsupportedPrefixMask;
    private static long unsupportedPrefixKey;
    private static int unsupportedSuffixIndex;
    private static long unsupportedSuffixKey;
    private static long unsupportedSuffixKeyMask;
    private static int firstPropertyNameIndex;
    private static long firstPropertyNameKey;
    private static long firstPropertyNameKeyMask;
    private static int firstPropertyValueIndex;
    private static int firstPropertyValueMask;
    private static long firstPropertyValueKey;
    private static int secondPropertyNameIndex;
    private static long secondPropertyNameKey;
    private static long secondPropertyNameKeyMask;
    private static int secondPropertyValueIndex;
    private static int secondPropertyValueMask;
    private static long secondPropertyValueKey;
    private static int poolSuffixIndex;
    private static long poolSuffixKey;
    private static long poolSuffixKeyMask;
    private static int driverNotFoundIndex;
    private static long driverNotFoundKey;
    private static long driverNotFoundKeyMask;
    private static int classLoaderLabelIndex;
    private static int classLoaderLabelMask;
    private static long classLoaderLabelKey;
    private static int driverInstanceErrorIndex;
    private static int driverInstanceErrorMask;
    private static long driverInstanceErrorKey;
    private static int driverInstanceSuffixIndex;
    private static long driverInstanceSuffixKey;
    private static int userPropertyIndex;
    private static long userPropertyKey;
    private static int passwordPropertyIndex;
    private static long passwordPropertyKey;
    private static long passwordPropertyKeyMask;
    private static int unsupportedTypeIndex;
    private static long unsupportedTypeKey;
    private static int driverMissingPrefixIndex;
    private static long driverMissingPrefixKey;
    private static long driverMissingPrefixKeyMask;
    private static int driverMissingSuffixIndex;
    private static int driverMissingSuffixMask;
    private static long driverMissingSuffixKey;
    private static int timeoutPropertyIndex;
    private static long timeoutPropertyKey;
    /**
     * Length of decryptedStrings, the cache that a fills on demand.
     */
    private static int cacheSize;
    /**
     * Length of encodedStrings, which initStrings fills; a reads the same index from both arrays,
     * so any index passed to a must be below both lengths.
     */
    private static int encodedCount;
    /**
     * Index, mask and key for the class name checked by Class.forName at the end of the static
     * initializer; the next group is for the message used if that class is missing.
     */
    private static int requiredClassIndex;
    private static int requiredClassMask;
    private static long requiredClassKey;
    private static int requiredClassErrorIndex;
    private static int requiredClassErrorMask;
    private static long requiredClassErrorKey;
    /**
     * Set inside initStrings and combined there with a fixed constant to form that method's key
     * material.
     */
    private static long stringKeySeed;

    /**
     * Per-index cache of plain text; a null slot means the entry has not been decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 text of each encrypted entry, written once by initStrings.
     */
    private static String[] encodedStrings;

    static {
        // The assignments below only compute constants; no linkedString method may run until both
        // arrays are allocated and initStrings has run.
        settingIndex = Integer.reverse(0);
        // x >>> n | x << -n rotates x right by n bits, and << ~n + 1 is the same shift as << -n,
        // since Java takes int shift counts modulo 32. & ~0 ANDs with all ones and changes
        // nothing.
        unsupportedPrefixIndex = (0 >>> 5 | 0 << ~5 + 1) & ~0;
        // Rotating -1 gives -1 at any distance, so every int mask here is all ones and leaves the
        // index it is ANDed with unchanged.
        unsupportedPrefixMask = (-1 >>> 146 | -1 << -146) & ~0;
        // Long.reverse mirrors all 64 bits. Every key is one of two reversed constants, and each
        // key built from the second is always XORed with the same reversed mask before use, so a
        // receives only two distinct long values.
        unsupportedPrefixKey = Long.reverse(8348036414642755459L);
        unsupportedSuffixIndex = (134217728 >>> 155 | 134217728 << ~155 + 1) & ~0;
        unsupportedSuffixKey = Long.reverse(-2172372314894723197L);
        unsupportedSuffixKeyMask = Long.reverse(-7926335344172072960L);
        firstPropertyNameIndex = 256 >>> 7 | 256 << ~7 + 1;
        firstPropertyNameKey = Long.reverse(-2172372314894723197L);
        firstPropertyNameKeyMask = Long.reverse(-7926335344172072960L);
        firstPropertyValueIndex = (6144 >>> 11 | 6144 << ~11 + 1) & ~0;
        firstPropertyValueMask = (-1 >>> 36 | -1 << ~36 + 1) & ~0;
        firstPropertyValueKey = Long.reverse(8348036414642755459L);
        secondPropertyNameIndex = 32 >>> 67 | 32 << ~67 + 1;
        secondPropertyNameKey = Long.reverse(-2172372314894723197L);
        secondPropertyNameKeyMask = Long.reverse(-7926335344172072960L);
        secondPropertyValueIndex = (327680 >>> 16 | 327680 << -16) & ~0;
        secondPropertyValueMask = -1 >>> 132 | -1 << -132;
        secondPropertyValueKey = Long.reverse(8348036414642755459L);
        poolSuffixIndex = 48 >>> 163 | 48 << -163;
        poolSuffixKey = Long.reverse(-2172372314894723197L);
        poolSuffixKeyMask = Long.reverse(-7926335344172072960L);
        // Same reversal as settingCount, so dataSourceFlag is 1.
        dataSourceFlag = Integer.reverse(Integer.MIN_VALUE);
        driverNotFoundIndex = 917504 >>> 113 | 917504 << ~113 + 1;
        driverNotFoundKey = Long.reverse(-2172372314894723197L);
        driverNotFoundKeyMask = Long.reverse(-7926335344172072960L);
        classLoaderLabelIndex = Integer.reverse(268435456);
        classLoaderLabelMask = -1 >>> 129 | -1 << -129;
        classLoaderLabelKey = Long.reverse(8348036414642755459L);
        driverInstanceErrorIndex = 589824 >>> 16 | 589824 << ~16 + 1;
        driverInstanceErrorMask = -1 >>> 62 | -1 << ~62 + 1;
        driverInstanceErrorKey = Long.reverse(8348036414642755459L);
        driverInstanceSuffixIndex = Integer.reverse(1342177280);
        driverInstanceSuffixKey = Long.reverse(8348036414642755459L);
        userPropertyIndex = (11264 >>> 106 | 11264 << -106) & ~0;
        userPropertyKey = Long.reverse(8348036414642755459L);
        passwordPropertyIndex = Integer.reverse(805306368);
        passwordPropertyKey = Long.reverse(-2172372314894723197L);
        passwordPropertyKeyMask = Long.reverse(-7926335344172072960L);
        // Integer.reverse(0) is 0, so driverTimeoutFlag is 0.
        driverTimeoutFlag = Integer.reverse(0);
        unsupportedTypeIndex = Integer.reverse(-1342177280);
        unsupportedTypeKey = Long.reverse(8348036414642755459L);
        driverMissingPrefixIndex = Integer.reverse(1879048192);
        driverMissingPrefixKey = Long.reverse(-2172372314894723197L);
        driverMissingPrefixKeyMask = Long.reverse(-7926335344172072960L);
        driverMissingSuffixIndex = Integer.reverse(-268435456);
        driverMissingSuffixMask = (-1 >>> 93 | -1 << -93) & ~0;
        driverMissingSuffixKey = Long.reverse(8348036414642755459L);
        timeoutPropertyIndex = Integer.reverse(134217728);
        timeoutPropertyKey = Long.reverse(8348036414642755459L);
        cacheSize = (39845888 >>> 53 | 39845888 << -53) & ~0;
        encodedCount = 19 >>> 192 | 19 << ~192 + 1;
        requiredClassIndex = 2176 >>> 39 | 2176 << -39;
        // Integer.reverse(-1) is -1, another all-ones mask.
        requiredClassMask = Integer.reverse(-1);
        requiredClassKey = Long.reverse(8348036414642755459L);
        requiredClassErrorIndex = (576 >>> 101 | 576 << ~101 + 1) & ~0;
        requiredClassErrorMask = Integer.reverse(-1);
        requiredClassErrorKey = Long.reverse(8348036414642755459L);
        // Both arrays must exist before initStrings writes encodedStrings and before a reads
        // decryptedStrings.
        decryptedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        // Must come before the class check below, since that check's class name is read from the
        // table.
        initStrings();
        try {
            // If the named class cannot be loaded, class initialization fails with this
            // RuntimeException as the cause of an ExceptionInInitializerError, and later uses of
            // AbstractDatabase fail with NoClassDefFoundError.
            Class.forName(linkedString0(requiredClassIndex & requiredClassMask, requiredClassKey));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(linkedString1(requiredClassErrorIndex & requiredClassErrorMask, requiredClassErrorKey), e);
        }
    }

    // Bootstrap of the string call sites: binds each site to the decrypting method "a".
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        // findStatic resolves a static method of this class by a name and a descriptor, both built
        // from encoded data at run time; the descriptor is parsed with this class's loader, so
        // class names in it resolve as they do for this class.
        try {
            MethodHandle target = caller.findStatic(AbstractDatabase.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderH2.decipher("\u04c7\u04e9\u04eb\u04cb\u04ef\u050e\u0506\u051c\u0508\u04d7\u0515\u050b\u0519\u0513\u04dc\u0501\u0523\u0522\u051a\u0520\u051a\u04ef", (byte) 78, 68), AbstractDatabase.class.getClassLoader()));
            // asType adapts the target to the requested site type, which createSite later checks
            // for exact equality; a MutableCallSite allows the target to be swapped with
            // setTarget.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            // Any failure, such as a method not found or a descriptor that does not parse, becomes
            // a RuntimeException whose message includes the site name and requested type;
            // createSite then wraps it in BootstrapMethodError.
            throw new RuntimeException(CipherStrings.unpack("\u056d\u057a\u0579\u053c\u057c\u0578\u0573\u057c\u0587\u0576\u0543\u0576\u0584\u058b\u0581\u057b\u0589\u058f\u054b\u08b1\u08dd\u08bf\u08b3\u08dc\u08ea\u08d6\u08d6\u08e7\u08e5\u08cd\u0562", (byte) 78, 69) + name + StringDecoderH.reveal("\u0544", (byte) 78, 70) + type.toString(), e);
        }
    }

    // Decrypts one entry of the string table on first use and caches it.
    private static String a(int i, long b) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two constants to give the 64-bit value the DES key is cut
        // from; this is recomputed on every call, even when the entry is cached.
        long decrypted = b ^ 0x49L ^ 0x57cd4bf385ad7de1L;
        String s = decryptedStrings[i];
        // Only a null slot triggers decryption. The check and the store are not synchronized, so
        // two threads reaching a new index together may each decrypt it and store their own
        // result.
        if (s == null) {
            final Cipher cipher;
            final SecretKeyFactory factory;
            try {
                // A new Cipher and SecretKeyFactory are created for each uncached entry; their
                // algorithm names are assembled from byte values at run time.
                cipher = Cipher.getInstance(new String(new byte[]{68, (byte) (52 + 17), (byte) (18 + 65), (byte) (42 + 5), (byte) (49 + 18), (byte) (21 + 45), (byte) (7 + 60), (byte) (10 + 37), (byte) (10 + 70), (byte) (31 + 44), (byte) (49 + 18), (byte) (5 + 78), (byte) (6 + 47), (byte) (14 + 66), (byte) (5 + 92), (byte) (44 + 56), (byte) (17 + 83), (byte) (101 + 4), (byte) (90 + 20), (byte) (33 + 70)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (41 + 28), (byte) (25 + 58)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failures are rethrown without the original exception as cause.
                throw new RuntimeException(ExceptionMessageDecoder.decode("\u0481\u048e\u048d\u0450\u0490\u048c\u0487\u0490\u049b\u048a\u0457\u048a\u0498\u049f\u0495\u048f\u049d\u04a3\u045f\u07c5\u07f1\u07d3\u07c7\u07f0\u07fe\u07ea\u07ea\u07fb\u07f9\u07e1", (byte) 35, 67));
            }
            // Splits the long into 8 bytes, most significant first. Byte 0 is bits 63-56; for i4 =
            // 3 the shift left by 24 drops the top three bytes, so >>> 56 yields bits 39-32. For
            // 0x0102030405060708 the key bytes are 01 through 08.
            byte[] keyML = new byte[8];
            keyML[0] = (byte) (decrypted >>> 56);
            for (int i4 = 1; i4 < 8; i4++) keyML[i4] = (byte) (decrypted << 8*i4 >>> 56);
            // DESKeySpec takes the first 8 bytes of keyML; the IV is eight zero bytes, the same
            // for every entry.
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyML)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in one doFinal call and read as UTF-8;
            // a wrong key or bad padding surfaces as one of the checked exceptions a declares.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[i])), StandardCharsets.UTF_8);
        }
        // Reads the slot again rather than s, so a value stored just above is what gets returned.
        return decryptedStrings[i];
    }

    // Fills the encrypted string table; only the first stage is ever reached.
    private static void initStrings() {
        try {
            // The seed is XORed with the same constant a applies last, giving the key material for
            // the cipher built below.
            stringKeySeed = -4473917942560171129L;
            long decryptedLong = stringKeySeed ^ 0x57cd4bf385ad7de1L;
            // This Cipher is built and initialized from the seed with the same byte split and zero
            // IV as in a.
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (41 + 27), (byte) (49 + 20), (byte) (47 + 36), (byte) (40 + 7), (byte) (38 + 29), (byte) (13 + 53), (byte) (23 + 44), 47, (byte) (73 + 7), (byte) (51 + 24), (byte) (54 + 13), (byte) (54 + 29), 53, (byte) (76 + 4), (byte) (80 + 17), (byte) (3 + 97), (byte) (2 + 98), (byte) (88 + 17), (byte) (109 + 1), (byte) (85 + 18)}, StandardCharsets.UTF_8));
            final SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (63 + 20)}, StandardCharsets.UTF_8));
            byte[] keyML = new byte[8];
            keyML[0] = (byte) (decryptedLong >>> 56);
            for (int i4 = 1; i4 < 8; i4++) keyML[i4] = (byte) (decryptedLong << 8*i4 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyML)), new IvParameterSpec(new byte[8]));
            int stage = 0;
            for (int stageCount = 1; stage < stageCount; stage++) {
                switch (stage) {
                    case 0 :
                        // Each slot receives the result of a decoding helper called with an
                        // encoded literal and two small numbers. Slots 0 to 18 are written,
                        // nineteen in all, and a later reads them by the same index.
                        encodedStrings[ 0] = StringDecoderC2.decode("\u050f\u04c8\u04ec\u04ce\u0504\u0511\u051c\u04e8\u04d5\u04ef\u051c\u050f\u04f3\u04eb\u050d\u04fe\u04e4\u04fb\u04f1\u04e6\u0506\u0518\u04ef\u04f0", (byte) 77, 67);
                        encodedStrings[ 1] = StringDecoderE.unpack("\u053a\u0552\u055d\u0573\u0581\u0557\u0564\u0555\u055d\u056a\u0585\u057e\u056f\u0569\u0568\u0564\u054c\u0568\u0564\u0581\u058f\u0584\u0597\u056f\u058d\u057b\u0564\u0576\u0576\u056c\u055b\u0570", (byte) 77, 69);
                        encodedStrings[ 2] = StringDecoderF.reveal("\u054c\u055d\u054e\u0566\u0579\u0554\u0562\u056a\u0572\u0554\u0555\u0569\u0540\u0570\u0578\u0547\u0573\u058a\u055c\u0582\u0584\u056f\u055c\u055d", (byte) 77, 70);
                        encodedStrings[ 3] = StringDecoder04.decode("\u0500\u04de\u04ee\u0506\u04e3\u04f7\u04ed\u04d3\u04ee\u04dc\u04ff\u04e4", (byte) 77, 67);
                        encodedStrings[ 4] = StringDecoderF.unscramble("\u0189\u0192\u016f\u0173\u0171\u0162\u0160\u0184\u0168\u019a\u015a\u0175\u0195\u016c\u0195\u0161\u0179\u019c\u015f\u0170\u0199\u0184\u019e\u0187\u01a0\u0194\u018c\u0180\u0169\u016f\u018e\u0189", (byte) 77, 66);
                        encodedStrings[ 5] = ChatStrings.unpack("\u0540\u0542\u056c\u0537\u054f\u0574\u0541\u0581\u056a\u0584\u055c\u0551", (byte) 77, 69);
                        encodedStrings[ 6] = StringDecoderE.decipher("\u04fe\u0502\u04df\u04eb\u051a\u04d5\u050e\u0507\u04fe\u04ff\u04e9\u04e8\u04df\u051a\u0510\u04f9\u04f1\u04ff\u04fb\u04e0\u0516\u0518\u04ef\u04f0", (byte) 77, 68);
                        encodedStrings[ 7] = ChatStrings.unmask("\u0144\u018f\u0184\u0167\u014d\u018b\u0152\u016d\u0176\u019c\u017b\u0191\u0157\u015c\u0198\u0153\u016e\u0175\u0177\u016e\u0186\u016f\u016c\u016d", (byte) 77, 65);
                        encodedStrings[ 8] = StringDecoderC2.decode("\u04ff\u04f4\u0506\u04e4\u050c\u051a\u04f4\u04d9\u04d6\u0507\u04e8\u050f\u051a\u04df\u04db\u050c\u04fc\u04df\u0511\u0529\u0512\u04e4\u04e6\u052d\u0522\u0502\u04ea\u0508\u051a\u04f2\u0508\u0534\u050b\u04ef\u052b\u0509\u050e\u0515\u0537\u04fb\u050d\u0508\u0519\u051b\u0511\u052b\u0538\u0513\u0524\u051b\u0545\u0529\u0529\u0538\u050f\u0510", (byte) 77, 67);
                        encodedStrings[ 9] = AlgorithmStrings.decipher("\u04c7\u0512\u0507\u04ea\u04d0\u050e\u04d5\u04f0\u04f9\u051f\u04fe\u0514\u04da\u04df\u051b\u04d6\u04f1\u04f8\u04fa\u04f1\u0509\u04f2\u04ef\u04f0", (byte) 77, 68);
                        encodedStrings[10] = StringDecoderH2.unmask("\u014c\u015b\u018d\u0163\u0180\u0196\u0176\u016a\u0166\u015b\u0197\u0178\u0170\u0189\u018d\u018f\u016d\u017b\u015b\u015b\u018f\u0188\u0187\u01aa\u0180\u018c\u01a0\u0180\u0184\u017e\u0178\u016c\u0170\u0184\u0194\u0193\u0192\u01ac\u01b5\u01b0\u01ad\u0186\u019c\u0181", (byte) 77, 65);
                        encodedStrings[11] = ErrorStrings.unpack("\u057f\u053f\u056e\u0586\u055e\u0552\u0571\u0560\u0552\u057e\u0586\u0551", (byte) 77, 69);
                        encodedStrings[12] = AlgorithmStrings.reveal("\u056d\u056f\u056d\u056e\u056e\u0541\u0547\u0584\u057d\u056c\u0548\u057d\u0565\u056c\u055b\u0549\u056e\u054d\u0563\u0555\u058a\u055f\u055c\u055d", (byte) 77, 70);
                        encodedStrings[13] = ExceptionMessageDecoder.unmask("\u018c\u0162\u017d\u018a\u0192\u0197\u0162\u0167\u0185\u0194\u0152\u015a\u018e\u0197\u017a\u0170\u0195\u0181\u0193\u0165\u019b\u017a\u0160\u0196\u017b\u016a\u0165\u018b\u01a6\u016e\u0181\u01b1", (byte) 77, 65);
                        encodedStrings[14] = StringDecoder1.unpack("\u057c\u0535\u0559\u053b\u0571\u057e\u0589\u0555\u0542\u055c\u0589\u057c\u0560\u0558\u057a\u056b\u0551\u0568\u055e\u0553\u0573\u0585\u055c\u055d", (byte) 77, 69);
                        encodedStrings[15] = BlockDecoder.decode("\u0504\u04ef\u04d0\u0506\u0519\u050b\u04eb\u0515\u0506\u04f5\u04ef\u0509\u0517\u04f6\u04fc\u0500\u04f3\u051f\u04fb\u0501\u04e4\u0528\u04ef\u04f0", (byte) 77, 67);
                        encodedStrings[16] = ErrorStrings.decode("\u0514\u04f0\u04d7\u0517\u04ee\u04fb\u0512\u04e9\u04d4\u04f2\u04fb\u051e\u04f5\u051b\u051f\u04dc\u0524\u0505\u04fe\u04e2\u04ff\u04f2\u04ef\u04f0", (byte) 77, 67);
                        encodedStrings[17] = MessageDecoder.unpack("\u0539\u0579\u0540\u0554\u0573\u0545\u0541\u0583\u0564\u0560\u0588\u0587\u0540\u0565\u0585\u0579\u056f\u056a\u0571\u058b\u0577\u0597\u0571\u058b\u0599\u0575\u056e\u0568\u059c\u056d\u058d\u0553", (byte) 77, 69);
                        encodedStrings[18] = StringDecoderD3.decipher("\u04d4\u04e4\u0517\u04d2\u0501\u04e2\u04f6\u0506\u050e\u04db\u04ea\u050a\u04eb\u04f5\u0513\u04fe\u0513\u04d8\u04f9\u0501\u0512\u051c\u04fe\u04e8\u04ec\u04ff\u04e9\u0528\u04ff\u0513\u04f0\u0511\u04f3\u04f3\u052b\u0504\u0532\u0531\u0503\u0510\u04f5\u04f9\u0533\u050a\u04f3\u050f\u04fc\u0513\u0500\u053c\u0537\u0510\u0536\u0522\u050f\u0510", (byte) 77, 68);
                        break;
                    case 1 :
                        encodedStrings[ 0] = ChatStrings.reveal("\u057c\u0535\u0559\u053b\u0571\u057e\u0589\u0555\u0542\u055c\u0587\u057e\u0581\u058e\u054c\u0551\u0561\u0592\u0590\u0584\u0584\u0596\u0568\u0562\u059a\u0551\u054e\u056d\u055e\u057a\u056c\u05a0", (byte) 77, 70);
                        encodedStrings[ 1] = BlockDecoder.unscramble("\u014a\u0162\u016d\u0183\u0191\u0167\u0174\u0165\u016d\u017a\u0195\u018e\u017f\u0179\u0178\u0174\u015c\u0178\u0174\u0191\u019f\u0188\u0191\u01a9\u0165\u019e\u0167\u0188\u017b\u0187\u017e\u019c", (byte) 77, 66);
                        encodedStrings[ 2] = StringDecoder1.decode("\u04df\u04f0\u04e1\u04f9\u050c\u04e7\u04f5\u04fd\u0505\u04e7\u04e8\u04f9\u0515\u04f8\u04df\u051b\u0526\u04df\u0518\u0507\u051f\u04f2\u04ef\u04f0", (byte) 77, 67);
                        encodedStrings[ 3] = StringDecoderH2.unscramble("\u015b\u016c\u016f\u0153\u0161\u0171\u0184\u0187\u0192\u018e\u0186\u0161", (byte) 77, 66);
                        encodedStrings[ 4] = StringDecoderC2.unscramble("\u0189\u0192\u016f\u0173\u0171\u0162\u0160\u0184\u0168\u019a\u015a\u0175\u0195\u016c\u0195\u0161\u0179\u019c\u015f\u0170\u0199\u0183\u0164\u0195\u0162\u0175\u0179\u0164\u0179\u0178\u0184\u01a9", (byte) 77, 66);
                        encodedStrings[ 5] = StringDecoderA3.decode("\u0513\u04e0\u0503\u04d3\u04cb\u04f3\u04e6\u051d\u0517\u04f9\u04d9\u04fd\u050b\u04f8\u050f\u0519\u04f9\u051a\u051e\u0522\u0509\u0518\u04ef\u04f0", (byte) 77, 67);
                        encodedStrings[ 6] = StringDecoderF2.unscramble("\u017b\u017f\u015c\u0168\u0197\u0152\u018b\u0184\u017b\u017c\u0167\u017a\u016b\u015b\u016e\u016f\u0199\u019a\u019f\u019c\u0181\u01a5\u016c\u016d", (byte) 77, 66);
                        encodedStrings[ 7] = MessageDecoder.unscramble("\u0144\u018f\u0184\u0167\u014d\u018b\u0152\u016d\u0176\u019c\u017b\u0171\u017a\u016e\u0169\u017b\u0174\u0170\u018e\u015e\u0163\u01a5\u016c\u016d", (byte) 77, 66);
                        encodedStrings[ 8] = StringDecoderC.unpack("\u056c\u0561\u0573\u0551\u0579\u0587\u0561\u0546\u0543\u0574\u0555\u057c\u0587\u054c\u0548\u0579\u0569\u054c\u057e\u0596\u057f\u0551\u0553\u059a\u058f\u056f\u0557\u0575\u0587\u055f\u0575\u05a1\u0578\u055c\u0598\u0576\u057b\u0582\u05a4\u0568\u057a\u0575\u0586\u059d\u0569\u05a8\u057a\u05ab\u058d\u05b2\u057e\u057e\u0588\u058f\u057c\u057d", (byte) 77, 69);
                        encodedStrings[ 9] = AlgorithmStrings.reveal("\u0534\u057f\u0574\u0557\u053d\u057b\u0542\u055d\u0566\u058c\u056a\u057a\u0549\u054d\u0569\u0550\u0588\u057e\u0591\u0569\u0594\u0595\u055c\u055d", (byte) 77, 70);
                        encodedStrings[10] = StringDecoderA.unscramble("\u014c\u015b\u018d\u0163\u0180\u0196\u0176\u016a\u0166\u015b\u0197\u0178\u0170\u0189\u018d\u018f\u016d\u017b\u015b\u015b\u018f\u0188\u0187\u01aa\u0180\u018c\u01a0\u0180\u0184\u017e\u0178\u016c\u01ad\u0170\u0166\u017e\u0192\u01b5\u0198\u01b1\u016c\u01b0\u0194\u0181", (byte) 77, 66);
                        encodedStrings[11] = StringDecoderD3.unpack("\u0575\u053a\u0552\u0572\u0553\u0579\u0560\u0541\u0563\u0578\u058a\u0551", (byte) 77, 69);
                        encodedStrings[12] = StringDecoderH.decode("\u0500\u0502\u0500\u0501\u0501\u04d4\u04da\u0517\u0510\u04ff\u04dd\u04fe\u050c\u0514\u04dc\u04f4\u0513\u0514\u04ff\u04df\u050a\u0502\u04ef\u04f0", (byte) 77, 67);
                        encodedStrings[13] = StringDecoderE3.unmask("\u018c\u0162\u017d\u018a\u0192\u0197\u0162\u0167\u0185\u0194\u0152\u015a\u018e\u0197\u017a\u0170\u0195\u0181\u0193\u0165\u019b\u0170\u0172\u0193\u0185\u0186\u017a\u01ae\u0168\u0199\u019f\u01ac", (byte) 77, 65);
                        encodedStrings[14] = ChatStrings.unscramble("\u018c\u0145\u0169\u014b\u0181\u018e\u0199\u0165\u0152\u016c\u0197\u0185\u018c\u0156\u019e\u015d\u0191\u015e\u0174\u0173\u01a4\u015f\u019f\u018a\u0186\u0179\u017c\u0178\u017c\u01a9\u019c\u018e", (byte) 77, 66);
                        encodedStrings[15] = StringDecoderA2.decode("\u0504\u04ef\u04d0\u0506\u0519\u050b\u04eb\u0515\u0506\u04f5\u04f2\u04f5\u051e\u0520\u04e2\u04f4\u051b\u050f\u051f\u051a\u0526\u0528\u04ef\u04f0", (byte) 77, 67);
                        encodedStrings[16] = StringDecoderE2.unpack("\u0581\u055d\u0544\u0584\u055b\u0568\u057f\u0556\u0541\u055f\u0569\u058a\u0546\u0560\u0546\u0561\u057b\u056d\u0569\u0570\u057e\u0574\u0581\u0566\u0551\u0592\u0599\u059b\u0576\u0578\u059f\u0560", (byte) 77, 69);
                        encodedStrings[17] = StringDecoderK.decipher("\u04cc\u050c\u04d3\u04e7\u0506\u04d8\u04d4\u0516\u04f7\u04f3\u051b\u051a\u04d3\u04f8\u0518\u050c\u0502\u04fd\u0504\u051e\u050a\u04e3\u0515\u051a\u052a\u052f\u052b\u04f9\u050c\u04e9\u0533\u0504", (byte) 77, 68);
                        encodedStrings[18] = StringDecoderE.decipher("\u04d4\u04e4\u0517\u04d2\u0501\u04e2\u04f6\u0506\u050e\u04db\u04ea\u050a\u04eb\u04f5\u0513\u04fe\u0513\u04d8\u04f9\u0501\u0512\u051c\u04fe\u04e8\u04ec\u04ff\u04e9\u0528\u04ff\u0513\u04f0\u0511\u04f3\u04f3\u052b\u0504\u0532\u0531\u0503\u0510\u04f5\u04f9\u0531\u0515\u051a\u0531\u052c\u04fc\u053d\u053b\u051e\u0500\u0547\u0522\u050f\u0510", (byte) 77, 68);
                        break;
                    case 2 :
                        encodedStrings[ 0] = StringDecoderC.reveal("\u055a\u055f\u053d\u0561\u0573\u0575\u0576\u0585\u0565\u0546\u054a\u054a\u056e\u054b\u056d\u0559\u0565\u0592\u058c\u0595\u058e\u0585\u055c\u055d", (byte) 77, 70);
                        break;
                    case 4 :
                        encodedStrings[ 0] = StringDecoderH2.reveal("\u0553\u0577\u0544\u0556\u0563\u0580\u057e\u0574\u0554\u057c\u0544\u057b\u0580\u0567\u058c\u056e\u0560\u0564\u054d\u0588\u0567\u058e\u0565\u0559\u058a\u0570\u0566\u058f\u0596\u0598\u0568\u059a", (byte) 77, 70);
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged through rethrow, so it leaves the
            // static initializer and class initialization fails.
            throw rethrow(thrown);
        }
    }

    /**
     * Throws its argument unchanged without the caller having to declare checked exceptions: the
     * cast to T is unchecked and erased, so the compiler accepts the throw. The RuntimeException
     * return type only lets callers write throw rethrow(x); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns one table string through a lazily linked call site kept in cell 0; this one supplies
     * the class name checked in the static initializer.
     */
    private static String linkedString0(int arg0, long arg1) {
		// Cells start null; the first result to reach keep is stored, and later calls read the
		// stored entry.
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
		if (linkage == null) {
			try {
				// The site name is a one-character string built from a code point, and c uses it
				// only in its error message; the site type is (int, long)String, matching a.
				linkage = CallSiteLinkage.keep(0, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e80}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				// A LinkageError is stored too, so every later call rethrows the same error
				// instead of trying to link again.
				linkage = CallSiteLinkage.keep(0, null, error);
			}
		}
		try {
			// get either returns the CallSite or throws the stored error. The explicit casts keep
			// the call's type at exactly (int, long)String, as invokeExact requires; any mismatch
			// throws WrongMethodTypeException.
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			// Checked exceptions from a, such as BadPaddingException, pass through without being
			// declared.
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Caches, in cell 1, a handle to the bootstrap method c that every string site shares.
	 */
	private static MethodHandle bootstrapHandle() {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
		if (linkage == null) {
			try {
				// bootstrapType must match c's signature exactly, or findStatic fails.
				final MethodHandle handle = MethodHandles.lookup().findStatic(AbstractDatabase.class, "c", bootstrapType());
				linkage = CallSiteLinkage.keep(1, handle, null);
			} catch (ReflectiveOperationException exception) {
				// Reflective failures are turned into a LinkageError by failure and cached, so get
				// rethrows that error on every later call.
				linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(1, null, error);
			}
		}
		// Throws the cached error if there is one, otherwise returns the handle.
		return (MethodHandle) linkage.get();
	}

	/**
	 * Signature of c: (Lookup, String, MethodType) returning Object.
	 */
	private static MethodType bootstrapType() {
		@SuppressWarnings("rawtypes") final Class []ptypes = new Class [] {MethodHandles.Lookup.class, String.class, MethodType.class};
		return MethodType.methodType(Object.class, ptypes);
	}

	/**
	 * Signature of every string site and of a: (int, long) returning String.
	 */
	private static MethodType stringSiteType() {
		@SuppressWarnings("rawtypes") final Class []ptypes = new Class [] {int.class, long.class};
		return MethodType.methodType(String.class, ptypes);
	}

	/**
	 * Cell 2; supplies the message thrown when the class check in the static initializer fails.
	 */
	private static String linkedString1(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(2, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e83}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(2, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 3; text placed before the data source name when its type is rejected. It shares its
	 * site name with linkedString0 but has its own cell, so it gets its own CallSite.
	 */
	private static String linkedString2(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(3, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e80}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(3, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 4; text placed after the data source name in that message.
	 */
	private static String linkedString3(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(4, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e83}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(4, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 5; key of the first default property.
	 */
	private static String linkedString4(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(5, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e86}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(5, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 6; value of the first default property.
	 */
	private static String linkedString5(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(6, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e89}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(6, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 7; key of the second default property.
	 */
	private static String linkedString6(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(7, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e8c}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(7, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 8; value of the second default property.
	 */
	private static String linkedString7(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(8, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e8f}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(8, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 9; suffix appended to the lower-cased plugin name to form the pool name.
	 */
	private static String linkedString8(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(9);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(9, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e92}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(9, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 10; start of the message used when the driver class is not found.
	 */
	private static String linkedString9(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(10);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(10, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e95}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(10, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 11; text between the driver class name and the class loader's name in that message.
	 */
	private static String linkedString10(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(11);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(11, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e98}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(11, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 12; start of the message used when the driver cannot be instantiated.
	 */
	private static String linkedString11(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(12);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(12, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e9b}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(12, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 13; end of that message.
	 */
	private static String linkedString12(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(13);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(13, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e9e}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(13, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 14; property key under which the username is stored.
	 */
	private static String linkedString13(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(14);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(14, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003ea1}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(14, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 15; property key under which the password is stored.
	 */
	private static String linkedString14(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(15);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(15, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003ea4}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(15, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 16; start of the message for an unsupported factory value.
	 */
	private static String linkedString15(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(16);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(16, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003ea7}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(16, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 17; property key used by applyTimeoutIfSet.
	 */
	private static String linkedString16(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(17);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(17, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e80}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(17, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 18; start of the message used when checkDriverPresent fails.
	 */
	private static String linkedString17(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(18);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(18, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e80}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(18, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Cell 19, the last of the twenty cells; end of that message.
	 */
	private static String linkedString18(int arg0, long arg1) {
		CallSiteLinkage linkage = CallSiteLinkage.cells.get(19);
		if (linkage == null) {
			try {
				linkage = CallSiteLinkage.keep(19, CallSiteLinkage.createSite(bootstrapHandle(), MethodHandles.lookup(), new String(new int [] {0x00003e83}, 0, 1), stringSiteType()), null);
			} catch (LinkageError error) {
				linkage = CallSiteLinkage.keep(19, null, error);
			}
		}
		try {
			return (String) ((CallSite) linkage.get()).getTarget().invokeExact((int) (arg0), (long) (arg1));
		} catch (Throwable throwable) {
			throw CallSiteLinkage.<RuntimeException>pass(throwable);
		}
	}

	/**
	 * Holds, for each cell, either a linked value or the LinkageError raised while linking it, so
	 * only one result is ever kept per site and a failure repeats the same way each time.
	 */
	private static final class CallSiteLinkage {
		/**
		 * Twenty cells: cell 1 holds the bootstrap handle, and cells 0 and 2 to 19 hold the string
		 * sites.
		 */
		static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(20);
		/**
		 * Only one of value and error is set, because every call to keep passes null for one of
		 * them.
		 */
		final Object value;
		final LinkageError error;

		CallSiteLinkage(final Object value, final LinkageError error) {
			this.value = value;
			this.error = error;
		}

		static CallSiteLinkage keep(final int cell, final Object value, final LinkageError error) {
			// compareAndSet installs only into an empty cell, so a thread that loses the race
			// discards its own entry and returns the winner's.
			cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
			return cells.get(cell);
		}

		Object get() {
			// Rethrows the stored error object itself, the same instance on every call.
			if (error != null) {
				throw error;
			}
			return value;
		}

		/**
		 * Invokes the bootstrap with (lookup, name, type) and accepts the result only if it is a
		 * CallSite whose target type equals arguments[2], the requested type.
		 */
		static Object createSite(final MethodHandle bootstrap, final Object ... arguments) {
			try {
				final Object value = bootstrap.invokeWithArguments(arguments);
				if (!(value instanceof CallSite)) {
					throw new ClassCastException();
				}
				if (!((CallSite) value).getTarget().type().equals(arguments[2])) {
					throw new WrongMethodTypeException();
				}
				return value;
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Treats the bootstrap's result as a constant. It requires at least two parameters with a
		 * Lookup first, then passes the result through an identity handle for the class in
		 * arguments[2], so invoke converts it to that type or fails.
		 */
		static Object constant(final MethodHandle bootstrap, final Object ... arguments) {
			try {
				if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
					throw new BootstrapMethodError();
				}
				return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
			} catch (Error error) {
				throw error;
			} catch (Throwable throwable) {
				throw new BootstrapMethodError(throwable);
			}
		}

		/**
		 * Maps a reflective lookup failure to a matching LinkageError. A LinkageError cause is
		 * returned as is; IllegalAccessException, NoSuchMethodException and NoSuchFieldException
		 * become IllegalAccessError, NoSuchMethodError and NoSuchFieldError, and anything else
		 * becomes IncompatibleClassChangeError.
		 */
		static LinkageError failure(final ReflectiveOperationException exception) {
			if (exception.getCause() instanceof LinkageError) {
				return (LinkageError) exception.getCause();
			}
			LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());

			if (exception instanceof IllegalAccessException) {
				linkageError = new IllegalAccessError(exception.getMessage());
			}
			if (exception instanceof NoSuchMethodException) {
				linkageError = new NoSuchMethodError(exception.getMessage());
			}
			if (exception instanceof NoSuchFieldException) {
				linkageError = new NoSuchFieldError(exception.getMessage());
			}

			// The new error's cause is the exception's own cause when there is one, otherwise the
			// exception itself.
			linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
			return linkageError;
		}

		/**
		 * The same unchecked rethrow as rethrow above, used by every string site.
		 */
		@SuppressWarnings("unchecked")
		static <T extends Throwable> RuntimeException pass(final Throwable throwable) throws T {
			throw (T) throwable;
		}
	}

}

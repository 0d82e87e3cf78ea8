/*
 * Builds a database connection source for one server entry, either a HikariCP pool or a single
 * JDBC Driver chosen by PoolVariant, and forwards every ConnectionProvider call to it. Subclasses
 * supply the driver class name, the JDBC URL and pool tweaks. Constructor failures build their
 * messages through `resolveStringN` helpers. Each helper links a MutableCallSite once and invokes
 * method `a`, which decrypts one Base64 entry of `messages` and caches the text in
 * `decryptionCache`. Static blocks run in textual order, so the seeds and keys for the class check
 * are set before the block that fills `messages` and performs that check.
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
 * Base for driver-specific providers. A subclass passes its constructor arguments up and
 * implements the three abstract hooks. The delegate is fixed when construction finishes, and the
 * class holds no other per-instance state.
 */
public abstract class AbstractConnectionProvider implements ConnectionProvider {

    /**
     * Delegate assigned in exactly one branch of the constructor's switch; the default branch
     * throws, so a built instance always has it set. `close`, `getConnection`, `shutdown` and
     * `getConnectionInfo` all forward here.
     */
    private final ConnectionProvider provider;

    /**
     * Used by `checkDriver`, by `deregisterDrivers` and by the DRIVER branch to load the class. It
     * is called from the superclass constructor, so an implementation runs before the subclass's
     * own instance fields are initialized and must not depend on them.
     */
    protected abstract String getDriverClassName();

    /**
     * Only the DRIVER branch calls this, and only after the driver class has loaded and
     * `checkDriver` has passed.
     */
    protected abstract String getJdbcUrl(ServerEntry entry);

    /**
     * Called only in the HIKARI branch, after the pool name is set and before the fixed size and
     * timeout options. Any of those options it sets are therefore overwritten.
     */
    protected abstract void configure(HikariConfig config, ServerEntry entry);

    /**
     * Written by `applyMessageTable`, which XORs it with the same 64-bit constant that method `a`
     * uses to derive its key.
     */
    private static long desSeed;
    /**
     * One slot per `messages` entry, null until method `a` first decrypts that index. The array
     * holds 19 slots, so any index outside 0..18 fails with ArrayIndexOutOfBoundsException.
     */
    private static final String[] decryptionCache;
    /**
     * Base64 ciphertexts filled by `applyMessageTable` during class initialization; method `a`
     * reads an entry by the index it is given.
     */
    private static final String[] messages;
    /**
     * Each `resolveStringN` call receives an int index and a long key, and the key is often formed
     * by XOR-ing a pair of these fields (here `key0A ^ key0B`).
     */
    private static final long key0A;
    private static final long key0B;
    private static final int seed0;
    private static final long key1A;
    private static final long key1B;
    private static final int seed1;
    private static final int seed2;
    private static final long key2;
    private static final int seed3;
    private static final long key3A;
    private static final long key3B;

    static {
        // `Long.reverse` and `Integer.reverse` mirror the bit order at run time, so the stored
        // literal is not the value the field ends up holding.
        key0A = Long.reverse(3660467369563659707L);
        key0B = Long.reverse(7493989779944505344L);
        seed0 = Integer.reverse(-2013265920);
        key1A = Long.reverse(3660467369563659707L);
        key1B = Long.reverse(7493989779944505344L);
        seed1 = Integer.reverse(1207959552);
    }

    static {
        // Both arrays are sized to match the 19 entries that `applyMessageTable` writes.
        decryptionCache = new String[19];
        messages = new String[19];
        // This must run before any resolver is called, because method `a` decrypts from
        // `messages`, and the next statement already resolves a string.
        applyMessageTable();

        try {
            // Class initialization fails unless a class named by the resolved string is loadable.
            // The RuntimeException then surfaces to the first user of this class as
            // ExceptionInInitializerError.
            Class.forName(resolveString0(seed0, key0A ^ key0B));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(resolveString1(seed1, key1A ^ key1B), e);
        }
    }

    static {
        // For int shifts Java uses only the low five bits of the distance, so 72 acts as 8 and 184
        // as 24. The expression is therefore a right rotation by 8 bits. The later blocks use the
        // same pattern.
        seed2 = 3584 >>> 72 | 3584 << 184;
        key2 = Long.reverse(6542771131080777147L);
        seed3 = 480 >>> 133 | 480 << 123;
        key3A = Long.reverse(3660467369563659707L);
        key3B = Long.reverse(7493989779944505344L);
    }

    /**
     * Loads the class through `Class.forName`, which uses this class's defining loader. A missing
     * driver is reported with the connection name between two resolved fragments, and the original
     * exception is kept as the cause.
     */
    protected void checkDriver(ServerEntry entry) {
        try {
            Class.forName(getDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(resolveString2(seed2, key2) + getConnectionInfo().getName()
                    + resolveString3(seed3, key3A ^ key3B), e);
        }
    }

    @Override
    public void close(Connection connection) throws SQLException {
        provider.close(connection);
    }

    @Override
    public Connection getConnection() throws SQLException {
        return provider.getConnection();
    }

    @Override
    public void shutdown() throws SQLException {
        provider.shutdown();
    }

    /**
     * Runs at the end of every successful construction, after the delegate exists.
     * `DriverManager.getDrivers` lists only drivers visible to the caller's class loader.
     */
    protected void deregisterDrivers() {
        Enumeration<Driver> iterator = DriverManager.getDrivers();
        while (iterator.hasMoreElements()) {
            Driver driver = iterator.nextElement();
            // Drivers are matched by class-name string, not by Class identity. A driver of that
            // name loaded by another loader also counts if DriverManager lists it.
            if (!driver.getClass().getName().equals(getDriverClassName())) {
                continue;
            }

            try {
                // A failure on one driver is ignored so the loop still visits the remaining
                // drivers.
                DriverManager.deregisterDriver(driver);
            } catch (SQLException ignored) {
            }
        }
    }

    @Override
    public ConnectionInfo getConnectionInfo() {
        return provider.getConnectionInfo();
    }

    // Target of the string call sites, linked by name in bootstrap
    private static String a(int index, long xorKey) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key combines the caller's value, the constant 0x16 and the shared 64-bit constant.
        // The same index can therefore yield a different key if callers pass different values.
        long editedKey = xorKey ^ 0x16L ^ 0xf1c4921b4dea6057L;
        // Decryption happens at most once per index once a result is stored. Two threads that both
        // see null may decrypt concurrently, and the later write replaces the earlier one.
        if (decryptionCache[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The thrown exception carries only a resolved message, and the original exception
                // is not attached as its cause.
                throw new RuntimeException(StringDecoder112.decodeD("", (byte) 52, 68));
            }
            byte[] keyBytes = new byte[8];
            // The key bytes are taken most significant first. For example, 0x0102030405060708L
            // gives bytes 01, 02, 03, 04, 05, 06, 07, 08. Byte 0 is the top byte shifted down by
            // 56.
            keyBytes[0] = (byte) (editedKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                // Shifting left by i*8 drops the i higher bytes, and the unsigned shift by 56 then
                // leaves byte i alone. For i = 1 on 0x0102…08 this gives 02.
                keyBytes[i] = (byte) (editedKey << i * 8 >>> 56);
            }
            // `DESKeySpec` reads the first eight bytes of the array as the key material passed to
            // the key factory.
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the plaintext as UTF-8. The
            // result is cached so later calls with this index skip the cipher entirely.
            decryptionCache[index] = new String(c.doFinal(Base64.getDecoder().decode(messages[index])),
                    StandardCharsets.UTF_8);
        }

        return decryptionCache[index];
    }

    /**
     * Fills `messages` during static initialization. It sets `desSeed` as a side effect and
     * prepares a cipher from it the same way method `a` does.
     */
    private static void applyMessageTable() {
        try {
            desSeed = -2470220694593916084L;
            long editedKey = desSeed ^ 0xf1c4921b4dea6057L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (editedKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (editedKey << i * 8 >>> 56);
            }
            c.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // only the first table is filled
            int tables = 1;
            // With `tables` set to 1, only case 0 runs. That case writes all 19 slots, matching
            // the array sizes set in the static block.
            for (int table = 0; table < tables; table++) {
                switch (table) {
                    case 0:
                        messages[0] = StringDecoder1.decodeB("", (byte) 65, 66);
                        messages[1] = HintStringDecoder.decodeB("", (byte) 65, 66);
                        messages[2] = StringDecoder2.decodeC("", (byte) 65, 67);
                        messages[3] = StringDecoder3.decodeA("", (byte) 65, 65);
                        messages[4] = StringDecoder4.decodeA("", (byte) 65, 65);
                        messages[5] = StringDecoder5.decodeD("", (byte) 65, 68);
                        messages[6] = StringDecoder6.decodeC("", (byte) 65, 67);
                        messages[7] = StringDecoder7.decodeC("", (byte) 65, 67);
                        messages[8] = StringDecoder2.decodeF("", (byte) 65, 70);
                        messages[9] = StringDecoder8.decodeC("", (byte) 65, 67);
                        messages[10] = StringDecoder9.decodeA("", (byte) 65, 65);
                        messages[11] = StringDecoder3.decodeB("", (byte) 65, 66);
                        messages[12] = StringDecoder10.decodeD("", (byte) 65, 68);
                        messages[13] = StringDecoder11.decodeC("", (byte) 65, 67);
                        messages[14] = StringDecoder12.decodeA("", (byte) 65, 65);
                        messages[15] = StringDecoder13.decodeB("", (byte) 65, 66);
                        messages[16] = StringDecoder15.decodeF("", (byte) 65, 70);
                        messages[17] = StringDecoder9.decodeC("", (byte) 65, 67);
                        messages[18] = StringDecoder16.decodeE("", (byte) 65, 69);
                        break;
                    case 1:
                        messages[0] = StringDecoder6.decodeD("", (byte) 65, 68);
                        messages[1] = StringDecoder17.decodeA("", (byte) 65, 65);
                        messages[2] = StringDecoder18.decodeD("", (byte) 65, 68);
                        messages[3] = StringDecoder112.decodeB("", (byte) 65, 66);
                        messages[4] = StringDecoder112.decodeD("", (byte) 65, 68);
                        messages[5] = StringDecoder5.decodeD("", (byte) 65, 68);
                        messages[6] = StringDecoder1.decodeD("", (byte) 65, 68);
                        messages[7] = StringDecoder8.decodeE("", (byte) 65, 69);
                        messages[8] = StringDecoder19.decodeF("", (byte) 65, 70);
                        messages[9] = StringDecoder20.decodeE("", (byte) 65, 69);
                        messages[10] = StringDecoder21.decodeB("", (byte) 65, 66);
                        messages[11] = HintStringDecoder.decodeD("", (byte) 65, 68);
                        messages[12] = StringDecoder3.decodeD("", (byte) 65, 68);
                        messages[13] = HintStringDecoder.decodeE("", (byte) 65, 69);
                        messages[14] = StringDecoder11.decodeD("", (byte) 65, 68);
                        messages[15] = StringDecoder21.decodeD("", (byte) 65, 68);
                        messages[16] = StringDecoder8.decodeE("", (byte) 65, 69);
                        messages[17] = StringDecoder8.decodeA("", (byte) 65, 65);
                        messages[18] = StringDecoder14.decodeC("", (byte) 65, 67);
                        break;
                    case 2:
                        messages[0] = StringDecoder14.decodeE("", (byte) 65, 69);
                        break;
                    case 4:
                        messages[0] = StringDecoder22.decodeB("", (byte) 65, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, is rethrown unchanged. Because this runs in a static
            // initializer, the JVM reports a non-Error as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Builds the call site that every resolver invokes. The method found by name is adapted with
     * `asType` to the type the caller requests, so the caller's `invokeExact` with (int,
     * long)String matches. Any failure is wrapped with the requested name and type in the message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AbstractConnectionProvider.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder14.decodeF("", (byte) 126, 70),
                            AbstractConnectionProvider.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder12.decodeC("", (byte) 126, 67) + name
                    + StringDecoder12.decodeF("", (byte) 126, 70) + type.toString(), e);
        }
    }

    /**
     * Adds a 30-second value, stored as the string "30000" milliseconds, under a resolved property
     * key. `putIfAbsent` keeps a value the entry already has. With `enabled` false nothing is
     * written, which is how the DRIVER branch calls it.
     */
    protected void applyLoginTimeout(Properties properties, boolean enabled) {
        if (enabled) {
            properties.putIfAbsent(resolveString4(seed4, key4A ^ key4B),
                    String.valueOf(TimeUnit.SECONDS.toMillis(30)));
        }
    }

    /**
     * The switch on `poolVariant` picks how the delegate is built. Every path either assigns
     * `provider` or throws before `deregisterDrivers` runs.
     */
    protected AbstractConnectionProvider(ConnectionInfo source,
                                         ConfigSource<?> config,
                                         ServerEntry entry,
                                         @Nullable Consumer<HikariConfig> customConfig,
                                         PoolVariant poolVariant) {
        ClassLoaderProvider configManager = config.getConfigManager();
        Dependency[] dependencies = new Dependency[1];
        dependencies[0] = source.getDependency();
        // The source's single dependency must pass the config manager's check before anything else
        // is built. Otherwise construction fails with a message around the source name.
        if (!configManager.validate(dependencies)) {
            throw new RuntimeException(resolveString5(seed5, key5) + source.getName()
                    + resolveString6(seed6, key6));
        }

        // Two defaults are added with `putIfAbsent`, so values already present in the entry's
        // extras take precedence. Both branches below then read this same Properties object.
        Properties extras = entry.getExtras();
        // The index for this call is the bitwise AND of two seeds, and the key is a single field.
        // Other calls combine seeds or keys differently, so the pairing per call must stay as
        // written.
        extras.putIfAbsent(resolveString7(seed7A & seed7B, key7), resolveString8(seed8A & seed8B, key8));
        extras.putIfAbsent(resolveString9(seed9, key9A ^ key9B), resolveString10(seed10, key10));
        switch (poolVariant) {
            case HIKARI:
                HikariConfig hikariConfig = new HikariConfig();

                // basic configurations
                String capitalized = config.getVersion().toLowerCase(Locale.ENGLISH);
                hikariConfig.setPoolName(capitalized + resolveString11(seed11, key11));

                // allow custom fixes per driver
                configure(hikariConfig, entry);

                // apply main options
                hikariConfig.setMaximumPoolSize(10);
                // Setting minimum idle equal to the maximum of 10 keeps a fixed-size pool of ten
                // connections. Max lifetime is 1,800,000 ms and the connection timeout is 5,000
                // ms.
                hikariConfig.setMinimumIdle(10);
                hikariConfig.setMaxLifetime(TimeUnit.MINUTES.toMillis(30));
                hikariConfig.setConnectionTimeout(TimeUnit.SECONDS.toMillis(5));

                // apply driver options
                applyLoginTimeout(extras, true);
                hikariConfig.setDataSourceProperties(extras);

                // The caller's callback runs last, so it can override anything set above,
                // including the fixed pool size and timeouts.
                if (customConfig != null) {
                    customConfig.accept(hikariConfig);
                }

                // The wrapper is built from the finished config, so later changes to
                // `hikariConfig` are not reflected in this branch.
                ConnectionPoolWrapper wrapper = new ConnectionPoolWrapper(hikariConfig);
                provider = new PooledConnectionSource(source, wrapper);
                break;
            case DRIVER:
                // Uses the loader of the runtime class, which may be a subclass loaded by a
                // different loader than this base class.
                ClassLoader loader = getClass().getClassLoader();
                Driver driver;
                try {
                    // `Class.newInstance` calls the no-argument constructor. Checked exceptions
                    // that constructor throws are not wrapped and propagate as they are.
                    driver = (Driver) loader.loadClass(getDriverClassName()).newInstance();
                } catch (ClassNotFoundException e) {
                    // The message names the driver class and the loader's class, but the
                    // ClassNotFoundException is not attached as the cause.
                    throw new RuntimeException(resolveString12(seed12, key12) + getDriverClassName()
                            + resolveString13(seed13A & seed13B, key13) + loader.getClass().getCanonicalName());
                } catch (InstantiationException | IllegalAccessException e) {
                    // Instantiation or access failures keep the original exception as the cause.
                    throw new RuntimeException(resolveString14(seed14, key14A ^ key14B)
                            + getDriverClassName() + resolveString15(seed15, key15A ^ key15B), e);
                }

                // User and token from the entry are stored under resolved keys only if those keys
                // are absent, so explicit extras win.
                extras.putIfAbsent(resolveString16(seed16, key16A ^ key16B), entry.getUser());
                extras.putIfAbsent(resolveString17(seed17, key17A ^ key17B), entry.getToken());

                applyLoginTimeout(extras, false);
                // Runs after the driver instance has already been created, as an extra check
                // through this class's own loader.
                checkDriver(entry);

                String driverUrl = getJdbcUrl(entry);
                provider = new DriverConnectionSource(source, driver, driverUrl, extras);
                break;
            default:
                // Any PoolVariant constant other than HIKARI or DRIVER ends construction here,
                // before `deregisterDrivers`.
                throw new UnsupportedOperationException(resolveString18(seed18A & seed18B, key18) + poolVariant);
        }

        deregisterDrivers();
    }

    /**
     * Seeds and keys for `resolveString4` through `resolveString18`. They are assigned in the
     * static block below, which runs before any instance is constructed.
     */
    private static final int seed4;
    private static final long key4A;
    private static final long key4B;
    private static final int seed5;
    private static final long key5;
    private static final int seed6;
    private static final long key6;
    private static final int seed7A;
    private static final int seed7B;
    private static final long key7;
    private static final int seed8A;
    private static final int seed8B;
    private static final long key8;
    private static final int seed9;
    private static final long key9A;
    private static final long key9B;
    private static final int seed10;
    private static final long key10;
    private static final int seed11;
    private static final long key11;
    private static final int seed12;
    private static final long key12;
    private static final int seed13A;
    private static final int seed13B;
    private static final long key13;
    private static final int seed14;
    private static final long key14A;
    private static final long key14B;
    private static final int seed15;
    private static final long key15A;
    private static final long key15B;
    private static final int seed16;
    private static final long key16A;
    private static final long key16B;
    private static final int seed17;
    private static final long key17A;
    private static final long key17B;
    private static final int seed18A;
    private static final int seed18B;
    private static final long key18;

    static {
        // `& ~0` masks with all bits set and leaves the value unchanged. A negative shift distance
        // such as -78 is also reduced to its low five bits.
        seed4 = (262144 >>> 78 | 262144 << -78) & ~0;
        key4A = Long.reverse(3660467369563659707L);
        key4B = Long.reverse(7493989779944505344L);
        seed5 = Integer.reverse(0);
        key5 = Long.reverse(6542771131080777147L);
        seed6 = Integer.reverse(Integer.MIN_VALUE);
        key6 = Long.reverse(6542771131080777147L);
        seed7A = (4194304 >>> 53 | 4194304 << -53) & ~0;
        seed7B = Integer.reverse(-1);
        key7 = Long.reverse(6542771131080777147L);
        seed8A = Integer.reverse(-1073741824);
        // `~57 + 1` is the two's-complement negation of 57, so this is the same rotate pattern
        // with a negative left-shift distance.
        seed8B = (-1 >>> 57 | -1 << ~57 + 1) & ~0;
        key8 = Long.reverse(6542771131080777147L);
        seed9 = Integer.reverse(536870912);
        key9A = Long.reverse(3660467369563659707L);
        key9B = Long.reverse(7493989779944505344L);
        seed10 = Integer.reverse(-1610612736);
        key10 = Long.reverse(6542771131080777147L);
        seed11 = Integer.reverse(1610612736);
        key11 = Long.reverse(6542771131080777147L);
        seed12 = 7168 >>> 42 | 7168 << -42;
        key12 = Long.reverse(6542771131080777147L);
        seed13A = Integer.reverse(268435456);
        seed13B = (-1 >>> 121 | -1 << ~121 + 1) & ~0;
        key13 = Long.reverse(6542771131080777147L);
        seed14 = 147456 >>> 206 | 147456 << -206;
        key14A = Long.reverse(3660467369563659707L);
        key14B = Long.reverse(7493989779944505344L);
        seed15 = 5242880 >>> 115 | 5242880 << -115;
        key15A = Long.reverse(3660467369563659707L);
        key15B = Long.reverse(7493989779944505344L);
        seed16 = 45056 >>> 140 | 45056 << ~140 + 1;
        key16A = Long.reverse(3660467369563659707L);
        key16B = Long.reverse(7493989779944505344L);
        seed17 = Integer.reverse(805306368);
        key17A = Long.reverse(3660467369563659707L);
        key17B = Long.reverse(7493989779944505344L);
        seed18A = 26 >>> 193 | 26 << ~193 + 1;
        seed18B = (-1 >>> 213 | -1 << ~213 + 1) & ~0;
        key18 = Long.reverse(6542771131080777147L);
    }

    /**
     * The unchecked cast erases at run time, so the original throwable leaves unchanged while the
     * compiler treats it as unchecked. The RuntimeException return type lets callers write `throw
     * rethrow(x)` so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0. The first call links a call site through the shared bootstrap handle and stores
     * it, and later calls reuse it. A LinkageError during linking is stored too and thrown again
     * on every later call.
     */
    private static String resolveString0(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // `invokeExact` needs the static types to match exactly (int, long) to String, which
            // is why the result is cast to String. Exceptions from the target, including checked
            // decryption errors, pass through unchanged via `pass`.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 is shared by all nineteen resolvers, so the bootstrap method is looked up once.
     * Reflective failures are turned into a LinkageError by `failure` so they are cached and
     * rethrown like linkage errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(AbstractConnectionProvider.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the parameters of `bootstrap`: Lookup, String, MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must equal the type of the call site's target, since `site` compares the target type against
     * this value and `invokeExact` relies on it.
     */
    private static MethodType resolverType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking scheme as `resolveString0`, using cell 2. Each later resolver uses the next
     * cell, up to cell 19 for `resolveString18`.
     */
    private static String resolveString1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString2(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString3(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString4(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString5(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString6(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString7(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString8(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString9(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString10(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString11(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString12(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString13(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString14(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString15(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString16(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString17(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String resolveString18(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        resolverType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    // Holds each linked call site (or its linkage failure) once per cell
    private static final class CallSiteLinker {
        /**
         * There are 20 cells: cell 0 and cells 2–19 hold the nineteen resolver call sites, and
         * cell 1 holds the bootstrap handle. An empty cell means not linked yet.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(20);
        final Object value;
        final LinkageError error;

        /**
         * Exactly one of `value` and `error` is meant to be meaningful. `get` checks `error`
         * first.
         */
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * `compareAndSet` stores only into an empty cell, so when threads race the first stored
         * result wins. Reading the cell back returns that winner, even to threads whose own result
         * was discarded.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown on every call, so a cell that failed to link stays failed for
         * the life of the class.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * `arguments[2]` is the MethodType the resolver passed. A result that is not a CallSite,
         * or whose target type differs, is rejected. Non-Error throwables become
         * BootstrapMethodError, which is a LinkageError, so the resolvers' catch blocks cache it.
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
         * Maps a reflective exception to the matching LinkageError. A cause that is already a
         * LinkageError is returned directly. Otherwise access, method and field failures map to
         * their Error counterparts, and anything else becomes IncompatibleClassChangeError.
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
            // The new error's cause is the exception's own cause when present, otherwise the
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked-rethrow trick as `rethrow`, so resolvers can pass on any throwable from
         * `invokeExact` without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}

/*
 * Builds a plugin's SQL database access and forwards every SqlDatabase call to one delegate chosen
 * at construction time. The constructor checks the dialect's file storage against the plugin's
 * current file and adds defaults to the server spec's settings. It then either configures a Hikari
 * pool or loads a JDBC driver through the plugin's class loader with a URL built by the subclass.
 * Subclasses supply the driver class name, the URL and the pool settings. Messages and property
 * keys come from an encrypted table that is decrypted on first use and cached per index.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public abstract class AbstractPoolDataSource implements SqlDatabase {

    private static final long STRING_KEY = Long.reverse(5551214403761359760L);
    private static final String[] encodedStrings = new String[19];
    private static final String[] decodedNames = new String[19];

    static {
        // The table must be filled before the first stringAt call below, because decryptString
        // reads encodedStrings without filling it.
        initStrings();

        try {
            // Class loading fails unless the class named by entry 17 is present, and the failure
            // is rethrown as a RuntimeException carrying entry 18 as its message, so the class
            // cannot initialise without it.
            Class.forName(stringAt(17, STRING_KEY));
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(stringAt(18, STRING_KEY), e);
        }
    }

    /**
     * Set exactly once in each non-throwing branch of the switch, and the target of all four
     * forwarding methods.
     */
    private final SqlDatabase delegate;

    protected AbstractPoolDataSource(
            ConnectionDialect dialect,
            BotPlugin<?> plugin,
            ServerSpec dbSpec,
            @Nullable Consumer<HikariConfig> hikariConfigOperator,
            ConfigFactory factory
    ) {
        PluginFile pluginFile = plugin.current();

        // validateStorages takes an array, so the dialect's single storage is wrapped in a
        // one-element array; 2 - 2 is index 0.
        FileStorage[] fileStorages = new FileStorage[1];
        fileStorages[2 - 2] = dialect.storage();
        if (!pluginFile.validateStorages(fileStorages)) {
            throw new RuntimeException(stringAt(0, STRING_KEY) + dialect.getName() + stringAt(1, STRING_KEY));
        }

        // putIfAbsent only adds keys that are missing, so values already present in the spec's
        // settings win over these defaults.
        Properties data = dbSpec.getSettings();
        data.putIfAbsent(stringAt(2, STRING_KEY), stringAt(3, STRING_KEY));
        data.putIfAbsent(stringAt(4, STRING_KEY), stringAt(5, STRING_KEY));

        switch (factory) {
            case HIKARI: {
                HikariConfig hikariConfig = new HikariConfig();
                hikariConfig.setPoolName(plugin.getName().toLowerCase(Locale.ENGLISH) + stringAt(6, STRING_KEY));
                // configurePool runs before the fixed values below, so pool size, minimum idle,
                // max lifetime and connection timeout set by a subclass are replaced; anything
                // else it sets stays.
                configurePool(hikariConfig, dbSpec);
                hikariConfig.setMaximumPoolSize(10);
                // Minimum idle equal to the maximum of 10 keeps the pool at a constant ten
                // connections in Hikari.
                hikariConfig.setMinimumIdle(10);
                // 8 + 22 minutes is 30 minutes, which is 1,800,000 ms; the connection timeout on
                // the next line is 5,000 ms.
                hikariConfig.setMaxLifetime(TimeUnit.MINUTES.toMillis(8 + 22));
                hikariConfig.setConnectionTimeout(TimeUnit.SECONDS.toMillis(5));
                // (3 & 1) == 1 is true, so the Hikari path always gets the 30,000 ms property from
                // applyOptionalProperty.
                applyOptionalProperty(data, (3 & 1) == 1);
                hikariConfig.setDataSourceProperties(data);

                // The optional operator runs last, after the data source properties are attached,
                // so it can override every setting made above.
                if (hikariConfigOperator != null) {
                    hikariConfigOperator.accept(hikariConfig);
                }

                HikariConnectionProvider connectionProvider = new HikariConnectionProvider(hikariConfig);
                delegate = new ConnectionWrapper(dialect, connectionProvider);
                break;
            }

            case JDBC_DRIVER: {
                ClassLoader currentClassLoader = getClass().getClassLoader();

                Driver driver;
                try {
                    // Loads through this class's own loader rather than the thread context loader,
                    // then creates the instance reflectively; the cast fails with
                    // ClassCastException if the class is not a Driver.
                    driver = (Driver) currentClassLoader.loadClass(getDriverClassName()).newInstance();
                } catch (ClassNotFoundException e) {
                    // The message includes the loader's class name so the loader that missed the
                    // class can be identified.
                    throw new RuntimeException(stringAt(7, STRING_KEY) + getDriverClassName()
                            + stringAt(8, STRING_KEY) + currentClassLoader.getClass()
                            .getCanonicalName());
                } catch (InstantiationException | IllegalAccessException e) {
                    throw new RuntimeException(stringAt(9, STRING_KEY) + getDriverClassName()
                            + stringAt(10, STRING_KEY), e);
                }

                data.putIfAbsent(stringAt(11, STRING_KEY), dbSpec.getPath());
                data.putIfAbsent(stringAt(12, STRING_KEY), dbSpec.getLabel());
                // 2 / 2 is 1 and 0 & 1 is 0, so the condition is false and the direct JDBC path
                // never adds the optional property.
                applyOptionalProperty(data, (0 & 2 / 2) == 1);

                checkDriver(dbSpec);

                String jdbcUrl = buildJdbcUrl(dbSpec);
                // The provider is handed its own Driver instance and the merged properties, not a
                // DriverManager lookup.
                delegate = new JdbcConnectionProvider(dialect, driver, jdbcUrl, data);
                break;
            }

            // Any other factory value ends construction with UnsupportedOperationException; a null
            // factory fails earlier with NullPointerException from the switch.
            default: throw new UnsupportedOperationException(stringAt(13, STRING_KEY) + factory);
        }

        // Runs after either branch, so any DriverManager registration of a driver class with the
        // subclass's name is removed once construction succeeds.
        deregisterDrivers();
    }

    /**
     * Prepares the encrypted table: it builds a DES key spec from a derived 64-bit key and fills
     * encodedStrings from the decoding helpers, and any failure is rethrown unchanged through
     * rethrow.
     */
    private static void initStrings() {

        try {
            long key = 707729304100245671L ^ 0xe7f64337cfa83feL;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            // Splits the long into bytes from most to least significant: shifting left by 8i and
            // then right by 56 keeps byte i, so 0x0102030405060708 yields 01, 02 through 08.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, ivSpec);

            // The loop runs for i = 0 only, so case 0 fills all 19 slots.
            for (int i = 1 - 1; i < 1; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = DescriptorTexts.decodeD("", (byte) 40, 68);
                        encodedStrings[1] = BootstrapTextsA.decodeE("", (byte) 40, 69);
                        encodedStrings[2] = EncodedStrings06.decodeD("", (byte) 40, 68);
                        encodedStrings[3] = BitDecoder.decodeD("", (byte) 40, 68);
                        encodedStrings[4] = AccountTexts.decodeF("", (byte) 40, 70);
                        encodedStrings[5] = BootstrapTextsD.decodeF("", (byte) 40, 70);
                        encodedStrings[6] = PathStringC.decodeA("", (byte) 40, 65);
                        encodedStrings[7] = StringDecoderC.decodeA("", (byte) 40, 65);
                        encodedStrings[8] = BootstrapTextsF.decodeC("", (byte) 40, 67);
                        encodedStrings[9] = DescriptorDecoder.decodeF("", (byte) 40, 70);
                        encodedStrings[10] = ArrayDecoder.decodeB("", (byte) 40, 66);
                        encodedStrings[11] = ErrorMessageDecoder.decodeE("", (byte) 40, 69);
                        encodedStrings[12] = DescriptorTexts.decodeC("", (byte) 40, 67);
                        encodedStrings[13] = AccountTexts.decodeC("", (byte) 40, 67);
                        encodedStrings[14] = BitDecoder.decodeA("", (byte) 40, 65);
                        encodedStrings[15] = ByteStringReader.decodeD("", (byte) 40, 68);
                        encodedStrings[16] = EncodedStrings13.decodeB("", (byte) 40, 66);
                        encodedStrings[17] = StringDecoderC.decodeA("", (byte) 40, 65);
                        encodedStrings[18] = BootstrapTextsD.decodeE("", (byte) 40, 69);
                        break;
                    case 1:
                        encodedStrings[0] = ConfigStringD.decodeA("", (byte) 40, 65);
                        encodedStrings[1] = MessageStringDC.decodeB("", (byte) 40, 66);
                        encodedStrings[2] = ChecksumDecoder.decodeF("", (byte) 40, 70);
                        encodedStrings[3] = GuiTexts.decodeA("", (byte) 40, 65);
                        encodedStrings[4] = BootstrapTextsE.decodeB("", (byte) 40, 66);
                        encodedStrings[5] = BootstrapTextsD.decodeC("", (byte) 40, 67);
                        encodedStrings[6] = MessageStringDC.decodeB("", (byte) 40, 66);
                        encodedStrings[7] = BootstrapTextsB.decodeE("", (byte) 40, 69);
                        encodedStrings[8] = BootstrapTextsA.decodeF("", (byte) 40, 70);
                        encodedStrings[9] = DescriptorTexts.decodeF("", (byte) 40, 70);
                        encodedStrings[10] = ConfigStringD.decodeA("", (byte) 40, 65);
                        encodedStrings[11] = BitDecoder.decodeC("", (byte) 40, 67);
                        encodedStrings[12] = DescriptorDecoder.decodeB("", (byte) 40, 66);
                        encodedStrings[13] = BootstrapTextsE.decodeD("", (byte) 40, 68);
                        encodedStrings[14] = ArrayDecoder.decodeE("", (byte) 40, 69);
                        encodedStrings[15] = MessageDecryptor.decodeB("", (byte) 40, 66);
                        encodedStrings[16] = BootstrapTextsA.decodeB("", (byte) 40, 66);
                        encodedStrings[17] = ErrorTextsA.decodeC("", (byte) 40, 67);
                        encodedStrings[18] = EncodedStrings01.decodeC("", (byte) 40, 67);
                        break;
                    case 2:
                        encodedStrings[0] = MessageDecryptor.decodeD("", (byte) 40, 68);
                        break;
                    case 4:
                        encodedStrings[0] = PathStringC.decodeE("", (byte) 40, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable execs) {
            throw rethrow(execs);
        }
    }

    /**
     * Decrypts entry index on first request and caches the plaintext in decodedNames, so later
     * calls with the same index return the cached string without touching the cipher.
     */
    private static String decryptString(int index, long uniqid) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's id is combined with two fixed values to give the 64-bit key, and the same
        // byte split as in initStrings follows.
        long key = uniqid ^ 0x15L ^ 0xe7f64337cfa83feL;


        if (decodedNames[index] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory keyFactory;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                keyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory is reported as a RuntimeException
                // with a decoded message; the original exception is not attached.
                throw new RuntimeException(GuiTexts.decodeD("", (byte) 78, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
            }
            javax.crypto.spec.DESKeySpec desKeySpec = new javax.crypto.spec.DESKeySpec(keyBytes);
            javax.crypto.SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            javax.crypto.spec.IvParameterSpec ivSpec = new javax.crypto.spec.IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // The stored text is Base64 and is decoded to bytes before decryption; the result is
            // read as UTF-8 text.
            decodedNames[index] = new String(cipher.doFinal(java.util.Base64.getDecoder().decode(encodedStrings[index])), java.nio.charset.StandardCharsets.UTF_8);
        }

        return decodedNames[index];
    }

    // Returns a decrypted constant, passing any checked failure on unchanged
    private static String stringAt(int index, long key) {
        try {
            return decryptString(index, key);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * Forwarded to the delegate, so closing behaviour depends on which provider the constructor
     * built.
     */
    @Override
    public void closeAll() throws SQLException {
        delegate.closeAll();
    }

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        delegate.closeConnection(connection);
    }

    /**
     * Used both to load the driver and to match registered drivers for removal, so it must be the
     * driver's fully qualified binary class name.
     */
    protected abstract String getDriverClassName();

    protected abstract String buildJdbcUrl(ServerSpec dbSpec);

    /**
     * Confirms the driver class can be loaded with Class.forName from this class's context, which
     * also runs its static initialiser, before the URL is built.
     */
    protected void checkDriver(ServerSpec dbSpec) {
        try {
            Class.forName(getDriverClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(stringAt(14, STRING_KEY) + getDatabase().getName() + stringAt(15, STRING_KEY), e);
        }
    }

    protected abstract void configurePool(HikariConfig hikariConfig, ServerSpec dbSpec);

    /**
     * Removes every registered driver whose runtime class name equals getDriverClassName(); a
     * failed deregistration is ignored so one failure does not stop the loop or construction.
     */
    protected void deregisterDrivers() {
        for (Enumeration<Driver> enumeration = DriverManager.getDrivers(); enumeration.hasMoreElements();) {
            Driver driver = enumeration.nextElement();
            if (driver.getClass().getName()
                    .equals(getDriverClassName())) {
                try {
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException ignored) {
                }
            }
        }
    }

    /**
     * Adds the 30,000 ms value under entry 16 only when the flag is true and the key is absent.
     */
    protected void applyOptionalProperty(Properties data, boolean optionalCondition) {
        if (optionalCondition) {
            data.putIfAbsent(stringAt(16, STRING_KEY), String.valueOf(TimeUnit.SECONDS.toMillis(30)));
        }
    }

    /**
     * Each request goes straight to the delegate chosen in the constructor.
     */
    @Override
    public Connection getConnection() throws SQLException {
        return delegate.getConnection();
    }

    @Override
    public ConnectionDialect getDatabase() {
        return delegate.getDatabase();
    }

    /**
     * The unchecked cast to T lets a checked Throwable escape without a throws clause; the
     * RuntimeException return type lets callers write throw rethrow(x), though the method never
     * returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

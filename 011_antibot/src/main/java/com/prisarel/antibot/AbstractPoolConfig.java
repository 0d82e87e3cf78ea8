/*
 * Builds the SQL connection source for one configured server and forwards the SqlHelper calls to
 * whichever delegate it created. The constructor asks the project's ConfigLoaderFactory to load
 * the settings' storage target. Then, by BootstrapTable type, it either builds a HikariConfig pool
 * wrapped in DataSourceWrapper and PooledConnection, or loads the subclass-named JDBC driver and
 * hands it to DriverConnectionProvider with a subclass-built URL. Afterwards it deregisters that
 * driver class from DriverManager. Property keys, the pool name suffix and error texts come from a
 * static table of Base64 ciphertexts filled at class load, decrypted per index through lazily
 * linked and cached method-handle call sites.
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

public abstract class AbstractPoolConfig implements SqlHelper {
    /**
     * The int fields below get their values in the static block and mostly serve as table indexes
     * or fixed settings; the long fields are combined into the per-call seed handed to the string
     * resolvers.
     */
    private static int seedP;
    private static long secondListEnabled;
    private static int deniedResult;
    private static long trueResult;
    /**
     * Set inside initStringTable just before it derives that method's cipher key.
     */
    private static long cipherKeySeed;
    private static int hostNameDefaultFlags;
    private static long seedBf;
    private static int seedBj;
    private static long seedW;
    private static int seventhIndex;
    private static int seedD;
    private static long keyByteU;
    private static int allowedFlags;
    private static int maskAll;
    private static int active;
    private static long intSeedN;
    private static long counterArrayLength;
    private static long seedAw;
    private static long seedG;
    private static long firstCounterIndex;
    private static long seedBe;
    private static int timeSeedA;
    private static int intTableIndexK;
    private static int seedBn;
    private static int zeroValue;
    private static long emptyArrayLength;
    private static int seedBi;
    private static long intTableIndexB;
    private static long seedJ;
    private static long longTableSize;
    private static int sixthIndex;
    private static long intTableIndexJ;
    private static long seedS;
    private static int seedO;
    private static int longTableIndexB;
    private static long seedBg;
    private static int stringCacheSize;
    private static long encryptedStringCount;
    private static long seedBk;
    private static int listSizeHint;
    /**
     * The object every SqlHelper call is forwarded to; each constructor branch that does not throw
     * assigns it exactly once.
     */
    private final SqlHelper delegate;
    private static int defaultThreshold;
    private static int firstFilter;
    private static long seedBl;
    private static int intervalMillis;
    private static long blockedFlags;
    private static int stringTableLength;
    private static long fourthCounterIndex;
    private static long seedH;
    /**
     * Per-index cache filled by a(); a slot stays null until that index is first resolved.
     */
    private static String[] decryptedStringCache;
    private static int longTableIndexA;
    private static long intTableIndexD;
    private static int intSeedI;
    private static int fifthIndex;
    private static int intTableIndexE;
    private static long defaultAddressFlags;
    private static long limitTable;
    private static long timeSeedB;
    private static int seedBm;
    private static int sizeIndex;
    private static long intTableIndexI;
    private static long keyByteT;
    private static int resetValue;
    private static int eighthIndex;
    private static long seedBo;
    private static int intTableIndexH;
    private static int ninthIndex;
    /**
     * Base64 ciphertexts filled by initStringTable; it must be populated before any resolver runs,
     * because a() reads from it.
     */
    private static String[] encryptedStrings;
    private static int intSeedF;
    private static long intTableIndexG;
    private static int zeroFlag;

    static {
        // x >>> n | x << -n, and the same with << ~n + 1, which equals -n, rotates x right by n
        // mod 32. Here 536870912 is 1 << 29 and 157 mod 32 is 29, so defaultThreshold becomes 1,
        // the length of the constructor's targets array.
        defaultThreshold = 536870912 >>> 157 | 536870912 << -157;
        firstFilter = 0 >>> 240 | 0 << -240;
        zeroValue = 0 >>> 68 | 0 << ~68 + 1;
        // Integer.reverse mirrors the bit order: reverse(-1) stays -1, which later acts as an
        // all-ones mask in expressions such as zeroValue & seedD, and reverse(Integer.MIN_VALUE)
        // gives 1.
        seedD = Integer.reverse(-1);
        AbstractPoolConfig.emptyArrayLength = Long.reverse(8673134580860581000L);
        intSeedF = Integer.reverse(Integer.MIN_VALUE);
        seedG = Long.reverse(3773218186281481352L);
        seedH = Long.reverse(5476377146882523136L);
        intSeedI = Integer.reverse(1073741824);
        seedJ = Long.reverse(3773218186281481352L);
        timeSeedB = Long.reverse(5476377146882523136L);
        zeroFlag = 393216 >>> 241 | 393216 << ~241 + 1;
        listSizeHint = Integer.reverse(-1);
        intSeedN = Long.reverse(8673134580860581000L);
        seedO = Integer.reverse(536870912);
        seedP = Integer.reverse(-1);
        limitTable = Long.reverse(8673134580860581000L);
        maskAll = Integer.reverse(-1610612736);
        seedS = Long.reverse(3773218186281481352L);
        keyByteT = Long.reverse(5476377146882523136L);
        // The & ~0 mask leaves the value unchanged: 402653184 has bits 27 and 28 set, and rotating
        // right by 90 mod 32 = 26 leaves bits 1 and 2, giving 6, the index used for the pool name
        // suffix.
        intTableIndexE = (402653184 >>> 90 | 402653184 << ~90 + 1) & ~0;
        timeSeedA = (-1 >>> 135 | -1 << ~135 + 1) & ~0;
        seedW = Long.reverse(8673134580860581000L);
        // 0x80000002 rotated right by 30, which is a left rotation by 2, gives bits 1 and 3, so
        // allowedFlags is 10, the pool's maximum size; hostNameDefaultFlags, 0x500000 rotated
        // right by 19, is also 10.
        allowedFlags = -2147483646 >>> 158 | -2147483646 << ~158 + 1;
        hostNameDefaultFlags = 5242880 >>> 211 | 5242880 << -211;
        // Long.reverse of 0x7800000000000000, bits 59 to 62, yields bits 1 to 4, which is 30, used
        // as the pool's maximum lifetime in minutes; seedBg gets the same 30 for the timeout
        // property.
        blockedFlags = Long.reverse(8646911284551352320L);
        // Reversing 0xA000000000000000, bits 61 and 63, gives bits 0 and 2, which is 5, the
        // connection timeout in seconds.
        defaultAddressFlags = Long.reverse(-6917529027641081856L);
        // Reversing MIN_VALUE gives 1, so the pooled branch's intervalMillis != 0 test is true and
        // it adds the timeout property.
        intervalMillis = Integer.reverse(Integer.MIN_VALUE);
        resetValue = 224 >>> 229 | 224 << ~229 + 1;
        trueResult = Long.reverse(8673134580860581000L);
        deniedResult = 2048 >>> 8 | 2048 << -8;
        stringCacheSize = Integer.reverse(-1);
        encryptedStringCount = Long.reverse(8673134580860581000L);
        seventhIndex = Integer.reverse(-1879048192);
        intTableIndexJ = Long.reverse(3773218186281481352L);
        keyByteU = Long.reverse(5476377146882523136L);
        ninthIndex = (10 >>> 192 | 10 << -192) & ~0;
        counterArrayLength = Long.reverse(3773218186281481352L);
        firstCounterIndex = Long.reverse(5476377146882523136L);
        fifthIndex = 2816 >>> 168 | 2816 << -168;
        sixthIndex = -1 >>> 43 | -1 << -43;
        fourthCounterIndex = Long.reverse(8673134580860581000L);
        active = 3 >>> 62 | 3 << -62;
        secondListEnabled = Long.reverse(3773218186281481352L);
        intTableIndexG = Long.reverse(5476377146882523136L);
        // Stays 0, so the driver branch passes false to putTimeoutProperty and skips that
        // property.
        eighthIndex = 0 >>> 174 | 0 << ~174 + 1;
        intTableIndexK = 13 >>> 0 | 13 << ~0 + 1;
        intTableIndexI = Long.reverse(3773218186281481352L);
        seedAw = Long.reverse(5476377146882523136L);
        intTableIndexH = Integer.reverse(1879048192);
        intTableIndexD = Long.reverse(3773218186281481352L);
        longTableSize = Long.reverse(5476377146882523136L);
        longTableIndexA = Integer.reverse(-268435456);
        longTableIndexB = -1 >>> 255 | -1 << ~255 + 1;
        intTableIndexB = Long.reverse(8673134580860581000L);
        sizeIndex = 268435456 >>> 152 | 268435456 << ~152 + 1;
        seedBe = Long.reverse(3773218186281481352L);
        seedBf = Long.reverse(5476377146882523136L);
        seedBg = Long.reverse(8646911284551352320L);
        // 0x4C0000 rotated right by 18 gives bits 0, 1 and 4, which is 19; seedBi, the reverse of
        // 0xC8000000, is also 19, so both string arrays have 19 slots, indexes 0 to 18.
        stringTableLength = (4980736 >>> 210 | 4980736 << ~210 + 1) & ~0;
        seedBi = Integer.reverse(-939524096);
        seedBj = Integer.reverse(-2013265920);
        seedBk = Long.reverse(3773218186281481352L);
        seedBl = Long.reverse(5476377146882523136L);
        seedBm = (144 >>> 35 | 144 << -35) & ~0;
        seedBn = Integer.reverse(-1);
        seedBo = Long.reverse(8673134580860581000L);
        // The arrays must be created after their length fields are set and before initStringTable
        // and any resolver call, since a() indexes both and a null array would fail on the first
        // lookup.
        decryptedStringCache = new String[stringTableLength];
        encryptedStrings = new String[seedBi];
        initStringTable();
        try {
            // seedBj is the reverse of 0x88000000, which is 17, so this loads and initializes the
            // class named by table entry 17. The static block cannot finish until that class is
            // found.
            Class.forName(resolveString0(seedBj, seedBk ^ seedBl));
        } catch (ClassNotFoundException e) {
            // seedBm, 144 rotated right by 3, is 18, and masking with seedBn, which is -1, keeps
            // 18, so the error text comes from entry 18.
            throw new RuntimeException(resolveString1(seedBm & seedBn, seedBo), e);
        }
    }

    /**
     * Loads and initializes the class returned by getDriverClassName. On failure the
     * RuntimeException message joins entries 14 and 15 around the name from getConnectionSource(),
     * which reads the delegate.
     */
    protected void loadDriver(ServerEntry entry) {
        try {
            Class.forName(this.getDriverClassName());
        } catch (ClassNotFoundException e) {
            // intTableIndexH, the reverse of 0x70000000, is 14; longTableIndexA, the reverse of
            // 0xF0000000, is 15 and stays 15 after & -1.
            throw new RuntimeException(resolveString2(intTableIndexH, intTableIndexD ^ longTableSize) + this.getConnectionSource().getName() + resolveString3(longTableIndexA & longTableIndexB, intTableIndexB), e);
        }
    }

    // Found by name ("a") from bootstrapCallSite; decrypts and caches an entry of the string table.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's seed XORed with two constants. Only the first call for a given
        // index uses the seed, because later calls return the cached string without decrypting.
        long key = seed ^ 0x32L;
        key = key ^ 0xbe139ed62c6ae3e5L;
        // The check and the store are not synchronized, so two threads resolving the same index at
        // once can each decrypt it; the later store replaces the earlier one.
        if (decryptedStringCache[index] == null) {
            byte[] data;
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes a RuntimeException whose
                // message comes from a LiteralDecoderTwo segment call.
                throw new RuntimeException(LiteralDecoderTwo.fourthSegment("", (byte) 123, 68));
            }

            // Splits the 64-bit key into 8 bytes, most significant first. data[i] is the key
            // shifted left by 8*i bits, then right by 56. For example, key 0x0102030405060708
            // gives the bytes 1, 2, 3, 4, 5, 6, 7, 8.
            data = new byte[8];
            data[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                data[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            // DESKeySpec takes those 8 bytes as the key material; the cipher is set for decryption
            // with an 8-byte IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(data)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted in one doFinal, read as UTF-8 and
            // cached, so a bad Base64 entry or padding error surfaces to the resolver's caller.
            data = Base64.getDecoder().decode(encryptedStrings[index]);
            data = cipher.doFinal(data);
            decryptedStringCache[index] = new String(data, StandardCharsets.UTF_8);
        }
        return decryptedStringCache[index];
    }

    /**
     * Subclasses return the fully qualified JDBC driver class name; loadDriver, deregisterDrivers
     * and the driver branch of the constructor all depend on it.
     */
    protected abstract String getDriverClassName();

    /**
     * Walks every driver registered with DriverManager and deregisters those whose runtime class
     * name equals getDriverClassName() exactly, so subclasses of that driver with other names stay
     * registered.
     */
    protected void deregisterDrivers() {
        Enumeration<Driver> drivers = DriverManager.getDrivers();

        while (drivers.hasMoreElements()) {
            Driver driver = (Driver) drivers.nextElement();
            if (driver.getClass().getName().equals(this.getDriverClassName())) {
                try {
                    // A SQLException from deregistering one driver is ignored, so the loop still
                    // checks the remaining drivers.
                    DriverManager.deregisterDriver(driver);
                } catch (SQLException e) {
                }
            }
        }
    }

    /**
     * Builds a decrypting cipher from cipherKeySeed in the same byte layout as a(), then fills
     * encryptedStrings. Every Throwable, checked ones included, is rethrown unwrapped.
     */
    private static void initStringTable() {
        try {
            cipherKeySeed = 1238378500295277100L;
            long key = cipherKeySeed ^ 0xbe139ed62c6ae3e5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1 the loop body runs once, for round 0, and that case writes all
            // 19 slots, indexes 0 to 18.
            int rounds = 1;
            int round = 0;

            while (true) {
                if (round >= rounds) {
                    return;
                }

                switch (round) {
                    case 0:
                        // Each slot comes from a helper class's segment method called with the
                        // same (byte) 57 argument. Slots 0 and 13 use an identical call, and so do
                        // slots 10 and 12.
                        encryptedStrings[0] = ErrorDecoder2.firstSegment("", (byte) 57, 65);
                        encryptedStrings[1] = StringDecoderA.sixthSegment("", (byte) 57, 70);
                        encryptedStrings[2] = ErrorMessages.firstSegment("", (byte) 57, 65);
                        encryptedStrings[3] = CipherDecoder.secondSegment("", (byte) 57, 66);
                        encryptedStrings[4] = ErrorMessageDecoder.fourthSegment("", (byte) 57, 68);
                        encryptedStrings[5] = LiteralDecoderOne.fourthSegment("", (byte) 57, 68);
                        encryptedStrings[6] = StringDecoderH.secondSegment("", (byte) 57, 66);
                        encryptedStrings[7] = CipherDecoder.fourthSegment("", (byte) 57, 68);
                        encryptedStrings[8] = LiteralDecoderSeven.sixthSegment("", (byte) 57, 70);
                        encryptedStrings[9] = ChannelDecoder.secondSegment("", (byte) 57, 66);
                        encryptedStrings[10] = MessageTextV.sixthSegment("", (byte) 57, 70);
                        encryptedStrings[11] = MessageTextL.thirdSegment("", (byte) 57, 67);
                        encryptedStrings[12] = MessageTextV.thirdSegment("", (byte) 57, 67);
                        encryptedStrings[13] = ErrorDecoder2.firstSegment("", (byte) 57, 65);
                        encryptedStrings[14] = MessageTextT.secondSegment("", (byte) 57, 66);
                        encryptedStrings[15] = MessageTextL.secondSegment("", (byte) 57, 66);
                        encryptedStrings[16] = CipherDecoder.sixthSegment("", (byte) 57, 70);
                        encryptedStrings[17] = MessageTextD.fifthSegment("", (byte) 57, 69);
                        encryptedStrings[18] = LiteralDecoderOne.sixthSegment("", (byte) 57, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderH.secondSegment("", (byte) 57, 66);
                        encryptedStrings[1] = LiteralDecoderTwo.thirdSegment("", (byte) 57, 67);
                        encryptedStrings[2] = MessageTextG.firstSegment("", (byte) 57, 65);
                        encryptedStrings[3] = MessageTextL.firstSegment("", (byte) 57, 65);
                        encryptedStrings[4] = MessageDecoder.fifthSegment("", (byte) 57, 69);
                        encryptedStrings[5] = StringDecoderJ.fourthSegment("", (byte) 57, 68);
                        encryptedStrings[6] = MessageTextQ.firstSegment("", (byte) 57, 65);
                        encryptedStrings[7] = ErrorDecoder2.fifthSegment("", (byte) 57, 69);
                        encryptedStrings[8] = LiteralDecoderFive.fourthSegment("", (byte) 57, 68);
                        encryptedStrings[9] = LabelDecoder.fifthSegment("", (byte) 57, 69);
                        encryptedStrings[10] = StringDecoderA.thirdSegment("", (byte) 57, 67);
                        encryptedStrings[11] = StringDecoderJ.sixthSegment("", (byte) 57, 70);
                        encryptedStrings[12] = LiteralDecoderSeven.sixthSegment("", (byte) 57, 70);
                        encryptedStrings[13] = DescriptorDecoder.fifthSegment("", (byte) 57, 69);
                        encryptedStrings[14] = MessageTextQ.fifthSegment("", (byte) 57, 69);
                        encryptedStrings[15] = MessageTextL.fourthSegment("", (byte) 57, 68);
                        encryptedStrings[16] = MessageTextK.thirdSegment("", (byte) 57, 67);
                        encryptedStrings[17] = StringDecoderC.firstSegment("", (byte) 57, 65);
                        encryptedStrings[18] = StringDecoderL.thirdSegment("", (byte) 57, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = LiteralDecoderNine.secondSegment("", (byte) 57, 66);
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = ChannelDecoder.sixthSegment("", (byte) 57, 70);
                }

                ++round;
            }
        } catch (Throwable thrown) {
            // Passes the original Throwable on without wrapping. Because this runs inside the
            // static initializer, the JVM turns a non-Error into ExceptionInInitializerError, and
            // the class then fails to initialize.
            throw rethrowUnchecked(thrown);
        }
    }

    protected AbstractPoolConfig(ConnectionSettings settings, ProjectDirectory<?> project, ServerEntry entry, @Nullable Consumer<HikariConfig> configurer, BootstrapTable type) {
        ConfigLoaderFactory loader = project.getCommands();
        // defaultThreshold is 1 and firstFilter is 0, so exactly one target is passed to the
        // loader.
        StorageTarget[] targets = new StorageTarget[defaultThreshold];
        targets[firstFilter] = settings.getStorageTarget();
        // If the loader reports false, construction stops with a message joining entries 0 and 1,
        // since 0 & -1 is 0 and intSeedF is 1, around the settings name.
        if (!loader.load(targets)) {
            throw new RuntimeException(resolveString4(zeroValue & seedD, AbstractPoolConfig.emptyArrayLength) + settings.getName() + resolveString5(intSeedF, seedG ^ seedH));
        } else {
            Properties properties = entry.getProperties();
            // putIfAbsent keeps any value the entry's properties already hold. Here the key is
            // entry 2, from intSeedI, the reverse of 1 << 30, and the value is entry 3, from 3 &
            // -1.
            properties.putIfAbsent(resolveString6(intSeedI, seedJ ^ timeSeedB), resolveString7(zeroFlag & listSizeHint, intSeedN));
            // The key is entry 4, from 4 & -1, and the value is entry 5, the reverse of
            // 0xA0000000.
            properties.putIfAbsent(resolveString8(AbstractPoolConfig.seedO & seedP, limitTable), resolveString9(maskAll, AbstractPoolConfig.seedS ^ keyByteT));
            // Maps the enum's ordinal through the SwitchMaps table. Value 1 selects the pooled
            // branch, value 2 the direct driver branch, and anything else throws
            // UnsupportedOperationException.
            switch (SwitchMaps.$SwitchMap$com$prisarel$antibot$BootstrapTable[type.ordinal()]) {
                case 1 -> {
                    HikariConfig config = new HikariConfig();
                    // Lowercasing with Locale.ENGLISH keeps the pool name independent of the
                    // default locale, such as Turkish dotted and dotless i. Entry 6 is appended as
                    // the suffix.
                    config.setPoolName(project.getPrefix().toLowerCase(Locale.ENGLISH) + resolveString10(intTableIndexE & timeSeedA, seedW));
                    // The subclass hook runs before the fixed settings below, so those four values
                    // replace whatever configure sets for the same options.
                    this.configure(config, entry);
                    // The pool is held at a fixed size: maximum 10 and minimum idle 10, so the
                    // minimum idle count equals the maximum.
                    config.setMaximumPoolSize(allowedFlags);
                    config.setMinimumIdle(hostNameDefaultFlags);
                    // 30 minutes gives TimeUnit.MINUTES.toMillis(30) = 1800000 ms, and 5 seconds
                    // gives 5000 ms for the connection timeout.
                    config.setMaxLifetime(TimeUnit.MINUTES.toMillis(blockedFlags));
                    config.setConnectionTimeout(TimeUnit.SECONDS.toMillis(defaultAddressFlags));
                    this.putTimeoutProperty(properties, intervalMillis != 0);
                    config.setDataSourceProperties(properties);
                    // The optional callback runs after every built-in setting, so it can override
                    // any of them.
                    if (configurer != null) {
                        configurer.accept(config);
                    }

                    DataSourceWrapper dataSource = new DataSourceWrapper(config);
                    this.delegate = new PooledConnection(settings, dataSource);
                }
                case 2 -> {
                    ClassLoader classLoader = this.getClass().getClassLoader();

                    Driver driver;
                    try {
                        // The driver class is loaded through this subclass's class loader and
                        // instantiated directly, so the delegate receives that Driver instance
                        // rather than one looked up through DriverManager.
                        driver = (Driver) classLoader.loadClass(this.getDriverClassName()).newInstance();
                    } catch (ClassNotFoundException e) {
                        // The not-found message joins entries 7 and 8 around the driver name and
                        // the loader's canonical class name. resetValue is 224 rotated right by 5,
                        // which is 7, and deniedResult is 2048 rotated right by 8, which is 8.
                        throw new RuntimeException(resolveString11(resetValue, trueResult) + this.getDriverClassName() + resolveString12(deniedResult & stringCacheSize, encryptedStringCount) + classLoader.getClass().getCanonicalName());
                    } catch (InstantiationException | IllegalAccessException e) {
                        // The instantiation error message uses entries 9 and 10 and keeps the
                        // cause.
                        throw new RuntimeException(resolveString13(seventhIndex, intTableIndexJ ^ keyByteU) + this.getDriverClassName() + resolveString14(ninthIndex, counterArrayLength ^ firstCounterIndex), e);
                    }

                    // Defaults entry 11, from 11 & -1, to the entry's path and entry 12, from
                    // active = 3 rotated left by 2, to the entry's secret. Both are added only if
                    // absent.
                    properties.putIfAbsent(resolveString15(fifthIndex & sixthIndex, fourthCounterIndex), entry.getPath());
                    properties.putIfAbsent(resolveString16(active, secondListEnabled ^ intTableIndexG), entry.getSecret());
                    this.putTimeoutProperty(properties, eighthIndex != 0);
                    // Initializes the named driver class before the URL is built and the provider
                    // is created.
                    this.loadDriver(entry);
                    String url = this.buildUrl(entry);
                    this.delegate = new DriverConnectionProvider(settings, driver, url, properties);
                }
                // intTableIndexK is 13, so the message is entry 13 followed by the type's string
                // form.
                default -> throw new UnsupportedOperationException(resolveString17(intTableIndexK, intTableIndexI ^ seedAw) + type);
            }

            // Runs after either branch succeeds. It removes from DriverManager any registered
            // driver whose class name matches, including one registered during loadDriver's class
            // initialization.
            this.deregisterDrivers();
        }
    }

    /**
     * Subclass hook that adjusts the HikariConfig from the server entry; it is called only in the
     * pooled branch.
     */
    protected abstract void configure(HikariConfig config, ServerEntry entry);

    @Override
    public void closeConnection(Connection connection) throws SQLException {
        this.delegate.closeConnection(connection);
    }

    /**
     * When enabled, defaults key entry 16, from sizeIndex = 1 << 28 rotated right by 24, to
     * String.valueOf(TimeUnit.SECONDS.toMillis(30)), which is "30000". An existing value is kept.
     */
    protected void putTimeoutProperty(Properties properties, boolean enabled) {
        if (enabled) {
            properties.putIfAbsent(resolveString18(sizeIndex, seedBe ^ seedBf), String.valueOf(TimeUnit.SECONDS.toMillis(seedBg)));
        }

    }

    /**
     * Bootstrap used by CallSiteLinkage.site. It finds the static method named by the single byte
     * 97, which is "a", with the descriptor from a DescriptorDecoder segment. It then adapts it
     * with asType to the requested type and wraps it in a MutableCallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AbstractPoolConfig.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.sixthSegment("", (byte) 3, 70), AbstractPoolConfig.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or adaptation failures are wrapped with the requested name and type in the
            // message.
            throw new RuntimeException(StringDecoderL.fourthSegment("", (byte) 3, 68) + name + MessageTextD.thirdSegment("", (byte) 3, 67) + type.toString(), e);
        }
    }

    @Override
    public ConnectionSettings getConnectionSource() {
        return this.delegate.getConnectionSource();
    }

    @Override
    public Connection openConnection() throws SQLException {
        return this.delegate.openConnection();
    }

    @Override
    public void rollback() throws SQLException {
        this.delegate.rollback();
    }

    /**
     * Subclasses build the JDBC URL from the server entry; it is called only in the driver branch,
     * after loadDriver.
     */
    protected abstract String buildUrl(ServerEntry entry);

    /**
     * Throws any Throwable, checked ones included, without declaring it, because the unchecked
     * cast to T is erased. The RuntimeException return type lets callers write throw
     * rethrowUnchecked(...) so the compiler treats the path as ending there.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each resolveStringN follows the same pattern with its own cell. The first call links a call
     * site and stores it, or stores the LinkageError, in CallSiteLinkage.cells. Every call then
     * invokes that site's target with the index and seed.
     */
    private static String resolveString0(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // The third argument to site must equal stringSiteType(), because site() checks
                // the produced target's type against it.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A linking failure is stored in the cell, so later calls rethrow the same error
                // from get() instead of trying to link again.
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String shape. Changing a parameter type or
            // dropping the String cast would throw WrongMethodTypeException at this call.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            // Rethrows whatever the target threw, including checked crypto exceptions from a(),
            // without wrapping.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves and caches, in cell 1, the static bootstrap handle of type (Lookup, String,
     * MethodType)Object. Every resolver passes this handle to site().
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AbstractPoolConfig.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective lookup failure is converted into the matching LinkageError so it
                // can be stored and rethrown like the other linkage failures.
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * Builds the bootstrap type (MethodHandles.Lookup, String, MethodType) returning Object, the
     * signature bootstrapCallSite has.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) returning String type that every string call site must have; a() declares
     * the same parameters.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String resolveString1(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString2(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString3(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString4(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString5(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString6(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString7(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString8(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString9(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString10(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString11(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString12(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString13(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString14(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString15(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString16(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString17(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String resolveString18(int index, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Holds one lazily computed linkage result per cell: either a value, which is a CallSite or
     * the bootstrap MethodHandle, or the LinkageError raised while computing it.
     */
    private static final class CallSiteLinkage {
        /**
         * There are 20 cells. Cell 0 and cells 2 to 19 belong to resolveString0 through
         * resolveString18 in order, and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(20);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only fills an empty cell, so when threads race, the first stored result
         * wins and every caller gets that same result back from cells.get.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every access; otherwise the stored value is returned.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap with (lookup, name, type), checks that it returned a CallSite
         * whose target type equals arguments[2], and returns it.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                        throw new WrongMethodTypeException();
                    }

                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts a bootstrap only if it takes at least two parameters and the first is a Lookup.
         * It invokes it and passes the result through an identity handle of the class in
         * arguments[2], which converts the result to that type or throws.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    MethodHandle identity = MethodHandles.identity((Class) arguments[2]);
                    return identity.invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked: the original Throwable reaches the
         * resolver's caller without being wrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

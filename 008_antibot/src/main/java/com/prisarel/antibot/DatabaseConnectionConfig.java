/*
 * Supplies the remote-database form of the connection pool. It gives a HikariConfig the driver
 * class, JDBC URL, user and password, adds a fixed set of driver properties when a connection
 * timeout is set, and names a default database. Every text it needs is stored encrypted. Each use
 * goes through a decryptSite method, which links a CallSite on its first call, caches that link in
 * BootstrapLinkage.cells, and invokes a target that decrypts one slot of encryptedStrings into
 * decryptedStrings. The static initializer must run first, because it sets every index and key
 * argument and fills both arrays.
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
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

/**
 * Three static factories create instances. They differ only in the HikariConfig consumer and in
 * the flag byte handed to the AbstractConnectionPool constructor.
 */
public class DatabaseConnectionConfig extends AbstractConnectionPool {

    static long optionValue9Key;
    /**
     * Set to 1 in the static initializer, because reversing the bits of Integer.MIN_VALUE moves
     * its single top bit to bit 0. The factory of passes it as the constructor's flag byte.
     */
    static int defaultFlag;
    static int optionName10Index;
    static long optionName7Key;
    static int optionName2IndexMask;
    static int optionName5IndexMask;
    static long urlDatabaseSeparatorKey;
    static int optionValue12Index;
    static long optionName2Key;
    static long optionValue1KeyMask;
    static long optionValue6KeyMask;
    static long optionName9Key;
    static int urlDatabaseSeparatorIndexMask;
    static long optionValue10KeyMask;
    static int optionValue10Index;
    static int optionValue7IndexMask;
    static long optionName8Key;
    static int optionValue5Index;
    static long optionName1KeyMask;
    static long optionValue12Key;
    static long optionName10KeyMask;
    static long optionName4Key;
    static int optionName12Index;
    static long optionValue7Key;
    /**
     * Per-slot cache of plain text, filled lazily by a. A null entry means that slot has not been
     * decrypted yet. The array has the same 29-slot length as encryptedStrings.
     */
    static String[] decryptedStrings;
    static long optionValue2Key;
    static int optionName5Index;
    static int urlDatabaseSeparatorIndex;
    static int defaultDatabaseIndex;
    static long optionName5Key;
    static int optionName1Index;
    static int optionName6IndexMask;
    static int optionValue7Index;
    static long optionName1Key;
    static int driverClassIndex;
    static long urlPortSeparatorKey;
    static int optionName3Index;
    static int optionName4Index;
    static long optionName9KeyMask;
    static int optionValue4Index;
    /**
     * Assigned at the start of initEncodedStrings and used there only to derive that method's key.
     * The method a derives its key from its own seed argument instead.
     */
    static long stringKeySeed;
    static int optionName6Index;
    static long optionValue4Key;
    /**
     * Every part of this expression starts from 0, so the value is 0. withConsumer, and therefore
     * withProperties, pass it as the flag byte. That byte is the only difference between of and
     * withProperties, since both pass a null consumer.
     */
    static int consumerFlag = (0 >>> 97 | 0 << ~97 + 1) & ~0;
    static long optionValue10Key;
    static long optionName3Key;
    static int optionValue3Index;
    static int optionValue9Index;
    static long optionValue5Key;
    static long urlPrefixKey;
    static long optionName10Key;
    static int encryptedCount;
    static long driverClassKey;
    static long urlPortSeparatorKeyMask;
    static int optionName8Index;
    static int optionName9Index;
    static long optionValue3Key;
    static long optionValue6Key;
    static int optionName7Index;
    static long optionValue11Key;
    static int optionValue3IndexMask;
    static int optionValue2Index;
    static long optionValue8Key;
    static int decryptedCount;
    static long optionName6Key;
    static int optionValue8Index;
    static long optionValue8KeyMask;
    static int urlPortSeparatorIndex;
    static int optionValue1Index;
    static int optionName11Index;
    static int optionValue11Index;
    static int optionValue12IndexMask;
    static long defaultDatabaseKey;
    static long optionValue1Key;
    /**
     * Base64 text for each slot, written once by initEncodedStrings. A slot index passed to a must
     * lie in 0 to 28, or the array access throws.
     */
    static String[] encryptedStrings;
    static long optionName11Key;
    static long driverClassKeyMask;
    static int optionName2Index;
    static long optionName7KeyMask;
    static int optionValue2IndexMask;
    static int urlPrefixIndex;
    static int optionValue6Index;
    static long optionValue4KeyMask;
    static long optionName12Key;

    // Index and key arguments for the encrypted string call sites
    static {
        defaultFlag = Integer.reverse(Integer.MIN_VALUE);
        // Many values in this block have the form x >>> n | x << -n (or ~n + 1, which equals -n).
        // That rotates x right by n mod 32, and the trailing & ~0 leaves the value unchanged.
        defaultDatabaseIndex = (0 >>> 105 | 0 << -105) & ~0;
        defaultDatabaseKey = Long.reverse(-5299091816538652065L);
        driverClassIndex = Integer.reverse(Integer.MIN_VALUE);
        driverClassKey = Long.reverse(-2849133619249102241L);
        // Where a call uses a KeyMask field, the caller XORs it with the matching Key field at the
        // call site. The long that a receives is therefore key ^ mask, not the stored key alone.
        driverClassKeyMask = Long.reverse(7926335344172072960L);
        // Worked example: ~4 + 1 is -4, which as an int shift count means 28. So 32 << 28 moves
        // the only set bit out of the int, leaving 0, and 32 >>> 4 gives 2, so urlPrefixIndex is
        // 2.
        urlPrefixIndex = (32 >>> 4 | 32 << ~4 + 1) & ~0;
        urlPrefixKey = Long.reverse(-5299091816538652065L);
        urlPortSeparatorIndex = Integer.reverse(-1073741824);
        urlPortSeparatorKey = Long.reverse(-2849133619249102241L);
        urlPortSeparatorKeyMask = Long.reverse(7926335344172072960L);
        urlDatabaseSeparatorIndex = Integer.reverse(536870912);
        // Rotating -1 by any amount still gives -1. This mask, like the other IndexMask fields
        // built this way, keeps every bit, so index & mask equals index.
        urlDatabaseSeparatorIndexMask = (-1 >>> 86 | -1 << -86) & ~0;
        urlDatabaseSeparatorKey = Long.reverse(-5299091816538652065L);
        optionName1Index = 81920 >>> 238 | 81920 << -238;
        optionName1Key = Long.reverse(-2849133619249102241L);
        optionName1KeyMask = Long.reverse(7926335344172072960L);
        optionValue1Index = Integer.reverse(1610612736);
        optionValue1Key = Long.reverse(-2849133619249102241L);
        optionValue1KeyMask = Long.reverse(7926335344172072960L);
        optionName2Index = (448 >>> 70 | 448 << ~70 + 1) & ~0;
        // Integer.reverse(-1) is also -1, so the IndexMask fields set through reverse are masks
        // that change nothing as well.
        optionName2IndexMask = Integer.reverse(-1);
        optionName2Key = Long.reverse(-5299091816538652065L);
        optionValue2Index = Integer.reverse(268435456);
        optionValue2IndexMask = Integer.reverse(-1);
        optionValue2Key = Long.reverse(-5299091816538652065L);
        optionName3Index = (150994944 >>> 88 | 150994944 << -88) & ~0;
        optionName3Key = Long.reverse(-5299091816538652065L);
        optionValue3Index = 40 >>> 194 | 40 << ~194 + 1;
        optionValue3IndexMask = (-1 >>> 20 | -1 << -20) & ~0;
        optionValue3Key = Long.reverse(-5299091816538652065L);
        optionName4Index = 180224 >>> 14 | 180224 << -14;
        optionName4Key = Long.reverse(-5299091816538652065L);
        optionValue4Index = (1610612736 >>> 123 | 1610612736 << -123) & ~0;
        optionValue4Key = Long.reverse(-2849133619249102241L);
        optionValue4KeyMask = Long.reverse(7926335344172072960L);
        optionName5Index = Integer.reverse(-1342177280);
        optionName5IndexMask = Integer.reverse(-1);
        optionName5Key = Long.reverse(-5299091816538652065L);
        optionValue5Index = Integer.reverse(1879048192);
        optionValue5Key = Long.reverse(-5299091816538652065L);
        optionName6Index = Integer.reverse(-268435456);
        optionName6IndexMask = Integer.reverse(-1);
        optionName6Key = Long.reverse(-5299091816538652065L);
        optionValue6Index = Integer.reverse(134217728);
        optionValue6Key = Long.reverse(-2849133619249102241L);
        optionValue6KeyMask = Long.reverse(7926335344172072960L);
        optionName7Index = Integer.reverse(-2013265920);
        optionName7Key = Long.reverse(-2849133619249102241L);
        optionName7KeyMask = Long.reverse(7926335344172072960L);
        optionValue7Index = Integer.reverse(1207959552);
        optionValue7IndexMask = (-1 >>> 102 | -1 << -102) & ~0;
        optionValue7Key = Long.reverse(-5299091816538652065L);
        optionName8Index = (79691776 >>> 246 | 79691776 << ~246 + 1) & ~0;
        optionName8Key = Long.reverse(-5299091816538652065L);
        optionValue8Index = 167772160 >>> 87 | 167772160 << -87;
        optionValue8Key = Long.reverse(-2849133619249102241L);
        optionValue8KeyMask = Long.reverse(7926335344172072960L);
        optionName9Index = (21 >>> 224 | 21 << ~224 + 1) & ~0;
        optionName9Key = Long.reverse(-2849133619249102241L);
        optionName9KeyMask = Long.reverse(7926335344172072960L);
        optionValue9Index = 44 >>> 129 | 44 << ~129 + 1;
        optionValue9Key = Long.reverse(-5299091816538652065L);
        optionName10Index = 385875968 >>> 56 | 385875968 << -56;
        optionName10Key = Long.reverse(-2849133619249102241L);
        optionName10KeyMask = Long.reverse(7926335344172072960L);
        optionValue10Index = (96 >>> 2 | 96 << ~2 + 1) & ~0;
        optionValue10Key = Long.reverse(-2849133619249102241L);
        optionValue10KeyMask = Long.reverse(7926335344172072960L);
        optionName11Index = Integer.reverse(-1744830464);
        optionName11Key = Long.reverse(-5299091816538652065L);
        optionValue11Index = 109051904 >>> 182 | 109051904 << ~182 + 1;
        optionValue11Key = Long.reverse(-5299091816538652065L);
        optionName12Index = 54 >>> 225 | 54 << -225;
        optionName12Key = Long.reverse(-5299091816538652065L);
        optionValue12Index = 117440512 >>> 22 | 117440512 << ~22 + 1;
        optionValue12IndexMask = (-1 >>> 56 | -1 << -56) & ~0;
        optionValue12Key = Long.reverse(-5299091816538652065L);
        // 950272 is 29 × 32768 and its low 15 bits are zero, so rotating it right by 15 gives 29.
        // The next line rotates by 247, which is 23 mod 32, and 243269632 is 29 × 2^23, so both
        // counts are 29.
        decryptedCount = 950272 >>> 15 | 950272 << -15;
        encryptedCount = (243269632 >>> 247 | 243269632 << -247) & ~0;
        // Both arrays must exist before initEncodedStrings runs. That method writes straight into
        // encryptedStrings, and a later reads and caches through both arrays.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Runs last, so every index and key field is already set. An exception here escapes the
        // class initializer, and the class then fails on every later use in the same run.
        initEncodedStrings();
    }

    /**
     * Fills the 29 slots of encryptedStrings from static methods of other classes in the same
     * package. The loop bound encodeCount is 1, so a single pass with i equal to 0 does all the
     * writing. Any Throwable, checked or not, leaves through rethrow unchanged instead of being
     * wrapped.
     */
    private static void initEncodedStrings() {
        try {
            stringKeySeed = -413468283029967333L;
            // XOR with a fixed constant gives the long whose eight bytes form the DES key built on
            // the following lines, most significant byte first.
            long newKey = stringKeySeed ^ 0xCBDB4EC8965B8254L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            DESKeySpec desKeySpec = new DESKeySpec(new byte[]{(byte) (newKey >>> 56), (byte) (newKey << 8 >>> 56), (byte) (newKey << 16 >>> 56), (byte) (newKey << 24 >>> 56), (byte) (newKey << 32 >>> 56), (byte) (newKey << 40 >>> 56), (byte) (newKey << 48 >>> 56), (byte) (newKey << 56 >>> 56)});
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
            cipher.init(2, secretKeyFactory.generateSecret(desKeySpec), ivParameterSpec);
            int encodeCount = 1;
            for (int i = 0; i < encodeCount; ++i) {
                switch (i) {
                    case 0: {
                        // The slot numbers written here are the indices that the call sites later
                        // pass to a. Each slot from 0 to 28 is written once in this pass.
                        encryptedStrings[0] = MessageDecoderF.decodeThird("", (byte) 105, 67);
                        encryptedStrings[1] = Decoder2.decodeFifth("", (byte) 105, 69);
                        encryptedStrings[2] = BitDecoder.decodeFifth("", (byte) 105, 69);
                        encryptedStrings[3] = Decoder6.decodeFifth("", (byte) 105, 69);
                        encryptedStrings[4] = Decoder10.decodeFourth("", (byte) 105, 68);
                        encryptedStrings[5] = CodeDecoder.decodeFirst("", (byte) 105, 65);
                        encryptedStrings[6] = ChatStrings.decodeThird("", (byte) 105, 67);
                        encryptedStrings[7] = StringDecoder7.decodeSixth("", (byte) 105, 70);
                        encryptedStrings[8] = ChainDecoder.decodeFirst("", (byte) 105, 65);
                        encryptedStrings[9] = Decoder4.decodeFourth("", (byte) 105, 68);
                        encryptedStrings[10] = Decoder10.decodeFirst("", (byte) 105, 65);
                        encryptedStrings[11] = ChatStrings.decodeFourth("", (byte) 105, 68);
                        encryptedStrings[12] = Decoder3.decodeFifth("", (byte) 105, 69);
                        encryptedStrings[13] = MessageDecoderF.decodeFifth("", (byte) 105, 69);
                        encryptedStrings[14] = MessageDecoderF.decodeSecond("", (byte) 105, 66);
                        encryptedStrings[15] = Decoder11.decodeFourth("", (byte) 105, 68);
                        encryptedStrings[16] = ExceptionStrings.decodeSixth("", (byte) 105, 70);
                        encryptedStrings[17] = Decoder5.decodeFifth("", (byte) 105, 69);
                        encryptedStrings[18] = Decoder15.decodeFourth("", (byte) 105, 68);
                        encryptedStrings[19] = MessageDecoderH.decodeSecond("", (byte) 105, 66);
                        encryptedStrings[20] = MessageDecoderH.decodeSecond("", (byte) 105, 66);
                        encryptedStrings[21] = Decoder2.decodeFourth("", (byte) 105, 68);
                        encryptedStrings[22] = StringDecoder10.decodeThird("", (byte) 105, 67);
                        encryptedStrings[23] = MessageDecoderF.decodeFirst("", (byte) 105, 65);
                        encryptedStrings[24] = Decoder6.decodeFirst("", (byte) 105, 65);
                        encryptedStrings[25] = MessageDecoderH.decodeSixth("", (byte) 105, 70);
                        encryptedStrings[26] = Decoder5.decodeFirst("", (byte) 105, 65);
                        encryptedStrings[27] = DecryptorA.decodeSecond("", (byte) 105, 66);
                        encryptedStrings[28] = Decoder6.decodeThird("", (byte) 105, 67);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoder7.decodeFirst("", (byte) 105, 65);
                        encryptedStrings[1] = CipherFailureFactory.decodeSecond("", (byte) 105, 66);
                        encryptedStrings[2] = Decoder6.decodeSixth("", (byte) 105, 70);
                        encryptedStrings[3] = Decoder2.decodeFourth("", (byte) 105, 68);
                        encryptedStrings[4] = Decoder4.decodeFourth("", (byte) 105, 68);
                        encryptedStrings[5] = Decoder4.decodeFifth("", (byte) 105, 69);
                        encryptedStrings[6] = ExceptionStrings.decodeThird("", (byte) 105, 67);
                        encryptedStrings[7] = ErrorStrings.decodeFirst("", (byte) 105, 65);
                        encryptedStrings[8] = StringDecoder10.decodeSixth("", (byte) 105, 70);
                        encryptedStrings[9] = StringDecoder10.decodeThird("", (byte) 105, 67);
                        encryptedStrings[10] = Decoder15.decodeFifth("", (byte) 105, 69);
                        encryptedStrings[11] = CountDecoder.decodeFirst("", (byte) 105, 65);
                        encryptedStrings[12] = Decoder2.decodeFourth("", (byte) 105, 68);
                        encryptedStrings[13] = DecryptorA.decodeFifth("", (byte) 105, 69);
                        encryptedStrings[14] = Decoder15.decodeSixth("", (byte) 105, 70);
                        encryptedStrings[15] = CipherFailureFactory.decodeSecond("", (byte) 105, 66);
                        encryptedStrings[16] = StringDecoder7.decodeFirst("", (byte) 105, 65);
                        encryptedStrings[17] = Decoder15.decodeSecond("", (byte) 105, 66);
                        encryptedStrings[18] = ChainDecoder.decodeFourth("", (byte) 105, 68);
                        encryptedStrings[19] = ExceptionStrings.decodeSecond("", (byte) 105, 66);
                        encryptedStrings[20] = BitDecoder.decodeThird("", (byte) 105, 67);
                        encryptedStrings[21] = Decoder14.decodeFifth("", (byte) 105, 69);
                        encryptedStrings[22] = StringDecoder10.decodeSecond("", (byte) 105, 66);
                        encryptedStrings[23] = ConfigStrings.decodeSixth("", (byte) 105, 70);
                        encryptedStrings[24] = Decoder3.decodeSixth("", (byte) 105, 70);
                        encryptedStrings[25] = CipherFailureFactory.decodeFifth("", (byte) 105, 69);
                        encryptedStrings[26] = CodeDecoder.decodeSixth("", (byte) 105, 70);
                        encryptedStrings[27] = Decoder3.decodeSixth("", (byte) 105, 70);
                        encryptedStrings[28] = Decoder11.decodeFifth("", (byte) 105, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = Decoder15.decodeThird("", (byte) 105, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ErrorStrings.decodeThird("", (byte) 105, 67);
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // rethrow never returns. The throw in front only tells the compiler that this path
            // ends, so no value or return is needed after the catch.
            throw rethrow(thrown);
        }
    }

    /**
     * Package-private constructor used by the factories. It fixes the database type to
     * DatabaseType.REMOTE and forwards every other argument unchanged to AbstractConnectionPool.
     */
    DatabaseConnectionConfig(BotPlugin<?> plugin, String hostname, String port, String database, String user, Properties properties, Consumer<HikariConfig> configConsumer, byte doNotUse) {
        super(DatabaseType.REMOTE, plugin, hostname, port, database, user, properties, configConsumer, doNotUse);
    }

    /**
     * Builds a config with no HikariConfig consumer and with defaultFlag (1) as the flag byte.
     * withProperties also passes no consumer, but it passes 0 as the flag.
     */
    public static DatabaseConnectionConfig of(BotPlugin<?> plugin, String hostname, String port, String database, String user, Properties properties) {
        return new DatabaseConnectionConfig(plugin, hostname, port, database, user, properties, null, (byte)defaultFlag);
    }

    @Override
    protected void configure(HikariConfig hikariConfig, String hostname, String port, String database, String user, String password) {
        // getDriverClassName and buildJdbcUrl can be overridden. A subclass that replaces them
        // changes what is written here without touching this method.
        hikariConfig.setDriverClassName(getDriverClassName());
        hikariConfig.setJdbcUrl(buildJdbcUrl(hostname, port, database));
        hikariConfig.setUsername(user);
        hikariConfig.setPassword(password);
    }

    @Override
    protected void applyTimeoutProperty(Properties properties, boolean connectionTimeoutDefined) {
        // The parent's handling runs first. The entries below use putIfAbsent, so a key already
        // present keeps its value, whether the caller set it or the parent call did.
        super.applyTimeoutProperty(properties, connectionTimeoutDefined);
        // When no connection timeout was defined, none of the twelve pairs are added and the
        // properties stay as the parent left them.
        if (connectionTimeoutDefined) {
            // Each line decrypts a name and a value through two separate call sites, here sites 0
            // and 1. Every site keeps its own linkage cell.
            properties.putIfAbsent(decryptSite0(optionName1Index, optionName1Key ^ optionName1KeyMask), decryptSite1(optionValue1Index, optionValue1Key ^ optionValue1KeyMask));
            // The indices for both the name and the value of this pair are ANDed with IndexMask
            // fields equal to -1, so the slot indices reach a unchanged.
            properties.putIfAbsent(decryptSite2(optionName2Index & optionName2IndexMask, optionName2Key), decryptSite3(optionValue2Index & optionValue2IndexMask, optionValue2Key));
            properties.putIfAbsent(decryptSite4(optionName3Index, optionName3Key), decryptSite5(optionValue3Index & optionValue3IndexMask, optionValue3Key));
            properties.putIfAbsent(decryptSite6(optionName4Index, optionName4Key), decryptSite7(optionValue4Index, optionValue4Key ^ optionValue4KeyMask));
            properties.putIfAbsent(decryptSite8(optionName5Index & optionName5IndexMask, optionName5Key), decryptSite9(optionValue5Index, optionValue5Key));
            properties.putIfAbsent(decryptSite10(optionName6Index & optionName6IndexMask, optionName6Key), decryptSite11(optionValue6Index, optionValue6Key ^ optionValue6KeyMask));
            properties.putIfAbsent(decryptSite12(optionName7Index, optionName7Key ^ optionName7KeyMask), decryptSite13(optionValue7Index & optionValue7IndexMask, optionValue7Key));
            properties.putIfAbsent(decryptSite14(optionName8Index, optionName8Key), decryptSite15(optionValue8Index, optionValue8Key ^ optionValue8KeyMask));
            properties.putIfAbsent(decryptSite16(optionName9Index, optionName9Key ^ optionName9KeyMask), decryptSite17(optionValue9Index, optionValue9Key));
            properties.putIfAbsent(decryptSite18(optionName10Index, optionName10Key ^ optionName10KeyMask), decryptSite19(optionValue10Index, optionValue10Key ^ optionValue10KeyMask));
            properties.putIfAbsent(decryptSite20(optionName11Index, optionName11Key), decryptSite21(optionValue11Index, optionValue11Key));
            // If two of the decrypted names were equal, putIfAbsent would keep the earlier one, so
            // the order of these lines decides precedence between them.
            properties.putIfAbsent(decryptSite22(optionName12Index, optionName12Key), decryptSite23(optionValue12Index & optionValue12IndexMask, optionValue12Key));
        }
    }

    /**
     * Same as withConsumer with a null consumer, so the flag byte is consumerFlag (0), not
     * defaultFlag.
     */
    public static DatabaseConnectionConfig withProperties(BotPlugin<?> plugin, String hostname, String port, String database, String user, Properties properties) {
        return withConsumer(plugin, hostname, port, database, user, properties, null);
    }

    @Override
    protected String getDriverClassName() {
        // Each slot is decrypted once and then served from decryptedStrings. Repeated calls during
        // pool setup therefore cost only the call-site invoke.
        return decryptSite24(driverClassIndex, driverClassKey ^ driverClassKeyMask);
    }

    /**
     * The only factory that lets the caller pass a Consumer<HikariConfig>. The consumer may be
     * null, as withProperties shows.
     */
    public static DatabaseConnectionConfig withConsumer(BotPlugin<?> plugin, String hostname, String port, String database, String user, Properties properties, Consumer<HikariConfig> configConsumer) {
        return new DatabaseConnectionConfig(plugin, hostname, port, database, user, properties, configConsumer, (byte)consumerFlag);
    }

    @Override
    protected String getDefaultDatabase() {
        // Reached through decryptSite25, whose linkage is stored in cell 26 of
        // BootstrapLinkage.cells.
        return decryptSite25(defaultDatabaseIndex, defaultDatabaseKey);
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks this method up by name.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // XOR with 0x76 changes only the lowest byte. XOR with the fixed constant is undone by a
        // second XOR with it, so a given seed always yields the same key. The seed is the key
        // argument computed by the calling site.
        long key = seed ^ 0x76L ^ 0xCBDB4EC8965B8254L;
        // Only a null slot triggers decryption. A filled slot is returned with no cipher work.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A failure to get the cipher or key factory becomes an unchecked RuntimeException
                // whose message comes from another class in the package. The key-spec and cipher
                // exceptions further down are declared by the method instead.
                throw new RuntimeException(Decoder4.decodeSixth("", (byte) 30, 70));
            }
            // Byte i of the array is (key << 8i) >>> 56, the i-th most significant byte. For key
            // 0x0102030405060708 the bytes are 01 through 08, in that order.
            DESKeySpec desKeySpec = new DESKeySpec(new byte[]{(byte) (key >>> 56), (byte) (key << 8 >>> 56), (byte) (key << 16 >>> 56), (byte) (key << 24 >>> 56), (byte) (key << 32 >>> 56), (byte) (key << 40 >>> 56), (byte) (key << 48 >>> 56), (byte) (key << 56 >>> 56)});
            // An eight-byte IV of zeros, matching the DES block size. The same IV is used for
            // every slot.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[]{0, 0, 0, 0, 0, 0, 0, 0});
            // Mode 2 is Cipher.DECRYPT_MODE. A new cipher and key are built for each slot
            // decrypted, not shared between slots.
            cipher.init(2, secretKeyFactory.generateSecret(desKeySpec), ivParameterSpec);
            // The stored text is Base64, so it is decoded to bytes before decryption and the
            // result is read back as UTF-8. A wrong key or damaged text shows up as
            // BadPaddingException or IllegalBlockSizeException, and malformed Base64 as
            // IllegalArgumentException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Takes a Lookup, a name and a MethodType and returns Object, the shape that bootstrapType
     * describes. BootstrapLinkage.site calls the bootstrap handle with three matching arguments,
     * and the third one arrives here as bootstrapType.
     */
    static Object bootstrap(MethodHandles.Lookup caller, String bootstrapName, MethodType bootstrapType) {
        try {
            // The static method found by name and descriptor is adapted with asType to the type
            // the caller requested and wrapped in a MutableCallSite. BootstrapLinkage.site then
            // checks that the target's type equals that request.
            return new MutableCallSite(caller.findStatic(DatabaseConnectionConfig.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder10.decodeSecond("", (byte) 16, 66), DatabaseConnectionConfig.class.getClassLoader())).asType(bootstrapType));
        }
        catch (Exception e) {
            // The message carries the requested name and type, and the lookup exception is kept as
            // the cause. Because this is a RuntimeException, BootstrapLinkage.site wraps it in a
            // BootstrapMethodError.
            throw new RuntimeException(Decoder3.decodeFifth("", (byte) 16, 69) + bootstrapName + Decoder3.decodeFifth("", (byte) 16, 69) + bootstrapType.toString(), e);
        }
    }

    @Override
    protected String buildJdbcUrl(String hostname, String port, String database) {
        // The pieces are joined in a fixed order: the text before the hostname, the hostname, the
        // text before the port, the port, the text before the database, the database. String
        // concatenation turns a null argument into the text null instead of throwing.
        return decryptSite26(urlPrefixIndex, urlPrefixKey) + hostname + decryptSite27(urlPortSeparatorIndex, urlPortSeparatorKey ^ urlPortSeparatorKeyMask) + port + decryptSite28(urlDatabaseSeparatorIndex & urlDatabaseSeparatorIndexMask, urlDatabaseSeparatorKey) + database;
    }

    /**
     * T is inferred as an unchecked type at the call and erased at run time, so the cast checks
     * nothing. Any Throwable, checked ones included, is thrown as is, and no throws clause is
     * needed at the caller.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds the outcome of linking one call site or handle: either a value, or the LinkageError
     * that linking raised. A failure is therefore remembered and rethrown instead of retried.
     */
    private static final class BootstrapLinkage {
        /**
         * Thirty cells: cell 0 for decryptSite0, cell 1 for the bootstrap handle, and cell N + 1
         * for decryptSiteN with N from 1 to 28. A new site needs both a free cell and a larger
         * array.
         */
        static final AtomicReferenceArray<BootstrapLinkage> cells = new AtomicReferenceArray<>(30);

        final Object value;
        final LinkageError error;

        BootstrapLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null means only the first linkage stored for an id survives. A thread
         * that loses the race gets the winner's entry back, so all callers end up using the same
         * call site.
         */
        static BootstrapLinkage keep(int id, Object value, LinkageError error) {
            cells.compareAndSet(id, null, new BootstrapLinkage(value, error));
            return cells.get(id);
        }

        /**
         * A stored error is thrown on every call, the same instance each time, so one failed link
         * makes every later use of that cell fail.
         */
        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Calls the bootstrap handle with (lookup, name, type). It accepts the result only if it
         * is a CallSite whose target type equals args[2]. That check is what lets the site methods
         * call invokeExact with the (int, long) to String signature.
         */
        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                // A result that is not a CallSite, or a type mismatch, throws inside the try, so
                // the catch below turns it into a BootstrapMethodError.
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Turns a reflective lookup failure into the matching LinkageError subtype, so
         * bootstrapHandle can cache it and rethrow it like any other linkage error.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            // An existing LinkageError cause is returned as is, keeping its own type and stack
            // trace.
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError) cause.getCause();
            // The default is IncompatibleClassChangeError, and the checks below replace it for
            // three specific cases. Example: a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError with the same message, with that exception as its cause.
            LinkageError result = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                result = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                result = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                result = new NoSuchFieldError(cause.getMessage());
            // The new error's cause is the inner cause if there is one, otherwise the reflective
            // exception itself.
            result.initCause(cause.getCause() == null ? cause : cause.getCause());
            return result;
        }

        /**
         * The same unchecked rethrow as the outer rethrow. The site methods use it to let
         * exceptions from the decrypting target escape without being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Resolves a static method of this class, whose type is given by bootstrapType, and caches it
     * in cell 1. Each decryptSite method calls this only while linking its own cell, so the lookup
     * is not repeated once cell 1 is set.
     */
    private static MethodHandle bootstrapHandle() {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // Reflective failures are converted by failure and stored, and LinkageErrors are
                // stored as they are. A failed lookup is then reported the same way on every later
                // call.
                linkage = BootstrapLinkage.keep(1, MethodHandles.lookup().findStatic(DatabaseConnectionConfig.class, "", DatabaseConnectionConfig.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = BootstrapLinkage.keep(1, null, BootstrapLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(1, null, e);
            }
        }
        // Throws the cached error if linking failed; otherwise returns the handle stored above.
        return (MethodHandle) linkage.get();
    }

    /**
     * Describes the type that takes (Lookup, String, MethodType) and returns Object, the same
     * parameter list as bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Describes the type that takes (int, long) and returns String, the signature of a and of
     * every decryptSite method. BootstrapLinkage.site compares call-site targets against this
     * type.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Links on its first call and caches the CallSite in cell 0, then invokes the target with the
     * slot index and key. a0 and a1 are passed straight through, so callers apply any masking or
     * XOR beforehand. Two threads racing here may both run the bootstrap, but keep retains only
     * one result.
     */
    private static String decryptSite0(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // Only LinkageError is caught, because BootstrapLinkage.site converts every other
                // failure into BootstrapMethodError, which is a LinkageError subtype.
                linkage = BootstrapLinkage.keep(0, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types (int, long) returning String to match the target
            // type exactly, and site has already checked the target against decryptType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            // Exceptions from the target, such as the checked cipher exceptions declared by a, are
            // rethrown unchanged by pass even though this method declares none.
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Same linking scheme as decryptSite0 but cached in cell 2. Supplies the value of the first
     * property pair in applyTimeoutProperty.
     */
    private static String decryptSite1(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(2, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 3. Supplies the name of the second pair, whose index arrives ANDed with a mask of -1.
     */
    private static String decryptSite2(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(3, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 4. Supplies the value of the second pair.
     */
    private static String decryptSite3(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(4, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 5. Supplies the name of the third pair, with an unmasked index and key.
     */
    private static String decryptSite4(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(5, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 6. Supplies the value of the third pair, whose index is ANDed with a rotated -1 mask
     * and so stays unchanged.
     */
    private static String decryptSite5(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(6, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 7. Supplies the name of the fourth pair.
     */
    private static String decryptSite6(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(7, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 8. Supplies the value of the fourth pair; its key argument is the XOR of a Key field
     * and a KeyMask field.
     */
    private static String decryptSite7(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(8, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 9. Supplies the name of the fifth pair.
     */
    private static String decryptSite8(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(9, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 10. Supplies the value of the fifth pair.
     */
    private static String decryptSite9(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(10, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 11. Supplies the name of the sixth pair.
     */
    private static String decryptSite10(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(11, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 12. Supplies the value of the sixth pair, with an XORed key.
     */
    private static String decryptSite11(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(12, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 13. Supplies the name of the seventh pair, with an XORed key.
     */
    private static String decryptSite12(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(13, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 14. Supplies the value of the seventh pair, with a masked index.
     */
    private static String decryptSite13(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(14, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 15. Supplies the name of the eighth pair.
     */
    private static String decryptSite14(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(15, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 16. Supplies the value of the eighth pair, with an XORed key.
     */
    private static String decryptSite15(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(16, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 17. Supplies the name of the ninth pair.
     */
    private static String decryptSite16(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(17, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 18. Supplies the value of the ninth pair.
     */
    private static String decryptSite17(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(18, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 19. Supplies the name of the tenth pair.
     */
    private static String decryptSite18(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(19, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 20. Supplies the value of the tenth pair.
     */
    private static String decryptSite19(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(20, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 21. Supplies the name of the eleventh pair.
     */
    private static String decryptSite20(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(21, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 22. Supplies the value of the eleventh pair.
     */
    private static String decryptSite21(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(22, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 23. Supplies the name of the twelfth and last pair.
     */
    private static String decryptSite22(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(23, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 24. Supplies the value of the twelfth pair, with a masked index.
     */
    private static String decryptSite23(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(24, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 25. Supplies the text that getDriverClassName returns, which configure passes to
     * setDriverClassName.
     */
    private static String decryptSite24(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(25, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(25, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 26. Supplies the text that getDefaultDatabase returns.
     */
    private static String decryptSite25(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(26, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(26, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 27. Supplies the text that buildJdbcUrl places before the hostname.
     */
    private static String decryptSite26(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(27, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 28. Supplies the text that buildJdbcUrl places between the hostname and the port.
     */
    private static String decryptSite27(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(28, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(28, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }

    /**
     * Cell 29, the last index of the 30-cell array. Supplies the text that buildJdbcUrl places
     * between the port and the database.
     */
    private static String decryptSite28(int a0, long a1) {
        BootstrapLinkage linkage = BootstrapLinkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = BootstrapLinkage.keep(29, BootstrapLinkage.site(DatabaseConnectionConfig.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseConnectionConfig.decryptType()), null);
            } catch (LinkageError e) {
                linkage = BootstrapLinkage.keep(29, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(a0, a1);
        } catch (Throwable t) {
            throw BootstrapLinkage.pass(t);
        }
    }
}

/*
 * Builds the server-side database pool settings. createSecondary and both create overloads go
 * through the private constructor, which passes a fixed ConfigTarget.SERVER, the plugin, the
 * connection info, an optional HikariConfig consumer and a primary or secondary
 * DataSourceFactoryKind to AbstractConnectionPool. The overrides fill a HikariConfig with the
 * driver class, JDBC URL and credentials, and add extra connection properties when asked. Each
 * literal these overrides use comes from a decodeSiteN method, which lazily links a
 * MutableCallSite through bootstrap and invokes it with an int key and a long seed read from
 * static fields. The static block must finish setting every key, seed and both string tables
 * before any override runs.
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

public class DatabaseConfig extends AbstractConnectionPool {

    /**
     * Seed for the driver class name. getDriverClassName passes it to decodeSite27 together with
     * siteKey27 masked by siteKey27Mask, and the static block assigns it.
     */
    private static long driverKeySeed;

    /**
     * Base64 ciphertexts written by initCrypto. Method a decodes the entry at its index argument,
     * so each slot must be filled before the first lookup of that index and must keep its position
     * relative to decryptedStrings.
     */
    private static String[] encryptedStrings;

    /**
     * Like the other siteKeyN and siteSeedN fields, this is read only where its matching
     * decodeSiteN is called, and it gets its value in the static block.
     */
    private static int siteKey23;

    private static int siteKey25;

    private static long siteSeed24;

    private static long siteSeed26;

    private static int siteKey1;

    private static long siteSeed11;

    /**
     * Fields ending in Mask are combined with their partner before the call, int masks with & and
     * long masks with ^, so the decoder never receives either stored value alone.
     */
    private static long siteSeed6Mask;

    private static long siteSeed25;

    private static long siteSeed12;

    private static long siteSeed21;

    private static long siteSeed14;

    private static long siteSeed3;

    private static long siteSeed15Mask;

    /**
     * Length given to decryptedStrings. It is set from the same expression as encryptedCount, so
     * every index that is valid in one table is valid in the other.
     */
    private static int decryptedCount;

    private static long siteSeed2;

    private static int siteKey11;

    private static int siteKey12;

    private static long siteSeed1;

    private static int siteKey7;

    private static int siteKey18;

    private static long siteSeed13;

    private static long siteSeed26Mask;

    private static int siteKey2;

    private static int siteKey16;

    private static long siteSeed8;

    private static int siteKey17;

    private static int siteKey5;

    private static long siteSeed2Mask;

    private static long siteSeed14Mask;

    private static long siteSeed15;

    private static int siteKey13;

    private static long siteSeed0;

    private static int siteKey5Mask;

    private static int siteKey3Mask;

    private static long siteSeed10;

    private static int siteKey27Mask;

    private static int siteKey6;

    private static int siteKey24;

    private static long siteSeed1Mask;

    private static int siteKey19;

    private static int siteKey15;

    private static int siteKey27 = 0 >>> 227 | 0 << -227;

    /**
     * Length given to encryptedStrings. initCrypto writes slots 0 through 27, so this must be at
     * least 28 or class initialization fails with an ArrayIndexOutOfBoundsException.
     */
    private static int encryptedCount;

    private static long siteSeed18;

    private static long siteSeed12Mask;

    private static int siteKey3;

    private static long siteSeed0Mask;

    private static long siteSeed23Mask;

    private static long siteSeed7;

    private static long siteSeed19;

    /**
     * Cache of plain text by index, where a null slot means not yet decrypted. Method a fills
     * slots without locking, so two threads that reach the same empty slot each decrypt it, and
     * the later write stays.
     */
    private static String[] decryptedStrings;

    private static int siteKey9Mask;

    private static long siteSeed21Mask;

    private static int siteKey0;

    private static int siteKey14;

    /**
     * Assigned at the start of initCrypto and read only there, to derive its key bits.
     */
    private static long cryptoKey;

    private static long siteSeed6;

    private static long siteSeed16;

    private static int siteKey9;

    private static long siteSeed10Mask;

    private static long siteSeed8Mask;

    private static long siteSeed22Mask;

    private static int siteKey22;

    private static int siteKey21;

    private static long siteSeed7Mask;

    private static int siteKey10;

    private static long siteSeed24Mask;

    private static int siteKey4;

    private static long siteSeed9;

    private static int siteKey8;

    private static long siteSeed20;

    private static long siteSeed5;

    private static int siteKey20;

    private static int siteKey13Mask;

    private static long siteSeed4;

    private static long siteSeed23;

    private static long siteSeed25Mask;

    private static long siteSeed17;

    private static int siteKey26;

    private static long siteSeed22;

    /**
     * Builds a DatabaseConfig with no HikariConfig consumer and the SECONDARY factory kind. The
     * base class receives null as the configurator.
     */
    public static DatabaseConfig createSecondary(PluginFacade<?> plugin, ConnectionInfo2 info) {
        return new DatabaseConfig(plugin, info, null, DataSourceFactoryKind.SECONDARY);
    }

    /**
     * Primary pool factory. config may be null, and it is handed unchanged to the base class
     * together with DataSourceFactoryKind.PRIMARY.
     */
    public static DatabaseConfig create(PluginFacade<?> plugin, ConnectionInfo2 info, Consumer<HikariConfig> config) {
        return new DatabaseConfig(plugin, info, config, DataSourceFactoryKind.PRIMARY);
    }

    /**
     * Same as the three-argument create, with a null consumer.
     */
    public static DatabaseConfig create(PluginFacade<?> plugin, ConnectionInfo2 info) {
        return create(plugin, info, null);
    }

    /**
     * Private, so instances come only from the factories, and the factories fix the factory kind.
     * The target is ConfigTarget.SERVER for every instance.
     */
    private DatabaseConfig(PluginFacade<?> plugin, ConnectionInfo2 info, Consumer<HikariConfig> configurator, DataSourceFactoryKind dataSourceFactoryKind) {
        super(ConfigTarget.SERVER, plugin, info, configurator, dataSourceFactoryKind);
    }

    /**
     * Adds extra driver properties on top of the base class's own when mysqlTimeSettings is true.
     * When it is false, only the base class's changes apply.
     */
    @Override
    protected void applyOptionalTimeout(Properties properties, boolean mysqlTimeSettings) {
        // The base call runs first, and putIfAbsent below adds a pair only when its key is still
        // missing, so earlier values win. For example, if the base class or a caller already set
        // the key decoded by decodeSite3, the value from decodeSite4 is ignored.
        super.applyOptionalTimeout(properties, mysqlTimeSettings);
        if (mysqlTimeSettings) {
            // Each line decodes a key with an odd-numbered site and its value with the next
            // even-numbered site, so decodeSite3 through decodeSite26 yield twelve pairs. Every
            // decode links its call site on its first use.
            properties.putIfAbsent(decodeSite3(siteKey3 & siteKey3Mask, siteSeed3), decodeSite4(siteKey4, siteSeed4));
            properties.putIfAbsent(decodeSite5(siteKey5 & siteKey5Mask, siteSeed5), decodeSite6(siteKey6, siteSeed6 ^ siteSeed6Mask));
            properties.putIfAbsent(decodeSite7(siteKey7, siteSeed7 ^ siteSeed7Mask), decodeSite8(siteKey8, siteSeed8 ^ siteSeed8Mask));
            properties.putIfAbsent(decodeSite9(siteKey9 & siteKey9Mask, siteSeed9), decodeSite10(siteKey10, siteSeed10 ^ siteSeed10Mask));
            properties.putIfAbsent(decodeSite11(siteKey11, siteSeed11), decodeSite12(siteKey12, siteSeed12 ^ siteSeed12Mask));
            properties.putIfAbsent(decodeSite13(siteKey13 & siteKey13Mask, siteSeed13), decodeSite14(siteKey14, siteSeed14 ^ siteSeed14Mask));
            properties.putIfAbsent(decodeSite15(siteKey15, siteSeed15 ^ siteSeed15Mask), decodeSite16(siteKey16, siteSeed16));
            properties.putIfAbsent(decodeSite17(siteKey17, siteSeed17), decodeSite18(siteKey18, siteSeed18));
            properties.putIfAbsent(decodeSite19(siteKey19, siteSeed19), decodeSite20(siteKey20, siteSeed20));
            properties.putIfAbsent(decodeSite21(siteKey21, siteSeed21 ^ siteSeed21Mask), decodeSite22(siteKey22, siteSeed22 ^ siteSeed22Mask));
            properties.putIfAbsent(decodeSite23(siteKey23, siteSeed23 ^ siteSeed23Mask), decodeSite24(siteKey24, siteSeed24 ^ siteSeed24Mask));
            properties.putIfAbsent(decodeSite25(siteKey25, siteSeed25 ^ siteSeed25Mask), decodeSite26(siteKey26, siteSeed26 ^ siteSeed26Mask));
        }
    }

    /**
     * Fills a HikariConfig from the connection info: the driver class, the URL built by
     * getJdbcUrl, and the username and password copied directly from info.
     */
    @Override
    protected void applyConfig(HikariConfig config, ConnectionInfo2 info) {
        // The driver name and the URL are decoded again on each call rather than kept in fields.
        config.setDriverClassName(getDriverClassName());
        config.setJdbcUrl(getJdbcUrl(info));
        config.setUsername(info.getUsername());
        config.setPassword(info.getPassword());
    }

    /**
     * Decodes the driver class name from siteKey27 masked with siteKey27Mask and from
     * driverKeySeed. Cell 28 of CallSiteLinkage holds the call site.
     */
    @Override
    protected String getDriverClassName() {
        return decodeSite27(siteKey27 & siteKey27Mask, driverKeySeed);
    }

    /**
     * Joins three decoded fragments with the host, port and database from info, in this order:
     * fragment, host, fragment, port, fragment, database. For example, with host db1, port 3306
     * and database auth, the result is decodeSite0's text, db1, decodeSite1's text, 3306,
     * decodeSite2's text and auth.
     */
    @Override
    protected String getJdbcUrl(ConnectionInfo2 info) {
        return decodeSite0(siteKey0, siteSeed0 ^ siteSeed0Mask) + info.getHost() + decodeSite1(siteKey1, siteSeed1 ^ siteSeed1Mask) + info.getPort() + decodeSite2(siteKey2, siteSeed2 ^ siteSeed2Mask) + info.getDatabase();
    }

    static {
        // Runs once at class initialization, after field initializers such as the one for
        // siteKey27. It sets keys, seeds and masks first, then sizes both tables, and calls
        // initCrypto last because initCrypto writes into encryptedStrings.
        siteKey27Mask = Integer.reverse(-1);
        driverKeySeed = Long.reverse(8065883064439678001L);
        siteKey0 = Integer.reverse(Integer.MIN_VALUE);
        siteSeed0 = Long.reverse(-1733949724718521295L);
        siteSeed0Mask = Long.reverse(-8646911284551352320L);
        // Shift distances are taken modulo 32 for int and modulo 64 for long, so x >>> 188 | x <<
        // -188 rotates x by the reduced amount, and & ~0 leaves the result unchanged.
        siteKey1 = (536870912 >>> 188 | 536870912 << -188) & ~0;
        siteSeed1 = Long.reverse(-1733949724718521295L);
        siteSeed1Mask = Long.reverse(-8646911284551352320L);
        siteKey2 = Integer.reverse(-1073741824);
        siteSeed2 = Long.reverse(-1733949724718521295L);
        siteSeed2Mask = Long.reverse(-8646911284551352320L);
        siteKey3 = Integer.reverse(536870912);
        // By two's complement, ~120 + 1 equals -120, so this line has the same rotation shape as
        // the others, applied here to -1.
        siteKey3Mask = -1 >>> 120 | -1 << ~120 + 1;
        siteSeed3 = Long.reverse(8065883064439678001L);
        siteKey4 = (2621440 >>> 51 | 2621440 << ~51 + 1) & ~0;
        siteSeed4 = Long.reverse(8065883064439678001L);
        siteKey5 = Integer.reverse(1610612736);
        siteKey5Mask = Integer.reverse(-1);
        siteSeed5 = Long.reverse(8065883064439678001L);
        siteKey6 = 234881024 >>> 249 | 234881024 << ~249 + 1;
        siteSeed6 = Long.reverse(-1733949724718521295L);
        siteSeed6Mask = Long.reverse(-8646911284551352320L);
        siteKey7 = (536870912 >>> 218 | 536870912 << ~218 + 1) & ~0;
        siteSeed7 = Long.reverse(-1733949724718521295L);
        siteSeed7Mask = Long.reverse(-8646911284551352320L);
        siteKey8 = (301989888 >>> 217 | 301989888 << ~217 + 1) & ~0;
        siteSeed8 = Long.reverse(-1733949724718521295L);
        siteSeed8Mask = Long.reverse(-8646911284551352320L);
        siteKey9 = (655360 >>> 240 | 655360 << ~240 + 1) & ~0;
        siteKey9Mask = Integer.reverse(-1);
        siteSeed9 = Long.reverse(8065883064439678001L);
        siteKey10 = (352 >>> 133 | 352 << ~133 + 1) & ~0;
        siteSeed10 = Long.reverse(-1733949724718521295L);
        siteSeed10Mask = Long.reverse(-8646911284551352320L);
        siteKey11 = 98304 >>> 173 | 98304 << ~173 + 1;
        siteSeed11 = Long.reverse(8065883064439678001L);
        siteKey12 = Integer.reverse(-1342177280);
        siteSeed12 = Long.reverse(-1733949724718521295L);
        siteSeed12Mask = Long.reverse(-8646911284551352320L);
        siteKey13 = Integer.reverse(1879048192);
        siteKey13Mask = Integer.reverse(-1);
        siteSeed13 = Long.reverse(8065883064439678001L);
        siteKey14 = (30 >>> 225 | 30 << -225) & ~0;
        siteSeed14 = Long.reverse(-1733949724718521295L);
        siteSeed14Mask = Long.reverse(-8646911284551352320L);
        siteKey15 = (4 >>> 30 | 4 << ~30 + 1) & ~0;
        siteSeed15 = Long.reverse(-1733949724718521295L);
        siteSeed15Mask = Long.reverse(-8646911284551352320L);
        siteKey16 = Integer.reverse(-2013265920);
        siteSeed16 = Long.reverse(8065883064439678001L);
        siteKey17 = Integer.reverse(1207959552);
        siteSeed17 = Long.reverse(8065883064439678001L);
        siteKey18 = (1610612738 >>> 29 | 1610612738 << ~29 + 1) & ~0;
        siteSeed18 = Long.reverse(8065883064439678001L);
        siteKey19 = Integer.reverse(671088640);
        siteSeed19 = Long.reverse(8065883064439678001L);
        siteKey20 = Integer.reverse(-1476395008);
        siteSeed20 = Long.reverse(8065883064439678001L);
        siteKey21 = Integer.reverse(1744830464);
        siteSeed21 = Long.reverse(-1733949724718521295L);
        siteSeed21Mask = Long.reverse(-8646911284551352320L);
        siteKey22 = Integer.reverse(-402653184);
        siteSeed22 = Long.reverse(-1733949724718521295L);
        siteSeed22Mask = Long.reverse(-8646911284551352320L);
        siteKey23 = (3072 >>> 231 | 3072 << ~231 + 1) & ~0;
        siteSeed23 = Long.reverse(-1733949724718521295L);
        siteSeed23Mask = Long.reverse(-8646911284551352320L);
        siteKey24 = Integer.reverse(-1744830464);
        siteSeed24 = Long.reverse(-1733949724718521295L);
        siteSeed24Mask = Long.reverse(-8646911284551352320L);
        siteKey25 = Integer.reverse(1476395008);
        siteSeed25 = Long.reverse(-1733949724718521295L);
        siteSeed25Mask = Long.reverse(-8646911284551352320L);
        siteKey26 = Integer.reverse(-671088640);
        siteSeed26 = Long.reverse(-1733949724718521295L);
        siteSeed26Mask = Long.reverse(-8646911284551352320L);
        // Both counts come from the same expression, which keeps the two tables the same length.
        decryptedCount = Integer.reverse(939524096);
        encryptedCount = Integer.reverse(939524096);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // This call needs both arrays to exist. An exception here fails class initialization, so
        // the first use reports ExceptionInInitializerError or the error itself, and every later
        // use of DatabaseConfig reports NoClassDefFoundError.
        initCrypto();
    }

    /**
     * Decodes the value of the first optional property pair, using cell 5. On the first call it
     * links a call site through the bootstrap handle and stores it, or stores the LinkageError so
     * that every later call rethrows that same error.
     */
    private static String decodeSite4(int key, long seed) {
        // Reading the cell first skips linking on every call after the first. If two threads link
        // at once, keep returns whichever result was stored first.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                // A LinkageError from bootstrapHandle, including one stored earlier in cell 1, is
                // caught here as well and stored in this cell. Errors that are not LinkageErrors
                // propagate without being stored, so the next call tries to link again.
                linked = CallSiteLinkage.keep(5, null, error);
            }

        }

        try {
            // invokeExact needs the call shape to match the target type (int, long) String
            // exactly. The String cast and the int and long arguments supply that shape, and site
            // has already checked the target type against decodeSiteType.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            // pass rethrows any throwable unchanged, checked or not, so callers see the decoder's
            // own exception rather than a wrapper.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the key of the third optional property pair, using cell 8, and otherwise works like
     * decodeSite4.
     */
    private static String decodeSite7(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    // Fills the encrypted string table; only the first pass of the loop runs.
    private static void initCrypto() {
        try {
            cryptoKey = -8348508357419337753L;
            // The key bits are cryptoKey XORed with a fixed mask. Method a derives its bits in the
            // same way from its key argument, after first XORing that argument with 0x11.
            long keyBits = cryptoKey ^ 0xf99c35273c191c08L;
            // Both algorithm names are built from byte arrays at runtime. getInstance throws
            // NoSuchAlgorithmException for a name it does not recognise, and the catch at the end
            // rethrows that exception unchanged.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the 64 key bits into eight bytes, most significant first. For keyBits
            // 0x0102030405060708, index 3 shifts left by 24 to 0x0405060708000000 and then right
            // by 56, giving 0x04, while index 0 takes the top byte, 0x01, directly.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (keyBits << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec takes the first eight bytes of keyBytes,
            // and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // passes bounds the switch. Each case writes a whole table, so a later pass would
            // overwrite the slots written by an earlier one.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each slot is filled by a static helper of another class, called with an
                        // empty string, a byte and an int. The slot numbers are the indices that a
                        // later reads.
                        DatabaseConfig.encryptedStrings[0] = StringDecoderC.decodeDelta("", (byte)40, 68);
                        DatabaseConfig.encryptedStrings[1] = ChannelStringsD.decodeAlpha("", (byte)40, 65);
                        DatabaseConfig.encryptedStrings[2] = EncodedStringDecoder.decodeEcho("", (byte)40, 69);
                        DatabaseConfig.encryptedStrings[3] = StringDecoder.decodeDelta("", (byte)40, 68);
                        DatabaseConfig.encryptedStrings[4] = EncodedStringDecoder2.decodeEcho("", (byte)40, 69);
                        DatabaseConfig.encryptedStrings[5] = EncodedStringDecoder2.decodeCharlie("", (byte)40, 67);
                        DatabaseConfig.encryptedStrings[6] = KeyedTextDecoder.decodeBravo("", (byte)40, 66);
                        DatabaseConfig.encryptedStrings[7] = CipherTextDecoder.decodeBravo("", (byte)40, 66);
                        DatabaseConfig.encryptedStrings[8] = StringDecoderB.decodeAlpha("", (byte)40, 65);
                        DatabaseConfig.encryptedStrings[9] = ChannelStringsD.decodeEcho("", (byte)40, 69);
                        DatabaseConfig.encryptedStrings[10] = ChallengeStore.decodeBravo("", (byte)40, 66);
                        DatabaseConfig.encryptedStrings[11] = StringDecoderC3.decodeEcho("", (byte)40, 69);
                        DatabaseConfig.encryptedStrings[12] = StringDecoderC3.decodeAlpha("", (byte)40, 65);
                        DatabaseConfig.encryptedStrings[13] = ChannelStringsG.decodeBravo("", (byte)40, 66);
                        DatabaseConfig.encryptedStrings[14] = ChannelStringsB.decodeAlpha("", (byte)40, 65);
                        DatabaseConfig.encryptedStrings[15] = EncodedStringDecoder2.decodeCharlie("", (byte)40, 67);
                        DatabaseConfig.encryptedStrings[16] = CipherUtil.decodeEcho("", (byte)40, 69);
                        DatabaseConfig.encryptedStrings[17] = AddressFilter.decodeDelta("", (byte)40, 68);
                        DatabaseConfig.encryptedStrings[18] = MessageSender.decodeDelta("", (byte)40, 68);
                        DatabaseConfig.encryptedStrings[19] = ChannelStringsH.decodeFoxtrot("", (byte)40, 70);
                        DatabaseConfig.encryptedStrings[20] = ChannelStringsH.decodeCharlie("", (byte)40, 67);
                        DatabaseConfig.encryptedStrings[21] = StringDecoderB.decodeEcho("", (byte)40, 69);
                        DatabaseConfig.encryptedStrings[22] = StringDecoder.decodeBravo("", (byte)40, 66);
                        DatabaseConfig.encryptedStrings[23] = StringDecoder22.decodeBravo("", (byte)40, 66);
                        DatabaseConfig.encryptedStrings[24] = MessageSender.decodeDelta("", (byte)40, 68);
                        DatabaseConfig.encryptedStrings[25] = MethodDescriptorDecoder.decodeCharlie("", (byte)40, 67);
                        DatabaseConfig.encryptedStrings[26] = StringDecoderC3.decodeEcho("", (byte)40, 69);
                        DatabaseConfig.encryptedStrings[27] = ReflectionUtil.decodeFoxtrot("", (byte)40, 70);
                        // break ends the case so that the pass does not fall through into the
                        // writes of the next case.
                        break;
                    case 1:
                        DatabaseConfig.encryptedStrings[0] = StringDecoderB.decodeEcho("", (byte)40, 69);
                        DatabaseConfig.encryptedStrings[1] = MessageSender.decodeFoxtrot("", (byte)40, 70);
                        DatabaseConfig.encryptedStrings[2] = ChallengeStore.decodeFoxtrot("", (byte)40, 70);
                        DatabaseConfig.encryptedStrings[3] = StringDecoderG.decodeCharlie("", (byte)40, 67);
                        DatabaseConfig.encryptedStrings[4] = StringDecoderB.decodeAlpha("", (byte)40, 65);
                        DatabaseConfig.encryptedStrings[5] = ReflectionUtil.decodeFoxtrot("", (byte)40, 70);
                        DatabaseConfig.encryptedStrings[6] = ChannelStringsF.decodeAlpha("", (byte)40, 65);
                        DatabaseConfig.encryptedStrings[7] = StringDecoderC.decodeBravo("", (byte)40, 66);
                        DatabaseConfig.encryptedStrings[8] = StringDecoderG.decodeEcho("", (byte)40, 69);
                        DatabaseConfig.encryptedStrings[9] = ChannelStringsG.decodeAlpha("", (byte)40, 65);
                        DatabaseConfig.encryptedStrings[10] = StringDecoderA.decodeDelta("", (byte)40, 68);
                        DatabaseConfig.encryptedStrings[11] = ChannelStringsB.decodeAlpha("", (byte)40, 65);
                        DatabaseConfig.encryptedStrings[12] = ChannelStringsH.decodeAlpha("", (byte)40, 65);
                        DatabaseConfig.encryptedStrings[13] = KeyedTextDecoder.decodeFoxtrot("", (byte)40, 70);
                        DatabaseConfig.encryptedStrings[14] = StringDecoderC.decodeDelta("", (byte)40, 68);
                        DatabaseConfig.encryptedStrings[15] = KeyedTextDecoder.decodeAlpha("", (byte)40, 65);
                        DatabaseConfig.encryptedStrings[16] = ChannelStringsC.decodeDelta("", (byte)40, 68);
                        DatabaseConfig.encryptedStrings[17] = StringDecoder.decodeEcho("", (byte)40, 69);
                        DatabaseConfig.encryptedStrings[18] = StringDecoderB.decodeBravo("", (byte)40, 66);
                        DatabaseConfig.encryptedStrings[19] = ErrorMessageDecoder.decodeAlpha("", (byte)40, 65);
                        DatabaseConfig.encryptedStrings[20] = ErrorMessageDecoder.decodeCharlie("", (byte)40, 67);
                        DatabaseConfig.encryptedStrings[21] = StringDecoderC3.decodeCharlie("", (byte)40, 67);
                        DatabaseConfig.encryptedStrings[22] = StringDecoderC.decodeEcho("", (byte)40, 69);
                        DatabaseConfig.encryptedStrings[23] = AddressFilter.decodeCharlie("", (byte)40, 67);
                        DatabaseConfig.encryptedStrings[24] = StringDecoder8.decodeBravo("", (byte)40, 66);
                        DatabaseConfig.encryptedStrings[25] = ChannelStringsC.decodeEcho("", (byte)40, 69);
                        DatabaseConfig.encryptedStrings[26] = ChannelStringsF.decodeAlpha("", (byte)40, 65);
                        DatabaseConfig.encryptedStrings[27] = ChannelStringsC.decodeBravo("", (byte)40, 66);
                        break;
                    case 2:
                        DatabaseConfig.encryptedStrings[0] = StringDecoderB.decodeCharlie("", (byte)40, 67);
                        break;
                    case 4:
                        DatabaseConfig.encryptedStrings[0] = ChannelStringsC.decodeBravo("", (byte)40, 66);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // rethrow passes the original throwable through unchanged, checked or not, so class
            // initialization fails with that exception as the reason rather than a wrapped one.
            throw DatabaseConfig.rethrow(thrown);
        }
    }

    // Looked up by name from the call-site bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key bits are key XORed with 0x11 and with the same fixed mask used in initCrypto.
        // They equal initCrypto's bits only when key equals cryptoKey XOR 0x11.
        long keyBits = key ^ 0x11L ^ 0xf99c35273c191c08L;
        // Only an empty slot is decrypted. Once a slot is filled, the key argument is no longer
        // used, so a later call with a different key still returns the cached text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A failure to get the cipher or the key factory becomes a RuntimeException with a
                // decoded message, and the original exception is not attached as its cause.
                throw new RuntimeException(StringDecoder22.decodeFoxtrot("", (byte)8, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (keyBits << byteIndex * 8 >>> 56);
            }
            // Uses the same key byte layout and decrypt mode as initCrypto. If doFinal throws
            // BadPaddingException or IllegalBlockSizeException, the exception reaches the caller
            // and the slot stays null.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text: it is decoded to bytes, decrypted, and read as
            // UTF-8. A null entry makes the Base64 decoder throw a NullPointerException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Decodes the key of the tenth optional property pair, using cell 22. Linking and error
     * handling follow decodeSite4.
     */
    private static String decodeSite21(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(22, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the key of the ninth optional property pair, using cell 20.
     */
    private static String decodeSite19(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(20, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the key of the second optional property pair, using cell 6.
     */
    private static String decodeSite5(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the key of the seventh optional property pair, using cell 16.
     */
    private static String decodeSite15(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(16, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the value of the second optional property pair, using cell 7.
     */
    private static String decodeSite6(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the value of the sixth optional property pair, using cell 15.
     */
    private static String decodeSite14(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(15, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the value of the twelfth and last optional property pair, using cell 27.
     */
    private static String decodeSite26(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(27, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the key of the eighth optional property pair, using cell 18.
     */
    private static String decodeSite17(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(18, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the value of the eighth optional property pair, using cell 19.
     */
    private static String decodeSite18(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(19, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the URL fragment that comes before the host, using cell 0. Cell 1 is skipped because
     * bootstrapHandle holds it.
     */
    private static String decodeSite0(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the URL fragment between the port and the database name, using cell 3.
     */
    private static String decodeSite2(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Throws thrown as it is. The cast to T is unchecked and erased, so checked exceptions pass
     * without being declared. The RuntimeException return type only lets callers write throw
     * rethrow(x), and the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Bootstrap for every decodeSite call site. It finds a static method of this class by a name
     * built from a byte array and a descriptor from MethodDescriptorDecoder, resolved with this
     * class's loader, then adapts it with asType to the requested type and wraps it in a
     * MutableCallSite.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType throws WrongMethodTypeException if the found method cannot be converted to
            // type. That exception, like a missing method, lands in the catch below, whose message
            // includes name and type.
            return new MutableCallSite(lookup.findStatic(DatabaseConfig.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptorDecoder.decodeEcho("", (byte)13, 69), DatabaseConfig.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder.decodeCharlie("", (byte)13, 67) + name + ChannelStringsG.decodeCharlie("", (byte)13, 67) + type.toString(), e);
        }
    }

    /**
     * Decodes the value of the tenth optional property pair, using cell 23.
     */
    private static String decodeSite22(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(23, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the driver class name for getDriverClassName, using cell 28, the last slot of the
     * table.
     */
    private static String decodeSite27(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(28, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the key of the sixth optional property pair, using cell 14.
     */
    private static String decodeSite13(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(14, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the value of the third optional property pair, using cell 9.
     */
    private static String decodeSite8(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(9, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the key of the first optional property pair, using cell 4. Its value comes from
     * decodeSite4.
     */
    private static String decodeSite3(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the value of the fourth optional property pair, using cell 11.
     */
    private static String decodeSite10(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(11, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the key of the fifth optional property pair, using cell 12.
     */
    private static String decodeSite11(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(12, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the value of the ninth optional property pair, using cell 21.
     */
    private static String decodeSite20(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(21, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the value of the fifth optional property pair, using cell 13.
     */
    private static String decodeSite12(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(13, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the key of the eleventh optional property pair, using cell 24.
     */
    private static String decodeSite23(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(24, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the value of the seventh optional property pair, using cell 17.
     */
    private static String decodeSite16(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(17, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the value of the eleventh optional property pair, using cell 25.
     */
    private static String decodeSite24(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(25, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the key of the fourth optional property pair, using cell 10.
     */
    private static String decodeSite9(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(10, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the key of the twelfth optional property pair, using cell 26.
     */
    private static String decodeSite25(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(26, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Decodes the URL fragment between the host and the port, using cell 2.
     */
    private static String decodeSite1(int key, long seed) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }

        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Resolves and caches in cell 1 a handle to a static method of this class with the type from
     * bootstrapType. Every decodeSite method passes this handle to CallSiteLinkage.site. failure
     * turns a reflective error into a LinkageError and stores it, so later calls rethrow the same
     * error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(DatabaseConfig.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }

        }

        // get throws the stored error if resolution failed. The decodeSite methods catch it as a
        // LinkageError and record it in their own cells.
        return (MethodHandle)linked.get();
    }

    /**
     * Builds the type (Lookup, String, MethodType) returning Object, which is the argument order
     * site relies on when it reads arguments[2] as the requested call-site type.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds the type (int, long) returning String shared by all decodeSite methods. site checks
     * each linked target against it, and the callers' invokeExact depends on that match.
     */
    private static MethodType decodeSiteType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds one linking outcome per cell: either a value or the LinkageError that stopped it, and
     * never replaced once set. decodeSite0 uses cell 0, decodeSiteN uses cell N + 1 for N from 1
     * to 27, and the bootstrap handle uses cell 1. For example, decodeSite9 uses cell 10.
     */
    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        /**
         * A length of 29 covers indices 0 to 28. A cell number outside that range throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(29);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet succeeds only on an empty cell, and the method returns whatever the cell
         * holds afterwards. If two threads link the same site, both receive the first stored
         * result and the other thread's result is dropped. A stored error is kept the same way.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the value or throws the recorded error, so a failed link fails the same way on
         * every use.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with the lookup, name and type, and accepts the result only if it
         * is a CallSite whose target type equals arguments[2]. Errors pass through; any other
         * throwable, including the ClassCastException and WrongMethodTypeException raised here,
         * becomes a BootstrapMethodError, which keep can store.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType given by the caller, which is decodeSiteType in
                // every decodeSite method. MethodType.equals compares the return type and the
                // parameter types.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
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
         * Checks that the handle has at least two parameters with Lookup first. It then passes the
         * bootstrap result through an identity handle for the class in arguments[2], so a result
         * of the wrong type fails there and is wrapped in BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a matching LinkageError. A cause that is already a
         * LinkageError is returned as it is. Otherwise IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
         * gives NoSuchFieldError, and anything else gives IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            LinkageError linkErr = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                linkErr = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                linkErr = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                linkErr = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the original exception's cause if it has one, or else the exception
            // itself. initCause succeeds because each of these errors was created without a cause.
            linkErr.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return linkErr;
        }

        /**
         * Works the same way as rethrow: it throws its argument unchanged without declaring
         * checked exceptions, and its return type exists only so callers can write throw pass(x).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

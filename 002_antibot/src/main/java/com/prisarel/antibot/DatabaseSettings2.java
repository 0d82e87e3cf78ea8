/*
 * Supplies connection-pool settings to the AbstractDatabase base: a driver class, a JDBC URL built
 * from BotConfig host, port and name, credentials, and extra connection properties when timeouts
 * are enabled. Each literal those settings use is produced at run time. A stringSiteN helper links
 * a MutableCallSite through bootstrap on first use, then invokes it with an (int, long) pair. The
 * linked method, a, decrypts one Base64 entry of encryptedStrings5 and caches the result in
 * decryptedStrings4. The static initializer must finish first, because it sizes both arrays and
 * fills encryptedStrings5 through initStrings. CallSiteCache keeps each linked site, or its link
 * failure, in one shared slot.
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

public class DatabaseSettings2 extends AbstractDatabase {

    /**
     * The keyPart fields are assigned in the static initializer below. They are read only as
     * arguments to the stringSite helpers, so changing one alters the cache index or seed of
     * exactly the lookups that pass it.
     */
    private static long keyPart01;

    private static int keyPart02;

    private static long keyPart03;

    private static long keyPart04;

    private static int keyPart05;

    private static int keyPart06;

    private static long keyPart07;

    private static int keyPart08;

    private static long keyPart09;

    private static long keyPart10;

    private static long keyPart11;

    private static long keyPart12;

    private static int keyPart13;

    private static int keyPart14;

    private static long keyPart15;

    private static int keyPart16;

    private static int keyPart17;

    /**
     * This is the int cell for the lookup in getDriverClassName. Field initializers run in textual
     * order before the static block, so this field and keySeed already hold their values when the
     * block runs.
     */
    private static int driverIndex = (0 >>> 147 | 0 << ~147 + 1) & ~0;

    private static long keyPart18;

    private static long keyPart19;

    private static int keyPart20;

    private static long keyPart21;

    private static long keyPart22;

    private static long keyPart23;

    private static long keyPart24;

    /**
     * This is the length of encryptedStrings5. initStrings writes entries 0 through 27, so this
     * count must be at least 28; otherwise the index error aborts class initialization.
     */
    private static int encryptedCount;

    /**
     * Per-index cache filled lazily by a. A null entry means that index has not been decrypted
     * yet, and the array length bounds every int cell passed to the sites.
     */
    private static String[] decryptedStrings4;

    private static int keyPart25;

    private static int keyPart26;

    private static long keyPart27;

    private static int keyPart28;

    private static int keyPart29;

    private static int keyPart30;

    private static int keyPart31;

    private static int keyPart32;

    private static long keyPart33;

    private static long keyPart34;

    private static int decryptedCount;

    private static int keyPart35;

    private static int keyPart36;

    private static int keyPart37;

    private static long keyPart38;

    private static long keyPart39;

    private static int keyPart40;

    private static long keyPart41;

    private static long keyPart42;

    private static long keyPart43;

    private static long keyPart44;

    private static long keyPart45;

    private static int keyPart46;

    private static long keyPart47;

    private static long keyPart48;

    private static int keyPart49;

    private static int keyPart50;

    private static int keyPart51;

    private static int keyPart52;

    private static long keyPart53;

    private static long keyPart54;

    private static int keyPart55;

    private static long keyPart56;

    private static int keyPart57;

    /**
     * Holds Base64 ciphertext per index, written by initStrings. a reads it with the same index it
     * caches under, so slot i of decryptedStrings4 is derived from slot i here.
     */
    private static String[] encryptedStrings5;

    private static long keyPart58;

    /**
     * initStrings sets this field and XORs it with a fixed mask to form its 64-bit key. a derives
     * its key from the seed argument instead.
     */
    private static long desKeySeed;

    private static int keyPart59;

    private static int keyPart60;

    private static long keyPart61;

    private static int keyPart62;

    private static long keyPart63;

    private static int keyPart64;

    private static long keyPart65;

    private static int keyPart66;

    private static long keyPart67;

    private static long keyPart68;

    private static long keyPart69;

    /**
     * getDriverClassName XORs this with keyPart15 to form the long argument of the driver lookup.
     */
    private static long keySeed = Long.reverse(5449095793709919167L);

    private static long keyPart70;

    private static long keyPart71;

    private static long keyPart72;

    private static long keyPart73;

    private static long keyPart74;

    private static int keyPart75;

    private static int keyPart76;

    // Key material passed to the string call sites below.
    static {
        // Integer.reverse and Long.reverse reverse bit order. x >>> n | x << ~n + 1 is a right
        // rotation by n mod 32, because ~n + 1 equals -n and int shift distances keep only their
        // low five bits. For example, 6 >>> 1 | 6 << 31 gives 3 | 0 = 3. A trailing & ~0 leaves an
        // int unchanged.
        keyPart15 = Long.reverse(-2594073385365405696L);
        keyPart57 = (1073741824 >>> 126 | 1073741824 << ~126 + 1) & ~0;
        keyPart56 = Long.reverse(-7521271133117109313L);
        keyPart55 = 131072 >>> 240 | 131072 << ~240 + 1;
        keyPart71 = Long.reverse(5449095793709919167L);
        keyPart67 = Long.reverse(-2594073385365405696L);
        keyPart76 = Integer.reverse(-1073741824);
        keyPart41 = Long.reverse(5449095793709919167L);
        keyPart44 = Long.reverse(-2594073385365405696L);
        keyPart16 = Integer.reverse(536870912);
        keyPart23 = Long.reverse(5449095793709919167L);
        keyPart07 = Long.reverse(-2594073385365405696L);
        keyPart36 = 20971520 >>> 54 | 20971520 << ~54 + 1;
        keyPart65 = Long.reverse(5449095793709919167L);
        keyPart22 = Long.reverse(-2594073385365405696L);
        keyPart66 = (1572864 >>> 178 | 1572864 << ~178 + 1) & ~0;
        keyPart10 = Long.reverse(5449095793709919167L);
        keyPart74 = Long.reverse(-2594073385365405696L);
        keyPart75 = (458752 >>> 112 | 458752 << ~112 + 1) & ~0;
        keyPart47 = Long.reverse(5449095793709919167L);
        keyPart38 = Long.reverse(-2594073385365405696L);
        keyPart37 = (134217728 >>> 56 | 134217728 << -56) & ~0;
        keyPart46 = Integer.reverse(-1);
        keyPart54 = Long.reverse(-7521271133117109313L);
        keyPart29 = 2359296 >>> 210 | 2359296 << ~210 + 1;
        keyPart39 = Long.reverse(-7521271133117109313L);
        keyPart35 = 20 >>> 1 | 20 << -1;
        keyPart42 = Long.reverse(5449095793709919167L);
        keyPart12 = Long.reverse(-2594073385365405696L);
        keyPart17 = Integer.reverse(-805306368);
        keyPart13 = -1 >>> 196 | -1 << ~196 + 1;
        keyPart11 = Long.reverse(-7521271133117109313L);
        keyPart60 = (25165824 >>> 213 | 25165824 << ~213 + 1) & ~0;
        keyPart26 = (-1 >>> 30 | -1 << -30) & ~0;
        keyPart70 = Long.reverse(-7521271133117109313L);
        keyPart64 = 3328 >>> 232 | 3328 << ~232 + 1;
        keyPart21 = Long.reverse(5449095793709919167L);
        keyPart34 = Long.reverse(-2594073385365405696L);
        keyPart02 = 29360128 >>> 149 | 29360128 << -149;
        keyPart61 = Long.reverse(5449095793709919167L);
        keyPart33 = Long.reverse(-2594073385365405696L);
        keyPart49 = (245760 >>> 238 | 245760 << -238) & ~0;
        keyPart45 = Long.reverse(5449095793709919167L);
        keyPart48 = Long.reverse(-2594073385365405696L);
        keyPart62 = (131072 >>> 109 | 131072 << -109) & ~0;
        keyPart30 = Integer.reverse(-1);
        keyPart73 = Long.reverse(-7521271133117109313L);
        keyPart40 = 285212672 >>> 152 | 285212672 << ~152 + 1;
        keyPart01 = Long.reverse(5449095793709919167L);
        keyPart72 = Long.reverse(-2594073385365405696L);
        keyPart14 = (36 >>> 33 | 36 << -33) & ~0;
        keyPart27 = Long.reverse(5449095793709919167L);
        keyPart19 = Long.reverse(-2594073385365405696L);
        keyPart05 = Integer.reverse(-939524096);
        keyPart24 = Long.reverse(-7521271133117109313L);
        keyPart08 = 320 >>> 196 | 320 << ~196 + 1;
        keyPart53 = Long.reverse(5449095793709919167L);
        keyPart18 = Long.reverse(-2594073385365405696L);
        keyPart51 = Integer.reverse(-1476395008);
        keyPart04 = Long.reverse(-7521271133117109313L);
        keyPart31 = Integer.reverse(1744830464);
        keyPart59 = Integer.reverse(-1);
        keyPart03 = Long.reverse(-7521271133117109313L);
        keyPart25 = Integer.reverse(-402653184);
        keyPart32 = Integer.reverse(-1);
        keyPart09 = Long.reverse(-7521271133117109313L);
        keyPart50 = 24576 >>> 170 | 24576 << ~170 + 1;
        keyPart68 = Long.reverse(5449095793709919167L);
        keyPart58 = Long.reverse(-2594073385365405696L);
        keyPart28 = (25600 >>> 10 | 25600 << ~10 + 1) & ~0;
        keyPart69 = Long.reverse(-7521271133117109313L);
        keyPart20 = 6815744 >>> 82 | 6815744 << -82;
        keyPart06 = -1 >>> 180 | -1 << -180;
        keyPart43 = Long.reverse(-7521271133117109313L);
        keyPart52 = Integer.reverse(-671088640);
        keyPart63 = Long.reverse(-7521271133117109313L);
        // The two counts are set after the key fields and before the arrays, because the arrays
        // are sized from them. initStrings must come after both arrays exist, since it writes into
        // encryptedStrings5.
        decryptedCount = Integer.reverse(939524096);
        encryptedCount = -1073741823 >>> 188 | -1073741823 << ~188 + 1;
        decryptedStrings4 = new String[decryptedCount];
        encryptedStrings5 = new String[encryptedCount];
        // Any failure inside initStrings is rethrown unchanged and aborts class initialization.
        // The JVM reports a non-Error as ExceptionInInitializerError, and later uses of the class
        // then fail with NoClassDefFoundError.
        initStrings();
    }

    /**
     * Builds an instance with no pool customizer and the DEFAULT factory. The constructor is
     * private, so these static methods are the only way to get an instance.
     */
    public static DatabaseSettings2 createDefault(AntiBotPlugin<?> plugin, BotConfig botConfig) {
        return new DatabaseSettings2(
                plugin,
                botConfig,
                null,
                ConfigFactories.DEFAULT);
    }

    /**
     * Delegates with a null consumer, so unlike createDefault this still selects the CUSTOM
     * factory.
     */
    public static DatabaseSettings2 create(AntiBotPlugin<?> plugin, BotConfig botConfig) {
        return create(plugin, botConfig, null);
    }

    /**
     * The consumer may be null, as the two-argument overload shows. It is handed to the base class
     * together with the CUSTOM factory.
     */
    public static DatabaseSettings2 create(
            AntiBotPlugin<?> plugin,
            BotConfig botConfig,
            Consumer<HikariConfig> consumer) {
        return new DatabaseSettings2(
                plugin,
                botConfig,
                consumer,
                ConfigFactories.CUSTOM);
    }

    /**
     * Sets the four connection settings on the Hikari config. The driver name and URL come from
     * the overridable getDriverClassName and resolveSetting, so the first call here also links and
     * decrypts their string sites. Username and password are copied as BotConfig returns them.
     */
    @Override
    protected void configurePool(HikariConfig config, BotConfig botConfig) {
        config.setDriverClassName(getDriverClassName());
        config.setJdbcUrl(resolveSetting(botConfig));
        config.setUsername(botConfig.getUsername());
        config.setPassword(botConfig.getPassword());
    }

    /**
     * Runs once, from the static initializer. It derives an 8-byte key from desKeySeed,
     * initializes a cipher in decrypt mode with a zero IV, then fills encryptedStrings5 from calls
     * on other classes. The loop bound count is 1, so the switch runs with index 0 only.
     */
    private static void initStrings() {
        try {
            desKeySeed = -155966965582071342L;
            // The XOR with the fixed mask yields the 64-bit value whose bytes become the key.
            long key = desKeySeed ^ 0x33899095a4c48ab3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // Splits the long big-endian. Byte 0 is the top eight bits, and byte j is taken by
            // shifting left 8*j and then right 56. For key 0x0102030405060708, j = 1 shifts to
            // 0x0203040506070800 and keeps 0x02, so the array ends as 01 02 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << (j * 8) >>> 56);
            }
            // DESKeySpec uses the first eight bytes of the array and throws InvalidKeyException if
            // fewer are given. The IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // With count fixed at 1, the loop body runs exactly once with index 0.
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        // Slots 0 to 27 are filled in order, each with whatever the named method
                        // on another class returns for its arguments. a later reads these slots
                        // back by index.
                        encryptedStrings5[0] = ChatStrings.D("", (byte) 90, 68);
                        encryptedStrings5[1] = StringDecoderB.F("", (byte) 90, 70);
                        encryptedStrings5[2] = StringDecoderA2.D("", (byte) 90, 68);
                        encryptedStrings5[3] = StringDecoder04.E("", (byte) 90, 69);
                        encryptedStrings5[4] = AlgorithmStrings.C("", (byte) 90, 67);
                        encryptedStrings5[5] = DescriptorDecoder.D("", (byte) 90, 68);
                        encryptedStrings5[6] = ExceptionMessageDecoder.C("", (byte) 90, 67);
                        encryptedStrings5[7] = ExceptionMessageDecoder.B("", (byte) 90, 66);
                        encryptedStrings5[8] = HexStringDecoder.B("", (byte) 90, 66);
                        encryptedStrings5[9] = CipherStringDecoder.F("", (byte) 90, 70);
                        encryptedStrings5[10] = StringDecoderA2.D("", (byte) 90, 68);
                        encryptedStrings5[11] = BlockDecryptor.E("", (byte) 90, 69);
                        encryptedStrings5[12] = ErrorStringDecoder.C("", (byte) 90, 67);
                        encryptedStrings5[13] = StringDecoderG.E("", (byte) 90, 69);
                        encryptedStrings5[14] = StringDecoderA.D("", (byte) 90, 68);
                        encryptedStrings5[15] = StringDecoderE3.B("", (byte) 90, 66);
                        encryptedStrings5[16] = CipherStringDecoder.D("", (byte) 90, 68);
                        encryptedStrings5[17] = StringDecoderA.C("", (byte) 90, 67);
                        encryptedStrings5[18] = StringDecoderK.C("", (byte) 90, 67);
                        encryptedStrings5[19] = AlgorithmStrings.D("", (byte) 90, 68);
                        encryptedStrings5[20] = StringDecoderF.B("", (byte) 90, 66);
                        encryptedStrings5[21] = StringDecoderF.F("", (byte) 90, 70);
                        encryptedStrings5[22] = AlgorithmStrings.D("", (byte) 90, 68);
                        encryptedStrings5[23] = ConfigStrings.E("", (byte) 90, 69);
                        encryptedStrings5[24] = DescriptorDecoder.B("", (byte) 90, 66);
                        encryptedStrings5[25] = HexStringDecoder.C("", (byte) 90, 67);
                        encryptedStrings5[26] = ChatStrings.B("", (byte) 90, 66);
                        encryptedStrings5[27] = BlockDecoder.B("", (byte) 90, 66);
                        break;
                    case 1:
                        encryptedStrings5[0] = StringDecoderH2.E("", (byte) 90, 69);
                        encryptedStrings5[1] = ErrorStrings.E("", (byte) 90, 69);
                        encryptedStrings5[2] = StringDecoderD3.F("", (byte) 90, 70);
                        encryptedStrings5[3] = StringDecoderA2.C("", (byte) 90, 67);
                        encryptedStrings5[4] = StringDecoderTwo.C("", (byte) 90, 67);
                        encryptedStrings5[5] = StringDecoderA.F("", (byte) 90, 70);
                        encryptedStrings5[6] = BlockDecryptor.F("", (byte) 90, 70);
                        encryptedStrings5[7] = CipherStringDecoder.A("", (byte) 90, 65);
                        encryptedStrings5[8] = StringDecoderE.C("", (byte) 90, 67);
                        encryptedStrings5[9] = ConfigStrings.F("", (byte) 90, 70);
                        encryptedStrings5[10] = ExceptionMessageDecoder.C("", (byte) 90, 67);
                        encryptedStrings5[11] = StringDecoderB.E("", (byte) 90, 69);
                        encryptedStrings5[12] = ErrorStringDecoder.A("", (byte) 90, 65);
                        encryptedStrings5[13] = HexStringDecoder.F("", (byte) 90, 70);
                        encryptedStrings5[14] = ChatStrings.F("", (byte) 90, 70);
                        encryptedStrings5[15] = StringDecoderF.D("", (byte) 90, 68);
                        encryptedStrings5[16] = StringDecoderG.C("", (byte) 90, 67);
                        encryptedStrings5[17] = BlockDecoder.E("", (byte) 90, 69);
                        encryptedStrings5[18] = StringDecoder04.F("", (byte) 90, 70);
                        encryptedStrings5[19] = StringDecoderE.A("", (byte) 90, 65);
                        encryptedStrings5[20] = StringDecoderF.E("", (byte) 90, 69);
                        encryptedStrings5[21] = StringDecoderA2.E("", (byte) 90, 69);
                        encryptedStrings5[22] = StringDecoderH2.B("", (byte) 90, 66);
                        encryptedStrings5[23] = AlgorithmStrings.F("", (byte) 90, 70);
                        encryptedStrings5[24] = StringDecoderE.C("", (byte) 90, 67);
                        encryptedStrings5[25] = StringDecoderD3.F("", (byte) 90, 70);
                        encryptedStrings5[26] = StringDecoderA2.F("", (byte) 90, 70);
                        encryptedStrings5[27] = BlockDecryptor.C("", (byte) 90, 67);
                        break;
                    case 2:
                        encryptedStrings5[0] = StringDecoderA2.E("", (byte) 90, 69);
                        break;
                    case 4:
                        encryptedStrings5[0] = StringDecoderC2.A("", (byte) 90, 65);
                        break;
                }
            }
        } catch (Throwable T) {
            // rethrow lets any Throwable, checked or not, leave this method without being declared
            // or wrapped.
            throw rethrow(T);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's seed with two fixed constants by XOR, so each site's long
        // argument selects its key. The index selects both the ciphertext and the cache slot.
        long key = seed ^ 0x3bL ^ 0x33899095a4c48ab3L;
        // Decryption happens only on a cache miss. Later calls with the same index return the
        // stored String without touching the cipher, even if they pass a different seed.
        if (decryptedStrings4[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher and key factory are created on each miss, so no Cipher instance is
                // shared between calls or threads.
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A lookup failure becomes an unchecked exception whose message comes from
                // StringDecoderA.E. The original exception is not attached as its cause.
                throw new RuntimeException(StringDecoderA.E("", (byte) 78, 69));
            }
            // Uses the same big-endian split as initStrings, so equal key values always give equal
            // key bytes.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (key << (j * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted in one doFinal call and read as UTF-8.
            // If any step throws, including the decoder on a null entry, the cache slot stays null
            // and a later call with that index tries again.
            decryptedStrings4[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings5[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings4[index];
    }

    /**
     * Always tags these settings with ConfigSource.DATABASE. The other arguments go to
     * AbstractDatabase unchanged.
     */
    private DatabaseSettings2(
            AntiBotPlugin<?> plugin,
            BotConfig botConfig,
            Consumer<HikariConfig> consumer,
            ConfigFactories factory) {
        super(ConfigSource.DATABASE, plugin, botConfig, consumer, factory);
    }

    /**
     * The base class runs first. Afterwards, only when enabled is true, twelve key/value pairs are
     * added. putIfAbsent keeps any value already present, whether set by the base call or earlier
     * by the caller, so these pairs act as defaults only.
     */
    @Override
    protected void applyTimeoutIfSet(Properties properties, boolean enabled) {
        super.applyTimeoutIfSet(properties, enabled);
        if (enabled) {
            // In each pair the key comes from an even-numbered site and the value from the next
            // odd one. The int argument picks the cache index, and the long, often an XOR of two
            // fields, becomes the seed the decryptor mixes into its key.
            properties.putIfAbsent(stringSite0(keyPart16, keyPart23 ^ keyPart07), stringSite1(keyPart36, keyPart65 ^ keyPart22));
            properties.putIfAbsent(stringSite2(keyPart66, keyPart10 ^ keyPart74), stringSite3(keyPart75, keyPart47 ^ keyPart38));
            // Where the int argument is an AND of two fields, both feed the index. keyPart46 is
            // Integer.reverse(-1), which is -1, so this AND leaves keyPart37 as it is.
            properties.putIfAbsent(stringSite4(keyPart37 & keyPart46, keyPart54), stringSite5(keyPart29, keyPart39));
            properties.putIfAbsent(stringSite6(keyPart35, keyPart42 ^ keyPart12), stringSite7(keyPart17 & keyPart13, keyPart11));
            properties.putIfAbsent(stringSite8(keyPart60 & keyPart26, keyPart70), stringSite9(keyPart64, keyPart21 ^ keyPart34));
            properties.putIfAbsent(stringSite10(keyPart02, keyPart61 ^ keyPart33), stringSite11(keyPart49, keyPart45 ^ keyPart48));
            properties.putIfAbsent(stringSite12(keyPart62 & keyPart30, keyPart73), stringSite13(keyPart40, keyPart01 ^ keyPart72));
            // Where one long field is passed alone, it is the seed with no XOR. Changing either
            // form changes the key for that index, but not a value that is already cached.
            properties.putIfAbsent(stringSite14(keyPart14, keyPart27 ^ keyPart19), stringSite15(keyPart05, keyPart24));
            properties.putIfAbsent(stringSite16(keyPart08, keyPart53 ^ keyPart18), stringSite17(keyPart51, keyPart04));
            properties.putIfAbsent(stringSite18(keyPart31 & keyPart59, keyPart03), stringSite19(keyPart25 & keyPart32, keyPart09));
            properties.putIfAbsent(stringSite20(keyPart50, keyPart68 ^ keyPart58), stringSite21(keyPart28, keyPart69));
            properties.putIfAbsent(stringSite22(keyPart20 & keyPart06, keyPart43), stringSite23(keyPart52, keyPart63));
        }
    }

    /**
     * Resolved through the helper on cell 25 on every call. After the first call, both the link
     * and the decrypted text are cached, so later calls cost one call-site invoke and an array
     * read.
     */
    @Override
    protected String getDriverClassName() {
        return stringSite24(driverIndex, keySeed ^ keyPart15);
    }

    // Links a string call site to the static decryptor above.
    private static Object bootstrap(
            MethodHandles.Lookup lookup,
            String name,
            MethodType type) {
        // Returns a MutableCallSite whose target is asType-adapted to the requested type, so
        // callers can use invokeExact with (int, long) returning String. The target is found by a
        // name built from one byte and a descriptor taken from ErrorStringDecoder.D.
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            DatabaseSettings2.class,
                            new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(ErrorStringDecoder.D("", (byte) 101, 68), DatabaseSettings2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            // A lookup or adaptation failure is reported with the requested name and type in the
            // message. CallSiteCache.site then wraps this RuntimeException in a
            // BootstrapMethodError.
            throw new RuntimeException(HexStringDecoder.E("", (byte) 101, 69) + name + StringDecoderC2.A("", (byte) 101, 65) + type.toString(), ex);
        }
    }

    /**
     * Concatenates three decrypted pieces with host, port and name in that order. For host db,
     * port 3306 and name bots, the result is piece one + db + piece two + 3306 + piece three +
     * bots. A null from a getter appears as the text null.
     */
    @Override
    protected String resolveSetting(BotConfig botConfig) {
        return stringSite25(keyPart57, keyPart56) + botConfig.getHost() + stringSite26(keyPart55, keyPart71 ^ keyPart67) + botConfig.getPort() + stringSite27(keyPart76, keyPart41 ^ keyPart44) + botConfig.getName();
    }

    /**
     * The cast to T is erased, so the throwable leaves as itself. The RuntimeException return type
     * only lets callers write throw rethrow(x), so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable T) throws T {
        throw (T) T;
    }

    /**
     * Fetches the linked site from cell 0, linking it on first use through bootstrapHandle and
     * CallSiteCache.site with the (int, long) to String type. A LinkageError during linking is
     * cached in the cell, so every later call rethrows that same error from get instead of
     * retrying. Any exception from the target is rethrown unchanged by pass.
     */
    private static String stringSite0(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                // keep stores only if the cell is still empty. When two threads link at the same
                // time, both end up using whichever site was stored first.
                linked = CallSiteCache.keep(0, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // getTarget is read on each call, so a changed MutableCallSite target takes effect at
            // once. invokeExact needs the target type to match stringSiteType exactly, which
            // bootstrap guarantees through asType.
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    /**
     * Caches the handle to the bootstrap method in cell 1, shared by all 28 string sites. failure
     * turns reflective exceptions into the matching LinkageError, so a missing or inaccessible
     * method shows up as NoSuchMethodError or IllegalAccessError and stays cached.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                // The lookup uses bootstrapType, the (Lookup, String, MethodType) to Object shape
                // of bootstrap, so the two signatures must change together.
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(DatabaseSettings2.class, "", DatabaseSettings2.bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(ex));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
            }
        }
        // get throws any cached error here. The failure then reaches the caller's linking step,
        // where each stringSite helper caches it as its own failure.
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the standard bootstrap parameter list. If bootstrap's signature changes without
     * this, the lookup fails with NoSuchMethodError.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Must equal the (int, long) to String shape of a. site compares the linked target's type
     * against this value, and every helper's invokeExact requires an exact match.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as stringSite0, using cell 2. Each helper owns one cell and cell 1 is reserved
     * for the bootstrap handle, so helper N uses cell N + 1 from here on.
     */
    private static String stringSite1(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    /**
     * Cell 3. Together with stringSite3 it supplies the second key/value pair of
     * applyTimeoutIfSet.
     */
    private static String stringSite2(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite3(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite4(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite5(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite6(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite7(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite8(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(9, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite9(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(10, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite10(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(11, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite11(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(12, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    /**
     * Cell 13. A link failure here is cached, so every later applyTimeoutIfSet call with timeouts
     * enabled throws the same error.
     */
    private static String stringSite12(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(13, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite13(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(14, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite14(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(15, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite15(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(16, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite16(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(17, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(17, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite17(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(18, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(18, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite18(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(19, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(19, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite19(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(20, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(20, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite20(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(21, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(21, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite21(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(22, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(22, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    private static String stringSite22(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(23, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(23, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    /**
     * Cell 24 supplies the last value added in applyTimeoutIfSet.
     */
    private static String stringSite23(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(24, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(24, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    /**
     * Cell 25 serves only the driver-class lookup. A link failure here makes getDriverClassName,
     * and so configurePool, throw the cached LinkageError every time.
     */
    private static String stringSite24(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(25, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(25, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    /**
     * Cell 26 supplies the first piece of the URL in resolveSetting. Java evaluates the
     * concatenation left to right, so a failure here stops before any BotConfig getter is read.
     */
    private static String stringSite25(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(26, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(26, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    /**
     * Cell 27 supplies the piece placed between host and port in resolveSetting.
     */
    private static String stringSite26(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(27, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(27, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    /**
     * Cell 28 is the last index of the 29-cell array. Adding another helper would need a larger
     * cells array.
     */
    private static String stringSite27(int cell, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(28, CallSiteCache.site(DatabaseSettings2.bootstrapHandle(), MethodHandles.lookup(), "", DatabaseSettings2.stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(28, null, error);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) linked.get()).getTarget().invokeExact(cell, key);
        } catch (Throwable T) {
            throw CallSiteCache.pass(T);
        }
    }

    /**
     * Holds, per cell, either a linked object or the LinkageError met while linking. An entry
     * never changes once set, because keep only writes into an empty cell.
     */
    private static final class CallSiteCache {

        /**
         * There are 29 cells: 0 and 2 through 28 for the string sites, and 1 for the bootstrap
         * handle. An index of 29 or more throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(29);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Returns the cell's current holder rather than the new one. The loser of a race therefore
         * discards its own value and uses the winner's.
         */
        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * A non-null error is rethrown on every call. Otherwise the stored value is returned, and
         * it may be null only when the error is set.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type). It checks that the result is a CallSite
         * whose target type equals arguments[2], the requested MethodType. Errors pass through
         * untouched; any other throwable is wrapped in BootstrapMethodError, which callers catch
         * as a LinkageError.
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
            } catch (Throwable T) {
                throw new BootstrapMethodError(T);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters. It invokes the bootstrap, then passes the result through an identity handle
         * for the class in arguments[2], which casts it to that class or fails with
         * ClassCastException. Non-Error failures become BootstrapMethodError.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(
                        bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable T) {
                throw new BootstrapMethodError(T);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError the JVM would raise. An existing
         * LinkageError cause is returned as it is. Otherwise IncompatibleClassChangeError is the
         * default, replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError according
         * to the exception's type.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The cause is the exception's own cause when present, else the exception itself, so
            // the stack trace reaches the first failure.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Uses the same erased-cast rethrow as the outer rethrow. It lets the stringSite helpers
         * forward any Throwable from invokeExact, which is declared to throw Throwable, without
         * wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }
}

/*
 * Builds the connection-pool configuration for the plugin's database on top of AbstractDatabase,
 * where the factory methods choose the pool type and an optional HikariConfig hook, and configure
 * sets the driver class, JDBC URL, username and password. The driver name and three fixed URL
 * pieces come from a four-entry static table of Base64 DES ciphertexts, which are decrypted on
 * first request and then cached. The URL alternates those pieces with the start, middle and end
 * parts from the settings. Class initialization fills the table in the static block before any
 * getter can run.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JdbcConfigurator extends AbstractDatabase {
    /**
     * Holds the Base64 ciphertexts, sized by encryptedCount2; decryptString reads it by index.
     */
    private static String[] encryptedStrings8;

    /**
     * The indices are computed at load. driverIndex is 0. urlIndex rotates 2^17 right by 113 mod
     * 32 = 17, giving 1. usernameIndex reverses 2^30 to 2 and is later masked with -1, so it stays
     * 2. passwordIndex reverses 0xC0000000 to 3.
     */
    private static int driverIndex = Integer.reverse(0);
    private static long driverKey = Long.reverse(-5519502498874805180L);
    private static int urlIndex = Integer.rotateRight(131072, 113);
    private static long urlKeyLow = Long.reverse(-4798926558495525820L);
    private static long urlKeyHigh = Long.reverse(1008806316530991104L);
    private static int usernameIndex = Integer.reverse(1073741824);
    private static int usernameMask = Integer.rotateRight(-1, 71);
    private static long usernameKey = Long.reverse(-5519502498874805180L);
    private static int passwordIndex = Integer.reverse(-1073741824);
    private static long passwordKey = Long.reverse(-5519502498874805180L);
    /**
     * Both counts evaluate to 4: the reverse of 2^29, and 64 rotated right by 4. They must be
     * declared above the static block, because static initializers run in textual order and the
     * arrays are sized from them.
     */
    private static int decryptedCount = Integer.reverse(536870912);
    private static int encryptedCount2 = Integer.rotateRight('@', 68);
    private static String[] decryptedStrings4 = new String[decryptedCount];
    private static long stringTableKey;
    static {
        encryptedStrings8 = new String[encryptedCount2];
        decryptStrings();
    }

    /**
     * Delegates with a null consumer, so the pool type is still CUSTOM.
     */
    public static JdbcConfigurator create(PluginAccess<?> plugin, DataSourceSettingsBuilder settings) {
        return create(plugin, settings, null);
    }

    public static JdbcConfigurator create(PluginAccess<?> plugin, DataSourceSettingsBuilder settings, Consumer<HikariConfig> optionalConfigConsumer) {
        return new JdbcConfigurator(plugin, settings, optionalConfigConsumer, PoolType.CUSTOM);
    }

    /**
     * Uses the DEFAULT pool type and never passes a consumer.
     */
    public static JdbcConfigurator createDefault(PluginAccess<?> plugin, DataSourceSettingsBuilder settings) {
        return new JdbcConfigurator(plugin, settings, null, PoolType.DEFAULT);
    }

    private JdbcConfigurator(PluginAccess<?> plugin, DataSourceSettingsBuilder settings, Consumer<HikariConfig> optionalConfigConsumer, PoolType type) {
        super(ConnectionFactory.STANDARD, plugin, settings, optionalConfigConsumer, type);
    }

    @Override
    protected void configure(HikariConfig config, DataSourceSettingsBuilder settings) {
        // The first call decrypts table entry 0; later calls return the cached string.
        config.setDriverClassName(getDriverClassName());
        config.setJdbcUrl(buildJdbcUrl(settings));
        config.setUsername(settings.getUsername());
        config.setPassword(settings.getPassword());
    }

    @Override
    protected String buildJdbcUrl(DataSourceSettingsBuilder settings) {
        try {
            // The pieces are joined in this order: entry 1, urlStart, entry 2, urlMiddle, entry 3,
            // urlEnd. Checked crypto exceptions leave unwrapped through sneakyThrow.
            return decryptString(urlIndex, urlKeyLow ^ urlKeyHigh) + settings.getUrlStart() + decryptString(usernameIndex & usernameMask, usernameKey) + settings.getUrlMiddle() + decryptString(passwordIndex, passwordKey) + settings.getUrlEnd();
        } catch (GeneralSecurityException e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    protected String getDriverClassName() {
        try {
            return decryptString(driverIndex, driverKey);
        } catch (GeneralSecurityException e) {
            throw sneakyThrow(e);
        }
    }

    // Decrypts the table entry at the given index on first use and caches the result.
    private static String decryptString(int mi, long mk) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The DES key is the caller's long XORed with 0x70 and then with a mask that
        // decryptStrings also uses.
        long key = mk ^ 0x70L;
        key ^= 0x707481bbccc3621dL;
        // The null check makes the table a lazy cache, so each entry is decrypted at most once per
        // successful store.
        if (decryptedStrings4[mi] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory becomes a RuntimeException
                // without the original cause attached.
                throw new RuntimeException(StringDecoder3.deobfuscate("", (byte) 50, 70));
            }
            // Splits the key big-endian: byte i is (key << 8i) >>> 56. For example, i = 1 yields
            // the second-highest byte and i = 7 yields the lowest.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            // Uses an all-zero IV of 8 bytes, which matches the DES block size.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // Base64-decodes the entry, decrypts it, reads the result as UTF-8 and stores it for
            // later calls.
            decryptedStrings4[mi] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings8[mi])), StandardCharsets.UTF_8);
        }
        return decryptedStrings4[mi];
    }

    // Fills the table with the still encrypted entries; they are decrypted lazily by decryptString.
    private static void decryptStrings() {
        try {
            // The table key goes through the same mask and byte split as in decryptString.
            stringTableKey = 2462894574856791741L;
            long key = stringTableKey;
            key ^= 0x707481bbccc3621dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);
            // With count fixed at 1, the loop body runs only for i8 = 0, so case 0 fills all four
            // entries.
            int count = 1;
            int i8 = 0;
            while (i8 < count) {
                switch (i8) {
                    case 0:
                        encryptedStrings8[0] = StringDecoderC3.decode("", (byte) 102, 68);
                        encryptedStrings8[1] = EncodedStrings14.unscramble("", (byte) 102, 66);
                        encryptedStrings8[2] = StringDecoderC2.deobfuscate("", (byte) 102, 70);
                        encryptedStrings8[3] = DecoderTwo.reveal("", (byte) 102, 69);
                        break;
                    case 1:
                        encryptedStrings8[0] = CipherStringsSix.unmask("", (byte) 102, 65);
                        encryptedStrings8[1] = EncodedStrings05.deobfuscate("", (byte) 102, 70);
                        encryptedStrings8[2] = EncodedStrings09.reveal("", (byte) 102, 69);
                        encryptedStrings8[3] = StringDecoderC2.unscramble("", (byte) 102, 66);
                        break;
                    case 2:
                        encryptedStrings8[0] = EncodedStrings14.restore("", (byte) 102, 67);
                        break;
                    case 4:
                        encryptedStrings8[0] = DecoderEight.decode("", (byte) 102, 68);
                        break;
                    default:
                        break;
                }
                i8++;
            }
        } catch (Throwable throwable) {
            // During class initialization, a throwable that is not an Error surfaces as
            // ExceptionInInitializerError, and the class becomes unusable.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to an erased T stops the compiler from demanding a throws clause. The
        // RuntimeException return type lets callers write throw sneakyThrow(e), although the
        // method never returns.
        throw (T) thrown;
    }
}

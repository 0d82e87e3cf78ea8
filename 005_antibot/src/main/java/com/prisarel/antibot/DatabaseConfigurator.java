/*
 * Builds a remote database connector whose pool settings come from a ServerEntry. configurePool
 * sets a driver class, a JDBC URL built from the entry's name, database and host, and the entry's
 * token and secret as username and password. The fixed text pieces of the driver name and URL are
 * held as Base64 ciphertexts. The static initializer loads them once, and a(int, long) decrypts
 * each on first use and caches the result by index. The decryption keys are derived from the long
 * fields below, so those fields must be set before any lookup, which the textual order of static
 * initialization ensures.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.hikari.HikariConfig;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class DatabaseConfigurator extends AbstractDatabaseConnector {

    /**
     * Size of encodedStrings; it is declared above that array, so it is already 4 when the array
     * is created.
     */
    private static int encodedCount = 4;
    /**
     * Each salt is passed as the seed to a(); a() mixes it into that index's key, so changing one
     * salt affects only its own slot.
     */
    private static long driverSalt = Long.reverse(45217922443652425L);
    private static int suffixIndex = 3;
    private static long prefixSalt = Long.reverse(45217922443652425L);
    private static int prefixIndex = 1;
    /**
     * Base for the key built in initEncryptedStrings; it is XORed with the same constant that a()
     * uses.
     */
    private static long keySeed = -7875602504641870534L;
    private static long middleSalt = Long.reverse(45217922443652425L);
    private static int middleIndex = 2;
    // Decrypted strings, filled lazily by a(int, long)
    private static String[] decodedStrings = new String[1 << 31 - 29];
    // Base64 ciphertexts, filled by initEncryptedStrings()
    private static String[] encodedStrings = new String[encodedCount];
    /**
     * Indexes 0 to 3 select matching slots in encodedStrings and decodedStrings: driver name, URL
     * prefix, middle part and suffix.
     */
    private static int driverIndex = 0;
    private static long suffixSalt = Long.reverse(45217922443652425L);
    /**
     * All bits are set, so prefixIndex & prefixMask is simply prefixIndex, which is 1.
     */
    private static int prefixMask = -1;

    static {
        // Runs after every field initializer above, so encodedStrings already exists and keySeed
        // is set when it runs.
        initEncryptedStrings();
    }

    /**
     * Private, so instances come only from the static factories, and every instance uses the
     * REMOTE kind.
     */
    private DatabaseConfigurator(PluginWrapper<?> plugin, ServerEntry entry, Consumer<HikariConfig> consumer, SettingsMode mode) {
        super(DatabaseKinds.REMOTE, plugin, entry, consumer, mode);
    }

    private static void initEncryptedStrings() {
        try {
            // Folds the seed with a fixed mask to get the 64-bit key material.
            long key = keySeed ^ 0xfc3a6752048a6e72L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (0x1c + 0x28), (byte) (0x14 + 0x31), (byte) (0x51 + 0x2), (byte) (0x18 + 0x17), (byte) (0x7 + 0x3c), (byte) (0x3a + 0x8), (byte) (0x6 + 0x3d), (byte) (0x9 + 0x26), (byte) (0x48 + 0x8), (byte) (0x43 + 0x8), (byte) (0x6 + 0x3d), (byte) (0x2b + 0x28), (byte) (0x2 + 0x33), (byte) (0x46 + 0xa), (byte) (0x3f + 0x22), (byte) (0x15 + 0x4f), (byte) 0x64, (byte) 0x69, (byte) (0x3b + 0x33), (byte) (0x2c + 0x3b)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) 0x44, (byte) 0x45, (byte) (0x6 + 0x4d)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the key into eight bytes, most significant first. Byte i is taken by shifting
            // left 8*i bits, then shifting right 56 bits without sign extension.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 1;
            for (int j = 0; j < i; ++j) {
                switch (j) {
                    case 0:
                        // Fills all four ciphertext slots that getDriverClassName and buildJdbcUrl
                        // later read through a().
                        encodedStrings[0] = TextDecoder.decipher("\u047d\u045c\u0464\u0482\u0463\u0467\u0449\u048b\u0486\u046c\u0468\u044f\u0494\u0498\u0495\u048b\u045b\u0494\u045b\u0468\u0469\u0468\u0490\u0472\u04a4\u04a3\u045e\u0472\u0478\u0466\u049c\u0477\u047a\u048a\u04a2\u04a7\u04a4\u0486\u0471\u0480\u04a5\u048a\u0493\u046f\u04a7\u0499\u0496\u04a7\u0486\u049d\u04a7\u04bf\u0471\u04be\u0485\u0486", (byte) 31, (int) 0x43);
                        encodedStrings[1] = SymbolDecoder.decrypt("\u0529\u0529\u0533\u054b\u0529\u0517\u0537\u0536\u0531\u054b\u055b\u053c\u0512\u0558\u0542\u0536\u055d\u0550\u0539\u0561\u0543\u0557\u052e\u052f", (byte) 31, (int) 0x45);
                        encodedStrings[2] = CharShifter.unscramble("\u0100\u0126\u0109\u00ef\u010e\u00f6\u0129\u0137\u0113\u0113\u0118\u0105", (byte) 31, (int) 0x41);
                        encodedStrings[3] = LiteralDecoder.unscramble("\u00ec\u0124\u0125\u0137\u012d\u013a\u0134\u0139\u013a\u010a\u0108\u0105", (byte) 31, (int) 0x41);
                        continue;
                    case 1:
                        encodedStrings[0] = MessageDecoder.decrypt("\u0546\u0525\u052d\u054b\u052c\u0530\u0512\u0554\u054f\u0535\u0531\u0518\u055d\u0561\u055e\u0554\u0524\u055d\u0524\u0531\u0532\u0531\u0559\u053b\u056d\u056c\u0527\u053b\u0541\u052f\u0565\u0540\u0543\u0553\u056b\u0570\u056d\u054f\u053a\u0549\u056e\u0553\u055c\u0552\u0549\u0533\u0558\u056f\u0542\u056d\u0541\u0552\u0569\u0551\u054e\u054f", (byte) 31, (int) 0x45);
                        encodedStrings[1] = KeyDecoder.reveal("\u0529\u0529\u0533\u054b\u0529\u0517\u0537\u0536\u0531\u054b\u0558\u053f\u053f\u053c\u0557\u051e\u0521\u0565\u0558\u053e\u0565\u0559\u0555\u0534\u055b\u0564\u053c\u0537\u0561\u0548\u054f\u0570", (byte) 31, (int) 0x46);
                        encodedStrings[2] = ValueDecoder.reveal("\u051d\u0522\u0555\u050f\u0535\u0546\u0524\u0547\u055b\u0531\u0558\u0523", (byte) 31, (int) 0x46);
                        encodedStrings[3] = TokenDecoder.decrypt("\u0541\u0512\u0541\u0522\u050e\u0556\u0539\u051a\u0517\u055c\u0526\u0523", (byte) 31, (int) 0x45);
                        continue;
                    case 2:
                        encodedStrings[0] = EntryDecoder.deobfuscate("\u00ff\u0103\u00f6\u0107\u0123\u011a\u0139\u0133\u010f\u013a\u0114\u0105", (byte) 31, (int) 0x42);
                        continue;
                    case 4:
                        encodedStrings[0] = MessageDecoder.unscramble("\u00ff\u00ee\u0129\u00f5\u0123\u00f2\u010f\u00fd\u013c\u0114\u00fa\u0130\u0101\u011f\u013d\u013c\u0118\u0124\u0134\u0146\u0116\u0123\u0110\u0111", (byte) 31, (int) 0x41);
                        continue;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the failure unchanged and unchecked, so an error here stops the class from
            // initializing.
            throw sneakyThrow(thrown);
        }
    }

    public static DatabaseConfigurator create(PluginWrapper<?> plugin, ServerEntry entry) {
        // Passes a null consumer through createWithConsumer, so this factory yields CUSTOM mode,
        // not DEFAULT.
        return createWithConsumer(plugin, entry, null);
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key from the caller's seed, a fixed 0x3a, and the same mask used at class
        // setup. Each seed here is the Long.reverse value stored in one of the salt fields.
        long key = seed ^ 0x3aL ^ 0xfc3a6752048a6e72L;
        // Only the first call for an index decrypts. Later calls return the cached string and
        // ignore the seed.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (0x2 + 0x42), (byte) (0x5 + 0x40), (byte) (0x48 + 0xb), (byte) (0x2b + 0x4), (byte) (0x2c + 0x17), (byte) (0x9 + 0x39), (byte) (0x28 + 0x1b), (byte) (0x13 + 0x1c), 0x50, (byte) (0x46 + 0x5), (byte) (0xf + 0x34), (byte) (0x22 + 0x31), (byte) (0xa + 0x2b), (byte) (0x22 + 0x2e), (byte) (0x3a + 0x27), (byte) (0x52 + 0x12), (byte) (0x4c + 0x18), 0x69, (byte) (0x5a + 0x14), (byte) (0x4e + 0x19),}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (0x7 + 0x3d), 0x45, 0x53}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // A cipher or key-factory lookup failure is wrapped in an unchecked exception with
                // a fixed message.
                throw new RuntimeException(ErrorTextDecoder.decode("\u04b1\u04be\u04bd\u0480\u04c0\u04bc\u04b7\u04c0\u04cb\u04ba\u0487\u04ba\u04c8\u04cf\u04c5\u04bf\u04cd\u04d3\u048f\u0804\u0822\u080c\u0819\u080d\u0827\u0830\u0831\u07fd\u082d\u0833\u081e", (byte) 51, (int) 0x44));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it, and reads the bytes as UTF-8
            // before caching.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Bootstrap that binds a call site to the static method named "a"
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up the static method a of this class and adapts it with asType to the type the
            // call site asks for. A MutableCallSite lets the target be replaced later.
            return new MutableCallSite(lookup.findStatic(DatabaseConfigurator.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.deobfuscate("\u0107\u0129\u012b\u010b\u012f\u014e\u0146\u015c\u0148\u0117\u0155\u014b\u0159\u0153\u011c\u0141\u0163\u0162\u015a\u0160\u015a\u012f", (byte) (0x11 + 0x1f), (int) 0x42), DatabaseConfigurator.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // The message carries the requested name and type to show which binding failed.
            throw new RuntimeException(FailureTextDecoder.deobfuscate("\u0142\u014f\u014e\u0111\u0151\u014d\u0148\u0151\u015c\u014b\u0118\u014b\u0159\u0160\u0156\u0150\u015e\u0164\u0120\u0495\u04b3\u049d\u04aa\u049e\u04b8\u04c1\u04c2\u048e\u04be\u04c4\u04af\u0138", (byte) (0x11 + 0x1f), (int) 0x42) + name + MessagePartDecoder.reveal("\u0526", (byte) (0x11 + 0x1f), (int) 0x46) + type.toString(), ex);
        }
    }

    @Override
    protected void configurePool(HikariConfig config, ServerEntry entry) {
        // Driver and URL both come from cached plaintexts, so the first pool setup is what
        // triggers decryption.
        config.setDriverClassName(getDriverClassName());
        config.setJdbcUrl(buildJdbcUrl(entry));
        // The entry's token becomes the username and its secret becomes the password, with no
        // checks or changes.
        config.setUsername(entry.getToken());
        config.setPassword(entry.getSecret());
    }

    @Override
    protected String getDriverClassName() {
        try {
            // Reads slot 0 with its own salt; any checked decryption exception is rethrown
            // unchecked.
            return a(driverIndex, driverSalt);
        } catch (Exception thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Override
    protected String buildJdbcUrl(ServerEntry entry) {
        try {
            // Joins prefix, name, middle, database, suffix and host in that order. For example,
            // name "n", database "d" and host "h" give prefix+"n"+middle+"d"+suffix+"h". The entry
            // values are inserted exactly as given.
            return a(prefixIndex & prefixMask, prefixSalt) + entry.getName() + a(middleIndex, middleSalt) + entry.getDatabase() + a(suffixIndex, suffixSalt) + entry.getHost();
        } catch (Exception thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static DatabaseConfigurator createDefault(PluginWrapper<?> plugin, ServerEntry entry) {
        // DEFAULT mode with no consumer, the only factory that selects DEFAULT.
        return new DatabaseConfigurator(plugin, entry, null, SettingsMode.DEFAULT);
    }

    public static DatabaseConfigurator createWithConsumer(PluginWrapper<?> plugin, ServerEntry entry, Consumer<HikariConfig> consumer) {
        // Selects CUSTOM mode even when the consumer is null.
        return new DatabaseConfigurator(plugin, entry, consumer, SettingsMode.CUSTOM);
    }

    // Rethrows any throwable without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown as is. The RuntimeException
        // return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}

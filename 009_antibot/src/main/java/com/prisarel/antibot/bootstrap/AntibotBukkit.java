/*
 * Bukkit-side entry point of the anti-bot loader. It gives its AntiBotLoader base class a set of
 * strings, a ResourceVerifier and three version-specific StorageLocation profiles, and at startup
 * it registers the listener, patches a YAML file, checks the registry and starts the guard. It
 * also answers platform queries such as the server port and the channel of a player session. The
 * text it passes on, logs and writes is stored as Base64 ciphertext in encryptedStrings and
 * decrypted into decryptedStrings by the private method a. The decryptSiteN helpers call a call
 * site of type (int, long) to String, which matches the signature of a, and link that site once
 * per slot through CallSiteLinker.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.ServerVersion;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.ConnectionState;
import com.prisarel.antibot.AntibotSession;
import com.prisarel.antibot.ChatMessageType2;
import com.prisarel.antibot.AntiBotLoader;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ErrorMessageDecoder;
import com.prisarel.antibot.StorageLocation;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.AntibotListener;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.BotSession;
import com.prisarel.antibot.StringDecoderA3;
import com.prisarel.antibot.ErrorLogger;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.AntiBotGuard;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.BotProfile;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.ResourceVerifier;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderA4;
import com.prisarel.antibot.ChatComponentEncoder;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.BukkitUtils;
import com.prisarel.antibot.StringCodec2;
import com.prisarel.antibot.StringPair2;
import com.prisarel.antibot.DescriptorDecoder2;

import io.netty.channel.Channel;

import java.io.File;
import java.io.IOException;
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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;

/**
 * Platform loader that is also the ConnectionHandler. Its instance methods use state held by the
 * base class (launcher, config, registry, server), while its static members exist only to produce
 * the strings those methods need.
 */
public class AntibotBukkit extends AntiBotLoader implements ConnectionHandler {

    /**
     * Cache of plain texts, indexed like encryptedStrings. A slot stays null until a first
     * decrypts that index, and every later call returns the cached value.
     */
    private static String[] decryptedStrings = new String[28];
    /**
     * Base64 ciphertexts indexed 0 to 27. The constructor uses indices 0 to 6, isActive uses 7,
     * disconnect uses 8 to 15, and the three location fields use 16 to 19, 20 to 23 and 24 to 27.
     */
    private static String[] encryptedStrings = new String[28];
    /**
     * Seed assigned by initEncryptedStrings. XORed with the same 64-bit constant that a uses, it
     * gives the key for the cipher built there.
     */
    private static long stringSeed;

    static {
        // Static initializers run in textual order, so this block fills encryptedStrings before
        // the location fields below are built. If it were moved after them, a would pass a null
        // slot to the Base64 decoder and class initialization would fail.
        initEncryptedStrings();
    }

    /**
     * Profile chosen when the parsed minor version is 0, together with secondaryLocation. Its four
     * strings come from indices 16 to 19, decrypted with one of two key expressions that recur
     * throughout the class. It has no StringPair2 entries.
     */
    private static final StorageLocation primaryLocation = new BotProfile(decryptSite0(16, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)), decryptSite1(17, Long.reverse(6332752022718248728L)), decryptSite2(18, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)), decryptSite3(19, Long.reverse(6332752022718248728L)), new StringPair2[0]);
    /**
     * Paired with primaryLocation for minor version 0, and listed first in that array. Its strings
     * come from indices 20 to 23.
     */
    private static final StorageLocation secondaryLocation = new BotProfile(decryptSite4(20, Long.reverse(6332752022718248728L)), decryptSite5(21, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)), decryptSite6(22, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)), decryptSite7(23, Long.reverse(6332752022718248728L)), new StringPair2[0]);
    /**
     * Used when the minor version is 1 or higher, and also when the version cannot be parsed at
     * all. Its strings come from indices 24 to 27.
     */
    private static final StorageLocation tertiaryLocation = new BotProfile(decryptSite8(24, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)), decryptSite9(25, Long.reverse(6332752022718248728L)), decryptSite10(26, Long.reverse(6332752022718248728L)), decryptSite11(27, Long.reverse(6332752022718248728L)), new StringPair2[0]);

    /**
     * Runs after the static setup above, so every decryption it triggers reads a filled
     * encryptedStrings table.
     */
    public AntibotBukkit(BukkitLoader plugin) {
        // The base class receives the plain text at index 0, and the ResourceVerifier receives
        // indices 1 to 6 in order. All seven calls use the same key expression, so they share one
        // derived DES key.
        super(plugin, decryptSite12(0, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)),
                new ResourceVerifier(decryptSite13(1, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)),
                        decryptSite14(2, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)),
                        decryptSite15(3, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)),
                        decryptSite16(4, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)),
                        decryptSite17(5, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)),
                        decryptSite18(6, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L))
                )
        );
        // Set last because AntiBotLauncher receives this fully constructed loader. disconnect,
        // getProfile and openChannel cast getLauncher() back to AntiBotLauncher, so replacing it
        // with another launcher type would make those casts fail.
        setLauncher(new com.prisarel.antibot.AntiBotLauncher(this));
    }

    /**
     * Bootstrap method with the standard (Lookup, String, MethodType) shape. It finds a static
     * method of this class whose name comes from a byte array and whose descriptor is decoded at
     * run time. It adapts that handle with asType to the requested type and wraps it in a
     * MutableCallSite. Because of asType, the site's target type equals the requested type, which
     * is exactly what CallSiteLinker.link checks. Any lookup or adaptation failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(
                            AntibotBukkit.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderB.decodeC("", (byte) 50, 67),
                                    AntibotBukkit.class.getClassLoader()
                            )
                    ).asType(type)
            );
        } catch (Exception e) {
            // The original exception stays attached as the cause, so the real lookup error is
            // still visible in the stack trace.
            throw new RuntimeException(StringDecoderE.decodeB("", (byte) 50, 66) + name + StringDecoderC3.decodeC("", (byte) 50, 67) + type.toString(), e);
        }
    }

    // Resolved by name through the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call key is mixed with two fixed constants before use, so callers that pass the
        // same key expression get the same DES key. The derived key is computed even when the
        // index is already cached.
        long seed = key ^ 0x64L ^ 0x895372863c3ec7c8L;
        // Decrypts only on the first request for an index. The lookup itself is unsynchronized, so
        // two threads racing on the same index each decrypt it and store the same text.
        if (decryptedStrings[index] == null) {
            // Declared outside the try so that both objects can be used after a failed lookup has
            // already been turned into an exception.
            Cipher cipher;
            SecretKeyFactory keyFactory;

            // Cipher and key factory are created on each cache miss rather than shared. A Cipher
            // instance is stateful and not meant for concurrent use.
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failed algorithm lookup is reported with a fixed decoded message. The cause is
                // not attached, so the underlying provider exception is lost.
                throw new RuntimeException(StringDecoderA3.decodeF("", (byte) 85, 70));
            }
            // Splits the 64-bit seed into eight bytes, most significant first. For a seed of
            // 0x0102030405060708 this yields {1, 2, 3, 4, 5, 6, 7, 8}.
            byte[] keyBytes = new byte[8];
            // The unsigned shift by 56 keeps only the top byte of the seed.
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                // Shifting left by 8*i moves byte i to the top, and the unsigned shift by 56
                // brings it down to the lowest byte. For i = 3 and seed 0x0102030405060708, the
                // left shift gives 0x0405060708000000, and >>> 56 leaves 0x04.
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes as the key. A fixed eight-byte
            // IvParameterSpec is supplied as well, so the cipher mode in use must accept an IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decodes Base64 first and then decrypts with doFinal. Bad ciphertext or the wrong key
            // surfaces as BadPaddingException or IllegalBlockSizeException to the caller. The
            // bytes are read as UTF-8 before caching.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        // Returns the cached text. After the first successful call for an index this never touches
        // the cipher again.
        return decryptedStrings[index];
    }

    /**
     * Fills encryptedStrings during class initialization. Any failure is rethrown unchecked, which
     * makes loading AntibotBukkit fail with an ExceptionInInitializerError.
     */
    private static void initEncryptedStrings() {
        try {
            // Only this method writes stringSeed, and it writes a fixed value.
            stringSeed = 1796799025340368782L;
            // Same XOR constant as in a, but applied here without the extra 0x64 mix.
            long k = stringSeed ^ 0x895372863c3ec7c8L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Same most-significant-first byte split as in a, applied to k.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (k << i * 8 >>> 56);
            }
            // The cipher is initialized like the one in a, so a failure in key or algorithm setup
            // already shows up during class loading.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // passes bounds the loop below. With passes = 1, the loop body runs exactly once with
            // pass = 0.
            int passes = 1;
            for (int pass = 0; pass < passes; ++pass) {
                switch (pass) {
                    case 0:
                        // Case 0 writes all 28 slots, indices 0 to 27. That covers every index the
                        // decryptSite callers pass.
                        encryptedStrings[0] = StringDecoderD.decodeB("", (byte) 16, 66);
                        encryptedStrings[1] = StringDecoderA3.decodeD("", (byte) 16, 68);
                        encryptedStrings[2] = StringDecoderC4.decodeE("", (byte) 16, 69);
                        encryptedStrings[3] = StringDecoderA4.decodeE("", (byte) 16, 69);
                        encryptedStrings[4] = StringDecoder2.decodeD("", (byte) 16, 68);
                        encryptedStrings[5] = StringDecoderC4.decodeA("", (byte) 16, 65);
                        encryptedStrings[6] = StringDecoderE.decodeA("", (byte) 16, 65);
                        encryptedStrings[7] = StringDecoderA4.decodeD("", (byte) 16, 68);
                        encryptedStrings[8] = StringDecoderH2.decodeF("", (byte) 16, 70);
                        encryptedStrings[9] = StringDecoderB3.decodeB("", (byte) 16, 66);
                        encryptedStrings[10] = StringDecoderB5.decodeC("", (byte) 16, 67);
                        encryptedStrings[11] = StringDecoderG.decodeE("", (byte) 16, 69);
                        encryptedStrings[12] = StringDecoderB4.decodeB("", (byte) 16, 66);
                        encryptedStrings[13] = StringDecoderA.decodeE("", (byte) 16, 69);
                        encryptedStrings[14] = StringDecoderB2.decodeD("", (byte) 16, 68);
                        encryptedStrings[15] = StringDecoderD.decodeD("", (byte) 16, 68);
                        encryptedStrings[16] = StringDecoderH2.decodeD("", (byte) 16, 68);
                        encryptedStrings[17] = StringDecoderA3.decodeF("", (byte) 16, 70);
                        encryptedStrings[18] = StringDecoderC4.decodeD("", (byte) 16, 68);
                        encryptedStrings[19] = StringDecoderC4.decodeB("", (byte) 16, 66);
                        encryptedStrings[20] = StringDecoderF.decodeA("", (byte) 16, 65);
                        encryptedStrings[21] = StringDecoderD.decodeD("", (byte) 16, 68);
                        encryptedStrings[22] = StringDecoderD.decodeB("", (byte) 16, 66);
                        encryptedStrings[23] = StringDecoderG.decodeE("", (byte) 16, 69);
                        encryptedStrings[24] = StringDecoderC3.decodeC("", (byte) 16, 67);
                        encryptedStrings[25] = StringDecoderF2.decodeA("", (byte) 16, 65);
                        encryptedStrings[26] = StringDecoderG.decodeA("", (byte) 16, 65);
                        encryptedStrings[27] = StringDecoderE2.decodeF("", (byte) 16, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = ErrorMessageDecoder.decodeD("", (byte) 16, 68);
                        encryptedStrings[1] = StringDecoderG.decodeF("", (byte) 16, 70);
                        encryptedStrings[2] = StringDecoder2.decodeE("", (byte) 16, 69);
                        encryptedStrings[3] = StringDecoderC.decodeB("", (byte) 16, 66);
                        encryptedStrings[4] = StringDecoderC2.decodeA("", (byte) 16, 65);
                        encryptedStrings[5] = StringDecoderE.decodeC("", (byte) 16, 67);
                        encryptedStrings[6] = StringDecoderA.decodeC("", (byte) 16, 67);
                        encryptedStrings[7] = StringDecoderB3.decodeB("", (byte) 16, 66);
                        encryptedStrings[8] = StringDecoderA.decodeC("", (byte) 16, 67);
                        encryptedStrings[9] = StringDecoderD.decodeF("", (byte) 16, 70);
                        encryptedStrings[10] = StringDecoderH2.decodeA("", (byte) 16, 65);
                        encryptedStrings[11] = StringDecoderA4.decodeF("", (byte) 16, 70);
                        encryptedStrings[12] = StringDecoderH2.decodeC("", (byte) 16, 67);
                        encryptedStrings[13] = StringDecoderC4.decodeA("", (byte) 16, 65);
                        encryptedStrings[14] = StringDecoderA4.decodeF("", (byte) 16, 70);
                        encryptedStrings[15] = StringDecoderB3.decodeB("", (byte) 16, 66);
                        encryptedStrings[16] = DescriptorDecoder.decodeE("", (byte) 16, 69);
                        encryptedStrings[17] = DescriptorDecoder.decodeC("", (byte) 16, 67);
                        encryptedStrings[18] = StringDecoderF.decodeC("", (byte) 16, 67);
                        encryptedStrings[19] = DescriptorDecoder2.decodeA("", (byte) 16, 65);
                        encryptedStrings[20] = StringDecoderI.decodeE("", (byte) 16, 69);
                        encryptedStrings[21] = StringDecoderE2.decodeC("", (byte) 16, 67);
                        encryptedStrings[22] = StringDecoderG.decodeA("", (byte) 16, 65);
                        encryptedStrings[23] = StringDecoderC3.decodeD("", (byte) 16, 68);
                        encryptedStrings[24] = ErrorMessageDecoder.decodeE("", (byte) 16, 69);
                        encryptedStrings[25] = StringDecoderF.decodeC("", (byte) 16, 67);
                        encryptedStrings[26] = DescriptorDecoder.decodeC("", (byte) 16, 67);
                        encryptedStrings[27] = StringDecoderB5.decodeA("", (byte) 16, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderF2.decodeE("", (byte) 16, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB.decodeE("", (byte) 16, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets any Throwable, including checked ones, leave a static initializer
            // without being wrapped first.
            throw rethrow(thrown);
        }
    }

    /**
     * Startup sequence despite the method name. It registers the listener, rewrites one YAML key,
     * refreshes the network guard, checks the registry for the version-specific profiles and
     * finally starts AntiBotGuard. Each step reads the launcher set in the constructor.
     */
    @Override
    public void disconnect() {
        com.prisarel.antibot.AntiBotLauncher launcher = (com.prisarel.antibot.AntiBotLauncher) getLauncher();
        // Listener registration comes first, before the possible ten-second wait below. It is
        // called with an empty ChatMessageType2 array.
        registerListener(new AntibotListener(launcher, this), new ChatMessageType2[0]);

        // The YAML file sits two directory levels above the file returned by getFile(). Its name
        // is decrypted from index 8.
        File file = new File(this.getFile().getParentFile().getParentFile(), decryptSite19(8, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)));
        // A missing file is skipped silently. Nothing is created when it is absent.
        if (file.exists()) {
            YamlConfiguration config = YamlConfiguration.loadConfiguration(file);
            // Overwrites the key from index 9 with -1 in the in-memory configuration. It is
            // persisted only by the save below.
            config.set(decryptSite20(9, Long.reverse(6332752022718248728L)), -1);
            try {
                // A failed save is logged with the message from index 10 and does not stop
                // startup.
                config.save(file);
            } catch (IOException e) {
                ErrorLogger.logError(decryptSite21(10, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)), e);
            }
        }
        // With the condition true, runIf always schedules or runs the refresh, assuming runIf
        // follows its argument.
        getConfig2().runIf(true, () -> launcher.getNetworkGuard().refresh());

        // Everything below, including the guard start, happens only when the current
        // ConnectionState is enabled.
        if (ConnectionState.current.isEnabled()) {
            // May return null when the server version cannot be parsed. That case gets its own
            // branch below.
            int[] versionNumbers = ServerVersion.parseVersionNumbers();
            StorageLocation[] locations;
            if (versionNumbers != null) {
                int major = versionNumbers[0];
                int minor = versionNumbers[1];
                // Versions with a first number below 4, or a negative second number, produce a
                // warning with the version info. They also get null locations, so the registry
                // check and its delay are skipped. For example, {3, 9} ends here.
                if (major < 4 || minor < 0) {
                    ErrorLogger.warn(decryptSite22(11, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)) + ServerVersion.getVersionInfo());
                    locations = null;
                } else {
                    // The choice depends only on the second number. {4, 2} selects
                    // tertiaryLocation, and {4, 0} selects secondaryLocation then primaryLocation.
                    if (minor >= 1) {
                        locations = new StorageLocation[]{tertiaryLocation};
                    } else {
                        locations = new StorageLocation[]{secondaryLocation, primaryLocation};
                    }
                }
            } else {
                // When the version cannot be parsed, the code warns and falls back to the same
                // profile used for minor 1 and above.
                ErrorLogger.warn(decryptSite23(12, Long.reverse(6332752022718248728L)));
                locations = new StorageLocation[]{tertiaryLocation};
            }
            // Checks the selected profiles as one array. When the registry does not contain them,
            // it logs their names and waits; otherwise nothing is logged.
            if (locations != null && !getRegistry().contains(locations)) {
                // Joins each profile's prefixed suffix with the separator from index 13 into one
                // list for the warning.
                String names = Arrays.stream(locations)
                        .map(StorageLocation::getPrefixedSuffix)
                        .collect(Collectors.joining(decryptSite24(13, Long.reverse(6332752022718248728L))));
                // The warning text is built from index 14, the joined names and index 15.
                ErrorLogger.warn(decryptSite25(14, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)) + names + decryptSite26(15, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)));
                try {
                    // Blocks the calling thread for ten seconds after the warning. Startup then
                    // continues either way.
                    Thread.sleep(10000L);
                } catch (InterruptedException e) {
                    // An interrupted wait aborts disconnect with an unchecked exception, so
                    // AntiBotGuard.initialize is not reached in that case.
                    throw new RuntimeException(e);
                }
            }
            // Runs whether or not the registry check passed, and is passed false as its second
            // argument.
            AntiBotGuard.initialize(launcher, false);
        }
    }

    /**
     * Each call returns a new ChatComponentEncoder. No instance is cached here.
     */
    @Override
    public StringCodec2 getSession() {
        return new ChatComponentEncoder();
    }

    /**
     * Reports the port of the server held by the base class as the status value.
     */
    @Override
    public int getStatus() {
        return getServer2().getPort();
    }

    /**
     * When either BukkitUtils condition holds, a reload with argument 0 is scheduled before the
     * base class reload runs.
     */
    @Override
    protected void onReload() {
        if (BukkitUtils.isFlagSet() || BukkitUtils.isConfigEnabled()) {
            // Java masks int shift distances to five bits, and zero shifted by any distance stays
            // zero. The argument is therefore 0 | 0 = 0.
            scheduleReload(0 >>> 192 | 0 << ~192 + 1);
        }
        // The base reload runs in both cases, after the optional scheduling.
        super.onReload();
    }

    /**
     * Returns false after a five-second pause when either BukkitUtils condition holds. Otherwise
     * it returns true at once.
     */
    @Override
    public boolean isActive() {
        try {
            if (BukkitUtils.isFlagSet() || BukkitUtils.isConfigEnabled()) {
                ErrorLogger.info(decryptSite27(7, Long.reverse(8206249467704375064L) ^ Long.reverse(2738188573441261568L)));
                // The pause blocks the calling thread. An interrupt throws InterruptedException,
                // which the catch below rethrows unchecked.
                Thread.sleep(5000L);
                // Zero shifted stays zero, so this compares 0 != 0 and returns false.
                return (0 >>> 159 | 0 << ~159 + 1) != 0;
            }
            // Shift distances are taken modulo 32. 256 >>> 168 becomes 256 >>> 8, which is 1. ~168
            // + 1 is -168, which masks to 24, and 256 << 24 overflows to 0. The result is 1 | 0 =
            // 1, so this returns true.
            return (256 >>> 168 | 256 << ~168 + 1) != 0;
        } catch (Throwable thrown) {
            // Passes the caught Throwable on unchanged, declared or not.
            throw rethrow(thrown);
        }
    }

    /**
     * Builds and enables a new ChannelInjector on each call. The shown code never returns null
     * despite the annotation. Repeated calls create separate injectors, each enabled.
     */
    @Override
    @Nullable
    public AntibotSession getProfile() {
        ChannelInjector manager = new ChannelInjector((com.prisarel.antibot.AntiBotLauncher) getLauncher());
        // Enabled before it is returned, so callers receive an injector that is already active.
        manager.enable();
        return manager;
    }

    /**
     * Looks up the Netty channel for the player attached to a session.
     */
    @Override
    public Channel openChannel(BotSession session) {
        // Requires the launcher's data store to be a ChannelInjector and the session attachment to
        // be a Player. Otherwise a ClassCastException is thrown.
        return ((ChannelInjector) ((com.prisarel.antibot.AntiBotLauncher) getLauncher()).getDataStore())
                .getChannel((Player) session.getAttachment());
    }

    /**
     * Generic erasure turns the cast into a no-op, so any Throwable is thrown as-is without being
     * declared. The RuntimeException return type lets callers write throw rethrow(t) to satisfy
     * flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // <editor-fold defaultstate="collapsed" desc="Links">
    private static String decryptSite0(int i, long l) {
        // decryptSite0 uses slot 0. Slot 1 belongs to bootstrapHandle, and decryptSite1 to
        // decryptSite27 use slots 2 to 28. Two sites sharing a slot would share one call site.
        CallSiteLinker linker = CallSiteLinker.cells.get(0);
        // An empty slot means this site has not been linked yet. A stored failure is never empty,
        // so it is not retried.
        if (linker == null) {
            try {
                // Links through the bootstrap handle with this class's lookup, an empty name and
                // the (int, long) to String type. The result is stored with keep, so concurrent
                // first calls settle on one linker.
                linker = CallSiteLinker.keep(0, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                // A linkage failure is stored instead of a call site, so every later call to this
                // site throws the same error from get().
                linker = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which link has already
            // verified against the target type.
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            // Passes any failure from the target, checked or not, on unchanged to the caller.
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Provides the bootstrap MethodHandle, cached in slot 1 and shared by every decryptSite
     * helper. A lookup failure is cached as well and then thrown on every use.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linker = CallSiteLinker.cells.get(1);
        if (linker == null) {
            try {
                // Finds a static method of this class with the bootstrap shape returned by
                // bootstrapType. The stored value is the MethodHandle itself, not a call site.
                linker = CallSiteLinker.keep(
                        1,
                        MethodHandles.lookup().findStatic(AntibotBukkit.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException e) {
                // Reflective lookup errors are turned into the matching LinkageError subtype
                // before they are stored, because keep only holds LinkageError values.
                linker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                // Errors thrown directly by the lookup are stored as they are.
                linker = CallSiteLinker.keep(1, null, e);
            }
        }
        // Throws the stored error if linking failed. Otherwise it returns the shared handle.
        return (MethodHandle) linker.get();
    }

    /**
     * The standard bootstrap type, (Lookup, String, MethodType) returning Object. It matches the
     * bootstrap method declared above.
     */
    private static MethodType bootstrapType() {
        Class<?>[] arr = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arr);
    }

    /**
     * The call-site type used by all 28 decryptSite helpers. link requires each linked target to
     * have exactly this type.
     */
    private static MethodType stringSiteType() {
        Class<?>[] arr = {int.class, long.class};
        return MethodType.methodType(String.class, arr);
    }

    /**
     * Same pattern as decryptSite0, but on slot 2.
     */
    private static String decryptSite1(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(2);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite2(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(3);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite3(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(4);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(4, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite4(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(5);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(5, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite5(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(6);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(6, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite6(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(7);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(7, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite7(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(8);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(8, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite8(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(9);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(9, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite9(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(10);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(10, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite10(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(11);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(11, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite11(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(12);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(12, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite12(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(13);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(13, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite13(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(14);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(14, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite14(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(15);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(15, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite15(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(16);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(16, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite16(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(17);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(17, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite17(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(18);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(18, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite18(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(19);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(19, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite19(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(20);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(20, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite20(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(21);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(21, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite21(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(22);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(22, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite22(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(23);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(23, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite23(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(24);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(24, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite24(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(25);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(25, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(25, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite25(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(26);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(26, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(26, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    private static String decryptSite26(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(27);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(27, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * The last helper, on slot 28, the highest index of the cells array.
     */
    private static String decryptSite27(int i, long l) {
        CallSiteLinker linker = CallSiteLinker.cells.get(28);
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(28, CallSiteLinker.link(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(28, null, e);
            }
        }
        try {
            return (String) ((CallSite) linker.get()).getTarget().invokeExact(i, l);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }
    // </editor-fold>

    private static final class CallSiteLinker {
        /**
         * 28 - -1 is 29 slots, indices 0 to 28. That covers slot 1 for the bootstrap handle and 28
         * slots for decryptSite0 to decryptSite27.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(28 - -1);

        /**
         * Either a linked CallSite or a MethodHandle, depending on the slot. It is null when
         * linking failed.
         */
        final Object value;
        /**
         * Non-null only when linking failed. get() rethrows it instead of returning value.
         */
        final LinkageError error;

        /**
         * Immutable once built, so a stored cell can be read from any thread without locking.
         */
        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Stores the new cell only if the slot is still empty and then returns whatever the slot
         * holds. When two threads race, both get the first cell stored, even if their own result
         * was different.
         */
        static CallSiteLinker keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLinker(value, error));
            return cells.get(slot);
        }

        /**
         * Throws the stored linkage error, if there is one, every time it is called.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls a bootstrap handle with (lookup, name, type) and checks the result. It must be a
         * CallSite whose target type equals args[2], the requested MethodType.
         */
        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                // A bootstrap that returns something other than a CallSite is rejected with a
                // ClassCastException, which the catch below turns into a BootstrapMethodError.
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the MethodType given to link. A target of any other type is rejected
                // here, which protects the later invokeExact.
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                // Wraps checked and runtime exceptions so that callers only need to catch
                // LinkageError.
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Calls the bootstrap handle and returns the value it produces, converted to the class
         * given in args[2]. The handle must take at least two parameters, the first of which is a
         * Lookup.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // Bootstraps with fewer than two parameters, or without a leading Lookup, are
                // rejected before they are called.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of the class in args[2] converts the produced value to that type. A
                // value of another type throws, and the catch below wraps that failure.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps reflective lookup exceptions to the matching LinkageError subtype. If the exception
         * already has a LinkageError as its cause, that cause is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            // IncompatibleClassChangeError is the fallback. The checks below replace it for the
            // three specific exception types.
            LinkageError failure = new IncompatibleClassChangeError(e.getMessage());
            // The checks run in sequence, and each match replaces failure. An
            // IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
            // NoSuchMethodError, and NoSuchFieldException becomes NoSuchFieldError.
            if (e instanceof IllegalAccessException) {
                failure = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(e.getMessage());
            }
            // Keeps the root cause if there is one, otherwise the reflective exception itself, so
            // stack traces still show where the lookup failed.
            failure.initCause(e.getCause() == null ? e : e.getCause());
            return failure;
        }

        /**
         * Same unchecked pass-through as rethrow, used by the call-site helpers to pass on target
         * failures unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

/*
 * Drives the plugin's lifecycle. The constructor builds the connection context, traffic counter
 * and scheduler, onEnable builds the other components in dependency order, onReload forwards
 * reloads to them, and onDisable releases them. Console messages and one file name come from a
 * 57-entry string table: a static initializer fills it with Base64 text, and decrypt turns each
 * entry into a plain string on first use and caches it. onEnable can return early at several gates
 * and leave later component fields null, so onReload and onDisable check each field before they
 * use it.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.nAntiBotAPIHolder;
import com.prisarel.antibot.bootstrap.AntiBotBootstrap;
import com.prisarel.antibot.captcha.generator.exception.CaptchaGenerationException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;

public class ThrottleScheduler extends DelegatingPlayerHandle implements ActionCallback {

    // Key passed to decrypt() for every entry of the string table.
    private static final long STRING_KEY = Long.reverse(-7453183840370190952L);

    /**
     * Cache of plain strings, matched to encryptedStrings by index. A null slot means that index
     * has not been decrypted yet.
     */
    private static final String[] decryptedStrings = new String[57];
    /**
     * Ciphertext for each index. A slot must hold valid Base64 by the time decrypt reads it,
     * because decrypt decodes the slot before the cipher runs.
     */
    private static final String[] encryptedStrings = new String[57];

    static {
        // Runs once when the class initialises, so the table is filled before any instance method
        // can reach decrypt. A throwable raised here aborts class initialisation.
        loadStrings();
    }

    @Getter private final TrafficCounterHandler trafficCounter;
    @Getter private final ConnectionContext connectionContext;
    @Getter private final AntiBotBootstrap bootstrap;
    @Getter private final AntiBotScheduler antiBotScheduler;
    /**
     * Wall-clock milliseconds taken when the object is constructed, not when it is enabled.
     */
    @Getter private final long startTime = System.currentTimeMillis();

    /**
     * This field and the ones below are assigned only inside onEnable. Each stays null if enabling
     * returns before its step.
     */
    @Getter private EntryStore entryStore;
    @Getter private AddressCache addressCache;
    @Getter private ProbeChecker probeChecker;
    @Getter private CaptchaManager captchaManager;
    @Getter private ClientRegistry clientRegistry;
    @Getter private ConnectionFilter connectionFilter;
    @Getter private ChannelInjector2 channelInjector;
    @Getter private ServerConnector serverConnector;
    /**
     * Stays false until the last step of onEnable, so it is false whenever enabling returned
     * early.
     */
    @Getter private boolean licenseFilePresent;

    /**
     * Creates only the parts that need no configuration. Everything that reads the config is
     * deferred to onEnable.
     */
    public ThrottleScheduler(AntiBotBootstrap bootstrap) {
        // Created first because the traffic counter on the next line is built from this context's
        // statistics object.
        this.connectionContext = new ConnectionContext();
        this.trafficCounter = new TrafficCounterHandler(connectionContext.getStatistics());
        this.antiBotScheduler = new AntiBotScheduler();
        this.bootstrap = bootstrap;
    }

    // Fills the encrypted string table; only the first pass runs.
    private static void loadStrings() {
        try {
            // The working key is the seed XORed with a fixed mask.
            long seed = 1849203411621185841L;
            long key = seed ^ 0x478967a66706422fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Packs the 64-bit key big-endian into eight bytes. For key 0x0102030405060708, byte 0
            // is the top byte 0x01. For i = 1, shifting left 8 and then right 56 isolates the next
            // byte, 0x02, and so on up to 0x08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // The IV is a fresh array of eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // The position of each assignment decides which string decrypt(index)
                        // yields later. Moving or swapping a line therefore changes the message
                        // printed at every call site that uses that index.
                        encryptedStrings[0] = AlphaStrings.delta("", (byte) 9, 68);
                        encryptedStrings[1] = BravoStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[2] = CharlieStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[3] = DeltaStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[4] = EchoStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[5] = EchoStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[6] = EchoStrings.delta("", (byte) 9, 68);
                        encryptedStrings[7] = FoxtrotStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[8] = GolfStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[9] = HotelStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[10] = FoxtrotStrings.delta("", (byte) 9, 68);
                        encryptedStrings[11] = IndiaStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[12] = HotelStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[13] = JuliettStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[14] = AlphaStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[15] = KiloStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[16] = LimaStrings.delta("", (byte) 9, 68);
                        encryptedStrings[17] = MikeStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[18] = NovemberStrings.beta("", (byte) 9, 66);
                        encryptedStrings[19] = JuliettStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[20] = OscarStrings.delta("", (byte) 9, 68);
                        encryptedStrings[21] = OscarStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[22] = PapaStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[23] = DeltaStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[24] = DeltaStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[25] = QuebecStrings.delta("", (byte) 9, 68);
                        encryptedStrings[26] = DeltaStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[27] = LimaStrings.beta("", (byte) 9, 66);
                        encryptedStrings[28] = RomeoStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[29] = SierraStrings.delta("", (byte) 9, 68);
                        encryptedStrings[30] = NovemberStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[31] = TangoStrings.beta("", (byte) 9, 66);
                        encryptedStrings[32] = UniformStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[33] = VictorStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[34] = MikeStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[35] = WhiskeyStrings.delta("", (byte) 9, 68);
                        encryptedStrings[36] = MikeStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[37] = UniformStrings.beta("", (byte) 9, 66);
                        encryptedStrings[38] = EchoStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[39] = NovemberStrings.delta("", (byte) 9, 68);
                        encryptedStrings[40] = PapaStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[41] = JuliettStrings.beta("", (byte) 9, 66);
                        encryptedStrings[42] = EchoStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[43] = EchoStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[44] = CharlieStrings.delta("", (byte) 9, 68);
                        encryptedStrings[45] = CharlieStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[46] = VictorStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[47] = PapaStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[48] = CharlieStrings.beta("", (byte) 9, 66);
                        encryptedStrings[49] = XrayStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[50] = CharlieStrings.beta("", (byte) 9, 66);
                        encryptedStrings[51] = TangoStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[52] = JuliettStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[53] = NovemberStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[54] = KiloStrings.delta("", (byte) 9, 68);
                        encryptedStrings[55] = MikeStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[56] = YankeeStrings.delta("", (byte) 9, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = ZuluStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[1] = YankeeStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[2] = XrayStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[3] = EchoStrings.delta("", (byte) 9, 68);
                        encryptedStrings[4] = WhiskeyStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[5] = QuebecStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[6] = HotelStrings.delta("", (byte) 9, 68);
                        encryptedStrings[7] = WhiskeyStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[8] = NovemberStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[9] = LimaStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[10] = YankeeStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[11] = QuebecStrings.delta("", (byte) 9, 68);
                        encryptedStrings[12] = DeltaStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[13] = BravoStrings.beta("", (byte) 9, 66);
                        encryptedStrings[14] = DeltaStrings.delta("", (byte) 9, 68);
                        encryptedStrings[15] = SierraStrings.delta("", (byte) 9, 68);
                        encryptedStrings[16] = LimaStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[17] = HotelStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[18] = EchoStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[19] = IndiaStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[20] = PapaStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[21] = CharlieStrings.delta("", (byte) 9, 68);
                        encryptedStrings[22] = CharlieStrings.delta("", (byte) 9, 68);
                        encryptedStrings[23] = WhiskeyStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[24] = BravoStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[25] = ZuluStrings.delta("", (byte) 9, 68);
                        encryptedStrings[26] = OmegaStrings.beta("", (byte) 9, 66);
                        encryptedStrings[27] = HotelStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[28] = NovemberStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[29] = XrayStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[30] = SierraStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[31] = AlphaStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[32] = NovemberStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[33] = TangoStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[34] = YankeeStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[35] = TangoStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[36] = JuliettStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[37] = LimaStrings.delta("", (byte) 9, 68);
                        encryptedStrings[38] = TangoStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[39] = SigmaStrings.beta("", (byte) 9, 66);
                        encryptedStrings[40] = WhiskeyStrings.delta("", (byte) 9, 68);
                        encryptedStrings[41] = KiloStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[42] = MikeStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[43] = SigmaStrings.beta("", (byte) 9, 66);
                        encryptedStrings[44] = SigmaStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[45] = GolfStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[46] = VictorStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[47] = FoxtrotStrings.beta("", (byte) 9, 66);
                        encryptedStrings[48] = OmegaStrings.gamma("", (byte) 9, 67);
                        encryptedStrings[49] = TangoStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[50] = WhiskeyStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[51] = NovemberStrings.alpha("", (byte) 9, 65);
                        encryptedStrings[52] = WhiskeyStrings.zeta("", (byte) 9, 70);
                        encryptedStrings[53] = WhiskeyStrings.delta("", (byte) 9, 68);
                        encryptedStrings[54] = EchoStrings.beta("", (byte) 9, 66);
                        encryptedStrings[55] = SigmaStrings.epsilon("", (byte) 9, 69);
                        encryptedStrings[56] = WhiskeyStrings.gamma("", (byte) 9, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = PapaStrings.zeta("", (byte) 9, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = LimaStrings.alpha("", (byte) 9, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unchanged, so checked cryptographic exceptions leave
            // the static initializer without being declared.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Forwards a reload to the components that exist. Each field is null-checked because onEnable
     * may have returned before creating it. The filter and captcha manager receive the plugin
     * instance, while the probe checker reloads with no arguments.
     */
    @Override
    public void onReload(ThrottleScheduler plugin) {
        if (connectionFilter != null) {
            connectionFilter.reload(plugin);
        }
        if (captchaManager != null) {
            captchaManager.reload(plugin);
        }
        if (probeChecker != null) {
            probeChecker.reload();
        }
    }

    /**
     * Builds the components in dependency order and stops early on any failed gate. The steps run
     * in this order: API registration, startup banner, bootstrap gates, environment warning,
     * config and command, component construction, startup check, channel injection, scheduler
     * start.
     */
    @Override
    public void onEnable() {
        try {
            // Registers the API wrapper before any gate, so it is installed even when enabling
            // later stops.
            nAntiBotAPIHolder.init(new AntiBotApiImpl(this));
            ServerVersion version = getServerAdapter().getServer().getServerVersion();
            // Entry 0 is a shared prefix prepended to each banner line from entries 1 through 7.
            String prefix = decrypt(0, STRING_KEY);
            ConsoleLogger.info(prefix + decrypt(1, STRING_KEY), new Object[0]);
            ConsoleLogger.info(prefix + decrypt(2, STRING_KEY), new Object[0]);
            ConsoleLogger.info(prefix + decrypt(3, STRING_KEY), new Object[0]);
            ConsoleLogger.info(prefix + decrypt(4, STRING_KEY), new Object[0]);
            ConsoleLogger.info(prefix + decrypt(5, STRING_KEY), new Object[0]);
            ConsoleLogger.info(prefix + decrypt(6, STRING_KEY), new Object[0]);
            // If the server version is known, entry 8 is followed by the version. If it is
            // UNKNOWN, only entry 9 is appended.
            ConsoleLogger.info(prefix + decrypt(7, STRING_KEY) + platform.getVersion()
                    + (version != ServerVersion.UNKNOWN
                    ? decrypt(8, STRING_KEY) + version : decrypt(9, STRING_KEY)), new Object[0]);
            ConsoleLogger.info(decrypt(10, STRING_KEY), new Object[0]);
            // If the bootstrap did not finish loading, the plugin is disabled only on Bukkit.
            // Other platforms just return, which leaves every component field null.
            if (!bootstrap.isLoaded()) {
                if (getServerInfo().getPlatform() == PlatformType.BUKKIT) {
                    disablePlugin();
                }
                return;
            }
            // No components are built while the bootstrap reports that it is shutting down.
            if (bootstrap.isShuttingDown()) {
                return;
            }
            // An unsupported environment does not stop startup. It prints warnings, including the
            // environment description and server info, then blocks this thread for five seconds
            // and continues.
            if (EnvironmentCheck.isUnsupported()) {
                ConsoleLogger.warning(decrypt(11, STRING_KEY), new Object[0]);
                ConsoleLogger.warning(decrypt(12, STRING_KEY), new Object[0]);
                ConsoleLogger.warning(decrypt(13, STRING_KEY) + EnvironmentCheck.describe(), new Object[0]);
                ConsoleLogger.warning(decrypt(14, STRING_KEY), new Object[0]);
                ConsoleLogger.warning(decrypt(15, STRING_KEY), new Object[0]);
                ConsoleLogger.warning(decrypt(16, STRING_KEY) + getServerInfo(), new Object[0]);
                ConsoleLogger.warning(decrypt(17, STRING_KEY), new Object[0]);
                Thread.sleep(5000L);
            }
            // The config is loaded once and passed to each component built below.
            PluginConfig config = loadConfig(true);
            platform.registerCommand(new AntiBotCommand(), new CommandAlias[0]);
            // The address cache is created before the entry store, captcha manager and probe
            // checker, because each of them takes it as a constructor argument.
            addressCache = new AddressCache(config);
            entryStore = new EntryStore(getDataFolder(), config, connectionContext, addressCache);
            // The same captcha resources go to both the captcha manager and the connection filter.
            CaptchaResources captchaResources = bootstrap.getCaptchaResources();
            try {
                captchaManager = new CaptchaManager(this, config, addressCache, captchaResources);
            } catch (CaptchaGenerationException e) {
                // When captcha setup fails, the stack trace and a block of severe lines are
                // printed. After a pause the method returns, so the probe checker, filter,
                // registry and injector stay null.
                e.printStackTrace();
                ConsoleLogger.severe(decrypt(18, STRING_KEY), new Object[0]);
                ConsoleLogger.severe(decrypt(19, STRING_KEY), new Object[0]);
                ConsoleLogger.severe(decrypt(20, STRING_KEY), new Object[0]);
                // Each System.getProperty call takes both its property name and its fallback value
                // from the table. A missing property prints the fallback instead of null.
                ConsoleLogger.severe(decrypt(21, STRING_KEY)
                        + System.getProperty(decrypt(22, STRING_KEY), decrypt(23, STRING_KEY)) + decrypt(24, STRING_KEY)
                        + System.getProperty(decrypt(25, STRING_KEY), decrypt(26, STRING_KEY)) + decrypt(27, STRING_KEY)
                        + System.getProperty(decrypt(28, STRING_KEY), decrypt(29, STRING_KEY)) + decrypt(30, STRING_KEY),
                        new Object[0]);
                ConsoleLogger.severe(decrypt(31, STRING_KEY)
                        + System.getProperty(decrypt(32, STRING_KEY), decrypt(33, STRING_KEY)), new Object[0]);
                ConsoleLogger.severe(decrypt(34, STRING_KEY)
                        + System.getProperty(decrypt(35, STRING_KEY), decrypt(36, STRING_KEY)), new Object[0]);
                ConsoleLogger.severe(decrypt(37, STRING_KEY), new Object[0]);
                // Lowercasing with Locale.ENGLISH keeps the prefix match independent of the
                // default locale's case rules. Entries 41 to 47 print only when the property value
                // starts with entry 38.
                if (System.getProperty(decrypt(39, STRING_KEY), decrypt(40, STRING_KEY)).toLowerCase(Locale.ENGLISH)
                        .startsWith(decrypt(38, STRING_KEY))) {
                    ConsoleLogger.severe(decrypt(41, STRING_KEY), new Object[0]);
                    ConsoleLogger.severe(decrypt(42, STRING_KEY), new Object[0]);
                    ConsoleLogger.severe(decrypt(43, STRING_KEY), new Object[0]);
                    ConsoleLogger.severe(decrypt(44, STRING_KEY), new Object[0]);
                    ConsoleLogger.severe(decrypt(45, STRING_KEY), new Object[0]);
                    ConsoleLogger.severe(decrypt(46, STRING_KEY), new Object[0]);
                    ConsoleLogger.severe(decrypt(47, STRING_KEY), new Object[0]);
                }
                ConsoleLogger.severe(decrypt(48, STRING_KEY), new Object[0]);
                ConsoleLogger.severe(decrypt(49, STRING_KEY), new Object[0]);
                ConsoleLogger.severe(decrypt(50, STRING_KEY), new Object[0]);
                ConsoleLogger.severe(decrypt(51, STRING_KEY), new Object[0]);
                // Blocks the enabling thread for thirty seconds before the plugin is disabled on
                // Bukkit or the method returns on other platforms.
                Thread.sleep(30000L);
                if (getServerInfo().getPlatform() == PlatformType.BUKKIT) {
                    disablePlugin();
                }
                return;
            }
            probeChecker = new ProbeChecker(this, addressCache);
            serverConnector = new ServerConnectorImpl(this);
            // The filter is wired from the context, cache, store, probe checker, captcha manager
            // and resources, so it must be created after all of them.
            connectionFilter = new ConnectionFilter(connectionContext, addressCache, entryStore, probeChecker,
                    captchaManager, captchaResources);
            // The client registry is given the scheduler from the inherited getScheduler call.
            clientRegistry = new ClientRegistry(getScheduler());
            // A failed startup check follows the same pattern as the bootstrap gate: disable on
            // Bukkit, otherwise just return.
            if (!StartupCheck.run(this, true)) {
                if (getServerInfo().getPlatform() == PlatformType.BUKKIT) {
                    disablePlugin();
                }
                return;
            }
            try {
                // Injection happens after every component exists, so traffic reaching the channel
                // finds the filter already built.
                channelInjector = bootstrap.createChannelInjector();
            } catch (Throwable e) {
                ConsoleLogger.exception(e);
                ConsoleLogger.severe(decrypt(52, STRING_KEY), new Object[0]);
                ConsoleLogger.severe(decrypt(53, STRING_KEY), new Object[0]);
                ConsoleLogger.severe(decrypt(54, STRING_KEY) + getServerInfo()
                        + decrypt(55, STRING_KEY), new Object[0]);
                // After logging the failure and the server info, the thread waits fifteen seconds
                // and returns on every platform. The scheduler is never started and markStarted is
                // never called.
                Thread.sleep(15000L);
                return;
            }
            // The scheduler starts only after injection succeeds, and the bootstrap is marked as
            // started only after that.
            antiBotScheduler.start(this);
            bootstrap.markStarted();
            // Records whether a file named by entry 56 exists in the data folder. The check runs
            // once, so a file added later is not seen until the next enable.
            licenseFilePresent = new File(getDataFolder(), decrypt(56, STRING_KEY)).exists();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Releases the components in a fixed order. The scheduler is final and set in the constructor,
     * so it is stopped without a check. Every other component may be null after an early return
     * from onEnable.
     */
    @Override
    public void onDisable() {
        // Stopping the scheduler first keeps its tasks from touching components that are closed
        // below.
        antiBotScheduler.stop();
        if (captchaManager != null) {
            captchaManager.close();
        }
        if (addressCache != null) {
            addressCache.close();
        }
        if (entryStore != null) {
            // The entry store is released by disabling its database rather than by a close call on
            // the store itself.
            entryStore.getDatabase().disable();
        }
        if (probeChecker != null) {
            probeChecker.close();
        }
        // The channel injection is removed last, after the components it routes traffic to have
        // been closed.
        if (channelInjector != null) {
            channelInjector.uninject();
        }
    }

    // Decrypts an entry of the string table once and caches the result.
    private static String decrypt(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the cipher key by XORing the passed key with two further constants. Every call
        // site passes STRING_KEY, so each index uses the same derived key.
        long desKey = key ^ 0x28L ^ 0x478967a66706422fL;
        // Cipher work happens only on the first request for an index. Later calls return the
        // cached string directly.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The exception message is itself produced by a helper call rather than taken from
                // the table.
                throw new RuntimeException(ThetaStrings.beta("", (byte) 83, 66));
            }
            // Same big-endian packing as loadStrings: the highest byte of desKey goes to
            // keyBytes[0] and the lowest to keyBytes[7].
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the slot, decrypts the bytes, reads the result as UTF-8, and stores
            // the string in the cache slot for later calls.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because T is inferred as an unchecked type at each call site, the compiler accepts
        // rethrowing a checked throwable here. The RuntimeException return type lets callers write
        // throw sneakyThrow(x), so the compiler treats that path as ending.
        throw (T) thrown;
    }
}

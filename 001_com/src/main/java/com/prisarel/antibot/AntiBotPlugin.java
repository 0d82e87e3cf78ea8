/*
 * Sets up and tears down an anti-bot plugin module, and resolves its console texts from an encoded
 * table at run time. The static initializer fills the index and key fields, sizes both text tables
 * and runs loadEncoded. enable() then builds the components in dependency order, stops early on
 * several failure paths, and leaves every component not yet built as null, so shutdown() and
 * reload() check for null. Each text(cell, index, key) call finds or lazily links a
 * MutableCallSite kept in Linkage.cells. That site's target, a(), runs a DES decryption and caches
 * the result in decoded[index].
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.nAntiBotAPIHolder;
import com.prisarel.antibot.captcha.generator.exception.CaptchaGenerationException;

import java.io.File;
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
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntiBotPlugin extends Module implements CommandHandler {

    /**
     * Built in the constructor, so it is never null; shutdown() closes it unconditionally, and
     * enable() registers this plugin with it only after the scheduler is created.
     */
    private final AntiBotMonitor cache;
    /**
     * Assigned only when bootstrap.createScheduler() succeeds; it stays null if enable() returns
     * earlier or that call throws.
     */
    private AntiBotHandler3 scheduler;
    /**
     * Built from settings.getStats(); field initializers run before the constructor body, so
     * settings is already set when this is created.
     */
    private final PacketByteCounterHandler commandHandler;
    private final ConnectionState2 settings = new ConnectionState2();
    private final com.prisarel.antibot.bootstrap.BotConnection bootstrap;
    /**
     * Captured once when the instance is constructed, not when enable() runs.
     */
    private final long startTime = System.currentTimeMillis();
    private ConnectionGuard notifier;
    private ConnectionVerifier playerTracker;
    private ConnectionValidator verifier;
    private ChannelResolver httpClient;
    /**
     * True only if enable() reached its last step and the named file existed in the data folder at
     * that moment; it is not rechecked later.
     */
    private boolean dataFileReady;
    private JoinTracker session;
    private VerificationHandler captchaStore;
    private AdapterHandle adapterHandle;

    // Encoded texts, the lazily decoded texts and the base key used to prepare the cipher.
    private static String[] decoded;
    private static String[] encoded;
    private static long baseKey;

    // Index and key parts for every text resolved through its own call site.
    private static int textIndex0 = Integer.reverse(0);
    private static long textKey0;
    private static int textIndex1;
    private static long textKey1;
    private static long textKeyMask1;
    private static int textIndex2;
    private static long textKey2;
    private static long textKeyMask2;
    private static int textIndex3;
    private static long textKey3;
    private static int textIndex4;
    private static int textIndexMask4;
    private static long textKey4;
    private static int textIndex5;
    private static int textIndexMask5;
    private static long textKey5;
    private static int textIndex6;
    private static long textKey6;
    private static long textKeyMask6;
    private static int textIndex7;
    private static int textIndexMask7;
    private static long textKey7;
    private static int textIndex8;
    private static long textKey8;
    private static long textKeyMask8;
    private static int textIndex9;
    private static long textKey9;
    private static long textKeyMask9;
    private static int textIndex10;
    private static int textIndexMask10;
    private static long textKey10;
    private static int textIndex11;
    private static long textKey11;
    private static int textIndex12;
    private static long textKey12;
    private static long textKeyMask12;
    private static int textIndex13;
    private static long textKey13;
    private static long textKeyMask13;
    private static int textIndex14;
    private static long textKey14;
    private static int textIndex15;
    private static int textIndexMask15;
    private static long textKey15;
    private static int textIndex16;
    private static long textKey16;
    private static int textIndex17;
    private static long textKey17;
    /**
     * Passed to Thread.sleep after the unsupported-runtime warnings, so enable() blocks this long
     * and then carries on.
     */
    private static long warningDelay;
    /**
     * Length of the RegistrationFlag array handed to registerListeners; Integer.reverse(0) is 0,
     * so the array is empty.
     */
    private static int emptyFlagCount;
    private static int textIndex18;
    private static int textIndexMask18;
    private static long textKey18;
    private static int textIndex19;
    private static int textIndexMask19;
    private static long textKey19;
    private static int textIndex20;
    private static long textKey20;
    private static long textKeyMask20;
    private static int textIndex21;
    private static int textIndexMask21;
    private static long textKey21;
    private static int textIndex22;
    private static int textIndexMask22;
    private static long textKey22;
    private static int textIndex23;
    private static long textKey23;
    private static int textIndex24;
    private static int textIndexMask24;
    private static long textKey24;
    private static int textIndex25;
    private static long textKey25;
    private static long textKeyMask25;
    private static int textIndex26;
    private static long textKey26;
    private static int textIndex27;
    private static long textKey27;
    private static long textKeyMask27;
    private static int textIndex28;
    private static long textKey28;
    private static long textKeyMask28;
    private static int textIndex29;
    private static long textKey29;
    private static long textKeyMask29;
    private static int textIndex30;
    private static long textKey30;
    private static long textKeyMask30;
    private static int textIndex31;
    private static long textKey31;
    private static long textKeyMask31;
    private static int textIndex32;
    private static long textKey32;
    private static long textKeyMask32;
    private static int textIndex33;
    private static long textKey33;
    private static int textIndex34;
    private static long textKey34;
    private static long textKeyMask34;
    private static int textIndex35;
    private static int textIndexMask35;
    private static long textKey35;
    private static int textIndex36;
    private static long textKey36;
    private static long textKeyMask36;
    private static int textIndex37;
    private static long textKey37;
    private static int textIndex38;
    private static long textKey38;
    private static int textIndex39;
    private static int textIndexMask39;
    private static long textKey39;
    private static int textIndex40;
    private static long textKey40;
    private static long textKeyMask40;
    private static int textIndex41;
    private static long textKey41;
    private static long textKeyMask41;
    private static int textIndex42;
    private static int textIndexMask42;
    private static long textKey42;
    private static int textIndex43;
    private static long textKey43;
    private static long textKeyMask43;
    private static int textIndex44;
    private static long textKey44;
    private static long textKeyMask44;
    private static int textIndex45;
    private static int textIndexMask45;
    private static long textKey45;
    private static int textIndex46;
    private static long textKey46;
    private static long textKeyMask46;
    private static int textIndex47;
    private static long textKey47;
    private static long textKeyMask47;
    private static int textIndex48;
    private static long textKey48;
    private static long textKeyMask48;
    private static int textIndex49;
    private static long textKey49;
    private static long textKeyMask49;
    private static int textIndex50;
    private static int textIndexMask50;
    private static long textKey50;
    private static int textIndex51;
    private static int textIndexMask51;
    private static long textKey51;
    /**
     * Passed to Thread.sleep after the captcha setup errors, before the plugin may be disabled.
     */
    private static long captchaFailureDelay;
    /**
     * Read only as startupCheckFlag != 0 in the StartupGate call.
     */
    private static int startupCheckFlag;
    private static int textIndex52;
    private static long textKey52;
    private static int textIndex53;
    private static long textKey53;
    private static long textKeyMask53;
    private static int textIndex54;
    private static long textKey54;
    private static long textKeyMask54;
    private static int textIndex55;
    private static long textKey55;
    private static long textKeyMask55;
    /**
     * Passed to Thread.sleep after a scheduler creation failure, before enable() returns.
     */
    private static long schedulerFailureDelay;
    private static int textIndex56;
    private static long textKey56;
    /**
     * Length of decoded; a() indexes it by the same index it uses for encoded.
     */
    private static int decodedCount;
    /**
     * Length of encoded; loadEncoded writes entries 0 through 56.
     */
    private static int encodedCount;

    static {
        // Each value is rebuilt at class load by Long.reverse, Integer.reverse or an int rotation.
        // Java masks int shift counts to their low five bits, and ~n + 1 equals -n, so x >>> n | x
        // << -n rotates x right by n mod 32. For example, textIndex1 is 2 rotated right by 225 &
        // 31 = 1: 2 >>> 1 is 1, and 2 << 31 overflows to 0, so cell 2 reads index 1.
        textKey0 = Long.reverse(4740270014414338812L);
        textIndex1 = 2 >>> 225 | 2 << ~225 + 1;
        textKey1 = Long.reverse(4163809262110915324L);
        textKeyMask1 = Long.reverse(8646911284551352320L);
        textIndex2 = (1073741824 >>> 221 | 1073741824 << -221) & ~0;
        textKey2 = Long.reverse(4163809262110915324L);
        textKeyMask2 = Long.reverse(8646911284551352320L);
        textIndex3 = Integer.reverse(-1073741824);
        textKey3 = Long.reverse(4740270014414338812L);
        textIndex4 = Integer.reverse(536870912);
        // Every textIndexMask field is -1 reversed or rotated, and an all-ones pattern stays all
        // ones. Each textIndexN & textIndexMaskN in enable() therefore equals textIndexN.
        textIndexMask4 = (-1 >>> 97 | -1 << -97) & ~0;
        textKey4 = Long.reverse(4740270014414338812L);
        textIndex5 = Integer.reverse(-1610612736);
        textIndexMask5 = Integer.reverse(-1);
        textKey5 = Long.reverse(4740270014414338812L);
        textIndex6 = 3 >>> 191 | 3 << ~191 + 1;
        textKey6 = Long.reverse(4163809262110915324L);
        textKeyMask6 = Long.reverse(8646911284551352320L);
        textIndex7 = 117440512 >>> 152 | 117440512 << -152;
        textIndexMask7 = (-1 >>> 232 | -1 << ~232 + 1) & ~0;
        textKey7 = Long.reverse(4740270014414338812L);
        textIndex8 = (Integer.MIN_VALUE >>> 220 | Integer.MIN_VALUE << ~220 + 1) & ~0;
        textKey8 = Long.reverse(4163809262110915324L);
        textKeyMask8 = Long.reverse(8646911284551352320L);
        textIndex9 = Integer.reverse(-1879048192);
        textKey9 = Long.reverse(4163809262110915324L);
        textKeyMask9 = Long.reverse(8646911284551352320L);
        textIndex10 = (2621440 >>> 178 | 2621440 << ~178 + 1) & ~0;
        textIndexMask10 = (-1 >>> 165 | -1 << ~165 + 1) & ~0;
        textKey10 = Long.reverse(4740270014414338812L);
        textIndex11 = Integer.reverse(-805306368);
        textKey11 = Long.reverse(4740270014414338812L);
        textIndex12 = Integer.reverse(805306368);
        textKey12 = Long.reverse(4163809262110915324L);
        textKeyMask12 = Long.reverse(8646911284551352320L);
        textIndex13 = Integer.reverse(-1342177280);
        textKey13 = Long.reverse(4163809262110915324L);
        textKeyMask13 = Long.reverse(8646911284551352320L);
        textIndex14 = (234881024 >>> 216 | 234881024 << ~216 + 1) & ~0;
        textKey14 = Long.reverse(4740270014414338812L);
        textIndex15 = Integer.reverse(-268435456);
        textIndexMask15 = -1 >>> 49 | -1 << ~49 + 1;
        textKey15 = Long.reverse(4740270014414338812L);
        textIndex16 = Integer.reverse(134217728);
        textKey16 = Long.reverse(4740270014414338812L);
        textIndex17 = (285212672 >>> 216 | 285212672 << ~216 + 1) & ~0;
        textKey17 = Long.reverse(4740270014414338812L);
        warningDelay = Long.reverse(1281274093986906112L);
        emptyFlagCount = Integer.reverse(0);
        textIndex18 = (36 >>> 193 | 36 << ~193 + 1) & ~0;
        textIndexMask18 = Integer.reverse(-1);
        textKey18 = Long.reverse(4740270014414338812L);
        textIndex19 = 19456 >>> 138 | 19456 << ~138 + 1;
        textIndexMask19 = (-1 >>> 189 | -1 << ~189 + 1) & ~0;
        textKey19 = Long.reverse(4740270014414338812L);
        textIndex20 = Integer.reverse(671088640);
        textKey20 = Long.reverse(4163809262110915324L);
        textKeyMask20 = Long.reverse(8646911284551352320L);
        textIndex21 = (86016 >>> 172 | 86016 << ~172 + 1) & ~0;
        textIndexMask21 = (-1 >>> 36 | -1 << ~36 + 1) & ~0;
        textKey21 = Long.reverse(4740270014414338812L);
        textIndex22 = Integer.reverse(1744830464);
        textIndexMask22 = Integer.reverse(-1);
        textKey22 = Long.reverse(4740270014414338812L);
        textIndex23 = Integer.reverse(-402653184);
        textKey23 = Long.reverse(4740270014414338812L);
        textIndex24 = (402653184 >>> 120 | 402653184 << ~120 + 1) & ~0;
        textIndexMask24 = Integer.reverse(-1);
        textKey24 = Long.reverse(4740270014414338812L);
        textIndex25 = Integer.reverse(-1744830464);
        textKey25 = Long.reverse(4163809262110915324L);
        textKeyMask25 = Long.reverse(8646911284551352320L);
        textIndex26 = (53248 >>> 235 | 53248 << ~235 + 1) & ~0;
        textKey26 = Long.reverse(4740270014414338812L);
        textIndex27 = Integer.reverse(-671088640);
        textKey27 = Long.reverse(4163809262110915324L);
        textKeyMask27 = Long.reverse(8646911284551352320L);
        textIndex28 = Integer.reverse(939524096);
        textKey28 = Long.reverse(4163809262110915324L);
        textKeyMask28 = Long.reverse(8646911284551352320L);
        textIndex29 = Integer.reverse(-1207959552);
        textKey29 = Long.reverse(4163809262110915324L);
        textKeyMask29 = Long.reverse(8646911284551352320L);
        textIndex30 = -1073741821 >>> 221 | -1073741821 << ~221 + 1;
        textKey30 = Long.reverse(4163809262110915324L);
        textKeyMask30 = Long.reverse(8646911284551352320L);
        textIndex31 = Integer.reverse(-134217728);
        textKey31 = Long.reverse(4163809262110915324L);
        textKeyMask31 = Long.reverse(8646911284551352320L);
        textIndex32 = Integer.reverse(67108864);
        textKey32 = Long.reverse(4163809262110915324L);
        textKeyMask32 = Long.reverse(8646911284551352320L);
        textIndex33 = Integer.reverse(-2080374784);
        textKey33 = Long.reverse(4740270014414338812L);
        textIndex34 = Integer.reverse(1140850688);
        textKey34 = Long.reverse(4163809262110915324L);
        textKeyMask34 = Long.reverse(8646911284551352320L);
        textIndex35 = Integer.reverse(-1006632960);
        textIndexMask35 = (-1 >>> 166 | -1 << ~166 + 1) & ~0;
        textKey35 = Long.reverse(4740270014414338812L);
        textIndex36 = Integer.reverse(603979776);
        textKey36 = Long.reverse(4163809262110915324L);
        textKeyMask36 = Long.reverse(8646911284551352320L);
        textIndex37 = Integer.reverse(-1543503872);
        textKey37 = Long.reverse(4740270014414338812L);
        textIndex39 = (19456 >>> 169 | 19456 << -169) & ~0;
        textIndexMask39 = -1 >>> 254 | -1 << ~254 + 1;
        textKey39 = Long.reverse(4740270014414338812L);
        textIndex40 = Integer.reverse(-469762048);
        textKey40 = Long.reverse(4163809262110915324L);
        textKeyMask40 = Long.reverse(8646911284551352320L);
        textIndex38 = Integer.reverse(335544320);
        textKey38 = Long.reverse(4740270014414338812L);
        textIndex41 = Integer.reverse(-1811939328);
        textKey41 = Long.reverse(4163809262110915324L);
        textKeyMask41 = Long.reverse(8646911284551352320L);
        textIndex42 = Integer.reverse(1409286144);
        textIndexMask42 = (-1 >>> 222 | -1 << ~222 + 1) & ~0;
        textKey42 = Long.reverse(4740270014414338812L);
        textIndex43 = Integer.reverse(-738197504);
        textKey43 = Long.reverse(4163809262110915324L);
        textKeyMask43 = Long.reverse(8646911284551352320L);
        textIndex44 = (23068672 >>> 147 | 23068672 << ~147 + 1) & ~0;
        textKey44 = Long.reverse(4163809262110915324L);
        textKeyMask44 = Long.reverse(8646911284551352320L);
        textIndex45 = (90 >>> 193 | 90 << ~193 + 1) & ~0;
        textIndexMask45 = Integer.reverse(-1);
        textKey45 = Long.reverse(4740270014414338812L);
        textIndex46 = Integer.reverse(1946157056);
        textKey46 = Long.reverse(4163809262110915324L);
        textKeyMask46 = Long.reverse(8646911284551352320L);
        textIndex47 = Integer.reverse(-201326592);
        textKey47 = Long.reverse(4163809262110915324L);
        textKeyMask47 = Long.reverse(8646911284551352320L);
        textIndex48 = (24576 >>> 169 | 24576 << -169) & ~0;
        textKey48 = Long.reverse(4163809262110915324L);
        textKeyMask48 = Long.reverse(8646911284551352320L);
        textIndex49 = (100352 >>> 203 | 100352 << ~203 + 1) & ~0;
        textKey49 = Long.reverse(4163809262110915324L);
        textKeyMask49 = Long.reverse(8646911284551352320L);
        textIndex50 = Integer.reverse(1275068416);
        textIndexMask50 = (-1 >>> 48 | -1 << ~48 + 1) & ~0;
        textKey50 = Long.reverse(4740270014414338812L);
        textIndex51 = (1610612742 >>> 125 | 1610612742 << ~125 + 1) & ~0;
        textIndexMask51 = Integer.reverse(-1);
        textKey51 = Long.reverse(4740270014414338812L);
        captchaFailureDelay = Long.reverse(913667774402789376L);
        // 56 & 31 is 24, so 1 << 24 shifted right by 24 gives 1, and the left shift by 8 overflows
        // to 0. The flag is 1, and StartupGate.allows receives true.
        startupCheckFlag = 16777216 >>> 56 | 16777216 << -56;
        textIndex52 = 6815744 >>> 209 | 6815744 << -209;
        textKey52 = Long.reverse(4740270014414338812L);
        textIndex53 = Integer.reverse(-1409286144);
        textKey53 = Long.reverse(4163809262110915324L);
        textKeyMask53 = Long.reverse(8646911284551352320L);
        textIndex54 = (13824 >>> 8 | 13824 << ~8 + 1) & ~0;
        textKey54 = Long.reverse(4163809262110915324L);
        textKeyMask54 = Long.reverse(8646911284551352320L);
        textIndex55 = Integer.reverse(-335544320);
        textKey55 = Long.reverse(4163809262110915324L);
        textKeyMask55 = Long.reverse(8646911284551352320L);
        schedulerFailureDelay = Long.reverse(1827335548805578752L);
        textIndex56 = Integer.reverse(469762048);
        textKey56 = Long.reverse(4740270014414338812L);
        // Reversing 0x9C000000 gives 0x39, which is 57. For encodedCount, 224 & 31 is 0, so the
        // value stays 57. Both tables hold 57 entries, one per encoded[0..56] slot.
        decodedCount = Integer.reverse(-1677721600);
        encodedCount = 57 >>> 224 | 57 << -224;
        // The arrays are allocated after both counts are set and before loadEncoded runs, because
        // loadEncoded writes into encoded directly.
        decoded = new String[decodedCount];
        encoded = new String[encodedCount];
        loadEncoded();
    }

    /**
     * Only the monitor and the packet counter are built here; every other component waits for
     * enable().
     */
    public AntiBotPlugin(com.prisarel.antibot.bootstrap.BotConnection bootstrap) {
        commandHandler = new PacketByteCounterHandler(settings.getStats());
        cache = new AntiBotMonitor();
        this.bootstrap = bootstrap;
    }

    @Override
    public void shutdown() {
        // The null checks below are needed because enable() can return before any of these
        // components is assigned.
        cache.close();
        if (notifier != null) {
            notifier.getHandle().disable();
        }
        if (playerTracker != null) {
            playerTracker.stop();
        }
        if (scheduler != null) {
            scheduler.stop();
        }
    }

    public com.prisarel.antibot.bootstrap.BotConnection getBootstrap() {
        return bootstrap;
    }

    public JoinTracker getSession() {
        return session;
    }

    public long getStartTime() {
        return startTime;
    }

    // Bootstrap for the text call sites: binds each site to the static decoder "a".
    private static Object d(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found handle to the type the caller asked for. Linkage.site then
        // checks that the target type equals that requested type, (int, long) -> String, which
        // invokeExact in text() requires.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotPlugin.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextVault.sixthPart("",
                    (byte) 77, 70), AntiBotPlugin.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The RuntimeException carries the requested name and type. Linkage.site wraps it in a
            // BootstrapMethodError, which text() stores in the cell as a LinkageError.
            throw new RuntimeException(TextBank.firstPart("",
                    (byte) 77, 65) + name
                    + TextRack.secondPart("", (byte) 77, 66)
                    + type.toString(), e);
        }
    }

    @Override
    public void enable() {
        try {
            // The API holder is set before any other step, so it is installed even when enable()
            // later returns early.
            nAntiBotAPIHolder.init(new AntiBotHandler2(this));
            ServerFork fork = getEnvironment().getServerInfo().getFork();
            // Text 0 is used as a prefix for the banner lines that follow; the third argument of
            // each text call is the key, formed as textKeyN alone or textKeyN ^ textKeyMaskN.
            String prefix = text(0, textIndex0, textKey0);
            Console.info(prefix + text(2, textIndex1, textKey1 ^ textKeyMask1));
            Console.info(prefix + text(3, textIndex2, textKey2 ^ textKeyMask2));
            Console.info(prefix + text(4, textIndex3, textKey3));
            Console.info(prefix + text(5, textIndex4 & textIndexMask4, textKey4));
            Console.info(prefix + text(6, textIndex5 & textIndexMask5, textKey5));
            Console.info(prefix + text(7, textIndex6, textKey6 ^ textKeyMask6));
            // The fork text and name are appended only when the fork is not ServerFork.NONE;
            // otherwise a different fixed text follows the version.
            Console.info(prefix + text(8, textIndex7 & textIndexMask7, textKey7) + server.getVersion()
                    + (fork != ServerFork.NONE
                    ? text(9, textIndex8, textKey8 ^ textKeyMask8) + fork
                    : text(10, textIndex9, textKey9 ^ textKeyMask9)));
            Console.info(text(11, textIndex10 & textIndexMask10, textKey10));
            // When the bootstrap is not ready, the plugin disables itself only on the PRIMARY
            // platform type; on other types it simply stops here with every component still null.
            if (!bootstrap.isReady()) {
                if (getPlatform().getType() == PlatformType.PRIMARY) {
                    disablePlugin();
                }
                return;
            }
            // A disabled bootstrap ends startup without calling disablePlugin.
            if (bootstrap.isDisabled()) {
                return;
            }
            // Unsupported runtimes get warnings and a pause, but startup continues afterward.
            if (RuntimeCheck.isUnsupported()) {
                Console.warn(text(12, textIndex11, textKey11));
                Console.warn(text(13, textIndex12, textKey12 ^ textKeyMask12));
                Console.warn(text(14, textIndex13, textKey13 ^ textKeyMask13)
                        + RuntimeCheck.getDetails());
                Console.warn(text(15, textIndex14, textKey14));
                Console.warn(text(16, textIndex15 & textIndexMask15, textKey15));
                Console.warn(text(17, textIndex16, textKey16) + getPlatform());
                Console.warn(text(18, textIndex17, textKey17));
                Thread.sleep(warningDelay);
            }
            PluginConfig config = getPluginConfig();
            server.registerListeners(new CoreListener(),
                    new RegistrationFlag[emptyFlagCount]);
            // Build order matters: notifier, captchaStore, playerTracker and session all take the
            // verifier, and session also needs notifier, playerTracker and captchaStore, so each
            // must exist first.
            verifier = new ConnectionValidator(config);
            notifier = new ConnectionGuard(getDataFolder(), config, settings, verifier);
            CaptchaOptions captchaOptions = bootstrap.getCaptchaOptions();
            // Only CaptchaGenerationException is handled here. The handler logs Java and OS
            // details read with System.getProperty, each with a fallback text, then pauses, may
            // disable the plugin, and returns with session and later fields still null.
            try {
                captchaStore = new VerificationHandler(this, config, verifier, captchaOptions);
            } catch (CaptchaGenerationException e) {
                e.printStackTrace();
                Console.error(text(19, textIndex18 & textIndexMask18, textKey18));
                Console.error(text(20, textIndex19 & textIndexMask19, textKey19));
                Console.error(text(21, textIndex20, textKey20 ^ textKeyMask20));
                Console.error(text(22, textIndex21 & textIndexMask21, textKey21)
                        + System.getProperty(text(23, textIndex22 & textIndexMask22, textKey22),
                        text(24, textIndex23, textKey23))
                        + text(25, textIndex24 & textIndexMask24, textKey24)
                        + System.getProperty(text(26, textIndex25, textKey25 ^ textKeyMask25),
                        text(27, textIndex26, textKey26))
                        + text(28, textIndex27, textKey27 ^ textKeyMask27)
                        + System.getProperty(text(29, textIndex28, textKey28 ^ textKeyMask28),
                        text(30, textIndex29, textKey29 ^ textKeyMask29))
                        + text(31, textIndex30, textKey30 ^ textKeyMask30));
                Console.error(text(32, textIndex31, textKey31 ^ textKeyMask31)
                        + System.getProperty(text(33, textIndex32, textKey32 ^ textKeyMask32),
                        text(34, textIndex33, textKey33)));
                Console.error(text(35, textIndex34, textKey34 ^ textKeyMask34)
                        + System.getProperty(text(36, textIndex35 & textIndexMask35, textKey35),
                        text(37, textIndex36, textKey36 ^ textKeyMask36)));
                Console.error(text(38, textIndex37, textKey37));
                // The extra error lines are printed only when the looked-up property, lowercased
                // with Locale.ENGLISH, starts with text 39.
                if (System.getProperty(text(40, textIndex39 & textIndexMask39, textKey39),
                        text(41, textIndex40, textKey40 ^ textKeyMask40)).toLowerCase(Locale.ENGLISH)
                        .startsWith(text(39, textIndex38, textKey38))) {
                    Console.error(text(42, textIndex41, textKey41 ^ textKeyMask41));
                    Console.error(text(43, textIndex42 & textIndexMask42, textKey42));
                    Console.error(text(44, textIndex43, textKey43 ^ textKeyMask43));
                    Console.error(text(45, textIndex44, textKey44 ^ textKeyMask44));
                    Console.error(text(46, textIndex45 & textIndexMask45, textKey45));
                    Console.error(text(47, textIndex46, textKey46 ^ textKeyMask46));
                    Console.error(text(48, textIndex47, textKey47 ^ textKeyMask47));
                }
                Console.error(text(49, textIndex48, textKey48 ^ textKeyMask48));
                Console.error(text(50, textIndex49, textKey49 ^ textKeyMask49));
                Console.error(text(51, textIndex50 & textIndexMask50, textKey50));
                Console.error(text(52, textIndex51 & textIndexMask51, textKey51));
                Thread.sleep(captchaFailureDelay);
                if (getPlatform().getType() == PlatformType.PRIMARY) {
                    disablePlugin();
                }
                return;
            }
            playerTracker = new ConnectionVerifier(this, verifier);
            httpClient = new DefaultChannelResolver(this);
            session = new JoinTracker(settings, verifier, notifier, playerTracker, captchaStore,
                    captchaOptions);
            adapterHandle = new AdapterHandle(getPlatformAdapter());
            // A refusal from StartupGate ends startup on the same terms as the not-ready case: the
            // plugin is disabled only on PRIMARY, and scheduler remains null.
            if (!StartupGate.allows(this, startupCheckFlag != 0)) {
                if (getPlatform().getType() == PlatformType.PRIMARY) {
                    disablePlugin();
                }
                return;
            }
            // Any Throwable from createScheduler is caught, logged, followed by a pause, and then
            // enable() returns without disabling the plugin. cache.register and finishStartup are
            // skipped in that case.
            try {
                scheduler = bootstrap.createScheduler();
            } catch (Throwable e) {
                e.printStackTrace();
                Console.error(text(53, textIndex52, textKey52));
                Console.error(text(54, textIndex53, textKey53 ^ textKeyMask53));
                Console.error(text(55, textIndex54, textKey54 ^ textKeyMask54) + getPlatform()
                        + text(56, textIndex55, textKey55 ^ textKeyMask55));
                Thread.sleep(schedulerFailureDelay);
                return;
            }
            // Registration and finishStartup run only once every component above is built.
            cache.register(this);
            bootstrap.finishStartup();
            dataFileReady = new File(getDataFolder(), text(57, textIndex56, textKey56)).exists();
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decodes and caches the text at the given index; looked up by name from the call site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is mixed with two fixed values to form the 64-bit seed. Only the first call for
        // each index runs the cipher; later calls return the cached string.
        long seed = key ^ 0x1eL ^ 0x536756953bce3471L;
        if (decoded[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextLedger.fourthPart("",
                        (byte) 57, 68));
            }
            // The seed's bytes are laid out most significant first: byte i is (seed << 8i) >>> 56.
            // For a seed of 0x0102030405060708, keyBytes becomes 01, 02, ..., 08, which is the
            // eight bytes DESKeySpec needs.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (seed << byteIndex * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The Base64-decoded entry is decrypted, and the
            // resulting bytes are read as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decoded[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encoded[index])),
                    StandardCharsets.UTF_8);
        }
        return decoded[index];
    }

    public PacketByteCounterHandler getCommandHandler() {
        return commandHandler;
    }

    public ConnectionState2 getSettings() {
        return settings;
    }

    public ConnectionValidator getVerifier() {
        return verifier;
    }

    public AntiBotMonitor getCache() {
        return cache;
    }

    // Fills the encoded text table; only the first section runs.
    private static void loadEncoded() {
        try {
            // The seed is formed from baseKey in the same way as in a(), minus the extra 0x1e
            // term, and the key bytes are laid out by the same loop.
            baseKey = 4565622191085523868L;
            long seed = baseKey ^ 0x536756953bce3471L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (int) (seed << byteIndex * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int sections = 1;
            for (int section = 0; section < sections; section++) {
                switch (section) {
                    case 0:
                        // Each entry is one string returned by a part method of a helper class;
                        // a() later reads the entry at the same index it caches in decoded.
                        encoded[0] = TextPool.firstPart("", (byte) 125, 65);
                        encoded[1] = TextBank.thirdPart("", (byte) 125, 67);
                        encoded[2] = TextStore.firstPart("", (byte) 125, 65);
                        encoded[3] = TextVault.firstPart("", (byte) 125, 65);
                        encoded[4] = TextBank.secondPart("", (byte) 125, 66);
                        encoded[5] = TextShelf.fifthPart("", (byte) 125, 69);
                        encoded[6] = TextCrate.fourthPart("", (byte) 125, 68);
                        encoded[7] = TextChest.fourthPart("", (byte) 125, 68);
                        encoded[8] = TextBin.thirdPart("", (byte) 125, 67);
                        encoded[9] = TextRack.fourthPart("", (byte) 125, 68);
                        encoded[10] = TextCase.fifthPart("", (byte) 125, 69);
                        encoded[11] = TextPack.fifthPart("", (byte) 125, 69);
                        encoded[12] = TextBank.firstPart("", (byte) 125, 65);
                        encoded[13] = TextBatch.firstPart("", (byte) 125, 65);
                        encoded[14] = TextBundle.sixthPart("", (byte) 125, 70);
                        encoded[15] = TextStack.fifthPart("", (byte) 125, 69);
                        encoded[16] = TextReserve.thirdPart("", (byte) 125, 67);
                        encoded[17] = TextDepot.thirdPart("", (byte) 125, 67);
                        encoded[18] = TextArchive.fifthPart("", (byte) 125, 69);
                        encoded[19] = TextRack.sixthPart("", (byte) 125, 70);
                        encoded[20] = TextVault.sixthPart("", (byte) 125, 70);
                        encoded[21] = TextLedger.secondPart("", (byte) 125, 66);
                        encoded[22] = TextRoll.thirdPart("", (byte) 125, 67);
                        encoded[23] = TextRack.firstPart("", (byte) 125, 65);
                        encoded[24] = TextDepot.fifthPart("", (byte) 125, 69);
                        encoded[25] = TextSheet.fifthPart("", (byte) 125, 69);
                        encoded[26] = TextBin.firstPart("", (byte) 125, 65);
                        encoded[27] = TextTable.fourthPart("", (byte) 125, 68);
                        encoded[28] = TextLedger.sixthPart("", (byte) 125, 70);
                        encoded[29] = TextList.firstPart("", (byte) 125, 65);
                        encoded[30] = TextDepot.fourthPart("", (byte) 125, 68);
                        encoded[31] = TextBundle.fourthPart("", (byte) 125, 68);
                        encoded[32] = TextBag.thirdPart("", (byte) 125, 67);
                        encoded[33] = TextBag.sixthPart("", (byte) 125, 70);
                        encoded[34] = TextCrate.firstPart("", (byte) 125, 65);
                        encoded[35] = TextTable.sixthPart("", (byte) 125, 70);
                        encoded[36] = TextPool.fourthPart("", (byte) 125, 68);
                        encoded[37] = TextHold.sixthPart("", (byte) 125, 70);
                        encoded[38] = TextKeep.fifthPart("", (byte) 125, 69);
                        encoded[39] = TextPack.fourthPart("", (byte) 125, 68);
                        encoded[40] = TextSheet.fourthPart("", (byte) 125, 68);
                        encoded[41] = TextBag.fifthPart("", (byte) 125, 69);
                        encoded[42] = TextChest.fifthPart("", (byte) 125, 69);
                        encoded[43] = TextSupply.fifthPart("", (byte) 125, 69);
                        encoded[44] = TextBag.firstPart("", (byte) 125, 65);
                        encoded[45] = TextHold.fifthPart("", (byte) 125, 69);
                        encoded[46] = TextRoll.fourthPart("", (byte) 125, 68);
                        encoded[47] = TextPack.fifthPart("", (byte) 125, 69);
                        encoded[48] = TextCache.sixthPart("", (byte) 125, 70);
                        encoded[49] = TextSheet.firstPart("", (byte) 125, 65);
                        encoded[50] = TextPack.sixthPart("", (byte) 125, 70);
                        encoded[51] = TextShelf.fifthPart("", (byte) 125, 69);
                        encoded[52] = TextBundle.secondPart("", (byte) 125, 66);
                        encoded[53] = TextBank.fourthPart("", (byte) 125, 68);
                        encoded[54] = TextCase.firstPart("", (byte) 125, 65);
                        encoded[55] = TextCase.fifthPart("", (byte) 125, 69);
                        encoded[56] = TextList.fourthPart("", (byte) 125, 68);
                        break;
                    case 1:
                        encoded[0] = TextSupply.fourthPart("", (byte) 125, 68);
                        encoded[1] = TextBin.thirdPart("", (byte) 125, 67);
                        encoded[2] = TextBatch.sixthPart("", (byte) 125, 70);
                        encoded[3] = TextRoll.fourthPart("", (byte) 125, 68);
                        encoded[4] = TextLedger.secondPart("", (byte) 125, 66);
                        encoded[5] = TextPack.fifthPart("", (byte) 125, 69);
                        encoded[6] = TextBatch.fifthPart("", (byte) 125, 69);
                        encoded[7] = TextChest.fourthPart("", (byte) 125, 68);
                        encoded[8] = TextVault.sixthPart("", (byte) 125, 70);
                        encoded[9] = TextMap.firstPart("", (byte) 125, 65);
                        encoded[10] = TextBox.secondPart("", (byte) 125, 66);
                        encoded[11] = TextList.fourthPart("", (byte) 125, 68);
                        encoded[12] = TextShelf.fourthPart("", (byte) 125, 68);
                        encoded[13] = TextRack.secondPart("", (byte) 125, 66);
                        encoded[14] = TextMap.secondPart("", (byte) 125, 66);
                        encoded[15] = TextCache.fourthPart("", (byte) 125, 68);
                        encoded[16] = TextBin.thirdPart("", (byte) 125, 67);
                        encoded[17] = TextArchive.fourthPart("", (byte) 125, 68);
                        encoded[18] = TextShelf.firstPart("", (byte) 125, 65);
                        encoded[19] = TextVault.thirdPart("", (byte) 125, 67);
                        encoded[20] = TextVault.secondPart("", (byte) 125, 66);
                        encoded[21] = TextCache.thirdPart("", (byte) 125, 67);
                        encoded[22] = TextVault.firstPart("", (byte) 125, 65);
                        encoded[23] = TextStore.sixthPart("", (byte) 125, 70);
                        encoded[24] = TextBox.fifthPart("", (byte) 125, 69);
                        encoded[25] = TextMap.secondPart("", (byte) 125, 66);
                        encoded[26] = TextBatch.secondPart("", (byte) 125, 66);
                        encoded[27] = TextHold.secondPart("", (byte) 125, 66);
                        encoded[28] = TextVault.fifthPart("", (byte) 125, 69);
                        encoded[29] = TextPool.fifthPart("", (byte) 125, 69);
                        encoded[30] = TextStack.firstPart("", (byte) 125, 65);
                        encoded[31] = TextBag.thirdPart("", (byte) 125, 67);
                        encoded[32] = TextStack.fifthPart("", (byte) 125, 69);
                        encoded[33] = TextReserve.fifthPart("", (byte) 125, 69);
                        encoded[34] = TextBasket.sixthPart("", (byte) 125, 70);
                        encoded[35] = TextCrate.secondPart("", (byte) 125, 66);
                        encoded[36] = TextCrate.sixthPart("", (byte) 125, 70);
                        encoded[37] = TextCase.secondPart("", (byte) 125, 66);
                        encoded[38] = TextTable.secondPart("", (byte) 125, 66);
                        encoded[39] = TextStore.secondPart("", (byte) 125, 66);
                        encoded[40] = TextStore.secondPart("", (byte) 125, 66);
                        encoded[41] = TextReserve.thirdPart("", (byte) 125, 67);
                        encoded[42] = TextPool.thirdPart("", (byte) 125, 67);
                        encoded[43] = TextBin.sixthPart("", (byte) 125, 70);
                        encoded[44] = TextBin.firstPart("", (byte) 125, 65);
                        encoded[45] = TextChest.fifthPart("", (byte) 125, 69);
                        encoded[46] = TextBasket.fifthPart("", (byte) 125, 69);
                        encoded[47] = TextHold.fifthPart("", (byte) 125, 69);
                        encoded[48] = TextHold.fifthPart("", (byte) 125, 69);
                        encoded[49] = TextBank.sixthPart("", (byte) 125, 70);
                        encoded[50] = TextMap.secondPart("", (byte) 125, 66);
                        encoded[51] = TextBin.secondPart("", (byte) 125, 66);
                        encoded[52] = TextBundle.sixthPart("", (byte) 125, 70);
                        encoded[53] = TextPool.firstPart("", (byte) 125, 65);
                        encoded[54] = TextReserve.secondPart("", (byte) 125, 66);
                        encoded[55] = TextBank.fifthPart("", (byte) 125, 69);
                        encoded[56] = TextStore.sixthPart("", (byte) 125, 70);
                        break;
                    case 2:
                        encoded[0] = TextKeep.fourthPart("", (byte) 125, 68);
                        break;
                    case 4:
                        encoded[0] = TextPack.secondPart("", (byte) 125, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public boolean isDataFileReady() {
        return dataFileReady;
    }

    public AntiBotHandler3 getScheduler() {
        return scheduler;
    }

    public VerificationHandler getCaptchaStore() {
        return captchaStore;
    }

    public ChannelResolver getHttpClient() {
        return httpClient;
    }

    public AdapterHandle getAdapterHandle() {
        return adapterHandle;
    }

    /**
     * The components are null-checked because reload can arrive after an enable() that stopped
     * early; only the components that were built are refreshed.
     */
    @Override
    public void reload(AntiBotPlugin plugin) {
        if (session != null) {
            session.reload(plugin);
        }
        if (captchaStore != null) {
            captchaStore.reload(plugin);
        }
        if (playerTracker != null) {
            playerTracker.refresh();
        }
    }

    public ConnectionGuard getNotifier() {
        return notifier;
    }

    public ConnectionVerifier getPlayerTracker() {
        return playerTracker;
    }

    /**
     * The type parameter is erased, so the cast never checks anything and the original Throwable,
     * checked or not, escapes without being declared. The RuntimeException return type lets
     * callers write "throw sneakyThrow(x)", so the compiler sees that path end.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves a text through the call site stored in the given cell; cell 1 holds the bootstrap handle.
    private static String text(int cell, int index, long key) {
        // enable() calls this with cells 0 and 2 through 57, never 1, so the bootstrap handle in
        // cell 1 is never overwritten. The 58 cells cover exactly that range.
        Linkage linked = Linkage.cells.get(cell);
        if (linked == null) {
            try {
                // Linkage.site checks the new call site before it is stored. A LinkageError, such
                // as a BootstrapMethodError, is stored too, so every later call on this cell
                // rethrows the same error instead of relinking.
                linked = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                        decodeType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(cell, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int, long) -> String exactly; the cast to
            // String and the int and long arguments give that match.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Exceptions from the cipher inside a() are rethrown unchanged through pass, without
            // wrapping.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // The handle is looked up once and shared by all text cells. A lookup failure is turned
        // into a matching LinkageError and kept, so every later text link fails the same way.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotPlugin.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // These parameter types match d(MethodHandles.Lookup, String, MethodType), and the return
        // type is Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        // This must match a(int, long): the type in the text cells has to agree with the target
        // that d() adapts.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    // Lazily linked call sites and handles, one cell each; a failed link is kept and rethrown on every use.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(58);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first Linkage stored in a cell. A thread that loses the
            // race gets the winner's value from cells.get, so concurrent callers all share one
            // site or one error.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on each access; a cell is never retried once linking
            // has failed.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments must be, in order, lookup, name and type; index 2 must be the MethodType,
         * which is compared with the target type of the returned call site.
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
         * A LinkageError cause is returned as is. Otherwise the exception is mapped by kind:
         * illegal access, missing method and missing field each become their Error counterpart,
         * and any other kind becomes IncompatibleClassChangeError.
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
            // The new error's cause is the original exception's cause when there is one, and
            // otherwise the original exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * This works like sneakyThrow: it rethrows the exception from an invoked target as is, so
         * text() needs no throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

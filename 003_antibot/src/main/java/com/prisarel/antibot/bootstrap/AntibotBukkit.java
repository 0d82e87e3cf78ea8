/*
 * Bukkit-side bootstrap for the antibot plugin, built on AntiBotPlugin2. The constructor builds
 * the superclass and a BotResourceVerifier from pooled strings, then hands a new AntiBotPlugin to
 * handle(). The platform hooks inject a ChannelInjector, map a session to its netty Channel,
 * report the server port and wait on stop when a BukkitCompat flag is set. close() registers the
 * listener, edits a YAML file, flushes config and, when ProtectionFlagQ is enabled, checks which
 * ServerEntry modules are allowed. All text comes through decryptStringN methods, which link a
 * call site once per Linkage cell and decrypt Base64 entries that initStrings fills during static
 * initialisation.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.AntiBotConfig;
import com.prisarel.antibot.AntiBotGuard2;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.AntiBotPlugin2;
import com.prisarel.antibot.AntibotListener;
import com.prisarel.antibot.BotDetector;
import com.prisarel.antibot.BotResourceVerifier;
import com.prisarel.antibot.BotSession;
import com.prisarel.antibot.ChallengeStore;
import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.ChannelInjector2;
import com.prisarel.antibot.CipherUtil;
import com.prisarel.antibot.ComponentPacketWriter;
import com.prisarel.antibot.ConnectionLimiter;
import com.prisarel.antibot.DataEntry;
import com.prisarel.antibot.DataFileSource;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.ExceptionMessageDecoder;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.MessageCodec;
import com.prisarel.antibot.PlayerHandle;
import com.prisarel.antibot.ServerEntry;
import com.prisarel.antibot.StringDecoder22;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoder6;
import com.prisarel.antibot.StringDecoder7;
import com.prisarel.antibot.StringDecoder8;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderB4;
import com.prisarel.antibot.StringDecoderB5;
import com.prisarel.antibot.StringDecoderB6;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.StringDecoderG2;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.StringDecoderK;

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
 * The instance methods cast getInstance() to AntiBotPlugin, and getChannel casts the plugin's
 * getConfigSnapshot() to ChannelInjector, so each of these throws ClassCastException if a
 * different type is held there.
 */
public class AntibotBukkit extends AntiBotPlugin2 implements AntibotBootstrap {

    /**
     * Three ServerEntry modules, each assigned once in the static initialiser from four pooled
     * strings and a DataEntry array whose size is a constant; close() chooses among them from the
     * parsed status numbers.
     */
    private static final DataFileSource entryA;
    private static final DataFileSource entryB;
    private static final DataFileSource entryC;

    /**
     * By the time this runs, class initialisation has filled the string pools, so each
     * decryptStringN call here can link its call site and decrypt its entry on first use.
     */
    public AntibotBukkit(BukkitLoader loader) {
        // Each decryptStringN call takes an int and a long seed. Where the seed is written as two
        // constants XORed, only their XOR reaches the target. The superclass string uses cell 13,
        // and the seven verifier strings use cells 14 to 20.
        super(loader, decryptString12(intConst61, longConst14 ^ longConst48),
                new BotResourceVerifier(decryptString13(intConst76, longConst116 ^ longConst114), decryptString14(intConst35, longConst67),
                        decryptString15(intConst12 & intConst1, longConst65), decryptString16(intConst73, longConst101 ^ longConst105),
                        decryptString17(intConst64, longConst45 ^ longConst96), decryptString18(intConst52, longConst115),
                        decryptString19(intConst98, longConst58 ^ longConst11)));
        // Runs only after super(...) has returned, so the AntiBotPlugin is handed a bootstrap
        // whose superclass state is already set up.
        handle(new AntiBotPlugin(this));
    }

    /**
     * Builds and injects a new ChannelInjector on every call and returns that same object, so this
     * implementation never returns null despite the annotation.
     */
    @Override
    @Nullable
    public ChannelInjector2 findSession() {
        ChannelInjector ci = new ChannelInjector((AntiBotPlugin) getInstance());
        ci.inject();
        return ci;
    }

    @Override
    public Channel getChannel(BotSession botSession) {
        // Reads the session handle as a Bukkit Player and asks the injector held by the plugin's
        // config snapshot for that player's channel; either cast fails with ClassCastException on
        // another type.
        return ((ChannelInjector) ((AntiBotPlugin) getInstance()).getConfigSnapshot()).getChannel((Player) botSession.getHandle());
    }

    /**
     * Returns the port the Bukkit server is bound to, as read from getServer(), not a version
     * number.
     */
    @Override
    public int getVersion2() {
        return getServer().getPort();
    }

    @Override
    protected void onStop() {
        // The wait happens before super.onStop(), so the superclass shutdown runs only after
        // awaitShutdown returns. When both flags are false, no wait happens.
        if (BukkitCompat.readBooleanFlag() || BukkitCompat.readConfigFlag()) {
            awaitShutdown(intConst92);
        }
        super.onStop();
    }

    @Override
    public boolean isActive() {
        // If both BukkitCompat flags are false, the result comes from intConst110 with no side
        // effects. Otherwise the method logs a pooled message (cell 29), sleeps longConst41
        // milliseconds and returns the intConst71 test.
        try {
            if (!BukkitCompat.readBooleanFlag() && !BukkitCompat.readConfigFlag()) {
                return intConst110 != 0;
            }
            Logger2.logError(decryptString28(intConst80, longConst50 ^ longConst30), new Object[intConst9]);
            Thread.sleep(longConst41);
            return intConst71 != 0;
        } catch (Throwable thrown) {
            // rethrow throws the caught throwable itself, not a wrapper, so an
            // InterruptedException from the sleep reaches the caller even though isActive declares
            // no checked exceptions.
            throw rethrow(thrown);
        }
    }

    @Override
    protected DataFileSource[] getModules() {
        // Returns a new array of length intConst33 on each call; any slots it has stay null
        // because nothing writes them.
        return new DataFileSource[intConst33];
    }

    @Override
    public void close() {
        // The steps run in a fixed order: register the listener, edit the YAML file, enable the
        // plugin and queue the flush, and only then check modules when ProtectionFlagQ is enabled.
        AntiBotPlugin plugin = (AntiBotPlugin) getInstance();
        // The listener receives both the plugin and this bootstrap; the PlayerHandle varargs array
        // is freshly allocated with a constant length and holds only nulls.
        registerListener(new AntibotListener(plugin, this), new PlayerHandle[intConst94]);

        // Resolves the pooled file name (cell 21) in the directory two levels above getDataFile():
        // the first getParentFile() is the file's folder and the second is that folder's parent.
        File file = new File(getDataFile().getParentFile().getParentFile(), decryptString20(intConst42, longConst69));
        // A missing file is left alone; nothing here creates it, so the YAML edit happens only
        // when the file already exists.
        if (file.exists()) {
            YamlConfiguration cfg = YamlConfiguration.loadConfiguration(file);
            // Writes intConst62 under the pooled key (cell 22) into the loaded configuration, and
            // then persists the whole configuration back to the same file.
            cfg.set(decryptString21(intConst72, longConst75), intConst62);
            try {
                cfg.save(file);
            } catch (IOException e) {
                // A failed save is logged with the pooled message (cell 23) and the IOException,
                // and then swallowed, so close() carries on with enabling and the module check.
                Logger2.logError(decryptString22(intConst29, longConst6 ^ longConst39), e, new Object[intConst43]);
            }
        }
        // plugin.getConfig2() is the plugin's own config, not this class's getConfig2(), which
        // returns a new ComponentPacketWriter. The flush is queued as a sync task on whatever
        // setEnabled returns.
        setEnabled(intConst20 != 0).runSyncTask(() -> plugin.getConfig2().flush());

        // Everything below, including the final setGuardEnabled call, is skipped when
        // ProtectionFlagQ is off.
        if (AntiBotConfig.ProtectionFlagQ.isEnabled()) {
            // parseStatus may return null, and that case is handled in the else branch. A non-null
            // array must be long enough for both index constants read below, or indexing throws
            // ArrayIndexOutOfBoundsException.
            int[] version = BotDetector.parseStatus();
            DataFileSource[] allowedModules;
            if (version != null) {
                int major = version[intConst17];
                int minor = version[intConst44];
                // The minor part must be non-negative and the major part at least intConst5. Then
                // a minor of at least intConst10 requires only entryC, and a lower minor requires
                // entryB and entryA. For example, a status whose major equals intConst5 and whose
                // minor is one below intConst10 selects the two-entry array.
                if (major >= intConst5 && minor >= 0) {
                    DataFileSource[] modules;
                    if (minor >= intConst10) {
                        // The slot constants must fall inside the length constants, or the write
                        // throws. Any slot left unwritten stays null and would reach
                        // getDisplayName in the join below.
                        modules = new DataFileSource[intConst31];
                        modules[intConst85] = entryC;
                    } else {
                        modules = new DataFileSource[intConst34];
                        modules[intConst91] = entryB;
                        modules[intConst86] = entryA;
                    }
                    allowedModules = modules;
                } else {
                    // Status numbers outside the accepted range are logged with a pooled prefix
                    // (cell 24) plus BotDetector.getServerVersion(), and a null array means no
                    // allowance check is made.
                    Logger2.logFormatted(decryptString23(intConst53 & intConst79, longConst74)
                            + BotDetector.getServerVersion(), new Object[intConst103]);
                    allowedModules = null;
                }
            } else {
                // With no parsed status, the method logs a pooled message (cell 25) and falls back
                // to requiring only entryC.
                Logger2.logFormatted(decryptString24(intConst23, longConst56 ^ longConst70), new Object[intConst107]);
                DataFileSource[] modules = new DataFileSource[intConst112];
                modules[intConst24] = entryC;
                allowedModules = modules;
            }

            // When getLang() rejects the required modules, their display names are logged between
            // a pooled prefix (cell 27) and suffix (cell 28) and the thread sleeps longConst25
            // milliseconds; execution then continues either way.
            if (allowedModules != null && !getLang().isAllowed(allowedModules)) {
                // Module display names are joined with a pooled separator (cell 26) in array
                // order, so entryB's name precedes entryA's in the two-entry case.
                String joinedModules = Arrays.stream(allowedModules).map(DataFileSource::getDisplayName)
                        .collect(Collectors.joining(decryptString25(intConst28, longConst27 ^ longConst22)));
                Logger2.logFormatted(decryptString26(intConst16, longConst78 ^ longConst36) + joinedModules
                        + decryptString27(intConst3 & intConst93, longConst40), new Object[intConst46]);
                try {
                    Thread.sleep(longConst25);
                } catch (InterruptedException e) {
                    // An interrupted pause is wrapped in a RuntimeException, so close() ends
                    // without reaching setGuardEnabled in that case.
                    throw new RuntimeException(e);
                }
            }
            // Reached on every path inside the ProtectionFlagQ block except an interrupted pause;
            // the flag passed is the intConst99 test against zero.
            AntiBotGuard2.setGuardEnabled(plugin, intConst99 != 0);
        }
    }

    /**
     * Creates the message codec used by this platform.
     *
     * @return a new ComponentPacketWriter
     */
    @Override
    public MessageCodec getConfig2() {
        // Each call yields a distinct instance, and no state is shared between calls.
        return new ComponentPacketWriter();
    }

    /**
     * These statics are written by the static initialiser, except intConst61, which is set inline,
     * and longConst7, which initStrings sets. Ints tested against zero act as flags. The others
     * serve as decryptStringN arguments, array lengths, array indexes and sleep or wait amounts.
     */
    private static int intConst1;
    private static int intConst2;
    private static int intConst3;
    private static long longConst4;
    private static int intConst5;
    private static long longConst6;
    private static long longConst7;
    private static long longConst8;
    private static int intConst9;
    private static int intConst10;
    private static long longConst11;
    private static int intConst12;
    private static int intConst13;
    private static long longConst14;
    private static long longConst15;
    private static int intConst16;
    private static int intConst17;
    private static long longConst19;
    private static int intConst20;
    private static int intConst21;
    private static long longConst22;
    private static int intConst23;
    private static int intConst24;
    private static long longConst25;
    private static int intConst26;
    private static long longConst27;
    private static int intConst28;
    private static int intConst29;
    private static long longConst30;
    private static int intConst31;
    private static long longConst32;
    private static int intConst33;
    private static int intConst34;
    private static int intConst35;
    private static long longConst36;
    private static long longConst37;
    private static long longConst38;
    private static long longConst39;
    private static long longConst40;
    private static long longConst41;
    private static int intConst42;
    private static int intConst43;
    private static int intConst44;
    private static long longConst45;
    private static int intConst46;
    private static long longConst47;
    private static long longConst48;
    private static int intConst49;
    private static long longConst50;
    private static int intConst51;
    private static int intConst52;
    private static int intConst53;
    private static long longConst54;
    private static long longConst55;
    private static long longConst56;
    private static long longConst58;
    private static int intConst59;
    private static long longConst60;
    /**
     * Field initialisers and static blocks run in textual order, so this inline value is already
     * set before the static block below starts.
     */
    private static int intConst61 = 0 >>> 125 | 0 << -125;
    private static int intConst62;
    private static int intConst63;
    private static int intConst64;
    private static long longConst65;
    private static long longConst66;
    private static long longConst67;
    private static int intConst68;
    private static long longConst69;
    private static long longConst70;
    private static int intConst71;
    private static int intConst72;
    private static int intConst73;
    private static long longConst74;
    private static long longConst75;
    private static int intConst76;
    private static long longConst77;
    private static long longConst78;
    private static int intConst79;
    private static int intConst80;
    private static int intConst81;
    private static int intConst82;
    private static long longConst83;
    private static int intConst84;
    private static int intConst85;
    private static int intConst86;
    private static int intConst87;
    private static long longConst88;
    private static long longConst89;
    private static long longConst90;
    private static int intConst91;
    private static int intConst92;
    private static int intConst93;
    private static int intConst94;
    private static long longConst96;
    private static int intConst97;
    private static int intConst98;
    private static int intConst99;
    private static long longConst100;
    private static long longConst101;
    private static long longConst102;
    private static int intConst103;
    private static int intConst104;
    private static long longConst105;
    /**
     * Holds the Base64 texts that initStrings writes. The private a() decodes and decrypts them by
     * the same index used for decryptedStrings.
     */
    private static String[] encodedStrings;
    private static int intConst107;
    private static int intConst108;
    private static long longConst109;
    private static int intConst110;
    private static int intConst111;
    private static int intConst112;
    private static int intConst113;
    private static long longConst114;
    private static long longConst115;
    private static long longConst116;
    private static int intConst117;
    /**
     * A lazy cache parallel to encodedStrings: a null slot means that entry has not been decrypted
     * yet.
     */
    private static String[] decryptedStrings;
    private static int intConst119;

    static {
        // Integer.reverse and Long.reverse mirror bit order. The pair x >>> n | x << -n rotates x
        // right by n, and << ~n + 1 is the same because ~n + 1 equals -n. Java keeps only the low
        // five bits of an int shift count, so a count of 130 acts as 2 and -130 as 30. The
        // trailing & ~0 leaves the value unchanged.
        longConst14 = Long.reverse(-4740222205181387490L);
        longConst48 = Long.reverse(3458764513820540928L);
        intConst76 = Integer.reverse(Integer.MIN_VALUE);
        longConst116 = Long.reverse(-4740222205181387490L);
        longConst114 = Long.reverse(3458764513820540928L);
        intConst35 = (2097152 >>> 52 | 2097152 << -52) & ~0;
        longConst67 = Long.reverse(-8198986719001928418L);
        intConst12 = (12 >>> 130 | 12 << ~130 + 1) & ~0;
        intConst1 = (-1 >>> 76 | -1 << -76) & ~0;
        longConst65 = Long.reverse(-8198986719001928418L);
        intConst73 = 262144 >>> 16 | 262144 << ~16 + 1;
        longConst101 = Long.reverse(-4740222205181387490L);
        longConst105 = Long.reverse(3458764513820540928L);
        intConst64 = (655360 >>> 209 | 655360 << ~209 + 1) & ~0;
        longConst45 = Long.reverse(-4740222205181387490L);
        longConst96 = Long.reverse(3458764513820540928L);
        intConst52 = Integer.reverse(1610612736);
        longConst115 = Long.reverse(-8198986719001928418L);
        intConst98 = Integer.reverse(-536870912);
        longConst58 = Long.reverse(-4740222205181387490L);
        longConst11 = Long.reverse(3458764513820540928L);
        intConst92 = 0 >>> 24 | 0 << -24;
        intConst33 = 0 >>> 85 | 0 << -85;
        intConst80 = (2048 >>> 136 | 2048 << -136) & ~0;
        longConst50 = Long.reverse(-4740222205181387490L);
        longConst30 = Long.reverse(3458764513820540928L);
        intConst9 = Integer.reverse(0);
        longConst41 = Long.reverse(1281274093986906112L);
        intConst71 = Integer.reverse(0);
        intConst110 = 2097152 >>> 53 | 2097152 << ~53 + 1;
        intConst94 = 0 >>> 62 | 0 << ~62 + 1;
        intConst42 = Integer.reverse(-1879048192);
        longConst69 = Long.reverse(-8198986719001928418L);
        intConst72 = Integer.reverse(1342177280);
        longConst75 = Long.reverse(-8198986719001928418L);
        intConst62 = (-1 >>> 91 | -1 << ~91 + 1) & ~0;
        intConst29 = Integer.reverse(-805306368);
        longConst6 = Long.reverse(-4740222205181387490L);
        longConst39 = Long.reverse(3458764513820540928L);
        intConst43 = (0 >>> 32 | 0 << ~32 + 1) & ~0;
        intConst20 = 32 >>> 133 | 32 << -133;
        intConst17 = Integer.reverse(0);
        intConst44 = Integer.reverse(Integer.MIN_VALUE);
        intConst5 = 128 >>> 37 | 128 << -37;
        intConst53 = 384 >>> 5 | 384 << -5;
        intConst79 = Integer.reverse(-1);
        longConst74 = Long.reverse(-8198986719001928418L);
        intConst103 = Integer.reverse(0);
        intConst10 = Integer.reverse(Integer.MIN_VALUE);
        intConst31 = Integer.reverse(Integer.MIN_VALUE);
        intConst85 = Integer.reverse(0);
        intConst34 = 524288 >>> 210 | 524288 << ~210 + 1;
        intConst91 = (0 >>> 223 | 0 << -223) & ~0;
        intConst86 = Integer.reverse(Integer.MIN_VALUE);
        intConst23 = 425984 >>> 111 | 425984 << -111;
        longConst56 = Long.reverse(-4740222205181387490L);
        longConst70 = Long.reverse(3458764513820540928L);
        intConst107 = 0 >>> 179 | 0 << ~179 + 1;
        intConst112 = 16384 >>> 14 | 16384 << ~14 + 1;
        intConst24 = Integer.reverse(0);
        intConst28 = (14680064 >>> 244 | 14680064 << ~244 + 1) & ~0;
        longConst27 = Long.reverse(-4740222205181387490L);
        longConst22 = Long.reverse(3458764513820540928L);
        intConst16 = (60 >>> 98 | 60 << -98) & ~0;
        longConst78 = Long.reverse(-4740222205181387490L);
        longConst36 = Long.reverse(3458764513820540928L);
        intConst3 = Integer.reverse(134217728);
        intConst93 = -1 >>> 42 | -1 << ~42 + 1;
        longConst40 = Long.reverse(-8198986719001928418L);
        intConst46 = Integer.reverse(0);
        longConst25 = Long.reverse(640637046993453056L);
        intConst99 = 0 >>> 111 | 0 << -111;
        intConst117 = Integer.reverse(-1207959552);
        intConst81 = Integer.reverse(-1207959552);
        intConst2 = Integer.reverse(-2013265920);
        longConst100 = Long.reverse(-4740222205181387490L);
        longConst60 = Long.reverse(3458764513820540928L);
        intConst104 = (288 >>> 4 | 288 << ~4 + 1) & ~0;
        longConst37 = Long.reverse(-4740222205181387490L);
        longConst38 = Long.reverse(3458764513820540928L);
        intConst97 = Integer.reverse(-939524096);
        intConst113 = (-1 >>> 88 | -1 << -88) & ~0;
        longConst4 = Long.reverse(-8198986719001928418L);
        intConst63 = Integer.reverse(671088640);
        longConst89 = Long.reverse(-4740222205181387490L);
        longConst77 = Long.reverse(3458764513820540928L);
        intConst82 = Integer.reverse(0);
        intConst21 = (42 >>> 161 | 42 << ~161 + 1) & ~0;
        intConst59 = -1 >>> 236 | -1 << ~236 + 1;
        longConst32 = Long.reverse(-8198986719001928418L);
        intConst87 = (44 >>> 97 | 44 << -97) & ~0;
        longConst66 = Long.reverse(-8198986719001928418L);
        intConst51 = Integer.reverse(-402653184);
        intConst108 = Integer.reverse(-1);
        longConst102 = Long.reverse(-8198986719001928418L);
        intConst111 = (12288 >>> 105 | 12288 << -105) & ~0;
        longConst8 = Long.reverse(-4740222205181387490L);
        longConst54 = Long.reverse(3458764513820540928L);
        intConst68 = (0 >>> 107 | 0 << ~107 + 1) & ~0;
        intConst26 = 1638400 >>> 176 | 1638400 << -176;
        longConst47 = Long.reverse(-4740222205181387490L);
        longConst83 = Long.reverse(3458764513820540928L);
        intConst119 = Integer.reverse(1476395008);
        longConst19 = Long.reverse(-4740222205181387490L);
        longConst109 = Long.reverse(3458764513820540928L);
        intConst13 = (14155776 >>> 115 | 14155776 << -115) & ~0;
        longConst88 = Long.reverse(-4740222205181387490L);
        longConst15 = Long.reverse(3458764513820540928L);
        intConst49 = 939524096 >>> 121 | 939524096 << ~121 + 1;
        longConst55 = Long.reverse(-4740222205181387490L);
        longConst90 = Long.reverse(3458764513820540928L);
        intConst84 = 0 >>> 131 | 0 << ~131 + 1;
        // Both arrays must exist before initStrings writes encodedStrings and before the entry
        // constructors below call decryptStringN, which reads and fills these arrays.
        decryptedStrings = new String[intConst117];
        encodedStrings = new String[intConst81];
        // A failure in here escapes static initialisation. The JVM then reports it, wrapped in
        // ExceptionInInitializerError unless it is an Error, and later uses of the class fail with
        // NoClassDefFoundError.
        initStrings();
        // The static final entries are assigned only here, after the pools are ready. entryA uses
        // decryptString0 to 3 (cells 0 and 2 to 4), entryB uses 4 to 7 (cells 5 to 8) and entryC
        // uses 8 to 11 (cells 9 to 12).
        entryA = new ServerEntry(decryptString0(intConst2, longConst100 ^ longConst60), decryptString1(intConst104, longConst37 ^ longConst38),
                decryptString2(intConst97 & intConst113, longConst4), decryptString3(intConst63, longConst89 ^ longConst77),
                new DataEntry[intConst82]);
        entryB = new ServerEntry(decryptString4(intConst21 & intConst59, longConst32), decryptString5(intConst87, longConst66),
                decryptString6(intConst51 & intConst108, longConst102), decryptString7(intConst111, longConst8 ^ longConst54),
                new DataEntry[intConst68]);
        entryC = new ServerEntry(decryptString8(intConst26, longConst47 ^ longConst83), decryptString9(intConst119, longConst19 ^ longConst109),
                decryptString10(intConst13, longConst88 ^ longConst15), decryptString11(intConst49, longConst55 ^ longConst90),
                new DataEntry[intConst84]);
    }

    /**
     * The bootstrap method that Linkage.site invokes with a Lookup, a name and a MethodType. The
     * name is used only in the failure message. The MethodType decides the adapted target type,
     * and Linkage.site later checks it for an exact match.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class, whose name is spelled by the byte array and
            // whose descriptor comes from StringDecoderA. asType then adapts it to the requested
            // type, and a mismatch throws WrongMethodTypeException, which the catch below also
            // receives.
            MethodHandle handle = lookup.findStatic(AntibotBukkit.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.read("", (byte) 124, 69), AntibotBukkit.class.getClassLoader()));
            // A MutableCallSite built from the adapted handle has a target whose type is exactly
            // the requested type, which is what Linkage.site checks against args[2].
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and type, with the original exception as cause.
            throw new RuntimeException(StringDecoderG2.resolve("", (byte) 124, 66) + name + StringDecoder22.load("", (byte) 124, 70) + type.toString(), e);
        }
    }

    // Resolved by name from bootstrap(); decrypts a pooled string once and caches it.
    private static String a(int idx, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming seed is XORed with two more constants before key bytes are taken. Callers
        // that pass a XOR of two fields therefore contribute four XORed values in total.
        long keyBits = l ^ 0xcL ^ 0xa75e14950b8acc30L;
        // Decryption happens only on the first request for a slot. Later calls return the cached
        // String without touching the cipher.
        if (decryptedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exc) {
                throw new RuntimeException(StringDecoder22.read("", (byte) 77, 69));
            }
            // Splits keyBits big-endian into eight bytes. For slot i, << i*8 drops the higher
            // bytes and >>> 56 keeps the next one, so 0x0102030405060708 yields {1,2,3,4,5,6,7,8}.
            byte[] key = new byte[8];
            key[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the eight derived bytes, and the IV
            // is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the pooled text, decrypts it and reads the plaintext as UTF-8.
            // Padding or block-size failures propagate as the checked exceptions declared above.
            decryptedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[idx];
    }

    private static void initStrings() {
        try {
            // longConst7 is set here, inside initStrings, not in the static block, and the key
            // bytes are then derived with the same big-endian split as a(), minus its extra 0xc
            // XOR.
            longConst7 = 8699122586880765053L;
            long l = longConst7 ^ 0xa75e14950b8acc30L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (l >>> 56);
            for (int i = 1; i < 8; i++) {
                key[i] = (byte) (l << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(key)), new IvParameterSpec(new byte[8]));
            // With the bound fixed at 1 the loop runs once, so only the case 0 branch executes and
            // it writes slots 0 through 28 of encodedStrings.
            int i = 1;
            for (int pass = 0; pass < i; pass++) {
                switch (pass) {
                    case 0:
                        // Each slot is fetched from a helper class with the same argument pattern.
                        // Some slots repeat the same helper call, for example 15 and 21, and 6 and
                        // 27, so identical text may sit in more than one slot.
                        encodedStrings[0] = StringDecoderI.decode("", (byte) 125, 65);
                        encodedStrings[1] = ExceptionMessageDecoder.fetch("", (byte) 125, 68);
                        encodedStrings[2] = ExceptionMessageDecoder.load("", (byte) 125, 70);
                        encodedStrings[3] = CipherUtil.lookup("", (byte) 125, 67);
                        encodedStrings[4] = StringDecoderB3.read("", (byte) 125, 69);
                        encodedStrings[5] = StringDecoderB4.resolve("", (byte) 125, 66);
                        encodedStrings[6] = StringDecoderB5.decode("", (byte) 125, 65);
                        encodedStrings[7] = StringDecoderB4.read("", (byte) 125, 69);
                        encodedStrings[8] = StringDecoder7.lookup("", (byte) 125, 67);
                        encodedStrings[9] = ChallengeStore.load("", (byte) 125, 70);
                        encodedStrings[10] = StringDecoder3.load("", (byte) 125, 70);
                        encodedStrings[11] = StringDecoder7.resolve("", (byte) 125, 66);
                        encodedStrings[12] = StringDecoderC2.resolve("", (byte) 125, 66);
                        encodedStrings[13] = DescriptorDecoder.resolve("", (byte) 125, 66);
                        encodedStrings[14] = StringDecoderC2.load("", (byte) 125, 70);
                        encodedStrings[15] = StringDecoderK.read("", (byte) 125, 69);
                        encodedStrings[16] = StringDecoder7.load("", (byte) 125, 70);
                        encodedStrings[17] = StringDecoderG.read("", (byte) 125, 69);
                        encodedStrings[18] = StringDecoderA.resolve("", (byte) 125, 66);
                        encodedStrings[19] = StringDecoderC3.lookup("", (byte) 125, 67);
                        encodedStrings[20] = DescriptorDecoder.read("", (byte) 125, 69);
                        encodedStrings[21] = StringDecoderK.read("", (byte) 125, 69);
                        encodedStrings[22] = StringDecoder6.resolve("", (byte) 125, 66);
                        encodedStrings[23] = StringDecoderA.lookup("", (byte) 125, 67);
                        encodedStrings[24] = StringDecoderB6.decode("", (byte) 125, 65);
                        encodedStrings[25] = StringDecoder8.lookup("", (byte) 125, 67);
                        encodedStrings[26] = ConnectionLimiter.fetch("", (byte) 125, 68);
                        encodedStrings[27] = StringDecoderB5.decode("", (byte) 125, 65);
                        encodedStrings[28] = CipherUtil.resolve("", (byte) 125, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderC.read("", (byte) 125, 69);
                        encodedStrings[1] = StringDecoder3.read("", (byte) 125, 69);
                        encodedStrings[2] = StringDecoderB6.fetch("", (byte) 125, 68);
                        encodedStrings[3] = StringDecoderD.decode("", (byte) 125, 65);
                        encodedStrings[4] = StringDecoderA.lookup("", (byte) 125, 67);
                        encodedStrings[5] = CipherUtil.load("", (byte) 125, 70);
                        encodedStrings[6] = ChallengeStore.load("", (byte) 125, 70);
                        encodedStrings[7] = StringDecoderG2.decode("", (byte) 125, 65);
                        encodedStrings[8] = StringDecoderC.decode("", (byte) 125, 65);
                        encodedStrings[9] = StringDecoder22.decode("", (byte) 125, 65);
                        encodedStrings[10] = StringDecoder6.load("", (byte) 125, 70);
                        encodedStrings[11] = StringDecoderC3.decode("", (byte) 125, 65);
                        encodedStrings[12] = StringDecoderG.read("", (byte) 125, 69);
                        encodedStrings[13] = StringDecoder6.load("", (byte) 125, 70);
                        encodedStrings[14] = StringDecoderD.read("", (byte) 125, 69);
                        encodedStrings[15] = StringDecoder22.load("", (byte) 125, 70);
                        encodedStrings[16] = StringDecoder3.load("", (byte) 125, 70);
                        encodedStrings[17] = StringDecoderK.resolve("", (byte) 125, 66);
                        encodedStrings[18] = StringDecoderB.resolve("", (byte) 125, 66);
                        encodedStrings[19] = StringDecoderB.decode("", (byte) 125, 65);
                        encodedStrings[20] = StringDecoderG2.fetch("", (byte) 125, 68);
                        encodedStrings[21] = StringDecoder8.decode("", (byte) 125, 65);
                        encodedStrings[22] = StringDecoderB2.decode("", (byte) 125, 65);
                        encodedStrings[23] = StringDecoder22.read("", (byte) 125, 69);
                        encodedStrings[24] = ChallengeStore.load("", (byte) 125, 70);
                        encodedStrings[25] = StringDecoder3.resolve("", (byte) 125, 66);
                        encodedStrings[26] = StringDecoder22.lookup("", (byte) 125, 67);
                        encodedStrings[27] = StringDecoderG2.resolve("", (byte) 125, 66);
                        encodedStrings[28] = StringDecoderB6.decode("", (byte) 125, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder6.read("", (byte) 125, 69);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderK.resolve("", (byte) 125, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrown as is, without wrapping; because this runs during class initialisation, any
            // failure leaves the class unusable.
            throw rethrow(thrown);
        }
    }

    /**
     * Call sites infer T as RuntimeException, so the compiler accepts throwing a checked
     * exception, and the erased cast lets the original throwable pass through unchanged.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links each decryptStringN method to its call site exactly once and caches either the linked
     * object or the LinkageError. Cell 1 holds the bootstrap handle, cell 0 serves decryptString0,
     * and decryptStringN uses cell N+1 for N from 1 to 28.
     */
    private static final class Linkage {
        /**
         * Thirty cells cover the bootstrap handle plus the 29 decryptStringN methods; an index
         * outside 0 to 29 throws IndexOutOfBoundsException.
         */
        private static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(30);
        private final Object value;
        private final LinkageError error;

        private Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Calls the bootstrap handle with the given arguments and accepts the result only if it is
         * a CallSite whose target type equals args[2], the MethodType the caller passed.
         */
        private static Object site(MethodHandle mh, Object... args) {
            try {
                Object produced = mh.invokeWithArguments(args);
                if (!(produced instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) produced).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return produced;
            } catch (Error err) {
                throw err;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        private static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2
                        || mh.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(mh.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable cause) {
                throw new BootstrapMethodError(cause);
            }
        }

        /**
         * Turns a reflective failure into a LinkageError. An existing LinkageError cause is
         * returned as is. Otherwise the type defaults to IncompatibleClassChangeError and is
         * replaced by IllegalAccessError, NoSuchMethodError or NoSuchFieldError to match the
         * exception; for example, NoSuchMethodException becomes NoSuchMethodError with the same
         * message.
         */
        private static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError failure = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                failure = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            failure.initCause(ex.getCause() == null ? ex : ex.getCause());
            return failure;
        }

        /**
         * Like rethrow, this throws the given throwable unchanged while letting callers write
         * throw pass(t) without declaring checked exceptions.
         */
        private static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        private static Linkage keep(int index, Object value, LinkageError error) {
            // Only the first write to an empty cell wins. Returning cells.get gives every racing
            // thread the same stored Linkage, and a stored failure stays for that slot from then
            // on.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        private Object get() {
            // A cached link failure is rethrown on every call, so a slot that failed once never
            // retries linking.
            if (error != null) { throw error; }
            return value;
        }
    }

    /**
     * This signature (Lookup, String, MethodType) returning Object must match bootstrap's
     * declaration for the findStatic lookup below to succeed.
     */
    private static MethodType bootstrapType() {
        Class<?>[] args = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, args);
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 is reserved for the bootstrap handle, which is why the decryptStringN cells skip
        // from 0 to 2.
        Linkage ln = Linkage.cells.get(1);
        if (ln == null) {
            try {
                ln = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotBukkit.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                // A reflective lookup failure is converted by Linkage.failure and cached, so every
                // later caller gets the same LinkageError.
                ln = Linkage.keep(1, null, Linkage.failure(failure));
            } catch (LinkageError failure) {
                ln = Linkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) ln.get();
    }

    /**
     * Every decryptStringN call site carries this (int, long) to String type. It matches the
     * symbolic type of the invokeExact calls, (String) target.invokeExact(int, long).
     */
    private static MethodType decryptMethodType() {
        Class<?>[] args = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, args);
    }

    /**
     * Cell 0: on first use this links a call site through bootstrapHandle and caches it, then
     * every call invokes its target with the given key and seed. Used for entryA's first string.
     */
    private static String decryptString0(int key, long seed) {
        Linkage link0 = Linkage.cells.get(0);
        if (link0 == null) {
            try {
                // A LinkageError during linking, including a BootstrapMethodError from
                // Linkage.site, is cached in the cell, so later calls rethrow it.
                link0 = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link0 = Linkage.keep(0, null, failure);
            }
        }
        try {
            // invokeExact needs the String cast and the int and long arguments to form exactly
            // decryptMethodType(); any other shape throws WrongMethodTypeException.
            return (String) ((CallSite) link0.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 2, not 1, because cell 1 holds the bootstrap handle; from here on decryptStringN uses
     * cell N+1. Used for entryA's second string.
     */
    private static String decryptString1(int key, long seed) {
        Linkage link1 = Linkage.cells.get(2);
        if (link1 == null) {
            try {
                link1 = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link1 = Linkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link1.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 3; supplies entryA's third string, the one passed with an ANDed int argument.
     */
    private static String decryptString2(int key, long seed) {
        Linkage link2 = Linkage.cells.get(3);
        if (link2 == null) {
            try {
                link2 = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link2 = Linkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link2.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 4; supplies entryA's fourth string, after which entryA's construction is complete.
     */
    private static String decryptString3(int key, long seed) {
        Linkage link3 = Linkage.cells.get(4);
        if (link3 == null) {
            try {
                link3 = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link3 = Linkage.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link3.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 5; supplies entryB's first string, whose int argument is the AND of two constants.
     */
    private static String decryptString4(int key, long seed) {
        Linkage link4 = Linkage.cells.get(5);
        if (link4 == null) {
            try {
                link4 = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link4 = Linkage.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link4.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 6; supplies entryB's second string, with a single-constant seed.
     */
    private static String decryptString5(int key, long seed) {
        Linkage link5 = Linkage.cells.get(6);
        if (link5 == null) {
            try {
                link5 = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link5 = Linkage.keep(6, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link5.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 7; supplies entryB's third string.
     */
    private static String decryptString6(int key, long seed) {
        Linkage link6 = Linkage.cells.get(7);
        if (link6 == null) {
            try {
                link6 = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link6 = Linkage.keep(7, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link6.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 8; supplies entryB's last string.
     */
    private static String decryptString7(int key, long seed) {
        Linkage link7 = Linkage.cells.get(8);
        if (link7 == null) {
            try {
                link7 = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link7 = Linkage.keep(8, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link7.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 9; supplies entryC's first string.
     */
    private static String decryptString8(int key, long seed) {
        Linkage link8 = Linkage.cells.get(9);
        if (link8 == null) {
            try {
                link8 = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link8 = Linkage.keep(9, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link8.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 10; supplies entryC's second string.
     */
    private static String decryptString9(int key, long seed) {
        Linkage link9 = Linkage.cells.get(10);
        if (link9 == null) {
            try {
                link9 = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link9 = Linkage.keep(10, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link9.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 11; supplies entryC's third string.
     */
    private static String decryptString10(int key, long seed) {
        Linkage link10 = Linkage.cells.get(11);
        if (link10 == null) {
            try {
                link10 = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link10 = Linkage.keep(11, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link10.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 12; supplies entryC's last string, the final call made during static initialisation.
     */
    private static String decryptString11(int key, long seed) {
        Linkage link11 = Linkage.cells.get(12);
        if (link11 == null) {
            try {
                link11 = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link11 = Linkage.keep(12, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link11.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 13; supplies the string the constructor passes straight to the AntiBotPlugin2
     * superclass.
     */
    private static String decryptString12(int key, long seed) {
        Linkage link12 = Linkage.cells.get(13);
        if (link12 == null) {
            try {
                link12 = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link12 = Linkage.keep(13, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link12.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 14; supplies the first BotResourceVerifier argument.
     */
    private static String decryptString13(int key, long seed) {
        Linkage link13 = Linkage.cells.get(14);
        if (link13 == null) {
            try {
                link13 = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link13 = Linkage.keep(14, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link13.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 15; supplies the second BotResourceVerifier argument.
     */
    private static String decryptString14(int key, long seed) {
        Linkage link14 = Linkage.cells.get(15);
        if (link14 == null) {
            try {
                link14 = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link14 = Linkage.keep(15, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link14.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 16; supplies the third BotResourceVerifier argument, whose int argument is an AND of
     * two constants.
     */
    private static String decryptString15(int key, long seed) {
        Linkage link15 = Linkage.cells.get(16);
        if (link15 == null) {
            try {
                link15 = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link15 = Linkage.keep(16, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link15.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 17; supplies the fourth BotResourceVerifier argument.
     */
    private static String decryptString16(int key, long seed) {
        Linkage link16 = Linkage.cells.get(17);
        if (link16 == null) {
            try {
                link16 = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link16 = Linkage.keep(17, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link16.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 18; supplies the fifth BotResourceVerifier argument.
     */
    private static String decryptString17(int key, long seed) {
        Linkage link17 = Linkage.cells.get(18);
        if (link17 == null) {
            try {
                link17 = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link17 = Linkage.keep(18, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link17.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 19; supplies the sixth BotResourceVerifier argument.
     */
    private static String decryptString18(int key, long seed) {
        Linkage link18 = Linkage.cells.get(19);
        if (link18 == null) {
            try {
                link18 = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link18 = Linkage.keep(19, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link18.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 20; supplies the seventh and last BotResourceVerifier argument.
     */
    private static String decryptString19(int key, long seed) {
        Linkage link19 = Linkage.cells.get(20);
        if (link19 == null) {
            try {
                link19 = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link19 = Linkage.keep(20, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link19.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 21; supplies the file name that close() resolves two directories above the data file.
     */
    private static String decryptString20(int key, long seed) {
        Linkage link20 = Linkage.cells.get(21);
        if (link20 == null) {
            try {
                link20 = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link20 = Linkage.keep(21, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link20.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 22; supplies the YAML key that close() overwrites.
     */
    private static String decryptString21(int key, long seed) {
        Linkage link21 = Linkage.cells.get(22);
        if (link21 == null) {
            try {
                link21 = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link21 = Linkage.keep(22, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link21.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 23; supplies the message logged when saving the YAML file fails.
     */
    private static String decryptString22(int key, long seed) {
        Linkage link22 = Linkage.cells.get(23);
        if (link22 == null) {
            try {
                link22 = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link22 = Linkage.keep(23, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link22.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 24; supplies the prefix logged before the server version when the status numbers are
     * out of range.
     */
    private static String decryptString23(int key, long seed) {
        Linkage link23 = Linkage.cells.get(24);
        if (link23 == null) {
            try {
                link23 = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link23 = Linkage.keep(24, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link23.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 25; supplies the message logged when no status could be parsed.
     */
    private static String decryptString24(int key, long seed) {
        Linkage link24 = Linkage.cells.get(25);
        if (link24 == null) {
            try {
                link24 = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link24 = Linkage.keep(25, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link24.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 26; supplies the separator placed between module display names.
     */
    private static String decryptString25(int key, long seed) {
        Linkage link25 = Linkage.cells.get(26);
        if (link25 == null) {
            try {
                link25 = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link25 = Linkage.keep(26, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link25.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 27; supplies the text logged before the joined module names.
     */
    private static String decryptString26(int key, long seed) {
        Linkage link26 = Linkage.cells.get(27);
        if (link26 == null) {
            try {
                link26 = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link26 = Linkage.keep(27, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link26.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 28; supplies the text logged after the joined module names.
     */
    private static String decryptString27(int key, long seed) {
        Linkage link27 = Linkage.cells.get(28);
        if (link27 == null) {
            try {
                link27 = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link27 = Linkage.keep(28, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link27.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }

    /**
     * Cell 29, the last cell in the array; supplies the message isActive logs before its pause.
     */
    private static String decryptString28(int key, long seed) {
        Linkage link28 = Linkage.cells.get(29);
        if (link28 == null) {
            try {
                link28 = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), new String(new byte[0], StandardCharsets.UTF_8), decryptMethodType()), null);
            } catch (LinkageError failure) {
                link28 = Linkage.keep(29, null, failure);
            }
        }
        try {
            return (String) ((CallSite) link28.get()).getTarget().invokeExact(key, seed);
        } catch (Throwable t) { throw Linkage.pass(t); }
    }
}

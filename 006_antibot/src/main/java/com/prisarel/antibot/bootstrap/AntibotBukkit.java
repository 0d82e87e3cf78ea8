/*
 * Adapts the anti-bot plugin to a Bukkit server. The constructor hands the loader, a decrypted
 * string and a ResourceVerifier to AntiBotPlugin2. close registers a PlayerListener, rewrites one
 * value in a YAML file two directories above the config file, and schedules a bot detector update;
 * when ProtocolState.LOADER is enabled it also picks DataFileSource entries by the detected server
 * version and loads them. All text comes from decryptStringN methods, each linking a call site
 * once through CallSiteCell and the bootstrap f, whose target decrypts one Base64 entry of
 * encodedStrings and caches it in decodedStrings. The static block must set the index and key
 * fields, allocate both string arrays and run initStrings before building sourceA, sourceB and
 * sourceC, because those constructions already call decryptors.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.VersionDetector;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.PluginAccess;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.PipelineHook;
import com.prisarel.antibot.ObjectConsumer;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder27;
import com.prisarel.antibot.AntiBotPlugin2;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.ErrorMessages2;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderBeta;
import com.prisarel.antibot.ErrorMessages3;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.AntiBotPlugin3;
import com.prisarel.antibot.MessageStrings;
import com.prisarel.antibot.ProtocolState;
import com.prisarel.antibot.StringCipherM;
import com.prisarel.antibot.ConfigStringDecoder;
import com.prisarel.antibot.DataFileSource;
import com.prisarel.antibot.PlayerListener;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.AddressStrings;
import com.prisarel.antibot.StringCipherG;
import com.prisarel.antibot.ErrorLogger;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderI;
import com.prisarel.antibot.ConnectedPlayer;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.ServerEntry2;
import com.prisarel.antibot.BlacklistTexts;
import com.prisarel.antibot.StringDecoderSeven;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.ResourceVerifier;
import com.prisarel.antibot.StringCipherE;
import com.prisarel.antibot.ChatComponentEncoder;
import com.prisarel.antibot.ProtocolUtils;
import com.prisarel.antibot.StringDecoderN;
import com.prisarel.antibot.ServerBridge;
import com.prisarel.antibot.XorStringDecoder;
import com.prisarel.antibot.PacketBuilder;
import com.prisarel.antibot.EncryptedTemplate;
import com.prisarel.antibot.AntiBotConfig;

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

public class AntibotBukkit extends AntiBotPlugin2 implements PlatformAdapter {

    /**
     * Each indexN and keyN pair, plus keyNXor or indexNMask where one exists, feeds
     * decryptStringN. The index picks the slot in encodedStrings and decodedStrings. The key,
     * XORed with its partner when there is one, becomes the long from which a derives the DES key
     * bytes.
     */
    private static int index11;
    private static long key8;
    private static int index1;
    private static int closedAfterDelay;
    private static int sourceATemplateCount;
    private static long key21Xor;
    private static long key0Xor;
    private static long key17;
    private static long key9Xor;
    private static int legacySecondIndex;
    private static long key25;
    /**
     * Milliseconds that isClosed sleeps on its calling thread when ServerBridge recognises the
     * platform; Thread.sleep throws IllegalArgumentException if this value is negative.
     */
    private static long closeDelayMillis;
    private static int fallbackSourceIndex;
    private static int index19Mask;
    private static long key10;
    private static long key9;
    private static int modernSourceIndex;
    private static long key22Xor;
    private static int index16;
    private static int index5;
    private static long key24;
    private static int index13Mask;
    private static long key22;
    /**
     * Rotating zero by any distance yields zero, so index21 is 0 and decryptString21 reads slot 0
     * of both string arrays.
     */
    private static int index21 = 0 >>> 30 | 0 << ~30 + 1;
    private static long key26;
    /**
     * Milliseconds close blocks after the source loader reports that the chosen sources failed to
     * load.
     */
    private static long loadFailureDelayMillis;
    private static long key5Xor;
    private static int index25;
    private static int modernMinor;
    /**
     * Base64 ciphertexts, indexed the same way as decodedStrings; initStrings fills them and a
     * reads a slot only the first time that slot is requested.
     */
    private static String[] encodedStrings;
    private static int index2;
    private static long key2Xor;
    /**
     * Length of decodedStrings. Together with encodedCount it must exceed every index that reaches
     * a, and 27 is the highest slot initStrings writes, so a smaller array throws
     * ArrayIndexOutOfBoundsException during class initialization.
     */
    private static int decodedCount;
    private static int index8;
    private static int sourceBTemplateCount;
    private static int index12Mask;
    private static long key11;
    private static long key7;
    private static long key4;
    /**
     * Value that close stores under the decrypted YAML key before saving the file.
     */
    private static int configValue;
    private static long key23;
    private static long key0;
    private static long key3Xor;
    private static int index27;
    private static long key11Xor;
    /**
     * Used alone by close both for the newer-minor branch and for the fallback when the server
     * version cannot be parsed.
     */
    private static final DataFileSource sourceC;
    private static long key18;
    private static long key4Xor;
    private static long key6;
    private static long key25Xor;
    private static long key27Xor;
    private static long key16;
    private static int index17;
    private static int index15;
    private static int index20;
    private static int index6;
    private static int index13;
    private static int encodedCount;
    private static int sourceCTemplateCount;
    /**
     * Becomes the boolean first argument of getCoreApi().run in close; any nonzero value means
     * true.
     */
    private static int asyncFlag;
    /**
     * Lowest major version part close accepts before choosing sources; a lower major only logs a
     * warning and loads nothing.
     */
    private static int minimumMajor;
    private static long key2;
    private static int legacySourceCount;
    private static long key15Xor;
    private static int index7Mask;
    private static int index7;
    private static long key14;
    private static int index3;
    private static long key3;
    /**
     * Set by its own initializer rather than in the static block. Field initializers and static
     * blocks run in textual order, so this value exists before the block below XORs it with
     * key21Xor.
     */
    private static long key21 = Long.reverse(-3396169760253522246L);
    private static long key23Xor;
    private static int index23;
    private static long key1;
    private static int legacyFirstIndex;
    private static int index14;
    private static int index4;
    private static int majorIndex;
    /**
     * Plaintext cache. A slot stays null until a first decrypts it; afterwards the stored String
     * is returned without building a cipher again.
     */
    private static String[] decodedStrings;
    private static int index9;
    private static int index19;
    private static long key19;
    private static long key5;
    private static int minorIndex;
    private static long key17Xor;
    private static int index18;
    private static long key26Xor;
    private static int index12;
    private static int index22;
    /**
     * Length of the ObjectConsumer array close hands to registerListener; it is reversed zero,
     * i.e. 0, so that array is empty.
     */
    private static int listenerConsumerCount;
    private static int index20Mask;
    private static int fallbackSourceCount;
    /**
     * Read by isClosed on platforms ServerBridge does not recognise; any nonzero value makes it
     * return true at once, without logging or sleeping.
     */
    private static int closedImmediately;
    private static long key12;
    private static final DataFileSource sourceB;
    private static long key13;
    private static long key8Xor;
    private static int index14Mask;
    private static int modernSourceCount;
    private static long key27;
    private static final DataFileSource sourceA;
    private static long key10Xor;
    private static int utilsFlag;
    /**
     * Stage number passed to preReloadStage; reversing zero gives 0.
     */
    private static int reloadStage;
    private static long key15;
    private static int index0;
    /**
     * Assigned inside initStrings, not here, and XORed there with the same constant a uses when it
     * forms DES key bytes.
     */
    private static long keySeed;
    private static long key20;
    private static int index10;
    private static int index24;
    private static int index26;

    // Cache indices and keys handed to the decryptStringN call sites
    static {
        // Integer.reverse and Long.reverse mirror the bit order. For example, Integer.reverse(1)
        // is Integer.MIN_VALUE and reversing again gives 1, while 0 and -1 map to themselves.
        key21Xor = Long.reverse(8070450532247928832L);
        index22 = Integer.reverse(Integer.MIN_VALUE);
        key22 = Long.reverse(-3396169760253522246L);
        key22Xor = Long.reverse(8070450532247928832L);
        index23 = Integer.reverse(1073741824);
        key23 = Long.reverse(-3396169760253522246L);
        key23Xor = Long.reverse(8070450532247928832L);
        index24 = Integer.reverse(-1073741824);
        key24 = Long.reverse(-6854934274074063174L);
        // The form x >>> n | x << -n is a right rotation by n. For an int, only the low five bits
        // of a shift count matter, so 172 acts as 12; ~n + 1 equals -n, and & ~0 changes nothing.
        // Example: rotating 8 right by 2 gives 2.
        index25 = (16384 >>> 172 | 16384 << -172) & ~0;
        key25 = Long.reverse(-3396169760253522246L);
        key25Xor = Long.reverse(8070450532247928832L);
        index26 = 20 >>> 2 | 20 << -2;
        key26 = Long.reverse(-3396169760253522246L);
        key26Xor = Long.reverse(8070450532247928832L);
        index27 = Integer.reverse(1610612736);
        key27 = Long.reverse(-3396169760253522246L);
        key27Xor = Long.reverse(8070450532247928832L);
        // Reversed zero, so preReload passes stage 0 to preReloadStage.
        reloadStage = Integer.reverse(0);
        index20 = Integer.reverse(-536870912);
        // All ones stays all ones under reversal or rotation. Each indexNMask is therefore -1, and
        // index & mask leaves the index unchanged wherever a mask is applied.
        index20Mask = Integer.reverse(-1);
        key20 = Long.reverse(-6854934274074063174L);
        closeDelayMillis = Long.reverse(1281274093986906112L);
        // Reversed zero, so on recognised platforms isClosed returns false after its sleep.
        closedAfterDelay = Integer.reverse(0);
        closedImmediately = Integer.reverse(Integer.MIN_VALUE);
        listenerConsumerCount = Integer.reverse(0);
        index12 = Integer.reverse(268435456);
        index12Mask = -1 >>> 200 | -1 << ~200 + 1;
        key12 = Long.reverse(-6854934274074063174L);
        index13 = Integer.reverse(-1879048192);
        index13Mask = Integer.reverse(-1);
        key13 = Long.reverse(-6854934274074063174L);
        configValue = Integer.reverse(-1);
        index14 = 81920 >>> 173 | 81920 << ~173 + 1;
        index14Mask = Integer.reverse(-1);
        key14 = Long.reverse(-6854934274074063174L);
        asyncFlag = (8388608 >>> 151 | 8388608 << ~151 + 1) & ~0;
        // A rotated zero, so close reads the major part from element 0 of the parsed version
        // array.
        majorIndex = (0 >>> 197 | 0 << -197) & ~0;
        minorIndex = Integer.reverse(Integer.MIN_VALUE);
        minimumMajor = Integer.reverse(536870912);
        index15 = Integer.reverse(-805306368);
        key15 = Long.reverse(-3396169760253522246L);
        key15Xor = Long.reverse(8070450532247928832L);
        modernMinor = Integer.reverse(Integer.MIN_VALUE);
        modernSourceCount = Integer.reverse(Integer.MIN_VALUE);
        // Like legacyFirstIndex and fallbackSourceIndex below, this index is zero, so the
        // single-source arrays put their source at element 0.
        modernSourceIndex = (0 >>> 37 | 0 << -37) & ~0;
        legacySourceCount = (8388608 >>> 214 | 8388608 << ~214 + 1) & ~0;
        legacyFirstIndex = Integer.reverse(0);
        legacySecondIndex = (8388608 >>> 55 | 8388608 << -55) & ~0;
        index16 = (402653184 >>> 185 | 402653184 << ~185 + 1) & ~0;
        key16 = Long.reverse(-6854934274074063174L);
        fallbackSourceCount = Integer.reverse(Integer.MIN_VALUE);
        fallbackSourceIndex = 0 >>> 156 | 0 << ~156 + 1;
        index17 = 3328 >>> 104 | 3328 << ~104 + 1;
        key17 = Long.reverse(-3396169760253522246L);
        key17Xor = Long.reverse(8070450532247928832L);
        index18 = (58720256 >>> 182 | 58720256 << -182) & ~0;
        key18 = Long.reverse(-6854934274074063174L);
        index19 = (1920 >>> 39 | 1920 << -39) & ~0;
        index19Mask = (-1 >>> 253 | -1 << ~253 + 1) & ~0;
        key19 = Long.reverse(-6854934274074063174L);
        loadFailureDelayMillis = Long.reverse(640637046993453056L);
        // Zero, so close passes false as the flag argument of ProtocolUtils.register.
        utilsFlag = (0 >>> 187 | 0 << -187) & ~0;
        decodedCount = Integer.reverse(939524096);
        encodedCount = Integer.reverse(939524096);
        index0 = (2 >>> 125 | 2 << -125) & ~0;
        key0 = Long.reverse(-3396169760253522246L);
        key0Xor = Long.reverse(8070450532247928832L);
        index1 = (17408 >>> 42 | 17408 << -42) & ~0;
        key1 = Long.reverse(-6854934274074063174L);
        index2 = (18 >>> 64 | 18 << -64) & ~0;
        key2 = Long.reverse(-3396169760253522246L);
        key2Xor = Long.reverse(8070450532247928832L);
        index3 = Integer.reverse(-939524096);
        key3 = Long.reverse(-3396169760253522246L);
        key3Xor = Long.reverse(8070450532247928832L);
        // Zero, so sourceA receives an empty EncryptedTemplate array.
        sourceATemplateCount = Integer.reverse(0);
        index4 = Integer.reverse(671088640);
        key4 = Long.reverse(-3396169760253522246L);
        key4Xor = Long.reverse(8070450532247928832L);
        index5 = Integer.reverse(-1476395008);
        key5 = Long.reverse(-3396169760253522246L);
        key5Xor = Long.reverse(8070450532247928832L);
        index6 = -1342177280 >>> 219 | -1342177280 << ~219 + 1;
        key6 = Long.reverse(-6854934274074063174L);
        index7 = Integer.reverse(-402653184);
        index7Mask = Integer.reverse(-1);
        key7 = Long.reverse(-6854934274074063174L);
        // A rotated zero, so sourceB also gets an empty template array.
        sourceBTemplateCount = 0 >>> 169 | 0 << ~169 + 1;
        index8 = Integer.reverse(402653184);
        key8 = Long.reverse(-3396169760253522246L);
        key8Xor = Long.reverse(8070450532247928832L);
        index9 = (3200 >>> 135 | 3200 << -135) & ~0;
        key9 = Long.reverse(-3396169760253522246L);
        key9Xor = Long.reverse(8070450532247928832L);
        index10 = 218103808 >>> 87 | 218103808 << ~87 + 1;
        key10 = Long.reverse(-3396169760253522246L);
        key10Xor = Long.reverse(8070450532247928832L);
        index11 = 55296 >>> 75 | 55296 << ~75 + 1;
        key11 = Long.reverse(-3396169760253522246L);
        key11Xor = Long.reverse(8070450532247928832L);
        // Reversed zero, giving sourceC an empty template array as well.
        sourceCTemplateCount = Integer.reverse(0);
        // Both arrays must exist before initStrings writes into them and before any decryptor
        // runs. Allocating them after the call would make the first array store throw
        // NullPointerException inside class initialization.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // Must complete before the ServerEntry2 constructions below, because each decryptor reads
        // encodedStrings the first time it meets an index.
        initStrings();
        // Takes four decrypted strings and an empty template array. Keys 0, 2 and 3 are XORed with
        // their partners; key1 is passed as stored.
        sourceA = new ServerEntry2(decryptString0(index0, key0 ^ key0Xor), decryptString1(index1, key1),
                decryptString2(index2, key2 ^ key2Xor), decryptString3(index3, key3 ^ key3Xor),
                new EncryptedTemplate[sourceATemplateCount]);
        // index7 is ANDed with its all-ones mask, and key6 and key7 are passed without an XOR
        // partner.
        sourceB = new ServerEntry2(decryptString4(index4, key4 ^ key4Xor), decryptString5(index5, key5 ^ key5Xor),
                decryptString6(index6, key6), decryptString7(index7 & index7Mask, key7),
                new EncryptedTemplate[sourceBTemplateCount]);
        // Decrypts the slots named by index8 through index11, each key XORed with its partner.
        sourceC = new ServerEntry2(decryptString8(index8, key8 ^ key8Xor), decryptString9(index9, key9 ^ key9Xor),
                decryptString10(index10, key10 ^ key10Xor), decryptString11(index11, key11 ^ key11Xor),
                new EncryptedTemplate[sourceCTemplateCount]);
    }

    public AntibotBukkit(BukkitLoader loader) {
        // Class initialization is finished before this call, so decryptString21 through 27 read an
        // encodedStrings array that is already filled. Six of their results build the
        // ResourceVerifier that goes to the base constructor alongside the loader.
        super(loader,
                decryptString21(index21, key21 ^ key21Xor),
                new ResourceVerifier(decryptString22(index22, key22 ^ key22Xor), decryptString23(index23, key23 ^ key23Xor),
                        decryptString24(index24, key24), decryptString25(index25, key25 ^ key25Xor),
                        decryptString26(index26, key26 ^ key26Xor), decryptString27(index27, key27 ^ key27Xor)));
        // Runs after super returns, so AntiBotConfig is given an initialised base. Every other
        // method here casts getHandler() to AntiBotConfig and depends on the handler being of that
        // type.
        registerConfig(new AntiBotConfig(this));
    }

    @Override
    protected void preReload() {
        // The stage hook runs only when ServerBridge reports one of its two platforms; in every
        // case the base class's own preReload runs afterwards.
        if (ServerBridge.isPrimaryPlatform() || ServerBridge.isSecondaryPlatform()) {
            preReloadStage(reloadStage);
        }

        super.preReload();
    }

    @Override
    public Channel getChannel(ConnectedPlayer player) {
        // Three run-time casts are chained here: the handler to AntiBotConfig, its captcha manager
        // to AntiBotPlugin3, and the wrapped player value to a Bukkit Player. Any mismatch throws
        // ClassCastException.
        return ((AntiBotPlugin3) ((AntiBotConfig) getHandler()).getCaptchaManager()).getChannel((Player) player.getValue());
    }

    @Override
    public PacketBuilder getPacketBuilder() {
        // Returns a new encoder on every call; nothing is cached.
        return new ChatComponentEncoder();
    }

    @Override
    public int getPort2() {
        // Reads the listening port from the Bukkit server on each call.
        return getServer().getPort();
    }

    @Override
    @Nullable
    public PipelineHook findSession() {
        // Each call builds a fresh AntiBotPlugin3 over the current handler and runs init before
        // returning it, so callers get an already initialised hook. The shown body always returns
        // that hook.
        AntiBotPlugin3 hook = new AntiBotPlugin3((AntiBotConfig) getHandler());
        hook.init();
        return hook;
    }

    @Override
    public boolean isClosed() {
        try {
            // Outside the two recognised platforms, the answer comes straight from
            // closedImmediately, with no log line and no delay.
            if (!ServerBridge.isPrimaryPlatform() && !ServerBridge.isSecondaryPlatform()) {
                return closedImmediately != 0;
            }
            // Logs a decrypted info message, then blocks the calling thread for closeDelayMillis
            // before answering from closedAfterDelay.
            ErrorLogger.info(decryptString20(index20 & index20Mask, key20));
            Thread.sleep(closeDelayMillis);
            return closedAfterDelay != 0;
        } catch (Throwable thrown) {
            // An InterruptedException from sleep, like any other throwable, is rethrown unchanged
            // through the unchecked rethrow helper instead of being wrapped.
            throw rethrow(thrown);
        }
    }

    @Override
    public void close() {
        AntiBotConfig config = (AntiBotConfig) getHandler();
        // The listener receives both the config and this adapter; the consumer array has
        // listenerConsumerCount elements, all null.
        registerListener(new PlayerListener(config, this), new ObjectConsumer[listenerConsumerCount]);

        // Resolves a file named by a decrypted string inside the directory two levels above the
        // config file.
        File file = new File(getConfigFile().getParentFile().getParentFile(), decryptString12(index12 & index12Mask, key12));
        // When the file is missing, the YAML step is skipped entirely and nothing is created.
        if (file.exists()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
            // Writes configValue under a decrypted key in the in-memory YAML before saving it back
            // to the same file.
            yaml.set(decryptString13(index13 & index13Mask, key13), configValue);

            try {
                yaml.save(file);
            } catch (IOException e) {
                // A failed save is only logged with a decrypted message; close carries on with the
                // bot detector update and source loading.
                ErrorLogger.error(decryptString14(index14 & index14Mask, key14), e);
            }
        }

        // Hands the detector update to the core API; asyncFlag decides the boolean passed along
        // with the task. The lambda captures config, so it always updates the same AntiBotConfig
        // the listener received.
        getCoreApi().run(asyncFlag != 0, () -> config.getBotDetector().update());

        // Everything below, including ProtocolUtils.register, is skipped unless the loader
        // protocol state is enabled.
        if (ProtocolState.LOADER.isEnabled()) {
            // A null result means the version could not be parsed. That case takes the fallback
            // branch and is not treated as unsupported.
            int[] versionParts = VersionDetector.parseVersionParts();
            DataFileSource[] sources;
            if (versionParts != null) {
                int major = versionParts[majorIndex];
                int minor = versionParts[minorIndex];
                // Requires a major part at least minimumMajor and a non-negative minor. Example: a
                // major equal to minimumMajor with a minor one below modernMinor selects the
                // two-entry legacy array holding sourceB and sourceA.
                if (major >= minimumMajor && minor >= 0) {
                    // A minor at or above modernMinor needs only sourceC. Any slot of these arrays
                    // that is not assigned stays null when it is handed to the loader.
                    if (minor >= modernMinor) {
                        sources = new DataFileSource[modernSourceCount];
                        sources[modernSourceIndex] = sourceC;
                    } else {
                        // Both legacyFirstIndex and legacySecondIndex must lie below
                        // legacySourceCount, or the stores throw ArrayIndexOutOfBoundsException.
                        sources = new DataFileSource[legacySourceCount];
                        sources[legacyFirstIndex] = sourceB;
                        sources[legacySecondIndex] = sourceA;
                    }
                } else {
                    // The warning appends the full detected version string to a decrypted prefix.
                    // Leaving sources null then skips loading but still registers ProtocolUtils.
                    ErrorLogger.warn(decryptString15(index15, key15 ^ key15Xor) + VersionDetector.getVersion());
                    sources = null;
                }
            } else {
                // When the version cannot be parsed, the code warns and then assumes the same
                // single source as the newer-minor branch.
                ErrorLogger.warn(decryptString16(index16, key16));
                sources = new DataFileSource[fallbackSourceCount];
                sources[fallbackSourceIndex] = sourceC;
            }

            // The cast to PluginAccess is checked at run time. A load that returns false leads to
            // the warning and delay below; a true result goes straight to registration.
            if (sources != null && !((PluginAccess) this).getSourceLoader().load(sources)) {
                // Joins getQualifiedName of every selected source with a decrypted separator so
                // the warning lists them all; a null slot in sources would throw
                // NullPointerException here.
                String create = Arrays.stream(sources).map(DataFileSource::getQualifiedName).collect(Collectors.joining(decryptString17(index17, key17 ^ key17Xor)));
                ErrorLogger.warn(decryptString18(index18, key18) + create + decryptString19(index19 & index19Mask, key19));
                try {
                    // Blocks the closing thread for loadFailureDelayMillis after the warning; an
                    // interrupt ends the wait by throwing an unchecked RuntimeException wrapping
                    // it.
                    Thread.sleep(loadFailureDelayMillis);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            // Runs whether loading succeeded, failed or was skipped for an unsupported version.
            ProtocolUtils.register(config, utilsFlag != 0);
        }
    }

    // Call-site bootstrap: binds each string site to the decryptor a(int, long)
    private static Object f(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by name, with a descriptor produced by
            // ConfigStringDecoder, and adapts it with asType to the exact type the caller asked
            // for. That makes the MutableCallSite target's type equal to the type
            // CallSiteCell.site checks.
            return new MutableCallSite(lookup.findStatic(AntibotBukkit.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ConfigStringDecoder.unmask("", (byte) 6, 67),
                            AntibotBukkit.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A failure in lookup or adaptation becomes a RuntimeException naming the site and its
            // type. CallSiteCell.site then wraps it in BootstrapMethodError, a LinkageError, which
            // the decryptor stores so every later call rethrows it.
            throw new RuntimeException(StringDecoderC3.unshift("", (byte) 6, 69) + name
                    + StringDecoderBeta.unpack("", (byte) 6, 66) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from f
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two more constants, the second of which initStrings also
        // uses with keySeed; the result is split into the eight DES key bytes.
        long keyValue = key ^ 0xeL ^ 0x11aa127328df1fc4L;
        // Only the first request for an index pays for cipher setup and decryption; later requests
        // fall through to the cached String.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A failure to obtain either engine becomes an unchecked RuntimeException carrying
                // a decrypted message, so callers see no checked exception from this step.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderI.unshift("", (byte) 117, 69));
            }
            byte[] keyBytes = new byte[8];
            // The bytes are taken big-endian. Element 0 is the top byte of keyValue, and the loop
            // shifts each following byte to the top before >>> 56 isolates it.
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                // Example: with keyValue 0x0102030405060708 and i = 3, << 24 leaves
                // 0x0405060708000000, and >>> 56 yields 0x04.
                keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, and DESKeySpec reads the
            // eight key bytes built above.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored ciphertext, decrypts it and reads the plaintext as UTF-8.
            // Padding or block-size errors propagate as the checked exceptions this method
            // declares.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        // No locking guards the slot; two first calls may both decrypt, and each stores a String
        // computed from the same inputs.
        return decodedStrings[index];
    }

    private static void initStrings() {
        try {
            // keySeed is assigned here, not in the static block, and combined with the same
            // constant a uses to produce this cipher's key.
            keySeed = 6733537589795912459L;
            long keyValue = keySeed ^ 0x11aa127328df1fc4L;
            // The cipher and key factory are built exactly as in a: key bytes taken big-endian
            // from keyValue and a zero IV in decrypt mode.
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyValue >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyValue << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            // Each pass dispatches on step and runs while step stays below count; any throwable
            // from a case or from cipher setup goes to the catch below.
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        // Case 0 fills slots 0 through 27, covering every slot the decryptors can
                        // reach through a; each entry comes from a helper decoder called with a
                        // byte and an int selector.
                        encodedStrings[0] = StringCipherM.unscramble("", (byte) 97, 68);
                        encodedStrings[1] = BlacklistTexts.unshift("", (byte) 97, 69);
                        encodedStrings[2] = BlacklistTexts.unshift("", (byte) 97, 69);
                        encodedStrings[3] = StringDecoderSeven.unfold("", (byte) 97, 70);
                        encodedStrings[4] = BlacklistTexts.unshift("", (byte) 97, 69);
                        encodedStrings[5] = ErrorMessages3.unfold("", (byte) 97, 70);
                        encodedStrings[6] = MessageStrings.unpack("", (byte) 97, 66);
                        encodedStrings[7] = BlacklistTexts.unfold("", (byte) 97, 70);
                        encodedStrings[8] = StringCipherM.unwrap("", (byte) 97, 65);
                        encodedStrings[9] = StringDecoderC3.unscramble("", (byte) 97, 68);
                        encodedStrings[10] = StringDecoderN.unscramble("", (byte) 97, 68);
                        encodedStrings[11] = StringDecoderSeven.unpack("", (byte) 97, 66);
                        encodedStrings[12] = ErrorMessages2.unscramble("", (byte) 97, 68);
                        encodedStrings[13] = StringDecoder27.unscramble("", (byte) 97, 68);
                        encodedStrings[14] = AddressStrings.unpack("", (byte) 97, 66);
                        encodedStrings[15] = MessageStrings.unscramble("", (byte) 97, 68);
                        encodedStrings[16] = StringDecoder27.unmask("", (byte) 97, 67);
                        encodedStrings[17] = StringCipherG.unmask("", (byte) 97, 67);
                        encodedStrings[18] = AddressStrings.unpack("", (byte) 97, 66);
                        encodedStrings[19] = XorStringDecoder.unmask("", (byte) 97, 67);
                        encodedStrings[20] = ConfigStringDecoder.unmask("", (byte) 97, 67);
                        encodedStrings[21] = XorStringDecoder.unpack("", (byte) 97, 66);
                        encodedStrings[22] = ErrorMessages2.unpack("", (byte) 97, 66);
                        encodedStrings[23] = StringDecoderD.unmask("", (byte) 97, 67);
                        encodedStrings[24] = StringDecoderE.unscramble("", (byte) 97, 68);
                        encodedStrings[25] = ConfigStringDecoder.unscramble("", (byte) 97, 68);
                        encodedStrings[26] = StringDecoderC2.unscramble("", (byte) 97, 68);
                        encodedStrings[27] = BlacklistTexts.unscramble("", (byte) 97, 68);
                        break;
                    case 1:
                        encodedStrings[0] = ConfigStringDecoder.unscramble("", (byte) 97, 68);
                        encodedStrings[1] = MessageStrings.unshift("", (byte) 97, 69);
                        encodedStrings[2] = AddressStrings.unpack("", (byte) 97, 66);
                        encodedStrings[3] = StringDecoderD.unfold("", (byte) 97, 70);
                        encodedStrings[4] = StringDecoder2.unshift("", (byte) 97, 69);
                        encodedStrings[5] = StringDecoderI.unscramble("", (byte) 97, 68);
                        encodedStrings[6] = XorStringDecoder.unpack("", (byte) 97, 66);
                        encodedStrings[7] = StringDecoder3.unmask("", (byte) 97, 67);
                        encodedStrings[8] = StringDecoderSeven.unwrap("", (byte) 97, 65);
                        encodedStrings[9] = StringDecoderA.unwrap("", (byte) 97, 65);
                        encodedStrings[10] = StringDecoderBeta.unpack("", (byte) 97, 66);
                        encodedStrings[11] = StringDecoderD.unscramble("", (byte) 97, 68);
                        encodedStrings[12] = StringCipherG.unfold("", (byte) 97, 70);
                        encodedStrings[13] = StringDecoderE.unfold("", (byte) 97, 70);
                        encodedStrings[14] = StringCipherE.unfold("", (byte) 97, 70);
                        encodedStrings[15] = MessageStrings.unshift("", (byte) 97, 69);
                        encodedStrings[16] = ErrorMessages.unshift("", (byte) 97, 69);
                        encodedStrings[17] = ErrorMessages3.unwrap("", (byte) 97, 65);
                        encodedStrings[18] = ErrorMessages3.unscramble("", (byte) 97, 68);
                        encodedStrings[19] = StringDecoderE.unshift("", (byte) 97, 69);
                        encodedStrings[20] = StringDecoderE2.unmask("", (byte) 97, 67);
                        encodedStrings[21] = StringDecoder2.unpack("", (byte) 97, 66);
                        encodedStrings[22] = CaptchaStringDecoder.unscramble("", (byte) 97, 68);
                        encodedStrings[23] = XorStringDecoder.unscramble("", (byte) 97, 68);
                        encodedStrings[24] = AddressStrings.unwrap("", (byte) 97, 65);
                        encodedStrings[25] = BlacklistTexts.unmask("", (byte) 97, 67);
                        encodedStrings[26] = CaptchaStringDecoder.unmask("", (byte) 97, 67);
                        encodedStrings[27] = ErrorMessages3.unshift("", (byte) 97, 69);
                        break;
                    case 2:
                        encodedStrings[0] = ErrorMessages3.unscramble("", (byte) 97, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderJ.unwrap("", (byte) 97, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Rethrown unchanged. A non-Error throwable escaping a static initializer surfaces as
            // ExceptionInInitializerError, and after that the class cannot be used.
            throw rethrow(e);
        }
    }

    /**
     * Generic rethrow: T is inferred as RuntimeException at each call site, so any Throwable,
     * checked or not, passes without a throws clause. Callers write throw rethrow(e) so the
     * compiler sees the branch end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    /**
     * Linked on first use. The cell in slot 0 holds either the CallSite or the LinkageError that
     * linking produced, and every later call reuses that outcome.
     */
    private static String decryptString0(int index, long key) {
        // Slot 0 is this method's; bootstrapHandle owns slot 1, and decryptString1 through
        // decryptString27 use slots 2 through 28.
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // site invokes the bootstrap with a lookup, a name and siteType(), then checks
                // that the result is a CallSite with exactly that target type; keep lets the first
                // writer win.
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // Storing the error makes it permanent for this slot: cell.get() throws the same
                // LinkageError on every later call, and linking is not retried.
                cell = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the call's symbolic type to be exactly (int, long) returning
            // String, matching siteType; changing a parameter type or the cast raises
            // WrongMethodTypeException.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Whatever the target throws, including the checked exceptions of a, passes through
            // unchanged via the generic rethrow.
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Finds and caches the bootstrap method handle in slot 1, shared by all 28 decryptors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                // Looked up with bootstrapType, so the handle has the (Lookup, String, MethodType)
                // to Object shape of f.
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(AntibotBukkit.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are translated into the matching LinkageError and cached, so
                // the caller sees an Error instead of a checked exception.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                // A LinkageError raised by the lookup itself is cached as it is.
                cell = CallSiteCell.keep(1, null, error);
            }
        }
        // Throws the cached error, if any, on this and every later call.
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap's parameters: lookup, site name and requested method type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // The shape every decrypting call site exposes and that invokeExact in each decryptor
        // relies on.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Slot 2, used for sourceA's second string; otherwise identical to decryptString0.
     */
    private static String decryptString1(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 3; supplies sourceA's third string.
     */
    private static String decryptString2(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 4; supplies sourceA's fourth string.
     */
    private static String decryptString3(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 5; supplies sourceB's first string.
     */
    private static String decryptString4(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 6; supplies sourceB's second string.
     */
    private static String decryptString5(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 7; supplies sourceB's third string, with key6 passed without an XOR partner.
     */
    private static String decryptString6(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 8; supplies sourceB's fourth string from the masked index7.
     */
    private static String decryptString7(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 9; supplies sourceC's first string.
     */
    private static String decryptString8(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 10; supplies sourceC's second string.
     */
    private static String decryptString9(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 11; supplies sourceC's third string.
     */
    private static String decryptString10(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 12; supplies sourceC's fourth string.
     */
    private static String decryptString11(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 13; supplies the file name close resolves two directories above the config file.
     */
    private static String decryptString12(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 14; supplies the YAML key close sets to configValue.
     */
    private static String decryptString13(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 15; supplies the message logged when saving that YAML file fails.
     */
    private static String decryptString14(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 16; supplies the warning prefix printed before the unsupported server version.
     */
    private static String decryptString15(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 17; supplies the warning used when the version cannot be parsed.
     */
    private static String decryptString16(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 18; supplies the separator that joins source names in the load-failure warning.
     */
    private static String decryptString17(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 19; supplies the text placed before the joined source names.
     */
    private static String decryptString18(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 20; supplies the text placed after the joined source names.
     */
    private static String decryptString19(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 21; supplies the info line isClosed logs before sleeping.
     */
    private static String decryptString20(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 22; supplies the string passed to the base constructor.
     */
    private static String decryptString21(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 23; supplies the first ResourceVerifier argument.
     */
    private static String decryptString22(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 24; supplies the second ResourceVerifier argument.
     */
    private static String decryptString23(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 25; supplies the third ResourceVerifier argument, with key24 passed without an XOR
     * partner.
     */
    private static String decryptString24(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(25);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(25, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 26; supplies the fourth ResourceVerifier argument.
     */
    private static String decryptString25(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(26);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 27; supplies the fifth ResourceVerifier argument.
     */
    private static String decryptString26(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(27);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(27, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Slot 28, the last of the array's 29; supplies the sixth ResourceVerifier argument.
     */
    private static String decryptString27(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(28);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(28, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one slot each; a failed link is kept and rethrown
    private static final class CallSiteCell {

        /**
         * Slot 0 serves decryptString0, slot 1 the bootstrap handle, and slots 2 to 28 the
         * remaining decryptors; an index of 29 or more throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(29);

        /**
         * Exactly one of value and error is meaningful in the shown uses: keep receives a non-null
         * error only with a null value.
         */
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet against null keeps the first published cell. A thread that loses the
            // race discards its own cell and gets the winner's through the read on the next line.
            cells.compareAndSet(n, null, new CallSiteCell(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A stored failure is rethrown as the same error instance each time, never wrapped.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Calls the bootstrap with lookup, name and type as three arguments; element 2 is
                // the expected MethodType checked below.
                Object r = methodHandle.invokeWithArguments(objectArray);
                // Anything but a CallSite is rejected with ClassCastException, which the catch
                // below turns into BootstrapMethodError.
                if (!(r instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly; no adaptation happens
                // here.
                if (!((CallSite)r).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return r;
            } catch (Error r) {
                throw r;
            } catch (Throwable r) {
                throw new BootstrapMethodError(r);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Rejects a handle with fewer than two parameters or without Lookup first,
                // throwing BootstrapMethodError directly.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Invokes the handle, then passes the result through identity on the class in
                // argument 2. invoke converts the argument to that type, so a mismatched result
                // throws ClassCastException, which is wrapped below.
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error r) {
                throw r;
            } catch (Throwable r) {
                throw new BootstrapMethodError(r);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError already carried as the cause is returned as is, keeping the original
            // error.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks below replace it, and since
            // those exception types are distinct, at most one of them applies.
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the reflective exception's own cause when it has one, otherwise the
            // reflective exception itself.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Same unchecked rethrow as the outer helper; callers write throw pass(t) so the
            // compiler treats the path as ended.
            throw (T)throwable;
        }
    }
}

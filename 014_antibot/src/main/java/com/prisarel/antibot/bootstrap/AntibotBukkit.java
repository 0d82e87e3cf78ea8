/*
 * Binds the anti-bot loader to Bukkit: the constructor hands AntiBotLoader a name and a six-string
 * ResourceIntegrityChecker, then installs an AntiBotPlugin core that findSession, reset and
 * getChannel later cast back out of getCore(). reset registers the listener, rewrites one key in a
 * YAML file two folders above the data folder, activates the loader and, when enabled, picks which
 * DataFileNaming entries the file checker must accept from the version numbers AntiBotStateReader
 * reports. Messages, file names and keys come from linkedString methods, which lazily link a
 * MutableCallSite through g, keep it in Linkage.cells and call a target that decrypts and memoizes
 * one table slot. The static block fills both tables before any such call runs.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.AntiBotStateReader;
import com.prisarel.antibot.TextPair;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.PacketInjector;
import com.prisarel.antibot.AntiBotLoader;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderF2;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.DescriptorDecoder2;
import com.prisarel.antibot.StringDecoderC3;
import com.prisarel.antibot.StringDecryptorE;
import com.prisarel.antibot.StringDecryptorF;
import com.prisarel.antibot.StringDecoderK;
import com.prisarel.antibot.AntiBotHandler;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecryptorG;
import com.prisarel.antibot.AntibotListener;
import com.prisarel.antibot.StringDecoder13;
import com.prisarel.antibot.StringDecoderC4;
import com.prisarel.antibot.StringDecoderF3;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.DescriptorTextDecoder;
import com.prisarel.antibot.DataFileNaming;
import com.prisarel.antibot.StringDecoderC5;
import com.prisarel.antibot.ConfigKey;
import com.prisarel.antibot.StringDecryptorE2;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.ObjectHandler;
import com.prisarel.antibot.ProfileEntry;
import com.prisarel.antibot.BukkitCompat;
import com.prisarel.antibot.DescriptorDecoder3;
import com.prisarel.antibot.ChatComponentCodec;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.PacketWriter3;
import com.prisarel.antibot.ClientConnection2;
import com.prisarel.antibot.ResourceIntegrityChecker;
import com.prisarel.antibot.ProtocolUtil;
import com.prisarel.antibot.StringDecoderH2;
import com.prisarel.antibot.ByteStringDecoder;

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

public class AntibotBukkit extends AntiBotLoader implements AntibotPlatform {

    /**
     * Each call builds a new AntiBotHandler around the current core and injects it before
     * returning it, so calling this twice injects two handlers. The cast succeeds because the
     * constructor gave setCore an AntiBotPlugin.
     */
    @Override
    public @Nullable PacketInjector findSession() {
        AntiBotHandler antiBotHandler = new AntiBotHandler((AntiBotPlugin) getCore());
        antiBotHandler.inject();
        return antiBotHandler;
    }

    /**
     * The superclass arguments are evaluated before this object exists, so they rely on the static
     * block having filled the string tables. The name comes from slot 0, because nameIndex is 0.
     * The checker's six strings come from slots 1 to 6; three of those indices are ANDed with a
     * mask of -1, which leaves them unchanged.
     */
    public AntibotBukkit(BukkitLoader platform) {
        super(platform, linkedString12(nameIndex, nameKey ^ nameKeyMask),
                new ResourceIntegrityChecker(linkedString13(checkerFirstIndex & checkerFirstIndexMask, checkerFirstKey),
                        linkedString14(checkerSecondIndex, checkerSecondKey),
                        linkedString15(checkerThirdIndex, checkerThirdKey ^ checkerThirdKeyMask),
                        linkedString16(checkerFourthIndex & checkerFourthIndexMask, checkerFourthKey),
                        linkedString17(checkerFifthIndex, checkerFifthKey),
                        linkedString18(checkerSixthIndex & checkerSixthIndexMask, checkerSixthKey)));
        // The core is created only after super returns, and it receives this loader. Every later
        // cast of getCore() to AntiBotPlugin, in findSession, reset and getChannel, depends on
        // this line having run.
        setCore(new AntiBotPlugin(this));
    }

    /**
     * Startup sequence, in this order: register the listener, patch the external config file,
     * activate and flush the firewall, then (only when ENABLED) run the data-file check and
     * configure the protocol layer. A failure to save the config file does not stop the later
     * steps.
     */
    @Override
    public void reset() {
        AntiBotPlugin core = (AntiBotPlugin) getCore();
        // listenerHandlerCount is a rotate of 0 and so is 0, which means the listener is
        // registered with an empty ObjectHandler array.
        registerListener(new AntibotListener(core, this), new ObjectHandler[listenerHandlerCount]);
        // The two getParentFile calls climb from the data folder to its grandparent. If the data
        // folder has no parent, the second call is made on null and throws NullPointerException.
        // The file name is table slot 8.
        File configFile = new File(getDataFolder().getParentFile().getParentFile(), linkedString19(configFileNameIndex, configFileNameKey));
        // A missing file is left alone: nothing is created and nothing is logged.
        if (configFile.exists()) {
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(configFile);
            // Writes settingValue, which is Integer.reverse(-1) = -1, under the key from slot 9.
            // settingPathIndexMask works out to 0x0000FFFF | 0xFFFF0000 = -1, so 9 & -1 keeps the
            // index at 9.
            yaml.set(linkedString20(settingPathIndex & settingPathIndexMask, settingPathKey), settingValue);
            try {
                yaml.save(configFile);
            } catch (IOException e) {
                // A failed save is only logged, with the exception attached and the message from
                // slot 10, and reset continues. The loaded YAML object is dropped either way, so
                // nothing is retried.
                Logger2.warn(linkedString21(saveErrorIndex & saveErrorIndexMask, saveErrorKey), e, new Object[saveErrorArgCount]);
            }
        }
        // activeFlag is Integer.reverse(Integer.MIN_VALUE) = 1, so setActive receives true. The
        // firewall flush is handed to runSync on the object that setActive returns, after the
        // config step above has finished.
        setActive(activeFlag != 0).runSync(() -> core.getFirewall().flush());
        // Everything from here on, including ProtocolUtil.configure, is skipped when
        // ConfigKey.ENABLED is off.
        if (ConfigKey.ENABLED.isEnabled()) {
            // loadState may return null, which takes the fallback branch. A non-null result must
            // hold at least two entries, because slots 0 (majorSlot) and 1 (minorSlot) are read,
            // and a shorter array throws ArrayIndexOutOfBoundsException.
            int[] state = AntiBotStateReader.loadState();
            DataFileNaming[] files;
            if (state != null) {
                int major = state[majorSlot];
                int minor = state[minorSlot];
                // Here minimumMajor is Integer.reverse(1 << 29) = 4 and modernMinor is 1. Traces:
                // state {5, 2} selects [desSeed]; {4, 0} selects [fileHelper, core]; {3, 7} or {6,
                // -1} logs the unsupported message and leaves files null.
                if (major >= minimumMajor && minor >= 0) {
                    DataFileNaming[] selected;
                    if (minor >= modernMinor) {
                        // modernFileCount rotates 1 << 20 right by 52 mod 32 = 20, and the left
                        // shift by -52 (12 mod 32) pushes the bit out, so the array has one entry,
                        // filled at slot 0.
                        selected = new DataFileNaming[modernFileCount];
                        selected[modernFileSlot] = desSeed;
                    } else {
                        // legacyFileCount is Integer.reverse(1 << 30) = 2, with slots 0 and 1, so
                        // the legacy selection lists fileHelper before core.
                        selected = new DataFileNaming[legacyFileCount];
                        selected[legacyFirstSlot] = fileHelper;
                        // The local variable core shadows the static field of the same name, so
                        // the class-qualified name is needed to reach the DataFileNaming entry
                        // rather than the plugin.
                        selected[legacySecondSlot] = AntibotBukkit.core;
                    }
                    files = selected;
                } else {
                    // Logs the slot 11 text followed by the reported version. Setting files to
                    // null makes the file check below skip itself rather than fail, so configure
                    // still runs.
                    Logger2.info(linkedString22(unsupportedMessageIndex, unsupportedMessageKey ^ unsupportedMessageKeyMask)
                            + AntiBotStateReader.getVersion(), new Object[unsupportedMessageArgCount]);
                    files = null;
                }
            } else {
                // With no state the message from slot 12 is logged, and the selection is built
                // exactly like the modern one: fallbackFileCount is 1 and fallbackFileSlot is 0,
                // holding desSeed.
                Logger2.info(linkedString23(missingStateMessageIndex & missingStateMessageIndexMask, missingStateMessageKey),
                        new Object[missingStateMessageArgCount]);
                DataFileNaming[] fallback = new DataFileNaming[fallbackFileCount];
                fallback[fallbackFileSlot] = desSeed;
                files = fallback;
            }
            // Only a non-null selection that the file checker rejects reaches the report and the
            // pause. An accepted selection, or a null one, goes straight on to configure.
            if (files != null && !getFileChecker().isAllowed(files)) {
                // Full paths are joined in array order with the separator from slot 13, whose
                // index is 52 rotated right by 130 mod 32 = 2, giving 13. For the legacy case the
                // order is fileHelper, then core.
                String paths = Arrays.stream(files).map(DataFileNaming::getFullPath).collect(Collectors.joining(linkedString24(separatorIndex & separatorIndexMask, separatorKey)));
                // The report is the slot 14 prefix, then the joined paths, then the slot 15
                // suffix, logged with an empty argument array.
                Logger2.info(linkedString25(blockedMessagePrefixIndex & blockedMessagePrefixIndexMask, blockedMessagePrefixKey) + paths
                        + linkedString26(blockedMessageSuffixIndex, blockedMessageSuffixKey), new Object[blockedMessageArgCount]);
                try {
                    // The pause blocks the calling thread for blockedDelayMillis. An interrupt
                    // ends reset with a RuntimeException wrapping the InterruptedException, so
                    // configure is not reached in that case.
                    Thread.sleep(blockedDelayMillis);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // configureFlag is Integer.reverse(0) = 0, so configure always receives false here.
            // The call runs whether the file check passed, failed or was skipped.
            ProtocolUtil.configure(core, configureFlag != 0);
        }
    }

    /**
     * On Folia, or with BungeeCord enabled, the superclass reload is preceded by
     * waitFor(reloadDelay). reloadDelay is a rotate of 0, so the value passed is 0. On other
     * servers super.onReload runs directly.
     */
    @Override
    protected void onReload() {
        if (BukkitCompat.isFolia() || BukkitCompat.isBungeecordEnabled()) {
            waitFor(reloadDelay);
        }
        super.onReload();
    }

    /**
     * This entry fills the second slot of the legacy selection and is built in the static block
     * from slots 16 to 19. It is declared as DataFileNaming but holds a ProfileEntry whose
     * TextPair array is empty, because corePairCount is 0.
     */
    private static final DataFileNaming core;

    /**
     * This entry fills the first slot of the legacy selection and is built from slots 20 to 23,
     * with an empty TextPair array because fileHelperPairCount is 0.
     */
    private static final DataFileNaming fileHelper;

    /**
     * This entry is the only member of both the modern and the no-state selections. It is built
     * from slots 24 to 27, with an empty TextPair array because desSeedPairCount is 0.
     */
    private static final DataFileNaming desSeed;

    /**
     * The static block fills the fields below; nameIndex is the exception and gets its value from
     * its own initializer. Index fields pick a table slot, sometimes ANDed with a mask field of
     * -1. Key fields, often XORed with a matching mask field, are passed as the key argument.
     * Count and slot fields size and fill the arrays used in reset.
     */
    private static long settingPathKey;
    private static int desSeedFourthIndex;
    private static long fileHelperFirstKey;
    /**
     * The memo of decoded strings, sized by decryptedCacheSize = Integer.reverse(0x38000000) = 28.
     * A slot stays null until the decrypting method first fills it, and the index alone is the
     * cache key.
     */
    private static String[] decryptedCache;
    private static long desSeedFirstKey;
    private static int coreFirstIndex;
    private static long checkerSixthKey;
    private static long unsupportedMessageKey;
    private static int separatorIndex;
    private static long desSeedFourthKeyMask;
    private static int checkerFourthIndex;
    private static long desSeedSecondKey;
    private static long coreFourthKeyMask;
    private static int fileHelperThirdIndex;
    private static int unsupportedMessageIndex;
    private static int checkerThirdIndex;
    private static int fileHelperFourthIndexMask;
    /**
     * The source table for the decrypting method, parallel to decryptedCache. encryptedStringsSize
     * rotates 229376 (7 << 15) right by 77 mod 32 = 13 to give 28, so both arrays cover indices 0
     * to 27.
     */
    private static String[] encryptedStrings;
    private static long missingStateMessageKey;
    private static int separatorIndexMask;
    private static int fileHelperFirstIndex;
    private static long checkerFirstKey;
    private static int settingPathIndex;
    private static int checkerFourthIndexMask;
    private static long nameKey;
    private static long nameKeyMask;
    private static int waitResult;
    private static long fileHelperThirdKey;
    private static int modernFileCount;
    private static long waitDelayMillis;
    private static int desSeedThirdIndex;
    private static int blockedMessagePrefixIndex;
    private static long blockedMessageSuffixKey;
    private static int blockedMessageArgCount;
    private static int desSeedPairCount;
    private static long checkerThirdKey;
    private static int settingValue;
    private static long blockedMessagePrefixKey;
    private static int coreFourthIndex;
    private static int fileHelperPairCount;
    private static int listenerHandlerCount;
    private static long fileHelperFourthKey;
    private static long coreFourthKey;
    private static long saveErrorKey;
    private static long desSeedThirdKey;
    private static long checkerSecondKey;
    private static int configFileNameIndex;
    private static int desSeedFirstIndex;
    private static int saveErrorIndex;
    private static int coreThirdIndex;
    private static int fileHelperFirstIndexMask;
    private static int missingStateMessageArgCount;
    private static int fileHelperFourthIndex;
    private static int checkerSixthIndex;
    private static int decryptedCacheSize;
    private static int missingStateMessageIndex;
    private static long separatorKey;
    private static int fileHelperSecondIndex;
    private static int missingStateMessageIndexMask;
    private static int modernFileSlot;
    private static int checkerFirstIndexMask;
    private static long checkerFourthKey;
    private static long waitMessageKey;
    private static int fallbackFileSlot;
    private static int blockedMessagePrefixIndexMask;
    private static int configureFlag;
    /**
     * Static initializers run in textual order, and this declaration comes before the static
     * block, so nameIndex already holds 0 when the block starts. The rotate of 0 is 0 for any
     * shift distance.
     */
    private static int nameIndex = (0 >>> 137 | 0 << -137) & ~0;
    private static int legacyFileCount;
    private static long coreSecondKey;
    private static int checkerFirstIndex;
    private static int checkerSixthIndexMask;
    private static long fileHelperSecondKey;
    private static int minimumMajor;
    private static int settingPathIndexMask;
    private static int unsupportedMessageArgCount;
    private static int fallbackFileCount;
    private static int desSeedSecondIndex;
    private static int desSeedFirstIndexMask;
    private static int checkerFifthIndex;
    private static long checkerThirdKeyMask;
    private static int reloadDelay;
    private static int activeFlag;
    private static long keySeed;
    private static int blockedMessageSuffixIndex;
    private static long coreSecondKeyMask;
    private static int minorSlot;
    private static int saveErrorIndexMask;
    private static int desSeedThirdIndexMask;
    private static long blockedDelayMillis;
    private static int inactiveResult;
    private static long coreFirstKey;
    private static long configFileNameKey;
    private static long desSeedFourthKey;
    private static int corePairCount;
    private static int saveErrorArgCount;
    private static long unsupportedMessageKeyMask;
    private static long coreThirdKey;
    private static long fileHelperSecondKeyMask;
    private static int waitMessageArgCount;
    private static int legacySecondSlot;
    private static int encryptedStringsSize;
    private static int modernMinor;
    private static long coreFirstKeyMask;
    private static int waitMessageIndex;
    private static int majorSlot;
    private static int checkerSecondIndex;
    private static long waitMessageKeyMask;
    private static int legacyFirstSlot;
    private static long checkerFifthKey;
    private static int coreSecondIndex;

    static {
        // Order matters here. The index and key fields are set first, then both tables are
        // allocated, then initStrings fills encryptedStrings, and only after that are the three
        // entries built. Each linkedString call ends in a read of both arrays, so building the
        // entries any earlier would fail.
        nameKey = Long.reverse(-8840453862362117107L);
        nameKeyMask = Long.reverse(-8935141660703064064L);
        // The form (x >>> n | x << -n) rotates x right by n mod 32. Here 1 << 23 rotated right by
        // 119 mod 32 = 23 gives 1, the left part shifts the bit out, and the trailing & ~0 changes
        // nothing.
        checkerFirstIndex = (8388608 >>> 119 | 8388608 << -119) & ~0;
        checkerFirstIndexMask = (-1 >>> 168 | -1 << -168) & ~0;
        checkerFirstKey = Long.reverse(94687798340946957L);
        // Integer.reverse mirrors the bit order, so 1 << 30 becomes 1 << 1 and this index is 2.
        // The same rule gives 4, 8, 9, 10, 11 and 14 for the other reversed indices used in reset
        // and the constructor.
        checkerSecondIndex = Integer.reverse(1073741824);
        checkerSecondKey = Long.reverse(94687798340946957L);
        checkerThirdIndex = (98304 >>> 175 | 98304 << -175) & ~0;
        checkerThirdKey = Long.reverse(-8840453862362117107L);
        checkerThirdKeyMask = Long.reverse(-8935141660703064064L);
        checkerFourthIndex = Integer.reverse(536870912);
        checkerFourthIndexMask = Integer.reverse(-1);
        checkerFourthKey = Long.reverse(94687798340946957L);
        // 40 is 5 << 3, and rotating it right by 227 mod 32 = 3 gives 5. Together with the other
        // checker indices this yields the consecutive slots 1 to 6.
        checkerFifthIndex = (40 >>> 227 | 40 << -227) & ~0;
        checkerFifthKey = Long.reverse(94687798340946957L);
        checkerSixthIndex = (12288 >>> 11 | 12288 << -11) & ~0;
        checkerSixthIndexMask = Integer.reverse(-1);
        checkerSixthKey = Long.reverse(94687798340946957L);
        reloadDelay = (0 >>> 183 | 0 << -183) & ~0;
        // 14 rotated right by 129 mod 32 = 1 gives 7, and 14 << 31 drops all its set bits, so the
        // wait message is slot 7.
        waitMessageIndex = (14 >>> 129 | 14 << -129) & ~0;
        waitMessageKey = Long.reverse(-8840453862362117107L);
        waitMessageKeyMask = Long.reverse(-8935141660703064064L);
        waitMessageArgCount = Integer.reverse(0);
        waitDelayMillis = Long.reverse(1281274093986906112L);
        // This rotate of 0 is 0, which makes isActive return false on its Folia and BungeeCord
        // path.
        waitResult = 0 >>> 112 | 0 << ~112 + 1;
        // Integer.reverse(Integer.MIN_VALUE) is 1, which makes isActive return true on the other
        // path.
        inactiveResult = Integer.reverse(Integer.MIN_VALUE);
        listenerHandlerCount = (0 >>> 62 | 0 << ~62 + 1) & ~0;
        configFileNameIndex = Integer.reverse(268435456);
        configFileNameKey = Long.reverse(94687798340946957L);
        settingPathIndex = Integer.reverse(-1879048192);
        settingPathIndexMask = -1 >>> 16 | -1 << ~16 + 1;
        settingPathKey = Long.reverse(94687798340946957L);
        settingValue = Integer.reverse(-1);
        saveErrorIndex = Integer.reverse(1342177280);
        saveErrorIndexMask = Integer.reverse(-1);
        saveErrorKey = Long.reverse(94687798340946957L);
        saveErrorArgCount = Integer.reverse(0);
        activeFlag = Integer.reverse(Integer.MIN_VALUE);
        majorSlot = Integer.reverse(0);
        minorSlot = Integer.reverse(Integer.MIN_VALUE);
        minimumMajor = Integer.reverse(536870912);
        unsupportedMessageIndex = Integer.reverse(-805306368);
        unsupportedMessageKey = Long.reverse(-8840453862362117107L);
        unsupportedMessageKeyMask = Long.reverse(-8935141660703064064L);
        unsupportedMessageArgCount = Integer.reverse(0);
        modernMinor = Integer.reverse(Integer.MIN_VALUE);
        modernFileCount = (1048576 >>> 52 | 1048576 << ~52 + 1) & ~0;
        modernFileSlot = (0 >>> 250 | 0 << ~250 + 1) & ~0;
        legacyFileCount = Integer.reverse(1073741824);
        legacyFirstSlot = Integer.reverse(0);
        legacySecondSlot = Integer.reverse(Integer.MIN_VALUE);
        // 201326592 is 3 << 26. Rotating it right by 152 mod 32 = 24 gives 12, and the left part
        // (shift 8) overflows to 0, so the missing-state message is slot 12.
        missingStateMessageIndex = 201326592 >>> 152 | 201326592 << ~152 + 1;
        missingStateMessageIndexMask = (-1 >>> 119 | -1 << -119) & ~0;
        missingStateMessageKey = Long.reverse(94687798340946957L);
        missingStateMessageArgCount = Integer.reverse(0);
        fallbackFileCount = Integer.reverse(Integer.MIN_VALUE);
        fallbackFileSlot = (0 >>> 101 | 0 << -101) & ~0;
        separatorIndex = (52 >>> 130 | 52 << ~130 + 1) & ~0;
        separatorIndexMask = (-1 >>> 247 | -1 << ~247 + 1) & ~0;
        separatorKey = Long.reverse(94687798340946957L);
        blockedMessagePrefixIndex = Integer.reverse(1879048192);
        blockedMessagePrefixIndexMask = (-1 >>> 68 | -1 << ~68 + 1) & ~0;
        blockedMessagePrefixKey = Long.reverse(94687798340946957L);
        // 7864320 is 15 << 19. Rotating it right by 243 mod 32 = 19 gives 15, so the report suffix
        // is slot 15.
        blockedMessageSuffixIndex = 7864320 >>> 243 | 7864320 << ~243 + 1;
        blockedMessageSuffixKey = Long.reverse(94687798340946957L);
        blockedMessageArgCount = 0 >>> 152 | 0 << -152;
        blockedDelayMillis = Long.reverse(640637046993453056L);
        configureFlag = Integer.reverse(0);
        // This size must cover the largest index any call passes, which is 27. It comes to 28.
        decryptedCacheSize = Integer.reverse(939524096);
        encryptedStringsSize = 229376 >>> 77 | 229376 << -77;
        // 64 rotated right by 226 mod 32 = 2 gives 16, the first of the slots 16 to 27 that the
        // three entries use.
        coreFirstIndex = 64 >>> 226 | 64 << ~226 + 1;
        coreFirstKey = Long.reverse(-8840453862362117107L);
        coreFirstKeyMask = Long.reverse(-8935141660703064064L);
        coreSecondIndex = Integer.reverse(-2013265920);
        coreSecondKey = Long.reverse(-8840453862362117107L);
        coreSecondKeyMask = Long.reverse(-8935141660703064064L);
        coreThirdIndex = Integer.reverse(1207959552);
        coreThirdKey = Long.reverse(94687798340946957L);
        coreFourthIndex = Integer.reverse(-939524096);
        coreFourthKey = Long.reverse(-8840453862362117107L);
        coreFourthKeyMask = Long.reverse(-8935141660703064064L);
        corePairCount = 0 >>> 120 | 0 << ~120 + 1;
        fileHelperFirstIndex = Integer.reverse(671088640);
        fileHelperFirstIndexMask = Integer.reverse(-1);
        fileHelperFirstKey = Long.reverse(94687798340946957L);
        fileHelperSecondIndex = Integer.reverse(-1476395008);
        fileHelperSecondKey = Long.reverse(-8840453862362117107L);
        fileHelperSecondKeyMask = Long.reverse(-8935141660703064064L);
        // 2816 is 22 << 7, so rotating it right by 7 gives slot 22.
        fileHelperThirdIndex = 2816 >>> 7 | 2816 << -7;
        fileHelperThirdKey = Long.reverse(94687798340946957L);
        fileHelperFourthIndex = Integer.reverse(-402653184);
        fileHelperFourthIndexMask = Integer.reverse(-1);
        fileHelperFourthKey = Long.reverse(94687798340946957L);
        fileHelperPairCount = Integer.reverse(0);
        // 100663296 is 3 << 25. Rotating it right by 86 mod 32 = 22 gives 24.
        desSeedFirstIndex = 100663296 >>> 86 | 100663296 << ~86 + 1;
        desSeedFirstIndexMask = Integer.reverse(-1);
        desSeedFirstKey = Long.reverse(94687798340946957L);
        desSeedSecondIndex = Integer.reverse(-1744830464);
        desSeedSecondKey = Long.reverse(94687798340946957L);
        // 212992 is 13 << 14. Rotating it right by 173 mod 32 = 13 gives 26.
        desSeedThirdIndex = 212992 >>> 173 | 212992 << -173;
        desSeedThirdIndexMask = Integer.reverse(-1);
        desSeedThirdKey = Long.reverse(94687798340946957L);
        // 0x8000000D rotated right by 31 is the same as rotating it left by 1, which gives 0x1B =
        // 27. Together with the other indices, every slot from 0 to 27 is requested by exactly one
        // call in this class.
        desSeedFourthIndex = (-2147483635 >>> 191 | -2147483635 << ~191 + 1) & ~0;
        desSeedFourthKey = Long.reverse(-8840453862362117107L);
        desSeedFourthKeyMask = Long.reverse(-8935141660703064064L);
        desSeedPairCount = Integer.reverse(0);
        // The arrays are allocated here, after their size fields have been assigned, because
        // fields that have not been assigned yet still read as 0.
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringsSize];
        // This must complete before any linkedString call. An exception inside it reaches the
        // JVM's class initialization, so the class fails to initialize and a later use raises
        // NoClassDefFoundError.
        initStrings();
        // Java evaluates the four arguments left to right, so slots 16, 17, 18 and 19 are linked
        // and decoded in that order. Three of the four keys are XORed with their mask first.
        core = new ProfileEntry(linkedString0(coreFirstIndex, coreFirstKey ^ coreFirstKeyMask),
                linkedString1(coreSecondIndex, coreSecondKey ^ coreSecondKeyMask),
                linkedString2(coreThirdIndex, coreThirdKey),
                linkedString3(coreFourthIndex, coreFourthKey ^ coreFourthKeyMask),
                new TextPair[corePairCount]);
        // The first and fourth indices are ANDed with a mask of Integer.reverse(-1) = -1, so slots
        // 20 to 23 are used as computed.
        fileHelper = new ProfileEntry(linkedString4(fileHelperFirstIndex & fileHelperFirstIndexMask, fileHelperFirstKey),
                linkedString5(fileHelperSecondIndex, fileHelperSecondKey ^ fileHelperSecondKeyMask),
                linkedString6(fileHelperThirdIndex, fileHelperThirdKey),
                linkedString7(fileHelperFourthIndex & fileHelperFourthIndexMask, fileHelperFourthKey),
                new TextPair[fileHelperPairCount]);
        // Slots 24 to 27. Only the fourth key is XORed with a mask; the other three are passed as
        // they are.
        desSeed = new ProfileEntry(linkedString8(desSeedFirstIndex & desSeedFirstIndexMask, desSeedFirstKey),
                linkedString9(desSeedSecondIndex, desSeedSecondKey),
                linkedString10(desSeedThirdIndex & desSeedThirdIndexMask, desSeedThirdKey),
                linkedString11(desSeedFourthIndex, desSeedFourthKey ^ desSeedFourthKeyMask),
                new TextPair[desSeedPairCount]);
    }

    // Links a string call site to the decryption method "a".
    private static Object g(MethodHandles.Lookup caller, String name, MethodType type) {
        // The name argument plays no part in the lookup. Every call site is bound to the same
        // static method of this class, whose name and descriptor come from fixed literals and
        // which is resolved through this class's loader. asType then adapts it to the requested
        // type, so that the type check in Linkage.site passes.
        try {
            return new MutableCallSite(caller.findStatic(AntibotBukkit.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecryptorE.unscramble("\u050a\u052c\u052e\u050e\u0532\u0551\u0549\u055f\u054b\u051a\u0558\u054e\u055c\u0556\u051f\u0544\u0566\u0565\u055d\u0563\u055d\u0532",
                            (byte) 38, 70), AntibotBukkit.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any failure becomes a RuntimeException whose message includes the requested name and
            // type. Linkage.site wraps it in BootstrapMethodError, and the calling linkedString
            // method stores that error, so the link is never attempted again.
            throw new RuntimeException(StringDecoderB.decode("\u012e\u013b\u013a\u00fd\u013d\u0139\u0134\u013d\u0148\u0137\u0104\u0137\u0145\u014c\u0142\u013c\u014a\u0150\u010c\u0140\u014e\u014f\u0155\u0155\u0157\u0156\u0146\u0156\u0116\u0129\u0157\u015e\u0154\u014e\u015c\u0162\u0131\u0165\u015c\u015d\u015c\u0168\u012f",
                    (byte) 38, 65) + name + DescriptorDecoder.unmask("\u0461", (byte) 38, 68) + type.toString(),
                    e);
        }
    }

    /**
     * Fills encryptedStrings before anything reads it. Any Throwable, checked or not, is rethrown
     * unchanged through rethrow, so a failure here aborts class initialization.
     */
    private static void initStrings() {
        try {
            keySeed = -5750897640868541791L;
            long key = keySeed ^ 0xb238b99c8bc13417L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (13 + 55), 69, (byte) (76 + 7),
                    (byte) (25 + 22), (byte) (56 + 11), (byte) (37 + 29), (byte) (28 + 39), (byte) (28 + 19),
                    (byte) (30 + 50), (byte) (58 + 17), (byte) (44 + 23), (byte) (29 + 54), (byte) (24 + 29),
                    (byte) (77 + 3), 97, (byte) (50 + 50), (byte) (63 + 37), (byte) (67 + 38), (byte) (22 + 88),
                    (byte) (75 + 28)}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (48 + 35)},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (key << index * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // This pass writes all 28 slots, 0 through 27, each through one of the
                        // decoder helpers with its own small arguments. The results are what the
                        // decrypting method later Base64-decodes.
                        encryptedStrings[0] = DescriptorTextDecoder.decipher("\u04be\u04e8\u04e1\u04f7\u0500\u04e8\u04ec\u04ff\u0507\u04fb\u050b\u04e8\u04fe\u04dc\u050b\u04d5\u04e1\u04d5\u0502\u04d7\u04cc\u0519\u04e0\u04e1",
                                (byte) 72, 67);
                        encryptedStrings[1] = StringDecoderA.unmask("\u0502\u0502\u0509\u04c9\u04eb\u04d5\u04eb\u0506\u0506\u04f8\u04ca\u04e0\u04db\u04e4\u04c6\u04e6\u04cc\u04f0\u04e5\u04d7\u050a\u0507\u04e9\u04f4\u04dc\u04fb\u04f7\u04d8\u0517\u04d9\u0505\u0501",
                                (byte) 72, 68);
                        encryptedStrings[2] = StringDecoderK.decode("\u0175\u0153\u0147\u0183\u0188\u0184\u0147\u0157\u018b\u014c\u018e\u017e\u0168\u0168\u015f\u018a\u0172\u0189\u0171\u0176\u019a\u016c\u0166\u017e\u015a\u0176\u019d\u01a3\u019b\u0194\u0190\u0199\u017c\u0196\u019c\u0182\u0196\u0175\u016c\u0166\u0170\u0170\u01a6\u01a2\u01b3\u01b5\u01a3\u016e\u01b5\u0186\u018b\u0192\u01b7\u01b8\u018c\u01ae\u0197\u0193\u0196\u017b\u01c2\u01ad\u019a\u01b5\u0184\u01c6\u01a3\u0196\u0189\u01b9\u0196\u01ca\u01c3\u01c0\u01d0\u019b\u01ad\u01a3\u01c5\u01ac\u01b8\u01af\u01d3\u01c5\u018e\u01b5\u0197\u01c0\u01ba\u01b3\u01cf\u01d5\u01b2\u01c0\u01e1\u01dc",
                                (byte) 72, 65);
                        encryptedStrings[3] = DescriptorDecoder2.reveal("\u0565\u055a\u0575\u0557\u055d\u0572\u0573\u0570\u0556\u0541\u0545\u0563\u0579\u0544\u0565\u0577\u055c\u056e\u057a\u057b\u056a\u054b\u0560\u058e\u058e\u0574\u0556\u0587\u0595\u0552\u0596\u059d\u0579\u058a\u055c\u059c\u056b\u0594\u056b\u05a4\u0578\u0585\u059f\u0568\u0562\u0560\u0566\u0599\u058e\u058d\u0580\u059f\u056f\u057a\u0583\u05ad\u05b3\u05ad\u0584\u056e\u0579\u057a\u0575\u05b8\u058e\u0599\u05a0\u0596\u05bf\u05bf\u0599\u0576\u05c2\u05a5\u059f\u0587\u05c8\u059e\u059d\u05cb\u059a\u05cc\u05c7\u05b1\u05a0\u05ad\u059d\u058f\u05aa\u05d1\u05b5\u05ca\u05cf\u05b4\u05d6\u05d9",
                                (byte) 72, 69);
                        encryptedStrings[4] = StringDecoderA.decrypt("\u0146\u0177\u0145\u015a\u0182\u016c\u0159\u0169\u016d\u0190\u0160\u0188\u015e\u0187\u017f\u0163\u0177\u016e\u018c\u0155\u0190\u0155\u019c\u018d\u0198\u018f\u018d\u015a\u0192\u0191\u019c\u015e\u0174\u015f\u0173\u0188\u017d\u0163\u018b\u0182\u0170\u016e\u0187\u017d\u01ac\u018e\u01a2\u0174\u01ae\u01b2\u0197\u01ab\u018a\u0175\u01aa\u01b7\u0198\u018d\u017d\u01bf\u01bc\u01ae\u01c2\u0194\u01b4\u01bc\u0183\u01c5\u01aa\u01c4\u0180\u01b7\u01bc\u01bb\u01aa\u01a0\u01cb\u01c2\u01c0\u0189\u01b1\u0198\u01c3\u019b\u01aa\u01d6\u01b9\u01dc\u01a8\u01d1\u019e\u01af\u0196\u01a4\u01de\u01a0",
                                (byte) 72, 66);
                        encryptedStrings[5] = StringDecoderK.decode("\u0178\u0163\u0177\u016a\u017e\u018b\u015e\u0185\u016a\u018b\u016a\u014c\u0191\u017d\u014d\u0186\u0156\u0198\u016a\u018e\u0175\u017b\u0194\u0151\u0156\u017d\u017a\u017c\u0183\u01a4\u019a\u0191\u0189\u01a6\u0181\u0164\u01a3\u0197\u018a\u0179\u0180\u016d\u01ad\u019e\u01ab\u018b\u0181\u01a5\u0178\u0183\u017a\u0199\u01b9\u01ac\u01a6\u01b7\u01b1\u0178\u019f\u01be\u017d\u0177\u01c6\u0182\u0199\u01c1\u0188\u017d\u01aa\u01b6\u018d\u01d0\u01cd\u01cf\u019b\u01a0\u01ce\u01a7\u0188\u01ce\u018e\u01b5\u01a7\u01b6\u01b7\u018f\u01bb\u01db\u0199\u01bd\u01b3\u0199\u01c2\u01a3\u01e0\u01e6",
                                (byte) 72, 65);
                        encryptedStrings[6] = StringDecoderC.reveal("\u0538\u054a\u054e\u057b\u0569\u0561\u0578\u0550\u0557\u053f\u0567\u0550\u057a\u056a\u0547\u0575\u056e\u0549\u058f\u057a\u058e\u054a\u056c\u0580\u055f\u056c\u0552\u0594\u0584\u0555\u0596\u057b\u0557\u0558\u0559\u059f\u058e\u0576\u0555\u0595\u0599\u0585\u0565\u0598\u057b\u057b\u0580\u0576\u0599\u05a7\u0568\u05ae\u05a3\u056f\u059d\u0573\u0590\u05a9\u05a3\u05aa\u05a1\u057a\u0577\u059a\u0590\u05b3\u05b0\u0577\u058a\u059f\u05c2\u05ad\u05b3\u05c7\u0590\u059c\u0598\u05c1\u05ac\u05c0\u05ba\u059e\u0599\u058f\u05c5\u058e\u05a2\u05a3\u059d\u05be\u05c3\u05b7\u05ba\u05c8\u05bc\u05b1",
                                (byte) 72, 69);
                        encryptedStrings[7] = StringDecoderD.decode("\u0140\u016a\u0163\u0179\u0182\u016a\u016e\u0181\u0189\u017d\u018d\u0182\u014e\u0189\u0156\u0176\u0199\u0175\u0179\u015a\u0177\u016b\u016c\u018e\u016d\u01a2\u0177\u016b\u0191\u0197\u0176\u017f\u0160\u017b\u0181\u0177\u01a6\u0165\u016b\u0177\u0179\u01af\u019c\u01a4\u01b0\u0183\u0171\u0182\u0171\u0173\u01aa\u0183\u01a6\u0175\u019a\u0199\u01b4\u017b\u0197\u017b\u0184\u017c\u0195\u01b7",
                                (byte) 72, 65);
                        encryptedStrings[8] = DescriptorDecoder3.decrypt("\u0163\u0145\u0188\u0184\u0179\u016c\u0161\u0160\u0182\u0162\u015c\u0192\u018c\u017f\u018c\u0152\u0187\u016d\u0189\u019c\u018b\u0165\u0162\u0163",
                                (byte) 72, 66);
                        encryptedStrings[9] = StringDecryptorE.decrypt("\u0156\u0180\u0180\u0173\u0189\u014c\u014d\u0186\u0165\u015d\u014e\u0182\u017c\u014e\u017f\u0182\u016b\u0164\u0198\u016e\u0168\u0157\u019e\u019c\u0190\u016a\u0181\u017d\u0184\u018e\u0158\u017c\u01a6\u0160\u019d\u018c\u0182\u0167\u018e\u01ae\u0199\u016a\u017e\u0177",
                                (byte) 72, 66);
                        encryptedStrings[10] = StringDecoderB.unmask("\u04f6\u04f5\u04da\u04c0\u04d6\u0508\u050b\u04f7\u04d6\u04e0\u04cf\u050e\u04cf\u04d0\u04ff\u04d5\u04eb\u04ce\u04d4\u050f\u0515\u04d2\u0509\u0516\u0508\u04ed\u0513\u0512\u04ff\u0524\u0500\u04fe\u050f\u04fd\u04f9\u051f\u04fc\u0515\u052a\u0529\u0502\u0507\u0520\u050d\u0512\u051f\u0529\u0534\u04ec\u0518\u0508\u04f3\u0504\u053a\u052e\u0539\u0534\u0518\u0517\u051a\u04fa\u052b\u0517\u053a",
                                (byte) 72, 68);
                        encryptedStrings[11] = ByteStringDecoder.decode("\u0177\u0147\u0185\u013d\u0164\u0144\u015e\u016a\u017b\u0169\u0184\u0181\u016e\u0170\u0154\u0153\u0150\u0158\u0199\u0171\u0193\u0166\u0198\u017b\u0157\u0177\u016e\u0172\u0156\u015b\u0198\u017e\u0196\u019a\u0164\u0198\u01ad\u016b\u01ab\u0182\u01ab\u0192\u01a1\u017d\u0195\u0167\u01aa\u0186\u018d\u0193\u01af\u01ac\u0184\u01ba\u0179\u017e\u017c\u019c\u017b\u0199\u01b5\u01b4\u0199\u01c4\u01c0\u01c3\u01cb\u01c6\u0199\u01b8\u0197\u01c8\u01bb\u018c\u01cb\u01c9\u01c8\u019d\u01cd\u01ad\u0195\u01b7\u01c4\u01ca\u01ad\u01b0\u01ad\u01b0\u01bc\u01c0\u01b2\u01c3\u01df\u01df\u01be\u01d5",
                                (byte) 72, 65);
                        encryptedStrings[12] = StringDecryptorG.unmask("\u04e3\u04e8\u04e8\u04dd\u04c4\u04e8\u0500\u04d5\u04fe\u04f8\u0508\u04fd\u050b\u050c\u04e2\u0515\u050a\u0516\u04cf\u04f6\u04f5\u04ef\u04f4\u04d9\u051b\u0508\u04d7\u0502\u04f5\u04ec\u0514\u0522\u0514\u051d\u0529\u0526\u0514\u052a\u04fd\u0507\u0519\u0520\u0526\u0507\u052f\u0528\u0514\u0533\u051e\u0508\u0508\u0501\u052e\u0512\u04f6\u050c\u04f0\u051d\u053e\u050b\u052c\u050c\u0539\u04fc\u0536\u0501\u0520\u0543\u050a\u0521\u053d\u0526\u054f\u0518\u0546\u0515",
                                (byte) 72, 68);
                        encryptedStrings[13] = StringDecoder2.unmask("\u04be\u04db\u04fc\u04d5\u04ea\u04e2\u050c\u050a\u0500\u050e\u04fe\u04d5",
                                (byte) 72, 68);
                        encryptedStrings[14] = StringDecoderD.decode("\u0165\u016a\u016a\u015f\u0146\u016a\u0182\u0157\u0180\u017a\u018a\u0192\u016d\u017d\u0168\u0172\u0163\u0162\u016c\u0196\u0168\u019b\u0162\u0163",
                                (byte) 72, 65);
                        encryptedStrings[15] = DescriptorDecoder.reveal("\u0553\u054b\u0547\u053d\u0540\u054f\u055d\u054f\u056d\u0586\u0572\u0585\u0542\u0581\u053d\u0574\u0577\u0583\u0588\u0586\u056f\u055c\u0571\u057d\u0571\u056a\u0551\u0597\u0577\u058e\u0597\u0565",
                                (byte) 72, 69);
                        encryptedStrings[16] = StringDecoderD.decode("\u0172\u0165\u0165\u016b\u0154\u0177\u017b\u0180\u0171\u0187\u015e\u014d\u017f\u015e\u0180\u018d\u0198\u016b\u0199\u017a\u0157\u018b\u0162\u0163",
                                (byte) 72, 65);
                        encryptedStrings[17] = StringDecoderC4.unmask("\u04c4\u04f7\u04d2\u04d1\u04e8\u04de\u04fc\u04c9\u050e\u04cb\u050b\u04f1\u04e0\u04cd\u04fe\u04fe\u0506\u04e5\u04d0\u0503\u04e2\u04e8\u04fd\u04cf\u04fc\u04fb\u04ed\u04f6\u0501\u04f3\u0520\u04dd",
                                (byte) 72, 68);
                        encryptedStrings[18] = StringDecoder2.decode("\u0152\u0163\u0174\u017d\u017e\u018b\u018f\u014d\u0180\u015f\u0189\u0187\u015e\u0161\u0163\u014e\u0162\u016b\u018b\u0185\u016c\u0175\u0162\u0163",
                                (byte) 72, 65);
                        encryptedStrings[19] = StringDecoder2.unmask("\u04f0\u04e3\u04e3\u04e9\u04d2\u04f5\u04f9\u04fe\u04ef\u0505\u04dd\u04cb\u04c4\u04ec\u04ea\u04cd\u0513\u050f\u0504\u04d4\u0502\u0511\u04f6\u04dd\u04f1\u04d8\u04e9\u04da\u04ed\u04df\u04f3\u0514\u04de\u0514\u04f5\u0525\u0525\u0515\u051e\u04ff\u0523\u051b\u052d\u0503\u0533\u0503\u050b\u0512\u0524\u0532\u0506\u04ef\u04f5\u0539\u04fb\u04f5\u04f9\u0536\u0540\u0512\u04fd\u053b\u052f\u0546\u0520\u051f\u0506\u051f\u052a\u0519\u0547\u052c\u0527\u052f\u0546\u0515",
                                (byte) 72, 68);
                        encryptedStrings[20] = StringDecryptorE.decrypt("\u0172\u0165\u0165\u016b\u0154\u0177\u017b\u0180\u0171\u0187\u015e\u014d\u017f\u015e\u0180\u018d\u0198\u016b\u0199\u017a\u0157\u018b\u0162\u0163",
                                (byte) 72, 66);
                        encryptedStrings[21] = ByteStringDecoder.reveal("\u0576\u054a\u0577\u0555\u054d\u056e\u0543\u0570\u0556\u055e\u0540\u0569\u0580\u0580\u0554\u054c\u055a\u055a\u0560\u056d\u0567\u054f\u054d\u0569\u0561\u0580\u054d\u0551\u058e\u0555\u0558\u0591\u0568\u059b\u0575\u0572\u056a\u0574\u0583\u0579\u0557\u0583\u059d\u056c",
                                (byte) 72, 69);
                        encryptedStrings[22] = DescriptorTextDecoder.decode("\u0152\u0163\u0174\u017d\u017e\u018b\u018f\u014d\u0180\u015f\u0189\u0187\u015e\u0161\u0163\u014e\u0162\u016b\u018b\u0185\u016c\u0175\u0162\u0163",
                                (byte) 72, 65);
                        encryptedStrings[23] = StringDecoderC2.reveal("\u0567\u055a\u055a\u0560\u0549\u056c\u0570\u0575\u0566\u057c\u0554\u0542\u053b\u0563\u0561\u0544\u058a\u0586\u057b\u054b\u0579\u058c\u0552\u0553\u0563\u0548\u0563\u0598\u0589\u0597\u0554\u056e\u0588\u058a\u0590\u056a\u056f\u0554\u057d\u058e\u057d\u0578\u0565\u057c\u0568\u0593\u05a8\u0563\u05ad\u0569\u058b\u058d\u05a4\u05ae\u05b1\u0586\u059d\u0575\u05a2\u0595\u05b5\u0591\u0587\u0599",
                                (byte) 72, 69);
                        encryptedStrings[24] = StringDecryptorE2.unscramble("\u0567\u055a\u055a\u0560\u0549\u056c\u0570\u0575\u0566\u057c\u0553\u0542\u0574\u0553\u0575\u0582\u058d\u0560\u058e\u056f\u054c\u0580\u0557\u0558",
                                (byte) 72, 70);
                        encryptedStrings[25] = StringDecoderH2.decode("\u0146\u0179\u0154\u0153\u016a\u0160\u017e\u014b\u0190\u014d\u018d\u0173\u0162\u014f\u0180\u0180\u0188\u0167\u0152\u0185\u0164\u016a\u017f\u0151\u017e\u017d\u016f\u0178\u0183\u0175\u01a2\u015f",
                                (byte) 72, 65);
                        encryptedStrings[26] = StringDecoderC5.decipher("\u0504\u04db\u0503\u0509\u04e8\u04d9\u04dd\u04e7\u04c0\u050d\u0510\u04d9\u050a\u050e\u0508\u04ec\u04ea\u04cf\u04f4\u04f7\u04d8\u0519\u04e0\u04e1",
                                (byte) 72, 67);
                        encryptedStrings[27] = StringDecoderH.decode("\u0172\u0165\u0165\u016b\u0154\u0177\u017b\u0180\u0171\u0187\u015f\u014d\u0146\u016e\u016c\u014f\u0195\u0191\u0186\u0156\u0184\u0193\u0178\u015f\u0173\u015a\u016b\u015c\u016f\u0161\u0175\u0196\u0160\u0196\u0177\u01a7\u01a7\u0197\u01a0\u0181\u01a5\u019d\u01af\u0185\u01b5\u0185\u018d\u0194\u01a6\u01b4\u0188\u0171\u0177\u01bb\u017d\u0177\u017b\u01b8\u01c2\u0194\u017f\u01bd\u01b1\u01c8\u01a2\u01a1\u0188\u01a1\u01ac\u019b\u01c9\u01ae\u01a9\u01b1\u01c8\u0197",
                                (byte) 72, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder2.unscramble("\u0535\u055f\u0558\u056e\u0577\u055f\u0563\u0576\u057e\u0572\u0581\u055b\u0556\u0547\u058b\u054a\u0562\u0585\u0547\u056b\u055f\u0590\u0557\u0558",
                                (byte) 72, 70);
                        encryptedStrings[1] = StringDecoderF3.unscramble("\u0579\u0579\u0580\u0540\u0562\u054c\u0562\u057d\u057d\u056f\u0541\u0557\u0552\u055b\u053d\u055d\u0543\u0567\u055c\u054e\u0581\u0572\u055b\u054f\u058d\u0581\u0550\u056c\u0568\u0589\u0595\u0584",
                                (byte) 72, 70);
                        encryptedStrings[2] = StringDecoderC5.unmask("\u04f3\u04d1\u04c5\u0501\u0506\u0502\u04c5\u04d5\u0509\u04ca\u050c\u04fc\u04e6\u04e6\u04dd\u0508\u04f0\u0507\u04ef\u04f4\u0518\u04ea\u04e4\u04fc\u04d8\u04f4\u051b\u0521\u0519\u0512\u050e\u0517\u04fa\u0514\u051a\u0500\u0514\u04f3\u04ea\u04e4\u04ee\u04ee\u0524\u0520\u0531\u0533\u0521\u04ec\u0533\u0504\u0509\u0510\u0535\u0536\u050a\u052c\u0515\u0511\u0514\u04f9\u0540\u052b\u0518\u0533\u0502\u0544\u0521\u0514\u0507\u0537\u0514\u0548\u0541\u053e\u054e\u0519\u052b\u0521\u0543\u052a\u0536\u052d\u0551\u0543\u050c\u053a\u0535\u0556\u055b\u053d\u055f\u052b\u0554\u0523\u0550\u055c",
                                (byte) 72, 68);
                        encryptedStrings[3] = StringDecoder13.reveal("\u0565\u055a\u0575\u0557\u055d\u0572\u0573\u0570\u0556\u0541\u0545\u0563\u0579\u0544\u0565\u0577\u055c\u056e\u057a\u057b\u056a\u054b\u0560\u058e\u058e\u0574\u0556\u0587\u0595\u0552\u0596\u059d\u0579\u058a\u055c\u059c\u056b\u0594\u056b\u05a4\u0578\u0585\u059f\u0568\u0562\u0560\u0566\u0599\u058e\u058d\u0580\u059f\u056f\u057a\u0583\u05ad\u05b3\u05ad\u0584\u056e\u0579\u057a\u0575\u05b8\u058e\u0599\u05a0\u0596\u05bf\u05bf\u0599\u0576\u05c2\u05a5\u059f\u0587\u05c8\u059e\u059d\u05cb\u059a\u05cc\u05c7\u05b1\u05a0\u05ac\u05a8\u05c9\u05d4\u05d7\u05b8\u05a5\u05a7\u05d5\u05ad\u059b",
                                (byte) 72, 69);
                        encryptedStrings[4] = StringDecoderA.unscramble("\u053b\u056c\u053a\u054f\u0577\u0561\u054e\u055e\u0562\u0585\u0555\u057d\u0553\u057c\u0574\u0558\u056c\u0563\u0581\u054a\u0585\u054a\u0591\u0582\u058d\u0584\u0582\u054f\u0587\u0586\u0591\u0553\u0569\u0554\u0568\u057d\u0572\u0558\u0580\u0577\u0565\u0563\u057c\u0572\u05a1\u0583\u0597\u0569\u05a3\u05a7\u058c\u05a0\u057f\u056a\u059f\u05ac\u058d\u0582\u0572\u05b4\u05b1\u05a3\u05b7\u0589\u05a9\u05b1\u0578\u05ba\u059f\u05b9\u0575\u05ac\u05b1\u05b0\u059f\u0595\u05c0\u05b7\u05b5\u057e\u05a6\u058d\u05b8\u0590\u059f\u05ce\u05cb\u05cf\u05b2\u0590\u05a9\u05a8\u05c9\u05d0\u0594\u059a",
                                (byte) 72, 70);
                        encryptedStrings[5] = StringDecoderC3.decipher("\u04f6\u04e1\u04f5\u04e8\u04fc\u0509\u04dc\u0503\u04e8\u0509\u04e8\u04ca\u050f\u04fb\u04cb\u0504\u04d4\u0516\u04e8\u050c\u04f3\u04f9\u0512\u04cf\u04d4\u04fb\u04f8\u04fa\u0501\u0522\u0518\u050f\u0507\u0524\u04ff\u04e2\u0521\u0515\u0508\u04f7\u04fe\u04eb\u052b\u051c\u0529\u0509\u04ff\u0523\u04f6\u0501\u04f8\u0517\u0537\u052a\u0524\u0535\u052f\u04f6\u051d\u053c\u04fb\u04f5\u0544\u0500\u0517\u053f\u0506\u04fb\u0528\u0534\u050b\u054e\u054b\u054d\u0519\u051e\u054c\u0525\u0506\u054c\u050c\u0533\u0525\u0534\u0535\u051a\u0512\u0538\u0547\u051e\u0553\u055f\u0531\u051a\u0516\u0517",
                                (byte) 72, 67);
                        encryptedStrings[6] = StringDecoderE.decipher("\u04c1\u04d3\u04d7\u0504\u04f2\u04ea\u0501\u04d9\u04e0\u04c8\u04f0\u04d9\u0503\u04f3\u04d0\u04fe\u04f7\u04d2\u0518\u0503\u0517\u04d3\u04f5\u0509\u04e8\u04f5\u04db\u051d\u050d\u04de\u051f\u0504\u04e0\u04e1\u04e2\u0528\u0517\u04ff\u04de\u051e\u0522\u050e\u04ee\u0521\u0504\u0504\u0509\u04ff\u0522\u0530\u04f1\u0537\u052c\u04f8\u0526\u04fc\u0519\u0532\u052c\u0533\u052a\u0503\u0500\u0523\u0519\u053c\u0539\u0500\u0513\u0528\u054b\u0536\u053c\u0550\u0519\u0525\u0521\u054a\u0535\u0549\u0543\u0527\u0522\u0518\u054e\u0511\u055b\u0546\u0530\u051d\u0537\u0513\u0550\u053b\u054e\u051f",
                                (byte) 72, 67);
                        encryptedStrings[7] = StringDecryptorE2.unscramble("\u0535\u055f\u0558\u056e\u0577\u055f\u0563\u0576\u057e\u0572\u0582\u0577\u0543\u057e\u054b\u056b\u058e\u056a\u056e\u054f\u056c\u0560\u0561\u0583\u0562\u0597\u056c\u0560\u0586\u058c\u056b\u0574\u0555\u0570\u0576\u056c\u059b\u055a\u0560\u056c\u056e\u05a4\u0591\u0599\u05a5\u0578\u0566\u0577\u0566\u0568\u059f\u0578\u059b\u05b2\u059e\u05a0\u0592\u05a2\u058e\u0592\u05b8\u05a3\u05ac\u05b5\u058d\u0598\u059c\u05b1\u059f\u0593\u0595\u05ba\u05a2\u05ba\u0586\u058c",
                                (byte) 72, 70);
                        encryptedStrings[8] = StringDecoderB.decode("\u0163\u0145\u0188\u0184\u0179\u016c\u0161\u0160\u0182\u0162\u015b\u0170\u0153\u016b\u0148\u0165\u0178\u0190\u0189\u019c\u0176\u019b\u0162\u0163",
                                (byte) 72, 65);
                        encryptedStrings[9] = StringDecoderF2.decipher("\u04d4\u04fe\u04fe\u04f1\u0507\u04ca\u04cb\u0504\u04e3\u04db\u04cc\u0500\u04fa\u04cc\u04fd\u0500\u04e9\u04e2\u0516\u04ec\u04e6\u04d5\u051c\u051a\u050e\u04e8\u04ff\u04fb\u0502\u050c\u04d6\u04fa\u0519\u0517\u04ff\u04e6\u052b\u04e5\u0526\u04fd\u0500\u0518\u04fb\u0504\u04ee\u050e\u0525\u0523\u0531\u0508\u0530\u053a\u0530\u0539\u0500\u0501",
                                (byte) 72, 67);
                        encryptedStrings[10] = StringDecryptorG.decode("\u0178\u0177\u015c\u0142\u0158\u018a\u018d\u0179\u0158\u0162\u0151\u0190\u0151\u0152\u0181\u0157\u016d\u0150\u0156\u0191\u0197\u0154\u018b\u0198\u018a\u016f\u0195\u0194\u0181\u01a6\u0182\u0180\u0191\u017f\u017b\u01a1\u017e\u0197\u01ac\u01ab\u0184\u0189\u01a2\u018f\u0194\u01a1\u01ab\u01b6\u016e\u019a\u018a\u0175\u0186\u017b\u0191\u018c\u018d\u01c2\u018f\u0183\u018c\u01a2\u01b9\u01bf",
                                (byte) 72, 65);
                        encryptedStrings[11] = DescriptorDecoder3.decode("\u0177\u0147\u0185\u013d\u0164\u0144\u015e\u016a\u017b\u0169\u0184\u0181\u016e\u0170\u0154\u0153\u0150\u0158\u0199\u0171\u0193\u0166\u0198\u017b\u0157\u0177\u016e\u0172\u0156\u015b\u0198\u017e\u0196\u019a\u0164\u0198\u01ad\u016b\u01ab\u0182\u01ab\u0192\u01a1\u017d\u0195\u0167\u01aa\u0186\u018d\u0193\u01af\u01ac\u0184\u01ba\u0179\u017e\u017c\u019c\u017b\u0199\u01b5\u01b4\u0199\u01c4\u01c0\u01c3\u01cb\u01c6\u0199\u01b8\u0197\u01c8\u01bb\u018c\u01cb\u01c9\u01c8\u019d\u01cd\u01ad\u0195\u01b7\u01c4\u01ca\u01ad\u01af\u01ae\u019d\u01a8\u01b3\u01c2\u01d7\u01cd\u01a0\u01be\u01b7",
                                (byte) 72, 65);
                        encryptedStrings[12] = StringDecoderH.decipher("\u04e3\u04e8\u04e8\u04dd\u04c4\u04e8\u0500\u04d5\u04fe\u04f8\u0508\u04fd\u050b\u050c\u04e2\u0515\u050a\u0516\u04cf\u04f6\u04f5\u04ef\u04f4\u04d9\u051b\u0508\u04d7\u0502\u04f5\u04ec\u0514\u0522\u0514\u051d\u0529\u0526\u0514\u052a\u04fd\u0507\u0519\u0520\u0526\u0507\u052f\u0528\u0514\u0533\u051e\u0508\u0508\u0501\u052e\u0512\u04f6\u050c\u04f0\u051d\u053e\u050b\u052c\u050c\u0539\u04fc\u052e\u053f\u04fa\u0541\u0503\u0549\u0508\u054e\u0500\u0520\u052d\u053c\u050b\u054a\u054c\u0544\u0540\u0535\u0549\u054a\u052f\u0523\u0520\u0521",
                                (byte) 72, 67);
                        encryptedStrings[13] = StringDecoderH.unmask("\u0506\u04df\u04fa\u04d9\u0505\u04da\u04da\u04d8\u04ff\u04cb\u04dc\u04d5",
                                (byte) 72, 68);
                        encryptedStrings[14] = StringDecoderH2.reveal("\u055a\u055f\u055f\u0554\u053b\u055f\u0577\u054c\u0575\u056f\u057f\u0581\u0579\u057c\u056a\u058d\u0577\u057d\u0588\u056f\u0579\u0573\u0562\u0551\u0580\u0594\u0578\u0582\u0584\u057a\u055b\u056f",
                                (byte) 72, 69);
                        encryptedStrings[15] = CaptchaStringDecoder.decipher("\u04dc\u04d4\u04d0\u04c6\u04c9\u04d8\u04e6\u04d8\u04f6\u050f\u04fb\u050e\u04cb\u050a\u04c6\u04fd\u0500\u050c\u0511\u050f\u04f8\u04ea\u050b\u050b\u04ed\u0500\u04fc\u050e\u050d\u04dd\u04fa\u0506\u04fa\u0521\u0527\u0502\u04fd\u0515\u04f7\u051f\u0505\u0502\u052e\u04f5",
                                (byte) 72, 67);
                        encryptedStrings[16] = ByteStringDecoder.reveal("\u0567\u055a\u055a\u0560\u0549\u056c\u0570\u0575\u0566\u057c\u0554\u0574\u0556\u0583\u057d\u0567\u0565\u055d\u0590\u0549\u056d\u0590\u0557\u0558",
                                (byte) 72, 69);
                        encryptedStrings[17] = StringDecoderD.unscramble("\u053b\u056e\u0549\u0548\u055f\u0555\u0573\u0540\u0585\u0542\u0582\u0568\u0557\u0544\u0575\u0575\u057d\u055c\u0547\u057a\u0559\u055f\u058b\u055d\u058e\u0596\u0584\u0554\u0557\u0579\u0577\u059a",
                                (byte) 72, 70);
                        encryptedStrings[18] = DescriptorDecoder2.decrypt("\u0152\u0163\u0174\u017d\u017e\u018b\u018f\u014d\u0180\u015f\u018a\u0149\u016d\u0196\u0184\u0189\u0150\u016f\u0165\u0183\u0168\u019b\u0162\u0163",
                                (byte) 72, 66);
                        encryptedStrings[19] = ByteStringDecoder.decipher("\u04f0\u04e3\u04e3\u04e9\u04d2\u04f5\u04f9\u04fe\u04ef\u0505\u04dd\u04cb\u04c4\u04ec\u04ea\u04cd\u0513\u050f\u0504\u04d4\u0502\u0511\u04f6\u04dd\u04f1\u04d8\u04e9\u04da\u04ed\u04df\u04f3\u0514\u04de\u0514\u04f5\u0525\u0525\u0515\u051e\u04ff\u0523\u051b\u052d\u0503\u0533\u0503\u050b\u0512\u0524\u0532\u0506\u04ef\u04f5\u0539\u04fb\u04f5\u04f9\u0536\u0540\u0512\u04fd\u053b\u052f\u0546\u0516\u0526\u0547\u0520\u0549\u0505\u0523\u051c\u053d\u052f\u053e\u0515",
                                (byte) 72, 67);
                        encryptedStrings[20] = StringDecoder13.decode("\u0172\u0165\u0165\u016b\u0154\u0177\u017b\u0180\u0171\u0187\u0160\u0192\u018c\u015f\u0155\u0156\u0167\u0153\u0165\u018c\u0192\u019b\u0162\u0163",
                                (byte) 72, 65);
                        encryptedStrings[21] = StringDecoderD.decipher("\u04ff\u04d3\u0500\u04de\u04d6\u04f7\u04cc\u04f9\u04df\u04e7\u04c9\u04f2\u0509\u0509\u04dd\u04d5\u04e3\u04e3\u04e9\u04f6\u04f0\u04d8\u04d6\u04f2\u04ea\u0509\u04d6\u04da\u0517\u04de\u04e1\u051a\u0506\u0502\u04fb\u051b\u0506\u0520\u051b\u04e9\u04e0\u04fd\u052a\u04fd\u0508\u0501\u04ed\u04ff\u0535\u0527\u052b\u04f8\u04f2\u0503\u0500\u0501",
                                (byte) 72, 67);
                        encryptedStrings[22] = DescriptorTextDecoder.unmask("\u04d0\u04e1\u04f2\u04fb\u04fc\u0509\u050d\u04cb\u04fe\u04dd\u0506\u0508\u0512\u04cc\u0503\u050c\u04fe\u04f0\u04cf\u04e3\u051b\u04e3\u04e0\u04e1",
                                (byte) 72, 68);
                        encryptedStrings[23] = CaptchaStringDecoder.decode("\u0172\u0165\u0165\u016b\u0154\u0177\u017b\u0180\u0171\u0187\u015f\u014d\u0146\u016e\u016c\u014f\u0195\u0191\u0186\u0156\u0184\u0197\u015d\u015e\u016e\u0153\u016e\u01a3\u0194\u01a2\u015f\u0179\u0193\u0195\u019b\u0175\u017a\u015f\u0188\u0199\u0188\u0183\u0170\u0187\u0173\u019e\u01b3\u016e\u01b8\u0174\u0196\u0198\u01af\u01b4\u019a\u01b7\u01bf\u01c2\u019c\u0181\u01bf\u01b1\u01b8\u01bc\u019d\u0181\u0196\u01bc\u018b\u01a3\u01b8\u01cc\u01ae\u01b0\u01a2\u0197",
                                (byte) 72, 65);
                        encryptedStrings[24] = StringDecoderB2.unscramble("\u0567\u055a\u055a\u0560\u0549\u056c\u0570\u0575\u0566\u057c\u0554\u055d\u056a\u0583\u0578\u057e\u0545\u0558\u058c\u056a\u0571\u056a\u0557\u0558",
                                (byte) 72, 70);
                        encryptedStrings[25] = StringDecoderE2.decipher("\u04c4\u04f7\u04d2\u04d1\u04e8\u04de\u04fc\u04c9\u050e\u04cb\u050b\u04f1\u04e0\u04cd\u04fe\u04fe\u0506\u04e5\u04d0\u0503\u04e2\u04ef\u04ef\u051c\u0515\u050f\u04f4\u04fb\u0513\u0500\u050f\u0521",
                                (byte) 72, 67);
                        encryptedStrings[26] = StringDecryptorF.reveal("\u057b\u0552\u057a\u0580\u055f\u0550\u0554\u055e\u0537\u0584\u0585\u055b\u055b\u0588\u0547\u0582\u0547\u0576\u056b\u057c\u056c\u0580\u0557\u0558",
                                (byte) 72, 69);
                        encryptedStrings[27] = StringDecoderH.decrypt("\u0172\u0165\u0165\u016b\u0154\u0177\u017b\u0180\u0171\u0187\u015f\u014d\u0146\u016e\u016c\u014f\u0195\u0191\u0186\u0156\u0184\u0193\u0178\u015f\u0173\u015a\u016b\u015c\u016f\u0161\u0175\u0196\u0160\u0196\u0177\u01a7\u01a7\u0197\u01a0\u0181\u01a5\u019d\u01af\u0185\u01b5\u0185\u018d\u0194\u01a6\u01b4\u0188\u0171\u0177\u01bb\u017d\u0177\u017b\u01b8\u01c2\u0194\u017f\u01bd\u01b1\u01c8\u01b5\u01be\u01c8\u01ba\u01cc\u01c4\u0198\u0199\u01c8\u01a4\u019e\u0197",
                                (byte) 72, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecryptorE2.unmask("\u04d3\u04f1\u04e4\u04e1\u04c4\u04e1\u0502\u04ea\u050a\u050f\u04da\u04df\u04e0\u04cd\u0505\u0508\u0513\u0514\u04d6\u04f9\u050a\u04e5\u04f7\u0516\u0517\u0515\u04eb\u0501\u0520\u0514\u04ee\u0525",
                                (byte) 72, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderF2.unmask("\u04d3\u04dc\u04d5\u04d3\u04bc\u050a\u04e3\u04c4\u0501\u04d9\u0504\u04c3\u04f2\u04fb\u04f1\u04d3\u0513\u04e6\u04f3\u0507\u04f1\u050b\u04f0\u0511\u0518\u04ee\u04ec\u051d\u050b\u04d5\u04f7\u0518",
                                (byte) 72, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // rethrow never returns; the throw keyword only satisfies the compiler's flow
            // analysis.
            throw rethrow(e);
        }
    }

    // Decrypts and caches one string; linked by name from the call sites.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 0x21 and with a fixed 64-bit constant before use, so the
        // value a call site passes is not the key material itself.
        long derivedKey = key ^ 0x21L ^ 0xb238b99c8bc13417L;
        // The cache is keyed by index alone: once a slot is filled, later calls return it whatever
        // key they pass. Two threads that both see null may each decrypt the slot and store it.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // A new Cipher and key factory are obtained on every cache miss. If the provider
                // cannot supply them, the failure becomes a RuntimeException with a fixed message
                // and the original cause is not kept.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (64 + 4), (byte) (42 + 27), (byte) (56 + 27),
                        47, (byte) (6 + 61), (byte) (31 + 35), (byte) (61 + 6), (byte) (20 + 27), (byte) (79 + 1),
                        (byte) (70 + 5), (byte) (5 + 62), (byte) (65 + 18), (byte) (16 + 37), (byte) (69 + 11),
                        (byte) (35 + 62), (byte) (85 + 15), 100, (byte) (64 + 41), (byte) (61 + 49), (byte) (36 + 67)},
                        StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (56 + 27)},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CaptchaStringDecoder.decipher("\u0493\u04a0\u049f\u0462\u04a2\u049e\u0499\u04a2\u04ad\u049c\u0469\u049c\u04aa\u04b1\u04a7\u04a1\u04af\u04b5\u0471\u04a5\u04b3\u04b4\u04ba\u04ba\u04bc\u04bb\u04ab\u04bb\u047b\u048e\u04bc\u04c3\u04b9\u04b3\u04c1\u04c7\u0496\u04ca\u04c1\u04c2\u04c1\u04cd",
                        (byte) 41, 67));
            }
            byte[] input = new byte[8]; // 生成密钥
            // This is a big-endian split. Byte 0 is the top eight bits, and byte i is (key << 8i)
            // >>> 56, so 0x0102030405060708 yields 01, 02 and so on up to 08.
            input[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                input[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            // The eight bytes become a DESKeySpec, and the IV array is a fresh eight-byte array.
            // The same derived key and IV are rebuilt on every miss, with nothing kept between
            // calls.
            cipher.init(Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(input)),
                    new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted and read as UTF-8, then stored. Malformed
            // Base64 throws IllegalArgumentException, and block or padding failures from doFinal
            // propagate as the declared exceptions; in both cases the slot stays null.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * The core's platform hook must be an AntiBotHandler and the connection's player a Bukkit
     * Player; otherwise a ClassCastException is thrown.
     */
    @Override
    public Channel getChannel(ClientConnection2 clientConnection) {
        return ((AntiBotHandler) ((AntiBotPlugin) getCore()).getPlatformHook()).getChannel((Player) clientConnection.getPlayer());
    }

    /**
     * Returns a new ChatComponentCodec on every call; nothing is cached.
     */
    @Override
    public PacketWriter3 getHandler() {
        return new ChatComponentCodec();
    }

    /**
     * The port is read from getServer2() each time, so it follows whatever that server reports.
     */
    @Override
    public int getPort2() {
        return getServer2().getPort();
    }

    /**
     * On Folia, or with BungeeCord enabled, this logs the slot 7 message, sleeps for
     * waitDelayMillis and then returns waitResult != 0, which is false. On other servers it
     * returns inactiveResult != 0, which is true, without sleeping.
     */
    @Override
    public boolean isActive() {
        try {
            if (BukkitCompat.isFolia() || BukkitCompat.isBungeecordEnabled()) {
                Logger2.warn(linkedString27(waitMessageIndex, waitMessageKey ^ waitMessageKeyMask), new Object[waitMessageArgCount]);
                // This blocks the calling thread. An interrupt is rethrown unchanged through
                // rethrow, so callers can receive an InterruptedException that the method does not
                // declare.
                Thread.sleep(waitDelayMillis);
                return waitResult != 0;
            } else {
                return inactiveResult != 0;
            }
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * The cast to T is erased, so any Throwable, including a checked one, leaves through an
     * unchecked throw site. The RuntimeException return type lets callers write throw rethrow(e)
     * to satisfy the compiler's flow analysis.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Serves slot 16 for the first field of the entry in core, using cell 0. The pattern repeats
     * in each linkedString method: on first use, link a call site through the shared bootstrap
     * handle and cache it, then call its target with index and key.
     */
    private static String linkedString0(int index, long key) {
        // Fast path: once the cell is filled, later calls skip linking entirely and go straight to
        // the cached site or error.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // keep publishes with compareAndSet, so when two threads link at once both end up
                // using whichever Linkage was stored first.
                linkage = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                // A LinkageError is cached as well, so each later call rethrows the same error
                // from get without linking again.
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call-site type to be exactly (int, long)String, which
            // Linkage.site has already checked against stringType().
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows whatever the target threw, including the decrypting method's checked
            // exceptions, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle to g that all the linkedString methods share, so g is looked up at
     * most once per successful link.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // findStatic needs bootstrapType to match g's declared signature exactly; any
                // mismatch is raised as NoSuchMethodException.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotBukkit.class, "g", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted into the matching LinkageError, so that they
                // can be cached and rethrown like every other linking failure.
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the signature of g, (Lookup, String, MethodType) returning Object, which is also the
     * argument order that Linkage.site passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Matches the int index and long key that every linkedString method takes and the String it
     * returns; Linkage.site compares the linked target against this type.
     */
    private static MethodType stringType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Serves slot 17 for the second field of the entry in core, using cell 2.
     */
    private static String linkedString1(int index, long key) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 18 for the third field of the entry in core, using cell 3. This key is passed
     * without a mask.
     */
    private static String linkedString2(int index, long key) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 19 for the fourth field of the entry in core, using cell 4.
     */
    private static String linkedString3(int index, long key) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 20 for the first field of fileHelper, using cell 5.
     */
    private static String linkedString4(int index, long key) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 21 for the second field of fileHelper, using cell 6.
     */
    private static String linkedString5(int index, long key) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 22 for the third field of fileHelper, using cell 7.
     */
    private static String linkedString6(int index, long key) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 23 for the fourth field of fileHelper, using cell 8.
     */
    private static String linkedString7(int index, long key) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 24 for the first field of desSeed, using cell 9.
     */
    private static String linkedString8(int index, long key) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 25 for the second field of desSeed, using cell 10.
     */
    private static String linkedString9(int index, long key) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 26 for the third field of desSeed, using cell 11.
     */
    private static String linkedString10(int index, long key) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 27 for the fourth field of desSeed, using cell 12, the last slot of the table.
     */
    private static String linkedString11(int index, long key) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 0, the name the constructor passes to AntiBotLoader, using cell 13. It shares
     * its name literal with linkedString0 but links its own separate call site.
     */
    private static String linkedString12(int index, long key) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 1, the first ResourceIntegrityChecker argument, using cell 14.
     */
    private static String linkedString13(int index, long key) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 2, the second checker argument, using cell 15.
     */
    private static String linkedString14(int index, long key) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 3, the third checker argument, using cell 16. Its key is XORed with a mask.
     */
    private static String linkedString15(int index, long key) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 4, the fourth checker argument, using cell 17.
     */
    private static String linkedString16(int index, long key) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 5, the fifth checker argument, using cell 18.
     */
    private static String linkedString17(int index, long key) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 6, the sixth checker argument, using cell 19.
     */
    private static String linkedString18(int index, long key) {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 8, the config file name that reset resolves under the data folder's grandparent,
     * using cell 20.
     */
    private static String linkedString19(int index, long key) {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 9, the YAML key that reset sets, using cell 21.
     */
    private static String linkedString20(int index, long key) {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 10, the message logged when saving the config fails, using cell 22.
     */
    private static String linkedString21(int index, long key) {
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 11, the prefix placed before the version in the unsupported-version message,
     * using cell 23.
     */
    private static String linkedString22(int index, long key) {
        Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 12, the message logged when loadState returns null, using cell 24.
     */
    private static String linkedString23(int index, long key) {
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 13, the separator placed between the rejected file paths, using cell 25.
     */
    private static String linkedString24(int index, long key) {
        Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 14, the text placed before the rejected paths, using cell 26.
     */
    private static String linkedString25(int index, long key) {
        Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 15, the text placed after the rejected paths, using cell 27.
     */
    private static String linkedString26(int index, long key) {
        Linkage linkage = Linkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Serves slot 7, the warning that isActive logs before sleeping, using cell 28, the last cell
     * of Linkage.cells.
     */
    private static String linkedString27(int index, long key) {
        Linkage linkage = Linkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds each lazily linked call site, or the error that linking it raised.
    private static final class Linkage {

        /**
         * The array has 29 cells. Cells 0 and 2 to 28 hold the call sites of linkedString0 to
         * linkedString27, and cell 1 holds the bootstrap handle. A cell, once set, is never
         * replaced.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<Linkage>(29);

        /**
         * Holds a CallSite or a MethodHandle on success. Every shown call to keep passes either a
         * value with a null error or a null value with an error.
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Whether or not this thread won the compareAndSet, it returns the stored cell, so all
         * racing callers agree on a single result.
         */
        static Linkage keep(int idx, Object value, LinkageError error_1) {
            Linkage linkage = new Linkage(value, error_1);
            cells.compareAndSet(idx, null, linkage);
            return cells.get(idx);
        }

        /**
         * A stored failure is thrown again on every call, so a failed link keeps failing in the
         * same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * types holds the lookup, the name and the requested MethodType, in that order. The
         * bootstrap result must be a CallSite whose target type equals that MethodType exactly,
         * otherwise linking fails.
         */
        static Object site(MethodHandle method, Object... types) {
            try {
                Object callSite = method.invokeWithArguments(types);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(types[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle handle, Object... types) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) types[2]).invoke(handle.invokeWithArguments(types));
            } catch (Error err) {
                throw err;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise IllegalAccessException,
         * NoSuchMethodException and NoSuchFieldException map to their Error counterparts, and any
         * other reflective failure maps to IncompatibleClassChangeError; all four are
         * IncompatibleClassChangeError types.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                LinkageError error = (LinkageError) e.getCause();
                return error;
            }
            IncompatibleClassChangeError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself, so the reflective failure stays visible in the trace.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * The same erasure trick as rethrow: it never returns, and any Throwable leaves unchecked
         * and unwrapped.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}

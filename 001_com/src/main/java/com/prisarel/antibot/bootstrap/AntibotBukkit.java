/*
 * Plugs the anti-bot plugin into a Bukkit server: the constructor wraps itself in an
 * AntiBotPlugin, getSession installs a ChannelInjector, and reset registers the listener, edits a
 * settings file and runs a compatibility check before reloading AntiBotFilter. Every log text,
 * file name and config key comes from a site$N call. A site$N call links once to a(int, long),
 * which decrypts one entry of encodedTable and caches it in decryptCache. The static initializer
 * has to fill the numeric fields and encodedTable before the three FileLocator constants are
 * built, because building them already calls site$0 to site$11. Linkage$ stores each linked call
 * site, or the LinkageError that linking raised, in its own slot.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.BukkitLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.StringDecoder14;
import com.prisarel.antibot.CipherStringsD;
import com.prisarel.antibot.BotGuard;
import com.prisarel.antibot.StringTableB;
import com.prisarel.antibot.MessageDecoder;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.AntiBotHandler3;
import com.prisarel.antibot.BukkitAntiBotBootstrap;
import com.prisarel.antibot.SealedText;
import com.prisarel.antibot.BlockStringDecoder;
import com.prisarel.antibot.AntiBotFilter;
import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.EncodedTextE;
import com.prisarel.antibot.LookupStrings;
import com.prisarel.antibot.FileLocator;
import com.prisarel.antibot.StringDecryptor4;
import com.prisarel.antibot.AntibotListener;
import com.prisarel.antibot.StringDecoder15;
import com.prisarel.antibot.ResultCallback;
import com.prisarel.antibot.HiddenText;
import com.prisarel.antibot.Settings;
import com.prisarel.antibot.MaskedText;
import com.prisarel.antibot.PackedText;
import com.prisarel.antibot.ScrambledText;
import com.prisarel.antibot.ShiftedText;
import com.prisarel.antibot.CodedText;
import com.prisarel.antibot.CipherText;
import com.prisarel.antibot.WrappedText;
import com.prisarel.antibot.DefaultFileLocator;
import com.prisarel.antibot.GuardedText;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.ListenerOption;
import com.prisarel.antibot.Logger3;
import com.prisarel.antibot.SecretText;
import com.prisarel.antibot.ChunkStringDecoder;
import com.prisarel.antibot.ObscuredText;
import com.prisarel.antibot.EncryptedText;
import com.prisarel.antibot.ServerCompat;
import com.prisarel.antibot.ChatStringDecoder;
import com.prisarel.antibot.MessageTemplate2;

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
 * Bukkit-side bootstrap that also serves as the BotConnection, so the plugin can ask it for the
 * server port, a player's Netty channel and the connection state.
 */
public class AntibotBukkit extends BukkitAntiBotBootstrap
        implements BotConnection {

    /**
     * Builds a ChannelInjector around the wrapped AntiBotPlugin and installs it before returning
     * it. The caller therefore gets an injector that is already hooked in; getChannel later casts
     * the plugin's handler back to this type.
     */
    @Override
    @Nullable
    public AntiBotHandler3 getSession() {
        ChannelInjector injector = new ChannelInjector((AntiBotPlugin) getWrapped());
        injector.install();
        return injector;
    }

    /**
     * The result is a fixed flag picked by the two ServerCompat checks. On the compatibility path
     * it first logs a message and blocks the calling thread for a set time.
     */
    @Override
    public boolean isConnected() {
        try {
            // If either ServerCompat check is on, the longer path runs. Both checks must be off
            // for the plain flag to be returned straight away.
            if (ServerCompat.isLegacyFlagEnabled() || ServerCompat.isProtectionEnabled()) {
                Logger3.info(site$12(commandMapKey & commandMapKeyLow, inputOffset));
                Thread.sleep(decryptedCacheSize);
                return encryptedTableSize2 != 0;
            } else {
                return aliasSeparatorIndex != 0;
            }
        } catch (Throwable thrown) {
            // rethrow$ rethrows whatever was caught, checked exceptions included, so an interrupt
            // during the sleep reaches the caller unwrapped.
            throw rethrow$(thrown);
        }
    }

    /**
     * Creates the bootstrap for the given loader, then the AntiBotPlugin that this instance wraps.
     */
    public AntibotBukkit(BukkitLoader loader) {
        // The second super argument is a text decrypted through site$13. It has to be computed
        // inline because nothing may run before the super call.
        super(loader, site$13(cipherSeed & firstFontNameKey, errorMessageIndex));
        // The plugin gets a reference to this bootstrap while the constructor is still running, so
        // AntiBotPlugin's constructor should not rely on subclass state that is set later.
        handle(new AntiBotPlugin(this));
    }

    /**
     * Runs the setup steps in order: listener registration, a settings-file edit, a player refresh
     * and then the optional compatibility check. AntiBotFilter.reload is reached only when
     * Settings.COMPATIBILITY_CHECK is enabled.
     */
    @Override
    public void reset() {
        AntiBotPlugin plugin = (AntiBotPlugin) getWrapped();
        // The listener gets both the plugin and this bootstrap. The options array is created empty
        // of elements at a size taken from a static field.
        registerListener(new AntibotListener(plugin, this), new ListenerOption[aliasSeparatorKeyA]);
        // getFile() is this plugin's file, so two getParentFile() calls go up past its directory.
        // The target file name is decrypted through site$14.
        File settingsFile = new File(getFile().getParentFile().getParentFile(), site$14(aliasSeparatorKeyB, aliasPrefixIndex ^ aliasPrefixKeyA));
        // When the file is missing, the edit is skipped without creating it.
        if (settingsFile.exists()) {
            YamlConfiguration configuration = YamlConfiguration.loadConfiguration(settingsFile);
            // One key is overwritten with the asyncFlag value while every other loaded entry stays
            // as read. save then writes the whole configuration back.
            configuration.set(site$15(aliasPrefixKeyB, codeSeedBits ^ AntibotBukkit.loopStart), asyncFlag);
            try {
                configuration.save(settingsFile);
            } catch (IOException e) {
                // A failed save is only logged, so reset goes on with the rest of its steps.
                Logger3.error(site$16(ctorParamCount, commandNameIndex ^ imageWidth), e);
            }
        }
        // The refresh is handed to core settings as a lambda and runs only when ctorArgCount is
        // non-zero. Its timing is decided by runWhen.
        getCoreSettings().runWhen(ctorArgCount != 0, () -> plugin.getPlayerTracker().refreshAll());
        if (Settings.COMPATIBILITY_CHECK.isEnabled()) {
            // BotGuard.loadState may return null. The null branch below handles that case by
            // warning and using a fixed single-entry list.
            int[] key = BotGuard.loadState();
            FileLocator[] incompatible;
            FileLocator[] fileLocators;
            // Two ints are read from the state array at fixed indexes. The array must be long
            // enough for both, or an ArrayIndexOutOfBoundsException escapes reset.
            if (key != null) {
                int head = key[imageType];
                int tail = key[clearX];
                // Both values must pass their lower bounds to build a list. Otherwise a warning
                // naming BotGuard.getVersion() is logged and incompatible stays null, which skips
                // the check below.
                if (head >= clearY && tail >= 0) {
                    // A tail at or above the drawX bound selects a list holding only allOnesMask.
                    // A smaller tail selects a list holding decryptMode and commandResult.
                    if (tail >= drawX) {
                        fileLocators = new FileLocator[drawYLimit];
                        fileLocators[readyWhenPending] = allOnesMask;
                    } else {
                        fileLocators = new FileLocator[encryptedTableSize];
                        fileLocators[wrapIndex] = decryptMode;
                        fileLocators[resetIndex] = commandResult;
                    }
                    incompatible = fileLocators;
                } else {
                    // The warning text comes from site$17, and the BotGuard version string is
                    // appended to it.
                    Logger3.warn(site$17(clearWidth, clearHeight) + BotGuard.getVersion());
                    incompatible = null;
                }
            } else {
                // Without loaded state, the code warns and then still checks against a list
                // containing allOnesMask.
                Logger3.warn(site$18(codeBaseA, codeBaseB ^ codeExpOffsetA));
                fileLocators = new FileLocator[codeBaseC];
                fileLocators[codeExpOffsetB] = allOnesMask;
                incompatible = fileLocators;
            }
            // getPermissions2().isEmpty receives the candidate locators. A false result means at
            // least one counted as present, and only that case leads to the warning and pause.
            if (incompatible != null && !getPermissions2().isEmpty(incompatible)) {
                // Full names of the candidate locators are joined with a separator from site$19.
                // All candidates are included, not just those that were found.
                String fishName = Arrays.stream(incompatible).map(FileLocator::getFullName).collect(Collectors.joining(site$19(runnableLoopStart, imageKeyA)));
                // The joined names sit between two decrypted fragments, a prefix from site$20 and
                // a suffix from site$21.
                Logger3.warn(site$20(imageKeyB, bufferSizeA) + fishName + site$21(bufferSizeB, sumSeedA ^ sumSeedB));
                try {
                    // Pauses the thread running reset for a fixed time. An interrupt is turned
                    // into an unchecked RuntimeException, which ends reset before
                    // AntiBotFilter.reload.
                    Thread.sleep(sumSeedC);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            // The reload flag is true when bufferLoopStart is non-zero.
            AntiBotFilter.reload(plugin, bufferLoopStart != 0);
        }
    }

    /**
     * Passes the Bukkit server's configured port straight through.
     */
    @Override
    public int getPort2() {
        return getServer().getPort();
    }

    /**
     * Each call returns a new ChunkStringDecoder, so callers do not share one instance.
     */
    @Override
    public ChatStringDecoder getConfig2() {
        return new ChunkStringDecoder();
    }

    /**
     * The extra task is started before the superclass schedules its own, and only when a
     * ServerCompat check is on.
     */
    @Override
    protected void reloadTasks() {
        if (ServerCompat.isLegacyFlagEnabled() || ServerCompat.isProtectionEnabled()) {
            startTask(firstFontSize);
        }
        super.reloadTasks();
    }

    /**
     * Finds the Netty channel for a connection through the installed injector.
     */
    @Override
    public Channel getChannel(PlayerConnection connection) {
        // Two casts must hold here: the plugin's handler must be a ChannelInjector, and the
        // connection's player must be a Bukkit Player. If either fails, a ClassCastException is
        // thrown.
        return ((ChannelInjector) ((AntiBotPlugin) getWrapped()).getHandler()).getChannel((Player) connection.getPlayer());
    }

    static {
        // Each numeric field is filled by bit reversal or by a shift-or rotation masked with ~0.
        // The results are fixed at class load, and later code uses them as indexes, sizes, flags
        // and site$N arguments.
        cipherSeed = Integer.reverse(0);
        firstFontNameKey = Integer.reverse(-1);
        errorMessageIndex = Long.reverse(-7405188434985439072L);
        firstFontSize = Integer.reverse(0);
        commandMapKey = 32768 >>> 47 | 32768 << ~47 + 1;
        commandMapKeyLow = Integer.reverse(-1);
        inputOffset = Long.reverse(-7405188434985439072L);
        decryptedCacheSize = Long.reverse(1281274093986906112L);
        encryptedTableSize2 = (0 >>> 180 | 0 << -180) & ~0;
        aliasSeparatorIndex = 32 >>> 69 | 32 << -69;
        aliasSeparatorKeyA = 0 >>> 126 | 0 << ~126 + 1;
        aliasSeparatorKeyB = (128 >>> 102 | 128 << -102) & ~0;
        aliasPrefixIndex = Long.reverse(-920004971571924832L);
        aliasPrefixKeyA = Long.reverse(7638104968020361216L);
        aliasPrefixKeyB = (98304 >>> 79 | 98304 << -79) & ~0;
        codeSeedBits = Long.reverse(-920004971571924832L);
        loopStart = Long.reverse(7638104968020361216L);
        asyncFlag = Integer.reverse(-1);
        ctorParamCount = 2097152 >>> 179 | 2097152 << ~179 + 1;
        commandNameIndex = Long.reverse(-920004971571924832L);
        imageWidth = Long.reverse(7638104968020361216L);
        ctorArgCount = 262144 >>> 82 | 262144 << -82;
        imageType = 0 >>> 77 | 0 << ~77 + 1;
        clearX = Integer.reverse(Integer.MIN_VALUE);
        clearY = Integer.reverse(536870912);
        clearWidth = Integer.reverse(-1610612736);
        clearHeight = Long.reverse(-7405188434985439072L);
        drawX = Integer.reverse(Integer.MIN_VALUE);
        drawYLimit = Integer.reverse(Integer.MIN_VALUE);
        readyWhenPending = Integer.reverse(0);
        encryptedTableSize = Integer.reverse(1073741824);
        wrapIndex = 0 >>> 89 | 0 << ~89 + 1;
        resetIndex = Integer.reverse(Integer.MIN_VALUE);
        codeBaseA = Integer.reverse(1610612736);
        codeBaseB = Long.reverse(-920004971571924832L);
        codeExpOffsetA = Long.reverse(7638104968020361216L);
        codeBaseC = 256 >>> 136 | 256 << ~136 + 1;
        codeExpOffsetB = (0 >>> 241 | 0 << ~241 + 1) & ~0;
        runnableLoopStart = Integer.reverse(-536870912);
        imageKeyA = Long.reverse(-7405188434985439072L);
        imageKeyB = Integer.reverse(268435456);
        bufferSizeA = Long.reverse(-7405188434985439072L);
        bufferSizeB = (9437184 >>> 84 | 9437184 << ~84 + 1) & ~0;
        sumSeedA = Long.reverse(-920004971571924832L);
        sumSeedB = Long.reverse(7638104968020361216L);
        sumSeedC = Long.reverse(640637046993453056L);
        bufferLoopStart = Integer.reverse(0);
        messageKeyA = Integer.reverse(1744830464);
        keyMixA = (46137344 >>> 181 | 46137344 << -181) & ~0;
        messageKeyC = Integer.reverse(1342177280);
        messageKeyD = Long.reverse(-920004971571924832L);
        messageMaskA = Long.reverse(7638104968020361216L);
        messageMaskB = Integer.reverse(-805306368);
        keyMixB = Long.reverse(-920004971571924832L);
        messageOffsetA = Long.reverse(7638104968020361216L);
        messageKeyF = 196608 >>> 78 | 196608 << -78;
        messageKeyG = Long.reverse(-920004971571924832L);
        messageOffsetB = Long.reverse(7638104968020361216L);
        messageKeyH = Integer.reverse(-1342177280);
        messageOffsetC = Long.reverse(-920004971571924832L);
        messageKeyI = Long.reverse(7638104968020361216L);
        readyFlagValue = (0 >>> 147 | 0 << ~147 + 1) & ~0;
        encryptedCount = (28 >>> 33 | 28 << -33) & ~0;
        encryptedStringCount = Long.reverse(-7405188434985439072L);
        messageOffsetH = 1966080 >>> 49 | 1966080 << -49;
        maskBits = -1 >>> 51 | -1 << ~51 + 1;
        keyMixC = Long.reverse(-7405188434985439072L);
        shiftFactor = 2 >>> 189 | 2 << ~189 + 1;
        messageBitMask = Integer.reverse(-1);
        messageKeyL = Long.reverse(-7405188434985439072L);
        messageMaskC = Integer.reverse(-2013265920);
        messageKeyE = Long.reverse(-920004971571924832L);
        messageKeyK = Long.reverse(7638104968020361216L);
        messageOffsetD = (0 >>> 104 | 0 << ~104 + 1) & ~0;
        bufferSizeC = (9 >>> 223 | 9 << ~223 + 1) & ~0;
        messageKeyJ = Long.reverse(-920004971571924832L);
        messageOffsetE = Long.reverse(7638104968020361216L);
        codeShiftB = -1073741820 >>> 254 | -1073741820 << -254;
        messageOffsetG = Long.reverse(-920004971571924832L);
        messageOffsetF = Long.reverse(7638104968020361216L);
        codeShiftC = (2560 >>> 103 | 2560 << -103) & ~0;
        sumSeedF = Long.reverse(-7405188434985439072L);
        codeShiftD = (172032 >>> 141 | 172032 << ~141 + 1) & ~0;
        sumSeedE = Long.reverse(-920004971571924832L);
        sumSeedD = Long.reverse(7638104968020361216L);
        tailOffset = (0 >>> 182 | 0 << -182) & ~0;
        // Both arrays are sized by fields set just above, so they must be assigned after those
        // fields. decryptCache starts all null, which a() reads as "not decrypted yet".
        decryptCache = new String[AntibotBukkit.messageKeyA];
        encodedTable = new String[AntibotBukkit.keyMixA];
        // encodedTable has to be filled before the DefaultFileLocator constants below. Their
        // site$N arguments call a(), which reads encodedTable.
        initEncodedTable();
        // Each locator gets four decrypted texts and an empty MessageTemplate2 array. Because the
        // fields are static final, a decrypt failure here aborts class initialization.
        commandResult = new DefaultFileLocator(site$0(AntibotBukkit.messageKeyC, AntibotBukkit.messageKeyD ^ AntibotBukkit.messageMaskA), site$1(AntibotBukkit.messageMaskB, AntibotBukkit.keyMixB ^ AntibotBukkit.messageOffsetA), site$2(AntibotBukkit.messageKeyF, AntibotBukkit.messageKeyG ^ AntibotBukkit.messageOffsetB), site$3(AntibotBukkit.messageKeyH, AntibotBukkit.messageOffsetC ^ AntibotBukkit.messageKeyI), new MessageTemplate2[AntibotBukkit.readyFlagValue]);
        decryptMode = new DefaultFileLocator(site$4(AntibotBukkit.encryptedCount, AntibotBukkit.encryptedStringCount), site$5(AntibotBukkit.messageOffsetH & AntibotBukkit.maskBits, AntibotBukkit.keyMixC), site$6(AntibotBukkit.shiftFactor & AntibotBukkit.messageBitMask, AntibotBukkit.messageKeyL), site$7(AntibotBukkit.messageMaskC, AntibotBukkit.messageKeyE ^ AntibotBukkit.messageKeyK), new MessageTemplate2[AntibotBukkit.messageOffsetD]);
        allOnesMask = new DefaultFileLocator(site$8(AntibotBukkit.bufferSizeC, AntibotBukkit.messageKeyJ ^ AntibotBukkit.messageOffsetE), site$9(AntibotBukkit.codeShiftB, AntibotBukkit.messageOffsetG ^ AntibotBukkit.messageOffsetF), site$10(AntibotBukkit.codeShiftC, AntibotBukkit.sumSeedF), site$11(AntibotBukkit.codeShiftD, AntibotBukkit.sumSeedE ^ AntibotBukkit.sumSeedD), new MessageTemplate2[AntibotBukkit.tailOffset]);
    }

    /**
     * Fills encodedTable with the Base64 ciphertexts that a() later decodes and decrypts.
     */
    private static void initEncodedTable() {
        try {
            cipherKeyValue = 364012782091164879L;
            // The working key is cipherKeyValue XORed with a fixed mask. a() uses the same mask as
            // part of its own key mixing.
            long key = cipherKeyValue ^ 0x7cf6db285986237cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // The 64-bit key is split into eight bytes, most significant first, which is the byte
            // layout DESKeySpec expects.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the bytes above byte i, and the unsigned shift right
                // by 56 brings byte i down to the low 8 bits.
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Any failure here, such as a missing algorithm or a bad key, is caught below and
            // rethrown unchanged, which fails the static initializer.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs as many times as tableCount says, and each pass selects a switch case
            // by the loop index.
            int tableCount = 1;
            for (int table = 0; table < tableCount; table++) {
                switch (table) {
                    case 0:
                        // Each entry comes from one decoder helper call with a byte argument and a
                        // selector number. The index written is the same index that a() is later
                        // asked for.
                        encodedTable[0] = CipherStringsD.decode("", (byte) 95, 67);
                        encodedTable[1] = LookupStrings.unmask("", (byte) 95, 65);
                        encodedTable[2] = SecretText.reveal("", (byte) 95, 70);
                        encodedTable[3] = LookupStrings.reveal("", (byte) 95, 70);
                        encodedTable[4] = WrappedText.unmask("", (byte) 95, 65);
                        encodedTable[5] = PackedText.unscramble("", (byte) 95, 66);
                        encodedTable[6] = MaskedText.unwrap("", (byte) 95, 69);
                        encodedTable[7] = ShiftedText.decipher("", (byte) 95, 68);
                        encodedTable[8] = WrappedText.unscramble("", (byte) 95, 66);
                        encodedTable[9] = ObscuredText.reveal("", (byte) 95, 70);
                        encodedTable[10] = CipherStringsD.decode("", (byte) 95, 67);
                        encodedTable[11] = CipherStringsD.unmask("", (byte) 95, 65);
                        encodedTable[12] = BlockStringDecoder.unscramble("", (byte) 95, 66);
                        encodedTable[13] = PackedText.decode("", (byte) 95, 67);
                        encodedTable[14] = MessageDecoder.decode("", (byte) 95, 67);
                        encodedTable[15] = HiddenText.unmask("", (byte) 95, 65);
                        encodedTable[16] = EncodedTextE.unmask("", (byte) 95, 65);
                        encodedTable[17] = WrappedText.unscramble("", (byte) 95, 66);
                        encodedTable[18] = CodedText.unwrap("", (byte) 95, 69);
                        encodedTable[19] = BlockStringDecoder.unscramble("", (byte) 95, 66);
                        encodedTable[20] = CipherText.unwrap("", (byte) 95, 69);
                        encodedTable[21] = CodedText.reveal("", (byte) 95, 70);
                        break;
                    case 1:
                        encodedTable[0] = SealedText.reveal("", (byte) 95, 70);
                        encodedTable[1] = PackedText.decode("", (byte) 95, 67);
                        encodedTable[2] = CipherStringsD.decipher("", (byte) 95, 68);
                        encodedTable[3] = CipherStringsD.unwrap("", (byte) 95, 69);
                        encodedTable[4] = StringTableB.unscramble("", (byte) 95, 66);
                        encodedTable[5] = ErrorStrings.unscramble("", (byte) 95, 66);
                        encodedTable[6] = EncodedTextE.reveal("", (byte) 95, 70);
                        encodedTable[7] = MessageDecoder.unscramble("", (byte) 95, 66);
                        encodedTable[8] = ResultCallback.unwrap("", (byte) 95, 69);
                        encodedTable[9] = ScrambledText.unscramble("", (byte) 95, 66);
                        encodedTable[10] = StringDecoder15.decode("", (byte) 95, 67);
                        encodedTable[11] = StringDecoder15.decipher("", (byte) 95, 68);
                        encodedTable[12] = ObscuredText.decipher("", (byte) 95, 68);
                        encodedTable[13] = CipherStringsD.unscramble("", (byte) 95, 66);
                        encodedTable[14] = StringDecoder15.unwrap("", (byte) 95, 69);
                        encodedTable[15] = GuardedText.unmask("", (byte) 95, 65);
                        encodedTable[16] = EncryptedText.reveal("", (byte) 95, 70);
                        encodedTable[17] = ErrorStrings.unscramble("", (byte) 95, 66);
                        encodedTable[18] = BlockStringDecoder.decipher("", (byte) 95, 68);
                        encodedTable[19] = ScrambledText.decode("", (byte) 95, 67);
                        encodedTable[20] = StringDecoder14.decode("", (byte) 95, 67);
                        encodedTable[21] = ScrambledText.reveal("", (byte) 95, 70);
                        break;
                    case 2:
                        encodedTable[0] = ObscuredText.reveal("", (byte) 95, 70);
                        break;
                    case 4:
                        encodedTable[0] = ShiftedText.unscramble("", (byte) 95, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow$ lets checked exceptions from the crypto calls leave a method that declares
            // none.
            throw rethrow$(thrown);
        }
    }

    // Decrypts and caches the table entry at the given index; bound by name through f.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two fixed masks before use. The key a site passes in is
        // therefore not the DES key itself.
        key ^= 0x56L ^ 0x7cf6db285986237cL;

        // A null slot means the entry has not been decrypted yet. After the first call the cached
        // String is returned with no crypto work.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A lookup failure becomes an unchecked exception with a decoded message, so
                // nothing is cached and the next call tries again.
                throw new RuntimeException(EncodedTextE.decode("", (byte) 84, 67));
            }

            byte[] keyBytes = new byte[8];

            // Same big-endian split as in initEncodedTable: byte 0 holds the top 8 bits of the
            // mixed key.
            keyBytes[0] = (byte) (int) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted with padding removed, read as UTF-8 and
            // stored. Bad padding or a wrong block size leaves the slot null and escapes as a
            // checked exception.
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTable[index])), StandardCharsets.UTF_8);
        }

        // Returning the cached reference means every later call for this index gets the same
        // String instance.
        return decryptCache[index];
    }

    // Bootstrap for the string call sites: links them to a(int, long).
    private static Object f(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The target descriptor is decoded at run time, and asType adapts the handle to the
            // exact type requested. A MutableCallSite is returned so its target could be replaced
            // later.
            return new MutableCallSite(lookup.findStatic(AntibotBukkit.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LookupStrings.reveal("", (byte) 11, 70),
                            AntibotBukkit.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // On failure, the message includes the requested name and type, and the lookup
            // exception is attached as the cause.
            throw new RuntimeException(StringDecoder14.decode("", (byte) 11, 67) + name
                    + StringDecryptor4.decipher("", (byte) 11, 68) + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased, so the original Throwable is thrown as it is. Declaring a
     * RuntimeException return lets callers write throw rethrow$(...) and end the branch.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns decrypted text for an index and key. The call site is linked on first use and stored
     * in cell 0.
     */
    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        // A null cell means no link attempt has been made yet. Racing threads may each attempt it,
        // but keep stores only the first result.
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type. Linkage$.site has already
            // checked the target against type$1, so the cast and call signature line up.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Exceptions from a(), checked ones included, are passed on unchanged.
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Finds the bootstrap method handle in this class once and stores it in cell 1, which every
     * site$N shares.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1, MethodHandles.lookup().findStatic(AntibotBukkit.class, "", type$0()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError and kept, so the
                // same error comes back on every later call.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        // get() throws any stored error, so callers receive either a handle or that LinkageError.
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: lookup, name and requested type in, a CallSite returned as Object.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type of each string site: an int index and a long key, returning String. It has to match
     * a(int, long) for invokeExact to succeed.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as site$0, using cell 2. Each site$N uses its own cell, from 2 up to 22 for
     * site$21.
     */
    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$4(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage$.keep(5, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$5(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage$.keep(6, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$6(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage$.keep(7, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$7(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage$.keep(8, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$8(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage$.keep(9, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$9(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage$.keep(10, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$10(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage$.keep(11, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$11(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage$.keep(12, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$12(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage$.keep(13, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$13(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage$.keep(14, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$14(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage$.keep(15, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$15(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage$.keep(16, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$16(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage$.keep(17, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$17(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage$.keep(18, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$18(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage$.keep(19, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$19(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage$.keep(20, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    private static String site$20(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage$.keep(21, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Last site, using cell 22, which is the highest index that the 23-cell array allows.
     */
    private static String site$21(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage$.keep(22, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Holds the outcome of one link attempt, a value or an error, shared by all threads through
     * the cells array.
     */
    private static final class Linkage$ {
        /**
         * Holds 23 slots: 22 call sites plus the bootstrap handle in slot 1. An index outside 0 to
         * 22 throws IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(23);
        final Object value;
        /**
         * A non-null error means the link failed; in that case value is null.
         */
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only installs into an empty slot. Reading the slot back returns the
         * winning entry, so every thread uses the first result stored.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored LinkageError each time it is called, rather than returning null.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap with the given arguments and checks the result. arguments[2] must be
         * the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // A result that is not a CallSite is rejected here. This stops the later cast in
                // site$N from failing outside this check.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly, because site$N calls it
                // with invokeExact.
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

        /**
         * Runs a bootstrap that takes a Lookup first and returns its result converted to the class
         * in arguments[2].
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle of the requested class casts or unboxes the bootstrap result
                // through invoke, so a value of the wrong type fails here.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Turns a reflective lookup failure into the LinkageError a linker would throw, defaulting
         * to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // If the cause is already a LinkageError, it is returned as it is, with no new
            // wrapper.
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
            // The new error's cause is the original cause if there is one, otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws the given Throwable unchanged without declaring it, the same technique as
         * rethrow$.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * The numeric fields below are all set once in the static initializer and only read
     * afterwards.
     */
    private static int cipherSeed;
    private static int firstFontNameKey;
    private static int messageMaskB;
    /**
     * Base value for the key in initEncodedTable, assigned there rather than in the static
     * initializer.
     */
    private static long cipherKeyValue;
    private static long errorMessageIndex;
    private static int resetIndex;
    private static int firstFontSize;
    private static int commandMapKey;
    private static int commandMapKeyLow;
    private static long inputOffset;
    private static long decryptedCacheSize;
    private static int encryptedTableSize2;
    private static int aliasSeparatorIndex;
    private static int aliasSeparatorKeyA;
    private static int aliasSeparatorKeyB;
    private static long aliasPrefixIndex;
    private static long aliasPrefixKeyA;
    private static int aliasPrefixKeyB;
    private static long codeSeedBits;
    private static long loopStart;
    private static int asyncFlag;
    private static int ctorParamCount;
    private static long commandNameIndex;
    private static long imageWidth;
    private static int ctorArgCount;
    private static int imageType;
    private static int clearX;
    private static int clearY;
    private static int clearWidth;
    private static long clearHeight;
    private static int drawX;
    private static int drawYLimit;
    private static int readyWhenPending;
    private static int readyFlagValue;
    private static int encryptedTableSize;
    private static int wrapIndex;
    private static int codeBaseA;
    private static long codeBaseB;
    private static long codeExpOffsetA;
    private static int codeBaseC;
    private static int codeExpOffsetB;
    private static int runnableLoopStart;
    private static long imageKeyA;
    private static int imageKeyB;
    private static long bufferSizeA;
    private static int bufferSizeB;
    private static long sumSeedA;
    private static long sumSeedB;
    private static long sumSeedC;
    private static int bufferLoopStart;
    private static long encryptedStringCount;
    private static int encryptedCount;
    private static int messageKeyA;
    private static int messageKeyC;
    private static long messageKeyD;
    private static long messageKeyI;
    private static long sumSeedF;
    private static long messageOffsetF;
    private static long messageOffsetG;
    private static long messageKeyL;
    private static int messageBitMask;
    private static int shiftFactor;
    private static long keyMixC;
    private static int maskBits;
    private static int messageOffsetH;
    private static long messageMaskA;
    private static int keyMixA;
    private static long messageOffsetA;
    private static long keyMixB;
    private static long messageOffsetB;
    private static long messageKeyK;
    private static long messageKeyE;
    private static long messageKeyJ;
    /**
     * Base64 ciphertexts, indexed as a() expects. Filled by initEncodedTable.
     */
    private static String[] encodedTable;
    /**
     * Decrypted texts, cached per index. A null entry means a() has not decrypted it yet.
     */
    private static String[] decryptCache;
    private static int messageOffsetD;
    private static int bufferSizeC;
    private static int messageMaskC;
    private static long messageOffsetE;
    private static int codeShiftB;
    private static int messageKeyF;
    private static long messageOffsetC;
    private static long messageKeyG;
    private static int messageKeyH;
    private static long sumSeedE;
    private static long sumSeedD;
    private static int codeShiftD;
    private static int tailOffset;
    private static int codeShiftC;
    /**
     * Fixed locators that reset uses to build its compatibility lists. They are built in the
     * static initializer from decrypted texts.
     */
    private static final FileLocator commandResult;
    private static final FileLocator decryptMode;
    private static final FileLocator allOnesMask;
}

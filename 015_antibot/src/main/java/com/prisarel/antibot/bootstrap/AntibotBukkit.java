/*
 * Bootstraps the antibot on a Bukkit server. The constructor hands a name and a PayloadLoader to
 * the base class, then creates the AntiBotContext. disconnect registers the event handler, updates
 * one key in a YAML file two directories above the data folder, and starts a connection-monitor
 * refresh. When CHECK_DEPENDENCIES is enabled, it also checks for required plugins and then loads
 * the guard. Every string comes through a decodeSiteN method: each links one call site on first
 * use and caches it in Linkage$.cells, and the linked target decrypts an entry of encryptedTable
 * with DES and caches it in decodedCache. The static initializer must set the scalars, allocate
 * both arrays and run initStrings before any such lookup, including those that build the three
 * rules.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.AbstractBukkitBootstrap;
import com.prisarel.antibot.AntiBotContext;
import com.prisarel.antibot.AntiBotGuard;
import com.prisarel.antibot.AntiBotGuardLoader;
import com.prisarel.antibot.AntiBotPlugin2;
import com.prisarel.antibot.AntibotEventHandler;
import com.prisarel.antibot.BotRule;
import com.prisarel.antibot.ByteStringHelper;
import com.prisarel.antibot.Callback2;
import com.prisarel.antibot.ChannelInjector;
import com.prisarel.antibot.ChatComponentEncoder;
import com.prisarel.antibot.CipherStringHelper;
import com.prisarel.antibot.ChunkStringHelper;
import com.prisarel.antibot.DescriptorDecoder;
import com.prisarel.antibot.DescriptorStrings;
import com.prisarel.antibot.EncodedStrings;
import com.prisarel.antibot.ErrorMessages;
import com.prisarel.antibot.ErrorStrings;
import com.prisarel.antibot.ExceptionMessages;
import com.prisarel.antibot.GuardThresholds;
import com.prisarel.antibot.KeyStrings;
import com.prisarel.antibot.Logger2;
import com.prisarel.antibot.MessageWriter;
import com.prisarel.antibot.MethodDescriptorParser;
import com.prisarel.antibot.ObfuscatedText2;
import com.prisarel.antibot.PayloadLoader;
import com.prisarel.antibot.PlayerConnection;
import com.prisarel.antibot.PlayerHelper;
import com.prisarel.antibot.PluginDataFile;
import com.prisarel.antibot.StringDecoder1;
import com.prisarel.antibot.StringDecoder10;
import com.prisarel.antibot.StringDecoder11;
import com.prisarel.antibot.StringDecoder19;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoder22;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoder4;
import com.prisarel.antibot.StringDecoderB;
import com.prisarel.antibot.StringDecoderB3;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.loader.platform.BukkitLoader;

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
 * Each scalar static field is assigned once during class initialization, at its declaration, in
 * the static block or, for maskC, in initStrings. The shown code only reads these fields
 * afterwards.
 */
public class AntibotBukkit extends AbstractBukkitBootstrap implements AntibotPlatform {
    /**
     * Most int and long statics below are the arguments of exactly one decodeSiteN call. The int
     * matches the int parameter of a, which indexes encryptedTable and decodedCache. The long, or
     * two longs XORed together, matches the long parameter that a folds into the key.
     */
    private static long seedCt;
    private static int maskCi;
    private static long seedCp;
    private static long seedCa;
    private static long keyK;
    private static long seedAj;
    private static long seedDa;
    private static int indexBc;
    private static int zeroAh;
    private static int sizeCx;
    private static long delayMillis;
    private static int maskBg;
    private static int maskF;
    private static int sizeCk;
    private static int maskT;
    private static long seedBt;
    private static int indexBf;
    private static int maskV;
    private static int zeroAz;
    private static int maskDe;
    private static int maskBl;
    private static long seedBp;
    /**
     * Holds one Base64 ciphertext per index. It is allocated with sizeBy slots in the static block
     * and filled by initStrings. a reads slot n only while decodedCache[n] is still null.
     */
    private static String[] encryptedTable;
    private static long seedAl;
    private static int minLimitBa;
    private static long seedAq;
    private static long seedBn;
    private static int maskY;
    private static int sizeBb;
    private static int zeroArgCount;
    private static long seedBs;
    private static long seedDd;
    private static long seedBq;
    private static int maskCc;
    private static long seedCj;
    private static int indexBk;
    private static long seedBm;
    private static long maskC;
    private static int flagBw;
    private static long seedDf;
    private static int maskCf;
    private static long seedCg;
    private static int maskBo;
    private static int indexBe;
    private static int maskCo;
    private static int maskAi;
    private static int maskAk;
    private static long seedCq;
    private static int resultAf;
    private static int resultAg;
    private static int maskCy;
    private static long seedDg;
    private static int sizeBj;
    private static long seedAc;
    private static long seedAm;
    private static long seedDi;
    private static int encodedCount;
    private static long seedS;
    private static int sizeZ;
    private static long seedH;
    private static long seedCw;
    private static int maskAa;
    private static int indexAt;
    private static int zeroAr;
    private static long seedDj;
    private static long keyE;
    private static long keyJ;
    private static long seedCn;
    private static long seedN;
    private static long keyQ;
    private static long seedAy;
    private static int maskI;
    private static int maskAx;
    private static int countBu;
    /**
     * One of three BotRule values built at the end of the static block. disconnect checks this
     * rule together with secondRule, or checks thirdRule alone.
     */
    private static final PluginDataFile firstRule;
    private static int indexAs;
    private static int maskCr;
    private static long seedDc;
    private static long keyD;
    private static int stringCount;
    private static int maskW;
    private static long delayAe;
    private static int maskAp;
    private static int maskDh;
    private static int sizeBy;
    private static long seedCe;
    private static long seedU;
    private static int maskAo;
    private static int maskL;
    private static long seedBh;
    private static int sizeBx;
    /**
     * Plaintext cache parallel to encryptedTable, sized by sizeBx. A null slot means that index
     * has not been decrypted yet. An index past either array's length throws
     * ArrayIndexOutOfBoundsException inside a.
     */
    private static String[] decodedCache;
    private static long seedCh;
    private static int minIndexAv;
    private static final PluginDataFile secondRule;
    private static int maskAw;
    private static int indexAu;
    private static int flagAn;
    private static int zeroBi;
    private static int maskCs;
    private static int maskCd;
    /**
     * The form x >>> k | x << ~k + 1 rotates x right by k. This holds because ~k + 1 equals -k and
     * int shifts use only the low five bits of the count; with x = 0 the result is 0. This
     * initializer runs before the static block because it comes first in the source, and the
     * constructor passes the value to decodeSite21.
     */
    private static int maskB3 = 0 >>> 222 |  0 << ~222 + 1;
    private static int maskR;
    private static long seedCv;
    private static long maskG;
    private static long seedCb;
    private static long keyX;
    private static long maskM;
    private static int maskBr;
    private static int sizeDk;
    private static int sizeBd;
    private static int shiftDb;
    private static int maskCz;
    private static int maskAb;
    private static int maskCu;
    private static int maskBz;
    private static long seedCm;
    private static int maskCl;
    private static final PluginDataFile thirdRule;

    // Looked up by name from the call-site bootstrap; decrypts one table entry and caches it.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the caller's long with two fixed constants into the 64-bit value whose bytes
        // become the DES key. Because XOR is reversible, different longs for the same index give
        // different keys.
        long l2 = l ^ 9L ^ 0xE3AD29DCD6E6B909L;
        // Only the first request for index n decrypts. Later calls return the cached string and
        // ignore their long argument, so whatever key the first caller supplied decides the cached
        // value.
        if (AntibotBukkit.decodedCache[n] == null) {
            SecretKeyFactory secretKeyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // A failure to obtain the cipher or key factory is turned into an unchecked
                // RuntimeException, with a message built by ErrorMessages.
                throw new RuntimeException(ErrorMessages.decodeA("", (byte)33, 65));
            }
            // Splits l2 into eight big-endian bytes. Slot 0 takes bits 63 to 56, and for i from 1
            // to 7, shifting left by 8 * i and then unsigned-right by 56 isolates byte i. For
            // example, l2 = 0x0102030405060708 gives 01 02 03 04 05 06 07 08.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l2 >>> 56);
            for (int i = 1; i < 8; i++) {
                byArray[i] = (byte)(l2 << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is eight zero bytes, so every entry is
            // decrypted on its own, with no chaining across entries.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8. A wrong
            // key or a damaged entry throws BadPaddingException or IllegalBlockSizeException
            // before the cache slot is written, so the next call for that index tries again.
            AntibotBukkit.decodedCache[n] = new String(cipher.doFinal(Base64.getDecoder().decode(AntibotBukkit.encryptedTable[n])), StandardCharsets.UTF_8);
        }
        return AntibotBukkit.decodedCache[n];
    }

    // Links each string call site to the static decoder above.
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Finds a static method of this class whose type is parsed from a descriptor string,
            // adapts it with asType to the type the call site asks for, and wraps it in a
            // MutableCallSite. asType throws if the types cannot be converted.
            return new MutableCallSite(lookup.findStatic(AntibotBukkit.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder22.decodeE("", (byte)62, 69), AntibotBukkit.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // Any lookup, parsing or conversion failure becomes a RuntimeException. Its message
            // includes the requested name and type, and the original exception is kept as the
            // cause.
            throw new RuntimeException(StringDecoder11.decodeD("", (byte)62, 68) + string + ExceptionMessages.decodeD("", (byte)62, 68) + methodType.toString(), exception);
        }
    }

    @Override
    public boolean isConnected() {
        try {
            // When either PlayerHelper check is true, an error is logged and the calling thread
            // sleeps for delayAe milliseconds before answering, so callers on this branch block
            // for that long.
            if (PlayerHelper.isLegacyEnabled() || PlayerHelper.isConfigEnabled()) {
                Logger2.error(AntibotBukkit.decodeSite12(maskAa & maskAb, seedAc), new Object[zeroArgCount]);
                Thread.sleep(AntibotBukkit.delayAe);
                // Each branch answers by comparing a fixed static int with zero rather than
                // querying any live connection.
                return resultAf != 0;
            }
            return resultAg != 0;
        } catch (Throwable throwable) {
            // rethrow passes any Throwable to the caller unchecked and unwrapped, including an
            // InterruptedException from the sleep.
            throw AntibotBukkit.rethrow(throwable);
        }
    }

    @Override
    public void disconnect() {
        int n;
        // The session object must be an AntiBotContext. Any other type fails here with
        // ClassCastException, before anything has been registered.
        AntiBotContext antiBotContext = (AntiBotContext)this.getSession0();
        // The handler is registered first, so it already receives events while the rest of this
        // method runs. The Callback2 array has zeroAh slots, which is Integer.reverse(0), that is
        // 0.
        this.registerEvents(new AntibotEventHandler(antiBotContext, this), new Callback2[zeroAh]);
        // The file is resolved two directory levels above this plugin's data folder. If it does
        // not exist, the YAML update is skipped without any log message.
        File file = new File(this.getDataFolder().getParentFile().getParentFile(), AntibotBukkit.decodeSite13(maskAi, seedAj));
        if (file.exists()) {
            YamlConfiguration yamlConfiguration = YamlConfiguration.loadConfiguration(file);
            // Overwrites one key with flagAn and saves the file. A failed save is logged through
            // Logger2.exception and does not stop the rest of the method.
            yamlConfiguration.set(AntibotBukkit.decodeSite14(maskAk, seedAl ^ seedAm), flagAn);
            try {
                yamlConfiguration.save(file);
            } catch (IOException iOException) {
                Logger2.exception(AntibotBukkit.decodeSite15(maskAo & maskAp, seedAq), iOException, new Object[zeroAr]);
            }
        }
        // setActive receives a boolean derived from indexAs. execute on the returned object is
        // given a task that refreshes the context's connection monitor.
        this.setActive(indexAs != 0).execute(() -> antiBotContext.getConnectionMonitor().refresh());
        // The dependency check and the guard loading run only while CHECK_DEPENDENCIES is enabled.
        // Otherwise the method ends after the refresh has been scheduled.
        if (GuardThresholds.CHECK_DEPENDENCIES.isEnabled()) {
            // parseStatusValues returns null or an array that is read at indexAt and indexAu, so a
            // non-null array must be long enough for both indices.
            int[] nArray = AntiBotGuard.parseStatusValues();
            PluginDataFile[] pluginDataFileArray = null;
            if (nArray != null) {
                n = nArray[indexAt];
                int n2 = nArray[indexAu];
                // Both values must pass: the first at least minIndexAv and the second
                // non-negative. The second is then compared with minLimitBa to require thirdRule
                // alone, or secondRule and firstRule together.
                if (n >= minIndexAv && n2 >= 0) {
                    if (n2 >= minLimitBa) {
                        pluginDataFileArray = new PluginDataFile[sizeBb];
                        pluginDataFileArray[indexBc] = thirdRule;
                    } else {
                        pluginDataFileArray = new PluginDataFile[sizeBd];
                        pluginDataFileArray[indexBe] = secondRule;
                        pluginDataFileArray[indexBf] = firstRule;
                    }
                } else {
                    // If the values fail those bounds, only a warning with the artifact version is
                    // logged. pluginDataFileArray stays null, so no install check follows and the
                    // method goes straight to the guard loader.
                    Logger2.warn(AntibotBukkit.decodeSite16(maskAw & maskAx, seedAy) + AntiBotGuard.getArtifactVersion(), new Object[zeroAz]);
                }
            } else {
                // A missing status array falls back to requiring thirdRule alone, after a warning.
                Logger2.warn(AntibotBukkit.decodeSite17(maskBg, seedBh), new Object[zeroBi]);
                pluginDataFileArray = new PluginDataFile[sizeBj];
                pluginDataFileArray[indexBk] = thirdRule;
            }
            // isInstalled is asked about the whole selected array in one call. The rule names are
            // listed in a warning only when it answers false.
            if (pluginDataFileArray != null && !this.getServerApi().isInstalled(pluginDataFileArray)) {
                // Joins the rule names with a separator from decodeSite18. For example, two rules
                // give first name, separator, second name.
                String string = Arrays.stream(pluginDataFileArray).map(PluginDataFile::getName).collect(Collectors.joining(AntibotBukkit.decodeSite18(maskBl, seedBm ^ seedBn)));
                Logger2.warn(AntibotBukkit.decodeSite19(maskBo, seedBp ^ seedBq) + string + AntibotBukkit.decodeSite20(maskBr, seedBs ^ seedBt), new Object[countBu]);
                try {
                    // Pauses for delayMillis after the warning. An interrupt is wrapped in
                    // RuntimeException, which aborts the method before the guard is loaded.
                    Thread.sleep(delayMillis);
                } catch (InterruptedException interruptedException) {
                    throw new RuntimeException(interruptedException);
                }
            }
            // Runs whether or not the required plugins were found. flagBw is Integer.reverse(0),
            // so the flag passed here is false.
            AntiBotGuardLoader.load(antiBotContext, flagBw != 0);
        }
    }

    @Override
    @Nullable
    public ChannelInjector getSession() {
        // Each call builds and initializes a new AntiBotPlugin2 around the current context.
        // Callers that need one shared injector must keep the instance returned.
        AntiBotPlugin2 antiBotPlugin2 = new AntiBotPlugin2((AntiBotContext)this.getSession0());
        antiBotPlugin2.init();
        return antiBotPlugin2;
    }

    @Override
    protected PluginDataFile[] getCommands() {
        // sizeZ is a rotation of 0, so this returns a new empty array.
        return new PluginDataFile[sizeZ];
    }

    @Override
    protected void reloadCore() {
        // setMode runs before super.reloadCore, so the base reload already sees the new mode. When
        // both checks are false, the mode is left as it was.
        if (PlayerHelper.isLegacyEnabled() || PlayerHelper.isConfigEnabled()) {
            this.setMode(maskY);
        }
        super.reloadCore();
    }

    private static void initStrings() {
        try {
            // maskC is assigned here rather than in the static block. It is XORed with the same
            // constant as in a, to build a key the same way.
            maskC = -7167751388109937650L;
            long l = maskC ^ 0xE3AD29DCD6E6B909L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Builds the eight big-endian key bytes exactly as a does.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; i++) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // With n fixed at 1, the loop body runs once with i = 0, so only the case 0 block
            // executes and fills slots 0 to 28. encryptedTable therefore needs at least 29 slots,
            // or these stores throw.
            int n = 1;
            for (int i = 0; i < n; i++) {
                switch (i) {
                    case 0: {
                        // Each slot receives the result of a static helper call; this stored value
                        // is the Base64 text that a later decodes and decrypts.
                        AntibotBukkit.encryptedTable[0] = KeyStrings.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[1] = StringDecoderE.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[2] = ExceptionMessages.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[3] = StringDecoder2.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[4] = KeyStrings.decodeC("", (byte)68, 67);
                        AntibotBukkit.encryptedTable[5] = KeyStrings.decodeD("", (byte)68, 68);
                        AntibotBukkit.encryptedTable[6] = ByteStringHelper.decodeB("", (byte)68, 66);
                        AntibotBukkit.encryptedTable[7] = StringDecoder3.decodeD("", (byte)68, 68);
                        AntibotBukkit.encryptedTable[8] = StringDecoder11.decodeC("", (byte)68, 67);
                        AntibotBukkit.encryptedTable[9] = StringDecoderG.decodeD("", (byte)68, 68);
                        AntibotBukkit.encryptedTable[10] = ExceptionMessages.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[11] = StringDecoder22.decodeC("", (byte)68, 67);
                        AntibotBukkit.encryptedTable[12] = StringDecoder4.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[13] = ErrorStrings.decodeC("", (byte)68, 67);
                        AntibotBukkit.encryptedTable[14] = StringDecoder4.decodeD("", (byte)68, 68);
                        AntibotBukkit.encryptedTable[15] = StringDecoderE.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[16] = StringDecoderB3.decodeF("", (byte)68, 70);
                        AntibotBukkit.encryptedTable[17] = DescriptorStrings.decodeF("", (byte)68, 70);
                        AntibotBukkit.encryptedTable[18] = StringDecoder19.decodeB("", (byte)68, 66);
                        AntibotBukkit.encryptedTable[19] = StringDecoder22.decodeB("", (byte)68, 66);
                        AntibotBukkit.encryptedTable[20] = ErrorMessages.decodeD("", (byte)68, 68);
                        AntibotBukkit.encryptedTable[21] = DescriptorDecoder.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[22] = KeyStrings.decodeC("", (byte)68, 67);
                        AntibotBukkit.encryptedTable[23] = StringDecoder11.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[24] = StringDecoderB.decodeF("", (byte)68, 70);
                        AntibotBukkit.encryptedTable[25] = StringDecoder1.decodeC("", (byte)68, 67);
                        AntibotBukkit.encryptedTable[26] = StringDecoder22.decodeB("", (byte)68, 66);
                        AntibotBukkit.encryptedTable[27] = StringDecoderE.decodeF("", (byte)68, 70);
                        AntibotBukkit.encryptedTable[28] = StringDecoderE.decodeA("", (byte)68, 65);
                        break;
                    }
                    case 1: {
                        AntibotBukkit.encryptedTable[0] = ErrorMessages.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[1] = StringDecoder1.decodeC("", (byte)68, 67);
                        AntibotBukkit.encryptedTable[2] = ErrorMessages.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[3] = StringDecoder2.decodeB("", (byte)68, 66);
                        AntibotBukkit.encryptedTable[4] = DescriptorDecoder.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[5] = StringDecoder1.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[6] = StringDecoder19.decodeF("", (byte)68, 70);
                        AntibotBukkit.encryptedTable[7] = CipherStringHelper.decodeB("", (byte)68, 66);
                        AntibotBukkit.encryptedTable[8] = ChunkStringHelper.decodeF("", (byte)68, 70);
                        AntibotBukkit.encryptedTable[9] = CipherStringHelper.decodeE("", (byte)68, 69);
                        AntibotBukkit.encryptedTable[10] = ChunkStringHelper.decodeF("", (byte)68, 70);
                        AntibotBukkit.encryptedTable[11] = StringDecoder1.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[12] = StringDecoderG.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[13] = StringDecoder11.decodeF("", (byte)68, 70);
                        AntibotBukkit.encryptedTable[14] = StringDecoder4.decodeE("", (byte)68, 69);
                        AntibotBukkit.encryptedTable[15] = StringDecoder4.decodeE("", (byte)68, 69);
                        AntibotBukkit.encryptedTable[16] = StringDecoderB3.decodeD("", (byte)68, 68);
                        AntibotBukkit.encryptedTable[17] = EncodedStrings.decodeE("", (byte)68, 69);
                        AntibotBukkit.encryptedTable[18] = DescriptorDecoder.decodeC("", (byte)68, 67);
                        AntibotBukkit.encryptedTable[19] = ExceptionMessages.decodeE("", (byte)68, 69);
                        AntibotBukkit.encryptedTable[20] = StringDecoderB3.decodeD("", (byte)68, 68);
                        AntibotBukkit.encryptedTable[21] = StringDecoder2.decodeD("", (byte)68, 68);
                        AntibotBukkit.encryptedTable[22] = KeyStrings.decodeC("", (byte)68, 67);
                        AntibotBukkit.encryptedTable[23] = StringDecoderB.decodeC("", (byte)68, 67);
                        AntibotBukkit.encryptedTable[24] = ErrorMessages.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[25] = KeyStrings.decodeD("", (byte)68, 68);
                        AntibotBukkit.encryptedTable[26] = MethodDescriptorParser.decodeA("", (byte)68, 65);
                        AntibotBukkit.encryptedTable[27] = StringDecoder1.decodeC("", (byte)68, 67);
                        AntibotBukkit.encryptedTable[28] = StringDecoder10.decodeE("", (byte)68, 69);
                        break;
                    }
                    case 2: {
                        AntibotBukkit.encryptedTable[0] = KeyStrings.decodeA("", (byte)68, 65);
                        break;
                    }
                    case 4: {
                        AntibotBukkit.encryptedTable[0] = KeyStrings.decodeB("", (byte)68, 66);
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            // Any failure, including the checked cipher exceptions, leaves class initialization
            // unchecked. The class then fails to initialize, and every later use of it fails too.
            throw AntibotBukkit.rethrow(throwable);
        }
    }

    @Override
    public MessageWriter getProfile() {
        // Returns a new ChatComponentEncoder on every call; no instance is kept.
        return new ChatComponentEncoder();
    }

    @Override
    public Channel openChannel(PlayerConnection playerConnection) {
        // Needs the context's listener registry to be an AntiBotPlugin2 and the connection to
        // resolve to a Bukkit Player. Otherwise one of the casts throws ClassCastException.
        return ((AntiBotPlugin2)((AntiBotContext)this.getSession0()).getListenerRegistry()).injectChannel((Player)playerConnection.resolve());
    }

    public AntibotBukkit(BukkitLoader bukkitLoader) {
        // The base constructor receives one looked-up name and a PayloadLoader built from seven
        // looked-up strings. Each decodeSiteN links its call site on first use, so construction
        // depends on the static initializer having filled encryptedTable.
        super(bukkitLoader, AntibotBukkit.decodeSite21(maskB3, keyD ^ keyE), new PayloadLoader(AntibotBukkit.decodeSite22(maskF, maskG ^ seedH), AntibotBukkit.decodeSite23(maskI, keyJ ^ keyK), AntibotBukkit.decodeSite24(maskL, maskM ^ seedN), AntibotBukkit.decodeSite25(stringCount & encodedCount, keyQ), AntibotBukkit.decodeSite26(maskR, seedS), AntibotBukkit.decodeSite27(maskT, seedU), AntibotBukkit.decodeSite28(maskV & maskW, keyX)));
        // The context is created only after the base constructor has returned, so it receives an
        // instance whose base state is already set up.
        this.setCore(new AntiBotContext(this));
    }

    @Override
    public int getVersion2() {
        // Returns the Bukkit server's listening port.
        return this.getServer().getPort();
    }

    static {
        // Each value comes from Long.reverse or Integer.reverse, which reverse the bit order, or
        // from a rotation of a literal. Both are pure functions of the literals, so the same
        // values result on every class load.
        keyD = Long.reverse(8081470402168152377L);
        keyE = Long.reverse(-8070450532247928832L);
        maskF = Integer.reverse(Integer.MIN_VALUE);
        maskG = Long.reverse(8081470402168152377L);
        seedH = Long.reverse(-8070450532247928832L);
        maskI = Integer.reverse(1073741824);
        keyJ = Long.reverse(8081470402168152377L);
        keyK = Long.reverse(-8070450532247928832L);
        maskL = 3072 >>> 170 | 3072 << ~170 + 1 & ~0;
        maskM = Long.reverse(8081470402168152377L);
        seedN = Long.reverse(-8070450532247928832L);
        // ~k + 1 and -k give the same shift count, and & ~0 keeps every bit; it binds tighter than
        // the OR, so it masks only the left-shifted half. Lines written either way compute plain
        // rotations.
        stringCount = 32768 >>> 109 | 32768 << -109;
        encodedCount = -1 >>> 208 | -1 << -208;
        keyQ = Long.reverse(-2294823139293470407L);
        maskR = 83886080 >>> 248 | 83886080 << -248 & ~0;
        seedS = Long.reverse(-2294823139293470407L);
        maskT = Integer.reverse(1610612736);
        seedU = Long.reverse(-2294823139293470407L);
        maskV = Integer.reverse(-536870912);
        maskW = -1 >>> 89 | -1 << -89;
        keyX = Long.reverse(-2294823139293470407L);
        // maskY rotates 0, so reloadCore always passes 0 to setMode.
        maskY = 0 >>> 172 | 0 << -172 & ~0;
        sizeZ = 0 >>> 54 | 0 << -54;
        maskAa = 1 >>> 221 | 1 << ~221 + 1;
        maskAb = Integer.reverse(-1);
        seedAc = Long.reverse(-2294823139293470407L);
        // zeroArgCount rotates 0, so the Object array passed to Logger2 in isConnected is empty.
        zeroArgCount = 0 >>> 200 | 0 << -200 & ~0;
        delayAe = Long.reverse(1281274093986906112L);
        // resultAf rotates 0, so the branch of isConnected that sleeps returns false.
        resultAf = 0 >>> 217 | 0 << ~217 + 1 & ~0;
        resultAg = Integer.reverse(Integer.MIN_VALUE);
        zeroAh = Integer.reverse(0);
        maskAi = 18874368 >>> 245 | 18874368 << ~245 + 1;
        seedAj = Long.reverse(-2294823139293470407L);
        maskAk = 2621440 >>> 210 | 2621440 << -210;
        seedAl = Long.reverse(8081470402168152377L);
        seedAm = Long.reverse(-8070450532247928832L);
        flagAn = Integer.reverse(-1);
        maskAo = 738197504 >>> 154 | 738197504 << -154;
        maskAp = -1 >>> 95 | -1 << ~95 + 1;
        seedAq = Long.reverse(-2294823139293470407L);
        zeroAr = 0 >>> 120 | 0 << ~120 + 1 & ~0;
        indexAs = 262144 >>> 242 | 262144 << -242 & ~0;
        // indexAt is Integer.reverse(0), which is 0, so disconnect reads the first status value.
        indexAt = Integer.reverse(0);
        indexAu = 8192 >>> 45 | 8192 << -45 & ~0;
        minIndexAv = Integer.reverse(536870912);
        maskAw = Integer.reverse(805306368);
        maskAx = -1 >>> 103 | -1 << ~103 + 1 & ~0;
        seedAy = Long.reverse(-2294823139293470407L);
        zeroAz = Integer.reverse(0);
        minLimitBa = Integer.reverse(Integer.MIN_VALUE);
        sizeBb = 512 >>> 41 | 512 << -41 & ~0;
        // indexBc rotates 0, so thirdRule goes in slot 0 of the array sized by sizeBb.
        indexBc = 0 >>> 26 | 0 << ~26 + 1 & ~0;
        sizeBd = Integer.reverse(1073741824);
        // indexBe is 0, so secondRule takes slot 0 of the two-rule array and firstRule takes slot
        // indexBf.
        indexBe = Integer.reverse(0);
        indexBf = 2048 >>> 235 | 2048 << -235;
        maskBg = Integer.reverse(-1342177280);
        seedBh = Long.reverse(-2294823139293470407L);
        zeroBi = 0 >>> 81 | 0 << ~81 + 1 & ~0;
        sizeBj = Integer.reverse(Integer.MIN_VALUE);
        // indexBk is 0, so the fallback used when there are no status values puts thirdRule in
        // slot 0 of an array sized by sizeBj.
        indexBk = Integer.reverse(0);
        maskBl = 229376 >>> 206 | 229376 << ~206 + 1;
        seedBm = Long.reverse(8081470402168152377L);
        seedBn = Long.reverse(-8070450532247928832L);
        maskBo = Integer.reverse(-268435456);
        seedBp = Long.reverse(8081470402168152377L);
        seedBq = Long.reverse(-8070450532247928832L);
        maskBr = 1073741824 >>> 154 | 1073741824 << -154;
        seedBs = Long.reverse(8081470402168152377L);
        seedBt = Long.reverse(-8070450532247928832L);
        // countBu rotates 0, so the missing-plugin warning is logged with an empty argument array.
        countBu = 0 >>> 23 | 0 << ~23 + 1;
        delayMillis = Long.reverse(640637046993453056L);
        flagBw = Integer.reverse(0);
        sizeBx = Integer.reverse(-1207959552);
        sizeBy = 237568 >>> 141 | 237568 << ~141 + 1;
        maskBz = Integer.reverse(-2013265920);
        seedCa = Long.reverse(8081470402168152377L);
        seedCb = Long.reverse(-8070450532247928832L);
        maskCc = 18 >>> 96 | 18 << -96;
        maskCd = -1 >>> 240 | -1 << -240 & ~0;
        seedCe = Long.reverse(-2294823139293470407L);
        maskCf = 1610612738 >>> 125 | 1610612738 << -125 & ~0;
        seedCg = Long.reverse(8081470402168152377L);
        seedCh = Long.reverse(-8070450532247928832L);
        maskCi = Integer.reverse(671088640);
        seedCj = Long.reverse(-2294823139293470407L);
        sizeCk = 0 >>> 136 | 0 << -136 & ~0;
        maskCl = 42 >>> 33 | 42 << -33 & ~0;
        seedCm = Long.reverse(8081470402168152377L);
        seedCn = Long.reverse(-8070450532247928832L);
        maskCo = 23068672 >>> 244 | 23068672 << -244 & ~0;
        seedCp = Long.reverse(8081470402168152377L);
        seedCq = Long.reverse(-8070450532247928832L);
        maskCr = Integer.reverse(-402653184);
        maskCs = -1 >>> 254 | -1 << -254 & ~0;
        seedCt = Long.reverse(-2294823139293470407L);
        maskCu = Integer.reverse(402653184);
        seedCv = Long.reverse(8081470402168152377L);
        seedCw = Long.reverse(-8070450532247928832L);
        sizeCx = 0 >>> 206 | 0 << ~206 + 1 & ~0;
        maskCy = 1638400 >>> 208 | 1638400 << ~208 + 1 & ~0;
        maskCz = -1 >>> 253 | -1 << ~253 + 1 & ~0;
        seedDa = Long.reverse(-2294823139293470407L);
        shiftDb = 208 >>> 163 | 208 << -163;
        seedDc = Long.reverse(8081470402168152377L);
        seedDd = Long.reverse(-8070450532247928832L);
        maskDe = Integer.reverse(-671088640);
        seedDf = Long.reverse(8081470402168152377L);
        seedDg = Long.reverse(-8070450532247928832L);
        maskDh = 57344 >>> 171 | 57344 << -171;
        seedDi = Long.reverse(8081470402168152377L);
        seedDj = Long.reverse(-8070450532247928832L);
        sizeDk = Integer.reverse(0);
        // Both arrays are allocated after every scalar has been set and before initStrings writes
        // into encryptedTable. Moving either allocation later would make initStrings or a hit a
        // null array.
        decodedCache = new String[sizeBx];
        encryptedTable = new String[sizeBy];
        // initStrings must finish before any decodeSiteN call below, because building the rules
        // looks strings up through a, which reads encryptedTable.
        AntibotBukkit.initStrings();
        // The three rules are built last, each from four looked-up strings. firstRule and
        // secondRule make up the two-rule requirement in disconnect; thirdRule is the single-rule
        // one.
        firstRule = new BotRule(AntibotBukkit.decodeSite0(maskBz, seedCa ^ seedCb), AntibotBukkit.decodeSite1(maskCc & maskCd, seedCe), AntibotBukkit.decodeSite2(maskCf, seedCg ^ seedCh), AntibotBukkit.decodeSite3(maskCi, seedCj), new ObfuscatedText2[sizeCk]);
        secondRule = new BotRule(AntibotBukkit.decodeSite4(maskCl, seedCm ^ seedCn), AntibotBukkit.decodeSite5(maskCo, seedCp ^ seedCq), AntibotBukkit.decodeSite6(maskCr & maskCs, seedCt), AntibotBukkit.decodeSite7(maskCu, seedCv ^ seedCw), new ObfuscatedText2[sizeCx]);
        thirdRule = new BotRule(AntibotBukkit.decodeSite8(maskCy & maskCz, seedDa), AntibotBukkit.decodeSite9(shiftDb, seedDc ^ seedDd), AntibotBukkit.decodeSite10(maskDe, seedDf ^ seedDg), AntibotBukkit.decodeSite11(maskDh, seedDi ^ seedDj), new ObfuscatedText2[sizeDk]);
    }

    /**
     * Declared to return RuntimeException so that callers can write throw rethrow(t) and satisfy
     * the compiler, but it always throws. The cast to T is erased, so checked exceptions pass
     * through without wrapping.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Uses cell 0. bootstrapHandle uses cell 1, and decodeSiteN for N of 1 or more uses cell N +
     * 1, so the 30 cells cover bootstrapHandle and 29 sites without overlap. Called for
     * firstRule's first string.
     */
    private static String decodeSite0(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(0);
        // Linking is tried only while the cell is empty. keep stores with compareAndSet, so if two
        // threads race, both go on with whichever result was stored first.
        if (linkage$ == null) {
            try {
                // site calls the bootstrap handle with this class's lookup, a name and decodeType.
                // It accepts the result only if it is a CallSite whose target type is exactly
                // (int, long) returning String.
                linkage$ = Linkage$.keep(0, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                // A linking failure is cached too, so every later call rethrows that same
                // LinkageError from get instead of trying to link again.
                linkage$ = Linkage$.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact requires the call's static types to match the target exactly: an int, a
            // long and a String result cast. site has already checked the target against that
            // type.
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            // Exceptions from the target, and the cached LinkageError, reach the caller unchanged
            // through pass.
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Resolved once into cell 1 and shared by every decodeSiteN method. A failed lookup is
     * converted to a LinkageError by failure and cached, so all sites then fail the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage$ linkage$ = Linkage$.cells.get(1);
        if (linkage$ == null) {
            try {
                // Looks up a static method of this class with the type from bootstrapType: Lookup,
                // String and MethodType, returning Object.
                linkage$ = Linkage$.keep(1, MethodHandles.lookup().findStatic(AntibotBukkit.class, "", AntibotBukkit.bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linkage$ = Linkage$.keep(1, null, Linkage$.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)linkage$.get();
    }

    private static MethodType bootstrapType() {
        // The parameter order must be Lookup, name, type, because site invokes the handle with
        // exactly those three arguments in that order.
        Class[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    private static MethodType decodeType() {
        // Takes an int and a long and returns String. site compares each linked target with this
        // type, and every decodeSiteN relies on it for invokeExact.
        Class[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same linkage steps on cell 2; called for firstRule's second string.
     */
    private static String decodeSite1(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(2);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(2, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 3; firstRule's third string.
     */
    private static String decodeSite2(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(3);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(3, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 4; firstRule's fourth string.
     */
    private static String decodeSite3(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(4);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(4, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 5; secondRule's first string.
     */
    private static String decodeSite4(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(5);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(5, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 6; secondRule's second string.
     */
    private static String decodeSite5(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(6);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(6, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 7; secondRule's third string.
     */
    private static String decodeSite6(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(7);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(7, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 8; secondRule's fourth string.
     */
    private static String decodeSite7(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(8);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(8, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 9; thirdRule's first string.
     */
    private static String decodeSite8(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(9);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(9, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 10; thirdRule's second string.
     */
    private static String decodeSite9(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(10);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(10, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 11; thirdRule's third string.
     */
    private static String decodeSite10(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(11);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(11, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 12; thirdRule's fourth string.
     */
    private static String decodeSite11(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(12);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(12, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 13; the error message logged by isConnected before it sleeps.
     */
    private static String decodeSite12(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(13);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(13, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 14; the file name that disconnect resolves two directories above the data folder.
     */
    private static String decodeSite13(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(14);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(14, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 15; the YAML key that disconnect overwrites with flagAn.
     */
    private static String decodeSite14(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(15);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(15, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(15, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 16; the message logged when saving the YAML file fails.
     */
    private static String decodeSite15(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(16);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(16, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(16, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 17; the warning prefix logged before the artifact version when the status values are
     * out of bounds.
     */
    private static String decodeSite16(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(17);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(17, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(17, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 18; the warning logged when no status values are available.
     */
    private static String decodeSite17(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(18);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(18, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(18, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 19; the separator placed between rule names in the missing-plugin warning.
     */
    private static String decodeSite18(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(19);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(19, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(19, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 20; the text placed before the joined rule names in that warning.
     */
    private static String decodeSite19(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(20);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(20, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(20, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 21; the text placed after the joined rule names in that warning.
     */
    private static String decodeSite20(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(21);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(21, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(21, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 22; the name passed to the base constructor.
     */
    private static String decodeSite21(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(22);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(22, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(22, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 23; the first of the seven PayloadLoader arguments.
     */
    private static String decodeSite22(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(23);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(23, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(23, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 24; the second PayloadLoader argument.
     */
    private static String decodeSite23(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(24);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(24, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(24, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 25; the third PayloadLoader argument.
     */
    private static String decodeSite24(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(25);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(25, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(25, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 26; the fourth PayloadLoader argument, whose int is stringCount ANDed with
     * encodedCount.
     */
    private static String decodeSite25(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(26);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(26, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(26, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 27; the fifth PayloadLoader argument.
     */
    private static String decodeSite26(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(27);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(27, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(27, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 28; the sixth PayloadLoader argument.
     */
    private static String decodeSite27(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(28);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(28, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(28, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    /**
     * Cell 29, the last cell; the seventh PayloadLoader argument.
     */
    private static String decodeSite28(int n, long l) {
        Linkage$ linkage$ = Linkage$.cells.get(29);
        if (linkage$ == null) {
            try {
                linkage$ = Linkage$.keep(29, Linkage$.site(AntibotBukkit.bootstrapHandle(), MethodHandles.lookup(), "", AntibotBukkit.decodeType()), null);
            } catch (LinkageError linkageError) {
                linkage$ = Linkage$.keep(29, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage$.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw Linkage$.pass(throwable);
        }
    }

    // Caches each linked call site, or the error raised while linking it.
    private static final class Linkage$ {
        /**
         * Thirty slots, one per linkage index. An index outside 0 to 29 throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(30);
        /**
         * In the shown callers, each entry has either a value with no error or an error with no
         * value, never both.
         */
        final Object value;
        final LinkageError error;

        Linkage$(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage$ keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet installs the new entry only while the slot is still null, so the first
            // result wins and later ones are dropped. The method then returns whatever entry the
            // slot holds.
            cells.compareAndSet(n, null, new Linkage$(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A cached failure is rethrown on every access, so a site that failed to link stays
            // failed for as long as the class is loaded.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // The arguments are passed on unchanged, so objectArray[2] must be the expected
                // MethodType, as the decodeSiteN callers supply it.
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // The target type must equal the requested type exactly. asType in bootstrap
                // produces such a target whenever the conversion is possible.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // Accepts only handles with at least two parameters whose first is Lookup. The
                // handle's result is passed through identity for the class in objectArray[2],
                // which casts it to that class or throws.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A cause that is already a LinkageError is returned as it is. Otherwise the exception
            // type picks the error: IllegalAccessException gives IllegalAccessError,
            // NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException gives
            // NoSuchFieldError, and anything else IncompatibleClassChangeError.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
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
            // The new error's cause is the underlying cause when there is one, else the reflective
            // exception itself, so the original stack trace stays reachable.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * The same unchecked rethrow as the outer rethrow, used by the decodeSiteN catch blocks.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

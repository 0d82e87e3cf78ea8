/*
 * Installs the plugin's connection filtering into a BungeeCord proxy and runs a startup routine
 * that can ask for console consent, obtain a patched file from ProxyJarPatcher and then stop the
 * calling thread. Every name and message comes from an encrypted table. The static block fills
 * encodedStrings, and each named accessor lazily links a call site whose target is method a, which
 * decrypts and caches one entry. installFrontendInitializer wraps the proxy's frontend
 * ChannelInitializer, through the unsafe API when standalone is set and otherwise by reflectively
 * replacing a static PipelineUtils field. initChannel adds a ByteCountingHandler2 to one pipeline.
 * Class initialization must finish before any accessor is used, because accessors read both string
 * arrays.
 */
package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Timer;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.netty.PipelineUtils;
import net.md_5.bungee.protocol.channel.BungeeChannelInitializer;

/**
 * Implements the ListenerConfig hooks on top of shared static state. That state is the string
 * table, its decryption cache, the 31 linkage cells and the standalone flag, all fixed during
 * class initialization. The only per-instance state is the plugin, which supplies the components
 * for each ChannelInitializerWrapper. runStartupCheck is static and independent of any instance;
 * installFrontendInitializer and initChannel need a constructed instance.
 */
public class BotFilterInjector
        implements ListenerConfig {
    /**
     * The static int and long values from here down are computed once, in declaration order,
     * before the static block runs. They serve as index and key arguments to the string accessors,
     * and also as an array size, a slot index, a delay, a bit mask, exit statuses and flags that
     * are compared against zero. Changing one changes which table entry is read, how it decrypts
     * or which result a branch returns.
     */
    private static long listSizeHint = Long.reverse(1777118153584228983L);
    private static long seedO = Long.reverse(-4419834933677573513L);
    private static int finalResult = Integer.reverse(Integer.MIN_VALUE);
    private static int stringIndexA = (29 >>> 0 | 29 << -0) & ~0;
    private static int cipherKeySeed = (8 >>> 227 | 8 << -227) & ~0;
    private static long seedBh = Long.reverse(1777118153584228983L);
    private static int intSeedF = Integer.reverse(Integer.MIN_VALUE);
    private static long fifthIndex = Long.reverse(1777118153584228983L);
    private static long seedW = Long.reverse(1777118153584228983L);
    /**
     * Public text constants. They are assigned in the static block after initStringTable, so they
     * are readable as soon as the class is initialized; they are not compile-time constants.
     */
    public static final String labelO;
    private static int seedBt = Integer.reverse(1744830464);
    private static long zeroOffset = Long.reverse(1777118153584228983L);
    private static long maskAll = Long.reverse(-4419834933677573513L);
    private static int intSeedCk = Integer.reverse(1476395008);
    private static long trueResult = Long.reverse(-4419834933677573513L);
    private static int stringTableSize = Integer.reverse(2013265920);
    private static int intSeedBz = 92 >>> 226 | 92 << -226;
    private static int intTableIndexE = -2147483647 >>> 222 | -2147483647 << ~222 + 1;
    /**
     * Assigned inside initStringTable rather than by an initializer; it is the starting value
     * XORed into the 8-byte key built there.
     */
    private static long desKeyBits;
    private static long seedCu = Long.reverse(-4419834933677573513L);
    private static long seedBe = Long.reverse(1777118153584228983L);
    private static int intSeedBm = Integer.reverse(671088640);
    private static int timeSeedA = Integer.reverse(-1);
    private static long longTableIndexA = Long.reverse(-2738188573441261568L);
    private static long seedCs = Long.reverse(-2738188573441261568L);
    private static long seedBq = Long.reverse(-4419834933677573513L);
    private static int zeroFlag = Integer.reverse(-1);
    private static int intSeedCn = (14155776 >>> 115 | 14155776 << -115) & ~0;
    private static int ioFailureResult = Integer.reverse(Integer.MIN_VALUE);
    private static long seedCr = Long.reverse(-4419834933677573513L);
    private static int ninthIndex = Integer.reverse(-805306368);
    /**
     * Delay in milliseconds passed to Timer.schedule in haltAfterDelay; a negative value would
     * make schedule throw IllegalArgumentException.
     */
    private static long haltDelay = Long.reverse(1711367858400788480L);
    private static long seedAx = Long.reverse(-2738188573441261568L);
    private static long seedBk = Long.reverse(1777118153584228983L);
    private static long longTableSize = Long.reverse(-4419834933677573513L);
    private static long seedS = Long.reverse(-2738188573441261568L);
    /**
     * Bit mask ANDed with the modifiers of the PipelineUtils field checked in runStartupCheck; a
     * zero result makes that method return before any prompt or patch.
     */
    private static int modifierMask = 16384 >>> 42 | 16384 << -42;
    private static long seedBn = Long.reverse(-4419834933677573513L);
    private static long seedCd = Long.reverse(-4419834933677573513L);
    private static int intSeedBi = 152 >>> 163 | 152 << -163;
    private static long deniedResult = Long.reverse(-2738188573441261568L);
    private static long keyByteU = Long.reverse(1777118153584228983L);
    private static int seedH = Integer.reverse(1073741824);
    private static int intSeedN = 2 >>> 127 | 2 << ~127 + 1;
    private static long blockedFlags = Long.reverse(1777118153584228983L);
    private static int intSeedBl = 0 >>> 231 | 0 << ~231 + 1;
    private static int eighthIndex = 32 >>> 133 | 32 << -133;
    private static long seedD = Long.reverse(-4419834933677573513L);
    private static int longTableIndexB = Integer.reverse(134217728);
    private static int intSeedCc = Integer.reverse(402653184);
    private static long seedBu = Long.reverse(-4419834933677573513L);
    private static int intSeedCw = (0 >>> 26 | 0 << ~26 + 1) & ~0;
    private static long seedCl = Long.reverse(-4419834933677573513L);
    private static long encryptedStringCount = Long.reverse(-4419834933677573513L);
    private static int timeSeedB = Integer.reverse(-1073741824);
    private static long seedCe = Long.reverse(-2738188573441261568L);
    private static int stringCacheSize = (144 >>> 196 | 144 << ~196 + 1) & ~0;
    public static final String labelN;
    private static long counterArrayLength = Long.reverse(1777118153584228983L);
    private static int intTableIndexG = Integer.reverse(Integer.MIN_VALUE);
    private static int intTableIndexI = Integer.reverse(1879048192);
    private static int intSeedBp = Integer.reverse(-1476395008);
    private static int encodedTableSize = 60 >>> 1 | 60 << -1;
    private static long seedCa = Long.reverse(-4419834933677573513L);
    private static int intSeedCq = Integer.reverse(939524096);
    private static int secondListEnabled = (0 >>> 56 | 0 << -56) & ~0;
    private static int intSeedCf = (1600 >>> 230 | 1600 << ~230 + 1) & ~0;
    private static int fourthCounterIndex = (-1 >>> 167 | -1 << ~167 + 1) & ~0;
    private static long seventhIndex = Long.reverse(-2738188573441261568L);
    private static int intTableIndexJ = 41943040 >>> 54 | 41943040 << ~54 + 1;
    private static int intSeedBf = 75497472 >>> 214 | 75497472 << -214;
    private static int firstCounterIndex = Integer.reverse(805306368);
    private static int sixthIndex = 872415232 >>> 58 | 872415232 << ~58 + 1;
    private static long seedBc = Long.reverse(1777118153584228983L);
    private static long active = Long.reverse(1777118153584228983L);
    private static int seedBw = Integer.reverse(Integer.MIN_VALUE);
    private static long seedAw = Long.reverse(-4419834933677573513L);
    private static int intTableIndexD = (-1073741821 >>> 94 | -1073741821 << -94) & ~0;
    private static int defaultThreshold = (0 >>> 216 | 0 << ~216 + 1) & ~0;
    private static long emptyArrayLength = Long.reverse(-2738188573441261568L);
    private static int fieldNameSlot = Integer.reverse(0);
    private static long fieldNameKey = Long.reverse(-4419834933677573513L);
    private static long fieldNameKeyMask = Long.reverse(-2738188573441261568L);
    private static long seedP = Long.reverse(-2738188573441261568L);
    private static int limitTable = 20480 >>> 236 | 20480 << -236;
    /**
     * Several fields like this one are never read as numbers; runStartupCheck and the standalone
     * channel lambda turn them into boolean results with a != 0 comparison.
     */
    private static int standaloneResult = Integer.reverse(0);
    private static int allowedFlags = Integer.reverse(-536870912);
    /**
     * Has no initializer; the static block assigns it first, before anything that could read it.
     * It is combined with allowedFlags to form one accessor index in runStartupCheck.
     */
    private static int hostNameDefaultFlags;
    private static int modifierCheckResult = Integer.reverse(0);
    private static int resetValue = (512 >>> 38 | 512 << ~38 + 1) & ~0;
    private static int sizeIndex = Integer.reverse(-2013265920);
    private static int intSeedBg = Integer.reverse(-1);
    private static int intSeedBj = Integer.reverse(-1);
    private static long seedBo = Long.reverse(-2738188573441261568L);
    private static long seedBr = Long.reverse(-2738188573441261568L);
    private static int haltIndexBs = (33554432 >>> 25 | 33554432 << -25) & ~0;
    private static long seedBv = Long.reverse(-2738188573441261568L);
    private static long seedCb = Long.reverse(-2738188573441261568L);
    private static long seedCg = Long.reverse(1777118153584228983L);
    private static int initializedResult = Integer.reverse(Integer.MIN_VALUE);
    private static long seedCm = Long.reverse(-2738188573441261568L);
    private static long seedCo = Long.reverse(-4419834933677573513L);
    private static long seedCp = Long.reverse(-2738188573441261568L);
    private static long seedCv = Long.reverse(-2738188573441261568L);
    public static final String labelL;
    /**
     * Supplies the config, command handler, captcha generator, listener manager and captcha
     * handler handed to every ChannelInitializerWrapper this instance installs.
     */
    private final AntiBotPlugin plugin;
    /**
     * Lazily filled by a. A null slot means not yet decrypted, and a filled slot is returned
     * without touching the cipher again. Sized by stringTableSize, so every accessor index must be
     * in range for both this array and encodedStrings.
     */
    private static String[] decryptedCache;
    /**
     * Fixed once from ReflectionUtils.hasClass during class initialization. When true,
     * runStartupCheck returns at once and installFrontendInitializer uses the proxy's unsafe API
     * instead of reflection.
     */
    private static final boolean standalone;
    /**
     * Base64 ciphertexts indexed like decryptedCache; initStringTable fills them and a decodes
     * them on first use.
     */
    private static String[] encodedStrings;

    /**
     * Stores the plugin only; no injection happens until installFrontendInitializer or initChannel
     * is called.
     */
    public BotFilterInjector(AntiBotPlugin plugin) {
        this.plugin = plugin;
    }

    static {
        // The order in this block matters. The flag and both arrays must exist before
        // initStringTable writes encodedStrings. The three labels must come after it, because
        // decrypting an unfilled slot hands null to the Base64 decoder and fails.
        hostNameDefaultFlags = Integer.reverse(-1);
        decryptedCache = new String[stringTableSize];
        encodedStrings = new String[encodedTableSize];
        BotFilterInjector.initStringTable();
        labelO = BotFilterInjector.labelOText(intSeedCk, seedCl ^ seedCm);
        labelN = BotFilterInjector.labelNText(intSeedCn, seedCo ^ seedCp);
        labelL = BotFilterInjector.labelLText(intSeedCq, seedCr ^ seedCs);
        // Computed last because the class name it checks is itself a table entry. The size of the
        // second argument array comes from intSeedCw.
        standalone = ReflectionUtils.hasClass(BotFilterInjector.standaloneClassName(stringIndexA, seedCu ^ seedCv), new String[intSeedCw]);
    }

    /**
     * Runs the one-time startup routine. When not standalone, it checks a declared field of
     * PipelineUtils and, unless a system property is present, asks on the console whether to
     * continue. It then either obtains a patched file or warns that the host is unsupported. Every
     * path that gets past the early returns ends in haltAfterDelay, which parks the calling
     * thread, so callers must expect this method not to return normally.
     */
    public static boolean runStartupCheck(ClassLoaderHost host) {
        ElapsedTimer elapsed;
        File file;
        // Returns before the Timer is created, so no timer thread is started in standalone mode.
        if (standalone) {
            return standaloneResult != 0;
        }
        // Timer(String) starts a named non-daemon thread at once; it keeps the JVM alive and later
        // runs the ExitTask scheduled by haltAfterDelay.
        Timer timer = new Timer(BotFilterInjector.timerName(intTableIndexE & timeSeedA, seedW));
        try {
            // getDeclaredField throws NoSuchFieldException when the field is absent. The outer
            // catch handles it, logging the failure and halting rather than prompting.
            Field field = PipelineUtils.class.getDeclaredField(BotFilterInjector.checkedFieldName(allowedFlags & hostNameDefaultFlags, blockedFlags));
            if ((field.getModifiers() & modifierMask) == 0) {
                return modifierCheckResult != 0;
            }
            // The prompt is skipped whenever the property is set, whatever its value; only an
            // absent property leads to reading the console.
            if (System.getProperty(BotFilterInjector.promptSkipProperty(resetValue, trueResult ^ deniedResult)) == null) {
                // Not closed on purpose of nothing shown, but note that closing an
                // InputStreamReader closes System.in as well, so leaving it open keeps the console
                // input stream usable.
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                String input;
                ErrorLogger.info(BotFilterInjector.promptLine(stringCacheSize, encryptedStringCount ^ seventhIndex));
                ErrorLogger.info(BotFilterInjector.promptHint(intTableIndexJ, keyByteU));
                try {
                    // readLine blocks until a full line or end of stream; it returns null at end
                    // of stream, for example when no console input is attached.
                    input = reader.readLine();
                    if (input != null) {
                        input = input.trim();
                    }
                    // Decision trace: null input declines, and an empty line after trimming
                    // accepts. Any other text must equal one of the two accepted answers, ignoring
                    // case. For example, typing " abc " is trimmed to "abc"; if neither answer
                    // equals it case-insensitively, the declined branch runs.
                    if (input == null || !input.isEmpty() && !BotFilterInjector.acceptAnswer(ninthIndex, counterArrayLength).equalsIgnoreCase(input) && !BotFilterInjector.altAcceptAnswer(firstCounterIndex, fifthIndex).equalsIgnoreCase(input)) {
                        ErrorLogger.log(BotFilterInjector.declinedMessage(sixthIndex & fourthCounterIndex, active));
                        // haltAfterDelay only comes back by throwing a RuntimeException when this
                        // thread is interrupted. That exception is not an IOException, so it
                        // passes the inner catch and reaches the outer Throwable catch, which logs
                        // the failure and halts a second time.
                        BotFilterInjector.haltAfterDelay(timer, secondListEnabled);
                        return intTableIndexG != 0;
                    }
                } catch (IOException e) {
                    // A read failure prints its stack trace and halts with the status held in
                    // eighthIndex, which is separate from the field used for a declined answer.
                    e.printStackTrace();
                    BotFilterInjector.haltAfterDelay(timer, eighthIndex);
                    return ioFailureResult != 0;
                }
            }
            // Started after the prompt, so time spent waiting for the operator is not included in
            // the duration logged after patching.
            elapsed = new ElapsedTimer();
            ErrorLogger.log(BotFilterInjector.startMessage(intTableIndexI, seedAw ^ seedAx));
            ErrorLogger.log(BotFilterInjector.startDetail(intTableIndexD, longTableSize ^ longTableIndexA));
            // Both branches end in haltAfterDelay, so the process path stops here whether or not
            // the host is supported.
            if (ClassLoaderFactory.isSupported(host)) {
                ErrorLogger.log(BotFilterInjector.supportedMessage(longTableIndexB, seedBc));
                // The returned File's name is concatenated with the elapsed seconds between three
                // table strings. A null File would throw here and land in the failure branch
                // below.
                file = ProxyJarPatcher.patch(host);
                ErrorLogger.info(BotFilterInjector.patchedPrefix(sizeIndex, seedBe) + file.getName() + BotFilterInjector.patchedMiddle(intSeedBf & intSeedBg, seedBh) + elapsed.formatSeconds() + BotFilterInjector.patchedSuffix(intSeedBi & intSeedBj, seedBk));
                BotFilterInjector.haltAfterDelay(timer, intSeedBl);
            } else {
                ErrorLogger.warn(BotFilterInjector.unsupportedMessage(intSeedBm, seedBn ^ seedBo));
                ErrorLogger.warn(BotFilterInjector.unsupportedDetail(intSeedBp, seedBq ^ seedBr));
                BotFilterInjector.haltAfterDelay(timer, haltIndexBs);
            }
        } catch (Throwable e) {
            ErrorLogger.error(BotFilterInjector.failureMessage(seedBt, seedBu ^ seedBv), e);
            BotFilterInjector.haltAfterDelay(timer, seedBw);
        }
        return finalResult != 0;
    }

    /**
     * Schedules an ExitTask carrying the given status on the supplied timer, then parks the
     * calling thread. A thread that calls join on itself waits until it is interrupted, so this
     * never returns normally and must not run on a thread that has to stay responsive, such as a
     * Netty event loop. An interrupt is turned into a RuntimeException with a table message, and
     * the InterruptedException is kept as its cause.
     */
    private static void haltAfterDelay(Timer timer, int status) {
        timer.schedule(new ExitTask(status), haltDelay);
        try {
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            throw new RuntimeException(BotFilterInjector.interruptedMessage(intSeedBz, seedCa ^ seedCb), e);
        }
    }

    /**
     * Builds an 8-byte key from desKeyBits and prepares a decrypting cipher, then fills
     * encodedStrings through the decoder classes. Any Throwable is rethrown unchanged through
     * rethrow. Because this runs during class initialization, a non-Error failure surfaces to the
     * first user of the class as ExceptionInInitializerError, and the class is then unusable.
     */
    private static void initStringTable() {
        try {
            desKeyBits = -1270980252152523453L;
            long key = desKeyBits ^ 0x265760bef165c5a3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into bytes with the most significant byte first. For key
            // 0x0102030405060708 and i = 2, key << 16 is 0x0304050607080000, and >>> 56 leaves
            // 0x03, so the array becomes 01 02 03 04 05 06 07 08.
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int step = 0;
            int count = 1;
            while (step < count) {
                switch (step) {
                    // Fills slots 0 to 29 from the decoder classes. Any slot an accessor reads but
                    // this case leaves null would make a fail when it Base64-decodes the entry.
                    case 0: {
                        BotFilterInjector.encodedStrings[0] = StringDecoderD2.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[1] = StringDecoderD3.C("", (byte) 87, 67);
                        BotFilterInjector.encodedStrings[2] = StringDecoder13.F("", (byte) 87, 70);
                        BotFilterInjector.encodedStrings[3] = StringDecoderE.D("", (byte) 87, 68);
                        BotFilterInjector.encodedStrings[4] = StringDecoderD2.B("", (byte) 87, 66);
                        BotFilterInjector.encodedStrings[5] = DescriptorDecoder2.B("", (byte) 87, 66);
                        BotFilterInjector.encodedStrings[6] = StringDecoderB3.B("", (byte) 87, 66);
                        BotFilterInjector.encodedStrings[7] = StringCipherB.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[8] = StringDecoder13.D("", (byte) 87, 68);
                        BotFilterInjector.encodedStrings[9] = StringDecoderG.D("", (byte) 87, 68);
                        BotFilterInjector.encodedStrings[10] = StringDecoder14.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[11] = ChatStrings.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[12] = StringDecoder13.C("", (byte) 87, 67);
                        BotFilterInjector.encodedStrings[13] = StringDecoderC4.C("", (byte) 87, 67);
                        BotFilterInjector.encodedStrings[14] = StringDecoderB3.E("", (byte) 87, 69);
                        BotFilterInjector.encodedStrings[15] = StringDecoderB3.F("", (byte) 87, 70);
                        BotFilterInjector.encodedStrings[16] = StringDecoderJ.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[17] = StringDecoderB.C("", (byte) 87, 67);
                        BotFilterInjector.encodedStrings[18] = StringDecoderC2.C("", (byte) 87, 67);
                        BotFilterInjector.encodedStrings[19] = StringDecoderC3.B("", (byte) 87, 66);
                        BotFilterInjector.encodedStrings[20] = StringDecoderF.B("", (byte) 87, 66);
                        BotFilterInjector.encodedStrings[21] = StringDecoder6.D("", (byte) 87, 68);
                        BotFilterInjector.encodedStrings[22] = ChatStrings.F("", (byte) 87, 70);
                        BotFilterInjector.encodedStrings[23] = StringDecoder14.F("", (byte) 87, 70);
                        BotFilterInjector.encodedStrings[24] = StringCipherD.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[25] = StringDecoderC2.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[26] = StringDecoderC4.D("", (byte) 87, 68);
                        BotFilterInjector.encodedStrings[27] = StringCipherD.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[28] = StringDecoderF.E("", (byte) 87, 69);
                        BotFilterInjector.encodedStrings[29] = StringDecoderC4.C("", (byte) 87, 67);
                        break;
                    }
                    case 1: {
                        BotFilterInjector.encodedStrings[0] = DescriptorDecoder.F("", (byte) 87, 70);
                        BotFilterInjector.encodedStrings[1] = StringDecoderF2.C("", (byte) 87, 67);
                        BotFilterInjector.encodedStrings[2] = StringDecoderA.E("", (byte) 87, 69);
                        BotFilterInjector.encodedStrings[3] = StringDecoderC3.B("", (byte) 87, 66);
                        BotFilterInjector.encodedStrings[4] = StringDecoderF4.B("", (byte) 87, 66);
                        BotFilterInjector.encodedStrings[5] = StringDecoderC.D("", (byte) 87, 68);
                        BotFilterInjector.encodedStrings[6] = StringDecoderA.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[7] = StringDecoder14.B("", (byte) 87, 66);
                        BotFilterInjector.encodedStrings[8] = StringDecoderB2.E("", (byte) 87, 69);
                        BotFilterInjector.encodedStrings[9] = CipherStringDecoder.F("", (byte) 87, 70);
                        BotFilterInjector.encodedStrings[10] = StringCipherB.B("", (byte) 87, 66);
                        BotFilterInjector.encodedStrings[11] = StringCipherD.F("", (byte) 87, 70);
                        BotFilterInjector.encodedStrings[12] = StringDecoderD2.C("", (byte) 87, 67);
                        BotFilterInjector.encodedStrings[13] = StringDecoderB2.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[14] = StringDecoderB3.F("", (byte) 87, 70);
                        BotFilterInjector.encodedStrings[15] = StringDecoder13.D("", (byte) 87, 68);
                        BotFilterInjector.encodedStrings[16] = ChatStrings.C("", (byte) 87, 67);
                        BotFilterInjector.encodedStrings[17] = DescriptorDecoder2.F("", (byte) 87, 70);
                        BotFilterInjector.encodedStrings[18] = DescriptorDecoder.C("", (byte) 87, 67);
                        BotFilterInjector.encodedStrings[19] = StringDecoderB2.C("", (byte) 87, 67);
                        BotFilterInjector.encodedStrings[20] = StringDecoderJ.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[21] = StringCipherD.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[22] = StringDecoderD2.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[23] = StringDecoderC3.D("", (byte) 87, 68);
                        BotFilterInjector.encodedStrings[24] = CipherStringDecoder.E("", (byte) 87, 69);
                        BotFilterInjector.encodedStrings[25] = StringDecoderB2.B("", (byte) 87, 66);
                        BotFilterInjector.encodedStrings[26] = StringDecoderB2.A("", (byte) 87, 65);
                        BotFilterInjector.encodedStrings[27] = DescriptorDecoder2.D("", (byte) 87, 68);
                        BotFilterInjector.encodedStrings[28] = StringDecoder14.E("", (byte) 87, 69);
                        BotFilterInjector.encodedStrings[29] = DescriptorDecoder.C("", (byte) 87, 67);
                        break;
                    }
                    case 2: {
                        BotFilterInjector.encodedStrings[0] = ConfigStringDecoder.C("", (byte) 87, 67);
                        break;
                    }
                    case 4: {
                        BotFilterInjector.encodedStrings[0] = StringDecoderC.E("", (byte) 87, 69);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++step;
            }
        } catch (Throwable throwable) {
            throw BotFilterInjector.rethrow(throwable);
        }
    }

    // Decrypts and caches one entry of the string table; call sites are bound to this method by name.
    private static String a(int index, long rawKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two constants. The second constant is the same one
        // initStringTable uses, so both places derive keys from one shared value.
        long key = rawKey ^ 0x5bL ^ 0x265760bef165c5a3L;
        // Not synchronized. Two threads missing on the same index both decrypt the same ciphertext
        // with the same key and store equal strings, so the race only repeats work.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A fresh Cipher is created on each cache miss; Cipher instances keep internal
                // state and are not safe to share across threads.
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing algorithm or provider becomes an unchecked exception whose message
                // comes from a decoder call; the original exception is not attached as the cause.
                throw new RuntimeException(StringDecoder6.D("", (byte) 7, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec reads the first 8 bytes of keyBytes, which
            // is exactly the array built above.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted in one doFinal call and read as UTF-8. Bad
            // padding or a wrong block size propagates as the declared checked exceptions, and
            // through invokeExact in the accessors these reach Linkage.pass unchanged.
            BotFilterInjector.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    @Override
    public void onDisable() {
    }

    @Override
    public void initChannel(Channel channel, BotCheckSession session) {
        // Netty's addAfter throws NoSuchElementException when no handler has the base name, and
        // IllegalArgumentException when the new handler name is already taken. Each call adds a
        // new ByteCountingHandler2 bound to the given session.
        channel.pipeline().addAfter(BotFilterInjector.baseHandlerName(intSeedCc, seedCd ^ seedCe), BotFilterInjector.handlerName(intSeedCf, seedCg), new ByteCountingHandler2(session));
    }

    @Override
    public void installFrontendInitializer() {
        try {
            if (standalone) {
                // The existing initializer is read before being replaced, so the wrapper can
                // delegate to it; swapping these steps would wrap whatever initializer was
                // installed afterwards.
                ChannelInitializer<Channel> channelInitializer = ProxyServer.getInstance().unsafe().getFrontendChannelInitializer().getChannelInitializer();
                ChannelInitializerWrapper wrapper = new ChannelInitializerWrapper(channelInitializer, BotFilterInjector.standaloneWrapperName(defaultThreshold, zeroOffset), BotFilterInjector.standaloneWrapperBaseName(cipherKeySeed, seedD ^ emptyArrayLength), this.plugin.getConfig(), this.plugin.getCommandHandler(), this.plugin.getCaptchaGenerator(), this.plugin.getListenerManager(), this.plugin.getCaptchaHandler());
                // The replacement initializer hands each new channel to the shared wrapper.
                // Checked exceptions from initialize are wrapped in RuntimeException, and the
                // boolean returned comes from initializedResult.
                ProxyServer.getInstance().unsafe().setFrontendChannelInitializer(BungeeChannelInitializer.create(channel -> {
                    try {
                        wrapper.initialize(channel);
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return initializedResult != 0;
                }));
                return;
            }
            // Non-standalone path: the initializer is stored in a static field of PipelineUtils,
            // located by a candidate-name array built from intSeedF and fieldNameSlot.
            Class pipelineUtils = PipelineUtils.class;
            String[] fieldNames = new String[intSeedF];
            fieldNames[fieldNameSlot] = BotFilterInjector.initializerFieldName(seedH, fieldNameKey ^ fieldNameKeyMask);
            Field field = ReflectionHelper.findField(pipelineUtils, fieldNames);
            if (field != null) {
                // The field is static, so get and set take null as the target. The old value is
                // read first so the new wrapper can delegate to it.
                ChannelInitializer<Channel> channelInitializer = (ChannelInitializer)field.get(null);
                field.set(null, new ChannelInitializerWrapper(channelInitializer, BotFilterInjector.wrapperName(timeSeedB & zeroFlag, listSizeHint), BotFilterInjector.wrapperBaseName(intSeedN, seedO ^ seedP), this.plugin.getConfig(), this.plugin.getCommandHandler(), this.plugin.getCaptchaGenerator(), this.plugin.getListenerManager(), this.plugin.getCaptchaHandler()));
            } else {
                // Includes the running proxy version in the message so the failure can be matched
                // to the proxy build.
                throw new IllegalStateException(BotFilterInjector.unsupportedVersionMessage(limitTable, maskAll ^ seedS) + BungeeCord.getInstance().getVersion());
            }
        } catch (Throwable throwable) {
            // Rethrows every failure unchanged, including checked reflection exceptions, without
            // wrapping them.
            throw BotFilterInjector.rethrow(throwable);
        }
    }

    /**
     * Bootstrap method invoked through bootstrapHandle with a Lookup, a name and the requested
     * MethodType; its signature must match bootstrapType. It returns a MutableCallSite whose
     * target is the static method a adapted with asType to the requested type. The name is used
     * only in the error message. A lookup or asType failure becomes a RuntimeException, which
     * Linkage.site then wraps in BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotFilterInjector.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderF.C("", (byte) 15, 67), BotFilterInjector.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB3.D("", (byte) 15, 68) + name + StringDecoderD.F("", (byte) 15, 70) + type.toString(), e);
        }
    }

    /**
     * Throws the given Throwable as it is. The generic cast is erased, so checked exceptions
     * escape without being declared; the RuntimeException return type only lets callers write
     * throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable cause) throws T {
        throw (T) cause;
    }

    /**
     * Accessor pattern shared by every xxxText and xxxName method below. On first use it links a
     * call site into its own Linkage cell, here cell 0, and on later calls it reuses the cached
     * site or rethrows the cached LinkageError. The site target decrypts table entry index with
     * key, so the result is whatever a returns for those arguments.
     */
    private static String labelOText(int index, long key) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // Linkage.keep returns whichever value won the compareAndSet, so threads racing on
                // first use all end up calling the same call site.
                linkage = Linkage.keep(0, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int, long) String exactly. The String cast and
            // the primitive int and long arguments satisfy siteType; changing the cast, for
            // example to Object, would throw WrongMethodTypeException.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap method handle once and caches it in cell 1 for all accessors. A
     * reflective failure is converted by Linkage.failure into a LinkageError and cached, so every
     * accessor that has not yet linked fails with that same error from then on.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(BotFilterInjector.class, "", BotFilterInjector.bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    /**
     * Type of the bootstrap method: (Lookup, String, MethodType) returning Object. It must agree
     * with bootstrap's declared parameters or findStatic fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] ptypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, ptypes);
    }

    /**
     * Type every call site must have: (int, long) returning String. Linkage.site checks each
     * created target against it.
     */
    private static MethodType siteType() {
        Class<?>[] ptypes = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, ptypes);
    }

    /**
     * Same pattern as labelOText, using cell 2; called once from the static block.
     */
    private static String labelNText(int index, long key) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Same pattern, cell 3; called once from the static block.
     */
    private static String labelLText(int index, long key) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 4; its result is the class name whose presence decides standalone.
     */
    private static String standaloneClassName(int index, long key) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 5; gives the existing pipeline handler that initChannel inserts after, so it must name
     * a handler already in the pipeline.
     */
    private static String baseHandlerName(int index, long key) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 6; gives the name under which the ByteCountingHandler2 is added, which must be unique
     * within the pipeline.
     */
    private static String handlerName(int index, long key) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 7; gives the name of the Timer thread created in runStartupCheck.
     */
    private static String timerName(int index, long key) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 8; gives the PipelineUtils field whose modifiers runStartupCheck tests.
     */
    private static String checkedFieldName(int index, long key) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 9; gives the system property whose presence skips the console prompt.
     */
    private static String promptSkipProperty(int index, long key) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 10; first prompt line written before reading the console.
     */
    private static String promptLine(int index, long key) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 11; second prompt line.
     */
    private static String promptHint(int index, long key) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 12; first answer accepted by the prompt, compared ignoring case.
     */
    private static String acceptAnswer(int index, long key) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 13; second accepted answer, checked only after the first fails to match.
     */
    private static String altAcceptAnswer(int index, long key) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 14; logged when the answer is refused or input ends.
     */
    private static String declinedMessage(int index, long key) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 15; first message logged once patching starts.
     */
    private static String startMessage(int index, long key) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 16; second start message.
     */
    private static String startDetail(int index, long key) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 17; logged when ClassLoaderFactory reports the host as supported.
     */
    private static String supportedMessage(int index, long key) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 18; text placed before the patched file name.
     */
    private static String patchedPrefix(int index, long key) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 19; text between the file name and the elapsed seconds.
     */
    private static String patchedMiddle(int index, long key) {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 20; text after the elapsed seconds.
     */
    private static String patchedSuffix(int index, long key) {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(20, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 21; first warning for an unsupported host.
     */
    private static String unsupportedMessage(int index, long key) {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(21, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 22; second warning for an unsupported host.
     */
    private static String unsupportedDetail(int index, long key) {
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(22, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 23; message logged with the Throwable caught in runStartupCheck.
     */
    private static String failureMessage(int index, long key) {
        Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(23, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 24; message for the RuntimeException thrown when haltAfterDelay is interrupted.
     */
    private static String interruptedMessage(int index, long key) {
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(24, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 25; first name argument for the wrapper built on the standalone path.
     */
    private static String standaloneWrapperName(int index, long key) {
        Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(25, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 26; second name argument for the standalone wrapper.
     */
    private static String standaloneWrapperBaseName(int index, long key) {
        Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(26, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 27; candidate field name searched in PipelineUtils on the reflective path.
     */
    private static String initializerFieldName(int index, long key) {
        Linkage linkage = Linkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(27, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 28; first name argument for the wrapper built on the reflective path.
     */
    private static String wrapperName(int index, long key) {
        Linkage linkage = Linkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(28, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 29; second name argument for the reflective wrapper.
     */
    private static String wrapperBaseName(int index, long key) {
        Linkage linkage = Linkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(29, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 30; prefix of the message thrown when no initializer field is found, with the proxy
     * version appended.
     */
    private static String unsupportedVersionMessage(int index, long key) {
        Linkage linkage = Linkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(30, Linkage.site(BotFilterInjector.bootstrapHandle(), MethodHandles.lookup(), "", BotFilterInjector.siteType()), null);
            } catch (LinkageError error) {
                linkage = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Holds, per cell, either a linked value or the LinkageError raised while linking it. Once
     * written, a cell never changes, so a failed link is never retried during the life of the
     * class.
     */
    private static final class Linkage {
        /**
         * 31 cells: cell 1 holds the bootstrap handle, and each of the 30 accessors uses exactly
         * one of the others.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(31);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Only the first writer succeeds. Reading the cell back afterwards gives losing threads
         * the winner's Linkage instead of their own.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every call, so each use of a failed cell reports the
         * original linkage failure.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Invokes the bootstrap handle with the lookup, name and type. The result must be a
         * CallSite whose target type equals the requested type in arguments[2]. ClassCastException
         * and WrongMethodTypeException are not Errors, so the last catch wraps them in
         * BootstrapMethodError. Because that is a LinkageError, the accessors catch it and cache
         * it.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType from siteType; bootstrap's asType call is what
                // normally makes this check pass.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Converts a reflective exception into the matching LinkageError. An existing LinkageError
         * cause is returned as it is. Otherwise the code starts from IncompatibleClassChangeError
         * and replaces it with IllegalAccessError, NoSuchMethodError or NoSuchFieldError when the
         * exception is of the matching type.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself,
            // so the reflective detail is kept in the error.
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow: checked Throwables from invokeExact leave the
         * accessors unchanged, without being declared.
         */
        static <T extends Throwable> RuntimeException pass(Throwable cause) throws T {
            throw (T) cause;
        }
    }
}

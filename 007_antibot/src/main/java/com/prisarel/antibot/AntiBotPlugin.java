/*
 * Boots and shuts down the anti-bot plugin: onEnable builds the protection components in
 * dependency order, onSession forwards each session to them, and onDisable tears them down. Many
 * startup steps can end onEnable early, so any component may still be null afterwards; both
 * onSession and onDisable check each one before use. Every log text comes from a stringSite
 * method. That method links a call site once through the Linkage cells, and the call site reaches
 * a(int, long). That method Base64-decodes and deciphers one entry of encryptedStrings and caches
 * the result in decryptedStrings. The static initializer must fill encryptedStrings before any
 * site is called.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.nAntiBotAPIHolder;
import com.prisarel.antibot.bootstrap.ChannelBootstrap;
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

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.SneakyThrows;

@Getter
@RequiredArgsConstructor
public class AntiBotPlugin extends ProxyDelegate implements ConnectionPolicy {

    // Key passed to every string call site.
    private static final long STRING_KEY = Long.reverse(1411791268321978002L);
    /**
     * Set in loadEncryptedStrings and XORed there with the same mask that a(int, long) applies to
     * its key argument.
     */
    private static long keySeed;
    /**
     * Cache of plain strings, filled lazily by a(int, long); a null slot means that index has not
     * been deciphered yet. The length 57 matches the highest index passed in, 56.
     */
    private static String[] decryptedStrings = new String[57];
    /**
     * Base64 input for a(int, long), one slot per index 0 to 56, filled once by the static
     * initializer. Static fields are initialized in textual order, so this array exists before the
     * static block below runs.
     */
    private static String[] encryptedStrings = new String[57];

    /**
     * The only constructor argument. onEnable asks it whether it is connected and ready, reads
     * settings and the session from it, and resets it once startup completes.
     */
    private final ChannelBootstrap bootstrap;
    private final SessionClock sessionClock = new SessionClock();
    private final long startTime = System.currentTimeMillis();
    /**
     * Uses sessionClock's throttle, so sessionClock must stay declared above this field: instance
     * initializers run top to bottom, and a reordered sessionClock would still be null here.
     */
    private final ByteCountingHandler byteCounter = new ByteCountingHandler(sessionClock.getThrottle());
    /**
     * Final and always constructed, so onDisable calls stop on it without a null check, even when
     * onEnable returned before start.
     */
    private final BotSession botSession = new BotSession();
    private ClientBroadcaster broadcaster;
    /**
     * Becomes true only at the very end of a complete onEnable, and only when the named file
     * exists under the data folder; every early return leaves it false.
     */
    private boolean started;
    /**
     * Built first in onEnable because addressFilter, captchaTask, settingsStore and frameValidator
     * all take it as a constructor argument.
     */
    private ConnectionGuard connectionGuard;
    private AntiBotFilter antiBotFilter;
    private CaptchaTask captchaTask;
    private SettingsStore settingsStore;
    private AddressFilter addressFilter;
    private FrameValidator frameValidator;
    private PacketHandler2 packetHandler;

    static {
        // Must run before any stringSite call, because a(int, long) reads encryptedStrings[index]
        // and would Base64-decode a null slot otherwise.
        loadEncryptedStrings();
    }

    /**
     * Per-session hook: frameValidator checks the plugin first, then captchaTask handles it, then
     * settingsStore is flushed. Each step is skipped while its component is still null, which is
     * the state after an onEnable that returned early.
     */
    @Override
    public void onSession(AntiBotPlugin plugin) {
        if (frameValidator != null) {
            frameValidator.validate(plugin);
        }
        if (captchaTask != null) {
            captchaTask.handle(plugin);
        }
        if (settingsStore != null) {
            settingsStore.flush();
        }
    }

    @Override
    @SneakyThrows
    public void onEnable() {
        // The API holder is set up before any other check, so it exists even when onEnable returns
        // early.
        nAntiBotAPIHolder.init(new AntiBotApiStub(this));

        Stage stage = getRuntime().getEnvironment().getStage();
        // Prefix shared by the banner lines below; the line from stringSite10 is logged without
        // it.
        String prefix = stringSite0(0, STRING_KEY);
        Logger2.info(prefix + stringSite1(1, STRING_KEY), new Object[0]);
        Logger2.info(prefix + stringSite2(2, STRING_KEY), new Object[0]);
        Logger2.info(prefix + stringSite3(3, STRING_KEY), new Object[0]);
        Logger2.info(prefix + stringSite4(4, STRING_KEY), new Object[0]);
        Logger2.info(prefix + stringSite5(5, STRING_KEY), new Object[0]);
        Logger2.info(prefix + stringSite6(6, STRING_KEY), new Object[0]);
        // Version line: stringSite8 is appended together with the stage name when the stage is not
        // DEFAULT, and stringSite9 otherwise. Only one of the two sites is evaluated and linked on
        // a given start.
        Logger2.info(prefix + stringSite7(7, STRING_KEY) + delegate.getVersion()
                + (stage != Stage.DEFAULT
                ? stringSite8(8, STRING_KEY) + stage
                : stringSite9(9, STRING_KEY)), new Object[0]);
        Logger2.info(stringSite10(10, STRING_KEY), new Object[0]);

        // Without a connected bootstrap nothing is created. refresh() runs only when the handler's
        // mode is STOP.
        if (!bootstrap.isConnected()) {
            if (getHandler().mode() == ActionMode.STOP) {
                refresh();
            }
            return;
        }

        // A connected and already ready bootstrap ends startup silently, with no refresh, before
        // any component is built.
        if (bootstrap.isReady()) {
            return;
        }

        // When a bot is detected, seven warning lines are logged, including the detection version
        // and the handler, and startup then pauses for five seconds before continuing normally.
        if (BotDetectionState.isBotDetected()) {
            Logger2.warn(stringSite11(11, STRING_KEY), new Object[0]);
            Logger2.warn(stringSite12(12, STRING_KEY), new Object[0]);
            Logger2.warn(stringSite13(13, STRING_KEY)
                    + BotDetectionState.getVersion(), new Object[0]);
            Logger2.warn(stringSite14(14, STRING_KEY), new Object[0]);
            Logger2.warn(stringSite15(15, STRING_KEY), new Object[0]);
            Logger2.warn(stringSite16(16, STRING_KEY) + getHandler(), new Object[0]);
            Logger2.warn(stringSite17(17, STRING_KEY), new Object[0]);
            Thread.sleep(5000L);
        }

        // The one scheduler built here is shared by connectionGuard, addressFilter and
        // captchaTask.
        Scheduler scheduler = createScheduler(true);

        delegate.register(new CallSiteStrings(), new AbstractCommand[0]);

        connectionGuard = new ConnectionGuard(scheduler);
        // Requires connectionGuard, so it must stay after the line above.
        addressFilter = new AddressFilter(getDataFile(), scheduler, sessionClock, connectionGuard);

        // The same settings object is given to both captchaTask and frameValidator.
        PacketFactory settings = bootstrap.getSettings();

        try {
            // Only CaptchaGenerationException is handled here. In that case captchaTask stays
            // null, so onSession and onDisable skip it, and settingsStore, frameValidator and
            // packetHandler are never built.
            captchaTask = new CaptchaTask(this, scheduler, connectionGuard, settings);
        } catch (CaptchaGenerationException e) {
            e.printStackTrace();
            Logger2.error(stringSite18(18, STRING_KEY), new Object[0]);
            Logger2.error(stringSite19(19, STRING_KEY), new Object[0]);
            Logger2.error(stringSite20(20, STRING_KEY), new Object[0]);
            // Builds one line from three system properties. Each property is read with its own
            // default from a string site, so a missing property prints that default and does not
            // throw.
            Logger2.error(stringSite21(21, STRING_KEY)
                    + System.getProperty(stringSite22(22, STRING_KEY), stringSite23(23, STRING_KEY))
                    + stringSite24(24, STRING_KEY)
                    + System.getProperty(stringSite25(25, STRING_KEY), stringSite26(26, STRING_KEY))
                    + stringSite27(27, STRING_KEY)
                    + System.getProperty(stringSite28(28, STRING_KEY), stringSite29(29, STRING_KEY))
                    + stringSite30(30, STRING_KEY), new Object[0]);
            Logger2.error(stringSite31(31, STRING_KEY)
                    + System.getProperty(stringSite32(32, STRING_KEY), stringSite33(33, STRING_KEY)), new Object[0]);
            Logger2.error(stringSite34(34, STRING_KEY)
                    + System.getProperty(stringSite35(35, STRING_KEY), stringSite36(36, STRING_KEY)), new Object[0]);
            Logger2.error(stringSite37(37, STRING_KEY), new Object[0]);
            // stringSite39 and stringSite40 supply the property key and default, lowercased with
            // the ENGLISH locale so the result does not depend on the JVM's default locale. The
            // block below is logged only when that value starts with the text from stringSite38.
            // The first argument passed selects the string, so stringSite38 here resolves index
            // 40.
            if (System.getProperty(stringSite39(38, STRING_KEY), stringSite40(39, STRING_KEY))
                    .toLowerCase(Locale.ENGLISH).startsWith(stringSite38(40, STRING_KEY))) {
                Logger2.error(stringSite41(41, STRING_KEY), new Object[0]);
                Logger2.error(stringSite42(42, STRING_KEY), new Object[0]);
                Logger2.error(stringSite43(43, STRING_KEY), new Object[0]);
                Logger2.error(stringSite44(44, STRING_KEY), new Object[0]);
                Logger2.error(stringSite45(45, STRING_KEY), new Object[0]);
                Logger2.error(stringSite46(46, STRING_KEY), new Object[0]);
                Logger2.error(stringSite47(47, STRING_KEY), new Object[0]);
            }
            Logger2.error(stringSite48(48, STRING_KEY), new Object[0]);
            Logger2.error(stringSite49(49, STRING_KEY), new Object[0]);
            Logger2.error(stringSite50(50, STRING_KEY), new Object[0]);
            Logger2.error(stringSite51(51, STRING_KEY), new Object[0]);
            // Pauses for thirty seconds after the captcha failure report, then refreshes only in
            // STOP mode and ends startup.
            Thread.sleep(30000L);
            if (getHandler().mode() == ActionMode.STOP) {
                refresh();
            }
            return;
        }

        settingsStore = new SettingsStore(this, connectionGuard);
        antiBotFilter = new PluginAntiBotFilter(this);
        // Must come after captchaTask and settingsStore, because it takes both of them, together
        // with sessionClock, connectionGuard, addressFilter and settings.
        frameValidator = new FrameValidator(
                sessionClock, connectionGuard, addressFilter, settingsStore, captchaTask, settings);

        broadcaster = new ClientBroadcaster(getConfig());

        // ConfigLoader.load returning false ends startup; as in the disconnected case, refresh()
        // runs only in STOP mode.
        if (!ConfigLoader.load(this, true)) {
            if (getHandler().mode() == ActionMode.STOP) {
                refresh();
            }
            return;
        }

        // Throwable is caught, so an Error from getSession is logged too. This path sleeps fifteen
        // seconds and returns without a refresh, leaving packetHandler null and botSession not
        // started.
        try {
            this.packetHandler = bootstrap.getSession();
        } catch (Throwable e) {
            Logger2.logException(e);
            Logger2.error(stringSite52(52, STRING_KEY), new Object[0]);
            Logger2.error(stringSite53(53, STRING_KEY), new Object[0]);
            Logger2.error(stringSite54(54, STRING_KEY) + getHandler() + stringSite55(55, STRING_KEY),
                    new Object[0]);
            Thread.sleep(15000L);
            return;
        }

        // Reached only after every component above exists; after the reset, started is set from
        // whether the named file is in the data folder.
        botSession.start(this);
        bootstrap.reset();
        started = new File(getDataFile(), stringSite56(56, STRING_KEY)).exists();
    }

    /**
     * Tears down in a fixed order and null-checks every field that onEnable may have left unset.
     * botSession is always present, so stop runs every time.
     */
    @Override
    public void onDisable() {
        botSession.stop();
        if (captchaTask != null) {
            captchaTask.cancel();
        }
        if (connectionGuard != null) {
            connectionGuard.cleanExpired();
        }
        if (addressFilter != null) {
            // Disables the store owned by addressFilter, not the filter itself.
            addressFilter.getStore().disable();
        }
        if (settingsStore != null) {
            settingsStore.release();
        }
        if (packetHandler != null) {
            // Called only when onEnable got as far as obtaining the session handler.
            packetHandler.onOpen();
        }
    }

    @SneakyThrows
    private static void loadEncryptedStrings() {
        keySeed = 5288961737948522949L;
        // Uses the same XOR mask as a(int, long).
        long desKey = keySeed ^ 0x52e30f13b4350716L;
        Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                StandardCharsets.UTF_8));
        // Splits the long into eight bytes, most significant first. For 0x0102030405060708, byte 0
        // is value >>> 56 = 0x01; for i = 1 the value << 8 >>> 56 = 0x02; and so on up to byte 7 =
        // 0x08.
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (desKey >>> 56);
        for (int i = 1; i < 8; i++) {
            keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
        }
        // Mode 2 is Cipher.DECRYPT_MODE. The key comes from the eight bytes built above, wrapped
        // in a DESKeySpec, and the IV is an 8-byte IvParameterSpec.
        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int rounds = 1;
        for (int round = 0; round < rounds; round++) {
            switch (round) {
                case 0:
                    encryptedStrings[0] = StringPoolAlpha.decodeA("", (byte) 104, 65);
                    encryptedStrings[1] = StringPoolBeta.decodeA("", (byte) 104, 65);
                    encryptedStrings[2] = StringPoolGamma.decodeA("", (byte) 104, 65);
                    encryptedStrings[3] = StringPoolDelta.decodeB("", (byte) 104, 66);
                    encryptedStrings[4] = StringPoolEpsilon.decodeA("", (byte) 104, 65);
                    encryptedStrings[5] = StringPoolZeta.decodeD("", (byte) 104, 68);
                    encryptedStrings[6] = StringPoolEta.decodeB("", (byte) 104, 66);
                    encryptedStrings[7] = StringPoolTheta.decodeF("", (byte) 104, 70);
                    encryptedStrings[8] = StringPoolIota.decodeF("", (byte) 104, 70);
                    encryptedStrings[9] = StringPoolKappa.decodeB("", (byte) 104, 66);
                    encryptedStrings[10] = StringPoolDelta.decodeB("", (byte) 104, 66);
                    encryptedStrings[11] = StringPoolIota.decodeD("", (byte) 104, 68);
                    encryptedStrings[12] = StringPoolLambda.decodeC("", (byte) 104, 67);
                    encryptedStrings[13] = StringPoolMu.decodeA("", (byte) 104, 65);
                    encryptedStrings[14] = StringPoolNu.decodeA("", (byte) 104, 65);
                    encryptedStrings[15] = StringPoolXi.decodeA("", (byte) 104, 65);
                    encryptedStrings[16] = StringPoolBeta.decodeE("", (byte) 104, 69);
                    encryptedStrings[17] = StringPoolOmicron.decodeB("", (byte) 104, 66);
                    encryptedStrings[18] = StringPoolPi.decodeD("", (byte) 104, 68);
                    encryptedStrings[19] = StringPoolKappa.decodeF("", (byte) 104, 70);
                    encryptedStrings[20] = StringPoolOmicron.decodeE("", (byte) 104, 69);
                    encryptedStrings[21] = StringPoolAlpha.decodeC("", (byte) 104, 67);
                    encryptedStrings[22] = StringPoolRho.decodeA("", (byte) 104, 65);
                    encryptedStrings[23] = StringPoolXi.decodeE("", (byte) 104, 69);
                    encryptedStrings[24] = StringPoolIota.decodeF("", (byte) 104, 70);
                    encryptedStrings[25] = StringPoolLambda.decodeB("", (byte) 104, 66);
                    encryptedStrings[26] = StringPoolSigma.decodeA("", (byte) 104, 65);
                    encryptedStrings[27] = StringPoolTau.decodeD("", (byte) 104, 68);
                    encryptedStrings[28] = StringPoolBeta.decodeB("", (byte) 104, 66);
                    encryptedStrings[29] = StringPoolEta.decodeC("", (byte) 104, 67);
                    encryptedStrings[30] = StringPoolUpsilon.decodeC("", (byte) 104, 67);
                    encryptedStrings[31] = StringPoolTau.decodeB("", (byte) 104, 66);
                    encryptedStrings[32] = StringPoolZeta.decodeA("", (byte) 104, 65);
                    encryptedStrings[33] = StringPoolLambda.decodeE("", (byte) 104, 69);
                    encryptedStrings[34] = StringPoolPhi.decodeA("", (byte) 104, 65);
                    encryptedStrings[35] = StringPoolTheta.decodeE("", (byte) 104, 69);
                    encryptedStrings[36] = StringPoolChi.decodeA("", (byte) 104, 65);
                    encryptedStrings[37] = StringPoolPsi.decodeF("", (byte) 104, 70);
                    encryptedStrings[38] = StringPoolLambda.decodeA("", (byte) 104, 65);
                    encryptedStrings[39] = StringPoolZeta.decodeF("", (byte) 104, 70);
                    encryptedStrings[40] = StringPoolTau.decodeB("", (byte) 104, 66);
                    encryptedStrings[41] = StringPoolOmega.decodeC("", (byte) 104, 67);
                    encryptedStrings[42] = StringPoolDelta.decodeE("", (byte) 104, 69);
                    encryptedStrings[43] = StringPoolTau.decodeD("", (byte) 104, 68);
                    encryptedStrings[44] = StringPoolOmicron.decodeC("", (byte) 104, 67);
                    encryptedStrings[45] = StringPoolTau.decodeE("", (byte) 104, 69);
                    encryptedStrings[46] = StringPoolDigamma.decodeD("", (byte) 104, 68);
                    encryptedStrings[47] = StringPoolStigma.decodeA("", (byte) 104, 65);
                    encryptedStrings[48] = StringPoolNu.decodeE("", (byte) 104, 69);
                    encryptedStrings[49] = StringPoolOmega.decodeF("", (byte) 104, 70);
                    encryptedStrings[50] = StringPoolSigma.decodeF("", (byte) 104, 70);
                    encryptedStrings[51] = StringPoolHeta.decodeE("", (byte) 104, 69);
                    encryptedStrings[52] = StringPoolZeta.decodeF("", (byte) 104, 70);
                    encryptedStrings[53] = StringPoolOmicron.decodeF("", (byte) 104, 70);
                    encryptedStrings[54] = StringPoolPi.decodeF("", (byte) 104, 70);
                    encryptedStrings[55] = StringPoolAlpha.decodeA("", (byte) 104, 65);
                    encryptedStrings[56] = StringPoolOmega.decodeD("", (byte) 104, 68);
                    break;
                case 1:
                    encryptedStrings[0] = StringPoolTheta.decodeF("", (byte) 104, 70);
                    encryptedStrings[1] = StringPoolLambda.decodeE("", (byte) 104, 69);
                    encryptedStrings[2] = StringPoolRho.decodeC("", (byte) 104, 67);
                    encryptedStrings[3] = StringPoolZeta.decodeE("", (byte) 104, 69);
                    encryptedStrings[4] = StringPoolMu.decodeE("", (byte) 104, 69);
                    encryptedStrings[5] = StringPoolDelta.decodeF("", (byte) 104, 70);
                    encryptedStrings[6] = StringPoolDelta.decodeF("", (byte) 104, 70);
                    encryptedStrings[7] = StringPoolEta.decodeF("", (byte) 104, 70);
                    encryptedStrings[8] = StringPoolSigma.decodeD("", (byte) 104, 68);
                    encryptedStrings[9] = StringPoolHeta.decodeF("", (byte) 104, 70);
                    encryptedStrings[10] = StringPoolSampi.decodeF("", (byte) 104, 70);
                    encryptedStrings[11] = StringPoolPhi.decodeB("", (byte) 104, 66);
                    encryptedStrings[12] = StringPoolTau.decodeB("", (byte) 104, 66);
                    encryptedStrings[13] = StringPoolKappa.decodeD("", (byte) 104, 68);
                    encryptedStrings[14] = StringPoolStigma.decodeB("", (byte) 104, 66);
                    encryptedStrings[15] = StringPoolUpsilon.decodeE("", (byte) 104, 69);
                    encryptedStrings[16] = StringPoolPhi.decodeB("", (byte) 104, 66);
                    encryptedStrings[17] = StringPoolSampi.decodeA("", (byte) 104, 65);
                    encryptedStrings[18] = StringPoolTau.decodeD("", (byte) 104, 68);
                    encryptedStrings[19] = StringPoolPhi.decodeC("", (byte) 104, 67);
                    encryptedStrings[20] = StringPoolMu.decodeF("", (byte) 104, 70);
                    encryptedStrings[21] = StringPoolOmicron.decodeC("", (byte) 104, 67);
                    encryptedStrings[22] = StringPoolChi.decodeA("", (byte) 104, 65);
                    encryptedStrings[23] = StringPoolUpsilon.decodeB("", (byte) 104, 66);
                    encryptedStrings[24] = StringPoolTheta.decodeD("", (byte) 104, 68);
                    encryptedStrings[25] = StringPoolBeta.decodeE("", (byte) 104, 69);
                    encryptedStrings[26] = StringPoolEpsilon.decodeE("", (byte) 104, 69);
                    encryptedStrings[27] = StringPoolGamma.decodeD("", (byte) 104, 68);
                    encryptedStrings[28] = StringPoolKoppa.decodeB("", (byte) 104, 66);
                    encryptedStrings[29] = StringPoolPsi.decodeC("", (byte) 104, 67);
                    encryptedStrings[30] = StringPoolEpsilon.decodeC("", (byte) 104, 67);
                    encryptedStrings[31] = StringPoolIota.decodeB("", (byte) 104, 66);
                    encryptedStrings[32] = StringPoolKoppa.decodeD("", (byte) 104, 68);
                    encryptedStrings[33] = StringPoolEpsilon.decodeF("", (byte) 104, 70);
                    encryptedStrings[34] = StringPoolOmega.decodeB("", (byte) 104, 66);
                    encryptedStrings[35] = StringPoolEta.decodeA("", (byte) 104, 65);
                    encryptedStrings[36] = StringPoolSampi.decodeF("", (byte) 104, 70);
                    encryptedStrings[37] = StringPoolAlpha.decodeA("", (byte) 104, 65);
                    encryptedStrings[38] = StringPoolBeta.decodeD("", (byte) 104, 68);
                    encryptedStrings[39] = StringPoolHeta.decodeA("", (byte) 104, 65);
                    encryptedStrings[40] = StringPoolRho.decodeF("", (byte) 104, 70);
                    encryptedStrings[41] = StringPoolSigma.decodeB("", (byte) 104, 66);
                    encryptedStrings[42] = StringPoolChi.decodeC("", (byte) 104, 67);
                    encryptedStrings[43] = StringPoolOmicron.decodeB("", (byte) 104, 66);
                    encryptedStrings[44] = StringPoolTheta.decodeA("", (byte) 104, 65);
                    encryptedStrings[45] = StringPoolDelta.decodeB("", (byte) 104, 66);
                    encryptedStrings[46] = StringPoolHeta.decodeC("", (byte) 104, 67);
                    encryptedStrings[47] = StringPoolChi.decodeC("", (byte) 104, 67);
                    encryptedStrings[48] = StringPoolChi.decodeF("", (byte) 104, 70);
                    encryptedStrings[49] = StringPoolHeta.decodeE("", (byte) 104, 69);
                    encryptedStrings[50] = StringPoolStigma.decodeF("", (byte) 104, 70);
                    encryptedStrings[51] = StringPoolSampi.decodeF("", (byte) 104, 70);
                    encryptedStrings[52] = StringPoolStigma.decodeB("", (byte) 104, 66);
                    encryptedStrings[53] = StringPoolChi.decodeC("", (byte) 104, 67);
                    encryptedStrings[54] = StringPoolXi.decodeB("", (byte) 104, 66);
                    encryptedStrings[55] = StringPoolBeta.decodeC("", (byte) 104, 67);
                    encryptedStrings[56] = StringPoolDelta.decodeE("", (byte) 104, 69);
                    break;
                case 2:
                    encryptedStrings[0] = StringPoolRho.decodeA("", (byte) 104, 65);
                    break;
                case 4:
                    encryptedStrings[0] = StringPoolOmicron.decodeA("", (byte) 104, 65);
                    break;
                default:
                    break;
            }
        }
    }

    // Looked up by name from the call site bootstrap; decrypts and caches one string.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Every string site passes the same STRING_KEY, so desKey is identical for all indexes; it
        // is STRING_KEY XORed with 0xd and the shared mask.
        long desKey = key ^ 0xdL ^ 0x52e30f13b4350716L;
        // Only the first call for an index does the work: it builds a cipher, deciphers the slot
        // and stores the text. Later calls return the cached string. An index outside 0 to 56
        // fails with ArrayIndexOutOfBoundsException at this check.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or the key factory is rethrown unchecked, so it
                // reaches the string site and from there the onEnable caller.
                throw new RuntimeException(StringPoolOmicron.decodeE("", (byte) 79, 69));
            }
            byte[] keyBytes = new byte[8];
            // The same big-endian split as in loadEncryptedStrings: 0x0102030405060708 gives bytes
            // 01 through 08.
            keyBytes[0] = (byte) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, deciphers it and reads the bytes as UTF-8. An
            // exception from doFinal leaves the slot null, so the next call for that index tries
            // again.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the string call sites: links each site to a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotPlugin.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringPoolMu.decodeD("", (byte) 3, 68),
                            AntiBotPlugin.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringPoolKappa.decodeA("", (byte) 3, 65) + name
                    + StringPoolDelta.decodeE("", (byte) 3, 69) + type.toString(), e);
        }
    }

    /**
     * Supplies the prefix for the startup banner and resolves through cell 0. On the first call it
     * links a call site through bootstrapHandle and stores it in the cell; later calls reuse it. A
     * LinkageError is stored as well, so every later call rethrows the same error. invokeExact
     * needs exactly (int, long)String, which the int, long arguments and the String cast provide.
     */
    private static String stringSite0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The target's Throwable is rethrown unchanged through Linkage.pass, so the checked
            // cipher exceptions declared by a(int, long) reach the caller without being wrapped.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the handle of the static bootstrap method with type (Lookup, String,
     * MethodType)Object. A ReflectiveOperationException is turned into a matching LinkageError and
     * stored, so every string site that needs this handle later sees the same failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotPlugin.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored LinkageError, if any. The string sites catch it as a LinkageError and
        // record it in their own cells too.
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the parameter list of bootstrap(Lookup, String, MethodType), or the findStatic
     * lookup above fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Each string site both asks for this type and invokes with invokeExact, and Linkage.site
     * compares the linked target against it, so all three must agree.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * The first line of the banner after the prefix; it uses cell 2. From here on, stringSite N
     * uses cell N + 1, because cell 1 belongs to bootstrapHandle.
     */
    private static String stringSite1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Second banner line, cell 3.
     */
    private static String stringSite2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Third banner line, cell 4.
     */
    private static String stringSite3(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Fourth banner line, cell 5.
     */
    private static String stringSite4(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Fifth banner line, cell 6.
     */
    private static String stringSite5(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Sixth banner line, cell 7.
     */
    private static String stringSite6(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Starts the version line that is followed by delegate.getVersion(); cell 8.
     */
    private static String stringSite7(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Suffix placed before the stage name when the stage is not DEFAULT; cell 9. Linked only on
     * starts that take that branch.
     */
    private static String stringSite8(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Suffix used when the stage is DEFAULT; cell 10.
     */
    private static String stringSite9(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The last banner line, logged without the prefix; cell 11.
     */
    private static String stringSite10(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * First bot-detection warning; cell 12. It is linked only when BotDetectionState reports a
     * bot.
     */
    private static String stringSite11(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Second bot-detection warning, cell 13.
     */
    private static String stringSite12(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text placed before BotDetectionState.getVersion() in the third warning; cell 14.
     */
    private static String stringSite13(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Fourth bot-detection warning, cell 15.
     */
    private static String stringSite14(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Fifth bot-detection warning, cell 16.
     */
    private static String stringSite15(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text placed before the handler's string form in the sixth warning; cell 17.
     */
    private static String stringSite16(int index, long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Last bot-detection warning before the five-second pause; cell 18.
     */
    private static String stringSite17(int index, long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * First captcha-failure line, logged after the stack trace; cell 19. Sites 18 to 51 are linked
     * only when CaptchaTask construction throws.
     */
    private static String stringSite18(int index, long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Second captcha-failure line, cell 20.
     */
    private static String stringSite19(int index, long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Third captcha-failure line, cell 21.
     */
    private static String stringSite20(int index, long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Starts the line that joins three system properties; cell 22.
     */
    private static String stringSite21(int index, long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Key of the first property read in that line; cell 23.
     */
    private static String stringSite22(int index, long key) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Default for the first property, used when it is unset; cell 24.
     */
    private static String stringSite23(int index, long key) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Separator between the first and second property values; cell 25.
     */
    private static String stringSite24(int index, long key) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Key of the second property, cell 26.
     */
    private static String stringSite25(int index, long key) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Default for the second property, cell 27.
     */
    private static String stringSite26(int index, long key) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Separator before the third property value, cell 28.
     */
    private static String stringSite27(int index, long key) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Key of the third property, cell 29.
     */
    private static String stringSite28(int index, long key) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Default for the third property, cell 30.
     */
    private static String stringSite29(int index, long key) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text that ends the three-property line, cell 31.
     */
    private static String stringSite30(int index, long key) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text placed before the property value read with keys from sites 32 and 33; cell 32.
     */
    private static String stringSite31(int index, long key) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Property key for the line from site 31, cell 33.
     */
    private static String stringSite32(int index, long key) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Default for that property, cell 34.
     */
    private static String stringSite33(int index, long key) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text placed before the property value read with keys from sites 35 and 36; cell 35.
     */
    private static String stringSite34(int index, long key) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Property key for the line from site 34, cell 36.
     */
    private static String stringSite35(int index, long key) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Default for that property, cell 37.
     */
    private static String stringSite36(int index, long key) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Captcha-failure line logged before the conditional block; cell 38.
     */
    private static String stringSite37(int index, long key) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Called with index 40, so it returns slot 40 even though the method number is 38. It supplies
     * the prefix checked with startsWith, and it links cell 39.
     */
    private static String stringSite38(int index, long key) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Called with index 38 and returns slot 38, the property key read for the startsWith check;
     * cell 40.
     */
    private static String stringSite39(int index, long key) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Called with index 39, the default for that property; cell 41.
     */
    private static String stringSite40(int index, long key) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * First line of the block logged only when the startsWith check holds; cell 42.
     */
    private static String stringSite41(int index, long key) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Conditional block line, cell 43.
     */
    private static String stringSite42(int index, long key) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Conditional block line, cell 44.
     */
    private static String stringSite43(int index, long key) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Conditional block line, cell 45.
     */
    private static String stringSite44(int index, long key) {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Conditional block line, cell 46.
     */
    private static String stringSite45(int index, long key) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Conditional block line, cell 47.
     */
    private static String stringSite46(int index, long key) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Last line of the conditional block, cell 48.
     */
    private static String stringSite47(int index, long key) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * First of four closing captcha-failure lines, logged whether or not the block ran; cell 49.
     */
    private static String stringSite48(int index, long key) {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Closing captcha-failure line, cell 50.
     */
    private static String stringSite49(int index, long key) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Closing captcha-failure line, cell 51.
     */
    private static String stringSite50(int index, long key) {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Last line before the thirty-second pause, cell 52.
     */
    private static String stringSite51(int index, long key) {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * First line logged when bootstrap.getSession throws; cell 53.
     */
    private static String stringSite52(int index, long key) {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Second session-failure line, cell 54.
     */
    private static String stringSite53(int index, long key) {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage.keep(54, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text placed before the handler's string form in the last session-failure line; cell 55.
     */
    private static String stringSite54(int index, long key) {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage.keep(55, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Text placed after the handler in that line, cell 56.
     */
    private static String stringSite55(int index, long key) {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage.keep(56, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * The file name under the data folder whose existence sets started; cell 57, the last one.
     * This site runs only when onEnable completes.
     */
    private static String stringSite56(int index, long key) {
        Linkage linked = Linkage.cells.get(57);
        if (linked == null) {
            try {
                linked = Linkage.keep(57, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and method handles, one cell each.
    private static final class Linkage {
        /**
         * 58 cells: cell 0 for stringSite0, cell 1 for the bootstrap handle, and cells 2 to 57 for
         * stringSite1 to stringSite56. A new site would need a larger array.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(58);
        final Object value;
        /**
         * Non-null marks a failed link; get() rethrows it on every later use.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * The first record stored wins. When two threads link the same cell at once, the later
         * compareAndSet fails and both threads go on with whatever the cell holds, so all callers
         * share one call site or one error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Either throws the recorded error or returns the value; callers cast the value to
         * CallSite or MethodHandle according to the cell.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type), the order bootstrap(Lookup, String,
         * MethodType) declares. The result must be a CallSite whose target type equals
         * arguments[2], the requested type.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // invokeWithArguments adapts the Object array to the handle's three parameters. A
                // wrong count or wrong types throws, and that lands in the catch blocks below.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Equality of MethodType is structural, so a target adapted with asType to (int,
                // long)String passes. Any other type is rejected with WrongMethodTypeException.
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
         * Runs a bootstrap that produces a value, not a call site. The bootstrap must take at
         * least two parameters with a Lookup first, and its result is passed through
         * MethodHandles.identity for the class in arguments[2]. invoke casts it there, so a value
         * of the wrong class throws and turns into BootstrapMethodError.
         */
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
         * Converts a reflective lookup failure into the LinkageError that the language's own
         * linkage would raise, so all failed cells store the same kind of throwable.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError that is already the cause is returned as it is, with no new wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback. The checks below replace it, so
            // IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
            // NoSuchMethodError and NoSuchFieldException gives NoSuchFieldError. Each error keeps
            // the original message.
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
            // The new error was built with only a message, so initCause can be called once here.
            // It links the underlying cause, or the exception itself when that cause is null.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Rethrows any Throwable without declaring it: the unchecked cast to T is erased at run
         * time. The method never returns normally; its RuntimeException return type only lets
         * callers write throw Linkage.pass(x) so the compiler sees the branch end.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

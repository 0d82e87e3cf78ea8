/*
 * Hooks an anti-bot layer into a BungeeCord proxy's network pipeline and, where the proxy cannot
 * be hooked in place, offers to patch it on disk and then ends the process. At class load the
 * static block fills the encoded string table, then resolves the public messages and the enabled
 * flag through the siteString methods. Each siteString method lazily links a MutableCallSite whose
 * target is the caching decryptor a. checkPipelinePatch returns false when startup can go on
 * unpatched, and otherwise prompts, patches and schedules an exit. install wraps the proxy's
 * current channel initializer in an AntiBotPlugin4, and addHandler puts a per-session traffic
 * counter into a channel's pipeline.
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
import java.lang.reflect.Modifier;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.SneakyThrows;
import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.netty.PipelineUtils;
import net.md_5.bungee.protocol.channel.BungeeChannelInitializer;

/**
 * Implements the PipelineHook contract on top of shared static state that is built once in the
 * static initializer and read by the instance methods, by checkPipelinePatch and by every
 * siteString call.
 */
public class AntiBotHandler2 implements PipelineHook {

    /**
     * One of the two key arguments handed to siteString calls; a XORs whichever key it receives
     * into the DES key it builds, so swapping this key for STRING_KEY at a call site changes the
     * key used to decrypt that entry.
     */
    private static final long MASKED_STRING_KEY = Long.reverse(-6391145803461724341L) ^ Long.reverse(864691128455135232L);
    /**
     * The other key argument; which of the two a call site passes is fixed per string index, for
     * example index 26, behind MESSAGE_A, always uses this one.
     */
    private static final long STRING_KEY = Long.reverse(-6102915427310012597L);

    /**
     * MESSAGE_A, MESSAGE_B and MESSAGE_C are resolved once in the static block from entries 26, 27
     * and 28 and stay fixed for the life of the class.
     */
    public static final String MESSAGE_A;
    public static final String MESSAGE_B;
    public static final String MESSAGE_C;
    /**
     * Set at class load from a classpath check on the class named by entry 29; it picks the branch
     * in install and makes checkPipelinePatch return false at once.
     */
    private static final boolean enabled;
    /**
     * Seed for the key derived in initEncryptedStrings; that method is the only place it is
     * written.
     */
    private static long cipherKey;
    /**
     * Lazy cache of decrypted text, indexed like encodedStrings; a null slot means that entry has
     * not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 text of each encrypted entry in slots 0 to 29, filled by initEncryptedStrings; a
     * reads a slot only when the matching cache slot is still empty.
     */
    private static String[] encodedStrings;
    /**
     * Supplies the cache, alert, player and captcha collaborators that install hands to each
     * AntiBotPlugin4 it builds.
     */
    private final AntiBotConfig settings;

    static {
        // Both arrays must exist before initEncryptedStrings writes into them and before any
        // siteString call, because a indexes them directly; their length of 30 limits every string
        // index to 0 through 29.
        decodedStrings = new String[30];
        encodedStrings = new String[30];
        // Must run before the lookups below, or a would Base64-decode a null slot and fail class
        // initialisation, leaving the class unusable for the rest of the run.
        initEncryptedStrings();
        // The first call to each of these siteString methods also links its call site and stores
        // it in a CallSiteCell slot, so class loading pays the linking cost for these four.
        MESSAGE_A = siteString0(26, STRING_KEY);
        MESSAGE_B = siteString1(27, STRING_KEY);
        MESSAGE_C = siteString2(28, STRING_KEY);
        // Evaluated once; an exception here fails class initialisation, so every later use of the
        // class fails as well.
        enabled = ReflectionHelper.isClassPresent(siteString3(29, STRING_KEY), new String[0]);
    }

    /**
     * Keeps the config only; nothing touches the proxy until install is called.
     */
    public AntiBotHandler2(AntiBotConfig settings) {
        this.settings = settings;
    }

    @Override
    @SneakyThrows
    public void install() {
        // The branch was fixed at class load: the proxy's own initializer API when enabled is set,
        // reflection on a static field of PipelineUtils otherwise.
        if (enabled) {
            // The current initializer is read before it is replaced so AntiBotPlugin4 can be given
            // the original one to wrap.
            ChannelInitializer originalChannelInitializer = ProxyServer.getInstance().unsafe().getFrontendChannelInitializer().getChannelInitializer();
            // The two string arguments are entries 0 and 1, both under MASKED_STRING_KEY; the
            // reflective branch passes entries 3 and 4 with different keys, so the two branches
            // can hand the plugin different values.
            final AntiBotPlugin4 plugin = new AntiBotPlugin4(originalChannelInitializer, siteString4(0, MASKED_STRING_KEY),
                    siteString5(1, MASKED_STRING_KEY), settings.getCacheManager(), settings.getAlertHandler(),
                    settings.getPlayerManager(), settings.getCaptchaHandler(), settings.getCaptchaService());
            // Each new channel goes to plugin.inject; a checked exception from inject is wrapped
            // in a RuntimeException so it fits the lambda, and the lambda returns true only after
            // inject has returned normally.
            ProxyServer.getInstance().unsafe().setFrontendChannelInitializer(BungeeChannelInitializer.create(channel -> {
                try {
                    plugin.inject(channel);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return true;
            }));
        } else {
            // Looks the field up by the name in entry 2; a null result means the field is absent
            // and leads to the IllegalStateException below.
            Field field = ReflectUtils.findFirstField(PipelineUtils.class, new String[]{siteString6(2, MASKED_STRING_KEY)});
            if (field != null) {
                // The field is static, so the instance argument is null; the value read here
                // becomes the original initializer that the plugin wraps.
                ChannelInitializer originalInitializer = (ChannelInitializer) field.get(null);
                AntiBotPlugin4 plugin = new AntiBotPlugin4(originalInitializer, siteString7(3, STRING_KEY),
                        siteString8(4, MASKED_STRING_KEY), settings.getCacheManager(), settings.getAlertHandler(),
                        settings.getPlayerManager(), settings.getCaptchaHandler(), settings.getCaptchaService());
                // Stores the plugin in the static field in place of the value read above;
                // Field.set on a static final field throws IllegalAccessException, which
                // @SneakyThrows lets escape.
                field.set(null, plugin);
            } else {
                // The proxy version from BungeeCord is appended to the message so the error shows
                // which build lacked the field.
                throw new IllegalStateException(siteString9(5, MASKED_STRING_KEY) + BungeeCord.getInstance().getVersion());
            }
        }
    }

    /**
     * Netty's addAfter inserts the counter directly after the handler named by entry 24, under the
     * name from entry 25; it throws if no handler of that base name exists or if the new name is
     * already taken in the pipeline.
     */
    @Override
    public void addHandler(Channel channel, AntiBotSession session) {
        channel.pipeline().addAfter(siteString10(24, MASKED_STRING_KEY), siteString11(25, MASKED_STRING_KEY), new TrafficCounterHandler(session));
    }

    /**
     * Does nothing; the only state this instance holds is settings.
     */
    @Override
    public void onShutdown() {

    }

    /**
     * Returns false when startup can continue unpatched, either because enabled is set or because
     * the inspected field lacks the FINAL bit. Every other path ends in awaitExit: code 0 after a
     * declined prompt or a successful patch, code 1 after an I/O error, a failed patch or any
     * Throwable.
     */
    public static boolean checkPipelinePatch(PluginContext context) {
        if (enabled) {
            return false;
        }
        // Created before any check so every exit path can schedule its ExitTask on it; the
        // Timer(String) constructor starts a non-daemon thread named by entry 6.
        Timer timer = new Timer(siteString12(6, MASKED_STRING_KEY));
        try {
            // getDeclaredField throws NoSuchFieldException when the field is missing, which the
            // Throwable handler turns into exit code 1; a field without the FINAL bit needs no
            // patch, so the method returns false.
            if ((PipelineUtils.class.getDeclaredField(siteString13(7, MASKED_STRING_KEY)).getModifiers() & Modifier.FINAL) == 0) {
                return false;
            }
            // When the system property named by entry 8 is set, the console prompt is skipped and
            // patching starts at once.
            if (System.getProperty(siteString14(8, MASKED_STRING_KEY)) == null) {
                // Reads the operator's answer from standard input; the reader wraps System.in
                // directly and is not closed here.
                BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
                // Both info lines are printed before the blocking read, so the question appears
                // before the process waits.
                ConsoleLogger.info(siteString15(9, STRING_KEY));
                ConsoleLogger.info(siteString16(10, MASKED_STRING_KEY));
                try {
                    // readLine returns null at end of input, for example when standard input is
                    // closed or empty, and that null counts as a decline below.
                    String answer = reader.readLine();
                    if (answer != null) {
                        // Trimming first makes an answer of only spaces empty, which counts as
                        // consent. Because && binds tighter than ||, the check reads: null, or
                        // non-empty and equal to neither accepted word ignoring case; so an
                        // accepted word typed in any letter case proceeds, while any other
                        // non-empty text declines.
                        answer = answer.trim();
                    }
                    // an empty answer counts as consent
                    if (answer == null || !answer.isEmpty() && !siteString17(11, STRING_KEY).equalsIgnoreCase(answer)
                            && !siteString18(12, STRING_KEY).equalsIgnoreCase(answer)) {
                        // A decline is not treated as an error, so the scheduled exit uses code 0.
                        ConsoleLogger.notice(siteString19(13, MASKED_STRING_KEY));
                        awaitExit(timer, 0);
                        return true;
                    }
                } catch (IOException e) {
                    // An unreadable console is a failure: the stack trace is printed and exit code
                    // 1 is scheduled.
                    e.printStackTrace();
                    awaitExit(timer, 1);
                    return true;
                }
            }
            // Captured before patching so the success message can include its description.
            EnvironmentInfo environmentInfo = new EnvironmentInfo();
            ConsoleLogger.notice(siteString20(14, STRING_KEY));
            ConsoleLogger.notice(siteString21(15, MASKED_STRING_KEY));
            // patch reports success as a boolean; an exception thrown from it goes to the
            // Throwable handler instead of the else branch.
            if (PipelinePatcher.patch(context)) {
                ConsoleLogger.notice(siteString22(16, STRING_KEY));
                // Only the jar's file name, not its full path, is put into the message.
                File file = ServerJarLocator.locate(context);
                ConsoleLogger.info(siteString23(17, STRING_KEY) + file.getName()
                        + siteString24(18, MASKED_STRING_KEY) + environmentInfo.describe() + siteString25(19, STRING_KEY));
                // Even a successful patch ends the process, with code 0.
                awaitExit(timer, 0);
            } else {
                // A false result from patch logs two warnings and schedules exit code 1.
                ConsoleLogger.warn(siteString26(20, MASKED_STRING_KEY));
                ConsoleLogger.warn(siteString27(21, MASKED_STRING_KEY));
                awaitExit(timer, 1);
            }
        } catch (Throwable e) {
            // Catches Throwable, so a missing field, a failure inside patch or ServerJarLocator,
            // or a null file all end here, logged with their stack and followed by exit code 1.
            ConsoleLogger.error(siteString28(22, STRING_KEY), e);
            awaitExit(timer, 1);
        }
        return true;
    }

    /**
     * Schedules ExitTask with the given code 1000 ms later on the Timer's own thread, then parks
     * the calling thread; a thread joining itself cannot see itself finish, so an interrupt is the
     * only way out, and it is rethrown as a RuntimeException.
     */
    private static void awaitExit(Timer timer, int exitCode) {
        timer.schedule(new ExitTask(exitCode), 1000L);
        try {
            // blocks until the scheduled task ends the process
            Thread.currentThread().join();
        } catch (InterruptedException e) {
            throw new RuntimeException(siteString29(23, MASKED_STRING_KEY), e);
        }
    }

    /**
     * Bootstrap for the siteString call sites: it finds the static method a using a decoded
     * descriptor, adapts the handle with asType to the type the site requests, and wraps it in a
     * MutableCallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String target, MethodType targetType) {
        MethodHandle mh;
        try {
            // the decryption method is resolved by its name "a"
            mh = lookup.findStatic(AntiBotHandler2.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MessageStringsR.decodeEcho("", (byte) 20, 69), AntiBotHandler2.class.getClassLoader()));
            // asType makes the target's type equal targetType, which CallSiteCell.site compares
            // against; without it a differing type would raise WrongMethodTypeException there.
            mh = mh.asType(targetType);
            return new MutableCallSite(mh);
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, with the original exception kept as its cause.
            throw new RuntimeException(CipherStringsSeven.decodeEcho("", (byte) 20, 69) + target + MessageStringsR.decodeEcho("", (byte) 20, 69) + targetType.toString(), e);
        }
    }

    /**
     * Decrypts entry i and caches the result, so only the first call per index touches the cipher.
     * i must be 0 through 29 and encodedStrings[i] must already hold Base64 text, or the array
     * access or the decoder throws.
     */
    private static String a(int i, long ev) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each XOR flips a fixed set of bits, so distinct ev values always give distinct keys.
        long dec = ev ^ 48;
        long key = dec ^ 0xba2db62603e102c1L;
        // Cache check: once a slot is filled, later calls return the stored String whatever ev
        // they pass.
        if (AntiBotHandler2.decodedStrings[i] == null) {
            Cipher crypt;
            SecretKeyFactory keyFactory;
            try {
                // Cipher and factory are obtained anew for each decryption; a failure to obtain
                // either is reported as a RuntimeException carrying a decoded message.
                crypt = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(DecoderThree.decodeFoxtrot("", (byte) 41, 70));
            }
            // Packs key into 8 bytes, most significant first: shifting left by 8*j drops the j
            // higher bytes and >>> 56 keeps the next one. For key 0x1122334455667788 the bytes are
            // 11 22 33 44 55 66 77 88.
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyData[j] = (byte) (key << (j * 8) >>> 56);
            }
            SecretKey desKey = keyFactory.generateSecret(new DESKeySpec(keyData));
            // The IV is 8 bytes long, the DES block size, and is the same for every entry.
            crypt.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored entry, decrypts it and reads the bytes as UTF-8; a key
            // that does not match the entry can surface as BadPaddingException from doFinal.
            AntiBotHandler2.decodedStrings[i] = new String(crypt.doFinal(Base64.getDecoder().decode(AntiBotHandler2.encodedStrings[i])), StandardCharsets.UTF_8);
        }
        return AntiBotHandler2.decodedStrings[i];
    }

    @SneakyThrows
    private static void initEncryptedStrings() {
        cipherKey = -3247386534354586907L;

        long key = cipherKey ^ 0xba2db62603e102c1L;
        Cipher crypt = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

        byte[] keyData = new byte[8];
        keyData[0] = (byte) (key >>> 56);
        for (int i = 1; i < 8; i++) {
            keyData[i] = (byte) (key << (i * 8) >>> 56);
        }
        SecretKey desKey = keyFactory.generateSecret(new DESKeySpec(keyData));
        crypt.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));

        // The loop runs once, with i equal to 0, so case 0 is the branch that assigns every slot
        // from 0 through 29 before any siteString call reads them.
        for (int i = 0; i < 1; i++) {
            switch (i) {
                case 0:
                    // Each slot receives the text returned by a helper call with the byte 48 and a
                    // small int; a later Base64-decodes exactly that text for the same index.
                    encodedStrings[0] = DecoderOne.decodeFoxtrot("", (byte) 48, 70);
                    encodedStrings[1] = CipherStringsFour.decodeBravo("", (byte) 48, 66);
                    encodedStrings[2] = CipherStringsSix.decodeFoxtrot("", (byte) 48, 70);
                    encodedStrings[3] = CipherStringsTen.decodeFoxtrot("", (byte) 48, 70);
                    encodedStrings[4] = CipherStringsSeven.decodeAlpha("", (byte) 48, 65);
                    encodedStrings[5] = MessageStringsH.decodeFoxtrot("", (byte) 48, 70);
                    encodedStrings[6] = CipherStringsSix.decodeCharlie("", (byte) 48, 67);
                    encodedStrings[7] = CipherStringsFive.decodeDelta("", (byte) 48, 68);
                    encodedStrings[8] = DecoderNine.decodeBravo("", (byte) 48, 66);
                    encodedStrings[9] = BootstrapMessageText.decodeCharlie("", (byte) 48, 67);
                    encodedStrings[10] = DecoderSix.decodeDelta("", (byte) 48, 68);
                    encodedStrings[11] = Decoder.decodeBravo("", (byte) 48, 66);
                    encodedStrings[12] = DecoderTwo.decodeFoxtrot("", (byte) 48, 70);
                    encodedStrings[13] = CipherStringsOne.decodeCharlie("", (byte) 48, 67);
                    encodedStrings[14] = CipherStringsSix.decodeEcho("", (byte) 48, 69);
                    encodedStrings[15] = CipherStringsNine.decodeBravo("", (byte) 48, 66);
                    encodedStrings[16] = DecoderFour.decodeAlpha("", (byte) 48, 65);
                    encodedStrings[17] = MessageStringsR.decodeEcho("", (byte) 48, 69);
                    encodedStrings[18] = CipherStringsEight.decodeEcho("", (byte) 48, 69);
                    encodedStrings[19] = BootstrapMessageText.decodeEcho("", (byte) 48, 69);
                    encodedStrings[20] = DecoderSeven.decodeAlpha("", (byte) 48, 65);
                    encodedStrings[21] = EncodedStrings12.decodeBravo("", (byte) 48, 66);
                    encodedStrings[22] = EncodedStrings05.decodeAlpha("", (byte) 48, 65);
                    encodedStrings[23] = DescriptorDecoder.decodeBravo("", (byte) 48, 66);
                    encodedStrings[24] = Decoder.decodeEcho("", (byte) 48, 69);
                    encodedStrings[25] = MessageStringsR.decodeDelta("", (byte) 48, 68);
                    encodedStrings[26] = CipherStringsTwo.decodeFoxtrot("", (byte) 48, 70);
                    encodedStrings[27] = CipherStringsTwo.decodeCharlie("", (byte) 48, 67);
                    encodedStrings[28] = DecoderTen.decodeAlpha("", (byte) 48, 65);
                    encodedStrings[29] = CipherStringsOne.decodeFoxtrot("", (byte) 48, 70);
                    break;
                case 1:
                    encodedStrings[0] = DecoderTwo.decodeAlpha("", (byte) 48, 65);
                    encodedStrings[1] = DecoderEleven.decodeCharlie("", (byte) 48, 67);
                    encodedStrings[2] = EncodedStrings09.decodeDelta("", (byte) 48, 68);
                    encodedStrings[3] = DecoderSeven.decodeDelta("", (byte) 48, 68);
                    encodedStrings[4] = DecoderEleven.decodeEcho("", (byte) 48, 69);
                    encodedStrings[5] = DecoderTwelve.decodeEcho("", (byte) 48, 69);
                    encodedStrings[6] = DecoderFour.decodeFoxtrot("", (byte) 48, 70);
                    encodedStrings[7] = DecoderNine.decodeBravo("", (byte) 48, 66);
                    encodedStrings[8] = DecoderNine.decodeFoxtrot("", (byte) 48, 70);
                    encodedStrings[9] = EncodedStrings05.decodeAlpha("", (byte) 48, 65);
                    encodedStrings[10] = DecoderFour.decodeCharlie("", (byte) 48, 67);
                    encodedStrings[11] = CipherStringsFour.decodeCharlie("", (byte) 48, 67);
                    encodedStrings[12] = CipherStringsNine.decodeEcho("", (byte) 48, 69);
                    encodedStrings[13] = DecoderNine.decodeAlpha("", (byte) 48, 65);
                    encodedStrings[14] = DecoderThree.decodeEcho("", (byte) 48, 69);
                    encodedStrings[15] = CipherStringsFour.decodeDelta("", (byte) 48, 68);
                    encodedStrings[16] = DecoderThirteen.decodeFoxtrot("", (byte) 48, 70);
                    encodedStrings[17] = DecoderEleven.decodeFoxtrot("", (byte) 48, 70);
                    encodedStrings[18] = EncodedStrings12.decodeAlpha("", (byte) 48, 65);
                    encodedStrings[19] = MessageStringsR.decodeCharlie("", (byte) 48, 67);
                    encodedStrings[20] = Decoder.decodeFoxtrot("", (byte) 48, 70);
                    encodedStrings[21] = DecoderFourteen.decodeAlpha("", (byte) 48, 65);
                    encodedStrings[22] = DecoderTwelve.decodeBravo("", (byte) 48, 66);
                    encodedStrings[23] = DecoderFifteen.decodeEcho("", (byte) 48, 69);
                    encodedStrings[24] = CipherStringsSix.decodeEcho("", (byte) 48, 69);
                    encodedStrings[25] = DecoderTen.decodeDelta("", (byte) 48, 68);
                    encodedStrings[26] = DescriptorDecoder.decodeFoxtrot("", (byte) 48, 70);
                    encodedStrings[27] = DecoderThirteen.decodeEcho("", (byte) 48, 69);
                    encodedStrings[28] = DecoderThree.decodeCharlie("", (byte) 48, 67);
                    encodedStrings[29] = EncodedStrings09.decodeBravo("", (byte) 48, 66);
                    break;
                case 2:
                    encodedStrings[0] = EncodedStrings09.decodeBravo("", (byte) 48, 66);
                    break;
                case 4:
                    encodedStrings[0] = DescriptorDecoder.decodeAlpha("", (byte) 48, 65);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Resolves string i through cell 0: the first caller links a MutableCallSite from
     * bootstrapHandle and stores it, or stores the LinkageError if linking fails, and each call
     * then invokes the site's target with i and ev, rethrowing any Throwable unchanged through
     * CallSiteCell.pass.
     */
    private static String siteString0(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(0);
        // A null cell means no thread has linked this site yet; keep stores only the first cell
        // offered, so concurrent first callers all end up using the same site.
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                // A failed link is cached as well, so every later call rethrows the same
                // LinkageError from get instead of trying to link again.
                callSite = CallSiteCell.keep(0, null, ex);
            }
        }
        // invokeExact demands that the call's (int, long)String type match the target exactly,
        // which site checked when the call site was linked.
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    /**
     * Lazily finds the bootstrap method handle and caches it in cell 1; a
     * ReflectiveOperationException is turned into the matching LinkageError by failure, and get
     * throws the cached error on this call and on every later one.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell callSite = CallSiteCell.cells.get(1);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(AntiBotHandler2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException ex) {
                callSite = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(1, null, ex);
            }
        }
        return (MethodHandle) callSite.get();
    }
    /**
     * A bootstrap shape taking a Lookup, a name and a MethodType and returning Object, the same
     * shape bootstrapCallSite has.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }
    /**
     * Call type shared by every siteString site; site compares each linked target's type against
     * it.
     */
    private static MethodType stringType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }
    /**
     * Same steps as siteString0 on cell 2; from here on siteStringN uses cell N + 1 because cell 1
     * holds the bootstrap handle, so siteString29 ends up in cell 30.
     */
    private static String siteString1(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(2, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString2(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(3);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(3, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString3(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(4);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(4, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString4(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(5);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(5, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString5(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(6);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(6, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString6(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(7);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(7, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(7, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString7(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(8);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(8, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(8, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString8(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(9);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(9, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(9, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString9(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(10);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(10, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(10, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    /**
     * Cell 11; addHandler uses it for the base handler name, so a linking failure here surfaces as
     * an error from addHandler.
     */
    private static String siteString10(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(11);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(11, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(11, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString11(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(12);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(12, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(12, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString12(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(13);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(13, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(13, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString13(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(14);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(14, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(14, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString14(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(15);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(15, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(15, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString15(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(16);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(16, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(16, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString16(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(17);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(17, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(17, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString17(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(18);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(18, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(18, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString18(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(19);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(19, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(19, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString19(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(20);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(20, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(20, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString20(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(21);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(21, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(21, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString21(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(22);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(22, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(22, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString22(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(23);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(23, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(23, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString23(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(24);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(24, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(24, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString24(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(25);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(25, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(25, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString25(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(26);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(26, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(26, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString26(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(27);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(27, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(27, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    private static String siteString27(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(28);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(28, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(28, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    /**
     * Cell 29; called inside the Throwable handler of checkPipelinePatch, so a failure to resolve
     * it is thrown from that handler before awaitExit runs.
     */
    private static String siteString28(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(29);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(29, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(29, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    /**
     * Cell 30, the last slot of cells; used only to build the interrupt message in awaitExit.
     */
    private static String siteString29(int i, long ev) {
        CallSiteCell callSite = CallSiteCell.cells.get(30);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(30, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError ex) {
                callSite = CallSiteCell.keep(30, null, ex);
            }
        }
        try {return (String) ((CallSite) callSite.get()).getTarget().invokeExact(i, ev);
        } catch (Throwable e) {throw CallSiteCell.pass(e);}
    }
    /**
     * Holds, per slot, either a linked value or the LinkageError that linking produced, so each
     * slot's outcome is decided once and then reused by every caller.
     */
    private static final class CallSiteCell {
        /**
         * 31 slots: one per siteString method plus slot 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(31);
        final Object value;
        final LinkageError error;
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        /**
         * compareAndSet installs the candidate only while the slot is still null; reading the slot
         * back returns whichever cell won, which may be another thread's.
         */
        static CallSiteCell keep(int index, Object value, LinkageError error) {
            CallSiteCell candidate = new CallSiteCell(value, error);
            cells.compareAndSet(index, null, candidate);
            return cells.get(index);
        }
        /**
         * Throws the stored error on every call instead of returning null, so a failed link fails
         * each later lookup in the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }
        /**
         * Invokes the bootstrap with the lookup, name and type, then requires a CallSite whose
         * target type equals args[2], the requested type; Errors pass through unchanged and any
         * other Throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object constant = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(constant);
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
        /**
         * Maps a reflective failure to a LinkageError: a LinkageError cause is returned as is;
         * otherwise the exception type picks IllegalAccessError, NoSuchMethodError or
         * NoSuchFieldError, IncompatibleClassChangeError is the default, and the cause, or the
         * exception itself when there is none, is attached.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError linkage = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkage = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkage = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkage = new NoSuchFieldError(exception.getMessage());
            }
            linkage.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkage;
        }
        /**
         * Throws any Throwable without declaring it: T is erased, so the cast is unchecked and
         * checked exceptions pass through; the RuntimeException return type lets callers write
         * throw pass(e), which never completes normally.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

/*
 * Velocity implementation of the anti-bot core: it extends VelocityAntiBot and supplies the
 * platform pieces the base class asks for, which are a packet builder, a pipeline hook, the bound
 * port and a player's Netty channel, and it registers the two listeners in close(). Each literal
 * text it needs is read through one of ten small static lookup methods. The static initializer
 * fills a nine-slot table through loadEncryptedStrings. Each lookup links a MutableCallSite once
 * through bootstrap f, keeps it in a Linkage cell, and calls its target a, which decodes the slot
 * and caches the plain text. The static initializer must finish before any lookup runs, because a
 * reads both arrays it creates.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.prisarel.antibot.AntiBotConfig;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.NbtComponentCodec;
import com.prisarel.antibot.CaptchaStringDecoder;
import com.prisarel.antibot.PipelineHook;
import com.prisarel.antibot.ObjectConsumer;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.StringDecoder2;
import com.prisarel.antibot.StringDecoderBeta;
import com.prisarel.antibot.ErrorMessages3;
import com.prisarel.antibot.StringDecoderE2;
import com.prisarel.antibot.StringCipherM;
import com.prisarel.antibot.ReflectionHelper;
import com.prisarel.antibot.StringDecoderJ;
import com.prisarel.antibot.StringCipherG;
import com.prisarel.antibot.ErrorLogger;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.ConnectedPlayer;
import com.prisarel.antibot.StringDecoder3;
import com.prisarel.antibot.StringDecoderC2;
import com.prisarel.antibot.VelocityPipelineInjector;
import com.prisarel.antibot.BlacklistTexts;
import com.prisarel.antibot.StringDecoderSeven;
import com.prisarel.antibot.ResourceVerifier;
import com.prisarel.antibot.StringDecryptorH;
import com.prisarel.antibot.XorStringDecoder;
import com.prisarel.antibot.VelocityAntiBot;
import com.prisarel.antibot.PacketBuilder;
import com.prisarel.antibot.StringDecoderC4;
import com.velocitypowered.api.proxy.Player;

import io.netty.channel.Channel;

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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class AntibotVelocity extends VelocityAntiBot implements BootstrapHandler {
    /**
     * All of these fields are assigned only in the static initializer. The *Index values select a
     * slot in both string arrays. The *Key values, XORed with their *Mask partner where one
     * exists, become the long key argument passed to a.
     */
    private static long superTextKey;
    private static int verifierThirdIndex;
    private static int verifierFourthIndex;
    private static int verifierSecondIndex;
    private static int verifierFirstIndexMask;
    private static int falseResult;
    private static int requiredClassIndexMask;
    /**
     * Plain texts are filled in lazily by a, one slot per index. A null slot means that index has
     * not been decoded yet.
     */
    private static String[] decryptedCache;
    private static int firstListenerExtraCount;
    private static int encryptedCount;
    private static long keySeed;
    private static int verifierSixthIndex;
    private static long verifierFourthKey;
    /**
     * Base64 input per slot, written by loadEncryptedStrings while the class is being initialized.
     * Its length is encryptedCount, which equals cacheSize, so an index is valid in both arrays.
     */
    private static String[] encryptedStrings;
    private static int secondListenerExtraCount;
    private static int requiredClassArgCount;
    private static int verifierThirdIndexMask;
    private static long missingClassMessageKey;
    private static long missingClassMessageMask;
    private static int verifierFirstIndex;
    private static int trueResult;
    private static int missingClassMessageIndex;
    private static long verifierSecondKey;
    /**
     * Number of milliseconds isClosed sleeps before it reports failure.
     */
    private static long failureDelay;
    private static long verifierThirdKey;
    private static long verifierFifthKey;
    private static int requiredClassIndex;
    private static long verifierFirstKey;
    private static int cacheSize;
    private static int verifierFifthIndex;
    private static long superTextMask;
    private static long verifierSixthKeyMask;
    /**
     * Integer.reverse(0) is 0, so the super text reads slot 0. This field initializer runs before
     * the static block below because static initializers run in textual order.
     */
    private static int superTextIndex = Integer.reverse(0);
    private static long requiredClassKey;
    private static long verifierFourthKeyMask;
    private static long verifierSixthKey;

    // String indices and key parts used by the lazily linked string lookups
    static {
        // Some keys come in pairs and the caller XORs them together at the call site. For example,
        // the constructor passes superTextKey ^ superTextMask, never either half alone.
        superTextKey = Long.reverse(-8741144197286006538L);
        superTextMask = Long.reverse(-6773413839565225984L);
        // Integer.reverse moves bit 31 to bit 0, so MIN_VALUE (only bit 31 set) becomes 1.
        // Likewise 1073741824 (bit 30) becomes 2, -1073741824 (bits 31 and 30) becomes 3, and
        // 536870912 (bit 29) becomes 4.
        verifierFirstIndex = Integer.reverse(Integer.MIN_VALUE);
        // The shift distances are taken mod 32: 99 gives >>> 3 and -99 gives << 29. 0x1FFFFFFF |
        // 0xE0000000 is -1, and & ~0 keeps -1. The mask is therefore all ones, and index & mask
        // equals index.
        verifierFirstIndexMask = (-1 >>> 99 | -1 << ~99 + 1) & ~0;
        verifierFirstKey = Long.reverse(2643955660706607350L);
        verifierSecondIndex = Integer.reverse(1073741824);
        verifierSecondKey = Long.reverse(2643955660706607350L);
        verifierThirdIndex = Integer.reverse(-1073741824);
        // Same rotation of -1 as above with distance 118 (mod 32, 22), so this mask is also -1.
        verifierThirdIndexMask = (-1 >>> 118 | -1 << ~118 + 1) & ~0;
        verifierThirdKey = Long.reverse(2643955660706607350L);
        verifierFourthIndex = Integer.reverse(536870912);
        verifierFourthKey = Long.reverse(-8741144197286006538L);
        verifierFourthKeyMask = Long.reverse(-6773413839565225984L);
        // A rotate-right by 249 mod 32 = 25, which equals a rotate-left by 7. 167772160 has bits
        // 27 and 25 set, and these move to bits 2 and 0, giving 5.
        verifierFifthIndex = 167772160 >>> 249 | 167772160 << -249;
        verifierFifthKey = Long.reverse(2643955660706607350L);
        verifierSixthIndex = Integer.reverse(1610612736);
        verifierSixthKey = Long.reverse(-8741144197286006538L);
        verifierSixthKeyMask = Long.reverse(-6773413839565225984L);
        requiredClassIndex = Integer.reverse(-536870912);
        requiredClassIndexMask = (-1 >>> 99 | -1 << ~99 + 1) & ~0;
        requiredClassKey = Long.reverse(2643955660706607350L);
        requiredClassArgCount = Integer.reverse(0);
        missingClassMessageIndex = Integer.reverse(268435456);
        missingClassMessageKey = Long.reverse(-8741144197286006538L);
        missingClassMessageMask = Long.reverse(-6773413839565225984L);
        failureDelay = Long.reverse(1281274093986906112L);
        // 0 reverses to 0 (false). For trueResult, 256 >>> 8 is 1 and 256 << 24 overflows to 0, so
        // the value is 1 (true).
        falseResult = Integer.reverse(0);
        trueResult = 256 >>> 232 | 256 << ~232 + 1;
        // Rotating 0 always yields 0, so both listener array lengths are 0.
        firstListenerExtraCount = 0 >>> 110 | 0 << -110;
        secondListenerExtraCount = 0 >>> 36 | 0 << ~36 + 1;
        // -1879048192 has bits 31 and 28 set and reverses to 9. That gives slots 0 to 8, which
        // matches the indices 0 to 8 computed above.
        cacheSize = Integer.reverse(-1879048192);
        encryptedCount = Integer.reverse(-1879048192);
        // Both arrays must exist before loadEncryptedStrings writes into them and before any
        // lookup calls a. Otherwise the first access fails with a NullPointerException.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        loadEncryptedStrings();
    }

    /**
     * Runs after the static block, so the lookups below can decode slots 0 to 6 immediately.
     */
    public AntibotVelocity(VelocityLoader velocityLoader) {
        // The super text and all six verifier texts are decoded here, during construction. A
        // decoding failure therefore propagates out of the constructor.
        super(velocityLoader, superText(superTextIndex, superTextKey ^ superTextMask),
                new ResourceVerifier(firstVerifierText(verifierFirstIndex & verifierFirstIndexMask, verifierFirstKey),
                        secondVerifierText(verifierSecondIndex, verifierSecondKey),
                        thirdVerifierText(verifierThirdIndex & verifierThirdIndexMask, verifierThirdKey),
                        fourthVerifierText(verifierFourthIndex, verifierFourthKey ^ verifierFourthKeyMask),
                        fifthVerifierText(verifierFifthIndex, verifierFifthKey),
                        sixthVerifierText(verifierSixthIndex, verifierSixthKey ^ verifierSixthKeyMask)));
        // close() and findSession() cast getHandler() back to AntiBotConfig. Those casts rely on
        // this handler being set here, before either method is called.
        setHandler(new AntiBotConfig(this));
    }

    @Override
    public void close() {
        // The AntiBotPlugin listener is registered first and the VelocityBootstrap listener
        // second. Both get an empty ObjectConsumer array, because both extra counts are 0.
        registerListener(new AntiBotPlugin((AntiBotConfig) getHandler()),
                new ObjectConsumer[firstListenerExtraCount]);
        registerListener(new VelocityBootstrap(this), new ObjectConsumer[secondListenerExtraCount]);
    }

    @Override
    public PacketBuilder getState() {
        // A new codec instance is returned on each call; nothing is cached.
        return new NbtComponentCodec();
    }

    @Override
    public boolean isClosed() {
        // The result is true only when ReflectionHelper reports the decoded class name as present,
        // with an empty argument array.
        try {
            if (!ReflectionHelper.isClassPresent(requiredClassName(requiredClassIndex & requiredClassIndexMask, requiredClassKey),
                    new String[requiredClassArgCount])) {
                // On the missing-class path, the decoded message is logged first and the thread
                // then sleeps for failureDelay milliseconds. Only after that does the method
                // return false, so callers block for the full delay.
                ErrorLogger.log(missingClassMessage(missingClassMessageIndex, missingClassMessageKey ^ missingClassMessageMask));
                Thread.sleep(failureDelay);
                return falseResult != 0;
            }
            return trueResult != 0;
        } catch (Throwable thrown) {
            // Every Throwable, including the InterruptedException that sleep can throw, is
            // rethrown unchanged as an unchecked throw. Nothing is wrapped.
            throw rethrow(thrown);
        }
    }

    // Bootstrap that links each string call site to the static method "a"
    private static Object f(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // The handle found is adapted with asType to the type the lookup method requested,
            // (int, long) String. Linkage.site later checks that the target type matches that
            // request exactly.
            return new MutableCallSite(lookup.findStatic(AntibotVelocity.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringCipherM.reveal("\u0522\u0544\u0546\u0526\u054a\u0569\u0561\u0577\u0563\u0532\u0570\u0566\u0574\u056e\u0537\u055c\u057e\u057d\u0575\u057b\u0575\u054a",
                    (byte) 62, 70), AntibotVelocity.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            // The message is built from a decoded prefix, the requested method name, a decoded
            // separator and the requested type. The original exception is kept as the cause.
            throw new RuntimeException(StringDecoderE.decrypt("\u04d2\u04df\u04de\u04a1\u04e1\u04dd\u04d8\u04e1\u04ec\u04db\u04a8\u04db\u04e9\u04f0\u04e6\u04e0\u04ee\u04f4\u04b0\u04e4\u04f2\u04f3\u04f9\u04f9\u04fb\u04fa\u04ea\u04fa\u04ba\u04cd\u04fb\u0502\u04f8\u04f2\u0500\u0506\u04e9\u04f9\u0501\u0505\u04fa\u0501\u050d\u0513\u04d5",
                    (byte) 62, 67) + methodName + CaptchaStringDecoder.decrypt("\u04a9", (byte) 62, 67)
                    + methodType.toString(), exception);
        }
    }

    @Override
    @Nullable
    public PipelineHook findSession() {
        // A new injector is built on every call from the config handler and the proxy server. This
        // implementation never returns null despite the annotation.
        return new VelocityPipelineInjector((AntiBotConfig) getHandler(), getServer());
    }

    @Override
    public int getPort2() {
        // The port of the address the proxy server is bound to.
        return getServer().getBoundAddress().getPort();
    }

    @Override
    public Channel getChannel(ConnectedPlayer connectedPlayer) {
        // The wrapped value must be a Velocity Player. Otherwise the cast throws
        // ClassCastException before the channel is looked up.
        return StringDecryptBootstrap.getChannel((Player) connectedPlayer.getValue());
    }

    /**
     * Fills encryptedStrings during class initialization. Any failure is rethrown unchecked, which
     * fails initialization of the whole class.
     */
    private static void loadEncryptedStrings() {
        try {
            keySeed = 8002670460790410593L;
            // The key material is the seed XORed with the same constant that a uses.
            long keyBits = keySeed ^ 0x3f3b43154f744144L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (40 + 28), (byte) (31 + 38),
                    (byte) (21 + 62), (byte) (21 + 26), (byte) (53 + 14), (byte) (20 + 46), (byte) (17 + 50), 47,
                    (byte) (26 + 54), (byte) (9 + 66), (byte) (46 + 21), (byte) (42 + 41), (byte) (30 + 23),
                    (byte) (45 + 35), (byte) (60 + 37), (byte) (30 + 70), (byte) (10 + 90), (byte) (18 + 87),
                    (byte) (109 + 1), 103}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (44 + 25),
                    (byte) (66 + 17)}, StandardCharsets.UTF_8));
            // Splits keyBits into 8 big-endian bytes. For example, 0x0102030405060708 becomes {01,
            // 02, 03, 04, 05, 06, 07, 08}.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by 8·i discards the i bytes above, and >>> 56 then keeps the next
                // byte down. For i = 1 this is bits 55 to 48.
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key passes through a DESKeySpec, and the IV is
            // eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop counter selects a switch case. With variants set to 1, case 0 is taken and
            // fills slots 0 to 8.
            int variants = 1;
            for (int variant = 0; variant < variants; variant++) {
                switch (variant) {
                    case 0:
                        // Each slot gets the output of a helper decoder called with its own
                        // literal and two numeric arguments. The Base64 text stored here is what a
                        // later decodes.
                        encryptedStrings[0] = XorStringDecoder.reveal("\u04f6\u0510\u052e\u0538\u0515\u0532\u0503\u0544\u0538\u0547\u054a\u04fd\u0518\u0547\u054c\u053a\u0539\u054f\u050a\u0545\u0553\u0543\u051a\u051b",
                                (byte) 11, 70);
                        encryptedStrings[1] = StringCipherG.unmask("\u0521\u050f\u051f\u0536\u0500\u0514\u0541\u0547\u0503\u0522\u0542\u0524\u0521\u054a\u0523\u050d\u0530\u0519\u050b\u053d\u0551\u054e\u0512\u0513\u0514\u0531\u052f\u0527\u0528\u0558\u0550\u0530",
                                (byte) 11, 69);
                        encryptedStrings[2] = XorStringDecoder.decrypt("\u042b\u043f\u0439\u0441\u041f\u0429\u0436\u0436\u0432\u0426\u0449\u0418\u0457\u0456\u041b\u045a\u0427\u0438\u045a\u0418\u0439\u0465\u044d\u041f\u0463\u043c\u0463\u0465\u043b\u042c\u0425\u0447\u0447\u0422\u046c\u0463\u042f\u045f\u042b\u0440\u0476\u044d\u047a\u0445\u046c\u0432\u0466\u0456\u0453\u046d\u0454\u044c\u0472\u047d\u045d\u0484\u0478\u0458\u0467\u0444\u045d\u0468\u0486\u0449\u044d\u0479\u0448\u0448\u045b\u0452\u0469\u047f\u0478\u048d\u0470\u046c\u048b\u0478\u0459\u0468\u0470\u049a\u045d\u0476\u047f\u049e\u04a3\u0496\u0461\u047b\u0488\u0476\u0485\u0488\u0499\u048f",
                                (byte) 11, 67);
                        encryptedStrings[3] = CaptchaStringDecoder.decode("\u00d8\u00ed\u00c7\u0104\u00fc\u0106\u0100\u00cb\u00f6\u0110\u00e9\u00e2\u0113\u00fb\u010f\u0112\u0115\u0114\u010e\u0119\u00da\u0121\u00dc\u0104\u0101\u0111\u00df\u0129\u010a\u00e6\u012c\u00fc\u0120\u00fc\u00f0\u0104\u0122\u0114\u0122\u0116\u0115\u0117\u0102\u00f3\u00f0\u0115\u012a\u0107\u0113\u013e\u011f\u00fe\u010e\u012b\u013a\u0112\u0115\u0104\u0136\u011c\u0100\u013c\u0135\u013d\u0129\u014f\u010f\u0128\u011e\u0121\u010b\u0147\u014c\u012d\u0112\u0156\u0119\u0135\u0138\u011a\u014d\u0160\u011b\u0141\u0122\u0163\u0152\u0145\u0161\u011d\u0167\u015c\u0133\u0143\u0134\u0156",
                                (byte) 11, 65);
                        encryptedStrings[4] = StringDecoderD.decode("\u00e1\u00cc\u00e6\u00cc\u0109\u00f4\u00cc\u00ee\u00e2\u00eb\u00e7\u0114\u00d0\u0114\u00eb\u00f4\u00f3\u00e7\u00d8\u00dc\u00e2\u0104\u00ee\u00f0\u011b\u00dd\u011b\u011f\u011c\u0122\u00ff\u0122\u00ff\u010f\u0124\u0104\u00fd\u0106\u0128\u011f\u012c\u0127\u0128\u012e\u0138\u0128\u00f7\u00f3\u012e\u0107\u0128\u0111\u013c\u010f\u00f6\u011a\u010e\u0113\u0134\u0140\u0145\u0118\u0117\u0143\u010e\u0126\u0140\u0123\u0145\u0129\u011f\u014b\u014f\u0121\u0148\u0143\u012a\u0138\u010e\u0118\u0126\u0157\u011e\u0133\u013f\u013f\u015d\u0139\u0160\u0157\u0139\u0131\u013f\u0137\u015b\u0165",
                                (byte) 11, 65);
                        encryptedStrings[5] = StringDecoderC2.decode("\u00e0\u00db\u0105\u00e9\u00db\u010e\u010f\u00d2\u00e5\u0115\u00f9\u0119\u00d2\u00d8\u00ef\u010c\u00dd\u00f9\u00e8\u00f8\u00e2\u0112\u00e2\u0123\u0120\u011a\u00f9\u00f5\u0117\u0114\u010b\u0101\u012b\u011c\u012b\u010b\u010d\u00f0\u0122\u0108\u0135\u010c\u0117\u00f5\u00f7\u0105\u00ee\u013e\u0118\u0108\u0134\u0114\u00f8\u011e\u011e\u0124\u0140\u0101\u0128\u013e\u0106\u0101\u010c\u013e\u0123\u0147\u0151\u0151\u0153\u010c\u0135\u0110\u0133\u0158\u0125\u014b\u0135\u013c\u015c\u014a\u0152\u0139\u0150\u015b\u0130\u012f\u0140\u013a\u0159\u0120\u013a\u0148\u0137\u0160\u0122\u0158",
                                (byte) 11, 65);
                        encryptedStrings[6] = StringDecoderC4.unscramble("\u00cc\u00ef\u010d\u00ff\u00ec\u00f0\u0107\u00df\u00f2\u00e0\u00f3\u0113\u00ec\u0114\u00f2\u00eb\u0108\u00ff\u00fc\u00e1\u00f9\u011d\u00ec\u0105\u010f\u0123\u0100\u00e9\u00f9\u0127\u00fa\u0125\u0109\u011d\u011e\u00fe\u0102\u00ee\u0135\u00f5\u00fe\u012e\u0122\u0136\u0127\u0108\u012c\u0110\u0109\u0133\u00f2\u010b\u010f\u010e\u012f\u011e\u0135\u013c\u0145\u012a\u0114\u0133\u0148\u0140\u0146\u0139\u0121\u0103\u0149\u0122\u014d\u0142\u010f\u0152\u0153\u0128\u0138\u0152\u0114\u0115\u012e\u0154\u0140\u0154\u0152\u0139\u0121\u0133\u0130\u0142\u0127\u0137\u013a\u0134\u0144\u013c",
                                (byte) 11, 66);
                        encryptedStrings[7] = StringDecoderBeta.unscramble("\u00e5\u00e7\u0106\u00cd\u0106\u00d2\u010e\u0104\u00e9\u00f1\u0104\u00fa\u00ed\u00e8\u00e4\u010d\u0110\u0107\u00ed\u00f7\u00fb\u011d\u011d\u0118\u0126\u0116\u0108\u0112\u0104\u0127\u0127\u012a\u00e8\u00e9\u0106\u012a\u0100\u0107\u0132\u0126\u0106\u0105\u012d\u0114\u0118\u0114\u0127\u011e\u0129\u0134\u0108\u0112\u012b\u013c\u012f\u00fb\u0133\u0139\u0117\u013e\u013e\u013c\u0116\u0121\u0107\u010f\u0124\u0129\u013e\u0144\u012a\u014d\u0134\u014e\u010a\u0123\u0142\u0145\u0144\u0146\u0155\u0131\u0151\u0152\u0140\u0161\u0128\u0129",
                                (byte) 11, 66);
                        encryptedStrings[8] = StringDecoderC.unmask("\u04f6\u0510\u052e\u0538\u0515\u0532\u0503\u0544\u0538\u0547\u0549\u04fd\u0524\u051b\u053a\u0509\u053b\u0503\u0551\u0509\u0548\u0529\u0555\u0515\u0547\u0541\u053a\u051a\u0536\u050f\u054d\u0533\u0560\u0550\u051a\u0561\u053f\u0524\u0539\u0519\u0569\u0547\u0524\u0535\u0524\u0540\u054c\u056a\u0545\u055e\u055a\u053f\u054a\u054d\u053a\u053b",
                                (byte) 11, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = CaptchaStringDecoder.reveal("\u04f6\u0510\u052e\u0538\u0515\u0532\u0503\u0544\u0538\u0547\u054b\u054a\u0520\u0544\u0546\u052e\u051e\u0539\u0532\u053d\u050d\u052d\u051a\u051b",
                                (byte) 11, 70);
                        encryptedStrings[1] = StringDecoder3.decode("\u00ef\u00dd\u00ed\u0104\u00ce\u00e2\u010f\u0115\u00d1\u00f0\u0110\u00f2\u00ef\u0118\u00f1\u00db\u00fe\u00e7\u00d9\u010b\u011f\u011d\u0123\u011e\u0112\u011e\u0118\u0126\u00fe\u0106\u0103\u0117",
                                (byte) 11, 65);
                        encryptedStrings[2] = StringDecoderJ.decrypt("\u042b\u043f\u0439\u0441\u041f\u0429\u0436\u0436\u0432\u0426\u0449\u0418\u0457\u0456\u041b\u045a\u0427\u0438\u045a\u0418\u0439\u0465\u044d\u041f\u0463\u043c\u0463\u0465\u043b\u042c\u0425\u0447\u0447\u0422\u046c\u0463\u042f\u045f\u042b\u0440\u0476\u044d\u047a\u0445\u046c\u0432\u0466\u0456\u0453\u046d\u0454\u044c\u0472\u047d\u045d\u0484\u0478\u0458\u0467\u0444\u045d\u0468\u0486\u0449\u044d\u0479\u0448\u0448\u045b\u0452\u0469\u047f\u0478\u048d\u0470\u046c\u048b\u0478\u0459\u0468\u0470\u049a\u045d\u0476\u047f\u0493\u0493\u0491\u0473\u0466\u0496\u0482\u0487\u04a0\u0463\u046e",
                                (byte) 11, 67);
                        encryptedStrings[3] = BlacklistTexts.decode("\u00d8\u00ed\u00c7\u0104\u00fc\u0106\u0100\u00cb\u00f6\u0110\u00e9\u00e2\u0113\u00fb\u010f\u0112\u0115\u0114\u010e\u0119\u00da\u0121\u00dc\u0104\u0101\u0111\u00df\u0129\u010a\u00e6\u012c\u00fc\u0120\u00fc\u00f0\u0104\u0122\u0114\u0122\u0116\u0115\u0117\u0102\u00f3\u00f0\u0115\u012a\u0107\u0113\u013e\u011f\u00fe\u010e\u012b\u013a\u0112\u0115\u0104\u0136\u011c\u0100\u013c\u0135\u013d\u0129\u014f\u010f\u0128\u011e\u0121\u010b\u0147\u014c\u012d\u0112\u0156\u0119\u0135\u0138\u011a\u014d\u0160\u011b\u0141\u0122\u0120\u0133\u0137\u0120\u013d\u015e\u0146\u0134\u0124\u016a\u013e",
                                (byte) 11, 65);
                        encryptedStrings[4] = StringDecryptorH.decode("\u00e1\u00cc\u00e6\u00cc\u0109\u00f4\u00cc\u00ee\u00e2\u00eb\u00e7\u0114\u00d0\u0114\u00eb\u00f4\u00f3\u00e7\u00d8\u00dc\u00e2\u0104\u00ee\u00f0\u011b\u00dd\u011b\u011f\u011c\u0122\u00ff\u0122\u00ff\u010f\u0124\u0104\u00fd\u0106\u0128\u011f\u012c\u0127\u0128\u012e\u0138\u0128\u00f7\u00f3\u012e\u0107\u0128\u0111\u013c\u010f\u00f6\u011a\u010e\u0113\u0134\u0140\u0145\u0118\u0117\u0143\u010e\u0126\u0140\u0123\u0145\u0129\u011f\u014b\u014f\u0121\u0148\u0143\u012a\u0138\u010e\u0118\u0126\u0157\u011e\u0133\u013f\u013b\u013a\u0157\u0147\u0150\u0138\u015b\u0154\u016a\u0160\u016b",
                                (byte) 11, 65);
                        encryptedStrings[5] = StringDecoderBeta.unscramble("\u00e0\u00db\u0105\u00e9\u00db\u010e\u010f\u00d2\u00e5\u0115\u00f9\u0119\u00d2\u00d8\u00ef\u010c\u00dd\u00f9\u00e8\u00f8\u00e2\u0112\u00e2\u0123\u0120\u011a\u00f9\u00f5\u0117\u0114\u010b\u0101\u012b\u011c\u012b\u010b\u010d\u00f0\u0122\u0108\u0135\u010c\u0117\u00f5\u00f7\u0105\u00ee\u013e\u0118\u0108\u0134\u0114\u00f8\u011e\u011e\u0124\u0140\u0101\u0128\u013e\u0106\u0101\u010c\u013e\u0123\u0147\u0151\u0151\u0153\u010c\u0135\u0110\u0133\u0158\u0125\u014b\u0135\u013c\u015c\u014a\u0152\u0139\u0150\u015b\u0130\u0130\u012e\u0124\u0123\u015a\u0128\u0164\u015e\u0144\u014d\u016b",
                                (byte) 11, 66);
                        encryptedStrings[6] = StringDecoderSeven.decode("\u00cc\u00ef\u010d\u00ff\u00ec\u00f0\u0107\u00df\u00f2\u00e0\u00f3\u0113\u00ec\u0114\u00f2\u00eb\u0108\u00ff\u00fc\u00e1\u00f9\u011d\u00ec\u0105\u010f\u0123\u0100\u00e9\u00f9\u0127\u00fa\u0125\u0109\u011d\u011e\u00fe\u0102\u00ee\u0135\u00f5\u00fe\u012e\u0122\u0136\u0127\u0108\u012c\u0110\u0109\u0133\u00f2\u010b\u010f\u010e\u012f\u011e\u0135\u013c\u0145\u012a\u0114\u0133\u0148\u0140\u0146\u0139\u0121\u0103\u0149\u0122\u014d\u0142\u010f\u0152\u0153\u0128\u0138\u0152\u0114\u0115\u012e\u0154\u0140\u0154\u0152\u0136\u014e\u0120\u0157\u0131\u013e\u0145\u0155\u016b\u016a\u0123",
                                (byte) 11, 65);
                        encryptedStrings[7] = StringDecoderD.deobfuscate("\u0426\u0428\u0447\u040e\u0447\u0413\u044f\u0445\u042a\u0432\u0445\u043b\u042e\u0429\u0425\u044e\u0451\u0448\u042e\u0438\u043c\u045e\u045e\u0459\u0467\u0457\u0449\u0453\u0445\u0468\u0468\u046b\u0429\u042a\u0447\u046b\u0441\u0448\u0473\u0467\u0447\u0446\u046e\u0455\u0459\u0455\u0468\u045f\u046a\u0475\u0449\u0453\u046c\u047d\u0470\u043c\u0474\u047a\u0458\u047f\u047f\u047d\u0457\u0462\u0448\u0450\u0465\u046a\u047f\u0485\u046b\u048e\u0475\u048f\u0458\u046b\u0483\u0474\u0499\u045b\u0468\u0459\u0498\u0491\u04a4\u047c\u0469\u046a",
                                (byte) 11, 68);
                        encryptedStrings[8] = ErrorMessages3.deobfuscate("\u0405\u041f\u043d\u0447\u0424\u0441\u0412\u0453\u0447\u0456\u0458\u040c\u0433\u042a\u0449\u0418\u044a\u0412\u0460\u0418\u0457\u0438\u0464\u0424\u0456\u0450\u0449\u0429\u0445\u041e\u045c\u0442\u046f\u045f\u0429\u0470\u044e\u0433\u0448\u0428\u0478\u0456\u0432\u0479\u0456\u0445\u0459\u0475\u0451\u0460\u0480\u0476\u044c\u044c\u0449\u044a",
                                (byte) 11, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder2.decrypt("\u044d\u0427\u0448\u040b\u043b\u0421\u0413\u0447\u044e\u0417\u0443\u0435\u045a\u0436\u045b\u0451\u0447\u041f\u042f\u043a\u041d\u042c\u0429\u042a",
                                (byte) 11, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE2.unmask("\u052e\u04fc\u050d\u050d\u0511\u052f\u0541\u0511\u0514\u04ff\u0538\u050f",
                                (byte) 11, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Sneaky rethrow, the same helper the instance methods use.
            throw rethrow(thrown);
        }
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is derived with an extra XOR by 0x45 on top of the shared constant. A caller's
        // key and loadEncryptedStrings' seed therefore differ by that term as well as by their
        // values.
        long keyBits = key ^ 0x45L ^ 0x3f3b43154f744144L;
        // Decoding happens only on the first request for an index. The check is not synchronized,
        // so concurrent first calls may each decode, and each stores the same text.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (60 + 8), (byte) (5 + 64), (byte) (81 + 2),
                        (byte) (16 + 31), (byte) (56 + 11), (byte) (16 + 50), (byte) (55 + 12), (byte) (34 + 13),
                        (byte) (74 + 6), (byte) (20 + 55), (byte) (29 + 38), (byte) (15 + 68), (byte) (8 + 45),
                        (byte) (68 + 12), 97, (byte) (92 + 8), (byte) (64 + 36), (byte) (102 + 3), 110,
                        (byte) (58 + 45)}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (30 + 38), (byte) (28 + 41), 83},
                        StandardCharsets.UTF_8));
            } catch (Exception exception) {
                // Raised when the cipher or key factory cannot be obtained. Its message is itself
                // a decoded literal.
                throw new RuntimeException(StringDecoderC2.unscramble("\u00fc\u0109\u0108\u00cb\u010b\u0107\u0102\u010b\u0116\u0105\u00d2\u0105\u0113\u011a\u0110\u010a\u0118\u011e\u00da\u010e\u011c\u011d\u0123\u0123\u0125\u0124\u0114\u0124\u00e4\u00f7\u0125\u012c\u0122\u011c\u012a\u0130\u0113\u0123\u012b\u012f\u0124\u012b\u0137\u013d",
                        (byte) 13, 66));
            }
            // The same big-endian split of keyBits into 8 bytes as in loadEncryptedStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded, deciphered and read as UTF-8. The result is cached so later
            // calls with this index skip the cipher entirely.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Generic sneaky throw. The unchecked cast to T lets checked exceptions escape without being
     * declared. The RuntimeException return type lets callers write "throw rethrow(x)" so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 0 holds this lookup's call site. It is linked on the first call only, and a link error
     * is stored in the cell so that every later call rethrows it.
     */
    private static String requiredClassName(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) -> String to match the target
            // exactly. That is why the result is cast to String and the arguments are passed
            // unboxed.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle to f, which every other lookup shares as its bootstrap. A failed
     * lookup is stored as a LinkageError and rethrown by get().
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "f", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // ReflectiveOperationException is not a LinkageError, so failure converts it
                // before it is stored.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // The signature f must have: (Lookup, String, MethodType) returning Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // The signature of each string lookup and of its linked target: (int index, long key)
        // returning String.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String missingClassMessage(int index, long key) {
        // Same pattern as requiredClassName, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

    private static String superText(int index, long key) {
        // Same pattern, using cell 3. It is first reached from the constructor's super call.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", decryptType()), null);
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

    private static String firstVerifierText(int index, long key) {
        // Cells 4 to 9 back the six verifier texts, in order, each linked once on its first use.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", decryptType()), null);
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

    private static String secondVerifierText(int index, long key) {
        // Cell 5, linked on first use like the others.
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", decryptType()), null);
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

    private static String thirdVerifierText(int index, long key) {
        // Cell 6. The constructor passes an index already ANDed with an all-ones mask, so the slot
        // number is unchanged.
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", decryptType()), null);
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

    private static String fourthVerifierText(int index, long key) {
        // Cell 7. The key here is the XOR of a key and its mask partner.
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", decryptType()), null);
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

    private static String fifthVerifierText(int index, long key) {
        // Cell 8, read with slot index 5 from the constructor.
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", decryptType()), null);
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

    private static String sixthVerifierText(int index, long key) {
        // Cell 9, the last of the ten cells the array holds.
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", decryptType()), null);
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

    // Holds each lazily resolved call site or the error that prevented linking it
    private static final class Linkage {
        /**
         * One slot per lookup: 0 requiredClassName, 1 bootstrap handle, 2 missingClassMessage, 3
         * superText, 4 to 9 the verifier texts. An index of 10 or more throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        /**
         * Exactly one of value and error is expected to be meaningful. A non-null error takes
         * priority in get().
         */
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only stores into an empty cell. When threads race, the first stored
         * Linkage wins, and every caller gets that winner back rather than its own copy.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every call, so a failed link fails each later lookup the
         * same way without retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // arguments are (lookup, name, type), so arguments[2] is the requested MethodType
                // that the check below compares against.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Rejects a call site whose target type differs from the requested one. Otherwise
                // the caller's invokeExact would fail with a less direct error.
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
                // Requires the bootstrap to take at least two parameters with a Lookup first.
                // After invoking it, the result is passed through an identity handle for the class
                // given in arguments[2].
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // An existing LinkageError cause is returned as it is. Otherwise the error type is
            // picked from the exception type, defaulting to IncompatibleClassChangeError.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            // The three checks run in order and each overwrites the previous choice. An exception
            // matching none of them keeps the default.
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself, so the reflective failure stays visible in the trace.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * The same sneaky throw as rethrow, used by the lookup methods so that Throwables from
         * invokeExact, including checked ones, escape unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Serves as the Velocity-side entry point of the antibot. The constructor hands the superclass its
 * startup strings and an AntiBotLibraryLoader, then creates and binds the AntiBotPlugin. The
 * overridden handler methods supply channels, pipeline injectors, listeners and login-state
 * writers. Every run-time string comes from a numbered slot: the static initializer fills
 * encryptedStrings. Each linkedString method then links a MutableCallSite through g to a(), which
 * decrypts a slot and caches it in decryptedCache. CallSiteLinker keeps each link result, or the
 * error that stopped it, in its own cell, so linking happens once per method.
 */
package com.prisarel.antibot.bootstrap;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.prisarel.antibot.AntiBotPlugin;
import com.prisarel.antibot.ReflectionUtil;
import com.prisarel.antibot.StringDecoderD;
import com.prisarel.antibot.AntiBotEventListener;
import com.prisarel.antibot.Base64TextDecoder;
import com.prisarel.antibot.StringDecoderB2;
import com.prisarel.antibot.LoginState;
import com.prisarel.antibot.StringDecoderE;
import com.prisarel.antibot.ConnectionBridge;
import com.prisarel.antibot.StringDecoderA;
import com.prisarel.antibot.HexStringDecoder;
import com.prisarel.antibot.AntiBotLibraryLoader;
import com.prisarel.antibot.ErrorStringDecoder;
import com.prisarel.antibot.StringDecoderF;
import com.prisarel.antibot.StringDecoderG;
import com.prisarel.antibot.AppLogger;
import com.prisarel.antibot.VelocityBootstrap;
import com.prisarel.antibot.Sink;
import com.prisarel.antibot.BotPlayer;
import com.prisarel.antibot.LogTextDecoder;
import com.prisarel.antibot.StringDecoderC;
import com.prisarel.antibot.ErrorTextDecoder;
import com.prisarel.antibot.StringDecoderH;
import com.prisarel.antibot.PipelineInjector;
import com.prisarel.antibot.Base64StringDecoder;
import com.prisarel.antibot.ByteStringDecoder;
import com.prisarel.antibot.CommandTextDecoder;
import com.prisarel.antibot.HostTextDecoder;
import com.prisarel.antibot.ComponentWriter;
import com.prisarel.antibot.ConfigTextDecoder;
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

/**
 * Plays two roles: as a VelocityBootstrap subclass it feeds the superclass its constructor
 * arguments and creates the plugin, and as a BotConnectionHandler it hands out per-call objects on
 * request. Strings are fetched by slot number through the linkedString methods rather than written
 * inline.
 */
public class AntibotVelocity extends VelocityBootstrap implements BotConnectionHandler {

    /**
     * Seed that is mixed with the same 64-bit mask a() uses; initEncryptedStrings turns it into
     * key bytes while the class is being set up.
     */
    private static final long keySeed2 = -1077574919116088607L;
    /**
     * Base64 text of each entry, indexed by the slot number that the linkedString callers pass as
     * their first argument; only initEncryptedStrings writes it.
     */
    private static final String[] encryptedStrings;
    /**
     * Parallel to encryptedStrings: a null slot means not yet decrypted, a() fills a slot on its
     * first successful request and returns the stored text afterwards.
     */
    private static final String[] decryptedCache;

    static {
        // The arrays are created before initEncryptedStrings runs because it writes into
        // encryptedStrings, and decryptedCache takes the same length so any slot valid in one is
        // valid in the other; the length must cover slots 0 through 8, which this class requests.
        encryptedStrings = new String[Integer.reverse(-1879048192)];
        decryptedCache = new String[encryptedStrings.length];
        initEncryptedStrings();
    }

    /**
     * Despite its name, reports whether the class named by slot 7 can be found through
     * ReflectionUtil.hasClass; when it can't, it logs the slot 8 text and puts the calling thread
     * to sleep before returning false, so the caller is held up for that time.
     */
    @Override
    public boolean isConnected() {
        try {
            if (ReflectionUtil.hasClass(linkedString0(7, Long.reverse(-8693938498346561393L) ^ Long.reverse(3602879701896396800L)), new String[0])) {
                return true;
            } else {
                AppLogger.log(linkedString1(8, Long.reverse(-5379289172601876337L)), new Object[0]);
                Thread.sleep(Long.reverse(1281274093986906112L));
                return false;
            }
        } catch (Throwable t) {
            // rethrow lets InterruptedException from Thread.sleep and errors from string linking
            // leave unwrapped although none are declared; the throw keyword only satisfies the
            // compiler, since rethrow never returns.
            throw rethrow(t);
        }
    }

    /**
     * Returns the port of the address the settings are bound to, not a protocol number, and reads
     * it from getSettings() on each call.
     */
    @Override
    public int getProtocolVersion() {
        return getSettings().getBoundAddress().getPort();
    }

    // Bootstrap that binds each string call site to a(int, long)
    private static Object g(MethodHandles.Lookup lookup, String fieldName, MethodType methodType) {
        // The target is found by a fixed method name and a descriptor decoded at link time, then
        // asType adapts it to the requested methodType; fieldName plays no part in choosing the
        // target, so every linkedString method ends up bound to the same decrypting method
        // whatever name it passes.
        try {
            return new MutableCallSite(lookup.findStatic(AntibotVelocity.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderG.decodeA("\u0157\u0179\u017b\u015b\u017f\u019e\u0196\u01ac\u0198\u0167\u01a5\u019b\u01a9\u01a3\u016c\u0191\u01b3\u01b2\u01aa\u01b0\u01aa\u017f",
                    (byte) 88, 65), AntibotVelocity.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // A failed lookup or descriptor parse becomes a RuntimeException carrying the
            // requested name and type; CallSiteLinker.site wraps it in a BootstrapMethodError,
            // which the calling linkedString method stores in its cell so later calls throw it
            // again without retrying.
            throw new RuntimeException(StringDecoderB2.decodeC("\u0520\u052d\u052c\u04ef\u052f\u052b\u0526\u052f\u053a\u0529\u04f6\u0529\u0537\u053e\u0534\u052e\u053c\u0542\u04fe\u0532\u0540\u0541\u0547\u0547\u0549\u0548\u0538\u0548\u0508\u051b\u0549\u0550\u0546\u0540\u054e\u0554\u0537\u0547\u054f\u0553\u0548\u054f\u055b\u0561\u0523",
                    (byte) 88, 67) + fieldName + Base64StringDecoder.decodeF("\u054e", (byte) 88, 70)
                    + methodType.toString(), e);
        }
    }

    /**
     * Casts the object from player.get2() to a Velocity Player before asking
     * PlayerChannelBootstrap for its channel; a BotPlayer wrapping anything else fails here with
     * ClassCastException.
     */
    @Override
    public Channel openChannel(BotPlayer player) {
        return PlayerChannelBootstrap.getPlayerChannel((Player) player.get2());
    }

    /**
     * Builds a new PipelineInjector on every call from the plugin and the current settings;
     * nothing is kept here, so a caller that needs a single injector must hold on to the result.
     */
    @Nullable
    @Override
    public ConnectionBridge getSession2() {
        AntiBotPlugin plugin = (AntiBotPlugin) getPluginAs();
        return new PipelineInjector(plugin, getSettings());
    }

    /**
     * Despite its name, registers two listeners, the plugin's AntiBotEventListener first and then
     * a PluginListener tied to this bootstrap, each with an empty Sink array.
     */
    @Override
    public void disconnect() {
        registerListener(new AntiBotEventListener((AntiBotPlugin) getPluginAs()), new Sink[0]);
        registerListener(new PluginListener(this), new Sink[0]);
    }

    /**
     * Creates a new LoginState on each call, returned as the ComponentWriter type the interface
     * asks for.
     */
    @Override
    public ComponentWriter getLoginState() {
        return new LoginState();
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long j) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The second argument is mixed with two constants to form the 64-bit key, so the key
        // depends on the j each caller passes as well as on the masks.
        long keyLong = j ^ 0x4cL ^ 0xedbc8189ff1fc49fL;
        // Once a slot is filled it is returned without using j again, so a later call with a
        // different j still gets the text from the first successful call.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Cipher and key factory are looked up on every cache miss; a failed lookup
                // becomes a RuntimeException, while key, padding and block-size failures after
                // this point leave through the declared checked exceptions.
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (12 + 56), (byte) (63 + 6), (byte) (18 + 65), (byte) (40 + 7), (byte) (34 + 33), (byte) (46 + 20), (byte) (17 + 50), (byte) (5 + 42), (byte) (37 + 43), (byte) (50 + 25), (byte) (6 + 61), (byte) (70 + 13), (byte) (48 + 5), (byte) (17 + 63), (byte) (91 + 6), (byte) (49 + 51), (byte) (35 + 65), (byte) (77 + 28), (byte) (42 + 68), (byte) (31 + 72)}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (12 + 56), (byte) (55 + 14), (byte) (76 - -7)}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ByteStringDecoder.decodeB("\u0178\u0185\u0184\u0147\u0187\u0183\u017e\u0187\u0192\u0181\u014e\u0181\u018f\u0196\u018c\u0186\u0194\u019a\u0156\u018a\u0198\u0199\u019f\u019f\u01a1\u01a0\u0190\u01a0\u0160\u0173\u01a1\u01a8\u019e\u0198\u01a6\u01ac\u018f\u019f\u01a7\u01ab\u01a0\u01a7\u01b3\u01b9",
                        (byte) 75, 66));
            }
            // Splits keyLong big-endian into eight bytes: byte i is shifted to the top and then
            // down by 56 bits, so 0x0102030405060708 yields 01, 02, 03, 04, 05, 06, 07, 08 in that
            // order, the eight bytes DESKeySpec reads.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((keyLong << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot text is Base64-decoded before decryption and the plaintext is read as
            // UTF-8; the cache is written only after doFinal succeeds, so a failed decryption
            // leaves the slot null and the next call tries again.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Runs once, from the static initializer; any failure is rethrown unchanged, which makes class
     * initialization fail and every later use of the class fail with it.
     */
    private static void initEncryptedStrings() {
        try {
            // Derives an eight-byte key from keySeed2 with the same big-endian split a() uses and
            // initialises a cipher with it, so an invalid key or missing algorithm surfaces here
            // during class setup.
            long keyLong = keySeed2 ^ 0xedbc8189ff1fc49fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (14 + 54), (byte) (49 + 20), (byte) (40 + 43), (byte) (12 + 35), (byte) (21 + 46), (byte) (36 + 30), (byte) (33 + 34), (byte) (15 + 32), (byte) (34 + 46), (byte) (67 + 8), (byte) (14 + 53), (byte) (85 - 2), (byte) (5 + 48), (byte) (4 + 76), (byte) (68 + 29), (byte) (66 + 34), (byte) (49 + 51), (byte) (31 + 74), (byte) (30 + 80), (byte) (82 + 21)}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (11 + 57), (byte) (55 + 14), (byte) (76 - -7)}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((keyLong << i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With len fixed at 1 the loop body runs once with i equal to 0, so the case 0 block
            // supplies the texts that slots 0 through 8 hold.
            int len = 1;
            for (int i = 0; i < len; i++) {
                switch (i) {
                    case 0:
                        // Each slot's text comes from a decoder helper called with the same byte
                        // argument and a per-call int; what it returns is the Base64 input that
                        // a() later decrypts for that slot.
                        encryptedStrings[0] = Base64StringDecoder.decodeB("\u0167\u0195\u0197\u0170\u0176\u016f\u019d\u0161\u0159\u0159\u0190\u0193\u017e\u0195\u017e\u0186\u0189\u018a\u0194\u0163\u0183\u019d\u0174\u0175",
                                (byte) 81, 66);
                        encryptedStrings[1] = HostTextDecoder.StringDecryptorC("\u04de\u04f7\u050f\u051c\u04e0\u0504\u0500\u04fb\u04db\u0525\u050a\u04de\u051f\u04ed\u0527\u051e\u0502\u0507\u0522\u0532\u051f\u0517\u0532\u050f\u0529\u0529\u050f\u0512\u053d\u04f8\u04f8\u0521",
                                (byte) 81, 68);
                        encryptedStrings[2] = CommandTextDecoder.decodeC("\u0514\u04d8\u04ec\u051d\u04de\u050e\u0502\u0514\u0509\u050a\u0507\u052c\u051b\u052d\u0527\u04e7\u0509\u0523\u052f\u04f2\u050d\u04ee\u050d\u04f5\u0516\u0528\u0507\u0509\u0534\u04f7\u051f\u0531\u050c\u053e\u052d\u04f6\u04fe\u051b\u0544\u04fe\u0524\u0500\u0527\u0548\u053b\u0521\u0527\u054a\u0547\u0532\u050e\u054e\u051f\u0529\u054d\u0518\u0552\u052d\u0532\u051b\u0531\u0527\u051d\u0554\u0540\u052b\u0534\u0564\u0558\u0522\u055d\u053d\u0553\u0540\u056b\u0561\u0529\u0561\u052a\u053f\u0559\u0548\u0574\u054d\u052f\u052e\u056e\u0532\u0546\u056e\u0550\u0544\u0534\u057e\u0539\u0539",
                                (byte) 81, 67);
                        encryptedStrings[3] = ConfigTextDecoder.decodeE("\u0542\u0560\u0580\u0564\u0558\u0541\u058b\u056b\u054e\u0547\u054e\u056e\u0569\u057d\u0580\u0586\u0562\u056f\u0583\u0556\u0585\u0567\u055c\u057c\u056d\u059c\u0556\u056e\u058a\u0593\u0596\u05a2\u059c\u059c\u0593\u0585\u05a9\u057c\u0580\u0589\u056c\u056a\u056e\u056e\u056b\u05ac\u05ad\u05ae\u0584\u058c\u05b4\u0594\u05ac\u05ab\u058a\u05ad\u0586\u0595\u05aa\u05bd\u05ad\u0583\u05ae\u05bd\u058e\u059f\u05a3\u05bb\u05ba\u0593\u0584\u059d\u05ac\u058b\u0588\u05c4\u05c9\u05a1\u05be\u05d4\u05ad\u05a6\u05d6\u05b7\u05d5\u05ca\u0594\u05b5\u05b0\u059a\u0592\u05a1\u05b8\u05bf\u05ae\u05a5",
                                (byte) 81, 69);
                        encryptedStrings[4] = StringDecoderF.decodeF("\u0570\u055a\u0563\u0540\u057b\u0582\u057d\u058b\u0581\u0541\u0548\u057b\u0590\u0571\u054d\u057f\u057f\u058b\u0550\u0589\u0563\u057a\u054e\u0555\u0574\u0577\u0556\u058b\u057b\u059f\u058d\u0582\u059c\u0570\u0585\u0561\u0563\u059d\u0563\u059e\u0598\u058f\u059d\u057a\u056f\u05a2\u05b3\u0593\u05a5\u056d\u056e\u0584\u05a4\u05a5\u057c\u058b\u0576\u05ac\u0598\u05b4\u059c\u059f\u058d\u059d\u0583\u059b\u0592\u05ca\u05c8\u0599\u0585\u05cd\u05af\u0585\u05c6\u05d0\u05c7\u05ac\u058b\u05ac\u05d5\u0593\u0595\u05cd\u05d5\u0591\u05b4\u05d8\u0596\u05dd\u05b4\u05d3\u05bf\u059b\u05a4\u05b3",
                                (byte) 81, 70);
                        encryptedStrings[5] = CommandTextDecoder.decodeC("\u051f\u0502\u04d5\u050d\u04f9\u04e4\u051c\u0516\u04f5\u0526\u051b\u0503\u0504\u0519\u0521\u0511\u0523\u0504\u04ea\u04fd\u04ee\u0528\u04f0\u04f8\u0502\u0522\u052c\u0516\u0517\u04fc\u050e\u053a\u053c\u051c\u0540\u052f\u04fc\u0518\u0510\u04fe\u053f\u0520\u0544\u0541\u0526\u050e\u0505\u050d\u0530\u050f\u052c\u0552\u0526\u0557\u0544\u0516\u0526\u0546\u0527\u053b\u055a\u055a\u053c\u052b\u0533\u053d\u055f\u0554\u0565\u0546\u0543\u0567\u0536\u0557\u055c\u055c\u054a\u054c\u053d\u0538\u052c\u054b\u052e\u0530\u0566\u053f\u0576\u054f\u056f\u0574\u0571\u0578\u0547\u0578\u0550\u054b",
                                (byte) 81, 67);
                        encryptedStrings[6] = ErrorTextDecoder.decodeB("\u0178\u016e\u0199\u0175\u019c\u018f\u016e\u019c\u016d\u0174\u0192\u0186\u019e\u01a4\u01a3\u0193\u01a5\u0168\u01a6\u015f\u01a9\u0181\u019c\u018b\u01a1\u016f\u0183\u0171\u0194\u01b4\u0172\u0195\u0172\u0198\u01af\u0199\u01be\u01ad\u0190\u017c\u018e\u01ae\u01c2\u01c5\u01bc\u01b9\u01be\u01a1\u01a4\u019c\u01cb\u0188\u01ba\u01a4\u01d0\u01a5\u018f\u01a9\u0186\u0192\u01b0\u01d0\u0194\u01ba\u01cd\u01d2\u01dd\u019b\u01c7\u01c7\u019a\u01b8\u01cc\u01d2\u01d1\u01c4\u019f\u01bb\u01bd\u01a1\u01a7\u01e1\u01bd\u01c6\u01c5\u01e9\u01c4\u01be\u01d0\u01e5\u01d2\u01f3\u01f0\u01af\u01e5\u01f3",
                                (byte) 81, 66);
                        encryptedStrings[7] = LogTextDecoder.decodeE("\u0586\u0560\u0564\u0553\u0548\u053d\u0580\u0579\u0579\u055c\u0567\u056d\u058e\u054d\u0562\u0580\u0596\u056b\u0587\u0555\u0578\u0556\u0571\u0585\u0557\u0571\u0571\u0590\u0570\u0599\u055e\u057d\u0593\u0587\u0561\u0574\u0583\u0583\u05a1\u05a0\u05a1\u056b\u05ab\u0568\u058c\u05a0\u0570\u05ae\u0572\u0594\u058f\u0595\u0593\u05b6\u05b1\u05ba\u058c\u0588\u0579\u05ae\u059b\u058d\u05c0\u057c\u05c0\u05c3\u0592\u05a5\u0593\u05b9\u05b7\u05a7\u0596\u0598\u05b8\u05c5\u05ac\u05c0\u05a6\u05ce\u05cf\u05b8\u0595\u05ba\u059a\u05a3\u05a0\u05a1",
                                (byte) 81, 69);
                        encryptedStrings[8] = StringDecoderE.decodeA("\u0167\u0195\u0197\u0170\u0176\u016f\u019d\u0161\u0159\u0159\u018e\u0192\u0199\u0199\u0183\u01aa\u017f\u0184\u018d\u017e\u017c\u019c\u01a6\u017a\u016d\u0186\u018a\u01b0\u0175\u0187\u0188\u0196\u01b7\u0190\u017a\u0193\u01a8\u01b8\u0177\u0173\u01af\u019e\u0194\u0199\u01a0\u01b3\u01c2\u0197\u01a0\u01a5\u0184\u01bb\u0188\u01a7\u0194\u0195",
                                (byte) 81, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = CommandTextDecoder.decodeE("\u0553\u0581\u0583\u055c\u0562\u055b\u0589\u054d\u0545\u0545\u057b\u0561\u057e\u0592\u0561\u0594\u0588\u0565\u0567\u0566\u0590\u0573\u0560\u0561",
                                (byte) 81, 69);
                        encryptedStrings[1] = StringDecoderB2.decodeD("\u04de\u04f7\u050f\u051c\u04e0\u0504\u0500\u04fb\u04db\u0525\u050a\u04de\u051f\u04ed\u0527\u051e\u0502\u0507\u0522\u0532\u051f\u0516\u052f\u04f2\u050f\u050a\u052e\u0519\u04f8\u0514\u051f\u053b",
                                (byte) 81, 68);
                        encryptedStrings[2] = HexStringDecoder.decodeF("\u0579\u053d\u0551\u0582\u0543\u0573\u0567\u0579\u056e\u056f\u056c\u0591\u0580\u0592\u058c\u054c\u056e\u0588\u0594\u0557\u0572\u0553\u0572\u055a\u057b\u058d\u056c\u056e\u0599\u055c\u0584\u0596\u0571\u05a3\u0592\u055b\u0563\u0580\u05a9\u0563\u0589\u0565\u058c\u05ad\u05a0\u0586\u058c\u05af\u05ac\u0597\u0573\u05b3\u0584\u058e\u05b2\u057d\u05b7\u0592\u0597\u0580\u0596\u058c\u0582\u05b9\u05a5\u0590\u0599\u05c9\u05bd\u0587\u05c2\u05a2\u05b8\u05a5\u05d0\u05c6\u058e\u05c6\u058f\u05a4\u05be\u05ad\u05d9\u05b2\u0594\u0594\u05d3\u05ac\u0596\u05a8\u05ad\u05dc\u05d6\u059c\u05af\u05ba",
                                (byte) 81, 70);
                        encryptedStrings[3] = StringDecoderD.decodeA("\u0156\u0174\u0194\u0178\u016c\u0155\u019f\u017f\u0162\u015b\u0162\u0182\u017d\u0191\u0194\u019a\u0176\u0183\u0197\u016a\u0199\u017b\u0170\u0190\u0181\u01b0\u016a\u0182\u019e\u01a7\u01aa\u01b6\u01b0\u01b0\u01a7\u0199\u01bd\u0190\u0194\u019d\u0180\u017e\u0182\u0182\u017f\u01c0\u01c1\u01c2\u0198\u01a0\u01c8\u01a8\u01c0\u01bf\u019e\u01c1\u019a\u01a9\u01be\u01d1\u01c1\u0197\u01c2\u01d1\u01a2\u01b3\u01b7\u01cf\u01ce\u01a7\u0198\u01b1\u01c0\u019f\u019c\u01d8\u01dd\u01b5\u01d2\u01e8\u01c1\u01ba\u01ea\u01cb\u01e9\u01e9\u01ca\u01de\u01be\u01a9\u01ae\u01e7\u01e1\u01c7\u01c6\u01b5",
                                (byte) 81, 65);
                        encryptedStrings[4] = Base64TextDecoder.decodeE("\u0570\u055a\u0563\u0540\u057b\u0582\u057d\u058b\u0581\u0541\u0548\u057b\u0590\u0571\u054d\u057f\u057f\u058b\u0550\u0589\u0563\u057a\u054e\u0555\u0574\u0577\u0556\u058b\u057b\u059f\u058d\u0582\u059c\u0570\u0585\u0561\u0563\u059d\u0563\u059e\u0598\u058f\u059d\u057a\u056f\u05a2\u05b3\u0593\u05a5\u056d\u056e\u0584\u05a4\u05a5\u057c\u058b\u0576\u05ac\u0598\u05b4\u059c\u059f\u058d\u059d\u0583\u059b\u0592\u05ca\u05c8\u0599\u0585\u05cd\u05af\u0585\u05c6\u05d0\u05c7\u05ac\u058b\u05ac\u05d5\u0593\u0595\u05cd\u05d5\u0592\u0596\u05d0\u05cc\u05aa\u05b8\u059f\u059f\u05b5\u05d1\u05c4",
                                (byte) 81, 69);
                        encryptedStrings[5] = ErrorStringDecoder.decodeC("\u051f\u0502\u04d5\u050d\u04f9\u04e4\u051c\u0516\u04f5\u0526\u051b\u0503\u0504\u0519\u0521\u0511\u0523\u0504\u04ea\u04fd\u04ee\u0528\u04f0\u04f8\u0502\u0522\u052c\u0516\u0517\u04fc\u050e\u053a\u053c\u051c\u0540\u052f\u04fc\u0518\u0510\u04fe\u053f\u0520\u0544\u0541\u0526\u050e\u0505\u050d\u0530\u050f\u052c\u0552\u0526\u0557\u0544\u0516\u0526\u0546\u0527\u053b\u055a\u055a\u053c\u052b\u0533\u053d\u055f\u0554\u0565\u0546\u0543\u0567\u0536\u0557\u055c\u055c\u054a\u054c\u053d\u0538\u052c\u054b\u052e\u0530\u0566\u0546\u054c\u0572\u0572\u0548\u0554\u0564\u0534\u054c\u055c\u053c",
                                (byte) 81, 67);
                        encryptedStrings[6] = ByteStringDecoder.decodeB("\u0178\u016e\u0199\u0175\u019c\u018f\u016e\u019c\u016d\u0174\u0192\u0186\u019e\u01a4\u01a3\u0193\u01a5\u0168\u01a6\u015f\u01a9\u0181\u019c\u018b\u01a1\u016f\u0183\u0171\u0194\u01b4\u0172\u0195\u0172\u0198\u01af\u0199\u01be\u01ad\u0190\u017c\u018e\u01ae\u01c2\u01c5\u01bc\u01b9\u01be\u01a1\u01a4\u019c\u01cb\u0188\u01ba\u01a4\u01d0\u01a5\u018f\u01a9\u0186\u0192\u01b0\u01d0\u0194\u01ba\u01cd\u01d2\u01dd\u019b\u01c7\u01c7\u019a\u01b8\u01cc\u01d2\u01d1\u01c4\u019f\u01bb\u01bd\u01a1\u01a7\u01e1\u01bd\u01c6\u01c5\u01ea\u01c3\u01f0\u01c8\u01e1\u01f4\u01d6\u01d2\u01f0\u01e7\u01f7",
                                (byte) 81, 66);
                        encryptedStrings[7] = StringDecoderA.decodeA("\u019a\u0174\u0178\u0167\u015c\u0151\u0194\u018d\u018d\u0170\u017b\u0181\u01a2\u0161\u0176\u0194\u01aa\u017f\u019b\u0169\u018c\u016a\u0185\u0199\u016b\u0185\u0185\u01a4\u0184\u01ad\u0172\u0191\u01a7\u019b\u0175\u0188\u0197\u0197\u01b5\u01b4\u01b5\u017f\u01bf\u017c\u01a0\u01b4\u0184\u01c2\u0186\u01a8\u01a3\u01a9\u01a7\u01ca\u01c5\u01ce\u01a0\u019c\u018d\u01c2\u01af\u01a1\u01d4\u0190\u01d4\u01d7\u01a6\u01b9\u01a7\u01cd\u01cb\u01bb\u01aa\u01ac\u01c5\u01e3\u01db\u01c3\u01d8\u01c5\u01d5\u01b3\u01b4\u01c0\u01bc\u01ed\u01b4\u01b5",
                                (byte) 81, 65);
                        encryptedStrings[8] = StringDecoderH.decodeE("\u0553\u0581\u0583\u055c\u0562\u055b\u0589\u054d\u0545\u0545\u057a\u057e\u0585\u0585\u056f\u0596\u056b\u0570\u0579\u056a\u0568\u0588\u0592\u0566\u0559\u0572\u0576\u059c\u0561\u0573\u0574\u0582\u05a3\u057c\u0566\u057f\u0594\u05a4\u0563\u055f\u059b\u058a\u0580\u05a4\u056a\u057c\u0580\u05a1\u057f\u05a0\u05ae\u05a1\u0587\u0583\u0580\u0581",
                                (byte) 81, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderC.decodeD("\u04f7\u050a\u04e1\u04f6\u04fb\u0500\u0514\u051c\u051f\u04e5\u04e9\u051d\u0521\u0506\u04fa\u04e9\u0532\u0501\u0504\u050d\u0535\u0534\u04fb\u04fc",
                                (byte) 81, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderH.decodeD("\u04f7\u04e1\u0517\u04fe\u0520\u051d\u051b\u04fe\u0527\u0518\u0522\u050b\u0522\u04fd\u0504\u050c\u04eb\u04fa\u052d\u0532\u04ec\u0521\u0532\u0522\u0505\u051a\u0503\u04f5\u050d\u0536\u04f6\u04ff",
                                (byte) 81, 68);
                        break;
                }
            }
        } catch (Throwable t) {
            // Sends any exception, checked or not, out of the initializer unchanged; the JVM then
            // reports the class as failed to initialize.
            throw rethrow(t);
        }
    }

    public AntibotVelocity(VelocityLoader loader) {
        // Slot 0 is resolved for the superclass and slots 1 to 6 for the AntiBotLibraryLoader
        // before the superclass constructor runs, so the static initializer and the call-site
        // links must already work at this point.
        super(loader, linkedString2(0, Long.reverse(-5379289172601876337L)), new AntiBotLibraryLoader(linkedString3(1, Long.reverse(-8693938498346561393L) ^ Long.reverse(3602879701896396800L)), linkedString4(2, Long.reverse(-8693938498346561393L) ^ Long.reverse(3602879701896396800L)), linkedString5(3, Long.reverse(-5379289172601876337L)), linkedString6(4, Long.reverse(-8693938498346561393L) ^ Long.reverse(3602879701896396800L)), linkedString7(5, Long.reverse(-5379289172601876337L)), linkedString8(6, Long.reverse(-5379289172601876337L))));
        // The plugin is created only after the superclass constructor has run because it receives
        // this; bindHandler then attaches it to this bootstrap.
        AntiBotPlugin plugin = new AntiBotPlugin(this);
        bindHandler(plugin);
    }

    /**
     * Throws the given throwable as-is while the compiler infers an unchecked T at each call site,
     * so checked exceptions escape without being declared or wrapped; it never returns normally,
     * and the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * On its first call it builds a call site of type (int, long) to String through the bootstrap
     * handle from linkHandle and stores it in cell 0; later calls reuse that site and invoke it
     * with the slot index and key argument, reaching a(). isConnected uses it for slot 7.
     */
    private static String linkedString0(int i, long j) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(0);
        if (callSiteLinker == null) {
            try {
                // The lookup passed is this class's own, which is what lets the linked target
                // reach the private a(); the name argument reaches g only for its error message.
                callSiteLinker = CallSiteLinker.keep(0, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e80", stringLinkType()), null);
            } catch (LinkageError e) {
                // A linkage failure is stored in place of a call site, so get() throws the same
                // error on this call and every later one without another link attempt.
                callSiteLinker = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String type, which site has already
            // checked; any exception from a(), including its checked crypto exceptions, leaves
            // through pass unwrapped.
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }

    /**
     * Resolves g as a handle once and caches it in cell 1, shared by every linkedString method; a
     * failed lookup is stored as the LinkageError that failure builds, so all of them then fail
     * with that same error.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(1);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AntibotVelocity.class, "g", linkageType()), null);
            } catch (ReflectiveOperationException e) {
                callSiteLinker = CallSiteLinker.keep(1, null, CallSiteLinker.failure(e));
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(1, null, e);
            }
        }
        return (MethodHandle) callSiteLinker.get();
    }

    /**
     * Must match g's signature exactly, (Lookup, String, MethodType) returning Object, or
     * findStatic in linkHandle throws NoSuchMethodException.
     */
    private static MethodType linkageType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type every string call site must have; CallSiteLinker.site rejects a bootstrap result
     * whose target type differs from it.
     */
    private static MethodType stringLinkType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking steps as linkedString0, using cell 2; isConnected uses it for the slot 8 log
     * text.
     */
    private static String linkedString1(int i, long j) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(2);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(2, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e83", stringLinkType()), null);
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }

    /**
     * Same linking steps as linkedString0, using cell 3; the constructor uses it for slot 0, the
     * superclass argument.
     */
    private static String linkedString2(int i, long j) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(3);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(3, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e80", stringLinkType()), null);
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }

    /**
     * Same linking steps as linkedString0, using cell 4; supplies slot 1, the loader's first
     * argument.
     */
    private static String linkedString3(int i, long j) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(4);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(4, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e83", stringLinkType()), null);
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }

    /**
     * Same linking steps as linkedString0, using cell 5; supplies slot 2 to the loader.
     */
    private static String linkedString4(int i, long j) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(5);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(5, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e86", stringLinkType()), null);
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }

    /**
     * Same linking steps as linkedString0, using cell 6; supplies slot 3 to the loader.
     */
    private static String linkedString5(int i, long j) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(6);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(6, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e89", stringLinkType()), null);
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }

    /**
     * Same linking steps as linkedString0, using cell 7; supplies slot 4 to the loader.
     */
    private static String linkedString6(int i, long j) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(7);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(7, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e8c", stringLinkType()), null);
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }

    /**
     * Same linking steps as linkedString0, using cell 8; supplies slot 5 to the loader.
     */
    private static String linkedString7(int i, long j) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(8);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(8, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e8f", stringLinkType()), null);
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }

    /**
     * Same linking steps as linkedString0, using cell 9; supplies slot 6, the loader's last
     * argument.
     */
    private static String linkedString8(int i, long j) {
        CallSiteLinker callSiteLinker = CallSiteLinker.cells.get(9);
        if (callSiteLinker == null) {
            try {
                callSiteLinker = CallSiteLinker.keep(9, CallSiteLinker.site(linkHandle(), MethodHandles.lookup(), "\u3e92", stringLinkType()), null);
            } catch (LinkageError e) {
                callSiteLinker = CallSiteLinker.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) callSiteLinker.get()).getTarget().invokeExact(i, j);
        } catch (Throwable th) {
            throw CallSiteLinker.pass(th);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class CallSiteLinker {
        /**
         * Ten cells: cells 0 and 2 through 9 each belong to one linkedString method and cell 1
         * holds the shared bootstrap handle, so adding a linked method means enlarging this array.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(10);
        /**
         * Holds either the linked object or the error that stopped linking; every keep call in
         * this class passes one of them and null for the other.
         */
        final Object value;
        final LinkageError error;

        private CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, so when two threads link the same cell
         * at once the first entry stored wins and both read it back; the other thread's result is
         * dropped.
         */
        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error on every call when linking failed; otherwise returns the value,
         * which callers cast to CallSite or MethodHandle according to the cell.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type) and accepts the result only if it is a
         * CallSite whose target type equals arguments[2], the requested type; Errors pass through
         * unchanged and anything else becomes a BootstrapMethodError, which the linkedString
         * callers catch as a LinkageError and cache.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap with at least two parameters and a Lookup first, invokes it, and
         * passes the result through an identity handle for the class in arguments[2], which casts
         * it to that class or fails; failures are wrapped in the same way as in site.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective lookup failure onto the matching linkage error: a cause that is
         * already a LinkageError is returned as-is, otherwise IllegalAccessException gives
         * IllegalAccessError, NoSuchMethodException gives NoSuchMethodError, NoSuchFieldException
         * gives NoSuchFieldError and anything else IncompatibleClassChangeError. For example, a
         * missing g yields a NoSuchMethodError whose cause is the NoSuchMethodException itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() != null ? e.getCause() : e);
            return result;
        }

        /**
         * The same unchecked rethrow as the outer rethrow, letting the linkedString methods pass
         * on whatever invokeExact raises, checked or not, without wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable th)
                throws T {
            throw (T) th;
        }
    }
}

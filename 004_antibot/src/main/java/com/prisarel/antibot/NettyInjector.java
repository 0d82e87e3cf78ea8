/*
 * Puts an anti-bot filter into the server's Netty networking by reflection, and takes it out
 * again. Class initialization comes first: it resolves the server, connection and player classes
 * and the fields that link them, and it fails at once if any of them is missing. inject() then
 * reads the server's connection object, finds the List fields that hold bound ChannelFutures, and
 * puts one shared filter handler first in each listening channel's pipeline. If that fails, it
 * logs a warning and retries through the plugin scheduler. uninject() strips handlers by name
 * prefix from online players' channels and removes the filter from every recorded listening
 * channel. All literal text comes from a cipher-decoded string table, reached through lazily
 * linked, cached call sites.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.collect.Lists;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;

/**
 * One instance holds the injection state for a plugin: the handlers, the listening channels it
 * changed and the injected flag. The reflective class, field and method handles are static final
 * and are fixed once class initialization succeeds, so all instances share them.
 */
public class NettyInjector implements ConnectionInfo {
    private static long packedLong03;
    private static long packedInt112;
    private static int packedLong44;
    private static long packedInt122;
    private static int packedInt63;
    private static int packedInt29;
    private static long packedInt77;
    private static int packedInt137;
    private static long packedInt88;
    private static int packedInt08;
    private static long packedLong39;
    private static long packedLong42;
    private static long packedInt49;
    private static int packedInt146;
    private static int packedLong48;
    private static int packedLong24;
    private static int packedInt21;
    private static long packedLong76;
    private static long packedLong16;
    /**
     * Channel-typed field declared on nettyFieldOwner; getChannel reads it from the object held in
     * connectionField, and that read is the last step in reaching a player's channel.
     */
    private static final Field channelField;
    /**
     * Field whose type is nettyFieldOwner, found on playerClass or, failing that, on its
     * superclass; getChannel reads it from the player connection object.
     */
    private static final Field connectionField;
    private static long packedLong35;
    private static int packedInt30;
    private static int packedInt120;
    private static long packedInt02;
    private static int packedLong30;
    /**
     * Captured once from ProtectionCore.isPrimaryFlagged at construction and final, so later
     * changes to that flag are not seen by this instance.
     */
    final boolean protectionEnabled;
    private static long packedInt90;
    private static long packedInt110;
    private static int packedInt13;
    private static int packedInt64;
    private static int packedInt73;
    private static long packedLong83;
    private static long packedInt36;
    private static int packedInt06;
    private static int packedInt131;
    private static int decodedNames;
    private static int packedInt106;
    private static int packedInt25;
    private static int packedInt139;
    private static int packedInt92;
    private static int packedInt66;
    private static int packedInt109;
    private static int packedLong67;
    private static int packedInt93;
    private static long packedLong50;
    private List<Object> channelFutures;
    private static int packedInt83;
    private static int packedIntA;
    /**
     * Encoded ciphertexts, filled by initCrypto and read by a(index), which Base64-decodes and
     * decrypts the slot at the same index.
     */
    private static String[] packedIntB;
    private static int packedInt134;
    private static int packedLong58;
    private static int packedLong95;
    private static long seedLongE;
    private static long packedInt43;
    /**
     * Class resolved from the first candidate name list in the static block; it types
     * connectionField and owns channelField.
     */
    private static final Class<?> nettyFieldOwner;
    private static long packedInt98;
    private static int packedInt18;
    private static int packedInt126;
    private static int packedLong23;
    private static int packedInt11;
    private static int packedLong33;
    private static int packedInt32;
    private static int packedInt135;
    private static int packedInt60;
    private static long packedInt01;
    private static long packedInt105;
    private static int packedLong20;
    private static long packedLong25;
    private static int packedLong53;
    /**
     * Child-channel initializer built by initHandlers; it is replaced each time injection reaches
     * that step.
     */
    ChannelInitializer<Channel> childInitializer;
    private static int packedInt16;
    private static long packedLong40;
    private static int packedInt50;
    private static int packedInt17;
    private static long packedLong29;
    private static int packedLong97;
    private static int packedLong88;
    private static int packedLong01;
    private static long packedInt99;
    private static int packedLong90;
    private static long packedLong71;
    /**
     * Field on serverClass whose type is connectionClass; injectIntoServer reads the connection
     * object from it.
     */
    private static final Field connectionListField;
    private static int zeroIntB;
    private static int packedLong96;
    private static int packedLong43;
    private static long seedLongD;
    private static long packedLong13;
    /**
     * Field on stateClass whose type is serverClass; injectIntoServer reads it from
     * Bukkit.getServer() to start the walk down to the bound channels.
     */
    private static final Field serverConnectionField;
    private static int packedLong92;
    private static int packedInt108;
    private static long tempLong;
    private static long packedInt94;
    private static long packedLong26;
    private static long packedLong05;
    private static int zeroIndex;
    private static int packedLong32;
    private static long packedInt10;
    private static int packedInt129;
    private static long packedInt75;
    private static long packedInt91;
    private static long packedInt121;
    private static long packedInt12;
    private static int packedInt53;
    private static int packedLong36;
    private static long packedInt117;
    /**
     * Plugin services used by inject for the config holder, listener registration, logging context
     * and the retry scheduler.
     */
    final AntibotServices plugin;
    private static int packedInt26;
    /**
     * Static method that takes a connectionClass instance and returns a List. It may be null when
     * no such method exists, and injectIntoServer checks for that before invoking it.
     */
    private static final Method connectionListMethod;
    private static int packedInt14;
    private static int packedInt46;
    private static long packedLong85;
    /**
     * Single filter instance added to every listening channel. Pipeline.remove(handler) in
     * removeHandlers matches by reference, so that method must see the same instance that was
     * added.
     */
    private ChannelInboundHandlerAdapter injectionHandler;
    private static int packedLong55;
    private static int packedInt67;
    /**
     * Resolved from candidate names, or from the fallback search over itemClass's public methods
     * when no name resolves.
     */
    private static final Class<?> connectionClass;
    private static int packedInt86;
    /**
     * Field on playerFieldClass whose type is playerClass; it is the first hop in getChannel.
     */
    private static final Field playerConnectionField;
    private static int packedInt101;
    private static long packedInt102;
    private static int packedInt34;
    private static long packedInt54;
    private static int packedInt65;
    private static int packedInt89;
    private static int packedInt140;
    /**
     * Volatile so that a change made on one thread is seen by uninject on another. uninject
     * returns at once when this is already true.
     */
    protected volatile boolean injected;
    private static int reverseFlag;
    /**
     * Server-side channel initializer created by initHandlers alongside the child initializer and
     * the filter.
     */
    ChannelInitializer<Channel> serverInitializer;
    private static long packedInt24;
    private static long packedLong70;
    private static long packedInt97;
    private static long packedInt52;
    private static int packedLong45;
    /**
     * Listening channels that received the filter, in the order found. injectIntoServer appends to
     * it and removeHandlers iterates it. It is a plain ArrayList, so both must not run at once.
     */
    private final List<Channel> injectedChannels = Lists.newArrayList();
    private static long packedLong27;
    /**
     * Bundle of config, captcha, event and task services built at the start of inject, before the
     * join listener is registered.
     */
    ConfigHolder nullableHandle;
    private static final Class<?> serverClass;
    /**
     * Cache of decrypted strings, indexed like packedIntB. A null slot means that string has not
     * been decrypted yet.
     */
    private static String[] logSink;

    private void removeHandlers() {
        // injectionHandler is null until initHandlers runs. If injection never got that far, there
        // is nothing to remove and the channel list is left alone.
        if (injectionHandler == null) {
            return;
        }
        for (final Channel channel : injectedChannels)
        {
            final ChannelPipeline pipeline = channel.pipeline();
            // Each removal is queued on the channel's own event loop because pipeline changes
            // belong to that thread. So the handler may still be present for a short time after
            // this method returns.
            channel.eventLoop().execute(() -> {
                try {
                    // Remove throws NoSuchElementException when the handler is already gone, for
                    // example after the channel closed and its pipeline was torn down. That case
                    // is ignored so one channel cannot stop the others' tasks.
                    pipeline.remove(injectionHandler);
                } catch (final NoSuchElementException ex) {}
            });
        }
    }
    
    /**
     * Builds new instances on every call. A second injection replaces injectionHandler, and
     * removeHandlers then removes by the newest reference only.
     */
    private void initHandlers() {
        serverInitializer = new AntiBotChannelInitializer(this);
        childInitializer = new PipelineInitializer(this);
        injectionHandler = new AntiBotFilterHandler(this);
    }
    
    /**
     * Reads the protection flag before storing the plugin. No injection happens until inject() is
     * called.
     */
    public NettyInjector(final AntibotServices plugin) {
        protectionEnabled = ProtectionCore.isPrimaryFlagged();
        this.plugin = plugin;
    }

    // Fills the encrypted string table; only the first pass runs.
    private static void initCrypto() {
        try {
            // The stored seed is XORed with the same 64-bit constant that a() uses, so a change to
            // that constant must be made in both places or every string decrypts to garbage.
            packedInt36 = -453219362473202222L;
            final long key = packedInt36 ^ 0x8ce944087703579bL;
            // The cipher transformation and key factory names are built from byte tables decoded
            // as UTF-8 rather than written as literals.
            final Cipher cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            // The key's eight bytes are taken from most to least significant. For a key of
            // 0x0102030405060708, shifting left by idx*8 and then right by 56 leaves byte idx,
            // which gives {1,2,3,4,5,6,7,8}.
            keyBytes[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is a fresh array of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Slots 0 to 27 are each filled from a separate helper call that takes
                        // encoded text and two byte arguments. The results are the Base64 inputs
                        // that a() later decrypts, so packedIntB must hold at least 28 entries or
                        // this step throws.
                        packedIntB[0] = EncodedStrings.restore("\u0574\u0561\u0547\u0573\u053b\u0565\u0537\u056d\u057f\u054a\u0558\u054b\u0572\u0570\u0551\u057f\u0574\u0576\u0572\u0576\u0542\u055b\u055f\u0577\u0578\u0548\u0588\u056d\u058e\u0581\u0560\u0574\u0567\u058b\u0588\u056a\u054e\u056e\u058b\u0587\u0588\u0593\u056c\u0575\u0560\u0593\u0594\u0561\u059a\u05a3\u055c\u05a2\u0567\u05a3\u057e\u058b\u05ad\u059e\u0589\u0590\u059e\u05a9\u05ae\u058d\u05a6\u0589\u05aa\u0575\u058e\u058b\u0588\u05aa\u05c1\u0592\u05b0\u05af\u05bd\u057b\u05b1\u05c3\u05c9\u05c8\u05a5\u0582\u05cc\u05bb\u0592\u0593",
                                (byte) 67, 70);
                        packedIntB[1] = BootstrapTextsC.decode("\u0176\u0154\u0172\u014c\u017f\u013f\u0161\u0142\u0165\u0174\u0169\u0159\u015c\u0180\u0183\u015d\u018c\u015b\u017e\u014e\u0191\u016d\u0164\u0166\u0167\u0168\u0160\u0179\u0190\u0157\u0198\u0165",
                                (byte) 67, 66);
                        packedIntB[2] = HiddenStrings.reveal("\u0540\u0535\u0535\u054d\u0578\u052f\u0547\u0535\u0548\u0533\u0563\u0553\u0551\u0558\u0577\u0558\u057c\u0579\u0563\u058b\u055f\u055f\u057d\u056e\u0581\u057f\u057a\u0572\u057d\u0585\u0560\u0549",
                                (byte) 67, 69);
                        packedIntB[3] = BootstrapTextsC.decipher("\u04d0\u04c1\u04fa\u04b6\u04f3\u04dc\u04bb\u04ca\u04e9\u04fb\u04ff\u04c6",
                                (byte) 67, 67);
                        packedIntB[4] = MaskedStrings.unscramble("\u04e1\u04b0\u04b5\u04ee\u04cc\u04bc\u04f6\u04d4\u04d7\u04e9\u04bb\u04d9\u04f2\u0504\u04e0\u04d1\u04e6\u0501\u04e2\u04e4\u04fd\u0500\u04de\u0504\u04c9\u04fc\u04ed\u04cf\u04d1\u050e\u04d1\u04de\u04c9\u04f3\u04d0\u04d9\u04cd\u04ef\u051d\u051e\u04e9\u04ff\u050f\u04e6",
                                (byte) 67, 68);
                        packedIntB[5] = BootstrapTextsC.reveal("\u0565\u0559\u0566\u0568\u054f\u057e\u055e\u0556\u0580\u057e\u0541\u0543\u056f\u057d\u0552\u0545\u0576\u056a\u055e\u057e\u0565\u058b\u0552\u0553",
                                (byte) 67, 69);
                        packedIntB[6] = ScrambledStrings.unscramble("\u04c5\u04e7\u04ee\u04e5\u04ec\u04d6\u04fd\u04ca\u04fa\u04d4\u04bf\u0501\u04bf\u04bd\u0501\u04c3\u04c5\u04d8\u04c4\u04dc\u04d9\u04c7\u04fb\u04fa\u04e3\u0500\u04ed\u050c\u04f4\u04d4\u04ce\u050e\u050d\u04d0\u04ec\u0505\u0504\u0514\u050c\u0519\u050c\u04df\u04f1\u04e6",
                                (byte) 67, 68);
                        packedIntB[7] = CipherStringDecryptor.decipher("\u04c5\u04e7\u04ee\u04e5\u04ec\u04d6\u04fd\u04ca\u04fa\u04d4\u04bd\u04fd\u04f9\u04c3\u04ff\u04e5\u04df\u04f0\u0509\u050b\u04fa\u04e4\u04d1\u04d2",
                                (byte) 67, 67);
                        packedIntB[8] = EncodedStrings.decode("\u017a\u0167\u014d\u0179\u0141\u016b\u013d\u0173\u0185\u0150\u015f\u0171\u0177\u0157\u0175\u018a\u0140\u0178\u0167\u017f\u014d\u015e\u0174\u0195\u0174\u0192\u0180\u0178\u015a\u018d\u0178\u018e\u0191\u018b\u018e\u0160\u0178\u0197\u017a\u0184\u018f\u0165\u01a0\u01a6\u0187\u01a0\u018a\u0181\u0167\u0178\u0178\u0179\u0193\u01ac\u01a8\u01b3\u0187\u0193\u0171\u019a\u01b3\u0179\u0198\u01ae",
                                (byte) 67, 66);
                        packedIntB[9] = PathStringC.decode("\u017a\u0167\u014d\u0179\u0141\u016b\u013d\u0173\u0185\u0150\u015c\u015c\u015d\u017f\u0158\u018d\u0161\u0180\u0162\u016f\u018b\u0183\u0188\u0174\u0195\u0180\u0195\u018a\u018a\u0185\u016a\u0179\u016e\u0194\u0177\u018a\u018a\u015a\u0181\u01a1\u0178\u0170\u0161\u0196\u0198\u0169\u017b\u0175\u017e\u018b\u019e\u0186\u01a7\u01b2\u01a1\u018c\u0193\u01b6\u0184\u01af\u01a4\u01bb\u01bb\u0197",
                                (byte) 67, 65);
                        packedIntB[10] = CipheredStrings.unscramble("\u04ef\u04cd\u04eb\u04c5\u04f8\u04b8\u04da\u04bb\u04de\u04ed\u04ea\u04d6\u04cd\u04cf\u04d2\u04e2\u04da\u04c0\u04f1\u04f9\u04c7\u04d4\u04c5\u04ee\u04c9\u050f\u0501\u04fc\u0504\u04dd\u04e2\u04ff\u04d6\u04d6\u0502\u0507\u050c\u04d4\u050c\u051f\u04fb\u04e9\u04db\u04d4\u04fd\u0514\u04e3\u0504\u04f0\u0509\u0503\u0503\u0513\u052a\u04f1\u04f2",
                                (byte) 67, 68);
                        packedIntB[11] = PathStringC.decipher("\u04ef\u04cd\u04eb\u04c5\u04f8\u04b8\u04da\u04bb\u04de\u04ed\u04ea\u04cd\u0503\u04d7\u04d0\u04da\u04fc\u04c0\u04bb\u04fd\u0501\u050b\u0508\u04fb\u04e2\u04db\u04eb\u0510\u04fc\u0515\u04e7\u04e0\u04e6\u04d7\u04f4\u051a\u04f6\u04e4\u0515\u050a\u04ee\u0501\u04ee\u0520\u04fa\u0521\u04ef\u0506\u0503\u0513\u051b\u04e3\u052c\u0504\u04f1\u04f2",
                                (byte) 67, 67);
                        packedIntB[12] = SecretStrings.decode("\u0176\u0154\u0172\u014c\u017f\u013f\u0161\u0142\u0165\u0174\u0171\u016a\u0174\u017e\u0143\u0169\u0157\u0146\u0150\u0143\u016b\u014c\u0194\u0173\u0191\u017f\u0168\u016d\u0184\u0152\u0153\u0177\u0173\u018b\u0175\u0197\u018e\u0175\u017e\u01a1\u019e\u019d\u01a2\u0164\u01a0\u0163\u0184\u0177\u0188\u01b0\u017c\u01a7\u0180\u0170\u01a3\u016b\u0170\u0198\u0183\u01b7\u019a\u0175\u0196\u0173",
                                (byte) 67, 66);
                        packedIntB[13] = ProtectedStrings.decipher("\u04ef\u04cd\u04eb\u04c5\u04f8\u04b8\u04da\u04bb\u04de\u04ed\u04ea\u0501\u04e1\u04dc\u04df\u04d2\u04f7\u04db\u04bb\u04f2\u04ec\u04d7\u04f6\u04dc\u04c6\u050d\u04d1\u04c4\u04e5\u04cb\u04fd\u04e5\u04d7\u04e6\u04e9\u0503\u04d7\u04ef\u0513\u0508\u0511\u04ed\u050a\u04ed\u04da\u04db\u04e3\u0516\u04e7\u04f2\u0505\u0501\u050c\u04f4\u04f1\u04f2",
                                (byte) 67, 67);
                        packedIntB[14] = ShieldedStrings.unscramble("\u04d5\u04d0\u04ca\u04e7\u04c7\u04c4\u04dc\u04f5\u04bb\u04f3\u04f3\u04f8\u04cd\u04c3\u04e0\u04d6\u04f7\u0505\u04f6\u04ea\u050c\u050b\u04fe\u04e9\u04db\u0503\u04d0\u0510\u04d0\u04df\u04cb\u04d4\u04d6\u04e2\u04f3\u0512\u0503\u04fc\u04ef\u0514\u0512\u0515\u0515\u04e0\u04db\u04ff\u0511\u051e\u0507\u04e0\u04e3\u04ea\u0501\u04f4\u04f1\u04f2",
                                (byte) 67, 68);
                        packedIntB[15] = ObscuredStrings.unmask("\u017b\u0175\u016e\u014b\u0179\u017f\u0153\u015e\u0173\u0165\u0153\u0176\u0141\u0181\u015e\u0178\u0182\u015f\u015e\u017f\u017b\u0150\u0150\u015e\u0177\u0150\u0181\u0190\u0178\u0177\u0167\u0190",
                                (byte) 67, 65);
                        packedIntB[16] = CipheredStrings.unmask("\u0176\u0154\u0172\u014c\u017f\u013f\u0161\u0142\u0165\u0174\u0171\u0140\u0183\u0182\u0158\u0176\u0168\u0161\u015e\u014c\u0171\u018f\u0167\u0160\u0183\u0167\u0199\u0193\u017b\u0152\u017c\u0199\u016e\u019f\u0178\u0195\u0171\u0179\u0180\u0163\u0171\u017c\u0190\u0180\u0185\u0175\u01ac\u0184\u0182\u0178\u0162\u0187\u018c\u0182\u0182\u018e\u01a7\u01ab\u0196\u018f\u0182\u016d\u0196\u0185\u0187\u01b7\u01bb\u01bb\u01b7\u018c\u017b\u01a0\u01b9\u01b7\u0187\u018d",
                                (byte) 67, 65);
                        packedIntB[17] = CaptchaTexts.reveal("\u0556\u0551\u054b\u0568\u0548\u0545\u055d\u0576\u053c\u0574\u0575\u056f\u0575\u057c\u0575\u0546\u0571\u058a\u0579\u0568\u0544\u057f\u057d\u0562\u054c\u057a\u057d\u0568\u0592\u058a\u0548\u056b\u056b\u0561\u0588\u057c\u0594\u0588\u0570\u0576\u055d\u055d\u059c\u0574\u055b\u0593\u05a1\u0597\u0582\u0563\u058b\u059d\u057c\u059b\u0572\u0573",
                                (byte) 67, 69);
                        packedIntB[18] = ScrambledStrings.restore("\u0569\u0577\u0533\u0558\u057b\u0539\u0556\u057a\u053a\u053a\u0560\u0564\u056e\u057d\u0580\u0576\u055a\u0559\u057c\u058b\u0549\u0543\u0546\u0549\u057e\u054b\u0593\u0563\u0573\u0580\u0553\u0572",
                                (byte) 67, 70);
                        packedIntB[19] = SealedStrings.unmask("\u0176\u0154\u0172\u014c\u017f\u013f\u0161\u0142\u0165\u0174\u0171\u0140\u0183\u0182\u0158\u0176\u0168\u0161\u015e\u014c\u0171\u018f\u0167\u0160\u0183\u0167\u0199\u0193\u017b\u0152\u017c\u0199\u0177\u0192\u0171\u01a1\u017b\u0180\u0161\u017d\u0176\u019e\u01a5\u0193\u0168\u0162\u0197\u019d\u0188\u01a6\u0181\u017e\u0189\u017c\u01b3\u01a2\u01a2\u0175\u0187\u01b0\u01b2\u0188\u01ba\u019a\u01b3\u018a\u017c\u017e\u019a\u01b2\u017e\u0181\u0185\u019c\u01a4\u018d",
                                (byte) 67, 65);
                        packedIntB[20] = CaptchaTexts.unscramble("\u04d5\u04d0\u04ca\u04e7\u04c7\u04c4\u04dc\u04f5\u04bb\u04f3\u04f4\u04ee\u04f4\u04fb\u04f4\u04c5\u04f0\u0509\u04f8\u04e7\u04c3\u0501\u04c8\u04fd\u04e1\u04de\u0509\u04d1\u04d3\u04f1\u04d1\u04ff\u0518\u0515\u04eb\u0517\u051c\u0516\u04f2\u04ff\u04f2\u04ea\u04f0\u0523\u0516\u04e2\u0519\u0514\u051c\u0518\u051b\u04ea\u0525\u0525\u051d\u051b\u04fc\u04f0\u052c\u0533\u0520\u051e\u0523\u0504",
                                (byte) 67, 68);
                        packedIntB[21] = LockedStrings.decode("\u015e\u017f\u0156\u0180\u014b\u0163\u014e\u013e\u0157\u0176\u0152\u0167\u0187\u0159\u0165\u0149\u018c\u0163\u0186\u0160\u017d\u018a\u0192\u015e\u0184\u0187\u0187\u016d\u0186\u0152\u016d\u018b",
                                (byte) 67, 66);
                        packedIntB[22] = CaptchaTexts.unmask("\u0176\u0154\u0172\u014c\u017f\u013f\u0161\u0142\u0165\u0174\u0171\u0140\u0183\u0182\u0158\u0176\u0168\u0161\u015e\u014c\u0171\u018f\u0167\u0160\u0183\u0167\u0199\u0193\u017b\u0152\u017c\u0199\u0177\u0192\u0171\u01a1\u017b\u0180\u0161\u017d\u0176\u019e\u01a4\u019d\u018a\u019f\u019d\u017a\u01a8\u01ad\u017c\u01ab\u0170\u01aa\u016f\u0175\u0168\u018b\u01b2\u018d\u01b1\u0194\u01b9\u0199\u01bb\u01bf\u0177\u019a\u01bc\u019e\u01c4\u019a\u01bc\u01a1\u01b8\u01a0\u01a6\u01c0\u01ab\u01cc\u0184\u0198\u01c4\u0189\u018d\u01c3\u0190\u01d4\u01c3\u01a9\u01c0\u0196\u0192\u01ae\u01bd\u01db",
                                (byte) 67, 65);
                        packedIntB[23] = VeiledStrings.reveal("\u0570\u054e\u056c\u0546\u0579\u0539\u055b\u053c\u055f\u056e\u0563\u053d\u0580\u0584\u0578\u055e\u053e\u0569\u0577\u0588\u0548\u0584\u056e\u0584\u0570\u0562\u0588\u0590\u058c\u055d\u0561\u0591\u0594\u058e\u0557\u0577\u0574\u057c\u0588\u059e\u05a1\u05a2\u059c\u0572\u057d\u0580\u05a1\u0581\u0568\u05a7\u055c\u05a7\u057f\u05ab\u0572\u0573",
                                (byte) 67, 69);
                        packedIntB[24] = CodedStrings.reveal("\u0570\u054e\u056c\u0546\u0579\u0539\u055b\u053c\u055f\u056e\u056a\u056c\u0575\u0562\u056f\u0582\u0548\u0573\u057c\u0583\u0579\u0589\u0581\u054e\u0586\u0562\u055e\u057f\u056a\u0596\u0554\u054f\u054a\u0598\u058c\u0568\u058d\u056d\u056b\u056e\u0592\u057e\u0561\u0567",
                                (byte) 67, 69);
                        packedIntB[25] = ObscuredStrings.unmask("\u0176\u0154\u0172\u014c\u017f\u013f\u0161\u0142\u0165\u0174\u0169\u0143\u0186\u018a\u017e\u0164\u0144\u016f\u017d\u018e\u014e\u018d\u015d\u016b\u0162\u0163\u0162\u0154\u018c\u0199\u0191\u0199\u0175\u015a\u018c\u0159\u0170\u0183\u018f\u0161\u0181\u0192\u019a\u016d",
                                (byte) 67, 65);
                        packedIntB[26] = GuardedStrings.restore("\u0570\u054e\u056c\u0546\u0579\u0539\u055b\u053c\u055f\u056e\u056a\u056c\u0575\u0562\u056f\u0582\u0548\u0573\u057c\u0583\u0579\u0585\u0556\u0560\u0561\u0566\u057b\u0569\u0594\u058a\u0581\u0594\u0572\u0587\u0596\u059a\u0578\u056f\u0598\u056c\u057d\u0578\u0573\u058f\u0593\u0591\u0596\u0576\u05a4\u0596\u0587\u0589\u05a5\u059b\u0572\u0573",
                                (byte) 67, 70);
                        packedIntB[27] = CipheredStrings.unmask("\u0176\u0154\u0172\u014c\u017f\u013f\u0161\u0142\u0165\u0174\u0169\u0168\u016a\u015a\u0146\u016a\u0169\u0167\u0167\u016e\u016c\u018f\u0151\u0153\u016e\u0162\u0150\u0166\u0162\u016c\u0185\u0156\u019b\u0197\u0173\u0181\u0162\u0184\u018c\u0181\u0170\u0193\u01a3\u017c\u019e\u01a7\u018a\u01aa\u01ad\u019a\u0188\u01a7\u019e\u01b1\u0178\u0179",
                                (byte) 67, 65);
                        break;
                    case 1:
                        // A pass with index 1 would overwrite the same 28 slots with a second set
                        // of texts. Later passes replace only slot 0.
                        packedIntB[0] = ShiftedStrings.reveal("\u0574\u0561\u0547\u0573\u053b\u0565\u0537\u056d\u057f\u054a\u0558\u054b\u0572\u0570\u0551\u057f\u0574\u0576\u0572\u0576\u0542\u055b\u055f\u0577\u0578\u0548\u0588\u056d\u058e\u0581\u0560\u0574\u0567\u058b\u0588\u056a\u054e\u056e\u058b\u0587\u0588\u0593\u056c\u0575\u0560\u0593\u0594\u0561\u059a\u05a3\u055c\u05a2\u0567\u05a3\u057e\u058b\u05ad\u059e\u0589\u0590\u059e\u05a9\u05ae\u058d\u05a6\u0589\u05aa\u0575\u058e\u058b\u0588\u05aa\u05c1\u0592\u05b1\u05a2\u05bb\u05be\u0581\u05a0\u05a9\u05be\u05be\u0597\u0582\u05a5\u058d\u05be\u05cf\u05a1\u05bd\u058d\u058f\u05d4\u05b3\u05b7",
                                (byte) 67, 69);
                        packedIntB[1] = EncodedStrings.restore("\u0570\u054e\u056c\u0546\u0579\u0539\u055b\u053c\u055f\u056e\u0563\u0553\u0556\u057a\u057d\u0557\u0586\u0555\u0578\u0548\u058b\u0569\u0584\u0541\u0590\u0580\u056d\u0550\u056c\u058d\u0570\u0583",
                                (byte) 67, 70);
                        packedIntB[2] = SecretStrings.restore("\u0540\u0535\u0535\u054d\u0578\u052f\u0547\u0535\u0548\u0533\u0563\u0553\u0551\u0558\u0577\u0558\u057c\u0579\u0563\u058b\u055f\u0564\u0578\u0545\u0570\u054d\u056a\u0589\u058c\u056c\u0562\u058b",
                                (byte) 67, 70);
                        packedIntB[3] = KeyedStrings.unscramble("\u04a9\u04c3\u04e4\u04e2\u04fa\u04f2\u04de\u04fb\u04d5\u04f0\u04e1\u04c6",
                                (byte) 67, 68);
                        packedIntB[4] = CloakedStrings.reveal("\u0562\u0531\u0536\u056f\u054d\u053d\u0577\u0555\u0558\u056a\u053c\u055a\u0573\u0585\u0561\u0552\u0567\u0582\u0563\u0565\u057e\u0581\u055f\u0585\u054a\u057d\u056e\u0550\u0552\u058f\u0552\u055f\u0554\u0567\u0559\u058a\u056c\u0595\u059b\u0551\u059f\u0597\u0582\u0567",
                                (byte) 67, 69);
                        packedIntB[5] = CodedStrings.decipher("\u04e4\u04d8\u04e5\u04e7\u04ce\u04fd\u04dd\u04d5\u04ff\u04fd\u04b7\u04f4\u04b5\u04de\u04c4\u04f3\u04be\u04ff\u04da\u04c1\u04de\u04d4\u04d1\u04d2",
                                (byte) 67, 67);
                        packedIntB[6] = WrappedStrings.reveal("\u0546\u0568\u056f\u0566\u056d\u0557\u057e\u054b\u057b\u0555\u0540\u0582\u0540\u053e\u0582\u0544\u0546\u0559\u0545\u055d\u055a\u0548\u057c\u057b\u0564\u0581\u056e\u058d\u0575\u0555\u054f\u058f\u058b\u056a\u0598\u0595\u0594\u058f\u0578\u058c\u059a\u05a2\u0594\u0567",
                                (byte) 67, 69);
                        packedIntB[7] = PathStringC.decode("\u014c\u016e\u0175\u016c\u0173\u015d\u0184\u0151\u0181\u015b\u0144\u015b\u015d\u015f\u014a\u016a\u017d\u0178\u0165\u0184\u0144\u0181\u0158\u0159",
                                (byte) 67, 65);
                        packedIntB[8] = ObscuredStrings.decipher("\u04f3\u04e0\u04c6\u04f2\u04ba\u04e4\u04b6\u04ec\u04fe\u04c9\u04d8\u04ea\u04f0\u04d0\u04ee\u0503\u04b9\u04f1\u04e0\u04f8\u04c6\u04d7\u04ed\u050e\u04ed\u050b\u04f9\u04f1\u04d3\u0506\u04f1\u0507\u050a\u0504\u0507\u04d9\u04f1\u0510\u04f3\u04fd\u0508\u04de\u0519\u051f\u0500\u0519\u0503\u04fa\u04e0\u04f1\u04f1\u04f2\u050c\u0527\u04e3\u050e\u051c\u0508\u0520\u050a\u04f3\u0526\u0510\u052e",
                                (byte) 67, 67);
                        packedIntB[9] = ObscuredStrings.decipher("\u04f3\u04e0\u04c6\u04f2\u04ba\u04e4\u04b6\u04ec\u04fe\u04c9\u04d5\u04d5\u04d6\u04f8\u04d1\u0506\u04da\u04f9\u04db\u04e8\u0504\u04fc\u0501\u04ed\u050e\u04f9\u050e\u0503\u0503\u04fe\u04e3\u04f2\u04e7\u050d\u04f0\u0503\u0503\u04d3\u04fa\u051a\u04f1\u04e9\u04da\u050f\u0511\u04e2\u04f4\u04ee\u04f7\u0504\u0517\u04ff\u0520\u04e9\u04ec\u04e4\u0500\u04ed\u04ef\u051e\u0526\u052a\u04f1\u0525",
                                (byte) 67, 67);
                        packedIntB[10] = SecretStrings.decipher("\u04ef\u04cd\u04eb\u04c5\u04f8\u04b8\u04da\u04bb\u04de\u04ed\u04ea\u04d6\u04cd\u04cf\u04d2\u04e2\u04da\u04c0\u04f1\u04f9\u04c7\u04d4\u04c5\u04ee\u04c9\u050f\u0501\u04fc\u0504\u04dd\u04e2\u04ff\u04d6\u04d6\u0502\u0507\u050c\u04d4\u050c\u051f\u04fb\u04e9\u04d9\u04fb\u050b\u04ef\u04e0\u050e\u04e0\u04f8\u04e9\u04f3\u0520\u04ff\u0522\u052b\u051d\u04e7\u04fc\u0525\u0533\u0508\u0513\u0531",
                                (byte) 67, 67);
                        packedIntB[11] = BoxedStrings.unmask("\u0176\u0154\u0172\u014c\u017f\u013f\u0161\u0142\u0165\u0174\u0171\u0154\u018a\u015e\u0157\u0161\u0183\u0147\u0142\u0184\u0188\u0192\u018f\u0182\u0169\u0162\u0172\u0197\u0183\u019c\u016e\u0167\u016d\u015e\u017b\u01a1\u017d\u016b\u019c\u0191\u0175\u0188\u0177\u017a\u01a1\u01a3\u01a0\u01a1\u0176\u017a\u019a\u018e\u018a\u01b1\u0178\u0179",
                                (byte) 67, 65);
                        packedIntB[12] = CipheredStrings.unscramble("\u04ef\u04cd\u04eb\u04c5\u04f8\u04b8\u04da\u04bb\u04de\u04ed\u04ea\u04e3\u04ed\u04f7\u04bc\u04e2\u04d0\u04bf\u04c9\u04bc\u04e4\u04c5\u050d\u04ec\u050a\u04f8\u04e1\u04e6\u04fd\u04cb\u04cc\u04f0\u04ec\u0504\u04ee\u0510\u0507\u04ee\u04f7\u051a\u0517\u0516\u051b\u04dd\u0519\u04dc\u04fd\u04f0\u0501\u0529\u04f5\u0520\u04f9\u052c\u052d\u052c\u050d\u0530\u052d\u050a\u0522\u04f3\u04ec\u04f3",
                                (byte) 67, 68);
                        packedIntB[13] = PackedStrings.decode("\u0176\u0154\u0172\u014c\u017f\u013f\u0161\u0142\u0165\u0174\u0171\u0188\u0168\u0163\u0166\u0159\u017e\u0162\u0142\u0179\u0173\u015e\u017d\u0163\u014d\u0194\u0158\u014b\u016c\u0152\u0184\u016c\u015e\u016d\u0170\u018a\u015e\u0176\u019a\u018f\u0198\u0174\u0188\u01a2\u0195\u01ab\u017b\u018c\u01ae\u0169\u019e\u019f\u019a\u018b\u0178\u0179",
                                (byte) 67, 66);
                        packedIntB[14] = ProtectedStrings.decode("\u015c\u0157\u0151\u016e\u014e\u014b\u0163\u017c\u0142\u017a\u017a\u017f\u0154\u014a\u0167\u015d\u017e\u018c\u017d\u0171\u0193\u0192\u0185\u0170\u0162\u018a\u0157\u0197\u0157\u0166\u0152\u015b\u015d\u0169\u017a\u0199\u018a\u0183\u0176\u019b\u0199\u019c\u019a\u01a3\u0168\u01a5\u017d\u018b\u0189\u0167\u01ae\u01ae\u01af\u0183\u016f\u0173\u01ac\u01b8\u018a\u0178\u019a\u0193\u01a9\u0173",
                                (byte) 67, 66);
                        packedIntB[15] = WrappedStrings.restore("\u0575\u056f\u0568\u0545\u0573\u0579\u054d\u0558\u056d\u055f\u054d\u0570\u053b\u057b\u0558\u0572\u057c\u0559\u0558\u0579\u0575\u0544\u056b\u0547\u055c\u056a\u0568\u0574\u0593\u0584\u0574\u057f\u0591\u054f\u058d\u0599\u058d\u057d\u0592\u056c\u055b\u0580\u055d\u0567",
                                (byte) 67, 70);
                        packedIntB[16] = StoredStrings.unmask("\u0176\u0154\u0172\u014c\u017f\u013f\u0161\u0142\u0165\u0174\u0171\u0140\u0183\u0182\u0158\u0176\u0168\u0161\u015e\u014c\u0171\u018f\u0167\u0160\u0183\u0167\u0199\u0193\u017b\u0152\u017c\u0199\u016e\u019f\u0178\u0195\u0171\u0179\u0180\u0163\u0171\u017c\u0190\u0180\u0185\u0175\u01ac\u0184\u0182\u0178\u0162\u0187\u018c\u0182\u0182\u018e\u01a7\u01ab\u0196\u018f\u0182\u016d\u0196\u0185\u0197\u017f\u0191\u01ad\u01ad\u01bd\u01a3\u0190\u0194\u01ba\u01b3\u01b3\u01a3\u0185\u01b5\u01ce\u018a\u01ad\u01a5\u01ae\u019b\u01d1\u0198\u0199",
                                (byte) 67, 65);
                        packedIntB[17] = SealedStrings.reveal("\u0556\u0551\u054b\u0568\u0548\u0545\u055d\u0576\u053c\u0574\u0575\u056f\u0575\u057c\u0575\u0546\u0571\u058a\u0579\u0568\u0544\u057f\u057d\u0562\u054c\u057a\u057d\u0568\u0592\u058a\u0548\u056b\u056b\u0561\u0588\u057c\u0594\u0588\u0570\u0576\u055d\u055d\u059d\u055a\u05a5\u0581\u0586\u0587\u0599\u057a\u0576\u058a\u0575\u05ab\u0572\u0573",
                                (byte) 67, 69);
                        packedIntB[18] = LockedStrings.restore("\u0569\u0577\u0533\u0558\u057b\u0539\u0556\u057a\u053a\u053a\u0560\u0564\u056e\u057d\u0580\u0576\u055a\u0559\u057c\u058b\u0549\u058e\u055b\u055e\u054e\u057b\u0581\u0586\u0592\u0586\u0560\u0598\u0550\u0553\u0588\u056a\u057b\u055a\u056d\u0576\u0599\u056d\u059c\u0567",
                                (byte) 67, 70);
                        packedIntB[19] = WrappedStrings.decode("\u0176\u0154\u0172\u014c\u017f\u013f\u0161\u0142\u0165\u0174\u0171\u0140\u0183\u0182\u0158\u0176\u0168\u0161\u015e\u014c\u0171\u018f\u0167\u0160\u0183\u0167\u0199\u0193\u017b\u0152\u017c\u0199\u0177\u0192\u0171\u01a1\u017b\u0180\u0161\u017d\u0176\u019e\u01a5\u0193\u0168\u0162\u0197\u019d\u0188\u01a6\u0181\u017e\u0189\u017c\u01b3\u01a2\u01a2\u0175\u0187\u01b0\u01b2\u0188\u01ba\u019a\u0195\u01b5\u017b\u0177\u01a0\u018b\u0198\u01bf\u01c5\u0186\u019f\u01c9\u0189\u01a2\u01c5\u01a9\u018c\u01cf\u01ce\u0187\u019f\u01d1\u0198\u0199",
                                (byte) 67, 66);
                        packedIntB[20] = SecuredStrings.reveal("\u0556\u0551\u054b\u0568\u0548\u0545\u055d\u0576\u053c\u0574\u0575\u056f\u0575\u057c\u0575\u0546\u0571\u058a\u0579\u0568\u0544\u0582\u0549\u057e\u0562\u055f\u058a\u0552\u0554\u0572\u0552\u0580\u0599\u0596\u056c\u0598\u059d\u0597\u0573\u0580\u0573\u056b\u0571\u05a4\u0597\u0563\u059a\u0595\u059d\u0599\u059c\u056b\u05a6\u05a9\u058d\u05a7\u05af\u0586\u058b\u05ab\u058a\u05b3\u058e\u0577\u05a8\u05ab\u05af\u05bc\u058f\u05a7\u0574\u05b4\u058c\u0581\u05ac\u0587",
                                (byte) 67, 69);
                        packedIntB[21] = CipheredStrings.restore("\u0558\u0579\u0550\u057a\u0545\u055d\u0548\u0538\u0551\u0570\u054c\u0561\u0581\u0553\u055f\u0543\u0586\u055d\u0580\u055a\u0577\u0585\u055b\u0568\u056a\u0580\u057e\u057f\u0569\u0581\u057f\u0551\u0566\u0585\u054c\u0590\u059a\u0572\u055d\u0593\u055f\u0571\u0561\u0567",
                                (byte) 67, 70);
                        packedIntB[22] = CaptchaTexts.restore("\u0176\u0154\u0172\u014c\u017f\u013f\u0161\u0142\u0165\u0174\u0171\u0140\u0183\u0182\u0158\u0176\u0168\u0161\u015e\u014c\u0171\u018f\u0167\u0160\u0183\u0167\u0199\u0193\u017b\u0152\u017c\u0199\u0177\u0192\u0171\u01a1\u017b\u0180\u0161\u017d\u0176\u019e\u01a4\u019d\u018a\u019f\u019d\u017a\u01a8\u01ad\u017c\u01ab\u0170\u01aa\u016f\u0175\u0168\u018b\u01b2\u018d\u01b1\u0194\u01b9\u0199\u01bb\u01bf\u0177\u019a\u01bc\u019e\u01c4\u019a\u01bc\u01a1\u01b8\u01a0\u01a6\u01c0\u01ab\u01cc\u0184\u0198\u01c4\u0189\u018d\u01c4\u01a7\u01a8\u01ab\u01c7\u01c2\u01d2\u01a7\u01c8\u01bb\u01aa",
                                (byte) 67, 66);
                        packedIntB[23] = PackedStrings.decipher("\u04ef\u04cd\u04eb\u04c5\u04f8\u04b8\u04da\u04bb\u04de\u04ed\u04e2\u04bc\u04ff\u0503\u04f7\u04dd\u04bd\u04e8\u04f6\u0507\u04c7\u0503\u04ed\u0503\u04ef\u04e1\u0507\u050f\u050b\u04dc\u04e0\u0510\u0513\u050d\u04d6\u04f6\u04f3\u04fb\u0507\u051d\u0520\u0521\u051d\u0519\u04e2\u0525\u0500\u0512\u04f4\u0527\u04fd\u0500\u0525\u052a\u04f1\u04f2",
                                (byte) 67, 67);
                        packedIntB[24] = HiddenStrings.decode("\u0176\u0154\u0172\u014c\u017f\u013f\u0161\u0142\u0165\u0174\u0170\u0172\u017b\u0168\u0175\u0188\u014e\u0179\u0182\u0189\u017f\u018f\u0187\u0154\u018c\u0168\u0164\u0185\u0170\u019c\u015a\u0155\u0158\u0175\u018b\u0158\u01a3\u0198\u01a2\u017a\u017e\u01a2\u01a1\u0186\u017a\u01ab\u015e\u016b\u017d\u01b0\u018c\u019f\u0185\u017b\u0178\u0179",
                                (byte) 67, 66);
                        packedIntB[25] = CodedStrings.restore("\u0570\u054e\u056c\u0546\u0579\u0539\u055b\u053c\u055f\u056e\u0563\u053d\u0580\u0584\u0578\u055e\u053e\u0569\u0577\u0588\u0548\u0587\u0557\u0565\u055c\u055d\u055c\u054e\u0586\u0593\u058b\u0593\u0556\u0571\u058d\u0567\u0572\u0559\u0556\u057b\u056d\u0596\u059c\u057b\u0595\u0563\u0591\u0561\u0585\u0572\u05a0\u057b\u0586\u0585\u0572\u0573",
                                (byte) 67, 70);
                        packedIntB[26] = CipherStringDecryptor.decipher("\u04ef\u04cd\u04eb\u04c5\u04f8\u04b8\u04da\u04bb\u04de\u04ed\u04e9\u04eb\u04f4\u04e1\u04ee\u0501\u04c7\u04f2\u04fb\u0502\u04f8\u0504\u04d5\u04df\u04e0\u04e5\u04fa\u04e8\u0513\u0509\u0500\u0513\u04f1\u0506\u0515\u0519\u04f7\u04ee\u0517\u04eb\u04fc\u04f7\u04f3\u04da\u04db\u04fb\u051e\u0523\u0517\u0519\u0519\u04f3\u04f6\u04eb\u0500\u04fb\u052d\u051f\u0523\u0502\u050b\u04fc\u0500\u04f6",
                                (byte) 67, 67);
                        packedIntB[27] = ScrambledStrings.decipher("\u04ef\u04cd\u04eb\u04c5\u04f8\u04b8\u04da\u04bb\u04de\u04ed\u04e2\u04e1\u04e3\u04d3\u04bf\u04e3\u04e2\u04e0\u04e0\u04e7\u04e5\u0508\u04ca\u04cc\u04e7\u04db\u04c9\u04df\u04db\u04e5\u04fe\u04cf\u0514\u0510\u04ec\u04fa\u04db\u04fd\u0505\u04fa\u04e9\u050c\u051b\u0515\u0521\u0511\u050d\u04f0\u0501\u0528\u0514\u0501\u051b\u04fa\u04fe\u04e7\u050c\u04fe\u050a\u0502\u0532\u050d\u050b\u0516",
                                (byte) 67, 67);
                        break;
                    case 2:
                        packedIntB[0] = MaskedStrings.restore("\u0550\u0532\u0553\u0574\u0553\u0568\u0530\u0552\u0556\u057d\u054e\u0547",
                                (byte) 67, 70);
                        break;
                    case 4:
                        packedIntB[0] = ArmoredStrings.reveal("\u0569\u0569\u0568\u055a\u0545\u0556\u053c\u057b\u0560\u054e\u054b\u0573\u0561\u0566\u053e\u0567\u0572\u056a\u0565\u0544\u054c\u056d\u0587\u0585\u054a\u055e\u054d\u0549\u054f\u058e\u058d\u0580",
                                (byte) 67, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (final Throwable thrown) {
            // Any failure, checked crypto exceptions included, escapes unchecked. Because this
            // runs inside the static block, the class then fails to initialize.
            throw rethrow(thrown);
        }
    }
    
    @Override
    public void inject() {
        // The holder is built before anything else, so the listener and handlers created
        // afterwards can rely on it being set.
        this.nullableHandle = new ConfigHolder(plugin.getConfigProvider(),
                plugin.getCaptchaService(), plugin.getConfigHolder(), plugin.getEventRouter(), plugin.getCaptchaTask());
        final PluginConfigSource configSource = plugin.getListenerManager();
        // The listener gets this injector and the plugin's listener manager. The array argument's
        // length comes from packedIntA.
        plugin.registerListener(new JoinInjectListener(this, configSource), new ChatMessageType2[packedIntA]);
        try {
            // The first attempt runs synchronously. Any exception, including the unchecked ones
            // rethrown from reflection, falls to the retry path below.
            injectIntoServer();
        } catch (final Exception e) {
            // The warning text is looked up with a seed formed by XOR of two stored longs. The
            // same XOR-of-two-fields form appears at several call sites below.
            ConsoleLogger.warning(linkString18(zeroIntB, seedLongD ^ seedLongE));
            // The retry goes to the plugin scheduler, and the boolean taken from reverseFlag is
            // passed to runIfEnabled along with the task.
            plugin.getScheduler().runIfEnabled(reverseFlag != 0, () -> {
                try {
                    // Lets the compiler accept the catch below; injectIntoServer rethrows reflective errors unchecked.
                    if (false) {
                        throw (ReflectiveOperationException) null;
                    }
                    // The second attempt runs inside the scheduled task. A success logs a
                    // warning-level message and a reflective failure logs an error. Other
                    // exceptions leave the task uncaught.
                    injectIntoServer();
                    ConsoleLogger.warning(linkString19(packedInt18, packedLong76));
                } catch (final ReflectiveOperationException e2) {
                    ConsoleLogger.error(linkString20(packedInt120, packedInt91 ^ packedLong42));
                }
            });
        }
    }
    
    @Override
    public void onChannelCreated(final Channel channel, final BotSession botSession) {
        // The wrapper is inserted right after an existing named handler, under a new name. Netty
        // throws NoSuchElementException if the base name is missing and IllegalArgumentException
        // if the new name is already taken in this pipeline.
        channel.pipeline().addAfter(linkString21(packedInt135, packedInt88), linkString22(packedInt26, packedLong40 ^ packedLong50), new ChannelHandlerWrapper(botSession));
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method c.
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming seed is XORed with 14 and then with the same constant initCrypto uses. A
        // different seed gives a different DES key, and a wrong key normally fails at doFinal with
        // a padding error.
        final long key = (seed ^ 14L) ^ 0x8ce944087703579bL;
        // The cache is filled without locking. Two threads that miss at the same time both decrypt
        // the same slot with the same key and store equal strings.
        if (logSink[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] { 68, 69, 83, 47, 67, 66, 67, 47, 80, 75, 67, 83, 53, 80, 97, 100, 100, 105, 110, 103 }, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] { 68, 69, 83 }, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                // A missing cipher or key factory becomes an unchecked RuntimeException, which
                // ends the call-site lookup that triggered it.
                throw new RuntimeException(BootstrapTextsC.decode("\u0182\u018f\u018e\u0151\u0191\u018d\u0188\u0191\u019c\u018b\u0158\u018b\u0199\u01a0\u0196\u0190\u019e\u01a4\u0160\u04e7\u04e5\u04fb\u04f5\u04ca\u04fd\u04f2\u04f0\u04f6", (byte) 80, 66));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int idx = 1; idx < 8; ++idx) {
                keyBytes[idx] = (byte) (key << idx * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted, read as UTF-8 and cached at the same index.
            // So index must be valid for both packedIntB and logSink.
            logSink[index] = new String(cipher.doFinal(Base64.getDecoder().decode(packedIntB[index])), StandardCharsets.UTF_8);
        }
        return logSink[index];
    }

    // Bootstrap for the string call sites: binds them to the decrypting method a.
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // Finds the static decrypting method by a name built from a one-byte table and by a
            // descriptor string decoded at run time. asType then adapts it to the call site's
            // type. The name argument s is not used to pick the target.
            return new MutableCallSite((lookup.findStatic(NettyInjector.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CipherStringDecryptor.decode("\u0145\u0167\u0169\u0149\u016d\u018c\u0184\u019a\u0186\u0155\u0193\u0189\u0197\u0191\u015a\u017f\u01a1\u01a0\u0198\u019e\u0198\u016d", (byte) 79, 66), NettyInjector.class.getClassLoader()))).asType(type));
        } catch (Exception e) {
            // The failure message includes the requested name and method type, and the original
            // exception is kept as the cause.
            throw new RuntimeException(PathStringC.decode("\u0180\u018d\u018c\u014f\u018f\u018b\u0186\u018f\u019a\u0189\u0156\u0189\u0197\u019e\u0194\u018e\u019c\u01a2\u015e\u04e5\u04e3\u04f9\u04f3\u04c8\u04fb\u04f0\u04ee\u04f4\u0173", (byte) 79, 65) + s + CaptchaTexts.decode("\u0545", (byte) 79, 70) + type.toString(), e);
        }
    }
    
    @Override
    public void uninject() {
        // A true flag makes later calls return without touching any pipeline.
        if (this.injected) {
            return;
        }
        // The flag is set before the channels are cleaned, from whether packedInt25 is non-zero.
        this.injected = (packedInt25 != 0);
        // Each online player's channel is resolved by reflection. If getChannel throws for one
        // player, the loop stops and the rest of uninject, removeHandlers included, is skipped.
        for (final Player player : OnlinePlayers.getOnlinePlayers2()) {
            final Channel channel = getChannel(player);
            channel.eventLoop().execute(() -> {
                final ChannelPipeline pipeline = channel.pipeline();
                // Netty's toMap returns a copy of the name-to-handler map, so removing entries
                // during forEach does not disturb the iteration. Only names that start with the
                // decrypted prefix are removed.
                pipeline.toMap().keySet().stream().filter(s -> s.startsWith(linkString23(packedInt08, packedInt110 ^ packedInt99))).forEach(pipeline::remove);
            });
        }
        // Runs after the per-player removals have been queued. Its own removals are also queued on
        // each listening channel's event loop.
        this.removeHandlers();
    }
    
    public Channel getChannel(final Player player) {
        try {
            // The chain goes player, then the object from invokePlayerMethod, then
            // playerConnectionField, then connectionField, then channelField. Each hop needs the
            // class resolved in the static block.
            final Object playerConnection = playerConnectionField.get(ClassResolver.invokePlayerMethod(player));
            final Object networkManager = connectionField.get(playerConnection);
            return (Channel)channelField.get(networkManager);
        } catch (final ReflectiveOperationException e) {
            // Reflective failures are wrapped unchecked, with a decrypted message followed by the
            // player's string form.
            throw new RuntimeException(linkString24(packedLong44, packedInt94 ^ tempLong) + player, e);
        }
    }
    
    private void injectIntoServer() {
        try {
            // The server connection object is read from the server instance through a field
            // declared on stateClass, so the running server must be an instance of that class.
            final Object serverObj = serverConnectionField.get(Bukkit.getServer());
            final Object connectionList = connectionListField.get(serverObj);
            // The loop flag starts from packedLong43, and the while loop below keeps running while
            // it is non-zero.
            int pending = NettyInjector.packedLong43;
            if (NettyInjector.connectionListMethod != null) {
                // An argument array sized by packedLong97 carries the connection object at
                // zeroIndex. The null receiver means the method is invoked as static.
                final Object[] arguments = new Object[packedLong97];
                arguments[zeroIndex] = connectionList;
                this.channelFutures = (List<Object>)NettyInjector.connectionListMethod.invoke(null, arguments);
            }
            // Handlers are created only after the reflective reads above succeed. If those reads
            // fail, injectionHandler stays null and removeHandlers does nothing.
            this.initHandlers();
            // The search starts at List-field index packedLong90, and each loop round moves to the
            // next List-typed field of the connection class.
            int i = NettyInjector.packedLong90;
            // Walks the List fields of the server connection until one holds the bound channel futures.
            while (pending != 0) {
                // Asks for the i-th field of type List on the connection's runtime class. A null
                // result means the List fields ran out before the loop ended.
                final Field listField = MethodLookup.findFieldByTypeAndIndex(connectionList.getClass(), List.class, i);
                if (listField == null) {
                    // The message names the index that failed and the class that was searched.
                    throw new RuntimeException(linkString25(packedInt139 & decodedNames, packedLong29) + i + linkString26(NettyInjector.packedInt65 & packedInt83, packedInt102) + connectionList.getClass().getCanonicalName() + linkString27(packedLong58, packedLong70 ^ packedInt54));
                }
                // Iteration stops at the first element that is not a ChannelFuture. An empty list,
                // or one that starts with something else, leaves pending unchanged and moves on to
                // the next field.
                for (final Object object : (List<?>)listField.get(connectionList)) {
                    if (!(object instanceof ChannelFuture)) {
                        break;
                    }
                    final ChannelFuture future = (ChannelFuture)object;
                    final Channel channel = future.channel();
                    // The channel is recorded before its pipeline is changed, so removeHandlers
                    // also covers a channel where addFirst went on to fail.
                    injectedChannels.add(channel);
                    final ChannelPipeline pipeline = channel.pipeline();
                    final ChannelHandler[] handlers = new ChannelHandler[packedLong33];
                    handlers[packedLong67] = injectionHandler;
                    // The handler array is sized by packedLong33 with the filter at packedLong67.
                    // addFirst puts the filter ahead of every existing handler, so it sees inbound
                    // events first. No name is given, so Netty makes one up.
                    pipeline.addFirst(handlers);
                    // Once a future has been handled, pending takes packedInt67's value, which
                    // decides whether the walk continues to the next List field.
                    pending = packedInt67;
                }
                ++i;
            }
        } catch (final Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        // Generic erasure makes this cast unchecked, so any throwable leaves without a throws
        // clause. Callers write throw rethrow(x) so the compiler knows that path ends.
        throw (T) thrown;
    }
    
    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle, or a stored linkage error that is thrown again on
        // every later use.
        CallSiteCache cell = CallSiteCache.cells.get(1);
        if (cell == null) {
            try {
                // The handle targets c with the (Lookup, String, MethodType) to Object shape built
                // by bootstrapType.
                cell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(NettyInjector.class, "c", bootstrapType()), null);
            } catch (final ReflectiveOperationException error) {
                // Reflective lookup failures are turned into the matching LinkageError and cached,
                // so later calls fail the same way without a new lookup.
                cell = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches c's parameter list exactly. findStatic fails if c's signature changes without
        // this changing too.
        final Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringType() {
        // The (int, long) to String shape of a(); bootstrapSite checks that the linked target has
        // exactly this type.
        final Class<?>[] parameters = { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    // Each linkString resolves its string through a lazily bootstrapped, cached call site.
    private static String linkString0(final int ordinal, final long seed) {
        // Cell 0 belongs to this site. linkString1 to linkString27 use cells 2 to 28, and cell 1
        // is kept for the bootstrap handle.
        CallSiteCache cell = CallSiteCache.cells.get(0);
        if (cell == null) {
            try {
                // The bootstrap receives a lookup, a name text and the string type. c uses the
                // name only in its error message, so sites that share a name text still resolve
                // independently by cell.
                cell = CallSiteCache.keep(0, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (final LinkageError error) {
                // A linking error is stored in the cell, so this site throws that same error on
                // every call instead of retrying.
                cell = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types (int, long) to String, which bootstrapSite has
            // already checked. The call runs a(ordinal, seed), which decrypts once and returns the
            // cached string afterwards.
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            // Checked throwables from invokeExact are passed on unchecked.
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString1(final int ordinal, final long seed) {
        // Cell 2; used for the message thrown when ClassResolver.playerClass is null.
        CallSiteCache cell = CallSiteCache.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(2, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString2(final int ordinal, final long seed) {
        // Cell 3; used for the message thrown when ClassResolver.stateClass is null.
        CallSiteCache cell = CallSiteCache.cells.get(3);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(3, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString3(final int ordinal, final long seed) {
        // Cell 4; gives the first candidate class name tried for nettyFieldOwner.
        CallSiteCache cell = CallSiteCache.cells.get(4);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(4, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e89", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString4(final int ordinal, final long seed) {
        // Cell 5; gives the second candidate name for nettyFieldOwner, stored at index
        // packedInt137.
        CallSiteCache cell = CallSiteCache.cells.get(5);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(5, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8c", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString5(final int ordinal, final long seed) {
        // Cell 6; gives the message thrown when neither candidate name resolves nettyFieldOwner.
        CallSiteCache cell = CallSiteCache.cells.get(6);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(6, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e8f", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString6(final int ordinal, final long seed) {
        // Cell 7; gives the first candidate name tried for serverClass.
        CallSiteCache cell = CallSiteCache.cells.get(7);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(7, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e92", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString7(final int ordinal, final long seed) {
        // Cell 8; gives the second candidate name tried for serverClass.
        CallSiteCache cell = CallSiteCache.cells.get(8);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(8, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e95", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString8(final int ordinal, final long seed) {
        // Cell 9; gives the message thrown when serverClass cannot be resolved from its
        // candidates.
        CallSiteCache cell = CallSiteCache.cells.get(9);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(9, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e98", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(9, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString9(final int ordinal, final long seed) {
        // Cell 10; gives the message thrown inside the fallback search when
        // ClassResolver.itemClass is null.
        CallSiteCache cell = CallSiteCache.cells.get(10);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(10, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(10, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString10(final int ordinal, final long seed) {
        // Cell 11; gives the first candidate name tried for connectionClass.
        CallSiteCache cell = CallSiteCache.cells.get(11);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(11, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e9b", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(11, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString11(final int ordinal, final long seed) {
        // Cell 12; gives the second candidate name tried for connectionClass.
        CallSiteCache cell = CallSiteCache.cells.get(12);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(12, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e9e", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(12, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString12(final int ordinal, final long seed) {
        // Cell 13; gives the message thrown when neither the names nor the fallback search find
        // connectionClass.
        CallSiteCache cell = CallSiteCache.cells.get(13);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(13, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3ea1", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(13, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString13(final int ordinal, final long seed) {
        // Cell 14; gives the message thrown when playerConnectionField is not found on
        // playerFieldClass.
        CallSiteCache cell = CallSiteCache.cells.get(14);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(14, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3ea4", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(14, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString14(final int ordinal, final long seed) {
        // Cell 15; gives the message thrown when connectionField is found neither on playerClass
        // nor on its superclass.
        CallSiteCache cell = CallSiteCache.cells.get(15);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(15, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3ea7", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(15, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString15(final int ordinal, final long seed) {
        // Cell 16; gives the message thrown when channelField is not found on nettyFieldOwner.
        CallSiteCache cell = CallSiteCache.cells.get(16);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(16, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3eaa", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(16, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString16(final int ordinal, final long seed) {
        // Cell 17; gives the message thrown when serverConnectionField is not found on stateClass.
        CallSiteCache cell = CallSiteCache.cells.get(17);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(17, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3ead", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(17, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString17(final int ordinal, final long seed) {
        // Cell 18; gives the message thrown when connectionListField is not found on serverClass.
        CallSiteCache cell = CallSiteCache.cells.get(18);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(18, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3eb0", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(18, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString18(final int ordinal, final long seed) {
        // Cell 19; gives the warning logged when the first injection attempt in inject fails.
        CallSiteCache cell = CallSiteCache.cells.get(19);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(19, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(19, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString19(final int ordinal, final long seed) {
        // Cell 20; gives the warning logged after the scheduled retry succeeds.
        CallSiteCache cell = CallSiteCache.cells.get(20);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(20, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(20, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString20(final int ordinal, final long seed) {
        // Cell 21; gives the error logged when the scheduled retry fails with a reflective
        // exception.
        CallSiteCache cell = CallSiteCache.cells.get(21);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(21, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(21, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString21(final int ordinal, final long seed) {
        // Cell 22; gives the existing handler name that onChannelCreated inserts after.
        CallSiteCache cell = CallSiteCache.cells.get(22);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(22, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(22, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString22(final int ordinal, final long seed) {
        // Cell 23; gives the name under which onChannelCreated adds its wrapper. It must not clash
        // with a name already in the pipeline.
        CallSiteCache cell = CallSiteCache.cells.get(23);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(23, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(23, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString23(final int ordinal, final long seed) {
        // Cell 24; gives the name prefix uninject matches when it strips handlers from player
        // pipelines.
        CallSiteCache cell = CallSiteCache.cells.get(24);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(24, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(24, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString24(final int ordinal, final long seed) {
        // Cell 25; gives the start of the message when getChannel's reflective reads fail.
        CallSiteCache cell = CallSiteCache.cells.get(25);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(25, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(25, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString25(final int ordinal, final long seed) {
        // Cell 26; gives the first part of the message thrown when the List fields run out during
        // injection.
        CallSiteCache cell = CallSiteCache.cells.get(26);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(26, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(26, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString26(final int ordinal, final long seed) {
        // Cell 27; gives the middle part of that message, placed between the failing index and the
        // class name.
        CallSiteCache cell = CallSiteCache.cells.get(27);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(27, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e83", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(27, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    private static String linkString27(final int ordinal, final long seed) {
        // Cell 28; gives the final part of that message, and is the highest cell in the 29-slot
        // array.
        CallSiteCache cell = CallSiteCache.cells.get(28);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(28, CallSiteCache.bootstrapSite(bootstrapHandle(), MethodHandles.lookup(), "\u3e86", stringType()), null);
            } catch (final LinkageError error) {
                cell = CallSiteCache.keep(28, null, error);
            }
        }
        try {
            return (String)((CallSite)cell.get()).getTarget().invokeExact(ordinal, seed);
        } catch (final Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
    
    /**
     * One memo cell per call site, holding either a linked value or the linkage error that stopped
     * it. Cells live in a shared array indexed by site number.
     */
    private static final class CallSiteCache
    {
        /**
         * Created with 29 slots in the static block below. Every index used above, 0 to 28, must
         * fall inside that size.
         */
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;
        
        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        /**
         * compareAndSet fills an empty slot only, so the first writer wins. Return reads the slot
         * back, so two threads that link the same site at once both use the single stored cell.
         */
        static CallSiteCache keep(final int cell, final Object value, final LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }
        
        Object get() {
            // A stored error is thrown on every call, so a site that failed to link keeps failing
            // the same way.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static Object bootstrapSite(final MethodHandle bootstrap, final Object... arguments) {
            try {
                // The bootstrap is called with the lookup, the name and the expected type as its
                // three arguments.
                final Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the expected MethodType. A target of any other type is rejected
                // here, before invokeExact could fail later with a less clear error.
                if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (final Error error) {
                throw error;
            }
            catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static Object constant(final MethodHandle bootstrap, final Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (final Error error) {
                throw error;
            }
            catch (final Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }
        
        static LinkageError failure(final ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as it is, so the original error reaches callers.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError)thrown.getCause();
            }
            // The default is IncompatibleClassChangeError. The checks below replace it for access,
            // missing-method and missing-field failures, and the last match wins.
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
            // The cause becomes the exception's own cause when there is one, and the exception
            // itself otherwise.
            error.initCause((thrown.getCause() == null) ? thrown : thrown.getCause());
            return error;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T
        {
            // Same unchecked rethrow as the outer class's rethrow, used after a failed
            // invokeExact.
            throw (T) thrown;
        }
        
        static
        {
            // Sized to one more than the highest cell index, which is 28.
            cells = new AtomicReferenceArray<CallSiteCache>(29);
        }
    }

    static {
        // Expressions like x >>> n | x << -n rotate right by n, because Java masks int shift
        // counts to five bits. ~n + 1 is just -n; for n = 5, ~5 + 1 = -6 + 1 = -5. All these
        // assignments must run before the table allocations and initCrypto below, which read
        // lengths, indices and seeds from them.
        NettyInjector.seedLongE = Long.reverse(8070450532247928832L);
        NettyInjector.reverseFlag = Integer.reverse(0);
        NettyInjector.packedInt25 = (16384 >>> 238 | 16384 << -238) & -1;
        NettyInjector.packedIntA = (0 >>> 251 | 0 << -251) & -1;
        NettyInjector.packedLong43 = (2097152 >>> 53 | 2097152 << -53);
        NettyInjector.packedLong97 = (256 >>> 136 | 256 << -136) & -1;
        NettyInjector.zeroIndex = Integer.reverse(0);
        NettyInjector.packedLong90 = (0 >>> 5 | 0 << ~5 + 1) & -1;
        NettyInjector.packedInt139 = Integer.reverse(Integer.MIN_VALUE);
        NettyInjector.decodedNames = Integer.reverse(-1);
        NettyInjector.packedLong29 = Long.reverse(4302396112606309791L);
        NettyInjector.packedInt65 = (262144 >>> 177 | 262144 << ~177 + 1) & -1;
        NettyInjector.packedInt83 = Integer.reverse(-1);
        NettyInjector.packedInt102 = Long.reverse(4302396112606309791L);
        NettyInjector.packedLong58 = Integer.reverse(-1073741824);
        NettyInjector.packedLong70 = Long.reverse(5455317617213156767L);
        NettyInjector.packedInt54 = Long.reverse(8070450532247928832L);
        NettyInjector.packedLong33 = Integer.reverse(Integer.MIN_VALUE);
        NettyInjector.zeroIntB = (0 >>> 242 | 0 << -242) & -1;
        NettyInjector.seedLongD = Long.reverse(5455317617213156767L);
        NettyInjector.packedLong67 = Integer.reverse(0);
        NettyInjector.packedInt67 = Integer.reverse(0);
        NettyInjector.packedLong44 = (1048576 >>> 82 | 1048576 << -82);
        NettyInjector.packedInt94 = Long.reverse(5455317617213156767L);
        NettyInjector.tempLong = Long.reverse(8070450532247928832L);
        NettyInjector.packedInt135 = (2560 >>> 201 | 2560 << ~201 + 1) & -1;
        NettyInjector.packedInt88 = Long.reverse(4302396112606309791L);
        NettyInjector.packedInt26 = (3072 >>> 201 | 3072 << ~201 + 1) & -1;
        NettyInjector.packedLong40 = Long.reverse(5455317617213156767L);
        NettyInjector.packedLong50 = Long.reverse(8070450532247928832L);
        NettyInjector.packedInt08 = Integer.reverse(-536870912);
        NettyInjector.packedInt110 = Long.reverse(5455317617213156767L);
        NettyInjector.packedInt99 = Long.reverse(8070450532247928832L);
        NettyInjector.packedInt18 = (524288 >>> 16 | 524288 << -16) & -1;
        NettyInjector.packedLong76 = Long.reverse(4302396112606309791L);
        NettyInjector.packedInt120 = Integer.reverse(-1879048192);
        NettyInjector.packedInt91 = Long.reverse(5455317617213156767L);
        NettyInjector.packedLong42 = Long.reverse(8070450532247928832L);
        NettyInjector.packedInt73 = Integer.reverse(1342177280);
        NettyInjector.packedLong83 = Long.reverse(5455317617213156767L);
        NettyInjector.packedInt01 = Long.reverse(8070450532247928832L);
        NettyInjector.packedInt32 = Integer.reverse(1073741824);
        NettyInjector.packedLong53 = 0 >>> 30 | 0 << -30;
        NettyInjector.packedInt134 = Integer.reverse(Integer.MIN_VALUE);
        NettyInjector.packedInt34 = Integer.reverse(0);
        NettyInjector.packedInt92 = 33554432 >>> 249 | 33554432 << -249;
        NettyInjector.packedInt30 = Integer.reverse(0);
        NettyInjector.packedLong55 = 8 >>> 35 | 8 << ~35 + 1;
        NettyInjector.packedInt21 = (0 >>> 240 | 0 << ~240 + 1) & -1;
        NettyInjector.packedInt14 = Integer.reverse(Integer.MIN_VALUE);
        NettyInjector.packedInt11 = Integer.reverse(Integer.MIN_VALUE);
        NettyInjector.packedLong20 = Integer.reverse(0);
        NettyInjector.packedLong36 = 7 >>> 158 | 7 << -158;
        NettyInjector.packedInt53 = Integer.reverse(939524096);
        NettyInjector.packedInt106 = Integer.reverse(-805306368);
        NettyInjector.packedInt52 = Long.reverse(5455317617213156767L);
        NettyInjector.packedLong71 = Long.reverse(8070450532247928832L);
        NettyInjector.packedLong88 = (-2147483647 >>> 221 | -2147483647 << -221) & -1;
        NettyInjector.packedInt02 = Long.reverse(4302396112606309791L);
        NettyInjector.packedInt109 = Integer.reverse(-1342177280);
        NettyInjector.packedInt24 = Long.reverse(5455317617213156767L);
        NettyInjector.packedLong26 = Long.reverse(8070450532247928832L);
        NettyInjector.packedInt126 = (128 >>> 6 | 128 << -6) & -1;
        NettyInjector.packedInt140 = Integer.reverse(0);
        NettyInjector.packedInt64 = Integer.reverse(1879048192);
        NettyInjector.packedInt117 = Long.reverse(5455317617213156767L);
        NettyInjector.packedLong03 = Long.reverse(8070450532247928832L);
        NettyInjector.packedInt137 = Integer.reverse(Integer.MIN_VALUE);
        NettyInjector.packedInt06 = (61440 >>> 76 | 61440 << ~76 + 1) & -1;
        NettyInjector.packedInt131 = Integer.reverse(-1);
        NettyInjector.packedInt43 = Long.reverse(4302396112606309791L);
        NettyInjector.packedLong01 = (131072 >>> 205 | 131072 << -205) & -1;
        NettyInjector.packedLong25 = Long.reverse(5455317617213156767L);
        NettyInjector.packedInt122 = Long.reverse(8070450532247928832L);
        NettyInjector.packedInt129 = Integer.reverse(1073741824);
        NettyInjector.packedInt146 = 0 >>> 207 | 0 << -207;
        NettyInjector.packedLong23 = 8704 >>> 73 | 8704 << -73;
        NettyInjector.packedLong39 = Long.reverse(5455317617213156767L);
        NettyInjector.packedInt49 = Long.reverse(8070450532247928832L);
        NettyInjector.packedInt50 = Integer.reverse(Integer.MIN_VALUE);
        NettyInjector.packedInt93 = Integer.reverse(1207959552);
        NettyInjector.packedInt77 = Long.reverse(5455317617213156767L);
        NettyInjector.packedLong85 = Long.reverse(8070450532247928832L);
        NettyInjector.packedInt108 = Integer.reverse(-939524096);
        NettyInjector.packedInt12 = Long.reverse(5455317617213156767L);
        NettyInjector.packedInt121 = Long.reverse(8070450532247928832L);
        NettyInjector.packedLong95 = Integer.reverse(1073741824);
        NettyInjector.packedInt101 = (0 >>> 225 | 0 << -225) & -1;
        NettyInjector.packedInt16 = 2560 >>> 135 | 2560 << -135;
        NettyInjector.packedLong05 = Long.reverse(5455317617213156767L);
        NettyInjector.packedLong35 = Long.reverse(8070450532247928832L);
        NettyInjector.packedInt17 = (8192 >>> 13 | 8192 << -13) & -1;
        NettyInjector.packedInt89 = (22020096 >>> 180 | 22020096 << ~180 + 1) & -1;
        NettyInjector.packedLong16 = Long.reverse(5455317617213156767L);
        NettyInjector.packedLong13 = Long.reverse(8070450532247928832L);
        NettyInjector.packedInt29 = (738197504 >>> 249 | 738197504 << ~249 + 1);
        NettyInjector.packedInt10 = Long.reverse(4302396112606309791L);
        NettyInjector.packedLong32 = Integer.reverse(0);
        NettyInjector.packedInt63 = 5888 >>> 200 | 5888 << -200;
        NettyInjector.packedInt112 = Long.reverse(4302396112606309791L);
        NettyInjector.packedLong24 = 0 >>> 138 | 0 << ~138 + 1;
        NettyInjector.packedLong45 = Integer.reverse(0);
        NettyInjector.packedInt13 = 50331648 >>> 117 | 50331648 << ~117 + 1;
        NettyInjector.packedInt90 = Long.reverse(5455317617213156767L);
        NettyInjector.packedInt105 = Long.reverse(8070450532247928832L);
        NettyInjector.packedLong92 = Integer.reverse(0);
        NettyInjector.packedLong30 = Integer.reverse(-1744830464);
        NettyInjector.packedInt75 = Long.reverse(5455317617213156767L);
        NettyInjector.packedInt97 = Long.reverse(8070450532247928832L);
        NettyInjector.packedInt66 = 0 >>> 249 | 0 << -249;
        NettyInjector.packedLong96 = Integer.reverse(1476395008);
        NettyInjector.packedInt98 = Long.reverse(4302396112606309791L);
        NettyInjector.packedInt86 = 0 >>> 252 | 0 << -252;
        NettyInjector.packedInt60 = Integer.reverse(-671088640);
        NettyInjector.packedLong27 = Long.reverse(4302396112606309791L);
        NettyInjector.packedLong48 = 134217728 >>> 155 | 134217728 << ~155 + 1;
        NettyInjector.packedInt46 = Integer.reverse(0);
        // The cache and the ciphertext table are allocated here, and a(index) indexes both with
        // the same number.
        NettyInjector.logSink = new String[packedLong36];
        NettyInjector.packedIntB = new String[packedInt53];
        // The ciphertext table must be filled before the first linkString call below, or a() would
        // decode a null slot.
        initCrypto();
        // Each required class is checked in turn. A throw here aborts class initialization, and
        // later uses of the class then fail with NoClassDefFoundError.
        if (ClassResolver.playerFieldClass == null) {
            throw new RuntimeException(linkString0(packedInt106, packedInt52 ^ packedLong71));
        }
        if (ClassResolver.playerClass == null) {
            throw new RuntimeException(linkString1(packedLong88, packedInt02));
        }
        if (ClassResolver.stateClass == null) {
            throw new RuntimeException(linkString2(packedInt109, packedInt24 ^ packedLong26));
        }
        // A candidate list sized by packedInt126; findClass is given every name, and its null
        // result is treated as none found.
        final String[] classNamesA = new String[packedInt126];
        classNamesA[NettyInjector.packedInt140] = linkString3(packedInt64, packedInt117 ^ packedLong03);
        classNamesA[NettyInjector.packedInt137] = linkString4(NettyInjector.packedInt06 & NettyInjector.packedInt131, packedInt43);
        // The static final field is assigned inside the condition, and the throw branch lets Java
        // accept the path where it stays unassigned.
        if ((nettyFieldOwner = ClassResolver.findClass(classNamesA)) == null) {
            throw new RuntimeException(linkString5(packedLong01, packedLong25 ^ packedInt122));
        }
        // The second candidate list, this time for serverClass, is built the same way.
        final String[] classNamesB = new String[packedInt129];
        classNamesB[NettyInjector.packedInt146] = linkString6(packedLong23, packedLong39 ^ packedInt49);
        classNamesB[NettyInjector.packedInt50] = linkString7(packedInt93, packedInt77 ^ packedLong85);
        if ((serverClass = ClassResolver.findClass(classNamesB)) == null) {
            throw new RuntimeException(linkString8(packedInt108, packedInt12 ^ packedInt121));
        }
        // Fallback lookup: a public return type with a single constructor taking the item class and a method (InetAddress, int).
        final Callable<Class<?>> callable = () -> {
            // The fallback fails at once when the item class was not resolved, and that exception
            // is passed on through the Callable.
            if (ClassResolver.itemClass == null) {
                throw new RuntimeException(linkString9(packedInt73, packedLong83 ^ packedInt01));
            }
            else {
                // Only public declared methods of itemClass are used, and their return types
                // become the candidates. Whether a candidate passes the constructor-count test
                // depends on the low bit of packedInt11 or packedLong20.
                return Arrays.stream(ClassResolver.itemClass.getDeclaredMethods()).filter(method -> Modifier.isPublic(method.getModifiers())).map(Method::getReturnType).filter(candidate -> (candidate.getConstructors().length == NettyInjector.packedInt14) ? ((NettyInjector.packedInt11 & 0x1) != 0x0) : ((NettyInjector.packedLong20 & 0x1) != 0x0)).filter(candidate -> {
                    // Reads the parameters of the constructor at index packedInt34, then compares
                    // its parameter count and the type of the parameter at packedInt30 with
                    // itemClass.
                    final Parameter[] parameters = candidate.getConstructors()[NettyInjector.packedInt34].getParameters();
                    if (parameters.length == packedInt92 && parameters[NettyInjector.packedInt30].getType().equals(ClassResolver.itemClass)) {
                        return (NettyInjector.packedLong55 & 0x1) != 0x0;
                    }
                    else {
                        return (NettyInjector.packedInt21 & 0x1) != 0x0;
                    }
                }).filter(candidate -> {
                    final Method[] methods = candidate.getDeclaredMethods();
                    // Arrays.equals compares the parameter types in order, so a method taking
                    // (int, InetAddress) does not match the InetAddress-then-int array.
                    return Arrays.stream(methods).anyMatch(method -> {
                        final Class<?>[] parameterTypes = method.getParameterTypes();
                        final Class<?>[] expectedTypes = new Class[packedInt32];
                        expectedTypes[packedLong53] = InetAddress.class;
                        expectedTypes[packedInt134] = Integer.TYPE;
                        return Arrays.equals(parameterTypes, expectedTypes);
                    });
                }).findFirst().orElse(null);
            }
        };
        final String[] classNamesC = new String[packedLong95];
        classNamesC[NettyInjector.packedInt101] = linkString10(packedInt16, packedLong05 ^ packedLong35);
        classNamesC[NettyInjector.packedInt17] = linkString11(packedInt89, packedLong16 ^ packedLong13);
        // The raw Callable cast hands the fallback to findClassOrFallback along with the name
        // list.
        if ((connectionClass = ClassResolver.findClassOrFallback((Callable)callable, classNamesC)) == null) {
            throw new RuntimeException(linkString12(packedInt29, packedInt10));
        }
        // The lookup is by field type and by index among fields of that type, with index
        // packedLong32.
        if ((playerConnectionField = MethodLookup.findFieldByTypeAndIndex(ClassResolver.playerFieldClass, ClassResolver.playerClass, packedLong32)) == null) {
            throw new RuntimeException(linkString13(packedInt63, packedInt112));
        }
        Field field;
        // The field is looked up on playerClass first and then on its direct superclass. The error
        // is thrown only when both return null.
        if ((field = MethodLookup.findFieldByTypeAndIndex(ClassResolver.playerClass, NettyInjector.nettyFieldOwner, packedLong24)) == null && (field = MethodLookup.findFieldByTypeAndIndex(ClassResolver.playerClass.getSuperclass(), NettyInjector.nettyFieldOwner, packedLong45)) == null) {
            throw new RuntimeException(linkString14(packedInt13, packedInt90 ^ packedInt105));
        }
        // A local variable is used because a static final field cannot be assigned on both sides
        // of the condition above.
        connectionField = field;
        // The Channel field is searched on nettyFieldOwner, which is the same class
        // connectionField's values are typed as.
        if ((channelField = MethodLookup.findFieldByTypeAndIndex(NettyInjector.nettyFieldOwner, Channel.class, packedLong92)) == null) {
            throw new RuntimeException(linkString15(packedLong30, packedInt75 ^ packedInt97));
        }
        // The server connection field is located by its type, serverClass, on stateClass.
        if ((serverConnectionField = MethodLookup.findFieldByTypeAndIndex(ClassResolver.stateClass, NettyInjector.serverClass, packedInt66)) == null) {
            throw new RuntimeException(linkString16(packedLong96, packedInt98));
        }
        // This field links the server connection to the connectionClass instance that
        // injectIntoServer walks.
        if ((connectionListField = MethodLookup.findFieldByTypeAndIndex(NettyInjector.serverClass, NettyInjector.connectionClass, packedInt86)) == null) {
            throw new RuntimeException(linkString17(packedInt60, packedLong27));
        }
        // A parameter list sized by packedLong48 with connectionClass at packedInt46, used to look
        // up a method that returns a List.
        final Class<?>[] parameterTypes = new Class[packedLong48];
        parameterTypes[packedInt46] = NettyInjector.connectionClass;
        // There is no null check here: a missing method leaves connectionListMethod null, and
        // injectIntoServer skips that call.
        connectionListMethod = MethodLookup.findMethod(NettyInjector.connectionClass, null, List.class, parameterTypes);
    }
}

package com.prisarel.antibot;

import com.prisarel.antibot.api.nAntiBotAPIHolder;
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

import lombok.Generated;

public class AntiBotPlugin extends DelegatingWrapper implements Callback {

    private static long key46;
    private static long keyMask43;
    private static long key4;
    private static long key14;
    private static int indexMask25;
    private static long stringKey;
    private static int indexMask9;
    private static long keyMask13;
    private static int indexMask7;
    private static long key49;
    private static int index27;
    private static long key15;
    private static long key1;
    private static int argCount41;
    private static int argCount17;
    private static long keyMask10;
    private static long keyMask33;
    private static int index56;
    private static long key40;
    private static int argCount54;
    private static int indexMask24;
    private static int index2;
    private static int index50;
    private static int index40;
    private static long keyMask20;
    private static int index43;
    private static int index13;
    private static int index48;
    private static int index20;
    private static long key54;
    private static long key7;
    private static long key11;
    private static int indexMask2;
    private static int indexMask38;
    private static long key52;
    private static int index44;
    private static int argCount31;
    private static int index17;
    private static long key47;
    private static long keyMask42;
    private static long key9;
    private static int argCount19;
    private static int indexMask49;
    private static int argCount50;
    private static long keyMask4;
    private static int index21;
    private static int index30;
    private static int argCount52;
    private static int argCount37;
    private static long key53;
    private static int index49;
    private static long key27;
    private static int argCount42;
    private static long keyMask17;
    private static long key48;
    private static long key42;
    private static long keyMask31;
    private static int index36;
    private static long key25;
    private static int configureFlag;
    private static long key50;
    private static long key55;
    private static long connectionFailureDelay;
    private static long keyMask37;
    private static long key34;
    private static long key8;
    private static int index24;
    private static int index51;
    private static int argCount48;
    private static int indexMask50;
    private static long keyMask36;
    private static int index28;
    private static long keyMask14;
    private static int index31;
    private static long keyMask6;
    private static int indexMask8;
    private static long keyMask29;
    private static int argCount46;
    private static int loadFlag;
    private static int index15;
    private static int argCount14;
    private static int index25;
    private static long keyMask18;
    private static int index6;
    private static int index1;
    private static int index54;
    private static long key28;
    private static long keyMask27;
    private static int argCount44;
    private static int argCount11;
    private static long key36;
    private static int index9;
    private static int argCount20;
    private static long key10;
    private static int argCount4;
    private static int index46;
    private static long outdatedWarningDelay;
    private static int index55;
    private static long key12;
    private static int encryptedTextsSize;
    private static int indexMask19;
    private static long key37;
    private static int listenerArgCount;
    private static long keyMask53;
    private static long key13;
    private static int index4;
    private static long key24;
    private static int index39;
    private static int index33;
    private static int index32;
    private static int index23;
    private static int index3;
    private static int index0 = Integer.reverse(0);
    private static long keyMask16;
    private static long key21;
    private static int index19;
    private static long key18;
    private static long keyMask39;
    private static long keyMask3;
    private static int index35;
    private static int indexMask5;
    private static int index38;
    private static int argCount12;
    private static long key38;
    private static int argCount5;
    private static int index34;
    private static int index12;
    private static int index26;
    private static long key2;
    private static int argCount53;
    private static int index45;
    private static long key19;
    private static int index42;
    private static long key29;
    private static long keyMask15;
    private static int index29;
    private static long keyMask32;
    private static int index37;
    private static long key6;
    private static int argCount49;
    private static int argCount51;
    private static String[] encryptedTexts;
    private static int argCount21;
    private static long key44;
    private static long key26;
    private static int index18;
    private static int indexMask1;
    private static long key33;
    private static long key35;
    private static int argCount15;
    private static int index53;
    private static long captchaFailureDelay;
    private static long key41;
    private static int decryptedCacheSize;
    private static long keyMask47;
    private static long key16;
    private static long key32;
    private static int index16;
    private static int index41;
    private static int argCount43;
    private static int index8;
    private static int argCount6;
    private static long key0;
    private static int indexMask56;
    private static int argCount7;
    private static int indexMask0 = -1 >>> 186 | -1 << ~186 + 1;
    private static long keyMask55;
    private static int argCount13;
    private static int argCount45;
    private static int index7;
    private static int index10;
    private static long key45;
    private static int indexMask40;
    private static long key56;
    private static int argCount10;
    private static long key31;
    private static long key43;
    private static int argCount18;
    private static int index11;
    private static int index52;
    private static long keyMask45;
    private static long keyMask22;
    private static long key39;
    private static long keyMask23;
    private static int index22;
    private static int indexMask46;
    private static long key17;
    private static long key23;
    private static int index47;
    private static long key20;
    private static int argCount3;
    private static long key5;
    private static int argCount1;
    private static long key3;
    private static String[] decryptedCache;
    private static int index5;
    private static int index14;
    private static long keyMask48;
    private static long key30;
    private static int argCount16;
    private static int argCount34;
    private static long key51;
    private static int argCount47;
    private static long key22;
    private static long keyMask35;
    private static int argCount2;

    private final com.prisarel.antibot.bootstrap.ConnectionHandler bootstrap;
    private final long startTime = System.currentTimeMillis();
    private final JoinTracker cache = new JoinTracker();
    private final ChannelTrafficHandler handlerRegistry = new ChannelTrafficHandler(cache.getTraffic());
    private AntiBotChecker captchaModule;
    private ClientSessions pluginCache;
    private AddressFilter2 scheduler;
    private ServerPinger challengeManager;
    private ConnectionHandler listenerHub;
    private ConnectionTracker2 dataFolder;
    private FallbackSettings captchaGenerator;
    private ConnectionHandler2 sessionStore;
    private final BotCheckScheduler eventBus;
    private boolean dataFilePresent;

    // Encoded indexes, keys, array sizes and delays used by the message sites below.
    static {
        key0 = Long.reverse(-804141370843667656L);
        index1 = Integer.reverse(Integer.MIN_VALUE);
        indexMask1 = -1 >>> 131 | -1 << -131;
        key1 = Long.reverse(-804141370843667656L);
        argCount1 = 0 >>> 51 | 0 << ~51 + 1;
        index2 = (64 >>> 5 | 64 << ~5 + 1) & ~0;
        indexMask2 = (-1 >>> 156 | -1 << ~156 + 1) & ~0;
        key2 = Long.reverse(-804141370843667656L);
        argCount2 = (0 >>> 137 | 0 << ~137 + 1) & ~0;
        index3 = -1073741824 >>> 222 | -1073741824 << -222;
        key3 = Long.reverse(-5559942577346911432L);
        keyMask3 = Long.reverse(5044031582654955520L);
        argCount3 = 0 >>> 176 | 0 << -176;
        index4 = 16777216 >>> 246 | 16777216 << -246;
        key4 = Long.reverse(-5559942577346911432L);
        keyMask4 = Long.reverse(5044031582654955520L);
        argCount4 = Integer.reverse(0);
        index5 = Integer.reverse(-1610612736);
        indexMask5 = Integer.reverse(-1);
        key5 = Long.reverse(-804141370843667656L);
        argCount5 = (0 >>> 117 | 0 << -117) & ~0;
        index6 = Integer.reverse(1610612736);
        key6 = Long.reverse(-5559942577346911432L);
        keyMask6 = Long.reverse(5044031582654955520L);
        argCount6 = (0 >>> 100 | 0 << -100) & ~0;
        index7 = 458752 >>> 208 | 458752 << ~208 + 1;
        indexMask7 = Integer.reverse(-1);
        key7 = Long.reverse(-804141370843667656L);
        index8 = 1073741824 >>> 27 | 1073741824 << -27;
        indexMask8 = Integer.reverse(-1);
        key8 = Long.reverse(-804141370843667656L);
        index9 = Integer.reverse(-1879048192);
        indexMask9 = Integer.reverse(-1);
        key9 = Long.reverse(-804141370843667656L);
        argCount7 = Integer.reverse(0);
        index10 = Integer.reverse(1342177280);
        key10 = Long.reverse(-5559942577346911432L);
        keyMask10 = Long.reverse(5044031582654955520L);
        argCount10 = (0 >>> 209 | 0 << -209) & ~0;
        index11 = (176 >>> 196 | 176 << ~196 + 1) & ~0;
        key11 = Long.reverse(-804141370843667656L);
        argCount11 = Integer.reverse(0);
        index12 = Integer.reverse(805306368);
        key12 = Long.reverse(-804141370843667656L);
        argCount12 = Integer.reverse(0);
        index13 = Integer.reverse(-1342177280);
        key13 = Long.reverse(-5559942577346911432L);
        keyMask13 = Long.reverse(5044031582654955520L);
        argCount13 = Integer.reverse(0);
        index14 = (3584 >>> 72 | 3584 << ~72 + 1) & ~0;
        key14 = Long.reverse(-5559942577346911432L);
        keyMask14 = Long.reverse(5044031582654955520L);
        argCount14 = (0 >>> 108 | 0 << ~108 + 1) & ~0;
        index15 = Integer.reverse(-268435456);
        key15 = Long.reverse(-5559942577346911432L);
        keyMask15 = Long.reverse(5044031582654955520L);
        argCount15 = Integer.reverse(0);
        index16 = Integer.reverse(134217728);
        key16 = Long.reverse(-5559942577346911432L);
        keyMask16 = Long.reverse(5044031582654955520L);
        argCount16 = Integer.reverse(0);
        index17 = (557056 >>> 175 | 557056 << -175) & ~0;
        key17 = Long.reverse(-5559942577346911432L);
        keyMask17 = Long.reverse(5044031582654955520L);
        argCount17 = 0 >>> 84 | 0 << ~84 + 1;
        outdatedWarningDelay = Long.reverse(1281274093986906112L);
        configureFlag = (4194304 >>> 86 | 4194304 << ~86 + 1) & ~0;
        listenerArgCount = Integer.reverse(0);
        index18 = Integer.reverse(1207959552);
        key18 = Long.reverse(-5559942577346911432L);
        keyMask18 = Long.reverse(5044031582654955520L);
        argCount18 = Integer.reverse(0);
        index19 = Integer.reverse(-939524096);
        indexMask19 = Integer.reverse(-1);
        key19 = Long.reverse(-804141370843667656L);
        argCount19 = (0 >>> 62 | 0 << ~62 + 1) & ~0;
        index20 = Integer.reverse(671088640);
        key20 = Long.reverse(-5559942577346911432L);
        keyMask20 = Long.reverse(5044031582654955520L);
        argCount20 = Integer.reverse(0);
        index21 = Integer.reverse(-1476395008);
        key21 = Long.reverse(-804141370843667656L);
        index22 = Integer.reverse(1744830464);
        key22 = Long.reverse(-5559942577346911432L);
        keyMask22 = Long.reverse(5044031582654955520L);
        index23 = Integer.reverse(-402653184);
        key23 = Long.reverse(-5559942577346911432L);
        keyMask23 = Long.reverse(5044031582654955520L);
        index24 = (384 >>> 100 | 384 << -100) & ~0;
        indexMask24 = (-1 >>> 102 | -1 << ~102 + 1) & ~0;
        key24 = Long.reverse(-804141370843667656L);
        index25 = Integer.reverse(-1744830464);
        indexMask25 = Integer.reverse(-1);
        key25 = Long.reverse(-804141370843667656L);
        index26 = -1610612735 >>> 28 | -1610612735 << -28;
        key26 = Long.reverse(-804141370843667656L);
        index27 = (7077888 >>> 210 | 7077888 << -210) & ~0;
        key27 = Long.reverse(-5559942577346911432L);
        keyMask27 = Long.reverse(5044031582654955520L);
        index28 = (1879048192 >>> 26 | 1879048192 << -26) & ~0;
        key28 = Long.reverse(-804141370843667656L);
        index29 = -2147483634 >>> 159 | -2147483634 << ~159 + 1;
        key29 = Long.reverse(-5559942577346911432L);
        keyMask29 = Long.reverse(5044031582654955520L);
        index30 = 61440 >>> 171 | 61440 << -171;
        key30 = Long.reverse(-804141370843667656L);
        argCount21 = Integer.reverse(0);
        index31 = 520093696 >>> 88 | 520093696 << ~88 + 1;
        key31 = Long.reverse(-5559942577346911432L);
        keyMask31 = Long.reverse(5044031582654955520L);
        index32 = (2048 >>> 198 | 2048 << ~198 + 1) & ~0;
        key32 = Long.reverse(-5559942577346911432L);
        keyMask32 = Long.reverse(5044031582654955520L);
        index33 = Integer.reverse(-2080374784);
        key33 = Long.reverse(-5559942577346911432L);
        keyMask33 = Long.reverse(5044031582654955520L);
        argCount31 = Integer.reverse(0);
        index34 = Integer.reverse(1140850688);
        key34 = Long.reverse(-804141370843667656L);
        index35 = 402653185 >>> 27 | 402653185 << -27;
        key35 = Long.reverse(-5559942577346911432L);
        keyMask35 = Long.reverse(5044031582654955520L);
        index36 = Integer.reverse(603979776);
        key36 = Long.reverse(-5559942577346911432L);
        keyMask36 = Long.reverse(5044031582654955520L);
        argCount34 = (0 >>> 203 | 0 << -203) & ~0;
        index37 = Integer.reverse(-1543503872);
        key37 = Long.reverse(-5559942577346911432L);
        keyMask37 = Long.reverse(5044031582654955520L);
        argCount37 = Integer.reverse(0);
        index39 = 1610612738 >>> 60 | 1610612738 << -60;
        key39 = Long.reverse(-5559942577346911432L);
        keyMask39 = Long.reverse(5044031582654955520L);
        index40 = Integer.reverse(-469762048);
        indexMask40 = -1 >>> 142 | -1 << -142;
        key40 = Long.reverse(-804141370843667656L);
        index38 = (41943040 >>> 116 | 41943040 << ~116 + 1) & ~0;
        indexMask38 = Integer.reverse(-1);
        key38 = Long.reverse(-804141370843667656L);
        index41 = (1375731712 >>> 57 | 1375731712 << ~57 + 1) & ~0;
        key41 = Long.reverse(-804141370843667656L);
        argCount41 = Integer.reverse(0);
        index42 = 168 >>> 162 | 168 << -162;
        key42 = Long.reverse(-5559942577346911432L);
        keyMask42 = Long.reverse(5044031582654955520L);
        argCount42 = 0 >>> 141 | 0 << ~141 + 1;
        index43 = (344 >>> 131 | 344 << -131) & ~0;
        key43 = Long.reverse(-5559942577346911432L);
        keyMask43 = Long.reverse(5044031582654955520L);
        argCount43 = Integer.reverse(0);
        index44 = Integer.reverse(872415232);
        key44 = Long.reverse(-804141370843667656L);
        argCount44 = Integer.reverse(0);
        index45 = Integer.reverse(-1275068416);
        key45 = Long.reverse(-5559942577346911432L);
        keyMask45 = Long.reverse(5044031582654955520L);
        argCount45 = 0 >>> 108 | 0 << -108;
        index46 = (-1073741819 >>> 253 | -1073741819 << ~253 + 1) & ~0;
        indexMask46 = Integer.reverse(-1);
        key46 = Long.reverse(-804141370843667656L);
        argCount46 = Integer.reverse(0);
        index47 = Integer.reverse(-201326592);
        key47 = Long.reverse(-5559942577346911432L);
        keyMask47 = Long.reverse(5044031582654955520L);
        argCount47 = 0 >>> 211 | 0 << ~211 + 1;
        index48 = (393216 >>> 45 | 393216 << ~45 + 1) & ~0;
        key48 = Long.reverse(-5559942577346911432L);
        keyMask48 = Long.reverse(5044031582654955520L);
        argCount48 = Integer.reverse(0);
        index49 = Integer.reverse(-1946157056);
        indexMask49 = Integer.reverse(-1);
        key49 = Long.reverse(-804141370843667656L);
        argCount49 = Integer.reverse(0);
        index50 = Integer.reverse(1275068416);
        indexMask50 = Integer.reverse(-1);
        key50 = Long.reverse(-804141370843667656L);
        argCount50 = Integer.reverse(0);
        index51 = (835584 >>> 238 | 835584 << ~238 + 1) & ~0;
        key51 = Long.reverse(-804141370843667656L);
        argCount51 = Integer.reverse(0);
        captchaFailureDelay = Long.reverse(913667774402789376L);
        loadFlag = (67108864 >>> 154 | 67108864 << ~154 + 1) & ~0;
        index52 = Integer.reverse(738197504);
        key52 = Long.reverse(-804141370843667656L);
        argCount52 = (0 >>> 35 | 0 << ~35 + 1) & ~0;
        index53 = (53 >>> 224 | 53 << -224) & ~0;
        key53 = Long.reverse(-5559942577346911432L);
        keyMask53 = Long.reverse(5044031582654955520L);
        argCount53 = Integer.reverse(0);
        index54 = -2147483635 >>> 62 | -2147483635 << -62;
        key54 = Long.reverse(-804141370843667656L);
        index55 = -1207959551 >>> 123 | -1207959551 << ~123 + 1;
        key55 = Long.reverse(-5559942577346911432L);
        keyMask55 = Long.reverse(5044031582654955520L);
        argCount54 = Integer.reverse(0);
        connectionFailureDelay = Long.reverse(1827335548805578752L);
        index56 = Integer.reverse(469762048);
        indexMask56 = (-1 >>> 122 | -1 << -122) & ~0;
        key56 = Long.reverse(-804141370843667656L);
        decryptedCacheSize = Integer.reverse(-1677721600);
        encryptedTextsSize = Integer.reverse(-1677721600);
        AntiBotPlugin.decryptedCache = new String[decryptedCacheSize];
        AntiBotPlugin.encryptedTexts = new String[encryptedTextsSize];
        AntiBotPlugin.initStrings();
    }

    @Generated
    public AntiBotPlugin(com.prisarel.antibot.bootstrap.ConnectionHandler bootstrap) {
        this.eventBus = new BotCheckScheduler();
        this.bootstrap = bootstrap;
    }

    @Override
    public void close() {
        try {
            nAntiBotAPIHolder.init(new AntiBotApiImpl(this));
            final Mode mode = this.getDelegate().getDescription().getMode();
            final String prefix = stringSite0(index0 & indexMask0, key0);
            ConsoleLogger.info(prefix + stringSite1(index1 & indexMask1, key1), new Object[argCount1]);
            ConsoleLogger.info(prefix + stringSite2(index2 & indexMask2, key2), new Object[argCount2]);
            ConsoleLogger.info(prefix + stringSite3(index3, key3 ^ keyMask3), new Object[argCount3]);
            ConsoleLogger.info(prefix + stringSite4(index4, key4 ^ keyMask4), new Object[argCount4]);
            ConsoleLogger.info(prefix + stringSite5(index5 & indexMask5, key5), new Object[argCount5]);
            ConsoleLogger.info(prefix + stringSite6(index6, key6 ^ keyMask6), new Object[argCount6]);
            ConsoleLogger.info(prefix + stringSite7(index7 & indexMask7, key7) + this.delegate.getType()
                    + (mode != Mode.NONE
                    ? stringSite8(index8 & indexMask8, key8) + mode : stringSite9(index9 & indexMask9, key9)), new Object[argCount7]);
            ConsoleLogger.info(stringSite10(index10, key10 ^ keyMask10), new Object[argCount10]);
            if (!this.bootstrap.isEnabled()) {
                if (this.getOwner().getKind() == ActionKind.RELOAD) {
                    this.reload();
                }
                return;
            }
            if (this.bootstrap.isBypassed()) {
                return;
            }
            if (VersionChecker.isOldVersion()) {
                ConsoleLogger.warn(stringSite11(index11, key11), new Object[argCount11]);
                ConsoleLogger.warn(stringSite12(index12, key12), new Object[argCount12]);
                ConsoleLogger.warn(stringSite13(index13, key13 ^ keyMask13) + VersionChecker.getVersionString(), new Object[argCount13]);
                ConsoleLogger.warn(stringSite14(index14, key14 ^ keyMask14), new Object[argCount14]);
                ConsoleLogger.warn(stringSite15(index15, key15 ^ keyMask15), new Object[argCount15]);
                ConsoleLogger.warn(stringSite16(index16, key16 ^ keyMask16) + this.getOwner(), new Object[argCount16]);
                ConsoleLogger.warn(stringSite17(index17, key17 ^ keyMask17), new Object[argCount17]);
                Thread.sleep(outdatedWarningDelay);
            }
            final TaskScheduler2 taskScheduler = this.configure(configureFlag != 0);
            this.delegate.dispatch(new StringDecryptor(), new ClassKey[listenerArgCount]);
            this.dataFolder = new ConnectionTracker2(taskScheduler);
            this.scheduler = new AddressFilter2(this.getDataFolder(), taskScheduler, this.cache, this.dataFolder);
            final PacketEncoder2 settings = this.bootstrap.getSettings();
            try {
                this.captchaGenerator = new FallbackSettings(this, taskScheduler, this.dataFolder, settings);
            }
            catch (CaptchaGenerationException e) {
                e.printStackTrace();
                ConsoleLogger.severe(stringSite18(index18, key18 ^ keyMask18), new Object[argCount18]);
                ConsoleLogger.severe(stringSite19(index19 & indexMask19, key19), new Object[argCount19]);
                ConsoleLogger.severe(stringSite20(index20, key20 ^ keyMask20), new Object[argCount20]);
                ConsoleLogger.severe(stringSite21(index21, key21)
                        + System.getProperty(stringSite22(index22, key22 ^ keyMask22), stringSite23(index23, key23 ^ keyMask23))
                        + stringSite24(index24 & indexMask24, key24)
                        + System.getProperty(stringSite25(index25 & indexMask25, key25), stringSite26(index26, key26))
                        + stringSite27(index27, key27 ^ keyMask27)
                        + System.getProperty(stringSite28(index28, key28), stringSite29(index29, key29 ^ keyMask29))
                        + stringSite30(index30, key30), new Object[argCount21]);
                ConsoleLogger.severe(stringSite31(index31, key31 ^ keyMask31)
                        + System.getProperty(stringSite32(index32, key32 ^ keyMask32), stringSite33(index33, key33 ^ keyMask33)), new Object[argCount31]);
                ConsoleLogger.severe(stringSite34(index34, key34)
                        + System.getProperty(stringSite35(index35, key35 ^ keyMask35), stringSite36(index36, key36 ^ keyMask36)), new Object[argCount34]);
                ConsoleLogger.severe(stringSite37(index37, key37 ^ keyMask37), new Object[argCount37]);
                if (System.getProperty(stringSite39(index39, key39 ^ keyMask39), stringSite40(index40 & indexMask40, key40)).toLowerCase(Locale.ENGLISH)
                        .startsWith(stringSite38(index38 & indexMask38, key38))) {
                    ConsoleLogger.severe(stringSite41(index41, key41), new Object[argCount41]);
                    ConsoleLogger.severe(stringSite42(index42, key42 ^ keyMask42), new Object[argCount42]);
                    ConsoleLogger.severe(stringSite43(index43, key43 ^ keyMask43), new Object[argCount43]);
                    ConsoleLogger.severe(stringSite44(index44, key44), new Object[argCount44]);
                    ConsoleLogger.severe(stringSite45(index45, key45 ^ keyMask45), new Object[argCount45]);
                    ConsoleLogger.severe(stringSite46(index46 & indexMask46, key46), new Object[argCount46]);
                    ConsoleLogger.severe(stringSite47(index47, key47 ^ keyMask47), new Object[argCount47]);
                }
                ConsoleLogger.severe(stringSite48(index48, key48 ^ keyMask48), new Object[argCount48]);
                ConsoleLogger.severe(stringSite49(index49 & indexMask49, key49), new Object[argCount49]);
                ConsoleLogger.severe(stringSite50(index50 & indexMask50, key50), new Object[argCount50]);
                ConsoleLogger.severe(stringSite51(index51, key51), new Object[argCount51]);
                Thread.sleep(captchaFailureDelay);
                if (this.getOwner().getKind() == ActionKind.RELOAD) {
                    this.reload();
                }
                return;
            }
            this.challengeManager = new ServerPinger(this, this.dataFolder);
            this.listenerHub = new AntiBotChannelHandler(this);
            this.captchaModule = new AntiBotChecker(this.cache, this.dataFolder, this.scheduler, this.challengeManager, this.captchaGenerator, settings);
            this.pluginCache = new ClientSessions(this.getRegistry());
            if (!BotConfig.load(this, loadFlag != 0)) {
                if (this.getOwner().getKind() == ActionKind.RELOAD) {
                    this.reload();
                }
                return;
            }
            try {
                this.sessionStore = this.bootstrap.getConnection();
            }
            catch (Throwable throwable) {
                ConsoleLogger.error(throwable);
                ConsoleLogger.severe(stringSite52(index52, key52), new Object[argCount52]);
                ConsoleLogger.severe(stringSite53(index53, key53 ^ keyMask53), new Object[argCount53]);
                ConsoleLogger.severe(stringSite54(index54, key54) + this.getOwner() + stringSite55(index55, key55 ^ keyMask55),
                        new Object[argCount54]);
                Thread.sleep(connectionFailureDelay);
                return;
            }
            this.eventBus.startTimer(this);
            this.bootstrap.reset();
            this.dataFilePresent = new File(this.getDataFolder(), stringSite56(index56 & indexMask56, key56)).exists();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void onShutdown() {
        this.eventBus.cancelTimer();
        if (this.captchaGenerator != null) {
            this.captchaGenerator.close();
        }
        if (this.dataFolder != null) {
            this.dataFolder.startWorker();
        }
        if (this.scheduler != null) {
            this.scheduler.getStore().disable();
        }
        if (this.challengeManager != null) {
            this.challengeManager.close();
        }
        if (this.sessionStore != null) {
            this.sessionStore.onConnect();
        }
    }

    @Override
    public void handle(AntiBotPlugin plugin) {
        if (this.captchaModule != null) {
            this.captchaModule.handle(plugin);
        }
        if (this.captchaGenerator != null) {
            this.captchaGenerator.handle(plugin);
        }
        if (this.challengeManager != null) {
            this.challengeManager.enable();
        }
    }

    // Found by name from the call-site bootstrap; decrypts and caches one message.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long seed = key ^ 0x62L ^ 0xdee32be364e064d1L;
        if (AntiBotPlugin.decryptedCache[index] == null) {
            final Cipher cipher;
            final SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(DecoderEleven.decryptA("", (byte) 60, 65));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            AntiBotPlugin.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AntiBotPlugin.encryptedTexts[index])), StandardCharsets.UTF_8);
        }
        return AntiBotPlugin.decryptedCache[index];
    }

    private static void initStrings() {
        try {
            AntiBotPlugin.stringKey = 2073720234513591117L;
            final long seed = AntiBotPlugin.stringKey ^ 0xdee32be364e064d1L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0: {
                        AntiBotPlugin.encryptedTexts[0] = MessageDecoder8.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[1] = StringDecoderNine.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[2] = Base64Decoder.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[3] = DescriptorDecoder.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[4] = StringCipherBeta.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[5] = StringDecryptor2.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[6] = DecoderSix.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[7] = DecoderNine.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[8] = StringCipherF.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[9] = StringDecryptor3.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[10] = StringCipherGamma.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[11] = DecoderTwo.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[12] = DecoderOne.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[13] = MessageDecoder6.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[14] = Base64Decoder.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[15] = ErrorMessageDecoder.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[16] = DecoderNine.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[17] = DecoderFour.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[18] = MessageDecoder8.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[19] = DecoderThree.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[20] = Base64Decoder.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[21] = DecoderFive.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[22] = ErrorMessageDecoder.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[23] = DecoderOne.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[24] = DescriptorDecoder.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[25] = DecoderTen.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[26] = DescriptorDecoder.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[27] = DecoderSeven.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[28] = StringDecryptor2.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[29] = Base64Decoder.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[30] = DecoderSix.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[31] = DecoderTwelve.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[32] = ErrorMessageDecoder.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[33] = Base64Decoder.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[34] = StringDecryptor2.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[35] = StringDecryptor13.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[36] = DecoderSeven.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[37] = MessageDecoder10.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[38] = MessageDecoder10.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[39] = DecoderTwelve.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[40] = StringCipherF.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[41] = StringCipherBeta.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[42] = DecoderTwo.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[43] = StringDecoderSix.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[44] = DecoderSix.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[45] = StringCipherGamma.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[46] = DecoderEleven.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[47] = StringCipherGamma.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[48] = StringCipherZeta.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[49] = DecoderEleven.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[50] = StringCipherGamma.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[51] = DescriptorDecoder.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[52] = MessageDecoder8.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[53] = DecoderFour.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[54] = StringCipherGamma.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[55] = DecoderSeven.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[56] = StringDecryptor13.decryptE("", (byte) 88, 69);
                        break;
                    }
                    case 1: {
                        AntiBotPlugin.encryptedTexts[0] = DecoderTwo.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[1] = DecoderTwo.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[2] = StringCipherF.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[3] = DescriptorDecoder.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[4] = MessageDecoder7.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[5] = DecoderTwelve.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[6] = DecoderEleven.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[7] = DecoderOne.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[8] = StringDecoderTwo.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[9] = StringCipherF.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[10] = DescriptorDecoder.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[11] = DecoderOne.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[12] = StringDecryptor2.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[13] = StringCipherGamma.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[14] = MessageDecoder10.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[15] = DecoderFive.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[16] = DecoderEight.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[17] = MessageDecoder1.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[18] = StringCipherZeta.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[19] = StringDecryptor13.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[20] = DecoderFive.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[21] = DecoderEleven.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[22] = Base64Decoder.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[23] = StringDecryptor13.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[24] = MessageDecoder1.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[25] = DecoderFour.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[26] = MessageDecoder10.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[27] = StringDecryptor3.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[28] = ErrorMessageDecoder.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[29] = StringDecoderTwo.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[30] = MessageDecoder7.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[31] = DecoderFive.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[32] = DecoderTwo.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[33] = DescriptorDecoder.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[34] = DecoderSix.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[35] = MessageDecoder10.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[36] = StringCipherZeta.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[37] = MessageDecoder10.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[38] = StringCipherBeta.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[39] = MessageDecoder7.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[40] = Base64Decoder.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[41] = DecoderSix.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[42] = DescriptorDecoder.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[43] = ErrorMessageDecoder.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[44] = DecoderSeven.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[45] = MessageDecoder1.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[46] = DecoderNine.decryptB("", (byte) 88, 66);
                        AntiBotPlugin.encryptedTexts[47] = MessageDecoder8.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[48] = DecoderFour.decryptC("", (byte) 88, 67);
                        AntiBotPlugin.encryptedTexts[49] = DecoderEight.decryptE("", (byte) 88, 69);
                        AntiBotPlugin.encryptedTexts[50] = StringDecoderSix.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[51] = StringCipherF.decryptA("", (byte) 88, 65);
                        AntiBotPlugin.encryptedTexts[52] = DecoderFour.decryptD("", (byte) 88, 68);
                        AntiBotPlugin.encryptedTexts[53] = Base64Decoder.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[54] = StringCipherBeta.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[55] = DecoderTen.decryptF("", (byte) 88, 70);
                        AntiBotPlugin.encryptedTexts[56] = StringDecoderSix.decryptA("", (byte) 88, 65);
                        break;
                    }
                    case 2: {
                        AntiBotPlugin.encryptedTexts[0] = Base64Decoder.decryptA("", (byte) 88, 65);
                        break;
                    }
                    case 4: {
                        AntiBotPlugin.encryptedTexts[0] = DecoderTwelve.decryptF("", (byte) 88, 70);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    // Each site links its call site once, keeps it in its own cell and then calls through it.
    private static String stringSite0(final int index, final long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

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
        return (MethodHandle) linked.get();
    }

    private static String stringSite1(final int index, final long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite2(final int index, final long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite3(final int index, final long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite4(final int index, final long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite5(final int index, final long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite6(final int index, final long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite7(final int index, final long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite8(final int index, final long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite9(final int index, final long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite10(final int index, final long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite11(final int index, final long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite12(final int index, final long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite13(final int index, final long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite14(final int index, final long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite15(final int index, final long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite16(final int index, final long key) {
        Linkage linked = Linkage.cells.get(17);
        if (linked == null) {
            try {
                linked = Linkage.keep(17, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite17(final int index, final long key) {
        Linkage linked = Linkage.cells.get(18);
        if (linked == null) {
            try {
                linked = Linkage.keep(18, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite18(final int index, final long key) {
        Linkage linked = Linkage.cells.get(19);
        if (linked == null) {
            try {
                linked = Linkage.keep(19, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite19(final int index, final long key) {
        Linkage linked = Linkage.cells.get(20);
        if (linked == null) {
            try {
                linked = Linkage.keep(20, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite20(final int index, final long key) {
        Linkage linked = Linkage.cells.get(21);
        if (linked == null) {
            try {
                linked = Linkage.keep(21, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite21(final int index, final long key) {
        Linkage linked = Linkage.cells.get(22);
        if (linked == null) {
            try {
                linked = Linkage.keep(22, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite22(final int index, final long key) {
        Linkage linked = Linkage.cells.get(23);
        if (linked == null) {
            try {
                linked = Linkage.keep(23, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite23(final int index, final long key) {
        Linkage linked = Linkage.cells.get(24);
        if (linked == null) {
            try {
                linked = Linkage.keep(24, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite24(final int index, final long key) {
        Linkage linked = Linkage.cells.get(25);
        if (linked == null) {
            try {
                linked = Linkage.keep(25, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite25(final int index, final long key) {
        Linkage linked = Linkage.cells.get(26);
        if (linked == null) {
            try {
                linked = Linkage.keep(26, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite26(final int index, final long key) {
        Linkage linked = Linkage.cells.get(27);
        if (linked == null) {
            try {
                linked = Linkage.keep(27, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite27(final int index, final long key) {
        Linkage linked = Linkage.cells.get(28);
        if (linked == null) {
            try {
                linked = Linkage.keep(28, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite28(final int index, final long key) {
        Linkage linked = Linkage.cells.get(29);
        if (linked == null) {
            try {
                linked = Linkage.keep(29, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite29(final int index, final long key) {
        Linkage linked = Linkage.cells.get(30);
        if (linked == null) {
            try {
                linked = Linkage.keep(30, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite30(final int index, final long key) {
        Linkage linked = Linkage.cells.get(31);
        if (linked == null) {
            try {
                linked = Linkage.keep(31, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite31(final int index, final long key) {
        Linkage linked = Linkage.cells.get(32);
        if (linked == null) {
            try {
                linked = Linkage.keep(32, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite32(final int index, final long key) {
        Linkage linked = Linkage.cells.get(33);
        if (linked == null) {
            try {
                linked = Linkage.keep(33, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite33(final int index, final long key) {
        Linkage linked = Linkage.cells.get(34);
        if (linked == null) {
            try {
                linked = Linkage.keep(34, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite34(final int index, final long key) {
        Linkage linked = Linkage.cells.get(35);
        if (linked == null) {
            try {
                linked = Linkage.keep(35, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite35(final int index, final long key) {
        Linkage linked = Linkage.cells.get(36);
        if (linked == null) {
            try {
                linked = Linkage.keep(36, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite36(final int index, final long key) {
        Linkage linked = Linkage.cells.get(37);
        if (linked == null) {
            try {
                linked = Linkage.keep(37, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite37(final int index, final long key) {
        Linkage linked = Linkage.cells.get(38);
        if (linked == null) {
            try {
                linked = Linkage.keep(38, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite38(final int index, final long key) {
        Linkage linked = Linkage.cells.get(39);
        if (linked == null) {
            try {
                linked = Linkage.keep(39, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite39(final int index, final long key) {
        Linkage linked = Linkage.cells.get(40);
        if (linked == null) {
            try {
                linked = Linkage.keep(40, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite40(final int index, final long key) {
        Linkage linked = Linkage.cells.get(41);
        if (linked == null) {
            try {
                linked = Linkage.keep(41, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite41(final int index, final long key) {
        Linkage linked = Linkage.cells.get(42);
        if (linked == null) {
            try {
                linked = Linkage.keep(42, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite42(final int index, final long key) {
        Linkage linked = Linkage.cells.get(43);
        if (linked == null) {
            try {
                linked = Linkage.keep(43, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite43(final int index, final long key) {
        Linkage linked = Linkage.cells.get(44);
        if (linked == null) {
            try {
                linked = Linkage.keep(44, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite44(final int index, final long key) {
        Linkage linked = Linkage.cells.get(45);
        if (linked == null) {
            try {
                linked = Linkage.keep(45, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite45(final int index, final long key) {
        Linkage linked = Linkage.cells.get(46);
        if (linked == null) {
            try {
                linked = Linkage.keep(46, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite46(final int index, final long key) {
        Linkage linked = Linkage.cells.get(47);
        if (linked == null) {
            try {
                linked = Linkage.keep(47, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite47(final int index, final long key) {
        Linkage linked = Linkage.cells.get(48);
        if (linked == null) {
            try {
                linked = Linkage.keep(48, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite48(final int index, final long key) {
        Linkage linked = Linkage.cells.get(49);
        if (linked == null) {
            try {
                linked = Linkage.keep(49, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite49(final int index, final long key) {
        Linkage linked = Linkage.cells.get(50);
        if (linked == null) {
            try {
                linked = Linkage.keep(50, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite50(final int index, final long key) {
        Linkage linked = Linkage.cells.get(51);
        if (linked == null) {
            try {
                linked = Linkage.keep(51, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite51(final int index, final long key) {
        Linkage linked = Linkage.cells.get(52);
        if (linked == null) {
            try {
                linked = Linkage.keep(52, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite52(final int index, final long key) {
        Linkage linked = Linkage.cells.get(53);
        if (linked == null) {
            try {
                linked = Linkage.keep(53, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite53(final int index, final long key) {
        Linkage linked = Linkage.cells.get(54);
        if (linked == null) {
            try {
                linked = Linkage.keep(54, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite54(final int index, final long key) {
        Linkage linked = Linkage.cells.get(55);
        if (linked == null) {
            try {
                linked = Linkage.keep(55, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite55(final int index, final long key) {
        Linkage linked = Linkage.cells.get(56);
        if (linked == null) {
            try {
                linked = Linkage.keep(56, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static String stringSite56(final int index, final long key) {
        Linkage linked = Linkage.cells.get(57);
        if (linked == null) {
            try {
                linked = Linkage.keep(57, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotPlugin.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DecoderTwelve.decryptC("", (byte) 107, 67),
                            AntiBotPlugin.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(Base64Decoder.decryptE("", (byte) 107, 69) + name
                    + Base64Decoder.decryptC("", (byte) 107, 67) + type.toString(), e);
        }
    }

    @Generated
    public boolean isDataFilePresent() {
        return this.dataFilePresent;
    }

    @Generated
    public ConnectionHandler getListenerHub() {
        return this.listenerHub;
    }

    @Generated
    public ChannelTrafficHandler getHandlerRegistry() {
        return this.handlerRegistry;
    }

    @Generated
    public JoinTracker getCache() {
        return this.cache;
    }

    @Generated
    public AntiBotChecker getCaptchaModule() {
        return this.captchaModule;
    }

    @Generated
    public BotCheckScheduler getEventBus() {
        return this.eventBus;
    }

    @Generated
    public long getStartTime() {
        return this.startTime;
    }

    @Generated
    public ClientSessions getPluginCache() {
        return this.pluginCache;
    }

    @Generated
    public ServerPinger getChallengeManager() {
        return this.challengeManager;
    }

    @Generated
    public ConnectionTracker2 getConnectionTracker() {
        return this.dataFolder;
    }

    @Generated
    public com.prisarel.antibot.bootstrap.ConnectionHandler getBootstrap() {
        return this.bootstrap;
    }

    @Generated
    public ConnectionHandler2 getSessionStore() {
        return this.sessionStore;
    }

    @Generated
    public AddressFilter2 getScheduler() {
        return this.scheduler;
    }

    @Generated
    public FallbackSettings getCaptchaGenerator() {
        return this.captchaGenerator;
    }

    private static final class Linkage {

        static final AtomicReferenceArray<Linkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(58);
        }

        Linkage(final Object resolved, final LinkageError resolveError) {
            super();
            value = resolved;
            error = resolveError;
        }

        static Linkage keep(final int cell, final Object resolved, final LinkageError resolveError) {
            cells.compareAndSet(cell, null, new Linkage(resolved, resolveError));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(final MethodHandle bootstrap, final Object... args) {
            try {
                final Object created = bootstrap.invokeWithArguments(args);
                if (!(created instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) created).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return created;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                final Object constant = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(constant);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError created = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                created = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                created = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                created = new NoSuchFieldError(cause.getMessage());
            }
            created.initCause(cause.getCause() == null ? cause : cause.getCause());
            return created;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Sets up, runs and tears down a group of anti-bot components that share one ServiceContext, one
 * ClientCache and one PacketWriter. The constructor builds the pieces that need no setup. close()
 * builds the rest in a fixed order and stops early on several failure paths. handle() forwards
 * callbacks to whichever components exist, and stop() shuts them down. Log texts, system property
 * keys and a file name are fetched through siteString methods. Each one links a cached CallSite
 * whose target decrypts a Base64 DES entry from seedD into cipherKey; the static initializer sizes
 * and fills those tables.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.nAntiBotAPIHolder;
import com.prisarel.antibot.bootstrap.BotConnectionHandler;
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

public class AntiBotPlugin extends ProxyBot implements ClientCallback {
    /**
     * Wall-clock milliseconds taken once when the instance is created; reloadIfEnabled() returns
     * it unchanged.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Created first in the constructor, because cache is built from its counter.
     */
    private final ServiceContext core;
    private final BotConnectionHandler bootstrap;
    /**
     * Final and set in the constructor, so stop() calls settings.stop() without a null check;
     * close() starts its timer as its last setup step.
     */
    private final TaskScheduler settings;
    private final ByteCountHandler cache;
    /**
     * This field and those below it stay null until close() reaches their assignment. Each early
     * return in close() leaves every later field null, which is why handle() and stop() check each
     * one.
     */
    private ConnectionGuard2 filterManager;
    private JoinVerificationListener logger;
    private AddressFilter captchaManager;
    private CaptchaHandlerImpl captchaHandlerPlaceholder;
    private ConnectionChecker listener;
    private ClientCache session;
    private ConnectionBridge apiService;
    /**
     * True only after close() finishes every step and the file named by siteString56 exists under
     * getJarFile(); getLoginState() reports it.
     */
    private boolean setupDone;
    private ClientRegistry scheduler;

    // Index and key arguments passed to the encrypted string call sites.
    private static int siteIndex0 = Integer.reverse(0);
    /**
     * Rotating an all-ones int by any amount gives -1, so every siteIndexMask field is -1 and
     * siteIndex & mask passes the index through unchanged.
     */
    private static int siteIndexMask0 = -1 >>> 113 | -1 << -113;
    /**
     * Sites with no key mask all pass this same reversed constant as their nonce. Masked sites XOR
     * a second shared constant with its mask at the call.
     */
    private static long siteKey0 = Long.reverse(-256229932787497773L);
    private static int siteIndex1;
    private static long siteKey1;
    private static int argCount1;
    private static int siteIndex2;
    private static int siteIndexMask2;
    private static long siteKey2;
    private static int argCount2;
    private static int siteIndex3;
    private static int siteIndexMask3;
    private static long siteKey3;
    private static int argCount3;
    private static int siteIndex4;
    private static long siteKey4;
    private static long siteKeyMask4;
    private static int argCount4;
    private static int siteIndex5;
    private static long siteKey5;
    private static long siteKeyMask5;
    private static int argCount5;
    private static int siteIndex6;
    private static long siteKey6;
    private static long siteKeyMask6;
    private static int argCount6;
    private static int siteIndex7;
    private static long siteKey7;
    private static int siteIndex8;
    private static long siteKey8;
    private static int siteIndex9;
    private static long siteKey9;
    private static long siteKeyMask9;
    private static int argCount7;
    private static int siteIndex10;
    private static long siteKey10;
    private static int argCount10;
    private static int siteIndex11;
    private static long siteKey11;
    private static long siteKeyMask11;
    private static int argCount11;
    private static int siteIndex12;
    private static long siteKey12;
    private static int argCount12;
    private static int siteIndex13;
    private static long siteKey13;
    private static long siteKeyMask13;
    private static int argCount13;
    private static int siteIndex14;
    private static long siteKey14;
    private static long siteKeyMask14;
    private static int argCount14;
    private static int siteIndex15;
    private static long siteKey15;
    private static int argCount15;
    private static int siteIndex16;
    private static long siteKey16;
    private static long siteKeyMask16;
    private static int argCount16;
    private static int siteIndex17;
    private static int siteIndexMask17;
    private static long siteKey17;
    private static int argCount17;
    /**
     * Milliseconds close() sleeps after the blocked-version warnings; setup continues after the
     * sleep instead of returning.
     */
    private static long blockedDelay;
    /**
     * Its nonzero test becomes the withDebug argument in close(); the static block sets it to
     * Integer.reverse(Integer.MIN_VALUE), which is 1, so debug is on.
     */
    private static int debugFlag;
    /**
     * Length of the Task array passed to platform.register; it is set to 0, giving an empty array.
     */
    private static int taskCount;
    private static int siteIndex18;
    private static int siteIndexMask18;
    private static long siteKey18;
    private static int argCount18;
    private static int siteIndex19;
    private static int siteIndexMask19;
    private static long siteKey19;
    private static int argCount19;
    private static int siteIndex20;
    private static int siteIndexMask20;
    private static long siteKey20;
    private static int argCount20;
    private static int siteIndex21;
    private static long siteKey21;
    private static long siteKeyMask21;
    private static int siteIndex22;
    private static int siteIndexMask22;
    private static long siteKey22;
    private static int siteIndex23;
    private static long siteKey23;
    private static long siteKeyMask23;
    private static int siteIndex24;
    private static long siteKey24;
    private static int siteIndex25;
    private static int siteIndexMask25;
    private static long siteKey25;
    private static int siteIndex26;
    private static long siteKey26;
    private static long siteKeyMask26;
    private static int siteIndex27;
    private static long siteKey27;
    private static long siteKeyMask27;
    private static int siteIndex28;
    private static long siteKey28;
    private static int siteIndex29;
    private static long siteKey29;
    private static long siteKeyMask29;
    private static int siteIndex30;
    private static long siteKey30;
    private static long siteKeyMask30;
    private static int argCount21;
    private static int siteIndex31;
    private static long siteKey31;
    private static long siteKeyMask31;
    private static int siteIndex32;
    private static long siteKey32;
    private static int siteIndex33;
    private static long siteKey33;
    private static long siteKeyMask33;
    private static int argCount31;
    private static int siteIndex34;
    private static int siteIndexMask34;
    private static long siteKey34;
    private static int siteIndex35;
    private static int siteIndexMask35;
    private static long siteKey35;
    private static int siteIndex36;
    private static long siteKey36;
    private static long siteKeyMask36;
    private static int argCount34;
    private static int siteIndex37;
    private static long siteKey37;
    private static long siteKeyMask37;
    private static int argCount37;
    private static int siteIndex38;
    private static long siteKey38;
    private static int siteIndex39;
    private static long siteKey39;
    private static long siteKeyMask39;
    private static int siteIndex40;
    private static long siteKey40;
    private static long siteKeyMask40;
    private static int siteIndex41;
    private static long siteKey41;
    private static long siteKeyMask41;
    private static int argCount41;
    private static int siteIndex42;
    private static long siteKey42;
    private static long siteKeyMask42;
    private static int argCount42;
    private static int siteIndex43;
    private static long siteKey43;
    private static int argCount43;
    private static int siteIndex44;
    private static long siteKey44;
    private static long siteKeyMask44;
    private static int argCount44;
    private static int siteIndex45;
    private static long siteKey45;
    private static long siteKeyMask45;
    private static int argCount45;
    private static int siteIndex46;
    private static long siteKey46;
    private static long siteKeyMask46;
    private static int argCount46;
    private static int siteIndex47;
    private static long siteKey47;
    private static long siteKeyMask47;
    private static int argCount47;
    private static int siteIndex48;
    private static long siteKey48;
    private static long siteKeyMask48;
    private static int argCount48;
    private static int siteIndex49;
    private static long siteKey49;
    private static long siteKeyMask49;
    private static int argCount49;
    private static int siteIndex50;
    private static long siteKey50;
    private static int argCount50;
    private static int siteIndex51;
    private static long siteKey51;
    private static long siteKeyMask51;
    private static int argCount51;
    /**
     * Milliseconds close() sleeps after logging a captcha generation failure, before the reload
     * check.
     */
    private static long captchaFailureDelay;
    /**
     * Its nonzero test is passed to ProviderRegistry.setup; the static block makes it 1, so the
     * argument is true.
     */
    private static int verifyFlag;
    private static int siteIndex52;
    private static int siteIndexMask52;
    private static long siteKey52;
    private static int argCount52;
    private static int siteIndex53;
    private static long siteKey53;
    private static long siteKeyMask53;
    private static int argCount53;
    private static int siteIndex54;
    private static long siteKey54;
    private static long siteKeyMask54;
    private static int siteIndex55;
    private static long siteKey55;
    private static int argCount54;
    /**
     * Milliseconds close() sleeps after the API service fails to start, before returning.
     */
    private static long apiFailureDelay;
    private static int siteIndex56;
    private static long siteKey56;
    private static long siteKeyMask56;
    /**
     * Length of cipherKey; the static block makes it 57, one slot per seedD entry.
     */
    private static int stringCacheSize;
    private static int stringTableSize;
    /**
     * Assigned inside initStrings() and combined there with a fixed constant to form that method's
     * key.
     */
    private static long keySeed;
    /**
     * Decrypted plain strings, filled lazily by a() and indexed like seedD; a null slot means not
     * yet decrypted.
     */
    private static String[] cipherKey;
    /**
     * Base64 ciphertext per index, filled by initStrings(); a() reads seedD[idx] the first time
     * index idx is requested.
     */
    private static String[] seedD;

    static {
        // Static fields are assigned here in textual order; the arrays and initStrings() come last
        // because they need stringCacheSize and stringTableSize.
        siteIndex1 = Integer.reverse(Integer.MIN_VALUE);
        siteKey1 = Long.reverse(-256229932787497773L);
        // Every argCount field evaluates to 0: reversing 0 or rotating 0 stays 0, and & ~0 keeps
        // all bits. Each log call therefore gets an empty Object array.
        argCount1 = Integer.reverse(0);
        // x >>> n | x << (~n + 1) is a 32-bit right rotation by n mod 32. Java masks int shift
        // counts to five bits, and ~n + 1 equals -n, so the two halves recombine the bits that
        // were shifted out.
        siteIndex2 = 1048576 >>> 51 | 1048576 << ~51 + 1;
        siteIndexMask2 = -1 >>> 125 | -1 << -125;
        siteKey2 = Long.reverse(-256229932787497773L);
        argCount2 = (0 >>> 207 | 0 << ~207 + 1) & ~0;
        siteIndex3 = Integer.reverse(-1073741824);
        siteIndexMask3 = Integer.reverse(-1);
        siteKey3 = Long.reverse(-256229932787497773L);
        argCount3 = (0 >>> 170 | 0 << ~170 + 1) & ~0;
        siteIndex4 = 32768 >>> 173 | 32768 << ~173 + 1;
        siteKey4 = Long.reverse(-2706188130077047597L);
        siteKeyMask4 = Long.reverse(2738188573441261568L);
        argCount4 = (0 >>> 61 | 0 << ~61 + 1) & ~0;
        siteIndex5 = 671088640 >>> 59 | 671088640 << -59;
        siteKey5 = Long.reverse(-2706188130077047597L);
        siteKeyMask5 = Long.reverse(2738188573441261568L);
        argCount5 = Integer.reverse(0);
        siteIndex6 = Integer.reverse(1610612736);
        siteKey6 = Long.reverse(-2706188130077047597L);
        siteKeyMask6 = Long.reverse(2738188573441261568L);
        argCount6 = Integer.reverse(0);
        siteIndex7 = (224 >>> 69 | 224 << -69) & ~0;
        siteKey7 = Long.reverse(-256229932787497773L);
        siteIndex8 = Integer.reverse(268435456);
        siteKey8 = Long.reverse(-256229932787497773L);
        siteIndex9 = Integer.reverse(-1879048192);
        siteKey9 = Long.reverse(-2706188130077047597L);
        siteKeyMask9 = Long.reverse(2738188573441261568L);
        argCount7 = (0 >>> 148 | 0 << -148) & ~0;
        siteIndex10 = (10 >>> 128 | 10 << -128) & ~0;
        siteKey10 = Long.reverse(-256229932787497773L);
        argCount10 = Integer.reverse(0);
        siteIndex11 = Integer.reverse(-805306368);
        siteKey11 = Long.reverse(-2706188130077047597L);
        siteKeyMask11 = Long.reverse(2738188573441261568L);
        argCount11 = 0 >>> 86 | 0 << ~86 + 1;
        siteIndex12 = Integer.reverse(805306368);
        siteKey12 = Long.reverse(-256229932787497773L);
        argCount12 = Integer.reverse(0);
        siteIndex13 = -2147483642 >>> 191 | -2147483642 << ~191 + 1;
        siteKey13 = Long.reverse(-2706188130077047597L);
        siteKeyMask13 = Long.reverse(2738188573441261568L);
        argCount13 = 0 >>> 199 | 0 << -199;
        siteIndex14 = (1792 >>> 103 | 1792 << -103) & ~0;
        siteKey14 = Long.reverse(-2706188130077047597L);
        siteKeyMask14 = Long.reverse(2738188573441261568L);
        argCount14 = Integer.reverse(0);
        siteIndex15 = (251658240 >>> 24 | 251658240 << -24) & ~0;
        siteKey15 = Long.reverse(-256229932787497773L);
        argCount15 = 0 >>> 155 | 0 << ~155 + 1;
        siteIndex16 = Integer.reverse(134217728);
        siteKey16 = Long.reverse(-2706188130077047597L);
        siteKeyMask16 = Long.reverse(2738188573441261568L);
        argCount16 = (0 >>> 209 | 0 << -209) & ~0;
        siteIndex17 = 544 >>> 229 | 544 << ~229 + 1;
        siteIndexMask17 = -1 >>> 193 | -1 << -193;
        siteKey17 = Long.reverse(-256229932787497773L);
        argCount17 = (0 >>> 0 | 0 << ~0 + 1) & ~0;
        blockedDelay = Long.reverse(1281274093986906112L);
        // Integer.MIN_VALUE has only bit 31 set; reversing moves it to bit 0, giving 1.
        debugFlag = Integer.reverse(Integer.MIN_VALUE);
        // Reversing 0 gives 0, so platform.register receives a zero-length Task array.
        taskCount = Integer.reverse(0);
        siteIndex18 = 150994944 >>> 23 | 150994944 << ~23 + 1;
        siteIndexMask18 = Integer.reverse(-1);
        siteKey18 = Long.reverse(-256229932787497773L);
        argCount18 = (0 >>> 119 | 0 << ~119 + 1) & ~0;
        siteIndex19 = 1610612738 >>> 189 | 1610612738 << ~189 + 1;
        siteIndexMask19 = Integer.reverse(-1);
        siteKey19 = Long.reverse(-256229932787497773L);
        argCount19 = (0 >>> 181 | 0 << -181) & ~0;
        siteIndex20 = Integer.reverse(671088640);
        siteIndexMask20 = Integer.reverse(-1);
        siteKey20 = Long.reverse(-256229932787497773L);
        argCount20 = Integer.reverse(0);
        siteIndex21 = Integer.reverse(-1476395008);
        siteKey21 = Long.reverse(-2706188130077047597L);
        siteKeyMask21 = Long.reverse(2738188573441261568L);
        siteIndex22 = 44 >>> 33 | 44 << -33;
        siteIndexMask22 = -1 >>> 13 | -1 << ~13 + 1;
        siteKey22 = Long.reverse(-256229932787497773L);
        siteIndex23 = Integer.reverse(-402653184);
        siteKey23 = Long.reverse(-2706188130077047597L);
        siteKeyMask23 = Long.reverse(2738188573441261568L);
        siteIndex24 = (384 >>> 228 | 384 << -228) & ~0;
        siteKey24 = Long.reverse(-256229932787497773L);
        siteIndex25 = 1600 >>> 6 | 1600 << -6;
        siteIndexMask25 = Integer.reverse(-1);
        siteKey25 = Long.reverse(-256229932787497773L);
        siteIndex26 = Integer.reverse(1476395008);
        siteKey26 = Long.reverse(-2706188130077047597L);
        siteKeyMask26 = Long.reverse(2738188573441261568L);
        siteIndex27 = Integer.reverse(-671088640);
        siteKey27 = Long.reverse(-2706188130077047597L);
        siteKeyMask27 = Long.reverse(2738188573441261568L);
        siteIndex28 = 57344 >>> 107 | 57344 << -107;
        siteKey28 = Long.reverse(-256229932787497773L);
        siteIndex29 = Integer.reverse(-1207959552);
        siteKey29 = Long.reverse(-2706188130077047597L);
        siteKeyMask29 = Long.reverse(2738188573441261568L);
        siteIndex30 = Integer.reverse(2013265920);
        siteKey30 = Long.reverse(-2706188130077047597L);
        siteKeyMask30 = Long.reverse(2738188573441261568L);
        argCount21 = 0 >>> 247 | 0 << -247;
        siteIndex31 = (31744 >>> 10 | 31744 << ~10 + 1) & ~0;
        siteKey31 = Long.reverse(-2706188130077047597L);
        siteKeyMask31 = Long.reverse(2738188573441261568L);
        siteIndex32 = Integer.reverse(67108864);
        siteKey32 = Long.reverse(-256229932787497773L);
        siteIndex33 = Integer.reverse(-2080374784);
        siteKey33 = Long.reverse(-2706188130077047597L);
        siteKeyMask33 = Long.reverse(2738188573441261568L);
        argCount31 = Integer.reverse(0);
        siteIndex34 = Integer.reverse(1140850688);
        siteIndexMask34 = -1 >>> 126 | -1 << ~126 + 1;
        siteKey34 = Long.reverse(-256229932787497773L);
        siteIndex35 = Integer.reverse(-1006632960);
        siteIndexMask35 = -1 >>> 21 | -1 << ~21 + 1;
        siteKey35 = Long.reverse(-256229932787497773L);
        siteIndex36 = (-2147483644 >>> 125 | -2147483644 << -125) & ~0;
        siteKey36 = Long.reverse(-2706188130077047597L);
        siteKeyMask36 = Long.reverse(2738188573441261568L);
        argCount34 = (0 >>> 184 | 0 << -184) & ~0;
        siteIndex37 = (-2147483630 >>> 191 | -2147483630 << -191) & ~0;
        siteKey37 = Long.reverse(-2706188130077047597L);
        siteKeyMask37 = Long.reverse(2738188573441261568L);
        argCount37 = 0 >>> 185 | 0 << ~185 + 1;
        siteIndex39 = Integer.reverse(1677721600);
        siteKey39 = Long.reverse(-2706188130077047597L);
        siteKeyMask39 = Long.reverse(2738188573441261568L);
        siteIndex40 = Integer.reverse(-469762048);
        siteKey40 = Long.reverse(-2706188130077047597L);
        siteKeyMask40 = Long.reverse(2738188573441261568L);
        siteIndex38 = Integer.reverse(335544320);
        siteKey38 = Long.reverse(-256229932787497773L);
        siteIndex41 = Integer.reverse(-1811939328);
        siteKey41 = Long.reverse(-2706188130077047597L);
        siteKeyMask41 = Long.reverse(2738188573441261568L);
        argCount41 = (0 >>> 218 | 0 << -218) & ~0;
        siteIndex42 = (21 >>> 63 | 21 << ~63 + 1) & ~0;
        siteKey42 = Long.reverse(-2706188130077047597L);
        siteKeyMask42 = Long.reverse(2738188573441261568L);
        argCount42 = (0 >>> 233 | 0 << ~233 + 1) & ~0;
        siteIndex43 = 360710144 >>> 87 | 360710144 << ~87 + 1;
        siteKey43 = Long.reverse(-256229932787497773L);
        argCount43 = 0 >>> 24 | 0 << ~24 + 1;
        siteIndex44 = -1342177280 >>> 218 | -1342177280 << -218;
        siteKey44 = Long.reverse(-2706188130077047597L);
        siteKeyMask44 = Long.reverse(2738188573441261568L);
        argCount44 = (0 >>> 115 | 0 << -115) & ~0;
        siteIndex45 = Integer.reverse(-1275068416);
        siteKey45 = Long.reverse(-2706188130077047597L);
        siteKeyMask45 = Long.reverse(2738188573441261568L);
        argCount45 = Integer.reverse(0);
        siteIndex46 = (368 >>> 3 | 368 << -3) & ~0;
        siteKey46 = Long.reverse(-2706188130077047597L);
        siteKeyMask46 = Long.reverse(2738188573441261568L);
        argCount46 = 0 >>> 35 | 0 << -35;
        siteIndex47 = 394264576 >>> 87 | 394264576 << -87;
        siteKey47 = Long.reverse(-2706188130077047597L);
        siteKeyMask47 = Long.reverse(2738188573441261568L);
        argCount47 = Integer.reverse(0);
        siteIndex48 = Integer.reverse(201326592);
        siteKey48 = Long.reverse(-2706188130077047597L);
        siteKeyMask48 = Long.reverse(2738188573441261568L);
        argCount48 = 0 >>> 236 | 0 << -236;
        siteIndex49 = (536870918 >>> 221 | 536870918 << -221) & ~0;
        siteKey49 = Long.reverse(-2706188130077047597L);
        siteKeyMask49 = Long.reverse(2738188573441261568L);
        argCount49 = (0 >>> 12 | 0 << ~12 + 1) & ~0;
        siteIndex50 = Integer.reverse(1275068416);
        siteKey50 = Long.reverse(-256229932787497773L);
        argCount50 = 0 >>> 255 | 0 << -255;
        siteIndex51 = Integer.reverse(-872415232);
        siteKey51 = Long.reverse(-2706188130077047597L);
        siteKeyMask51 = Long.reverse(2738188573441261568L);
        argCount51 = Integer.reverse(0);
        captchaFailureDelay = Long.reverse(913667774402789376L);
        // Worked rotation: 158 mod 32 is 30, and 2^30 >>> 30 is 1. The left shift is by -158,
        // which is 2 mod 32, and moves 2^30 to bit 32, out of the int, giving 0. So verifyFlag is
        // 1 | 0 = 1.
        verifyFlag = (1073741824 >>> 158 | 1073741824 << ~158 + 1) & ~0;
        siteIndex52 = (53248 >>> 234 | 53248 << -234) & ~0;
        siteIndexMask52 = (-1 >>> 233 | -1 << -233) & ~0;
        siteKey52 = Long.reverse(-256229932787497773L);
        argCount52 = Integer.reverse(0);
        siteIndex53 = Integer.reverse(-1409286144);
        siteKey53 = Long.reverse(-2706188130077047597L);
        siteKeyMask53 = Long.reverse(2738188573441261568L);
        argCount53 = Integer.reverse(0);
        siteIndex54 = 1811939328 >>> 57 | 1811939328 << -57;
        siteKey54 = Long.reverse(-2706188130077047597L);
        siteKeyMask54 = Long.reverse(2738188573441261568L);
        siteIndex55 = Integer.reverse(-335544320);
        siteKey55 = Long.reverse(-256229932787497773L);
        argCount54 = Integer.reverse(0);
        apiFailureDelay = Long.reverse(1827335548805578752L);
        siteIndex56 = Integer.reverse(469762048);
        siteKey56 = Long.reverse(-2706188130077047597L);
        siteKeyMask56 = Long.reverse(2738188573441261568L);
        // -1677721600 is 0x9C000000; reversing its 32 bits moves the top byte 10011100 into the
        // low byte as 00111001, which is 57.
        stringCacheSize = Integer.reverse(-1677721600);
        // 166 mod 32 is 6, and 3648 >>> 6 is 57. The left shift by -166 (26 mod 32) pushes bits 6
        // to 11 of 3648 past bit 31, giving 0, so the size is 57, matching cipherKey.
        stringTableSize = 3648 >>> 166 | 3648 << -166;
        // Both arrays must exist before initStrings() runs, since it writes seedD[0] to seedD[56];
        // 57 slots fit exactly.
        cipherKey = new String[stringCacheSize];
        seedD = new String[stringTableSize];
        // Runs last, so a() can find every seedD entry by the time any siteString method is first
        // called.
        initStrings();
    }

    /**
     * Returns the ClientRegistry that close() builds from getServerSettings(); it is null before
     * that step runs or if close() returned earlier.
     */
    public ClientRegistry getCommandManager2() {
        return this.scheduler;
    }

    /**
     * Returns startTime, the creation time in epoch milliseconds; nothing is reloaded here.
     */
    public long reloadIfEnabled() {
        return this.startTime;
    }

    /**
     * Forwards the callback to the filter manager and the captcha handler, then resumes the
     * connection checker. Each is skipped while still null, so calling this before close() or
     * after an early return from close() does nothing for the missing parts.
     */
    @Override
    public void handle(AntiBotPlugin serverContext) {
        if (this.filterManager != null) {
            this.filterManager.handle(serverContext);
        }
        if (this.captchaHandlerPlaceholder != null) {
            this.captchaHandlerPlaceholder.handle(serverContext);
        }
        if (this.listener != null) {
            this.listener.resume();
        }
    }

    /**
     * Returns the ConnectionChecker, which is null until close() passes captcha handler creation.
     */
    public ConnectionChecker getServers() {
        return this.listener;
    }

    /**
     * Builds only the parts that need no configuration; everything else waits for close(). core
     * must come before cache, because cache is built from core.getCounter().
     */
    public AntiBotPlugin(BotConnectionHandler bootstrap) {
        this.core = new ServiceContext();
        this.cache = new ByteCountHandler(this.core.getCounter());
        this.settings = new TaskScheduler();
        this.bootstrap = bootstrap;
    }

    public ByteCountHandler getProtocolVersion() {
        return this.cache;
    }

    /**
     * Reports setupDone, which stays false unless close() runs to its last line.
     */
    public boolean getLoginState() {
        return this.setupDone;
    }

    /**
     * Returns the AddressFilter, which is null until close() passes the debug scheduler step.
     */
    public AddressFilter getCaptchaManager() {
        return this.captchaManager;
    }

    /**
     * Runs the whole setup sequence. It registers the API, logs a banner, returns early when the
     * bootstrap is unconnected or bypassed, and builds components in dependency order. Failed
     * captcha, provider or API steps end it with a return. Any Throwable, checked ones included,
     * leaves through rethrow unwrapped.
     */
    @Override
    public void close() {
        try {
            // Done before any early return, so the API holder is set even when setup stops
            // partway.
            nAntiBotAPIHolder.init(new AntiBotApiImpl(this));
            BotMode2 mode = this.proxyServer().getConfiguration().getBotMode();
            // Fetched once and prepended to the seven banner lines that follow, avoiding seven
            // more lookups.
            String prefix = siteString0(siteIndex0 & siteIndexMask0, siteKey0);
            Logger2.info(prefix + siteString1(siteIndex1, siteKey1), new Object[argCount1]);
            Logger2.info(prefix + siteString2(siteIndex2 & siteIndexMask2, siteKey2), new Object[argCount2]);
            Logger2.info(prefix + siteString3(siteIndex3 & siteIndexMask3, siteKey3), new Object[argCount3]);
            Logger2.info(prefix + siteString4(siteIndex4, siteKey4 ^ siteKeyMask4), new Object[argCount4]);
            Logger2.info(prefix + siteString5(siteIndex5, siteKey5 ^ siteKeyMask5), new Object[argCount5]);
            Logger2.info(prefix + siteString6(siteIndex6, siteKey6 ^ siteKeyMask6), new Object[argCount6]);
            // The version line appends platform.getVersion(), then siteString8 plus the mode when
            // the mode is not DEFAULT, else siteString9 alone.
            Logger2.info(prefix + siteString7(siteIndex7, siteKey7) + platform.getVersion()
                    + (mode != BotMode2.DEFAULT
                    ? siteString8(siteIndex8, siteKey8) + mode : siteString9(siteIndex9, siteKey9 ^ siteKeyMask9)),
                    new Object[argCount7]);
            // Closes the banner without the prefix.
            Logger2.info(siteString10(siteIndex10, siteKey10), new Object[argCount10]);
            // With no connected bootstrap, setup stops; reload() runs only when getScheduler()
            // reports ACTIVE.
            if (!this.bootstrap.isConnected()) {
                if (this.getScheduler().getState() == GuardState.ACTIVE) {
                    this.reload();
                }
                return;
            }
            // A bypassed bootstrap also ends setup, but without the reload check used on the other
            // early returns.
            if (this.bootstrap.isBypassed()) {
                return;
            }
            // A blocked result logs seven warnings, one with the blocked version and one with
            // getScheduler(), then sleeps blockedDelay. Setup then carries on, because this branch
            // has no return.
            if (AntiBotVersionCheck.isBlocked()) {
                Logger2.warning(siteString11(siteIndex11, siteKey11 ^ siteKeyMask11), new Object[argCount11]);
                Logger2.warning(siteString12(siteIndex12, siteKey12), new Object[argCount12]);
                Logger2.warning(siteString13(siteIndex13, siteKey13 ^ siteKeyMask13)
                        + AntiBotVersionCheck.getVersion(), new Object[argCount13]);
                Logger2.warning(siteString14(siteIndex14, siteKey14 ^ siteKeyMask14), new Object[argCount14]);
                Logger2.warning(siteString15(siteIndex15, siteKey15), new Object[argCount15]);
                Logger2.warning(siteString16(siteIndex16, siteKey16 ^ siteKeyMask16) + this.getScheduler(),
                        new Object[argCount16]);
                Logger2.warning(siteString17(siteIndex17 & siteIndexMask17, siteKey17), new Object[argCount17]);
                Thread.sleep(blockedDelay);
            }
            // debugFlag is 1, so this requests the debug variant; the result is shared by the
            // session, the address filter and the captcha handler.
            TaskScheduler2 taskScheduler = this.withDebug(debugFlag != 0);
            platform.register(new StringTable(), new Task[taskCount]);
            // session must exist before captchaManager and the captcha handler, which both take
            // it.
            this.session = new ClientCache(taskScheduler);
            this.captchaManager = new AddressFilter(this.getJarFile(), taskScheduler, this.core, this.session);
            // The same PacketWriter goes to the captcha handler and later to the filter manager.
            PacketWriter writer = this.bootstrap.getLoginState();
            try {
                // Only CaptchaGenerationException is handled here; other exceptions reach the
                // outer catch and leave close() through rethrow.
                this.captchaHandlerPlaceholder = new CaptchaHandlerImpl(this, taskScheduler, this.session, writer);
            }
            catch (CaptchaGenerationException e) {
                // The stack trace goes to standard error before the structured severe lines.
                e.printStackTrace();
                Logger2.severe(siteString18(siteIndex18 & siteIndexMask18, siteKey18), new Object[argCount18]);
                Logger2.severe(siteString19(siteIndex19 & siteIndexMask19, siteKey19), new Object[argCount19]);
                Logger2.severe(siteString20(siteIndex20 & siteIndexMask20, siteKey20), new Object[argCount20]);
                // Builds one message from three System.getProperty lookups. Each takes a key and a
                // default from siteString methods, so a missing property yields the default text
                // rather than null.
                Logger2.severe(siteString21(siteIndex21, siteKey21 ^ siteKeyMask21)
                        + System.getProperty(siteString22(siteIndex22 & siteIndexMask22, siteKey22),
                        siteString23(siteIndex23, siteKey23 ^ siteKeyMask23)) + siteString24(siteIndex24, siteKey24)
                        + System.getProperty(siteString25(siteIndex25 & siteIndexMask25, siteKey25),
                        siteString26(siteIndex26, siteKey26 ^ siteKeyMask26))
                        + siteString27(siteIndex27, siteKey27 ^ siteKeyMask27)
                        + System.getProperty(siteString28(siteIndex28, siteKey28),
                        siteString29(siteIndex29, siteKey29 ^ siteKeyMask29))
                        + siteString30(siteIndex30, siteKey30 ^ siteKeyMask30), new Object[argCount21]);
                Logger2.severe(siteString31(siteIndex31, siteKey31 ^ siteKeyMask31)
                        + System.getProperty(siteString32(siteIndex32, siteKey32),
                        siteString33(siteIndex33, siteKey33 ^ siteKeyMask33)), new Object[argCount31]);
                Logger2.severe(siteString34(siteIndex34 & siteIndexMask34, siteKey34)
                        + System.getProperty(siteString35(siteIndex35 & siteIndexMask35, siteKey35),
                        siteString36(siteIndex36, siteKey36 ^ siteKeyMask36)), new Object[argCount34]);
                Logger2.severe(siteString37(siteIndex37, siteKey37 ^ siteKeyMask37), new Object[argCount37]);
                // Lower-casing with Locale.ENGLISH keeps the prefix test the same whatever the
                // default locale is. A default is supplied, so toLowerCase is never called on
                // null.
                if (System.getProperty(siteString39(siteIndex39, siteKey39 ^ siteKeyMask39),
                        siteString40(siteIndex40, siteKey40 ^ siteKeyMask40)).toLowerCase(Locale.ENGLISH)
                        .startsWith(siteString38(siteIndex38, siteKey38))) {
                    Logger2.severe(siteString41(siteIndex41, siteKey41 ^ siteKeyMask41), new Object[argCount41]);
                    Logger2.severe(siteString42(siteIndex42, siteKey42 ^ siteKeyMask42), new Object[argCount42]);
                    Logger2.severe(siteString43(siteIndex43, siteKey43), new Object[argCount43]);
                    Logger2.severe(siteString44(siteIndex44, siteKey44 ^ siteKeyMask44), new Object[argCount44]);
                    Logger2.severe(siteString45(siteIndex45, siteKey45 ^ siteKeyMask45), new Object[argCount45]);
                    Logger2.severe(siteString46(siteIndex46, siteKey46 ^ siteKeyMask46), new Object[argCount46]);
                    Logger2.severe(siteString47(siteIndex47, siteKey47 ^ siteKeyMask47), new Object[argCount47]);
                }
                Logger2.severe(siteString48(siteIndex48, siteKey48 ^ siteKeyMask48), new Object[argCount48]);
                Logger2.severe(siteString49(siteIndex49, siteKey49 ^ siteKeyMask49), new Object[argCount49]);
                Logger2.severe(siteString50(siteIndex50, siteKey50), new Object[argCount50]);
                Logger2.severe(siteString51(siteIndex51, siteKey51 ^ siteKeyMask51), new Object[argCount51]);
                // After the delay, reload() runs only in the ACTIVE state, and close() returns
                // with listener, filterManager, scheduler and apiService still null.
                Thread.sleep(captchaFailureDelay);
                if (this.getScheduler().getState() == GuardState.ACTIVE) {
                    this.reload();
                }
                return;
            }
            // listener must exist before filterManager, which receives it along with
            // captchaManager and the captcha handler.
            this.listener = new ConnectionChecker(this, this.session);
            // The JoinVerificationListener is built on this plugin; getAntiBotManager() returns
            // it.
            this.logger = new StringDecoderB(this);
            this.filterManager = new ConnectionGuard2(this.core, this.session, this.captchaManager, this.listener,
                    this.captchaHandlerPlaceholder, writer);
            this.scheduler = new ClientRegistry(this.getServerSettings());
            // verifyFlag is 1, so setup is passed true. A false result uses the same ACTIVE-only
            // reload and return, leaving apiService null, which stop() tolerates.
            if (!ProviderRegistry.setup(this, verifyFlag != 0)) {
                if (this.getScheduler().getState() == GuardState.ACTIVE) {
                    this.reload();
                }
                return;
            }
            // Any Throwable from getSession2 is caught here, so a failed API service does not
            // escape close().
            try {
                this.apiService = this.bootstrap.getSession2();
            }
            catch (Throwable t) {
                // The exception is logged first, then three severe lines, the third embedding
                // getScheduler().
                Logger2.logException(t);
                Logger2.severe(siteString52(siteIndex52 & siteIndexMask52, siteKey52), new Object[argCount52]);
                Logger2.severe(siteString53(siteIndex53, siteKey53 ^ siteKeyMask53), new Object[argCount53]);
                Logger2.severe(siteString54(siteIndex54, siteKey54 ^ siteKeyMask54) + this.getScheduler()
                        + siteString55(siteIndex55, siteKey55), new Object[argCount54]);
                // This path returns after the delay without checking for reload, unlike the
                // captcha and provider failure paths.
                Thread.sleep(apiFailureDelay);
                return;
            }
            // The timer starts only after every component exists, so timer work sees non-null
            // fields.
            this.settings.startTimer(this);
            this.bootstrap.disconnect();
            // setupDone becomes true only when the named file exists in the directory from
            // getJarFile().
            this.setupDone = new File(this.getJarFile(), siteString56(siteIndex56, siteKey56 ^ siteKeyMask56)).exists();
        }
        catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Fills the encrypted string table; only the first pass runs.
    private static void initStrings() {
        // The whole body sits in one try, so any failure here is rethrown unchanged through
        // rethrow and surfaces from the static initializer.
        try {
            keySeed = -3809897074627080613L;
            long key = keySeed ^ 0x33165c85af4bfac6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Spreads the 64-bit key into 8 bytes, most significant first, as DESKeySpec needs at
            // least 8 key bytes.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each seedD slot receives the Base64 text that a() decrypts for the same
                        // index; slots 0 to 56 match the 57-slot tables.
                        seedD[0] = TextDecoder.unscramble("", (byte) 103, 66);
                        seedD[1] = StringDecoderA2.unmask("", (byte) 103, 67);
                        seedD[2] = CharMixer.restore("", (byte) 103, 70);
                        seedD[3] = ByteScrambler.unmask("", (byte) 103, 67);
                        seedD[4] = XorCodec.unwrap("", (byte) 103, 68);
                        seedD[5] = ShiftCodec.restore("", (byte) 103, 70);
                        seedD[6] = CharMixer.restore("", (byte) 103, 70);
                        seedD[7] = StringDecoderA2.reveal("", (byte) 103, 69);
                        seedD[8] = KeyedCodec.decode("", (byte) 103, 65);
                        seedD[9] = TokenDecoder.reveal("", (byte) 103, 69);
                        seedD[10] = StreamDecoder.decode("", (byte) 103, 65);
                        seedD[11] = StreamDecoder.unscramble("", (byte) 103, 66);
                        seedD[12] = CipherCodec.unmask("", (byte) 103, 67);
                        seedD[13] = MaskCodec.unmask("", (byte) 103, 67);
                        seedD[14] = ByteScrambler.unwrap("", (byte) 103, 68);
                        seedD[15] = StringDecoderD3.unwrap("", (byte) 103, 68);
                        seedD[16] = TokenDecoder.unmask("", (byte) 103, 67);
                        seedD[17] = XorCodec.reveal("", (byte) 103, 69);
                        seedD[18] = PaddingCodec.restore("", (byte) 103, 70);
                        seedD[19] = RotationCodec.reveal("", (byte) 103, 69);
                        seedD[20] = KeyedCodec.restore("", (byte) 103, 70);
                        seedD[21] = SwapCodec.restore("", (byte) 103, 70);
                        seedD[22] = ReverseCodec.unmask("", (byte) 103, 67);
                        seedD[23] = StringDecoderA2.unmask("", (byte) 103, 67);
                        seedD[24] = OffsetCodec.unwrap("", (byte) 103, 68);
                        seedD[25] = BlockCodec.unwrap("", (byte) 103, 68);
                        seedD[26] = PairCodec.unmask("", (byte) 103, 67);
                        seedD[27] = BlockCodec.reveal("", (byte) 103, 69);
                        seedD[28] = TableCodec.reveal("", (byte) 103, 69);
                        seedD[29] = XorCodec.unmask("", (byte) 103, 67);
                        seedD[30] = MessageDecoder.decode("", (byte) 103, 65);
                        seedD[31] = OffsetCodec.unmask("", (byte) 103, 67);
                        seedD[32] = TokenDecoder.restore("", (byte) 103, 70);
                        seedD[33] = CipherCodec.unmask("", (byte) 103, 67);
                        seedD[34] = SeedCodec.decode("", (byte) 103, 65);
                        seedD[35] = ShiftCodec.unscramble("", (byte) 103, 66);
                        seedD[36] = MaskCodec.decode("", (byte) 103, 65);
                        seedD[37] = TableCodec.unmask("", (byte) 103, 67);
                        seedD[38] = StringDecoderA2.decode("", (byte) 103, 65);
                        seedD[39] = BlockCodec.unwrap("", (byte) 103, 68);
                        seedD[40] = ReverseCodec.unscramble("", (byte) 103, 66);
                        seedD[41] = TokenDecoder.unmask("", (byte) 103, 67);
                        seedD[42] = StringDecoderD3.unmask("", (byte) 103, 67);
                        seedD[43] = StreamDecoder.reveal("", (byte) 103, 69);
                        seedD[44] = IndexCodec.unmask("", (byte) 103, 67);
                        seedD[45] = KeyedCodec.unwrap("", (byte) 103, 68);
                        seedD[46] = PaddingCodec.decode("", (byte) 103, 65);
                        seedD[47] = TokenDecoder.restore("", (byte) 103, 70);
                        seedD[48] = TableCodec.restore("", (byte) 103, 70);
                        seedD[49] = CharsetCodec.unmask("", (byte) 103, 67);
                        seedD[50] = MessageDecoder.unmask("", (byte) 103, 67);
                        seedD[51] = NibbleCodec.unmask("", (byte) 103, 67);
                        seedD[52] = ShiftCodec.unwrap("", (byte) 103, 68);
                        seedD[53] = OffsetCodec.unwrap("", (byte) 103, 68);
                        seedD[54] = CharMixer.reveal("", (byte) 103, 69);
                        seedD[55] = ChainCodec.unmask("", (byte) 103, 67);
                        seedD[56] = PaddingCodec.unscramble("", (byte) 103, 66);
                        break;
                    case 1:
                        seedD[0] = LookupCodec.reveal("", (byte) 103, 69);
                        seedD[1] = PairCodec.decode("", (byte) 103, 65);
                        seedD[2] = LookupCodec.reveal("", (byte) 103, 69);
                        seedD[3] = TokenDecoder.unmask("", (byte) 103, 67);
                        seedD[4] = RotationCodec.unwrap("", (byte) 103, 68);
                        seedD[5] = SeedCodec.decode("", (byte) 103, 65);
                        seedD[6] = TableCodec.decode("", (byte) 103, 65);
                        seedD[7] = ReverseCodec.decode("", (byte) 103, 65);
                        seedD[8] = TokenDecoder.unscramble("", (byte) 103, 66);
                        seedD[9] = XorCodec.decode("", (byte) 103, 65);
                        seedD[10] = SeedCodec.restore("", (byte) 103, 70);
                        seedD[11] = TextDecoder.unmask("", (byte) 103, 67);
                        seedD[12] = RotationCodec.unwrap("", (byte) 103, 68);
                        seedD[13] = SwapCodec.reveal("", (byte) 103, 69);
                        seedD[14] = ByteScrambler.decode("", (byte) 103, 65);
                        seedD[15] = RotationCodec.reveal("", (byte) 103, 69);
                        seedD[16] = OffsetCodec.restore("", (byte) 103, 70);
                        seedD[17] = TableCodec.decode("", (byte) 103, 65);
                        seedD[18] = SwapCodec.decode("", (byte) 103, 65);
                        seedD[19] = MessageDecoder.unscramble("", (byte) 103, 66);
                        seedD[20] = ShiftCodec.restore("", (byte) 103, 70);
                        seedD[21] = ShiftCodec.unmask("", (byte) 103, 67);
                        seedD[22] = ByteScrambler.decode("", (byte) 103, 65);
                        seedD[23] = CipherCodec.reveal("", (byte) 103, 69);
                        seedD[24] = CipherCodec.restore("", (byte) 103, 70);
                        seedD[25] = CipherCodec.reveal("", (byte) 103, 69);
                        seedD[26] = CharMixer.restore("", (byte) 103, 70);
                        seedD[27] = StreamDecoder.restore("", (byte) 103, 70);
                        seedD[28] = MessageDecoder.unmask("", (byte) 103, 67);
                        seedD[29] = BlockCodec.unmask("", (byte) 103, 67);
                        seedD[30] = TokenDecoder.decode("", (byte) 103, 65);
                        seedD[31] = SwapCodec.unscramble("", (byte) 103, 66);
                        seedD[32] = TextDecoder.decode("", (byte) 103, 65);
                        seedD[33] = ChainCodec.unmask("", (byte) 103, 67);
                        seedD[34] = NibbleCodec.unmask("", (byte) 103, 67);
                        seedD[35] = RotationCodec.decode("", (byte) 103, 65);
                        seedD[36] = ChainCodec.unscramble("", (byte) 103, 66);
                        seedD[37] = MaskCodec.unscramble("", (byte) 103, 66);
                        seedD[38] = KeyedCodec.unscramble("", (byte) 103, 66);
                        seedD[39] = NibbleCodec.unscramble("", (byte) 103, 66);
                        seedD[40] = SplitCodec.decode("", (byte) 103, 65);
                        seedD[41] = CharMixer.unwrap("", (byte) 103, 68);
                        seedD[42] = LookupCodec.unscramble("", (byte) 103, 66);
                        seedD[43] = ShiftCodec.restore("", (byte) 103, 70);
                        seedD[44] = ByteScrambler.unmask("", (byte) 103, 67);
                        seedD[45] = TableCodec.unwrap("", (byte) 103, 68);
                        seedD[46] = SplitCodec.reveal("", (byte) 103, 69);
                        seedD[47] = ReverseCodec.unmask("", (byte) 103, 67);
                        seedD[48] = MessageDecoder.unmask("", (byte) 103, 67);
                        seedD[49] = PaddingCodec.decode("", (byte) 103, 65);
                        seedD[50] = TokenDecoder.reveal("", (byte) 103, 69);
                        seedD[51] = TextDecoder.decode("", (byte) 103, 65);
                        seedD[52] = KeyedCodec.unmask("", (byte) 103, 67);
                        seedD[53] = ShiftCodec.decode("", (byte) 103, 65);
                        seedD[54] = TokenDecoder.unscramble("", (byte) 103, 66);
                        seedD[55] = XorCodec.unscramble("", (byte) 103, 66);
                        seedD[56] = KeyedCodec.unwrap("", (byte) 103, 68);
                        break;
                    case 2:
                        seedD[0] = CharsetCodec.reveal("", (byte) 103, 69);
                        break;
                    case 4:
                        seedD[0] = SwapCodec.unwrap("", (byte) 103, 68);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    public ServiceContext getCore() {
        return this.core;
    }

    public ConnectionBridge getApiService() {
        return this.apiService;
    }

    public ConnectionGuard2 getFilterManager() {
        return this.filterManager;
    }

    public TaskScheduler getSettings2() {
        return this.settings;
    }

    public CaptchaHandlerImpl getCaptchaHandler() {
        return this.captchaHandlerPlaceholder;
    }

    public BotConnectionHandler getBootstrap() {
        return this.bootstrap;
    }

    public ClientCache getSession() {
        return this.session;
    }

    // Looked up by name from bootstrapCallSite.
    private static String a(int idx, long nonce) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The nonce arrives as siteKeyN, or siteKeyN ^ siteKeyMaskN, from the siteString caller.
        // It is XORed with 100 and a fixed constant to form the 64-bit DES key for this index.
        long k = nonce ^ 100L ^ 0x33165c85af4bfac6L;
        // Decryption runs only while the slot is null. Once filled, later calls return the cached
        // text and ignore the nonce they pass.
        if (cipherKey[idx] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                // Any failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException with a decoded message.
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(BlockDecryptor.unscramble("", (byte)55, 66));
            }
            // Big-endian split of k: for k = 0x0102030405060708 the loop yields bytes 1, 2, 3, 4,
            // 5, 6, 7, 8. Shifting left by i*8 then right by 56 isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            int i = 1;
            while (i < 8) {
                keyBytes[i] = (byte)(k << i * 8 >>> 56);
                ++i;
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, one DES block.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the seed, decrypts it and reads the bytes as UTF-8. A wrong key
            // usually surfaces as BadPaddingException, and an idx outside 0 to 56 as
            // ArrayIndexOutOfBoundsException.
            cipherKey[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(seedD[idx])), StandardCharsets.UTF_8);
        }
        return cipherKey[idx];
    }

    /**
     * Serves as a bootstrap method, taking (Lookup, String, MethodType). It finds a static method
     * of this class by a name and descriptor built at run time, adapts it with asType to the
     * requested type and wraps it in a MutableCallSite.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotPlugin.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder.unmask("",
            (byte)99, 67), AntiBotPlugin.class.getClassLoader())).asType(methodType));
        }
        catch (Exception e) {
            // Any lookup or adaptation failure is wrapped in a RuntimeException whose message
            // includes the requested name and method type.
            throw new RuntimeException(StringDecoderD3.unwrap("", (byte)99, 68) + name + StringDecoderA2.reveal("", (byte)99, 69) + methodType.toString(), e);
        }
    }

    /**
     * Returns the JoinVerificationListener created in close(), or null if close() stopped before
     * that step.
     */
    public JoinVerificationListener getAntiBotManager() {
        return this.logger;
    }

    /**
     * Shuts components down; settings always exists, while the rest are checked for null because
     * close() may not have created them. apiService stays null when close() returned before or
     * during getSession2.
     */
    @Override
    public void stop() {
        this.settings.stop();
        if (this.captchaHandlerPlaceholder != null) {
            this.captchaHandlerPlaceholder.stop();
        }
        if (this.session != null) {
            this.session.stopCleanup();
        }
        if (this.captchaManager != null) {
            // The address filter is not stopped directly; only its persistent store is disabled.
            this.captchaManager.getPersistentStore().disable();
        }
        if (this.listener != null) {
            this.listener.stop();
        }
        if (this.apiService != null) {
            this.apiService.shutdown();
        }
    }

    /**
     * The unchecked cast to T is erased, so x is thrown as is, checked or not, without wrapping.
     * The RuntimeException return type lets callers write throw rethrow(x) so the compiler sees
     * the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable x) throws T {
        throw (T) x;
    }

    /**
     * Every siteString method follows this pattern, each with its own cell. On first use it links
     * a call site through bootstrapHandle() with type (int, long) String. A LinkageError is stored
     * instead of a site, so later calls replay the same error rather than retrying. This one uses
     * cell 0 and yields the banner prefix.
     */
    private static String siteString0(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                // keep() stores with compareAndSet, so if two threads link at once both continue
                // with whichever entry landed first.
                cache = CallSiteCache.keep(0, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the exact (int, long) String shape, so the arguments stay
            // primitive and the result is cast to String. get() throws the stored LinkageError
            // when linking failed.
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            // pass() rethrows the target's Throwable unchanged, so a checked exception from
            // decryption escapes undeclared.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all 57 siteString methods, resolved at most
     * once. ReflectiveOperationException is turned into a LinkageError by failure(), and both
     * kinds are cached so every later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = (CallSiteCache)CallSiteCache.cells.get(1);
        if (cache == null) {
            MethodHandle handle;
            LinkageError error;
            try {
                MethodHandle handle2 = MethodHandles.lookup().findStatic(AntiBotPlugin.class, "", AntiBotPlugin.bootstrapType());
                error = null;
                handle = handle2;
            }
            catch (ReflectiveOperationException re) {
                handle = null;
                error = CallSiteCache.failure(re);
            }
            catch (LinkageError e) {
                handle = null;
                error = e;
            }
            cache = CallSiteCache.keep(1, handle, error);
        }
        return (MethodHandle)cache.get();
    }

    /**
     * Builds (Lookup, String, MethodType) Object, the parameter shape of bootstrapCallSite and of
     * the handle bootstrapHandle() looks up.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds (int, long) String, which must match each siteString signature and the invokeExact
     * call in it; CallSiteCache.site checks the linked target against it.
     */
    private static MethodType stringSiteType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2; the first banner line after the prefix.
     */
    private static String siteString1(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(2, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 3; the second banner line after the prefix.
     */
    private static String siteString2(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(3, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 4; the third banner line after the prefix.
     */
    private static String siteString3(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(4, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 5; the fourth banner line after the prefix.
     */
    private static String siteString4(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(5, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 6; the fifth banner line after the prefix.
     */
    private static String siteString5(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(6, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 7; the sixth banner line after the prefix.
     */
    private static String siteString6(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(7, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 8; the text placed between the prefix and platform.getVersion() in the version line.
     */
    private static String siteString7(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(8, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 9; the text placed before the bot mode when the mode is not DEFAULT.
     */
    private static String siteString8(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(9);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(9, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(9, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 10; the ending of the version line used when the mode is DEFAULT.
     */
    private static String siteString9(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(10);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(10, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(10, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 11; the last banner line, logged without the prefix.
     */
    private static String siteString10(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(11);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(11, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(11, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 12; the first warning of the blocked-version block.
     */
    private static String siteString11(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(12);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(12, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(12, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 13; the second blocked-version warning.
     */
    private static String siteString12(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(13);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(13, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(13, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 14; the text followed by AntiBotVersionCheck.getVersion() in the blocked-version block.
     */
    private static String siteString13(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(14);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(14, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(14, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 15; the fourth blocked-version warning.
     */
    private static String siteString14(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(15);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(15, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(15, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 16; the fifth blocked-version warning.
     */
    private static String siteString15(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(16);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(16, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(16, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 17; the text followed by getScheduler() in the blocked-version block.
     */
    private static String siteString16(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(17);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(17, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(17, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 18; the last blocked-version warning before the sleep.
     */
    private static String siteString17(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(18);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(18, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(18, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 19; the first severe line after a captcha generation failure.
     */
    private static String siteString18(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(19);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(19, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(19, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 20; the second severe line after a captcha generation failure.
     */
    private static String siteString19(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(20);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(20, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(20, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 21; the third severe line after a captcha generation failure.
     */
    private static String siteString20(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(21);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(21, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(21, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 22; opens the severe message that joins three system property values.
     */
    private static String siteString21(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(22);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(22, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(22, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 23; the key of the first system property in that joined message.
     */
    private static String siteString22(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(23);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(23, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(23, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 24; the default used when the first property is unset.
     */
    private static String siteString23(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(24);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(24, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(24, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 25; the separator between the first and second property values.
     */
    private static String siteString24(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(25);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(25, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(25, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 26; the key of the second system property in the joined message.
     */
    private static String siteString25(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(26);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(26, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(26, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 27; the default used when the second property is unset.
     */
    private static String siteString26(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(27);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(27, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(27, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 28; the separator between the second and third property values.
     */
    private static String siteString27(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(28);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(28, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(28, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 29; the key of the third system property in the joined message.
     */
    private static String siteString28(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(29);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(29, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(29, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 30; the default used when the third property is unset.
     */
    private static String siteString29(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(30);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(30, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(30, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 31; the closing text of the joined message.
     */
    private static String siteString30(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(31);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(31, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(31, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 32; the text before the property read with siteString32 and siteString33.
     */
    private static String siteString31(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(32);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(32, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(32, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 33; the property key for that line.
     */
    private static String siteString32(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(33);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(33, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(33, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 34; the default used when that property is unset.
     */
    private static String siteString33(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(34);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(34, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(34, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 35; the text before the property read with siteString35 and siteString36.
     */
    private static String siteString34(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(35);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(35, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(35, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 36; the property key for that line.
     */
    private static String siteString35(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(36);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(36, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(36, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 37; the default used when that property is unset.
     */
    private static String siteString36(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(37);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(37, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(37, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 38; a standalone severe line logged before the prefix test.
     */
    private static String siteString37(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(38);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(38, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(38, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 39; the prefix that the lower-cased property value must start with for the extra severe
     * lines to be logged.
     */
    private static String siteString38(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(39);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(39, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(39, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 40; the key of the property tested against that prefix.
     */
    private static String siteString39(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(40);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(40, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(40, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 41; the default for that property, so the test still runs when it is unset.
     */
    private static String siteString40(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(41);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(41, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(41, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 42; the first of seven severe lines logged only when the prefix test passes.
     */
    private static String siteString41(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(42);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(42, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(42, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 43; the second conditional severe line.
     */
    private static String siteString42(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(43);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(43, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(43, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 44; the third conditional severe line.
     */
    private static String siteString43(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(44);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(44, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(44, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 45; the fourth conditional severe line.
     */
    private static String siteString44(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(45);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(45, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(45, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 46; the fifth conditional severe line.
     */
    private static String siteString45(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(46);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(46, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(46, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 47; the sixth conditional severe line.
     */
    private static String siteString46(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(47);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(47, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(47, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 48; the last conditional severe line.
     */
    private static String siteString47(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(48);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(48, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(48, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 49; the first of four severe lines logged on every captcha failure, after the
     * conditional block.
     */
    private static String siteString48(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(49);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(49, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(49, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 50; the second closing severe line of the captcha failure path.
     */
    private static String siteString49(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(50);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(50, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(50, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 51; the third closing severe line of the captcha failure path.
     */
    private static String siteString50(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(51);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(51, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(51, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 52; the last severe line before the captcha failure delay.
     */
    private static String siteString51(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(52);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(52, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(52, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 53; the first severe line after getSession2 throws.
     */
    private static String siteString52(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(53);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(53, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(53, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 54; the second severe line after getSession2 throws.
     */
    private static String siteString53(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(54);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(54, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(54, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 55; the text placed before getScheduler() in the API failure line.
     */
    private static String siteString54(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(55);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(55, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(55, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 56; the text placed after getScheduler() in the API failure line.
     */
    private static String siteString55(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(56);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(56, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(56, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Cell 57; the file name checked under getJarFile() to set setupDone.
     */
    private static String siteString56(int bsm, long key) {
        CallSiteCache cache = CallSiteCache.cells.get(57);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(57, CallSiteCache.site(AntiBotPlugin.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotPlugin.stringSiteType()), null);
            }
            catch (LinkageError e) {
                cache = CallSiteCache.keep(57, null, e);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(bsm, key);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Links each call site once and keeps either the result or the linkage error.
    private static final class CallSiteCache {
        /**
         * 58 cells: cell 0 serves siteString0, cell 1 the bootstrap handle, and cells 2 to 57
         * siteString1 to siteString56. A null cell means not yet linked.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray(58);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only writes into an empty cell, so the first stored result wins. Reading
         * the cell back returns that winner even if this call's entry was discarded.
         */
        static CallSiteCache keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteCache(value, error));
            return (CallSiteCache)cells.get(idx);
        }

        /**
         * Replays the stored linkage failure on each access, so a site that failed to link fails
         * the same way on every call.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * args holds (lookup, name, type), so args[2] is the requested MethodType. The result must
         * be a CallSite whose target has exactly that type, or linking fails.
         */
        static Object site(MethodHandle boot, Object ... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error th) {
                throw th;
            }
            catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle boot, Object ... args) {
            try {
                Object result;
                if (boot.type().parameterCount() < 2 || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object bootstrapped = boot.invokeWithArguments(args);
                result = MethodHandles.identity((Class)args[2]).invoke(bootstrapped);
                return result;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as is; IllegalAccess, NoSuchMethod and NoSuchField map to their Error forms, and
         * anything else becomes IncompatibleClassChangeError. The cause is the original cause, or
         * the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            LinkageError error;
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? (Throwable)e : e.getCause());
            return error;
        }

        /**
         * Same erased-cast rethrow as rethrow(): t leaves unchanged and unwrapped, and the return
         * type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

/*
 * Builds the anti-bot front end and takes it through setup and teardown. The constructor creates
 * only the detection tracker, its byte-counting handler and the scheduled statistics task.
 * onUnload then reads the bridge's state and, on its full path, builds the storage, filters,
 * captcha container, connector, checker and session in dependency order. accept forwards events to
 * whichever of those pieces exist, and onStart stops the statistics task and shuts down each piece
 * that was built, so every field onUnload may skip is null-checked. Every encrypted text used in
 * onUnload comes from a decodeStringN helper, which links its call site once in a CallSiteLinker
 * cell and then invokes it with an (index, key) pair that the cached decryption in a resolves.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.nAntiBotAPIHolder;
import com.prisarel.antibot.bootstrap.NettyBridge;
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

public class AntiBotPlugin extends ProtectedProxy implements EntryListener {

   /**
    * The stringIndexN, stringIndexMaskN, stringKeyN, stringKeyMaskN and argCountN statics are set
    * once at class load and read only in onUnload. Each text is fetched as decodeStringN(index,
    * key), with the index first ANDed with its mask and the key first XORed with its mask wherever
    * such a mask field exists. An argCount field sizes the empty varargs array handed to the
    * matching Logger2 call.
    */
   private static long stringKeyMask54;
   private static long stringKeyMask4;
   private static int argCount21;
   private static long stringKey48;
   private static int stringIndex11;
   private static int stringIndexMask6;
   private static long stringKey26;
   private static long stringKey42;
   private static int stringIndex33;
   private static long stringKey2;
   private static int stringIndex42;
   private static int stringIndex9;
   private static long stringKeyMask47;
   private static long stringKey44;
   private static long stringKey45;
   private static long stringKey13;
   /**
    * Created in the constructor and shared. Its counter feeds platformHook, and the same instance
    * later goes to the address filter and to the checker built in onUnload.
    */
   private final BotDetectionTracker settings;
   private static int argCount18;
   private static int stringIndex22;
   private static int stringIndex55;
   private static int stringIndex52;
   private static int stringIndex7;
   private static int argCount54;
   private static int stringIndexMask11;
   private static int argCount49;
   private static long stringKey28;
   private static long stringKey30;
   private static int stringIndex26;
   private static int argCount45;
   private static int stringIndex50;
   private static int stringIndex30;
   private static long stringKeyMask18;
   private static long stringKeyMask30;
   private static int argCount42;
   private static long stringKey21;
   private static long stringKeyMask45;
   private static long stringKey11;
   private static int stringIndex4;
   private static int stringIndex15;
   private static int argCount16;
   /**
    * A nonzero value is passed as true to ConfigKey.verify in onUnload. The static block sets it
    * together with the text constants.
    */
   private static int verifyFlag;
   private static long stringKey55;
   private static int argCount53;
   /**
    * Set in onUnload right after the captcha container is built. It stays null if onUnload
    * returned earlier, which is why accept and onStart test it.
    */
   private BotCheckConnector firewall;
   private static long stringKey15;
   private static int stringIndex41;
   /**
    * Turned into a boolean (nonzero means true) for getCore2 when onUnload picks its
    * TaskScheduler.
    */
   private static int schedulerFlag;
   /**
    * Wall-clock milliseconds taken when the instance is built, before the constructor body runs.
    * getStartTime returns it unchanged.
    */
   private final long startTime = System.currentTimeMillis();
   /**
    * The AntiBotChecker, built only after firewall and captchaManager exist because it takes both.
    * It is the first receiver in accept and is returned by getTaskManager2.
    */
   private AntiBotChecker listener;
   private static int stringIndex6;
   private static int argCount4;
   /**
    * Base64 texts indexed by the same slot number as decryptedStrings. initStrings8 fills slots 0
    * to 56 during class initialization, and a decrypts one slot on its first request.
    */
   private static String[] encryptedStrings;
   private static int stringIndex12;
   private static long stringKeyMask2;
   private static int stringIndex40;
   private static int stringIndex54;
   private static int stringIndex56;
   /**
    * Milliseconds passed to Thread.sleep after the captcha failure report, before onUnload gives
    * up on setup.
    */
   private static long captchaFailureDelay;
   private static long stringKeyMask41;
   private static int argCount6;
   private static long stringKey38;
   /**
    * Milliseconds onUnload sleeps after the blocked warnings. Setup continues once the sleep ends.
    */
   private static long blockedDelay;
   private static int argCount15;
   private static int stringIndexMask21;
   private static int stringIndex28;
   private static int argCount46;
   private static int argCount19;
   private static int argCount50;
   private static int stringIndexMask36;
   private static long stringKeyMask52;
   private static long stringKey29;
   private static long stringKeyMask23;
   private static int stringIndexMask8;
   private static long stringKeyMask34;
   private static int argCount5;
   /**
    * The three slot-0 values are initialized in their declarations, not in the static block. Java
    * runs static initializers in textual order, so they are set before the block runs. The form x
    * >>> n | x << ~n + 1 is a right rotation by n, because ~n + 1 equals -n and int shift
    * distances are taken modulo 32; with n = 0 it yields x itself.
    */
   private static int stringIndex0 = 0 >>> 94 | 0 << ~94 + 1;
   private static int stringIndex44;
   private static long stringKeyMask35;
   private static int stringIndex10;
   private static long stringKey5;
   private static int stringIndex8;
   private static long stringKey10;
   private static long stringKey12;
   private static long stringKey8;
   private static int stringIndex32;
   private static long stringKey16;
   private static long stringKey53;
   private static int stringIndex2;
   private static long stringKey1;
   private static long stringKeyMask44;
   /**
    * Set by initStrings8 and XORed there with the same fixed mask that a uses, giving the DES key
    * for the cipher initStrings8 builds.
    */
   private static long desKeySeed;
   private static int stringIndex14;
   private static int stringIndexMask28;
   /**
    * False until onUnload reaches its last step. It then records whether a fixed file exists in
    * the data folder, and isReady reports it.
    */
   private boolean captchaFileExists;
   private static int stringIndex23;
   private static int argCount48;
   private static long stringKey36;
   private static long stringKey43;
   private static long stringKey20;
   /**
    * Plain-text cache, one entry per slot. A null entry means the slot has not been decrypted yet,
    * so a decrypts it on the first request and returns the stored text afterwards.
    */
   private static String[] decryptedStrings;
   private static int argCount37;
   private static long stringKey6;
   private static int argCount20;
   private static long stringKeyMask20;
   private static int stringIndex1;
   private static long stringKey17;
   private static int stringIndex47;
   private static long stringKey7;
   private static long stringKey39;
   private static long stringKey22;
   private static long stringKeyMask49;
   private static long stringKey54;
   private static long stringKey49;
   private static long stringKey4;
   private static int argCount34;
   private static int stringIndex19;
   private static long stringKey32;
   private static int stringIndex48;
   private static int argCount13;
   /**
    * AntiBotVerifier built in onUnload and returned by getPlayerManager2; null until then.
    */
   private ConnectionFilter playerManager;
   /**
    * Storage created first in setup because the address filter, captcha container, connector and
    * checker all take it. onStart shuts it down when it is set.
    */
   private Storage commandHandler;
   private static int stringIndex38;
   /**
    * Length of encryptedStrings. It must be at least 57, because initStrings8 writes slots 0 to
    * 56.
    */
   private static int encryptedCount;
   private static long stringKey0 = Long.reverse(8395684593979913162L);
   private static int stringIndexMask39;
   private static int stringIndexMask9;
   private static int stringIndex24;
   private static int stringIndex13;
   private static int stringIndex5;
   private static long stringKey3;
   private static int argCount43;
   private static int argCount11;
   private static long stringKey37;
   private static int stringIndexMask16;
   private static long stringKey40;
   private static long stringKey35;
   private static long stringKey14;
   private static int argCount41;
   private static long stringKey33;
   private static int argCount52;
   private static int argCount10;
   private static int argCount7;
   private static long stringKeyMask10;
   private static int stringIndex16;
   private static int stringIndexMask29;
   private static long stringKeyMask15;
   /**
    * Final ByteCountingHandler bound to the tracker's counter. getListener returns it, and it is
    * never null after construction.
    */
   private final ByteCountingHandler platformHook;
   /**
    * AddressFilter built from the data folder, the scheduler, the tracker and the storage. On
    * teardown only its store is disabled.
    */
   private AddressFilter taskManager;
   private static long stringKey41;
   private static long stringKeyMask38;
   private static int stringIndexMask5;
   /**
    * Final ScheduledAntiBot, so onStart stops it without a null check. onUnload starts it only
    * after the session lookup succeeds.
    */
   private final ScheduledAntiBot statisticsManager;
   private static int argCount12;
   private static long stringKey56;
   private static int stringIndex37;
   private static int stringIndex39;
   private static long stringKey23;
   private static int argCount31;
   private static long stringKeyMask51;
   private static int stringIndexMask43;
   private static long stringKey52;
   private static long stringKeyMask37;
   private static int stringIndex51;
   /**
    * PacketInjector returned by the bridge's findSession. It stays null if verification fails or
    * the lookup throws. getPlatformHook returns it.
    */
   private PacketInjector database;
   private static int stringIndexMask46;
   private static int stringIndex27;
   private static long stringKeyMask48;
   /**
    * NettyBridge given to the constructor. Its isActive and isIgnored results choose the path
    * through onUnload, and reset is called once the session exists.
    */
   private final NettyBridge bootstrap;
   private static long stringKeyMask24;
   private static long stringKey25;
   private static int stringIndex25;
   private static int stringIndex49;
   private static int argCount14;
   private static int stringIndex36;
   private static int argCount17;
   private static int stringIndex31;
   private static int stringIndex34;
   private static int stringIndex3;
   private static long stringKey19;
   private static int stringIndex43;
   private static int stringIndexMask26;
   private static int argCount1;
   private static int stringIndex18;
   /**
    * Length of the AbstractBotCheck array passed along with the command registration.
    */
   private static int checkCount;
   private static int stringIndex21;
   /**
    * CaptchaContainer. It stays null if its constructor throws CaptchaGenerationException, and in
    * that case onUnload stops before building any later piece.
    */
   private CaptchaContainer captchaManager;
   private static long stringKeyMask40;
   private static long stringKey50;
   private static int argCount47;
   private static long stringKey51;
   private static long stringKey18;
   private static long stringKey24;
   private static int stringIndex20;
   private static int argCount3;
   private static long stringKeyMask17;
   private static long stringKey27;
   private static int stringIndex45;
   private static int stringIndex35;
   private static int argCount51;
   private static long stringKey47;
   private static long stringKey31;
   /**
    * ConnectionRegistry built from getSettings() as the last piece before verification.
    */
   private ConnectionRegistry playerManagerHolder;
   private static long stringKeyMask3;
   private static long stringKeyMask0 = Long.reverse(-2882303761517117440L);
   private static int stringIndex46;
   private static int argCount2;
   /**
    * Milliseconds onUnload sleeps after logging a failed session lookup, before it returns.
    */
   private static long sessionFailureDelay;
   private static int argCount44;
   private static long stringKey9;
   private static int stringIndex29;
   /**
    * Length of decryptedStrings. a indexes both tables with the same slot, so this count uses the
    * same expression as encryptedCount.
    */
   private static int decryptedCount;
   private static long stringKey34;
   private static int stringIndex17;
   private static int stringIndex53;
   private static long stringKey46;

   static {
      // Every int value in this block is an Integer.reverse result or a right rotation written as
      // x >>> n | x << -n. A trailing & ~0 keeps all 32 bits. Every long value is a Long.reverse
      // result. Each value is computed once, at class load.
      stringIndex1 = Integer.reverse(Integer.MIN_VALUE);
      stringKey1 = Long.reverse(-6015834213605674038L);
      argCount1 = Integer.reverse(0);
      stringIndex2 = 32768 >>> 174 | 32768 << ~174 + 1;
      stringKey2 = Long.reverse(8395684593979913162L);
      stringKeyMask2 = Long.reverse(-2882303761517117440L);
      argCount2 = (0 >>> 231 | 0 << ~231 + 1) & ~0;
      stringIndex3 = Integer.reverse(-1073741824);
      stringKey3 = Long.reverse(8395684593979913162L);
      stringKeyMask3 = Long.reverse(-2882303761517117440L);
      argCount3 = 0 >>> 68 | 0 << ~68 + 1;
      stringIndex4 = Integer.reverse(536870912);
      stringKey4 = Long.reverse(8395684593979913162L);
      stringKeyMask4 = Long.reverse(-2882303761517117440L);
      argCount4 = (0 >>> 23 | 0 << -23) & ~0;
      stringIndex5 = (320 >>> 6 | 320 << ~6 + 1) & ~0;
      stringIndexMask5 = (-1 >>> 106 | -1 << -106) & ~0;
      stringKey5 = Long.reverse(-6015834213605674038L);
      argCount5 = Integer.reverse(0);
      stringIndex6 = 24 >>> 194 | 24 << ~194 + 1;
      stringIndexMask6 = Integer.reverse(-1);
      stringKey6 = Long.reverse(-6015834213605674038L);
      argCount6 = (0 >>> 92 | 0 << -92) & ~0;
      stringIndex7 = 29360128 >>> 246 | 29360128 << -246;
      stringKey7 = Long.reverse(-6015834213605674038L);
      stringIndex8 = (16 >>> 97 | 16 << -97) & ~0;
      stringIndexMask8 = (-1 >>> 127 | -1 << -127) & ~0;
      stringKey8 = Long.reverse(-6015834213605674038L);
      stringIndex9 = 288 >>> 37 | 288 << ~37 + 1;
      stringIndexMask9 = -1 >>> 196 | -1 << -196;
      stringKey9 = Long.reverse(-6015834213605674038L);
      argCount7 = Integer.reverse(0);
      stringIndex10 = Integer.reverse(1342177280);
      stringKey10 = Long.reverse(8395684593979913162L);
      stringKeyMask10 = Long.reverse(-2882303761517117440L);
      argCount10 = (0 >>> 34 | 0 << -34) & ~0;
      stringIndex11 = -2147483643 >>> 95 | -2147483643 << ~95 + 1;
      stringIndexMask11 = Integer.reverse(-1);
      stringKey11 = Long.reverse(-6015834213605674038L);
      argCount11 = Integer.reverse(0);
      stringIndex12 = 24576 >>> 139 | 24576 << -139;
      stringKey12 = Long.reverse(-6015834213605674038L);
      argCount12 = Integer.reverse(0);
      stringIndex13 = (26 >>> 161 | 26 << -161) & ~0;
      stringKey13 = Long.reverse(-6015834213605674038L);
      argCount13 = (0 >>> 1 | 0 << ~1 + 1) & ~0;
      stringIndex14 = 3670016 >>> 18 | 3670016 << ~18 + 1;
      stringKey14 = Long.reverse(-6015834213605674038L);
      argCount14 = 0 >>> 0 | 0 << -0;
      stringIndex15 = Integer.reverse(-268435456);
      stringKey15 = Long.reverse(8395684593979913162L);
      stringKeyMask15 = Long.reverse(-2882303761517117440L);
      argCount15 = 0 >>> 64 | 0 << -64;
      stringIndex16 = (4 >>> 126 | 4 << -126) & ~0;
      stringIndexMask16 = -1 >>> 99 | -1 << -99;
      stringKey16 = Long.reverse(-6015834213605674038L);
      argCount16 = 0 >>> 235 | 0 << -235;
      stringIndex17 = (68 >>> 2 | 68 << ~2 + 1) & ~0;
      stringKey17 = Long.reverse(8395684593979913162L);
      stringKeyMask17 = Long.reverse(-2882303761517117440L);
      argCount17 = 0 >>> 168 | 0 << -168;
      // blockedDelay, schedulerFlag and checkCount are set among the text constants. onUnload uses
      // them as a sleep time, a boolean switch and an array length.
      blockedDelay = Long.reverse(1281274093986906112L);
      schedulerFlag = 1048576 >>> 212 | 1048576 << -212;
      checkCount = Integer.reverse(0);
      stringIndex18 = Integer.reverse(1207959552);
      stringKey18 = Long.reverse(8395684593979913162L);
      stringKeyMask18 = Long.reverse(-2882303761517117440L);
      argCount18 = Integer.reverse(0);
      stringIndex19 = 77824 >>> 172 | 77824 << -172;
      stringKey19 = Long.reverse(-6015834213605674038L);
      argCount19 = Integer.reverse(0);
      stringIndex20 = (167772160 >>> 215 | 167772160 << -215) & ~0;
      stringKey20 = Long.reverse(8395684593979913162L);
      stringKeyMask20 = Long.reverse(-2882303761517117440L);
      argCount20 = Integer.reverse(0);
      stringIndex21 = Integer.reverse(-1476395008);
      stringIndexMask21 = Integer.reverse(-1);
      stringKey21 = Long.reverse(-6015834213605674038L);
      stringIndex22 = 1408 >>> 198 | 1408 << ~198 + 1;
      stringKey22 = Long.reverse(-6015834213605674038L);
      stringIndex23 = Integer.reverse(-402653184);
      stringKey23 = Long.reverse(8395684593979913162L);
      stringKeyMask23 = Long.reverse(-2882303761517117440L);
      stringIndex24 = Integer.reverse(402653184);
      stringKey24 = Long.reverse(8395684593979913162L);
      stringKeyMask24 = Long.reverse(-2882303761517117440L);
      stringIndex25 = Integer.reverse(-1744830464);
      stringKey25 = Long.reverse(-6015834213605674038L);
      stringIndex26 = (851968 >>> 239 | 851968 << -239) & ~0;
      stringIndexMask26 = Integer.reverse(-1);
      stringKey26 = Long.reverse(-6015834213605674038L);
      stringIndex27 = Integer.reverse(-671088640);
      stringKey27 = Long.reverse(-6015834213605674038L);
      stringIndex28 = 3670016 >>> 209 | 3670016 << -209;
      stringIndexMask28 = Integer.reverse(-1);
      stringKey28 = Long.reverse(-6015834213605674038L);
      stringIndex29 = 973078528 >>> 185 | 973078528 << -185;
      stringIndexMask29 = Integer.reverse(-1);
      stringKey29 = Long.reverse(-6015834213605674038L);
      stringIndex30 = 491520 >>> 14 | 491520 << ~14 + 1;
      stringKey30 = Long.reverse(8395684593979913162L);
      stringKeyMask30 = Long.reverse(-2882303761517117440L);
      argCount21 = Integer.reverse(0);
      stringIndex31 = Integer.reverse(-134217728);
      stringKey31 = Long.reverse(-6015834213605674038L);
      stringIndex32 = Integer.reverse(67108864);
      stringKey32 = Long.reverse(-6015834213605674038L);
      stringIndex33 = (67584 >>> 171 | 67584 << -171) & ~0;
      stringKey33 = Long.reverse(-6015834213605674038L);
      argCount31 = Integer.reverse(0);
      stringIndex34 = Integer.reverse(1140850688);
      stringKey34 = Long.reverse(8395684593979913162L);
      stringKeyMask34 = Long.reverse(-2882303761517117440L);
      stringIndex35 = (17920 >>> 201 | 17920 << -201) & ~0;
      stringKey35 = Long.reverse(8395684593979913162L);
      stringKeyMask35 = Long.reverse(-2882303761517117440L);
      stringIndex36 = (1179648 >>> 15 | 1179648 << ~15 + 1) & ~0;
      stringIndexMask36 = -1 >>> 165 | -1 << -165;
      stringKey36 = Long.reverse(-6015834213605674038L);
      argCount34 = Integer.reverse(0);
      stringIndex37 = Integer.reverse(-1543503872);
      stringKey37 = Long.reverse(8395684593979913162L);
      stringKeyMask37 = Long.reverse(-2882303761517117440L);
      argCount37 = (0 >>> 134 | 0 << ~134 + 1) & ~0;
      stringIndex39 = Integer.reverse(1677721600);
      stringIndexMask39 = -1 >>> 55 | -1 << -55;
      stringKey39 = Long.reverse(-6015834213605674038L);
      stringIndex40 = 327155712 >>> 23 | 327155712 << ~23 + 1;
      stringKey40 = Long.reverse(8395684593979913162L);
      stringKeyMask40 = Long.reverse(-2882303761517117440L);
      stringIndex38 = (640 >>> 36 | 640 << -36) & ~0;
      stringKey38 = Long.reverse(8395684593979913162L);
      stringKeyMask38 = Long.reverse(-2882303761517117440L);
      stringIndex41 = 335872 >>> 141 | 335872 << -141;
      stringKey41 = Long.reverse(8395684593979913162L);
      stringKeyMask41 = Long.reverse(-2882303761517117440L);
      argCount41 = Integer.reverse(0);
      stringIndex42 = (5505024 >>> 145 | 5505024 << -145) & ~0;
      stringKey42 = Long.reverse(-6015834213605674038L);
      argCount42 = Integer.reverse(0);
      stringIndex43 = Integer.reverse(-738197504);
      stringIndexMask43 = Integer.reverse(-1);
      stringKey43 = Long.reverse(-6015834213605674038L);
      argCount43 = 0 >>> 77 | 0 << ~77 + 1;
      stringIndex44 = Integer.reverse(872415232);
      stringKey44 = Long.reverse(8395684593979913162L);
      stringKeyMask44 = Long.reverse(-2882303761517117440L);
      argCount44 = Integer.reverse(0);
      stringIndex45 = Integer.reverse(-1275068416);
      stringKey45 = Long.reverse(8395684593979913162L);
      stringKeyMask45 = Long.reverse(-2882303761517117440L);
      argCount45 = 0 >>> 87 | 0 << -87;
      stringIndex46 = 192937984 >>> 22 | 192937984 << -22;
      stringIndexMask46 = -1 >>> 238 | -1 << ~238 + 1;
      stringKey46 = Long.reverse(-6015834213605674038L);
      argCount46 = Integer.reverse(0);
      stringIndex47 = 6160384 >>> 177 | 6160384 << ~177 + 1;
      stringKey47 = Long.reverse(8395684593979913162L);
      stringKeyMask47 = Long.reverse(-2882303761517117440L);
      argCount47 = (0 >>> 1 | 0 << ~1 + 1) & ~0;
      stringIndex48 = 196608 >>> 12 | 196608 << -12;
      stringKey48 = Long.reverse(8395684593979913162L);
      stringKeyMask48 = Long.reverse(-2882303761517117440L);
      argCount48 = (0 >>> 131 | 0 << -131) & ~0;
      stringIndex49 = Integer.reverse(-1946157056);
      stringKey49 = Long.reverse(8395684593979913162L);
      stringKeyMask49 = Long.reverse(-2882303761517117440L);
      argCount49 = (0 >>> 129 | 0 << ~129 + 1) & ~0;
      stringIndex50 = Integer.reverse(1275068416);
      stringKey50 = Long.reverse(-6015834213605674038L);
      argCount50 = Integer.reverse(0);
      stringIndex51 = Integer.reverse(-872415232);
      stringKey51 = Long.reverse(8395684593979913162L);
      stringKeyMask51 = Long.reverse(-2882303761517117440L);
      argCount51 = (0 >>> 210 | 0 << ~210 + 1) & ~0;
      // captchaFailureDelay and verifyFlag are set here too. onUnload uses them for Thread.sleep
      // and ConfigKey.verify, not for fetching text.
      captchaFailureDelay = Long.reverse(913667774402789376L);
      verifyFlag = Integer.reverse(Integer.MIN_VALUE);
      stringIndex52 = Integer.reverse(738197504);
      stringKey52 = Long.reverse(8395684593979913162L);
      stringKeyMask52 = Long.reverse(-2882303761517117440L);
      argCount52 = Integer.reverse(0);
      stringIndex53 = 55574528 >>> 148 | 55574528 << -148;
      stringKey53 = Long.reverse(-6015834213605674038L);
      argCount53 = Integer.reverse(0);
      stringIndex54 = 110592 >>> 11 | 110592 << ~11 + 1;
      stringKey54 = Long.reverse(8395684593979913162L);
      stringKeyMask54 = Long.reverse(-2882303761517117440L);
      stringIndex55 = 220 >>> 66 | 220 << ~66 + 1;
      stringKey55 = Long.reverse(-6015834213605674038L);
      argCount54 = Integer.reverse(0);
      // The sleep used when the session lookup fails.
      sessionFailureDelay = Long.reverse(1827335548805578752L);
      stringIndex56 = 14336 >>> 232 | 14336 << -232;
      stringKey56 = Long.reverse(-6015834213605674038L);
      // Both tables must exist before initStrings8 writes into encryptedStrings. decryptedStrings
      // starts with every entry null, which a reads as "not yet decrypted".
      decryptedCount = Integer.reverse(-1677721600);
      encryptedCount = Integer.reverse(-1677721600);
      decryptedStrings = new String[decryptedCount];
      encryptedStrings = new String[encryptedCount];
      // Runs last so that both arrays already exist. If it throws, the exception comes out of the
      // static initializer unchanged, class initialization fails, and AntiBotPlugin cannot be
      // used.
      initStrings8();
   }

   /**
    * True only when onUnload has run its full setup and found the fixed file in the data folder.
    * Every early return leaves it false.
    */
   public boolean isReady() {
      return this.captchaFileExists;
   }

   public long getStartTime() {
      return this.startTime;
   }

   /**
    * Returns the ScheduledAntiBot made in the constructor, not the PacketInjector held in the
    * database field. It is never null.
    */
   public ScheduledAntiBot getDatabase() {
      return this.statisticsManager;
   }

   /**
    * Factory with the (Lookup, String, MethodType) → Object shape. It finds a static method of
    * this class by a fixed name and by a descriptor supplied by a decoder, adapts it with asType
    * to the requested type and wraps it in a MutableCallSite. The site's target type therefore
    * equals type, which is what CallSiteLinker.site checks.
    */
   private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
      try {
         return new MutableCallSite(
            lookup.findStatic(AntiBotPlugin.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder09.decode("", (byte)69, 65), AntiBotPlugin.class.getClassLoader()))
               .asType(type)
         );
      } catch (Exception e) {
         // Any lookup or adaptation failure becomes a RuntimeException whose message includes the
         // requested name and type, with the underlying exception as cause. Because it is not an
         // Error, site wraps it again in BootstrapMethodError.
         throw new RuntimeException(LogCodec.decode("", (byte)69, 65) + name + StringDecoder08.decode("", (byte)69, 70) + type.toString(), e);
      }
   }

   /**
    * Returns the AddressFilter, which is null until onUnload reaches setup.
    */
   public AddressFilter getTaskManager() {
      return this.taskManager;
   }

   /**
    * Forwards the event to the checker and then the captcha container, and afterwards refreshes
    * the connector. Each field can be null: onUnload builds them only on its full path, and when
    * captcha creation fails, listener, captchaManager and firewall all stay null.
    */
   @Override
   public void accept(AntiBotPlugin plugin) {
      if (this.listener != null) {
         this.listener.accept(plugin);
      }

      if (this.captchaManager != null) {
         this.captchaManager.accept(plugin);
      }

      if (this.firewall != null) {
         this.firewall.refresh();
      }
   }

   public NettyBridge getBootstrap() {
      return this.bootstrap;
   }

   /**
    * Returns the AntiBotVerifier stored in playerManager, or null before setup.
    */
   public ConnectionFilter getPlayerManager2() {
      return this.playerManager;
   }

   public CaptchaContainer getCaptchaManager() {
      return this.captchaManager;
   }

   /**
    * Tears down what onUnload built. The statistics task is stopped unconditionally because its
    * field is final and set in the constructor. Every other piece is shut down only if set, so
    * this works after any early return from onUnload.
    */
   @Override
   public void onStart() {
      this.statisticsManager.stop();
      if (this.captchaManager != null) {
         this.captchaManager.shutdown();
      }

      if (this.commandHandler != null) {
         this.commandHandler.shutdown();
      }

      // The address filter has no shutdown call of its own here; only its store is disabled.
      if (this.taskManager != null) {
         this.taskManager.getStore().disable();
      }

      if (this.firewall != null) {
         this.firewall.shutdown();
      }

      // The session from findSession is shut down last, and only if the lookup succeeded.
      if (this.database != null) {
         this.database.shutdown();
      }
   }

   public ConnectionRegistry getPlayerManagerHolder() {
      return this.playerManagerHolder;
   }

   /**
    * Returns the session object held in the database field, which is null until the bridge's
    * findSession succeeds.
    */
   public PacketInjector getPlatformHook() {
      return this.database;
   }

   // Resolved by name from the call-site bootstrap method.
   private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
      // The caller's key is XORed with 27 and a fixed 64-bit mask, and the eight bytes of the
      // result, most significant first, become the DES key. Callers that pass different keys
      // therefore decrypt with different DES keys.
      long desKey = key ^ 27L ^ 0x8d621e90ecfc8c63L;
      // A filled slot returns at once, and only a null slot leads to decryption. Concurrent first
      // calls for one slot may each decrypt and store the same text.
      String decrypted = decryptedStrings[index];
      if (decrypted == null) {
         Cipher cipher;
         SecretKeyFactory keyFactory;
         try {
            // Failure to obtain the cipher or the key factory becomes an unchecked
            // RuntimeException. Both objects are created anew for every decryption.
            cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         } catch (Exception e) {
            throw new RuntimeException(StringDecoder104.decode("", (byte)110, 65));
         }

         byte[] keyBytes = new byte[8];
         // Byte 0 takes the top 8 bits. The loop fills bytes 1 to 7 by shifting the wanted byte to
         // the top and then down to the bottom. For example, desKey 0x0102030405060708 gives the
         // bytes 01 02 03 04 05 06 07 08.
         keyBytes[0] = (byte)((int)(desKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(desKey << i * 8 >>> 56));
         }

         // Mode 2 is Cipher.DECRYPT_MODE. DESKeySpec takes the eight bytes built above, and the IV
         // is a fresh 8-byte array.
         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // The slot's text is Base64-decoded, decrypted and read as UTF-8, then stored in the same
         // slot so later calls skip the cipher.
         decrypted = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
         decryptedStrings[index] = decrypted;
      }

      return decrypted;
   }

   private static void initStrings8() {
      try {
         // A fixed seed is XORed with the same mask a uses, and its bytes are packed most
         // significant first exactly as in a.
         desKeySeed = 6038806446742618414L;
         long desKey = desKeySeed ^ 0x8d621e90ecfc8c63L;
         Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
         byte[] keyBytes = new byte[8];
         keyBytes[0] = (byte)((int)(desKey >>> 56));

         for(int i = 1; i < 8; ++i) {
            keyBytes[i] = (byte)((int)(desKey << i * 8 >>> 56));
         }

         cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
         // passes is 1, so the loop runs once with pass 0 and fills slots 0 to 56 from the decoder
         // calls below.
         int passes = 1;

         for(int pass = 0; pass < passes; ++pass) {
            switch (pass) {
               case 0:
                  // Each slot's Base64 text comes from a decoder call with a fixed byte and
                  // offset. The slot number is the index that a later looks up.
                  encryptedStrings[0] = ByteStringTool.decodeThird("", (byte)37, 67);
                  encryptedStrings[1] = StringDecoder3.decodeFourth("", (byte)37, 68);
                  encryptedStrings[2] = StringDecoder14.decodeThird("", (byte)37, 67);
                  encryptedStrings[3] = CipherMessages.decodeSecond("", (byte)37, 66);
                  encryptedStrings[4] = StringDecoder104.decodeFifth("", (byte)37, 69);
                  encryptedStrings[5] = StringDecoder.decodeSecond("", (byte)37, 66);
                  encryptedStrings[6] = StringDecoder08.decode("", (byte)37, 70);
                  encryptedStrings[7] = StringDecoder03.decodeFourth("", (byte)37, 68);
                  encryptedStrings[8] = StringDecoder104.decodeSecond("", (byte)37, 66);
                  encryptedStrings[9] = StringDecoder21.decodeFourth("", (byte)37, 68);
                  encryptedStrings[10] = StringDecoder103.decodeThird("", (byte)37, 67);
                  encryptedStrings[11] = StringDecoder14.decodeThird("", (byte)37, 67);
                  encryptedStrings[12] = StringDecoder1.decodeSixth("", (byte)37, 70);
                  encryptedStrings[13] = StringDecoderL.decodeFifth("", (byte)37, 69);
                  encryptedStrings[14] = StringDecoder103.decodeSecond("", (byte)37, 66);
                  encryptedStrings[15] = StringDecoderJ.decodeFifth("", (byte)37, 69);
                  encryptedStrings[16] = StringDecoder12.decodeThird("", (byte)37, 67);
                  encryptedStrings[17] = ByteStringTool.decode("", (byte)37, 65);
                  encryptedStrings[18] = StringDecoder103.decode("", (byte)37, 65);
                  encryptedStrings[19] = StringDecoder14.decode("", (byte)37, 65);
                  encryptedStrings[20] = ResourceKeyTable.decodeSixth("", (byte)37, 70);
                  encryptedStrings[21] = StringDecoderL.decodeSixth("", (byte)37, 70);
                  encryptedStrings[22] = StringDecoder21.decodeThird("", (byte)37, 67);
                  encryptedStrings[23] = StringDecoder.decodeFifth("", (byte)37, 69);
                  encryptedStrings[24] = LogCodec.decodeSixth("", (byte)37, 70);
                  encryptedStrings[25] = LogCodec.decodeFourth("", (byte)37, 68);
                  encryptedStrings[26] = CipherMessages.decodeFourth("", (byte)37, 68);
                  encryptedStrings[27] = PipelineHelper.decodeFourth("", (byte)37, 68);
                  encryptedStrings[28] = StringDecoder05.decodeFourth("", (byte)37, 68);
                  encryptedStrings[29] = MessageCodec.decodeSecond("", (byte)37, 66);
                  encryptedStrings[30] = StringDecoder9.decodeFifth("", (byte)37, 69);
                  encryptedStrings[31] = StringDecoder9.decodeFourth("", (byte)37, 68);
                  encryptedStrings[32] = MessageCodec.decodeFourth("", (byte)37, 68);
                  encryptedStrings[33] = StringDecoder10.decodeFourth("", (byte)37, 68);
                  encryptedStrings[34] = StringDecoder104.decodeFifth("", (byte)37, 69);
                  encryptedStrings[35] = StringDecoder7.decode("", (byte)37, 65);
                  encryptedStrings[36] = ErrorMessages.decode("", (byte)37, 65);
                  encryptedStrings[37] = StringDecoder102.decodeFifth("", (byte)37, 69);
                  encryptedStrings[38] = StringDecoderL.decode("", (byte)37, 65);
                  encryptedStrings[39] = StringDecoder09.decode("", (byte)37, 65);
                  encryptedStrings[40] = StringDecoder09.decodeFourth("", (byte)37, 68);
                  encryptedStrings[41] = ErrorMessages.decodeSecond("", (byte)37, 66);
                  encryptedStrings[42] = StringDecoder03.decodeFifth("", (byte)37, 69);
                  encryptedStrings[43] = StringDecoder05.decodeThird("", (byte)37, 67);
                  encryptedStrings[44] = StringDecoder.decodeFourth("", (byte)37, 68);
                  encryptedStrings[45] = ErrorMessages.decodeSixth("", (byte)37, 70);
                  encryptedStrings[46] = StringDecoder103.decode("", (byte)37, 65);
                  encryptedStrings[47] = StringDecoderJ.decode("", (byte)37, 65);
                  encryptedStrings[48] = StringDecoder3.decode("", (byte)37, 65);
                  encryptedStrings[49] = StringDecoder09.decode("", (byte)37, 65);
                  encryptedStrings[50] = StringDecoder14.decodeSecond("", (byte)37, 66);
                  encryptedStrings[51] = ErrorMessages.decodeSixth("", (byte)37, 70);
                  encryptedStrings[52] = StringDecoder06.decodeSixth("", (byte)37, 70);
                  encryptedStrings[53] = StringDecoder2.decode("", (byte)37, 65);
                  encryptedStrings[54] = StringDecoder15.decode("", (byte)37, 65);
                  encryptedStrings[55] = StringDecoder14.decodeSecond("", (byte)37, 66);
                  encryptedStrings[56] = PipelineHelper.decodeSecond("", (byte)37, 66);
                  break;
               case 1:
                  encryptedStrings[0] = StringDecoder15.decodeFifth("", (byte)37, 69);
                  encryptedStrings[1] = StringDecoder9.decode("", (byte)37, 65);
                  encryptedStrings[2] = MessageCodec.decodeFifth("", (byte)37, 69);
                  encryptedStrings[3] = StringDecoder12.decodeSixth("", (byte)37, 70);
                  encryptedStrings[4] = StringDecoder03.decodeThird("", (byte)37, 67);
                  encryptedStrings[5] = StringDecoder21.decodeFourth("", (byte)37, 68);
                  encryptedStrings[6] = LogCodec.decode("", (byte)37, 65);
                  encryptedStrings[7] = StringDecoder15.decode("", (byte)37, 65);
                  encryptedStrings[8] = StringDecoder3.decodeThird("", (byte)37, 67);
                  encryptedStrings[9] = StringDecoder21.decode("", (byte)37, 65);
                  encryptedStrings[10] = StringDecoder05.decode("", (byte)37, 65);
                  encryptedStrings[11] = StringDecoder15.decodeFourth("", (byte)37, 68);
                  encryptedStrings[12] = StringDecoder06.decodeFourth("", (byte)37, 68);
                  encryptedStrings[13] = Descriptor.decode("", (byte)37, 65);
                  encryptedStrings[14] = ByteStringTool.decodeSixth("", (byte)37, 70);
                  encryptedStrings[15] = StringDecoder15.decodeSecond("", (byte)37, 66);
                  encryptedStrings[16] = StringDecoderL.decodeFifth("", (byte)37, 69);
                  encryptedStrings[17] = StringDecoder.decodeThird("", (byte)37, 67);
                  encryptedStrings[18] = StringDecoder06.decodeSecond("", (byte)37, 66);
                  encryptedStrings[19] = StringDecoder9.decodeThird("", (byte)37, 67);
                  encryptedStrings[20] = StringDecoder21.decodeFourth("", (byte)37, 68);
                  encryptedStrings[21] = StringDecoder7.decodeSecond("", (byte)37, 66);
                  encryptedStrings[22] = StringDecoder12.decodeSixth("", (byte)37, 70);
                  encryptedStrings[23] = CipherMessages.decodeFourth("", (byte)37, 68);
                  encryptedStrings[24] = CipherMessages.decodeSecond("", (byte)37, 66);
                  encryptedStrings[25] = MessageCodec.decodeSecond("", (byte)37, 66);
                  encryptedStrings[26] = StringDecoder7.decodeSecond("", (byte)37, 66);
                  encryptedStrings[27] = StringDecoder3.decodeFourth("", (byte)37, 68);
                  encryptedStrings[28] = ErrorMessages.decodeThird("", (byte)37, 67);
                  encryptedStrings[29] = StringDecoder15.decodeSecond("", (byte)37, 66);
                  encryptedStrings[30] = CipherMessages.decodeThird("", (byte)37, 67);
                  encryptedStrings[31] = StringDecoder09.decode("", (byte)37, 65);
                  encryptedStrings[32] = StringDecoder15.decode("", (byte)37, 65);
                  encryptedStrings[33] = CipherMessages.decodeFifth("", (byte)37, 69);
                  encryptedStrings[34] = StringDecoder15.decodeSixth("", (byte)37, 70);
                  encryptedStrings[35] = StringDecoder102.decodeFifth("", (byte)37, 69);
                  encryptedStrings[36] = StringDecoderJ.decodeThird("", (byte)37, 67);
                  encryptedStrings[37] = MessageCodec.decodeFourth("", (byte)37, 68);
                  encryptedStrings[38] = LogCodec.decode("", (byte)37, 65);
                  encryptedStrings[39] = StringDecoder09.decodeThird("", (byte)37, 67);
                  encryptedStrings[40] = StringDecoder7.decodeSixth("", (byte)37, 70);
                  encryptedStrings[41] = StringDecoder1.decodeFourth("", (byte)37, 68);
                  encryptedStrings[42] = StringDecoder.decode("", (byte)37, 65);
                  encryptedStrings[43] = MessageCodec.decodeSecond("", (byte)37, 66);
                  encryptedStrings[44] = Descriptor.decodeSecond("", (byte)37, 66);
                  encryptedStrings[45] = Descriptor.decodeSixth("", (byte)37, 70);
                  encryptedStrings[46] = StringDecoder3.decodeFifth("", (byte)37, 69);
                  encryptedStrings[47] = StringDecoder7.decodeSecond("", (byte)37, 66);
                  encryptedStrings[48] = StringDecoder3.decodeFourth("", (byte)37, 68);
                  encryptedStrings[49] = StringDecoder9.decodeSixth("", (byte)37, 70);
                  encryptedStrings[50] = MessageCodec.decodeFourth("", (byte)37, 68);
                  encryptedStrings[51] = MessageCodec.decodeFourth("", (byte)37, 68);
                  encryptedStrings[52] = ErrorMessages.decodeSecond("", (byte)37, 66);
                  encryptedStrings[53] = StringDecoder09.decodeFourth("", (byte)37, 68);
                  encryptedStrings[54] = MessageCodec.decodeSixth("", (byte)37, 70);
                  encryptedStrings[55] = StringDecoder2.decodeThird("", (byte)37, 67);
                  encryptedStrings[56] = StringDecoder21.decodeThird("", (byte)37, 67);
                  break;
               case 2:
                  encryptedStrings[0] = StringDecoder03.decodeFifth("", (byte)37, 69);
                  break;
               case 4:
                  encryptedStrings[0] = ErrorMessages.decodeThird("", (byte)37, 67);
                  break;
               default:
                  break;
            }
         }
      } catch (Throwable thrown) {
         // Any failure, checked or not, leaves the static initializer unchanged through rethrow.
         throw rethrow(thrown);
      }
   }

   /**
    * Returns the ByteCountingHandler, not the checker, and is never null after construction.
    */
   public ByteCountingHandler getListener() {
      return this.platformHook;
   }

   /**
    * Returns the AntiBotChecker held in listener; null until onUnload builds it.
    */
   public AntiBotChecker getTaskManager2() {
      return this.listener;
   }

   /**
    * Builds only the final pieces, and everything else waits for onUnload. The tracker must come
    * first because the byte-counting handler takes its counter.
    */
   public AntiBotPlugin(NettyBridge bootstrap) {
      this.settings = new BotDetectionTracker();
      this.platformHook = new ByteCountingHandler(this.settings.getCounter());
      this.statisticsManager = new ScheduledAntiBot();
      this.bootstrap = bootstrap;
   }

   public Storage getCommandHandler() {
      return this.commandHandler;
   }

   public BotDetectionTracker getSettingsHolder() {
      return this.settings;
   }

   /**
    * Sets up rather than tears down. It registers the API stub and logs a banner, then builds the
    * protection pieces only when the bridge is active and not ignored. Every throwable, including
    * InterruptedException from its sleeps, is rethrown unchanged.
    */
   @Override
   public void onUnload() {
      try {
         // The API holder receives a stub bound to this instance before any other step, so the
         // stub is registered even on the paths that later return early.
         nAntiBotAPIHolder.init(new AntiBotApiStub(this));
         // The state is read once and is used only in the version line.
         BotState state = this.getCore().getCore().getState();

         // The prefix text (slot 0) is decoded once and prepended to every banner line except the
         // closing one.
         String prefix = decodeString0(stringIndex0, stringKey0 ^ stringKeyMask0);
         Logger2.info(prefix + decodeString1(stringIndex1, stringKey1), new Object[argCount1]);
         Logger2.info(prefix + decodeString2(stringIndex2, stringKey2 ^ stringKeyMask2), new Object[argCount2]);
         Logger2.info(prefix + decodeString3(stringIndex3, stringKey3 ^ stringKeyMask3), new Object[argCount3]);
         Logger2.info(prefix + decodeString4(stringIndex4, stringKey4 ^ stringKeyMask4), new Object[argCount4]);
         Logger2.info(prefix + decodeString5(stringIndex5 & stringIndexMask5, stringKey5), new Object[argCount5]);
         Logger2.info(prefix + decodeString6(stringIndex6 & stringIndexMask6, stringKey6), new Object[argCount6]);
         // The version line appends the delegate's version. If the state is not ACTIVE it then
         // adds one text followed by the state; if the state is ACTIVE it adds a different text.
         Logger2.info(prefix + decodeString7(stringIndex7, stringKey7) + this.delegate.getVersion() + (state != BotState.ACTIVE ? decodeString8(stringIndex8 & stringIndexMask8, stringKey8) + state : decodeString9(stringIndex9 & stringIndexMask9, stringKey9)), new Object[argCount7]);
         Logger2.info(decodeString10(stringIndex10, stringKey10 ^ stringKeyMask10), new Object[argCount10]);
         // Inactive bridge: no pieces are built, and reload runs only if the status mode is
         // STOPPED. All nullable fields stay null and isReady stays false.
         if (!this.bootstrap.isActive()) {
            if (this.getStatus().getMode() == BotCheckSettings.STOPPED) {
               this.reload();
            }
         } else if (this.bootstrap.isIgnored()) {
            // Ignored bridge: nothing happens beyond the banner, and every piece stays null.
            ;
         } else {
            // Blocked: warnings that include the reader's version and the current status are
            // logged, and the thread sleeps for blockedDelay. Setup still continues afterwards.
            if (AntiBotStateReader.isBlocked()) {
               Logger2.warn(decodeString11(stringIndex11 & stringIndexMask11, stringKey11), new Object[argCount11]);
               Logger2.warn(decodeString12(stringIndex12, stringKey12), new Object[argCount12]);
               Logger2.warn(decodeString13(stringIndex13, stringKey13) + AntiBotStateReader.getVersion(), new Object[argCount13]);
               Logger2.warn(decodeString14(stringIndex14, stringKey14), new Object[argCount14]);
               Logger2.warn(decodeString15(stringIndex15, stringKey15 ^ stringKeyMask15), new Object[argCount15]);
               Logger2.warn(decodeString16(stringIndex16 & stringIndexMask16, stringKey16) + this.getStatus(), new Object[argCount16]);
               Logger2.warn(decodeString17(stringIndex17, stringKey17 ^ stringKeyMask17), new Object[argCount17]);
               Thread.sleep(blockedDelay);
            }

            // The scheduler chosen here is shared by the storage, the address filter and the
            // captcha container.
            TaskScheduler scheduler = this.getCore2(schedulerFlag != 0);
            // Registers the command together with an AbstractBotCheck array of checkCount
            // elements.
            this.delegate.registerCommand(new AntiBotCommand(), new AbstractBotCheck[checkCount]);
            this.commandHandler = new Storage(scheduler);
            this.taskManager = new AddressFilter(this.getDataFolder(), scheduler, this.settings, this.commandHandler);
            // The bridge's handler settings go to both the captcha container and the checker.
            PlatformSettings platformSettings = this.bootstrap.getHandler();

            try {
               // On success the container holds this plugin, the scheduler, the storage and the
               // settings. On failure the field stays null.
               this.captchaManager = new CaptchaContainer(this, scheduler, this.commandHandler, platformSettings);
            } catch (CaptchaGenerationException e) {
               // The failure report prints the stack trace and then logs a series of lines. Some
               // of them carry system property values read with defaults, so a missing property
               // still yields text.
               e.printStackTrace();
               Logger2.error(decodeString18(stringIndex18, stringKey18 ^ stringKeyMask18), new Object[argCount18]);
               Logger2.error(decodeString19(stringIndex19, stringKey19), new Object[argCount19]);
               Logger2.error(decodeString20(stringIndex20, stringKey20 ^ stringKeyMask20), new Object[argCount20]);
               // This line joins three property values with fixed text before, between and after
               // them. The keys, defaults and joining texts come from slots 21 to 30.
               Logger2.error(
                  decodeString21(stringIndex21 & stringIndexMask21, stringKey21)
                     + System.getProperty(decodeString22(stringIndex22, stringKey22), decodeString23(stringIndex23, stringKey23 ^ stringKeyMask23))
                     + decodeString24(stringIndex24, stringKey24 ^ stringKeyMask24)
                     + System.getProperty(decodeString25(stringIndex25, stringKey25), decodeString26(stringIndex26 & stringIndexMask26, stringKey26))
                     + decodeString27(stringIndex27, stringKey27)
                     + System.getProperty(decodeString28(stringIndex28 & stringIndexMask28, stringKey28), decodeString29(stringIndex29 & stringIndexMask29, stringKey29))
                     + decodeString30(stringIndex30, stringKey30 ^ stringKeyMask30),
                  new Object[argCount21]
               );
               Logger2.error(
                  decodeString31(stringIndex31, stringKey31) + System.getProperty(decodeString32(stringIndex32, stringKey32), decodeString33(stringIndex33, stringKey33)),
                  new Object[argCount31]
               );
               Logger2.error(
                  decodeString34(stringIndex34, stringKey34 ^ stringKeyMask34)
                     + System.getProperty(decodeString35(stringIndex35, stringKey35 ^ stringKeyMask35), decodeString36(stringIndex36 & stringIndexMask36, stringKey36)),
                  new Object[argCount34]
               );
               Logger2.error(decodeString37(stringIndex37, stringKey37 ^ stringKeyMask37), new Object[argCount37]);
               // Extra lines (slots 41 to 47) are logged only when a property value, lowercased
               // with Locale.ENGLISH so the result does not depend on the default locale, starts
               // with a fixed prefix.
               if (System.getProperty(decodeString39(stringIndex39 & stringIndexMask39, stringKey39), decodeString40(stringIndex40, stringKey40 ^ stringKeyMask40))
                  .toLowerCase(Locale.ENGLISH)
                  .startsWith(decodeString38(stringIndex38, stringKey38 ^ stringKeyMask38))) {
                  Logger2.error(decodeString41(stringIndex41, stringKey41 ^ stringKeyMask41), new Object[argCount41]);
                  Logger2.error(decodeString42(stringIndex42, stringKey42), new Object[argCount42]);
                  Logger2.error(decodeString43(stringIndex43 & stringIndexMask43, stringKey43), new Object[argCount43]);
                  Logger2.error(decodeString44(stringIndex44, stringKey44 ^ stringKeyMask44), new Object[argCount44]);
                  Logger2.error(decodeString45(stringIndex45, stringKey45 ^ stringKeyMask45), new Object[argCount45]);
                  Logger2.error(decodeString46(stringIndex46 & stringIndexMask46, stringKey46), new Object[argCount46]);
                  Logger2.error(decodeString47(stringIndex47, stringKey47 ^ stringKeyMask47), new Object[argCount47]);
               }

               // The closing lines of the report are logged on every captcha failure, whether or
               // not the extra lines were.
               Logger2.error(decodeString48(stringIndex48, stringKey48 ^ stringKeyMask48), new Object[argCount48]);
               Logger2.error(decodeString49(stringIndex49, stringKey49 ^ stringKeyMask49), new Object[argCount49]);
               Logger2.error(decodeString50(stringIndex50, stringKey50), new Object[argCount50]);
               Logger2.error(decodeString51(stringIndex51, stringKey51 ^ stringKeyMask51), new Object[argCount51]);
               // After sleeping for captchaFailureDelay, reload runs if the mode is STOPPED and
               // setup stops. Storage and the address filter were already built, so onStart still
               // shuts them down.
               Thread.sleep(captchaFailureDelay);
               if (this.getStatus().getMode() == BotCheckSettings.STOPPED) {
                  this.reload();
               }

               return;
            }

            // Built in this order because the checker needs the connector and the captcha
            // container, and the connector needs the storage.
            this.firewall = new BotCheckConnector(this, this.commandHandler);
            this.playerManager = new AntiBotVerifier(this);
            this.listener = new AntiBotChecker(this.settings, this.commandHandler, this.taskManager, this.firewall, this.captchaManager, platformSettings);
            // Built from the plugin's settings, not from the tracker.
            this.playerManagerHolder = new ConnectionRegistry(this.getSettings());
            // A failed verification ends setup with no session and no statistics; reload runs only
            // when the mode is STOPPED.
            if (!ConfigKey.verify(this, verifyFlag != 0)) {
               if (this.getStatus().getMode() == BotCheckSettings.STOPPED) {
                  this.reload();
               }
            } else {
               try {
                  // Any throwable from the lookup is logged with the current status, followed by a
                  // sleep of sessionFailureDelay and a return, so statistics are never started on
                  // that path.
                  this.database = this.bootstrap.findSession();
               } catch (Throwable e) {
                  Logger2.logException(e);
                  Logger2.error(decodeString52(stringIndex52, stringKey52 ^ stringKeyMask52), new Object[argCount52]);
                  Logger2.error(decodeString53(stringIndex53, stringKey53), new Object[argCount53]);
                  Logger2.error(decodeString54(stringIndex54, stringKey54 ^ stringKeyMask54) + this.getStatus() + decodeString55(stringIndex55, stringKey55), new Object[argCount54]);
                  Thread.sleep(sessionFailureDelay);
                  return;
               }

               // Statistics start only once a session exists. The bridge is then reset, and
               // readiness is decided last.
               this.statisticsManager.start(this);
               this.bootstrap.reset();
               // Readiness means only that a fixed file name (slot 56) exists in the data folder.
               this.captchaFileExists = (new File(this.getDataFolder(), decodeString56(stringIndex56, stringKey56))).exists();
            }
         }
      } catch (Throwable thrown) {
         // Rethrown as is; rethrow lets checked exceptions through without a throws clause.
         throw rethrow(thrown);
      }
   }

   public BotCheckConnector getFirewall() {
      return this.firewall;
   }

   /**
    * The unchecked cast to T erases to Throwable, so the given throwable is thrown unchanged. The
    * RuntimeException return type only lets callers write throw rethrow(x), so the compiler sees
    * that path end.
    */
   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
      throw (T) thrown;
   }

   /**
    * Fetches the banner prefix. The first call links a call site through the bootstrap handle with
    * the (int, long) → String type and stores it, or the LinkageError, in cell 0. Later calls
    * reuse that cell.
    */
   private static String decodeString0(int index, long key) {
      // Cell 0 belongs to this helper alone. If two threads link at once, keep retains the first
      // stored entry and both use it.
      CallSiteLinker linked = CallSiteLinker.cells.get(0);
      if (linked == null) {
         try {
            // site wraps non-Error failures in BootstrapMethodError, which is a LinkageError, so
            // this catch records them too. The stored error is thrown again on every later call.
            linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(0, null, error);
         }
      }

      try {
         // invokeExact needs the exact (int, long) → String shape, hence the String cast and the
         // primitive arguments. site has already checked that the target has this type.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         // A stored LinkageError from get and any failure from the target are both passed on
         // unchanged.
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Looks up, once, a static method of this class with the (Lookup, String, MethodType) → Object
    * shape and caches the handle in cell 1. Every decodeString helper shares that handle.
    */
   private static MethodHandle bootstrapHandle() {
      CallSiteLinker linked = CallSiteLinker.cells.get(1);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AntiBotPlugin.class, "", bootstrapType()), null);
         } catch (ReflectiveOperationException error) {
            // Reflective failures are turned into the matching LinkageError by failure and cached,
            // so a failed lookup is never retried.
            linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(1, null, error);
         }
      }

      // After a failed lookup, every call throws the cached error here.
      return (MethodHandle)linked.get();
   }

   /**
    * This shape matches the bootstrap method's parameters and Object result, which the lookup in
    * bootstrapHandle requires.
    */
   private static MethodType bootstrapType() {
      Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
      return MethodType.methodType(Object.class, parameters);
   }

   /**
    * The type every call site here must have: site compares each target's type with it, and
    * invokeExact relies on it.
    */
   private static MethodType decodeType() {
      Class<?>[] parameters = new Class<?>[]{int.class, long.class};
      return MethodType.methodType(String.class, parameters);
   }

   /**
    * Fetches the first banner line after the prefix. Its call site sits in cell 2, one above its
    * own number, because cell 1 holds the bootstrap handle.
    */
   private static String decodeString1(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(2);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(2, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Banner text linked through cell 3. A failure to link is stored there and rethrown on each
    * later call, so the banner fails the same way every time.
    */
   private static String decodeString2(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(3);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(3, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Banner text in cell 4. Like every helper here, it passes the index and key through untouched
    * and only chooses which cached site to invoke.
    */
   private static String decodeString3(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(4);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(4, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Banner text in cell 5. The caller passes stringKey4 XORed with its mask, so the key that
    * reaches the target is already combined.
    */
   private static String decodeString4(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(5);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(5, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Banner text in cell 6. The caller masks the index with stringIndexMask5 before passing it.
    */
   private static String decodeString5(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(6);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(6, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 7 holds the last prefixed banner line before the version line.
    */
   private static String decodeString6(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(7);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(7, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 8 holds the text that opens the version line, before the delegate's version.
    */
   private static String decodeString7(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(8);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(8, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 9 holds the text placed after the version when the state is not ACTIVE; the state value
    * follows it.
    */
   private static String decodeString8(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(9);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(9, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 10 holds the text placed after the version when the state is ACTIVE.
    */
   private static String decodeString9(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(10);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(10, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 11 holds the closing banner line, which is logged without the prefix.
    */
   private static String decodeString10(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(11);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(11, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 12 holds the first warning of the blocked report; it is linked only when
    * AntiBotStateReader reports a block.
    */
   private static String decodeString11(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(12);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(12, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 13 holds the second line of the blocked report.
    */
   private static String decodeString12(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(13);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(13, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 14 holds blocked-report text that is followed by AntiBotStateReader's version.
    */
   private static String decodeString13(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(14);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(14, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 15 holds a line of the blocked report.
    */
   private static String decodeString14(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(15);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(15, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 16 holds a line of the blocked report; the caller combines its key with stringKeyMask15.
    */
   private static String decodeString15(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(16);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(16, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 17 holds blocked-report text that is followed by the current status.
    */
   private static String decodeString16(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(17);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(17, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 18 holds the last blocked warning, logged just before the blockedDelay sleep.
    */
   private static String decodeString17(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(18);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(18, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 19 holds the first error line after a captcha generation failure.
    */
   private static String decodeString18(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(19);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(19, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 20 holds a line of the captcha failure report.
    */
   private static String decodeString19(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(20);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(20, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 21 holds a line of the captcha failure report.
    */
   private static String decodeString20(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(21);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(21, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 22 holds the opening text of the line that joins three system property values.
    */
   private static String decodeString21(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(22);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(22, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 23 holds the key of the first property in that joined line.
    */
   private static String decodeString22(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(23);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(23, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 24 holds the default used when the first property is unset.
    */
   private static String decodeString23(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(24);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(24, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(24, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 25 holds the text between the first and second property values.
    */
   private static String decodeString24(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(25);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(25, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(25, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 26 holds the key of the second property in the joined line.
    */
   private static String decodeString25(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(26);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(26, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(26, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 27 holds the default for the second property.
    */
   private static String decodeString26(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(27);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(27, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(27, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 28 holds the text between the second and third property values.
    */
   private static String decodeString27(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(28);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(28, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(28, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 29 holds the key of the third property.
    */
   private static String decodeString28(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(29);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(29, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(29, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 30 holds the default for the third property.
    */
   private static String decodeString29(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(30);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(30, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(30, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 31 holds the text that closes the joined line.
    */
   private static String decodeString30(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(31);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(31, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(31, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 32 holds the text placed before another single property value.
    */
   private static String decodeString31(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(32);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(32, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(32, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 33 holds the key of that property.
    */
   private static String decodeString32(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(33);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(33, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(33, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 34 holds its default.
    */
   private static String decodeString33(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(34);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(34, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(34, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 35 holds the text placed before one more property value.
    */
   private static String decodeString34(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(35);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(35, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(35, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 36 holds the key of that property.
    */
   private static String decodeString35(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(36);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(36, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(36, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 37 holds its default.
    */
   private static String decodeString36(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(37);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(37, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(37, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 38 holds the captcha failure line logged just before the conditional block.
    */
   private static String decodeString37(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(38);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(38, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(38, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 39 holds the prefix that the lowercased property value is tested against. It is decoded
    * after the property, because Java evaluates the receiver chain before the argument to
    * startsWith.
    */
   private static String decodeString38(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(39);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(39, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(39, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 40 holds the key of the property that decides whether the conditional lines are logged.
    */
   private static String decodeString39(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(40);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(40, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(40, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 41 holds the default for that property, so when the property is unset the lowercase and
    * prefix test run on this text.
    */
   private static String decodeString40(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(41);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(41, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(41, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 42 holds the first line logged only when the prefix test passes.
    */
   private static String decodeString41(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(42);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(42, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(42, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 43 holds a conditional line of the captcha report.
    */
   private static String decodeString42(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(43);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(43, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(43, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 44 holds a conditional line; the caller masks its index with stringIndexMask43.
    */
   private static String decodeString43(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(44);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(44, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(44, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 45 holds a conditional line of the captcha report.
    */
   private static String decodeString44(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(45);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(45, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(45, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 46 holds a conditional line of the captcha report.
    */
   private static String decodeString45(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(46);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(46, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(46, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 47 holds a conditional line; the caller masks its index with stringIndexMask46.
    */
   private static String decodeString46(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(47);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(47, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(47, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 48 holds the last conditional line.
    */
   private static String decodeString47(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(48);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(48, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(48, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 49 holds the first closing line, logged on every captcha failure.
    */
   private static String decodeString48(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(49);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(49, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(49, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 50 holds a closing line of the captcha report.
    */
   private static String decodeString49(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(50);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(50, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(50, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 51 holds a closing line of the captcha report.
    */
   private static String decodeString50(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(51);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(51, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(51, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 52 holds the last line before the captchaFailureDelay sleep.
    */
   private static String decodeString51(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(52);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(52, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(52, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 53 holds the first line after a failed session lookup, logged after the exception
    * itself.
    */
   private static String decodeString52(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(53);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(53, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(53, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 54 holds a line of the session failure report.
    */
   private static String decodeString53(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(54);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(54, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(54, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 55 holds the text placed before the current status in the session failure line.
    */
   private static String decodeString54(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(55);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(55, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(55, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 56 holds the text placed after the status in that line.
    */
   private static String decodeString55(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(56);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(56, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(56, null, error);
         }
      }

      try {
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   /**
    * Cell 57, the last of the 58 cells, holds the name of the file whose existence decides
    * isReady. It is decoded only on the full setup path.
    */
   private static String decodeString56(int index, long key) {
      CallSiteLinker linked = CallSiteLinker.cells.get(57);
      if (linked == null) {
         try {
            linked = CallSiteLinker.keep(57, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
         } catch (LinkageError error) {
            linked = CallSiteLinker.keep(57, null, error);
         }
      }

      try {
         // Failures here propagate out of onUnload, where rethrow passes them on unchanged.
         return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
      } catch (Throwable thrown) {
         throw CallSiteLinker.pass(thrown);
      }
   }

   // Lazily links and caches the call sites used by the decodeString methods.
   private static final class CallSiteLinker {

      /**
       * There are 58 cells: cell 0 for decodeString0, cell 1 for the bootstrap handle and cells 2
       * to 57 for decodeString1 to decodeString56. A cell is written at most once, by
       * compareAndSet from null, and AtomicReferenceArray makes that write visible to every thread
       * that reads the cell.
       */
      static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(58);
      /**
       * Only one of value and error is meaningful in an entry: keep is called either with a result
       * and null, or with null and an error.
       */
      final Object value;
      final LinkageError error;


      CallSiteLinker(Object value, LinkageError error) {
         this.value = value;
         this.error = error;
      }

      /**
       * Publishes the new entry only if the cell is still empty, then returns whatever the cell
       * holds, so racing callers all end up with the first entry.
       */
      static CallSiteLinker keep(int cell, Object value, LinkageError error) {
         cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
         return cells.get(cell);
      }

      /**
       * A stored error is thrown on each call instead of linking again.
       */
      Object get() {
         if (this.error != null) {
            throw this.error;
         } else {
            return this.value;
         }
      }

      /**
       * Runs a bootstrap handle with (lookup, name, type). The result is accepted only if it is a
       * CallSite whose target type equals arguments[2], the requested type. Anything else raises
       * ClassCastException or WrongMethodTypeException inside the try.
       */
      static Object site(MethodHandle bootstrap, Object... arguments) {
         try {
            Object made = bootstrap.invokeWithArguments(arguments);
            if (!(made instanceof CallSite)) {
               throw new ClassCastException();
            } else if (!((CallSite)made).getTarget().type().equals(arguments[2])) {
               throw new WrongMethodTypeException();
            } else {
               return made;
            }
         } catch (Error error) {
            // Errors pass unchanged. Anything else, including the two checks above, becomes
            // BootstrapMethodError, so callers that catch LinkageError record it.
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * For a bootstrap that yields a plain value. It requires at least two parameters with Lookup
       * first, invokes the bootstrap with the given arguments and passes the result through an
       * identity handle of the class in arguments[2]. An incompatible value then fails with
       * ClassCastException, which is wrapped as BootstrapMethodError.
       */
      static Object constant(MethodHandle bootstrap, Object... arguments) {
         try {
            if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
               return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } else {
               throw new BootstrapMethodError();
            }
         } catch (Error error) {
            throw error;
         } catch (Throwable thrown) {
            throw new BootstrapMethodError(thrown);
         }
      }

      /**
       * Maps a reflective lookup failure to a LinkageError. An existing LinkageError cause is
       * returned as is. Otherwise IllegalAccessException, NoSuchMethodException and
       * NoSuchFieldException become their Error counterparts, and anything else becomes
       * IncompatibleClassChangeError, with the message kept. The new error's cause is the
       * exception's own cause if it has one, or else the exception itself.
       */
      static LinkageError failure(ReflectiveOperationException thrown) {
         if (thrown.getCause() instanceof LinkageError) {
            return (LinkageError)thrown.getCause();
         } else {
            Object error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
               error = new IllegalAccessError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchMethodException) {
               error = new NoSuchMethodError(thrown.getMessage());
            }

            if (thrown instanceof NoSuchFieldException) {
               error = new NoSuchFieldError(thrown.getMessage());
            }

            ((LinkageError)error).initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return (LinkageError)error;
         }
      }

      /**
       * The same unchecked-throw helper as rethrow, used for failures that come from invoking a
       * call site.
       */
      @SuppressWarnings("unchecked")
      static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
         throw (T) thrown;
      }
   }
}

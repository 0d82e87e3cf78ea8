/*
 * Runs start-up, per-connection handling and shutdown of the anti-bot plugin, and supplies its log
 * text, property names and a file name through a lazily linked string table. getCommands registers
 * the API and logs a banner. It then builds the connection tracker, manager, captcha listener,
 * server context and checker in dependency order, and stops early when the loader is not
 * connected, captcha setup fails, the crash check fails or the session cannot be obtained.
 * onDisable tears down whatever getCommands managed to create, so each optional component is
 * null-checked there and in handle. Each text value comes from a linkedStringN helper: on first
 * use it links a MutableCallSite through CallSiteLinkage to the decoder a(int, long), which
 * decrypts one Base64 slot of encryptedStrings and caches it in decryptedStrings. The static
 * initializer must fill those tables before any helper runs.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.nAntiBotAPIHolder;
import com.prisarel.antibot.bootstrap.ConnectionHandler;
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

public class AntiBotContext extends ForwardingWrapper implements PacketHandler2 {

    // Arguments passed to the linked string call sites (index, index mask, key, key mask).
    private static int stringIndex0 = 0 >>> 76 | 0 << ~76 + 1;
    /**
     * Rotating -1 by any distance leaves all bits set, so this mask is -1. The call-site
     * expression stringIndex0 & stringIndexMask0 is therefore just stringIndex0, which is 0
     * because 0 rotated stays 0.
     */
    private static int stringIndexMask0 = -1 >>> 243 | -1 << ~243 + 1;
    /**
     * Each key field is later passed as the long argument to a(), sometimes XORed first with its
     * stringKeyMask partner; a() mixes it again before building the cipher key.
     */
    private static long stringKey0;
    private static int stringIndex1;
    private static long stringKey1;
    private static long stringKeyMask1;
    private static int stringIndex2;
    private static long stringKey2;
    private static int stringIndex3;
    private static long stringKey3;
    private static int stringIndex4;
    private static int stringIndexMask4;
    private static long stringKey4;
    private static int stringIndex5;
    private static long stringKey5;
    private static long stringKeyMask5;
    private static int stringIndex6;
    private static long stringKey6;
    private static long stringKeyMask6;
    private static int stringIndex7;
    private static long stringKey7;
    private static long stringKeyMask7;
    private static int stringIndex8;
    private static long stringKey8;
    private static int stringIndex9;
    private static int stringIndexMask9;
    private static long stringKey9;
    private static int stringIndex10;
    private static long stringKey10;
    private static long stringKeyMask10;
    private static int stringIndex11;
    private static long stringKey11;
    private static long stringKeyMask11;
    private static int stringIndex12;
    private static long stringKey12;
    private static long stringKeyMask12;
    private static int stringIndex13;
    private static int stringIndexMask13;
    private static long stringKey13;
    private static int stringIndex14;
    private static long stringKey14;
    private static long stringKeyMask14;
    private static int stringIndex15;
    private static int stringIndexMask15;
    private static long stringKey15;
    private static int stringIndex16;
    private static long stringKey16;
    private static long stringKeyMask16;
    private static int stringIndex17;
    private static long stringKey17;
    private static int stringIndex18;
    private static long stringKey18;
    private static long stringKeyMask18;
    private static int stringIndex19;
    private static long stringKey19;
    private static int stringIndex20;
    private static long stringKey20;
    private static int stringIndex21;
    private static long stringKey21;
    private static long stringKeyMask21;
    private static int stringIndex22;
    private static long stringKey22;
    private static long stringKeyMask22;
    private static int stringIndex23;
    private static long stringKey23;
    private static long stringKeyMask23;
    private static int stringIndex24;
    private static long stringKey24;
    private static long stringKeyMask24;
    private static int stringIndex25;
    private static long stringKey25;
    private static int stringIndex26;
    private static long stringKey26;
    private static long stringKeyMask26;
    private static int stringIndex27;
    private static long stringKey27;
    private static long stringKeyMask27;
    private static int stringIndex28;
    private static long stringKey28;
    private static long stringKeyMask28;
    private static int stringIndex29;
    private static int stringIndexMask29;
    private static long stringKey29;
    private static int stringIndex30;
    private static int stringIndexMask30;
    private static long stringKey30;
    private static int stringIndex31;
    private static long stringKey31;
    private static long stringKeyMask31;
    private static int stringIndex32;
    private static long stringKey32;
    private static int stringIndex33;
    private static long stringKey33;
    private static int stringIndex34;
    private static long stringKey34;
    private static int stringIndex35;
    private static long stringKey35;
    private static long stringKeyMask35;
    private static int stringIndex36;
    private static int stringIndexMask36;
    private static long stringKey36;
    private static int stringIndex37;
    private static long stringKey37;
    private static long stringKeyMask37;
    private static int stringIndex38;
    private static long stringKey38;
    private static long stringKeyMask38;
    private static int stringIndex39;
    private static int stringIndexMask39;
    private static long stringKey39;
    private static int stringIndex40;
    private static long stringKey40;
    private static long stringKeyMask40;
    private static int stringIndex41;
    private static long stringKey41;
    private static long stringKeyMask41;
    private static int stringIndex42;
    private static long stringKey42;
    private static int stringIndex43;
    private static int stringIndexMask43;
    private static long stringKey43;
    private static int stringIndex44;
    private static long stringKey44;
    private static long stringKeyMask44;
    private static int stringIndex45;
    private static int stringIndexMask45;
    private static long stringKey45;
    private static int stringIndex46;
    private static long stringKey46;
    private static long stringKeyMask46;
    private static int stringIndex47;
    private static long stringKey47;
    private static int stringIndex48;
    private static int stringIndexMask48;
    private static long stringKey48;
    private static int stringIndex49;
    private static long stringKey49;
    private static long stringKeyMask49;
    private static int stringIndex50;
    private static long stringKey50;
    private static int stringIndex51;
    private static long stringKey51;
    private static long stringKeyMask51;
    private static int stringIndex52;
    private static long stringKey52;
    private static long stringKeyMask52;
    private static int stringIndex53;
    private static long stringKey53;
    private static long stringKeyMask53;
    private static int stringIndex54;
    private static int stringIndexMask54;
    private static long stringKey54;
    private static int stringIndex55;
    private static long stringKey55;
    private static int stringIndex56;
    private static long stringKey56;

    // Sizes of the argument arrays passed to the logger.
    private static int logArgCount1;
    /**
     * Every logArgCount assignment in the static block starts from 0, either Integer.reverse(0) or
     * 0 rotated, so every logger call in getCommands receives an empty Object array.
     */
    private static int logArgCount2;
    private static int logArgCount3;
    private static int logArgCount4;
    private static int logArgCount5;
    private static int logArgCount6;
    private static int logArgCount7;
    private static int logArgCount10;
    private static int logArgCount11;
    private static int logArgCount12;
    private static int logArgCount13;
    private static int logArgCount14;
    private static int logArgCount15;
    private static int logArgCount16;
    private static int logArgCount17;
    private static int logArgCount18;
    private static int logArgCount19;
    private static int logArgCount20;
    private static int logArgCount21;
    private static int logArgCount31;
    private static int logArgCount34;
    private static int logArgCount37;
    private static int logArgCount41;
    private static int logArgCount42;
    private static int logArgCount43;
    private static int logArgCount44;
    private static int logArgCount45;
    private static int logArgCount46;
    private static int logArgCount47;
    private static int logArgCount48;
    private static int logArgCount49;
    private static int logArgCount50;
    private static int logArgCount51;
    private static int logArgCount52;
    private static int logArgCount53;
    private static int logArgCount54;

    /**
     * Milliseconds handed to Thread.sleep in getCommands after the suspicious-status warnings; the
     * value comes from Long.reverse in the static block.
     */
    private static long suspiciousDelay;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the sign bit to bit 0, making this 1, so setActive
     * receives true.
     */
    private static int activeFlag;
    /**
     * Assigned Integer.reverse(0), which is 0, so dispatch is given an empty SenderRef array.
     */
    private static int senderCount;
    /**
     * Milliseconds slept after the captcha-generator failure lines, before the STRICT check and
     * the return.
     */
    private static long captchaFailureDelay;
    /**
     * Traced in the static block to 1, so CrashHandler.check receives true.
     */
    private static int crashCheckFlag;
    /**
     * Milliseconds slept after the session-failure lines, before getCommands returns.
     */
    private static long sessionFailureDelay;
    /**
     * Lengths of the two string tables; the static block makes both 57, one slot for each index 0
     * to 56.
     */
    private static int decryptedStringCount;
    private static int encryptedStringCount;

    /**
     * Assigned at the start of disconnect() and combined there with the same constant that a()
     * uses.
     */
    private static long stringSeed;
    /**
     * Cache of decoded text, filled one slot at a time by a(); a null slot means that slot has not
     * been decoded yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 text for each slot, written once by disconnect() during class initialization and read
     * by a().
     */
    private static String[] encryptedStrings;

    static {
        // Long.reverse flips the bit order of the 64-bit literal. The key fields take one of only
        // two distinct literals and the mask fields a single one, so what differs from string to
        // string is the index and whether a mask is XORed in.
        stringKey0 = Long.reverse(-3796604466370044054L);
        // x >>> n | x << ~n + 1 is a right rotation by n, since ~n + 1 equals -n and Java uses
        // only the low five bits of an int shift distance. Here 134217728 is 2^27 and 59 & 31 is
        // 27, so the right shift gives 1 and the left shift by -59 & 31 = 5 overflows to 0, making
        // stringIndex1 equal to 1.
        stringIndex1 = 134217728 >>> 59 | 134217728 << ~59 + 1;
        stringKey1 = Long.reverse(-914300704852926614L);
        stringKeyMask1 = Long.reverse(4035225266123964416L);
        logArgCount1 = Integer.reverse(0);
        // Integer.reverse mirrors the bits. 1073741824 is 2^30, whose bit lands at position 1,
        // giving 2. The -1073741824 below has bits 31 and 30 set and reverses to 3, so the first
        // indices follow their slot numbers.
        stringIndex2 = Integer.reverse(1073741824);
        stringKey2 = Long.reverse(-3796604466370044054L);
        // 0 rotated by any distance is still 0, so this count is 0 like all the others.
        logArgCount2 = 0 >>> 247 | 0 << -247;
        stringIndex3 = Integer.reverse(-1073741824);
        stringKey3 = Long.reverse(-3796604466370044054L);
        logArgCount3 = Integer.reverse(0);
        stringIndex4 = Integer.reverse(536870912);
        // Each int stringIndexMask is built by rotating or reversing -1, so it stays -1. The AND
        // at its call site therefore passes the index through unchanged.
        stringIndexMask4 = -1 >>> 190 | -1 << ~190 + 1;
        stringKey4 = Long.reverse(-3796604466370044054L);
        logArgCount4 = 0 >>> 142 | 0 << ~142 + 1;
        stringIndex5 = Integer.reverse(-1610612736);
        stringKey5 = Long.reverse(-914300704852926614L);
        stringKeyMask5 = Long.reverse(4035225266123964416L);
        logArgCount5 = Integer.reverse(0);
        stringIndex6 = Integer.reverse(1610612736);
        stringKey6 = Long.reverse(-914300704852926614L);
        stringKeyMask6 = Long.reverse(4035225266123964416L);
        logArgCount6 = Integer.reverse(0);
        stringIndex7 = Integer.reverse(-536870912);
        stringKey7 = Long.reverse(-914300704852926614L);
        stringKeyMask7 = Long.reverse(4035225266123964416L);
        stringIndex8 = Integer.reverse(268435456);
        stringKey8 = Long.reverse(-3796604466370044054L);
        stringIndex9 = 603979776 >>> 218 | 603979776 << -218;
        stringIndexMask9 = Integer.reverse(-1);
        stringKey9 = Long.reverse(-3796604466370044054L);
        logArgCount7 = Integer.reverse(0);
        stringIndex10 = Integer.reverse(1342177280);
        stringKey10 = Long.reverse(-914300704852926614L);
        stringKeyMask10 = Long.reverse(4035225266123964416L);
        logArgCount10 = Integer.reverse(0);
        stringIndex11 = 184549376 >>> 56 | 184549376 << -56;
        stringKey11 = Long.reverse(-914300704852926614L);
        stringKeyMask11 = Long.reverse(4035225266123964416L);
        logArgCount11 = Integer.reverse(0);
        stringIndex12 = Integer.reverse(805306368);
        stringKey12 = Long.reverse(-914300704852926614L);
        stringKeyMask12 = Long.reverse(4035225266123964416L);
        logArgCount12 = 0 >>> 72 | 0 << ~72 + 1;
        // & ~0 ANDs with all ones and changes nothing. 1744830464 is 0x68000000; shifting right by
        // 123 & 31 = 27 gives 13, and shifting left by 5 pushes every set bit out, so
        // stringIndex13 is 13.
        stringIndex13 = (1744830464 >>> 123 | 1744830464 << -123) & ~0;
        stringIndexMask13 = Integer.reverse(-1);
        stringKey13 = Long.reverse(-3796604466370044054L);
        logArgCount13 = Integer.reverse(0);
        stringIndex14 = Integer.reverse(1879048192);
        stringKey14 = Long.reverse(-914300704852926614L);
        stringKeyMask14 = Long.reverse(4035225266123964416L);
        logArgCount14 = Integer.reverse(0);
        stringIndex15 = Integer.reverse(-268435456);
        stringIndexMask15 = (-1 >>> 15 | -1 << ~15 + 1) & ~0;
        stringKey15 = Long.reverse(-3796604466370044054L);
        logArgCount15 = Integer.reverse(0);
        stringIndex16 = (134217728 >>> 151 | 134217728 << ~151 + 1) & ~0;
        stringKey16 = Long.reverse(-914300704852926614L);
        stringKeyMask16 = Long.reverse(4035225266123964416L);
        logArgCount16 = Integer.reverse(0);
        stringIndex17 = 17408 >>> 106 | 17408 << -106;
        stringKey17 = Long.reverse(-3796604466370044054L);
        logArgCount17 = 0 >>> 56 | 0 << -56;
        suspiciousDelay = Long.reverse(1281274093986906112L);
        activeFlag = Integer.reverse(Integer.MIN_VALUE);
        senderCount = Integer.reverse(0);
        stringIndex18 = 147456 >>> 173 | 147456 << ~173 + 1;
        stringKey18 = Long.reverse(-914300704852926614L);
        stringKeyMask18 = Long.reverse(4035225266123964416L);
        logArgCount18 = 0 >>> 254 | 0 << ~254 + 1;
        stringIndex19 = (1275068416 >>> 250 | 1275068416 << ~250 + 1) & ~0;
        stringKey19 = Long.reverse(-3796604466370044054L);
        logArgCount19 = Integer.reverse(0);
        stringIndex20 = Integer.reverse(671088640);
        stringKey20 = Long.reverse(-3796604466370044054L);
        logArgCount20 = (0 >>> 12 | 0 << -12) & ~0;
        stringIndex21 = 5505024 >>> 82 | 5505024 << ~82 + 1;
        stringKey21 = Long.reverse(-914300704852926614L);
        stringKeyMask21 = Long.reverse(4035225266123964416L);
        stringIndex22 = Integer.reverse(1744830464);
        stringKey22 = Long.reverse(-914300704852926614L);
        stringKeyMask22 = Long.reverse(4035225266123964416L);
        stringIndex23 = Integer.reverse(-402653184);
        stringKey23 = Long.reverse(-914300704852926614L);
        stringKeyMask23 = Long.reverse(4035225266123964416L);
        stringIndex24 = 12582912 >>> 83 | 12582912 << -83;
        stringKey24 = Long.reverse(-914300704852926614L);
        stringKeyMask24 = Long.reverse(4035225266123964416L);
        stringIndex25 = (104857600 >>> 118 | 104857600 << ~118 + 1) & ~0;
        stringKey25 = Long.reverse(-3796604466370044054L);
        stringIndex26 = Integer.reverse(1476395008);
        stringKey26 = Long.reverse(-914300704852926614L);
        stringKeyMask26 = Long.reverse(4035225266123964416L);
        stringIndex27 = (-671088640 >>> 123 | -671088640 << -123) & ~0;
        stringKey27 = Long.reverse(-914300704852926614L);
        stringKeyMask27 = Long.reverse(4035225266123964416L);
        stringIndex28 = Integer.reverse(939524096);
        stringKey28 = Long.reverse(-914300704852926614L);
        stringKeyMask28 = Long.reverse(4035225266123964416L);
        stringIndex29 = Integer.reverse(-1207959552);
        stringIndexMask29 = (-1 >>> 173 | -1 << -173) & ~0;
        stringKey29 = Long.reverse(-3796604466370044054L);
        stringIndex30 = 15360 >>> 169 | 15360 << ~169 + 1;
        stringIndexMask30 = -1 >>> 249 | -1 << ~249 + 1;
        stringKey30 = Long.reverse(-3796604466370044054L);
        logArgCount21 = Integer.reverse(0);
        stringIndex31 = Integer.reverse(-134217728);
        stringKey31 = Long.reverse(-914300704852926614L);
        stringKeyMask31 = Long.reverse(4035225266123964416L);
        stringIndex32 = Integer.reverse(67108864);
        stringKey32 = Long.reverse(-3796604466370044054L);
        stringIndex33 = 34603008 >>> 148 | 34603008 << -148;
        stringKey33 = Long.reverse(-3796604466370044054L);
        logArgCount31 = 0 >>> 36 | 0 << -36;
        stringIndex34 = Integer.reverse(1140850688);
        stringKey34 = Long.reverse(-3796604466370044054L);
        stringIndex35 = Integer.reverse(-1006632960);
        stringKey35 = Long.reverse(-914300704852926614L);
        stringKeyMask35 = Long.reverse(4035225266123964416L);
        stringIndex36 = Integer.reverse(603979776);
        stringIndexMask36 = Integer.reverse(-1);
        stringKey36 = Long.reverse(-3796604466370044054L);
        logArgCount34 = Integer.reverse(0);
        stringIndex37 = Integer.reverse(-1543503872);
        stringKey37 = Long.reverse(-914300704852926614L);
        stringKeyMask37 = Long.reverse(4035225266123964416L);
        logArgCount37 = (0 >>> 181 | 0 << -181) & ~0;
        stringIndex39 = Integer.reverse(1677721600);
        stringIndexMask39 = Integer.reverse(-1);
        stringKey39 = Long.reverse(-3796604466370044054L);
        stringIndex40 = 159744 >>> 12 | 159744 << -12;
        stringKey40 = Long.reverse(-914300704852926614L);
        stringKeyMask40 = Long.reverse(4035225266123964416L);
        stringIndex38 = Integer.reverse(335544320);
        stringKey38 = Long.reverse(-914300704852926614L);
        stringKeyMask38 = Long.reverse(4035225266123964416L);
        stringIndex41 = Integer.reverse(-1811939328);
        stringKey41 = Long.reverse(-914300704852926614L);
        stringKeyMask41 = Long.reverse(4035225266123964416L);
        logArgCount41 = Integer.reverse(0);
        stringIndex42 = Integer.reverse(1409286144);
        stringKey42 = Long.reverse(-3796604466370044054L);
        logArgCount42 = (0 >>> 157 | 0 << ~157 + 1) & ~0;
        stringIndex43 = Integer.reverse(-738197504);
        stringIndexMask43 = -1 >>> 188 | -1 << -188;
        stringKey43 = Long.reverse(-3796604466370044054L);
        logArgCount43 = Integer.reverse(0);
        stringIndex44 = (11534336 >>> 146 | 11534336 << -146) & ~0;
        stringKey44 = Long.reverse(-914300704852926614L);
        stringKeyMask44 = Long.reverse(4035225266123964416L);
        logArgCount44 = Integer.reverse(0);
        stringIndex45 = 720 >>> 164 | 720 << -164;
        stringIndexMask45 = Integer.reverse(-1);
        stringKey45 = Long.reverse(-3796604466370044054L);
        logArgCount45 = (0 >>> 42 | 0 << ~42 + 1) & ~0;
        stringIndex46 = Integer.reverse(1946157056);
        stringKey46 = Long.reverse(-914300704852926614L);
        stringKeyMask46 = Long.reverse(4035225266123964416L);
        logArgCount46 = (0 >>> 108 | 0 << ~108 + 1) & ~0;
        stringIndex47 = (12320768 >>> 114 | 12320768 << -114) & ~0;
        stringKey47 = Long.reverse(-3796604466370044054L);
        logArgCount47 = 0 >>> 147 | 0 << -147;
        stringIndex48 = 25165824 >>> 179 | 25165824 << ~179 + 1;
        stringIndexMask48 = -1 >>> 168 | -1 << ~168 + 1;
        stringKey48 = Long.reverse(-3796604466370044054L);
        logArgCount48 = Integer.reverse(0);
        stringIndex49 = (12845056 >>> 82 | 12845056 << -82) & ~0;
        stringKey49 = Long.reverse(-914300704852926614L);
        stringKeyMask49 = Long.reverse(4035225266123964416L);
        logArgCount49 = (0 >>> 41 | 0 << ~41 + 1) & ~0;
        stringIndex50 = Integer.reverse(1275068416);
        stringKey50 = Long.reverse(-3796604466370044054L);
        logArgCount50 = (0 >>> 42 | 0 << -42) & ~0;
        stringIndex51 = 208896 >>> 76 | 208896 << -76;
        stringKey51 = Long.reverse(-914300704852926614L);
        stringKeyMask51 = Long.reverse(4035225266123964416L);
        logArgCount51 = 0 >>> 39 | 0 << -39;
        captchaFailureDelay = Long.reverse(913667774402789376L);
        // 536870912 is 2^29. Shifting right by 253 & 31 = 29 leaves 1, and shifting left by -253 &
        // 31 = 3 pushes the bit past bit 31, so crashCheckFlag is 1.
        crashCheckFlag = (536870912 >>> 253 | 536870912 << ~253 + 1) & ~0;
        stringIndex52 = 6656 >>> 231 | 6656 << ~231 + 1;
        stringKey52 = Long.reverse(-914300704852926614L);
        stringKeyMask52 = Long.reverse(4035225266123964416L);
        logArgCount52 = 0 >>> 64 | 0 << ~64 + 1;
        // -2147483622 is 0x8000001A. Shifting right by 31 moves the top bit to bit 0, and shifting
        // left by 1 turns 0x1A into 52 while dropping bit 31, so stringIndex53 is 1 | 52 = 53.
        stringIndex53 = (-2147483622 >>> 31 | -2147483622 << ~31 + 1) & ~0;
        stringKey53 = Long.reverse(-914300704852926614L);
        stringKeyMask53 = Long.reverse(4035225266123964416L);
        logArgCount53 = (0 >>> 167 | 0 << ~167 + 1) & ~0;
        stringIndex54 = -1342177279 >>> 251 | -1342177279 << -251;
        stringIndexMask54 = -1 >>> 65 | -1 << ~65 + 1;
        stringKey54 = Long.reverse(-3796604466370044054L);
        stringIndex55 = Integer.reverse(-335544320);
        stringKey55 = Long.reverse(-3796604466370044054L);
        logArgCount54 = Integer.reverse(0);
        sessionFailureDelay = Long.reverse(1827335548805578752L);
        stringIndex56 = Integer.reverse(469762048);
        stringKey56 = Long.reverse(-3796604466370044054L);
        // The literal is 0x9C000000, whose set bits 31, 28, 27 and 26 move to 0, 3, 4 and 5. That
        // gives 1 + 8 + 16 + 32 = 57 slots, for indices 0 to 56.
        decryptedStringCount = Integer.reverse(-1677721600);
        encryptedStringCount = Integer.reverse(-1677721600);
        // Both tables must be allocated before disconnect() writes into encryptedStrings, or its
        // first store would throw NullPointerException.
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        // Runs last so the arrays already exist. It fills every slot that a() later reads, and
        // that must happen before any linkedString helper is called from getCommands.
        disconnect();
    }

    /**
     * Captured once when the instance is created, before the constructor body runs.
     */
    private @Getter final long startTime = System.currentTimeMillis();
    /**
     * Supplied by the constructor. getCommands asks it for connection and enabled state, the
     * profile and the session, and calls its disconnect once start-up succeeds.
     */
    private @Getter final ConnectionHandler loader;
    /**
     * Built first in the constructor because dataHolder is created from its counter.
     */
    private @Getter final JoinGuard services;

    private @Getter final TrafficCountHandler dataHolder;

    private @Getter final BotCheckScheduler scheduler;

    /**
     * The non-final components below stay null until getCommands reaches their assignment. An
     * early return leaves the later ones null, which is why onDisable and handle check them.
     */
    private @Getter RecipientRegistry updateChecker;
    private @Getter ChannelInjector listenerRegistry;

    private @Getter ConnectionTracker captchaConfig;

    private @Getter ConnectionManager protocolHandler;

    private @Getter ConnectionChecker captchaManager;
    private @Getter ProxyEventListener captchaGenerator;
    private @Getter ConnectionFilter protocol;

    /**
     * True when getCommands finds the decoded file name present in the data folder; it stays false
     * if start-up returns before that check.
     */
    private @Getter boolean version2;

    private @Getter ServerContext connectionMonitor;

    public AntiBotContext(ConnectionHandler loader) {
        // services must exist before dataHolder, which is handed services.getCounter(). The
        // scheduler is only started near the end of getCommands and is stopped by onDisable.
        services = new JoinGuard();
        dataHolder = new TrafficCountHandler(services.getCounter());
        scheduler = new BotCheckScheduler();
        this.loader = loader;
    }

    // ███████████████████████████████████████████████████████████████████████████████
    // █                             Plugin Methods
    // ███████████████████████████████████████████████████████████████████████████████

    @Override
    public void getCommands() {
        // Any Throwable, including InterruptedException from the sleeps, is rethrown unchanged
        // through rethrow, so the method needs no throws clause.
        try {
            // The API holder is set before any check, so it is registered even when start-up
            // returns early.
            nAntiBotAPIHolder.init(new AntiBotApiImpl(this));

            // Read once and used only to choose the suffix of the seventh banner line.
            ConnectionState connectionState = getCore().getStatus().getConnectionState();
            // Decoded once and prefixed to each banner line below; its index is 0 & -1, that is
            // slot 0.
            String loggerPrefix = linkedString0(stringIndex0 & stringIndexMask0, stringKey0);
            Logger2.info(loggerPrefix + linkedString1(stringIndex1, stringKey1 ^ stringKeyMask1), new Object[logArgCount1]);
            Logger2.info(loggerPrefix + linkedString2(stringIndex2, stringKey2), new Object[logArgCount2]);
            Logger2.info(loggerPrefix + linkedString3(stringIndex3, stringKey3), new Object[logArgCount3]);
            Logger2.info(loggerPrefix + linkedString4(stringIndex4 & stringIndexMask4, stringKey4), new Object[logArgCount4]);
            Logger2.info(loggerPrefix + linkedString5(stringIndex5, stringKey5 ^ stringKeyMask5), new Object[logArgCount5]);
            Logger2.info(loggerPrefix + linkedString6(stringIndex6, stringKey6 ^ stringKeyMask6), new Object[logArgCount6]);
            // Only one suffix is decoded. Any state other than NORMAL appends linkedString8
            // followed by the state itself, while NORMAL appends linkedString9 instead.
            Logger2.info(loggerPrefix + linkedString7(stringIndex7, stringKey7 ^ stringKeyMask7) + delegate.getName() + (connectionState != ConnectionState.NORMAL ? (linkedString8(stringIndex8, stringKey8) + connectionState) : linkedString9(stringIndex9 & stringIndexMask9, stringKey9)), new Object[logArgCount7]);
            Logger2.info(linkedString10(stringIndex10, stringKey10 ^ stringKeyMask10), new Object[logArgCount10]);

            // Without a connected loader nothing else is built. In STRICT state the plugin also
            // disables itself before returning.
            if (!loader.isConnected()) {
                if (getChannelInfo().getState() == CheckState.STRICT) {
                    disablePlugin2();
                }
                return;
            }

            // Another early exit, taken with every optional component still null.
            if (loader.isEnabled2()) return;

            // The status is read once; when it is set, start-up logs the warnings and pauses but
            // is not stopped.
            boolean isSuspicious = AntiBotGuard.isSuspiciousStatus();
            if (isSuspicious) {
                Logger2.warn(linkedString11(stringIndex11, stringKey11 ^ stringKeyMask11), new Object[logArgCount11]);
                Logger2.warn(linkedString12(stringIndex12, stringKey12 ^ stringKeyMask12), new Object[logArgCount12]);
                Logger2.warn(linkedString13(stringIndex13 & stringIndexMask13, stringKey13) + AntiBotGuard.getArtifactVersion(), new Object[logArgCount13]);
                Logger2.warn(linkedString14(stringIndex14, stringKey14 ^ stringKeyMask14), new Object[logArgCount14]);
                Logger2.warn(linkedString15(stringIndex15 & stringIndexMask15, stringKey15), new Object[logArgCount15]);
                Logger2.warn(linkedString16(stringIndex16, stringKey16 ^ stringKeyMask16) + getChannelInfo(), new Object[logArgCount16]);
                Logger2.warn(linkedString17(stringIndex17, stringKey17), new Object[logArgCount17]);
                // Start-up pauses for suspiciousDelay milliseconds after the warnings, then
                // continues with the normal path.
                Thread.sleep(suspiciousDelay);
            }

            // activeFlag is 1, so true is passed. The returned TaskScheduler is shared by the
            // tracker, the manager and the captcha listener built below.
            TaskScheduler taskScheduler = setActive(activeFlag != 0);
            // senderCount is 0, so the command is dispatched with an empty sender array.
            delegate.dispatch(
                    new AntiBotCommand(),
                    new SenderRef[senderCount]
            );

            // Created before the manager and the listener because both receive it.
            captchaConfig = new ConnectionTracker(taskScheduler);

            // The manager gets the data folder, the shared scheduler, services and the tracker;
            // onDisable later reaches its connection settings through it.
            protocolHandler = new ConnectionManager(getDataFolder(), taskScheduler, services, captchaConfig);
            // The same writer is handed to the captcha listener and later to the checker.
            MessageWriter messageWriter = loader.getProfile();
            // Only CaptchaGenerationException is caught here; any other failure reaches the outer
            // catch and is rethrown.
            try {
                captchaGenerator = new ProxyEventListener(this, taskScheduler, captchaConfig, messageWriter);
            } catch (CaptchaGenerationException e) {
                // On failure captchaGenerator stays null, and everything built after it in this
                // method is skipped.
                e.printStackTrace();
                Logger2.error(linkedString18(stringIndex18, stringKey18 ^ stringKeyMask18), new Object[logArgCount18]);
                Logger2.error(linkedString19(stringIndex19, stringKey19), new Object[logArgCount19]);
                Logger2.error(linkedString20(stringIndex20, stringKey20), new Object[logArgCount20]);
                // Each System.getProperty call pairs a decoded property name with a decoded
                // default, so the default is printed when the property is unset. linkedString24
                // and linkedString27 join the three values, and linkedString30 closes the line.
                Logger2.error(linkedString21(stringIndex21, stringKey21 ^ stringKeyMask21) + System.getProperty(linkedString22(stringIndex22, stringKey22 ^ stringKeyMask22), linkedString23(stringIndex23, stringKey23 ^ stringKeyMask23)) + linkedString24(stringIndex24, stringKey24 ^ stringKeyMask24) + System.getProperty(linkedString25(stringIndex25, stringKey25), linkedString26(stringIndex26, stringKey26 ^ stringKeyMask26)) + linkedString27(stringIndex27, stringKey27 ^ stringKeyMask27) + System.getProperty(linkedString28(stringIndex28, stringKey28 ^ stringKeyMask28), linkedString29(stringIndex29 & stringIndexMask29, stringKey29)) + linkedString30(stringIndex30 & stringIndexMask30, stringKey30), new Object[logArgCount21]);
                Logger2.error(linkedString31(stringIndex31, stringKey31 ^ stringKeyMask31) + System.getProperty(linkedString32(stringIndex32, stringKey32), linkedString33(stringIndex33, stringKey33)), new Object[logArgCount31]);
                Logger2.error(linkedString34(stringIndex34, stringKey34) + System.getProperty(linkedString35(stringIndex35, stringKey35 ^ stringKeyMask35), linkedString36(stringIndex36 & stringIndexMask36, stringKey36)), new Object[logArgCount34]);
                Logger2.error(linkedString37(stringIndex37, stringKey37 ^ stringKeyMask37), new Object[logArgCount37]);

                // The receiver is evaluated first, so the property name and default
                // (linkedString39, linkedString40) are decoded before the prefix linkedString38.
                // Lowercasing with Locale.ENGLISH keeps the prefix match independent of the
                // default locale.
                if (System.getProperty(linkedString39(stringIndex39 & stringIndexMask39, stringKey39), linkedString40(stringIndex40, stringKey40 ^ stringKeyMask40)).toLowerCase(Locale.ENGLISH).startsWith(linkedString38(stringIndex38, stringKey38 ^ stringKeyMask38))) {
                    Logger2.error(linkedString41(stringIndex41, stringKey41 ^ stringKeyMask41), new Object[logArgCount41]);
                    Logger2.error(linkedString42(stringIndex42, stringKey42), new Object[logArgCount42]);
                    Logger2.error(linkedString43(stringIndex43 & stringIndexMask43, stringKey43), new Object[logArgCount43]);
                    Logger2.error(linkedString44(stringIndex44, stringKey44 ^ stringKeyMask44), new Object[logArgCount44]);
                    Logger2.error(linkedString45(stringIndex45 & stringIndexMask45, stringKey45), new Object[logArgCount45]);
                    Logger2.error(linkedString46(stringIndex46, stringKey46 ^ stringKeyMask46), new Object[logArgCount46]);
                    Logger2.error(linkedString47(stringIndex47, stringKey47), new Object[logArgCount47]);
                }
                Logger2.error(linkedString48(stringIndex48 & stringIndexMask48, stringKey48), new Object[logArgCount48]);
                Logger2.error(linkedString49(stringIndex49, stringKey49 ^ stringKeyMask49), new Object[logArgCount49]);
                Logger2.error(linkedString50(stringIndex50, stringKey50), new Object[logArgCount50]);
                Logger2.error(linkedString51(stringIndex51, stringKey51 ^ stringKeyMask51), new Object[logArgCount51]);

                // Pauses for captchaFailureDelay milliseconds before the STRICT check and the
                // return.
                Thread.sleep(captchaFailureDelay);

                if (getChannelInfo().getState() == CheckState.STRICT) {
                    disablePlugin2();
                }

                return;
            }

            // The server context and the checker both need captchaConfig. The checker also needs
            // the manager, this server context and the captcha listener, so the construction order
            // here matters.
            connectionMonitor = new ServerContext(this, captchaConfig);
            protocol = new BotCheckHandler(this);

            captchaManager = new ConnectionChecker(services, captchaConfig, protocolHandler, connectionMonitor, captchaGenerator, messageWriter);
            // Built from getRecipients() once the checker exists.
            updateChecker = new RecipientRegistry(getRecipients());

            // crashCheckFlag is 1, so the check runs with true. A false result stops start-up
            // before the session and the scheduler are started, leaving listenerRegistry null.
            if (!CrashHandler.check(this, crashCheckFlag != 0)) {
                if (getChannelInfo().getState() == CheckState.STRICT) {
                    disablePlugin2();
                }
                return;
            }

            // Catches every Throwable, so any failure to obtain the session is reported and ends
            // start-up.
            try {
                listenerRegistry = loader.getSession();
            } catch (Throwable e) {
                // reportError receives the throwable itself; the following lines add decoded text,
                // and the last one embeds getChannelInfo().
                Logger2.reportError(e);
                Logger2.error(
                        linkedString52(stringIndex52, stringKey52 ^ stringKeyMask52),
                        new Object[logArgCount52]
                );
                Logger2.error(
                        linkedString53(stringIndex53, stringKey53 ^ stringKeyMask53),
                        new Object[logArgCount53]
                );
                Logger2.error(linkedString54(stringIndex54 & stringIndexMask54, stringKey54) + getChannelInfo() + linkedString55(stringIndex55, stringKey55), new Object[logArgCount54]);

                // After sessionFailureDelay milliseconds this branch returns; it has no STRICT
                // check, unlike the loader, captcha and crash-check exits.
                Thread.sleep(sessionFailureDelay);

                return;
            }

            // Reached only when every step above succeeded; the scheduler is handed this context.
            scheduler.start(this);

            // Called only after the scheduler has started.
            loader.disconnect();

            // The decoded name is resolved relative to getDataFolder(), and only whether that file
            // exists matters.
            version2 = new File(getDataFolder(), linkedString56(stringIndex56, stringKey56)).exists();
        } catch (Throwable thrown) {
            // rethrow always throws; writing throw in front of it lets the compiler treat the
            // catch block as ending the method.
            throw rethrow(thrown);
        }
    }

    /**
     * Undoes getCommands step by step. scheduler is final and set in the constructor, so it is
     * stopped without a null check, while every other component may be missing after an early
     * return.
     */
    @Override
    public void onDisable() {
        scheduler.stop();
        if (captchaGenerator != null) {
            // Stop the captcha services.
            captchaGenerator.close();
        }
        if (captchaConfig != null) {
            // Stop the captcha cache cleaner.
            captchaConfig.stopCleaner();
        }
        if (protocolHandler != null) {
            // Close all anti-bot processes.
            protocolHandler.getConnectionSettings().disable();
        }
        if (connectionMonitor != null) {
            // Close the connection monitor.
            connectionMonitor.close();
        }
        // listenerRegistry is assigned only in the last stage of start-up, so it is null after any
        // early exit.
        if (listenerRegistry != null) {
            listenerRegistry.uninstall();
        }
    }

    /**
     * Passes the given context, which need not be this instance, to the checker and then to the
     * captcha listener when each exists. After both, it shuts down the connection monitor if one
     * was built.
     */
    @Override
    public void handle(AntiBotContext context) {
        if (captchaManager != null) {
            captchaManager.handle(context);
        }
        if (captchaGenerator != null) {
            captchaGenerator.handle(context);
        }
        if (connectionMonitor != null) {
            connectionMonitor.shutdown();
        }
    }

    // Decrypts the string at the given index; the call-site bootstrap looks this method up by the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants before use; disconnect() XORs stringSeed
        // with the same 64-bit constant.
        long keyMix = key ^ 0x1cL ^ 0x2f113009e4b4269L;
        // Decryption happens at most once per slot on this path; later calls return the String
        // cached in decryptedStrings.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // The cipher and key-factory names are built from byte arrays. Any lookup failure
                // becomes a RuntimeException whose message comes from a helper call.
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ParameterStrings.decodeC("", (byte) 38, 67));
            }
            // Splits keyMix into eight bytes, most significant first. For 0x0102030405060708 the
            // loop yields 01, 02, up to 08, because shifting left by j*8 and then unsigned right
            // by 56 isolates byte j.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keyMix >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (keyMix << j * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes of keyBytes, and the IV is a new eight-byte
            // array; the key factory turns the spec into the secret the cipher is initialised
            // with.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot is Base64-decoded, decrypted and read as UTF-8. A padding or block-size
            // mismatch throws BadPaddingException or IllegalBlockSizeException, which the linked
            // call site passes on unwrapped.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Fills the table of encrypted strings.
    private static void disconnect() {
        // Any failure is rethrown unchanged. Because this runs from the static initializer, it
        // surfaces as a failure to initialise the class.
        try {
            stringSeed = 6266858552007324367L;
            long key = stringSeed ^ 0x2f113009e4b4269L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // Same byte split as in a(): most significant byte first, then each following byte
            // isolated by shifting.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds set to 1 the loop runs once with i equal to 0, selecting case 0.
            int rounds = 1;
            for (int i = 0; i < rounds; i++) {
                switch (i) {
                    case 0: {
                        // Case 0 writes all 57 slots, 0 to 56, matching the table length. Several
                        // slots reuse the same helper call, for example slots 11 and 36, yet a()
                        // decrypts and caches each slot separately.
                        encryptedStrings[0] = StringDecoderB3.decodeD("", (byte) 17, 68);
                        encryptedStrings[1] = ParameterStrings.decodeA("", (byte) 17, 65);
                        encryptedStrings[2] = DigestStringHelper.decodeA("", (byte) 17, 65);
                        encryptedStrings[3] = CipherErrorStrings.decodeF("", (byte) 17, 70);
                        encryptedStrings[4] = KeyStrings.decodeD("", (byte) 17, 68);
                        encryptedStrings[5] = ArrayStringHelper.decodeA("", (byte) 17, 65);
                        encryptedStrings[6] = StringDecoderG.decodeB("", (byte) 17, 66);
                        encryptedStrings[7] = ExceptionMessages.decodeA("", (byte) 17, 65);
                        encryptedStrings[8] = StringDecoderG.decodeE("", (byte) 17, 69);
                        encryptedStrings[9] = ExceptionMessages.decodeF("", (byte) 17, 70);
                        encryptedStrings[10] = StringDecoder16.decodeD("", (byte) 17, 68);
                        encryptedStrings[11] = CipherErrorStrings.decodeC("", (byte) 17, 67);
                        encryptedStrings[12] = DescriptorStrings.decodeD("", (byte) 17, 68);
                        encryptedStrings[13] = StringDecoderB3.decodeC("", (byte) 17, 67);
                        encryptedStrings[14] = StringDecoder3.decodeF("", (byte) 17, 70);
                        encryptedStrings[15] = StringDecoderF.decodeB("", (byte) 17, 66);
                        encryptedStrings[16] = StringDecoderF.decodeE("", (byte) 17, 69);
                        encryptedStrings[17] = ErrorStrings.decodeD("", (byte) 17, 68);
                        encryptedStrings[18] = StringDecoderB2.decodeC("", (byte) 17, 67);
                        encryptedStrings[19] = KeyStrings.decodeC("", (byte) 17, 67);
                        encryptedStrings[20] = StringDecoderC2.decodeD("", (byte) 17, 68);
                        encryptedStrings[21] = StringDecoderH.decodeB("", (byte) 17, 66);
                        encryptedStrings[22] = StringDecoderC2.decodeC("", (byte) 17, 67);
                        encryptedStrings[23] = StringTableG.decodeD("", (byte) 17, 68);
                        encryptedStrings[24] = ParameterStrings.decodeB("", (byte) 17, 66);
                        encryptedStrings[25] = DescriptorStrings.decodeA("", (byte) 17, 65);
                        encryptedStrings[26] = CipherErrorStrings.decodeD("", (byte) 17, 68);
                        encryptedStrings[27] = KeyStringDecoder.decodeF("", (byte) 17, 70);
                        encryptedStrings[28] = StringDecoderD.decodeA("", (byte) 17, 65);
                        encryptedStrings[29] = DescriptorStrings.decodeE("", (byte) 17, 69);
                        encryptedStrings[30] = StringDecoderB2.decodeC("", (byte) 17, 67);
                        encryptedStrings[31] = KeyStrings.decodeD("", (byte) 17, 68);
                        encryptedStrings[32] = StringCipherH.decodeE("", (byte) 17, 69);
                        encryptedStrings[33] = ErrorStrings.decodeF("", (byte) 17, 70);
                        encryptedStrings[34] = StringCipherH.decodeB("", (byte) 17, 66);
                        encryptedStrings[35] = StringDecoder11.decodeF("", (byte) 17, 70);
                        encryptedStrings[36] = CipherErrorStrings.decodeC("", (byte) 17, 67);
                        encryptedStrings[37] = StringDecoderF.decodeF("", (byte) 17, 70);
                        encryptedStrings[38] = StringDecoderE.decodeC("", (byte) 17, 67);
                        encryptedStrings[39] = StringDecoderB3.decodeC("", (byte) 17, 67);
                        encryptedStrings[40] = StringDecoderD.decodeF("", (byte) 17, 70);
                        encryptedStrings[41] = KeyStringDecoder.decodeE("", (byte) 17, 69);
                        encryptedStrings[42] = StringDecoder4.decodeD("", (byte) 17, 68);
                        encryptedStrings[43] = StringDecoderK.decodeA("", (byte) 17, 65);
                        encryptedStrings[44] = StringDecoderB3.decodeE("", (byte) 17, 69);
                        encryptedStrings[45] = DescriptorStrings.decodeC("", (byte) 17, 67);
                        encryptedStrings[46] = StringTableG.decodeF("", (byte) 17, 70);
                        encryptedStrings[47] = CipherErrorStrings.decodeA("", (byte) 17, 65);
                        encryptedStrings[48] = StringDecoderD.decodeF("", (byte) 17, 70);
                        encryptedStrings[49] = StringDecoderK.decodeD("", (byte) 17, 68);
                        encryptedStrings[50] = StringDecoder11.decodeB("", (byte) 17, 66);
                        encryptedStrings[51] = KeyStrings.decodeB("", (byte) 17, 66);
                        encryptedStrings[52] = StringCipherH.decodeF("", (byte) 17, 70);
                        encryptedStrings[53] = StringDecoderEight.decodeD("", (byte) 17, 68);
                        encryptedStrings[54] = StringDecoderE.decodeC("", (byte) 17, 67);
                        encryptedStrings[55] = StringDecoderC2.decodeA("", (byte) 17, 65);
                        encryptedStrings[56] = StringDecoderH.decodeD("", (byte) 17, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderB2.decodeF("", (byte) 17, 70);
                        encryptedStrings[1] = StringDecoderB2.decodeF("", (byte) 17, 70);
                        encryptedStrings[2] = StringDecoderD.decodeC("", (byte) 17, 67);
                        encryptedStrings[3] = ErrorMessages.decodeD("", (byte) 17, 68);
                        encryptedStrings[4] = StringDecoderE.decodeA("", (byte) 17, 65);
                        encryptedStrings[5] = StringTableG.decodeF("", (byte) 17, 70);
                        encryptedStrings[6] = ErrorStrings.decodeC("", (byte) 17, 67);
                        encryptedStrings[7] = StringDecoder4.decodeE("", (byte) 17, 69);
                        encryptedStrings[8] = StringDecoder16.decodeF("", (byte) 17, 70);
                        encryptedStrings[9] = StringCipherH.decodeE("", (byte) 17, 69);
                        encryptedStrings[10] = StringTableG.decodeA("", (byte) 17, 65);
                        encryptedStrings[11] = StringDecoderNine.decodeD("", (byte) 17, 68);
                        encryptedStrings[12] = StringDecoderNine.decodeA("", (byte) 17, 65);
                        encryptedStrings[13] = StringDecoderG.decodeA("", (byte) 17, 65);
                        encryptedStrings[14] = StringDecoder11.decodeD("", (byte) 17, 68);
                        encryptedStrings[15] = StringDecoderE.decodeE("", (byte) 17, 69);
                        encryptedStrings[16] = ErrorMessages.decodeA("", (byte) 17, 65);
                        encryptedStrings[17] = StringDecoder3.decodeB("", (byte) 17, 66);
                        encryptedStrings[18] = ErrorMessages.decodeF("", (byte) 17, 70);
                        encryptedStrings[19] = StringDecoderI.decodeB("", (byte) 17, 66);
                        encryptedStrings[20] = ErrorMessages.decodeD("", (byte) 17, 68);
                        encryptedStrings[21] = StringDecoderI.decodeD("", (byte) 17, 68);
                        encryptedStrings[22] = StringDecoderD.decodeD("", (byte) 17, 68);
                        encryptedStrings[23] = ArrayStringHelper.decodeA("", (byte) 17, 65);
                        encryptedStrings[24] = StringDecoderF.decodeF("", (byte) 17, 70);
                        encryptedStrings[25] = ArrayStringHelper.decodeC("", (byte) 17, 67);
                        encryptedStrings[26] = StringDecoderEight.decodeC("", (byte) 17, 67);
                        encryptedStrings[27] = StringDecoder4.decodeF("", (byte) 17, 70);
                        encryptedStrings[28] = ArrayStringHelper.decodeD("", (byte) 17, 68);
                        encryptedStrings[29] = CipherErrorStrings.decodeD("", (byte) 17, 68);
                        encryptedStrings[30] = KeyStrings.decodeD("", (byte) 17, 68);
                        encryptedStrings[31] = StringDecoder4.decodeE("", (byte) 17, 69);
                        encryptedStrings[32] = DigestStringHelper.decodeF("", (byte) 17, 70);
                        encryptedStrings[33] = CipherErrorStrings.decodeD("", (byte) 17, 68);
                        encryptedStrings[34] = DescriptorStrings.decodeB("", (byte) 17, 66);
                        encryptedStrings[35] = StringDecoderH.decodeA("", (byte) 17, 65);
                        encryptedStrings[36] = StringDecoderF.decodeE("", (byte) 17, 69);
                        encryptedStrings[37] = ArrayStringHelper.decodeC("", (byte) 17, 67);
                        encryptedStrings[38] = StringDecoder4.decodeC("", (byte) 17, 67);
                        encryptedStrings[39] = StringDecoderB2.decodeD("", (byte) 17, 68);
                        encryptedStrings[40] = StringDecoderI.decodeB("", (byte) 17, 66);
                        encryptedStrings[41] = StringDecoderG.decodeE("", (byte) 17, 69);
                        encryptedStrings[42] = StringDecoderNine.decodeF("", (byte) 17, 70);
                        encryptedStrings[43] = StringDecoderB2.decodeF("", (byte) 17, 70);
                        encryptedStrings[44] = StringDecoder4.decodeD("", (byte) 17, 68);
                        encryptedStrings[45] = StringDecoderB2.decodeD("", (byte) 17, 68);
                        encryptedStrings[46] = KeyStrings.decodeB("", (byte) 17, 66);
                        encryptedStrings[47] = ErrorMessages.decodeB("", (byte) 17, 66);
                        encryptedStrings[48] = ParameterStrings.decodeF("", (byte) 17, 70);
                        encryptedStrings[49] = StringDecoderF.decodeD("", (byte) 17, 68);
                        encryptedStrings[50] = StringDecoderE.decodeE("", (byte) 17, 69);
                        encryptedStrings[51] = StringDecoderF.decodeE("", (byte) 17, 69);
                        encryptedStrings[52] = StringDecoder4.decodeC("", (byte) 17, 67);
                        encryptedStrings[53] = StringDecoderNine.decodeA("", (byte) 17, 65);
                        encryptedStrings[54] = CipherErrorFactory.decodeA("", (byte) 17, 65);
                        encryptedStrings[55] = KeyStrings.decodeE("", (byte) 17, 69);
                        encryptedStrings[56] = DescriptorStrings.decodeF("", (byte) 17, 70);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderEight.decodeF("", (byte) 17, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ArrayStringHelper.decodeA("", (byte) 17, 65);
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

    // ███████████████████████████████████████████████████████████████████████████████
    // █                               Linking
    // ███████████████████████████████████████████████████████████████████████████████

    // Bootstrap for the string call sites: binds them to the decoder a(int, long).
    private static Object linkSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Binds the site to a static method of this class whose name and descriptor are rebuilt at
        // link time, then adapts it with asType to the type the caller asked for. The
        // MutableCallSite's target therefore has exactly that type, which CallSiteLinkage.site
        // verifies.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotContext.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderF.decodeE("", (byte) 30, 69),
                            AntiBotContext.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or adaptation failures become a RuntimeException whose message includes the
            // requested name and type, with the original exception as cause.
            throw new RuntimeException(StringDecoderE.decodeF("", (byte) 30, 70) + name
                    + DescriptorStrings.decodeA("", (byte) 30, 65) + type.toString(), e);
        }
    }

    /**
     * Throws any Throwable, checked or not, without wrapping: the cast to T is erased, so the
     * compiler demands no throws clause. The RuntimeException return type lets callers write throw
     * rethrow(x), and the method never returns normally.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolves the bootstrap handle once and keeps it in cell 1. A lookup failure is stored as
     * well, so every later call rethrows that same LinkageError instead of retrying.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                // The handle must have the bootstrapType shape, taking Lookup, String and
                // MethodType and returning Object, which is also the signature of linkSite.
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotContext.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective exceptions are converted to a matching LinkageError so they can be
                // cached and rethrown from get().
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(1, null, e);
            }
        }
        // get() either throws the cached error or returns the handle, which the cast then treats
        // as a MethodHandle.
        return (MethodHandle) linked.get();
    }

    /**
     * Bootstrap signature: lookup, site name and requested type in, call site out as Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[] {
                        MethodHandles.Lookup.class,
                        String.class,
                        MethodType.class
                }
        );
    }

    /**
     * Type of every string call site: an int slot index and a long key in, the decoded String out.
     * It must match the invokeExact calls in the linkedString methods exactly.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(
                String.class,
                new Class<?>[] {
                        int.class,
                        long.class
                }
        );
    }

    /**
     * One linking outcome per cell, holding either the linked value or the LinkageError that
     * linking produced.
     */
    private static final class CallSiteLinkage {

        /**
         * 58 cells. Cell 1 holds the bootstrap handle, and cell 0 plus cells 2 to 57 hold one call
         * site for each of the 57 linkedString methods.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<CallSiteLinkage>(58);
        /**
         * The linked object, a MethodHandle in cell 1 and a CallSite in the others; it is null
         * when error is set.
         */
        final Object value;
        /**
         * Non-null when linking failed; get() rethrows it.
         */
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps only the first result. When two threads link the same
            // cell at once, the later result is dropped and both read back the stored one.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is rethrown on every access, not only the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type in that order, and checks its result
         * before the caller caches it.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                // A result that is not a CallSite is rejected with ClassCastException, which the
                // catch below wraps in BootstrapMethodError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType. A target of any other type would break the
                // later invokeExact, so it is rejected here with WrongMethodTypeException.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                // Errors, including LinkageErrors raised by the bootstrap, pass through unchanged;
                // any other throwable is wrapped in BootstrapMethodError.
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Handles bootstraps that return a value rather than a call site. It requires at least two
         * parameters with Lookup first, then passes the result through an identity handle for the
         * class in args[2], which casts it and fails if it is not an instance.
         */
        @SuppressWarnings("unused")
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * Otherwise IllegalAccessException gives IllegalAccessError, NoSuchMethodException gives
         * NoSuchMethodError, NoSuchFieldException gives NoSuchFieldError, and anything else gives
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            // The cause is set to the original cause when there is one, else to the reflective
            // exception itself, so the failure's stack trace is kept.
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow; the linkedString methods use it so the decoder's
         * checked cipher exceptions escape unwrapped.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }

    /**
     * Links cell 0 on first use and reuses it afterward; getCommands calls it once, with index 0,
     * for the banner prefix.
     */
    private static String linkedString0(int index, long key) {
        // A null cell means not yet linked. A cell holding an error rethrows it from get() below
        // instead of linking again.
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                // site() links through bootstrapHandle() with stringSiteType() as the requested
                // type, and keep() stores the resulting call site. If linking throws a
                // LinkageError, the catch below stores that instead.
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the call shape (int, long) returning String to match the target
            // exactly. The String cast and the primitive arguments give that shape, and site() has
            // already checked the target type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            // Any throwable from the decoder, checked or not, is rethrown without wrapping.
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 2; decodes slot 1, the first banner line, with stringKey1 XOR stringKeyMask1 as key.
     */
    private static String linkedString1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 3; second banner line, with stringKey2 passed without a mask.
     */
    private static String linkedString2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 4; third banner line, whose index stringIndex3 traces to 3.
     */
    private static String linkedString3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 5; fourth banner line, its index ANDed with stringIndexMask4, which is -1.
     */
    private static String linkedString4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 6; fifth banner line, its key XORed with stringKeyMask5.
     */
    private static String linkedString5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 7; sixth banner line, its key XORed with stringKeyMask6.
     */
    private static String linkedString6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 8; text placed before delegate.getName() in the seventh banner line.
     */
    private static String linkedString7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 9; suffix used only when the connection state is not NORMAL, followed by the state
     * itself.
     */
    private static String linkedString8(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(9, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 10; suffix used only in the NORMAL state, its index ANDed with the all-ones
     * stringIndexMask9.
     */
    private static String linkedString9(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(10, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(10, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 11; closing banner line, the only banner line logged without the prefix.
     */
    private static String linkedString10(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(11, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(11, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 12; first warning logged when the suspicious status is set.
     */
    private static String linkedString11(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(12, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(12, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 13; second suspicious-status warning.
     */
    private static String linkedString12(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(13, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(13, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 14; text followed by AntiBotGuard.getArtifactVersion(), with stringIndex13, which
     * traces to 13.
     */
    private static String linkedString13(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(14, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(14, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 15; fourth suspicious-status warning.
     */
    private static String linkedString14(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(15, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(15, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 16; fifth warning, its index masked with stringIndexMask15, which is -1.
     */
    private static String linkedString15(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(16, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(16, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 17; text followed by getChannelInfo().
     */
    private static String linkedString16(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(17, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(17, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 18; last warning before the suspiciousDelay sleep.
     */
    private static String linkedString17(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(18, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(18, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 19; first line logged when the captcha listener cannot be built, right after the stack
     * trace.
     */
    private static String linkedString18(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(19, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(19, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 20; second captcha-failure line.
     */
    private static String linkedString19(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(20, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(20, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 21; third captcha-failure line.
     */
    private static String linkedString20(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(21, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(21, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 22; opens the line that joins three system property values.
     */
    private static String linkedString21(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(22, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(22, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 23; first property name passed to System.getProperty.
     */
    private static String linkedString22(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(23, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(23, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 24; default printed when the first property is unset.
     */
    private static String linkedString23(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(24, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(24, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 25; text between the first and second property values.
     */
    private static String linkedString24(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(25, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(25, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 26; second property name.
     */
    private static String linkedString25(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(26, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(26, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 27; default for the second property.
     */
    private static String linkedString26(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(27, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(27, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 28; text between the second and third property values.
     */
    private static String linkedString27(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(28, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(28, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 29; third property name.
     */
    private static String linkedString28(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(29, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(29, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 30; default for the third property, its index masked with stringIndexMask29.
     */
    private static String linkedString29(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(30, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(30, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 31; tail of the three-property line, its index masked with stringIndexMask30.
     */
    private static String linkedString30(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(31, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(31, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 32; text before a property value logged on its own line.
     */
    private static String linkedString31(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(32, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(32, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 33; that property's name.
     */
    private static String linkedString32(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(33, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(33, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 34; that property's default.
     */
    private static String linkedString33(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(34, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(34, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 35; text before the next property value.
     */
    private static String linkedString34(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(35, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(35, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 36; the next property's name.
     */
    private static String linkedString35(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(36, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(36, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 37; its default, with the index masked by stringIndexMask36.
     */
    private static String linkedString36(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(37, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(37, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 38; a standalone captcha-failure line.
     */
    private static String linkedString37(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(38);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(38, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(38, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 39; prefix that the lowercased property value must start with for the extra block to be
     * logged. It is decoded after linkedString39 and linkedString40.
     */
    private static String linkedString38(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(39);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(39, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(39, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 40; name of the property tested by the prefix check, its index masked with
     * stringIndexMask39.
     */
    private static String linkedString39(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(40);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(40, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(40, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 41; default used in that check when the property is unset.
     */
    private static String linkedString40(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(41);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(41, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(41, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 42; first line of the block logged only when the prefix matches.
     */
    private static String linkedString41(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(42);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(42, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(42, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 43; second line of the prefix-matched block.
     */
    private static String linkedString42(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(43);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(43, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(43, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 44; third line of that block, its index masked with stringIndexMask43.
     */
    private static String linkedString43(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(44);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(44, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(44, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 45; fourth line of that block.
     */
    private static String linkedString44(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(45);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(45, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(45, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 46; fifth line of that block, its index masked with stringIndexMask45.
     */
    private static String linkedString45(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(46);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(46, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(46, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 47; sixth line of that block.
     */
    private static String linkedString46(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(47);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(47, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(47, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 48; last line of the prefix-matched block.
     */
    private static String linkedString47(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(48);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(48, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(48, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 49; first line after the optional block, logged in every captcha-failure case.
     */
    private static String linkedString48(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(49);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(49, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(49, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 50; second line after the optional block.
     */
    private static String linkedString49(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(50);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(50, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(50, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 51; third line after the optional block.
     */
    private static String linkedString50(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(51);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(51, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(51, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 52; last line before the captchaFailureDelay sleep.
     */
    private static String linkedString51(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(52);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(52, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(52, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 53; first line logged after the session failure is reported.
     */
    private static String linkedString52(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(53);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(53, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(53, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 54; second session-failure line, using stringIndex53, whose traced value is 53.
     */
    private static String linkedString53(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(54);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(54, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(54, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 55; text before getChannelInfo() in the last session-failure line, its index masked
     * with stringIndexMask54.
     */
    private static String linkedString54(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(55);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(55, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(55, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 56; text after getChannelInfo() on that same line.
     */
    private static String linkedString55(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(56);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(56, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(56, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Cell 57; the file name looked up in the data folder to set version2.
     */
    private static String linkedString56(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(57);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(57, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linked = CallSiteLinkage.keep(57, null, e);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }
}

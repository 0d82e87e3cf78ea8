/*
 * Runs the anti-bot plugin's life cycle. The constructor stores the network bridge and creates the
 * statistics context and the check scheduler. flush performs startup: it logs a banner, checks the
 * bridge and platform, then builds the connection cache, filter, captcha cache store, listener,
 * guard, broadcaster and session in a fixed order. handle passes events to the guard and the cache
 * store, and close stops whatever startup managed to create. All log and file-name texts are kept
 * in an encrypted Base64 table filled at class load. Each decodeStringN call links a call site
 * once through Linkage, and its target decrypts and caches the requested slot on first use.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.nAntiBotAPIHolder;
import com.prisarel.antibot.bootstrap.NetworkBridge;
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

/**
 * Most components are created late in flush rather than in the constructor, so most instance
 * fields stay null until startup gets past the step that builds them. For that reason handle and
 * close test each one for null. Only bungeeContext, session, bootstrap and startTime are set at
 * construction.
 */
public class AntiBotPlugin
extends DelegatingPlugin
implements EventListener {
    /**
     * Each stringNIndex field holds the table slot handed as n to a decode helper. The static
     * block sets it from a literal by a 32-bit rotation or by Integer.reverse. The slot does not
     * always equal N; string39Index, for example, works out to 38.
     */
    static int string28Index;
    /**
     * Each stringNKey is the long handed to a decode helper as l. Where flush pairs it with a
     * stringNKeyMask, it is XORed with that mask first. The value is fixed in the static block,
     * and a() derives the cipher key from the long it receives, so each key must stay with the
     * call that uses it now.
     */
    static long string40Key;
    static long string30Key;
    /**
     * True only when flush ran to its last step and the file named by slot 56 exists in the data
     * folder; any early return leaves it false.
     */
    boolean dataFileCreated;
    static long string55Key;
    static int string43Index;
    /**
     * Each stringNIndexMask is ANDed with its index before the call. Every mask the static block
     * assigns is -1, because rotating or reversing all one-bits gives all one-bits, so the AND
     * leaves the index unchanged.
     */
    static int string26IndexMask;
    /**
     * Obtained from bootstrap.getSession() late in flush. It stays null when startup returns
     * earlier or when that call throws, which is why close checks it.
     */
    ConnectionHandle5 sessionHandle;
    static int string8IndexMask;
    static int string19Index;
    /**
     * Bridge handed to the constructor. flush asks it whether it is connected or encrypted, takes
     * the packet factory and the session from it, and closes it once the check scheduler has
     * started.
     */
    final NetworkBridge bootstrap;
    static long string54Key;
    /**
     * Passed to Thread.sleep, so it counts milliseconds. It is the pause after the captcha error
     * lines and before the Bukkit-only shutdown.
     */
    static long captchaErrorDelay;
    static long string32Key;
    static int string35Index;
    static long string22Key;
    static long string26Key;
    static long string42Key;
    static int string8Index;
    /**
     * Set to Integer.reverse(Integer.MIN_VALUE), which moves bit 31 to bit 0 and gives 1, so flush
     * hands true to BotPunisher.reload.
     */
    static int punisherFlag;
    static long string24Key;
    /**
     * Each stringNKeyMask is XORed with its key at the call in flush, so the helper receives key ^
     * mask rather than the key alone.
     */
    static long string14KeyMask;
    static int string23Index;
    static long string45KeyMask;
    static int string7Index;
    static long string3KeyMask;
    static long string19Key;
    static int string50Index;
    static int string6Index;
    static int string52Index;
    static int string22IndexMask;
    static int string53Index;
    static int string17Index;
    static int string4Index;
    static long string50Key;
    /**
     * Pause in milliseconds after the legacy-version warnings; startup carries on after it instead
     * of stopping.
     */
    static long legacyWarningDelay;
    static long string12Key;
    static long string11Key;
    static long string29Key;
    static long string36Key;
    static int string41Index;
    static long string14Key;
    static int string42Index;
    static int string14Index;
    static int string16Index;
    static long string27Key;
    static long string48KeyMask;
    /**
     * ServerConnector built only after the cache store succeeds. handle enables it on each event
     * and close stops it; both check for null because it stays null on an early return.
     */
    ServerConnector listener;
    static long string12KeyMask;
    /**
     * Length of the AbstractCheck array passed to registerCommands. A rotation of 0 is 0, so the
     * array is empty.
     */
    static int commandHandlerCount;
    /**
     * ConnectionCache built first in the component chain and shared with the filter, cache store,
     * listener and guard; getCaptchaCache returns it.
     */
    ConnectionCache router;
    static long string50KeyMask;
    static int string33Index;
    static int string44IndexMask;
    static long string4Key;
    static long string34Key;
    static long string7KeyMask;
    static long string51Key;
    static int string23IndexMask;
    static int string46Index;
    static long string8Key;
    static int string47IndexMask;
    static long string38Key;
    static long string1Key;
    static int string22Index;
    static long string0KeyMask;
    static int string27Index;
    /**
     * Created in the constructor, so it is never null. flush passes it to the filter and the
     * guard, and getStatistics exposes it.
     */
    final BungeeContext bungeeContext;
    static long string15Key;
    static int string11Index;
    static long string30KeyMask;
    static long string5KeyMask;
    static long string20Key;
    static long string13Key;
    static long string35Key;
    static long string31Key;
    static long string46Key;
    static int string51Index;
    static long string18KeyMask;
    /**
     * Pause in milliseconds after a failed session lookup, before the Bukkit-only shutdown.
     */
    static long sessionErrorDelay;
    static int string44Index;
    static long string18Key;
    static int string47Index;
    static int string13Index;
    static int string1Index;
    static long string33Key;
    static long string48Key;
    static long string43Key;
    static int string5Index;
    /**
     * Size of the encrypted table. 228 rotated right by 2 (34 & 31) is 57, matching slots 0 to 56.
     */
    static int encodedStringCount;
    static int string24Index;
    static int string55IndexMask;
    static int string3Index;
    static int string4IndexMask;
    /**
     * Plain-text cache indexed like encodedStrings. a() fills a slot the first time it is asked
     * for and returns the stored value afterwards.
     */
    static String[] decodedStrings;
    static long string3Key;
    static int string29Index;
    static long string5Key;
    static long string37Key;
    static int string2Index;
    static long string25Key;
    static long string24KeyMask;
    /**
     * Seed that initStrings stores and XORs with a constant to form the 8-byte key for the cipher
     * it initialises.
     */
    private static long keySeed;
    static int string56Index;
    static int string36Index;
    static int string10Index;
    static long string49Key;
    static long string17Key;
    static int string54IndexMask;
    static int string9Index;
    static int string56IndexMask;
    static long string27KeyMask;
    static long string0Key;
    static long string9Key;
    static int string38Index;
    static long string38KeyMask;
    static long string40KeyMask;
    static long string42KeyMask;
    static long string21Key;
    static int string39Index;
    static int string54Index;
    static int string20Index;
    /**
     * MessageBroadcaster built from getServer() in flush; it is null until that step and is
     * exposed through getConfigStore.
     */
    MessageBroadcaster configStore;
    static long string52Key;
    static long string39Key;
    /**
     * Created in the constructor, so close can call stop on it even when flush returned before
     * start.
     */
    final BotCheckScheduler session;
    static int string31Index;
    /**
     * Wall-clock time in milliseconds when the plugin object was built, not when flush ran.
     */
    final long startTime = System.currentTimeMillis();
    static int string15Index;
    static long string16Key;
    static int string26Index;
    static int string32Index;
    static int string18Index;
    static long string23Key;
    static long string52KeyMask;
    static long string21KeyMask;
    static long string44Key;
    static int string45Index;
    static long string56Key;
    static int string37Index;
    /**
     * AntiBotHandler2 held under the AntiBotManager type and returned by getMessages.
     */
    AntiBotManager listenerField;
    /**
     * Base64 text of each encrypted string, written once by initStrings; a() decodes and decrypts
     * slot n from here.
     */
    static String[] encodedStrings;
    static long string6Key;
    static int string17IndexMask;
    /**
     * AntiBotGuard that receives each event first in handle. It is built from the context, cache,
     * filter, listener, cache store and packet factory, so it must come after all of them.
     */
    AntiBotGuard routerField;
    static long string10Key;
    static long string7Key;
    static int string48Index;
    /**
     * ConnectionFilter3 built with the data folder, executor, context and cache; close disables
     * its handler.
     */
    ConnectionFilter3 scheduler;
    static long string32KeyMask;
    static int string21Index;
    static int string55Index;
    static int string36IndexMask;
    /**
     * Size of the plain-text cache, also 57: 1824 rotated right by 5 (69 & 31) gives 57, because
     * the low five bits of 1824 are zero. Any index of 57 or more would make a() fail with
     * ArrayIndexOutOfBoundsException.
     */
    static int decodedStringCount;
    static long string47Key;
    static int string40Index;
    static long string2Key;
    static long string41Key;
    static long string33KeyMask;
    static int string12Index;
    static int string25Index;
    static int string6IndexMask;
    static int string34Index;
    static long string28Key;
    /**
     * ~5 + 1 equals -5, and Java int shifts use only the low five bits of the distance, so this is
     * x >>> 5 | x << 27, a right rotation by 5; rotating 0 gives 0. This initializer runs before
     * the static block because static initializers execute in textual order.
     */
    static int string0Index = 0 >>> 5 | 0 << ~5 + 1;
    static long string45Key;
    static int string13IndexMask;
    static long string53Key;
    static long string29KeyMask;
    static long string51KeyMask;
    static int string11IndexMask;
    static int string30Index;
    static int string49Index;
    /**
     * CacheStore built from the executor, cache and packet factory. It stays null when
     * construction throws CaptchaGenerationException, so handle checks it.
     */
    CacheStore logger;
    static long string9KeyMask;

    static {
        // Keys and masks come from Long.reverse of a literal, which mirrors all 64 bits end to
        // end. All of them are assigned before initStrings runs at the end of this block.
        string0Key = Long.reverse(6914874257807998685L);
        string0KeyMask = Long.reverse(-288230376151711744L);
        // The shift distances are 225 & 31 = 1 and -225 & 31 = 31, so this rotates 2 right by one.
        // 2 >>> 1 is 1, and 2 << 31 drops the bit, giving slot 1.
        string1Index = 2 >>> 225 | 2 << ~225 + 1;
        string1Key = Long.reverse(-6631953421322453283L);
        // The shift is 92 & 31 = 28. 2^29 >>> 28 is 2, and 2^29 << 4 overflows to 0, so the slot
        // is 2.
        string2Index = 536870912 >>> 92 | 536870912 << ~92 + 1;
        string2Key = Long.reverse(-6631953421322453283L);
        // -2147483647 is 0x80000001. >>> 31 gives 1 and << 1 gives 2, so the rotation yields 3.
        // The & ~0 masks with all ones and changes nothing.
        string3Index = (-2147483647 >>> 159 | -2147483647 << -159) & ~0;
        string3Key = Long.reverse(6914874257807998685L);
        string3KeyMask = Long.reverse(-288230376151711744L);
        string4Index = 1048576 >>> 82 | 1048576 << ~82 + 1;
        // A rotation of -1 by any distance is still -1, so this mask keeps every bit of
        // string4Index.
        string4IndexMask = (-1 >>> 249 | -1 << ~249 + 1) & ~0;
        string4Key = Long.reverse(-6631953421322453283L);
        // The shift is 69 & 31 = 5. 160 >>> 5 is 5, and 160 << 27 overflows to 0, giving slot 5.
        string5Index = 160 >>> 69 | 160 << -69;
        string5Key = Long.reverse(6914874257807998685L);
        string5KeyMask = Long.reverse(-288230376151711744L);
        string6Index = (98304 >>> 110 | 98304 << -110) & ~0;
        // Integer.reverse(-1) is -1, so this mask also keeps all bits.
        string6IndexMask = Integer.reverse(-1);
        string6Key = Long.reverse(-6631953421322453283L);
        // This rotates 0xC0000001 right by 30. >>> 30 gives 3 and << 2 gives 4, so the slot is 7.
        string7Index = (-1073741823 >>> 254 | -1073741823 << -254) & ~0;
        string7Key = Long.reverse(6914874257807998685L);
        string7KeyMask = Long.reverse(-288230376151711744L);
        // Integer.reverse maps bit k to bit 31 - k. 268435456 is bit 28 alone, which becomes bit
        // 3, giving slot 8.
        string8Index = Integer.reverse(268435456);
        string8IndexMask = -1 >>> 54 | -1 << -54;
        string8Key = Long.reverse(-6631953421322453283L);
        string9Index = (36864 >>> 204 | 36864 << -204) & ~0;
        string9Key = Long.reverse(6914874257807998685L);
        string9KeyMask = Long.reverse(-288230376151711744L);
        // 1342177280 is 0x50000000, bits 30 and 28, which reverse to bits 1 and 3: slot 10.
        string10Index = Integer.reverse(1342177280);
        string10Key = Long.reverse(-6631953421322453283L);
        string11Index = Integer.reverse(-805306368);
        string11IndexMask = Integer.reverse(-1);
        string11Key = Long.reverse(-6631953421322453283L);
        string12Index = Integer.reverse(805306368);
        string12Key = Long.reverse(6914874257807998685L);
        string12KeyMask = Long.reverse(-288230376151711744L);
        // The shift is 65 & 31 = 1, so 26 >>> 1 is 13, while 26 << 31 loses its set bits; slot 13.
        string13Index = 26 >>> 65 | 26 << ~65 + 1;
        string13IndexMask = -1 >>> 11 | -1 << ~11 + 1;
        string13Key = Long.reverse(-6631953421322453283L);
        // 234881024 is 0x0E000000, and 248 & 31 = 24, so >>> 24 leaves 0x0E: slot 14.
        string14Index = (234881024 >>> 248 | 234881024 << -248) & ~0;
        string14Key = Long.reverse(6914874257807998685L);
        string14KeyMask = Long.reverse(-288230376151711744L);
        string15Index = Integer.reverse(-268435456);
        string15Key = Long.reverse(-6631953421322453283L);
        string16Index = Integer.reverse(134217728);
        string16Key = Long.reverse(-6631953421322453283L);
        string17Index = Integer.reverse(-2013265920);
        string17IndexMask = Integer.reverse(-1);
        string17Key = Long.reverse(-6631953421322453283L);
        legacyWarningDelay = Long.reverse(1281274093986906112L);
        // Rotating 0 gives 0, so registerCommands always receives an empty AbstractCheck array.
        commandHandlerCount = (0 >>> 27 | 0 << ~27 + 1) & ~0;
        string18Index = (150994944 >>> 119 | 150994944 << ~119 + 1) & ~0;
        string18Key = Long.reverse(6914874257807998685L);
        string18KeyMask = Long.reverse(-288230376151711744L);
        // 76 >>> 2 is 19, and 76 << 30 pushes every set bit past bit 31, so the slot is 19.
        string19Index = 76 >>> 2 | 76 << -2;
        string19Key = Long.reverse(-6631953421322453283L);
        string20Index = (1280 >>> 38 | 1280 << -38) & ~0;
        string20Key = Long.reverse(-6631953421322453283L);
        string21Index = Integer.reverse(-1476395008);
        string21Key = Long.reverse(6914874257807998685L);
        string21KeyMask = Long.reverse(-288230376151711744L);
        // 352 >>> 4 is 22, and the left shift by 28 pushes 352's bits out of the int, leaving slot
        // 22.
        string22Index = (352 >>> 4 | 352 << ~4 + 1) & ~0;
        string22IndexMask = Integer.reverse(-1);
        string22Key = Long.reverse(-6631953421322453283L);
        // The shift is 180 & 31 = 20, and 24117248 is 23 × 2^20, so the right shift yields slot
        // 23.
        string23Index = 24117248 >>> 180 | 24117248 << -180;
        string23IndexMask = (-1 >>> 223 | -1 << ~223 + 1) & ~0;
        string23Key = Long.reverse(-6631953421322453283L);
        string24Index = Integer.reverse(402653184);
        string24Key = Long.reverse(6914874257807998685L);
        string24KeyMask = Long.reverse(-288230376151711744L);
        string25Index = Integer.reverse(-1744830464);
        string25Key = Long.reverse(-6631953421322453283L);
        string26Index = Integer.reverse(1476395008);
        string26IndexMask = -1 >>> 240 | -1 << -240;
        string26Key = Long.reverse(-6631953421322453283L);
        string27Index = 221184 >>> 205 | 221184 << ~205 + 1;
        string27Key = Long.reverse(6914874257807998685L);
        string27KeyMask = Long.reverse(-288230376151711744L);
        string28Index = Integer.reverse(939524096);
        string28Key = Long.reverse(-6631953421322453283L);
        string29Index = 475136 >>> 14 | 475136 << -14;
        string29Key = Long.reverse(6914874257807998685L);
        string29KeyMask = Long.reverse(-288230376151711744L);
        // 2013265920 is 0x78000000, bits 30 to 27, which reverse to bits 1 to 4: slot 30.
        string30Index = Integer.reverse(2013265920);
        string30Key = Long.reverse(6914874257807998685L);
        string30KeyMask = Long.reverse(-288230376151711744L);
        string31Index = (248 >>> 131 | 248 << -131) & ~0;
        string31Key = Long.reverse(-6631953421322453283L);
        string32Index = Integer.reverse(67108864);
        string32Key = Long.reverse(6914874257807998685L);
        string32KeyMask = Long.reverse(-288230376151711744L);
        string33Index = 34603008 >>> 148 | 34603008 << -148;
        string33Key = Long.reverse(6914874257807998685L);
        string33KeyMask = Long.reverse(-288230376151711744L);
        string34Index = Integer.reverse(1140850688);
        string34Key = Long.reverse(-6631953421322453283L);
        // The shift is 57 & 31 = 25. 0x46000000 >>> 25 is 0x23 = 35, and the left shift by 7
        // overflows to 0.
        string35Index = 1174405120 >>> 57 | 1174405120 << -57;
        string35Key = Long.reverse(-6631953421322453283L);
        string36Index = (603979776 >>> 120 | 603979776 << ~120 + 1) & ~0;
        string36IndexMask = -1 >>> 34 | -1 << ~34 + 1;
        string36Key = Long.reverse(-6631953421322453283L);
        string37Index = Integer.reverse(-1543503872);
        string37Key = Long.reverse(-6631953421322453283L);
        // 1677721600 is 0x64000000 (bits 30, 29, 26), which reverses to bits 1, 2, 5, so
        // string39Index is 38, not 39.
        string39Index = Integer.reverse(1677721600);
        string39Key = Long.reverse(-6631953421322453283L);
        // 0xE4000000 (bits 31, 30, 29, 26) reverses to bits 0, 1, 2, 5, so string40Index is 39.
        string40Index = Integer.reverse(-469762048);
        string40Key = Long.reverse(6914874257807998685L);
        string40KeyMask = Long.reverse(-288230376151711744L);
        // The shift is 248 & 31 = 24, and 0x28000000 >>> 24 is 0x28 = 40, so string38Index is slot
        // 40. When tracing which slot a call reads, go by the computed value, not the field name.
        string38Index = (671088640 >>> 248 | 671088640 << -248) & ~0;
        string38Key = Long.reverse(6914874257807998685L);
        string38KeyMask = Long.reverse(-288230376151711744L);
        // -2147483628 is 0x80000014, and 191 & 31 = 31. >>> 31 gives 1 and << 1 gives 0x28, which
        // together make slot 41.
        string41Index = -2147483628 >>> 191 | -2147483628 << -191;
        string41Key = Long.reverse(-6631953421322453283L);
        string42Index = 688128 >>> 174 | 688128 << ~174 + 1;
        string42Key = Long.reverse(6914874257807998685L);
        string42KeyMask = Long.reverse(-288230376151711744L);
        string43Index = 688 >>> 68 | 688 << ~68 + 1;
        string43Key = Long.reverse(-6631953421322453283L);
        string44Index = (2816 >>> 166 | 2816 << ~166 + 1) & ~0;
        string44IndexMask = Integer.reverse(-1);
        string44Key = Long.reverse(-6631953421322453283L);
        string45Index = Integer.reverse(-1275068416);
        string45Key = Long.reverse(6914874257807998685L);
        string45KeyMask = Long.reverse(-288230376151711744L);
        string46Index = Integer.reverse(1946157056);
        string46Key = Long.reverse(-6631953421322453283L);
        string47Index = (3080192 >>> 176 | 3080192 << ~176 + 1) & ~0;
        string47IndexMask = Integer.reverse(-1);
        string47Key = Long.reverse(-6631953421322453283L);
        string48Index = Integer.reverse(201326592);
        string48Key = Long.reverse(6914874257807998685L);
        string48KeyMask = Long.reverse(-288230376151711744L);
        string49Index = Integer.reverse(-1946157056);
        string49Key = Long.reverse(-6631953421322453283L);
        string50Index = (1600 >>> 37 | 1600 << -37) & ~0;
        string50Key = Long.reverse(6914874257807998685L);
        string50KeyMask = Long.reverse(-288230376151711744L);
        string51Index = Integer.reverse(-872415232);
        string51Key = Long.reverse(6914874257807998685L);
        string51KeyMask = Long.reverse(-288230376151711744L);
        captchaErrorDelay = Long.reverse(913667774402789376L);
        string52Index = 1664 >>> 165 | 1664 << -165;
        string52Key = Long.reverse(6914874257807998685L);
        string52KeyMask = Long.reverse(-288230376151711744L);
        string53Index = 1342177283 >>> 252 | 1342177283 << -252;
        string53Key = Long.reverse(-6631953421322453283L);
        // The shift is 255 & 31 = 31, so 27 >>> 31 is 0, while -255 & 31 = 1 makes 27 << 1 equal
        // 54: slot 54.
        string54Index = 27 >>> 255 | 27 << -255;
        // 128 & 31 is 0, so both shifts are by zero and the mask stays -1.
        string54IndexMask = -1 >>> 128 | -1 << -128;
        string54Key = Long.reverse(-6631953421322453283L);
        string55Index = Integer.reverse(-335544320);
        string55IndexMask = Integer.reverse(-1);
        string55Key = Long.reverse(-6631953421322453283L);
        sessionErrorDelay = Long.reverse(1827335548805578752L);
        punisherFlag = Integer.reverse(Integer.MIN_VALUE);
        // The shift is 164 & 31 = 4, and 896 >>> 4 is 56, the last slot.
        string56Index = 896 >>> 164 | 896 << -164;
        string56IndexMask = -1 >>> 150 | -1 << ~150 + 1;
        string56Key = Long.reverse(-6631953421322453283L);
        decodedStringCount = 1824 >>> 69 | 1824 << ~69 + 1;
        encodedStringCount = (228 >>> 34 | 228 << ~34 + 1) & ~0;
        // Both arrays must exist before initStrings writes into encodedStrings; calling it above
        // these lines would throw NullPointerException.
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        // Runs last in the static block, so the table is filled before any instance exists and
        // before flush can ask for a slot.
        initStrings();
    }

    /**
     * Reports the flag set at the very end of flush; it is false before startup and after any
     * early return.
     */
    public boolean isDataFileCreated() {
        return this.dataFileCreated;
    }

    /**
     * Null until flush reaches the session step without error.
     */
    public ConnectionHandle5 getSession() {
        return this.sessionHandle;
    }

    /**
     * Passes the event first to the guard, then to the cache store, then enables the listener.
     * Each step is skipped while its field is still null, so after an early return from flush only
     * the parts already built take part.
     */
    @Override
    public void handle(AntiBotPlugin event) {
        if (this.routerField != null) {
            this.routerField.handle(event);
        }
        if (this.logger != null) {
            this.logger.handle(event);
        }
        // enable() runs on every call of handle, not only the first.
        if (this.listener != null) {
            this.listener.enable();
        }
    }

    /**
     * Returns the constructor's bridge, which a completed flush has already closed.
     */
    public NetworkBridge getBootstrap() {
        return this.bootstrap;
    }

    /**
     * Performs startup in dependency order. Each failure path logs and returns, and on the BUKKIT
     * platform also calls shutdown; fields built before the failure stay in place for close.
     */
    @Override
    public void flush() {
        // The whole body sits in one try so that checked exceptions, such as InterruptedException
        // from Thread.sleep, can leave through rethrow unchanged although flush declares none.
        try {
            // Registers the API bridge before any check, so it is in place even when startup stops
            // at one of the following steps.
            nAntiBotAPIHolder.init(new EventBridge(this));
            ConnectionType2 connectionType2 = this.getContext().getSettings().getConnectionType();
            // Decoded once and used as the prefix for the next seven banner lines.
            String string = AntiBotPlugin.decodeString0(string0Index, string0Key ^ string0KeyMask);
            Logger2.info(string + AntiBotPlugin.decodeString1(string1Index, string1Key));
            Logger2.info(string + AntiBotPlugin.decodeString2(string2Index, string2Key));
            Logger2.info(string + AntiBotPlugin.decodeString3(string3Index, string3Key ^ string3KeyMask));
            Logger2.info(string + AntiBotPlugin.decodeString4(string4Index & string4IndexMask, string4Key));
            Logger2.info(string + AntiBotPlugin.decodeString5(string5Index, string5Key ^ string5KeyMask));
            Logger2.info(string + AntiBotPlugin.decodeString6(string6Index & string6IndexMask, string6Key));
            // When the connection type is NONE the line ends with the text from decodeString9.
            // Otherwise it ends with decodeString8's text followed by the type's string form.
            Logger2.info(string + AntiBotPlugin.decodeString7(string7Index, string7Key ^ string7KeyMask) + this.getVersion() + (connectionType2 != ConnectionType2.NONE ? AntiBotPlugin.decodeString8(string8Index & string8IndexMask, string8Key) + connectionType2 : AntiBotPlugin.decodeString9(string9Index, string9Key ^ string9KeyMask)));
            Logger2.info(AntiBotPlugin.decodeString10(string10Index, string10Key));
            // A disconnected bridge stops startup. On Bukkit the plugin also shuts itself down,
            // while other platforms simply return with every component still null.
            if (!this.bootstrap.isConnected()) {
                if (this.getProfile().getType() == PluginType.BUKKIT) {
                    this.shutdown();
                }
                return;
            }
            // An encrypted bridge ends startup with no log line and no shutdown, so all components
            // stay null.
            if (this.bootstrap.isEncrypted()) {
                return;
            }
            // Legacy server versions only get warnings and a pause; startup then continues as
            // normal.
            if (VersionChecker.isLegacyVersion()) {
                Logger2.warn(AntiBotPlugin.decodeString11(string11Index & string11IndexMask, string11Key));
                Logger2.warn(AntiBotPlugin.decodeString12(string12Index, string12Key ^ string12KeyMask));
                Logger2.warn(AntiBotPlugin.decodeString13(string13Index & string13IndexMask, string13Key) + VersionChecker.getVersion());
                Logger2.warn(AntiBotPlugin.decodeString14(string14Index, string14Key ^ string14KeyMask));
                Logger2.warn(AntiBotPlugin.decodeString15(string15Index, string15Key));
                Logger2.warn(AntiBotPlugin.decodeString16(string16Index, string16Key) + this.getProfile());
                Logger2.warn(AntiBotPlugin.decodeString17(string17Index & string17IndexMask, string17Key));
                // Blocks the calling thread for legacyWarningDelay milliseconds; an interrupt here
                // leaves flush through rethrow.
                Thread.sleep(legacyWarningDelay);
            }
            // One executor instance is shared by the cache, the filter and the cache store.
            TaskScheduler5 scheduledExecutor = this.getRemote();
            // commandHandlerCount is 0, so the command is registered with no AbstractCheck
            // entries.
            this.registerCommands(new AntiBotMainCommand(), new AbstractCheck[commandHandlerCount]);
            // Built before the filter and the cache store because both take it in their
            // constructors.
            this.router = new ConnectionCache(scheduledExecutor);
            // getDataFile() supplies the directory the filter is given; the same directory is
            // checked for the marker file at the end.
            this.scheduler = new ConnectionFilter3(this.getDataFile(), scheduledExecutor, this.bungeeContext, this.router);
            // The packet factory from the bridge goes to both the cache store and the guard.
            StringPacketFactory componentFormatter = this.bootstrap.getConnectionHandler();
            // Only the cache store constructor is guarded here, because CaptchaGenerationException
            // is the one failure this step handles; anything else falls to the outer catch.
            try {
                this.logger = new CacheStore(scheduledExecutor, this.router, componentFormatter);
            }
            catch (CaptchaGenerationException captchaGenerationException) {
                // Prints the stack trace, then logs a fixed block of lines. Several of them
                // include JVM system properties read through System.getProperty with a fallback
                // default, so a missing property prints the default text rather than null.
                captchaGenerationException.printStackTrace();
                Logger2.error(AntiBotPlugin.decodeString18(string18Index, string18Key ^ string18KeyMask));
                Logger2.error(AntiBotPlugin.decodeString19(string19Index, string19Key));
                Logger2.error(AntiBotPlugin.decodeString20(string20Index, string20Key));
                Logger2.error(AntiBotPlugin.decodeString21(string21Index, string21Key ^ string21KeyMask) + System.getProperty(AntiBotPlugin.decodeString22(string22Index & string22IndexMask, string22Key), AntiBotPlugin.decodeString23(string23Index & string23IndexMask, string23Key)) + AntiBotPlugin.decodeString24(string24Index, string24Key ^ string24KeyMask) + System.getProperty(AntiBotPlugin.decodeString25(string25Index, string25Key), AntiBotPlugin.decodeString26(string26Index & string26IndexMask, string26Key)) + AntiBotPlugin.decodeString27(string27Index, string27Key ^ string27KeyMask) + System.getProperty(AntiBotPlugin.decodeString28(string28Index, string28Key), AntiBotPlugin.decodeString29(string29Index, string29Key ^ string29KeyMask)) + AntiBotPlugin.decodeString30(string30Index, string30Key ^ string30KeyMask));
                Logger2.error(AntiBotPlugin.decodeString31(string31Index, string31Key) + System.getProperty(AntiBotPlugin.decodeString32(string32Index, string32Key ^ string32KeyMask), AntiBotPlugin.decodeString33(string33Index, string33Key ^ string33KeyMask)));
                Logger2.error(AntiBotPlugin.decodeString34(string34Index, string34Key) + System.getProperty(AntiBotPlugin.decodeString35(string35Index, string35Key), AntiBotPlugin.decodeString36(string36Index & string36IndexMask, string36Key)));
                Logger2.error(AntiBotPlugin.decodeString37(string37Index, string37Key));
                if (System.getProperty(AntiBotPlugin.decodeString39(string39Index, string39Key), AntiBotPlugin.decodeString40(string40Index, string40Key ^ string40KeyMask)).toLowerCase(Locale.ENGLISH).startsWith(AntiBotPlugin.decodeString38(string38Index, string38Key ^ string38KeyMask))) {
                    Logger2.error(AntiBotPlugin.decodeString41(string41Index, string41Key));
                    Logger2.error(AntiBotPlugin.decodeString42(string42Index, string42Key ^ string42KeyMask));
                    Logger2.error(AntiBotPlugin.decodeString43(string43Index, string43Key));
                    Logger2.error(AntiBotPlugin.decodeString44(string44Index & string44IndexMask, string44Key));
                    Logger2.error(AntiBotPlugin.decodeString45(string45Index, string45Key ^ string45KeyMask));
                    Logger2.error(AntiBotPlugin.decodeString46(string46Index, string46Key));
                    Logger2.error(AntiBotPlugin.decodeString47(string47Index & string47IndexMask, string47Key));
                }
                Logger2.error(AntiBotPlugin.decodeString48(string48Index, string48Key ^ string48KeyMask));
                Logger2.error(AntiBotPlugin.decodeString49(string49Index, string49Key));
                Logger2.error(AntiBotPlugin.decodeString50(string50Index, string50Key ^ string50KeyMask));
                Logger2.error(AntiBotPlugin.decodeString51(string51Index, string51Key ^ string51KeyMask));
                // After the pause only Bukkit shuts down. The cache and filter built above remain
                // set, so close can still disable the filter's handler.
                Thread.sleep(captchaErrorDelay);
                if (this.getProfile().getType() == PluginType.BUKKIT) {
                    this.shutdown();
                }
                return;
            }
            // Listener, handler, guard and broadcaster are built only after the cache store
            // succeeded, since the guard takes both the cache store and the listener as arguments.
            this.listener = new ServerConnector(this, this.router);
            this.listenerField = new AntiBotHandler2(this);
            this.routerField = new AntiBotGuard(this.bungeeContext, this.router, this.scheduler, this.listener, this.logger, componentFormatter);
            this.configStore = new MessageBroadcaster(this.getServer());
            try {
                // Any Throwable from getSession is caught here, not only exceptions, and takes the
                // same log, pause and shutdown path as the captcha failure.
                this.sessionHandle = this.bootstrap.getSession();
            }
            catch (Throwable throwable) {
                throwable.printStackTrace();
                Logger2.error(AntiBotPlugin.decodeString52(string52Index, string52Key ^ string52KeyMask));
                Logger2.error(AntiBotPlugin.decodeString53(string53Index, string53Key));
                // The message places the plugin profile between two decoded texts.
                Logger2.error(AntiBotPlugin.decodeString54(string54Index & string54IndexMask, string54Key) + this.getProfile() + AntiBotPlugin.decodeString55(string55Index & string55IndexMask, string55Key));
                Thread.sleep(sessionErrorDelay);
                if (this.getProfile().getType() == PluginType.BUKKIT) {
                    this.shutdown();
                }
                return;
            }
            // punisherFlag is 1, so reload receives true. A false result stops startup like the
            // other failures, after every other component already exists.
            if (!BotPunisher.reload(this, punisherFlag != 0)) {
                if (this.getProfile().getType() == PluginType.BUKKIT) {
                    this.shutdown();
                }
                return;
            }
            // Starts the check scheduler, passing this plugin, only after every component above
            // has been built.
            this.session.start(this);
            // The bridge is closed after the scheduler starts; getBootstrap still returns it
            // afterwards.
            this.bootstrap.close();
            // Set last, so it is true only when startup completed and the named file exists in the
            // data folder. File.exists returns false for a missing file rather than throwing.
            this.dataFileCreated = new File(this.getDataFile(), AntiBotPlugin.decodeString56(string56Index & string56IndexMask, string56Key)).exists();
        }
        catch (Throwable thrown) {
            // rethrow's return type lets this throw statement end the method for the compiler,
            // while the original throwable, checked or not, is what actually propagates.
            throw AntiBotPlugin.rethrow(thrown);
        }
    }

    /**
     * Returns the context created in the constructor, so the result is never null.
     */
    public BungeeContext getStatistics() {
        return this.bungeeContext;
    }

    /**
     * Null until flush builds the listener.
     */
    public ServerConnector getListener() {
        return this.listener;
    }

    /**
     * Returns routerField, the AntiBotGuard, not the field named router.
     */
    public AntiBotGuard getRouter() {
        return this.routerField;
    }

    /**
     * Returns the ConnectionFilter3 held in the field named scheduler.
     */
    public ConnectionFilter3 getScheduler() {
        return this.scheduler;
    }

    /**
     * Returns the BotCheckScheduler held in session, which is never null.
     */
    public BotCheckScheduler getFilter() {
        return this.session;
    }

    public long getStartTime() {
        return this.startTime;
    }

    /**
     * Works after any early return from flush. Only session is stopped unconditionally; the
     * remaining parts are each checked for null first.
     */
    @Override
    public void close() {
        this.session.stop();
        // The filter is null when flush returned before building it, for example on a disconnected
        // or encrypted bridge.
        if (this.scheduler != null) {
            this.scheduler.getHandler().disable();
        }
        if (this.listener != null) {
            this.listener.stop();
        }
        // Null when the session lookup threw or flush never reached it.
        if (this.sessionHandle != null) {
            this.sessionHandle.close();
        }
    }

    /**
     * Returns the field named router, the ConnectionCache shared among the components.
     */
    public ConnectionCache getCaptchaCache() {
        return this.router;
    }

    public MessageBroadcaster getConfigStore() {
        return this.configStore;
    }

    /**
     * Returns the AntiBotHandler2 instance stored in listenerField.
     */
    public AntiBotManager getMessages() {
        return this.listenerField;
    }

    /**
     * Null when the captcha cache store failed to build.
     */
    public CacheStore getCacheStore() {
        return this.logger;
    }

    // Decrypts the string at the given index once and caches it; the call site bootstrap looks this method up by name.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with 0x3f and with the same constant initStrings uses, giving
        // the 64-bit value whose bytes become the DES key.
        long key = l ^ 0x3fL ^ 0x8a86b2ae4a244681L;
        // A slot is decrypted only while its cache entry is null; later calls skip the cipher work
        // and return the stored string.
        if (decodedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Fresh Cipher and SecretKeyFactory objects are requested on each cache miss.
                // Failure to obtain either becomes a RuntimeException whose message comes from
                // ConfigStrings.decode.
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                throw new RuntimeException(ConfigStrings.decode("", (byte)109, 66));
            }
            // Bytes are taken big-endian: byte 0 is bits 63 to 56, and byte i is (key << 8i) >>>
            // 56. For key 0x0102030405060708 the array is 01, 02, up to 08.
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(key >>> 56);
            for (int i = 1; i < 8; i++) {
                byArray[i] = (byte)(key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The key comes from a DESKeySpec over the eight bytes,
            // and the IV is eight zero bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted with doFinal and read as UTF-8. Bad
            // padding or a wrong block size raises the checked exceptions listed in the signature.
            AntiBotPlugin.decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return AntiBotPlugin.decodedStrings[n];
    }

    // Binds a mutable call site to the string decryptor.
    static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // Resolves a static method of this class using a descriptor produced by
            // StringDecoder1.decrypt and this class's loader. asType then adapts it to the
            // requested type, so the call site's target type matches exactly, which Linkage.site
            // checks.
            return new MutableCallSite(lookup.findStatic(AntiBotPlugin.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder1.decrypt("", (byte)0, 67), AntiBotPlugin.class.getClassLoader())).asType(methodType));
        }
        catch (Exception exception) {
            // Any lookup failure is wrapped in a RuntimeException whose message includes the
            // requested name and type, with the original exception as cause.
            throw new RuntimeException(Decoder15.decode("", (byte)0, 66) + string + Decoder2.decode("", (byte)0, 66) + methodType.toString(), exception);
        }
    }

    // Fills the table of encrypted strings.
    static void initStrings() {
        try {
            // Stored in a static field before use. The XOR on the next line uses the same constant
            // that a() applies to the long it receives.
            keySeed = -4936291692353851398L;
            long l = keySeed ^ 0x8a86b2ae4a244681L;
            // The cipher is obtained before any table entry is written. If that fails,
            // encodedStrings stays all null and the exception leaves through rethrow; the JVM
            // wraps a non-Error thrown during static initialisation in
            // ExceptionInInitializerError, so the class fails to load.
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            for (int i = 1; i < 8; i++) {
                byArray[i] = (byte)(l << i * 8 >>> 56);
            }
            // Initialises a decrypting cipher from the seed-derived key. The entries below are
            // stored exactly as the helpers return them; each is decrypted later, on demand, in
            // a().
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            // n is 1, so the loop makes one pass with n2 = 0, and case 0 writes all 57 slots.
            int n = 1;
            for (int n2 = 0; n2 < n; n2++) {
                switch (n2) {
                    case 0: {
                        // Each slot receives whatever the named helper returns for these
                        // arguments. a() later treats that text as Base64 ciphertext for the slot
                        // number the index fields resolve to, so a slot's entry must not move.
                        AntiBotPlugin.encodedStrings[0] = Decoder14.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[1] = ChainDecoder.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[2] = Decoder11.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[3] = ExceptionStrings.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[4] = Decoder3.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[5] = CountDecoder.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[6] = CipherMessageDecoder.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[7] = ConfigStrings.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[8] = ChainDecoder.unmask("", (byte)76, 65);
                        AntiBotPlugin.encodedStrings[9] = MessageDecoderE.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[10] = CodeDecoder.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[11] = Decoder12.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[12] = Decoder14.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[13] = ErrorStrings.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[14] = Decoder12.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[15] = CodeDecoder.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[16] = ExceptionStrings.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[17] = Decoder2.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[18] = Decoder2.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[19] = Decoder2.unmask("", (byte)76, 65);
                        AntiBotPlugin.encodedStrings[20] = Decoder11.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[21] = Decoder5.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[22] = MessageDecoderE.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[23] = DecryptorA.unmask("", (byte)76, 65);
                        AntiBotPlugin.encodedStrings[24] = MessageDecoderE.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[25] = Decryptor.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[26] = Decoder5.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[27] = CountDecoder.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[28] = Decoder3.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[29] = StringDecoder1.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[30] = Decoder6.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[31] = MessageDecoderH.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[32] = StringDecoder1.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[33] = Decoder14.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[34] = ExceptionStrings.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[35] = StringDecoder7.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[36] = Decoder3.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[37] = Decoder6.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[38] = Decoder3.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[39] = ConfigStrings.unmask("", (byte)76, 65);
                        AntiBotPlugin.encodedStrings[40] = StringDecoder1.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[41] = ExceptionStrings.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[42] = Decoder4.unmask("", (byte)76, 65);
                        AntiBotPlugin.encodedStrings[43] = StringDecoder1.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[44] = CipherMessageDecoder.unmask("", (byte)76, 65);
                        AntiBotPlugin.encodedStrings[45] = Decoder2.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[46] = Decryptor.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[47] = StringDecoder1.unmask("", (byte)76, 65);
                        AntiBotPlugin.encodedStrings[48] = ChainDecoder.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[49] = BitDecoder.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[50] = CodeDecoder.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[51] = CipherMessageDecoder.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[52] = ChatStrings.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[53] = Decoder3.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[54] = Decoder10.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[55] = CodeDecoder.unscramble("", (byte)76, 68);
                        // Slot 56 is the highest; one more entry would overflow the 57-element
                        // array.
                        AntiBotPlugin.encodedStrings[56] = Decoder6.decode("", (byte)76, 66);
                        break;
                    }
                    case 1: {
                        AntiBotPlugin.encodedStrings[0] = BitDecoder.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[1] = MessageDecoderF.unmask("", (byte)76, 65);
                        AntiBotPlugin.encodedStrings[2] = ExceptionStrings.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[3] = Decoder11.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[4] = ChatStrings.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[5] = StringDecoder7.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[6] = Decoder6.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[7] = Decoder6.unmask("", (byte)76, 65);
                        AntiBotPlugin.encodedStrings[8] = Decoder2.unmask("", (byte)76, 65);
                        AntiBotPlugin.encodedStrings[9] = Decoder3.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[10] = ChatStrings.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[11] = CodeDecoder.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[12] = TextDecoder.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[13] = Decryptor.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[14] = ConfigStrings.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[15] = TextDecoder.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[16] = ErrorStrings.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[17] = Decoder10.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[18] = CipherMessageDecoder.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[19] = ErrorStrings.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[20] = ChainDecoder.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[21] = DecryptorA.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[22] = Decoder10.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[23] = TokenDecoder.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[24] = ChatStrings.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[25] = ConfigStrings.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[26] = Decoder3.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[27] = Decoder2.unmask("", (byte)76, 65);
                        AntiBotPlugin.encodedStrings[28] = Decryptor.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[29] = SegmentDecoder.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[30] = Decoder12.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[31] = Decoder12.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[32] = Decoder12.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[33] = TextDecoder.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[34] = ChatStrings.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[35] = MessageDecoderF.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[36] = ErrorStrings.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[37] = Decoder14.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[38] = SegmentDecoder.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[39] = Decoder2.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[40] = TokenDecoder.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[41] = Decoder6.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[42] = ConfigStrings.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[43] = ChainDecoder.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[44] = CipherMessageDecoder.unmask("", (byte)76, 65);
                        AntiBotPlugin.encodedStrings[45] = Decoder14.decrypt("", (byte)76, 67);
                        AntiBotPlugin.encodedStrings[46] = Decoder12.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[47] = Decoder6.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[48] = Decoder10.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[49] = Decoder14.unscramble("", (byte)76, 68);
                        AntiBotPlugin.encodedStrings[50] = ChatStrings.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[51] = ConfigStrings.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[52] = TokenDecoder.decode("", (byte)76, 66);
                        AntiBotPlugin.encodedStrings[53] = Decoder3.reveal("", (byte)76, 70);
                        AntiBotPlugin.encodedStrings[54] = Decoder5.unshuffle("", (byte)76, 69);
                        AntiBotPlugin.encodedStrings[55] = MessageDecoderH.unmask("", (byte)76, 65);
                        AntiBotPlugin.encodedStrings[56] = Decoder4.decrypt("", (byte)76, 67);
                        break;
                    }
                    case 2: {
                        AntiBotPlugin.encodedStrings[0] = MessageDecoderE.unmask("", (byte)76, 65);
                        break;
                    }
                    case 4: {
                        AntiBotPlugin.encodedStrings[0] = Decryptor.unscramble("", (byte)76, 68);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        catch (Throwable thrown) {
            throw AntiBotPlugin.rethrow(thrown);
        }
    }

    /**
     * Builds only the parts that need no server access; everything else waits for flush.
     */
    public AntiBotPlugin(NetworkBridge networkBridge) {
        this.bungeeContext = new BungeeContext();
        this.session = new BotCheckScheduler();
        this.bootstrap = networkBridge;
    }

    // Throws a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so nothing is converted at run time. Callers let
        // T be inferred as RuntimeException, and the compiler then requires no throws clause.
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use, then invokes the call site's target with n and l. A linking
     * failure is stored in the cell, so every later call rethrows the same error instead of
     * retrying.
     */
    private static String decodeString0(int n, long l) {
        // Cell numbers are 0 here, 1 for linkHandle, and N + 1 for decodeStringN when N is at
        // least 1, which fills all 58 cells.
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                // The bootstrap handle receives this class's lookup, a name and decodeType(). site
                // accepts the result only if it is a CallSite whose target type equals that type.
                linkage = Linkage.keep(0, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                // BootstrapMethodError from site is a LinkageError, so a rejected call site is
                // caught and stored here too.
                linkage = Linkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact requires the call's shape to match the target exactly. The (String) cast
            // and the int and long arguments make it (int,long)String, which decodeType supplies;
            // any other shape would throw WrongMethodTypeException.
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            // pass rethrows unchanged, including a stored LinkageError surfaced by get().
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Resolves the bootstrap method handle once into cell 1; every decode helper's first call goes
     * through it.
     */
    private static MethodHandle linkHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                // The type requested is bootstrapType(), the signature taking a Lookup, a String
                // and a MethodType and returning Object.
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(AntiBotPlugin.class, "", AntiBotPlugin.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                // failure converts the reflective exception into the matching LinkageError, so it
                // can be stored like any other linking error.
                linkage = Linkage.keep(1, null, Linkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(1, null, linkageError);
            }
        }
        // Once lookup has failed, this throws the stored error on every call.
        return (MethodHandle)linkage.get();
    }

    /**
     * Matches the parameter list and Object return of bootstrap, which is the shape a call-site
     * bootstrap method takes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] classArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classArray);
    }

    /**
     * Matches a(int, long) returning String, and the shape each decodeStringN uses with
     * invokeExact.
     */
    private static MethodType decodeType() {
        Class<?>[] classArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classArray);
    }

    /**
     * Same scheme as decodeString0, on cell 2. flush calls it with string1Index, which is slot 1,
     * and the unmasked string1Key.
     */
    private static String decodeString1(int n, long l) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(2, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 3; string2Index works out to slot 2, and the key is passed without a mask.
     */
    private static String decodeString2(int n, long l) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(3, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 4; the long arrives as string3Key XORed with string3KeyMask, and the index is slot 3.
     */
    private static String decodeString3(int n, long l) {
        Linkage linkage = Linkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(4, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 5; the index arrives as string4Index & -1, that is slot 4.
     */
    private static String decodeString4(int n, long l) {
        Linkage linkage = Linkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(5, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 6; slot 5, with the key XORed with its mask.
     */
    private static String decodeString5(int n, long l) {
        Linkage linkage = Linkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(6, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 7; slot 6, the last banner line that takes the shared prefix before the version line.
     */
    private static String decodeString6(int n, long l) {
        Linkage linkage = Linkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(7, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(7, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 8; slot 7, whose text precedes the plugin version.
     */
    private static String decodeString7(int n, long l) {
        Linkage linkage = Linkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(8, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(8, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 9; reached only when the connection type is not NONE, and reads slot 8.
     */
    private static String decodeString8(int n, long l) {
        Linkage linkage = Linkage.cells.get(9);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(9, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(9, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 10; used instead of decodeString8 when the connection type is NONE, and reads slot 9.
     */
    private static String decodeString9(int n, long l) {
        Linkage linkage = Linkage.cells.get(10);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(10, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(10, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 11; slot 10, logged on its own without the shared prefix.
     */
    private static String decodeString10(int n, long l) {
        Linkage linkage = Linkage.cells.get(11);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(11, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(11, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 12; first legacy warning line, slot 11.
     */
    private static String decodeString11(int n, long l) {
        Linkage linkage = Linkage.cells.get(12);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(12, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(12, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 13; second legacy warning line, slot 12.
     */
    private static String decodeString12(int n, long l) {
        Linkage linkage = Linkage.cells.get(13);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(13, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(13, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 14; slot 13, whose text is followed by VersionChecker.getVersion().
     */
    private static String decodeString13(int n, long l) {
        Linkage linkage = Linkage.cells.get(14);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(14, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(14, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 15; legacy warning line from slot 14.
     */
    private static String decodeString14(int n, long l) {
        Linkage linkage = Linkage.cells.get(15);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(15, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(15, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 16; legacy warning line from slot 15.
     */
    private static String decodeString15(int n, long l) {
        Linkage linkage = Linkage.cells.get(16);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(16, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(16, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 17; slot 16, whose text is followed by the plugin profile.
     */
    private static String decodeString16(int n, long l) {
        Linkage linkage = Linkage.cells.get(17);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(17, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(17, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 18; slot 17, the last legacy line before the pause.
     */
    private static String decodeString17(int n, long l) {
        Linkage linkage = Linkage.cells.get(18);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(18, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(18, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 19; first captcha error line, slot 18.
     */
    private static String decodeString18(int n, long l) {
        Linkage linkage = Linkage.cells.get(19);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(19, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(19, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 20; captcha error line from slot 19.
     */
    private static String decodeString19(int n, long l) {
        Linkage linkage = Linkage.cells.get(20);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(20, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(20, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 21; captcha error line from slot 20.
     */
    private static String decodeString20(int n, long l) {
        Linkage linkage = Linkage.cells.get(21);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(21, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(21, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 22; slot 21, which opens a line that interleaves three system property values.
     */
    private static String decodeString21(int n, long l) {
        Linkage linkage = Linkage.cells.get(22);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(22, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(22, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 23; its result is used as a property name for System.getProperty, slot 22.
     */
    private static String decodeString22(int n, long l) {
        Linkage linkage = Linkage.cells.get(23);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(23, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(23, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 24; default text for that property, slot 23.
     */
    private static String decodeString23(int n, long l) {
        Linkage linkage = Linkage.cells.get(24);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(24, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(24, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 25; text between the first and second property values, slot 24.
     */
    private static String decodeString24(int n, long l) {
        Linkage linkage = Linkage.cells.get(25);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(25, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(25, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 26; second property name, slot 25.
     */
    private static String decodeString25(int n, long l) {
        Linkage linkage = Linkage.cells.get(26);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(26, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(26, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 27; default for the second property, slot 26.
     */
    private static String decodeString26(int n, long l) {
        Linkage linkage = Linkage.cells.get(27);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(27, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(27, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 28; text between the second and third property values, slot 27.
     */
    private static String decodeString27(int n, long l) {
        Linkage linkage = Linkage.cells.get(28);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(28, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(28, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 29; third property name, slot 28.
     */
    private static String decodeString28(int n, long l) {
        Linkage linkage = Linkage.cells.get(29);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(29, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(29, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 30; default for the third property, slot 29.
     */
    private static String decodeString29(int n, long l) {
        Linkage linkage = Linkage.cells.get(30);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(30, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(30, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 31; closes the three-property line, slot 30.
     */
    private static String decodeString30(int n, long l) {
        Linkage linkage = Linkage.cells.get(31);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(31, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(31, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 32; prefix for another property value, slot 31.
     */
    private static String decodeString31(int n, long l) {
        Linkage linkage = Linkage.cells.get(32);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(32, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(32, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 33; property name read after that prefix, slot 32.
     */
    private static String decodeString32(int n, long l) {
        Linkage linkage = Linkage.cells.get(33);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(33, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(33, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 34; its default, slot 33.
     */
    private static String decodeString33(int n, long l) {
        Linkage linkage = Linkage.cells.get(34);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(34, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(34, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 35; prefix for the next property value, slot 34.
     */
    private static String decodeString34(int n, long l) {
        Linkage linkage = Linkage.cells.get(35);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(35, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(35, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 36; property name, slot 35.
     */
    private static String decodeString35(int n, long l) {
        Linkage linkage = Linkage.cells.get(36);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(36, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(36, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 37; its default, slot 36.
     */
    private static String decodeString36(int n, long l) {
        Linkage linkage = Linkage.cells.get(37);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(37, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(37, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 38; error line from slot 37, logged just before the prefix test.
     */
    private static String decodeString37(int n, long l) {
        Linkage linkage = Linkage.cells.get(38);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(38, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(38, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 39; supplies the text the lower-cased property must start with. Despite the name,
     * string38Index selects slot 40.
     */
    private static String decodeString38(int n, long l) {
        Linkage linkage = Linkage.cells.get(39);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(39, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(39, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 40; supplies the property name for the prefix test, read through string39Index, which
     * is slot 38.
     */
    private static String decodeString39(int n, long l) {
        Linkage linkage = Linkage.cells.get(40);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(40, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(40, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 41; default value for that property, through string40Index, which is slot 39.
     */
    private static String decodeString40(int n, long l) {
        Linkage linkage = Linkage.cells.get(41);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(41, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(41, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 42; first of the seven extra lines logged on a prefix match, slot 41.
     */
    private static String decodeString41(int n, long l) {
        Linkage linkage = Linkage.cells.get(42);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(42, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(42, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 43; extra line from slot 42.
     */
    private static String decodeString42(int n, long l) {
        Linkage linkage = Linkage.cells.get(43);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(43, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(43, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 44; extra line from slot 43.
     */
    private static String decodeString43(int n, long l) {
        Linkage linkage = Linkage.cells.get(44);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(44, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(44, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 45; extra line from slot 44, with the index passed through its all-ones mask.
     */
    private static String decodeString44(int n, long l) {
        Linkage linkage = Linkage.cells.get(45);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(45, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(45, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 46; extra line from slot 45.
     */
    private static String decodeString45(int n, long l) {
        Linkage linkage = Linkage.cells.get(46);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(46, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(46, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 47; extra line from slot 46.
     */
    private static String decodeString46(int n, long l) {
        Linkage linkage = Linkage.cells.get(47);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(47, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(47, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 48; last extra line, slot 47.
     */
    private static String decodeString47(int n, long l) {
        Linkage linkage = Linkage.cells.get(48);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(48, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(48, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 49; first closing captcha line, logged whether or not the prefix matched, slot 48.
     */
    private static String decodeString48(int n, long l) {
        Linkage linkage = Linkage.cells.get(49);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(49, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(49, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 50; closing line from slot 49.
     */
    private static String decodeString49(int n, long l) {
        Linkage linkage = Linkage.cells.get(50);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(50, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(50, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 51; closing line from slot 50.
     */
    private static String decodeString50(int n, long l) {
        Linkage linkage = Linkage.cells.get(51);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(51, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(51, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 52; last line before the captcha pause, slot 51.
     */
    private static String decodeString51(int n, long l) {
        Linkage linkage = Linkage.cells.get(52);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(52, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(52, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 53; first session error line, slot 52.
     */
    private static String decodeString52(int n, long l) {
        Linkage linkage = Linkage.cells.get(53);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(53, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(53, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 54; session error line from slot 53.
     */
    private static String decodeString53(int n, long l) {
        Linkage linkage = Linkage.cells.get(54);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(54, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(54, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 55; text placed before the profile, slot 54.
     */
    private static String decodeString54(int n, long l) {
        Linkage linkage = Linkage.cells.get(55);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(55, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(55, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 56; text placed after the profile, slot 55.
     */
    private static String decodeString55(int n, long l) {
        Linkage linkage = Linkage.cells.get(56);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(56, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(56, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Cell 57, the last cell; supplies the marker file name checked at the end of flush, slot 56.
     */
    private static String decodeString56(int n, long l) {
        Linkage linkage = Linkage.cells.get(57);
        if (linkage == null) {
            try {
                linkage = Linkage.keep(57, Linkage.site(AntiBotPlugin.linkHandle(), MethodHandles.lookup(), "", AntiBotPlugin.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                linkage = Linkage.keep(57, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    // Lazily links and caches the call sites used by the decodeString methods.
    private static final class Linkage {
        /**
         * Holds the failure of a link attempt; when set, get() throws it instead of returning
         * value.
         */
        final LinkageError error;
        /**
         * One cell per linked item, 58 in all, covering cells 0 to 57. Each cell is written at
         * most once, through compareAndSet.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(58);
        /**
         * The linked CallSite for decode cells, or the MethodHandle for cell 1; null when error is
         * set.
         */
        final Object value;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        /**
         * Same unchecked-cast rethrow as the outer rethrow, so callers can write throw
         * Linkage.pass(t) and still propagate the original throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        /**
         * Invokes the bootstrap handle with the given arguments. It accepts the result only if it
         * is a CallSite whose current target has exactly the type passed as the third argument.
         */
        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                // Thrown inside the try, so the catch below turns this ClassCastException into a
                // BootstrapMethodError.
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objectArray[2] is the MethodType the caller passed. MethodType.equals compares
                // the return type and every parameter type.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                // Errors, including LinkageErrors from the bootstrap, pass through unchanged. All
                // other throwables become BootstrapMethodError, itself a LinkageError, which the
                // decode helpers catch and store.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Publishes an entry only if the cell is still empty, then returns whatever the cell
         * holds. When two threads link the same cell at once, both end up using the entry stored
         * first.
         */
        static Linkage keep(int n, Object object, LinkageError linkageError) {
            Linkage.cells.compareAndSet(n, null, new Linkage(object, linkageError));
            return Linkage.cells.get(n);
        }

        /**
         * Invokes a handle that takes at least two parameters, the first a Lookup. It then passes
         * the result through MethodHandles.identity for the class in objectArray[2], which
         * converts it to that type or throws.
         */
        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // A handle of any other shape is rejected with a BootstrapMethodError before it is
                // called.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)objectArray[2]).invoke(methodHandle.invokeWithArguments(objectArray));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps a reflective exception to a LinkageError, so lookup failures can be stored and
         * rethrown like linking errors.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // An existing LinkageError cause is returned as it is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // Defaults to IncompatibleClassChangeError. The three checks below replace it with
            // IllegalAccessError, NoSuchMethodError or NoSuchFieldError for the matching exception
            // type; each of these is a subclass of IncompatibleClassChangeError.
            IncompatibleClassChangeError incompatibleClassChangeError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                incompatibleClassChangeError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                incompatibleClassChangeError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                incompatibleClassChangeError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the exception's own cause when it has one, otherwise the exception
            // itself, so the original trace stays reachable.
            incompatibleClassChangeError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return incompatibleClassChangeError;
        }

        /**
         * Throws the stored error on every call when linking failed. Otherwise it returns value,
         * which the decode helpers cast to CallSite and linkHandle casts to MethodHandle.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
    }
}

/*
 * Owns the anti-bot components and brings them up in a fixed order from flush(). It registers the
 * API, logs a startup banner and passes several gates that can end startup early, then builds the
 * rule source and the guards, connectors and callbacks that take it, and finally hooks the
 * pipeline and starts the scheduler. close() and handle() act only on the components flush()
 * managed to create, so each checks for null. The fixed text of flush()'s log lines, property keys
 * and file name comes from the decryptSite methods, which link a call site once per
 * CallSiteLinkage cell and invoke it with an int and a long prepared by the static initializer.
 * That initializer also fills the encoded table and allocates the cache that method a fills on
 * demand, so it must finish before any decryptSite call.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.api.nAntiBotAPIHolder;
import com.prisarel.antibot.bootstrap.BootstrapHandler;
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
 * close() and flush() override lifecycle methods and handle() is the PacketHandler callback;
 * getPlugin, getDatabase, reload, getScheduler, getConfigFile, getConfig2 and the delegate field
 * used by flush() are inherited rather than declared here.
 */
public class AntiBotConfig extends DelegatingProxy
        implements PacketHandler {
    /**
     * ANDed with site36IndexMask to form the int argument of decryptSite36, whose result is the
     * default value of one System.getProperty lookup in the captcha-failure block.
     */
    private static int site36Index;
    /**
     * Mask ANDed with site30Index before the call to decryptSite30, which closes the long
     * captcha-failure line.
     */
    private static int site30IndexMask;
    /**
     * XORed with site31Key to form the long argument of decryptSite31.
     */
    private static long site31KeyMask;
    private static int site53Index;
    /**
     * Passed unmasked as the long argument of decryptSite17, the last legacy warning.
     */
    private static long site17Key;
    private static int site16Index;
    private static long site42Key;
    /**
     * Int argument of decryptSite3, the third prefixed banner line.
     */
    private static int entries2;
    private static long site14Key;
    /**
     * Set to a new AntiBotHandler in flush() only after the channel callback was built; until then
     * it stays null and getSettingsHandler returns null.
     */
    private PlayerActionHandler actionHandler;
    /**
     * Captured in the field initializer, so it records the moment this instance was constructed,
     * not the moment flush() ran.
     */
    private final long startTime = System.currentTimeMillis();
    private static long site33KeyMask;
    /**
     * Stays false unless flush() reaches its last step and the file named by decryptSite56 exists
     * under the config directory.
     */
    private boolean started;
    /**
     * Number of milliseconds flush() sleeps after logging that findSession failed, before
     * returning.
     */
    private static long hookFailureDelay;
    private static int site12IndexMask;
    /**
     * Int argument of decryptSite6, the sixth prefixed banner line.
     */
    private static int loopStart;
    /**
     * Number of milliseconds flush() sleeps after the captcha-generation error lines, before it
     * checks whether to reload.
     */
    private static long captchaFailureDelay;
    private static int site29IndexMask;
    private static long site41KeyMask;
    private static long site17KeyMask;
    /**
     * Int argument of decryptSite7, the banner line that ends with the delegate's version.
     */
    private static int capacity;
    private static long site15Key;
    private static long site43Key;
    private static long site16KeyMask;
    private static long site21Key;
    private static int site40Index;
    /**
     * XORed with deferredFlag to form the long argument of decryptSite3.
     */
    private static long fileFlag;
    private static int site28Index;
    /**
     * Length of expiryDuration; initDecodedStrings writes indices 0 through 56, so this must be at
     * least 57 or class initialization fails with an index error.
     */
    private static int encodedTableSize;
    private static long site8Key;
    private static long site35KeyMask;
    private static int site37Index;
    private static long site27Key;
    private static long site9Key;
    private static int site8Index;
    private static int site20Index;
    private static int site33Index;
    private static long site39Key;
    /**
     * Int argument of decryptSite4.
     */
    private static int indexOffset;
    private static int site56Index;
    private static long site45Key;
    private static long site51Key;
    private static int site15Index;
    private static long site36Key;
    /**
     * Built in flush() from getConfig2() after the join guard; null until then and after any early
     * return that comes before it.
     */
    private MessageBroadcaster broadcaster;
    private static long site45KeyMask;
    /**
     * Created with the instance and never replaced; it must stay declared before playerManager,
     * whose initializer reads captchaState.getStats() and would see null if the order were
     * swapped.
     */
    private final ThrottleState captchaState = new ThrottleState();
    /**
     * Int argument of decryptSite1, the first prefixed banner line.
     */
    private static int rejectedFlag;
    private static long site7KeyMask;
    private static long site44Key;
    /**
     * Long argument of decryptSite5, passed without a mask.
     */
    private static long baseCount;
    private static long site8KeyMask;
    private static long site15KeyMask;
    private static long site26Key;
    private static int site51IndexMask;
    private static int site29Index;
    private static int site43IndexMask;
    private static int site42Index;
    private static int site32Index;
    private static int site11Index;
    private static long site28KeyMask;
    private static long site22KeyMask;
    private static int site37IndexMask;
    private static int site14IndexMask;
    private static int site13Index;
    private static long site12Key;
    private static int site26Index;
    private static long site38Key;
    private static int site50Index;
    /**
     * Built in flush() after the channel callback; close() stops it and handle() resumes it only
     * when it is non-null.
     */
    private ServerConnector serverConnector;
    private static int site51Index;
    private static int site12Index;
    private static int site38Index;
    private static long site29Key;
    /**
     * Null when ChannelCallback's constructor throws CaptchaGenerationException, in which case
     * flush() returns before building anything that depends on it.
     */
    private ChannelCallback channelCallback;
    private static long site46Key;
    private static long site25Key;
    private static long site7Key;
    private static int site48Index;
    private static int site17Index;
    private static long site41Key;
    private static int site25IndexMask;
    private static long site55Key;
    private static long site35Key;
    /**
     * Shares the stats object of captchaState, so counts recorded here and counts seen through
     * getPlayerManager() refer to the same object.
     */
    private final ByteCounterHandler playerManager = new ByteCounterHandler(captchaState.getStats());
    private static int site45Index;
    private static long site10Key;
    private static long site48Key;
    private static int site54Index;
    private static int site41Index;
    private static long site18Key;
    private static long site47KeyMask;
    private static long site30Key;
    /**
     * Cache of decrypted strings filled lazily by a(); a null slot means that index has not been
     * decrypted yet. Its length is decodedCacheSize.
     */
    private static String[] cipherKey;
    private static long site56KeyMask;
    private static int site19Index;
    /**
     * Created first among the flush() components because ConnectionGuard, ChannelCallback,
     * ServerConnector and JoinGuard all take it as a constructor argument.
     */
    private RuleSource ruleSource;
    private static int site47Index;
    private static long site38KeyMask;
    private static int site48IndexMask;
    private static int site43Index;
    private static long site19Key;
    private static int site24IndexMask;
    private static long site20Key;
    /**
     * XORed with probeIndex to form the long argument of decryptSite4.
     */
    private static long emptySize;
    private static long site19KeyMask;
    private static long site23KeyMask;
    private static long site39KeyMask;
    private static int site24Index;
    private static long site56Key;
    private static long site34Key;
    private static long site13KeyMask;
    private static int site36IndexMask;
    private static long site13Key;
    private static long site40Key;
    private static int site30Index;
    /**
     * Int argument of decryptSite2.
     */
    private static int logCode;
    private static long site10KeyMask;
    private static long site37Key;
    private static int site44Index;
    /**
     * Assigned at the start of initDecodedStrings, not in the static block, and read only there.
     */
    private static long entryFlag;
    private static long site21KeyMask;
    private static long site23Key;
    private static long site20KeyMask;
    /**
     * Set from bootstrapPlugin.findSession(); stays null if that throws, and close() calls
     * shutdown() only when it is non-null.
     */
    private PipelineHook pipelineHook;
    /**
     * XORed with emptySize to form the long argument of decryptSite4.
     */
    private static long probeIndex;
    /**
     * Compared with zero to produce the boolean flush() passes to GuardSettings.check.
     */
    private static int guardCheckFlag;
    private static int site35Index;
    private static int site23Index;
    private static int site18Index;
    /**
     * Built right after ruleSource; close() disables its handle when it exists.
     */
    private ConnectionGuard connectionGuard;
    /**
     * Long argument of decryptSite0, whose result prefixes each banner line.
     */
    private static long blockedFlag;
    /**
     * Long argument of decryptSite6.
     */
    private static long copyStart;
    private static int site25Index;
    /**
     * XORed with logFlag to form the long argument of decryptSite1.
     */
    private static long loopbackFlag;
    private static int site55Index;
    /**
     * Table of Base64 text filled by initDecodedStrings; a() decodes and decrypts the entry at a
     * given index into the same index of cipherKey.
     */
    private static String[] expiryDuration;
    private static int site9Index;
    /**
     * Integer.reverse(0) is 0, and that value is the int argument of decryptSite0; as a field
     * initializer it runs before the static block, which sits after all field declarations.
     */
    private static int stepSize = Integer.reverse(0);
    private static long site50Key;
    /**
     * Supplied by the constructor; flush() asks it whether startup may proceed, for the packet
     * builder and the pipeline hook, and closes it on success.
     */
    private final BootstrapHandler bootstrapPlugin;
    /**
     * XORed with fileFlag for decryptSite3's long argument.
     */
    private static long deferredFlag;
    /**
     * Milliseconds flush() sleeps after the legacy-patch warnings; startup then continues.
     */
    private static long legacyWarningDelay;
    private static long site47Key;
    private static long site31Key;
    private static long site24Key;
    private static long site11Key;
    /**
     * XORed with loopbackFlag for decryptSite1's long argument.
     */
    private static long logFlag;
    private static int site14Index;
    private static long site32Key;
    /**
     * Int argument of decryptSite5.
     */
    private static int delayFlag;
    private static long site22Key;
    private static long site28Key;
    private static int site22Index;
    private static long site49Key;
    private static long site54Key;
    private static long site46KeyMask;
    private static long site55KeyMask;
    /**
     * Created with the instance and never null, which is why close() stops it without a null
     * check; flush() starts it only on full success.
     */
    private final AntiBotScheduler eventRegistry = new AntiBotScheduler();
    private static long site52KeyMask;
    private static long site54KeyMask;
    private static long site16Key;
    private static long site52Key;
    private static int site34Index;
    private static int site27Index;
    /**
     * Long argument of decryptSite2.
     */
    private static long logSeed;
    private static long site33Key;
    private static int site31Index;
    /**
     * Length of the AbstractCheck array flush() passes to dispatch.
     */
    private static int checkArrayLength;
    private static int site46Index;
    private static int site10Index;
    private static int site49Index;
    private static long site53Key;
    private static int site21Index;
    private static int site52Index;
    /**
     * Built from the captcha state, rule source, connection guard, server connector, channel
     * callback and packet builder, so it can exist only after all of those.
     */
    private JoinGuard joinGuard;
    private static int site39Index;
    /**
     * Length of cipherKey; every index passed to a() must be below both this and encodedTableSize.
     */
    private static int decodedCacheSize;

    // Arguments for the string lookups below, then the encoded and decoded string tables.
    static {
        // Long.reverse mirrors the 64 bits, so each long here is the bit-reversed form of its
        // literal; Integer.reverse does the same for 32-bit ints.
        blockedFlag = Long.reverse(-2114254833177439366L);
        // x >>> n | x << ~n + 1 rotates x right by n: ~n + 1 equals -n, and int shift distances
        // use only their low five bits. For example 8 >>> 1 | 8 << -1 gives 4, because 8 << 31
        // overflows to 0.
        rejectedFlag = 536870912 >>> 157 | 536870912 << ~157 + 1;
        loopbackFlag = Long.reverse(-7446516791984106630L);
        logFlag = Long.reverse(8791026472627208192L);
        logCode = Integer.reverse(1073741824);
        logSeed = Long.reverse(-2114254833177439366L);
        entries2 = Integer.reverse(-1073741824);
        fileFlag = Long.reverse(-7446516791984106630L);
        deferredFlag = Long.reverse(8791026472627208192L);
        indexOffset = Integer.reverse(536870912);
        probeIndex = Long.reverse(-7446516791984106630L);
        emptySize = Long.reverse(8791026472627208192L);
        // The same rotation written with -n; 65 and -65 act as shifts of 1 and 31, so distances
        // above 31 wrap rather than clear the value.
        delayFlag = 10 >>> 65 | 10 << -65;
        baseCount = Long.reverse(-2114254833177439366L);
        loopStart = Integer.reverse(1610612736);
        copyStart = Long.reverse(-2114254833177439366L);
        capacity = Integer.reverse(-536870912);
        site7Key = Long.reverse(-7446516791984106630L);
        site7KeyMask = Long.reverse(8791026472627208192L);
        site8Index = Integer.reverse(268435456);
        site8Key = Long.reverse(-7446516791984106630L);
        site8KeyMask = Long.reverse(8791026472627208192L);
        site9Index = 36 >>> 2 | 36 << -2;
        site9Key = Long.reverse(-2114254833177439366L);
        site10Index = Integer.reverse(1342177280);
        site10Key = Long.reverse(-7446516791984106630L);
        site10KeyMask = Long.reverse(8791026472627208192L);
        // The trailing & ~0 ANDs with all ones and leaves the rotated value unchanged.
        site11Index = (-1073741822 >>> 222 | -1073741822 << ~222 + 1) & ~0;
        site11Key = Long.reverse(-2114254833177439366L);
        site12Index = 50331648 >>> 86 | 50331648 << ~86 + 1;
        // The IndexMask fields go through the same rotation and are ANDed with their matching
        // index in flush() before the decryptSite call.
        site12IndexMask = -1 >>> 117 | -1 << ~117 + 1;
        site12Key = Long.reverse(-2114254833177439366L);
        site13Index = Integer.reverse(-1342177280);
        site13Key = Long.reverse(-7446516791984106630L);
        site13KeyMask = Long.reverse(8791026472627208192L);
        site14Index = Integer.reverse(1879048192);
        site14IndexMask = -1 >>> 96 | -1 << -96;
        site14Key = Long.reverse(-2114254833177439366L);
        site15Index = (15 >>> 160 | 15 << ~160 + 1) & ~0;
        site15Key = Long.reverse(-7446516791984106630L);
        site15KeyMask = Long.reverse(8791026472627208192L);
        site16Index = Integer.reverse(134217728);
        site16Key = Long.reverse(-7446516791984106630L);
        site16KeyMask = Long.reverse(8791026472627208192L);
        site17Index = Integer.reverse(-2013265920);
        site17Key = Long.reverse(-7446516791984106630L);
        site17KeyMask = Long.reverse(8791026472627208192L);
        // Used as a Thread.sleep argument, so it is read as milliseconds.
        legacyWarningDelay = Long.reverse(1281274093986906112L);
        // Rotating zero by any distance gives zero, so dispatch receives an empty AbstractCheck
        // array.
        checkArrayLength = 0 >>> 92 | 0 << -92;
        site18Index = Integer.reverse(1207959552);
        site18Key = Long.reverse(-2114254833177439366L);
        site19Index = (155648 >>> 237 | 155648 << -237) & ~0;
        site19Key = Long.reverse(-7446516791984106630L);
        site19KeyMask = Long.reverse(8791026472627208192L);
        site20Index = 167772160 >>> 23 | 167772160 << ~23 + 1;
        site20Key = Long.reverse(-7446516791984106630L);
        site20KeyMask = Long.reverse(8791026472627208192L);
        site21Index = (176160768 >>> 119 | 176160768 << -119) & ~0;
        site21Key = Long.reverse(-7446516791984106630L);
        site21KeyMask = Long.reverse(8791026472627208192L);
        site22Index = Integer.reverse(1744830464);
        site22Key = Long.reverse(-7446516791984106630L);
        site22KeyMask = Long.reverse(8791026472627208192L);
        site23Index = 192937984 >>> 119 | 192937984 << ~119 + 1;
        site23Key = Long.reverse(-7446516791984106630L);
        site23KeyMask = Long.reverse(8791026472627208192L);
        site24Index = (12288 >>> 41 | 12288 << -41) & ~0;
        site24IndexMask = (-1 >>> 33 | -1 << ~33 + 1) & ~0;
        site24Key = Long.reverse(-2114254833177439366L);
        site25Index = 50 >>> 33 | 50 << -33;
        site25IndexMask = (-1 >>> 239 | -1 << ~239 + 1) & ~0;
        site25Key = Long.reverse(-2114254833177439366L);
        site26Index = (26 >>> 64 | 26 << -64) & ~0;
        site26Key = Long.reverse(-2114254833177439366L);
        site27Index = (110592 >>> 108 | 110592 << -108) & ~0;
        site27Key = Long.reverse(-2114254833177439366L);
        site28Index = 469762048 >>> 56 | 469762048 << ~56 + 1;
        site28Key = Long.reverse(-7446516791984106630L);
        site28KeyMask = Long.reverse(8791026472627208192L);
        site29Index = (486539264 >>> 152 | 486539264 << -152) & ~0;
        site29IndexMask = (-1 >>> 132 | -1 << ~132 + 1) & ~0;
        site29Key = Long.reverse(-2114254833177439366L);
        site30Index = Integer.reverse(2013265920);
        site30IndexMask = (-1 >>> 143 | -1 << ~143 + 1) & ~0;
        site30Key = Long.reverse(-2114254833177439366L);
        site31Index = (16252928 >>> 51 | 16252928 << ~51 + 1) & ~0;
        site31Key = Long.reverse(-7446516791984106630L);
        site31KeyMask = Long.reverse(8791026472627208192L);
        site32Index = 1073741824 >>> 57 | 1073741824 << -57;
        site32Key = Long.reverse(-2114254833177439366L);
        site33Index = Integer.reverse(-2080374784);
        site33Key = Long.reverse(-7446516791984106630L);
        site33KeyMask = Long.reverse(8791026472627208192L);
        site34Index = 17 >>> 63 | 17 << ~63 + 1;
        site34Key = Long.reverse(-2114254833177439366L);
        site35Index = 140 >>> 162 | 140 << ~162 + 1;
        site35Key = Long.reverse(-7446516791984106630L);
        site35KeyMask = Long.reverse(8791026472627208192L);
        site36Index = 603979776 >>> 216 | 603979776 << -216;
        site36IndexMask = Integer.reverse(-1);
        site36Key = Long.reverse(-2114254833177439366L);
        site37Index = Integer.reverse(-1543503872);
        site37IndexMask = (-1 >>> 7 | -1 << ~7 + 1) & ~0;
        site37Key = Long.reverse(-2114254833177439366L);
        site39Index = 38912 >>> 106 | 38912 << ~106 + 1;
        site39Key = Long.reverse(-7446516791984106630L);
        site39KeyMask = Long.reverse(8791026472627208192L);
        site40Index = Integer.reverse(-469762048);
        site40Key = Long.reverse(-2114254833177439366L);
        site38Index = 10240 >>> 232 | 10240 << -232;
        site38Key = Long.reverse(-7446516791984106630L);
        site38KeyMask = Long.reverse(8791026472627208192L);
        site41Index = (5248 >>> 71 | 5248 << ~71 + 1) & ~0;
        site41Key = Long.reverse(-7446516791984106630L);
        site41KeyMask = Long.reverse(8791026472627208192L);
        site42Index = Integer.reverse(1409286144);
        site42Key = Long.reverse(-2114254833177439366L);
        site43Index = Integer.reverse(-738197504);
        site43IndexMask = Integer.reverse(-1);
        site43Key = Long.reverse(-2114254833177439366L);
        site44Index = Integer.reverse(872415232);
        site44Key = Long.reverse(-2114254833177439366L);
        site45Index = 754974720 >>> 56 | 754974720 << -56;
        site45Key = Long.reverse(-7446516791984106630L);
        site45KeyMask = Long.reverse(8791026472627208192L);
        site46Index = Integer.reverse(1946157056);
        site46Key = Long.reverse(-7446516791984106630L);
        site46KeyMask = Long.reverse(8791026472627208192L);
        site47Index = 1540096 >>> 239 | 1540096 << -239;
        site47Key = Long.reverse(-7446516791984106630L);
        site47KeyMask = Long.reverse(8791026472627208192L);
        site48Index = (192 >>> 2 | 192 << ~2 + 1) & ~0;
        site48IndexMask = Integer.reverse(-1);
        site48Key = Long.reverse(-2114254833177439366L);
        site49Index = Integer.reverse(-1946157056);
        site49Key = Long.reverse(-2114254833177439366L);
        site50Index = 204800 >>> 12 | 204800 << -12;
        site50Key = Long.reverse(-2114254833177439366L);
        site51Index = Integer.reverse(-872415232);
        site51IndexMask = Integer.reverse(-1);
        site51Key = Long.reverse(-2114254833177439366L);
        // Milliseconds of sleep after a captcha-generation failure.
        captchaFailureDelay = Long.reverse(913667774402789376L);
        // Rotated value that flush() compares with zero before calling GuardSettings.check.
        guardCheckFlag = 512 >>> 9 | 512 << ~9 + 1;
        site52Index = (109051904 >>> 53 | 109051904 << -53) & ~0;
        site52Key = Long.reverse(-7446516791984106630L);
        site52KeyMask = Long.reverse(8791026472627208192L);
        site53Index = (55574528 >>> 116 | 55574528 << ~116 + 1) & ~0;
        site53Key = Long.reverse(-2114254833177439366L);
        site54Index = Integer.reverse(1811939328);
        site54Key = Long.reverse(-7446516791984106630L);
        site54KeyMask = Long.reverse(8791026472627208192L);
        site55Index = Integer.reverse(-335544320);
        site55Key = Long.reverse(-7446516791984106630L);
        site55KeyMask = Long.reverse(8791026472627208192L);
        // Milliseconds of sleep after findSession throws.
        hookFailureDelay = Long.reverse(1827335548805578752L);
        site56Index = Integer.reverse(469762048);
        site56Key = Long.reverse(-7446516791984106630L);
        site56KeyMask = Long.reverse(8791026472627208192L);
        // The two table sizes must be assigned before the arrays below are allocated from them.
        decodedCacheSize = Integer.reverse(-1677721600);
        encodedTableSize = 478150656 >>> 119 | 478150656 << -119;
        // Allocated empty, so every slot starts null and a() decrypts each index the first time it
        // is asked for.
        cipherKey = new String[decodedCacheSize];
        expiryDuration = new String[encodedTableSize];
        // Must come after both arrays exist, because it writes into expiryDuration; any failure
        // here aborts class initialization, and later uses of the class then fail with
        // NoClassDefFoundError.
        initDecodedStrings();
    }

    /**
     * Returns captchaState, the ThrottleState created with the instance, so the result is never
     * null.
     */
    public ThrottleState getPlayerManager() {
        return this.captchaState;
    }

    /**
     * Returns broadcaster, which is null until flush() gets past building the join guard.
     */
    public MessageBroadcaster getTaskManager() {
        return this.broadcaster;
    }

    /**
     * Only stores the bootstrap handler; every other component is built later in flush(), so
     * getters for those return null until then.
     */
    public AntiBotConfig(BootstrapHandler bootstrapPlugin) {
        this.bootstrapPlugin = bootstrapPlugin;
    }

    /**
     * Returns serverConnector, null until flush() gets past the channel callback.
     */
    public ServerConnector getBotDetector() {
        return this.serverConnector;
    }

    /**
     * Returns joinGuard, null until flush() builds it.
     */
    public JoinGuard getJoinGuard() {
        return this.joinGuard;
    }

    /**
     * Builds a MutableCallSite for a static method of this class, found by a name made from a byte
     * array and a descriptor returned by Decoder.unmask, and adapts it with asType to the
     * requested type so the check in CallSiteLinkage.site sees an exact match. Lookup and
     * adaptation failures become a RuntimeException carrying the requested name and type; site()
     * then wraps that in BootstrapMethodError.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType(type) is what lets decryptSite use invokeExact with (int, long) String;
            // without it the target's own type would have to match exactly.
            return new MutableCallSite(lookup.findStatic(AntiBotConfig.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(Decoder.unmask("", (byte)17, 67), AntiBotConfig.class.getClassLoader())).asType(type));
        }
        catch (Exception ex) {
            // The original exception is kept as the cause, and the message joins the helper text
            // with the requested name and the type's string form.
            throw new RuntimeException(MessageStringsH.restore("", (byte)17, 70) + name + DecoderSeven.decode("", (byte)17, 65) + type.toString(), ex);
        }
    }

    /**
     * Returns eventRegistry, the AntiBotScheduler created with the instance, which flush() starts
     * only on full success.
     */
    public AntiBotScheduler getCaptchaHandler() {
        return this.eventRegistry;
    }

    /**
     * Returns the handler passed to the constructor.
     */
    public BootstrapHandler getBootstrapPlugin() {
        return this.bootstrapPlugin;
    }

    /**
     * Fills expiryDuration for a() to read later, by assigning each slot the String returned by
     * one helper class. Any throwable, checked or not, is rethrown unchanged through
     * metafactoryUnwrap, so the static initializer needs no throws clause.
     */
    private static void initDecodedStrings() {
        try {
            entryFlag = 6830399235701413145L;
            long k = entryFlag ^ 0x74A89A69FCFAEBD1L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            for (int j = 1; j < 8; ++j) {
                keyBytes[j] = (byte)(k << j * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passes set to 1 the loop runs once, for pass 0, and so the case 0 branch fills
            // slots 0 through 56.
            int passes = 1;
            int pass = 0;
            while (pass < passes) {
                switch (pass) {
                    case 0: {
                        // Every helper call here gets the byte 103 and an int between 65 and 70;
                        // several slots call the same helper with the same arguments.
                        expiryDuration[0] = MessageStringsJ.decrypt("", (byte)103, 66);
                        expiryDuration[1] = EncodedStrings09.restore("", (byte)103, 70);
                        expiryDuration[2] = MessageStringsR.reveal("", (byte)103, 69);
                        expiryDuration[3] = EncodedStrings04.reveal("", (byte)103, 69);
                        expiryDuration[4] = CipherStringsSeven.restore("", (byte)103, 70);
                        expiryDuration[5] = CipherStringsTwo.unmask("", (byte)103, 67);
                        expiryDuration[6] = DecoderTwo.unmask("", (byte)103, 67);
                        expiryDuration[7] = CipherStringsNine.decrypt("", (byte)103, 66);
                        expiryDuration[8] = DecoderSeven.unscramble("", (byte)103, 68);
                        expiryDuration[9] = DecoderTen.restore("", (byte)103, 70);
                        expiryDuration[10] = DecoderOne.decode("", (byte)103, 65);
                        expiryDuration[11] = CipherStringsSeven.restore("", (byte)103, 70);
                        expiryDuration[12] = EncodedStrings10.unmask("", (byte)103, 67);
                        expiryDuration[13] = CipherStringsTen.reveal("", (byte)103, 69);
                        expiryDuration[14] = DescriptorDecoder.decrypt("", (byte)103, 66);
                        expiryDuration[15] = EncodedStrings10.decrypt("", (byte)103, 66);
                        expiryDuration[16] = DecoderTen.decrypt("", (byte)103, 66);
                        expiryDuration[17] = DecoderTwo.unscramble("", (byte)103, 68);
                        expiryDuration[18] = MessageStringsJ.restore("", (byte)103, 70);
                        expiryDuration[19] = EncodedStrings09.restore("", (byte)103, 70);
                        expiryDuration[20] = DecoderTen.unscramble("", (byte)103, 68);
                        expiryDuration[21] = MessageStringsR.unscramble("", (byte)103, 68);
                        expiryDuration[22] = DecoderTwo.unscramble("", (byte)103, 68);
                        expiryDuration[23] = CipherStringsEight.reveal("", (byte)103, 69);
                        expiryDuration[24] = DecoderFour.reveal("", (byte)103, 69);
                        expiryDuration[25] = BootstrapMessageText.unscramble("", (byte)103, 68);
                        expiryDuration[26] = DecoderNine.decode("", (byte)103, 65);
                        expiryDuration[27] = CipherStringsFour.unscramble("", (byte)103, 68);
                        expiryDuration[28] = CipherStringsSeven.decrypt("", (byte)103, 66);
                        expiryDuration[29] = EncodedStrings10.restore("", (byte)103, 70);
                        expiryDuration[30] = MessageStringsBDecoderPlaceholder.decrypt("", (byte)103, 66);
                        expiryDuration[31] = CipherStringsTwo.restore("", (byte)103, 70);
                        expiryDuration[32] = CipherStringsEight.decode("", (byte)103, 65);
                        expiryDuration[33] = StringDecoder.unscramble("", (byte)103, 68);
                        expiryDuration[34] = TextDecoder.unscramble("", (byte)103, 68);
                        expiryDuration[35] = MessageStringsR.unmask("", (byte)103, 67);
                        expiryDuration[36] = EncodedStrings10.unmask("", (byte)103, 67);
                        expiryDuration[37] = CipherStringsSix.decode("", (byte)103, 65);
                        expiryDuration[38] = EncodedStrings04.restore("", (byte)103, 70);
                        expiryDuration[39] = StringUnscrambler.unscramble("", (byte)103, 68);
                        expiryDuration[40] = TextUnmasker.restore("", (byte)103, 70);
                        expiryDuration[41] = DescriptorDecoder.restore("", (byte)103, 70);
                        expiryDuration[42] = MessageStringsH.unscramble("", (byte)103, 68);
                        expiryDuration[43] = MessageStringsH.decode("", (byte)103, 65);
                        expiryDuration[44] = DecoderSeven.decrypt("", (byte)103, 66);
                        expiryDuration[45] = MessageStringsJ.restore("", (byte)103, 70);
                        expiryDuration[46] = EncodedStrings09.decode("", (byte)103, 65);
                        expiryDuration[47] = MessageStringsR.unscramble("", (byte)103, 68);
                        expiryDuration[48] = Decoder.decrypt("", (byte)103, 66);
                        expiryDuration[49] = MessageStringsBDecoderPlaceholder.decrypt("", (byte)103, 66);
                        expiryDuration[50] = EncodedStrings09.unscramble("", (byte)103, 68);
                        expiryDuration[51] = CipherStringsTen.reveal("", (byte)103, 69);
                        expiryDuration[52] = TextDecoder.restore("", (byte)103, 70);
                        expiryDuration[53] = MessageStringsH.decode("", (byte)103, 65);
                        expiryDuration[54] = StringRestorer.reveal("", (byte)103, 69);
                        expiryDuration[55] = CipherText.unmask("", (byte)103, 67);
                        expiryDuration[56] = CipherStringsSix.reveal("", (byte)103, 69);
                        break;
                    }
                    case 1: {
                        expiryDuration[0] = CipherStringsEight.restore("", (byte)103, 70);
                        expiryDuration[1] = CipherStringsTen.reveal("", (byte)103, 69);
                        expiryDuration[2] = DecoderTen.decode("", (byte)103, 65);
                        expiryDuration[3] = CipherStringsSeven.decode("", (byte)103, 65);
                        expiryDuration[4] = Decoder.decode("", (byte)103, 65);
                        expiryDuration[5] = ObfuscatedText.unscramble("", (byte)103, 68);
                        expiryDuration[6] = CipherStringsFour.decrypt("", (byte)103, 66);
                        expiryDuration[7] = StringDecoder.restore("", (byte)103, 70);
                        expiryDuration[8] = CipherStringsNine.restore("", (byte)103, 70);
                        expiryDuration[9] = CipherStringsSix.unmask("", (byte)103, 67);
                        expiryDuration[10] = CipherStringsTwo.unscramble("", (byte)103, 68);
                        expiryDuration[11] = CipherText.restore("", (byte)103, 70);
                        expiryDuration[12] = Decoder.decrypt("", (byte)103, 66);
                        expiryDuration[13] = ObfuscatedText.unmask("", (byte)103, 67);
                        expiryDuration[14] = MessageStringsBDecoderPlaceholder.restore("", (byte)103, 70);
                        expiryDuration[15] = CipherStringsEight.unscramble("", (byte)103, 68);
                        expiryDuration[16] = CipherStringsSix.decrypt("", (byte)103, 66);
                        expiryDuration[17] = StringUnscrambler.decrypt("", (byte)103, 66);
                        expiryDuration[18] = EncodedStrings09.reveal("", (byte)103, 69);
                        expiryDuration[19] = StringDecoder.decrypt("", (byte)103, 66);
                        expiryDuration[20] = CipherStringsFour.unscramble("", (byte)103, 68);
                        expiryDuration[21] = Decoder.reveal("", (byte)103, 69);
                        expiryDuration[22] = DecoderOne.unmask("", (byte)103, 67);
                        expiryDuration[23] = TextUnmasker.unscramble("", (byte)103, 68);
                        expiryDuration[24] = DecoderFour.unmask("", (byte)103, 67);
                        expiryDuration[25] = DecoderTwo.restore("", (byte)103, 70);
                        expiryDuration[26] = DecoderNine.reveal("", (byte)103, 69);
                        expiryDuration[27] = MessageStringsH.decode("", (byte)103, 65);
                        expiryDuration[28] = Decoder.unmask("", (byte)103, 67);
                        expiryDuration[29] = DecoderSeven.restore("", (byte)103, 70);
                        expiryDuration[30] = DescriptorDecoder.decrypt("", (byte)103, 66);
                        expiryDuration[31] = MessageStringsR.unmask("", (byte)103, 67);
                        expiryDuration[32] = DecoderOne.unmask("", (byte)103, 67);
                        expiryDuration[33] = CipherStringsNine.unmask("", (byte)103, 67);
                        expiryDuration[34] = CipherStringsFour.reveal("", (byte)103, 69);
                        expiryDuration[35] = CipherStringsEight.reveal("", (byte)103, 69);
                        expiryDuration[36] = EncodedStrings10.restore("", (byte)103, 70);
                        expiryDuration[37] = MessageStringsR.restore("", (byte)103, 70);
                        expiryDuration[38] = StringDecoder.decrypt("", (byte)103, 66);
                        expiryDuration[39] = StringDecoder.unmask("", (byte)103, 67);
                        expiryDuration[40] = DecoderSeven.decode("", (byte)103, 65);
                        expiryDuration[41] = EncodedStrings09.unmask("", (byte)103, 67);
                        expiryDuration[42] = DecoderTen.unscramble("", (byte)103, 68);
                        expiryDuration[43] = DecoderOne.unmask("", (byte)103, 67);
                        expiryDuration[44] = DecoderSeven.restore("", (byte)103, 70);
                        expiryDuration[45] = EncodedStrings09.restore("", (byte)103, 70);
                        expiryDuration[46] = CipherStringsEight.unmask("", (byte)103, 67);
                        expiryDuration[47] = MessageStringsBDecoderPlaceholder.decode("", (byte)103, 65);
                        expiryDuration[48] = CipherStringsSix.reveal("", (byte)103, 69);
                        expiryDuration[49] = StringRestorer.decrypt("", (byte)103, 66);
                        expiryDuration[50] = DecoderFour.reveal("", (byte)103, 69);
                        expiryDuration[51] = DecoderTen.decrypt("", (byte)103, 66);
                        expiryDuration[52] = StringDecoder.unscramble("", (byte)103, 68);
                        expiryDuration[53] = CipherStringsSeven.decrypt("", (byte)103, 66);
                        expiryDuration[54] = StringUnscrambler.decrypt("", (byte)103, 66);
                        expiryDuration[55] = CipherText.decode("", (byte)103, 65);
                        expiryDuration[56] = CipherText.decrypt("", (byte)103, 66);
                        break;
                    }
                    case 2: {
                        expiryDuration[0] = CipherStringsNine.restore("", (byte)103, 70);
                        break;
                    }
                    case 4: {
                        expiryDuration[0] = DecoderTen.decrypt("", (byte)103, 66);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++pass;
            }
        }
        catch (Throwable throwable) {
            throw AntiBotConfig.metafactoryUnwrap(throwable);
        }
    }

    public ChannelCallback getChannelCallback() {
        return this.channelCallback;
    }

    public boolean isStarted() {
        return this.started;
    }

    public PipelineHook getCaptchaManager() {
        return this.pipelineHook;
    }

    public ByteCounterHandler getByteCounter() {
        return this.playerManager;
    }

    public long getStartTime() {
        return this.startTime;
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends only on l, XORed with two fixed constants, so a given l always gives the
        // same key.
        long k = l ^ 0x5EL ^ 0x74A89A69FCFAEBD1L;
        // Decryption happens once per index: after the first call stores a value, later calls
        // return it whatever l they pass. There is no lock, so two threads arriving first at the
        // same index may both decrypt and write the slot.
        if (cipherKey[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // Failure to obtain the cipher or key factory becomes a RuntimeException whose
                // message comes from CipherStringsSix.restore.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(CipherStringsSix.restore("", (byte)69, 70));
            }
            byte[] keyBytes = new byte[8];
            // The eight bytes of k are taken most significant first. For k = 0x1122334455667788, k
            // >>> 56 gives 0x11, and for j = 1 the shift k << 8 >>> 56 gives 0x22, up to 0x88 at j
            // = 7.
            keyBytes[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(k << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec takes the eight derived bytes as key
            // material, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The table entry is Base64-decoded, decrypted and read as UTF-8; a malformed entry
            // throws IllegalArgumentException, and a bad key or padding throws the declared cipher
            // exceptions to the caller.
            AntiBotConfig.cipherKey[index] = new String(cipher.doFinal(Base64.getDecoder().decode(expiryDuration[index])), StandardCharsets.UTF_8);
        }
        return cipherKey[index];
    }

    /**
     * Returns connectionGuard, null until flush() builds it right after ruleSource.
     */
    public ConnectionGuard getCaptchaConfig() {
        return this.connectionGuard;
    }

    /**
     * Returns actionHandler, the AntiBotHandler built in flush(), or null before that.
     */
    public PlayerActionHandler getSettingsHandler() {
        return this.actionHandler;
    }

    /**
     * Stops the scheduler unconditionally, since it is final, and then shuts down the connection
     * guard, server connector and pipeline hook only if flush() got far enough to create each of
     * them.
     */
    @Override
    public void close() {
        this.eventRegistry.stop();
        if (this.connectionGuard != null) {
            this.connectionGuard.getHandle().disable();
        }
        if (this.serverConnector != null) {
            this.serverConnector.stop();
        }
        if (this.pipelineHook != null) {
            this.pipelineHook.shutdown();
        }
    }

    /**
     * Runs startup in a fixed sequence and returns early at several gates, leaving later
     * components null. Early exits that follow a failed gate call reload() when the database state
     * is DISABLED, except the findSession failure, which only logs and sleeps. Any throwable,
     * including InterruptedException from the sleeps, is rethrown unchanged.
     */
    @Override
    public void flush() {
        try {
            CacheState cacheState;
            // The API holder is set first, so it already refers to this instance even if a later
            // step returns early.
            nAntiBotAPIHolder.init(new AntiBotApiImpl(this));
            // The loaded CacheState is shown in the banner: NONE selects the decryptSite9 text,
            // and any other value is printed after the decryptSite8 text.
            cacheState = this.getPlugin().getPermissions().load();
            // Computed once and placed before each of the seven banner lines that follow.
            String prefixString = AntiBotConfig.decryptSite0(stepSize, blockedFlag);
            AntiBotLogger.log(prefixString + AntiBotConfig.decryptSite1(rejectedFlag, loopbackFlag ^ logFlag));
            AntiBotLogger.log(prefixString + AntiBotConfig.decryptSite2(logCode, logSeed));
            AntiBotLogger.log(prefixString + AntiBotConfig.decryptSite3(entries2, fileFlag ^ deferredFlag));
            AntiBotLogger.log(prefixString + AntiBotConfig.decryptSite4(indexOffset, probeIndex ^ emptySize));
            AntiBotLogger.log(prefixString + AntiBotConfig.decryptSite5(delayFlag, baseCount));
            AntiBotLogger.log(prefixString + AntiBotConfig.decryptSite6(loopStart, copyStart));
            // Both branches of the conditional are evaluated lazily, so only one of decryptSite8
            // and decryptSite9 runs.
            AntiBotLogger.log(prefixString + AntiBotConfig.decryptSite7(capacity, site7Key ^ site7KeyMask) + this.delegate.getVersion() + (cacheState != CacheState.NONE ? AntiBotConfig.decryptSite8(site8Index, site8Key ^ site8KeyMask) + cacheState : AntiBotConfig.decryptSite9(site9Index, site9Key)));
            // This line has no prefix, unlike the seven before it.
            AntiBotLogger.log(AntiBotConfig.decryptSite10(site10Index, site10Key ^ site10KeyMask));
            // The rest of startup runs only once the bootstrap handler reports closed; otherwise
            // flush() may reload and stops here.
            if (!this.bootstrapPlugin.isClosed()) {
                if (this.getDatabase().getState() == ActivationState.DISABLED) {
                    this.reload();
                }
                return;
            }
            // A true isEnabled3() ends startup with no reload and no log.
            if (this.bootstrapPlugin.isEnabled3()) {
                return;
            }
            // When the legacy patch is needed, seven warnings are logged and the thread sleeps,
            // but startup then continues.
            if (VersionDetector.needsLegacyPatch()) {
                AntiBotLogger.warn(AntiBotConfig.decryptSite11(site11Index, site11Key));
                AntiBotLogger.warn(AntiBotConfig.decryptSite12(site12Index & site12IndexMask, site12Key));
                AntiBotLogger.warn(AntiBotConfig.decryptSite13(site13Index, site13Key ^ site13KeyMask) + VersionDetector.getVersion());
                AntiBotLogger.warn(AntiBotConfig.decryptSite14(site14Index & site14IndexMask, site14Key));
                AntiBotLogger.warn(AntiBotConfig.decryptSite15(site15Index, site15Key ^ site15KeyMask));
                AntiBotLogger.warn(AntiBotConfig.decryptSite16(site16Index, site16Key ^ site16KeyMask) + this.getDatabase());
                AntiBotLogger.warn(AntiBotConfig.decryptSite17(site17Index, site17Key ^ site17KeyMask));
                Thread.sleep(legacyWarningDelay);
            }
            // The scheduler is passed to both RuleSource and ConnectionGuard, so they share one
            // instance.
            PluginScheduler scheduler = this.getScheduler();
            // Dispatches the command with an empty check array, since checkArrayLength is zero.
            this.delegate.dispatch(new AntiBotCommand3(), new AbstractCheck[checkArrayLength]);
            this.ruleSource = new RuleSource(scheduler);
            this.connectionGuard = new ConnectionGuard(this.getConfigFile(), scheduler, this.captchaState, this.ruleSource);
            // The same packet builder goes to ChannelCallback and later to JoinGuard.
            PacketBuilder packetBuilder = this.bootstrapPlugin.getState();
            try {
                this.channelCallback = new ChannelCallback(this, scheduler, this.ruleSource, packetBuilder);
            }
            catch (CaptchaGenerationException ex) {
                ex.printStackTrace();
                AntiBotLogger.error(AntiBotConfig.decryptSite18(site18Index, site18Key));
                AntiBotLogger.error(AntiBotConfig.decryptSite19(site19Index, site19Key ^ site19KeyMask));
                AntiBotLogger.error(AntiBotConfig.decryptSite20(site20Index, site20Key ^ site20KeyMask));
                // Interleaves three System.getProperty values, each read with a decrypted key and
                // a decrypted default, so a missing property prints the default text instead of
                // null.
                AntiBotLogger.error(AntiBotConfig.decryptSite21(site21Index, site21Key ^ site21KeyMask) + System.getProperty(AntiBotConfig.decryptSite22(site22Index, site22Key ^ site22KeyMask), AntiBotConfig.decryptSite23(site23Index, site23Key ^ site23KeyMask)) + AntiBotConfig.decryptSite24(site24Index & site24IndexMask, site24Key) + System.getProperty(AntiBotConfig.decryptSite25(site25Index & site25IndexMask, site25Key), AntiBotConfig.decryptSite26(site26Index, site26Key)) + AntiBotConfig.decryptSite27(site27Index, site27Key) + System.getProperty(AntiBotConfig.decryptSite28(site28Index, site28Key ^ site28KeyMask), AntiBotConfig.decryptSite29(site29Index & site29IndexMask, site29Key)) + AntiBotConfig.decryptSite30(site30Index & site30IndexMask, site30Key));
                AntiBotLogger.error(AntiBotConfig.decryptSite31(site31Index, site31Key ^ site31KeyMask) + System.getProperty(AntiBotConfig.decryptSite32(site32Index, site32Key), AntiBotConfig.decryptSite33(site33Index, site33Key ^ site33KeyMask)));
                AntiBotLogger.error(AntiBotConfig.decryptSite34(site34Index, site34Key) + System.getProperty(AntiBotConfig.decryptSite35(site35Index, site35Key ^ site35KeyMask), AntiBotConfig.decryptSite36(site36Index & site36IndexMask, site36Key)));
                AntiBotLogger.error(AntiBotConfig.decryptSite37(site37Index & site37IndexMask, site37Key));
                // Lower-casing with Locale.ENGLISH keeps the startsWith test independent of the
                // default locale; when the property is unset, the default from decryptSite40
                // decides the branch.
                if (System.getProperty(AntiBotConfig.decryptSite39(site39Index, site39Key ^ site39KeyMask), AntiBotConfig.decryptSite40(site40Index, site40Key)).toLowerCase(Locale.ENGLISH).startsWith(AntiBotConfig.decryptSite38(site38Index, site38Key ^ site38KeyMask))) {
                    AntiBotLogger.error(AntiBotConfig.decryptSite41(site41Index, site41Key ^ site41KeyMask));
                    AntiBotLogger.error(AntiBotConfig.decryptSite42(site42Index, site42Key));
                    AntiBotLogger.error(AntiBotConfig.decryptSite43(site43Index & site43IndexMask, site43Key));
                    AntiBotLogger.error(AntiBotConfig.decryptSite44(site44Index, site44Key));
                    AntiBotLogger.error(AntiBotConfig.decryptSite45(site45Index, site45Key ^ site45KeyMask));
                    AntiBotLogger.error(AntiBotConfig.decryptSite46(site46Index, site46Key ^ site46KeyMask));
                    AntiBotLogger.error(AntiBotConfig.decryptSite47(site47Index, site47Key ^ site47KeyMask));
                }
                AntiBotLogger.error(AntiBotConfig.decryptSite48(site48Index & site48IndexMask, site48Key));
                AntiBotLogger.error(AntiBotConfig.decryptSite49(site49Index, site49Key));
                AntiBotLogger.error(AntiBotConfig.decryptSite50(site50Index, site50Key));
                AntiBotLogger.error(AntiBotConfig.decryptSite51(site51Index & site51IndexMask, site51Key));
                // The error lines are written before the sleep, so they appear before any reload.
                Thread.sleep(captchaFailureDelay);
                if (this.getDatabase().getState() == ActivationState.DISABLED) {
                    this.reload();
                }
                return;
            }
            // Built only after the channel callback succeeded, because the join guard below needs
            // both.
            this.serverConnector = new ServerConnector(this, this.ruleSource);
            this.actionHandler = new AntiBotHandler(this);
            this.joinGuard = new JoinGuard(this.captchaState, this.ruleSource, this.connectionGuard, this.serverConnector, this.channelCallback, packetBuilder);
            // The broadcaster takes getConfig2() and is the last component built before the guard
            // check.
            this.broadcaster = new MessageBroadcaster(this.getConfig2());
            // If the check fails, the components built so far remain, but the pipeline hook is
            // never obtained and the scheduler never starts.
            if (!GuardSettings.check(this, guardCheckFlag != 0)) {
                if (this.getDatabase().getState() == ActivationState.DISABLED) {
                    this.reload();
                }
                return;
            }
            try {
                // Any throwable from findSession is caught here and does not reach the outer
                // handler.
                this.pipelineHook = this.bootstrapPlugin.findSession();
            }
            catch (Throwable t) {
                t.printStackTrace();
                AntiBotLogger.error(AntiBotConfig.decryptSite52(site52Index, site52Key ^ site52KeyMask));
                AntiBotLogger.error(AntiBotConfig.decryptSite53(site53Index, site53Key));
                AntiBotLogger.error(AntiBotConfig.decryptSite54(site54Index, site54Key ^ site54KeyMask) + this.getDatabase() + AntiBotConfig.decryptSite55(site55Index, site55Key ^ site55KeyMask));
                // This exit has no reload check, unlike the others.
                Thread.sleep(hookFailureDelay);
                return;
            }
            // The scheduler starts only after every component exists and the hook is in place.
            this.eventRegistry.start(this);
            this.bootstrapPlugin.close();
            // started records whether a file with the decrypted name exists under getConfigFile();
            // a missing file leaves it false without failing startup.
            this.started = new File(this.getConfigFile(), AntiBotConfig.decryptSite56(site56Index, site56Key ^ site56KeyMask)).exists();
        }
        catch (Throwable throwable) {
            // metafactoryUnwrap throws the original throwable itself, so callers see its real type
            // and not a wrapper.
            throw AntiBotConfig.metafactoryUnwrap(throwable);
        }
    }

    /**
     * Returns ruleSource, null until flush() passes the startup gates.
     */
    public RuleSource getRuleSource() {
        return this.ruleSource;
    }

    /**
     * Passes the proxy to the join guard and then the channel callback, and resumes the server
     * connector, each only when flush() created it, so calling this before flush() does nothing.
     */
    @Override
    public void handle(AntiBotConfig proxy) {
        if (this.joinGuard != null) {
            this.joinGuard.handle(proxy);
        }
        if (this.channelCallback != null) {
            this.channelCallback.handle(proxy);
        }
        if (this.serverConnector != null) {
            this.serverConnector.resume();
        }
    }

    /**
     * Casts to the inferred type parameter and throws, which lets checked throwables leave a
     * method that does not declare them; it never returns, and the RuntimeException return type
     * only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException metafactoryUnwrap(Throwable x) throws T {
        throw (T) x;
    }

    // Each site links once through the bootstrap method and reuses the cached call site.
    private static String decryptSite0(int p0, long p1) {
        // Cell 0 of the shared 58-cell array belongs to this site; cell 1 holds the bootstrap
        // handle.
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(0);
        // A null cell means no link attempt has been recorded yet; after keep() the cell is never
        // null again.
        if (result == null) {
            try {
                // site() calls the bootstrap handle with this class's lookup, an empty name and
                // the (int, long) String type, and checks the result before it is stored.
                result = CallSiteLinkage.keep(0, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                // A failed link is stored too, so every later call to this site rethrows the same
                // LinkageError rather than trying again.
                result = CallSiteLinkage.keep(0, null, ex);
            }
        }
        try {
            // invokeExact needs the call's exact type, (int, long) String, which the cast and
            // argument types supply; changing stringType() or the cast would fail with
            // WrongMethodTypeException. This class never calls setTarget on the site.
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            // Rethrows whatever the target threw, checked or not, without wrapping it.
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Resolves and caches in cell 1 a handle to a static method of this class, looked up by the
     * literal name with bootstrapType(); every decryptSite shares this one handle.
     */
    private static MethodHandle bootstrapHandle() {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(1);
        if (result == null) {
            try {
                // The handle's type is (Lookup, String, MethodType) Object, matching the three
                // arguments site() passes.
                result = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AntiBotConfig.class, "", AntiBotConfig.bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                // Reflection failures are turned into the matching LinkageError before caching, so
                // get() can throw them unchecked.
                result = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(ex));
            }
            catch (LinkageError ex) {
                // LinkageErrors raised during lookup are cached as they are.
                result = CallSiteLinkage.keep(1, null, ex);
            }
        }
        // Throws the cached error if resolving failed, which then propagates out of the
        // decryptSite that asked for the handle.
        return (MethodHandle)result.get();
    }

    /**
     * The type that the bootstrap handle lookup requires: it receives a lookup, a name and a
     * method type and returns an Object.
     */
    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The type each call site must have; site() compares the linked target against it.
     */
    private static MethodType stringType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Uses cell 2, because cell 1 holds the bootstrap handle; from here on decryptSiteN uses cell
     * N + 1. flush() passes rejectedFlag and loopbackFlag ^ logFlag and prints the result after
     * the prefix as the first banner line.
     */
    private static String decryptSite1(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(2);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(2, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(2, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 3; receives logCode and logSeed unchanged and yields the second prefixed banner line.
     */
    private static String decryptSite2(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(3);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(3, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(3, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 4; receives entries2 and fileFlag ^ deferredFlag, and its text forms the third prefixed
     * banner line.
     */
    private static String decryptSite3(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(4);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(4, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(4, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 5; receives indexOffset and probeIndex ^ emptySize for the fourth prefixed banner line.
     */
    private static String decryptSite4(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(5);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(5, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(5, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 6; receives delayFlag and baseCount for the fifth prefixed banner line.
     */
    private static String decryptSite5(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(6);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(6, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(6, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 7; receives loopStart and copyStart for the sixth prefixed banner line.
     */
    private static String decryptSite6(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(7);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(7, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(7, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 8; receives capacity and site7Key ^ site7KeyMask, and its text comes just before the
     * delegate's version in the last prefixed banner line.
     */
    private static String decryptSite7(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(8);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(8, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(8, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 9; called only when cacheState is not CacheState.NONE, and its text comes just before
     * the cacheState value.
     */
    private static String decryptSite8(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(9);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(9, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(9, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 10; the alternative to decryptSite8 when cacheState is NONE, so each flush() links at
     * most one of cells 9 and 10 on that line.
     */
    private static String decryptSite9(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(10);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(10, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(10, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 11; supplies the unprefixed line logged after the banner and before the startup gates.
     */
    private static String decryptSite10(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(11);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(11, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(11, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 12; the first of seven warnings, logged only when VersionDetector.needsLegacyPatch() is
     * true, called with site11Key unmasked.
     */
    private static String decryptSite11(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(12);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(12, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(12, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 13; the second legacy warning, whose int argument is site12Index & site12IndexMask.
     */
    private static String decryptSite12(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(13);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(13, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(13, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 14; the third legacy warning, followed in the same line by
     * VersionDetector.getVersion().
     */
    private static String decryptSite13(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(14);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(14, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(14, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 15; the fourth legacy warning, with a masked index.
     */
    private static String decryptSite14(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(15);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(15, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(15, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 16; the fifth legacy warning, with a masked key.
     */
    private static String decryptSite15(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(16);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(16, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(16, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 17; the sixth legacy warning, followed by the string form of getDatabase().
     */
    private static String decryptSite16(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(17);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(17, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(17, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 18; the last legacy warning before the thread sleeps for legacyWarningDelay
     * milliseconds.
     */
    private static String decryptSite17(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(18);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(18, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(18, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 19; the first error line after a CaptchaGenerationException, logged after the stack
     * trace is printed.
     */
    private static String decryptSite18(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(19);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(19, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(19, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 20; the second captcha-failure error line.
     */
    private static String decryptSite19(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(20);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(20, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(20, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 21; the third captcha-failure error line.
     */
    private static String decryptSite20(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(21);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(21, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(21, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 22; opens the long error line that interleaves three system property values.
     */
    private static String decryptSite21(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(22);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(22, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(22, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 23; the key of the first property lookup in that line.
     */
    private static String decryptSite22(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(23);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(23, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(23, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 24; the default returned when the first property is unset.
     */
    private static String decryptSite23(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(24);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(24, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(24, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 25; text between the first and second property values, with a masked index.
     */
    private static String decryptSite24(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(25);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(25, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(25, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 26; the key of the second property lookup, with a masked index.
     */
    private static String decryptSite25(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(26);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(26, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(26, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 27; the default for the second property.
     */
    private static String decryptSite26(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(27);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(27, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(27, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 28; text between the second and third property values.
     */
    private static String decryptSite27(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(28);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(28, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(28, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 29; the key of the third property lookup.
     */
    private static String decryptSite28(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(29);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(29, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(29, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 30; the default for the third property, with a masked index.
     */
    private static String decryptSite29(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(30);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(30, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(30, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 31; the closing text of the long line, with a masked index.
     */
    private static String decryptSite30(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(31);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(31, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(31, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 32; the prefix of a line that shows one property value.
     */
    private static String decryptSite31(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(32);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(32, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(32, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 33; the key of that property.
     */
    private static String decryptSite32(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(33);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(33, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(33, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 34; its default when the property is unset.
     */
    private static String decryptSite33(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(34);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(34, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(34, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 35; the prefix of another single-property line.
     */
    private static String decryptSite34(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(35);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(35, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(35, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 36; the key of that property.
     */
    private static String decryptSite35(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(36);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(36, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(36, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 37; its default, with a masked index.
     */
    private static String decryptSite36(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(37);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(37, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(37, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 38; a standalone error line, with a masked index.
     */
    private static String decryptSite37(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(38);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(38, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(38, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 39; the prefix that the lower-cased property value is tested against; it is evaluated
     * after decryptSite39 and decryptSite40 because Java evaluates the receiver first.
     */
    private static String decryptSite38(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(39);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(39, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(39, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 40; the key of the property whose value picks the conditional block.
     */
    private static String decryptSite39(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(40);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(40, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(40, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 41; the default used for that property when it is unset.
     */
    private static String decryptSite40(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(41);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(41, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(41, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 42; the first of seven lines logged only when the startsWith test succeeds.
     */
    private static String decryptSite41(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(42);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(42, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(42, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 43; the second conditional line.
     */
    private static String decryptSite42(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(43);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(43, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(43, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 44; the third conditional line, with a masked index.
     */
    private static String decryptSite43(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(44);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(44, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(44, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 45; the fourth conditional line.
     */
    private static String decryptSite44(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(45);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(45, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(45, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 46; the fifth conditional line.
     */
    private static String decryptSite45(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(46);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(46, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(46, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 47; the sixth conditional line.
     */
    private static String decryptSite46(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(47);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(47, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(47, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 48; the last conditional line.
     */
    private static String decryptSite47(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(48);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(48, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(48, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 49; the first of four lines logged whatever the conditional test gave, with a masked
     * index.
     */
    private static String decryptSite48(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(49);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(49, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(49, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 50; the second of those four lines.
     */
    private static String decryptSite49(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(50);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(50, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(50, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 51; the third of those four lines.
     */
    private static String decryptSite50(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(51);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(51, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(51, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 52; the last captcha-failure line before the sleep of captchaFailureDelay milliseconds,
     * with a masked index.
     */
    private static String decryptSite51(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(52);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(52, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(52, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 53; the first error line after findSession throws, logged after the stack trace.
     */
    private static String decryptSite52(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(53);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(53, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(53, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 54; the second hook-failure line.
     */
    private static String decryptSite53(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(54);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(54, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(54, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 55; text placed before the string form of getDatabase() in the third hook-failure line.
     */
    private static String decryptSite54(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(55);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(55, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(55, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 56; text placed after the getDatabase() value in that line, before the sleep of
     * hookFailureDelay milliseconds.
     */
    private static String decryptSite55(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(56);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(56, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(56, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Cell 57, the last of the 58 cells; its text is the child name of the File under
     * getConfigFile() whose existence sets started.
     */
    private static String decryptSite56(int p0, long p1) {
        AtomicReferenceArray<CallSiteLinkage> cells = CallSiteLinkage.cells;
        CallSiteLinkage result = cells.get(57);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(57, CallSiteLinkage.site(AntiBotConfig.bootstrapHandle(), MethodHandles.lookup(), "", AntiBotConfig.stringType()), null);
            }
            catch (LinkageError ex) {
                result = CallSiteLinkage.keep(57, null, ex);
            }
        }
        try {
            return (String)((CallSite)result.get()).getTarget().invokeExact(p0, p1);
        }
        catch (Throwable ex) {
            throw CallSiteLinkage.pass(ex);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, one per cell, and decides
     * which to return when asked.
     */
    private static final class CallSiteLinkage {
        /**
         * 58 cells: cell 0 for decryptSite0, cell 1 for the bootstrap handle and cell N + 1 for
         * decryptSiteN with N from 1 to 56; an index out of this range throws
         * IndexOutOfBoundsException.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(58);
        /**
         * Exactly one of value and error is meant to be used: get() throws error when it is set
         * and otherwise returns value.
         */
        final Object value;
        final LinkageError error;

        /**
         * Created only through keep(), which decides whether the new instance is published.
         */
        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * Publishes the first result for a cell and returns whatever the cell holds afterwards, so
         * callers that race all end up with the same object.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null succeeds only for the first writer; a later success or
            // failure for the same cell is dropped.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the same stored LinkageError on every call, so one failed link makes that cell
         * fail forever.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        /**
         * Runs a bootstrap handle and checks that it produced a CallSite of the expected type;
         * arguments must be the lookup, the name and the MethodType, in that order.
         */
        static Object site(MethodHandle bootstrap, Object ... arguments) {
            try {
                // invokeWithArguments adapts the argument list to the handle's type, so the boxed
                // array can be passed as it is.
                Object value = bootstrap.invokeWithArguments(arguments);
                // Anything other than a CallSite is rejected; the ClassCastException is then
                // wrapped in BootstrapMethodError by the catch below.
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // Compares with arguments[2], the requested MethodType; a bootstrap that skipped
                // asType would fail here with WrongMethodTypeException, wrapped the same way.
                if (!((CallSite)value).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)((Class)arguments[2])).invoke(bootstrap.invokeWithArguments(arguments));
            }
            catch (Error err) {
                throw err;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Converts a reflective failure into the LinkageError that the JVM's own linking would
         * raise for the same problem, so get() can throw it unchecked.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError result;
            // A LinkageError already present as the cause is returned as it is, without a new
            // wrapper.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the checks below replace it for
            // access, missing-method and missing-field failures, and at most one of them matches.
            result = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                result = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the exception's own cause when it has one and otherwise the exception
            // itself, so the reflective detail stays in the chain.
            result.initCause(error.getCause() == null ? error : error.getCause());
            return result;
        }

        /**
         * Same unchecked rethrow as metafactoryUnwrap, used by every decryptSite to let the
         * target's exceptions out without wrapping.
         */
        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}

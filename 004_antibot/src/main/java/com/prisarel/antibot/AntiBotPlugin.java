/*
 * Wires up and tears down an anti-bot plugin's components, and feeds its console messages from a
 * table of encrypted strings. The constructor builds the tracker, byte-count handler and timer.
 * createStrategyArray then builds the address cache, filter, captcha resolver, connector, checker
 * and broadcaster in dependency order, and can stop early on several failure paths. onDisableCore
 * shuts down whichever of those components exist, and accept forwards plugin updates to the ones
 * already built. Each message comes from a decryptStringN wrapper: it links a call site once,
 * caches it in a shared atomic array, and passes an index and a key to a routine that decrypts a
 * Base64 DES entry and caches the plain text per index.
 */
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

/**
 * Holds the components built during startup in instance fields, and holds the string-table state
 * in static fields shared by every instance. Fields other than the three finals and startTime stay
 * null until createStrategyArray reaches their construction, so every caller must allow for null
 * before startup completes or after an early return.
 */
public class AntiBotPlugin extends DelegatingHandle implements PacketCallback {

    /**
     * The form x >>> n | x << -n is a right rotation by n, because Java masks int shift counts to
     * their low five bits: 214 acts as 22 and -214 acts as 10. Rotating 0 by any amount gives 0,
     * so the first message reads slot 0 of the table.
     */
    private static int stringIndex0 = 0 >>> 214 | 0 << -214;
    /**
     * The stringKeyN fields are the key operands for the call sites. Where a matching
     * stringKeyMaskN exists, the call site XORs the two, and only that XOR result reaches the
     * decryption routine as its key argument.
     */
    private static long stringKey0;
    private static long stringKeyMask0;
    private static int stringIndex1;
    private static long stringKey1;
    private static long stringKeyMask1;
    private static int stringIndex2;
    private static long stringKey2;
    private static int stringIndex3;
    /**
     * The stringIndexMaskN fields are ANDed with their index at the call site. The static block
     * sets all nine of them to -1, through Integer.reverse(-1) or a rotation of -1, so the AND
     * leaves the index unchanged.
     */
    private static int stringIndexMask3;
    private static long stringKey3;
    private static int stringIndex4;
    private static long stringKey4;
    private static int stringIndex5;
    private static long stringKey5;
    private static int stringIndex6;
    private static long stringKey6;
    private static long stringKeyMask6;
    private static int stringIndex7;
    private static int stringIndexMask7;
    private static long stringKey7;
    private static int stringIndex8;
    private static long stringKey8;
    private static long stringKeyMask8;
    private static int stringIndex9;
    private static long stringKey9;
    private static long stringKeyMask9;
    private static int stringIndex10;
    private static long stringKey10;
    private static long stringKeyMask10;
    private static int stringIndex11;
    private static long stringKey11;
    private static int stringIndex12;
    private static long stringKey12;
    private static long stringKeyMask12;
    private static int stringIndex13;
    private static long stringKey13;
    private static int stringIndex14;
    private static long stringKey14;
    private static long stringKeyMask14;
    private static int stringIndex15;
    private static long stringKey15;
    private static long stringKeyMask15;
    private static int stringIndex16;
    private static long stringKey16;
    private static long stringKeyMask16;
    private static int stringIndex17;
    private static long stringKey17;
    private static long stringKeyMask17;
    /**
     * Milliseconds the startup thread sleeps after printing the flagged warnings; it is set in the
     * static block from a bit-reversed constant.
     */
    private static long flaggedSleepMillis;
    /**
     * Length of the check array passed to delegate.register. Integer.reverse(0) is 0, so an empty
     * array is registered.
     */
    private static int checkArrayLength;
    private static int stringIndex18;
    private static long stringKey18;
    private static long stringKeyMask18;
    private static int stringIndex19;
    private static long stringKey19;
    private static long stringKeyMask19;
    private static int stringIndex20;
    private static long stringKey20;
    private static int stringIndex21;
    private static long stringKey21;
    private static long stringKeyMask21;
    private static int stringIndex22;
    private static long stringKey22;
    private static int stringIndex23;
    private static long stringKey23;
    private static long stringKeyMask23;
    private static int stringIndex24;
    private static long stringKey24;
    private static int stringIndex25;
    private static int stringIndexMask25;
    private static long stringKey25;
    private static int stringIndex26;
    private static long stringKey26;
    private static int stringIndex27;
    private static long stringKey27;
    private static long stringKeyMask27;
    private static int stringIndex28;
    private static long stringKey28;
    private static int stringIndex29;
    private static int stringIndexMask29;
    private static long stringKey29;
    private static int stringIndex30;
    private static long stringKey30;
    private static int stringIndex31;
    private static long stringKey31;
    private static long stringKeyMask31;
    private static int stringIndex32;
    private static long stringKey32;
    private static int stringIndex33;
    private static long stringKey33;
    private static long stringKeyMask33;
    private static int stringIndex34;
    private static int stringIndexMask34;
    private static long stringKey34;
    private static int stringIndex35;
    private static long stringKey35;
    private static long stringKeyMask35;
    private static int stringIndex36;
    private static long stringKey36;
    private static long stringKeyMask36;
    private static int stringIndex37;
    private static long stringKey37;
    private static long stringKeyMask37;
    private static int stringIndex38;
    private static long stringKey38;
    private static long stringKeyMask38;
    private static int stringIndex39;
    private static long stringKey39;
    private static int stringIndex40;
    private static long stringKey40;
    private static int stringIndex41;
    private static long stringKey41;
    private static long stringKeyMask41;
    private static int stringIndex42;
    private static int stringIndexMask42;
    private static long stringKey42;
    private static int stringIndex43;
    private static long stringKey43;
    private static long stringKeyMask43;
    private static int stringIndex44;
    private static long stringKey44;
    private static int stringIndex45;
    private static long stringKey45;
    private static long stringKeyMask45;
    private static int stringIndex46;
    private static int stringIndexMask46;
    private static long stringKey46;
    private static int stringIndex47;
    private static int stringIndexMask47;
    private static long stringKey47;
    private static int stringIndex48;
    private static long stringKey48;
    private static int stringIndex49;
    private static long stringKey49;
    private static long stringKeyMask49;
    private static int stringIndex50;
    private static long stringKey50;
    private static long stringKeyMask50;
    private static int stringIndex51;
    private static long stringKey51;
    /**
     * Milliseconds the startup thread sleeps after printing the captcha-generation failure report,
     * before it returns.
     */
    private static long captchaFailureSleepMillis;
    /**
     * Integer.reverse(Integer.MIN_VALUE) moves the lone sign bit from bit 31 to bit 0, giving 1,
     * so checkFlag != 0 evaluates to true when it is passed to CheckState.check.
     */
    private static int checkFlag;
    private static int stringIndex52;
    private static int stringIndexMask52;
    private static long stringKey52;
    private static int stringIndex53;
    private static long stringKey53;
    private static int stringIndex54;
    private static long stringKey54;
    private static int stringIndex55;
    private static long stringKey55;
    private static long stringKeyMask55;
    /**
     * Milliseconds the startup thread sleeps after createConnectionInfo throws, before
     * createStrategyArray returns.
     */
    private static long bootstrapFailureSleepMillis;
    private static int stringIndex56;
    private static long stringKey56;
    private static long stringKeyMask56;
    /**
     * Number of slots in decryptedCache. -1677721600 has the bit pattern 0x9C000000, and reversing
     * its bits gives 0x39, which is 57.
     */
    private static int decryptedCacheSize;
    /**
     * Rotating 1912602624 (0x72000000) right by 57, which acts as 25, gives 0x39 = 57, because the
     * left-shift half overflows to 0. Both tables therefore hold 57 entries, matching slots 0 to
     * 56, which reset fills and the decryption routine reads with the same index.
     */
    private static int encryptedStringsSize;
    /**
     * Plain-text cache indexed like encryptedStrings. A null slot means that entry has not been
     * decrypted yet; once it is set, later calls return it without touching the cipher.
     */
    private static String[] decryptedCache;
    /**
     * Base64 ciphertext for each message, filled by reset during class initialization and read on
     * every cache miss.
     */
    private static String[] encryptedStrings;
    /**
     * Seed for the key that reset derives. It is assigned inside reset rather than here, so it
     * stays 0 until reset runs.
     */
    private static long stringKeySeed;

    // Index and key operands for the encrypted string call sites.
    static {
        // Slots that pair a key with a mask all use the same two reversed constants, so they hand
        // the same XOR result to decryption. The slots without a mask share another single
        // reversed constant.
        stringKey0 = Long.reverse(-4422614141403497232L);
        stringKeyMask0 = Long.reverse(-5764607523034234880L);
        // Worked example: 202 & 31 = 10 and 1024 >>> 10 = 1, while -202 & 31 = 22 and 1024 << 22
        // overflows to 0, so stringIndex1 is 1. The trailing & ~0 ANDs with -1 and changes
        // nothing.
        stringIndex1 = (1024 >>> 202 | 1024 << -202) & ~0;
        stringKey1 = Long.reverse(-4422614141403497232L);
        stringKeyMask1 = Long.reverse(-5764607523034234880L);
        // 1073741824 is 2^30. Reversing the 32 bits moves that bit to position 1, so stringIndex2
        // is 2.
        stringIndex2 = Integer.reverse(1073741824);
        stringKey2 = Long.reverse(8259522409271819504L);
        // ~170 + 1 is -170 in two's complement, so this is the same rotation form. 3072 >>> 10 = 3
        // and the left half overflows to 0, giving stringIndex3 = 3.
        stringIndex3 = (3072 >>> 170 | 3072 << ~170 + 1) & ~0;
        stringIndexMask3 = Integer.reverse(-1);
        stringKey3 = Long.reverse(8259522409271819504L);
        stringIndex4 = Integer.reverse(536870912);
        stringKey4 = Long.reverse(8259522409271819504L);
        stringIndex5 = Integer.reverse(-1610612736);
        stringKey5 = Long.reverse(8259522409271819504L);
        stringIndex6 = Integer.reverse(1610612736);
        stringKey6 = Long.reverse(-4422614141403497232L);
        stringKeyMask6 = Long.reverse(-5764607523034234880L);
        stringIndex7 = Integer.reverse(-536870912);
        stringIndexMask7 = Integer.reverse(-1);
        stringKey7 = Long.reverse(8259522409271819504L);
        // 67 & 31 = 3 and 64 >>> 3 = 8, while 64 << 29 overflows to 0, so stringIndex8 is 8.
        stringIndex8 = (64 >>> 67 | 64 << -67) & ~0;
        stringKey8 = Long.reverse(-4422614141403497232L);
        stringKeyMask8 = Long.reverse(-5764607523034234880L);
        stringIndex9 = Integer.reverse(-1879048192);
        stringKey9 = Long.reverse(-4422614141403497232L);
        stringKeyMask9 = Long.reverse(-5764607523034234880L);
        stringIndex10 = Integer.reverse(1342177280);
        stringKey10 = Long.reverse(-4422614141403497232L);
        stringKeyMask10 = Long.reverse(-5764607523034234880L);
        stringIndex11 = (-2147483643 >>> 95 | -2147483643 << -95) & ~0;
        stringKey11 = Long.reverse(8259522409271819504L);
        stringIndex12 = (24576 >>> 43 | 24576 << -43) & ~0;
        stringKey12 = Long.reverse(-4422614141403497232L);
        stringKeyMask12 = Long.reverse(-5764607523034234880L);
        stringIndex13 = Integer.reverse(-1342177280);
        stringKey13 = Long.reverse(8259522409271819504L);
        stringIndex14 = 1792 >>> 7 | 1792 << ~7 + 1;
        stringKey14 = Long.reverse(-4422614141403497232L);
        stringKeyMask14 = Long.reverse(-5764607523034234880L);
        stringIndex15 = Integer.reverse(-268435456);
        stringKey15 = Long.reverse(-4422614141403497232L);
        stringKeyMask15 = Long.reverse(-5764607523034234880L);
        stringIndex16 = Integer.reverse(134217728);
        stringKey16 = Long.reverse(-4422614141403497232L);
        stringKeyMask16 = Long.reverse(-5764607523034234880L);
        stringIndex17 = (136 >>> 67 | 136 << -67) & ~0;
        stringKey17 = Long.reverse(-4422614141403497232L);
        stringKeyMask17 = Long.reverse(-5764607523034234880L);
        // The three sleep durations and checkFlag are computed among the string operands. Order
        // inside this block matters only for the array allocations and the reset call at its end,
        // since nothing reads these fields until class initialization finishes.
        flaggedSleepMillis = Long.reverse(1281274093986906112L);
        checkArrayLength = Integer.reverse(0);
        stringIndex18 = Integer.reverse(1207959552);
        stringKey18 = Long.reverse(-4422614141403497232L);
        stringKeyMask18 = Long.reverse(-5764607523034234880L);
        stringIndex19 = -2147483639 >>> 63 | -2147483639 << -63;
        stringKey19 = Long.reverse(-4422614141403497232L);
        stringKeyMask19 = Long.reverse(-5764607523034234880L);
        stringIndex20 = 2621440 >>> 81 | 2621440 << ~81 + 1;
        stringKey20 = Long.reverse(8259522409271819504L);
        stringIndex21 = 21504 >>> 234 | 21504 << -234;
        stringKey21 = Long.reverse(-4422614141403497232L);
        stringKeyMask21 = Long.reverse(-5764607523034234880L);
        stringIndex22 = 184549376 >>> 87 | 184549376 << ~87 + 1;
        stringKey22 = Long.reverse(8259522409271819504L);
        stringIndex23 = Integer.reverse(-402653184);
        stringKey23 = Long.reverse(-4422614141403497232L);
        stringKeyMask23 = Long.reverse(-5764607523034234880L);
        stringIndex24 = 6144 >>> 232 | 6144 << -232;
        stringKey24 = Long.reverse(8259522409271819504L);
        stringIndex25 = Integer.reverse(-1744830464);
        stringIndexMask25 = (-1 >>> 124 | -1 << -124) & ~0;
        stringKey25 = Long.reverse(8259522409271819504L);
        stringIndex26 = Integer.reverse(1476395008);
        stringKey26 = Long.reverse(8259522409271819504L);
        stringIndex27 = 3538944 >>> 241 | 3538944 << ~241 + 1;
        stringKey27 = Long.reverse(-4422614141403497232L);
        stringKeyMask27 = Long.reverse(-5764607523034234880L);
        stringIndex28 = (57344 >>> 203 | 57344 << -203) & ~0;
        stringKey28 = Long.reverse(8259522409271819504L);
        stringIndex29 = 950272 >>> 175 | 950272 << -175;
        stringIndexMask29 = Integer.reverse(-1);
        stringKey29 = Long.reverse(8259522409271819504L);
        stringIndex30 = (-2147483641 >>> 62 | -2147483641 << -62) & ~0;
        stringKey30 = Long.reverse(8259522409271819504L);
        stringIndex31 = Integer.reverse(-134217728);
        stringKey31 = Long.reverse(-4422614141403497232L);
        stringKeyMask31 = Long.reverse(-5764607523034234880L);
        stringIndex32 = Integer.reverse(67108864);
        stringKey32 = Long.reverse(8259522409271819504L);
        stringIndex33 = 1056 >>> 197 | 1056 << ~197 + 1;
        stringKey33 = Long.reverse(-4422614141403497232L);
        stringKeyMask33 = Long.reverse(-5764607523034234880L);
        stringIndex34 = Integer.reverse(1140850688);
        stringIndexMask34 = (-1 >>> 169 | -1 << ~169 + 1) & ~0;
        stringKey34 = Long.reverse(8259522409271819504L);
        stringIndex35 = Integer.reverse(-1006632960);
        stringKey35 = Long.reverse(-4422614141403497232L);
        stringKeyMask35 = Long.reverse(-5764607523034234880L);
        stringIndex36 = Integer.reverse(603979776);
        stringKey36 = Long.reverse(-4422614141403497232L);
        stringKeyMask36 = Long.reverse(-5764607523034234880L);
        stringIndex37 = (-1811939328 >>> 58 | -1811939328 << -58) & ~0;
        stringKey37 = Long.reverse(-4422614141403497232L);
        stringKeyMask37 = Long.reverse(-5764607523034234880L);
        stringIndex39 = Integer.reverse(1677721600);
        stringKey39 = Long.reverse(8259522409271819504L);
        stringIndex40 = 2555904 >>> 112 | 2555904 << ~112 + 1;
        stringKey40 = Long.reverse(8259522409271819504L);
        // stringIndex38 is assigned after 39 and 40. Every read happens in instance code after
        // initialization, so this order has no effect.
        stringIndex38 = (167772160 >>> 22 | 167772160 << ~22 + 1) & ~0;
        stringKey38 = Long.reverse(-4422614141403497232L);
        stringKeyMask38 = Long.reverse(-5764607523034234880L);
        stringIndex41 = 10496 >>> 104 | 10496 << ~104 + 1;
        stringKey41 = Long.reverse(-4422614141403497232L);
        stringKeyMask41 = Long.reverse(-5764607523034234880L);
        stringIndex42 = 1376256 >>> 239 | 1376256 << -239;
        stringIndexMask42 = Integer.reverse(-1);
        stringKey42 = Long.reverse(8259522409271819504L);
        stringIndex43 = Integer.reverse(-738197504);
        stringKey43 = Long.reverse(-4422614141403497232L);
        stringKeyMask43 = Long.reverse(-5764607523034234880L);
        stringIndex44 = (2816 >>> 38 | 2816 << ~38 + 1) & ~0;
        stringKey44 = Long.reverse(8259522409271819504L);
        stringIndex45 = (188743680 >>> 182 | 188743680 << -182) & ~0;
        stringKey45 = Long.reverse(-4422614141403497232L);
        stringKeyMask45 = Long.reverse(-5764607523034234880L);
        stringIndex46 = Integer.reverse(1946157056);
        stringIndexMask46 = -1 >>> 242 | -1 << ~242 + 1;
        stringKey46 = Long.reverse(8259522409271819504L);
        stringIndex47 = (3080192 >>> 80 | 3080192 << -80) & ~0;
        stringIndexMask47 = Integer.reverse(-1);
        stringKey47 = Long.reverse(8259522409271819504L);
        stringIndex48 = (-1073741824 >>> 154 | -1073741824 << -154) & ~0;
        stringKey48 = Long.reverse(8259522409271819504L);
        stringIndex49 = 12544 >>> 232 | 12544 << -232;
        stringKey49 = Long.reverse(-4422614141403497232L);
        stringKeyMask49 = Long.reverse(-5764607523034234880L);
        stringIndex50 = (1600 >>> 165 | 1600 << -165) & ~0;
        stringKey50 = Long.reverse(-4422614141403497232L);
        stringKeyMask50 = Long.reverse(-5764607523034234880L);
        stringIndex51 = Integer.reverse(-872415232);
        stringKey51 = Long.reverse(8259522409271819504L);
        captchaFailureSleepMillis = Long.reverse(913667774402789376L);
        checkFlag = Integer.reverse(Integer.MIN_VALUE);
        stringIndex52 = Integer.reverse(738197504);
        stringIndexMask52 = -1 >>> 109 | -1 << -109;
        stringKey52 = Long.reverse(8259522409271819504L);
        stringIndex53 = (13568 >>> 232 | 13568 << -232) & ~0;
        stringKey53 = Long.reverse(8259522409271819504L);
        stringIndex54 = 226492416 >>> 246 | 226492416 << -246;
        stringKey54 = Long.reverse(8259522409271819504L);
        stringIndex55 = 110 >>> 97 | 110 << -97;
        stringKey55 = Long.reverse(-4422614141403497232L);
        stringKeyMask55 = Long.reverse(-5764607523034234880L);
        bootstrapFailureSleepMillis = Long.reverse(1827335548805578752L);
        stringIndex56 = 57344 >>> 170 | 57344 << -170;
        stringKey56 = Long.reverse(-4422614141403497232L);
        stringKeyMask56 = Long.reverse(-5764607523034234880L);
        // Both sizes must be computed before the two arrays are allocated from them.
        decryptedCacheSize = Integer.reverse(-1677721600);
        encryptedStringsSize = 1912602624 >>> 57 | 1912602624 << ~57 + 1;
        // The arrays must exist before reset writes into encryptedStrings and before any
        // decryption reads decryptedCache, which is why reset is the last step.
        decryptedCache = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedStringsSize];
        // reset runs during class initialization. If it throws a non-Error, the JVM wraps it in
        // ExceptionInInitializerError, and later uses of the class fail with NoClassDefFoundError.
        reset();
    }

    /**
     * Returns null until createStrategyArray gets past the connector and checker, and stays null
     * on any earlier return.
     */
    public ClientBroadcaster getCommandRegistry() {
        return commandRegistry;
    }

    /**
     * Returns the millisecond wall-clock time captured when this instance was created, taken from
     * the startTime initializer.
     */
    public long getServers() {
        return startTime;
    }

    /**
     * Stays null if createConnectionInfo threw or any earlier step returned, so callers must check
     * it.
     */
    public ConnectionInfo getCaptchaHandler() {
        return captchaHandler;
    }

    public ConnectionChecker getEventRouter() {
        return eventRouter;
    }

    /**
     * Null if the ChannelResolver constructor threw CaptchaGenerationException; in that case
     * startup returns right after the error report.
     */
    public ChannelResolver getCaptchaTask() {
        return captchaTask;
    }

    /**
     * Set early in the startup sequence; it is also handed to the filter, resolver, connector and
     * checker, so all of them share one cache instance.
     */
    public AddressCache getDataSource() {
        return dataSource;
    }

    /**
     * Resolves a static method of this class by name and descriptor, adapts its handle with asType
     * to the type the caller asked for, and returns it inside a MutableCallSite. If asType cannot
     * convert between the types, it throws WrongMethodTypeException, which lands in the catch
     * below.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotPlugin.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 8, 65), AntiBotPlugin.class.getClassLoader())).asType(type));
        }
        catch(Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message carries
            // the requested name and type, with the original exception kept as its cause.
            throw new RuntimeException(LinkErrorText.unscramble("", (byte) 8, 69) + methodName + LinkTypeText.unwrap("", (byte) 8, 68) + type.toString(), e);
        }
    }

    /**
     * Field initializers run before the constructor body, so startTime records the moment of
     * construction and never changes afterwards.
     */
    private final long startTime = System.currentTimeMillis();
    private final BotCheckTracker configHolder;
    private final AntiBotTimer taskQueue;
    private final ByteCountHandler configProvider;
    /**
     * dataSource and the fields below it are filled only by createStrategyArray, in dependency
     * order; each stays null if startup returns before reaching it.
     */
    private AddressCache dataSource;
    /**
     * Records whether the data file existed at the end of a successful startup; it is not
     * refreshed later.
     */
    private boolean dataFilePresent;
    private AddressFilter taskHandle;
    private AntiBotConnector verifier;
    private AuthEventListener listenerManager;
    private ConnectionChecker eventRouter;
    private ClientBroadcaster commandRegistry;
    private ChannelResolver captchaTask;
    private ConnectionInfo captchaHandler;
    /**
     * Startup consults this hook for readiness, failure and the message codec, asks it for the
     * connection info, and resets it at the end.
     */
    private final com.prisarel.antibot.bootstrap.PacketHook bootstrap;

    public AntiBotPlugin(com.prisarel.antibot.bootstrap.PacketHook bootstrap) {
        this.configHolder = new BotCheckTracker();
        // configHolder must be created first, because the byte-count handler is built from its
        // counter.
        this.configProvider = new ByteCountHandler(configHolder.getCounter());
        this.taskQueue = new AntiBotTimer();
        this.bootstrap = bootstrap;
    }

    /**
     * Forwards a plugin update to the checker and the resolver and refreshes the connector. Each
     * is skipped while still null, so calls before or after a partial startup only reach the
     * components that exist.
     */
    @Override
    public void accept(AntiBotPlugin plugin) {
        if (eventRouter != null) {
            eventRouter.update(plugin);
        }
        if (captchaTask != null) {
            captchaTask.update(plugin);
        }
        if (verifier != null) {
            verifier.refresh();
        }
    }

    /**
     * Runs the whole startup in a fixed order: API registration, banner logging, readiness checks,
     * building components, the state check, connection info, and finally the timer start. Five
     * paths return early and leave later fields null.
     */
    @Override
    public void createStrategyArray() {
        try {
            // The API holder is set before any early return, so it is populated even when startup
            // stops at the readiness check.
            nAntiBotAPIHolder.init(new AntiBotApiStub(this));

            // If this object does not implement ConfigurablePlugin, the cast throws
            // ClassCastException, which the outer catch rethrows unchanged.
            CacheMode cacheMode = ((ConfigurablePlugin) this).getSettings().getCacheSettings().getCacheMode();

            // The prefix is decrypted once and put in front of each of the following banner lines.
            String prefix = decryptString0(stringIndex0, stringKey0 ^ stringKeyMask0);
            PluginLogger.info(prefix + decryptString1(stringIndex1, stringKey1 ^ stringKeyMask1));
            PluginLogger.info(prefix + decryptString2(stringIndex2, stringKey2));
            PluginLogger.info(prefix + decryptString3(stringIndex3 & stringIndexMask3, stringKey3));
            PluginLogger.info(prefix + decryptString4(stringIndex4, stringKey4));
            PluginLogger.info(prefix + decryptString5(stringIndex5, stringKey5));
            PluginLogger.info(prefix + decryptString6(stringIndex6, stringKey6 ^ stringKeyMask6));
            // The last banner line depends on the cache mode. For any mode other than packedIntB,
            // it appends message eight and then the mode's string form. For packedIntB, it appends
            // message nine alone.
            PluginLogger.info(prefix + decryptString7(stringIndex7 & stringIndexMask7, stringKey7) + delegate.getName2() + (cacheMode != CacheMode.packedIntB ? decryptString8(stringIndex8, stringKey8 ^ stringKeyMask8) + cacheMode : decryptString9(stringIndex9, stringKey9 ^ stringKeyMask9)));


            PluginLogger.info(decryptString10(stringIndex10, stringKey10 ^ stringKeyMask10));

            // If the hook is not ready, startup stops here. It calls reload only when the source's
            // side is packedIntB, and returns before the hasFailed check is reached.
            if (!bootstrap.isReady()) {
                if (getSource().getSide() == SideType.packedIntB)
                    reload();
                return;
            }

            // A failed hook ends startup with no message and no reload, leaving every component
            // field null.
            if (bootstrap.hasFailed()) {
                return;
            }

            // When ProtectionCore reports the secondary flag, warnings including ProtectionCore's
            // config and the source are logged, then the thread sleeps. Startup continues after
            // the sleep.
            boolean flagged = ProtectionCore.isSecondaryFlagged();
            if (flagged) {
                PluginLogger.warn(decryptString11(stringIndex11, stringKey11));
                PluginLogger.warn(decryptString12(stringIndex12, stringKey12 ^ stringKeyMask12));
                PluginLogger.warn(decryptString13(stringIndex13, stringKey13) + ProtectionCore.getConfig());
                PluginLogger.warn(decryptString14(stringIndex14, stringKey14 ^ stringKeyMask14));
                PluginLogger.warn(decryptString15(stringIndex15, stringKey15 ^ stringKeyMask15));
                PluginLogger.warn(decryptString16(stringIndex16, stringKey16 ^ stringKeyMask16) + getSource());
                PluginLogger.warn(decryptString17(stringIndex17, stringKey17 ^ stringKeyMask17));
                // Thread.sleep throws InterruptedException if the thread is interrupted, and
                // IllegalArgumentException for a negative value. Either one reaches the outer
                // catch.
                Thread.sleep(flaggedSleepMillis);
            }

            // This one scheduler is shared by the cache, the filter and the captcha resolver.
            Scheduler taskScheduler = this.getConfigSection();

            // Registers a new string holder together with an empty check array, since
            // checkArrayLength is 0.
            delegate.register(new CallSiteStrings(), new AbstractAntiBotCheck[checkArrayLength]);

            // Construction order follows the constructor arguments: the cache comes first because
            // the filter, the resolver and later the connector and checker all take it.
            dataSource = new AddressCache(taskScheduler);
            taskHandle = new AddressFilter(getFile(), taskScheduler, configHolder, dataSource);
            MessageCodec messageCodec = bootstrap.getMessageCodec();
            // Only CaptchaGenerationException is handled here. Any other exception from the
            // resolver constructor goes to the outer catch and ends startup by propagating.
            try {
                captchaTask = new ChannelResolver(this, taskScheduler, dataSource, messageCodec);
            } catch (CaptchaGenerationException e) {
                e.printStackTrace();
                PluginLogger.error(decryptString18(stringIndex18, stringKey18 ^ stringKeyMask18));
                PluginLogger.error(decryptString19(stringIndex19, stringKey19 ^ stringKeyMask19));
                PluginLogger.error(decryptString20(stringIndex20, stringKey20));
                // System.getProperty(name, default) returns the default when the property is
                // unset, so each diagnostic line always has text for each property slot.
                PluginLogger.error(decryptString21(stringIndex21, stringKey21 ^ stringKeyMask21)
                        + System.getProperty(decryptString22(stringIndex22, stringKey22), decryptString23(stringIndex23, stringKey23 ^ stringKeyMask23))
                        + decryptString24(stringIndex24, stringKey24)
                        + System.getProperty(decryptString25(stringIndex25 & stringIndexMask25, stringKey25), decryptString26(stringIndex26, stringKey26))
                        + decryptString27(stringIndex27, stringKey27 ^ stringKeyMask27)
                        + System.getProperty(decryptString28(stringIndex28, stringKey28), decryptString29(stringIndex29 & stringIndexMask29, stringKey29))
                        + decryptString30(stringIndex30, stringKey30));
                PluginLogger.error(decryptString31(stringIndex31, stringKey31 ^ stringKeyMask31)
                        + System.getProperty(decryptString32(stringIndex32, stringKey32), decryptString33(stringIndex33, stringKey33 ^ stringKeyMask33)));
                PluginLogger.error(decryptString34(stringIndex34 & stringIndexMask34, stringKey34)
                        + System.getProperty(decryptString35(stringIndex35, stringKey35 ^ stringKeyMask35), decryptString36(stringIndex36, stringKey36 ^ stringKeyMask36)));
                PluginLogger.error(decryptString37(stringIndex37, stringKey37 ^ stringKeyMask37));
                // Reads a system property with a default and keeps it to pick the extra block of
                // error lines below.
                String osName = System.getProperty(decryptString39(stringIndex39, stringKey39), decryptString40(stringIndex40, stringKey40));
                if (osName.toLowerCase(Locale.ENGLISH).startsWith(decryptString38(stringIndex38, stringKey38 ^ stringKeyMask38))) {
                    PluginLogger.error(decryptString41(stringIndex41, stringKey41 ^ stringKeyMask41));
                    PluginLogger.error(decryptString42(stringIndex42 & stringIndexMask42, stringKey42));
                    PluginLogger.error(decryptString43(stringIndex43, stringKey43 ^ stringKeyMask43));
                    PluginLogger.error(decryptString44(stringIndex44, stringKey44));
                    PluginLogger.error(decryptString45(stringIndex45, stringKey45 ^ stringKeyMask45));
                    PluginLogger.error(decryptString46(stringIndex46 & stringIndexMask46, stringKey46));
                    PluginLogger.error(decryptString47(stringIndex47 & stringIndexMask47, stringKey47));
                }

                PluginLogger.error(decryptString48(stringIndex48, stringKey48));
                PluginLogger.error(decryptString49(stringIndex49, stringKey49 ^ stringKeyMask49));
                PluginLogger.error(decryptString50(stringIndex50, stringKey50 ^ stringKeyMask50));
                PluginLogger.error(decryptString51(stringIndex51, stringKey51));

                // Sleeps before giving up, so the report stays on screen before any reload. The
                // connector, checker and broadcaster are never built on this path.
                Thread.sleep(captchaFailureSleepMillis);

                if (getSource().getSide() == SideType.packedIntB)
                    reload();
                return;
            }
            // The connector, listener, checker and broadcaster are built only after the resolver
            // exists, because the checker takes the resolver, connector, filter and codec
            // together.
            verifier = new AntiBotConnector(this, dataSource);
            listenerManager = new BotCheckHandler(this);
            eventRouter = new ConnectionChecker(configHolder, dataSource, taskHandle, verifier, captchaTask, messageCodec);
            commandRegistry = new ClientBroadcaster(getServer());

            // CheckState.check receives true here, since checkFlag is 1. On a false result startup
            // reloads on the packedIntB side and returns, while the components already built stay
            // assigned.
            if (!CheckState.check(this, checkFlag != 0)) {
                if (getSource().getSide() == SideType.packedIntB)
                    reload();
                return;
            }

            try {
                // Catches any Throwable, Errors included. A failure leaves captchaHandler null and
                // stops startup without starting the timer.
                captchaHandler = bootstrap.createConnectionInfo();
            } catch (Throwable e) {
                e.printStackTrace();
                PluginLogger.error(decryptString52(stringIndex52 & stringIndexMask52, stringKey52));
                PluginLogger.error(decryptString53(stringIndex53, stringKey53));
                PluginLogger.error(decryptString54(stringIndex54, stringKey54) + getSource() + decryptString55(stringIndex55, stringKey55 ^ stringKeyMask55));
                // Unlike the readiness and captcha paths, this path sleeps and returns without
                // calling reload, whatever the side.
                Thread.sleep(bootstrapFailureSleepMillis);
                return;
            }

            // The timer starts only after every component exists, so it never runs against null
            // fields from a partial startup.
            taskQueue.start(this);

            // The hook is reset only on this fully successful path; every early return leaves it
            // as it was.
            bootstrap.reset();

            // Whether the file exists is checked once. Files created later are not seen by
            // hasDataFile until the next startup.
            File dataFile = new File(getFile(), decryptString56(stringIndex56, stringKey56 ^ stringKeyMask56));
            dataFilePresent = dataFile.exists();
        }
        catch(Throwable e) {
            // Rethrows any Throwable unchanged, checked exceptions included, through the generic
            // cast in sneakyThrow, so the method needs no throws clause.
            throw sneakyThrow(e);
        }
    }

    // Looked up by name from bootstrapCallSite, so it keeps its short name.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The incoming key is XORed with two fixed constants to give the 64 bits the DES key is
        // built from. This runs on every call, even when the cache already holds the entry.
        long keyBits = key ^ 0xdL ^ 0x134a47b112e10835L;
        // Only a cache miss touches the cipher. A miss that throws leaves the slot null, so the
        // next call for that index tries again.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                // A new Cipher and key factory are obtained on each miss rather than kept between
                // calls.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch(Exception e) {
                // A missing algorithm or provider is turned into an unchecked RuntimeException
                // with a fixed message.
                throw new RuntimeException(CipherErrorText.decode("", (byte) 62, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            // Splits keyBits into big-endian bytes: shifting left by 8·i pushes byte i to the top,
            // and >>> 56 brings it down. For example, 0x0102030405060708 gives the bytes 01 to 08
            // in order.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            // DESKeySpec reads the first eight bytes. DES treats the low bit of each byte as
            // parity, so keys that differ only in those bits decrypt the same way.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Decodes the Base64 entry, decrypts it and stores the UTF-8 text. A null entry throws
            // NullPointerException, and malformed Base64 throws IllegalArgumentException; both
            // leave the slot empty.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        // An index outside 0 to 56 has already thrown ArrayIndexOutOfBoundsException at the cache
        // check, before this line.
        return decryptedCache[index];
    }

    /**
     * Stops the timer unconditionally, because it is created in the constructor. Each later
     * component is shut down only if startup got far enough to build it.
     */
    @Override
    public void onDisableCore() {
        taskQueue.stop();
        if (captchaTask != null) {
            captchaTask.shutdown();
        }
        if (dataSource != null) {
            dataSource.shutdown();
        }
        if (taskHandle != null) {
            // The filter itself is not shut down; only the handler it returns is disabled.
            taskHandle.getHandler().disable();
        }
        if (verifier != null) {
            verifier.shutdown();
        }
        if (captchaHandler != null) {
            captchaHandler.close();
        }
    }

    /**
     * Built in the constructor from the tracker's counter, so it is available even if startup
     * never ran.
     */
    public ByteCountHandler getConfigProvider() {
        return configProvider;
    }

    public BotCheckTracker getConfigHolder() {
        return configHolder;
    }

    public AntiBotTimer getTaskQueue() {
        return taskQueue;
    }

    /**
     * Holds the BotCheckHandler created during startup, seen through its AuthEventListener type;
     * null on the early-return paths.
     */
    public AuthEventListener getListenerManager() {
        return listenerManager;
    }

    public AntiBotConnector getListener() {
        return verifier;
    }

    public AddressFilter getTaskHandle() {
        return taskHandle;
    }

    public com.prisarel.antibot.bootstrap.PacketHook getBootstrap() {
        return bootstrap;
    }

    /**
     * Reflects only the check made at the end of a successful startup; it returns false if startup
     * returned early.
     */
    public boolean hasDataFile() {
        return dataFilePresent;
    }

    // Fills the encrypted string table; only the first case runs.
    private static void reset() {
        try {
            // The seed is stored in the static field before use, so it holds this value for the
            // rest of the class's life.
            stringKeySeed = 1098421786198800707L;
            long keyBits = stringKeySeed ^ 0x134a47b112e10835L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passes set to 1, the loop body runs once with pass 0.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Each entry is a Base64 string that the decryption routine decodes and
                        // decrypts with the key derived from the call site's key argument.
                        encryptedStrings[0] = BannerText.unpack("", (byte) 123, 66);
                        encryptedStrings[1] = StartupText.unscramble("", (byte) 123, 69);
                        encryptedStrings[2] = BannerText.decode("", (byte) 123, 65);
                        encryptedStrings[3] = StatusText.unwrap("", (byte) 123, 68);
                        encryptedStrings[4] = NoticeText.unmask("", (byte) 123, 67);
                        encryptedStrings[5] = DescriptorText.decode("", (byte) 123, 65);
                        encryptedStrings[6] = HeaderText.unmask("", (byte) 123, 67);
                        encryptedStrings[7] = FooterText.unpack("", (byte) 123, 66);
                        encryptedStrings[8] = SystemText.decode("", (byte) 123, 65);
                        encryptedStrings[9] = NoticeText.unscramble("", (byte) 123, 69);
                        encryptedStrings[10] = StartupText.unshift("", (byte) 123, 70);
                        encryptedStrings[11] = LinkTypeText.decode("", (byte) 123, 65);
                        encryptedStrings[12] = PropertyText.unpack("", (byte) 123, 66);
                        encryptedStrings[13] = VersionText.unwrap("", (byte) 123, 68);
                        encryptedStrings[14] = LinkTypeText.unpack("", (byte) 123, 66);
                        encryptedStrings[15] = PlatformText.unwrap("", (byte) 123, 68);
                        encryptedStrings[16] = CipherErrorText.unscramble("", (byte) 123, 69);
                        encryptedStrings[17] = RuntimeText.unscramble("", (byte) 123, 69);
                        encryptedStrings[18] = WarningText.unscramble("", (byte) 123, 69);
                        encryptedStrings[19] = DescriptorText.unmask("", (byte) 123, 67);
                        encryptedStrings[20] = LinkTypeText.unpack("", (byte) 123, 66);
                        encryptedStrings[21] = CipherErrorText.unmask("", (byte) 123, 67);
                        encryptedStrings[22] = PlatformText.decode("", (byte) 123, 65);
                        encryptedStrings[23] = HintText.unshift("", (byte) 123, 70);
                        encryptedStrings[24] = HelpText.unshift("", (byte) 123, 70);
                        encryptedStrings[25] = DetailText.decode("", (byte) 123, 65);
                        encryptedStrings[26] = ReportText.unwrap("", (byte) 123, 68);
                        encryptedStrings[27] = FooterText.unpack("", (byte) 123, 66);
                        encryptedStrings[28] = SupportText.unshift("", (byte) 123, 70);
                        encryptedStrings[29] = LabelText.unwrap("", (byte) 123, 68);
                        encryptedStrings[30] = LinkTypeText.decode("", (byte) 123, 65);
                        encryptedStrings[31] = PropertyText.unwrap("", (byte) 123, 68);
                        encryptedStrings[32] = MessageText.unshift("", (byte) 123, 70);
                        encryptedStrings[33] = PromptText.unshift("", (byte) 123, 70);
                        encryptedStrings[34] = RuntimeText.unmask("", (byte) 123, 67);
                        encryptedStrings[35] = TitleText.unmask("", (byte) 123, 67);
                        encryptedStrings[36] = StartupText.decode("", (byte) 123, 65);
                        encryptedStrings[37] = PropertyText.unmask("", (byte) 123, 67);
                        encryptedStrings[38] = MessageText.unscramble("", (byte) 123, 69);
                        encryptedStrings[39] = SystemText.unwrap("", (byte) 123, 68);
                        encryptedStrings[40] = FooterText.decode("", (byte) 123, 65);
                        encryptedStrings[41] = TitleText.unmask("", (byte) 123, 67);
                        encryptedStrings[42] = PlatformText.unpack("", (byte) 123, 66);
                        encryptedStrings[43] = TitleText.unwrap("", (byte) 123, 68);
                        encryptedStrings[44] = StatusText.unwrap("", (byte) 123, 68);
                        encryptedStrings[45] = WarningText.unmask("", (byte) 123, 67);
                        encryptedStrings[46] = ReportText.unscramble("", (byte) 123, 69);
                        encryptedStrings[47] = LinkTypeText.unscramble("", (byte) 123, 69);
                        encryptedStrings[48] = SummaryText.unpack("", (byte) 123, 66);
                        encryptedStrings[49] = CipherErrorText.decode("", (byte) 123, 65);
                        encryptedStrings[50] = SummaryText.decode("", (byte) 123, 65);
                        encryptedStrings[51] = DetailText.unpack("", (byte) 123, 66);
                        encryptedStrings[52] = NoticeText.unmask("", (byte) 123, 67);
                        encryptedStrings[53] = CaptionText.unscramble("", (byte) 123, 69);
                        encryptedStrings[54] = DescriptorText.decode("", (byte) 123, 65);
                        encryptedStrings[55] = CaptionText.unscramble("", (byte) 123, 69);
                        encryptedStrings[56] = PropertyText.unwrap("", (byte) 123, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = CaptionText.decode("", (byte) 123, 65);
                        encryptedStrings[1] = LinkErrorText.unwrap("", (byte) 123, 68);
                        encryptedStrings[2] = BannerText.unmask("", (byte) 123, 67);
                        encryptedStrings[3] = ConsoleText.decode("", (byte) 123, 65);
                        encryptedStrings[4] = FooterText.unpack("", (byte) 123, 66);
                        encryptedStrings[5] = WarningText.unscramble("", (byte) 123, 69);
                        encryptedStrings[6] = ConsoleText.unmask("", (byte) 123, 67);
                        encryptedStrings[7] = DescriptorText.unshift("", (byte) 123, 70);
                        encryptedStrings[8] = LinkErrorText.unwrap("", (byte) 123, 68);
                        encryptedStrings[9] = LinkErrorText.unshift("", (byte) 123, 70);
                        encryptedStrings[10] = BannerText.decode("", (byte) 123, 65);
                        encryptedStrings[11] = CaptionText.unshift("", (byte) 123, 70);
                        encryptedStrings[12] = PlatformText.unshift("", (byte) 123, 70);
                        encryptedStrings[13] = FooterText.unshift("", (byte) 123, 70);
                        encryptedStrings[14] = DescriptorText.unwrap("", (byte) 123, 68);
                        encryptedStrings[15] = PropertyText.unpack("", (byte) 123, 66);
                        encryptedStrings[16] = HintText.unpack("", (byte) 123, 66);
                        encryptedStrings[17] = DescriptorText.unshift("", (byte) 123, 70);
                        encryptedStrings[18] = ConsoleText.unshift("", (byte) 123, 70);
                        encryptedStrings[19] = VersionText.unwrap("", (byte) 123, 68);
                        encryptedStrings[20] = HeaderText.unwrap("", (byte) 123, 68);
                        encryptedStrings[21] = LinkTypeText.decode("", (byte) 123, 65);
                        encryptedStrings[22] = SystemText.unpack("", (byte) 123, 66);
                        encryptedStrings[23] = ReportText.unwrap("", (byte) 123, 68);
                        encryptedStrings[24] = DescriptorText.unwrap("", (byte) 123, 68);
                        encryptedStrings[25] = BannerText.unmask("", (byte) 123, 67);
                        encryptedStrings[26] = PlatformText.unmask("", (byte) 123, 67);
                        encryptedStrings[27] = PlatformText.unpack("", (byte) 123, 66);
                        encryptedStrings[28] = TitleText.unmask("", (byte) 123, 67);
                        encryptedStrings[29] = StartupText.unwrap("", (byte) 123, 68);
                        encryptedStrings[30] = LabelText.unmask("", (byte) 123, 67);
                        encryptedStrings[31] = LinkTypeText.decode("", (byte) 123, 65);
                        encryptedStrings[32] = StartupText.unshift("", (byte) 123, 70);
                        encryptedStrings[33] = DescriptorText.unmask("", (byte) 123, 67);
                        encryptedStrings[34] = FileText.unwrap("", (byte) 123, 68);
                        encryptedStrings[35] = SupportText.unshift("", (byte) 123, 70);
                        encryptedStrings[36] = CipherErrorText.unmask("", (byte) 123, 67);
                        encryptedStrings[37] = HeaderText.unpack("", (byte) 123, 66);
                        encryptedStrings[38] = LabelText.unmask("", (byte) 123, 67);
                        encryptedStrings[39] = PlatformText.unwrap("", (byte) 123, 68);
                        encryptedStrings[40] = FooterText.unshift("", (byte) 123, 70);
                        encryptedStrings[41] = HelpText.unpack("", (byte) 123, 66);
                        encryptedStrings[42] = DescriptorText.unwrap("", (byte) 123, 68);
                        encryptedStrings[43] = FooterText.unscramble("", (byte) 123, 69);
                        encryptedStrings[44] = RuntimeText.unscramble("", (byte) 123, 69);
                        encryptedStrings[45] = LinkErrorText.unscramble("", (byte) 123, 69);
                        encryptedStrings[46] = LinkErrorText.unpack("", (byte) 123, 66);
                        encryptedStrings[47] = HelpText.decode("", (byte) 123, 65);
                        encryptedStrings[48] = MessageText.unpack("", (byte) 123, 66);
                        encryptedStrings[49] = SystemText.unpack("", (byte) 123, 66);
                        encryptedStrings[50] = DetailText.decode("", (byte) 123, 65);
                        encryptedStrings[51] = HelpText.decode("", (byte) 123, 65);
                        encryptedStrings[52] = StartupText.unpack("", (byte) 123, 66);
                        encryptedStrings[53] = PromptText.unscramble("", (byte) 123, 69);
                        encryptedStrings[54] = FooterText.unwrap("", (byte) 123, 68);
                        encryptedStrings[55] = SystemText.unshift("", (byte) 123, 70);
                        encryptedStrings[56] = PlatformText.unwrap("", (byte) 123, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = BannerText.decode("", (byte) 123, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = PropertyText.unwrap("", (byte) 123, 68);
                        break;
                    default:
                        break;
                }
            }
        }
        catch(Throwable throwable) {
            // Any failure here escapes class initialization and is wrapped by the JVM, which
            // leaves the class unusable.
            throw sneakyThrow(throwable);
        }
    }

    /**
     * Rethrows any Throwable without declaring it: the cast to T is erased, so checked exceptions
     * pass through as is. The RuntimeException return type lets callers write throw
     * sneakyThrow(e); the method never returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Each decryptStringN follows the same pattern: look up its linker cell, link a call site on
     * first use, then invoke the site's target with the index and key. This one uses cell 0, and
     * cell 1 is reserved for the shared bootstrap handle.
     */
    private static String decryptString0(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                // Passes the bootstrap handle, this class's lookup, an empty name and the (int,
                // long) String type. site() checks that the returned call site has exactly that
                // type.
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // A link error is cached too, so every later call throws the same error instead of
                // retrying the link.
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) String. The cast to
            // String supplies the return type, and site() checked the argument types when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Errors and exceptions thrown by the target reach the caller unchanged, without
            // wrapping.
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Looks up one static method of this class with bootstrapType's shape and caches the handle in
     * cell 1, so every call site shares one lookup.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(AntiBotPlugin.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError before it is
                // cached, so get() has only one error type to throw.
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        // If the lookup failed, this throws the cached error on every call; otherwise it returns
        // the same handle each time.
        return (MethodHandle) linked.get();
    }

    /**
     * The shape (Lookup, String, MethodType) returning Object is the parameter list site()
     * provides when it invokes the bootstrap handle.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The exact type every decryptString wrapper invokes, and the type site() requires the linked
     * target to have.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * From here on, decryptStringN uses cell N + 1, because cell 1 holds the bootstrap handle. For
     * example, this wrapper uses cell 2.
     */
    private static String decryptString1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString2(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString3(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(4, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString4(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(5, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString5(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(6, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString6(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(7, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString7(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(8, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString8(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(9);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(9, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString9(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(10);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(10, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString10(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(11);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(11, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString11(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(12);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(12, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString12(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(13);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(13, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString13(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(14);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(14, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString14(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(15);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(15, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString15(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(16);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(16, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString16(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(17);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(17, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(17, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString17(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(18);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(18, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(18, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * The first message of the captcha-failure report is read through cell 19. Its link happens
     * only on that failure path, so a link error here surfaces only when captcha generation fails.
     */
    private static String decryptString18(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(19);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(19, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(19, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString19(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(20);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(20, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(20, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString20(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(21);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(21, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(21, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString21(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(22);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(22, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(22, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString22(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(23);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(23, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(23, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString23(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(24);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(24, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(24, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString24(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(25);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(25, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(25, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString25(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(26);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(26, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(26, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString26(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(27);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(27, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(27, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString27(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(28);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(28, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(28, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString28(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(29);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(29, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(29, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString29(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(30);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(30, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(30, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString30(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(31);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(31, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(31, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString31(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(32);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(32, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(32, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString32(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(33);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(33, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(33, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString33(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(34);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(34, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(34, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString34(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(35);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(35, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(35, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString35(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(36);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(36, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(36, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString36(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(37);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(37, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(37, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString37(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(38);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(38, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(38, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Produces the prefix that the lowercased system property is tested against to decide whether
     * the extra block of error lines is printed.
     */
    private static String decryptString38(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(39);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(39, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(39, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString39(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(40);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(40, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(40, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString40(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(41);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(41, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(41, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString41(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(42);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(42, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(42, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString42(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(43);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(43, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(43, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString43(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(44);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(44, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(44, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString44(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(45);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(45, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(45, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString45(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(46);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(46, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(46, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString46(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(47);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(47, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(47, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString47(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(48);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(48, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(48, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString48(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(49);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(49, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(49, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString49(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(50);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(50, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(50, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString50(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(51);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(51, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(51, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString51(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(52);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(52, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(52, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString52(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(53);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(53, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(53, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString53(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(54);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(54, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(54, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString54(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(55);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(55, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(55, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptString55(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(56);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(56, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(56, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * The last wrapper uses cell 57. That is why cells has 58 slots: 57 call sites plus the
     * bootstrap handle.
     */
    private static String decryptString56(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(57);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(57, CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(57, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Write-once holder for either a linked value or the LinkageError from linking it. It is
     * stored in a fixed-size atomic array so each link result is computed, or at least published,
     * once.
     */
    private static final class CallSiteLinker {
        /**
         * 58 cells: index 0 and 2 to 57 for the call sites, and index 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(58);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet only installs into an empty cell. If two threads link at once, the first
         * to publish wins and both return the winner's holder, so every caller sees the same site
         * or the same error.
         */
        static CallSiteLinker keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinker(value, error));
            return cells.get(index);
        }

        /**
         * Throws the stored error if linking failed; otherwise returns the linked value.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap handle with the fixed arguments and checks that it produced a
         * CallSite whose target type equals the requested type. Any failure becomes a
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... fixed) {
            Object made;
            try {
                made = bootstrap.invokeWithArguments(fixed);
                // The ClassCastException thrown here is not an Error, so the catch below wraps it
                // in BootstrapMethodError, which callers catch as a LinkageError.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // fixed[2] is the MethodType argument. Exact equality is needed because the
                // callers use invokeExact on the target.
                if (!((CallSite) made).getTarget().type().equals(fixed[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
        }

        static Object constant(MethodHandle bootstrap, Object... fixed) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) fixed[2]).invoke(bootstrap.invokeWithArguments(fixed));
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
         * Maps a reflective exception to the matching linkage error. An existing LinkageError
         * cause is returned as it is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException get their Error counterparts, and anything else gets
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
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

                // The new error's cause is the exception's own cause when it has one, and the
                // exception itself otherwise.
                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
        }

        /**
         * Same erasure trick as sneakyThrow: rethrows any Throwable unchecked so the wrappers can
         * write throw pass(thrown) without a throws clause.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable e) throws T {
            throw (T) e;
        }
    }
}

/*
 * Starts up and shuts down a group of components built around a ConnectionHandler. tick() installs
 * an API holder, logs a startup banner and stops early if the handler is inactive or blocked.
 * Otherwise it builds the stores, filter, rate limiter, challenge queue and validator in
 * dependency order, schedules the timed decoder and records whether a marker file exists. reset()
 * and onConnection() act on whichever components tick() created, so they null-check each one. Log
 * text comes from decryptSite methods, which lazily link cached CallSites; a() DES-decrypts the
 * Base64 table that the static initializer fills.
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

/**
 * Inherits delegate, getPermissions(), getCommandMap(), getLogger2(), getFile() and getListener()
 * from its supertypes, because none of them is declared here; tick() depends on all of them being
 * usable before it runs.
 */
public class AntiBotLauncher extends DelegatingProxy implements AddressCheck {
    /**
     * The handler given to the constructor. tick() asks it whether it is active or blocked, takes
     * its session and profile from it, and calls its disconnect() once startup completes.
     */
    private final ConnectionHandler bootstrap;
    /**
     * Stays null until tick() reaches the point where it assigns an AntiBotHandler built around
     * this launcher; early returns leave it null.
     */
    private VerificationListener eventBus;
    /**
     * Created in the constructor and never replaced. Its counters feed securityCheck, and the same
     * instance is handed to ConnectionFilter and SessionValidator, so all three share one set of
     * statistics.
     */
    private final BotStatistics playerTracker;

    /**
     * Built over playerTracker's counters at construction. It is exposed through getScheduler(),
     * not through a getter named after its type.
     */
    private final TrafficCountingHandler securityCheck;
    /**
     * Final and created in the constructor, so reset() can call stopTimer() on it without a null
     * check. tick() schedules it only after every other component exists.
     */
    private final TimedStringDecoder configManager;
    /**
     * The AttemptStore shared by ConnectionFilter, RateLimiter2, ChallengeQueue and
     * SessionValidator. It is created once per tick() before all of them, and reset() closes it.
     */
    private AttemptStore listener;
    /**
     * Null until tick() builds it. reset() disables its store instead of closing the filter
     * itself.
     */
    private ConnectionFilter connectionFilter;
    private ActionRegistry profileStore;
    /**
     * Taken from bootstrap.getProfile() near the end of tick(). It stays null if that call throws,
     * and reset() disposes it only when set.
     */
    private AntibotSession dataStore;
    private SessionValidator captchaService;
    /**
     * Built before SessionValidator, which receives it. onConnection() refreshes it, and reset()
     * closes it.
     */
    private ChallengeQueue networkGuard;
    /**
     * Its constructor can throw CaptchaGenerationException, in which case it stays null and tick()
     * builds none of the later components.
     */
    private RateLimiter2 taskManager;
    /**
     * False until a tick() run reaches its last statement. It then reflects whether the marker
     * file existed at that moment and is not rechecked afterwards.
     */
    private boolean verified;

    /**
     * Builds only the final fields. Every other component waits for tick(), so the getters return
     * null until tick() has got far enough.
     */
    public AntiBotLauncher(ConnectionHandler bootstrap) {
        this.playerTracker = new BotStatistics();
        this.securityCheck = new TrafficCountingHandler(playerTracker.getCounters());
        this.configManager = new TimedStringDecoder();
        this.bootstrap = bootstrap;
    }

    /**
     * Runs startup as one pass. Any Throwable, including the InterruptedException the sleeps can
     * throw, leaves through sneakyThrow unwrapped, even though tick() declares no checked
     * exceptions.
     */
    @Override
    public void tick() {
        try {
            // Installed first, ahead of the early returns, so the API holder receives this
            // launcher even when startup stops at an inactive or blocked handler.
            nAntiBotAPIHolder.init(new AntiBotApiImpl(this));

            // The mode is read only to pick the tail of the banner line below. Startup decisions
            // further down use getCommandMap().getMode() instead.
            SessionMode mode = getPermissions().getPermissions().getMode();
            // The prefix text is fetched once and reused for the seven banner lines that follow.
            // The last banner line is logged without it.
            String prefix = decryptSite0(Integer.reverse(0), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L));
            ErrorLogger.log(prefix + decryptSite1(32768 >>> 143 | 32768 << -143, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
            ErrorLogger.log(prefix + decryptSite2(Integer.reverse(1073741824), Long.reverse(-7018395331012687512L)));
            ErrorLogger.log(prefix + decryptSite3(Integer.reverse(-1073741824), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
            ErrorLogger.log(prefix + decryptSite4(Integer.reverse(536870912) & ((-1 >>> 247 | -1 << ~247 + 1) & ~0), Long.reverse(-7018395331012687512L)));
            ErrorLogger.log(prefix + decryptSite5(Integer.reverse(-1610612736), Long.reverse(-7018395331012687512L)));
            ErrorLogger.log(prefix + decryptSite6(Integer.reverse(1610612736), Long.reverse(-7018395331012687512L)));
            // Appends the delegate's version. When the mode is not DEFAULT, a second text plus the
            // mode itself follows; when it is DEFAULT, a different text follows. Only one of the
            // two sites is evaluated, and so linked, per call.
            ErrorLogger.log(prefix + decryptSite7(Integer.reverse(-536870912), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)) + delegate.getVersion() + (mode != SessionMode.DEFAULT ? decryptSite8(4 >>> 223 | 4 << -223, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)) + mode : decryptSite9(Integer.reverse(-1879048192), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L))));
            ErrorLogger.log(decryptSite10(320 >>> 165 | 320 << -165, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));

            // With an inactive handler, nothing is built. The launcher disconnects only when the
            // command map mode is DEFAULT; in any other mode it simply returns with all components
            // still null.
            if (!bootstrap.isActive()) {
                if (getCommandMap().getMode() == CacheMode.DEFAULT) disconnect();
                return;
            }
            // A blocked handler ends startup quietly, with no log lines and no disconnect, leaving
            // the lazily built fields null.
            if (bootstrap.isBlocked()) return;

            // When the version check matches, the info lines below are logged and the thread
            // sleeps for a fixed time. Startup then continues instead of returning.
            if (VersionInfo.isVersionMatched()) {
                ErrorLogger.logInfo(decryptSite11((46137344 >>> 86 | 46137344 << ~86 + 1) & ((-1 >>> 68 | -1 << ~68 + 1) & ~0), Long.reverse(-7018395331012687512L)));
                ErrorLogger.logInfo(decryptSite12(Integer.reverse(805306368), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                ErrorLogger.logInfo(decryptSite13(Integer.reverse(-1342177280), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)) + VersionInfo.getVersionInfo());
                ErrorLogger.logInfo(decryptSite14((1879048192 >>> 251 | 1879048192 << ~251 + 1) & ~0, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                ErrorLogger.logInfo(decryptSite15(Integer.reverse(-268435456), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                // The command map object is appended through its string conversion, so its
                // toString() decides what appears in the log.
                ErrorLogger.logInfo(decryptSite16(Integer.MIN_VALUE >>> 123 | Integer.MIN_VALUE << -123, Long.reverse(-7018395331012687512L)) + getCommandMap());
                ErrorLogger.logInfo(decryptSite17((2228224 >>> 113 | 2228224 << ~113 + 1) & (-1 >>> 249 | -1 << -249), Long.reverse(-7018395331012687512L)));
                // Blocks the thread that called tick() for the whole pause. An interrupt here
                // raises InterruptedException, which the outer catch rethrows unchanged.
                Thread.sleep(Long.reverse(1281274093986906112L));
            }

            // This one scheduler instance is passed to AttemptStore, ConnectionFilter and
            // RateLimiter2, so their scheduled work runs through the same object.
            TaskScheduler2 scheduler = getLogger2();
            delegate.registerListener(new AntiBotCommand2(), new ThrottledCheck[Integer.reverse(0)]);

            // Must be created before ConnectionFilter, RateLimiter2, ChallengeQueue and
            // SessionValidator, because each of them takes it as an argument.
            listener = new AttemptStore(scheduler);

            // Receives the data folder from getFile() together with the shared tracker and attempt
            // store.
            connectionFilter = new ConnectionFilter(getFile(), scheduler, playerTracker, listener);

            // The session is fetched once and given to both RateLimiter2 and SessionValidator, so
            // they work on the same PacketEncoder instance.
            PacketEncoder session = bootstrap.getSession();

            try {
                // This is the only constructor here that declares CaptchaGenerationException. The
                // catch below handles that type alone; any other exception escapes to the outer
                // catch.
                taskManager = new RateLimiter2(this, scheduler, listener, session);
            } catch (CaptchaGenerationException ex) {
                // The stack trace goes to standard error before the diagnostic lines go to
                // ErrorLogger.
                ex.printStackTrace();
                ErrorLogger.logError(decryptSite18((-2147483644 >>> 158 | -2147483644 << ~158 + 1) & ~0, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                ErrorLogger.logError(decryptSite19((2490368 >>> 209 | 2490368 << -209) & ~0, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                ErrorLogger.logError(decryptSite20((10485760 >>> 147 | 10485760 << ~147 + 1) & ~0, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                // Each System.getProperty call is given a default, which is returned when the
                // property is unset. The key and default texts come from neighbouring sites, so
                // one log line can link up to ten sites.
                ErrorLogger.logError(decryptSite21(Integer.reverse(-1476395008), Long.reverse(-7018395331012687512L))
                        + System.getProperty(decryptSite22(((352 >>> 132 | 352 << ~132 + 1) & ~0) & ((-1 >>> 77 | -1 << ~77 + 1) & ~0), Long.reverse(-7018395331012687512L)), decryptSite23(Integer.reverse(-402653184), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)))
                        + decryptSite24((6291456 >>> 146 | 6291456 << -146) & Integer.reverse(-1), Long.reverse(-7018395331012687512L))
                        + System.getProperty(decryptSite25(Integer.reverse(-1744830464), Long.reverse(-7018395331012687512L)), decryptSite26(Integer.reverse(1476395008), Long.reverse(-7018395331012687512L)))
                        + decryptSite27((27648 >>> 74 | 27648 << ~74 + 1) & ~0, Long.reverse(-7018395331012687512L))
                        + System.getProperty(decryptSite28((-1073741823 >>> 124 | -1073741823 << -124) & ~0, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)), decryptSite29(Integer.reverse(-1207959552), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)))
                        + decryptSite30(15 >>> 63 | 15 << -63, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                ErrorLogger.logError(decryptSite31(Integer.reverse(-134217728), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L))
                        + System.getProperty(decryptSite32((33554432 >>> 180 | 33554432 << ~180 + 1) & ~0, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)), decryptSite33((16896 >>> 105 | 16896 << -105) & (-1 >>> 204 | -1 << -204), Long.reverse(-7018395331012687512L))));
                ErrorLogger.logError(decryptSite34(Integer.reverse(1140850688), Long.reverse(-7018395331012687512L))
                        + System.getProperty(decryptSite35((-1946157056 >>> 122 | -1946157056 << -122) & ~0, Long.reverse(-7018395331012687512L)), decryptSite36(Integer.reverse(603979776), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L))));
                ErrorLogger.logError(decryptSite37(2368 >>> 166 | 2368 << ~166 + 1, Long.reverse(-7018395331012687512L)));
                // Lowercasing with Locale.ENGLISH keeps the prefix test independent of the default
                // locale. Under a Turkish locale, for example, "I" would lowercase to a dotless i.
                // Sites 39 and 40 are evaluated before site 38.
                if (System.getProperty(decryptSite39(Integer.reverse(1677721600), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)), decryptSite40(1308622848 >>> 25 | 1308622848 << ~25 + 1, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L))).toLowerCase(Locale.ENGLISH)
                        .startsWith(decryptSite38(Integer.reverse(335544320) & Integer.reverse(-1), Long.reverse(-7018395331012687512L)))) {
                    // The seven lines here are logged only when that property value starts with
                    // the compared text; the lines after the block are logged either way.
                    ErrorLogger.logError(decryptSite41(Integer.reverse(-1811939328), Long.reverse(-7018395331012687512L)));
                    ErrorLogger.logError(decryptSite42((168 >>> 226 | 168 << -226) & ~0, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                    ErrorLogger.logError(decryptSite43((176128 >>> 108 | 176128 << ~108 + 1) & ~0, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                    ErrorLogger.logError(decryptSite44(Integer.reverse(872415232), Long.reverse(-7018395331012687512L)));
                    ErrorLogger.logError(decryptSite45((11520 >>> 168 | 11520 << ~168 + 1) & ~0, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                    ErrorLogger.logError(decryptSite46(Integer.reverse(1946157056), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                    ErrorLogger.logError(decryptSite47(Integer.reverse(-201326592), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                }
                ErrorLogger.logError(decryptSite48((-2147483647 >>> 155 | -2147483647 << ~155 + 1) & ~0, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                ErrorLogger.logError(decryptSite49(Integer.reverse(-1946157056) & (-1 >>> 245 | -1 << ~245 + 1), Long.reverse(-7018395331012687512L)));
                ErrorLogger.logError(decryptSite50(Integer.reverse(1275068416), Long.reverse(-7018395331012687512L)));
                ErrorLogger.logError(decryptSite51(-872415232 >>> 58 | -872415232 << ~58 + 1, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                // Pauses before the possible disconnect and return, so the diagnostics above are
                // written out before shutdown.
                Thread.sleep(Long.reverse(913667774402789376L));
                // The same DEFAULT-mode rule as for an inactive handler decides whether to
                // disconnect. The attempt store and connection filter built above stay assigned.
                if (getCommandMap().getMode() == CacheMode.DEFAULT) disconnect();
                return;
            }
            // Needs this launcher and the shared attempt store, and must exist before
            // SessionValidator, which receives it.
            networkGuard = new ChallengeQueue(this, listener);
            eventBus = new AntiBotHandler(this);
            // Takes every component built so far. Moving it earlier in this method would hand it
            // null references.
            captchaService = new SessionValidator(playerTracker, listener, connectionFilter, networkGuard, taskManager, session);
            // Uses the inherited getListener(), which is a different accessor from this class's
            // getListener2() that returns the AttemptStore.
            profileStore = new ActionRegistry(getListener());

            // Gates the rest of startup. On failure it follows the DEFAULT-mode disconnect rule
            // and returns, leaving dataStore null and configManager unscheduled.
            if (!ConnectionState.check(this, Integer.reverse(Integer.MIN_VALUE) != 0)) {
                if (getCommandMap().getMode() == CacheMode.DEFAULT) disconnect();
                return;
            }

            try {
                // Catches every Throwable, Errors included, so any failure while obtaining the
                // profile ends startup here.
                dataStore = bootstrap.getProfile();
            } catch (Throwable ex) {
                ex.printStackTrace();
                ErrorLogger.logError(decryptSite52((436207616 >>> 151 | 436207616 << -151) & ~0, Long.reverse(-7018395331012687512L)));
                ErrorLogger.logError(decryptSite53(Integer.reverse(-1409286144), Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L)));
                ErrorLogger.logError(decryptSite54(Integer.reverse(1811939328), Long.reverse(-7018395331012687512L)) + getCommandMap() + decryptSite55(Integer.reverse(-335544320) & ((-1 >>> 247 | -1 << -247) & ~0), Long.reverse(-7018395331012687512L)));
                // Sleeps and then returns. Unlike the earlier failure paths, this one makes no
                // disconnect call.
                Thread.sleep(Long.reverse(1827335548805578752L));
                return;
            }

            // Reached only after every field above has been assigned, so the launcher passed in is
            // fully populated when it is scheduled.
            this.configManager.schedule(this);

            // The handler is disconnected only after all components are up and scheduling has
            // begun.
            bootstrap.disconnect();
            // The file name is resolved against the data folder from getFile(). exists() returns
            // false both when the file is missing and when its presence cannot be determined.
            verified = new File(getFile(), decryptSite56(896 >>> 196 | 896 << -196, Long.reverse(1628515953538664808L) ^ Long.reverse(-8646911284551352320L))).exists();
        } catch (Throwable thrown) {
            // Rethrows the original Throwable, so callers see the real exception type and not a
            // wrapper.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Plaintext cache filled by a(), indexed the same way as encodedCache. A null slot means that
     * entry has not been decrypted yet.
     */
    private static String[] decryptedCache;
    /**
     * Base64 ciphertext entries written by initStrings() during class initialization and read by
     * a() on each cache miss.
     */
    private static String[] encodedCache;
    /**
     * Set inside initStrings() and used only there to derive a key.
     */
    private static long stringKeySeed;

    // Looked up by name from bootstrapCallSite; decrypts and caches one string of the table.
    private static String a(int stringID, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's salt is folded into the key. The cache is keyed by stringID alone, though,
        // so whichever salt the first call for an index uses decides the text stored for it.
        long keyLong = salt ^ 0x11L ^ 0x2b948ec79e206f8fL;

        // There is no locking. Two threads that miss on the same index may both decrypt it, and
        // the later write replaces the earlier one in the slot.
        if (decryptedCache[stringID] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;

            try {
                // A fresh Cipher and SecretKeyFactory are obtained on every miss and never shared,
                // so concurrent misses do not share cipher state.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC3.decodeA("", (byte) 72, 65));
            }

            // Splits keyLong into eight big-endian bytes. For example, 0x0102030405060708L gives
            // bytes 01 through 08, with byte 0 taken from the top eight bits.
            byte[] keyByte = new byte[8];
            keyByte[0] = (byte) (keyLong >>> 56);

            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 moves byte i to the top; the unsigned shift right by 56
                // then isolates it. For i = 2 and the example above, the result is 0x03.
                keyByte[i] = (byte) (keyLong << (i * 8) >>> 56);
            }

            // Uses an all-zero eight-byte IV. DESKeySpec reads the first eight bytes of keyByte.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyByte)), new IvParameterSpec(new byte[8]));
            // Decodes Base64 first, so a malformed table entry fails here with
            // IllegalArgumentException. A wrong key or corrupt data surfaces as
            // BadPaddingException, which this method declares.
            decryptedCache[stringID] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedCache[stringID])), StandardCharsets.UTF_8);
        }

        // Returns the cached string on every call after the first one for that index.
        return decryptedCache[stringID];
    }

    public boolean isVerified() {
        // Stays false when tick() returned early or threw before its final statement.
        return this.verified;
    }

    /**
     * Called once from the static initializer after both arrays are allocated. It only fills
     * encodedCache; decryption waits until a() is asked for an index.
     */
    private static void initStrings() {
        try {
            stringKeySeed = 1626183837226998120L;

            long keyLong = stringKeySeed ^ 0x2b948ec79e206f8fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyByte = new byte[8];
            keyByte[0] = (byte) (keyLong >>> 56);

            for (int i = 1; i < 8; i++) {
                keyByte[i] = (byte) (keyLong << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyByte)), new IvParameterSpec(new byte[8]));
            int maxString = 1;

            for (int i = 0; i < maxString; i++) {
                switch (i) {
                    // Fills slots 0 through 56, which is 57 entries, so both arrays must have at
                    // least that many slots or this throws during class initialization.
                    case 0:
                        // Each entry comes from a decoder helper call, and nothing here checks the
                        // result. A bad entry only shows up later, when a() Base64-decodes it.
                        encodedCache[0] = StringDecoderD3.decodeD("", (byte) 60, 68);
                        encodedCache[1] = StringDecoderC2.decodeD("", (byte) 60, 68);
                        encodedCache[2] = StringDecoderC2.decodeB("", (byte) 60, 66);
                        encodedCache[3] = StringDecoderC2.decodeE("", (byte) 60, 69);
                        encodedCache[4] = DescriptorDecoder2.decodeE("", (byte) 60, 69);
                        encodedCache[5] = StringDecoderH2.decodeC("", (byte) 60, 67);
                        encodedCache[6] = StringDecoderB4.decodeA("", (byte) 60, 65);
                        encodedCache[7] = StringDecoderD2.decodeD("", (byte) 60, 68);
                        encodedCache[8] = ErrorMessageDecoder.decodeE("", (byte) 60, 69);
                        encodedCache[9] = StringDecoderA2.decodeF("", (byte) 60, 70);
                        encodedCache[10] = StringDecoderE2.decodeC("", (byte) 60, 67);
                        encodedCache[11] = StringDecoder2.decodeA("", (byte) 60, 65);
                        encodedCache[12] = StringDecoderE2.decodeB("", (byte) 60, 66);
                        encodedCache[13] = StringDecoderH.decodeA("", (byte) 60, 65);
                        encodedCache[14] = ErrorMessageDecoder.decodeF("", (byte) 60, 70);
                        encodedCache[15] = StringDecoderI.decodeE("", (byte) 60, 69);
                        encodedCache[16] = StringDecoderB2.decodeD("", (byte) 60, 68);
                        encodedCache[17] = StringDecoderF2.decodeB("", (byte) 60, 66);
                        encodedCache[18] = StringDecoderC.decodeD("", (byte) 60, 68);
                        encodedCache[19] = DescriptorDecoder2.decodeC("", (byte) 60, 67);
                        encodedCache[20] = StringDecoderB4.decodeF("", (byte) 60, 70);
                        encodedCache[21] = StringDecoderN.decodeD("", (byte) 60, 68);
                        encodedCache[22] = StringDecoderE2.decodeC("", (byte) 60, 67);
                        encodedCache[23] = StringDecoderB3.decodeD("", (byte) 60, 68);
                        encodedCache[24] = StringDecoderC4.decodeF("", (byte) 60, 70);
                        encodedCache[25] = DebugMessages.decodeF("", (byte) 60, 70);
                        encodedCache[26] = StringDecoderH2.decodeB("", (byte) 60, 66);
                        encodedCache[27] = DebugMessages.decodeC("", (byte) 60, 67);
                        encodedCache[28] = DescriptorDecoder2.decodeA("", (byte) 60, 65);
                        encodedCache[29] = StringDecoderE.decodeD("", (byte) 60, 68);
                        encodedCache[30] = StringDecoderF2.decodeE("", (byte) 60, 69);
                        encodedCache[31] = StringDecoderH2.decodeF("", (byte) 60, 70);
                        encodedCache[32] = StringDecoderB2.decodeD("", (byte) 60, 68);
                        encodedCache[33] = StringDecoderB.decodeD("", (byte) 60, 68);
                        encodedCache[34] = DescriptorDecoder.decodeA("", (byte) 60, 65);
                        encodedCache[35] = StringDecoderB.decodeD("", (byte) 60, 68);
                        encodedCache[36] = StringDecoderN.decodeB("", (byte) 60, 66);
                        encodedCache[37] = StringDecoderE.decodeD("", (byte) 60, 68);
                        encodedCache[38] = StringDecoderH.decodeA("", (byte) 60, 65);
                        encodedCache[39] = DebugMessages.decodeF("", (byte) 60, 70);
                        encodedCache[40] = StringDecoderC4.decodeC("", (byte) 60, 67);
                        encodedCache[41] = StringDecoderB3.decodeC("", (byte) 60, 67);
                        encodedCache[42] = StringDecoderE.decodeD("", (byte) 60, 68);
                        encodedCache[43] = StringDecoderH2.decodeE("", (byte) 60, 69);
                        encodedCache[44] = StringDecoderE.decodeC("", (byte) 60, 67);
                        encodedCache[45] = StringDecoderB2.decodeA("", (byte) 60, 65);
                        encodedCache[46] = DescriptorDecoder2.decodeC("", (byte) 60, 67);
                        encodedCache[47] = StringDecoderC3.decodeC("", (byte) 60, 67);
                        encodedCache[48] = StringDecoderH2.decodeB("", (byte) 60, 66);
                        encodedCache[49] = StringDecoderD2.decodeB("", (byte) 60, 66);
                        encodedCache[50] = StringDecoderB5.decodeC("", (byte) 60, 67);
                        encodedCache[51] = StringDecoderC2.decodeC("", (byte) 60, 67);
                        encodedCache[52] = DescriptorDecoder2.decodeB("", (byte) 60, 66);
                        encodedCache[53] = StringDecoderA2.decodeC("", (byte) 60, 67);
                        encodedCache[54] = DebugMessages.decodeB("", (byte) 60, 66);
                        encodedCache[55] = StringDecoderH.decodeA("", (byte) 60, 65);
                        encodedCache[56] = StringDecoderD3.decodeC("", (byte) 60, 67);
                        break;
                    case 1:
                        encodedCache[0] = ErrorMessageDecoder.decodeE("", (byte) 60, 69);
                        encodedCache[1] = StringDecoderF2.decodeC("", (byte) 60, 67);
                        encodedCache[2] = StringDecoderC.decodeB("", (byte) 60, 66);
                        encodedCache[3] = StringDecoderD2.decodeB("", (byte) 60, 66);
                        encodedCache[4] = StringDecoderD.decodeA("", (byte) 60, 65);
                        encodedCache[5] = DescriptorDecoder.decodeB("", (byte) 60, 66);
                        encodedCache[6] = StringDecoderG.decodeA("", (byte) 60, 65);
                        encodedCache[7] = StringDecoderH.decodeC("", (byte) 60, 67);
                        encodedCache[8] = StringDecoderE2.decodeD("", (byte) 60, 68);
                        encodedCache[9] = StringDecoderD2.decodeC("", (byte) 60, 67);
                        encodedCache[10] = StringDecoderB2.decodeD("", (byte) 60, 68);
                        encodedCache[11] = StringDecoderN.decodeD("", (byte) 60, 68);
                        encodedCache[12] = StringDecoderB4.decodeD("", (byte) 60, 68);
                        encodedCache[13] = StringDecoderH2.decodeF("", (byte) 60, 70);
                        encodedCache[14] = StringDecoderA3.decodeD("", (byte) 60, 68);
                        encodedCache[15] = StringDecoderC2.decodeF("", (byte) 60, 70);
                        encodedCache[16] = StringDecoder2.decodeF("", (byte) 60, 70);
                        encodedCache[17] = StringDecoderF2.decodeE("", (byte) 60, 69);
                        encodedCache[18] = StringDecoder2.decodeC("", (byte) 60, 67);
                        encodedCache[19] = StringDecoderD.decodeD("", (byte) 60, 68);
                        encodedCache[20] = ErrorMessageDecoder.decodeF("", (byte) 60, 70);
                        encodedCache[21] = StringDecoderA.decodeF("", (byte) 60, 70);
                        encodedCache[22] = StringDecoderB5.decodeD("", (byte) 60, 68);
                        encodedCache[23] = StringDecoderC2.decodeC("", (byte) 60, 67);
                        encodedCache[24] = StringDecoderA4.decodeA("", (byte) 60, 65);
                        encodedCache[25] = StringDecoderA4.decodeF("", (byte) 60, 70);
                        encodedCache[26] = StringDecoderB4.decodeC("", (byte) 60, 67);
                        encodedCache[27] = StringDecoderB2.decodeB("", (byte) 60, 66);
                        encodedCache[28] = StringDecoderC4.decodeB("", (byte) 60, 66);
                        encodedCache[29] = DescriptorDecoder.decodeC("", (byte) 60, 67);
                        encodedCache[30] = StringDecoderA.decodeA("", (byte) 60, 65);
                        encodedCache[31] = StringDecoderH2.decodeD("", (byte) 60, 68);
                        encodedCache[32] = StringDecoderA3.decodeF("", (byte) 60, 70);
                        encodedCache[33] = StringDecoderE2.decodeB("", (byte) 60, 66);
                        encodedCache[34] = ErrorMessageDecoder.decodeB("", (byte) 60, 66);
                        encodedCache[35] = DescriptorDecoder2.decodeE("", (byte) 60, 69);
                        encodedCache[36] = StringDecoderB4.decodeD("", (byte) 60, 68);
                        encodedCache[37] = StringDecoderC4.decodeC("", (byte) 60, 67);
                        encodedCache[38] = ErrorMessageDecoder.decodeB("", (byte) 60, 66);
                        encodedCache[39] = StringDecoderA4.decodeE("", (byte) 60, 69);
                        encodedCache[40] = StringDecoderB3.decodeE("", (byte) 60, 69);
                        encodedCache[41] = StringDecoderC5.decodeC("", (byte) 60, 67);
                        encodedCache[42] = StringDecoderG.decodeA("", (byte) 60, 65);
                        encodedCache[43] = ErrorMessageDecoder.decodeE("", (byte) 60, 69);
                        encodedCache[44] = StringDecoderD3.decodeF("", (byte) 60, 70);
                        encodedCache[45] = StringDecoderA.decodeC("", (byte) 60, 67);
                        encodedCache[46] = StringDecoderH2.decodeC("", (byte) 60, 67);
                        encodedCache[47] = ErrorMessageDecoder.decodeB("", (byte) 60, 66);
                        encodedCache[48] = StringDecoderC2.decodeA("", (byte) 60, 65);
                        encodedCache[49] = StringDecoderD2.decodeC("", (byte) 60, 67);
                        encodedCache[50] = StringDecoderG.decodeA("", (byte) 60, 65);
                        encodedCache[51] = StringDecoderH.decodeB("", (byte) 60, 66);
                        encodedCache[52] = DescriptorDecoder2.decodeE("", (byte) 60, 69);
                        encodedCache[53] = StringDecoderD3.decodeC("", (byte) 60, 67);
                        encodedCache[54] = StringDecoderI.decodeF("", (byte) 60, 70);
                        encodedCache[55] = StringDecoderE.decodeA("", (byte) 60, 65);
                        encodedCache[56] = DescriptorDecoder.decodeD("", (byte) 60, 68);
                        break;
                    case 2:
                        encodedCache[0] = DescriptorDecoder2.decodeF("", (byte) 60, 70);
                        break;
                    case 4:
                        encodedCache[0] = StringDecoderG.decodeC("", (byte) 60, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // A throw here happens during static initialization, so the JVM wraps it in
            // ExceptionInInitializerError and the class cannot be used afterwards.
            throw sneakyThrow(thrown);
        }
    }

    public SessionValidator getCaptchaService() {
        // Null before tick() reaches the SessionValidator construction, or if startup stopped
        // earlier.
        return captchaService;
    }

    /**
     * Tears down whatever tick() built. Each component is null-checked because tick() can return
     * at several points, and the fields are not cleared afterwards, so the getters keep returning
     * the closed objects.
     */
    @Override
    public void reset() {
        // Stopped unconditionally, because the constructor always creates this object.
        configManager.stopTimer();
        // The rate limiter and filter built with the attempt store are shut down before the store
        // itself is closed on the next step.
        if (taskManager != null) {
            taskManager.close();
        }
        if (listener != null) {
            listener.close();
        }
        if (connectionFilter != null) {
            // Disables the store the filter exposes; the filter object stays referenced.
            connectionFilter.getStore().disable();
        }
        if (networkGuard != null) {
            networkGuard.close();
        }
        if (dataStore != null) {
            // Only set when bootstrap.getProfile() succeeded during tick().
            dataStore.dispose();
        }
    }

    public ConnectionHandler getBootstrap() {
        return this.bootstrap;
    }

    public AttemptStore getListener2() {
        // Returns the shared AttemptStore, or null before tick() creates it. This is separate from
        // the inherited getListener().
        return this.listener;
    }

    public RateLimiter2 getTaskManager() {
        // Null if tick() has not run or RateLimiter2 construction failed.
        return this.taskManager;
    }

    public VerificationListener getEventBus() {
        return this.eventBus;
    }

    public AntibotSession getDataStore() {
        // Null unless tick() got past the profile fetch.
        return this.dataStore;
    }

    public TimedStringDecoder getConfigManager() {
        // Never null, because the constructor creates it.
        return this.configManager;
    }

    public BotStatistics getPlayerTracker() {
        // Never null; the same instance whose counters back getScheduler().
        return this.playerTracker;
    }

    public TrafficCountingHandler getScheduler() {
        // Returns the TrafficCountingHandler built in the constructor over the tracker's counters.
        return this.securityCheck;
    }

    /**
     * Bootstrap-shaped method (Lookup, String, MethodType) returning Object. The name argument is
     * used only in the failure message; the target is found by a fixed name and a decoded
     * descriptor.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The descriptor is resolved with this class's loader. asType adapts the found method
            // to the requested site type and throws if the two are incompatible, which the catch
            // turns into a RuntimeException.
            MutableCallSite callSite = new MutableCallSite(lookup.findStatic(AntiBotLauncher.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderN.decodeD("", (byte) 97, 68), AntiBotLauncher.class.getClassLoader())).asType(type));
            return callSite;
        } catch (Exception exception) {
            // The message includes the requested name and type, and the original exception is kept
            // as its cause.
            throw new RuntimeException(StringDecoderC3.decodeE("", (byte) 97, 69) + name + StringDecoder2.decodeA("", (byte) 97, 65) + type.toString(), exception);
        }
    }

    public ActionRegistry getProfileStore() {
        // Null until tick() builds the ActionRegistry.
        return this.profileStore;
    }

    public ChallengeQueue getNetworkGuard() {
        // Null until tick() builds the ChallengeQueue.
        return this.networkGuard;
    }

    public ConnectionFilter getCaptchaRegistry() {
        // Returns the ConnectionFilter field; despite the getter's name, no separate registry
        // object exists.
        return this.connectionFilter;
    }

    @Override
    public void onConnection(AntiBotLauncher launcher) {
        if (captchaService != null) {
            captchaService.onConnection(launcher);
        }
        if (taskManager != null) {
            taskManager.onConnection(launcher);
        }
        if (networkGuard != null) {
            networkGuard.refresh();
        }
    }

    public long getStartTime() {
        // Wall-clock milliseconds captured when the instance was constructed, not when tick() ran.
        return startTime;
    }

    /**
     * The field initializer runs during construction, before the constructor body, so the value is
     * fixed once per instance.
     */
    private final long startTime = System.currentTimeMillis();

    static {
        // Both arrays get the same length, so one index addresses matching ciphertext and
        // plaintext slots.
        decryptedCache = new String[Integer.reverse(-1677721600)];
        encodedCache = new String[Integer.reverse(-1677721600)];

        // Must follow the two allocations, because initStrings() writes into encodedCache.
        initStrings();
    }

    /**
     * The type parameter is inferred as an unchecked type at the call site, so checked throwables
     * pass without a throws clause. The RuntimeException return type lets callers write throw
     * sneakyThrow(x); the method never returns normally.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Returns the string for an (index, key) pair through a CallSite linked on first use. It uses
     * cell 0 of Linkage.cells; the other decryptSite methods follow the same steps with their own
     * cells.
     */
    private static String decryptSite0(int index, long key) {
        // A null cell means no thread has linked this site yet. Once filled, the cell never
        // changes.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // Invokes the shared bootstrap handle with this class's lookup, a name and
                // siteType(). Linkage.site verifies that the resulting target type equals
                // siteType().
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                // A LinkageError is stored as well, so every later call rethrows the same error
                // without trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // The String cast fixes the invokeExact call type at (int, long)String. Without the
            // cast, the call would be typed as returning Object and invokeExact would throw
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows whatever the target or get() threw, unwrapped, including a stored
            // LinkageError.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap method once into cell 1. All 57 sites share it, so a failure here is
     * cached once and seen by all of them.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AntiBotLauncher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to LinkageError so that both failure kinds are
                // stored the same way and rethrown by get().
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // get() throws the stored error if resolution failed.
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the JVM bootstrap convention: lookup, name and requested type.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        // (int, long) returning String, which matches the decryptSite signatures, a()'s parameters
        // and the type Linkage.site insists on.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Cell 2. Supplies the first banner line, logged after the prefix on every tick().
     */
    private static String decryptSite1(int index, long key) {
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

    /**
     * Cell 3. The second banner line, logged after the prefix.
     */
    private static String decryptSite2(int index, long key) {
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

    /**
     * Cell 4. The third banner line.
     */
    private static String decryptSite3(int index, long key) {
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

    /**
     * Cell 5. The fourth banner line; its index argument is a masked expression, not a plain
     * reverse.
     */
    private static String decryptSite4(int index, long key) {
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

    /**
     * Cell 6. The fifth banner line.
     */
    private static String decryptSite5(int index, long key) {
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

    /**
     * Cell 7. The sixth banner line.
     */
    private static String decryptSite6(int index, long key) {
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

    /**
     * Cell 8. Opens the banner line that continues with delegate.getVersion().
     */
    private static String decryptSite7(int index, long key) {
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

    /**
     * Cell 9. Linked only when the mode is not DEFAULT; its text precedes the mode value.
     */
    private static String decryptSite8(int index, long key) {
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

    /**
     * Cell 10. Linked only when the mode is DEFAULT, as the alternative tail to cell 9.
     */
    private static String decryptSite9(int index, long key) {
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

    /**
     * Cell 11. The one banner line logged without the prefix.
     */
    private static String decryptSite10(int index, long key) {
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

    /**
     * Cell 12. The first info line of the version-matched branch, so it is linked only when that
     * check passes.
     */
    private static String decryptSite11(int index, long key) {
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

    /**
     * Cell 13. A version-matched info line.
     */
    private static String decryptSite12(int index, long key) {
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

    /**
     * Cell 14. Its text is followed by VersionInfo.getVersionInfo().
     */
    private static String decryptSite13(int index, long key) {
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

    /**
     * Cell 15. A version-matched info line.
     */
    private static String decryptSite14(int index, long key) {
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

    /**
     * Cell 16. A version-matched info line.
     */
    private static String decryptSite15(int index, long key) {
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

    /**
     * Cell 17. Its text is followed by the command map's string form.
     */
    private static String decryptSite16(int index, long key) {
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

    /**
     * Cell 18. The last info line before the pause in the version-matched branch.
     */
    private static String decryptSite17(int index, long key) {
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

    /**
     * Cell 19. The first error line after CaptchaGenerationException; on a normal start this cell
     * stays empty.
     */
    private static String decryptSite18(int index, long key) {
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

    /**
     * Cell 20. The second line of that failure report.
     */
    private static String decryptSite19(int index, long key) {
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

    /**
     * Cell 21. The third line of that failure report.
     */
    private static String decryptSite20(int index, long key) {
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

    /**
     * Cell 22. Starts the long report line that joins three property lookups.
     */
    private static String decryptSite21(int index, long key) {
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

    /**
     * Cell 23. Supplies a property key for System.getProperty, which throws when the key is null
     * or empty.
     */
    private static String decryptSite22(int index, long key) {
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

    /**
     * Cell 24. The default returned when the cell 23 property is unset.
     */
    private static String decryptSite23(int index, long key) {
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

    /**
     * Cell 25. Separator text between the first two property values.
     */
    private static String decryptSite24(int index, long key) {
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

    /**
     * Cell 26. The second property key on that line.
     */
    private static String decryptSite25(int index, long key) {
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

    /**
     * Cell 27. The default for the second property.
     */
    private static String decryptSite26(int index, long key) {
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

    /**
     * Cell 28. Separator text before the third property value.
     */
    private static String decryptSite27(int index, long key) {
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

    /**
     * Cell 29. The third property key on that line.
     */
    private static String decryptSite28(int index, long key) {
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

    /**
     * Cell 30. The default for the third property.
     */
    private static String decryptSite29(int index, long key) {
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

    /**
     * Cell 31. The closing text of the long report line.
     */
    private static String decryptSite30(int index, long key) {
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

    /**
     * Cell 32. Opens the next report line, which carries a single property value.
     */
    private static String decryptSite31(int index, long key) {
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

    /**
     * Cell 33. The property key for that line.
     */
    private static String decryptSite32(int index, long key) {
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

    /**
     * Cell 34. The default used when that property is unset.
     */
    private static String decryptSite33(int index, long key) {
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

    /**
     * Cell 35. Opens another one-property report line.
     */
    private static String decryptSite34(int index, long key) {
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

    /**
     * Cell 36. The property key for that line.
     */
    private static String decryptSite35(int index, long key) {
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

    /**
     * Cell 37. The default for that property.
     */
    private static String decryptSite36(int index, long key) {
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

    /**
     * Cell 38. The report line logged just before the property prefix test.
     */
    private static String decryptSite37(int index, long key) {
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

    /**
     * Cell 39. The prefix the lowercased property value is tested against with startsWith. It is
     * evaluated after cells 40 and 41.
     */
    private static String decryptSite38(int index, long key) {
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

    /**
     * Cell 40. The key of the property whose value decides whether the extra lines are logged.
     */
    private static String decryptSite39(int index, long key) {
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

    /**
     * Cell 41. The default for that property, so the test still runs when the property is unset.
     */
    private static String decryptSite40(int index, long key) {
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

    /**
     * Cell 42. The first extra line, linked only when the prefix test succeeds.
     */
    private static String decryptSite41(int index, long key) {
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

    /**
     * Cell 43. An extra line under the prefix test.
     */
    private static String decryptSite42(int index, long key) {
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

    /**
     * Cell 44. An extra line under the prefix test.
     */
    private static String decryptSite43(int index, long key) {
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

    /**
     * Cell 45. An extra line under the prefix test.
     */
    private static String decryptSite44(int index, long key) {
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

    /**
     * Cell 46. An extra line under the prefix test.
     */
    private static String decryptSite45(int index, long key) {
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

    /**
     * Cell 47. An extra line under the prefix test.
     */
    private static String decryptSite46(int index, long key) {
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

    /**
     * Cell 48. The last line inside the prefix-test block.
     */
    private static String decryptSite47(int index, long key) {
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

    /**
     * Cell 49. The first of four lines logged after the prefix test on every
     * CaptchaGenerationException.
     */
    private static String decryptSite48(int index, long key) {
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

    /**
     * Cell 50. A closing line of the failure report.
     */
    private static String decryptSite49(int index, long key) {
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

    /**
     * Cell 51. A closing line of the failure report.
     */
    private static String decryptSite50(int index, long key) {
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

    /**
     * Cell 52. The final report line before the pause and possible disconnect.
     */
    private static String decryptSite51(int index, long key) {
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

    /**
     * Cell 53. The first line logged when bootstrap.getProfile() throws.
     */
    private static String decryptSite52(int index, long key) {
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

    /**
     * Cell 54. The second line of the profile failure report.
     */
    private static String decryptSite53(int index, long key) {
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

    /**
     * Cell 55. The text placed before the command map in the profile failure line.
     */
    private static String decryptSite54(int index, long key) {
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

    /**
     * Cell 56. The text placed after the command map in that line.
     */
    private static String decryptSite55(int index, long key) {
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

    /**
     * Cell 57, the last cell. The name of the marker file under getFile() whose existence sets
     * verified.
     */
    private static String decryptSite56(int index, long key) {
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

    // Lazily links and caches the call sites and the bootstrap handle used by the decryptSite methods.
    private static final class Linkage {
        /**
         * 58 slots: cell 0 and cells 2 through 57 hold the sites of decryptSite0 to decryptSite56,
         * and cell 1 holds the bootstrap handle. Each slot is written at most once.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(58);
        /**
         * The linked object; null when linking failed. keep is always called with exactly one of
         * value or error set.
         */
        final Object value;
        /**
         * The cached failure. When it is non-null, get() throws it on every call.
         */
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the new entry only if the cell is still empty, and the current cell
         * content is then returned. When two threads link the same cell at once, both may run the
         * bootstrap, but both end up using the first stored entry.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Throws the stored error when present; otherwise returns the linked object.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] is the requested MethodType. The resulting CallSite's target must have
         * exactly that type, so the invokeExact in the decryptSite methods cannot fail on a type
         * mismatch.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // Any exception from the bootstrap, including the two checks below, is caught by
                // the Throwable clause and wrapped.
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged. A LinkageError is then cached by the caller's
                // catch, while any other Error propagates without being cached.
                throw error;
            } catch (Throwable thrown) {
                // BootstrapMethodError is a LinkageError, so the caller's catch caches wrapped
                // failures too.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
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

        /**
         * Converts a reflective failure into a LinkageError. For example, a NoSuchMethodException
         * with no cause becomes a NoSuchMethodError with the same message and the exception itself
         * as cause.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            // A cause that is already a LinkageError is returned as is, without a new wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // IncompatibleClassChangeError is the fallback; the three checks below replace it for
            // the matching exception types.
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
            // The new error was built without a cause, so initCause here succeeds. It records the
            // underlying cause when one exists, and otherwise the reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Uses the same generic rethrow as sneakyThrow, letting decryptSite methods write throw
         * pass(x) for any Throwable without declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

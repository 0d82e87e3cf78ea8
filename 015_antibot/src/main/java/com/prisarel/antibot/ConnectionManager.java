/*
 * Admits or refuses each incoming connection address by combining global attack state from
 * AntiBotGuard, the mode held by AntiBotManager, a per-address RateLimiter map and, in strict
 * mode, ConnectionTracker history. Addresses refused on the lockdown, throttled and tracker paths
 * are logged and, when a setting and IpBlockManager allow, queued as pending in IpBlockManager. A
 * timer started in the constructor sweeps stale limiters out of the map. Result booleans, log
 * parameters and timer intervals come from static fields set during class initialization, and log
 * text is decrypted lazily through per-method call sites cached in CallSiteCache.
 */
package com.prisarel.antibot;

import java.io.File;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionManager {

    private final AntiBotManager manager;
    /**
     * One limiter per address string as produced by AddressFormatter; ConcurrentHashMap lets the
     * timer's removeIf run while isAllowed, block and forget read and insert entries.
     */
    private final Map<String, RateLimiter> entries = new ConcurrentHashMap<>();
    /**
     * Kept as a field so computeIfAbsent reuses one function; the key is ignored, so every new
     * limiter starts the same regardless of address.
     */
    private final Function<String, RateLimiter> entryFactory = ip -> new RateLimiter();
    /**
     * Despite its name this holds the IpBlockManager built from the data folder; the refusal paths
     * and block() hand it addresses through addPending.
     */
    private final IpBlockManager decryptedCache;
    private final ConnectionTracker connectionTracker;

    /**
     * Initial delay of the sweep timer, in the TimeUnit chosen in the constructor; assigned here,
     * before the static block sets the matching period.
     */
    private static long cleanupDelay = Long.reverse(-1152921504606846976L);
    private static long cleanupPeriod;
    /**
     * Each of the following int results becomes the returned boolean at its use site, either by
     * comparing with zero or, where the code masks with 1, by testing only bit 0.
     */
    private static int limitedResult;
    private static int notLimitedResult;
    private static int nonInetResult;
    private static int lockdownAttackResult;
    private static int notWhitelistedResult;
    private static int whitelistedResult;
    private static int attackResult;
    private static int lockdownLogLevel;
    /**
     * Each prefix and suffix index/key pair selects a slot in the string tables and the key handed
     * to the decoder; the mask fields are combined into the index or key with AND or XOR at the
     * call site before decoding.
     */
    private static int lockdownPrefixIndex;
    private static int lockdownPrefixMask;
    private static long lockdownPrefixKey;
    private static int lockdownSuffixIndex;
    private static long lockdownSuffixKey;
    private static long lockdownSuffixMask;
    private static int lockdownLogArgs;
    private static int lockdownResult;
    private static int throttledLogLevel;
    private static int throttledPrefixIndex;
    private static long throttledPrefixKey;
    private static long throttledPrefixMask;
    private static int throttledSuffixIndex;
    private static long throttledSuffixKey;
    private static int throttledLogArgs;
    private static int throttledResult;
    private static int attackAcquireFlag;
    private static int exceededResult;
    private static int trackerLogLevel;
    private static int trackerPrefixIndex;
    private static long trackerPrefixKey;
    private static int trackerSuffixIndex;
    private static long trackerSuffixKey;
    private static int trackerLogArgs;
    private static int trackerResult;
    private static int attackAllowResult;
    private static int normalAcquireFlag;
    /**
     * Scales the rateLimitWindow setting into the same unit as differences of currentTimeMillis in
     * the sweep.
     */
    private static long millisPerSecond;
    private static int expiredResult;
    private static int keptResult;
    /**
     * decryptedCount sizes the cache of decoded strings and encryptedCount the table of encoded
     * inputs; both arrays are created in the static block before initStrings fills them.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static long stringKey;
    /**
     * Decoded text per index; a null slot means a() has not decoded that index yet.
     */
    private static String[] cause;
    private static String[] encryptedStrings;

    /**
     * Relies on cleanupPeriod and millisPerSecond, which class initialization sets before any
     * constructor can run; the timer lambda captures this instance's entries map.
     */
    public ConnectionManager(File dataFolder, TaskScheduler scheduler, AntiBotManager manager, ConnectionTracker connectionTracker) {
        this.manager = manager;
        this.connectionTracker = connectionTracker;
        this.decryptedCache = new IpBlockManager(dataFolder);
        TimeUnit timeUnit = TimeUnit.SECONDS;
        scheduler.runTimer(() -> {
            long currentTimeMillis = System.currentTimeMillis();
            // Recomputed on every run, so changes to rateLimitWindow or entryExpiry apply from the
            // next sweep without restarting the timer.
            long window = GuardSettings.rateLimitWindow.asInt() * millisPerSecond;
            int minCount = GuardSettings.entryExpiry.asInt();
            // An entry is dropped only when it is outside its current window and the time since
            // lastWindowStart is at least entryExpiry, compared unscaled; with entryExpiry 60000,
            // an elapsed 70000 removes a lapsed entry while an elapsed 50000 keeps it. Only bit 0
            // of the chosen result field counts.
            entries.values().removeIf(entry -> !entry.isWithinWindow(currentTimeMillis, window) && currentTimeMillis - entry.lastWindowStart >= minCount ? (expiredResult & 1) != 0 : (keptResult & 1) != 0);
        }, cleanupDelay, cleanupPeriod, timeUnit);
    }

    /**
     * Checks run in a fixed order: non-internet addresses, global attack detection, mode
     * escalation, lockdown, throttled entries, limiter acquisition with the strict-mode tracker
     * fallback, then plain limiting outside attack modes. recordTotal counts every call, including
     * those that return early.
     */
    public boolean isAllowed(SocketAddress socketAddr) {
        this.manager.recordTotal();
        // Addresses that are not InetSocketAddress have no IP to key on, so they get a fixed
        // result and never create a limiter.
        if (!(socketAddr instanceof InetSocketAddress)) {
            return nonInetResult != 0;
        }
        // A detected attack bypasses per-address limiting entirely: no limiter is created or
        // consulted, and the answer depends only on lockdown state and the whitelist.
        if (AntiBotGuard.isAttackDetected()) {
            if (this.manager.getState() == ConnectionMode.lockdown) {
                return lockdownAttackResult != 0;
            }
            if (AntiBotGuard.isWhitelistEnabled()) {
                boolean whitelisted = AntiBotGuard.isWhitelisted(((InetSocketAddress) socketAddr).getAddress());
                return whitelisted ? (whitelistedResult & 1) != 0 : (notWhitelistedResult & 1) != 0;
            }
            return attackResult != 0;
        }
        ConnectionMode mode = this.manager.getState();
        if (!mode.isAttackMode()) {
            // Once the manager's join total exceeds maxRequests the mode switches to encodedCount,
            // and the local variable is updated too, so the rest of this same call is judged under
            // the new mode.
            if (this.manager.getJoinTotal().get() > GuardSettings.maxRequests.asInt()) {
                mode = ConnectionMode.encodedCount;
                this.manager.setMode(mode);
            }
        } else if (mode == ConnectionMode.lockdown) {
            // In lockdown every connection is counted as verified and logged, and no limiter is
            // touched.
            this.manager.recordVerified();
            if (AntiBotGuard.isEnabled((byte) lockdownLogLevel)) {
                // The message is decoded prefix text, then the socket address, then decoded suffix
                // text, each through its own call site; the Object array has lockdownLogArgs empty
                // slots.
                ErrorReporter.log(decodeString0(lockdownPrefixIndex & lockdownPrefixMask, lockdownPrefixKey) + socketAddr
                        + decodeString1(lockdownSuffixIndex, lockdownSuffixKey ^ lockdownSuffixMask), new Object[lockdownLogArgs]);
            }
            // Queuing needs both the stringCount setting and an enabled IpBlockManager; otherwise
            // the refusal only logs.
            if (GuardSettings.stringCount.asBoolean() && this.decryptedCache.isEnabled()) {
                String ip = AddressFormatter.toAddressString(((InetSocketAddress) socketAddr).getAddress());
                this.decryptedCache.addPending(ip);
            }
            return lockdownResult != 0;
        }
        InetAddress address = ((InetSocketAddress) socketAddr).getAddress();
        String ip = AddressFormatter.toAddressString(address);
        // A limiter is created on first sight in every non-lockdown path, normal mode included,
        // which is why the constructor's sweep is needed to keep the map bounded.
        RateLimiter entry = this.entries.computeIfAbsent(ip, this.entryFactory);
        if (mode.isAttackMode()) {
            // The throttled mark is consulted only in attack modes; outside them a limiter marked
            // by block() is judged by tryAcquire alone.
            if (entry.throttled) {
                this.manager.recordVerified();
                if (AntiBotGuard.isEnabled((byte) throttledLogLevel)) {
                    ErrorReporter.log(decodeString2(throttledPrefixIndex, throttledPrefixKey ^ throttledPrefixMask) + socketAddr
                            + decodeString3(throttledSuffixIndex, throttledSuffixKey), new Object[throttledLogArgs]);
                }
                if (GuardSettings.stringCount.asBoolean() && this.decryptedCache.isEnabled()) {
                    this.decryptedCache.addPending(AddressFormatter.toAddressString(address));
                }
                return throttledResult != 0;
            }
            // The flag passed to tryAcquire differs by mode: attackAcquireFlag here,
            // normalAcquireFlag in the normal branch.
            boolean tryAcquire = entry.tryAcquire(attackAcquireFlag != 0);
            if (!tryAcquire) {
                // In strict mode a failed acquire is escalated only for addresses the tracker
                // already knows as pending or with a sustained window; unknown addresses fall
                // through to attackAllowResult.
                if (mode == ConnectionMode.strict) {
                    JoinTracker tracker = this.connectionTracker.getEntry(ip);
                    if (tracker != null && (tracker.isPending() || tracker.getWindow().isSustained())) {
                        if (AntiBotGuard.isEnabled((byte) trackerLogLevel)) {
                            ErrorReporter.log(decodeString4(trackerPrefixIndex, trackerPrefixKey) + socketAddr
                                    + decodeString5(trackerSuffixIndex, trackerSuffixKey), new Object[trackerLogArgs]);
                        }
                        if (GuardSettings.stringCount.asBoolean() && this.decryptedCache.isEnabled()) {
                            this.decryptedCache.addPending(ip);
                        }
                        this.manager.recordVerified();
                        return trackerResult != 0;
                    }
                }
                return attackAllowResult != 0;
            }
            return exceededResult != 0;
        } else {
            // Outside attack modes the limiter's own answer is returned directly.
            return entry.tryAcquire(normalAcquireFlag != 0);
        }
    }

    /**
     * Drops the limiter, including any throttled mark, so the next isAllowed for that key starts
     * fresh; the key must be in AddressFormatter's form to match.
     */
    public void forget(String str) {
        this.entries.remove(str);
    }

    /**
     * Reads without inserting, so querying an unknown address creates no entry; a missing entry
     * counts as not throttled.
     */
    public boolean isRateLimited(String str) {
        RateLimiter entry = this.entries.get(str);
        return entry != null && entry.throttled ? (limitedResult & 1) != 0 : (notLimitedResult & 1) != 0;
    }

    public IpBlockManager getDecryptedCache() {
        return this.decryptedCache;
    }

    /**
     * Creates the limiter if needed and marks it throttled at the current time, so later
     * attack-mode checks take the throttled branch; queuing follows the same setting as the
     * refusal paths.
     */
    public void block(String str) {
        this.entries.computeIfAbsent(str, this.entryFactory).throttle(System.currentTimeMillis());
        if (GuardSettings.stringCount.asBoolean() && this.decryptedCache.isEnabled()) {
            this.decryptedCache.addPending(str);
        }
    }

    // Decrypts and caches the string at the given index; looked up by the name "a" in bootstrap
    private static String a(int cipherIndex, long k) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed constants to form the 64-bit DES key material;
        // once an index is decoded, later calls return the cached text.
        long decodedKey = k ^ 0x3cL ^ 0x9568be3e947207b2L;
        if (cause[cipherIndex] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ArrayStringHelper.decodeA("", (byte) 119, 65));
            }
            byte[] keyEncoded = new byte[8];
            // Splits the key into eight bytes, most significant first: for 0x0102030405060708 the
            // first byte is 0x01, and at i = 3 the left shift by 24 leaves 0x04 in the top byte.
            keyEncoded[0] = (byte) (int) (decodedKey >>> 56L);
            for (int i = 1; i < 8; i++) {
                keyEncoded[i] = (byte) (int) (decodedKey << i * 8 >>> 56L);
            }
            // DESKeySpec takes the eight bytes as the key, and the IV is eight zero bytes.
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyEncoded)), new IvParameterSpec(new byte[8]));
            // Stored text is Base64, decoded to ciphertext, decrypted and read as UTF-8; the
            // result fills the cache slot.
            cause[cipherIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[cipherIndex])), StandardCharsets.UTF_8);
        }
        return cause[cipherIndex];
    }

    static {
        // These fields are set before initStrings because the arrays it writes into are sized from
        // decryptedCount and encryptedCount computed here.
        cleanupPeriod = Long.reverse(-1152921504606846976L);
        limitedResult = Integer.reverse(Integer.MIN_VALUE);
        notLimitedResult = (0 >>> 109 | 0 << ~109 + 1) & ~0;
        nonInetResult = (0 >>> 40 | 0 << -40) & ~0;
        lockdownAttackResult = Integer.reverse(Integer.MIN_VALUE);
        notWhitelistedResult = (8 >>> 131 | 8 << ~131 + 1) & ~0;
        whitelistedResult = Integer.reverse(0);
        attackResult = Integer.reverse(0);
        lockdownLogLevel = Integer.reverse(1073741824);
        lockdownPrefixIndex = (0 >>> 176 | 0 << -176) & ~0;
        lockdownPrefixMask = Integer.reverse(-1);
        lockdownPrefixKey = Long.reverse(-6543935829158128289L);
        lockdownSuffixIndex = Integer.reverse(Integer.MIN_VALUE);
        lockdownSuffixKey = Long.reverse(-7408626957613263521L);
        lockdownSuffixMask = Long.reverse(4323455642275676160L);
        lockdownLogArgs = 0 >>> 100 | 0 << -100;
        lockdownResult = (134217728 >>> 27 | 134217728 << -27) & ~0;
        throttledLogLevel = Integer.reverse(1073741824);
        throttledPrefixIndex = Integer.reverse(1073741824);
        throttledPrefixKey = Long.reverse(-7408626957613263521L);
        throttledPrefixMask = Long.reverse(4323455642275676160L);
        throttledSuffixIndex = 6 >>> 193 | 6 << ~193 + 1;
        throttledSuffixKey = Long.reverse(-6543935829158128289L);
        throttledLogArgs = Integer.reverse(0);
        throttledResult = Integer.reverse(Integer.MIN_VALUE);
        attackAcquireFlag = 134217728 >>> 27 | 134217728 << -27;
        exceededResult = Integer.reverse(Integer.MIN_VALUE);
        trackerLogLevel = 8 >>> 34 | 8 << ~34 + 1;
        trackerPrefixIndex = Integer.reverse(536870912);
        trackerPrefixKey = Long.reverse(-6543935829158128289L);
        trackerSuffixIndex = Integer.reverse(-1610612736);
        trackerSuffixKey = Long.reverse(-6543935829158128289L);
        trackerLogArgs = Integer.reverse(0);
        trackerResult = 536870912 >>> 157 | 536870912 << -157;
        attackAllowResult = Integer.reverse(0);
        normalAcquireFlag = Integer.reverse(0);
        millisPerSecond = Long.reverse(1711367858400788480L);
        expiredResult = Integer.reverse(Integer.MIN_VALUE);
        keptResult = (0 >>> 193 | 0 << ~193 + 1) & ~0;
        decryptedCount = (805306368 >>> 27 | 805306368 << -27) & ~0;
        encryptedCount = 98304 >>> 174 | 98304 << -174;
        cause = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Any failure here propagates out of class initialization, leaving the class unusable, so
        // later uses fail with NoClassDefFoundError.
        initStrings();
    }

    /**
     * Builds a cipher the same way as a() but from stringKey, then fills encryptedStrings slot by
     * slot through the switch keyed by the loop counter.
     */
    private static void initStrings() {
        try {
            stringKey = -385013259114974055L;
            // Only one fixed constant is XORed here, whereas a() also folds in the caller's key.
            long key = stringKey ^ 0x9568be3e947207b2L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            final SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyEncoded = new byte[8];
            keyEncoded[0] = (byte) (int) (key >>> 56L);
            for (int i = 1; i < 8; i++) {
                keyEncoded[i] = (byte) (int) (key << i * 8 >>> 56L);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyEncoded)), new IvParameterSpec(new byte[8]));
            for (int iterations = 0, maxIndex = 1; iterations < maxIndex; iterations++) {
                switch (iterations) {
                    case 0:
                        encryptedStrings[0] = DescriptorStrings.decodeA("", (byte) 124, 65);
                        encryptedStrings[1] = StringDecoder1.decodeF("", (byte) 124, 70);
                        encryptedStrings[2] = ExceptionMessageDecoder2.decodeC("", (byte) 124, 67);
                        encryptedStrings[3] = StringDecoder11.decodeC("", (byte) 124, 67);
                        encryptedStrings[4] = StringDecoder10.decodeA("", (byte) 124, 65);
                        encryptedStrings[5] = ExceptionMessageDecoder2.decodeD("", (byte) 124, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder14.decodeD("", (byte) 124, 68);
                        encryptedStrings[1] = DigestStringHelper.decodeF("", (byte) 124, 70);
                        encryptedStrings[2] = DescriptorStrings.decodeB("", (byte) 124, 66);
                        encryptedStrings[3] = StringDecoder16.decodeC("", (byte) 124, 67);
                        encryptedStrings[4] = CipherErrorStrings.decodeE("", (byte) 124, 69);
                        encryptedStrings[5] = ExceptionMessageDecoder1.decodeC("", (byte) 124, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder14.decodeF("", (byte) 124, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = ArrayStringHelper.decodeE("", (byte) 124, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets checked exceptions from the cipher setup leave this method unwrapped.
            throw rethrow(throwable);
        }
    }

    /**
     * The cast to T is erased at run time, so the original throwable is thrown unchanged; the
     * RuntimeException return type lets callers write throw rethrow(...) so the compiler sees the
     * path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Resolves a static method of this class by name and by a descriptor string decoded through
     * StringDecryptorB, adapts it to the requested site type with asType, and wraps it in a
     * MutableCallSite; siteKey appears only in the failure message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String siteKey, MethodType siteType) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(ConnectionManager.class, new String(new byte[] {
                        97
                    }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecryptorB.decodeD("", (byte) 3, 68),
                                    ConnectionManager.class.getClassLoader())).asType(siteType));
        } catch (Exception e) {
            // Any lookup or type failure becomes a RuntimeException whose message names the site
            // key and type, keeping the original as cause.
            throw new RuntimeException(DecryptionErrors.decodeC("", (byte) 3, 67)
                    + siteKey + ArrayStringHelper.decodeC("", (byte) 3, 67) + siteType.toString(), e);
        }
    }

    /**
     * Uses cell 0: the first call builds the call site through bootstrapHandle and createSite and
     * caches it; a LinkageError is cached too, so later calls rethrow it instead of retrying.
     */
    private static String decodeString0(int cipherIndex, long k) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null)
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(0, null, e);
            }
        try {
            // invokeExact needs exactly (int, long) returning String, which decodeSiteType
            // supplies and createSite checks against the target.
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable $raiseException) {
            throw CallSiteCache.pass($raiseException);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all six decode methods; reflective failures are
     * converted by failure() into a LinkageError and cached like any other link error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null)
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ConnectionManager.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(1, null, e);
            }
        return (MethodHandle) callSiteCache.get();
    }

    /**
     * Mirrors the bootstrap parameter list of Lookup, name and MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] {
            MethodHandles.Lookup.class,
            String.class,
            MethodType.class
        });
    }

    /**
     * Shared by every decode site; matches the (int, long) String signature of the decode methods.
     */
    private static MethodType decodeSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] {
            int.class,
            long.class
        });
    }

    /**
     * Same scheme as decodeString0 on cell 2; each decode method owns a separate cell, so each
     * keeps its own call site.
     */
    private static String decodeString1(int cipherIndex, long k) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null)
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(2, null, e);
            }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable $raiseException) {
            throw CallSiteCache.pass($raiseException);
        }
    }

    /**
     * Same scheme on cell 3.
     */
    private static String decodeString2(int cipherIndex, long k) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null)
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(3, null, e);
            }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable $raiseException) {
            throw CallSiteCache.pass($raiseException);
        }
    }

    /**
     * Same scheme on cell 4.
     */
    private static String decodeString3(int cipherIndex, long k) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(4);
        if (callSiteCache == null)
            try {
                callSiteCache = CallSiteCache.keep(4, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(4, null, e);
            }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable $raiseException) {
            throw CallSiteCache.pass($raiseException);
        }
    }

    /**
     * Same scheme on cell 5.
     */
    private static String decodeString4(int cipherIndex, long k) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(5);
        if (callSiteCache == null)
            try {
                callSiteCache = CallSiteCache.keep(5, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(5, null, e);
            }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable $raiseException) {
            throw CallSiteCache.pass($raiseException);
        }
    }

    /**
     * Same scheme on cell 6, the last slot of the seven-slot array.
     */
    private static String decodeString5(int cipherIndex, long k) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(6);
        if (callSiteCache == null)
            try {
                callSiteCache = CallSiteCache.keep(6, CallSiteCache.createSite(bootstrapHandle(), MethodHandles.lookup(), "", decodeSiteType()), null);
            } catch (LinkageError e) {
                callSiteCache = CallSiteCache.keep(6, null, e);
            }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(cipherIndex, k);
        } catch (Throwable $raiseException) {
            throw CallSiteCache.pass($raiseException);
        }
    }

    // Cache infrastructure for bootstrap method per-site
    private static final class CallSiteCache {
        /**
         * Slots 0 and 2 to 6 hold the six decode call sites and slot 1 the bootstrap handle, which
         * accounts for the size of seven.
         */
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(7);

        /**
         * Every keep call in this class passes null for one of the two, so get either returns the
         * value or throws the error.
         */
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored cell when threads race, and the re-read returns
         * that winner, so all callers share one call site or one error per slot.
         */
        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        /**
         * Rethrows the same stored error on every call, so a failed link stays failed.
         */
        Object get() {
            if (this.error != null)
                throw this.error;

            return this.value;
        }

        /**
         * args follow the bootstrap order of Lookup, name and type, so args[2] is the requested
         * MethodType; a result that is not a CallSite or whose target type differs is rejected,
         * Errors pass through, and other throwables become BootstrapMethodError.
         */
        static Object createSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();

                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();

                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Rejects handles with fewer than two parameters or without a leading Lookup, then runs
         * the bootstrap and passes its result through an identity handle on the Class in args[2],
         * which casts or unboxes it to that type.
         */
        static Object createConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();

                MethodHandle converter = MethodHandles.identity((Class<?>) args[2]);
                Object result = bootstrap.invokeWithArguments(args);

                return converter.invoke(result);
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        /**
         * Maps reflective exceptions to their linkage counterparts: an existing LinkageError cause
         * is returned as is; otherwise IllegalAccessException, NoSuchMethodException and
         * NoSuchFieldException get their matching errors, and anything else gets
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();

            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException)
                out = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException)
                out = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException)
                out = new NoSuchFieldError(e.getMessage());

            // The cause is the underlying cause when there is one, else the reflective exception
            // itself.
            out.initCause((e.getCause() == null) ? e : e.getCause());
            return out;
        }

        /**
         * Same erased-cast rethrow as the outer rethrow, so throwables caught around invokeExact
         * leave unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable $unpassable) throws T {
            throw (T) $unpassable;
        }
    }
}

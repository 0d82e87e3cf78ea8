/*
 * Decides for each incoming socket address whether a connection may go ahead, using a shared
 * ConnectionStats state, AntiBotFilter modes, a STRICT-mode session lookup and one RateLimiter2
 * per address string kept in a concurrent map. touch, forget and isPermitted work on the same map
 * by raw key, and a cleanup task scheduled in the constructor prunes idle entries from it. When
 * captcha and the CommandRunner are both enabled, refused or flagged addresses are passed to it.
 * Log texts come from a static table decrypted on demand by method a. Six linkedDecodeN helpers
 * reach a through call sites that are linked lazily and cached in CallSiteLinker.cells.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionGuard {

    /**
     * The int constants below are fixed at class load by rotations and bit reversals.
     * checkConnection and the cleanup predicate test each one either for being nonzero or for its
     * lowest bit, so each works as a fixed boolean or a small byte code.
     */
    private static final int logKeyA = (0 >>> 172 | 0 << ~172 + 1) & ~0;
    private static final int logKeyF = 8388608 >>> 247 | 8388608 << -247;
    private static final int logKeyE = (8192 >>> 44 | 8192 << ~44 + 1) & ~0;
    private static final int logKeyD = Integer.reverse(-1073741824);
    private static final int logKeyB = (65536 >>> 142 | 65536 << -142) & ~0;
    private static final int logKeyC = Integer.reverse(-1610612736);
    private static final int allowedResult = 32 >>> 101 | 32 << -101;
    private static final int keepEntryResult = Integer.reverse(0);
    private static final int pendingResult = (32768 >>> 111 | 32768 << -111) & ~0;
    private static final int logCodeB = Integer.reverse(1073741824);
    private static final int removeStaleResult = 524288 >>> 179 | 524288 << ~179 + 1;
    private static final int logCodeC = (16 >>> 67 | 16 << ~67 + 1) & ~0;
    private static final int verifiedResult = Integer.reverse(Integer.MIN_VALUE);
    private static final int limitReachedResult = (8192 >>> 237 | 8192 << -237) & ~0;
    private static final int emptyHostResult = Integer.reverse(0);
    private static final int defaultResult = Integer.reverse(0);
    private static final int permitAllResult = (0 >>> 204 | 0 << ~204 + 1) & ~0;
    private static final int limitFlag = Integer.reverse(Integer.MIN_VALUE);
    private static final int notWhitelistedResult = 262144 >>> 82 | 262144 << -82;
    private static final int logCodeA = Integer.reverse(1073741824);
    private static final int cleanupEnabled = (256 >>> 104 | 256 << ~104 + 1) & ~0;
    private static final int nonInetResult = Integer.reverse(0);
    private static final int fallbackResult = Integer.reverse(0);
    private static final int blockedSessionResult = (4194304 >>> 54 | 4194304 << -54) & ~0;
    private static final int rejectedResult = (16 >>> 36 | 16 << -36) & ~0;
    private static final int unknownAddressResult = (0 >>> 180 | 0 << ~180 + 1) & ~0;
    /**
     * Each log call passes (k ^ s1) ^ (k ^ s2), which equals s1 ^ s2 because k cancels out; for
     * example k=5, s1=3, s2=6 gives 6 ^ 3 = 5 = 3 ^ 6. So the int key only matters as the first
     * argument.
     */
    private static final long logSeedF = Long.reverse(-8382517204158740877L);
    private static final long logSeedJ = Long.reverse(-8382517204158740877L);
    private static final long logSeedE = Long.reverse(-5044031582654955520L);
    private static final long logSeedA = Long.reverse(-5044031582654955520L);
    private static final long logSeedI = Long.reverse(-5044031582654955520L);
    private static final long logSeedB = Long.reverse(-8382517204158740877L);
    private static final long logSeedK = Long.reverse(-8382517204158740877L);
    private static final long logSeedD = Long.reverse(-8382517204158740877L);
    private static final long logSeedC = Long.reverse(-5044031582654955520L);
    private static final long logSeedH = Long.reverse(-5044031582654955520L);
    /**
     * cleanupDelay and cleanupPeriod are handed to the scheduler in TimeUnit.SECONDS.
     */
    private static final long cleanupDelay = Long.reverse(-1152921504606846976L);
    private static final long logSeedL = Long.reverse(-5044031582654955520L);
    private static final long cleanupPeriod = Long.reverse(-1152921504606846976L);
    /**
     * Multiplied by Settings.cacheTimeout.value() to get the window length that the cleanup task
     * passes to isWithinWindow.
     */
    private static final long entryTimeoutScale = Long.reverse(1711367858400788480L);
    private static final int stringTableSize = (786432 >>> 81 | 786432 << ~81 + 1) & ~0;
    private static final int decodedTableSize = Integer.reverse(1610612736);
    /**
     * Set once by loadEncodedStrings before any decryption runs.
     */
    private static long decodeKey;
    /**
     * Cache of plaintexts, filled one slot at a time by a. A null slot means it has not been
     * decrypted yet.
     */
    private static String[] decodedStrings = new String[stringTableSize];
    /**
     * Base64 ciphertexts, written by loadEncodedStrings and read by a at the same index.
     */
    private static String[] encodedStrings = new String[decodedTableSize];
    /**
     * Keyed by address string. A ConcurrentHashMap lets connection threads and the cleanup task
     * add and remove entries at the same time.
     */
    private final Map<String, RateLimiter2> entries = new ConcurrentHashMap<>();
    /**
     * The factory ignores its key, so every new address gets a fresh, independent RateLimiter2.
     */
    private final Function<String, RateLimiter2> entryFactory = k -> new RateLimiter2();
    private final ConnectionStats sessions;
    private final MessageSink whitelist;
    private final CommandRunner fileStore;

    public boolean isPermitted(String address) {
        RateLimiter2 limiter = entries.get(address);
        // A missing entry and an inactive entry both fall back to the low bit of permitAllResult;
        // only an existing active entry uses allowedResult.
        return limiter != null && limiter.active ? (allowedResult & 1) != 0
                : (permitAllResult & 1) != 0;
    }

    // Call-site bootstrap: binds to the string decryptor "a" by name
    private static Object bootstrapDecoder(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method of this class with a type parsed from a descriptor string,
        // adapts it to the requested type with asType, and wraps it in a MutableCallSite.
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionGuard.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC2.decodeBlock("", (byte) 63, 66),
                            ConnectionGuard.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            // Any lookup or parse failure becomes a RuntimeException whose message includes the
            // requested name and type.
            throw new RuntimeException(KeyedTextDecoder.decodeFull("", (byte) 63, 70) + name
                    + ShiftTextDecoder.decodeChunk("", (byte) 63, 67) + type.toString(), ex);
        }
    }

    /**
     * Starts a new window at the current time on the entry for this exact string. checkConnection
     * keys by AddressFormatter.formatAddress, so callers must pass that same form to reach the
     * same entry.
     */
    public void touch(String address) {
        entries.computeIfAbsent(address, entryFactory)
                .startWindow(System.currentTimeMillis());
        // Both the captcha setting and the store must be enabled before the address is recorded.
        if (Settings.captchaSetting.isEnabled() && fileStore.isEnabled()) {
            fileStore.addEntry(address);
        }
    }

    public CommandRunner getFileStore() {
        return fileStore;
    }

    /**
     * Returns whether the connection goes ahead. Attack mode is checked first, then a global
     * counter check, then the per-address limiter and the STRICT session lookup.
     */
    public boolean checkConnection(SocketAddress remote) {
        // Refreshes before any state or counter is read, so the decisions below see current
        // values.
        sessions.refresh();
        // Addresses that are not InetSocketAddress are never looked up or counted and get the
        // fixed nonInetResult.
        if (!(remote instanceof InetSocketAddress)) {
            return nonInetResult != 0;
        }

        // In attack mode the per-address map is never touched; only the LOCKDOWN state and the
        // allowed-address list decide.
        if (AntiBotFilter.isAttackMode()) {
            if (sessions.getState() == ConnectionState.LOCKDOWN) {
                return blockedSessionResult != 0;
            }
            // With this flag on, the result depends only on whether AntiBotFilter lists the
            // address as allowed.
            if (AntiBotFilter.isVerboseLogging()) {
                return !AntiBotFilter.isAllowedAddress((((InetSocketAddress) remote).getAddress()))
                        ? (notWhitelistedResult & 1) != 0
                        : (unknownAddressResult & 1) != 0;
            }
            return fallbackResult != 0;
        }

        ConnectionState state = sessions.getState();
        // Outside pending states, a counter above the window setting moves the shared state to
        // ATTACK. For example, a setting of 100 and a counter of 101 switch it. The local variable
        // is updated too, so the checks below use the new state.
        if (!state.isPending()) {
            if (sessions.getCounter().get() > Settings.windowSetting.value()) {
                sessions.setState(state = ConnectionState.ATTACK);
            }
        } else if (state == ConnectionState.LOCKDOWN) {
            sessions.recordHandled();
            // Logging is throttled per code byte, so a flood of connections does not write one
            // line each.
            if (AntiBotFilter.checkRateLimit((byte) logCodeA)) {
                Logger3.log(linkedDecode0(logKeyA,
                        (logKeyA ^ logSeedK) ^ (logKeyA ^ logSeedA)) + remote
                        + linkedDecode1(logKeyF,
                        (logKeyF ^ logSeedJ) ^ (logKeyF ^ logSeedL)));
            }
            if (Settings.captchaSetting.isEnabled() && fileStore.isEnabled()) {
                String address = AddressFormatter.formatAddress(((InetSocketAddress) remote).getAddress());
                fileStore.addEntry(address);
            }
            return verifiedResult != 0;
        }
        // From here on every address gets a map entry, even if it is refused, and the cleanup task
        // later removes idle ones.
        InetAddress ip = ((InetSocketAddress) remote).getAddress();
        String address = AddressFormatter.formatAddress(ip);
        RateLimiter2 limiter = entries.computeIfAbsent(address, entryFactory);
        if (state.isPending()) {
            // An address whose limiter is already active is counted, logged and recorded, then
            // returns pendingResult without consuming the limiter.
            if (limiter.active) {
                sessions.recordHandled();
                if (AntiBotFilter.checkRateLimit((byte) logCodeB)) {
                    Logger3.log(linkedDecode2(logKeyE, (logKeyE ^ logSeedB) ^ (logKeyE ^ logSeedC))
                            + remote + linkedDecode3(logKeyD, (logKeyD ^ logSeedD) ^ (logKeyD ^ logSeedE)));
                }
                if (Settings.captchaSetting.isEnabled() && fileStore.isEnabled()) {
                    fileStore.addEntry(AddressFormatter.formatAddress(ip));
                }
                return pendingResult != 0;
            }
            // If tryAcquire reports true under limitFlag, the call ends with limitReachedResult
            // before any session lookup.
            if (limiter.tryAcquire(limitFlag != 0)) {
                return limitReachedResult != 0;
            }
            // Only the STRICT state checks stored sessions. A missing record, or one neither
            // blocked nor expired, falls through to emptyHostResult.
            if (state == ConnectionState.STRICT) {
                ClientRecord record = whitelist.getSession(address);
                if (record != null) {
                    if (record.isBlocked() || record.getInfo().isExpired()) {
                        if (AntiBotFilter.checkRateLimit((byte) logCodeC)) {
                            Logger3.log(linkedDecode4(logKeyB, (logKeyB ^ logSeedF) ^ (logKeyB ^ logSeedH))
                                    + remote + linkedDecode5(logKeyC,
                                    (logKeyC ^ logSeedI) ^ (logKeyC ^ logSeedJ)));
                        }
                        if (Settings.captchaSetting.isEnabled() && fileStore.isEnabled()) {
                            fileStore.addEntry(address);
                        }
                        sessions.recordHandled();
                        return rejectedResult != 0;
                    }
                }
            }
            return emptyHostResult != 0;
        }
        // In non-pending states the limiter alone decides, and its answer is returned directly.
        return limiter.tryAcquire(defaultResult != 0);
    }

    // Decrypts and caches the string at the given index; bound by name from bootstrapDecoder
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The per-call seed is XORed with two constants to form the key; different seeds give
        // different keys for the same index.
        long resolvedKey = seed ^ 0x5dL ^ 0x6f74cb36f16dcde2L;
        // Decryption happens at most once per slot while the slot stays filled; later calls return
        // the cached string.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ErrorMessages.decodeBlock("", (byte) 78, 66));
            }
            // Splits the 64-bit key big-endian into 8 bytes. For example, 0x0102030405060708 gives
            // 01, 02, …, 08, because i=1 shifts left 8 and then keeps the top byte, 0x02.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (resolvedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (resolvedKey << i * 8 >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // An all-zero 8-byte IV is used for every slot.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            // Base64-decodes the slot, decrypts it, reads the result as UTF-8 and stores it in the
            // cache.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Drops the entry for this exact key; the next checkConnection for the address creates a fresh
     * limiter.
     */
    public void forget(String address) {
        entries.remove(address);
    }

    /**
     * The store is built from dir, and the cleanup task starts here, so entries are pruned for the
     * whole life of the guard.
     */
    public ConnectionGuard(File dir, TaskScheduler2 scheduler, ConnectionStats info, MessageSink whitelist) {
        this.sessions = info;
        this.whitelist = whitelist;
        this.fileStore = new CommandRunner(dir);
        scheduler.schedule(cleanupEnabled != 0, () -> {
            // One timestamp is taken per run so every entry is judged against the same moment.
            long tick = System.currentTimeMillis();
            long expiryWindow = Settings.cacheTimeout.value() * entryTimeoutScale;
            int timeoutMillis = Settings.limitSetting.value();
            // An entry is removed only when it is outside its window and idle for at least the
            // limit setting. For example, tick 10000, lastTimestamp 4000 and a limit of 5000 gives
            // an idle time of 6000, which is ≥ 5000, so the entry is removed if its window has
            // also passed.
            entries.values().removeIf(entry ->
                    !entry.isWithinWindow(tick, expiryWindow) && tick - entry.lastTimestamp >= timeoutMillis
                            ? (removeStaleResult & 1) != 0
                            : (keepEntryResult & 1) != 0);
        }, cleanupDelay, cleanupPeriod, TimeUnit.SECONDS);
    }

    static {
        // Runs before any instance exists, so the encoded table is filled before a can be called.
        loadEncodedStrings();
    }

    /**
     * Derives the key from decodeKey the same way as a, without the per-call seed, and prepares a
     * cipher. With entryCount at 1 the loop body runs once, for i = 0, which fills slots 0 to 5.
     */
    private static void loadEncodedStrings() {
        try {
            long seed = -3575539968379267631L;
            decodeKey = seed;
            long resolvedKey = decodeKey ^ 0x6f74cb36f16dcde2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (resolvedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (resolvedKey << i * 8 >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            int entryCount = 1;
            int i = 0;
            while (i < entryCount) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = MessageStrings.decodeFull("", (byte) 50, 70);
                        encodedStrings[1] = ButtonStrings.decodeBlock("", (byte) 50, 66);
                        encodedStrings[2] = StringDecoderC2.decodeChunk("", (byte) 50, 67);
                        encodedStrings[3] = StringDecoderC2.decodeFull("", (byte) 50, 70);
                        encodedStrings[4] = Base64Decoder.decodeFull("", (byte) 50, 70);
                        encodedStrings[5] = StringDecoderB.decodeBlock("", (byte) 50, 66);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA.decodeFull("", (byte) 50, 70);
                        encodedStrings[1] = CipherStringsD.decodeChunk("", (byte) 50, 67);
                        encodedStrings[2] = StringDecoderC2.decodeChunk("", (byte) 50, 67);
                        encodedStrings[3] = BlockStringDecoder.decodeFull("", (byte) 50, 70);
                        encodedStrings[4] = ArrayTextDecoder.decodeFull("", (byte) 50, 70);
                        encodedStrings[5] = StringDecoderC.decodeChunk("", (byte) 50, 67);
                        break;
                    case 2:
                        encodedStrings[0] = ArrayTextDecoder.decodeFull("", (byte) 50, 70);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecryptorD.decodeChunk("", (byte) 50, 67);
                        break;
                    default:
                        break;
                }
                i++;
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    /**
     * The cast to T is erased at runtime, so t is thrown unchanged without being wrapped. The
     * RuntimeException return type only lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links its call site once in cell 0 through the shared bootstrap handle. A LinkageError is
     * stored in the cell, so every later call rethrows it instead of retrying.
     */
    private static String linkedDecode0(int p0, long p1) {
        CallSiteLinker site = CallSiteLinker.cells.get(0);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "",
                                stringType()),
                        null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int,long)String, which
            // CallSiteLinker.site checks at link time.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all six decode helpers. Reflective failures are
     * turned into LinkageErrors so they can be stored and rethrown like linking errors.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinker handle = CallSiteLinker.cells.get(1);
        if (handle == null) {
            try {
                handle = CallSiteLinker.keep(1,
                        MethodHandles.lookup()
                                .findStatic(ConnectionGuard.class,
                                        "",
                                        bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                handle = CallSiteLinker.keep(1,
                        null,
                        CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                handle = CallSiteLinker.keep(1,
                        null,
                        error);
            }
        }
        return (MethodHandle) handle.get();
    }

    /**
     * Matches bootstrapDecoder's signature (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class[] params = new Class[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Matches a's parameters and the linkedDecodeN signatures; the exact match is what invokeExact
     * and the check in site rely on.
     */
    private static MethodType stringType() {
        Class[] params = new Class[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    /**
     * Same scheme as linkedDecode0, using cell 2.
     */
    private static String linkedDecode1(int p0, long p1) {
        CallSiteLinker site = CallSiteLinker.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "",
                                stringType()),
                        null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same scheme, using cell 3.
     */
    private static String linkedDecode2(int p0, long p1) {
        CallSiteLinker site = CallSiteLinker.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "",
                                stringType()),
                        null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same scheme, using cell 4.
     */
    private static String linkedDecode3(int p0, long p1) {
        CallSiteLinker site = CallSiteLinker.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "",
                                stringType()),
                        null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same scheme, using cell 5.
     */
    private static String linkedDecode4(int p0, long p1) {
        CallSiteLinker site = CallSiteLinker.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(5,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "",
                                stringType()),
                        null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    /**
     * Same scheme, using cell 6.
     */
    private static String linkedDecode5(int p0, long p1) {
        CallSiteLinker site = CallSiteLinker.cells.get(6);
        if (site == null) {
            try {
                site = CallSiteLinker.keep(6,
                        CallSiteLinker.site(bootstrapHandle(),
                                MethodHandles.lookup(), "",
                                stringType()),
                        null);
            } catch (LinkageError error) {
                site = CallSiteLinker.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable t) {
            throw CallSiteLinker.pass(t);
        }
    }

    // Holds a lazily linked call site or handle, or the error raised while linking it
    private static final class CallSiteLinker {

        /**
         * Exactly one of value and error is meaningful; get checks the error first.
         */
        private final Object value;
        private final LinkageError error;
        /**
         * Seven slots: 0 and 2 to 6 for the six decode call sites, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<>(7);

        private CallSiteLinker(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static CallSiteLinker keep(int i, Object v, LinkageError e) {
            // Only the first writer to a slot wins. The returned holder is whatever the slot holds
            // afterwards, which may be another thread's result, so all callers share one outcome.
            cells.compareAndSet(i, null, new CallSiteLinker(v, e));
            return (CallSiteLinker) cells.get(i);
        }

        /**
         * A stored error is thrown again on every call, not just the first.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the factory, then requires a CallSite whose target type equals args[2], the
         * requested MethodType in (lookup, name, type) order. Errors pass through, and any other
         * throwable becomes a BootstrapMethodError.
         */
        @SuppressWarnings("UseSpecificCatch")
        static Object site(java.lang.invoke.MethodHandle factory, Object... args) {
            try {
                Object site = factory.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals((java.lang.invoke.MethodType) args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two bootstrap parameters with a Lookup first. It then runs the result
         * through identity for the class in args[2], which casts it to that class.
         */
        @SuppressWarnings("UseSpecificCatch")
        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the matching error type; for example,
         * NoSuchMethodException becomes NoSuchMethodError.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            LinkageError wrapped = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                wrapped = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                wrapped = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                wrapped = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original's cause, or the exception itself when it has
            // none.
            wrapped.initCause(error.getCause() == null ? error : error.getCause());
            return wrapped;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked, so invocation failures reach the caller
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

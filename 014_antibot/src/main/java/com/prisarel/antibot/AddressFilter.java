/*
 * Decides for each incoming connection whether its socket address should be blocked. It keeps one
 * RateLimiter per formatted address in a concurrent map and reads the shared BotDetectionTracker
 * state and the ProtocolUtil settings. shouldBlock is the main path: it counts the request,
 * returns early for non-IP addresses and proxy setups, then picks a branch by session state,
 * queuing blocked addresses to the CommandRunner store when saving is enabled. A scheduled task
 * prunes idle entries, and touch and remove let other code throttle or forget an address directly.
 * Log text comes from string slots decrypted lazily through call sites cached in CallSiteCell.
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

public class AddressFilter {
    private static int proxyLockdownResult;
    private static int desSeed;
    private static long sessionPrefixKey;
    private static int decryptedLength;
    private static int keptFlag;
    private static int notThrottledFlag;
    private static long throttledPrefixKey;
    private static int throttledLogArgs;
    private static int lockdownLogLevel;
    private static long lockdownPrefixKey;
    private static int sessionLogLevel;
    private static int encryptedLength;
    private static int strictAcquire;
    private static int lockdownResult;
    /**
     * Long.reverse moves the four set top bits of -2^60 to the bottom, so initialDelay is 15;
     * period is built the same way, so cleanup first runs after 15 seconds and then every 15
     * seconds.
     */
    private static long initialDelay = Long.reverse(-1152921504606846976L);
    private static int throttledResult;
    private static int nonInetResult;
    private static long period = Long.reverse(-1152921504606846976L);
    private static long throttledSuffixKey;
    private static int lockdownPrefixIndex;
    /**
     * Keyed by AddressFormatter output; computeIfAbsent on this ConcurrentHashMap creates at most
     * one RateLimiter per key even under concurrent calls.
     */
    private final Map<String, RateLimiter> entries = new ConcurrentHashMap<>();
    private final CommandRunner store;
    private static long cipherKey;
    private static int throttledSuffixIndex;
    private static int noArgs;
    private static long lockdownSuffixKey;
    private static int sessionPrefixIndex;
    /**
     * One shared factory instance, so each computeIfAbsent call reuses it instead of building a
     * new lambda.
     */
    private final Function<String, RateLimiter> entryFactory = key -> new RateLimiter();
    private final ConnectionTracker addressRules;
    private static long sessionSuffixKey;
    private static int lockdownSuffixIndex;
    private static int encryptedCount;
    private static int throttledPrefixIndex;
    private static int maskOne;
    private static int expiredFlag;
    private static int proxyPrivateResult;
    private static long lockdownSuffixMask;
    private final BotDetectionTracker context;
    private static int proxyPublicResult;
    private static int encryptedCapacity;
    /**
     * Holds Base64 ciphertext per slot; decryptedStrings caches the plaintext at the same index,
     * so both arrays must have the same length.
     */
    private static String[] encryptedStrings;
    private static long millisUnit;
    private static int sessionSuffixIndex;
    private static int emptyArgCount;
    private static int throttledLogLevel;
    private static long maskTwo;
    private static String[] decryptedStrings;
    private static int sessionLogArgs;
    private static int zeroInt;
    private static long throttledSuffixMask;

    // Plain constants hidden behind bit rotations and reversals
    static {
        // Integer.reverse moves bit 31 to bit 0, so desSeed is 1, while every reverse(0) below
        // stays 0.
        desSeed = Integer.reverse(Integer.MIN_VALUE);
        notThrottledFlag = Integer.reverse(0);
        nonInetResult = Integer.reverse(0);
        // Shift distances use only their low five bits, so 44 acts as 12 and -44 as 20: 4096 >>>
        // 12 is 1 and 4096 << 20 overflows to 0, giving 1.
        proxyLockdownResult = 4096 >>> 44 | 4096 << -44;
        proxyPublicResult = (128 >>> 167 | 128 << -167) & ~0;
        proxyPrivateResult = 0 >>> 46 | 0 << ~46 + 1;
        zeroInt = Integer.reverse(0);
        // 236 acts as 12 and -236 as 20, so 8192 >>> 12 gives 2 and the left shift overflows to 0;
        // lockdownLogLevel is 2.
        lockdownLogLevel = 8192 >>> 236 | 8192 << ~236 + 1;
        lockdownPrefixIndex = Integer.reverse(0);
        lockdownPrefixKey = Long.reverse(4867580555343146216L);
        // 159 acts as 31, so MIN_VALUE >>> 31 is 1 and MIN_VALUE << 1 is 0, giving suffix slot 1.
        lockdownSuffixIndex = Integer.MIN_VALUE >>> 159 | Integer.MIN_VALUE << ~159 + 1;
        lockdownSuffixKey = Long.reverse(1552931229598461160L);
        lockdownSuffixMask = Long.reverse(6196953087261802496L);
        noArgs = Integer.reverse(0);
        lockdownResult = (268435456 >>> 28 | 268435456 << -28) & ~0;
        // Reversing 2^30 moves bit 30 to bit 1, giving 2.
        throttledLogLevel = Integer.reverse(1073741824);
        throttledPrefixIndex = Integer.reverse(1073741824);
        throttledPrefixKey = Long.reverse(4867580555343146216L);
        // -2^30 has bits 31 and 30 set, which reverse to bits 0 and 1, giving slot 3.
        throttledSuffixIndex = Integer.reverse(-1073741824);
        throttledSuffixKey = Long.reverse(1552931229598461160L);
        throttledSuffixMask = Long.reverse(6196953087261802496L);
        throttledLogArgs = 0 >>> 54 | 0 << ~54 + 1;
        throttledResult = Integer.reverse(Integer.MIN_VALUE);
        strictAcquire = Integer.reverse(Integer.MIN_VALUE);
        maskOne = (32 >>> 101 | 32 << -101) & ~0;
        // 96 is a multiple of 32, so both shifts leave 2 unchanged and the OR is still 2.
        sessionLogLevel = 2 >>> 96 | 2 << -96;
        // 129 acts as 1, so 8 >>> 1 gives slot 4 and the left shift by 31 overflows to 0.
        sessionPrefixIndex = 8 >>> 129 | 8 << ~129 + 1;
        maskTwo = Long.reverse(1552931229598461160L);
        sessionPrefixKey = Long.reverse(6196953087261802496L);
        // 1310720 is 2^20 + 2^18; shifting right by 18 (210 mod 32) gives slot 5.
        sessionSuffixIndex = 1310720 >>> 210 | 1310720 << -210;
        sessionSuffixKey = Long.reverse(4867580555343146216L);
        sessionLogArgs = 0 >>> 220 | 0 << ~220 + 1;
        emptyArgCount = Integer.reverse(Integer.MIN_VALUE);
        encryptedCount = Integer.reverse(0);
        encryptedCapacity = (0 >>> 234 | 0 << ~234 + 1) & ~0;
        // The set bits 60 and 58 through 54 reverse to bits 3 and 5 through 9, which sum to 1000,
        // the seconds-to-milliseconds factor used by cleanup.
        millisUnit = Long.reverse(1711367858400788480L);
        expiredFlag = (67108864 >>> 250 | 67108864 << -250) & ~0;
        keptFlag = Integer.reverse(0);
        // 768 is 2^9 + 2^8, and shifting right by 7 gives 6; encryptedLength works out to 6 the
        // same way (2^26 + 2^25 shifted by 24).
        decryptedLength = 768 >>> 39 | 768 << ~39 + 1;
        encryptedLength = (100663296 >>> 120 | 100663296 << -120) & ~0;
        // With six slots, valid indices are 0 to 5, which covers the slot constants passed by the
        // log calls: 0 and 1 for lockdown, 2 and 3 for throttled, 4 and 5 for session.
        decryptedStrings = new String[decryptedLength];
        encryptedStrings = new String[encryptedLength];
        // Must run after both arrays are allocated, since it writes into encryptedStrings.
        initStrings();
    }

    /**
     * Drops the limiter, so the next shouldBlock for this key starts from a fresh RateLimiter and
     * an unthrottled state.
     */
    public void remove(String key) {
        this.entries.remove(key);
    }

    private static void initStrings(){
        try
        {
            AddressFilter.cipherKey = 1672466302133383592L;
            long desKey = AddressFilter.cipherKey ^ 0xCB3FCFE3ED896FD6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits desKey big-endian, most significant byte first; for 0x0102030405060708 the
            // loop yields bytes 1 through 8 in order.
            keyBytes[0] = (byte)((int)(desKey >>> 56));
            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte)((int)(desKey << i * 8 >>> 56));
            // Mode 2 is Cipher.DECRYPT_MODE, and the 8-byte zero IV matches the DES block size.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; ++round) {
                switch(round){
                    case 0:
                        // Round 0 fills all six encryptedStrings slots that a later decrypts by
                        // index.
                        AddressFilter.encryptedStrings[0] = StringDecoderF2.decode("", (byte)16, 67);
                        AddressFilter.encryptedStrings[1] = StringDecoderH.unmask("", (byte)16, 69);
                        AddressFilter.encryptedStrings[2] = DescriptorTextDecoder.decode("", (byte)16, 67);
                        AddressFilter.encryptedStrings[3] = StringDecoderE3.decode("", (byte)16, 67);
                        AddressFilter.encryptedStrings[4] = StringDecoderB.decode("", (byte)16, 67);
                        AddressFilter.encryptedStrings[5] = StringDecoderB2.decode("", (byte)16, 67);
                        break;
                    case 1:
                        AddressFilter.encryptedStrings[0] = DescriptorTextDecoder.unmask("", (byte)16, 69);
                        AddressFilter.encryptedStrings[1] = StringDecoderC2.decode("", (byte)16, 67);
                        AddressFilter.encryptedStrings[2] = StringDecoder13.decipher("", (byte)16, 66);
                        AddressFilter.encryptedStrings[3] = StringDecoderA.unmask("", (byte)16, 69);
                        AddressFilter.encryptedStrings[4] = StringDecryptorG.unscramble("", (byte)16, 65);
                        AddressFilter.encryptedStrings[5] = ByteStringDecoder.unscramble("", (byte)16, 65);
                        break;
                    case 2:
                        AddressFilter.encryptedStrings[0] = StringDecoderA.decrypt("", (byte)16, 68);
                        break;
                    case 4:
                        AddressFilter.encryptedStrings[0] = StringDecoderF3.decipher("", (byte)16, 66);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped; inside the static initializer any
            // non-Error then surfaces as ExceptionInInitializerError and class loading fails.
            throw sneakyThrow(thrown);
        }
    }

    public boolean isBlocked(String key) {
        RateLimiter entry = this.entries.get(key);
        // With desSeed at 1 and notThrottledFlag at 0, this is true only for an existing throttled
        // entry; an unknown key gives false without creating an entry.
        return entry != null && entry.throttled ? ((AddressFilter.desSeed & 1) != 0 ? true : false) : (AddressFilter.notThrottledFlag & 1) != 0;
    }

    public boolean shouldBlock(SocketAddress address) {
        // Counted before any early return, so every call adds to the request total, non-IP ones
        // included.
        this.context.onRequest();
        if (!(address instanceof InetSocketAddress)) {
            // nonInetResult is 0, so addresses that are not InetSocketAddress are never blocked.
            return AddressFilter.nonInetResult != 0;
        }
        // The proxy branch never reads or creates map entries.
        if (ProtocolUtil.isProxyEnabled()) {
            if (this.context.getCurrentState() == NetworkSession.LOCKDOWN) {
                return AddressFilter.proxyLockdownResult != 0;
            }
            if (ProtocolUtil.isAddressMode()) {
                // proxyPublicResult is 1 and proxyPrivateResult is 0, so public addresses are
                // blocked and private ones pass.
                return !ProtocolUtil.isPrivateAddress(((InetSocketAddress) address).getAddress()) ? (AddressFilter.proxyPublicResult & 1) != 0 : (AddressFilter.proxyPrivateResult & 1) != 0;
            }
            return AddressFilter.zeroInt != 0;
        } else {
            NetworkSession state = this.context.getCurrentState();
            if (!state.isConnected()) {
                // Only in a non-connected state: once the shared request count passes
                // MAX_REQUESTS, the tracker switches to UNDER_ATTACK and the local state follows,
                // so the later isConnected check sees the new state.
                if (this.context.getRequests().get() > ConfigKey.MAX_REQUESTS.getValue()) {
                    this.context.setState(state = NetworkSession.UNDER_ATTACK);
                }
            } else if (state == NetworkSession.LOCKDOWN) {
                this.context.onPing();
                if (ProtocolUtil.isLogEnabled((byte)AddressFilter.lockdownLogLevel)) {
                    // Uses slots 0 and 1 with an empty argument array, since noArgs is 0.
                    Logger2.log(decryptLinked0(AddressFilter.lockdownPrefixIndex, AddressFilter.lockdownPrefixKey) + address + decryptLinked1(AddressFilter.lockdownSuffixIndex, AddressFilter.lockdownSuffixKey ^ AddressFilter.lockdownSuffixMask), new Object[AddressFilter.noArgs]);
                }
                if (ConfigKey.SAVE_BLOCKED.isEnabled() && this.store.isEnabled()) {
                    String key = AddressFormatter.formatAddress(((InetSocketAddress) address).getAddress());
                    this.store.addPendingEntry(key);
                }
                return AddressFilter.lockdownResult != 0;
            }
            InetAddress address1 = ((InetSocketAddress) address).getAddress();
            String key = AddressFormatter.formatAddress(address1);
            // Creates the limiter on first sight of an address, in connected and non-connected
            // states alike.
            RateLimiter entry = this.entries.computeIfAbsent(key, this.entryFactory);
            if (state.isConnected()) {
                // A throttled address is blocked (throttledResult is 1), logged from slots 2 and
                // 3, and optionally saved.
                if (entry.throttled) {
                    this.context.onPing();
                    if (ProtocolUtil.isLogEnabled((byte)AddressFilter.throttledLogLevel)) {
                        Logger2.log(decryptLinked2(AddressFilter.throttledPrefixIndex, AddressFilter.throttledPrefixKey) + address + decryptLinked3(AddressFilter.throttledSuffixIndex, AddressFilter.throttledSuffixKey ^ AddressFilter.throttledSuffixMask), new Object[AddressFilter.throttledLogArgs]);
                    }
                    if (ConfigKey.SAVE_BLOCKED.isEnabled() && this.store.isEnabled()) {
                        this.store.addPendingEntry(AddressFormatter.formatAddress(address1));
                    }
                    return AddressFilter.throttledResult != 0;
                } else if (entry.tryAcquire(AddressFilter.strictAcquire != 0)) {
                    return AddressFilter.maskOne != 0;
                } else if (state == NetworkSession.STRICT) {
                    // In STRICT state a known session for the same key that is active or whose
                    // handler has listeners leads to a block, since emptyArgCount is 1.
                    PlayerSession session = this.addressRules.findEntry(key);
                    if (session != null && (session.isActive() || session.getHandler().hasListeners())) {
                        if (ProtocolUtil.isLogEnabled((byte)AddressFilter.sessionLogLevel)) {
                            Logger2.log(decryptLinked4(AddressFilter.sessionPrefixIndex, AddressFilter.maskTwo ^ AddressFilter.sessionPrefixKey) + address + decryptLinked5(AddressFilter.sessionSuffixIndex, AddressFilter.sessionSuffixKey), new Object[AddressFilter.sessionLogArgs]);
                        }
                        if (ConfigKey.SAVE_BLOCKED.isEnabled() && this.store.isEnabled()) {
                            this.store.addPendingEntry(key);
                        }
                        this.context.onPing();
                        return AddressFilter.emptyArgCount != 0;
                    }

                    // encryptedCount is 0, so this returns false.
                    return AddressFilter.encryptedCount != 0;
                }

                return AddressFilter.encryptedCount != 0;
            } else {
                // encryptedCapacity is 0, so outside connected states the result of
                // tryAcquire(false) is returned as is.
                return entry.tryAcquire(AddressFilter.encryptedCapacity != 0);
            }
        }
    }

    /**
     * Returns the same instance this filter writes pending entries to, so callers see those
     * entries.
     */
    public CommandRunner getStore() {
        return this.store;
    }

    public void touch(String key) {
        // Starts or restarts the throttle at the current time, creating the entry if needed, so
        // isBlocked(key) turns true afterward.
        this.entries.computeIfAbsent(key, this.entryFactory).startThrottle(System.currentTimeMillis());
        // Queued only when both the config switch and the store itself are enabled, matching
        // shouldBlock.
        if (ConfigKey.SAVE_BLOCKED.isEnabled() && this.store.isEnabled()) {
            this.store.addPendingEntry(key);
        }

    }

    // Decrypts and caches one indexed string; found by name from the call-site bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException{
        // Mixes the caller's key with two fixed constants; the matching key for each slot is the
        // one passed by the log calls.
        long desKey = key ^ 0x6AL ^ 0xCB3FCFE3ED896FD6L;
        // Decrypts each slot at most once on this path; later calls return the cached plaintext.
        if (AddressFilter.decryptedStrings[index] == null) {
            javax.crypto.Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC2.unmask("", (byte)108, 69));
            }
            byte[] keyBytes = new byte[8];
            // Same big-endian byte split as in initStrings.
            keyBytes[0] = (byte)((int)(desKey >>> 56));
            for (int i = 1; i < 8; ++i)
                keyBytes[i] = (byte)((int)(desKey << i * 8 >>> 56));
            cipher.init(2, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The stored text is Base64 of the ciphertext, so it is decoded before doFinal and the
            // plaintext is read as UTF-8.
            AddressFilter.decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AddressFilter.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return AddressFilter.decryptedStrings[index];
    }

    public AddressFilter(File botDataDirectory, TaskScheduler scheduler, BotDetectionTracker context, ConnectionTracker addressRules) {
        this.context = context;
        this.addressRules = addressRules;
        // Each filter builds its own store from the given data directory.
        this.store = new CommandRunner(botDataDirectory);
        scheduler.scheduleRepeating(() -> {
            long now = System.currentTimeMillis();
            // THROTTLE_WINDOW is scaled by millisUnit (1000); a value of 10 gives 10000.
            long windowMillis = ConfigKey.THROTTLE_WINDOW.getValue() * AddressFilter.millisUnit;
            int graceSeconds = ConfigKey.ENTRY_TIMEOUT.getValue();
            // An entry is removed only when it is no longer throttling and the time since
            // lastWindowStart reaches the ENTRY_TIMEOUT value; expiredFlag is 1 and keptFlag is 0,
            // so the ternary yields exactly that condition. ConcurrentHashMap views allow this
            // removal while shouldBlock inserts on other threads without
            // ConcurrentModificationException.
            this.entries.values().removeIf((entry) -> !entry.shouldThrottle(now, windowMillis)
                    && now - entry.lastWindowStart >= graceSeconds ? (AddressFilter.expiredFlag & 1) != 0 : (AddressFilter.keptFlag & 1) != 0);
        }, initialDelay, period, TimeUnit.SECONDS);
    }

    // Links the dynamic call sites to the string decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by a name built from bytes and by a decoded
            // descriptor, adapts it to the requested type with asType, and wraps it in a
            // MutableCallSite; any failure becomes a RuntimeException that names the requested
            // name and type.
            return new MutableCallSite(lookup.findStatic(AddressFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderH.unmask("", (byte)23, 69),
                    AddressFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorTextDecoder.reveal("", (byte)23, 70) + name
                    + StringDecoderF2.decipher("", (byte)23, 66) + type.toString(), e);
        }
    }

    /**
     * The cast to T is erased, so a checked throwable is rethrown without wrapping; the
     * RuntimeException return type lets callers write throw before the call.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable th) throws T {
        throw (T) th;
    }

    /**
     * Links cell 0 once: builds the call site through bootstrapHandle and caches it; a
     * LinkageError is cached in its place, so every later call rethrows the same error.
     */
    private static String decryptLinked0(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's static types (int, long) -> String to match decryptType
            // exactly, which the parameter types and the String cast provide.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle shared by all decrypt call sites; a reflective failure is
     * turned into a LinkageError and cached like any link error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(AddressFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the bootstrap signature (Lookup, String, MethodType) -> Object, or the lookup in
     * bootstrapHandle fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Both the requested call-site type and the check in site compare against this (int, long) ->
     * String type.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy linking as decryptLinked0, on cell 2; the other variants use cells 3 to 6, and
     * cell 1 stays reserved for the bootstrap handle.
     */
    private static String decryptLinked1(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decryptLinked2(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decryptLinked3(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decryptLinked4(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(5, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decryptLinked5(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(6, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each, keeping either the value or the link error
    private static final class CallSiteCell {
        /**
         * Seven cells cover index 0 and 2 to 6 for call sites plus 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(7);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first writer win; returning the stored cell
            // means racing threads all use the same site or the same error.
            cells.compareAndSet(cell, null, new CallSiteCell(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached link failure is rethrown on each access instead of retrying the link.
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Arguments are (lookup, name, type); a result that is not a CallSite or whose target type
         * differs from arguments[2] is rejected. Errors pass through unchanged and other
         * throwables are wrapped in BootstrapMethodError.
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
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // Requires at least two parameters with a Lookup first; the result is passed
                // through an identity handle of the class in arguments[2], so a value of the wrong
                // type fails the cast.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A cause that is already a LinkageError is returned as is; otherwise
            // IncompatibleClassChangeError is the default, replaced by the matching error for
            // access, method or field lookups.
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            } else {
                LinkageError out = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    out = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    out = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    out = new NoSuchFieldError(error.getMessage());
                }

                // The new error's cause is the original cause when present, otherwise the
                // reflective exception itself.
                out.initCause(error.getCause() == null ? error : error.getCause());
                return out;
            }
        }

        /**
         * Same erased-cast rethrow as sneakyThrow, so link-time throwables reach callers
         * unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T)error;
        }
    }
}

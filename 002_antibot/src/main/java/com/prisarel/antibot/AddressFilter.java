/*
 * Decides whether an incoming connection address is let through, using a shared service state, a
 * per-address throttle map and a firewall queue. allowConnection first counts the join. In
 * external mode it defers to whitelist rules; otherwise it moves the shared state to a challenge
 * when joins pass the configured limit, then asks a RequestThrottle keyed by the formatted IP.
 * Addresses refused during an active challenge are queued in FirewallManager when the firewall
 * setting and the store are both enabled. A scheduled sweep set up by the constructor removes
 * stale throttles. Log text comes from stored strings decrypted through lazily linked call sites
 * cached in CallSiteLinkage.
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

    private static int zeroCount;
    private static int flagMask;
    private static int blockedFlag;
    private static long keySeed;
    private static int ignoreFlag;
    private static long expiryWindow;
    private static int localFlag;
    private static int remoteFlag;
    /**
     * Set at declaration rather than in the static block; the constructor passes it as the first
     * timing argument of the sweep schedule.
     */
    private static long sweepInterval = Long.reverse(-1152921504606846976L);
    private static int skipFlag;
    private static int encodedCount;
    private static int hostFlag;
    private static int emptyFlag;
    private static long keyMaskA;
    private static long keyMaskB;
    private static int rejectFlag;
    private static int allowFlag;
    private static int passFlag;
    private static int cachedFlag;
    private static int bypassFlag;
    private static int sizeHint;
    private static long keyValue;
    private static int defaultAllow;
    private static int refreshFlag;
    private static long stableKey;
    /**
     * Base64 ciphertexts filled by initStrings; any index passed to a must be below the length
     * given to this array in the static block.
     */
    private static String[] encodedStrings;
    private static int logFlag;
    private static int logOffset;
    private static long keyValueB;
    private static long keyValueC;
    /**
     * Set at declaration like sweepInterval; the constructor passes it as the second timing
     * argument of the sweep schedule, in seconds.
     */
    private static long sweepPeriod = Long.reverse(-1152921504606846976L);
    private static int defaultFlag;
    private static int defaultFlag0;
    private static long scheduleKey;
    private static int logCode;
    private static int settingKey;
    private static int cacheSize;
    private static int settingLimit;
    private static int logLevel;
    private static int sizeZero;
    private static long ttlMultiplier;
    private static int noneFlag;
    private static int cachedDefault = 4096 >>> 108 | 4096 << -108;
    private static int purgeFlag;
    private static long keyValueE;
    private static long keyValueF;
    private static long keyValueG;
    /**
     * Per-index cache of decrypted text with cacheSize slots; a slot stays null until a decrypts
     * it.
     */
    private static String[] decryptCache;

    static {
        defaultFlag0 = (0 >>> 152 | 0 << ~152 + 1) & ~0;
        defaultAllow = 0 >>> 23 | 0 << -23;
        defaultFlag = Integer.reverse(Integer.MIN_VALUE);
        bypassFlag = Integer.reverse(Integer.MIN_VALUE);
        localFlag = (0 >>> 104 | 0 << ~104 + 1) & ~0;
        blockedFlag = (0 >>> 47 | 0 << -47) & ~0;
        logLevel = Integer.reverse(1073741824);
        settingKey = (0 >>> 16 | 0 << -16) & ~0;
        settingLimit = -1 >>> 7 | -1 << ~7 + 1;
        keyValueE = Long.reverse(-7548889397776944749L);
        remoteFlag = Integer.reverse(Integer.MIN_VALUE);
        scheduleKey = Long.reverse(-4234240072032259693L);
        expiryWindow = Long.reverse(5908722711110090752L);
        sizeZero = (0 >>> 128 | 0 << ~128 + 1) & ~0;
        allowFlag = (128 >>> 71 | 128 << ~71 + 1) & ~0;
        logCode = Integer.reverse(1073741824);
        flagMask = (1073741824 >>> 125 | 1073741824 << -125) & ~0;
        keyValueC = Long.reverse(-4234240072032259693L);
        keyValueB = Long.reverse(5908722711110090752L);
        hostFlag = Integer.reverse(-1073741824);
        keyMaskA = Long.reverse(-4234240072032259693L);
        keyValueG = Long.reverse(5908722711110090752L);
        zeroCount = Integer.reverse(0);
        passFlag = (4194304 >>> 54 | 4194304 << ~54 + 1) & ~0;
        ignoreFlag = (2048 >>> 171 | 2048 << -171) & ~0;
        cachedFlag = 65536 >>> 208 | 65536 << ~208 + 1;
        logFlag = Integer.reverse(1073741824);
        logOffset = 4194304 >>> 20 | 4194304 << ~20 + 1;
        keyValueF = Long.reverse(-4234240072032259693L);
        keyValue = Long.reverse(5908722711110090752L);
        sizeHint = Integer.reverse(-1610612736);
        stableKey = Long.reverse(-4234240072032259693L);
        keyMaskB = Long.reverse(5908722711110090752L);
        emptyFlag = Integer.reverse(0);
        rejectFlag = Integer.reverse(Integer.MIN_VALUE);
        noneFlag = 0 >>> 102 | 0 << -102;
        skipFlag = Integer.reverse(0);
        ttlMultiplier = Long.reverse(1711367858400788480L);
        purgeFlag = (65536 >>> 208 | 65536 << ~208 + 1) & ~0;
        refreshFlag = Integer.reverse(0);
        cacheSize = Integer.reverse(1610612736);
        encodedCount = Integer.reverse(1610612736);
        // Both arrays must exist before initStrings runs, since it writes encodedStrings slots and
        // a later reads both arrays by index.
        decryptCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initStrings();
    }

    /**
     * Returns true to admit the connection; every decision comes from a static flag field tested
     * against zero or its low bit, so the outcome of each branch is set in the static block.
     */
    public boolean allowConnection(SocketAddress address) {
        // Counted before any check, so every attempt, including non-inet addresses and later
        // refusals, feeds the join counter that the limit check below compares.
        context.recordJoin();

        // Addresses that are not InetSocketAddress have no IP to key a throttle on, so they get a
        // fixed answer and never touch the map.
        if (!(address instanceof InetSocketAddress)) {
            return defaultAllow != 0;
        }

        // In external mode the throttles and challenge states are skipped; only the BLOCK_ALL
        // state and the whitelist decide.
        if (ConnectionFilter.isExternalMode()) {
            if (context.getState() == ChallengeInfo.BLOCK_ALL) {
                return defaultFlag != 0;
            }
            if (ConnectionFilter.isWhitelistOnly()) {
                return ConnectionFilter.isWhitelisted(((InetSocketAddress) address).getAddress()) ? (localFlag & 1) != 0 : (bypassFlag & 1) != 0;
            }
            return blockedFlag != 0;
        }

        // Worked example: with connectionLimit 100, the first call that sees a join counter of 101
        // while the state is inactive stores TRIGGERED. The local variable is updated too, so this
        // same call takes the active-state checks below if TRIGGERED reports active.
        ChallengeInfo challenge = context.getState();
        if (!challenge.isActive()) {
            if (context.getJoinCounter().get() > ProviderRegistry.connectionLimit.getInt()) {
                challenge = ChallengeInfo.TRIGGERED;
                context.setState(challenge);
            }
        } else {
            if (challenge == ChallengeInfo.BLOCK_ALL) {
                context.recordDrop();
                // The level check comes first, so the message parts are decrypted and joined only
                // when that level is enabled.
                if (ConnectionFilter.isLogEnabled((byte) logLevel)) {
                    AppLogger.log(linkSite0(settingKey & settingLimit, keyValueE) + address + linkSite1(remoteFlag, scheduleKey ^ expiryWindow), new Object[sizeZero]);
                }
                // The host is queued for the firewall only when both the global setting and this
                // store are enabled; otherwise the refusal just counts as a drop.
                if (ProviderRegistry.firewallEnabled.getBoolean() && persistentStore.isEnabled()) {
                    String host = IpAddressFormatter.format(((InetSocketAddress) address).getAddress());
                    persistentStore.addPending(host);
                }
                return allowFlag != 0;
            }
        }

        InetAddress inetAddress = ((InetSocketAddress) address).getAddress();
        String key = IpAddressFormatter.format(inetAddress);
        // The first connection from an address creates its throttle. The key format from
        // IpAddressFormatter must match the keys given to removeEntry, touchEntry and isFlagged.
        RequestThrottle throttle = entries.computeIfAbsent(key, entryFactory);

        if (challenge.isActive()) {
            // An active throttle marks an address already caught, so during a challenge it is
            // refused, counted as a drop and queued without a new acquire.
            if (throttle.active) {
                context.recordDrop();
                if (ConnectionFilter.isLogEnabled((byte) logCode)) {
                    AppLogger.log(linkSite2(flagMask, keyValueC ^ keyValueB) + address + linkSite3(hostFlag, keyMaskA ^ keyValueG), new Object[zeroCount]);
                }
                if (ProviderRegistry.firewallEnabled.getBoolean() && persistentStore.isEnabled()) {
                    persistentStore.addPending(IpAddressFormatter.format(inetAddress));
                }
                return passFlag != 0;
            }
            // A successful acquire ends the check early, before the client-record lookup below.
            if (throttle.tryAcquire(ignoreFlag != 0)) {
                return cachedFlag != 0;
            }
            // Only in CHECK_PENDING is the client record consulted. A record that is enabled, or
            // whose own state is active, gets the address refused, queued and counted as a drop.
            if (challenge == ChallengeInfo.CHECK_PENDING) {
                LoginTimer timer = this.recordStore.getEntry(key);
                if (timer != null && (timer.isEnabled() || timer.getState().isActive())) {
                    if (ConnectionFilter.isLogEnabled((byte) logFlag)) {
                        AppLogger.log(linkSite4(logOffset, keyValueF ^ keyValue) + address + linkSite5(sizeHint, stableKey ^ keyMaskB), new Object[emptyFlag]);
                    }
                    if (ProviderRegistry.firewallEnabled.getBoolean() && persistentStore.isEnabled()) {
                        persistentStore.addPending(key);
                    }
                    context.recordDrop();
                    return rejectFlag != 0;
                }
            }
            return noneFlag != 0;
        }

        // With no active challenge, the throttle alone decides.
        return throttle.tryAcquire(skipFlag != 0);
    }

    // Resolved by name from createCallSite; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is folded with two constants, so each call site's key yields the DES
        // key for its own slot.
        long mixedKey = key ^ 0x4aL ^ 0xbb3fff49ee1ed3a7L;
        // Decryption happens once per slot. Later calls return the cached string without building
        // a cipher.
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception t) {
                throw new RuntimeException(LogTextDecoder.decrypt("", (byte) 66, 70));
            }
            // Splits the 64-bit key into eight big-endian bytes. Byte 0 is bits 63..56. For i = 3,
            // the left shift by 24 then unsigned shift by 56 leaves bits 39..32.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (mixedKey << (i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The Base64 text for the slot is decoded, decrypted
            // and read as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    /**
     * One shared factory, so every computeIfAbsent on entries creates a new RequestThrottle for a
     * missing key.
     */
    private final Function<String, RequestThrottle> entryFactory = key -> new RequestThrottle();
    private final FirewallManager persistentStore;
    private final ServiceContext context;
    private final ClientCache recordStore;
    /**
     * Used by connection threads and by the scheduled sweep, so it needs a concurrent map.
     */
    private final Map<String, RequestThrottle> entries = new ConcurrentHashMap<>();

    /**
     * After removal the next allowConnection for the key starts with a new throttle.
     */
    public void removeEntry(String key) {
        entries.remove(key);
    }

    /**
     * Creates the throttle if absent and starts it at the current time. When the firewall is
     * enabled, the key is also queued as pending.
     */
    public void touchEntry(String key) {
        entries.computeIfAbsent(key, entryFactory).start(System.currentTimeMillis());
        if (ProviderRegistry.firewallEnabled.getBoolean() && this.persistentStore.isEnabled()) {
            this.persistentStore.addPending(key);
        }
    }

    // Bootstrap for the string call sites: binds them to the decrypting method.
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Looks up a static method by a name and descriptor built at run time and adapts it with
        // asType to the requested call-site type. Any lookup failure becomes a RuntimeException
        // naming the site and its type.
        try {
            return new MutableCallSite(lookup.findStatic(AddressFilter.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ErrorStrings.unmask("", (byte) 23, 68),
                            AddressFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF.decrypt("", (byte) 23, 70) + name
                    + StringDecoderD3.unscramble("", (byte) 23, 69) + type.toString(), e);
        }
    }

    /**
     * Runs from the static block after both string arrays are allocated, and fills encodedStrings
     * before any a call reads it.
     */
    private static void initStrings() {
        try {
            keySeed = -3922825330281202525L;
            long masterKey = keySeed ^ 0xbb3fff49ee1ed3a7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (masterKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (masterKey << (i * 8) >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int branches = 1;
            for (int branch = 0; branch < branches; branch++) {
                switch (branch) {
                    case 0:
                        encodedStrings[0] = StringDecoderE3.decrypt("", (byte) 2, 70);
                        encodedStrings[1] = StringDecoderH.decrypt("", (byte) 2, 70);
                        encodedStrings[2] = StringDecoderE3.decode("", (byte) 2, 65);
                        encodedStrings[3] = StringDecoderA.decrypt("", (byte) 2, 70);
                        encodedStrings[4] = StringDecoderF2.decipher("", (byte) 2, 67);
                        encodedStrings[5] = StringDecoderTwo.decode("", (byte) 2, 65);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderA.decrypt("", (byte) 2, 70);
                        encodedStrings[1] = BlockDecoder.decode("", (byte) 2, 65);
                        encodedStrings[2] = StringDecoderB.decode("", (byte) 2, 65);
                        encodedStrings[3] = ExceptionMessageDecoder.unscramble("", (byte) 2, 69);
                        encodedStrings[4] = MessageDecoder.unscramble("", (byte) 2, 69);
                        encodedStrings[5] = ConfigStrings.unscramble("", (byte) 2, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder04.unmask("", (byte) 2, 68);
                        break;
                    case 4:
                        encodedStrings[0] = ConfigStrings.decode("", (byte) 2, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Passes any throwable out unchanged as unchecked, so class initialization fails
            // instead of leaving the string arrays partly filled.
            throw rethrow(t);
        }
    }

    public FirewallManager getPersistentStore() {
        return this.persistentStore;
    }

    /**
     * Uses get rather than computeIfAbsent, so asking about an unknown key adds no entry. The
     * answer depends on whether a throttle exists and is active.
     */
    public boolean isFlagged(String key) {
        RequestThrottle entry = entries.get(key);
        return entry != null && entry.active ? (cachedDefault & 1) != 0 : (defaultFlag0 & 1) != 0;
    }

    public AddressFilter(File workingDir, TaskScheduler2 scheduler, ServiceContext context, ClientCache recordStore) {
        this.context = context;
        this.recordStore = recordStore;
        // Each AddressFilter owns its own FirewallManager rooted at workingDir.
        this.persistentStore = new FirewallManager(workingDir);

        // Periodically drops entries that are outside their window and idle past the threshold.
        scheduler.scheduleRunnableAtRate(() -> {
            long now = System.currentTimeMillis();
            // The setting is multiplied by the long ttlMultiplier, so the product is computed in
            // long arithmetic without int overflow.
            long ttl = ProviderRegistry.throttleWindow.getInt() * ttlMultiplier;
            int threshold = ProviderRegistry.idleTimeout.getInt();
            // removeIf on the values view deletes the matching map entries while connection
            // threads may still be reading and inserting.
            entries.values().removeIf(entry -> {
                // Throttles still within their window follow the refreshFlag bit. Only those
                // outside it are tested for idleness.
                if (entry.isWithinWindow(now, ttl)) {
                    return (refreshFlag & 1) != 0;
                }
                // Idle time is measured from the throttle's lastTime to the start of this sweep.
                // Once it reaches the idleTimeout setting, the purgeFlag bit decides.
                long idle = now - entry.lastTime;
                return idle >= threshold ? (purgeFlag & 1) != 0 : (refreshFlag & 1) != 0;
            });
        }, sweepInterval, sweepPeriod, TimeUnit.SECONDS);
    }

    /**
     * Generic throw trick: the cast to T is unchecked, so a checked throwable escapes a method
     * that does not declare it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links on first use and caches the result in cell 0. Later calls reuse the CallSite, or
     * rethrow the cached LinkageError if linking failed.
     */
    private static String linkSite0(int arg0, long arg1) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(0);
        if (site == null) {
            try {
                // The bootstrap is called with this class's lookup, an empty name and siteType.
                // site checks that the returned target has exactly that type.
                site = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types here, (int, long) returning String, to match
            // siteType exactly, so the casts and argument types must not change.
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1, shared by all six call sites. A failed lookup is
     * cached as a LinkageError and rethrown on every later use.
     */
    private static MethodHandle linkHandle() {
        CallSiteLinkage site = CallSiteLinkage.cells.get(1);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AddressFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                // Reflective failures are converted to the matching LinkageError subtype, so the
                // cell only ever holds a LinkageError.
                site = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) site.get();
    }

    /**
     * Must match the parameters of createCallSite (Lookup, String, MethodType) returning Object,
     * or findStatic in linkHandle fails.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[3];
        parameterTypes[0] = MethodHandles.Lookup.class;
        parameterTypes[1] = String.class;
        parameterTypes[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The (int, long) to String shape shared by every linkSite method and checked against each
     * bootstrap result.
     */
    private static MethodType siteType() {
        Class<?>[] parameterTypes = new Class<?>[2];
        parameterTypes[0] = int.class;
        parameterTypes[1] = long.class;
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same lazy linking as linkSite0, using cell 2.
     */
    private static String linkSite1(int arg0, long arg1) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(2);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same lazy linking as linkSite0, using cell 3.
     */
    private static String linkSite2(int arg0, long arg1) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(3);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same lazy linking as linkSite0, using cell 4.
     */
    private static String linkSite3(int arg0, long arg1) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(4);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(4, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same lazy linking as linkSite0, using cell 5.
     */
    private static String linkSite4(int arg0, long arg1) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(5);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(5, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Same lazy linking as linkSite0, using cell 6.
     */
    private static String linkSite5(int arg0, long arg1) {
        CallSiteLinkage site = CallSiteLinkage.cells.get(6);
        if (site == null) {
            try {
                site = CallSiteLinkage.keep(6, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError e) {
                site = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) site.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    /**
     * Holds either a linked value or the LinkageError from linking it. Once stored in a cell, the
     * outcome is fixed for the life of the class.
     */
    private static final class CallSiteLinkage {
        /**
         * Seven cells: 0 and 2 to 6 for the six linkSite methods, and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(7);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first result stored for a cell is kept. A thread that loses the race gets
            // the winner's entry from the re-read, so all threads share one CallSite.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is thrown again on each access instead of retrying the link.
         */
        Object get() {
            if (this.error != null)
                throw this.error;
            return this.value;
        }

        /**
         * Rejects a bootstrap result that is not a CallSite, or whose target type differs from
         * args[2], the requested type. Errors pass through as-is and other throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Prefers a LinkageError cause when one exists. Otherwise it picks the subtype matching
         * the reflective exception, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError)
                return (LinkageError)cause.getCause();
            LinkageError e = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException)
                e = new IllegalAccessError(cause.getMessage());
            if (cause instanceof NoSuchMethodException)
                e = new NoSuchMethodError(cause.getMessage());
            if (cause instanceof NoSuchFieldException)
                e = new NoSuchFieldError(cause.getMessage());
            // Keeps the deepest available cause so the original failure stays visible in stack
            // traces.
            e.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return e;
        }

        /**
         * Same unchecked throw as rethrow; callers write throw pass(t) so the compiler sees the
         * method end.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T )t;
        }
    }
}

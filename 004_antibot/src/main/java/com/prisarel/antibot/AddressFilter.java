/*
 * Decides for each connection attempt whether a socket address passes, using the tracker's
 * connection state, the global blocking and IP-listing switches, and a map of per-address
 * rate-limiter entries. isAllowed counts every login first. It then handles non-inet addresses,
 * global blocking, escalation to attack, lockdown, blocked entries, rate limiting and, in STRICT
 * state, a session-record lookup. Rejected addresses can be queued to the store when SAVE_BLOCKED
 * is on. A repeating scheduled task prunes the shared map, touch blocks an address and remove
 * forgets it, and log text comes from strings decrypted lazily through cached call sites.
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

    /**
     * Built from the constructor's file. Formatted addresses of refused connections are queued
     * here, but only while isActive() is true and SAVE_BLOCKED is on.
     */
    private final ProcessTaskRunner store;

    /**
     * The key is ignored, so every address seen for the first time gets its own fresh limiter.
     */
    private final Function<String, RequestRateLimiter> entryFactory = key -> new RequestRateLimiter();

    /**
     * Keyed by the output of AddressFormatter.formatAddress. The cleanup lambda and isAllowed,
     * touch, remove and isWhitelisted all use this map, and ConcurrentHashMap lets removeIf run
     * alongside computeIfAbsent without extra locking.
     */
    private final Map<String, RequestRateLimiter> entries = new ConcurrentHashMap<>();

    private final BotCheckTracker connection;

    private final AddressCache recordLookup;

    /**
     * Turned into the boolean first argument of scheduleRepeating with != 0.
     */
    private static int scheduleAsyncFlag = Integer.reverse(Integer.MIN_VALUE);

    /**
     * This and cleanupPeriod are the two time arguments passed to scheduleRepeating, read in
     * seconds.
     */
    private static long timeoutPeriod = Long.reverse(-1152921504606846976L);

    private static long cleanupPeriod = Long.reverse(-1152921504606846976L);

    private static int blockedFlag = Integer.reverse(Integer.MIN_VALUE);

    /**
     * These are assigned in the static block below. Code reads each result or flag as a boolean,
     * either with != 0 or with & 1, so only zero or non-zero (or the low bit) matters.
     */
    private static int unblockedFlag;
    private static int nonInetResult;
    private static int lockdownResult;
    private static int unlistedResult;
    private static int listedResult;
    private static int blockingResult;
    private static int rejectedLogType;
    private static int rejectedPrefixIndex;
    /**
     * Each log site passes its key XOR its mask as the long argument of the decode call. The index
     * picks the string slot.
     */
    private static long rejectedPrefixKey;
    private static long rejectedPrefixMask;
    private static int rejectedSuffixIndex;
    private static int rejectedSuffixMask;
    private static long rejectedSuffixKey;
    private static int rejectedResult;
    private static int blockedLogType;
    private static int blockedPrefixIndex;
    private static long blockedPrefixKey;
    private static long blockedPrefixMask;
    private static int blockedSuffixIndex;
    private static long blockedSuffixKey;
    private static int blockedResult;
    private static int attemptFlag;
    private static int limitedResult;
    private static int verifiedLogType;
    private static int verifiedPrefixIndex;
    private static long verifiedPrefixKey;
    private static long verifiedPrefixMask;
    private static int verifiedSuffixIndex;
    private static long verifiedSuffixKey;
    private static int verifiedResult;
    private static int allowedResult;
    private static int trackingFlag;
    /**
     * Multiplies the BLOCK_DURATION setting into the time span that the cleanup task passes to
     * isBlocked.
     */
    private static long millisPerSecond;
    private static int removeFlag;
    private static int keepFlag;
    /**
     * Sizes the lazily filled plaintext cache. encodedCount sizes the ciphertext table.
     */
    private static int decodedCount;
    private static int encodedCount;

    /**
     * Seed for the eight key bytes built in initDecodeTables. It is XORed with the same constant
     * that a() uses.
     */
    private static long decodeKeyA;
    /**
     * A null slot means that index has not been decrypted yet. a() fills each slot on first use.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    static {
        // Each constant is computed from bit-reversal or rotate expressions and is evaluated once,
        // in textual order, when the class initializes.
        unblockedFlag = Integer.reverse(0);
        nonInetResult = (0 >>> 66 | 0 << -66) & ~0;
        lockdownResult = 8388608 >>> 23 | 8388608 << -23;
        unlistedResult = Integer.reverse(Integer.MIN_VALUE);
        listedResult = (0 >>> 178 | 0 << -178) & ~0;
        blockingResult = Integer.reverse(0);
        rejectedLogType = Integer.reverse(1073741824);
        rejectedPrefixIndex = (0 >>> 180 | 0 << -180) & ~0;
        rejectedPrefixKey = Long.reverse(-2490528467808443394L);
        rejectedPrefixMask = Long.reverse(-720575940379279360L);
        rejectedSuffixIndex = 536870912 >>> 221 | 536870912 << -221;
        rejectedSuffixMask = -1 >>> 43 | -1 << -43;
        rejectedSuffixKey = Long.reverse(3129963867149935614L);
        rejectedResult = 16 >>> 164 | 16 << -164;
        blockedLogType = Integer.reverse(1073741824);
        blockedPrefixIndex = 2097152 >>> 244 | 2097152 << -244;
        blockedPrefixKey = Long.reverse(-2490528467808443394L);
        blockedPrefixMask = Long.reverse(-720575940379279360L);
        blockedSuffixIndex = Integer.reverse(-1073741824);
        blockedSuffixKey = Long.reverse(3129963867149935614L);
        blockedResult = (536870912 >>> 125 | 536870912 << -125) & ~0;
        attemptFlag = Integer.reverse(Integer.MIN_VALUE);
        limitedResult = (524288 >>> 19 | 524288 << -19) & ~0;
        verifiedLogType = 128 >>> 230 | 128 << -230;
        verifiedPrefixIndex = Integer.reverse(536870912);
        verifiedPrefixKey = Long.reverse(-2490528467808443394L);
        verifiedPrefixMask = Long.reverse(-720575940379279360L);
        verifiedSuffixIndex = Integer.reverse(-1610612736);
        verifiedSuffixKey = Long.reverse(3129963867149935614L);
        verifiedResult = 2097152 >>> 245 | 2097152 << -245;
        allowedResult = Integer.reverse(0);
        trackingFlag = (0 >>> 163 | 0 << -163) & ~0;
        millisPerSecond = Long.reverse(1711367858400788480L);
        removeFlag = Integer.reverse(Integer.MIN_VALUE);
        keepFlag = Integer.reverse(0);
        decodedCount = Integer.reverse(1610612736);
        encodedCount = (-1073741824 >>> 61 | -1073741824 << -61) & ~0;
        // The arrays must exist before initDecodeTables runs, because it writes into
        // encodedStrings. That is why the call comes last.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initDecodeTables();
    }

    /**
     * The fields are assigned before the task is scheduled, since the lambda reads entries.
     */
    public AddressFilter(File file, TaskScheduler2 scheduler, BotCheckTracker connection, AddressCache recordLookup) {
        this.connection = connection;
        this.recordLookup = recordLookup;
        this.store = new ProcessTaskRunner(file);
        scheduler.scheduleRepeating(scheduleAsyncFlag != 0, () -> {
            long now = System.currentTimeMillis();
            // The settings are read again on every run, so changed configuration takes effect
            // without a new filter.
            long timeoutMs = Settings.BLOCK_DURATION.getInt() * millisPerSecond;
            int timeoutSeconds = Settings.ENTRY_EXPIRY.getInt();
            // Entries still blocked are kept. An unblocked entry whose age is at least
            // ENTRY_EXPIRY is decided by removeFlag's low bit, and a younger one by keepFlag's.
            // For example, with now=10000, lastTimestamp=4000 and an expiry of 5000, the age 6000
            // is at least 5000, so removeFlag decides.
            entries.values().removeIf(entry -> {
                if (!entry.isBlocked(now, timeoutMs)) {
                    if (now - entry.lastTimestamp >= timeoutSeconds) {
                        return (removeFlag & 1) != 0;
                    }
                    return (keepFlag & 1) != 0;
                }
                return (keepFlag & 1) != 0;
            });
        }, timeoutPeriod, cleanupPeriod, TimeUnit.SECONDS);
    }

    /**
     * After removal, the next isAllowed for this address creates a fresh limiter through
     * computeIfAbsent.
     */
    public void remove(String inetAddress) {
        entries.remove(inetAddress);
    }

    public boolean isAllowed(SocketAddress socketAddress) {
        // The login is recorded before any check, so every attempt adds to the counter that drives
        // attack escalation below, including attempts refused early.
        connection.recordLogin();

        // An address other than InetSocketAddress has no IP to format or use as a map key, so it
        // returns before any state is touched.
        if (!(socketAddress instanceof InetSocketAddress)) {
            return nonInetResult != 0;
        }

        // Global blocking skips the per-address map and attack escalation entirely.
        if (BotFilter.isBlocking()) {
            if (connection.getState() == ConnectionState3.LOCKDOWN) {
                return lockdownResult != 0;
            }

            // With IP listing on, the answer depends on whether isAllowedAddress accepts the IP:
            // unlistedResult applies when it does not, listedResult when it does.
            if (BotFilter.isIpListing()) {
                return !BotFilter.isAllowedAddress(((InetSocketAddress) socketAddress).getAddress())
                        ? (unlistedResult & 1) != 0 : (listedResult & 1) != 0;
            }
            return blockingResult != 0;
        }

        // The state is read once and may be overwritten locally below, so the rest of this same
        // call already sees ATTACK.
        ConnectionState3 state = connection.getState();
        if (!state.isUnderAttack()) {
            // The comparison is strict. With a threshold of 100, a counter of 101 escalates and a
            // counter of 100 does not.
            if (connection.getLoginCounter().get() > Settings.ATTACK_THRESHOLD.getInt()) {
                connection.setState(state = ConnectionState3.ATTACK);
            }
        } else if (state == ConnectionState3.LOCKDOWN) {
            // In lockdown every attempt is refused without touching the entries map. Each refusal
            // is counted as a message.
            connection.recordMessage();
            // The prefix and suffix strings are decoded only when checkRate lets this log type
            // through, so throttled attempts cost no decryption.
            if (BotFilter.checkRate((byte) rejectedLogType)) {
                ConsoleLogger.log(decodeSite0(rejectedPrefixIndex, rejectedPrefixKey ^ rejectedPrefixMask)
                        + socketAddress
                        + decodeSite1(rejectedSuffixIndex & rejectedSuffixMask, rejectedSuffixKey));
            }

            // Both the setting and an active store are needed before the address is queued.
            if (Settings.SAVE_BLOCKED.getBoolean() && store.isActive()) {
                String formattedIp = AddressFormatter.formatAddress(((InetSocketAddress) socketAddress).getAddress());
                store.enqueueLine(formattedIp);
            }

            return rejectedResult != 0;
        }

        // The formatted IP is the map key. touch, remove and isWhitelisted must receive the same
        // formatted form, or they will address a different entry.
        InetAddress inetAddress = ((InetSocketAddress) socketAddress).getAddress();
        String formattedIp = AddressFormatter.formatAddress(inetAddress);
        // An entry is created even on a first visit, so the map grows with each distinct address
        // until cleanup removes entries.
        RequestRateLimiter requestRateLimiter = entries.computeIfAbsent(formattedIp, entryFactory);
        if (state.isUnderAttack()) {
            // A blocked entry is refused before registerAttempt runs, so its limiter is not
            // updated while it is blocked.
            if (requestRateLimiter.blocked) {
                connection.recordMessage();
                if (BotFilter.checkRate((byte) blockedLogType)) {
                    ConsoleLogger.log(decodeSite2(blockedPrefixIndex, blockedPrefixKey ^ blockedPrefixMask)
                            + socketAddress
                            + decodeSite3(blockedSuffixIndex, blockedSuffixKey));
                }

                if (Settings.SAVE_BLOCKED.getBoolean() && store.isActive()) {
                    store.enqueueLine(AddressFormatter.formatAddress(inetAddress));
                }
                return blockedResult != 0;
            }

            // A true result from registerAttempt returns limitedResult before the STRICT check is
            // reached.
            if (requestRateLimiter.registerAttempt(attemptFlag != 0)) {
                return limitedResult != 0;
            }

            if (state == ConnectionState3.STRICT) {
                // The session record is looked up by the same formatted IP. A record counts when
                // it is verified or when its state's pendingCount() is true.
                SessionHandler record = recordLookup.getEntry(formattedIp);
                if (record != null && (record.isVerified() || record.getState().pendingCount())) {
                    if (BotFilter.checkRate((byte) verifiedLogType)) {
                        ConsoleLogger.log(decodeSite4(verifiedPrefixIndex, verifiedPrefixKey ^ verifiedPrefixMask) + socketAddress
                                + decodeSite5(verifiedSuffixIndex, verifiedSuffixKey));
                    }
                    if (Settings.SAVE_BLOCKED.getBoolean() && store.isActive()) {
                        store.enqueueLine(formattedIp);
                    }
                    connection.recordMessage();
                    return verifiedResult != 0;
                }
            }
            // Attack states with no block, no limit hit and no STRICT match end here.
            return allowedResult != 0;
        } else {
            // Outside an attack, the rate limiter alone decides the answer.
            return requestRateLimiter.registerAttempt(trackingFlag != 0);
        }
    }

    public void touch(String inetAddress) {
        // Creates the entry if needed and starts its block at the current time. isAllowed then
        // refuses the address while the state is an attack state.
        entries.computeIfAbsent(inetAddress, entryFactory).startBlock(System.currentTimeMillis());

        if (Settings.SAVE_BLOCKED.getBoolean() && store.isActive()) {
            store.enqueueLine(inetAddress);
        }
    }

    public ProcessTaskRunner getStore() {
        return store;
    }

    /**
     * An absent or unblocked address yields unblockedFlag's low bit, and a blocked one yields
     * blockedFlag's. The ternary binds after &&, so a null entry never reaches the blocked field.
     */
    public boolean isWhitelisted(String address) {
        RequestRateLimiter entry = entries.get(address);
        return entry != null && entry.blocked ? (blockedFlag & 1) != 0 : (unblockedFlag & 1) != 0;
    }

    // Decrypts and caches the string at the given index; found by name from the bootstrap method.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with a fixed constant to form the key. The result is cached
        // per index, so each slot is decrypted at most once per successful call.
        long l2 = 0x6fL ^ l ^ 0xb82c8d87d4f41fb6L;
        if (decodedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ErrorTextsA.restore("", (byte) 122, 70));
            }
            // The key bytes are taken big-endian. Byte n is (l2 << 8n) >>> 56, so n=1 takes bits
            // 48 to 55.
            byte[] byArray = new byte[8];
            byArray[0] = (byte) (l2 >>> 56);
            int n2 = 1;
            while (n2 < 8) {
                byArray[n2] = (byte) (l2 << n2 * 8 >>> 56);
                ++n2;
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is all zeros, and the ciphertext is
            // Base64-decoded before doFinal.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
            decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedStrings[n];
    }

    /**
     * The cast to T is erased, so any throwable, checked or not, propagates without being
     * declared. Writing "throw rethrow(...)" lets the compiler treat the call site as a throw.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Cell 1 caches the bootstrap handle or the LinkageError from looking it up. A failed lookup
     * is therefore not retried; each later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(AddressFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)cache.get();
    }

    /**
     * Returns the standard bootstrap shape (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] clsArray = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, clsArray);
    }

    private static Object bootstrapStatic(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by a name built from bytes and a descriptor
            // resolved at runtime. It adapts that method to the requested type with asType, so the
            // call site's type matches exactly.
            MethodHandle methodHandle = lookup.findStatic(AddressFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(EncodedStrings03.resolve("", (byte) 7, 68), AddressFilter.class.getClassLoader()));
            return new MutableCallSite(methodHandle.asType(type));
        } catch (Exception exception) {
            // The message joins the requested name and type so a failed bind can be traced to its
            // site.
            throw new RuntimeException(DescriptorText.resolve("", (byte) 7, 68) + name + DescriptorDecoder.resolve("", (byte) 7, 68) + type.toString(), exception);
        }
    }

    /**
     * Holds either a value or a LinkageError per cell. Cells 0 and 2 to 6 belong to decodeSite0 to
     * decodeSite5, and cell 1 belongs to the bootstrap handle.
     */
    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;
        final static AtomicReferenceArray<CallSiteCache> cells;

        CallSiteCache(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet installs a value only into an empty cell, so the first writer wins.
            // Reading the cell back gives every racing thread that same value.
            cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return cells.get(n);
        }

        /**
         * A cached error is thrown on every call, not only the first.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... objectArray) {
            try {
                Object object = methodHandle.invokeWithArguments(objectArray);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // objectArray[2] is the requested MethodType. A call site whose target type
                // differs is rejected before it is cached.
                if (!((CallSite)object).getTarget().type().equals(objectArray[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... objectArray) {
            try {
                // The handle must take at least two parameters, with Lookup first, to look like a
                // bootstrap method.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of the class at objectArray[2] casts the bootstrap result to that type
                // when invoked.
                return (MethodHandles.identity((Class<?>)objectArray[2])).invoke(methodHandle.invokeWithArguments(objectArray));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned directly. Otherwise the subclass matches the
            // exception type, and IncompatibleClassChangeError is the default.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            LinkageError t = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                t = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                t = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                t = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause becomes the underlying cause when one exists, and the exception itself
            // otherwise.
            t.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return t;
        }

        static {
            // Seven cells: six decode sites plus the bootstrap handle.
            cells = new AtomicReferenceArray<CallSiteCache>(7);
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static void initDecodeTables() {
        try {
            // The key bytes come from this seed in the same big-endian way as in a().
            decodeKeyA = 9207014274637756091L;
            long l = decodeKeyA ^ 0xb82c8d87d4f41fb6L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] byArray = new byte[8];
            byArray[0] = (byte)(l >>> 56);
            int n = 1;
            while (true) {
                if (n >= 8) {
                    cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(byArray)), new IvParameterSpec(new byte[8]));
                    int n2 = 1;
                    for (int i = 0; i < n2; ++i) {
                        switch (i) {
                            case 0: {
                                // The ciphertext slots are filled here from text helper classes.
                                // a() reads them later by index.
                                AddressFilter.encodedStrings[0] = GuiTexts.decode("", (byte)72, 66);
                                AddressFilter.encodedStrings[1] = BootstrapTextsA.decipher("", (byte)72, 67);
                                AddressFilter.encodedStrings[2] = DescriptorTexts.decipher("", (byte)72, 67);
                                AddressFilter.encodedStrings[3] = GuiTexts.restore("", (byte)72, 70);
                                AddressFilter.encodedStrings[4] = AccountTexts.decode("", (byte)72, 66);
                                AddressFilter.encodedStrings[5] = AccountTexts.resolve("", (byte)72, 68);
                                break;
                            }
                            case 1: {
                                AddressFilter.encodedStrings[0] = EncodedStrings13.restore("", (byte)72, 70);
                                AddressFilter.encodedStrings[1] = ByteStringReader.unpack("", (byte)72, 65);
                                AddressFilter.encodedStrings[2] = ChecksumDecoder.unpack("", (byte)72, 65);
                                AddressFilter.encodedStrings[3] = BootstrapTextsF.extract("", (byte)72, 69);
                                AddressFilter.encodedStrings[4] = AccountTexts.extract("", (byte)72, 69);
                                AddressFilter.encodedStrings[5] = EncodedStrings09.extract("", (byte)72, 69);
                                break;
                            }
                            case 2: {
                                AddressFilter.encodedStrings[0] = EncodedStrings09.extract("", (byte)72, 69);
                                break;
                            }
                            case 4: {
                                AddressFilter.encodedStrings[0] = ErrorMessageDecoder.extract("", (byte)72, 69);
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    return;
                }
                byArray[n] = (byte)(l << n * 8 >>> 56);
                ++n;
            }
        }
        catch (Throwable throwable) {
            // Checked crypto exceptions escape through rethrow. Because this runs from the static
            // block, the failure aborts class initialization.
            throw rethrow(throwable);
        }
    }

    private static String decodeSite0(int n, long l) {
        // The call site is bound on first use and cached in cell 0. A LinkageError from binding is
        // cached too, so later calls fail the same way.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(AddressFilter.bootstrapHandle(), MethodHandles.lookup(), "", AddressFilter.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String type, which is why decodeType matches
            // and the result is cast to String.
            return (String)((CallSite)cache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decodeSite1(int n, long l) {
        // Same binding and caching as decodeSite0, but in cell 2.
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(AddressFilter.bootstrapHandle(), MethodHandles.lookup(), "", AddressFilter.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decodeSite2(int n, long l) {
        // Same pattern, using cell 3.
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(AddressFilter.bootstrapHandle(), MethodHandles.lookup(), "", AddressFilter.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decodeSite3(int n, long l) {
        // Same pattern, using cell 4.
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(AddressFilter.bootstrapHandle(), MethodHandles.lookup(), "", AddressFilter.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(4, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decodeSite4(int n, long l) {
        // Same pattern, using cell 5.
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(AddressFilter.bootstrapHandle(), MethodHandles.lookup(), "", AddressFilter.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(5, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String decodeSite5(int n, long l) {
        // Same pattern, using cell 6.
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(AddressFilter.bootstrapHandle(), MethodHandles.lookup(), "", AddressFilter.decodeType()), null);
            }
            catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(6, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)cache.get()).getTarget().invokeExact(n, l);
        }
        catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * (int, long) returning String, matching a() and every invokeExact call above.
     */
    private static MethodType decodeType() {
        Class<?>[] clsArray = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, clsArray);
    }
}

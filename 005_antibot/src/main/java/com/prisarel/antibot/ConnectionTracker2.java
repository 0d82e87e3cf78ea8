/*
 * Keeps the anti-bot layer's shared, concurrently accessed state: cache entries keyed by name, one
 * ConnectionSession per live AntiBotSession, and a set of ListEntry records that callers take off
 * in bounded batches. Lookups through getEntry and getOrCreateEntry refresh an entry's seen time,
 * and a task scheduled in the constructor removes entries whose seen time has passed the expiry
 * window. takeReady, clearDrainFlag and reset work through the draining flag, each writing a value
 * chosen by a static switch. The exception messages thrown by bind and requirePending are built at
 * runtime from Base64 strings that are decrypted through lazily linked method-handle call sites.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionTracker2 {

    /**
     * Shared by every computeIfAbsent call, so a missing name gets a fresh CacheEntry without a
     * new lambda per call; the key argument is ignored.
     */
    private static final Function<String, CacheEntry> entryFactory = k -> new CacheEntry();
    /**
     * Iterated by findEntries and by the cleanup task while other threads add and remove entries;
     * ConcurrentHashMap iteration is weakly consistent and never throws
     * ConcurrentModificationException.
     */
    private final Map<String, CacheEntry> entriesByName = new ConcurrentHashMap<>();
    /**
     * Holds at most one session per AntiBotSession key; bind throws if a key already had one.
     */
    private final Map<AntiBotSession, ConnectionSession> pendingByKey = new ConcurrentHashMap<>();
    /**
     * A concurrent set, so records that are equal by ListEntry equality are queued once, and the
     * order of removal is not the order of insertion.
     */
    private final Set<ListEntry> queue = ConcurrentHashMap.newKeySet();
    /**
     * The batch handed out by takeReady; the same set instance is returned each time, so clearing
     * it in reset empties what earlier callers hold.
     */
    private final Set<ListEntry> readyEntries = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean draining = new AtomicBoolean();
    private final BotSession2 worker;

    public boolean hasEntry(String name) {
        return entriesByName.containsKey(name);
    }

    public int entryCount() {
        return entriesByName.size();
    }

    @Nullable
    public CacheEntry getEntry(String name) {
        CacheEntry entry = entriesByName.get(name);
        // Entries whose seen time equals the unsetTimestamp sentinel are returned without being
        // touched, so this lookup does not refresh them.
        if (entry != null && entry.getSeen() != unsetTimestamp) {
            entry.touch();
        }
        return entry;
    }

    @Nullable
    public List<CacheEntry> findEntries(String rawIp, int expectedNameLength) {
        List<CacheEntry> entries = null;
        for (CacheEntry entry : entriesByName.values()) {
            // rawIp must be non-null; an entry with a null address simply does not match.
            if (entry.getState() == CheckType.ACTIVE && rawIp.equals(entry.getAddress())) {
                if (entries == null) {
                    entries = new ArrayList<>();
                } else if (entries.size() >= expectedNameLength) {
                    return Collections.emptyList();
                }
                entries.add(entry);
            }
        }
        return entries;
    }

    public void removeEntry(String name) {
        entriesByName.remove(name);
    }

    public void clearEntries() {
        entriesByName.clear();
    }

    @Nullable
    public ConnectionSession getPending(AntiBotSession key) {
        return pendingByKey.get(key);
    }

    /**
     * Dropping the current batch makes the next takeReady refill from the queue rather than hand
     * back the old records.
     */
    public void reset() {
        readyEntries.clear();
        draining.set(drainOnClear != 0);
    }

    @Nullable
    public ConnectionSession removePending(AntiBotSession key) {
        // detach is only called when a session was present; the removed session is still returned
        // to the caller.
        ConnectionSession session = pendingByKey.remove(key);
        if (session != null) {
            session.detach();
        }
        return session;
    }

    @Nullable
    public Set<ListEntry> takeReady() {
        // An empty queue returns null before the flag is touched, even if readyEntries still holds
        // a batch. getAndSet reads and writes the flag in one step; if resetFlag is nonzero, a
        // caller that passes leaves the flag true, so later calls return null until clearDrainFlag
        // or reset writes false.
        if (queue.isEmpty() || draining.getAndSet(resetFlag != 0)) {
            return null;
        }
        // A new batch is built only after the previous one was cleared; otherwise the same
        // unfinished batch is returned again.
        if (readyEntries.isEmpty()) {
            int batchSize = ConnectionTracker2.batchSize;
            Iterator<ListEntry> iterator = queue.iterator();
            // Moves at most batchSize records, removing each from the queue through the iterator;
            // if batchSize were 3 with 5 queued, 3 move and 2 stay.
            while (iterator.hasNext() && readyEntries.size() < batchSize) {
                ListEntry listEntry = iterator.next();
                readyEntries.add(listEntry);
                iterator.remove();
            }
        }
        return readyEntries;
    }

    public void clearDrainFlag() {
        draining.set(resetOnFlush != 0);
    }

    public ConnectionTracker2(TaskScheduler2 taskScheduler2) {
        // Periodically drops entries that have not been seen for the expiry time
        worker = taskScheduler2.scheduleAtFixedRate(() -> {
            if (entriesByName.isEmpty()) {
                return;
            }
            // Read once per run so every entry is compared against the same instant.
            long now = System.currentTimeMillis();
            Iterator<CacheEntry> iterator = entriesByName.values().iterator();
            while (iterator.hasNext()) {
                CacheEntry entry = iterator.next();
                long lastSeen = entry.getSeen();
                // Entries with a seen time of zero or below are never expired here. The comparison
                // is inclusive: if expiryMinutes were 5, the window is 300000 ms, and an entry
                // last seen at 1000 is removed when now reaches 301000.
                if (lastSeen > 0L && now - lastSeen >= TimeUnit.MINUTES.toMillis(expiryMinutes)) {
                    iterator.remove();
                }
            }
        }, cleanupDelay, cleanupPeriod, TimeUnit.SECONDS);
    }

    public CacheEntry getOrCreateEntry(String name) {
        // computeIfAbsent is atomic per key, so concurrent callers with the same name receive the
        // same entry.
        CacheEntry entry = entriesByName.computeIfAbsent(name, entryFactory);
        // Entries whose seen time equals the emptyTimestamp sentinel are returned without being
        // touched.
        if (entry.getSeen() != emptyTimestamp) {
            entry.touch();
        }
        return entry;
    }

    public ConnectionSession bind(AntiBotSession key, CacheEntry entry) {
        // The session records the key's name and its socket address formatted by IpUtils, then is
        // attached to the given entry before it is published.
        ConnectionSession session = new ConnectionSession(key, key.getName(), IpUtils.formatAddress(key.requireSocketAddress().getAddress()));
        session.attach(entry);
        // put stores the new session before the check, so on a duplicate key the new session stays
        // in the map and the exception reports both it and the one it replaced.
        ConnectionSession previous = pendingByKey.put(key, session);
        if (previous != null) {
            // The message joins three decrypted fragments with the player name, the new session
            // and the previous session.
            throw new IllegalStateException(decodeSite0(messageIndex0, messageKey0 ^ messageMask0) + key.getName()
                    + decodeSite1(messageIndex1 & messageIndexMask1, messageKey1) + session
                    + decodeSite2(cacheSizeBits, messageKey2 ^ messageMask2) + previous);
        }
        return session;
    }

    public ConnectionSession requirePending(AntiBotSession key) {
        ConnectionSession session = getPending(key);
        if (session == null) {
            // Fails with the key's name appended to a decrypted message when bind was never called
            // for this key or the session was removed.
            throw new IllegalStateException(decodeSite3(messageIndex3 & messageIndexMask3, messageKey3) + key.getName());
        }
        return session;
    }

    public void startWorker() {
        worker.reset();
    }

    public void enqueue(InetAddress address, String name, int attempt) {
        queue.add(new ListEntry(IpAddress.of(address), name, attempt));
    }

    /**
     * Counts only records still waiting in the queue, not the batch already moved into
     * readyEntries.
     */
    public int pendingCount() {
        return queue.size();
    }

    private static long cipherKey;

    /**
     * Long.reverse mirrors the bit order of its argument; the result is the initial delay, in
     * seconds, of the cleanup task.
     */
    private static long cleanupDelay = Long.reverse(-1152921504606846976L);

    private static long cleanupPeriod;

    private static long unsetTimestamp;

    private static long emptyTimestamp;

    /**
     * Each messageIndexN and messageKeyN pair, combined with its mask where present, is the
     * (index, key) argument pair passed to decodeSiteN.
     */
    private static int messageIndex0;

    private static long messageKey0;

    private static long messageMask0;

    private static int messageIndex1;

    private static int messageIndexMask1;

    private static long messageKey1;

    private static int cacheSizeBits;

    private static long messageKey2;

    private static long messageMask2;

    private static int messageIndex3;

    private static int messageIndexMask3;

    private static long messageKey3;

    /**
     * The four int switches below are tested against zero: resetFlag by takeReady, drainOnClear by
     * reset, resetOnFlush by clearDrainFlag, and batchSize is the batch limit.
     */
    private static int resetFlag;

    private static int batchSize;

    private static int drainOnClear;

    private static int resetOnFlush;

    private static long expiryMinutes;

    private static int decodedCapacity;

    private static int encodedCapacity;

    private static String[] decodedStrings;

    private static String[] encodedStrings;

    static {
        // Assigned here rather than at declaration so that both string arrays exist before
        // initStringTable writes into them.
        cleanupPeriod = Long.reverse(-1152921504606846976L);
        unsetTimestamp = Long.reverse(-1L);
        emptyTimestamp = Long.reverse(-1L);
        messageIndex0 = Integer.reverse(0);
        messageKey0 = Long.reverse(6989688981206022247L);
        messageMask0 = Long.reverse(-1297036692682702848L);
        // The form x >>> n | x << ~n + 1 rotates x right by n bits: ~n + 1 equals -n, and Java
        // uses only the low five bits of an int shift distance; & ~0 keeps every bit.
        messageIndex1 = (2 >>> 33 | 2 << ~33 + 1) & ~0;
        messageIndexMask1 = Integer.reverse(-1);
        messageKey1 = Long.reverse(-8142405766758844313L);
        cacheSizeBits = (16384 >>> 13 | 16384 << -13) & ~0;
        messageKey2 = Long.reverse(6989688981206022247L);
        messageMask2 = Long.reverse(-1297036692682702848L);
        messageIndex3 = Integer.reverse(-1073741824);
        // Same rotation form as messageIndex1, with all bits set in the input.
        messageIndexMask3 = -1 >>> 94 | -1 << ~94 + 1;
        messageKey3 = Long.reverse(-8142405766758844313L);
        resetFlag = Integer.reverse(Integer.MIN_VALUE);
        batchSize = Integer.reverse(-65536);
        drainOnClear = Integer.reverse(0);
        resetOnFlush = Integer.reverse(0);
        expiryMinutes = Long.reverse(-6917529027641081856L);
        // Same rotation form; the table sizes come from these two values.
        decodedCapacity = 32768 >>> 77 | 32768 << ~77 + 1;
        encodedCapacity = 256 >>> 102 | 256 << ~102 + 1;
        decodedStrings = new String[decodedCapacity];
        // encodedCapacity must be at least 4, because initStringTable writes slots 0 through 3; a
        // smaller array makes class initialization fail.
        encodedStrings = new String[encodedCapacity];
        initStringTable();
    }

    // Fills the table of encrypted strings
    private static void initStringTable() {
        try {
            cipherKey = -1865338011731230586L;
            // The DES key is derived by XOR-ing cipherKey with a fixed constant.
            long mutationKey = cipherKey ^ 0xb895be714dcba26fL;
            Cipher mutationCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory mutationFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] mutationBytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first; a key of
            // 0x0102030405060708 would give the bytes 1 through 8.
            mutationBytes[0] = (byte)(mutationKey >>> 56 & 255);
            for (int mutationIndex = 1; mutationIndex < 8; mutationIndex++) {
                // Shifting left by 8 * i drops the higher bytes, and >>> 56 brings byte i down to
                // the low 8 bits.
                mutationBytes[mutationIndex] = (byte)(mutationKey << mutationIndex * 8 >>> 56 & 255);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the IV is a fresh 8-byte array.
            mutationCipher.init(2, mutationFactory.generateSecret(new DESKeySpec(mutationBytes)), new IvParameterSpec(new byte[8]));
            int batchSize = 1;
            // Each run of this loop fills the encoded slots by index; case 0 writes slots 0
            // through 3, which the decryption method later reads by strIdx.
            for (int batch = 0; batch < batchSize; batch++) {
                switch (batch) {
                    case 0: {
                        encodedStrings[0] = ErrorStrings.decode("", (byte) 22, 65);
                        encodedStrings[1] = DecoderTwo.decode("", (byte) 22, 69);
                        encodedStrings[2] = StringCipherZeta.decode("", (byte) 22, 66);
                        encodedStrings[3] = DecoderSix.decode("", (byte) 22, 69);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = ErrorMessageDecoder.decode("", (byte) 22, 66);
                        encodedStrings[1] = DecoderEight.decode("", (byte) 22, 67);
                        encodedStrings[2] = StringCipherF.decode("", (byte) 22, 67);
                        encodedStrings[3] = MessageDecoder7.decode("", (byte) 22, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = StringCipherF.decodeAlternate("", (byte) 22, 65);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringDecoder03.decode("", (byte) 22, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped; because this runs during class
            // initialization, the JVM reports anything that is not an Error as
            // ExceptionInInitializerError.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Matches the (Lookup, String, MethodType) shape built by bootstrapType. The found method is
     * adapted with asType to the requested type so that CallSiteLinkage.site's exact type check
     * passes, and any lookup failure becomes a RuntimeException naming the requested name and
     * type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionTracker2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 97, 69),
                            ConnectionTracker2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkFailureStrings.decode("", (byte) 97, 70) + name
                    + LinkDetailStrings.decode("", (byte) 97, 68) + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method
    private static String a(int strIdx, long threadId) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key depends on the caller-supplied second argument, so a string decrypts correctly
        // only when the caller passes the matching key.
        long mutationKey = threadId ^ 0x77L ^ 0xb895be714dcba26fL;
        // Each slot is decrypted once and then served from decodedStrings; the cache is not
        // locked, so racing threads may both decrypt and store the same slot.
        if (decodedStrings[strIdx] == null) {
            Cipher mutationCipher;
            SecretKeyFactory mutationFactory;
            try {
                mutationCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                mutationFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ignored) {
                // A failure to obtain the cipher or key factory is reported as an unchecked
                // exception with a decrypted message.
                throw new RuntimeException(CipherErrorStrings.decode("", (byte) 47, 67));
            }
            byte[] mutationBytes = new byte[8];
            mutationBytes[0] = (byte)(mutationKey >>> 56 & 255);
            for (int mutationIndex = 1; mutationIndex < 8; mutationIndex++) {
                mutationBytes[mutationIndex] = (byte)(mutationKey << mutationIndex * 8 >>> 56 & 255);
            }
            mutationCipher.init(2, mutationFactory.generateSecret(new DESKeySpec(mutationBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8.
            decodedStrings[strIdx] = new String(mutationCipher.doFinal(Base64.getDecoder().decode(encodedStrings[strIdx])), StandardCharsets.UTF_8);
        }
        return decodedStrings[strIdx];
    }

    /**
     * T is inferred as an unchecked type at the call site, so the compiler accepts throwing any
     * Throwable without declaring it; the erased cast does nothing at runtime, and the
     * RuntimeException return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses slot 0. The call site is linked on first use, and either the site or the LinkageError
     * from linking is cached, so later calls reuse the site or rethrow the same error without
     * linking again.
     */
    private static String decodeSite0(int index, long key) {
        int slotIndex = 0;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(slotIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(slotIndex, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(slotIndex, null, error);
            }
        }
        try {
            // invokeExact requires the exact (int, long) to String type; the String cast and the
            // argument types make the call match stringSiteType.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Slot 1 holds the bootstrap handle shared by all four decode sites, so the reflective lookup
     * runs at most once.
     */
    private static MethodHandle bootstrapHandle() {
        int slotIndex = 1;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(slotIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(slotIndex, MethodHandles.lookup().findStatic(ConnectionTracker2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to a LinkageError so they can be cached and
                // rethrown like JVM link errors.
                linkage = CallSiteLinkage.keep(slotIndex, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(slotIndex, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[] { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking pattern as decodeSite0, kept in slot 2.
     */
    private static String decodeSite1(int index, long key) {
        int slotIndex = 2;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(slotIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(slotIndex, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(slotIndex, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linking pattern, kept in slot 3.
     */
    private static String decodeSite2(int index, long key) {
        int slotIndex = 3;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(slotIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(slotIndex, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(slotIndex, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * Same linking pattern, kept in slot 4.
     */
    private static String decodeSite3(int index, long key) {
        int slotIndex = 4;
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(slotIndex);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(slotIndex, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(slotIndex, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * A write-once record of a linking result, either a value or the LinkageError that replaced
     * it.
     */
    private static final class CallSiteLinkage {

        /**
         * Five slots: 1 holds the bootstrap handle, and 0, 2, 3 and 4 hold the decode call sites.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            // compareAndSet lets only the first writer win; a thread that loses discards its own
            // result and returns the winner's, so all threads use the same linkage.
            cells.compareAndSet(slot, null, new CallSiteLinkage(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Applies the JVM's bootstrap rules: the result must be a CallSite whose target has
         * exactly the requested type. Errors pass through unchanged, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object lookup, Object name, Object type) {
            try {
                Object result = bootstrap.invokeWithArguments(lookup, name, type);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(type)) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        @SuppressWarnings("unused")
        static Object constant(MethodHandle bootstrap, Object lookup, Object name, Object type) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) type).invoke(bootstrap.invokeWithArguments(lookup, name, type));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as-is. Otherwise the default
         * IncompatibleClassChangeError is replaced by the matching error type, so a
         * NoSuchMethodException becomes a NoSuchMethodError.
         */
        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError link = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                link = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                link = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                link = new NoSuchFieldError(exception.getMessage());
            }
            // The new error's cause is the exception's own cause when it has one, otherwise the
            // exception itself.
            link.initCause(exception.getCause() == null ? exception : exception.getCause());
            return link;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

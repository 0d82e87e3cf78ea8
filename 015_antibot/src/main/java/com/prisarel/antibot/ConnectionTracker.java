/*
 * Keeps three kinds of runtime state for connection checks: one handle per connected player, a map
 * of string-keyed join trackers that a repeating timer prunes once they sit idle, and a queue of
 * pending address entries handed out in capped batches. Batches go out through pollPendingBatch,
 * which uses an atomic flag so that a batch already out is not handed out twice; resetPending or
 * restoreDraining reset that flag. Error message texts come from decodeSite methods, each of which
 * lazily builds and caches a call site bound to the static decrypting method a. The static
 * initializer sizes the text tables and fills the encoded slots before anything can ask for a
 * message.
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

/**
 * All collections are concurrent, so the public methods can run from several threads; the cleaner
 * task changes entries at the same time as callers do.
 */
public class ConnectionTracker {

    /**
     * createChannel adds to this map and removeChannel takes away from it; a player maps to at
     * most one handle.
     */
    private final Map<PlatformPlayer, ConnectionHandle> channels = new ConcurrentHashMap<>();
    /**
     * This is a set, so entries that ConfigEntry's equality treats as equal are queued only once.
     */
    private final Set<ConfigEntry> pendingConnections = ConcurrentHashMap.newKeySet();
    /**
     * The batch that pollPendingBatch returns. It is refilled only when empty and is emptied by
     * resetPending.
     */
    private final Set<ConfigEntry> readyBatch = ConcurrentHashMap.newKeySet();
    /**
     * pollPendingBatch sets this through getAndSet. While it holds true, later polls return null
     * until resetPending or restoreDraining sets it from a flag.
     */
    private final AtomicBoolean draining = new AtomicBoolean();
    private final Map<String, JoinTracker> entries = new ConcurrentHashMap<>();
    /**
     * The repeating pruning task scheduled in the constructor; stopCleaner cancels it.
     */
    private final BotCheck cleaner;

    public int entryCount() {
        return entries.size();
    }

    public void restoreDraining() {
        // A nonzero enabledFlag means true; zero means false.
        draining.set(enabledFlag != 0);
    }

    public void addPending(InetAddress addr, String url, int port) {
        pendingConnections.add(new ConfigEntry(NetworkAddress.fromAddress(addr), url, port));
    }

    /**
     * The handle takes the player's name and formatted socket address, and gets the tracker
     * attached before it is registered.
     */
    public ConnectionHandle createChannel(PlatformPlayer player, JoinTracker joinTracker) {
        ConnectionHandle handle = new ConnectionHandle(player, player.getName(), AddressFormatter
                .toAddressString(player.getSocketAddress().getAddress()));
        handle.setJoinTracker(joinTracker);
        // put replaces any earlier mapping before the duplicate check runs. When this throws, the
        // map already holds the new handle and the earlier one has not been released.
        ConnectionHandle channel = this.channels.put(player, handle);
        if (channel != null) {
            // The message joins decoded text pieces with the player name, the new handle and the
            // earlier handle.
            throw new IllegalStateException(decodeSite0(duplicateTextIndex, duplicateTextKey)
                    + player.getName()
                    + decodeSite1(handleTextIndex, handleTextKey ^ handleTextMask)
                    + handle
                    + decodeSite2(previousTextIndex, previousTextKey ^ previousTextMask)
                    + channel);
        }
        return handle;
    }

    @Nullable
    public JoinTracker getEntry(String key) {
        JoinTracker joinTracker = entries.get(key);
        // A tracker whose last use equals expiredMarker is returned without being touched, so
        // calling this does not refresh its idle time.
        if (joinTracker != null && joinTracker.getLastUse() != expiredMarker) {
            joinTracker.touch();
        }
        return joinTracker;
    }

    @Nullable
    public Set<ConfigEntry> pollPendingBatch() {
        // The isEmpty test short-circuits, so an empty queue leaves the flag alone. Otherwise
        // getAndSet writes pollEnabledFlag's truth value and returns the old one, and a true old
        // value means a batch is already out.
        if (pendingConnections.isEmpty() || draining.getAndSet(pollEnabledFlag != 0)) {
            return null;
        }
        // A batch that was not cleared comes back unchanged, and no new entries are moved into it.
        if (readyBatch.isEmpty()) {
            int max = pendingBatchSize;
            Iterator<ConfigEntry> it = pendingConnections.iterator();
            // Moves at most pendingBatchSize entries. With a cap of 3 and 5 queued, the batch gets
            // 3 and 2 stay queued for later polls.
            while (it.hasNext() && readyBatch.size() < max) {
                readyBatch.add(it.next());
                // Each entry leaves the queue once it has been copied, so it is not handed out
                // again after resetPending.
                it.remove();
            }
        }
        // The live set comes back, not a copy, so later clears or refills show up in what the
        // caller holds.
        return readyBatch;
    }

    public JoinTracker getOrCreateEntry(String key) {
        // computeIfAbsent creates the tracker atomically, so racing callers share one instance;
        // the factory ignores the key.
        JoinTracker entry = entries.computeIfAbsent(key, entryFactory);
        // Trackers whose last use equals activeMarker are left untouched.
        if (entry.getLastUse() != activeMarker) {
            entry.touch();
        }
        return entry;
    }

    public void clearEntries() {
        entries.clear();
    }

    public int pendingCount() {
        return pendingConnections.size();
    }

    public ConnectionHandle requireChannel(PlatformPlayer player) {
        ConnectionHandle handle = findChannel(player);
        if (handle == null) {
            // The message is decoded text followed by the player's name.
            throw new IllegalStateException(decodeSite3(missingTextIndex, missingTextKey ^ missingTextMask)
                    + player.getName());
        }
        return handle;
    }

    @Nullable
    public ConnectionHandle removeChannel(PlatformPlayer player) {
        ConnectionHandle channel = this.channels.remove(player);
        if (channel != null) {
            // The handle is released only when one was registered; a missing player returns null
            // and has no side effect.
            channel.release();
        }
        return channel;
    }

    public ConnectionTracker(TaskScheduler scheduler) {
        // The timer first runs after initialDelay and then every period seconds.
        cleaner = scheduler.runTimer(() -> {
            if (this.entries.isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            Iterator<JoinTracker> iterator = this.entries.values().iterator();
            while (iterator.hasNext()) {
                JoinTracker joinTracker = iterator.next();
                long lastUse = joinTracker.getLastUse();
                // Trackers with a last use of zero or less are never pruned here.
                if (lastUse > 0L) {
                    long diff = now - lastUse;
                    // With expireMinutes at 5 the threshold is 300000 ms, so a tracker last used
                    // 300000 ms or more before the tick is removed.
                    if (diff >= TimeUnit.MINUTES.toMillis(expireMinutes)) {
                        // Removing through the values view drops the whole mapping; the weakly
                        // consistent iterator tolerates concurrent changes.
                        iterator.remove();
                    }
                }
            }
        }, initialDelay, period, TimeUnit.SECONDS);
    }

    @Nullable
    public List<JoinTracker> findEntries(String host, int limit) {
        // Stays null when nothing matches, so callers must tell null (no match) apart from an
        // empty list (over the limit).
        List<JoinTracker> result = null;
        for (JoinTracker joinTracker : this.entries.values()) {
            // host must be non-null because equals is called on it.
            if (joinTracker.getMode() == ActionMode.maskF
                    && host.equals(joinTracker.getHost())) {
                if (result == null) {
                    result = new ArrayList<>();
                } else if (result.size() >= limit) {
                    return Collections.emptyList();
                }
                result.add(joinTracker);
            }
        }
        return result;
    }

    public void removeEntry(String key) {
        entries.remove(key);
    }

    public void resetPending() {
        // Clearing first means the next poll builds a fresh batch, and the flag takes resetFlag's
        // truth value.
        readyBatch.clear();
        draining.set(resetFlag != 0);
    }

    public void stopCleaner() {
        cleaner.cancel();
    }

    @Nullable
    public ConnectionHandle findChannel(PlatformPlayer player) {
        return channels.get(player);
    }

    public boolean hasEntry(String key) {
        return entries.containsKey(key);
    }

    /**
     * Cell 0 holds either the call site or the LinkageError from building it. A stored failure is
     * thrown again on every call.
     */
    private static String decodeSite0(int mask0, long mask1) {
        invoker cache_String_int_long = invoker.cells.get(0);
        if (cache_String_int_long == null) {
            try {
                cache_String_int_long = invoker.keep(0,
                        invoker.site(bootstrap(), MethodHandles.lookup(), "", getType()), null);
            } catch (LinkageError invoker_String_int_long2) {
                cache_String_int_long = invoker.keep(0, null, invoker_String_int_long2);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int,long)String, which invoker.site
            // has already checked against getType.
            return (String) ((CallSite) cache_String_int_long.get()).getTarget().invokeExact(mask0, mask1);
        } catch (Throwable throwable) {
            // pass throws checked throwables on without wrapping them.
            throw pass(throwable);
        }
    }

    // Call-site bootstrap that binds to the static text decoder named "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            // Finds a static method of this class, with its type parsed from a descriptor, and
            // adapts it to the requested type inside a MutableCallSite.
            return new MutableCallSite(
                    lookup.findStatic(
                            ConnectionTracker.class,
                            new String(new byte[] { 97, }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderB3.decodeDescriptor("", (byte) 58, 69),
                                    ConnectionTracker.class.getClassLoader()))
                            .asType(methodType));
        } catch (Exception exception) {
            // Any lookup or parse failure is wrapped with the method name and the requested type.
            throw new RuntimeException(
                    StringDecoder10.decode("", (byte) 58, 65)
                            + methodName
                            + ExceptionMessages.decode("", (byte) 58, 69) + methodType.toString(),
                    exception);
        }
    }

    /**
     * Holds either a lazily built value or the error from building it, in one of five shared
     * cells: 0, 2, 3 and 4 for the decode sites and 1 for the bootstrap handle.
     */
    private static final class invoker {

        static final AtomicReferenceArray<invoker> cells = new AtomicReferenceArray<>(5);

        final Object target;

        final LinkageError failure;

        invoker(Object target, LinkageError failure) {
            this.target = target;
            this.failure = failure;
        }

        Object get() {
            if (failure != null) {
                // Failures are cached so that a broken site fails the same way every time instead
                // of being rebuilt.
                throw failure;
            }
            return target;
        }

        static invoker keep(int index, Object target, LinkageError failure) {
            // compareAndSet lets the first writer win; a losing thread gets the winner's holder,
            // so all threads share one site.
            cells.compareAndSet(index, null, new invoker(target, failure));
            return cells.get(index);
        }

        /**
         * Maps a reflective exception to the matching LinkageError. When the cause is already a
         * LinkageError it is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }
            // The default is IncompatibleClassChangeError; each instanceof check below can replace
            // it with a more specific error.
            LinkageError failure = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                failure = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                failure = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                failure = new NoSuchFieldError(error.getMessage());
            }
            // The cause is the original cause if there is one, otherwise the exception itself.
            failure.initCause(error.getCause() == null ? error : error.getCause());
            return failure;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take a Lookup first and at least two arguments; the result is
                // passed through identity on the class in args[2].
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles
                        .identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                // Rejects any result that is not a CallSite, or whose target type differs from the
                // MethodType in args[2].
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site)
                        .getTarget()
                        .type()
                        .equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }
    }

    static MethodType getType() {
        // The (int,long)String type that every decode site asks for and checks.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    // Decrypts the text at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The index and key select and unlock one cached text; the DES key comes from this seed.
        long seed = key ^ 0x7bL ^ 0xf7106b040e4dcd8fL;
        // The cache check is not synchronized, so concurrent first calls may each decrypt; they
        // store equal strings.
        if (decodedTexts[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or the key factory becomes an unchecked exception.
                throw new RuntimeException(CipherErrorText.decode("", (byte) 1, 69));
            }
            // Splits the seed into 8 bytes, most significant first: seed 0x0102030405060708 gives
            // 01 to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int n = 1; n < 8; n++) {
                keyBytes[n] = (byte) (int) (seed << n * 8 >>> 56);
            }
            // Decrypts with an all-zero IV.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // encodedTexts is Base64 ciphertext; index must lie inside both encodedTexts and
            // decodedTexts.
            decodedTexts[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedTexts[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedTexts[index];
    }

    private static void initTexts() {
        try {
            decodeKeyBase = 4751280124797840447L;
            byte[] array_long = new byte[8];
            // Derives the key the same way a does, but from decodeKeyBase alone.
            long seed = decodeKeyBase ^ 0xf7106b040e4dcd8fL;
            Cipher rng = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory tagFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            // The byte cast keeps only the low 8 bits, so the signed shift gives the same bytes as
            // the unsigned shift in a.
            array_long[(byte) 0] = (byte) (int) (seed >> 56);
            for (int n = 1; n < 8; n++) {
                array_long[n] = (byte) (int) (seed << (n * 8) >> 56);
            }
            rng.init(Cipher.DECRYPT_MODE, tagFactory.generateSecret(new DESKeySpec(array_long)),
                    new IvParameterSpec(new byte[8]));
            int n_sec_invoke_h = 1;

            // With the bound at 1, only the case 0 branch runs, and it fills slots 0 to 3.
            for (int n_sec_invoke_1 = 0; n_sec_invoke_1 < n_sec_invoke_h; n_sec_invoke_1 += 1) {
                switch (n_sec_invoke_1) {
                    case (byte) 0:
                        ConnectionTracker.encodedTexts[(byte) 0] = DescriptorStrings.decode("", (byte) 39, 68);
                        ConnectionTracker.encodedTexts[1] = StringDecoderB3.decodeText("", (byte) 39, 66);
                        ConnectionTracker.encodedTexts[2] = StringDecoderI.decode("", (byte) 39, 67);
                        ConnectionTracker.encodedTexts[3] = CipherStringHelper.decode("", (byte) 39, 69);
                        continue;
                    case 1:
                        ConnectionTracker.encodedTexts[(byte) 0] = StringDecoder4.decode("", (byte) 39, 65);
                        ConnectionTracker.encodedTexts[1] = MethodDescriptorParser.decode("", (byte) 39, 68);
                        ConnectionTracker.encodedTexts[2] = ExceptionMessageDecoder1.decodeD("", (byte) 39, 68);
                        ConnectionTracker.encodedTexts[3] = StringDecoder3.decode("", (byte) 39, 65);
                        continue;
                    case 2:
                        ConnectionTracker.encodedTexts[(byte) 0] = StringDecoder16.decodeC("", (byte) 39, 67);
                        continue;
                    case 4:
                        ConnectionTracker.encodedTexts[(byte) 0] = ErrorMessages.decodeA("", (byte) 39, 65);
                        continue;
                    default:
                        continue;
                }
            }
        } catch (Throwable e) {
            // The original throwable is thrown again unchanged, checked or not.
            throw rethrow(e);
        }
    }

    /**
     * Read as seconds by the cleaner timer, together with period.
     */
    private static long initialDelay = Long.reverse(-1152921504606846976L);

    private static long period = Long.reverse(-1152921504606846976L);

    private static long decodeKeyBase;

    /**
     * Filled by initTexts and read by a.
     */
    private static String[] encodedTexts;

    /**
     * Cache of decrypted texts, indexed the same way as encodedTexts.
     */
    private static String[] decodedTexts;

    private static int stringCount;

    private static int textTableSize;

    private static final Function<String, JoinTracker> entryFactory;

    /**
     * Compared with getLastUse in getEntry; a match skips the touch.
     */
    private static long expiredMarker;

    /**
     * Compared with getLastUse in getOrCreateEntry; a match skips the touch.
     */
    private static long activeMarker;

    /**
     * Each message has an index, a key and for most a mask; the decodeSite methods receive key XOR
     * mask.
     */
    private static int duplicateTextIndex;

    private static long duplicateTextKey;

    private static int handleTextIndex;

    private static long handleTextKey;

    private static long handleTextMask;

    private static int previousTextIndex;

    private static long previousTextKey;

    private static long previousTextMask;

    private static int missingTextIndex;

    private static long missingTextKey;

    private static long missingTextMask;

    /**
     * In this class, nonzero flags mean true wherever they feed the draining flag.
     */
    private static int pollEnabledFlag;

    /**
     * The cap on how many entries one batch moves.
     */
    private static int pendingBatchSize;

    private static int resetFlag;

    private static int enabledFlag;

    /**
     * Idle time in minutes after which the cleaner drops a tracker.
     */
    private static long expireMinutes;

    static {
        expiredMarker = Long.reverse(-1L);
        activeMarker = Long.reverse(-1L);
        duplicateTextIndex = Integer.reverse(0);
        duplicateTextKey = Long.reverse(2465526481331156866L);
        handleTextIndex = 1073741824 >>> 30 | 1073741824 << (((~30) + 1));
        handleTextKey = Long.reverse(-272662092110104702L);
        handleTextMask = Long.reverse(-2449958197289549824L);
        previousTextIndex = 33554432 >>> 248 | 33554432 << (((~248) + 1));
        previousTextKey = Long.reverse(-272662092110104702L);
        previousTextMask = Long.reverse(-2449958197289549824L);
        missingTextIndex = Integer.reverse(-1073741824);
        missingTextKey = Long.reverse(-272662092110104702L);
        missingTextMask = Long.reverse(-2449958197289549824L);
        pollEnabledFlag = Integer.reverse(Integer.MIN_VALUE);
        pendingBatchSize = -8388481 >>> 23 | -8388481 << -23;
        resetFlag = Integer.reverse(0);
        enabledFlag = Integer.reverse(0);
        expireMinutes = Long.reverse(-6917529027641081856L);
        // The sizes must be set before the arrays are allocated below.
        stringCount = (16 >>> 194 | 16 << (((~194) + 1))) & ~0;
        textTableSize = (4 >>> 32 | 4 << (((~32) + 1))) & ~0;
        // Both arrays must exist before initTexts writes into encodedTexts.
        decodedTexts = new String[stringCount];
        encodedTexts = new String[textTableSize];
        // An exception escaping here makes the class fail to initialize, so no instance can be
        // created.
        initTexts();
        // Assigned last; it is needed only when getOrCreateEntry runs.
        entryFactory = key -> new JoinTracker();
    }

    /**
     * The unchecked cast to T lets any throwable escape without a throws clause, and the
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable e0) throws T {
        throw (T) e0;
    }

    /**
     * Same as decodeSite0, but cached in cell 2.
     */
    private static String decodeSite1(int mask0, long mask1) {
        invoker cache_String_int_long = invoker.cells.get(2);
        if (cache_String_int_long == null) {
            try {
                cache_String_int_long = invoker.keep(2,
                        invoker.site(bootstrap(), MethodHandles.lookup(), "", getType()), null);
            } catch (LinkageError invoker_String_int_long2) {
                cache_String_int_long = invoker.keep(2, null, invoker_String_int_long2);
            }
        }
        try {
            return (String) ((CallSite) cache_String_int_long.get()).getTarget().invokeExact(mask0, mask1);
        } catch (Throwable throwable) {
            throw pass(throwable);
        }
    }

    /**
     * Same as decodeSite0, but cached in cell 3.
     */
    private static String decodeSite2(int mask0, long mask1) {
        invoker cache_String_int_long = invoker.cells.get(3);
        if (cache_String_int_long == null) {
            try {
                cache_String_int_long = invoker.keep(3,
                        invoker.site(bootstrap(), MethodHandles.lookup(), "", getType()), null);
            } catch (LinkageError invoker_String_int_long2) {
                cache_String_int_long = invoker.keep(3, null, invoker_String_int_long2);
            }
        }
        try {
            return (String) ((CallSite) cache_String_int_long.get()).getTarget().invokeExact(mask0, mask1);
        } catch (Throwable throwable) {
            throw pass(throwable);
        }
    }

    /**
     * Same as decodeSite0, but cached in cell 4.
     */
    private static String decodeSite3(int mask0, long mask1) {
        invoker cache_String_int_long = invoker.cells.get(4);
        if (cache_String_int_long == null) {
            try {
                cache_String_int_long = invoker.keep(4,
                        invoker.site(bootstrap(), MethodHandles.lookup(), "", getType()), null);
            } catch (LinkageError invoker_String_int_long2) {
                cache_String_int_long = invoker.keep(4, null, invoker_String_int_long2);
            }
        }
        try {
            return (String) ((CallSite) cache_String_int_long.get()).getTarget().invokeExact(mask0, mask1);
        } catch (Throwable throwable) {
            throw pass(throwable);
        }
    }

    /**
     * Resolves the static bootstrap handle once and caches it, or its failure, in cell 1.
     * Reflective exceptions are turned into LinkageErrors first.
     */
    private static MethodHandle bootstrap() {
        invoker cache_MethodHandle = invoker.cells.get(1);
        if (cache_MethodHandle == null) {
            try {
                cache_MethodHandle = invoker.keep(1,
                        MethodHandles.lookup().findStatic(
                                ConnectionTracker.class,
                                "",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                cache_MethodHandle = invoker.keep(1, null, invoker.failure(reflectiveOperationException));
            } catch (LinkageError invoker_MethodHandle2) {
                cache_MethodHandle = invoker.keep(1, null, invoker_MethodHandle2);
            }
        }
        return (MethodHandle) cache_MethodHandle.get();
    }

    /**
     * Works like rethrow: checked throwables leave without being declared.
     */
    private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static MethodType bootstrapType() {
        // Matches the (Lookup, String, MethodType) parameters of the static bootstrap method that
        // returns Object.
        return MethodType.methodType(Object.class,
                new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class, });
    }

}

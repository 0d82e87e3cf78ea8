/*
 * Keeps three concurrent stores: name-keyed SessionHandler entries, BotSession channels keyed by
 * PlayerSession, and a queue of pending connections. Entries are stamped when looked up, and a
 * repeating task started in the constructor removes entries whose stamp has aged past the expiry
 * limit. addPending fills the queue, and drainPending moves up to batchLimit of its items into
 * pendingBatch, with the busy flag gating how often a batch is handed out. reset and resume store
 * that flag again. Exception messages are built from strings decrypted lazily through cached call
 * sites, which link to a bootstrap method and then to the per-index decryption.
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

public class AddressCache {

    private static int decryptedCount;
    private static int encryptedCount;

    /**
     * Written by addPending; drainPending removes each item from it as the item moves into
     * pendingBatch.
     */
    private final Set<PendingConnection> pendingQueue = ConcurrentHashMap.newKeySet();
    private static int messageIndex0;
    private static long cleanupInitialDelay;
    private static int messageIndex2;
    private static int messageIndex1;
    private static int messageIndex3;
    /**
     * The batch that drainPending hands out; it is refilled only when empty, and reset empties it.
     */
    private final Set<PendingConnection> pendingBatch;
    private static long messageKey1;
    private static long expiryMinutes;
    private static long messageKey3b;
    private static long messageKey0;
    private static int resetFlag;
    /**
     * Like the other static tuning values, the number used is the bit-reversal of the literal, so
     * read it through Integer.reverse or Long.reverse rather than the literal itself.
     */
    private static int cleanupEnabled = Integer.reverse(Integer.MIN_VALUE);

    static {
        cleanupInitialDelay = Long.reverse(-1152921504606846976L);
        cleanupPeriod = Long.reverse(-1152921504606846976L);
        // emptyMarker and unsetTime both come from Long.reverse(-1L), which is -1 because every
        // bit is set, so both hold the same sentinel.
        emptyMarker = Long.reverse(-1L);
        unsetTime = Long.reverse(-1L);
        messageIndex0 = 0 >>> 70 | 0 << -70;
        messageKey0 = Long.reverse(8096350943684985447L);
        messageIndex1 = Integer.reverse(Integer.MIN_VALUE);
        messageKey1 = Long.reverse(8096350943684985447L);
        messageIndex2 = Integer.reverse(1073741824);
        messageKey2a = Long.reverse(-5594591923521322393L);
        messageKey2b = Long.reverse(-4467570830351532032L);
        messageIndex3 = Integer.reverse(-1073741824);
        messageKey3a = Long.reverse(-5594591923521322393L);
        messageKey3b = Long.reverse(-4467570830351532032L);
        batchFlag = Integer.reverse(Integer.MIN_VALUE);
        batchLimit = Integer.reverse(-65536);
        clearFlag = Integer.reverse(0);
        resetFlag = Integer.reverse(0);
        expiryMinutes = Long.reverse(-6917529027641081856L);
        decryptedCount = Integer.reverse(536870912);
        encryptedCount = 1 >>> 254 | 1 << -254;
        // Both arrays must exist before initStrings runs, because it writes encryptedStrings slots
        // 0 to 3 and a() caches results in decryptedStrings under the same index.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        // The factory ignores the key and builds a fresh SessionHandler; it is assigned last
        // because getOrCreateEntry is its only reader.
        entryFactory = p -> new SessionHandler();
    }

    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static long messageKey2b;
    private static long messageKey2a;
    private static long emptyMarker;
    private static long cleanupPeriod;
    private static long unsetTime;
    private static long messageKey3a;
    private static long keySeed;
    private final Map<String, SessionHandler> entries;
    private final Map<PlayerSession, BotSession> channels;
    private final GuardedSession scheduler;
    private static final Function<String, SessionHandler> entryFactory;
    /**
     * After drainPending sets this flag to true, later calls return null until reset or resume
     * stores the flag again.
     */
    private final AtomicBoolean busy;
    private static int batchLimit;
    private static int batchFlag;
    private static int clearFlag;

    public BotSession requireChannel(PlayerSession playerSession) {
        BotSession botSession = findChannel(playerSession);
        if (botSession == null) {
            // The message prefix comes from site$3 with the XOR of the two key halves, and the
            // player name is appended.
            throw new IllegalStateException(site$3(messageIndex3, messageKey3a ^ messageKey3b) + playerSession.getName());
        }
        return botSession;
    }

    public int pendingCount() {
        return pendingQueue.size();
    }

    public void resume() {
        busy.set(resetFlag != 0);
    }

    /**
     * Collects CONNECTED entries whose nick equals string; returns null on no match, and an empty
     * list as soon as a match arrives while the list already holds n. For example, with n = 2, two
     * matches give a list of two, but a third gives an empty list. Because the first match is
     * added before any size check, an n below 1 behaves like 1.
     */
    @Nullable
    public List<SessionHandler> findEntries(String string, int n) {
        List<SessionHandler> list = null;
        for (SessionHandler sessionHandler : entries.values()) {
            // State is checked first, so string.equals, which throws on a null string, runs only
            // for CONNECTED entries.
            if (sessionHandler.getState() != ConnectionState.CONNECTED || !string.equals(sessionHandler.getNick())) continue;
            if (list == null) {
                list = new ArrayList<>();
            } else if (list.size() >= n) {
                return Collections.emptyList();
            }
            list.add(sessionHandler);
        }
        return list;
    }

    public SessionHandler getOrCreateEntry(String string) {
        SessionHandler sessionHandler;
        // computeIfAbsent creates at most one handler per key even under concurrent calls, then
        // the stamp is refreshed unless it holds the sentinel.
        sessionHandler = entries.computeIfAbsent(string, entryFactory);
        // An entry holding the -1 sentinel keeps it here, and the cleanup task skips stamps at or
        // below zero, so such an entry never expires.
        if (sessionHandler.getStamp() != unsetTime) {
            sessionHandler.stampNow();
        }
        return sessionHandler;
    }

    @Nullable
    public SessionHandler getEntry(String string) {
        SessionHandler sessionHandler = entries.get(string);
        // Same refresh rule as getOrCreateEntry, but a missing key returns null and creates
        // nothing.
        if (!(sessionHandler == null) && sessionHandler.getStamp() != emptyMarker) {
            sessionHandler.stampNow();
        }
        return sessionHandler;
    }

    public boolean containsEntry(String string) {
        return entries.containsKey(string);
    }

    public void removeEntry(String string) {
        entries.remove(string);
    }

    public void clearEntries() {
        entries.clear();
    }

    public int entryCount() {
        return entries.size();
    }

    @Nullable
    public BotSession removeChannel(PlayerSession playerSession) {
        // A removed session is invalidated before it is returned, so callers holding it see it as
        // no longer usable.
        var botSession = channels.remove(playerSession);
        if (botSession != null) {
            botSession.invalidate();
        }
        return botSession;
    }

    @Nullable
    public BotSession findChannel(PlayerSession playerSession) {
        return channels.get(playerSession);
    }

    // Hands out the current batch of pending connections, refilling it from the queue once it is empty.
    @Nullable
    public Set<PendingConnection> drainPending() {
        // getAndSet returns the previous value, so a call made while the flag is already true
        // returns null and leaves the batch alone. An empty queue short-circuits first and returns
        // null without touching the flag, even if pendingBatch still holds items.
        if (pendingQueue.isEmpty() || busy.getAndSet(batchFlag != 0)) {
            return null;
        }
        // A non-empty batch is returned unchanged, so callers receive the same set until reset
        // clears it.
        if (pendingBatch.isEmpty()) {
            int n = batchLimit;
            Iterator<PendingConnection> iterator = pendingQueue.iterator();
            // The iterator removes each moved item from the queue, so an item is handed out in one
            // batch only. For example, with a limit of 3 and 5 queued, 3 move and 2 stay.
            while (iterator.hasNext() && pendingBatch.size() < n) {
                PendingConnection pendingConnection = iterator.next();
                pendingBatch.add(pendingConnection);
                iterator.remove();
            }
        }
        return pendingBatch;
    }

    public void reset() {
        pendingBatch.clear();
        // Clearing the batch first means the next drainPending refills from the queue instead of
        // returning old items.
        busy.set(clearFlag != 0);
    }

    public void addPending(InetAddress inetAddress, String string) {
        // The address is passed through AddressConverter before it is stored, so queued items hold
        // the converted form, not the InetAddress.
        pendingQueue.add(new PendingConnection(AddressConverter.convert(inetAddress), string));
    }

    /**
     * All maps and sets are concurrent because the cleanup task iterates entries on the
     * scheduler's thread while callers modify them.
     */
    public AddressCache(TwoTaskScheduler twoTaskScheduler) {
        entries = new ConcurrentHashMap<>();
        channels = new ConcurrentHashMap<>();
        pendingBatch = ConcurrentHashMap.newKeySet();
        busy = new AtomicBoolean();
        // Periodically drops entries whose stamp is older than the expiry time.
        scheduler = twoTaskScheduler.scheduleRepeating(cleanupEnabled != 0, () -> {
            long n3;
            if (entries.isEmpty()) {
                return;
            }
            long n = System.currentTimeMillis();
            Iterator<SessionHandler> iterator = entries.values().iterator();
            while (iterator.hasNext()) {
                n3 = iterator.next().getStamp();
                // Stamps at or below zero are never expired; any other entry is removed once its
                // age reaches expiryMinutes. With a limit of 10, an entry stamped 600000 ms ago is
                // removed and one stamped 599999 ms ago stays.
                if (n3 <= 0L || n - n3 < TimeUnit.MINUTES.toMillis(expiryMinutes)) continue;
                iterator.remove();
            }
        }, cleanupInitialDelay, cleanupPeriod, TimeUnit.SECONDS);
    }

    public void stopCleanup() {
        scheduler.start();
    }

    public BotSession addChannel(PlayerSession playerSession, SessionHandler sessionHandler) {
        BotSession proxySession = new BotSession(playerSession, playerSession.getName(),
                AddressFormatter.formatAddress(playerSession.requireSocketAddress().getAddress()));
        proxySession.setHandler(sessionHandler);
        // put replaces the old value before the check, so when a channel already existed, the new
        // session stays mapped and the exception names both sessions.
        var previous = channels.put(playerSession, proxySession);
        if (previous != null) {
            throw new IllegalStateException(site$0(messageIndex0, messageKey0) + playerSession.getName()
                    + site$1(messageIndex1, messageKey1) + proxySession
                    + site$2(messageIndex2, messageKey2a ^ messageKey2b) + previous);
        }
        return proxySession;
    }

    /**
     * Fills the encrypted slots that a() later decrypts; it is called once, from the static
     * initializer.
     */
    private static void initStrings() {
        try {
            keySeed = -1855345682380998067L;
            // The working key is the seed XORed with a fixed mask, the same mask that a() folds
            // into its own key derivation.
            long key = keySeed ^ 0xc2cc42693959e62dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight bytes, high byte first. For example, 0x0102030405060708
            // yields 01, 02, up to 08, since each shift moves byte i to the top before >>> 56
            // isolates it.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; DESKeySpec reads the eight bytes just built.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1, the loop runs once, so the case 0 branch supplies slots 0 to 3.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = LiteralDecoder.decode("", (byte) 28, 66);
                        encryptedStrings[1] = ConstantDecoder.decode("", (byte) 28, 66);
                        encryptedStrings[2] = TextDecoder.decode("", (byte) 28, 67);
                        encryptedStrings[3] = ConstantDecoder.decode("", (byte) 28, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = CharDecoder.decode("", (byte) 28, 69);
                        encryptedStrings[1] = ByteDecoder.decode("", (byte) 28, 70);
                        encryptedStrings[2] = SeedDecoder.decode("", (byte) 28, 66);
                        encryptedStrings[3] = ByteDecoder.unscramble("", (byte) 28, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = TableDecoder.decode("", (byte) 28, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = TableDecoder.unscramble("", (byte) 28, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow$ lets any Throwable, including checked ones, leave the static initializer
            // unwrapped.
            throw rethrow$(thrown);
        }
    }

    // Decrypts and caches the string at the given index; resolved by name from the call site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with two fixed values, so the same index and key always yield
        // the same DES key.
        long derivedKey = key ^ 0x43L ^ 0xc2cc42693959e62dL;
        // Decryption happens once per index; later calls return the cached string. The slot must
        // already have been filled by initStrings.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ErrorTextDecoder.decode("",
                        (byte) 60, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, then read as UTF-8.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Bootstrap for the string call sites: links them to the static decrypt method.
    private static Object c(MethodHandles.Lookup lookup, String s, MethodType type) {
        try {
            // asType adapts the found handle to the type requested by the call site, so the
            // invokeExact in the site$ methods matches exactly.
            return new MutableCallSite(lookup.findStatic(AddressCache.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("",
                    (byte) 98, 70), AddressCache.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type, with the original exception
            // as cause.
            throw new RuntimeException(MessageDecoder.decode("",
                    (byte) 98, 66) + s + SuffixDecoder.decode("", (byte) 98, 68)
                    + type.toString(), e);
        }
    }

    /**
     * The unchecked cast to T is erased at runtime, so the original Throwable is thrown as is
     * without being declared.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links call site cell 0 on first use, caching either the CallSite or the LinkageError so that
     * later calls repeat the same outcome.
     */
    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact requires the target to be exactly (int, long) returning String, which
            // type$1 supplies and Linkage$.site checks.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Resolves the bootstrap handle once into cell 1; the four call-site methods share it.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AddressCache.class, "", type$0()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to the matching LinkageError so that they can
                // be cached and rethrown like other link errors.
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap signature: Lookup, name and MethodType, returning Object, as c() declares.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The call-site signature (int, long) returning String, matching a().
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as site$0, but cached in cell 2.
     */
    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Same linking as site$0, but cached in cell 3.
     */
    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Same linking as site$0, but cached in cell 4.
     */
    private static String site$3(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage$.keep(4, Linkage$.site(handle$0(), MethodHandles.lookup(), "", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Holds one linking result, either a value or a LinkageError, per cell of a shared array.
     */
    private static final class Linkage$ {
        /**
         * Five cells: 0, 2, 3 and 4 hold the call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(5);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets only the first writer win, and every racing caller then reads back
         * that stored result, so all threads agree.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link fails the same way each
         * time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap, then rejects results that are not a CallSite or whose target type
         * differs from the requested one. Errors pass through, and other throwables are wrapped in
         * BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // arguments[2] is the MethodType the site$ callers pass after the lookup and the
                // name.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Requires a bootstrap whose first of at least two parameters is a Lookup. The result then
         * passes through an identity handle typed by arguments[2], which casts it to that class.
         */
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
         * A cause that is already a LinkageError is returned directly; otherwise the exception
         * type picks the error class.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            // These checks run in order and each match overrides the default, so
            // NoSuchMethodException becomes NoSuchMethodError and NoSuchFieldException becomes
            // NoSuchFieldError.
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // The cause is the exception's own cause when present, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased-cast throw as rethrow$, used so the site$ methods can throw whatever the
         * target threw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

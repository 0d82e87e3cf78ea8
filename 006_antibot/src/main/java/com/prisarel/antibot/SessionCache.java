/*
 * Tracks bot-check sessions keyed by a string, one AntiBotSession per connected player, and a
 * queue of address/host labels that poll hands out in bounded batches. The constructor schedules a
 * task that removes sessions whose last-seen time is older than the idle window. The static
 * initializer sets the timing figures, sentinel times, batch size and flags, and fills the encoded
 * string table. Error messages are built from those strings, which are decoded lazily through call
 * sites whose links are cached per slot. poll, clear and resetFlag share the resetDone flag, and
 * poll hands out a batch only when the flag was false before the call.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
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
import java.util.function.Function;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;

public class SessionCache {

    /**
     * Keyed by the string passed to getOrCreate, find, remove and contains; findAllByName instead
     * matches on each session's host.
     */
    private final Map<String, BotSession> sessions = new ConcurrentHashMap<>();
    /**
     * At most one entry per player; putConnection throws when the player already had one.
     */
    private final Map<ConnectedPlayer, AntiBotSession> connections = new ConcurrentHashMap<>();
    /**
     * pending holds labels waiting to be handed out; active holds the batch that poll currently
     * returns.
     */
    private final Set<DecodingLabel> pending = ConcurrentHashMap.newKeySet();
    private final Set<DecodingLabel> active = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean resetDone = new AtomicBoolean();

    public SessionCache(TaskScheduler scheduler) {
        // The static initializer runs before any constructor, so cleanupDelay, cleanupPeriod and
        // cleanupEnabled are already set here; delay and period are both read in seconds.
        scheduler.schedule(cleanupEnabled != 0, () -> {
            if (sessions.isEmpty()) {
                return;
            }

            long now = System.currentTimeMillis();
            // Removing through the values iterator removes the map entry; ConcurrentHashMap
            // iteration is weakly consistent, so sessions added meanwhile may or may not be
            // visited and no ConcurrentModificationException occurs.
            Iterator<BotSession> iterator = sessions.values().iterator();
            while (iterator.hasNext()) {
                BotSession session = iterator.next();
                // drop sessions idle for longer than idleMinutes
                long lastMillis = session.getLastSeenMillis();
                // A last-seen time of zero or less is never expired. With idleMinutes 10 the
                // window is 600000 ms, so a session last seen exactly 600000 ms ago is removed
                // because the test is >=.
                if (lastMillis > 0 && now - lastMillis >= TimeUnit.MINUTES.toMillis(idleMinutes)) {
                    iterator.remove();
                }
            }
        }, cleanupDelay, cleanupPeriod, TimeUnit.SECONDS);
    }

    /**
     * Lengths of the two string tables, set in the static initializer before the arrays are
     * allocated.
     */
    private static int encodedSize;
    private static long idleMinutes;

    private static int decodedSize;
    private static int cleanupEnabled = 8 >>> 67 | 8 << ~67 + 1;
    private static long cleanupPeriod;
    private static String[] decodedStrings;
    private static long cleanupDelay;
    private static String[] encodedStrings;
    private static long cipherSeed;

    static {
        // Every static value is assigned before the arrays are sized and before initStrings runs,
        // because both of those read these fields.
        cleanupDelay = Long.reverse(-1152921504606846976L);
        cleanupPeriod = Long.reverse(-1152921504606846976L);
        expiryThreshold = Long.reverse(-1L);
        unusedMark = Long.reverse(-1L);
        zeroMask = Integer.reverse(0);
        seedH = Long.reverse(-6956449675471835992L);
        seedI = Long.reverse(-2882303761517117440L);
        maskJ = 4194304 >>> 214 | 4194304 << ~214 + 1;
        seedK = Long.reverse(5149226122900057256L);
        flagL = Integer.reverse(1073741824);
        maskM = Long.reverse(-6956449675471835992L);
        createdMark = Long.reverse(-2882303761517117440L);
        maskO = Integer.reverse(-1073741824);
        maskP = -1 >>> 99 | -1 << ~99 + 1;
        errorSeed = Long.reverse(5149226122900057256L);
        pollFlag = (512 >>> 201 | 512 << -201) & ~0;
        pollBatchSize = -1073725441 >>> 62 | -1073725441 << -62;
        clearFlag = 0 >>> 64 | 0 << ~64 + 1;
        autoReset = 0 >>> 214 | 0 << -214;
        idleMinutes = Long.reverse(-6917529027641081856L);
        decodedSize = Integer.reverse(536870912);
        encodedSize = Integer.reverse(536870912);

        decodedStrings = new String[decodedSize];
        encodedStrings = new String[encodedSize];
        initStrings();
        // sessionFactory is final and must be assigned exactly once here; getOrCreate passes it to
        // computeIfAbsent.
        sessionFactory = (__) -> new BotSession();
    }

    /**
     * Counts only the keyed sessions, not connections or pending labels.
     */
    public int size() {
        return sessions.size();
    }

    /**
     * Empties only the active batch; pending labels stay queued, and the flag poll checks is set
     * again from clearFlag.
     */
    public void clear() {
        active.clear();
        resetDone.set(clearFlag != 0);
    }

    /**
     * Fills encodedStrings, which a() later decodes by index. Any failure is rethrown unchanged
     * through sneakyThrow, so even a checked exception leaves the static initializer and surfaces
     * as ExceptionInInitializerError.
     */
    private static void initStrings() {
        try {
            cipherSeed = 1528261518525574905L;
            long keyCode = cipherSeed ^ 0xd3f152e41efc006aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] arrayOfByte = new byte[8];
            // Splits keyCode into eight bytes, most significant first. For example,
            // 0x0102030405060708 gives the bytes 01 through 08, because byte i is taken from bits
            // 63-8i down to 56-8i.
            arrayOfByte[0] = (byte) (int) (keyCode >>> 56);
            for (int i = 1; i<8; ++i) {
                arrayOfByte[i] = (byte) (int) (keyCode << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, secretKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(arrayOfByte)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            int len = 1;
            for (int i = 0; i<len; ++i) {
                switch (i) {
                case 0:
                    encodedStrings[0] = StringDecoderD.unscramble("", (byte) 75, 67);
                    encodedStrings[1] = BlacklistTexts.unscramble("",
                            (byte) 75, (int) 67);
                    encodedStrings[2] = StringDecryptorH.unfold("",
                            (byte) 75, 70);
                    encodedStrings[3] = NoticeDecoder.unmask("",
                            (byte) 75, 65);
                    break;
                case 1:
                    encodedStrings[0] = StringCipherM.unscramble("", (byte) 75, 67);
                    encodedStrings[1] = StringDecoderE2.unfold("",
                            (byte) 75, 70);
                    encodedStrings[2] = StringDecryptorH.unscramble("",
                            (byte) 75, 67);
                    encodedStrings[3] = StringDecryptorH.unmask("",
                            (byte) 75, 65);
                    break;
                case 2:
                    encodedStrings[0] = MessageDecoder.unfold("",
                            (byte) 75, 70);
                    break;
                case 4:
                    encodedStrings[0] = StringDecoderD.unshift("", (byte) 75, 69);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * computeIfAbsent creates at most one session per name even under concurrent calls. The
     * session is marked seen unless its last-seen time equals the unusedMark sentinel.
     */
    public BotSession getOrCreate(String name) {
        BotSession session = sessions.computeIfAbsent(name, sessionFactory);
        if (session.getLastSeenMillis() != unusedMark) {
            session.markSeen();
        }
        return session;
    }

    /**
     * The labels form a set, so a label equal to one already queued is not added again.
     */
    public void addPending(InetAddress address, String host) {
        pending.add(new DecodingLabel(IpAddress.of(address), host));
    }

    public void remove(String name) {
        sessions.remove(name);
    }

    /**
     * Sets the flag from autoReset; poll reads it to decide whether it may hand out a batch.
     */
    public void resetFlag() {
        resetDone.set(autoReset != 0);
    }

    /**
     * Unlike find and getOrCreate, this check never marks a session as seen.
     */
    public boolean contains(String name) {
        return sessions.containsKey(name);
    }

    /**
     * pollBatchSize caps how many labels poll moves into active at once.
     */
    private static int pollBatchSize;
    private static int pollFlag;

    // Resolved by name through the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the caller's key and two constants. Each decoded string is
        // cached by index, so the cipher is built only on the first request for that index.
        // Concurrent first calls may both decode, but they write the same result.
        long keyCode = key ^ 0x1bL ^ 0xd3f152e41efc006aL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The failure message comes from another decoder class, because this path cannot
                // use the table it is trying to fill.
                throw new RuntimeException(StringDecoderSeven.unwrap("",
                        (byte) 120, (int) 66));
            }
            byte[] arrayOfByte = new byte[8];
            arrayOfByte[0] = (byte) (int) (keyCode >>> 56);
            for (int i = 1; i<8; ++i) {
                arrayOfByte[i] = (byte) (int) (keyCode << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(arrayOfByte)), new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The stored text is Base64, then DES-decrypted, then read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Nullable
    public Set<DecodingLabel> poll() {
        // Returns null when nothing is pending, even if active still holds a batch, and also when
        // the flag was already set. getAndSet reads and updates the flag in one atomic step, so
        // two callers cannot both pass on the same false value.
        if (!pending.isEmpty() && !resetDone.getAndSet(pollFlag != 0)) {
            // A new batch is drawn only after active has been emptied, for example by clear; until
            // then the same batch is returned.
            if (active.isEmpty()) {
                int batchSize = pollBatchSize;
                Iterator<DecodingLabel> it = pending.iterator();
                // Each label is moved, not copied. With 5 pending and a batch size of 3, active
                // ends with 3 labels and pending with 2.
                while (it.hasNext() && active.size() < batchSize) {
                    active.add(it.next());
                    it.remove();
                }
            }
            // Returns the live set, not a copy, so a caller sees it emptied by a later clear.
            return active;
        }
        return null;
    }

    @Nullable
    public AntiBotSession getConnection(ConnectedPlayer player) {
        return connections.get(player);
    }

    public int pendingCount() {
        return pending.size();
    }

    /**
     * The listener is notified only when an entry was actually removed.
     */
    @Nullable
    public AntiBotSession removeConnection(ConnectedPlayer player) {
        AntiBotSession session = connections.remove(player);
        if (session != null) {
            session.notifyListener();
        }
        return session;
    }

    public AntiBotSession requireConnection(ConnectedPlayer player) {
        AntiBotSession session = getConnection(player);
        if (session == null) {
            // The message prefix is decoded from the string table, and the player's name is
            // appended to it.
            throw new IllegalStateException(decodeSite0(maskO & maskP, errorSeed) + player.getName());
        }
        return session;
    }

    /**
     * Clears only the keyed sessions; connections and the label sets are untouched.
     */
    public void clearSessions() {
        sessions.clear();
    }

    private static int autoReset;

    private static long seedH, seedI, seedK, maskM, createdMark, unusedMark;

    private static int maskO, maskP, zeroMask, maskJ, flagL;

    private static long expiryThreshold, errorSeed;

    private static int clearFlag;

    /**
     * Builds the connection from the player's name and a hash of the remote address, then attaches
     * the given session.
     */
    public AntiBotSession putConnection(ConnectedPlayer player, BotSession session) {
        AntiBotSession aantiBotSession = new AntiBotSession(player, player.getName(),
                AddressHasher.hashAddress(player.getRemoteAddress().getAddress()));
        aantiBotSession.setSession(session);
        // put runs before the check, so when the player already had an entry, the new session has
        // replaced it in the map by the time the exception is thrown.
        AntiBotSession existing = connections.put(player, aantiBotSession);
        if (existing != null) {
            throw new IllegalStateException(decodeSite1(zeroMask, seedH ^ seedI) + player.getName()
                    + decodeSite2(maskJ, seedK) + aantiBotSession + decodeSite3(flagL, maskM ^ createdMark)
                    + existing);
        }
        return aantiBotSession;
    }

    /**
     * Returns null when no ACTIVE session has this host. Returns the empty list once more than
     * limit sessions match: with limit 2, the first two matches are kept and a third returns
     * empty. The check sits in the else branch, so with limit 0 or 1 one match is returned and a
     * second gives empty.
     */
    @Nullable
    public List<BotSession> findAllByName(String name, int limit) {
        List<BotSession> results = null;
        for (BotSession session : sessions.values()) {
            if (session.getState() == SessionState.ACTIVE && name.equals(session.getHost())) {
                if (results == null) {
                    results = new ArrayList<>();
                } else if (results.size() >= limit) {
                    return Collections.emptyList();
                }
                results.add(session);
            }
        }
        return results;
    }

    /**
     * Returns null when absent. A found session is marked seen unless its last-seen time equals
     * the expiryThreshold sentinel.
     */
    @Nullable
    public BotSession find(String host) {
        BotSession session = sessions.get(host);
        if (session != null && session.getLastSeenMillis() != expiryThreshold) {
            session.markSeen();
        }
        return session;
    }

    /**
     * The cast to T is erased, so any Throwable is rethrown without being declared; the
     * RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Finds the static method of this class named by the byte array with the parsed descriptor,
     * adapts it to the requested type with asType, and wraps it in a MutableCallSite. Any failure
     * is rethrown with the requested name and type in the message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {

        try {
            return new MutableCallSite(lookup.findStatic(SessionCache.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder2.unmask("",
                            (byte) 49, (int) 65), SessionCache.class.getClassLoader()))
                    .asType(type));
        } catch (Exception err) {
            throw new RuntimeException(StringDecoderN.unfold("",
                    (byte) 49, (int) 70) + name + BlacklistTexts.unwrap("",
                            (byte) 49, (int) 66) + type.toString(), err);
        }

    }

    private static final Function<String, BotSession> sessionFactory;

    /**
     * Uses slot 0. It links on first use, and a link failure is stored as a LinkageError, so later
     * calls rethrow the same error instead of linking again. invokeExact needs the exact (int,
     * long)String type, which site checks against decodeType.
     */
    private static String decodeSite0(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Holds either a linked object or the LinkageError from linking it; get rethrows the error
     * when one was stored.
     */
    private final static class CallSiteCell {

        private final java.lang.Object value;
        private final java.lang.LinkageError error;

        /**
         * Five slots: 0, 2, 3 and 4 for the decode sites, and 1 for the bootstrap handle.
         */
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell> cells = new java.util.concurrent.atomic.AtomicReferenceArray<CallSiteCell>(5);

        private CallSiteCell(java.lang.Object value,java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static final CallSiteCell keep (int cell,java.lang.Object value,java.lang.LinkageError error) {
            // compareAndSet lets the first writer win; re-reading the slot makes every racing
            // thread use the one stored cell.
            cells.compareAndSet(cell,null,new CallSiteCell(value,error));
            return cells.get(cell);
        }

        final java.lang.Object get () {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type), so parameters[2] is the expected
         * MethodType. The result must be a CallSite whose target has exactly that type.
         */
        static java.lang.Object site(java.lang.invoke.MethodHandle handle,java.lang.Object... parameters) {
            try {
                Object invocation = handle.invokeWithArguments(parameters);
                if (!(invocation instanceof java.lang.invoke.CallSite))
                    throw new java.lang.ClassCastException();
                if (!((java.lang.invoke.CallSite)invocation).getTarget().type().equals(parameters[2]))
                    throw new java.lang.invoke.WrongMethodTypeException();
                return invocation;
            } catch (java.lang.Error err) {
                throw err;
            } catch (java.lang.Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }

        /**
         * Requires a handle taking a Lookup first and at least two parameters. Its result is
         * passed through an identity handle of the class in parameters[2], which checks the
         * result's type.
         */
        static java.lang.Object constant(java.lang.invoke.MethodHandle handle,java.lang.Object... parameters) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class)
                    throw new java.lang.BootstrapMethodError();
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>)parameters[2]).invoke(handle.invokeWithArguments(parameters));
            } catch (java.lang.Error err) {
                throw err;
            } catch (java.lang.Throwable ex) {
                throw new java.lang.BootstrapMethodError(ex);
            }
        }

        /**
         * A LinkageError cause is returned as is. Otherwise the reflective exception is mapped to
         * the matching error, IncompatibleClassChangeError by default, with the original cause
         * kept.
         */
        static final java.lang.LinkageError failure(java.lang.ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof java.lang.LinkageError)
                return (java.lang.LinkageError)thrown.getCause();
            java.lang.LinkageError r = new java.lang.IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof java.lang.IllegalAccessException)
                r = new java.lang.IllegalAccessError(thrown.getMessage());
            if (thrown instanceof java.lang.NoSuchMethodException)
                r = new java.lang.NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof java.lang.NoSuchFieldException)
                r = new java.lang.NoSuchFieldError(thrown.getMessage());
            r.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return r;
        }

        static <T extends java.lang.Throwable> RuntimeException pass(java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

    /**
     * Slot 1 caches the handle to the bootstrap method. Lookup failures are converted and stored,
     * so each call after the first fails the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(SessionCache.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Must match the signature of a(int, long), because site compares the linked target against
     * this type.
     */
    private static MethodType decodeType () {
        Class<?>[] paramTypes = { int.class, long.class };
        return MethodType.methodType(String.class, paramTypes);
    }

    /**
     * Matches the bootstrap(Lookup, String, MethodType) signature that bootstrapHandle looks up.
     */
    private static MethodType bootstrapType () {
        Class<?>[] paramTypes = { java.lang.invoke.MethodHandles.Lookup.class, java.lang.String.class, java.lang.invoke.MethodType.class };
        return MethodType.methodType(Object.class, paramTypes);
    }

    /**
     * Same linking and caching as decodeSite0, using slot 2.
     */
    private static String decodeSite1(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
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

    /**
     * Same linking and caching as decodeSite0, using slot 3.
     */
    private static String decodeSite2(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(3, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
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

    /**
     * Same linking and caching as decodeSite0, using slot 4.
     */
    private static String decodeSite3(int index, long key) {
        CallSiteCell linked = CallSiteCell.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(4, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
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

}

/*
 * Tracks player sessions by nick, a set of pending connection entries handed out in batches, and
 * check sessions keyed by BotSettings. A repeating task started in the constructor evicts sessions
 * idle past the expiry, and flush resets that task. Exception text comes from helper methods that
 * link a MutableCallSite on first use and cache it in Linkage.cells. The call site's target
 * derives a DES key from a seed, decrypts a Base64 entry of encryptedStrings and caches the text
 * per index. The static block must set the counts, create both arrays and fill encryptedStrings
 * before any of this runs.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class JoinGuard {

    /**
     * Decrypted text per index, sized by cacheSize; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts written by initEncryptedStrings and read by a at the same index as the
     * cache.
     */
    private static String[] encryptedStrings;


    @Nullable
    public PlayerProfile getSession(String nick) {
        // A nick with no entry returns null without creating one, unlike getOrCreateSession; the
        // timestamp is refreshed only when the last-seen value differs from unsetMarker.
        PlayerProfile session = sessions.get(nick);
        if (session != null && session.getLastSeen() != unsetMarker) {
            session.touch();
        }

        return session;
    }

    // Looked up by name from the call site bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is XORed with two constants to get the key; once a slot is filled, later calls
        // return it without touching the cipher.
        long key = seed ^ 0x12L ^ 0x35a2fb8b4ddc7b1aL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ResourceText.decodeEntry("", (byte) 48, 69));
            }
            // DES key bytes taken from the seed, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                // Shifting left by i*8 drops the higher bytes, and >>> 56 keeps the next one; for
                // key 0x0102030405060708 and i = 1 this yields 0x02.
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            // The IV is fixed, so a given ciphertext and seed always decrypt to the same text.
            IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);
            // The stored entry is Base64-decoded, decrypted in one doFinal call and read as UTF-8
            // before caching.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * The nick argument is ignored, so a new PlayerProfile gets no name from here.
     */
    private static final Function<String, PlayerProfile> SESSION_FACTORY = nick -> new PlayerProfile();

    private static void initEncryptedStrings() {
        try{
            keySeed = 1460427452346465438L;
            long key = keySeed ^ 0x35a2fb8b4ddc7b1aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec ivParameter = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameter);

            // The loop runs only for i = 0, so only case 0 executes and fills slots 0 to 3;
            // encryptedStrings needs at least four slots, or the resulting exception is rethrown
            // below.
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = PackedStrings.decodeText("", (byte) 11, 66);
                        encryptedStrings[1] = TextVault.decodeField("", (byte) 11, 70);
                        encryptedStrings[2] = PackedStrings.decodeText("", (byte) 11, 66);
                        encryptedStrings[3] = LiteralStore.decodeField("", (byte) 11, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = TextSource.decodeEntry("", (byte) 11, 69);
                        encryptedStrings[1] = EncodedTextPool.decodeEntry("", (byte) 11, 69);
                        encryptedStrings[2] = LiteralStore.decodeEntry("", (byte) 11, 69);
                        encryptedStrings[3] = PackedStrings.decodeEntry("", (byte) 11, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = EncodedTextPool.decodeBlock("", (byte) 11, 65);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = StringKeeper.decodeChars("", (byte) 11, 67);
                        break;
                }
            }
        }catch(Throwable ex) {
            // The throwable leaves unchanged even when checked; since this runs inside the static
            // block, the JVM reports a non-Error as ExceptionInInitializerError.
            throw sneakyThrow(ex);
        }
    }

    /**
     * Looks up a static method of this class by name and descriptor, adapts it to the requested
     * type with asType, and wraps it in a MutableCallSite; a failed lookup becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(JoinGuard.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextCodec.decodeBlock("", (byte) 55, 65), JoinGuard.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(CipherTextStore.decodeEntry("", (byte) 55, 69) + name + EncodedTextPool.decodeField("", (byte) 55, 70) + type.toString(), ex);
        }
    }
    /**
     * Entries waiting for drainPending; equal TaggedText values collapse into one.
     */
    private final Set<TaggedText> pendingEntries = ConcurrentHashMap.newKeySet();
    /**
     * The current batch; drainPending returns this same set, so pauseQueue clearing it also
     * empties what earlier callers hold.
     */
    private final Set<TaggedText> activeEntries = ConcurrentHashMap.newKeySet();
    private final Map<String, PlayerProfile> sessions = new ConcurrentHashMap<>();
    /**
     * Looked up with BotSettings equals and hashCode, so equal settings share one record.
     */
    private final Map<BotSettings, BotCheckSession> records = new ConcurrentHashMap<>();

    private final AtomicBoolean queuePaused = new AtomicBoolean();
    private final Resettable scheduler;

    public JoinGuard(TaskScheduler taskScheduler) {
        // ConcurrentHashMap iterators are weakly consistent, so removing through the iterator
        // while other threads add or remove sessions does not throw
        // ConcurrentModificationException.
        scheduler = taskScheduler.scheduleRepeating(() -> {
            if (sessions.isEmpty()) {
                return;
            }
            long now = System.currentTimeMillis();
            Iterator<PlayerProfile> iterator = sessions.values().iterator();
            while (iterator.hasNext()) {
                PlayerProfile session = iterator.next();
                long lastSeen = session.getLastSeen();
                // Only positive timestamps can expire; with a 5-minute expiry, toMillis gives
                // 300000, so a session seen exactly 300000 ms ago is removed because the test is
                // >=.
                if (lastSeen > 0 && (now - lastSeen) >= TimeUnit.MINUTES.toMillis(expiryMinutes)) {
                    iterator.remove();
                }
            }
        }, initialDelay, period, TimeUnit.SECONDS);
    }

    public BotCheckSession requireSession(BotSettings botSettings) {
        BotCheckSession session = getCheckSession(botSettings);
        if (session == null) {
            // The message prefix comes from the call site linked in cell 4, followed by the
            // settings name.
            throw new IllegalStateException(missingMessageStart(maskC, seedF) + botSettings.getName());
        }
        return session;
    }

    public void resumeQueue() {
        // The paused flag becomes true only when resumeFlag is nonzero.
        queuePaused.set(resumeFlag != 0);
    }

    public int sessionCount() {
        return sessions.size();
    }

    @Nullable
    public List<PlayerProfile> findSessions(String name, int limit) {
        List<PlayerProfile> pending = null;
        for (PlayerProfile session : sessions.values()) {
            if (session.getState() == ConnectionState.PENDING && name.equals(session.getName())) {
                if (pending == null) {
                    pending = new ArrayList<>();
                } else if (pending.size() >= limit) {
                    return Collections.emptyList();
                }
                pending.add(session);
            }
        }
        return pending;
    }

    public void flush() {
        // Delegates to the handle returned by scheduleRepeating.
        scheduler.reset();
    }

    public PlayerProfile getOrCreateSession(String nick) {
        // computeIfAbsent creates at most one profile per nick even under concurrent calls; the
        // timestamp is refreshed unless it equals seedG.
        PlayerProfile session = sessions.computeIfAbsent(nick, SESSION_FACTORY);
        if (session.getLastSeen() != seedG) {
            session.touch();
        }
        return session;
    }


    public void clearSessions() {
        sessions.clear();
    }

    public void pauseQueue() {
        // Clearing the batch first makes the next drainPending move a fresh batch out of
        // pendingEntries.
        activeEntries.clear();
        queuePaused.set(pauseFlag != 0);
    }

    public boolean containsSession(String name) {
        return sessions.containsKey(name);
    }

    public void enqueue(InetAddress address, String name, int remotePort) {
        // The address is converted with NetworkAddress.fromInetAddress; a repeat of an equal entry
        // leaves the set unchanged.
        pendingEntries.add(new TaggedText(NetworkAddress.fromInetAddress(address), name, remotePort));
    }

    @Nullable
    public Set<TaggedText> drainPending() {
        // When pendingEntries is empty the flag is not read or written; otherwise getAndSet stores
        // drainFlag != 0 and a previously true flag makes this call return null.
        if (pendingEntries.isEmpty() || queuePaused.getAndSet(drainFlag != 0)) {
            return null;
        }
        // A batch is moved only when the previous one was cleared; otherwise the same set is
        // returned again. With batchSize 3 and five pending entries, three move and two stay
        // pending.
        if (activeEntries.isEmpty()) {
            int size = batchSize;
            Iterator<TaggedText> iterator = pendingEntries.iterator();
            while (iterator.hasNext() && activeEntries.size() < size) {
                activeEntries.add(iterator.next());
                iterator.remove();
            }
        }
        return activeEntries;
    }

    public int pendingCount() {
        return pendingEntries.size();
    }

    public void removeSession(String nick) {
        sessions.remove(nick);
    }

    public BotCheckSession createSession(BotSettings botSettings, PlayerProfile listener) {
        // The session is built from the settings, its name and the formatted remote address.
        BotCheckSession session = new BotCheckSession(botSettings, botSettings.getName(), AddressFormatter.format(botSettings.getRemoteAddress().getAddress()));
        session.setListener(listener);
        // put replaces any earlier record before the duplicate check, so when the exception is
        // thrown the map already holds the new session.
        BotCheckSession existing = records.put(botSettings, session);
        if (existing != null) {
            throw new IllegalStateException(duplicateMessageStart(maskA, seedA ^ seedE) + botSettings.getName() + duplicateMessageMiddle(maskD & maskB, seedD) + session + duplicateMessageEnd(maskE, seedC ^ seedB) + existing);
        }
        return session;
    }

    @Nullable
    public BotCheckSession getCheckSession(BotSettings botSettings) {
        return records.get(botSettings);
    }


    @Nullable
    public BotCheckSession removeCheckSession(BotSettings botSettings) {
        // The listener is detached only when a record was actually removed.
        BotCheckSession session = records.remove(botSettings);
        if (session != null) {
            session.detachListener();
        }
        return session;
    }

    // Throws a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The declared return type lets callers write throw sneakyThrow(ex) so the compiler sees
        // that path end; the method never returns normally.
        throw (T) thrown;
    }

    private static String duplicateMessageStart(int index, long key) {
        // Cell 0 caches either the linked call site or the LinkageError from the first attempt;
        // later calls reuse it without linking again.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long)String, which Linkage.site
            // checks against decryptType before storing the site.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Any throwable, checked or not, is rethrown unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, found by bootstrapType, or the failure, so all four
        // message helpers share one lookup.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(JoinGuard.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // A reflective failure is turned into the matching LinkageError so it can be
                // cached and rethrown like the other cells.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Matches the call site bootstrap shape: lookup, name and requested type, returning
        // Object.
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        // The type every linked call site must have: an int index and a long seed in, a String
        // out.
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String duplicateMessageMiddle(int index, long key) {
        // Same linking pattern as duplicateMessageStart, using cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String duplicateMessageEnd(int index, long key) {
        // Same linking pattern, using cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String missingMessageStart(int index, long key) {
        // Same linking pattern, using cell 4, for the requireSession message.
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
     * Holds a single link result: a value or a LinkageError, never replaced after the first write
     * to its cell.
     */
    private static final class Linkage {

        /**
         * Five cells, one for each index used by the helpers above (0 to 4).
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(5);

        final Object value;

        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first writer win; returning the stored cell makes every
            // racing thread use that same result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A failed link is rethrown on every later call instead of being retried.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                // arguments[2] is the requested MethodType; a site with any other target type is
                // rejected before it is cached.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through as they are; any other throwable is wrapped in
                // BootstrapMethodError.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap must take at least two parameters with a Lookup first, or linking
                // fails at once.
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through an identity handle of the class in arguments[2]
                // converts it to that type or throws.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned directly instead of being wrapped.
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            // A NoSuchMethodException with no cause becomes a NoSuchMethodError with the same
            // message, and its cause is set to the exception itself.
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * The numeric settings below are set in the static block before initEncryptedStrings runs;
     * keySeed is assigned inside initEncryptedStrings, and no other method here writes any of
     * these fields.
     */
    private static long period;

    private static long unsetMarker;

    private static long seedA;

    private static long seedB;

    private static int drainFlag;

    private static long seedC;

    private static long seedD;

    private static long seedE;

    private static long seedF;

    private static long seedG;

    private static int cacheSize;

    private static int encryptedCount;

    private static int maskA;

    private static int maskB;

    private static int maskC;

    private static int maskD;

    private static int maskE;

    private static int resumeFlag;

    private static int batchSize;

    private static int pauseFlag;

    private static long expiryMinutes;

    /**
     * Field initializers and the static block run in source order, so this value is set before the
     * static block starts.
     */
    private static long initialDelay = Long.reverse(-1152921504606846976L);

    private static long keySeed;

    static {
        // Order matters here: cacheSize and encryptedCount must be set before the arrays are
        // created, and the arrays must exist before initEncryptedStrings writes into them.
        period = Long.reverse(-1152921504606846976L);
        unsetMarker = Long.reverse(-1L);
        seedG = Long.reverse(-1L);
        maskA = Integer.reverse(0);
        seedA = Long.reverse(8736819165876068904L);
        seedE = Long.reverse(5188146770730811392L);
        // The form (x >>> n | x << -n) rotates right by n; shift counts are taken mod 32, so ~17 +
        // 1 is -17, and & ~0 leaves the value unchanged.
        maskD = (131072 >>> 17 | 131072 << ~17 + 1) & ~0;
        maskB = Integer.reverse(-1);
        seedD = Long.reverse(3548672395145257512L);
        maskE = Integer.reverse(1073741824);
        seedC = Long.reverse(8736819165876068904L);
        seedB = Long.reverse(5188146770730811392L);
        maskC = 1610612736 >>> 61 | 1610612736 << ~61 + 1;
        seedF = Long.reverse(3548672395145257512L);
        drainFlag = Integer.reverse(Integer.MIN_VALUE);
        // 205 mod 32 is 13, so this is a right rotation by 13.
        batchSize = (536862720 >>> 205 | 536862720 << -205) & ~0;
        pauseFlag = Integer.reverse(0);
        resumeFlag = Integer.reverse(0);
        expiryMinutes = Long.reverse(-6917529027641081856L);
        // 187 mod 32 is 27, so this is a right rotation by 27.
        cacheSize = (536870912 >>> 187 | 536870912 << -187) & ~0;
        encryptedCount = Integer.reverse(536870912);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        // This must run last, since it reads and writes the array created just above.
        initEncryptedStrings();
    }
}

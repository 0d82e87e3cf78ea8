/*
 * Keeps per-player records keyed by player name and per-address session records keyed by address
 * string in concurrent maps, plus a set of pending address/token entries that is handed out in
 * bounded batches. The constructor schedules evictExpired to run repeatedly, dropping sessions
 * whose last update is too old, while getSession and getOrCreateSession refresh a session when it
 * is read. drainPending claims the flushing flag and fills the shared batch set; until resetBatch
 * or enableFlushing releases the flag, every later drain returns null. The error text used by
 * requireToken comes from a cached decrypted string table, reached through a lazily linked call
 * site.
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
import java.util.Collection;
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

public class ConnectionCache {
    /**
     * Player records keyed by name; registerToken puts a new record under the same name in place
     * of any earlier one.
     */
    final Map<String, PlayerSession2> tokens = new ConcurrentHashMap<>();
    final Map<String, ClientSession2> sessions = new ConcurrentHashMap<>();
    /**
     * Filled by addPending and emptied a batch at a time by drainPending.
     */
    final Set<EncryptedTextHolder> pendingQueue = ConcurrentHashMap.newKeySet();
    final Set<EncryptedTextHolder> batch = ConcurrentHashMap.newKeySet();
    /**
     * True from a successful drainPending until resetBatch or enableFlushing, so only one caller
     * holds the batch at a time.
     */
    final AtomicBoolean flushing = new AtomicBoolean();

    /**
     * Removes sessions whose last update is at least SESSION_EXPIRY_MINUTES old; a last update of
     * zero or below is never evicted. Example: expiry is 300000 ms, so a session updated at 1000
     * is removed when now reaches 301000.
     */
    final void evictExpired() {
        // An empty map returns before reading the clock or creating an iterator.
        if (this.sessions.isEmpty()) {
            return;
        }

        long now = System.currentTimeMillis();
        long expiryMillis = TimeUnit.MINUTES.toMillis(SESSION_EXPIRY_MINUTES);
        Iterator<ClientSession2> iterator = this.sessions.values().iterator();
        // The values-view iterator of ConcurrentHashMap is weakly consistent, so sessions added
        // while this loop runs may or may not be checked; iterator.remove deletes the entry from
        // the map itself.
        while (iterator.hasNext()) {
            ClientSession2 session = iterator.next();
            long lastUpdate = session.getLastUpdate();
            if (lastUpdate > 0 && (now - lastUpdate) >= expiryMillis) {
                iterator.remove();
            }
        }
    }

    public void clearSessions() {
        this.sessions.clear();
    }

    @Nullable
    public PlayerSession2 findToken(PlayerSender player) {
        return this.tokens.get(player.getName());
    }

    /**
     * Same lookup as findToken, but a missing record throws IllegalStateException whose message is
     * the decoded table text followed by the player name.
     */
    public PlayerSession2 requireToken(PlayerSender player) {
        PlayerSession2 token = findToken(player);
        if (token == null) {
            throw new IllegalStateException(decodeStringSite(messageIndex, messageKey ^ messageKeyMask) + player.getName());
        }
        return token;
    }

    @Nullable
    public List<ClientSession2> findSessionsByName(String name, int maxMatches) {
        List<ClientSession2> result = null;
        for (ClientSession2 session : this.sessions.values()) {
            if (session.getState() == DesStringDecoder.PENDING && name.equals(session.getLabel())) {
                if (result == null) {
                    result = new ArrayList<>();
                } else if (result.size() >= maxMatches) {
                    return Collections.emptyList();
                }
                result.add(session);
            }
        }

        return result;
    }

    @Nullable
    public ClientSession2 getSession(String address) {
        ClientSession2 session = this.sessions.get(address);
        if (session != null && session.getLastUpdate() != touchThreshold) {
            session.touch();
        }

        return session;
    }

    public boolean hasSession(String address) {
        return this.sessions.containsKey(address);
    }

    /**
     * The address is encoded by PacketCodec2 before being paired with the token in the pending
     * set.
     */
    public void addPending(InetAddress address, String token) {
        EncryptedTextHolder encryptedToken = new EncryptedTextHolder(PacketCodec2.encode(address), token);
        this.pendingQueue.add(encryptedToken);
    }

    public void removeSession(String address) {
        this.sessions.remove(address);
    }

    /**
     * Schedules evictExpired every TASK_PERIOD_SECONDS after an initial
     * TASK_INITIAL_DELAY_SECONDS, so expiry runs without callers having to trigger it.
     */
    public ConnectionCache(TaskScheduler5 scheduler) {
        scheduler.runRepeating(true,
                this::evictExpired, TASK_INITIAL_DELAY_SECONDS,
                TASK_PERIOD_SECONDS,
                TimeUnit.SECONDS);
    }

    @Nullable
    public Set<EncryptedTextHolder> drainPending() {
        if (this.pendingQueue.isEmpty() || this.flushing.getAndSet(true)) {
            return null;
        }

        // A batch left over from an earlier drain (for example after enableFlushing) is returned
        // again instead of being refilled, so entries are not lost.
        if (this.batch.isEmpty()) {
            int limit = MAX_BATCH_SIZE;
            Iterator<EncryptedTextHolder> iterator = this.pendingQueue.iterator();
            // Each entry is moved out of the pending set as it is added, capping one batch at
            // MAX_BATCH_SIZE entries.
            while (iterator.hasNext() && this.batch.size() < limit) {
                this.batch.add(iterator.next());
                iterator.remove();
            }
        }

        return this.batch;
    }

    /**
     * Empties the batch before releasing the flag, so the next drain refills it from the pending
     * set.
     */
    public void resetBatch() {
        this.batch.clear();
        this.flushing.set(false);
    }

    public int sessionCount() {
        return this.sessions.size();
    }

    public int pendingCount() {
        return this.pendingQueue.size();
    }

    /**
     * Builds a record from the player, its name and the formatted bytes of its remote address,
     * attaches the session as its listener, then stores it under the name.
     */
    public PlayerSession2 registerToken(PlayerSender player, ClientSession2 session) {
        String playerName = player.getName();
        PlayerSession2 token = new PlayerSession2(player, playerName,
                AddressHasher.formatBytes(player.getRemoteAddress().getAddress()));
        token.setListener(session);
        this.tokens.put(playerName, token);
        return token;
    }

    public Collection<PlayerSession2> getTokens() {
        // A live view of the map's values; records added or removed later show through it.
        return this.tokens.values();
    }

    @Nullable
    public PlayerSession2 removeToken(PlayerSender player) {
        PlayerSession2 token = this.tokens.remove(player.getName());
        if (token != null) {
            token.onDetach();
        }
        return token;
    }

    /**
     * Releases the flag but keeps the batch contents, so the next drainPending hands the same
     * batch out again.
     */
    public void enableFlushing() {
        this.flushing.set(false);
    }

    /**
     * computeIfAbsent creates at most one session per address through sessionFactory, then the
     * session is touched unless its last update equals touchThresholdB.
     */
    public ClientSession2 getOrCreateSession(String address) {
        ClientSession2 session = this.sessions.computeIfAbsent(address, sessionFactory);
        if (session.getLastUpdate() != touchThresholdB) {
            session.touch();
        }

        return session;
    }

    /**
     * Read by evictExpired: 5 minutes converts to 300000 ms.
     */
    static final long SESSION_EXPIRY_MINUTES = 5L;

    /**
     * Initial delay, in seconds, before the session eviction task runs for the first time.
     */
    static final long TASK_INITIAL_DELAY_SECONDS = 15L;

    /**
     * Period, in seconds, of session eviction task.
     */
    static final long TASK_PERIOD_SECONDS = 15L;

    /**
     * Maximum number of pending entries moved into one batch.
     */
    static final int MAX_BATCH_SIZE = 65535;

    /**
     * Assigned in the static block after initStrings, so getOrCreateSession can create sessions
     * once class setup has finished.
     */
    static final Function<String, ClientSession2> sessionFactory;
    // Last-update value for which getOrCreateSession does not touch the session.
    static final long touchThresholdB = -1L;
    // Last-update value for which getSession does not touch the session.
    static final long touchThreshold = -1L;

    /**
     * Passed to decodeStringSite by requireToken as the table index.
     */
    static int messageIndex;
    /**
     * requireToken passes messageKey XOR messageKeyMask as the seed argument.
     */
    static long messageKey;
    static long messageKeyMask;

    /**
     * Results of decryption by index; a null slot means that index has not been decoded yet.
     */
    static String[] decodedStrings;

    /**
     * Base64 cipher text by index, filled by initStrings and read by a.
     */
    static String[] encodedStrings;

    static long decodeSeed;

    static {
        // Every shift and mask here works on zero, so messageIndex ends up 0, the only slot of the
        // one-element tables.
        messageIndex = (0 >>> 93 | 0 << -93) & ~0;
        messageKey = Long.reverse(-1571514288873313713L);
        messageKeyMask = Long.reverse(3314649325744685056L);
        decodedStrings = new String[1];
        encodedStrings = new String[1];
        // The string tables must be allocated before initStrings writes into them.
        initStrings();
        sessionFactory = ConnectionCache::newSession;
    }

    static void initStrings() {
        try {
            decodeSeed = -984456286534169513L;
            // Examples of the key byte layout below: a seed of 0x0102030405060708 gives key bytes
            // 01 through 08, most significant byte first.
            long seed = decodeSeed ^ 0x1eaa328e94ff36f3L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // With c at 1 the loop runs once, so only the case 0 branch fills encodedStrings[0].
            int c = 1;
            for (int i = 0; i < c; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = DescriptorDecoder.decode("", (byte) 104, 67);
                        break;

                    case 1:
                        encodedStrings[0] = StringCipherF.decode("", (byte) 104, 70);
                        break;

                    case 2:
                        encodedStrings[0] = StringDecoderB2.decode("", (byte) 104, 69);
                        break;

                    case 4:
                        encodedStrings[0] = StringDecoderA2.decode("", (byte) 104, 67);
                        break;

                    default:
                        break;
                }
            }

        } catch (Throwable e) {
            // Passes the original throwable on unchanged; from the static block, a non-Error
            // surfaces as ExceptionInInitializerError.
            throw rethrow(e);
        }
    }

    /**
     * Finds a static method of this class by a name and descriptor built at run time, adapts it to
     * the requested type and wraps it in a MutableCallSite; any lookup failure becomes a
     * RuntimeException carrying the call name and type.
     */
    static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle mh = lookup.findStatic(ConnectionCache.class, new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DecryptorA.decode("", (byte) 72, 70), ConnectionCache.class.getClassLoader()));
            return new MutableCallSite(mh.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderF.decode("", (byte) 72, 65) + name +
                    StringDecoderB2.decodeAlternate("", (byte) 72, 68) + type.toString(), e);
        }
    }

    /**
     * The address key that computeIfAbsent supplies is not used; every session starts from the
     * no-argument constructor.
     */
    private static ClientSession2 newSession(String ignored) {
        return new ClientSession2();
    }

    // Looked up by name from bootstrap.
    private static String a(int cache, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        // The incoming seed is XORed with two constants before it becomes the eight big-endian key
        // bytes, laid out as in initStrings.
        seed ^= 0x74L ^ 0x1eaa328e94ff36f3L;

        String decodedString = decodedStrings[cache];
        // A filled slot is returned straight away, so each index is decrypted at most once unless
        // two threads miss the cache together.
        if (decodedString == null) {

            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecryptor7.decode("", (byte) 19, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << (i * 8) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // Base64-decodes the stored text, decrypts it with the zero IV, and reads the plain
            // bytes as UTF-8.
            decodedString = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[cache])), StandardCharsets.UTF_8);
            decodedStrings[cache] = decodedString;
        }

        return decodedString;
    }

    /**
     * The unchecked cast lets a checked exception be thrown without being declared; the
     * RuntimeException return type lets callers write throw rethrow(e).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }

    /**
     * Links the call site once into cell 0 through bootstrapHandle and CallSiteLinkage.site, then
     * calls its target with exactly (int, long) returning String, the type decodeStringType
     * describes. A linkage error is stored as well, so later calls rethrow it without retrying.
     */
    private static String decodeStringSite(int param1, long param2) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage
                        .keep(0, CallSiteLinkage.site(bootstrapHandle(),
                                MethodHandles.lookup(), new String(new byte[]{}, StandardCharsets.UTF_8), decodeStringType()),
                                null);
            } catch (LinkageError e2) {
                linkage = CallSiteLinkage.keep(0, null, e2);
            }
        }

        MethodHandle decodeStringMh;
        final String string;
        try {
            // get throws the stored LinkageError if linking failed.
            decodeStringMh = ((CallSite) linkage.get()).getTarget();
            string = (String) decodeStringMh.invokeExact(param1, param2);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }

        return string;
    }

    /**
     * Resolves the bootstrap method once into cell 1. A reflective failure is turned into the
     * matching LinkageError by failure and stored, so each later call throws the same error.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(
                                ConnectionCache.class,
                                "",
                                bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e2) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e2));
            } catch (LinkageError e3) {
                linkage = CallSiteLinkage.keep(1, null, e3);
            }
        }

        return (MethodHandle) linkage.get();
    }

    /**
     * Matches the bootstrap signature: Lookup, String and MethodType, returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};

        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeStringType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Holds a linked value or the error that stopped linking. cells has two slots: 0 for the
     * decode call site and 1 for the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only the first result for a cell; a thread that loses the race gets
         * the stored winner, not its own attempt.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {

            CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The bootstrap is called with (lookup, name, type); the result must be a CallSite whose
         * target type equals args[2]. Errors pass through as they are, and any other throwable is
         * wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }

                return result;

            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {

                // The bootstrap must take at least two parameters, the first being Lookup, or
                // linking stops before it is called.
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                Object result = bootstrap.invokeWithArguments(args);
                // identity of the requested class converts the result to that type; a mismatch
                // throws inside the try and comes out as BootstrapMethodError.
                return MethodHandles.identity((Class<?>) args[2]).invoke(result);

            } catch (Error e) {
                throw e;
            } catch (Throwable e2) {
                throw new BootstrapMethodError(e2);
            }
        }

        /**
         * A LinkageError cause is returned as is; otherwise the exception type picks the error,
         * with later checks taking precedence. Example: NoSuchMethodException becomes
         * NoSuchMethodError, its cause set to the exception's own cause or, if none, the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }

            LinkageError linkageError = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(e.getMessage());
            }

            if (e instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(e.getMessage());
            }

            if (e instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(e.getMessage());
            }

            linkageError.initCause(e.getCause() == null ? e : e.getCause());

            return linkageError;
        }

        /**
         * Same unchecked throw as rethrow, used to pass on anything the call site target throws.
         */
        static <T extends Throwable> RuntimeException pass(Throwable e2) throws T {
            throw (T) e2;
        }
    }
}

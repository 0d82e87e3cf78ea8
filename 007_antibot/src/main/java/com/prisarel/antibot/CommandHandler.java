/*
 * Base for commands that an owning context attaches: after attach links a handler to its context
 * and player manager, handle, executeSender and complete build a scope key, apply a per-key
 * cooldown for players and an optional in-flight lock, then run execute or suggest. execute runs
 * inline or on the owner's scheduler, and failures in execute or suggest are caught, answered to
 * the sender and logged. Reply texts, log texts and key prefixes are held encrypted in static
 * tables and decrypted on first use through lazily linked method-handle call sites, whose results
 * are cached in a shared atomic array. The cooldown cache and lock set are static, so every
 * handler shares them.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;
import com.prisarel.antibot.lib.caffeine.cache.Caffeine;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * chain = true makes the Lombok setters return this, so calls such as
 * setUsage(...).setCooldown(...) can be chained.
 */
@Accessors(chain = true)
public abstract class CommandHandler<T extends AntiBotContext2<?>> {

    /**
     * Last run time in milliseconds per scope key. Entries drop out expirySeconds after being
     * written, so a key not reused for that long starts with no cooldown.
     */
    private static final Cache<String, Long> recentRuns;
    /**
     * Scope keys whose dispatch is under way. It is a concurrent key set, so add returns false for
     * a key already present; the locking checks in handle, executeSender and complete rely on
     * that.
     */
    private static final Set<String> inFlight;
    /**
     * Both defaults come from fixed bit patterns that are reversed and read as a double at class
     * load. Each new handler copies them into delay and cooldown, so changing them later affects
     * only handlers created afterwards.
     */
    private static double defaultDelay = Double.longBitsToDouble(Long.reverse(6456360425798341628L));
    private static double defaultCooldown = Double.longBitsToDouble(Long.reverse(2044L));
    /**
     * Set by attach through an unchecked cast, so a context of the wrong subtype fails only where
     * members specific to T are used.
     */
    @Getter protected T owner;
    @Getter @Setter private String name;
    /**
     * Taken from owner in attach. handle and complete use it to turn a raw sender into a player or
     * the settings sender, so attach must have run before either is called.
     */
    @Getter private PlayerManager resolver;
    @Getter @Setter private List<String> allowed;
    @Getter @Setter private List<String> blocked;
    @Getter private boolean async;
    /**
     * cooldown is compared against a difference of System.currentTimeMillis values, so it is
     * measured in milliseconds.
     */
    @Getter @Setter private double delay = defaultDelay, cooldown = defaultCooldown;
    @Getter @Setter private String usage;
    /**
     * Evaluates to true: 32 >>> 37 shifts by 37 & 31 = 5, giving 1, and 1 | 32 = 33 is non-zero,
     * so handlers lock by default.
     */
    @Getter @Setter private boolean locking = ((32 >>> 37) | 32) != 0;

    /**
     * Both lists start empty and mutable so that addAllowed and addBlocked can append to them.
     */
    public CommandHandler(String name) {
        this.name = name;
        allowed = new ArrayList<>();
        blocked = new ArrayList<>();
    }

    /**
     * The expression is a rotation of a non-zero int, which is never zero, so this always sets
     * async to true; nothing shown sets it back to false. Returns this for chaining.
     */
    public CommandHandler<T> enableAsync() {
        async = (134217728 >>> 59 | 134217728 << -59) != 0;
        return this;
    }

    /**
     * Hook run at the end of attach, after owner and resolver are set and the session is
     * registered.
     */
    public void onAttached() {
    }

    /**
     * Order matters here: owner must be set before resolver is read from it, and the session is
     * registered before onAttached so the hook sees a registered command. The session is returned
     * so the caller can keep it.
     */
    public CommandLifecycle attach(AntiBotContext2<?> context) {
        owner = (T) context;
        resolver = owner.getPlayerManager();
        CommandLifecycle session = resolver.getSession(this);
        session.register();
        onAttached();
        return session;
    }

    /**
     * Wraps execute in a task and runs that task inline or submits it to the owner's scheduler,
     * depending on async. Both paths share the same online check and error handling.
     */
    public final void dispatch(Logger3 sender, String label, String[] args) {
        Runnable task = () -> {
            // Checked inside the task so that, when the task runs later on the scheduler, a player
            // who has left in the meantime is skipped silently.
            if (sender instanceof AntiBotPlayer && !((AntiBotPlayer) sender).isOnline()) {
                return;
            }
            try {
                execute(sender, label, args);
            } catch (Exception ex) {
                sender.write(decryptSite0(errorReplyIndex, errorReplyKey ^ errorReplyMask));
                ErrorLogger.error(decryptSite1(failureLogIndex, failureLogKey)
                        + label.toLowerCase(Locale.ENGLISH)
                        + decryptSite2(labelSuffixIndex & labelSuffixMask, labelSuffixKey)
                        + sender.getPrefix()
                        + decryptSite3(senderSuffixIndex, senderSuffixKey ^ senderSuffixMask)
                        + async, ex, new Object[logArgsCount]);
            }
        };
        if (async) {
            // (2 >>> 254 | 2) is non-zero, so the scheduler is always requested with true. submit
            // returns at once, so dispatch finishes before execute runs.
            owner.getScheduler((2 >>> 254 | 2) != 0).submit(task);
        } else {
            task.run();
        }
    }

    /**
     * Implemented by each command; any exception it throws is caught by dispatch.
     */
    protected abstract void execute(Logger3 sender, String label, String[] args);

    /**
     * The default offers no suggestions, and this null flows back unchanged through
     * completeChecked and complete.
     */
    protected List<String> suggest(Logger3 sender, String label, String[] args) {
        return null;
    }

    /**
     * Runs suggest only after a pattern check against the blocked list. Any failure in suggest
     * becomes a reply, a log line and a null result.
     */
    private List<String> completeChecked(Logger3 sender, String label, String[] args) {
        // When permissions are listed, the sender needs at least one of them
        if (!blocked.isEmpty()) {
            // Starts false, because 0 shifted is still 0, and becomes true at the first matching
            // pattern.
            boolean allowed = (0 >>> 45) != 0;
            for (String pattern : blocked) {
                if (sender.shouldLog(pattern)) {
                    // 262144 >>> 18 is 1, and OR-ing it with 262144 gives a non-zero value, so
                    // this sets true; the break stops at the first match.
                    allowed = ((262144 >>> 18) | 262144) != 0;
                    break;
                }
            }
            // Example: with blocked = [a, b] and shouldLog false for both, the sender gets null
            // and suggest is never called. An empty list skips the check entirely.
            if (!allowed) {
                return null;
            }
        }
        try {
            return suggest(sender, label, args);
        } catch (Exception ex) {
            sender.write(decryptSite4(completeReplyIndex, completeReplyKey));
            ErrorLogger.error(decryptSite5(completeLogIndex, completeLogKey)
                    + label.toLowerCase(Locale.ENGLISH), ex, new Object[completeLogArgsCount]);
            return null;
        }
    }

    /**
     * Entry point for a raw sender. The key is a decrypted prefix plus the lower-cased label, so
     * the cooldown and lock apply per label across all callers, not per sender.
     */
    public final void handle(Object sender, String label, boolean isPlayer, String name, String[] args) {
        String key = decryptSite6(handleScopeIndex, handleScopeKey ^ handleScopeMask) + label.toLowerCase(Locale.ENGLISH);
        // Only player calls are rate limited; the settings path skips the cooldown but still takes
        // the lock.
        if (isPlayer) {
            Long last = recentRuns.getIfPresent(key);
            long now = System.currentTimeMillis();
            // Example: with cooldown 500 and a run stored 300 ms ago, 300 <= 500, so the call is
            // dropped; at 600 ms it passes and the new time is stored. The time is stored before
            // the lock check, so a call the lock then turns away still restarts the cooldown.
            if (last != null && now - last <= cooldown) {
                return;
            }
            recentRuns.put(key, now);
        }
        // add returns false when the key is already present, so a second call with the same key
        // returns without dispatching while the first is still running.
        if (locking && !inFlight.add(key)) {
            return;
        }
        // The finally removes the key even if dispatch throws. With async, the removal happens
        // right after submission.
        try {
            // name, not label, is what reaches dispatch, so execute and the error log both see
            // name.
            dispatch(isPlayer ? resolver.getPlayer(sender) : resolver.getSettings(), name, args);
        } finally {
            inFlight.remove(key);
        }
    }

    /**
     * Applies the same cooldown and lock as handle, but to a sender that is already resolved. The
     * key uses the lower-cased sender prefix, so each sender gets its own cooldown and lock.
     */
    public final void executeSender(Logger3 sender, String name, String[] args) {
        String key = decryptSite8(senderScopeIndex, senderScopeKey)
                + sender.getPrefix().toLowerCase(Locale.ENGLISH);
        // The cooldown applies only to AntiBotPlayer senders.
        if (sender instanceof AntiBotPlayer) {
            Long last = recentRuns.getIfPresent(key);
            long now = System.currentTimeMillis();
            if (last != null && now - last <= cooldown) {
                return;
            }
            recentRuns.put(key, now);
        }
        if (locking && !inFlight.add(key)) {
            return;
        }
        try {
            dispatch(sender, name, args);
        } finally {
            inFlight.remove(key);
        }
    }

    /**
     * Tab-completion counterpart of handle, using the same key scheme with its own decrypted
     * prefix. It returns null when the key is cooling down or locked or the sender is not
     * permitted, and otherwise the suggestion list.
     */
    @Nullable
    public final List<String> complete(Object sender, String label, boolean isPlayer, String name, String[] args) {
        String key = decryptSite7(completeScopeIndex, completeScopeKey) + label.toLowerCase(Locale.ENGLISH);
        if (isPlayer) {
            Long last = recentRuns.getIfPresent(key);
            long now = System.currentTimeMillis();
            if (last != null && now - last <= cooldown) {
                return null;
            }
            recentRuns.put(key, now);
        }
        if (locking && !inFlight.add(key)) {
            return null;
        }
        try {
            // Runs synchronously whatever async says, because the result has to be returned to the
            // caller.
            return completeChecked(isPlayer ? resolver.getPlayer(sender) : resolver.getSettings(), name, args);
        } finally {
            inFlight.remove(key);
        }
    }

    /**
     * Each rule is stored lower-cased with Locale.ENGLISH, so neither the input case nor the
     * default locale changes how it is kept. Duplicates are kept as given.
     */
    public void addAllowed(String... rules) {
        for (String rule : rules) {
            allowed.add(rule.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * Lower-cased the same way; these entries are the patterns completeChecked tests with
     * shouldLog.
     */
    public void addBlocked(String rule) {
        blocked.add(rule.toLowerCase(Locale.ENGLISH));
    }
    /**
     * Cache of decrypted strings, filled lazily by a; a null slot means that string is not yet
     * decrypted.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts filled by initStrings. Index i here pairs with index i in decodedStrings.
     */
    private static String[] encodedStrings;
    private static int decodedCount;
    private static int encodedCount;
    private static long expirySeconds;
    private static long cipherSeed;
    /**
     * Each call site in dispatch, completeChecked, handle, executeSender and complete reads an
     * index field and a key field. Some also combine them with a mask by XOR or AND, and all of
     * them are fixed in the static initializer.
     */
    private static int errorReplyIndex;
    private static long errorReplyKey;
    private static long errorReplyMask;
    private static int failureLogIndex;
    private static long failureLogKey;
    private static int labelSuffixIndex;
    private static int labelSuffixMask;
    private static long labelSuffixKey;
    private static int senderSuffixIndex;
    private static long senderSuffixKey;
    private static long senderSuffixMask;
    private static int logArgsCount;
    private static int completeReplyIndex;
    private static long completeReplyKey;
    private static int completeLogIndex;
    private static long completeLogKey;
    private static int completeLogArgsCount;
    private static int handleScopeIndex;
    private static long handleScopeKey;
    private static long handleScopeMask;
    private static int completeScopeIndex;
    private static long completeScopeKey;
    private static int senderScopeIndex;
    private static long senderScopeKey;

    static {
        // Most index expressions are int rotations. Java masks int shift counts to their low five
        // bits, so 0 >>> 6 | 0 << -6 is 0, and a rotation never changes whether a value is zero.
        handleScopeIndex = 0 >>> 6 | 0 << -6;
        handleScopeKey = Long.reverse(2271232692548964980L);
        handleScopeMask = Long.reverse(6196953087261802496L);
        senderScopeIndex = (33554432 >>> 25 | 33554432 << -25) & ~0;
        senderScopeKey = Long.reverse(5297651642141938292L);
        completeScopeIndex = Integer.MIN_VALUE >>> 222 | Integer.MIN_VALUE << -222;
        completeScopeKey = Long.reverse(5297651642141938292L);
        completeReplyIndex = (201326592 >>> 90 | 201326592 << -90) & ~0;
        completeReplyKey = Long.reverse(5297651642141938292L);
        completeLogIndex = (262144 >>> 80 | 262144 << -80) & ~0;
        completeLogKey = Long.reverse(5297651642141938292L);
        // Integer.reverse(0) is 0, and the rotation assigned to logArgsCount below is also 0, so
        // both error logs receive empty argument arrays.
        completeLogArgsCount = Integer.reverse(0);
        errorReplyIndex = 320 >>> 70 | 320 << -70;
        errorReplyKey = Long.reverse(2271232692548964980L);
        errorReplyMask = Long.reverse(6196953087261802496L);
        failureLogIndex = 12288 >>> 75 | 12288 << ~75 + 1;
        failureLogKey = Long.reverse(5297651642141938292L);
        labelSuffixIndex = Integer.reverse(-536870912);
        labelSuffixMask = Integer.reverse(-1);
        labelSuffixKey = Long.reverse(5297651642141938292L);
        senderSuffixIndex = (2 >>> 254 | 2 << -254) & ~0;
        senderSuffixKey = Long.reverse(2271232692548964980L);
        senderSuffixMask = Long.reverse(6196953087261802496L);
        logArgsCount = 0 >>> 94 | 0 << -94;
        // Both array sizes must be set before the arrays are allocated, and both arrays must exist
        // before initStrings writes into them.
        decodedCount = (4718592 >>> 243 | 4718592 << -243) & ~0;
        encodedCount = Integer.reverse(-1879048192);
        expirySeconds = Long.reverse(-6917529027641081856L);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // initStrings runs before inFlight and recentRuns are created. Any failure in it is
        // rethrown unchanged and fails class initialization.
        initStrings();
        inFlight = ConcurrentHashMap.newKeySet();
        // Because of expireAfterWrite, reading an entry with getIfPresent does not extend its
        // life; only put restarts the timer.
        recentRuns = Caffeine.newBuilder().expireAfterWrite(expirySeconds, TimeUnit.SECONDS).build();
    }

    /**
     * Fills encodedStrings from helper classes. Any throwable is rethrown as is through rethrow,
     * so checked exceptions escape without being declared.
     */
    private static void initStrings() {
        try {
            cipherSeed = 3335273473492689400L;
            // The DES key is the seed XORed with a fixed mask.
            long cipherKey = cipherSeed ^ 0x143d928b071c6416L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into 8 bytes, most significant first: byte i is the key
            // shifted left by 8i and then right by 56. Example: key 0x0102030405060708 gives bytes
            // 01, 02, up to 08.
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (cipherKey << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // i is 1, so the loop runs only for round 0, which fills entries 0 to 8.
            int i = 1;
            for (int round = 0; round < i; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringPool.reveal("", (byte) 117, 70);
                        encodedStrings[1] = TextStore.unmask("", (byte) 117, 66);
                        encodedStrings[2] = TextStore.reveal("", (byte) 117, 70);
                        encodedStrings[3] = CharCodec.unmask("", (byte) 117, 66);
                        encodedStrings[4] = CipherMessages.reveal("", (byte) 117, 70);
                        encodedStrings[5] = StringSource.reveal("", (byte) 117, 70);
                        encodedStrings[6] = TextSource.unscramble("", (byte) 117, 69);
                        encodedStrings[7] = StringCodec.reveal("", (byte) 117, 70);
                        encodedStrings[8] = TextTable.decode("", (byte) 117, 65);
                        break;
                    case 1:
                        encodedStrings[0] = TextStore.unpack("", (byte) 117, 68);
                        encodedStrings[1] = StringPool.unmask("", (byte) 117, 66);
                        encodedStrings[2] = CharCodec.decode("", (byte) 117, 65);
                        encodedStrings[3] = StringPool.unshift("", (byte) 117, 67);
                        encodedStrings[4] = StringTable.unshift("", (byte) 117, 67);
                        encodedStrings[5] = TextVault.unmask("", (byte) 117, 66);
                        encodedStrings[6] = TextStore.decode("", (byte) 117, 65);
                        encodedStrings[7] = TextCodec.unscramble("", (byte) 117, 69);
                        encodedStrings[8] = StringVault.unscramble("", (byte) 117, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringVault.decode("", (byte) 117, 65);
                        break;
                    case 4:
                        encodedStrings[0] = MessageTable.decode("", (byte) 117, 65);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Decrypts the encoded string at the given index once and caches it
    private static String a(int stringId, long keyFromParam) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Two XOR masks are applied to the caller's key before it is split into DES key bytes, so
        // callers pass a pre-masked value. The same byte split as in initStrings follows.
        keyFromParam ^= 0x6aL;
        keyFromParam ^= 0x143d928b071c6416L;

        // Decryption happens only while the slot is null. Later calls return the cached string, so
        // the key passed on those calls plays no part.
        if (decodedStrings[stringId] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherMessages.unmask("", (byte) 57, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyFromParam >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (keyFromParam << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded first, then decrypted and read as UTF-8. Bad
            // padding or a wrong key throws one of the declared exceptions to the caller.
            decodedStrings[stringId] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encodedStrings[stringId])), StandardCharsets.UTF_8);
        }
        return decodedStrings[stringId];
    }

    /**
     * Throws any Throwable without wrapping it. The generic cast is unchecked, so the compiler
     * treats the throw as unchecked while the original type still reaches the catcher; the return
     * type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds one linked result or one linkage failure per call site. cells is indexed by call id: 1
     * is used by bootstrapHandle, and 0 and 2 to 9 by the decryptSite methods.
     */
    private static final class CallLinkage {
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first value stored. When two threads link at once, both end
         * up using the winner, which get reads back.
         */
        static CallLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallLinkage(value, error));
            return cells.get(index);
        }

        /**
         * A stored failure is rethrown on every use, so a site that failed to link keeps failing
         * the same way instead of retrying.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle and accepts its result only if it is a CallSite whose
         * target type equals the requested type in args[2]. Errors pass through unchanged, and
         * anything else becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object value = bootstrap.invokeWithArguments(args);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective failure to the matching LinkageError. A LinkageError cause is returned
         * as is; otherwise the later instanceof checks replace the default
         * IncompatibleClassChangeError, and the cause is set to the underlying cause or to the
         * exception itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Performs the same unchecked rethrow as rethrow; the decryptSite methods use it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    /**
     * Looks up the bootstrap method once and caches the handle, or the failure, in cell 1. Later
     * calls return the cached handle or rethrow the cached error.
     */
    private static MethodHandle bootstrapHandle() {
        CallLinkage linkage = CallLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(1, MethodHandles.lookup().findStatic(CommandHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linkage = CallLinkage.keep(1, null, CallLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    /**
     * Builds the type (Lookup, String, MethodType) -> Object, the shape of bootstrap.
     */
    private static MethodType bootstrapType() {
        Class<?>[] types = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    /**
     * Builds the type (int, long) -> String, which matches the id and key arguments of each
     * decryptSite method and of a.
     */
    private static MethodType decryptType() {
        Class<?>[] types = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, types);
    }

    // Links a call site to the static string decryptor
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested type, and the MutableCallSite
            // exposes it to callers through getTarget. Any lookup failure becomes a
            // RuntimeException whose message includes the site name and type.
            return new MutableCallSite(lookup.findStatic(CommandHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(TextCodec.decode("", (byte) 19, 65), CommandHandler.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(LinkMessages.reveal("", (byte) 19, 70) + name + MessageTable.reveal("", (byte) 19, 70) + type.toString(), exception);
        }
    }

    /**
     * Each decryptSite method links its own call site in its cell on first use, then invokes the
     * target with id and key. invokeExact needs the exact (int, long) -> String type that site
     * checked, and a cached link failure is rethrown on every later call.
     */
    private static String decryptSite0(int id, long key) {
        int callId = 0;
        CallLinkage linkage = CallLinkage.cells.get(callId);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(callId, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(callId, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            // Exceptions from decryption, including the checked ones declared by a, are rethrown
            // unwrapped.
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Works the same as decryptSite0 but uses cell 2. Each decryptSite method has a distinct cell,
     * so each one caches its own site.
     */
    private static String decryptSite1(int id, long key) {
        int callId = 2;
        CallLinkage linkage = CallLinkage.cells.get(callId);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(callId, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(callId, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite2(int id, long key) {
        int callId = 3;
        CallLinkage linkage = CallLinkage.cells.get(callId);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(callId, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(callId, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite3(int id, long key) {
        int callId = 4;
        CallLinkage linkage = CallLinkage.cells.get(callId);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(callId, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(callId, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite4(int id, long key) {
        int callId = 5;
        CallLinkage linkage = CallLinkage.cells.get(callId);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(callId, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(callId, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite5(int id, long key) {
        int callId = 6;
        CallLinkage linkage = CallLinkage.cells.get(callId);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(callId, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(callId, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite6(int id, long key) {
        int callId = 7;
        CallLinkage linkage = CallLinkage.cells.get(callId);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(callId, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(callId, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    private static String decryptSite7(int id, long key) {
        int callId = 8;
        CallLinkage linkage = CallLinkage.cells.get(callId);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(callId, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(callId, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }

    /**
     * Uses cell 9, the last slot of the 10-cell array, so one more site would need a larger array.
     */
    private static String decryptSite8(int id, long key) {
        int callId = 9;
        CallLinkage linkage = CallLinkage.cells.get(callId);
        if (linkage == null) {
            try {
                linkage = CallLinkage.keep(callId, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                linkage = CallLinkage.keep(callId, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallLinkage.pass(t);
        }
    }
}

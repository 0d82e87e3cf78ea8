/*
 * Wraps a named check or command with filtering, throttling, de-duplication and optional async
 * execution around an abstract execute hook. dispatch and dispatchWithResult build a key from an
 * object name, throttle console calls through the shared RECENT_CHECKS cache, block overlapping
 * runs through the shared IN_FLIGHT set, then call run or check on a resolved sink. run filters
 * the sink and either hands invoke2 to the plugin's scheduler or runs it inline; check filters and
 * delegates to runCheck. attach must be called first, because it sets the context and dispatcher
 * that dispatching and async runs use. User-facing and log texts are fetched at runtime through
 * lazily linked method-handle call sites that decrypt entries of a static string table.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.guava.common.cache.Cache;
import com.prisarel.antibot.lib.guava.common.cache.CacheBuilder;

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

/**
 * T is the plugin type; attach casts the given plugin to it unchecked, so a mismatched plugin
 * fails only where a T-specific member is used.
 */
public abstract class AbstractCheck<T extends BotPlugin<?>> {


    /**
     * Keys of dispatches currently executing; shared by every instance, so two checks building the
     * same key also block each other.
     */
    static final Set<String> IN_FLIGHT;


    /**
     * Maps a dispatch key to the millisecond time of its last accepted console dispatch; entries
     * expire cacheSeconds after being written, which ends the throttle for that key.
     */
    static final Cache<String, Long> RECENT_CHECKS;

    /**
     * Static field initializers placed before the static block run first, in textual order, so
     * these defaults exist before any instance copies them into delay and cooldown.
     */
    static double defaultDelay = Double.longBitsToDouble(Long.reverse(2044L));
    static double defaultCooldown = Double.longBitsToDouble(Long.reverse(6456360425798341628L));
    static int dedupeDefault = (1048576 >>> 212 | 1048576 << -212) & ~0;
    static int firstIndex = 0 >>> 237 | 0 << ~237 + 1;
    static int asyncFlag;
    static int dispatchKeyIndex;
    static long dispatchKeySeed;
    static int runNoMatch;
    static int runMatch;
    static int scheduleFlag;
    static int completeKeyIndex;
    static int completeKeyMask;
    static long completeKeySeed;
    static int completeNoMatch;
    static int completeMatch;
    static int completeFailIndex;
    static int completeFailMask;
    static long completeFailKey;
    static int completeLogIndex;
    static long completeLogKey;
    static long completeLogMask;
    static int runFailIndex;
    static long runFailKey;
    static long runFailMask;
    static int runLogIndex;
    static long runLogKey;
    static long runLogMask;
    static int runLogNameIndex;
    static long runLogNameKey;
    static long runLogNameMask;
    static int runLogAsyncIndex;
    static long runLogAsyncKey;
    static long runLogAsyncMask;
    static int decodedCount;
    static int encodedCount;
    static long cacheSeconds;
    static long stringKey;
    /**
     * Lazily filled cache of decrypted texts, one slot per index; a null slot means that index has
     * not been decrypted yet.
     */
    static String[] decodedStrings;
    /**
     * Base64 ciphertexts written by loadStrings; a(int, long) reads them by the same index it uses
     * for decodedStrings.
     */
    static String[] encodedStrings;

    String name;
    /**
     * Compared against elapsed milliseconds in dispatch and dispatchWithResult, so it acts as a
     * throttle window in milliseconds.
     */
    double delay = defaultDelay;
    /**
     * Only stored and returned through its accessors here.
     */
    double cooldown = defaultCooldown;
    String permission;
    String message;
    boolean async;
    boolean dedupe;
    List<String> aliases;
    /**
     * Lowercase tokens; when the list is non-empty, a sink must accept at least one of them before
     * run or check proceeds.
     */
    List<String> filters;
    @Getter
    protected T context;
    @Getter
    NameResolver dispatcher;

    static {
        asyncFlag = (1024 >>> 234 | 1024 << ~234 + 1) & ~0;
        dispatchKeyIndex = 0 >>> 135 | 0 << ~135 + 1;
        dispatchKeySeed = Long.reverse(-2646723248951080854L);
        runNoMatch = Integer.reverse(0);
        runMatch = (16384 >>> 46 | 16384 << -46) & ~0;
        scheduleFlag = Integer.reverse(Integer.MIN_VALUE);
        completeKeyIndex = 1048576 >>> 148 | 1048576 << -148;
        completeKeyMask = (-1 >>> 210 | -1 << -210) & ~0;
        completeKeySeed = Long.reverse(-2646723248951080854L);
        completeNoMatch = Integer.reverse(0);
        completeMatch = 128 >>> 103 | 128 << ~103 + 1;
        completeFailIndex = Integer.reverse(1073741824);
        completeFailMask = (-1 >>> 133 | -1 << -133) & ~0;
        completeFailKey = Long.reverse(-2646723248951080854L);
        completeLogIndex = Integer.reverse(-1073741824);
        completeLogKey = Long.reverse(4703151342917568618L);
        completeLogMask = Long.reverse(-7349874591868649472L);
        runFailIndex = Integer.reverse(536870912);
        runFailKey = Long.reverse(4703151342917568618L);
        runFailMask = Long.reverse(-7349874591868649472L);
        runLogIndex = Integer.reverse(-1610612736);
        runLogKey = Long.reverse(4703151342917568618L);
        runLogMask = Long.reverse(-7349874591868649472L);
        runLogNameIndex = Integer.reverse(1610612736);
        runLogNameKey = Long.reverse(4703151342917568618L);
        runLogNameMask = Long.reverse(-7349874591868649472L);
        runLogAsyncIndex = 58720256 >>> 247 | 58720256 << -247;
        runLogAsyncKey = Long.reverse(4703151342917568618L);
        runLogAsyncMask = Long.reverse(-7349874591868649472L);
        decodedCount = Integer.MIN_VALUE >>> 188 | Integer.MIN_VALUE << -188;
        encodedCount = (2097152 >>> 178 | 2097152 << ~178 + 1) & ~0;
        cacheSeconds = Long.reverse(-6917529027641081856L);
        // Both arrays are allocated from the counts before loadStrings writes into encodedStrings;
        // calling loadStrings before these lines would hit a null array.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadStrings();
        IN_FLIGHT = ConcurrentHashMap.newKeySet();
        // cacheSeconds is assigned earlier in this block, so the expiry is already known when the
        // cache is built.
        RECENT_CHECKS = CacheBuilder.newBuilder()
                .expireAfterWrite(cacheSeconds, TimeUnit.SECONDS)
                .build();
    }

    public AbstractCheck(String name) {
        // Taken from a static default so every new instance starts with the same dedupe setting;
        // setDedupe overrides it per instance.
        this.dedupe = dedupeDefault != 0;
        this.name = name;
        // Fresh mutable lists so addAliases and addFilter can append; setAliases and setFilters
        // replace them with the caller's own list.
        this.aliases = new ArrayList<>();
        this.filters = new ArrayList<>();
    }

    /**
     * Completion path used by dispatchWithResult: applies the filter gate, then delegates to
     * runCheck; a null result means filtered out, failed, or nothing supplied by runCheck.
     */
    final List<String> check(MessageSink5 sender, String name, String[] args) {
        if (!filters.isEmpty()) {
            int matched = completeNoMatch;
            for (String filter : filters) {
                if (sender.accepts(filter)) {
                    matched = completeMatch;
                    break;
                }
            }
            // Only a sender accepting some filter changes matched, so a sender accepting none gets
            // null here without runCheck being called.
            if (matched == 0) return null;
        }

        try {
            return runCheck(sender, name, args);
        } catch (Exception e) {
            sender.write(completeFailText(completeFailIndex & completeFailMask, completeFailKey));
            ChatSender.error(completeLogText(completeLogIndex, completeLogKey ^ completeLogMask)
                    + name.toLowerCase(Locale.ENGLISH), e);
        }
        return null;
    }

    /**
     * Default supplies no result; subclasses override it to provide the list that check returns.
     */
    protected List<String> runCheck(MessageSink5 sender, String name, String[] args) {
        return null;
    }

    /**
     * Order matters: context and dispatcher are set before adapt and onReady so both can use them,
     * and onDisable is called on the adapted TabCompleteSupport before it is returned.
     */
    public TabCompleteSupport attach(BotPlugin<?> context) {
        this.context = (T) context;
        this.dispatcher = this.context.getServer();
        TabCompleteSupport result = dispatcher.adapt(this);
        result.onDisable();
        onReady();
        return result;
    }

    /**
     * Hook called once at the end of attach, after the dispatcher link exists.
     */
    public void onReady() {}

    public boolean isAsync() {
        return async;
    }

    public AbstractCheck<T> enableAsync() {
        // Set from a static flag rather than a literal; run reads this field on every call to
        // choose between scheduling and inline execution.
        this.async = asyncFlag != 0;
        return this;
    }

    public double getDelay() {
        return delay;
    }

    public AbstractCheck<T> setDelay(double delay) {
        this.delay = delay;
        return this;
    }

    public double getCooldown() {
        return cooldown;
    }

    public AbstractCheck<T> setCooldown(double cooldown) {
        this.cooldown = cooldown;
        return this;
    }

    public boolean isDedupe() {
        return dedupe;
    }

    public AbstractCheck<T> setDedupe(boolean dedupe) {
        this.dedupe = dedupe;
        return this;
    }

    public T getContext() {
        return context;
    }

    public String getPermission() {
        return permission;
    }

    public AbstractCheck<T> setPermission(String permission) {
        this.permission = permission;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public AbstractCheck<T> setMessage(String message) {
        this.message = message;
        return this;
    }

    public String getName() {
        return name;
    }

    public AbstractCheck<T> setName(String name) {
        this.name = name;
        return this;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void addAliases(String... aliases) {
        for (String alias : aliases) this.aliases.add(alias.toLowerCase(Locale.ENGLISH));
    }

    public AbstractCheck<T> setAliases(List<String> aliases) {
        // Stores the given list itself without lowercasing its entries, unlike addAliases.
        this.aliases = aliases;
        return this;
    }

    public List<String> getFilters() {
        return filters;
    }

    public void addFilter(String filter) {
        // Lowercased with Locale.ENGLISH like aliases; setFilters, by contrast, stores the
        // caller's list unchanged.
        this.filters.add(filter.toLowerCase(Locale.ENGLISH));
    }

    public AbstractCheck<T> setFilters(List<String> filters) {
        this.filters = filters;
        return this;
    }

    /**
     * Execution path used by dispatch: filters the sink, then runs invoke2 either inline or
     * through the plugin scheduler depending on async.
     */
    public void run(MessageSink5 sender, final String name, final String[] args) {
        if (!filters.isEmpty()) {
            if (message != null) {
                // The result is written back to the field, so each filtered run applies the
                // transformation to the value the previous run left there.
                message = CaseTransformer.decodeDashSegments(message);
            }
            int matched = runNoMatch;
            for (String filter : filters) {
                if (sender.accepts(filter)) {
                    matched = runMatch;
                    break;
                }
            }
            // A sink that accepts no filter receives the optional message and nothing is executed.
            if (matched == 0) {
                if (message != null) sender.write(message);
                return;
            }
        }
        // Captures the sink and arguments so the same work can run immediately or later on the
        // scheduler.
        Runnable task = () -> invoke2(sender, name, args);

        if (async) {
            // Returns as soon as the task is scheduled, so the finally block in dispatch clears
            // the in-flight key before the task itself runs.
            this.context.getMessages().schedule(scheduleFlag != 0, task);
        } else {
            task.run();
        }
    }

    /**
     * Entry point that throttles and de-duplicates before calling run; console decides both
     * whether the throttle applies and whether the sender object is resolved into a sink.
     */
    public void dispatch(final Object sender, final String objectName, final boolean console,
                         final String name, final String[] args) {
        // The key is a text prefix plus the lowercased object name, so names differing only in
        // case share throttle and in-flight state.
        final String key = dispatchKeyText(dispatchKeyIndex, dispatchKeySeed) + objectName.toLowerCase(Locale.ENGLISH);

        if (console) {
            Long lastTime = RECENT_CHECKS.getIfPresent(key);
            long now = System.currentTimeMillis();
            // Example: with delay 500, a stored time of 10000 and now 10300, the gap 300 <= 500
            // drops the call; at now 10600 the gap of 600 lets it proceed.
            if (lastTime != null && now - lastTime <= delay) {
                return;
            }
            // The timestamp is recorded before the dedupe test, so a call later rejected as
            // in-flight still restarts the throttle window.
            RECENT_CHECKS.put(key, now);
        }

        // add returns false when the key is already present, meaning another dispatch with the
        // same key is still inside its try block.
        if (dedupe && !IN_FLIGHT.add(key)) {
            return;
        }

        try {
            // Console calls resolve the given sender object; otherwise the dispatcher's own
            // handler is used and sender is not consulted.
            MessageSink5 sink = console ? dispatcher.resolve(sender) : dispatcher.getHandler();
            run(sink, name, args);
        } finally {
            // Runs even when run throws, so a failure does not leave the key blocking later
            // dispatches; it also runs when dedupe is off and add was never called.
            IN_FLIGHT.remove(key);
        }
    }

    /**
     * Same throttle and dedupe steps as dispatch but returns check's list; null on throttling, an
     * in-flight duplicate, filtering or failure.
     */
    @Nullable
    public List<String> dispatchWithResult(final Object sender, final String objectName, final boolean console,
                                           final String name, final String[] args) {
        // Built like the key in dispatch, but its prefix comes through its own cached call site
        // and index.
        final String key = completeKeyText(completeKeyIndex & completeKeyMask, completeKeySeed)
                + objectName.toLowerCase(Locale.ENGLISH);

        if (console) {
            Long lastTime = RECENT_CHECKS.getIfPresent(key);
            long now = System.currentTimeMillis();
            if (lastTime != null && now - lastTime <= delay) {
                return null;
            }
            RECENT_CHECKS.put(key, now);
        }

        if (dedupe && !IN_FLIGHT.add(key)) {
            return null;
        }

        try {
            MessageSink5 sink = console ? dispatcher.resolve(sender) : dispatcher.getHandler();
            // check runs synchronously, so here the in-flight key covers the whole piece of work,
            // unlike an async run.
            return check(sink, name, args);
        } finally {
            IN_FLIGHT.remove(key);
        }
    }

    /**
     * Subclass work; reached only through invoke2, which handles verification and exceptions
     * around it.
     */
    protected abstract void execute(MessageSink5 sender, String name, String[] args);

    private void invoke2(MessageSink5 sender, String name, String[] args) {
        // A PlayerSender that is not verified is skipped silently; every other sink type proceeds.
        if (sender instanceof PlayerSender) {
            PlayerSender player = (PlayerSender) sender;
            if (!player.isVerified()) {
                return;
            }
        }

        try {
            execute(sender, name, args);
        } catch (Exception e) {
            sender.write(runFailText(runFailIndex, runFailKey ^ runFailMask));
            ChatSender.error(runLogText(runLogIndex, runLogKey ^ runLogMask) + name.toLowerCase(Locale.ENGLISH)
                    + runLogNameText(runLogNameIndex, runLogNameKey ^ runLogNameMask) + sender.getName()
                    + runLogAsyncText(runLogAsyncIndex, runLogAsyncKey ^ runLogAsyncMask) + async, e);
        }
    }

    // Decrypts the string at the given index once and caches it; reached through the bootstrap below.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's seed with two fixed constants; changing any of them changes
        // the derived decryption key.
        long key = seed ^ 0x59L ^ 0x3bcf702f82f9b3e5L;
        // Decryption happens only on the first request for an index; later calls return the cached
        // text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked exception
                // whose message is decoded by a helper.
                throw new RuntimeException(StringSource.reveal("", (byte) 87, 69));
            }
            // Packs the 64-bit key big-endian: byte 0 takes bits 63–56, and for i = 1 the left
            // shift by 8 moves bits 55–48 to the top, where the unsigned shift by 56 extracts
            // them.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE; the key spec uses the eight packed bytes and the IV
            // is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption and the plaintext is read as
            // UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Called once from the static block; it must run after both string arrays are allocated.
     */
    private static void loadStrings() {
        try {
            stringKey = 6202303286629835394L;
            long key = stringKey ^ 0x3bcf702f82f9b3e5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // Round 0 fills slots 0 through 7 of encodedStrings from the string helper classes;
            // the rounds bound decides which cases execute.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encodedStrings[0] = StringPool.unmask("", (byte) 106, 67);
                        encodedStrings[1] = StringStore.unmask("", (byte) 106, 67);
                        encodedStrings[2] = StringSupply.unpack("", (byte) 106, 68);
                        encodedStrings[3] = StringBank.reveal("", (byte) 106, 69);
                        encodedStrings[4] = StringDepot.reveal("", (byte) 106, 69);
                        encodedStrings[5] = StringSupply.unpack("", (byte) 106, 68);
                        encodedStrings[6] = StringVault.reveal("", (byte) 106, 69);
                        encodedStrings[7] = StringShelf.unmask("", (byte) 106, 67);
                        break;
                    case 1:
                        encodedStrings[0] = StringCrate.decode("", (byte) 106, 65);
                        encodedStrings[1] = StringChest.unscramble("", (byte) 106, 66);
                        encodedStrings[2] = StringRack.reveal("", (byte) 106, 69);
                        encodedStrings[3] = StringBin.decode("", (byte) 106, 65);
                        encodedStrings[4] = StringVault.unpack("", (byte) 106, 68);
                        encodedStrings[5] = StringChest.reveal("", (byte) 106, 69);
                        encodedStrings[6] = StringPool.reveal("", (byte) 106, 69);
                        encodedStrings[7] = StringBox.reveal("", (byte) 106, 69);
                        break;
                    case 2:
                        encodedStrings[0] = StringCrate.unpack("", (byte) 106, 68);
                        break;
                    case 4:
                        encodedStrings[0] = StringStash.decode("", (byte) 106, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Any Throwable, checked or not, is rethrown as it is; raised inside the static
            // initializer, an exception then surfaces to the class's first user as
            // ExceptionInInitializerError.
            throw rethrow(undeclared);
        }
    }

    // Bootstrap that binds a call site to the string decoder a(int, long).
    private static Object c(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        try {
            // Resolves a static method of this class by a name and descriptor produced at runtime,
            // adapts it to the call site's requested type and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(AbstractCheck.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringSupply.decode("",
                    (byte) 2, 65), AbstractCheck.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // A failed lookup becomes a RuntimeException whose message includes the site name and
            // type, chained to the cause.
            throw new RuntimeException(StringDepot.unscramble("",
                    (byte) 2, 66) + siteName + StringLedger.restore("", (byte) 2, 70)
                    + type.toString(), e);
        }
    }

    /**
     * The cast to E is erased at runtime, so any Throwable is thrown without wrapping; the
     * RuntimeException return type lets callers write throw rethrow(x).
     */
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    /**
     * Each text accessor owns one Linkage cell, cell 0 here; the first call bootstraps and stores
     * a call site, and later calls reuse it.
     */
    private static String completeFailText(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                // A linkage failure is cached as well, so every later call rethrows the same error
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature; the argument types and
            // the String cast here match textSiteType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap method handle shared by all text accessors, looked up once with
     * the signature from bootstrapType.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AbstractCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions are converted into the matching LinkageError before being
                // cached.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The usual invokedynamic bootstrap shape: lookup, name and type in, Object out.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Target shape of every text call site: an int index and a long seed producing a String.
     */
    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as completeFailText; the accessors below differ only in their cell numbers, 2
     * through 8.
     */
    private static String completeLogText(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String dispatchKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String completeKeyText(int index, long seed) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String runFailText(int index, long seed) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String runLogText(int index, long seed) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String runLogNameText(int index, long seed) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String runLogAsyncText(int index, long seed) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one per cell.
    private static final class Linkage {
        /**
         * Nine slots: cell 1 for the bootstrap handle and cells 0 and 2 to 8 for the eight text
         * call sites.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet installs only into an empty cell, so when threads race the first stored
         * result wins and every caller gets that one back.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored failure is rethrown on each access; otherwise the linked value is returned.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments follow the bootstrap order of lookup, name and type, so arguments[2] is the
         * expected MethodType checked against the site's target.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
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
         * Requires a bootstrap with at least two parameters and a Lookup first; the result goes
         * through identity of the class in arguments[2], which casts it to that class.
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
         * Reuses an existing LinkageError cause; otherwise maps the exception kind to its error
         * counterpart, defaulting to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            // Chains the original cause when one exists, otherwise the reflective exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erasure-based throw as rethrow, used to pass invokeExact failures out without
         * wrapping.
         */
        static <E extends Throwable> RuntimeException pass(Throwable thrown) throws E {
            throw (E) thrown;
        }
    }

}

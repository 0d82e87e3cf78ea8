/*
 * Provides an abstract base for named handlers that are bound to a config source and then invoked
 * through dispatch, dispatchForResult or throttledRun. Each entry builds a lower-cased key, can
 * throttle repeats through a shared five-second cache, can drop concurrent duplicates through a
 * shared set of in-flight keys, and then hands off to run or executeSafely. Those gate on the
 * handler's rules against the sender, call the subclass's runCheck or execute, and turn exceptions
 * into a sender message plus a console error. Key and log texts come from static accessors that
 * link a call site once per cell and route to a cached decrypting lookup. bind must run before any
 * dispatch, because only it sets the provider and bridge those paths dereference.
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

@Accessors(chain = true)
public abstract class ClassRef<T extends ConfigSource<?>> {

    /**
     * Key argument passed to some of the text accessors below; the value is used as given.
     */
    private static final long PREFIX_KEY = Long.reverse(-542889597419234159L) ^ Long.reverse(4179340454199820288L);
    private static final long TEXT_KEY = Long.reverse(-4433999675467342703L);
    /**
     * Per-index cache of decrypted texts, filled lazily by a; it has the same length as
     * encryptedStrings, so valid indexes are 0 to 8.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts, indexed like decryptedStrings and filled once by initStrings during
     * class initialization.
     */
    private static String[] encryptedStrings;
    private static long bootstrapKey;
    /**
     * Maps a throttle key to the millisecond time of its last accepted call; entries expire five
     * seconds after being written, so no throttle window outlasts that regardless of cooldown.
     */
    private static final Cache<String, Long> recentCache;
    /**
     * Keys of calls currently in progress, shared by every instance; a concurrent set so add and
     * remove are atomic across threads.
     */
    private static final Set<String> activeKeys;
    /**
     * Class-wide defaults copied into each instance by the constructor, so changing them affects
     * only instances created afterwards.
     */
    private static double defaultCooldown = 0.5;
    private static double defaultDelay = 0.2;
    private static boolean dedupeDefault = true;
    @Getter
    @Setter
    private String name;
    @Getter
    @Setter
    private String label;
    @Getter
    @Setter
    private double cooldown;
    @Getter
    @Setter
    private double delay;
    @Getter
    @Setter
    private boolean dedupe;
    @Getter
    @Setter
    private List<String> names;
    @Getter
    @Setter
    private List<String> rules;
    @Getter
    private boolean async;
    @Getter
    protected T provider;
    @Getter
    private PluginService bridge;

    static {
        // Both arrays must exist before initStrings writes into encryptedStrings; activeKeys and
        // recentCache are created afterwards because initStrings does not use them.
        decryptedStrings = new String[9];
        encryptedStrings = new String[9];
        initStrings();
        activeKeys = ConcurrentHashMap.newKeySet();
        recentCache = Caffeine.newBuilder().expireAfterWrite(5L, TimeUnit.SECONDS).build();
    }

    public ClassRef(String name) {
        cooldown = defaultCooldown;
        delay = defaultDelay;
        dedupe = dedupeDefault;
        this.name = name;
        names = new ArrayList<>();
        rules = new ArrayList<>();
    }

    /**
     * Fills encryptedStrings from the decoder helpers; any failure is rethrown unchanged and so
     * aborts class initialization.
     */
    private static void initStrings() {
        try {
            bootstrapKey = -8558447217916842465L;
            long key = bootstrapKey ^ 0xc0ec43db2397b200L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first; for example,
            // 0x0102030405060708 gives bytes 01 through 08.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringDecoderBase.decrypt("", (byte) 0, 67);
                        encryptedStrings[1] = StringDecoderIn.reveal("", (byte) 0, 70);
                        encryptedStrings[2] = StringDecoderCore.restore("", (byte) 0, 69);
                        encryptedStrings[3] = StringDecodeTable.reveal("", (byte) 0, 70);
                        encryptedStrings[4] = MessageDecoder.decode("", (byte) 0, 66);
                        encryptedStrings[5] = HintStringDecoderMain.restore("", (byte) 0, 69);
                        encryptedStrings[6] = StringDecoderExtra.decode("", (byte) 0, 66);
                        encryptedStrings[7] = StringDecoderDefault.reveal("", (byte) 0, 70);
                        encryptedStrings[8] = StringDecoderAlt.restore("", (byte) 0, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderIn.reveal("", (byte) 0, 70);
                        encryptedStrings[1] = StringDecoderKey.unscramble("", (byte) 0, 68);
                        encryptedStrings[2] = StringDecoderEntry.restore("", (byte) 0, 69);
                        encryptedStrings[3] = HintStringDecoderText.reveal("", (byte) 0, 70);
                        encryptedStrings[4] = StringDecoderEntry.reveal("", (byte) 0, 70);
                        encryptedStrings[5] = StringDecoderPlain.reveal("", (byte) 0, 70);
                        encryptedStrings[6] = ByteStringDecoder.reveal("", (byte) 0, 70);
                        encryptedStrings[7] = HintStringDecoderWide.decode("", (byte) 0, 66);
                        encryptedStrings[8] = StringDecoderPlain.restore("", (byte) 0, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecoder.unpack("", (byte) 0, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = DescriptorDecoder.reveal("", (byte) 0, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow is declared to return a value so that this throw statement satisfies the
            // compiler, but it always throws the original Throwable without wrapping.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from the call site bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key from the caller's key by XOR with fixed constants, so each
        // accessor's key argument decides which key decrypts the entry.
        long desKey = key ^ 0x5cL ^ 0xc0ec43db2397b200L;
        // Decrypts an index at most once and serves later calls from the cache; two threads racing
        // here may both decrypt, but they store equal strings.
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory f;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                f = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(ErrorTextDecoder.restore("", (byte) 105, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            c.init(2, f.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64-decoded, decrypted, and read as UTF-8; an index outside 0
            // to 8 throws ArrayIndexOutOfBoundsException.
            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Standard bootstrap shape: caller lookup, call name and requested type, returning the call
     * site as Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Resolves the bootstrap method handle once and keeps it in cell 1; a lookup failure is
     * converted to a LinkageError and cached, so every later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage access = Linkage.cells.get(1);
        if (access == null) {
            try {
                access = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(ClassRef.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reason) {
                access = Linkage.keep(1, null, Linkage.failure(reason));
            } catch (LinkageError reason) {
                access = Linkage.keep(1, null, reason);
            }
        }
        return (MethodHandle) access.get();
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class adapted with asType
     * to the requested type; any failure becomes a RuntimeException that includes the requested
     * name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup callerClass, String dynMethodName, MethodType dynMethodType) {
        try {
            return new MutableCallSite(callerClass.findStatic(ClassRef.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureDecoder.decrypt("", (byte) 9, 67),
                            ClassRef.class.getClassLoader())).asType(dynMethodType));
        } catch (Exception ex) {
            throw new RuntimeException(StringDecoderCore.reveal("", (byte) 9, 70) + dynMethodName
                    + ErrorTextDecoder.unscramble("", (byte) 9, 68) + dynMethodType.toString(), ex);
        }
    }

    /**
     * Type (int, long) -> String, which must match the invokeExact call in linkedText exactly.
     */
    private static MethodType decoderType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    // Each text resolves its own lazily linked call site.
    private static String linkedText(int cell, int index, long key) {
        Linkage access = Linkage.cells.get(cell);
        if (access == null) {
            try {
                // The first successful link is kept by compareAndSet, so concurrent first callers
                // end up sharing one call site.
                access = Linkage.keep(cell, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decoderType()), null);
            } catch (LinkageError reason) {
                access = Linkage.keep(cell, null, reason);
            }
        }
        try {
            // invokeExact needs the argument types (int, long) and the String cast to match
            // decoderType exactly, or it throws WrongMethodTypeException.
            return (String) ((CallSite) access.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            // pass rethrows the original Throwable without wrapping, so decryption exceptions
            // reach the caller unchanged.
            throw Linkage.pass(throwable);
        }
    }

    /**
     * Each accessor below pins one linkage cell; callers supply the table index and key.
     */
    private static String senderErrorText(int index, long key) {
        return linkedText(0, index, key);
    }

    private static String commandLogPrefix(int index, long key) {
        return linkedText(2, index, key);
    }

    private static String commandLogSenderPart(int index, long key) {
        return linkedText(3, index, key);
    }

    private static String commandLogAsyncPart(int index, long key) {
        return linkedText(4, index, key);
    }

    private static String senderKeyPrefix(int index, long key) {
        return linkedText(5, index, key);
    }

    private static String dispatchKeyPrefix(int index, long key) {
        return linkedText(6, index, key);
    }

    private static String resultKeyPrefix(int index, long key) {
        return linkedText(7, index, key);
    }

    private static String resultErrorText(int index, long key) {
        return linkedText(8, index, key);
    }

    private static String resultLogPrefix(int index, long key) {
        return linkedText(9, index, key);
    }

    /**
     * Makes run submit its task to the provider's scheduler instead of running it on the calling
     * thread; the setting cannot be turned off again.
     */
    public ClassRef<T> useAsync() {
        async = true;
        return this;
    }

    /**
     * The cast to T is unchecked, so a source of the wrong type fails only where provider is later
     * used as T.
     */
    public PluginQuery bind(ConfigSource<?> source) {
        provider = (T) source;
        bridge = provider.getMessageStore();

        PluginQuery pluginQuery = bridge.register(this);
        pluginQuery.begin();
        // Called after the query has begun, so overrides already see provider and bridge set.
        onBound();
        return pluginQuery;
    }

    protected abstract void runCheck(Logger3 sender, String rawMessage, String[] strings);

    /**
     * An empty rule list lets every sender through; otherwise one enabled rule is enough. addRule
     * lower-cases rules, but the Lombok setter stores the list as given.
     */
    protected boolean shouldCheck(Logger3 sender, String rawMessage, String[] strings, boolean async) {
        if (rules.isEmpty()) {
            return true;
        }
        for (String rule : rules) {
            if (sender.isEnabled(rule)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The default returns null, which dispatchForResult passes on just like a throttled or failed
     * call.
     */
    protected List<String> execute(Logger3 sender, String rawMessage, String[] strings) {
        return null;
    }

    public void onBound() {

    }

    /**
     * With check set, the sender is looked up from obj and the call is time-throttled; without it,
     * the bridge's store is used and only deduplication applies.
     */
    public final void dispatch(Object obj, String id, boolean check, String rawMessage, String[] strings) {
        String cacheKey = dispatchKeyPrefix(0, PREFIX_KEY) + id.toLowerCase(Locale.ENGLISH);

        if (check) {
            Long lastHit = recentCache.getIfPresent(cacheKey);
            long now = System.currentTimeMillis();
            // A call is dropped when the cached hit is no older than cooldown; otherwise the
            // current time is recorded before running.
            if (lastHit != null && now - lastHit <= cooldown) {
                return;
            }
            recentCache.put(cacheKey, now);
        }

        // A key that is already in flight makes this call return silently; the finally block
        // releases the key even when run throws.
        if (dedupe && !activeKeys.add(cacheKey)) {
            return;
        }

        try {
            run(check ? bridge.findByObject(obj) : bridge.getStore(), rawMessage, strings);
        } finally {
            // In async mode run only submits the task, so the key is released once the task is
            // submitted, not when the check finishes.
            activeKeys.remove(cacheKey);
        }
    }

    @Nullable
    public final List<String> dispatchForResult(Object obj, String id, boolean check, String rawMessage, String[] strings) {
        String cacheKey = resultKeyPrefix(2, TEXT_KEY) + id.toLowerCase(Locale.ENGLISH);

        if (check) {
            Long lastHit = recentCache.getIfPresent(cacheKey);
            long now = System.currentTimeMillis();
            if (lastHit != null && now - lastHit <= cooldown) {
                return null;
            }
            recentCache.put(cacheKey, now);
        }

        if (dedupe && !activeKeys.add(cacheKey)) {
            return null;
        }

        try {
            return executeSafely(check ? bridge.findByObject(obj) : bridge.getStore(), rawMessage, strings);
        } finally {
            activeKeys.remove(cacheKey);
        }
    }

    /**
     * Keys on the sender's lower-cased prefix; only BotSession senders are time-throttled, while
     * deduplication applies to every sender.
     */
    public final void throttledRun(
        Logger3 sender, String rawMessage, String[] strings
    ) {
        String cacheKey = senderKeyPrefix(1, PREFIX_KEY) + sender.getPrefix().toLowerCase(Locale.ENGLISH);

        if (sender instanceof BotSession) {
            Long lastHit = recentCache.getIfPresent(cacheKey);
            long now = System.currentTimeMillis();
            if (lastHit != null && now - lastHit <= cooldown) {
                return;
            }
            recentCache.put(cacheKey, now);
        }

        if (dedupe && !activeKeys.add(cacheKey)) {
            return;
        }

        try {
            run(sender, rawMessage, strings);
        } finally {
            activeKeys.remove(cacheKey);
        }
    }

    public final void run(Logger3 sender, String rawMessage, String[] strings
    ) {
        // The rule gate runs on the caller's thread before any scheduling, with async passed as
        // false.
        if (!shouldCheck(sender, rawMessage, strings, false)) {
            return;
        }

        Runnable task = () -> {
            // Unverified bot sessions are skipped inside the task, so in async mode verification
            // is checked when the task runs, not when it is submitted.
            if (sender instanceof BotSession && !((BotSession) sender).isVerified()) {
                return;
            }
            try {
                runCheck(sender, rawMessage, strings);
            } catch (Exception ex) {
                // A failing check tells the sender and logs the lower-cased message, the sender
                // prefix and the async flag, so exceptions never escape the task.
                sender.log(senderErrorText(5, TEXT_KEY));
                ConsoleLogger.error(commandLogPrefix(6, TEXT_KEY) + rawMessage.toLowerCase(Locale.ENGLISH)
                        + commandLogSenderPart(7, TEXT_KEY) + sender.getPrefix()
                        + commandLogAsyncPart(8, TEXT_KEY) + async, ex, new Object[0]);
            }
        };
        if (async) {
            // The async path depends on provider, which only bind sets.
            provider.getScheduler(true).execute(task);
        } else {
            task.run();
        }
    }

    /**
     * Always runs on the calling thread and passes true as the async flag to shouldCheck, unlike
     * run.
     */
    private List<String> executeSafely(
        Logger3 sender, String s, String[] strings
    ) {
        if (!shouldCheck(sender, s, strings, true)) {
            return null;
        }
        try {
            return execute(sender, s, strings);
        } catch (Exception ex) {
            sender.log(resultErrorText(3, TEXT_KEY));
            ConsoleLogger.error(resultLogPrefix(4, PREFIX_KEY) + s.toLowerCase(Locale.ENGLISH), ex, new Object[0]);
        }
        return null;
    }

    /**
     * Rules and names are stored lower-cased with Locale.ENGLISH, so later matching does not
     * depend on the default locale.
     */
    public void addRule(String rule) {
        rules.add(rule.toLowerCase(Locale.ENGLISH));
    }

    public void addNames(String... names) {
        for (String name : names) {
            this.names.add(name.toLowerCase(Locale.ENGLISH));
        }
    }

    /**
     * The unchecked cast lets any Throwable, checked or not, escape a method that declares none.
     */
    private static <E extends Throwable> RuntimeException rethrow(Throwable thrown) throws E {
        throw (E) thrown;
    }

    /**
     * Write-once slot for a linked value or its LinkageError, so a failed link keeps failing the
     * same way instead of retrying.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell wins; the returned entry is whatever the
            // cell holds, so every racing caller uses the same one.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error each time the entry is read, and otherwise returns the stored
         * value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments[2] must be the requested MethodType; a non-CallSite result or a target of a
         * different type is rejected, and any non-Error failure is wrapped in
         * BootstrapMethodError.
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
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters; its result is passed through identity on the class in arguments[2], so a
         * value of another type fails with a wrapped ClassCastException.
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
         * Prefers a LinkageError cause when one exists; otherwise maps the exception type to the
         * matching Error, such as NoSuchMethodException to NoSuchMethodError, falling back to
         * IncompatibleClassChangeError.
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
            // The new error was built without a cause, so initCause can set it here: the original
            // cause if present, otherwise the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <E extends Throwable> RuntimeException pass(Throwable thrown) throws E {
            throw (E) thrown;
        }
    }

}

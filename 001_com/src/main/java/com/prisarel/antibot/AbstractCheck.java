/*
 * Gives event-driven checks a common base: each carries a name, description, allowed and denied
 * name lists, a cooldown, a weight and an async switch, and is bound to an owning delegate by
 * attach. handle and handleAndReturn build a per-event key, apply the cooldown through a shared
 * expiring cache, and use a shared in-flight set to block re-entry. handle then goes to dispatch,
 * which runs execute inline or scheduled. handleAndReturn goes to checkAndEvaluate, which checks
 * allowed names before calling evaluate. Error and log texts come from private static helpers that
 * lazily link call sites, stored in Linkage cells, to a string lookup over the encrypted array
 * filled in the static block; attach must run before either handle method because it sets
 * configManager.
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

public abstract class AbstractCheck<T extends PluginDelegate<?>> {

    /**
     * Class-wide defaults and lookup arguments, all assigned in the static block; the index, seed
     * and mask groups below are passed in pairs to the matching string helper, with the key formed
     * as seed XOR mask or the index formed as index AND mask.
     */
    private static double defaultCooldown = Double.longBitsToDouble(Long.reverse(2044L));
    private static double defaultWeight;
    private static int defaultEnabledFlag;
    private static int firstIndex;
    private static int asyncFlag;
    /**
     * handleKeyIndex and handleKeySeed ^ handleKeyMask are the arguments handle passes to
     * handleKeyPrefix to get the prefix of its cache key.
     */
    private static int handleKeyIndex;
    private static long handleKeySeed;
    private static long handleKeyMask;
    private static int scheduleFlag;
    private static int evaluateKeyIndex;
    private static long evaluateKeySeed;
    private static long evaluateKeyMask;
    private static int permissionMissing;
    private static int permissionFound;
    /**
     * evaluateErrorIndex is ANDed with evaluateErrorIndexMask before use, unlike the key-prefix
     * groups, which combine their two long parts with XOR.
     */
    private static int evaluateErrorIndex;
    private static int evaluateErrorIndexMask;
    private static long evaluateErrorSeed;
    private static int evaluateLogIndex;
    private static long evaluateLogSeed;
    private static long evaluateLogMask;
    private static int executeErrorIndex;
    private static int executeErrorIndexMask;
    private static long executeErrorSeed;
    private static int executeLogIndex;
    private static int executeLogIndexMask;
    private static long executeLogSeed;
    private static int executeLabelIndex;
    private static long executeLabelSeed;
    private static long executeLabelMask;
    private static int executeAsyncIndex;
    private static int executeAsyncIndexMask;
    private static long executeAsyncSeed;
    private static int decryptedSize;
    private static int encryptedSize;
    private static long cacheExpirySeconds;
    private static long cipherSeed;
    // Decrypted strings, filled on first use
    private static String[] decrypted;
    // Base64 encrypted strings
    private static String[] encrypted;

    /**
     * Maps an event key to the System.currentTimeMillis() value of its last accepted forwarded
     * call; entries expire cacheExpirySeconds after being written, so a cooldown cannot outlast
     * that window.
     */
    private static final Cache<String, Long> resultCache;
    /**
     * Keys of calls currently running; a concurrent set because handle may be entered from several
     * threads and dispatch may hand work to another thread.
     */
    private static final Set<String> inFlight;

    static {
        defaultWeight = Double.longBitsToDouble(Long.reverse(6456360425798341628L));
        defaultEnabledFlag = Integer.reverse(Integer.MIN_VALUE);
        firstIndex = Integer.reverse(0);
        asyncFlag = (128 >>> 7 | 128 << -7) & ~0;
        handleKeyIndex = (0 >>> 107 | 0 << ~107 + 1) & ~0;
        handleKeySeed = Long.reverse(7471989437844065492L);
        handleKeyMask = Long.reverse(4467570830351532032L);
        scheduleFlag = Integer.reverse(Integer.MIN_VALUE);
        evaluateKeyIndex = Integer.reverse(Integer.MIN_VALUE);
        evaluateKeySeed = Long.reverse(7471989437844065492L);
        evaluateKeyMask = Long.reverse(4467570830351532032L);
        permissionMissing = (0 >>> 82 | 0 << -82) & ~0;
        permissionFound = Integer.reverse(Integer.MIN_VALUE);
        evaluateErrorIndex = Integer.reverse(1073741824);
        evaluateErrorIndexMask = (-1 >>> 32 | -1 << -32) & ~0;
        evaluateErrorSeed = Long.reverse(6463183121313074388L);
        evaluateLogIndex = 384 >>> 39 | 384 << ~39 + 1;
        evaluateLogSeed = Long.reverse(7471989437844065492L);
        evaluateLogMask = Long.reverse(4467570830351532032L);
        executeErrorIndex = (1 >>> 30 | 1 << -30) & ~0;
        executeErrorIndexMask = Integer.reverse(-1);
        executeErrorSeed = Long.reverse(6463183121313074388L);
        executeLogIndex = (335544320 >>> 186 | 335544320 << -186) & ~0;
        executeLogIndexMask = Integer.reverse(-1);
        executeLogSeed = Long.reverse(6463183121313074388L);
        executeLabelIndex = Integer.reverse(1610612736);
        executeLabelSeed = Long.reverse(7471989437844065492L);
        executeLabelMask = Long.reverse(4467570830351532032L);
        executeAsyncIndex = (57344 >>> 77 | 57344 << ~77 + 1) & ~0;
        executeAsyncIndexMask = (-1 >>> 3 | -1 << ~3 + 1) & ~0;
        executeAsyncSeed = Long.reverse(6463183121313074388L);
        decryptedSize = Integer.reverse(268435456);
        encryptedSize = 2048 >>> 104 | 2048 << ~104 + 1;
        cacheExpirySeconds = Long.reverse(-6917529027641081856L);
        // Both arrays must exist before loadEncryptedStrings writes into encrypted, and every
        // decrypted slot starts null so a() knows which strings still need decrypting.
        decrypted = new String[decryptedSize];
        encrypted = new String[encryptedSize];
        loadEncryptedStrings();
        inFlight = ConcurrentHashMap.newKeySet();
        resultCache = Caffeine.newBuilder().expireAfterWrite(cacheExpirySeconds, TimeUnit.SECONDS).build();
    }

    /**
     * name, description and both name lists are plain per-instance state set by the chained
     * setters; only addAllowedName and addDeniedNames normalise case.
     */
    @Getter private String name;
    @Getter private String description;
    @Getter private List<String> deniedNames;
    @Getter private List<String> allowedNames;
    private boolean enabled;

    /**
     * Set only by attach from the owner's command set; handle and handleAndReturn dereference it
     * to choose a sender, so calling them before attach fails.
     */
    @Getter private PlayerRegistry configManager;
    @Getter private double cooldownMillis = defaultCooldown;
    @Getter private double weight;
    /**
     * Switched on only through getEventBus; when true, dispatch hands its work to the owner's
     * channel instead of running it on the calling thread.
     */
    private boolean async;
    @Getter protected T owner;

    /**
     * Weight and enabled come from the static defaults, enabled being true whenever
     * defaultEnabledFlag is non-zero; the name lists start as fresh mutable ArrayLists so the add
     * methods work right away.
     */
    public AbstractCheck(String name) {
        this.weight = defaultWeight;
        this.enabled = defaultEnabledFlag != 0;
        this.name = name;
        this.deniedNames = new ArrayList<>();
        this.allowedNames = new ArrayList<>();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public AbstractCheck<T> setEnabled(boolean enabled) {
        this.enabled = enabled;
        return this;
    }

    public AbstractCheck<T> setName(String name) {
        this.name = name;
        return this;
    }

    /**
     * Stores the given list itself, not a copy, so later addDeniedNames calls write into the
     * caller's list, and that list must accept additions.
     */
    public AbstractCheck<T> setDeniedNames(List<String> deniedNames) {
        this.deniedNames = deniedNames;
        return this;
    }

    public AbstractCheck<T> setAllowedNames(List<String> allowedNames) {
        this.allowedNames = allowedNames;
        return this;
    }

    public void addAllowedName(String name) {
        this.allowedNames.add(name.toLowerCase(Locale.ENGLISH));
    }

    public void addDeniedNames(String... names) {
        String[] values = names;
        int length = values.length;
        // Each name is lower-cased the same way as in addAllowedName; an empty varargs call adds
        // nothing, and a null element throws on toLowerCase after earlier names were already
        // added.
        for (int index = firstIndex; index < length; index++) {
            String name = values[index];
            this.deniedNames.add(name.toLowerCase(Locale.ENGLISH));
        }
    }

    public AbstractCheck<T> setCooldownMillis(double cooldownMillis) {
        this.cooldownMillis = cooldownMillis;
        return this;
    }

    public AbstractCheck<T> setWeight(double weight) {
        this.weight = weight;
        return this;
    }

    /**
     * Despite its name, this only turns async on and returns this for chaining; there is no path
     * here that turns async back off.
     */
    public AbstractCheck<T> getEventBus() {
        this.async = asyncFlag != 0;
        return this;
    }

    public boolean isAsync() {
        return async;
    }

    public AbstractCheck<T> setDescription(String description) {
        this.description = description;
        return this;
    }

    /**
     * Order matters: owner is set first so getCommandSet can be read, configManager then resolves
     * this check's Lifecycle, which is disabled before the onAttach hook runs and is then
     * returned; the cast to T is unchecked, so a wrong delegate type only fails later when owner
     * is used as T.
     */
    public Lifecycle attach(PluginDelegate<?> module) {
        this.owner = (T) module;
        configManager = this.owner.getCommandSet();
        Lifecycle lifecycle = configManager.findByKey(this);
        lifecycle.disable();
        onAttach();
        return lifecycle;
    }

    /**
     * Empty hook that subclasses override; it runs after owner and configManager are both set.
     */
    public void onAttach() {

    }

    /**
     * Returns null when the cooldown or in-flight guard rejects the call, when no allowed name
     * matches, when evaluate throws, or when evaluate itself returns null.
     */
    @Nullable
    public final List<String> handleAndReturn(
        Object source, String event, boolean forward, String player, String[] args) {
        // Key is a fixed prefix plus the lower-cased event, so "Join" and "JOIN" share one
        // cooldown and one in-flight entry.
        String key = evaluateKeyPrefix(evaluateKeyIndex, evaluateKeySeed ^ evaluateKeyMask)
            + event.toLowerCase(Locale.ENGLISH);
        // Cooldown applies only to forwarded calls. Example: last stored 10000, now 10400,
        // cooldownMillis 500 gives 400 <= 500, so the call is dropped; at now 10600, 600 > 500, so
        // 10600 is stored and the call proceeds.
        if (forward) {
            Long last = resultCache.getIfPresent(key);
            long now = System.currentTimeMillis();
            if (last != null && now - last <= cooldownMillis) return null;
            resultCache.put(key, now);
        }

        // While enabled, a second call with the same key that arrives before the first finishes is
        // rejected; the cooldown timestamp has already been written at this point even if this
        // rejects.
        if (enabled && !inFlight.add(key)) return null;

        try {
            // Forwarded calls resolve the sender from the source object; others use the store from
            // the command set.
            return checkAndEvaluate(forward ? configManager.findByObject(source) : configManager.getStore(), player, args);
        } finally {
            inFlight.remove(key);
        }
    }

    /**
     * Subclasses put their action here; dispatch calls it and catches any Exception it throws.
     */
    protected abstract void execute(LineWriter sender, String player, String[] args);

    /**
     * Default gives no result; subclasses override it to return the list handed back by
     * handleAndReturn.
     */
    protected List<String> evaluate(LineWriter sender, String player, String[] args) {
        return null;
    }

    private List<String> checkAndEvaluate(LineWriter sender, String player, String[] args) {
        // An empty allowed list means no restriction; otherwise the sender must accept at least
        // one listed name, and the scan stops at the first match.
        if (!allowedNames.isEmpty()) {
            int allowed = permissionMissing;
            for (String allowedName : allowedNames) {
                if (sender.accepts(allowedName)) {
                    allowed = permissionFound;
                    break;
                }
            }
            // The flag starts at permissionMissing and becomes permissionFound on a match; a flag
            // still zero at this point ends the call with null.
            if (allowed == 0) return null;
        }

        // Only Exception is caught, so Errors thrown by evaluate reach the caller; on an exception
        // the sender gets a message, the failure is logged with the lower-cased player name, and
        // null is returned.
        try {
            return evaluate(sender, player, args);
        } catch (Exception th) {
            sender.writeLine(evaluateErrorMessage(evaluateErrorIndex & evaluateErrorIndexMask, evaluateErrorSeed));
            PluginLogger.error(
                evaluateLogPrefix(evaluateLogIndex, evaluateLogSeed ^ evaluateLogMask)
                    + player.toLowerCase(Locale.ENGLISH),
                th);
            return null;
        }
    }

    /**
     * The runnable is built once so the same body serves the inline and scheduled paths.
     */
    public final void dispatch(LineWriter sender, String player, String[] args) {
        Runnable runnable =
            () -> {
                // Checked when the runnable actually runs, so an async task skips a player
                // connection that went inactive between scheduling and execution.
                if (sender instanceof PlayerConnection && !((PlayerConnection) sender).isActive()) {
                    return;
                }
                try {
                    execute(sender, player, args);
                } catch (Exception ex) {
                    // The log line joins a prefix, the lower-cased player, the sender label and
                    // the async flag, so the log records which path failed.
                    sender.writeLine(executeErrorMessage(executeErrorIndex & executeErrorIndexMask, executeErrorSeed));
                    PluginLogger.error(
                        executeLogPrefix(executeLogIndex & executeLogIndexMask, executeLogSeed)
                            + player.toLowerCase(Locale.ENGLISH)
                            + executeLogLabelPart(executeLabelIndex, executeLabelSeed ^ executeLabelMask)
                            + sender.getLabel()
                            + executeLogAsyncPart(executeAsyncIndex & executeAsyncIndexMask, executeAsyncSeed)
                            + async,
                        ex);
                }
            };

        // When async, this returns once scheduling is done, so the finally in handle clears the
        // in-flight key before execute has necessarily run.
        if (async) owner.getChannel().schedule(scheduleFlag != 0, runnable);
        else runnable.run();
    }

    /**
     * Same cooldown, key and in-flight steps as handleAndReturn, but hands off to dispatch and
     * returns nothing.
     */
    public final void handle(
        Object source, String event, boolean forward, String player, String[] args) {
        String key = handleKeyPrefix(handleKeyIndex, handleKeySeed ^ handleKeyMask)
            + event.toLowerCase(Locale.ENGLISH);
        if (forward) {
            Long last = resultCache.getIfPresent(key);
            long now = System.currentTimeMillis();
            // Example: with cooldownMillis 0, only a repeat within the same millisecond (now -
            // last = 0) is dropped.
            if (last != null && now - last <= cooldownMillis) return;
            resultCache.put(key, now);
        }

        if (enabled && !inFlight.add(key)) return;

        try {
            // The finally removes the key on both normal and exceptional exit, so a throwing
            // dispatch does not leave the key blocking later calls.
            dispatch(forward ? configManager.findByObject(source) : configManager.getStore(), player, args);
        } finally {
            inFlight.remove(key);
        }
    }

    // Bootstrap for the string call sites; links them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String siteName, MethodType type) {
        // Looks up a static method on this class, adapts it with asType to the type the call site
        // asked for, and wraps it in a MutableCallSite; any failure is rethrown with the site name
        // and type in the message.
        try {
            return new MutableCallSite(lookup.findStatic(AbstractCheck.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringVault.restore("",
                    (byte) 7, 69), AbstractCheck.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextStore.unmask("",
                    (byte) 7, 67) + siteName
                    + MessageStore.unpack("", (byte) 7, 70)
                    + type.toString(), e);
        }
    }

    // Decrypts the string at the given index once and keeps the result
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is folded with two constants into the 64-bit seed that becomes the
        // cipher key.
        long seed = key ^ 0x7cL ^ 0x14deff92ca222426L;
        // Decryption runs only on the first request for an index; later calls return the stored
        // string.
        if (decrypted[index] == null) {
            Cipher decryptCipher;
            SecretKeyFactory keyFactory;
            try {
                decryptCipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory is turned into an unchecked
                // RuntimeException, so callers never see those checked lookup errors.
                throw new RuntimeException(PhraseStore.reveal("",
                        (byte) 101, 68));
            }
            // Splits the seed into 8 bytes, most significant first: shifting left by i*8 and then
            // right by 56 leaves byte i, so seed 0x0102030405060708 gives bytes 01 02 03 04 05 06
            // 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            // Opmode 2 is Cipher.DECRYPT_MODE; the Base64 text in encrypted[index] is decoded,
            // decrypted and read as UTF-8.
            decryptCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    /**
     * Runs once from the static block; every Throwable, checked or not, leaves through rethrow
     * unchanged, so a failure here stops the class from initializing.
     */
    private static void loadEncryptedStrings() {
        try {
            cipherSeed = 3112361229942492646L;
            // The key bytes are built the same way as in a(), here from cipherSeed XORed with the
            // same constant.
            long sessionKey = cipherSeed ^ 0x14deff92ca222426L;
            Cipher decryptCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (sessionKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (sessionKey << i * 8 >>> 56);
            }
            decryptCipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // The loop makes one pass, and that pass takes case 0, which fills encrypted slots 0
            // to 7.
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encrypted[0] = LabelStore.restore("", (byte) 114, 69);
                        encrypted[1] = CaptionStore.unscramble("", (byte) 114, 66);
                        encrypted[2] = TokenStore.unmask("", (byte) 114, 67);
                        encrypted[3] = LiteralStore.unpack("", (byte) 114, 70);
                        encrypted[4] = LabelStore.unpack("", (byte) 114, 70);
                        encrypted[5] = NoteStore.restore("", (byte) 114, 69);
                        encrypted[6] = WordStore.unmask("", (byte) 114, 67);
                        encrypted[7] = LiteralStore.unscramble("", (byte) 114, 66);
                        break;
                    case 1:
                        encrypted[0] = PromptStore.decode("", (byte) 114, 65);
                        encrypted[1] = WordStore.decode("", (byte) 114, 65);
                        encrypted[2] = TermStore.decode("", (byte) 114, 65);
                        encrypted[3] = StringVault.decode("", (byte) 114, 65);
                        encrypted[4] = SnippetStore.unmask("", (byte) 114, 67);
                        encrypted[5] = FragmentStore.unmask("", (byte) 114, 67);
                        encrypted[6] = MessageStore.restore("", (byte) 114, 69);
                        encrypted[7] = EntryStore.unmask("", (byte) 114, 67);
                        break;
                    case 2:
                        encrypted[0] = StringVault.reveal("", (byte) 114, 68);
                        break;
                    case 4:
                        encrypted[0] = GlyphStore.restore("", (byte) 114, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so any Throwable can be thrown without
     * being declared; the RuntimeException return type lets callers write throw rethrow(x) so the
     * compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0: the first call links a call site of type (int, long)String through the
     * bootstrap handle and caches it, or caches the LinkageError, which get() then rethrows on
     * every later call.
     */
    private static String handleKeyPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact type (int, long)String, which the String cast and the
            // int and long arguments supply; changing any of them throws WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap method handle shared by all string helpers; reflective lookup
     * failures are stored as the matching LinkageError through failure.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(AbstractCheck.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Matches the usual bootstrap shape (Lookup, String, MethodType) returning Object, which is
     * the shape of c.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType textSiteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same lazy link-and-invoke steps as handleKeyPrefix, but in cell 2; cells 3 to 8 serve the
     * helpers below in the same way.
     */
    private static String evaluateKeyPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    private static String executeErrorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    private static String executeLogPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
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

    private static String executeLogLabelPart(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String executeLogAsyncPart(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String evaluateErrorMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String evaluateLogPrefix(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", textSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Holds each linked call site or the error raised while linking it
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps only the first stored Linkage, so when threads race, every one of
         * them gets back the same winning value or error.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on each call instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Checks that the bootstrap returned a CallSite whose target type equals arguments[2], the
         * requested type; Errors pass through as they are, and other throwables become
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
         * Requires a bootstrap whose first parameter is Lookup and which takes at least two
         * parameters, then passes the result through an identity handle of class arguments[2],
         * which checks it against that type.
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
         * Uses the cause directly when it is already a LinkageError; otherwise maps
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException to their Error
         * counterparts, falling back to IncompatibleClassChangeError, with the original or its
         * cause attached.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow, so Throwables from invokeExact leave the
         * helpers unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Runs a named bot check for a message target, gating each run through a shared time cache and a
 * shared set of in-flight keys. attach binds the check to a plugin, registers a task handle and
 * then calls onReady. After that, dispatchThrottled, dispatchAs and verify each build a key and
 * drop repeats that are too recent or already running. They then either run execute through
 * dispatch or resolve targets through checkWhitelist. Both gating structures are static, so every
 * subclass instance shares them, and the static members at the end build and cache the text used
 * in keys and messages, linking each text site once through a shared cell table.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.lib.caffeine.cache.Cache;
import com.prisarel.antibot.lib.caffeine.cache.Caffeine;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.WrongMethodTypeException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.annotation.Nullable;

import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

/**
 * With chain set, the Lombok setters return this, so a subclass can configure name, lists,
 * cooldown and messages in one expression.
 */
@Accessors(chain = true)
public abstract class AbstractBotCheck<T extends PluginFacade<?>> {

    /**
     * Holds the last run time in milliseconds per key. Entries expire five seconds after being
     * written, so a key unseen for five seconds is always treated as new whatever the cooldown is.
     */
    private static final Cache<String, Long> recentRuns =
            Caffeine.newBuilder().expireAfterWrite(5, TimeUnit.SECONDS).build();
    /**
     * Keys whose run is between its start and its finally block; because the set is concurrent,
     * add returns false for a key another thread is already running.
     */
    private final static Set<String> runningKeys = ConcurrentHashMap.newKeySet();

    /**
     * Set by attach through an unchecked cast, so it stays null until attach has run and a wrong
     * plugin type only fails when a T-specific member is used.
     */
    protected @Getter T platform;
    private @Getter @Setter List<String> whitelist;
    private @Getter @Setter List<String> blacklist;
    private @Getter @Setter String name;
    private @Getter @Setter double threshold = 0.2d;
    /**
     * Compared directly against a millisecond difference, so with the default 0.5 only a repeat in
     * the same millisecond (difference 0) is dropped; a value of 1000 would drop repeats within
     * one second.
     */
    private @Getter @Setter double cooldown = 0.5;
    private @Getter @Setter String kickMessage;
    /**
     * When false, concurrent runs with the same key all proceed, though the cooldown still applies
     * to throttled callers.
     */
    private @Getter @Setter boolean preventDuplicates = true;

    /**
     * Taken from platform.getVersion() in attach; dispatchAs, verify and attach itself dereference
     * it, so they cannot be used before attach.
     */
    private @Getter PlatformApi context;
    /**
     * Only enableAsync sets this, and nothing in this class clears it.
     */
    private @Getter boolean async;

    /**
     * Both lists start empty and mutable, which addWhitelisted and addBlacklisted need; a list
     * passed to a setter must also be mutable for those methods to work.
     */
    public AbstractBotCheck(String name) {
        this.name = name;
        this.blacklist = new ArrayList<>();
        this.whitelist = new ArrayList<>();
    }

    /**
     * Hook run once at the end of attach, after the task handle is registered, so a subclass can
     * rely on platform and context being set.
     */
    public void onReady() {}

    /**
     * Order matters: platform must be set before context is read from it, and context before the
     * handle is looked up with this check as key.
     */
    public TaskHandle attach(PluginFacade<?> plugin) {
        this.platform = (T) plugin;
        this.context = platform.getVersion();
        TaskHandle taskHandle = context.getByKey(this);
        taskHandle.register();
        this.onReady();
        return taskHandle;
    }

    /**
     * Must be called before dispatch for the flag to take effect, since dispatch reads it on each
     * call.
     */
    public AbstractBotCheck<T> enableAsync() {
        this.async = true;
        return this;
    }

    /**
     * Any Exception thrown here is caught in dispatch and reported to the target, so
     * implementations need not handle their own failures.
     */
    protected abstract void execute(MessageTarget target, String check, String[] args);

    /**
     * Default returns null, so verify always yields null for a subclass that does not override
     * this.
     */
    protected List<String> resolveTargets(MessageTarget target, String label, String[] args) {
        return null;
    }

    /**
     * Lowercasing with Locale.ENGLISH keeps the result independent of the default locale (for
     * example the Turkish dotted i). Entries are later used as permission names in checkWhitelist.
     */
    public void addWhitelisted(String cmd) {
        whitelist.add(cmd.toLowerCase(Locale.ENGLISH));
    }

    /**
     * An empty call adds nothing; a null element throws NullPointerException at toLowerCase after
     * earlier elements were already added.
     */
    public void addBlacklisted(String... cmds) {
        for (String str : cmds) {
            blacklist.add(str.toLowerCase(Locale.ENGLISH));
        }
    }

    public final void dispatchThrottled(MessageTarget target, String check, String[] args) {
        // The key ends with the lowercased display name, so targets whose names differ only by
        // case share one throttle and duplicate slot.
        String customKey = __siteText6(1, Long.reverse(-617098423434669878L) ^ Long.reverse(-2882303761517117440L)) + target.getDisplayName().toLowerCase(Locale.ENGLISH);
        // Only LoginSession targets are throttled; other targets still pass through the duplicate
        // guard below.
        if (target instanceof LoginSession) {
            Long anteriorRequest = recentRuns.getIfPresent(customKey);
            long currentTime = System.currentTimeMillis();
            if (anteriorRequest != null && currentTime - anteriorRequest <= cooldown) {
                return;
            }
            // The time is recorded before the run, so a run that later fails or is skipped as a
            // duplicate still starts the cooldown.
            recentRuns.put(customKey, currentTime);
        }
        // Set.add returns false when the key is already present, which means a run with the same
        // key is in progress on another thread.
        if (preventDuplicates && !runningKeys.add(customKey)) {
            return;
        }
        // The finally block releases the key even if dispatch throws. In async mode dispatch
        // returns right after submitting, so the key is released before the task itself runs.
        try {
            dispatch(target, check, args);
        } finally {
            runningKeys.remove(customKey);
        }
    }

    public final void dispatchAs(Object entityId, String check, boolean playerRequest,
                                 String sender, String[] args) {
        // Unlike dispatchThrottled, this key is built from the lowercased check name, so all
        // callers of one check share it.
        String customKey = __siteText8(0, Long.reverse(-617098423434669878L) ^ Long.reverse(-2882303761517117440L)) + check.toLowerCase(Locale.ENGLISH);
        // Only player requests are throttled; console requests go straight to the duplicate guard.
        if (playerRequest) {
            Long anteriorRequest = recentRuns.getIfPresent(customKey);
            long currentTime = System.currentTimeMillis();
            if (anteriorRequest != null && currentTime - anteriorRequest <= cooldown) {
                return;
            }
            recentRuns.put(customKey, currentTime);
        }
        if (preventDuplicates && !runningKeys.add(customKey)) {
            return;
        }
        try {
            // The target is looked up from entityId through the context for players, otherwise the
            // console is used; the sender string is passed on as the check argument of dispatch.
            MessageTarget finalCmdSender = playerRequest ? context.get4(entityId) : context.getConsole();
            dispatch(finalCmdSender, sender, args);
        } finally {
            runningKeys.remove(customKey);
        }
    }

    public final void dispatch(MessageTarget target, String check, String[] args) {
        Runnable runnable = () -> {
            // The online test sits inside the runnable so it is made when the task actually runs,
            // which in async mode can be later than the call.
            if (target instanceof LoginSession && !((LoginSession) target).isOnline()) {
                return;
            }
            try {
                this.execute(target, check, args);
            } catch (Exception e) {
                target.sendMessage4(__siteText0(5, Long.reverse(-617098423434669878L) ^ Long.reverse(-2882303761517117440L)));
                AppLogger.error(__siteText1(6, Long.reverse(-617098423434669878L) ^ Long.reverse(-2882303761517117440L)) + check.toLowerCase(Locale.ENGLISH) + __siteText2(7, Long.reverse(-617098423434669878L) ^ Long.reverse(-2882303761517117440L)) + target.getDisplayName() + __siteText3(8, Long.reverse(3418126842689294538L)) + async, e);
            }
        };

        if (async) {
            // The runnable is handed to the platform's executor obtained through withDebug(true);
            // execution order relative to other tasks is up to that executor.
            platform.withDebug(true).submit(runnable);
        } else {
            runnable.run();
        }
    }

    /**
     * Returns null when throttled, when a run with the same key is in progress, when the sender
     * lacks every whitelisted permission, when resolveTargets fails, or when it returns null.
     */
    public final @Nullable List<String> verify(Object entityId, String sender,
                                               boolean playerRequest, String check, String[] args) {
        // The key uses the lowercased sender string, so the throttle is per sender, not per check.
        String customKey = __siteText7(2, Long.reverse(-617098423434669878L) ^ Long.reverse(-2882303761517117440L)) + sender.toLowerCase(Locale.ENGLISH);
        if (playerRequest) {
            Long anteriorRequest = recentRuns.getIfPresent(customKey);
            long currentTime = System.currentTimeMillis();
            if (anteriorRequest != null && currentTime - anteriorRequest <= cooldown) {
                return null;
            }
            recentRuns.put(customKey, currentTime);
        }
        if (preventDuplicates && !runningKeys.add(customKey)) {
            return null;
        }
        try {
            MessageTarget cmdSender = playerRequest ? context.get4(entityId) : context.getConsole();
            // The key is removed in finally after the result is computed, since this path always
            // runs synchronously.
            return checkWhitelist(cmdSender, check, args);
        } finally {
            runningKeys.remove(customKey);
        }
    }

    private List<String> checkWhitelist(MessageTarget sender, String check, String[] args) {
        // An empty whitelist means no permission is required. With whitelist [a, b] and a sender
        // holding only b, the loop finds b on the second pass, sets hasAccess and goes on to
        // resolveTargets.
        if (!whitelist.isEmpty()) {
            boolean hasAccess = false;
            for (String required : whitelist) {
                if (sender.hasPermission(required)) {
                    hasAccess = true;
                    break;
                }
            }
            if (!hasAccess) return null;
        }

        // A failure in resolveTargets is reported to the sender and logged with the check name,
        // and null is returned instead of propagating.
        try {
            return resolveTargets(sender, check, args);
        } catch (Exception e) {
            sender.sendMessage4(__siteText4(3, Long.reverse(3418126842689294538L)));
            AppLogger.error(__siteText5(4, Long.reverse(3418126842689294538L)) + check.toLowerCase(Locale.ENGLISH), e);
            return null;
        }
    }

    /**
     * Decoded text per index, filled lazily by a; __encData holds the inputs, and both arrays
     * cover indices 0 to 8.
     */
    private static final String[] __strings = new String[9];
    private static final String[] __encData = new String[9];
    private static final long __stringSeed = 5983205806358001391L;

    // Fills the table of encrypted strings.
    private static void __initStrings() {
        // Any failure is rethrown unchanged; since this runs from the static initializer, it makes
        // class initialization fail.
        try {
            // The key is derived by XOR-ing the seed with a fixed constant.
            long __k = __stringSeed ^ 0x77df64bd1ec1f865L;
            javax.crypto.Cipher __c = javax.crypto.Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory __f = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            byte[] __kb = new byte[8];
            // The key bytes are big-endian: byte 0 is the top eight bits. For byte i the value is
            // shifted left by 8*i to drop the higher bytes, then >>> 56 brings byte i down; for i
            // = 3 the left shift of 24 discards the top three bytes.
            __kb[0] = (byte)(__k >>> 56);
            for (int __ki = 1; __ki < 8; __ki++) { __kb[__ki] = (byte)(__k << (__ki * 8) >>> 56); }
            javax.crypto.spec.DESKeySpec __keySpec = new javax.crypto.spec.DESKeySpec(__kb);
            javax.crypto.SecretKey __key = __f.generateSecret(__keySpec);
            // A zero-filled eight-byte IV is used.
            __c.init(javax.crypto.Cipher.DECRYPT_MODE, __key, new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // Only i = 0 runs, so the case 0 branch fills all nine entries.
            for (int ____i = 0; ____i < 1; ____i++) {
                switch (____i) {
                    case 0:
                        __encData[0] = StringCache.decode("", (byte) 86, 65);
                        __encData[1] = StringRepository.read("", (byte) 86, 68);
                        __encData[2] = StringReserve.fetch("", (byte) 86, 70);
                        __encData[3] = StringLedger.load("", (byte) 86, 69);
                        __encData[4] = StringRegistry.load("", (byte) 86, 69);
                        __encData[5] = StringCatalog.read("", (byte) 86, 68);
                        __encData[6] = StringIndex.decode("", (byte) 86, 65);
                        __encData[7] = StringBank.decode("", (byte) 86, 65);
                        __encData[8] = StringLibrary.unpack("", (byte) 86, 66);
                        break;
                    case 1:
                        __encData[0] = StringStock.read("", (byte) 86, 68);
                        __encData[1] = StringPool.unpack("", (byte) 86, 66);
                        __encData[2] = StringSupply.fetch("", (byte) 86, 70);
                        __encData[3] = StringHoard.load("", (byte) 86, 69);
                        __encData[4] = StringRepository.unpack("", (byte) 86, 66);
                        __encData[5] = StringCollection.fetch("", (byte) 86, 70);
                        __encData[6] = StringStore.read("", (byte) 86, 68);
                        __encData[7] = StringReserve.resolve("", (byte) 86, 67);
                        __encData[8] = StringStore.read("", (byte) 86, 68);
                        break;
                    case 2:
                        __encData[0] = StringBank.fetch("", (byte) 86, 70);
                        break;
                    case 4:
                        __encData[0] = StringRecord.read("", (byte) 86, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable __t) {
            throw rethrow(__t);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int __idx, long __key) throws java.security.InvalidAlgorithmParameterException, java.security.InvalidKeyException, java.security.spec.InvalidKeySpecException, javax.crypto.BadPaddingException, javax.crypto.IllegalBlockSizeException {
        // The key is computed from the argument with two XORs before the cache check but only used
        // on a cache miss.
        long __k = __key ^ 0x1bL ^ 0x77df64bd1ec1f865L;
        // A cached value returns at once, so the cipher is built at most once per index unless two
        // threads miss at the same time.
        if (__strings[__idx] != null) return __strings[__idx];
        javax.crypto.Cipher __c;
        javax.crypto.SecretKeyFactory __f2;
        try {
            __c = javax.crypto.Cipher.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
            __f2 = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {}, java.nio.charset.StandardCharsets.UTF_8));
        }
        catch (Exception e) {
            // Failures creating the cipher or factory are turned into an unchecked
            // RuntimeException; later crypto failures propagate as the declared checked
            // exceptions.
            throw new RuntimeException(StringVault.decode("", (byte) 27, 65));
        }
        // The key bytes are laid out big-endian in the same way as in __initStrings.
        byte[] __kb = new byte[8];
        __kb[0] = (byte)(__k >>> 56);
        for (int __i = 1; __i < 8; __i++) {
            __kb[__i] = (byte)(__k << (__i*8) >>> 56);
        }
        javax.crypto.spec.DESKeySpec __keySpec = new javax.crypto.spec.DESKeySpec(__kb);
        javax.crypto.SecretKey __key2 = __f2.generateSecret(__keySpec);
        __c.init(javax.crypto.Cipher.DECRYPT_MODE, __key2, new javax.crypto.spec.IvParameterSpec(new byte[8]));
        // The stored entry is Base64-decoded and decrypted in a single doFinal call.
        byte[] __dec = __c.doFinal(java.util.Base64.getDecoder().decode(__encData[__idx]));
        __strings[__idx] = new String(__dec, java.nio.charset.StandardCharsets.UTF_8);
        return __strings[__idx];
    }

    /**
     * Looks up a static method of this class whose name is built from a one-byte array and whose
     * type comes from a descriptor string, and wraps it in a call site for the requested name and
     * type.
     */
    private static Object __bootstrap(java.lang.invoke.MethodHandles.Lookup l, String n, java.lang.invoke.MethodType t) {
        try {
            java.lang.invoke.MethodHandle impl = l.findStatic(
                AbstractBotCheck.class,
                new String(new byte[] { 97 }, java.nio.charset.StandardCharsets.UTF_8),
                java.lang.invoke.MethodType.fromMethodDescriptorString(StringArchive.resolve("", (byte) 45, 67), AbstractBotCheck.class.getClassLoader())
            );
            // asType adapts the handle to t; if the types cannot be adapted it throws, which the
            // catch below turns into a RuntimeException naming n and t.
            return new java.lang.invoke.MutableCallSite(impl.asType(t));
        } catch (Exception e) {
            throw new RuntimeException(StringStore.resolve("", (byte) 45, 67) + n + StringDepot.resolve("", (byte) 45, 67) + t.toString(), e);
        }
    }

    /**
     * Caches in cell 1 a handle to a static method of type (Lookup, String, MethodType) returning
     * Object, used as the bootstrap by every text site.
     */
    private static MethodHandle __bootstrapPtr0() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(
                    AbstractBotCheck.class,
                    "",
                    MethodType.methodType(Object.class,
                        new Class<?>[] { MethodHandles.Lookup.class,
                                         String.class,
                                         MethodType.class })
                ), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are mapped to a LinkageError and stored, so every later call
                // rethrows the same error instead of retrying the lookup.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Linkage.get throws the stored error if linking failed.
        return (MethodHandle) linked.get();
    }

    /**
     * Links cell 0 on first use and then calls its target with the site id and secret. Callers
     * pass a site id and a long built by reversing and XOR-ing two constants.
     */
    private static String __siteText0(int siteId, long secret) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The arguments are lookup, name and type in that order; Linkage.site relies on
                // the type being at index 2.
                linked = Linkage.keep(0, Linkage.site(__bootstrapPtr0(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long) returning String, which
            // Linkage.site checked when the site was made.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, secret);
        } catch (Throwable t) {
            // Linkage.pass rethrows the throwable as it is, checked or not, without wrapping.
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern using cell 2; cell 1 holds the bootstrap handle, so the nine text sites use
     * cells 0 and 2 through 9.
     */
    private static String __siteText1(int siteId, long secret) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(__bootstrapPtr0(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, secret);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String __siteText2(int siteId, long secret) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(__bootstrapPtr0(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, secret);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String __siteText3(int siteId, long secret) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(__bootstrapPtr0(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, secret);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern using cell 5; its text is used in checkWhitelist's failure message.
     */
    private static String __siteText4(int siteId, long secret) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(__bootstrapPtr0(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, secret);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String __siteText5(int siteId, long secret) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(__bootstrapPtr0(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, secret);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String __siteText6(int siteId, long secret) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(__bootstrapPtr0(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, secret);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    private static String __siteText7(int siteId, long secret) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(__bootstrapPtr0(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, secret);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    /**
     * Same pattern using cell 9, the last of the ten cells.
     */
    private static String __siteText8(int siteId, long secret) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(__bootstrapPtr0(), MethodHandles.lookup(), "",
                        MethodType.methodType(String.class, int.class, long.class)), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(siteId, secret);
        } catch (Throwable t) {
            throw Linkage.pass(t);
        }
    }

    static {
        // Runs once at class load, before any text site can be called.
        __initStrings();
    }

    /**
     * Declared to return RuntimeException so callers can write throw rethrow(t), but it never
     * returns normally.
     */
    private static RuntimeException rethrow(Throwable t) {
        return sneakyThrow(t);
    }

    /**
     * The cast to T is erased at runtime, so any Throwable, including a checked one, is thrown
     * without being declared.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    // Links each call site once and remembers a linkage failure for later calls.
    private static final class Linkage {
        /**
         * Ten slots: one for the bootstrap handle and nine for the text sites; a slot is null
         * until first linked.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(10);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet from null makes the first writer win; reading the slot back means threads
         * racing on one cell all share the stored result.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the linked value or throws the stored error on every call.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and checks the result is a CallSite whose target type equals
         * arguments[2], the requested type.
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
         * Maps a reflective exception to the matching LinkageError: IllegalAccessException to
         * IllegalAccessError, NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to
         * NoSuchFieldError, any other to IncompatibleClassChangeError. A cause that is already a
         * LinkageError is returned as is.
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
            // The cause is the original exception's cause when present, otherwise the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, kept local so call sites can write throw
         * Linkage.pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

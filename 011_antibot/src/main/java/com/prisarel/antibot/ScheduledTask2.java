/*
 * Wraps one piece of work so it can be handed to one of two server schedulers obtained from
 * Bukkit. The static initializer finds both schedulers once by reflection, together with their
 * run-now, run-later, repeating and cancel methods. A task is built with a TaskLifecycle and
 * either a Runnable or a Consumer. One of runNow, runLater or runTimer then submits it and keeps
 * the scheduler's returned handle in result, and reset later calls a no-argument method on that
 * handle. Method names and message texts come from per-cell call sites held in Linkage, and
 * decrypted strings are cached per index in stringCache.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.function.Consumer;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Implements BotSettings, so the Consumer constructor can pass the task itself to its callback;
 * getResult, reset, isActive, isEnabled and getOrigin are its side of that interface.
 */
public class ScheduledTask2 implements BotSettings {

    /**
     * The Sync methods are looked up on the runtime class of syncSchedulerInstance and the Async
     * ones on that of asyncSchedulerInstance, all in the static initializer.
     */
    private static final Method runNowAsyncMethod, runNowSyncMethod;
    private static final Method runLaterAsyncMethod, runLaterSyncMethod;
    private static final Method runTimerAsyncMethod, runTimerSyncMethod;
    /**
     * Cancel methods, each taking a single Plugin; cancelAll is their only caller here.
     */
    private static final Method asyncCancelMethod, syncCancelMethod;

    /**
     * Fetched from static no-argument Bukkit methods before any method lookup, because every
     * lookup uses the runtime class of one of these objects.
     */
    private static final Object asyncSchedulerInstance;
    private static final Object syncSchedulerInstance;

    // Decrypted strings, filled on first use
    private static String[] stringCache;
    // Base64 encoded, DES encrypted strings
    private static String[] encryptedStrings;
    /**
     * Written by initDecryptionTables just before it derives its key from it.
     */
    private static long keySeed;

    /**
     * Cancels this plugin's work on both schedulers, the sync one first; it leaves every task's
     * result and activeFlag as they were.
     */
    static void cancelAll(JavaPlugin plugin) {
        ReflectionHelper.invokeInstanceQuietly(syncCancelMethod, syncScheduler(), new Object[] {plugin});
        ReflectionHelper.invokeInstanceQuietly(asyncCancelMethod, asyncScheduler(), new Object[] {plugin});
    }

    /**
     * When true the task goes to the scheduler whose methods take a TimeUnit; when false it goes
     * to the one whose delays are passed as tick counts.
     */
    private final boolean async;
    /**
     * Caller's code wrapped in the lifecycle hooks, typed as a Consumer because the run methods of
     * both schedulers are looked up with a Consumer parameter.
     */
    private final Consumer<?> action;
    /**
     * Handle returned by the scheduler, null until a run method has submitted the task; once set,
     * every later run call throws.
     */
    private Object result;
    /**
     * Starts false and is only ever set, to true, by reset.
     */
    private boolean activeFlag;
    /**
     * Set once in the constructor and returned unchanged by getOrigin.
     */
    private final String owner;

    ScheduledTask2(TaskLifecycle taskLifecycle, boolean async, Runnable runnable) {
        // Stack frame of the code that created this task
        this.owner = new Exception().getStackTrace()[2].toString();

        this.async = async;
        // The scheduler's argument is ignored; onTaskEnd sits in finally, so it runs even when the
        // runnable throws, and the exception still propagates after it.
        this.action = object -> {
            try {
                taskLifecycle.onTaskStart(this);
                runnable.run();
            } finally {
                taskLifecycle.onTaskEnd(this);
            }
        };
    }

    ScheduledTask2(TaskLifecycle taskLifecycle, boolean async, Consumer<BotSettings> consumer) {
        // Stack frame of the code that created this task
        this.owner = new Exception().getStackTrace()[2].toString();

        this.async = async;
        this.action = object -> {
            try {
                taskLifecycle.onTaskStart(this);
                // Passes this task, as BotSettings, to the callback so it can read its own origin,
                // handle or state while running.
                consumer.accept(this);
            } finally {
                taskLifecycle.onTaskEnd(this);
            }
        };
    }

    /**
     * Submits the task for immediate execution; when the plugin is disabled nothing is submitted
     * and result stays null, so the call can be made again later.
     */
    public ScheduledTask2 runNow(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            // A task may be submitted only once across all three run methods; the message text is
            // resolved through runNowStateMessage's call site.
            if (result != null) {
                throw new IllegalStateException(runNowStateMessage(0,
                        Long.reverse(7005826559800654891L) ^ Long.reverse(-7061644215716937728L)));
            }
            // A true async flag routes to the sync scheduler's run-now method, found with
            // parameters (Plugin, Consumer); its return value becomes the handle.
            if (async) {
                result = ReflectionHelper.invokeInstanceQuietly(runNowSyncMethod, syncScheduler(), new Object[] {plugin, action});
            } else {
                // The other scheduler's run-now method has the same (Plugin, Consumer) parameters.
                result = ReflectionHelper.invokeInstanceQuietly(runNowAsyncMethod, asyncScheduler(), new Object[] {plugin, action});
            }
        }
        return this;
    }

    /**
     * Submits the task once after a delay; one scheduler keeps the delay and unit as given and the
     * other receives it as ticks.
     */
    public ScheduledTask2 runLater(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (result != null) {
                throw new IllegalStateException(runLaterStateMessage(1, Long.reverse(-55817655916282837L)));
            }
            if (async) {
                // Delay and unit are passed unchanged, matching the (Plugin, Consumer, long,
                // TimeUnit) lookup, so no precision is lost.
                result = ReflectionHelper.invokeInstanceQuietly(runLaterSyncMethod, syncScheduler(), new Object[] {plugin, action, delay, unit});
            } else {
                // 50 ms per server tick
                result = ReflectionHelper.invokeInstanceQuietly(runLaterAsyncMethod, asyncScheduler(), new Object[] {plugin, action, unit.toMillis(delay) / 50L});
            }
        }
        return this;
    }

    /**
     * Submits a repeating task: delay is the wait before the first run and repeats is the period
     * between runs, both in the given unit.
     */
    public ScheduledTask2 runTimer(JavaPlugin plugin, long delay, long repeats, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (result != null) {
                throw new IllegalStateException(runTimerStateMessage(2,
                        Long.reverse(7005826559800654891L) ^ Long.reverse(-7061644215716937728L)));
            }
            if (async) {
                // Delay, period and unit are passed in that order, matching the (Plugin, Consumer,
                // long, long, TimeUnit) lookup.
                result = ReflectionHelper.invokeInstanceQuietly(runTimerSyncMethod, syncScheduler(), new Object[] {plugin, action, delay, repeats, unit});
            } else {
                // 50 ms per server tick
                result = ReflectionHelper.invokeInstanceQuietly(runTimerAsyncMethod, asyncScheduler(), new Object[] {plugin, action, unit.toMillis(delay) / 50L, unit.toMillis(repeats) / 50L});
            }
        }
        return this;
    }

    /**
     * Unchecked cast to whatever type the caller expects, so a wrong type fails with
     * ClassCastException at the caller's assignment, not here; returns null before submission.
     */
    @Override
    public <T> T getResult() {
        return (T) result;
    }

    @Override
    public void reset() {
        // Without a handle no method is called, but the flag below is still set.
        if (result != null) {
            try {
                // The method name is resolved at run time, and the method is looked up on the
                // handle's runtime class on every call rather than cached.
                ReflectionHelper.invokeInstance(ReflectionHelper.getDeclaredMethodAccessible(result.getClass(),
                        resetMethodName(3, Long.reverse(7005826559800654891L) ^ Long.reverse(-7061644215716937728L)),
                        new Class[0]), result, new Object[0]);
            } catch (ReflectiveOperationException e) {
                // Any reflective failure is rethrown unchecked, with the cause attached, before
                // activeFlag is touched, so the flag keeps its old value.
                throw new RuntimeException(resetFailedMessage(4,
                        Long.reverse(7005826559800654891L) ^ Long.reverse(-7061644215716937728L)), e);
            }
        }
        // Reached with or without a handle, so a task that was never submitted also reports itself
        // active.
        activeFlag = true;
    }

    @Override
    public boolean isActive() {
        return activeFlag;
    }

    @Override
    public boolean isEnabled() {
        // True exactly for tasks built with async false, which are the ones sent to the scheduler
        // that takes ticks.
        return !async;
    }

    @Override
    public String getOrigin() {
        return owner;
    }

    /**
     * Throws any Throwable unchanged without declaring it, since T is inferred as RuntimeException
     * at the call site. It never returns; the return type lets callers write throw rethrow(x) so
     * the compiler treats the branch as ending.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Both accessors just read the static fields filled in the static initializer.
     */
    private static Object asyncScheduler() {
        return ScheduledTask2.asyncSchedulerInstance;
    }

    private static Object syncScheduler() {
        return ScheduledTask2.syncSchedulerInstance;
    }

    static {
        // Both tables hold 16 entries, so a accepts indices 0 to 15.
        stringCache = new String[16];
        encryptedStrings = new String[16];
        // Must run before any name lookup below, since a Base64-decodes entries of
        // encryptedStrings and needs them filled.
        initDecryptionTables();
        try {
            // Each scheduler comes from a static no-argument method of Bukkit whose name is
            // resolved at run time; invokeStatic is given no target object.
            asyncSchedulerInstance = ReflectionHelper.invokeStatic(ReflectionHelper.getDeclaredMethodAccessible(Bukkit.class,
                    asyncSchedulerGetterName(5, Long.reverse(-55817655916282837L)), new Class[0]), new Object[0]);
            syncSchedulerInstance = ReflectionHelper.invokeStatic(ReflectionHelper.getDeclaredMethodAccessible(Bukkit.class,
                    syncSchedulerGetterName(6, Long.reverse(-55817655916282837L)), new Class[0]), new Object[0]);
            // The cancel methods take one Plugin and are searched on the schedulers' runtime
            // classes, so the lookups follow whatever implementation the server supplies.
            Class<?> syncClass = syncScheduler().getClass();
            syncCancelMethod = ReflectionHelper.getDeclaredMethodAccessible(syncClass,
                    syncCancelMethodName(7, Long.reverse(-55817655916282837L)),
                    new Class[] {Plugin.class});
            Class<?> asyncClass = asyncScheduler().getClass();
            asyncCancelMethod = ReflectionHelper.getDeclaredMethodAccessible(asyncClass,
                    asyncCancelMethodName(8, Long.reverse(7005826559800654891L) ^ Long.reverse(-7061644215716937728L)),
                    new Class[] {Plugin.class});
            // Run methods are looked up with exact parameter lists: the sync scheduler's end in a
            // TimeUnit, the async scheduler's take tick counts only; any mismatch raises a
            // ReflectiveOperationException.
            Class<?> clzI = syncScheduler().getClass();
            runNowSyncMethod = ReflectionHelper.getDeclaredMethodAccessible(clzI,
                    runNowSyncMethodName(9, Long.reverse(7005826559800654891L) ^ Long.reverse(-7061644215716937728L)),
                    new Class[] {Plugin.class, Consumer.class});
            Class<?> clzF = asyncScheduler().getClass();
            runNowAsyncMethod = ReflectionHelper.getDeclaredMethodAccessible(clzF,
                    runNowAsyncMethodName(10, Long.reverse(-55817655916282837L)),
                    new Class[] {Plugin.class, Consumer.class});
            Class<?> clzH = syncScheduler().getClass();
            runLaterSyncMethod = ReflectionHelper.getDeclaredMethodAccessible(clzH,
                    runLaterSyncMethodName(11, Long.reverse(7005826559800654891L) ^ Long.reverse(-7061644215716937728L)),
                    new Class[] {Plugin.class, Consumer.class, long.class, TimeUnit.class});
            Class<?> clzE = asyncScheduler().getClass();
            runLaterAsyncMethod = ReflectionHelper.getDeclaredMethodAccessible(clzE,
                    runLaterAsyncMethodName(12, Long.reverse(7005826559800654891L) ^ Long.reverse(-7061644215716937728L)),
                    new Class[] {Plugin.class, Consumer.class, long.class});
            Class<?> clzG = syncScheduler().getClass();
            runTimerSyncMethod = ReflectionHelper.getDeclaredMethodAccessible(clzG,
                    runTimerSyncMethodName(13, Long.reverse(-55817655916282837L)),
                    new Class[] {Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class});
            Class<?> clzD = asyncScheduler().getClass();
            runTimerAsyncMethod = ReflectionHelper.getDeclaredMethodAccessible(clzD,
                    runTimerAsyncMethodName(14, Long.reverse(7005826559800654891L) ^ Long.reverse(-7061644215716937728L)),
                    new Class[] {Plugin.class, Consumer.class, long.class, long.class});
        } catch (ReflectiveOperationException e) {
            // A failed lookup ends the static initializer with this exception, so the class fails
            // to initialise with ExceptionInInitializerError and later uses of it throw
            // NoClassDefFoundError.
            throw new RuntimeException(lookupFailedMessage(15,
                    Long.reverse(7005826559800654891L) ^ Long.reverse(-7061644215716937728L)), e);
        }
    }

    /**
     * Has the (Lookup, String, MethodType) -> Object shape given by bootstrapType. It finds a
     * static method of this class from a name and descriptor built at run time, adapts it with
     * asType to the requested type and wraps it in a MutableCallSite. Any failure becomes a
     * RuntimeException whose message includes the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ScheduledTask2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(TextPartsAlpha.sixthPart("",
                    (byte) 30, 70), ScheduledTask2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextPartsBeta.fifthPart("",
                    (byte) 30, 69) + name + TextPartsGamma.firstPart("", (byte) 30, 65)
                    + type.toString(), e);
        }
    }

    // Decrypts and caches the string at the given index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is folded with two constants to give the 64-bit key material; the cipher work
        // below runs only on the first call for an index.
        long key = seed ^ 0x79L ^ 0xbee317c7d8f60745L;
        if (stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                // Failing to obtain either engine is reported as a RuntimeException with no cause
                // attached.
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(TextPartsDelta.firstPart("",
                        (byte) 84, 65));
            }
            // Key bytes are the long split big-endian: shifting left by 8 * position and then
            // right by 56 keeps only that byte, so 0x0102030405060708L gives 01, 02, up to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, the IV is eight zero bytes, and DESKeySpec takes the
            // first eight key bytes.
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 text is decoded, decrypted and read as UTF-8, then stored so the same index
            // is never decrypted twice.
            stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return stringCache[index];
    }

    private static void initDecryptionTables() {
        try {
            keySeed = -3153549445685207930L;
            // Same constant as in a, but without the extra 0x79 term that a mixes in.
            long key = keySeed ^ 0xbee317c7d8f60745L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (key << position * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1, only index 0 runs, so case 0 is what fills all sixteen slots.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        // Each slot receives Base64 text returned by a helper call; a decodes a
                        // slot only when its index is first requested.
                        encryptedStrings[0] = TextPartsEpsilon.fourthPart("",
                                (byte) 46, 68);
                        encryptedStrings[1] = TextPartsZeta.fourthPart("",
                                (byte) 46, 68);
                        encryptedStrings[2] = TextPartsEta.fourthPart("",
                                (byte) 46, 68);
                        encryptedStrings[3] = TextPartsTheta.fourthPart("",
                                (byte) 46, 68);
                        encryptedStrings[4] = TextPartsEpsilon.secondPart("",
                                (byte) 46, 66);
                        encryptedStrings[5] = TextPartsIota.firstPart("",
                                (byte) 46, 65);
                        encryptedStrings[6] = TextPartsKappa.firstPart("",
                                (byte) 46, 65);
                        encryptedStrings[7] = TextPartsLambda.fifthPart("",
                                (byte) 46, 69);
                        encryptedStrings[8] = TextPartsMu.secondPart("",
                                (byte) 46, 66);
                        encryptedStrings[9] = TextPartsNu.secondPart("",
                                (byte) 46, 66);
                        encryptedStrings[10] = TextPartsXi.fourthPart("",
                                (byte) 46, 68);
                        encryptedStrings[11] = TextPartsEpsilon.sixthPart("",
                                (byte) 46, 70);
                        encryptedStrings[12] = TextPartsDelta.secondPart("",
                                (byte) 46, 66);
                        encryptedStrings[13] = TextPartsOmicron.thirdPart("",
                                (byte) 46, 67);
                        encryptedStrings[14] = TextPartsZeta.fifthPart("",
                                (byte) 46, 69);
                        encryptedStrings[15] = TextPartsPi.fourthPart("",
                                (byte) 46, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = TextPartsRho.fifthPart("",
                                (byte) 46, 69);
                        encryptedStrings[1] = TextPartsZeta.fourthPart("",
                                (byte) 46, 68);
                        encryptedStrings[2] = TextPartsXi.secondPart("",
                                (byte) 46, 66);
                        encryptedStrings[3] = TextPartsGamma.thirdPart("",
                                (byte) 46, 67);
                        encryptedStrings[4] = TextPartsSigma.firstPart("",
                                (byte) 46, 65);
                        encryptedStrings[5] = TextPartsKappa.firstPart("",
                                (byte) 46, 65);
                        encryptedStrings[6] = TextPartsSigma.sixthPart("",
                                (byte) 46, 70);
                        encryptedStrings[7] = TextPartsTau.firstPart("",
                                (byte) 46, 65);
                        encryptedStrings[8] = TextPartsXi.sixthPart("",
                                (byte) 46, 70);
                        encryptedStrings[9] = TextPartsLambda.fifthPart("",
                                (byte) 46, 69);
                        encryptedStrings[10] = TextPartsNu.sixthPart("",
                                (byte) 46, 70);
                        encryptedStrings[11] = TextPartsNu.fifthPart("",
                                (byte) 46, 69);
                        encryptedStrings[12] = TextPartsUpsilon.firstPart("",
                                (byte) 46, 65);
                        encryptedStrings[13] = TextPartsSigma.sixthPart("",
                                (byte) 46, 70);
                        encryptedStrings[14] = TextPartsAlpha.thirdPart("",
                                (byte) 46, 67);
                        encryptedStrings[15] = TextPartsZeta.thirdPart("",
                                (byte) 46, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = TextPartsRho.fifthPart("",
                                (byte) 46, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = TextPartsLambda.fifthPart("",
                                (byte) 46, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any Throwable, checked or not, leaves here unwrapped through rethrow and so aborts
            // the static initializer that called this method.
            throw rethrow(thrown);
        }
    }

    /**
     * Links the call site in cell 0 on first use through bootstrapHandle, then calls its target
     * with the caller's (int, long) pair. A LinkageError during linking is stored in the cell, so
     * later calls rethrow that same error instead of linking again.
     */
    private static String asyncSchedulerGetterName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the symbolic type to be exactly (int, long) -> String, which the
            // String cast and primitive parameters supply; changing either gives
            // WrongMethodTypeException. Anything thrown leaves unchanged through Linkage.pass.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Handle to the bootstrap method, cached in cell 1, the one cell not holding a call site;
     * lookup failures are converted to a LinkageError and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ScheduledTask2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Rethrows the cached error, if there is one, on every call.
        return (MethodHandle) linked.get();
    }

    /**
     * Assembles a {@code (Lookup, String, MethodType) -> Object} descriptor.
     *
     * @return the descriptor
     */
    private static MethodType bootstrapType() {
        // Same shape as bootstrap above, so a findStatic with this type can match its signature.
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class,
                String.class, MethodType.class);
    }

    /**
     * Assembles a {@code (int, long) -> String} descriptor.
     *
     * @return the descriptor
     */
    private static MethodType stringSiteType() {
        // Same shape as a and as every name getter here.
        return MethodType.methodType(String.class, int.class, long.class);
    }

    /**
     * Same pattern on cell 2. The sixteen getters own cells 0 and 2 to 16, one each, and the cell
     * is fixed by the getter, not by p0.
     */
    private static String syncSchedulerGetterName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3; its result is the name of the single-Plugin cancel method looked up on the sync
     * scheduler.
     */
    private static String syncCancelMethodName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4; its result names the async scheduler's cancel method.
     */
    private static String asyncCancelMethodName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5; its result names the sync scheduler's run-now method.
     */
    private static String runNowSyncMethodName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String runNowAsyncMethodName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7; its result names the sync scheduler's delayed-run method.
     */
    private static String runLaterSyncMethodName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String runLaterAsyncMethodName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String runTimerSyncMethodName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10; its result names the async scheduler's repeating method.
     */
    private static String runTimerAsyncMethodName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11; its result is the message wrapped around a failed scheduler lookup.
     */
    private static String lookupFailedMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String runLaterStateMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13; its result names the no-argument method that reset calls on the handle.
     */
    private static String resetMethodName(int p0, long p1) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String resetFailedMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String runTimerStateMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16, even though runNow calls it with p0 0; p0 is only forwarded to the target, while
     * the cell stays fixed.
     */
    private static String runNowStateMessage(int p0, long p1) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Lazily linked call sites and method handles, one cell each.
     */
    private static final class Linkage {
        /**
         * 17 cells: index 1 holds the bootstrap handle and the other sixteen hold one call site
         * each.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null lets only the first Linkage stick. A thread that loses the
            // race gets the stored one back, so all threads share one value or one error per cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Returns the linked value or throws the stored LinkageError; the getters pass null as
         * value whenever they store an error.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type) and accepts only a CallSite whose target
         * type equals the requested type in arguments[2]. Errors pass through as they are, and any
         * other throwable becomes a BootstrapMethodError.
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
         * Requires a bootstrap with at least two parameters whose first is Lookup. It then passes
         * the bootstrap's result through an identity handle for the class in arguments[2], which
         * casts or unboxes it to that class.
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
         * Turns a reflective failure into a LinkageError. A LinkageError cause is returned as it
         * is. Otherwise IllegalAccessException, NoSuchMethodException and NoSuchFieldException map
         * to their matching Error, and anything else maps to IncompatibleClassChangeError.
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
            // The original cause is kept when there is one; otherwise the reflective exception
            // itself becomes the cause.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow, used by the getters so a checked Throwable from
         * invokeExact needs no throws clause.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

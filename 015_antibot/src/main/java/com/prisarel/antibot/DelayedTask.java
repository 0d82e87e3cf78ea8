/*
 * Wraps a Runnable or Consumer<BotCheck> for the Bukkit scheduler, records the caller's stack
 * frame, and brackets every run with register and unregister calls on a TaskLifecycleListener.
 * runNow, runLater and runTimer each schedule the wrapper at most once per instance, sync or async
 * according to the constructor flag, and keep the returned BukkitTask that reset cancels and
 * resolve hands back. The messages for the already-scheduled errors come from Base64 ciphertexts
 * decrypted on demand by method a. Method a is reached through call sites that are linked lazily
 * and cached in Linkage.cells. The static initializer must fill the index, key and divisor fields
 * and both string arrays before any scheduling method runs.
 */
package com.prisarel.antibot;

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

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class DelayedTask implements BotCheck {

    /**
     * Base64 ciphertexts, filled by initEncodedStrings and indexed by the first argument of a.
     */
    private static String[] encryptedStrings;
    /**
     * Cache of plaintexts for the same indices; a null slot means that index has not been
     * decrypted yet.
     */
    private static String[] decryptedStrings;
    private static long seed;
    private static int consumerFrameIndex;
    private static int runnableFrameIndex = Integer.reverse(1073741824);
    private static int runNowIndex;
    private static long runNowKey;
    private static long runNowKeyMask;
    private static int runLaterIndexBits;
    private static int runLaterIndexMask;
    private static long runLaterKey;
    private static long asyncLaterTickMillis;
    private static long syncLaterTickMillis;
    private static int runTimerIndex;
    private static long runTimerKey;
    private static long runTimerKeyMask;
    private static long asyncTimerDelayTickMillis;
    private static long asyncTimerPeriodTickMillis;
    private static long syncTimerDelayTickMillis;
    private static long syncTimerPeriodTickMillis;
    private static int cancelledFlag;
    private static int decryptedCount;
    private static int encryptedCount;

    /**
     * Text of one stack frame taken at construction, exposed through getCallerLocation.
     */
    private final String callerLocation;
    private final Runnable wrappedRunnable;
    private final boolean async;
    /**
     * Null until one of the run methods schedules; a non-null value makes any further run call
     * throw.
     */
    private BukkitTask task;
    private boolean cancelled;

    /**
     * Cancels every task this plugin has on the scheduler, not only DelayedTask instances.
     */
    static void cancelAllTasks(JavaPlugin plugin) {
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    static {
        // Assignment order matters: the array sizes must be set before the arrays are allocated,
        // and the arrays must exist before initEncodedStrings writes into them.
        consumerFrameIndex = 1048576 >>> 147 | 1048576 << ~147 + 1;
        runNowIndex = (0 >>> 55 | 0 << -55) & ~0;
        runNowKey = Long.reverse(4917039483544968730L);
        runNowKeyMask = Long.reverse(1152921504606846976L);
        runLaterIndexBits = (65536 >>> 240 | 65536 << -240) & ~0;
        runLaterIndexMask = Integer.reverse(-1);
        runLaterKey = Long.reverse(6069960988151815706L);
        asyncLaterTickMillis = Long.reverse(5476377146882523136L);
        syncLaterTickMillis = Long.reverse(5476377146882523136L);
        runTimerIndex = Integer.reverse(1073741824);
        runTimerKey = Long.reverse(4917039483544968730L);
        runTimerKeyMask = Long.reverse(1152921504606846976L);
        asyncTimerDelayTickMillis = Long.reverse(5476377146882523136L);
        asyncTimerPeriodTickMillis = Long.reverse(5476377146882523136L);
        syncTimerDelayTickMillis = Long.reverse(5476377146882523136L);
        syncTimerPeriodTickMillis = Long.reverse(5476377146882523136L);
        cancelledFlag = (131072 >>> 209 | 131072 << -209) & ~0;
        decryptedCount = 1536 >>> 137 | 1536 << ~137 + 1;
        encryptedCount = Integer.reverse(-1073741824);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncodedStrings();
    }

    /**
     * Wraps a Consumer that receives this instance, so the task body can reach this BotCheck, for
     * example to call reset.
     */
    DelayedTask(boolean async, TaskLifecycleListener taskLifecycleListener, Consumer<BotCheck> task) {
        // A fresh Exception captures the current stack, and the frame at consumerFrameIndex is
        // kept as text; the constant must match how deep the constructor sits below the caller.
        this.callerLocation = new Exception().getStackTrace()[consumerFrameIndex].toString();
        this.async = async;
        // register runs before the body and unregister runs in finally, so the listener is told
        // the task ended even when the body throws.
        this.wrappedRunnable = () -> {
            try {
                taskLifecycleListener.register(this);
                task.accept(this);
            } finally {
                taskLifecycleListener.unregister(this);
            }
        };
    }

    /**
     * Same as the Consumer constructor, but the body ignores this instance and the frame index
     * comes from runnableFrameIndex.
     */
    DelayedTask(boolean async, TaskLifecycleListener taskLifecycleListener, Runnable task) {
        this.callerLocation = new Exception().getStackTrace()[runnableFrameIndex].toString();
        this.async = async;
        this.wrappedRunnable = () -> {
            try {
                taskLifecycleListener.register(this);
                task.run();
            } finally {
                taskLifecycleListener.unregister(this);
            }
        };
    }

    @Override
    public boolean isAllowed() {
        return cancelled;
    }

    @Override
    public String getCallerLocation() {
        return callerLocation;
    }

    @Override
    public void reset() {
        // Cancelling a BukkitTask does not clear the field, so a DelayedTask that has been reset
        // still cannot be scheduled again.
        if (task != null) {
            task.cancel();
        }
        cancelled = cancelledFlag != 0;
    }

    /**
     * Schedules the wrapper for the next run; when the plugin is disabled nothing is scheduled,
     * task stays null, and this is returned for chaining.
     */
    public DelayedTask runNow(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            // Scheduling twice is rejected with an IllegalStateException whose text is decrypted
            // via linkedString2.
            if (task != null) {
                throw new IllegalStateException(linkedString2(runNowIndex, runNowKey ^ runNowKeyMask));
            }
            task = async ? plugin.getServer().getScheduler().runTaskAsynchronously(plugin, wrappedRunnable)
                    : plugin.getServer().getScheduler().runTask(plugin, wrappedRunnable);
        }
        return this;
    }

    /**
     * Converts the delay to milliseconds and divides it by a per-mode divisor to get scheduler
     * ticks; integer division truncates, so any delay below the divisor schedules with zero ticks.
     */
    public DelayedTask runLater(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (task != null) {
                throw new IllegalStateException(linkedString0(runLaterIndexBits & runLaterIndexMask, runLaterKey));
            }
            // The async and sync branches use separate divisor fields, asyncLaterTickMillis and
            // syncLaterTickMillis, but they are set from the same constant.
            task = async ? plugin.getServer().getScheduler()
                    .runTaskLaterAsynchronously(plugin, wrappedRunnable, unit.toMillis(delay) / asyncLaterTickMillis)
                    : plugin.getServer().getScheduler()
                    .runTaskLater(plugin, wrappedRunnable, unit.toMillis(delay) / syncLaterTickMillis);
        }
        return this;
    }

    /**
     * Repeating variant in which the delay and the period are each converted to ticks the same way
     * as in runLater; the task keeps repeating until reset or plugin-wide cancellation.
     */
    public DelayedTask runTimer(JavaPlugin plugin, long delay, long timer, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (task != null) {
                throw new IllegalStateException(linkedString1(runTimerIndex, runTimerKey ^ runTimerKeyMask));
            }
            task = async ? plugin.getServer().getScheduler()
                    .runTaskTimerAsynchronously(plugin, wrappedRunnable, unit.toMillis(delay) / asyncTimerDelayTickMillis, unit.toMillis(timer) / asyncTimerPeriodTickMillis)
                    : plugin.getServer().getScheduler()
                    .runTaskTimer(plugin, wrappedRunnable, unit.toMillis(delay) / syncTimerDelayTickMillis, unit.toMillis(timer) / syncTimerPeriodTickMillis);
        }
        return this;
    }

    @Override
    public <T> T resolve() {
        // Unchecked cast: the caller picks T, and a mismatched type only fails where the result is
        // used; the result is null before scheduling or while the plugin is disabled.
        return (T) task;
    }

    /**
     * Runs once from the static initializer to set up a decrypt cipher and fill encryptedStrings;
     * any failure is rethrown unchanged and fails class initialization.
     */
    private static void initEncodedStrings() {
        try {
            seed = 6375165006462008354L;
            // The key is derived by XOR with the same mask that a uses, so both methods derive
            // their keys the same way.
            long key = seed ^ 0xc9fbf6b47278c860L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            // Splits the long into eight big-endian bytes; for example 0x0102030405060708 gives
            // bytes 01 through 08, since shifting left by i*8 and then right by 56 isolates byte
            // i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = TaskStrings.encoded("",
                                (byte) 60, 67);
                        encryptedStrings[1] = SchedulerStrings.encoded("",
                                (byte) 60, 70);
                        encryptedStrings[2] = SignatureStrings.encoded("",
                                (byte) 60, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = TaskStrings.encodedAlternate("",
                                (byte) 60, 66);
                        encryptedStrings[1] = TimerStrings.encoded("",
                                (byte) 60, 70);
                        encryptedStrings[2] = AsyncStrings.encoded("",
                                (byte) 60, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = MessageStrings.separator("",
                                (byte) 60, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = FallbackStrings.encoded("",
                                (byte) 60, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // rethrow lets a checked Throwable escape without wrapping, so the original exception
            // type reaches the caller.
            throw rethrow(thrown);
        }
    }

    // Bootstrap for the call sites that resolve to the string decryptor "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Builds a MutableCallSite around a static method of this class, found by name and
        // descriptor, with its type adapted to the requested site type; any lookup failure becomes
        // a RuntimeException whose message includes the site name and type.
        try {
            return new MutableCallSite(lookup.findStatic(DelayedTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(SignatureStrings.descriptor("",
                    (byte) 30, 65), DelayedTask.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorStrings.prefix("",
                    (byte) 30, 68) + name
                    + MessageStrings.separator("", (byte) 30, 69)
                    + type.toString(), e);
        }
    }

    // Decrypts the string at the given index on first use and caches it; looked up by name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is XORed with 8 and the shared mask before the eight key bytes are
        // extracted, so call sites pass keys already offset to match.
        long derivedKey = key ^ 8L ^ 0xc9fbf6b47278c860L;
        // Decryption happens once per index; after that the cached plaintext is returned.
        // Concurrent first calls may both decrypt, and the later write wins with the same text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorStrings.message("",
                        (byte) 27, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            // Decodes the Base64 entry, decrypts it and reads the bytes as UTF-8; a wrong key or a
            // corrupt entry surfaces as BadPaddingException or IllegalBlockSizeException.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Because of generic erasure the cast to T is unchecked, so the original Throwable is thrown
     * as is; the RuntimeException return type only lets callers write "throw rethrow(x)".
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0 of Linkage.cells for its call site; the bootstrap runs on the first call only,
     * and a LinkageError from it is stored so that later calls rethrow the same error.
     */
    private static String linkedString0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call to match (int,long)String exactly; Linkage.site has
            // already checked that the target has this type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Lazily looks up the bootstrap method and caches it in cell 1; reflective failures are
     * converted into the matching LinkageError before they are cached.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(DelayedTask.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Standard invokedynamic bootstrap signature: lookup, name and site type, returning the call
     * site as an Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Type of every string site, taking an index and a key and returning the decrypted text.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as linkedString0 but cached in cell 2, giving runTimer its own call site.
     */
    private static String linkedString1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    /**
     * Same pattern cached in cell 3, used by runNow.
     */
    private static String linkedString2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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

    /**
     * Holds either a linked value or the LinkageError raised while linking it, so that each cell
     * settles exactly once.
     */
    private static final class Linkage {
        /**
         * Cells 0, 2 and 3 hold the string call sites, and cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first result stored; a racing thread drops its own result and
         * returns the winner's, so all callers see one outcome.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the stored error on every access, so a failed link keeps failing instead of
         * being retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap and checks that it returned a CallSite whose target type equals
         * the requested type in arguments[2]; Errors pass through unchanged, and every other
         * Throwable is wrapped in a BootstrapMethodError.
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
         * Variant for constant values: requires a bootstrap whose first parameter is a Lookup and
         * which takes at least two parameters, then casts the result to the class in arguments[2]
         * through an identity handle.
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
         * Converts a reflective exception into the LinkageError that an invokedynamic link would
         * raise, unwrapping a cause that is already a LinkageError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            // The checks are independent ifs, so the most specific matching subtype ends up in
            // error, and IncompatibleClassChangeError is the default.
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
            // The cause is the original exception's cause when it has one, and otherwise the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer class uses, so Throwables raised by invokeExact
         * propagate with their own type.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

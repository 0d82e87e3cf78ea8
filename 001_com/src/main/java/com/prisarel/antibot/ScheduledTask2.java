/*
 * Wraps a Runnable as a Bukkit scheduler job that can be started once, immediately, after a delay
 * or repeatedly, either synchronously or asynchronously, and later cancelled through reset. Each
 * start method checks that the plugin is enabled, throws IllegalStateException on a second start,
 * and stores the returned BukkitTask, which getTask and reset then read. Delays given in a
 * TimeUnit become milliseconds and are divided by per-mode static divisors before they reach the
 * scheduler. The exception messages come from a string table: the static initializer fills encoded
 * entries, and the linkedString helpers resolve a cached CallSite whose target decrypts an entry
 * once and keeps the result.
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
import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * Holds one task handle per instance in plain, unsynchronized fields; the static fields and the
 * string table are shared by all instances.
 */
public class ScheduledTask2 implements TaskContext {

    /**
     * This same Runnable instance is handed to the scheduler in every start mode and is also what
     * createTask returns.
     */
    private final Runnable runnable;
    private final boolean async;
    /**
     * Stays null until a start call runs while the plugin is enabled; reset cancels it but does
     * not clear it, so a start after reset still throws.
     */
    private BukkitTask task;
    /**
     * False until reset assigns it from stoppedFlag; isReady reports it unchanged.
     */
    private boolean stopped;

    ScheduledTask2(boolean async, Consumer<TaskContext> runnable) {
        this.async = async;
        // The lambda captures this instance, so the consumer receives the task itself as its
        // TaskContext each time the scheduler runs it.
        this.runnable = () -> runnable.accept(this);
    }

    ScheduledTask2(boolean async, Runnable runnable) {
        this.async = async;
        this.runnable = runnable;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getTask() {
        // Unchecked cast chosen by the caller, so a wrong target type fails with
        // ClassCastException at the caller's assignment; the result is null before any start.
        return (T) task;
    }

    @Override
    public Runnable createTask() {
        // Returns the stored Runnable rather than building a new one, so repeated calls give the
        // identical object.
        return runnable;
    }

    @Override
    public void reset() {
        // The null check covers reset before any start, or after a start that skipped scheduling
        // because the plugin was disabled.
        if (task != null) {
            task.cancel();
        }
        // The new value comes from a shared static flag, not from the state of the cancelled task.
        stopped = stoppedFlag != 0;
    }

    @Override
    public boolean isActive() {
        // Reads only bit 0 of the static flag for this instance's mode and never looks at task, so
        // every instance with the same mode gets the same answer.
        return async ? (asyncFlags & 1) != 0 : (syncFlags & 1) != 0;
    }

    @Override
    public boolean isReady() {
        return stopped;
    }

    /**
     * Start the Task as Repeating Task.
     *
     * @param plugin The plugin instance of the current project.
     * @param delay The initial delay.
     * @param period The interval between the runs.
     * @param unit The time unit of delay and period.
     * @return The updated scheduler item.
     */
    public ScheduledTask2 startRepeating(JavaPlugin plugin, long delay, long period, TimeUnit unit) {
        // A disabled plugin schedules nothing: task stays null and the method returns this without
        // error.
        if (plugin.isEnabled()) {
            // Any earlier successful start makes this throw, even if that task has been cancelled
            // since.
            if (task != null) throw new IllegalStateException(linkedString1(repeatMessageFlags, timerKey ^ timerDelayKey));
            // The delay and period are converted to milliseconds and truncated by integer
            // division; for example 2 seconds gives unit.toMillis of 2000 before dividing, and a
            // zero divisor would throw ArithmeticException.
            task = async ? plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                    plugin,
                    runnable,
                    unit.toMillis(delay) / timerAsyncDelayDivisor,
                    unit.toMillis(period) / timerAsyncPeriodDivisor) :
                    plugin.getServer().getScheduler().runTaskTimer(
                            plugin,
                            runnable,
                            unit.toMillis(delay) / timerSyncDelayDivisor,
                            unit.toMillis(period) / timerSyncPeriodDivisor);
        }
        // Returns this so a call can follow construction directly and the caller can keep the
        // started task.
        return this;
    }

    /**
     * Start the Task as Delayed Task.
     *
     * @param plugin The plugin instance of the current project.
     * @param delay The initial delay.
     * @param unit The time unit of the delay.
     * @return The updated scheduler item.
     */
    public ScheduledTask2 startDelayed(JavaPlugin plugin, long delay, TimeUnit unit) {
        // As in startRepeating, a disabled plugin leaves task null and nothing is scheduled.
        if (plugin.isEnabled()) {
            if (task != null) throw new IllegalStateException(linkedString2(delayMessageFlags & delayMessageMask, delayKey));
            // The single delay goes through the same millisecond conversion and integer division,
            // using the divisor for this mode.
            task = async ? plugin.getServer().getScheduler().runTaskLaterAsynchronously(
                    plugin,
                    runnable,
                    unit.toMillis(delay) / laterAsyncDivisor) :
                    plugin.getServer().getScheduler().runTaskLater(
                            plugin,
                            runnable,
                            unit.toMillis(delay) / laterSyncDivisor);
        }
        return this;
    }

    /**
     * Start the Task immediately.
     *
     * @param plugin The plugin instance of the current project.
     * @return The updated scheduler item.
     */
    public ScheduledTask2 start(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            if (task != null) throw new IllegalStateException(linkedString0(baseFlags & messageMask, messageKey));
            // Schedules for the next run with no delay, choosing the async or main-thread
            // scheduler call by the async field.
            task = async ? plugin.getServer().getScheduler().runTaskAsynchronously(plugin, runnable) : plugin.getServer().getScheduler().runTask(plugin, runnable);
        }
        return this;
    }

    /**
     * Cancel all tasks of the plugin.
     *
     * @param plugin The plugin instance of the current project.
     */
    static void cancelAll(JavaPlugin plugin) {
        // Cancels every task the scheduler holds for the plugin, including tasks not created
        // through this class.
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    /**
     * Each scheduling mode reads its own divisor, so delays and periods in different modes can be
     * scaled differently.
     */
    private static long laterAsyncDivisor = Long.reverse(5476377146882523136L);
    private static long laterSyncDivisor = Long.reverse(5476377146882523136L);
    private static long timerAsyncDelayDivisor = Long.reverse(5476377146882523136L);
    private static long timerAsyncPeriodDivisor = Long.reverse(5476377146882523136L);
    private static long timerSyncDelayDivisor = Long.reverse(5476377146882523136L);
    private static long timerSyncPeriodDivisor = Long.reverse(5476377146882523136L);
    /**
     * Only bit 0 of these two flags is read, by isActive.
     */
    private static int syncFlags = Integer.reverse(Integer.MIN_VALUE);
    private static int asyncFlags = ((0) >>> 137 | (0) << -137)  & ~0;
    private static int stoppedFlag = ((64) >>> 198 | (64) << ~198 + 1) & ~0;
    /**
     * These sizes bound decodedStrings and encodedStrings, so every index passed to a must be
     * below them or an ArrayIndexOutOfBoundsException follows.
     */
    private static int stringTableSize = ((12288) >>> 44 | (12288) << -44) & ~0;
    private static int encodedTableSize = ((98304) >>> 143 | (98304) << ~143 + 1) & ~0;
    private static int baseFlags = Integer.reverse(0);
    private static int messageMask = Integer.reverse(-1);
    /**
     * Each message key travels with its flag value into a linkedString helper, which passes both
     * to the call site target.
     */
    private static long messageKey = Long.reverse(3085741176250078120L);
    private static int delayMessageFlags = Integer.reverse(Integer.MIN_VALUE);
    private static int delayMessageMask = (-1 >>> 72 | -1 << ~72 + 1) & ~0;
    private static long delayKey = Long.reverse(3085741176250078120L);
    private static int repeatMessageFlags = Integer.reverse(1073741824);
    private static long timerKey = Long.reverse(-9019934622121815128L);
    private static long timerDelayKey = Long.reverse(-6341068275337658368L);
    /**
     * A null slot means the entry has not been decrypted yet; a fills it on first use.
     */
    private static String[] decodedStrings = new String[stringTableSize];
    private static String[] encodedStrings = new String[encodedTableSize];
    private static long KEY_SEED;

    static {
        // Runs once when the class loads; a failure there surfaces as an error from class
        // initialization, and the class cannot be used afterwards.
        initStrings();
    }

    // Prepares the cipher and fills the table of encoded strings.
    private static void initStrings() {
        try {
            KEY_SEED = 1569914502118591297L;
            // The key material is the seed XOR a fixed mask; a derives its own key from the
            // caller's key, not from this value.
            long keyValue = KEY_SEED ^ 0xf87b36679d7869dbL;

            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {
            }, StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {
            }, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long into eight bytes, most significant first: byte i is taken by
            // shifting left by i*8 and then right by 56, so 0x0102030405060708 gives 01, 02, and
            // so on up to 08.
            keyBytes[0] = (byte) (keyValue >>> (8 * (8 - 1)));
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (keyValue << (i * 8) >>> (8 * (8 - 1)));
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);

            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        // Pass 0 fills the first three encoded slots that a later decrypts by
                        // index.
                        encodedStrings[0] = StringDecoderB.decode("", (byte) 66, 69);
                        encodedStrings[1] = BlockStringDecoder.decode("", (byte) 66, 69);
                        encodedStrings[2] = StringDecoderC.unmask("", (byte) 66, 68);
                        break;
                    case 1:
                        encodedStrings[0] = ActionTextDecoder.decode("", (byte) 66, 69);
                        encodedStrings[1] = StringDecoderC2.descramble("", (byte) 66, 67);
                        encodedStrings[2] = StringDecoderB.unpack("", (byte) 66, 66);
                        break;
                    case 2:
                        encodedStrings[0] = Base64Decoder.decrypt("", (byte) 66, 70);
                        break;
                    case 4:
                        encodedStrings[0] = BlockStringDecoder.decode("", (byte) 66, 69);
                        break;
                    default:
                        break;
                }
            }
        }
        catch (Throwable t) {
            // Rethrows the original throwable unchanged through the generic trick, without
            // wrapping it.
            throw rethrow(t);
        }
    }

    // Looked up by the name "a" from the call-site bootstrap.
    private static String a(int index, long keyNum) throws
        InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        long xx = 21L;
        // The caller's key is XORed with 21 and the same mask used in initStrings to form this
        // entry's DES key.
        long keySeed = keyNum ^ xx ^ 0xf87b36679d7869dbL;

        // Decrypts only on the first request for an index; later calls return the cached string
        // without touching the cipher.
        if (decodedStrings[index] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory secretKeyFactory;
            try {
                cipher = javax.crypto.Cipher.getInstance(new String(new byte[] {
                }, StandardCharsets.UTF_8));
                secretKeyFactory = javax.crypto.SecretKeyFactory.getInstance(new String(new byte[] {
                }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing cipher or key factory becomes an unchecked RuntimeException instead of
                // the checked types declared.
                throw new RuntimeException(DetailTextHolder.decode("", (byte) 52, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keySeed >>> (8 * (8 - 1)));
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (keySeed << (i * 8) >>> (8 * (8 - 1)));
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = secretKeyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(javax.crypto.Cipher.DECRYPT_MODE, key, ivSpec);
            // The entry is Base64-decoded before decryption; a wrong key usually ends in
            // BadPaddingException, which propagates to the caller.
            byte[] text = cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index]));
            decodedStrings[index] = new String(text, StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Caches the outcome of each linking step, either a value or the LinkageError it raised, in a
     * fixed slot.
     */
    private static final class CallSiteLinkage {
        /**
         * Slots 0, 2 and 3 hold the call sites for linkedString0, linkedString1 and linkedString2;
         * slot 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        /**
         * compareAndSet lets only the first writer win, and returning the stored cell makes every
         * thread use that same linkage, even when it holds an error.
         */
        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }
        /**
         * A cached error is thrown again on every later call, so a failed link fails the same way
         * each time.
         */
        Object get() {
            if (error != null) throw error;
            return value;
        }
        /**
         * arguments[2] is the requested MethodType, so the returned CallSite's target must match
         * it exactly; Errors pass through, while anything else is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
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
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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
         * Maps a reflective exception to the matching linkage error, for example
         * NoSuchMethodException to NoSuchMethodError, and keeps the underlying cause attached; a
         * cause that is already a LinkageError is returned as it is.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) return (LinkageError) thrown.getCause();
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }
        /**
         * The unchecked cast lets a checked throwable leave a method that declares nothing; the
         * declared return type only lets callers write throw.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    @SuppressWarnings("all")
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Wraps the found static method, adapted with asType to the requested (int, long) to
            // String type, in a MutableCallSite; any lookup failure becomes a RuntimeException
            // naming the call-site name and type.
            return new MutableCallSite(
                    caller.findStatic(
                            ScheduledTask2.class,
                            new String(new byte[] {97
                            },StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    StringDecoderD.descramble("", (byte) 83, 67),
                                    ScheduledTask2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessages.descramble("", (byte) 83, 67)+
                    name+ActionTextDecoder.decode("", (byte) 83, 69)+
                    type.toString(), e);
        }
    }

    private static String linkedString0(int value0, long key0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                // Links on first use and stores the result, or the LinkageError, in slot 0, so
                // later calls skip the bootstrap.
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static types int, long and a String cast, matching
            // stringType; any failure is passed on unwrapped.
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value0, key0);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString1(int value0, long key0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                // Same lazy linking as linkedString0, cached in slot 2.
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value0, key0);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkedString2(int value0, long key0) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                // Same lazy linking as linkedString0, cached in slot 3.
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(linkedHandle(), MethodHandles.lookup(), "", stringType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(value0, key0);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle linkedHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                // The bootstrap handle is looked up once and cached in slot 1; a reflective
                // failure is stored as the LinkageError that failure builds.
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ScheduledTask2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        // Matches the bootstrap parameters Lookup, String and MethodType, with an Object result.
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringType() {
        // The (int, long) to String type that every linked call site must have and that the
        // invokeExact calls supply.
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

}

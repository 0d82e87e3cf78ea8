/*
 * Wraps a Runnable or a session consumer into a one-shot Bukkit task that registers itself with a
 * ListenerRegistry while its body runs and unregisters afterwards, even when the body throws. An
 * instance is scheduled once, through runTimer, runLater or run. Each of these converts TimeUnit
 * values to 50 ms server ticks and picks the async or main-thread scheduler. Scheduling an
 * instance a second time throws IllegalStateException, with a message produced by stringSite0,
 * stringSite1 or stringSite2. Those helpers lazily link a MutableCallSite through bootstrap to a
 * static string decryptor, and they keep every link or linkage failure in CallSiteLinkage cells.
 * The static initializer must fill the key fields and encryptedStrings before any message is
 * requested.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

/**
 * Acts as the ConnectionSession handed to registry listeners, so the registry can see the running
 * task, its creation site and its cancellation state.
 */
public class TaskBuilder implements ConnectionSession {

    /**
     * Creation site taken from the stack trace, kept so the session can report where the task was
     * built.
     */
    private final String origin;
    private final boolean async;
    private final Runnable runnable;

    /**
     * Null until one of the run methods schedules the task; a non-null value is what makes a
     * second scheduling attempt throw.
     */
    private BukkitTask task;
    /**
     * Written only by disconnect and reported by isConnected.
     */
    private boolean finished;

    TaskBuilder(boolean async, ListenerRegistry registry, Runnable runnable) {
        // A fresh exception's stack trace holds this constructor's own frame at index 0, so a
        // positive stackIndex selects a caller's frame.
        StackTraceElement[] stackTrace = new Exception().getStackTrace();
        this.origin = stackTrace[stackIndex].toString(); // records where the task was created
        this.async = async;
        // The wrapper rather than the raw runnable is scheduled, so every execution, including
        // each repeat of a timer, registers before the body and unregisters in finally.
        this.runnable = () -> {
            try {
                registry.register(this);
                runnable.run();
            } finally {
                registry.unregister(this);
            }
        };
    }

    /**
     * Same as the Runnable constructor, except the body receives this task as its
     * ConnectionSession, so it can call disconnect or getOrigin from inside itself. It uses
     * secondStackIndex to choose the frame.
     */
    TaskBuilder(boolean async, ListenerRegistry registry, Consumer<ConnectionSession> runnable) {
        StackTraceElement[] stackTrace = new Exception().getStackTrace();
        this.origin = stackTrace[secondStackIndex].toString(); // records where the task was created
        this.async = async;
        this.runnable = () -> {
            try {
                registry.register(this);
                runnable.accept(this);
            } finally {
                registry.unregister(this);
            }
        };
    }

    /**
     * Delay and period are converted to ticks by integer division of milliseconds by 50. For
     * example, 2 seconds gives 2000 / 50 = 40 ticks, and 30 ms gives 0 ticks.
     */
    public TaskBuilder runTimer(JavaPlugin plugin, long delay, long timer, TimeUnit timeUnit) {
        // A disabled plugin gets no task; this instance is returned unscheduled with task still
        // null.
        if (!plugin.isEnabled()) return this;
        if (task != null) {
            throw new IllegalStateException(
                    stringSite0(zeroInt, nameIndexJ ^ keyLongK));
        }
        // The async flag chosen at construction picks between the async and main-thread timer
        // schedulers; both receive the same converted delay and period.
        this.task = (async ? plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, runnable, timeUnit.toMillis(delay) / 50L, timeUnit.toMillis(timer) / 50L) : plugin.getServer().getScheduler().runTaskTimer(plugin, runnable, timeUnit.toMillis(delay) / 50L, timeUnit.toMillis(timer) / 50L));
        return this;
    }

    /**
     * Schedules the wrapper once after the delay, using the same 50 ms-per-tick conversion and the
     * same single-use rule as runTimer.
     */
    public TaskBuilder runLater(JavaPlugin plugin, long delay, TimeUnit timeUnit) {
        if (!plugin.isEnabled()) return this;
        if (task != null) {
            throw new IllegalStateException(
                    stringSite1(intKeyE, keyLongF));
        }
        this.task = (async ? plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, runnable, timeUnit.toMillis(delay) / 50L) : plugin.getServer().getScheduler().runTaskLater(plugin, runnable, timeUnit.toMillis(delay) / 50L));
        return this;
    }

    /**
     * Schedules the wrapper for the next available run with no delay, either off the main thread
     * or on it, depending on async.
     */
    public TaskBuilder run(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return this;
        if (task != null) {
            throw new IllegalStateException(
                    stringSite2(intKeyC, keyLongD));
        }
        this.task = (async ? plugin.getServer().getScheduler().runTaskAsynchronously(plugin, runnable) : plugin.getServer().getScheduler().runTask(plugin, runnable));
        return this;
    }

    /**
     * Cancels every task the scheduler holds for this plugin, including tasks not created through
     * this class.
     */
    static void cancelAll(JavaPlugin plugin) {
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    @Override
    public boolean isConnected() {
        // Returns whatever flag disconnect last stored; it stays false until disconnect runs.
        return finished;
    }

    @Override
    public void disconnect() {
        // Cancelling is skipped when the task was never scheduled, for example because the plugin
        // was disabled.
        if (task != null) task.cancel();
        finished = intKeyP != 0;
    }

    @Override
    public <T> T get2() {
        // Unchecked cast of the scheduled BukkitTask to the caller's chosen type. It is null
        // before scheduling, and a mismatched type fails with ClassCastException where the caller
        // uses it.
        return (T) task;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    /**
     * Static keys and indices consumed by the stringSite calls and by the array sizes below; the
     * static block assigns all of them before initStrings runs.
     */
    private static long keyLongD;
    private static int intKeyE;
    private static long keyLongF;
    private static int zeroInt;
    private static long nameIndexJ;
    private static long keyLongK;
    private static int stackIndex;
    private static int intKeyP;
    private static int intKeyQ;
    private static int intKeyR;
    /**
     * Seed set inside initStrings; it is XOR-ed with the same constant that a applies to its key
     * argument.
     */
    private static long desSeed;
    /**
     * Per-index memo of decrypted messages; a null slot means that index has not been decrypted
     * yet.
     */
    private static String[] decryptedCache;
    /**
     * Base64 ciphertexts written by initStrings and read by a; its length comes from intKeyR.
     */
    private static String[] encryptedStrings;
    static {
        keyLongD = Long.reverse(5084596693110868611L);
        intKeyE = Integer.reverse(0x80000000);
        keyLongF = Long.reverse(5084596693110868611L);
        zeroInt = Integer.reverse(0x40000000);
        nameIndexJ = Long.reverse(-8174000609867871613L);
        keyLongK = Long.reverse(-4035225266123964416L);
        stackIndex = Integer.reverse(0x40000000);
        intKeyP = Integer.reverse(0x80000000);
        intKeyQ = Integer.reverse(0xC0000000);
        intKeyR = Integer.reverse(0xC0000000);
        // Both arrays must exist before initStrings, because initStrings writes straight into
        // encryptedStrings and any later call to a reads both arrays.
        decryptedCache = new String[intKeyQ];
        encryptedStrings = new String[intKeyR];
        initStrings();
    }

    // resolved by name through bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the 64-bit DES key material from the caller's key by XOR with two constants;
        // different keys give different key bytes.
        long keySeed =
                (key ^ 0x13L) ^ 0xFEAB28E0920111BAL;
        // Decryption happens only on the first request for an index; later calls return the cached
        // string without building a cipher.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher =
                        Cipher.getInstance(
                                new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory =
                        SecretKeyFactory.getInstance(
                                new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderF3.decode("", (byte) 18, 66));
            }
            // Splits keySeed into 8 big-endian bytes; byte i is (keySeed << 8i) >>> 56. For
            // example, 0x0102030405060708 becomes 01, 02, … 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (keySeed >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (int) (keySeed << i * 8 >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE. The key comes from a DESKeySpec over the 8 bytes, and
            // the IV is all zero bytes.
            cipher.init(
                    2,
                    secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted, and read as UTF-8; bad padding or block size
            // errors propagate to the caller uncached.
            decryptedCache[index] =
                    new String(
                            cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                            StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Fills encryptedStrings from static decoder helpers; any Throwable, checked or not, is
     * rethrown as-is, so failing here fails the class's static initialization.
     */
    private static void initStrings() {
        try {
            desSeed = -4515985200593237647L;
            // Key bytes are derived the same way as in a, using desSeed in place of the caller's
            // key.
            long l2 =
                    desSeed ^ 0xFEAB28E0920111BAL;

            Cipher cipher =
                    Cipher.getInstance(
                            new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory =
                    SecretKeyFactory.getInstance(
                            new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (l2 >>> 56);
            for (int i = 1; i < 8; i++) keyBytes[i] = (byte) (int) (l2 << i * 8 >>> 56);
            cipher.init(
                    2,
                    secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            int arrCount = 1;
            // arrCount is 1, so only case 0 runs
            for (int i2 = 0; i2 < arrCount; i2++) {
                switch (i2) {
                    case 0:
                        {
                            // Slots 0 to 2 come from separate decoder helpers; each gets the same
                            // byte argument and a different int.
                            encryptedStrings[0] =
                                    StringDecryptorE2.decode(
                                            "",
                                            (byte) 88,
                                            65);
                            encryptedStrings[1] =
                                    StringDecoderC5.decode(
                                            "",
                                            (byte) 88,
                                            70);
                            encryptedStrings[2] =
                                    DescriptorDecoder2.decode(
                                            "",
                                            (byte) 88,
                                            67);
                            break;
                        }
                    case 1:
                        {
                            encryptedStrings[0] =
                                    StringDecoderK.decode(
                                            "",
                                            (byte) 88,
                                            67);
                            encryptedStrings[1] =
                                    StringDecoder2.decode(
                                            "",
                                            (byte) 88,
                                            68);
                            encryptedStrings[2] =
                                    StringDecoderE3.decode(
                                            "",
                                            (byte) 88,
                                            66);
                            break;
                        }
                    case 2:
                        {
                            encryptedStrings[0] =
                                    StringDecoderH2.decode(
                                            "",
                                            (byte) 88,
                                            66);
                            break;
                        }
                    case 4:
                        {
                            encryptedStrings[0] =
                                    StringDecoderH.decode(
                                            "",
                                            (byte) 88,
                                            70);
                            break;
                        }
                    default:
                        break;
                }
            }

        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Generic rethrow: the unchecked cast lets a checked Throwable leave without a throws clause,
     * and the RuntimeException return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * The (int, long) -> String type that every stringSite call site must have, because
     * invokeExact in those methods matches it exactly.
     */
    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Bootstrap signature (Lookup, String, MethodType) -> Object, used when looking up the
     * bootstrap method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Looks up the bootstrap method once and keeps the result in cell 1, so all three stringSite
     * methods share one handle.
     */
    private static MethodHandle bootstrapHandle() {
        TaskBuilder.CallSiteLinkage cached =
                TaskBuilder.CallSiteLinkage.cells.get(1);
        // A failed lookup is also stored, so later calls rethrow the same LinkageError without
        // retrying the lookup.
        if (cached == null) {
            try {
                MethodHandle method =
                        MethodHandles.lookup()
                                .findStatic(
                                        TaskBuilder.class,
                                        new String(),
                                        bootstrapType());
                cached =
                        TaskBuilder.CallSiteLinkage.keep(1, method, null);
            } catch (ReflectiveOperationException noSuchPaddingException) {
                // Reflective exceptions become the matching LinkageError through failure, and only
                // then are stored.
                cached =
                        TaskBuilder.CallSiteLinkage.keep(
                                1,
                                null,
                                TaskBuilder.CallSiteLinkage.failure(
                                        noSuchPaddingException));
            } catch (LinkageError linkageError) {
                cached =
                        TaskBuilder.CallSiteLinkage.keep(1, null, linkageError);
            }
        }

        // Either returns the cached handle or throws the cached linkage error.
        return (MethodHandle) cached.get();
    }

    /**
     * Builds a MutableCallSite for a static method of this class found by name and descriptor,
     * then adapts it with asType to the requested type. The invokeExact calls need that
     * adaptation.
     */
    private static Object bootstrap(Lookup lookup, String callSite, MethodType type) {
        try {
            MutableCallSite mutableCallSite =
                    new MutableCallSite(
                            lookup.findStatic(
                                    TaskBuilder.class,
                                    new String(new byte[] {0x61}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(
                                            StringDecoderF.decode("", (byte) 3, 70),
                                            TaskBuilder.class.getClassLoader()))
                                    .asType(type));
            return mutableCallSite;
        } catch (Exception exception) {
            throw new RuntimeException(
                    StringDecoderE.decode("", (byte) 3, 69)
                            + callSite
                            + StringDecryptorE.decode("", (byte) 3, 67)
                            + type.toString(),
                    exception);
        }
    }

    /**
     * Immutable record of a one-time linkage result, either a value or an error, stored in a
     * shared atomic array so that linking happens at most once per cell.
     */
    private static final class CallSiteLinkage {

        /**
         * Cell 0 belongs to stringSite0, cell 1 to the bootstrap handle, cell 2 to stringSite1 and
         * cell 3 to stringSite2.
         */
        static final AtomicReferenceArray<TaskBuilder.CallSiteLinkage> cells =
                new AtomicReferenceArray<>(4);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores the linkage only if the cell is still empty. Reading the cell back
         * makes every racing caller use the first stored result, even if its own attempt differed.
         */
        static TaskBuilder.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            TaskBuilder.CallSiteLinkage linkage =
                    new TaskBuilder.CallSiteLinkage(value, error);
            cells.compareAndSet(cell, null, linkage);
            return cells.get(cell);
        }

        /**
         * An error recorded at linkage time is rethrown on every access instead of returning a
         * value.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Maps a reflective exception to a LinkageError. A LinkageError cause is returned as is.
         * IllegalAccessException becomes IllegalAccessError, NoSuchMethodException becomes
         * NoSuchMethodError, NoSuchFieldException becomes NoSuchFieldError, and anything else
         * becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError indyBootstrapLinkageErrorException =
                    new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                indyBootstrapLinkageErrorException = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                indyBootstrapLinkageErrorException = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                indyBootstrapLinkageErrorException = new NoSuchFieldError(thrown.getMessage());
            }
            // The new error's cause is the original exception's cause when there is one, otherwise
            // the exception itself.
            indyBootstrapLinkageErrorException.initCause(
                    thrown.getCause() == null
                            ? thrown
                            : thrown.getCause());
            return indyBootstrapLinkageErrorException;
        }

        /**
         * Runs a bootstrap handle with (lookup, name, type). The result must be a CallSite whose
         * target type equals the requested type, or it throws ClassCastException or
         * WrongMethodTypeException.
         */
        static Object site(MethodHandle handle, Object... arguments) {
            try {
                Object uncertainCallsite = handle.invokeWithArguments(arguments);
                if (!(uncertainCallsite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) uncertainCallsite)
                        .getTarget()
                        .type()
                        .equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return uncertainCallsite;
            } catch (Error indyBootstrapError) {
                throw indyBootstrapError;
            } catch (Throwable indyBootstrapThrowable) {
                throw new BootstrapMethodError(indyBootstrapThrowable);
            }
        }

        /**
         * For a handle whose first parameter is Lookup and which takes at least two arguments,
         * returns the handle's result passed through an identity handle of the requested class.
         * Any other handle gets a BootstrapMethodError.
         */
        static Object constant(MethodHandle handle, Object... arguments) {
            try {
                if (handle.type().parameterCount() >= 2
                        && handle.type().parameterType(0) == Lookup.class) {
                    return MethodHandles
                            .identity((Class<?>) arguments[2])
                            .invoke(handle.invokeWithArguments(arguments));
                }
                throw new BootstrapMethodError();
            } catch (Error indyBootstrapError) {
                throw indyBootstrapError;
            } catch (Throwable indyBootstrapThrowable) {
                throw new BootstrapMethodError(indyBootstrapThrowable);
            }
        }

        /**
         * Same unchecked-rethrow helper as rethrow, used to let exceptions from invokeExact escape
         * the stringSite methods unwrapped.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Returns the message for (index, key) through a call site that is linked on first use and
     * kept in cell 0.
     */
    private static String stringSite0(int index, long key) {
        TaskBuilder.CallSiteLinkage cached =
                TaskBuilder.CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                Object callsite =
                        TaskBuilder.CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                new String(new byte[0], StandardCharsets.UTF_8),
                                stringSiteType());
                // A linked call site and a linkage failure are both cached, so a failed link fails
                // again on every later call.
                cached = TaskBuilder.CallSiteLinkage.keep(0, callsite, null);
            } catch (LinkageError linkageError) {
                cached = TaskBuilder.CallSiteLinkage.keep(0, null, linkageError);
            }
        }

        try {
            // invokeExact needs the static types (int, long) -> String to match the target type
            // exactly; the cast to String and the primitive arguments ensure this.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw TaskBuilder.CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Identical to stringSite0 but caches its call site in cell 2; runLater uses it for its
     * message.
     */
    private static String stringSite1(int index, long key) {
        TaskBuilder.CallSiteLinkage cached =
                TaskBuilder.CallSiteLinkage.cells.get(2);
        if (cached == null) {
            try {
                Object callsite =
                        TaskBuilder.CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                new String(new byte[0], StandardCharsets.UTF_8),
                                stringSiteType());
                cached = TaskBuilder.CallSiteLinkage.keep(2, callsite, null);
            } catch (LinkageError linkageError) {
                cached = TaskBuilder.CallSiteLinkage.keep(2, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw TaskBuilder.CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Identical to stringSite0 but caches its call site in cell 3; run uses it for its message.
     */
    private static String stringSite2(int index, long key) {
        TaskBuilder.CallSiteLinkage cached =
                TaskBuilder.CallSiteLinkage.cells.get(3);
        if (cached == null) {
            try {
                Object callsite =
                        TaskBuilder.CallSiteLinkage.site(
                                bootstrapHandle(),
                                MethodHandles.lookup(),
                                new String(new byte[0], StandardCharsets.UTF_8),
                                stringSiteType());
                cached = TaskBuilder.CallSiteLinkage.keep(3, callsite, null);
            } catch (LinkageError linkageError) {
                cached = TaskBuilder.CallSiteLinkage.keep(3, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw TaskBuilder.CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Assigned in textual order after the first static block, so the value is in place only once
     * class initialization finishes.
     */
    private static int intKeyC = Integer.reverse(0);
    /**
     * Stack-trace frame index used by the Consumer constructor to record its creation site.
     */
    private static int secondStackIndex;

    static {
        secondStackIndex = Integer.reverse(0x40000000);
    }
}

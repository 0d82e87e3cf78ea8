/*
 * Wraps a Runnable or a Consumer<Resettable> for the Bukkit scheduler, running it once now, once
 * after a delay, or repeatedly, on the main thread or asynchronously. Every run is bracketed by
 * PendingTaskTracker.register and unregister, and the task is named after a stack frame above its
 * constructor. One instance holds at most one BukkitTask, so scheduling it a second time throws
 * IllegalStateException. That error message comes from method handles linked on first use and
 * cached in Linkage cells, which reach a string table that the static initializer fills and that
 * is decrypted on demand.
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

public class DelayedTask implements Resettable {

    /**
     * Shift binds tighter than XOR, so this is (3 << 4) ^ 50 = 48 ^ 50 = 2. Frame 0 is the
     * constructor and frame 1 its caller, so the name records the frame two levels above the
     * constructor.
     */
    private static int stackIndexA = 3 << 4 ^ 50;

    private static int taskErrorIndexA = 0;
    private static long asyncInitialDivisor = 50;  // ms per tick
    private static int delayDivisorA = 1;
    private static long maxDelayDivisor = 50;  // ms per tick
    private static int stackIndexB = 2;
    private static int encryptedCount = 3;
    private static long syncInitialDivisor = 50;  // ms per tick
    /**
     * Passed unchanged as the long argument when scheduleLater builds its already-scheduled
     * message.
     */
    private static long delayDivisorB = Long.reverse(-1656761362155974550L);
    /**
     * Equal to taskErrorKeyD, just as taskErrorKeyA equals taskErrorKeyC, so the keys passed by
     * schedule and scheduleTimer (A ^ B and C ^ D) are the same value.
     */
    private static long taskErrorKeyB = Long.reverse(7782220156096217088L);
    private static long syncPeriodDivisor = 50;  // ms per tick
    private static long taskErrorKeyD = Long.reverse(7782220156096217088L);
    private static long syncDelayDivisor = 50;  // ms per tick
    private static long asyncPeriodDivisor = 50;  // ms per tick

    /**
     * Set inside initStrings; the key bytes there come from this value XORed with a fixed mask.
     */
    private static long cipherKey;
    private static int decryptedCount = 3;
    /**
     * Cache filled by a(); a null slot means that index has not been decrypted yet.
     */
    private static String[] decryptedStrings = new String[decryptedCount];
    private static String[] encryptedStrings = new String[encryptedCount];
    private static int taskErrorIndexB = 3 << 4 ^ 50;

    /**
     * Java masks an int shift count to its low five bits, so 4 << 36 becomes 4 << 4 = 64. The
     * value is nonzero, so reset always sets cancelled to true.
     */
    private static int cancelCode
        = 4 << (4 + (2 << 4));

    private static long taskErrorKeyA
        = Long.reverse(-8862520765948768150L);

    private static long taskErrorKeyC
        = Long.reverse(-8862520765948768150L);

    private final String name;
    private final boolean async;
    private final Runnable runnable;
    /**
     * Null until a schedule call succeeds; that null is the guard against double scheduling. reset
     * does not clear it, so a reset task still cannot be scheduled again.
     */
    private BukkitTask bukkitTask;
    /**
     * Written only by reset and read back through isEnabled.
     */
    private boolean cancelled;

    static {
        // Fill the encrypted string table at class load time
        initStrings();
    }

    /**
     * The tracker argument is not stored; registration goes through PendingTaskTracker's static
     * methods instead.
     */
    DelayedTask(boolean async, PendingTaskTracker ignored, Consumer<Resettable> action) {
        // Initialize fields
        this.name = new Exception().getStackTrace()[stackIndexA].toString();
        this.async = async;
        // Prepare the runnable that registers/unregisters this task during execution
        this.runnable = () -> {
            // The finally block unregisters the task even when the action throws, so the tracker
            // never keeps a task that has finished running.
            try {
                PendingTaskTracker.register(this);
                // The action receives this task, so it can call reset on itself, for example to
                // stop a repeating timer from inside its own run.
                action.accept(this);
            } finally {
                PendingTaskTracker.unregister(this);
            }
        };
    }

    DelayedTask(boolean async, PendingTaskTracker ignored, Runnable action) {
        // Initialize fields
        this.name = new Exception().getStackTrace()[stackIndexB].toString();
        this.async = async;
        // Prepare the runnable that registers/unregisters this task during execution
        this.runnable = () -> {
            try {
                PendingTaskTracker.register(this);
                action.run();
            } finally {
                PendingTaskTracker.unregister(this);
            }
        };
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public <T> T provide() {
        @SuppressWarnings("unchecked")
        T result = (T) this.bukkitTask;
        return result;
    }

    @Override
    public boolean isEnabled() {
        return cancelled;
    }

    @Override
    public void reset() {
        // reset may be called before the task was scheduled, or after scheduling was skipped
        // because the plugin was disabled.
        if (bukkitTask != null) {
            bukkitTask.cancel();
        }
        cancelled = cancelCode != 0;
    }

    /**
     * Schedules the task to run immediately (sync or async).
     */
    public DelayedTask schedule(JavaPlugin plugin) {
        // When the plugin is disabled nothing is scheduled, no error is raised, and bukkitTask
        // stays null.
        if (plugin.isEnabled()) {
            if (bukkitTask != null) {
                throw new IllegalStateException(alreadyScheduledMessageC(taskErrorIndexA, taskErrorKeyA ^ taskErrorKeyB));
            }
            bukkitTask = async
                    ? plugin.getServer().getScheduler().runTaskAsynchronously(plugin, runnable)
                    : plugin.getServer().getScheduler().runTask(plugin, runnable);
        }
        return this;
    }

    /**
     * Schedules the task with a one‐shot delay.
     */
    public DelayedTask scheduleLater(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (bukkitTask != null) {
                throw new IllegalStateException(alreadyScheduledMessageA(delayDivisorA, delayDivisorB));
            }
            // Milliseconds become ticks by integer division. For example, a delay of 3 seconds is
            // 3000 / 50 = 60 ticks, while 40 ms truncates to 0 ticks.
            bukkitTask = async
                    ? plugin.getServer().getScheduler().runTaskLaterAsynchronously(
                            plugin,
                            runnable,
                            unit.toMillis(delay) / maxDelayDivisor)
                    : plugin.getServer().getScheduler().runTaskLater(
                            plugin,
                            runnable,
                            unit.toMillis(delay) / syncDelayDivisor);
        }
        return this;
    }

    /**
     * Schedules the task to repeat after a one‐shot delay.
     */
    public DelayedTask scheduleTimer(JavaPlugin plugin, long delay, long period, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (bukkitTask != null) {
                throw new IllegalStateException(alreadyScheduledMessageB(taskErrorIndexB, taskErrorKeyC ^ taskErrorKeyD));
            }
            // Delay and period are each truncated to whole ticks. For example, a 500 ms delay with
            // a 1 s period gives 10 ticks of delay and then a run every 20 ticks.
            bukkitTask = async
                    ? plugin.getServer().getScheduler().runTaskTimerAsynchronously(
                            plugin,
                            runnable,
                            unit.toMillis(delay) / asyncInitialDivisor,
                            unit.toMillis(period) / asyncPeriodDivisor)
                    : plugin.getServer().getScheduler().runTaskTimer(
                            plugin,
                            runnable,
                            unit.toMillis(delay) / syncInitialDivisor,
                            unit.toMillis(period) / syncPeriodDivisor);
        }
        return this;
    }

    /**
     * Cancels all tasks owned by this plugin.
     */
    static void cancelAll(JavaPlugin plugin) {
        // This cancels every task the plugin owns on the scheduler, including tasks not created
        // through this class.
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    // --- Obfuscation bootstrap and encrypted-string machinery ---

    private static void initStrings() {
        try {
            cipherKey = 6200217354916348065L;
            // Each of the eight key bytes is taken from mask, starting at its most significant
            // byte: byte 0 is bits 63–56 and byte i is (mask << 8i) >>> 56.
            long mask = (cipherKey ^ 0x6B2160190D48A7BAL);

            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mask >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((mask << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // Encrypted string constants
            for (int idx = 0; idx < 1; idx++) {
                // idx takes only the value 0, so only the case 0 branch runs and fills all three
                // slots of encryptedStrings.
                switch (idx) {
                    case 0 -> {
                        encryptedStrings[0] = BootstrapErrorSuffix.decode("", (byte) 82, 70);
                        encryptedStrings[1] = FailureTextDecoder.decode("", (byte) 82, 69);
                        encryptedStrings[2] = DebugTextDecoder.decode("", (byte) 82, 68);
                    }
                    case 1 -> {
                        encryptedStrings[0] = TaskStrings.decode("", (byte) 82, 66);
                        encryptedStrings[1] = CaptchaLogStringDecoder.decode("", (byte) 82, 70);
                        encryptedStrings[2] = StringDecoder04.decode("", (byte) 82, 67);
                    }
                    case 2 -> {
                        encryptedStrings[0] = StringDecoder04.decodeAlternate("", (byte) 82, 65);
                    }
                    case 4 -> {
                        encryptedStrings[0] = CaptchaLogStringDecoder.decodeAlternate("", (byte) 82, 68);
                    }
                }
            }
        } catch (Throwable ex) {
            // The original throwable is thrown unchanged; because this runs during class
            // initialization, it surfaces from the loading of this class.
            throw rethrow(ex);
        }
    }

    /**
     * Cell 0 caches the linked call site for this method; cells 2 and 3 serve the other two
     * message methods, and cell 1 holds the bootstrap handle.
     */
    private static String alreadyScheduledMessageA(int i, long j) {
        Linkage linkage = Linkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                linkage = Linkage.keep(0, Linkage.site(handle, MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError ex) {
                // A linkage failure is stored too, so later calls rethrow the same error instead
                // of trying to link again.
                linkage = Linkage.keep(0, null, ex);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            // invokeExact needs the exact (int, long)String type; Linkage.site has already checked
            // the target against callSiteType.
            return (String) site.getTarget().invokeExact(i, j);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    private static String alreadyScheduledMessageB(int i, long j) {
        Linkage linkage = Linkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                linkage = Linkage.keep(2, Linkage.site(handle, MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(2, null, ex);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(i, j);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    /**
     * T is inferred as an unchecked type at the call site, so a checked throwable escapes without
     * a throws clause. The RuntimeException return type lets callers write throw rethrow(ex).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
        throw (T) ex;
    }

    /**
     * This is the target reached through the call site, looked up by the name "a". It decrypts
     * encryptedStrings[idx] once, by Base64 decoding it and then running the cipher, and caches
     * the UTF-8 result.
     */
    private static String a(int idx, long ots) throws
            InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        // The key is derived from the caller's long XORed with 54 and the same mask initStrings
        // uses, so each caller's key argument decides the decryption key.
        long mask = ots ^ 54 ^ 0x6B2160190D48A7BAL;
        if (decryptedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or key factory is turned into an unchecked
                // exception with a decoded message.
                throw new RuntimeException(StringDecoderK.decodeAlternate("", (byte) 11, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mask >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((mask << (i * 8)) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            decryptedStrings[idx] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])),
                    StandardCharsets.UTF_8
            );
        }
        return decryptedStrings[idx];
    }

    /**
     * Its (int, long) -> String shape matches the three message methods and is the type each call
     * site's target must have.
     */
    private static MethodType callSiteType() {
        return MethodType.methodType(
                String.class,
                new Class<?>[]{int.class, long.class}
        );
    }

    private static String alreadyScheduledMessageC(int i, long j) {
        Linkage linkage = Linkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle handle = bootstrapHandle();
                linkage = Linkage.keep(3, Linkage.site(handle, MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError ex) {
                linkage = Linkage.keep(3, null, ex);
            }
        }
        try {
            CallSite site = (CallSite) linkage.get();
            return (String) site.getTarget().invokeExact(i, j);
        } catch (Throwable ex) {
            throw Linkage.pass(ex);
        }
    }

    /**
     * Finds the static method "a" by a decoded descriptor, adapts it with asType to the requested
     * type, and wraps it in a MutableCallSite. Lookup failures are rethrown with the requested
     * name and type in the message.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    caller.findStatic(
                            DelayedTask.class,
                            new String(new byte[]{'a'}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(
                                    MethodNameStrings.decode("", (byte) 41, 70),
                                    DelayedTask.class.getClassLoader()
                            )
                    ).asType(type)
            );
        } catch (Exception ex) {
            throw new RuntimeException(
                    ReflectionNames.decode("", (byte) 41, 66) + name + StringDecoderK.decode("", (byte) 41, 68) + type.toString(),
                    ex
            );
        }
    }

    /**
     * Caches the handle to the bootstrap method in cell 1, so the reflective lookup runs only
     * until one result, handle or error, is stored.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linkage = Linkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle boot = MethodHandles.lookup()
                        .findStatic(DelayedTask.class, "", bootstrapType());
                linkage = Linkage.keep(1, boot, null);
            } catch (ReflectiveOperationException ex) {
                // The reflective exception is converted into a LinkageError so it can be stored in
                // the cell and rethrown by get.
                linkage = Linkage.keep(1, null, Linkage.failure(ex));
            } catch (LinkageError ex) {
                linkage = Linkage.keep(1, null, ex);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class}
        );
    }

    /**
     * Holds either a linked value or the LinkageError from a failed attempt. Four shared cells are
     * indexed by call site.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int i, Object value, LinkageError error) {
            // Only the first value stored in a cell is kept. Reading back means a thread that
            // loses the race returns the winner's linkage, so concurrent first calls share one
            // result.
            cells.compareAndSet(i, null, new Linkage(value, error));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Calls the bootstrap with (lookup, name, type); argv[2] is the expected MethodType.
         * Errors pass through unchanged and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle constants, Object... argv) {
            try {
                Object o = constants.invokeWithArguments(argv);
                if (!(o instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) o).getTarget().type().equals(argv[2])) {
                    throw new WrongMethodTypeException();
                }
                return o;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects a bootstrap with fewer than two parameters or without Lookup as its first. It
         * then passes the bootstrap's result through an identity handle of type argv[2], so a
         * value of the wrong type fails there.
         */
        static Object constant(MethodHandle boot, Object... argv) {
            try {
                if (boot.type().parameterCount() < 2
                        || boot.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) argv[2]).invoke(boot.invokeWithArguments(argv));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError, for example
         * NoSuchMethodException to NoSuchMethodError. A cause that is already a LinkageError is
         * returned as is, and otherwise the original cause is kept.
         */
        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as DelayedTask.rethrow, used when invoking a call site fails.
         */
        static <T extends Throwable> RuntimeException pass(Throwable ex) throws T {
            throw (T) ex;
        }
    }
}

/*
 * Wraps a runnable, or a consumer of the task itself, as work for the Paper schedulers, with the
 * lifecycle's begin and end called around every execution. A target player selects that player's
 * entity scheduler; otherwise the async or global region scheduler is used. Each instance holds at
 * most one ScheduledTask, and a second run call throws an IllegalStateException. The exception's
 * message comes from a call site linked on first use, which decrypts and caches an entry of
 * encryptedStrings.
 */
package com.prisarel.antibot;

import io.papermc.paper.threadedregions.scheduler.ScheduledTask;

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

import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class SchedulerTask implements Resettable {

    /**
     * Text of one caller stack frame, recorded in the constructor at the depth held by the frame
     * depth fields, so a task can report where it was created.
     */
    private final String creationFrame;

    /**
     * The scheduled callback ignores its ScheduledTask argument, which lets the entity scheduler's
     * retired callback pass null to the same code.
     */
    private final Consumer<ScheduledTask> taskAction;

    private final @Nullable Player targetPlayer;

    private final boolean async;

    private boolean cancelled;

    /**
     * Null until a run method schedules work while the plugin is enabled; once it is set, every
     * run method throws instead of scheduling again.
     */
    private ScheduledTask task;

    @Override
    public <T> T provide() {
        return (T) task;
    }

    @Override
    public String getCreationFrame() {
        return creationFrame;
    }

    SchedulerTask(@Nullable Player targetPlayer, boolean async, TaskLifecycle2 lifecycle, Runnable runnable) {
        // Index 0 of the trace is this constructor, so the depth field counts frames outward from
        // here; a depth past the end of the trace throws ArrayIndexOutOfBoundsException.
        this.creationFrame = new Exception().getStackTrace()[runnableFrameDepth].toString();
        this.async = async;
        this.targetPlayer = targetPlayer;
        this.taskAction = $ -> {
            // The finally block keeps begin and end paired, so end still runs when the runnable
            // throws.
            try {
                lifecycle.begin(this);
                runnable.run();
            } finally {
                lifecycle.end(this);
            }
        };
    }

    /**
     * Wired the same way as the Runnable constructor, except that the consumer receives this task
     * and can call reset on itself or read the ScheduledTask through provide.
     */
    SchedulerTask(@Nullable Player targetPlayer, boolean async, TaskLifecycle2 lifecycle, Consumer<Resettable> consumer) {
        this.creationFrame = new Exception().getStackTrace()[consumerFrameDepth].toString();
        this.async = async;
        this.targetPlayer = targetPlayer;
        this.taskAction = $ -> {
            try {
                lifecycle.begin(this);
                consumer.accept(this);
            } finally {
                lifecycle.end(this);
            }
        };
    }

    public SchedulerTask runAtFixedRate2(JavaPlugin plugin, long initialDelay, long period, TimeUnit unit) {
        // A disabled plugin leaves task null and returns quietly, so the same instance can still
        // be scheduled later.
        if (!plugin.isEnabled()) return this;
        // The message is decrypted only on this failure path, through decryptError.
        if (task != null) throw new IllegalStateException(decryptError(errorKeyIndex, errorKeyValue));

        // For a player, the second argument runs taskAction with null when the entity is retired,
        // so begin and end still run. Milliseconds are turned into ticks by integer division, so
        // an interval shorter than its divisor becomes zero. Only the async scheduler takes the
        // raw amounts with their unit.
        task = targetPlayer != null
                ? targetPlayer.getScheduler().runAtFixedRate(plugin, taskAction, () -> taskAction.accept(null), unit.toMillis(initialDelay) / periodScale, unit.toMillis(period) / periodDivisor)
                : async
                    ? Bukkit.getAsyncScheduler().runAtFixedRate(plugin, taskAction, initialDelay, period, unit)
                    : Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, taskAction, unit.toMillis(initialDelay) / globalRateDivisor, unit.toMillis(period) / globalPeriodDivisor);
        return this;
    }

    public SchedulerTask runDelayed2(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (!plugin.isEnabled()) return this;
        if (task != null) throw new IllegalStateException(decryptDelayed(delayedKeyIndex, delayedKeyValue));

        task = targetPlayer != null
                ? targetPlayer.getScheduler().runDelayed(plugin, taskAction, () -> taskAction.accept(null), unit.toMillis(delay) / delayScale)
                : async
                    ? Bukkit.getAsyncScheduler().runDelayed(plugin, taskAction, delay, unit)
                    : Bukkit.getGlobalRegionScheduler().runDelayed(plugin, taskAction, unit.toMillis(delay) / globalDelayScale);
        return this;
    }

    public SchedulerTask runNow2(JavaPlugin plugin) {
        if (!plugin.isEnabled()) return this;
        if (task != null) throw new IllegalStateException(decryptRunNow(runNowKeyIndex, runNowKeyValue));

        task = targetPlayer != null
                ? targetPlayer.getScheduler().run(plugin, taskAction, () -> taskAction.accept(null))
                : async
                    ? Bukkit.getAsyncScheduler().runNow(plugin, taskAction)
                    : Bukkit.getGlobalRegionScheduler().run(plugin, taskAction);
        return this;
    }

    @Override
    public void reset() {
        if (task != null) task.cancel();
        // The flag takes whether cancelMarker is nonzero, a value computed from a static field.
        cancelled = cancelMarker != 0;
    }

    @Override
    public boolean isEnabled() {
        return cancelled;
    }

    /**
     * Cancels this plugin's tasks on the async and global region schedulers only; work placed on a
     * player's entity scheduler is stopped through reset instead.
     */
    static void cancelAllTasks(JavaPlugin plugin) {
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
    }

    // --- invokedynamic String decoder infrastructure ---

    private static final String[] decryptedStrings;
    /**
     * Base64 ciphertexts filled by initStrings; a() decrypts the entry at the same index into
     * decryptedStrings.
     */
    private static final String[] encryptedStrings;
    private static long cipherKey;

    private static int consumerFrameDepth = Integer.reverse(1 << 30);
    private static int runnableFrameDepth = Integer.reverse(1 << 30);
    private static int encryptedCount;
    private static int cacheSize;
    private static int cancelMarker;
    /**
     * Divisors that turn milliseconds into ticks for the entity and global region schedulers.
     */
    private static long periodScale;
    private static long periodDivisor;
    private static long globalRateDivisor;
    private static long globalPeriodDivisor;
    private static long delayScale;
    private static long globalDelayScale;
    private static int errorKeyIndex;
    private static long errorKeyValue;
    private static int runNowKeyIndex;
    private static long runNowKeyValue;
    private static int delayedKeyIndex;
    private static long delayedKeyValue;

    static {
        // These values come from bit reversals and rotations computed at class initialisation, so
        // none of them appears as a literal.
        runNowKeyIndex = Integer.reverse(0);
        runNowKeyValue = Long.reverse(-7910822740705453728L);
        delayedKeyIndex = Integer.reverse(Integer.MIN_VALUE);
        delayedKeyValue = Long.reverse(-7910822740705453728L);
        delayScale = Long.reverse(5476377146882523136L);
        globalDelayScale = Long.reverse(5476377146882523136L);
        // Since ~n + 1 equals -n and int shifts use the low five bits of the count, x >>> n | x <<
        // -n is a right rotation of x by n mod 32, here 150 mod 32 = 22; the & -1 leaves the
        // result unchanged.
        errorKeyIndex = (0x800000 >>> (250 - 100) | 0x800000 << ~(250 - 100) + 1) & -1;
        errorKeyValue = Long.reverse(-7910822740705453728L);
        periodScale = Long.reverse(5476377146882523136L);
        periodDivisor = Long.reverse(5476377146882523136L);
        globalRateDivisor = Long.reverse(5476377146882523136L);
        globalPeriodDivisor = Long.reverse(5476377146882523136L);
        cancelMarker = Integer.reverse(Integer.MIN_VALUE);
        cacheSize = 0x180000 >>> (183 - 100) | 0x180000 << ~(183 - 100) + 1;
        encryptedCount = (0x30 >>> (168 - 100) | 0x30 << ~(168 - 100) + 1) & -1;
        // Both tables must exist before initStrings writes to them; an index at or past cacheSize
        // makes a() throw ArrayIndexOutOfBoundsException.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            cipherKey = 475926694104460406L;
            long actualKey = cipherKey ^ 0x5387BF36BD71C995L;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            // Splits the long into eight big-endian bytes, where byte i is the top byte after a
            // left shift of 8i; for example, 0x0102030405060708 gives 01, 02 and so on up to 08.
            keyBytes[0] = (byte) (actualKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (actualKey << (i * 8) >>> 56);
            }
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), iv);

            int cycles = 1;

            for (int c = 0; c < cycles; c++) {
                switch (c) {
                    case 0:
                        encryptedStrings[0] = RunNowErrorText.decode("", (byte) 7, 70);
                        encryptedStrings[1] = DelayedErrorText.decode("", (byte) 7, 67);
                        encryptedStrings[2] = FixedRateErrorText.decode("", (byte) 7, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = AltRunNowErrorText.decode("", (byte) 7, 68);
                        encryptedStrings[1] = AltDelayedErrorText.decode("", (byte) 7, 66);
                        encryptedStrings[2] = CipherErrorText.decodeVariant("", (byte) 7, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = BackupRunNowErrorText.decode("", (byte) 7, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ReserveRunNowErrorText.decode("", (byte) 7, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure here escapes the static initialiser, after which the class cannot be
            // initialised and later uses throw NoClassDefFoundError.
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable is rethrown unchanged and checked exceptions pass
        // through without being declared; the return type only lets callers write throw.
        throw (T) thrown;
    }

    // Looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key argument is XORed with two masks to get the DES key material, and the result is
        // cached per index, so the cipher runs only on the first lookup of each slot.
        long actualKey = key ^ 0x3fL ^ 0x5387bf36bd71c995L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("", (byte) 30, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (actualKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (actualKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Memoises one linkage result per cell: cell 0 serves decryptError, cell 1 the bootstrap
     * handle, cell 2 decryptRunNow and cell 3 decryptDelayed, each holding either a value or the
     * LinkageError its creation threw.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;
        CallSiteLinkage(Object value, LinkageError error) { this.value = value; this.error = error; }
        static CallSiteLinkage keep(int cellIndex, Object value, LinkageError error) {
            // compareAndSet keeps whichever result landed first, so threads racing to link the
            // same cell all read the same stored entry.
            cells.compareAndSet(cellIndex, null, new CallSiteLinkage(value, error));
            return cells.get(cellIndex);
        }
        /**
         * A stored error is thrown on every call, so a failed link fails the same way each time
         * instead of being retried.
         */
        Object get() { if (error != null) throw error; return value; }
        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                // args[2] is the requested MethodType, and a call site whose target has a
                // different type is rejected before it is cached.
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError le = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) le = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) le = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) le = new NoSuchFieldError(e.getMessage());
            le.initCause(e.getCause() == null ? e : e.getCause());
            return le;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T { throw (T) t; }
    }

    private static String decryptError(int index, long key) {
        // The first call links cell 0 from the bootstrap handle; a LinkageError is stored there so
        // later calls rethrow it rather than link again.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bsm, MethodHandles.lookup(), "", stringKeyType()), null);
            } catch (LinkageError e) { linkage = CallSiteLinkage.keep(0, null, e); }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which the String cast
            // and the primitive arguments supply; this is the stringKeyType checked at link time.
            return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key));
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptRunNow(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bsm, MethodHandles.lookup(), "", stringKeyType()), null);
            } catch (LinkageError e) { linkage = CallSiteLinkage.keep(2, null, e); }
        }
        try {
            return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key));
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decryptDelayed(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                MethodHandle bsm = bootstrapHandle();
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bsm, MethodHandles.lookup(), "", stringKeyType()), null);
            } catch (LinkageError e) { linkage = CallSiteLinkage.keep(3, null, e); }
        }
        try {
            return ((String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key));
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Finds the static bootstrap method of type (Lookup, String, MethodType) to Object once
        // and caches it in cell 1; reflection failures are converted to a LinkageError and cached
        // as well.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle bsm = MethodHandles.lookup().findStatic(SchedulerTask.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, bsm, null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) { linkage = CallSiteLinkage.keep(1, null, e); }
        }
        return (MethodHandle) linkage.get();
    }
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }
    private static MethodType stringKeyType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Looks up a static method of this class by a name and a descriptor built at run time,
            // adapts it with asType to the call-site type, and wraps it in a MutableCallSite.
            return new MutableCallSite(caller.findStatic(SchedulerTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 39, 68), SchedulerTask.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.decode("", (byte) 39, 68) + name + BootstrapSeparatorText.decode("", (byte) 39, 69) + type.toString(), e);
        }
    }

    // --- end decoder infrastructure ---

}

/*
 * Wraps a task body so that each run is bracketed by begin and end calls on a PendingHandlerList,
 * and schedules it on the Paper region-aware schedulers. A given player routes it to that player's
 * entity scheduler; otherwise it goes to the async scheduler or the global region scheduler,
 * depending on the async flag. Each instance holds at most one ScheduledTask, which the start
 * methods set once and reset cancels. Exception messages come from encrypted strings. They are
 * decrypted on demand through call sites that are linked lazily and kept, along with any linking
 * error, in a shared AtomicReferenceArray.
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

/**
 * A BotCheck whose resolved value is the ScheduledTask returned by whichever start method ran. Its
 * allowed state changes only in reset.
 */
public class ScheduledPluginTask implements BotCheck {

    /**
     * A string form of one stack frame taken when the object is built, returned unchanged by
     * origin().
     */
    private final String origin;
    /**
     * The body handed to every scheduler call. Entity-scheduler retire callbacks invoke it with a
     * null ScheduledTask, so it must not depend on its argument.
     */
    private final Consumer<ScheduledTask> taskBody;
    private final boolean async;
    private final @Nullable Player player;
    /**
     * Null until a start method schedules the task while the plugin is enabled. Nothing sets it
     * back to null.
     */
    private ScheduledTask scheduledTask;
    private boolean allowed;

    ScheduledPluginTask(@Nullable Player player, boolean async, PendingHandlerList pendingHandlers, Runnable runnable) {
        // Picks the stack frame at the static runnableFrameIndex. The index must be smaller than
        // the current stack depth, or construction throws ArrayIndexOutOfBoundsException.
        this.origin = new Exception().getStackTrace()[runnableFrameIndex].toString();
        this.async = async;
        this.player = player;
        taskBody = (scheduledTask) -> {
            try {
                // begin runs before the body and end runs in finally, so the handler list is
                // closed even when the runnable throws.
                pendingHandlers.begin(this);
                runnable.run();
            } finally {
                pendingHandlers.end(this);
            }
        };
    }

    ScheduledPluginTask(@Nullable Player player, boolean async, PendingHandlerList pendingHandlers, Consumer<BotCheck> consumer) {
        // Uses consumerFrameIndex, which is set in the static initializer, because this
        // constructor adds its own frame layout.
        this.origin = new Exception().getStackTrace()[consumerFrameIndex].toString();
        this.async = async;
        this.player = player;
        taskBody = (scheduledTask) -> {
            try {
                pendingHandlers.begin(this);
                // The consumer receives this object, so it can call reset, origin or resolve from
                // inside the running body.
                consumer.accept(this);
            } finally {
                pendingHandlers.end(this);
            }
        };
    }

    @Override
    public String origin() {
        return origin;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T resolve() {
        // Unchecked cast. A caller that asks for anything other than ScheduledTask or a supertype
        // gets a ClassCastException at its own assignment. Before any successful start, this
        // returns null.
        return (T) scheduledTask;
    }

    @Override
    public boolean isAllowed() {
        // False until reset runs, since the field defaults to false. After that it reflects
        // whether allowedFlag is nonzero.
        return allowed;
    }

    /**
     * Cancels this plugin's tasks on the async and global region schedulers in one step. It works
     * on the plugin as a whole, not on a single instance.
     */
    static void cancelAll(JavaPlugin plugin) {
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
    }

    public ScheduledPluginTask start(JavaPlugin plugin) {
        // While the plugin is disabled, nothing is scheduled and scheduledTask stays null, so a
        // later start call can still succeed.
        if (plugin.isEnabled()) {
            // A second start on the same instance is rejected, and this also holds after reset,
            // because reset cancels but keeps the reference.
            if (scheduledTask != null) throw new IllegalStateException(message0(startedMessageIndex, keyD ^ keyE));
            if (player != null) {
                // the retired callback still runs the body once
                scheduledTask = player.getScheduler().run(plugin, taskBody, () -> taskBody.accept(null));
            } else {
                // runNow on the async scheduler and run on the global region scheduler both start
                // the body without a delay.
                scheduledTask = async ? Bukkit.getAsyncScheduler().runNow(plugin, taskBody) : Bukkit.getGlobalRegionScheduler().run(plugin, taskBody);
            }
        }
        return this;
    }

    public ScheduledPluginTask startDelayed(JavaPlugin plugin, long delay, TimeUnit timeUnit) {
        if (plugin.isEnabled()) {
            if (scheduledTask != null) throw new IllegalStateException(message1(delayedMessageIndex, delayedMessageKey));
            if (player != null) {
                // entity and global schedulers take ticks, not milliseconds
                long millis = timeUnit.toMillis(delay) / playerDelayDivisor;
                scheduledTask = player.getScheduler().runDelayed(plugin, taskBody, () -> taskBody.accept(null), millis);
            } else {
                // Only the async scheduler accepts the caller's TimeUnit directly. The global
                // branch repeats the millisecond-and-divide conversion with its own divisor.
                scheduledTask = async ? Bukkit.getAsyncScheduler().runDelayed(plugin, taskBody, delay, timeUnit)
                        : Bukkit.getGlobalRegionScheduler().runDelayed(plugin, taskBody, timeUnit.toMillis(delay) / globalDelayDivisor);
            }
        }
        return this;
    }

    public ScheduledPluginTask startRepeating(JavaPlugin plugin, long initialDelay, long delay, TimeUnit timeUnit) {
        if (plugin.isEnabled()) {
            // The same single-start guard as the other start methods, with its message drawn from
            // a different encrypted slot.
            if (scheduledTask != null) throw new IllegalStateException(message2(periodicMessageIndex, keyK));
            if (player != null) {
                // Both the initial delay and the period are converted the same way as in
                // startDelayed. Each uses its own divisor field, so the two values can be tuned
                // separately.
                long initialDelayMillis = timeUnit.toMillis(initialDelay) / playerInitialDivisor;
                long delayMillis = timeUnit.toMillis(delay) / playerPeriodDivisor;
                scheduledTask = player.getScheduler().runAtFixedRate(plugin, taskBody, () -> taskBody.accept(null), initialDelayMillis, delayMillis);
            } else {
                scheduledTask = async ? Bukkit.getAsyncScheduler().runAtFixedRate(plugin, taskBody, initialDelay, delay, timeUnit)
                        : Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, taskBody, timeUnit.toMillis(initialDelay) / globalInitialDivisor, timeUnit.toMillis(delay) / globalPeriodDivisor);
            }
        }
        return this;
    }

    @Override
    public void reset() {
        // The null check lets reset run before any start, or after a start that was skipped
        // because the plugin was disabled.
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
        // Sets allowed from the shared static flag rather than from any per-task result.
        allowed = allowedFlag != 0;
    }

    /**
     * Static tuning values read by the instance methods. The static initializer below fills in
     * every one of them except runnableFrameIndex.
     */
    private static int allowedFlag;
    private static int consumerFrameIndex;
    private static int runnableFrameIndex = Integer.reverse(0x40000000);
    private static int decryptedCount;
    private static int delayedMessageIndex;
    private static long delayedMessageKey;
    private static long globalDelayDivisor;
    private static long globalInitialDivisor;
    private static long globalPeriodDivisor;
    private static long keyD;
    private static long keyE;
    private static long keyK;
    private static long playerDelayDivisor;
    private static long playerInitialDivisor;
    private static long playerPeriodDivisor;
    private static int encryptedCount;
    private static int periodicMessageIndex;
    private static int startedMessageIndex;
    private static long cipherSeed;
    private static String[] decryptedCache;
    private static String[] encryptedStrings;

    static {
        allowedFlag = Integer.reverse(0x80000000);
        consumerFrameIndex = Integer.reverse(0x40000000);
        decryptedCount = (0x80000001 >>> 223) | (0x80000001 << -223) & ~0;
        delayedMessageIndex = (0x40000000 >>> 158) | (0x40000000 << -158) & ~0;
        delayedMessageKey = Long.reverse(-2966278730483725211L);
        encryptedCount = Integer.reverse(0xC0000000);
        globalDelayDivisor = Long.reverse(5476377146882523136L);
        globalInitialDivisor = Long.reverse(5476377146882523136L);
        globalPeriodDivisor = Long.reverse(5476377146882523136L);
        keyD = Long.reverse(-3830969858938860443L);
        keyE = Long.reverse(2017612633061982208L);
        keyK = Long.reverse(-2966278730483725211L);
        periodicMessageIndex = (0x00000004 >>> 65) | (0x00000004 << -65) & ~0;
        playerDelayDivisor = Long.reverse(5476377146882523136L);
        playerInitialDivisor = Long.reverse(5476377146882523136L);
        playerPeriodDivisor = Long.reverse(5476377146882523136L);
        startedMessageIndex = Integer.reverse(0x00000000);
        decryptedCache = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * Fills the encrypted string table once, during class initialisation. Any failure is rethrown
     * unchanged, which makes the class fail to initialise.
     */
    private static void initStrings() {
        try {
            cipherSeed = -6471359064598795437L;
            long key = cipherSeed ^ 0xfc53918ed19f7289L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // The 64-bit key is split into eight bytes, most significant first.
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int index = 1; index < 8; ++index) {
                // Shifting left by 8 times the index and then logically right by 56 isolates one
                // byte. For example, with key 0x0102030405060708 and index 3, the shift left by 24
                // leaves 0x0405060708000000, and the shift right by 56 gives 0x04.
                keyBytes[index] = (byte)((int)(key << index * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is all zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;

            // With count fixed at 1, only case 0 runs.
            for(int step = 0; step < count; ++step) {
                switch(step) {
                    case 0:
                        encryptedStrings[0] = CipherStringHelper.decodeE("", (byte)116, 69);
                        encryptedStrings[1] = ByteStringHelper.decodeA("", (byte)116, 65);
                        encryptedStrings[2] = CipherStringHelper.decodeA("", (byte)116, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ChunkStringHelper.decodeA("", (byte)116, 65);
                        encryptedStrings[1] = ArrayStringHelper.decodeC("", (byte)116, 67);
                        encryptedStrings[2] = StringDecoder3.decodeB("", (byte)116, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ExceptionMessageDecoder1.decodeE("", (byte)116, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = ExceptionMessageDecoder1.decodeE("", (byte)116, 69);
                }
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // bootstrap for the message call sites; links them to the string decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ScheduledPluginTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decodeB("", (byte)82, 66),
                            ScheduledPluginTask.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or adaptation failures are wrapped together with the requested name and type,
            // which makes a broken link traceable.
            throw new RuntimeException(FailureMessageDecoder.decodeC("", (byte)82, 67) + name
                    + FailureDetailDecoder.decodeC("", (byte)82, 67) + type.toString(), e);
        }
    }

    // looked up by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with fixed constants to produce the actual key bits, so every
        // message call supplies its own key alongside the index.
        long keyBits = key ^ 56L ^ 0xfc53918ed19f7289L;
        Cipher cipher;
        SecretKeyFactory keyFactory;
        if (decryptedCache[index] == null) {
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or the key factory is turned into an unchecked
                // exception with a decoded message.
                throw new RuntimeException(StringDecoder3.decodeC("", (byte)59, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(keyBits >>> 56));

            for(int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte)((int)(keyBits << position * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded before decryption. The plaintext bytes are read as
            // UTF-8.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Links cell 0 on first use, then calls the decryption target with the given index and key. A
     * linking error is cached, so every later call rethrows that same error.
     */
    private static String message0(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }

        try {
            // invokeExact requires the static types at this call to match (int, long)String
            // exactly. This is why the call site is checked against messageType when it is
            // created.
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Caches the bootstrap method handle in cell 1, which message0, message1 and message2 all
     * share. A reflective failure is converted into a LinkageError and stored in its place.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(ScheduledPluginTask.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }

        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType messageType() {
        Class[] parameters = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Works the same way as message0 but uses cell 2, so its link is independent of the others.
     */
    private static String message1(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Works the same way as message0 but uses cell 3.
     */
    private static String message2(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }

        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking, one entry per cell
     * index. The array's four cells are used as follows: cell 0 for message0, cell 1 for the
     * bootstrap handle, cell 2 for message1 and cell 3 for message2.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet makes the first writer win. Threads that race here all return the same
            // stored entry rather than their own.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return (Linkage)cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                // Replays the stored linking error on every access instead of retrying the link.
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Invokes the bootstrap handle and accepts the result only if it is a CallSite whose
         * target type equals arguments[2]. Errors pass through unchanged, and any other Throwable
         * becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)made).getTarget().type().equals((MethodType)arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Accepts bootstraps that take at least two parameters and a Lookup first. The bootstrap's
         * result is passed through an identity handle of the class in arguments[2], which casts it
         * to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class)arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subtype. The later instanceof
         * checks override the IncompatibleClassChangeError default. The cause becomes the
         * exception's own cause, or the exception itself when it has none.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            // An existing LinkageError cause is returned as it is, without a new wrapper.
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError)thrown.getCause();
            } else {
                error = new IncompatibleClassChangeError(thrown.getMessage());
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
            }

            return (LinkageError)error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

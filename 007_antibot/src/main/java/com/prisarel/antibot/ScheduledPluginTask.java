/*
 * Wraps a task body so that a ListenerRegistry is told when each run starts and finishes, and
 * records the stack frame that created it. Each instance is scheduled at most once, on one of
 * three Paper schedulers: the player's entity scheduler when a player is given, otherwise the
 * async or the global region scheduler. The static initializer must run first: it sets the scale,
 * index and key fields and sizes the string caches that the scheduling methods read. The error
 * messages for repeated scheduling come from an encrypted table, decoded lazily through
 * dynamically linked call sites kept in the CallSiteCache cells.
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

public class ScheduledPluginTask implements ClientSession {
    /**
     * Lazily filled plaintext cache, indexed like encodedStrings; a null slot means that entry has
     * not been decrypted yet.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts filled by initStrings and read by a, which decrypts the slot given by its
     * index argument.
     */
    private static String[] encodedStrings;
    private static int decodedCacheSize;
    private static int encodedCacheSize;
    private static int fixedRateLoMask;
    /**
     * Divisors that turn milliseconds into the scheduler's delay and period arguments; the async
     * scheduler takes a TimeUnit and needs no divisor.
     */
    private static long fixedDelayScale;
    private static long fixedPeriodScale;
    private static long asyncDelayScale;
    private static long asyncPeriodScale;
    private static long globalDelayScale;
    private static long globalPeriodScale;
    /**
     * Key halves XORed together to form the salt passed to the message lookups; the Alt pair
     * serves runLater.
     */
    private static long keyHi;
    private static long keyLo;
    private static long keyHiAlt;
    private static long keyLoAlt;
    private static long keyCipher;
    private static long repeatingSiteKey;
    /**
     * Indexes into the string tables that select the message for each scheduling method.
     */
    private static int nowSiteIndex;
    private static int laterSiteIndex;
    private static int repeatingSiteIndex;
    private static int cancelFlag;
    private static int callerDepth;
    /**
     * Set by this field initializer, which runs before the static block, so it is ready before any
     * instance is built.
     */
    private static int callerDepthFromRun = Integer.reverse(1073741824);

    /**
     * Runnable variant: the body ignores the task handle, and the registry calls bracket every
     * run.
     */
    ScheduledPluginTask(@Nullable Player player, boolean async, ListenerRegistry registry, Runnable run) {
        // Frame 0 of a fresh exception is this constructor, so a higher index walks out to the
        // caller; the chosen frame's toString becomes the creation site.
        this.creationSite = new Exception().getStackTrace()[callerDepthFromRun].toString();
        this.async = async;
        this.player = player;
        this.action = (task) -> {
            try {
                // taskFinished sits in finally, so it runs even when the body throws and the
                // registry never keeps a started task that has ended.
                registry.taskStarted(this);
                run.run();
            } finally {
                registry.taskFinished(this);
            }
        };
    }

    /**
     * Consumer variant: the body receives this instance, so it can call disconnect or getTask from
     * inside its own run.
     */
    ScheduledPluginTask(@Nullable Player player, boolean async, ListenerRegistry registry,
            Consumer<ClientSession> run) {
        // Same frame capture as the Runnable constructor, but with callerDepth, which the static
        // block sets.
        this.creationSite = new Exception().getStackTrace()[callerDepth].toString();
        this.async = async;
        this.player = player;
        this.action = (task) -> {
            try {
                registry.taskStarted(this);
                run.accept(this);
            } finally {
                registry.taskFinished(this);
            }
        };
    }

    /**
     * Cancels every task this plugin holds on the async and global region schedulers; tasks on
     * player entity schedulers are not touched by this call.
     */
    static void cancelAll(JavaPlugin javaPlugin) {
        Bukkit.getAsyncScheduler().cancelTasks(javaPlugin);
        Bukkit.getGlobalRegionScheduler().cancelTasks(javaPlugin);
    }

    /**
     * Shared body passed to every scheduler call; it is given the ScheduledTask, or null when it
     * runs as the entity-retired callback.
     */
    private final Consumer<ScheduledTask> action;
    private final String creationSite;
    private final boolean async;
    @Nullable
    private final Player player;
    /**
     * Null until a run method schedules the task; a non-null value makes any further run call
     * throw.
     */
    private ScheduledTask task;
    /**
     * Written only by disconnect.
     */
    private boolean cancelled;

    @Override
    public String getCreationSite() {
        return this.creationSite;
    }

    /**
     * Returns the flag that disconnect writes; it stays false until disconnect has run.
     */
    @Override
    public boolean isOnline() {
        return this.cancelled;
    }

    /**
     * Unchecked cast chosen by the caller: a wrong T only fails as a ClassCastException at the
     * caller's assignment, and the result is null before scheduling or when the plugin was
     * disabled.
     */
    @Override
    public <T> T getTask() {
        return (T) this.task;
    }

    public ScheduledPluginTask runNow(JavaPlugin plugin) {
        // With a disabled plugin nothing is scheduled, task stays null and the same instance is
        // returned.
        if (plugin.isEnabled()) {
            if (this.task != null) {
                String site = runNowMessage(nowSiteIndex, keyHi ^ keyLo);
                throw new IllegalStateException(site);
            }
            // The entity scheduler's retired callback runs the body with a null task when the
            // player's entity is removed before it runs, so the registry calls still happen.
            this.task = this.player != null ? this.player.getScheduler().run(plugin, this.action, () -> {
                this.action.accept(null);
            }) : (this.async ? Bukkit.getAsyncScheduler().runNow(plugin, this.action) : Bukkit.getGlobalRegionScheduler().run(plugin, this.action));
        }

        return this;
    }

    public ScheduledPluginTask runLater(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (this.task != null) {
                // The message is built only when the exception is thrown, so normal scheduling
                // never touches the cipher.
                String site = runLaterMessage(laterSiteIndex, keyHiAlt ^ keyLoAlt);
                throw new IllegalStateException(site);
            }
            // The entity and global schedulers take tick counts, so the delay is converted to
            // milliseconds and divided, e.g. 2 seconds gives 2000 ms before division, while the
            // async scheduler gets the delay and unit unchanged.
            this.task = this.player != null ? this.player.getScheduler().runDelayed(plugin, this.action, () -> {
                this.action.accept(null);
            }, unit.toMillis(delay) / asyncDelayScale) : (this.async ? Bukkit.getAsyncScheduler()
                    .runDelayed(plugin, this.action, delay, unit) : Bukkit.getGlobalRegionScheduler()
                            .runDelayed(plugin, this.action, unit.toMillis(delay) / globalDelayScale));
        }

        return this;
    }

    public ScheduledPluginTask runRepeating(JavaPlugin plugin, long delay, long period, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (this.task != null) {
                // The index is masked with fixedRateLoMask before lookup, unlike the other two run
                // methods.
                String template = runRepeatingMessage(repeatingSiteIndex & fixedRateLoMask, repeatingSiteKey);
                throw new IllegalStateException(template);
            }
            // Delay and period are converted separately, each in milliseconds divided by its own
            // scale field; the global branch divides the delay by asyncPeriodScale.
            this.task = this.player != null ? this.player.getScheduler().runAtFixedRate(plugin, this.action,
                    () -> {
                        this.action.accept(null);
                    }, unit.toMillis(delay) / fixedDelayScale, unit.toMillis(period) / fixedPeriodScale) : (this.async
                    ? Bukkit.getAsyncScheduler().runAtFixedRate(plugin, this.action, delay, period, unit)
                    : Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, this.action,
                            unit.toMillis(delay) / asyncPeriodScale, unit.toMillis(period) / globalPeriodScale));
        }

        return this;
    }

    @Override
    public void disconnect() {
        // A task never scheduled has no handle, so only the flag is updated.
        if (this.task != null) {
            this.task.cancel();
        }

        // cancelled takes whether cancelFlag is nonzero.
        this.cancelled = cancelFlag != 0;
    }

    /**
     * Links a call site of type (int, long) to String by finding a static method of this class
     * whose name and descriptor come from the byte array and StringDecoder8, then adapting it with
     * asType to the requested type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String method, MethodType type) {
        try {
            // A MutableCallSite is returned because CallSiteCache.site only accepts a CallSite
            // whose target type equals the requested one.
            MutableCallSite callSite = new MutableCallSite(
                    caller.findStatic(
                                    ScheduledPluginTask.class,
                                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(
                                            StringDecoder8.decodeDescriptor("", (byte) 109, 67),
                                            ScheduledPluginTask.class.getClassLoader()
                                    )
                            ).asType(type)
            );
            return callSite;
        } catch (Exception e) {
            // Wraps any lookup failure with the requested name and type in the message, so linkage
            // problems are reported as unchecked exceptions.
            throw new RuntimeException(LookupStringDecoder.decode("", (byte) 109, 68) + method
                    + EncodedStringTable10.decode("", (byte) 109, 68) + type.toString(), e);
        }
    }

    static {
        // Order matters: the string arrays are sized before initStrings fills encodedStrings, and
        // every scale and key is set before any instance can schedule.
        callerDepth = (1048576 >>> 115 | 1048576 << -115) & ~0;
        nowSiteIndex = Integer.reverse(0);
        keyHi = Long.reverse(7118322466222888610L);
        keyLo = Long.reverse(-8502796096475496448L);
        laterSiteIndex = Integer.reverse(Integer.MIN_VALUE);
        keyHiAlt = Long.reverse(7118322466222888610L);
        keyLoAlt = Long.reverse(-8502796096475496448L);
        asyncDelayScale = Long.reverse(5476377146882523136L);
        globalDelayScale = Long.reverse(5476377146882523136L);
        repeatingSiteIndex = Integer.reverse(1073741824);
        fixedRateLoMask = (-1 >>> 156 | -1 << ~156 + 1) & ~0;
        repeatingSiteKey = Long.reverse(-1672704006404319582L);
        fixedDelayScale = Long.reverse(5476377146882523136L);
        fixedPeriodScale = Long.reverse(5476377146882523136L);
        asyncPeriodScale = Long.reverse(5476377146882523136L);
        globalPeriodScale = Long.reverse(5476377146882523136L);
        cancelFlag = (256 >>> 40 | 256 << -40) & ~0;
        decodedCacheSize = 3145728 >>> 52 | 3145728 << ~52 + 1;
        encodedCacheSize = Integer.reverse(-1073741824);
        // Both arrays are created here, so a, which writes decodedStrings and reads
        // encodedStrings, fails on an index beyond these sizes.
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        initStrings();
    }

    /**
     * Only index 0 of the switch runs because count is 1, so the three table slots come from case
     * 0; any checked exception leaves through rethrowUnchecked.
     */
    private static void initStrings() {
        try {
            keyCipher = 5002276329517388614L;
            long key = keyCipher ^ 0x9130d5558e25dde2L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory
                    .getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key big-endian into 8 bytes: byte 0 is the top 8 bits, and for i =
            // 1 the shift left by 8 drops those bits so that >>> 56 yields bits 55 to 48.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the DES key spec reads the first 8 bytes of keyBytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoderH.decode("", (byte) 75, 69);
                        encodedStrings[1] = StringDecoder13.decode("", (byte) 75, 65);
                        encodedStrings[2] = StringDecoder17.decode("", (byte) 75, 66);
                        break;
                    case 1:
                        encodedStrings[0] = TableStringDecoder.decode("", (byte) 75, 66);
                        encodedStrings[1] = StringDecoderA2.decode("", (byte) 75, 69);
                        encodedStrings[2] = StringDecoder13.decode("", (byte) 75, 65);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder5.decode("", (byte) 75, 65);
                        break;
                    case 4:
                        encodedStrings[0] = StringDecoderH.decodeAlternate("", (byte) 75, 65);
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrowUnchecked(undeclared);
        }
    }

    // Resolved reflectively by its name "a" in bootstrap, so the name must not change.
    private static String a(int idx, long salt) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The salt from the caller is XORed with two constants to get the DES key, so each
        // caller's key pair decides which key is used.
        long key = salt ^ 0x51L;
        key ^= 0x9130d5558e25dde2L;
        // Decryption happens only on the first request for a slot; later calls return the cached
        // plaintext.
        if (decodedStrings[idx] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A missing algorithm or key factory becomes an unchecked exception, since this
                // method declares only key and padding failures.
                throw new RuntimeException(StringDecoder8.decode("", (byte) 112, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored slot, decrypts it and reads the bytes as UTF-8 before
            // caching.
            decodedStrings[idx] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[idx])),
                    StandardCharsets.UTF_8
            );
        }

        return decodedStrings[idx];
    }

    /**
     * Signature of bootstrap: lookup, name and requested type in, call site out as Object.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        );
    }

    /**
     * The (int, long) to String type that every message call site must have exactly.
     */
    private static MethodType decodeType() {
        return MethodType.methodType(String.class, Integer.TYPE, Long.TYPE);
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle itself, shared by the three message call sites in
        // cells 0, 2 and 3.
        CallSiteCache cached = CallSiteCache.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(ScheduledPluginTask.class,
                        "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into a LinkageError and cached, so every later
                // call rethrows the same error instead of retrying.
                cached = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(1, null, error);
            }
        }

        return (MethodHandle) cached.get();
    }

    /**
     * Builds its call site once in cell 0 through bootstrapHandle; a LinkageError during linking
     * is cached like a result.
     */
    private static String runLaterMessage(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the static types to match decodeType exactly, hence the int and
            // long arguments and the String cast.
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // pass rethrows the original throwable, checked or not, without wrapping.
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern as runLaterMessage, using cell 2.
     */
    private static String runNowMessage(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(2);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern, using cell 3.
     */
    private static String runRepeatingMessage(int index, long key) {
        CallSiteCache cached = CallSiteCache.cells.get(3);
        if (cached == null) {
            try {
                cached = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                cached = CallSiteCache.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Rethrows any throwable unchecked; the RuntimeException return type only lets callers write
     * throw rethrowUnchecked(t).
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * One cached result per cell, holding either a linked value or the LinkageError that linking
     * produced.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            // Only the first writer wins; a thread that loses the race gets back the entry already
            // stored, so all callers share one value or one error.
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed link fails again in the same way.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Runs the bootstrap handle with (lookup, name, type) and checks that the result is a
         * CallSite whose target type equals arguments[2], the requested MethodType.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (made != null && ((CallSite) made).getTarget().type() != null
                        && ((CallSite) made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2
                        && bootstrap.type().parameterType(0) == java.lang.invoke.MethodHandles.Lookup.class) {
                    Object made = bootstrap.invokeWithArguments(arguments);
                    return java.lang.invoke.MethodHandles.identity((Class<?>) arguments[2]).invoke(made);
                } else {
                    throw new java.lang.BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new java.lang.BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to a matching LinkageError: an existing LinkageError cause
         * is reused; otherwise IllegalAccess, NoSuchMethod and NoSuchField each get their own
         * error type and anything else becomes IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
            LinkageError error;
            if (thrown.getCause() instanceof LinkageError) {
                error = (LinkageError) thrown.getCause();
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

                // Chains the original exception, or its own cause when it has one, so the root
                // failure stays visible.
                if (thrown.getCause() == null) {
                    error.initCause(thrown);
                } else {
                    error.initCause(thrown.getCause());
                }
            }

            return error;
        }

        /**
         * Rethrows the throwable unchanged without declaring it, in the same way as
         * rethrowUnchecked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

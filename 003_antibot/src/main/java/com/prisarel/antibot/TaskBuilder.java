/*
 * Wraps a Paper scheduler task for the plugin, tied to an optional player, and exposes it through
 * the ProxySession interface. Each constructor captures the caller's stack location and wraps the
 * work so the SessionRegistry sees enter before it runs and exit afterwards. One of runNow2,
 * runLater or runTimer then hands that wrapped action to the player's entity scheduler, the async
 * scheduler or the global region scheduler. Error messages and the static tuning values are held
 * in encoded form and resolved lazily through cached method handles in CallSiteLinkage.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

public class TaskBuilder implements ProxySession {

    private static long playerRatePeriodDivisor;
    private static long globalRatePeriodDivisor;
    private static int runRateCode;
    private static long runKeyA;
    private static int runCallerIndex;
    private static long playerRateDelayDivisor;
    private static long runKeyB;
    private static int runCode;
    private static int consumerCallerIndex;
    private static long alreadyRunningKeyA;
    private static int decryptedCount;
    private static long globalRatePeriodKey;
    private static String[] decryptedStrings;
    private static int cancelledFlag;
    private static long stringKey;
    private static int alreadyRunningCode;
    private static long rateKey;
    private static int encryptedCount;
    private static int fullMask;
    private static long globalDelayDivisor;
    private static long playerDelayDivisor;
    private static String[] encryptedStrings;
    private static long alreadyRunningKeyB;

    /**
     * Chooses between the async scheduler and the global region scheduler; it is consulted only
     * when player is null.
     */
    private final boolean async;
    private final @Nullable Player player;
    private final Consumer<ScheduledTask> action;
    private final String callerLocation;
    private boolean cancelled;
    /**
     * Stays null until one run method schedules successfully, and that null is what lets a run
     * method proceed.
     */
    private ScheduledTask task;

    TaskBuilder(@Nullable Player player,
                boolean async,
                SessionRegistry sessions,
                Consumer<ProxySession> consumer) {
        // The stack index comes from static state set in the static initializer, so the recorded
        // frame is whichever one sits at that depth when the constructor runs.
        this.callerLocation = new Exception().getStackTrace()[consumerCallerIndex].toString();
        this.async = async;
        this.player = player;
        this.action = $ -> {
            try {
                // Exit runs in finally, so the registry is balanced even when the consumer throws;
                // the exception still propagates to the scheduler.
                sessions.enter(this);
                consumer.accept(this);
            } finally {
                sessions.exit(this);
            }
        };
    }

    TaskBuilder(@Nullable Player player,
                boolean async,
                SessionRegistry sessions,
                Runnable runnable) {
        this.callerLocation = new Exception().getStackTrace()[runCallerIndex].toString();
        this.async = async;
        this.player = player;
        this.action = $ -> {
            try {
                sessions.enter(this);
                runnable.run();
            } finally {
                sessions.exit(this);
            }
        };
    }

    /**
     * Schedules the action for immediate execution; when the plugin is disabled nothing is
     * scheduled, task stays null and a later call may still try.
     */
    public TaskBuilder runNow2(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            if (task != null) {
                // A builder schedules at most once; a second run call on any of the three run
                // methods fails here instead of overwriting the handle to the first task.
                throw new IllegalStateException(decryptSite2(runCode, runKeyA ^ runKeyB));
            }

            // For a player, the second callback is the entity scheduler's retired callback, so the
            // action still runs once, with a null task, if the entity is removed before the task
            // fires.
            this.task = player != null ? player.getScheduler().run(plugin, action, () -> action.accept(null))
                                       : (async ? Bukkit.getAsyncScheduler().runNow(plugin, action)
                                                : Bukkit.getGlobalRegionScheduler().run(plugin, action));
        }

        return this;
    }

    public TaskBuilder runLater(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (task != null) {
                throw new IllegalStateException(decryptSite0(alreadyRunningCode, alreadyRunningKeyA ^ alreadyRunningKeyB));
            }

            // Only the async scheduler takes the delay and unit as given; the entity and global
            // paths convert to milliseconds and divide by a static divisor with integer division,
            // so any remainder is dropped.
            this.task = player != null ? player.getScheduler().runDelayed(plugin, action, () -> action.accept(null),
                    (unit.toMillis(delay) / playerDelayDivisor))
                                       : (async ? Bukkit.getAsyncScheduler().runDelayed(plugin, action, delay, unit)
                                                : Bukkit.getGlobalRegionScheduler().runDelayed(plugin, action,
                                                (unit.toMillis(delay) / globalDelayDivisor)));
        }

        return this;
    }

    public TaskBuilder runTimer(JavaPlugin plugin, long delay, long period, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (task != null) {
                throw new IllegalStateException(decryptSite1(runRateCode & fullMask, rateKey));
            }

            // Same routing as runLater, with delay and period each converted separately;
            // truncation can turn a short period into zero for the entity and global paths.
            this.task = player != null ? player.getScheduler().runAtFixedRate(plugin, action, () -> action.accept(null),
                    (unit.toMillis(delay) / playerRateDelayDivisor),
                    (unit.toMillis(period) / playerRatePeriodDivisor))
                                       : (async ? Bukkit.getAsyncScheduler().runAtFixedRate(plugin, action, delay, period, unit)
                                                : Bukkit.getGlobalRegionScheduler()
                                                .runAtFixedRate(plugin, action,
                                                        (unit.toMillis(delay) / globalRatePeriodDivisor),
                                                        (unit.toMillis(period) / globalRatePeriodKey)));
        }

        return this;
    }

    /**
     * The cast is unchecked, so the caller's target type decides what is expected, and a wrong
     * type only fails with ClassCastException where the result is assigned.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> T getTask() {
        return (T) task;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public String getCallerLocation() {
        return callerLocation;
    }

    @Override
    public void cancel() {
        // Before any successful run call there is no task, so cancel only updates the flag.
        if (task != null) {
            task.cancel();
        }
        // The stored value is derived from the static cancelledFlag rather than assigned a
        // literal.
        this.cancelled = cancelledFlag != 0;
    }

    /**
     * Cancels this plugin's tasks on the async and global region schedulers in one pass,
     * independent of any single TaskBuilder.
     */
    static void cancelAll(JavaPlugin plugin) {
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
    }

    /**
     * Write-once cache of linkage results in four slots, each holding either a linked object or
     * the LinkageError raised while linking it.
     */
    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        private static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets only the first writer fill a slot; the read that follows returns
            // the stored entry, so threads that race to link all end up using the same result.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        private Object get() {
            // A stored error is thrown on every access, so a failed link stays failed instead of
            // being retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs a bootstrap handle and accepts its result only if it is a CallSite whose target
         * type equals the MethodType passed as the third argument.
         */
        private static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type()
                        .equals(arguments[2])) {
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
         * Requires a bootstrap whose first parameter is a Lookup and that takes at least two
         * parameters; the result goes through an identity handle for the class in the third
         * argument, so a value of the wrong type fails with ClassCastException.
         */
        private static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2])
                        .invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError subclass, defaulting to
         * IncompatibleClassChangeError; an existing LinkageError cause is returned as is.
         */
        private static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The cause is the original exception's cause when it has one, otherwise the exception
            // itself, so the root failure remains visible.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Throws any throwable, checked or not, without declaring it; the RuntimeException return
         * type only lets callers write throw pass(...).
         */
        private static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    static {
        // An int shift uses only the low five bits of its count, so each x >>> n | x << -n form in
        // this block is a rotation of x.
        runCode = 0 >>> 207 | 0 << -207;
        runKeyA = Long.reverse(-3144092181912432053L);

        runKeyB = Long.reverse(8358680908399640576L);
        runCallerIndex = Integer.reverse(1073741824);
        alreadyRunningCode = (256 >>> 200 | 256 << ~200 + 1) & ~0;
        alreadyRunningKeyA = Long.reverse(-3144092181912432053L);
        alreadyRunningKeyB = Long.reverse(8358680908399640576L);
        playerDelayDivisor = Long.reverse(5476377146882523136L);
        globalDelayDivisor = Long.reverse(5476377146882523136L);
        runRateCode = Integer.reverse(1073741824);
        fullMask = Integer.reverse(-1);
        rateKey = Long.reverse(-6891087071884684725L);
        playerRateDelayDivisor = Long.reverse(5476377146882523136L);
        playerRatePeriodDivisor = Long.reverse(5476377146882523136L);
        globalRatePeriodDivisor = Long.reverse(5476377146882523136L);
        globalRatePeriodKey = Long.reverse(5476377146882523136L);
        cancelledFlag = 8192 >>> 205 | 8192 << -205;
        consumerCallerIndex = 16384 >>> 237 | 16384 << ~237 + 1;
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = Integer.reverse(-1073741824);
        // Both arrays must exist before initStrings runs, since it writes into encryptedStrings
        // and the decrypting method later caches results in decryptedStrings.
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * Builds an eight-byte DES key from a long and initializes a cipher with an all-zero IV, then
     * fills encryptedStrings through external decoders; any failure is rethrown as is and so
     * aborts class initialization.
     */
    private static void initStrings() {
        try {
            stringKey = -3293432970948396501L;
            long key = stringKey ^ 0x440e5bc4220cad1L;
            Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory instance1 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] sequence = new byte[8];
            // Bytes are taken most significant first: the key 0x0102030405060708L would give bytes
            // 01 through 08 in order.
            sequence[0] = (byte) (key >>> 56);

            for (int idx = 1; idx < 8; idx++) {
                // Shifting left by idx*8 and then unsigned right by 56 isolates byte idx of the
                // long without sign extension.
                sequence[idx] = (byte) (key << (idx * 8) >>> 56);
            }

            SecretKey keyGen = instance1.generateSecret(new DESKeySpec(sequence));
            IvParameterSpec spec = new IvParameterSpec(new byte[8]);

            instance.init(Cipher.DECRYPT_MODE, keyGen, spec);

            // With count fixed at 1, the loop runs only step 0, so case 0 is the only branch that
            // assigns entries here.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = ChannelStringsH.decodeEntry("", (byte) 94, 69);
                        encryptedStrings[1] = ChannelStringsA.decodeValue("", (byte) 94, 68);
                        encryptedStrings[2] = StringDecoderC.decodeText("", (byte) 94, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderA.decodeEntry("", (byte) 94, 69);
                        encryptedStrings[1] = KeyedTextDecoder.decodeText("", (byte) 94, 67);
                        encryptedStrings[2] = EncodedStringDecoder2.decode("", (byte) 94, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ChallengeStore.decode("", (byte) 94, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB.decodeData("", (byte) 94, 70);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolved by name ("a") from the call-site bootstrap, so it keeps this name.
    private static String a(int index, long key1) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Lazily decrypts and caches entry index: a DES key is derived from key1 combined with
        // constants, then the Base64-decoded ciphertext is decrypted and read as UTF-8.
        long key = (key1 ^ 0x2e) ^ 0x440e5bc4220cad1L;

        // A cached entry returns immediately, so the cipher work happens at most once per index
        // unless two threads reach this check together.
        if (decryptedStrings[index] == null) {
            Cipher instance;
            SecretKeyFactory instance1;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance1 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC.decodeEntry("", (byte) 55, 69));
            }

            byte[] sequence = new byte[8];
            sequence[0] = (byte) (key >>> 56);

            for (int idx = 1; idx < 8; idx++) {
                sequence[idx] = (byte) (key << (idx * 8) >>> 56);
            }

            SecretKey keyGen = instance1.generateSecret(new DESKeySpec(sequence));
            IvParameterSpec spec = new IvParameterSpec(new byte[8]);

            instance.init(Cipher.DECRYPT_MODE, keyGen, spec);
            decryptedStrings[index] = new String(instance.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    /**
     * Links its call site on first use into slot 0 and invokes it; slots 2 and 3 serve the other
     * two sites, and slot 1 holds the shared bootstrap handle.
     */
    private static String decryptSite0(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String signature, which is why the result
            // is cast to String and the arguments keep their declared types.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            // Anything thrown by the target, including checked exceptions, escapes unchanged
            // through pass.
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite1(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String decryptSite2(int p0, long p1) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    /**
     * Finds the static bootstrap method once and caches either its handle or the converted
     * failure, so every site shares one lookup result.
     */
    private static MethodHandle decryptHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(TaskBuilder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The Lookup, String and MethodType parameters that findStatic uses to locate the bootstrap
     * method.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {
                MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long) to String signature that every decrypting call site must expose; site()
     * rejects a call site whose target has any other type.
     */
    private static MethodType decryptType() {
        Class<?>[] parameters = {
                int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Builds a MutableCallSite whose target is a static method of this class located by name and
     * descriptor, then adapted with asType to the requested type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(TaskBuilder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder22.decodeValue("", (byte) 65, 68), TaskBuilder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure becomes a RuntimeException whose message includes
            // the requested name and type, keeping the original exception as its cause.
            throw new RuntimeException(LogBase.decodeText("", (byte) 65, 67) + name + ChannelStringsB.decode("", (byte) 65, 66) + type.toString(), e);
        }
    }
}

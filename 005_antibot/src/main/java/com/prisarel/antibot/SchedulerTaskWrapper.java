/*
 * Wraps a task so that it runs on Paper's region-aware schedulers: the player's own entity
 * scheduler when a player is given, otherwise the async scheduler or the global region scheduler,
 * chosen by the async flag. Each constructor builds one taskAction that registers the wrapper with
 * a CountDownWaiter, runs the body and then releases it. One of the three start methods may
 * schedule it once, and a second call throws IllegalStateException. That exception's message comes
 * from a lazily linked call site that ends in a cached decrypt of a stored Base64 string. reset
 * cancels the scheduled task and sets the flag that isVerified reports.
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

public class SchedulerTaskWrapper implements BotSession2 {

    /**
     * Only matters when player is null: true picks the async scheduler, false the global region
     * scheduler.
     */
    private final boolean async;
    /**
     * When non-null, the task is bound to this player's entity scheduler instead of either global
     * scheduler.
     */
    @Nullable
    private final Player player;
    private final String creationSite;
    /**
     * Shared by every start variant; the ScheduledTask argument is ignored by both lambdas, so
     * passing null from the retired callback is harmless.
     */
    private final Consumer<ScheduledTask> taskAction;
    /**
     * Stays null until a start method runs with the plugin enabled; a non-null value is what
     * blocks a second start.
     */
    private ScheduledTask scheduledTask;
    /**
     * Set only by reset and never cleared again.
     */
    private boolean cancelled;

    SchedulerTaskWrapper(@Nullable Player player, boolean async, CountDownWaiter countDownWaiter, Runnable taskFn) {
        // Frame 0 is this constructor, so with stackIndexA at 2 the recorded frame is the caller
        // of whoever invoked this constructor.
        this.creationSite = new Exception().getStackTrace()[stackIndexA].toString();
        this.async = async;
        this.player = player;
        // register sits inside the try, so release runs even if register or taskFn throws, which
        // keeps the waiter's count balanced.
        this.taskAction = (st) -> {
            try {
                countDownWaiter.register(this);
                taskFn.run();
            } finally {
                countDownWaiter.release(this);
            }
        };
    }

    /**
     * Same as the Runnable form, but the body receives this wrapper and can, for example, call
     * reset on itself to stop a repeating run.
     */
    SchedulerTaskWrapper(@Nullable Player player, boolean async, CountDownWaiter countDownWaiter, Consumer<BotSession2> taskFn) {
        this.creationSite = new Exception().getStackTrace()[stackIndexB].toString();
        this.async = async;
        this.player = player;
        this.taskAction = (st) -> {
            try {
                countDownWaiter.register(this);
                taskFn.accept(this);
            } finally {
                countDownWaiter.release(this);
            }
        };
    }

    /**
     * If the plugin is disabled nothing is scheduled, no exception is thrown and scheduledTask
     * stays null.
     */
    public SchedulerTaskWrapper start(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            if (scheduledTask != null) {
                // The long passed here is keyPartD XOR keyPartE, and index 0 selects the first
                // stored message.
                throw new IllegalStateException(linkMessageA(0, keyPartD ^ keyPartE));
            }
            // For a player, the retired callback still invokes taskAction, so the waiter sees a
            // register/release pair even if the entity is gone before the task runs.
            this.scheduledTask = player != null ? player.getScheduler().run(plugin, taskAction, () -> taskAction.accept(null)) :
                    async ? Bukkit.getAsyncScheduler().runNow(plugin, taskAction) : Bukkit.getGlobalRegionScheduler().run(plugin, taskAction);
        }
        return this;
    }

    public SchedulerTaskWrapper startDelayed(JavaPlugin plugin, long delay, TimeUnit timeUnit) {
        if (plugin.isEnabled()) {
            if (scheduledTask != null) {
                throw new IllegalStateException(linkMessageB(1, keyPartG));
            }
            // Entity and global region schedulers count in ticks of 50 ms. For example, 3 seconds
            // becomes 3000 ms and then 60 ticks, and any delay under 50 ms truncates to 0. The
            // async scheduler takes the delay and TimeUnit unchanged.
            this.scheduledTask = player != null ? player.getScheduler().runDelayed(plugin, taskAction, () -> taskAction.accept(null), timeUnit.toMillis(delay) / 50) :
                    async ? Bukkit.getAsyncScheduler().runDelayed(plugin, taskAction, delay, timeUnit) :
                            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, taskAction, timeUnit.toMillis(delay) / 50);
        }
        return this;
    }

    public SchedulerTaskWrapper startRepeating(JavaPlugin plugin, long delay, long period, TimeUnit timeUnit) {
        if (plugin.isEnabled()) {
            if (scheduledTask != null) {
                throw new IllegalStateException(linkMessageC(2, keyPartK ^ keyPartL));
            }
            // Both delay and period go through the same tick conversion. A 1 s delay with a 500 ms
            // period becomes 20 and 10 ticks.
            this.scheduledTask = player != null ? player.getScheduler().runAtFixedRate(plugin, taskAction, () -> taskAction.accept(null), timeUnit.toMillis(delay) / 50, timeUnit.toMillis(period) / 50) :
                    async ? Bukkit.getAsyncScheduler().runAtFixedRate(plugin, taskAction, delay, period, timeUnit) :
                            Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, taskAction, timeUnit.toMillis(delay) / 50, timeUnit.toMillis(period) / 50);
        }
        return this;
    }

    /**
     * These two calls cancel the plugin's async and global region tasks; tasks on player entity
     * schedulers are not touched by them.
     */
    static void cancelAll(JavaPlugin plugin) {
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
    }


    @Override
    public void reset() {
        // If the wrapper was never started, only the flag is set.
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
        cancelled = true;
    }

    @Override
    public boolean isVerified() {
        // Returns true once reset has been called, whether or not a task was ever scheduled.
        return cancelled;
    }

    @Override
    public String creationSite() {
        return creationSite;
    }

    @Override
    public <T> T supply() {
        // Unchecked cast: it returns null before a start, and the caller's assignment fails with
        // ClassCastException if T is not a ScheduledTask type.
        return (T) scheduledTask;
    }

    // keys handed to the string decryption call sites
    private static final long keyPartD = Long.reverse(-8854199800499119047L);
    /**
     * Reversed-bit constants; keyPartK and keyPartL use the same literals as keyPartD and
     * keyPartE, so linkMessageC receives the same XOR value as linkMessageA.
     */
    private static final long keyPartE = Long.reverse(-3891110078048108544L);
    private static final long keyPartG = Long.reverse(5701434195162324025L);
    private static final long keyPartK = Long.reverse(-8854199800499119047L);
    private static final long keyPartL = Long.reverse(-3891110078048108544L);
    /**
     * Base64 ciphertexts indexed by the int passed to the linkMessage methods, valid indexes 0 to
     * 2.
     */
    private static String[] encryptedStrings;
    /**
     * Plaintexts filled lazily by a, one slot per encryptedStrings index.
     */
    private static String[] decryptedCache;
    private static long cipherKey;
    // stack frame of the code that created the task
    private static int stackIndexA = 2;
    private static int stackIndexB = 2;

    /**
     * Runs once from the static initializer and must finish before a can be used, because it
     * allocates both three-slot arrays and fills encryptedStrings.
     */
    private static void initStrings() throws Throwable {
        decryptedCache = new String[3];
        encryptedStrings = new String[3];
        cipherKey = -7189338100793214815L;

        long keyHash = cipherKey ^ 0x81f079825b9d3bcfL;
        Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        // Lays keyHash out big-endian: byte 0 holds bits 63-56, and each later y shifts left by 8y
        // and keeps the top byte.
        keyBytes[0] = (byte) (keyHash >>> 56);
        for (int y = 1; y < 8; y++) {
            keyBytes[y] = (byte) (keyHash << y * 8 >>> 56);
        }
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

        // With count at 1 the loop runs once with key 0, so all three encryptedStrings entries
        // come from the first case.
        int count = 1;
        for (int key = 0; key < count; key++) {
            switch (key) {
                case 0:
                    encryptedStrings[0] = StringDecoder14.decode("", (byte) 17, 68);
                    encryptedStrings[1] = MessageDecoder7.decode("", (byte) 17, 68);
                    encryptedStrings[2] = DecoderEight.decode("", (byte) 17, 70);
                    break;
                case 1:
                    encryptedStrings[0] = MessageDecoder7.decodeAlternate("", (byte) 17, 67);
                    encryptedStrings[1] = DecoderSeven.decode("", (byte) 17, 68);
                    encryptedStrings[2] = DecoderOne.decode("", (byte) 17, 69);
                    break;
                case 2:
                    encryptedStrings[0] = DecoderSix.decode("", (byte) 17, 65);
                    break;
                case 4:
                    encryptedStrings[0] = DecoderFive.decode("", (byte) 17, 70);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Memo cell holding either a linked value or the LinkageError hit while linking it. Cells 0, 2
     * and 3 hold the call sites of linkMessageA, B and C, and cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);

        /**
         * compareAndSet lets the first writer win; threads racing on the same cell all get back
         * the single stored entry, not their own.
         */
        private static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        /**
         * Invokes the bootstrap and accepts only a CallSite whose target type equals args[2], the
         * expected MethodType. Errors pass through unchanged and other throwables are wrapped in
         * BootstrapMethodError.
         */
        private static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, then passes its
         * result through an identity handle of the class in args[2], which casts it to that type.
         */
        private static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps reflective exceptions to the matching LinkageError, with
         * IncompatibleClassChangeError as the default. A LinkageError already sitting in the cause
         * is returned as is.
         */
        private static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // Chains the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        /**
         * T is erased, so this throws any Throwable, checked ones included, without wrapping. The
         * RuntimeException return type only lets callers write throw pass(e).
         */
        private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * A stored error is rethrown on every call, so a failed link fails the same way each time
         * instead of retrying.
         */
        private Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }
    }

    /**
     * call-site bootstrap method invoked at runtime when call-sites are executed.
     */
    @SuppressWarnings("unused")
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        // Finds a static method of this class by the name built below and the descriptor from
        // StringCipherBeta, adapts it to the requested type and wraps it in a MutableCallSite. Any
        // lookup failure becomes a RuntimeException naming methodName and methodType.
        try {
            String named = new String(new byte[]{97}, StandardCharsets.UTF_8);
            MethodType mt = MethodType.fromMethodDescriptorString(StringCipherBeta.decode("", (byte) 11, 70), SchedulerTaskWrapper.class.getClassLoader());
            return new MutableCallSite(lookup.findStatic(SchedulerTaskWrapper.class, named, mt).asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderNine.decode("", (byte) 11, 69) + methodName + DecoderThree.decode("", (byte) 11, 69) + methodType.toString(), e);
        }
    }

    /**
     * returns MethodHandle to the bootstrap method.
     */
    private static MethodHandle linkHandle() {
        // The handle is resolved once into cell 1. Reflective failures are converted through
        // failure and cached, so later calls rethrow the same error.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                Class<?> lookup = SchedulerTaskWrapper.class;
                String bootstrap = "";
                MethodType type = bootstrapType();
                Object value = MethodHandles.lookup().findStatic(lookup, bootstrap, type);
                linkage = CallSiteLinkage.keep(1, value, null);
            } catch (ReflectiveOperationException linkageError) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(linkageError));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * The (int, long) to String shape of a and of the linkMessage methods; site rejects any call
     * site whose target differs.
     */
    private static MethodType messageType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    /**
     * call-site invoked at runtime when call-sites are executed.
     */
    private static String linkMessageA(int errorId, long messageId) {
        // Links on first use into cell 0. invokeExact needs the exact (int, long) String
        // signature, which site already checked.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                Object value = CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", messageType());
                linkage = CallSiteLinkage.keep(0, value, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(errorId, messageId);
        } catch (Throwable e) {
            // Throwables from the target, such as the checked cipher exceptions declared by a,
            // propagate unwrapped.
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * call-site invoked at runtime when call-sites are executed.
     */
    private static String linkMessageB(int errorId, long cipherKey) {
        // Same pattern as linkMessageA, but with its own call site kept in cell 2.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                Object value = CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", messageType());
                linkage = CallSiteLinkage.keep(2, value, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(errorId, cipherKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    /**
     * call-site invoked at runtime when call-sites are executed.
     */
    private static String linkMessageC(int errorId, long cipherKey) {
        // Same pattern again, with its call site kept in cell 3.
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                Object value = CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", messageType());
                linkage = CallSiteLinkage.keep(3, value, null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(errorId, cipherKey);
        } catch (Throwable e) {
            throw CallSiteLinkage.pass(e);
        }
    }

    // looked up by name from the bootstrap method
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the key by XORing the caller's long with 0x53 and the same constant used in
        // initStrings. An index outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        long cacheKey = key ^ 0x53L ^ 0x81f079825b9d3bcfL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderSix.decode("", (byte) 22, 70));
            }
            // Same big-endian byte layout as initStrings, applied to cacheKey.
            byte[] aux = new byte[8];
            aux[0] = (byte) (cacheKey >>> 56);
            for (int y = 1; y < 8; y++) {
                aux[y] = (byte) (cacheKey << y * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(aux)), new IvParameterSpec(new byte[8]));
            // Decodes the Base64 entry, decrypts it with a zero IV and reads the bytes as UTF-8;
            // later calls for this index return the cached string without touching the cipher.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    static {
        // An Error thrown here propagates as is; any other throwable makes class initialization
        // fail with ExceptionInInitializerError.
        try {
            initStrings();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Same erased-generic rethrow as pass, used by the static initializer.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

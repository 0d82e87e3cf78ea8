/*
 * Wraps one unit of work so it can be run on a Paper scheduler and handled as a ConnectionSession.
 * The scheduler is the player's entity scheduler when a player is given, otherwise the async
 * scheduler or the global region scheduler. Each constructor builds one consumer that registers
 * the session with a TaskListener, runs the work and unregisters in a finally block, and every
 * schedule method hands that consumer on. The error texts for double scheduling are fetched lazily
 * through method-handle call sites cached in CallSiteCache, which link to a static method that
 * decrypts and caches entries of a string table filled by the static initializer.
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
 * Build an instance with one of the package-private constructors, then call one schedule method;
 * each schedule method returns this, so creation and scheduling can be chained.
 */
public class ScheduledPluginTask implements ConnectionSession {

    /**
     * Read only when player is null, where it picks the async scheduler over the global region
     * scheduler.
     */
    private final boolean async;
    /**
     * The same wrapper is given to every scheduler and to the entity scheduler's retired callback;
     * it ignores its ScheduledTask argument, so the null passed by that callback is never
     * dereferenced here.
     */
    private final Consumer<ScheduledTask> taskConsumer;
    /**
     * Text form of the stack frame captured at construction, returned unchanged by origin().
     */
    private final String origin;

    /**
     * When non-null, takes priority over async and routes the work to this player's entity
     * scheduler.
     */
    private final @Nullable Player player;
    /**
     * Null until a schedule method succeeds; it stays null if the plugin was disabled at that
     * call, and then disconnect has nothing to cancel and getHandle returns null.
     */
    private ScheduledTask task;
    private boolean cancelled;

    /**
     * The session itself is handed to the consumer, so the work can call disconnect on itself or
     * read its handle; because unregister sits in finally, a consumer that throws still leaves the
     * listener.
     */
    ScheduledPluginTask(@Nullable Player player, boolean async, TaskListener listener, Consumer<ConnectionSession> consumer) {
        // remembers the stack frame that created this task
        this.origin = new Exception().getStackTrace()[stackFrameIndex].toString();
        this.async = async;
        this.player = player;
        this.taskConsumer = scheduledTask -> {
            try {
                listener.register(this);
                consumer.accept(this);
            } finally {
                listener.unregister(this);
            }
        };
    }

    /**
     * Same wrapping as the consumer constructor, except the work receives no session and the frame
     * index comes from runnableStackIndex.
     */
    ScheduledPluginTask(@Nullable Player player, boolean async, TaskListener listener, Runnable runnable) {
        this.origin = new Exception().getStackTrace()[runnableStackIndex].toString();
        this.async = async;
        this.player = player;
        this.taskConsumer = scheduledTask -> {
            try {
                listener.register(this);
                runnable.run();
            } finally {
                listener.unregister(this);
            }
        };
    }

    /**
     * If the plugin is disabled nothing is scheduled and this is returned with task still null.
     */
    public ScheduledPluginTask schedule(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            // The message is built only on this error path, so the decryption and call-site
            // linking behind linkString cost nothing on normal scheduling.
            if (task != null) {
                throw new IllegalStateException(linkString(stateTextIndex, stateTextKeyHigh ^ stateTextKeyLow));
            }
            // For a player, the retired callback runs the same wrapper, so the work and the
            // register/unregister pair also run if the entity is retired before the task fires.
            task = player != null ? player.getScheduler().run(plugin, taskConsumer, () -> taskConsumer.accept(null)) :
                    async ? Bukkit.getAsyncScheduler().runNow(plugin, taskConsumer) :
                            Bukkit.getGlobalRegionScheduler().run(plugin, taskConsumer);
        }
        return this;
    }
    /**
     * The async scheduler takes delay and unit as given; the entity and global schedulers take
     * ticks, so the delay is turned into milliseconds and divided, and integer division rounds
     * down, so a delay below one divisor becomes zero ticks.
     */
    public ScheduledPluginTask scheduleDelayed(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (task != null) {
                throw new IllegalStateException(linkDelayedString(delayedTextIndex, delayedTextKey));
            }
            task = player != null ? player.getScheduler().runDelayed(plugin, taskConsumer, () -> taskConsumer.accept(null), unit.toMillis(delay) / entityDelayDivisor)  :
                    async ? Bukkit.getAsyncScheduler().runDelayed(plugin, taskConsumer, delay, unit) :
                            Bukkit.getGlobalRegionScheduler().runDelayed(plugin, taskConsumer, unit.toMillis(delay) / globalDelayDivisor);
        }
        return this;
    }

    /**
     * Initial delay and period are each converted and divided separately for the tick-based
     * schedulers, so each is rounded down on its own; the async branch passes both with the
     * original unit.
     */
    public ScheduledPluginTask scheduleAtFixedRate(JavaPlugin plugin, long delay, long period, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (task != null) {
                throw new IllegalStateException(linkRepeatingString(repeatingTextIndex, repeatingTextKeyHigh ^ repeatingTextKeyLow));
            }
            task = player != null ? player.getScheduler().runAtFixedRate(plugin, taskConsumer, () -> taskConsumer.accept(null), unit.toMillis(delay) / entityRateInitialDivisor, unit.toMillis(period) / entityRatePeriodDivisor) :
                    async ? Bukkit.getAsyncScheduler().runAtFixedRate(plugin, taskConsumer, delay, period, unit) :
                            Bukkit.getGlobalRegionScheduler().runAtFixedRate(plugin, taskConsumer, unit.toMillis(delay) / globalRateInitialDivisor, unit.toMillis(period) / globalRatePeriodDivisor);
        }
        return this;
    }

    @Override
    public void disconnect() {
        // Cancelling goes through the ScheduledTask returned by the scheduler; a session that was
        // never scheduled only has its flag set.
        if (task != null) task.cancel();
        // The value assigned depends only on the static cancelFlag, not on whether a task existed.
        cancelled = !(cancelFlag == -(0));
    }

    @Override
    public boolean isConnected() {
        return cancelled;
    }

    /**
     * T is chosen by the caller; a wrong choice fails with ClassCastException where the result is
     * used, not inside this method.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getHandle() {
        return (T) task;
    }

    @Override
    public String origin() {
        return origin;
    }

    /**
     * Only the async and global region schedulers are cleared here; tasks placed on a player's
     * entity scheduler are not touched by these two calls.
     */
    static void cancelAll(JavaPlugin plugin) {
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
    }

    /**
     * Base64 ciphertexts filled by initStrings and read by index in a.
     */
    private static String[] encryptedStrings;
    private static int stringTableSize;
    private static int cacheSize;
    private static int stackFrameIndex;
    private static long cipherKey;
    private static int cancelFlag;
    /**
     * Decryption cache sharing its indices with encryptedStrings, so an index passed to a must be
     * valid in both arrays.
     */
    private static String[] decryptedStrings;
    private static int stateTextIndex;
    private static long stateTextKeyHigh;
    private static long stateTextKeyLow;
    private static int delayedTextIndex;
    private static long delayedTextKey;
    private static long entityDelayDivisor;
    private static long globalDelayDivisor;
    /**
     * Set by its declaration initializer, which runs during class initialization before the static
     * block because it comes first in the source.
     */
    private static int runnableStackIndex = Integer.reverse(1073741824);
    private static int repeatingTextIndex;
    private static long repeatingTextKeyHigh;
    private static long repeatingTextKeyLow;
    private static long entityRateInitialDivisor;
    private static long entityRatePeriodDivisor;
    private static long globalRateInitialDivisor;
    private static long globalRatePeriodDivisor;

    static {
        stackFrameIndex = Integer.reverse(1073741824);
        stateTextIndex = Integer.reverse(0);
        stateTextKeyHigh = Long.reverse(-3475603968888030584L);
        stateTextKeyLow = Long.reverse(-5188146770730811392L);
        delayedTextIndex = (2 >>> 225 | 2 << ~225 + 1) & ~0;
        delayedTextKey = Long.reverse(8630071829483862664L);
        // the divisors convert milliseconds into server ticks
        entityDelayDivisor = Long.reverse(5476377146882523136L);
        globalDelayDivisor = Long.reverse(5476377146882523136L);
        repeatingTextIndex = Integer.reverse(1073741824);
        repeatingTextKeyHigh = Long.reverse(-3475603968888030584L);
        repeatingTextKeyLow = Long.reverse(-5188146770730811392L);
        entityRateInitialDivisor = Long.reverse(5476377146882523136L);
        entityRatePeriodDivisor = Long.reverse(5476377146882523136L);
        globalRateInitialDivisor = Long.reverse(5476377146882523136L);
        globalRatePeriodDivisor = Long.reverse(5476377146882523136L);
        cancelFlag = Integer.reverse(Integer.MIN_VALUE);
        cacheSize = (3 >>> 64 | 3 << -64) & ~0;
        stringTableSize = Integer.reverse(-1073741824);
        // Both arrays must exist before initStrings runs, since it writes into encryptedStrings
        // and a later reads and fills decryptedStrings.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringTableSize];
        initStrings();
    }

    // decrypts the string at the given index once and caches it
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed with two constants to give the DES key; the check below makes
        // the first call for an index decrypt and every later call return the cached string.
        long newKey = key ^ 0x1DL ^ 0x850ECDAFB059587EL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFac;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC3.decode("", (byte) 11, 66));
            }
            // The key long is split big-endian: byte 0 is the top 8 bits and byte i comes from
            // shifting left by i*8 and then right by 56, so 0x0102030405060708 gives bytes 01, 02
            // through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (newKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (newKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFac.generateSecret(
                            new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            // Base64 decode, decrypt, then read the plaintext as UTF-8; the result is stored
            // before returning so the cipher is not built again for this index.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // links a call site to the string decryption method
    private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ScheduledPluginTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decode("", (byte) 82, 66),
                            ScheduledPluginTask.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkMessageDecoder.decode("", (byte) 82, 69) + name
                    + LinkDetailDecoder.decode("", (byte) 82, 70) + type.toString(), e);
        }
    }

    /**
     * Called once from the static initializer; it fills the string table that a decrypts from.
     */
    private static void initStrings() {
        try {
            cipherKey = 1251365639746233331L;
            long key = cipherKey ^ 0x850ECDAFB059587EL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFac = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFac.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With keyCount 1 the loop body runs only for st 0, so only the first case stores
            // entries, filling three slots.
            int keyCount = 1;
            for (int st = 0; st < keyCount; st++) {
                switch (st) {
                    case 0:
                        encryptedStrings[0] = StringDecoder13.decode("", (byte) 27, 70);
                        encryptedStrings[1] = ByteStringDecoder.decode("", (byte) 27, 67);
                        encryptedStrings[2] = StringDecoder13.decodeText("", (byte) 27, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderB2.decode("", (byte) 27, 70);
                        encryptedStrings[1] = StringDecoderB2.decode("", (byte) 27, 70);
                        encryptedStrings[2] = StringDecoderF3.decode("", (byte) 27, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecoder3.decode("", (byte) 27, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB2.decodeValue("", (byte) 27, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any throwable, checked crypto exceptions included, leaves unchanged and so fails
            // class initialization.
            throw rethrow(thrown);
        }
    }

    /**
     * The type parameter is inferred as an unchecked type at the call site, so checked exceptions
     * pass without a throws clause; the return type lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 0 holds this call site; the first caller links it, and a LinkageError from linking is
     * cached too, so later calls rethrow that same error instead of linking again.
     */
    private static String linkString(int index, long encryptedIdentifier) {
        CallSiteCache callSite = CallSiteCache.cells.get(0);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.store(0,
                        CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError error) {
                callSite = CallSiteCache.store(0, null, error);
            }
        }
        try {
            // invokeExact needs the argument casts and the String cast to match stringSiteType
            // exactly, otherwise it throws WrongMethodTypeException.
            return (String) ((CallSite) callSite
                    .get())
                    .getTarget().invokeExact((int) index, (long) encryptedIdentifier);
        } catch (Throwable e) {
            throw CallSiteCache.sneakyThrow(e);
        }
    }

    /**
     * Slot 1 caches the bootstrap handle shared by all three link methods; reflective lookup
     * failures are turned into LinkageErrors and cached the same way.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(1,
                        MethodHandles.lookup().findStatic(ScheduledPluginTask.class, "", bootstrapType()),
                        null);
            } catch (NoSuchMethodException e) {
                cache = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(e));
            } catch (IllegalAccessException e) {
                cache = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(e));
            } catch (LinkageError error) {
                cache = CallSiteCache.store(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Matches the parameter list of bootstrapDecrypt, which the lookup in bootstrapHandle needs.
     */
    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class,
                new Class[] { MethodHandles.Lookup.class, String.class,
                        MethodType.class });
    }

    /**
     * The (int, long) to String shape that linkSite checks the target against and that invokeExact
     * calls with.
     */
    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class[] {
                int.class, long.class });
    }

    /**
     * Same linking and caching as linkString, using slot 2 for the delayed-scheduling message.
     */
    private static String linkDelayedString(int index, long encryptedIdentifier) {
        CallSiteCache callSite = CallSiteCache.cells.get(2);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.store(2,
                        CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError error) {
                callSite = CallSiteCache.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite
                    .get())
                    .getTarget().invokeExact((int) index, (long) encryptedIdentifier);
        } catch (Throwable e) {
            throw CallSiteCache.sneakyThrow(e);
        }
    }

    /**
     * Same linking and caching as linkString, using slot 3 for the fixed-rate message.
     */
    private static String linkRepeatingString(int index, long encryptedIdentifier) {
        CallSiteCache callSite = CallSiteCache.cells.get(3);
        if (callSite == null) {
            try {
                callSite = CallSiteCache.store(3,
                        CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()),
                        null);
            } catch (LinkageError error) {
                callSite = CallSiteCache.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSite
                    .get())
                    .getTarget().invokeExact((int) index, (long) encryptedIdentifier);
        } catch (Throwable e) {
            throw CallSiteCache.sneakyThrow(e);
        }
    }

    /**
     * Thread-safe holder of one lazily computed result per slot: slots 0, 2 and 3 hold call sites
     * and slot 1 the bootstrap handle, and each cell keeps either a value or the LinkageError met
     * while computing it.
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(
                4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache store(int idx, Object value, LinkageError error) {
            CallSiteCache created = new CallSiteCache(value, error);
            // Only the first store into an empty slot wins; a thread that loses the race gets the
            // winner's cell back and its own is dropped, so every caller sees the same entry.
            cells.compareAndSet(idx, null, created);
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown again on every access.
                throw error;
            }
            return value;
        }

        /**
         * args are the lookup, name and site type; the result must be a CallSite whose target type
         * equals args[2]. Errors pass through unchanged and any other throwable is wrapped in
         * BootstrapMethodError.
         */
        static Object linkSite(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                CallSite callSite = ((CallSite) result);
                if (!(callSite.getTarget().type().equals(args[2])))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, and passes its
         * result through an identity handle for the class in args[2], which applies that type's
         * conversion.
         */
        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap
                        .type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is; otherwise the exception type
         * picks IllegalAccessError, NoSuchMethodError, NoSuchFieldError or
         * IncompatibleClassChangeError, with the original cause, or the exception itself,
         * attached.
         */
        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        /**
         * Same unchecked-rethrow method as rethrow, kept inside the nested class for its own
         * callers.
         */
        static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
            throw (T) t;
        }
    }
}

/*
 * Wraps a Runnable or a Consumer<Scheduler> in a body that registers the task with a
 * PendingRequestTracker while it runs, then hands that body to the Bukkit scheduler once:
 * immediately, after a delay or repeatedly, on the main thread or asynchronously. The creator's
 * stack frame is captured at construction for getCallerLocation. The messages thrown on a second
 * scheduling attempt come from a string table. The static initializer sizes and fills that table.
 * Each message helper then lazily links a call site, through a cached bootstrap handle, to a
 * decryptor that decrypts an entry once and caches it.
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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public class ScheduledPluginTask implements Scheduler {

    // stack frame of the code that created the task
    private static int runnableFrameIndex = Integer.reverse(1073741824);
    /**
     * Index into the stack trace captured by the Consumer constructor, kept apart from
     * runnableFrameIndex.
     */
    private static int consumerFrameIndex = Integer.reverse(1073741824);
    /**
     * Index, key and mask for the scheduleNow message; asyncSite receives the key XORed with the
     * mask.
     */
    private static int nowMessageIndex;
    private static long nowMessageKey;
    private static long nowMessageMask;
    /**
     * Index and key for the scheduleDelayed message; unlike the other two messages, the key is
     * passed without a mask.
     */
    private static int delayedMessageIndex;
    private static long delayedMessageKey;
    // milliseconds per server tick (50)
    private static long asyncDelayTickMillis;
    /**
     * The scheduling methods divide milliseconds by these divisors to get ticks; integer division
     * drops the remainder, so any span shorter than the divisor becomes 0 ticks.
     */
    private static long syncDelayTickMillis;
    private static int repeatMessageIndex;
    private static long repeatMessageKey;
    private static long repeatMessageMask;
    private static long asyncRepeatDelayTickMillis;
    private static long asyncPeriodTickMillis;
    private static long syncRepeatDelayTickMillis;
    private static long syncPeriodTickMillis;
    /**
     * reset() sets cancelled to whether this value is nonzero.
     */
    private static int cancelledFlag;
    /**
     * Sizes the decrypted cache; a(index, ...) reads both arrays, so an index must be below both
     * counts.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    /**
     * Lazily filled cache of plain strings, parallel to encryptedStrings by index.
     */
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    /**
     * Assigned in initStringTable and XORed with a constant there to form the table's DES key.
     */
    private static long keySeed;

    static {
        nowMessageIndex = Integer.reverse(0);
        nowMessageKey = Long.reverse(-7813908781636134721L);
        nowMessageMask = Long.reverse(5044031582654955520L);
        delayedMessageIndex = 32 >>> 5 | 32 << ~5 + 1;
        delayedMessageKey = Long.reverse(-3058107575132890945L);
        asyncDelayTickMillis = Long.reverse(5476377146882523136L);
        syncDelayTickMillis = Long.reverse(5476377146882523136L);
        repeatMessageIndex = Integer.reverse(1073741824);
        repeatMessageKey = Long.reverse(-7813908781636134721L);
        repeatMessageMask = Long.reverse(5044031582654955520L);
        asyncRepeatDelayTickMillis = Long.reverse(5476377146882523136L);
        asyncPeriodTickMillis = Long.reverse(5476377146882523136L);
        syncRepeatDelayTickMillis = Long.reverse(5476377146882523136L);
        syncPeriodTickMillis = Long.reverse(5476377146882523136L);
        cancelledFlag = Integer.reverse(Integer.MIN_VALUE);
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = 1536 >>> 137 | 1536 << -137;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStringTable();
    }

    /**
     * Text of one frame of the stack that existed when the constructor ran.
     */
    private final String callerLocation;
    private final boolean async;
    /**
     * Written only by reset() and read only by isBlocked().
     */
    private boolean cancelled;
    /**
     * Null until a schedule call succeeds. reset() cancels it but keeps the reference, so any
     * later schedule call on an enabled plugin throws.
     */
    private BukkitTask task;
    private final Runnable taskBody;

    /**
     * new Exception().getStackTrace() captures the current thread's frames without throwing. The
     * finally block untracks the task even when the body throws, and the exception still reaches
     * the scheduler.
     */
    ScheduledPluginTask(boolean async, PendingRequestTracker tracker, Runnable body) {
        this.callerLocation = new Exception().getStackTrace()[runnableFrameIndex].toString();
        this.async = async;
        this.taskBody = () -> {
            try {
                tracker.track(this);
                body.run();
            } finally {
                tracker.untrack(this);
            }
        };
    }

    /**
     * The body receives this task, so it can call provide() for its BukkitTask or reset() to stop
     * its own repetition.
     */
    ScheduledPluginTask(boolean async, PendingRequestTracker tracker, Consumer<Scheduler> body) {
        this.callerLocation = new Exception().getStackTrace()[consumerFrameIndex].toString();
        this.async = async;
        this.taskBody = () -> {
            try {
                tracker.track(this);
                body.accept(this);
            } finally {
                tracker.untrack(this);
            }
        };
    }

    /**
     * Cancels every task the plugin has with the Bukkit scheduler, including tasks not made by
     * this class. The cancelled flags of instances are left untouched.
     */
    static void cancelAll(JavaPlugin plugin) {
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    @Override
    public boolean isBlocked() {
        return cancelled;
    }

    @Override
    public void reset() {
        if (task != null) {
            task.cancel();
        }
        cancelled = cancelledFlag != 0;
    }

    /**
     * If the plugin is disabled, nothing is scheduled and task stays null, but this is still
     * returned for chaining.
     */
    public ScheduledPluginTask scheduleNow(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            if (task != null) {
                throw new IllegalStateException(asyncSite(nowMessageIndex, nowMessageKey ^ nowMessageMask));
            }
            task = async
                    ? plugin.getServer().getScheduler().runTaskAsynchronously(plugin, taskBody)
                    : plugin.getServer().getScheduler().runTask(plugin, taskBody);
        }
        return this;
    }

    /**
     * The delay is first converted to milliseconds by its unit. For example, 2 SECONDS becomes
     * 2000 ms, which is then divided by the tick divisor.
     */
    public ScheduledPluginTask scheduleDelayed(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (task != null) {
                throw new IllegalStateException(delaySite(delayedMessageIndex, delayedMessageKey));
            }
            task = async
                    ? plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, taskBody, unit.toMillis(delay) / asyncDelayTickMillis)
                    : plugin.getServer().getScheduler().runTaskLater(plugin, taskBody, unit.toMillis(delay) / syncDelayTickMillis);
        }
        return this;
    }

    /**
     * The delay and the period are each converted and divided on their own, so the remainder is
     * dropped from both.
     */
    public ScheduledPluginTask scheduleRepeating(JavaPlugin plugin, long delay, long period, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (task != null) {
                throw new IllegalStateException(repeatSite(repeatMessageIndex, repeatMessageKey ^ repeatMessageMask));
            }
            task = async
                    ? plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, taskBody, unit.toMillis(delay) / asyncRepeatDelayTickMillis, unit.toMillis(period) / asyncPeriodTickMillis)
                    : plugin.getServer().getScheduler().runTaskTimer(plugin, taskBody, unit.toMillis(delay) / syncRepeatDelayTickMillis, unit.toMillis(period) / syncPeriodTickMillis);
        }
        return this;
    }

    @Override
    public <T> T provide() {
        return (T) task;
    }

    @Override
    public String getCallerLocation() {
        return callerLocation;
    }

    // Looked up by name from bootstrap; decrypts and caches one table entry
    private static String a(int index, long keyPair) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the passed key with two constants into the 64-bit value used as the DES key for
        // this entry.
        long key = keyPair ^ 0x62L ^ 0x5c73228b2a68f9bfL;
        // Decrypts an entry only on its first request and serves the cache afterwards.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MenuTextDecoder.decode("", (byte) 89, 67));
            }
            // Splits the key into big-endian bytes. For position p, shifting left by p*8 and then
            // unsigned right by 56 leaves bits 63-8p down to 56-8p. For example, p = 1 takes bits
            // 55..48.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            int pos = 1;
            while (pos < 8) {
                keyBytes[pos] = (byte) (key << (pos * 8) >>> 56);
                pos++;
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secret = secretKeyFactory.generateSecret(desKeySpec);
            // The IV is eight zero bytes, the same one initStringTable uses.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            // Mode 2 is Cipher.DECRYPT_MODE; the entry is Base64 text, and its decrypted bytes are
            // read as UTF-8.
            cipher.init(2, secret, ivSpec);
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    // Links the message call sites to the string decryptor named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // Resolves the static decryptor by name and descriptor, adapts it with asType to the type
        // the caller requested, and wraps it in a MutableCallSite.
        try {
            return new MutableCallSite(lookup.findStatic(ScheduledPluginTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 28, 69),
                            ScheduledPluginTask.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Any lookup or adaptation failure is rethrown with the requested name and type in the
            // message.
            throw new RuntimeException(ErrorPrefixDecoder.decode("", (byte) 28, 66) + name
                    + ErrorDetailDecoder.decode("", (byte) 28, 70) + type.toString(), e);
        }
    }

    /**
     * Generic throw that lets checked throwables escape undeclared. The RuntimeException return
     * type lets callers write "throw rethrow(ex)" to satisfy flow analysis.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * One resolved value, or the LinkageError raised while resolving it. Cells 0, 2 and 3 hold the
     * message call sites; cell 1 holds the bootstrap handle.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray<>(4);
        }

        CallSiteCache(Object obj, LinkageError linkageError) {
            this.value = obj;
            this.error = linkageError;
        }

        static CallSiteCache keep(int i, Object obj, LinkageError linkageError) {
            // compareAndSet only replaces null, so across threads the first stored result wins.
            // The cell is reread so every caller uses that winner, even if its own result
            // differed.
            cells.compareAndSet(i, null, new CallSiteCache(obj, linkageError));
            return cells.get(i);
        }

        /**
         * A cached failure is rethrown on each use instead of retrying the link.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with (lookup, name, type). It accepts the result only if it is a
         * CallSite whose target has exactly the requested type, objArr[2]. Errors pass through
         * unchanged; other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... objArr) {
            try {
                Object invokeWithArguments = methodHandle.invokeWithArguments(objArr);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (((CallSite) invokeWithArguments).getTarget().type().equals(objArr[2])) {
                    return invokeWithArguments;
                } else {
                    throw new WrongMethodTypeException();
                }
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Requires at least two parameters with a Lookup first. The result passes through an
         * identity handle of class objArr[2], which casts it to that class.
         */
        static Object constant(MethodHandle methodHandle, Object... objArr) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object invokeWithArguments = methodHandle.invokeWithArguments(objArr);
                return MethodHandles.identity((Class<?>) objArr[2]).invoke(invokeWithArguments);
            } catch (Error e) {
                throw e;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        /**
         * Maps a reflective exception to the LinkageError of the same kind. A LinkageError cause
         * is returned as is; otherwise IncompatibleClassChangeError is the default, and the cause
         * is kept when present.
         */
        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            return (LinkageError) linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
        }

        static <T extends Throwable> RuntimeException pass(Throwable th) throws T {
            throw (T) th;
        }
    }

    /**
     * Links cell 0 on first use and caches the call site or its LinkageError. invokeExact needs
     * the call shape (int, long)String to match the target exactly, which the (String) cast and
     * the argument types ensure.
     */
    private static String repeatSite(int n, long salt) {
        int cell = 0;
        CallSiteCache cached = CallSiteCache.cells.get(cell);
        if (cached == null) {
            try {
                Object bootstrap = bootstrapHandle();
                cached = CallSiteCache.keep(cell, CallSiteCache.site((MethodHandle) bootstrap, MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(cell, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(n, salt);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    /**
     * Same linking as repeatSite, but in cell 2, so each message site resolves and fails
     * independently.
     */
    private static String delaySite(int n, long salt) {
        int cell = 2;
        CallSiteCache cached = CallSiteCache.cells.get(cell);
        if (cached == null) {
            try {
                Object bootstrap = bootstrapHandle();
                cached = CallSiteCache.keep(cell, CallSiteCache.site((MethodHandle) bootstrap, MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(cell, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(n, salt);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    /**
     * Same linking again, in cell 3, used by scheduleNow.
     */
    private static String asyncSite(int n, long salt) {
        int cell = 3;
        CallSiteCache cached = CallSiteCache.cells.get(cell);
        if (cached == null) {
            try {
                Object bootstrap = bootstrapHandle();
                cached = CallSiteCache.keep(cell, CallSiteCache.site((MethodHandle) bootstrap, MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(cell, null, err);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(n, salt);
        } catch (Throwable ex) {
            throw CallSiteCache.pass(ex);
        }
    }

    // Fills the encrypted string table
    private static void initStringTable() {
        keySeed = -208393912453762615L;
        // Same key folding and byte split as in a(), with keySeed as the input.
        long key = keySeed ^ 0x5c73228b2a68f9bfL;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (key >>> 56);
            int pos = 1;
            while (pos < 8) {
                rawKey[pos] = (byte) (key << (pos * 8) >>> 56);
                pos++;
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(rawKey));
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, ivSpec);
            // With size 1, only idx 0 runs, so case 0 fills entries 0 to 2.
            int size = 1;
            int idx = 0;
            while (idx < size) {
                switch (idx) {
                    case 0:
                        encryptedStrings[0] = EncodedEntryDecoder.decode("", (byte) 105, 70);
                        encryptedStrings[1] = PayloadTextDecoder.decode("", (byte) 105, 70);
                        encryptedStrings[2] = SegmentTextDecoder.decode("", (byte) 105, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = ChunkTextDecoder.decode("", (byte) 105, 67);
                        encryptedStrings[1] = ChunkTextDecoder.decodeAlternate("", (byte) 105, 66);
                        encryptedStrings[2] = FragmentTextDecoder.decode("", (byte) 105, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = BlockTextDecoder.decode("", (byte) 105, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = RecordTextDecoder.decode("", (byte) 105, 67);
                        break;
                    default:
                        break;
                }
                idx++;
            }
        } catch (Throwable ex) {
            throw rethrow(ex);
        }
    }

    /**
     * Cell 1 caches the bootstrap handle. Reflective failures are converted to LinkageErrors, so
     * every later call rethrows the same error.
     */
    private static MethodHandle bootstrapHandle() {
        int cell = 1;
        CallSiteCache cached = CallSiteCache.cells.get(cell);
        if (cached == null) {
            try {
                Object lookup = MethodHandles.lookup();
                MethodHandle mh = ((MethodHandles.Lookup) lookup).findStatic(ScheduledPluginTask.class, "", bootstrapType());
                cached = CallSiteCache.keep(cell, mh, null);
            } catch (ReflectiveOperationException ref) {
                cached = CallSiteCache.keep(cell, null, CallSiteCache.failure(ref));
            } catch (LinkageError err) {
                cached = CallSiteCache.keep(cell, null, err);
            }
        }
        return (MethodHandle) cached.get();
    }

    /**
     * (Lookup, String, MethodType)Object, the shape bootstrap expects.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    /**
     * (int, long)String, the shape of a() and of the invokeExact calls in the three message
     * helpers.
     */
    private static MethodType decryptType() {
        Class<?>[] params = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, params);
    }
}

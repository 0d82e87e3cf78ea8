/*
 * Wraps a Runnable or a ClientSession consumer into one Bukkit scheduler task that can be
 * scheduled once: immediately, after a delay, or repeating, on the main thread or asynchronously.
 * Each run is wrapped in ListenerRegistry taskStarted and taskFinished calls. The builder is also
 * the ClientSession passed to the consumer, and it exposes the task, the creation stack frame and
 * an online flag. Error messages for double scheduling come from strings that are decrypted lazily
 * through method-handle call sites, linked once and cached in CallLinkage cells. Class
 * initialization sets every numeric constant and the encoded-string table before any instance can
 * exist.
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

public class BukkitTaskBuilder implements ClientSession {

    private final boolean async;
    private final String creationSite;

    private final Runnable taskRunnable;
    /**
     * Null until a schedule method runs with an enabled plugin. Once set it is never cleared, so
     * it also blocks a second scheduling after disconnect.
     */
    private BukkitTask task;

    /**
     * Starts false and only disconnect changes it.
     */
    private boolean online;

    BukkitTaskBuilder(boolean async, ListenerRegistry registry, Runnable runnable) {
        // Records one frame of the caller's stack as the session origin. The index comes from a
        // static field that is set before any constructor can run; an index past the stack depth
        // would throw ArrayIndexOutOfBoundsException.
        creationSite = (new Exception()).getStackTrace()[stackIndex].toString();
        this.async = async;
        // taskFinished is in a finally block, so the registry hears that the task ended even when
        // the runnable throws.
        taskRunnable = () -> {
            try {
                registry.taskStarted(this);
                runnable.run();
            } finally {
                registry.taskFinished(this);
            }
        };
    }

    /**
     * Works like the Runnable constructor, but passes this builder to the consumer as its
     * ClientSession and reads the frame at a separate static index.
     */
    BukkitTaskBuilder(boolean async, ListenerRegistry registry, Consumer<ClientSession> consumer) {
        creationSite = (new Exception()).getStackTrace()[consumerStackIndex].toString();
        this.async = async;
        taskRunnable = () -> {
            try {
                registry.taskStarted(this);
                consumer.accept(this);
            } finally {
                registry.taskFinished(this);
            }
        };
    }

    public BukkitTaskBuilder start(JavaPlugin instance) {
        // With a disabled plugin nothing is scheduled and task stays null, so the call does
        // nothing and a later call may still schedule.
        if (instance.isEnabled()) {
            if (task != null) {
                // A builder schedules at most once across start, scheduleDelayed and
                // scheduleRepeating. The exception text is resolved through startSite.
                throw new IllegalStateException(startSite(startIndex, startKey ^ startKeyMask));
            }
            task = async ?
                    instance.getServer().getScheduler().runTaskAsynchronously(instance, taskRunnable)
                    : instance.getServer().getScheduler().runTask(instance, taskRunnable);
        }
        return this;
    }

    public BukkitTaskBuilder scheduleDelayed(JavaPlugin instance, long delay, TimeUnit unit) {
        // The delay is converted to milliseconds and divided by the async or sync divisor. Long
        // division truncates, so any delay shorter than one divisor's worth of milliseconds
        // becomes zero ticks.
        if (instance.isEnabled()) {
            if (task != null) {
                throw new IllegalStateException(delayedSite(delayedIndex & delayedIndexMask, delayedKey));
            }
            // Milliseconds are converted to server ticks
            task = async ?
                    instance.getServer().getScheduler().runTaskLaterAsynchronously(instance, taskRunnable,
                    unit.toMillis(delay) / asyncLaterDivisor)
                    : instance.getServer().getScheduler().runTaskLater(instance, taskRunnable,
                    unit.toMillis(delay) / syncLaterDivisor);
        }
        return this;
    }

    public BukkitTaskBuilder scheduleRepeating(JavaPlugin instance, long initialDelay, long delay, TimeUnit unit) {
        // The initial delay and the period each go through the same millisecond conversion, each
        // with its own divisor and the same truncation.
        if (instance.isEnabled()) {
            if (task != null) {
                throw new IllegalStateException(repeatingSite(repeatingIndex, repeatingKey));
            }
            // Milliseconds are converted to server ticks
            task = async ?
                    instance.getServer().getScheduler().runTaskTimerAsynchronously(instance, taskRunnable,
                    unit.toMillis(initialDelay) / asyncTimerDelayDivisor,
                    unit.toMillis(delay) / asyncTimerPeriodDivisor)
                    : instance.getServer().getScheduler().runTaskTimer(instance, taskRunnable,
                    unit.toMillis(initialDelay) / syncTimerDelayDivisor,
                    unit.toMillis(delay) / syncTimerPeriodDivisor);
        }
        return this;
    }


    @Override
    public void disconnect() {
        // Before any schedule call task is null, so disconnect only updates the flag.
        if (task != null) {
            task.cancel();
        }
        // online is set from a static flag rather than to false, so isOnline after disconnect
        // reports whether cancelFlag is nonzero.
        online = cancelFlag != 0;
    }

    @Override
    public <T> T task() {
        // Unchecked cast: the caller chooses T, and a mismatch surfaces as ClassCastException at
        // the caller's assignment, not here.
        return (T) task;
    }

    @Override
    public String origin() {
        return creationSite;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    private static int repeatingIndex;
    private static long startKey;
    private static long startKeyMask;
    private static long seed;
    private static int startIndex;
    private static String[] encodedStrings;
    /**
     * Integer.reverse mirrors the 32 bits of the constant. The result picks the stack frame read
     * by the Runnable constructor.
     */
    private static int stackIndex = Integer.reverse(1073741824);
    private static int cacheSize;
    private static long delayedKey;
    private static long asyncTimerPeriodDivisor;
    private static int delayedIndexMask;
    private static long repeatingKey;
    private static long syncTimerPeriodDivisor;
    private static long syncTimerDelayDivisor;
    private static long syncLaterDivisor;
    private static int cancelFlag;
    private static String[] decodedStrings;
    private static int delayedIndex;
    private static long asyncLaterDivisor;
    /**
     * Picks the stack frame read by the consumer constructor, derived the same way as stackIndex.
     */
    private static int consumerStackIndex = Integer.reverse(1073741824);
    private static long asyncTimerDelayDivisor;
    private static int encodedCount;

    // Call site target, looked up by name; decrypts and caches one string
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Folds the passed key with two constants into the 64-bit key material. The second
        // constant also derives the key in loadEncodedStrings.
        long keyBits = key ^ 0x51L ^ 0xf4608b49e73c5bb4L;
        // Each slot is decrypted once and then served from decodedStrings, so index must be valid
        // for both encodedStrings and decodedStrings.
        if (decodedStrings[index] == null) {
            Cipher decryptor;
            SecretKeyFactory secKeyFactory;
            try {
                decryptor = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A cipher or key factory that cannot be created becomes an unchecked
                // RuntimeException, so callers never see the lookup exception.
                throw new RuntimeException(CipherErrorText.decodeString("",
                        (byte) 54, 70));
            }
            // Splits keyBits big-endian into eight bytes. For i = 1, the left shift by 8 drops the
            // top byte and >>> 56 leaves the second-highest one, and so on down to the lowest.
            byte[] keyVal = new byte[8];
            keyVal[0] = (byte) (int) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyVal[i] = (byte) (int) (keyBits << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            decryptor.init(2, secKeyFactory.generateSecret(new DESKeySpec(keyVal)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64, decoded before decryption, and the plaintext is read as
            // UTF-8.
            decodedStrings[index] = new String(decryptor.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void loadEncodedStrings() {
        try {
            // The seed stays in a static field, and the DES key comes from it with the same byte
            // split used in a.
            seed = 8288442378567402944L;
            long klong = seed ^ 0xf4608b49e73c5bb4L;
            Cipher decryptor = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));

            byte[] keyVal = new byte[8];
            keyVal[0] = (byte) (int) (klong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyVal[i] = (byte) (int) (klong << i * 8 >>> 56);
            }

            decryptor.init(2, secKeyFactory.generateSecret(new DESKeySpec(keyVal)), new IvParameterSpec(new byte[8]));

            // With count at 1 the loop only reaches case 0, which fills three slots, so
            // encodedStrings needs at least three entries.
            int count = 1;
            for (int strId = 0; strId < count; strId++) {
                switch (strId) {
                    case 0:
                        encodedStrings[0] = MessageText.decodeText("", (byte) 125, 65);
                        encodedStrings[1] = SchedulerText.decodeEntry("", (byte) 125, 68);
                        encodedStrings[2] = MessageText.decodeEntry("", (byte) 125, 68);
                        break;
                    case 1:
                        encodedStrings[0] = ReserveText.decodeString("", (byte) 125, 70);
                        encodedStrings[1] = SpareText.decodeValue("", (byte) 125, 67);
                        encodedStrings[2] = BackupText.decodeMessage("", (byte) 125, 69);
                        break;
                    case 2:
                        encodedStrings[0] = ExtraText.decodeEntry("", (byte) 125, 68);
                        break;
                    case 4:
                        encodedStrings[0] = LinkErrorText.decodeName("", (byte) 125, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Any failure, checked or not, leaves through rethrow unchanged, and class
            // initialization then fails with ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    /**
     * Throws the argument as it is, while the inferred T lets the compiler treat it as unchecked.
     * The RuntimeException return type only lets callers write throw rethrow(x).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    static void cancelAll(JavaPlugin instance) {
        // Cancels every task this plugin has with the scheduler, including tasks not created
        // through this class.
        instance.getServer().getScheduler().cancelTasks(instance);
    }

    /**
     * Bootstrap for the string call sites. It finds static method a by a decoded descriptor,
     * adapts it to the requested type with asType and wraps it in a MutableCallSite. Failures
     * become a RuntimeException naming the site and its type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(BukkitTaskBuilder.class,
                    "a", MethodType.fromMethodDescriptorString(DescriptorText.decodeString("", (byte) 39, 70),
                    BukkitTaskBuilder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorText.decodeMessage("", (byte) 39, 69) + name
                    + MessageText.decodeText("", (byte) 39, 65) + type.toString(), e);
        }
    }

    private static String repeatingSite(int index, long key) {
        // Cell 0 caches this site's linkage. On first use the bootstrap runs with siteType, and a
        // LinkageError is cached as well, so every later call rethrows it instead of linking
        // again.
        CallLinkage linked = CallLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(0, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which CallLinkage.site has
            // already checked against the target type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Rethrows any Throwable from the target unchanged, including the checked crypto
            // exceptions declared by a.
            throw CallLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by the three sites. Reflective lookup failures
        // are converted into the matching LinkageError before they are cached.
        CallLinkage linked = CallLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(1,
                        MethodHandles.lookup().findStatic(BukkitTaskBuilder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallLinkage.keep(1, null, CallLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String startSite(int index, long key) {
        // Same lazy linking as repeatingSite, using cell 2.
        CallLinkage linked = CallLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(2, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static String delayedSite(int index, long key) {
        // Same lazy linking as repeatingSite, using cell 3.
        CallLinkage linked = CallLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallLinkage.keep(3, CallLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                linked = CallLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallLinkage.pass(thrown);
        }
    }

    private static final class CallLinkage {
        /**
         * Four slots: 0, 2 and 3 for the three call sites and 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<CallLinkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallLinkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet lets the first stored result win. A thread that loses the race returns
            // the winner's entry, not its own.
            cells.compareAndSet(cell, null, new CallLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A cached failure is thrown on every access, so a site that failed to link stays
                // failed.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                // Follows invokedynamic linkage rules: a result that is not a CallSite, or a
                // target whose type differs from the requested type in args[2], fails. Throwables
                // that are not Errors are wrapped in BootstrapMethodError.
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite site = (CallSite) out;
                MethodType itype = (MethodType) args[2]; // indy_type
                MethodType stype = site.getTarget().type();
                if (!stype.equals(itype)) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Runs the bootstrap and passes its result through an identity handle for the
                // class in args[2], which casts or unboxes it to that type.
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            // A LinkageError cause is returned as it is. Otherwise the exception type is mapped,
            // with later checks overriding the IncompatibleClassChangeError default, and the
            // original is attached as the cause.
            Throwable cause = ex.getCause();
            if (cause instanceof LinkageError) {
                return (LinkageError) cause;
            }
            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                result = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(ex.getMessage());
            }
            result.initCause(cause == null ? ex : cause);
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    static {
        // Every numeric constant is set here before the arrays are sized and loadEncodedStrings
        // runs, because that method writes into encodedStrings.
        startIndex = Integer.reverse(0);
        startKey = Long.reverse(262250873658171598L);
        startKeyMask = Long.reverse(-8502796096475496448L);
        // Each pair of shifts is a 32-bit rotation, and Java takes the shift distances mod 32.
        delayedIndex = (67108864 >>> 90 | 67108864 << -90) & ~0;
        delayedIndexMask = (-1 >>> 91 | -1 << ~91 + 1) & ~0;
        delayedKey = Long.reverse(-8528775598969036594L);
        asyncLaterDivisor = Long.reverse(5476377146882523136L);
        syncLaterDivisor = Long.reverse(5476377146882523136L);
        repeatingIndex = (16777216 >>> 87 | 16777216 << ~87 + 1) & ~0;
        repeatingKey = Long.reverse(-8528775598969036594L);
        asyncTimerDelayDivisor = Long.reverse(5476377146882523136L);
        asyncTimerPeriodDivisor = Long.reverse(5476377146882523136L);
        syncTimerDelayDivisor = Long.reverse(5476377146882523136L);
        syncTimerPeriodDivisor = Long.reverse(5476377146882523136L);
        cancelFlag = 131072 >>> 177 | 131072 << -177;
        cacheSize = 6144 >>> 235 | 6144 << -235;
        // 128 and ~128 + 1 (that is, -128) are both 0 mod 32, so the value stays 3, which matches
        // the three slots loadEncodedStrings fills.
        encodedCount = (3 >>> 128 | 3 << ~128 + 1) & ~0;
        // decodedStrings is the cache that a fills lazily, sized apart from the encoded table.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }
}

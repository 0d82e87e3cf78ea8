/*
 * Wraps one piece of plugin work so it can run once now, after a delay, or at a fixed rate on the
 * Paper schedulers. When a player is given it uses that player's entity scheduler; otherwise it
 * uses the async scheduler or the global region scheduler. Each constructor turns the given
 * Runnable or Consumer into a task consumer that brackets the work between tracker.track and
 * tracker.untrack. Only one schedule call per instance may succeed: scheduledTask keeps its
 * handle, which reset cancels and provide exposes. The error text for a repeated schedule call is
 * decrypted lazily by a, reached through call sites that Linkage$ links once and caches.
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
 * The instance itself is what the tracker records and what a Consumer<Scheduler> receives, so the
 * running work can reach reset and isBlocked on its own scheduler.
 */
public class PluginTaskScheduler implements Scheduler {

    // Stack frame of the code that created the scheduler.
    private static final int runnableCallerFrame = 2;
    private static final int consumerCallerFrame = 2;

    // Milliseconds per server tick.
    private static final long entityDelayDivisor = 50L;
    /**
     * Division truncates to whole ticks: 3 seconds is 3000 ms and gives 60 ticks, while 30 ms
     * gives 0 ticks.
     */
    private static final long globalDelayDivisor = 50L;
    private static final long entityFixedRateDelayDivisor = 50L;
    private static final long entityFixedRatePeriodDivisor = 50L;
    private static final long globalFixedRateDelayDivisor = 50L;
    private static final long globalFixedRatePeriodDivisor = 50L;

    /**
     * Each index picks a slot in encryptedStrings and decryptedStrings, and the paired key feeds
     * a's key derivation; Long.reverse is evaluated once at class initialization.
     */
    private static final int nowMessageIndex = 0;
    private static final long nowMessageKey = Long.reverse(-7324229599009816201L);
    private static final int delayedMessageIndex = 1;
    private static final long delayedMessageKey = Long.reverse(-7324229599009816201L);
    private static final int fixedRateMessageIndex = 2;
    private static final long fixedRateMessageKey = Long.reverse(6654943644348203383L);
    private static final long fixedRateMessageKeyMask = Long.reverse(-4179340454199820288L);

    /**
     * Assigned inside initStrings at class load.
     */
    private static long keySeed;
    /**
     * Cache filled slot by slot by a; a null slot means that message has not been decrypted yet.
     */
    private static String[] decryptedStrings = new String[3];
    /**
     * Base64 ciphertexts that initStrings stores at class load and a decodes before decrypting.
     */
    private static String[] encryptedStrings = new String[3];

    static {
        // An exception here fails initialization of the whole class, so no scheduler can be
        // created.
        initStrings();
    }

    private final Consumer<ScheduledTask> taskConsumer;
    private final boolean async;
    @Nullable
    private final Player player;
    /**
     * Frozen at construction, so it names where the scheduler was built, not where it was later
     * scheduled.
     */
    private final String callerLocation;
    /**
     * Set only by reset; the schedule methods do not check it.
     */
    private boolean cancelled;
    /**
     * Null until a schedule call reaches a scheduler, and it doubles as the guard against
     * scheduling twice.
     */
    private ScheduledTask scheduledTask;

    PluginTaskScheduler(@Nullable Player player,
                        boolean async,
                        PendingRequestTracker tracker,
                        Runnable runnable) {
        // Frame 0 is this constructor and frame 1 the method that invoked it, so index 2 is that
        // method's caller.
        this.callerLocation = new Exception().getStackTrace()[runnableCallerFrame].toString();
        this.async = async;
        this.player = player;
        // The ScheduledTask argument is ignored, which lets the retired callbacks below invoke
        // this with null; the finally block makes untrack run even when the work throws.
        this.taskConsumer =
                task -> {
                    try {
                        tracker.track(this);
                        runnable.run();
                    } finally {
                        tracker.untrack(this);
                    }
                };
    }

    PluginTaskScheduler(@Nullable Player player,
                        boolean async,
                        PendingRequestTracker tracker,
                        Consumer<Scheduler> consumer) {
        // Same frame arithmetic as the Runnable constructor: index 2 skips this constructor and
        // its direct caller.
        this.callerLocation = new Exception().getStackTrace()[consumerCallerFrame].toString();
        this.async = async;
        this.player = player;
        this.taskConsumer =
                task -> {
                    try {
                        tracker.track(this);
                        // Passing this lets the work cancel its own repeating task via reset, or
                        // read isBlocked.
                        consumer.accept(this);
                    } finally {
                        tracker.untrack(this);
                    }
                };
    }

    /**
     * Schedules the work once after delay, in delayUnit; it returns this so calls can be chained.
     */
    public PluginTaskScheduler scheduleDelayed(JavaPlugin plugin, long delay, TimeUnit delayUnit) {
        // A disabled plugin gets no task, and scheduledTask stays null, so a later call may still
        // schedule.
        if (!plugin.isEnabled()) {
            return this;
        }
        // A second successful schedule call on one instance is rejected here.
        if (scheduledTask != null) {
            throw new IllegalStateException(site$0(delayedMessageIndex, delayedMessageKey));
        }
        // The entity and global schedulers take ticks, so the delay is converted through
        // milliseconds; the async scheduler takes the delay and unit directly. The entity retired
        // callback still runs the work, with a null task, if the player entity is retired first.
        scheduledTask =
                player != null
                        ? player
                        .getScheduler()
                        .runDelayed(
                                plugin,
                                taskConsumer,
                                () -> taskConsumer.accept(null),
                                delayUnit.toMillis(delay) / entityDelayDivisor)
                        : (async
                        ? Bukkit.getAsyncScheduler().runDelayed(plugin, taskConsumer, delay, delayUnit)
                        : Bukkit.getGlobalRegionScheduler()
                        .runDelayed(
                                plugin,
                                taskConsumer,
                                delayUnit.toMillis(delay) / globalDelayDivisor));
        return this;
    }

    /**
     * Derives a DES key from keySeed, prepares a CBC cipher with an all-zero IV, and fills
     * encryptedStrings.
     */
    private static void initStrings() {
        try {
            keySeed = -1260311302436758982L;
            long key = keySeed ^ 0x5270db94e0776d79L;
            Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
            byte[] keyBytes = new byte[8];
            // Bytes are taken most significant first: a key of 0x0102030405060708 gives bytes 01
            // through 08 in order.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // With count at 1 only step 0 runs, and it fills all three slots that a later
            // decrypts.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoder.decode("\u0476\u04a5\u0474\u04ae\u0499\u0493\u0495\u048b\u04b6\u0491\u04b4\u04a3\u04a2\u0480\u0494\u0486\u04c5\u049b\u048c\u04cc\u04a9\u04ad\u0488\u049c\u04cf\u048b\u0495\u04c6\u04c9\u04d0\u04d8\u049a",
                                (byte) 47, 67);
                        encryptedStrings[1] = TextDecoder.decode("\u0476\u04a5\u0474\u04ae\u0499\u0493\u0495\u048b\u04b6\u0491\u04b4\u04a3\u04a2\u0480\u0494\u0486\u04c5\u049b\u048c\u04cc\u04a9\u04ad\u0488\u049c\u04cf\u048b\u0495\u04c6\u04c9\u04d0\u04d8\u049a",
                                (byte) 47, 67);
                        encryptedStrings[2] = LiteralDecoder.decodeAlternate("\u051f\u054e\u051d\u0557\u0542\u053c\u053e\u0534\u055f\u053a\u055d\u054c\u054b\u0529\u053d\u052f\u056e\u0544\u0535\u0575\u0552\u0556\u0531\u0545\u0578\u0534\u053e\u056f\u0572\u0579\u0581\u0543",
                                (byte) 47, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = ConstantDecoder.decode("\u0476\u04a5\u0474\u04ae\u0499\u0493\u0495\u048b\u04b6\u0491\u04b4\u04a3\u04a2\u0480\u0494\u0486\u04c5\u049b\u048c\u04cc\u04a9\u04bd\u04b0\u04a0\u04a6\u04c1\u04bf\u04aa\u0490\u04b3\u0498\u04c7",
                                (byte) 47, 67);
                        encryptedStrings[1] = TextDecoder.decodeAlternate("\u051f\u054e\u051d\u0557\u0542\u053c\u053e\u0534\u055f\u053a\u055d\u054c\u054b\u0529\u053d\u052f\u056e\u0544\u0535\u0575\u0552\u0556\u0550\u055c\u055c\u056a\u0552\u054c\u0569\u0559\u0563\u053a\u055b\u057e\u055e\u0559\u0575\u057e\u0578\u057b\u0543\u058c\u054d\u0553",
                                (byte) 47, 70);
                        encryptedStrings[2] = SymbolDecoder.decode("\u0476\u04a5\u0474\u04ae\u0499\u0493\u0495\u048b\u04b6\u0491\u04b4\u04a3\u04a2\u0480\u0494\u0486\u04c5\u049b\u048c\u04cc\u04a9\u04b9\u04a7\u04a9\u04cc\u04ab\u04a8\u04d7\u04c2\u04c8\u0492\u04ce\u04d0\u04bd\u04a7\u049d\u04d0\u04cd\u04aa\u04a1\u04ae\u04b8\u04cf\u04aa",
                                (byte) 47, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = CharDecoder.decode("\u0521\u0562\u055b\u055b\u0538\u0542\u0566\u0553\u0544\u0527\u053f\u055e\u052f\u0527\u0540\u0571\u053f\u052d\u0561\u0545\u0549\u0541\u053e\u053f",
                                (byte) 47, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = MessageDecoder.decode("\u048f\u0496\u049c\u0486\u04b7\u04b0\u048f\u047c\u04ac\u0476\u047c\u048a",
                                (byte) 47, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared$) {
            // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
            throw rethrow$(undeclared$);
        }
    }

    /**
     * Runs the work on the next opportunity of the chosen scheduler, with the same enabled check
     * and single-schedule guard as scheduleDelayed.
     */
    public PluginTaskScheduler scheduleNow(JavaPlugin plugin) {
        if (!plugin.isEnabled()) {
            return this;
        }
        if (scheduledTask != null) {
            throw new IllegalStateException(site$1(nowMessageIndex, nowMessageKey));
        }
        // The entity variant again runs the work with a null task if the player is retired before
        // it starts.
        scheduledTask =
                player != null
                        ? player.getScheduler().run(plugin, taskConsumer, () -> taskConsumer.accept(null))
                        : (async
                        ? Bukkit.getAsyncScheduler().runNow(plugin, taskConsumer)
                        : Bukkit.getGlobalRegionScheduler().run(plugin, taskConsumer));
        return this;
    }

    /**
     * Both initialDelay and period use delayUnit. For example, a period of 1 second becomes 1000
     * ms, which is 20 ticks on the entity and global schedulers.
     */
    public PluginTaskScheduler scheduleAtFixedRate(
            JavaPlugin plugin, long initialDelay, long period, TimeUnit delayUnit) {
        if (!plugin.isEnabled()) {
            return this;
        }
        if (scheduledTask != null) {
            // The key is combined with its mask by XOR at call time before reaching a.
            throw new IllegalStateException(
                    site$2(fixedRateMessageIndex, fixedRateMessageKey ^ fixedRateMessageKeyMask));
        }
        scheduledTask =
                player != null
                        ? player.getScheduler()
                        .runAtFixedRate(
                                plugin,
                                taskConsumer,
                                () -> taskConsumer.accept(null),
                                delayUnit.toMillis(initialDelay) / entityFixedRateDelayDivisor,
                                delayUnit.toMillis(period) / entityFixedRatePeriodDivisor)
                        : (async
                        ? Bukkit.getAsyncScheduler()
                        .runAtFixedRate(plugin, taskConsumer, initialDelay, period, delayUnit)
                        : Bukkit.getGlobalRegionScheduler()
                        .runAtFixedRate(
                                plugin,
                                taskConsumer,
                                delayUnit.toMillis(initialDelay) / globalFixedRateDelayDivisor,
                                delayUnit.toMillis(period) / globalFixedRatePeriodDivisor));
        return this;
    }

    /**
     * Cancels every task the plugin has on the async and global region schedulers; tasks on player
     * entity schedulers are not covered by these two calls.
     */
    static void cancelAllTasks(JavaPlugin plugin) {
        Bukkit.getAsyncScheduler().cancelTasks(plugin);
        Bukkit.getGlobalRegionScheduler().cancelTasks(plugin);
    }

    /**
     * The flag is set even when nothing was scheduled, so isBlocked reports true after any reset.
     */
    @Override
    public void reset() {
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
        cancelled = true;
    }

    // Decrypts and caches the string stored at the given index.
    private static String a(int i, long l) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The low byte is XORed with 0x63 and the rest with the same mask initStrings uses, then
        // split into key bytes as there.
        long key = l ^ 0x63L ^ 0x5270db94e0776d79L;
        // Each slot is decrypted at most once per successful call; later calls return the cached
        // string.
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
                keyFactory = SecretKeyFactory.getInstance("DES");
            } catch (Exception e) {
                // A missing cipher or key factory is turned into an unchecked exception.
                throw new RuntimeException(MessageDecoder.decodeAlternate("\u01ac\u01b9\u01b8\u017b\u01bb\u01b7\u01b2\u01bb\u01c6\u01b5\u0182\u01b5\u01c3\u01ca\u01c0\u01ba\u01c8\u01ce\u018a\u0510\u050e\u0515\u0521\u051b\u0512\u04fd\u04f6\u0522\u0521\u051e",
                        (byte) 101, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (key << j * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64 text is decoded to bytes, decrypted with PKCS5 padding removed, and read as
            // UTF-8.
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    /**
     * Reflects only reset, not whether the task finished or ever ran.
     */
    @Override
    public boolean isBlocked() {
        return cancelled;
    }

    @Override
    public String getCallerLocation() {
        return callerLocation;
    }

    /**
     * The cast is unchecked: it yields null before a successful schedule, and a caller expecting
     * another type gets a ClassCastException at its own assignment.
     */
    @Override
    @SuppressWarnings({"unchecked"})
    public <T> T provide() {
        return (T) scheduledTask;
    }

    // Bootstrap that links a call site to the string decryption method.
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds static a by its descriptor, adapts it to the requested type with asType, and
            // wraps it in a MutableCallSite, which Linkage$.site then checks.
            return new MutableCallSite(lookup.findStatic(PluginTaskScheduler.class, "a",
                    MethodType.fromMethodDescriptorString(LiteralDecoder.decode("\u043a\u045c\u045e\u043e\u0462\u0481\u0479\u048f\u047b\u044a\u0488\u047e\u048c\u0486\u044f\u0474\u0496\u0495\u048d\u0493\u048d\u0462",
                            (byte) 31, 67), PluginTaskScheduler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type, plus the original cause.
            throw new RuntimeException(ErrorTextDecoder.decode("\u0475\u0482\u0481\u0444\u0484\u0480\u047b\u0484\u048f\u047e\u044b\u047e\u048c\u0493\u0489\u0483\u0491\u0497\u0453\u07d9\u07d7\u07de\u07ea\u07e4\u07db\u07c6\u07bf\u07eb\u07ea\u07e7\u046a",
                    (byte) 31, 67) + name + ErrorTextDecoder.decodeAlternate("\u00f7", (byte) 31, 66)
                    + type.toString(), e);
        }
    }

    /**
     * T is inferred as RuntimeException at the call site, so a checked throwable escapes
     * undeclared; the return type lets callers write throw rethrow$(...) so the compiler sees the
     * path end.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Supplies the scheduleDelayed message. Cell 0 holds the call site; the first call links it,
     * and any LinkageError is cached so later calls fail the same way.
     */
    private static String site$0(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(0);
        if (linked == null) {
            try {
                // The name is used by c only in its error message.
                linked = Linkage$.keep(0, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e80", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact (int, long)String type, which Linkage$.site has already
            // checked against type$1.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Looks up c as the bootstrap handle once and caches it in cell 1; reflective failures are
     * turned into LinkageErrors so they can be cached like linkage errors.
     */
    private static MethodHandle handle$0() {
        Linkage$ linked = Linkage$.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage$.keep(1,
                        MethodHandles.lookup()
                                .findStatic(PluginTaskScheduler.class, "c", type$0()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage$.keep(1, null, Linkage$.failure(error));
            } catch (LinkageError error) {
                linked = Linkage$.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * The bootstrap signature, (Lookup, String, MethodType)Object, matching c.
     */
    private static MethodType type$0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * The (int, long)String signature shared by a and all three call sites.
     */
    private static MethodType type$1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same linking as site$0, but for the scheduleNow message and using cell 2.
     */
    private static String site$1(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage$.keep(2, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e80", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Same linking as site$0, but for the scheduleAtFixedRate message and using cell 3.
     */
    private static String site$2(int p0, long p1) {
        Linkage$ linked = Linkage$.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage$.keep(3, Linkage$.site(handle$0(), MethodHandles.lookup(), "\u3e80", type$1()), null);
            } catch (LinkageError error) {
                linked = Linkage$.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage$.pass(thrown);
        }
    }

    /**
     * Holds either a linked value or the error from linking it, in a fixed set of four cells
     * shared by the site and handle methods.
     */
    private static final class Linkage$ {
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first writer win; a thread that loses the race discards its own
         * result and returns the stored one.
         */
        static Linkage$ keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        /**
         * A stored error is thrown again on every call, so a failed link is never retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are the lookup, name and type, so index 2 is the type the target must match
         * exactly.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Exceptions thrown inside the try, such as this ClassCastException, reach the
                // Throwable catch and come out as a BootstrapMethodError; Errors pass through
                // unchanged.
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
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
         * parameters. It then passes the result through an identity handle of the class in
         * arguments[2], which casts the result to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * A cause that is already a LinkageError is returned as is. Otherwise
         * IllegalAccessException, NoSuchMethodException and NoSuchFieldException map to their
         * Error counterparts, and any other reflective exception maps to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException thrown) {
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
            // The cause chain points at the underlying cause when there is one, or else at the
            // reflective exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrow$: the throwable propagates unchanged without being
         * declared.
         */
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

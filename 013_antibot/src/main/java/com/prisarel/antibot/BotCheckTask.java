/*
 * Wraps a Runnable as a Task and hands it to one of two scheduler objects taken from Bukkit,
 * chosen by the async flag, then cancels it through the handle the scheduler returns. The static
 * block fetches both schedulers once and looks up their cancel, run, delayed and repeating methods
 * reflectively. The method names and error messages come from accessor methods that each link a
 * call site lazily, cache it in a Linkage cell, and call its (int, long) -> String target. That
 * target reads a sixteen-entry table of Base64 DES ciphertexts that initStrings fills. Each
 * schedule method throws once a handle is set, and reset cancels the handle and marks the task
 * closed.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Method;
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

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * One instance owns one runnable and at most one scheduler handle. Which scheduler it uses is
 * fixed at construction by the async flag.
 */
public class BotCheckTask implements Task {
    // key passed to every lookup in the encrypted string table
    private static final long STRING_KEY = Long.reverse(8722350717758350361L);

    /**
     * Cache of plain strings indexed like encrypted. A null entry means that index has not been
     * decrypted yet.
     */
    private static String[] decrypted;
    /**
     * Base64 ciphertexts for indexes 0 to 15, filled by initStrings before any lookup reads them.
     */
    private static String[] encrypted;
    /**
     * Assigned in initStrings and combined there by XOR into the DES key material.
     */
    private static long seed;

    /**
     * Scheduler instance returned by a no-argument static method of Bukkit. It is resolved once
     * and is the receiver for the schedulerCancel, schedulerRun, schedulerDelayed and
     * schedulerRepeating methods.
     */
    private static final Object scheduler;
    /**
     * Second scheduler, used when async is true. Its delayed and repeating methods take a
     * TimeUnit, so times are passed through without conversion to ticks.
     */
    private static final Object asyncScheduler;
    /**
     * The Method fields are looked up on the runtime class of the scheduler objects, not on an
     * interface. A scheduler implementation lacking a method with the exact parameter list makes
     * class initialisation fail.
     */
    private static final Method asyncCancel;
    private static final Method schedulerCancel;
    private static final Method asyncRun;
    private static final Method schedulerRun;
    private static final Method asyncDelayed;
    private static final Method schedulerDelayed;
    private static final Method asyncRepeating;
    private static final Method schedulerRepeating;

    /**
     * Selects the scheduler pair for every schedule call. isReady reports its negation.
     */
    private final boolean async;
    private final Runnable task;
    /**
     * Object returned by the scheduler call. Non-null means this instance was scheduled, and reset
     * uses it to cancel.
     */
    private Object handle;
    /**
     * Becomes true only in reset.
     */
    private boolean closed;

    static {
        // Both arrays must exist before initStrings writes encrypted and before any lookup writes
        // into decrypted.
        decrypted = new String[16];
        encrypted = new String[16];
        // This call must come before the name lookups below, because every lookup reads from the
        // encrypted table this fills.
        initStrings();
        try {
            // Each lookup in this block passes its own table index, 5 through 15, always with
            // STRING_KEY. Indexes 0 to 4 are left to the instance methods' messages.
            scheduler = MyQuery.invokeStatic(MyQuery.getDeclaredMethodAccessible(Bukkit.class,
                    schedulerGetterName(5, STRING_KEY), new Class[0]), new Object[0]);
            asyncScheduler = MyQuery.invokeStatic(MyQuery.getDeclaredMethodAccessible(Bukkit.class,
                    asyncSchedulerGetterName(6, STRING_KEY), new Class[0]), new Object[0]);
            // The scheduler fields assigned just above must be set first, because the method
            // lookups read them through the getters.
            asyncCancel = MyQuery.getDeclaredMethodAccessible(getAsyncScheduler().getClass(),
                    asyncCancelName(7, STRING_KEY), new Class[]{Plugin.class});
            schedulerCancel = MyQuery.getDeclaredMethodAccessible(getScheduler().getClass(),
                    schedulerCancelName(8, STRING_KEY), new Class[]{Plugin.class});
            asyncRun = MyQuery.getDeclaredMethodAccessible(getAsyncScheduler().getClass(),
                    asyncRunName(9, STRING_KEY), new Class[]{Plugin.class, Consumer.class});
            schedulerRun = MyQuery.getDeclaredMethodAccessible(getScheduler().getClass(),
                    schedulerRunName(10, STRING_KEY), new Class[]{Plugin.class, Consumer.class});
            asyncDelayed = MyQuery.getDeclaredMethodAccessible(getAsyncScheduler().getClass(),
                    asyncDelayedName(11, STRING_KEY),
                    new Class[]{Plugin.class, Consumer.class, long.class, TimeUnit.class});
            schedulerDelayed = MyQuery.getDeclaredMethodAccessible(getScheduler().getClass(),
                    schedulerDelayedName(12, STRING_KEY),
                    new Class[]{Plugin.class, Consumer.class, long.class});
            asyncRepeating = MyQuery.getDeclaredMethodAccessible(getAsyncScheduler().getClass(),
                    asyncRepeatingName(13, STRING_KEY),
                    new Class[]{Plugin.class, Consumer.class, long.class, long.class, TimeUnit.class});
            schedulerRepeating = MyQuery.getDeclaredMethodAccessible(getScheduler().getClass(),
                    schedulerRepeatingName(14, STRING_KEY),
                    new Class[]{Plugin.class, Consumer.class, long.class, long.class});
        } catch (ReflectiveOperationException e) {
            // Any reflective failure is wrapped here. Thrown from a static initializer, it
            // surfaces as ExceptionInInitializerError, and later uses of the class fail with
            // NoClassDefFoundError.
            throw new RuntimeException(initFailureMessage(15, STRING_KEY), e);
        }
    }

    /**
     * The consumer receives this task itself, so the callback can call reset on its own task from
     * inside its run.
     */
    BotCheckTask(boolean async, Consumer<Task> consumer) {
        this.async = async;
        this.task = () -> consumer.accept(this);
    }

    BotCheckTask(boolean async, Runnable task) {
        this.async = async;
        this.task = task;
    }

    /**
     * Runs the task once after a delay. If the plugin is disabled, nothing is scheduled and handle
     * stays null, so a later call can still schedule. If a handle is already set, it throws
     * IllegalStateException with message index 1.
     */
    public BotCheckTask scheduleDelayed(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (handle != null) {
                throw new IllegalStateException(delayedScheduledMessage(1, STRING_KEY));
            }
            if (async) {
                Object[] arguments = new Object[4];
                arguments[0] = plugin;
                // The scheduler passes its own task object to this consumer, which ignores it and
                // runs the wrapped task.
                arguments[1] = (Consumer<Object>) scheduledTask -> task.run();
                arguments[2] = delay;
                arguments[3] = unit;
                handle = MyQuery.invoke(asyncDelayed, getAsyncScheduler(), arguments);
            } else {
                Object[] arguments = new Object[3];
                arguments[0] = plugin;
                arguments[1] = (Consumer<Object>) scheduledTask -> task.run();
                // milliseconds to server ticks
                arguments[2] = unit.toMillis(delay) / 50L;
                handle = MyQuery.invoke(schedulerDelayed, getScheduler(), arguments);
            }
        }
        return this;
    }

    @Override
    public boolean isReady() {
        return !async;
    }

    // bootstrap method for the string call sites; binds them to a(int, long)
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(BotCheckTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringPool.lookup("", (byte) 97, 67),
                    BotCheckTask.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(TextPool.fetch("", (byte) 97, 68) + name + DataPool.load("", (byte) 97, 70)
                    + type.toString(), e);
        }
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /**
     * Cancels every task of the plugin on both schedulers, async first. It does not touch any
     * instance's handle or closed flag, so isClosed still reports false for those instances.
     */
    static void cancelTasks(JavaPlugin plugin) {
        Object[] asyncArguments = new Object[1];
        asyncArguments[0] = plugin;
        MyQuery.invoke(asyncCancel, getAsyncScheduler(), asyncArguments);
        Object[] arguments = new Object[1];
        arguments[0] = plugin;
        MyQuery.invoke(schedulerCancel, getScheduler(), arguments);
    }

    // decrypts and caches one entry of the string table
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's key is mixed by XOR with fixed values to give the 64 bits that become the
        // DES key bytes.
        long desKey = key ^ 0x34L ^ 0x1b982ed57db9ebdL;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The original exception is not attached, so the cause of a failed getInstance is
                // lost here.
                throw new RuntimeException(ValuePool.read("", (byte) 126, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            // Byte i is the i-th byte from the most significant end. For desKey
            // 0x0102030405060708, shifting left by 24 and then right by 56 gives keyBytes[3] =
            // 0x04.
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE. The IV is a fresh eight-byte array.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Stores the result so later calls for this index skip both Base64 decoding and
            // decryption.
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])),
                    StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    /**
     * Submits the task through the run method, which takes no delay or period argument. It has the
     * same disabled-plugin and already-scheduled rules as scheduleDelayed, using message index 0.
     */
    public BotCheckTask scheduleRepeating(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            if (handle != null) {
                throw new IllegalStateException(runScheduledMessage(0, STRING_KEY));
            }
            if (async) {
                Object[] arguments = new Object[2];
                arguments[0] = plugin;
                arguments[1] = (Consumer<Object>) scheduledTask -> task.run();
                handle = MyQuery.invoke(asyncRun, getAsyncScheduler(), arguments);
            } else {
                Object[] arguments = new Object[2];
                arguments[0] = plugin;
                arguments[1] = (Consumer<Object>) scheduledTask -> task.run();
                handle = MyQuery.invoke(schedulerRun, getScheduler(), arguments);
            }
        }
        return this;
    }

    @Override
    public <T> T getTaskHandle() {
        return (T) handle;
    }

    /**
     * Sets seed, prepares a cipher the same way as a(int, long), and fills all sixteen encrypted
     * entries from the pool classes. It must finish before any lookup, which the static block
     * ensures by calling it first.
     */
    private static void initStrings() {
        try {
            seed = -7483792549342072662L;
            long desKey = seed ^ 0x1b982ed57db9ebdL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passes at 1, the loop body runs once with pass 0, so case 0 is the branch that
            // fills the table.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encrypted[0] = EntryPool.load("",
                                (byte) 121, 70);
                        encrypted[1] = LinePool.resolve("",
                                (byte) 121, 66);
                        encrypted[2] = WordPool.decode("",
                                (byte) 121, 65);
                        encrypted[3] = LinePool.resolve("",
                                (byte) 121, 66);
                        encrypted[4] = TokenPool.resolve("",
                                (byte) 121, 66);
                        encrypted[5] = CodePool.load("",
                                (byte) 121, 70);
                        encrypted[6] = BlockPool.read("",
                                (byte) 121, 69);
                        encrypted[7] = ChunkPool.fetch("",
                                (byte) 121, 68);
                        encrypted[8] = PiecePool.decode("",
                                (byte) 121, 65);
                        encrypted[9] = PartPool.decode("",
                                (byte) 121, 65);
                        encrypted[10] = BlockPool.fetch("",
                                (byte) 121, 68);
                        encrypted[11] = RecordPool.read("",
                                (byte) 121, 69);
                        encrypted[12] = DataPool.decode("",
                                (byte) 121, 65);
                        encrypted[13] = RecordPool.decode("",
                                (byte) 121, 65);
                        encrypted[14] = RecordPool.load("",
                                (byte) 121, 70);
                        encrypted[15] = BlockPool.decode("",
                                (byte) 121, 65);
                        break;
                    case 1:
                        encrypted[0] = FieldPool.lookup("",
                                (byte) 121, 67);
                        encrypted[1] = RecordPool.resolve("",
                                (byte) 121, 66);
                        encrypted[2] = ItemPool.resolve("",
                                (byte) 121, 66);
                        encrypted[3] = TextPool.resolve("",
                                (byte) 121, 66);
                        encrypted[4] = TextPool.load("",
                                (byte) 121, 70);
                        encrypted[5] = SegmentPool.read("",
                                (byte) 121, 69);
                        encrypted[6] = FragmentPool.read("",
                                (byte) 121, 69);
                        encrypted[7] = FragmentPool.fetch("",
                                (byte) 121, 68);
                        encrypted[8] = CellPool.decode("",
                                (byte) 121, 65);
                        encrypted[9] = RecordPool.lookup("",
                                (byte) 121, 67);
                        encrypted[10] = PartPool.lookup("",
                                (byte) 121, 67);
                        encrypted[11] = CodePool.decode("",
                                (byte) 121, 65);
                        encrypted[12] = ChunkPool.read("",
                                (byte) 121, 69);
                        encrypted[13] = SlotPool.load("",
                                (byte) 121, 70);
                        encrypted[14] = UnitPool.read("",
                                (byte) 121, 69);
                        encrypted[15] = ElementPool.lookup("",
                                (byte) 121, 67);
                        break;
                    case 2:
                        encrypted[0] = WordPool.decode("",
                                (byte) 121, 65);
                        break;
                    case 4:
                        encrypted[0] = SymbolPool.fetch("",
                                (byte) 121, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            // Every Throwable, checked crypto exceptions included, is rethrown as is rather than
            // wrapped.
            throw rethrow(undeclared);
        }
    }

    @Override
    public void reset() {
        if (handle != null) {
            try {
                MyQuery.invokeMethod(MyQuery.getDeclaredMethodAccessible(handle.getClass(),
                        cancelMethodName(3, STRING_KEY), new Class[0]), handle, new Object[0]);
            } catch (ReflectiveOperationException e) {
                // Message index 4 is used here, and the reflective exception is kept as the cause.
                throw new RuntimeException(cancelFailureMessage(4, STRING_KEY), e);
            }
        }
        closed = true;
    }

    /**
     * Repeats the task with an initial delay and a period in the given unit, under the same guards
     * as the other schedule methods, using message index 2.
     */
    public BotCheckTask scheduleRange(JavaPlugin plugin, long delay, long period, TimeUnit unit) {
        if (plugin.isEnabled()) {
            if (handle != null) {
                throw new IllegalStateException(repeatingScheduledMessage(2, STRING_KEY));
            }
            if (async) {
                Object[] arguments = new Object[5];
                arguments[0] = plugin;
                arguments[1] = (Consumer<Object>) scheduledTask -> task.run();
                arguments[2] = delay;
                arguments[3] = period;
                arguments[4] = unit;
                handle = MyQuery.invoke(asyncRepeating, getAsyncScheduler(), arguments);
            } else {
                Object[] arguments = new Object[4];
                arguments[0] = plugin;
                arguments[1] = (Consumer<Object>) scheduledTask -> task.run();
                // milliseconds to server ticks
                arguments[2] = unit.toMillis(delay) / 50L;
                // For example, a 5-second period gives 5000 / 50 = 100 ticks, and a delay of 0
                // stays 0 ticks.
                arguments[3] = unit.toMillis(period) / 50L;
                handle = MyQuery.invoke(schedulerRepeating, getScheduler(), arguments);
            }
        }
        return this;
    }

    @Override
    public Runnable getRunnable() {
        return task;
    }

    /**
     * Returns the scheduler resolved in the static block. It is null only while that block is
     * still running.
     */
    private static Object getScheduler() {
        return scheduler;
    }

    private static Object getAsyncScheduler() {
        return asyncScheduler;
    }

    /**
     * Throws its argument unchanged. The unchecked cast to the erased T lets a checked exception
     * escape without a throws clause, and the RuntimeException return type lets callers write
     * throw rethrow(x) so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Uses cell 0, and static init passes index 5. On first use it links a call site through
     * bootstrapHandle and caches either the site or the LinkageError, so a failed link rethrows
     * the same error on every later call. Throwables from the target pass through unchanged.
     */
    private static String schedulerGetterName(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The fourth argument, siteType, lands in arguments[2] inside Linkage.site, which
                // compares the new target's type against it.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the call's shape to be exactly (int, long) -> String. The String
            // cast and the primitive arguments supply that shape, and any mismatch throws
            // WrongMethodTypeException.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Uses cell 1, which is reserved for the bootstrap handle shared by all accessors. It finds a
     * static method of this class with bootstrapType's signature. A ReflectiveOperationException
     * is turned into a LinkageError by Linkage.failure so it can be cached like link errors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(BotCheckTask.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Builds (Lookup, String, MethodType) -> Object, the same signature c declares.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Builds (int, long) -> String, the type every accessor's invokeExact call uses.
     */
    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same pattern as schedulerGetterName, using cell 2. Static init passes index 6.
     */
    private static String asyncSchedulerGetterName(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 3, index 7, for the async cancel method name.
     */
    private static String asyncCancelName(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 4, index 8, for the sync cancel method name.
     */
    private static String schedulerCancelName(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 5, index 9, for the async run method name.
     */
    private static String asyncRunName(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 6, index 10.
     */
    private static String schedulerRunName(int index, long key) {
        Linkage linked = Linkage.cells.get(6);
        if (linked == null) {
            try {
                linked = Linkage.keep(6, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 7, index 11, for the async delayed method that takes a TimeUnit.
     */
    private static String asyncDelayedName(int index, long key) {
        Linkage linked = Linkage.cells.get(7);
        if (linked == null) {
            try {
                linked = Linkage.keep(7, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 8, index 12, for the sync delayed method that takes ticks.
     */
    private static String schedulerDelayedName(int index, long key) {
        Linkage linked = Linkage.cells.get(8);
        if (linked == null) {
            try {
                linked = Linkage.keep(8, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 9, index 13.
     */
    private static String asyncRepeatingName(int index, long key) {
        Linkage linked = Linkage.cells.get(9);
        if (linked == null) {
            try {
                linked = Linkage.keep(9, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(9, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 10, index 14.
     */
    private static String schedulerRepeatingName(int index, long key) {
        Linkage linked = Linkage.cells.get(10);
        if (linked == null) {
            try {
                linked = Linkage.keep(10, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(10, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 11, index 15, read only if the static block catches a reflective failure.
     */
    private static String initFailureMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(11);
        if (linked == null) {
            try {
                linked = Linkage.keep(11, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(11, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 12, index 1, read by scheduleDelayed when a handle is already set.
     */
    private static String delayedScheduledMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(12);
        if (linked == null) {
            try {
                linked = Linkage.keep(12, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(12, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 13, index 0, read by scheduleRepeating when a handle is already set.
     */
    private static String runScheduledMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(13);
        if (linked == null) {
            try {
                linked = Linkage.keep(13, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(13, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 14, index 3. It gives the name of the cancel method reset looks up on the handle.
     */
    private static String cancelMethodName(int index, long key) {
        Linkage linked = Linkage.cells.get(14);
        if (linked == null) {
            try {
                linked = Linkage.keep(14, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(14, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 15, index 4, for reset's failure message.
     */
    private static String cancelFailureMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(15);
        if (linked == null) {
            try {
                linked = Linkage.keep(15, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(15, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 16, index 2, read by scheduleRange. It is the last of the 17 cells.
     */
    private static String repeatingScheduledMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(16);
        if (linked == null) {
            try {
                linked = Linkage.keep(16, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(16, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // lazily linked call sites, one cell per site
    private static final class Linkage {
        /**
         * Cell 1 holds the bootstrap handle and cells 0 and 2 to 16 hold one call site each, so
         * the array length must cover index 16.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(17);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet lets the first stored result win. A thread that lost a race discards its
         * own result and returns the one already stored, so every caller sees the same object.
         */
        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows the cached error on every call, so a failed link never retries.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals that type. Errors pass through unchanged, and any other Throwable is wrapped
         * in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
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
         * Requires a bootstrap whose first of at least two parameters is a Lookup. Its result is
         * passed through identity for the class in arguments[2], which converts or checks it
         * against that type.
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
         * Turns a reflective exception into a cacheable LinkageError. A LinkageError cause is
         * returned as is. Otherwise IllegalAccessException maps to IllegalAccessError,
         * NoSuchMethodException to NoSuchMethodError, NoSuchFieldException to NoSuchFieldError,
         * and anything else to IncompatibleClassChangeError.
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
            // The cause is the original cause when present, else the exception itself. A causeless
            // NoSuchMethodException therefore becomes a NoSuchMethodError caused by that
            // exception.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as the outer rethrow. It lets accessors propagate a target's
         * Throwable without declaring or wrapping it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

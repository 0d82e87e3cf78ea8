/*
 * Wraps a Runnable or a Consumer in a task that registers itself with a PendingTracker while it
 * runs, and schedules it once, after a delay, or repeatedly on the Velocity scheduler of a
 * VelocityLoader. Each instance holds at most one ScheduledTask, so a second schedule call throws
 * IllegalStateException, whose message comes from an encrypted string table. The static
 * initializer fills that table, and each message helper lazily links a call site, cached in a
 * Linkage cell, whose target decrypts and caches one entry on first use. The Verifiable methods
 * expose the origin, task, active state and enabled flag.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;
import com.velocitypowered.api.scheduler.ScheduledTask;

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

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * Lombok generates a package-private constructor over the final fields without initializers,
 * action and origin, next to the two tracker-based constructors below.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class ScheduledLoaderTask implements Verifiable {
    /**
     * The tracker-based constructors set this to a wrapper, so the tracker sees the task only
     * while the user code is running.
     */
    private final Runnable action;
    private static int repeatingIndexBits;
    private static int delayedIndexBits;
    private static int activeFlag;
    private static int runnableCallerFrame = Integer.reverse(1073741824);
    private static int enabledFlag;
    private static long tableSeed;
    private static long repeatingKey;
    private static int consumerCallerFrame = 1073741824 >>> 157 | 1073741824 << -157;
    private static int immediateIndexMask;
    // Encrypted message table, filled by loadEncodedStrings()
    private static String[] encodedStrings;
    private static int delayedIndexMask;
    private static int decodedCount;
    private static long delayedKey;
    // Decrypted messages, filled lazily by a(int, long)
    private static String[] decodedStrings;
    private static int immediateIndexBits = Integer.reverse(0);
    private static int repeatingIndexMask;
    /**
     * Caller location as text, taken from a fixed frame of a fresh stack trace at construction.
     */
    private final String origin;
    /**
     * Null until one of the schedule methods succeeds; it is never reset to null, which is what
     * makes scheduling one-shot.
     */
    private ScheduledTask task;
    private static long immediateKey;
    private static int encodedCount;
    private boolean active;

    static {
        // The index, mask and key fields set here are combined in the schedule methods as bits &
        // mask to pick a table entry, with the key passed as the seed for decryption.
        immediateIndexMask = (-1 >>> 47 | -1 << -47) & ~0;
        immediateKey = Long.reverse(-8928419012687831973L);
        delayedIndexBits = Integer.reverse(Integer.MIN_VALUE);
        delayedIndexMask = -1 >>> 191 | -1 << ~191 + 1;
        delayedKey = Long.reverse(-8928419012687831973L);
        repeatingIndexBits = Integer.reverse(1073741824);
        repeatingIndexMask = Integer.reverse(-1);
        repeatingKey = Long.reverse(-8928419012687831973L);
        enabledFlag = Integer.reverse(Integer.MIN_VALUE);
        activeFlag = (2097152 >>> 117 | 2097152 << ~117 + 1) & ~0;
        decodedCount = (1572864 >>> 147 | 1572864 << -147) & ~0;
        encodedCount = (201326592 >>> 26 | 201326592 << -26) & ~0;
        // Both arrays must be sized before loadEncodedStrings runs, because it writes into
        // encodedStrings by index.
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    @Override
    public void reset() {
        // Cancelling leaves task non-null, so any schedule call after reset still throws
        // IllegalStateException.
        active = activeFlag != 0;
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * The delay is in timeUnit; the action runs once when it expires.
     */
    public ScheduledLoaderTask scheduleDelayed(VelocityLoader loader, long delay, TimeUnit timeUnit) {
        if (task != null) {
            // The message is built only on this failure path, so decryption cost is paid once,
            // when a second schedule is first attempted.
            throw new IllegalStateException(delayedMessage(delayedIndexBits & delayedIndexMask, delayedKey));
        }
        task = loader.getServer().getScheduler().buildTask(loader, action).delay(delay, timeUnit).schedule();
        return this;
    }

    // Bootstrap for the message call sites; binds the static decryptor a(int, long) by name
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ScheduledLoaderTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("",
                    (byte) 25, 65), ScheduledLoaderTask.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.resolve("",
                    (byte) 25, 66) + name + CallTypeText.expand("", (byte) 25, 68)
                    + type.toString(), e);
        }
    }

    /**
     * Records the origin and builds an action that hands this task to the consumer, so the
     * consumer can inspect or reset its own task.
     */
    ScheduledLoaderTask(PendingTracker tracker, Consumer<Verifiable> consumer) {
        origin = new Exception().getStackTrace()[consumerCallerFrame].toString();
        action = () -> {
            try {
                tracker.register(this);
                // unregister sits in finally, so the tracker is cleared even when the consumer
                // throws; the exception still propagates to the scheduler.
                consumer.accept(this);
            } finally {
                tracker.unregister(this);
            }
        };
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public <T> T getTask() {
        // Unchecked cast: a caller asking for the wrong type gets a ClassCastException at its own
        // assignment, not here.
        return (T) task;
    }

    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The seed is mixed with two constants to form the 64-bit key; different seeds for the
        // same index would decrypt with different keys, but the first result is cached per index.
        long key = seed ^ 0x66L ^ 0x806cd7eec7829a18L;
        // Cache check: each index is decrypted at most once, later calls return the stored String.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.lookup("",
                        (byte) 1, 70));
            }
            // The key is split big-endian into eight bytes for DESKeySpec, e.g. key
            // 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                // Shifting left by position*8 then unsigned right by 56 isolates one byte; for
                // position 1 it keeps bits 48 to 55.
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an eight-byte IV; each entry is
            // Base64-decoded before decryption and the plaintext is read as UTF-8.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void loadEncodedStrings() {
        try {
            // Stored statically and mixed with the same constant that a(int, long) uses, so the
            // key derivation matches between the two.
            tableSeed = -2721397457110439865L;
            long key = tableSeed ^ 0x806cd7eec7829a18L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With passes set to 1 the loop runs once and takes case 0, which fills indices 0 to 2
            // of encodedStrings.
            int passes = 1;
            for (int pass = 0; pass < passes; pass++) {
                switch (pass) {
                    case 0:
                        encodedStrings[0] = FirstEntryText.decode("",
                                (byte) 121, 65);
                        encodedStrings[1] = SecondEntryText.lookup("",
                                (byte) 121, 70);
                        encodedStrings[2] = ThirdEntryText.lookup("",
                                (byte) 121, 70);
                        break;
                    case 1:
                        encodedStrings[0] = AlternateFirstEntryText.decode("",
                                (byte) 121, 65);
                        encodedStrings[1] = AlternateSecondEntryText.lookup("",
                                (byte) 121, 70);
                        encodedStrings[2] = ThirdEntryText.resolve("",
                                (byte) 121, 66);
                        break;
                    case 2:
                        encodedStrings[0] = LateEntryText.resolve("",
                                (byte) 121, 66);
                        break;
                    case 4:
                        encodedStrings[0] = DescriptorText.unpack("",
                                (byte) 121, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Rethrows any failure unchanged, including checked crypto exceptions, so class
            // initialization fails with the original cause.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Schedules the action to run once as soon as the scheduler picks it up.
     */
    public ScheduledLoaderTask schedule(VelocityLoader loader) {
        if (task != null) {
            throw new IllegalStateException(immediateMessage(immediateIndexBits & immediateIndexMask, immediateKey));
        }
        task = loader.getServer().getScheduler().buildTask(loader, action).schedule();
        return this;
    }

    /**
     * The first run waits delay, then the action repeats every interval, both in timeUnit.
     */
    public ScheduledLoaderTask scheduleRepeating(VelocityLoader loader, long delay, long interval,
            TimeUnit timeUnit) {
        if (task != null) {
            throw new IllegalStateException(repeatingMessage(repeatingIndexBits & repeatingIndexMask, repeatingKey));
        }
        task = loader.getServer().getScheduler().buildTask(loader, action).delay(delay, timeUnit)
                .repeat(interval, timeUnit).schedule();
        return this;
    }

    ScheduledLoaderTask(PendingTracker tracker, Runnable runnable) {
        // Same wrapping as the consumer constructor, but runs a plain Runnable; the frame index
        // read here is a separate field from the one used there.
        origin = new Exception().getStackTrace()[runnableCallerFrame].toString();
        action = () -> {
            try {
                tracker.register(this);
                runnable.run();
            } finally {
                tracker.unregister(this);
            }
        };
    }

    @Override
    public boolean isEnabled() {
        return enabledFlag != 0;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    /**
     * The generic T lets a checked Throwable escape without a throws clause; the RuntimeException
     * return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String delayedMessage(int index, long seed) {
        // Cell 0 holds this helper's call site; a null cell means it has not been linked yet.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                // A link failure is cached too, so every later call rethrows the same LinkageError
                // instead of retrying.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long)String shape, which Linkage.site already
            // checked against messageType.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle shared by all three message helpers.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ScheduledLoaderTask.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError so they can be
                // cached and rethrown like link errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    /**
     * Shape of c: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Shape of the call-site target, matching a(int, long): (int, long) returning String.
     */
    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String immediateMessage(int index, long seed) {
        // Cell 2 is this helper's own call site, linked independently of cells 0 and 3.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String repeatingMessage(int index, long seed) {
        // Cell 3 holds the call site for the repeating-schedule message.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, one cell each
    private static final class Linkage {
        /**
         * Four slots: 0, 2 and 3 hold call sites for the three message helpers, 1 holds the
         * bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            // compareAndSet from null means the first stored result wins; a thread losing the race
            // gets the winner's value from the following get.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                // A cached error is thrown again on each access, so one failed link makes that
                // cell fail permanently.
                throw error;
            }
            return value;
        }

        /**
         * arguments are (lookup, name, type); arguments[2] is the expected MethodType the target
         * must equal exactly.
         */
        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        /**
         * Requires a bootstrap whose first parameter is a Lookup and which takes at least two
         * parameters, then passes its result through an identity handle of the class in
         * arguments[2], which casts it to that class.
         */
        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            // A LinkageError already wrapped as the cause is returned as is; otherwise the
            // exception kind picks the subtype, with IncompatibleClassChangeError as the default.
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            // The cause is the underlying cause when one exists, else the reflective exception
            // itself.
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            // Same unchecked rethrow as sneakyThrow, so the helpers can rethrow whatever the
            // call-site target threw without wrapping it.
            throw (T) failure;
        }
    }
}

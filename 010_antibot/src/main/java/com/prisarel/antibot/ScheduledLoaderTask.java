/*
 * Wraps a Runnable or a Consumer<Resettable> in a task body that is registered with a
 * PendingTaskTracker while it runs and always unregistered afterwards, then hands that body once
 * to the Velocity scheduler to run immediately, after a delay, or repeatedly. Each instance
 * records the stack frame that created it, exposes its ScheduledTask through provide, and cancels
 * it through reset. The messages for scheduling twice are obtained through lazily linked method
 * handles, which decrypt Base64 text with a Cipher in decrypt mode and cache each result by index.
 * Linkage holds those handles in four atomic cells so that each link is resolved at most once per
 * cell.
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
 * Lombok also generates a package-private constructor over the two final fields, which takes a
 * ready-made body and site and skips the tracker wrapping done by the hand-written constructors.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class ScheduledLoaderTask implements Resettable {

    /**
     * Built by the constructors so that the tracker sees the task for exactly the span of each
     * run, including each repetition of a repeating task.
     */
    private final Runnable taskBody;
    private final String creationSite;
    /**
     * Null until one of the schedule methods succeeds; reset cancels it but never clears it.
     */
    private ScheduledTask scheduledTask;
    /**
     * Set only by reset and returned by isEnabled.
     */
    private boolean cancelled;

    private static int consumerFrameIndex;
    private static int scheduleMessageIndex;
    private static int encryptedCount;
    private static int repeatingMessageIndex;
    private static String[] decryptedStrings;
    private static int decryptedCount;
    private static int repeatingIndexMask;
    private static int cancelFlag;
    private static long cipherKeySeed;
    private static long delayedKeyA;
    private static long repeatingKey;
    private static String[] encryptedStrings;
    private static long delayedKeyB;
    private static long scheduleKeyB;
    /**
     * Chosen separately from consumerFrameIndex because the two constructors are reached by
     * different call paths, so the wanted caller frame may sit at a different depth.
     */
    private static int runnableFrameIndex = (8388608 >>> 150 | 8388608 << -150) & ~0;
    private static int delayedMessageIndex;
    private static long scheduleKeyA;

    static {
        // Field initializers and this block run in declaration order, so runnableFrameIndex is
        // already set here, and both string arrays must exist before initStrings fills them.
        consumerFrameIndex = Integer.reverse(1073741824);
        scheduleMessageIndex = Integer.reverse(0);
        scheduleKeyA = Long.reverse(-8211942375310256514L);
        scheduleKeyB = Long.reverse(-1152921504606846976L);
        delayedMessageIndex = (Integer.MIN_VALUE >>> 63 | Integer.MIN_VALUE << ~63 + 1) & ~0;
        delayedKeyA = Long.reverse(-8211942375310256514L);
        delayedKeyB = Long.reverse(-1152921504606846976L);
        repeatingMessageIndex = Integer.reverse(1073741824);
        repeatingIndexMask = (-1 >>> 248 | -1 << -248) & ~0;
        repeatingKey = Long.reverse(9081880193792448126L);
        cancelFlag = Integer.reverse(Integer.MIN_VALUE);
        decryptedCount = Integer.reverse(-1073741824);
        encryptedCount = (3 >>> 224 | 3 << -224) & ~0;
        decryptedStrings = new String[decryptedCount];
        // Must hold at least three slots, because case 0 of initStrings writes indices 0 to 2.
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * The Consumer receives this task, so the body can cancel itself through reset, for example to
     * stop a repeating run from inside.
     */
    ScheduledLoaderTask(PendingTaskTracker tracker, Consumer<Resettable> runnable) {
        // The throwaway Exception is used only to read the current stack trace, and the configured
        // frame becomes the recorded creation site.
        this.creationSite = new Exception().getStackTrace()[consumerFrameIndex].toString();
        this.taskBody = () -> {
            try {
                tracker.register(this);
                runnable.accept(this);
            } finally {
                // Placed in finally so that a body that throws still leaves the tracker, and the
                // tracker cannot hold an entry for a task that is no longer running.
                tracker.unregister(this);
            }
        };
    }

    ScheduledLoaderTask(PendingTaskTracker tracker, Runnable runnable) {
        this.creationSite = new Exception().getStackTrace()[runnableFrameIndex].toString();
        this.taskBody = () -> {
            try {
                tracker.register(this);
                runnable.run();
            } finally {
                tracker.unregister(this);
            }
        };
    }

    /**
     * Each instance can be scheduled once in total, across all three schedule methods; a second
     * call, even after reset, throws IllegalStateException with a decrypted message.
     */
    public ScheduledLoaderTask schedule(VelocityLoader loader) {
        if (scheduledTask != null) {
            throw new IllegalStateException(scheduleMessage(scheduleMessageIndex, scheduleKeyA ^ scheduleKeyB));
        }
        scheduledTask = loader.getServer().getScheduler()
                .buildTask(loader, taskBody)
                .schedule();
        return this;
    }

    public ScheduledLoaderTask scheduleDelayed(VelocityLoader loader, long delay, TimeUnit time) {
        if (scheduledTask != null) {
            throw new IllegalStateException(delayedMessage(delayedMessageIndex, delayedKeyA ^ delayedKeyB));
        }
        scheduledTask = loader.getServer().getScheduler()
                .buildTask(loader, taskBody)
                .delay(delay, time)
                .schedule();
        return this;
    }

    /**
     * The same TimeUnit applies to both delay and period, so delay 0 and period 5 with SECONDS
     * runs at once and then every five seconds.
     */
    public ScheduledLoaderTask scheduleRepeating(VelocityLoader loader, long delay, long period, TimeUnit time) {
        if (scheduledTask != null) {
            throw new IllegalStateException(repeatingMessage(repeatingMessageIndex & repeatingIndexMask, repeatingKey));
        }
        scheduledTask = loader.getServer().getScheduler()
                .buildTask(loader, taskBody)
                .delay(delay, time)
                .repeat(period, time)
                .schedule();
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T provide() {
        return (T) scheduledTask;
    }

    @Override
    public boolean isEnabled() {
        return cancelled;
    }

    @Override
    public void reset() {
        // Guarded because reset may be called on a task that was never scheduled.
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }

        cancelled = cancelFlag != 0;
    }

    @Override
    public String getCreationSite() {
        return creationSite;
    }

    /**
     * Called once from the static initializer; any failure is rethrown unchecked and aborts
     * initialization of the class.
     */
    private static void initStrings() {
        try {
            cipherKeySeed = 9109064440825417841L;
            // The key is derived by XOR with the same constant that a() uses, so both paths build
            // their key bytes the same way.
            long key = cipherKeySeed ^ 0x18a268f933575324L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Big-endian split of the 64-bit key into eight bytes: for 0x0102030405060708, index 3
            // shifts left 24 bits and then right 56, giving 0x04.
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++) {
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and an all-zero eight-byte IV is passed alongside the
            // DESKeySpec key.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int rounds = 1;
            // With rounds fixed at 1 only case 0 runs, so exactly slots 0 to 2 of encryptedStrings
            // are filled.
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encryptedStrings[0] = StringDecoder.decode("",
                                (byte) 45, 70);
                        encryptedStrings[1] = TextDecoder.decode("",
                                (byte) 45, 65);
                        encryptedStrings[2] = LiteralDecoder.decode("",
                                (byte) 45, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = PhraseDecoder.decode("",
                                (byte) 45, 70);
                        encryptedStrings[1] = TokenDecoder.decode("",
                                (byte) 45, 69);
                        encryptedStrings[2] = SymbolDecoder.decode("",
                                (byte) 45, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = WordDecoder.decode("",
                                (byte) 45, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = CharsDecoder.decode("",
                                (byte) 45, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap for the call sites that resolve the encrypted messages through a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Wraps the found static method in a MutableCallSite adapted with asType to the
            // requested type; lookup failures are rethrown as RuntimeException whose message
            // includes the requested name and type.
            return new MutableCallSite(lookup.findStatic(ScheduledLoaderTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CharsDecoder.decode("",
                    (byte) 109, 66), ScheduledLoaderTask.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageDecoder.decode("",
                    (byte) 109, 67) + name
                    + LabelDecoder.decode("", (byte) 109, 65) + type.toString(),
                    e);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from bootstrap
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's seed is folded with 0xf and the shared constant, so scheduleMessage passes
        // scheduleKeyA ^ scheduleKeyB rather than a raw key.
        long key = seed ^ 0xfL ^ 0x18a268f933575324L;
        // Decrypts only on the first request for an index and caches the result in
        // decryptedStrings, so the cipher setup is repeated only for indexes not yet seen.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ConstantDecoder.decode("",
                        (byte) 35, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int position = 1; position < 8; position++) {
                keyBytes[position] = (byte) (int) (key << position * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The stored text is Base64-decoded, decrypted, and read as UTF-8 before it is cached.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String delayedMessage(int index, long key) {
        // Cell 0 caches the call site for delayed messages; cell 1 is the bootstrap handle, cell 2
        // the repeating messages, and cell 3 the schedule messages.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                // The lookup, name and messageType are passed in the order bootstrap expects, and
                // messageType must match the site's target for Linkage.site to accept it.
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                // A LinkageError is cached as well, so every later call rethrows the same error
                // instead of trying to link again.
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) to String shape, which is why the cast to
            // String and the primitive argument types must not change.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Shared by all three message methods; the handle is found once and cached in cell 1.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ScheduledLoaderTask.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to a matching LinkageError so that the cell
                // can cache them in the same way as direct linkage errors.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String repeatingMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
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

    private static String scheduleMessage(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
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

    // Lazily linked call sites and method handles, one cell each
    private static final class Linkage {
        /**
         * Index 0 holds delayed, 1 the bootstrap handle, 2 repeating, and 3 schedule; a slot stays
         * null until its first use.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet makes the first writer win when threads race; the return reads the
            // cell back, so losers use the stored winner and discard their own result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        /**
         * Rethrows a cached error on every call, so a failed link fails each use the same way.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * arguments are lookup, name and type, so arguments[2] is the requested MethodType that
         * the new site's target must equal.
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
         * Requires a bootstrap with at least two parameters and a Lookup first, then passes its
         * result through an identity handle of the class in arguments[2] to convert it to that
         * type.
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

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already present as the cause is returned as is; otherwise the
            // exception type picks the error, defaulting to IncompatibleClassChangeError.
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
            // The chained cause is the original exception's cause when it has one, and otherwise
            // the exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

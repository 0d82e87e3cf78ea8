/*
 * Wraps a unit of work as a ConnectionSession that is handed to the Velocity scheduler once, to
 * run immediately, after a delay, or repeatedly. The explicit constructors wrap the work so the
 * listener registry hears when each run starts and ends, and they record one frame of the creating
 * call stack as the origin. Each schedule method stores the returned ScheduledTask, which
 * getHandle exposes and disconnect cancels, and a second schedule call throws. The messages for
 * those errors come from a static string table, reached through call sites that are linked on
 * first use and cached per slot in Linkage.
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
 * Lombok adds a package-private constructor taking the final fields work and origin in declaration
 * order; work given that way runs without the listener start and end notices.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class DelayedTask implements ConnectionSession {

    /**
     * The runnable handed to the scheduler; the two explicit constructors set it to a wrapper
     * around the caller's work.
     */
    private final Runnable work;
    private final String origin;

    /**
     * Null until a schedule method runs; a non-null value is what makes any later schedule call
     * throw.
     */
    private ScheduledTask scheduledTask;

    /**
     * Written only by disconnect and returned by isConnected.
     */
    private boolean done;

    /**
     * The consumer receives this task itself, so the work can reach its own handle or disconnect
     * itself.
     */
    DelayedTask(ListenerRegistry listenerRegistry, Consumer<ConnectionSession> work) {
        // The stack trace is captured inside the constructor, so the static index selects which
        // caller frame becomes the origin; a stack shallower than that index throws
        // ArrayIndexOutOfBoundsException.
        this.origin = new Exception().getStackTrace()[consumerIndex].toString();
        this.work = () -> {
            try {
                listenerRegistry.onTaskStart(this);
                work.accept(this);
            } finally {
                // In finally so onTaskEnd is sent even when the work throws; the exception still
                // propagates to the scheduler.
                listenerRegistry.onTaskEnd(this);
            }
        };
    }

    DelayedTask(ListenerRegistry listenerRegistry, Runnable work) {
        this.origin = new Exception().getStackTrace()[keyOffset].toString();
        this.work = () -> {
            try {
                listenerRegistry.onTaskStart(this);
                work.run();
            } finally {
                listenerRegistry.onTaskEnd(this);
            }
        };
    }

    @Override
    public <T> T getHandle() {
        // Unchecked cast: it returns null before scheduling, and a caller's T other than
        // ScheduledTask fails only where the value is used.
        return (T) scheduledTask;
    }

    @Override
    public void disconnect() {
        // The null check lets disconnect be called before scheduling without a
        // NullPointerException.
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
        // The flag comes from a static value computed in the initializer, whether or not a task
        // was cancelled.
        done = doneFlag != 0;
    }

    public DelayedTask schedule(VelocityLoader loader) {
        if (scheduledTask != null) {
            throw new IllegalStateException(scheduleMessage(messageIndex, keyLongD ^ keyLongE));
        }
        // The plugin instance passed to buildTask is the loader, and with no delay set the task
        // runs as soon as the scheduler can.
        scheduledTask = loader.getServer().getScheduler().buildTask(loader, work).schedule();
        return this;
    }

    public DelayedTask scheduleDelayed(VelocityLoader loader, long delay, TimeUnit unit) {
        if (scheduledTask != null) {
            throw new IllegalStateException(scheduleDelayedMessage(intKeyF, keyLongG));
        }
        scheduledTask = loader.getServer().getScheduler().buildTask(loader, work).delay(delay, unit).schedule();
        return this;
    }

    public DelayedTask scheduleRepeating(VelocityLoader loader, long delay, long interval, TimeUnit unit) {
        if (scheduledTask != null) {
            throw new IllegalStateException(scheduleRepeatingMessage(keyLongH, zeroInt ^ nameIndexJ));
        }
        // The first run comes after delay, then one run every interval, both measured in the same
        // unit.
        scheduledTask = loader.getServer().getScheduler().buildTask(loader, work)
                .delay(delay, unit).repeat(interval, unit).schedule();
        return this;
    }

    @Override
    public boolean isConnected() {
        return done;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    /**
     * These statics serve as stack indices, message indices and keys; all of them are assigned in
     * the static initializer.
     */
    private static int consumerIndex;
    private static long keyLongD;
    private static long keyLongE;
    private static int intKeyF;
    private static long keyLongG;
    private static int keyLongH;
    private static long zeroInt;
    private static long nameIndexJ;
    private static long desSeed;
    private static String[] encryptedStrings;
    private static String[] decodedStrings;
    private static int encryptedCount;
    private static int decodedCount;
    private static int messageIndex;
    private static int doneFlag;
    private static int keyOffset;

    static {
        // Order matters here: the counts must be set before the arrays are allocated, and the
        // arrays before initStringTable writes into encryptedStrings.
        keyOffset = Integer.reverse(0x40000000);
        consumerIndex = Integer.rotateRight(0x1000000, 151);
        messageIndex = Integer.reverse(0x0);
        keyLongD = Long.reverse(4981474317819545197L);
        keyLongE = Long.reverse(0x200000000000000L);
        intKeyF = Integer.reverse(0x80000000);
        keyLongG = Long.reverse(5125589505895401069L);
        keyLongH = Integer.rotateRight(0x1000, 235) & 0xffffffff;
        zeroInt = Long.reverse(4981474317819545197L);
        nameIndexJ = Long.reverse(0x200000000000000L);
        doneFlag = Integer.rotateRight(0x2000000, 185) & 0xffffffff;
        decodedCount = Integer.reverse(0xc0000000);
        encryptedCount = Integer.rotateRight(0xc0, 230);
        decodedStrings = new String[decodedCount];
        encryptedStrings = new String[encryptedCount];
        initStringTable();
    }

    // Looked up by name from the bootstrap method, so it keeps the name "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Decodes entry index on first request and returns the cached copy in decodedStrings
        // afterwards, so index must be below both array lengths.
        long seed = key ^ 0x40L ^ 0x76544e3d9218482eL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Any failure to obtain the cipher or key factory is rethrown as an unchecked
                // RuntimeException.
                throw new RuntimeException(StringDecoderJ.decode("",
                        (byte) 39, 69));
            }
            // The 8-byte key is taken big-endian from seed: raw[i] is byte i counted from the top,
            // so seed 0x0102030405060708 gives raw = 01 02 03 04 05 06 07 08.
            byte[] raw = new byte[8];
            raw[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                raw[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            // The stored entry is Base64 text; it is decoded to bytes, run through the cipher, and
            // the result is read as UTF-8.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static void initStringTable() {
        try {
            desSeed = -5304753535122701150L;
            long seed = desSeed ^ 0x76544e3d9218482eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] raw = new byte[8];
            raw[0] = (byte) (int) (seed >>> 56);
            for (int i = 1; i < 8; ++i) {
                raw[i] = (byte) (int) (seed << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            // With n fixed at 1 the loop body runs once with i = 0, filling slots 0 to 2, so
            // encryptedStrings needs at least three slots.
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoder1.decode("", (byte) 4, 68);
                        encryptedStrings[1] = Descriptor.decode("", (byte) 4, 65);
                        encryptedStrings[2] = StringDecoder9.decode("", (byte) 4, 66);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoder15.decode("", (byte) 4, 66);
                        encryptedStrings[1] = StringDecoder.decode("", (byte) 4, 65);
                        encryptedStrings[2] = StringDecoder103.decode("", (byte) 4, 66);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ErrorMessages.decode("", (byte) 4, 70);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoder104.decode("", (byte) 4, 67);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable thrown) {
            // Rethrows the original throwable unwrapped; from the static initializer a non-Error
            // then surfaces as ExceptionInInitializerError.
            throw sneakyThrow(thrown);
        }
    }

    // Bootstrap method that binds a call site to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // The found handle is adapted with asType to the type the call site asks for and
            // wrapped in a MutableCallSite, so invokeExact on the site reaches the lookup method.
            return new MutableCallSite(lookup.findStatic(DelayedTask.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder104.decodeDescriptor("",
                            (byte) 81, 68), DelayedTask.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // The message includes the requested name and type, and the original exception is kept
            // as the cause.
            throw new RuntimeException(MessageDecoder.decode("",
                    (byte) 81, 70) + name + TextDecoder.decode("", (byte) 81, 67)
                    + type.toString(), e);
        }
    }

    /**
     * The unchecked cast lets a checked throwable escape without a throws clause; the
     * RuntimeException return type lets callers write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String scheduleDelayedMessage(int index, long key) {
        // Cell 0 belongs to this method: the first call links a call site and caches either the
        // site or the LinkageError, so later calls reuse it or rethrow the same error without
        // relinking.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact static type (int, long)String, which is why the result
            // is cast straight to String.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 holds the bootstrap handle shared by all three message methods; reflective lookup
        // failures are turned into LinkageErrors by failure before caching.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(DelayedTask.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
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

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String scheduleMessage(int index, long key) {
        // Same pattern as scheduleDelayedMessage, but cached in cell 2.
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

    private static String scheduleRepeatingMessage(int index, long key) {
        // Same pattern again, cached in cell 3.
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

    // Caches each linked call site, or the error raised while linking it, per cell.
    private static final class Linkage {
        /**
         * Four slots: 0, 2 and 3 hold call sites, and 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps only the first stored result, so racing threads all return the
            // same Linkage for a cell.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored error is thrown again on every access rather than retried.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                // The arguments are the lookup, the name and the requested MethodType, so
                // arguments[2] is the type the site's target must match exactly.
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

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // The bootstrap handle must take a Lookup first and at least two parameters; the
                // result is then passed through an identity handle typed by arguments[2], which
                // checks its type.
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
            // A LinkageError cause is returned as is; otherwise the error type follows the
            // exception type, for example a NoSuchMethodException with no cause becomes a
            // NoSuchMethodError whose cause is that exception.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

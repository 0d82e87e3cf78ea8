/*
 * Wraps a Runnable, or a consumer of this session, so that each run registers this object with a
 * ListenerRegistry and unregisters it afterwards, then hands the wrapped task to the BungeeCord
 * proxy scheduler once: immediately, after a delay or repeatedly. The constructor records a caller
 * stack frame as the origin, and start() marks the session active and cancels the scheduled task.
 * The message for a repeated scheduling call comes from a lazily linked call site:
 * bootstrapHandle() finds a bootstrap method, CallSiteCache.site() invokes it and checks the
 * returned CallSite's type, and each result is cached in its own slot of CallSiteCache.cells. The
 * static initializer and a() derive a DES key from a long, decrypt Base64 entries of
 * bootstrapMethod and cache the plain text in bootHandle.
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

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class TaskBuilder implements GuardedSession {

    /**
     * Both entries evaluate to 2: 2^26 shifted right by 89 mod 32 = 25 gives 2, and the left shift
     * by 7 overflows to 0, while reversing bit 30 gives bit 1. Frame 0 is the constructor itself,
     * so each constructor takes the caller of whoever called it.
     */
    private static int[] originDepth = {67108864 >>> 89 | 67108864 << -89, Integer.reverse(1073741824)};

    /**
     * Evaluates to 0 and is passed, with asyncKey ^ asyncMask, to asyncTaskMessage when runAsync
     * is refused.
     */
    private static int asyncIndex = (0 >>> 222 | 0 << -222) & ~0;
    private static long asyncKey = Long.reverse(-3275764755380036612L);
    private static long asyncMask = Long.reverse(-4611686018427387904L);
    /**
     * Evaluates to 1 and is used with delayedKey ^ delayedMask when the one-shot schedule is
     * refused.
     */
    private static int delayedIndex = Integer.reverse(Integer.MIN_VALUE);
    private static long delayedKey = Long.reverse(-3275764755380036612L);
    private static long delayedMask = Long.reverse(-4611686018427387904L);
    /**
     * Evaluates to 2: 187 mod 32 = 27 shifts 2^28 down to 2, and the left shift by 5 overflows to
     * 0.
     */
    private static int repeatingIndex = 268435456 >>> 187 | 268435456 << ~187 + 1;
    private static long repeatingKey = Long.reverse(-3275764755380036612L);
    private static long repeatingMask = Long.reverse(-4611686018427387904L);
    private static int delay = 0 >>> 28 | 0 << ~28 + 1;
    /**
     * Evaluates to 1, so start() sets active to true.
     */
    private static int bootHandleValue = Integer.reverse(Integer.MIN_VALUE);

    /**
     * Both sizes evaluate to 3, the bit reversal of the two top bits, giving three-slot tables.
     * bootstrapMethod holds Base64 cipher text, and bootHandle caches the decrypted text for each
     * slot.
     */
    private static int andhandlecells = Integer.reverse(-1073741824);
    private static int bootTypeValue = Integer.reverse(-1073741824);
    private static String[] bootHandle = new String[andhandlecells];
    private static String[] bootstrapMethod = new String[bootTypeValue];
    /**
     * Seed for the DES key built in the static block. a() derives its key from its own argument
     * instead.
     */
    private static long bootstrapKey;

    // Prepares the DES cipher and fills the table of encoded strings
    static {
        try {
            bootstrapKey = 4600475200077975883L;
            // XOR with the same constant that a() applies gives the 64-bit value whose bytes
            // become the DES key.
            long markerKey = bootstrapKey ^ 0x8507d3a3a763a861L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the long big-endian: byte 0 is bits 63 to 56, and each later index shifts the
            // next byte to the top before taking it.
            keyBytes[0] = (byte) (markerKey >>> 56);
            for (int index = 1; index < 8; index++)
                keyBytes[index] = (byte) (markerKey << index * 8 >>> 56);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes, as in a().
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int i = 0;
            // The bound is 1, so the switch runs once with i = 0, and case 0 fills all three
            // slots.
            for (int numArrayCopy = 1; i < numArrayCopy; i++) {
                switch (i) {
                    case 0:
                        bootstrapMethod[0] =
                                StringDecoderI2.decodeFirst(
                                        "",
                                        (byte) 126, 65);
                        bootstrapMethod[1] =
                                EncodedStrings01.decodeSecond(
                                        "",
                                        (byte) 126, 66);
                        bootstrapMethod[2] =
                                EncodedStrings01.decodeThird(
                                        "",
                                        (byte) 126, 67);
                        continue;
                    case 1:
                        bootstrapMethod[0] =
                                BootstrapTextsD.decodeSecond(
                                        "",
                                        (byte) 126, 66);
                        bootstrapMethod[1] =
                                BootstrapTextsB.decodeThird(
                                        "",
                                        (byte) 126, 67);
                        bootstrapMethod[2] =
                                ByteStringReader.decodeFirst(
                                        "",
                                        (byte) 126, 65);
                        continue;
                    case 2:
                        bootstrapMethod[0] =
                                PathStringC.decodeSecond(
                                        "",
                                        (byte) 126, 66);
                        continue;
                    case 4:
                        bootstrapMethod[0] =
                                EncodedStrings01.decodeFifth(
                                        "",
                                        (byte) 126, 69);
                }
            }
        } catch (Throwable throwable) {
            // The erased cast in rethrow lets a checked exception leave the initializer as it is.
            // The JVM then wraps any non-Error throwable in ExceptionInInitializerError.
            throw rethrow(throwable);
        }

    }

    /**
     * Built once in the constructor. This wrapper, not the raw task, is what the scheduler
     * receives.
     */
    private final Runnable wrappedTask;
    /**
     * Text of the stack frame captured at construction, returned by getOrigin().
     */
    private final String origin;
    /**
     * Null until runAsync or schedule succeeds. It stays set after start() cancels the task, so
     * each instance can be scheduled only once.
     */
    private ScheduledTask task;
    /**
     * False until start() is called.
     */
    private boolean active;

    TaskBuilder(ListenerRegistry registry, Runnable task) {
        this.origin = new Exception().getStackTrace()[(originDepth[0])].toString();
        // Registration brackets each run: register comes before the task, and unregister sits in
        // finally, so a task that throws still leaves the registry. A repeating schedule registers
        // and unregisters on every period.
        this.wrappedTask = () -> {
            try {
                registry.register(this);
                task.run();
            } finally {
                registry.unregister(this);
            }
        };
    }

    /**
     * Same bracketing as the Runnable form, but the consumer receives this session, so it can
     * query it during the run.
     */
    TaskBuilder(ListenerRegistry registry, Consumer<GuardedSession> task) {
        this.origin = new Exception().getStackTrace()[(originDepth[1])].toString();
        this.wrappedTask = () -> {
            try {
                registry.register(this);
                task.accept(this);
            } finally {
                registry.unregister(this);
            }
        };
    }

    // Decrypts the encoded string at the given index once and caches the result
    private static String a(int j, long keys) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the argument XOR 3, then XOR the same constant the static block uses. Both
        // steps must yield the DES key the entries were encrypted with.
        long key = keys ^ 3L;
        key ^= 0x8507d3a3a763a861L;
        // Slot j is decrypted on first use only; later calls return the cached text without using
        // the cipher. j must be 0 to 2, or the array access throws.
        if (bootHandle[j] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorText.decodeSixth("", (byte) 53, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // bootstrapMethod[j] is Base64-decoded, DES-decrypted and read as UTF-8.
            bootHandle[j] = new String(cipher.doFinal(Base64.getDecoder().decode(bootstrapMethod[j])), StandardCharsets.UTF_8);
        }
        return bootHandle[j];
    }

    // Links a call site to the string decryptor
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method of this class by a name and by a descriptor read from a
            // decoded string, adapts it with asType to the requested call-site type and wraps it
            // in a MutableCallSite. A lookup failure becomes a RuntimeException that carries the
            // call-site name and type.
            return new MutableCallSite(lookup.findStatic(TaskBuilder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(CallSiteStrings.decodeThird("",
                            (byte) 14, 67), TaskBuilder.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decodeFifth("",
                    (byte) 14, 69) + name + CallSiteStrings.decodeFirst("", (byte) 14, 65)
                    + type.toString(), e);
        }
    }

    // Holds either a linked value or the error raised while linking it
    private static final class CallSiteCache {

        /**
         * One slot per lazily linked value: 0 holds the delayed-message call site, 1 the bootstrap
         * handle, 2 the repeating-message call site and 3 the async-message call site.
         */
        static final AtomicReferenceArray<CallSiteCache> cells =
                new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        /**
         * compareAndSet stores only into an empty slot, so when threads race, the first result
         * wins. Every caller gets the stored entry from cells.get, not necessarily its own.
         */
        static CallSiteCache keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }

        /**
         * A failed link is cached as its error and rethrown on every later access instead of being
         * retried.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap handle with (lookup, name, type). The result is accepted only if
         * it is a CallSite whose target type equals the MethodType in rebind[2]. Errors pass
         * through unchanged, and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle first, Object... rebind) {
            try {
                Object result = first.invokeWithArguments(rebind);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(rebind[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a handle with at least two parameters whose first is Lookup. It invokes the
         * handle with rebind and casts the result through an identity handle of the Class in
         * rebind[2], so a value of the wrong type raises ClassCastException, which is wrapped as
         * BootstrapMethodError.
         */
        static Object constant(MethodHandle first, Object... rebind) {
            try {
                if (first.type().parameterCount() < 2
                        || first.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> constantType = (Class<?>) rebind[2];
                return MethodHandles.identity(constantType).invoke(first.invokeWithArguments(rebind));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as it is. Otherwise the exception type picks the error:
         * IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
         * NoSuchMethodError, NoSuchFieldException to NoSuchFieldError, and anything else to
         * IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError wrapped = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                wrapped = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                wrapped = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                wrapped = new NoSuchFieldError(e.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the exception
            // itself.
            wrapped.initCause(e.getCause() == null ? e : e.getCause());
            return wrapped;
        }

        /**
         * The cast to T is erased, so any throwable, checked or not, leaves unwrapped. The
         * RuntimeException return type only lets callers write throw pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    @Override
    public void start() {
        // bootHandleValue is 1, so this marks the session active.
        active = (bootHandleValue != 0);
        // Cancels the task but keeps the reference, so runAsync and schedule still refuse
        // afterwards.
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Runs the wrapped task once on the proxy's async scheduler. A second scheduling call on the
     * same instance throws IllegalStateException, with a message from asyncTaskMessage.
     */
    public TaskBuilder runAsync(Plugin plugin) {
        if (task != null) {
            throw new IllegalStateException(asyncTaskMessage(asyncIndex, asyncKey ^ asyncMask));
        }
        task = plugin.getProxy().getScheduler().runAsync(plugin, wrappedTask);
        return this;
    }

    /**
     * Runs the wrapped task once after delay in timeUnit, under the same single-use rule as
     * runAsync.
     */
    public TaskBuilder schedule(Plugin plugin, long delay, TimeUnit timeUnit) {
        if (task != null) {
            throw new IllegalStateException(delayedTaskMessage(delayedIndex, delayedKey ^ delayedMask));
        }
        task = plugin.getProxy().getScheduler().schedule(plugin, wrappedTask, delay, timeUnit);
        return this;
    }

    /**
     * Runs the wrapped task after delay and then every period, both in timeUnit, until cancelled,
     * for example by start().
     */
    public TaskBuilder schedule(Plugin plugin, long delay, long period, TimeUnit timeUnit) {
        if (task != null) {
            throw new IllegalStateException(repeatingTaskMessage(repeatingIndex, repeatingKey ^ repeatingMask));
        }
        task = plugin.getProxy().getScheduler().schedule(plugin, wrappedTask, delay, period, timeUnit);
        return this;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public boolean isEnabled() {
        // Reads the static delay, which starts at 0 and is not changed in this class, so the
        // result is false.
        return (delay != 0);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getHandle() {
        // Unchecked cast that returns the ScheduledTask, or null before scheduling. Asking for
        // another type fails with ClassCastException at the caller's assignment.
        return (T) task;
    }

    private static String delayedTaskMessage(int index, long key) {
        // Links slot 0 on first use: site() runs the bootstrap handle with this class's lookup, an
        // empty name and the (int, long) to String type. A LinkageError is cached, so later calls
        // fail the same way.
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            MethodHandle target = callSite.getTarget();
            // invokeExact needs the target type to be exactly (int, long) to String, which site()
            // already checked. Any throwable from the target leaves unwrapped through pass.
            return (String) target.invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same linking and invocation as delayedTaskMessage, cached in slot 2.
     */
    private static String repeatingTaskMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Same pattern again, cached in slot 3.
     */
    private static String asyncTaskMessage(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()),
                        null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            CallSite callSite = (CallSite) linked.get();
            MethodHandle target = callSite.getTarget();
            return (String) target.invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    /**
     * Finds the bootstrap method once and caches it in slot 1. failure() turns reflective failures
     * into LinkageErrors, which are cached, so each later call rethrows them.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache inaryDispatch = CallSiteCache.cells.get(1);
        if (inaryDispatch == null) {
            try {
                inaryDispatch = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(TaskBuilder.class,
                                "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                inaryDispatch = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            } catch (LinkageError mismatch) {
                inaryDispatch = CallSiteCache.keep(1, null, mismatch);
            }
        }
        return (MethodHandle) inaryDispatch.get();
    }

    /**
     * (Lookup, String, MethodType) to Object, matching bootstrap() and the arguments that site()
     * passes.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * (int, long) to String, the type that site() requires of the call-site target and the shape
     * of the three message methods.
     */
    private static MethodType messageType() {
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * The same erased-cast throw as CallSiteCache.pass, used by the static initializer.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable exception) throws T {
        throw (T) exception;
    }
}

/*
 * Wraps a Runnable, or a Consumer that receives the task itself, in a body that calls the
 * lifecycle's onStart and onFinish around it. That body goes once to the Bukkit scheduler, sync or
 * async, to run now, after a delay or on a repeating timer. Each instance records where it was
 * created and keeps the BukkitTask it got back and a cancelled flag. Callers construct it and then
 * make one start call; a second start throws IllegalStateException. The exception texts live in a
 * static table that is decoded and cached on first use, reached through a method-handle call site
 * that is linked once and cached per slot in an atomic array.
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

public class ScheduledTask2 implements ScheduledTask3 {

    /**
     * Chosen at construction; it selects the async or main-thread variant of every scheduler call.
     */
    private final boolean async;
    /**
     * String form of stack frame 2 taken in the constructor.
     */
    private final String origin;
    /**
     * The wrapped work plus the lifecycle hooks; this Runnable is what the scheduler receives.
     */
    private final Runnable body;
    /**
     * Set only by cancel(); cancelAll and cancelling the BukkitTask directly leave it unchanged.
     */
    private boolean cancelled;

    /**
     * Null until a start method schedules the body, and it stays null if start runs while the
     * plugin is disabled.
     */
    private BukkitTask task;

    @Override
    public <T> T getTask() {
        // Unchecked cast where the caller picks T: asking for a type other than BukkitTask or a
        // supertype fails with ClassCastException at the call site, and the result is null before
        // scheduling.
        return (T) task;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    public ScheduledTask2 start(JavaPlugin plugin) {
        // A disabled plugin returns without scheduling and task stays null, so a later start on an
        // enabled plugin is still accepted.
        if (!plugin.isEnabled()) return this;
        // Prevents scheduling the same body twice; the message comes from decoded string slot 0.
        if (task != null) {
            throw new IllegalStateException(linkCallSite0(startMessageIndex, messageSaltA ^ messageSaltB));
        }
        task = this.async ?
                plugin.getServer().getScheduler().runTaskAsynchronously(plugin, body) :
                plugin.getServer().getScheduler().runTask(plugin, body);
        return this;
    }

    ScheduledTask2(boolean async, TaskLifecycle lifecycle, Runnable runnable) {
        // new Exception() captures the current stack without throwing it; index 2 skips frame 0,
        // this constructor, and frame 1, the code that invoked it. A stack shallower than three
        // frames would throw ArrayIndexOutOfBoundsException.
        this.origin = new Exception().getStackTrace()[callerFrameIndex].toString();
        this.async = async;
        this.body = () -> {
            // onStart sits inside the try, so onFinish still runs when onStart or the task throws;
            // the exception then reaches the scheduler. For a timer the whole pair runs on every
            // period.
            try {
                lifecycle.onStart(this);
                runnable.run();
            } finally {
                lifecycle.onFinish(this);
            }
        };
    }

    /**
     * Cancels every task this plugin has with the scheduler, including tasks not made here; no
     * instance's cancelled flag is set.
     */
    static void cancelAll(JavaPlugin plugin) {
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    @Override
    public void cancel() {
        // Before a start there is no BukkitTask, so only the flag changes.
        if (task != null) {
            task.cancel();
        }
        cancelled = true;
    }

    /**
     * Base value that initStrings mixes with a fixed constant to form its key.
     */
    private static long decryptKey;

    /**
     * Runs from the static initializer and fills encodedStrings before any message can be decoded.
     * A failure is rethrown unchanged; class initialization turns a non-Error into
     * ExceptionInInitializerError.
     */
    private static void initStrings() {
        try {
            decryptKey = 1452623098064025657L;
            long decKey = decryptKey ^ 0xc0ee19500fdb65e7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Splits the 64-bit key into eight bytes, most significant first: byte i is (decKey <<
            // 8*i) >>> 56, so 0x0102030405060708 gives 01, 02, ..., 08.
            keyBytes[0] = (byte) (decKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (decKey << i * 8 >>> 56);
            }
            cipher.init(2, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With rounds at 1 the loop makes one pass, round 0, which fills the three slots used
            // by start, startLater and startTimer.
            int rounds = 1;
            for (int round = 0; round < rounds; ++round) {
                switch (round) {
                    case 0: {
                        encodedStrings[0] = ChatStrings.unmask("", (byte) 121, 67);
                        encodedStrings[1] = StringDecoderE2.decode("", (byte) 121, 65);
                        encodedStrings[2] = StringTable.decode("", (byte) 121, 65);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = StringDecoder4.deobfuscate("", (byte) 121, 70);
                        encodedStrings[1] = CipherStrings.unscramble("", (byte) 121, 68);
                        encodedStrings[2] = TextCodec.unscramble("", (byte) 121, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = MessageDecoder.reveal("", (byte) 121, 69);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = StringTable.unmask("", (byte) 121, 67);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // sneakyThrow lets a checked Throwable leave without a throws clause; the throw
            // keyword tells the compiler the block ends here.
            throw sneakyThrow(t);
        }
    }

    /**
     * Same wrapping as the Runnable constructor, but the consumer gets this task and can cancel it
     * from inside a timer run.
     */
    ScheduledTask2(boolean async, TaskLifecycle lifecycle, Consumer<ScheduledTask3> consumer) {
        this.origin = new Exception().getStackTrace()[consumerFrameIndex].toString();
        this.async = async;
        this.body = () -> {
            try {
                lifecycle.onStart(this);
                consumer.accept(this);
            } finally {
                lifecycle.onFinish(this);
            }
        };
    }

    /**
     * The delay goes through milliseconds to ticks by integer division: 1 second gives 1000 / 50 =
     * 20 ticks, 120 ms gives 2, and anything under 50 ms gives 0.
     */
    public ScheduledTask2 startLater(JavaPlugin plugin, long delay, TimeUnit unit) {
        if (!plugin.isEnabled()) return this;
        if (task != null) {
            throw new IllegalStateException(linkCallSite1(startLaterMessageIndex, messageSaltC ^ messageSaltD));
        }
        task = this.async
                ? plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, body, unit.toMillis(delay) / asyncDelayDivisor)
                : plugin.getServer().getScheduler().runTaskLater(plugin, body, unit.toMillis(delay) / syncDelayDivisor);
        return this;
    }

    /**
     * Delay and period convert the same way: delay 2 and period 500 in MILLISECONDS become 0 and
     * 10 ticks. TimeUnit.toMillis saturates at Long.MAX_VALUE, so huge values do not wrap
     * negative.
     */
    public ScheduledTask2 startTimer(JavaPlugin plugin, long delay, long period, TimeUnit unit) {
        if (!plugin.isEnabled()) return this;
        if (task != null) {
            throw new IllegalStateException(linkCallSite2(startTimerMessageIndex, messageSaltE ^ messageSaltF));
        }
        task = this.async
                ? plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, body, unit.toMillis(delay) / asyncPeriodDelayDivisor, unit.toMillis(period) / asyncPeriodDivisor)
                : plugin.getServer().getScheduler().runTaskTimer(plugin, body, unit.toMillis(delay) / syncPeriodDelayDivisor, unit.toMillis(period) / syncPeriodDivisor);
        return this;
    }

    // Looked up by name from bootstrap(); decodes the string at the given index once and caches it
    private static String a(int index, long salt) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the caller's salt mixed with two fixed constants; each caller passes the XOR
        // of one pair of salt fields.
        long key = salt ^ 0x44L ^ 0xc0ee19500fdb65e7L;
        // A slot is decoded on its first request; later calls return the cached String.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Lookup failure becomes an unchecked RuntimeException, so callers see only the
                // declared checked exceptions from key and cipher setup.
                throw new RuntimeException(BlockDecoder.decrypt("", (byte) 43, 66));
            }

            // Same most-significant-first byte split as in initStrings.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, reads the result as UTF-8, then caches
            // it.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Integer.reverse(1<<30) moves the single set bit from position 30 to position 1, giving 2;
     * both constructors read this stack depth.
     */
    private static final int callerFrameIndex = Integer.reverse(1<<30);
    private static final int consumerFrameIndex = Integer.reverse(1<<30);
    private static final int startMessageIndex = 0;
    private static final int startLaterMessageIndex = 1;
    private static final int startTimerMessageIndex = 2;
    /**
     * Integer.reverse(-1<<30) gives 3, matching encodedStringCount so every encoded slot has a
     * cache slot.
     */
    private static final int decodedStringCount = Integer.reverse(-1<<30);
    private static final int encodedStringCount = 3;
    // milliseconds per server tick
    private static final long asyncDelayDivisor = 50L;
    private static final long syncDelayDivisor = 50L;
    private static final long asyncPeriodDelayDivisor = 50L;
    private static final long asyncPeriodDivisor = 50L;
    private static final long syncPeriodDelayDivisor = 50L;
    private static final long syncPeriodDivisor = 50L;
    /**
     * Each pair is XORed at its call site and passed to a as the salt; the three pairs hold equal
     * values.
     */
    private static final long messageSaltA = Long.reverse(-7197802138275998680L);
    private static final long messageSaltB = Long.reverse(2449958197289549824L);
    private static final long messageSaltC = Long.reverse(-7197802138275998680L);
    private static final long messageSaltD = Long.reverse(2449958197289549824L);
    private static final long messageSaltE = Long.reverse(-7197802138275998680L);
    private static final long messageSaltF = Long.reverse(2449958197289549824L);
    /**
     * Cache filled lazily by a; null marks a slot not yet decoded.
     */
    private static final String[] decodedStrings = new String[decodedStringCount];
    private static final String[] encodedStrings = new String[encodedStringCount];

    static {
        // Both string arrays are initialized before this block because of textual order; placing
        // the block above them would make initStrings write into a null array.
        initStrings();
    }

    /**
     * Links the call site lazily in cell 0, then calls its target with exact types; invokeExact
     * throws WrongMethodTypeException if the cast or argument types drift from siteType.
     */
    private static String linkCallSite0(int staticIndex, long staticSalt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        // A linkage failure is stored too, so later calls rethrow the same LinkageError from get()
        // instead of retrying.
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // pass rethrows whatever the target throws, including the checked cipher exceptions of
            // a, unchanged.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(staticIndex, staticSalt);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Same as linkCallSite0 but with cell 2, since cell 1 holds the bootstrap handle.
     */
    private static String linkCallSite1(int staticIndex, long staticSalt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(staticIndex, staticSalt);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    /**
     * Cell 3; cells 0, 2 and 3 are the three call sites and cell 1 the bootstrap handle, so the
     * array of 4 must grow if a site is added.
     */
    private static String linkCallSite2(int staticIndex, long staticSalt) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(3, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(staticIndex, staticSalt);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Call site bootstrap: binds the call site to the static string lookup method of this class
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found handle to the site's type so the invokeExact calls match; site()
        // then checks that a CallSite came back.
        try {
            return new MutableCallSite(lookup.findStatic(ScheduledTask2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoder4.reveal("", (byte) 50, 69),
                            ScheduledTask2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            // Lookup or descriptor failures are wrapped with the requested name and type in the
            // message.
            throw new RuntimeException(ErrorStrings.deobfuscate("", (byte) 50, 70) + name
                    + TypeStrings.reveal("", (byte) 50, 69) + type.toString(), e);
        }
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    /**
     * Resolves the bootstrap method once and caches the handle, or the failure, in cell 1; a
     * ReflectiveOperationException is first mapped to a LinkageError by failure.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ScheduledTask2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable escapes undeclared; the
     * return type only lets callers write throw sneakyThrow(t).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Write-once holder for a linked value or the LinkageError that stopped linking, one per slot
     * in cells.
     */
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object object, LinkageError error) {
            this.value = object;
            this.error = error;
        }

        /**
         * compareAndSet keeps the first stored result when threads race; a losing thread gets the
         * winner's entry back.
         */
        static CallSiteLinkage keep(int index, Object object, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(object, error));
            return cells.get(index);
        }

        /**
         * Rethrows the stored error on every call, so a failed link fails the same way each time.
         */
        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with lookup, name and type, then requires a CallSite whose target
         * type equals the requested type; Errors pass through and other Throwables become
         * BootstrapMethodError.
         */
        static Object site(MethodHandle methodHandle, Object... arguments) {
            try {
                Object object = methodHandle.invokeWithArguments(arguments);
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object... arguments) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Prefers a LinkageError already present as cause; otherwise matches the exception type,
         * e.g. NoSuchMethodException becomes NoSuchMethodError, falling back to
         * IncompatibleClassChangeError.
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
            // Chains the original cause if there is one, else the reflective exception itself, so
            // its stack trace is kept.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same generic rethrow as sneakyThrow, so the linkCallSite methods need no throws
         * Throwable.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

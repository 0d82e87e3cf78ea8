/*
 * Wraps a Runnable, or a Consumer that receives the task itself, so that a TaskLifecycle's
 * beforeRun and afterRun surround each run. The wrapper is handed once to the Bukkit scheduler as
 * an immediate, delayed or repeating task, either sync or async. Each instance records the stack
 * frame that created it and keeps the returned BukkitTask, which blocks a second start and is what
 * reset cancels. Exception messages come from a static decryption path. The class initializer
 * fills encodedStrings, and on first use the three link methods bind a MutableCallSite, through
 * bootstrap, to a static (int, long) -> String method. The link results are cached in
 * CallSiteCache cells, and the decrypted text is kept in divArray.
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

public class PluginTask implements TaskCallbackTarget {

    /**
     * These are the sizes of the two string caches. Method a indexes both arrays with the same
     * divIndex, so an index must be valid in each.
     */
    private static final int divArrayLength = -2147483647 >>> 127 | -2147483647 << ~127 + 1;
    private static final int encodedBlockCapacity = 192 >>> 134 | 192 << ~134 + 1;

    private static final String[] divArray = new String[divArrayLength];
    private static final String[] encodedStrings = new String[encodedBlockCapacity];

    /**
     * These seeds are stored bit-reversed. The link calls pass them, alone or XORed together, as
     * the long argument from which a key is derived.
     */
    private static final long seedPublic = Long.reverse(709982380487578799L);
    private static final long asyncState = Long.reverse(-8646911284551352320L);
    private static final long seedKAlpha = Long.reverse(-9089850408670620497L);
    private static final long seedLAlpha = Long.reverse(-9089850408670620497L);
    private static final long asyncShift = Long.reverse(5476377146882523136L);

    /**
     * isEnabled reads only the low bit of each value: seedG for synchronous tasks and indexMask
     * for asynchronous ones.
     */
    private static final int seedG = Integer.reverse(Integer.MIN_VALUE);
    private static final int indexMask = Integer.reverse(0);

    /**
     * Written by loadEncodedStrings just before it derives its key seed.
     */
    private static long keyState;

    /**
     * Text of the stack frame recorded by the constructor.
     */
    private final String origin;

    private final boolean async;
    private final Runnable wrappedRunnable;
    /**
     * Neither constructor nor any start method sets this; only reset assigns it.
     */
    private boolean active;

    /**
     * Null until a start method schedules the task. It is never cleared, so it also serves as the
     * flag that the task has already been started.
     */
    private BukkitTask bukkitTask;

    // milliseconds per server tick
    private static long asyncDelayDivisor = Long.reverse(5476377146882523136L);
    private static long syncDelayDivisor = Long.reverse(5476377146882523136L);
    private static long asyncTimerPeriodDivisor = Long.reverse(5476377146882523136L);
    private static long asyncTimerDelayDivisor = Long.reverse(5476377146882523136L);
    private static long syncTimerDelayDivisor = Long.reverse(5476377146882523136L);
    /**
     * Inputs for the exception messages: seedQ & seedS is passed by startTimer, laterIndex by
     * startLater and ifaceDelayDivisor by start, while markerB decides what reset stores in
     * active.
     */
    private static int seedQ = 2048 >>> 42 | 2048 << ~42 + 1;
    private static int laterIndex = (32768 >>> 111 | 32768 << -111) & ~0;
    private static int ifaceDelayDivisor = 0 >>> 61 | 0 << -61;
    private static int seedS = (-1 >>> 17 | -1 << ~17 + 1) & ~0;
    private static int markerB = (128 >>> 71 | 128 << -71) & ~0;

    /**
     * The wrapper calls beforeRun, then the runnable, and calls afterRun in a finally block so the
     * lifecycle is closed even when the runnable throws.
     */
    PluginTask(TaskLifecycle taskLifecycle, boolean async, Runnable runnable) {
        // Frame 0 is this constructor and frame 1 its direct caller, so index 2 records the next
        // caller out. A stack shallower than three frames would throw
        // ArrayIndexOutOfBoundsException.
        this.origin = new Exception().getStackTrace()[2].toString();
        this.async = async;
        this.wrappedRunnable = () -> {
            try {
                taskLifecycle.beforeRun(this);
                runnable.run();
            } finally {
                taskLifecycle.afterRun(this);
            }
        };
    }

    /**
     * Same bracketing as the Runnable form, but the consumer receives this task, so it can query
     * or reset itself from inside its own run.
     */
    PluginTask(TaskLifecycle taskLifecycle, boolean async, Consumer<TaskCallbackTarget> consumer) {
        this.origin = new Exception().getStackTrace()[2].toString();
        this.async = async;
        this.wrappedRunnable = () -> {
            try {
                taskLifecycle.beforeRun(this);
                consumer.accept(this);
            } finally {
                taskLifecycle.afterRun(this);
            }
        };
    }

    /**
     * Cancels every task the scheduler holds for this plugin, including tasks not created through
     * this class.
     */
    static void cancelTasks2(JavaPlugin javaPlugin) {
        javaPlugin.getServer().getScheduler().cancelTasks(javaPlugin);
    }

    @Override
    public String getOrigin() {
        return this.origin;
    }

    @Override
    public boolean isEnabled() {
        // The result depends only on async: each branch reads one bit of a static constant.
        if (!this.async)
            return (seedG & 1) != 0;
        return (indexMask & 1) != 0;
    }

    @Override
    public boolean isActive() {
        return this.active;
    }

    @Override
    public <T> T getTask() {
        // Unchecked cast to whatever type the caller expects, so a wrong type shows up as
        // ClassCastException at the call site. Before any start the result is null.
        return (T) this.bukkitTask;
    }

    public PluginTask start(JavaPlugin javaPlugin) {
        // On a disabled plugin nothing is scheduled and bukkitTask stays null, so a later start is
        // still allowed.
        if (javaPlugin.isEnabled()) {
            // A second start on the same instance throws, because the handle is kept even after
            // reset.
            if (this.bukkitTask != null)
                throw new IllegalStateException(linkDecodeString(ifaceDelayDivisor, seedPublic ^ asyncState));
            this.bukkitTask = this.async
                ? javaPlugin.getServer().getScheduler().runTaskAsynchronously(javaPlugin, this.wrappedRunnable)
                : javaPlugin.getServer().getScheduler().runTask(javaPlugin, this.wrappedRunnable);
        }
        return this;
    }

    public PluginTask startTimer(JavaPlugin javaPlugin, long delay, long period, TimeUnit timeUnit) {
        if (javaPlugin.isEnabled()) {
            if (this.bukkitTask != null)
                throw new IllegalStateException(linkDecodeStringC(
                    seedQ & seedS, seedLAlpha));
            // Delay and period are converted to milliseconds and then divided by the per-tick
            // fields. Integer division truncates, so any duration shorter than one divisor becomes
            // zero ticks.
            this.bukkitTask = this.async
                ? javaPlugin.getServer().getScheduler().runTaskTimerAsynchronously(javaPlugin, this.wrappedRunnable, timeUnit.toMillis(delay) / asyncTimerDelayDivisor, timeUnit.toMillis(period) / asyncTimerPeriodDivisor)
                : javaPlugin.getServer().getScheduler().runTaskTimer(javaPlugin, this.wrappedRunnable, timeUnit.toMillis(delay) / syncTimerDelayDivisor, timeUnit.toMillis(period) / asyncShift);
        }
        return this;
    }

    public PluginTask startLater(JavaPlugin javaPlugin, long delay, TimeUnit timeUnit) {
        if (javaPlugin.isEnabled()) {
            if (this.bukkitTask != null)
                throw new IllegalStateException(linkDecodeStringB(laterIndex,
                    seedKAlpha));
            // Same conversion as startTimer: the delay in milliseconds is divided by the sync or
            // async divisor to give ticks.
            this.bukkitTask = this.async
                ? javaPlugin.getServer().getScheduler().runTaskLaterAsynchronously(javaPlugin, this.wrappedRunnable, timeUnit.toMillis(delay) / asyncDelayDivisor)
                : javaPlugin.getServer().getScheduler().runTaskLater(javaPlugin, this.wrappedRunnable, timeUnit.toMillis(delay) / syncDelayDivisor);
        }
        return this;
    }

    @Override
    public void reset() {
        if (this.bukkitTask != null)
            this.bukkitTask.cancel();
        // active is set from markerB on every reset, whether or not a task had been scheduled.
        this.active = markerB != 0;
    }

    private static void loadEncodedStrings() {
        try {
            // XORing this value with the constant that method a also uses gives the 64-bit seed
            // that is expanded into a DES key.
            keyState = -780814310875440240L;
            long seed = keyState ^ 0xc916ded54d1de038L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the seed into eight bytes, most significant first. Shifting left by 8*i drops
            // the higher bytes and >>> 56 keeps byte i, so seed 0x0102030405060708 yields 01 02 03
            // 04 05 06 07 08.
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte) (seed >>> 56);
            int rem = 1;
            while (rem < 8) {
                rawKey[rem] = (byte) (seed << 8 * rem >>> 56);
                ++rem;
            }
            DESKeySpec keySpec = new DESKeySpec(rawKey);
            // Mode 2 is Cipher.DECRYPT_MODE, used here with an eight-byte IV of zeros.
            cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // With count at one the loop body runs for i = 0, and case 0 fills slots 0 to 2 of
            // encodedStrings.
            int count = 1;
            int i = 0;
            while (i < count) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = EntryDecoder.restore(""
                            , (byte) 63, 70);
                        encodedStrings[1] = PayloadDecoder.reveal(""
                            , (byte) 63, 67);
                        encodedStrings[2] = SegmentDecoder.unscramble(""
                            , (byte) 63, 69);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = FragmentDecoder.unscramble(""
                            , (byte) 63, 69);
                        encodedStrings[1] = FragmentDecoder.reveal(""
                            , (byte) 63, 67);
                        encodedStrings[2] = BlockDecoder.reveal(""
                            , (byte) 63, 67);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = TableDecoder.decrypt(""
                            , (byte) 63, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = ChunkDecoder.unmask(""
                            , (byte) 63, 68);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                ++i;
            }
        } catch (Throwable throwable) {
            // Rethrows the original throwable unchanged. Because this runs from the static
            // initializer, the JVM wraps it in ExceptionInInitializerError unless it is already an
            // Error.
            throw PluginTask.rethrow$(throwable);
        }
    }

    // looked up by name from the call site bootstrap
    private static String a(int divIndex, long seedI2) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is XORed with 0x11 and with the shared constant, so each call site's
        // seed selects its own key.
        long seed = seedI2 ^ 0x11L ^ 0xc916ded54d1de038L;
        // Decryption is lazy and cached per index: the first call for an index does the work and
        // later calls return the stored string.
        if (divArray[divIndex] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretKeyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoder.reveal(""
                    , (byte) 67, 67));
            }
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte)(seed >>> 56);
            int i = 1;
            while (i < 8) {
                rawKey[i] = (byte)(seed << 8 * i >>> 56);
                ++i;
            }
            DESKeySpec keySpec = new DESKeySpec(rawKey);
            cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            // encodedStrings holds Base64 text; the decoded bytes are decrypted and the result is
            // read as UTF-8.
            divArray[divIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[divIndex])), StandardCharsets.UTF_8);
        }
        return divArray[divIndex];
    }

    static {
        // Runs once at class initialization, so encodedStrings is filled before any start method
        // needs a message.
        PluginTask.loadEncodedStrings();
    }

    /**
     * Generic throw that lets a checked throwable escape without a throws clause. Callers write
     * throw rethrow$(...) so the compiler treats the branch as ending, though the method never
     * returns.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkDecodeString(int n, long l) {
        // Slot 0 holds this site's link outcome. A failed link is stored as well, so later calls
        // rethrow the same LinkageError instead of retrying.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String shape, which site has already
            // checked against decodeStringType.
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            // Throwables from the target propagate unwrapped through pass.
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle shared by all three link methods. Reflective failures
        // are converted to a LinkageError before being stored.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PluginTask.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        // Bootstrap shape (Lookup, name, MethodType) returning Object, matching the three
        // arguments that site passes.
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeStringType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            // The found method is adapted with asType to the requested type and placed in a
            // MutableCallSite; the name argument is used only in the error message.
            return new MutableCallSite(lookup.findStatic(PluginTask.class, new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(LiteralDecoderNine.decode(""
                , (byte) 28, 65), PluginTask.class.getClassLoader())).asType(methodType));
        } catch (Exception exception) {
            throw new RuntimeException(ErrorDecoder.unmask(""
                , (byte) 28, 68) + string + MessageTextV.reveal(""
                , (byte) 28, 67) + methodType.toString(), exception);
        }
    }

    private static String linkDecodeStringB(int n, long l) {
        // Same linking as linkDecodeString but cached in slot 2, so startLater's site is linked on
        // its own.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(2, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String linkDecodeStringC(int n, long l) {
        // Same linking again, cached in slot 3, for startTimer's message.
        CallSiteCache callSiteCache = CallSiteCache.cells.get(3);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeStringType()), null);
            } catch (LinkageError linkageError) {
                callSiteCache = CallSiteCache.keep(3, null, linkageError);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(n, l);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Per-slot memo of a link outcome: it holds either a value or the LinkageError that stopped
     * it.
     */
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int n, Object object, LinkageError linkageError) {
            // compareAndSet lets only the first writer install an entry. A racing thread's entry
            // is discarded and that thread reads back the winner's, so all callers share one
            // result.
            cells.compareAndSet(n, null, new CallSiteCache(object, linkageError));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle methodHandle, Object ... arguments) {
            try {
                Object object = methodHandle.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite whose target type equals the MethodType
                // in arguments[2]; anything else is rejected.
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle methodHandle, Object ... arguments) {
            try {
                // Requires a bootstrap with at least two parameters and a Lookup first, then
                // passes its result through identity for the class in arguments[2].
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)arguments[2]).invoke(methodHandle.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            LinkageError linkageError;
            // A cause that is already a LinkageError is returned as it is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // IllegalAccessException maps to IllegalAccessError, NoSuchMethodException to
            // NoSuchMethodError and NoSuchFieldException to NoSuchFieldError. Anything else stays
            // an IncompatibleClassChangeError.
            linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The cause is the underlying failure, or the reflective exception itself when it has
            // no cause.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        /**
         * Same unchecked rethrow as rethrow$, used by the link methods.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

}

/*
 * Wraps one Bukkit scheduler task: a runnable, an async flag, and the BukkitTask handle once the
 * task is scheduled. runLater, runTimer and start each schedule the runnable through the plugin's
 * scheduler and return this for chaining. A second scheduling call while the plugin is enabled
 * throws IllegalStateException, and a disabled plugin leaves the task unscheduled. Exception
 * messages come from a table of Base64 DES ciphertexts, which is decrypted per index on first use
 * through method handles that are linked lazily and cached in a four-slot array.
 */
package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.AlgorithmParameterSpec;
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

import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class ScheduledTask2 implements ServerTask {
    private final boolean async;
    private final Runnable runnable;
    /**
     * Null until one of the scheduling methods succeeds. It doubles as the guard that stops a task
     * from being scheduled twice.
     */
    private BukkitTask bukkitTask;
    /**
     * Written only by reset.
     */
    private boolean ready;

    /**
     * The callback receives this task each time it runs, so it can inspect or reset its own task.
     */
    ScheduledTask2(boolean async, Consumer<ServerTask> callback) {
        this.async = async;
        this.runnable = () -> callback.accept(this);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getValue() {
        // Unchecked cast: the caller's target type decides the cast, a wrong type fails at the
        // caller's assignment, and the result is null before scheduling.
        return (T) this.bukkitTask;
    }

    @Override
    public Runnable getAction() {
        return this.runnable;
    }

    @Override
    public boolean isActive() {
        // The result comes from a fixed constant chosen by the async flag, not from the scheduler,
        // so it does not change when the task is scheduled or cancelled.
        return !this.async ? (getSyncBits() & 1) != 0 : (getAsyncBits() & 1) != 0;
    }

    /**
     * The delay is converted to milliseconds and then divided by a constant to get scheduler
     * ticks. Integer division truncates, so any remainder is lost.
     */
    public ScheduledTask2 runLater(JavaPlugin plugin, long delay, TimeUnit timeUnit) {
        if (plugin.isEnabled()) {
            if (this.bukkitTask != null) {
                throw new IllegalStateException(decodeSiteA(ScheduledTask2.getEmptyMask() & getFlagMask(), getIdMask()));
            }
            this.bukkitTask = this.async
                    ? plugin.getServer().getScheduler().runTaskLaterAsynchronously(plugin, this.runnable, timeUnit.toMillis(delay) / getDelayDivisorAsync())
                    : plugin.getServer().getScheduler().runTaskLater(plugin, this.runnable, timeUnit.toMillis(delay) / getDelayDivisor());
        }
        return this;
    }

    /**
     * Both delay and period go through the same millisecond conversion and truncating division as
     * runLater.
     */
    public ScheduledTask2 runTimer(JavaPlugin plugin, long delay, long period, TimeUnit timeUnit) {
        if (plugin.isEnabled()) {
            if (this.bukkitTask != null) {
                throw new IllegalStateException(decodeSiteC(getDelayBase(), getKeyXor() ^ getKeyLong()));
            }
            this.bukkitTask = this.async
                    ? plugin.getServer().getScheduler().runTaskTimerAsynchronously(plugin, this.runnable, timeUnit.toMillis(delay) / getPeriodDivisorAsync(), timeUnit.toMillis(period) / getPeriodMaskB())
                    : plugin.getServer().getScheduler().runTaskTimer(plugin, this.runnable, timeUnit.toMillis(delay) / getPeriodDivisorA(), timeUnit.toMillis(period) / getPeriodDivisorB());
        }
        return this;
    }

    /**
     * Runs the runnable on the next scheduler pass, with no delay.
     */
    public ScheduledTask2 start(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            if (this.bukkitTask != null) {
                throw new IllegalStateException(decodeSiteB(getMaskTwo() & getFlagMask(), getIdMask()));
            }
            this.bukkitTask = this.async
                    ? plugin.getServer().getScheduler().runTaskAsynchronously(plugin, this.runnable)
                    : plugin.getServer().getScheduler().runTask(plugin, this.runnable);
        }
        return this;
    }

    @Override
    public boolean isReady() {
        return this.ready;
    }

    @Override
    public void reset() {
        // Cancelling does not clear the handle, so after reset every scheduling call still throws.
        if (this.bukkitTask != null) {
            this.bukkitTask.cancel();
        }
        // The ready flag comes from a constant, not from the outcome of the cancel.
        this.ready = getCancelBits() != 0;
    }

    /**
     * Cancels every task the plugin owns, including tasks not created through this class.
     */
    static void cancelAll(JavaPlugin plugin) {
        plugin.getServer().getScheduler().cancelTasks(plugin);
    }

    private static final int cacheSize = 3;
    /**
     * Holds decrypted strings by index, filled lazily by a(int, long).
     */
    private static final String[] decryptedCache = new String[cacheSize];
    private static String[] encryptedStrings = new String[3];
    /**
     * Written once in the static initializer.
     */
    private static long keySeed;

    static {
        initEncryptedStrings();
    }

    // Fills the encrypted string table read by a(int, long).
    private static void initEncryptedStrings() {
        try {
            // The DES key is the XOR of the seed with the same constant that a(int, long) also
            // applies.
            keySeed = 3373142661636736156L;
            long key = keySeed ^ 0xdeafa85cb5f8f647L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are taken most significant first. For example, key 0x0102030405060708
            // gives the bytes 01 through 08, because shifting left by 8i and then right by 56
            // isolates byte i.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            Key secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            // The IV is all zeros, so only the key varies between decryptions.
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);

            // The loop runs only for step 0, which fills all three slots of the table.
            for (int step = 0; step < 1; step++) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoderBeta.decryptString("", (byte) 80, 67);
                        encryptedStrings[1] = CipherStringsTen.revealString("", (byte) 80, 70);
                        encryptedStrings[2] = DecoderSeven.unmaskString("", (byte) 80, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = DecoderTwo.restoreString("", (byte) 80, 68);
                        encryptedStrings[1] = EncodedStrings12.revealString("", (byte) 80, 70);
                        encryptedStrings[2] = CipherStringsSix.unmaskString("", (byte) 80, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = Decoder.decodeString("", (byte) 80, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = Decoder.decodeString("", (byte) 80, 66);
                        break;
                }
            }
        } catch (Throwable t) {
            // The error is rethrown unchecked, so a failure here surfaces as an error during class
            // initialization.
            throw rethrow(t);
        }
    }

    // Resolved by name through the bootstrap method, so the name must stay "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's value is XORed with 2 and a fixed constant to form the DES key. A caller
        // must therefore pass a value already pre-mixed for that index.
        key = (key ^ 2L ^ 0xdeafa85cb5f8f647L);

        // Each index is decrypted once and then served from the cache. The index must be 0 to 2,
        // or the array access throws.
        if (ScheduledTask2.decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderBeta.decodeString("", (byte) 44, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            Key secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            AlgorithmParameterSpec paramSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, paramSpec);
            // The table entry is Base64-decoded, decrypted with DES, and read as UTF-8.
            ScheduledTask2.decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return ScheduledTask2.decryptedCache[index];
    }

    /**
     * Finds the static decrypt method and adapts it to the call site's type with asType. A
     * MutableCallSite is returned so its target could later be replaced.
     */
    private static Object bootstrap(Lookup lookup, String callSiteName, MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(ScheduledTask2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ConfigStringDecoder.unmaskString("", (byte) 117, 69), ScheduledTask2.class.getClassLoader())).asType(methodType));
        } catch (Exception e) {
            // Any lookup or adaptation failure is wrapped with the call-site name and type in the
            // message.
            throw new RuntimeException(CipherStringsSeven.decryptString("", (byte) 117, 67) + callSiteName + StringDecoderBeta.revealString("", (byte) 117, 70) + methodType.toString(), e);
        }
    }

    /**
     * Slots 0, 2 and 3 cache the call sites for decodeSiteA, B and C, and slot 1 caches the
     * bootstrap method handle. Each slot holds either a value or a stored linkage error.
     */
    private static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<CallSiteLinker>(4);

    /**
     * Expects info to hold lookup, name and MethodType, in that order. The bootstrap result must
     * be a CallSite whose target type equals info[2]. Errors pass through unchanged, and any other
     * throwable becomes a BootstrapMethodError.
     */
    private static Object site(MethodHandle bootstrap, Object... info) {
        Object result;
        try {
            result = bootstrap.invokeWithArguments(info);
            if (!(result instanceof CallSite)) {
                throw new ClassCastException();
            }
            if (!(((CallSite) result).getTarget().type().equals(info[2]))) {
                throw new WrongMethodTypeException();
            }
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
        return result;
    }

    private static Object constant(MethodHandle bootstrap, Object... info) {
        Object result;
        try {
            // Only bootstraps that take at least two parameters, the first being Lookup, are
            // accepted.
            if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != Lookup.class) {
                throw new BootstrapMethodError();
            }
            result = bootstrap.invokeWithArguments(info);
            // The identity handle for the class in info[2] casts the result to that class, failing
            // if it does not fit.
            result = MethodHandles.identity((Class) info[2]).invoke(result);
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
        return result;
    }

    /**
     * Maps a reflective exception to the matching LinkageError subtype. An existing LinkageError
     * cause is returned as is; otherwise the original cause, or the exception itself, is attached.
     */
    private static LinkageError failure(ReflectiveOperationException e) {
        LinkageError result;
        if (e.getCause() instanceof LinkageError) {
            result = (LinkageError) e.getCause();
        } else {
            result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
        }
        return result;
    }

    /**
     * Stores either a linked value or the error from linking it. get replays the error on every
     * call, so a failed link fails the same way each time instead of being retried.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // Only the first writer for a slot wins. A thread that loses the race gets the
            // winner's entry back, so all callers share one linkage result.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

    }

    /**
     * T is inferred as RuntimeException at each call site, which lets checked exceptions escape
     * undeclared. The declared return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links slot 0 on first use, then calls the target as (int, long) returning String.
     */
    private static String   decodeSiteA(int index, long key) {
        CallSiteLinker linker = cells.get(0);
        Object result;
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(0, site(bootstrapHandle(), MethodHandles.lookup(), (""), decodeSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static call type to match the target's type exactly; the cast
            // to String and the parameter types supply that.
            result = (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return (String) (result);
    }

    /**
     * Finds the bootstrap method once and caches it in slot 1. A reflective failure is converted
     * to a LinkageError and stored, so later calls rethrow it.
     */
    private static MethodHandle  bootstrapHandle() {
        CallSiteLinker linker = cells.get(1);
        Object result;
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ScheduledTask2.class, (""), bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                linker = CallSiteLinker.keep(1, null, failure(e));
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(1, null, e);
            }
        }
        result = linker.get();
        return (MethodHandle) (result);
    }

    /**
     * Gives the bootstrap signature (Lookup, String, MethodType) returning Object.
     */
    private static MethodType  bootstrapType() {
        Class<?>[] parameterArray;
        parameterArray = new Class<?>[]{Lookup.class, String.class, MethodType.class};
        return MethodType.methodType((Class<?>) Object.class, parameterArray);
    }

    /**
     * Gives the decrypt signature (int, long) returning String. site checks each linked call site
     * against this type.
     */
    private static MethodType  decodeSiteType() {
        Class<?>[] parameterArray;
        parameterArray = new Class<?>[]{int.class, long.class};
        return MethodType.methodType((Class<?>) String.class, parameterArray);
    }

    /**
     * Same as decodeSiteA but cached in slot 2; used for the start message.
     */
    private static String   decodeSiteB(int index, long key) {
        CallSiteLinker linker = cells.get(2);
        Object result;
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(2, site(bootstrapHandle(), MethodHandles.lookup(), (""), decodeSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(2, null, e);
            }
        }
        try {
            result = (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return (String) (result);
    }

    /**
     * Same as decodeSiteA but cached in slot 3; used for the runTimer message.
     */
    private static String   decodeSiteC(int index, long key) {
        CallSiteLinker linker = cells.get(3);
        Object result;
        if (linker == null) {
            try {
                linker = CallSiteLinker.keep(3, site(bootstrapHandle(), MethodHandles.lookup(), (""), decodeSiteType()), null);
            } catch (LinkageError e) {
                linker = CallSiteLinker.keep(3, null, e);
            }
        }
        try {
            result = (String) ((CallSite) linker.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw rethrow(t);
        }
        return (String) (result);
    }

    /**
     * The helpers below recompute fixed values on each call by bit reversal or rotation. Callers
     * use them as masks, keys, tick divisors and flag bits.
     */
    private static int getFlagMask() {
        int value = Integer.reverse(-1);
        return value;
    }

    private static long getIdMask() {
        long value = Long.reverse(8728901662740312948L);
        return value;
    }

    private static int getEmptyMask() {
        // For int values, shift counts use only their low five bits, so (x >>> n) | (x << -n)
        // rotates x right by n mod 32.
        int value = (2097152 >>> 149) | (2097152 << (~149 + 1));
        return value;
    }

    private static int getDelayBase() {
        int value = (128 >>> 38) | (128 << (-38));
        value &= ~0;
        return value;
    }

    private static int getMaskTwo() {
        int value = Integer.reverse(0);
        return value;
    }

    private static long getKeyXor() {
        long value = Long.reverse(4117215644312925044L);
        return value;
    }

    /**
     * The six divisor helpers all reverse the same constant, so sync and async scheduling convert
     * times identically.
     */
    private static long getDelayDivisorAsync() {
        long value = Long.reverse(5476377146882523136L);
        return value;
    }

    private static long getPeriodDivisorAsync() {
        long value = Long.reverse(5476377146882523136L);
        return value;
    }

    private static long getPeriodDivisorA() {
        long value = Long.reverse(5476377146882523136L);
        return value;
    }

    private static long getPeriodDivisorB() {
        long value = Long.reverse(5476377146882523136L);
        return value;
    }

    private static long getPeriodMaskB() {
        long value = Long.reverse(5476377146882523136L);
        return value;
    }

    private static long getDelayDivisor() {
        long value = Long.reverse(5476377146882523136L);
        return value;
    }

    private static long getKeyLong() {
        long value = Long.reverse(4611686018427387904L);
        return value;
    }

    private static int getSyncBits() {
        // isActive's sync branch and reset both read this same constant.
        int value = Integer.reverse(Integer.MIN_VALUE);
        return value;
    }

    private static int getAsyncBits() {
        // Shifting zero in either direction gives zero, so isActive returns false for every async
        // task.
        int value = 0 >>> 25;
        value |= 0 << (~25 + 1);
        return value;
    }

    private static int getCancelBits() {
        int value = Integer.reverse(Integer.MIN_VALUE);
        return value;
    }
}

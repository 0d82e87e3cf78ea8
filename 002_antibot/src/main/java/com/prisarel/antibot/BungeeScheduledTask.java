/*
 * Wraps a Runnable or a Consumer of ScheduledTask3 as a task that can be handed once to the
 * BungeeCord scheduler: run now, after a delay, or repeating. Its origin is taken from the stack
 * trace, and around each run the task is registered with, then removed from, a
 * PendingCheckTracker. The error messages for a second start come from three call sites, each
 * linked lazily through a bootstrap method handle. Linked sites and link failures are kept in
 * LinkageCache slots. The strings themselves are Base64 text that decryptString deciphers once and
 * caches per slot.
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

public class BungeeScheduledTask implements ScheduledTask3 {
    private static long cipherKeyHi;
    private boolean cancelled;
    private static int stringCount;
    private static int stackFrameIndex;
    private static int maskB;
    private static long maskC;
    private static long encryptedKey;
    private static int maskD;
    private static String[] encryptedStrings;
    private static int cacheSize;
    private static long keyF;
    private static int flagsL;
    private static int maskF;
    private final Runnable task;
    private static String[] decryptedStrings;
    private static int keyG;
    private static long keyE;
    // Creation site, recorded from the stack trace
    private final String origin;
    private static int zeroMask;
    private static int callerFrameIndex;
    private ScheduledTask scheduledTask;

    static {
        // Java masks int shift counts to their low five bits, so 47 becomes 15 and -47 becomes 17.
        // 65536 >>> 15 is 2 and 65536 << 17 overflows to 0, giving 2. The same masking makes
        // stackFrameIndex 2 as well.
        callerFrameIndex = 65536 >>> 47 | 65536 << -47;
        stackFrameIndex = 16777216 >>> 119 | 16777216 << ~119 + 1;
        // zeroMask evaluates to 0 and maskF to -1 (all bits set), so zeroMask & maskF in start()
        // selects slot 0.
        zeroMask = (0 >>> 133 | 0 << ~133 + 1) & ~0;
        maskF = (-1 >>> 58 | -1 << -58) & ~0;
        keyF = Long.reverse(-1197536274802143793L);
        // Integer.reverse moves the sign bit to bit 0, so maskD and flagsL are 1; keyG, reversed
        // from bit 30, is 2.
        maskD = Integer.reverse(Integer.MIN_VALUE);
        keyE = Long.reverse(3270034555549388239L);
        maskC = Long.reverse(-4467570830351532032L);
        keyG = Integer.reverse(1073741824);
        maskB = -1 >>> 237 | -1 << -237;
        cipherKeyHi = Long.reverse(-1197536274802143793L);
        flagsL = Integer.reverse(Integer.MIN_VALUE);
        // cacheSize and stringCount both evaluate to 3 (0x60000000 >>> 29 and 12 >>> 2, with the
        // left shifts overflowing to 0), so the two string arrays share slots 0 to 2.
        cacheSize = 1610612736 >>> 125 | 1610612736 << -125;
        stringCount = (12 >>> 98 | 12 << ~98 + 1) & ~0;
        // A null entry means that slot has not been decrypted yet.
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        // Must run after both arrays exist, since it writes into encryptedStrings.
        initStrings();
    }

    private static void initStrings() {
        try {
            encryptedKey = -887099818181228876L;
            long key = encryptedKey ^ 0x65bdbe3d0e1651d9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int idx = 1; idx < 8; idx++) {
                keyBytes[idx] = (byte) (int) (key << idx * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count fixed at 1 the loop runs once, for step 0, which fills all three slots.
            int count = 1;
            for (int step = 0; step < count; step++) {
                switch (step) {
                    case 0: {
                        encryptedStrings[0] = ExceptionMessageDecoder.decode("", (byte) 23, 70);
                        encryptedStrings[1] = StringDecoderE2.decode("", (byte) 23, 67);
                        encryptedStrings[2] = ConfigStrings.decode("", (byte) 23, 69);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderE2.decodeAlternate("", (byte) 23, 68);
                        encryptedStrings[1] = StringDecoderD.decode("", (byte) 23, 65);
                        encryptedStrings[2] = StringDecoderD3.decode("", (byte) 23, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoder1.decode("", (byte) 23, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderC.decode("", (byte) 23, 70);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable error) {
            // Propagates the failure unwrapped; because this runs during static initialization,
            // loading the class then fails.
            throw rethrow(error);
        }
    }

    @Override
    public void cancel() {
        // The null check lets cancel be called before any start method.
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
        // flagsL is 1, so this always sets cancelled to true, even when nothing was scheduled.
        cancelled = flagsL != 0;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    public BungeeScheduledTask start(Plugin plugin) {
        // Each instance may be scheduled once; a second start of any kind throws.
        if (this.scheduledTask != null) {
            throw new IllegalStateException(stringSite0(zeroMask & maskF, keyF));
        }
        // runAsync runs the wrapped task once, so the tracker bookkeeping built in the constructor
        // surrounds that run.
        this.scheduledTask = plugin.getProxy().getScheduler().runAsync(plugin, this.task);
        return this;
    }

    @Override
    public boolean isCancelled() {
        return this.cancelled;
    }

    private static String stringSite0(final int index, final long key) {
        // Slot 0 holds this site's CallSite, linked on first use and reused afterwards.
        LinkageCache linked = LinkageCache.cells.get(0);
        if (linked == null) {
            try {
                // site() calls the bootstrap handle with this class's lookup, an empty name and
                // the (int, long) to String type.
                linked = LinkageCache.keep(0, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                // The failure is cached, so later calls rethrow the same LinkageError instead of
                // linking again.
                linked = LinkageCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to be exactly (int, long) to String, which site()
            // verified when linking.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // pass rethrows any Throwable unchanged, checked ones included.
            throw LinkageCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle that all three string sites share.
        LinkageCache linked = LinkageCache.cells.get(1);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(
                        1,
                        MethodHandles.lookup().findStatic(BungeeScheduledTask.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                // Reflective exceptions become LinkageErrors so they fit the cache's error field.
                linked = LinkageCache.keep(1, null, LinkageCache.failure(error));
            } catch (LinkageError error) {
                linked = LinkageCache.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        // Parameters follow the usual bootstrap order of Lookup, name and MethodType, returning
        // Object.
        final Class<?>[] array = new Class[3];
        array[0] = MethodHandles.Lookup.class;
        array[1] = String.class;
        array[2] = MethodType.class;
        return MethodType.methodType(Object.class, array);
    }

    private static MethodType stringSiteType() {
        final Class<?>[] array = new Class[2];
        array[0] = Integer.TYPE;
        array[1] = Long.TYPE;
        return MethodType.methodType(String.class, array);
    }

    private static String stringSite1(final int index, final long key) {
        // Same as stringSite0 but using slot 2, so each site keeps its own CallSite.
        LinkageCache linked = LinkageCache.cells.get(2);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(2, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    private static String stringSite2(final int index, final long key) {
        LinkageCache linked = LinkageCache.cells.get(3);
        if (linked == null) {
            try {
                linked = LinkageCache.keep(3, LinkageCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = LinkageCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw LinkageCache.pass(t);
        }
    }

    /**
     * Finds a static method of this class, adapts it with asType to the requested type, and wraps
     * it in a MutableCallSite.
     */
    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(BungeeScheduledTask.class,
                                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(StringDecoderC2.decode("", (byte) 75, 68), BungeeScheduledTask.class.getClassLoader()))
                            .asType(methodType)
            );
        } catch (Exception ex) {
            // A lookup failure is reported with the requested name and type appended to the
            // message.
            throw new RuntimeException(StringDecoderA.decode("", (byte) 75, 67) + s + StringDecoderA2.decode("", (byte) 75, 68) + methodType.toString(), ex);
        }
    }

    public BungeeScheduledTask startRepeating(Plugin plugin, long delay, long period, TimeUnit timeUnit) {
        if (scheduledTask != null) {
            // keyG & maskB is 2, so this message comes from string slot 2.
            throw new IllegalStateException(stringSite1(keyG & maskB, cipherKeyHi));
        }
        // Repeats every period after the first delay until cancelled.
        scheduledTask = plugin.getProxy().getScheduler().schedule(plugin, task, delay, period, timeUnit);
        return this;
    }

    // Decrypts the string at the given index once and caches it
    private static String decryptString(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Each caller passes its own key; XOR with two constants gives the value the cipher key is
        // built from.
        long derived = (key ^ 0x43L) ^ 0x65bdbe3d0e1651d9L;
        // Deciphers a slot only on its first request; later calls return the cached text.
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception with
                // a fixed message.
                throw new RuntimeException(ErrorStrings.decode("", (byte) 115, 65));
            }
            byte[] keyBytes = new byte[8];
            // Spreads derived into eight bytes, most significant first. Shifting left by 8*j and
            // then right by 56 keeps byte j, so j = 1 takes bits 55 to 48.
            keyBytes[0] = (byte) (int) (derived >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte) (int) (derived << j * 8 >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, used with an IV of eight zero bytes.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public BungeeScheduledTask startDelayed(Plugin plugin, long delay, TimeUnit timeUnit) {
        if (scheduledTask != null) {
            // maskD is 1, so this message comes from string slot 1.
            throw new IllegalStateException(stringSite2(maskD, keyE ^ maskC));
        }
        // Runs once after the delay.
        scheduledTask = plugin.getProxy().getScheduler().schedule(plugin, task, delay, timeUnit);
        return this;
    }

    BungeeScheduledTask(PendingCheckTracker tracker, Runnable runnable) {
        // Frame 0 is this constructor, so index 2 records the frame two levels above it.
        origin = new Exception().getStackTrace()[BungeeScheduledTask.callerFrameIndex].toString();
        // The finally block untracks the task even when the runnable throws, so the tracker never
        // keeps a finished run.
        task = () -> {
            try {
                tracker.track(this);
                runnable.run();
            } finally {
                tracker.untrack(this);
            }
        };
    }

    BungeeScheduledTask(PendingCheckTracker tracker, Consumer<ScheduledTask3> consumer) {
        origin = new Exception().getStackTrace()[BungeeScheduledTask.stackFrameIndex].toString();
        task = () -> {
            try {
                tracker.track(this);
                // The consumer receives this wrapper, so it can, for example, cancel itself from
                // inside a repeating run.
                consumer.accept(this);
            } finally {
                tracker.untrack(this);
            }
        };
    }

    @Override
    public <T> T getScheduledTask() {
        // Unchecked cast: it returns null before any start, and a wrong T fails only where the
        // caller uses the result.
        return (T) this.scheduledTask;
    }

    /**
     * Throws t as-is, checked or not; the declared return type lets callers write throw rethrow(e)
     * so the compiler sees the path end.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static final class LinkageCache {
        /**
         * Four slots: 0, 2 and 3 for the string call sites, 1 for the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCache> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        LinkageCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static LinkageCache keep(final int n, final Object o, final LinkageError linkageError) {
            // compareAndSet lets only the first stored entry win; racing callers all read back
            // that same entry.
            cells.compareAndSet(n, null, new LinkageCache(o, linkageError));
            return cells.get(n);
        }

        Object get() {
            // A stored link failure is rethrown on every access.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type, array[2].
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                // Requires a handle taking a Lookup first and at least two parameters.
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // identity of the class in array[2] casts the bootstrap result to that type,
                // failing if it doesn't match.
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException ex) {
            // A LinkageError cause is returned directly; otherwise the exception type picks a
            // matching error, with IncompatibleClassChangeError as the default.
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                error = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(ex.getMessage());
            }
            // The new error's cause is the original cause when there is one, else the exception
            // itself.
            error.initCause(ex.getCause() == null ? ex : ex.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            // Like rethrow, throws t unchanged while the compiler treats it as unchecked.
            throw (T) t;
        }
    }
}

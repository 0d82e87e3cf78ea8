/*
 * Wraps a Runnable or a Consumer of ProxySession so that each run is bracketed by
 * TaskRegistry.onTaskStart and onTaskEnd. It records a frame of the creating stack as its origin
 * and hands the wrapped task to the BungeeCord scheduler once, as an async, delayed or periodic
 * task. Cancelling forwards to the ScheduledTask kept after scheduling. The message for a second
 * scheduling attempt comes from linkString0/1/2, which call a static method of this class through
 * call sites built by the bootstrap method c. Links and link failures are stored once per cell in
 * Linkage, while a decrypts one entry of the static string table on demand and caches it.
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

public class ScheduledTaskHandle implements ProxySession {

    private final String origin;
    private final Runnable task;

    private ScheduledTask scheduledTask;
    private boolean cancelled;

    ScheduledTaskHandle(TaskRegistry registry, Runnable runnable) {
        // Creating an exception captures the current stack, and the frame at index originDepth is
        // kept as text, so that index must be smaller than the stack depth or the constructor
        // throws ArrayIndexOutOfBoundsException.
        this.origin = new Exception().getStackTrace()[originDepth].toString();
        // The try covers onTaskStart as well as the runnable, so onTaskEnd runs even when either
        // throws and the registry sees an end for every attempted start.
        this.task = () -> {
            try {
                registry.onTaskStart(this);
                runnable.run();
            } finally {
                registry.onTaskEnd(this);
            }
        };
    }

    /**
     * Same wrapping as the Runnable constructor, but the consumer receives this handle, so the
     * task can cancel itself or read its ScheduledTask; the origin uses the separate index
     * originDepthAlt.
     */
    ScheduledTaskHandle(TaskRegistry registry, Consumer<ProxySession> consumer) {
        this.origin = new Exception().getStackTrace()[originDepthAlt].toString();
        this.task = () -> {
            try {
                registry.onTaskStart(this);
                consumer.accept(this);
            } finally {
                registry.onTaskEnd(this);
            }
        };
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    /**
     * A handle can be scheduled only once: each of the three scheduling methods throws
     * IllegalStateException once scheduledTask is set, with message text from the linked string
     * lookup.
     */
    public ScheduledTaskHandle runAsync(Plugin plugin) {
        if (scheduledTask != null) {
            throw new IllegalStateException(linkString1(asyncMask & asyncMask2, asyncMessageKey));
        }
        scheduledTask = plugin.getProxy().getScheduler().runAsync(plugin, task);
        return this;
    }

    /**
     * Runs the wrapped task after delay and then every period in the given unit, returning this
     * for chaining; the message lookup goes through cell 0.
     */
    public ScheduledTaskHandle schedulePeriodic(Plugin plugin, long delay, long period, TimeUnit unit) {
        if (scheduledTask != null) {
            throw new IllegalStateException(linkString0(cancelMessageKey & bootstrapFlags, keyMask));
        }
        scheduledTask = plugin.getProxy().getScheduler().schedule(plugin, task, delay, period, unit);
        return this;
    }

    /**
     * Runs the wrapped task once after delay; the message lookup goes through cell 3.
     */
    public ScheduledTaskHandle scheduleDelayed(Plugin plugin, long delay, TimeUnit unit) {
        if (scheduledTask != null) {
            throw new IllegalStateException(linkString2(delayMask, delayMessageKey));
        }
        scheduledTask = plugin.getProxy().getScheduler().schedule(plugin, task, delay, unit);
        return this;
    }

    /**
     * Unchecked cast where the caller picks T, so asking for a type other than ScheduledTask fails
     * with ClassCastException only where the result is used; before scheduling it returns null.
     */
    @Override
    public <T> T getTask() {
        return (T) scheduledTask;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    /**
     * Cancelling before scheduling only sets the flag, and a later scheduling call still goes
     * ahead because those methods check scheduledTask, not cancelled.
     */
    @Override
    public void cancel() {
        if (scheduledTask != null) {
            scheduledTask.cancel();
        }
        // The flag is set from whether cancelFlag is nonzero rather than from a literal.
        cancelled = cancelFlag != 0;
    }

    /**
     * Static masks and keys used by the scheduling and cancel methods and by the string table;
     * apart from the inline initializers they are set in the static block below.
     */
    private static int      cancelFlag;
    private static int      cancelMask;
    private static long     keySeed;
    private static long     keyMask;
    private static int      stringCount;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static int      originDepth             = Integer.reverse(1073741824);
    private static int      originDepthAlt          = Integer.reverse(1073741824);
    private static int      asyncMask               = 0;
    private static int      asyncMask2              = -1;
    private static long     asyncMessageKey;
    private static int      delayMask;
    private static long     delayMessageKey;
    private static int      cancelMessageKey;
    private static int      bootstrapFlags;

    static {
        // Long.reverse and Integer.reverse mirror the bit order of their argument.
        asyncMessageKey  = Long.reverse(9194555066183938486L);
        // x >>> n | x << -n rotates x right by n, and an int shift uses only the low 5 bits of its
        // distance, so 184 acts as 24; the & ~0 ANDs with all ones and changes nothing.
        delayMask        = (0x01000000 >>> 184 | 0x01000000 << -184) & ~0;
        delayMessageKey  = Long.reverse(9194555066183938486L);
        cancelMessageKey = Integer.reverse(1073741824);
        bootstrapFlags   = Integer.reverse(-1);
        keyMask          = Long.reverse(9194555066183938486L);
        cancelMask       = 196608 >>> 16 | 196608 << -16;
        // ~154 + 1 is -154 in two's complement, so this is the same rotate, with 154 acting as 26.
        cancelFlag       = 67108864 >>> 154 | 67108864 << ~154 + 1;
        stringCount      = Integer.reverse(-1073741824);
        // decryptedStrings is sized by stringCount and encryptedStrings by cancelMask, so any id
        // passed to a must be valid for both arrays.
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[cancelMask];
        // Runs last so both arrays exist before initStrings writes into them.
        initStrings();
    }

    private static void initStrings() {
        try {
            // The seed XORed with the fixed constant gives the 64-bit key; a derives its own key
            // using the same constant together with 0xB and the caller's value.
            keySeed = 7894411936622287349L;
            long key = keySeed ^ 0x511619c277998fdaL;
            Cipher cipher = Cipher
                    .getInstance(new String(new byte[]{
                            (byte) (10 + 58), (byte) (12 + 57), (byte) (58 + 25), (byte) (40 + 7),
                            (byte) (52 + 15), (byte) (22 + 44), (byte) (33 + 34), (byte) (2 + 45),
                            (byte) (55 + 25), (byte) (16 + 59), (byte) (56 + 11), 83, (byte) (21 + 32), (byte) (66 + 14),
                            (byte) (59 + 38), (byte) (90 + 10), (byte) (99 + 1), (byte) (49 + 56), 110, (byte) (31 + 72)
                    }, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (67 + 16)}, StandardCharsets.UTF_8));
            // The key is split big-endian into 8 bytes: byte 0 is bits 63 to 56, and shifting left
            // by i*8 before the unsigned shift right by 56 isolates byte i.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((key << i * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With id set to 1 the loop body runs only for i = 0, so case 0 fills entries 0 to 2
            // of the table.
            int id = 1;
            for (int i = 0; i < id; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = StringDecoderC.decodeString("\u0571\u0574\u0557\u0570\u0570\u0556\u0553\u0573\u0584\u0574\u0568\u0585\u057c\u056a\u0545\u0590\u057e\u0560\u0589\u054c\u058f\u058c\u056b\u058f\u0578\u057a\u055b\u0585\u0566\u0578\u0593\u055b", (byte) 113, 67);
                        encryptedStrings[1] = StringDecoderB2.decode("\u01ca\u01cd\u01b0\u01c9\u01c9\u01af\u01ac\u01cc\u01dd\u01cd\u01c1\u01de\u01d5\u01c3\u019e\u01e9\u01d7\u01b9\u01e2\u01a5\u01e8\u01e5\u01c4\u01e8\u01d1\u01d3\u01b4\u01de\u01bf\u01d1\u01ec\u01b4", (byte) 113, 65);
                        encryptedStrings[2] = StringDecoderC.decode("\u01ca\u01cd\u01b0\u01c9\u01c9\u01af\u01ac\u01cc\u01dd\u01cd\u01c1\u01de\u01d5\u01c3\u019e\u01e9\u01d7\u01b9\u01e2\u01a5\u01e8\u01e5\u01c4\u01e8\u01d1\u01d3\u01b4\u01de\u01bf\u01d1\u01ec\u01b4", (byte) 113, 65);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = StringDecoderA.decodeText("\u0571\u0574\u0557\u0570\u0570\u0556\u0553\u0573\u0584\u0574\u0568\u0585\u057c\u056a\u0545\u0590\u057e\u0560\u0589\u054c\u058f\u058e\u0594\u0590\u0592\u0597\u056e\u059a\u058f\u0558\u057e\u0597\u0573\u0558\u05a1\u058d\u0599\u057c\u0572\u0564\u0577\u058b\u05a1\u0570", (byte) 113, 68);
                        encryptedStrings[1] = StringDecoderA2.decodeString("\u0571\u0574\u0557\u0570\u0570\u0556\u0553\u0573\u0584\u0574\u0568\u0585\u057c\u056a\u0545\u0590\u057e\u0560\u0589\u054c\u058f\u0589\u0582\u0570\u056d\u0579\u0595\u0559\u0587\u057b\u056a\u0593\u056b\u05a0\u05a0\u057a\u0595\u0584\u0597\u0593\u0573\u0560\u05a1\u0570", (byte) 113, 67);
                        encryptedStrings[2] = StringDecoder8.unscramble("\u0596\u0599\u057c\u0595\u0595\u057b\u0578\u0598\u05a9\u0599\u058d\u05aa\u05a1\u058f\u056a\u05b5\u05a3\u0585\u05ae\u0571\u05b4\u05a9\u05a7\u0578\u0592\u0578\u0580\u057a\u05bf\u05c2\u05c1\u0580", (byte) 113, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = StringDecoderB5.unscramble("\u0583\u0590\u055e\u0565\u0566\u0586\u057b\u058b\u058c\u05b0\u0588\u0587\u0580\u0592\u05a0\u057d\u05a3\u056e\u0593\u05b2\u0589\u05b9\u0580\u0581", (byte) 113, 69);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = StringDecoderC.decode("\u01ac\u01d9\u0198\u01a5\u01df\u01d2\u01c8\u019b\u01a2\u01d9\u01a0\u01dd\u01dc\u01d6\u01e9\u01d8\u01de\u01ec\u01a2\u01cc\u01e6\u01b7\u01b4\u01b5", (byte) 113, 65);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            // Checked crypto exceptions are rethrown unwrapped, so class initialization fails with
            // the original throwable as the cause of ExceptionInInitializerError.
            throw sneakyThrow(t);
        }
    }

    /**
     * Erasure makes the cast to T a no-op, so any Throwable leaves unchanged with no throws clause
     * needed at the caller; the RuntimeException return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Decrypts entry id on first request and caches it, so later calls with the same id return the
     * cached text whatever key they pass. The key is XORed with 0xB and the fixed constant and
     * split into DES key bytes as in initStrings; the entry is Base64-decoded, decrypted with a
     * zero IV and read as UTF-8.
     */
    private static String a(int id, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long subKey = key ^ 0xBL ^ 0x511619c277998fdaL;
        if (decryptedStrings[id] == null) {
            SecretKeyFactory factory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (49 + 19), (byte) (54 + 15), (byte) (53 + 30), (byte) (17 + 30), (byte) (55 + 12), 66, (byte) (27 + 40), (byte) (37 + 10), (byte) (3 + 77), 75, (byte) (7 + 60), (byte) (17 + 66), (byte) (20 + 33), (byte) (37 + 43), (byte) (57 + 40), (byte) (49 + 51), (byte) (83 + 17), (byte) (22 + 83), (byte) (5 + 105), (byte) (91 + 12)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{(byte) (40 + 28), 69, 83}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // A failure to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(StringDecoderB6.decode("\u00f2\u00ff\u00fe\u00c1\u0101\u00fd\u00f8\u0101\u010c\u00fb\u00c8\u00fb\u0109\u0110\u0106\u0100\u010e\u0114\u00d0\u0462\u045c\u0460\u044b\u045c\u0450\u046c\u0470\u045c\u0451\u045f\u0472\u046c\u044a", (byte) 8, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (subKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((subKey << i * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    /**
     * Bootstrap for the call sites: it finds a static method of this class by a name built from
     * bytes and a descriptor decoded at run time, adapts it to the requested type and wraps it in
     * a MutableCallSite. The name argument is used only in the failure message.
     */
    private static Object c(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle target = lookup.findStatic(ScheduledTaskHandle.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderB6.decodeString("\u04c1\u04e3\u04e5\u04c5\u04e9\u0508\u0500\u0516\u0502\u04d1\u050f\u0505\u0513\u050d\u04d6\u04fb\u051d\u051c\u0514\u051a\u0514\u04e9", (byte) 76, 67), ScheduledTaskHandle.class.getClassLoader()));
            // asType throws WrongMethodTypeException when the types cannot be converted, and the
            // catch below turns that into a RuntimeException that keeps it as its cause.
            return new MutableCallSite(target.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder6.reveal("\u056b\u0578\u0577\u053a\u057a\u0576\u0571\u057a\u0585\u0574\u0541\u0574\u0582\u0589\u057f\u0579\u0587\u058d\u0549\u08db\u08d5\u08d9\u08c4\u08d5\u08c9\u08e5\u08e9\u08d5\u08ca\u08d8\u08eb\u08e5\u08c3\u0563", (byte) 76, 70) + name + CommandStrings.unscramble("\u0542", (byte) 76, 69) + type.toString(), e);
        }
    }

    // Each call site is linked once through the bootstrap method c and then cached.
    private static String linkString0(int id, long key) {
        // Cell 0 holds this method's call site. On a race, keep returns whichever Linkage was
        // stored first, and a LinkageError raised during linking is stored so that every later
        // call rethrows that same error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static call type to be exactly (int, long)String; the int and
            // long arguments and the cast to String provide it, matching messageType at link time.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            // Linkage.pass rethrows anything, including checked throwables, without wrapping it.
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Cell 1 caches the handle for c, shared by all three link methods; reflection failures are
     * turned into the matching LinkageError so they can be stored and rethrown like other link
     * errors.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ScheduledTaskHandle.class, "c", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        // Throws the stored error instead of returning when finding c failed.
        return (MethodHandle) linked.get();
    }

    /**
     * c takes (Lookup, String, MethodType) and returns Object, and findStatic requires exactly
     * this shape.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as linkString0 but stored in cell 2; runAsync uses it.
     */
    private static String linkString1(int id, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Same as linkString0 but stored in cell 3; scheduleDelayed uses it.
     */
    private static String linkString2(int id, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "\u3e80", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(id, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    /**
     * Immutable result of one link attempt, holding either a value or an error; each of the four
     * cells is set at most once and is not replaced afterwards.
     */
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null keeps only the first result, so the Linkage read back may
            // have been made by another thread.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The arguments are lookup, name and type. The result must be a CallSite whose target type
         * equals the type at index 2; Errors pass through, and any other throwable becomes a
         * BootstrapMethodError.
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
         * The bootstrap must take at least two parameters with Lookup first; its result is passed
         * through an identity handle for the class at arguments[2].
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
         * Later checks overwrite earlier ones, with IncompatibleClassChangeError as the fallback;
         * the new error's cause is the exception's own cause when present, otherwise the exception
         * itself.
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
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as sneakyThrow, used for throwables coming out of invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}

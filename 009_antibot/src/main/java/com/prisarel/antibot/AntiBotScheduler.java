/*
 * Hands out scheduled tasks and picks, once per instance, between two task implementations based
 * on whether a reflective lookup on Bukkit finds a method whose name is decrypted at runtime.
 * Every schedule call wraps a Runnable or a Consumer in a new task that shares this scheduler's
 * pool, then schedules it once, repeatedly or after a delay through the loader. The static block
 * allocates the one-slot encrypted and decrypted string tables before anything reads them. String
 * lookups go through a call site that is linked lazily, whose target is the decrypting method a,
 * and the call site is cached in an atomic two-cell table.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.BukkitLoader;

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

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;

/**
 * Lombok generates a constructor taking only loader, because pool and bukkitAvailable already have
 * initializers.
 */
@RequiredArgsConstructor
public class AntiBotScheduler implements TaskScheduler2 {

    /**
     * Shared by every task this scheduler creates, so the tasks can report their pending state to
     * one tracker.
     */
    private final PendingTracker pool = new PendingTracker();
    
    private final BukkitLoader loader;
    // Chooses the scheduler implementation depending on whether a method (name resolved at runtime) exists on Bukkit
    private final boolean bukkitAvailable = ReflectionUtil.findMethod(Bukkit.class,
            resolveSite(bootstrapSlot, bukkitKeyMask ^ bukkitKey), new Class[sentinelInt]) != null
            ? (bukkitFlagMask & 1) != 0
            : (fallbackFlag & 1) != 0;

    @Override
    public PendingTracker getPool() {
        return pool;
    }

    @Override
    public TaskHandle scheduleRunnable(boolean async, Runnable runnable) {
        // The same flag picks the task class in every schedule method and in cancelAll, so one
        // instance never mixes the two implementations.
        return bukkitAvailable ? new BukkitScheduledTask(pool, async, runnable).scheduleOnce(loader) : new BukkitScheduledTask2(pool, async, runnable).scheduleOnce(loader);
    }

    @Override
    public TaskHandle scheduleRunnableAtRate(boolean async, Runnable runnable, long initialDelay, long period, TimeUnit timeUnit) {
        // initialDelay and period are both in timeUnit; converting them is left to the task's
        // scheduleRepeating.
        return bukkitAvailable ? new BukkitScheduledTask(pool, async, runnable).scheduleRepeating(loader, initialDelay, period, timeUnit) : new BukkitScheduledTask2(pool, async, runnable).scheduleRepeating(loader, initialDelay, period, timeUnit);
    }

    @Override
    public TaskHandle scheduleRunnableAfter(boolean async, Runnable runnable, long delay, TimeUnit timeUnit) {
        return bukkitAvailable ? new BukkitScheduledTask(pool, async, runnable).scheduleLater(loader, delay, timeUnit) : new BukkitScheduledTask2(pool, async, runnable).scheduleLater(loader, delay, timeUnit);
    }

    @Override
    public TaskHandle scheduleConsumer(boolean async, Consumer<TaskHandle> consumer) {
        // The consumer variants hand the task its own TaskHandle, which the runnable variants do
        // not.
        return bukkitAvailable ? new BukkitScheduledTask(pool, async, consumer).scheduleOnce(loader) : new BukkitScheduledTask2(pool, async, consumer).scheduleOnce(loader);
    }

    @Override
    public TaskHandle scheduleConsumerAtRate(boolean async, Consumer<TaskHandle> consumer, long initialDelay, long period, TimeUnit timeUnit) {
        return bukkitAvailable ? new BukkitScheduledTask(pool, async, consumer).scheduleRepeating(loader, initialDelay, period, timeUnit) : new BukkitScheduledTask2(pool, async, consumer).scheduleRepeating(loader, initialDelay, period, timeUnit);
    }

    @Override
    public TaskHandle scheduleConsumerAfter(boolean async, Consumer<TaskHandle> consumer, long delay, TimeUnit timeUnit) {
        return bukkitAvailable ? new BukkitScheduledTask(pool, async, consumer).scheduleLater(loader, delay, timeUnit) : new BukkitScheduledTask2(pool, async, consumer).scheduleLater(loader, delay, timeUnit);
    }

    @Override
    public void cancelAll() {
        // Cancelling goes through the static helper of the same implementation that
        // bukkitAvailable chose for scheduling.
        if (bukkitAvailable) {
            BukkitScheduledTask.action(loader);
        } else {
            BukkitScheduledTask2.cancelPluginTasks(loader);
        }
    }

    /**
     * Cache of plaintexts indexed by string id; a null slot means that id has not been decrypted
     * yet.
     */
    private static String[] decryptedStrings;
    /**
     * Base64 ciphertexts filled by the static block; a reads them by the same id.
     */
    private static String[] encryptedStrings;
    private static long desKeySeed;

    // Decrypts and caches an encrypted string constant; looked up by name "a" from the bootstrap method
    private static String a(int id, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Per-call key: the caller's seed is folded with two constants, so the same id decrypted
        // with a different seed yields a different DES key.
        long key = seed ^ 0x69L ^ 0x989551c7e500443L;
        // Decryption runs at most once per id while the slot stays non-null; later calls return
        // the cached string.
        if (decryptedStrings[id] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{(byte) (14 + 54), (byte) (43 + 26), (byte) (13 + 70), (byte) (27 + 20), (byte) (31 + 36), (byte) (26 + 40), (byte) (65 + 2), 47, (byte) (33 + 47), 75, (byte) (53 + 14), (byte) (24 + 59), (byte) (42 + 11), (byte) (42 + 38), (byte) (82 + 15), (byte) (22 + 78), (byte) (86 + 14), (byte) (28 + 77), (byte) (35 + 75), (byte) (93 + 10)}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{68, (byte) (27 + 42), (byte) (5 + 78)}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderE.decode("\u04db\u04e8\u04e7\u04aa\u04ea\u04e6\u04e1\u04ea\u04f5\u04e4\u04b1\u04e4\u04f2\u04f9\u04ef\u04e9\u04f7\u04fd\u04b9\u083f\u0835\u0854\u0857\u0847\u084c\u0844\u0844\u0852\u0858\u0853\u0849", (byte) 65, 67));
            }
            // Splits the 64-bit key big-endian into eight bytes, e.g. 0x0102030405060708L becomes
            // bytes 01, 02, 03, 04, 05, 06, 07, 08.
            byte[] keyDes = new byte[8];
            keyDes[0] = (byte) (key >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                // Shifting left by i*8 and then right by 56 isolates the i-th byte from the top.
                keyDes[i1] = (byte) (key << (i1 * 8) >>> 56);
            }
            // Mode 2 is Cipher.DECRYPT_MODE, with an eight-byte IV to match the DES block size.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyDes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[id] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[id];
    }

    static {
        // Java masks int shift counts to five bits, so 1 >>> 192 is 1 >>> 0 = 1 and 1 << -192 is 1
        // << 0 = 1, giving a table of length 1.
        decryptedStrings = new String[1 >>> 192 | 1 << ~192 + 1];
        // 152 masks to 24 and -152 masks to 8, so 2^24 >>> 24 = 1 and 2^24 << 8 overflows to 0;
        // the length is 1.
        encryptedStrings = new String[(16777216 >>> 152 | 16777216 << -152) & ~0];
        try {
            desKeySeed = 785966729354534848L;
            // Derives the key the same way a does, but without the extra 0x69 fold.
            long key = desKeySeed ^ 0x989551c7e500443L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{(byte) (17 + 51), (byte) (57 + 12), 83, 47, (byte) (43 + 24), (byte) (19 + 47), (byte) (10 + 57), (byte) (20 + 27), (byte) (29 + 51), (byte) (10 + 65), (byte) (13 + 54), (byte) (80 + 3), (byte) (24 + 29), (byte) (77 + 3), (byte) (91 + 6), (byte) (68 + 32), (byte) (33 + 67), (byte) (76 + 29), (byte) (83 + 27), (byte) (73 + 30)}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{68, 69, (byte) (39 + 44)}, StandardCharsets.UTF_8));
            byte[] keyDes = new byte[8];
            keyDes[0] = (byte) (key >>> 56);
            for (int i1 = 1; i1 < 8; i1++) {
                keyDes[i1] = (byte) (key << (i1 * 8) >>> 56);
            }
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyDes)), new IvParameterSpec(new byte[8]));
            // The loop fills encryptedStrings by id; with count at 1 it visits id 0, whose case
            // stores the text into slot 0.
            int count = 1;
            for (int id = 0; id < count; id++) {
                switch (id) {
                    case 0x0: {
                        encryptedStrings[0x0] = Cipher11.decode("\u04e3\u04f0\u04e7\u04e9\u0520\u051f\u04f1\u0503\u051c\u04dc\u04f0\u04e1\u04ff\u051c\u04e8\u051b\u04f6\u0516\u051e\u04ff\u050a\u0520\u050c\u0503\u04eb\u0508\u052a\u0520\u0536\u0524\u050c\u0535\u04ed\u052a\u0513\u0514\u04f6\u050d\u0542\u051a\u0514\u051a\u0537\u050a", (byte) 0x4f, 67);
                        break;
                    }
                    case 0x1: {
                        encryptedStrings[0x0] = AltStringDecoder.decode("\u04e3\u04f0\u04e7\u04e9\u0520\u051f\u04f1\u0503\u051c\u04dc\u04f0\u04e1\u04ff\u051c\u04e8\u051b\u04f6\u0516\u051e\u04ff\u050a\u0520\u050c\u0503\u04eb\u0508\u052a\u0520\u0536\u0524\u050c\u0535\u0526\u052d\u051b\u0514\u04f8\u053c\u053f\u052f\u04fa\u051c\u0533\u050a", (byte) 0x4f, 67);
                        break;
                    }
                    case 0x2: {
                        encryptedStrings[0x0] = SpareStringDecoder.decode("\u04d7\u04d9\u04e5\u0518\u04f7\u04f1\u04e9\u04f5\u051f\u0512\u04f0\u04f1\u051f\u0524\u0506\u0519\u0527\u050c\u0517\u051c\u04ee\u052e\u04f5\u04f6", (byte) 0x4f, 68);
                        break;
                    }
                    case 0x4: {
                        encryptedStrings[0x0] = BackupStringDecoder.decode("\u0559\u055c\u055e\u0562\u0585\u0589\u0575\u0573\u055e\u0564\u058a\u0570\u0558\u0586\u055d\u056f\u0582\u054e\u058f\u0565\u0599\u0587\u055e\u055f", (byte) 0x4f, 69);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // Any failure during class initialization surfaces unchanged, as the thrown type
            // rather than a wrapper.
            throw rethrowUnchecked(throwable);
        }
    }

    /**
     * The unchecked generic cast is erased, so a checked throwable escapes without a throws
     * clause; returning RuntimeException lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Bootstrap method linking call sites to the string decryptor; looked up by name "c"
    private static Object c(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Binds a static method of this class, with a descriptor decoded at runtime, then uses
            // asType to adapt it to the type requested at link time, inside a MutableCallSite.
            return new MutableCallSite(caller.findStatic(AntiBotScheduler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderK.decode("\u052c\u054e\u0550\u0530\u0554\u0573\u056b\u0581\u056d\u053c\u057a\u0570\u057e\u0578\u0541\u0566\u0588\u0587\u057f\u0585\u057f\u0554", (byte) 72, 69), AntiBotScheduler.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            // The error message carries the call-site name and type so a failed link can be traced
            // to its request.
            throw new RuntimeException(Cipher15.decode("\u0172\u017f\u017e\u0141\u0181\u017d\u0178\u0181\u018c\u017b\u0148\u017b\u0189\u0190\u0186\u0180\u018e\u0194\u0150\u04d6\u04cc\u04eb\u04ee\u04de\u04e3\u04db\u04db\u04e9\u04ef\u04ea\u04e0\u0168", (byte) 72, 65) + name + Cipher24.decode("\u053e", (byte) 72, 69) + type.toString(), ex);
        }
    }

    private static final long bukkitKeyMask = Long.reverse(287049770324334416L);

    private static long bukkitKey = Long.reverse(-7638104968020361216L);

    /**
     * Evaluates to 0, so bukkitAvailable looks up a method with an empty parameter list.
     */
    private static int sentinelInt = Integer.reverse(0);

    /**
     * 37 masks to 5 and -37 to 27: 0x20 >>> 5 = 1 and 0x20 << 27 overflows to 0, so the value is
     * 1, making bukkitAvailable true when the method is found.
     */
    private static int bukkitFlagMask = (0x20 >>> 37 | 0x20 << -37) & ~0;

    /**
     * Evaluates to 0, so bukkitAvailable is false when the lookup returns null.
     */
    private static int fallbackFlag = Integer.reverse(0);

    /**
     * Zero stays zero under any shift, so string id 0 is requested.
     */
    private static int bootstrapSlot = (0 >>> 108 | 0 << ~108 + 1) & ~0;

    // Lazily links the call site once, then decrypts the requested string through it
    private static String resolveSite(int slot, long key) {
        // Cell 0 holds the linked call site or the LinkageError from the first attempt; a failure
        // is kept so later calls rethrow it instead of relinking.
        CallSiteLinkage.Entry entry = CallSiteLinkage.cells.get(0x0);
        if (null == entry) {
            try {
                // The site is built with type (int,long)String, which site checks against the
                // target and which invokeExact below requires exactly.
                entry = CallSiteLinkage.keep(0x0, CallSiteLinkage.site(resolveHandle(), MethodHandles.lookup(), "\u3e80", decryptStringType()), null);
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(0x0, null, error);
            }
        }
        try {
            // invokeExact needs the int and long arguments and the String cast to match the
            // call-site type, or it throws WrongMethodTypeException.
            return (String) ((CallSite) entry.get()).getTarget().invokeExact(slot, key);
        } catch (Throwable throwable) {
            // Rethrows whatever the decryptor threw, checked exceptions included, without
            // wrapping.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle resolveHandle() {
        // Cell 1 caches the bootstrap handle for c, or the error from finding it.
        CallSiteLinkage.Entry entry = CallSiteLinkage.cells.get(0x1);
        if (null == entry) {
            try {
                entry = CallSiteLinkage.keep(0x1, MethodHandles.lookup().findStatic(AntiBotScheduler.class, "c", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are converted to LinkageError so that Entry can store and
                // rethrow them.
                entry = CallSiteLinkage.keep(0x1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                entry = CallSiteLinkage.keep(0x1, null, error);
            }
        }
        return (MethodHandle) entry.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptStringType() {
        Class<?>[] params = {int.class, long.class};
        return MethodType.methodType(String.class, params);
    }
    
    private static final class CallSiteLinkage {

        /**
         * Index 0 holds the string call site and index 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Entry> cells = new AtomicReferenceArray<>(2);

        static Entry keep(int slot, Object value, LinkageError error) {
            // compareAndSet from null makes the first writer win; racing threads all read back the
            // same Entry, even if their own attempt had a different outcome.
            cells.compareAndSet(slot, null, new Entry(value, error));
            return cells.get(slot);
        }

        static Object site(java.lang.invoke.MethodHandle method, Object... parameters) {
            try {
                // parameters[2] is the requested MethodType, so the target's type must equal it
                // exactly.
                Object site = method.invokeWithArguments(parameters);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                CallSite call = (CallSite) site;
                if (!call.getTarget().type().equals(parameters[0x2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle method, Object... parameters) {
            try {
                // Rejects handles that cannot be bootstrap methods, those with fewer than two
                // parameters or whose first is not Lookup.
                if (method.type().parameterCount() < 0x2 || method.type().parameterType(0x0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Passing the result through identity of the class in parameters[2] checks and
                // casts it to that type.
                return MethodHandles.identity((Class<?>) parameters[0x2]).invoke(method.invokeWithArguments(parameters));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError already in the cause is returned as is, without a new wrapper.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            // IncompatibleClassChangeError is the default; the checks that follow replace it with
            // a narrower error for access, method or field failures.
            LinkageError linkageError = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(exception.getMessage());
            }
            // Chains the original cause, or the exception itself when it has none, so the stack
            // trace keeps the reflective origin.
            linkageError.initCause(exception.getCause() == null ? exception : exception.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }

        static final class Entry {

            final Object value;
            final LinkageError error;

            Entry(Object value, LinkageError error) {
                this.value = value;
                this.error = error;
            }

            /**
             * A stored error is thrown on every read, so one failed link keeps failing the same
             * way.
             */
            Object get() {
                if (error != null) {
                    throw error;
                }
                return value;
            }
        }
    }
}

/*
 * Wraps each Runnable or Consumer<Task> in a new DelayedTask and hands it to the VelocityLoader to
 * run at once, after a delay, or repeatedly. cancel2 polls DelayedTask.runningThreads for a
 * bounded number of rounds, then logs how many threads remain and interrupts them. The log text
 * comes from decryptLinked and decryptLinkedSuffix, which lazily link call sites to the static
 * method a. That method decrypts a Base64 entry of encryptedStrings and caches it in
 * decryptedStrings. The static initializer allocates both arrays and runs loadStrings before any
 * instance exists, so lookups always find the arrays in place.
 */
package com.prisarel.antibot;

import com.prisarel.antibot.loader.platform.VelocityLoader;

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

public class SchedulerImpl implements SchedulerApi {

    /**
     * firstRound and roundCount bound the polling loop in cancel2, and pollDelay is the sleep
     * between rounds in milliseconds, as Thread.sleep(long) takes.
     */
    private static int firstRound = (0 >>> 253 | 0 << ~253 + 1) & ~0;
    private static int roundCount = (5120 >>> 72 | 5120 << ~72 + 1) & ~0;
    private static long pollDelay = Long.reverse(2738188573441261568L);
    /**
     * base & mask is the index and offset the key for the log prefix; shift with keyHigh ^ keyLow
     * play the same roles for the suffix.
     */
    private static int base;
    private static int mask;
    private static long offset;
    private static int shift;
    private static long keyHigh;
    private static long keyLow;
    /**
     * decryptedStrings caches plaintext by index, and an entry stays null until a first decrypts
     * it; encryptedStrings holds the Base64 ciphertext that loadStrings fills.
     */
    private static int decryptedCount;
    private static int encryptedCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long seed;

    /**
     * Passed to every DelayedTask so the task can submit itself to the platform.
     */
    private final VelocityLoader loader;

    static {
        // The arrays must be allocated before loadStrings writes into them, which is why
        // loadStrings is the last step.
        base = Integer.reverse(0);
        mask = Integer.reverse(-1);
        offset = Long.reverse(-4039838063660239329L);
        shift = (134217728 >>> 251 | 134217728 << -251) & ~0;
        keyHigh = Long.reverse(7201146606256518687L);
        keyLow = Long.reverse(-6629298651489370112L);
        decryptedCount = Integer.reverse(1073741824);
        encryptedCount = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        loadStrings();
    }

    public SchedulerImpl(VelocityLoader loader) {
        this.loader = loader;
    }

    @Override
    public DelayedTask schedule(boolean sync, Runnable task) {
        return new DelayedTask(task).scheduleNow(loader);
    }

    @Override
    public DelayedTask schedule(boolean sync, Runnable task, long delay, TimeUnit delayType) {
        return new DelayedTask(task).scheduleAfter(loader, delay, delayType);
    }

    @Override
    public DelayedTask schedule(boolean sync, Runnable task, long delay, long interval, TimeUnit delayType) {
        return new DelayedTask(task).scheduleRepeating(loader, delay, interval, delayType);
    }

    @Override
    public DelayedTask schedule(boolean sync, Consumer<Task> task) {
        return new DelayedTask(task).scheduleNow(loader);
    }

    @Override
    public DelayedTask schedule(boolean sync, Consumer<Task> task, long delay, TimeUnit delayType) {
        return new DelayedTask(task).scheduleAfter(loader, delay, delayType);
    }

    @Override
    public DelayedTask schedule(boolean sync, Consumer<Task> task, long delay, long interval, TimeUnit delayType) {
        return new DelayedTask(task).scheduleRepeating(loader, delay, interval, delayType);
    }

    @Override
    public void cancel2() {
        // Waits a bounded number of rounds for running tasks to finish
        for (int round = firstRound; round < roundCount; round++) {
            // The loop never breaks early: once runningThreads is empty, the remaining rounds skip
            // the sleep, so the longest wait is (roundCount - firstRound) sleeps of pollDelay.
            if (!DelayedTask.runningThreads.isEmpty()) {
                try {
                    Thread.sleep(pollDelay);
                } catch (InterruptedException e) {
                    // An interrupt ends cancel2 here with an unchecked exception, so the leftover
                    // threads below are neither logged nor interrupted.
                    throw new RuntimeException(e);
                }
            }
        }

        int leftovers = DelayedTask.runningThreads.size();
        if (leftovers > 0) {
            // The message is the decrypted prefix, then the formatted count, then the decrypted
            // suffix, each from its own linked call site.
            ConsoleLog.log(decryptLinked(base & mask, offset) + NumberText.format(leftovers)
                    + decryptLinkedSuffix(shift, keyHigh ^ keyLow));
            // Threads are only interrupted, not joined, so cancel2 can return while they are still
            // unwinding.
            DelayedTask.runningThreads.forEach(Thread::interrupt);
        }
    }

    private static void loadStrings() {
        try {
            seed = -545016339132450874L;
            long key = seed ^ 0x15e1077a1d6e3883L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] bs = new byte[8];
            // The key is split big-endian: shifting left by i*8 and then taking the top byte
            // yields the i-th most significant byte, so 0x0102030405060708 gives
            // {1,2,3,4,5,6,7,8}.
            bs[0] = (byte) (key >>> ((8 - 1) * 8));
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (key << i * 8 >>> ((8 - 1) * 8));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bs)),
                    new IvParameterSpec(new byte[8]));

            // With count at 1, the body runs once with t equal to 0, which fills entries 0 and 1.
            int count = 1;
            for (int t = 0; t < count; t++) {
                switch (t) {
                    case 0:
                        encryptedStrings[0] = MessageCatalogR.decode("", (byte) 120, 69);
                        encryptedStrings[1] = StringDecoder09.decode("", (byte) 120, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageCatalogR.decodeVariant("", (byte) 120, 70);
                        encryptedStrings[1] = StringDecoderE.decode("", (byte) 120, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorCatalog.decode("", (byte) 120, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = ErrorMessageDecoder.decode("", (byte) 120, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow throws the original Throwable unchecked, so a checked cipher exception
            // leaves the static initializer as is, and the JVM wraps it in
            // ExceptionInInitializerError.
            throw rethrow(t);
        }
    }

    // Decrypts and caches the string at the given index; looked up by name from the bootstrap method
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the argument XORed with 37 and the same constant that loadStrings uses, then
        // split into bytes exactly as there.
        long derivedKey = key ^ 37L ^ 0x15e1077a1d6e3883L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // The message is decoded separately, and the original exception is not attached as
                // the cause.
                throw new RuntimeException(CipherErrorText.decode("", (byte) 40, 65));
            }
            byte[] bs = new byte[8];
            bs[0] = (byte) (derivedKey >>> ((8 - 1) * 8));
            for (int i = 1; i < 8; i++) {
                bs[i] = (byte) (derivedKey << i * 8 >>> ((8 - 1) * 8));
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(bs)),
                    new IvParameterSpec(new byte[8]));

            // Base64 is decoded, then the bytes are decrypted and read as UTF-8; the result is
            // stored before it is returned, so later calls for this index skip the cipher.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Resolves a static method of this class by name and descriptor, adapts it with asType to the
     * caller's requested type, and wraps it in a MutableCallSite; any failure names the requested
     * name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(SchedulerImpl.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 92, 68), SchedulerImpl.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorText.decode("", (byte) 92, 65) + name + LinkErrorSeparatorText.decode("", (byte) 92, 67) + type.toString(), e);
        }
    }

    /**
     * The cast is erased, so any Throwable, checked or not, is thrown without being declared; the
     * return type lets callers write throw rethrow(t) so the compiler sees that the path ends.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Memoizes one result per slot: slot 0 is the prefix call site, 1 the bootstrap handle, 2 the
     * suffix call site. A cell holds either a value or a LinkageError, so a failure is replayed
     * rather than retried.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;
        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot, and the re-read returns whichever
            // cell won, so racing threads all use the first one stored.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error == null) {
                return value;
            }
            throw error;
        }

        /**
         * Mirrors invokedynamic linkage: the result must be a CallSite whose target type equals
         * args[2]; Errors pass through, and anything else becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object m = bootstrap.invokeWithArguments(args);
                if (!(m instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) m).getTarget().type().equals(args[3-1])) {
                    throw new WrongMethodTypeException();
                }
                return m;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires at least two bootstrap parameters with Lookup first, then passes the result
         * through identity of the class in args[2], which checks its type.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < (3-1)) {
                    throw new BootstrapMethodError();
                }
                if (bootstrap.type().parameterType((4/4)-1) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[3-1]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * The cause is reused if it is already a LinkageError; otherwise each reflective exception
         * maps to the matching Error, defaulting to IncompatibleClassChangeError, with the
         * underlying cause, or e itself, attached.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError ex = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                ex = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                ex = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                ex = new NoSuchFieldError(e.getMessage());
            }
            ex.initCause(e.getCause() == null ? e : e.getCause());
            return ex;
        }

        static <E extends Throwable> RuntimeException pass(Throwable t) throws E {
            throw (E) t;
        }
    }

    private static MethodHandle bootstrapHandle() {
        // A failed lookup is cached in slot 1 as well, so later calls throw the same error without
        // looking the method up again.
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(SchedulerImpl.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // Matches bootstrap's own signature of (Lookup, String, MethodType) returning Object.
        final Class<?>[] parameters = (new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
        final Class<?> returnType = Object.class;
        return MethodType.methodType(returnType, parameters);
    }

    private static MethodType decryptType() {
        // (int, long) returning String matches a; site checks the linked target against it, and
        // invokeExact needs exactly this type.
        final Class<?>[] parameters = (new Class[] {Integer.TYPE, Long.TYPE});
        final Class<?> returnType = String.class;
        return MethodType.methodType(returnType, parameters);
    }

    // Links the call site on first use, then decrypts through it
    private static String decryptLinked(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                // site turns every bootstrap failure into a BootstrapMethodError, which is a
                // LinkageError, so this catch caches it in slot 0.
                cell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            // invokeExact needs the static types to match exactly, which is why the arguments are
            // int and long and the result is cast to String.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            // Checked exceptions from a, such as BadPaddingException, reach the caller unwrapped.
            throw CallSiteCell.pass(t);
        }
    }

    private static String decryptLinkedSuffix(int index, long key) {
        // Same as decryptLinked but with slot 2, so the suffix has its own call site and cached
        // failure.
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }
}

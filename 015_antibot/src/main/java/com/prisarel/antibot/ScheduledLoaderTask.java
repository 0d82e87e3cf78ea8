/*
 * Wraps a Runnable or a Consumer as a BotCheck and schedules it on the Velocity scheduler through
 * the loader's server. The wrapped action reports start and finish to a TaskLifecycleTracker
 * around the user code. Each instance can be scheduled once; a second scheduling call throws
 * IllegalStateException. The message for that exception comes from a string table that is
 * decrypted lazily through one of three call sites, and each call site is linked at most once. The
 * static block must fill the constants and the encrypted table before any of these messages is
 * requested.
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
import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;

/**
 * Lombok adds a package-private constructor that takes the two final fields, action and origin, in
 * declaration order. The two hand-written tracker constructors below exist beside it.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
public class ScheduledLoaderTask implements BotCheck {

    /**
     * Read by isAllowed; within this class only reset writes it.
     */
    private boolean finished;

    /**
     * Stays null until one of the schedule methods runs. Once it is non-null, every further
     * schedule call throws.
     */
    private ScheduledTask task;

    private final Runnable action;

    private final String origin;

    /**
     * Unchecked cast of the scheduled task to whatever type the caller expects. It returns null
     * before scheduling, and a wrong T only fails where the caller uses the result.
     */
    @Override
    public <T> T resolve() {
        return (T) task;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    @Override
    public boolean isAllowed() {
        return finished;
    }

    /**
     * Runs the action once, as soon as the scheduler picks it up.
     */
    public ScheduledLoaderTask schedule(VelocityLoader loader) {
        if (task != null) {
            throw new IllegalStateException(siteA(errorCode, errorSeed ^ keyMask));
        }
        // The loader is passed as the owning plugin, and the task handle is kept so that reset can
        // cancel it.
        task = loader.getServer().getScheduler().buildTask(loader, action).schedule();
        return this;
    }

    public ScheduledLoaderTask scheduleDelayed(VelocityLoader loader, long delay, TimeUnit unit) {
        if (task != null) {
            throw new IllegalStateException(siteB(delayState & delayMask, repeatMask));
        }
        // Same as schedule, but the first run waits for delay in the given unit.
        task = loader.getServer().getScheduler().buildTask(loader, action).delay(delay, unit).schedule();
        return this;
    }

    public ScheduledLoaderTask scheduleRepeating(VelocityLoader loader, long delay, long period, TimeUnit unit) {
        if (task != null) {
            throw new IllegalStateException(siteC(repeatState, repeatSeed));
        }
        // The action runs again every period, so tracker.start and tracker.finish are called
        // around each run, not once overall.
        task = loader.getServer().getScheduler().buildTask(loader, action).delay(delay, unit).repeat(period, unit).schedule();
        return this;
    }

    @Override
    public void reset() {
        // reset cancels the task but keeps the reference, so scheduling the same instance again
        // still throws.
        if (task != null) {
            task.cancel();
        }
        // finished becomes whether stateFlags is nonzero. stateFlags is fixed in the static block
        // and never changes afterwards.
        finished = stateFlags != 0;
    }

    ScheduledLoaderTask(TaskLifecycleTracker tracker, Runnable runnable) {
        // The Exception is created inside this constructor, so frame 0 is the constructor itself.
        // callerFrame picks a frame further up the call chain. If the stack is shorter than that
        // index, construction fails with ArrayIndexOutOfBoundsException.
        this.origin = new Exception().getStackTrace()[callerFrame].toString();
        this.action = () -> {
            try {
                tracker.start(this);
                runnable.run();
            } finally {
                tracker.finish(this);
            }
        };
    }

    ScheduledLoaderTask(TaskLifecycleTracker tracker, Consumer<BotCheck> consumer) {
        this.origin = new Exception().getStackTrace()[consumerFrame].toString();
        // The consumer receives this check, so a callback can call reset or resolve on its own
        // task. origin uses consumerFrame because this path has its own call depth.
        this.action = () -> {
            try {
                tracker.start(this);
                consumer.accept(this);
            } finally {
                tracker.finish(this);
            }
        };
    }

    /**
     * These are assigned in the static block and feed the frame indexes, the array sizes and the
     * argument pairs passed to the three string sites.
     */
    private static int encryptedCount;
    private static int cacheSize;
    private static int consumerFrame;
    private static int delayMask;
    private static int repeatState;
    /**
     * An expression of the form x >>> n | x << -n equals Integer.rotateRight(x, n), because int
     * shift counts use only their low five bits.
     */
    private static int callerFrame = (8 >>> 162 | 8 << -162);
    private static int stateFlags;
    private static long repeatSeed;
    private static long keySeed;
    private static long keyMask;
    private static long errorSeed;
    private static long repeatMask;
    /**
     * Holds Base64 ciphertext. decryptedCache holds the plaintext at the same index and is filled
     * on first use.
     */
    private static String[] encryptedStrings;
    private static String[] decryptedCache;
    private static int errorCode;
    private static int delayState;

    static {
        // The rotate expressions and Integer/Long.reverse calls only rearrange bits. Their results
        // set the sizes and arguments used below.
        delayState = (65536 >>> 208 | 65536 << -208);
        delayMask = Integer.reverse(-1);
        repeatMask = Long.reverse(5094402727775706507L);
        encryptedCount = (1572864 >>> 211 | 1572864 << -211);
        cacheSize = (12288 >>> 76 | 12288 << -76);
        repeatState = (1073741824 >>> 61 | 1073741824 << -61);
        repeatSeed = Long.reverse(5094402727775706507L);
        stateFlags = Integer.reverse(Integer.MIN_VALUE);
        consumerFrame = ((2048 >>> 10 | 2048 << -10) & ~0);
        errorCode = Integer.reverse(0);
        errorSeed = Long.reverse(3076790094713724299L);
        keyMask = Long.reverse(7782220156096217088L);

        // Both arrays must exist before initStrings, which writes into encryptedStrings.
        decryptedCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    /**
     * Caches the outcome of one linkage attempt, either a value or the error it raised.
     */
    @AllArgsConstructor(access = AccessLevel.PACKAGE)
    private static final class Linkage {
        /**
         * Cells 0, 2 and 3 belong to siteA, siteB and siteC; cell 1 holds the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);

        final Object value;
        final LinkageError error;

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet from null means the first stored outcome wins a race. Returning the
            // stored cell makes losing threads use the winner's result.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // Rethrowing the stored error makes a failed link fail the same way on every later
            // call instead of retrying.
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object made = bootstrap.invokeWithArguments(args);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the expected MethodType, and a call site with any other target type
                // is rejected. Errors pass through unchanged; other throwables become
                // BootstrapMethodError.
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                // The bootstrap must take Lookup first and at least two parameters. The identity
                // handle on args[2] then checks and casts the result to that class.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * Maps a reflective exception to the matching LinkageError. Later type checks override
         * earlier ones, and IncompatibleClassChangeError is the fallback. A cause that is already
         * a LinkageError is returned as is.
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
         * Generic erasure lets any Throwable, checked ones included, escape unchecked. The method
         * never returns, and its return type lets callers write throw Linkage.pass(t).
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /**
     * Resolves a static method of this class whose name is built from a one-byte UTF-8 array. It
     * wraps that method in a MutableCallSite adapted by asType to the type requested by the site.
     * Any failure becomes a RuntimeException naming the site and its type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ScheduledLoaderTask.class, new String(new byte[]
                            {
                                    97
                            }, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptorParser.decipher("", (byte) 5, 68), ScheduledLoaderTask.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ExceptionMessages.unmask("", (byte) 5, 69) + name + ByteStringHelper.decipher("", (byte) 5, 68) + type.toString(), e);
        }
    }

    // Looked up by name from bootstrap
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Derives the DES key material from the caller's key with the same mask that initStrings
        // uses.
        long k = (long) key ^ 0x36L ^ 0x53597f40c0192092L;
        // A filled cache entry is returned directly, without decrypting again.
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecoder.unpack("", (byte) 102, 70));
            }
            // Splits k into big-endian bytes: shifting left by j*8 and then right by 56 keeps byte
            // j counting from the most significant. For k = 0x0102030405060708 the array is 01 02
            // 03 04 05 06 07 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            for (int j = 1; j < 8; j++) {
                keyBytes[j] = (byte)(k << (j * 8) >>> 56);
            }
            // The IV is fixed, so the same ciphertext always decrypts to the same text for a given
            // key.
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64 decoding, decryption and UTF-8 decoding run in that order.
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    /**
     * Builds a cipher the same way a does. It then fills encryptedStrings; with count set to 1,
     * only case 0 runs, writing indexes 0 to 2.
     */
    private static void initStrings() {
        keySeed = -3334814625317302956L;
        long k = keySeed ^ 0x53597f40c0192092L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(k >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(k << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int state = 0; state < count; state++) {
                switch (state) {
                    case 0:
                        encryptedStrings[0] = ErrorMessages.unscramble("", (byte) 96, 67);
                        encryptedStrings[1] = ExceptionMessageDecoder2.unscramble("", (byte) 96, 67);
                        encryptedStrings[2] = ExceptionMessageDecoder1.decode("", (byte) 96, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ErrorMessages.unmask("", (byte) 96, 69);
                        encryptedStrings[1] = StringDecoder3.unpack("", (byte) 96, 70);
                        encryptedStrings[2] = ByteStringHelper.decipher("", (byte) 96, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder14.decode("", (byte) 96, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = DigestStringHelper.unmask("", (byte) 96, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // Any failure is rethrown unchanged and aborts class initialization.
            throw Linkage.pass(t);
        }
    }

    /**
     * Matches the signature of bootstrap: (Lookup, String, MethodType) returning Object.
     */
    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(Object.class, params);
    }

    /**
     * Matches the (int, long) String signature of a. invokeExact in the site methods needs exactly
     * this type.
     */
    private static MethodType decryptType() {
        Class<?>[] params = new Class<?>[2];
        params[0] = int.class;
        params[1] = long.class;
        return MethodType.methodType(String.class, params);
    }

    /**
     * Looks up the bootstrap method once and caches it in cell 1; a failed lookup is cached as its
     * LinkageError.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage l = Linkage.cells.get(1);
        if (l == null) {
            try {
                l = Linkage.keep(1, MethodHandles.lookup().findStatic(ScheduledLoaderTask.class,
                                "", ScheduledLoaderTask.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                l = Linkage.keep(1, null, Linkage.failure(e));
            } catch (LinkageError e) {
                l = Linkage.keep(1, null, e);
            }
        }
        return (MethodHandle) l.get();
    }

    private static String siteA(int word, long word2) {
        Linkage l = Linkage.cells.get(0);
        if (l == null) {
            try {
                // Linking happens only on first use. Linkage.site rejects a target whose type
                // differs from decryptType.
                l = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decryptType()), null);
            } catch (LinkageError e) {
                l = Linkage.keep(0, null, e);
            }
        }
        try {
            // Checked exceptions from the decrypting method are rethrown unchecked through pass.
            return (String) ((CallSite) l.get()).getTarget().invokeExact(word, word2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteB(int word, long word2) {
        Linkage l = Linkage.cells.get(2);
        if (l == null) {
            try {
                // Same linking as siteA, stored in cell 2.
                l = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decryptType()), null);
            } catch (LinkageError e) {
                l = Linkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(word, word2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String siteC(int word, long word2) {
        Linkage l = Linkage.cells.get(3);
        if (l == null) {
            try {
                // Same linking as siteA, stored in cell 3.
                l = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(),
                                "", decryptType()), null);
            } catch (LinkageError e) {
                l = Linkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) l.get()).getTarget().invokeExact(word, word2);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

}

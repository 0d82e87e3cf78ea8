/*
 * Wraps a Runnable as a Task that is handed once to the BungeeCord scheduler, to run async now,
 * once after a delay, or repeatedly. The returned ScheduledTask is kept so reset can cancel it and
 * getTask4 can expose it. The message for a second start is built only on that failure path, by
 * site0, site1 or site2. Each links a call site through a cached bootstrap handle, which resolves
 * a string by index by decrypting Base64 text with DES and caching the result per index. The
 * static initializer must fill the constants and the encrypted table before any of this runs.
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

public class DelayedTask2 implements Task {

    /**
     * Passed to the scheduler as is, and returned by getTask.
     */
    private final Runnable action;
    /**
     * Null until a start method runs; once set it blocks any further start.
     */
    private ScheduledTask task;
    /**
     * Written only by reset and read only by isClosed.
     */
    private boolean queued;

    DelayedTask2(Runnable action) {
        this.action = action;
    }

    /**
     * The lambda reads this when it runs rather than at construction, so the consumer gets the
     * finished task and can, for example, call reset on itself.
     */
    DelayedTask2(Consumer<Task> action) {
        this.action = () -> action.accept(this);
    }

    @Override
    public void reset() {
        // The flag comes from a class constant, not from whether a task was scheduled.
        queued = joinChain != 0;
        // The field is not cleared after cancel, so a start method called after reset still
        // throws.
        if (task != null) task.cancel();
    }

    @Override
    public Runnable getTask() {
        return action;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getTask4() {
        // The caller picks T, so a wrong choice fails with ClassCastException at the caller's
        // assignment; the result is null before any start.
        return (T) task;
    }

    @Override
    public boolean isClosed() {
        return queued;
    }

    @Override
    public boolean isReady() {
        return keyKappa != 0;
    }

    public DelayedTask2 runAsync(Plugin plugin) {
        // Each instance starts at most once; the message key is the XOR of two class constants.
        if (task != null) throw new IllegalStateException(site2(emptyChain, asyncKey ^ encodedStrings));
        task = plugin.getProxy().getScheduler().runAsync(plugin, action);
        return this;
    }

    public DelayedTask2 schedule(Plugin plugin, long delay, TimeUnit unit) {
        if (task != null) throw new IllegalStateException(site0(cipherSeed2, denyFlag ^ secondFlag));
        // Runs the action once after delay units.
        task = plugin.getProxy().getScheduler().schedule(plugin, action, delay, unit);
        return this;
    }

    public DelayedTask2 schedule(Plugin plugin, long delay, long repeat, TimeUnit unit) {
        if (task != null) throw new IllegalStateException(site1(keyH, indexI ^ keyJ));
        // Runs first after delay, then every repeat units, until the scheduled task is cancelled,
        // for example by reset.
        task = plugin.getProxy().getScheduler().schedule(plugin, action, delay, repeat, unit);
        return this;
    }

    /**
     * Set only inside initStrings, just before it derives the key from it.
     */
    private static long clock;
    private static final long asyncKey = Long.reverse(6699196040574125500L);
    private static final long denyFlag;
    private static final long encodedStrings;
    private static final long secondFlag;
    private static final long indexI;
    private static final long keyJ;
    private static final int counterN;
    private static final int queueChain;
    private static final int joinChain;
    private static final int cipherSeed2;
    private static final int emptyChain;
    private static final int keyH;
    private static final int keyKappa;
    /**
     * Cache of decrypted strings, indexed like the calls to a; a null slot means that index has
     * not been decrypted yet.
     */
    private static final String[] sessionTracker;
    /**
     * Base64 ciphertexts filled by initStrings; a decrypts slot i on first use.
     */
    private static final String[] encryptedStrings;

    // Bootstrap for the string call sites; links them to the static a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(DelayedTask2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 25, 66),
                            DelayedTask2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The wrapped error names the call site and its type, so a link failure can be traced
            // to its caller.
            throw new RuntimeException(LinkErrorDecoder.decode("", (byte) 25, 68) + name
                    + LinkErrorSuffixDecoder.decode("", (byte) 25, 70) + type.toString(), e);
        }
    }

    private static String a(int i, long id) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The 64-bit DES key material is the id XORed with two constants; calls with different ids
        // give different keys for the same slot.
        long key = id ^ 0x45L ^ 0xb6fcb8f63fc59e58L;
        // Not synchronized: two threads may both decrypt the same slot, but both write the same
        // text.
        if (sessionTracker[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 115, 70));
            }

            // Key bytes are big-endian: byte k takes bits 63-8k down to 56-8k, so a key of
            // 0x0102030405060708 gives bytes 01 to 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) ((int) (key << k * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE; the IV is eight zero bytes, one DES block.
            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            sessionTracker[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return sessionTracker[i];
    }

    private static void initStrings() {
        try {
            clock = 4441667334759391034L;
            long id = clock ^ 0xb6fcb8f63fc59e58L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (id >>> 56));

            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) ((int) (id << k * 8 >>> 56));
            }

            cipher.init(2, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringPool.decode("", (byte) 39, 65);
                        encryptedStrings[1] = StringPool.decode("", (byte) 39, 65);
                        encryptedStrings[2] = StringVault.decode("", (byte) 39, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringStore.decode("", (byte) 39, 70);
                        encryptedStrings[1] = StringBank.decode("", (byte) 39, 69);
                        encryptedStrings[2] = StringShelf.decode("", (byte) 39, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringArchive.decode("", (byte) 39, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = StringLedger.decode("", (byte) 39, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Throws the original Throwable unchanged, checked exceptions included, and this fails
            // class initialization.
            throw rethrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static {
        encodedStrings = Long.reverse(-6773413839565225984L);
        // With int shifts only the low five bits of the count are used and ~n+1 equals -n, so x
        // >>> n | x << -n rotates x right by n mod 32.
        cipherSeed2 = 134217728 >>> 91 | 134217728 << ~91 + 1;
        denyFlag = Long.reverse(6699196040574125500L);
        secondFlag = Long.reverse(-6773413839565225984L);
        keyH = (134217728 >>> 250 | 134217728 << -250) & ~0;
        indexI = Long.reverse(6699196040574125500L);
        keyJ = Long.reverse(-6773413839565225984L);
        keyKappa = Integer.reverse(0);
        joinChain = 128 >>> 103 | 128 << ~103 + 1;
        queueChain = (-2147483647 >>> 95 | -2147483647 << ~95 + 1) & ~0;
        counterN = 3072 >>> 42 | 3072 << ~42 + 1;
        emptyChain = Integer.reverse(0);
        // Both arrays are sized from rotated constants, and initStrings writes encryptedStrings
        // slots 0 to 2; if counterN were below 3 that write would throw and fail class
        // initialization.
        sessionTracker = new String[queueChain];
        encryptedStrings = new String[counterN];
        // Called last, because it writes into encryptedStrings, which must exist first.
        initStrings();
    }

    /**
     * Cell 0 caches this site: the first call builds the call site through the bootstrap handle
     * from handle0, or caches the LinkageError instead, so later calls reuse the site or rethrow
     * that error without retrying.
     */
    private static String site0(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int,long)String type; CallSiteLinker.site has already
            // checked that the target type equals type1.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Cell 1 holds the bootstrap handle that all three sites share; a ReflectiveOperationException
     * is turned into a LinkageError by failure so it can be cached the same way.
     */
    private static MethodHandle handle0() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(DelayedTask2.class, "", type0()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    /**
     * The standard bootstrap shape: lookup, name and type in, call site out as Object.
     */
    private static MethodType type0() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType type1() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * Same as site0 but cached in cell 2.
     */
    private static String site1(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(2, CallSiteLinker.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Same as site0 but cached in cell 3; cells 0 to 3 fill the four slots of the array.
     */
    private static String site2(int code, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(3, CallSiteLinker.site(handle0(), MethodHandles.lookup(), "", type1()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(code, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    /**
     * Holds, per cell, either a linked value or the LinkageError from linking it.
     */
    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(4);

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            // Only the first stored result is kept; a thread that loses the race reads back the
            // winner, so every caller uses one call site per cell.
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Runs the bootstrap with lookup, name and type, and accepts the result only if it is a
         * CallSite whose target type equals arguments[2]. Errors pass through unchanged; any other
         * Throwable is wrapped in BootstrapMethodError.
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
         * Requires a Lookup first parameter and at least two parameters; the bootstrap result is
         * passed through an identity handle of the class in arguments[2], which casts it to that
         * type.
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
         * A cause that is already a LinkageError is returned as is. Otherwise a checked reflective
         * exception becomes the matching error, e.g. NoSuchMethodException becomes
         * NoSuchMethodError with the same message, and IncompatibleClassChangeError is the
         * default.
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
            // The cause is the original exception's own cause when it has one, else the exception
            // itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

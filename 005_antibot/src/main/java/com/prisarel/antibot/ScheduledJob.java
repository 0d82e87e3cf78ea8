/*
 * Wraps a Runnable or a session Consumer so that a JobTracker registers the job before the body
 * runs and releases it afterwards, then hands that wrapper to the proxy scheduler as async,
 * delayed or repeating work. Each job records one frame of the stack that created it, exposes its
 * scheduled task through supply, and reset cancels that task and sets the flag that isVerified
 * reports. Once a task is set, any further scheduling call throws IllegalStateException, whose
 * message is decrypted from a cached table through a lazily linked call site. The static
 * initializer sizes both string tables and fills the encoded one before any job exists.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;

public class ScheduledJob implements BotSession2 {

    /**
     * Index into a fresh stack trace of the frame kept as origin for Runnable jobs.
     */
    private static int runnableFrameIndex = 4194304 >>> 53 | 4194304 << -53;
    /**
     * Same as runnableFrameIndex, for jobs built from a Consumer.
     */
    private static int consumerFrameIndex;
    private static int asyncIndex;
    /**
     * Passed with asyncIndex to asyncMessage, then mixed with fixed constants in a to form the
     * decryption key.
     */
    private static long asyncKey;
    private static int delayedIndex;
    private static int delayedMask;
    private static long delayedKey;
    private static int repeatingIndex;
    private static long repeatingKey;
    /**
     * XORed with repeatingKey to form the key for the repeating-job message.
     */
    private static long repeatingMask;
    private static int cacheSize;
    private static int encodedCount;
    /**
     * Cache of decrypted messages; a null slot means that index has not been decrypted yet.
     */
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    /**
     * Set by loadStrings and XORed with a constant there to build the 8 DES key bytes.
     */
    private static long stringSeed;

    static {
        consumerFrameIndex = Integer.MIN_VALUE >>> 62 | Integer.MIN_VALUE << -62;
        asyncIndex = 0 >>> 63 | 0 << -63;
        asyncKey = Long.reverse(-3272370002580730250L);
        delayedIndex = Integer.reverse(Integer.MIN_VALUE);
        delayedMask = (-1 >>> 189 | -1 << -189) & ~0;
        delayedKey = Long.reverse(-3272370002580730250L);
        repeatingIndex = Integer.reverse(1073741824);
        repeatingKey = Long.reverse(6383347598501613174L);
        repeatingMask = Long.reverse(-8502796096475496448L);
        // cancelFlag is declared further down but assigned here; reset copies whether it is
        // non-zero into every job's cancelled flag.
        cancelFlag = Integer.reverse(Integer.MIN_VALUE);
        cacheSize = (12 >>> 34 | 12 << ~34 + 1) & ~0;
        encodedCount = Integer.reverse(-1073741824);
        // Both arrays must exist before loadStrings writes into encodedStrings.
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        loadStrings();
    }

    /**
     * Derives a DES key from the seed and initialises a cipher in decrypt mode (2 is
     * Cipher.DECRYPT_MODE), then fills encodedStrings; the cipher is not kept, so actual
     * decryption happens later in a.
     */
    private static void loadStrings() {
        try {
            stringSeed = 7957879646839400730L;
            long seed = stringSeed ^ 0x3b4d1a77a95a415cL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            int ind = 1;
            byte first = (byte)(seed>>>56);
            for (keyBytes[0] = first; ind < keyBytes.length; ind++) {
                // Shifting left by ind*8 and then unsigned right by 56 keeps byte ind counted from
                // the top; for 0x0102030405060708, ind 1 yields 0x02 and ind 7 yields 0x08.
                keyBytes[ind] = (byte)(seed << (ind * 8) >>> 56);
            }
            DESKeySpec cryptKeySpec = new DESKeySpec(keyBytes);
            SecretKey cryptKey = secretKeyFactory.generateSecret(cryptKeySpec);
            IvParameterSpec cryptParams = new IvParameterSpec(new byte[8]);
            cipher.init(2, cryptKey, cryptParams);
            {
                int idx = 1;
                // With idx at 1 the body runs once, for i equal to 0, which fills slots 0 to 2.
                for (int i = 0; i < idx; i++) {
                    switch (i) {
                        case 0: {
                            encodedStrings[0] = StringDecoderH.decode("",(byte) 111,65);
                            encodedStrings[1] = StringDecoderE2.reveal("",(byte) 111,70);
                            encodedStrings[2] = StringDecoder15.decrypt("",(byte) 111,66);
                            break;
                        }
                        case 1 :{
                            encodedStrings[0] = StringDecoderK.decrypt("",(byte) 111,66);
                            encodedStrings[1] = StringDecoderC4.decrypt("",(byte) 111,66);
                            encodedStrings[2] = StringDecoderE2.decrypt("",(byte) 111,66);
                            break;
                        }
                        case 2 :{
                            encodedStrings[0] = StringDecoderD.decipher("",(byte) 111,68);
                            break;
                        }
                        case 4 :{
                            encodedStrings[0] = ErrorStrings.unscramble("",(byte) 111,69);
                            break;
                        }
                        default:
                            continue;
                    }
                }
            }
        } catch (Throwable t) {
            // Checked and unchecked failures are rethrown as they are, so initialising the class
            // fails with the original exception.
            throw sneakyThrow(t);
        }
    }

    /**
     * The cast to T is erased, so the original throwable leaves without being declared; the return
     * type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static int cancelFlag;
    /**
     * Text of one stack frame taken when the job was built.
     */
    private final String origin;
    private final Runnable runnable;
    /**
     * Null until a scheduling method runs; once set it blocks every later scheduling call.
     */
    private ScheduledTask task;
    private boolean cancelled;

    ScheduledJob(JobTracker exp, Runnable runnable2) {
        // A new Exception's trace starts in this constructor, so the index picks a frame a fixed
        // distance up the call chain; an index past the end throws ArrayIndexOutOfBoundsException.
        String origin = (new Exception()).getStackTrace()[runnableFrameIndex].toString();

        this.origin = origin;
        // release sits in finally, so the tracker lets go of the job even when the body throws.
        this.runnable = () -> {
            try {
                exp.register(this);
                runnable2.run();
            } finally {
                exp.release(this);
            }
        };
    }

    /**
     * Same wrapping, but the consumer receives this job, so the body can reach its own task
     * through supply or cancel itself through reset.
     */
    ScheduledJob(JobTracker exp, Consumer<BotSession2> consumer) {
        String origin = (new Exception()).getStackTrace()[consumerFrameIndex].toString();

        this.origin = origin;
        this.runnable = () -> {
            try {
                exp.register(this);
                consumer.accept(this);
            } finally {
                exp.release(this);
            }
        };
    }

    public ScheduledJob runAsync2(Plugin plugin) {
        if (task != null) {
            // The message is built only on this failure path, so linking and decryption happen on
            // first misuse, not at class load.
            throw new IllegalStateException(asyncMessage(asyncIndex, asyncKey));
        }

        task = plugin.getProxy().getScheduler().runAsync(plugin, runnable);
        return this;
    }

    public ScheduledJob scheduleRepeating(Plugin plugin, long delay, long repeat, TimeUnit timeUnit) {
        if (task != null) {
            // The key is repeatingKey XOR repeatingMask, unlike the other two paths, which pass a
            // single key field.
            throw new IllegalStateException(repeatingMessage(repeatingIndex, repeatingKey ^ repeatingMask));
        }

        // delay is the wait before the first run and repeat the period between runs, both in
        // timeUnit.
        task = plugin.getProxy().getScheduler().schedule(plugin, runnable, delay, repeat, timeUnit);
        return this;
    }

    public ScheduledJob scheduleDelayed(Plugin plugin, long delay, TimeUnit timeUnit) {
        if (task != null) {
            // The index is masked with delayedMask before the message lookup.
            throw new IllegalStateException(delayedMessage(delayedIndex & delayedMask, delayedKey));
        }

        task = plugin.getProxy().getScheduler().schedule(plugin, runnable, delay, timeUnit);
        return this;
    }

    @Override
    public <T>T supply() {
        // Unchecked cast; a caller that assigns the result to anything but a ScheduledTask type
        // gets a ClassCastException at that point, and an unscheduled job yields null.
        return (T) task;
    }

    @Override
    public void reset() {
        // A job that was never scheduled has no task, so reset then only sets the flag.
        if (task != null) {
            task.cancel();
        }

        // The flag comes from the static cancelFlag, not from the cancellation, so it is the same
        // for every job that is reset.
        cancelled = cancelFlag != 0;
    }

    @Override
    public boolean isVerified() {
        return cancelled;
    }

    @Override
    public String getOrigin() {
        return origin;
    }

    // Decrypts the encoded string at the given index once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Mixes the caller's key with two constants; the same top-byte-first extraction as
        // loadStrings turns it into the DES key.
        long mixed = key ^ 0x51L ^ 0x3b4d1a77a95a415cL;
        // Decryption runs only on a cache miss; later calls for the same index return the stored
        // text.
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Only failures to create the cipher or key factory are wrapped here; key and
                // decryption failures leave as the declared checked exceptions.
                throw new RuntimeException(StringDecoderD.unscramble("",
                        (byte) 92, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixed >>> 56);
            for (int ind = 1; ind < 8; ind++) {
                keyBytes[ind] = (byte) (mixed << ind * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The slot's Base64 text is decoded, decrypted and read as UTF-8 into the cache.
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Links the message call sites to the string decryption method.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Finds a static method by a one-byte name and a descriptor decoded at run time,
            // adapts it to the requested type with asType and wraps it in a MutableCallSite.
            return new MutableCallSite(lookup.findStatic(ScheduledJob.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStringDecoder.reveal("",
                    (byte) 96, 70), ScheduledJob.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // Lookup failures become a RuntimeException whose message carries the call-site name
            // and type.
            throw new RuntimeException(BootstrapErrorDecoder.decode("",
                    (byte) 96, 65) + name + BootstrapDetailDecoder.decipher("", (byte) 96, 68)
                    + type.toString(), e);
        }
    }

    private static String repeatingMessage(int index, long key) {
        // Cell 0 holds this method's call site: the first call links it through bootstrapHandle
        // with messageType, later calls reuse it, and a failed link is stored so later calls
        // rethrow the same error.
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs exactly (int, long) to String, which Linkage.site has already
            // checked against the target's type.
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            // Anything the target throws, including checked exceptions from a, is rethrown
            // unchanged.
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the handle to the bootstrap method shared by all three message methods.
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup()
                        .findStatic(ScheduledJob.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                // Reflective failures are turned into the matching LinkageError before caching, so
                // every later call throws that same error.
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String delayedMessage(int index, long key) {
        // Same pattern as repeatingMessage, cached in cell 2.
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String asyncMessage(int index, long key) {
        // Same pattern as repeatingMessage, cached in cell 3.
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Caches each lazily linked value or the error raised while linking it.
    private static final class Linkage {
        /**
         * Four slots: 0 for the repeating message site, 1 for the bootstrap handle, 2 for the
         * delayed site and 3 for the async site.
         */
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(4);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            // compareAndSet keeps the first result stored when threads race, and reading the cell
            // back gives every racer that same entry.
            cells.compareAndSet(cell, null, new Linkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                // A stored failure is thrown on each use instead of linking again.
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                // Rejects a result that is not a CallSite or whose target type differs from the
                // requested type in arguments[2].
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                // Errors pass through unchanged; any other throwable becomes a
                // BootstrapMethodError with it as the cause.
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // Requires at least two parameters with a Lookup first, runs the bootstrap, then
                // passes its result through identity for the class in arguments[2], which casts or
                // unboxes it to that type.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError cause is returned as is; otherwise the exception's kind picks the
            // error, with IncompatibleClassChangeError as the default.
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
            // The cause is the exception's own cause, or the exception itself when it has none.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        /**
         * Same erased cast as sneakyThrow, letting callers rethrow checked exceptions from
         * invokeExact.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

/*
 * Wraps a Runnable or a Consumer of BotSettings so that each run is bracketed by enter and exit
 * calls on a TaskLifecycle, records where the task was created, and hands the wrapper to the
 * BungeeCord scheduler as a repeating, delayed or async task. Each instance holds at most one
 * ScheduledTask: the three scheduling methods refuse a second schedule, and reset cancels the held
 * task. The refusal messages come from decodeSite0 to decodeSite2, which bind cached call sites
 * through bootstrap and invoke them with an index and a key. The static initializer must run
 * first, since it sizes the string tables and fills the encoded entries through initStrings.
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

public class PluginTask2 implements BotSettings {

    private static int encodedCount;
    private static int startDelayA;
    private final String location;
    private static long startDelayB;
    private static long cipherKey;
    private static long messageKeyLow;
    private static int cancelValue;
    private ScheduledTask task;
    private static long messageKeyHigh;
    /**
     * Integer.reverse moves bit 30 to bit 1, so this is 2. Frame 0 is the constructor and frame 1
     * is its caller, so the recorded location is the frame two levels above the constructor.
     */
    private static int locationFrame = Integer.reverse(1073741824);
    private static int active;
    private static int messageIndex;
    /**
     * Set only by reset, which makes it true because cancelValue is 1.
     */
    private boolean activeFlag;
    private static int messageIndexC;
    private static long messageKeyB;
    private static long messageKeyA;
    private final Runnable runnable;
    private static String[] encodedStrings;
    private static int locationFrameConsumer = Integer.reverse(1073741824);
    private static String[] decodedStrings;
    private static int decodedCount;

    PluginTask2(final TaskLifecycle plugin, final Runnable runnable) {
        // The creation site is captured once here, and getLocation returns it without walking the
        // stack again.
        this.location = new Exception().getStackTrace()[locationFrame].toString();
        // exit sits in a finally block, so the lifecycle is told the run has ended even when the
        // wrapped task throws.
        this.runnable = () -> {
            try {
                plugin.enter(this);
                runnable.run();
            } finally {
                plugin.exit(this);
            }
        };
    }

    @Override
    public String getLocation() {
        return this.location;
    }

    /**
     * Bootstrap for the decoding call sites. It finds a static method of this class whose name and
     * descriptor are built at run time, adapts it to the type the site asks for, and wraps it in a
     * MutableCallSite. Any lookup failure becomes a RuntimeException whose message includes the
     * requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String mutable, MethodType methodType) {
        try {
            return new MutableCallSite(
                    lookup
                            .findStatic(
                                    PluginTask2.class,
                                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(
                                            StringDecoderH.decode("", (byte) 86, 66),
                                            PluginTask2.class.getClassLoader()
                                    )
                            )
                            .asType(methodType)
            );
        } catch (Exception exception) {
            throw new RuntimeException(
                    StringDecoderD2.decode("", (byte) 86, 69)
                            + mutable
                            + StringDecoderF.decode("", (byte) 86, 69)
                            + methodType.toString(),
                    exception
            );
        }
    }

    private static void initStrings() {
        try {
            cipherKey = 3013694297896847697L;
            // The key's eight bytes are taken from the long in big-endian order, the same way a()
            // builds its key.
            long key = cipherKey ^ 0xf8a4f6a32d6433e7L;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory =
                    SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKey = new byte[8];
            desKey[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                desKey[i] = (byte) (key << i * 8 >>> 56);
            }
            desCipher.init(
                    Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(desKey)),
                    new IvParameterSpec(new byte[8])
            );
            // Because count is 1, the loop runs only case 0, which fills all three encoded entries
            // sized by the static initializer.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoderB.decode("", (byte) 49, 65);
                        encodedStrings[1] = MessageTextL.decode("", (byte) 49, 67);
                        encodedStrings[2] = ErrorMessages.decode("", (byte) 49, 65);
                        break;
                    case 1:
                        encodedStrings[0] = MessageTextG.decode("", (byte) 49, 70);
                        encodedStrings[1] = DescriptorDecoder.decode("", (byte) 49, 65);
                        encodedStrings[2] = StringDecoderJ.decode("", (byte) 49, 69);
                        break;
                    case 2:
                        encodedStrings[0] = MessageTextG.decode("", (byte) 49, 70);
                        break;
                    case 4:
                        encodedStrings[0] = MessageTextX.decode("", (byte) 49, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            // rethrow lets checked exceptions from the crypto setup escape a method that declares
            // none.
            throw rethrow(throwable);
        }
    }

    // Looked up by name from bootstrap(); decrypts an encoded string once and caches it.
    private static String a(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key mixes the caller's long with 0x41 | 4, which is 0x45, and a fixed constant. The
        // eight key bytes are then taken most-significant first, and the IV is eight zero bytes.
        // Each index is decrypted from its Base64 entry only on its first request, and later calls
        // return the cached string.
        long key = l ^ (long)(0x41 | 4) ^ 0xF8A4F6A32D6433E7L;
        if (decodedStrings[n] == null) {
            Cipher cipher = null;
            SecretKeyFactory keyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(
                        StringDecoderD3.decode("", (byte)(32 * 2 + 9), 68)
                );
            }
            byte[] key2 = new byte[8];
            key2[0] = (byte)(key >>> 56);
            for (int i = 1; i < (2 << 2); ++i)
                key2[i] = (byte)(key << i * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory
                    .generateSecret(new DESKeySpec(key2)), new IvParameterSpec(new byte[8]));
            decodedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[n])), StandardCharsets.UTF_8);
        }
        return decodedStrings[n];
    }

    public PluginTask2 scheduleRepeating(Plugin plugin, long l, long l2, TimeUnit timeUnit) {
        // A second schedule on the same instance is refused, so one wrapper never runs as two
        // scheduled tasks.
        if (this.task != null)
            throw new IllegalStateException(decodeSite0(messageIndex, messageKeyHigh ^ messageKeyLow));
        // The arguments are the initial delay l and the period l2, both in timeUnit.
        this.task = plugin.getProxy().getScheduler().schedule(plugin, this.runnable, l, l2, timeUnit);
        return this;
    }

    @Override
    public <T> T getTask() {
        // The cast is unchecked, so the caller's chosen type must match what the scheduler
        // returned.
        return (T)this.task;
    }

    @Override
    public boolean isActive() {
        return this.activeFlag;
    }

    PluginTask2(final TaskLifecycle plugin, final Consumer<BotSettings> consumer) {
        this.location = new Exception().getStackTrace()[locationFrameConsumer].toString();
        this.runnable = () -> {
            try {
                plugin.enter(this);
                consumer.accept(this);
            } finally {
                plugin.exit(this);
            }
        };
    }

    @Override
    public boolean isEnabled() {
        // active is set to Integer.reverse(0), which is 0, and this class never changes it, so
        // this returns false.
        return active != 0;
    }

    public PluginTask2 scheduleDelayed(Plugin plugin, long l, TimeUnit timeUnit) {
        if (this.task != null)
            throw new IllegalStateException(decodeSite1(startDelayA, startDelayB));
        this.task = plugin.getProxy().getScheduler().schedule(plugin, this.runnable, l, timeUnit);
        return this;
    }

    public PluginTask2 runAsync2(Plugin plugin) {
        if (this.task != null)
            throw new IllegalStateException(decodeSite2(messageIndexC, messageKeyA ^ messageKeyB));
        this.task = plugin.getProxy().getScheduler().runAsync(plugin, this.runnable);
        return this;
    }

    @Override
    public void reset() {
        // activeFlag is set before cancelling, and cancel is skipped when nothing was scheduled.
        this.activeFlag = cancelValue != 0;
        if (this.task != null)
            this.task.cancel();
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast to T is erased, so the original throwable is thrown as is, checked or not. The
        // RuntimeException return type lets callers write throw rethrow(t) to satisfy flow
        // analysis.
        throw (T)throwable;
    }

    /**
     * Cell 0 holds this site. The first call builds it through bootstrapHandle, which uses cell 1.
     * A LinkageError from that binding is stored too, so every later call rethrows the same error
     * instead of retrying.
     */
    private static String decodeSite0(int index, long encodedKey) {
        CallSiteCache cell = (CallSiteCache)CallSiteCache.cells
                .get(0);
        if (cell == null)
            try {
                cell =
                        CallSiteCache.keep(
                                0,
                                CallSiteCache.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "",
                                        decodeSiteType()
                                ),
                                null
                        );
            } catch (LinkageError bootstrapFailure) {
                cell =
                        CallSiteCache.keep(
                                0,
                                null,
                                bootstrapFailure
                        );
            }
        try {
            return (String)
                    ((CallSite) cell.get())
                            .getTarget()
                            .invokeExact(index, encodedKey);
        } catch (Throwable throwable) {
            // pass rethrows whatever the target throws, unwrapped.
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * This resolves the static bootstrap method, typed as bootstrapType, once and stores it in
     * cell 1. Reflective failures are converted by failure into a LinkageError and cached in the
     * same cell.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCache cell = (CallSiteCache)CallSiteCache.cells
                .get(1);
        if (cell == null)
            try {
                cell =
                        CallSiteCache.keep(
                                1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                PluginTask2.class,
                                                "",
                                                bootstrapType()
                                        ),
                                null
                        );
            } catch (ReflectiveOperationException resolutionFailure) {
                cell =
                        CallSiteCache.keep(
                                1,
                                null,
                                CallSiteCache.failure(resolutionFailure)
                        );
            } catch (LinkageError bootstrapFailure) {
                cell =
                        CallSiteCache.keep(
                                1,
                                null,
                                bootstrapFailure
                        );
            }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        // This matches bootstrap's signature of Lookup, String and MethodType returning Object.
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decodeSiteType() {
        // The decoding sites take an int index and a long key and return a String, the shape
        // invokeExact uses below.
        Class<?>[] parameterTypes = {int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Same as decodeSite0 but cached in cell 2. scheduleDelayed calls it with startDelayA, which
     * is 1.
     */
    private static String decodeSite1(int index, long encodedKey) {
        CallSiteCache cell = (CallSiteCache)CallSiteCache.cells
                .get(2);
        if (cell == null)
            try {
                cell =
                        CallSiteCache.keep(
                                2,
                                CallSiteCache.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "",
                                        decodeSiteType()
                                ),
                                null
                        );
            } catch (LinkageError bootstrapFailure) {
                cell =
                        CallSiteCache.keep(
                                2,
                                null,
                                bootstrapFailure
                        );
            }
        try {
            return (String)
                    ((CallSite) cell.get())
                            .getTarget()
                            .invokeExact(index, encodedKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    /**
     * Same as decodeSite0 but cached in cell 3. runAsync2 calls it with messageIndexC, which is 0.
     */
    private static String decodeSite2(int index, long encodedKey) {
        CallSiteCache cell = (CallSiteCache)CallSiteCache.cells
                .get(3);
        if (cell == null)
            try {
                cell =
                        CallSiteCache.keep(
                                3,
                                CallSiteCache.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "",
                                        decodeSiteType()
                                ),
                                null
                        );
            } catch (LinkageError bootstrapFailure) {
                cell =
                        CallSiteCache.keep(
                                3,
                                null,
                                bootstrapFailure
                        );
            }
        try {
            return (String)
                    ((CallSite) cell.get())
                            .getTarget()
                            .invokeExact(index, encodedKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static final class CallSiteCache {
        /**
         * There are four slots: 0, 2 and 3 hold the three decoding sites and 1 holds the bootstrap
         * handle.
         */
        static final AtomicReferenceArray<CallSiteCache> cells =
                new AtomicReferenceArray<CallSiteCache>(4);

        final Object value;

        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet only fills an empty slot, so when threads race the first stored cell
            // wins and every caller reads back that same cell.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return (CallSiteCache) cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on each access.
            if (this.error != null) throw this.error;
            return this.value;
        }

        static Object site(MethodHandle factory, Object... arguments) {
            try {
                Object result = factory.invokeWithArguments(arguments);
                // The bootstrap result must be a CallSite whose target type equals the requested
                // type, passed as the third argument. Otherwise the non-Error failure is wrapped
                // in BootstrapMethodError.
                if (!(result instanceof CallSite)) throw new ClassCastException();
                MethodType siteType = ((CallSite)result).getTarget().type();
                Object expectedType = arguments[2];
                if (!(siteType.equals(expectedType)))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error bootstrapFailure) {
                throw bootstrapFailure;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle condy, Object... arguments) {
            try {
                // A constant bootstrap needs at least two parameters with a Lookup first. Its
                // value is passed through an identity handle of the class given as the third
                // argument, which converts it to that type.
                if (condy.type().parameterCount() < 2
                        || condy.type().parameterType(0)
                        != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object value = condy.invokeWithArguments(arguments);
                return MethodHandles
                        .identity((Class<?>) arguments[2])
                        .invoke(value);
            } catch (Error bootstrapFailure) {
                throw bootstrapFailure;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException resolutionFailure) {
            // If the cause is already a LinkageError it is returned as is. Otherwise the exception
            // maps to the matching linkage error, IncompatibleClassChangeError by default, whose
            // cause is set to the original cause or, failing that, the exception itself.
            if (resolutionFailure.getCause() instanceof LinkageError)
                return (LinkageError)resolutionFailure.getCause();
            LinkageError failure =
                    new IncompatibleClassChangeError(resolutionFailure.getMessage());
            if (resolutionFailure instanceof IllegalAccessException)
                failure = new IllegalAccessError(resolutionFailure.getMessage());
            if (resolutionFailure instanceof NoSuchMethodException)
                failure = new NoSuchMethodError(resolutionFailure.getMessage());
            if (resolutionFailure instanceof NoSuchFieldException)
                failure = new NoSuchFieldError(resolutionFailure.getMessage());
            Throwable nestedCause = resolutionFailure.getCause() == null ? resolutionFailure : resolutionFailure.getCause();
            failure.initCause(nestedCause);
            return failure;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }

    static {
        // These shift pairs are int rotations, since shift distances use only their low five bits.
        // For startDelayA, 131072 is 2^17; 209 & 31 is 17, so 131072 >>> 17 is 1, and -209 & 31 is
        // 15, so 131072 << 15 is 2^32, which wraps to 0. That leaves 1. By the same steps
        // messageIndexC is 0, messageIndex is 2 and cancelValue is 1.
        messageIndexC = (0 >>> 100 | 0 << ~100 + 1) & ~0;
        messageKeyA = Long.reverse(-8462048311525553260L);
        messageKeyB = Long.reverse(-6773413839565225984L);
        startDelayA = (131072 >>> 209 | 131072 << ~209 + 1) & ~0;
        startDelayB = Long.reverse(2923051546467060628L);
        messageIndex = 1024 >>> 105 | 1024 << ~105 + 1;
        messageKeyHigh = Long.reverse(-8462048311525553260L);
        messageKeyLow = Long.reverse(-6773413839565225984L);
        active = Integer.reverse(0);
        cancelValue = 256 >>> 232 | 256 << ~232 + 1;
        // -1073741824 has only bits 31 and 30 set, which reverse to bits 0 and 1, so both tables
        // hold 3 entries, indices 0 to 2.
        decodedCount = Integer.reverse(-1073741824);
        encodedCount = Integer.reverse(-1073741824);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // This must come last, after the tables are allocated, because initStrings writes into
        // encodedStrings.
        initStrings();
    }
}

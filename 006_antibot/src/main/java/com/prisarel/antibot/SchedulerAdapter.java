/*
 * Implements TaskScheduler by choosing, once per instance, between ReflectiveTaskScheduler and
 * FallbackTaskScheduler, then routing every start and cancel call to that choice together with the
 * held BukkitLoader. The choice depends on whether ReflectionHelper finds a no-argument method on
 * Bukkit whose name comes from callSite. callSite lazily links a MutableCallSite to the static
 * method a through bootstrap, and caches the bootstrap handle and the linked site in the two
 * CallSiteCell slots. The static initializer must fill the string arrays before any instance
 * exists, because a reads encryptedStrings and caches its result in decryptedStrings.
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

@RequiredArgsConstructor
public class SchedulerAdapter implements TaskScheduler {

    /**
     * Cache parallel to encryptedStrings; a null slot means that index has not been decrypted yet,
     * and a fills it on first use.
     */
    private static String[] decryptedStrings;
    private static long stringKey;
    /**
     * Integer.reverse(0) is 0, so slot 0 is used, the only slot since both arrays get length 1.
     */
    private static int stringIndex = Integer.reverse(0);
    private static int presentFlag;
    private static int absentFlag;
    private static long cipherSeed;
    private static String[] encryptedStrings;
    private static int encryptedCount;
    private final BukkitLoader loader;
    /**
     * Integer.reverse(0) is 0, so findMethod receives an empty Class array and looks for a method
     * taking no arguments.
     */
    private static int parameterCount;
    // Whether Bukkit exposes the looked-up method; selects the scheduler implementation
    private final boolean bukkitPresent = ReflectionHelper.findMethod(Bukkit.class, callSite(stringIndex, stringKey), new Class[parameterCount]) != null ? (presentFlag & 1) != 0 : (absentFlag & 1) != 0;
    private static int decryptedCount;

    static {
        stringKey = Long.reverse(2506006016734432299L);
        parameterCount = Integer.reverse(0);
        // Integer.MIN_VALUE has only bit 31 set, and reversing moves it to bit 0, giving 1, so
        // presentFlag & 1 is nonzero and bukkitPresent is true when findMethod returns non-null.
        presentFlag = Integer.reverse(Integer.MIN_VALUE);
        // Shifting 0 by any distance gives 0, so absentFlag is 0 and bukkitPresent is false when
        // the lookup returns null.
        absentFlag = 0 >>> 252 | 0 << -252;
        // A shift by -0 is a shift by 0, so this is 1 | 1, which is 1.
        decryptedCount = 1 >>> 0 | 1 << -0;
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        // Must run after both arrays are allocated, because it writes encryptedStrings[0]; the
        // static block also finishes before the bukkitPresent initializer of any instance runs.
        loadStrings();
    }

    private static void loadStrings() {
        try {
            cipherSeed = -3156656069473148117L;
            long key = cipherSeed ^ 0x5a14f69e992083e0L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            // Splits the long into eight bytes, most significant first: byte i is (key << 8i) >>>
            // 56, so 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            // Mode 2 is Cipher.DECRYPT_MODE.
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // count is 1, so the loop runs once with i = 0 and stores the decoder's result in slot
            // 0.
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder.decode("", (byte) 56, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecryptor.decrypt("", (byte) 56, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = StringUnscrambler.unscramble("", (byte) 56, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder.decode("", (byte) 56, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            // Lets checked exceptions leave the initializer unwrapped in source; the JVM still
            // reports a non-Error escaping static initialization as ExceptionInInitializerError.
            throw rethrow(thrown);
        }
    }

    // Looked up by name from bootstrap(); decrypts a string once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key passed in (stringKey from the field initializer) is XORed with 111 and the same
        // mask loadStrings uses.
        long derivedKey = key ^ 111L ^ 0x5a14f69e992083e0L;
        // The cache check lets repeated calls for one index skip the cipher setup entirely.
        if (decryptedStrings[index] != null) {
            return decryptedStrings[index];
        } else {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Cipher setup failures become an unchecked RuntimeException, so callers only see
                // the declared crypto exceptions from init and doFinal.
                throw new RuntimeException(MessageDecoder.decode("", (byte) 48, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (derivedKey >>> 56));

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((int) (derivedKey << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, reads the bytes as UTF-8 and caches the
            // result before returning it.
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
            return decryptedStrings[index];
        }
    }

    @Override
    public ActionSource start(boolean async, Consumer<ActionSource> action, long delay, long interval, TimeUnit unit) {
        // Each call builds a new scheduler object around the action; delay and interval keep their
        // TimeUnit and are converted by the chosen implementation.
        return bukkitPresent ? new ReflectiveTaskScheduler(async, action).runTimer(loader, delay, interval, unit) : new FallbackTaskScheduler(async, action).runTimer(loader, delay, interval, unit);
    }

    @Override
    public ActionSource start(boolean async, Runnable action, long delay, TimeUnit unit) {
        return bukkitPresent ? new ReflectiveTaskScheduler(async, action).runLater(loader, delay, unit) : new FallbackTaskScheduler(async, action).runLater(loader, delay, unit);
    }

    @Override
    public ActionSource start(boolean async, Consumer<ActionSource> action, long delay, TimeUnit unit) {
        return bukkitPresent ? new ReflectiveTaskScheduler(async, action).runLater(loader, delay, unit) : new FallbackTaskScheduler(async, action).runLater(loader, delay, unit);
    }

    @Override
    public ActionSource start(boolean async, Consumer<ActionSource> action) {
        // An immediate run maps to runTask on the reflective path and to start on the fallback
        // path.
        return bukkitPresent ? new ReflectiveTaskScheduler(async, action).runTask(loader) : new FallbackTaskScheduler(async, action).start(loader);
    }

    @Override
    public ActionSource start(boolean async, Runnable action, long delay, long interval, TimeUnit unit) {
        return bukkitPresent ? new ReflectiveTaskScheduler(async, action).runTimer(loader, delay, interval, unit) : new FallbackTaskScheduler(async, action).runTimer(loader, delay, interval, unit);
    }

    @Override
    public ActionSource start(boolean async, Runnable action) {
        return bukkitPresent ? new ReflectiveTaskScheduler(async, action).runTask(loader) : new FallbackTaskScheduler(async, action).start(loader);
    }

    @Override
    public void cancelTasks() {
        // Uses the same flag as the start methods, so cancellation goes through the implementation
        // that scheduled the tasks.
        if (bukkitPresent) {
            ReflectiveTaskScheduler.cancelAll(loader);
        } else {
            FallbackTaskScheduler.cancelAll(loader);
        }
    }

    // Links a call site to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // asType adapts the found handle to the requested call-site type, and a wrong
            // descriptor fails here instead of at invocation.
            return new MutableCallSite(lookup.findStatic(SchedulerAdapter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 33, 69),
                            SchedulerAdapter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            // The failure message carries the requested name and type so a linkage error can be
            // traced to its call site.
            throw new RuntimeException(ErrorTextDecoder.decode("", (byte) 33, 67) + name
                    + TextFragmentDecoder.decode("", (byte) 33, 65) + type.toString(), e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 holds the bootstrap handle; a failed lookup is cached as a LinkageError, so later
        // calls rethrow it instead of retrying.
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(
                    1,
                    MethodHandles.lookup().findStatic(SchedulerAdapter.class, "", bootstrapType()),
                    null
                );
            } catch (ReflectiveOperationException error) {
                // Checked reflection failures are converted to the matching LinkageError by
                // failure.
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(1, null, error);
            }
        }

        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[] { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    /**
     * Slot 0 holds the linked CallSite; it is built once from the bootstrap handle, a lookup, a
     * name and callSiteType, then its target is invoked per call.
     */
    private static String callSite(int index, long key) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0, CallSiteCell.link(bootstrapHandle(), MethodHandles.lookup(), "", callSiteType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCell.keep(0, null, error);
            }
        }

        try {
            // invokeExact needs the exact (int, long)String shape, which is why the arguments stay
            // primitive and the result is cast to String.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    /**
     * Must match a's parameters; link rejects a site whose target type differs from this type.
     */
    private static MethodType callSiteType() {
        Class<?>[] parameters = new Class[] { Integer.TYPE, Long.TYPE };
        return MethodType.methodType(String.class, parameters);
    }

    /**
     * T is inferred as RuntimeException at the call site, so any Throwable is thrown without being
     * declared; the return type lets callers write throw rethrow(...).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Holds either a linked value or the LinkageError from linking it, so one outcome per slot is
     * kept for the whole run.
     */
    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            // compareAndSet installs only into an empty slot; if another thread got there first,
            // its cell is returned, so concurrent first calls share a single result.
            CallSiteCell.cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return CallSiteCell.cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        /**
         * Calls the bootstrap handle with args, where args[2] is the expected type; Errors pass
         * through unchanged and other throwables become BootstrapMethodError.
         */
        static Object link(MethodHandle target, Object... args) {
            try {
                Object made = target.invokeWithArguments(args);
                boolean isCallSite = made instanceof CallSite;
                if (!isCallSite) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle target, Object... args) {
            try {
                // A usable bootstrap needs at least two parameters with a Lookup first.
                if (target.type().parameterCount() < 2 || target.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    // Passes the bootstrap result through identity on the class in args[2], which
                    // converts it to that type.
                    return MethodHandles.identity((Class<?>) args[2]).invoke(target.invokeWithArguments(args));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        /**
         * For example, a NoSuchMethodException without a cause becomes a NoSuchMethodError whose
         * cause is that exception; an existing LinkageError cause is returned as is.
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
         * Same unchecked rethrow as rethrow, used when invoking the linked target.
         */
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

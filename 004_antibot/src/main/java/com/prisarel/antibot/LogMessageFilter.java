/*
 * Implements a Log4j filter that denies an event when any delegate from Logger2.getFilters()
 * matches its text; register attaches it to the root logger. Every filter overload reduces its
 * input to a logger name, a text and an argument array, then calls filterText, which returns DENY
 * on the first match and NEUTRAL otherwise. The error text for a failing delegate comes from
 * siteDecrypt, which links a MutableCallSite once through bootstrap and caches it in
 * CallSiteLinker.cells. That call site's target, a, decrypts Base64 text from encryptedStrings and
 * caches the result in decodedStrings, so the static initializer must fill encryptedStrings first.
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
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

@SuppressWarnings("all")
public final class LogMessageFilter extends AbstractFilter {

    /**
     * Shared zero-length array passed when there are no parameters, so delegates never receive
     * null args.
     */
    private static final Object[] emptyArgs = new Object[0];
    /**
     * cipherKey is XORed with a fixed long in initDecryption; keyMask is XORed into the seed by
     * filterText and cancelled again by a, which XORs with the same value.
     */
    private static long cipherKey = -5201211920073235671L, keyMask = 0x4cL;
    /**
     * Parallel one-slot arrays sharing an index: encryptedStrings holds Base64 ciphertext and
     * decodedStrings caches its plaintext.
     */
    private static String[] decodedStrings = new String[1], encryptedStrings = new String[1];
    /**
     * Per-instance and not volatile; once true, filterText skips all delegates and returns
     * NEUTRAL.
     */
    private boolean disabled;

    static {
        // Runs once at class load; an exception here is rethrown as is, so class initialization
        // fails.
        initDecryption();
    }

    /**
     * Delegates see the unformatted message pattern together with its params.
     */
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
        return filterText(logger.getName(), msg, params);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {
        if (msg == null) {
            return Result.NEUTRAL;
        }
        // The message is reduced to its toString form with no arguments; the Throwable is not
        // consulted.
        return filterText(logger.getName(), msg.toString(), emptyArgs);
    }

    public Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable t) {
        return filterMessage(logger.getName(), msg, emptyArgs);
    }

    /**
     * The formatted message is matched, so placeholders are already filled in.
     */
    private Result filterMessage(String loggerName, Message message, Object[] params) {
        if (message != null) {
            return filterText(loggerName, message.getFormattedMessage(), params);
        }
        return Result.NEUTRAL;
    }

    public Result filter(LogEvent event) {
        if (event == null) {
            return Result.NEUTRAL;
        }
        Message message = event.getMessage();
        if (message == null) {
            return Result.NEUTRAL;
        }
        // Whole events forward the message's own parameters, while the Message overload passes
        // emptyArgs.
        return filterMessage(event.getLoggerName(), message, message.getParameters());
    }

    private Result filterText(String loggerName, String text, Object[] args) {
        // A null text or a disabled filter yields false before the stream is built; otherwise
        // anyMatch stops at the first delegate returning true.
        boolean denyByText = text != null && !disabled && Logger2.getFilters().stream().anyMatch(filter -> {
            try {
                return filter.filter(loggerName, text, args == null ? emptyArgs : args);
            } catch (Throwable e) {
                // siteDecrypt gets index 0 and a seed masked with keyMask, which a removes again.
                Logger2.logError(siteDecrypt(siteKey, linkSeed ^ keyMask), e);
                // a failing delegate switches this filter off
                disabled = flagBits != 0;
                // With denyOnError at 0, a throwing delegate counts as no match, and the remaining
                // delegates are still asked.
                return denyOnError != 0;
            }
        });
        if (denyByText) {
            return Result.DENY;
        }
        return Result.NEUTRAL;
    }

    /**
     * Each call adds another instance; the cast requires the root logger to be Log4j core's
     * Logger.
     */
    public static void register() {
        Logger root = (Logger) LogManager.getRootLogger();
        root.addFilter(new LogMessageFilter());
    }

    private static void initDecryption() {
        // The long is split big-endian into eight key bytes: byte 0 takes bits 63-56, and for byte
        // i the left shift by 8*i lifts that byte to the top before the unsigned shift by 56
        // brings it down, so i = 1 gives bits 55-48.
        long key = 0x43a371df18ea90aaL ^ cipherKey;
        Cipher cipher;
        SecretKeyFactory secretKeyFactory;
        byte[] decodedKey;
        try {
            cipher = Cipher.getInstance(
                    new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            decodedKey = keyBytes;
        } catch (Exception e) {
            throw sneakyThrow(e);
        }
        try {
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    secretKeyFactory.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
            // count is 1, so only i = 0 runs and only case 0 assigns encryptedStrings[0].
            for (int i = 0, count = 1; i < count; i++)
                switch (i) {
                    case (4):
                        encryptedStrings[0] = StringDecoderE.unscramble("",
                                (byte) 68, 70);
                        break;
                    case (1):
                        encryptedStrings[0] = ConfigStringD.decode("",
                                (byte) 68, 69);
                        break;
                    case (2):
                        encryptedStrings[0] = BootstrapTextsF.decode("",
                                (byte) 68, 69);
                        break;
                    case (0):
                        encryptedStrings[0] = BootstrapTextsF.unmask("",
                                (byte) 68, 66);
                        break;
                }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    // Looked up by the name "a" in bootstrap(); the name must stay.
    private static String a(int idx, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Removes keyMask and mixes in the fixed constant, then splits the result into key bytes
        // the same way initDecryption does.
        key ^= 0x4c;
        key ^= 0x43a371df18ea90aaL;
        // Only the first call for an index decrypts; later calls return the cached plaintext
        // whatever key they pass.
        if (null == decodedStrings[idx]) {
            byte[] decodedKey;
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(
                        new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                byte[] keyBytes = new byte[8];
                keyBytes[0] = (byte) (key >>> 56);
                for (int i = 1; i < 8; ++i) keyBytes[i] = (byte) (key << (i * 8) >>> 56);
                decodedKey = keyBytes;
            } catch (Exception e) {
                throw new RuntimeException(BootstrapTextsF.decode("",
                        (byte) 51, 69));
            }
            cipher.init(Cipher.DECRYPT_MODE, secretKeyFactory.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
            // The Base64 text is decoded, decrypted and read back as UTF-8.
            decodedStrings[idx] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[idx])), StandardCharsets.UTF_8);
        }
        return decodedStrings[idx];
    }

    /**
     * The generic cast is erased, so the original Throwable, checked or not, escapes unchanged;
     * the return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Finds the static method a by name, adapts it to the requested type with asType, and wraps it
     * in a MutableCallSite; a failure becomes a RuntimeException that names the site name and
     * type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LogMessageFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(StringDecoderC3.decode("",
                            (byte) 88, 69), LogMessageFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder9.decrypt("",
                    (byte) 88, 67) + name + ErrorTextsA.decrypt("",
                    (byte) 88, 67) + type.toString(), e);
        }
    }

    private static int siteKey = 0;
    /**
     * Long.reverse flips the bit order, so the stored seed differs from the literal.
     */
    private static long linkSeed = Long.reverse(-7726064270270952467L);
    /**
     * Non-zero means a failing delegate disables the filter.
     */
    private static int flagBits = 1;
    private static int denyOnError = 0;

    // Decrypts a string constant through a lazily linked call site.
    private static String siteDecrypt(int index, long seed) {
        // Slot 0 holds either the linked call site or the LinkageError from linking, and neither
        // is retried.
        CallSiteLinker target = (CallSiteLinker.cells.get(0));
        if (target == null) {
            try {
                target = CallSiteLinker.keep(0, CallSiteLinker.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        
                        "",
                        decryptType()), null);
            } catch (LinkageError le) {
                // A caught LinkageError is stored as well, so every later call rethrows it from
                // get().
                target = CallSiteLinker.keep(0, null, le);
            }
        }
        try {
            // invokeExact needs the target type to be exactly (int, long)String, which site checks
            // against decryptType.
            return (String) ((CallSite) target.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable t) {
            // Rethrows the target's Throwable without wrapping it.
            throw CallSiteLinker.pass(t);
        }
    }

    private static MethodType decryptType() {
        Class[] 
        pt =
        new Class[] {
        int.class, long.class};
        return MethodType.methodType(String.class, pt);
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap handle or the error from looking it up.
        CallSiteLinker target = (CallSiteLinker.cells.get(1));
        if (target == null)
            try {
                target =
                        CallSiteLinker.keep(1,
                                MethodHandles.lookup()
                                        .findStatic(LogMessageFilter.class,
                                                
                                                "", bootstrapType()),
                                null);
            } catch (java.lang.ReflectiveOperationException re) {
                target =
                        CallSiteLinker.keep(1,
                                null, CallSiteLinker.failure(re));
            } catch (LinkageError le) {
                target = CallSiteLinker.keep(1, null, le);
            }
        return (MethodHandle) target.get();
    }

    private static MethodType bootstrapType() {
        Class[] 
        args =
        new Class[] {
        MethodHandles.Lookup.class, String.class,
        MethodType.class};

        // Matches bootstrap's signature: (Lookup, String, MethodType) returning Object.
        return MethodType.methodType(Object.class, args);
    }

    /**
     * Holds either a value or a LinkageError; because keep uses compareAndSet on a null slot, the
     * first writer for each slot wins across threads.
     */
    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells =
                new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error; CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int i, Object value,
                                   LinkageError error) {
            cells.compareAndSet(i, null,
                    new CallSiteLinker(value, error));
            // Returns whatever the slot holds, so a thread that lost the race uses the winner's
            // cell.
            return cells.get(i);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                // Invokes the bootstrap with lookup, name and type; a result that is not a
                // CallSite, or a target of another type, is rejected, and any failure other than
                // an Error becomes a BootstrapMethodError.
                Object result = (handle.invokeWithArguments(args));
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                // Requires at least two parameters with a Lookup first; the result is passed
                // through identity for the class in args[2], which checks its type.
                if (handle.type().parameterCount() < 2 ||
                        handle.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static LinkageError failure(ReflectiveOperationException error) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // error, and any type not listed falls back to IncompatibleClassChangeError.
            if (error.getCause() instanceof LinkageError)
                return (LinkageError) error.getCause();
            LinkageError re =
                    new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException)
                re = new IllegalAccessError(error.getMessage());
            if (error instanceof NoSuchMethodException)
                re = new NoSuchMethodError(error.getMessage());
            if (error instanceof NoSuchFieldException)
                re = new NoSuchFieldError(error.getMessage());
            // The cause is the original cause if there is one, else the exception itself, so the
            // stack trace is kept.
            re.initCause(error.getCause() == null ? error : error.getCause());
            return re;
        }
    }
}

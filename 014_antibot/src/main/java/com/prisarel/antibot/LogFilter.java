/*
 * Log4j filter on the root logger that denies an event when any hook from Logger2.getFilters()
 * accepts its logger name, text and parameters. Each filter overload reduces its input to a
 * formatted string and ends in filterText. A hook that throws is reported through Logger2.error
 * with a message decrypted at runtime, and the filter then switches itself off. Stored strings are
 * Base64 ciphertext filled in by the static initializer and decrypted on first use through a
 * lazily linked MutableCallSite, with linkage outcomes cached in CallSiteLinkage.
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

public final class LogFilter extends AbstractFilter {
    private static int emptyArgCount;
    private static int emptyArgsLength;
    private static String[] encodedStrings;
    /**
     * Works out to 0, the index of the single stored string.
     */
    private static int siteIndex = (0 >>> 58 | 0 << -58) & ~0;
    private static int failFlag;
    private static final Object[] emptyArgs;
    /**
     * xorKeyHigh ^ xorKeyLow is the xorValue passed to a() for the error message, where it is
     * mixed into the DES key.
     */
    private static long xorKeyHigh = Long.reverse(114109171974007879L);
    /**
     * Once set, every filter call returns NEUTRAL without asking the hooks.
     */
    private boolean disabled;
    /**
     * Plaintext cache by index; a slot stays null until a() first decrypts it.
     */
    private static String[] decodedStrings;
    private static long keyBits;
    private static int denyFlag;
    private static long xorKeyLow = Long.reverse(6341068275337658368L);
    private static int encodedCount;
    private static int decodedCount;

    static {
        // Integer.reverse(0) is 0 and Integer.reverse(Integer.MIN_VALUE) is 1, so emptyArgCount is
        // 0 while failFlag and decodedCount are 1.
        emptyArgCount = Integer.reverse(0);
        failFlag = Integer.reverse(Integer.MIN_VALUE);
        // Shifting zero always gives zero, so denyFlag is 0, as is emptyArgsLength below.
        denyFlag = (0 >>> 202 | 0 << ~202 + 1) & ~0;
        decodedCount = Integer.reverse(Integer.MIN_VALUE);
        // Shift distances are taken mod 32: 207 becomes 15 and -207 becomes 17, so 32768 (2^15)
        // >>> 15 is 1 and << 17 overflows to 0, giving one slot.
        encodedCount = 32768 >>> 207 | 32768 << -207;
        emptyArgsLength = (0 >>> 31 | 0 << ~31 + 1) & ~0;
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        // initStrings writes into encodedStrings, so it must run after that array is created.
        initStrings();
        // Zero-length array shared as the parameter list whenever a caller supplies none.
        emptyArgs = new Object[emptyArgsLength];
    }

    /**
     * Cast to the Log4j core Logger because addFilter exists only there; every call adds another
     * new instance.
     */
    public static void install() {
        Logger rootLogger = (Logger) LogManager.getRootLogger();
        rootLogger.addFilter(new LogFilter());
    }

    @Override
    public Filter.Result filter(LogEvent event) {
        // Null events or messages give NEUTRAL, leaving the decision to the rest of the filter
        // chain.
        if (event == null) {
            return Result.NEUTRAL;
        }
        Message message = event.getMessage();
        if (message == null) {
            return Result.NEUTRAL;
        }
        // This overload passes the message's own parameters, while the Logger-based overloads pass
        // emptyArgs or the caller's params.
        return filterMessage(event.getLoggerName(), message, message.getParameters());
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {
        if (msg == null) {
            return Result.NEUTRAL;
        }
        // Any object is filtered by its toString text, with no parameters.
        return filterText(logger.getName(), msg.toString(), emptyArgs);
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable t) {
        // filterMessage already handles a null Message.
        return filterMessage(logger.getName(), msg, emptyArgs);
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
        // A null msg reaches filterText, which returns NEUTRAL for it.
        return filterText(logger.getName(), msg, params);
    }

    private Filter.Result filterMessage(String loggerName, Message message, Object[] params) {
        if (message != null) {
            // Hooks see the formatted text with placeholders already filled in, not the raw
            // pattern.
            String text = message.getFormattedMessage();
            return filterText(loggerName, text, params);
        }
        return Result.NEUTRAL;
    }

    /**
     * Bootstrap for the decrypting call site: finds a static method of this class, adapts it to
     * the requested type and wraps it in a MutableCallSite; any failure becomes a RuntimeException
     * naming the requested name and type.
     */
    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(LogFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptorD.decrypt("", (byte) 22, 67), LogFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecryptorB.decrypt("", (byte) 22, 65) + name + StringDecryptorA.decrypt("", (byte) 22, 68) + type.toString(), e);
        }
    }

    /**
     * Links call site slot 0 on first use by running the bootstrap handle with this class's lookup
     * and the (int, long) -> String type, then invokes its target. A linkage failure is cached as
     * well, so later calls rethrow the same error instead of retrying.
     */
    private static String linkedDecrypt(int keyIndex, long xorValue) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the exact (int, long) -> String shape, which CallSiteLinkage.site
            // has already checked against decryptType().
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(keyIndex, xorValue);
        } catch (Throwable cause) {
            // pass rethrows checked Throwables unchanged without declaring them.
            throw CallSiteLinkage.<RuntimeException>pass(cause);
        }
    }

    /**
     * Looks up the bootstrap handle once and caches it in slot 1; reflective failures are mapped
     * to the matching LinkageError by failure and cached like slot 0.
     */
    private static MethodHandle decryptHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LogFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveError) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveError));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linkage.get();
    }

    // Decrypts the string at the given index once and caches it; looked up by name from the call site bootstrap.
    private static String a(int keyIndex, long xorValue) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's xorValue is mixed with two fixed constants to give the 64-bit DES key
        // material.
        long key = xorValue ^ 0x1aL ^ 0xf71d760cd9c56352L;
        // Decryption runs only for an empty cache slot; later calls return the stored plaintext.
        if (decodedStrings[keyIndex] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failing to obtain the cipher or key factory becomes an unchecked
                // RuntimeException.
                throw new RuntimeException(ByteStringDecoder.decrypt("", (byte) 121, 65));
            }

            // The key is split big-endian: byte i holds bits 63-8i down to 56-8i, so key
            // 0x0102030405060708 gives bytes 01 through 08.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = factory.generateSecret(keySpec);
            // An all-zero eight-byte IV, one DES block, the same IV initStrings uses.
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            // The stored entry is Base64 text; the decrypted bytes are read as UTF-8.
            byte[] encrypted = Base64.getDecoder().decode(encodedStrings[keyIndex]);
            decodedStrings[keyIndex] = new String(cipher.doFinal(encrypted), StandardCharsets.UTF_8);
        }
        return decodedStrings[keyIndex];
    }

    // Fills the table of encrypted strings.
    private static void initStrings() {
        try {
            keyBits = -2145973262794446464L;
            long key = keyBits ^ 0xf71d760cd9c56352L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // With count at 1 the loop runs once, for index 0, storing the single encoded entry.
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecryptor.decrypt("", (byte) 3, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder.decrypt("", (byte) 3, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringUnscrambler.decrypt("", (byte) 3, 70);
                        break;
                    case 4:
                        encodedStrings[0] = TextDecryptor.decrypt("", (byte) 3, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow lets any failure escape unchecked, so a problem here fails initialization of
            // LogFilter itself.
            throw rethrow(t);
        }
    }

    /**
     * Returns DENY as soon as one hook accepts, since anyMatch stops at the first true; a null
     * message or a disabled filter gives NEUTRAL.
     */
    private Filter.Result filterText(String loggerName, String message, Object[] params) {
        if (message != null && !this.disabled) {
            return Logger2.getFilters().stream().anyMatch(hook -> {
                try {
                    // A null params array is replaced by emptyArgs, so hooks are never handed null
                    // parameters from here.
                    return hook.filter(loggerName, message, params == null ? emptyArgs : params);
                } catch (Throwable t) {
                    // Reports the failure with a decrypted message and a zero-length argument
                    // array, since emptyArgCount is 0.
                    Logger2.error(linkedDecrypt(siteIndex, xorKeyHigh ^ xorKeyLow), t, new Object[emptyArgCount]);
                    // failFlag is 1, so a single throwing hook disables the filter for every later
                    // event.
                    this.disabled = failFlag != 0;
                    // denyFlag is 0, so the failing hook counts as no match and the remaining
                    // hooks are still asked.
                    return denyFlag != 0;
                }
            }) ? Result.DENY : Result.NEUTRAL;
        }
        return Result.NEUTRAL;
    }

    /**
     * Signature of a bootstrap method, (Lookup, String, MethodType) returning Object, matching
     * bootstrapCallSite.
     */
    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    /**
     * The (int, long) -> String shape of the decrypting call; site compares the linked target
     * against it.
     */
    private static MethodType decryptType() {
        Class<?>[] parameterTypes = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * The generic cast lets checked Throwables escape without a throws clause; the return type
     * lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Holds one linkage outcome, either a value or the LinkageError it failed with, in a two-slot
     * array shared by all callers.
     */
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            // compareAndSet keeps only the first result stored in a slot; a thread that loses the
            // race gets the winner's result back, so all callers share one outcome.
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            // A cached failure is rethrown on every access instead of retrying the lookup.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            // A LinkageError wrapped inside the reflective exception is returned as is; otherwise
            // the exception type picks IllegalAccessError, NoSuchMethodError or NoSuchFieldError,
            // falling back to IncompatibleClassChangeError.
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            // The cause is the wrapped cause when present, else the reflective exception itself.
            error.initCause(cause.getCause() == null ? cause : cause.getCause());
            return error;
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                // Runs the bootstrap with (lookup, name, type), so args[2] must be that
                // MethodType; a result that is not a CallSite, or whose target type differs, is
                // rejected.
                Object callSite = handle.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) callSite).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return callSite;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

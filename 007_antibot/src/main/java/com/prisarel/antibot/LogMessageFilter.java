/*
 * A log4j filter that denies an event when any checker from ErrorLogger.encodedStrings() matches
 * its logger name, formatted message and parameters, and stays neutral otherwise. Every filter
 * overload funnels into filterFormatted, directly or through filterMessage. If a checker throws,
 * the failure is reported with text obtained through linkedDecrypt, and the instance then switches
 * itself off. That text comes from a lazily linked MutableCallSite: bootstrapHandle finds
 * bootstrap, which binds a static method of this class, and CallSiteCache keeps the handle and the
 * call site, or their linkage errors, in two write-once slots so linking happens once. Decrypted
 * text is cached per site index in decryptedCache.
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
import org.apache.logging.log4j.core.Filter.Result;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

/**
 * A filter that checks if a log message should be denied or not.
 */
public final class LogMessageFilter extends AbstractFilter {

    /**
     * Shared zero-length array used whenever no parameters are supplied: (0 >>> 216 | 0 << -216) &
     * ~0 is 0, since both shifts of 0 give 0 and & ~0 keeps every bit.
     */
    private static final Object[] noParams =
            new Object[(0 >>> 216 | 0 << -216) & ~0];
    /**
     * Set after a checker throws (see filterFormatted); once true, every overload returns NEUTRAL
     * without consulting any checker.
     */
    private boolean disabled;

    /**
     * Decrypted text per site index, filled lazily by a. The length expression rotates 512 right
     * by 169 mod 32 = 9 bits: 512 >>> 9 is 1 and 512 << 23 overflows to 0, so the array has one
     * slot and only site index 0 is valid.
     */
    private static String[] decryptedCache =
            new String[(512 >>> 169 | 512 << -169) & ~0];
    /**
     * Base64 ciphertext per site index, filled in the static initializer. Same rotation pattern:
     * 33554432 is 2^25, shifted right by 153 mod 32 = 25 gives 1 and the left shift overflows to
     * 0, so one slot.
     */
    private static final String[] encryptedCache =
            new String[(33554432 >>> 153 | 33554432 << -153) & ~0];
    /**
     * Passed as the mask argument to linkedDecrypt, which forwards it to a, where it is folded
     * into the key bytes.
     */
    private static long salt =
            Long.reverse(-3228881559984814821L);
    /**
     * Site index used by filterFormatted; 0 is the only index the one-slot caches accept.
     */
    private static int siteIndex =
            Integer.reverse(0x0);
    private static long key =
            0x0L;
    /**
     * Evaluates to 1 (16777216 is 2^24, rotated right by 88 mod 32 = 24), so a throwing checker
     * sets disabled to true.
     */
    private static int flag =
            (16777216 >>> 88 | 16777216 << -88) & ~0;
    /**
     * Reversing 0 gives 0, so a throwing checker counts as no match and does not by itself deny
     * the event.
     */
    private static int denyFlag =
            Integer.reverse(0x0);
    /**
     * Evaluates to 0; sizes the argument array handed to ErrorLogger.decodedCache.
     */
    private static int paramCount =
            (0 >>> 98 | 0 << -98) & ~0;
    /**
     * Same expression as the decryptedCache length, so it equals 1.
     */
    private static int cacheLength =
            (512 >>> 169 | 512 << -169) & ~0;
    /**
     * Same expression as the encryptedCache length, so it equals 1.
     */
    private static int encryptedLength =
            (33554432 >>> 153 | 33554432 << -153) & ~0;

    static {
        try {
            key = -2836191514442527601L;
            // Same XOR constant that a applies, but without the extra 0x44 step that a adds.
            long derivedKey = key ^ 0x47a404e5d272cd33L;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory =
                    SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            // Key bytes are taken most significant first: byte 0 is bits 63..56, and for byte i
            // the left shift by 8*i moves that byte to the top before >>> 56 extracts it; for
            // example i = 1 yields bits 55..48.
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            // DESKeySpec reads the first 8 bytes as the key; decryption is initialised with an
            // 8-byte IV of zeros.
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // size is 1, so only case 0 runs and fills encryptedCache[0]; the local salt is the
            // loop index and shadows the static field.
            int size = 1;
            for (int i = 0; i < size; i++) {
                int salt = i;
                switch (salt) {
                    case 0:
                        encryptedCache[0] = EncodedStringDecoder.decode("", (byte) 107, 66);
                        break;
                    case 1:
                        encryptedCache[0] = EncryptedNameStore.unpack("", (byte) 107, 68);
                        break;
                    case 2:
                        encryptedCache[0] = EncryptedNameStore.decode("", (byte) 107, 66);
                        break;
                    case 4:
                        encryptedCache[0] = DecodedStringCache.unpack("", (byte) 107, 68);
                        break;
                }
            }
        } catch (Throwable e) {
            // Rethrows the failure unwrapped; because it escapes a static initializer, the JVM
            // reports any non-Error as ExceptionInInitializerError and the class fails to
            // initialise.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Rethrows any Throwable unchanged without declaring it: T is inferred as RuntimeException at
     * the call site, so the unchecked cast lets checked exceptions escape. The RuntimeException
     * return type only lets callers write throw, marking that path as ending.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * Checks if an event is denied according to the given logger name and the given message, plus its params.
     *
     * @param loggerName the logger name
     * @param format     the message
     * @param params     the message params
     * @return {@link Result#DENY} if the message is denied,
     * {@link Result#NEUTRAL} otherwise
     */
    private Result filterFormatted(String loggerName, String format, Object[] params) {
        /* fast exit */
        if (format == null || disabled)
            return Result.NEUTRAL;

        // anyMatch stops at the first checker that returns true, so later checkers are not called
        // for a denied event; a null params array is replaced with noParams so checkers never
        // receive null.
        boolean denied = ErrorLogger.encodedStrings().stream().anyMatch(messageFilter -> {
            try {
                return messageFilter.filter(loggerName, format, params == null ? noParams : params);
            } catch (Throwable throwable) {
                // A throwing checker is reported through ErrorLogger with text from linkedDecrypt,
                // then the instance is turned off for later events (flag is 1) and this checker
                // counts as not matching (denyFlag is 0), so the stream moves on to the next
                // checker.
                ErrorLogger.decodedCache(linkedDecrypt(siteIndex, salt), throwable, new Object[paramCount]);
                disabled = flag != 0;
                return LogMessageFilter.denyFlag != 0;
            }
        });
        return denied ? Result.DENY : Result.NEUTRAL;
    }

    private Result filterMessage(String loggerName, Message message, Object[] params) {
        // A null Message is neutral; otherwise the fully formatted text is checked, with the
        // params passed separately.
        return message != null ? filterFormatted(loggerName, message.getFormattedMessage(), params) : Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
        return filterFormatted(logger.getName(), msg, params);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {
        // The Throwable is not examined; a non-null object is checked by its toString text with no
        // parameters.
        if (msg == null)
            return Result.NEUTRAL;
        return filterFormatted(logger.getName(), msg.toString(), noParams);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable t) {
        return filterMessage(logger.getName(), msg, noParams);
    }

    @Override
    public Result filter(LogEvent event) {
        if (event == null)
            return Result.NEUTRAL;

        // Events without a message are neutral; the message's own parameters, which may be null,
        // are passed on.
        Message message = event.getMessage();
        if (message == null)
            return Result.NEUTRAL;

        return filterMessage(event.getLoggerName(), message, message.getParameters());
    }

    /**
     * Installs a {@link LogMessageFilter} instance into the rootLogger of log4j.
     */
    public static void installFilter() {
        // The cast needs log4j-core as the active implementation, otherwise it throws
        // ClassCastException. Each call adds a new instance, so calling twice runs the checks
        // twice per event.
        Logger rootLogger = (Logger) LogManager.getRootLogger();
        rootLogger.addFilter(new LogMessageFilter());
    }

    // Looked up by name ("a") from the bootstrap method
    private static String a(int siteIndex, long mask)
            throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        // The key is the mask XOR 0x44 XOR the same constant as the static initializer; a mask
        // other than the one matching encryptedCache[siteIndex] yields a different key and
        // different or failing decryption.
        long derivedKey = mask ^ 0x44L ^ 0x47a404e5d272cd33L;
        // Decryption happens once per index, and later calls return the cached string. siteIndex
        // must be 0 because both caches have one slot; any other value throws
        // ArrayIndexOutOfBoundsException.
        if (decryptedCache[siteIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Failure to obtain the cipher or key factory becomes an unchecked exception,
                // while key and decryption errors below are declared instead.
                throw new RuntimeException(StringUnscrambler.unscramble("", (byte) 29, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (derivedKey << i * 8 >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            // encryptedCache holds Base64 text, which is decoded to bytes before decryption, and
            // the plaintext is read as UTF-8.
            decryptedCache[siteIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedCache[siteIndex])),
                    StandardCharsets.UTF_8);
        }
        return decryptedCache[siteIndex];
    }

    private static String linkedDecrypt(int siteIndex, long mask) {
        // Slot 0 holds the linked CallSite; it is linked on first use and reused afterwards.
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(
                        bootstrapHandle(),
                        MethodHandles.lookup(),
                        "",
                        decryptType()), null);
            } catch (LinkageError error) {
                // A linkage failure is stored as well, so every later call rethrows the same error
                // instead of retrying.
                cache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the target to have exactly the (int, long)String type, which site
            // checks against decryptType; the (String) cast and the int and long arguments give
            // the call that same type. Any throwable from the target is rethrown unchanged by
            // pass.
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(siteIndex, mask);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Slot 1 caches the bootstrap MethodHandle, or the LinkageError from finding it.
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(
                        LogMessageFilter.class,
                        "",
                        bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                // Reflective lookup failures are converted to the matching LinkageError so they
                // fit the cell's error field.
                cache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cache.get();
    }

    /**
     * Two-slot, write-once cache of values or linkage errors, used for the linked call site (slot
     * 0) and the bootstrap handle (slot 1).
     */
    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cells =
                new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            // compareAndSet stores only if the slot is still empty, so when threads race the first
            // stored result wins and every caller gets that same cell back.
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            // A stored error is rethrown on every access.
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * Invokes the bootstrap with (lookup, name, type) and applies invokedynamic-style checks:
         * the result must be a CallSite whose target type equals the requested type in args[2].
         * Errors pass through, and any other throwable is wrapped in BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Rejects bootstraps that do not take at least two parameters with a Lookup first, then
         * converts the bootstrap's result to the class in args[2] through an identity handle,
         * which casts or unboxes it.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            // A LinkageError cause is returned as is; otherwise the exception type picks the
            // subtype (IllegalAccessError, NoSuchMethodError, NoSuchFieldError, else
            // IncompatibleClassChangeError), keeping the original cause, or the exception itself,
            // as its cause.
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        /**
         * Same unchecked rethrow as rethrowUnchecked.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            // Finds a static method of this class by name and descriptor, adapts it with asType to
            // the requested call-site type and wraps it in a MutableCallSite; any failure becomes
            // a RuntimeException whose message includes the requested name and type.
            return new MutableCallSite(caller.findStatic(
                    LogMessageFilter.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStringTable.decode("", (byte) 77, 70), LogMessageFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder.decode("", (byte) 77, 67) + name + DescriptorDecoder.decode("", (byte) 77, 67) + type.toString(), e);
        }
    }

    private static MethodType bootstrapType() {
        // Matches the argument order that site passes on: lookup, name, type.
        Class<?>[] bootstrapParams = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, bootstrapParams);
    }

    private static MethodType decryptType() {
        // Must match the signature used by invokeExact in linkedDecrypt and the parameter types of
        // a.
        Class<?>[] decryptParams = {int.class, long.class};
        return MethodType.methodType(String.class, decryptParams);
    }
}

/*
 * Adds a Log4j filter to the root logger that drops any log line matched by a filter registered
 * with AntiBotLogger. Each of the four Log4j filter entry points reduces its input to a logger
 * name, formatted text and parameters, then passes it to filterText. filterText returns DENY on
 * the first match and NEUTRAL otherwise. If a registered filter throws, the error is logged with a
 * message fetched through a lazily linked method handle, and this instance switches itself off.
 * That message is stored encrypted: the static initializer fills the encoded table, and the handle
 * chain bootstrapDecrypt → a decrypts and caches entries on first use.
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
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

public final class LogMessageFilter extends AbstractFilter {
    /**
     * Evaluates to 1. 4194304 is 2^22, so >>> 22 gives 1, while << -22 shifts by 10 (the distance
     * is taken mod 32) and pushes the bit out to 0. So a throwing filter sets disabled.
     */
    private static int failureFlag = (4194304 >>> 22 | 4194304 << -22) & ~0;
    /**
     * Anything & 0 is 0, so a throwing filter counts as not matching.
     */
    private static int denyOnError = 0x0 >>> 6 << 6 & 0;
    /**
     * Reversing the bits of 0x80000000 gives 1, so the decrypted cache has one slot.
     */
    private static int decodedCount = Integer.reverse(0x80000000);
    /**
     * 4 >>> 226 shifts by 2 (226 mod 32) giving 1, and 4 << -226 shifts by 30 giving 0, so there
     * is one encoded slot, matching decodedStrings.
     */
    private static int encodedCount = 4 >>> 226 | 4 << -226;
    /**
     * Evaluates to 0, the only slot in both tables.
     */
    private static int stringIndex = 0x0 << 32 >>> 31;
    /**
     * Reverse of 0 is 0, so emptyArgs is a zero-length array.
     */
    private static int emptyArgCount = Integer.reverse(0x0);
    private static long encryptedKey;
    private static long keyMaskA = Long.reverse(-6693958714087724948L);
    private static long keyMaskB = Long.reverse(6629298651489370112L);
    private static String[] decodedStrings = new String[decodedCount];
    private static String[] encodedStrings = new String[encodedCount];
    private static final Object[] emptyArgs;
    /**
     * Once true, filterText returns NEUTRAL for every later message on this instance.
     */
    private boolean disabled;

    static {
        // The field initializers above run first in textual order, so encodedStrings is already
        // allocated when this fills it.
        initEncryptedStrings();
        emptyArgs = new Object[emptyArgCount];
    }

    /**
     * Each call adds another instance to the root logger.
     */
    public static void install() {
        ((Logger)LogManager.getRootLogger()).addFilter(new LogMessageFilter());
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, Object o, Throwable throwable) {
        // A null object message has nothing to match and passes through.
        if (o == null) {
            return Filter.Result.NEUTRAL;
        }
        // Object messages carry no parameters, so the shared empty array is passed.
        return this.filterText(logger.getName(), o.toString(), emptyArgs);
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, Message message, Throwable throwable) {
        return this.filterMessage(logger.getName(), message, emptyArgs);
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, String text, Object... params) {
        return this.filterText(logger.getName(), text, params);
    }

    public Filter.Result filter(LogEvent event) {
        if (event == null) {
            return Filter.Result.NEUTRAL;
        }
        Message message = event.getMessage();
        if (message == null) {
            return Filter.Result.NEUTRAL;
        }
        // Unlike the Logger-level overloads, this path passes the message's own parameters, which
        // may be null; filterText replaces null with emptyArgs.
        return this.filterMessage(event.getLoggerName(), message, message.getParameters());
    }

    private Filter.Result filterMessage(String loggerName, Message message, Object[] params) {
        if (message != null) {
            // Filters see the formatted text, with placeholders already substituted.
            return this.filterText(loggerName, message.getFormattedMessage(), params);
        }
        return Filter.Result.NEUTRAL;
    }

    private Filter.Result filterText(String loggerName, String text, Object[] params) {
        // A null text or a disabled instance never yields DENY.
        if (text == null || this.disabled) {
            return Filter.Result.NEUTRAL;
        }
        // A filter that throws is reported and disables further filtering
        if (AntiBotLogger.getFilters().stream().anyMatch(filter -> {
            try {
                return filter.filter(loggerName, text, ((params == null) ? emptyArgs : params));
            }
            catch (Throwable t) {
                // The error text comes from the encrypted table at slot 0; keyMaskA ^ keyMaskB is
                // the key argument handed through to a.
                AntiBotLogger.logError(invokeDecrypt(stringIndex, keyMaskA ^ keyMaskB), t);
                this.disabled = (failureFlag != 0);
                // Returning false lets anyMatch go on to the remaining filters.
                return denyOnError != 0;
            }
        })) {
            return Filter.Result.DENY;
        }
        return Filter.Result.NEUTRAL;
    }

    /**
     * Bootstrap method with the (Lookup, String, MethodType) shape given by bootstrapType. It
     * finds the static method of this class whose name is built from a byte array and whose
     * descriptor comes from DescriptorStrings. It then adapts that method to the requested type
     * and wraps it in a MutableCallSite.
     */
    private static Object bootstrapDecrypt(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LogMessageFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte)64, 66),
                    LogMessageFilter.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            // Any lookup failure is rethrown unchecked, with the requested name and type appended.
            throw new RuntimeException(ErrorStrings.decode("", (byte)64, 69) + name
                    + ErrorSuffixStrings.decode("", (byte)64, 67) + type.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index
    private static String a(int index, long xorKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyLong0 = xorKey ^ 0x3aL ^ 0xfc6b2c5b4b81decdL;
        // Each index is decrypted at most once per successful call; later calls return the cached
        // string.
        if (LogMessageFilter.decodedStrings[index] == null) {
            Cipher decoder;
            SecretKeyFactory factory;
            try {
                decoder = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(CipherStringsSix.decode("", (byte)60, 67));
            }
            // Splits the 64-bit key into 8 bytes, most significant first. Byte k is taken by
            // shifting left k*8 and then unsigned right by 56, so k = 1 yields bits 55..48.
            byte[] keyData = new byte[8];
            keyData[0] = (byte)(keyLong0 >>> 56);
            int k = 1;
            while (k < 8) {
                keyData[k] = (byte)(keyLong0 << k * 8 >>> 56);
                ++k;
            }
            // Mode 2 is Cipher.DECRYPT_MODE.
            decoder.init(2, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the stored text, decrypts it, reads the bytes as UTF-8 and caches the
            // result.
            LogMessageFilter.decodedStrings[index] = new String(decoder.doFinal(Base64.getDecoder().decode(LogMessageFilter.encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return LogMessageFilter.decodedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            LogMessageFilter.encryptedKey = 3897255798829635781L;
            // Same key derivation and byte split as in a, without the extra xorKey mix.
            long plainKeyBits = LogMessageFilter.encryptedKey ^ 0xfc6b2c5b4b81decdL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyMaterial = new byte[8];
            keyMaterial[0] = (byte)(plainKeyBits >>> 56);

            byte i = 1;
            do {
                keyMaterial[i] = (byte)((plainKeyBits << i * 8) >>> 56);
                ++i;
            } while (i < 8);
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyMaterial)), new IvParameterSpec(new byte[8]));
            // With iterations at 1 the loop runs only for k = 0, so the case 0 branch fills
            // encodedStrings[0].
            int iterations = 1;

            int k = 0;
            while (k < iterations) {
                switch (k) {
                    case 0:
                        LogMessageFilter.encodedStrings[0] = DescriptorDecoder.decode("", (byte)49, 70);
                        break;

                    case 2:
                        LogMessageFilter.encodedStrings[0] = DecoderSix.decode("", (byte)49, 70);
                        break;

                    case 4:
                        LogMessageFilter.encodedStrings[0] = DecoderTwo.decode("", (byte)49, 70);
                        break;

                    case 1:
                        LogMessageFilter.encodedStrings[0] = CipherStringsOne.decode("", (byte)49, 67);
                        break;
                }

                ++k;
            }
        }
        catch (Throwable t) {
            // Lets checked exceptions escape the static initializer unwrapped; rethrow never
            // returns normally.
            throw rethrow(t);
        }
    }

    /**
     * The cast to T is erased, so any Throwable propagates as is, while the RuntimeException
     * return type lets callers write throw rethrow(t).
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    /**
     * Links once and caches the result in cell 0. It invokes the bootstrap handle with this
     * class's lookup and decryptType, then calls the resulting site's target. A linkage failure is
     * cached too, so every later call rethrows the same error.
     */
    private static String invokeDecrypt(int stringIndex, long xorKey) {
        CallSiteCell callSite = CallSiteCell.cells.get(0);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                callSite = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs the static types to be exactly (int, long)String, which the cast
            // and primitive arguments provide.
            return (String)((CallSite)callSite.get()).getTarget().invokeExact(stringIndex, xorKey);
        }
        catch (Throwable throwable) {
            // Exceptions from the target, including the checked crypto ones, propagate unchanged.
            throw CallSiteCell.pass(throwable);
        }
    }

    /**
     * Same caching pattern in cell 1 for the bootstrap handle. Reflective failures are turned into
     * a LinkageError by failure so they fit the cell.
     */
    private static MethodHandle bootstrapHandle() {
        CallSiteCell callSite = CallSiteCell.cells.get(1);
        if (callSite == null) {
            try {
                callSite = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(LogMessageFilter.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                callSite = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            }
            catch (LinkageError error) {
                callSite = CallSiteCell.keep(1, null, error);
            }
        }
        return (MethodHandle)callSite.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decryptType() {
        Class<?>[] parameterTypes = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Holds either a linked value or the LinkageError raised while linking it, one per slot: slot
     * 0 holds the decrypt call site, slot 1 the bootstrap handle.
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
            // The first writer wins. A racing thread gets back the cell already stored, so all
            // callers see one result.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        /**
         * Replays a cached failure on every access.
         */
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                // args[2] is the requested MethodType, and the site's target must match it
                // exactly.
                if (!((CallSite)site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            }
            catch (Error error) {
                // Errors pass unchanged; other throwables are wrapped in BootstrapMethodError.
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with a Lookup first, invokes it, and
         * converts the result to the class in args[2] through an identity handle.
         */
        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>)args[2]).invoke(bootstrap.invokeWithArguments(args));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Maps reflective failures to linkage errors: IllegalAccessException becomes
         * IllegalAccessError, NoSuchMethodException becomes NoSuchMethodError,
         * NoSuchFieldException becomes NoSuchFieldError, and anything else becomes
         * IncompatibleClassChangeError. A cause that is already a LinkageError is returned
         * directly.
         */
        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError)error.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(error.getMessage());
            if (error instanceof IllegalAccessException) {
                out = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(error.getMessage());
            }
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            out.initCause((error.getCause() == null) ? error : error.getCause());
            return out;
        }

        /**
         * Same erased-cast throw as rethrow, used to pass target exceptions out of invokeDecrypt.
         */
        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T)throwable;
        }
    }
}

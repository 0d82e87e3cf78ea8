/*
 * Log4j filter on the root logger that answers DENY for a log event whose text any filter from
 * Logger2.getFilters matches, and NEUTRAL otherwise. Each filter entry point reduces its input to
 * a logger name, a formatted string and an argument array, then hands them to dispatchFilter. If a
 * filter throws, the error goes to Logger2.logError with a text produced by callSite, and the
 * instance stops filtering from then on. callSite links a MutableCallSite lazily through
 * CallSiteLinkage, and its target maps an int and a long to a String; decryptString and
 * initEncryptedStrings keep a one-slot string table with a per-slot cache.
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

public final class LogMessageFilter extends AbstractFilter {

    /**
     * Zero-length array, since emptyArgsSize is 0, used wherever no argument array is available.
     */
    private static final Object[] emptyArgs;
    /**
     * Set to 1 in the static block, so a filter that throws always sets failed to true.
     */
    private static int failureFlag;
    private static int keyMask;
    private static int encryptedCount;
    private static long cipherKey;
    /**
     * Set to 0, so a filter that throws counts as not matching.
     */
    private static int fallbackFlag;
    private static int decryptedCacheSize;
    private static int emptyArgsSize;
    private static String[] encryptedStrings;
    private static int indexSeed;
    private static long siteKey;
    private static String[] decryptedStrings;
    /**
     * Once true, dispatchFilter returns NEUTRAL without consulting any filter; nothing sets it
     * back to false.
     */
    private boolean failed;

    static {
        indexSeed = 0 >>> 31;
        // Shift distances use only their low five bits, so 112 and -112 both act as 16: this is
        // 0x0000FFFF | 0xFFFF0000, which is -1, and masking with it leaves a value unchanged.
        keyMask = ~0 >>> 112 | -1 << -112;
        siteKey = Long.reverse(240176227173448786L);
        failureFlag = 0x80000000 >>> 31;
        fallbackFlag = 0 << 31 >>> 31;
        decryptedCacheSize = 0x40000000 >>> 30;
        encryptedCount = 512 >>> 9;
        emptyArgsSize = 0 >>> 28;
        // decryptedCacheSize and encryptedCount both work out to 1, so each table has one slot;
        // both arrays must exist before initEncryptedStrings runs, which this order ensures.
        decryptedStrings = new String[decryptedCacheSize];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        emptyArgs = new Object[emptyArgsSize];
    }

    /**
     * Each call adds another instance to the root logger; the cast requires the Log4j core
     * implementation behind LogManager.
     */
    public static void install() {
        ((Logger)LogManager.getRootLogger()).addFilter(new LogMessageFilter());
    }

    @Override
    public Result filter(LogEvent event) {
        // A null event or message is left to other filters rather than denied.
        if (event == null) {
            return Result.NEUTRAL;
        }
        Message message = event.getMessage();
        if (message == null) {
            return Result.NEUTRAL;
        }
        // Passes the message's own parameters, unlike the Message overload below, which passes
        // emptyArgs.
        return this.filterMessage(event.getLoggerName(), message, message.getParameters());
    }

    private Result filterMessage(String loggerName, Message message, Object[] params) {
        // Formats the message first so filters see the final text.
        return message != null ? this.dispatchFilter(loggerName, message.getFormattedMessage(), params) : Result.NEUTRAL;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Looks up a static method of this class named by the one-byte array, using a
            // descriptor from DescriptorText, and wraps it in a MutableCallSite adapted to the
            // requested type.
            return new MutableCallSite(lookup.findStatic(LogMessageFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte)90, 70), LogMessageFilter.class.getClassLoader())).asType(type));
        }
        catch (Exception ex) {
            // Any lookup failure becomes a RuntimeException whose text includes the requested name
            // and type.
            throw new RuntimeException(BootstrapErrorText.decode("", (byte)90, 68) + name + BootstrapErrorTypeText.decode("", (byte)90, 65) + type.toString(), ex);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String decryptString(int n, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // Key seed for this slot: the caller's long is mixed with 18 and with the same constant
        // initEncryptedStrings uses.
        long l2 = (l ^ 18L) ^ 0xF00DB4FEF42C0400L;
        // Only the first request for a slot does the work; later calls return the cached string.
        if (decryptedStrings[n] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception exception) {
                // A failure to obtain the cipher or the key factory is reported as a
                // RuntimeException with a fixed text.
                throw new RuntimeException(StringDecrypterC.decode("", (byte)54, 70));
            }
            byte[] arrby = new byte[8];
            // Splits l2 into 8 bytes, most significant first; for l2 = 0x0102030405060708 the
            // array holds 1, 2, 3 and so on up to 8.
            arrby[0] = (byte)(l2 >>> 56);
            for (int j = 1; j < 8; ++j) {
                arrby[j] = (byte)(l2 << j * 8 >>> 56);
            }
            DESKeySpec dESKeySpec = new DESKeySpec(arrby);
            SecretKey secretKey = secretKeyFactory.generateSecret(dESKeySpec);
            // Mode 2 is Cipher.DECRYPT_MODE, and the IV is eight zero bytes.
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // The stored slot is Base64-decoded, passed through the cipher and read as UTF-8.
            LogMessageFilter.decryptedStrings[n] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[n])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[n];
    }

    // Fills the table of encrypted strings read by decryptString.
    private static void initEncryptedStrings() {
        try {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            cipherKey = 5349524332179794642L;
            // Derives the key the same way as decryptString, here from the fixed cipherKey.
            long l2 = cipherKey ^ 0xF00DB4FEF42C0400L;
            cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] arrby = new byte[8];
            arrby[0] = (byte)(l2 >>> 56);
            for (int j = 1; j < 8; ++j) {
                arrby[j] = (byte)(l2 << j * 8 >>> 56);
            }
            DESKeySpec dESKeySpec = new DESKeySpec(arrby);
            SecretKey secretKey = secretKeyFactory.generateSecret(dESKeySpec);
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            // With n = 1 the loop runs once, with i = 0, and stores the CipherMessages result in
            // slot 0.
            int n = 1;
            for (int i = 0; i < n; ++i) {
                switch (i) {
                    case 0: {
                        encryptedStrings[0] = CipherMessages.decode("", (byte)56, 70);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ErrorText.decode("", (byte)56, 68);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ErrorTextTable.decode("", (byte)56, 66);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = HintText.decode("", (byte)56, 67);
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable) {
            // Rethrows the original throwable unchanged, checked or not, instead of wrapping it.
            throw LogMessageFilter.<RuntimeException>rethrow0(throwable);
        }
    }

    private Result dispatchFilter(String loggerName, String formattedMessage, Object[] arguments) {
        // The failed check happens before any filter runs, and anyMatch stops at the first filter
        // that returns true.
        return formattedMessage != null && !this.failed && Logger2.getFilters().stream().anyMatch(filter -> {
            try {
                // A null argument array is replaced by emptyArgs, so filters never receive null.
                return filter.filter(loggerName, formattedMessage, arguments == null ? emptyArgs : arguments);
            }
            catch (Throwable throwable) {
                // The text comes from callSite with index indexSeed & keyMask, which is 0, and
                // siteKey.
                Logger2.logError(LogMessageFilter.callSite(LogMessageFilter.indexSeed & keyMask, siteKey), throwable);
                // With failureFlag 1 and fallbackFlag 0, a throwing filter sets failed and counts
                // as false, so a later filter can still deny this message, but every later message
                // gets NEUTRAL.
                this.failed = failureFlag != 0;
                return fallbackFlag != 0;
            }
        }) ? Result.DENY : Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String message, Object ... params) {
        // Parameters pass through as given; dispatchFilter turns null into emptyArgs.
        return this.dispatchFilter(logger.getName(), message, params);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Message message, Throwable t) {
        // Passes emptyArgs rather than the Message's parameters, and does not look at the
        // throwable.
        return this.filterMessage(logger.getName(), message, emptyArgs);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {
        // A null object message is NEUTRAL; otherwise filters see its toString text.
        if (msg == null) {
            return Result.NEUTRAL;
        }
        return this.dispatchFilter(logger.getName(), msg.toString(), emptyArgs);
    }

    private static <T extends Throwable> RuntimeException rethrow0(Throwable throwable) throws T {
        // The generic cast lets a checked throwable escape without being declared or wrapped.
        throw (T) throwable;
    }

    private static String callSite(int index, long key) {
        // Cell 0 holds either the linked call site or the LinkageError from linking, so linking is
        // tried once and a failure is rethrown by result.get() on every later call.
        CallSiteLinkage result = CallSiteLinkage.cells.get(0);
        if (result == null) {
            try {
                // Passes the lookup, an empty name and the (int, long) -> String type; site checks
                // that the returned target has exactly that type.
                result = CallSiteLinkage.keep(0, CallSiteLinkage.site(LogMessageFilter.bootstrapHandle(), MethodHandles.lookup(), "", LogMessageFilter.decryptType()), null);
            }
            catch (LinkageError linkageError) {
                result = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            // invokeExact needs the exact static shape (int, long) -> String, which the argument
            // types and the String cast supply.
            return (String)((CallSite)result.get()).getTarget().invokeExact(index, key);
        }
        catch (Throwable throwable) {
            // Throwables from the target propagate unwrapped.
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        // Cell 1 caches the bootstrap handle, or its lookup failure after failure converts it to a
        // LinkageError.
        CallSiteLinkage result = CallSiteLinkage.cells.get(1);
        if (result == null) {
            try {
                result = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LogMessageFilter.class, "", LogMessageFilter.bootstrapType()), null);
            }
            catch (ReflectiveOperationException reflectiveOperationException) {
                result = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(reflectiveOperationException));
            }
            catch (LinkageError linkageError) {
                result = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle)result.get();
    }

    private static MethodType bootstrapType() {
        // The shape (Lookup, String, MethodType) -> Object, which matches bootstrap.
        Class<?>[] arrclass = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, arrclass);
    }

    private static MethodType decryptType() {
        Class<?>[] arrclass = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, arrclass);
    }

    // Lazily linked call sites and method handles, kept once per cell.
    private static final class CallSiteLinkage {
        /**
         * Two cells: 0 for the call site used by callSite, 1 for the handle from bootstrapHandle.
         */
        static final AtomicReferenceArray<CallSiteLinkage> cells;
        final Object value;
        final LinkageError error;

        static {
            cells = new AtomicReferenceArray(2);
        }

        CallSiteLinkage(Object bootstrapMethodHandle, LinkageError linkageError) {
            this.value = bootstrapMethodHandle;
            this.error = linkageError;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            // Only the first value stored in a cell sticks; a thread that loses the race gets the
            // winner's entry back, not its own.
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A cached failure is thrown again on each call rather than retried.
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrapMethodHandle, Object ... stackedArguments) {
            try {
                Object object = bootstrapMethodHandle.invokeWithArguments(stackedArguments);
                // Both this and the target-type check throw runtime exceptions, which the
                // Throwable catch below wraps in BootstrapMethodError.
                if (!(object instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)object).getTarget().type().equals(stackedArguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return object;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrapMethodHandle, Object ... stackedArguments) {
            try {
                // Requires a handle that takes at least two parameters, the first of them a
                // Lookup.
                if (bootstrapMethodHandle.type().parameterCount() < 2 || bootstrapMethodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                // The identity handle for the class in stackedArguments[2] checks the bootstrap
                // result against that class and converts it.
                return MethodHandles.identity((Class)stackedArguments[2]).invoke(bootstrapMethodHandle.invokeWithArguments(stackedArguments));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflectiveOperationException) {
            // A LinkageError cause is returned as it is.
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError)reflectiveOperationException.getCause();
            }
            // IncompatibleClassChangeError is the default; the three instanceof checks replace it
            // with the matching specific error.
            LinkageError linkageError = new IncompatibleClassChangeError(reflectiveOperationException.getMessage());
            if (reflectiveOperationException instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(reflectiveOperationException.getMessage());
            }
            if (reflectiveOperationException instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(reflectiveOperationException.getMessage());
            }
            // The new error's cause is the original cause, or the exception itself when it has
            // none.
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            // Works the same way as rethrow0.
            throw (T) throwable;
        }
    }
}

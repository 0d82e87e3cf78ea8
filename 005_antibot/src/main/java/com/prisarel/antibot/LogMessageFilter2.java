/*
 * Keeps log lines from reaching the output whenever any filter returned by
 * ConsoleLogger.getFilters() matches them. Every Log4j filter entry point turns its input into a
 * logger name, a message string and an argument array, then hands them to applyFilters. If a
 * filter throws, the error is reported through ConsoleLogger.logError and this instance stops
 * filtering. The text for that report comes from callSite, which links a MutableCallSite to the
 * static method a. Both the call site and the bootstrap handle are cached in Linkage.cells, so
 * each is resolved at most once and shared by every caller.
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

/**
 * Installed on the root logger by register(); an instance holds one flag, and all other state is
 * static.
 */
public final class LogMessageFilter2 extends AbstractFilter {

    /**
     * Both operands are zero, so this evaluates to zero and is used as the length of empty
     * argument arrays.
     */
    private static final int noVarargs = 0 >>> 135 | 0 << ~135 + 1;
    /**
     * Reversing the bits of Integer.MIN_VALUE gives 1, so the test disableOnError != 0 in
     * applyFilters is true.
     */
    private static final int disableOnError = Integer.reverse(Integer.MIN_VALUE);
    private static final int neutralFlag = 0 >>> 226 | 0 << -226;
    private static final int decryptedCount = Integer.reverse(Integer.MIN_VALUE);
    private static final int encryptedCount = Integer.reverse(Integer.MIN_VALUE);
    private static final int siteIndex = Integer.reverse(0);
    private static final long siteSeed = Long.reverse(-753496341589081846L);
    /**
     * Set in initEncryptedStrings; XORed with a fixed mask there to form the DES key bits.
     */
    private static long keySeed;

    /**
     * Holds one cached plaintext per index, filled lazily by a; encryptedStrings has the same
     * length and indexing.
     */
    private static String[] decryptedStrings = new String[decryptedCount];
    private static String[] encryptedStrings = new String[encryptedCount];

    static {
        // Runs before noArgs below is assigned, so initEncryptedStrings must not use noArgs.
        initEncryptedStrings();
    }

    private static final Object[] noArgs = new Object[noVarargs];

    /**
     * Set only when a filter throws, and never cleared in this class, so one failure turns this
     * instance into a pass-through.
     */
    private boolean disabled;

    public Filter.Result filter(Logger logger, Level level, Marker marker, Message message, Throwable throwable) {
        // The message is formatted first, but no parameters are forwarded, so filters get an empty
        // array.
        return filterFormatted(logger.getName(), message, noArgs);
    }

    public static void register() {
        ((Logger) LogManager.getRootLogger()).addFilter(new LogMessageFilter2());
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, Object o, Throwable throwable) {
        // A null object is let through unfiltered; otherwise its toString() text is matched.
        return o == null ? Result.NEUTRAL : applyFilters(logger.getName(), o.toString(), noArgs);
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, String s, Object... objects) {
        // Filters see the unformatted pattern s along with its raw arguments, not the formatted
        // text.
        return applyFilters(logger.getName(), s, objects);
    }

    public Filter.Result filter(LogEvent event) {
        if (event == null) {
            return Result.NEUTRAL;
        }

        Message message = event.getMessage();
        if (message == null) {
            return Result.NEUTRAL;
        }

        // A null event or a null message yields NEUTRAL before formatting is attempted.
        return filterFormatted(event.getLoggerName(), message, message.getParameters());
    }

    /**
     * Builds a DES decryptor from keySeed and fills slot 0 of encryptedStrings; any failure is
     * rethrown unchecked, so class initialisation fails.
     */
    private static void initEncryptedStrings() {
        try {
            keySeed = 5801586519438315992L;
            long key = keySeed ^ 0xf27b15931c9140b7L;
            Cipher des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] desKeyData = new byte[8];
            // Packs the 64-bit key big-endian: byte 0 is the top 8 bits (key >>> 56).
            desKeyData[0] = (byte) (key >>> (7 << 3));
            for (int i = 1; i < desKeyData.length; i++) {
                // For byte i, shifting left by 8*i drops the higher bytes and >>> 56 keeps the
                // next one; e.g. i = 1 yields bits 48 to 55.
                desKeyData[i] = (byte) (key << (i << 3) >>> (7 << 3));
            }
            DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
            SecretKey desKey = desFactory.generateSecret(desKeySpec);
            // DES uses 8-byte blocks, so the IV is eight zero bytes.
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            des.init(Cipher.DECRYPT_MODE, desKey, iv);
            for (int op = 0; op < 1; op++) {
                switch (op) {
                    case 0:
                        encryptedStrings[0] = StringDecryptor13.decode("", (byte) 42, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageDecoder1.decode("", (byte) 42, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecryptor3.decode("", (byte) 42, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = DecoderTwo.decode("", (byte) 42, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable we) {
            // rethrow$ lets a checked exception escape a static initialiser without being wrapped.
            throw rethrow$(we);
        }
    }

    private Filter.Result filterFormatted(String name, Message message, Object[] objects) {
        return message != null ? applyFilters(name, message.getFormattedMessage(), objects) : Result.NEUTRAL;
    }

    /**
     * Returns DENY as soon as one filter matches; anyMatch stops at the first true, so later
     * filters are skipped.
     */
    private Filter.Result applyFilters(String loggerName, String unformatted, Object[] objects) {
        // The disabled check happens only on entry, so the filters remaining in the current stream
        // still run after one throws.
        if (unformatted != null && !disabled) {
            boolean deny = ConsoleLogger.getFilters().stream().anyMatch(filter -> {
                try {
                    return filter.filter(loggerName, unformatted, objects == null ? noArgs : objects);
                } catch (Throwable t) {
                    // A failing filter is reported and filtering is switched off
                    ConsoleLogger.logError(callSite(siteIndex, siteSeed), t, new Object[noVarargs]);
                    // Evaluates to true, disabling this instance for all later calls.
                    disabled = disableOnError != 0;
                    // Evaluates to false, so the failing filter counts as no match and the stream
                    // moves on.
                    return neutralFlag != 0;
                }
            });
            return deny ? Result.DENY : Result.NEUTRAL;
        }
        return Result.NEUTRAL;
    }

    // Looked up by name from the call-site bootstrap
    private static String a(int index, long init) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = init ^ 0x77L ^ 0xf27b15931c9140b7L;
        if (decryptedStrings[index] == null) {
            Cipher des;
            SecretKeyFactory desFactory;
            try {
                des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                desFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception we) {
                throw new RuntimeException(StringDecoderTwo.decode("", (byte) 56, 70));
            }
            byte[] desKeyData = new byte[8];
            desKeyData[0] = (byte) (key >>> (7 << 3));
            for (int i = 1; i < desKeyData.length; i++) {
                desKeyData[i] = (byte) (key << (i << 3) >>> (7 << 3));
            }
            DESKeySpec desKeySpec = new DESKeySpec(desKeyData);
            SecretKey desKey = desFactory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            des.init(Cipher.DECRYPT_MODE, desKey, iv);
            decryptedStrings[index] = new String(des.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    /**
     * Finds a static method of this class whose name and descriptor come from the given strings,
     * adapts it with asType to the requested type and wraps it in a MutableCallSite; any lookup
     * failure is wrapped with the name and type in its message.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LogMessageFilter2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 114, 68),
                            LogMessageFilter2.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessagePrefixDecoder.decode("", (byte) 114, 66) + name
                    + MessageSeparatorDecoder.decode("", (byte) 114, 69) + type.toString(), e);
        }
    }

    /**
     * Erasure makes the cast to T unchecked, so the original throwable, checked or not, is thrown
     * unchanged; the return type only lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrow$(Throwable t) throws T {
        throw (T) t;
    }

    /**
     * Links cell 0 on first use; a LinkageError is stored, so later calls rethrow the same error
     * instead of retrying.
     */
    private static String callSite(int s, long lng) {
        Linkage.Link link = Linkage.cells.get(0);
        if (link == null) {
            try {
                link = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                link = Linkage.keep(0, null, error);
            }
        }
        try {
            // invokeExact needs an exact (int, long) String type; Linkage.site has already checked
            // the target against decryptType().
            return (String) ((CallSite) link.get()).getTarget().invokeExact(s, lng);
        } catch (Throwable err) {
            throw Linkage.pass(err);
        }
    }

    /**
     * Caches the bootstrap handle in cell 1; reflective failures are converted to LinkageError by
     * Linkage.failure and cached as well.
     */
    private static MethodHandle bootstrapHandle() {
        Linkage.Link l = Linkage.cells.get(1);
        if (l == null) {
            try {
                l = Linkage.keep(1, MethodHandles.lookup().findStatic(LogMessageFilter2.class, "", lookupType()), null);
            } catch (ReflectiveOperationException rce) {
                l = Linkage.keep(1, null, Linkage.failure(rce));
            } catch (LinkageError error) {
                l = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) l.get();
    }

    private static MethodType lookupType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    // Lazily linked call site and bootstrap handle, cached once per cell
    private static final class Linkage {

        /**
         * Slot 0 holds the linked call site and slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<Linkage.Link> cells = new AtomicReferenceArray<>(2);

        /**
         * Holds either a value or an error, and get() rethrows the stored error, so a failed link
         * keeps failing.
         */
        static final class Link {

            final Object value;
            final LinkageError error;

            Link(Object obj, LinkageError le) {
                this.value = obj;
                this.error = le;
            }

            Object get() {
                if (this.error != null) {
                    throw this.error;
                } else {
                    return this.value;
                }
            }
        }

        static Linkage.Link keep(int index, Object obj, LinkageError error) {
            Linkage.Link toKeep = new Linkage.Link(obj, error);
            // Only the first writer wins; losers of a race get back the Link already stored, so
            // all threads share one result.
            Linkage.cells.compareAndSet(index, null, toKeep);
            return Linkage.cells.get(index);
        }

        /**
         * obj[2] must be the expected MethodType; a result that is not a CallSite, or has another
         * target type, is rejected.
         */
        static Object site(MethodHandle caller, Object... obj) {
            try {
                Object site = caller.invokeWithArguments(obj);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(obj[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error error) {
                // Errors pass through as they are, and every other throwable becomes a
                // BootstrapMethodError.
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Accepts only handles whose first parameter is a Lookup; passing the result through
         * identity of class obj[2] adds a cast check against that class.
         */
        static Object constant(MethodHandle caller, Object... obj) {
            try {
                if (caller.type().parameterCount() >= 2 && caller.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>) obj[2]).invoke(caller.invokeWithArguments(obj));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        /**
         * Keeps a LinkageError cause if present; otherwise it picks the matching error subtype,
         * falling back to IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(e.getMessage());
                if (e instanceof IllegalAccessException) {
                    error = new IllegalAccessError(e.getMessage());
                }
                if (e instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(e.getMessage());
                }
                if (e instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(e.getMessage());
                }
                // The cause is e's own cause when there is one, otherwise e itself.
                error.initCause(e.getCause() == null ? e : e.getCause());
                return error;
            }
        }

        /**
         * Same unchecked rethrow as rethrow$, used to pass call-site failures out unchanged.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

/*
 * Log4j core filter, installed on the root logger, that denies any log event whose text matches
 * one of the filters from AppLogger.filters() and returns NEUTRAL for everything else. Each
 * overridden filter method reduces its input to a logger name, a text and parameters, and passes
 * them to matchText. When a filter throws, the error message is produced by method a. Method a
 * decrypts a cached ciphertext and is reached through a call site that is linked lazily and kept
 * in CallSiteCell. The static arrays are filled by the static initializer, and the per-instance
 * disabled flag switches matching off after a failure.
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

public final class CipherLogFilter extends AbstractFilter {

    /**
     * Empty array (noArgsCount evaluates to 0), shared as the parameter list wherever no
     * parameters are supplied.
     */
    private static final Object[] noArgs;
    /**
     * Cache of decrypted text, one slot per index; a null slot means method a has not yet
     * decrypted that index.
     */
    private static String[] decodedStrings;
    /**
     * Base64 ciphertexts read by method a, filled by initStrings before any lookup can happen.
     */
    private static String[] encryptedStrings;
    private static int failFlag;
    private static int denyFlag;
    private static int decodedCount;
    private static int encryptedCount;
    private static int noArgsCount;
    private static long keySeed;
    /**
     * Evaluates to 0, the index passed to decodeSite for the filter-error message.
     */
    private static int cacheSlot = (0 >>> 233 | 0 << ~233 + 1) & ~0;
    private static long cacheSeed = Long.reverse(3270267086221299189L);
    /**
     * Evaluates to 0, so the error log call gets an empty argument array.
     */
    private static int errorArgCount = Integer.reverse(0);
    /**
     * Set once a filter throws and never cleared here; after that, matchText skips every filter
     * and returns NEUTRAL.
     */
    private boolean disabled;

    /**
     * The cast requires the root logger to be a Log4j core Logger, and each call adds one more
     * instance.
     */
    public static void install() {
        ((Logger) LogManager.getRootLogger()).addFilter(new CipherLogFilter());
    }

    // Denies the event when any registered filter matches; a failing filter disables matching.
    private Filter.Result matchText(String loggerName, String text, Object[] params) {
        if (text == null) {
            return Result.NEUTRAL;
        }

        // The disabled flag is read once per event, so later filters in the same stream still run
        // after one throws; anyMatch stops at the first filter returning true.
        boolean deny = !disabled && AppLogger.filters().stream().anyMatch(ipLogFilter -> {
            try {
                return ipLogFilter.filter(loggerName, text, params == null ? noArgs : params);
            } catch (Throwable throwable) {
                AppLogger.logError(decodeSite(cacheSlot, cacheSeed), throwable, new Object[errorArgCount]);
                // failFlag is 1, so a throwing filter disables this instance; denyFlag is 0, so
                // the throw counts as no match.
                disabled = failFlag != 0;
                return denyFlag != 0;
            }
        });

        return deny ? Result.DENY : Result.NEUTRAL;
    }

    @Override
    public Result filter(LogEvent event) {
        if (event == null) {
            return Result.NEUTRAL;
        }
        Message message = event.getMessage();
        if (message == null) {
            return Result.NEUTRAL;
        }
        // Passes the message's own parameters, so filters see both the formatted text and the raw
        // arguments.
        return this.matchMessage(event.getLoggerName(), message, message.getParameters());
    }

    // The shift expressions evaluate to fixed flags and array sizes.
    static {
        // The shift distances are masked to 5 bits: 65 becomes 1 and -65 becomes 31, so 2>>>1 is 1
        // and 2<<31 overflows to 0, giving failFlag 1; denyFlag is 0 because both operands are 0.
        failFlag = 2 >>> 65 | 2 << -65;
        denyFlag = 0 >>> 79 | 0 << ~79 + 1;
        // Reversing MIN_VALUE (only the top bit set) gives 1; for encryptedCount, 170&31 is 10, so
        // 1024>>>10 is 1, and -170&31 is 22, so 1024<<22 wraps to 0, giving 1.
        decodedCount = Integer.reverse(Integer.MIN_VALUE);
        encryptedCount = (1024 >>> 170 | 1024 << ~170 + 1) & ~0;
        noArgsCount = Integer.reverse(0);
        // Both arrays must exist before initStrings writes encryptedStrings[0].
        decodedStrings = new String[decodedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        noArgs = new Object[noArgsCount];
    }

    private static void initStrings() {
        try {
            keySeed = -5786286209780529523L;
            long key = keySeed ^ 0x261173030c0c2d71L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // Splits the key big-endian: shifting left by 8i and then right by 56 isolates byte i,
            // so keyBytes[0] is the top byte and keyBytes[7] the lowest.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs only for j = 0, so only case 0 assigns the ciphertext.
            for (int j = 0x0; j < 0x1; j++) {
                int i = j;
                switch (i) {
                    case 0x2: {

                        encryptedStrings[0x0] = TableTextDecoder.decode("", (byte) 101, 66);
                        break;
                    }
                    case 0x0: {

                        encryptedStrings[0x0] = EntryTextDecoder.decode("", (byte) 101, 66);
                        break;
                    }
                    case 0x4: {

                        encryptedStrings[0x0] = SlotTextDecoder.decode("", (byte) 101, 68);
                        break;
                    }
                    case 0x1: {

                        encryptedStrings[0x0] = LogTextDecoder.decode("", (byte) 101, 68);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable e) {
            // Any failure escapes the static initializer, so the class fails to initialize.
            throw sneakyThrow(e);
        }
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Message message, Throwable throwable) {
        // Passes noArgs instead of message.getParameters(), unlike filter(LogEvent).
        return this.matchMessage(logger.getName(), message, noArgs);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, String s, Object... objects) {
        return this.matchText(logger.getName(), s, objects);
    }

    @Override
    public Result filter(Logger logger, Level level, Marker marker, Object o, Throwable throwable) {
        if (o == null) {
            return Result.NEUTRAL;
        }
        // Non-string messages are matched by their toString() text.
        return this.matchText(logger.getName(), o.toString(), noArgs);
    }

    private Result matchMessage(String loggerName, Message message, Object[] params) {
        return message != null ? this.matchText(loggerName, message.getFormattedMessage(), params) : Result.NEUTRAL;
    }

    // Looked up by the name "a" from the bootstrap method, so the name must stay.
    private static String a(int encIndex, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The key is the seed XOR 57 XOR the constant, and encIndex must be below
        // decodedStrings.length (1); because results are cached, the seed only matters on the
        // first call for an index.
        seed ^= (long) '9';
        long key = 0x261173030c0c2d71L ^ seed;
        if (decodedStrings[encIndex] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ExceptionMessageDecoder.decode("", (byte) 17, 70));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // Base64-decodes the ciphertext, decrypts it and reads the result as UTF-8, caching
            // the plaintext for later calls.
            decodedStrings[encIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[encIndex])), StandardCharsets.UTF_8);
        }
        return decodedStrings[encIndex];
    }

    /**
     * Returns a MutableCallSite whose target is method a adapted with asType to the requested
     * type; any failure becomes a RuntimeException naming the requested name and type.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodHandle methodHandle = lookup.findStatic(CipherLogFilter.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(KeyStringDecoder.decode("", (byte) 86, 68), CipherLogFilter.class.getClassLoader()));
            return new MutableCallSite(methodHandle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(Base64TextDecoder.decode("", (byte) 86, 65) + name + BootstrapTextDecoder.decode("", (byte) 86, 70) + type.toString(), e);
        }
    }

    /**
     * The unchecked cast lets any throwable, checked or not, propagate without being declared; the
     * return type lets callers write throw sneakyThrow(e).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /**
     * Slot 1 caches either the bootstrap handle or the LinkageError from looking it up, so a
     * failure is rethrown by cell.get() on every later call.
     */
    private static MethodHandle decodeHandle() {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        CallSiteCell cell = CallSiteCell.cells.get(1);

        if (cell == null)
            try {
                cell = CallSiteCell.keep(1, lookup.findStatic(CipherLogFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }

        return (MethodHandle) cell.get();
    }

    private static String decodeSite(int encIndex, long seed) {
        MethodHandles.Lookup lookup = MethodHandles.lookup();
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {

            try {
                // Invokes the bootstrap handle with the lookup, an empty name and decodeType();
                // CallSiteCell.site checks the returned site.
                Object site = CallSiteCell.site(decodeHandle(), lookup, new String(new byte[]{}, StandardCharsets.UTF_8), decodeType());
                cell = CallSiteCell.keep(0, site, null);
            }

            catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }

        }
        try {
            // invokeExact requires the call's symbolic type to equal the target's
            // (int,long)String; the String cast and primitive arguments produce exactly that.
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(encIndex, seed);
        } catch (Throwable t) {
            // Rethrows the throwable unchanged and unchecked.
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameterTypes = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameterTypes);
    }

    private static MethodType decodeType() {
        Class<?>[] parameterTypes = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, parameterTypes);
    }

    /**
     * Immutable holder of either a value or a LinkageError; slot 0 holds the decode call site and
     * slot 1 the bootstrap handle.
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
            // compareAndSet keeps only the first cell stored, so a thread that loses a race gets
            // the winner's cell and all callers share one result.
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        /**
         * Requires the bootstrap result to be a CallSite whose target type equals staticArgs[2];
         * Errors pass through, and any other throwable becomes a BootstrapMethodError.
         */
        static Object site(MethodHandle bootstrapMethod, Object... staticArgs) {
            try {
                Object value = bootstrapMethod.invokeWithArguments(staticArgs);
                if (!(value instanceof CallSite))
                    throw new ClassCastException();
                MethodHandle target = ((CallSite) value).getTarget();
                if (!target.type().equals(staticArgs[2]))
                    throw new WrongMethodTypeException();

                return value;
            } catch (Error e) {
                throw (Error) e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Requires a bootstrap taking at least two parameters with Lookup first; the result is
         * passed through the identity handle for the class in staticArgs[2], which casts it to
         * that type.
         */
        static Object constant(MethodHandle bootstrapMethod, Object... staticArgs) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                Object value = bootstrapMethod.invokeWithArguments(staticArgs);

                value = MethodHandles.identity((Class) staticArgs[2]).invoke(value);

                return value;
            } catch (Error e) {
                throw (Error) e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * A LinkageError cause is returned as is; the reflective exception types are disjoint, so
         * at most one of the checks replaces the default IncompatibleClassChangeError.
         */
        static LinkageError failure(ReflectiveOperationException e) {

            if (e.getCause() instanceof LinkageError)
                return (LinkageError) e.getCause();

            LinkageError error = new IncompatibleClassChangeError(e.getMessage());

            if (e instanceof IllegalAccessException)
                error = new IllegalAccessError(e.getMessage());

            if (e instanceof NoSuchMethodException)
                error = new NoSuchMethodError(e.getMessage());

            if (e instanceof NoSuchFieldException)
                error = new NoSuchFieldError(e.getMessage());

            // Keeps the underlying cause when there is one, otherwise the reflective exception
            // itself.
            error.initCause(e.getCause() == null ? e : e.getCause());

            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

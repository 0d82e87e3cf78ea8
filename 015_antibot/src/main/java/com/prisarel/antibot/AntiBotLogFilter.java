/*
 * Decides whether a Log4j event is dropped by passing its text, logger name and parameters to the
 * message filters from Logger2.messageFilters(), returning DENY when any of them matches and
 * NEUTRAL otherwise. Each filter overload reduces its input to a string and funnels into
 * filterText, and install() attaches one instance to the root logger. Static initializers run in
 * text order to size the string tables and fill the encoded entry before any filtering. The error
 * text logged when a message filter throws is fetched through a lazily built call site bound to
 * the decryption method a, with each binding result cached in a LinkageCell slot.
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
import org.apache.logging.log4j.core.Filter.Result;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

public final class AntiBotLogFilter extends AbstractFilter {

    /**
     * Once a message filter throws, this stays true for the life of the instance, so every later
     * call returns NEUTRAL without consulting any filter.
     */
    private boolean disabled;

    /**
     * anyMatch stops at the first filter answering true, giving DENY; null text or a disabled
     * instance gives NEUTRAL without touching the list, and a null params array is replaced by the
     * shared empty NO_ARGS.
     */
    private Result filterText(String logger, String raw, Object[] params) {
        return raw != null
                && !disabled
                && Logger2.messageFilters().stream().anyMatch(msgFilter -> {
                    try {
                        return msgFilter.filter(logger, raw, params == null ? AntiBotLogFilter.NO_ARGS : params);
                    } catch (Throwable throwable) {
                        // The lambda then returns false, so anyMatch still tries the remaining
                        // filters in this same call; only later calls see the disabled flag, and
                        // the exception never reaches the logging caller.
                        Logger2.logError(decryptSite(AntiBotLogFilter.zeroIndex, AntiBotLogFilter.key2), throwable, new Object[0]);
                        // a failing message filter switches this filter off
                        disabled = true;
                        return false;
                    }
                })
                ? Result.DENY : Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger logger,
                         Level level,
                         Marker marker,
                         String raw,
                         Object... params) {
        // The raw pattern is passed, not formatted text, so filters see placeholders and
        // parameters separately.
        return filterText(logger.getName(), raw, params);
    }

    @Override
    public Result filter(Logger logger,
                         Level level,
                         Marker marker,
                         Message msg,
                         Throwable t) {
        // Unlike filter(LogEvent), this path passes NO_ARGS instead of msg.getParameters(), so
        // filters get only the formatted text.
        return filterMessage(logger.getName(), msg, AntiBotLogFilter.NO_ARGS);
    }

    @Override
    public Result filter(LogEvent event) {
        if (event == null) {
            return Result.NEUTRAL;
        }
        Message msg = event.getMessage();
        if (msg == null) {
            return Result.NEUTRAL;
        }
        // Here filters receive the formatted text together with the message's own parameters.
        return filterMessage(event.getLoggerName(), msg, msg.getParameters());
    }

    private Result filterMessage(String logger,
                                 Message msg,
                                 Object[] params) {
        // The null check matters for the Message overload, whose msg reaches here unchecked.
        return msg != null ? filterText(logger, msg.getFormattedMessage(), params) : Result.NEUTRAL;
    }

    @Override
    public Result filter(Logger logger,
                         Level level,
                         Marker marker,
                         Object msg,
                         Throwable t) {
        if (msg == null) {
            return Result.NEUTRAL;
        }
        // The object's toString() is the text checked; the throwable is ignored.
        return filterText(logger.getName(), msg.toString(), AntiBotLogFilter.NO_ARGS);
    }

    /**
     * Each call adds a new instance with its own disabled flag. The cast requires the root logger
     * to be a Log4j core Logger, otherwise it throws ClassCastException.
     */
    public static void install() {
        Logger core = (Logger) LogManager.getRootLogger();
        core.addFilter(new AntiBotLogFilter());
    }

    // Decrypts and caches the string at the given index; looked up by the name "a" from the bootstrap method.
    private static String a(int zeroIndex, long l) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        // The caller's long is mixed with the same constant used in loadEncryptedStrings to form
        // the 64-bit key.
        long key = l ^ 0x6cL ^ 0xc3e252388d2dc798L;
        // j caches decrypted text and k holds the encoded form, so a repeat call for an index
        // returns the cached string without touching the cipher, whatever l is.
        if (AntiBotLogFilter.j[zeroIndex] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorText.decode("", (byte) 125, 68));
            }

            // the 64-bit key is split into eight big-endian bytes
            byte[] keyBytes = new byte[8];
            // Shifting left by i*8 then unsigned right by 56 isolates byte i; a key
            // 0x0102030405060708 yields bytes 01 through 08.
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The k entry is Base64-decoded, decrypted with an all-zero eight-byte IV, and read as
            // UTF-8.
            AntiBotLogFilter.j[zeroIndex] = new String(cipher.doFinal(Base64.getDecoder().decode(AntiBotLogFilter.k[zeroIndex])), StandardCharsets.UTF_8);
        }
        return AntiBotLogFilter.j[zeroIndex];
    }

    private static long key;

    /**
     * Sets the static key and fills the encoded table; any failure, checked or not, leaves through
     * rethrow and so fails the class's static initialization.
     */
    private static void loadEncryptedStrings() {
        AntiBotLogFilter.key = -339428257209155825L;
        long key = AntiBotLogFilter.key ^ 0xc3e252388d2dc798L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            // The loop runs only with i equal to 0, so only the case 0 branch assigns k[0].
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        AntiBotLogFilter.k[0] = FilterMessageText.decode("", (byte) 8, 68);
                        break;
                    case 1:
                        AntiBotLogFilter.k[0] = SpareFilterText.decode("", (byte) 8, 67);
                        break;
                    case 2:
                        AntiBotLogFilter.k[0] = ReserveFilterText.decode("", (byte) 8, 67);
                        break;
                    case 4:
                        AntiBotLogFilter.k[0] = BackupFilterText.decode("", (byte) 8, 65);
                        break;
                }
            }
        } catch (Throwable t) {
            // rethrow throws t itself through an unchecked generic cast, so checked exceptions
            // escape unwrapped.
            throw rethrow(t);
        }
    }

    private static int zeroIndex;

    static {
        // Integer.reverse(0) is 0, the index of the single string slot.
        zeroIndex = Integer.reverse(0x00000000);
    }

    private static long key2;

    static {
        // key2 is passed as the long argument to a through decryptSite.
        key2 = Long.reverse(-4107693638554201377L);
    }

    /**
     * Java masks int shift counts to five bits: 125 becomes 29, giving 0x20000000 >>> 29 = 1, and
     * -125 becomes 3, giving 0x20000000 << 3 = 0 after overflow, so the count is 1.
     */
    private static int j_count = (0x20000000 >>> 125 | 0x20000000 <<- 125);
    private static int k_count = Integer.reverse(0x80000000);
    private static String[] j;
    private static String[] k;

    static {
        // Integer.reverse(0x80000000) is also 1, so both tables have one slot; they must exist
        // before loadEncryptedStrings writes k[0].
        j_count = (0x20000000 >>> 125 | 0x20000000 <<- 125);
        k_count = Integer.reverse(0x80000000);
        j = new String[j_count];
        k = new String[k_count];
        loadEncryptedStrings();
    }

    private static final Object[] NO_ARGS;
    private static int NO_ARGS_count;

    static {
        NO_ARGS_count = Integer.reverse(0x00000000);
        // A zero-length array shared for every call that has no parameters.
        NO_ARGS = new Object[NO_ARGS_count];
    }

    /**
     * Holds either a resolved value or the LinkageError resolving produced, so a failure is
     * rethrown on every later use instead of being retried.
     */
    private static final class LinkageCell {

        /**
         * Slot 0 caches the call site, slot 1 the bootstrap handle.
         */
        static final AtomicReferenceArray<LinkageCell> cells = new AtomicReferenceArray<>(2);

        static LinkageCell keep(int k, Object value, LinkageError error) {
            // compareAndSet lets only the first writer store; a thread that lost a race gets the
            // winner's cell, so all threads share one result.
            cells.compareAndSet(k, null, new LinkageCell(value, error));
            return cells.get(k);
        }

        /**
         * args are lookup, name and type; the result must be a CallSite whose target type equals
         * args[2]. Errors pass through, other throwables become BootstrapMethodError.
         */
        static Object site(MethodHandle m, Object... args) {
            try {
                Object made = m.invokeWithArguments(args);
                if (!CallSite.class.isInstance(made)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Later checks override earlier ones, so the most specific matching error wins, defaulting
         * to IncompatibleClassChangeError; the cause is the exception's own cause or the exception
         * itself.
         */
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError out = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                out = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                out = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                out = new NoSuchFieldError(e.getMessage());
            }
            out.initCause(e.getCause() == null ? e : e.getCause());
            return out;
        }

        final Object value;
        final LinkageError error;

        LinkageCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * The handle must take at least two parameters with a Lookup first; invoking through
         * identity of the class in args[2] casts the result to that class.
         */
        static Object constant(MethodHandle m, Object... args) {
            try {
                if (m.type().parameterCount() < 2 || m.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(m.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        /**
         * Same unchecked rethrow as rethrow, letting decryptSite propagate any throwable without
         * declaring it.
         */
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    // Bootstrap method: binds a call site to the decryption method a(int, long).
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        // asType adapts the found handle to the requested type, so a type incompatible with a's
        // descriptor fails here and is wrapped below.
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotLogFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 64, 69),
                            AntiBotLogFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception ex) {
            // The message carries the requested name and type to identify the failing site.
            throw new RuntimeException(BootstrapErrorText.decode("", (byte) 64, 69) + name
                    + BootstrapTypeText.decode("", (byte) 64, 67) + type.toString(), ex);
        }
    }

    /**
     * Matches a's (int, long) to String signature; site() checks the call site's target against
     * this exact type.
     */
    private static MethodType decryptType() {
        Class<?>[] _p = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, _p);
    }

    private static MethodType bootstrapType() {
        Class<?>[] _p = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, _p);
    }

    /**
     * Resolves the bootstrap method once and caches either the handle or the resolution failure in
     * slot 1.
     */
    private static MethodHandle bootstrapHandle() {
        LinkageCell c = LinkageCell.cells.get(1);
        if (c == null) {
            try {
                MethodHandle h = MethodHandles.lookup().findStatic(AntiBotLogFilter.class, "", bootstrapType());
                c = LinkageCell.keep(1, h, null);
            } catch (ReflectiveOperationException e) {
                c = LinkageCell.keep(1, null, LinkageCell.failure(e));
            } catch (LinkageError e) {
                c = LinkageCell.keep(1, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    /**
     * The first call builds and caches the call site; invokeExact needs the static types here,
     * (int, long) returning String, to match the target exactly, which site() has already
     * verified.
     */
    private static String decryptSite(int idx, long v) {
        LinkageCell c = LinkageCell.cells.get(0);
        if (c == null) {
            try {
                c = LinkageCell.keep(0, LinkageCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError e) {
                c = LinkageCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(idx, v);
        } catch (Throwable t) {
            // Any throwable from the decryption, including its checked exceptions, is rethrown
            // unchanged.
            throw LinkageCell.pass(t);
        }
    }

}

package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Marker;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.Logger;
import org.apache.logging.log4j.core.filter.AbstractFilter;
import org.apache.logging.log4j.message.Message;

/**
 * Root-logger filter. It denies an event when any of Logger2.filters() matches its text, and
 * returns NEUTRAL otherwise, including after a filter has thrown.
 */
public final class LogFilter3 extends AbstractFilter {
    static long keyPart;
    static int denyFlag;
    static int disabledFlag;
    static long keySeed;
    static int cacheCount;
    static int encodedCount;
    /**
     * Evaluates to 0 because every shift of zero is zero. Index 0 is the only usable slot, since
     * both string arrays have length 1.
     */
    static int logMessageIndex = (0 >>> 227 | 0 << ~227 + 1) & ~0;
    static int emptyArgCount;
    static final java.lang.Object[] EMPTY_ARGS;
    static java.lang.String[] decodedStrings;
    static java.lang.String[] encodedStrings;
    static long keyMask;
    boolean disabled;

    static {
        keyPart = java.lang.Long.reverse(7651382780746921704L);
        keyMask = java.lang.Long.reverse(-7061644215716937728L);
        // 2^26 >>> 26 is 1, and << -26 shifts by 6, which overflows to 0. So disabledFlag is 1,
        // and a throwing filter turns this instance off.
        disabledFlag = 67108864 >>> 26 | 67108864 << -26;
        // reverse(0) is 0, so a throwing filter never causes DENY.
        denyFlag = java.lang.Integer.reverse(0);
        // Reversing MIN_VALUE gives 1, which leaves room for one cached decoded string.
        cacheCount = java.lang.Integer.reverse(java.lang.Integer.MIN_VALUE);
        // 2^18 >>> 18 is 1, and << -18 (a shift of 14) overflows to 0, so there is one encoded
        // string.
        encodedCount = (262144 >>> 18 | 262144 << -18) & ~0;
        emptyArgCount = 0 >>> 200 | 0 << -200;
        decodedStrings = new java.lang.String[cacheCount];
        encodedStrings = new java.lang.String[encodedCount];
        // Both arrays must exist before this call, because initStrings writes encodedStrings[0].
        // Moving the call up throws inside initStrings, and class initialization fails.
        initStrings();
        // A zero-length array shared by every call that has no arguments.
        EMPTY_ARGS = new java.lang.Object[emptyArgCount];
    }

    // Bootstrap method, looked up by name in handleFactory.
    static Object c(
            java.lang.invoke.MethodHandles.Lookup lookup, java.lang.String name,
            java.lang.invoke.MethodType type) {
        // The requested name only appears in the error message; the method looked up is fixed.
        // asType adapts the handle to the call site's type and fails if the two are incompatible.
        try {
            return new java.lang.invoke.MutableCallSite(
                    lookup.findStatic(
                            LogFilter3.class, new java.lang.String(new byte[] {(byte) 97},
                                    java.nio.charset.StandardCharsets.UTF_8),
                            java.lang.invoke.MethodType.fromMethodDescriptorString(
                                    StringCipherF.decrypt(
                                            "\u04f1\u0513\u0515\u04f5\u0519\u0538\u0530\u0546\u0532\u0501\u053f\u0535\u0543\u053d\u0506\u052b\u054d\u054c\u0544\u054a\u0544\u0519",
                                            (byte) 13, 69),
                                    LogFilter3.class.getClassLoader()))
                            .asType(type));
        } catch (java.lang.Exception e) {
            throw new java.lang.RuntimeException(
                    StringDecoderB3.decrypt(
                            "\u00fc\u0109\u0108\u00cb\u010b\u0107\u0102\u010b\u0116\u0105\u00d2\u0105\u0113\u011a\u0110\u010a\u0118\u011e\u00da\u0468\u0465\u0468\u0461\u0450\u0476\u0470\u047c\u0468\u0455\u0456\u046a\u00f2",
                            (byte) 13, 66)
                            + name
                            + StringDecryptor8.decrypt("\u00d3", (byte) 13, 65)
                            + type.toString(),
                    e);
        }
    }

    /**
     * Null events or messages pass as NEUTRAL. Parameters may be null; delegate replaces them.
     */
    public Filter.Result filter(
            LogEvent event) {
        if (event == null) {
            return Filter.Result.NEUTRAL;
        }
        Message message = event.getMessage();
        if (message == null) {
            return Filter.Result.NEUTRAL;
        }
        return filterFormatted(event.getLoggerName(), message,
                message.getParameters());
    }

    private Filter.Result filterFormatted(
            java.lang.String loggerName, Message message,
            java.lang.Object[] args) {
        return message != null
                ? filterMessage(loggerName, message.getFormattedMessage(), args)
                : Filter.Result.NEUTRAL;
    }

    /**
     * Parameterized entry point. Filters see the unformatted text together with the raw arguments.
     */
    public Filter.Result filter(
            Logger logger, Level level, Marker marker, java.lang.String text,
            java.lang.Object... args) {
        return filterMessage(logger.getName(), text, args);
    }

    private Filter.Result filterMessage(
            java.lang.String loggerName, java.lang.String text,
            java.lang.Object[] args) {
        // anyMatch stops at the first filter that returns true, so later filters are not asked
        // about that message. Once disabled is set, every message is NEUTRAL.
        return text != null && !disabled
                && Logger2.filters().stream().anyMatch(
                        filter -> delegate(loggerName, text, args, filter))
                        ? Filter.Result.DENY
                        : Filter.Result.NEUTRAL;
    }

    /**
     * Message parameters are not forwarded here. Filters see the formatted text with an empty
     * argument array.
     */
    public Filter.Result filter(
            Logger logger, Level level, Marker marker, Message message,
            java.lang.Throwable e) {
        return filterFormatted(logger.getName(), message, EMPTY_ARGS);
    }

    /**
     * Any Throwable from a filter, Errors included, is logged and turns this instance off for
     * good. The failing message gets false, so it is not denied.
     */
    final boolean delegate(
            java.lang.String loggerName, java.lang.String text,
            java.lang.Object[] args, MessageFilter5 filter) {
        try {
            return filter.filter(loggerName, text,
                    args == null ? EMPTY_ARGS : args);
        } catch (java.lang.Throwable e) {
            Logger2.log(siteString(logMessageIndex, keyPart ^ keyMask), e);
            disabled = disabledFlag != 0;
            return denyFlag != 0;
        }
    }

    public Filter.Result filter(
            Logger logger, Level level, Marker marker, java.lang.Object object,
            java.lang.Throwable e) {
        // Objects that are not messages are filtered by their toString text.
        if (object == null) {
            return Filter.Result.NEUTRAL;
        }
        return filterMessage(logger.getName(), object.toString(), EMPTY_ARGS);
    }

    /**
     * Prepares the DES decrypt state and fills encodedStrings. Any failure, checked or not,
     * escapes unchanged through rethrow and fails class initialization.
     */
    static void initStrings() {
        try {
            keySeed = 1688761304886867030L;
            long key = keySeed ^ 0x1b460f08422c08beL;
            javax.crypto.Cipher cipher = javax.crypto.Cipher.getInstance(
                    new java.lang.String(new byte[] {
                            (byte) (45 + 23), (byte) (55 + 14), (byte) (10 + 73),
                            (byte) (36 + 11), (byte) (56 + 11), 66, 67,
                            (byte) (30 + 17), (byte) (23 + 57), (byte) (54 + 21),
                            (byte) (57 + 10), (byte) (79 + 4), (byte) (9 + 44),
                            (byte) (74 + 6), (byte) (37 + 60), (byte) (56 + 44),
                            (byte) (54 + 46), (byte) (6 + 99), (byte) (73 + 37),
                            (byte) (30 + 73)
                    }, java.nio.charset.StandardCharsets.UTF_8));
            javax.crypto.SecretKeyFactory keyFactory = javax.crypto.SecretKeyFactory
                    .getInstance(new java.lang.String(new byte[] {
                            (byte) (56 + 12), 69, 83
                    }, java.nio.charset.StandardCharsets.UTF_8));
            // The loop splits key into eight big-endian bytes, e.g. 0x0102030405060708 gives 01,
            // 02, … 08. DESKeySpec reads exactly these eight.
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (key << (k * 8) >>> 56);
            }

            // Mode 2 is Cipher.DECRYPT_MODE. The IV is one 8-byte DES block.
            cipher.init(2, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // With limit 1 only case 0 runs. A larger limit would run later cases in index order,
            // each overwriting slot 0; index 3 matches no case.
            int limit = 1;

            for (int index = 0; index < limit; ++index) {
                switch (index) {
                case 0:
                    encodedStrings[0] = StringDecoderN2.decrypt(
                            "\u0558\u0514\u054e\u0515\u0560\u0534\u055f\u055a\u051c\u0565\u0555\u055c\u0523\u0533\u053e\u0561\u056a\u0569\u054c\u0567\u055b\u0567\u056a\u0561\u0530\u052c\u0562\u056c\u0535\u0548\u0575\u0538\u0575\u056f\u055d\u053f\u057e\u054f\u053e\u0558\u057a\u0575\u054e\u054b",
                            (byte) 39, 70);
                    continue;
                case 1:
                    encodedStrings[0] = StringDecoderB2.decrypt(
                            "\u0558\u0514\u054e\u0515\u0560\u0534\u055f\u055a\u051c\u0565\u0555\u055c\u0523\u0533\u053e\u0561\u056a\u0569\u054c\u0567\u055b\u0567\u056a\u0561\u0530\u052c\u0562\u056c\u0535\u0548\u0575\u0538\u057a\u0575\u056d\u0576\u055f\u0533\u0550\u0550\u054f\u0582\u0562\u054b",
                            (byte) 39, 69);
                    continue;
                case 2:
                    encodedStrings[0] = StringDecoderE3.decrypt(
                            "\u053b\u0525\u053c\u054f\u0539\u0529\u052c\u0554\u055e\u0533\u0542\u052b",
                            (byte) 39, 70);
                    continue;
                case 4:
                    encodedStrings[0] = StringDecoderH.decrypt(
                            "\u0539\u051b\u052d\u0536\u0534\u055d\u0533\u053d\u0539\u053d\u0560\u052b",
                            (byte) 39, 70);
                    continue;
                }
                continue;
            }
        } catch (java.lang.Throwable e) {
            throw rethrow(e);
        }
    }

    /**
     * Each call adds another instance to the root logger. The cast requires log4j-core to be the
     * implementation behind LogManager.
     */
    public static void install() {
        Logger rootLogger = (Logger) LogManager.getRootLogger();
        rootLogger.addFilter(new LogFilter3());
    }

    // Resolved by name through the bootstrap method c.
    private static java.lang.String a(
            int index, long key)
            throws java.security.InvalidAlgorithmParameterException,
            java.security.InvalidKeyException,
            java.security.spec.InvalidKeySpecException,
            javax.crypto.BadPaddingException,
            javax.crypto.IllegalBlockSizeException {
        // The key is unmixed by XOR with two constants and then split into bytes the same way as
        // in initStrings.
        long destructured = key
                ^ 0x79L ^ 0x1b460f08422c08beL;
        // Each index is decoded once and then cached. index must be 0, the only slot, or
        // ArrayIndexOutOfBoundsException follows.
        if (decodedStrings[index] == null) {
            javax.crypto.Cipher cipher;
            javax.crypto.SecretKeyFactory keyFactory;
            try {
                cipher = javax.crypto.Cipher.getInstance(
                        new java.lang.String(new byte[] {
                                (byte) (12 + 56), (byte) (59 + 10),
                                (byte) (44 + 39), (byte) (32 + 15), 67,
                                (byte) (16 + 50), (byte) (34 + 33),
                                (byte) (38 + 9), (byte) (31 + 49), (byte) (6 + 69),
                                (byte) (37 + 30), (byte) (51 + 32),
                                (byte) (7 + 46), (byte) (62 + 18),
                                (byte) (53 + 44), (byte) (96 + 4),
                                (byte) (49 + 51), 105, (byte) (22 + 88),
                                (byte) (8 + 95)
                        }, java.nio.charset.StandardCharsets.UTF_8));
                keyFactory = javax.crypto.SecretKeyFactory
                        .getInstance(new java.lang.String(new byte[] {
                                (byte) (67 + 1),
                                (byte) (35 + 34), 83
                        }, java.nio.charset.StandardCharsets.UTF_8));
            } catch (java.lang.Exception e) {
                throw new java.lang.RuntimeException(
                        StringDecoderJ2.decrypt(
                                "\u0112\u011f\u011e\u00e1\u0121\u011d\u0118\u0121\u012c\u011b\u00e8\u011b\u0129\u0130\u0126\u0120\u012e\u0134\u00f0\u047e\u047b\u047e\u0477\u0466\u048c\u0486\u0492\u047e\u046b\u046c\u0480",
                                (byte) 24, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (destructured >>> 56);

            for (int k = 1; k < 8; k++) {
                keyBytes[k] = (byte) (destructured << (k * 8)
                        >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new javax.crypto.spec.DESKeySpec(keyBytes)),
                    new javax.crypto.spec.IvParameterSpec(new byte[8]));
            // The stored text is Base64, so it is decoded before decryption; the plaintext is read
            // as UTF-8.
            decodedStrings[index] = new java.lang.String(
                    cipher.doFinal(java.util.Base64.getDecoder().decode(encodedStrings[index])),
                    java.nio.charset.StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    /**
     * Throws any Throwable, checked ones included, without declaring it. The RuntimeException
     * return type only lets callers write throw rethrow(e), so the compiler sees the branch end.
     */
    private static <T extends java.lang.Throwable> java.lang.RuntimeException rethrow(
            java.lang.Throwable throwable) throws T {
        throw (T) throwable;
    }

    /**
     * On first use, links call site cell 0 through the bootstrap handle from handleFactory, then
     * calls its target with the index and key. A link failure is stored and rethrown on every
     * later call, with no retry.
     */
    private static java.lang.String siteString(
            int takeExponent, long signatureAccumulator) {
        Linkage target = Linkage.cells.get(0);
        if (target == null) {
            try {
                target = Linkage
                        .register(0,
                                Linkage
                                        .bootstrap(LogFilter3
                                                .handleFactory(),
                                                MethodHandles.lookup(),
                                                "\u3e80",
                                                siteType()),
                                null);
            } catch (java.lang.LinkageError cause) {
                target = Linkage.register(0, null, cause);
            }
        }

        try {
            return (java.lang.String) ((CallSite) target.get()).getTarget()
                    .invokeExact(takeExponent, signatureAccumulator);
        } catch (java.lang.Throwable throwable) {
            throw Linkage.<java.lang.RuntimeException>raise(throwable);
        }
    }

    /**
     * Cell 1 caches the handle to c. bind turns reflective failures into matching LinkageErrors so
     * they can be stored like any other link error.
     */
    private static MethodHandle handleFactory() {
        Linkage target = Linkage.cells.get(1);
        if (target == null) {
            try {
                target = Linkage.register(1,
                        MethodHandles.lookup().findStatic(LogFilter3.class,
                                "c",
                                bootstrapType()),
                        null);
            } catch (java.lang.ReflectiveOperationException cause) {
                target = Linkage.register(1, null,
                        Linkage.bind(cause));
            } catch (java.lang.LinkageError cause) {
                target = Linkage.register(1, null, cause);
            }
        }

        return (MethodHandle) target.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(java.lang.Object.class,
                new java.lang.Class[] {
                        java.lang.invoke.MethodHandles.Lookup.class,
                        java.lang.String.class,
                        java.lang.invoke.MethodType.class
                });
    }

    /**
     * Must match a's parameter and return types exactly. bootstrap rejects a call site whose
     * target type differs, and invokeExact needs an exact match.
     */
    private static MethodType siteType() {
        return MethodType.methodType(java.lang.String.class, new java.lang.Class[] {
                java.lang.Integer.TYPE, java.lang.Long.TYPE
        });
    }

    /**
     * Write-once cells: the first register for an index wins, and racing callers all get that
     * winner's value or error.
     */
    private static final class Linkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<Linkage> cells =
                new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final java.lang.Object value;
        final java.lang.LinkageError error;

        Linkage(
                java.lang.Object value, java.lang.LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage register(
                int index, java.lang.Object value, java.lang.LinkageError error) {
            // compareAndSet only succeeds on an empty cell. The get therefore returns whichever
            // Linkage was stored first, not necessarily the one just built.
            cells.compareAndSet(index, null, new Linkage(value, error));
            return cells.get(index);
        }

        java.lang.Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        /**
         * parts[2] must be the expected MethodType. Errors pass through unchanged and anything
         * else becomes BootstrapMethodError, so callers catching LinkageError see every failure.
         */
        static java.lang.Object bootstrap(
                MethodHandle key, java.lang.Object... parts) {
            try {
                java.lang.Object result = key.invokeWithArguments(parts);
                if (!(result instanceof java.lang.invoke.CallSite)) {
                    throw new java.lang.ClassCastException();
                }
                if (!((java.lang.invoke.CallSite) result).getTarget().type().equals(parts[2])) {
                    throw new java.lang.invoke.WrongMethodTypeException();
                }
                return result;
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * Requires a handle with at least two parameters and Lookup first. parts[2] must be the
         * Class that identity's invoke casts the result to.
         */
        static java.lang.Object value(
                MethodHandle key, java.lang.Object... parts) {
            try {
                if (key.type().parameterCount() < 2
                        || key.type().parameterType(0) != java.lang.invoke.MethodHandles.Lookup.class) {
                    throw new java.lang.BootstrapMethodError();
                }
                return java.lang.invoke.MethodHandles.identity((java.lang.Class<?>) parts[2]).invoke(key.invokeWithArguments(parts));
            } catch (java.lang.Error error) {
                throw error;
            } catch (java.lang.Throwable throwable) {
                throw new java.lang.BootstrapMethodError(throwable);
            }
        }

        /**
         * A wrapped LinkageError is returned as is. Otherwise the checks run in order and the last
         * match sets the error type; exceptions that match none become
         * IncompatibleClassChangeError.
         */
        static java.lang.LinkageError bind(
                java.lang.ReflectiveOperationException cause) {
            if (cause.getCause() instanceof java.lang.LinkageError) {
                return (java.lang.LinkageError) cause.getCause();
            } else {
                java.lang.LinkageError error = new java.lang.IncompatibleClassChangeError(
                        cause.getMessage());
                if (cause instanceof java.lang.IllegalAccessException) {
                    error = new java.lang.IllegalAccessError(cause.getMessage());
                }
                if (cause instanceof java.lang.NoSuchMethodException) {
                    error = new java.lang.NoSuchMethodError(cause.getMessage());
                }
                if (cause instanceof java.lang.NoSuchFieldException) {
                    error = new java.lang.NoSuchFieldError(cause.getMessage());
                }
                // Uses the exception's own cause when present, else the exception itself.
                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }
        }

        static <T extends java.lang.Throwable> java.lang.RuntimeException raise(
                java.lang.Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

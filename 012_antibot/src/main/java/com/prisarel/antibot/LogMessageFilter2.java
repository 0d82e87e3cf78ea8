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

public final class LogMessageFilter2 extends AbstractFilter {
    private boolean failed;

    private static final Object[] EMPTY_ARGS;
    private static String[] decodedStrings;
    private static String[] encodedStrings;

    private static int callSiteIndex = Integer.reverse(0);
    private static long keyMask = Long.reverse(-8214565720323784704L);
    private static long keySeed = Long.reverse(6410535155102090193L);
    private static long cipherKey;
    private static final int decodedCount = Integer.reverse(-2147483648);
    private static final int encodedCount = Integer.reverse(-2147483648);
    private static final int noArgCount = Integer.reverse(0);
    private static final int emptyArgsCount = Integer.reverse(0);
    private static final int denyOnError = Integer.reverse(0);
    private static final int errorFlag = (256 << ~40 + 1 | 256 >>> 40) & ~0;

    static {
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
        EMPTY_ARGS = new Object[emptyArgsCount];
    }

    public static void install() {
        ((Logger) LogManager.getRootLogger()).addFilter(new LogMessageFilter2());
    }

    private static void initEncodedStrings() {
        try {
            cipherKey = -8376202544173322470L;
            long seed2 = cipherKey ^ 0x9e99fb72331c4149L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // DES key bytes are taken from the derived long, most significant byte first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(seed2 >>> 56);
            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(seed2 << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int caseCount = 1;
            for(int i = 0; i < caseCount; i++) {
                switch(i) {
                    case 0 -> {
                        encodedStrings[0] = StringDecoderA.decode("", (byte)16, 65);
                    }
                    case 1 -> {
                        encodedStrings[0] = StringDecoder2.decode("", (byte)16, 66);
                    }
                    case 2 -> {
                        encodedStrings[0] = DescriptorDecoder2.decode("", (byte)16, 70);
                    }
                    case 4 -> {
                        encodedStrings[0] = StringDecoder.decode("", (byte)16, 68);
                    }
                    default -> {
                    }
                }
            }

        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private Filter.Result filterFormatted(String logger, Message m, Object[] args) {
        return m != null ? filterMessage(logger, m.getFormattedMessage(), args) : Filter.Result.NEUTRAL;
    }

    public Filter.Result filter(LogEvent event) {
        if (event == null) {
            return Filter.Result.NEUTRAL;
        } else {
            Message m = event.getMessage();
            return m == null ? Filter.Result.NEUTRAL : filterFormatted(event.getLoggerName(), m, m.getParameters());
        }
    }

    // Bootstrap for the string call site: links to the static decoder method "a"
    private static Object createCallSite(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(LogMessageFilter2.class, new String(new byte[]{'a'}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderA.decodeDescriptor("", (byte)28, 66), LogMessageFilter2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB2.decode("", (byte)28, 70) + name + MessageDecoder.decode("", (byte)28, 68) + type.toString(), e);
        }
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {
        return msg == null ? Filter.Result.NEUTRAL : filterMessage(logger.getName(), msg.toString(), EMPTY_ARGS);
    }

    private Filter.Result filterMessage(String logger, String text, Object[] args) {
        return text != null && !this.failed
                ? ErrorLogger.colorCodeB().stream().anyMatch(f -> {
                    try {
                        return f.filter(logger, text, args != null ? args : EMPTY_ARGS);
                    } catch (Throwable t) {
                        ErrorLogger.log(decodeSite(callSiteIndex, keySeed ^ keyMask), t, new Object[noArgCount]);
                        // stop consulting the filters after the first failure
                        this.failed = errorFlag != 0;
                        return denyOnError != 0;
                    }
                }) ? Filter.Result.DENY : Filter.Result.NEUTRAL
                : Filter.Result.NEUTRAL;
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable t) {
        return filterFormatted(logger.getName(), msg, EMPTY_ARGS);
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, String msg, Object... params) {
        return filterMessage(logger.getName(), msg, params);
    }

    // Decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long cipherKey = key ^ 0x71L ^ 0x9e99fb72331c4149L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderA.decodeMessage("", (byte)97, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(cipherKey >>> 56);
            for(int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(cipherKey << i * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            byte[] ciphertext = Base64.getDecoder().decode(encodedStrings[index]);
            decodedStrings[index] = new String(cipher.doFinal(ciphertext), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeSite(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(decodeHandle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle decodeHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LogMessageFilter2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] var0 = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, var0);
    }

    private static MethodType decodeType() {
        Class<?>[] var0 = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, var0);
    }

    // Lazily linked values, each kept in its own cell once set
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle handle, Object... args) {
            try {
                Object result = handle.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle handle, Object... args) {
            try {
                if (handle.type().parameterCount() >= 2 && handle.type().parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class<?>)args[2]).invoke(handle.invokeWithArguments(args));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError)cause.getCause();
            } else {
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

                error.initCause(cause.getCause() == null ? cause : cause.getCause());
                return error;
            }
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

package com.prisarel.antibot;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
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

public final class LogMessageFilter2 extends AbstractFilter {

    private static int fullMask = Integer.reverse(-1);
    private static int mask = Integer.reverse(0);
    private static long siteSeed = Long.reverse(-6645224662668912827L);
    private static int failResult = Integer.reverse(0);
    private static int disableFlag = Integer.reverse(Integer.MIN_VALUE);
    private static int emptyLength = Integer.reverse(0);
    private static final Object[] emptyArgs;

    private static int encryptedSize;
    private static int cacheSize;
    private static int argsSize;
    private static String[] encryptedStrings;
    private static String[] decodedCache;
    private static long key;

    private boolean disabled;

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, Message msg, Throwable t) {
        return filterMessage(logger.getName(), msg, emptyArgs);
    }

    private Filter.Result filterMessage(String loggerName, Message message, Object[] args) {
        return message != null ? filterText(loggerName, message.getFormattedMessage(), args) : Filter.Result.NEUTRAL;
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, Object msg, Throwable t) {
        if (msg == null) {
            return Filter.Result.NEUTRAL;
        } else {
            return filterText(logger.getName(), msg.toString(), emptyArgs);
        }
    }

    private static void initialize() {
        try {
            key = -6707496979198975069L;
            long combinedKey = key ^ 0x94546DC04704829CL;

            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            long shifted = combinedKey >>> 56;
            keyBytes[0] = (byte) (shifted & 0xFF);
            for (int i = 1; i < 8; i++) {
                long extract = combinedKey << (i * 8);
                shifted = extract >>> 56;
                keyBytes[i] = (byte) (shifted & 0xFF);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = StringDecoder6.decode("", (byte) 0x22, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder3.decode("", (byte) 0x22, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = DescriptorDecoder.decode("", (byte) 0x22, 66);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderB5.decode("", (byte) 0x22, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    static {
        encryptedSize = (2048 >>> 139 | 2048 << -139) & ~0;
        argsSize = Integer.reverse(0);
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        encryptedStrings = new String[encryptedSize];
        decodedCache = new String[cacheSize];

        initialize();

        emptyArgs = new Object[argsSize];
    }

    // Looked up by name ("a") from the bootstrap method
    private static String a(int index, long keyParam) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long combinedKey = keyParam ^ 0x66L ^ 0x94546DC04704829CL;

        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, java.nio.charset.StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderD.decrypt("", (byte) 0x5F, 65));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((combinedKey >>> 56) & 0xFF);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (((combinedKey << (i * 8)) >>> 56) & 0xFF);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(keySpec);
            IvParameterSpec ivSpec = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivSpec);

            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), java.nio.charset.StandardCharsets.UTF_8);
        }

        return decodedCache[index];
    }

    private Filter.Result filterText(String loggerName, String message, Object[] args) {
        if (message != null && !disabled) {
            boolean matched = Logger2.getProcessors().stream().anyMatch(processor -> {
                try {
                    return processor.filter(loggerName, message, args == null ? emptyArgs : args);
                } catch (Throwable t) {
                    Logger2.logError(decryptLinked(mask & fullMask, siteSeed), t, new Object[emptyLength]);
                    disabled = disableFlag != 0;
                    return failResult != 0;
                }
            });

            return matched ? Filter.Result.DENY : Filter.Result.NEUTRAL;
        } else {
            return Filter.Result.NEUTRAL;
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String id, MethodType type) {
        try {
            MethodHandle mh = lookup.findStatic(LogMessageFilter2.class, new String(new byte[]{0x61}, java.nio.charset.StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderD.decode("", (byte) 0x39, 68), LogMessageFilter2.class.getClassLoader())).asType(type);
            return new MutableCallSite(mh);
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder8.decode("", (byte) 0x39, 70) + id + CommandStrings.decode("", (byte) 0x39, 68) + type.toString(), e);
        }
    }

    @Override
    public Filter.Result filter(Logger logger, Level level, Marker marker, String message, Object... args) {
        return filterText(logger.getName(), message, args);
    }

    @Override
    public Filter.Result filter(LogEvent event) {
        if (event == null) {
            return Filter.Result.NEUTRAL;
        } else {
            Message message = event.getMessage();
            if (message == null) {
                return Filter.Result.NEUTRAL;
            } else {
                return filterMessage(event.getLoggerName(), message, message.getParameters());
            }
        }
    }

    public static void installFilter() {
        ((Logger) LogManager.getRootLogger()).addFilter(new LogMessageFilter2());
    }

    @SuppressWarnings({ "unchecked" })
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptLinked(int index, long key) {
        CallSiteCache existingSite = CallSiteCache.cells.get(0);
        if (existingSite == null) {
            try {
                existingSite = CallSiteCache.keep(0,
                        CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError e) {
                existingSite = CallSiteCache.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) existingSite.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache existingSite = CallSiteCache.cells.get(1);
        if (existingSite == null) {
            try {
                existingSite = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(LogMessageFilter2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                existingSite = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError e) {
                existingSite = CallSiteCache.keep(1, null, e);
            }
        }
        return (MethodHandle) existingSite.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);

        @SuppressWarnings({ "unchecked" })
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object site = bsm.invokeWithArguments(args);
                if (!(site instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) site).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return site;
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) { throw e; }
            catch (Throwable t) { throw new BootstrapMethodError(t); }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError err;
            err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) err = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) err = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) err = new NoSuchFieldError(e.getMessage());
            err.initCause(e.getCause() != null ? e.getCause() : e);
            return err;
        }
    }
}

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

public final class BotLogFilter extends AbstractFilter {
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static long keySeed;
    private static final Object[] emptyArgs;

    private static int zeroArgCount = Integer.reverse(0);
    private static int trueFlag = Integer.reverse(-2147483648);
    private static int decryptedCount = Integer.reverse(-2147483648);
    private static int encryptedCount = Integer.reverse(-2147483648);
    private static int argsLength = 0 >>> 45 | 0 << ~45 + 1;
    private static long siteSalt = Long.reverse(-5764841464547813805L);
    private static int siteSeed = 0 >>> 135 | 0 << ~135 + 1;
    private static int errorResult = (0 >>> 174 | 0 << -174) & ~0;
    private static int siteMask = Integer.reverse(-1);

    private boolean failed;

    static {
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        emptyArgs = new Object[argsLength];
    }

    // Decrypts the string at the given index once and caches the result; looked up by the name "a".
    private static String a(int index, long nonce) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyBits = nonce ^ 79L ^ 0x963993c9e6e0472dL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(FieldNameStrings.decodeMessage("", (byte) 29, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(keyBits >>> 56);
            for(int i = 1; i < 8; ++i) {
                int shift = i * 8;
                keyBytes[i] = (byte)(int)(keyBits << shift >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            decryptedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private Filter.Result filterText(String loggerName, String message, Object[] args) {
        boolean matched;
        if (message != null && !failed) {
            matched = ConsoleLogger.getFilters().stream().anyMatch(filter -> {
                try {
                    return filter.filter(loggerName, message, args == null ? emptyArgs : args);
                } catch (Throwable throwable) {
                    ConsoleLogger.log(callDecrypt(siteSeed & siteMask, siteSalt), throwable, new Object[zeroArgCount]);
                    failed = trueFlag != 0;
                    return errorResult != 0;
                }
            });
        } else {
            matched = false;
        }
        return matched ? Result.DENY : Result.NEUTRAL;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String invokedName, MethodType invokedType) {
        try {
            MethodHandle handle = lookup.findStatic(BotLogFilter.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(
                            BootstrapErrorPrefix.decodeDescriptor("", (byte) 105, 67),
                            BotLogFilter.class.getClassLoader()));
            return new MutableCallSite(handle.asType(invokedType));
        } catch (Exception exception) {
            throw new RuntimeException(
                    DescriptorDecoder.decodeMessage("", (byte) 105, 67) + invokedName + BootstrapErrorPrefix.decodeMessage("", (byte) 105, 66) + invokedType.toString(),
                    exception);
        }
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, String message, Object... params) {
        return this.filterText(logger.getName(), message, params);
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, Object message, Throwable throwable) {
        if (message == null) {
            return Result.NEUTRAL;
        }
        return filterText(logger.getName(), message.toString(), emptyArgs);
    }

    public static void install() {
        ((Logger) LogManager.getRootLogger()).addFilter(new BotLogFilter());
    }

    private Filter.Result filterMessage(String loggerName, Message message, Object[] args) {
        return message != null ? this.filterText(loggerName, message.getFormattedMessage(), args) : Result.NEUTRAL;
    }

    public Filter.Result filter(Logger logger, Level level, Marker marker, Message message, Throwable throwable) {
        return filterMessage(logger.getName(), message, emptyArgs);
    }

    public Filter.Result filter(LogEvent event) {
        if (event == null) {
            return Result.NEUTRAL;
        }

        Message eventMessage = event.getMessage();
        if (eventMessage == null) {
            return Result.NEUTRAL;
        }

        return filterMessage(event.getLoggerName(), eventMessage, eventMessage.getParameters());
    }

    private static void initStrings() {
        try {
            keySeed = -3861004363642896454L;
            long keyBits = keySeed ^ 0x963993c9e6e0472dL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(int)(keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte)(int)(keyBits << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0: {
                        encryptedStrings[0] = DescriptorDecoder2.decodeEntry("", (byte) 85, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = MethodNameStrings.decodeEntry("", (byte) 85, 69);
                        break;
                    }
                    case 2: {
                        encryptedStrings[0] = ConfigStringDecoder.decodeEntry("", (byte) 85, 67);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = BootstrapErrorPrefix.decodeEntry("", (byte) 85, 69);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable throwable) {
            throw rethrowUnchecked(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    // Calls the string decrypter through a lazily linked call site.
    private static String callDecrypt(int index, long nonce) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, nonce);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.rethrow(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(BotLogFilter.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException reflectiveOperationException) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.toLinkageError(reflectiveOperationException));
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells;

        static {
            cells = new AtomicReferenceArray<>(2);
        }

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object linked = bootstrap.invokeWithArguments(args);
                if (!(linked instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) linked).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return linked;
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constantValue(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Object value = bootstrap.invokeWithArguments(args);
                    return MethodHandles.identity((Class<?>) args[2]).invoke(value);
                }
                throw new BootstrapMethodError();
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException reflectiveOperationException) {
            if (reflectiveOperationException.getCause() instanceof LinkageError) {
                return (LinkageError) reflectiveOperationException.getCause();
            }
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
            linkageError.initCause(reflectiveOperationException.getCause() == null ? reflectiveOperationException : reflectiveOperationException.getCause());
            return linkageError;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

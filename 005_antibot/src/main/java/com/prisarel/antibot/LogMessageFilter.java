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
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Filter;
import java.util.logging.LogRecord;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public final class LogMessageFilter implements Filter {

    private final Filter delegate;

    private boolean disabled;

    @Override
    public boolean isLoggable(LogRecord record) {
        if (record == null || record.getMessage() == null || disabled) {
            return delegate == null || delegate.isLoggable(record) ? (skippedAllowResult & 1) != 0 : (skippedDenyResult & 1) != 0;
        }
        Object[] parameters = record.getParameters();
        boolean canceled = ConsoleLogger.getFilters().stream().anyMatch(logMessageFilter -> {
            try {
                return logMessageFilter.filter(record.getLoggerName(), record.getMessage(), parameters == null ? emptyParams : parameters);
            } catch (Throwable e) {
                ConsoleLogger.logError(decryptCallSite(sitePosition, logKey), e, new Object[emptyArgCount]);
                disabled = suppressFlag != 0;
                return exceptionResult != 0;
            }
        });
        if (!canceled) {
            return delegate == null || delegate.isLoggable(record) ? (delegateAllowResult & 1) != 0 : (delegateDenyResult & 1) != 0;
        }
        // a filter matched: the message is replaced before it is logged
        record.setMessage(rewriteMessageSite(messageTag, messageMaskLow ^ messageMaskHigh));
        return rewriteResult != 0;
    }

    private static int encryptedCount;
    private static int cacheSize;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long cipherKey;
    private static final Object[] emptyParams;
    private static int emptyArgCount;
    private static long logKey;
    private static int sitePosition;
    private static int suppressFlag;
    private static long messageMaskHigh;
    private static int emptyParamCount;
    private static long messageMaskLow;
    private static int rewriteResult;
    private static int skippedDenyResult;
    private static int skippedAllowResult = java.lang.Integer.reverse(java.lang.Integer.MIN_VALUE);
    private static int delegateAllowResult;
    private static int exceptionResult;
    private static int delegateDenyResult;
    private static int messageTag;

    static {
        skippedDenyResult = (0 >>> 119 | 0 << ~119 + 1) & ~0;
        delegateAllowResult = java.lang.Integer.reverse(java.lang.Integer.MIN_VALUE);
        delegateDenyResult = java.lang.Integer.reverse(0);
        messageTag = 0 >>> 23 | 0 << -23;
        messageMaskLow = java.lang.Long.reverse(6627131983160935292L);
        messageMaskHigh = java.lang.Long.reverse(3170534137668829184L);
        rewriteResult = java.lang.Integer.reverse(0);
        sitePosition = java.lang.Integer.reverse(java.lang.Integer.MIN_VALUE);
        logKey = java.lang.Long.reverse(8644744616222917500L);
        emptyArgCount = 0 >>> 225 | 0 << -225;
        suppressFlag = 1024 >>> 170 | 1024 << ~170 + 1;
        exceptionResult = java.lang.Integer.reverse(0);
        cacheSize = 2048 >>> 74 | 2048 << -74;
        encryptedCount = java.lang.Integer.reverse(1073741824);
        emptyParamCount = java.lang.Integer.reverse(0);
        decryptedStrings = new String[LogMessageFilter.cacheSize];
        encryptedStrings = new String[LogMessageFilter.encryptedCount];
        initEncryptedStrings();
        emptyParams = new Object[LogMessageFilter.emptyParamCount];
    }

    // Looked up by the name "a" in createCallSite, so the name must stay.
    private static String a(int index, long keyOffset) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long k = keyOffset ^ 0x34L ^ 0xDDFEAED9B375B181L;
        if (decryptedStrings[index] == null) {
            Cipher cipher = null;
            SecretKeyFactory secretKeyFactory = null;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(StringDecoderTwo.unmask("", (byte) 46, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (k << i * 8 >>> 56);
            }
            DESKeySpec deSKeySpec = new DESKeySpec(keyBytes);
            Key dESKey = secretKeyFactory.generateSecret(deSKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, dESKey, iv);
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LogMessageFilter.class, new String(new byte[]{0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 3, 65), LogMessageFilter.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(CallSiteText.unmask("", (byte) 3, 67) + name + SeparatorText.decode("", (byte) 3, 65) + type.toString(), exception);
        }
    }

    private static void initEncryptedStrings() {
        try {
            cipherKey = 4521631535231803354L;
            long ts = cipherKey ^ 0xDDFEAED9B375B181L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key = new byte[8];
            key[0] = (byte) (ts >>> 56);
            for (int i = 1; i < 8; ++i) {
                key[i] = (byte) (ts << i * 8 >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(key);
            Key secretKey = skf.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            int k = 20 >>> 4;
            for (int i = 0; i < k; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = EncryptedTextSource.reveal("", (byte) 23, 68);
                        encryptedStrings[1] = EncryptedTextSupplier.restore("", (byte) 23, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = EncryptedTextProvider.restore("", (byte) 23, 69);
                        encryptedStrings[1] = CallSiteText.restore("", (byte) 23, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = EncryptedTextHolder.unmask("", (byte) 23, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = EncryptedTextArchive.decode("", (byte) 23, 65);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw LogMessageFilter.rethrow(throwable);
        }
    }

    @Generated
    public LogMessageFilter(Filter delegate) {
        this.delegate = delegate;
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptCallSite(int index, long keyOffset) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyOffset);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(LogMessageFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String rewriteMessageSite(int index, long keyOffset) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, keyOffset);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(3);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object ... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object constant(MethodHandle bootstrap, Object ... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                return MethodHandles.identity(type).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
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

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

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
    private static int context = Integer.reverse(Integer.MIN_VALUE);
    private final Filter delegate;
    private boolean closed;

    @Generated
    public LogMessageFilter(Filter delegate) {
        this.delegate = delegate;
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        if (record == null || record.getMessage() == null || this.closed) {
            return this.delegate != null && !this.delegate.isLoggable(record) ? (allowOnNullDelegate & 1) != 0 : (context & 1) != 0;
        }
        Object[] parameters = record.getParameters();
        boolean keep = Logger2.getFilters().stream().noneMatch((hook) -> {
            try {
                return hook.filter(record.getLoggerName(), record.getMessage(), parameters == null ? emptyArgs : parameters);
            } catch (Throwable th) {
                Logger2.error(decryptErrorMessage(zeroInt, nameIndexJ), th, new Object[keyLongK]);
                this.closed = keyLongL != 0;
                return levelM != 0;
            }
        });
        if (keep) {
            return this.delegate != null && !this.delegate.isLoggable(record) ? (keyLongD & 1) != 0 : (desSeed & 1) != 0;
        }
        record.setMessage(decryptReplacement(keyLongE, intKeyF ^ keyLongG));
        return keyLongH != 0;
    }

    private static String decryptErrorMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static int allowOnNullDelegate;
    private static int desSeed;
    private static int keyLongD;
    private static int keyLongE;
    private static long intKeyF;
    private static long keyLongG;
    private static int keyLongH;
    private static int zeroInt;
    private static long nameIndexJ;
    private static int keyLongK;
    private static int keyLongL;
    private static int levelM;
    private static int intKeyN;
    private static int keyLongO;
    private static int intKeyP;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static long cipherKey;
    private static final Object[] emptyArgs;

    static {
        allowOnNullDelegate = Integer.reverse(0);
        desSeed = Integer.reverse(Integer.MIN_VALUE);
        keyLongD = (0 >>> 5 | 0 << ~5 + 1) & ~0;
        keyLongE = (0 >>> 42 | 0 << ~42 + 1) & ~0;
        intKeyF = Long.reverse(-7714918223909280328L);
        keyLongG = Long.reverse(-8791026472627208192L);
        keyLongH = (0 >>> 82 | 0 << ~82 + 1) & ~0;
        zeroInt = 16384 >>> 110 | 16384 << ~110 + 1;
        nameIndexJ = Long.reverse(1364338624869639608L);
        keyLongK = Integer.reverse(0);
        keyLongL = Integer.reverse(Integer.MIN_VALUE);
        levelM = (0 >>> 134 | 0 << ~134 + 1) & ~0;
        intKeyN = Integer.reverse(1073741824);
        keyLongO = Integer.reverse(1073741824);
        intKeyP = 0 >>> 101 | 0 << -101;
        decryptedStrings = new String[intKeyN];
        encryptedStrings = new String[keyLongO];
        initStrings();
        emptyArgs = new Object[intKeyP];
    }

    private static void initStrings() {
        try {
            cipherKey = 2136057574759921449L;
            long key = cipherKey ^ 0xf70717162c1540abL;
            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("");

            // key bytes are the long's bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;

            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoderJ.decode("", (byte) 42, 65);
                        encryptedStrings[1] = StringDecoder01.decode("", (byte) 42, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = Descriptor.decode("", (byte) 42, 68);
                        encryptedStrings[1] = StringDecoderL.decode("", (byte) 42, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorMessages.decode("", (byte) 42, 69);
                        break;
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = PipelineHelper.decode("", (byte) 42, 66);
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 97L ^ 0xf70717162c1540abL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance("");
                keyFactory = SecretKeyFactory.getInstance("");
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.decode("", (byte) 95, 67));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LogMessageFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodDescriptorStrings.decode("", (byte) 115, 68),
                            LogMessageFilter.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorStrings.decode("", (byte) 115, 66) + name
                    + LinkErrorDetailStrings.decode("", (byte) 115, 68) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(LogMessageFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException exception) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(exception));
            } catch (LinkageError linkageError) {
                cached = CallSiteLinkage.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptSiteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static String decryptReplacement(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptSiteType()), null);
            } catch (LinkageError linkageError) {
                linked = CallSiteLinkage.keep(2, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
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
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == MethodHandles.Lookup.class) {
                    Class<?> type = (Class<?>) arguments[2];
                    Object result = bootstrap.invokeWithArguments(arguments);
                    return MethodHandles.identity(type).invoke(result);
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

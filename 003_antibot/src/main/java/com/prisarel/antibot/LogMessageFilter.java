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

    private static int matchAllow = 1048576 >>> 52 | 1048576 << ~52 + 1;
    private static int errorReturn = (0 >>> 187 | 0 << -187) & ~0;
    private static int replaceAllow = (0 >>> 230 | 0 << ~230 + 1) & ~0;
    private static long messageKeyHigh = Long.reverse(-1172834651792570969L);
    private static final Object[] EMPTY_ARGS;
    private static int defaultAllow = Integer.reverse(Integer.MIN_VALUE);
    private static int fallbackAllow = (0 >>> 222 | 0 << ~222 + 1) & ~0;
    private static int wrappedDeny = 0 >>> 163 | 0 << ~163 + 1;
    private static int errorResetFlag = 16384 >>> 78 | 16384 << ~78 + 1;
    private static String[] encryptedStrings;
    private static String[] decryptedStrings = new String[131072 >>> 48 | 131072 << 80];
    private static int emptyArgCount = 0;
    private static int stringCacheSize = Integer.reverse(1073741824);
    private static int messageIndex = Integer.reverse(0);
    private static long cipherKey;
    private static int siteMask = (-1 >>> 188 | -1 << ~188 + 1) & ~0;
    private static int errorArgCount = (0 >>> 81 | 0 << -81) & ~0;
    private static long messageKeyLow = Long.reverse(-1008806316530991104L);
    private static int siteSeed = Integer.reverse(Integer.MIN_VALUE);
    private static long siteKey = Long.reverse(2141814673952114087L);

    static {
        encryptedStrings = new String[stringCacheSize];
        initStrings();
        EMPTY_ARGS = new Object[emptyArgCount];
    }

    private final Filter delegate;
    private boolean disabled;

    private static void initStrings() {
        try {
            cipherKey = -1900160633760735753L;
            long key = cipherKey ^ 0xf3056006c60b871eL;
            Cipher cipher = Cipher.getInstance("");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("");
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(
                    Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            for (int j = 0; j < 1; j++) {
                switch (j) {
                    case 0:
                        encryptedStrings[0] = ChannelStringsH.deobfuscate("", (byte) '#', 68);
                        encryptedStrings[1] = StringDecoder11.decipher("", (byte) '#', 66);
                        break;
                    case 1:
                        encryptedStrings[0] = ChannelStringsH.decode("", (byte) '#', 67);
                        encryptedStrings[1] = StringDecoder22.unscramble("", (byte) '#', 65);
                        break;
                    case 2:
                        encryptedStrings[0] = ChannelStringsB.deobfuscate("", (byte) '#', 68);
                        break;
                    case 4:
                        encryptedStrings[0] = ChannelStringsA.deobfuscate("", (byte) '#', 68);
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrowUnchecked(t);
        }
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        if (record != null && record.getMessage() != null && !disabled) {
            Object[] parameters = record.getParameters();
            if (Logger2.filters().stream()
                    .noneMatch(
                            handler -> {
                                try {
                                    return handler.filter(
                                            record.getLoggerName(),
                                            record.getMessage(),
                                            parameters == null ? EMPTY_ARGS : parameters);
                                } catch (Throwable error) {
                                    Object[] errorParams = new Object[errorArgCount];
                                    Logger2.logError(
                                            LogMessageFilter.decryptErrorMessage(
                                                    siteSeed & siteMask, siteKey),
                                            error,
                                            errorParams);
                                    this.disabled = errorResetFlag != 0;
                                    return errorReturn != 0;
                                }
                            })) {
                return (this.delegate == null || this.delegate.isLoggable(record))
                        ? (matchAllow & 1) != 0
                        : (wrappedDeny & 1) != 0;
            } else {
                record.setMessage(decryptMessage(messageIndex, messageKeyHigh ^ messageKeyLow));
                return replaceAllow != 0;
            }
        } else {
            return (this.delegate == null || this.delegate.isLoggable(record))
                    ? (defaultAllow & 1) != 0
                    : (fallbackAllow & 1) != 0;
        }
    }

    // Resolved by name ("a") from the call-site bootstrap.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException,
                    InvalidKeyException,
                    InvalidKeySpecException,
                    BadPaddingException,
                    IllegalBlockSizeException {
        long keyMixed = key ^ 0x4fL ^ 0xf3056006c60b871eL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance("");
                keyFactory = SecretKeyFactory.getInstance("");
            } catch (Exception e) {
                throw new RuntimeException(LinkageStrings.unmask("", (byte) 47, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (keyMixed >>> 56);

            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (keyMixed << i * 8 >>> 56);
            }

            cipher.init(
                    2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup callerLookup, String callName, MethodType callType) {
        try {
            return new MutableCallSite(
                    callerLookup.findStatic(
                            LogMessageFilter.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(LinkageStrings.deobfuscate("", (byte) 124, 68), LogMessageFilter.class.getClassLoader())
                    )
                            .asType(callType)
            );
        } catch (Exception e) {
            throw new RuntimeException(BootstrapStrings.decipher("", (byte) 124, 66) + callName
                    + ChannelStringsA.unmask("", (byte) 124, 69) + callType.toString(), e);
        }
    }

    @Generated
    public LogMessageFilter(Filter delegate) {
        this.delegate = delegate;
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String decryptErrorMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        0,
                        CallSiteLinkage.site(
                                bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                        ),
                        null
                );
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

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup()
                                .findStatic(
                                        LogMessageFilter.class, "", bootstrapType()
                                ),
                        null
                );
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(
                        2,
                        CallSiteLinkage.site(
                                bootstrapHandle(), MethodHandles.lookup(), "", decryptType()
                        ),
                        null
                );
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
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
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    error = new IllegalAccessError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(thrown.getMessage());
                }

                if (thrown instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(thrown.getMessage());
                }

                error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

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

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public final class LogRecordFilter implements Filter {

    private static int cacheSize;
    private static int keyIndex;
    private static int maskBits;
    private static String[] decryptedCache;
    private static long defaultBlocked;
    private static long rejectFlag;
    private static long allowedFlag;
    private static long loopbackFlag;
    private static int decodedCache = 8388608 >>> 119 | 8388608 << -119;
    private static int rejectedFlag;
    private static int blockedFlag;
    private final Filter delegate;
    private static int droppedFlag = Integer.reverse(0);
    private static int stepSize = Integer.reverse(Integer.MIN_VALUE);
    private static int expiryDuration = (0 >>> 87 | 0 << ~87 + 1) & ~0;
    private static long cipherKey;
    private static String[] encodedStrings;
    private static int logCode;
    private static int entries2;
    private boolean failed;
    private static int sessionFlag;
    private static final Object[] noArguments;

    static {
        keyIndex = Integer.reverse(0);
        defaultBlocked = Long.reverse(8931720958808282044L);
        rejectFlag = Long.reverse(-3170534137668829184L);
        rejectedFlag = (0 >>> 102 | 0 << ~102 + 1) & ~0;
        blockedFlag = Integer.reverse(Integer.MIN_VALUE);
        allowedFlag = Long.reverse(8931720958808282044L);
        loopbackFlag = Long.reverse(-3170534137668829184L);
        maskBits = 512 >>> 41 | 512 << -41;
        logCode = 0 >>> 96 | 0 << ~96 + 1;
        cacheSize = 33554432 >>> 152 | 33554432 << ~152 + 1;
        sessionFlag = Integer.reverse(1073741824);
        entries2 = (0 >>> 123 | 0 << ~123 + 1) & ~0;
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[sessionFlag];
        initStrings();
        noArguments = new Object[entries2];
    }

    private static void initStrings(){
        try {
            cipherKey = 4452852096732745694L;
            final long K = cipherKey ^ 0xc6f925403374549eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] b = new byte[8];
            b[0] = (byte) (K >>> 56);
            for (int i = 1; i < 8; i++) {
                b[i] = (byte) (K << i*8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            int size25 = 1;
            for (int i = 0; i < size25; i++) {
                int pos = i;
                switch (pos) {
                    case 0: encodedStrings[0] = StringCipherE.decode("", (byte) 43, 66);
                        encodedStrings[1] = StringDecoder27.decode("", (byte) 43, 68);
                        break;
                    case 1: encodedStrings[0] = StringDecoder2.decode("", (byte) 43, 70);
                        encodedStrings[1] = StringDecoderC2.decode("", (byte) 43, 65);
                        break;
                    case 2: encodedStrings[0] = StringDecoderD.decode("", (byte) 43, 70);
                        break;
                    case 4: encodedStrings[0] = StringDecoderSeven.decode("", (byte) 43, 68);
                        break;
                }
            }
        } catch(Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // Bootstrap method for the string decryption call sites.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LogRecordFilter.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decode("", (byte) 64, 68),
                            LogRecordFilter.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder.decode("", (byte) 64, 66) + name
                    + ErrorSuffixDecoder.decode("", (byte) 64, 68) + type.toString(), e);
        }
    }

    @Override
    public boolean isLoggable(LogRecord record) {
        if (record != null && record.getMessage() != null && !failed) {
            Object[] parameters = record.getParameters();
            boolean canLog = dev.getLogFilters()
                    .stream()
                    .noneMatch(filter1 -> {
                        try {
                            return filter1.filter(record.getLoggerName(), record.getMessage(), parameters == null ? noArguments : parameters);
                        } catch (Throwable t) {
                            dev.logError(decryptSiteFirst(blockedFlag, allowedFlag ^ loopbackFlag), t);
                            failed = maskBits != 0;
                            return logCode != 0;
                        }
                    });
            if (!canLog) {
                record.setMessage(decryptSiteSecond(keyIndex, defaultBlocked ^ rejectFlag));
                return rejectedFlag != 0;
            }
            return delegate != null && !delegate.isLoggable(record) ? (expiryDuration & 1) != 0 : (stepSize & 1) != 0;
        }
        return delegate != null && !delegate.isLoggable(record) ? (droppedFlag & 1) != 0 : (decodedCache & 1) != 0;
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(
            int off,
            long len
    )
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        len ^= 0x2BL;
        len ^= 0xc6f925403374549eL;
        if (decryptedCache[off] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderFour.decode("", (byte) 14, 66));
            }
            byte[] b = new byte[8];
            b[0] = (byte) (len >>> 56);
            for (int i = 1; i < 8; i++) {
                b[i] = (byte) (len << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(b)), new IvParameterSpec(new byte[8]));
            decryptedCache[off] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[off])), StandardCharsets.UTF_8);
        }
        return decryptedCache[off];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSiteFirst(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup()
                        .findStatic(LogRecordFilter.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(1, null, error);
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

    private static final class CallSiteCache {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(3);

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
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
                if (made instanceof CallSite && ((CallSite) made).getTarget().type().equals(arguments[2])) {
                    return made;
                } else {
                    throw made instanceof CallSite ? new WrongMethodTypeException() : new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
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

    private static String decryptSiteSecond(int index, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }
}

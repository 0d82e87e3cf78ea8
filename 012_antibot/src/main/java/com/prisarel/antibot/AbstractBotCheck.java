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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.AllArgsConstructor;

/**
 * Base implementation of {@link BotSimulation} bound to a platform holder.
 *
 * @param <V> the platform type
 */
@AllArgsConstructor
public abstract class AbstractBotCheck<V extends AntiBotPlatform<?>> implements BotSimulation {
    protected final V holder;

    @Override
    public boolean handle(PlayerSession player, ConnectionMode mode, Object value, byte[] bytebuf) {
        if (value == null) {
            throw new IllegalArgumentException(decodeString0(nullObjCode, nullObjKey));
        }
        if (value instanceof String && ((String) value).isEmpty()) {
            throw new IllegalArgumentException(decodeString1(emptyCode & emptyMask, emptyKey));
        }
        if (bytebuf == null) {
            throw new IllegalArgumentException(decodeString2(nullCode, nullKey ^ nullKeyMask));
        }
        if (player != null) {
            player.handlePacket(holder, mode, value, bytebuf);
            return delegateResult != 0;
        }
        // Without a target session, the first online session handles the value
        for (PlayerSession session : holder.getStorage().getSessions()) {
            if (session.isOnline()) {
                session.handlePacket(holder, mode, value, bytebuf);
                return handlerResult != 0;
            }
        }
        return defaultResult != 0;
    }

    private static final long keySeed = 2274421930388708573L;
    private static String[] decodedCache;
    private static String[] encodedStrings;
    private static final int cacheSize = (12582912 >>> 22 | 12582912 << ~22 + 1) & ~0;
    private static final int encodedCount = (786432 >>> 242 | 786432 << -242) & ~0;
    private static final int nullObjCode = 0 >>> 25 | 0 << ~25 + 1;
    private static final long nullObjKey = Long.reverse(-5964256296571368968L);
    private static final int emptyCode = (1024 >>> 106 | 1024 << -106) & ~0;
    private static final int emptyMask = -1 >>> 150 | -1 << ~150 + 1;
    private static final long emptyKey = Long.reverse(-5964256296571368968L);
    private static final int nullCode = (262144 >>> 241 | 262144 << ~241 + 1) & ~0;
    private static final long nullKey = Long.reverse(-4955449980040377864L);
    private static final long nullKeyMask = Long.reverse(1585267068834414592L);
    private static final int delegateResult = Integer.reverse(Integer.MIN_VALUE);
    private static final int handlerResult = 8388608 >>> 215 | 8388608 << -215;
    private static final int defaultResult = Integer.reverse(0);

    private static void initEncodedStrings() {
        try {
            long seed = keySeed ^ 0x863e1a4111ca41dL;
            String transformation = new String(new byte[]{}, StandardCharsets.UTF_8);
            Cipher cipher = Cipher.getInstance(transformation);
            String algorithm = new String(new byte[]{}, StandardCharsets.UTF_8);
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((seed << (i * 8)) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);

            int caseCount = 1;
            for (int index = 0; index < caseCount; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = StringDecoderD.decode("", (byte) 42, 'B');
                        encodedStrings[1] = StringDecoderG.decode("", (byte) 42, 'A');
                        encodedStrings[2] = DescriptorDecoder.decode("", (byte) 42, 'F');
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoder06.decode("", (byte) 42, 'F');
                        encodedStrings[1] = StringDecoder11.decode("", (byte) 42, 'A');
                        encodedStrings[2] = StringDecoder42.decode("", (byte) 42, 'A');
                        break;
                    case 2:
                        encodedStrings[0] = ErrorMessageDecoder.decode("", (byte) 42, 'C');
                        break;
                    case 4:
                        encodedStrings[0] = CipherErrorDecoder.decode("", (byte) 42, 'D');
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Decrypts and caches the string at the given index; the bootstrap method looks it up by name
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long seed = key ^ 0x68L ^ 0x863e1a4111ca41dL;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                String transformation = new String(new byte[]{}, StandardCharsets.UTF_8);
                cipher = Cipher.getInstance(transformation);
                String algorithm = new String(new byte[]{}, StandardCharsets.UTF_8);
                keyFactory = SecretKeyFactory.getInstance(algorithm);
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderC.decode("", (byte) 123, 'D'));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) ((seed << (i * 8)) >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(keyBytes);
            SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
            byte[] encryptedData = Base64.getDecoder().decode(encodedStrings[index]);
            byte[] decryptedData = cipher.doFinal(encryptedData);
            decodedCache[index] = new String(decryptedData, StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decodeString0(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(1,
                        MethodHandles.lookup().findStatic(AbstractBotCheck.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException failure) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] arguments = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, arguments);
    }

    private static MethodType decodeType() {
        Class<?>[] arguments = { int.class, long.class };
        return MethodType.methodType(String.class, arguments);
    }

    private static String decodeString1(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String decodeString2(int index, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3,
                        CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decodeType()),
                        null);
            } catch (LinkageError failure) {
                linkage = CallSiteLinkage.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    // Lazily links call sites and method handles, caching either the result or the linkage error
    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(4);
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
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) return (LinkageError) exception.getCause();
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) error = new IllegalAccessError(exception.getMessage());
            if (exception instanceof NoSuchMethodException) error = new NoSuchMethodError(exception.getMessage());
            if (exception instanceof NoSuchFieldException) error = new NoSuchFieldError(exception.getMessage());
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable error) throws T {
            throw (T) error;
        }
    }

    static {
        decodedCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        initEncodedStrings();
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType methodType) {
        try {
            String targetName = new String(new byte[] { 'a' }, StandardCharsets.UTF_8);
            String descriptor = StringDecoder11.decodeDescriptor("", (byte) 39, 'B');
            MethodType targetType = MethodType.fromMethodDescriptorString(descriptor, AbstractBotCheck.class.getClassLoader());
            MethodHandle target = lookup.findStatic(AbstractBotCheck.class, targetName, targetType);
            return new MutableCallSite(target.asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderB.decode("", (byte) 39, 'D') + methodName + BootstrapErrorDecoder.decode("", (byte) 39, 'C') + methodType.toString(), e);
        }
    }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

import lombok.Generated;

public class StringDecryptor implements Packet {

    private static long keySeed;
    private static long keyPart;
    private static String[] decryptedCache;
    private static String[] encodedStrings;
    private static long mode;
    private static int cacheSize;
    private static int encodedSize;
    private static int keyMask = (0 >>> 10 | 0 << -10) & ~0;

    @Override
    public AntiBotMode getMode() {
        return AntiBotMode.DEFAULT;
    }

    static {
        keySeed = Long.reverse(2629637884805836181L);
        keyPart = Long.reverse(6052837899185946624L);
        cacheSize = 64 >>> 230 | 64 << -230;
        encodedSize = 4194304 >>> 54 | 4194304 << -54;
        decryptedCache = new String[cacheSize];
        encodedStrings = new String[encodedSize];
        initStrings();
    }

    // Looked up reflectively by the name "a" in bootstrapCallSite, so the name must stay.
    private static String a(int index, long encKey) throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        long k = encKey ^ 42 ^ 0x9c9752ed33058fd5L;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderQ.decodeMessage("", (byte) 37, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (k << (i * 8) >>> 56);
            }

            final IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder()
                    .decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedCache[index];
    }

    private static void initStrings() {
        try {
            mode = -6217426188695339484L;
            long k = mode ^ 0x9c9752ed33058fd5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (k >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (k << (i * 8) >>> 56);
            }

            final IvParameterSpec ivParameterSpec = new IvParameterSpec(new byte[8]);

            SecretKey secretKey = secretKeyFactory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

            int i = 0;

            int count = 1;
            while (i < count) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = StringDecoderB.decode("", (byte) 100, 66);
                        break;
                    case 1:
                        encodedStrings[0] = ActionStrings.decode("", (byte) 100, 68);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder10.decode("", (byte) 100, 67);
                        break;
                    case 3:
                    case 5:
                    case 6:
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = CaptchaLogStringDecoder.decode("", (byte) 100, 65);
                        break;
                }
                ++i;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    @Generated
    public String toString() {
        return invokeDecrypt(keyMask, keySeed ^ keyPart);
    }

    @Override
    public void read(ByteBuf byteBuf, NettyCodecContext codecContext) {
    }

    private static Object bootstrapCallSite(
            MethodHandles.Lookup linkerContext,
            String nameFactory,
            MethodType factoryTypeC) {
        try {
            return new MutableCallSite(
                    linkerContext.findStatic(
                            StringDecryptor.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderF2.decode("", (byte) 41, 67), StringDecryptor.class.getClassLoader()))
                            .asType(factoryTypeC));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderH.decode("", (byte) 41, 67) + nameFactory + StringDecoderQ.decodeFragment("", (byte) 41, 70) + factoryTypeC.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String invokeDecrypt(int indexC, long encKeyC) {
        CallSiteLinkage cs = CallSiteLinkage.cells.get(0);
        if (cs == null) {
            try {
                cs = CallSiteLinkage.keep(0, CallSiteLinkage.site(decryptHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError err) {
                cs = CallSiteLinkage.keep(0, null, err);
            }

        }
        try {
            return (String) ((CallSite) cs.get()).getTarget().invokeExact(indexC, encKeyC);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle decryptHandle() {
        CallSiteLinkage s = CallSiteLinkage.cells.get(1);
        if (s == null) {
            try {
                s = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringDecryptor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException err) {
                s = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(err));
            } catch (LinkageError err) {
                s = CallSiteLinkage.keep(1, null, err);
            }
        }
        return (MethodHandle) s.get();
    }

    private static MethodType bootstrapType() {
        MethodType m = MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class,  MethodType.class});
        return m;
    }

    private static MethodType decryptType() {
        MethodType m = MethodType.methodType(String.class, new Class[]{int.class, long.class});
        return m;
    }

    @Generated
    public StringDecryptor() {
    }

    private static final class CallSiteLinkage {
        private static final AtomicReferenceArray<CallSiteLinkage> cells;
        private final Object value;
        private final LinkageError error;

        private CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int i, final Object value, final LinkageError error) {
            CallSiteLinkage.cells.compareAndSet(i, null, new CallSiteLinkage(value, error));
            return CallSiteLinkage.cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(final MethodHandle factory, final Object... callerInfo) {
            try {
                final Object value = factory.invokeWithArguments(callerInfo);
                if (!(value instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) value).getTarget().type().equals(callerInfo[2])) {
                    throw new WrongMethodTypeException();
                }
                return value;
            } catch (Error err) {
                throw err;
            } catch (Throwable err2) {
                throw new BootstrapMethodError(err2);
            }
        }

        static Object constant(final MethodHandle bootstrap, final Object... lookup) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) lookup[2])
                        .invoke(bootstrap.invokeWithArguments(lookup));
            } catch (Error err) {
                throw err;
            } catch (Throwable err2) {
                throw new BootstrapMethodError(err2);
            }
        }

        static LinkageError failure(final ReflectiveOperationException err) {
            if (err.getCause() instanceof LinkageError) {
                return (LinkageError) err.getCause();
            }
            LinkageError ncdfe = new IncompatibleClassChangeError(err.getMessage());
            if (err instanceof IllegalAccessException) {
                ncdfe = new IllegalAccessError(err.getMessage());
            }
            if (err instanceof NoSuchMethodException) {
                ncdfe = new NoSuchMethodError(err.getMessage());
            }
            if (err instanceof NoSuchFieldException) {
                ncdfe = new NoSuchFieldError(err.getMessage());
            }
            ncdfe.initCause((err.getCause() == null) ? err : err.getCause());
            return ncdfe;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }

        static {
            cells = new AtomicReferenceArray<>(2);
        }
    }

}

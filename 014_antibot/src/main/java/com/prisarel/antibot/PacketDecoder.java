package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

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
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketDecoder extends ByteToMessageDecoder {

    private final AbstractChannelHandler provider;
    private final boolean strictMode;
    private static String[] encodedStrings;
    private static long cipherKey;
    private static String[] decryptCache;
    private static int encodedCount;

    private int frameLimit = defaultLimit;

    private static int cacheSize;
    private static int indexOffset;
    private static int maskBits;
    private static int openCode;
    private static int offsetMask;
    private static int defaultLimit;
    private static int prefixCode = Integer.reverse(0);
    private static int separatorCode;

    private static long prefixKey = Long.reverse(-4927598636528976162L);
    private static long suffixKey, separatorKey, closeKey, valueKey, tagKey, keyA, keyB;

    static {
        keyB = Long.reverse(-1152921504606846976L);
        separatorCode = 536870912 >>> 189 | 536870912 << -189;
        keyA = Long.reverse(-4927598636528976162L);
        closeKey = Long.reverse(-1152921504606846976L);
        openCode = Integer.reverse(1073741824);
        separatorKey = Long.reverse(-4927598636528976162L);
        suffixKey = Long.reverse(-1152921504606846976L);
        indexOffset = Integer.reverse(-1073741824);
        tagKey = Long.reverse(5448694904932646622L);
        offsetMask = Integer.reverse(536870912);
        maskBits = (-1 >>> 205 | -1 << -205) & ~0;
        valueKey = Long.reverse(5448694904932646622L);
        defaultLimit = 640 >>> 7 | 640 << ~7 + 1;
        cacheSize = Integer.reverse(-1610612736);
        encodedCount = Integer.reverse(-1610612736);
        decryptCache = new String[cacheSize];
        encodedStrings = new String[encodedCount];

        initializeEncodedStrings();
    }

    /**
     * Decrypts the encoded string at the given index once and caches the result.
     */
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0xfL ^ 0xd3774201dd494446L;
        if (decryptCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorStrings.decodeEpsilon("", (byte) 86, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (derivedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (derivedKey << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decryptCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptCache[index];
    }

    public void setFrameLimit(final int frameLimit) {
        this.frameLimit = frameLimit;
    }

    private static void initializeEncodedStrings() {
        try {
            cipherKey = 8898479079601584605L;
            long decryptKey = cipherKey ^ 0xd3774201dd494446L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (decryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (decryptKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE,
                    keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));

            int stringCount = 1;
            for (int i = 0; i < stringCount; ++i) {
                switch (i) {
                    case 0: {
                        encodedStrings[0] = FirstEntryStrings.decodeAlpha("", (byte) 52, 65);
                        encodedStrings[1] = SecondEntryStrings.decodeEpsilon("", (byte) 52, 69);
                        encodedStrings[2] = ThirdEntryStrings.decodeAlpha("", (byte) 52, 65);
                        encodedStrings[3] = FourthEntryStrings.decodeGamma("", (byte) 52, 67);
                        encodedStrings[4] = FifthEntryStrings.decodeBeta("", (byte) 52, 66);
                        break;
                    }
                    case 1: {
                        encodedStrings[0] = SecondEntryStrings.decodeBeta("", (byte) 52, 66);
                        encodedStrings[1] = AlternateSecondEntryStrings.decodeEpsilon("", (byte) 52, 69);
                        encodedStrings[2] = FifthEntryStrings.decodeBeta("", (byte) 52, 66);
                        encodedStrings[3] = AlternateFourthEntryStrings.decodeZeta("", (byte) 52, 70);
                        encodedStrings[4] = AlternateFifthEntryStrings.decodeDelta("", (byte) 52, 68);
                        break;
                    }
                    case 2: {
                        encodedStrings[0] = SpareEntryStrings.decodeBeta("", (byte) 52, 66);
                        break;
                    }
                    case 4: {
                        encodedStrings[0] = FifthEntryStrings.decodeAlpha("", (byte) 52, 65);
                        break;
                    }
                    default: break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Bootstraps a call site bound to the string decryptor {@code a(int, long)}.
     */
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decodeAlpha("", (byte) 29, 65),
                            PacketDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorPrefixStrings.decodeZeta("", (byte) 29, 70) + name
                    + LinkErrorInfixStrings.decodeBeta("", (byte) 29, 66) + type.toString(), e);
        }
    }

    public PacketDecoder(final AbstractChannelHandler provider, final boolean strictMode) {
        this.provider = provider;
        this.strictMode = strictMode;
    }

    protected void decode(final ChannelHandlerContext ctx, final ByteBuf buf, final List<Object> list) {
        if (ctx.channel().isActive()) {
            final BotState session = this.provider.getSession().getBotState();
            final FrameHandlerFactory handlerFactory = session.getHandlerFactory(this.strictMode);
            if (buf.readableBytes() == 0) {
                return;
            }
            final int frameId = ByteBufCodec2.readVarInt(buf);
            final InboundMessage msg = handlerFactory.createMessage(frameId);
            msg.read(buf, this.frameLimit);
            if (buf.isReadable()) {
                throw new QuietException(new StringBuilder().append(messageStart(prefixCode, prefixKey ^ keyB))
                        .append(msg.getClass().getSimpleName()).append(messageAfterType(separatorCode, keyA ^ closeKey)).append(frameId)
                        .append(messageAfterFrameId(openCode, separatorKey ^ suffixKey)).append(session)
                        .append(messageAfterState(indexOffset, tagKey)).append(handlerFactory)
                        .append(messageAfterFactory(offsetMask & maskBits, valueKey)).append(buf.readableBytes()).toString());
            }

            list.add(msg);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String messageStart(int code, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cacheLinkage.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0,
                        CallSiteLinkage.invoke(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(code, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cacheLinkage.get(1);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(
                        1,
                        MethodHandles.lookup().findStatic(PacketDecoder.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException ex) {
                linkage = CallSiteLinkage.keep(1,
                        null,
                        CallSiteLinkage.createError(ex));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1,
                        null,
                        error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(
                String.class,
                new Class<?>[] { int.class, long.class });
    }

    private static String messageAfterType(int code, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cacheLinkage.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2,
                        CallSiteLinkage.invoke(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(code, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String messageAfterFrameId(int code, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cacheLinkage.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3,
                        CallSiteLinkage.invoke(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(code, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String messageAfterState(int code, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cacheLinkage.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4,
                        CallSiteLinkage.invoke(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(code, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static String messageAfterFactory(int code, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cacheLinkage.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5,
                        CallSiteLinkage.invoke(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(code, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cacheLinkage = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(final int cell, final Object value, final LinkageError linkageError) {
            CallSiteLinkage.cacheLinkage.compareAndSet(cell, null, new CallSiteLinkage(value, linkageError));
            return CallSiteLinkage.cacheLinkage.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object invoke(final MethodHandle bootstrap, final Object... array) {
            try {
                final Object invokeWithArguments = bootstrap.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object createConstant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < 2 || methodHandle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError createError(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError) ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}

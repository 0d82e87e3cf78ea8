package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.handler.codec.compression.JdkZlibEncoder;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.timeout.ReadTimeoutHandler;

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

import javax.annotation.Nonnull;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class PipelineInitializer extends ChannelInitializer<Channel> {
    private static String[] decodedStrings;
    private static String[] encodedStrings;
    private static long desKeyBits;
    private static int decodedStringCount;
    private static int encodedStringCount;

    // Index and key arguments passed to the string call sites in initChannel
    private static int siteIndexA;
    private static long keyLongD;
    private static int allBitsMask;
    private static int readTimeoutSeconds;
    private static int siteMaskF;
    private static int siteMaskG;
    private static long keyLongH;
    private static int siteIndexI;
    private static long keyLongJ;
    private static int siteIndexK;
    private static long keyLongL;
    private static long keyLongM;
    private static int inboundFlag;
    private static int siteIndexO;
    private static long keyLongP;
    private static long keyLongQ;
    private static int siteMaskR;
    private static int siteMaskS;
    private static long keyLongT;
    private static int siteMaskU;
    private static int siteMaskV;
    private static long keyLongW;
    private static int zlibLevel;
    private static int siteIndexY;
    private static long keyLongZ;
    private static long keyLongAa;
    private static int outboundFlag;

    final ServerContext context;

    PipelineInitializer(ServerContext context) {
        this.context = context;
    }

    @Override
    public void initChannel(@Nonnull Channel channel) {
        AntiBotHandler handler = new AntiBotHandler(context);
        channel.pipeline()
                .addLast(site7(siteIndexA & allBitsMask, keyLongD), new ReadTimeoutHandler(readTimeoutSeconds))
                .addLast(site6(siteMaskF & siteMaskG, keyLongH), new VarIntFrameDecoder())
                .addLast(site5(siteIndexI, keyLongJ), context.channelHandler())
                .addLast(site4(siteIndexK, keyLongL ^ keyLongM), new PacketDecoder(handler, inboundFlag != 0))
                .addLast(site3(siteIndexO, keyLongP ^ keyLongQ), handler)
                .addLast(site2(siteMaskR & siteMaskS, keyLongT), VarIntLengthEncoder.INSTANCE)
                .addLast(site1(siteMaskU & siteMaskV, keyLongW), new JdkZlibEncoder(ZlibWrapper.ZLIB, zlibLevel))
                .addLast(site0(siteIndexY, keyLongZ ^ keyLongAa), new OutboundEncoder(handler, outboundFlag != 0));
    }

    static {
        siteIndexA = 0 >>> 73 | 0 << -73;
        keyLongD = Long.reverse(-1963011992700113785L);
        allBitsMask = -1 >>> 242 | -1 << ~242 + 1;
        readTimeoutSeconds = Integer.reverse(2013265920);
        siteMaskF = (1048576 >>> 180 | 1048576 << ~180 + 1) & ~0;
        siteMaskG = (-1 >>> 175 | -1 << -175) & ~0;
        keyLongH = Long.reverse(-1963011992700113785L);
        siteIndexI = (8 >>> 34 | 8 << -34) & ~0;
        keyLongJ = Long.reverse(-1963011992700113785L);
        siteIndexK = 393216 >>> 81 | 393216 << -81;
        keyLongL = Long.reverse(-8448195456113628025L);
        keyLongM = Long.reverse(7926335344172072960L);
        inboundFlag = (0 >>> 43 | 0 << ~43 + 1) & ~0;
        siteIndexO = 8192 >>> 171 | 8192 << ~171 + 1;
        keyLongP = Long.reverse(-8448195456113628025L);
        keyLongQ = Long.reverse(7926335344172072960L);
        siteMaskR = Integer.reverse(-1610612736);
        siteMaskS = (-1 >>> 34 | -1 << ~34 + 1) & ~0;
        keyLongT = Long.reverse(-1963011992700113785L);
        siteMaskU = Integer.reverse(1610612736);
        siteMaskV = (-1 >>> 170 | -1 << ~170 + 1) & ~0;
        keyLongW = Long.reverse(-1963011992700113785L);
        zlibLevel = (3 >>> 95 | 3 << -95) & ~0;
        siteIndexY = Integer.reverse(-536870912);
        keyLongZ = Long.reverse(-8448195456113628025L);
        keyLongAa = Long.reverse(7926335344172072960L);
        outboundFlag = Integer.reverse(0);
        decodedStringCount = Integer.reverse(268435456);
        encodedStringCount = (4194304 >>> 115 | 4194304 << ~115 + 1) & ~0;
        decodedStrings = new String[decodedStringCount];
        encodedStrings = new String[encodedStringCount];
        initStringTable();
    }

    // Bootstrap for the string call sites: links each one to the static method named "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PipelineInitializer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ExceptionMessageDecoder1.unscramble("", (byte) 55, 67),
                            PipelineInitializer.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(KeyStringDecoder.reveal("", (byte) 55, 69) + name
                    + KeyStrings.unscramble("", (byte) 55, 67) + type.toString(), e);
        }
    }

    private static void initStringTable() {
        try {
            desKeyBits = -2218899417168116911L;
            long encryptionKey = desKeyBits ^ 0x9e8a86e890954499L;
            Cipher des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (encryptionKey >>> 56);

            for (int byteIndex = 1; byteIndex < 8; byteIndex++) {
                keyBytes[byteIndex] = (byte) (encryptionKey << byteIndex * 8 >>> 56);
            }

            des.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            for (int batchIndex = 0; batchIndex < 1; batchIndex += 14) {
                switch (batchIndex) {
                    case 0:
                        encodedStrings[0] = KeyStrings.unmask("", (byte) 60, 68);
                        encodedStrings[1] = StringDecoderI.reveal("", (byte) 60, 69);
                        encodedStrings[2] = KeyStrings.restore("", (byte) 60, 70);
                        encodedStrings[3] = ExceptionMessageDecoder1.decode("", (byte) 60, 65);
                        encodedStrings[4] = StringDecoderC.unmask("", (byte) 60, 68);
                        encodedStrings[5] = KeyStringDecoder.decode("", (byte) 60, 65);
                        encodedStrings[6] = KeyStringDecoder.reveal("", (byte) 60, 69);
                        encodedStrings[7] = ExceptionMessageDecoder1.reveal("", (byte) 60, 69);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderNine.reveal("", (byte) 60, 69);
                        encodedStrings[1] = StringDecoderA2.unmask("", (byte) 60, 68);
                        encodedStrings[2] = StringCipherH.decrypt("", (byte) 60, 66);
                        encodedStrings[3] = StringDecoderH.reveal("", (byte) 60, 69);
                        encodedStrings[4] = ErrorStrings.unmask("", (byte) 60, 68);
                        encodedStrings[5] = StringCipherF.decrypt("", (byte) 60, 66);
                        encodedStrings[6] = ErrorMessages.restore("", (byte) 60, 70);
                        encodedStrings[7] = StringDecoder1.restore("", (byte) 60, 70);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoder4.decode("", (byte) 60, 65);
                        break;
                    case 4:
                        encodedStrings[0] = DescriptorDecoder.reveal("", (byte) 60, 69);
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Decrypts and caches a string table entry; the bootstrap finds this method by the name "a"
    private static String a(final int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long encryptionKey = seed ^ 118L ^ 0x9e8a86e890954499L;
        if (decodedStrings[index] == null) {
            Cipher des;
            SecretKeyFactory keyFactory;
            try {
                des = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(ArrayStringHelper.decrypt("", (byte) 66, 66));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (encryptionKey >>> 56);

            for (int byteIndex = 1; byteIndex < 8; ++byteIndex) {
                keyBytes[byteIndex] = (byte) (encryptionKey << byteIndex * 8 >>> 56);
            }

            des.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(des.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // Rethrows any throwable without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        T sneakyExceptionInstance = (T) throwable;
        throw sneakyExceptionInstance;
    }

    private static String site0(int siteIndex, long callSiteKey) {
        CallSiteCache cache = CallSiteCache.cells.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "", stringIntType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(0, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(siteIndex, callSiteKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cells.get(1);
        if (cache == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                cache = CallSiteCache.keep(1, lookup.findStatic(PipelineInitializer.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cache = CallSiteCache.keep(1, (Object) null, CallSiteCache.failure(e));
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(1, (Object) null, linkageError);
            }
        }

        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class,
                MethodType.class});
    }

    private static MethodType stringIntType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static String site1(int siteIndex, long callSiteKey) {
        CallSiteCache cache = CallSiteCache.cells.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "", stringIntType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(2, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(siteIndex, callSiteKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String site2(int siteIndex, long callSiteKey) {
        CallSiteCache cache = CallSiteCache.cells.get(3);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "", stringIntType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(3, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(siteIndex, callSiteKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String site3(int siteIndex, long callSiteKey) {
        CallSiteCache cache = CallSiteCache.cells.get(4);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "", stringIntType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(4, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(siteIndex, callSiteKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String site4(int siteIndex, long callSiteKey) {
        CallSiteCache cache = CallSiteCache.cells.get(5);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "", stringIntType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(5, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(siteIndex, callSiteKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String site5(int siteIndex, long callSiteKey) {
        CallSiteCache cache = CallSiteCache.cells.get(6);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "", stringIntType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(6, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(siteIndex, callSiteKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String site6(int siteIndex, long callSiteKey) {
        CallSiteCache cache = CallSiteCache.cells.get(7);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "", stringIntType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(7, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(siteIndex, callSiteKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    private static String site7(int siteIndex, long callSiteKey) {
        CallSiteCache cache = CallSiteCache.cells.get(8);
        if (cache == null) {
            try {
                cache = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(),
                        MethodHandles.lookup(),
                        "", stringIntType()), null);
            } catch (LinkageError linkageError) {
                cache = CallSiteCache.keep(8, null, linkageError);
            }
        }

        try {
            return (String) ((CallSite) cache.get()).getTarget().invokeExact(siteIndex, callSiteKey);
        } catch (Throwable throwable) {
            throw CallSiteCache.pass(throwable);
        }
    }

    // Holds the linked call sites and bootstrap handle, or the error raised while linking them
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(9);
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
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 ||
                        bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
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

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.compression.JdkZlibDecoder;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

@SuppressWarnings("NullableProblems")
class ChannelPipelineInitializer extends ChannelInitializer<Channel> {
    final AntiBotService settings;

    ChannelPipelineInitializer(AntiBotService settings) {
        this.settings = settings;
    }

    @Override
    public void initChannel(@Nonnull Channel channel) {
        AntiBotHandler antiBotHandler = new AntiBotHandler(settings);

        ChannelPipeline pipeline = channel.pipeline();

        pipeline.addLast(
                stringSite7(handlerIndexTimeout, cipherKeyHigh ^ cipherKeyLow),
                new ReadTimeoutHandler(readTimeoutSeconds)
        );

        pipeline.addLast(
                stringSite6(handlerIndexDecoder, keyPartG ^ keyPartH),
                new VarIntFrameDecoder()
        );

        pipeline.addLast(
                stringSite5(handlerIndexZlib, keyPartJ ^ keyPartK),
                new JdkZlibDecoder(ZlibWrapper.ZLIB)
        );

        pipeline.addLast(
                stringSite4(handlerIndexCompression, keyPartM),
                new PacketDecoder(antiBotHandler, handlerIndexFlag != 0)
        );

        pipeline.addLast(
                stringSite3(handlerIndexInbound, keyPartP ^ keyPartQ),
                antiBotHandler
        );

        pipeline.addLast(
                stringSite2(handlerIndexStrings, keyPartS),
                VarIntFrameEncoder.INSTANCE
        );

        pipeline.addLast(
                stringSite1(handlerIndexEncoder, keyPartU),
                new JdkZlibEncoder(ZlibWrapper.ZLIB, compressionLevel)
        );

        pipeline.addLast(
                stringSite0(bitMaskBase & allBits, keyPartY),
                new PacketOutboundHandler(antiBotHandler, flagBits != 0)
        );
    }

    private static int handlerIndexTimeout = Integer.reverse(0);

    private static int handlerIndexDecoder = Integer.reverse(Integer.MIN_VALUE);
    private static long keyPartG = Long.reverse(1911884284792395509L);
    private static long keyPartH = Long.reverse(-5620492334958379008L);

    private static int handlerIndexZlib = Integer.reverse(1 << 30);

    private static long keyPartJ = Long.reverse(1911884284792395509L);
    private static long keyPartK = Long.reverse(-5620492334958379008L);

    private static int handlerIndexCompression = (6144 >>> 107 | 6144 << ~107 + 1) & ~0;
    private static long keyPartM = Long.reverse(-6302681435531389195L);

    private static int handlerIndexFlag = 0;

    private static int readTimeoutSeconds = (983040 >>> 111 | 983040 << ~111 + 1) & ~0;

    private static int handlerIndexInbound = Integer.reverse(1 << 29);
    private static long keyPartP = Long.reverse(1911884284792395509L);
    private static long keyPartQ = Long.reverse(-5620492334958379008L);

    private static int handlerIndexStrings = Integer.reverse(-1610612736);
    private static long keyPartS = Long.reverse(-6302681435531389195L);

    private static int handlerIndexEncoder = 1610612736 >>> 60 | 1610612736 << ~60 + 1;
    private static long keyPartU = Long.reverse(-6302681435531389195L);

    private static int compressionLevel = 49152 >>> 109 | 49152 << ~109 + 1;

    private static long keyPartY = Long.reverse(-6302681435531389195L);

    private static int decodedStringsSize = Integer.reverse(268435456);
    private static int encryptedStringsSize = (16777216 >>> 149 | 16777216 << -149) & ~0;

    private static String[] decodedStrings = new String[decodedStringsSize];
    private static String[] encryptedStrings = new String[encryptedStringsSize];

    static {
        initEncryptedStrings();
    }

    // Looked up by name from the call site bootstrap; decrypts the string at the given index once and caches it.
    private static String a(int index, long keyPart) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long cipherKey = keyPart ^ 0x4dL ^ 0x17599d69237c1011L;

        if (decodedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory factory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageTextV.decodeMessage("", (byte) 98, 68));
            }

            // Key bytes are the big-endian bytes of the derived key
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) (cipherKey << (k * 8) >>> 56);
            }

            SecretKey desKey = factory.generateSecret(new DESKeySpec(keyBytes));
            desCipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));

            decodedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(
                    encryptedStrings[index]
            )), StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static long cipherKeyHigh = Long.reverse(1911884284792395509L);

    private static long cipherKeyLow = Long.reverse(-5620492334958379008L);

    private static int bitMaskBase = Integer.reverse(~0x1FFFFFFF);
    private static long cipherSeed;

    private static int flagBits = 0 & ~0x0;

    private static int allBits = Integer.reverse(~0x0);

    private static void initEncryptedStrings() {
        try {
            cipherSeed = -5806321374905101992L;
            long cipherKey = cipherSeed ^ 0x17599d69237c1011L;

            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (cipherKey >>> 56);
            for (int k = 1; k < 8; ++k) {
                keyBytes[k] = (byte) (cipherKey << (k * 8) >>> 56);
            }

            SecretKey desKey = factory.generateSecret(new DESKeySpec(keyBytes));
            desCipher.init(Cipher.DECRYPT_MODE, desKey, new IvParameterSpec(new byte[8]));

            for (int index = 0, max = 1; index < max; index++) {
                switch (index) {
                    case /* 0x0 */ 0:
                        encryptedStrings[0] = MessageTextG.decode("", (byte) 58, 65);
                        encryptedStrings[1] = StringDecoderL.decode("", (byte) 58, 65);
                        encryptedStrings[2] = StringDecoderD2.decodeText("", (byte) 58, 66);
                        encryptedStrings[3] = ChannelDecoder.decodeMessage("", (byte) 58, 68);
                        encryptedStrings[4] = DescriptorDecoder.decode("", (byte) 58, 65);
                        encryptedStrings[5] = ChannelDecoder.decodeString("", (byte) 58, 67);
                        encryptedStrings[6] = LiteralDecoderSeven.decodeText("", (byte) 58, 66);
                        encryptedStrings[7] = MessageTextG.decodeEntry("", (byte) 58, 69);
                        break;
                    case /* 0x1 */ 1:
                        encryptedStrings[0] = CipherDecoder.decodeText("", (byte) 58, 66);
                        encryptedStrings[1] = MessageTextK.decodeText("", (byte) 58, 66);
                        encryptedStrings[2] = ChannelDecoder.decodeLiteral("", (byte) 58, 70);
                        encryptedStrings[3] = LiteralDecoderNine.decodeEntry("", (byte) 58, 69);
                        encryptedStrings[4] = LiteralDecoderOne.decodeEntry("", (byte) 58, 69);
                        encryptedStrings[5] = StringDecoderA.decodeMessage("", (byte) 58, 68);
                        encryptedStrings[6] = StringDecoderJ.decodeMessage("", (byte) 58, 68);
                        encryptedStrings[7] = StringDecoderJ.decodeMessage("", (byte) 58, 68);
                        break;
                    case /* 0x2 */ 2:
                        encryptedStrings[0] = ChannelDecoder.decodeEntry("", (byte) 58, 69);
                        break;
                    case /* 0x4 */ 4:
                        encryptedStrings[0] = ErrorMessages.decodeText("", (byte) 58, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    // Binds a string call site to the decrypting method a(int, long)
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ChannelPipelineInitializer.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(MethodTypeText.decodeLiteral("", (byte) 99, 70),
                            ChannelPipelineInitializer.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LiteralDecoderSeven.decodeLiteral("", (byte) 99, 70) + name
                    + StringDecoderD2.decodeString("", (byte) 99, 67) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        @SuppressWarnings("unchecked") T rethrow = (T) thrown;
        throw rethrow;
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int slot, Object value, LinkageError error) {
            CallSiteLinkage wrapped = new CallSiteLinkage(value, error);
            cells.compareAndSet(slot, null, wrapped);
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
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
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object descriptor = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(descriptor);
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                error = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(e.getMessage());
            }
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            @SuppressWarnings("unchecked") T rethrow = (T) t;
            throw rethrow;
        }
    }

    private static String stringSite0(int ref, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(ref, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                MethodHandle descriptor = MethodHandles.lookup().findStatic(ChannelPipelineInitializer.class, "", bootstrapType());
                linkage = CallSiteLinkage.keep(1, descriptor, null);
            } catch (ReflectiveOperationException e) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[] { MethodHandles.Lookup.class, String.class, MethodType.class });
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[] { int.class, long.class });
    }

    private static String stringSite1(int ref, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(ref, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite2(int ref, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(3);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(ref, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite3(int ref, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(4);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(ref, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite4(int ref, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(5);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(ref, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite5(int ref, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(6);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(ref, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite6(int ref, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(7);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(ref, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String stringSite7(int ref, long key) {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(8);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError e) {
                linkage = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) linkage.get()).getTarget().invokeExact(ref, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }
}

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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class PipelineInitializer2 extends ChannelInitializer<Channel> {

    private static long keyMaskD = 3602879701896396800L;
    private static long keyMaskA = -8322682407239483753L;
    private static long keyMaskB = -4719802705343086953L;
    private static long keyMaskE = 3602879701896396800L;
    private static long keyMaskC = -8322682407239483753L;
    private static int frameLimit = 1073741824;
    private static long keyMaskF = 3602879701896396800L;
    private static int bufferSize = 33554432;
    private static long keyMaskG = -8322682407239483753L;
    final AntiBotConnector connectionManager;
    private static long keyMaskH = 3602879701896396800L;
    private static String[] encryptedStrings;
    private static int readTimeoutSeconds = 2013265920;
    private static int maxFrameLength = 0;
    private static int stringIndexBase = 1;
    private static long keyCipherText;
    private static long keyMaskM = -4719802705343086953L;
    private static long keyMaskI = 3602879701896396800L;
    private static int encoderFlag = 0;
    private static int compressionEnabled = 0;
    private static int decoderMaxSize = 229376;
    private static int compressionLevel = 1610612736;
    private static int encryptedStringCount = 201326592;
    private static String[] decryptedStrings;
    private static long keyMaskN = 3602879701896396800L;
    private static int stringIndexMask = -1;
    private static int compressionWindow = 1610612736;
    private static long keyMaskK = -8322682407239483753L;
    private static long keyMaskL = -8322682407239483753L;
    private static int stringCount = 268435456;
    private static int stringCacheSize = 2048;
    private static int keyMaskO = -1610612736;
    private static long keyMaskJ = -8322682407239483753L;

    static {
        keyMaskE = Long.reverse(keyMaskE);
        frameLimit = Integer.reverse(frameLimit);
        maxFrameLength = maxFrameLength >>> 187 | maxFrameLength << -187;
        keyMaskI = Long.reverse(keyMaskI);
        keyMaskN = Long.reverse(keyMaskN);
        keyMaskB = Long.reverse(keyMaskB);
        keyMaskC = Long.reverse(keyMaskC);
        encryptedStringCount = encryptedStringCount >>> 26 | encryptedStringCount << -26;
        keyMaskM = Long.reverse(keyMaskM);
        keyMaskO = Integer.reverse(keyMaskO);
        stringIndexBase = stringIndexBase >>> 128 | stringIndexBase << -128;
        compressionLevel = Integer.reverse(compressionLevel);
        stringCacheSize = stringCacheSize >>> 168 | stringCacheSize << ~168 + 1;
        stringCount = Integer.reverse(stringCount);
        keyMaskK = Long.reverse(keyMaskK);
        encoderFlag = encoderFlag >>> 222 | encoderFlag << ~222 + 1;
        compressionWindow = Integer.reverse(compressionWindow);
        keyMaskG = Long.reverse(keyMaskG);
        keyMaskA = Long.reverse(keyMaskA);
        stringIndexMask = Integer.reverse(stringIndexMask);
        decoderMaxSize = decoderMaxSize >>> 239 | decoderMaxSize << -239;
        keyMaskD = Long.reverse(keyMaskD);
        keyMaskL = Long.reverse(keyMaskL);
        keyMaskH = Long.reverse(keyMaskH);
        compressionEnabled = Integer.reverse(compressionEnabled);
        readTimeoutSeconds = Integer.reverse(readTimeoutSeconds);
        bufferSize = (bufferSize >>> 183 | bufferSize << -183) & ~0;
        keyMaskF = Long.reverse(keyMaskF);
        keyMaskJ = Long.reverse(keyMaskJ);
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[stringCacheSize];
        initStrings();
    }

    // Bootstrap: binds each call site to the static method named "a" of this class
    private static Object makeCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(PipelineInitializer2.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoderE.fifthString("", (byte) 103, 69), PipelineInitializer2.class.getClassLoader())).asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderI.fifthString("", (byte) 103, 69) + name + DescriptorDecoder2.secondString("", (byte) 103, 66) + type.toString(), e);
        }
    }

    public void initChannel(@Nonnull Channel channel) {
        Connection2 connection = new Connection2(this.connectionManager);
        ChannelPipeline pipeline = channel.pipeline();
        pipeline.addLast(linkSite7(maxFrameLength, keyMaskG ^ keyMaskH), new ReadTimeoutHandler(readTimeoutSeconds))
                .addLast(linkSite6(stringIndexBase & stringIndexMask, keyMaskB), new VarIntFrameDecoder())
                .addLast(linkSite5(frameLimit, keyMaskJ ^ keyMaskF), new JdkZlibDecoder(ZlibWrapper.ZLIB))
                .addLast(linkSite4(encryptedStringCount, keyMaskC ^ keyMaskN), new AntiBotDecoder(connection, compressionEnabled != 0))
                .addLast(linkSite3(bufferSize, keyMaskA ^ keyMaskI), connection)
                .addLast(linkSite2(keyMaskO, keyMaskL ^ keyMaskE), VarIntLengthEncoder.INSTANCE)
                .addLast(linkSite1(compressionLevel, keyMaskM), new JdkZlibEncoder(ZlibWrapper.ZLIB, compressionWindow))
                .addLast(linkSite0(decoderMaxSize, keyMaskK ^ keyMaskD), new PacketEncoderHandler(connection, encoderFlag != 0));
    }

    PipelineInitializer2(AntiBotConnector connectionManager) {
        this.connectionManager = connectionManager;
    }

    // Looked up by its name "a" in makeCallSite; decrypts and caches the string at the given index
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 76L;
        key ^= 0x5614c6892b9cdf9L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderQ.sixthString("", (byte) 22, 70));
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

    // Fills the table of encrypted strings
    private static void initStrings() {
        try {
            keyCipherText = -1621550624822264271L;
            long key = keyCipherText ^ 0x5614c6892b9cdf9L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((int) (key << i * 8 >>> 56));
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            byte count = 1;

            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encryptedStrings[0] = StringDecoderC3.sixthString("", (byte) 21, 70);
                        encryptedStrings[1] = StringDecoder10.thirdString("", (byte) 21, 67);
                        encryptedStrings[2] = StringDecryptorF.fifthString("", (byte) 21, 69);
                        encryptedStrings[3] = StringDecoderD.secondString("", (byte) 21, 66);
                        encryptedStrings[4] = StringDecoderB.firstString("", (byte) 21, 65);
                        encryptedStrings[5] = StringDecryptorP.fifthString("", (byte) 21, 69);
                        encryptedStrings[6] = StringDecryptorF.sixthString("", (byte) 21, 70);
                        encryptedStrings[7] = StringDecoderB.fourthString("", (byte) 21, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderB.thirdString("", (byte) 21, 67);
                        encryptedStrings[1] = DescriptorDecoder.sixthString("", (byte) 21, 70);
                        encryptedStrings[2] = StringDecoderI.fourthString("", (byte) 21, 68);
                        encryptedStrings[3] = StringDecryptorP.thirdString("", (byte) 21, 67);
                        encryptedStrings[4] = DescriptorDecoder.secondString("", (byte) 21, 66);
                        encryptedStrings[5] = StringDecoderE.fifthString("", (byte) 21, 69);
                        encryptedStrings[6] = StringDecoderE.fourthString("", (byte) 21, 68);
                        encryptedStrings[7] = CipherStringDecoderC.thirdString("", (byte) 21, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderQ.firstString("", (byte) 21, 65);
                        break;
                    case 3:
                    default:
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderI.fifthString("", (byte) 21, 69);
                }
            }

        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String linkSite0(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PipelineInitializer2.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String linkSite1(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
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

    private static String linkSite2(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(3, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(3, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite3(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(4, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(4, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite4(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(5, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(5, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite5(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(6, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(6, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite6(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(7, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(7, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static String linkSite7(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(8, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(8, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<PipelineInitializer2.CallSiteLinkage> cells = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static PipelineInitializer2.CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new PipelineInitializer2.CallSiteLinkage(value, error));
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
            Object made;
            try {
                made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }

            return made;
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
}

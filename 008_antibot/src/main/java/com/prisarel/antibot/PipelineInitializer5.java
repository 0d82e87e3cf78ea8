package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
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

class PipelineInitializer5 extends ChannelInitializer<Channel> {

    final ServerConnector settings;

    PipelineInitializer5(ServerConnector settings) {
        this.settings = settings;
    }

    @Override
    public void initChannel(@Nonnull Channel channel) {

        // create the connection handler
        ConnectionHandler5 connectionHandler = new ConnectionHandler5(settings);

        //  ┌----------------------------┐
        //  |          pipeline          |
        //  ├----------------------------┤
        //  |       0. read timeout      |
        //  |        1. vi-decoder       |
        //  |      2. zlib-decoder       |
        //  |      3. packet decoder     |
        //  |      4. connection         |
        //  |        5. vi-encoder       |
        //  |      6. zlib-encoder       |
        //  |   7. packet processor      |
        //  └----------------------------┘

        channel.pipeline()
                .addLast(handlerName7(timeoutHandlerId, timeoutNameSeed ^ timeoutNameKey),
                        new ReadTimeoutHandler(readTimeoutSeconds))
                .addLast(handlerName6(encoderId, encoderNameSeedA ^ encoderNameKey),
                        new VarIntFrameDecoder())
                .addLast(handlerName5(decoderId, decoderNameSeed ^ decoderNameKey),
                        new JdkZlibDecoder(ZlibWrapper.ZLIB))
                .addLast(handlerName4(limiterId, limiterNameSeed ^ limiterNameKey),
                        new PacketDecoder4(connectionHandler, limiterEnabled != 0))
                .addLast(handlerName3(settingsId, settingsNameSeed),
                        connectionHandler)
                .addLast(handlerName2(processorIdBase & processorIdMask, processorNameSeed),
                        VarIntLengthEncoder5.INSTANCE)
                .addLast(handlerName1(zlibEncoderId, zlibEncoderNameSeed ^ zlibEncoderNameKey),
                        new JdkZlibEncoder(ZlibWrapper.ZLIB, compressionLevel))
                .addLast(handlerName0(lastHandlerIdBase & lastHandlerIdMask, lastHandlerNameSeed),
                        new PacketProcessor(connectionHandler, processorEnabled != 0));
    }

    static int timeoutHandlerId = (0 >>> 172 | 0 << ~172 + 1) & ~0;
    static long timeoutNameSeed = Long.reverse(-1540216790200551606L);
    static long timeoutNameKey = Long.reverse(3602879701896396800L);

    static int readTimeoutSeconds = Integer.reverse(2013265920);

    static int encoderId = (268435456 >>> 252 | 268435456 << ~252 + 1) & ~0;
    static long encoderNameSeedA = Long.reverse(-1540216790200551606L);
    static long encoderNameKey = Long.reverse(3602879701896396800L);

    static int decoderId = (2097152 >>> 52 | 2097152 << ~52 + 1) & ~0;
    static long decoderNameSeed = Long.reverse(-1540216790200551606L);
    static long decoderNameKey = Long.reverse(3602879701896396800L);

    static int limiterId = Integer.reverse(-1073741824);
    static long limiterNameSeed = Long.reverse(-1540216790200551606L);
    static long limiterNameKey = Long.reverse(3602879701896396800L);

    static int limiterEnabled = 0 >>> 76 | 0 << -76;

    static int settingsId = Integer.reverse(536870912);
    static long settingsNameSeed = Long.reverse(-2837253482883254454L);

    static int processorIdBase = Integer.reverse(-1610612736);
    static int processorIdMask = (-1 >>> 19 | -1 << ~19 + 1) & ~0;
    static long processorNameSeed = Long.reverse(-2837253482883254454L);

    static int zlibEncoderId = (3072 >>> 9 | 3072 << ~9 + 1) & ~0;
    static long zlibEncoderNameSeed = Long.reverse(-1540216790200551606L);
    static long zlibEncoderNameKey = Long.reverse(3602879701896396800L);

    static int compressionLevel = (1536 >>> 136 | 1536 << -136) & ~0;

    static int lastHandlerIdBase = Integer.reverse(-536870912);
    static int lastHandlerIdMask = Integer.reverse(-1);
    static long lastHandlerNameSeed = Long.reverse(-2837253482883254454L);

    static int processorEnabled = (0 >>> 61 | 0 << ~61 + 1) & ~0;
    static int decryptedStringCount = Integer.reverse(268435456);
    static int encryptedStringCount = Integer.reverse(268435456);
    static String[] decryptedStrings = new String[decryptedStringCount];
    static String[] encryptedStrings = new String[encryptedStringCount];
    static long stringKeySeed;

    static {
        initStringTables();
    }

    // string decryption
    private static String a(int stringId, long verificationKey)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException,
            BadPaddingException, IllegalBlockSizeException {
        long keyCode = verificationKey ^ 0x4cL ^ 0xbdb9c0f1c3986150L;
        if (decryptedStrings[stringId] != null) // return string from cache if it exists
            return decryptedStrings[stringId];

        // init cipher for string decryption
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decode("", (byte) 112, 66));
        }
        byte[] decryptionKey = new byte[8];
        decryptionKey[0] = (byte) (keyCode >>> 56);
        for (int i0 = 1; i0 < 8; ++i0)
            decryptionKey[i0] = (byte) (keyCode << i0 * 8 >>> 56);
        cipher.init(Cipher.DECRYPT_MODE,
                factory.generateSecret(new DESKeySpec(decryptionKey)),
                new IvParameterSpec(new byte[8]));

        // decrypt the string
        decryptedStrings[stringId] = new String(
                cipher.doFinal(Base64.getDecoder()
                        .decode(encryptedStrings[stringId])),
                StandardCharsets.UTF_8
        );
        return decryptedStrings[stringId];
    }

    private static void initStringTables() {
        try {
            stringKeySeed = 5975996307493356887L;
            long keyCode = stringKeySeed
                    ^ 0xbdb9c0f1c3986150L;

            // init cipher for string decryption
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {},
                    StandardCharsets.UTF_8));
            byte[] decryptionKey = new byte[8]; // key for string decryption
            decryptionKey[0] = (byte) (keyCode >>> 56);
            for (int i0 = 1; i0 < 8; ++i0)
                decryptionKey[i0] = (byte) (keyCode << i0 * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE,
                    factory.generateSecret(new DESKeySpec(decryptionKey)),
                    new IvParameterSpec(new byte[8]));

            // fill the encrypted string table; only the first group is used
            int groupCount = 1;
            for (int i2 = 0; i2 < groupCount; ++i2) {
                switch (i2) {
                    case 0: { // group 0
                        encryptedStrings[0] = CountDecoder.decode("", (byte) 74, 68);
                        encryptedStrings[1] = MessageDecoderH.decode("", (byte) 74, 70);
                        encryptedStrings[2] = ChatStrings.decode("", (byte) 74, 65);
                        encryptedStrings[3] = StringDecoder10.decode("", (byte) 74, 68);
                        encryptedStrings[4] = Decoder2.decode("", (byte) 74, 66);
                        encryptedStrings[5] = Decoder11.decode("", (byte) 74, 67);
                        encryptedStrings[6] = BitDecoder.decode("", (byte) 74, 65);
                        encryptedStrings[7] = Decoder6.decode("", (byte) 74, 70);
                        break;
                    }
                    case 1: {  // group 1
                        encryptedStrings[0] = Decoder15.decode("", (byte) 74, 65);
                        encryptedStrings[1] = MessageDecoderF.decode("", (byte) 74, 69);
                        encryptedStrings[2] = DecryptorA.decode("", (byte) 74, 69);
                        encryptedStrings[3] = ChainDecoder.decode("", (byte) 74, 67);
                        encryptedStrings[4] = ChainDecoder.decode("", (byte) 74, 67);
                        encryptedStrings[5] = Decoder2.decode("", (byte) 74, 66);
                        encryptedStrings[6] = StringDecoder1.decode("", (byte) 74, 70);
                        encryptedStrings[7] = DecryptorA.decode("", (byte) 74, 69);
                        break;
                    }
                    case 2: {  // group 2
                        encryptedStrings[0] = Decoder4.decode("", (byte) 74, 67);
                        break;
                    }
                    case 4: {  // group 4
                        encryptedStrings[0] = StringDecoder7.decode("", (byte) 74, 66);
                        break;
                    }
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // bootstrap method for invokedynamic handling
    private static Object bootstrap(MethodHandles.Lookup lookup, String methodName, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PipelineInitializer5.class,
                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(Decoder10.decode("", (byte) 101, 66),
                            PipelineInitializer5.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ConfigStrings.decode("", (byte) 101, 66) + methodName +
                    CountDecoder.decodeText("", (byte) 101, 70) + type.toString(), e);
        }
    }

    // throws any throwable without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String handlerName0(int stringId, long verificationKey) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", handlerNameType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringId, verificationKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1,
                        MethodHandles.lookup().findStatic(PipelineInitializer5.class, "", bootstrapType()), null);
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

    private static MethodType handlerNameType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String handlerName1(int stringId, long verificationKey) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", handlerNameType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringId, verificationKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String handlerName2(int stringId, long verificationKey) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", handlerNameType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringId, verificationKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String handlerName3(int stringId, long verificationKey) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", handlerNameType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringId, verificationKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String handlerName4(int stringId, long verificationKey) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", handlerNameType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringId, verificationKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String handlerName5(int stringId, long verificationKey) {
        CallSiteCache linked = CallSiteCache.cells.get(6);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(6, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", handlerNameType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(6, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringId, verificationKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String handlerName6(int stringId, long verificationKey) {
        CallSiteCache linked = CallSiteCache.cells.get(7);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(7, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", handlerNameType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(7, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringId, verificationKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    private static String handlerName7(int stringId, long verificationKey) {
        CallSiteCache linked = CallSiteCache.cells.get(8);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(8, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", handlerNameType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCache.keep(8, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringId, verificationKey);
        } catch (Throwable thrown) {
            throw CallSiteCache.pass(thrown);
        }
    }

    // cached call site linkage
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells
                = new AtomicReferenceArray<>(9);
        final Object value;
        final LinkageError error;

        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteCache(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... info) {
            try {
                Object result = bootstrap.invokeWithArguments(info);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(info[2])) throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... info) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) info[2]).invoke(bootstrap.invokeWithArguments(info));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null ? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

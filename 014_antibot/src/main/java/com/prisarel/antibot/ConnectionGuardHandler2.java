package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ConnectionGuardHandler2 extends ConnectionGuardHandler {

    private static final long zeroInt = Long.reverse(-1206507116615174555L);

    private static final long encKeyC = Long.reverse(-3314649325744685056L);

    private static final long encKeyD = Long.reverse(-1206507116615174555L);

    private static final long encKeyE = Long.reverse(-3314649325744685056L);

    private static final int encIndexA = Integer.reverse(-1073741824);

    private static final int encIndexB = Integer.reverse(0);

    private static final int encIndexC = Integer.reverse(Integer.MIN_VALUE);

    private static final long encKeyF = Long.reverse(-1206507116615174555L);

    private static final long encKeyL = Long.reverse(-3314649325744685056L);

    private static final int encOffset = (67108864 >>> 217 | 67108864 << ~217 + 1) & ~0;

    private static final int encIndexD = Integer.reverse(0);

    private static final long encKeyJ = Long.reverse(-3314649325744685056L);

    private static final int zeroIndex = Integer.reverse(0);

    private static final int encLengthA = 8 >>> 131 | 8 << -131;

    private static final int acceptFlag = (1073741824 >>> 222 | 1073741824 << -222) & ~0;

    private static final int logIndex = Integer.reverse(0);

    private static final int encodedCount5 = Integer.reverse(1073741824);

    private static final long encKeyK = Long.reverse(-3314649325744685056L);

    private static final long encKeyG = Long.reverse(-1206507116615174555L);

    private static final int encIndexF = Integer.reverse(1610612736);

    private static final int cacheSize = 9437184 >>> 116 | 9437184 << -116;

    private static final long encSeedB = Long.reverse(4413985218343204453L);

    private static final int encIndexG = 4194304 >>> 182 | 4194304 << -182;

    private static final int encIndexH = 14 >>> 193 | 14 << -193;

    private static final long encSeedA = Long.reverse(4413985218343204453L);

    private static final int formatIndex = (0 >>> 65 | 0 << -65) & ~0;

    private static final long encKeyH = Long.reverse(-1206507116615174555L);

    private static final long encKeyI = Long.reverse(-1206507116615174555L);

    private static final int zeroIndexB = Integer.reverse(0);

    private static final int encIndexI = Integer.reverse(268435456);

    private static final long encKeyB = Long.reverse(-3314649325744685056L);

    private static final int encIndexE = Integer.reverse(536870912);

    private static final int emptyArgCount = Integer.reverse(0);

    private static final int encIndexJ = Integer.reverse(-1610612736);

    private static final long encSeedC = Long.reverse(4413985218343204453L);

    private static final int encodedSize = Integer.reverse(-1879048192);

    private static long desSeed;

    private static String[] decodedStrings2 = new String[cacheSize];

    private static String[] encodedStrings3 = new String[encodedSize];

    private static final Class<?> handlerClass;

    private static final MethodHandle setterHandle;

    static {
        initTables();
        Class loaded = null;
        MethodHandle handle = null;
        try {
            String[] names = new String[encodedCount5];
            names[encIndexB] = decodeSite0(encIndexA, encKeyD ^ encKeyE);
            names[encIndexG] = decodeSite1(encIndexE, encSeedA);
            loaded = SoundReflectionBridge.loadFirstClass(names);
            if (loaded == null) {
                throw new RuntimeException(decodeSite2(encIndexJ, encKeyG ^ encKeyK));
            }

            Field field = ReflectionHelper.findFieldByTypeAndIndex(loaded, SocketAddress.class, zeroIndexB);
            if (field == null) {
                throw new RuntimeException(decodeSite3(encIndexF, encSeedB) + loaded.getCanonicalName());
            }

            try {
                handle = MethodHandles.lookup().unreflectSetter(field);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(decodeSite4(encIndexH, encKeyI ^ encKeyB), e);
            }
        } catch (Exception e) {
            Logger2.logException(decodeSite5(encIndexI, encSeedC), e, new Object[emptyArgCount]);
        }
        handlerClass = loaded;
        setterHandle = handle;
    }

    // Bootstrap for the string call sites; binds them to the static method "a" below.
    private static Object linkSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(ConnectionGuardHandler2.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStringDecoder.decodeBravo("",
                    (byte) 103, 66), ConnectionGuardHandler2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(DescriptorDecoder2.decodeCharlie("",
                    (byte) 103, 67) + name + StringDecoderE3.decodeDelta("", (byte) 103, 68)
                    + type.toString(), e);
        }
    }

    @Override
    public boolean shouldBlock(ChannelHandlerContext ctx, InetSocketAddress rawAddress) {
        try {
            if (setterHandle != null) {
                ChannelPipeline pipeline = ctx.pipeline();
                Object targetHandler = null;

                for (Map.Entry<String, ChannelHandler> entry : pipeline) {
                    ChannelHandler ch = entry.getValue();

                    if (handlerClass.isAssignableFrom(ch.getClass())) {
                        targetHandler = entry.getValue();
                        break;
                    }
                }

                if (targetHandler == null) {
                    // No matching handler: log the pipeline's handler names instead
                    StringBuilder builder = new StringBuilder();
                    String fmt = decodeSite6(formatIndex, encKeyH ^ encKeyJ);

                    int i = logIndex;
                    for (String name : pipeline.toMap().keySet()) {
                        builder.append(decodeSite7(encIndexC, zeroInt ^ encKeyC));
                        Object[] args = new Object[encLengthA];
                        args[zeroIndex] = i++;
                        builder.append(String.format(fmt, args)).append(name);
                    }
                    Logger2.logMessage(decodeSite8(encOffset, encKeyF ^ encKeyL) + builder, new Object[encIndexD]);
                } else {
                    try {
                        setterHandle.bindTo(targetHandler).invokeExact((SocketAddress) rawAddress);
                    } catch (Throwable t) {
                        throw new Exception(t);
                    }
                }
            }
            return acceptFlag != 0;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public ConnectionGuardHandler2(Channel channel) {
        super(channel);
    }

    // Looked up by name from linkSite.
    private static String a(int encoded, long seed) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x4b ^ 0x5711ee004a193aeaL;

        if (decodedStrings2[encoded] == null) {
            Cipher c;
            SecretKeyFactory factory;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder13.decodeBravo("", (byte) 95, 66));
            }

            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                keyData[j] = (byte) (key << j * 8 >>> 56);
            }

            c.init(2, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            decodedStrings2[encoded] = new String(c.doFinal(Base64.getDecoder().decode(encodedStrings3[encoded])), StandardCharsets.UTF_8);
        }
        return decodedStrings2[encoded];
    }

    private static void initTables() {
        try {
            desSeed = -6453705618774195465L;
            long key = desSeed ^ 0x5711ee004a193aeaL;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (key << i * 8 >>> 56);
            }
            c.init(2, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));

            int rounds = 1;
            for (int i = 0; i < rounds; i++) {
                switch (i) {
                    case 0:
                        encodedStrings3[0] = DescriptorDecoder2.decodeEcho("", (byte) 117, 69);
                        encodedStrings3[1] = StringDecryptorE.decodeDelta("", (byte) 117, 68);
                        encodedStrings3[2] = ByteStringDecoder.decodeFoxtrot("", (byte) 117, 70);
                        encodedStrings3[3] = StringDecoderB.decodeFoxtrot("", (byte) 117, 70);
                        encodedStrings3[4] = StringDecoderA.decodeAlpha("", (byte) 117, 65);
                        encodedStrings3[5] = StringDecoderC.decodeCharlie("", (byte) 117, 67);
                        encodedStrings3[6] = StringDecoderE3.decodeFoxtrot("", (byte) 117, 70);
                        encodedStrings3[7] = StringDecoderB.decodeEcho("", (byte) 117, 69);
                        encodedStrings3[8] = StringDecoderE2.decodeEcho("", (byte) 117, 69);
                        break;
                    case 4:
                        encodedStrings3[0] = StringDecoder13.decodeEcho("", (byte) 117, 69);
                        break;
                    case 2:
                        encodedStrings3[0] = StringDecoder13.decodeDelta("", (byte) 117, 68);
                        break;
                    case 1:
                        encodedStrings3[0] = StringDecoderF2.decodeCharlie("", (byte) 117, 67);
                        encodedStrings3[1] = StringDecoderC3.decodeCharlie("", (byte) 117, 67);
                        encodedStrings3[2] = StringDecoderH.decodeCharlie("", (byte) 117, 67);
                        encodedStrings3[3] = MessageCodec.decodeAlpha("", (byte) 117, 65);
                        encodedStrings3[4] = StringDecoderC2.decodeEcho("", (byte) 117, 69);
                        encodedStrings3[5] = CaptchaStringDecoder.decodeAlpha("", (byte) 117, 65);
                        encodedStrings3[6] = StringDecoderE2.decodeCharlie("", (byte) 117, 67);
                        encodedStrings3[7] = StringDecoderC3.decodeDelta("", (byte) 117, 68);
                        encodedStrings3[8] = StringDecoderF2.decodeBravo("", (byte) 117, 66);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decodeSite0(int encoded, long seed) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(0);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(0, CallSiteLinkage.site(ConnectionGuardHandler2.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuardHandler2.stringSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(0, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(encoded, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage c = CallSiteLinkage.cells.get(1);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ConnectionGuardHandler2.class, "", ConnectionGuardHandler2.bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                c = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) c.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType stringSiteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String decodeSite1(int encoded, long seed) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(2);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(2, CallSiteLinkage.site(ConnectionGuardHandler2.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuardHandler2.stringSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(2, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(encoded, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite2(int encoded, long seed) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(3);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(3, CallSiteLinkage.site(ConnectionGuardHandler2.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuardHandler2.stringSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(3, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(encoded, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite3(int encoded, long seed) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(4);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(4, CallSiteLinkage.site(ConnectionGuardHandler2.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuardHandler2.stringSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(4, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(encoded, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite4(int encoded, long seed) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(5);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(5, CallSiteLinkage.site(ConnectionGuardHandler2.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuardHandler2.stringSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(5, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(encoded, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite5(int encoded, long seed) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(6);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(6, CallSiteLinkage.site(ConnectionGuardHandler2.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuardHandler2.stringSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(6, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(encoded, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite6(int encoded, long seed) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(7);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(7, CallSiteLinkage.site(ConnectionGuardHandler2.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuardHandler2.stringSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(7, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(encoded, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite7(int encoded, long seed) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(8);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(8, CallSiteLinkage.site(ConnectionGuardHandler2.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuardHandler2.stringSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(8, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(encoded, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static String decodeSite8(int encoded, long seed) {
        CallSiteLinkage c = CallSiteLinkage.cells.get(9);
        if (c == null) {
            try {
                c = CallSiteLinkage.keep(9, CallSiteLinkage.site(ConnectionGuardHandler2.bootstrapHandle(), MethodHandles.lookup(), "", ConnectionGuardHandler2.stringSiteType()), null);
            } catch (LinkageError e) {
                c = CallSiteLinkage.keep(9, null, e);
            }
        }
        try {
            return (String) ((CallSite) c.get()).getTarget().invokeExact(encoded, seed);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(10);

        final Object value;

        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object out = bootstrap.invokeWithArguments(args);
                if (!(out instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) out).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return out;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type()
                        .parameterType(0) == MethodHandles.Lookup.class) {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
                throw new BootstrapMethodError();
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
            throw (T) t;
        }
    }
}

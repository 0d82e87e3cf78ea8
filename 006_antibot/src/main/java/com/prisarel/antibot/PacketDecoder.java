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

    private final boolean copyStart;
    private final AbstractInboundHandler pluginHolder;
    private int frameSize = PacketDecoder.sizeA;

    public PacketDecoder(AbstractInboundHandler pluginHolder, boolean copyStart) {
        this.pluginHolder = pluginHolder;
        this.copyStart = copyStart;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf input, List<Object> results) {
        if (!ctx.channel().isActive()) {
            return;
        }
        LoginState loginState = pluginHolder.getHandler().getLoginState();
        PacketFactory factory = loginState.getFactory(copyStart);

        if (input.readableBytes() == 0) {
            return;
        }

        int packetId = PacketCodec.readVarInt(input);
        Packet2 packet = factory.create(packetId);
        packet.read(input, frameSize);

        if (input.isReadable()) {
            String packetName = packet.getClass().getSimpleName();
            throw new QuietException(PacketDecoder.decryptSite0(PacketDecoder.baseIndex, PacketDecoder.hitResult ^ PacketDecoder.keyA) + packetName + PacketDecoder.decryptSite1(PacketDecoder.maskA, PacketDecoder.keyC ^ PacketDecoder.keyD) + packetId + PacketDecoder.decryptSite2(PacketDecoder.offsetA & PacketDecoder.offsetB, PacketDecoder.keyE) + loginState + PacketDecoder.decryptSite3(PacketDecoder.offsetC, PacketDecoder.keyF) + factory + PacketDecoder.decryptSite4(PacketDecoder.offsetD, PacketDecoder.keyG ^ PacketDecoder.keyH) + input.readableBytes());
        }
        results.add(packet);
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    private static long hitResult;
    private static long keyA;
    private static int maskA;
    private static long keyC;
    private static long keyD;
    private static int offsetA;
    private static int offsetB;
    private static long keyE;
    private static int offsetC;
    private static long keyF;
    private static int offsetD;
    private static long keyG;
    private static long keyH;
    private static final int sizeA = Integer.reverse(-1610612736);
    private static final int sizeB = Integer.reverse(-1610612736);
    private static final int sizeC = Integer.reverse(-1610612736);
    private static String[] decryptedStrings = new String[sizeB];
    private static String[] encryptedStrings = new String[sizeC];
    private static long cipherKey;
    private static int baseIndex = (0 >>> 97 | 0 << ~97 + 1) & ~0;

    static {
        PacketDecoder.hitResult = Long.reverse(-1586640822131373690L);
        PacketDecoder.keyA = Long.reverse(-720575940379279360L);
        PacketDecoder.maskA = Integer.reverse(Integer.MIN_VALUE);
        PacketDecoder.keyC = Long.reverse(-1586640822131373690L);
        PacketDecoder.keyD = Long.reverse(-720575940379279360L);
        PacketDecoder.offsetA = 128 >>> 6 | 128 << ~6 + 1;
        PacketDecoder.offsetB = (-1 >>> 243 | -1 << -243) & ~0;
        PacketDecoder.keyE = Long.reverse(2304469255916734854L);
        PacketDecoder.offsetC = (-1073741824 >>> 158 | -1073741824 << ~158 + 1) & ~0;
        PacketDecoder.keyF = Long.reverse(2304469255916734854L);
        PacketDecoder.offsetD = 134217728 >>> 89 | 134217728 << ~89 + 1;
        PacketDecoder.keyG = Long.reverse(-1586640822131373690L);
        PacketDecoder.keyH = Long.reverse(-720575940379279360L);
        PacketDecoder.initStrings();
    }

    // Bootstrap for the string call sites: links them to the decryption method found by name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.unmask("",
                    (byte) 64, 67), PacketDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MessageStrings.decode("",
                    (byte) 64, 66) + name + LinkErrorStrings.unpack("", (byte) 64, 68)
                    + type.toString(), e);
        }
    }

    @SuppressWarnings("deprecation")
    private static String a(int id, long sessionKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        sessionKey ^= 111L ^ 0x5E9DEC50FCC5AFD4L;
        if (PacketDecoder.decryptedStrings[id] == null) {
            Cipher ciph;
            SecretKeyFactory skf;
            try {
                ciph = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[] { }, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderE.reveal("", (byte)0, 69));
            }
            byte[] passwd = new byte[8];
            passwd[0] = (byte) (sessionKey >>> 56 & 0xFF);
            for (int i = 1; i < 8; ++i) {
                passwd[i] = (byte) (sessionKey << (i * 8) >>> 56 & 0xFF);
            }
            ciph.init(2, skf.generateSecret(new DESKeySpec(passwd)), new IvParameterSpec(new byte[8]));
            PacketDecoder.decryptedStrings[id] = new String(ciph.doFinal(Base64.getDecoder().decode(PacketDecoder.encryptedStrings[id])), StandardCharsets.UTF_8);
        }
        return PacketDecoder.decryptedStrings[id];
    }

    @SuppressWarnings("deprecation")
    private static void initStrings() {
        PacketDecoder.cipherKey = 7031136359334600599L;
        long sessionKey = PacketDecoder.cipherKey ^ 0x5E9DEC50FCC5AFD4L;
        try {
            Cipher ciph = Cipher.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[] {  }, StandardCharsets.UTF_8));
            byte[] passwd = new byte[8];
            passwd[0] = (byte) (sessionKey >>> 56 & 0xFF);
            for (int i = 1; i < 8; ++i) {
                passwd[i] = (byte) (sessionKey << (i * 8) >>> 56 & 0xFF);
            }
            ciph.init(2, skf.generateSecret(new DESKeySpec(passwd)), new IvParameterSpec(new byte[8]));
            for (int i = 0, l = 1; i < l; ++i) {
                switch (i) {
                    case 0: {
                        PacketDecoder.encryptedStrings[0] = StringDecoderN.decode("", (byte)53, 66);
                        PacketDecoder.encryptedStrings[1] = MessageStrings.reveal("", (byte)53, 69);
                        PacketDecoder.encryptedStrings[2] = StringDecoder27.reveal("", (byte)53, 69);
                        PacketDecoder.encryptedStrings[3] = ErrorMessages.reveal("", (byte)53, 69);
                        PacketDecoder.encryptedStrings[4] = ConfigStringDecoder.decode("", (byte)53, 66);
                        break;
                    }
                    case 1: {
                        PacketDecoder.encryptedStrings[0] = StringDecoderC3.reveal("", (byte)53, 69);
                        PacketDecoder.encryptedStrings[1] = BlacklistTexts.unmask("", (byte)53, 67);
                        PacketDecoder.encryptedStrings[2] = MessageStrings.unmask("", (byte)53, 67);
                        PacketDecoder.encryptedStrings[3] = StringDecoderC2.restore("", (byte)53, 70);
                        PacketDecoder.encryptedStrings[4] = StringDecoderJ.reveal("", (byte)53, 69);
                        break;
                    }
                    case 2: {
                        PacketDecoder.encryptedStrings[0] = StringDecoderC2.unpack("", (byte)53, 68);
                        break;
                    }
                    case 4: {
                        PacketDecoder.encryptedStrings[0] = StringDecryptorH.reveal("", (byte)53, 69);
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptSite0(int encrypted, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encrypted, key);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static java.lang.invoke.MethodHandle bootstrapHandle() {
        CallSiteCache linked = CallSiteCache.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketDecoder.class, "", bootstrapMethodType()), null);
            } catch (ReflectiveOperationException failure) {
                linked = CallSiteCache.keep(1, null, CallSiteCache.failure(failure));
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(1, null, failure);
            }
        }
        return (java.lang.invoke.MethodHandle) linked.get();
    }

    private static MethodType bootstrapMethodType() {
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = new Class<?>[] {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int encrypted, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(2, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(2, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encrypted, key);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static String decryptSite2(int encrypted, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(3, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(3, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encrypted, key);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static String decryptSite3(int encrypted, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(4, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(4, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encrypted, key);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static String decryptSite4(int encrypted, long key) {
        CallSiteCache linked = CallSiteCache.cells.get(5);
        if (linked == null) {
            try {
                linked = CallSiteCache.keep(5, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError failure) {
                linked = CallSiteCache.keep(5, null, failure);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(encrypted, key);
        } catch (Throwable failure) {
            throw CallSiteCache.pass(failure);
        }
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(6);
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
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static Object constant(java.lang.invoke.MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error failure) {
                throw failure;
            } catch (Throwable failure) {
                throw new BootstrapMethodError(failure);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if (failure.getCause() instanceof LinkageError) {
                return (LinkageError) failure.getCause();
            }
            LinkageError adapted = new IncompatibleClassChangeError(failure.getMessage());
            if (failure instanceof IllegalAccessException) {
                adapted = new IllegalAccessError(failure.getMessage());
            }
            if (failure instanceof NoSuchMethodException) {
                adapted = new NoSuchMethodError(failure.getMessage());
            }
            if (failure instanceof NoSuchFieldException) {
                adapted = new NoSuchFieldError(failure.getMessage());
            }
            adapted.initCause(failure.getCause() == null ? failure : failure.getCause());
            return adapted;
        }

        static <T extends Throwable> RuntimeException pass(Throwable failure) throws T {
            throw (T) failure;
        }
    }

}

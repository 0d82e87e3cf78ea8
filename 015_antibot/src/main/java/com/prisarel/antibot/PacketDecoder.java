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

import lombok.Generated;

public class PacketDecoder extends ByteToMessageDecoder {
    private final boolean serverbound;
    private static int index2;
    private static int mask2;
    private static long key2;
    private static int mask0;
    private static int mask1;
    private static int index3;
    private static int index4;
    private static int cacheSize;
    private static int encryptedCount;
    private int frameLimit = PacketDecoder.defaultFrameLimit;
    private static long seed;
    private static long key0;
    private static long key3Mask;
    private static int index1;
    private static String[] decrypted;
    private static long key3Base;
    private static int index0 = Integer.reverse(0);
    private static long key4Mask;
    private static int defaultFrameLimit;
    private final AbstractLoginHandler connection;
    private static long key4Base;
    private static long key1;
    private static String[] encrypted;

    static {
        mask0 = Integer.reverse(-1);
        key0 = Long.reverse(4723232552796706087L);
        index1 = 268435456 >>> 60 | 268435456 << ~60 + 1;
        mask1 = Integer.reverse(-1);
        key1 = Long.reverse(4723232552796706087L);
        index2 = Integer.reverse(1073741824);
        mask2 = -1 >>> 246 | -1 << -246;
        key2 = Long.reverse(4723232552796706087L);
        index3 = -2147483647 >>> 63 | -2147483647 << -63;
        key3Base = Long.reverse(-6805982493271763673L);
        key3Mask = Long.reverse(-2305843009213693952L);
        index4 = Integer.reverse(536870912);
        key4Base = Long.reverse(-6805982493271763673L);
        key4Mask = Long.reverse(-2305843009213693952L);
        defaultFrameLimit = (393216 >>> 144 | 393216 << -144) & ~0;
        cacheSize = 41943040 >>> 215 | 41943040 << ~215 + 1;
        encryptedCount = 10 >>> 65 | 10 << ~65 + 1;
        decrypted = new String[cacheSize];
        encrypted = new String[encryptedCount];
        initStrings();
    }

    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
        if(!ctx.channel().isActive()) return;
        LoginCheck loginCheck = connection.getLoginCheck();
        AddressSource source = loginCheck.getSource();
        FrameReader reader = source.getReader(serverbound);
        if(buf.readableBytes() == 0) return;
        int packetId = PacketIO.readVarInt(buf);
        Packet packet = reader.createPacket(packetId);
        packet.read(buf, frameLimit);
        if (buf.isReadable()) {
            throw new QuietException(decryptSite0(index0 & mask0, key0)
                    + packet.getClass().getSimpleName()
                    + decryptSite1(index1 & mask1, key1) + packetId + decryptSite2(index2 & mask2, key2) + source
                    + decryptSite3(index3, key3Base ^ key3Mask) + reader
                    + decryptSite4(index4, key4Base ^ key4Mask) + buf.readableBytes());
        }
        out.add(packet);
    }

    @Generated
    public void setFrameLimit(int frameLimit) {
        this.frameLimit=frameLimit;
    }

    private static void initStrings() {
        try {
            seed = -1969690801565716091L;
            long key = seed ^ 0xd3c0e6347d23f1b7L;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int index = 1; index < 8; index++)
                keyBytes[index] = (byte) (int) (key << index * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            int rounds = 1;
            for (int round = 0; round < rounds; round++) {
                switch (round) {
                    case 0:
                        encrypted[0] = StringDecoderH.decodeD("", (byte) 115, 68);
                        encrypted[1] = ExceptionMessageDecoder1.decodeB("", (byte) 115, 66);
                        encrypted[2] = DigestStringHelper.decodeE("", (byte) 115, 69);
                        encrypted[3] = ErrorMessages.decodeD("", (byte) 115, 68);
                        encrypted[4] = StringDecoderH.decodeE("", (byte) 115, 69);
                        break;
                    case 1:
                        encrypted[0] = StringDecoder4.decodeF("", (byte) 115, 70);
                        encrypted[1] = DescriptorStrings.decodeD("", (byte) 115, 68);
                        encrypted[2] = ArrayStringHelper.decodeF("", (byte) 115, 70);
                        encrypted[3] = ArrayStringHelper.decodeF("", (byte) 115, 70);
                        encrypted[4] = ExceptionMessageDecoder1.decodeB("", (byte) 115, 66);
                        break;
                    case 2:
                        encrypted[0] = KeyStrings.decodeF("", (byte) 115, 70);
                        break;
                    case 4:
                        encrypted[0] = StringDecoder1.decodeC("", (byte) 115, 67);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @Generated
    public PacketDecoder(AbstractLoginHandler connection, boolean serverbound) {
        this.connection=connection;
        this.serverbound=serverbound;
    }

    // Decrypts and caches the string at the given index; looked up by name from the call sites.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 7L ^ 0xd3c0e6347d23f1b7L;
        if (decrypted[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorStrings.decodeC("", (byte) 69, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int position = 1; position < 8; position++)
                keyBytes[position] = (byte) (int) (desKey << position * 8 >>> 56);
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)),
                    new IvParameterSpec(new byte[8]));
            decrypted[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encrypted[index])), StandardCharsets.UTF_8);
        }
        return decrypted[index];
    }

    // Bootstrap that links a call site to the string decryptor.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(PacketDecoder.class, new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(DigestStringHelper.decodeE("", (byte) 108, 69),
                                    PacketDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(
                    DescriptorStrings.decodeF("", (byte) 108, 70) + name + CipherStringHelper.decodeB("", (byte) 108, 66)
                            + type.toString(),
                    e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSite0(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null)
            try {
                linked = CallSiteLinker.keep(0,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null)
            try {
                linked = CallSiteLinker.keep(1,
                        MethodHandles.lookup().findStatic(PacketDecoder.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = { int.class, long.class };
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSite1(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(2);
        if (linked == null)
            try {
                linked = CallSiteLinker.keep(2,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(2, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite2(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(3);
        if (linked == null)
            try {
                linked = CallSiteLinker.keep(3,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(3, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite3(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(4);
        if (linked == null)
            try {
                linked = CallSiteLinker.keep(4,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(4, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static String decryptSite4(int index, long key) {
        CallSiteLinker linked = CallSiteLinker.cells.get(5);
        if (linked == null)
            try {
                linked = CallSiteLinker.keep(5,
                        CallSiteLinker.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(5, null, error);
            }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinker.pass(thrown);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinker(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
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

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

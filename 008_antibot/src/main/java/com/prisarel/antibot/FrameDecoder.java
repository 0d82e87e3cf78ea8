package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

import io.netty.buffer.ByteBuf;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class FrameDecoder extends ByteToMessageDecoder {
    private static long    msgKey4A;
    private        int     protocolVersion;
    private        AbstractAuthHandler handler;
    private static long    msgKey2B;
    private static long    msgKey1A;
    private static long    msgKey0A;
    private static int     msgIndex3;
    private static long    keySeed;
    private static int     msgIndex0;
    private static int     msgIndex2;
    private static long    msgKey4B;
    private static int     msgIndex1;
    private static long    msgKey1B;
    private static String[] decodedStrings;
    private static long    msgKey3;
    private static int     encodedCount;
    private boolean clientbound;
    private static int     cacheSize;
    private static long    msgKey0B;
    private static int     msgIndex4;
    private static long    msgKey2A;
    private static int     msgIndexMask;
    private static int     spareValue;
    private static String[] encodedStrings;

    static {
        msgIndex0 = Integer.reverse(0);
        msgKey0A = Long.reverse(8707975880971740321L);
        msgKey0B = Long.reverse(864691128455135232L);
        msgIndex1 = Integer.reverse(Integer.MIN_VALUE);
        msgKey1A = Long.reverse(8707975880971740321L);
        msgKey1B = Long.reverse(864691128455135232L);
        msgIndex2 = Integer.reverse(1073741824);
        msgKey2A = Long.reverse(8707975880971740321L);
        msgKey2B = Long.reverse(864691128455135232L);
        msgIndex3 = Integer.reverse(-1073741824);
        msgIndexMask = (-1 >>> 143 | -1 << ~143 + 1) & ~0;
        msgKey3 = Long.reverse(8419745504820028577L);
        msgIndex4 = (4194304 >>> 244 | 4194304 << ~244 + 1) & ~0;
        msgKey4A = Long.reverse(8707975880971740321L);
        msgKey4B = Long.reverse(864691128455135232L);
        spareValue = (10485760 >>> 53 | 10485760 << ~53 + 1) & ~0;
        cacheSize = 81920 >>> 78 | 81920 << -78;
        encodedCount = Integer.reverse(-1610612736);
        decodedStrings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        try {
            initStrings();
        } catch (GeneralSecurityException error) {
            // rethrown unchanged, without wrapping
            throw Linkage.pass(error);
        }
    }

    protected void decode(ChannelHandlerContext e, ByteBuf byteBuf, List<Object> objects) {
        Channel channel = e.channel();
        if (channel.isActive()) {
            BotPhase phase = this.handler.getHandler().getPhase();
            PacketRegistry registry = phase.getRegistry(this.clientbound);
            if (byteBuf.readableBytes() != 0) {
                int packetId = VarIntReader.readVarInt(byteBuf);
                ByteWriter packet = registry.createPacket(packetId);
                packet.writeFirst(byteBuf, this.protocolVersion);
                if (byteBuf.isReadable()) {
                    throw new QuietException(firstLabel(msgIndex0, msgKey0A ^ msgKey0B) + packet.getClass().getSimpleName() + secondLabel(msgIndex1, msgKey1A ^ msgKey1B) + packetId + thirdLabel(msgIndex2, msgKey2A ^ msgKey2B) + phase + fourthLabel(msgIndex3 & msgIndexMask, msgKey3) + registry + fifthLabel(msgIndex4, msgKey4A ^ msgKey4B) + byteBuf.readableBytes());
                }

                objects.add(packet);
            }

        }
    }

    // Decrypts the encoded string at the given index once and caches it
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKey = key ^ 0x30L ^ 0xf24c692580afea1bL;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception error) {
                throw new RuntimeException(StringVault.decode("", (byte) 101, 70));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKey >>> 56);

            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) (desKey << position * 8 >>> 56);
            }

            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    // Bootstrap that links a call site to the string decryption method
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(FrameDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringStore.decode("", (byte) 93, 65), FrameDecoder.class.getClassLoader())).asType(type));
        } catch (Exception error) {
            throw new RuntimeException(StringVault.reveal("", (byte) 93, 69) + name + StringSource.decode("", (byte) 93, 69) + type.toString(), error);
        }
    }

    private static void initStrings() throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException {
        keySeed = -8852177380684391650L;
        long key = keySeed ^ 0xf24c692580afea1bL;
        Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);

        for (int position = 1; position < 8; ++position) {
            keyBytes[position] = (byte) (key << position * 8 >>> 56);
        }

        cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
        int rounds = 1;

        for (int round = 0; round < rounds; round++) {
            switch (round) {
                case 0:
                    encodedStrings[0] = StringBank.decode("", (byte) 35, 70);
                    encodedStrings[1] = StringPool.decode("", (byte) 35, 69);
                    encodedStrings[2] = StringShelf.decode("", (byte) 35, 68);
                    encodedStrings[3] = StringCache.decode("", (byte) 35, 67);
                    encodedStrings[4] = StringTable.decode("", (byte) 35, 65);
                    break;
                case 1:
                    encodedStrings[0] = StringChest.decode("", (byte) 35, 69);
                    encodedStrings[1] = StringBox.decode("", (byte) 35, 66);
                    encodedStrings[2] = StringShelf.reveal("", (byte) 35, 67);
                    encodedStrings[3] = StringBox.reveal("", (byte) 35, 65);
                    encodedStrings[4] = StringHold.decode("", (byte) 35, 69);
                    break;
                case 2:
                    encodedStrings[0] = StringRack.decode("", (byte) 35, 67);
                    break;
                case 4:
                    encodedStrings[0] = StringCrate.decode("", (byte) 35, 65);
                    break;
                default:
                    break;
            }
        }
    }

    private static String firstLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1, MethodHandles.lookup().findStatic(FrameDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType labelType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String secondLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String thirdLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(3);
        if (linked == null) {
            try {
                linked = Linkage.keep(3, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fourthLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(4);
        if (linked == null) {
            try {
                linked = Linkage.keep(4, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static String fifthLabel(int index, long key) {
        Linkage linked = Linkage.cells.get(5);
        if (linked == null) {
            try {
                linked = Linkage.keep(5, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", labelType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(5, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily links the call sites above and remembers either the result or the linkage failure
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(6);
        final Object value;
        final LinkageError error;

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new Linkage(value, error));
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

        // Rethrows any throwable without declaring it
        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String E(String text, int key, int mode) {
        return text;
    }

    /** A string-decoder method whose body is missing from the first commit: hands the text back unchanged. */
    public static String F(String text, int key, int mode) {
        return text;
    }
}

package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToMessageDecoder;

import java.io.IOException;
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
import java.util.zip.DataFormatException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class CompressionDecoder extends MessageToMessageDecoder<ByteBuf> {

    private static String[] decodedStrings;
    private static int varIntLimit;
    private final ZlibCodec zlibCodec = new ZlibCodec();
    private static int decodedCacheSize;
    private static long keySeed;
    private static int modeValue;
    private static int messageIndex;
    private static int encodedCacheSize;
    private static int logArgCount;
    private static String[] encodedStrings;
    private static int modeFlag = Integer.reverse(0);
    private static long messageKey;

    static {
        modeValue = Integer.reverse(0);
        varIntLimit = (167772160 >>> 121 | 167772160 << ~121 + 1) & ~0;
        messageIndex = Integer.reverse(0);
        messageKey = Long.reverse(4448186699908854205L);
        logArgCount = Integer.reverse(0);
        decodedCacheSize = Integer.reverse(Integer.MIN_VALUE);
        encodedCacheSize = Integer.reverse(Integer.MIN_VALUE);
        decodedStrings = new String[decodedCacheSize];
        encodedStrings = new String[encodedCacheSize];
        loadStrings();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> list) {
        int expectedUncompressedLength = BufferCodec.readVarIntLimited(buf, varIntLimit);
        if (expectedUncompressedLength == 0) {
            list.add(buf.retain());
        } else {
            ByteBuf nettyBuf = ctx.alloc().directBuffer();
            try {
                zlibCodec.inflate(buf, nettyBuf);
                if (nettyBuf.readableBytes() != expectedUncompressedLength) {
                    ctx.close();
                    return;
                }
                list.add(nettyBuf);
                nettyBuf = null;
            } catch (DataFormatException ignored) {
                ctx.close();
            } finally {
                if (nettyBuf != null) {
                    nettyBuf.release();
                }
            }
        }
    }

    // Bootstrap that links a call site to the string lookup method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CompressionDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorText.decode("",
                    (byte) 19, 68), CompressionDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorPrefix.decode("",
                    (byte) 19, 68) + name
                    + LinkErrorSuffix.decode("", (byte) 19, 69)
                    + type.toString(), e);
        }
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        zlibCodec.setMode(modeFlag != 0, modeValue);
    }

    // Decrypts and caches the string stored at the given index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x71L ^ 0x58eb04c1e7d269dbL;
        if (decodedStrings[index] == null) {
            Cipher desCipher;
            SecretKeyFactory keyFactory;
            try {
                desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("",
                        (byte) 91, 65));
            }
            byte[] decryptionKey = new byte[8];
            decryptionKey[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                decryptionKey[j] = (byte) (key << j * 8 >>> 56);
            }
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(decryptionKey)), new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(desCipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        zlibCodec.release();
    }

    private static void loadStrings() {
        try {
            keySeed = -4788182415635587635L;
            long key = keySeed ^ 0x58eb04c1e7d269dbL;
            Cipher desCipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] decryptionKey = new byte[8];
            decryptionKey[0] = (byte) (key >>> 56);
            for (int j = 1; j < 8; j++) {
                decryptionKey[j] = (byte) (key << j * 8 >>> 56);
            }
            desCipher.init(2, keyFactory.generateSecret(new DESKeySpec(decryptionKey)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = EncodedText.decode("",
                                (byte) 97, 68);
                        break;
                    case 1:
                        encodedStrings[0] = EncodedText.decodeVariant("",
                                (byte) 97, 67);
                        break;
                    case 2:
                        encodedStrings[0] = SpareText.decode("",
                                (byte) 97, 70);
                        break;
                    case 4:
                        encodedStrings[0] = ReserveText.decode("",
                                (byte) 97, 68);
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
    public CompressionDecoder() {
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (!(cause instanceof IOException)) {
            Logger2.error(messageSite(messageIndex, messageKey), cause, new Object[logArgCount]);
        }
        ctx.close();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Resolves the message through the bootstrapped call site
    private static String messageSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", messageType()), null);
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
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(CompressionDecoder.class, "", bootstrapType()),
                        null);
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

    private static MethodType messageType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(2);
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

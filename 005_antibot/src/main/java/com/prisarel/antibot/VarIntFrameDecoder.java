package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;
import io.netty.handler.codec.CorruptedFrameException;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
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

public class VarIntFrameDecoder extends ByteToMessageDecoder {

    private static final int MAX_FRAME_SIZE = Integer.reverse(256);
    private static final int MAX_VARINT_BYTES = 67108864 >>> 248 | 67108864 << -248;
    private static final int startIndex = 0 >>> 137 | 0 << -137 & ~0;

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        if (!ctx.channel().isActive()) {
            in.skipBytes(in.readableBytes());
            return;
        }

        in.markReaderIndex();
        for (int i = startIndex; i < MAX_VARINT_BYTES; ++i) {
            if (!in.isReadable()) {
                in.resetReaderIndex();
                return;
            }

            if (in.readByte() >= 0) {
                in.resetReaderIndex();

                int length = BufferCodec.readVarInt(in);
                if (length > MAX_FRAME_SIZE) {
                    throw new CorruptedFrameException(errorMessageA(lengthErrorIndex, lengthErrorKeyA ^ lengthErrorKeyB) + length);
                }

                if (in.readableBytes() < length) {
                    in.resetReaderIndex();
                    return;
                }

                ByteBuf frame = in.slice(in.readerIndex(), length).retain();
                in.skipBytes(length);
                out.add(frame);
                return;
            }
        }
        throw new CorruptedFrameException(errorMessageB(varIntErrorIndex, varIntErrorKeyA ^ varIntErrorKeyB));
    }

    private static       String[]   decryptedStrings;
    private static       String[]   encryptedStrings;
    private static       long       stringKey;
    private static       int        lengthErrorIndex;
    private static       long       lengthErrorKeyA;
    private static       long       lengthErrorKeyB;
    private static       int        varIntErrorIndex;
    private static       long       varIntErrorKeyA;
    private static       long       varIntErrorKeyB;
    private static       int        decryptedStringCount;
    private static       int        encryptedStringCount;

    private static void initStrings() {
        try {
            stringKey = -6388726944985810849L;
            long key = stringKey ^ 0xB1FB263351A1459EL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);

            int i = 1;
            while (true) {
                if (i >= 8) {

                    cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

                    int ix = 1;
                    for (int ixx = 0; ixx < ix; ixx++) {
                        switch (ixx) {
                            case 0:
                                encryptedStrings[0] = StringDecoderNine.decode("", (byte) 104, 68);
                                encryptedStrings[1] = Base64Decoder.unscramble("", (byte) 104, 66);
                                break;
                            case 1:
                                encryptedStrings[0] = MessageDecoder1.decode("", (byte) 104, 68);
                                encryptedStrings[1] = DecoderNine.unmask("", (byte) 104, 70);
                                break;
                            case 2:
                                encryptedStrings[0] = DecoderFive.decode("", (byte) 104, 68);
                                break;
                            case 3:
                                continue;
                            case 4:
                                encryptedStrings[0] = StringDecoderNine.decrypt("", (byte) 104, 65);
                            default:
                                continue;
                        }
                    }
                    return;
                }

                keyBytes[i] = (byte) ((key << (i * 8)) >>> 56);
                ++i;
            }
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    // Decrypts the string at the given index once and caches it.
    private static String a(int index, long xor) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long xorKey = 0xB1FB263351A1459EL ^ 0x2BL ^ xor;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderTwo.decipher("", (byte) 87, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (xorKey >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) ((xorKey << (i * 8)) >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    // Binds a call site to the string decryption method.
    private static Object bootstrap(java.lang.invoke.MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new java.lang.invoke.MutableCallSite(lookup.findStatic(VarIntFrameDecoder.class, new String(new byte[]{97}, StandardCharsets.UTF_8), java.lang.invoke.MethodType.fromMethodDescriptorString(DecoderTwelve.decode("", (byte) 50, 68), VarIntFrameDecoder.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecryptor2.decode("", (byte) 50, 68) + name + DecoderOne.unmask("", (byte) 50, 70) + type.toString(), e);
        }
    }

    static {
        lengthErrorIndex = 0 >>> 201 | 0 << -201;
        lengthErrorKeyA = Long.reverse(-423649928117130523L);
        lengthErrorKeyB = Long.reverse(-3170534137668829184L);
        varIntErrorIndex = Integer.reverse(Integer.MIN_VALUE);
        varIntErrorKeyA = Long.reverse(-423649928117130523L);
        varIntErrorKeyB = Long.reverse(-3170534137668829184L);
        decryptedStringCount = Integer.reverse(1073741824);
        encryptedStringCount = (32 >>> 4 | 32 << -4) & ~0;
        decryptedStrings = new String[decryptedStringCount];
        encryptedStrings = new String[encryptedStringCount];
        initStrings();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String errorMessageA(int error, long xor) {
        CallSiteCell cell = CallSiteCell.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(0,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null
                );
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(0, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(error, xor);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell cell = CallSiteCell.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(VarIntFrameDecoder.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCell.keep(1, null, CallSiteCell.failure(e));
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(1, null, e);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() {
        Class<?>[] params = new Class<?>[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String errorMessageB(int error, long xor) {
        CallSiteCell cell = CallSiteCell.cells.get(2);
        if (cell == null) {
            try {
                cell = CallSiteCell.keep(2,
                        CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()),
                        null
                );
            } catch (LinkageError e) {
                cell = CallSiteCell.keep(2, null, e);
            }
        }
        try {
            return (String) ((java.lang.invoke.CallSite) cell.get()).getTarget().invokeExact(error, xor);
        } catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);

        final Object value;
        final LinkageError error;

        CallSiteCell(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCell keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCell(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object site = bootstrap.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object value = bootstrap.invokeWithArguments(args);
                return MethodHandles.identity((Class<?>) args[2]).invoke(value);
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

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

public class PacketDecompressor extends MessageToMessageDecoder<ByteBuf> {

    private static int compressionFlag = 0 >>> 87 | 0 << ~87 + 1;
    private static int levelHint = Integer.reverse(0);
    private static int headerOffset = Integer.reverse(-1610612736);
    private static int siteSlot = 0 >>> 51 | 0 << ~51 + 1;
    private static int extraArgCount = Integer.reverse(0);
    private static long stringKey = Long.reverse(-3009836637676284111L);
    private static long keySeed;
    private static int encodedCount = Integer.reverse(Integer.MIN_VALUE);
    private static int decodedCount = Integer.reverse(Integer.MIN_VALUE);
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    private final PacketCompressor compressor = new PacketCompressor();

    static {
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
    }

    @Generated
    public PacketDecompressor() {}

    // Sets the key seed and fills the table of encoded strings.
    private static void loadEncodedStrings() {
        try {
            keySeed = -8292645501118489516L;
            long mask = keySeed ^ 0x145145afcb75dc1fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},
                    StandardCharsets.UTF_8));
            byte[] raw = new byte[8];
            raw[0] = (byte) (mask >>> 56);
            for (int shift = 1; shift < 8; shift++) {
                raw[shift] = (byte) (mask << shift * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int slot = 0; slot < count; slot++) {
                switch (slot) {
                    case 0:
                        encodedStrings[0] = ErrorFactory.decode("", (byte) 70, 65);
                        break;
                    case 1:
                        encodedStrings[0] = DescriptorDecoder.decode("", (byte) 70, 67);
                        break;
                    case 2:
                        encodedStrings[0] = StringDecoderE.decode("", (byte) 70, 70);
                        break;
                    case 4:
                        encodedStrings[0] = LookupMessages.decode("", (byte) 70, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (!(cause instanceof IOException)) {
            ErrorLogger.log(resolveString(siteSlot, stringKey), cause, new Object[extraArgCount]);
        }
        ctx.close();
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        compressor.release();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf packet, List<Object> list) {
        int uncompressedSize = VarIntWriter.readVarInt(packet, headerOffset);
        if (uncompressedSize == 0) {
            list.add(packet.retain());
        } else if (uncompressedSize < 0) {
            ctx.close(); //invalid packet
        } else {
            ByteBuf output = ctx.alloc().directBuffer(0, uncompressedSize);
            try {
                compressor.deflate(packet, output);
                if (output.readableBytes() != uncompressedSize) {
                    ctx.close(); //invalid packet
                    return;
                }

                list.add(output);
                output = null;
            } catch (DataFormatException | IndexOutOfBoundsException e) {
                ctx.close(); //invalid packet
            } finally {
                if (output != null) {
                    output.release();
                }
            }
        }
    }

    // Bootstrap for the call site used by resolveString; binds to the static method "a".
    private static Object createCallSite(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketDecompressor.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ReflectionNames.decode("", (byte) 0, 68),
                            PacketDecompressor.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(FailureTextDecoder.decode("", (byte) 0, 70) + name
                    + FailureSuffixDecoder.decode("", (byte) 0, 70) + type.toString(), ex);
        }
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        compressor.configure(compressionFlag != 0, levelHint);
    }

    // Decrypts and caches the string at the given slot; looked up by name in createCallSite.
    private static String a(int slot, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long mask = seed ^ 0x3fL ^ 0x145145afcb75dc1fL;
        if (decodedStrings[slot] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(CipherErrorDecoder.decode("", (byte) 82, 69));
            }

            byte[] raw = new byte[8];
            raw[0] = (byte) (mask >>> 56 & 255);
            for (int shift = 1; shift < 8; shift++) {
                raw[shift] = (byte) (mask << shift * 8 >>> 56 & 255);
            }

            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(raw)), new IvParameterSpec(new byte[8]));
            decodedStrings[slot] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[slot])), StandardCharsets.UTF_8);
        }
        return decodedStrings[slot];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String resolveString(int p0, long p1) {
        CallSiteLinker linked = CallSiteLinker.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(0, CallSiteLinker.linkCallSite(handle(), MethodHandles.lookup(), "", decodeType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw CallSiteLinker.passThrough(thrown);
        }
    }

    private static MethodHandle handle() {
        CallSiteLinker linked = CallSiteLinker.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(PacketDecompressor.class, "", lookupType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinker.keep(1, null, CallSiteLinker.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinker.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType lookupType() {
        Class<?>[] cArg = new Class<?>[3];
        cArg[0] = MethodHandles.Lookup.class;
        cArg[1] = String.class;
        cArg[2] = MethodType.class;
        return MethodType.methodType(Object.class, cArg);
    }

    private static MethodType decodeType() {
        Class<?>[] cArg = new Class<?>[2];
        cArg[0] = int.class;
        cArg[1] = long.class;
        return MethodType.methodType(String.class, cArg);
    }

    private static final class CallSiteLinker {

        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);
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

        static Object linkCallSite(MethodHandle bsm, Object... args) {
            try {
                Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(MethodHandle b, Object... args) {
            try {
                if (b.type().parameterCount() < 2 ||
                        b.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(b.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                error = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(exception.getMessage());
            }
            error.initCause(exception.getCause() == null ? exception : exception.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException passThrough(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

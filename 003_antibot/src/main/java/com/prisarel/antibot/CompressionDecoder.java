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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class CompressionDecoder extends MessageToMessageDecoder<ByteBuf> {

    private static int encryptedCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long keySeed;
    private static int decryptedCount;
    private static int siteFlags;
    private static long siteSeed;
    private static int siteMask;
    private static int argCount;
    private static int flagValue;
    private static int lengthFieldLength;
    private static int compressionFlag;

    private final PacketCompressor decompressor = new PacketCompressor();

    static {
        flagValue = 0 >>> 34 | 0 << -34;
        lengthFieldLength = (20480 >>> 12 | 20480 << -12) & ~0;
        compressionFlag = Integer.reverse(0);
        siteSeed = Long.reverse(-5783412756319965462L);
        siteFlags = (-1 >>> 234 | -1 << -234) & ~0;
        siteMask = Integer.reverse(0);
        argCount = Integer.reverse(0);
        decryptedCount = (2 >>> 193 | 2 << -193) & ~0;
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    @Generated
    public CompressionDecoder() {
    }

    public void handlerAdded(ChannelHandlerContext ctx) {
        this.decompressor.configure(compressionFlag != 0, flagValue);
    }

    public void handlerRemoved(ChannelHandlerContext ctx) {
        this.decompressor.close();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        int rawLen = ByteBufCodec.readVarIntLimited(in, lengthFieldLength);

        if (rawLen == 0) {

            // uncompressed packet, just pass through
            // (need to retain as MessageToMessageDecoder releases input)
            out.add(in.retain());
        } else {

            ByteBuf outBuf = ctx.alloc().directBuffer();
            boolean releaseOutput = true;
            try {

                // inflate compressed data
                this.decompressor.decompress(in, outBuf);

                // verify declared length matches actual decompressed size
                if (outBuf.readableBytes() != rawLen) {

                    // length mismatch - invalid packet
                    ctx.close();
                    return;
                }

                // successfully decompressed - pass outBuf to next handler
                out.add(outBuf);
                releaseOutput = false;
            } catch (DataFormatException e) {

                // invalid compressed data - close connection
                ctx.close();
            } finally {

                // release unless it was handed to the next handler
                if (releaseOutput) {
                    outBuf.release();
                }
            }
        }
    }

    private static void initStrings() {
        try {
            keySeed = 6302691431459634674L;
            long decryptionKey = keySeed ^ 0x87ab2d38ae0841b9L;
            Cipher decryptor = Cipher.getInstance("");
            SecretKey secretKey = SecretKeyFactory.getInstance("")
                    .generateSecret(new DESKeySpec(new byte[]{(byte) (int) (decryptionKey >>> 56),
                            (byte) (int) (decryptionKey << 8 >>> 56),
                            (byte) (int) (decryptionKey << 16 >>> 56),
                            (byte) (int) (decryptionKey << 24 >>> 56),
                            (byte) (int) (decryptionKey << 32 >>> 56),
                            (byte) (int) (decryptionKey << 40 >>> 56),
                            (byte) (int) (decryptionKey << 48 >>> 56),
                            (byte) (int) (decryptionKey << 56 >>> 56)}));
            decryptor.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            for (int idx = 0; idx < 1; idx++) {
                switch (idx) {
                    case 0:
                        encryptedStrings[0] = StringDecoder8.decode("", (byte) 25, 68);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderC.decode("", (byte) 25, 70);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder8.decode("", (byte) 25, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder72.decode("", (byte) 25, 66);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    // looked up by name ("a") from the call site bootstrap
    private static String a(int index, long externalKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptionKey = externalKey ^ 0x7L ^ 0x87ab2d38ae0841b9L;
        if (decryptedStrings[index] == null) {
            Cipher decryptor;
            SecretKeyFactory keyFactory;
            try {
                decryptor = Cipher.getInstance("");
                keyFactory = SecretKeyFactory.getInstance("");
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderI2.decode("", (byte) 98, 66));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (decryptionKey >>> 56);
            for (int offset = 1; offset < 8; offset++) {
                keyBytes[offset] = (byte) (int) (decryptionKey << 8 * offset >>> 56);
            }
            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            decryptor.init(Cipher.DECRYPT_MODE, secretKey, iv);
            decryptedStrings[index] = new String(decryptor.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (!(cause instanceof IOException)) {
            Logger2.log(linkCallSite(siteMask & siteFlags, siteSeed), cause, new Object[argCount]);
        }
        ctx.close();
    }

    // bootstrap method for the string decrypting call site
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(CompressionDecoder.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(LinkStringDecoder.decodeDescriptor("", (byte) 73, 69),
                            CompressionDecoder.class.getClassLoader())).asType(type));
        } catch (Exception ex) {
            throw new RuntimeException(LinkStringDecoder.decodeMessage("", (byte) 73, 70) + name
                    + MessageStringDecoder.decode("", (byte) 73, 70) + type.toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String linkCallSite(int siteId, long encryptedArgs) {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(0);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError failure) {
                cached = CallSiteLinkage.keep(0, null, failure);
            }
        }
        try {
            return (String) ((CallSite) cached.get()).getTarget().invokeExact(siteId, encryptedArgs);
        } catch (Throwable failure) {
            throw CallSiteLinkage.pass(failure);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage cached = CallSiteLinkage.cells.get(1);
        if (cached == null) {
            try {
                cached = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(CompressionDecoder.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException failure) {
                cached = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(failure));
            } catch (LinkageError failure) {
                cached = CallSiteLinkage.keep(1, null, failure);
            }
        }
        return (MethodHandle) cached.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() {
        Class<?>[] params = new Class<?>[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, params);
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object v, LinkageError e) {
            this.value = v;
            this.error = e;
        }

        static CallSiteLinkage keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteLinkage(v, e));
            return cells.get(i);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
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
                } else {
                    return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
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
            LinkageError result = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                result = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(e.getMessage());
            }
            result.initCause(e.getCause() == null ? e : e.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

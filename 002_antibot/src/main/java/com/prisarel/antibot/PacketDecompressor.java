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

public class PacketDecompressor extends MessageToMessageDecoder<ByteBuf> {

    private static int codecOption = 0;
    private static long firstBytesOffset = Long.reverse(-5542054672980202645L);
    private static long secondBytesOffset = Long.reverse(-4323455642275676160L);
    private static int varIntLimit = 5;
    private static int siteKey = 0;
    private static int emptyArgCount = 0;

    private static int decodedStringCount = 1;
    private static int encodedStringCount = 1;

    private static long cipherKey;

    private static String[] decodedStrings = new String[decodedStringCount];
    private static String[] encodedStrings = new String[encodedStringCount];
    private static int compressionEnabled = 0;

    private final CompressionCodec cipherStateCodec = new CompressionCodec();

    static {
        initStrings();
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) {
        this.cipherStateCodec.configure(compressionEnabled != 0, codecOption);
    }

    @Override
    public void handlerRemoved(ChannelHandlerContext ctx) {
        cipherStateCodec.release();
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (!(cause instanceof IOException)) {
            AppLogger.error(callSite(siteKey, firstBytesOffset ^ secondBytesOffset), cause, new Object[emptyArgCount]);
        }
        ctx.close();
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf buf, List<Object> out) {
        int declaredLength = BufferCodec.readVarIntLimited(buf, varIntLimit);

        if (declaredLength == 0) {
            out.add(buf.retain());
            return;
        }

        ByteBuf decompressed = ctx.alloc().directBuffer();

        try {
            this.cipherStateCodec.decompress(buf, decompressed);

            if (decompressed.readableBytes() != declaredLength) {
                ctx.close();
                return;
            }

            out.add(decompressed);
            decompressed = null;
        } catch (DataFormatException e) {
            ctx.close();
        } finally {
            if (decompressed != null) {
                decompressed.release();
            }
        }
    }

    private static String a(int index, long offsetFrom) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        {
            offsetFrom ^= 35;
            offsetFrom ^= 0xbd3b7876cc9e5e18L;
        }
        long keyBits = offsetFrom;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("", (byte) 8, 69));
            }
            // spread the key's bytes, highest first
            byte[] key_part2 = new byte[8];
            key_part2[0] |= (byte) (keyBits >>> 56);
            for (int i = 1; i < 8; i++) {
                key_part2[i] |= (byte) (keyBits << i * 8 >>> 56);
            }
            cipher.init(2,
                    keyFactory.generateSecret(
                            new DESKeySpec(key_part2)
                    ),
                    new IvParameterSpec(
                            new byte[8]
                    )
            );
            decodedStrings[index] = new String(
                    cipher.doFinal(
                            Base64.getDecoder().decode(encodedStrings[index])
                    )
                    , StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(PacketDecompressor.class,
                                    // a
                                    new String(new byte[]{(byte) 'a'}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(
                                            DescriptorText.decode("", (byte) 115, 66),
                                            PacketDecompressor.class.getClassLoader()))
                            .asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorText.decode("", (byte) 115, 67)
                    + name
                    + TypeSeparatorText.decode("", (byte) 115, 66)
                    + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            cipherKey = -2966433122333923123L;
            long key = cipherKey ^ 0xbd3b7876cc9e5e18L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key_part2 = new byte[8];
            key_part2[0] |= (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                key_part2[i] |= (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2,
                    keyFactory.generateSecret(
                            new DESKeySpec(key_part2)
                    ),
                    new IvParameterSpec(
                            new byte[8]
                    )
            );
            int stringCount = 1;

            for (int i = 0; i < stringCount; i++) {
                switch (i) {
                    case 0:
                        encodedStrings[0] = EncodedStringSource.decode("", (byte) 3, 67);
                        break;
                    case 1:
                        encodedStrings[0] = AlternateStringSource.decode("", (byte) 3, 67);
                        break;
                    case 2:
                        encodedStrings[0] = BackupStringSource.decode("", (byte) 3, 68);
                        break;
                    case 4:
                        encodedStrings[0] = ReserveStringSource.decode("", (byte) 3, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // links the call site once and caches it, or the linkage error it raised
    private static String callSite(int index, long key) {
        CallSiteCache cell = CallSiteCache.cells.get(0);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) cell.get()).getTarget().invokeExact(index, key);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cell = CallSiteCache.cells.get(1);
        if (cell == null) {
            try {
                cell = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PacketDecompressor.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException e) {
                cell = CallSiteCache.keep(1, null, CallSiteCache.failure(e));
            } catch (LinkageError error) {
                cell = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) cell.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[]{int.class, long.class});
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        CallSiteCache(Object obj, LinkageError error) {
            value = obj;
            this.error = error;
        }

        static CallSiteCache keep(int index, Object obj, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteCache(obj, error));
            return cells.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... values) {
            try {
                Object obj = bootstrap.invokeWithArguments(values);
                if (!(obj instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) obj).getTarget().type().equals(values[2])) {
                    throw new WrongMethodTypeException();
                }
                return obj;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... values) {
            try {
                if ((bootstrap.type().parameterCount() < 2) || (bootstrap.type().parameterType(0) != MethodHandles.Lookup.class)) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) values[2]).invoke(bootstrap.invokeWithArguments(values));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException failure) {
            if ((failure.getCause() instanceof LinkageError)) {
                return (LinkageError) failure.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(failure.getMessage());
            if ((failure instanceof IllegalAccessException)) {
                error = new IllegalAccessError(failure.getMessage());
            }
            if ((failure instanceof NoSuchMethodException)) {
                error = new NoSuchMethodError(failure.getMessage());
            }
            if ((failure instanceof NoSuchFieldException)) {
                error = new NoSuchFieldError(failure.getMessage());
            }
            error.initCause(failure.getCause() == null ? failure : failure.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw ((T) t);
        }
    }
}

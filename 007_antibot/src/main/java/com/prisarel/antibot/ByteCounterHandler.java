package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.FileRegion;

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

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class ByteCounterHandler extends ChannelInboundHandlerAdapter {
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static int decryptedCount = 0x1000>>>76|0x1000<<-76 & ~0;
    private static long siteKey;
    private static int siteIndex;
    private static int indexMask;
    private static int encryptedCount = Integer.reverse(Integer.MIN_VALUE);
    public static final String decodedTag;

    private static long keySeed;
    private final ConnectionSession stats;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        stats.getRejectCount().accumulateAndGet(sizeOf(msg), Long::sum);
        stats.getAcceptCount().incrementAndGet();
        super.channelRead(ctx, msg);
    }

    private long sizeOf(Object object) {
        if (object instanceof ByteBuf) {
            return ((ByteBuf) object).readableBytes();
        } else if (object instanceof ByteBufHolder) {
            return ((ByteBufHolder) object).content().readableBytes();
        } else if (object instanceof FileRegion) {
            return ((FileRegion) object).count();
        } else {
            return 0L;
        }
    }

    @Generated
    public ByteCounterHandler(ConnectionSession stats) {
        this.stats = stats;
    }

    static {
        siteIndex = 0>>>231|0<<~231+1;
        indexMask = (-1>>>53|-1<<-53) & ~0;
        siteKey = Long.reverse(-6001862663489257752L);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
        // the tag is decrypted through a dynamically linked call site
        decodedTag = invokeDecoder(siteIndex & indexMask, siteKey);
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = 1693160011034307950L;
            long l = keySeed;
            long key = l ^ 0xA271A19ED0EF51A5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte)((int)(key << 8 * i >>> 56));
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int slot = 0; slot < count; slot++) {
                switch (slot) {
                    case 4:
                        encryptedStrings[0] = LookupStringDecoder.decode("", (byte)10, 66);
                        break;
                    case 0:
                        encryptedStrings[0] = StringDecoderA3.decode("", (byte)10, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoder2.decode("", (byte)10, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoderI.decode("", (byte)10, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String id, MethodType type) {
        try {
            byte[] nameBytes = { 97 };
            return new MutableCallSite(lookup.findStatic(ByteCounterHandler.class, new String(nameBytes, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecoder8.decode("", (byte)96, 69), ByteCounterHandler.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(EncodedStringTable11.decode("", (byte)96, 70) + id + EncodedStringsL.decode("", (byte)96, 69) + type.toString(), exception);
        }
    }

    // resolved by name from bootstrap, so the name must stay
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long l = key;
        long desKey = l ^ 0x5BL ^ 0xA271A19ED0EF51A5L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(CipherTextDecoderOne.decode("", (byte)24, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(desKey >>> 56));
            for (int i = 1; i < 8; i++)
                keyBytes[i] = (byte)((int)(desKey << 8 * i >>> 56));
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            cipher.init(2, secretKeyFactory.generateSecret(keySpec), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T)throwable;
    }

    private static String invokeDecoder(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        try {
            if (linked == null)
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null)
                        ;
        } catch (LinkageError linkageError) { linked = Linkage.keep(0, null, linkageError); }
        try {
            return (String)((CallSite)linked.get()).getTarget().invokeExact(index, key)
                    ;
        } catch (Throwable throwable) { throw Linkage.<RuntimeException>pass(throwable); }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        try {
            if (linked == null)
                linked = Linkage.keep(1, MethodHandles.lookup()
                        .findStatic(ByteCounterHandler.class, "", bootstrapType()), null)
                        ;
        } catch (ReflectiveOperationException reflectiveOperationException) { linked =
                Linkage.keep(1, null, Linkage.failure(reflectiveOperationException)); } catch (LinkageError linkageError) { linked
                = Linkage.keep(1, null, linkageError); }
        return (MethodHandle)linked.get();
    }

    private static MethodType bootstrapType() {
        Class[] parameters = { MethodHandles.Lookup.class, String.class, MethodType.class };
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType siteType() {
        Class[] parameters = { int.class, long.class };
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
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle bootstrapMethod, Object... args) {
            try {
                Object forwarded = bootstrapMethod.invokeWithArguments(args);
                if (!(forwarded instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite)forwarded).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return forwarded;
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 ||
                        bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class) args[2])
                        .invoke(bootstrapMethod.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError)
                return (LinkageError) ex.getCause();

            LinkageError result = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException)
                result = new IllegalAccessError(ex.getMessage());
            if (ex instanceof NoSuchMethodException)
                result = new NoSuchMethodError(ex.getMessage());
            if (ex instanceof NoSuchFieldException)
                result = new NoSuchFieldError(ex.getMessage());
            result.initCause(ex.getCause() == null ? ex :
                    ex.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

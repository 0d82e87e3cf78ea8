package com.prisarel.antibot;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

@ChannelHandler.Sharable
public class EncryptedStringHandler extends ChannelOutboundHandlerAdapter {

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise channelPromise) throws Exception {
        if (msg instanceof VarIntPacket) msg = ((VarIntPacket) msg).toBuffer();
        super.write(ctx, msg, channelPromise);
    }

    private static Object createCallSite(MethodHandles.Lookup callerClass, String s, MethodType mt) {
        try {
            MethodHandle theOneHandle = callerClass
                    .findStatic(EncryptedStringHandler.class,
                            new String(new byte[] {97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(StringDecoderK.unmask("",
                                            (byte) 100,
                                            70),
                                    EncryptedStringHandler.class.getClassLoader()));
            return new MutableCallSite(theOneHandle.asType(mt));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderH.unscramble("", (byte) 100, 69) +
                    s + CipherErrorMessages.decode("", (byte) 100, 67) + mt.toString(), e);
        }
    }

    private static void initCipherKeys() {
        try {
            keyBitsHigh = 2152752340280202100L;
            long decryptKey = keyBitsHigh ^ 0x5dfeab2221181fb0L;
            Cipher decryptCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] bytesDecryptKey = new byte[8];
            bytesDecryptKey[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                bytesDecryptKey[i] = (byte) (decryptKey << i * 8 >>> 56);
            }
            Key secretKey = keyFactory.generateSecret(new DESKeySpec(bytesDecryptKey));
            decryptCipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int slot = 0; slot < count; slot++) {
                switch (slot) {
                    case 0:
                        encryptedStrings[0] = StringDecoder04.decode("", (byte) 73,
                                67);
                        break;
                    case 1:
                        encryptedStrings[0] = StringDecoder15.unscramble("", (byte) 73,
                                69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecoderH.unmask("", (byte) 73,
                                70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoderE.decrypt("",
                                (byte) 73, 68);
                }
            }
        } catch (Throwable exception) {
            throw rethrowUnchecked(exception);
        }
    }

    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long decryptKey = key ^ 58L ^ 0x5dfeab2221181fb0L;
        if (decryptedStrings[index] != null)
            return decryptedStrings[index];
        Cipher decryptCipher;
        SecretKeyFactory keyFactory;
        try {
            decryptCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoder12.decrypt("", (byte) 56, 68));
        }
        byte[] bytesDecryptKey = new byte[8];
        bytesDecryptKey[0] = (byte) (decryptKey >>> 56);
        for (int i = 1; i < 8; i++) {
            bytesDecryptKey[i] = (byte) (decryptKey << i * 8 >>> 56);
        }
        Key secretKey = keyFactory.generateSecret(new DESKeySpec(bytesDecryptKey));
        decryptCipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
        decryptedStrings[index] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable t) throws T {
        throw (T) t;
    }

    private static int stringCount = (16 >>> 68 | 16 << ~68 + 1) & ~0; // 1
    private static int cacheSize = (128 >>> 7 | 128 << -7) & ~0; // 1
    private static int zeroIndex = (0 >>> 175 | 0 << -175) & ~0; // 0
    private static String[] decryptedStrings;

    private static long keyPartA = Long.reverse(3371880832719914936L);
    private static String[] encryptedStrings;
    private static long keyPartB = Long.reverse(6629298651489370112L);
    private static long keyBitsHigh;

    static {
        decryptedStrings = new String[stringCount];
        encryptedStrings = new String[cacheSize];
        initCipherKeys();
    }

    public static final String DECODED_LABEL = linkDecode(
            zeroIndex,
            keyPartA ^ keyPartB
    );
    public static final EncryptedStringHandler INSTANCE = new EncryptedStringHandler();

    @Generated
    private EncryptedStringHandler() {
    }

    private static String linkDecode(int stringId, long keyBits) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(EncryptedStringHandler.bootstrapHandle(), MethodHandles.lookup(), "", EncryptedStringHandler.decodeType()), null);
        } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(0, null, e);
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(stringId, keyBits);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) try {
            linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(EncryptedStringHandler.class, "", EncryptedStringHandler.bootstrapType()), null);
        } catch (ReflectiveOperationException e) {
            linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
        } catch (LinkageError e) {
            linked = CallSiteLinkage.keep(1, null, e);
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] types = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, types);
    }

    private static MethodType decodeType() {
        Class<?>[] types = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, types);
    }


    private static final class CallSiteLinkage {
        static final java.util.concurrent.atomic.AtomicReferenceArray<CallSiteLinkage> cells = new java.util.concurrent.atomic.AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int index, Object value, LinkageError error) {
            cells.compareAndSet(index, null, new CallSiteLinkage(value, error));
            return cells.get(index);
        }

        Object get() {
            if (error != null)
                throw error;
            return value;
        }

        static Object site(MethodHandle mh, Object... args) {
            try {
                Object result = mh.invokeWithArguments(args);
                if (!(result instanceof CallSite))
                    throw new ClassCastException();
                if (!((CallSite) result).getTarget().type().equals(args[2]))
                    throw new WrongMethodTypeException();
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle mh, Object... args) {
            try {
                if (mh.type().parameterCount() < 2 || mh.type().parameterType(0) != MethodHandles.Lookup.class)
                    throw new BootstrapMethodError();
                return MethodHandles.identity((Class<?>) args[2])
                        .invoke(mh.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException reflective) {
            if (reflective.getCause() instanceof LinkageError)
                return (LinkageError) reflective.getCause();
            LinkageError wrapped = new IncompatibleClassChangeError(reflective.getMessage());
            if (reflective instanceof IllegalAccessException)
                wrapped = new IllegalAccessError(reflective.getMessage());
            if (reflective instanceof NoSuchMethodException)
                wrapped = new NoSuchMethodError(reflective.getMessage());
            if (reflective instanceof NoSuchFieldException)
                wrapped = new NoSuchFieldError(reflective.getMessage());
            wrapped.initCause(reflective.getCause() == null ? (Throwable) reflective : reflective.getCause());
            return wrapped;
        }

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }
}

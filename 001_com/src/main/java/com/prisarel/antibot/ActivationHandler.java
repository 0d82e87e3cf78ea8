package com.prisarel.antibot;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ActivationHandler extends ChannelInboundHandlerAdapter {

    private static long decryptKey;
    private static int mask;
    private static long seedKey;
    private static String[] decryptedCache;
    private static int encryptedSize;
    private static int index = Integer.reverse(0);
    private static int decryptedSize;
    private static String[] encryptedStrings;

    static {
        mask = Integer.reverse(-1);
        decryptKey = Long.reverse(2886926031475085663L);
        decryptedSize = 524288 >>> 19 | 524288 << -19;
        encryptedSize = Integer.reverse(Integer.MIN_VALUE);
        decryptedCache = new String[decryptedSize];
        encryptedStrings = new String[encryptedSize];
        initStrings();
    }

    // Resolved by the name "a" from the bootstrap method below
    private static String a(int arrayIndex, long decryptKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        decryptKey = decryptKey ^ 0x58L ^ 0xe2880c7a0bbc65ecL;
        if (decryptedCache[arrayIndex] == null) {
            Cipher decryptCipher;
            SecretKeyFactory secretKeyFactory;
            try {
                decryptCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecrypterC.decode("", (byte) 108, 70));
            }

            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte) (decryptKey >>> 56);
            for (int i = 1; i < 8; i++) {
                decodedKey[i] = (byte) ((decryptKey << i * 8) >>> 56);
            }
            SecretKey key = secretKeyFactory.generateSecret(new DESKeySpec(decodedKey));
            decryptCipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            decryptedCache[arrayIndex] = new String(decryptCipher.doFinal(Base64.getDecoder().decode(encryptedStrings[arrayIndex])), StandardCharsets.UTF_8);
        }
        return decryptedCache[arrayIndex];
    }

    public void channelActive(ChannelHandlerContext ctx) {
        ctx.pipeline().addAfter(channelInfo.handlerName, decryptSite(index & mask, decryptKey), MessageUnwrapHandler.INSTANCE);
        ctx.pipeline().remove(this);
    }

    final ChannelUtils channelInfo;

    
    ActivationHandler(ChannelUtils channelInfo) {
        this.channelInfo = channelInfo;
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(ActivationHandler.class, new String(new byte[] {97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorTextTable.decode("", (byte) 3, 66), ActivationHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(EncodedTextM.decode("", (byte) 3, 70) + name + MessageBundleFour.decode("", (byte) 3, 70) + type.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            seedKey = -393669794033432500L;
            long keyReal = seedKey ^ 0xe2880c7a0bbc65ecL;
            Cipher reloadCipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory reloadSecretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] reloadDecodedKey = new byte[8];
            reloadDecodedKey[0] = (byte) (keyReal >>> 56);
            for (int i = 1; i < 8; i++) {
                reloadDecodedKey[i] = (byte) ((keyReal << i * 8) >>> 56);
            }
            SecretKey realKey = reloadSecretKeyFactory.generateSecret(new DESKeySpec(reloadDecodedKey));
            reloadCipher.init(Cipher.DECRYPT_MODE, realKey, new IvParameterSpec(new byte[8]));

            for (int i = 0, j = 1; i < j; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = CipherStrings.decode("", (byte) 100, 66);
                        break;
                    case 1:
                        encryptedStrings[0] = AlertText.decode("", (byte) 100, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = ButtonText.decode("", (byte) 100, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = HintText.decode("", (byte) 100, 70);
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static Object site(MethodHandle handle, Object... args) {
        try {
            Object result = handle.invokeWithArguments(args);
            if(!(result instanceof CallSite))
                throw new ClassCastException();
            if(!((CallSite)result).getTarget().type().equals(args[2]))
                throw new WrongMethodTypeException();
            return result;
        } catch (Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }
    }

    private static Object constant(MethodHandle handle, Object... args) {
        try {
            if(handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class)
                throw new BootstrapMethodError();
            return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
        } catch (Error error) {
            throw error;
        } catch (Throwable throwable) {
            throw new BootstrapMethodError(throwable);
        }
    }

    private static LinkageError failure(ReflectiveOperationException e) {
        if(e.getCause() instanceof LinkageError)
            return (LinkageError) e.getCause();
        LinkageError error = new IncompatibleClassChangeError(e.getMessage());
        if(e instanceof IllegalAccessException)
            error = new IllegalAccessError(e.getMessage());
        if(e instanceof NoSuchMethodException)
            error = new NoSuchMethodError(e.getMessage());
        if(e instanceof NoSuchFieldException)
            error = new NoSuchFieldError(e.getMessage());
        error.initCause(e.getCause() == null ? e : e.getCause());
        return error;
    }

    private static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static final class CallSiteLinker {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(2);

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new CallSiteLinker(value, error));
            return cells.get(idx);
        }

        Object resolve() {
            if(error != null)
                throw error;
            return value;
        }
    }

    // Links once to a call site whose target is a(int, long), then invokes it
    private static String decryptSite(int arrayIndex, long key) {
        CallSiteLinker idx = CallSiteLinker.cells.get(0);
        if(idx == null) {
            try {
                idx = CallSiteLinker.keep(0, site(bootstrapHandle(), MethodHandles.lookup(),new String(new byte[] {}, StandardCharsets.UTF_8), decryptType()), null);
            } catch (LinkageError err) {
                idx = CallSiteLinker.keep(0, null, err);
            }
        }
        String ret = null;
        try {
            MethodHandle mh = ((CallSite) idx.resolve()).getTarget();
            ret = (String) mh.invokeExact(arrayIndex, key);
        } catch (Throwable throwable) {
            throw pass(throwable);
        }
        return ret;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker mh = CallSiteLinker.cells.get(1);
        if(mh == null) {
            try {
                mh = CallSiteLinker.keep(1, MethodHandles.lookup().findStatic(ActivationHandler.class, new String(new byte[] {}, StandardCharsets.UTF_8), bootstrapType()), null);
            } catch (ReflectiveOperationException reflectiveOpErr) {
                mh = CallSiteLinker.keep(1, null, failure(reflectiveOpErr));
            } catch (LinkageError err) {
                mh = CallSiteLinker.keep(1, null, err);
            }
        }
        MethodHandle ret = (MethodHandle) mh.resolve();

        return ret;
    }

    private static MethodType bootstrapType() {
        Class<?>[] paramClasses = { MethodHandles.Lookup.class, String.class, MethodType.class, };
        MethodType mt = MethodType.methodType(Object.class, paramClasses);
        return mt;
    }

    private static MethodType decryptType() {
        Class<?>[] paramClasses = { int.class, long.class, };
        MethodType mt = MethodType.methodType(String.class, paramClasses);
        return mt;
    }
}

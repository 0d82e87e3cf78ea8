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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

class ChannelInjectHandler extends ChannelInboundHandlerAdapter {

    final ChannelInitializerWrapper config;

    ChannelInjectHandler(ChannelInitializerWrapper config) {
        this.config = config;
    }

    private static int nameIndex = 0x0;

    private static long keyB = Long.reverse(-4010978942327176941L);
    private static long keyA = Long.reverse(-8791026472627208192L);
// Decrypts the string at the given index once and caches it; linked by name through bootstrap
private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
    long key = (long)1 * seed ^ (long)97 ^ 0x705203c2cbf598f8L;
    if (decryptedStrings[index] == null) {
        Cipher cipher;
        SecretKeyFactory factory;
        try {
            cipher = Cipher.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
            factory = SecretKeyFactory.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(CipherTextDecoder.decodeFailure("", (byte) 89, 70));
        }
        byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key >>> 56);
          for(int i=1; i < 8; i++){
              keyBytes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),StandardCharsets.UTF_8);
    }
    return decryptedStrings[index];
}
// Links a call site to the string decryption method a(int, long)
private static Object bootstrap(MethodHandles.Lookup lookup, String token, MethodType type) {
try {
    return new MutableCallSite(lookup.findStatic(ChannelInjectHandler.class, new String(new byte[]{(byte) 97},StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageCatalogV.decode("", (byte) 57, 65), ChannelInjectHandler.class.getClassLoader())).asType(type));
} catch (Exception e) {
    throw new RuntimeException(MessageCatalogA.decode("", (byte) 57, 65) + token + MessageCatalogC.decode("", (byte) 57, 68) + type.toString(), e);
}
}
private static final class CallSiteLinkage {
    static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
    final Object value;
    final LinkageError error;

    CallSiteLinkage(Object value, LinkageError error) {
        this.value = value;
        this.error = error;
    }

    static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
        cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
        return cells.get(cell);
    }

    Object get() {
        if (error != null) throw error;
        return value;
    }

    static Object site(MethodHandle bootstrap, Object... args) {
        try {
            Object result = bootstrap.invokeWithArguments(args);
            if (!(result instanceof CallSite)) throw new ClassCastException();
            if (!((CallSite) result).getTarget().type().equals(args[2])) throw new WrongMethodTypeException();
            return result;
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
            return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
        } catch (Error e) {
            throw e;
        } catch (Throwable t) {
            throw new BootstrapMethodError(t);
        }
    }

    static LinkageError failure(ReflectiveOperationException e) {
        if (e.getCause() instanceof LinkageError) return (LinkageError) e.getCause();
        LinkageError f = new IncompatibleClassChangeError(e.getMessage());
        if (e instanceof IllegalAccessException) f = new IllegalAccessError(e.getMessage());
        if (e instanceof NoSuchMethodException) f = new NoSuchMethodError(e.getMessage());
        if (e instanceof NoSuchFieldException) f = new NoSuchFieldError(e.getMessage());
        f.initCause(e.getCause() == null ? e : e.getCause());
        return f;
    }

    static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
        throw (T) t;
    }
}
private static final MethodType handleType() {
    Class<?>[] classes = new Class<?>[3];
    classes[0] = MethodHandles.Lookup.class;
    classes[1] = String.class;
    classes[2] = MethodType.class;
    return MethodType.methodType(Object.class, classes);
}
private static final MethodHandle linkHandle() {
    CallSiteLinkage memo = CallSiteLinkage.cells.get(1);

    if (memo == null) {
        try {
            memo = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(ChannelInjectHandler.class, "", handleType()), null);
        } catch (ReflectiveOperationException e) {
            memo = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(e));
        } catch (LinkageError e) {
            memo = CallSiteLinkage.keep(1, null, e);
        }
    }
    return (MethodHandle) memo.get();

}
private static final MethodType stringType() {
        Class<?>[] classes = new Class<?>[2];
        classes[0] = int.class;
        classes[1] = long.class;
    return MethodType.methodType(String.class, classes);
}
// Resolves the cached call site once and returns the decrypted string for the index
private static String linkSite(int index, long key) {
    CallSiteLinkage memo = CallSiteLinkage.cells.get(0);

    if (memo == null) {
        try {
            memo = CallSiteLinkage.keep(0, CallSiteLinkage.site(linkHandle(), MethodHandles.lookup(), "", stringType()), null);
        } catch (LinkageError e) {
            memo = CallSiteLinkage.keep(0, null, e);
        }

    }
    try {
        return (String) ((CallSite) memo.get()).getTarget().invokeExact(index, key);
    } catch (Throwable t) {
        throw CallSiteLinkage.pass(t);
    }

}
private static int encryptedCount = 0x10000000 >>> 60 | 0x10000000 << ~60 + 1
;private static String[] encryptedStrings = new String[encryptedCount];
static {
    try {
    long key = -3998597557796967917L;
    long key2 = key ^ 0x705203c2cbf598f8L;
    Cipher cipher = Cipher.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
    SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{},StandardCharsets.UTF_8));
byte[] keyBytes = new byte[8];
        keyBytes[0] = (byte) (key2 >>> 56);
        for (int i = 1; i < 8; i++) {
    keyBytes[i] = (byte) (key2 << (i * 8) >>> 56);
}
        cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
for (int i = 0; i < 1; i++) {
switch (i) {
case 0:
    encryptedStrings[0] = StringDecoderTwo.decode("", (byte) 52, 68);
    break;
case 4:
    encryptedStrings[0] = MessageCatalogE.decode("", (byte) 52, 66);
    break;
case 2:
    encryptedStrings[0] = CipherTextDecoder.decode("", (byte) 52, 65);
    break;
case 1:
    encryptedStrings[0] = StringDecoderD.decode("", (byte) 52, 66);
    break;
}
}
} catch (Throwable throwable) {
throw rethrow(throwable);
}
}
private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
    throw (T) throwable;
}
private static int decryptedCount = Integer.reverse(Integer.MIN_VALUE)
;private static String[] decryptedStrings = new String[decryptedCount];
private static long encodedKey;
static {
encodedKey = -3998597557796967917L;
}
        // Inserts the decrypting handler after the configured one, then removes this handler
        public void channelActive(ChannelHandlerContext ctx) {
            ctx.pipeline().addAfter(config.handlerName, linkSite(nameIndex, keyA ^ keyB), DecryptingHandler.INSTANCE);
            ctx.pipeline().remove(this);
        }
    }

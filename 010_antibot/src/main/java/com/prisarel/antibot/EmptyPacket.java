package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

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

public class EmptyPacket implements NetworkPacket, BindingFactory {

    private static int seedInt;
    private static long seedLong;

    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    private static int cacheSize;

    private static long keySeed;
    private static int encryptedSize;

    static {
        seedLong = Long.reverse(5214251988917768453L);
        seedInt = Integer.reverse(0);
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        encryptedSize = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[encryptedSize];
        initTables();
    }

    // Looked up by name from the bootstrap method; decrypts a table entry once and caches it.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {

        long mixedKey = key ^ 0x2bL ^ 0xf9fc70b61b407c02L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            }
            catch (Exception e) {
                throw new RuntimeException(CipherErrorMessages.decode("", (byte)36, 65));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)(mixedKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initTables() {
        try {
            keySeed = -6878532633949816263L;
            long mixedDecryptionKey = keySeed ^ 0xf9fc70b61b407c02L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)(mixedDecryptionKey >>> 56);
            int k = 1;
            while (k < 8) {
                keyBytes[k] = (byte)(mixedDecryptionKey << k * 8 >>> 56);
                ++k;
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int tableCount = 1;
            int i = 0;
            while (i < tableCount) {
                switch (i) {
                    case 2: {
                        encryptedStrings[0] = MethodNameStrings.decode("", (byte)105, 65);
                        break;
                    }
                    case 0: {
                        encryptedStrings[0] = ActionStrings.decode("", (byte)105, 68);
                        break;
                    }
                    case 4: {
                        encryptedStrings[0] = ConfigStringDecoder.decode("", (byte)105, 68);
                        break;
                    }
                    case 1: {
                        encryptedStrings[0] = ErrorStringDecoder.decode("", (byte)105, 70);
                    }
                }
                ++i;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    @Override
    public AntiBotMode getMode() {
        return AntiBotMode.DEFAULT;
    }

    @Override
    public void read(ByteBuf byteBuf, NettyCodecContext nettyCodecContext) {
    }

    @Generated
    @Override
    public String toString() {
        return EmptyPacket.invokeSite(seedInt, seedLong);
    }

    @Override
    public void write(ByteBuf byteBuf, NettyCodecContext nettyCodecContext) {
    }

    @Generated
    public EmptyPacket() {
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(EmptyPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MessageDecoder.decode("", (byte)0, 65), EmptyPacket.class.getClassLoader())).asType(type));
        }
        catch (Exception e) {
            throw new RuntimeException(BootstrapErrorPrefix.decode("", (byte)0, 67) + name + BootstrapErrorSuffix.decode("", (byte)0, 67) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

    private static String invokeSite(int arg0, long arg1) {
        Linkage linkage = Linkage.cells.get(0);
        if (null == linkage) {
            try {
                linkage = Linkage.keep(0, Linkage.site(EmptyPacket.handle(), MethodHandles.lookup(), "", EmptyPacket.callSiteType()), null);
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)linkage.get()).getTarget().invokeExact(arg0, arg1);
        }
        catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle handle() {
        Linkage linkage = Linkage.cells.get(1);
        if (null == linkage) {
            try {
                linkage = Linkage.keep(1, MethodHandles.lookup().findStatic(EmptyPacket.class, "", EmptyPacket.bootstrapType()), null);
            }
            catch (ReflectiveOperationException exception) {
                linkage = Linkage.keep(1, null, Linkage.failure(exception));
            }
            catch (LinkageError error) {
                linkage = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle)linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType callSiteType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);
        final Object value;
        final LinkageError error;

        Linkage(Object object, LinkageError linkageError) {
            this.value = object;
            this.error = linkageError;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage.cells.compareAndSet(index, null, new Linkage(value, error));
            return Linkage.cells.get(index);
        }

        Object get() {
            if (null != this.error) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrapMethod, Object ... args) {
            try {
                Object result = bootstrapMethod.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrapMethod, Object ... args) {
            try {
                if (bootstrapMethod.type().parameterCount() < 2 || bootstrapMethod.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Object result = bootstrapMethod.invokeWithArguments(args);
                return MethodHandles.identity((Class)args[2]).invoke(result);
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError)exception.getCause();
            }
            LinkageError result = new IncompatibleClassChangeError(exception.getMessage());
            if (exception instanceof IllegalAccessException) {
                result = new IllegalAccessError(exception.getMessage());
            }
            if (exception instanceof NoSuchMethodException) {
                result = new NoSuchMethodError(exception.getMessage());
            }
            if (exception instanceof NoSuchFieldException) {
                result = new NoSuchFieldError(exception.getMessage());
            }
            result.initCause(exception.getCause() == null ? exception : exception.getCause());
            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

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

class PipelineInjectorHandler extends ChannelInboundHandlerAdapter {

    private static String[] decryptedStrings;

    private static String[] encryptedStrings;

    private static long stringKey = Long.reverse(4711911162640643625L);

    private static int indexMask = Integer.reverse(-1);

    private static int stringIndex = (0 >>> 82 | 0 << ~82 + 1) & ~0;

    private static long cipherSeed;

    private static int encryptedLength;

    private static int decryptedLength;

    static {
        encryptedLength = Integer.reverse(-2147483648);
        decryptedLength = Integer.reverse(-2147483648);
        decryptedStrings = new String[decryptedLength];
        encryptedStrings = new String[encryptedLength];
        initEncryptedStrings();
    }

    final ChannelHostHolder channelHost;

    PipelineInjectorHandler(ChannelHostHolder channelHost) {
        super();
        this.channelHost = channelHost;
    }

    @Override
    public void channelActive(ChannelHandlerContext context) {
        String decryptedString = linkedDecrypt(stringIndex & indexMask, stringKey);
        context.pipeline().addAfter(channelHost.handlerName, decryptedString, PacketUnwrapHandler.INSTANCE);
        context.pipeline().remove(this);
    }

    private static void initEncryptedStrings() {
        cipherSeed = -7751497141620038003L;
        long codecKey = cipherSeed ^ 0x5ffee75d17c57974L;
        try {
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte)(codecKey >>> 56);
            for (int i = 1; i < 8; i++) {
                rawKey[i] = (byte)(codecKey << 8 * i >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(rawKey);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            cipher.init(Cipher.DECRYPT_MODE, secretKey, new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringTableA.decode("", (byte)10, 67);
                        break;
                    case 1:
                        encryptedStrings[0] = AccountTexts.decode("", (byte)10, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = ErrorTextsA.decode("", (byte)10, 65);
                        break;
                    case 4:
                        encryptedStrings[0] = EncodedStrings03.decode("", (byte)10, 70);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // Looked up by name from the bootstrap method.
    private static String a(int i, long keyValue) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long xorResult = keyValue ^ 0xFL ^ 0x5ffee75d17c57974L;
        if (decryptedStrings[i] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(EncodedStrings03.unscramble("", (byte)62, 65));
            }
            byte[] rawKey = new byte[8];
            rawKey[0] = (byte)(xorResult >>> 56);
            for (int j = 1; j < 8; j += 1) {
                rawKey[j] = (byte)(xorResult << 8 * j >>> 56);
            }
            DESKeySpec desKeySpec = new DESKeySpec(rawKey);
            SecretKey secretKey = factory.generateSecret(desKeySpec);
            cipher.init(2, secretKey, new IvParameterSpec(new byte[8]));
            decryptedStrings[i] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[i])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[i];
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup hostLookup, String name, MethodType type) {
        try {
            MethodHandle target = hostLookup.findStatic(PipelineInjectorHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(BootstrapTextsD.decode("", (byte)53, 70), PipelineInjectorHandler.class.getClassLoader()));
            target = target.asType(type);
            return new MutableCallSite(target);
        }
        catch (Exception e) {
            throw new RuntimeException(EncodedStrings03.decode("", (byte)53, 70) + name + DescriptorTexts.decode("", (byte)53, 68) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T)t;
    }

    private static String linkedDecrypt(int i, long keyValue) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String)((CallSite)callSiteCache.get()).getTarget().invokeExact(i, keyValue);
        }
        catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(PipelineInjectorHandler.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException error) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(error));
            }
            catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle)callSiteCache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] classes = new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, classes);
    }

    private static MethodType decryptType() {
        Class<?>[] classes = new Class[] {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, classes);
    }

    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(2);
        final Object value;
        final LinkageError error;
        CallSiteCache(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }
        static CallSiteCache keep(int i, Object value, LinkageError error) {
            cells.compareAndSet(i, null, new CallSiteCache(value, error));
            return cells.get(i);
        }
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        static Object site(MethodHandle fw, Object ... args) {
            try {
                Object cs = fw.invokeWithArguments(args);
                if (!(cs instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite)cs).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return cs;
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static Object constant(MethodHandle fw, Object ... args) {
            try {
                if (fw.type().parameterCount() < 2 || fw.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class)args[2]).invoke(fw.invokeWithArguments(args));
            }
            catch (Error e) {
                throw e;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        static LinkageError failure(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError)e.getCause();
            }
            LinkageError err = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) {
                err = new IllegalAccessError(e.getMessage());
            }
            if (e instanceof NoSuchMethodException) {
                err = new NoSuchMethodError(e.getMessage());
            }
            if (e instanceof NoSuchFieldException) {
                err = new NoSuchFieldError(e.getMessage());
            }
            err.initCause(e.getCause() != null ? e.getCause() : e);
            return err;
        }
        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T)t;
        }
    }
}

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

class PipelineInjectHandler extends ChannelInboundHandlerAdapter {

    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    private static int cacheSize;
    private static int stringCount;
    private static long keyBase;
    private static int linkIndex;
    private static long keyHigh;
    private static long keyLow;

    final ChannelChecks checks;

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        ctx.pipeline().addAfter(this.checks.handlerName, decryptSite(linkIndex, keyBase ^ keyHigh), PayloadUnwrapHandler.INSTANCE);
        ctx.pipeline().remove(this);
    }

    // Looked up by name from the bootstrap method; decrypts and caches the string at the given index.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
            InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyBits = (key ^ 0x0033L);
        final long mask = 0x8b764b37c8178d96L;
        keyBits ^= mask;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(StringDecoderC.decode("", (byte) 109, 67));
            }
            byte[] array = new byte[8];
            array[0] = (byte)(keyBits >>> 56);
            for (int i = 1; i < array.length; ++i) {
                array[i] = (byte)(keyBits << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    static {
        keyBase = Long.reverse(338669923376345461L);
        keyHigh = Long.reverse(-3746994889972252672L);
        cacheSize = Integer.reverse(Integer.MIN_VALUE);
        stringCount = Integer.reverse(Integer.MIN_VALUE);
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            keyLow = -5868982529749627616L;
            final long mask = 0x8b764b37c8178d96L;
            final long keyBits = (PipelineInjectHandler.keyLow ^ mask);
            final Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            array[0] = (byte)(keyBits >>> 56);
            for (int i = 1; i < array.length; ++i) {
                array[i] = (byte)(keyBits << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));

            // Only the first case is reached.
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0 -> encryptedStrings[0] = StringDecryptorE2.decode("", (byte) 44, 67);
                    case 1 -> encryptedStrings[0] = StringDecoder13.decode("", (byte) 44, 67);
                    case 2 -> encryptedStrings[0] = StringDecoderA.decode("", (byte) 44, 65);
                    case 4 -> encryptedStrings[0] = StringDecoderE.decode("", (byte) 44, 70);
                    default -> {}
                }
            }
        } catch (Throwable t2) {
            throw rethrow(t2);
        }
    }

    PipelineInjectHandler(ChannelChecks checks) {
        super();
        this.checks = checks;
    }

    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(PipelineInjectHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringDecryptorE2.decodeDescriptor("", (byte) 27, 70), PipelineInjectHandler.class.getClassLoader())).asType(methodType));
        } catch (Exception ex) {
            throw new RuntimeException(ByteStringDecoder.decode("", (byte) 27, 65) + s + StringDecoder13.decodeMessage("", (byte) 27, 66) + methodType.toString(), ex);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    private static String decryptSite(final int n, final long n2) {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(0);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(0, null, linkageError);
            }
        }
        try {
            return (String) ((CallSite) callSiteCell.get()).getTarget().invokeExact(n, n2);
        }
        catch (Throwable t) {
            throw CallSiteCell.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell callSiteCell = CallSiteCell.cells.get(1);
        if (callSiteCell == null) {
            try {
                callSiteCell = CallSiteCell.keep(1, MethodHandles.lookup().findStatic(PipelineInjectHandler.class, "", bootstrapType()), null);
            }
            catch (ReflectiveOperationException ex) {
                callSiteCell = CallSiteCell.keep(1, null, CallSiteCell.failure(ex));
            }
            catch (LinkageError linkageError) {
                callSiteCell = CallSiteCell.keep(1, null, linkageError);
            }
        }
        return (MethodHandle) callSiteCell.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] array = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, array);
    }

    private static MethodType decryptType() {
        final Class<?>[] array = {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, array);
    }

    private static final class CallSiteCell
    {
        final LinkageError error;
        final Object value;
        static final AtomicReferenceArray<CallSiteCell> cells;
        
        CallSiteCell(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }
        
        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }
        
        static CallSiteCell keep(final int i, final Object o, final LinkageError linkageError) {
            CallSiteCell.cells.compareAndSet(i, null, new CallSiteCell(o, linkageError));
            return CallSiteCell.cells.get(i);
        }
        
        static LinkageError failure(final ReflectiveOperationException ex) {
            if (ex.getCause() instanceof LinkageError) {
                return (LinkageError)ex.getCause();
            }
            LinkageError linkageError = new IncompatibleClassChangeError(ex.getMessage());
            if (ex instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(ex.getMessage());
            }
            if (ex instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(ex.getMessage());
            }
            if (ex instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(ex.getMessage());
            }
            linkageError.initCause((ex.getCause() == null) ? ex : ex.getCause());
            return linkageError;
        }
        
        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T)t;
        }
        
        static Object constant(final MethodHandle methodHandle, final Object... array) {
            try {
                if (methodHandle.type().parameterCount() < "  ".length() || methodHandle.type().parameterType("".length()) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) array[2]).invoke(methodHandle.invokeWithArguments(array));
            }
            catch (Error error) {
                throw error;
            }
            catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }
        
        static Object site(final MethodHandle methodHandle, final Object... array) {
            try {
                final Object invokeWithArguments = methodHandle.invokeWithArguments(array);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(array[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            }
            catch (Error error2) {
                throw error2;
            }
            catch (Throwable t2) {
                throw new BootstrapMethodError(t2);
            }
        }
        
        static {
            cells = new AtomicReferenceArray<CallSiteCell>("  ".length());
        }
    }
}

package com.prisarel.antibot;

import com.prisarel.antibot.cloud.exception.QuietException;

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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public abstract class AbstractAuthHandler extends ChannelInboundHandlerAdapter {


    public ChannelWrapper3 getConnection() {
        return this.connection;
    }


    @Override
    public abstract void channelInactive(@Nonnull ChannelHandlerContext ctx);


    @Override
    public void channelRead(@Nonnull ChannelHandlerContext ctx, @Nonnull Object msg)
      {
        if (this.handler == null) {
            return;
        }


        if (msg instanceof ByteWriter) {
            ByteWriter input = (ByteWriter)msg;
            this.handler.handleMessage(input);
        } else {
            throw new QuietException(decryptSiteA(keyInt, keyLong) + msg.getClass() + decryptSiteB(keyIntTwo, keyLongTwo) + msg);
        }
    }






    public BotModule getHandler() {
        return this.handler;
    }


    public void setHandler(@Nullable BotModule handler) {
        if (handler != null) {
            this.handler = handler;
            handler.onAttach();
        } else {
            this.handler.onDetach();
            this.handler = null;
        }
    }


    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (ctx.channel().isActive()) {
            if (this.handler != null)

            {
                handleException(ctx, cause);
            }


            ctx.close();
        }
    }

    public abstract void handleException(ChannelHandlerContext paramChannelHandlerContext, Throwable paramThrowable);

    public abstract void channelActive(@Nonnull ChannelHandlerContext paramChannelHandlerContext);

    protected BotModule handler;
    protected ChannelWrapper3 connection;
    static long keyLong;
    static int keyInt;
    static long keyLongTwo;
    static int keyIntTwo;
    static long seedLong;
    static int cacheSize;
    static int encryptedCount;
    static String[] encryptedStrings;
    static String[] stringCache;

    static {
        keyLong = Long.reverse(-5924666251447324973L);
        keyInt = Integer.reverse(0);
        keyLongTwo = Long.reverse(-5924666251447324973L);
        keyIntTwo = Integer.reverse(-2147483648);
        cacheSize = Integer.reverse(1073741824);
        encryptedCount = 16777216 >>> 119 | 16777216 << ~119 + 1;
        stringCache = new String[cacheSize];
        encryptedStrings = new String[encryptedCount];
        decryptStrings();
    }

    // Resolved by name ("a") from the bootstrap method, so the name must stay.
    private static String a(final int index, final long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long key = seed ^ 41L ^ 0xD827215EB5F15324L;
        if (AbstractAuthHandler.stringCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (final Exception e) {
                throw new RuntimeException(StringDecoderDelta.decodeB("", (byte) 117, 66));
            }
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            AbstractAuthHandler.stringCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(AbstractAuthHandler.encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return AbstractAuthHandler.stringCache[index];
    }

    private static void decryptStrings() {
        try {
            seedLong = -3786052029930347620L;
            final long key = seedLong ^ 0xD827215EB5F15324L;
            final Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            final byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final int stageCount = 1;
            // Only the first stage runs; the others are never reached.
            for (int stage = 0; stage < stageCount; ++stage)
                switch (stage) {
                    case 0:
                        AbstractAuthHandler.encryptedStrings[0] = StringDecoderD2.decodeE("", (byte) 3, 69);
                        AbstractAuthHandler.encryptedStrings[1] = StringDecoderDelta.decodeA("", (byte) 3, 65);
                        break;
                    case 1:
                        AbstractAuthHandler.encryptedStrings[0] = StringDecoderJ.decodeE("", (byte) 3, 69);
                        AbstractAuthHandler.encryptedStrings[1] = StringDecoderD2.decodeB("", (byte) 3, 66);
                        break;
                    case 2:
                        AbstractAuthHandler.encryptedStrings[0] = StringDecryptor7.decodeE("", (byte) 3, 69);
                        break;
                    case 4:
                        AbstractAuthHandler.encryptedStrings[0] = StringCipherF.decodeF("", (byte) 3, 70);
                        break;
                    default:
                        break;
                }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrap(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AbstractAuthHandler.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorDecoder.decodeF("", (byte) 101, 70),
                            AbstractAuthHandler.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorDecoder.decodeA("", (byte) 101, 65) + name
                    + StringDecoderD2.decodeF("", (byte) 101, 70)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptSiteA(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(AbstractAuthHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        final Class<?>[] params = new Class<?>[3];
        params[0] = MethodHandles.Lookup.class;
        params[1] = String.class;
        params[2] = MethodType.class;
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static final class CallSiteLinkage {
        final Object linked;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells;

        CallSiteLinkage(final Object object, final LinkageError cause) {
            this.linked = object;
            this.error = cause;
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.linked;
        }

        static Object site(final MethodHandle bsm, final Object... args) {
            try {
                final Object result = bsm.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                final CallSite cs = (CallSite) result;
                if (!cs.getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(final MethodHandle bsm, final Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 || bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error e) {
                throw e;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static CallSiteLinkage keep(final int cell, final Object object, final LinkageError cause) {
            CallSiteLinkage.cells.compareAndSet(cell, null, new CallSiteLinkage(object, cause));
            return CallSiteLinkage.cells.get(cell);
        }

        static LinkageError failure(final ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                error = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(cause.getMessage());
            }
            error.initCause((cause.getCause() == null) ? cause : cause.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable cause) throws T {
            throw (T) cause;
        }

        static {
            cells = new AtomicReferenceArray<CallSiteLinkage>(3);
        }
    }

    private static String decryptSiteB(final int index, final long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable throwable) {
            throw CallSiteLinkage.pass(throwable);
        }
    }
}

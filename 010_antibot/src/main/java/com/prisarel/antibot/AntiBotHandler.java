package com.prisarel.antibot;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.SocketAddress;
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

class AntiBotHandler extends ChannelInboundHandlerAdapter {
    private static String[] encryptedStrings;
    private static String[] decryptedStrings;
    
    private static long cipherKey = 0;
    private static long linkageKey = 0;

    final PipelineInjector2 owner;

    static {
        linkageKey = Long.reverse(-3773457398533754638L);
        decryptedStrings = new String[1];
        encryptedStrings = new String[1];
        initEncryptedStrings();
    }

    AntiBotHandler(PipelineInjector2 owner) {
        this.owner = owner;
    }

    private static void initEncryptedStrings() {
        try {
            cipherKey = 5696713336045929899L;
            long keyMask = cipherKey ^ 0xc1c26f658dbc5c3fL;

            Cipher ciph = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyData = new byte[8];

            keyData[0] = (byte) (keyMask >>> 56);

            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (keyMask << (i * 8) >>> 56);
            }

            DESKeySpec dks = new DESKeySpec(keyData);

            SecretKey skey = factory.generateSecret(dks);

            byte[] zps = new byte[8];

            IvParameterSpec interSpec = new IvParameterSpec(zps);

            ciph.init(Cipher.DECRYPT_MODE, skey, interSpec);

            for (int j = 0; j < 1; j++) {

                switch (j) {
                case 0:
                    {
                        encryptedStrings[0] = StringDecoderH.decode("", (byte) 98, 68);
                    }
                    break;
                case 1:
                    {
                        encryptedStrings[0] = CipherErrorMessages.decode("", (byte) 98, 68);
                    }
                    break;
                case 2:
                    {
                        encryptedStrings[0] = ErrorMessages.decode("", (byte) 98, 66);
                    }
                    break;
                case 4:
                    {
                        encryptedStrings[0] = StringDecoderF2.decode("", (byte) 98, 70);
                    }
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Bootstrap for the string call site; binds to the decrypt method "a" below.
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AntiBotHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 84, 70),
                            AntiBotHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorStrings.decode("", (byte) 84, 67) + name
                    + LinkDetailStrings.decode("", (byte) 84, 69)
                    + type.toString(), e);
        }
    }

    // Looked up by name from the bootstrap method; decrypts and caches one string.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long keyMask = key ^ 0x78L ^ 0xc1c26f658dbc5c3fL;
        if (decryptedStrings[index] == null) {
            Cipher ciph;
            SecretKeyFactory factory;
            try {
                ciph = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherSetupStrings.decode("", (byte) 115, 69));
            }
            byte[] keyData = new byte[8];
            keyData[0] = (byte) (keyMask >>> 56);
            for (int i = 1; i < 8; i++) {
                keyData[i] = (byte) (keyMask << (i * 8) >>> 56);
            }
            ciph.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyData)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(ciph.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) {
        Channel channel = (Channel) msg;
        SocketAddress socketAddress = channel.remoteAddress();
        if (socketAddress == null) {
            socketAddress = channel.parent().localAddress();
        }
        if (!ChannelUtil.isExcluded(channel) && owner.plugin.getAddressFilter().allows(socketAddress)) {
            if (owner.active) {
                channel.pipeline().addFirst(ChannelGuard.instance);
                ctx.fireChannelRead(msg);
            } else {
                channel.unsafe().closeForcibly();
            }
            return;
        }
        channel.pipeline().addFirst(owner.bootstrapInitializer);
        ctx.fireChannelRead(msg);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        ctx.close();
        ConsoleLogger.logError(stringSite(0, linkageKey), cause, new Object[0]);
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String stringSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", stringSiteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AntiBotHandler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                linked = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                linked = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType stringSiteType() {
        Class<?>[] parameters = {int.class, long.class};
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
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }
                return made;
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) {
                error = new IllegalAccessError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(thrown.getMessage());
            }
            if (thrown instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(thrown.getMessage());
            }
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

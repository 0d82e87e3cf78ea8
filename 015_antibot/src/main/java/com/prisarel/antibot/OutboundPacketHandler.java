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

@ChannelHandler.Sharable
public class OutboundPacketHandler extends ChannelOutboundHandlerAdapter {

    private static int encryptedCount;
    private static int decryptedCount = 2048 >>> 75 | 2048 << -75;
    private static String[] encryptedStrings;
    private static long linkLow;
    private static long linkHigh;
    public static final String PACKET_NAME;
    private static String[] decryptedStrings;
    private static long decryptKey;
    public static final OutboundPacketHandler INSTANCE;
    private static int siteSeed;

    static {
        encryptedCount = Integer.reverse(Integer.MIN_VALUE);
        siteSeed = Integer.reverse(0);
        linkHigh = Long.reverse(-8578873633530851905L);
        linkLow = Long.reverse(4323455642275676160L);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
        PACKET_NAME = siteLink(siteSeed, linkHigh ^ linkLow);
        INSTANCE = new OutboundPacketHandler();
    }

    // Fills the table of encrypted strings that are decrypted lazily on first use.
    private static void initStrings() {
        try {
            decryptKey = -165588477160878319L;
            long effectiveKey = decryptKey ^ 0x2a8cc883a0047691L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (effectiveKey >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (effectiveKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = StringDecoder.decode("", (byte) 114, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = SecondaryStringDecoder.decode("", (byte) 114, 69);
                        break;
                    case 2:
                        encryptedStrings[0] = StringTable.decodeAlternate("", (byte) 114, 67);
                        break;
                    case 4:
                        encryptedStrings[0] = SpareStringDecoder.decode("", (byte) 114, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        if (msg instanceof BufferCapacityPolicy) {
            msg = ((BufferCapacityPolicy) msg).unwrap();
        }

        super.write(ctx, msg, promise);
    }

    @Generated
    private OutboundPacketHandler() {
    }

    // Looked up by this name from the bootstrap; decrypts and caches the string at the given index.
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long effectiveKey = key ^ 0x3cL ^ 0x2a8cc883a0047691L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoder.decode("",
                        (byte) 25, 69));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (effectiveKey >>> 56);

            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (effectiveKey << i * 8 >>> 56);
            }

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            MethodType bootstrapType = MethodType.fromMethodDescriptorString(StringTable.decode("",
                    (byte) 18, 69), OutboundPacketHandler.class.getClassLoader());
            MethodHandle handle = lookup.findStatic(OutboundPacketHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), bootstrapType);
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(KeyStringDecoder.decode("",
                    (byte) 18, 65) + name + ErrorMessages.decode("",
                    (byte) 18, 69) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String siteLink(int tag, long value) {
        CallSiteLink link = CallSiteLink.cells.get(0);
        if (link == null) {
            try {
                link = CallSiteLink.keep(0,
                        CallSiteLink.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()),
                        null);
            } catch (LinkageError error) {
                link = CallSiteLink.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) link.get()).getTarget().invokeExact(tag, value);
        } catch (Throwable throwable) {
            throw CallSiteLink.pass(throwable);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLink link = CallSiteLink.cells.get(1);

        if (link == null) {
            try {
                link = CallSiteLink.keep(1,
                        MethodHandles.lookup().findStatic(OutboundPacketHandler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException error) {
                link = CallSiteLink.keep(1, null, CallSiteLink.failure(error));
            } catch (LinkageError error) {
                link = CallSiteLink.keep(1, null, error);
            }
        }
        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class[] paramTypes = new Class[3];
        paramTypes[0] = MethodHandles.Lookup.class;
        paramTypes[1] = String.class;
        paramTypes[2] = MethodType.class;
        MethodType sigType = MethodType.methodType(Object.class, paramTypes);
        return sigType;
    }

    private static MethodType siteType() {
        Class[] paramTypes = new Class[2];
        paramTypes[0] = int.class;
        paramTypes[1] = long.class;
        MethodType sigType = MethodType.methodType(String.class, paramTypes);
        return sigType;
    }

    private static final class CallSiteLink {
        static final AtomicReferenceArray<CallSiteLink> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLink(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink keep(int slot, Object value, LinkageError error) {
            cells.compareAndSet(slot, null, new CallSiteLink(value, error));
            return cells.get(slot);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object v = bootstrap.invokeWithArguments(args);
                if (!(v instanceof CallSite)) {
                    throw new ClassCastException();
                }
                Object expected = args[2];
                if (!((CallSite) v).getTarget().type().equals(expected)) {
                    throw new WrongMethodTypeException();
                }
                return v;
            } catch (Error bootstrapError) {
                throw bootstrapError;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error bootstrapError) {
                throw bootstrapError;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            }

            LinkageError linkageError = new IncompatibleClassChangeError(error.getMessage());

            if (error instanceof IllegalAccessException) {
                linkageError = new IllegalAccessError(error.getMessage());
            }
            if (error instanceof NoSuchMethodException) {
                linkageError = new NoSuchMethodError(error.getMessage());
            }
            if (error instanceof NoSuchFieldException) {
                linkageError = new NoSuchFieldError(error.getMessage());
            }
            linkageError.initCause(error.getCause() == null ? error : error.getCause());
            return linkageError;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

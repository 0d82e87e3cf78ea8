package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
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

@ChannelHandler.Sharable
public class NetworkTrafficHandler extends ChannelDuplexHandler {
    public static final String algorithm;
    private final TrafficCounter counter;

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        this.counter.addDownload(this.countBytes(msg));
        super.channelRead(ctx, msg);
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) throws Exception {
        this.counter.addUpload(this.countBytes(msg));
        super.write(ctx, msg, promise);
    }

    private long countBytes(Object msg) {
        if (msg instanceof ByteBuf) {
            return ((ByteBuf)msg).readableBytes();
        } else if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder)msg).content().readableBytes();
        } else {
            return msg instanceof FileRegion ? ((FileRegion)msg).count() : 0L;
        }
    }

    private static long keySeed;
    private static String[] encryptedStrings;
    private static int cacheSize = Integer.reverse(-2147483648);

    private static String[] decodedStrings = new String[cacheSize];
    private static int obfuscatedSid;
    private static int indexMask;
    private static long linkKey;

    private static int obfuscatedIndex = Integer.reverse(-2147483648);

    static {
        obfuscatedSid = 0 >>> 117 | 0<< 139;
        indexMask = (-1 >>> 37 | -1 << ~37 + 1) & ~0;
        linkKey = Long.reverse(-5659471948356127895L);
        encryptedStrings = new String[obfuscatedIndex];
        initEncryptedStrings();
        algorithm = linkedText(obfuscatedSid & indexMask, linkKey);
    }

    @Generated
    public NetworkTrafficHandler(final TrafficCounter counter) {
        this.counter = counter;
    }

    private static void initEncryptedStrings() {
        try {
            keySeed = -7579681721958682943L;
            long key = keySeed ^ 0x5b136627892132eeL;
            Cipher cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            final int fragmentCount = 1;

            for(int fragmentIndex = 0; fragmentIndex < fragmentCount; ++fragmentIndex) {
                switch(fragmentIndex) {
                    case 0 ->
                        encryptedStrings[0] = ChannelStringsC.decodeText("", (byte) 36, 69);
                    case 1 ->
                        encryptedStrings[0] = DelisHelper.decode("", (byte) 36, 67);
                    case 2 ->
                        encryptedStrings[0] = ChannelStringsC.decodeChars("", (byte) 36, 70);
                    case 4 ->
                        encryptedStrings[0] = DelisHelper.decodeText("", (byte) 36, 69);
                    default -> {
                    }
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(NetworkTrafficHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(DescriptorStrings.decodeChars("", (byte) 101, 70),
                            NetworkTrafficHandler.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStrings.decodeBytes("", (byte) 101, 66) + name
                    + MessageStrings.decodeSegment("", (byte) 101, 68)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, MethodHandles.Lookup.class, String.class, MethodType.class);
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, int.class, long.class);
    }

    private static MethodHandle linkedDecrypt() {
        CallSiteLink link = CallSiteLink.slots.get(1);
        if (link == null) {
            try {
                MethodHandle method = MethodHandles.lookup().findStatic(NetworkTrafficHandler.class, "", bootstrapType());
                link = CallSiteLink.store(1, method, null);
            } catch (ReflectiveOperationException cause) {
                link = CallSiteLink.store(1, null, CallSiteLink.fail(cause));
            } catch (LinkageError error) {
                link = CallSiteLink.store(1, null, error);
            }
        }

        return (MethodHandle)link.get();
    }

    // Found by the name "a" in bootstrap, so this name must not change.
    private static String a(int s, long n) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = n ^ (long)'L' ^ 0x5b136627892132eeL;
        if (NetworkTrafficHandler.decodedStrings[s] == null) {
            Cipher cipher;
            SecretKeyFactory skf;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DelisHelper.decode("", (byte) 114, 67));
            }

            byte[] bytes = new byte[8];
            bytes[0] = (byte)((int)(key >>> 56));

            for(int i = 1; i < 8; ++i) {
                bytes[i] = (byte)((int)(key << i * 8 >>> 56));
            }

            cipher.init(Cipher.DECRYPT_MODE, skf.generateSecret(new DESKeySpec(bytes)), new IvParameterSpec(new byte[8]));
            NetworkTrafficHandler.decodedStrings[s] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[s])), StandardCharsets.UTF_8);
        }

        return NetworkTrafficHandler.decodedStrings[s];
    }

    private static String linkedText(int id, long tag) {
        CallSiteLink link = CallSiteLink.slots.get(0);
        if (link == null) {
            try {
                Object value = CallSiteLink.initialize(linkedDecrypt(), MethodHandles.lookup(), "", decryptType());
                link = CallSiteLink.store(0, value, null);
            } catch (LinkageError error) {
                link = CallSiteLink.store(0, null, error);
            }
        }

        try {
            Object value = link.get();
            return (String)((CallSite)value).getTarget().invokeExact(id, tag);
        } catch (Throwable thrown) {
            throw CallSiteLink.lift(thrown);
        }
    }

    private static final class CallSiteLink {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLink> slots = new AtomicReferenceArray<>(2);

        CallSiteLink(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLink store(final int index, final Object value, final LinkageError error) {
            CallSiteLink link = new CallSiteLink(value, error);
            slots.compareAndSet(index, null, link);
            return slots.get(index);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object initialize(MethodHandle bootstrap, Object... arguments) {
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

        static LinkageError fail(ReflectiveOperationException thrown) {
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

        static <T extends Throwable> RuntimeException lift(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

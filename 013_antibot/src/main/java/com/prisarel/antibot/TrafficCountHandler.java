package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class TrafficCountHandler extends ChannelInboundHandlerAdapter {

    private final Session stats;

    public TrafficCountHandler(Session stats) {
        this.stats = stats;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        long readable = countReadableBytes(msg);
        stats.getFailureCount().accumulateAndGet(readable, Long::sum);
        stats.getRequestCount().incrementAndGet();
        super.channelRead(ctx, msg);
    }

    private long countReadableBytes(Object msg) {
        if (msg instanceof ByteBuf) {
            return ((ByteBuf) msg).readableBytes();
        } else if (msg instanceof ByteBufHolder) {
            return ((ByteBufHolder) msg).content().readableBytes();
        } else if (msg instanceof FileRegion) {
            return ((FileRegion) msg).count();
        } else {
            return 0L;
        }
    }

    private static int encodedCount;
    private static int decodedCount = Integer.reverse(Integer.MIN_VALUE);
    private static String[] encodedStrings;
    private static String[] decodedStrings;
    private static int keySeed;
    private static long keyHigh;
    private static long keyLow;
    private static long cipherSeed;
    public static final String title;

    static {
        encodedCount = Integer.reverse(Integer.MIN_VALUE);
        keySeed = Integer.reverse(0);
        keyHigh = Long.reverse(5274791568972776396L);
        keyLow = Long.reverse(4179340454199820288L);
        decodedStrings = new String[decodedCount];
        encodedStrings = new String[encodedCount];
        loadEncodedStrings();
        // resolved through the runtime-linked decryptor below
        title = siteLink(keySeed, keyHigh ^ keyLow);
    }

    private static void loadEncodedStrings() {
        try {
            cipherSeed = 3729151071445830802L;
            long seed = cipherSeed ^ 0x9CCEF39E64B13D79L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            // the 8 key bytes are the seed's bytes, most significant first
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            SecretKey key = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            for (int idx = 0; idx < encodedStrings.length; idx++) {
                switch (idx) {
                    case 0:
                        encodedStrings[0] = StringTable.unscramble("", (byte) 24, 70);
                        break;
                    case 1:
                        encodedStrings[0] = SpareStringTable.unscramble("", (byte) 24, 70);
                        break;
                    case 2:
                        encodedStrings[0] = BackupStringTable.decode("", (byte) 24, 67);
                        break;
                    case 4:
                        encodedStrings[0] = DescriptorStrings.decode("", (byte) 24, 67);
                        break;
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    // looked up by the name "a" in bootstrapCallSite; decrypted values are cached per index
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        seed = seed ^ 0x5CL ^ 0x9CCEF39E64B13D79L;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("", (byte) 0x6F, 67));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (seed >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (seed << i * 8 >>> 56);
            }
            SecretKey key = factory.generateSecret(new DESKeySpec(keyBytes));
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            decodedStrings[index] = new String(
                    cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    private static Object bootstrapCallSite(MethodHandles.Lookup caller, String name, MethodType baseType) {
        try {
            return new MutableCallSite(caller
                    .findStatic(TrafficCountHandler.class,
                            new String(new byte[]{97}, StandardCharsets.UTF_8),
                            MethodType.fromMethodDescriptorString(DescriptorStrings.decode("", (byte) 0x30, 67),
                                    TrafficCountHandler.class.getClassLoader()))
                    .asType(baseType));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorPrefix.unscramble("", (byte) 48, 70) + name
                    + LinkErrorSeparator.unmask("", (byte) 0x30, 65) + baseType.toString(), e);
        }
    }

    private static MethodHandle handleLink() {
        IndyLinkage lab = IndyLinkage.cells.get(1);
        if (lab == null) {
            try {
                lab = IndyLinkage.keep(1,
                        MethodHandles.lookup().findStatic(TrafficCountHandler.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException e) {
                lab = IndyLinkage.keep(1, null, IndyLinkage.failure(e));
            } catch (LinkageError e) {
                lab = IndyLinkage.keep(1, null, e);
            }
        }
        return (MethodHandle) lab.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class<?>[]{
                MethodHandles.Lookup.class,
                String.class,
                MethodType.class
        };
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType decryptType() {
        Class<?>[] params = new Class<?>[]{
                int.class, long.class
        };
        return MethodType.methodType(String.class, params);
    }

    private static String siteLink(int index, long merged) {
        IndyLinkage lab = IndyLinkage.cells.get(0);
        if (lab == null) {
            try {
                lab = IndyLinkage.keep(0,
                        IndyLinkage.site(handleLink(),
                                MethodHandles.lookup(), "", decryptType()),
                        null);
            } catch (LinkageError e) {
                lab = IndyLinkage.keep(0, null, e);
            }
        }
        try {
            return (String)((CallSite) lab.get())
                    .getTarget().invokeExact(index, merged);
        } catch (Throwable t) {
            throw IndyLinkage.pass(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // caches each resolved bootstrap handle or call site, or the error it failed with
    private static final class IndyLinkage {
        static final AtomicReferenceArray<IndyLinkage> cells = new AtomicReferenceArray<>(2);

        final Object value;
        final LinkageError error;

        IndyLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static IndyLinkage keep(int idx, Object value, LinkageError error) {
            cells.compareAndSet(idx, null, new IndyLinkage(value, error));
            return cells.get(idx);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle bsm, Object... args) {
            try {
                Object site = bsm.invokeWithArguments(args);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) site).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return site;
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static Object constant(MethodHandle bsm, Object... args) {
            try {
                if (bsm.type().parameterCount() < 2 ||
                    bsm.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bsm.invokeWithArguments(args));
            } catch (Error err) {
                throw err;
            } catch (Throwable th) {
                throw new BootstrapMethodError(th);
            }
        }

        static LinkageError failure(ReflectiveOperationException cause) {
            if (cause.getCause() instanceof LinkageError) {
                return (LinkageError) cause.getCause();
            }
            LinkageError bridge = new IncompatibleClassChangeError(cause.getMessage());
            if (cause instanceof IllegalAccessException) {
                bridge = new IllegalAccessError(cause.getMessage());
            }
            if (cause instanceof NoSuchMethodException) {
                bridge = new NoSuchMethodError(cause.getMessage());
            }
            if (cause instanceof NoSuchFieldException) {
                bridge = new NoSuchFieldError(cause.getMessage());
            }
            bridge.initCause(cause.getCause() == null ? cause : cause.getCause());
            return bridge;
        }

        static <X extends Throwable> RuntimeException pass(Throwable t) throws X {
            throw (X) t;
        }
    }
}

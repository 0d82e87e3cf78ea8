package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufHolder;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.FileRegion;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodHandles.Lookup;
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

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class TrafficCounterHandler extends ChannelInboundHandlerAdapter {

    private final BotCheckSession stats;

    private static int stringCount = 2 >>> 129 | 2 << ~129 + 1, lookupIndex = Integer.reverse(0), indexMask = (-1 >>> 76 | -1 << -76) & ~0;
    private static long lookupKey = Long.reverse(-3275113748641400859L);
    private static int cacheSize = 32768 >>> 207 | 32768 << -207;
    private static long keySeed;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;

    public static final String label;

    private long byteCount(Object msg) {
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

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        stats.getMisses().accumulateAndGet(byteCount(msg), Long::sum);
        stats.getHits().incrementAndGet();
        super.channelRead(ctx, msg);
    }

    static {
        decryptedStrings = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initStrings();
        label = siteCall(lookupIndex & indexMask, lookupKey);
    }

    private static Object bootstrap(Lookup l, String i, MethodType t) {
        try {
            return new MutableCallSite(l.findStatic(TrafficCounterHandler.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(CaptchaLogStringDecoder.decode("", (byte) 34, 68), TrafficCounterHandler.class.getClassLoader())).asType(t));
        } catch (Exception e) {
            throw new RuntimeException(ErrorStringDecoder.decode("", (byte) 34, 68) + i + ByteStringDecoder.decode("", (byte) 34, 68) + t.toString(), e);
        }
    }

    private static void initStrings() {
        try {
            keySeed = -6346455076358442681L;
            long key = keySeed ^ 0xce4891d2330a2ae2L;
            Cipher c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (key << (8 * i) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key1 = skf.generateSecret(keySpec);
            c.init(Cipher.DECRYPT_MODE, key1, new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int index = 0; index < count; index = index - -1) {
                switch (index) {
                    case 0:
                        encryptedStrings[0] = ConfigTextDecoder.decode("", (byte) 109, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = StringLogDecoderC.decode("", (byte) 109, 66);
                        break;
                    case 2:
                        encryptedStrings[0] = ConfigStringDecoder.decode("", (byte) 109, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = MethodNameStrings.decode("", (byte) 109, 67);
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrows(t);
        }
    }

    // Looked up by name from the bootstrap method, so the name must stay "a".
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long derivedKey = key ^ 0xcL ^ 0xce4891d2330a2ae2L;
        if (decryptedStrings[index] == null) {
            Cipher c;
            SecretKeyFactory skf;
            try {
                c = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                skf = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(MessageDecoder.decode("", (byte) 122, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (derivedKey >>> 56);
            for (int i = 1; i < keyBytes.length; i = i + 1) {
                keyBytes[i] = (byte) (derivedKey << (8 * i) >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key_s = skf.generateSecret(keySpec);
            c.init(Cipher.DECRYPT_MODE, key_s, new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(c.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static <T extends Throwable> RuntimeException sneakyThrows(Throwable t) throws T {
        throw (T) t;
    }

    // Links the call site once through the bootstrap method and invokes its target.
    private static String siteCall(int arg0, long arg1) {
        Linkage s = Linkage.cells.get(0);
        if (s == null) {
            try {
                s = Linkage.keep(0, Linkage.site(handle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                s = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) s.get()).getTarget().invokeExact(arg0, arg1);
        } catch (Throwable throwable) {
            throw Linkage.pass(throwable);
        }
    }

    private static MethodHandle handle() {
        Linkage l = Linkage.cells.get(1);
        if (l == null) {
            try {
                l = Linkage.keep(1, MethodHandles.lookup().findStatic(TrafficCounterHandler.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                l = Linkage.keep(1, null, Linkage.failure(error));
            } catch (LinkageError error) {
                l = Linkage.keep(1, null, error);
            }
        }
        return (MethodHandle) l.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] a = new Class[]{Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, a);
    }

    private static MethodType decryptType() {
        Class<?>[] b = new Class[]{Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, b);
    }

    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray(2);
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
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object result = bootstrap.invokeWithArguments(arguments);
                if (result instanceof CallSite) {
                    CallSite s = (CallSite) result;
                    if (s.getTarget().type().equals(arguments[2])) {
                        return s;
                    } else {
                        throw new WrongMethodTypeException();
                    }
                } else {
                    throw new ClassCastException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() >= 2 && bootstrap.type().parameterType(0) == Lookup.class) {
                    return MethodHandles.identity((Class) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                } else {
                    throw new BootstrapMethodError();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static LinkageError failure(ReflectiveOperationException error) {
            if (error.getCause() instanceof LinkageError) {
                return (LinkageError) error.getCause();
            } else {
                LinkageError f = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    f = new IllegalAccessError(error.getMessage());
                }

                if (error instanceof NoSuchMethodException) {
                    f = new NoSuchMethodError(error.getMessage());
                }

                if (error instanceof NoSuchFieldException) {
                    f = new NoSuchFieldError(error.getMessage());
                }

                f.initCause(error.getCause() == null ? error : error.getCause());
                return f;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable x) throws T {
            throw (T) x;
        }
    }
}

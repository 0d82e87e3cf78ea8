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

@ChannelHandler.Sharable
public class OutboundUnwrapHandler extends ChannelOutboundHandlerAdapter {

    public static final String LABEL;
    private static long labelKey;
    private static long desSeed;
    private static int labelIndex;
    private static String[] encodedStrings;
    private static int indexMask;
    public static final OutboundUnwrapHandler INSTANCE;
    private static int encodedCount;
    private static int cacheSize = 16777216 >>> 216 | 16777216 << -216;
    private static String[] strings;

    // constants are stored in shifted or bit-reversed form
    static {
        encodedCount = (4096 >>> 172 | 4096 << ~172 + 1) & ~0;
        labelIndex = 0 >>> 95 | 0 << -95;
        indexMask = Integer.reverse(-1);
        labelKey = Long.reverse(-5559544363478587724L);
        strings = new String[cacheSize];
        encodedStrings = new String[encodedCount];
        decode();
        LABEL = decryptViaSite(labelIndex & indexMask, labelKey);
        INSTANCE = new OutboundUnwrapHandler();
    }

    @Override
    public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
        if (msg instanceof EncodedPacket) {
            msg = ((EncodedPacket) msg).unwrap();
        }
        super.write(ctx, msg, promise);
    }

    private static void decode() {
        try {
            desSeed = 3271490981192604452L;
            long desKeyLong = desSeed ^ 0xb5bb2a525563006aL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKeyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKeyLong << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));

            int count = 1;
            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        encodedStrings[0] = PrimaryStringTable.decode("",
                                (byte) 23, 68);
                        break;
                    case 1:
                        encodedStrings[0] = SecondaryStringTable.decode("",
                                (byte) 23, 70);
                        break;
                    case 2:
                        encodedStrings[0] = TertiaryStringTable.decode("",
                                (byte) 23, 70);
                        break;
                    case 4:
                        encodedStrings[0] = ReserveStringTable.decode("",
                                (byte) 23, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private static Object bootstrapStatic(final MethodHandles.Lookup lookup, final String name, final MethodType type) {
        try {
            final MethodType methodType = MethodType.fromMethodDescriptorString(DescriptorStringTable.decode("",
                    (byte) 89, 69), OutboundUnwrapHandler.class.getClassLoader());
            final MethodHandle handle = lookup.findStatic(OutboundUnwrapHandler.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8), methodType);
            return new MutableCallSite(handle.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(BootstrapErrorPrefix.decode("", (byte) 89, 66) + name
                    + BootstrapErrorSeparator.decode("", (byte) 89, 65) + type.toString(), e);
        }
    }

    private OutboundUnwrapHandler() {
    }

    // looked up by name from bootstrapStatic; decrypts and caches one entry
    private static String a(int p, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long desKeyLong = seed ^ 0x69L ^ 0xb5bb2a525563006aL;
        if (strings[p] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{},
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(CipherErrorText.decode("",
                        (byte) 93, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (desKeyLong >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (desKeyLong << i * 8 >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            strings[p] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[p])), StandardCharsets.UTF_8);
        }
        return strings[p];
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String decryptViaSite(int index, long key) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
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
                        MethodHandles.lookup().findStatic(OutboundUnwrapHandler.class, "", bootstrapType()), null);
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

    private static MethodType siteType() {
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

        @SuppressWarnings("unchecked")
        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

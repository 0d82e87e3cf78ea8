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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class LongFieldPacket implements PacketListener, PacketWriter {

    private static int prefixIndexMask = Integer.reverse(-1);
    private static long prefixKey = Long.reverse(-8658738958074919626L);
    private static int suffixIndex = Integer.reverse(-2147483648);
    private static long suffixKeyLeft = Long.reverse(5896895037586523446L);
    private static long suffixKeyRight = Long.reverse(-3026418949592973312L);
    private static int decodedCacheSize = Integer.reverse(1073741824);
    private static int encodedCount = 8192 >>> 172 | 8192 << ~172 + 1;
    private static String[] decodedStrings = new String[decodedCacheSize];
    private static String[] encodedStrings = new String[encodedCount];
    private static int prefixIndexBase = Integer.reverse(0);
    private static long keySeed;

    static {
        LongFieldPacket.initStrings();
    }

    @Override
    public PacketState getCounter() {
        return PacketState.LONG_FIELD;
    }

    // Links invokedynamic call sites to the string decryption method "a"
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(LongFieldPacket.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(ConstantDecoder.decode("", (byte) 108, 70),
                            LongFieldPacket.class.getClassLoader())).asType(type));
        } catch (Exception exception) {
            throw new RuntimeException(BootstrapMessageDecoder.decrypt("", (byte) 108, 68) + name
                    + BootstrapDetailDecoder.reveal("", (byte) 108, 67) + type.toString(), exception);
        }
    }

    @Generated
    public LongFieldPacket(long longValue) {
        this.value = longValue;
    }

    @Generated
    public LongFieldPacket() {
    }

    @Generated
    public long getLongValue() {
        return this.value;
    }

    private long value;

    @Override
    public void write(ByteBuf buf, ProtocolDirection direction) {
        if (direction.matches(ProtocolDirection.LONG_FORMAT)) {
            buf.writeLong(this.value);
        } else {
            PacketBufCodec.writeVarInt(buf, (int) this.value);
        }
    }

    @Override
    public void read(ByteBuf buf, ProtocolDirection direction) {
        this.value = direction.matches(ProtocolDirection.LONG_FORMAT) ? buf.readLong() : PacketBufCodec.readVarInt(buf);
    }

    private static void initStrings() {
        try {
            keySeed = 7828338711013075850L;
            long key = keySeed ^ 0x1ea163a67c7e21c6L;
            Cipher cipher = Cipher.getInstance((new String(new byte[0], StandardCharsets.UTF_8)));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            int count = 1;
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) ((int) (key << position * 8 >>> 56));
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);

            for (int step = 0; step < count; ++step) {
                switch (step) {
                    case 0:
                        encodedStrings[0] = StringDecoderG.decrypt("", (byte)44, 68);
                        encodedStrings[1] = StringCipherG2.unscramble("", (byte)44, 69);
                        break;
                    case 1:
                        encodedStrings[0] = MethodDescriptorDecoder.decode("", (byte)44, 70);
                        encodedStrings[1] = MethodDescriptorDecoder.unmask("", (byte)44, 66);
                        break;
                    case 2:
                        encodedStrings[0] = ButtonTextDecoder.decrypt("", (byte)44, 68);
                        break;
                    case 4:
                        encodedStrings[0] = ButtonTextDecoder.decrypt("", (byte)44, 68);
                }
            }

        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x6bL ^ 0x1ea163a67c7e21c6L;
        if (decodedStrings[index] == null) {
            SecretKeyFactory keyFactory;
            Cipher cipher;
            try {
                cipher = Cipher.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[0], StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(ConstantDecoder.decrypt("", (byte)104, 68));
            }

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) ((int) (key >>> 56));

            for (int position = 1; position < 8; ++position) {
                keyBytes[position] = (byte) ((int) (key << position * 8 >>> 56));
            }

            SecretKey secretKey = keyFactory.generateSecret(new DESKeySpec(keyBytes));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(2, secretKey, iv);
            decodedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodedStrings[index])), StandardCharsets.UTF_8);
        }

        return decodedStrings[index];
    }

    @Override
    @Generated
    public String toString() {
        int index = suffixIndex;
        long left = suffixKeyLeft;
        long right = suffixKeyRight;
        return callSiteA(prefixIndexBase & prefixIndexMask, prefixKey) + this.getLongValue() + callSiteB(index, left ^ right);
    }

    private static String callSiteA(int index, long key) {
        CallSiteLinker link = CallSiteLinker.cells.get(0);
        if (link == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object site = CallSiteLinker.createCallSite(bootstrap, lookup, new String(new byte[0], StandardCharsets.UTF_8), decodeType());
                link = CallSiteLinker.store(0, site, null);
            } catch (LinkageError failure) {
                link = CallSiteLinker.store(0, null, failure);
            }
        }

        try {
            CallSite site = (CallSite) link.get();
            MethodHandle target = site.getTarget();
            String result = (String) target.invokeExact(index, key);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinker link = CallSiteLinker.cells.get(1);
        if (link == null) {
            try {
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                MethodType type = bootstrapType();
                MethodHandle handle = lookup.findStatic(LongFieldPacket.class, new String(new byte[0], StandardCharsets.UTF_8), type);
                link = CallSiteLinker.store(1, handle, null);
            } catch (ReflectiveOperationException exception) {
                link = CallSiteLinker.store(1, null, CallSiteLinker.toLinkageError(exception));
            } catch (LinkageError failure) {
                link = CallSiteLinker.store(1, null, failure);
            }
        }

        return (MethodHandle) link.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[3];
        parameters[0] = MethodHandles.Lookup.class;
        parameters[1] = String.class;
        parameters[2] = MethodType.class;
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decodeType() {
        Class<?>[] parameters = new Class<?>[2];
        parameters[0] = Integer.TYPE;
        parameters[1] = Long.TYPE;
        return MethodType.methodType(String.class, parameters);
    }

    private static String callSiteB(int index, long key) {
        CallSiteLinker link = CallSiteLinker.cells.get(2);
        if (link == null) {
            try {
                MethodHandle bootstrap = bootstrapHandle();
                MethodHandles.Lookup lookup = MethodHandles.lookup();
                Object site = CallSiteLinker.createCallSite(bootstrap, lookup, new String(new byte[0], StandardCharsets.UTF_8), decodeType());
                link = CallSiteLinker.store(2, site, null);
            } catch (LinkageError failure) {
                link = CallSiteLinker.store(2, null, failure);
            }
        }

        try {
            CallSite site = (CallSite) link.get();
            MethodHandle target = site.getTarget();
            String result = (String) target.invokeExact(index, key);
            return result;
        } catch (Throwable thrown) {
            throw CallSiteLinker.rethrow(thrown);
        }
    }

    private static final class CallSiteLinker {
        static final AtomicReferenceArray<CallSiteLinker> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinker(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinker store(int cell, Object value, LinkageError error) {
            CallSiteLinker linker = new CallSiteLinker(value, error);
            cells.compareAndSet(cell, null, linker);
            return cells.get(cell);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            } else {
                return this.value;
            }
        }

        static Object createCallSite(MethodHandle bootstrap, Object... arguments) {
            try {
                Object site = bootstrap.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) site).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return site;
                }
            } catch (Error failure) {
                throw failure;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object createConstant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error failure) {
                throw failure;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException exception) {
            if (exception.getCause() instanceof LinkageError) {
                return (LinkageError) exception.getCause();
            } else {
                LinkageError error = new IncompatibleClassChangeError(exception.getMessage());
                if (exception instanceof IllegalAccessException) {
                    error = new IllegalAccessError(exception.getMessage());
                }

                if (exception instanceof NoSuchMethodException) {
                    error = new NoSuchMethodError(exception.getMessage());
                }

                if (exception instanceof NoSuchFieldException) {
                    error = new NoSuchFieldError(exception.getMessage());
                }

                error.initCause(exception.getCause() == null ? exception : exception.getCause());
                return error;
            }
        }

        static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

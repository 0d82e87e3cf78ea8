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

public class PacketWriter2 implements PacketInterceptor {
    private static String[] decodedStrings;
    private static int oneMask = Integer.reverse(-1);
    private static long keyHigh;
    private static long keyLow;
    private static long keyMix;
    private static int encodedCapacity;
    private static int zeroMask = Integer.reverse(0);
    private static long desKeySeed;
    private static int decodedCapacity;
    private static int seedInt;
    private static String[] encodedStrings;
    private final String label;
    private final byte[] payload;

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        MethodHandle method;
        try {
            method =
                    lookup
                            .findStatic(
                                    PacketWriter2.class,
                                    new String(new byte[] {97}, StandardCharsets.UTF_8),
                                    MethodType.fromMethodDescriptorString(ConstantDecoder.decode("", (byte) 114, 66), PacketWriter2.class.getClassLoader()));
            return new MutableCallSite(method.asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherStringsD.decode("", (byte) 114, 69) + name + StringDecoderEta.decodeMessage("", (byte) 114, 65) + type.toString(), e);
        }
    }

    // looked up by name from the bootstrap method
    private static String a(int index, long encodedStringId)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        long mixedKey;
        long salt;
        long id;
        id = encodedStringId;
        salt = 70L;
        mixedKey = 0xbfee43632f8f74aaL;
        mixedKey ^= salt;
        mixedKey ^= id;
        if (decodedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(Base64Decoder.decodeMessage("", (byte) 119, 68));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (mixedKey << i * 8 >>> 56);
            }
            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = factory.generateSecret(keySpec);
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[8]));
            byte[] decoded = Base64.getDecoder().decode(encodedStrings[index]);
            byte[] decrypted = cipher.doFinal(decoded);

            decodedStrings[index] = new String(decrypted, StandardCharsets.UTF_8);
        }
        return decodedStrings[index];
    }

    // loads the encrypted string table
    private static void initEncodedStrings() {
        try {
            desKeySeed = -8234643980343908885L;
            long mixedKey = desKeySeed ^ 0xbfee43632f8f74aaL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));

            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (mixedKey >>> 56);

            for (int count = 1; count < 8; ++count) {
                keyBytes[count] = (byte) (mixedKey << count * 8 >>> 56);
            }

            DESKeySpec keySpec = new DESKeySpec(keyBytes);
            SecretKey key = factory.generateSecret(keySpec);
            cipher.init(2, key, new IvParameterSpec(new byte[8]));
            int loopCount = 1;

            for (int loopIndex = 0; loopIndex < loopCount; ++loopIndex) {
                switch (loopIndex) {
                    case 0:
                        encodedStrings[0] = StringDecryptorD.decode("", (byte) 119, 66);
                        encodedStrings[1] = Base64Decoder.decodeValue("", (byte) 119, 70);
                        break;
                    case 1:
                        encodedStrings[0] = StringDecoderEta.decode("", (byte) 119, 67);
                        encodedStrings[1] = StringDecoderA.decode("", (byte) 119, 68);
                        break;
                    case 2:
                        encodedStrings[0] = Base64Decoder.decode("", (byte) 119, 66);
                        break;
                    default:
                        break;
                    case 4:
                        encodedStrings[0] = ActionTextDecoder.decode("", (byte) 119, 69);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public PacketWriter2(String label, byte[] payload) {
        this.label = label;
        this.payload = payload;
    }

    @Override
    public void write(ByteBuf buf, ProtocolVersion features) {
        // from the threshold version on, the matching label is replaced by its alternate
        String text =
                features.isAtLeast(ProtocolVersion.SWAP_THRESHOLD)
                        && invokeDecryptA(oneMask & zeroMask, keyLow).equals(label)
                                ? invokeDecryptB(seedInt, keyMix ^ keyHigh)
                                : label;

        PacketBufferCodec.writeString(buf, text);
        buf.writeBytes(payload);
    }

    @Override
    public PacketType getSettings() {
        return PacketType.DEFAULT;
    }

    static {
        keyLow = Long.reverse(-5357221062954902095L);
        encodedCapacity = Integer.reverse(1 << 30);
        seedInt = 1024 >>> 10 | 1024 << ~10 + 1;
        keyHigh = Long.reverse(-2907262865665352271L);
        keyMix = Long.reverse(7061644215716937728L);
        decodedCapacity = Integer.reverse(1 << 30);
        encodedStrings = new String[encodedCapacity];
        decodedStrings = new String[decodedCapacity];

        initEncodedStrings();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static String invokeDecryptA(int index, long encodedStringId) {
        // link the call site on first use
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(0);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(0,
                                CallSiteLinkage.site(
                                        bootstrapHandle(),
                                        MethodHandles.lookup(),
                                        "",
                                        decryptType()),
                                null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(0, null, error);
            }
        }

        CallSite callSite = (CallSite) linkage.get();

        // invoke through the call site
        try {
            return (String) callSite.getTarget().invokeExact(index, encodedStringId);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, new Class[] {int.class, long.class});
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(1);
        if (linkage == null) {
            try {
                linkage =
                        CallSiteLinkage.keep(1,
                                MethodHandles.lookup()
                                        .findStatic(
                                                PacketWriter2.class,
                                                "",
                                                bootstrapType()),
                                null);
            } catch (ReflectiveOperationException error) {
                linkage = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(
                Object.class,
                new Class[] {MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static String invokeDecryptB(int id, long key) {
        // link the call site on first use
        CallSiteLinkage linkage = CallSiteLinkage.cells.get(2);
        if (linkage == null) {
            try {
                linkage = CallSiteLinkage.keep(2,
                                CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linkage = CallSiteLinkage.keep(2, null, error);
            }
        }

        CallSite callSite = (CallSite) linkage.get();

        // invoke through the call site
        try {
            return (String) callSite.getTarget().invokeExact(id, key);
        } catch (Throwable t) {
            throw CallSiteLinkage.pass(t);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            Object result;
            try {
                result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }

                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable throwable) {
                throw new BootstrapMethodError(throwable);
            }

            return result;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
            return cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static LinkageError failure(ReflectiveOperationException error) {
            LinkageError result;
            if (error.getCause() instanceof LinkageError) {
                result = (LinkageError) error.getCause();
            } else {
                result = new IncompatibleClassChangeError(error.getMessage());
                if (error instanceof IllegalAccessException) {
                    result = new IllegalAccessError(error.getMessage());
                }
                if (error instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(error.getMessage());
                }
                if (error instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(error.getMessage());
                }
                result.initCause(error.getCause() == null ? error : error.getCause());
            }

            return result;
        }

        static <T extends Throwable> RuntimeException pass(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }
}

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
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class PacketCompressor {
    private final byte[] buffer = new byte[bufferSize];
    private static int deflateOffset = Integer.reverse(0);
    private static int bufferSize = Integer.reverse(262144);
    private static int keyOffset;
    private static int keyMask;
    private static long keySeed;
    private Inflater inflater;
    private static int inflateOffset;
    private Deflater deflater;

    static {
        keyOffset = 524288 >>> 51 | 524288 << ~51 + 1;
        keyOffset &= ~0;
        keyMask = -1;
        keyMask = keyMask >>> 170 | keyMask << -170;
        keySeed = 5610875564381637097L;
        keySeed = Long.reverse(keySeed);
        inflateOffset = Integer.reverse(0);
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(PacketCompressor.class,
                new String(new byte[]{(byte) 97}, StandardCharsets.UTF_8),
                MethodType.fromMethodDescriptorString(EncodedStrings14.F("", (byte) 3, 70),
                    PacketCompressor.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(CipherStringsEight.F("", (byte) 3, 70) + name
                + Decoder.D("", (byte) 3, 68) + type.toString(), e);
        }
    }

    private static int decryptedLengths = Integer.reverse(1073741824);
    private static String[] decryptedStrings = new String[decryptedLengths];
    private static int encryptedLengths = Integer.reverse(1073741824);
    private static String[] encryptedStrings = new String[encryptedLengths];

    // Looked up by name from the bootstrap method.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException,
                                                        InvalidKeyException,
                                                        InvalidKeySpecException,
                                                        BadPaddingException,
                                                        IllegalBlockSizeException {
        long desKey = key ^ 40L;
        desKey ^= 0x9c176524386782dfL;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DecoderOne.A("", (byte)110, 65));
            }
            byte[] keyBytes = new byte[8];

            keyBytes[0] = (byte) (int) (desKey >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (desKey << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] =
                new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    public void compress(ByteBuf in, ByteBuf out) {
        if (deflater == null) {
            throw new IllegalStateException(decryptSiteA(keyOffset & keyMask, keySeed));
        } else {
            byte[] data = new byte[in.readableBytes()];
            in.readBytes(data);

            deflater.setInput(data);
            deflater.finish();
            while (!deflater.finished()) {
                int length = deflater.deflate(buffer);
                out.writeBytes(buffer, deflateOffset, length);
            }
            deflater.reset();
        }
    }

    public void decompress(ByteBuf in, ByteBuf out) {
        try {
            if (inflater == null) {
                throw new IllegalStateException(decryptSiteB(stateIndex, seed));
            } else {
                byte[] data = new byte[in.readableBytes()];
                in.readBytes(data);
                inflater.setInput(data);
                while (!inflater.finished() && inflater.getTotalIn() < data.length) {
                    int length = inflater.inflate(buffer);
                    out.writeBytes(buffer, inflateOffset, length);
                }
                inflater.reset();
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    static {
        stateIndex = Integer.reverse(0);
        seed = Long.reverse(5610875564381637097L);
    }

    private static int stateIndex;
    private static long seed;

    private static String decryptSiteB(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(2, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                      decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(2, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    private static final class CallSiteLinkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(3);

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            CallSiteLinkage linkage = new CallSiteLinkage(value, error);
            CallSiteLinkage.cells.compareAndSet(cell, null, linkage);
            return CallSiteLinkage.cells.get(cell);
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) {
                    throw new ClassCastException();
                } else if (!((CallSite) made).getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return made;
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
                }
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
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
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

    private static void initEncryptedStrings() {
        try {
            cipherKey = -7525295381670020198L;
            long key = cipherKey ^ 0x9c176524386782dfL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; ++i) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = EncodedStrings05.F("", (byte) 7, 70);
                        encryptedStrings[1] = CipherStringsEight.F("", (byte) 7, 70);
                        break;
                    case 1:
                        encryptedStrings[0] = MessageStringsR.B("", (byte) 7, 66);
                        encryptedStrings[1] = DescriptorDecoder.D("", (byte) 7, 68);
                        break;
                    case 2:
                        encryptedStrings[0] = DecoderEight.E("", (byte) 7, 69);
                        break;
                    case 4:
                        encryptedStrings[0] = DecoderTen.D("", (byte) 7, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    public void initCodec(boolean compress, int level) {
        release();
        if (compress) {
            deflater = new Deflater(level);
        } else {
            inflater = new Inflater();
        }
    }

    public void release() {
        if (deflater != null) {
            deflater.end();
        }
        if (inflater != null) {
            inflater.end();
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(PacketCompressor.class, "",
                                                                                    bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static long cipherKey;

    private static MethodType bootstrapType() {
        Class<?>[] parameters = new Class<?>[] {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = new Class<?>[] {Integer.TYPE, Long.TYPE};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptSiteA(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.site(bootstrapHandle(), MethodHandles.lookup(), "",
                                                                      decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(0, null, error);
            }
        }

        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.pass(thrown);
        }
    }

    static {
        initEncryptedStrings();
    }
}

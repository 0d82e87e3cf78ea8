package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesStreamCipher implements PacketCodec2 {

    private static int decryptedCount;
    private static int encryptedCount;
    private static String[] decryptedStrings;
    private static String[] encryptedStrings;
    private static long transformationSeed;
    private static long transformationMask;
    private static long algorithmSeed;
    private static long algorithmMask;
    private static long stringKeySeed;
    private static int encryptMode;
    private static int decryptMode;
    private static int transformationIndex = 0 >>> 97 | 0 << ~97 + 1;
    private static int algorithmIndex;
    private static int outputOffset;
    private static int encryptInputOffset;
    private static int decryptInputOffset;
    private final Cipher cipher;
    private final SecureRandom random;
    private final SecretKeySpec secretKey;
    private final byte[] iv;

    static {
        transformationSeed = Long.reverse(150323131300154706L);
        transformationMask = Long.reverse(-1297036692682702848L);
        algorithmIndex = Integer.reverse(Integer.MIN_VALUE);
        algorithmSeed = Long.reverse(150323131300154706L);
        algorithmMask = Long.reverse(-1297036692682702848L);
        encryptMode = Integer.reverse(Integer.MIN_VALUE);
        outputOffset = Integer.reverse(0);
        encryptInputOffset = 0 >>> 229 | 0 << -229;
        decryptMode = Integer.reverse(1073741824);
        decryptInputOffset = Integer.reverse(0);
        decryptedCount = Integer.reverse(1073741824);
        encryptedCount = (2048 >>> 138 | 2048 << ~138 + 1) & ~0;
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initEncryptedStrings();
    }

    // Bootstrap for the string lookup call sites: links them to the static method "a".
    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(AesStreamCipher.class,
                    new String(new byte[]{97}, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(EncodedStrings.decode("",
                    (byte) 115, 66), AesStreamCipher.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(MaskedStrings.unmask("",
                    (byte) 115, 69) + name + EncodedStrings.reveal("", (byte) 115, 67) + type.toString(),
                    e);
        }
    }

    public AesStreamCipher(SecureRandom secureRandom, byte[] keyBytes, int ivLength) throws NoSuchAlgorithmException, NoSuchPaddingException {
        this.random = secureRandom;
        this.cipher = Cipher.getInstance(lookupTransformation(transformationIndex, transformationSeed ^ transformationMask));
        this.secretKey = new SecretKeySpec(keyBytes, lookupKeyAlgorithm(algorithmIndex, algorithmSeed ^ algorithmMask));
        this.iv = new byte[ivLength];
    }

    @Override
    public void decode3(ByteBuf byteBuf, ByteBuf out) {
        try {
            this.random.nextBytes(this.iv);
            this.cipher.init(encryptMode, this.secretKey, new IvParameterSpec(this.iv));
            out.writeBytes(this.iv);
            int readableBytes = byteBuf.readableBytes();
            byte[] input = CompressionWrapper.copyToThreadBuffer(byteBuf);
            byte[] output = (byte[]) CompressionWrapper.sharedCache.get();
            int outputSize = this.cipher.getOutputSize(readableBytes);
            if (output.length < outputSize) {
                output = new byte[outputSize];
                CompressionWrapper.sharedCache.set(output);
            }
            out.writeBytes(output, outputOffset, this.cipher.doFinal(input, encryptInputOffset, readableBytes, output));
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    @Override
    public ByteBuf encode(ByteBufAllocator allocator, ByteBuf byteBuf) {
        try {
            byteBuf.readBytes(this.iv);
            this.cipher.init(decryptMode, this.secretKey, new IvParameterSpec(this.iv));
            int readableBytes = byteBuf.readableBytes();
            byte[] input = CompressionWrapper.copyToThreadBuffer(byteBuf);
            ByteBuf byteBuf2 = allocator.heapBuffer(this.cipher.getOutputSize(readableBytes));
            byteBuf2.writerIndex(this.cipher.doFinal(input, decryptInputOffset, readableBytes, byteBuf2.array(), byteBuf2.arrayOffset()));
            return byteBuf2;
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Decrypts and caches the string table entry at the given index, using a key derived from the seed.
    private static String a(int index, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 0x77L ^ 0xe14b5e57bfda93c5L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory secretKeyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception exception) {
                throw new RuntimeException(HiddenText.reveal("", (byte) 16, 69));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[index];
    }

    private static void initEncryptedStrings() {
        try {
            stringKeySeed = 5382317598928037952L;
            long key = stringKeySeed ^ 0xe14b5e57bfda93c5L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory secretKeyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (int) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                keyBytes[i] = (byte) (int) (key << i * 8 >>> 56);
            }
            cipher.init(2, secretKeyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            int count = 1;
            for (int i = 0; i < count; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = HiddenText.reveal("", (byte) 115, 69);
                        encryptedStrings[1] = ObscuredText.decode("", (byte) 115, 65);
                        break;
                    case 1:
                        encryptedStrings[0] = ObscuredText.restore("", (byte) 115, 67);
                        encryptedStrings[1] = ScrambledText.decode("", (byte) 115, 65);
                        break;
                    case 2:
                        encryptedStrings[0] = TextDecoder.decode("", (byte) 115, 70);
                        break;
                    case 4:
                        encryptedStrings[0] = StringDecoder.decode("", (byte) 115, 69);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String lookupTransformation(int index, long seed) {
        Linkage linked = Linkage.cells.get(0);
        if (linked == null) {
            try {
                linked = Linkage.keep(0, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        Linkage linked = Linkage.cells.get(1);
        if (linked == null) {
            try {
                linked = Linkage.keep(1,
                        MethodHandles.lookup().findStatic(AesStreamCipher.class, "", bootstrapType()), null);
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

    private static String lookupKeyAlgorithm(int index, long seed) {
        Linkage linked = Linkage.cells.get(2);
        if (linked == null) {
            try {
                linked = Linkage.keep(2, Linkage.site(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                linked = Linkage.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, seed);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    // Lazily linked call sites and handles, caching either the value or the linkage failure.
    private static final class Linkage {
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);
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

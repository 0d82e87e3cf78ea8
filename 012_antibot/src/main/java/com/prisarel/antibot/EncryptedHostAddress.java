package com.prisarel.antibot;

import io.netty.buffer.ByteBuf;

import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.MutableCallSite;
import java.lang.invoke.WrongMethodTypeException;
import java.net.InetAddress;
import java.net.UnknownHostException;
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

import lombok.Getter;

public class EncryptedHostAddress implements IpAddress2 {

    @Getter
    private String host;

    EncryptedHostAddress() {}

    @Override
    public InetAddress getInetAddress() throws UnknownHostException {
        return InetAddress.getByName(host);
    }

    @Override
    public byte[] getBytes() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void read(ByteBuf buf, int version) {
        String value = PacketIO.readString(buf);
        if (value == null) {
            throw new IllegalArgumentException(decryptNullMessage(nullMessageKey, nullMessageSalt ^ nullMessageMask));
        }
        if (value.isEmpty()) {
            throw new IllegalArgumentException(decryptEmptyMessage(emptyMessageKey, emptyMessageSalt ^ emptyMessageMask));
        }
        host = value;
    }

    @Override
    public void write(ByteBuf buf, int version) {
        PacketIO.writeString(buf, host);
    }

    @Override
    public String toString() {
        return decryptPrefix(prefixKey, prefixSalt) + getHost() + decryptSuffix(suffixKey, suffixSalt ^ suffixMask);
    }

    private static final int nullMessageKey = 0 >>> 162 | 0 << -162;
    private static final int emptyMessageKey = Integer.reverse(Integer.MIN_VALUE);
    private static final int prefixKey = (262144 >>> 81 | 262144 << -81) & ~0;
    private static final int suffixKey = (1536 >>> 73 | 1536 << -73) & ~0;
    private static final int encryptedCount = (128 >>> 165 | 128 << ~165 + 1) & ~0;
    private static final int decryptedCacheSize = Integer.reverse(536870912);

    private static String[] encryptedStrings;
    private static String[] decryptedCache;

    private static long stringKey;
    private static final long nullMessageMask = Long.reverse(2161727821137838080L);
    private static final long emptyMessageMask = Long.reverse(2161727821137838080L);
    private static final long suffixMask = Long.reverse(2161727821137838080L);

    private static final long nullMessageSalt = Long.reverse(-2737431429752714096L);
    private static final long emptyMessageSalt = Long.reverse(-2737431429752714096L);
    private static final long prefixSalt = Long.reverse(-4322698498587128688L);
    private static final long suffixSalt = Long.reverse(-2737431429752714096L);

    private static void initEncryptedStrings() {
        try {
            stringKey = 662478856100069467L;
            long key = stringKey ^ 0x8798c243d4e5008eL;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            keyBytes[1] = (byte) (key << 8 >>> 56);
            keyBytes[2] = (byte) (key << 16 >>> 56);
            keyBytes[3] = (byte) (key << 24 >>> 56);
            keyBytes[4] = (byte) (key << 32 >>> 56);
            keyBytes[5] = (byte) (key << 40 >>> 56);
            keyBytes[6] = (byte) (key << 48 >>> 56);
            keyBytes[7] = (byte) (key << 56 >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            for (int j = 0; j < 1; j++) {
                switch (j) {
                    case 0:
                        encryptedStrings[0] = StringCipherD.decrypt("", (byte)0x37, (byte)0x43);
                        encryptedStrings[1] = MethodDescriptorDecoder.decrypt("", (byte)0x37, (byte)0x45);
                        encryptedStrings[2] = StringCipherI.decrypt("", (byte)0x37, (byte)0x41);
                        encryptedStrings[3] = MenuTextDecoder.decrypt("", (byte)0x37, (byte)0x45);
                        break;
                    case 1:
                        encryptedStrings[0] = StringCipherB.decrypt("", (byte)0x37, (byte)0x46);
                        encryptedStrings[1] = ErrorMessageDecoder2.decrypt("", (byte)0x37, (byte)0x42);
                        encryptedStrings[2] = StringDecryptorD.decrypt("", (byte)0x37, (byte)0x42);
                        encryptedStrings[3] = StringCipherB.decryptAlt("", (byte)0x37, (byte)0x41);
                        break;
                    case 2:
                        encryptedStrings[0] = StringDecryptorD.decryptAlt("", (byte)0x37, (byte)0x46);
                        break;
                    case 4:
                        encryptedStrings[0] = StringCipherL.decrypt("", (byte)0x37, (byte)0x43);
                        break;
                }
            }
        } catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    // Links each call site to the string decryptor a(int, long), which is looked up by name.
    private static Object bootstrap(MethodHandles.Lookup lookup, String string, MethodType methodType) {
        try {
            return new MutableCallSite(
                    lookup.findStatic(EncryptedHostAddress.class, new String(new byte[]{(byte)0x61}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(ErrorTextDecoder.decrypt("", (byte)0x3a, (byte)0x44), EncryptedHostAddress.class.getClassLoader()))
                            .asType(methodType));
        } catch (Exception e) {
            throw new RuntimeException(ErrorMessageDecoder2.decryptAlt("", (byte)0x3a, (byte)0x46) + string + StringCipherH.decrypt("", (byte)0x3a, (byte)0x45) + methodType.toString(), e);
        }
    }

    static {
        encryptedStrings = new String[encryptedCount];
        decryptedCache = new String[decryptedCacheSize];
        initEncryptedStrings();
    }

    // Decrypts and caches the string at the given index; reached only through bootstrap.
    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key = key ^ 0x0078L;
        key = key ^ 0x8798c243d4e5008eL;
        if (decryptedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(DescriptorDecryptor.decrypt("", (byte)0x66, (byte)0x44));
            }
            byte[] keyBytes = new byte[8];
            keyBytes[0] = (byte) (key >>> 56);
            keyBytes[1] = (byte) (key << 8 >>> 56);
            keyBytes[2] = (byte) (key << 16 >>> 56);
            keyBytes[3] = (byte) (key << 24 >>> 56);
            keyBytes[4] = (byte) (key << 32 >>> 56);
            keyBytes[5] = (byte) (key << 40 >>> 56);
            keyBytes[6] = (byte) (key << 48 >>> 56);
            keyBytes[7] = (byte) (key << 56 >>> 56);

            cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte[8]));
            decryptedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])), StandardCharsets.UTF_8);
        }
        return decryptedCache[index];
    }

    private static String decryptNullMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(0, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(1,
                        MethodHandles.lookup()
                        .findStatic(EncryptedHostAddress.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.store(1, null, CallSiteLinkage.toLinkageError(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(1, null, error);
            }
        }
        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, parameters);
    }

    private static MethodType decryptType() {
        Class<?>[] parameters = {int.class, long.class};
        return MethodType.methodType(String.class, parameters);
    }

    private static String decryptEmptyMessage(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(2, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static String decryptPrefix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(3);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(3, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(3, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static String decryptSuffix(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(4);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.store(4, CallSiteLinkage.link(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteLinkage.store(4, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(index, key);
        } catch (Throwable thrown) {
            throw CallSiteLinkage.sneakyThrow(thrown);
        }
    }

    private static final class CallSiteLinkage {
        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(5);

        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage store(int cellIndex, Object value, LinkageError error) {
            cells.compareAndSet(cellIndex, null, new CallSiteLinkage(value, error));
            return cells.get(cellIndex);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object link(MethodHandle bootstrap, Object... args) {
            try {
                Object result = bootstrap.invokeWithArguments(args);
                if (!(result instanceof CallSite)) throw new ClassCastException();
                else if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                } else {
                    return result;
                }
            } catch (Error original) {
                throw original;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                } else {
                    return MethodHandles.identity((Class<?>) args[2]).invoke(bootstrap.invokeWithArguments(args));
                }
            } catch (Error original) {
                throw original;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException e) {
            if (e.getCause() instanceof LinkageError) {
                return (LinkageError) e.getCause();
            }
            LinkageError error = new IncompatibleClassChangeError(e.getMessage());
            if (e instanceof IllegalAccessException) error = new IllegalAccessError(e.getMessage());
            if (e instanceof NoSuchMethodException) error = new NoSuchMethodError(e.getMessage());
            if (e instanceof NoSuchFieldException) error = new NoSuchFieldError(e.getMessage());
            error.initCause(e.getCause() == null? e : e.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException sneakyThrow(Throwable exception) throws T {
            throw (T) exception;
        }
    }

    private static<T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }
}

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
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReferenceArray;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.Generated;

public class EncodedAddress2 implements NetworkAddress {
    private final byte[] address;

    @Generated
    EncodedAddress2(byte[] address) {
        this.address = address;
    }

    @Override
    public byte[] toBytes() {
        return address;
    }

    @Generated
    public byte[] getAddress() {
        return address;
    }

    @Override
    @Generated
    public String toString() {
        return invokeFirstSite(offset & flagsMask, seedA) + Arrays.toString(getAddress()) + invokeSecondSite(sizeHint, seedB);
    }

    @Override
    public InetAddress getInetAddress() throws UnknownHostException {
        return InetAddress.getByAddress(address);
    }

    @Override
    public void write(ByteBuf buffer, int size) {
        PacketIO.writeBytes(buffer, address);
    }

    @Override
    public void read(ByteBuf buffer, int size) {

    }

    private static String[] encryptedStrings;
    private static String[] decodedCache;
    private static int stringCount;
    private static long desKey;

    // Decrypts and caches the string at the given index; looked up by the name "a" from bootstrap
    private static String a(int index, long seed)
            throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException,
            IllegalBlockSizeException {
        long desKeyDerivated = seed ^ 0x4fL ^ 0x847a8cd26248a94fL;
        if (decodedCache[index] == null) {
            Cipher cipher;
            SecretKeyFactory keyFactory;
            try {
                cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
                keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(BootstrapStrings.unscramble("", (byte) 21, 70));
            }
            byte[] keyBytes = new byte['\b'];
            keyBytes[0] = (byte) (int) (desKeyDerivated >>> 7 * 8);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (int) (desKeyDerivated << i * 8 >>> 7 * 8);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte['\b']));
            decodedCache[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[index])),
                    StandardCharsets.UTF_8);
        }
        return decodedCache[index];
    }

    private static void initEncryptedStrings() {
        try {
            desKey = -7092446442364290684L;
            long desKeyDerivated = desKey ^ 0x847a8cd26248a94fL;
            Cipher cipher = Cipher.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(new String(new byte[] {}, StandardCharsets.UTF_8));
            byte[] keyBytes = new byte['\b'];
            keyBytes[0] = (byte) (int) (desKeyDerivated >>> 7 * 8);
            for (int i = 1; i < keyBytes.length; i++) {
                keyBytes[i] = (byte) (int) (desKeyDerivated << i * 8 >>> 7 * 8);
            }
            cipher.init(2, keyFactory.generateSecret(new DESKeySpec(keyBytes)), new IvParameterSpec(new byte['\b']));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                case 0:
                    encryptedStrings[0] = CipherTextPool.unscramble("", (byte) 103, 70);
                    encryptedStrings[1] = CipherTextTable.expand("", (byte) 103, 69);
                    break;
                case 1:
                    encryptedStrings[0] = CipherTextStore.unmask("", (byte) 103, 67);
                    encryptedStrings[1] = CipherTextSource.restore("", (byte) 103, 68);
                    break;
                case 2:
                    encryptedStrings[0] = LinkageStrings.decode("", (byte) 103, 65);
                    break;
                case 4:
                    encryptedStrings[0] = CipherTextBank.restore("", (byte) 103, 68);
                    break;
                default:
                    break;
                }
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    private static int offset = (0 >>> 189 | 0 << ~189 + 1) & ~0;

    private static int flagsMask = Integer.reverse(-1);

    private static long seedA;

    private static long seedB;

    private static int sizeHint;

    private static int cacheSize;

    static {
        seedA = Long.reverse(-3198357839608723015L);
        sizeHint = (256 >>> 40 | 256 << ~40 + 1) & ~0;
        seedB = Long.reverse(-3198357839608723015L);
        cacheSize = Integer.reverse(1073741824);
        stringCount = (64 >>> 69 | 64 << -69) & ~0;
        decodedCache = new String[cacheSize];
        encryptedStrings = new String[stringCount];
        initEncryptedStrings();
    }

    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller.findStatic(EncodedAddress2.class,
                    new String(new byte[] { 97 }, StandardCharsets.UTF_8),
                    MethodType.fromMethodDescriptorString(BootstrapStrings.decode("", (byte) 32, 65),
                            EncodedAddress2.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkageStrings.unmask("", (byte) 32, 67)
                    + name
                    + ErrorStrings.unscramble("", (byte) 32, 70)
                    + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    private static String invokeFirstSite(int p0, long p1) {
        try {
            int index = 0;
            Linkage site = Linkage.cells.get(index);
            if (site == null) {
                try {
                    MethodHandle bootstrap = bootstrapHandle();
                    site = Linkage.keep(index, Linkage.site(bootstrap, MethodHandles.lookup(), "", siteType()), null);
                } catch (LinkageError thrown) {
                    site = Linkage.keep(index, null, thrown);
                }
            }
            CallSite instance = (CallSite) site.get();
            MethodHandle handle = instance.getTarget();
            return (String) handle.invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static MethodHandle bootstrapHandle() {
        int index = 1;
        Linkage linkage = Linkage.cells.get(index);
        if (linkage == null) {
            try {
                MethodHandles.Lookup tmpM0 = MethodHandles.lookup();
                linkage = Linkage.keep(index, tmpM0.findStatic(EncodedAddress2.class, "", bootstrapType()),
                        null);
            } catch (ReflectiveOperationException thrown) {
                linkage = Linkage.keep(index, null, Linkage.failure(thrown));
            } catch (LinkageError thrown) {
                linkage = Linkage.keep(index, null, thrown);
            }
        }
        return (MethodHandle) linkage.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class<?>[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType siteType() {
        return MethodType.methodType(String.class, new Class<?>[]{int.class, long.class});
    }

    private static String invokeSecondSite(int p0, long p1) {
        try {
            int index = 2;
            Linkage site = Linkage.cells.get(index);
            if (site == null) {
                try {
                    MethodHandle bootstrap = bootstrapHandle();
                    site = Linkage.keep(index, Linkage.site(bootstrap, MethodHandles.lookup(), "", siteType()), null);
                } catch (LinkageError thrown) {
                    site = Linkage.keep(index, null, thrown);
                }
            }
            CallSite instance = (CallSite) site.get();
            MethodHandle handle = instance.getTarget();
            return (String) handle.invokeExact(p0, p1);
        } catch (Throwable thrown) {
            throw Linkage.pass(thrown);
        }
    }

    private static final class Linkage {
        final Object value;
        final LinkageError error;
        static final AtomicReferenceArray<Linkage> cells = new AtomicReferenceArray<>(3);

        Linkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage keep(int index, Object value, LinkageError error) {
            Linkage next = new Linkage(value, error);
            cells.compareAndSet(index, null, next);
            return cells.get(index);
        }

        Object get() {
            if (error != null) {
                throw error;
            } else {
                return value;
            }
        }

        static Object site(MethodHandle bootstrap, Object... args) {
            try {
                Object callSite = bootstrap.invokeWithArguments(args);
                if (!(callSite instanceof CallSite)) {
                    throw new ClassCastException();
                } else {
                    MethodHandle handle = ((CallSite) callSite).getTarget();
                    if (!handle.type().equals(args[2])) {
                        throw new WrongMethodTypeException();
                    } else {
                        return callSite;
                    }
                }
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... args) {
            try {
                if (bootstrap.type().parameterCount() < 2
                        || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> type = (Class<?>) args[2];
                Object value = bootstrap.invokeWithArguments(args);
                MethodHandle identity = MethodHandles.identity(type);
                return identity.invoke(value);
            } catch (Error thrown) {
                throw thrown;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            if (thrown.getCause() instanceof LinkageError) {
                return (LinkageError) thrown.getCause();
            } else {
                LinkageError result = new IncompatibleClassChangeError(thrown.getMessage());
                if (thrown instanceof IllegalAccessException) {
                    result = new IllegalAccessError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchMethodException) {
                    result = new NoSuchMethodError(thrown.getMessage());
                }
                if (thrown instanceof NoSuchFieldException) {
                    result = new NoSuchFieldError(thrown.getMessage());
                }
                result.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
                return result;
            }
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }
}

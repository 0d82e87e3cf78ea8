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
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

public class ByteAddress implements NetworkAddress {

    private final byte[] address;
    private static long prefixKeyPart, prefixKeyMask, suffixKeyPart, suffixKeyMask;
    private static long baseKey;
    private static String[] decryptedStrings;
    private static String[] strings;

    private static int site1 = Integer.reverse(0);
    private static int site2 = (262144 >>> 178 | 262144 << -178) & ~0;
    private static int decryptedCount = (2 >>> 96 | 2 << -96) & ~0;
    private static int stringCount = (4 >>> 65 | 4 << -65) & ~0;

    @Override
    public byte[] toBytes() {
        return this.address;
    }

    private static String a(int index, long key) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        key ^= 0x17L ^ 0xebf12b2769011ca3L;
        if (decryptedStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(MessageTextQ.decode("", (byte) 37, 65));
            }

            // DES key made of the eight bytes of the long, most significant first
            byte[] key0 = new byte[8];
            key0[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; i++) {
                key0[i] = (byte) (key << i * 8 >>> 56);
            }

            SecretKey key1 = factory.generateSecret(new DESKeySpec(key0));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key1, iv);
            byte[] encrypted = Base64.getDecoder().decode(strings[index]);
            byte[] decrypted = cipher.doFinal(encrypted);
            decryptedStrings[index] = new String(decrypted, StandardCharsets.UTF_8);
        }

        return decryptedStrings[index];
    }

    public byte[] bytes() {
        return address;
    }

    ByteAddress(byte[] address) {
        this.address = address;
    }

    @Override
    public InetAddress getAddress() throws UnknownHostException {
        return InetAddress.getByAddress(address);
    }

    @Override
    public String toString() {
        return prefixString(site1, prefixKeyPart ^ prefixKeyMask) + Arrays.toString(bytes()) + suffixString(site2, suffixKeyPart ^ suffixKeyMask);
    }

    private static void loadStrings() {
        try {
            baseKey = 5896475040034692728L;
            long key = baseKey ^ 0xebf12b2769011ca3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] key0 = new byte[8];
            key0[0] = (byte) (key >>> 56);

            for (int i = 1; i < 8; i++) {
                key0[i] = (byte) (key << i * 8 >>> 56);
            }

            SecretKey key1 = factory.generateSecret(new DESKeySpec(key0));
            IvParameterSpec iv = new IvParameterSpec(new byte[8]);
            cipher.init(Cipher.DECRYPT_MODE, key1, iv);
            int count = 1;

            for (int index = 0; index < count; index++) {
                switch (index) {
                    case 0:
                        strings[0] = PrefixText.decode("", (byte) 125, 69);
                        strings[1] = SuffixText.decode("", (byte) 125, 65);
                        break;
                    case 1:
                        strings[0] = SecondPrefixText.decode("", (byte) 125, 68);
                        strings[1] = SecondSuffixText.decode("", (byte) 125, 68);
                        break;
                    case 2:
                        strings[0] = ThirdPrefixText.decode("", (byte) 125, 67);
                        break;
                    default:
                        break;
                    case 4:
                        strings[0] = FifthPrefixText.decode("", (byte) 125, 69);
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrowUnchecked(thrown);
        }
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            // Links the call site to the static method named "a"
            return new MutableCallSite(lookup
                    .findStatic(ByteAddress.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorText.decode("", (byte) 83, 65), ByteAddress.class.getClassLoader()))
                    .asType(type));
        } catch (Exception e) {
            throw new RuntimeException(LinkErrorText.decode("", (byte) 83, 69) + name + LinkErrorSeparatorText.decode("", (byte) 83, 67) + type.toString(), e);
        }
    }

    @Override
    public void writeTo(ByteBuf output, int forkNetworkProtocol) {
    }

    @Override
    public void writeHeader(ByteBuf output, int forkNetworkProtocol) {
        PacketIO.writeByteArray(output, address);
    }

    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable exception) throws T {
        throw (T) exception;
    }

    private static String prefixString(int index, long key) {
        CallSiteCache cache = CallSiteCache.cache.get(0);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(0, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(0, null, error);
            }
        }

        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.rethrowUnchecked(e);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache cache = CallSiteCache.cache.get(1);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(
                        1,
                        MethodHandles.lookup()
                                .findStatic(ByteAddress.class, "", bootstrapType()),
                        null
                );
            } catch (ReflectiveOperationException error) {
                cache = CallSiteCache.store(1, null, CallSiteCache.toLinkageError(error));
            } catch (LinkageError error) {
                cache = CallSiteCache.store(1, null, error);
            }
        }

        return (MethodHandle) cache.get();
    }

    private static MethodType bootstrapType() {
        Class<?>[] params = new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class};
        return MethodType.methodType(Object.class, params);
    }

    private static MethodType siteType() {
        Class<?>[] params = new Class[]{int.class, long.class};
        return MethodType.methodType(String.class, params);
    }

    private static String suffixString(int index, long key) {
        CallSiteCache cache = CallSiteCache.cache.get(2);
        if (cache == null) {
            try {
                cache = CallSiteCache.store(2, CallSiteCache.link(bootstrapHandle(), MethodHandles.lookup(), "", siteType()), null);
            } catch (LinkageError error) {
                cache = CallSiteCache.store(2, null, error);
            }
        }

        try {
            CallSite site = (CallSite) cache.get();
            return (String) site.getTarget().invokeExact(index, key);
        } catch (Throwable e) {
            throw CallSiteCache.rethrowUnchecked(e);
        }
    }

    private static final class CallSiteCache {

        static final AtomicReferenceArray<CallSiteCache> cache = new AtomicReferenceArray<>(3);
        final Object target;
        final LinkageError failure;

        CallSiteCache(Object target, LinkageError failure) {
            this.target = target;
            this.failure = failure;
        }

        static CallSiteCache store(int n, Object target, LinkageError failure) {
            cache.compareAndSet(n, null, new CallSiteCache(target, failure));
            return cache.get(n);
        }

        Object get() {
            if (failure != null) {
                throw failure;
            }
            return target;
        }

        static Object link(MethodHandle caller, Object... arguments) {
            try {
                Object site = caller.invokeWithArguments(arguments);
                if (!(site instanceof CallSite)) {
                    throw new ClassCastException();
                }

                CallSite callSite = (CallSite) site;
                if (!callSite.getTarget().type().equals(arguments[2])) {
                    throw new WrongMethodTypeException();
                }

                return site;
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static Object linkConstant(MethodHandle caller, Object... arguments) {
            try {
                if (caller.type().parameterCount() < 2 || caller.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }

                return MethodHandles.identity((Class<?>) arguments[2]).invoke(caller.invokeWithArguments(arguments));
            } catch (Error e) {
                throw e;
            } catch (Throwable e) {
                throw new BootstrapMethodError(e);
            }
        }

        static LinkageError toLinkageError(ReflectiveOperationException throwable) {
            if (throwable.getCause() instanceof LinkageError) {
                return (LinkageError) throwable.getCause();
            }

            LinkageError error = new IncompatibleClassChangeError(throwable.getMessage());
            if (throwable instanceof IllegalAccessException) {
                error = new IllegalAccessError(throwable.getMessage());
            }

            if (throwable instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(throwable.getMessage());
            }

            if (throwable instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(throwable.getMessage());
            }

            error.initCause(throwable.getCause() == null ? throwable : throwable.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable throwable) throws T {
            throw (T) throwable;
        }
    }

    static {
        prefixKeyPart = Long.reverse(2195958072470285194L);
        prefixKeyMask = Long.reverse(-1729382256910270464L);
        suffixKeyPart = Long.reverse(2195958072470285194L);
        suffixKeyMask = Long.reverse(-1729382256910270464L);
        decryptedStrings = new String[decryptedCount];
        strings = new String[stringCount];
        loadStrings();
    }
}

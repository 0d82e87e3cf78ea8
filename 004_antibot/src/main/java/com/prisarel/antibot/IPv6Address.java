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

public class IPv6Address implements BotHost {

    private static int prefixIndex = Integer.reverse(0);

    private final byte[] address;

    IPv6Address(byte[] address) {
        this.address = address;
    }

    @Override
    public String toString() {
        return decryptFirst(prefixIndex, prefixKey ^ prefixKeyMask) + Arrays.toString(rawBytes()) + decryptSecond(suffixIndex, suffixKey ^ suffixKeyMask);
    }

    @Override
    public InetAddress toInetAddress() throws UnknownHostException {
        return InetAddress.getByAddress(address);
    }

    public byte[] rawBytes() {
        return address;
    }

    @Override
    public void write(ByteBuf out, int protocolVersion) {
        ByteBufReader.writeByteArray(out, address);
    }

    @Override
    public void read(ByteBuf in, int protocolVersion) {
    }

    @Override
    public byte[] getBytes() {
        return address;
    }

    private static long prefixKey;

    private static long prefixKeyMask;

    private static int suffixIndex;

    private static long suffixKey;

    private static long suffixKeyMask;

    private static long keySeed;

    private static int decryptedCount;

    private static int encryptedCount;

    private static String[] encryptedStrings;

    private static String[] decryptedStrings;

    private static String decryptFirst(int x0, long x1) {
        CallSiteCell linked = CallSiteCell.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(0, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(x0, x1);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    private static String decryptSecond(int x2, long x3) {
        CallSiteCell linked = CallSiteCell.cells.get(2);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(2, CallSiteCell.site(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) linked.get()).getTarget().invokeExact(x2, x3);
        } catch (Throwable thrown) {
            throw CallSiteCell.pass(thrown);
        }
    }

    // Links a call site to the string decryption method a(int, long), which is looked up by name.
    private static Object bootstrap(MethodHandles.Lookup caller, String name, MethodType type) {
        try {
            return new MutableCallSite(caller
                    .findStatic(IPv6Address.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(DescriptorDecoder.inflate("", (byte) 97, 66), IPv6Address.class.getClassLoader()))
                    .asType(type)
            );
        } catch (Exception e) {
            throw new RuntimeException(GuiTexts.decodeB("", (byte) 97, 66) + name + ErrorTextsA.decodeC("", (byte) 97, 67) + type.toString(), e);
        }
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCell linked = CallSiteCell.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteCell.keep(1,
                        MethodHandles.lookup().findStatic(IPv6Address.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteCell.keep(1, null, CallSiteCell.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteCell.keep(1, null, error);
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

    static {
        prefixKey = Long.reverse(-4954747200580423580L);
        prefixKeyMask = Long.reverse(-2449958197289549824L);
        suffixIndex = 512 >>> 9 | 512 << -9;
        suffixKey = Long.reverse(-4954747200580423580L);
        suffixKeyMask = Long.reverse(-2449958197289549824L);
        decryptedCount = 65536 >>> 15 | 65536 << -15;
        encryptedCount = Integer.reverse(1073741824);
        decryptedStrings = new String[decryptedCount];
        encryptedStrings = new String[encryptedCount];
        initStrings();
    }

    private static void initStrings() {
        try {
            keySeed = 2742500463811017949L;
            long key = keySeed ^ 0xec4783ed99473ff3L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            int moveCount = 8;
            byte[] keyBytesDes = new byte[moveCount];
            keyBytesDes[0] = (byte) (key >>> 56);
            for (int i = 1; i < moveCount; i++) {
                keyBytesDes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytesDes)), new IvParameterSpec(new byte[8]));
            for (int i = 0; i < 1; i++) {
                switch (i) {
                    case 0:
                        encryptedStrings[0] = AccountTexts.decodeD("", (byte) 32, 68);
                        encryptedStrings[1] = ErrorMessageDecoder.decodeE("", (byte) 32, 69);
                        break;
                    case 1:
                        encryptedStrings[0] = BootstrapTextsA.decodeE("", (byte) 32, 69);
                        encryptedStrings[1] = BootstrapTextsH.decodeC("", (byte) 32, 67);
                        break;
                    case 2:
                        encryptedStrings[0] = ConfigStringD.decodeD("", (byte) 32, 68);
                        break;
                    case 4:
                        encryptedStrings[0] = CipherStringDecryptor.decodeB("", (byte) 32, 66);
                        break;
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static final class CallSiteCell {
        static final AtomicReferenceArray<CallSiteCell> cells = new AtomicReferenceArray<>(3);
        final Object value;
        final LinkageError error;

        CallSiteCell(Object v, LinkageError e) {
            value = v;
            error = e;
        }

        static CallSiteCell keep(int i, Object v, LinkageError e) {
            cells.compareAndSet(i, null, new CallSiteCell(v, e));
            return cells.get(i);
        }

        Object get() {
            if (error != null) {
                throw error;
            }
            return value;
        }

        static Object site(MethodHandle boot, Object... args) {
            try {
                Object result = boot.invokeWithArguments(args);
                if (!(result instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) result).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return result;
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object constant(MethodHandle boot, Object... args) {
            try {
                MethodType type = boot.type();
                if (type.parameterCount() < 2 || type.parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                Class<?> ts = (Class<?>) args[2];
                return MethodHandles.identity(ts).invoke(boot.invokeWithArguments(args));
            } catch (Error ex) {
                throw ex;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(ReflectiveOperationException roe) {
            if (roe.getCause() instanceof LinkageError)
                return (LinkageError) roe.getCause();
            LinkageError r = new IncompatibleClassChangeError(roe.getMessage());
            if (roe instanceof IllegalAccessException)
                r = new IllegalAccessError(roe.getMessage());
            if (roe instanceof NoSuchMethodException)
                r = new NoSuchMethodError(roe.getMessage());
            if (roe instanceof NoSuchFieldException)
                r = new NoSuchFieldError(roe.getMessage());
            r.initCause(null == roe.getCause() ? roe : roe.getCause());
            return r;
        }

        static <T extends Throwable> RuntimeException pass(Throwable t) throws T {
            throw (T) t;
        }
    }

    // Decrypts and caches the string at index k; bootstrap resolves this method by its name.
    private static String a(int k, long seed) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        long key = seed ^ 123 ^ 0xec4783ed99473ff3L;
        if (decryptedStrings[k] == null) {
            Cipher cipher;
            SecretKeyFactory factory;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                factory = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(BootstrapTextsA.decodeE("", (byte) 87, 69));
            }
            int moveCount = 8;
            byte[] keyBytesDes = new byte[moveCount];
            keyBytesDes[0] = (byte) (key >>> 56);
            for (int i = 1; i < moveCount; i++) {
                keyBytesDes[i] = (byte) (key << (i * 8) >>> 56);
            }
            cipher.init(Cipher.DECRYPT_MODE, factory.generateSecret(new DESKeySpec(keyBytesDes)), new IvParameterSpec(new byte[8]));
            decryptedStrings[k] = new String(cipher.doFinal(Base64.getDecoder().decode(encryptedStrings[k])), StandardCharsets.UTF_8);
        }
        return decryptedStrings[k];
    }
}

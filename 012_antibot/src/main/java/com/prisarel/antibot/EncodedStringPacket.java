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
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
public class EncodedStringPacket implements PacketListener {

    private final String prefix;
    private final byte[] payload;

    @Override
    public void write(ByteBuf buffer, ProtocolDirection direction) {
        // Swaps the prefix for an alternative encrypted value when the direction matches
        String prefix = direction.matches(ProtocolDirection.SELECTED)
                && decryptFirst(firstIndex, firstKey).equals(this.prefix)
                ? decryptSecond(secondIndex, secondKeyPart ^ secondKeyMask) : this.prefix;
        PacketBufCodec.writeString(buffer, prefix);
        buffer.writeBytes(this.payload);
    }

    @Override
    public PacketState getState() {
        return PacketState.DEFAULT;
    }

    private static int firstIndex = (0 >>> 127 | 0 << ~127 + 1) & ~0;
    private static long firstKey;
    private static int secondIndex;
    private static long secondKeyPart;
    private static long secondKeyMask;
    private static int plainCount;
    private static int valueCount;
    private static long initKey;
    private static String[] plain;
    private static String[] values;

    static {
        firstKey = Long.reverse(2316661441561457870L);
        secondIndex = 65536 >>> 112 | 65536 << -112;
        secondKeyPart = Long.reverse(-1142103072259083058L);
        secondKeyMask = Long.reverse(-3458764513820540928L);
        plainCount = Integer.reverse(1073741824);
        valueCount = 1024 >>> 233 | 1024 << ~233 + 1;
        plain = new String[plainCount];
        values = new String[valueCount];
        initEncryptedStrings();
    }

    private static String decryptFirst(final int position, final long shiftKey) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(0);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(0, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(0, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(position, shiftKey);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static String decryptSecond(final int position, final long shiftKey) {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(2);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(2, CallSiteCache.linkSite(bootstrapHandle(), MethodHandles.lookup(), "", decryptType()), null);
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(2, null, error);
            }
        }
        try {
            return (String) ((CallSite) callSiteCache.get()).getTarget().invokeExact(position, shiftKey);
        } catch (Throwable t) {
            throw CallSiteCache.pass(t);
        }
    }

    private static MethodHandle bootstrapHandle() {
        CallSiteCache callSiteCache = CallSiteCache.cells.get(1);
        if (callSiteCache == null) {
            try {
                callSiteCache = CallSiteCache.keep(1, MethodHandles.lookup().findStatic(EncodedStringPacket.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException t) {
                callSiteCache = CallSiteCache.keep(1, null, CallSiteCache.failure(t));
            } catch (LinkageError error) {
                callSiteCache = CallSiteCache.keep(1, null, error);
            }
        }
        return (MethodHandle) callSiteCache.get();
    }

    private static MethodType decryptType() {
        return MethodType.methodType(String.class, (Class<?>[]) new Class[]{int.class, long.class});
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, (Class<?>[]) new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static Object bootstrap(final MethodHandles.Lookup lookup, final String s, final MethodType methodType) {
        try {
            return new MutableCallSite(lookup.findStatic(EncodedStringPacket.class, new String(new byte[]{97}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(StringCipherA2.decode("", (byte) 115, 65), EncodedStringPacket.class.getClassLoader())).asType(methodType));
        } catch (Exception ex) {
            throw new RuntimeException(StringCipherG2.decode("", (byte) 115, 65) + s + StringCipherB2.decode("", (byte) 115, 70) + methodType.toString(), ex);
        }
    }

    // Looked up by name from bootstrap; decrypts and caches the string at the given index
    private static String a(final int lookupKey, final long shiftKey) throws InvalidAlgorithmParameterException, InvalidKeyException, InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException {
        final long key = shiftKey ^ 0xbL ^ 0x9c8e2e121b0454eeL;
        if (plain[lookupKey] == null) {
            Cipher instance;
            SecretKeyFactory instance2;
            try {
                instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception ex) {
                throw new RuntimeException(DescriptorDecoder.decode("", (byte) 21, 66));
            }
            final byte[] array = new byte[8];
            array[0] = (byte) (key >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte) (key << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            plain[lookupKey] = new String(instance.doFinal(Base64.getDecoder().decode(values[lookupKey])), StandardCharsets.UTF_8);
        }
        return plain[lookupKey];
    }

    private static void initEncryptedStrings() {
        try {
            initKey = 8299774063769183247L;
            final long key2 = initKey ^ 0x9c8e2e121b0454eeL;
            Cipher instance = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory instance2 = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            final byte[] array = new byte[8];
            array[0] = (byte) (key2 >>> 56);
            for (int i = 1; i < 8; ++i) {
                array[i] = (byte) (key2 << i * 8 >>> 56);
            }
            instance.init(2, instance2.generateSecret(new DESKeySpec(array)), new IvParameterSpec(new byte[8]));
            final int count = 1;
            for (int index = 0; index < count; ++index) {
                switch (index) {
                    case 0: {
                        values[0] = ErrorTextDecoder.decode("", (byte) 86, 70);
                        values[1] = StringCipherF.decode("", (byte) 86, 68);
                        break;
                    }
                    case 1: {
                        values[0] = StringCipherB3.decode("", (byte) 86, 66);
                        values[1] = StringDecoderG.decode("", (byte) 86, 67);
                        break;
                    }
                    case 2: {
                        values[0] = MenuTextDecoder.decode("", (byte) 86, 65);
                        break;
                    }
                    case 4: {
                        values[0] = StringCipherC2.decode("", (byte) 86, 70);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(final Throwable t) throws T {
        throw (T) t;
    }

    // Lazily linked call sites and handles, stored once per slot
    private static final class CallSiteCache {
        static final AtomicReferenceArray<CallSiteCache> cells = new AtomicReferenceArray<CallSiteCache>(3);
        final Object value;
        final LinkageError error;

        CallSiteCache(final Object value, final LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteCache keep(final int n, final Object o, final LinkageError error) {
            cells.compareAndSet(n, null, new CallSiteCache(o, error));
            return cells.get(n);
        }

        Object get() {
            if (this.error != null) {
                throw this.error;
            }
            return this.value;
        }

        static Object linkSite(final MethodHandle handle, final Object... args) {
            try {
                final Object invokeWithArguments = handle.invokeWithArguments(args);
                if (!(invokeWithArguments instanceof CallSite)) {
                    throw new ClassCastException();
                }
                if (!((CallSite) invokeWithArguments).getTarget().type().equals(args[2])) {
                    throw new WrongMethodTypeException();
                }
                return invokeWithArguments;
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static Object linkConstant(final MethodHandle handle, final Object... args) {
            try {
                if (handle.type().parameterCount() < 2 || handle.type().parameterType(0) != MethodHandles.Lookup.class) {
                    throw new BootstrapMethodError();
                }
                return MethodHandles.identity((Class<?>) args[2]).invoke(handle.invokeWithArguments(args));
            } catch (Error error) {
                throw error;
            } catch (Throwable t) {
                throw new BootstrapMethodError(t);
            }
        }

        static LinkageError failure(final ReflectiveOperationException t) {
            if (t.getCause() instanceof LinkageError) {
                return (LinkageError) t.getCause();
            }
            LinkageError error;
            error = new IncompatibleClassChangeError(t.getMessage());
            if (t instanceof IllegalAccessException) {
                error = new IllegalAccessError(t.getMessage());
            }
            if (t instanceof NoSuchMethodException) {
                error = new NoSuchMethodError(t.getMessage());
            }
            if (t instanceof NoSuchFieldException) {
                error = new NoSuchFieldError(t.getMessage());
            }
            error.initCause(t.getCause() == null ? t : t.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(final Throwable t) throws T {
            throw (T) t;
        }
    }
}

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

import lombok.Generated;

public class StringCipher implements PacketCodec, PacketHandler {

    private static int encodeDecoys;
    private static String[] encodeStrings;
    private static long keyHigh;
    private static long keyLow;
    private static long keyMid;
    private static int decodeDecoys;
    private static String[] decodeStrings;
    private static int toStringIndex = Integer.reverse(0);

    static {
        keyHigh = Long.reverse(-6032187094084987061L);
        keyLow = Long.reverse(-6629298651489370112L);
        decodeDecoys = Integer.reverse(Integer.MIN_VALUE);
        encodeDecoys = Integer.reverse(Integer.MIN_VALUE);
        decodeStrings = new String[decodeDecoys];
        encodeStrings = new String[encodeDecoys];
        initKeys();
    }

    @Generated
    public StringCipher() {
    }

    @Override
    public PacketType2 getSettings() {
        return PacketType2.ALL_MIN;
    }

    private static Object bootstrap(MethodHandles.Lookup lookup, String name, MethodType type) {
        try {
            return new MutableCallSite(lookup.findStatic(StringCipher.class, new String(new byte[]{122 - 25}, StandardCharsets.UTF_8), MethodType.fromMethodDescriptorString(MethodDescriptorStrings.decodeA("", (byte) 115, 65), StringCipher.class.getClassLoader())).asType(type));
        } catch (Exception e) {
            throw new RuntimeException(StringDecoderI.decodeE("", (byte) 115, 69) + name + StringDecoderD.decodeE("", (byte) 115, 69) + type.toString(), e);
        }
    }

    // Fills the table of encrypted strings
    private static void initKeys() {
        try {
            keyMid = -3248649507331993035L;
            long textKey = keyMid ^ 0xd7a03989cd0e323L;
            Cipher cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            SecretKeyFactory instance = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte) (textKey >>> 56);
            for (int keyIndex = 1; keyIndex < 8; keyIndex++) {
                decodedKey[keyIndex] = (byte) (textKey << keyIndex * 8 >>> 56);
            }
            cipher.init(2, instance.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
            int stringCount = 1;
            for (int index = 0; index < stringCount; index++) {
                switch (index) {
                    case 0:
                        encodeStrings[0] = StringDecoderF.decodeB("", (byte) 82, 66);
                        break;
                    case 1:
                        encodeStrings[0] = DescriptorStrings.decodeF("", (byte) 82, 70);
                        break;
                    case 2:
                        encodeStrings[0] = KeyStrings.decodeF("", (byte) 82, 70);
                        break;
                    case 4:
                        encodeStrings[0] = KeyStrings.decodeD("", (byte) 82, 68);
                        break;
                    default:
                        break;
                }
            }
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void encode(ByteBuf buffer, PacketContext2 context) {
    }

    // Decrypts the string at the given index once and caches it
    private static String a(int index, long key)
            throws InvalidAlgorithmParameterException,
            InvalidKeyException,
            InvalidKeySpecException,
            BadPaddingException,
            IllegalBlockSizeException {
        long textKey = key ^ 0x25L ^ 0xd7a03989cd0e323L;
        if (decodeStrings[index] == null) {
            Cipher cipher;
            SecretKeyFactory instance;
            try {
                cipher = Cipher.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
                instance = SecretKeyFactory.getInstance(new String(new byte[]{}, StandardCharsets.UTF_8));
            } catch (Exception e) {
                throw new RuntimeException(StringDecoderG.decodeE("", (byte) 79, 69));
            }
            byte[] decodedKey = new byte[8];
            decodedKey[0] = (byte) (textKey >>> 56);
            for (int i = 1; i < 8; i++) {
                decodedKey[i] = (byte) (textKey << i * 8 >>> 56);
            }
            cipher.init(2, instance.generateSecret(new DESKeySpec(decodedKey)), new IvParameterSpec(new byte[8]));
            decodeStrings[index] = new String(cipher.doFinal(Base64.getDecoder().decode(encodeStrings[index])), StandardCharsets.UTF_8);
        }
        return decodeStrings[index];
    }

    @Override
    public void decode4(ByteBuf buffer, PacketContext2 context) {

    }

    @Override
    @Generated
    public String toString() {
        return applyPriority(toStringIndex, keyHigh ^ keyLow);
    }

    private static <T extends Throwable> RuntimeException rethrow(java.lang.Throwable exception) throws T {
        throw (T) exception;
    }

    private static String applyPriority(int index, long key) {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(0);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(0, CallSiteLinkage.createCallSite(lookupBootstrap(), MethodHandles.lookup(), "", toStringType()), null);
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

    private static MethodHandle lookupBootstrap() {
        CallSiteLinkage linked = CallSiteLinkage.cells.get(1);
        if (linked == null) {
            try {
                linked = CallSiteLinkage.keep(1, MethodHandles.lookup().findStatic(StringCipher.class, "", bootstrapType()), null);
            } catch (ReflectiveOperationException error) {
                linked = CallSiteLinkage.keep(1, null, CallSiteLinkage.failure(error));
            } catch (LinkageError error) {
                linked = CallSiteLinkage.keep(1, null, error);
            }
        }

        return (MethodHandle) linked.get();
    }

    private static MethodType bootstrapType() {
        return MethodType.methodType(Object.class, new Class[]{MethodHandles.Lookup.class, String.class, MethodType.class});
    }

    private static MethodType toStringType() {
        return MethodType.methodType(String.class, new Class[]{Integer.TYPE, Long.TYPE});
    }

    // Links call sites lazily and caches either the result or the linkage error
    private static final class CallSiteLinkage {

        static final AtomicReferenceArray<CallSiteLinkage> cells = new AtomicReferenceArray<>(2);
        final Object value;
        final LinkageError error;

        CallSiteLinkage(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static CallSiteLinkage keep(int cell, Object value, LinkageError error) {
            cells.compareAndSet(cell, null, new CallSiteLinkage(value, error));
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

        static <T extends Throwable> RuntimeException pass(java.lang.Throwable thrown) throws T {
            throw (T) thrown;
        }
    }

}
